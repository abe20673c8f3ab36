package dalrarel.layout.labeling;

import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Size;

/**
 * Places edge labels: a model parameter stands for one place of a label along its edge.
 */
public interface EdgeLabelModel {
    /** The parameter that puts a label as close as the model allows to the given box. */
    Object createModelParameter(OrientedRect box, EdgeLayout edge, NodeLayout source, NodeLayout target);

    /** The box of a label of the given size that the parameter places along the edge. */
    OrientedRect getLabelPlacement(Size size, EdgeLayout edge, NodeLayout source, NodeLayout target, Object parameter);
}
