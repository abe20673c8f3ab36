package dalrarel.layout.labeling;

import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;

/**
 * Measures how a label box lies against a node box.
 */
public final class OverlapMeasure {
    private OverlapMeasure() {
    }

    /**
     * The gap between the node box and the bounding box of the label: the shortest distance
     * between a point of one and a point of the other, 0 when they touch or overlap.
     */
    public static double measureOverlap(NodeRectangle node, OrientedRect label) {
        NodeRectangle r = label.getBounds();
        // dx is the gap along x, 0 when the x ranges meet. Example: node x from 0 to 10 and label
        // from 15 to 20 give dx 5.
        double dx = Math.max(0, Math.max(node.x - (r.x + r.width), r.x - (node.x + node.width)));
        double dy = Math.max(0, Math.max(node.y - (r.y + r.height), r.y - (node.y + node.height)));
        return Math.sqrt(dx * dx + dy * dy);
    }
}
