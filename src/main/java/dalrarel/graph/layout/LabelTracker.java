package dalrarel.graph.layout;

import java.util.HashMap;
import java.util.Map;

import app.collections.Edge;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.EdgeKind;
import dalrarel.layout.labeling.LabelStyle;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Keeps the side chosen for each edge label while a label layout runs, and at the end makes sure
 * every label has a position: one still without gets placed at the middle of its edge, on its
 * side (or above the edge when no side was chosen), the margin away.
 */
public class LabelTracker {
    private static final double MARGIN = 5;

    private final Map sides = new HashMap();

    public void track(LayoutGraph graph, LabelStyle label, EdgeKind side) {
        // A later call for the same label replaces its side.
        sides.put(label, side);
    }

    public void commitLabel(LayoutGraph graph, LabelStyle label) {
        // Labels already placed, and labels not owned by an edge label layout, are left as they
        // are.
        if (label.isPlaced() || !(label.owner() instanceof EdgeLabelLayout)) {
            return;
        }
        Edge e = graph.getOwnerEdge((EdgeLabelLayout) label.owner());
        if (e == null) {
            return;
        }
        Point2[] p = graph.getPath(e).getPoints();
        // This is the middle segment of the path: 4 points give points 1 and 2, and 2 points give
        // 0 and 1. The path needs at least two points.
        Point2 a = p[(p.length - 1) / 2];
        Point2 b = p[(p.length - 1) / 2 + 1];
        double mx = (a.x + b.x) / 2;
        double my = (a.y + b.y) / 2;
        EdgeKind side = (EdgeKind) sides.get(label);
        double w = label.getWidth();
        double h = label.getHeight();
        // East and west put the label's near side MARGIN from the midpoint, centred vertically.
        // South and the default centre it horizontally.
        if (side == EdgeKind.EAST) {
            label.setPosition(mx + MARGIN, my - h / 2);
        } else if (side == EdgeKind.WEST) {
            label.setPosition(mx - MARGIN - w, my - h / 2);
        } else if (side == EdgeKind.SOUTH) {
            label.setPosition(mx - w / 2, my + MARGIN);
        } else {
            // Used for NORTH and for labels with no side recorded.
            label.setPosition(mx - w / 2, my - MARGIN - h);
        }
    }
}
