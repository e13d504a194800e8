/*
 * Keeps HeapNodes in a min-heap ordered by their compareTo, stored as an implicit binary tree in
 * items where slot i has children 2i+1 and 2i+2. Every move goes through swap, which rewrites each
 * node's index, so any node can be removed by its own position via removeAt. The element count
 * lives in _size and is read and written only through SIZE_UPDATER.
 */
package heap

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import nodes.HeapNode
import nodes.HeapOwner

/** Array-backed binary min-heap of [HeapNode]s; every node keeps its own position in [items]. */
open class BinaryHeap {
    @Volatile
    private var _size = 0

    @JvmField
    var items: Array<HeapNode?>? = null

    fun add(node: HeapNode) {
        // The cast requires the concrete instance to implement HeapOwner; otherwise it throws
        // ClassCastException.
        node.owner = this as HeapOwner
        var arr = items
        val size = SIZE_UPDATER.get(this)
        if (arr == null) {
            arr = arrayOfNulls(4)
            items = arr
        } else if (size >= arr.size) {
            // Capacity starts at 4 and doubles when full: 4, 8, 16.
            arr = arr.copyOf(size * 2)
            items = arr
        }
        val index = size
        SIZE_UPDATER.set(this, size + 1)
        arr[index] = node
        node.index = index
        siftUp(index)
    }

    fun removeAt(index: Int): HeapNode {
        val arr = items!!
        val size = SIZE_UPDATER.get(this) - 1
        SIZE_UPDATER.set(this, size)
        var i = index

        // Example: with size 5, removeAt(1) sets size to 4, swaps slots 1 and 4, then sifts the
        // moved node up or down; removing the last slot skips reordering.
        if (i < size) {
            swap(i, size)
            val parent = (i - 1) / 2
            if (i > 0 && items!![i]!!.compareTo(items!![parent]!!) < 0) {
                swap(i, parent)
                siftUp(parent)
            } else {
                while (true) {
                    val left = 2 * i + 1
                    val right = 2 * i + 2
                    if (left >= size) break

                    var smallest = left
                    if (right < size && items!![right]!!.compareTo(items!![left]!!) < 0) {
                        smallest = right
                    }

                    if (items!![i]!!.compareTo(items!![smallest]!!) > 0) {
                        swap(i, smallest)
                        i = smallest
                    } else {
                        break
                    }
                }
            }
        }

        // The removed node now sits in the slot just past the heap.
        val result = arr[size]!!
        result.owner = null
        // An index of -1 marks the node as belonging to no heap.
        result.index = -1
        arr[size] = null
        return result
    }

    fun siftUp(index: Int) {
        var i = index
        while (i > 0) {
            val parent = (i - 1) / 2
            if (items!![parent]!!.compareTo(items!![i]!!) > 0) {
                swap(i, parent)
                i = parent
            } else {
                break
            }
        }
    }

    fun swap(i: Int, j: Int) {
        val temp = items!![i]!!
        items!![i] = items!![j]!!
        items!![j] = temp

        items!![i]!!.index = i
        items!![j]!!.index = j
    }

    companion object {
        @JvmField
        val SIZE_UPDATER: AtomicIntegerFieldUpdater<BinaryHeap> = AtomicIntegerFieldUpdater.newUpdater(
            BinaryHeap::class.java, "_size"
        )
    }
}
