/*
 * Lays out an edge realizer as nested graphics elements: a Line element with an optional colour
 * and the line type, a SourceArrow and a TargetArrow element with one arrow style each, then the
 * labels directly inside the realizer element. Colours, line types, arrows and labels are written
 * by the context's writers and read by its readers, so this class only arranges their containers.
 * A subclass gives the element name and the realizer class. That class is used for three things:
 * matching on write, matching by element name on read, and making new instances by reflection.
 */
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
import dalrarel.dropsupport.ArrowStyle;
import dalrarel.dropsupport.EdgeLabel;
import dalrarel.dropsupport.EdgeRealizer;
import dalrarel.graph.view.LineType;

/**
 * Reads and writes the edge realizers of one class as an element of the graphics namespace: the
 * line's colour and type ({@code Line}), the arrows at the ends ({@code SourceArrow},
 * {@code TargetArrow}) and the labels. The route of the edge is data of its own (see
 * {@link BendSerializer}).
 */
public abstract class EdgeRealizerSerializer {
    public abstract String getName();

    public String getNamespaceURI() {
        return ElementNames.GRAPHICS_NS;
    }

    public String getNamespacePrefix() {
        return ElementNames.GRAPHICS_PREFIX;
    }

    /** The class of the realizers written; null when this serializer only reads. */
    public abstract Class getRealizerClass();

    /**
     * Classes must be equal, so a subclass of the realizer class is not handled here and needs a
     * serializer of its own.
     */
    public boolean canHandle(EdgeRealizer realizer, WriterContext context) {
        return realizer.getClass() == getRealizerClass();
    }

    /**
     * Reading matches on the element's local name in the graphics namespace, not on any class.
     */
    public boolean canHandle(Node node, ParseContext context) {
        return XmlNodes.isGraphics(node, getName());
    }

    /**
     * The realizer class needs a no-argument constructor that reflection can call; any reflective
     * failure becomes a ReadException naming the class.
     */
    public EdgeRealizer createRealizerInstance(Node node, ParseContext context) throws ReadException {
        try {
            return (EdgeRealizer) getRealizerClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ReadException("cannot create " + getRealizerClass().getName(), e);
        }
    }

    public void writeAttributes(EdgeRealizer realizer, XmlWriter writer, WriterContext context) {
        // Visibility is written only when false, and parse reads a missing attribute as true.
        if (!realizer.isVisible()) {
            writer.writeAttribute("visible", "false");
        }
    }

    public void write(EdgeRealizer realizer, XmlWriter writer, WriterContext context) throws WriteException {
        writer.writeStartElement(getNamespacePrefix(), "Line", getNamespaceURI());
        // A null colour leaves Line without a colour child; parse clears the colour first, so null
        // reads back as null.
        if (realizer.getLineColor() != null) {
            context.writeObject(realizer.getLineColor());
        }
        context.writeObject(realizer.getLineType());
        writer.writeEndElement();
        writer.writeStartElement(getNamespacePrefix(), "SourceArrow", getNamespaceURI());
        context.writeObject(realizer.getSourceArrow());
        writer.writeEndElement();
        writer.writeStartElement(getNamespacePrefix(), "TargetArrow", getNamespaceURI());
        context.writeObject(realizer.getTargetArrow());
        writer.writeEndElement();
        // Labels are written in index order after the arrows, and parse appends them in document
        // order.
        for (int i = 0; i < realizer.labelCount(); i++) {
            context.writeObject(realizer.getLabel(i));
        }
    }

    public void parse(EdgeRealizer realizer, Node node, ParseContext context) throws ReadException {
        Element element = (Element) node;
        realizer.setVisible(XmlNodes.getBoolean(element, "visible", true));
        for (Iterator it = XmlNodes.children(element, null).iterator(); it.hasNext();) {
            Element e = (Element) it.next();
            if (XmlNodes.isGraphics(e, "Line")) {
                // Clearing first makes a Line without a Color child mean no colour, as on write.
                realizer.setLineColor(null);
                for (Iterator parts = XmlNodes.children(e, null).iterator(); parts.hasNext();) {
                    // Each child is read with no expected type; only Color and LineType results
                    // are used, and anything else is ignored.
                    Object part = context.deserialize(context, (Node) parts.next(), null);
                    if (part instanceof Color) {
                        realizer.setLineColor((Color) part);
                    } else if (part instanceof LineType) {
                        realizer.setLineType((LineType) part);
                    }
                }
            } else if (XmlNodes.isGraphics(e, "SourceArrow")) {
                // The arrow element's child is read with ArrowStyle as the expected type.
                realizer.setSourceArrow((ArrowStyle) context.deserialize(context, XmlNodes.child(e, null), ArrowStyle.class));
            } else if (XmlNodes.isGraphics(e, "TargetArrow")) {
                realizer.setTargetArrow((ArrowStyle) context.deserialize(context, XmlNodes.child(e, null), ArrowStyle.class));
            } else {
                // Any other child goes to the context; only EdgeLabel results are kept, so unknown
                // elements are skipped. addLabel appends, so labels already on the realizer stay.
                Object part = context.deserialize(context, e, null);
                if (part instanceof EdgeLabel) {
                    realizer.addLabel((EdgeLabel) part);
                }
            }
        }
    }
}
