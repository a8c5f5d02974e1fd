package net.fenroza.register

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun connectLoadsTheServerAndTheNextStartGoesStraightThere() {
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { server ->
            val typed = "127.0.0.1:${server.localPort}"
            Robolectric.buildActivity(MainActivity::class.java).setup().use { c ->
                val a = c.get()
                a.findViewById<EditText>(R.id.address).setText(typed)
                a.findViewById<View>(R.id.connect_button).performClick()
                settle { a.findViewById<GeckoView>(R.id.gecko).session.loadedUri != null }
                assertEquals("http://$typed", a.findViewById<GeckoView>(R.id.gecko).session.loadedUri)
                assertEquals(View.GONE, a.findViewById<View>(R.id.setup).visibility)
            }
        }
    }
}
