// Stand-in for Android's native PdfRenderer (Robolectric has none): shadows of PdfRenderer and its
// Page that hand on to Apache PDFBox for page count, page size in points and the rendered pixels.
package pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.ReflectionHelpers.callConstructor

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    lateinit var doc: PDDocument
    lateinit var input: ParcelFileDescriptor

    // Bytes that are no PDF throw an IOException, as the real one does.
    @Implementation fun __constructor__(input: ParcelFileDescriptor) {
        doc = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
        this.input = input
    }

    @Implementation fun getPageCount() = doc.numberOfPages

    // An index outside the document throws IllegalArgumentException, as the real one does.
    @Implementation fun openPage(index: Int): PdfRenderer.Page =
        if (index !in 0 until doc.numberOfPages) throw IllegalArgumentException("Invalid page index")
        else callConstructor(PdfRenderer.Page::class.java, from(PdfRenderer::class.java, real), from(Int::class.java, index))

    // Closing the renderer closes its descriptor too, as the real one does.
    @Implementation fun close() {
        doc.close()
        input.close()
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    lateinit var doc: PDDocument
    var index = 0

    @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) {
        doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc
        this.index = index
    }

    @Implementation fun getWidth() = doc.getPage(index).cropBox.width.toInt()

    @Implementation fun getHeight() = doc.getPage(index).cropBox.height.toInt()

    // Draws the page into the bitmap, page points mapped to pixels by the transform; the rest stays transparent.
    @Implementation fun render(dest: Bitmap, clip: Rect?, transform: Matrix, mode: Int) {
        // Clip and mode are ignored, unlike Android's PdfRenderer, which draws only inside the
        // clip and rejects a mode other than display or print.
        val (w, h) = dest.width to dest.height
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        val m = FloatArray(9).also { transform.getValues(it) }
        g.transform(AffineTransform(m[0], m[3], m[1], m[4], m[2], m[5]))
        g.background = Color(0, 0, 0, 0)
        PDFRenderer(doc).renderPageToGraphics(index, g)
        g.dispose()
        dest.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h)
    }

    /**
     * An empty body, so no page is tracked as open: Android's openPage throws while another page
     * is still open, this one never does.
     */
    @Implementation fun close() {}
}
