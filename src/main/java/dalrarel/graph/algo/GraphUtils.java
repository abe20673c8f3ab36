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

    /**
     * Whether the graph, edge directions ignored, is made of trees: not empty and without a cycle,
     * so that each connected component is a tree (a group node without edges is one of its own).
     */
    public static boolean isTree(GraphFlags graph) {
        if (graph.isEmpty()) {
            // Without this check an empty graph would pass, since 0 == 0 - 0.
            return false;
        }
        // A forest has exactly nodes minus components edges; 5 nodes in 2 components need 3. Any
        // cycle, parallel edge or self-loop adds one more.
        return graph.edgeCount() == graph.nodeCount() - ComponentIndexer.indexComponents(graph, new int[graph.nodeCount()]);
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
