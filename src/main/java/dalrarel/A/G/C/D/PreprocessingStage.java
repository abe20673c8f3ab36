package dalrarel.A.G.C.D;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.AbstractGroupLayouter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Prepares a graph for the segment-based orthogonal styles: of several edges between the same
 * two nodes only the first takes part in the layout; afterwards the others follow its route,
 * each moved sideways by a multiple of the spacing (the route stays orthogonal, its ends stay on
 * the node sides).
 */
public class PreprocessingStage extends AbstractGroupLayouter.ParallelEdgeStage {
    private double spacing = 8;

    public void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /** Moves each follower's route along its pieces' normals, so that it stays orthogonal. */
    protected void placeFollowers(LayoutGraph graph, Edge rep, EdgeList followers) {
        // The representative's path needs at least two points, because path[1] and path[length -
        // 2] are read below.
        Point2[] path = graph.getPath(rep).getPoints();
        int count = followers.size();
        // the shifted ends stay on both node sides, no corner passes the one before it
        double room = Math.min(sideRoom(graph, rep.source(), path[0], path[1]),
                sideRoom(graph, rep.target(), path[path.length - 1], path[path.length - 2]));
        // Half the shortest piece bounds the offsets so that neighbouring corners do not cross.
        double shortest = Double.POSITIVE_INFINITY;
        for (int i = 1; i < path.length; i++) {
            shortest = Math.min(shortest, Point2.distance(path[i - 1], path[i]));
        }
        // Followers alternate sides, so the farthest lies (count + 1) / 2 steps out, plus one step
        // of margin. Example: spacing 8, room 20, shortest 30, count 3 gives step min(8, 15 / 3) =
        // 5.
        double step = Math.min(spacing, Math.min(room, shortest / 2) / ((count + 1) / 2 + 1));
        int k = 1;
        for (EdgeCursor ec = followers.edges(); ec.ok(); ec.next(), k++) {
            // Odd k go to the left, even k to the right. With step 5 the offsets are +5, -5, +10.
            double d = ((k + 1) / 2) * step * (k % 2 == 1 ? 1 : -1);
            List moved = offset(path, d);
            // nearer in, until the moved route passes no other node
            for (int tries = 0; tries < 4 && hitsNode(graph, moved, rep); tries++) {
                // At most four halvings, so d ends at no less than 1/16 of its start. The last
                // route is used even if it still hits a node.
                d /= 2;
                moved = offset(path, d);
            }
            // The offset runs from the representative's source to its target. A follower running
            // the other way gets the list reversed.
            if (ec.edge().source() != rep.source()) {
                java.util.Collections.reverse(moved);
            }
            graph.setPath(ec.edge(), moved);
        }
    }

    /**
     * How far the end of a route may move along its node side: the distance to the nearer end of
     * the side.
     */
    private static double sideRoom(LayoutGraph graph, Node n, Point2 end, Point2 next) {
        // A horizontal end piece meets a left or right side, so the end may move in y within the
        // node's height, and otherwise in x.
        boolean horizontalPiece = Math.abs(end.y - next.y) < Math.abs(end.x - next.x);
        if (horizontalPiece) {
            return Math.min(end.y - graph.getY(n), graph.getY(n) + graph.getHeight(n) - end.y);
        }
        return Math.min(end.x - graph.getX(n), graph.getX(n) + graph.getWidth(n) - end.x);
    }

    /** Whether the route passes through a node other than the ends of the edge. */
    private static boolean hitsNode(LayoutGraph graph, List route, Edge e) {
        for (int i = 1; i < route.size(); i++) {
            Point2 a = (Point2) route.get(i - 1);
            Point2 b = (Point2) route.get(i);
            for (app.collections.NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                // A box test of each piece against each other node. The comparisons are strict, so
                // touching a node's border does not count.
                if (n != e.source() && n != e.target()
                        && Math.max(a.x, b.x) > graph.getX(n) && Math.min(a.x, b.x) < graph.getX(n) + graph.getWidth(n)
                        && Math.max(a.y, b.y) > graph.getY(n) && Math.min(a.y, b.y) < graph.getY(n) + graph.getHeight(n)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The orthogonal route moved sideways by d (to the left of its direction): every piece moves
     * along its normal, the corners follow.
     */
    static List offset(Point2[] path, double d) {
        // The path needs at least two points.
        int n = path.length;
        double[] nx = new double[n - 1];
        double[] ny = new double[n - 1];
        for (int i = 0; i < n - 1; i++) {
            double dx = path[i + 1].x - path[i].x;
            double dy = path[i + 1].y - path[i].y;
            double len = Math.sqrt(dx * dx + dy * dy);
            // The normal (-dy, dx) / len is scaled by d. Example: a piece from (0,0) to (10,0)
            // with d 2 gives (0, 2). A zero-length piece does not move.
            nx[i] = len == 0 ? 0 : -dy / len * d;
            ny[i] = len == 0 ? 0 : dx / len * d;
        }
        List result = new ArrayList();
        // Each end moves with the normal of its own piece only.
        result.add(new Point2(path[0].x + nx[0], path[0].y + ny[0]));
        for (int i = 1; i < n - 1; i++) {
            // a corner: take x from the shifted vertical piece, y from the shifted horizontal one
            boolean inVertical = Math.abs(path[i].x - path[i - 1].x) < 1e-9;
            double x = path[i].x + (inVertical ? nx[i - 1] : nx[i]);
            double y = path[i].y + (inVertical ? ny[i] : ny[i - 1]);
            result.add(new Point2(x, y));
        }
        result.add(new Point2(path[n - 1].x + nx[n - 2], path[n - 1].y + ny[n - 2]));
        return result;
    }
}
