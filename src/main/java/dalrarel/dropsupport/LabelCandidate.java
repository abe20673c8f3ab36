package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import dalrarel.graph.geom.Point2;

/**
 * A snap line: a horizontal (direction 0, at the y of its point) or vertical (direction 1, at the
 * x of its point) line over a range of the other axis, which a side of a moved object may snap
 * to. The snap type tells which side: 1 top, 2 bottom, 4 and 8 the two vertical sides, 16 the
 * centre (each consumer reads 4 and 8 for its own purpose). A tag groups lines of which at most
 * one may snap; the weight ranks lines. Drawn as a guide along its range.
 */
public class LabelCandidate implements Highlight {
    /** How far a line without range ends is drawn beyond its point. */
    private static final double DRAWN_EXTENT = 100;

    /**
     * 0 is horizontal; every other value is drawn as vertical.
     */
    private final byte direction;
    private final byte snapType;
    private final Point2 point;
    private double from;
    private double to;
    private final Object tag;
    private final double weight;

    public LabelCandidate(byte direction, byte snapType, Point2 point, double from, double to, Object tag,
            double weight) {
        this.direction = direction;
        this.snapType = snapType;
        this.point = point;
        this.from = from;
        this.to = to;
        this.tag = tag;
        this.weight = weight;
    }

    /** A line over the whole axis. */
    public LabelCandidate(byte direction, byte snapType, Point2 point, Object tag, double weight) {
        // Infinite ends are drawn only DRAWN_EXTENT from the point.
        this(direction, snapType, point, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, tag, weight);
    }

    /** 0 for a horizontal line, 1 for a vertical one. */
    public byte getDirection() {
        return direction;
    }

    public byte getOrientation() {
        return direction;
    }

    public byte getSnapType() {
        return snapType;
    }

    public byte getSides() {
        return snapType;
    }

    /** The point the line runs through. */
    public Point2 getCoordinates() {
        return point;
    }

    public Point2 getPoint() {
        return point;
    }

    /** The start of the range, on the axis the line runs along. */
    public double getFrom() {
        return from;
    }

    public double getMin() {
        return from;
    }

    public void setFrom(double from) {
        this.from = from;
    }

    public double getTo() {
        return to;
    }

    public double getMax() {
        return to;
    }

    public void setTo(double to) {
        this.to = to;
    }

    public Object getTag() {
        return tag;
    }

    public double getWeight() {
        return weight;
    }

    private double drawnFrom() {
        // The coordinate along the line: x for a horizontal line, y for a vertical one.
        double along = direction == 0 ? point.x : point.y;
        // A point at x 50 with from at minus infinity is drawn from -50.
        return Double.isInfinite(from) ? along - DRAWN_EXTENT : from;
    }

    private double drawnTo() {
        double along = direction == 0 ? point.x : point.y;
        return Double.isInfinite(to) ? along + DRAWN_EXTENT : to;
    }

    /** Draws the line over its range and marks its point. */
    public void paint(Graphics2D g) {
        if (direction == 0) {
            g.draw(new Line2D.Double(drawnFrom(), point.y, drawnTo(), point.y));
        } else {
            g.draw(new Line2D.Double(point.x, drawnFrom(), point.x, drawnTo()));
        }
        paintMarker(g, point.x, point.y);
    }

    public Rectangle getBounds() {
        // This is a zero-thick rectangle along the drawn line; Rectangle2D.getBounds rounds it
        // outward to whole pixels.
        Rectangle2D.Double r = direction == 0
                ? new Rectangle2D.Double(drawnFrom(), point.y, drawnTo() - drawnFrom(), 0)
                : new Rectangle2D.Double(point.x, drawnFrom(), 0, drawnTo() - drawnFrom());
        Rectangle bounds = r.getBounds();
        // Five on each side covers the marker cross, which reaches 3 from the point, and the
        // stroke.
        bounds.grow(5, 5);
        return bounds;
    }

    /** Marks a point of a guide with a small cross. */
    public static void paintMarker(Graphics2D g, double x, double y) {
        // Two diagonals, each 6 units across both ways.
        g.draw(new Line2D.Double(x - 3, y - 3, x + 3, y + 3));
        g.draw(new Line2D.Double(x - 3, y + 3, x + 3, y - 3));
    }

    /** Marks a point of a guide with a small dot. */
    public static void paintPoint(Graphics2D g, double x, double y) {
        g.fill(new Ellipse2D.Double(x - 2, y - 2, 4, 4));
    }
}
