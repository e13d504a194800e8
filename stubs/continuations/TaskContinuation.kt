// Stand-ins for the Firestore SDK's task continuations, one per kind (the two have different result
// types, so each is its own overload): 7 opens a call of the method on the channel, 6 reads the
// aggregate values of a response back under the client's aliases.
@file:Suppress("UNUSED_PARAMETER")
package continuations

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import firestore.Database
import proto.RunAggregationQueryResponse
import remote.CallProvider
import remote.ClientCall
import remote.Datastore
import rpc.RpcMethod

fun TaskContinuation(kind: Int, provider: CallProvider, method: RpcMethod?) =
    Continuation<Any?, Task<Any?>> { Tasks.forResult(ClientCall(it.result as Database, method)) }

fun TaskContinuation(kind: Int, datastore: Datastore, aliases: Map<String, String>) =
    Continuation<Any?, Any?> { task -> (task.result as RunAggregationQueryResponse).result.mapKeys { aliases.getValue(it.key) } }
