package dalrarel.graph.algo;

import app.collections.GraphFlags;
import dalrarel.shortestpath.ComponentIndexer;

/**
 * Connectivity of graphs.
 */
public class GraphUtil {
    private GraphUtil() {
    }

    /** Whether the graph, edge directions ignored, has at most one connected component. */
    public static boolean isConnected(GraphFlags graph) {
        // The component count is compared with <=, so a count of zero also passes.
        return ComponentIndexer.indexComponents(graph, new int[graph.nodeCount()]) <= 1;
    }
}
