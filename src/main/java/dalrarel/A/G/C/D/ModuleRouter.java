package dalrarel.A.G.C.D;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.GraphFlags;
import dalrarel.core.layout.orthogonal.model.OrthogonalModel;
import dalrarel.core.layout.orthogonal.routing.OrthogonalRouter;
import dalrarel.graph.layout.orthogonal.embedding.NetworkEmbedder;
import dalrarel.graph.layout.orthogonal.network.RoutingMode;
import dalrarel.graph.layout.orthogonal.network.ShapeNetwork;
import dalrarel.layout.label2.RouterStage;

/**
 * The router stage of the orthogonal pipeline: the orthogonal representation of the network
 * comes from the minimum-cost flow of {@link OrthogonalRouter} (fewest weighted bends), its
 * shapes are compacted by {@link NetworkEmbedder} and the drawing goes back to the graph. An edge
 * over the network's bend limit gets twice the bend price and the routing is repeated, at most
 * three times.
 */
public class ModuleRouter implements RouterStage {
    private ShapeNetwork network;
    private boolean centerNodes;
    private boolean compact = true;
    private int bendLimit = -1;

    public void setCenterNodes(boolean centerNodes) {
        this.centerNodes = centerNodes;
    }

    public void setNetwork(ShapeNetwork network) {
        this.network = network;
    }

    public ShapeNetwork getNetwork() {
        return network;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setBendLimit(int limit) {
        this.bendLimit = limit;
    }

    /** Sets up the flow router before it runs; subclasses change its settings or the weights. */
    protected void configure(OrthogonalRouter router) {
    }

    public void route() {
        GraphFlags g = network.getGraph();
        network.setCenterNodes(centerNodes);
        OrthogonalModel model = null;
        // There are at most four flow runs: the first and up to three repeats. With no edges the
        // loop is skipped, model stays null, and the edge loop below does nothing.
        for (int attempt = 0; attempt < 4 && g.edgeCount() > 0; attempt++) {
            // Each attempt builds a fresh model, so the router reads the weights doubled by the
            // last raiseWeights.
            model = new OrthogonalModel(network.getEmbedding());
            OrthogonalRouter router = new OrthogonalRouter();
            router.setRepresentation(model);
            router.setEdgeWeights(network.weights());
            // Runs on every attempt, after the weights are set, so a subclass sees the doubled
            // weights too.
            configure(router);
            router.run();
            // A negative limit (the default -1) turns the repeats off. The loop also stops once no
            // edge is over the limit.
            if (bendLimit < 0 || !raiseWeights(model)) {
                break;
            }
        }
        EdgeData marks = g.createEdgeMap();
        // a graph without edges needs no orthogonal representation: its nodes are just placed
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            network.setShape(e, model.getShape(e));
            network.setAngle(e, model.getLength(e));
            // Only edges with at least one bend are marked for the embedder.
            marks.setBool(e, model.getBends(e).length() > 0);
        }
        EdgeData routes = g.createEdgeMap();
        NetworkEmbedder embedder = new NetworkEmbedder();
        embedder.setNetwork(network);
        embedder.setShapeMarks(marks);
        embedder.setCompact(compact);
        embedder.setFixed(true);
        embedder.setRoutes(routes);
        embedder.run();
        // The routes are applied before prepare and complete. Both maps are disposed only after
        // the embedder and applyRoutes have read them.
        network.applyRoutes(routes, g.firstEdge(), RoutingMode.DEFAULT);
        network.prepare();
        network.complete();
        g.disposeEdgeMap(routes);
        g.disposeEdgeMap(marks);
    }

    /** Doubles the weight of every edge with more bends than the limit; false if there is none. */
    private boolean raiseWeights(OrthogonalModel model) {
        boolean raised = false;
        for (EdgeCursor ec = network.getGraph().edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Only forward edges count. Doubling compounds over attempts, for example 3, then 6,
            // then 12.
            if (network.isForward(e) && model.getBends(e).length() > bendLimit) {
                network.setWeight(e, 2 * network.getWeight(e));
                raised = true;
            }
        }
        return raised;
    }
}
