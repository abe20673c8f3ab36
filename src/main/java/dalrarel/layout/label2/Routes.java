package dalrarel.layout.label2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Edits of orthogonal edge routes for the post-processing stages of the orthogonal pipeline:
 * taking out a jog, moving an edge end along its node side, each only when the changed pieces
 * touch no other node and no other edge.
 */
public class Routes {
    private static final double EPS = 1e-6;

    private Routes() {
    }

    /** The points of the route, ends included, without repeated points and points on a straight run. */
    public static List points(LayoutGraph g, Edge e) {
        // The points are copied, so the removals below leave the path's own array untouched.
        List p = new ArrayList(Arrays.asList(g.getPath(e).getPoints()));
        // The walk runs backwards so that a removal never shifts points not yet checked.
        for (int i = p.size() - 1; i > 0; i--) {
            if (same((Point2) p.get(i), (Point2) p.get(i - 1))) {
                p.remove(i);
            }
        }
        // With duplicates gone, a middle point whose two pieces have the same orientation lies on
        // a straight run and is dropped.
        for (int i = p.size() - 2; i > 0; i--) {
            Point2 a = (Point2) p.get(i - 1);
            Point2 b = (Point2) p.get(i);
            Point2 c = (Point2) p.get(i + 1);
            if (horizontal(a, b) == horizontal(b, c)) {
                p.remove(i);
            }
        }
        return p;
    }

    static boolean same(Point2 a, Point2 b) {
        return Math.abs(a.x - b.x) < EPS && Math.abs(a.y - b.y) < EPS;
    }

    static boolean horizontal(Point2 a, Point2 b) {
        return Math.abs(a.y - b.y) < EPS;
    }

    /**
     * Whether the axis-parallel piece from a to b would touch a node other than the edge's ends,
     * enter one of its ends, or touch a piece of another edge.
     */
    public static boolean blocked(LayoutGraph g, Point2 a, Point2 b, Edge self) {
        double x0 = Math.min(a.x, b.x);
        double x1 = Math.max(a.x, b.x);
        double y0 = Math.min(a.y, b.y);
        double y1 = Math.max(a.y, b.y);
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            // The edge's own end nodes get a negative margin, so touching their border is allowed
            // and only entering counts. Any other node counts as soon as it is touched.
            double in = n == self.source() || n == self.target() ? -EPS : EPS;
            if (x1 >= g.getX(n) - in && x0 <= g.getX(n) + g.getWidth(n) + in
                    && y1 >= g.getY(n) - in && y0 <= g.getY(n) + g.getHeight(n) + in) {
                return true;
            }
        }
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (e == self) {
                continue;
            }
            List p = points(g, e);
            for (int i = 1; i < p.size(); i++) {
                Point2 c = (Point2) p.get(i - 1);
                Point2 d = (Point2) p.get(i);
                // The boxes are compared with EPS slack, so crossing, touching or running along
                // another piece all count.
                if (Math.max(c.x, d.x) >= x0 - EPS && Math.min(c.x, d.x) <= x1 + EPS
                        && Math.max(c.y, d.y) >= y0 - EPS && Math.min(c.y, d.y) <= y1 + EPS) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the point lies on the border of the node, not at a corner. */
    static boolean onSide(LayoutGraph g, Node n, Point2 p) {
        double l = g.getX(n);
        double t = g.getY(n);
        double r = l + g.getWidth(n);
        double b = t + g.getHeight(n);
        // The corners are excluded, so a moved end never lands on a node corner.
        boolean vertical = (Math.abs(p.x - l) < EPS || Math.abs(p.x - r) < EPS) && p.y > t + EPS && p.y < b - EPS;
        boolean flat = (Math.abs(p.y - t) < EPS || Math.abs(p.y - b) < EPS) && p.x > l + EPS && p.x < r - EPS;
        return vertical || flat;
    }

    /**
     * Takes out jogs: where three pieces run forward, aside (at most maxMove long) and forward
     * again, the first piece moves onto the line of the third, or the third onto the first,
     * when nothing is in the way. An end piece moves only with ends allowed, and its end must
     * stay on its node's side. axes: 0 both, 1 only jogs between horizontal pieces, 2 only
     * between vertical ones. Returns the number of jogs taken out.
     */
    public static int straighten(LayoutGraph g, double maxMove, boolean ends, int axes) {
        int count = 0;
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (e.isSelfLoop()) {
                continue;
            }
            boolean again = true;
            // After each removal the points are read again and the search restarts. Each removal
            // drops two points, so the loop ends.
            while (again) {
                again = false;
                List p = points(g, e);
                // a, b, c and d are four consecutive points; the first and last pieces may be end
                // pieces.
                for (int i = 1; i + 2 < p.size() && !again; i++) {
                    Point2 a = (Point2) p.get(i - 1);
                    Point2 b = (Point2) p.get(i);
                    Point2 c = (Point2) p.get(i + 1);
                    Point2 d = (Point2) p.get(i + 2);
                    boolean firstFlat = horizontal(a, b);
                    // This is a real jog only when the first and third pieces share an orientation
                    // and the middle one differs. axes then filters by that orientation.
                    if (firstFlat != horizontal(c, d) || firstFlat == horizontal(b, c)
                            || axes == 1 && !firstFlat || axes == 2 && firstFlat) {
                        continue;
                    }
                    // The shift is the signed length of the middle piece.
                    double shift = firstFlat ? c.y - b.y : c.x - b.x;
                    if (Math.abs(shift) > maxMove) {
                        continue;
                    }
                    // Moving the first piece is tried first, then the third.
                    again = removeJog(g, e, p, i, true, ends) || removeJog(g, e, p, i, false, ends);
                    if (again) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Takes out the jog from point i to point i + 1 by moving the piece before it (or after it)
     * sideways onto the line of the piece on its other side; true when done.
     */
    private static boolean removeJog(LayoutGraph g, Edge e, List p, int i, boolean moveFirst, boolean ends) {
        int n = p.size();
        Point2 b = (Point2) p.get(i);
        Point2 c = (Point2) p.get(i + 1);
        // The vector that carries b onto c (or c onto b), so the moved piece lands on the other
        // piece's line.
        double sx = moveFirst ? c.x - b.x : b.x - c.x;
        double sy = moveFirst ? c.y - b.y : b.y - c.y;
        int k = moveFirst ? i - 1 : i + 2;
        int neighbour = moveFirst ? i - 2 : i + 3;
        Point2 old = (Point2) p.get(k);
        Point2 moved = new Point2(old.x + sx, old.y + sy);
        // A moved end point must still lie on a side of its node, and only when ends are allowed.
        if (k == 0 || k == n - 1) {
            if (!ends || !onSide(g, k == 0 ? e.source() : e.target(), moved)) {
                return false;
            }
        }
        List check = new ArrayList();
        if (neighbour >= 0 && neighbour < n) {
            Point2 nb = (Point2) p.get(neighbour);
            // the piece from the neighbour keeps its direction
            double before = (old.x - nb.x) * sx + (old.y - nb.y) * sy;
            double after = (moved.x - nb.x) * sx + (moved.y - nb.y) * sy;
            if (before * after < -EPS) {
                return false;
            }
            check.add(new Point2[] {nb, moved});
        }
        // The merged piece now runs from the moved point straight to the far end of the other
        // piece.
        check.add(new Point2[] {moved, (Point2) p.get(moveFirst ? i + 2 : i - 1)});
        for (int j = 0; j < check.size(); j++) {
            Point2[] piece = (Point2[]) check.get(j);
            if (blocked(g, piece[0], piece[1], e)) {
                return false;
            }
        }
        List q = new ArrayList(p);
        q.set(k, moved);
        // i + 1 is removed before i, so that index i still refers to b.
        q.remove(i + 1);
        q.remove(i);
        g.setPath(e, q);
        return true;
    }

    /**
     * Moves one end of the edge along its node side to the given point: the end piece moves
     * sideways with it; a straight edge gets a jog in its middle instead. Returns false, and
     * changes nothing, when a changed piece would touch another node or edge.
     */
    public static boolean moveEnd(LayoutGraph g, Edge e, boolean atSource, Point2 to) {
        List p = points(g, e);
        if (!atSource) {
            // The list is reversed so that index 0 is always the end being moved.
            java.util.Collections.reverse(p);
        }
        Point2 from = (Point2) p.get(0);
        // A move onto the same point, or a path of one point, succeeds without any change.
        if (same(from, to) || p.size() < 2) {
            return true;
        }
        List q = new ArrayList(p);
        Point2 next = (Point2) p.get(1);
        boolean flat = horizontal(from, next);
        if (p.size() == 2) {
            // a straight edge: go out of the new end, jog in the middle, go on to the old line
            Point2 mid1 = flat ? new Point2((from.x + next.x) / 2, to.y) : new Point2(to.x, (from.y + next.y) / 2);
            Point2 mid2 = flat ? new Point2((from.x + next.x) / 2, from.y) : new Point2(from.x, (from.y + next.y) / 2);
            q.set(0, to);
            q.add(1, mid1);
            q.add(2, mid2);
        } else {
            q.set(0, to);
            // The second point moves with the end, so the first piece keeps its orientation and
            // the second keeps its own.
            q.set(1, flat ? new Point2(next.x, to.y) : new Point2(to.x, next.y));
        }
        // the two changed pieces; the rest keeps its place (and may cross other edges as before)
        for (int i = 1; i <= 2 && i < q.size(); i++) {
            if (blocked(g, (Point2) q.get(i - 1), (Point2) q.get(i), e)) {
                return false;
            }
        }
        // The list is restored to source-first order before the path is stored.
        if (!atSource) {
            java.util.Collections.reverse(q);
        }
        g.setPath(e, q);
        return true;
    }
}
