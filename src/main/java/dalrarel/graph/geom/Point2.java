package dalrarel.graph.geom;

/**
 * An immutable point in the plane. Moved points are always new instances.
 */
public class Point2 implements Comparable {
    /** The point (0, 0). */
    public static final Point2 ORIGIN = new Point2(0.0, 0.0);
    /** Same as {@link #ORIGIN}. */
    public static final Point2 ZERO = ORIGIN;

    public final double x;
    public final double y;

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** The point (0, 0). */
    public Point2() {
        this(0.0, 0.0);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public static double distance(Point2 a, Point2 b) {
        return distance(a.x, a.y, b.x, b.y);
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public double distanceTo(Point2 q) {
        return distance(this, q);
    }

    /** The vector sum a + b. */
    public static Point2 add(Point2 a, Point2 b) {
        return new Point2(a.x + b.x, a.y + b.y);
    }

    /** The point (-x, -y). */
    public static Point2 negate(Point2 p) {
        return new Point2(-p.x, -p.y);
    }

    public static Point2 midpoint(Point2 a, Point2 b) {
        return new Point2((a.x + b.x) * 0.5, (a.y + b.y) * 0.5);
    }

    /** A new point moved by (dx, dy). */
    public Point2 offset(double dx, double dy) {
        return new Point2(x + dx, y + dy);
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Point2)) {
            return false;
        }
        Point2 p = (Point2) o;
        // == treats 0.0 and -0.0 as equal and NaN as unequal to everything, so a point with a NaN
        // coordinate equals only itself, through the identity test.
        return x == p.x && y == p.y;
    }

    public int hashCode() {
        // + 0.0 turns -0.0 into 0.0, which equals treats as the same value
        long bits = Double.doubleToLongBits(x + 0.0) * 31 + Double.doubleToLongBits(y + 0.0);
        return (int) (bits ^ (bits >>> 32));
    }

    public String toString() {
        return "(" + x + ", " + y + ")";
    }

    /** Orders points by x, then by y. */
    public int compareTo(Object o) {
        // A non-Point2 argument throws ClassCastException.
        Point2 p = (Point2) o;
        // Double.compare puts -0.0 before 0.0 and NaN after all other values, so compareTo can
        // order points that equals treats as one.
        int c = Double.compare(x, p.x);
        return c != 0 ? c : Double.compare(y, p.y);
    }
}
