package dalrarel.routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.lib.layout.common.Layouter;
import dalrarel.lib.layout.router.LayoutKeys;

/**
 * Runs a {@link RoutingStage} on a layout graph and writes the routes back: each routed edge gets
 * the path from its source centre through the bend nodes of its route to its target centre. A bend
 * node lies at the mean of its neighbours in the route structure. {@link #finish()} then takes the
 * nodes and edges the routing made out of the graph and puts back the edges it took out (at the
 * end of the edge sequence).
 */
public class RouteLayouter implements Layouter {
    private final LayoutGraph graph;
    private final RoutingContext context;
    private final boolean hadBendData;

    public RouteLayouter(LayoutGraph graph, RoutingContext context) {
        this.graph = graph;
        this.context = context;
        // Read when the layouter is made, before the routing can add the map, so finish removes
        // only a map the routing added.
        this.hadBendData = graph.getDataProvider(LayoutKeys.EDGE_BEND_DATA) != null;
    }

    /** Routes the edges of the graph with the subgraph algorithm of {@link RoutingStage}. */
    public static void route(LayoutGraph graph, int algorithm) {
        RoutingContext context = new RoutingContext(graph);
        RoutingStage stage = new RoutingStage(context, new EdgeList(graph.edgeCursor()));
        stage.setLayouter(new RouteLayouter(graph, context));
        stage.setAlgorithm(algorithm);
        stage.route();
        stage.finishLayout();
    }

    public GraphFlags graph() {
        return graph;
    }

    public void finish() {
        // Placed before any edge or node is removed, since placing reads node centres and the
        // route structure.
        HashMap positions = placeBendNodes();
        List originals = new ArrayList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (context.isOriginal(ec.edge())) {
                originals.add(ec.edge());
            }
        }
        // Hidden edges are out of the graph but still have routes, so they get paths too.
        originals.addAll(context.hiddenEdges());
        for (Iterator it = originals.iterator(); it.hasNext(); ) {
            Edge e = (Edge) it.next();
            EdgeList route = context.routeOf(e);
            // An edge without a route keeps the path it has.
            if (route == null || route.isEmpty()) {
                continue;
            }
            List points = new ArrayList();
            points.add(graph.getCenter(e.source()));
            for (EdgeBend cell = route.firstNode(); cell != null; cell = cell.next()) {
                // Each route edge ends at the next point: a bend node, or the edge's target for
                // the last one.
                Node n = ((Edge) cell.value()).target();
                points.add(n == e.target() ? graph.getCenter(n) : (Point2) positions.get(n));
            }
            graph.setPath(e, points);
        }
        // The edges that are not original are bend edges and twins; they go before the bend nodes
        // they touch.
        Edge[] edges = graph.edgeArray();
        for (int i = 0; i < edges.length; i++) {
            if (!context.isOriginal(edges[i])) {
                graph.removeEdge(edges[i]);
            }
        }
        for (Iterator it = context.bendNodes().iterator(); it.hasNext(); ) {
            Node n = (Node) it.next();
            // Only bend nodes still in this graph are removed.
            if (n.getGraph() == graph) {
                graph.removeNode(n);
            }
        }
        // Added back in the order they were hidden.
        for (EdgeCursor ec = context.hiddenEdges().cursor(); ec.ok(); ec.next()) {
            graph.addEdge(ec.edge());
        }
        // Runs after the hidden edges are back, so these lose their marks too.
        for (Iterator it = originals.iterator(); it.hasNext(); ) {
            graph.unmarkEdge((Edge) it.next());
        }
        if (!hadBendData) {
            graph.removeDataProvider(LayoutKeys.EDGE_BEND_DATA);
        }
    }

    /** Places each bend node at the mean of its neighbours, repeated until the places settle. */
    private HashMap placeBendNodes() {
        HashMap positions = new HashMap();
        // At most 50 rounds, even if the places have not settled.
        for (int round = 0; round < 50; round++) {
            double moved = 0;
            for (Iterator it = context.bendNodes().iterator(); it.hasNext(); ) {
                Node n = (Node) it.next();
                double x = 0, y = 0;
                int count = 0;
                for (EdgeCursor ec = context.edgesAt(n).cursor(); ec.ok(); ec.next()) {
                    Node m = ec.edge().target();
                    // A bend neighbour with no place yet is left out of the mean; in the first
                    // round that is any bend neighbour after this node in the order.
                    Point2 p = context.isBend(m) ? (Point2) positions.get(m) : graph.getCenter(m);
                    if (p != null) {
                        x += p.x;
                        y += p.y;
                        count++;
                    }
                }
                // A node whose neighbours are all unplaced stays unplaced this round.
                if (count > 0) {
                    Point2 p = new Point2(x / count, y / count);
                    Point2 old = (Point2) positions.get(n);
                    // A first placement counts as moving without limit, so no round ends the loop
                    // while a node is still getting its first place.
                    moved = Math.max(moved, old == null ? Double.MAX_VALUE : Point2.distance(old, p));
                    positions.put(n, p);
                }
            }
            // Stops when no node moved 1e-9 or more in the round.
            if (moved < 1e-9) {
                break;
            }
        }
        return positions;
    }
}
