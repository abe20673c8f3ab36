package dalrarel.A.J;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import dalrarel.dropsupport.PortDecorator;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.Point2;

/**
 * What a node port does when its configuration has no implementation of a contract: it is a
 * 6 by 6 square at its centre, painted dark grey through a {@link PortDecorator}, which marks
 * the port when it is selected.
 */
class PortDefaults {
    static final double SIZE = 6;

    /**
     * One decorator is made per instance and reused for every port this instance paints.
     */
    private final RA._E painter = new PortDecorator(new RA._E() {
        public void paint(RA port, Graphics2D g) {
            NodeRectangle b = port.getBounds();
            g.setColor(Color.darkGray);
            g.fill(new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight()));
        }
    });

    NodeRectangle computeBounds(RA port) {
        Point2 c = port.getCenter();
        // For example, a centre of (10, 20) gives a box from (7, 17) to (13, 23).
        return new NodeRectangle(c.x - SIZE / 2, c.y - SIZE / 2, SIZE, SIZE);
    }

    boolean contains(RA port, double x, double y) {
        return port.getBounds().contains(x, y);
    }

    /**
     * Finds where the segment from (x1, y1) to (x2, y2) crosses the border of the port's bounds,
     * when one end lies inside and the other outside; false otherwise.
     */
    boolean intersects(RA port, double x1, double y1, double x2, double y2, Point2D result) {
        NodeRectangle b = port.getBounds();
        boolean in1 = b.contains(x1, y1);
        // When both ends are inside, or both are outside, the result is false. This holds even if
        // the segment passes through the box.
        if (in1 == b.contains(x2, y2)) {
            return false;
        }
        // (ix, iy) is the inner end; (dx, dy) points from it to the outer end.
        double ix = in1 ? x1 : x2;
        double iy = in1 ? y1 : y2;
        double dx = (in1 ? x2 : x1) - ix;
        double dy = (in1 ? y2 : y1) - iy;
        // the smallest step along the segment that leaves the box on one of the axes
        double t = 1;
        // The sign picks the wall, and t is the fraction of the segment up to it. For example,
        // inner (0, 0), outer (10, 0) and a right wall at 3 give t = 0.3 and the point (3, 0).
        if (dx > 0) {
            t = Math.min(t, (b.getX() + b.getWidth() - ix) / dx);
        } else if (dx < 0) {
            t = Math.min(t, (b.getX() - ix) / dx);
        }
        if (dy > 0) {
            t = Math.min(t, (b.getY() + b.getHeight() - iy) / dy);
        } else if (dy < 0) {
            t = Math.min(t, (b.getY() - iy) / dy);
        }
        // Because t is at most 1, the result always lies on the segment.
        result.setLocation(ix + t * dx, iy + t * dy);
        return true;
    }

    void paint(RA port, Graphics2D g) {
        painter.paint(port, g);
    }

    /** Moves the port's centre to the centre of the rectangle; the size stays. */
    void setBounds(RA port, Rectangle2D bounds) {
        RA.setCenter(port, bounds.getCenterX(), bounds.getCenterY());
    }
}
