package dalrarel.A.G.grouping;

import java.util.HashMap;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The group hierarchy of a layout graph, read from its {@link GroupKeys} data providers when it is
 * made. The root of the hierarchy is a virtual node, null: the nodes at the top have it as parent.
 */
public class GroupMembership {
    // Flag of the obfuscated callers; it stays false.
    public static boolean flowFlag;

    private final LayoutGraph graph;
    private final Map parents = new HashMap();
    private final Map children = new HashMap();
    private final NodeMap2 groupFlags;
    // the edges of the graph when the hierarchy was read; edges hidden later still count
    private final EdgeList edges;

    public GroupMembership(LayoutGraph graph) {
        this.graph = graph;
        this.groupFlags = graph.getDataProvider(GroupKeys.GROUP_KEY);
        this.edges = new EdgeList(graph.edges());
        NodeMap2 ids = graph.getDataProvider(GroupKeys.NODE_ID_KEY);
        NodeMap2 parentIds = graph.getDataProvider(GroupKeys.PARENT_ID_KEY);
        Map byId = new HashMap();
        if (ids != null) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Object id = ids.get(nc.node());
                if (id != null) {
                    byId.put(id, nc.node());
                }
            }
        }
        children.put(null, new NodeList());
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            Object pid = parentIds == null ? null : parentIds.get(n);
            Node parent = pid == null ? null : (Node) byId.get(pid);
            if (parent == n) {
                parent = null;
            }
            parents.put(n, parent);
            NodeList list = (NodeList) children.get(parent);
            if (list == null) {
                list = new NodeList();
                children.put(parent, list);
            }
            list.add(n);
        }
    }

    /** Whether the graph has group nodes marked by {@link GroupKeys#GROUP_KEY}. */
    public static boolean isGrouped(LayoutGraph graph) {
        NodeMap2 flags = graph.getDataProvider(GroupKeys.GROUP_KEY);
        if (flags == null || graph.getDataProvider(GroupKeys.NODE_ID_KEY) == null
                || graph.getDataProvider(GroupKeys.PARENT_ID_KEY) == null) {
            return false;
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (flags.getBool(nc.node())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasGroups(LayoutGraph graph) {
        return isGrouped(graph);
    }

    public static boolean containsGroups(LayoutGraph graph) {
        return isGrouped(graph);
    }

    public static boolean isSupported(LayoutGraph graph) {
        return isGrouped(graph);
    }

    public static boolean isProcessed(LayoutGraph graph) {
        return isGrouped(graph);
    }

    /** The null root, which stands for the whole graph. */
    public Node getRoot() {
        return null;
    }

    public Node rootNode() {
        return null;
    }

    /** The group that holds the node, or null at the top. */
    public Node getParent(Node n) {
        return (Node) parents.get(n);
    }

    public Node parentOf(Node n) {
        return getParent(n);
    }

    public Node getClusterRoot(Node n) {
        return getParent(n);
    }

    /** Whether the node lies in a group. */
    public boolean isMember(Node n) {
        return getParent(n) != null;
    }

    public boolean contains(Node n) {
        return isMember(n);
    }

    public boolean isGroupNode(Node n) {
        return n != null && groupFlags != null && groupFlags.getBool(n);
    }

    public boolean isGroup(Node n) {
        return isGroupNode(n);
    }

    public boolean isClustered(Node n) {
        return isGroupNode(n);
    }

    public boolean hasChildren(Node n) {
        NodeList list = (NodeList) children.get(n);
        return list != null && !list.isEmpty();
    }

    /** The nodes right inside the group (for null, the nodes at the top), as a new list. */
    public NodeList getChildren(Node group) {
        NodeList list = (NodeList) children.get(group);
        return list == null ? new NodeList() : new NodeList(list.nodes());
    }

    public NodeList childrenOf(Node group) {
        return getChildren(group);
    }

    public NodeList membersOf(Node group) {
        return getChildren(group);
    }

    public NodeList getMembers(Node group) {
        return getChildren(group);
    }

    public NodeList getClusterNodes(Node group) {
        return getChildren(group);
    }

    /** All nodes inside the group at any depth, each group before its content. */
    public NodeList getDescendants(Node group) {
        NodeList result = new NodeList();
        NodeList pending = getChildren(group);
        while (!pending.isEmpty()) {
            Node n = pending.popNode();
            result.add(n);
            NodeList inner = (NodeList) children.get(n);
            if (inner != null) {
                NodeList copy = new NodeList(inner.nodes());
                copy.appendList(pending);
                pending = copy;
            }
        }
        return result;
    }

    private boolean isInside(Node n, Node group) {
        for (Node p = getParent(n); p != null; p = getParent(p)) {
            if (p == group) {
                return true;
            }
        }
        return false;
    }

    /** The edges that come into the group from outside it. */
    public EdgeList getEdgesGoingIn(Node group) {
        EdgeList result = new EdgeList();
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (isInside(e.target(), group) && !isInside(e.source(), group) && e.source() != group) {
                result.add(e);
            }
        }
        return result;
    }

    /** The edges that leave the group to outside it. */
    public EdgeList getEdgesGoingOut(Node group) {
        EdgeList result = new EdgeList();
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (isInside(e.source(), group) && !isInside(e.target(), group) && e.target() != group) {
                result.add(e);
            }
        }
        return result;
    }

    /** Drops what this hierarchy holds; the graph is not changed. */
    public void dispose() {
        parents.clear();
        children.clear();
    }

    public void release() {
        dispose();
    }

    /** Whether the graph, its group nodes taken as ordinary nodes, is one connected tree. */
    public static boolean isGroupedTree(LayoutGraph graph) {
        return dalrarel.graph.algo.GraphUtils.isTree(graph) && graph.edgeCount() == graph.nodeCount() - 1;
    }

    /**
     * The node that stands for n right inside the group: n itself or the ancestor of n whose
     * parent is the group; null when n does not lie in the group. For the null root, this is the
     * top-level ancestor of n.
     */
    public Node getRepresentative(Node n, Node group) {
        for (Node m = n; m != null; m = getParent(m)) {
            if (getParent(m) == group) {
                return m;
            }
        }
        return null;
    }

    /** The nodes inside the group at any depth, each group before its content (as {@link #getDescendants}). */
    public NodeList getClusterOf(Node group) {
        return getDescendants(group);
    }
}
