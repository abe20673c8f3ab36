package dalrarel.graph.algo;

import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import dalrarel.shortestpath.ComponentIndexer;
import dalrarel.shortestpath.GraphHelper;

/**
 * Tree tests for the tree layouters: edge directions are ignored, and a tree is directed away from
 * its root on demand.
 */
public class GraphUtils {
    private GraphUtils() {
    }

    /** Whether the graph, edge directions ignored, is a tree: not empty, connected, n - 1 edges. */
    public static boolean isTree(GraphFlags graph) {
        if (graph.isEmpty() || graph.edgeCount() != graph.nodeCount() - 1) {
            return false;
        }
        return ComponentIndexer.indexComponents(graph, new int[graph.nodeCount()]) == 1;
    }

    /** The root of the tree: the first node without in-edges, else the first node. */
    public static Node findRoot(GraphFlags graph) {
        return GraphHelper.findRoot(graph);
    }

    /**
     * Reverses the edges that point towards the root of {@link #findRoot}, so that every edge of the
     * tree points away from it, and returns them.
     */
    public static EdgeList findEdgesToReverse(GraphFlags graph) {
        return GraphHelper.makeDirectedTree(graph);
    }
}
