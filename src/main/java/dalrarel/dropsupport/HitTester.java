package dalrarel.dropsupport;

import java.awt.geom.GeneralPath;

/**
 * The hit tests that realizers delegate to.
 */
public final class HitTester {
    private HitTester() {
    }

    /** Hit test of an edge drawn along a path through its bends. */
    public interface Edge {
        /**
         * Takes the same arguments as locateSegment below, whose result of 0 marks a point on no
         * segment.
         */
        boolean isHit(EdgeRealizer realizer, Snapshot bends, GeneralPath geometry, double x, double y);

        /** The 1-based number of the path segment at the point, 0 when no segment is there. */
        int locateSegment(EdgeRealizer realizer, Snapshot bends, GeneralPath geometry, double x, double y);
    }
}
