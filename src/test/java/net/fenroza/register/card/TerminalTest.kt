/*
 * Tests how a card command runs for each terminal maker; the maker is set as the build
 * manufacturer before launch. On PAX each command is followed by a pad reset that repeats the
 * sale's merchant and pin-pad fields, and the page's lane setup feeds receipt printing.
 * PaxTerminalTest wraps the backend in a Recorder and reads its sent and got lists. On Ingenico a
 * command ends with one broadcast asking the SDK to resume the app.
 */
package net.fenroza.register.card

import net.fenroza.register.MainActivity
import net.fenroza.register.Recorder
import net.fenroza.register.SALE
import net.fenroza.register.launch
import net.fenroza.register.message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Each class runs in its own JVM, so [Terminal.brand] is read afresh for it. */
@RunWith(RobolectricTestRunner::class)
class PaxTerminalTest {
    private lateinit var a: MainActivity
    private lateinit var pad: Recorder

    @Before
    fun pax() {
        ShadowBuild.setManufacturer("PAX")
        a = launch()
        // Installed after launch, wrapping the backend launch set up, so only the test's own
        // requests are recorded.
        pad = Recorder(CardAdapter.backend!!).also { CardAdapter.backend = it }
    }

    @Test
    fun aCommandIsFollowedByAPadResetWhoseSequenceNoComesBack() {
        val reply = RStream.parse(CardAdapter.process(SALE))
        // The first two requests are the sale, then the reset.
        val (sale, reset) = pad.sent
        assertEquals(listOf("127.0.0.1", "1235"), listOf(sale["PinPadIpAddress"], sale["PinPadIpPort"]))
        assertEquals(listOf("EMVPadReset", "Suppressed"), listOf(reset["TranCode"], reset["UseForms"]))
        for (tag in listOf("MerchantID", "SecureDevice", "PinPadIpAddress", "PinPadIpPort")) assertEquals(sale[tag], reset[tag])
        // The reply takes the reset's SequenceNo, the second response, and Session holds that same
        // value.
        assertEquals(pad.got[1]["SequenceNo"], reply["SequenceNo"])
        assertEquals(Session.getSequence(), reply["SequenceNo"])

        pad.sent.clear()
        // A command that is itself the reset is sent alone, with no second reset after it.
        CardAdapter.process(SALE.replace("EMVSale", Handoff.RESET))
        assertEquals(1, pad.sent.size)
    }

    @Test
    fun laneSetupFromThePageIsUsedByAPrintReceipt() {
        val setup = a.message("""{"action":"cardSetup","merchantId":"M9","secureDevice":"EMV_LANE","operationMode":"CERT"}""")
        assertEquals("SIMULATOR, debug build", setup.getString("backend"))
        assertTrue(setup.getBoolean("hasPrinter"))
        // Null here, after setup, where CardTest gets a message because no payment has been taken
        // yet.
        assertNull(CardAdapter.printText(listOf("Thanks")))
        val print = pad.sent.first()
        assertEquals(listOf("PrintReceipt", "M9", "EMV_LANE", "CERT", ".Thanks"),
            listOf("TranCode", "MerchantID", "SecureDevice", "OperationMode", "Line1").map { print[it] })
    }
}

@RunWith(RobolectricTestRunner::class)
class IngenicoTerminalTest {
    @Test
    fun aCommandAsksTheSdkToResumeTheApp() {
        ShadowBuild.setManufacturer("Ingenico")
        launch()
        assertEquals("Approved", RStream.parse(CardAdapter.process(SALE))["CmdStatus"])
        // single fails unless exactly one broadcast was sent.
        val resume = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.single()
        assertEquals("com.datacap.action.RESUME_ACTIVITY", resume.action)
        assertEquals("net.fenroza.register", resume.getStringExtra("callingPackage"))
    }
}
