package dalrarel.graph.layout.routing;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeData;
import app.collections.Node;
import app.collections.NodeMap;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Owner of a routing graph: a layout graph holding both directions of every edge in a planar
 * embedding. It splits edges into pieces and sets their routes, and tells its listeners; it also
 * keeps which edges have a route and which nodes are reserved (kept as boxes of their own size).
 */
public class Layouter {
    private final LayoutGraph graph;
    private final dalrarel.app.layout.planar.Layouter embedding;
    private final List listeners = new ArrayList();
    private final EdgeData routed;
    private final NodeMap reserved;

    public Layouter(LayoutGraph graph, dalrarel.app.layout.planar.Layouter embedding) {
        this.graph = graph;
        this.embedding = embedding;
        this.routed = graph.createEdgeMap();
        this.reserved = graph.createNodeMap();
    }

    public LayoutGraph getGraph() {
        return graph;
    }

    public dalrarel.app.layout.planar.Layouter getEmbedding() {
        return embedding;
    }

    public void addLayoutListener(LayoutListener listener) {
        listeners.add(listener);
    }

    public void removeLayoutListener(LayoutListener listener) {
        listeners.remove(listener);
    }

    /** The listeners in the order they hear events. */
    protected List listeners() {
        return listeners;
    }

    /** Whether the edge (or its reverse) has been given a route. */
    public boolean isRouted(Edge e) {
        return routed.getBool(e);
    }

    /** Keeps the node a box of its own size in the routing graph (a label, for example). */
    public void reserveNode(Node n) {
        reserved.setBool(n, true);
    }

    /** The node no longer needs its room kept. */
    public void releaseNode(Node n) {
        reserved.setBool(n, false);
    }

    public boolean isReserved(Node n) {
        return reserved.getBool(n);
    }

    /**
     * Splits the edge and its reverse into the given number of pieces joined by new nodes of no
     * size; the rotations stay as they were. Returns the pieces from the source to the target,
     * the first being the edge itself, and tells the listeners.
     */
    public Edge[] splitEdge(Edge e, int pieces) {
        Edge[] split = new Edge[pieces];
        split[0] = e;
        Edge rest = e;
        // Each split keeps rest as the first half. The new node d has two out-edges, the reverse
        // of rest and the next piece, and the loop takes the one that is not the reverse.
        for (int i = 1; i < pieces; i++) {
            Node d = embedding.splitEdge(rest);
            // The joining nodes have no size, so they act as points on the route.
            graph.setSize(d, 0, 0);
            split[i] = d.firstOutEdge() == embedding.reverseEdge(rest) ? d.lastOutEdge() : d.firstOutEdge();
            rest = split[i];
        }
        // A snapshot, so a listener may add or remove listeners while it is being told. Listeners
        // hear of the split once, after all pieces exist.
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) {
            ((LayoutListener) ls[i]).onSplit(e, split);
        }
        return split;
    }

    /**
     * Gives the edge the route (absolute points from source to target) and its reverse the
     * reversed route, telling the listeners before and after.
     */
    public void setRoute(Edge e, Point2[] points) {
        // The old route is read before anything changes, so listeners see both the old and the new
        // pieces.
        RouteSpec[] before = RouteSpec.of(graph.getPath(e).getPoints());
        RouteSpec[] after = RouteSpec.of(points);
        Object[] ls = listeners.toArray();
        for (int i = 0; i < ls.length; i++) {
            ((LayoutListener) ls[i]).onBeforeMove(e, before, after);
        }
        List path = new ArrayList();
        for (int i = 0; i < points.length; i++) {
            path.add(points[i]);
        }
        graph.setPath(e, path);
        // The reverse gets the same points in the opposite order.
        java.util.Collections.reverse(path);
        Edge r = embedding.reverseEdge(e);
        graph.setPath(r, path);
        // Both directions are marked, so isRouted answers the same for either.
        routed.setBool(e, true);
        routed.setBool(r, true);
        for (int i = 0; i < ls.length; i++) {
            ((LayoutListener) ls[i]).onAfterMove(e, before, after);
        }
    }
}
