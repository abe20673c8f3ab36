/*
 * Routes four parallel edges between two nodes 40 high and checks where they leave s: at least 8
 * apart, with as much room above the first as below the last.
 */
package dalrarel.A.G.P.partition;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.lib.layout.DefaultLayoutGraph;
import org.junit.jupiter.api.Test;

class SegmentRouterTest {
    @Test
    void parallelSegmentsKeepTheMinimalDistanceAndShareTheRoomEvenly() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node s = PathSearchTest.node(g, 0, 0, 20, 40);
        Node t = PathSearchTest.node(g, 200, 0, 20, 40);
        Edge[] edges = new Edge[4];
        for (int i = 0; i < edges.length; i++) {
            edges[i] = g.createEdge(s, t);
        }
        GridConfigurable router = new GridConfigurable();
        router.getEdgeRoutingParameters().setMinimalEdgeToEdgeDistance(8);
        router.doLayout(g);
        double[] y = new double[edges.length];
        for (int i = 0; i < edges.length; i++) {
            y[i] = g.getPath(edges[i]).getPoints()[0].y;
        }
        Arrays.sort(y);
        for (int i = 1; i < y.length; i++) {
            assertTrue(y[i] - y[i - 1] >= 8 - 1e-9, Arrays.toString(y));
        }
        // First points at 8, 16, 24 and 32, for instance, pass with gaps of 8 and margins of 8 on
        // both sides; a set pushed towards one side of s fails.
        assertEquals(y[0] - 0, 40 - y[3], 1e-9);
    }
}
