package dalrarel.graph.util;

/**
 * Decides whether an object counts as visible, e.g. for painting or hit tests.
 */
public interface VisibilityFilter {
    /**
     * FilterIterator calls this once per element, in source order.
     */
    boolean isObjectVisible(Object o);
}
