/*
 * Routes one edge between two 20 by 20 nodes past a tall node standing between them and checks the
 * three segments of the route.
 */
package dalrarel.A.G.P.partition;

import static org.junit.jupiter.api.Assertions.*;

import app.collections.Edge;
import app.collections.EdgeList;
import app.collections.Node;
import dalrarel.lib.layout.DefaultLayoutGraph;
import org.junit.jupiter.api.Test;

class PathSearchTest {
    @Test
    void findsTheShortestWayAroundOneObstacle() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node s = node(g, 0, 0, 20, 20);
        Node t = node(g, 200, 0, 20, 20);
        // The obstacle spans x 90 to 110 and y -10 to 90, so the straight way from s to t along y
        // 0 to 20 is blocked.
        node(g, 90, -10, 20, 100);
        Edge e = g.createEdge(s, t);
        PathSearch search = new PathSearch(new GridConfigurable(), g, new EdgeList(e));
        EdgeRoute route = search.route(e, new EdgeBucket());
        // up out of s, over the obstacle (grown by 10 to y -20) and down into t: 20 + 180 + 20
        assertEquals(3, route.segmentCount());
        // The first and last segments are bounded by the x-range of s, 0 to 20, and of t, 200 to
        // 220.
        assertEquals(new Interval(0, 20), route.segmentAt(0).getBounds());
        assertEquals(-20, route.segmentAt(1).getBounds().max(), 1e-9);
        assertEquals(new Interval(200, 220), route.segmentAt(2).getBounds());
        search.dispose();
    }

    static Node node(DefaultLayoutGraph g, double x, double y, double w, double h) {
        Node n = g.createNode();
        g.setSize(n, w, h);
        g.setLocation(n, x, y);
        return n;
    }
}
