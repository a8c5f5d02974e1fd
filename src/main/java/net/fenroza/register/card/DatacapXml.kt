package net.fenroza.register.card

import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Path access to a Datacap document: read a field by path, write a field by tag, and
 * serialize the whole document.
 */
open class DatacapXml protected constructor(
    private val doc: Document,
    private val fields: Element,
) {
    /** The text at a path under the root, or null if any step doesn't exist or the text is empty. */
    operator fun get(path: String): String? {
        var el = fields
        for (step in path.split('/')) el = el.child(step) ?: return null
        return el.textContent.orEmpty().ifEmpty { null }
    }

    /** Create or overwrite a field directly under the root. */
    operator fun set(tag: String, value: String) {
        (fields.child(tag) ?: doc.createElement(tag).also { fields.appendChild(it) })
            .textContent = value
    }

    /**
     * Serialized with a bare `<?xml version="1.0"?>` declaration in place of the
     * transformer's own.
     */
    fun toXml(): String = StringWriter().also {
        TransformerFactory.newInstance().newTransformer().apply {
            setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
        }.transform(DOMSource(doc), StreamResult(it))
    }.toString().let { "<?xml version=\"1.0\"?>$it" }

    private fun Element.child(tag: String): Element? {
        var n = firstChild
        while (n != null) {
            if (n is Element && n.tagName == tag) return n
            n = n.nextSibling
        }
        return null
    }

    protected companion object {
        /**
         * Rejects any DOCTYPE, so neither external entities nor entity expansion reach
         * the parser.
         */
        fun load(xml: String): Document {
            require(!xml.contains("<!DOCTYPE", ignoreCase = true)) { "DOCTYPE not allowed" }
            val f = DocumentBuilderFactory.newInstance()
            f.isExpandEntityReferences = false
            // Parsed from the UTF-8 bytes of the trimmed text.
            return f.newDocumentBuilder().parse(xml.trim().toByteArray(Charsets.UTF_8).inputStream())
        }

        /** An empty document under a fresh `<root>`, for building a request from nothing. */
        fun blank(root: String): Document =
            DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
                .also { it.appendChild(it.createElement(root)) }
    }
}
