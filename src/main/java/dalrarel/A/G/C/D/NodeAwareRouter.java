package dalrarel.A.G.C.D;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import dalrarel.core.layout.orthogonal.routing.OrthogonalRouter;
import dalrarel.graph.layout.orthogonal.network.ShapeNetwork;

/**
 * The router stage of an incremental layout: the edges not marked as new in the edge data cost
 * four times as much to bend, so the bends go to the new edges.
 */
public class NodeAwareRouter extends ModuleRouter {
    private EdgeData incremental;

    public void setEdgeData(EdgeData incremental) {
        this.incremental = incremental;
    }

    protected void configure(OrthogonalRouter router) {
        ShapeNetwork network = getNetwork();
        // Without edge data the weights stay as they are.
        if (incremental == null) {
            return;
        }
        for (EdgeCursor ec = network.getOriginal().edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // An original edge maps to a chain of network edges. An edge with no chain, or one
            // marked new, is skipped.
            EdgeList chain = network.chainOf(e);
            if (chain == null || incremental.getBool(e)) {
                continue;
            }
            for (EdgeCursor cc = chain.edges(); cc.ok(); cc.next()) {
                // Every edge of the chain gets four times its weight, for example 5 becomes 20.
                network.setWeight(cc.edge(), 4 * network.getWeight(cc.edge()));
            }
        }
        // Cleared so that later attempts of the same route do not multiply again. A new run needs
        // setEdgeData again.
        incremental = null;
    }
}
