package dalrarel.layout.label;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The tree layouter as its node placers see it ({@link TreeLayouter} is the one implementation):
 * subtree shapes, their bounds and the critical edges.
 */
public interface LabelModel {
    /** The critical edge at n (see {@link TreeLayouter#CRITICAL_EDGE_KEY}), or null. */
    static Edge edgeOf(Node n, LayoutGraph graph) {
        // Only forwards to TreeLayouter.getCriticalEdge.
        return TreeLayouter.getCriticalEdge(n, graph);
    }

    /** The shape of a subtree ({@link TreeLayouter.SubtreeShape}). */
    abstract class LabelBox {
        /** The root node of the subtree. */
        abstract Node getNode();

        /** The bounding box of a subtree shape. */
        abstract static class LabelBoxGeometry {
            /**
             * Values are in the frame of the shape they come from; through LabelInfo, that is the
             * placer's frame.
             */
            abstract double getMinX();

            abstract double getMaxX();

            abstract double getMinY();

            abstract double getMaxY();

            abstract double getCenterX();

            abstract double getCenterY();

            public abstract double getWidth();

            public abstract double getHeight();
        }
    }
}
