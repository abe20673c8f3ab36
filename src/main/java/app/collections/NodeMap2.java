package app.collections;

/**
 * Provides a value for a key, typically a node or an edge.
 */
public interface NodeMap2 {
    Object get(Object key);

    /**
     * SegmentRouter calls getInt with the graph itself as the key.
     */
    int getInt(Object key);

    double getDouble(Object key);

    boolean getBool(Object key);
}
