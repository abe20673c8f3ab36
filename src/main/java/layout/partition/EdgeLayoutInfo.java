package layout.partition;

import app.collections.Edge;

/**
 * What the layered stages know of one edge: whether it runs against the direction of the edge it
 * stands for, and that edge (itself, or the edge it is a part of).
 */
public class EdgeLayoutInfo {
    /**
     * Starts false: a new edge runs in the direction of the edge it stands for.
     */
    private boolean reversed;
    private Edge original;

    public EdgeLayoutInfo(Edge original) {
        this.original = original;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /** The edge of the input graph this edge stands for. */
    public Edge getOriginal() {
        return original;
    }

    public void setOriginal(Edge original) {
        // BendInserter sets this to the input edge, so split parts lead back to the input edge.
        this.original = original;
    }
}
