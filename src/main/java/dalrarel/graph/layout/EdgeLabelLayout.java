package dalrarel.graph.layout;

import dalrarel.layout.labeling.EdgeLabelModel;
import dalrarel.layout.labeling.EdgePathState;

/**
 * The layout of an edge label; it may carry a preferred placement along its edge.
 */
public interface EdgeLabelLayout extends LabelHost {
    /**
     * Narrows the Object return type of LabelHost.getLabelModel.
     */
    EdgeLabelModel getLabelModel();

    EdgePathState getPreferredPlacementDescriptor();
}
