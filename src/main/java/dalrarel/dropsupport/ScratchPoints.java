package dalrarel.dropsupport;

import java.awt.geom.Point2D;

/**
 * A per-thread scratch point for the path building code; a caller uses it only until it returns.
 */
final class ScratchPoints {
    /**
     * One instance per thread, made on first use, so threads never share the point.
     */
    private static final ThreadLocal INSTANCE = new ThreadLocal() {
        protected Object initialValue() {
            return new ScratchPoints();
        }
    };

    final Point2D.Double point = new Point2D.Double();

    private ScratchPoints() {
    }

    static ScratchPoints get() {
        return (ScratchPoints) INSTANCE.get();
    }
}
