package dalrarel.lib.layout.topology;

import java.util.Arrays;
import java.util.Comparator;

import app.collections.Edge;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The topology stage for a new layout. With symmetric placement the edges between the
 * best-connected nodes are offered to the planar subgraph first, otherwise the edges go in graph
 * order. With straight routing the edges of the planar subgraph cost twice as much to bend as the
 * edges that cross. Without bends allowed the bend limit is one bend an edge.
 */
public class EdgeRouter extends LayoutStage {
    private boolean straight = true;
    private boolean symmetric;
    private boolean allowBends = true;
    private int limit = -1;

    public void setBendLimit(int limit) {
        this.limit = limit;
        // The limit is worked out again whenever either setting changes, so the order of the two
        // calls does not matter.
        setLimit(effectiveLimit());
    }

    public void setStraight(boolean straight) {
        this.straight = straight;
    }

    public void setCompactDrawing(boolean compact) {
        this.compactDrawing = compact;
    }

    public void setAllowBends(boolean allow) {
        this.allowBends = allow;
        setLimit(effectiveLimit());
    }

    public void setSymmetric(boolean symmetric) {
        this.symmetric = symmetric;
    }

    private int effectiveLimit() {
        // Example: with bends not allowed, a limit of -1 or 5 becomes 1, and a limit of 0 stays 0.
        return allowBends ? limit : limit < 0 ? 1 : Math.min(limit, 1);
    }

    protected Edge[] edgeOrder(LayoutGraph graph, Edge[] edges) {
        // The sort works on a copy, so the caller's array keeps its order.
        Edge[] order = (Edge[]) edges.clone();
        if (symmetric) {
            Arrays.sort(order, new Comparator() {
                public int compare(Object a, Object b) {
                    // Highest degree sum first. Arrays.sort on objects is stable, so ties keep
                    // graph order.
                    return degrees((Edge) b) - degrees((Edge) a);
                }
            });
        }
        return order;
    }

    private static int degrees(Edge e) {
        return e.source().degree() + e.target().degree();
    }

    protected int weight(LayoutGraph graph, Edge edge, boolean planar) {
        return straight && planar ? 2 : 1;
    }
}
