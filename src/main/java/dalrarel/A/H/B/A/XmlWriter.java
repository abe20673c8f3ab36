/*
 * Builds the output as a DOM tree. writeStartElement appends a new element under the current one,
 * or as the document element, and makes it current. writeEndElement moves back to its parent, and
 * writeTo serializes the whole tree. Each namespace other than GraphML gets one prefix, kept for
 * the run and declared on the document element. Calls must nest: each start needs a matching end,
 * and attributes and text always go to the current element.
 */
package dalrarel.A.H.B.A;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import dalrarel.A.H.B.ElementNames;

/**
 * Writes an XML document element by element (into a DOM document, written out at the end). An
 * element of the GraphML namespace gets no prefix; an element of any other namespace gets the
 * prefix first asked for it (or "p1", "p2"... when none is asked for), declared on the document
 * element.
 */
public class XmlWriter {
    private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

    private final Document document;
    private Element current;
    /**
     * Maps each namespace URI to its prefix, so a namespace is declared only the first time it is
     * met.
     */
    private final Map prefixes = new HashMap();
    /**
     * Counter behind the generated prefixes: the first namespace without a usable prefix gets p1,
     * the next p2.
     */
    private int generated;

    public XmlWriter() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            document = f.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // A configuration failure is rethrown unchecked, so the constructor declares no
            // exception.
            throw new IllegalStateException(e);
        }
    }

    public Document getDocument() {
        return document;
    }

    /** The element being written; null before the document element and after its end. */
    public Element getCurrentElement() {
        return current;
    }

    public XmlWriter writeStartElement(String localName, String namespaceURI) {
        return writeStartElement(null, localName, namespaceURI);
    }

    public XmlWriter writeStartElement(String prefix, String localName, String namespaceURI) {
        String p = null;
        boolean declare = false;
        if (namespaceURI != null && !namespaceURI.equals(ElementNames.GRAPHML_NS)) {
            p = (String) prefixes.get(namespaceURI);
            if (p == null) {
                // The requested prefix is used only if it is non-empty and not already bound to
                // another namespace. Otherwise a generated prefix is used; for example, two
                // namespaces that request none become p1 and p2.
                p = prefix != null && prefix.length() > 0 && !prefixes.containsValue(prefix) ? prefix : "p" + (++generated);
                prefixes.put(namespaceURI, p);
                declare = true;
            }
        }
        Element e = document.createElementNS(namespaceURI, p == null ? localName : p + ":" + localName);
        if (current != null) {
            current.appendChild(e);
        } else {
            document.appendChild(e);
        }
        current = e;
        Element root = document.getDocumentElement();
        // The declaration goes on the document element, so a namespace first met deep in the tree
        // is in scope everywhere.
        if (declare) {
            root.setAttributeNS(XMLNS, "xmlns:" + p, namespaceURI);
        }
        // A GraphML document element declares GraphML as the default namespace, so its unprefixed
        // descendants belong to it.
        if (root == e && namespaceURI != null && p == null) {
            e.setAttributeNS(XMLNS, "xmlns", namespaceURI);
        }
        return this;
    }

    public XmlWriter writeAttribute(String name, String value) {
        current.setAttribute(name, value);
        return this;
    }

    public XmlWriter writeAttribute(String name, double value) {
        // Whole values below 1e15 in magnitude are written without a fraction, so 3.0 gives "3"
        // and 2.5 gives "2.5". NaN and the infinities fall through to Double.toString.
        return writeAttribute(name, value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value));
    }

    public XmlWriter writeAttribute(XmlAttribute attribute) {
        // When a namespace is given, the name may carry its own prefix.
        if (attribute.getNamespace() == null) {
            current.setAttribute(attribute.getName(), attribute.getValue());
        } else {
            current.setAttributeNS(attribute.getNamespace(), attribute.getName(), attribute.getValue());
        }
        return this;
    }

    public XmlWriter writeText(String text) {
        current.appendChild(document.createTextNode(text));
        return this;
    }

    public XmlWriter writeEndElement() {
        Node parent = current.getParentNode();
        // Ending the document element sets current to null, because its parent is the Document,
        // not an Element.
        current = parent instanceof Element ? (Element) parent : null;
        return this;
    }

    /** Writes the document, indented, as UTF-8 to the stream. */
    public void writeTo(OutputStream out) throws WriteException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Sets the indentation width to two spaces through the extension property that the
            // JDK's built-in transformer reads.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException e) {
            throw new WriteException("cannot write the document", e);
        }
    }
}
