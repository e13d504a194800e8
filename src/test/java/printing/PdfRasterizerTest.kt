/*
 * Sends MainActivity's pdf channel a rasterize call for a sample two-page PDF or for non-PDF
 * bytes, and collects the events the activity streams back. The call replies null at once. Each
 * rendered page then arrives as a "page" event with width, height and RGBA bytes, and a final
 * "end" event carries any error.
 */
package printing

import android.os.Looper
import app.messaging.MessageSink
import com.evlaren.app.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfRasterizerTest {
    private val pdf = File("examples/sample.pdf").readBytes() // two 60x40 pt pages, a black rectangle on each

    private fun rasterize(document: ByteArray, pages: ArrayList<Int>?, dpi: Number): List<Map<String, Any?>> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val events = ArrayList<Map<String, Any?>>()
        // Every event must come on the pdf channel; events are kept in arrival order.
        activity.eventListener = { channel, event -> assertEquals("pdf", channel); events.add(event) }
        var replied: Any? = "none"
        activity.deliver("pdf", "rasterize", mapOf("document" to document, "pages" to pages, "dpi" to dpi), object : MessageSink {
            override fun success(result: Any?) { replied = result }
            override fun error(code: String, message: String?, details: Any?) {}
            override fun notImplemented() {}
        })
        assertEquals(null, replied)
        // Waits up to ten seconds for the end event, idling the main looper so events posted there
        // get delivered.
        val until = System.currentTimeMillis() + 10_000
        while (events.lastOrNull()?.get("type") != "end" && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return events
    }

    // RGBA of pixel (x, y) of a page event.
    private fun pixel(page: Map<String, Any?>, x: Int, y: Int) =
        (0..3).map { (page["image"] as ByteArray)[(y * page["width"] as Int + x) * 4 + it].toInt() and 255 }

    @Test
    fun rendersEveryPageThenEnds() {
        val events = rasterize(pdf, null, 2)
        assertEquals(listOf("page", "page", "end"), events.map { it["type"] })
        // The dpi value scales points to pixels here: 60x40 pt at 2 gives 120x80 pixels and
        // 120*80*4 = 38400 bytes.
        assertEquals(listOf(120, 80, 120 * 80 * 4), events[0].let { listOf(it["width"], it["height"], (it["image"] as ByteArray).size) })
        assertEquals(null, events[2]["error"])
        // Page 1's rectangle spans x 10..30, y 5..20 pt from the bottom: pixels x 20..60, y 40..70 from the top.
        assertEquals(listOf(0, 0, 0, 255), pixel(events[0], 40, 55))
        // (40, 55) lies inside the rectangle and is opaque black; (40, 20) lies above it with
        // alpha 0, so unpainted areas stay transparent.
        assertEquals(0, pixel(events[0], 40, 20)[3])
    }

    @Test
    fun rendersOnlyListedPages() {
        // Page indices start at 0, so [1] renders only the second page.
        val events = rasterize(pdf, arrayListOf(1), 1.0)
        assertEquals(listOf("page", "end"), events.map { it["type"] })
        // Page 2's rectangle spans x 35..55, y 5..35.
        assertEquals(255, pixel(events[0], 45, 20)[3])
        assertEquals(0, pixel(events[0], 20, 30)[3])
        // An index beyond the document ends the run with the error, after the pages before it.
        val beyond = rasterize(pdf, arrayListOf(0, 5), 1.0)
        assertEquals(listOf("page", "end"), beyond.map { it["type"] })
        assertEquals("Invalid page index", beyond[1]["error"])
    }

    @Test
    fun bytesThatAreNoPdfEndWithTheError() {
        // Unreadable bytes give no page event, only an end event with a non-empty error.
        val events = rasterize("no pdf".toByteArray(), null, 1)
        assertEquals(listOf("end"), events.map { it["type"] })
        assertTrue((events[0]["error"] as String).isNotEmpty())
    }
}
