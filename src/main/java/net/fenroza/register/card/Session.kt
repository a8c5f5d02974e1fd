package net.fenroza.register.card

import android.content.Context
import android.content.SharedPreferences

/**
 * The sequencing and lane state Datacap requires us to keep between calls.
 * Persisted in SharedPreferences.
 */
object Session {

    // Identity of our software, stored as POSPackageID when no value has been
    // learned yet.
    private const val ENGINE_PACKAGE_ID = "FenroZa-Datacap:1.0"

    // Names match the Datacap schema elements 1:1, so persisting and later
    // replaying a transaction's values is just a loop over this list.
    private val FIELDS = listOf(
        "MerchantID", "POSPackageID", "SecureDevice", "OperationMode", "TranDeviceID"
    )

    private const val PREFS = "card_session"

    /**
     * Holds the application context only, so no Activity is retained; until init runs, prefs is
     * null and every method here does nothing or returns null.
     */
    private var ctx: Context? = null

    private val prefs get() = ctx?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun init(context: Context) {
        ctx = context.applicationContext
    }

    // The last sequence number received from Datacap, or null if none has
    // been stored yet.
    fun getSequence(): String? = prefs?.getString("SequenceNo", null)

    // Snapshot the fields we're sending so later requests can reuse them, and
    // stamp in the current sequence number.
    fun outgoing(req: TStream) {
        // Only fields present on the request overwrite stored values, and absent ones keep their
        // old value; apply() writes asynchronously.
        prefs?.edit()?.apply {
            for (f in FIELDS) req.get(f)?.let { putString(f, it) }
            apply()
        }
        // With nothing stored, any SequenceNo already on the request is left as is.
        getSequence()?.let { req.set("SequenceNo", it) }
    }

    // Remember the lane settings so future requests can be assembled without
    // re-asking the caller.
    fun learnSettings(merchantId: String, secureDevice: String?) {
        prefs?.edit()?.apply {
            putString("MerchantID", merchantId)
            secureDevice?.let { putString("SecureDevice", it) }
            // This reads the committed prefs, not this pending edit, so a POSPackageID saved
            // earlier by outgoing is never replaced by the default.
            if (prefs?.getString("POSPackageID", null) == null)
                putString("POSPackageID", ENGINE_PACKAGE_ID)
            apply()
        }
    }

    // Read the response from Datacap to extract and store the sequence number.
    // Unparseable replies and empty sequence numbers are ignored.
    fun incoming(reply: String) {
        val seq = runCatching { RStream.parse(reply).get("SequenceNo") }.getOrNull()
        // A reply without a usable SequenceNo keeps the last good one in place.
        if (seq.isNullOrEmpty()) return
        prefs?.edit()?.apply { putString("SequenceNo", seq); apply() }
    }

    // A TStream is assembled here from whatever we've learned. Everything is
    // filled in for every call except the fields set only for certain
    // transactions (like Amount/Purchase). Returns null whenever MerchantID is
    // missing, the only absolute requirement.
    fun request(tranCode: String): TStream? {
        val p = prefs ?: return null
        // Without a cached merchant ID there is nothing to send.
        if (p.getString("MerchantID", null) == null) return null

        // Create a blank TStream document and set the values for everything we
        // have learned about how it should be filled out.
        val req = TStream.fresh()
        for (f in FIELDS) p.getString(f, null)?.let { req.set(f, it) }

        req.set("TranCode", tranCode)
        // Use the last stored sequence number, or a default one if none is stored.
        req.set("SequenceNo", getSequence() ?: "0010010010")
        return req
    }
}
