package dalrarel.graph.geom;

/**
 * A cursor over a sequence of points.
 */
public interface PointCursor {
    /** Whether the cursor is on a point. */
    boolean ok();

    /** Moves to the next point. */
    void next();

    /** The point under the cursor. */
    Point2 point();

    /** Same as {@link #point()}. */
    Point2 current();
}
