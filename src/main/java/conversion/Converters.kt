package conversion

import firestore.QuerySnapshot
import firestore.ServerTimestampBehavior
import firestore.Source
import messages.DocumentSnapshotMessage
import messages.QuerySnapshotMessage
import messages.ServerTimestampBehaviorMessage
import messages.SourceMessage

/**
 * Turns message enums into Firestore enums by matching constant names, so both sides need the same
 * names. A query snapshot becomes a list of path-and-data messages, with data read under the given
 * server timestamp behavior.
 */
object Converters {
    fun toSource(source: SourceMessage) = Source.valueOf(source.name)

    fun toServerTimestampBehavior(behavior: ServerTimestampBehaviorMessage) = ServerTimestampBehavior.valueOf(behavior.name)

    fun toQuerySnapshotMessage(snapshot: QuerySnapshot, behavior: ServerTimestampBehavior) =
        QuerySnapshotMessage(snapshot.documents.map { DocumentSnapshotMessage(it.path, it.getData(behavior)) })
}
