/*
 * Heap elements compare with each other to order the heap; owner and index are mutable properties.
 */
package nodes

/** A node of heap.BinaryHeap: the heap sets its owner and keeps index equal to its slot. */
interface HeapNode : Comparable<HeapNode> {
    var owner: HeapOwner?
    var index: Int
}
