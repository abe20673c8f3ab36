package dalrarel.editor;

/** Compares option values. */
public final class ValueComparison {
    private ValueComparison() {
    }

    /** True when the values differ: one is null and the other not, or they are not equal. */
    public static boolean differs(Object a, Object b) {
        // Two nulls count as equal; otherwise a's equals decides.
        return a == null ? b != null : !a.equals(b);
    }
}
