// Stand-ins for the Firestore protocol messages in protobuf-lite shape (newBuilder(); copyOnWrite()
// before each static setter on the builder's instance; build()), and the SDK support calls around them.
package proto

import firestore.DocumentSnapshot
import firestore.FirebaseFirestore
import firestore.PipelineResult
import firestore.PipelineSnapshot
import firestore.Timestamp
import rpc.RpcMethod

open class Msg : Cloneable {
    public override fun clone(): Any = super.clone()
}

@Suppress("UNCHECKED_CAST")
class Builder<T : Msg>(@JvmField var instance: T) {
    private var built = false

    /** Copy on write: a message already built is copied before it is changed again. */
    fun copyOnWrite() {
        if (built) instance = instance.clone() as T
        built = false
    }

    fun build(): T {
        built = true
        return instance
    }
}

open class Proto<T : Msg>(private val make: () -> T) {
    fun newBuilder() = Builder(make())
    /**
     * Makes a new message on every call, whereas protobuf's getDefaultInstance always returns the
     * one shared default instance.
     */
    fun getDefaultInstance() = make()
}

class StructuredQuery(val from: String) : Msg()

class FieldReference : Msg() {
    var fieldPath = ""
    companion object : Proto<FieldReference>(::FieldReference) {
        fun setFieldPath(m: FieldReference, v: String) { m.fieldPath = v }
    }
}

class CountAggregation : Msg() {
    companion object : Proto<CountAggregation>(::CountAggregation)
}

class SumAggregation : Msg() {
    var field: FieldReference? = null
    companion object : Proto<SumAggregation>(::SumAggregation) {
        fun setField(m: SumAggregation, v: FieldReference) { m.field = v }
    }
}

class AvgAggregation : Msg() {
    var field: FieldReference? = null
    companion object : Proto<AvgAggregation>(::AvgAggregation) {
        fun setField(m: AvgAggregation, v: FieldReference) { m.field = v }
    }
}

class Aggregation : Msg() {
    var count: CountAggregation? = null
    var sum: SumAggregation? = null
    var avg: AvgAggregation? = null
    var alias = ""
    companion object : Proto<Aggregation>(::Aggregation) {
        fun setCount(m: Aggregation, v: CountAggregation) { m.count = v }
        fun setSum(m: Aggregation, v: SumAggregation) { m.sum = v }
        fun setAvg(m: Aggregation, v: AvgAggregation) { m.avg = v }
        fun setAlias(m: Aggregation, v: String) { m.alias = v }
    }
}

class StructuredAggregationQuery : Msg() {
    var structuredQuery: StructuredQuery? = null
    var aggregations = listOf<Aggregation>()
    companion object : Proto<StructuredAggregationQuery>(::StructuredAggregationQuery) {
        fun setStructuredQuery(m: StructuredAggregationQuery, v: StructuredQuery) { m.structuredQuery = v }
        fun addAllAggregations(m: StructuredAggregationQuery, v: List<Aggregation>) { m.aggregations += v }
    }
}

class RunAggregationQueryRequest : Msg() {
    var parent = ""
    var structuredAggregationQuery: StructuredAggregationQuery? = null
    companion object : Proto<RunAggregationQueryRequest>(::RunAggregationQueryRequest) {
        fun setParent(m: RunAggregationQueryRequest, v: String) { m.parent = v }
        fun setStructuredAggregationQuery(m: RunAggregationQueryRequest, v: StructuredAggregationQuery) { m.structuredAggregationQuery = v }
    }
}

/** Aggregate values keyed by the aliases the request gave. */
class RunAggregationQueryResponse(val result: Map<String, Any?> = emptyMap()) : Msg() {
    companion object : Proto<RunAggregationQueryResponse>(::RunAggregationQueryResponse)
}

object FirestoreSupport {
    var runAggregationQueryMethod: RpcMethod? = null

    /** Runs the stages in order: "collection" (path) reads a collection, "limit" (limit) keeps the first ones. */
    fun executePipeline(firestore: FirebaseFirestore, stages: List<*>, options: Map<*, *>): PipelineSnapshot {
        var documents = listOf<DocumentSnapshot>()
        for (stage in stages) {
            stage as Map<*, *>
            documents = when (stage["stage"]) {
                "collection" -> firestore.db.documents(stage["path"] as String)
                "limit" -> documents.take((stage["limit"] as Number).toInt())
                else -> throw IllegalArgumentException("Unknown pipeline stage: ${stage["stage"]}")
            }
        }
        return PipelineSnapshot(documents.map(::PipelineResult), Timestamp(System.currentTimeMillis()))
    }
}
