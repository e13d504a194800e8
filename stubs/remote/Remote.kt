// Stand-ins for the Firestore SDK's remote layer: remote store, datastore, its channel to the backend
// (here the in-memory Database of the app), the serializer of query targets, and the call completion.
package remote

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import firestore.Database
import firestore.FirestoreErrorCode
import firestore.FirestoreException
import proto.Msg
import proto.RunAggregationQueryRequest
import proto.StructuredQuery
import queue.AsyncQueue
import rpc.RpcMethod

class Components(val remoteStore: RemoteStore)

class RemoteStore(val datastore: Datastore) {
    var networkEnabled = true
}

class Datastore(val serializer: Serializer, val channel: GrpcChannel, val workerQueue: AsyncQueue)

class GrpcChannel(val callProvider: CallProvider, val workerQueue: AsyncQueue)

class CallProvider(val channelTask: Task<Database>, val asyncQueue: AsyncQueue)

class Target(val path: String)

class QueryTarget(private val parent: String, private val query: StructuredQuery) {
    fun parent() = parent
    fun structuredQuery() = query
}

/** Encodes a collection path as its parent resource name under [database] and the collection id. */
class Serializer(private val database: String) {
    fun encodeQueryTarget(target: Target?): QueryTarget {
        val name = "$database/documents/${target!!.path}"
        return QueryTarget(name.substringBeforeLast('/'), StructuredQuery(name.substringAfterLast('/')))
    }
}

class ClientCall(private val database: Database, private val method: RpcMethod?) {
    /**
     * Returns the response at once, whereas a gRPC ClientCall's start takes a listener and headers
     * and answers through that listener.
     */
    fun start(request: Msg): Msg = when (method?.fullMethodName) {
        "google.firestore.v1.Firestore/RunAggregationQuery" -> database.aggregate(request as RunAggregationQueryRequest)
        else -> throw FirestoreException("Unknown method ${method?.fullMethodName}", FirestoreErrorCode.UNIMPLEMENTED)
    }
}

/** Once the call is open, sends [request] on it and completes [source] with the response or the failure. */
class CallCompletionListener(channel: GrpcChannel, private val source: TaskCompletionSource<Any?>, private val request: Msg, kind: Int) :
    OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        try {
            source.setResult((task.result as ClientCall).start(request))
        } catch (e: Exception) {
            source.setException(e)
        }
    }
}
