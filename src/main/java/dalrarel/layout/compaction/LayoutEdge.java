package dalrarel.layout.compaction;

import app.collections.Edge;

/**
 * An edge as the organic engine sees it: the length it should have.
 */
public class LayoutEdge {
    private final Edge edge;
    private final double length;

    public LayoutEdge(Edge edge, double length) {
        this.edge = edge;
        // Not checked; the view passes its edge length plus both end radii.
        this.length = length;
    }

    public Edge getEdge() {
        return edge;
    }

    public double getLength() {
        return length;
    }
}
