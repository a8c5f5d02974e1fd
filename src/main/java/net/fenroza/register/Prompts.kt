/*
 * Answers GeckoView page prompts (file pickers, alerts, confirm buttons, text input, select lists
 * and date or time inputs) with native Android dialogs and pickers. Each handler creates a
 * GeckoResult, shows its UI and returns the result at once; a dismiss listener or picker callback
 * completes it later, so Gecko waits until the user is done. File prompts alone keep state between
 * calls: the prompt and its result sit in pendingFile until the activity-result callback copies
 * the picked documents into cache and confirms. Date and time answers are formatted as dash- and
 * colon-separated strings, and the pickers start from the page default as read by parse.
 */
package net.fenroza.register

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PromptDelegate
import java.io.File
import java.util.Calendar

class Prompts(private val activity: ComponentActivity) : PromptDelegate {

    /**
     * At most one file prompt is outstanding; this holds it and its result until a picker callback
     * arrives.
     */
    private var pendingFile:
        Pair<
            PromptDelegate.FilePrompt,
            GeckoResult<PromptDelegate.PromptResponse>,
        >? =
        null

    /**
     * Registering in a property initializer means Prompts must be constructed before the activity
     * reaches STARTED, as the Activity Result API requires.
     */
    private val pickOne =
        activity.registerForActivityResult(ActivityResultContracts.OpenDocument()) {
            // Cancelling the single picker yields a null Uri, which becomes a null array so
            // finishFile dismisses.
            finishFile(it?.let { uri -> arrayOf(uri) })
        }
    private val pickMany =
        activity.registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
            // The multiple picker reports cancel as an empty list, mapped to null so both pickers
            // dismiss the same way.
            finishFile(if (it.isEmpty()) null else it.toTypedArray())
        }

    override fun onFilePrompt(
        session: GeckoSession,
        prompt: PromptDelegate.FilePrompt,
    ): GeckoResult<PromptDelegate.PromptResponse> {
        val result = GeckoResult<PromptDelegate.PromptResponse>()
        // A newer file prompt replaces the older one, which is dismissed so its GeckoResult does
        // not stay incomplete.
        pendingFile?.let { (old, res) -> res.complete(old.dismiss()) }
        pendingFile = prompt to result
        if (prompt.type == PromptDelegate.FilePrompt.Type.MULTIPLE) {
            pickMany.launch(arrayOf("*/*"))
        } else {
            pickOne.launch(arrayOf("*/*"))
        }
        return result
    }

    /**
     * Copies each picked document into app cache before it reaches Gecko;
     * the prompt is dismissed if any copy fails.
     */
    private fun finishFile(uris: Array<Uri>?) {
        // With nothing pending, such as after a replaced prompt, the callback is ignored.
        val (prompt, result) = pendingFile ?: return
        // Cleared before completing so a later callback cannot complete the same result twice.
        pendingFile = null
        if (uris == null) {
            result.complete(prompt.dismiss())
            return
        }
        val cached =
            try {
                // Copies run synchronously inside the activity-result callback; if one of several
                // documents fails, the whole prompt is dismissed and copies already made stay in
                // cache.
                uris.map(::copyToCache).toTypedArray()
            } catch (e: Exception) {
                result.complete(prompt.dismiss())
                return
            }
        result.complete(prompt.confirm(activity, cached))
    }

    private fun copyToCache(uri: Uri): Uri {
        // The display name has slashes, backslashes, reserved characters and control characters
        // replaced, so "a/b:c.txt" becomes "a_b_c.txt"; an empty cursor or null name falls back to
        // "upload".
        val name =
            activity.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                ?.replace(Regex("""[\\/:*?"<>|\u0000-\u001f]"""), "_")
                ?: "upload"

        // The timestamped directory keeps two picks of the same name from
        // clobbering each other.
        val dest = File(File(activity.cacheDir, "uploads"), System.nanoTime().toString()).apply { mkdirs() }
        val out = File(dest, name)
        // A null stream becomes a NullPointerException here, which finishFile catches and answers
        // with a dismiss.
        activity.contentResolver.openInputStream(uri)!!.use { input ->
            out.outputStream().use { output -> input.copyTo(output) }
        }
        // Gecko receives a file Uri pointing at the cached copy, not the picker's content Uri.
        return Uri.fromFile(out)
    }

    override fun onAlertPrompt(
        session: GeckoSession,
        prompt: PromptDelegate.AlertPrompt,
    ): GeckoResult<PromptDelegate.PromptResponse> {
        val result = GeckoResult<PromptDelegate.PromptResponse>()
        // The only button is OK, so every way of closing (button, back, outside tap) completes
        // with dismiss.
        AlertDialog.Builder(activity)
            .setTitle(prompt.title)
            .setMessage(prompt.message)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { result.complete(prompt.dismiss()) }
            .show()
        return result
    }

    override fun onButtonPrompt(
        session: GeckoSession,
        prompt: PromptDelegate.ButtonPrompt,
    ): GeckoResult<PromptDelegate.PromptResponse> {
        val result = GeckoResult<PromptDelegate.PromptResponse>()
        // Starts as NEGATIVE so back or an outside tap counts as cancel; only the OK handler,
        // which runs before the dismiss listener, flips it.
        var choice = PromptDelegate.ButtonPrompt.Type.NEGATIVE
        AlertDialog.Builder(activity)
            .setTitle(prompt.title)
            .setMessage(prompt.message)
            .setPositiveButton(android.R.string.ok) { _, _ -> choice = PromptDelegate.ButtonPrompt.Type.POSITIVE }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { result.complete(prompt.confirm(choice)) }
            .show()
        return result
    }

    override fun onTextPrompt(
        session: GeckoSession,
        prompt: PromptDelegate.TextPrompt,
    ): GeckoResult<PromptDelegate.PromptResponse> {
        val result = GeckoResult<PromptDelegate.PromptResponse>()
        val input =
            EditText(activity).apply {
                setText(prompt.defaultValue ?: "")
            }
        // Text is returned only after OK; cancel, back or an outside tap dismiss, discarding any
        // typed text.
        var accepted = false
        AlertDialog.Builder(activity)
            .setTitle(prompt.title)
            .setMessage(prompt.message)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> accepted = true }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener {
                result.complete(if (accepted) prompt.confirm(input.text.toString()) else prompt.dismiss())
            }
            .show()
        return result
    }

    override fun onChoicePrompt(
        session: GeckoSession,
        prompt: PromptDelegate.ChoicePrompt,
    ): GeckoResult<PromptDelegate.PromptResponse> {
        val result = GeckoResult<PromptDelegate.PromptResponse>()

        // Flattens one level of groups so list indexes match labels: choices A, group G with x and
        // y, a separator, B become A, G, x, y, B.
        val flat =
            buildList {
                for (choice in prompt.choices) {
                    choice.items?.let { items ->
                        add(choice); addAll(items)
                    } ?: add(choice)
                }
            }.filterNot { it.separator }

        val labels = flat.map { it.label }.toTypedArray<CharSequence>()

        val builder = AlertDialog.Builder(activity).setTitle(prompt.title)
        var selected: PromptDelegate.PromptResponse? = null

        if (prompt.type == PromptDelegate.ChoicePrompt.Type.MULTIPLE) {
            // Initial checks come from the page's own selected flags.
            val checked = BooleanArray(flat.size) { flat[it].selected }
            builder
                .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                    checked[which] = isChecked
                }.setPositiveButton(android.R.string.ok) { _, _ ->
                    selected =
                        prompt.confirm(
                            flat.filterIndexed { i, c -> checked[i] && c.items == null && !c.disabled }
                                .toTypedArray(),
                        )
                }.setNegativeButton(android.R.string.cancel, null)
        } else {
            // Gives -1 when nothing is selected, so no radio button starts checked.
            val current = flat.indexOfFirst { it.selected }
            builder.setSingleChoiceItems(labels, current) { dialog, which ->
                val choice = flat[which]
                // Tapping a group header or disabled entry leaves the dialog open and the answer
                // unset.
                if (choice.items == null && !choice.disabled) {
                    selected = prompt.confirm(choice)
                    dialog.dismiss()
                }
            }
        }
        // Single choice has no buttons, so closing without a valid tap completes with dismiss.
        builder.setOnDismissListener { result.complete(selected ?: prompt.dismiss()) }.show()
        return result
    }

    override fun onDateTimePrompt(
        session: GeckoSession,
        prompt: PromptDelegate.DateTimePrompt,
    ): GeckoResult<PromptDelegate.PromptResponse> {
        val result = GeckoResult<PromptDelegate.PromptResponse>()
        val default = parse(prompt.defaultValue)

        // A picker dismissed without a selection still answers the prompt.
        var picked = false
        // Keeps its own flag because in DATETIME_LOCAL the date is already picked; cancelling the
        // time dialog must still dismiss the prompt.
        fun timeDialog(onSet: (Int, Int) -> Unit) {
            var timeSet = false
            TimePickerDialog(
                activity,
                { _, h, m ->
                    timeSet = true
                    onSet(h, m)
                },
                default.get(Calendar.HOUR_OF_DAY),
                default.get(Calendar.MINUTE),
                true,
            ).apply { setOnDismissListener { if (!timeSet) result.complete(prompt.dismiss()) } }.show()
        }
        fun dateDialog(onSet: (Int, Int, Int) -> Unit) {
            DatePickerDialog(
                activity,
                { _, y, m, d ->
                    picked = true
                    // The picker's month is zero-based; adding one gives page numbering, so March
                    // arrives as 2 and is written as "03". picked is set first because the
                    // dialog's dismiss listener fires after this callback.
                    onSet(y, m + 1, d)
                },
                default.get(Calendar.YEAR),
                default.get(Calendar.MONTH),
                default.get(Calendar.DAY_OF_MONTH),
            ).apply { setOnDismissListener { if (!picked) result.complete(prompt.dismiss()) } }.show()
        }

        when (prompt.type) {
            PromptDelegate.DateTimePrompt.Type.DATE ->
                dateDialog { y, m, d -> result.complete(prompt.confirm("%04d-%02d-%02d".format(y, m, d))) }
            PromptDelegate.DateTimePrompt.Type.MONTH ->
                dateDialog { y, m, _ -> result.complete(prompt.confirm("%04d-%02d".format(y, m))) }
            PromptDelegate.DateTimePrompt.Type.TIME ->
                timeDialog { h, m -> result.complete(prompt.confirm("%02d:%02d".format(h, m))) }
            // The time dialog opens from inside the date callback, and only its callback completes
            // the result with both parts.
            PromptDelegate.DateTimePrompt.Type.DATETIME_LOCAL ->
                dateDialog { y, m, d ->
                    timeDialog { h, min ->
                        result.complete(prompt.confirm("%04d-%02d-%02dT%02d:%02d".format(y, m, d, h, min)))
                    }
                }
            else -> result.complete(prompt.dismiss())
        }
        return result
    }

    // Seeds the pickers from the date and time parts of the page's default value.
    private fun parse(value: String?): Calendar {
        val cal = Calendar.getInstance()
        if (value.isNullOrBlank()) return cal
        // A value with no T is all date part, so "12:30" gives date "12:30" and no time; the date
        // branch skips it and the colon check below still reads it as a time.
        val (date, time) = value.substringBefore('T').let { d -> d to if (value.contains('T')) value.substringAfter('T') else null }
        if (date.contains('-')) {
            val p = date.split('-').mapNotNull { it.toIntOrNull() }
            if (p.isNotEmpty()) cal.set(Calendar.YEAR, p[0])
            // Calendar months are zero-based, so page month 3 is stored as 2.
            if (p.size > 1) cal.set(Calendar.MONTH, p[1] - 1)
            if (p.size > 2) cal.set(Calendar.DAY_OF_MONTH, p[2])
        }
        if (time != null || value.contains(':')) {
            // take(2) strips trailing text on a part, so "45.000" reads as 45; any seconds part is
            // ignored.
            val p = (time ?: value).split(':').mapNotNull { it.take(2).toIntOrNull() }
            if (p.isNotEmpty()) cal.set(Calendar.HOUR_OF_DAY, p[0])
            if (p.size > 1) cal.set(Calendar.MINUTE, p[1])
        }
        return cal
    }
}
