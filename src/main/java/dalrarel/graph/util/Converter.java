/*
 * Wraps plain values in ElementFilter providers. A constant value is returned for every key; a
 * layering becomes a lookup from node to layer index, built once when the provider is made;
 * another provider is read through on each call.
 */
package dalrarel.graph.util;

import java.util.HashMap;
import java.util.Map;

import app.collections.EdgeBend;
import app.collections.NodeMap2;
import dalrarel.core.util.ElementFilter;
import layout.partition.Layering;

/**
 * Builds data providers from plain values.
 */
public class Converter {
    private Converter() {
    }

    /** A provider that gives the same value for every key. */
    public static NodeMap2 convert(final Object value) {
        return new ElementFilter() {
            public Object get(Object key) {
                return value;
            }

            public int getInt(Object key) {
                // The value must be a Number here, or the cast throws ClassCastException; a null
                // value throws NullPointerException.
                return ((Number) value).intValue();
            }

            public double getDouble(Object key) {
                return ((Number) value).doubleValue();
            }

            public boolean getBool(Object key) {
                // The value must be a Boolean here, or the cast throws.
                return ((Boolean) value).booleanValue();
            }
        };
    }

    public static NodeMap2 constant(Object value) {
        return convert(value);
    }

    /** A provider that gives the index of the layer of each node of the layering (-1 for others). */
    public static NodeMap2 layerIdProvider(Layering layering) {
        final Map layerOf = new HashMap();
        for (int i = 0; i < layering.size(); i++) {
            // A node listed in more than one layer keeps the highest index, because later layers
            // overwrite earlier ones.
            for (EdgeBend c = layering.getLayer(i).getNodes().firstNode(); c != null; c = c.next()) {
                layerOf.put(c.getValue(), new Integer(i));
            }
        }
        return new ElementFilter() {
            public Object get(Object node) {
                return layerOf.get(node);
            }

            public int getInt(Object node) {
                Integer layer = (Integer) layerOf.get(node);
                // Nodes outside the layering give -1 here, while get returns null for them.
                return layer == null ? -1 : layer.intValue();
            }
        };
    }

    /** A graph data provider whose value is the partition grid. */
    public static NodeMap2 toNodeMap(dalrarel.layout.pairs.Grid grid) {
        // The grid itself is returned for every key, as with convert.
        return convert(grid);
    }

    public static NodeMap2 toDataProvider(dalrarel.layout.pairs.Grid grid) {
        return convert(grid);
    }

    public static NodeMap2 wrap(dalrarel.layout.pairs.Grid grid) {
        return convert(grid);
    }

    /** A provider that reads through to the given one. */
    public static NodeMap2 asNodeMap(final NodeMap2 provider) {
        // Every call reads the given provider, so later changes in it show through.
        return new ElementFilter() {
            public Object get(Object key) {
                return provider.get(key);
            }

            public int getInt(Object key) {
                return provider.getInt(key);
            }

            public double getDouble(Object key) {
                return provider.getDouble(key);
            }

            public boolean getBool(Object key) {
                return provider.getBool(key);
            }
        };
    }

    public static NodeMap2 wrap(NodeMap2 provider) {
        return asNodeMap(provider);
    }
}
