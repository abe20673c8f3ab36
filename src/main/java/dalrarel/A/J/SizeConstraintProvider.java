package dalrarel.A.J;

import dalrarel.dropsupport.NodeRealizer;
import dalrarel.graph.geom.Size;

/**
 * The size limits of one realizer, as its configuration gives them.
 */
public class SizeConstraintProvider {
    private final NodeRealizer realizer;
    private final HA._K minimum;
    private final HA._L maximum;

    /**
     * Either contract may be null; the getters then fall back to no limit.
     */
    public SizeConstraintProvider(NodeRealizer realizer, HA._K minimum, HA._L maximum) {
        this.realizer = realizer;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /** The smallest size; 0 by 0 when the configuration sets none. */
    public Size getMinimumSize() {
        // The configuration is asked anew on each call; nothing is cached.
        return minimum != null ? minimum.getMinimumSize(realizer) : new Size(0, 0);
    }

    /** The largest size; unbounded when the configuration sets none. */
    public Size getMaximumSize() {
        return maximum != null ? maximum.getMaximumSize(realizer) : new Size(Double.MAX_VALUE, Double.MAX_VALUE);
    }
}
