package dalrarel.graph.util;

import app.collections.NodeMap;
import app.collections.NodeMap2;

/**
 * A node map laid over a provider: a key that has a value (not null) in the map reads it from
 * there, any other key reads the provider below. Writes go to the map.
 */
public class MappedNodeMap implements NodeMap {
    private final NodeMap map;
    private final NodeMap2 below;

    public MappedNodeMap(NodeMap map, NodeMap2 below) {
        this.map = map;
        this.below = below;
    }

    private NodeMap2 source(Object key) {
        return map.get(key) != null || below == null ? (NodeMap2) map : below;
    }

    public Object get(Object key) {
        return source(key).get(key);
    }

    public int getInt(Object key) {
        return source(key).getInt(key);
    }

    public double getDouble(Object key) {
        return source(key).getDouble(key);
    }

    public boolean getBool(Object key) {
        return source(key).getBool(key);
    }

    public void set(Object key, Object value) {
        map.set(key, value);
    }

    public void setInt(Object key, int value) {
        map.setInt(key, value);
    }

    public void setDouble(Object key, double value) {
        map.setDouble(key, value);
    }

    public void setBool(Object key, boolean value) {
        map.setBool(key, value);
    }
}
