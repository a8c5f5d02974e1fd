/*
 * Checks that EscPosText.lines turns printer bytes into text lines; job joins strings, as
 * ISO-8859-1, with int arrays of command bytes.
 */
package net.fenroza.register.card

import org.junit.Assert.assertEquals
import org.junit.Test

class EscPosTextTest {
    private fun job(vararg parts: Any) =
        parts.flatMap { if (it is String) it.toByteArray(Charsets.ISO_8859_1).toList() else (it as IntArray).map(Int::toByte) }.toByteArray()

    @Test
    fun commandsAreSkippedLinesSplitAndCentredAgainstTheWidestLine() {
        val lines = EscPosText.lines(job(
            intArrayOf(0x1B, 0x40, 0x1B, 0x21, 0x08), intArrayOf(0x1B, 0x61, 1), "Caf", intArrayOf(0x82), "\n",
            intArrayOf(0x1B, 0x61, 0), "Coffee    2.50\n", intArrayOf(0x1D, 0x56, 0x41, 3), "\n\n",
            intArrayOf(0x1B, 0x70, 0, 25, 250),
        ))
        // Centring pads against the widest line: "Coffee    2.50" is 14 characters and "Café" is
        // 4, so (14 − 4) / 2 = 5 leading spaces. The trailing blank lines give no lines.
        assertEquals(listOf("     Caf\u00e9", "Coffee    2.50"), lines)
        assertEquals(emptyList<String>(), EscPosText.lines(job(intArrayOf(0x1D, 0x76, 0x30, 0, 1, 0, 1, 0, 0xFF))))
        // The image's data bytes are skipped whole, so the 0x0A inside them does not split a line.
        assertEquals(listOf("Logo", "Thanks"), EscPosText.lines(job("Logo\n", intArrayOf(0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, 0x0A, 0x41), "Thanks\n")))
    }
}
