package dalrarel.circular;

import dalrarel.graph.geom.NodeRectangle;

/**
 * Distances between node boxes.
 */
public class LayoutGraphDistance {
    private LayoutGraphDistance() {
    }

    /** The distance between the closest points of two boxes; 0 if they touch or overlap. */
    public static double distance(NodeRectangle a, NodeRectangle b) {
        // dx is the gap along x, 0 when the x ranges overlap. For example, [0,10] and [15,20] give
        // 5.
        double dx = Math.max(0, Math.max(a.getX() - (b.getX() + b.getWidth()), b.getX() - (a.getX() + a.getWidth())));
        double dy = Math.max(0, Math.max(a.getY() - (b.getY() + b.getHeight()), b.getY() - (a.getY() + a.getHeight())));
        return Math.sqrt(dx * dx + dy * dy);
    }
}
