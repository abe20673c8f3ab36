package dalrarel.layout.label;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * A route of a tree edge built by a node placer in its own frame: points are added in that frame
 * and {@link #commit()} writes them where they belong.
 */
abstract class LabelCandidate {
    /**
     * Point2 bends in the order added, in the placer's frame.
     */
    protected final List points = new ArrayList();

    /** Adds a bend in the placer's frame. */
    void addPoint(double x, double y) {
        points.add(new Point2(x, y));
    }

    abstract void commit();

    /**
     * The route of an edge from a node to one of its children: commit replaces the bends of the edge
     * with the added points turned back into graph coordinates, followed by the connector points
     * of the child's shape.
     */
    static class EdgeLabelCandidate extends LabelCandidate {
        private final AbstractLabelPlacer.Matrix orientation;
        private final LayoutGraph graph;
        private final Edge edge;
        private final LabelInfo child;

        EdgeLabelCandidate(AbstractLabelPlacer.Matrix orientation, LayoutGraph graph, Edge edge, LabelInfo child) {
            this.orientation = orientation;
            this.graph = graph;
            this.edge = edge;
            this.child = child;
        }

        void commit() {
            EdgeLayout layout = graph.getEdgeLayout(edge);
            // Old bends are dropped; only the added points and the child's connector points
            // remain.
            layout.clearPoints();
            for (int i = 0; i < points.size(); i++) {
                Point2 p = (Point2) points.get(i);
                // Each point is turned by the orientation back into graph coordinates.
                AbstractLabelPlacer.Direction d = AbstractLabelPlacer.Direction.of(p).transform(orientation);
                layout.addPoint(d.getCoord(0), d.getCoord(1));
            }
            ((TreeLayouter.SubtreeShape) child.getLabelBox()).appendConnectorPoints(layout);
        }
    }

    /**
     * The part of a child's incoming edge that belongs to the child's subtree, in the placer's
     * frame: commit adds the points (added from the parent's side towards the child) as connector
     * points of the child's shape and their segments to its outline, so that the parent connects
     * at the first of them. Without added points the connector runs straight up from the child to
     * halfway between the child and the parent's bottom.
     */
    static class NodeLabelCandidate extends LabelCandidate {
        private final LabelInfo parent;
        private final LabelInfo child;

        NodeLabelCandidate(LabelInfo parent, LabelInfo child) {
            this.parent = parent;
            this.child = child;
        }

        void commit() {
            TreeLayouter.SubtreeShape shape = child.getShape();
            if (points.isEmpty()) {
                // Measured in the placer's frame. Example: parent bottom 100 and connector y 140
                // put the point at y 120.
                double bottom = parent.getShape().getNodeBox().getMaxY();
                addPoint(shape.getConnectorX(), (bottom + shape.getConnectorY()) * 0.5);
            }
            // Added in reverse, from the child's side up, because points were added from the
            // parent's side down.
            for (int i = points.size() - 1; i >= 0; i--) {
                Point2 p = (Point2) points.get(i);
                shape.addConnectorPoint(p.x, p.y);
            }
            // Segments are added only after all connector points are in place.
            shape.addConnectorSegments();
        }
    }
}
