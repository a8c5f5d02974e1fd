/*
 * Checks the kiosk action sent through the page message path. As device owner, turning kiosk on
 * pins the task and enables the KioskHome component, and turning it off unpins. When another app
 * is home, on asks for the home settings and does not pin. A release without device owner and a
 * bare query change nothing.
 */
package net.fenroza.register

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskTest {
    private val home = ComponentName("net.fenroza.register", "net.fenroza.register.KioskHome")

    @Test
    fun kioskFromThePagePinsTheTaskAsDeviceOwnerAndUnpinsWhenOff() {
        val a = launch()
        // The reply reports deviceOwner once KioskAdmin is the owner.
        shadowOf(a.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(a, KioskAdmin::class.java))
        val on = a.message("""{"action":"kiosk","on":true}""")
        assertTrue(on.getBoolean("kiosk") && on.getBoolean("deviceOwner"))
        assertTrue(shadowOf(a).isLockTask)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, a.packageManager.getComponentEnabledSetting(home))
        assertFalse(a.message("""{"action":"kiosk","on":false}""").getBoolean("kiosk"))
        assertFalse(shadowOf(a).isLockTask)
    }

    @Test
    fun kioskWhileAnotherAppIsHomeOpensTheHomeSettings() {
        val a = launch()
        val launcher = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.launcher"; name = "Home" } }
        // A second app that answers the home intent means this app is not home, so on must report
        // needsHome.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher)
        assertTrue(a.message("""{"action":"kiosk","on":true}""").getBoolean("needsHome"))
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).nextStartedActivity.action)
        assertFalse(shadowOf(a).isLockTask)
    }

    @Test
    fun releaseWithoutDeviceOwnerAndUnknownActionsChangeNothing() {
        val a = launch()
        // With no on or release, the reply is just the current state, used as the baseline string.
        val before = a.message("""{"action":"kiosk"}""").toString()
        assertEquals(before, a.message("""{"action":"kiosk","release":true}""").toString())
        assertNull(shadowOf(a).nextStartedActivity)
        // Unknown actions answer with an error naming the action.
        assertEquals("unknown action reboot", a.message("""{"action":"reboot"}""").getString("error"))
    }
}
