package dalrarel.A.H.B.B;

import app.collections.Edge;
import app.collections.Node;

/** Makes the nodes and edges of the graph being read. */
public class GraphElementFactory {
    /** A new node of the context's graph. */
    public Node createNode(ReadContext context) {
        // Override this to make elements differently; ReadRegistry.setElementFactory installs the
        // replacement.
        return context.getGraph().createNode();
    }

    /** A new edge of the context's graph. */
    public Edge createEdge(ReadContext context, Node source, Node target) {
        return context.getGraph().createEdge(source, target);
    }
}
