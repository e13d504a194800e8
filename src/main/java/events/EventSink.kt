/*
 * A fun interface, so a Kotlin lambda can serve as an event sink.
 */
package events

/** Receives the events that a part sends to the Dart side, one map an event. */
fun interface EventSink {
    fun send(event: Map<String, Any?>)
}
