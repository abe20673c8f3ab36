package dalrarel.layout.labeling;

import dalrarel.graph.geom.OrientedRect;

/**
 * Places edge labels: a model parameter stands for one place of a label along its edge.
 */
public interface EdgeLabelModel {
    /** The parameter that puts a label as close as the model allows to the given box. */
    Object createModelParameter(OrientedRect box, EdgeLayout edge, NodeLayout source, NodeLayout target);
}
