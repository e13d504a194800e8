/*
 * Replies success with no value, whatever its kind.
 */
package replies

import app.messaging.MessageSink

/** Kind 1: the classic write succeeded. */
class ReplySuccessTask(val reply: MessageSink, val kind: Int) : Runnable {
    override fun run() = reply.success(null)
}
