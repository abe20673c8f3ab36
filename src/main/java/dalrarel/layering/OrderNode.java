package dalrarel.layering;

/**
 * An edge order by the index of one end in its layer: {@link #BY_SOURCE} or {@link #BY_TARGET}.
 */
public class OrderNode extends LayerOrder.IndexComparator {
    public static final byte BY_TARGET = 5;
    public static final byte BY_SOURCE = 6;

    public OrderNode(int[] order, byte end) {
        // Any value other than BY_SOURCE orders by target.
        super(order, end == BY_SOURCE);
    }
}
