package dalrarel.layout.labeling;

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
}
