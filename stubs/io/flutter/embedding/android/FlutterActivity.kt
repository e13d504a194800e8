// Stand-in for the Flutter engine's activity (the engine is not served): an Activity that lets the
// app register one handler per channel name when it is created, delivers each call from the Dart
// side (channel, method, argument map, reply) to that handler, and gives the app an event sink per
// channel. The start plays the Dart side through it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import app.messaging.MessageSink
import events.EventSink

open class FlutterActivity : Activity() {
    fun interface ChannelHandler {
        fun onCall(method: String, arguments: Map<String, Any?>, reply: MessageSink)
    }

    private val handlers = HashMap<String, ChannelHandler>()

    /** Receives every event the app sends, with its channel name; the Dart side sets it. */
    var eventListener: ((String, Map<String, Any?>) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureChannels()
    }

    /** Where the app registers its channel handlers. */
    open fun configureChannels() {}

    fun setHandler(channel: String, handler: ChannelHandler) {
        handlers[channel] = handler
    }

    /** Delivers one call from the Dart side; a channel with no handler answers notImplemented. */
    fun deliver(channel: String, method: String, arguments: Map<String, Any?>, reply: MessageSink) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        handler.onCall(method, arguments, reply)
    }

    fun eventSink(channel: String): EventSink = EventSink { event -> eventListener?.invoke(channel, event) }
}
