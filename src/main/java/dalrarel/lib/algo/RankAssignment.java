package dalrarel.lib.algo;

import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.NodeMap;
import dalrarel.core.shortestpath.ShortestPaths;

/**
 * Rank assignment: integer ranks for the nodes such that each edge spans at least its length
 * (rank of target minus rank of source), with the sum of the spans times the edge weights as small
 * as it can be.
 */
public class RankAssignment {
    /**
     * Only a static entry point and never instantiated.
     */
    private RankAssignment() {
    }

    /** Writes the ranks to ranks (ints); the graph must have no cycle of positive length. */
    public static void assign(GraphFlags graph, NodeMap ranks, EdgeData weights, EdgeData lengths) {
        // All the work is delegated to ShortestPaths.computeDistances, which gets the rank map to
        // fill along with the weights and lengths.
        ShortestPaths.computeDistances(graph, ranks, weights, lengths);
    }
}
