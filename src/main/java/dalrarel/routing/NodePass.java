package dalrarel.routing;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.NodeCursor;

/**
 * Starts the route structure: each node gets its group, and each original edge that is not marked
 * for routing (and is no self-loop) lies, with its twin, at its ends.
 */
public class NodePass {
    private NodePass() {
    }

    public static void apply(RoutingContext context) {
        GraphFlags graph = context.graph();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Called only for its effect on the node access; the result is dropped.
            context.nodeAccess().kindOf(nc.node());
        }
        Edge[] edges = graph.edgeArray();
        for (int i = 0; i < edges.length; i++) {
            Edge e = edges[i];
            // Twins that twin() adds to the graph are not original and are skipped here.
            if (!context.isOriginal(e) || graph.isMarked(e) || e.isSelfLoop()) {
                continue;
            }
            // The contains checks keep an edge from lying twice at a node when the pass runs
            // again.
            if (!context.edgesAt(e.source()).contains(e)) {
                context.edgesAt(e.source()).add(e);
            }
            // The twin lies at the target, so each node lists the edges that leave it.
            Edge t = context.twin(e);
            if (!context.edgesAt(e.target()).contains(t)) {
                context.edgesAt(e.target()).add(t);
            }
        }
    }
}
