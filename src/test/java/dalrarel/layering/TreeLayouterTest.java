/*
 * Checks that the tree layouter, run on the chain a→b→c plus a direct edge a→c, puts the three
 * nodes in separate layers from top to bottom. It also checks the route of the long edge: the
 * route runs from a's bottom border to c's top border, and it crosses the middle layer with a
 * vertical segment that lies left or right of b's box.
 */
package dalrarel.layering;

import static org.junit.jupiter.api.Assertions.*;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.graph.geom.Point2;
import dalrarel.lib.layout.DefaultLayoutGraph;
import org.junit.jupiter.api.Test;

class TreeLayouterTest {
    @Test
    void anEdgeOverTwoLayersPassesTheLayerBetweenBesideItsNode() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node a = g.createNode();
        Node b = g.createNode();
        Node c = g.createNode();
        g.createEdge(a, b);
        g.createEdge(b, c);
        Edge longEdge = g.createEdge(a, c);
        new TreeLayouter().doLayout(g);

        assertTrue(g.getY(a) + g.getHeight(a) < g.getY(b) && g.getY(b) + g.getHeight(b) < g.getY(c));
        Point2[] path = g.getPath(longEdge).getPoints();
        assertEquals(g.getY(a) + g.getHeight(a), path[0].y, 1e-9);
        assertEquals(g.getY(c), path[path.length - 1].y, 1e-9);
        boolean passes = false;
        for (int i = 1; i < path.length; i++) {
            // a segment that runs through b's band must stay clear of b's box
            double top = Math.max(Math.min(path[i - 1].y, path[i].y), g.getY(b));
            double bottom = Math.min(Math.max(path[i - 1].y, path[i].y), g.getY(b) + g.getHeight(b));
            // top and bottom clip the segment's y range to b's band, so top < bottom means they
            // share more than a point; a segment from y 10 to 60 against a band of 30..50 gives 30
            // < 50.
            if (top < bottom) {
                passes = true;
                assertTrue(path[i - 1].x == path[i].x, "vertical in the band");
                assertTrue(path[i].x < g.getX(b) || path[i].x > g.getX(b) + g.getWidth(b), "beside b");
            }
        }
        // Without this check, a path with no segment inside b's band would pass the loop without
        // any assertion running.
        assertTrue(passes);
    }
}
