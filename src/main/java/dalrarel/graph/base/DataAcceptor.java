package dalrarel.graph.base;

/**
 * Accepts a value for a key, typically a node or an edge.
 */
public interface DataAcceptor {
    void set(Object key, Object value);

    void setInt(Object key, int value);

    void setDouble(Object key, double value);

    void setBool(Object key, boolean value);
}
