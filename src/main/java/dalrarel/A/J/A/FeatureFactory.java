package dalrarel.A.J.A;

import dalrarel.dropsupport.NodeRealizer;
import dalrarel.view.realizer.AutoBoundsFeature;

/**
 * Gives the automatic-bounds feature to use for a realizer.
 */
public interface FeatureFactory {
    /** The feature for the realizer; null when it has none. */
    AutoBoundsFeature createFeature(NodeRealizer r);
}
