/*
 * Places a leaf's subtree as just the node's own shape: it orients no children, creates no
 * processor, and returns the shape from nodeShapes unmoved.
 */
package dalrarel.layout.label;

import app.collections.IntDataMap;
import app.collections.Node;
import app.collections.NodeMap2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The placer of a leaf: its subtree is the node's own shape.
 */
public class LeafNodeLayouter implements NodePlacer {
    public TreeLayouter.SubtreeShape placeSubtree(NodeMap2 nodeShapes, NodeMap2 subtreeShapes, LayoutGraph graph,
            Node n, byte direction) {
        return (TreeLayouter.SubtreeShape) nodeShapes.get(n);
    }

    /**
     * There is nothing to assign, because a leaf has no children to orient.
     */
    public void assignChildOrientations(Node n, IntDataMap directions) {
    }

    public Processor createProcessor(TreeLayouter layouter, LayoutGraph graph, Node n) {
        return null;
    }
}
