/*
 * Finds the graph elements under a point (x, y) and records each hit twice: in a list for its kind
 * and in one combined list, in the order the hits were found. Each constructor first calls init to
 * fix which element kinds are tested and in what priority. It then either scans the graph kind by
 * kind (collectHits) or walks an iterator of candidates, such as a renderer's paint order, and
 * keeps the first hit or all hits (collectFirstHit, addIfHit). Every hit test goes through the
 * protected hits* methods and every result through the add* methods, so the kind lists and the
 * combined list stay in step. The read accessors, cycle and hasSameHits work only on these
 * recorded lists.
 */
package dalrarel.dropsupport;

import java.util.HashSet;
import java.util.Iterator;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList2;
import dalrarel.graph.util.Cursors;
import dalrarel.graph.util.FilterIterator;
import dalrarel.view.realizer.ConstraintSolver;
import dalrarel.A.J.RA;

public class HitSelection {
    /**
     * Type codes passed to the constructors. Priority comes from the position at which a code is
     * passed, not from its value, because both collectHits and collectFirstHit walk the types
     * array from front to back.
     */
    public static final int EDGE_PORTS = 0;
    public static final int BENDS = 1;
    public static final int EDGE_LABELS = 2;
    public static final int EDGES = 3;
    public static final int NODES = 4;
    public static final int NODE_LABELS = 5;
    public static final int NODE_PORTS = 6;
    /**
     * Requested type codes in priority order, with every argument outside 0..6 (such as -1)
     * dropped by init. An empty array means no type was requested.
     */
    int[] types;
    private NodeList2 edges;
    private NodeList2 nodes;
    private NodeList2 bends;
    private NodeList2 edgeLabels;
    private NodeList2 nodeLabels;
    private NodeList2 portRefs;
    private NodeList2 ports;
    /**
     * Every hit of every kind in the order it was added. firstHit, hasHits, hitCount and cycle
     * read this list, so the order in which the add* calls happen is visible to callers.
     */
    private NodeList2 items;

    /**
     * Tests all seven kinds in the order edge ports, bends, edge labels, edges, nodes, node ports,
     * node labels, with visibility checks on. When firstHit is true, the first kind that yields a
     * hit ends the scan.
     */
    public HitSelection(Graph2D graph, double x, double y, boolean firstHit) {
        this.init(0, 1, 2, 3, 4, 6, 5);
        this.collectHits(graph, x, y, firstHit, true, true, true, true);
    }

    /**
     * A single type code with first-hit mode always on. With -1 in the other six slots, init
     * leaves types with one entry, or none if type is outside 0..6.
     */
    public HitSelection(Graph2D graph, double x, double y, int type) {
        this.init(type, -1, -1, -1, -1, -1, -1);
        this.collectHits(graph, x, y, true, true, true, true, true);
    }

    public HitSelection(Graph2D graph, double x, double y, int type, boolean firstHit) {
        this.init(type, -1, -1, -1, -1, -1, -1);
        this.collectHits(graph, x, y, firstHit, true, true, true, true);
    }

    /**
     * Up to seven type codes in priority order. Pass -1 for unused slots; init drops them.
     */
    public HitSelection(Graph2D graph, double x, double y, boolean firstHit, int type1, int type2, int type3, int type4, int type5, int type6, int type7) {
        this.init(type1, type2, type3, type4, type5, type6, type7);
        this.collectHits(graph, x, y, firstHit, true, true, true, true);
    }

    /**
     * Delegates with -1 in the six unused type slots, so only one kind is tested.
     */
    public HitSelection(Canvas view, double x, double y, boolean firstHit, int type) {
        this(view, x, y, firstHit, type, -1, -1, -1, -1, -1, -1);
    }

    /**
     * Uses the view's renderer so that hits follow paint order. If no valid type remains after
     * init, nothing is tested and the selection stays empty.
     */
    public HitSelection(Canvas view, double x, double y, boolean firstHit, int type1, int type2, int type3, int type4, int type5, int type6, int type7) {
        int flow = NodeRealizer.flowFlag;
        this.init(type1, type2, type3, type4, type5, type6, type7);
        if (this.types.length == 0) {
            return;
        }
        // Invisible elements are tested only when the view's client property is exactly
        // Boolean.TRUE. A missing or non-Boolean value keeps the test to visible elements.
        boolean visibleOnly = !Boolean.TRUE.equals(view.getClientProperty("Graph2DView.hitTestInvisibleElements"));
        Graph2D graph = view.getGraph2D();
        Graph2DRenderer gr = view.getGraph2DRenderer();
        if (gr instanceof OrderedGraph2DRenderer) {
            PaintOrder paintOrder;
            // At or above the detail threshold the full paint order is used. Below it, the sloppy
            // order is used, so the candidates match what the view actually paints at that zoom.
            if (view.getZoom() >= view.getPaintDetailThreshold()) {
                paintOrder = ((OrderedGraph2DRenderer)gr).getPaintOrder();
                if (flow != 0) {
                    paintOrder = ((OrderedGraph2DRenderer)gr).getSloppyPaintOrder();
                }
            } else {
                paintOrder = ((OrderedGraph2DRenderer)gr).getSloppyPaintOrder();
            }

            // bit mask of the element kinds the paint order has to deliver
            int hitTypes = 0;

            // Builds the mask of element kinds the paint order iterator must yield. With flowFlag
            // at zero, each case adds only the bit for its own type code.
            for(int i = 0; i < this.types.length; ++i) {
                switch(this.types[i]) {
                    case 0:
                        hitTypes |= PaintOrder.EDGE_PORTS;
                        if (flow == 0) {
                            break;
                        }
                    case 1:
                        hitTypes |= PaintOrder.BENDS;
                        if (flow == 0) {
                            break;
                        }
                    case 2:
                        hitTypes |= PaintOrder.EDGE_LABELS;
                        if (flow == 0) {
                            break;
                        }
                    case 3:
                        hitTypes |= PaintOrder.EDGES;
                        if (flow == 0) {
                            break;
                        }
                    case 4:
                        hitTypes |= PaintOrder.NODES;
                        if (flow == 0) {
                            break;
                        }
                    case 5:
                        hitTypes |= PaintOrder.NODE_LABELS;
                        if (flow == 0) {
                            break;
                        }
                    case 6:
                        hitTypes |= PaintOrder.NODE_PORTS;
                }
            }

            // The filter gets 1 for every element class when only visible elements count and -1
            // when invisible ones count as well.
            int visibilityMode = visibleOnly ? 1 : -1;
            Iterator order = new FilterIterator(paintOrder.createIterator(graph, hitTypes), new ObjectVisibilityFilter(graph, visibilityMode, visibilityMode, visibilityMode, visibilityMode));
            // With exactly one requested type, the first hit of any kind the iterator yields is
            // taken. The iterator is already limited by hitTypes, so that hit is of the requested
            // kind.
            this.collectFirstHit(graph, order, x, y, firstHit, this.types.length == 1);
        } else {
            // Without an ordered renderer, the graph is scanned kind by kind, and visibleOnly
            // decides the visibility check for all four element classes.
            this.collectHits(graph, x, y, firstHit, visibleOnly, visibleOnly, visibleOnly, visibleOnly);
        }

    }

    /**
     * Tests every kind that the paint order yields, in paint order. init gets only -1, so types is
     * empty and the type-free path of collectFirstHit is used. Without an ordered renderer no test
     * runs and the selection stays empty.
     */
    public HitSelection(Canvas view, double x, double y, boolean firstHit) {
        this.init(-1, -1, -1, -1, -1, -1, -1);
        Graph2D graph = view.getGraph2D();
        Graph2DRenderer gr = view.getGraph2DRenderer();
        if (gr instanceof OrderedGraph2DRenderer) {
            PaintOrder paintOrder;
            if (view.getZoom() >= view.getPaintDetailThreshold()) {
                paintOrder = ((OrderedGraph2DRenderer)gr).getPaintOrder();
                if (NodeRealizer.flowFlag != 0) {
                    paintOrder = ((OrderedGraph2DRenderer)gr).getSloppyPaintOrder();
                }
            } else {
                paintOrder = ((OrderedGraph2DRenderer)gr).getSloppyPaintOrder();
            }

            boolean visibleOnly = !Boolean.TRUE.equals(view.getClientProperty("Graph2DView.hitTestInvisibleElements"));
            int visibilityMode = visibleOnly ? 1 : -1;
            // Passing -1 as the type mask hands createIterator an int with every bit set.
            Iterator order = new FilterIterator(paintOrder.createIterator(graph, -1), new ObjectVisibilityFilter(graph, visibilityMode, visibilityMode, visibilityMode, visibilityMode));
            this.collectFirstHit(graph, order, x, y, firstHit, true);
        }

    }

    /**
     * Hit tests the caller's own candidate iterator. Each candidate is tested against x and y with
     * the hits* methods, and no visibility filter is applied here.
     */
    public HitSelection(Graph2D graph, Iterator hits, double x, double y, boolean firstHit, int type1, int type2, int type3, int type4, int type5, int type6, int type7) {
        this.init(type1, type2, type3, type4, type5, type6, type7);
        if (this.types.length == 0) {
            return;
        }
        this.collectFirstHit(graph, hits, x, y, firstHit, this.types.length == 1);
    }

    /**
     * Tests the candidates in iterator order without any type filter. With firstHit false, every
     * candidate that hits is kept, which is what cycle relies on.
     */
    public HitSelection(Graph2D graph, Iterator hits, double x, double y, boolean firstHit) {
        this.init(-1, -1, -1, -1, -1, -1, -1);
        this.collectFirstHit(graph, hits, x, y, firstHit, true);
    }

    /**
     * For subclasses that fill the selection themselves through the add* methods. All lists start
     * empty and types ends up empty.
     */
    protected HitSelection() {
        this.init(-1, -1, -1, -1, -1, -1, -1);
    }

    /**
     * Copies every list into a new list and copies the types array, so later additions to either
     * selection do not change the other. The graph elements inside the lists are shared.
     */
    protected HitSelection(HitSelection other) {
        this.portRefs = new NodeList2();
        if (!other.portRefs.isEmpty()) {
            this.portRefs.addAll(other.portRefs);
        }

        this.edges = new NodeList2();
        if (!other.edges.isEmpty()) {
            this.edges.addAll(other.edges);
        }

        this.nodes = new NodeList2();
        if (!other.nodes.isEmpty()) {
            this.nodes.addAll(other.nodes);
        }

        this.bends = new NodeList2();
        if (!other.bends.isEmpty()) {
            this.bends.addAll(other.bends);
        }

        this.edgeLabels = new NodeList2();
        if (!other.edgeLabels.isEmpty()) {
            this.edgeLabels.addAll(other.edgeLabels);
        }

        this.nodeLabels = new NodeList2();
        if (!other.nodeLabels.isEmpty()) {
            this.nodeLabels.addAll(other.nodeLabels);
        }

        this.ports = new NodeList2();
        if (!other.ports.isEmpty()) {
            this.ports.addAll(other.ports);
        }

        this.items = new NodeList2();
        if (!other.items.isEmpty()) {
            this.items.addAll(other.items);
        }

        int length = other.types.length;
        this.types = new int[length];
        System.arraycopy(other.types, 0, this.types, 0, length);
    }

    /**
     * Each add* method appends to its kind list and to items, keeping both lists in the same
     * relative order. Subclasses should add hits only through these methods.
     */
    protected void addBend(Bend bend) {
        this.bends.add(bend);
        this.items.add(bend);
    }

    protected void addEdge(Edge edge) {
        this.edges.add(edge);
        this.items.add(edge);
    }

    protected void addEdgeLabel(EdgeLabel label) {
        this.edgeLabels.add(label);
        this.items.add(label);
    }

    protected void addNode(Node node) {
        this.nodes.add(node);
        this.items.add(node);
    }

    protected void addNodeLabel(NodeLabel label) {
        this.nodeLabels.add(label);
        this.items.add(label);
    }

    protected void addPortRef(Port portref) {
        this.portRefs.add(portref);
        this.items.add(portref);
    }

    protected void addPort(RA port) {
        this.ports.add(port);
        this.items.add(port);
    }

    /**
     * The hits* methods are the only hit tests the collectors use, so a subclass can override one
     * of them to change how a kind is matched.
     */
    protected boolean hitsNode(NodeRealizer nr, double x, double y) {
        return nr.contains(x, y);
    }

    protected boolean hitsNodeLabel(NodeLabel label, double x, double y) {
        return label.contains(x, y);
    }

    protected boolean hitsEdge(EdgeRealizer er, double x, double y) {
        return er.contains(x, y);
    }

    protected boolean hitsEdgeLabel(EdgeLabel label, double x, double y) {
        return label.contains(x, y);
    }

    protected boolean hitsBend(Bend bend, double x, double y) {
        return bend.isHit(x, y);
    }

    protected boolean hitsPortRef(Port ref, double x, double y) {
        return ref.hitTest(x, y);
    }

    protected boolean hitsPort(RA port, double x, double y) {
        return port.contains(x, y);
    }

    /**
     * Scans the graph one requested type at a time, in priority order. With firstOnly set, the
     * first hit ends the whole scan, so later types are never tested. Without it, hits of all
     * requested types are collected, grouped by type. The four boolean flags switch the visibility
     * check on per element class.
     */
    private void collectHits(Graph2D graph, double x, double y, boolean firstOnly, boolean hitTestVisibleNodes, boolean hitTestVisibleNodeLabels, boolean hitTestVisibleEdges, boolean hitTestVisibleEdgeLabels) {
        NodeCursor nc;
        EdgeCursor ec;
        for(int i = 0; i < this.types.length; ++i) {
            switch(this.types[i]) {
                case 0:
                    ec = graph.edges();
                    // Edges are walked from last to first, so later edges in the graph's order are
                    // tested before earlier ones. The same holds for bends, edge labels, node
                    // labels and node ports below.
                    ec.toLast();

                    while(ec.ok()) {
                        EdgeRealizer er = graph.getEdgeRealizer(ec.edge());
                        if (!hitTestVisibleEdges || er.isVisible()) {
                            // The source port is tested before the target port. Without firstOnly,
                            // an edge can contribute two port hits.
                            if (this.hitsPortRef(er.getSourcePort(), x, y)) {
                                this.addPortRef(er.getSourcePort());
                                if (firstOnly) {
                                    return;
                                }
                            }

                            if (this.hitsPortRef(er.getTargetPort(), x, y)) {
                                this.addPortRef(er.getTargetPort());
                                if (firstOnly) {
                                    return;
                                }
                            }
                        }

                        ec.prev();
                    }
                    break;
                case 1:
                    BendCursor bc = graph.bends();
                    bc.toLast();

                    while(bc.ok()) {
                        Bend bend = bc.bend();
                        // A bend counts as visible when its edge's realizer is visible, and it is
                        // governed by the edge flag. No bend-specific visibility is checked.
                        if ((!hitTestVisibleEdges || graph.getEdgeRealizer(bend.getEdge()).isVisible()) && this.hitsBend(bend, x, y)) {
                            this.addBend(bend);
                            if (firstOnly) {
                                return;
                            }
                        }

                        bc.prev();
                    }
                    break;
                case 2:
                    ec = graph.edges();
                    ec.toLast();

                    while(ec.ok()) {
                        EdgeRealizer er = graph.getEdgeRealizer(ec.edge());
                        if (!hitTestVisibleEdgeLabels || er.isVisible()) {
                            // Labels are tested from the highest index down. A label is skipped
                            // when visibility checking is on and either the edge or the label
                            // itself is hidden.
                            for(int i2 = er.labelCount() - 1; i2 >= 0; --i2) {
                                EdgeLabel label = er.getLabel(i2);
                                if ((!hitTestVisibleEdgeLabels || label.isVisible()) && this.hitsEdgeLabel(label, x, y)) {
                                    this.addEdgeLabel(label);
                                    if (firstOnly) {
                                        return;
                                    }
                                }
                            }
                        }

                        ec.prev();
                    }
                    break;
                case 3:
                    ec = graph.edges();
                    ec.toLast();

                    while(ec.ok()) {
                        EdgeRealizer er = graph.getEdgeRealizer(ec.edge());
                        if ((!hitTestVisibleEdges || er.isVisible()) && this.hitsEdge(er, x, y)) {
                            this.addEdge(ec.edge());
                            if (firstOnly) {
                                return;
                            }
                        }

                        ec.prev();
                    }
                    break;
                case 4:
                    // Nodes are walked forwards, not reversed. When the graph has a
                    // ConstraintSolver, its iterator from the graph root sets the order; otherwise
                    // the graph's own node order is used.
                    ConstraintSolver provider = ConstraintSolver.getInstance(graph);
                    Iterator nodeOrder = provider != null ? provider.nodeIterator(provider.getRoot(graph)) : Cursors.toIterator(graph.nodes());

                    while(nodeOrder.hasNext()) {
                        Node node = (Node)nodeOrder.next();
                        NodeRealizer nr = graph.getNodeRealizer(node);
                        // Hidden nodes are skipped only when hitTestVisibleNodes is set. A node
                        // whose realizer does not contain the point is always skipped.
                        if (hitTestVisibleNodes && !nr.isVisible() || !this.hitsNode(nr, x, y)) {
                            continue;
                        }

                        this.addNode(node);
                        if (firstOnly) {
                            return;
                        }
                    }
                    break;
                case 5:
                    nc = graph.nodes();
                    nc.toLast();

                    while(nc.ok()) {
                        NodeRealizer nr = graph.getNodeRealizer(nc.node());
                        if (!hitTestVisibleNodeLabels || nr.isVisible()) {
                            for(int i2 = nr.labelCount() - 1; i2 >= 0; --i2) {
                                NodeLabel label = nr.getLabel(i2);
                                if ((!hitTestVisibleNodeLabels || label.isVisible()) && this.hitsNodeLabel(label, x, y)) {
                                    this.addNodeLabel(label);
                                    if (firstOnly) {
                                        return;
                                    }
                                }
                            }
                        }

                        nc.prev();
                    }
                    break;
                case 6:
                    nc = graph.nodes();
                    nc.toLast();

                    while(nc.ok()) {
                        NodeRealizer nr = graph.getNodeRealizer(nc.node());
                        // Node ports are tested on every node, whether or not visibility checking
                        // is on, from the highest port index down.
                        for(int i2 = nr.portCount() - 1; i2 >= 0; --i2) {
                            RA port = nr.getPort(i2);
                            if (this.hitsPort(port, x, y)) {
                                this.addPort(port);
                                if (firstOnly) {
                                    return;
                                }
                            }
                        }

                        nc.prev();
                    }
                    break;
            }
        }

    }

    /**
     * Walks a candidate iterator. With firstOnly false, every candidate is passed to addIfHit.
     * With singleType set, the first candidate of any kind that hits is added and the walk ends.
     * Otherwise the best hit by type priority is found as described below.
     */
    private void collectFirstHit(Graph2D graph, Iterator it, double x, double y, boolean firstOnly, boolean singleType) {
        if (!firstOnly) {
            while(it.hasNext()) {
                this.addIfHit(graph, it.next(), x, y);
            }
            return;
        }

        // In priority mode, each requested kind keeps at most one hit, namely its earliest in
        // iterator order. The walk stops early as soon as the kind at priority 0 hits.
        if (!singleType) {
            // one bit per requested type, and the position of each type in the priority order
            int orderMask = 0;
            // indices maps a type code to its position in types. Unrequested kinds keep 0 there,
            // but they are never read because their orderMask bit stays clear. The literal bits
            // set below are read back through the PaintOrder constants in the loop that follows.
            int[] indices = new int[7];

            for(int index = 0; index < this.types.length; ++index) {
                switch(this.types[index]) {
                    case 0:
                        orderMask |= 4;
                        indices[0] = index;
                        break;
                    case 1:
                        orderMask |= 8;
                        indices[1] = index;
                        break;
                    case 2:
                        orderMask |= 32;
                        indices[2] = index;
                        break;
                    case 3:
                        orderMask |= 2;
                        indices[3] = index;
                        break;
                    case 4:
                        orderMask |= 1;
                        indices[4] = index;
                        break;
                    case 5:
                        orderMask |= 16;
                        indices[5] = index;
                        break;
                    case 6:
                        orderMask |= 64;
                        indices[6] = index;
                        break;
                }
            }

            // One slot per priority position. A null slot means no hit yet for that kind.
            Object[] hits = new Object[this.types.length];

            while(it.hasNext()) {
                Object item = it.next();
                // An item is tested only if its kind was requested and that kind's slot is still
                // empty. Once a kind has a hit, later items of that kind fall through the chain to
                // the final continue without being tested.
                if ((orderMask & PaintOrder.EDGES) != 0 && hits[indices[3]] == null && item instanceof Edge) {
                    if (!this.hitsEdge(graph.getEdgeRealizer((Edge)item), x, y)) {
                        continue;
                    }
                    hits[indices[3]] = item;
                    // A hit of a lower-priority kind is stored, and the walk goes on in case a
                    // higher-priority kind is hit later. For example, with types {4, 3}, an edge
                    // hit fills slot 1 and the walk continues; a later node hit fills slot 0 and
                    // ends it.
                    if (indices[3] != 0) {
                        continue;
                    }
                } else if ((orderMask & PaintOrder.NODES) != 0 && hits[indices[4]] == null && item instanceof Node) {
                    if (!this.hitsNode(graph.getNodeRealizer((Node)item), x, y)) {
                        continue;
                    }
                    hits[indices[4]] = item;
                    if (indices[4] != 0) {
                        continue;
                    }
                } else if ((orderMask & PaintOrder.EDGE_PORTS) != 0 && hits[indices[0]] == null && item instanceof Port) {
                    if (!this.hitsPortRef((Port)item, x, y)) {
                        continue;
                    }
                    hits[indices[0]] = item;
                    if (indices[0] != 0) {
                        continue;
                    }
                } else if ((orderMask & PaintOrder.BENDS) != 0 && hits[indices[1]] == null && item instanceof Bend) {
                    if (!this.hitsBend((Bend)item, x, y)) {
                        continue;
                    }
                    hits[indices[1]] = item;
                    if (indices[1] != 0) {
                        continue;
                    }
                } else if ((orderMask & PaintOrder.EDGE_LABELS) != 0 && hits[indices[2]] == null && item instanceof EdgeLabel) {
                    if (!this.hitsEdgeLabel((EdgeLabel)item, x, y)) {
                        continue;
                    }
                    hits[indices[2]] = item;
                    if (indices[2] != 0) {
                        continue;
                    }
                } else if ((orderMask & PaintOrder.NODE_LABELS) != 0 && hits[indices[5]] == null && item instanceof NodeLabel) {
                    if (!this.hitsNodeLabel((NodeLabel)item, x, y)) {
                        continue;
                    }
                    hits[indices[5]] = item;
                    if (indices[5] != 0) {
                        continue;
                    }
                } else {
                    // This final branch also catches items whose kind was not requested or is
                    // already filled, and skips them.
                    if ((orderMask & PaintOrder.NODE_PORTS) == 0 || hits[indices[6]] != null || !(item instanceof RA) || !this.hitsPort((RA)item, x, y)) {
                        continue;
                    }
                    hits[indices[6]] = item;
                    if (indices[6] != 0) {
                        continue;
                    }
                }

                // a hit of the type with the highest priority ends the search
                break;
            }

            // Only the hit in the lowest filled slot is added. In the {4, 3} example, the node is
            // added if one was hit, and the edge is added only if no node was hit.
            for(int i = 0; i < hits.length; ++i) {
                if (hits[i] != null) {
                    switch(this.types[i]) {
                        case 0:
                            this.addPortRef((Port)hits[i]);
                            return;
                        case 1:
                            this.addBend((Bend)hits[i]);
                            return;
                        case 2:
                            this.addEdgeLabel((EdgeLabel)hits[i]);
                            return;
                        case 3:
                            this.addEdge((Edge)hits[i]);
                            return;
                        case 4:
                            this.addNode((Node)hits[i]);
                            return;
                        case 5:
                            this.addNodeLabel((NodeLabel)hits[i]);
                            return;
                        case 6:
                            this.addPort((RA)hits[i]);
                            return;
                    }
                }
            }

            return;
        }

        // Single-type mode: no type filter is applied here. The first candidate whose own kind
        // test succeeds is added and ends the walk.
        while(it.hasNext()) {
            Object item = it.next();
            if (item instanceof Edge) {
                if (this.hitsEdge(graph.getEdgeRealizer((Edge)item), x, y)) {
                    this.addEdge((Edge)item);
                    return;
                }
            } else if (item instanceof Node) {
                if (this.hitsNode(graph.getNodeRealizer((Node)item), x, y)) {
                    this.addNode((Node)item);
                    return;
                }
            } else if (item instanceof Port) {
                if (this.hitsPortRef((Port)item, x, y)) {
                    this.addPortRef((Port)item);
                    return;
                }
            } else if (item instanceof Bend) {
                if (this.hitsBend((Bend)item, x, y)) {
                    this.addBend((Bend)item);
                    return;
                }
            } else if (item instanceof EdgeLabel) {
                if (this.hitsEdgeLabel((EdgeLabel)item, x, y)) {
                    this.addEdgeLabel((EdgeLabel)item);
                    return;
                }
            } else if (item instanceof NodeLabel) {
                if (this.hitsNodeLabel((NodeLabel)item, x, y)) {
                    this.addNodeLabel((NodeLabel)item);
                    return;
                }
            } else if (item instanceof RA && this.hitsPort((RA)item, x, y)) {
                this.addPort((RA)item);
                return;
            }
        }

    }

    /**
     * Tests one candidate by its runtime class, in the order Edge, Node, Port, Bend, EdgeLabel,
     * NodeLabel, RA. With flowFlag at zero, it returns after the first class check that matches,
     * whether or not the candidate hit.
     */
    private void addIfHit(Graph2D graph, Object item, double x, double y) {
        int flow = NodeRealizer.flowFlag;
        if (item instanceof Edge) {
            if (!this.hitsEdge(graph.getEdgeRealizer((Edge)item), x, y)) {
                return;
            }

            this.addEdge((Edge)item);
            if (flow == 0) {
                return;
            }
        }

        if (item instanceof Node) {
            if (!this.hitsNode(graph.getNodeRealizer((Node)item), x, y)) {
                return;
            }

            this.addNode((Node)item);
            if (flow == 0) {
                return;
            }
        }

        if (item instanceof Port) {
            if (!this.hitsPortRef((Port)item, x, y)) {
                return;
            }

            this.addPortRef((Port)item);
            if (flow == 0) {
                return;
            }
        }

        if (item instanceof Bend) {
            if (!this.hitsBend((Bend)item, x, y)) {
                return;
            }

            this.addBend((Bend)item);
            if (flow == 0) {
                return;
            }
        }

        if (item instanceof EdgeLabel) {
            if (!this.hitsEdgeLabel((EdgeLabel)item, x, y)) {
                return;
            }

            this.addEdgeLabel((EdgeLabel)item);
            if (flow == 0) {
                return;
            }
        }

        if (item instanceof NodeLabel) {
            if (!this.hitsNodeLabel((NodeLabel)item, x, y)) {
                return;
            }

            this.addNodeLabel((NodeLabel)item);
            if (flow == 0) {
                return;
            }
        }

        if (item instanceof RA && this.hitsPort((RA)item, x, y)) {
            this.addPort((RA)item);
        }

    }

    /**
     * These checks read items, so they count hits of every kind together.
     */
    public boolean hasHits() {
        return !this.items.isEmpty();
    }

    public boolean hasMultipleHits() {
        return this.hitCount() > 1;
    }

    /**
     * Counts entries in items, so two hits on the same element count twice.
     */
    int hitCount() {
        return this.items.size();
    }

    /**
     * These cursors run over the live lists. A hit added later through an add* method shows up in
     * them.
     */
    public Cursor2 allHits() {
        return this.items.cursor();
    }

    public Cursor2 nodeHits() {
        return this.nodes.cursor();
    }

    public Cursor2 bendHits() {
        return this.bends.cursor();
    }

    public Cursor2 edgeHits() {
        return this.edges.cursor();
    }

    public Cursor2 portRefHits() {
        return this.portRefs.cursor();
    }

    public Cursor2 nodeLabelHits() {
        return this.nodeLabels.cursor();
    }

    public Cursor2 edgeLabelHits() {
        return this.edgeLabels.cursor();
    }

    public Cursor2 portHits() {
        return this.ports.cursor();
    }

    /**
     * The earliest added hit of any kind, or null when nothing was hit. firstNode and the other
     * first* methods do the same per kind.
     */
    public Object firstHit() {
        return this.items.isEmpty() ? null : this.items.first();
    }

    public Node firstNode() {
        return this.nodes.isEmpty() ? null : (Node)this.nodes.first();
    }

    public Bend firstBend() {
        return this.bends.isEmpty() ? null : (Bend)this.bends.first();
    }

    public Edge firstEdge() {
        return this.edges.isEmpty() ? null : (Edge)this.edges.first();
    }

    public NodeLabel firstNodeLabel() {
        return this.nodeLabels.isEmpty() ? null : (NodeLabel)this.nodeLabels.first();
    }

    public EdgeLabel firstEdgeLabel() {
        return this.edgeLabels.isEmpty() ? null : (EdgeLabel)this.edgeLabels.first();
    }

    public Port firstPortRef() {
        return this.portRefs.isEmpty() ? null : (Port)this.portRefs.first();
    }

    public RA firstPort() {
        return this.ports.isEmpty() ? null : (RA)this.ports.first();
    }

    public boolean hasPorts() {
        return !this.ports.isEmpty();
    }

    public boolean hasPortRefs() {
        return !this.portRefs.isEmpty();
    }

    public boolean hasEdgeLabels() {
        return !this.edgeLabels.isEmpty();
    }

    public boolean hasNodeLabels() {
        return !this.nodeLabels.isEmpty();
    }

    public boolean hasNodes() {
        return !this.nodes.isEmpty();
    }

    public boolean hasEdges() {
        return !this.edges.isEmpty();
    }

    public boolean hasBends() {
        return !this.bends.isEmpty();
    }

    // hit tests the other hits first and the current first hit last
    public HitSelection cycle(Graph2D graph, double x, double y) {
        // Rebuilds the hits in rotated order, testing every earlier hit again against x and y. For
        // hits [A, B, C] the result holds [B, C, A], so its first hit is B. A hit that no longer
        // contains the point is dropped. With zero or one hit, the same object is returned, not a
        // copy.
        if (this.hitCount() > 1) {
            Object first = this.firstHit();
            Iterator it = this.items.iterator();
            it.next();
            HitSelection result = new HitSelection(graph, it, x, y, false);
            result.addIfHit(graph, first, x, y);
            return result;
        } else {
            return this;
        }
    }

    /**
     * Compares the hits as sets, so order and repeats do not matter: [A, B] and [B, A, A] count as
     * the same. A null argument gives false.
     */
    public boolean hasSameHits(HitSelection other) {
        if (other == null) {
            return false;
        } else {
            // Both differences must be empty. This checks hits found in this selection but not the
            // other, and then the reverse.
            HashSet dif = new HashSet(this.items);
            dif.removeAll(other.items);
            if (!dif.isEmpty()) {
                return false;
            } else {
                dif = new HashSet(other.items);
                dif.removeAll(this.items);
                return dif.isEmpty();
            }
        }
    }

    /**
     * Creates empty result lists and fills types with the arguments that are valid codes 0..6,
     * keeping their order. For example, (4, -1, 3, -1, -1, -1, -1) gives {4, 3}. Every constructor
     * except the copy constructor calls it before collecting.
     */
    private void init(int type1, int type2, int type3, int type4, int type5, int type6, int type7) {
        int flow = NodeRealizer.flowFlag;
        this.edges = new NodeList2();
        this.nodes = new NodeList2();
        this.bends = new NodeList2();
        this.edgeLabels = new NodeList2();
        this.nodeLabels = new NodeList2();
        this.portRefs = new NodeList2();
        this.ports = new NodeList2();
        this.items = new NodeList2();
        int[] t = new int[]{type1, type2, type3, type4, type5, type6, type7};
        int c = 0;

        int i;
        // First pass: counts the valid codes so that types can be sized exactly.
        for(i = 0; i < t.length; ++i) {
            int n = t[i];
            if (flow != 0) {
                break;
            }

            switch(n) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    ++c;
            }
        }

        this.types = new int[c];
        c = 0;

        // Second pass: copies the valid codes in argument order. The index in types is the
        // priority used by the collectors.
        for(i = 0; i < t.length; ++i) {
            switch(t[i]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    this.types[c++] = t[i];
                    break;
            }

            if (flow != 0) {
                break;
            }
        }

    }

    // ---- names the view modes call

    public boolean hasNode() {
        // These methods forward to the plural has* methods and the first* getters under the names
        // the view modes call.
        return hasNodes();
    }

    public Node getNode() {
        return firstNode();
    }

    public boolean hasEdge() {
        return hasEdges();
    }

    public Edge getEdge() {
        return firstEdge();
    }

    public boolean hasBend() {
        return hasBends();
    }

    public Bend getBend() {
        return firstBend();
    }

    public boolean hasEdgeLabel() {
        return hasEdgeLabels();
    }

    public EdgeLabel getEdgeLabel() {
        return firstEdgeLabel();
    }

    public boolean hasPort() {
        return hasPorts();
    }

    public RA getPort() {
        return firstPort();
    }

    public boolean hasPortRef() {
        return hasPortRefs();
    }

    public Port getPortRef() {
        return firstPortRef();
    }
}
