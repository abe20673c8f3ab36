/*
 * Yields only the source elements the filter accepts, by looking one element ahead. The
 * constructor and each next() pull from the source until an accepted element turns up, and hold it
 * with a flag until it is returned.
 */
package dalrarel.graph.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over the elements of another iterator that a {@link VisibilityFilter} accepts, in
 * their order.
 */
public class FilterIterator implements Iterator {
    private final Iterator source;
    private final VisibilityFilter filter;
    private Object next;
    private boolean hasNext;

    public FilterIterator(Iterator source, VisibilityFilter filter) {
        this.source = source;
        this.filter = filter;
        // The first accepted element is sought here, so the filter already runs before any hasNext
        // call.
        advance();
    }

    private void advance() {
        hasNext = false;
        while (source.hasNext()) {
            Object o = source.next();
            if (filter.isObjectVisible(o)) {
                next = o;
                hasNext = true;
                return;
            }
        }
        // Once the source runs dry, the held element is dropped and hasNext stays false from then
        // on.
        next = null;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public Object next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        Object result = next;
        advance();
        return result;
    }
}
