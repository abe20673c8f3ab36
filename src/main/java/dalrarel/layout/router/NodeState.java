package dalrarel.layout.router;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeList2;
import dalrarel.graph.geom.Segment;

/**
 * The state of one edge while the channel router spreads edge ends: the segments of its route in
 * order from the source, and for each end (source true, target false) whether it is fixed, whether
 * it is settled, and whether the whole edge is done.
 */
class NodeState {
    private final Edge edge;
    private NodeList2 segments = new NodeList2();
    private final boolean[] fixed = new boolean[2];
    private final boolean[] assigned = new boolean[2];
    private boolean done;
    private Node workNode;

    NodeState(Edge edge) {
        this.edge = edge;
    }

    Edge getEdge() {
        return edge;
    }

    /**
     * Index 0 holds the source end and 1 the target end, in both flag arrays.
     */
    private static int end(boolean source) {
        return source ? 0 : 1;
    }

    /** Sets whether the end may not move (its port is fixed). */
    void fix(boolean source, boolean value) {
        fixed[end(source)] = value;
    }

    /**
     * Sets whether the end is settled although its port is free: it stays where it is, for example
     * because moving it would move the fixed other end of a straight edge.
     */
    void unfix(boolean source, boolean value) {
        // Writes the assigned flag, not the fixed one; the two flags are set independently.
        assigned[end(source)] = value;
    }

    boolean isFixed(boolean source) {
        return fixed[end(source)];
    }

    /** Whether the end is settled: it was moved onto a slot, or it was marked with unfix. */
    boolean isAssigned(boolean source) {
        return assigned[end(source)];
    }

    boolean isDone() {
        return done;
    }

    void setDone(boolean done) {
        this.done = done;
    }

    /** The node of the end in the current matching graph. */
    void setWorkNode(Node workNode) {
        this.workNode = workNode;
    }

    Node getWorkNode() {
        return workNode;
    }

    void add(Segment segment) {
        segments.add(segment);
    }

    /** A cursor over the segments, from the source end. */
    Cursor2 segments() {
        return segments.cursor();
    }

    /**
     * Keeps the given list itself, so later add and replaceEndSegment calls change that list.
     */
    void setSegments(NodeList2 segments) {
        this.segments = segments;
    }

    /** Replaces the first (source true) or last segment after its end moved, and settles that end. */
    void replaceEndSegment(boolean source, Segment segment) {
        // Needs at least one segment; with a single segment, both ends replace the same element.
        if (source) {
            segments.set(0, segment);
        } else {
            segments.set(segments.size() - 1, segment);
        }
        assigned[end(source)] = true;
    }
}
