package dalrarel.A.J;

import dalrarel.graph.geom.Point2;

/**
 * Where a node port lies: an offset that its model ({@link #getStrategy}) turns into a point.
 */
public class Locator {
    private final PortLocationModel strategy;
    private final Point2 offset;

    /**
     * The offset is kept as given, not copied. What it means depends on the strategy.
     */
    public Locator(PortLocationModel strategy, Point2 offset) {
        this.strategy = strategy;
        this.offset = offset;
    }

    /** A locator of the centre-offset model. */
    public Locator(double dx, double dy) {
        // The offset is measured from the owner node's centre, so (0, 0) puts the port there.
        this(PortLocationModel.CENTER_OFFSET, new Point2(dx, dy));
    }

    public PortLocationModel getStrategy() {
        return strategy;
    }

    public Point2 getOffset() {
        return offset;
    }
}
