package dalrarel.layout.router;

import dalrarel.graph.geom.Point2;

/**
 * A free rectangle of the drawing, from its corner minPoint to its corner maxPoint, that routes
 * run through in one direction. A horizontal one holds vertical segments: their tracks (x) range
 * over its x extent and they run across its height. A vertical one holds horizontal segments.
 */
class RectNode {
    final Point2 minPoint;
    final Point2 maxPoint;
    private final boolean horizontal;

    /**
     * The corners are stored as given; getWidth is negative unless maxPoint is at least minPoint
     * in both coordinates.
     */
    RectNode(boolean horizontal, Point2 minPoint, Point2 maxPoint) {
        this.horizontal = horizontal;
        this.minPoint = minPoint;
        this.maxPoint = maxPoint;
    }

    boolean isHorizontal() {
        return horizontal;
    }

    /** The least track. */
    double getMin() {
        return horizontal ? minPoint.x : minPoint.y;
    }

    /** The bound of the tracks: tracks lie in [getMin(), getMax()). */
    double getMax() {
        return horizontal ? maxPoint.x : maxPoint.y;
    }

    /** The length a segment has when it runs across the whole rectangle. */
    double getWidth() {
        // Measured across the tracks. E.g. a horizontal rectangle from (0, 10) to (40, 30) has
        // tracks in [0, 40) and width 20.
        return horizontal ? maxPoint.y - minPoint.y : maxPoint.x - minPoint.x;
    }

    public String toString() {
        return (horizontal ? "H[" : "V[") + minPoint + " " + maxPoint + "]";
    }
}
