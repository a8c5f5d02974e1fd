/*
 * Wraps the card backend so that callers get strings, not exceptions: process returns an R-stream
 * and printText returns null or a message, both through Handoff with the stored backend.
 */
package net.fenroza.register.card

/**
 * The app's one way to the card terminal: holds the [CardBackend] that [CardBackend.create] gave
 * this app and carries the page's T-streams and the tablet printer's lines through [Handoff].
 * Never throws: with no backend, or on a failure, it answers with a message.
 */
object CardAdapter {
    private const val NO_BACKEND = "no card terminal is available"

    /** Set once at start; null when neither the device SDK nor the simulator is available. */
    @Volatile var backend: CardBackend? = null

    /** Carry one T-stream and return the R-stream, or an error R-stream. */
    fun process(tstream: String): String {
        val b = backend ?: return RStream.error(NO_BACKEND)
        // A throwable with no message is shown by its toString, so the error text is never just
        // null.
        return runCatching { Handoff.process(tstream, b) }.getOrElse { RStream.error("${it.message ?: it}") }
    }

    /** Print [lines] on the terminal: null on success, else a message for the operator. */
    fun printText(lines: List<String>): String? {
        val b = backend ?: return NO_BACKEND
        return runCatching { Handoff.printLines(lines, b) }.getOrElse { "${it.message ?: it}" }
    }
}
