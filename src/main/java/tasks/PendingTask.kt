/*
 * Replies to the waiting write call; every kind other than 0 gives a WRITE_FAILED error with a
 * fixed message.
 */
package tasks

import app.messaging.MessageSink

/** A BLE write's outcome, run when it ends: kind 0 answers success, kind 1 the failure. */
class PendingTask(val reply: MessageSink, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> reply.success(null)
            else -> reply.error("WRITE_FAILED", "BLE write failed", null)
        }
    }
}
