package dalrarel.lib.layout.layering;

import java.util.HashMap;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeList2;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Routes the edges between two nodes of the same layer. Such edges leave the graph while the
 * layers are ordered and placed; each end gets a port in a box at its node: over the top of the
 * row, or, for a directed edge that runs right to left, under it. Afterwards the edges come back
 * and run on tracks just above (below) the row, an edge that spans another one on a track further
 * out.
 */
class BoxTracker {
    private final LayoutGraph graph;
    private final NodeMap layers;
    private NodeMap2 positions;
    /**
     * When false, every same-layer edge runs over the top of its row, whatever its direction.
     */
    private boolean directed = true;
    /**
     * Vertical distance between neighbouring tracks.
     */
    private double gridSize = 20.0;
    /**
     * Gap between the edge of the row and the innermost track; it is 0 unless set.
     */
    private double padding;
    /**
     * hidden holds the edges that are currently out of the graph and is emptied by flushBoxes;
     * edges keeps every same-layer edge for routing.
     */
    private final EdgeList hidden = new EdgeList();
    private final EdgeList edges = new EdgeList();
    private final Map boxes = new HashMap();
    private final Map rowOf = new HashMap();

    BoxTracker(LayoutGraph graph, NodeMap kinds, NodeMap layers, NodeList2 nodes, NodeMap representatives,
            EdgeData reversed, EdgeData sourcePorts, EdgeData targetPorts) {
        this.graph = graph;
        this.layers = layers;
    }

    void setDirected(boolean directed) {
        this.directed = directed;
    }

    void setGridSize(double gridSize) {
        this.gridSize = gridSize;
    }

    void setPadding(double padding) {
        this.padding = padding;
    }

    /** Takes the node positions in their layers from nodeSlotData instead of the layer lists. */
    void attachMaps(NodeMap nodeSlots, NodeMap2 nodeSlotData, EdgeData edgeSlots, NodeMap2 edgeSlotData) {
        positions = nodeSlotData;
    }

    /** Takes the edges between two nodes of one layer (self-loops aside) out of the graph. */
    void finishBoxes() {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Self-loops and nodes without a layer are left to other routing.
            if (!e.isSelfLoop() && layers.get(e.source()) != null
                    && layers.getInt(e.source()) == layers.getInt(e.target())) {
                hidden.add(e);
                edges.add(e);
            }
        }
        // Hiding happens in a second pass, so the graph's edge cursor is not disturbed while it
        // runs.
        for (EdgeCursor ec = hidden.edges(); ec.ok(); ec.next()) {
            graph.hideEdge(ec.edge());
        }
    }

    /** The number of layers; the boxes add none. */
    int layoutBoxes(int layerCount) {
        return layerCount;
    }

    /** Builds the boxes for the order of the given layers. */
    void routeBoxes(NodeList2 layerLists) {
        assignBoxes(layerLists);
    }

    /**
     * Gives both ends of every edge of a layer a port in the box of its node: over the top at the
     * corner facing the other end, or under the bottom for a directed edge running right to left.
     */
    void assignBoxes(NodeList2 layerLists) {
        NodeMap order = orderOf(layerLists);
        // Boxes are rebuilt on each call, so port counts from an earlier order do not add up.
        boxes.clear();
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // The position in the layer decides which end is left; a tie counts as not rightward.
            boolean rightward = order.getInt(e.source()) < order.getInt(e.target());
            boolean below = directed && !rightward;
            Node left = rightward ? e.source() : e.target();
            Node right = rightward ? e.target() : e.source();
            TrackedBox leftBox = boxFor(left);
            TrackedBox rightBox = boxFor(right);
            if (below) {
                // the bottom side runs from the right corner (first) to the left corner (last)
                leftBox.sideFirst(2).edges.add(e);
                leftBox.offsets[2]++;
                rightBox.sideLast(2).edges.add(e);
                rightBox.offsets[3]++;
            } else {
                // On the top side, the left node uses its last slot and the right node its first
                // slot, so both ports face the other end.
                leftBox.sideLast(0).edges.add(e);
                leftBox.offsets[1]++;
                rightBox.sideFirst(0).edges.add(e);
                rightBox.offsets[0]++;
            }
        }
    }

    boolean hasBox(Node node) {
        return boxes.containsKey(node);
    }

    PortRouter.NodeBox boxOf(Node node) {
        return (PortRouter.NodeBox) boxes.get(node);
    }

    /** Moves the box onto the node's current place. */
    void prepareBox(Node node, TrackedBox box) {
        box.setFrom(graph.getNodeLayout(node));
    }

    /** Notes the row of every node. */
    void startRows(NodeList2 routeRows) {
        rowOf.clear();
        // Maps every node to its route row, which finishRows uses to find the row's height range.
        for (EdgeBend c = routeRows.firstNode(); c != null; c = c.next()) {
            for (EdgeBend nc = ((PortRouter.RouteNode) c.getValue()).list.firstNode(); nc != null; nc = nc.next()) {
                rowOf.put(nc.getValue(), c.getValue());
            }
        }
    }

    /** Puts the edges of the layers back into the graph. */
    void flushBoxes() {
        for (EdgeCursor ec = hidden.edges(); ec.ok(); ec.next()) {
            graph.reInsertEdge(ec.edge());
        }
        // Cleared so a later call, for example from dispose, does not reinsert the same edges
        // twice.
        hidden.clear();
    }

    /** Routes every edge of a layer on its track over (under) its row. */
    void finishRows(NodeList2 routeRows) {
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            PortRouter.RouteNode row = (PortRouter.RouteNode) rowOf.get(e.source());
            // Edges whose source is in no noted row keep the route they have.
            if (row == null) {
                continue;
            }
            // Start at the extremes so the first node of the row sets both bounds.
            double top = Double.MAX_VALUE;
            double bottom = -Double.MAX_VALUE;
            for (EdgeBend nc = row.list.firstNode(); nc != null; nc = nc.next()) {
                Node n = (Node) nc.getValue();
                top = Math.min(top, graph.getY(n));
                bottom = Math.max(bottom, graph.getY(n) + graph.getHeight(n));
            }
            Point2 s = graph.getSourcePointAbs(e);
            Point2 t = graph.getTargetPointAbs(e);
            // Right to left is judged by the absolute x of the ports, not by the order in the
            // layer.
            boolean below = directed && s.x > t.x;
            // Example: with top 100, padding 5, depth 2 and grid 20, y = 100 - 5 - 40 = 55; below
            // a bottom of 160 it is 160 + 5 + 40 = 205.
            double y = below ? bottom + padding + depthOf(e) * gridSize : top - padding - depthOf(e) * gridSize;
            // Old bends are dropped, and the route becomes two bends at the track height,
            // vertically above (below) each port.
            graph.clearPoints(e);
            graph.getEdgeLayout(e).addPoint(s.x, y);
            graph.getEdgeLayout(e).addPoint(t.x, y);
        }
    }

    /** The number of edges of the same layer and side that this edge spans, nested inside it. */
    private int depthOf(Edge e) {
        double a = Math.min(graph.getCenterX(e.source()), graph.getCenterX(e.target()));
        double b = Math.max(graph.getCenterX(e.source()), graph.getCenterX(e.target()));
        boolean below = directed && graph.getCenterX(e.source()) > graph.getCenterX(e.target());
        int depth = 0;
        // Scans every same-layer edge, so finishRows does work quadratic in their number.
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge f = ec.edge();
            double fa = Math.min(graph.getCenterX(f.source()), graph.getCenterX(f.target()));
            double fb = Math.max(graph.getCenterX(f.source()), graph.getCenterX(f.target()));
            boolean fBelow = directed && graph.getCenterX(f.source()) > graph.getCenterX(f.target());
            // For equal spans the lower index counts as inside, so two edges between the same
            // nodes get different depths: indices 3 and 7 get depths 0 and 1.
            if (f != e && fBelow == below && layers.getInt(f.source()) == layers.getInt(e.source())
                    && a <= fa && fb <= b && (a < fa || fb < b || f.index() < e.index())) {
                depth++;
            }
        }
        return depth;
    }

    /** The edges of the layers. */
    EdgeList collectResult() {
        // A new list, so clearing the edges in dispose does not empty the result.
        return new EdgeList(edges.edges());
    }

    /** Puts any edge still out of the graph back. */
    void dispose() {
        // Reinserts first, so no edge stays hidden after disposal.
        flushBoxes();
        boxes.clear();
        edges.clear();
        rowOf.clear();
    }

    private TrackedBox boxFor(Node node) {
        TrackedBox box = (TrackedBox) boxes.get(node);
        if (box == null) {
            box = new TrackedBox(graph.getNodeLayout(node));
            boxes.put(node, box);
        }
        return box;
    }

    private NodeMap orderOf(NodeList2 layerLists) {
        NodeMap order = graph.createNodeMap();
        for (EdgeBend c = layerLists.firstNode(); c != null; c = c.next()) {
            int i = 0;
            for (EdgeBend nc = ((NodeList2) c.getValue()).firstNode(); nc != null; nc = nc.next(), i++) {
                Node n = (Node) nc.getValue();
                // When nodeSlotData is attached, its position overrides the index in the layer
                // list.
                order.setInt(n, positions != null ? positions.getInt(n) : i);
            }
        }
        return order;
    }

    /**
     * The box of a node with edges to nodes of its layer: offsets counts the edges in the first
     * and last slots of the top side (0, 1) and of the bottom side (2, 3); factors are extra grid
     * steps of room on the right (0) and on the left (1).
     */
    static class TrackedBox extends PortRouter.NodeBox {
        int[] offsets = new int[4];
        int[] factors = new int[2];

        TrackedBox(dalrarel.layout.labeling.NodeLayout layout) {
            super(layout);
        }
    }
}
