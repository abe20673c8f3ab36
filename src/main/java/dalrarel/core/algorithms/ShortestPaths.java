package dalrarel.core.algorithms;

import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.NodeMap;

/**
 * Distances in a graph of difference constraints (see
 * {@link dalrarel.core.shortestpath.ShortestPaths#computeDistances}).
 */
public class ShortestPaths {
    private ShortestPaths() {
    }

    /**
     * Integer distances (ints in distances) such that each edge spans at least its minimal length,
     * with the weighted sum of the spans as small as it can be.
     */
    public static void compute(GraphFlags graph, NodeMap distances, EdgeData weights, EdgeData minLengths) {
        // The same arguments, in the same order; the results land in distances.
        dalrarel.core.shortestpath.ShortestPaths.computeDistances(graph, distances, weights, minLengths);
    }
}
