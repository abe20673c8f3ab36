package layout.partition;

import app.collections.EdgeCursor;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The port stage of one graph: the router that spreads the ports over the node sides, with the
 * self-loop groups it leaves room for.
 */
public class LabelGraph {
    private final LayoutGraph graph;
    private final EdgeSpacingRouter router = new EdgeSpacingRouter();

    public LabelGraph(LayoutGraph graph, byte orientation) {
        this.graph = graph;
        // Each stage owns its own router. The port model keeps the orientation passed here.
        router.setGraph(this);
        router.setPortModel(new EdgeLabelPlacer(orientation));
    }

    public RoutingStrategy getRouter() {
        return router;
    }

    /** Clears the edge marks that an earlier run of the self-loop placement left in the graph. */
    public void reset() {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            // Only marked edges are unmarked. Marks left by an earlier run would otherwise carry
            // into this one.
            if (graph.isMarked(ec.edge())) {
                graph.unmark(ec.edge());
            }
        }
    }
}
