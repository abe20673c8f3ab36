package dalrarel.A.H.B.A;

import app.collections.Node;
import app.collections.NodeCursor;

/**
 * The grouping of nodes to write: a node with children is written with a nested graph holding
 * them. Looked up under this class in the write context; without it all nodes are written flat.
 */
public interface d {
    /** The nodes directly in the given node; null gives the top-level nodes. */
    NodeCursor getChildren(Node parent);
}
