package dalrarel.graph.algo;

import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;

/**
 * The order in which nodes go around a circle: here the order in which a depth-first search
 * (edge directions ignored) visits them, from the first node, so that a cycle keeps its order.
 */
public class PlacementStrategy {
    /** All nodes of the graph in circle order. */
    public NodeCursor orderNodes(GraphFlags graph) {
        NodeList result = new NodeList();
        boolean[] seen = new boolean[graph.nodeCount()];
        // Each node not yet visited starts a new search, so every component is included.
        for (NodeCursor start = graph.nodes(); start.ok(); start.next()) {
            if (seen[start.node().index()]) {
                continue;
            }
            NodeList stack = new NodeList(start.node());
            while (!stack.isEmpty()) {
                Node n = stack.pop();
                // A node can be pushed more than once before it is visited; only its first pop
                // counts.
                if (seen[n.index()]) {
                    continue;
                }
                seen[n.index()] = true;
                result.add(n);
                NodeList next = new NodeList();
                for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                    Node m = ec.edge().opposite(n);
                    if (!seen[m.index()]) {
                        // Inserting at the front here and again when pushing reverses the order
                        // twice, leaving the neighbours at the stack front in edge order.
                        next.add(0, m);
                    }
                }
                for (NodeCursor nc = next.nodes(); nc.ok(); nc.next()) {
                    stack.add(0, nc.node());
                }
            }
        }
        return result.nodes();
    }
}
