package net.fenroza.register.card

import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * TStream: a transaction request sent to Datacap. Wraps a DatacapXml document
 * and guarantees that a Transaction block exists
 * (<TStream><Transaction>...</Transaction></TStream>).
 */
class TStream private constructor(doc: Document) : DatacapXml(doc, transaction(doc)) {
    companion object {
        fun parse(xml: String): TStream = TStream(DatacapXml.load(xml))
        fun fresh(): TStream = TStream(DatacapXml.blank("TStream"))

        // Called while building the wrapper's constructor chain, so it must not
        // touch `this`, only the document itself.
        private fun transaction(doc: Document): Element {
            val root = doc.documentElement
            // getElementsByTagName searches all descendants, so the first Transaction anywhere
            // under the root is used, nested or not.
            val existing = root.getElementsByTagName("Transaction").item(0) as? Element
            // A missing block is appended as the last child of the root.
            return existing ?: doc.createElement("Transaction").also { root.appendChild(it) }
        }
    }
}
