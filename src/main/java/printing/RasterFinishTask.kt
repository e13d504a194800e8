/*
 * Sends the end event on the events sink; a null error means the job finished without one.
 */
package printing

/** Kind 0: sends the end of a rasterize job, with its error message or null. */
class RasterFinishTask(val first: PdfRasterizer, val second: String?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> first.events.send(mapOf("type" to "end", "error" to second))
        }
    }
}
