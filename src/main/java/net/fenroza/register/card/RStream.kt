package net.fenroza.register.card

import org.w3c.dom.Document

/** An R-stream: one of the two documents that travel between here and a Datacap backend. */
class RStream private constructor(doc: Document) : DatacapXml(doc, doc.documentElement) {
    companion object {
        fun parse(xml: String): RStream = RStream(load(xml))

        /** An R-stream built here from [fields], serialized. */
        fun build(fields: Map<String, String>): String = RStream(blank("RStream"))
            .apply { for ((tag, v) in fields) set(tag, v) }.toXml()

        /** A client-side error reply carrying [text]. */
        fun error(text: String) = build(linkedMapOf(
            "ResponseOrigin" to "Client",
            "CmdStatus" to "Error",
            "TextResponse" to text,
        ))
    }
}
