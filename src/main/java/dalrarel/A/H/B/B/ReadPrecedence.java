package dalrarel.A.H.B.B;

/** When the data of a key is read among the data of one element: FIRST, DEFAULT or LAST. */
public final class ReadPrecedence implements Comparable {
    /**
     * Compared by order, FIRST < DEFAULT < LAST. Only these three instances exist, so equality is
     * identity.
     */
    public static final ReadPrecedence FIRST = new ReadPrecedence(0);
    public static final ReadPrecedence DEFAULT = new ReadPrecedence(1);
    public static final ReadPrecedence LAST = new ReadPrecedence(2);

    private final int order;

    private ReadPrecedence(int order) {
        this.order = order;
    }

    public int compareTo(Object o) {
        return Integer.compare(order, ((ReadPrecedence) o).order);
    }
}
