package net.fenroza.register

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.provider.Settings
import org.json.JSONObject

/**
 * Launcher-replacement ("kiosk") mode.
 *
 * The HOME activity is a component alias that is enabled and disabled with the
 * flag, so disabling it restores the real launcher. As device owner the app also
 * whitelists itself for lock task and makes the alias the persistent HOME handler.
 */
object Kiosk {
    /**
     * The same name is used for enabling the component and as the persistent HOME target, so both
     * must refer to one alias.
     */
    private const val HOME_ALIAS = "net.fenroza.register.KioskHome"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("register", Activity.MODE_PRIVATE)

    /** Whether kiosk mode is wanted. */
    fun isOn(ctx: Context) = prefs(ctx).getBoolean("kiosk", false)

    private fun admin(ctx: Context) = ComponentName(ctx, KioskAdmin::class.java)

    private fun dpm(ctx: Context): DevicePolicyManager =
        ctx.getSystemService(DevicePolicyManager::class.java)

    private fun isDeviceOwner(ctx: Context) = dpm(ctx).isDeviceOwnerApp(ctx.packageName)

    /** Whether the system currently routes HOME to us. */
    private fun isDefaultHome(ctx: Context): Boolean {
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // With several launchers and no default, this resolves to the system chooser, not to us,
        // so the result is false.
        val resolved = ctx.packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
        return resolved?.activityInfo?.packageName == ctx.packageName
    }

    /** Snapshot of the kiosk state as JSON. */
    fun state(activity: Activity): JSONObject = JSONObject()
        .put("kiosk", isOn(activity))
        .put("deviceOwner", isDeviceOwner(activity))
        .put("needsHome", isOn(activity) && !isDefaultHome(activity))

    /**
     * Turns kiosk on or off.
     *
     * Turning it ON while another app is the HOME handler opens the system's
     * launcher picker instead of pinning the task.
     */
    fun set(activity: Activity, on: Boolean) {
        // The flag is written first because apply() reads it back through isOn().
        prefs(activity).edit().putBoolean("kiosk", on).apply()

        // The alias follows the flag, so disabling it restores the launcher picker.
        activity.packageManager.setComponentEnabledSetting(
            ComponentName(activity.packageName, HOME_ALIAS),
            if (on) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )

        // These DevicePolicyManager calls are allowed only for the device owner.
        if (isDeviceOwner(activity)) {
            if (on) {
                // Whitelist ourselves for lock task.
                dpm(activity).setLockTaskPackages(admin(activity), arrayOf(activity.packageName))

                // Become the preferred home activity.
                val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                dpm(activity).addPersistentPreferredActivity(
                    admin(activity),
                    filter,
                    ComponentName(activity.packageName, HOME_ALIAS),
                )
            } else {
                // This removes every persistent preferred activity this package set, not just
                // HOME.
                dpm(activity).clearPackagePersistentPreferredActivities(admin(activity), activity.packageName)
            }
        }

        if (on) {
            if (isDefaultHome(activity)) {
                apply(activity)
            } else {
                // Not the HOME handler yet: send the user to the system picker.
                activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
            }
        } else {
            // A failure, for example when the task is not pinned, is ignored.
            runCatching { activity.stopLockTask() }
            if (isDeviceOwner(activity)) dpm(activity).setLockTaskPackages(admin(activity), emptyArray())
        }
    }

    /** Gives a device back to normal: kiosk off, device owner cleared, admin removed. */
    fun release(activity: Activity) {
        if (!isDeviceOwner(activity)) return
        set(activity, false) // stops lock task, empties the whitelist, drops the preferred activity
        // set(false) needs device-owner rights to clear the whitelist and preferred HOME, so it
        // must run before ownership is given up.
        dpm(activity).clearDeviceOwnerApp(activity.packageName)
        runCatching { dpm(activity).removeActiveAdmin(admin(activity)) }
    }

    /** Pins the task with lock task mode if kiosk is on and we are device owner or the HOME handler. */
    fun apply(activity: Activity) {
        if (!isOn(activity)) return
        val am = activity.getSystemService(ActivityManager::class.java)
        // Skips when the task is already pinned or locked, in any lock-task mode.
        if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) return // already pinned
        if (!isDeviceOwner(activity) && !isDefaultHome(activity)) return // nothing to pin to
        // If pinning fails, the task just stays unpinned.
        runCatching { activity.startLockTask() }
    }
}
