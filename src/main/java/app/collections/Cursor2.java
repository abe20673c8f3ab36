package app.collections;

/**
 * A cursor over a sequence: it points at one element, or at none when it has run off either end.
 */
public interface Cursor2 {
    boolean ok();

    /**
     * Only call while ok() holds; stepping past either end leaves ok() false.
     */
    void next();

    void prev();

    void toFirst();

    void toLast();

    int size();

    /**
     * Null or failing once off an end, depending on the implementation.
     */
    Object current();
}
