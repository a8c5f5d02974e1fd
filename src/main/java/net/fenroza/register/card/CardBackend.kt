package net.fenroza.register.card

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * The seam between the [Handoff] facade and the engine that carries it out: one call that
 * crosses the boundary, and one string that describes the engine.
 *
 * Two backends exist: [DsiEmvAndroid] on PAX and Ingenico, and [Simulator] in debuggable
 * builds. [create] picks one.
 */
interface CardBackend {
    /** Carry one request document and return the reply document. */
    fun process(tstream: String): String

    /** A short human description of this backend. */
    fun describe(): String

    companion object {
        private const val TAG = "FenroZa"

        /**
         * True once [create] has handed back the [Simulator]. [Handoff.hasPrinter] counts
         * that as a printer.
         */
        @Volatile var simulated = false
            private set

        /**
         * The engine to talk to: the device SDK when the terminal brand is known and the
         * SDK loads, else the simulator in a debuggable build, else null.
         */
        fun create(ctx: Context): CardBackend? {
            val device = if (Terminal.brand == Terminal.Brand.OTHER) null else runCatching {
                DsiEmvAndroid(ctx)
            }.onFailure { Log.w(TAG, "dsiEMVAndroid not available", it) }.getOrNull()
            if (device != null) return device
            if (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                return Simulator().also { simulated = true }
            }
            return null
        }
    }
}
