package dalrarel.view.realizer;

import dalrarel.dropsupport.NodeRealizer;
import dalrarel.dropsupport.ShapeNodeRealizer;

/**
 * A realizer of group nodes that can size itself to its content and show or hide its label.
 */
public class FeatureFactories extends ShapeNodeRealizer implements AutoBoundsAware {
    private boolean boundsAutomatic = true;

    public FeatureFactories() {
    }

    /**
     * The flag is copied only from another FeatureFactories; copying any other realizer keeps the
     * default, true.
     */
    public FeatureFactories(NodeRealizer r) {
        super(r);
        if (r instanceof FeatureFactories) {
            boundsAutomatic = ((FeatureFactories) r).boundsAutomatic;
        }
    }

    /**
     * Copies go through the copy constructor, so they keep the auto-bounds flag.
     */
    public NodeRealizer createCopy(NodeRealizer r) {
        return new FeatureFactories(r);
    }

    public boolean isBoundsAutomatic() {
        return boundsAutomatic;
    }

    public void setBoundsAutomatic(boolean automatic) {
        boundsAutomatic = automatic;
    }

    /** Shows or hides the first label. */
    public void setLabelVisible(boolean visible) {
        getLabel().setVisible(visible);
    }
}
