package dalrarel.core.layout.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeMap2;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.layout.pairs.CellGroup;
import dalrarel.layout.pairs.Column;
import dalrarel.layout.pairs.Grid;
import layout.partition.NodeDescriptor;

/**
 * A layered layout from top to bottom in swimlanes. Each node may point to its lane (a
 * {@link NodeDescriptor}) under {@link #NODE_DESCRIPTORS}; lanes stand side by side in the order of
 * their keys, each as wide as its content plus its insets and at least its least width, and the
 * lanes get their rank, x and width. When the graph carries a partition {@link Grid}, the rows of
 * the nodes' cells are kept too: the rows are stacked in index order, every node lies in its row,
 * and the rows get their positions and sizes. Within a row, the nodes are layered along the edges
 * between them (longest path; edges that close a cycle are taken backwards); edges are straight.
 * Nodes without a lane share one more lane at the right.
 */
public class CoreTreeLayouter implements Layouter {
    /** Node to its lane ({@link NodeDescriptor}). */
    public static final Object NODE_DESCRIPTORS = "dalrarel.core.layout.tree.CoreTreeLayouter.NODE_DESCRIPTORS";

    private static final double NODE_DISTANCE = 20;
    private static final double LAYER_DISTANCE = 40;
    // stands for the lane of the nodes without one
    private static final Object NO_LANE = new Object();

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        Node[] nodes = graph.getNodeArray();
        NodeMap2 lanesOf = graph.getDataProvider(NODE_DESCRIPTORS);
        Grid grid = Grid.of(graph);
        NodeMap2 cells = grid == null ? null : graph.getDataProvider(Grid.CELL_KEY);
        // There is always at least one row, so nodes without a cell share row 0 even without a
        // grid.
        int rowCount = grid == null ? 1 : Math.max(1, grid.getRows().size());

        Map rowOf = new HashMap();
        Map laneOf = new HashMap();
        // The TreeSet orders lanes by their natural order, so the lanes must be comparable with
        // one another.
        TreeSet lanes = new TreeSet();
        boolean unassigned = false;
        for (int i = 0; i < nodes.length; i++) {
            CellGroup cell = cells == null ? null : (CellGroup) cells.get(nodes[i]);
            // A row index must lie below rowCount, or the per-row arrays below throw.
            rowOf.put(nodes[i], Integer.valueOf(cell == null ? 0 : cell.getRow().getIndex()));
            Object lane = lanesOf == null ? null : lanesOf.get(nodes[i]);
            if (lane == null) {
                unassigned = true;
                laneOf.put(nodes[i], NO_LANE);
            } else {
                lanes.add(lane);
                laneOf.put(nodes[i], lane);
            }
        }
        List laneList = new ArrayList(lanes);
        if (unassigned) {
            laneList.add(NO_LANE);
        }
        Map layerOf = layers(graph, nodes, rowOf);

        // the groups of nodes that share a lane, a row and a layer, each in node order
        Map groups = new HashMap();
        int[] layerCount = new int[rowCount];
        for (int i = 0; i < nodes.length; i++) {
            int row = ((Integer) rowOf.get(nodes[i])).intValue();
            int layer = ((Integer) layerOf.get(nodes[i])).intValue();
            // A row needs one more layer than its highest layer index.
            layerCount[row] = Math.max(layerCount[row], layer + 1);
            // Lists compare by their elements, so nodes with the same lane, row and layer land in
            // one group.
            List key = java.util.Arrays.asList(new Object[] {laneOf.get(nodes[i]), rowOf.get(nodes[i]), layerOf.get(nodes[i])});
            List group = (List) groups.get(key);
            if (group == null) {
                group = new ArrayList();
                groups.put(key, group);
            }
            group.add(nodes[i]);
        }

        // lanes: content width, then side by side
        Map laneX = new HashMap();
        Map laneWidth = new HashMap();
        double x = 0;
        for (int l = 0; l < laneList.size(); l++) {
            Object lane = laneList.get(l);
            double content = 0;
            for (java.util.Iterator it = groups.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                // The lane is matched by identity against the first key element.
                if (((List) entry.getKey()).get(0) == lane) {
                    content = Math.max(content, groupWidth(graph, (List) entry.getValue()));
                }
            }
            // Two nodes of widths 30 and 50 in one group take 30 + 20 + 50 = 100, so the lane is
            // 120 wide before insets. A descriptor then widens it to its least width if that is
            // larger.
            double width = content + NODE_DISTANCE;
            if (lane instanceof NodeDescriptor) {
                NodeDescriptor d = (NodeDescriptor) lane;
                width = Math.max(d.getWidth(), d.getStart() + width + d.getEnd());
                // Only real lanes get rank, x and width; the lane of nodes without one lives in
                // the local maps only.
                d.setRank(l);
                d.setX(x);
                d.setWidth(width);
            }
            laneX.put(lane, Double.valueOf(x));
            laneWidth.put(lane, Double.valueOf(width));
            x += width;
        }

        // rows: the layers stacked, then the rows stacked
        double[][] layerY = new double[rowCount][];
        double[][] layerHeight = new double[rowCount][];
        for (int r = 0; r < rowCount; r++) {
            layerHeight[r] = new double[layerCount[r]];
            layerY[r] = new double[layerCount[r]];
        }
        for (int i = 0; i < nodes.length; i++) {
            int row = ((Integer) rowOf.get(nodes[i])).intValue();
            int layer = ((Integer) layerOf.get(nodes[i])).intValue();
            layerHeight[row][layer] = Math.max(layerHeight[row][layer], graph.getHeight(nodes[i]));
        }
        double y = 0;
        for (int r = 0; r < rowCount; r++) {
            Column row = grid == null || grid.getRows().isEmpty() ? null : grid.getRow(r);
            double leading = row == null ? 0 : row.getLeadingInset();
            double trailing = row == null ? 0 : row.getTrailingInset();
            // Half a layer distance goes above the first layer and half below the last. Layers of
            // heights 30 and 40 give 20 + 30 + 40 + 40 + 20 = 150.
            double content = layerCount[r] == 0 ? 0 : LAYER_DISTANCE / 2;
            for (int k = 0; k < layerCount[r]; k++) {
                layerY[r][k] = y + leading + content;
                content += layerHeight[r][k] + LAYER_DISTANCE;
            }
            if (layerCount[r] > 0) {
                content -= LAYER_DISTANCE / 2;
            }
            double size = leading + content + trailing;
            if (row != null) {
                // A row is never smaller than its least size, and the next row starts after the
                // enlarged size.
                size = Math.max(row.getMinSize(), size);
                row.setPosition(y);
                row.setSize(size);
            }
            y += size;
        }

        // the nodes of a group side by side, centred in the lane between its insets
        for (java.util.Iterator it = groups.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            List key = (List) entry.getKey();
            List group = (List) entry.getValue();
            Object lane = key.get(0);
            double start = ((Double) laneX.get(lane)).doubleValue();
            double end = start + ((Double) laneWidth.get(lane)).doubleValue();
            if (lane instanceof NodeDescriptor) {
                start += ((NodeDescriptor) lane).getStart();
                end -= ((NodeDescriptor) lane).getEnd();
            }
            int row = ((Integer) key.get(1)).intValue();
            int layer = ((Integer) key.get(2)).intValue();
            // For a lane from 0 to 120 without insets and a group 100 wide, the group starts at x
            // = 10.
            double nx = (start + end - groupWidth(graph, group)) / 2;
            for (int i = 0; i < group.size(); i++) {
                Node n = (Node) group.get(i);
                double h = graph.getHeight(n);
                // Each node is centred vertically in the height of its layer.
                graph.setLocation(n, nx, layerY[row][layer] + (layerHeight[row][layer] - h) / 2);
                nx += graph.getWidth(n) + NODE_DISTANCE;
            }
        }
        GroupPlacer.resetPaths(graph, true);
    }

    private static double groupWidth(LayoutGraph graph, List group) {
        // Groups always hold at least one node, so there is one gap fewer than nodes.
        double w = (group.size() - 1) * NODE_DISTANCE;
        for (int i = 0; i < group.size(); i++) {
            w += graph.getWidth((Node) group.get(i));
        }
        return w;
    }

    /**
     * The layer of each node within its row: the length of the longest path to it along the edges
     * between nodes of the same row, after the edges that close a cycle (found by a depth-first
     * search in node order) are turned around.
     */
    private static Map layers(LayoutGraph graph, Node[] nodes, Map rowOf) {
        // A node gets FALSE while its search runs and TRUE when finished. Only presence is tested,
        // so an edge back to a running node is not followed; that edge closes a cycle.
        Map state = new HashMap();
        List order = new ArrayList();
        for (int i = 0; i < nodes.length; i++) {
            visit(nodes[i], rowOf, state, order);
        }
        // depth-first finishing order reversed is a topological order of the forward edges
        Collections.reverse(order);
        Map position = new HashMap();
        for (int i = 0; i < order.size(); i++) {
            position.put(order.get(i), Integer.valueOf(i));
        }
        Map layer = new HashMap();
        // A node lies one layer below its highest neighbour that comes earlier in the order,
        // across edges of either direction. For a -> b -> c with c -> a, the layers are 0, 1, 2,
        // since c -> a is taken backwards.
        for (int i = 0; i < order.size(); i++) {
            Node n = (Node) order.get(i);
            int l = 0;
            for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                Node m = ec.edge().opposite(n);
                // Self-loops are skipped; they would make a node its own predecessor.
                if (m != n && rowOf.get(m).equals(rowOf.get(n))
                        && ((Integer) position.get(m)).intValue() < i) {
                    l = Math.max(l, ((Integer) layer.get(m)).intValue() + 1);
                }
            }
            layer.put(n, Integer.valueOf(l));
        }
        return layer;
    }

    private static void visit(Node n, Map rowOf, Map state, List order) {
        if (state.containsKey(n)) {
            return;
        }
        state.put(n, Boolean.FALSE);
        for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Only edges within one row are followed, so each row is layered on its own. The
            // recursion depth grows with the longest such path.
            if (rowOf.get(e.target()).equals(rowOf.get(n))) {
                visit(e.target(), rowOf, state, order);
            }
        }
        state.put(n, Boolean.TRUE);
        order.add(n);
    }
}
