package dalrarel.dropsupport;

import java.awt.geom.Point2D;

import dalrarel.graph.geom.Point2;

/**
 * A snap result: a way to move the mouse point onto something (a snap line, a grid, an axis)
 * with a weight that ranks it among the others. {@link LabelStrategy#applySnapResults} lets the
 * results snap in the order of their weights; each may only snap an axis that is still free.
 * Snap status bits: 1 the x axis is snapped, 2 the y axis.
 */
public class Intersection {
    /** No snap at all. */
    public static final Intersection NONE = new Intersection(0);

    private final double weight;
    private final Highlight highlight;
    private final boolean xAxis;
    private final double coordinate;
    private final Object tag;
    // whether the result moves an axis to its coordinate; false for results that override snapPoint
    private final boolean axisSnap;

    /** A result that snaps nothing itself; subclasses override {@link #snapPoint}. */
    public Intersection(double weight) {
        // Without axisSnap, snapPoint returns the status unchanged and collidesWith is false, so a
        // subclass must override them to take part.
        this(weight, null, false, 0, null, false);
    }

    /** A result with the given guide; subclasses override {@link #snapPoint} and {@link #collidesWith}. */
    public Intersection(int weight, Highlight highlight) {
        this(weight, highlight, false, 0, null, false);
    }

    Intersection(double weight, Highlight highlight, boolean xAxis, double coordinate, Object tag, boolean axisSnap) {
        this.weight = weight;
        this.highlight = highlight;
        this.xAxis = xAxis;
        this.coordinate = coordinate;
        this.tag = tag;
        this.axisSnap = axisSnap;
    }

    /** Moves the x (xAxis) or y coordinate of the point to the coordinate; the line is the guide. */
    public static Intersection create(double weight, LabelCandidate line, boolean xAxis, double coordinate) {
        return new Intersection(weight, line, xAxis, coordinate, null, true);
    }

    /** As {@link #create}, with a tag: of the results with one tag at most one snaps. */
    public static Intersection createWithTag(double weight, Highlight guide, boolean xAxis, double coordinate,
            Object tag) {
        return new Intersection(weight, guide, xAxis, coordinate, tag, true);
    }

    public double getWeight() {
        return weight;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Snaps the point pos (the mouse point now, as snapped so far) and returns the new snap status;
     * the status tells which axes were snapped before.
     */
    public byte snapPoint(Point2 now, Point2D.Double pos, byte snapStatus) {
        if (!axisSnap) {
            return snapStatus;
        }
        // The coordinate is written whatever the status says; the caller keeps it only for an axis
        // that was still free.
        if (xAxis) {
            pos.x = coordinate;
            // Bit 1 is x and bit 2 is y: a status of 2 becomes 3 once x snaps too.
            return (byte) (snapStatus | 1);
        }
        pos.y = coordinate;
        return (byte) (snapStatus | 2);
    }

    /** Whether the final snapped point lies on this result, so that its guide is shown. */
    public boolean collidesWith(Point2 now, Point2 candidate, byte snapStatus) {
        if (!axisSnap) {
            return false;
        }
        // A tolerance is used rather than equality. A result whose coordinate matches the one
        // another result snapped to also counts as hit, so its guide shows as well.
        return Math.abs((xAxis ? candidate.x : candidate.y) - coordinate) < 1.0e-6;
    }

    /** The guide to show for the snapped mouse point; null for none. */
    public Highlight createHighlight(LabelStrategy strategy, Point2 mouse) {
        return highlight;
    }

    /**
     * An axis result whose guide is made for the snapped mouse point by {@link #createHighlight}.
     */
    public static class SnapHintVariant extends Intersection {
        public SnapHintVariant(double weight, Highlight guide, boolean xAxis, double coordinate, Object tag) {
            super(weight, guide, xAxis, coordinate, tag, true);
        }
    }
}
