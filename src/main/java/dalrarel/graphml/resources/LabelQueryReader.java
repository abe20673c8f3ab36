/*
 * Reads standalone label elements and appends them to the realizer that the graph holds for the
 * current element when this data is read. It registers with precedence LAST. Each child element is
 * deserialized by the context, and only the label kinds matching the current object are kept.
 */
package dalrarel.graphml.resources;

import java.util.Iterator;

import org.w3c.dom.Node;

import app.collections.Edge;
import dalrarel.A.H.B.XmlNodes;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.A.H.B.B.ReadException;
import dalrarel.A.H.B.B.ReadPrecedence;
import dalrarel.dropsupport.EdgeLabel;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.NodeLabel;

/**
 * Reads labels kept apart from the realizers (keys attr.name "node.labels" and "edge.labels":
 * NodeLabel and EdgeLabel elements) and adds them to the current node's or edge's realizer.
 */
public class LabelQueryReader extends GraphicsReader {
    public LabelQueryReader() {
        super(ReadPrecedence.LAST, new String[] {GraphicsData.NODE_LABELS, GraphicsData.EDGE_LABELS});
    }

    public void parseData(ReadContext context, Node data) throws ReadException {
        Graph2D graph = (Graph2D) context.getGraph();
        Object current = context.getCurrentObject();
        // Each child is read with no expected type.
        for (Iterator it = XmlNodes.children(data, null).iterator(); it.hasNext();) {
            Object label = context.deserialize(context, (Node) it.next(), null);
            // A label of the wrong kind for the current object, such as a NodeLabel on an edge, is
            // dropped, as is any other result.
            if (label instanceof NodeLabel && current instanceof app.collections.Node) {
                // addLabel appends, so labels read from the realizer element stay.
                graph.getRealizer((app.collections.Node) current).addLabel((NodeLabel) label);
            } else if (label instanceof EdgeLabel && current instanceof Edge) {
                graph.getRealizer((Edge) current).addLabel((EdgeLabel) label);
            }
        }
    }
}
