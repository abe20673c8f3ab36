package dalrarel.layout.label;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import dalrarel.graph.algo.BreadthFirstSearch;
import dalrarel.graph.algo.GraphUtils;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.shortestpath.GraphHelper;

/**
 * A layered layout of a tree: the root on top, the nodes of each depth in one row (tops aligned),
 * the subtrees of siblings side by side as close as their outlines allow, each parent centred over
 * its first and last child, straight edges from the bottom of the parent to the top of the child.
 */
class SimpleTreeLayouter {
    private Comparator comparator;
    private int rootSelectionMode;
    private double levelDistance = 40;
    private double minNodeDistance = 20;
    private int childSortMode;

    /** The order of the children (compares out-edges); null keeps the edge order. */
    void setComparator(Comparator comparator) {
        this.comparator = comparator;
    }

    /** 0: the root is a node without in-edges; 1: the root is a centre of the tree. */
    void setRootSelectionMode(int rootSelectionMode) {
        this.rootSelectionMode = rootSelectionMode;
    }

    /** The distance between the rows. */
    void setLevelDistance(double levelDistance) {
        this.levelDistance = levelDistance;
    }

    /** The least distance between two nodes of a row. */
    void setMinNodeDistance(double minNodeDistance) {
        this.minNodeDistance = minNodeDistance;
    }

    /** 2 and 3: the edges leave the parent spread along its bottom side; else from its middle. */
    void setChildSortMode(int childSortMode) {
        this.childSortMode = childSortMode;
    }

    /** Lays out the tree; the edges keep their directions. */
    void doLayoutCore(LayoutGraph graph) {
        if (graph.isEmpty()) {
            return;
        }
        // Mode 1 takes a centre of the tree as root; any other value takes the node without
        // in-edges that GraphUtils finds.
        Node root = rootSelectionMode == 1 ? center(graph) : GraphUtils.findRoot(graph);
        // The edges in the returned list are reversed for the layout; the finally block turns them
        // back even when the layout fails, so the caller keeps its edge directions.
        EdgeList reversed = GraphHelper.applyLayout(graph, root);
        try {
            if (comparator != null) {
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    nc.node().sortOutEdges(comparator);
                }
            }
            // Rows are the breadth-first layers from the root; depth maps each node index to its
            // row.
            NodeList[] layers = BreadthFirstSearch.getLayers(graph, new NodeList(root));
            int[] depth = new int[graph.nodeCount()];
            double[] top = new double[layers.length];
            // The first row starts at the root's current y, and each row is as tall as its tallest
            // node. Example: rows of heights 30 and 50 with levelDistance 40 get tops y and y +
            // 70.
            double y = graph.getY(root);
            for (int d = 0; d < layers.length; d++) {
                double height = 0;
                for (NodeCursor nc = layers[d].nodes(); nc.ok(); nc.next()) {
                    depth[nc.node().index()] = d;
                    height = Math.max(height, graph.getHeight(nc.node()));
                }
                top[d] = y;
                y += height + levelDistance;
            }
            double[] offset = new double[graph.nodeCount()];
            // All relative offsets must exist before place turns them into absolute x values.
            contour(graph, root, offset);
            // The root keeps its current centre x, and everything else is placed relative to it.
            place(graph, root, graph.getCenterX(root), offset, top, depth);
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                setPorts(graph, nc.node());
            }
        } finally {
            // An edge turned back has its ends swapped, so its end points are swapped too; each
            // port then stays at the node it was set for.
            for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
                graph.reverseEdge(ec.edge());
                Point2 s = graph.getSourcePointRel(ec.edge());
                graph.setSourcePointRel(ec.edge(), graph.getTargetPointRel(ec.edge()));
                graph.setTargetPointRel(ec.edge(), s);
            }
        }
    }

    /**
     * Places the children of n relative to n (offset holds each child's centre minus its parent's)
     * and returns the outline of n's subtree: per depth below n, the least and greatest x relative
     * to n's centre.
     */
    private List contour(LayoutGraph graph, Node n, double[] offset) {
        List outline = new ArrayList();
        double half = graph.getWidth(n) * 0.5;
        outline.add(new double[] {-half, half});
        if (n.outDegree() == 0) {
            return outline;
        }
        List merged = null;
        List children = new ArrayList();
        double[] positions = new double[n.outDegree()];
        int i = 0;
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
            List c = contour(graph, e.target(), offset);
            if (merged == null) {
                positions[i] = 0;
                merged = shifted(c, 0);
            } else {
                // This is the least shift that keeps the new subtree right of everything placed so
                // far, at every depth both outlines have. Example: merged right 10 and child left
                // -15 give 25; with minNodeDistance 20 the child sits at 45.
                double shift = Double.NEGATIVE_INFINITY;
                for (int d = 0; d < Math.min(merged.size(), c.size()); d++) {
                    shift = Math.max(shift, ((double[]) merged.get(d))[1] - ((double[]) c.get(d))[0]);
                }
                positions[i] = shift + minNodeDistance;
                List s = shifted(c, positions[i]);
                for (int d = 0; d < s.size(); d++) {
                    double[] r = (double[]) s.get(d);
                    if (d < merged.size()) {
                        ((double[]) merged.get(d))[1] = r[1];
                    } else {
                        merged.add(r);
                    }
                }
            }
            children.add(e.target());
        }
        // The parent is centred between its first and last child. Example: positions 0, 45 and 90
        // give mid 45 and offsets -45, 0 and 45.
        double mid = (positions[0] + positions[positions.length - 1]) * 0.5;
        for (i = 0; i < children.size(); i++) {
            offset[((Node) children.get(i)).index()] = positions[i] - mid;
        }
        // Entry 0 is n itself, and each following entry is one depth further down, relative to n's
        // centre.
        outline.addAll(shifted(merged, -mid));
        return outline;
    }

    private static List shifted(List outline, double dx) {
        List result = new ArrayList();
        for (int d = 0; d < outline.size(); d++) {
            double[] r = (double[]) outline.get(d);
            result.add(new double[] {r[0] + dx, r[1] + dx});
        }
        return result;
    }

    private void place(LayoutGraph graph, Node n, double centerX, double[] offset, double[] top, int[] depth) {
        // setLocation takes the upper left corner, so half the width comes off the centre.
        graph.setLocation(n, centerX - graph.getWidth(n) * 0.5, top[depth[n.index()]]);
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            // Bends are dropped, so every tree edge is a straight segment between its ports.
            graph.getEdgeLayout(e).clearPoints();
            place(graph, e.target(), centerX + offset[e.target().index()], offset, top, depth);
        }
    }

    private void setPorts(LayoutGraph graph, Node n) {
        double w = graph.getWidth(n);
        double h = graph.getHeight(n);
        int count = n.outDegree();
        int i = 1;
        for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge(), i++) {
            // The ports are spread evenly and never reach the corners. Example: width 60 with two
            // children gives x = -10 and 10.
            double x = childSortMode >= 2 ? -w * 0.5 + i * w / (count + 1) : 0;
            graph.setSourcePointRel(e, new Point2(x, h * 0.5));
            graph.setTargetPointRel(e, new Point2(0, -graph.getHeight(e.target()) * 0.5));
        }
    }

    /** A node whose greatest distance to the other nodes is least. */
    private static Node center(LayoutGraph graph) {
        Node best = null;
        int bestDepth = Integer.MAX_VALUE;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // The layer count is the node's greatest distance plus one. On a tie the first node in
            // node order wins. This runs one search per node.
            int d = BreadthFirstSearch.getLayers(graph, new NodeList(nc.node())).length;
            if (d < bestDepth) {
                bestDepth = d;
                best = nc.node();
            }
        }
        return best;
    }
}
