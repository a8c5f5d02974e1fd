package net.fenroza.register

/**
 * Where to send printed receipts: a network thermal printer, spoken to in ESC/POS
 * over a raw socket.
 */
data class ReceiptPrinter(
    val host: String,
    val port: Int,
    /** Characters per line. */
    val widthChars: Int,
)
