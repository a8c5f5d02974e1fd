/*
 * Shared Robolectric helpers. They launch MainActivity through its full lifecycle, reach its views
 * and GeckoSession, and press buttons. They also pump the main looper until a condition holds,
 * deliver page messages to the delegate the activity registered, and record card traffic.
 */
package net.fenroza.register

import android.os.Looper
import android.view.View
import android.widget.EditText
import net.fenroza.register.card.CardBackend
import net.fenroza.register.card.RStream
import net.fenroza.register.card.TStream
import org.json.JSONObject
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebExtension
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as Android's launcher starts it. */
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * Read back from the GeckoView, so it is the session that onCreate attached.
 */
val MainActivity.session: GeckoSession get() = findViewById<GeckoView>(R.id.gecko).session
val MainActivity.address: EditText get() = findViewById(R.id.address)

/** Types [typed], if given, into the address field and presses [button]. */
fun MainActivity.press(button: Int, typed: String? = null) {
    typed?.let { address.setText(it) }
    findViewById<View>(button).performClick()
}

/** Runs the main looper until [done], as the app's threads post their results to it. */
fun settle(done: () -> Boolean) {
    // Gives up after 15 s with an IllegalStateException saying timed out.
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets the app's background threads make progress between looper runs.
        Thread.sleep(5)
    }
}

/** Hands the page's [json] to the message delegate MainActivity registered, as the engine would. */
fun MainActivity.message(json: String): JSONObject {
    val ext = GeckoRuntime.getDefault(this).webExtensionController
        .ensureBuiltIn("resource://android/assets/register/", "register@fenroza.net").poll(0)
    val delegate = session.webExtensionController.getMessageDelegate(ext, "fenroza")
    val reply = delegate.onMessage("fenroza", JSONObject(json), WebExtension.MessageSender(ext, session, "http://pos/"))
    // Waits up to 15 s, since the card action completes on its own thread.
    return reply.poll(15_000) as JSONObject
}

/** The app's card backend, with each request it is sent kept in [sent] and each reply in [got]. */
class Recorder(private val backend: CardBackend) : CardBackend by backend {
    val sent = mutableListOf<TStream>()
    val got = mutableListOf<RStream>()
    /**
     * Only process is intercepted; every other call goes straight to the wrapped backend.
     */
    override fun process(tstream: String) =
        backend.process(tstream).also { sent += TStream.parse(tstream); got += RStream.parse(it) }
}

/**
 * An EMVSale T-stream used by the card tests.
 */
const val SALE = "<TStream><Transaction><MerchantID>M1</MerchantID><SecureDevice>EMV_DEV</SecureDevice>" +
    "<TranCode>EMVSale</TranCode><Amount><Purchase>12.34</Purchase></Amount></Transaction></TStream>"
