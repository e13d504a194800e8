/*
 * Sends a page event with the buffer's whole backing array, so the byte count is the array's
 * length whatever the position; the buffer must be array-backed.
 */
package printing

import java.nio.ByteBuffer

/** Sends one rendered page: its RGBA bytes (the whole buffer; its position is at its end), width, height. */
class PageImageTask(val self: PdfRasterizer, val buffer: ByteBuffer, val width: Int, val height: Int) : Runnable {
    override fun run() {
        self.events.send(mapOf("type" to "page", "image" to buffer.array(), "width" to width, "height" to height))
    }
}
