package dalrarel.layout.compaction;

import app.collections.Edge;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The organic engine's view of the graph: its layout nodes and, for each edge, the length it
 * should have (the engine's edge length plus the radii of both ends).
 */
public class LayoutGraphView extends NodeMapping {
    private final double edgeLength;

    public LayoutGraphView(LayoutGraph graph, double edgeLength) {
        super(graph);
        this.edgeLength = edgeLength;
    }

    public LayoutEdge getLayoutEdge(Edge e) {
        // Example: edge length 40 with two 6 x 8 boxes (radius 5 each) gives 50. A new object is
        // made on each call.
        return new LayoutEdge(e, edgeLength + getLayoutNode(e.source()).getRadius() + getLayoutNode(e.target()).getRadius());
    }
}
