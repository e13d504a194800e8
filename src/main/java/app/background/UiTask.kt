/*
 * A posted Runnable whose kind picks its action: for kind 20, first must be a MessageSink, and any
 * other kind does nothing.
 */
package app.background

import app.messaging.MessageSink

/** Answers a call on the UI thread with a result read on a worker; kind 20 replies with [second]. */
class UiTask(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : Runnable {

    override fun run() {
        when (kind) {
            20 -> (first as MessageSink).success(second)
        }
    }
}
