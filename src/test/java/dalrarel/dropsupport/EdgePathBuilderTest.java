/*
 * The drawn path of an edge runs from a 40 by 40 box to a 40 by 40 ellipse through two bends. A
 * bend inside the source node is skipped, so the path starts where the segment toward the next
 * bend crosses the source border. The path ends a standard arrow length short of where the last
 * segment meets the ellipse.
 */
package dalrarel.dropsupport;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.Node;

class EdgePathBuilderTest {
    /** The points of a path as x, y pairs. */
    static List points(EdgeRealizer er) {
        List result = new ArrayList();
        // Six floats hold the largest segment currentSegment can report, a cubic; only the first
        // pair is kept, which for move and line segments is the end point.
        float[] c = new float[6];
        for (PathIterator it = er.getPath().getPathIterator(null); !it.isDone(); it.next()) {
            it.currentSegment(c);
            result.add(new double[] {c[0], c[1]});
        }
        return result;
    }

    static void assertPoint(double x, double y, double[] p) {
        assertEquals(x, p[0], 1e-3);
        assertEquals(y, p[1], 1e-3);
    }

    @Test
    void thePathLeavesTheSourceBorderPastInnerBendsAndEndsAnArrowLengthBeforeTheTargetBorder() {
        Graph2D g = new Graph2D();
        Node s = g.createNode();
        g.setLocation(s, 0, 0);
        g.setSize(s, 40, 40);
        Node t = g.createNode(new ShapeNodeRealizer(ShapeNodeRealizer.ELLIPSE));
        g.setLocation(t, 100, 40);
        g.setSize(t, 40, 40);
        Edge e = g.createEdge(s, t);
        EdgeRealizer er = g.getRealizer(e);
        er.appendBend(30, 20);   // inside the source node
        er.appendBend(70, 60);

        // From the inner bend (30, 20) toward (70, 60) the slope is 1, so the line leaves the
        // box's right side x 40 at y 30.
        assertPoint(40, 30, (double[]) points(er).get(0));
        assertPoint(40, 30, new double[] {er.getSourceIntersection().getX(), er.getSourceIntersection().getY()});
        assertPoint(70, 60, (double[]) points(er).get(1));
        // the ellipse's leftmost point; the line stops the standard arrow's 12 before it
        assertPoint(100, 60, new double[] {er.getTargetIntersection().getX(), er.getTargetIntersection().getY()});
        // The last segment is horizontal at y 60, so 12 back from (100, 60) is (88, 60).
        assertPoint(88, 60, (double[]) points(er).get(2));
        // Three points: the border start, the outer bend and the shortened end; the inner bend is
        // not among them.
        assertEquals(3, points(er).size());
    }
}
