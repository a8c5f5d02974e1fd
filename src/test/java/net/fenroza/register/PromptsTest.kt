/*
 * Drives each prompt type of the session's prompt delegate and checks the answer the page would
 * get. File prompts are answered by replying to the picker activity the delegate started. Dialogs
 * are answered by clicking their buttons or list items, after which the main looper is idled so
 * the click handlers run before the result is polled. Date and time pickers are checked both for
 * seeding from the default and for the format of the answer.
 */
package net.fenroza.register

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.widget.EditText
import java.io.File
import net.fenroza.stubs.MediaProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AlertPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ButtonPrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt.Choice
import org.mozilla.geckoview.GeckoSession.PromptDelegate.DateTimePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse
import org.mozilla.geckoview.GeckoSession.PromptDelegate.TextPrompt
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PromptsTest {
    /**
     * Stub provider registered under the docs authority; its documents are what the picker
     * returns.
     */
    private val docs = Robolectric.setupContentProvider(MediaProvider::class.java, "docs")
    private val a = launch()
    private val prompts = a.session.promptDelegate

    /**
     * Inserts a document with a display name and writes that name as its contents, so a copy can
     * be told apart by what it holds.
     */
    private fun doc(name: String): Uri = docs.insert(Uri.parse("content://docs/d"), ContentValues().apply {
        put(OpenableColumns.DISPLAY_NAME, name)
    }).also { docs.file(it).writeText(name) }

    private fun pick(type: Int, result: Intent?): Any? {
        val answer = prompts.onFilePrompt(a.session, FilePrompt("Attach", type))
        val request = shadowOf(a).nextStartedActivityForResult
        // A null result intent means the operator cancelled, sent as RESULT_CANCELED.
        shadowOf(a).receiveResult(request.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        // Waits up to 5 s for the copy into the cache.
        return answer.poll(5_000).value
    }

    private fun press(which: Int, result: GeckoResult<PromptResponse>): Any? {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // poll(0) expects the answer to be complete right after the click.
        return result.poll(0).value
    }

    @Test
    fun pickedFilesAreCopiedIntoTheCacheUnderTheirOwnNames() {
        // The display name z/report:1.csv is stored as z_report_1.csv, with slash and colon
        // replaced.
        val one = pick(FilePrompt.Type.SINGLE, Intent().setData(doc("z/report:1.csv"))) as Array<*>
        assertEquals(listOf("z_report_1.csv"), one.map { File((it as Uri).path!!).name })
        val many = ClipData.newRawUri(null, doc("a.txt")).apply { addItem(ClipData.Item(doc("b.txt"))) }
        // Multiple picks come as ClipData items and are copied in item order.
        val two = pick(FilePrompt.Type.MULTIPLE, Intent().apply { clipData = many }) as Array<*>
        assertEquals(listOf("a.txt", "b.txt"), two.map { File((it as Uri).path!!).readText() })
        // Cancelling answers with a null value.
        assertNull(pick(FilePrompt.Type.SINGLE, null))
    }

    @Test
    fun alertConfirmAndTextAnswerAsTheOperatorDid() {
        // An alert completes with no value once it is dismissed with its button.
        assertNull(press(DialogInterface.BUTTON_POSITIVE, prompts.onAlertPrompt(a.session, AlertPrompt("Note", "Saved"))))
        assertEquals(ButtonPrompt.Type.POSITIVE, press(DialogInterface.BUTTON_POSITIVE, prompts.onButtonPrompt(a.session, ButtonPrompt("Void?", "Sure?"))))
        assertEquals(ButtonPrompt.Type.NEGATIVE, press(DialogInterface.BUTTON_NEGATIVE, prompts.onButtonPrompt(a.session, ButtonPrompt("Void?", "Sure?"))))
        val text = prompts.onTextPrompt(a.session, TextPrompt("Name", "Customer", "Ana"))
        // The text dialog's view is the input, seeded with the default.
        val input = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText
        assertEquals("Ana", input.text.toString())
        input.setText("Ana B")
        assertEquals("Ana B", press(DialogInterface.BUTTON_POSITIVE, text))
        // Cancelling a text prompt gives null, not the typed text.
        assertNull(press(DialogInterface.BUTTON_NEGATIVE, prompts.onTextPrompt(a.session, TextPrompt("Name", "Customer", null))))
    }

    @Test
    fun choicesAnswerTheChosenItems() {
        val cash = Choice("1", "Cash", null, true, false, false)
        val visa = Choice("2", "Visa", null, false, false, false)
        val cards = arrayOf(cash, Choice("g", "Cards", arrayOf(visa, Choice("3", "Amex", null, false, true, false)), false, false, false))
        val single = prompts.onChoicePrompt(a.session, ChoicePrompt("Pay", ChoicePrompt.Type.SINGLE, cards))
        // The list shows Cash, then the Cards group's row, then Visa, so item 2 is Visa; a single
        // choice answers on the click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(visa, single.poll(0).value)
        val multiple = prompts.onChoicePrompt(a.session, ChoicePrompt("Pay", ChoicePrompt.Type.MULTIPLE, cards))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        // Cash was selected up front, so the multiple answer holds it along with the clicked Visa,
        // and it only arrives with the positive button.
        assertEquals(listOf(cash, visa), (press(DialogInterface.BUTTON_POSITIVE, multiple) as Array<*>).toList())
    }

    @Test
    fun pickersAreSeededFromTheDefaultAndAnswerInTheInputsFormats() {
        fun ask(type: Int, default: String?) = prompts.onDateTimePrompt(a.session, DateTimePrompt("When", type, default))
        val date = ask(DateTimePrompt.Type.DATE, "2026-03-05")
        val picker = (ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker
        // DatePicker months start at 0, so March is 2.
        assertEquals(listOf(2026, 2, 5), listOf(picker.year, picker.month, picker.dayOfMonth))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(2026, 11, 24)
        // Month 11 is December; the answer is zero-padded yyyy-MM-dd.
        assertEquals("2026-12-24", press(DialogInterface.BUTTON_POSITIVE, date))
        // A month prompt answers with year and month only.
        assertEquals("2026-03", press(DialogInterface.BUTTON_POSITIVE, ask(DateTimePrompt.Type.MONTH, "2026-03")))
        val time = ask(DateTimePrompt.Type.TIME, "09:05")
        val clock = shadowOf(ShadowDialog.getLatestDialog() as TimePickerDialog)
        assertEquals(listOf(9, 5), listOf(clock.hourOfDay, clock.minute))
        // Hours and minutes come back zero-padded as HH:mm.
        assertEquals("09:05", press(DialogInterface.BUTTON_POSITIVE, time))
        val local = ask(DateTimePrompt.Type.DATETIME_LOCAL, "2026-03-05T18:30")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2026-03-05T18:30", press(DialogInterface.BUTTON_POSITIVE, local))
        val dismissed = ask(DateTimePrompt.Type.DATE, null)
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Dismissing without a button answers null.
        assertNull(dismissed.poll(0).value)
    }
}
