package dalrarel.dropsupport;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.Node;

class EdgeHitTesterTest {
    @Test
    void aSegmentIsHitWithinFiveUnitsButNotNearTheNodeBorders() {
        Graph2D g = new Graph2D();
        Node s = g.createNode();
        g.setSize(s, 20, 20);
        Node t = g.createNode();
        g.setLocation(t, 200, 0);
        g.setSize(t, 20, 20);
        Edge e = g.createEdge(s, t);
        EdgeRealizer er = g.getRealizer(e);
        er.appendBend(110, 110);

        // segment 1 runs from (20, 20) to the bend (110, 110), segment 2 from the bend to (200, 20)
        assertTrue(er.contains(65 - 3.4, 65 + 3.4));     // 4.8 from segment 1
        assertFalse(er.contains(65 - 3.6, 65 + 3.6));    // 5.1 from it
        // (155, 65) satisfies x + y = 220, so it lies on the segment from (110, 110) to (200, 20),
        // the second one.
        assertEquals(2, new EdgeHitTester().locateSegment(er, er.bends, er.getPath(), 155, 65));
        // on the path, but within 5 of where it leaves the source node
        assertFalse(er.contains(23, 23));
    }
}
