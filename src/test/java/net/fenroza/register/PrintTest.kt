/*
 * Exercises the print delegate with PDFs built by PDFBox. A narrow drawing goes as raster bytes to
 * the receipt printer set through the page message, here a local socket, and the captured stream
 * is checked. An unreachable printer fails with a toast, and a page with wide content goes
 * unchanged to the stubbed system print manager.
 */
package net.fenroza.register

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import net.fenroza.stubs.ShadowPrintManager
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrintTest {
    /** A letter page with black bars [width] points wide, as a receipt or a wider document. */
    private fun pdf(width: Float) = PDDocument().use { doc ->
        val page = PDPage(PDRectangle.LETTER).also(doc::addPage)
        // Five 10-point bars 20 points apart, starting at x 100; only their width decides receipt
        // or wide, 150 and 500 in these tests.
        PDPageContentStream(doc, page).use { s -> repeat(5) { s.addRect(100f, 700f - it * 20, width, 10f) }; s.fill() }
        ByteArrayOutputStream().also(doc::save).toByteArray()
    }

    private fun printer(a: MainActivity, port: Int, width: Int, register: Boolean) = a.message(
        """{"action":"receiptPrinter","host":"127.0.0.1","port":$port,"width":$width,"register":$register}""")

    @Test
    fun aReceiptGoesToThePrinterSetFromThePageAsEscPosRaster() {
        val a = launch()
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use { printer ->
            printer.soTimeout = 15_000
            // Each case gives 12 dots per unit of width: 32 gives 384 and 48 gives 576.
            for ((width, register, dots) in listOf(Triple(32, true, 384), Triple(48, false, 576))) {
                printer(a, printer.localPort, width, register)
                val result = a.session.printDelegate.onPrintWithStatus(pdf(150f).inputStream())
                // Reads until the printer side closes the connection, so the whole job is in
                // bytes.
                val bytes = printer.accept().use { it.getInputStream().readBytes() }
                assertTrue(result.poll(15_000))
                assertArrayEquals(byteArrayOf(0x1B, 0x40), bytes.copyOf(2))
                // These two bytes follow only when register is true.
                assertEquals(register, bytes.copyOfRange(2, 4).contentEquals(byteArrayOf(0x1B, 0x70)))
                // The band's fifth byte is dots/8, 48 or 72, and the band may appear anywhere in
                // the stream.
                val band = byteArrayOf(0x1D, 0x76, 0x30, 0, (dots / 8).toByte(), 0)
                assertTrue(bytes.toList().windowed(6).any { it == band.toList() })
            }
        }
    }

    @Test
    fun anUnreachablePrinterFailsAndAWidePageGoesToTheSystem() {
        val a = launch()
        // Binding and then closing yields a port with no listener.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        printer(a, closed, 32, false)
        val failed = a.session.printDelegate.onPrintWithStatus(pdf(150f).inputStream())
        assertFalse(failed.poll(15_000))
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(a.getString(R.string.printer_unreachable, "127.0.0.1:$closed"), ShadowToast.getTextOfLatestToast())

        val wide = pdf(500f)
        val printed = a.session.printDelegate.onPrintWithStatus(wide.inputStream())
        settle { ShadowPrintManager.written != null }
        // poll(0) passes only because the result was already complete once the job was written.
        assertTrue(printed.poll(0))
        assertArrayEquals(wide, ShadowPrintManager.written.readBytes())
    }
}
