/*
 * Writes a proxy node realizer as a ProxyShapeNode element. After the base serializer's output it
 * adds a Realizers element that holds every held realizer, written through the context, and an
 * active attribute with the index of the delegate. parseElement reverses this: it deserializes
 * each child of Realizers in a context flagged to skip realizer assignment, adds the children to
 * the proxy in order, and activates the one at the active index.
 */
package dalrarel.graphml.resources;

import org.w3c.dom.Element;

import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.B.ParseContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.dropsupport.ProxyNodeRealizer;

/**
 * Proxy realizers: element ProxyShapeNode with a {@code Realizers} element that holds the held
 * realizers (read without making them the node's realizer) and names the active one by index.
 */
public class ProxyShapeNodeRealizerSerializer extends NodeRealizerSerializer {
    public String getName() {
        return "ProxyShapeNode";
    }

    public Class getRealizerClass() {
        return ProxyNodeRealizer.class;
    }

    public void write(NodeRealizer realizer, XmlWriter writer, WriterContext context) throws WriteException {
        super.write(realizer, writer, context);
        ProxyNodeRealizer proxy = (ProxyNodeRealizer) realizer;
        writer.writeStartElement(getNamespacePrefix(), "Realizers", getNamespaceURI());
        // Attributes belong on the Realizers start tag, so the delegate's index is found and
        // written before any held realizer is written as a child; a delegate at position 1 of 3
        // gives active="1".
        for (int i = 0; i < proxy.realizerCount(); i++) {
            if (proxy.getRealizer(i) == proxy.getDelegate()) {
                writer.writeAttribute("active", String.valueOf(i));
            }
        }
        for (int i = 0; i < proxy.realizerCount(); i++) {
            context.writeObject(proxy.getRealizer(i));
        }
        writer.writeEndElement();
    }

    protected boolean parseElement(NodeRealizer realizer, Element element, ParseContext context) throws ReadException {
        if (!XmlNodes.isGraphics(element, "Realizers")) {
            return false;
        }
        ProxyNodeRealizer proxy = (ProxyNodeRealizer) realizer;
        ParseContext inner = new ParseContext(context);
        // The flag is set on a child context, so it reaches only the reads of the held realizers
        // and not the outer context used for the rest of the proxy element.
        inner.setProperty(NodeRealizerOptions.SKIP_REALIZER_ASSIGNMENT, Boolean.TRUE);
        // A missing active attribute means index 0; an index past the last child activates none of
        // them.
        int active = XmlNodes.getInt(element, "active", 0);
        int i = 0;
        // i counts every child element, so the indices line up with the getRealizer(i) order used
        // when writing.
        for (java.util.Iterator it = XmlNodes.children(element, null).iterator(); it.hasNext(); i++) {
            NodeRealizer r = (NodeRealizer) context.deserialize(inner, (Element) it.next(), NodeRealizer.class);
            proxy.addRealizer(r);
            if (i == active) {
                proxy.setActiveRealizer(r);
            }
        }
        return true;
    }
}
