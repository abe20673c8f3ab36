package dalrarel.A.G.P.partition;

/**
 * An immutable closed interval [min, max] of one axis. The constructor takes the two ends in any
 * order.
 */
public class Interval {
    private final double min;
    private final double max;

    public Interval(double a, double b) {
        this.min = Math.min(a, b);
        this.max = Math.max(a, b);
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public double min() {
        return min;
    }

    public double max() {
        return max;
    }

    public double length() {
        return max - min;
    }

    public double mid() {
        return (min + max) / 2;
    }

    /** The point of the interval nearest to v. */
    public double clamp(double v) {
        // For [2,5], 7 clamps to 5 and 1 clamps to 2. NaN fails both comparisons and comes back
        // unchanged.
        return v < min ? min : v > max ? max : v;
    }

    public boolean contains(double v) {
        return v >= min && v <= max;
    }

    /** Whether the intervals share a point. */
    public boolean overlaps(Interval other) {
        // Touching ends count as an overlap: [0,2] and [2,4] share the point 2.
        return min <= other.max && other.min <= max;
    }

    /** The gap between the intervals; 0 when they share a point. */
    public double distance(Interval other) {
        // [0,2] and [5,6] give 3 in either order, and overlapping intervals give 0.
        return Math.max(0, Math.max(other.min - max, min - other.max));
    }

    public double gap(Interval other) {
        return distance(other);
    }

    /** The common part of the intervals, or null when they are disjoint. */
    public static Interval intersect(Interval a, Interval b) {
        double lo = Math.max(a.min, b.min);
        double hi = Math.min(a.max, b.max);
        // Touching ends give a zero-length interval rather than null: [0,2] and [2,4] give [2,2].
        return lo <= hi ? new Interval(lo, hi) : null;
    }

    /** The smallest interval that covers both. */
    public static Interval union(Interval a, Interval b) {
        // The result also covers any gap between the intervals: [0,1] and [3,4] give [0,4].
        return new Interval(Math.min(a.min, b.min), Math.max(a.max, b.max));
    }

    public static Interval hull(Interval a, Interval b) {
        return union(a, b);
    }

    public boolean equals(Object o) {
        return o instanceof Interval && ((Interval) o).min == min && ((Interval) o).max == max;
    }

    public int hashCode() {
        return Double.hashCode(min) * 31 + Double.hashCode(max);
    }

    public String toString() {
        return "[" + min + ", " + max + "]";
    }
}
