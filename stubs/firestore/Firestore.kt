// Stand-ins for the Firestore SDK (queries, aggregates, snapshots, pipelines) and its backend: the
// documents of each app, kept in memory, and the aggregation the backend computes over them.
package firestore

import app.background.CoreQuery
import app.background.FirestoreClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import firebase.AppInstance
import proto.RunAggregationQueryRequest
import proto.RunAggregationQueryResponse
import queue.AsyncQueue
import remote.CallProvider
import remote.Components
import remote.Datastore
import remote.GrpcChannel
import remote.RemoteStore
import remote.Serializer
import java.util.Date

enum class FirestoreErrorCode { UNAVAILABLE, UNIMPLEMENTED }

class FirestoreException(message: String, val code: FirestoreErrorCode) : Exception(message)

enum class Source { DEFAULT, SERVER, CACHE }

enum class ServerTimestampBehavior { NONE, ESTIMATE, PREVIOUS }

class Timestamp(private val millis: Long) {
    fun toDate() = Date(millis)
}

class FieldPath(private val path: String) {
    override fun toString() = path

    companion object {
        fun fromString(path: String?) = FieldPath(path!!)
    }
}

/** An aggregate is looked up by its alias: its operator, then its field path when it has one. */
open class AggregateField(path: FieldPath, operator: String) {
    private val path = path.toString()
    val alias = if (this.path.isEmpty()) operator else "${operator}_${this.path}"

    fun fieldPath() = path
}

class CountAggregate : AggregateField(FieldPath(""), "count")

class SumAggregate(path: FieldPath, operator: String) : AggregateField(path, operator)

class AverageAggregate(path: FieldPath, operator: String) : AggregateField(path, operator)

class AggregateSnapshot(private val data: Map<*, *>) {
    fun count() = (data["count"] as Number).toLong()
    fun get(field: AggregateField) = data[field.alias]
    fun getNumber(field: AggregateField) = data[field.alias] as Number?
}

class FirebaseFirestore(app: AppInstance) {
    val db = Database.of(app.name)
    val queue = AsyncQueue()
    val client = FirestoreClient(
        Components(RemoteStore(Datastore(Serializer("projects/${app.options.projectId}/databases/(default)"),
            GrpcChannel(CallProvider(Tasks.forResult(db), queue), queue), queue))), queue)

    fun collection(path: String) = Query(this, CoreQuery(path))
    fun getNamedQuery(name: String): Task<Query?> = Tasks.forResult(db.namedQueries[name]?.let(::collection))

    companion object {
        private val instances = HashMap<AppInstance, FirebaseFirestore>()

        @Synchronized
        fun getInstance(app: AppInstance) = instances.getOrPut(app) { FirebaseFirestore(app) }
    }
}

class Query(val firestore: FirebaseFirestore, val core: CoreQuery) {
    /**
     * Source is ignored: documents always come from the in-memory Database, whereas Firestore's
     * Query.get reads only the cache for CACHE and only the server for SERVER.
     */
    fun get(source: Source): Task<QuerySnapshot> = Tasks.forResult(QuerySnapshot(firestore.db.documents(core.path)))
    fun aggregate(fields: List<AggregateField>) = AggregateQuery(this, fields)
}

class AggregateQuery(private val query: Query, private val fields: List<AggregateField>) {
    fun fetch(): Task<AggregateSnapshot> = query.firestore.client.runAggregateQuery(query.core, fields)
        .continueWith(query.firestore.queue.executor) { AggregateSnapshot(it.result as Map<*, *>) }
}

class DocumentReference(private val path: String) {
    fun path() = path
}

class DocumentSnapshot(val path: String, private val data: Map<String, Any?>, val createTime: Timestamp, val updateTime: Timestamp) {
    /**
     * The behavior is ignored and stored data is returned as is, whereas Firestore's getData uses
     * it to render pending server timestamps.
     */
    fun getData(behavior: ServerTimestampBehavior) = data
}

class QuerySnapshot(val documents: List<DocumentSnapshot>)

object UserDataWriter {
    fun toMap(data: Map<String, Any?>) = HashMap(data)
}

class PipelineResult(document: DocumentSnapshot) {
    val reference: DocumentReference? = DocumentReference(document.path)
    val createTime: Timestamp? = document.createTime
    val updateTime: Timestamp? = document.updateTime
    val data = document.getData(ServerTimestampBehavior.NONE)
    val converter = UserDataWriter
}

class PipelineSnapshot(val results: List<PipelineResult>, val executionTime: Timestamp?)

/** The backend's documents of one app, by path, and the named queries (name to collection path) loaded for it. */
class Database {
    private val docs = LinkedHashMap<String, DocumentSnapshot>()
    val namedQueries = HashMap<String, String>()

    @Synchronized
    fun put(path: String, data: Map<String, Any?>) {
        val now = Timestamp(System.currentTimeMillis())
        docs[path] = DocumentSnapshot(path, data, docs[path]?.createTime ?: now, now)
    }

    @Synchronized
    fun documents(collection: String) = docs.values.filter { it.path.substringBeforeLast('/') == collection }

    /** Count, sum (whole if every value is) and average (null when no document has the field) per alias. */
    fun aggregate(request: RunAggregationQueryRequest): RunAggregationQueryResponse {
        val query = request.structuredAggregationQuery!!
        val documents = documents("${request.parent}/${query.structuredQuery!!.from}".substringAfter("/documents/"))
        fun values(path: String?) = documents.mapNotNull { d ->
            path!!.split('.').fold<String, Any?>(d.getData(ServerTimestampBehavior.NONE)) { v, key -> (v as? Map<*, *>)?.get(key) } as? Number
        }
        return RunAggregationQueryResponse(query.aggregations.associate { a ->
            a.alias to when {
                a.count != null -> documents.size.toLong()
                a.sum != null -> values(a.sum?.field?.fieldPath).let { v ->
                    if (v.any { it is Double || it is Float }) v.sumOf { it.toDouble() } else v.sumOf { it.toLong() }
                }
                else -> values(a.avg?.field?.fieldPath).let { v -> if (v.isEmpty()) null else v.sumOf { it.toDouble() } / v.size }
            }
        })
    }

    companion object {
        private val byApp = HashMap<String, Database>()

        @Synchronized
        fun of(app: String) = byApp.getOrPut(app) { Database() }
    }
}
