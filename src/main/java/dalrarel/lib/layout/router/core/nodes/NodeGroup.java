package dalrarel.lib.layout.router.core.nodes;

import java.util.ArrayList;
import java.util.List;

import app.collections.Node;

/**
 * A group of the routing's node hierarchy: the group of one node (or the root), with the groups
 * nested in it.
 */
public class NodeGroup extends NodeKind {
    private final Node node;
    private final List children = new ArrayList();

    NodeGroup(NodeGroup parent, Node node) {
        super(parent);
        this.node = node;
    }

    /** The node of the group; null for the root. */
    public Node node() {
        return node;
    }

    public void addChild(NodeGroup child) {
        // A child is listed once however often it is added; the list keeps the order of first
        // adding.
        if (!children.contains(child)) {
            children.add(child);
        }
    }

    void removeChild(NodeGroup child) {
        children.remove(child);
    }

    /**
     * This is the group's own list, so changes made through it change the group.
     */
    public List children() {
        return children;
    }
}
