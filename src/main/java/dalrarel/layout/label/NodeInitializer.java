package dalrarel.layout.label;

import app.collections.Node;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Sets the ports of the edges at a node before its subtree is placed.
 */
public interface NodeInitializer {
    /** Sets the target port of n's in-edge and the source ports of its out-edges. */
    void assignPorts(LayoutGraph graph, Node n);

    /** Same as {@link #assignPorts}. */
    default void initialize(LayoutGraph graph, Node n) {
        // Overriding initialize without calling assignPorts means callers of initialize no longer
        // get ports set.
        assignPorts(graph, n);
    }
}
