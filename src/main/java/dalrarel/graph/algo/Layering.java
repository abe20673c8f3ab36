package dalrarel.graph.algo;

import app.collections.GraphFlags;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;

/**
 * Layers by distance from seed nodes.
 */
public class Layering {
    private Layering() {
    }

    /**
     * The breadth-first layers from the seeds (edge directions ignored); writes each reached node's
     * layer number to layers.
     */
    public static NodeList[] computeLayers(GraphFlags graph, NodeList seeds, NodeMap layers) {
        // The seeds form layer 0, so each seed gets the number 0.
        NodeList[] result = BreadthFirstSearch.getLayers(graph, seeds);
        for (int i = 0; i < result.length; i++) {
            for (NodeCursor nc = result[i].nodes(); nc.ok(); nc.next()) {
                // Only reached nodes are written; the others keep whatever the map held before.
                layers.setInt(nc.node(), i);
            }
        }
        return result;
    }
}
