package dalrarel.A.J.A;

import dalrarel.dropsupport.NodeRealizer;
import dalrarel.view.realizer.AutoBoundsFeature;

/**
 * The feature factories that come with the library.
 */
public final class FeatureFactories {
    private FeatureFactories() {
    }

    /** Uses the feature that the realizer itself offers. */
    public static class DefaultFeatureFactory implements FeatureFactory {
        public AutoBoundsFeature createFeature(NodeRealizer r) {
            // This returns whatever the realizer gives, null included.
            return r.getAutoBoundsFeature();
        }
    }
}
