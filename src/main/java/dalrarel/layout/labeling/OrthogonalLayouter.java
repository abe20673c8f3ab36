package dalrarel.layout.labeling;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import dalrarel.graph.geom.Point2;

/**
 * The finishing pass over edge routes: it drops control points that repeat the point before them
 * or lie on the straight line through their neighbours. With compact on, it also drops a control
 * point that repeats the point after it, so no zero-length segment is left at the target end.
 */
public class OrthogonalLayouter implements Layouter {
    private static final double EPSILON = 1e-6;
    private boolean compact;

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Point2[] path = graph.getPath(e).getPoints();
            List kept = new ArrayList();
            // The first and last points are always kept; only inner points can be dropped.
            kept.add(path[0]);
            for (int i = 1; i < path.length - 1; i++) {
                // The neighbour before is the last kept point, not path[i - 1], so a run of
                // dropped points is measured from the point before the run.
                Point2 prev = (Point2) kept.get(kept.size() - 1);
                Point2 p = path[i];
                Point2 next = path[i + 1];
                if (samePoint(prev, p) || (compact && samePoint(p, next))) {
                    continue;
                }
                // This is the cross product of p - prev and next - prev. Example: prev (0, 0), p
                // (5, 0), next (10, 0) gives 0, so p is dropped. A point that runs back along the
                // line also gives 0. The bound is absolute, so longer segments get a tighter bound
                // on the angle.
                double cross = (p.x - prev.x) * (next.y - prev.y) - (p.y - prev.y) * (next.x - prev.x);
                if (Math.abs(cross) < EPSILON) {
                    continue;
                }
                kept.add(p);
            }
            kept.add(path[path.length - 1]);
            graph.setPath(e, kept);
        }
    }

    private static boolean samePoint(Point2 a, Point2 b) {
        return Math.abs(a.x - b.x) < EPSILON && Math.abs(a.y - b.y) < EPSILON;
    }
}
