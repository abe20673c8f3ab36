/*
 * Collapses a graph into a smaller graph of group nodes, then picks a root among them and can
 * compute an order for the children of each node. The instance is itself the collapsed graph: each
 * of its nodes stands for a list of original nodes and each of its edges for a list of original
 * edges. run(mode) fills these lists and the original-to-group map in one of three ways, then
 * builds the partition tracker, the child lists, the temporary chain edges and the in-group edge
 * lists, and finally chooses the root and lays out the tree. In the grouping path through
 * collapse, edges outside a minimum spanning tree are hidden, so the graph that finish works on
 * carries only the tree edges; computeOrder hides those same edges again after preparing the
 * hider. restoreGraph must run afterwards to take the temporary edges out of the original graph
 * and free the maps made on it.
 */
package dalrarel.circular;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import dalrarel.shortestpath.Compactor;
import dalrarel.shortestpath.ComponentCounter;
import dalrarel.shortestpath.GraphHelper;
import dalrarel.shortestpath.GraphUtils;
import dalrarel.graph.algo.Layering;
import dalrarel.shortestpath.PathFinder;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import app.collections.GraphFlags;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.graph.util.GroupHider;
import dalrarel.graph.util.PartitionTracker;
import dalrarel.graph.util.Preloader;

/**
 * Works on two graphs at once: the original graph held in graph, and this instance, whose
 * inherited createNode, createEdge and cursors build and walk the collapsed graph. Loops that test
 * Flags.enabled stop after one pass when it is nonzero; the comments below describe their full
 * run.
 */
class TreeOrderer extends GraphFlags {
    /**
     * Modes taken by run: MODE_NONE groups by the map Compactor fills, MODE_SIMPLE merges by edge
     * components, and MODE_GROUPED groups by the map stored under GROUPS_KEY.
     */
    final static byte MODE_NONE = 0;
    final static byte MODE_SIMPLE = 1;
    final static byte MODE_GROUPED = 2;

    /**
     * Key under which the original graph holds the node-to-group-key map read in MODE_GROUPED.
     */
    static final Object GROUPS_KEY;
    static {
        GROUPS_KEY = "y.layout.circular.CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY";
    }

    /**
     * The node map which contains a node->group mapping.
     * Keys for this map are the nodes of this graph, the associated
     * objects are lists of the original nodes grouped into that node.
     */
    private NodeMap nodeGroups;
    /**
     * Collapsed node to the list of original edges whose two ends both lie in its group, filled by
     * buildNodeEdges.
     */
    private NodeMap nodeEdges;
    /**
     * Original node to the collapsed node standing for it; created on the original graph in run
     * and disposed in restoreGraph.
     */
    private NodeMap representatives;
    /**
     * Collapsed node to those original nodes of its group that are an end of some bundled edge,
     * filled by buildGroups.
     */
    private NodeMap nodeChildren;
    /**
     * Boolean map on the original graph, so buildGroups adds each original node to a child list
     * only once.
     */
    private NodeMap visited;
    /**
     * Collapsed edge to the list of original edges it bundles.
     */
    private EdgeData edgeGroups;
    /**
     * The original graph; keys of representatives and visited are its nodes.
     */
    private GraphFlags graph;

    /**
     * Collapsed edge to an int rank, written by computeOrder and read by the comparator in
     * sortByOrder.
     */
    private EdgeData order;
    /**
     * Used as a set: keys are the edges markBackEdges created on the original graph, and values
     * are Boolean.TRUE.
     */
    private Map backEdges;
    /**
     * Mode given to the last call of run; markBackEdges compares it with 1, the value of
     * MODE_SIMPLE.
     */
    byte mode;
    byte unusedFlag;
    /**
     * Collapsed node with the largest group, set by chooseRoot.
     */
    private Node root;
    /**
     * Hider over the collapsed graph, created in computeWeights; it keeps the edges outside the
     * spanning tree out of view.
     */
    private GroupHider sequencer;
    /**
     * Tracker over the original graph and representatives; the four phase methods at the end of
     * the class delegate to it.
     */
    private PartitionTracker partitioner;
    /**
     * Collapsed edges that are not in the minimum spanning tree, kept so computeOrder can hide
     * them again.
     */
    private EdgeList remainingEdges;

    /**
     * Creates a tree orderer working on the given graph.
     */
    public TreeOrderer(GraphFlags graph) {
        // Only the group maps are made here; representatives and the other maps come from run, so
        // the getters need run first.
        this.graph = graph;
        this.nodeGroups = createNodeMap();
        this.edgeGroups = createEdgeData();
    }

    /**
     * Returns the original nodes that groupByKey or mergeEqualNodes put behind this collapsed
     * node.
     */
    NodeList getGroup(Node node) {
        return (NodeList) nodeGroups.get(node);
    }

    void setGroup(Node node, NodeList group) {
        nodeGroups.set(node, group);
    }

    /**
     * Child list that buildGroups made for a collapsed node.
     */
    NodeList getChildren(Node node) {
        return (NodeList) nodeChildren.get(node);
    }

    /**
     * Gives each collapsed node the list of original out-edges that start and end in its group.
     * Groups get numbers starting at 1 in the array indexed by original node index, so 0 means not
     * yet numbered. Example: a group numbered 2 holds a and b; a→b is kept, while a→c is not,
     * because c is in another group.
     */
    public void buildNodeEdges() {
        int flag = Flags.enabled;
        if (nodeEdges == null) {
            nodeEdges = createNodeMap();
        }
        // One slot per original node index, plus one spare.
        int[] groups = new int[graph.nodeCount() + 1];
        int groupNr=1;
        for (NodeCursor nc = nodeCursor(); nc.ok(); nc.next()) {
                NodeList group = getGroup(nc.node());
                for (NodeCursor grp = group.nodes();grp.ok();grp.next()) {
                        groups[grp.node().index()] = groupNr;
                        if (flag != 0) {
                                break;
                        }
                    }
                // collect the edges running inside the current group
                EdgeList edges = new EdgeList();
                for (NodeCursor nodeCursor = group.nodes();
                     nodeCursor.ok(); nodeCursor.next()) {
                    Node actual;
                    actual = nodeCursor.node();
                    // Number of the group that the scanned node belongs to; a target is inside
                    // when it carries the same number.
                    int group2=groups[actual.index()];

                    for (EdgeCursor ec = actual.outEdges();ec.ok();ec.next()) {
                        
                        Edge e = ec.edge();
                        // A target in a group that is not yet numbered still reads 0, and since
                        // numbers start at 1 that edge is not kept.
                        if(groups[e.target().index()]==group2)
                                edges.append(e);
                        if (flag != 0) {
                                break;
                        }
                    }

                    if (flag != 0) {
                        break;
                    }

                }

                    // Stored even when empty, so getNodeEdges finds a list for a group with no
                    // inner edges.
                    nodeEdges.set(nc.node(), edges);
                if (flag != 0) {
                    break;
                }
                groupNr++;
            }
    }

    /**
     * Walks the original edges bundled by each collapsed edge and adds each of their end nodes,
     * once, to the child list of its representative. Original nodes that no bundled edge touches
     * stay out of the child lists. It needs representatives and edgeGroups from run's grouping
     * step.
     */
    void buildGroups() {
        int flag = Flags.enabled;
        nodeChildren = createNodeMap();
        // Made on the original graph because the nodes it marks are original nodes.
        visited = graph.createNodeMap();

        for (NodeCursor nc = nodeCursor(); nc.ok(); nc.next()) {
            Node actual;
            actual = nc.node();
            // Each collapsed node needs an empty list before the edge pass adds to it.
            nodeChildren.set(actual, new NodeList());
            if (flag != 0) {
                break;
            }
        }

        for (EdgeCursor ec = edgeCursor(); ec.ok(); ec.next()) {
            EdgeList group;
            group = getEdgeGroup(ec.edge());
             for (EdgeCursor g = group.edges();g.ok();g.next())
            {
                Edge e = g.edge();
                Node src = e.source();
                Node tgt = e.target();
                // An original node that several bundled edges share is added only the first time
                // it is seen.
                if (visited.getBool(src)==false) {
                    getChildren((Node) representatives.get(src)).add(src);
                    visited.setBool(src, true);
                }
                if (visited.getBool(tgt)==false) {
                    getChildren((Node) representatives.get(tgt)).add(tgt);
                    visited.setBool(tgt, true);
                }
                if (flag != 0) {
                        break;
                }
            }

            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * In-group original edges that buildNodeEdges stored for this collapsed node.
     */
    EdgeList getNodeEdges(Node node) {
        return (EdgeList) nodeEdges.get(node);
    }

    /**
     * Original edges that this collapsed edge bundles.
     */
    EdgeList getEdgeGroup(Edge edge) {
        return (EdgeList) edgeGroups.get(edge);
    }

    void setEdgeGroup(Edge edge, EdgeList group) {
        edgeGroups.set(edge, group);
    }

    /**
     * The steps run in a fixed order: grouping fills representatives, nodeGroups and edgeGroups;
     * the tracker needs representatives; buildGroups needs edge groups; markBackEdges needs the
     * tracker and the mode; buildNodeEdges needs the groups; finish picks the root. An unknown
     * mode leaves the maps empty.
     */
    public void run(byte mode) {
        this.mode = mode;

        // Made before the switch because every grouping helper writes into it.
        representatives = graph.createNodeMap();
        switch (mode) {
        case MODE_NONE:
            // A temporary map on the original graph that Compactor fills with group keys; collapse
            // reads it and it is disposed right after.
            NodeMap groups = graph.createNodeMap();
            Compactor.compact(graph, groups);
            collapse((NodeMap2) groups);
            graph.disposeNodeMap(groups);
            break;
        case MODE_SIMPLE:
            mergeEqualNodes();
            break;
        case MODE_GROUPED:
            // Grouping uses the key map the caller put on the original graph under GROUPS_KEY.
            collapse(graph.getData(GROUPS_KEY));
            break;
        default:
            break;
        }

        // Built only after the grouping step has filled representatives.
        partitioner = new PartitionTracker(graph, representatives);
        buildGroups();
        markBackEdges();
        buildNodeEdges();
        finish();
    }

    /**
     * Weights need the edge groups, so groupByKey must run before computeWeights.
     */
    protected void collapse(NodeMap2 keys) {
        groupByKey(keys);
        computeWeights();
    }

    /**
     * Original nodes with the same non-null key share one new collapsed node, and a node with a
     * null key gets a node of its own. Original edges between two different collapsed nodes are
     * then bundled on one collapsed edge per pair found through edgeTo. Example: keys a→x, b→x and
     * no key for c give X{a,b} and C{c}; a→c and b→c both go into the bundle of X→C, and a→b is
     * dropped.
     */
    void groupByKey(NodeMap2 keys) {
        int flag = Flags.enabled;
        Map groups = new HashMap();
        Node psrc, ptgt;
        Object key;
        NodeList list;

        for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
            Node n = nc.node();
            if ((key = keys.get(n)) != null) {
                // The first node seen with a key creates the collapsed node; later nodes with that
                // key join its list.
                if (!groups.containsKey(key)) {
                    psrc = createNode();
                    groups.put(key, psrc);
                    list = new NodeList();
                    nodeGroups.set(psrc, list);
                    list.add(n);
                    representatives.set(n, psrc);
                } else {
                    psrc = (Node) groups.get(key);
                    ((NodeList) nodeGroups.get(psrc)).add(n);
                    representatives.set(n, psrc);
                }
            } else {
                psrc = createNode();
                list = new NodeList();
                nodeGroups.set(psrc, list);
                list.add(n);
                representatives.set(n, psrc);
            }
            if (flag != 0) {
                break;
            }
        }

        EdgeList grp;
        Edge pe;
        for (EdgeCursor ec = graph.edgeCursor(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            psrc = (Node) representatives.get(e.source());
            ptgt = (Node) representatives.get(e.target());
            // Edges inside one group get no collapsed edge; buildNodeEdges collects them later.
            if (psrc != ptgt) {
                if ((pe = psrc.edgeTo(ptgt)) == null) {
                    pe = createEdge(psrc, ptgt);
                    grp = new EdgeList();
                    grp.add(e);
                    setEdgeGroup(pe, grp);
                    if (flag != 0) {
                        getEdgeGroup(pe).add(e);
                    }
                } else {
                    getEdgeGroup(pe).add(e);
                }
            }
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Weights each collapsed edge by 1/(n·n), where n is the number of original edges it bundles,
     * so heavy bundles are cheap and the minimum spanning tree keeps them. Example: n=1 gives 1.0
     * and n=3 gives about 0.111. Edges left out of the tree are hidden, and the weights are then
     * handed to setEdgeOrder.
     */
    protected void computeWeights() {
        int flag = Flags.enabled;
        EdgeData weights = createEdgeData();
        Edge e;
        int sz;
        for (EdgeCursor ec = edgeCursor(); ec.ok(); ec.next()) {
            e = ec.edge();
            sz = getEdgeGroup(e).size();
            weights.setDouble(e, 1d / (sz * sz));
            if (flag != 0) {
                break;
            }
        }

        EdgeList mst = GraphUtils.minimumSpanningTree(this, weights);
        // Flags indexed by collapsed edge index, marking edges that belong to the spanning tree.
        boolean[] selected = new boolean[edgeCount()];
        remainingEdges = new EdgeList();

        for (EdgeCursor ec = mst.edges(); ec.ok(); ec.next()) {
            selected[ec.edge().index()] = true;
            if (flag != 0) {
                break;
            }
        }

        // every edge outside the spanning tree gets hidden
        for (EdgeCursor ec = edgeCursor(); ec.ok(); ec.next()) {
            e = ec.edge();
            if (!selected[e.index()]) {
                remainingEdges.add(e);
            }
            if (flag != 0) {
                break;
            }
        }

        // Hides the non-tree edges on this graph, so the layout in finish sees only the tree.
        sequencer = new GroupHider(this);
        sequencer.hide(remainingEdges);
        setEdgeOrder(weights);
    }

    /**
     * Uses ComponentCounter to give each original edge a component number and to mark some nodes
     * in groupMap. Each marked node gets its own collapsed node. Each component becomes a
     * collapsed node holding its unmarked ends, except a one-edge component between two marked
     * nodes, which becomes a collapsed edge. Component nodes are then linked to the marked nodes
     * they touch.
     */
    void mergeEqualNodes() {
        int flag = Flags.enabled;
        final NodeMap groupMap = graph.createNodeMap();
        // Edge-to-int map backed by an array of edge count size, filled with component numbers.
        EdgeData contr = DataMapFactory.create(new int[graph.edgeCount()]);
        int nr = ComponentCounter.countComponents(graph, contr, groupMap);

        EdgeList[] rc = ComponentCounter.splitComponents(graph, contr, nr);

        Map groups = new HashMap();
        // Indexed by original node index; it marks unmarked nodes already placed, so each one
        // joins only the first component that reaches it.
        boolean[] bg = new boolean[graph.nodeCount()];
        Node psrc, ptgt;
        NodeList list;
        // nodes marked in groupMap get a group node of their own
        for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
            Node actual;
            actual = nc.node();
            if (groupMap.getBool(actual)) {
                psrc = createNode();
                list = new NodeList();
                list.add(actual);
                nodeGroups.set(psrc, list);
                // One map holds two kinds of key: marked original nodes here, and component lists
                // further down.
                groups.put(actual, psrc);
                representatives.set(actual, psrc);
            }
            if (flag != 0) {
                break;
            }
        }
        for (int i = 0; i < rc.length; i++) {
            EdgeList component;
            component = rc[i];

            // A single-edge component between two marked nodes gets no node of its own; since
            // groups then has no entry for that component, the second pass skips it.
            if (component.size() == 1) {
                Edge se;
                se = component.firstEdge();
                Node src;
                Node tgt;
                if (groupMap.getBool(src = se.source()) &&
                    groupMap.getBool(tgt = se.target())) {
                    psrc = (Node) groups.get(src);
                    ptgt = (Node) groups.get(tgt);
                    Edge pe = createEdge(psrc, ptgt);
                    EdgeList ge = new EdgeList();
                    ge.add(se);
                    setEdgeGroup(pe, ge);
                    continue;
                }

            }
            // The new node's list may stay empty when all ends of the component are marked or
            // already placed.
            psrc = createNode();
            list = new NodeList();
            EdgeCursor ec = component.edges();
            while (ec.ok()) {
                Edge se = ec.edge();
                Node src = se.source();
                if (!bg[src.index()] && !groupMap.getBool(src)) {
                    list.add(src);
                    bg[src.index()] = true;
                    representatives.set(src, psrc);
                }
                Node tgt = se.target();
                if (!bg[tgt.index()] && !groupMap.getBool(tgt)) {
                    list.add(tgt);
                    bg[tgt.index()] = true;
                    representatives.set(tgt, psrc);
                }
                ec.next();
                if (flag != 0) {
                    break;
                }
            }
            nodeGroups.set(psrc, list);
            groups.put(component, psrc);
        }

        // Original edge index to its component, filled only for components that got a collapsed
        // node.
        EdgeList[] pcr = new EdgeList[graph.maxEdgeIndex()];
        Node[] n = new Node[2]; //scratch pad
        for (int i = 0; i < rc.length; i++) {
            EdgeList component = rc[i];
            Node p = (Node) groups.get(component);
            if (flag != 0) {
                break;
            }
            if (p == null) {
                continue;
            }
            Edge e;
            for (EdgeCursor ec = component.edges(); ec.ok(); ec.next()) {
                pcr[ec.edge().index()] = component;
                if (flag != 0) {
                    break;
                }
            }
            // Links the component node to the node of each marked end, but only once per marked
            // node.
            for (EdgeCursor ec = component.edges(); ec.ok(); ec.next()) {
                n[0] = ec.edge().source();
                n[1] = ec.edge().target();
                for (int a = 0; a < 2; a++) {
                    Node q = n[a];
                    psrc = (Node) groups.get(q);
                    if (!groupMap.getBool(q)) {
                        continue;
                    }
                    // A marked node touching several edges of the same component is already linked
                    // after the first one.
                    if (psrc.edgeTo(p) != null) {
                        continue;
                    }
                    EdgeList sge = new EdgeList();
                    // Bundles the marked node's edges that lie in this component and lead to an
                    // unmarked node.
                    for (EdgeCursor ei = q.allEdges(); ei.ok(); ei.next()) {
                        e = ei.edge();
                        if (groupMap.getBool(e.opposite(q)) ||
                            pcr[e.index()] != component) {
                            continue;
                        }
                        sge.add(e);
                        if (flag != 0) {
                            break;
                        }
                    }
                    if (flag != 0) {
                        break;
                    }

                    e = createEdge(p, psrc);
                    setEdgeGroup(e, sge);
                }
                if (flag != 0) {
                    break;
                }
            }
        }
        graph.disposeNodeMap(groupMap);
    }

    /**
     * In MODE_SIMPLE only, chains the far ends of each bundle with more than one edge: p is the
     * first node of the target's group, and consecutive opposite ends get an edge on the original
     * graph unless edgeTo finds one. Example: the bundle p–x, p–y, p–z adds x→y and y→z. For links
     * made by mergeEqualNodes, the target group holds the one marked node that every bundled edge
     * touches.
     */
    void markBackEdges() {
        int flag = Flags.enabled;
        backEdges = new HashMap();
        if (mode == 1) {
            for (EdgeCursor ec = edgeCursor(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                EdgeList group;
                if ((group = getEdgeGroup(e)).size() > 1) {
                    // chain the end nodes of the grouped edges with temporary edges
                    EdgeCursor gc = group.edges();
                    Node p = getGroup(e.target()).peekFirst();
                    Node rn = gc.edge().opposite(p);
                    Edge r;
                    gc.next();
                    Node q;
                    for (; gc.ok(); gc.next()) {
                        q = gc.edge().opposite(p);
                        if ((r = rn.edgeTo(q)) == null) {
                            r = graph.createEdge(rn, q);
                            // Recorded so removeMarkedEdges can take the new edge out again; edges
                            // that already existed are left alone.
                            backEdges.put(r, Boolean.TRUE);
                        }
                        rn = q;
                        if (flag != 0) {
                            break;
                        }
                    }
                }
                if (flag != 0) {
                    break;
                }
            }
        }
        // Runs in every mode, after any chain edges have been added.
        partitioner.update(representatives);
    }

    /**
     * Logs the nodes and edges of the original graph.
     */
    void printSummary() {
        Preloader.log((Object) new StringBuffer().append("   Nodes ").
                      append(new NodeList(graph.nodeCursor())).toString());
        Preloader.log((Object) new StringBuffer().append("   Edges ").
                      append(new EdgeList(graph.edgeCursor())).toString());
    }

    /**
     * Removes from the original graph the chain edges that markBackEdges recorded.
     */
    void removeMarkedEdges() {
        int flag = Flags.enabled;
        Edge e;
        for (EdgeCursor ec = graph.edgeCursor(); ec.ok(); ec.next()) {
            e = ec.edge();
            if (backEdges.containsKey(e)) {
                graph.removeEdge(e);
            }
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Returns the list with the most edges, keeping the earliest on a tie because the test is
     * strict. Starting at -1 lets an empty list win, and an empty array gives null.
     */
    EdgeList selectLargest(NodeMap partitions, EdgeList[] ec) {
        int flag = Flags.enabled;
        int count = -1;
        EdgeList rc = null;
        int a=0;
        EdgeList candidate;
        while (a < ec.length) {
            candidate = ec[a];
            if (flag != 0) {
                break;
            }
            if (candidate.size() > count) {
                count = candidate.size();
                rc = candidate;
            }
            a++;
            if (flag != 0) {
                break;
            }
        }

        return rc;
    }

    /**
     * Logs each collapsed node with its original nodes, then each collapsed edge with its original
     * edges.
     */
    void printPartitions() {
        int flag = Flags.enabled;
        for (NodeCursor nc = nodeCursor(); nc.ok(); nc.next()) {
            Node p = nc.node();
            Preloader.logInline(new StringBuffer().append("node ").
                                append(p).
                                append(", subnodes-> [").toString());
            for (NodeCursor ns = getGroup(p).nodes(); ns.ok(); ns.next()) {
                Preloader.logInline(new StringBuffer().append(" ").
                                    append(ns.node()).toString());
                if (flag != 0) {
                    break;
                }
            }
            Preloader.log((Object) "]");
            if (flag != 0) {
                break;
            }
        }
        for (EdgeCursor ec = edgeCursor(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Preloader.logInline(new StringBuffer().append("edge ").
                                append(e).
                                append(", subedges-> [").toString());
            for (EdgeCursor ns = getEdgeGroup(e).edges(); ns.ok(); ns.next()) {
                Preloader.logInline(new StringBuffer().append(" ").
                                    append(ns.edge()).toString());
                if (flag != 0) {
                    break;
                }
            }
            Preloader.log((Object) "]");
            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Chain edges are removed before the maps on the original graph are freed; getRepresentative
     * cannot be used after this.
     */
    void restoreGraph() {
        removeMarkedEdges();
        graph.disposeNodeMap(representatives);
        graph.disposeNodeMap(visited);
    }


    /**
     * Picks the collapsed node with the largest group, keeping the first on a tie; starting at -1
     * lets a lone empty group be chosen, and an empty graph leaves root null.
     */
    protected void chooseRoot() {
        int flag = Flags.enabled;
        int count = -1;
        Node n = null;

        Node nodei;
        for (NodeCursor nc = nodeCursor(); nc.ok(); nc.next()) {
            nodei = nc.node();
            if (flag != 0) {
                break;
            }
            int sz = getGroup(nodei).size();
            if (sz > count) {
                count = sz;
                n = nodei;
            }
            if (flag != 0) {
                break;
            }
        }
        this.root = n;
    }

    /**
     * Returns the root node, i.e. the node representing the largest group.
     */
    public Node getRoot() {
        return this.root;
    }

    /**
     * The root has to be chosen first because applyLayout is given it.
     */
    void finish() {
        chooseRoot();
        GraphHelper.applyLayout(this, root);
    }

    /**
     * Sorts edges by ascending order value, so computeOrder must have filled order first.
     */
    void sortByOrder() {
        sortEdges(null,
                  new Comparator() {
                public int compare(Object o1, Object o2) {
                    Edge e1 = (Edge) o1;
                    Edge e2 = (Edge) o2;
                    int po1 = order.getInt(e1);
                    int po2 = order.getInt(e2);
                    if (po1 > po2) {
                        return 1;
                    } else if (po1 < po2) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
    }

    /**
     * Needs a rooted tree and throws IllegalArgumentException otherwise. Each node except the root
     * records its first predecessor as its parent, and layers are built outward from the root.
     * Layer by layer, each node is visited in a tracker keyed by parent, and reorderComponents
     * writes positions into childOrder. Once the layers are done, the non-tree edges are hidden
     * again and each out-edge takes the position of its target.
     */
    private void computeOrder() {
        int flag = Flags.enabled;
        if (!GraphHelper.isRootedTree(this)) {
            throw new IllegalArgumentException("Graph must be rooted tree!");
        }
        NodeMap parent = createNodeMap();
        for (NodeCursor nc = nodeCursor(); nc.ok(); nc.next()) {
            Node n = nc.node();
            if (n != root) {
                // In a rooted tree each non-root node has exactly one predecessor, so the first
                // one is its parent.
                parent.set(n, n.predecessors().node());
            }
            if (flag != 0) {
                break;
            }
        }
        NodeMap components = createNodeMap();
        NodeList seeds = new NodeList();
        seeds.add(root);
        NodeList[] rc = Layering.computeLayers(this, seeds,
            components);
        new NodeList(nodeCursor());

        NodeCursor c;
        Preloader.log((Object) "Now calculating child order:");
        // Called before the visits; the hide call after the loop puts the spanning-tree view back.
        sequencer.prepare();
        final PartitionTracker p2 = new PartitionTracker(this, parent);
        order = createEdgeData();
        NodeMap childOrder = createNodeMap();

        for (int i = 0; i < rc.length; i++) {
            for (c = rc[i].nodes(); c.ok(); c.next()) {
                Node n = c.node();
                p2.visit(n);
                Preloader.log((Object)
                              new StringBuffer().append(
                        "   Visiting node ").append(n).
                              toString());
                Preloader.log((Object) "   Current partition ");
                printPartitions();
                Preloader.log((Object)
                        "-----------------------------------");
                reorderComponents(childOrder);
                if (flag != 0) {
                    break;
                }
            }
        }
        p2.finish();

        sequencer.hide(remainingEdges);
        for (NodeCursor n = nodeCursor(); n.ok(); n.next()) {
            Node nodei = n.node();
            for (Edge e = nodei.firstOutEdge(); e != null;
                 e = e.nextOutEdge()) {
                // Example: a child with position 3 gives its incoming edge the value 3, so
                // sortByOrder places that edge after siblings with lower positions.
                order.setInt(e, childOrder.getInt(e.target()));
                if (flag != 0) {
                    break;
                }
            }
            if (flag != 0) {
                break;
            }
        }

        disposeNodeMap(childOrder);
    }

    /**
     * Splits the graph as the tracker currently shows it into connected components and visits them
     * one by one. assignPositions adds offset to each position it writes, and offset grows by
     * componentSize() after each component. Example: if the first componentSize() is 3, the
     * front-most node of the second component gets position 3.
     */
    private void reorderComponents(NodeMap map) {
        int flag = Flags.enabled;
        NodeMap mg = createNodeMap();
        int rn = ComponentCounter.connectedComponents(this, mg);
        Preloader.log((Object) "    - Reordering children");
        PartitionTracker p2 = new PartitionTracker(this, mg);
        int offset = 0;
        for (int i = 0; i < rn; i++) {
            p2.visit(new Integer(i));
            Preloader.log((Object)
                          new StringBuffer().append(
                    "    - Current Component ").append(i).
                          toString());
            printPartitions();
            Preloader.log((Object) "---------------------------");
            assignPositions(map, offset);
            offset += componentSize();
            if (flag != 0) {
                break;
            }
        }
        p2.finish();
        printPartitions();
        disposeNodeMap(mg);
    }

    /**
     * Places the nodes of a longest path in order and puts every other node
     * in front of or behind that path, depending on its neighbours' positions.
     */
    private void assignPositions(NodeMap map, int offset) {

        int flag = Flags.enabled;
         // The path nodes get positions 0 to path size minus 1, in path order.
         NodeList path = PathFinder.findPath(PathFinder.createPathData(this));
         Preloader.log(3,
                       new StringBuffer().append(
                 "      - Found path ").append(path).
                       toString());
         new NodeList();
         // Indexed by node index and sized by componentSize().
         boolean[] pathnodes = new boolean[componentSize()] ;
         int[] pathpositions = new int[componentSize()] ;
         NodeCursor np;
         int i = 0;
         for (np = path.nodes(); np.ok(); np.next()) {
             Node pn = np.node();
             pathnodes[pn.index()] = true;
             pathpositions[pn.index()] = i;
             i++;
             if (flag != 0) {
                 break;
             }
         }

         // count is the next free slot behind the placed nodes and frontpos the next free slot in
         // front; both move as nodes are added.
         int count = path.size();
         int frontpos = -1;

         for (NodeCursor grp = nodeCursor(); grp.ok(); grp.next()) {
             Node g = grp.node();
             boolean onPath = pathnodes[g.index()] ;
             if (flag == 0) {
                 if (onPath) {
                     continue;
                 } else {
                     Preloader.log(4,
                                   new StringBuffer().append(
                               "      - Augmenting node ").append(g).
                                   toString());
                     // front adds up, over neighbours already placed, their distance from the
                     // front slot, and end adds up their distance from the back slot. Example:
                     // path a,b,c at 0,1,2 with frontpos -1; x next to a gets front 1 and end 3,
                     // so it goes to -1.
                     int front = 0, end = 0;
                     for (NodeCursor ns = g.neighbors(); ns.ok(); ns.next()) {
                    	 Node neighbor = ns.node();
                    	 boolean selected = pathnodes[neighbor.index()] ;
                         if (flag == 0) {
                             if (selected) {
                                 front += pathpositions[neighbor.index()] - frontpos;
                                 end += count -
                                         pathpositions[neighbor.index()];
                             }
                         }
                         if (flag != 0) {
                             break;
                         }
                     }
                     Preloader.log((Object)
                                   new StringBuffer().append(
                             "       + Weight for front is ").append(front).
                                   toString());
                     Preloader.log((Object)
                                   new StringBuffer().append(
                             "       + Weight for back is ").append(end).
                                   toString());
                     // A tie, including a node with no placed neighbour, where both sums are 0,
                     // goes to the back.
                     if (front < end) {
                         pathpositions[g.index()] = frontpos;
                         frontpos--;
                     } else {
                         pathpositions[g.index()] = count;
                         count++;
                     }

                     Preloader.log((Object)
                                   new StringBuffer().append(
                             "       + Set to position ").
                                   append(pathpositions[g.index()]).toString());
                     // Marks the node as placed, so nodes looked at later count it as a placed
                     // neighbour.
                     pathnodes[g.index()] = true;
                     Preloader.log((Object)
                                   new StringBuffer().append(
                             "       + Free positions at ").
                                   append(frontpos).append(" and ").
                                   append(count).toString());
                 }

             }
             if (flag != 0) {
                 break;
             }
         }

         // shift all positions so that the front end starts at offset
         for (NodeCursor grp = nodeCursor(); grp.ok(); grp.next()) {
             Node N = grp.node();
             // Subtracting frontpos+1 moves the front-most slot to 0. Example: with frontpos -2, x
             // at -1 becomes 0, a becomes 1 and c becomes 3, and offset is then added.
             map.setInt(N, pathpositions[N.index()] - frontpos - 1 + offset);
             Preloader.log((Object)
                           new StringBuffer().append(
                     "      - Current order for ").
                           append(N).
                          append(" is ").append(map.getInt(N)).toString());
             if (flag != 0) {
                 break;
             }
         }

    }


    public void beginPhase() {
        partitioner.begin();
    }

    public void endPhase() {
        partitioner.finish();
    }

    public void pruneNode(Node node) {
        partitioner.remove(node);
    }

    public void restoreNode(Node node) {
        partitioner.restore((Object) node);
    }

    /**
     * Valid between run and restoreGraph; it returns the collapsed node standing for an original
     * node.
     */
    public Node getRepresentative(Node node) {
        return (Node) representatives.get(node);
    }


}
