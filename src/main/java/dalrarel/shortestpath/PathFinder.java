package dalrarel.shortestpath;

import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeList;

/**
 * A longest shortest path of a connected graph (edge directions ignored): from a node farthest
 * from the first node to a node farthest from that one.
 */
public class PathFinder {
    private PathFinder() {
    }

    /** The search data for the graph as it is now. */
    public static PathData createPathData(GraphFlags graph) {
        return new PathData(graph);
    }

    /** The nodes of the path, in order; empty for an empty graph. */
    public static NodeList findPath(PathData data) {
        GraphFlags graph = data.graph;
        NodeList path = new NodeList();
        // Only the component of the first node is searched, hence the graph must be connected.
        if (graph.isEmpty()) {
            return path;
        }
        Node[] parent = new Node[graph.nodeCount()];
        // Two sweeps: the node last reached from the first node, then the node last reached from
        // that one. On a tree the path between them is a longest path.
        Node a = farthest(graph, graph.firstNode(), parent);
        Node b = farthest(graph, a, parent);
        // parent holds the second search's tree, so walking up from b ends at a, whose parent is
        // null. Prepending puts a first.
        for (Node n = b; n != null; n = parent[n.index()]) {
            path.add(0, n);
        }
        return path;
    }

    /** The last node a breadth-first search from start reaches; parent gets the search tree. */
    private static Node farthest(GraphFlags graph, Node start, Node[] parent) {
        boolean[] seen = new boolean[graph.nodeCount()];
        // Cleared so entries of the first search do not carry into the second.
        java.util.Arrays.fill(parent, null);
        NodeList queue = new NodeList(start);
        seen[start.index()] = true;
        Node last = start;
        while (!queue.isEmpty()) {
            Node n = queue.popNode();
            last = n;
            for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                Node m = ec.edge().opposite(n);
                if (!seen[m.index()]) {
                    seen[m.index()] = true;
                    parent[m.index()] = n;
                    queue.add(m);
                }
            }
        }
        return last;
    }

    /** What {@link #findPath} searches. */
    public static class PathData {
        private final GraphFlags graph;

        PathData(GraphFlags graph) {
            this.graph = graph;
        }
    }
}
