package dalrarel.graph.geom;

import java.util.List;

/**
 * An immutable polyline through a sequence of points, such as the route of an edge.
 */
public class EdgePath {
    /** Type of a path of at most two points. */
    public static final int TYPE_STRAIGHT = 0;
    /** Type of a path with bends. Paths of this class are never curved. */
    public static final int TYPE_POLYLINE = 1;

    private final Point2[] points;

    public EdgePath(Point2[] points) {
        // The array is copied, so later changes to the caller's array do not reach the path. The
        // Point2s themselves are shared.
        this.points = (Point2[]) points.clone();
    }

    /** A path through the Point2s of the list, in list order. */
    public EdgePath(List points) {
        // toArray with a Point2 array throws ArrayStoreException if an element is not a Point2.
        this.points = (Point2[]) points.toArray(new Point2[points.size()]);
    }

    public int getPointCount() {
        return points.length;
    }

    /** Same as {@link #getPointCount()}. */
    public int length() {
        return points.length;
    }

    /** A copy of the points. */
    public Point2[] getPoints() {
        return (Point2[]) points.clone();
    }

    /**
     * This throws ArrayIndexOutOfBoundsException on a path without points, and so does
     * getLastPoint.
     */
    public Point2 getFirstPoint() {
        return points[0];
    }

    public Point2 getLastPoint() {
        return points[points.length - 1];
    }

    /** The number of segments: one less than the number of points, but never below 0. */
    public int segmentCount() {
        return Math.max(0, points.length - 1);
    }

    /** The segment from point i to point i + 1, or null if there is no such segment. */
    public Segment getSegment(int i) {
        // For an empty path points.length - 1 is -1, so every i gives null, as it does for a
        // single point.
        if (i < 0 || i >= points.length - 1) {
            return null;
        }
        return new Segment(points[i], points[i + 1]);
    }

    /** Same as {@link #getSegment(int)}. */
    public Segment segment(int i) {
        return getSegment(i);
    }

    /** {@link #TYPE_STRAIGHT} for at most two points, otherwise {@link #TYPE_POLYLINE}. */
    public int getType() {
        return points.length <= 2 ? TYPE_STRAIGHT : TYPE_POLYLINE;
    }

    /** A new path through the same points in reverse order. */
    public EdgePath reverse() {
        Point2[] r = new Point2[points.length];
        for (int i = 0; i < points.length; i++) {
            r[i] = points[points.length - 1 - i];
        }
        return new EdgePath(r);
    }

    /**
     * The cursor starts on the first point. point() and current() past the end throw
     * ArrayIndexOutOfBoundsException, so check ok() first.
     */
    public PointCursor points() {
        return new PointCursor() {
            private int i = 0;

            public boolean ok() {
                return i < points.length;
            }

            public void next() {
                i++;
            }

            public Point2 point() {
                return points[i];
            }

            public Point2 current() {
                return points[i];
            }
        };
    }

    /** Same as {@link #points()}. */
    public PointCursor cursor() {
        return points();
    }

    public LabelPositionCursor segments() {
        return new LabelPositionCursor() {
            private int i = 0;

            public boolean ok() {
                // A path of zero or one point has no segments, so ok() is false from the start.
                return i < points.length - 1;
            }

            public void next() {
                i++;
            }

            public Segment segment() {
                return getSegment(i);
            }

            public Object current() {
                return getSegment(i);
            }
        };
    }

    /** Same as {@link #segments()}. */
    public LabelPositionCursor lineSegments() {
        return segments();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < points.length; i++) {
            sb.append(i == 0 ? "" : " ").append(points[i]);
        }
        return sb.toString();
    }

    /** Same as {@link #getPointCount()}. */
    public int size() {
        return points.length;
    }

    /** Same as {@link #getPointCount()}. */
    public int pointCount() {
        return points.length;
    }

    /** Same as {@link #getPoints()}. */
    public Point2[] toPointArray() {
        return getPoints();
    }
}
