/*
 * Builds maps that hold values for nodes, edges or any key, in two kinds. MapData keeps values in
 * a java.util.Map keyed by the object itself. ArrayData keeps them in the caller's array, looked
 * up by the key's GraphObject index. The factory methods differ only in their declared return type
 * and array component type: each hashed one gets a new HashMap, and each array one wraps the given
 * array, so writes land in the caller's array. Both classes implement NodeMap and EdgeData, so one
 * instance can serve nodes and edges alike.
 */
package dalrarel.graph.util;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

import app.collections.EdgeData;
import app.collections.IntDataMap;
import app.collections.NodeMap;
import dalrarel.lib.base.GraphObject;

/**
 * Makes node, edge and data maps: hashed maps for any key, and maps over arrays that are indexed
 * by the index of a node or an edge.
 */
public class DataMapFactory {
    private DataMapFactory() {
    }

    public static NodeMap createNodeMap() {
        return new MapData(new HashMap());
    }

    public static EdgeData createEdgeMap() {
        return new MapData(new HashMap());
    }

    public static EdgeData createEdgeData() {
        return createEdgeMap();
    }

    public static IntDataMap createDataMap() {
        return new MapData(new HashMap());
    }

    public static IntDataMap create() {
        return createDataMap();
    }

    public static IntDataMap createIntDataMap() {
        return createDataMap();
    }

    public static IntDataMap createBoolMap() {
        return createDataMap();
    }

    /** A hashed map that serves as node map, edge map or data map. */
    public static MapData createMap() {
        return new MapData(new HashMap());
    }

    /** A map that reads and writes through the given map. */
    public static MapData fromMap(Map map) {
        return new MapData(map);
    }

    public static NodeMap createNodeMap(int[] values) {
        return new ArrayData(values);
    }

    public static NodeMap createIntMap(int[] values) {
        return new ArrayData(values);
    }

    public static NodeMap createNodeMap(double[] values) {
        return new ArrayData(values);
    }

    public static NodeMap createDoubleMap(double[] values) {
        return new ArrayData(values);
    }

    public static NodeMap createNodeMap(boolean[] values) {
        return new ArrayData(values);
    }

    public static NodeMap wrapNodeFlags(boolean[] values) {
        return new ArrayData(values);
    }

    public static NodeMap createNodeMap(Object[] values) {
        return new ArrayData(values);
    }

    public static EdgeData createEdgeMap(int[] values) {
        return new ArrayData(values);
    }

    public static EdgeData create(int[] values) {
        return new ArrayData(values);
    }

    public static EdgeData createEdgeMap(double[] values) {
        return new ArrayData(values);
    }

    public static EdgeData createEdgeMap(boolean[] values) {
        return new ArrayData(values);
    }

    public static EdgeData wrapEdgeFlags(boolean[] values) {
        return new ArrayData(values);
    }

    public static EdgeData createMap(boolean[] values) {
        return new ArrayData(values);
    }

    /**
     * A map held in a java.util.Map. A missing key reads as null, 0 or false.
     */
    public static class MapData implements NodeMap, EdgeData {
        private final Map map;

        MapData(Map map) {
            this.map = map;
        }

        public Object get(Object key) {
            return map.get(key);
        }

        public int getInt(Object key) {
            Object v = map.get(key);
            // A stored value must be a Number or this throws ClassCastException; a stored Double
            // 2.7 reads as int 2, because intValue truncates.
            return v == null ? 0 : ((Number) v).intValue();
        }

        public double getDouble(Object key) {
            Object v = map.get(key);
            return v == null ? 0 : ((Number) v).doubleValue();
        }

        public boolean getBool(Object key) {
            Object v = map.get(key);
            // A stored value that is not a Boolean throws ClassCastException.
            return v != null && ((Boolean) v).booleanValue();
        }

        public void set(Object key, Object value) {
            map.put(key, value);
        }

        public void setInt(Object key, int value) {
            // Values are stored boxed, so the typed getters can cross types: after setDouble(k,
            // 3.9), getInt(k) returns 3.
            map.put(key, Integer.valueOf(value));
        }

        public void setDouble(Object key, double value) {
            map.put(key, Double.valueOf(value));
        }

        public void setBool(Object key, boolean value) {
            map.put(key, Boolean.valueOf(value));
        }
    }

    /**
     * A map over an array of any component type, indexed by the index of the node or edge key.
     */
    static class ArrayData implements NodeMap, EdgeData {
        private final Object array;

        ArrayData(Object array) {
            this.array = array;
        }

        /**
         * Every key of an array map must be a GraphObject whose index lies inside the array.
         * Otherwise the lookup throws ClassCastException or ArrayIndexOutOfBoundsException.
         */
        private static int at(Object key) {
            return ((GraphObject) key).index();
        }

        public Object get(Object key) {
            // Primitive elements come back boxed; an int[] element 5 returns as Integer 5.
            return Array.get(array, at(key));
        }

        public int getInt(Object key) {
            // Array.getInt widens smaller primitive types, but on a double[] or boolean[] it
            // throws IllegalArgumentException.
            return Array.getInt(array, at(key));
        }

        public double getDouble(Object key) {
            // Both int[] and double[] arrays read here, since int widens to double; an int element
            // 4 returns 4.0.
            return Array.getDouble(array, at(key));
        }

        public boolean getBool(Object key) {
            return Array.getBoolean(array, at(key));
        }

        public void set(Object key, Object value) {
            // For primitive arrays the value is unboxed and widened where possible. An Integer
            // stored into a double[] works, while a Double into an int[], or a null into any
            // primitive array, throws IllegalArgumentException.
            Array.set(array, at(key), value);
        }

        public void setInt(Object key, int value) {
            Array.setInt(array, at(key), value);
        }

        public void setDouble(Object key, double value) {
            Array.setDouble(array, at(key), value);
        }

        public void setBool(Object key, boolean value) {
            Array.setBoolean(array, at(key), value);
        }
    }
}
