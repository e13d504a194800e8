// Stand-ins for Firestore SDK classes that the code names in this package: the client (it runs an
// aggregate query as BackgroundWorker kind 0), its core query, and listeners completing a task source.
@file:Suppress("UNUSED_PARAMETER")
package app.background

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import lists.FieldList
import queue.AsyncQueue
import remote.Components
import remote.Target

class FirestoreClient(val components: Components, private val queue: AsyncQueue) {
    fun runAggregateQuery(query: CoreQuery, fields: FieldList): Task<Any?> {
        val source = TaskCompletionSource<Any?>()
        queue.executor.execute(BackgroundWorker(this, query, fields, source, 0))
        return source.task
    }
}

class CoreQuery(val path: String) {
    var aggregateTarget: Target? = null
    val orderings = listOf<String>()

    fun toTarget(orderings: List<String>) = Target(path)
}

class TaskSuccessListener(private val source: TaskCompletionSource<Any?>, kind: Int) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) = source.setResult(result)
}

class TaskFailureListener(private val source: TaskCompletionSource<Any?>, kind: Int) : OnFailureListener {
    override fun onFailure(e: Exception) = source.setException(e)
}
