package dalrarel.graph.util;

import app.collections.EdgeData;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.base.DataAcceptor;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * A map laid over another: a key reads its own value if it has one that is not null, else the
 * value of the map below. Writes go to the own values only. Keys may be nodes or edges.
 */
public class MappedNodeMap implements NodeMap, EdgeData {
    private final NodeMap values;
    private final NodeMap2 base;
    private LayoutGraph graph;
    private Object key;

    /** A map with the given own values over base (base may be null). */
    public MappedNodeMap(NodeMap values, NodeMap2 base) {
        // values must not be null; base may be.
        this.values = values;
        this.base = base;
    }

    /** A view of the provider registered under key (none: every key reads null). */
    public static MappedNodeMap of(LayoutGraph graph, Object key) {
        return new MappedNodeMap(DataMapFactory.createMap(), graph.getDataProvider(key));
    }

    /**
     * A writable map over the provider registered under key, registered in its place until
     * {@link #dispose()} puts the original back.
     */
    public static MappedNodeMap create(LayoutGraph graph, Object key) {
        MappedNodeMap map = of(graph, key);
        map.graph = graph;
        map.key = key;
        // Reading through base keeps the previous provider's values visible while this map holds
        // its key.
        graph.addDataProvider(key, map);
        return map;
    }

    /** Undoes the registration of {@link #create}. */
    public void dispose() {
        // A second call does nothing, and so does a call on a map made by of, since graph is null
        // then.
        if (graph != null) {
            if (base != null) {
                // Puts back the provider found at creation; if there was none, the key is left
                // unregistered.
                graph.addDataProvider(key, base);
            } else {
                graph.removeDataProvider(key);
            }
            graph = null;
        }
    }

    public NodeMap2 asProvider() {
        return this;
    }

    public DataAcceptor asAcceptor() {
        return this;
    }

    public Object get(Object k) {
        // Only null falls through: an own 0, false or other value shadows base.
        Object v = values.get(k);
        if (v == null && base != null) {
            return base.get(k);
        }
        return v;
    }

    public int getInt(Object k) {
        Object v = values.get(k);
        if (v == null) {
            return base == null ? 0 : base.getInt(k);
        }
        // An own value that is not a Number throws ClassCastException.
        return ((Number) v).intValue();
    }

    public double getDouble(Object k) {
        Object v = values.get(k);
        if (v == null) {
            return base == null ? 0 : base.getDouble(k);
        }
        return ((Number) v).doubleValue();
    }

    public boolean getBool(Object k) {
        Object v = values.get(k);
        if (v == null) {
            return base != null && base.getBool(k);
        }
        return ((Boolean) v).booleanValue();
    }

    public void set(Object k, Object value) {
        values.set(k, value);
    }

    public void setInt(Object k, int value) {
        values.setInt(k, value);
    }

    public void setDouble(Object k, double value) {
        values.setDouble(k, value);
    }

    public void setBool(Object k, boolean value) {
        values.setBool(k, value);
    }
}
