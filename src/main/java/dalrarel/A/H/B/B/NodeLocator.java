package dalrarel.A.H.B.B;

import org.w3c.dom.Node;

/** Finds the content of elements. */
public final class NodeLocator {
    private NodeLocator() {
    }

    /**
     * The content of an element that holds one value: its first child element or, when it has
     * none, its first text that is not blank; null when it is empty.
     */
    public static Node findDataNode(Node element) {
        Node text = null;
        for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                // An element child wins even when text comes before it: in "x<y/>" the y element
                // is returned.
                return c;
            }
            // Blank text such as indentation is skipped; CDATA counts like text.
            if (text == null && (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
                    && c.getNodeValue().trim().length() > 0) {
                text = c;
            }
        }
        return text;
    }
}
