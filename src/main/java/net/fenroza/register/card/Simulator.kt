package net.fenroza.register.card

import android.util.Log

/** Fake backend returning canned approvals: no tap, no money, no reader.
 *  PrintReceipt walks the Line1..LineN text out to logcat, so demo receipts
 *  are readable in `adb logcat -s FenroZa`. EMVPadReset, PrintReceipt and
 *  anything starting with "Batch" answer "Success"; every other TranCode
 *  answers "Approved". */
internal class Simulator : CardBackend {
    // A running counter so each response gets its own (fake) sequence number.
    private var sequenceSeed = 10010010L

    override fun describe(): String = "SIMULATOR, debug build"

    override fun process(tstream: String): String {
        val req = TStream.parse(tstream)
        val tranCode = req.get("TranCode").orEmpty()

        // Walk Line1.. until the first gap and log each line, minus a leading ".".
        if (tranCode == "PrintReceipt") {
            // takeWhile stops at the first missing LineN, so with Line1, Line2 and Line4 only two
            // lines are logged; n is non-null here for that reason.
            for (n in generateSequence(1) { it + 1 }
                .map { req.get("Line$it") }.takeWhile { it != null }) {
                Log.i("FenroZa", "SIMULATED PRINT |" + n!!.removePrefix("."))
            }
        }
        // Incremented before the reply is built, so every reply, prints included, gets a new
        // number. From the initial seed the first reply carries SequenceNo "0010010011", RefNo
        // "10010011" and AuthCode "SIM011" (10010011 % 1000 = 11, padded to 3).
        sequenceSeed++
        val amount = req.get("Amount/Purchase") ?: "0.00"

        // Non-payment TranCodes report "Success" instead of "Approved".
        val success =
            setOf("EMVPadReset", "PrintReceipt").contains(tranCode) || tranCode.startsWith("Batch")

        // Fields returned for every TranCode; card fields are added below.
        val approvalParts = linkedMapOf(
            "ResponseOrigin" to "Processor",
            "DSIXReturnCode" to "000000",
            "CmdStatus" to if (success) "Success" else "Approved",
            "TextResponse" to "AP* (SIMULATOR)",
            "SequenceNo" to ("00" + sequenceSeed.toString()),
            "UserTrace" to (req.get("UserTrace") ?: ""),
            "TranCode" to tranCode
        )

        // add the card transaction fields when an amount was sent
        if (req.get("Amount/Purchase") != null) {
            // The map keeps insertion order, so card fields follow the common fields in the reply.
            approvalParts.putAll(
                linkedMapOf(
                    "AuthCode" to "SIM${(sequenceSeed % 1000).toString().padStart(3, '0')}",
                    "AcctNo" to "************1111",
                    "CardType" to "VISA",
                    "EntryMethod" to "CHIP",
                    "InvoiceNo" to (req.get("InvoiceNo") ?: ""),
                    "RefNo" to sequenceSeed.toString(),
                    "RecordNo" to "SIM-RECORD-$sequenceSeed",
                    "Purchase" to amount,
                    "Authorize" to amount
                )
            )
        }

        return RStream.build(approvalParts)
    }
}
