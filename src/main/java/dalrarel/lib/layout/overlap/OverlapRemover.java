package dalrarel.lib.layout.overlap;

import java.awt.geom.Rectangle2D;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;
import app.collections.NodeMap;
import app.collections.NodeMap2;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;

/**
 * Moves the nodes that {@link #NODE_FILTER_KEY} marks to a nearby place where they keep the
 * minimal distance from the other nodes (group nodes are neither moved nor obstacles), by the
 * grid overlap remover of {@code dalrarel.layout.overlap}. In {@link #MODE_BLOCK} they move
 * together and keep their places among each other, otherwise one after the other. The search
 * starts where they are, or, with a direction, with them moved right of ({@link #DIRECTION_RIGHT})
 * or below ({@link #DIRECTION_DOWN}) the other nodes; when the layout orientation is sideways (1 or
 * 3) these two swap. Afterwards the edges at moved nodes and the edges that
 * {@link #EDGE_FILTER_KEY} marks are straight again.
 */
public class OverlapRemover implements Layouter {
    /** Node to boolean: the node is moved. */
    public static final Object NODE_FILTER_KEY = "dalrarel.lib.layout.overlap.OverlapRemover.NODE_FILTER_KEY";
    /** Edge to boolean: the edge's route is made straight afterwards. */
    public static final Object EDGE_FILTER_KEY = "dalrarel.lib.layout.overlap.OverlapRemover.EDGE_FILTER_KEY";

    public static final byte MODE_SINGLE = 0;
    public static final byte MODE_BLOCK = 1;
    public static final byte DIRECTION_NONE = 0;
    public static final byte DIRECTION_RIGHT = 1;
    public static final byte DIRECTION_DOWN = 2;

    private int minDistance = 10;
    private boolean ignoreLabels = true;
    private byte mode = MODE_BLOCK;
    private byte direction = DIRECTION_NONE;
    private byte layoutOrientation = -1;

    public void setMinDistance(int distance) {
        minDistance = distance;
    }

    /** Whether the labels of the other nodes are no obstacles. */
    public void setIgnoreLabels(boolean ignore) {
        ignoreLabels = ignore;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    /** The orientation of the layout the nodes came from (0 to 3), or -1 for none. */
    public void setLayoutOrientation(byte orientation) {
        layoutOrientation = orientation;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        NodeMap2 moved = graph.getDataProvider(NODE_FILTER_KEY);
        NodeMap2 groups = graph.getDataProvider(GroupKeys.IS_GROUP);
        NodeList selected = new NodeList();
        NodeList others = new NodeList();
        NodeMap fixed = DataMapFactory.createNodeMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            // Group nodes go into neither list, so they are neither moved nor marked as fixed.
            if (groups != null && groups.getBool(n)) {
                continue;
            }
            if (moved != null && moved.getBool(n)) {
                selected.add(n);
            } else {
                others.add(n);
                fixed.setBool(n, true);
            }
        }
        // When nothing is marked, the nodes and edges all stay as they are.
        if (selected.isEmpty()) {
            return;
        }
        // Without other nodes there is nothing to move past, so the search starts where the nodes
        // are.
        if (direction != DIRECTION_NONE && !others.isEmpty()) {
            boolean sideways = layoutOrientation == 1 || layoutOrientation == 3;
            // A sideways orientation swaps the directions: DIRECTION_RIGHT with orientation 1
            // moves the nodes below.
            boolean right = (direction == DIRECTION_RIGHT) != sideways;
            Rectangle2D rest = GroupPlacer.getBoundingBox(graph, others.nodes());
            Rectangle2D block = GroupPlacer.getBoundingBox(graph, selected.nodes());
            // Right puts the block minDistance past the others' right edge with the tops aligned.
            // Down puts it minDistance below with the left edges aligned. Example: rest maxX 100,
            // minDistance 10 and block minX 40 give dx 70.
            double dx = right ? rest.getMaxX() + minDistance - block.getMinX() : rest.getMinX() - block.getMinX();
            double dy = right ? rest.getMinY() - block.getMinY() : rest.getMaxY() + minDistance - block.getMinY();
            GroupPlacer.moveNodes(graph, selected.nodes(), dx, dy);
        }
        dalrarel.layout.overlap.OverlapRemover remover = new dalrarel.layout.overlap.OverlapRemover();
        remover.setMargin(minDistance);
        remover.setAllowShift(ignoreLabels);
        if (mode == MODE_BLOCK) {
            // In block mode the selected nodes move as one and keep their places among each other.
            remover.layout(graph, fixed, null, selected, null, null, false);
        } else {
            for (NodeCursor nc = selected.nodes(); nc.ok(); nc.next()) {
                // Each placed node is then fixed, so the nodes after it keep clear of it.
                remover.layout(graph, fixed, null, new NodeList(nc.node()), null, null, false);
                fixed.setBool(nc.node(), true);
            }
        }
        NodeMap2 straight = graph.getDataProvider(EDGE_FILTER_KEY);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // && binds before ||, so the filter only adds edges; every edge at a moved node is
            // reset in any case.
            if (selected.contains(e.source()) || selected.contains(e.target()) || straight != null && straight.getBool(e)) {
                GroupPlacer.resetPath(graph, e);
            }
        }
    }
}
