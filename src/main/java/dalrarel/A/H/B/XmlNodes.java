package dalrarel.A.H.B;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Finds elements and reads attributes of read documents. */
public final class XmlNodes {
    private XmlNodes() {
    }

    /** The child elements, all of them when localName is null. */
    public static List children(Node parent, String localName) {
        List result = new ArrayList();
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
            // Text and comment nodes are skipped. Only the local name is compared, so a child
            // element of any namespace with that name matches.
            if (c.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(c.getLocalName()))) {
                result.add(c);
            }
        }
        return result;
    }

    /** The first child element of the local name (any, when null); null when there is none. */
    public static Element child(Node parent, String localName) {
        List c = children(parent, localName);
        return c.isEmpty() ? null : (Element) c.get(0);
    }

    /** Whether the node is an element of the graphics namespace with the local name. */
    public static boolean isGraphics(Node node, String localName) {
        // A null node gives false instead of throwing.
        return node != null && node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())
                && ElementNames.GRAPHICS_NS.equals(node.getNamespaceURI());
    }

    public static double getDouble(Element e, String name, double fallback) {
        String v = e.getAttribute(name);
        // A missing or empty attribute gives the fallback. Text that is not a number throws
        // NumberFormatException.
        return v.length() == 0 ? fallback : Double.parseDouble(v);
    }

    public static int getInt(Element e, String name, int fallback) {
        String v = e.getAttribute(name);
        return v.length() == 0 ? fallback : Integer.parseInt(v);
    }

    public static boolean getBoolean(Element e, String name, boolean fallback) {
        String v = e.getAttribute(name);
        // Boolean.parseBoolean gives false for any text but "true" (any case), so the fallback
        // applies only when the attribute is missing or empty.
        return v.length() == 0 ? fallback : Boolean.parseBoolean(v);
    }
}
