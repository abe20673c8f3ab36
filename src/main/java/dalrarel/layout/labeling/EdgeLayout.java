package dalrarel.layout.labeling;

import dalrarel.graph.geom.Point2;

/**
 * The route of an edge: its control points (absolute) and its end points, which are given relative
 * to the centres of the source and the target node.
 */
public interface EdgeLayout {
    int pointCount();

    Point2 getPoint(int index);

    void setPoint(int index, double x, double y);

    void addPoint(double x, double y);

    void clearPoints();

    /**
     * A result of (0, 0) means the centre of the source node.
     */
    Point2 getSourcePoint();

    void setSourcePoint(Point2 point);

    /**
     * This is relative to the target node's centre.
     */
    Point2 getTargetPoint();

    void setTargetPoint(Point2 point);
}
