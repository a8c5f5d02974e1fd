package net.fenroza.register.card

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

/**
 * The plain text inside a raw ESC/POS receipt byte stream.
 */
internal object EscPosText {
    private const val ESC = 0x1B
    private const val GS = 0x1D

    // The printer's codepage, falling back to ISO-8859-1 where it is not available.
    private val PRINTER_CHARSET: Charset =
        runCatching { Charset.forName("IBM437") }.getOrDefault(Charsets.ISO_8859_1)

    fun lines(job: ByteArray): List<String> {
        val out = ByteArrayOutputStream()
        val centered = mutableSetOf<Int>()
        var line = 0
        var centering = false
        fun byte(i: Int) = if (i < job.size) job[i].toInt() and 0xFF else 0
        var i = 0
        while (i < job.size) when (val c = byte(i)) {
            ESC -> when (byte(i + 1).toChar()) {
                'p' -> i += 5
                'd' -> i += 3
                'a' -> { centering = byte(i + 2) % 48 == 1; i += 3 }
                'E', 'G', 't', 'M', '-', '!' -> i += 3
                else -> i += 2
            }
            GS -> when (byte(i + 1).toChar()) {
                // GS v 0 m xL xH yL yH: a raster image of x bytes by y dots, nothing printable; skip it.
                'v' -> i += 8 + (byte(i + 4) or (byte(i + 5) shl 8)) * (byte(i + 6) or (byte(i + 7) shl 8))
                'V' -> i += if (byte(i + 2) >= 65) 4 else 3
                '(' -> i += 5 + (byte(i + 3) or (byte(i + 4) shl 8))
                else -> i += 3
            }
            else -> {
                if (c >= 0x20 || c == 0x0A) out.write(c)
                if (c >= 0x20 && centering) centered += line
                if (c == 0x0A) line++
                i++
            }
        }
        val lines = out.toByteArray().toString(PRINTER_CHARSET).split('\n').map { it.trimEnd() }
        // ESC a re-centers from the left margin and spaces need not be uniform, so center
        // against the receipt's own widest line, not an assumed column count.
        val width = lines.maxOfOrNull { it.length } ?: 0
        return lines.mapIndexed { n, l ->
            val t = l.trim()
            if (n in centered && t.length < width) " ".repeat((width - t.length) / 2) + t else l
        }.dropLastWhile { it.isEmpty() }
    }
}
