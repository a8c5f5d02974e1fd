package net.fenroza.register

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.edit
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import net.fenroza.register.card.CardAdapter
import net.fenroza.register.card.EscPosText

/**
 * Listens on [PORT] for raw ESC/POS print jobs, the way a network receipt printer
 * would, and carries each job to wherever the tablet's printer actually is: a
 * paired Bluetooth printer, or the terminal's own printer.
 *
 * It binds to loopback unless a server is given. Connections from anything other
 * than this device or that server are refused, and each refusal is logged.
 */
object PrinterBridge {

    private const val TAG = "FenroZa"
    private const val KEY = "printer_target"

    /** The port we listen on. */
    const val PORT = 9100

    /** Where we listen when no server is given. */
    const val LOOPBACK = "127.0.0.1"

    /** The value that means the terminal's own printer rather than a paired one. */
    const val TERMINAL = "terminal"

    /** Set while a listener is running, so only one is started. */
    @Volatile private var started = false

    /**
     * One thread delivers jobs one at a time, in arrival order, so a slow Bluetooth send never
     * holds up accept().
     */
    private val jobs = Executors.newSingleThreadExecutor()

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("register", Context.MODE_PRIVATE)

    /** TERMINAL, or "bt:AA:BB:...", or null — which is its own answer, and a loud one. */
    fun target(ctx: Context): String? = prefs(ctx).getString(KEY, null)

    /**
     * Passing null clears the choice, and deliver() then warns instead of printing.
     */
    fun setTarget(ctx: Context, target: String?) = prefs(ctx).edit {
        putString(KEY, target)
    }

    @Synchronized
    fun start(ctx: Context, server: String? = null) {
        // @Synchronized makes this check and the set below atomic. A call made while a listener
        // runs returns here, so its server argument has no effect.
        if (started) return
        started = true

        // The listener outlives the caller, so it keeps the application context rather than an
        // activity.
        val app = ctx.applicationContext
        thread(name = "fenroza-printer-bridge", isDaemon = true) {
            try {
                // Loopback only, unless a server is given; then every interface
                // listens and allowed() decides who may print.
                ServerSocket(PORT, 8, if (server == null) InetAddress.getByName(LOOPBACK) else null).use { door ->
                    while (true) {
                        // A refused peer yields an empty job, which the check below drops. The
                        // socket is closed before delivery, so the client is released before
                        // printing starts.
                        val job = door.accept().use { socket ->
                            val from = socket.inetAddress
                            if (!allowed(from, server)) {
                                Log.w(TAG, "Printer bridge refused a job from ${from.hostAddress}")
                                return@use byteArrayOf()
                            }
                            // Each read may wait up to 5000 ms. A client that keeps trickling
                            // bytes keeps the read going.
                            socket.soTimeout = 5000
                            // Read until the client closes its side; a client that stalls
                            // runs into the timeout, and whatever arrived is kept.
                            val buffer = ByteArrayOutputStream()
                            try {
                                socket.getInputStream().copyTo(buffer) // raw ESC/POS
                            } catch (e: SocketTimeoutException) {
                                // They stopped sending without hanging up. Whatever arrived, arrived.
                            } catch (e: IOException) {
                                // They reset or aborted the connection: drop the broken job, keep listening.
                                Log.w(TAG, "Printer bridge dropped a broken job from ${from.hostAddress}", e)
                                return@use byteArrayOf()
                            }
                            buffer.toByteArray()
                        }
                        if (job.isNotEmpty()) {
                            jobs.execute { deliver(app, job) }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Printer bridge stopped", e)
                // Only the listener thread clears this, and only after the socket has failed or
                // closed.
                started = false // Let a later start try again rather than dying silent.
            }
        }
    }

    /**
     * Whether a connection may print: loopback, one of this device's own
     * addresses, or an address of the configured server.
     */
    private fun allowed(peer: InetAddress, server: String?): Boolean {
        if (peer.isLoopbackAddress) return true // A client on this tablet.
        // One of the tablet's own non-loopback addresses.
        if (runCatching { NetworkInterface.getByInetAddress(peer) != null }.getOrDefault(false)) return true
        // An address the configured server resolves to.
        if (server != null &&
            runCatching { InetAddress.getAllByName(server).any { it == peer } }.getOrDefault(false)
        ) return true
        return false
    }

    /** One job, delivered wherever the operator said the tablet's printer is. */
    private fun deliver(ctx: Context, job: ByteArray) {
        // The target is read for each job, so a setTarget() change applies from the next job.
        val target = target(ctx)
        if (target == null) {
            Log.w(TAG, "Print job for the tablet printer, but none is chosen")
            notify(ctx, ctx.getString(R.string.tablet_printer_none))
            return
        }
        try {
            when {
                target.startsWith("bt:") ->
                    sendBluetooth(ctx, target.removePrefix("bt:"), job)
                target == TERMINAL -> {
                    val lines = EscPosText.lines(job)
                    if (lines.isEmpty()) throw IllegalStateException(
                        "this document is an image, and the terminal's printer takes text")
                    // A non-null result is an error message. It is rethrown so the catch below
                    // logs it and notifies.
                    CardAdapter.printText(lines)?.let { throw IllegalStateException(it) }
                }
                else -> throw IllegalStateException("unknown printer target $target")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Tablet printer $target failed", e)
            // A failed job is dropped, not retried.
            notify(ctx, ctx.getString(R.string.tablet_printer_failed, name(ctx, target)))
        }
    }

    /** Sends the job over an RFCOMM (SPP) socket to a paired Bluetooth printer. */
    private fun sendBluetooth(ctx: Context, address: String, job: ByteArray) {
        val adapter = ctx.getSystemService(BluetoothManager::class.java).adapter
            ?: throw IllegalStateException("this tablet has no Bluetooth")

        adapter.getRemoteDevice(address)
            .createRfcommSocketToServiceRecord(SPP).use { socket ->
                socket.connect()
                // The hold after writing is 400 ms plus 1 ms per 16 bytes. An 8,000-byte job holds
                // 900 ms, and jobs of 153,600 bytes or more hold the full ten seconds.
                socket.outputStream.run { write(job); flush() }
                // flush() only means it is not in *our* buffers. Keep the socket
                // open long enough for the printer to take the job, scaled by its
                // size and capped at ten seconds.
                Thread.sleep((400L + job.size / 16L).coerceAtMost(10_000L))
            }
    }

    /** Paired Bluetooth devices as (name, target) pairs, sorted by name. */
    fun pairedDevices(ctx: Context): List<Pair<String, String>> {
        val adapter = ctx.getSystemService(BluetoothManager::class.java).adapter
            ?: return emptyList()
        val bonded = adapter.bondedDevices ?: return emptyList()
        // A device with no name is listed by its address.
        return bonded.map { (it.name ?: it.address) to "bt:${it.address}" }
            .sortedBy { it.first.lowercase() }
    }

    /**
     * Prefers the paired device's name, then the terminal's label, then the bare address. A
     * failure to list paired devices falls through to those.
     */
    private fun name(ctx: Context, target: String): String =
        runCatching { pairedDevices(ctx).find { it.second == target }?.first }.getOrNull()
            ?: if (target == TERMINAL) ctx.getString(R.string.terminal_printer)
            else target.removePrefix("bt:")

    private fun notify(ctx: Context, text: String) {
        // Jobs are delivered on the executor thread, so the toast is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
        }
    }

    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
}
