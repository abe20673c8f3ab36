package dalrarel.layout.labeling;

import app.collections.NodeList2;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Size;

/**
 * Places node labels: a model parameter stands for one place of a label at its node.
 */
public interface LabelModel {
    /** The parameter that puts a label as close as the model allows to the given box. */
    Object createModelParameter(OrientedRect box, NodeLayout node);

    /** The box of a label of the given size that the parameter places at the node. */
    OrientedRect getLabelPlacement(Size size, NodeLayout node, Object parameter);

    /** The places the model offers for the label at the node: a list of {@link LabelCandidate}s. */
    NodeList2 getLabelCandidates(Label label, NodeLayout node);

    /** Same as {@link #getLabelPlacement(Size, NodeLayout, Object)}. */
    default OrientedRect boxFor(Size size, NodeLayout node, Object parameter) {
        return getLabelPlacement(size, node, parameter);
    }

    /** Same as {@link #createModelParameter(OrientedRect, NodeLayout)}. */
    default Object parameterFor(OrientedRect box, NodeLayout node) {
        return createModelParameter(box, node);
    }
}
