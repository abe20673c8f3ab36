package dalrarel.lib.layout.router.core.nodes;

import java.util.HashMap;
import java.util.Iterator;

import app.collections.Node;

/**
 * The node hierarchy of the routing: every node has a group; the groups of the graph's nodes lie in
 * the root group, and a node the routing adds gets a group inside the one it is made in.
 */
public class NodeAccess {
    private final NodeGroup root = new NodeGroup(null, null);
    private final HashMap groups = new HashMap();

    public NodeGroup root() {
        return root;
    }

    /** The group of the node; a node seen the first time gets one in the root group. */
    public NodeGroup kindOf(Node node) {
        NodeGroup g = (NodeGroup) groups.get(node);
        if (g == null) {
            g = createGroup(root, node);
            root.addChild(g);
        }
        return g;
    }

    /** Makes the group of a node inside the parent group (the caller adds it as a child). */
    public NodeGroup createGroup(NodeGroup parent, Node node) {
        NodeGroup g = new NodeGroup(parent, node);
        groups.put(node, g);
        return g;
    }

    public boolean hasGroup(Node node) {
        return groups.containsKey(node);
    }

    /** Dissolves the group: its children move to its parent, and its node loses it. */
    public void collapse(NodeGroup group) {
        NodeGroup parent = (NodeGroup) group.group();
        if (parent == null) {
            return;
        }
        parent.removeChild(group);
        for (Iterator it = group.children().iterator(); it.hasNext(); ) {
            NodeGroup child = (NodeGroup) it.next();
            child.setGroup(parent);
            parent.addChild(child);
        }
        groups.remove(group.node());
    }
}
