package dalrarel.shortestpath;

import app.collections.GraphFlags;
import app.collections.NodeCursor;
import app.collections.NodeMap;

/**
 * Gives the nodes of each connected component one common key.
 */
public class Compactor {
    private Compactor() {
    }

    /** Writes, for each node, the number (an Integer) of its connected component. */
    public static void compact(GraphFlags graph, NodeMap keys) {
        // Sized by nodeCount and indexed by node index, so node indices must run from 0 below
        // nodeCount.
        int[] components = new int[graph.nodeCount()];
        ComponentIndexer.indexComponents(graph, components);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            keys.set(nc.node(), Integer.valueOf(components[nc.node().index()]));
        }
    }
}
