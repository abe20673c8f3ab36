/*
 * Turns plain collections into node or edge cursors by first filling a new node or edge list from
 * them. It also turns any cursor into a java.util.Iterator that reads from the cursor itself and
 * moves it forward.
 */
package dalrarel.graph.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import app.collections.Cursor2;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.NodeCursor;
import app.collections.NodeList;

/**
 * Cursors over collections, and iterators over cursors.
 */
public class Cursors {
    private Cursors() {
    }

    public static NodeCursor nodeCursor(Collection nodes) {
        // The cursor runs over a new NodeList built from the collection's iterator, not over the
        // collection itself.
        return new NodeList(nodes.iterator()).nodes();
    }

    public static EdgeCursor edgeCursor(Collection edges) {
        EdgeList list = new EdgeList();
        list.addAll(edges);
        return list.edges();
    }

    /** An iterator over the elements from the cursor's position on. */
    public static Iterator toIterator(final Cursor2 cursor) {
        return new Iterator() {
            public boolean hasNext() {
                return cursor.ok();
            }

            // The iterator and the caller share one cursor, so each call here moves the caller's
            // cursor on by one element.
            public Object next() {
                if (!cursor.ok()) {
                    throw new NoSuchElementException();
                }
                Object o = cursor.current();
                cursor.next();
                return o;
            }
        };
    }
}
