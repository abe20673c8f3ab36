package layout.partition;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.Node;
import app.collections.NodeMap2;
import dalrarel.graph.geom.BorderLine;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeLayout;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Routes the self-loops of a node around it. Each loop leaves its source port straight out of
 * the source side, runs round the node at its distance and enters the target port straight in;
 * loops of one node are nested, each one a step further out than the one before. The graph
 * provides per edge the distance ({@link #LABEL_DISTANCE}) and per node the step
 * ({@link #PORT_COST}); without them the default label width and height are used.
 */
public class LabelSpacing {
    public static final Object LABEL_HEIGHT = "layout.partition.LabelSpacing.LABEL_HEIGHT";
    public static final Object LABEL_DISTANCE = "layout.partition.LabelSpacing.LABEL_DISTANCE";
    public static final Object PORT_COST = "layout.partition.LabelSpacing.PORT_COST";
    public static final Object LABEL_WIDTH = "layout.partition.LabelSpacing.LABEL_WIDTH";
    public static final Object ALIGNED = "layout.partition.LabelSpacing.ALIGNED";
    public static final Object OFFSET = "layout.partition.LabelSpacing.OFFSET";

    private final double defaultWidth;
    private final double defaultHeight;

    public LabelSpacing(double defaultWidth, double defaultHeight) {
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;
    }

    /**
     * Routes the loops of the list that starts at the given cell. The node's box is at its own
     * origin; its ports are set. bounds holds, for each side, the border that loops must clear
     * (null for a side that is not tracked).
     */
    public void placeLabels(LayoutGraph graph, Node node, EdgeBend first, NodeMap2 sources, NodeMap2 targets,
            BorderLine[] bounds) {
        // Either provider may be absent. The defaults below then apply.
        NodeMap2 distances = graph.getDataProvider(LABEL_DISTANCE);
        NodeMap2 steps = graph.getDataProvider(PORT_COST);
        double w = graph.getWidth(node);
        double h = graph.getHeight(node);
        // Counts the loops already routed. Each further loop moves one step further out, so the
        // loops nest without overlapping.
        int nesting = 0;
        for (EdgeBend cell = first; cell != null; cell = cell.next()) {
            Edge edge = (Edge) cell.getValue();
            // A loop with no source side leaves from the bottom (2). One with no target side
            // enters at the top (0).
            int from = sideOf((LabelPosition) sources.get(edge), 2);
            int to = sideOf((LabelPosition) targets.get(edge), 0);
            // Without a step provider, a loop leaving top or bottom steps by the default height.
            // One leaving left or right steps by the default width.
            double step = steps != null ? steps.getDouble(node) : (from & 1) == 0 ? defaultHeight : defaultWidth;
            // Distance 10 and step 5 put the first loop 10, the second 15 and the third 20 beyond
            // the cleared borders.
            double d = (distances == null ? defaultWidth : distances.getDouble(edge)) + nesting * step;
            Point2 s = graph.getSourcePointAbs(edge);
            Point2 t = graph.getTargetPointAbs(edge);
            EdgeLayout layout = graph.getEdgeLayout(edge);
            // Earlier bends are dropped, so the loop holds only the points added here.
            layout.clearPoints();
            Point2 p = out(s, from, clear(bounds, from, w, h) + d, w, h);
            layout.addPoint(p.x, p.y);
            // walk round the box clockwise from the source side to the target side
            for (int side = from; side != to; side = (side + 1) & 3) {
                // A corner uses the distance of the side it leaves and of the next side, so it
                // clears both borders. When from equals to, no corner is added.
                Point2 c = corner(side, clear(bounds, side, w, h) + d, clear(bounds, (side + 1) & 3, w, h) + d, w, h);
                layout.addPoint(c.x, c.y);
            }
            // The last bend lies straight out from the target port, so the loop enters the port at
            // a right angle.
            Point2 q = out(t, to, clear(bounds, to, w, h) + d, w, h);
            layout.addPoint(q.x, q.y);
            nesting++;
        }
    }

    /** The side index (0 top, 1 right, 2 bottom, 3 left) of a position, or the fallback. */
    private static int sideOf(LabelPosition position, int fallback) {
        if (position == null) {
            return fallback;
        }
        switch (position.getSide()) {
            case LabelPosition.NORTH:
                return 0;
            case LabelPosition.EAST:
                return 1;
            case LabelPosition.SOUTH:
                return 2;
            case LabelPosition.WEST:
                return 3;
            default:
                return fallback;
        }
    }

    /** How far beyond the box side the tracked border of that side reaches. */
    private static double clear(BorderLine[] bounds, int side, double w, double h) {
        // bounds is indexed by side and needs four entries. A null entry adds no clearance.
        BorderLine b = bounds[side];
        if (b == null) {
            return 0;
        }
        switch (side) {
            case 0:
                // The box is at its own origin, so top and left measure below 0, and right and
                // bottom measure beyond w and h. A top border reaching -8 clears 8, and a right
                // border ending at 50 with w 40 clears 10. The result is never negative.
                return Math.max(0, -b.getMinValue());
            case 1:
                return Math.max(0, b.getMaxValue() - w);
            case 2:
                return Math.max(0, b.getMaxValue() - h);
            default:
                return Math.max(0, -b.getMinValue());
        }
    }

    /** The point the given distance straight out of the side from p. */
    private static Point2 out(Point2 p, int side, double d, double w, double h) {
        switch (side) {
            case 0:
                return new Point2(p.x, -d);
            case 1:
                return new Point2(w + d, p.y);
            case 2:
                return new Point2(p.x, h + d);
            default:
                return new Point2(-d, p.y);
        }
    }

    /** The corner outside the box between the side and the next one clockwise. */
    private static Point2 corner(int side, double d, double next, double w, double h) {
        switch (side) {
            case 0:
                // Side 0 with w 40, d 12 and next 7 gives the corner (47, -12).
                return new Point2(w + next, -d);
            case 1:
                return new Point2(w + d, h + next);
            case 2:
                return new Point2(-next, h + d);
            default:
                return new Point2(-d, -next);
        }
    }
}
