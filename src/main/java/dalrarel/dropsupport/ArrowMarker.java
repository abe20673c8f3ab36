package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * An arrow head drawn on an edge path at a given point and direction (not at an end of the
 * path), as an open chevron of the given length and half width.
 */
public class ArrowMarker {
    private final double length;
    private final double halfWidth;

    public ArrowMarker(double length, double halfWidth) {
        this.length = length;
        this.halfWidth = halfWidth;
    }

    /** Draws the chevron with its tip at (x, y), pointing in the direction (dx, dy). */
    public void paint(Graphics2D g, double x, double y, double dx, double dy) {
        double d = Math.sqrt(dx * dx + dy * dy);
        // A zero direction has no heading; nothing is drawn.
        if (d == 0) {
            return;
        }
        double ux = dx / d;
        double uy = dy / d;
        double bx = x - ux * length;
        double by = y - uy * length;
        GeneralPath p = new GeneralPath();
        // (-uy, ux) is perpendicular to the direction. For tip (0, 0), direction (1, 0), length 10
        // and half width 4, the ends are (-10, 4) and (-10, -4).
        p.moveTo((float) (bx - uy * halfWidth), (float) (by + ux * halfWidth));
        p.lineTo((float) x, (float) y);
        p.lineTo((float) (bx + uy * halfWidth), (float) (by - ux * halfWidth));
        g.draw(p);
    }
}
