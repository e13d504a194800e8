/*
 * Handles the pdf channel by starting a new thread for each rasterize call. It replies success at
 * once, before any page is rendered. The pages, when given, and the dpi go to that worker, and
 * results arrive later as page and end events.
 */
package printing

import android.content.Context
import app.background.BackgroundWorker
import app.messaging.MessageSink
import events.EventSink
import io.flutter.embedding.android.FlutterActivity

/** The "pdf" channel: "rasterize" renders the pages of a document on a worker and sends them as events. */
class PdfRasterizer(@JvmField val context: Context, @JvmField val events: EventSink) : FlutterActivity.ChannelHandler {
    override fun onCall(method: String, arguments: Map<String, Any?>, reply: MessageSink) {
        if (method != "rasterize") return reply.notImplemented()
        @Suppress("UNCHECKED_CAST")
        val pages = arguments["pages"] as ArrayList<Int>?
        val dpi = (arguments["dpi"] as Number).toDouble()
        Thread(BackgroundWorker(this, arguments["document"] as ByteArray, pages, dpi, 6)).start()
        reply.success(null)
    }
}
