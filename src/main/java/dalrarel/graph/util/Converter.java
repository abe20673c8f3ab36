package dalrarel.graph.util;

import app.collections.NodeMap2;
import dalrarel.core.util.ElementFilter;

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
                return ((Number) value).intValue();
            }

            public double getDouble(Object key) {
                return ((Number) value).doubleValue();
            }

            public boolean getBool(Object key) {
                return ((Boolean) value).booleanValue();
            }
        };
    }

    public static NodeMap2 constant(Object value) {
        return convert(value);
    }
}
