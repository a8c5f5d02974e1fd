/*
 * Drives the register's setup screen under Robolectric: connecting to a typed address, finding a
 * server on the local subnet, and the status shown when neither works. Each test opens real
 * ServerSockets on loopback addresses, so that something is listening or deliberately is not. It
 * acts through press, waits with settle for a condition, then checks the session's loaded URI, the
 * setup and gecko views' visibility, or the status text. network sets the active network's own
 * address, which the find button searches from.
 */
package net.fenroza.register

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.view.View
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val MainActivity.status get() = findViewById<TextView>(R.id.setup_status).text.toString()

    /** The shadowed active network's own address, or none. */
    private fun network(address: String?) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Replaces the link properties of whatever network the shadow reports as active; null
        // leaves none, which the last test expects to end in local_failed.
        shadowOf(cm).setLinkProperties(cm.activeNetwork, address?.let {
            LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(it), 24)) }
        })
    }

    @Test
    fun connectLoadsTheServerAndTheNextStartGoesStraightThere() {
        // Port 0 takes any free port. Nothing ever calls accept, so the backlog of 50 lets
        // connects complete while they wait.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val url = "http://127.0.0.1:${server.localPort}"
        server.use {
            val a = launch()
            a.press(R.id.connect_button, "127.0.0.1:${server.localPort}")
            settle { a.session.loadedUri != null }
            assertEquals(url, a.session.loadedUri)
            assertEquals(View.GONE, a.findViewById<View>(R.id.setup).visibility)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.gecko).visibility)

            // A second launch with no press loads the same URL, so the first connect's address was
            // kept.
            val next = launch()
            settle { next.session.loadedUri != null }
            assertEquals(url, next.session.loadedUri)
        }
        // The server is closed by now, so the remembered URL must fail, and the message names that
        // full URL.
        val closed = launch()
        settle { closed.status != closed.getString(R.string.starting) }
        assertEquals(closed.getString(R.string.unreachable, url), closed.status)
        assertEquals(url, closed.address.text.toString())
    }

    @Test
    fun findConnectsToTheServerThatAnswersOnTheLocalSubnet() {
        ServerSocket(8080, 50, InetAddress.getByName("127.0.0.7")).use {
            network("127.0.0.5")
            val a = launch()
            a.press(R.id.find_button)
            settle { a.session.loadedUri != null }
            assertEquals("127.0.0.7", a.address.text.toString())
            assertEquals("http://127.0.0.7:8080", a.session.loadedUri)
        }
    }

    @Test
    fun setupShowsWhyNoServerWasReached() {
        val a = launch()
        a.press(R.id.connect_button, "http://bad address")
        assertEquals(a.getString(R.string.bad_address), a.status)
        // No settle before these asserts, so bad and blank input must be refused at once.
        a.press(R.id.connect_button, " ")
        assertEquals(a.getString(R.string.bad_address), a.status)

        // Binding and closing at once gives a port with no listener, so the connect is refused;
        // the message below shows the typed text, not an http URL.
        val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        a.press(R.id.connect_button, "127.0.0.1:$closed")
        settle { a.status != a.getString(R.string.starting) }
        assertEquals(a.getString(R.string.unreachable, "127.0.0.1:$closed"), a.status)

        network(null)
        a.press(R.id.find_button)
        assertEquals(a.getString(R.string.local_failed), a.status)
        network("127.0.0.5")
        a.press(R.id.find_button)
        settle { a.status != a.getString(R.string.searching) }
        assertEquals(a.getString(R.string.not_found), a.status)
    }
}
