package dalrarel.layout.label;

import app.collections.IntDataMap;
import app.collections.Node;
import app.collections.NodeMap2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Places the children of one node of a tree relative to the node and builds the shape of the
 * node's subtree. {@link TreeLayouter} asks a placer per node.
 */
public interface NodePlacer {
    /**
     * Moves the subtree shapes of the children of n (read from subtreeShapes) next to the shape of
     * n (a fresh one from nodeShapes), routes the edges from n to its children and returns the
     * shape of the whole subtree. direction is the side (0 north, 1 east, 2 south, 3 west) at
     * which the subtree connects to its parent.
     */
    TreeLayouter.SubtreeShape placeSubtree(NodeMap2 nodeShapes, NodeMap2 subtreeShapes, LayoutGraph graph, Node n,
            byte direction);

    /** Writes, for each child of n, the side at which the child connects to n. */
    void assignChildOrientations(Node n, IntDataMap directions);

    /** A step to run after the whole tree is placed, or null. */
    Processor createProcessor(TreeLayouter layouter, LayoutGraph graph, Node n);
}
