/*
 * Tests the card path as the page reaches it: a sale sent through the activity's message bridge as
 * JSON with action card, and direct CardAdapter calls that must answer with a reply or message
 * rather than throw.
 */
package net.fenroza.register.card

import net.fenroza.register.SALE
import net.fenroza.register.launch
import net.fenroza.register.message
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardTest {
    @Test
    fun aSaleFromThePageIsApprovedAndItsSequenceNoStampsTheNextRequest() {
        val a = launch()
        // The reply JSON carries the response under rstream, and RStream.parse gives lookups by
        // tag.
        val reply = RStream.parse(a.message(JSONObject().put("action", "card").put("tstream", SALE).toString()).getString("rstream"))
        assertEquals("Approved", reply["CmdStatus"])
        assertEquals("12.34", reply["Purchase"])
        // The SequenceNo from the sale's reply must appear on the next request that Session
        // builds.
        assertEquals(reply["SequenceNo"], Session.request("PrintReceipt")!!["SequenceNo"])
    }

    @Test
    fun refusedRequestsAndMissingStateAnswerWithMessages() {
        launch()
        val doctype = RStream.parse(CardAdapter.process("<!DOCTYPE x><TStream><Transaction/></TStream>"))
        assertEquals("Error" to "DOCTYPE not allowed", doctype["CmdStatus"] to doctype["TextResponse"])
        assertEquals("take one card payment first, so the terminal's merchant details are known", CardAdapter.printText(listOf("x")))
        // With no backend, a sale still answers, as an Error reply.
        CardAdapter.backend = null
        assertEquals("Error", RStream.parse(CardAdapter.process(SALE))["CmdStatus"])
    }
}
