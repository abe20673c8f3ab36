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
import dalrarel.A.J.realizer.NodePairRealizer;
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
        // Replaces any solver made before for this graph; getInstance then returns only this one.
        SOLVERS.put(graph, this);
    }

    /** The solver of the graph; null when it has none. */
    public static ConstraintSolver getInstance(Graph2D graph) {
        return (ConstraintSolver) SOLVERS.get(graph);
    }

    public static ConstraintSolver forGraph(GraphFlags graph) {
        // Finds a solver only when graph is the very Graph2D it was made for.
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
        // A node with no entry lies at the top level, so null removes the entry rather than
        // storing null.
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
            // Identity compare. For a null parent it matches the nodes with no entry, the
            // top-level ones.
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
        // Last child first, each after its descendants. Children A and B, with C inside B, give C,
        // B, A.
        for (nc.toLast(); nc.ok(); nc.prev()) {
            collect(nc.node(), result);
            result.add(nc.node());
        }
    }

    private final java.util.Set groups = new java.util.HashSet();
    private final java.util.Set folders = new java.util.HashSet();
    private final Map realEnds = new HashMap();
    private NodePairRealizer payload;
    private final Map interEdgeData = new HashMap();

    public static ConstraintSolver getHierarchyManager(GraphFlags graph) {
        return forGraph(graph);
    }

    /** Makes the node a group node, also while it holds no nodes. */
    public void convertToGroupNode(Node node) {
        // A node is never both group and folder: making it a group drops the folder mark.
        folders.remove(node);
        groups.add(node);
    }

    /** Whether the node is a group: it holds nodes or was made a group node, and it is no folder. */
    public boolean isGroupNode(Node node) {
        // The folder mark wins even when the node holds children.
        return !folders.contains(node) && (groups.contains(node) || hasChildren(node));
    }

    /** Whether the node is a folder node: a closed group made by {@link #createFolderNode}. */
    public boolean isFolderNode(Node node) {
        return folders.contains(node);
    }

    /** Whether the edge stands for an edge between other nodes (its real ends, see {@link #changeRealEndpoints}). */
    public boolean isInterEdge(app.collections.Edge edge) {
        Node[] ends = (Node[]) realEnds.get(edge);
        // Real ends equal to the edge's own ends do not make an inter-edge.
        return ends != null && (ends[0] != edge.source() || ends[1] != edge.target());
    }

    /** The node the edge really starts at: its source unless other real ends were set. */
    public Node getRealSource(app.collections.Edge edge) {
        Node[] ends = (Node[]) realEnds.get(edge);
        return ends != null ? ends[0] : edge.source();
    }

    public Node getRealTarget(app.collections.Edge edge) {
        Node[] ends = (Node[]) realEnds.get(edge);
        return ends != null ? ends[1] : edge.target();
    }

    /** The data kept for the edge (made when first asked for). */
    public InterEdgeData getInterEdgeData(app.collections.Edge edge) {
        InterEdgeData data = (InterEdgeData) interEdgeData.get(edge);
        // Made once and kept, so later calls return the same object with its values.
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

    // ---- folders, group creation and real ends for the view modes, drops and derived views

    public static ConstraintSolver find(Graph2D graph) {
        return getInstance(graph);
    }

    public boolean isNormalNode(Node n) {
        return !isGroupNode(n) && !isFolderNode(n);
    }

    /** Whether a node dropped on the node goes into it: it is a group or folder node. */
    public boolean isValidTarget(Node n) {
        return isGroupNode(n) || isFolderNode(n);
    }

    /** The node a node dropped on the given (normal) node goes into: the given node's parent. */
    public Node resolveTarget(Node n) {
        return getParentNode(n);
    }

    public void relocate(Node node, Node parent) {
        setParentNode(node, parent);
    }

    public void convertFolderToGroupNode(Node n) {
        convertToGroupNode(n);
    }

    /**
     * The realizers new group and folder nodes get copies of (folder first, group second); null
     * when they get the graph's default realizer.
     */
    public NodePairRealizer getPayload() {
        return payload;
    }

    public void setPayload(NodePairRealizer payload) {
        this.payload = payload;
    }

    /** A new group node at the top level of the graph. */
    public Node createGroupNode(Graph2D g) {
        // Each node gets its own copy of the realizer; the second one of the pair is for groups.
        Node n = payload != null && payload.getSecond() != null ? g.createNode(payload.getSecond().createCopy()) : g.createNode();
        // Marked at once, so isGroupNode holds while the node is empty. With no parent entry, it
        // lies at the top level.
        groups.add(n);
        return n;
    }

    /** A new folder node at the top level of the graph. */
    public Node createFolderNode(Graph2D g) {
        Node n = payload != null && payload.getFirst() != null ? g.createNode(payload.getFirst().createCopy()) : g.createNode();
        // The first realizer of the pair is for folders; the folder mark makes isGroupNode false
        // for this node.
        folders.add(n);
        return n;
    }

    public Node placeAtSource(Graph2D g) {
        return createGroupNode(g);
    }

    public Node placeAtTarget(Graph2D g) {
        return createFolderNode(g);
    }

    /**
     * A graph holding copies of the nodes below the given one (with their hierarchy) and of the
     * edges between them.
     */
    public Graph2D getInnerGraph(Node n) {
        // Topmost first, as nodeIterator gives them; n itself is not among them.
        java.util.List below = new ArrayList();
        for (Iterator it = nodeIterator(n); it.hasNext(); ) {
            below.add(it.next());
        }
        Graph2D inner = new Graph2D();
        new dalrarel.graph.util.GraphCopier(graph.getGraphCopyHandler()).copySubgraphInto(graph,
                new NodeList(below.iterator()).nodes(), inner);
        return inner;
    }

    /** A new edge between the nodes in the graph. */
    public app.collections.Edge createEdge(Node source, Node target) {
        return graph.createEdge(source, target);
    }

    /** Makes the nodes the real ends of the edge. */
    public void changeRealEndpoints(app.collections.Edge e, Node source, Node target) {
        // A new array each time; a later call replaces the ends.
        realEnds.put(e, new Node[] {source, target});
    }

    public void setRealEndpoints(app.collections.Edge e, Node source, Node target) {
        changeRealEndpoints(e, source, target);
    }

    /** The data kept with the edge as a map (the values of {@link #getInterEdgeData}). */
    public Map getEdgeData(app.collections.Edge e) {
        // Returns the map itself, so changes show in the edge's InterEdgeData. The call creates
        // that data when the edge has none.
        return getInterEdgeData(e).values;
    }
}
