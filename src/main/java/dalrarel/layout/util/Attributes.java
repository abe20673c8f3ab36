package dalrarel.layout.util;

import java.util.Arrays;

/**
 * A key made of several values: two keys are equal when their values are equal one by one, so
 * the key can stand for a combination (a group id at a node, a node with a flag) in a hash map.
 */
public class Attributes {
    private final Object[] values;

    public Attributes(Object first, Object second) {
        this.values = new Object[] {first, second};
    }

    /**
     * The array is taken without a copy; the callers here pass fresh arrays.
     */
    private Attributes(Object[] values) {
        this.values = values;
    }

    /** The key of a value with a flag, such as a node and its direction. */
    public static Object createKey(Object value, Boolean flag) {
        return new Attributes(value, flag);
    }

    /** The key of an ordered pair of values with a flag. */
    public static Object createPairKey(Object first, Object second, Boolean flag) {
        // A pair key holds three values, so it never equals a two-value key.
        return new Attributes(new Object[] {first, second, flag});
    }

    public boolean equals(Object o) {
        // Values are compared with equals one by one; null values are allowed.
        return o instanceof Attributes && Arrays.equals(values, ((Attributes) o).values);
    }

    public int hashCode() {
        // Follows the same values as equals, so equal keys hash alike.
        return Arrays.hashCode(values);
    }

    public String toString() {
        return Arrays.toString(values);
    }
}
