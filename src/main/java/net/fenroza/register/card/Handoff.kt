package net.fenroza.register.card

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Carries T-streams to a [CardBackend] and R-streams back, adding only the device fields
 * the terminal needs and reclaiming the terminal screen afterward.
 */
object Handoff {
    const val RESET = "EMVPadReset"

    private const val TAG = "FenroZa"

    /** Used by [resumeActivity] to bring this app's own activity back. */
    @Volatile @SuppressLint("StaticFieldLeak") var app: Context? = null
    @Volatile var activity: Class<*>? = null

    /** Sent as OperationMode on requests that don't carry one. */
    @Volatile var operationMode: String? = null

    /** Carry one request document to [backend] and return its reply. */
    fun process(request: String, backend: CardBackend): String {
        val tstream = TStream.parse(request)
        Session.outgoing(tstream)
        fillDeviceFields(tstream)
        val cmd = tstream["TranCode"] ?: RESET
        val reply = backend.process(tstream.toXml())
        Session.incoming(reply)
        // Anything other than RESET is followed by reclaiming the terminal screen.
        return if (cmd == RESET) reply else reclaimScreen(tstream, reply, backend)
    }

    // ─── Printing ──────────────────────────────────────────────────────────────────────

    /** Whether this terminal has a printer to print to: any known brand, or the simulator. */
    val hasPrinter get() = Terminal.brand != Terminal.Brand.OTHER || CardBackend.simulated

    /**
     * Print [lines] through the terminal, using the session's PrintReceipt request as the
     * template. Each line is sent as its own numbered field, prefixed with ".".
     * @return null on success, else a human message for the tester.
     */
    fun printLines(lines: List<String>, backend: CardBackend): String? {
        val req = Session.request("PrintReceipt")
            ?: return "take one card payment first, so the terminal's merchant details are known"
        fillDeviceFields(req)
        lines.ifEmpty { listOf("") }.forEachIndexed { i, line -> req["Line${i + 1}"] = ".$line" }
        val raw = backend.process(req.toXml())
        Session.incoming(raw)
        val r = runCatching { RStream.parse(raw) }.getOrNull() ?: return "unreadable reply"
        val status = r["CmdStatus"] ?: ""
        if (status.equals("Success", ignoreCase = true)) {
            reclaimScreen(req, raw, backend)
            return null
        }
        return r["TextResponse"] ?: status.ifEmpty { "no reply" }
    }

    /** After a command, hand the terminal screen back in the way the terminal's brand needs. */
    private fun reclaimScreen(req: TStream, reply: String, backend: CardBackend): String =
        when (Terminal.brand) {
            Terminal.Brand.PAX -> padResetSuppressed(req, reply, backend)
            Terminal.Brand.INGENICO -> { resumeActivity(); reply }
            // No supportable terminal backend was reachable.
            Terminal.Brand.OTHER -> reply
        }

    /**
     * Follow a command with a forms-suppressed one that copies the request's device fields,
     * and carry that command's SequenceNo into the reply. Returns [reply] unchanged when
     * either reply is unreadable or the follow-up gives no SequenceNo.
     */
    private fun padResetSuppressed(req: TStream, reply: String, backend: CardBackend): String {
        val current = runCatching { RStream.parse(reply) }.getOrNull() ?: return reply
        val cleanup = TStream.fresh().apply {
            val fields = listOf(
                "MerchantID",
                "POSPackageID",
                "SecureDevice",
                "OperatorID",
                "PinPadIpAddress",
                "PinPadIpPort",
                "OperationMode",
                "TranDeviceID",
            )
            for (tag in fields) req[tag]?.let { this[tag] = it }
            this["TranCode"] = RESET
            this["UseForms"] = "Suppressed"
            this["SequenceNo"] = current["SequenceNo"] ?: req["SequenceNo"] ?: ""
        }
        val cleanupResult = runCatching {
            val cleanupReply = backend.process(cleanup.toXml())
            Session.incoming(cleanupReply)
            RStream.parse(cleanupReply)["SequenceNo"]
        }
        cleanupResult.exceptionOrNull()?.let {
            Log.w(TAG, "Pad reset after ${req["TranCode"]} failed", it)
        }
        val cleanupSeq = cleanupResult.getOrNull()

        // The follow-up's SequenceNo is the newer one, so the returned reply carries it.
        if (!cleanupSeq.isNullOrEmpty()) {
            current["SequenceNo"] = cleanupSeq
            return current.toXml()
        }
        return reply
    }

    /** Ask the Datacap SDK to bring this app's activity back to the front. */
    private fun resumeActivity() {
        val ctx = app ?: return
        val cls = activity ?: return
        val pi = PendingIntent.getActivity(
            ctx,
            0,
            Intent(ctx, cls),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        ctx.sendBroadcast(
            Intent("com.datacap.action.RESUME_ACTIVITY")
                .putExtra("callingPackage", ctx.packageName)
                .putExtra("pendingIntent", pi),
        )
    }

    /** Fill in the device fields a request lacks, on brands that have a pin pad port. */
    private fun fillDeviceFields(req: TStream) {
        val port = Terminal.brand.pinPadPort ?: return
        if (req["PinPadIpAddress"] == null) req["PinPadIpAddress"] = "127.0.0.1"
        if (req["PinPadIpPort"] == null) req["PinPadIpPort"] = port.toString()
        operationMode?.let { if (req["OperationMode"] == null) req["OperationMode"] = it }
    }
}
