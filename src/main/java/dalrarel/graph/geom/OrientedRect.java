package dalrarel.graph.geom;

import dalrarel.layout.geom.Vector2;

/**
 * A mutable rectangle that may be rotated, such as the box of a label. It is given by its anchor,
 * its width and height, and its up vector (a unit vector, by default (0, -1), which points up on
 * screen). The height runs along the up vector and the width along the right vector (-upY, upX).
 * The anchor is the lower-left corner as seen with the up vector pointing up: for up = (0, -1)
 * the box covers (anchorX, anchorY - height, width, height).
 */
public class OrientedRect {
    private double anchorX;
    private double anchorY;
    private double width;
    private double height;
    private double upX;
    private double upY;

    /** An axis-parallel box with up vector (0, -1). */
    public OrientedRect(double anchorX, double anchorY, double width, double height) {
        this(anchorX, anchorY, width, height, 0.0, -1.0);
    }

    /** A box with the given up vector, which need not have length 1. */
    public OrientedRect(double anchorX, double anchorY, double width, double height, double upX, double upY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.width = width;
        this.height = height;
        setUpVector(upX, upY);
    }

    /** The box that covers the rectangle, with up vector (0, -1). */
    public OrientedRect(NodeRectangle r) {
        // The anchor is the lower-left corner on screen, hence y + height, as y grows downward.
        this(r.x, r.y + r.height, r.width, r.height);
    }

    /**
     * All fields are copied through set, including the up vector, which is already of length 1.
     */
    public OrientedRect(OrientedRect other) {
        set(other);
    }

    public OrientedRect(Point2 anchor, Size size) {
        this(anchor.x, anchor.y, size.width, size.height);
    }

    /**
     * A box at the given anchor whose width runs along the given direction; its up vector is the
     * direction turned by {@link Vector2#perpendicular}.
     */
    public OrientedRect(Point2 anchor, Size size, Vector2 widthDirection) {
        // Using (wy, -wx) as up gives the right vector (-upY, upX) = (wx, wy), so the width runs
        // along widthDirection. Its length is normalized away.
        this(anchor.x, anchor.y, size.width, size.height, widthDirection.getY(), -widthDirection.getX());
    }

    private void setUpVector(double x, double y) {
        // A zero vector gives NaN components here, so the up vector must not be zero.
        double len = Math.sqrt(x * x + y * y);
        // With length 1, projections onto the up and right vectors measure true distances, which
        // the contains and eps tests rely on.
        upX = x / len;
        upY = y / len;
    }

    /** Copies the state of other into this box. */
    public void set(OrientedRect other) {
        anchorX = other.anchorX;
        anchorY = other.anchorY;
        width = other.width;
        height = other.height;
        upX = other.upX;
        upY = other.upY;
    }

    public OrientedRect copy() {
        return new OrientedRect(this);
    }

    public double getAnchorX() {
        return anchorX;
    }

    public double getAnchorY() {
        return anchorY;
    }

    /** Same as {@link #getAnchorX()}. */
    public double getX() {
        return anchorX;
    }

    /** Same as {@link #getAnchorY()}. */
    public double getY() {
        return anchorY;
    }

    public Point2 getAnchor() {
        return new Point2(anchorX, anchorY);
    }

    public void setAnchor(Point2 anchor) {
        anchorX = anchor.x;
        anchorY = anchor.y;
    }

    public double getUpX() {
        return upX;
    }

    public double getUpY() {
        return upY;
    }

    /** Same as {@link #getUpX()}. */
    public double getDirX() {
        return upX;
    }

    /** Same as {@link #getUpY()}. */
    public double getDirY() {
        return upY;
    }

    /**
     * Turns the box, about its anchor, to the given angle in radians: 0 is upright (up vector
     * (0, -1)); π/2 has the width running up on screen (up vector (-1, 0)).
     */
    public void setAngle(double radians) {
        // % keeps the sign of radians. Example: at π/2 the cosine comes out near 6e-17 rather than
        // 0, so upY is then not exactly zero.
        double a = radians % (2.0 * Math.PI);
        // 0.0 - v keeps a zero component positive
        upX = 0.0 - Math.sin(a);
        upY = 0.0 - Math.cos(a);
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public Size getSize() {
        return new Size(width, height);
    }

    /** Changes the size; the anchor stays. */
    public void setSize(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getCenterX() {
        // The anchor plus half the width along the right vector (-upY, upX) plus half the height
        // along the up vector. Example: anchor (10, 20), size 4 x 2 and up (0, -1) give center
        // (12, 19).
        return anchorX - upY * width * 0.5 + upX * height * 0.5;
    }

    public double getCenterY() {
        return anchorY + upX * width * 0.5 + upY * height * 0.5;
    }

    public Point2 getCenter() {
        return new Point2(getCenterX(), getCenterY());
    }

    /** Moves the box so that its center is at (x, y). */
    public void setCenter(double x, double y) {
        // Only the anchor moves; the size and up vector stay.
        translate(x - getCenterX(), y - getCenterY());
    }

    public void setCenter(Point2 center) {
        setCenter(center.x, center.y);
    }

    public void translate(double dx, double dy) {
        anchorX += dx;
        anchorY += dy;
    }

    /** The smallest axis-parallel rectangle that holds the box. */
    public NodeRectangle getBounds() {
        // The box is convex, so its four corners bound it.
        Point2[] c = getCorners(this);
        double minX = c[0].x;
        double minY = c[0].y;
        double maxX = c[0].x;
        double maxY = c[0].y;
        for (int i = 1; i < 4; i++) {
            minX = Math.min(minX, c[i].x);
            minY = Math.min(minY, c[i].y);
            maxX = Math.max(maxX, c[i].x);
            maxY = Math.max(maxY, c[i].y);
        }
        return new NodeRectangle(minX, minY, maxX - minX, maxY - minY);
    }

    /** Same as {@link #getBounds()}. */
    public NodeRectangle bounds() {
        return getBounds();
    }

    /**
     * The four corners in turn: the anchor, then along the width, then along the height, then
     * back along the width.
     */
    public static Point2[] getCorners(OrientedRect r) {
        // (wx, wy) is the width along the right vector and (hx, hy) the height along the up
        // vector.
        double wx = -r.upY * r.width;
        double wy = r.upX * r.width;
        double hx = r.upX * r.height;
        double hy = r.upY * r.height;
        return new Point2[] {
            new Point2(r.anchorX, r.anchorY),
            new Point2(r.anchorX + wx, r.anchorY + wy),
            new Point2(r.anchorX + wx + hx, r.anchorY + wy + hy),
            new Point2(r.anchorX + hx, r.anchorY + hy)
        };
    }

    /** Same as {@link #getCorners(OrientedRect)}. */
    public static Point2[] corners(OrientedRect r) {
        return getCorners(r);
    }

    /** Same as {@link #getCorners(OrientedRect)}. */
    public static Point2[] toPolygon(OrientedRect r) {
        return getCorners(r);
    }

    /** Whether p lies in the box grown by eps on every side. */
    public static boolean contains(OrientedRect r, Point2 p, double eps) {
        double dx = p.x - r.anchorX;
        double dy = p.y - r.anchorY;
        // along and up are the coordinates of p in the box's own frame, which holds because the up
        // vector has length 1.
        double along = -dx * r.upY + dy * r.upX;
        double up = dx * r.upX + dy * r.upY;
        return along >= -eps && along <= r.width + eps && up >= -eps && up <= r.height + eps;
    }

    /** Same as {@link #contains(OrientedRect, Point2, double)}. */
    public static boolean containsPoint(OrientedRect r, Point2 p, double eps) {
        return contains(r, p, eps);
    }

    /** Whether every corner of inner lies in outer grown by eps. */
    public static boolean contains(OrientedRect outer, OrientedRect inner, double eps) {
        // Testing the corners is enough because the box is convex.
        Point2[] c = getCorners(inner);
        for (int i = 0; i < c.length; i++) {
            if (!contains(outer, c[i], eps)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the box and the rectangle meet when their projections on each separating axis are
     * grown by eps. Touching counts.
     */
    public static boolean intersects(OrientedRect r, NodeRectangle rect, double eps) {
        Point2[] a = getCorners(r);
        Point2[] b = {
            new Point2(rect.x, rect.y), new Point2(rect.x + rect.width, rect.y),
            new Point2(rect.x + rect.width, rect.y + rect.height), new Point2(rect.x, rect.y + rect.height)
        };
        // Separating axis test: for two rectangles the edge normals of both, two per rectangle,
        // are the only axes needed. All four axes have length 1, so eps is a distance.
        return overlapOn(a, b, 1.0, 0.0, eps) && overlapOn(a, b, 0.0, 1.0, eps)
                && overlapOn(a, b, r.upX, r.upY, eps) && overlapOn(a, b, -r.upY, r.upX, eps);
    }

    /** Same as {@link #intersects(OrientedRect, NodeRectangle, double)}. */
    public static boolean intersectsRect(OrientedRect r, NodeRectangle rect, double eps) {
        return intersects(r, rect, eps);
    }

    /**
     * Whether the box and the segment meet when their projections on each separating axis are
     * grown by eps. Touching counts.
     */
    public static boolean intersectsSegment(OrientedRect r, Segment s, double eps) {
        Point2[] a = getCorners(r);
        Point2[] b = {s.getStart(), s.getEnd()};
        // The box axes come first, and the segment adds only its normal. A segment of zero length
        // is a point and needs no third axis, which also avoids dividing by zero.
        if (!overlapOn(a, b, r.upX, r.upY, eps) || !overlapOn(a, b, -r.upY, r.upX, eps)) {
            return false;
        }
        double len = s.getLength();
        return len == 0.0 || overlapOn(a, b, -s.getDy() / len, s.getDx() / len, eps);
    }

    /** Whether the projections of both point sets on the axis (ax, ay) overlap within eps. */
    private static boolean overlapOn(Point2[] a, Point2[] b, double ax, double ay, double eps) {
        double minA = Double.POSITIVE_INFINITY;
        double maxA = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < a.length; i++) {
            double v = a[i].x * ax + a[i].y * ay;
            minA = Math.min(minA, v);
            maxA = Math.max(maxA, v);
        }
        double minB = Double.POSITIVE_INFINITY;
        double maxB = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < b.length; i++) {
            double v = b[i].x * ax + b[i].y * ay;
            minB = Math.min(minB, v);
            maxB = Math.max(maxB, v);
        }
        // Projections that merely touch count as overlapping.
        return minA <= maxB + eps && minB <= maxA + eps;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrientedRect)) {
            return false;
        }
        OrientedRect r = (OrientedRect) o;
        // The comparison is exact, so 0.0 equals -0.0, but a NaN field makes a box unequal to its
        // copies.
        return anchorX == r.anchorX && anchorY == r.anchorY && width == r.width && height == r.height
                && upX == r.upX && upY == r.upY;
    }

    public int hashCode() {
        double[] v = {anchorX, anchorY, width, height, upX, upY};
        long bits = 0;
        for (int i = 0; i < v.length; i++) {
            // + 0.0 turns -0.0 into 0.0, matching equals.
            bits = bits * 31 + Double.doubleToLongBits(v[i] + 0.0);
        }
        return (int) (bits ^ (bits >>> 32));
    }

    public String toString() {
        return "[anchor=(" + anchorX + ", " + anchorY + "), " + width + " x " + height
                + ", up=(" + upX + ", " + upY + ")]";
    }
}
