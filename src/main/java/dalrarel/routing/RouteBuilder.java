package dalrarel.routing;

import java.util.HashMap;
import java.util.Iterator;

import app.collections.Edge;
import app.collections.EdgeList;
import app.collections.Node;
import dalrarel.lib.layout.common.RouteSpec;

/**
 * Plans the route of an edge as steps for the {@link EdgeRouter}. A route from a node that already
 * sends a marked edge (an edge of a shared-route subgraph) along a route shares that route's first
 * part: it goes through the node where that route branches (step type 3) or, if the route does not
 * branch yet, it splits the route's first edge to make such a node (type 2). Other routes run
 * straight to their target. Every plan starts with a step of type 0 and ends with one of type 1.
 */
public class RouteBuilder {
    static final int START = 0;
    static final int FINISH = 1;
    static final int SPLIT = 2;
    static final int THROUGH = 3;

    private final RoutingContext context;
    /** For each source: the first edge of the shared route found last. */
    private final HashMap trunks = new HashMap();

    public RouteBuilder(RoutingContext context) {
        this.context = context;
    }

    /** The steps that route an edge from source to target. */
    public EdgeList route(Node source, Node target) {
        EdgeList steps = new EdgeList();
        // Null when the source sends no marked edge whose route still starts in the graph.
        Edge trunk = trunkOf(source);
        if (trunk == null) {
            steps.add(new Step(source, target, START, null, null));
        } else if (context.isBend(trunk.target())) {
            // START runs only to the end of the shared first edge.
            steps.add(new Step(source, trunk.target(), START, null, null));
            steps.add(new Step(source, trunk.target(), THROUGH, trunk.target(), null));
        } else {
            steps.add(new Step(source, trunk.target(), START, null, null));
            // The split step spans the trunk's own ends, not the new route's source.
            steps.add(new Step(trunk.source(), trunk.target(), SPLIT, null, trunk));
        }
        // FINISH always closes the plan, whichever branch was taken.
        steps.add(new Step(source, target, FINISH, null, null));
        return steps;
    }

    /**
     * The first edge of a route from the source that the new route can share: the route of a
     * marked edge of that source, still in the graph. Null if there is none.
     */
    private Edge trunkOf(Node source) {
        Edge trunk = (Edge) trunks.get(source);
        // A cached trunk is reused only while it is still in the graph and still leaves this
        // source; otherwise it is searched again.
        if (trunk != null && trunk.getGraph() == context.graph() && trunk.source() == source) {
            return trunk;
        }
        trunk = null;
        // routedOriginals follows the order in which routes were assigned; the search stops at the
        // first match.
        for (Iterator it = context.routedOriginals(); it.hasNext() && trunk == null; ) {
            Edge original = (Edge) it.next();
            EdgeList route = context.routeOf(original);
            // Routes come from the route map, so they are never null; the empty check guards
            // first().
            if (original.source() == source && context.graph().isMarked(original) && !route.isEmpty()) {
                Edge first = (Edge) route.first();
                if (first.getGraph() == context.graph() && first.source() == source) {
                    trunk = first;
                }
            }
        }
        if (trunk != null) {
            // Only a trunk that was found is cached, so a source without one is searched again
            // each time.
            trunks.put(source, trunk);
        }
        return trunk;
    }

    public int typeOf(Edge step) {
        return ((Step) step).type;
    }

    /** The node a step of type 3 goes through. */
    public Node nodeOf(Edge step) {
        return ((Step) step).node;
    }

    /** The edge a step of type 2 splits. */
    public Edge edgeOf(Edge step) {
        return ((Step) step).split;
    }

    public RouteSpec specAt(Node node) {
        return context.specAt(node);
    }

    /** Forgets what it knew of the nodes of the changed specifications. */
    public void setRoutes(RouteSpec spec, RouteSpec[] changed) {
        trunks.remove(spec.node());
        for (int i = 0; i < changed.length; i++) {
            trunks.remove(changed[i].node());
        }
    }

    /** Puts the steps of a new route of the edge into the list; returns how many edges it would have. */
    public double measure(Edge edge, EdgeList steps) {
        EdgeList planned = route(edge.source(), edge.target());
        steps.addAll(planned);
        // A plain plan has 2 steps and gives 1; a shared plan has 3 steps and gives 2.
        return planned.size() - 1;
    }

    public void finish() {
        trunks.clear();
    }

    /** A planned step: an edge of no graph between two nodes, with its type and data. */
    private static class Step extends Edge {
        final int type;
        final Node node;
        final Edge split;

        Step(Node source, Node target, int type, Node node, Edge split) {
            // Steps belong to no graph, so trunkOf's graph checks never match a step.
            super(null, source, target);
            this.type = type;
            this.node = node;
            this.split = split;
        }
    }
}
