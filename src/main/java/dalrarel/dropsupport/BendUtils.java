package dalrarel.dropsupport;

import dalrarel.graph.geom.Point2;

/**
 * Tidies the bends of an edge.
 */
public final class BendUtils {
    /** How far off a line a coordinate may be and still count as on it. */
    private static final double EPSILON = 2;

    private BendUtils() {
    }

    /**
     * Makes nearly horizontal or vertical segments exact: a bend whose x (or y) is within 2 of
     * that of the point before it (the source end for the first bend) takes that point's x (or y).
     */
    public static void alignBends(EdgeRealizer er) {
        NodeRealizer s = er.getSourceRealizer();
        double px = er.getSourcePort().getX(s);
        double py = er.getSourcePort().getY(s);
        for (BendCursor bc = er.bends(); bc.ok(); bc.next()) {
            Bend b = bc.bend();
            // Each bend is compared with the previous point after that point was aligned, so
            // snapping can chain. With the source at x 100 and bends at 101 and 101.8, both become
            // 100.
            double x = Math.abs(b.getX() - px) < EPSILON ? px : b.getX();
            double y = Math.abs(b.getY() - py) < EPSILON ? py : b.getY();
            // setLocation, and with it the dirty mark, happens only when a coordinate changes.
            if (x != b.getX() || y != b.getY()) {
                b.setLocation(x, y);
            }
            px = x;
            py = y;
        }
    }

    /**
     * Removes the inner bends: bends that lie on the straight line between their neighbours
     * (the ends for the first and last bend), so that the path stays the same.
     */
    public static void removeInnerBends(EdgeRealizer er) {
        boolean removed = true;
        // The bend count never drops below the realizer's minimum.
        while (removed && er.bendCount() > er.getMinBendCount()) {
            removed = false;
            for (int i = 0; i < er.bendCount() && er.bendCount() > er.getMinBendCount(); i++) {
                Point2 a = i == 0 ? sourceEnd(er) : er.getBend(i - 1).getLocation();
                Point2 c = i == er.bendCount() - 1 ? targetEnd(er) : er.getBend(i + 1).getLocation();
                Bend b = er.getBend(i);
                // cross is twice the area of triangle a-b-c; divided by the length of a-c, it
                // gives the distance of b from that line.
                double cross = (b.getX() - a.x) * (c.y - a.y) - (b.getY() - a.y) * (c.x - a.x);
                double length = Math.hypot(c.x - a.x, c.y - a.y);
                // Both dot products at least 0 means b projects onto the segment a-c, so a bend
                // beyond an end stays even when it lies on the line.
                boolean between = (b.getX() - a.x) * (c.x - a.x) + (b.getY() - a.y) * (c.y - a.y) >= 0
                        && (b.getX() - c.x) * (a.x - c.x) + (b.getY() - c.y) * (a.y - c.y) >= 0;
                // When a and c coincide, only a bend at that same point counts as inner.
                if (between && (length == 0 ? b.getLocation().equals(a) : Math.abs(cross) / length < 1.0e-6)) {
                    er.removeBend(b);
                    removed = true;
                    // Removing a bend shifts the indices, so the scan starts over.
                    break;
                }
            }
        }
    }

    private static Point2 sourceEnd(EdgeRealizer er) {
        NodeRealizer s = er.getSourceRealizer();
        return new Point2(er.getSourcePort().getX(s), er.getSourcePort().getY(s));
    }

    private static Point2 targetEnd(EdgeRealizer er) {
        NodeRealizer t = er.getTargetRealizer();
        return new Point2(er.getTargetPort().getX(t), er.getTargetPort().getY(t));
    }
}
