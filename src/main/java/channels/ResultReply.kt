/*
 * Wraps a MessageSink so worker threads can answer calls. Each answer is posted to a handler on
 * the main looper and passed to the delegate there. success and notImplemented post lambdas; error
 * posts a kind 1 BackgroundWorker built from this reply and the error's parts.
 */
package channels

import android.os.Handler
import android.os.Looper
import app.background.BackgroundWorker
import app.messaging.MessageSink

/** A reply for work that answers from a worker thread: it hands the answer to [delegate] on the main thread. */
class ResultReply(@JvmField val delegate: MessageSink) : MessageSink {
    val handler = Handler(Looper.getMainLooper())

    override fun success(result: Any?) {
        handler.post { delegate.success(result) }
    }

    override fun error(code: String, message: String?, details: Any?) {
        handler.post(BackgroundWorker(this, code, message, details, 1))
    }

    override fun notImplemented() {
        handler.post { delegate.notImplemented() }
    }
}
