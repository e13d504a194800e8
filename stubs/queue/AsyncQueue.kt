// Stand-in for the Firestore SDK's async queue: one daemon thread that runs its work in order.
package queue

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class AsyncQueue {
    val executor: Executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
}
