package dalrarel.dropsupport;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Finds the crossing-bridge calculator that applies when an edge is painted on a context.
 */
public final class BridgeCalculatorFactory {
    /** Rendering hint holding the {@link BridgeCalculator} of a context. */
    public static final RenderingHints.Key KEY_BRIDGE_CALCULATOR = new RenderingHints.Key(2) {
        // RenderingHints rejects values of any other type for this key.
        public boolean isCompatibleValue(Object value) {
            return value instanceof BridgeCalculator;
        }
    };

    private BridgeCalculatorFactory() {
    }

    /** The calculator set on the context; null when crossings get no bridges. */
    public static BridgeCalculator getBridgeCalculator(EdgeRealizer er, Graphics2D g) {
        // Only the context's hint decides; the realizer plays no part in the lookup.
        return (BridgeCalculator) g.getRenderingHint(KEY_BRIDGE_CALCULATOR);
    }
}
