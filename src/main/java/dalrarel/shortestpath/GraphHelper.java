package dalrarel.shortestpath;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;

/**
 * Tree helpers: finding a root, testing for a rooted tree and directing a tree from its root.
 */
public class GraphHelper {
    private GraphHelper() {
    }

    /** The first node without in-edges, else the first node; null for an empty graph. */
    public static Node findRoot(GraphFlags graph) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (nc.node().inDegree() == 0) {
                return nc.node();
            }
        }
        return graph.firstNode();
    }

    /** Whether the graph is a tree whose edges all point away from one root. */
    public static boolean isRootedTree(GraphFlags graph) {
        // A tree on n nodes has exactly n-1 edges; this test also rejects the empty graph.
        if (graph.isEmpty() || graph.edgeCount() != graph.nodeCount() - 1) {
            return false;
        }
        int roots = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            int in = nc.node().inDegree();
            if (in == 0) {
                roots++;
            } else if (in > 1) {
                return false;
            }
        }
        // Counts alone let in a cycle beside the root: root r plus a->b->a has 3 nodes, 2 edges
        // and one root. Reaching every node from the root rules that out.
        return roots == 1 && reached(graph, findRoot(graph)) == graph.nodeCount();
    }

    private static int reached(GraphFlags graph, Node root) {
        NodeMap seen = graph.createNodeMap();
        NodeList queue = new NodeList(root);
        seen.setBool(root, true);
        int count = 0;
        while (!queue.isEmpty()) {
            Node n = queue.popNode();
            count++;
            for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                if (!seen.getBool(ec.edge().target())) {
                    seen.setBool(ec.edge().target(), true);
                    queue.add(ec.edge().target());
                }
            }
        }
        return count;
    }

    /**
     * Reverses the edges of the tree that point towards the given root, so that every edge points
     * away from it; returns the reversed edges.
     */
    public static EdgeList applyLayout(GraphFlags graph, Node root) {
        // Nodes the root cannot reach keep their edges as they are.
        EdgeList reversed = new EdgeList();
        NodeMap seen = graph.createNodeMap();
        NodeList queue = new NodeList(root);
        seen.setBool(root, true);
        while (!queue.isEmpty()) {
            Node n = queue.popNode();
            // Walks a copy of n's edges, so reversing an edge cannot disturb the cursor.
            for (EdgeCursor ec = new EdgeList(n.edges()).edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                Node m = e.opposite(n);
                if (seen.getBool(m)) {
                    continue;
                }
                seen.setBool(m, true);
                queue.add(m);
                // Only the edge that first reaches m is turned. Edges to nodes already seen keep
                // their direction.
                if (e.target() == n) {
                    graph.reverseEdge(e);
                    reversed.add(e);
                }
            }
        }
        return reversed;
    }

    /** Directs the tree away from {@link #findRoot}; returns the reversed edges. */
    public static EdgeList makeDirectedTree(GraphFlags graph) {
        return graph.isEmpty() ? new EdgeList() : applyLayout(graph, findRoot(graph));
    }
}
