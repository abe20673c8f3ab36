package dalrarel.layout.label;

import app.collections.Node;
import dalrarel.graph.layout.EdgeBendMapper;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Puts the labels of a node's in-edge at the node: above it, right of the edge's end, and makes
 * them part of the node's shape.
 */
class NodeShapeBuilder {
    private final Node node;
    private final LayoutGraph graph;

    NodeShapeBuilder(Node node, LayoutGraph graph) {
        this.node = node;
        this.graph = graph;
    }

    void extendShape(TreeLayouter.SubtreeShape shape, byte direction, double spacing, EdgeBendMapper mapper) {
        // Only the first in-edge's labels are placed; a node without in-edges, such as a root,
        // adds nothing to its shape.
        if (node.inDegree() > 0) {
            NodeShapeDecorator.placeAbove(graph, node.firstInEdge(), shape, spacing);
        }
    }
}
