package net.fenroza.register.card

import android.os.Build

// Detects the terminal brand from the device's manufacturer and brand names.
object Terminal {

    enum class Brand(val pinPadPort: Int?) {
        /**
         * OTHER has no PIN pad port, so callers must handle null.
         */
        PAX(1235), INGENICO(12001), OTHER(null);
    }

    val brand: Brand by lazy {
        val id = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        // PAX is tested first, so an id containing both names maps to PAX.
        when {
            "pax" in id -> Brand.PAX
            "ingenico" in id -> Brand.INGENICO
            else -> Brand.OTHER
        }
    }

}
