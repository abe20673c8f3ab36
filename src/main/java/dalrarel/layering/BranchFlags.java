package dalrarel.layering;

import app.collections.EdgeBend;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Base of the coordinate stage of a layered layout. It stacks the layers in horizontal bands, one
 * below the other and touching, each as high as its highest node plus the top and bottom borders,
 * and centres every node vertically in its band; a subclass then places the nodes of each layer
 * from left to right ({@link #placeNodes}). Between two neighbours of a layer it keeps their
 * borders (from the graph data under {@link LayoutStage#borderLeftKey} and
 * {@link LayoutStage#borderRightKey}, else the set borders) and the minimal distance: the node
 * distance between two nodes, the edge distance between two bend nodes, their mean between a node
 * and a bend node.
 */
public abstract class BranchFlags implements LayoutStage {
    protected LayoutGraph graph;
    /** Flag of the obfuscated callers; it stays false. */
    protected static boolean halt;
    /** The bend nodes (non-null value) of the layering. */
    protected NodeMap crossings;

    private double minimalNodeDistance = 20.0;
    private double minimalEdgeDistance = 10.0;
    private double borderLeft;
    private double borderRight;
    private double borderTop;
    private double borderBottom;
    private Node[] rightNeighbour;

    /** Places the nodes of the layers from left to right. */
    protected abstract void placeNodes(NodeList[] layers, NodeMap2 bends);

    /**
     * Places the layers of the graph; bends gives a non-null value for each bend node (a node that
     * stands for a point of an edge spanning several layers).
     */
    public void layoutNodes(LayoutGraph graph, NodeList[] layers, NodeMap2 bends) {
        // The graph and the bend-node map are only set while placeNodes runs, so portOffsetOf can
        // be called only from inside placeNodes.
        this.graph = graph;
        crossings = graph.createNodeMap();
        // When bends is null, no node counts as a bend node, and every gap uses the node distance.
        if (bends != null) {
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Object value = bends.get(nc.node());
                // Only nodes with a non-null value are copied, so a null in crossings means "not a
                // bend node".
                if (value != null) {
                    crossings.set(nc.node(), value);
                }
            }
        }
        try {
            placeNodes(layers, bends);
        } finally {
            releaseArrays();
            this.graph = null;
            crossings = null;
        }
    }

    /**
     * Sorts the in-edges of every node by the order of their sources and the out-edges by the order
     * of their targets, as given by the order map (each node's index in its layer).
     */
    public void applyEdgeRouting(NodeMap orderMap) {
        // The array is indexed by node index and holds each node's position in its layer, as the
        // comparators expect.
        int[] order = new int[graph.nodeSlots()];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            order[nc.node().index()] = orderMap.getInt(nc.node());
        }
        // The comparator with bySource true orders the in-edges; the one with false orders the
        // out-edges.
        graph.sortEdges(new LayerOrder.IndexComparator(order, true), new LayerOrder.IndexComparator(order, false));
    }

    public void setBorderLeft(double value) {
        borderLeft = value;
    }

    public void setBorderRight(double value) {
        borderRight = value;
    }

    public void setBorderTop(double value) {
        borderTop = value;
    }

    public void setBorderBottom(double value) {
        borderBottom = value;
    }

    public void setMinimalNodeDistance(double distance) {
        minimalNodeDistance = distance;
    }

    public void setMinimalEdgeDistance(double distance) {
        minimalEdgeDistance = distance;
    }

    /**
     * Stacks the layers in bands and centres each node in its band, and notes every node's right
     * neighbour.
     */
    protected void assignRanks(LayoutGraph graph, NodeList[] layers) {
        // This is rebuilt on every call. The last node of a layer keeps a null neighbour, so its
        // gap is 0.
        rightNeighbour = new Node[graph.nodeSlots()];
        double top = 0;
        for (int i = 0; i < layers.length; i++) {
            double height = 0;
            for (EdgeBend c = layers[i].firstNode(); c != null; c = c.next()) {
                height = Math.max(height, graph.getHeight((Node) c.getValue()));
            }
            // With top 0, a top border of 5, a bottom border of 5 and a tallest node of 30, the
            // centre is at 20 and the next band starts at 40.
            double middle = top + borderTop + height / 2;
            Node previous = null;
            for (EdgeBend c = layers[i].firstNode(); c != null; c = c.next()) {
                Node n = (Node) c.getValue();
                // Only y is set here; x stays as it was until placeNodes sets it.
                graph.setCenter(n, graph.getCenterX(n), middle);
                if (previous != null) {
                    rightNeighbour[previous.index()] = n;
                }
                previous = n;
            }
            // The bands touch: the next band starts right at this band's bottom border.
            top += borderTop + height + borderBottom;
        }
    }

    /** The gap to keep between the node and its right neighbour, beyond their half widths. */
    protected double portOffsetOf(Node node) {
        // This needs assignRanks to have run since the last releaseArrays.
        Node next = rightNeighbour[node.index()];
        if (next == null) {
            return 0;
        }
        NodeMap2 lefts = graph.getDataProvider(LayoutStage.borderLeftKey);
        NodeMap2 rights = graph.getDataProvider(LayoutStage.borderRightKey);
        // A data provider, when present, replaces the set border for every node, not only the ones
        // it has values for.
        double right = rights != null ? rights.getDouble(node) : borderRight;
        double left = lefts != null ? lefts.getDouble(next) : borderLeft;
        boolean bend = crossings.get(node) != null;
        boolean nextBend = crossings.get(next) != null;
        // With node distance 20 and edge distance 10, the gap is 10 between two bend nodes, 15
        // between a node and a bend node, and 20 between two nodes. With a right border of 2 and a
        // left border of 3, a mixed pair gets 2 + 15 + 3 = 20.
        double distance = bend && nextBend ? minimalEdgeDistance
                : bend || nextBend ? (minimalNodeDistance + minimalEdgeDistance) / 2 : minimalNodeDistance;
        return right + distance + left;
    }

    /** Drops the arrays of one placement. */
    protected void releaseArrays() {
        rightNeighbour = null;
    }
}
