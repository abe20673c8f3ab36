package dalrarel.graphml.resources;

import java.awt.Color;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import dalrarel.A.H.B.ElementNames;
import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.B.ParseContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.J.RA;
import dalrarel.dropsupport.NodeLabel;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.graph.view.LineType;

/**
 * Reads and writes the node realizers of one class as an element of the graphics namespace. The
 * element holds the box ({@code Geometry}), the fill and border colours ({@code Fill},
 * {@code Border}; left out when null), the border's line type, the labels and the node ports;
 * the colours, line type, labels and ports are written by the context's writers and read by its
 * readers. A subclass adds what its class has of its own.
 */
public abstract class NodeRealizerSerializer {
    /** The local name of the element. */
    public abstract String getName();

    public String getNamespaceURI() {
        return ElementNames.GRAPHICS_NS;
    }

    public String getNamespacePrefix() {
        return ElementNames.GRAPHICS_PREFIX;
    }

    /** The class of the realizers written; null when this serializer only reads. */
    public abstract Class getRealizerClass();

    public boolean canHandle(NodeRealizer realizer, WriterContext context) {
        // Exact class match, so subclasses need their own serializer.
        return realizer.getClass() == getRealizerClass();
    }

    public boolean canHandle(Node node, ParseContext context) {
        return XmlNodes.isGraphics(node, getName());
    }

    /** A new realizer of the class (for an element read). */
    public NodeRealizer createRealizerInstance(Node node, ParseContext context) throws ReadException {
        try {
            // The realizer class needs an accessible no-argument constructor; failures become a
            // ReadException.
            return (NodeRealizer) getRealizerClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ReadException("cannot create " + getRealizerClass().getName(), e);
        }
    }

    public void writeAttributes(NodeRealizer realizer, XmlWriter writer, WriterContext context) {
        // Visible is the default when reading, so only false is written.
        if (!realizer.isVisible()) {
            writer.writeAttribute("visible", "false");
        }
    }

    public void write(NodeRealizer realizer, XmlWriter writer, WriterContext context) throws WriteException {
        // Geometry always comes first, with x, y, width and height.
        writer.writeStartElement(getNamespacePrefix(), "Geometry", getNamespaceURI());
        writer.writeAttribute("x", realizer.getX());
        writer.writeAttribute("y", realizer.getY());
        writer.writeAttribute("width", realizer.getWidth());
        writer.writeAttribute("height", realizer.getHeight());
        writer.writeEndElement();
        // A null fill is left out; parse resets the fill to null, so it reads back as none.
        if (realizer.getFillColor() != null) {
            writer.writeStartElement(getNamespacePrefix(), "Fill", getNamespaceURI());
            context.writeObject(realizer.getFillColor());
            writer.writeEndElement();
        }
        if (realizer.getLineColor() != null) {
            // Border is written only when there is a line colour, so the line type is not written
            // without one.
            writer.writeStartElement(getNamespacePrefix(), "Border", getNamespaceURI());
            context.writeObject(realizer.getLineColor());
            context.writeObject(realizer.getLineType());
            writer.writeEndElement();
        }
        for (int i = 0; i < realizer.labelCount(); i++) {
            context.writeObject(realizer.getLabel(i));
        }
        // Ports come after all labels.
        for (int i = 0; i < realizer.portCount(); i++) {
            context.writeObject(realizer.getPort(i));
        }
    }

    public void parse(NodeRealizer realizer, Node node, ParseContext context) throws ReadException {
        Element element = (Element) node;
        realizer.setVisible(XmlNodes.getBoolean(element, "visible", true));
        // Both colours are reset before the children are read, so a missing Fill or Border reads
        // as null, matching what write leaves out.
        realizer.setFillColor(null);
        realizer.setLineColor(null);
        for (Iterator it = XmlNodes.children(element, null).iterator(); it.hasNext();) {
            Element e = (Element) it.next();
            // Subclass elements are tried first, so a subclass can also take over Geometry, Fill
            // or Border.
            if (parseElement(realizer, e, context)) {
                continue;
            }
            if (XmlNodes.isGraphics(e, "Geometry")) {
                // Missing attributes default to 0 and 30: a Geometry with only x="5" gives the
                // frame (5, 0, 30, 30).
                realizer.setFrame(XmlNodes.getDouble(e, "x", 0), XmlNodes.getDouble(e, "y", 0),
                        XmlNodes.getDouble(e, "width", 30), XmlNodes.getDouble(e, "height", 30));
            } else if (XmlNodes.isGraphics(e, "Fill")) {
                realizer.setFillColor((Color) context.deserialize(context, XmlNodes.child(e, null), Color.class));
            } else if (XmlNodes.isGraphics(e, "Border")) {
                // A Color sets the line colour and a LineType the line type; the line type is kept
                // when none is given.
                for (Iterator parts = XmlNodes.children(e, null).iterator(); parts.hasNext();) {
                    Object part = context.deserialize(context, (Node) parts.next(), null);
                    if (part instanceof Color) {
                        realizer.setLineColor((Color) part);
                    } else if (part instanceof LineType) {
                        realizer.setLineType((LineType) part);
                    }
                }
            } else {
                // Any other element is deserialized; labels and ports are added, and anything else
                // is ignored.
                Object part = context.deserialize(context, e, null);
                if (part instanceof NodeLabel) {
                    realizer.addLabel((NodeLabel) part);
                } else if (part instanceof RA) {
                    realizer.addPort((RA) part);
                }
            }
        }
    }

    /**
     * Reads a child element that only this class of realizer has; false when the element is not
     * one of them.
     */
    protected boolean parseElement(NodeRealizer realizer, Element element, ParseContext context) throws ReadException {
        // The base class claims no elements, so every child goes to the shared handling.
        return false;
    }
}
