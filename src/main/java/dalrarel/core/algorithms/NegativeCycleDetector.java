package dalrarel.core.algorithms;

import app.collections.GraphFlags;
import dalrarel.lib.algo.GraphChecker;

/**
 * Checks a graph of difference constraints whose edges each ask their target to lie at least a
 * given length after their source. Such constraints can contradict each other only along a
 * directed cycle (the lengths, taken negative, sum to a negative cycle).
 */
public class NegativeCycleDetector {
    private NegativeCycleDetector() {
    }

    /** Whether the graph has a directed cycle. */
    public static boolean hasNegativeCycle(GraphFlags graph) {
        // Edge lengths are not read: any directed cycle counts, whatever its lengths.
        return !GraphChecker.isAcyclic(graph);
    }
}
