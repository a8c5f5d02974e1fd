/*
 * Runs the tablet printer bridge end to end in one test. A local listening socket lets connect
 * succeed and start the bridge; raw jobs are then written to the bridge's port and their outcome
 * is checked by toast, by the bytes on the Bluetooth socket and by the simulated terminal's log.
 * The steps share one bridge and one toast state, so their order matters.
 */
package net.fenroza.register

import android.Manifest
import android.bluetooth.BluetoothAdapter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import net.fenroza.register.card.RStream
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The bridge keeps the context of the test that started it, so its cases run in one test. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private fun print(job: ByteArray) = Socket("127.0.0.1", PrinterBridge.PORT).use { it.getOutputStream().write(job) }

    private fun toast(expected: String) {
        // Reset afterwards so that the next wait cannot be satisfied by this toast.
        settle { ShadowToast.getTextOfLatestToast() == expected }
        ShadowToast.reset()
    }

    @Test
    fun jobsOnPort9100ReachTheTabletPrinterChosenFromThePage() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("Receipt BT") }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(printer))
        val a = launch()
        // A listening socket with a backlog accepts the probe's connect without accept being
        // called; it is closed once the page load has started.
        ServerSocket(0, 5, InetAddress.getByName("127.0.0.1")).use {
            a.press(R.id.connect_button, "127.0.0.1:${it.localPort}")
            settle { a.session.loadedUri != null }
        }
        // Waits until the bridge listens before any job is sent.
        settle { runCatching { Socket("127.0.0.1", PrinterBridge.PORT).close() }.isSuccess }

        // SO_LINGER 0 makes close send a reset; the next job must still be handled.
        Socket("127.0.0.1", PrinterBridge.PORT).run { getOutputStream().write(1); setSoLinger(true, 0); close() } // a reset
        print("x\n".toByteArray())
        toast(a.getString(R.string.tablet_printer_none))

        val chosen = a.message("""{"action":"tabletPrinter","target":"bt:00:11:22:33:44:55"}""")
        assertEquals("bt:00:11:22:33:44:55", chosen.getString("target"))
        assertEquals("Receipt BT", chosen.getJSONArray("devices").getJSONObject(0).getString("name"))
        val job = byteArrayOf(0x1B, 0x40) + "Total 5.00\n".toByteArray()
        print(job)
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // The job reaches the paired printer's socket byte for byte.
        assertArrayEquals(job, shadowOf(socket).outputStreamSink.readNBytes(job.size))

        a.message("""{"action":"tabletPrinter","target":"terminal"}""")
        print(byteArrayOf(0x1D, 0x76, 0x30, 0, 1, 0, 1, 0, -1))
        toast(a.getString(R.string.tablet_printer_failed, a.getString(R.string.terminal_printer)))

        val sale = JSONObject().put("action", "card").put("tstream", SALE).toString()
        // After a sale through the page path, the terminal target prints the next text job.
        assertEquals("Approved", RStream.parse(a.message(sale).getString("rstream"))["CmdStatus"])
        print(byteArrayOf(0x1B, 0x61, 0x31) + "FenroZa\n".toByteArray() + byteArrayOf(0x1B, 0x61, 0x30) + "Total 5.00\n".toByteArray())
        settle { ShadowLog.getLogsForTag("FenroZa").any { it.msg == "SIMULATED PRINT |Total 5.00" } }
        // Only text lines are logged, in order, and the first one keeps a leading space.
        assertEquals(listOf("SIMULATED PRINT | FenroZa", "SIMULATED PRINT |Total 5.00"),
            ShadowLog.getLogsForTag("FenroZa").map { it.msg }.filter { it.startsWith("SIMULATED") })
    }
}
