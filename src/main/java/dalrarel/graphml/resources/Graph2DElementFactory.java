package dalrarel.graphml.resources;

import app.collections.Node;
import dalrarel.A.H.B.B.GraphElementFactory;
import dalrarel.A.H.B.B.ReadContext;
import dalrarel.dropsupport.Graph2D;

/**
 * Makes the nodes and edges of a Graph2D without a group hierarchy. The nodes of nested graphs
 * become nodes at the top level; each new node starts with a copy of the graph's default realizer,
 * which its graphics data then replaces.
 */
public class Graph2DElementFactory extends GraphElementFactory {
    public Node createNode(ReadContext context) {
        Graph2D graph = (Graph2D) context.getGraph();
        Node n = graph.createNode();
        // The result is dropped; the call only gives the new node its realizer before any graphics
        // data is read.
        graph.getRealizer(n);
        return n;
    }
}
