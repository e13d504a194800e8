/*
 * Routes the Firestore methods of the firebase channel. onCall wraps the reply in ResultReply and
 * ResultCallback and reads the app name, defaulting to [DEFAULT]. It then reads each method's
 * arguments into message objects. The work is started as a BackgroundWorker on the shared cached
 * thread pool, and the reply comes from there. Any exception while reading arguments or building a
 * query is caught and replied through the callback, with the exception's class name as its code.
 * Unknown methods get notImplemented directly on the raw reply.
 */
package messages

import app.background.BackgroundWorker
import app.messaging.MessageSink
import channels.ResultReply
import firebase.AppInstance
import firestore.AverageAggregate
import firestore.CountAggregate
import firestore.FieldPath
import firestore.FirebaseFirestore
import firestore.SumAggregate
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import pigeon.ResultCallback

/** The Firestore methods of the "firebase" channel; each runs its work on a worker and replies from there. */
object FirestorePlugin {
    fun getFirestore(app: AppMessage) = FirebaseFirestore.getInstance(AppInstance.getInstance(app.appName))

    /** Reads the arguments into messages; a failure doing so is replied as an error. */
    fun onCall(method: String, arguments: Map<String, Any?>, reply: MessageSink) {
        val callback = ResultCallback(ResultReply(reply))
        try {
            val app = AppMessage(arguments["app"] as String? ?: "[DEFAULT]")
            // For aggregateQuery, source must be SERVER, the only AggregateSourceMessage constant;
            // anything else makes valueOf throw, and the error is replied as
            // IllegalArgumentException. For executePipeline, missing options become an empty map.
            when (method) {
                "aggregateQuery" -> aggregateQuery(app, arguments["path"] as String, AggregateSourceMessage.valueOf(arguments["source"] as String),
                    (arguments["fields"] as List<*>).map { AggregateQueryField(it as Map<*, *>) }, callback)
                "executePipeline" -> executePipeline(app, arguments["stages"] as List<*>, arguments["options"] as Map<*, *>? ?: emptyMap<Any, Any>(), callback)
                "namedQueryGet" -> namedQueryGet(app, arguments["name"] as String, GetOptions(arguments["options"] as Map<*, *>), callback)
                else -> reply.notImplemented()
            }
        } catch (e: Exception) {
            // This error also goes through ResultReply, so even a failure thrown synchronously is
            // answered on the main thread by a posted task.
            callback.error(e)
        }
    }

    fun aggregateQuery(app: AppMessage, path: String, source: AggregateSourceMessage, fields: List<AggregateQueryField>, callback: ResultCallback) {
        // Builds one aggregate per requested field, in the same order; the fields list travels
        // with the query so the worker still has each aggregate's type and field.
        val aggregates = fields.map {
            // The when covers every AggregateTypeMessage constant, so adding a constant fails to
            // compile until it is handled here.
            when (it.type) {
                AggregateTypeMessage.COUNT -> CountAggregate()
                AggregateTypeMessage.SUM -> SumAggregate(FieldPath.fromString(it.field), "sum")
                AggregateTypeMessage.AVERAGE -> AverageAggregate(FieldPath.fromString(it.field), "average")
            }
        }
        // Only building the query happens on the caller's thread; running it happens on the pool.
        val query = getFirestore(app).collection(path).aggregate(aggregates)
        FlutterFirebasePlugin.cachedThreadPool.execute(BackgroundWorker(query, source, fields, callback, 8))
    }

    fun executePipeline(app: AppMessage, stages: List<*>, options: Map<*, *>, callback: ResultCallback) =
        FlutterFirebasePlugin.cachedThreadPool.execute(BackgroundWorker(app, stages, options, callback, 9))

    fun namedQueryGet(app: AppMessage, name: String, options: GetOptions, callback: ResultCallback) =
        FlutterFirebasePlugin.cachedThreadPool.execute(BackgroundWorker(app, name, callback, options, 10))
}
