package app.collections;

/**
 * A cursor over edges. {@link #cyclicNext()} wraps from the last edge to the first.
 */
public interface EdgeCursor extends Cursor2 {
    Edge edge();

    Edge current();

    /**
     * In the cursors of this package, the same test as ok().
     */
    boolean valid();

    void cyclicNext();

    void step();
}
