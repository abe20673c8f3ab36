package dalrarel.layout.router;

import java.util.Comparator;

import dalrarel.graph.geom.Point2;

/**
 * Orders the sights on one side of a node by the offset of their middle track from the node centre,
 * so that their tracks follow each other from low to high.
 */
class SightComparator implements Comparator {
    private final Point2 center;

    SightComparator(Point2 center) {
        this.center = center;
    }

    public int compare(Object a, Object b) {
        return Double.compare(offset((RectNode) a), offset((RectNode) b));
    }

    private double offset(RectNode sight) {
        // A horizontal sight measures against center.x, any other against center.y: min 10 and max
        // 30 with centre x 15 give 5.
        return (sight.getMin() + sight.getMax()) / 2 - (sight.isHorizontal() ? center.x : center.y);
    }
}
