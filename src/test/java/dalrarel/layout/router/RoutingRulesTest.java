/*
 * Tests three routing rules. RoutingUtils.pointSide codes the side of a node on which a point
 * lies. BusConfig places a backbone at the median of the node centres when that line is free, and
 * otherwise twice the clearance away from the blocking nodes. OrthogonalEdgeRouter gives edges
 * that leave on one track separate tracks, ordered so that they do not cross.
 */
package dalrarel.layout.router;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeList;
import dalrarel.graph.geom.Point2;
import dalrarel.lib.layout.DefaultLayoutGraph;

class RoutingRulesTest {
    private static Node node(DefaultLayoutGraph g, double x, double y, double w, double h) {
        Node n = g.createNode();
        g.setSize(n, w, h);
        g.setLocation(n, x, y);
        return n;
    }

    @Test
    void pointSideTellsLeftAndRightBeforeTopAndBottom() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node n = node(g, 0, 0, 40, 30);
        // The node covers x 0..40 and y 0..30; the codes seen are 1 above, 2 below, 4 right and 8
        // left, and a point inside gets 15, the sum of all four.
        assertEquals(1, RoutingUtils.pointSide(g, n, new Point2(20, -5)));
        assertEquals(2, RoutingUtils.pointSide(g, n, new Point2(20, 35)));
        assertEquals(4, RoutingUtils.pointSide(g, n, new Point2(45, 15)));
        // beyond a corner the x test wins
        assertEquals(8, RoutingUtils.pointSide(g, n, new Point2(-5, -5)));
        assertEquals(15, RoutingUtils.pointSide(g, n, new Point2(20, 15)));
    }

    @Test
    void backboneLiesNearTheMedianAndTwoClearancesOffEveryNode() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        NodeList between = new NodeList();
        between.add(node(g, 0, 0, 40, 30));
        between.add(node(g, 200, 0, 40, 30));
        between.add(node(g, 60, 150, 40, 30));
        between.add(node(g, 260, 150, 40, 30));
        BusConfig config = new BusConfig(new BusRouter());
        config.setBusWidth(100);
        config.setRouteCount(1);
        List lines = config.createBackbones(g, between.nodes());
        PortInfo best = (PortInfo) lines.get(0);
        // the median of the centre heights 15, 15, 165, 165 is free
        assertTrue(best.isHorizontal());
        // The centre heights 15, 15, 165 and 165 give a median of 90, which lies between the rows
        // ending at 30 and starting at 150, so no node blocks it.
        assertEquals(90, best.getPosition(), 1e-9);
        assertFalse(best.isPenalized());
        // The backbone's node is as wide as the configured bus width of 100.
        assertEquals(100, g.getWidth(best.getNode()), 1e-9);
        // a row of nodes blocks its median: the line keeps twice the clearance (10) from the row
        DefaultLayoutGraph row = new DefaultLayoutGraph();
        NodeList nodes = new NodeList();
        for (int i = 0; i < 4; i++) {
            nodes.add(node(row, 100 * i, 0, 40, 30));
        }
        BusConfig.Candidate line = config.bestLine(row, nodes, true);
        // Every node covers y 0..30 with its centre at 15, so the median is blocked; -20 is the
        // row's top 0 minus 2 × 10.
        assertEquals(-20, line.line.getY1(), 1e-9);
    }

    @Test
    void endsOnOneTrackGetTracksInTheOrderTheirRoutesTurn() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node a = node(g, 0, 0, 100, 30);
        Node b = node(g, 0, 150, 30, 30);
        Node c = node(g, 70, 150, 30, 30);
        Edge ab = g.createEdge(a, b);
        Edge ac = g.createEdge(a, c);
        // both leave the bottom of a at x = 50 and run down on one track
        g.setPath(ab, Arrays.asList(new Point2[] {new Point2(50, 30), new Point2(50, 100), new Point2(15, 100), new Point2(15, 150)}));
        g.setPath(ac, Arrays.asList(new Point2[] {new Point2(50, 30), new Point2(50, 120), new Point2(85, 120), new Point2(85, 150)}));
        OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
        router.sightMargin = 5;
        router.addSightLines = true;
        router.doLayout(g);
        Point2[] p = g.getPath(ab).getPoints();
        Point2[] q = g.getPath(ac).getPoints();
        // the edge that turns left near the node gets the left track, so the two do not cross
        assertTrue(p[0].x < q[0].x, p[0] + " " + q[0]);
        // Each route still leaves straight down from y 30, now on its own track.
        assertEquals(p[0].x, p[1].x, 1e-9);
        assertEquals(q[0].x, q[1].x, 1e-9);
        assertEquals(30, p[0].y, 1e-9);
        assertEquals(30, q[0].y, 1e-9);
    }
}
