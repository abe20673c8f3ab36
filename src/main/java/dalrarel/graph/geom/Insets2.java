package dalrarel.graph.geom;

import java.awt.Insets;

/**
 * Immutable margins, in the order of java.awt.Insets: top, left, bottom, right.
 */
public class Insets2 {
    public final double top;
    public final double left;
    public final double bottom;
    public final double right;

    public Insets2(double top, double left, double bottom, double right) {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }

    /**
     * The int fields of java.awt.Insets widen to double exactly.
     */
    public Insets2(Insets insets) {
        this(insets.top, insets.left, insets.bottom, insets.right);
    }

    /**
     * Converts an Insets2 or a java.awt.Insets; null gives null.
     */
    public static Insets2 of(Object o) {
        // The cast leaves null as null. Any type other than Insets2 or java.awt.Insets throws
        // ClassCastException below.
        if (o == null || o instanceof Insets2) {
            return (Insets2) o;
        }
        return new Insets2((Insets) o);
    }

    /** Same as {@link #of(Object)}. */
    public static Insets2 from(Object o) {
        return of(o);
    }

    public String toString() {
        return "[top=" + top + ", left=" + left + ", bottom=" + bottom + ", right=" + right + "]";
    }
}
