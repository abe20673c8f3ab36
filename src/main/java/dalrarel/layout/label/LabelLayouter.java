/*
 * Adapts the three NodePlacer steps to the renamed methods. Each default step forwards its
 * arguments unchanged to its counterpart, so an implementation supplies only layoutLabels,
 * assignPositions and createPlacement.
 */
package dalrarel.layout.label;

import app.collections.IntDataMap;
import app.collections.Node;
import app.collections.NodeMap2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * A node placer written with other names for the three placer steps (see
 * {@link AbstractLabelPlacer}); the {@link NodePlacer} steps call them.
 */
public interface LabelLayouter extends NodePlacer {
    LabelModel.LabelBox layoutLabels(NodeMap2 nodeShapes, NodeMap2 subtreeShapes, LayoutGraph graph, Node n,
            byte direction);

    void assignPositions(Node n, IntDataMap directions);

    Placement createPlacement(LabelModel layouter, LayoutGraph graph, Node n);

    default TreeLayouter.SubtreeShape placeSubtree(NodeMap2 nodeShapes, NodeMap2 subtreeShapes, LayoutGraph graph,
            Node n, byte direction) {
        // Only a TreeLayouter.SubtreeShape result passes this cast; any other LabelBox subclass
        // makes it throw a ClassCastException.
        return (TreeLayouter.SubtreeShape) layoutLabels(nodeShapes, subtreeShapes, graph, n, direction);
    }

    default void assignChildOrientations(Node n, IntDataMap directions) {
        assignPositions(n, directions);
    }

    default Processor createProcessor(TreeLayouter layouter, LayoutGraph graph, Node n) {
        // The TreeLayouter is handed over as the LabelModel it implements, and the Placement that
        // comes back serves as the Processor.
        return createPlacement(layouter, graph, n);
    }
}
