package dalrarel.dropsupport;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.A.J.Locator;
import dalrarel.A.J.RA;
import dalrarel.graph.geom.Point2;

class PortTest {
    static void assertPoint(double x, double y, Point2D p) {
        assertEquals(x, p.getX(), 1e-3);
        assertEquals(y, p.getY(), 1e-3);
    }

    @Test
    void edgeEndsLieAtTheirPortOffsetsFromTheNodeCentre() {
        Graph2D g = new Graph2D();
        Node s = g.createNode();
        g.setSize(s, 40, 40);
        Node t = g.createNode();
        g.setLocation(t, 100, 0);
        g.setSize(t, 40, 40);
        Edge e = g.createEdge(s, t);
        EdgeRealizer er = g.getRealizer(e);

        // an edge port 10 below the centre (20, 20): the line to (120, 20) leaves the box at x 40
        er.setSourcePoint(new Point2(0, 10));
        // Centre y 20 plus the port's 10 gives 30.
        assertEquals(30, er.getSourcePort().getY(g.getRealizer(s)), 1e-9);
        // From (20, 30) toward (120, 20) the line drops 10 over 100, so at x 40 it is at 30 - 2 =
        // 28.
        assertPoint(40, 28, er.getSourceIntersection());

        // a node port at (40, 20): the edge takes its offset and starts at the port's 6 by 6 box
        RA port = new RA();
        g.getRealizer(s).addPort(port);
        port.setLocation(new Locator(20, 0));
        RA.applySource(port, er);
        assertEquals(new Point2(20, 0), er.getSourcePoint());
        // The port's box spans 37 to 43 in x; the edge leaves it at its right side.
        assertPoint(43, 20, er.getSourceIntersection());

        // moving the port moves the edge's end; moving the node carries both along
        port.setLocation(new Locator(0, 20));
        assertEquals(new Point2(0, 20), er.getSourcePoint());
        // Port centre (20, 40); toward (120, 20) the line drops 0.2 per unit, so at the box side x
        // 23 it is at 40 - 0.6 = 39.4.
        assertPoint(23, 39.4, er.getSourceIntersection());
        g.setLocation(s, 0, 10);
        // The node moved down 10, so the port is at (20, 50); toward (120, 20) the slope is -0.3,
        // and 50 - 0.9 = 49.1.
        assertPoint(23, 49.1, er.getSourceIntersection());
    }
}
