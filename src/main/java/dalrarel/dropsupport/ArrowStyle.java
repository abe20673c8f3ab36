package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * The arrow at an end of an edge. The edge path is shortened by the arrow's length, so the line
 * ends at the arrow's base and the tip touches the node border; the radius cuts the line a little
 * more where a thick line would show beside the arrow.
 */
public class ArrowStyle {
    /**
     * Length 0 makes paintArrow draw nothing.
     */
    public static final ArrowStyle NONE = new ArrowStyle(0, 0, 0);
    /** A filled triangle, 12 long and 8 wide. */
    public static final ArrowStyle STANDARD = new ArrowStyle(12, 4, 0);

    private final double length;
    private final double halfWidth;
    private final double radius;

    /**
     * Protected, so subclasses can add styles with their own sizes.
     */
    protected ArrowStyle(double length, double halfWidth, double radius) {
        this.length = length;
        this.halfWidth = halfWidth;
        this.radius = radius;
    }

    public double getLength() {
        return length;
    }

    public double getRadius() {
        return radius;
    }

    /**
     * Paints the arrow with its tip at (x, y), pointing in the direction (dx, dy), with the
     * context's current paint.
     */
    public void paintArrow(Graphics2D g, double x, double y, double dx, double dy) {
        double d = Math.sqrt(dx * dx + dy * dy);
        // A style of zero length, or a zero direction, draws nothing.
        if (length <= 0 || d == 0) {
            return;
        }
        double ux = dx / d;
        double uy = dy / d;
        double bx = x - ux * length;
        double by = y - uy * length;
        GeneralPath p = new GeneralPath();
        // The tip first, then the two base corners. For tip (0, 0), direction (0, 1) and STANDARD,
        // the corners are (-4, -12) and (4, -12).
        p.moveTo((float) x, (float) y);
        p.lineTo((float) (bx - uy * halfWidth), (float) (by + ux * halfWidth));
        p.lineTo((float) (bx + uy * halfWidth), (float) (by - ux * halfWidth));
        p.closePath();
        g.fill(p);
    }
}
