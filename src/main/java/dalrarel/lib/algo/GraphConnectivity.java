package dalrarel.lib.algo;

import java.util.HashSet;
import java.util.Set;

import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeList;

/**
 * Connectivity of a graph, with the edges taken in either direction.
 */
public class GraphConnectivity {
    private GraphConnectivity() {
    }

    /** Whether every node can be reached from every other; true for an empty graph. */
    public static boolean isConnected(GraphFlags graph) {
        if (graph.nodeCount() == 0) {
            return true;
        }
        // A node is marked when it is first queued, so each node is queued at most once and
        // self-loops add nothing.
        Set seen = new HashSet();
        NodeList pending = new NodeList(graph.firstNode());
        seen.add(graph.firstNode());
        while (!pending.isEmpty()) {
            Node n = pending.popNode();
            for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                // Taking the opposite end ignores edge direction, so in-edges and out-edges both
                // connect.
                Node m = ec.edge().opposite(n);
                if (seen.add(m)) {
                    pending.add(m);
                }
            }
        }
        // Every node is reached from the first one only when the graph has a single component.
        return seen.size() == graph.nodeCount();
    }
}
