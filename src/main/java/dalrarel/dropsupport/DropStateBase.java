package dalrarel.dropsupport;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.graph.geom.Point2;

/**
 * The edge splitting of node drops, for drop support outside this package: it finds the edge a
 * node dropped at a point splits, splits it at the new node and shows a preview of the edge
 * while the drag runs.
 */
public class DropStateBase extends EdgeBendEditor {
    /** Whether a drag shows the preview of the edge a drop would split. */
    public boolean isPreviewShown() {
        // Always true here, so every drag over a graph shows the preview of the edge a drop would
        // split.
        return true;
    }

    /** The edge a node dropped at the point splits; null when the point is on no edge or on an end node. */
    public Edge planSplit(Canvas view, Point2 p) {
        // Null also means a drop at the point leaves all edges as they are.
        return pickEdgeAt(view, p);
    }

    /** Splits the edge at the point: it ends at the node, and a new edge runs from the node to its old target. */
    public void splitEdge(Graph2D graph, Edge edge, Point2 p, Node node) {
        // The edge keeps its identity and ends at the node; only the second half is a new edge.
        moveEdgeBend(graph, edge, p, node);
    }

    /** Shows in the preview the edge a drop at (x, y) would split. */
    public void updatePreview(Canvas view, double x, double y, Highlight preview) {
        updateDragPreview(view, x, y, preview);
    }
}
