package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import app.collections.Edge;
import dalrarel.graph.geom.Point2;

/**
 * A control point of an edge path, owned by the edge's realizer.
 */
public class Bend {
    /** Half the side of the square around a bend that hit tests accept. */
    static final double HIT_RADIUS = 3;

    /**
     * Not final, because setRealizer moves the bend to another realizer.
     */
    private EdgeRealizer owner;
    private double x;
    private double y;
    private boolean selected;

    Bend(EdgeRealizer owner, double x, double y) {
        this.owner = owner;
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public Point2 getLocation() {
        // A new point on each call, so changing it does not move the bend.
        return new Point2(x, y);
    }

    public void setLocation(double x, double y) {
        this.x = x;
        this.y = y;
        // Marks the owner's path as changed; a change of selection does not.
        owner.setDirty();
    }

    public EdgeRealizer getRealizer() {
        return owner;
    }

    public Edge getEdge() {
        return owner.getEdge();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Whether the point lies within 3 units of the bend on both axes. */
    public boolean isHit(double px, double py) {
        // The bounds are inclusive, so the hit area is a square of side 6 around the bend.
        return Math.abs(px - x) <= HIT_RADIUS && Math.abs(py - y) <= HIT_RADIUS;
    }

    /** Paints the bend as a small square, filled when it is selected. */
    public void paint(Graphics2D g) {
        // The Scratch rectangle is overwritten by setRect; its earlier contents are lost.
        Rectangle2D.Double r = Scratch.instance().rectangle;
        r.setRect(x - HIT_RADIUS, y - HIT_RADIUS, 2 * HIT_RADIUS, 2 * HIT_RADIUS);
        if (selected) {
            g.fill(r);
        } else {
            g.draw(r);
        }
    }

    /** Makes the bend one of the given realizer's (when it moves to another edge). */
    void setRealizer(EdgeRealizer owner) {
        this.owner = owner;
    }

    public Point2 getPoint() {
        return getLocation();
    }
}
