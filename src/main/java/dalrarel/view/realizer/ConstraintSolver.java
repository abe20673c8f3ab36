package dalrarel.view.realizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import dalrarel.dropsupport.Graph2D;

/**
 * The group hierarchy of a {@link Graph2D}: every node has a parent node, or none (null) when it
 * lies at the top level. A new solver registers itself as the one of its graph.
 */
public class ConstraintSolver {
    // Flag of the obfuscated callers; it stays 0.
    public static int controlFlag;

    private static final Map SOLVERS = new WeakHashMap();

    private final Graph2D graph;
    private final Map parents = new HashMap();

    public ConstraintSolver(Graph2D graph) {
        this.graph = graph;
        SOLVERS.put(graph, this);
    }

    /** The solver of the graph; null when it has none. */
    public static ConstraintSolver getInstance(Graph2D graph) {
        return (ConstraintSolver) SOLVERS.get(graph);
    }

    public static ConstraintSolver forGraph(GraphFlags graph) {
        return (ConstraintSolver) SOLVERS.get(graph);
    }

    public Graph2D getGraph() {
        return graph;
    }

    /** The node above the top-level nodes: null, standing for the graph itself. */
    public Node getRoot(Graph2D graph) {
        return null;
    }

    /** Puts the node into the parent; null puts it at the top level. */
    public void setParentNode(Node node, Node parent) {
        if (parent == null) {
            parents.remove(node);
        } else {
            parents.put(node, parent);
        }
    }

    public Node getParentNode(Node node) {
        return (Node) parents.get(node);
    }

    /** The nodes directly in the given one (null: the top-level nodes), in the graph's order. */
    public NodeCursor getChildren(Node parent) {
        NodeList children = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (parents.get(nc.node()) == parent) {
                children.add(nc.node());
            }
        }
        return children.nodes();
    }

    public NodeCursor getState(Node node) {
        return getChildren(node);
    }

    public boolean hasChildren(Node node) {
        return getChildren(node).ok();
    }

    /**
     * The nodes below the given one (null: all), topmost first as they are drawn: every node after
     * the nodes in it, and a later sibling, which is drawn on top, before an earlier one.
     */
    public Iterator nodeIterator(Node root) {
        List result = new ArrayList();
        collect(root, result);
        return result.iterator();
    }

    private void collect(Node parent, List result) {
        NodeCursor nc = getChildren(parent);
        for (nc.toLast(); nc.ok(); nc.prev()) {
            collect(nc.node(), result);
            result.add(nc.node());
        }
    }

    private final java.util.Set groups = new java.util.HashSet();
    private final Map interEdgeData = new HashMap();

    public static ConstraintSolver getHierarchyManager(GraphFlags graph) {
        return forGraph(graph);
    }

    /** Makes the node a group node, also while it holds no nodes. */
    public void convertToGroupNode(Node node) {
        groups.add(node);
    }

    /** Whether the node is a group: it holds nodes or was made a group node. */
    public boolean isGroupNode(Node node) {
        return groups.contains(node) || hasChildren(node);
    }

    /** Whether the node is a closed group; this hierarchy has none. */
    public boolean isFolderNode(Node node) {
        return false;
    }

    /** Whether the edge stands for edges into a closed group; this hierarchy has no closed groups. */
    public boolean isInterEdge(app.collections.Edge edge) {
        return false;
    }

    /** The node the edge really starts at: its source, as there are no closed groups. */
    public Node getRealSource(app.collections.Edge edge) {
        return edge.source();
    }

    public Node getRealTarget(app.collections.Edge edge) {
        return edge.target();
    }

    /** The data kept for the edge (made when first asked for). */
    public InterEdgeData getInterEdgeData(app.collections.Edge edge) {
        InterEdgeData data = (InterEdgeData) interEdgeData.get(edge);
        if (data == null) {
            data = new InterEdgeData();
            interEdgeData.put(edge, data);
        }
        return data;
    }

    /** Values kept for an edge under names. */
    public static final class InterEdgeData {
        private final Map values = new HashMap();

        public Object getData(String key) {
            return values.get(key);
        }

        public void setData(String key, Object value) {
            values.put(key, value);
        }
    }

    public static ConstraintSolver getSolver(Graph2D graph) {
        return getInstance(graph);
    }

    public boolean isGroup(Node node) {
        return isGroupNode(node);
    }
}
