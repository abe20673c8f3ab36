package dalrarel.graph.geom;

/**
 * An immutable circle given by its center and radius.
 */
public class Circle {
    private final Point2 center;
    private final double radius;

    public Circle(Point2 center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    /** The circle through three points, which must not be collinear. */
    public Circle(Point2 a, Point2 b, Point2 c) {
        double bx = b.x - a.x;
        double by = b.y - a.y;
        double cx = c.x - a.x;
        double cy = c.y - a.y;
        // Twice the cross product of b - a and c - a. Collinear points make it zero, and the
        // division then gives an infinite or NaN center.
        double d = 2.0 * (bx * cy - by * cx);
        double b2 = bx * bx + by * by;
        double c2 = cx * cx + cy * cy;
        // The center relative to a. Example: a=(0,0), b=(2,0), c=(0,2) give d=8 and b2=c2=4, so
        // (ux, uy)=(1, 1), center (1, 1) and radius √2.
        double ux = (cy * b2 - by * c2) / d;
        double uy = (bx * c2 - cx * b2) / d;
        this.center = new Point2(a.x + ux, a.y + uy);
        // The radius is the distance from the center to a, which sits at the origin of (ux, uy).
        this.radius = Math.sqrt(ux * ux + uy * uy);
    }

    public Point2 getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    /**
     * The points where the circle meets the vertical line at x: two points (lower y first), one
     * where the line touches the circle, or none.
     */
    public Point2[] atColumn(double x) {
        double[] ys = crossings(x - center.x, center.y);
        Point2[] result = new Point2[ys.length];
        for (int i = 0; i < ys.length; i++) {
            result[i] = new Point2(x, ys[i]);
        }
        return result;
    }

    /**
     * The points where the circle meets the horizontal line at y: two points (lower x first),
     * one where the line touches the circle, or none.
     */
    public Point2[] atRow(double y) {
        double[] xs = crossings(y - center.y, center.x);
        Point2[] result = new Point2[xs.length];
        for (int i = 0; i < xs.length; i++) {
            result[i] = new Point2(xs[i], y);
        }
        return result;
    }

    /** The values mid ± sqrt(r² - offset²) where real. */
    private double[] crossings(double offset, double mid) {
        // The squared half chord. Example: radius 5 and offset 3 give h2=16, so the values are mid
        // - 4 and mid + 4.
        double h2 = radius * radius - offset * offset;
        if (h2 < 0.0) {
            return new double[0];
        }
        // This is an exact test, so a tangent line gives one value only when rounding leaves h2 at
        // exactly zero.
        if (h2 == 0.0) {
            return new double[] {mid};
        }
        double h = Math.sqrt(h2);
        return new double[] {mid - h, mid + h};
    }

    public String toString() {
        return "circle " + center + " r=" + radius;
    }
}
