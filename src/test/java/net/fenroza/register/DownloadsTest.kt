/*
 * Tests the download handler by handing GeckoView web responses straight to the session's content
 * delegate and reading back what a stub MediaStore provider holds. Each download waits until a new
 * dialog or a toast appears, the two ways a save ends. The cases cover the saved row and bytes,
 * the open and share buttons, a failed copy and how file names are chosen.
 */
package net.fenroza.register

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Downloads.DISPLAY_NAME
import android.provider.MediaStore.Downloads.IS_PENDING
import android.provider.MediaStore.Downloads.MIME_TYPE
import android.provider.MediaStore.Downloads.RELATIVE_PATH
import java.io.IOException
import java.io.InputStream
import net.fenroza.stubs.MediaProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.WebResponse
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * Stub provider registered under the media authority; its rows map holds what the app
     * inserted.
     */
    private val media = Robolectric.setupContentProvider(MediaProvider::class.java, "media")
    private val a = launch()

    private fun download(url: String, headers: Map<String, String>, body: InputStream = "%PDF-1.4".byteInputStream()) {
        // The dialog shown before this download, so that settle waits for a new one rather than an
        // old one.
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        a.session.contentDelegate.onExternalResponse(a.session, WebResponse(url, headers, body))
        settle { ShadowAlertDialog.getLatestAlertDialog() != shown || ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun aDownloadIsSavedInDownloadsFenrozaThenOpenedOrShared() {
        download("http://pos/report", mapOf("Content-Disposition" to "attachment; filename=\"Z report.pdf\"", "Content-Type" to "application/pdf; q=1"))
        val (uri, row) = media.rows.entries.single()
        // Parameters are cut from the content type, and IS_PENDING 0 shows the row was finished.
        assertEquals(listOf("Z report.pdf", "application/pdf", "Download/FenroZa", 0),
            listOf(row.get(DISPLAY_NAME), row.get(MIME_TYPE), row.get(RELATIVE_PATH), row.get(IS_PENDING)))
        assertEquals("%PDF-1.4", media.file(uri).readText())

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The negative button opens the saved file with ACTION_VIEW on the row's URI.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to uri, open.action to open.data)
        // The neutral button starts a chooser whose wrapped intent shares the same URI as
        // EXTRA_STREAM.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun aFailingSaveIsToldAndLeavesNoRow() {
        download("http://pos/x.csv", emptyMap(), object : InputStream() {
            // Every read fails, so the copy breaks after the row could already have been made.
            override fun read(): Int = throw IOException("connection reset")
        })
        assertEquals(a.getString(R.string.download_failed, "x.csv"), ShadowToast.getTextOfLatestToast())
        // A failed save leaves no row behind.
        assertEquals(0, media.rows.size)
    }

    @Test
    fun theFileNameComesFromTheHeaderOrTheUrlAndIsMadeSafe() {
        val names = listOf(
            "attachment; filename*=UTF-8''Rechnung_M%C3%A4rz.pdf; filename=\"x.pdf\"" to "http://pos/a",
            "attachment; filename=\"a/b:c.txt\"" to "http://pos/a",
            null to "http://pos/exports/stock.csv",
            null to "http://pos/invoice/42",
        ).map { (disposition, url) ->
            download(url, listOfNotNull(disposition?.let { "content-disposition" to it }, "Content-Type" to "application/pdf").toMap())
            media.rows.values.last().getAsString(DISPLAY_NAME)
        }
        // filename* is decoded as UTF-8 and beats filename, and the header name matches in any
        // case; slash and colon become underscores; with no header the URL's last segment is used,
        // and 42 gets .pdf from its content type.
        assertEquals(listOf("Rechnung_März.pdf", "a_b_c.txt", "stock.csv", "42.pdf"), names)
    }
}
