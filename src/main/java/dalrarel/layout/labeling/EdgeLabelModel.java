package dalrarel.layout.labeling;

import app.collections.NodeList2;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Size;
import dalrarel.graph.layout.EdgeLabelLayout;

/**
 * Places edge labels: a model parameter stands for one place of a label along its edge.
 */
public interface EdgeLabelModel {
    /** The parameter that puts a label as close as the model allows to the given box. */
    Object createModelParameter(OrientedRect box, EdgeLayout edge, NodeLayout source, NodeLayout target);

    /** The box of a label of the given size that the parameter places along the edge. */
    OrientedRect getLabelPlacement(Size size, EdgeLayout edge, NodeLayout source, NodeLayout target, Object parameter);

    /** The places the model offers for the label along the edge: a list of {@link LabelCandidate}s. */
    NodeList2 getLabelCandidates(EdgeLabelLayout label, EdgeLayout edge, NodeLayout source, NodeLayout target);

    /** Same as {@link #getLabelPlacement(Size, EdgeLayout, NodeLayout, NodeLayout, Object)}. */
    default OrientedRect boxFor(Size size, EdgeLayout edge, NodeLayout source, NodeLayout target, Object parameter) {
        // Implementers need only the abstract methods. Both names then give the same answer.
        return getLabelPlacement(size, edge, source, target, parameter);
    }

    /** Same as {@link #createModelParameter(OrientedRect, EdgeLayout, NodeLayout, NodeLayout)}. */
    default Object parameterFor(OrientedRect box, EdgeLayout edge, NodeLayout source, NodeLayout target) {
        // This forwards in the same way, so the two names cannot disagree unless overridden.
        return createModelParameter(box, edge, source, target);
    }
}
