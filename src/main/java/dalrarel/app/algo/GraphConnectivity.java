/*
 * Tests whether a graph is connected, ignoring edge directions. A depth-first search from the
 * first node, using an explicit stack, counts the nodes it reaches. The graph is connected when
 * that count equals its node count, and an empty graph counts as connected.
 */
package dalrarel.app.algo;

import java.util.ArrayList;
import java.util.List;

import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeMap;

/**
 * Connectivity tests.
 */
public class GraphConnectivity {
    private GraphConnectivity() {
    }

    /** Whether every node can be reached from every other one, ignoring edge directions. */
    public static boolean isConnected(GraphFlags graph) {
        if (graph.nodeCount() == 0) {
            return true;
        }
        NodeMap seen = graph.createNodeMap();
        List stack = new ArrayList();
        stack.add(graph.firstNode());
        seen.setBool(graph.firstNode(), true);
        int reached = 0;
        while (!stack.isEmpty()) {
            Node n = (Node) stack.remove(stack.size() - 1);
            reached++;
            for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                Node m = ec.edge().opposite(n);
                // Marking a node when it is pushed, not when it is popped, keeps a node with
                // several edges from being pushed twice.
                if (!seen.getBool(m)) {
                    seen.setBool(m, true);
                    stack.add(m);
                }
            }
        }
        graph.disposeNodeMap(seen);
        return reached == graph.nodeCount();
    }
}
