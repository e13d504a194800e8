/*
 * Message types exchanged with the Dart side. Enums are parsed by exact constant name. Argument
 * classes are built from maps, and a required key that is missing or has the wrong type throws.
 * Result classes have mutable, nullable fields that are filled in after construction.
 */
package messages

enum class AggregateSourceMessage { SERVER }

enum class AggregateTypeMessage { COUNT, SUM, AVERAGE }

enum class SourceMessage { DEFAULT, SERVER, CACHE }

enum class ServerTimestampBehaviorMessage { NONE, ESTIMATE, PREVIOUS }

class AppMessage(@JvmField val appName: String)

/** An aggregate asked for: its type and, for sum and average, its field. */
class AggregateQueryField(m: Map<*, *>) {
    /**
     * type must match a constant exactly: for example, "SUM" parses, while "sum" throws
     * IllegalArgumentException.
     */
    @JvmField val type = AggregateTypeMessage.valueOf(m["type"] as String)
    /**
     * Read as nullable; COUNT never uses it.
     */
    @JvmField val field = m["field"] as String?
}

class AggregateResultMessage {
    @JvmField var type: AggregateTypeMessage? = null
    @JvmField var field: String? = null
    @JvmField var value: Double? = null
}

class GetOptions(m: Map<*, *>) {
    /**
     * Both keys are required, because a missing one fails its cast to the non-null String.
     */
    @JvmField val source = SourceMessage.valueOf(m["source"] as String)
    @JvmField val serverTimestampBehavior = ServerTimestampBehaviorMessage.valueOf(m["serverTimestampBehavior"] as String)
}

class DocumentSnapshotMessage(@JvmField val path: String, @JvmField val data: Map<String, Any?>)

class QuerySnapshotMessage(@JvmField val documents: List<DocumentSnapshotMessage>)

class PipelineResultMessage {
    @JvmField var path: String? = null
    @JvmField var createTime: Long? = null
    @JvmField var updateTime: Long? = null
    @JvmField var data: Map<String, Any?>? = null
}

class PipelineSnapshotMessage {
    /**
     * Starts as an empty list rather than null, so results can be read before any are set.
     */
    @JvmField var results: List<PipelineResultMessage> = emptyList()
    @JvmField var executionTime: Long? = null
}
