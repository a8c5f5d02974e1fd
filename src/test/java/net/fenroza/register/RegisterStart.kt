/*
 * Runs MainActivity under Robolectric with native graphics so the window can be drawn. It acts on
 * the address property, waits for the setup status to settle, prints the status, address and
 * loaded URI, and saves a PNG of the screen.
 */
package net.fenroza.register

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's harness, not a test (the test run leaves it out): starts the register as
 * Android's launcher would, types -Daddress=... and presses Connect, or presses Find for
 * -Daddress=find, then prints what the screen settles on and saves it as target/register.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RegisterStart {
    @Test
    fun start() {
        val a = launch()
        val status = a.findViewById<TextView>(R.id.setup_status)
        // An empty property presses nothing and renders the first screen.
        when (val typed = System.getProperty("address").orEmpty()) {
            "" -> {}
            "find" -> a.press(R.id.find_button)
            else -> a.press(R.id.connect_button, typed)
        }
        val busy = setOf(a.getString(R.string.starting), a.getString(R.string.searching))
        // Settled means the status is no longer a busy text; a successful connect clears it to
        // empty, which also counts.
        settle { status.text.toString() !in busy }
        println("status: ${status.text}\naddress: ${a.address.text}\ngecko sent to: ${a.session.loadedUri}")
        val view = a.window.decorView
        val png = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The target directory must already exist for this write.
        File("target/register.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
