package dalrarel.graph.geom;

import dalrarel.layout.geom.Vector2;

/**
 * An immutable straight line segment from a start point to an end point. The segment is closed:
 * its end points belong to it.
 */
public class Segment implements Placeable {
    /** How far a point may lie off the segment and still be accepted by {@link #accepts}. */
    private static final double ON_SEGMENT_TOLERANCE = 1.0e-6;

    private final Point2 start;
    private final Point2 end;

    public Segment(Point2 start, Point2 end) {
        this.start = start;
        this.end = end;
    }

    public Segment(double x1, double y1, double x2, double y2) {
        this(new Point2(x1, y1), new Point2(x2, y2));
    }

    public Point2 getStart() {
        return start;
    }

    public Point2 getEnd() {
        return end;
    }

    /** Same as {@link #getStart()}. */
    public Point2 start() {
        return start;
    }

    /** Same as {@link #getEnd()}. */
    public Point2 end() {
        return end;
    }

    /** Same as {@link #getStart()}. */
    public Point2 getFirstEndPoint() {
        return start;
    }

    /** Same as {@link #getEnd()}. */
    public Point2 getSecondEndPoint() {
        return end;
    }

    public double getX1() {
        return start.x;
    }

    public double getY1() {
        return start.y;
    }

    public double getX2() {
        return end.x;
    }

    public double getY2() {
        return end.y;
    }

    /** end.x - start.x */
    public double getDx() {
        return end.x - start.x;
    }

    /** end.y - start.y */
    public double getDy() {
        return end.y - start.y;
    }

    public double getLength() {
        return Point2.distance(start, end);
    }

    /** A new vector end - start, which the caller may change. */
    public Vector2 getDirection() {
        return new Vector2(end, start);
    }

    public boolean isHorizontal() {
        // The comparison is exact. A segment of zero length is both horizontal and vertical.
        return start.y == end.y;
    }

    public boolean isVertical() {
        return start.x == end.x;
    }

    /**
     * The point where the two segments cross or touch, or null if they do not meet. Parallel
     * segments, collinear ones included, give null.
     */
    public static Point2 intersection(Segment a, Segment b) {
        double dx1 = a.getDx();
        double dy1 = a.getDy();
        double dx2 = b.getDx();
        double dy2 = b.getDy();
        // The denominator is the cross product of the two directions. It is zero when the segments
        // are parallel or when either has zero length, and both cases give null.
        double denom = dx1 * dy2 - dy1 * dx2;
        if (denom == 0.0) {
            return null;
        }
        double qx = b.start.x - a.start.x;
        double qy = b.start.y - a.start.y;
        // t is the position along a and u the position along b, each from 0 to 1. For a
        // (0,0)-(2,0) and b (1,-1)-(1,1): denom 4, t 0.5, u 0.5, so the point is (1,0).
        double t = (qx * dy2 - qy * dx2) / denom;
        double u = (qx * dy1 - qy * dx1) / denom;
        // The bounds are inclusive, so segments that only touch at an end point still meet.
        if (t < 0.0 || t > 1.0 || u < 0.0 || u > 1.0) {
            return null;
        }
        return new Point2(a.start.x + t * dx1, a.start.y + t * dy1);
    }

    /** Same as {@link #intersection(Segment, Segment)}. */
    public static Point2 getIntersection(Segment a, Segment b) {
        return intersection(a, b);
    }

    /** Whether the two closed segments share a point; touching and collinear overlap count. */
    public boolean intersects(Segment other) {
        Point2 p1 = start;
        Point2 p2 = end;
        Point2 q1 = other.start;
        Point2 q2 = other.end;
        int o1 = Geometry.orientation(p1, p2, q1);
        int o2 = Geometry.orientation(p1, p2, q2);
        int o3 = Geometry.orientation(q1, q2, p1);
        int o4 = Geometry.orientation(q1, q2, p2);
        // General case: the ends of each segment lie on different sides of the other segment's
        // line.
        if (o1 != o2 && o3 != o4) {
            return true;
        }
        // Here an orientation of 0 counts as collinear. Such a point counts only if it lies inside
        // the other segment's box, which covers touching ends and collinear overlap.
        return (o1 == 0 && inBox(p1, p2, q1)) || (o2 == 0 && inBox(p1, p2, q2))
                || (o3 == 0 && inBox(q1, q2, p1)) || (o4 == 0 && inBox(q1, q2, p2));
    }

    /** Whether p lies in the bounding box of a and b. */
    private static boolean inBox(Point2 a, Point2 b, Point2 p) {
        return p.x >= Math.min(a.x, b.x) && p.x <= Math.max(a.x, b.x)
                && p.y >= Math.min(a.y, b.y) && p.y <= Math.max(a.y, b.y);
    }

    /**
     * Whether this segment meets the closed rectangle, clipping the segment against it
     * (Liang-Barsky).
     */
    public boolean intersects(NodeRectangle r) {
        double dx = getDx();
        double dy = getDy();
        // Terms for the left, right, top and bottom edges in order. p[i] is 0 when the segment
        // runs parallel to that edge, and then q[i] < 0 means it lies wholly outside.
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {start.x - r.x, r.x + r.width - start.x, start.y - r.y, r.y + r.height - start.y};
        double t0 = 0.0;
        double t1 = 1.0;
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0.0) {
                if (q[i] < 0.0) {
                    return false;
                }
            } else {
                double t = q[i] / p[i];
                // Negative p enters the rectangle and raises t0. Positive p leaves it and lowers
                // t1. Once t0 > t1, no part of 0..1 is left inside.
                if (p[i] < 0.0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
                if (t0 > t1) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Same as {@link #intersects(NodeRectangle)}. */
    public boolean crosses(NodeRectangle r) {
        return intersects(r);
    }

    /** Whether p lies on this segment, up to a tolerance of 1e-6. */
    public boolean accepts(Point2 p) {
        Point2 closest = Geometry.closestPointOnSegment(p.x, p.y, start.x, start.y, end.x, end.y);
        return Point2.distance(p, closest) <= ON_SEGMENT_TOLERANCE;
    }

    /** The bounding box of the two end points. */
    public NodeRectangle getBounds() {
        double x = Math.min(start.x, end.x);
        double y = Math.min(start.y, end.y);
        // Width and height are never negative, whichever way the segment points.
        return new NodeRectangle(x, y, Math.abs(end.x - start.x), Math.abs(end.y - start.y));
    }

    public String toString() {
        return start + " -> " + end;
    }
}
