package dalrarel.lib.algo;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.NodeCursor;

/**
 * Tells whether a graph changed (nodes or edges added, removed or given other ends) between two
 * checks. It compares a fingerprint of the nodes and edges of the graph.
 */
public class ChangeTracker {
    private final GraphFlags graph;
    private long last;

    private ChangeTracker(GraphFlags graph) {
        this.graph = graph;
        this.last = fingerprint();
    }

    /** A tracker of the graph as it is now. */
    public static ChangeTracker track(GraphFlags graph) {
        return new ChangeTracker(graph);
    }

    private long fingerprint() {
        // The counts are mixed in first, scaled apart so that node and edge counts do not simply
        // add up.
        long f = graph.nodeCount() * 1000003L + graph.edgeCount();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Identity hashes follow the objects, not their contents, and the order of the nodes
            // counts too.
            f = f * 31 + System.identityHashCode(nc.node());
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            f = f * 31 + System.identityHashCode(e);
            // Source and target are weighted differently, so swapping an edge's ends changes the
            // value.
            f = f * 31 + System.identityHashCode(e.source()) * 7L + System.identityHashCode(e.target());
        }
        return f;
    }

    /** Whether the graph changed since the last check (or since tracking began). */
    public boolean check() {
        long now = fingerprint();
        // Different graphs can share a fingerprint, so false means only that no change was seen.
        boolean changed = now != last;
        // Each check becomes the base of the next, so one change is reported once.
        last = now;
        return changed;
    }
}
