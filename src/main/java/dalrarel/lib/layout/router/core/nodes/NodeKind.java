package dalrarel.lib.layout.router.core.nodes;

/**
 * The kind of a node for the routing: the group it belongs to.
 */
public class NodeKind {
    private NodeKind parent;

    NodeKind(NodeKind parent) {
        this.parent = parent;
    }

    /** The enclosing group, or null at the root. */
    public NodeKind group() {
        return parent;
    }

    void setGroup(NodeKind parent) {
        this.parent = parent;
    }
}
