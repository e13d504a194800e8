/*
 * Answers a failed classic call with the IOException's message; every kind other than 0 is
 * reported as CONNECT_FAILED.
 */
package printer

import app.messaging.MessageSink
import java.io.IOException

/** A classic connection's failure: kind 0 the write, kind 1 the connect. */
class ConnectionErrorTask(val reply: MessageSink, val error: IOException, val kind: Int) : Runnable {
    override fun run() = reply.error(if (kind == 0) "WRITE_FAILED" else "CONNECT_FAILED", error.message, null)
}
