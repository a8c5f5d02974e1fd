package net.fenroza.register

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.util.Log
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

/**
 * Routes GeckoView's print job to a network receipt printer when one
 * is configured, else to Android's print framework as a PDF.
 *
 * Receipt path: render the PDF with the platform's PdfRenderer,
 * trim each page to its ink bounding box, scale it to the printer's
 * dot width, rasterize to 1-bit bands and send them over a raw TCP
 * socket.
 */
class PdfPrinter(
    private val activity: Activity,
    private val receiptPrinter: () -> ReceiptPrinter?,
    // Whether this print came from the register; passed on as the
    // openDrawer flag of the receipt stream.
    private val fromRegister: () -> Boolean,
) : GeckoSession.PrintDelegate {

    override fun onPrintWithStatus(pdfInputStream: InputStream): GeckoResult<Boolean> {
        val result = GeckoResult<Boolean>()
        val pdf = File(activity.cacheDir, "print.pdf")
        pdfInputStream.use { input -> pdf.outputStream().use { input.copyTo(it) } }
        val openDrawer = fromRegister()
        thread(name = "fenroza-print") {
            val printer = runCatching { receiptPrinter() }.getOrNull()
            val bands = printer?.let {
                runCatching { rasterReceipt(pdf, dotsFor(it.widthChars)) }.getOrNull()
            }
            if (printer == null || bands == null) {
                // No printer configured, or unparseable/ink-free PDF:
                // fall through to the system print framework.
                activity.runOnUiThread { showDialog(pdf, result) }
                return@thread
            }
            try {
                send(printer, escpos(bands, openDrawer))
                result.complete(true)
            } catch (e: Exception) {
                Log.w(TAG, "Receipt printer ${printer.host}:${printer.port} failed", e)
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        activity.getString(
                            R.string.printer_unreachable,
                            "${printer.host}:${printer.port}",
                        ),
                        Toast.LENGTH_LONG,
                    ).show()
                }
                result.complete(false)
            }
        }
        return result
    }

    /**
     * Render every page of the PDF to bitmaps for the receipt printer:
     * render at a probe scale, find the ink bounding box, trim the
     * page's whitespace margins, and scale to fill the printer's dot
     * width — so narrow receipt content goes large and margined
     * content goes full-width. Null = nothing printable (fall back to
     * the system printer).
     */
    private fun rasterReceipt(pdf: File, dots: Int): List<Bitmap>? =
        ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)
            .use { pfd ->
                PdfRenderer(pfd).use { pdfRenderer ->
                    if (pdfRenderer.pageCount == 0) return null
                    (0 until pdfRenderer.pageCount).map { i ->
                        pdfRenderer.openPage(i).use { page ->
                            val probeScale = 2f
                            val probe = render(
                                page,
                                probeScale,
                                0f,
                                0f,
                                (page.width * probeScale).toInt(),
                                (page.height * probeScale).toInt(),
                            )
                            val ink = inkBox(probe)
                            probe.recycle()
                            ink?.let {
                                val x0 = it[0] / probeScale
                                val y0 = it[1] / probeScale
                                val w = (it[2] - it[0] + 1) / probeScale
                                val h = (it[3] - it[1] + 1) / probeScale
                                if (w > page.width * RECEIPT_MAX_WIDTH) {
                                    // Content too wide for a receipt;
                                    // leave it to the system printer.
                                    return null
                                }
                                val s = dots / w
                                render(
                                    page,
                                    s,
                                    x0,
                                    y0,
                                    dots,
                                    (h * s).roundToInt().coerceAtLeast(1),
                                )
                            }
                        }
                    }.filterNotNull().takeIf { it.isNotEmpty() }
                }
            }

    private fun render(
        page: PdfRenderer.Page,
        scale: Float,
        x0: Float,
        y0: Float,
        w: Int,
        h: Int,
    ): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        val m = Matrix()
        m.postScale(scale, scale)
        m.postTranslate(-x0 * scale, -y0 * scale)
        page.render(bmp, null, m, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
        return bmp
    }

    /** [left, top, right, bottom] of all dark pixels, or null if blank. */
    private fun inkBox(bmp: Bitmap): IntArray? {
        val w = bmp.width
        val h = bmp.height
        var top = -1
        var bottom = -1
        var left = w
        var right = -1
        val row = IntArray(w)
        for (y in 0 until h) {
            bmp.getPixels(row, 0, w, 0, y, w, 1)
            for (x in 0 until w) {
                if (isInk(row[x])) {
                    if (top < 0) top = y
                    bottom = y
                    if (x < left) left = x
                    if (x > right) right = x
                }
            }
        }
        return if (top < 0) null else intArrayOf(left, top, right, bottom)
    }

    private fun isInk(argb: Int): Boolean =
        (Color.red(argb) * 299 +
            Color.green(argb) * 587 +
            Color.blue(argb) * 114) / 1000 < INK_THRESHOLD

    /**
     * Receipt printer byte stream: each page rasterized in bands of at
     * most BAND_ROWS rows, followed by line feeds.
     */
    private fun escpos(pages: List<Bitmap>, openDrawer: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40)) // ESC @: initialise
        if (openDrawer) out.write(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())) // ESC p: drawer kick
        for (bmp in pages) {
            var y = 0
            while (y < bmp.height) {
                val band = minOf(BAND_ROWS, bmp.height - y)
                out.write(rasterBand(bmp, y, band))
                y += band
            }
            out.write("\n\n\n".toByteArray())
            out.write(byteArrayOf(0x1D, 0x56, 0x00)) // GS V: cut
            bmp.recycle()
        }
        return out.toByteArray()
    }

    /** 1-bit raster rows for one band; MSB = leftmost dot. */
    private fun rasterBand(bmp: Bitmap, y0: Int, h: Int): ByteArray {
        val widthBytes = (bmp.width + 7) / 8
        val out = ByteArrayOutputStream()
        // GS v 0: raster image, width in bytes and height in dots, little-endian.
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00, widthBytes.toByte(), (widthBytes shr 8).toByte(), h.toByte(), (h shr 8).toByte()))
        val row = IntArray(bmp.width)
        for (y in y0 until y0 + h) {
            bmp.getPixels(row, 0, bmp.width, 0, y, bmp.width, 1)
            val bytes = ByteArray(widthBytes)
            for (x in row.indices) {
                if (isInk(row[x])) {
                    bytes[x shr 3] = (bytes[x shr 3].toInt() or (0x80 shr (x and 7))).toByte()
                }
            }
            out.write(bytes)
        }
        return out.toByteArray()
    }

    private fun send(printer: ReceiptPrinter, bytes: ByteArray) {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(printer.host, printer.port), CONNECT_TIMEOUT_MS)
            socket.soTimeout = CONNECT_TIMEOUT_MS
            val stream = socket.getOutputStream()
            stream.write(bytes)
            stream.flush()
        }
    }

    private fun showDialog(pdf: File, result: GeckoResult<Boolean>) {
        val adapter = object : PrintDocumentAdapter() {
            override fun onLayout(
                oldAttributes: PrintAttributes?,
                newAttributes: PrintAttributes,
                cancellationSignal: CancellationSignal,
                callback: LayoutResultCallback,
                extras: Bundle?,
            ) {
                if (cancellationSignal.isCanceled) {
                    callback.onLayoutCancelled()
                } else {
                    callback.onLayoutFinished(
                        PrintDocumentInfo.Builder("fenroza.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .build(),
                        oldAttributes != newAttributes,
                    )
                }
            }

            override fun onWrite(
                pages: Array<PageRange>,
                destination: ParcelFileDescriptor,
                cancellationSignal: CancellationSignal,
                callback: WriteResultCallback,
            ) {
                try {
                    pdf.inputStream().use { input ->
                        FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) }
                    }
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: Exception) {
                    callback.onWriteFailed(e.message)
                }
            }

            override fun onFinish() {
                result.complete(true)
            }
        }
        activity.getSystemService(PrintManager::class.java)
            .print(activity.getString(R.string.print_job), adapter, null)
    }

    // Wide (40+ column) printers get 576 dots, narrow ones 384.
    private fun dotsFor(widthChars: Int): Int = if (widthChars >= 40) 576 else 384

    private companion object {
        const val TAG = "FenroZa"
        const val CONNECT_TIMEOUT_MS = 4000
        const val INK_THRESHOLD = 160 // luminance below this = ink
        const val BAND_ROWS = 256
        const val RECEIPT_MAX_WIDTH = 0.6f
    }
}
