/*
 * Starts on a setup screen that probes a typed or found server address over TCP and, once one
 * answers, saves it, swaps the setup views for the GeckoView and loads the address in the
 * activity's single GeckoSession. onCreate attaches the session's delegates and the card backend
 * before any address is tried, then retries the saved server. Find scans the local IPv4 subnet and
 * feeds the first host that answers back through connect, so every address is checked and saved
 * the same way. Page messages arrive through the built-in extension and set the printer fields
 * that the print delegate reads later.
 */
package net.fenroza.register

import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.core.content.edit
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import net.fenroza.register.card.CardAdapter
import net.fenroza.register.card.CardBackend
import net.fenroza.register.card.Handoff
import net.fenroza.register.card.Session
import org.json.JSONArray
import org.json.JSONObject
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebExtension

/**
 * The register's one screen: the setup screen until a server answers, then the shop's web point
 * of sale in GeckoView. The page reaches the app's native parts through [onMessage].
 */
class MainActivity : ComponentActivity(), WebExtension.MessageDelegate {

    /**
     * Holds only the last server that answered, under SERVER; connect writes it and onCreate reads
     * it back.
     */
    private val prefs by lazy { getSharedPreferences("register", MODE_PRIVATE) }
    private val session = GeckoSession()
    private lateinit var address: EditText

    // Set from the page; PdfPrinter reads them for each print.
    @Volatile private var receiptPrinter: ReceiptPrinter? = null
    @Volatile private var fromRegister = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Session.init(this)
        Handoff.app = applicationContext
        Handoff.activity = MainActivity::class.java
        // CardAdapter is a process-wide object, so a backend from an earlier onCreate is kept, and
        // create runs only while none is set.
        CardAdapter.backend = CardAdapter.backend ?: CardBackend.create(this)

        val runtime = GeckoRuntime.getDefault(this)
        session.contentDelegate = Downloads(this)
        session.printDelegate = PdfPrinter(this, { receiptPrinter }, { fromRegister })
        session.promptDelegate = Prompts(this)
        session.open(runtime)
        // The message delegate is attached only when the extension install completes, under the
        // NATIVE_APP name.
        runtime.webExtensionController.ensureBuiltIn(EXTENSION, EXTENSION_ID)
            .accept { session.webExtensionController.setMessageDelegate(it, this, NATIVE_APP) }
        findViewById<GeckoView>(R.id.gecko).setSession(session)

        address = findViewById(R.id.address)
        findViewById<View>(R.id.connect_button).setOnClickListener { connect(address.text.toString()) }
        findViewById<View>(R.id.find_button).setOnClickListener { find() }
        prefs.getString(SERVER, null)?.let { address.setText(it); connect(it) }
    }

    override fun onResume() {
        super.onResume()
        Kiosk.apply(this)
    }

    private fun show(status: String, busy: Boolean = false) {
        findViewById<TextView>(R.id.setup_status).text = status
        findViewById<View>(R.id.setup_progress).visibility = if (busy) View.VISIBLE else View.GONE
    }

    /** Tries the typed server off the UI thread; once it answers, it is saved and loaded. */
    private fun connect(typed: String) {
        val url = serverUrl(typed) ?: return show(getString(R.string.bad_address))
        show(getString(R.string.starting), busy = true)
        thread(name = "fenroza-connect") {
            // Blocks for up to CONNECT_TIMEOUT_MS, which is why this runs off the UI thread; the
            // view changes go back through runOnUiThread.
            val up = answers(url.host, url.port, CONNECT_TIMEOUT_MS)
            runOnUiThread {
                if (!up) return@runOnUiThread show(getString(R.string.unreachable, typed))
                // Saving only after the probe succeeds means a mistyped address never replaces one
                // that worked.
                prefs.edit { putString(SERVER, url.toString()) }
                show("")
                findViewById<View>(R.id.setup).visibility = View.GONE
                findViewById<View>(R.id.gecko).visibility = View.VISIBLE
                session.loadUri(url.toString())
                PrinterBridge.start(this, url.host)
            }
        }
    }

    /** http:// when no scheme is typed, [PORT] when no port is; null when it is no address. */
    private fun serverUrl(typed: String): URI? {
        val text = typed.trim().ifEmpty { return null }
        val uri = runCatching { URI(if ("://" in text) text else "http://$text") }.getOrNull() ?: return null
        val host = uri.host ?: return null
        return if (uri.port != -1) uri else URI(uri.scheme, uri.userInfo, host, PORT, uri.path, uri.query, uri.fragment)
    }

    /** Tries each address of the tablet's subnet, at most a /24, on [PORT]; the first to answer is connected. */
    private fun find() {
        val cm = getSystemService(ConnectivityManager::class.java)
        // Takes the active network's first IPv4 address; without one, the search stops before it
        // starts.
        val link = cm.getLinkProperties(cm.activeNetwork)?.linkAddresses?.firstOrNull { it.address is Inet4Address }
            ?: return show(getString(R.string.local_failed))
        show(getString(R.string.searching), busy = true)
        // Host bits, capped at 8 by treating any shorter prefix as /24: a /16 scans the 256
        // addresses of the /24 that holds the tablet, and a /26 covers only 64.
        val bits = 32 - maxOf(link.prefixLength, 24)
        val net = ByteBuffer.wrap(link.address.address).int ushr bits shl bits
        // Offsets 1 to 2^bits - 2 skip the all-zero and all-ones addresses: .1 to .254 on a /24,
        // with the tablet's own address included.
        val hosts = (1 until (1 shl bits) - 1).map {
            InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(net + it).array()).hostAddress!!
        }
        thread(name = "fenroza-find") {
            // Runs 64 probes of FIND_TIMEOUT_MS at a time, so 254 silent hosts take about four
            // rounds, roughly two seconds.
            val pool = Executors.newFixedThreadPool(64)
            val found = runCatching {
                // check throws for a host that does not answer, so only answering hosts count;
                // invokeAny returns the first success and throws when all fail, which runCatching
                // turns into null.
                pool.invokeAny(hosts.map { host -> Callable { host.also { check(answers(it, PORT, FIND_TIMEOUT_MS)) } } })
            }.getOrNull()
            pool.shutdownNow()
            runOnUiThread {
                // A found host goes through connect, so it gets the longer probe and the default
                // scheme and port, and it is saved.
                if (found == null) show(getString(R.string.not_found)) else { address.setText(found); connect(found) }
            }
        }
    }

    /**
     * True only if a TCP connection opens within the timeout; refusal, timeout or an unresolvable
     * host give false.
     */
    private fun answers(host: String, port: Int, timeoutMs: Int) =
        runCatching { Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) } }.isSuccess

    /** One JSON message from the page, dispatched on its "action"; the reply is JSON. */
    override fun onMessage(nativeApp: String, message: Any, sender: WebExtension.MessageSender): GeckoResult<Any> {
        // The page must send a JSON object; any other message type fails this cast.
        val msg = message as JSONObject
        // A missing action reads as empty and lands in the else branch, whose error then says
        // unknown action null.
        return when (msg.optString("action")) {
            "card" -> GeckoResult<Any>().also { result ->
                // The SDK blocks until the card is done, so the T-stream is carried off the UI thread.
                thread(name = "fenroza-card") {
                    result.complete(JSONObject().put("rstream", CardAdapter.process(msg.getString("tstream"))))
                }
            }
            "cardSetup" -> {
                Session.learnSettings(msg.getString("merchantId"), msg.optString("secureDevice").ifEmpty { null })
                Handoff.operationMode = msg.optString("operationMode").ifEmpty { null }
                reply(JSONObject()
                    .put("backend", CardAdapter.backend?.describe() ?: JSONObject.NULL)
                    .put("hasPrinter", Handoff.hasPrinter))
            }
            "kiosk" -> {
                // release wins over on; a message with neither only reports the current state.
                if (msg.optBoolean("release")) Kiosk.release(this)
                else if (msg.has("on")) Kiosk.set(this, msg.getBoolean("on"))
                reply(Kiosk.state(this))
            }
            "tabletPrinter" -> {
                // An absent target leaves the choice unchanged, and a JSON null target clears it,
                // since optString alone would turn null into the text null.
                if (msg.has("target")) PrinterBridge.setTarget(this, msg.optString("target").takeUnless { msg.isNull("target") })
                val devices = PrinterBridge.pairedDevices(this).map { (name, target) -> JSONObject().put("name", name).put("target", target) }
                reply(JSONObject()
                    .put("target", PrinterBridge.target(this) ?: JSONObject.NULL)
                    .put("devices", JSONArray(devices))
                    .put("terminal", Handoff.hasPrinter))
            }
            "receiptPrinter" -> {
                receiptPrinter = if (msg.has("host")) ReceiptPrinter(msg.getString("host"), msg.getInt("port"), msg.getInt("width")) else null
                fromRegister = msg.optBoolean("register")
                reply(JSONObject().put("receiptPrinter", msg.has("host")).put("register", fromRegister))
            }
            else -> reply(JSONObject().put("error", "unknown action ${msg.opt("action")}"))
        }
    }

    private fun reply(json: JSONObject) = GeckoResult.fromValue<Any>(json)

    private companion object {
        const val SERVER = "server"
        const val PORT = 8080
        const val CONNECT_TIMEOUT_MS = 3000
        const val FIND_TIMEOUT_MS = 500
        const val EXTENSION = "resource://android/assets/register/"
        const val EXTENSION_ID = "register@fenroza.net"
        const val NATIVE_APP = "fenroza"
    }
}
