package app.collections;

import java.util.Iterator;

/**
 * Read access to a graph: its nodes and its registered data providers.
 */
public interface Graph {
    Iterator nodeObjects();

    /**
     * In GraphFlags, null when no provider is registered for the key.
     */
    NodeMap2 getDataProvider(Object key);
}
