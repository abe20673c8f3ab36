package dalrarel.graph.geom;

/**
 * A cursor over a sequence of segments, such as the segments of an {@link EdgePath}.
 */
public interface LabelPositionCursor {
    /** Whether the cursor is on a segment. */
    boolean ok();

    /** Moves to the next segment. */
    void next();

    /** The segment under the cursor. */
    Segment segment();

    /** The segment under the cursor, as an Object. */
    Object current();
}
