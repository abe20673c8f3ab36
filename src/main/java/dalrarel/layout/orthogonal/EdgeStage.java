package dalrarel.layout.orthogonal;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Layout stage that makes the edge paths orthogonal again after its core: each slanted piece is
 * replaced by horizontal and vertical ones. A piece at an edge end leaves or enters the node
 * straight out of the side the end lies on; a piece between two bends keeps the direction of its
 * longer extent at both of its points (a step in the middle).
 */
public class EdgeStage extends AbstractLayouter {
    private static final double EPS = 1e-6;

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        doLayoutCore(graph);
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Point2[] p = graph.getPath(e).getPoints();
            List path = new ArrayList();
            path.add(p[0]);
            boolean slanted = false;
            for (int i = 1; i < p.length; i++) {
                Point2 a = p[i - 1];
                Point2 b = p[i];
                // Only a piece slanted along both axes by more than EPS is replaced; other pieces
                // are kept as they are.
                if (Math.abs(a.x - b.x) > EPS && Math.abs(a.y - b.y) > EPS) {
                    slanted = true;
                    // Only the first piece knows the source end and only the last knows the target
                    // end. A single-piece edge knows both.
                    Boolean outA = i == 1 ? leavesFlat(graph, e.source(), graph.getSourcePointRel(e)) : null;
                    Boolean inB = i == p.length - 1 ? leavesFlat(graph, e.target(), graph.getTargetPointRel(e)) : null;
                    // flatA comes from the piece's own source end if it has one. Otherwise it
                    // comes from the target end, and otherwise from the longer extent, with a tie
                    // counting as horizontal.
                    boolean flatA = outA != null ? outA.booleanValue()
                            : inB != null ? inB.booleanValue() : Math.abs(b.x - a.x) >= Math.abs(b.y - a.y);
                    // An inner piece gets the same direction at both points, so it takes the
                    // two-bend branches below.
                    boolean flatB = inB != null ? inB.booleanValue() : flatA;
                    if (flatA && flatB) {
                        // Example: a (0, 0) and b (10, 4) give the bends (5, 0) and (5, 4).
                        double m = (a.x + b.x) / 2;
                        path.add(new Point2(m, a.y));
                        path.add(new Point2(m, b.y));
                    } else if (!flatA && !flatB) {
                        double m = (a.y + b.y) / 2;
                        path.add(new Point2(a.x, m));
                        path.add(new Point2(b.x, m));
                    } else {
                        // With mixed directions one bend suffices: leaving a horizontally and
                        // reaching b vertically gives (b.x, a.y).
                        path.add(flatA ? new Point2(b.x, a.y) : new Point2(a.x, b.y));
                    }
                }
                path.add(b);
            }
            // An edge without a slanted piece keeps its path untouched.
            if (slanted) {
                graph.setPath(e, path);
            }
        }
    }

    /**
     * Whether an end at the given place (relative to the node centre) leaves the node
     * horizontally (on its left or right side, corners included) or vertically (top or bottom);
     * null inside the box.
     */
    private static Boolean leavesFlat(LayoutGraph graph, Node n, Point2 rel) {
        // x is tested first, so a corner counts as horizontal. EPS lets an end just short of a
        // side count as on it.
        if (Math.abs(rel.x) >= graph.getWidth(n) / 2 - EPS) {
            return Boolean.TRUE;
        }
        return Math.abs(rel.y) >= graph.getHeight(n) / 2 - EPS ? Boolean.FALSE : null;
    }
}
