package dalrarel.lib.layout.orthogonal.style;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.label2.FinalStage;
import dalrarel.layout.label2.OrthogonalPipeline;
import dalrarel.layout.label2.Routes;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The final stage of the uniform styles: it moves every node onto the grid, its centre (grid mode
 * 0) or its upper left corner (mode 1), when the moved node touches no other node; the edge ends
 * move with it and the end pieces stay orthogonal.
 */
public class GridStage extends FinalStage implements OrthogonalPipeline.GridAware {
    private short gridMode;
    private int gridSize;

    public void setGridMode(short mode) {
        this.gridMode = mode;
    }

    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

    protected void process(LayoutGraph graph) {
        // A grid size of zero or less turns the stage off; the divisions below also need a
        // positive size.
        if (gridSize <= 0) {
            return;
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            double refX = graph.getX(n) + (gridMode == 0 ? graph.getWidth(n) / 2 : 0);
            double refY = graph.getY(n) + (gridMode == 0 ? graph.getHeight(n) / 2 : 0);
            // Example: with gridSize 10 and refX 23, rint(2.3) * 10 - 23 = -3, so the node moves 3
            // left. rint rounds halves to even, so 25 goes to 20.
            double dx = Math.rint(refX / gridSize) * gridSize - refX;
            double dy = Math.rint(refY / gridSize) * gridSize - refY;
            // A node already on the grid is neither tested nor moved.
            if ((dx != 0 || dy != 0) && free(graph, n, dx, dy)) {
                move(graph, n, dx, dy);
            }
        }
    }

    /**
     * The tests are strict, so boxes that only share a border do not count as overlapping.
     */
    private static boolean free(LayoutGraph g, Node n, double dx, double dy) {
        double l = g.getX(n) + dx;
        double t = g.getY(n) + dy;
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            Node m = nc.node();
            if (m != n && l < g.getX(m) + g.getWidth(m) && g.getX(m) < l + g.getWidth(n)
                    && t < g.getY(m) + g.getHeight(m) && g.getY(m) < t + g.getHeight(n)) {
                return false;
            }
        }
        return true;
    }

    /** Moves the node; each edge end keeps its place on the node and its end piece follows. */
    private static void move(LayoutGraph g, Node n, double dx, double dy) {
        // The routes are read before the move, so each keeps the end points it had at the old
        // place.
        List ends = new ArrayList();
        for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            List p = Routes.points(g, e);
            ends.add(new Object[] {e, p});
        }
        g.setLocation(n, g.getX(n) + dx, g.getY(n) + dy);
        for (int i = 0; i < ends.size(); i++) {
            Edge e = (Edge) ((Object[]) ends.get(i))[0];
            List p = (List) ((Object[]) ends.get(i))[1];
            if (e.source() == n) {
                shiftEnd(p, dx, dy);
            }
            if (e.target() == n) {
                // shiftEnd works on the first point, so the route is turned round for the target
                // end and then back. A self-loop gets both shifts.
                java.util.Collections.reverse(p);
                shiftEnd(p, dx, dy);
                java.util.Collections.reverse(p);
            }
            g.setPath(e, p);
        }
    }

    /** Moves the first point; the corner after it follows across the end piece (a jog if straight). */
    private static void shiftEnd(List p, double dx, double dy) {
        Point2 a = (Point2) p.get(0);
        Point2 b = (Point2) p.get(1);
        // When the end piece is horizontal, the corner after it moves only in y; otherwise it
        // moves only in x.
        boolean flat = Math.abs(a.y - b.y) < 1e-6;
        Point2 moved = new Point2(a.x + dx, a.y + dy);
        p.set(0, moved);
        if (p.size() > 2) {
            p.set(1, flat ? new Point2(b.x, b.y + dy) : new Point2(b.x + dx, b.y));
        } else if (flat ? dy != 0 : dx != 0) {
            double mid = flat ? (moved.x + b.x) / 2 : (moved.y + b.y) / 2;
            p.add(1, flat ? new Point2(mid, moved.y) : new Point2(moved.x, mid));
            p.add(2, flat ? new Point2(mid, b.y) : new Point2(b.x, mid));
        }
    }
}
