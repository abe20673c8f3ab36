package dalrarel.graphml.resources;

import app.collections.Edge;
import dalrarel.A.H.B.ElementNames;
import dalrarel.A.H.B.A.WriteException;
import dalrarel.A.H.B.A.WriterContext;
import dalrarel.A.H.B.A.XmlWriter;
import dalrarel.A.J.RA;
import dalrarel.dropsupport.EdgeRealizer;
import dalrarel.dropsupport.Graph2D;

/**
 * Writes the node ports the ends of each edge are bound to (key attr.name "edge.ports"): a
 * {@code SourcePort} and a {@code TargetPort} element, each holding a reference to the port; an
 * edge with free ends gets no data.
 */
public class ArrowSerializer extends GraphicsData {
    public ArrowSerializer() {
        super(EDGE_PORTS);
    }

    public void writeResources(WriterContext context) throws WriteException {
        EdgeRealizer realizer = ((Graph2D) context.getGraph()).getRealizer((Edge) context.getCurrentObject());
        // The source port is written first, then the target, so SourcePort comes before
        // TargetPort.
        writePort(context, "SourcePort", RA.sourceOf(realizer));
        writePort(context, "TargetPort", RA.targetOf(realizer));
    }

    private static void writePort(WriterContext context, String name, RA port) throws WriteException {
        // A null end writes no element, so a missing SourcePort or TargetPort means a free end.
        if (port != null) {
            XmlWriter writer = context.getWriter();
            writer.writeStartElement(ElementNames.GRAPHICS_PREFIX, name, ElementNames.GRAPHICS_NS);
            context.writeObject(port);
            writer.writeEndElement();
        }
    }
}
