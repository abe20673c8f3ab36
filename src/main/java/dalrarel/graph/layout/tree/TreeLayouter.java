package dalrarel.graph.layout.tree;

import dalrarel.core.layout.tree.CoreTreeLayouter;

/**
 * Keys of the lane layout.
 */
public class TreeLayouter {
    /** Node to the lane ({@code layout.partition.NodeDescriptor}) that holds it; the key the core layouter reads. */
    public static final Object TREE_KEY = CoreTreeLayouter.NODE_DESCRIPTORS;

    /**
     * Holds only keys and is never instantiated.
     */
    private TreeLayouter() {
    }
}
