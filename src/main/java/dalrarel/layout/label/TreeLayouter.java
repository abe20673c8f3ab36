/*
 * Lays out a graph that passes a tree test by building an outline for each subtree from the leaves
 * up, then shifting whole subtrees down from the root. doLayoutCore first checks the graph,
 * adjusts edge directions with directEdges and storeEdgeGroupData, and resolves one NodePlacer per
 * node: a per-node placer from graph data, otherwise the parent or leaf placer, wrapped for
 * partitions and groups. placeSubtree then orders nodes children-first, lets each placer arrange
 * its children's SubtreeShape objects, and carries the accumulated offsets down to every
 * descendant. Afterwards label boxes are made absolute, processors run, an OrthogonalLayouter runs
 * and, with compact groups, group nodes are unhidden and resized around their content. The per-run
 * state (graph, shapes, levels and data-map views) exists only during doLayoutCore and is released
 * in its finally block.
 */
package dalrarel.layout.label;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import dalrarel.graph.algo.BreadthFirstSearch;
import dalrarel.graph.algo.GraphOrder;
import dalrarel.graph.algo.GraphUtils;
import dalrarel.shortestpath.ChannelPolicy;
import dalrarel.graph.base.DataAcceptor;
import app.collections.IntDataMap;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import dalrarel.graph.base.GraphException;
import app.collections.NodeList2;
import app.collections.EdgeBend;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import dalrarel.graph.geom.BorderLine;
import dalrarel.graph.geom.Insets2;
import dalrarel.graph.geom.NodeRectangle;
import dalrarel.graph.geom.OrientedRect;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.LabelStyle;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.graph.layout.DefaultNodeLayout;
import dalrarel.graph.layout.EdgeBendMapper;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.EdgeLayoutKeys;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.CopiedLayoutGraph;
import dalrarel.layout.labeling.GenericLabelLayouter;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.labeling.NodeLayout;
import dalrarel.layout.labeling.LabelLayoutInfo;
import dalrarel.layout.labeling.OrientationData;
import dalrarel.layout.labeling.OrthogonalLayouter;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.A.G.grouping.NodeSizer;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.A.G.grouping.GroupMembership;
import dalrarel.A.G.grouping.LayerLayouter;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.core.util.ElementFilter;
import dalrarel.graph.util.GroupHider;
import dalrarel.graph.util.MappedNodeMap;

/**
 * Configuration fields (placers, initializer, comparator, label, group and balance flags) persist
 * across layouts. All other fields are per-run state set and cleared inside doLayoutCore. Placers
 * read shapes through the two provider adapters, not through nodeShapes directly.
 */
public class TreeLayouter extends AbstractGroupLayouter implements LabelModel {
    /**
     * Data-map keys under which doLayoutCore looks up per-node placers, per-node initializers
     * (getNodeInitializer reads them from the map under PORT_ASSIGNMENT_KEY), child comparators
     * and critical edge weights.
     */
    public static final Object NODE_PLACER_KEY;
    public static final Object PORT_ASSIGNMENT_KEY;
    public static final Object CHILD_COMPARATOR_KEY;
    public static final Object CRITICAL_EDGE_KEY;
    public static final Object MULTI_PARENT_DESCRIPTOR_KEY;
    /**
     * Key under which doLayoutCore publishes the edge map that marks the listed edges; the finally
     * block removes it again.
     */
    static final Object EDGE_REVERSED_KEY;
    /**
     * Node to SubtreeShape, filled children-first by placeSubtree; a child's shape must be stored
     * before its parent's placer runs, since the placer reads it through subtreeShapeProvider.
     */
    private NodeMap nodeShapes;
    /**
     * Per-node direction byte written during the first pass of placeSubtree and later passed to
     * each placer and to the edge-label helpers in computeSubtreeShape.
     */
    private NodeMap levels;
    /**
     * Gap handed to the edge-label helpers in computeSubtreeShape; this class has no setter for
     * it.
     */
    private double spacing = 2.0;
    /**
     * Each lookup through this provider builds a new shape with createNodeShape, so two lookups
     * for one node return two separate objects.
     */
    private IntDataMap nodeShapeProvider;
    /**
     * Returns the shape already stored in nodeShapes, or null for a node not yet placed.
     */
    private IntDataMap subtreeShapeProvider;
    /**
     * Views of the graph's data maps, created at the start of each layout and disposed and nulled
     * in the finally block; this is why the getters test them for null.
     */
    private MappedNodeMap nodePlacers;
    private MappedNodeMap portAssignments;
    private MappedNodeMap childComparators;
    private MappedNodeMap sourcePortConstraints;
    private MappedNodeMap targetPortConstraints;
    private MappedNodeMap sourceGroupIds;
    private MappedNodeMap targetGroupIds;
    /**
     * Cache of resolved, wrapped placers; getNodePlacer fills it on first lookup, so wrapping
     * decisions are fixed from that moment on.
     */
    private NodeMap nodeLayouters;
    protected LayoutGraph graph;
    /**
     * Fallback placer for nodes with outgoing edges when the per-node map has no entry.
     */
    private NodePlacer parentLayouter;
    /**
     * Fallback placer for nodes without outgoing edges.
     */
    private NodePlacer leafLayouter = new LeafNodeLayouter();
    /**
     * Fallback initializer used when the per-node map has no entry.
     */
    private NodeInitializer nodeLayouter;
    /**
     * Child order used when a node has no comparator of its own; null leaves out-edges in their
     * current order.
     */
    private Comparator defaultComparator;
    private boolean nodeLabelsEnabled;
    private boolean edgeLabelsEnabled;
    /**
     * True by default: group nodes are then hidden and handled through placer wrappers, and the
     * base class's group node hiding is switched off.
     */
    private boolean compactGroups = true;
    /**
     * Maps a representative tree node to the group nodes attached to it, inner groups before the
     * groups that enclose them.
     */
    private NodeMap childGroups;
    /**
     * Maps each group node to the tree node it is attached to; passed on to every GroupNodePlacer.
     */
    private NodeMap groupRepresentatives;
    /**
     * Group hierarchy of the current run; null whenever groups are not compacted or no layout is
     * running.
     */
    private GroupMembership groupStructure;
    /**
     * Edge map holding TRUE for every edge in the list from createEdgeListForTree.
     */
    private EdgeData reversedEdges;
    /**
     * Created from the graph for each run; computeSubtreeShape calls check() on it before every
     * placement.
     */
    private ChannelPolicy layoutContext;
    private final EdgeBendMapper edgeBendMapper;
    /**
     * When set, partition trees pass the tree test too, and a PartitionHelper wraps the placers of
     * partition and grouped nodes.
     */
    private boolean balancedLayout;
    private PartitionHelper partitionHelper;

    static {
        NODE_PLACER_KEY = "y.layout.tree.GenericTreeLayouter.NODE_PLACER_DPKEY";
        PORT_ASSIGNMENT_KEY = "y.layout.tree.GenericTreeLayouter.PORT_ASSIGNMENT_DPKEY";
        CHILD_COMPARATOR_KEY = "y.layout.tree.GenericTreeLayouter.CHILD_COMPARATOR_DPKEY";
        CRITICAL_EDGE_KEY = "y.layout.tree.GenericTreeLayouter.CRITICAL_EDGE_DPKEY";
        MULTI_PARENT_DESCRIPTOR_KEY = "y.layout.tree.GenericTreeLayouter.MULTI_PARENT_DESCRIPTOR_DPKEY";
        EDGE_REVERSED_KEY = "y.layout.tree.GenericTreeLayouter.EDGE_REVERSED_DPKEY";
    }

    /**
     * Installs the default initializer, parent placer and leaf placer and switches the orientation
     * layouter off. The compact flag is true at this point, so the base class's group node hiding
     * starts disabled.
     */
    public TreeLayouter() {
        // Both providers are bound to this instance, so placers read the shapes and node maps of
        // whatever layout this object is running.
        this.nodeShapeProvider = new ElementFilter() {
            public Object get(Object key) {
                Node node = (Node) key;
                return TreeLayouter.this.createNodeShape(node);
            }
        };
        this.subtreeShapeProvider = new ElementFilter() {
            public Object get(Object key) {
                return TreeLayouter.this.getSubtreeShape((Node) key);
            }
        };
        this.defaultComparator = null;
        this.nodeLayouter = new DefaultNodeLayouter();
        this.parentLayouter = new ParentNodeLayouter();
        // doLayoutCore hides group nodes itself when compacting, so the base class only hides them
        // when compaction is off.
        this.setGroupNodeHidingEnabled(!this.isCompactGroups());
        OrientationData orientation = new OrientationData();
        orientation.setEnabled(false);
        this.setOrientationLayouter(orientation);
        this.edgeBendMapper = new EdgeBendMapper();
    }

    /**
     * One mapper is shared by translateEdgeLabels, computeSubtreeShape and the partition helper,
     * so all edge-label boxes are registered in one place.
     */
    EdgeBendMapper getEdgeBendMapper() {
        return this.edgeBendMapper;
    }

    public boolean isCompactGroups() {
        return this.compactGroups;
    }

    /**
     * Keeps the base class's group node hiding the opposite of this flag.
     */
    public void setCompactGroups(boolean compactGroups) {
        this.compactGroups = compactGroups;
        this.setGroupNodeHidingEnabled(!compactGroups);
    }

    /**
     * Tests a copy, so the temporary hiding inside canLayoutAsTree never touches the caller's
     * graph.
     */
    protected boolean canLayoutCore(LayoutGraph graph) {
        return canLayoutAsTree(new CopiedLayoutGraph(graph), this.isCompactGroups(), this.isBalancedLayout());
    }

    /**
     * True if GraphUtils.isTree accepts the graph or, when balanced, if PartitionHelper.isTree
     * does. With compact groups on a grouped graph, group nodes whose parent is present in the
     * graph are hidden during both tests and shown again afterwards. A null graph gives false.
     */
    static boolean canLayoutAsTree(LayoutGraph graph, boolean compactGroups, boolean balanced) {
        boolean disabled = AbstractLabelPlacer.disabled;
        if (graph == null) {
            return false;
        }
        GroupHider hider = null;
        boolean flag;
        collect: {
            if (compactGroups && GroupMembership.isGrouped(graph)) {
                hider = new GroupHider(graph);
                // Ids of every node present, including group nodes; a parent id found here means
                // the parent node is in this graph.
                IntDataMap nodeIds = graph.getDataMap(GroupKeys.NODE_ID_KEY);
                HashSet ids = new HashSet<>();
                NodeCursor nodes = graph.nodes();
                while (true) {
                    if (nodes.ok()) {
                        ids.add(nodeIds.get(nodes.node()));
                        nodes.next();
                        if (disabled) {
                            break;
                        }
                        if (!disabled) {
                            continue;
                        }
                    }
                    IntDataMap parentIds = graph.getDataMap(GroupKeys.PARENT_NODE_ID_KEY);
                    IntDataMap groupFlags = graph.getDataMap(GroupKeys.GROUP_NODE_KEY);
                    NodeCursor cursor = graph.nodes();
                    do {
                        if (!cursor.ok()) {
                            break;
                        }
                        Node node = cursor.node();
                        flag = groupFlags.getBool(node);
                        if (disabled) {
                            break collect;
                        }
                        // hide group nodes nested inside other group nodes
                        if (flag && ids.contains(parentIds.get(node))) {
                            hider.hide(node);
                        }
                        cursor.next();
                    } while (!disabled);
                    break;
                }
            }
            // Partition trees count only when balanced layout is on; this also holds for graphs
            // without groups.
            flag = balanced;
        }
        boolean partitionTree = flag && PartitionHelper.isTree(graph);
        boolean tree = GraphUtils.isTree(graph);
        // Hidden nodes are shown again before the result is returned, so the graph ends as it came
        // in.
        if (hider != null) {
            hider.unhideAll();
        }
        return tree || partitionTree;
    }

    /**
     * Walks the group hierarchy breadth-first from its root, keeping only group nodes and
     * descending only into them. A nested group is always enqueued after its parent group, so the
     * reversed list puts every group before all groups that enclose it; doLayoutCore and
     * wrapForGroups rely on this. Example: root groups A and B, with C inside A, give A, B, C,
     * reversed to C, B, A.
     */
    private NodeList collectGroupMembers(GroupMembership groups) {
        boolean disabled = AbstractLabelPlacer.disabled;
        NodeList result = new NodeList();
        NodeList queue = groups.getChildren(groups.getRoot());
        while (!queue.isEmpty()) {
            Node node = queue.removeFirst();
            if (!groups.isGroupNode(node)) {
                continue;
            }
            result.add(node);
            queue.addAll(groups.getChildren(node));
            if (disabled) {
                return result;
            }
            if (disabled) {
                break;
            }
        }
        result.reverse();
        return result;
    }

    /**
     * Throws GraphException when the tree test fails. The order of steps matters: edges are
     * redirected, the partition helper is created and group representatives are computed before
     * the first getNodePlacer call, because placers are wrapped once and then cached.
     */
    protected void doLayoutCore(LayoutGraph graph) {
        boolean disabled = AbstractLabelPlacer.disabled;
        if (!canLayoutAsTree(graph, this.isCompactGroups(), this.isBalancedLayout())) {
            throw new GraphException("Graph is not a tree");
        }
        // Created before any placement, since computeSubtreeShape calls check() on it for every
        // node.
        this.layoutContext = ChannelPolicy.create(graph);
        // Without compaction, group nodes are left in place and only the base class's hiding
        // applies.
        boolean grouped = GroupMembership.isGrouped(graph) && this.compactGroups;
        this.groupStructure = null;
        NodeList groupNodes = null;
        GroupHider hider = null;
        // Hiding the group nodes leaves only ordinary nodes for the tree; they are shown again
        // just before the group resize step.
        if (grouped) {
            this.groupStructure = new GroupMembership(graph);
            groupNodes = this.collectGroupMembers(this.groupStructure);
            hider = new GroupHider(graph);
            hider.hideAll(groupNodes);
        }
        // If what remains after hiding is trivial, the groups are restored and nothing is placed.
        // This return comes before the try block, so the finally cleanup does not run for it.
        if (grouped && graph.isTrivial() && !groupNodes.isEmpty()) {
            hider.unhideAll();
            this.groupStructure.dispose();
            this.groupStructure = null;
            return;
        }
        // Set before the try, because the finally block disposes the node maps through this.graph.
        this.graph = graph;
        this.nodeShapes = graph.createNodeMap();
        this.levels = graph.createNodeMap();
        try {
            // of wraps the maps under the public keys; create is used for the port-constraint and
            // group-id keys, which storeEdgeGroupData writes through the acceptor getters.
            this.nodePlacers = MappedNodeMap.of(graph, NODE_PLACER_KEY);
            this.portAssignments = MappedNodeMap.of(graph, PORT_ASSIGNMENT_KEY);
            this.childComparators = MappedNodeMap.of(graph, CHILD_COMPARATOR_KEY);
            // A fresh cache each run, so placers resolved during an earlier layout are not reused.
            this.nodeLayouters = DataMapFactory.createMap();
            this.sourcePortConstraints = MappedNodeMap.create(graph, EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY);
            this.targetPortConstraints = MappedNodeMap.create(graph, EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY);
            this.sourceGroupIds = MappedNodeMap.create(graph, EdgeLayoutKeys.SOURCE_GROUPID_KEY);
            this.targetGroupIds = MappedNodeMap.create(graph, EdgeLayoutKeys.TARGET_GROUPID_KEY);
            // directEdges reverses edges in the graph and returns the list; storeEdgeGroupData
            // then clears their bends, reverses each listed edge once more and crosses over its
            // source and target constraints and group ids.
            EdgeList reversed = this.createEdgeListForTree();
            this.storeEdgeGroupData(reversed);
            // Published under EDGE_REVERSED_KEY so code that reads the graph during placement can
            // tell which edges are in the list.
            this.reversedEdges = graph.createEdgeData();
            graph.putDataMap(EDGE_REVERSED_KEY, this.reversedEdges);
            EdgeCursor edges = reversed.edges();
            while (true) {
                markReversed: {
                    if (edges.ok()) {
                        Edge edge = edges.edge();
                        this.reversedEdges.set(edge, Boolean.TRUE);
                        edges.next();
                        if (disabled) {
                            break markReversed;
                        }
                        if (!disabled) {
                            continue;
                        }
                    }
                    // The helper must exist before any placer is resolved, since wrapForPartition
                    // queries it. With groups, the membership is rebuilt after the helper is
                    // created: group nodes are visible while it is read and hidden again
                    // afterwards.
                    if (this.isBalancedLayout()) {
                        this.partitionHelper = new PartitionHelper(graph);
                        if (grouped) {
                            hider.unhideAll();
                            this.groupStructure.dispose();
                            this.groupStructure = new GroupMembership(graph);
                            hider.hideAll(groupNodes);
                        }
                    }
                }
                try {
                    Node root = GraphUtils.findRoot(graph);
                    List processors;
                    collect: {
                        if (grouped) {
                            // Breadth-first depths from the root, which commonAncestor uses to
                            // climb.
                            NodeMap depths = this.createChildIndices(graph, root);
                            this.childGroups = graph.createNodeMap();
                            this.groupRepresentatives = graph.createNodeMap();
                            // groupNodes is inner-first, so when two nested groups share a
                            // representative, the inner one is appended to its list first.
                            NodeCursor cursor = groupNodes.cursor();
                            do {
                                if (!cursor.ok()) {
                                    break;
                                }
                                Node groupNode = cursor.node();
                                NodeList children = this.collectChildrenOutsideGroup(groupNode, this.groupStructure);
                                processors = children;
                                if (disabled) {
                                    break collect;
                                }
                                // A group without ordinary descendants gets no representative and
                                // therefore no placer wrapper.
                                if (!((NodeList) processors).isEmpty()) {
                                    // the group is attached to the deepest node that is an ancestor of all its children
                                    Node representative = commonAncestorOf(root, children, depths);
                                    this.groupRepresentatives.set(groupNode, representative);
                                    // The first group for a representative creates its list; any
                                    // later group is appended to it.
                                    if (this.childGroups.get(representative) == null) {
                                        NodeList list = new NodeList(groupNode);
                                        this.childGroups.set(representative, list);
                                        if (disabled) {
                                            ((NodeList) this.childGroups.get(representative)).add(groupNode);
                                        }
                                    } else {
                                        ((NodeList) this.childGroups.get(representative)).add(groupNode);
                                    }
                                }
                                cursor.next();
                            } while (!disabled);
                        }
                        // Creating the processors calls getNodePlacer for every node, which
                        // resolves and caches all placers; childGroups and groupRepresentatives
                        // must therefore be complete before this call.
                        processors = this.collectEdgeLayouts(root, graph);
                    }
                    List processorList = processors;
                    // The extra space for group insets is applied only when a child ordering map
                    // is present.
                    if (grouped && !groupNodes.isEmpty() && graph.getDataMap(ChildOrdering.ORDER_KEY) != null) {
                        this.applyPartitionWeights(groupNodes);
                    }
                    // Positions nodes and bends; label boxes are still relative until
                    // applyLayoutResults.
                    this.placeSubtree(root);
                    this.applyLayoutResults(graph, processorList);
                } catch (Throwable e) {
                    throw e;
                }
                if (this.isBalancedLayout()) {
                    // Labels were already translated above, so only the partition processors run here.
                    this.postProcess(this.partitionHelper.getProcessors());
                    this.partitionHelper.restore(graph);
                }
                // The same list again: each listed edge is reversed once more and its constraints
                // and group ids are crossed over once more, exactly as at the start.
                this.storeEdgeGroupData(reversed);
                // Runs after the second edge pass and before group nodes are shown again.
                new OrthogonalLayouter().doLayout(graph);
                if (grouped) {
                    hider.unhideAll();
                    // Group nodes are resized in resize mode with strict mode off; the bounds
                    // provider below grows each content box by label boxes when labels are
                    // enabled.
                    LayerLayouter groupLayouter = new LayerLayouter(LayerLayouter.RESIZE_MODE);
                    groupLayouter.setStrict(false);
                    groupLayouter.setBoundsProvider(new NodeSizer() {
                        public Rectangle2D getBounds(LayoutGraph graph, Node groupNode, NodeList children) {
                            boolean disabled = AbstractLabelPlacer.disabled;
                            // Starts from a box computed over all nodes and edges of the graph
                            // passed in, then grows it by label boxes.
                            Rectangle2D bounds = GroupPlacer.compute(graph, graph.nodes(), graph.edges(), false, false, true);
                            // Only boxes with positive width and height count. Boxes of nodes that
                            // belong to the group structure are first shifted by their node's
                            // center, and this changes the stored boxes themselves.
                            if (TreeLayouter.this.isNodeLabelsEnabled()) {
                                IntDataMap labelBoxes = graph.getDataMap(GraphKeys.NODE_LABEL_BOXES);
                                if (labelBoxes != null) {
                                    NodeCursor nodes = graph.nodes();
                                    nodeLoop: while (true) {
                                        int state = nodes.ok() ? 1 : 0;
                                        labelLoop: while (state != 0) {
                                            Node node = nodes.node();
                                            LabelStyle[] boxes = (LabelStyle[]) labelBoxes.get(node);
                                            if (disabled) {
                                                return completeBounds(graph, groupNode, children, bounds);
                                            }
                                            if (boxes != null) {
                                                int i = 0;
                                                do {
                                                    if (i >= boxes.length) {
                                                        break;
                                                    }
                                                    LabelStyle box = boxes[i];
                                                    double width = box.getWidth();
                                                    state = width > 0.0 ? 1 : width == 0.0 ? 0 : -1;
                                                    if (disabled) {
                                                        continue labelLoop;
                                                    }
                                                    if (state > 0 && box.getHeight() > 0.0) {
                                                        if (TreeLayouter.this.groupStructure.isMember(node)) {
                                                            NodeLayout layout = graph.getNodeLayout((Object) node);
                                                            box.setLocation(box.getX() + layout.getX() + layout.getWidth() * 0.5,
                                                                    box.getY() + layout.getY() + layout.getHeight() * 0.5);
                                                        }
                                                        bounds.add(box.getX(), box.getY());
                                                        bounds.add(box.getX() + box.getWidth(), box.getY() + box.getHeight());
                                                    }
                                                    i++;
                                                } while (!disabled);
                                            }
                                            nodes.next();
                                            if (disabled) {
                                                break;
                                            }
                                            continue nodeLoop;
                                        }
                                        break;
                                    }
                                }
                            }
                            // Each edge label box is mapped into the partition orientation before
                            // being added. Unflipped: 0 keeps (x, y), 1 gives (-y, x), 2 gives
                            // (-x, -y), 3 gives (y, -x). Flipped: 0 gives (-x, y), 1 gives (y, x),
                            // 2 gives (x, -y), 3 gives (-y, -x). Any other value adds nothing.
                            if (TreeLayouter.this.isEdgeLabelsEnabled()) {
                                IntDataMap labelBoxes = graph.getDataMap(GraphKeys.EDGE_LABEL_BOXES);
                                if (labelBoxes != null) {
                                    boolean flipped = this.isPartitionFlipped(graph);
                                    byte orientation = this.partitionOrientation(graph);
                                    EdgeCursor edges = graph.edges();
                                    edgeLoop: while (true) {
                                        int state = edges.ok() ? 1 : 0;
                                        labelLoop: while (state != 0) {
                                            LabelStyle[] boxes = (LabelStyle[]) labelBoxes.get(edges.edge());
                                            if (boxes != null) {
                                                int i = 0;
                                                do {
                                                    if (i >= boxes.length) {
                                                        break;
                                                    }
                                                    LabelStyle box = boxes[i];
                                                    double width = box.getWidth();
                                                    state = width > 0.0 ? 1 : width == 0.0 ? 0 : -1;
                                                    if (disabled) {
                                                        continue labelLoop;
                                                    }
                                                    boxDone: {
                                                        // Example: a box at (10, 20) of size 4 by 2 has
                                                        // center (12, 21) and halves 2 and 1; unflipped
                                                        // orientation 1 adds the corners (-22, 10) and (-20,
                                                        // 14).
                                                        if (state > 0 && box.getHeight() > 0.0) {
                                                            double halfWidth = box.getWidth() * 0.5;
                                                            double halfHeight = box.getHeight() * 0.5;
                                                            double centerX = box.getX() + halfWidth;
                                                            double centerY = box.getY() + halfHeight;
                                                            // map the label box into the orientation of the partition
                                                            if (flipped) {
                                                                flippedDone: {
                                                                    flippedCase3: {
                                                                        flippedCase1: {
                                                                            switch (orientation) {
                                                                                case 0:
                                                                                    bounds.add(-centerX - halfWidth, centerY - halfHeight);
                                                                                    bounds.add(-centerX + halfWidth, centerY + halfHeight);
                                                                                    if (disabled) {
                                                                                        break;
                                                                                    }
                                                                                    break flippedDone;
                                                                                case 1:
                                                                                    break flippedCase1;
                                                                                case 2:
                                                                                    break;
                                                                                case 3:
                                                                                    break flippedCase3;
                                                                                default:
                                                                                    break flippedDone;
                                                                            }
                                                                            bounds.add(centerX - halfWidth, -centerY - halfHeight);
                                                                            bounds.add(centerX + halfWidth, -centerY + halfHeight);
                                                                            if (!disabled) {
                                                                                break flippedDone;
                                                                            }
                                                                        }
                                                                        bounds.add(centerY - halfHeight, centerX - halfWidth);
                                                                        bounds.add(centerY + halfHeight, centerX + halfWidth);
                                                                        if (!disabled) {
                                                                            break flippedDone;
                                                                        }
                                                                    }
                                                                    bounds.add(-centerY - halfHeight, -centerX - halfWidth);
                                                                    bounds.add(-centerY + halfHeight, -centerX + halfWidth);
                                                                }
                                                                if (!disabled) {
                                                                    break boxDone;
                                                                }
                                                            }
                                                            case3: {
                                                                case1: {
                                                                    switch (orientation) {
                                                                        case 0:
                                                                            bounds.add(centerX - halfWidth, centerY - halfHeight);
                                                                            bounds.add(centerX + halfWidth, centerY + halfHeight);
                                                                            if (disabled) {
                                                                                break;
                                                                            }
                                                                            break boxDone;
                                                                        case 1:
                                                                            break case1;
                                                                        case 2:
                                                                            break;
                                                                        case 3:
                                                                            break case3;
                                                                        default:
                                                                            break boxDone;
                                                                    }
                                                                    bounds.add(-centerX - halfWidth, -centerY - halfHeight);
                                                                    bounds.add(-centerX + halfWidth, -centerY + halfHeight);
                                                                    if (!disabled) {
                                                                        break boxDone;
                                                                    }
                                                                }
                                                                bounds.add(-centerY - halfHeight, centerX - halfWidth);
                                                                bounds.add(-centerY + halfHeight, centerX + halfWidth);
                                                                if (!disabled) {
                                                                    break boxDone;
                                                                }
                                                            }
                                                            bounds.add(centerY - halfHeight, -centerX - halfWidth);
                                                            bounds.add(centerY + halfHeight, -centerX + halfWidth);
                                                        }
                                                    }
                                                    i++;
                                                } while (!disabled);
                                            }
                                            edges.next();
                                            if (disabled) {
                                                break;
                                            }
                                            continue edgeLoop;
                                        }
                                        break;
                                    }
                                }
                            }
                            return completeBounds(graph, groupNode, children, bounds);
                        }

                        // The orientation is stored with the graph itself as key; 0 is returned
                        // when no such map exists.
                        byte partitionOrientation(GraphFlags graph) {
                            IntDataMap orientations = graph.getDataMap("PARTITION_ORIENTATION_DPKEY");
                            if (orientations != null) {
                                return ((OrientationData) orientations.get(graph)).getOrientation();
                            }
                            return 0;
                        }

                        // Asks the stored orientation data whether its own orientation value is
                        // mirrored; false when the map is absent.
                        boolean isPartitionFlipped(GraphFlags graph) {
                            IntDataMap orientations = graph.getDataMap("PARTITION_ORIENTATION_DPKEY");
                            if (orientations != null) {
                                OrientationData orientation = (OrientationData) orientations.get(graph);
                                return orientation.isMirrored(orientation.getOrientation());
                            }
                            return false;
                        }
                    });
                    groupLayouter.doLayout(graph);
                    // Released only after the resize pass, because the bounds provider above calls
                    // groupStructure.isMember.
                    graph.disposeNodeMap(this.childGroups);
                    graph.disposeNodeMap(this.groupRepresentatives);
                    this.groupStructure.dispose();
                    this.groupStructure = null;
                }
                return;
            }
        } finally {
            // Runs after success and after any exception from placement; each view is disposed and
            // nulled, so the null checks in the getters treat later calls as outside a layout.
            this.portAssignments.dispose();
            this.portAssignments = null;
            this.nodePlacers.dispose();
            this.nodePlacers = null;
            this.sourcePortConstraints.dispose();
            this.sourcePortConstraints = null;
            this.targetPortConstraints.dispose();
            this.targetPortConstraints = null;
            this.sourceGroupIds.dispose();
            this.sourceGroupIds = null;
            this.targetGroupIds.dispose();
            this.targetGroupIds = null;
            this.childComparators.dispose();
            this.childComparators = null;
            // reversedEdges is created partway through the try block, so it is still null if an
            // earlier step threw.
            if (this.reversedEdges != null) {
                graph.removeDataMap(EDGE_REVERSED_KEY);
                graph.disposeEdgeMap(this.reversedEdges);
                this.reversedEdges = null;
            }
            this.graph.disposeNodeMap(this.levels);
            this.graph.disposeNodeMap(this.nodeShapes);
            this.levels = null;
            this.nodeShapes = null;
            this.graph = null;
        }
    }

    /**
     * For each group with insets or a margin, adds its left inset and margin to the leading space
     * of its first-row descendants and its right ones to the trailing space of its last-row
     * descendants, using the rows from ChildOrdering descriptors. Sums add up across nested
     * groups. Afterwards every node with a descriptor whose placer is a ChildOrdering receives its
     * totals through apply.
     */
    private void applyPartitionWeights(NodeList groupNodes) {
        boolean disabled = AbstractLabelPlacer.disabled;
        IntDataMap descriptors = this.graph.getDataMap(ChildOrdering.ORDER_KEY);
        IntDataMap insetsMap = this.graph.getDataMap(GroupKeys.GROUP_INSETS_KEY);
        if (descriptors != null && insetsMap != null) {
            // Zero-filled arrays sized by nodeMapSize, so any node index is valid and nodes no
            // group touches get no extra space.
            NodeMap leadingSpace = DataMapFactory.createDoubleMap(new double[this.graph.nodeMapSize()]);
            NodeMap trailingSpace = DataMapFactory.createDoubleMap(new double[this.graph.nodeMapSize()]);
            NodeCursor cursor = groupNodes.cursor();
            Node node = null;
            Object value = null;
            ChildOrdering.Descriptor descriptor = null;
            int state;
            scan: while (true) {
                if (cursor.ok()) {
                    node = cursor.node();
                    Insets2 insets = Insets2.of(insetsMap.get(node));
                    LabelLayoutInfo margin = LabelLayoutInfo.of(this.graph, node);
                    value = insets;
                    if (disabled) {
                        state = 1;
                        break;
                    }
                    // Insets2.of may return null, which is handled here and below; null insets
                    // together with an empty margin skip the group.
                    if (value != null || !LabelLayoutInfo.EMPTY.equals(margin)) {
                        // Children without a descriptor are ignored, and ties on the smallest or
                        // largest row keep every tied child. Example: rows 0, 0 and 2 make the two
                        // row-0 children first and the row-2 child last; with a single row, every
                        // child is both first and last.
                        int minRow = Integer.MAX_VALUE;
                        int maxRow = Integer.MIN_VALUE;
                        NodeList firstChildren = new NodeList();
                        NodeList lastChildren = new NodeList();
                        NodeCursor children = this.collectChildrenOutsideGroup(node, this.groupStructure).cursor();
                        while (children.ok()) {
                            Node child = children.node();
                            ChildOrdering.Descriptor childDescriptor = (ChildOrdering.Descriptor) descriptors.get(child);
                            descriptor = childDescriptor;
                            if (disabled) {
                                state = 2;
                                break scan;
                            }
                            if (descriptor != null) {
                                if (childDescriptor.getRow() >= maxRow) {
                                    if (childDescriptor.getRow() > maxRow) {
                                        maxRow = childDescriptor.getRow();
                                        lastChildren.clear();
                                    }
                                    lastChildren.add(child);
                                }
                                if (childDescriptor.getRow() <= minRow) {
                                    if (childDescriptor.getRow() < minRow) {
                                        minRow = childDescriptor.getRow();
                                        firstChildren.clear();
                                    }
                                    firstChildren.add(child);
                                }
                            }
                            children.next();
                            if (disabled) {
                                break;
                            }
                        }
                        NodeCursor firstCursor = firstChildren.cursor();
                        while (firstCursor.ok()) {
                            Node child = firstCursor.node();
                            double current = leadingSpace.getDouble(child);
                            value = insets;
                            if (disabled) {
                                state = 1;
                                break scan;
                            }
                            // Example: left inset 5 and left margin 1 add 6 to each first-row
                            // child; if that child is also first in an enclosing group, that
                            // group's amount is added on top.
                            leadingSpace.setDouble(child, current + (value != null ? insets.left : 0.0) + margin.left);
                            firstCursor.next();
                            if (disabled) {
                                break;
                            }
                        }
                        NodeCursor lastCursor = lastChildren.cursor();
                        do {
                            if (!lastCursor.ok()) {
                                break;
                            }
                            Node child = lastCursor.node();
                            double current = trailingSpace.getDouble(child);
                            value = insets;
                            if (disabled) {
                                state = 1;
                                break scan;
                            }
                            trailingSpace.setDouble(child, current + (value != null ? insets.right : 0.0) + margin.right);
                            lastCursor.next();
                        } while (!disabled);
                    }
                    cursor.next();
                    if (!disabled) {
                        continue;
                    }
                }
                // The second phase walks every node of the graph, not only the group members.
                cursor = this.graph.nodes();
                state = 0;
                break;
            }
            while (true) {
                switch (state) {
                    case 0:
                        if (cursor.ok()) {
                            node = cursor.node();
                            value = descriptors.get(node);
                            state = 1;
                            continue;
                        }
                        return;
                    case 1:
                        descriptor = (ChildOrdering.Descriptor) value;
                        state = 2;
                        continue;
                    default:
                        {
                            ChildOrdering.Descriptor current = descriptor;
                            if (current != null) {
                                // The cached placer may be group-wrapped, so one GroupNodePlacer
                                // layer is removed before the ChildOrdering test.
                                NodePlacer placer = this.getNodePlacer(node);
                                if (placer instanceof GroupNodePlacer) {
                                    placer = ((GroupNodePlacer) placer).getDelegate();
                                }
                                if (placer instanceof ChildOrdering) {
                                    current.apply(node, this, ((ChildOrdering) placer).getLayoutData(),
                                            leadingSpace.getDouble(node), trailingSpace.getDouble(node));
                                }
                            }
                            cursor.next();
                            if (disabled) {
                                return;
                            }
                            state = 0;
                            continue;
                        }
                }
            }
        }
    }

    /**
     * Stores each node's breadth-first layer index from root as its depth; nodes not reached keep
     * 0 from the zero-filled array.
     */
    private NodeMap createChildIndices(GraphFlags graph, Node root) {
        boolean disabled = AbstractLabelPlacer.disabled;
        NodeMap depths = DataMapFactory.createIntMap(new int[graph.nodeMapSize()]);
        NodeList[] layers = BreadthFirstSearch.getLayers(graph, new NodeList(root));
        int layer = 0;
        while (layer < layers.length) {
            NodeCursor cursor = layers[layer].cursor();
            while (true) {
                if (cursor.ok()) {
                    depths.setInt(cursor.node(), layer);
                    cursor.next();
                    if (disabled) {
                        break;
                    }
                    if (!disabled) {
                        continue;
                    }
                }
                layer++;
                break;
            }
            if (disabled) {
                return depths;
            }
        }
        return depths;
    }

    /**
     * Finds the lowest common ancestor by following each node's first in-edge to its source. The
     * deeper node climbs until both depths match, then both climb in step until they meet.
     * Example: depths 3 and 1 make the first node climb twice, then both move up together.
     */
    private static Node commonAncestor(Node first, Node second, NodeMap depths) {
        boolean disabled = AbstractLabelPlacer.disabled;
        if (first == second) {
            return first;
        }
        Node current = first;
        Node other = second;
        // climb until both nodes are on the same depth
        while (true) {
            if (depths.getInt(current) < depths.getInt(other)) {
                other = other.firstInEdge().source();
                if (disabled) {
                    break;
                }
                if (!disabled) {
                    continue;
                }
            }
            while (depths.getInt(current) > depths.getInt(other)) {
                current = current.firstInEdge().source();
                if (disabled) {
                    return current;
                }
                if (disabled) {
                    break;
                }
            }
            break;
        }
        Node result;
        while (current != other) {
            current = current.firstInEdge().source();
            result = other.firstInEdge().source();
            if (disabled) {
                return result;
            }
            other = result;
            if (disabled) {
                break;
            }
        }
        result = current;
        return result;
    }

    /**
     * Folds commonAncestor over the list, starting with its first element, and stops early at root
     * since nothing lies above it. Callers pass only non-empty lists.
     */
    private static Node commonAncestorOf(Node root, NodeList nodes, NodeMap depths) {
        boolean disabled = AbstractLabelPlacer.disabled;
        Node ancestor = nodes.peekFirst();
        NodeCursor cursor = nodes.cursor();
        Node result;
        while (cursor.ok()) {
            ancestor = commonAncestor(ancestor, cursor.node(), depths);
            result = ancestor;
            if (disabled) {
                return result;
            }
            if (result == root) {
                return root;
            }
            cursor.next();
            if (disabled) {
                break;
            }
        }
        result = ancestor;
        return result;
    }

    /**
     * Returns the non-group descendants of a group in getDescendants order, members of nested
     * groups included.
     */
    private NodeList collectChildrenOutsideGroup(Node node, GroupMembership groups) {
        boolean disabled = AbstractLabelPlacer.disabled;
        NodeList descendants = groups.getDescendants(node);
        NodeList result = new NodeList();
        NodeCursor cursor = descendants.cursor();
        while (cursor.ok()) {
            Node child = cursor.node();
            if (!groups.isGroupNode(child)) {
                result.add(child);
            }
            cursor.next();
            if (disabled) {
                break;
            }
        }
        return result;
    }

    /**
     * Three passes over the children-first order: top-down to sort children and fill levels,
     * children-first to build shapes, then top-down again to pass the offsets each placer gave its
     * children on to the subtrees below them.
     */
    private void placeSubtree(Node root) {
        boolean disabled = AbstractLabelPlacer.disabled;
        Node[] order = this.bottomUpOrder(root);
        int i = order.length - 1;
        int start;
        while (true) {
            if (i >= 0) {
                // Walking from the end visits the root first, since bottomUpOrder puts it last.
                Node node = order[i];
                start = node.outDegree();
                if (disabled) {
                    break;
                }
                if (start > 0) {
                    // Sorting out-edges here fixes the child order that every later pass and
                    // placer works with.
                    Comparator comparator = this.getChildComparator(node);
                    if (comparator != null) {
                        node.sortOutEdges(comparator);
                    }
                    this.getNodePlacer(node).assignChildOrientations(node, this.levels);
                }
                i--;
                if (!disabled) {
                    continue;
                }
            }
            start = 0;
            break;
        }
        int j = start;
        while (true) {
            if (j < order.length) {
                Node node = order[j];
                // storeChildOffsets records each child's origin before the placer runs, and
                // computeChildDeltas afterwards turns that into how far the placer moved the
                // child.
                this.storeChildOffsets(node);
                SubtreeShape shape = this.computeSubtreeShape(node);
                this.nodeShapes.set(node, shape);
                this.computeChildDeltas(node);
                j++;
                if (disabled) {
                    break;
                }
                if (!disabled) {
                    continue;
                }
            }
            j = order.length - 1;
            break;
        }
        // top-down pass: accumulate the offsets of the ancestors
        while (j >= 0) {
            double dx = 0.0;
            double dy = 0.0;
            Node node = order[j];
            // A placer moves its direct children itself but not their descendants, so each node is
            // shifted by its parent's accumulated offset and its out-edge bends by its own total.
            // Example: root moves child A by (10, 0) after A moved its child B by (0, 5); A is
            // shifted by 0 and its edges by (10, 0), while B is shifted by (10, 0) and its edges
            // by (10, 5).
            if (node != root) {
                SubtreeShape parentShape = this.getSubtreeShape(node.firstInEdge().source());
                dx = parentShape.dx;
                dy = parentShape.dy;
            }
            SubtreeShape shape = this.getSubtreeShape(node);
            shape.dx += dx;
            shape.dy += dy;
            this.translateShape(node, dx, dy);
            j--;
            if (disabled) {
                break;
            }
        }
    }

    /**
     * Visits nodes breadth-first from root and collects the processor each node's placer creates,
     * skipping nulls. Each processor gets provider views of the placer, initializer and comparator
     * maps, which stay valid only until the finally block of doLayoutCore.
     */
    private List collectEdgeLayouts(Node root, LayoutGraph graph) {
        boolean disabled = AbstractLabelPlacer.disabled;
        NodeList2 processors = new NodeList2();
        NodeList2 queue = new NodeList2();
        queue.add(root);
        NodeList2 result;
        while (!queue.isEmpty()) {
            Node node = (Node) queue.popFirst();
            Processor processor = this.getNodePlacer(node).createProcessor(this, graph, node);
            if (processor != null) {
                processor.initialize(this.nodePlacers.asProvider(), this.portAssignments.asProvider(),
                        this.childComparators.asProvider());
                processors.append(processor);
            }
            Edge edge = node.firstOutEdge();
            while (edge != null) {
                result = queue;
                if (disabled) {
                    return result;
                }
                result.add(edge.target());
                edge = edge.nextOutEdge();
                if (disabled || disabled) {
                    return processors;
                }
            }
        }
        result = processors;
        return result;
    }

    /**
     * Label boxes are translated before the processors run.
     */
    private void applyLayoutResults(LayoutGraph graph, List processors) {
        this.translateNodeLabels(graph, graph.nodes());
        this.translateEdgeLabels(graph);
        this.postProcess(processors);
    }

    private void postProcess(List processors) {
        boolean disabled = AbstractLabelPlacer.disabled;
        for (Processor processor : (List<Processor>) processors) {
            if (processor == null) {
                continue;
            }
            processor.postProcess();
            if (disabled) {
                break;
            }
        }
    }

    /**
     * Treats each node label box as an offset from the node's center. Example: a node at (100, 50)
     * of size 30 by 20 has center (115, 60), so a box at (-5, 15) moves to (110, 75).
     */
    private void translateNodeLabels(LayoutGraph graph, NodeCursor nodes) {
        boolean disabled = AbstractLabelPlacer.disabled;
        IntDataMap labelBoxes = graph.getDataMap(GraphKeys.NODE_LABEL_BOXES);
        if (labelBoxes != null) {
            outer: do {
                if (!nodes.ok()) {
                    return;
                }
                Node node = nodes.node();
                NodeLayout layout = graph.getNodeLayout((Object) node);
                LabelStyle[] boxes = (LabelStyle[]) labelBoxes.get(node);
                if (boxes != null) {
                    int i = 0;
                    do {
                        if (i >= boxes.length) {
                            break;
                        }
                        LabelStyle box = boxes[i];
                        double centerX = layout.getX() + layout.getWidth() * 0.5;
                        double centerY = layout.getY() + layout.getHeight() * 0.5;
                        box.setLocation(box.getX() + centerX, box.getY() + centerY);
                        i++;
                        if (disabled) {
                            continue outer;
                        }
                    } while (!disabled);
                }
                nodes.next();
            } while (!disabled);
        }
    }

    /**
     * Edge label boxes are shifted by the upper-left corner of the target node's layout, not by
     * its center, and are then registered with the bend mapper.
     */
    private void translateEdgeLabels(LayoutGraph graph) {
        boolean disabled = AbstractLabelPlacer.disabled;
        IntDataMap labelBoxes = graph.getDataMap(GraphKeys.EDGE_LABEL_BOXES);
        if (labelBoxes != null) {
            EdgeCursor edges = graph.edges();
            outer: do {
                if (!edges.ok()) {
                    return;
                }
                Edge edge = edges.edge();
                NodeLayout layout = graph.getNodeLayout((Object) edge.target());
                LabelStyle[] boxes = (LabelStyle[]) labelBoxes.get(edge);
                if (boxes != null) {
                    int i = 0;
                    do {
                        if (i >= boxes.length) {
                            break;
                        }
                        LabelStyle box = boxes[i];
                        double x = box.getX();
                        double y = box.getY();
                        box.setLocation(x + layout.getX(), y + layout.getY());
                        this.edgeBendMapper.register(graph, box);
                        i++;
                        if (disabled) {
                            continue outer;
                        }
                    } while (!disabled);
                }
                edges.next();
            } while (!disabled);
        }
    }

    /**
     * Temporarily uses dx and dy to hold each child's origin before the parent's placer moves it.
     */
    private void storeChildOffsets(Node node) {
        boolean disabled = AbstractLabelPlacer.disabled;
        Edge edge = node.firstOutEdge();
        while (edge != null) {
            SubtreeShape shape = this.getSubtreeShape(edge.target());
            shape.dx = shape.getOriginX();
            shape.dy = shape.getOriginY();
            edge = edge.nextOutEdge();
            if (disabled) {
                break;
            }
        }
    }

    /**
     * Example: a child origin of (40, 0) before placement and (55, 30) after gives dx 15 and dy
     * 30.
     */
    private void computeChildDeltas(Node node) {
        boolean disabled = AbstractLabelPlacer.disabled;
        Edge edge = node.firstOutEdge();
        while (edge != null) {
            SubtreeShape shape = this.getSubtreeShape(edge.target());
            shape.dx = shape.getOriginX() - shape.dx;
            shape.dy = shape.getOriginY() - shape.dy;
            edge = edge.nextOutEdge();
            if (disabled) {
                break;
            }
        }
    }

    /**
     * Returns null for a node whose shape has not been computed yet.
     */
    protected SubtreeShape getSubtreeShape(Node node) {
        return (SubtreeShape) this.nodeShapes.get(node);
    }

    /**
     * Moves the node's shape, node layout and boxes by the given offset. Every bend of its
     * out-edges moves by the shape's accumulated dx and dy, which placeSubtree has already raised
     * by the parent's offset.
     */
    private void translateShape(Node node, double dx, double dy) {
        boolean disabled = AbstractLabelPlacer.disabled;
        SubtreeShape shape = this.getSubtreeShape(node);
        shape.move(dx, dy);
        Edge edge = node.firstOutEdge();
        while (edge != null) {
            EdgeLayout layout = this.graph.getEdgeLayout(edge);
            int i = 0;
            while (true) {
                if (i < layout.pointCount()) {
                    Point2 point = layout.getPoint(i);
                    layout.setPoint(i, point.x + shape.dx, point.y + shape.dy);
                    i++;
                    if (disabled) {
                        break;
                    }
                    if (!disabled) {
                        continue;
                    }
                }
                edge = edge.nextOutEdge();
                break;
            }
            if (disabled) {
                return;
            }
        }
    }

    /**
     * Runs the node's initializer and then its placer, which builds the shape from the children's
     * shapes; the result's bounding box is then grown by each child's box. Edge label boxes come
     * from the partition helper for partition and label nodes, and from NodeShapeDecorator
     * otherwise.
     */
    protected SubtreeShape computeSubtreeShape(Node node) {
        boolean disabled = AbstractLabelPlacer.disabled;
        this.layoutContext.check();
        NodeInitializer initializer = this.getNodeInitializer(node);
        NodePlacer placer = this.getNodePlacer(node);
        initializer.initialize(this.graph, node);
        // The byte comes from the levels map filled during the first pass of placeSubtree.
        SubtreeShape shape = placer.placeSubtree(this.nodeShapeProvider, this.subtreeShapeProvider, this.graph, node,
                (byte) this.levels.getInt(node));
        NodeCursor successors = node.successors();
        while (successors.ok()) {
            SubtreeShape childShape = this.getSubtreeShape(successors.node());
            shape.getBoundingBox().include(childShape.getBoundingBox());
            successors.next();
            if (disabled) {
                return shape;
            }
            if (disabled) {
                break;
            }
        }
        if (this.isEdgeLabelsEnabled()) {
            // For these nodes the helper takes the decorator's place, so edge labels are not added
            // twice.
            if (this.partitionHelper != null
                    && (this.partitionHelper.isPartitionNode(node) || this.partitionHelper.isLabelNode(node))) {
                this.partitionHelper.addEdgeLabels(shape, (byte) this.levels.getInt(node), this.spacing,
                        this.getEdgeBendMapper());
                if (!disabled) {
                    return shape;
                }
            }
            new NodeShapeDecorator(node, this.graph).addEdgeLabels(shape, (byte) this.levels.getInt(node), this.spacing,
                    this.getEdgeBendMapper());
        }
        return shape;
    }

    /**
     * Reads the initializer from the map under PORT_ASSIGNMENT_KEY; outside a layout that view is
     * null and the default is returned.
     */
    protected NodeInitializer getNodeInitializer(Node node) {
        if (this.portAssignments != null) {
            NodeInitializer initializer = (NodeInitializer) this.portAssignments.get(node);
            if (initializer != null) {
                return initializer;
            }
        }
        return this.nodeLayouter;
    }

    protected Comparator getChildComparator(Node node) {
        if (this.childComparators != null) {
            Comparator comparator = (Comparator) this.childComparators.get(node);
            if (comparator != null) {
                return comparator;
            }
        }
        return this.defaultComparator;
    }

    /**
     * Resolved once per node per layout; later changes to childGroups or to the partition helper
     * do not affect a cached placer.
     */
    protected NodePlacer getNodePlacer(Node node) {
        NodePlacer placer = (NodePlacer) this.nodeLayouters.get(node);
        if (placer != null) {
            return placer;
        }
        NodePlacer resolved = this.resolveNodePlacer(node);
        this.nodeLayouters.set(node, resolved);
        return resolved;
    }

    /**
     * A per-node placer takes precedence; otherwise the out-degree picks the parent or the leaf
     * placer. The chosen placer is wrapped for partitions first and for groups second, so a group
     * wrapper is outermost.
     */
    private NodePlacer resolveNodePlacer(Node node) {
        boolean disabled = AbstractLabelPlacer.disabled;
        NodePlacer placer = null;
        if (this.nodePlacers != null) {
            placer = (NodePlacer) this.nodePlacers.get(node);
        }
        NodePlacer resolved;
        if (placer != null) {
            resolved = this.wrapForPartition(node, placer);
            if (!disabled) {
                return this.wrapForGroups(node, resolved);
            }
        }
        if (node.outDegree() > 0) {
            resolved = this.wrapForPartition(node, this.parentLayouter);
            if (disabled) {
                resolved = this.wrapForPartition(node, this.leafLayouter);
            }
        } else {
            resolved = this.wrapForPartition(node, this.leafLayouter);
        }
        return this.wrapForGroups(node, resolved);
    }

    /**
     * Needs partitionHelper whenever balanced layout is on; doLayoutCore creates it before any
     * placer is resolved.
     */
    private NodePlacer wrapForPartition(Node node, NodePlacer placer) {
        if (this.isBalancedLayout()
                && (this.partitionHelper.isPartitionNode(node) || this.partitionHelper.isGroupedNode(node))) {
            return this.partitionHelper.wrap(placer);
        }
        return placer;
    }

    /**
     * For a representative node, wraps the placer once per attached group in list order. Since the
     * list is inner-first, the first wrapper belongs to the innermost group and the returned one
     * to the outermost. A missing insets map gives Insets2.of(null) for every group.
     */
    private NodePlacer wrapForGroups(Node node, NodePlacer placer) {
        boolean disabled = AbstractLabelPlacer.disabled;
        if (this.groupStructure != null && this.childGroups != null && this.childGroups.get(node) != null) {
            IntDataMap insetsMap = this.graph.getDataMap(GroupKeys.GROUP_INSETS_KEY);
            NodeList groups = (NodeList) this.childGroups.get(node);
            GroupNodePlacer wrapped = null;
            NodeCursor cursor = groups.cursor();
            while (cursor.ok()) {
                Node groupNode = cursor.node();
                Insets2 insets = Insets2.of(insetsMap == null ? null : insetsMap.get(groupNode));
                NodeList members = this.groupStructure.getDescendants(groupNode);
                create: {
                    if (wrapped == null) {
                        wrapped = new GroupNodePlacer(placer, groupNode, members, this.nodeShapes,
                                this.groupRepresentatives, insets, this.isNodeLabelsEnabled(),
                                this.isEdgeLabelsEnabled(), this.partitionHelper);
                        if (!disabled) {
                            break create;
                        }
                    }
                    wrapped = new GroupNodePlacer(wrapped, groupNode, members, this.nodeShapes,
                            this.groupRepresentatives, insets, this.isNodeLabelsEnabled(), this.isEdgeLabelsEnabled(),
                            this.partitionHelper);
                }
                cursor.next();
                if (disabled) {
                    break;
                }
            }
            return wrapped;
        }
        return placer;
    }

    /**
     * Builds a new shape from the current node layout, adding node labels when enabled and margins
     * when LabelLayoutInfo is active for the graph.
     */
    protected SubtreeShape createNodeShape(Node node) {
        NodeLayout layout = this.graph.getNodeLayout((Object) node);
        SubtreeShape shape = new SubtreeShape(node, layout);
        NodeShapeDecorator decorator = new NodeShapeDecorator(node, this.graph);
        if (this.nodeLabelsEnabled) {
            decorator.addNodeLabels(shape);
        }
        if (LabelLayoutInfo.isActive(this.graph)) {
            decorator.addMargins(shape);
        }
        return shape;
    }

    /**
     * Returns the nodes so that each comes after all its children and the root comes last: leaves
     * are taken from a stack, and a parent is pushed once its count of unordered children reaches
     * zero. The array from getNodeArray is reused, and the code relies on nodes[i].index() == i,
     * since counts are stored by position and decremented by index(). Throws if any node is never
     * ordered.
     */
    protected Node[] bottomUpOrder(Node root) {
        boolean disabled = AbstractLabelPlacer.disabled;
        List leaves = new ArrayList<>(this.graph.nodeCount());
        int[] remaining = new int[this.graph.nodeCount()];
        Node[] nodes = this.graph.getNodeArray();
        int i = 0;
        int degree;
        while (true) {
            if (i < nodes.length) {
                int outDegree = nodes[i].outDegree();
                remaining[i] = outDegree;
                degree = outDegree;
                if (disabled) {
                    break;
                }
                if (degree == 0) {
                    leaves.add(nodes[i]);
                }
                i++;
                if (!disabled) {
                    continue;
                }
            }
            degree = 0;
            break;
        }
        // count starts at 0, because the loop above ends with degree set to 0.
        int count = degree;
        // a parent is added once all of its children have been ordered
        while (!leaves.isEmpty()) {
            // Example: root r with leaf a and child b, where c is b's leaf, starts with stack [a,
            // c]; popping gives c, then b, then a, then r, so the order is c, b, a, r.
            Node node = (Node) leaves.remove(leaves.size() - 1);
            if (disabled) {
                return nodes;
            }
            if (node != root) {
                Node parent = node.firstInEdge().source();
                if (--remaining[parent.index()] == 0) {
                    leaves.add(parent);
                }
            }
            nodes[count++] = node;
            if (disabled) {
                break;
            }
        }
        if (count != this.graph.nodeCount()) {
            throw new RuntimeException("Not all nodes found!");
        }
        return nodes;
    }

    protected EdgeList createEdgeListForTree() {
        return directEdges(this.graph, this.balancedLayout);
    }

    /**
     * Collects the edges from GraphUtils.findEdgesToReverse. When balanced, it also collects every
     * edge that runs against a GraphOrder node order, computed while the nodes hidden for the
     * partition helper are out of the graph. The final loop reverses every edge in the returned
     * list.
     */
    static EdgeList directEdges(LayoutGraph graph, boolean balanced) {
        boolean disabled = AbstractLabelPlacer.disabled;
        NodeMap representatives = null;
        GroupHider hider = null;
        if (balanced) {
            hider = new GroupHider(graph);
            representatives = DataMapFactory.createMap();
            PartitionHelper.mapRepresentatives(graph, hider, representatives);
        }
        EdgeList reversed = GraphUtils.findEdgesToReverse(graph);
        EdgeCursor toReverse;
        collect: {
            if (balanced) {
                NodeMap order = DataMapFactory.createMap();
                int index = 0;
                NodeCursor cursor = GraphOrder.order(graph).cursor();
                scan: while (true) {
                    if (cursor.ok()) {
                        // Order indices count up from 0 over the visible nodes only.
                        order.setInt(cursor.node(), index++);
                        cursor.next();
                        if (!disabled) {
                            if (!disabled) {
                                continue;
                            }
                            hider.unhideAll();
                        }
                    } else {
                        hider.unhideAll();
                    }
                    // nodes that were hidden take the order of their representative
                    NodeCursor nodes = graph.nodes();
                    while (nodes.ok()) {
                        Node node = nodes.node();
                        Node representative = (Node) representatives.get(node);
                        if (disabled) {
                            break scan;
                        }
                        if (representative != null && representative != node) {
                            order.setInt(node, order.getInt(representative));
                        }
                        nodes.next();
                        if (disabled) {
                            break;
                        }
                    }
                    EdgeCursor edges = graph.edges();
                    do {
                        if (!edges.ok()) {
                            break;
                        }
                        toReverse = edges;
                        if (disabled) {
                            break collect;
                        }
                        Edge edge = toReverse.edge();
                        // Example: a source at order 4 and a target at order 2 put the edge into
                        // the list and reverse it here.
                        if (order.getInt(edge.source()) > order.getInt(edge.target())) {
                            reversed.add(edge);
                            graph.reverseEdge(edge);
                        }
                        edges.next();
                    } while (!disabled);
                    break;
                }
            }
            toReverse = reversed.edges();
        }
        EdgeCursor cursor = toReverse;
        while (cursor.ok()) {
            graph.reverseEdge(cursor.edge());
            cursor.next();
            if (disabled) {
                break;
            }
        }
        return reversed;
    }

    /**
     * The four acceptor getters give writable views of per-run maps and are usable only while
     * doLayoutCore runs.
     */
    protected DataAcceptor getSourcePortConstraintAcceptor() {
        return (EdgeData) this.sourcePortConstraints.asAcceptor();
    }

    protected DataAcceptor getTargetPortConstraintAcceptor() {
        return (EdgeData) this.targetPortConstraints.asAcceptor();
    }

    protected DataAcceptor getSourceGroupAcceptor() {
        return (DataAcceptor) this.sourceGroupIds.asAcceptor();
    }

    protected DataAcceptor getTargetGroupAcceptor() {
        return (DataAcceptor) this.targetGroupIds.asAcceptor();
    }

    /**
     * For each listed edge: clears its bends with GroupPlacer.resetPath, reads its source and
     * target port constraints and group ids, reverses it, and writes them back crossed over. Group
     * ids are wrapped in GroupId; an absent id is not written, so any earlier entry on the other
     * side stays.
     */
    protected void storeEdgeGroupData(EdgeList edges) {
        boolean disabled = AbstractLabelPlacer.disabled;
        EdgeBend cell = edges.firstCell();
        while (cell != null) {
            Edge edge = (Edge) cell.value();
            GroupPlacer.resetPath(this.graph.getEdgeLayout(edge));
            LabelPosition sourceConstraint = LabelPosition.getSource(this.graph, edge);
            LabelPosition targetConstraint = LabelPosition.getTarget(this.graph, edge);
            Object sourceGroup = this.graph.getDataMap(EdgeLayoutKeys.SOURCE_GROUPID_KEY).get(edge);
            Object targetGroup = this.graph.getDataMap(EdgeLayoutKeys.TARGET_GROUPID_KEY).get(edge);
            this.graph.reverseEdge(edge);
            // after reversal the source and target data swap places
            this.getSourcePortConstraintAcceptor().set(edge, targetConstraint);
            this.getTargetPortConstraintAcceptor().set(edge, sourceConstraint);
            if (sourceGroup != null) {
                // A GroupId never equals an unwrapped id, because equals compares classes; two
                // wrappers are equal when their ids are.
                this.getTargetGroupAcceptor().set(edge, new TreeLayouter.GroupId(sourceGroup));
            }
            if (targetGroup != null) {
                this.getSourceGroupAcceptor().set(edge, new TreeLayouter.GroupId(targetGroup));
            }
            cell = cell.succ();
            if (disabled) {
                break;
            }
        }
    }

    public NodePlacer getParentLayouter() {
        return this.parentLayouter;
    }

    public void setParentLayouter(NodePlacer placer) {
        this.parentLayouter = placer;
    }

    public NodePlacer getLeafLayouter() {
        return this.leafLayouter;
    }

    public void setLeafLayouter(NodePlacer placer) {
        this.leafLayouter = placer;
    }

    public NodeInitializer getNodeLayouter() {
        return this.nodeLayouter;
    }

    public void setNodeLayouter(NodeInitializer initializer) {
        this.nodeLayouter = initializer;
    }

    public Comparator getDefaultComparator() {
        return this.defaultComparator;
    }

    public void setDefaultComparator(Comparator comparator) {
        this.defaultComparator = comparator;
    }

    /**
     * Every change installs a new label layouter configured for both flags.
     */
    public void setNodeLabelsEnabled(boolean enabled) {
        this.nodeLabelsEnabled = enabled;
        this.configureLabelLayouter();
    }

    /**
     * With either flag set, installs a new GenericLabelLayouter that translates and writes back
     * edge labels only when edge labels are on, translates node labels only when node labels are
     * on, and enables it. With both flags off, the label layouter is disabled. Throws
     * IllegalStateException if getLabelLayouter does not return a GenericLabelLayouter.
     */
    private void configureLabelLayouter() {
        boolean disabled = AbstractLabelPlacer.disabled;
        if (this.edgeLabelsEnabled || this.nodeLabelsEnabled) {
            this.setLabelLayouter(new GenericLabelLayouter());
            Layouter labelLayouter = this.getLabelLayouter();
            if (labelLayouter instanceof GenericLabelLayouter) {
                ((GenericLabelLayouter) labelLayouter).setTranslateEdgeLabels(this.edgeLabelsEnabled);
                ((GenericLabelLayouter) labelLayouter).setWriteBackEdgeLabels(this.edgeLabelsEnabled);
                ((GenericLabelLayouter) labelLayouter).setTranslateNodeLabels(this.nodeLabelsEnabled);
                if (!disabled) {
                    this.setLabelLayouterEnabled(true);
                    if (disabled) {
                        this.setLabelLayouterEnabled(false);
                        return;
                    }
                    return;
                }
            }
            throw new IllegalStateException("No LabelLayoutTranslator registered");
        }
        this.setLabelLayouterEnabled(false);
    }

    public boolean isNodeLabelsEnabled() {
        return this.nodeLabelsEnabled;
    }

    public boolean isEdgeLabelsEnabled() {
        return this.edgeLabelsEnabled;
    }

    public void setEdgeLabelsEnabled(boolean enabled) {
        this.edgeLabelsEnabled = enabled;
        this.configureLabelLayouter();
    }

    /**
     * True if any edge touching the node, incoming or outgoing, has a positive value in the map
     * under CRITICAL_EDGE_KEY; false when no such map is set.
     */
    static final boolean hasCriticalEdge(Node node, LayoutGraph graph) {
        boolean disabled = AbstractLabelPlacer.disabled;
        IntDataMap critical = graph.getDataMap(CRITICAL_EDGE_KEY);
        if (critical == null) {
            return false;
        }
        EdgeCursor edges = node.edges();
        int value;
        while (edges.ok()) {
            value = critical.getInt(edges.edge());
            if (disabled) {
                return (value & 1) != 0;
            }
            if (value > 0) {
                return true;
            }
            edges.next();
            if (disabled) {
                break;
            }
        }
        value = 0;
        return (value & 1) != 0;
    }

    /**
     * Returns the touching edge with the largest positive critical value; on a tie the first one
     * found stays. Null when no value is positive or no map is set. Example: values 0, 3, 3 and 1
     * return the first edge with 3.
     */
    static final Edge getCriticalEdge(Node node, LayoutGraph graph) {
        boolean disabled = AbstractLabelPlacer.disabled;
        IntDataMap critical = graph.getDataMap(CRITICAL_EDGE_KEY);
        if (critical == null) {
            return null;
        }
        Edge best = null;
        EdgeCursor edges = node.edges();
        Edge result;
        while (edges.ok()) {
            result = edges.edge();
            if (disabled) {
                return result;
            }
            Edge edge = result;
            if (critical.getInt(edge) > 0 && (best == null || critical.getInt(edge) > critical.getInt(best))) {
                best = edge;
            }
            edges.next();
            if (disabled) {
                break;
            }
        }
        result = best;
        return result;
    }

    public boolean isBalancedLayout() {
        return this.balancedLayout;
    }

    /**
     * Read by the next layout, in canLayoutAsTree, directEdges and wrapForPartition.
     */
    public void setBalancedLayout(boolean balancedLayout) {
        this.balancedLayout = balancedLayout;
    }

    /**
     * Wraps a group id written on the crossed-over side of a listed edge; equality and hash follow
     * the wrapped id, and two null ids count as equal.
     */
    private class GroupId {
        private final Object id;

        public GroupId(Object id) {
            this.id = id;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other != null && getClass() == other.getClass()) {
                TreeLayouter.GroupId that = (TreeLayouter.GroupId) other;
                if (id != null ? !id.equals(that.id) : that.id != null) {
                    return false;
                }
                return true;
            }
            return false;
        }

        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }
    }

    /**
     * Outline of a subtree: four border lines (top, right, bottom, left at indices 0 to 3), a
     * bounding box, a node box, an origin and a connector. Top and bottom lines span x and hold y
     * values, while right and left span y and hold x values. Placers merge child shapes in and
     * move them; move also moves the node layout in the graph.
     */
    public static final class SubtreeShape extends LabelModel.LabelBox {
        /**
         * Direction bit values; the constructor sets the connector direction to DIRECTION_NORTH
         * and createTransformed copies it.
         */
        public static final byte DIRECTION_NORTH = 1;
        public static final byte DIRECTION_EAST = 2;
        public static final byte DIRECTION_SOUTH = 4;
        public static final byte DIRECTION_WEST = 8;
        public static final int BORDER_TOP = 0;
        public static final int BORDER_RIGHT = 1;
        public static final int BORDER_BOTTOM = 2;
        public static final int BORDER_LEFT = 3;
        private static final double EPSILON = 0.0001;
        private final Bounds boundingBox;
        private final NodeBox nodeBox;
        private BorderLine[] borderLines;
        /**
         * Package-private offsets used by placeSubtree: first the origin before placement, then
         * the move the placer made, then that move plus all ancestor moves.
         */
        double dx;
        double dy;
        /**
         * Upper-left corner; connector points are stored relative to it, so they follow move.
         */
        private double originX;
        private double originY;
        private List connectorPoints;
        private double connectorX;
        private double connectorY;
        private byte connectorDirection;
        private Node node;
        private NodeLayout nodeLayout;

        /**
         * Zero or negative sizes become 1, with the origin moved back by 0.5, so a degenerate node
         * gets a 1 by 1 outline centered on its position. Example: width 0 at x 10 gives a top
         * line from 9.5 to 10.5.
         */
        SubtreeShape(Node node, NodeLayout layout) {
            boolean disabled = AbstractLabelPlacer.disabled;
            borderLines = new BorderLine[4];
            this.node = node;
            nodeLayout = layout;
            originX = layout.getX();
            originY = layout.getY();
            double width = layout.getWidth();
            if (width <= 0.0) {
                width = 1.0;
                originX -= 0.5;
            }
            double height = layout.getHeight();
            if (height <= 0.0) {
                height = 1.0;
                originY -= 0.5;
            }
            borderLines[0] = new BorderLine(0.0, width, 0.0);
            borderLines[0].moveRange(originX);
            borderLines[0].moveValue(originY);
            borderLines[2] = new BorderLine(0.0, width, 0.0);
            borderLines[2].moveRange(originX);
            borderLines[2].moveValue(originY + height);
            borderLines[1] = new BorderLine(0.0, height, 0.0);
            borderLines[1].moveRange(originY);
            borderLines[1].moveValue(originX + width);
            borderLines[3] = new BorderLine(0.0, height, 0.0);
            borderLines[3].moveRange(originY);
            borderLines[3].moveValue(originX);
            // For a node with a parent, the connector is the target point of its first in-edge
            // plus half the node size, kept relative to the origin. Example: size 30 by 20 and
            // target point (0, -10) give connector (15, 0), which getConnectorX and getConnectorY
            // turn into originX + 15 and originY.
            if (node.inDegree() > 0) {
                Point2 port = ((LayoutGraph) node.getGraph()).getTargetPoint(node.firstInEdge());
                connectorX = port.x + width * 0.5;
                connectorY = port.y + height * 0.5;
                if (disabled) {
                    int count = GraphFlags.changeCount;
                    count++;
                    GraphFlags.changeCount = count;
                    connectorX = 0.0;
                    connectorY = 0.0;
                }
            } else {
                connectorX = 0.0;
                connectorY = 0.0;
            }
            connectorDirection = 1;
            // Both boxes start as the raw node rectangle, without the 1 by 1 adjustment applied to
            // the border lines.
            boundingBox = new Bounds(layout);
            nodeBox = new NodeBox(layout);
        }

        /**
         * Reads the live node layout, so it reflects every move.
         */
        public Rectangle2D.Double getNodeBounds() {
            return new Rectangle2D.Double(nodeLayout.getX(), nodeLayout.getY(), nodeLayout.getWidth(),
                    nodeLayout.getHeight());
        }

        /**
         * Built from the border-line extremes, not from the boundingBox field.
         */
        public Rectangle2D getBounds() {
            double minX = getMinX();
            double minY = getMinY();
            return new Rectangle2D.Double(minX, minY, getMaxX() - minX, getMaxY() - minY);
        }

        Bounds getBoundingBox() {
            return boundingBox;
        }

        NodeBox getNodeBox() {
            return nodeBox;
        }

        /**
         * The last added connector point takes precedence over the base connector.
         */
        public double getConnectorX() {
            if (connectorPoints == null) {
                return connectorX + originX;
            }
            return ((Point2) connectorPoints.get(connectorPoints.size() - 1)).x + originX;
        }

        public double getConnectorY() {
            if (connectorPoints == null) {
                return connectorY + originY;
            }
            return ((Point2) connectorPoints.get(connectorPoints.size() - 1)).y + originY;
        }

        /**
         * Adds the polyline from the base connector through each connector point, in absolute
         * coordinates, to the border lines; without connector points nothing happens.
         */
        public void addConnectorSegments() {
            boolean disabled = AbstractLabelPlacer.disabled;
            if (connectorPoints != null) {
                double x = connectorX + originX;
                double y = connectorY + originY;
                int i = 0;
                do {
                    if (i >= connectorPoints.size()) {
                        return;
                    }
                    Point2 point = (Point2) connectorPoints.get(i);
                    addLineSegment(x, y, point.x + originX, point.y + originY);
                    x = point.x + originX;
                    y = point.y + originY;
                    i++;
                } while (!disabled);
            }
        }

        /**
         * Example: with origin (100, 50), point (120, 40) is stored as (20, -10); after move(5, 0)
         * it reads back as (125, 40).
         */
        public void addConnectorPoint(double x, double y) {
            if (connectorPoints == null) {
                connectorPoints = new ArrayList<>(8);
            }
            connectorPoints.add(new Point2(x - originX, y - originY));
        }

        /**
         * Adds the edge path from its absolute source point through every bend to its absolute
         * target point, one segment at a time.
         */
        public void addEdgeSegments(LayoutGraph graph, Edge edge) {
            boolean disabled = AbstractLabelPlacer.disabled;
            EdgeLayout layout = graph.getEdgeLayout(edge);
            Point2 source = graph.getSourcePointAbs(edge);
            double x = source.x;
            double y = source.y;
            int i = 0;
            Point2 end;
            while (true) {
                if (i < layout.pointCount()) {
                    Point2 point = layout.getPoint(i);
                    addLineSegment(x, y, point.x, point.y);
                    x = point.x;
                    end = point;
                    if (disabled) {
                        break;
                    }
                    y = end.y;
                    i++;
                    if (!disabled) {
                        continue;
                    }
                }
                end = graph.getTargetPointAbs(edge);
                break;
            }
            Point2 target = end;
            addLineSegment(x, y, target.x, target.y);
        }

        /**
         * Appends the connector points to the edge layout as absolute bends, last added first.
         */
        public void appendConnectorPoints(EdgeLayout layout) {
            boolean disabled = AbstractLabelPlacer.disabled;
            if (connectorPoints != null) {
                int i = connectorPoints.size() - 1;
                do {
                    if (i < 0) {
                        return;
                    }
                    Point2 point = (Point2) connectorPoints.get(i);
                    layout.addPoint(point.x + originX, point.y + originY);
                    i--;
                } while (!disabled);
            }
        }

        public byte getConnectorDirection() {
            return connectorDirection;
        }

        /**
         * Classifies a segment by which extents exceed 1. Slanted segments merge sloped border
         * lines; otherwise flat ranges are merged, and an axis whose extent is at most 1 is padded
         * by 0.5 on each side, so a thin segment still covers a width of one. Example: (0, 0) to
         * (10, 0.5) sets top to 0 over x 0 to 10, bottom to 0.5, and right to 10 over y -0.5 to
         * 1.0.
         */
        public void addLineSegment(double x1, double y1, double x2, double y2) {
            boolean disabled = AbstractLabelPlacer.disabled;
            double minX = x1 < x2 ? x1 : x2;
            double maxX = x1 < x2 ? x2 : x1;
            double yAtMinX = x1 < x2 ? y1 : y2;
            double yAtMaxX = x1 < x2 ? y2 : y1;
            double minY = y1 < y2 ? y1 : y2;
            double maxY = y1 < y2 ? y2 : y1;
            double xAtMinY = y1 < y2 ? x1 : x2;
            double xAtMaxY = y1 < y2 ? x2 : x1;
            if (Math.abs(x1 - x2) > 1.0) {
                if (Math.abs(y1 - y2) > 1.0) {
                    // slanted segment
                    borderLines[0].mergeMin(new BorderLine(minX, maxX, yAtMinX, yAtMaxX));
                    borderLines[1].mergeMax(new BorderLine(minY, maxY, xAtMinY, xAtMaxY));
                    borderLines[2].mergeMax(new BorderLine(minX, maxX, yAtMinX, yAtMaxX));
                    borderLines[3].mergeMin(new BorderLine(minY, maxY, xAtMinY, xAtMaxY));
                    if (!disabled) {
                        return;
                    }
                }
                borderLines[0].mergeMinValue(minX, maxX, minY);
                borderLines[1].mergeMaxValue(minY - 0.5, maxY + 0.5, maxX);
                borderLines[2].mergeMaxValue(minX, maxX, maxY);
                borderLines[3].mergeMinValue(minY - 0.5, maxY + 0.5, minX);
                if (!disabled) {
                    return;
                }
            }
            if (Math.abs(y1 - y2) > 1.0) {
                borderLines[0].mergeMinValue(minX - 0.5, maxX + 0.5, minY);
                borderLines[1].mergeMaxValue(minY, maxY, maxX);
                borderLines[2].mergeMaxValue(minX - 0.5, maxX + 0.5, maxY);
                borderLines[3].mergeMinValue(minY, maxY, minX);
                if (!disabled) {
                    return;
                }
            }
            borderLines[0].mergeMinValue(minX - 0.5, maxX + 0.5, minY);
            borderLines[1].mergeMaxValue(minY - 0.5, maxY + 0.5, maxX);
            borderLines[2].mergeMaxValue(minX - 0.5, maxX + 0.5, maxY);
            borderLines[3].mergeMinValue(minY - 0.5, maxY + 0.5, minX);
        }

        /**
         * The top and bottom lines are skipped when width is not positive, and the side lines when
         * height is not positive, so an empty extent leaves those borders unchanged.
         */
        public void addRectangle(double x, double y, double width, double height) {
            BorderLine top = getBorderLine(0);
            BorderLine right = getBorderLine(1);
            BorderLine bottom = getBorderLine(2);
            BorderLine left = getBorderLine(3);
            if (width > 0.0) {
                top.mergeMinValue(x, x + width, y);
                bottom.mergeMaxValue(x, x + width, y + height);
            }
            if (height > 0.0) {
                right.mergeMaxValue(y, y + height, x + width);
                left.mergeMinValue(y, y + height, x);
            }
        }

        /**
         * Axis-parallel rectangles are added by their bounds; rotated ones are added edge by edge,
         * with the modulo closing the outline from the last corner back to the first.
         */
        void addOrientedRect(OrientedRect rect) {
            boolean disabled = AbstractLabelPlacer.disabled;
            if (isAxisParallel(rect)) {
                NodeRectangle bounds = rect.getBounds();
                addRectangle(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
                if (!disabled) {
                    return;
                }
            }
            Point2[] corners = OrientedRect.getCorners(rect);
            int i = 0;
            while (i < corners.length) {
                Point2 from = corners[i];
                Point2 to = corners[(i + 1) % corners.length];
                addLineSegment(from.x, from.y, to.x, to.y);
                i++;
                if (disabled) {
                    break;
                }
            }
        }

        /**
         * A rectangle counts as axis-parallel when a component of its up vector is within 0.0001
         * of zero.
         */
        private static boolean isAxisParallel(OrientedRect rect) {
            return Math.abs(rect.getUpX()) < 0.0001 || Math.abs(rect.getUpY()) < 0.0001;
        }

        /**
         * Union of two outlines: top and left keep minima, right and bottom keep maxima.
         */
        public void mergeWith(SubtreeShape other) {
            borderLines[0].mergeMin(other.borderLines[0]);
            borderLines[1].mergeMax(other.borderLines[1]);
            borderLines[2].mergeMax(other.borderLines[2]);
            borderLines[3].mergeMin(other.borderLines[3]);
            boundingBox.include(other.getBoundingBox());
        }

        /**
         * Smallest x among the starts of the top and bottom ranges and the left line's smallest
         * value; the other three extremes are found the same way.
         */
        public double getMinX() {
            return Math.min(borderLines[0].getMin(), Math.min(borderLines[2].getMin(), borderLines[3].getMinValue()));
        }

        public double getMinY() {
            return Math.min(borderLines[0].getMinValue(), Math.min(borderLines[1].getMin(), borderLines[3].getMin()));
        }

        public double getMaxX() {
            return Math.max(borderLines[0].getMax(), Math.max(borderLines[2].getMax(), borderLines[1].getMaxValue()));
        }

        public double getMaxY() {
            return Math.max(borderLines[1].getMax(), Math.max(borderLines[2].getMaxValue(), borderLines[3].getMax()));
        }

        /**
         * Rejects indices outside 0 to 3; setBorderLine does no such check.
         */
        public BorderLine getBorderLine(int index) {
            if (index >= 0 && index <= 3) {
                return borderLines[index];
            }
            throw new IllegalArgumentException(new StringBuffer().append("Unknown border line index").append(index)
                    .toString());
        }

        void setBorderLine(int index, BorderLine line) {
            borderLines[index] = line;
        }

        /**
         * Ranges shift along each line's own axis and values shift across it; the origin, both
         * boxes and the node layout move as well, so moving a shape moves the node itself.
         */
        public void move(double offsetX, double offsetY) {
            borderLines[0].moveRange(offsetX);
            borderLines[0].moveValue(offsetY);
            borderLines[1].moveRange(offsetY);
            borderLines[1].moveValue(offsetX);
            borderLines[2].moveRange(offsetX);
            borderLines[2].moveValue(offsetY);
            borderLines[3].moveRange(offsetY);
            borderLines[3].moveValue(offsetX);
            originX += offsetX;
            originY += offsetY;
            boundingBox.translate(offsetX, offsetY);
            nodeBox.translate(offsetX, offsetY);
            nodeLayout.setLocation(nodeLayout.getX() + offsetX, nodeLayout.getY() + offsetY);
        }

        public double getOriginX() {
            return originX;
        }

        public double getOriginY() {
            return originY;
        }

        /**
         * Copies into a new shape backed by a fresh DefaultNodeLayout, whose geometry
         * transformInto then sets.
         */
        public SubtreeShape createTransformed(AbstractLabelPlacer.Matrix transform) {
            SubtreeShape copy = new SubtreeShape(node, new DefaultNodeLayout());
            copy.connectorDirection = connectorDirection;
            transformInto(copy, transform);
            return copy;
        }

        /**
         * Applies the transform to size, origin, both boxes, connector and connector points. Each
         * border line is mirrored by the signs of the inverse transform's columns and stored under
         * the border index its direction maps to, so a line can change sides.
         */
        public void transformInto(SubtreeShape target, AbstractLabelPlacer.Matrix transform) {
            boolean disabled = AbstractLabelPlacer.disabled;
            AbstractLabelPlacer.Direction size = AbstractLabelPlacer.Direction.of(nodeLayout.getWidth(), nodeLayout.getHeight())
                    .transform(transform);
            target.nodeLayout.setSize(size.get(0), size.get(1));
            AbstractLabelPlacer.Direction origin = AbstractLabelPlacer.Direction.of(originX, originY).transform(transform);
            target.originX = origin.get(0);
            target.originY = origin.get(1);
            target.nodeLayout.setLocation(origin.get(0), origin.get(1));
            target.getBoundingBox().transform(transform, getBoundingBox());
            target.getNodeBox().transform(transform, getNodeBox());
            AbstractLabelPlacer.Direction connector = AbstractLabelPlacer.Direction.of(connectorX, connectorY).transform(transform);
            target.connectorX = connector.get(0);
            target.connectorY = connector.get(1);
            BorderLine[] lines = new BorderLine[4];
            int i = 0;
            while (true) {
                if (i < borderLines.length) {
                    BorderLine line = borderLines[i];
                    AbstractLabelPlacer.Matrix inverse = transform.inverse();
                    if (disabled) {
                        break;
                    }
                    BorderLine transformed;
                    AbstractLabelPlacer.Direction column0;
                    AbstractLabelPlacer.Direction column1;
                    // Top and bottom lines pass the column signs in the opposite order from the
                    // side lines.
                    if (i == 0 || i == 2) {
                        AbstractLabelPlacer.Direction firstColumn = inverse.column(0);
                        transformed = line.mirror(inverse.column(1).value() < 0.0, firstColumn.value() < 0.0);
                        if (disabled) {
                            column0 = inverse.column(0);
                            column1 = inverse.column(1);
                            transformed = line.mirror(column0.value() < 0.0, column1.value() < 0.0);
                        }
                    } else {
                        column0 = inverse.column(0);
                        column1 = inverse.column(1);
                        transformed = line.mirror(column0.value() < 0.0, column1.value() < 0.0);
                    }
                    lines[AbstractLabelPlacer.Direction.forBorder(i).transform(transform).borderIndex()] = transformed;
                    i++;
                    if (!disabled) {
                        continue;
                    }
                }
                target.borderLines = lines;
                break;
            }
            // When this shape has no connector points, the target's list is left unchanged.
            if (connectorPoints != null) {
                List points = new ArrayList<>();
                for (Point2 point : (List<Point2>) connectorPoints) {
                    AbstractLabelPlacer.Direction transformedPoint = AbstractLabelPlacer.Direction.ofPoint(point).transform(transform);
                    points.add(new Point2(transformedPoint.get(0), transformedPoint.get(1)));
                    if (disabled) {
                        return;
                    }
                    if (disabled) {
                        break;
                    }
                }
                target.connectorPoints = points;
                return;
            }
        }

        Node getNode() {
            return node;
        }

        NodeLayout getNodeLayout() {
            return nodeLayout;
        }

        public String toString() {
            return new StringBuffer().append("SubtreeShape{x=").append(originX).append(", y=").append(originY)
                    .append(", dx=").append(dx).append(", dy=").append(dy).append(", borderLines=")
                    .append(borderLines == null ? null : Arrays.asList(borderLines)).append("}").toString();
        }

        /**
         * Axis-aligned box of the node itself, kept in step with move and transforms.
         */
        static class NodeBox {
            private double minX;
            private double minY;
            private double maxX;
            private double maxY;

            NodeBox(NodeLayout layout) {
                this(layout.getX(), layout.getX() + layout.getWidth(), layout.getY(), layout.getY() + layout.getHeight());
            }

            NodeBox(double minX, double maxX, double minY, double maxY) {
                this.minX = minX;
                this.maxX = maxX;
                this.minY = minY;
                this.maxY = maxY;
            }

            public double getMinX() {
                return minX;
            }

            public double getMinY() {
                return minY;
            }

            public double getMaxX() {
                return maxX;
            }

            public double getMaxY() {
                return maxY;
            }

            public void set(double minX, double maxX, double minY, double maxY) {
                this.minX = minX;
                this.maxX = maxX;
                this.minY = minY;
                this.maxY = maxY;
            }

            public void translate(double offsetX, double offsetY) {
                minX += offsetX;
                maxX += offsetX;
                minY += offsetY;
                maxY += offsetY;
            }

            /**
             * Maps the min and max corners and sorts them again, so min stays at or below max when
             * an axis flips. Example: x from 0 to 10 mirrored gives corners 0 and -10, hence minX
             * -10 and maxX 0.
             */
            public void transform(AbstractLabelPlacer.Matrix transform, NodeBox source) {
                AbstractLabelPlacer.Direction min = AbstractLabelPlacer.Direction.of(source.minX, source.minY).transform(transform);
                double x1 = min.get(0);
                double y1 = min.get(1);
                AbstractLabelPlacer.Direction max = AbstractLabelPlacer.Direction.of(source.maxX, source.maxY).transform(transform);
                double x2 = max.get(0);
                double y2 = max.get(1);
                minX = Math.min(x1, x2);
                minY = Math.min(y1, y2);
                maxX = Math.max(x1, x2);
                maxY = Math.max(y1, y2);
            }

            public double getWidth() {
                return maxX - minX;
            }

            public double getHeight() {
                return maxY - minY;
            }

            /**
             * Grows the box to cover the given range and never shrinks it.
             */
            public void extend(double minX, double maxX, double minY, double maxY) {
                this.minX = Math.min(this.minX, minX);
                this.maxX = Math.max(this.maxX, maxX);
                this.minY = Math.min(this.minY, minY);
                this.maxY = Math.max(this.maxY, maxY);
            }
        }

        /**
         * Box around the whole subtree; computeSubtreeShape and mergeWith grow it with children's
         * boxes, and move translates it.
         */
        static class Bounds extends LabelModel.LabelBox.LabelBoxGeometry {
            private double minX;
            private double maxX;
            private double minY;
            private double maxY;

            Bounds(NodeLayout layout) {
                this(layout.getX(), layout.getX() + layout.getWidth(), layout.getY(), layout.getY() + layout.getHeight());
            }

            Bounds(double minX, double maxX, double minY, double maxY) {
                this.minX = minX;
                this.maxX = maxX;
                this.minY = minY;
                this.maxY = maxY;
            }

            double getMinX() {
                return minX;
            }

            double getMaxX() {
                return maxX;
            }

            double getMinY() {
                return minY;
            }

            double getMaxY() {
                return maxY;
            }

            double getCenterX() {
                return (minX + maxX) * 0.5;
            }

            double getCenterY() {
                return (minY + maxY) * 0.5;
            }

            public double getWidth() {
                return maxX - minX;
            }

            public double getHeight() {
                return maxY - minY;
            }

            /**
             * Same corner mapping and re-sorting as NodeBox.transform.
             */
            void transform(AbstractLabelPlacer.Matrix transform, Bounds source) {
                AbstractLabelPlacer.Direction min = AbstractLabelPlacer.Direction.of(source.minX, source.minY).transform(transform);
                double x1 = min.get(0);
                double y1 = min.get(1);
                AbstractLabelPlacer.Direction max = AbstractLabelPlacer.Direction.of(source.maxX, source.maxY).transform(transform);
                double x2 = max.get(0);
                double y2 = max.get(1);
                minX = Math.min(x1, x2);
                minY = Math.min(y1, y2);
                maxX = Math.max(x1, x2);
                maxY = Math.max(y1, y2);
            }

            void translate(double offsetX, double offsetY) {
                minX += offsetX;
                maxX += offsetX;
                minY += offsetY;
                maxY += offsetY;
            }

            /**
             * Grows this box to the union with the other box.
             */
            void include(Bounds other) {
                extend(other.getMinX(), other.getMaxX(), other.getMinY(), other.getMaxY());
            }

            void extend(double minX, double maxX, double minY, double maxY) {
                this.minX = Math.min(this.minX, minX);
                this.maxX = Math.max(this.maxX, maxX);
                this.minY = Math.min(this.minY, minY);
                this.maxY = Math.max(this.maxY, maxY);
            }
        }
    }
}
