package dalrarel.graphs.layout.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.graph.geom.Point2;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import layout.partition.AlignmentSettings;
import layout.partition.LayoutSettings;
import layout.partition.PortAssigner;

/**
 * A layered layout for trees and other graphs whose edges mostly point one way. Each node gets
 * the layer of the longest path of edges leading to it (a node without in-edges moves down to the
 * layer just above its highest successor); the layers run from top to bottom, the level spacing
 * apart, and the nodes of a layer lie the node spacing apart, aligned in the layer's height by the
 * root alignment (0 top, 0.5 centre, 1 bottom). In the first phase the order in each layer comes
 * from sweeps that move each node towards the mean position of its neighbours in the layer above
 * (then below); in phase 0 the nodes keep the order of their current x and the layers of the last
 * first-phase run (see {@link #PHASE_DATA_KEY}). Nodes are then pulled over the mean of their
 * neighbours. Edges leave the bottom of the upper node, run through a bus halfway to the next
 * layer and enter the top of the lower node.
 */
public class TreeLayouter implements Layouter {
    /** Graph key: the layer of each node from the last run of the first phase. */
    public static final Object PHASE_DATA_KEY = "dalrarel.graphs.layout.tree.TreeLayouter.PHASE_DATA_KEY";

    private final LayoutSettings layoutSettings = new LayoutSettings();
    private final AlignmentSettings alignmentSettings = new AlignmentSettings();
    private final List portAssigners = new ArrayList();
    private byte phase = 1;

    public LayoutSettings getLayoutSettings() {
        return layoutSettings;
    }

    public AlignmentSettings getAlignmentSettings() {
        return alignmentSettings;
    }

    /** 1 (the default) lays out anew; 0 keeps the order of the current drawing. */
    public void setPhase(byte phase) {
        this.phase = phase;
    }

    /** Order wishes for the nodes of a layer, heeded until they are disposed. */
    public PortAssigner createPortAssigner(LayoutGraph graph) {
        PortAssigner assigner = new PortAssigner();
        portAssigners.add(assigner);
        return assigner;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    private double levelSpacing() {
        return layoutSettings.isEnabled() ? layoutSettings.getLevelSpacing() : 40;
    }

    private double nodeSpacing() {
        return layoutSettings.isEnabled() ? layoutSettings.getNodeSpacing() : 20;
    }

    public void doLayout(final LayoutGraph graph) {
        final Node[] nodes = graph.getNodeArray();
        int n = nodes.length;
        if (n == 0) {
            return;
        }
        boolean[] back = backEdges(graph, nodes);
        // The arrays here are indexed both by position in nodes and by Node.index(); the two must
        // agree.
        int[] layer = layers(graph, nodes, back);
        int count = 0;
        for (int i = 0; i < n; i++) {
            count = Math.max(count, layer[i] + 1);
        }
        List[] layers = new List[count];
        for (int l = 0; l < count; l++) {
            layers[l] = new ArrayList();
        }
        for (int i = 0; i < n; i++) {
            layers[layer[i]].add(nodes[i]);
        }
        final double[] x = new double[n];
        if (phase == 0) {
            for (int l = 0; l < count; l++) {
                // Collections.sort is stable, so nodes with equal x keep the order of the node
                // array.
                Collections.sort(layers[l], new Comparator() {
                    public int compare(Object a, Object b) {
                        return Double.compare(graph.getCenterX((Node) a), graph.getCenterX((Node) b));
                    }
                });
            }
        } else {
            // Four sweeps, each downwards from layer 1 by the layer above, then upwards from count
            // - 2 by the layer below.
            for (int sweep = 0; sweep < 4; sweep++) {
                for (int l = 1; l < count; l++) {
                    sortByNeighbours(layers[l], layers, layer, true);
                }
                for (int l = count - 2; l >= 0; l--) {
                    sortByNeighbours(layers[l], layers, layer, false);
                }
            }
        }
        // Comes after sorting, so wishes override the sweeps.
        applyWishes(layers, layer);
        for (int l = 0; l < count; l++) {
            double pos = 0;
            for (int k = 0; k < layers[l].size(); k++) {
                Node v = (Node) layers[l].get(k);
                // Packs the layer from x = 0: widths 30 and 50 with spacing 20 give centres 15 and
                // 75.
                x[v.index()] = pos + graph.getWidth(v) * 0.5;
                pos += graph.getWidth(v) + nodeSpacing();
            }
        }
        for (int round = 0; round < 8; round++) {
            for (int l = 1; l < count; l++) {
                balance(graph, layers[l], layer, x, true);
            }
            for (int l = count - 2; l >= 0; l--) {
                balance(graph, layers[l], layer, x, false);
            }
        }
        double top = 0;
        double[] bottom = new double[count];
        for (int l = 0; l < count; l++) {
            double height = 0;
            for (int k = 0; k < layers[l].size(); k++) {
                height = Math.max(height, graph.getHeight((Node) layers[l].get(k)));
            }
            for (int k = 0; k < layers[l].size(); k++) {
                Node v = (Node) layers[l].get(k);
                double h = graph.getHeight(v);
                // The layer's height is that of its tallest node. For height 60, a node of height
                // 20 and alignment 0.5, the node is offset by 20.
                graph.setLocation(v, x[v.index()] - graph.getWidth(v) * 0.5,
                        top + (height - h) * alignmentSettings.getRootAlignment());
            }
            // route places each bus half the level spacing below this value.
            bottom[l] = top + height;
            top += height + levelSpacing();
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            route(graph, ec.edge(), layer, bottom);
        }
        // Only the first phase stores layers; phase 0 reads them back and does not overwrite them.
        if (phase != 0) {
            NodeMap stored = DataMapFactory.createNodeMap();
            for (int i = 0; i < n; i++) {
                stored.setInt(nodes[i], layer[i]);
            }
            graph.addDataProvider(PHASE_DATA_KEY, stored);
        }
    }

    /** The edges that close a cycle in a depth-first search in node order; they count reversed. */
    private static boolean[] backEdges(LayoutGraph graph, Node[] nodes) {
        boolean[] back = new boolean[graph.edgeCount()];
        int[] state = new int[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
            if (state[i] != 0) {
                continue;
            }
            // An explicit stack of {node, next out edge} keeps deep graphs from overflowing the
            // call stack. State 0 is unvisited, 1 on the path, 2 done.
            java.util.ArrayDeque stack = new java.util.ArrayDeque();
            state[i] = 1;
            stack.push(new Object[] {nodes[i], nodes[i].firstOutEdge()});
            while (!stack.isEmpty()) {
                Object[] top = (Object[]) stack.peek();
                Edge e = (Edge) top[1];
                if (e == null) {
                    state[((Node) top[0]).index()] = 2;
                    stack.pop();
                    continue;
                }
                top[1] = e.nextOutEdge();
                Node w = e.target();
                // The target is on the current path, so this edge closes a cycle; a self-loop
                // always does. Edges to finished nodes are kept.
                if (state[w.index()] == 1) {
                    back[e.index()] = true;
                } else if (state[w.index()] == 0) {
                    state[w.index()] = 1;
                    stack.push(new Object[] {w, w.firstOutEdge()});
                }
            }
        }
        return back;
    }

    private static Node upper(Edge e, boolean[] back) {
        return back[e.index()] ? e.target() : e.source();
    }

    private static Node lower(Edge e, boolean[] back) {
        return back[e.index()] ? e.source() : e.target();
    }

    /** The layer of each node, by index. */
    private int[] layers(LayoutGraph graph, Node[] nodes, boolean[] back) {
        int n = nodes.length;
        int[] layer = new int[n];
        NodeMap2 stored = phase == 0 ? graph.getDataProvider(PHASE_DATA_KEY) : null;
        int[] in = new int[n];
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (!ec.edge().isSelfLoop()) {
                // In-degrees count the lower end after back edges are reversed; self-loops are
                // ignored.
                in[lower(ec.edge(), back).index()]++;
            }
        }
        List order = new ArrayList();
        for (int i = 0; i < n; i++) {
            if (in[i] == 0) {
                order.add(nodes[i]);
            }
        }
        // Nodes are taken in topological order, so each gets the length of its longest path from a
        // node without in-edges.
        for (int k = 0; k < order.size(); k++) {
            Node v = (Node) order.get(k);
            for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                if (e.isSelfLoop() || upper(e, back) != v) {
                    continue;
                }
                Node w = lower(e, back);
                layer[w.index()] = Math.max(layer[w.index()], layer[v.index()] + 1);
                if (--in[w.index()] == 0) {
                    order.add(w);
                }
            }
        }
        // a node without predecessors moves down to just above its highest successor
        for (int k = order.size() - 1; k >= 0; k--) {
            Node v = (Node) order.get(k);
            int min = Integer.MAX_VALUE;
            boolean source = true;
            for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                if (e.isSelfLoop()) {
                    continue;
                }
                // upper == v means an out-edge after reversal; any other edge means v has a
                // predecessor.
                if (upper(e, back) == v) {
                    min = Math.min(min, layer[lower(e, back).index()] - 1);
                } else {
                    source = false;
                }
            }
            if (source && min != Integer.MAX_VALUE) {
                layer[v.index()] = min;
            }
        }
        if (stored != null) {
            for (int i = 0; i < n; i++) {
                // Only nodes with a stored layer take it; the others keep the computed one.
                if (stored.get(nodes[i]) != null) {
                    layer[i] = stored.getInt(nodes[i]);
                }
            }
        }
        return layer;
    }

    /** Sorts a layer by the mean position of each node's neighbours in the layer above (or below). */
    private static void sortByNeighbours(List nodes, List[] layers, int[] layer, boolean above) {
        final double[] key = new double[nodes.size()];
        // A copy of the order before sorting, so each node's key can be looked up while the list
        // is reordered.
        final List order = new ArrayList(nodes);
        for (int k = 0; k < nodes.size(); k++) {
            Node v = (Node) nodes.get(k);
            double sum = 0;
            int count = 0;
            for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                Node w = ec.edge().opposite(v);
                int lw = layer[w.index()];
                // Self-loops lie in the node's own layer and are never counted.
                if (lw == layer[v.index()] + (above ? -1 : 1)) {
                    sum += layers[lw].indexOf(w);
                    count++;
                }
            }
            // A node without neighbours there keeps its own position as key; with the stable sort
            // it tends to stay put.
            key[k] = count == 0 ? k : sum / count;
        }
        Collections.sort(nodes, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(key[order.indexOf(a)], key[order.indexOf(b)]);
            }
        });
    }

    /** Moves each wished node next to its reference, on the wished side, if both share a layer. */
    private void applyWishes(List[] layers, int[] layer) {
        for (int i = 0; i < portAssigners.size(); i++) {
            PortAssigner assigner = (PortAssigner) portAssigners.get(i);
            if (assigner.isDisposed()) {
                continue;
            }
            List wishes = assigner.getWishes();
            for (int k = 0; k < wishes.size(); k++) {
                Object[] wish = (Object[]) wishes.get(k);
                Node reference = (Node) wish[0];
                Node node = (Node) wish[1];
                if (reference.getGraph() == null || node.getGraph() == null
                        || layer[reference.index()] != layer[node.index()]) {
                    continue;
                }
                List l = layers[layer[node.index()]];
                l.remove(node);
                // A true third entry puts the node just before its reference, false just after.
                // The reference's index is taken after the node is removed. Later wishes may move
                // nodes placed by earlier ones.
                l.add(l.indexOf(reference) + (((Boolean) wish[2]).booleanValue() ? 0 : 1), node);
            }
        }
    }

    /**
     * Pulls the nodes of a layer towards the mean x of their neighbours above (or below), keeping
     * their order and the node spacing: the positions pushed right from the left and those pushed
     * left from the right are averaged.
     */
    private void balance(LayoutGraph graph, List nodes, int[] layer, double[] x, boolean above) {
        int m = nodes.size();
        double[] want = new double[m];
        for (int k = 0; k < m; k++) {
            Node v = (Node) nodes.get(k);
            double sum = 0;
            int count = 0;
            for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                Node w = ec.edge().opposite(v);
                if (layer[w.index()] == layer[v.index()] + (above ? -1 : 1)) {
                    sum += x[w.index()];
                    count++;
                }
            }
            want[k] = count == 0 ? x[v.index()] : sum / count;
        }
        double[] fromLeft = new double[m];
        double[] fromRight = new double[m];
        for (int k = 0; k < m; k++) {
            // fromLeft pushes each node right to keep the gap to its left neighbour; fromRight
            // pushes left to keep the gap on the right.
            fromLeft[k] = k == 0 ? want[k] : Math.max(want[k], fromLeft[k - 1] + gap(graph, nodes, k - 1));
        }
        for (int k = m - 1; k >= 0; k--) {
            fromRight[k] = k == m - 1 ? want[k] : Math.min(want[k], fromRight[k + 1] - gap(graph, nodes, k));
        }
        for (int k = 0; k < m; k++) {
            // Both sequences keep every gap, so their mean does too. For two nodes wanting 100
            // with gap 50, fromLeft gives 100, 150 and fromRight 50, 100, so the result is 75,
            // 125.
            x[((Node) nodes.get(k)).index()] = (fromLeft[k] + fromRight[k]) * 0.5;
        }
    }

    /** The least distance between the centres of the k-th node of a layer and the next. */
    private double gap(LayoutGraph graph, List nodes, int k) {
        return (graph.getWidth((Node) nodes.get(k)) + graph.getWidth((Node) nodes.get(k + 1))) * 0.5 + nodeSpacing();
    }

    private void route(LayoutGraph graph, Edge e, int[] layer, double[] bottom) {
        EdgeLayout el = graph.getEdgeLayout(e);
        el.clearPoints();
        Node s = e.source();
        Node t = e.target();
        int ls = layer[s.index()];
        int lt = layer[t.index()];
        // Edges within one layer and self-loops get centre ports and no bends.
        if (ls == lt || e.isSelfLoop()) {
            el.setSourcePoint(Point2.ORIGIN);
            el.setTargetPoint(Point2.ORIGIN);
            return;
        }
        // y grows downwards with the layers. An edge whose source is above its target leaves the
        // bottom; a back edge leaves the top.
        double dir = ls < lt ? 1 : -1;
        el.setSourcePoint(new Point2(0, dir * graph.getHeight(s) * 0.5));
        el.setTargetPoint(new Point2(0, -dir * graph.getHeight(t) * 0.5));
        int upper = Math.min(ls, lt);
        // The bus runs under the upper end's layer even when the edge spans several layers.
        double busY = bottom[upper] + levelSpacing() * 0.5;
        double sx = graph.getCenterX(s);
        double tx = graph.getCenterX(t);
        // Ends with the same x are joined by a straight vertical line without bends.
        if (sx != tx) {
            el.addPoint(sx, busY);
            el.addPoint(tx, busY);
        }
    }
}
