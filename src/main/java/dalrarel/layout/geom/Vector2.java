package dalrarel.layout.geom;

import dalrarel.graph.geom.Point2;

/**
 * A mutable 2-D direction or displacement (dx, dy).
 */
public class Vector2 {
    private double x;
    private double y;

    public Vector2(double dx, double dy) {
        this.x = dx;
        this.y = dy;
    }

    /** The vector p - q, pointing from q to p. */
    public Vector2(Point2 p, Point2 q) {
        // Example: p (3, 4) and q (1, 1) give (2, 3).
        this(p.x - q.x, p.y - q.y);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** Same as {@link #getX()}. */
    public double getFirst() {
        return x;
    }

    /** Same as {@link #getY()}. */
    public double getSecond() {
        return y;
    }

    public double length() {
        return Math.sqrt(x * x + y * y);
    }

    /** Scales this vector to length 1; a zero vector stays zero. */
    public void normalize() {
        double len = length();
        // Skips the division for a zero vector, which would give NaN.
        if (len > 0.0) {
            x /= len;
            y /= len;
        }
    }

    public void scale(double f) {
        x *= f;
        y *= f;
    }

    /**
     * A new vector turned by a right angle: (x, y) gives (y, -x). With the y axis pointing down,
     * as on screen, (1, 0) gives (0, -1).
     */
    public static Vector2 perpendicular(Vector2 v) {
        // A new vector; v is left unchanged.
        return new Vector2(v.y, -v.x);
    }

    public static double dot(Vector2 a, Vector2 b) {
        return a.x * b.x + a.y * b.y;
    }

    /**
     * The angle, in radians in [0, 2π), by which a must be turned, in the direction that takes
     * the x axis to the positive y axis, to point like b. Against b = (1, 0): (0, -1) gives π/2,
     * (-1, 0) gives π and (0, 1) gives 3π/2.
     */
    public static double angleBetween(Vector2 a, Vector2 b) {
        // The difference lies in (-2π, 2π), so one added 2π brings it into [0, 2π). A zero vector
        // counts as pointing along the x axis, since atan2(0, 0) is 0.
        double angle = Math.atan2(b.y, b.x) - Math.atan2(a.y, a.x);
        if (angle < 0.0) {
            angle += 2.0 * Math.PI;
        }
        return angle;
    }

    /** The point p + v. */
    public static Point2 translate(Point2 p, Vector2 v) {
        return new Point2(p.x + v.x, p.y + v.y);
    }

    /** Same as {@link #translate(Point2, Vector2)}. */
    public static Point2 offsetPoint(Point2 p, Vector2 v) {
        return translate(p, v);
    }

    public String toString() {
        return "<" + x + ", " + y + ">";
    }
}
