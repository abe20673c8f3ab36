package dalrarel.layout.router;

import java.util.Comparator;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Orders the edges that leave one side of a node the way their end segments must lie along the side
 * so that they do not cross: first the edges that turn toward lower tracks, the one that turns
 * nearest to the node first; then the edges that run straight on; then the edges that turn toward
 * higher tracks, the one that turns farthest first. Ties go by the current track.
 */
class SideEdgeComparator implements Comparator {
    private final LayoutGraph graph;
    private final Node node;

    SideEdgeComparator(LayoutGraph graph, Node node) {
        this.graph = graph;
        this.node = node;
    }

    public int compare(Object a, Object b) {
        double[] ka = key((Edge) a);
        double[] kb = key((Edge) b);
        for (int i = 0; i < ka.length; i++) {
            int c = Double.compare(ka[i], kb[i]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** Turn (-1, 0, 1), the signed turn distance, and the track of the end segment of e at the node. */
    private double[] key(Edge e) {
        Point2[] path = graph.getPath(e).getPoints();
        // Reversed when the node is the target, so path[0] is always the end at this node; the
        // path needs at least two points.
        if (e.source() != node) {
            Point2[] reversed = new Point2[path.length];
            for (int i = 0; i < path.length; i++) {
                reversed[i] = path[path.length - 1 - i];
            }
            path = reversed;
        }
        Point2 p0 = path[0];
        Point2 p1 = path[1];
        // the end segment runs across the side; its track is the coordinate along the side
        boolean vertical = RoutingUtils.sameX(p0, p1);
        double track = vertical ? p0.x : p0.y;
        double distance = vertical ? Math.abs(p1.y - p0.y) : Math.abs(p1.x - p0.x);
        double turn = 0;
        if (path.length > 2) {
            double next = vertical ? path[2].x : path[2].y;
            // With only two points, or when the third point stays on the track, the edge counts as
            // running straight on.
            turn = Math.signum(next - track);
        }
        // lower turners: near first; higher turners: far first
        return new double[] {turn, turn < 0 ? distance : turn > 0 ? -distance : 0, track};
    }
}
