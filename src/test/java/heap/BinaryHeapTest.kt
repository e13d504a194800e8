/*
 * Tests BinaryHeap with a node that is ordered by its int and records its owner and slot index,
 * checking that indices match slots and that removals keep min-heap order.
 */
package heap

import nodes.HeapNode
import nodes.HeapOwner
import org.junit.Assert.*
import org.junit.Test

class BinaryHeapTest {
    class Node(val v: Int) : HeapNode {
        override var owner: HeapOwner? = null
        override var index = -1
        override fun compareTo(other: HeapNode) = v.compareTo((other as Node).v)
    }

    class Heap : BinaryHeap(), HeapOwner

    private fun heapOf(vararg vs: Int) = Heap().apply { vs.forEach { add(Node(it)) } }

    /**
     * Removes the root until SIZE_UPDATER reads zero, giving values in ascending order.
     */
    private fun Heap.drain() = generateSequence { if (BinaryHeap.SIZE_UPDATER.get(this) > 0) (removeAt(0) as Node).v else null }.toList()

    @Test fun addAndRemoveMinInOrder() {
        val h = heapOf(5, 3, 8, 1, 9, 2, 7)
        assertEquals(7, BinaryHeap.SIZE_UPDATER.get(h))
        h.items!!.forEachIndexed { i, n -> if (n != null) assertEquals(i, n.index) }
        assertEquals(listOf(1, 2, 3, 5, 7, 8, 9), h.drain())
    }

    @Test fun removeAtFromMiddleKeepsOrder() {
        // Removing 11 moves the last node (4) under 10, so it must sift up.
        val h = heapOf(1, 10, 2, 11, 12, 3, 4)
        val removed = h.removeAt(3)
        assertEquals(11, (removed as Node).v)
        assertEquals(null to -1, removed.owner to removed.index)
        // After the sift, 4 sits at slot 1 and 10 at slot 3; slots 6 and 7 of the length-8 array
        // are null.
        assertEquals(listOf(1, 4, 2, 10, 12, 3, null, null), h.items!!.map { (it as Node?)?.v })
        assertEquals(1, h.items!![1]!!.index)
    }
}
