package net.fenroza.register

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import android.widget.Toast
import kotlin.concurrent.thread
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebResponse

/**
 * Saves external responses (downloads) from GeckoView.
 *
 * The file is written into the public `Downloads/FenroZa` collection, NOT the
 * app's private directory, so that it can be opened or shared with other apps
 * (a PDF viewer, a spreadsheet, a printer app...).
 */
class Downloads(
    private val activity: Activity,
) : GeckoSession.ContentDelegate {

    override fun onExternalResponse(session: GeckoSession, response: WebResponse) {
        // Without a body there is nothing to save, so the response is dropped silently, with no
        // toast or dialog.
        val body = response.body ?: return
        // Header names are lowercased so the lookups below match any casing. Names that differ
        // only in case collapse into one entry.
        val headers = response.headers.mapKeys { it.key.lowercase() }

        // Parameters are dropped, so "text/csv; charset=utf-8" becomes "text/csv". A missing or
        // blank type falls back to octet-stream.
        val mime = headers["content-type"]
            ?.substringBefore(';')
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: "application/octet-stream"
        val name = fileName(headers["content-disposition"], response.uri, mime)

        // Copy off the UI thread: the server can send a lot of data.
        thread(name = "fenroza-download") {
            // Any failure in save becomes null, which shows the failure toast instead of the
            // dialog.
            val uri = try {
                save(body, name, mime)
            } catch (e: Exception) {
                Log.w(TAG, "Download of $name failed", e)
                null
            } finally {
                // The body is closed on success and failure alike. An error from close is ignored.
                runCatching { body.close() }
            }
            // Toasts and dialogs must be shown from the UI thread.
            activity.runOnUiThread {
                if (uri == null) {
                    Toast.makeText(activity, activity.getString(R.string.download_failed, name), Toast.LENGTH_LONG).show()
                } else {
                    confirm(uri, name, mime)
                }
            }
        }
    }

    /** Streams the response into MediaStore and returns the row; throws on failure. */
    private fun save(body: java.io.InputStream, name: String, mime: String): Uri? {
        val resolver = activity.contentResolver
        val row = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/FenroZa")
            // `is_pending` hides the row from other apps until every byte is out.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row)
            ?: throw IllegalStateException("MediaStore refused $name")
        try {
            resolver.openOutputStream(uri)!!.use { out -> body.copyTo(out) }
        } catch (e: Exception) {
            // The pending row is deleted so a partial file never stays in Downloads. The error is
            // then rethrown to the caller.
            resolver.delete(uri, null, null)
            throw e
        }
        // The row is cleared so the update writes only IS_PENDING and leaves the name, type and
        // path as inserted.
        row.clear()
        row.put(MediaStore.Downloads.IS_PENDING, 0)
        resolver.update(uri, row, null, null)
        return uri
    }

    private fun confirm(uri: Uri, name: String, mime: String) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.download_saved_title)
            .setMessage(activity.getString(R.string.download_saved, name))
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.download_share) { _, _ ->
                val send = Intent(Intent.ACTION_SEND)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                launch(Intent.createChooser(send, null))
            }
            .setNegativeButton(R.string.download_open) { _, _ ->
                launch(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, mime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            }
            .show()
    }

    /** Starts a handler without ever throwing: the file is already saved either way. */
    private fun launch(intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.download_no_app, Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.download_blocked, Toast.LENGTH_LONG).show()
        }
    }

    private companion object {
        const val TAG = "FenroZa"

        /** Content-Disposition first, URL second. */
        fun fileName(disposition: String?, url: String, mime: String): String {
            var name: String? = null
            if (disposition != null) {
                // RFC 5987 `filename*` carries non-ASCII names ("Rechnung_März.pdf").
                Regex("""filename\*\s*=\s*(?:UTF-8|utf-8)''([^;]+)""")
                    .find(disposition)
                    ?.let { name = runCatching { java.net.URLDecoder.decode(it.groupValues[1].trim().replace("+", "%2B"), "UTF-8") }.getOrNull() }
                if (name == null) {
                    Regex("""filename\s*=\s*"?([^";]+)"?""")
                        .find(disposition)
                        ?.let { name = it.groupValues[1].trim() }
                }
            }
            // Fallback order is the header name, then the last URL path segment, then a fixed
            // name.
            var final = name ?: Uri.parse(url).lastPathSegment?.takeIf(String::isNotBlank) ?: "fenroza-download"
            // Strip path separators and control characters: the name comes from a
            // server and must not be able to escape the Downloads collection.
            final = final.replace(Regex("""[\\/:*?"<>|\u0000-\u001f]"""), "_").take(120)
            // An extension is added only when the name has no dot, so "42" with application/pdf
            // becomes "42.pdf". It is appended after the 120-character cut, so it is never
            // truncated.
            if (!final.contains('.')) {
                MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)?.let { final += ".$it" }
            }
            return final
        }
    }
}
