package dalrarel.lib.layout.orthogonal.ports;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.label2.Routes;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Port refinement: spreads the edge ends on each node side evenly over it (a single end in the
 * middle), each end moving only when its changed pieces touch nothing else.
 */
public class PortRefinementStage {
    public void refine(LayoutGraph graph) {
        refine(graph, false);
    }

    /** With lone ends only, just the sides with a single edge end are changed. */
    public void refine(LayoutGraph graph, boolean loneEndsOnly) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            // The lists are indexed the way side() numbers the sides.
            List[] sides = new List[4];
            for (int s = 0; s < 4; s++) {
                sides[s] = new ArrayList();
            }
            for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                // A self-loop has both ends at this node, but atSource below could name only one
                // of them.
                if (e.isSelfLoop()) {
                    continue;
                }
                boolean atSource = e.source() == n;
                List p = Routes.points(graph, e);
                // The route's first point is the source end and its last point the target end.
                Point2 end = (Point2) p.get(atSource ? 0 : p.size() - 1);
                int side = side(graph, n, end);
                // Ends that lie on no side of the node (-1) are left where they are.
                if (side >= 0) {
                    sides[side].add(new Object[] {e, Boolean.valueOf(atSource), end});
                }
            }
            for (int s = 0; s < 4; s++) {
                // With loneEndsOnly, a side with two or more ends is not touched.
                if (!loneEndsOnly || sides[s].size() == 1) {
                    spread(graph, n, s, sides[s]);
                }
            }
        }
    }

    /** 0 right, 1 top, 2 left, 3 bottom side of the node, or -1. */
    private static int side(LayoutGraph g, Node n, Point2 p) {
        // A corner point counts for the first side that matches, in the order right, top, left,
        // bottom.
        double eps = 1e-6;
        if (Math.abs(p.x - (g.getX(n) + g.getWidth(n))) < eps) {
            return 0;
        }
        if (Math.abs(p.y - g.getY(n)) < eps) {
            return 1;
        }
        if (Math.abs(p.x - g.getX(n)) < eps) {
            return 2;
        }
        if (Math.abs(p.y - (g.getY(n) + g.getHeight(n))) < eps) {
            return 3;
        }
        return -1;
    }

    private static void spread(LayoutGraph g, Node n, int side, List ends) {
        int k = ends.size();
        if (k == 0) {
            return;
        }
        boolean vertical = side == 0 || side == 2;
        // along a side one coordinate is the same for all ends, so the sum orders them
        java.util.Collections.sort(ends, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                Point2 pa = (Point2) ((Object[]) a)[2];
                Point2 pb = (Point2) ((Object[]) b)[2];
                return Double.compare(pa.x + pa.y, pb.x + pb.y);
            }
        });
        double start = vertical ? g.getY(n) : g.getX(n);
        double length = vertical ? g.getHeight(n) : g.getWidth(n);
        for (int i = 0; i < k; i++) {
            Object[] end = (Object[]) ends.get(i);
            Point2 at = (Point2) end[2];
            // Example: k = 2 ends on a side of length 30 that starts at 0 go to 10 and 20; a
            // single end goes to the middle, 15.
            double want = start + length * (i + 1) / (k + 1);
            Point2 to = vertical ? new Point2(at.x, want) : new Point2(want, at.y);
            // Only the coordinate along the side changes, so the end stays on its side.
            Routes.moveEnd(g, (Edge) end[0], ((Boolean) end[1]).booleanValue(), to);
        }
    }
}
