package dalrarel.core.geometry;

import dalrarel.graph.geom.Point2;

/**
 * A segment of an edge route of the partition router. Besides its two end points it knows its
 * kind: horizontal, vertical, a cut corner (a slanted segment between two orthogonal ones, see
 * {@link #BEND}) or another slanted segment. {@link #getWidth()} is its length along its axis,
 * and {@link #getFirstInterval()} and {@link #getSecondInterval()} give its start and end as
 * {@link End} records (low = x, high = y).
 */
public class Segment extends dalrarel.graph.geom.Segment {
    public static final byte HORIZONTAL = 0;
    public static final byte VERTICAL = 1;
    /** A slanted segment that cuts the corner between a horizontal and a vertical segment. */
    public static final byte BEND = 2;
    /** Any other slanted segment. */
    public static final byte SLANTED = 3;

    private final byte kind;

    /** A segment whose kind follows from its end points; a point counts as horizontal. */
    public Segment(Point2 start, Point2 end) {
        this(start, end, kindOf(start, end));
    }

    public Segment(Point2 start, Point2 end, byte kind) {
        super(start, end);
        this.kind = kind;
    }

    private static byte kindOf(Point2 start, Point2 end) {
        // Differences up to 1e-6 count as none, so an end point 1e-7 off the axis still gives
        // HORIZONTAL or VERTICAL.
        boolean dx = Math.abs(end.x - start.x) > 1e-6;
        boolean dy = Math.abs(end.y - start.y) > 1e-6;
        // BEND never results from end points; it only comes from the three-argument constructor.
        return dx && dy ? SLANTED : dy ? VERTICAL : HORIZONTAL;
    }

    public byte getKind() {
        return kind;
    }

    public boolean isHorizontal() {
        return kind == HORIZONTAL;
    }

    public boolean isVertical() {
        return kind == VERTICAL;
    }

    /** The length of the segment along its axis (the sum of both extents for slanted ones). */
    public double getWidth() {
        // Manhattan length. For example, from (0,0) to (3,4) gives 7, not 5.
        return Math.abs(getDx()) + Math.abs(getDy());
    }

    public End getFirstInterval() {
        // A new End on every call, taken from the current start point.
        return new End(getStart());
    }

    public End getSecondInterval() {
        return new End(getEnd());
    }

    /** An end point of a segment: low is its x, high its y. */
    public static class End {
        public final double low;
        public final double high;

        End(Point2 p) {
            this.low = p.x;
            this.high = p.y;
        }

        public double getLow() {
            return low;
        }

        public double getHigh() {
            return high;
        }
    }
}
