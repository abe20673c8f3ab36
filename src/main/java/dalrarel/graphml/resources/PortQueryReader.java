/*
 * Binds the ends of the current edge to node ports. Registered with LAST precedence for the
 * edge-ports key, it takes the edge's realizer from the Graph2D and deserializes the child of
 * SourcePort, and then the child of TargetPort, as an RA. It binds each resulting port to the
 * realizer's source or target end. Either element may be absent, and a port that deserializes to
 * null is skipped, so that end keeps whatever binding it had.
 */
package dalrarel.graphml.resources;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.collections.Edge;
import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.H.B.B.ReadPrecedence;
import dalrarel.A.J.RA;
import dalrarel.dropsupport.EdgeRealizer;
import dalrarel.dropsupport.Graph2D;

/**
 * Binds the ends of an edge to the node ports named by its data (key attr.name "edge.ports", see
 * {@link ArrowSerializer}); read last, after the edge's realizer.
 */
public class PortQueryReader extends GraphicsReader {
    public PortQueryReader() {
        super(ReadPrecedence.LAST, new String[] {GraphicsData.EDGE_PORTS});
    }

    public void parseData(ReadContext context, Node data) throws ReadException {
        EdgeRealizer realizer = ((Graph2D) context.getGraph()).getRealizer((Edge) context.getCurrentObject());
        Element source = XmlNodes.child(data, "SourcePort");
        if (source != null) {
            RA port = (RA) context.deserialize(context, XmlNodes.child(source, null), RA.class);
            if (port != null) {
                port.bindSourcePort(realizer);
            }
        }
        Element target = XmlNodes.child(data, "TargetPort");
        if (target != null) {
            RA port = (RA) context.deserialize(context, XmlNodes.child(target, null), RA.class);
            if (port != null) {
                port.bindTargetPort(realizer);
            }
        }
    }
}
