package dalrarel.lib.algo;

import app.collections.GraphFlags;

/**
 * Tests of the structure of a graph.
 */
public class GraphChecker {
    /**
     * Holds only static tests and is never instantiated.
     */
    private GraphChecker() {
    }

    /** Whether the graph has no directed cycle (a self-loop counts as one). */
    public static boolean isAcyclic(GraphFlags graph) {
        return CycleFinder.findCycle(graph, true).isEmpty();
    }
}
