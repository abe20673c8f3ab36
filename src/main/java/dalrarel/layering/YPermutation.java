package dalrarel.layering;

/**
 * An edge order by the index of one end in its layer: 0 by target, 1 by source.
 */
public class YPermutation extends LayerOrder.IndexComparator {
    /**
     * Only end 1 passes true; every other value compares like 0.
     */
    public YPermutation(int[] order, byte end) {
        super(order, end == 1);
    }
}
