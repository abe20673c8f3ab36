package dalrarel.graph.geom;

/**
 * An immutable axis-parallel rectangle: the top-left corner (x, y) and a size. All tests treat the
 * rectangle as closed, so touching rectangles intersect.
 */
public class NodeRectangle extends Size implements Placeable {
    public final double x;
    public final double y;

    public NodeRectangle(double x, double y, double width, double height) {
        super(width, height);
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** The top-left corner. */
    public Point2 getLocation() {
        return new Point2(x, y);
    }

    public boolean contains(double px, double py) {
        // Closed on all sides: points on the border count as inside.
        return px >= x && px <= x + width && py >= y && py <= y + height;
    }

    public boolean contains(Point2 p) {
        return contains(p.x, p.y);
    }

    /** Whether inner lies completely inside this rectangle. */
    public boolean contains(NodeRectangle inner) {
        return contains(this, inner);
    }

    public static boolean contains(NodeRectangle outer, NodeRectangle inner) {
        return inner.x >= outer.x && inner.y >= outer.y
                && inner.x + inner.width <= outer.x + outer.width
                && inner.y + inner.height <= outer.y + outer.height;
    }

    public boolean intersects(NodeRectangle r) {
        return intersects(this, r);
    }

    /** Whether the closed rectangles share a point; touching counts. */
    public static boolean intersects(NodeRectangle a, NodeRectangle b) {
        // <= keeps touching borders, so rectangles sharing only an edge or a corner intersect.
        return a.x <= b.x + b.width && b.x <= a.x + a.width
                && a.y <= b.y + b.height && b.y <= a.y + a.height;
    }

    /** Whether the borders touch while the rectangles share no area. */
    public boolean touches(NodeRectangle r) {
        if (!intersects(this, r)) {
            return false;
        }
        // The strict comparisons ask for overlap of positive length on each axis. Example:
        // (0,0,2,2) and (2,0,2,2) intersect but share no length on x, so they touch.
        boolean areaX = x < r.x + r.width && r.x < x + width;
        boolean areaY = y < r.y + r.height && r.y < y + height;
        return !(areaX && areaY);
    }

    /** This rectangle itself. */
    public NodeRectangle getBounds() {
        return this;
    }

    public String toString() {
        return "[" + x + ", " + y + ", " + width + " x " + height + "]";
    }
}
