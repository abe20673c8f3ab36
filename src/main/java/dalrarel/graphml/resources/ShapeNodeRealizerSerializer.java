/*
 * Writes a shape node realizer as a ShapeNode element whose shape attribute is found by using the
 * realizer's shape type as an index into SHAPES. Reading runs the base parse first and then sets
 * the shape type back from that attribute.
 */
package dalrarel.graphml.resources;

import org.w3c.dom.Element;

import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.H.B.B.ParseContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.dropsupport.ShapeNodeRealizer;

/** Shape realizers: element ShapeNode with the attribute shape (rect, roundrect or ellipse). */
public class ShapeNodeRealizerSerializer extends NodeRealizerSerializer {
    /**
     * The array index is the shape type: 0 is rect, 1 is roundrect and 2 is ellipse. Writing and
     * reading both depend on this order.
     */
    private static final String[] SHAPES = {"rect", "roundrect", "ellipse"};

    public String getName() {
        return "ShapeNode";
    }

    public Class getRealizerClass() {
        return ShapeNodeRealizer.class;
    }

    public void writeAttributes(NodeRealizer realizer, XmlWriter writer, WriterContext context) {
        super.writeAttributes(realizer, writer, context);
        writer.writeAttribute("shape", SHAPES[((ShapeNodeRealizer) realizer).getShapeType()]);
    }

    public void parse(NodeRealizer realizer, org.w3c.dom.Node node, ParseContext context) throws ReadException {
        super.parse(realizer, node, context);
        String shape = ((Element) node).getAttribute("shape");
        // An unknown or missing shape value matches no entry and leaves the realizer's existing
        // shape type unchanged.
        for (byte i = 0; i < SHAPES.length; i++) {
            if (SHAPES[i].equals(shape) && realizer instanceof ShapeNodeRealizer) {
                ((ShapeNodeRealizer) realizer).setShapeType(i);
            }
        }
    }
}
