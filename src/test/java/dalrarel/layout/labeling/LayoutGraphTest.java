/*
 * Tests how a LayoutGraph keeps geometry. Edge ends are stored relative to node centres, so they
 * follow a moved node. The bounding box covers both nodes and bends. GroupPlacer moves a set of
 * nodes together with the bends of edges that lie inside the set, and it computes a route that
 * ends on the node borders.
 */
package dalrarel.layout.labeling;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.Node;
import app.collections.NodeList;
import dalrarel.graph.geom.EdgePath;
import dalrarel.graph.geom.Point2;
import dalrarel.lib.layout.DefaultLayoutGraph;

class LayoutGraphTest {
    @Test
    void edgeEndsAreRelativeToTheNodeCentres() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node a = g.createNode();
        Node b = g.createNode();
        g.setLocation(a, 0, 0);
        g.setSize(a, 20, 10);
        g.setCenter(b, 100, 100);
        Edge e = g.createEdge(a, b);
        g.setSourcePointAbs(e, new Point2(20, 5));
        // a is 20 × 10 at the origin with centre (10, 5), so the absolute end (20, 5) is stored as
        // (10, 0) from the centre.
        assertEquals(new Point2(10, 0), g.getSourcePointRel(e));
        g.setLocation(a, 50, 50);
        // Moving a to (50, 50) puts its centre at (60, 55), and the stored offset then places the
        // end at (70, 55).
        assertEquals(new Point2(70, 55), g.getSourcePointAbs(e));
        g.getEdgeLayout(e).addPoint(100, 55);
        EdgePath path = g.getPath(e);
        // The path holds the source end, the one bend and the target end; b's end was never set,
        // so it lies at b's centre (100, 100).
        assertEquals(3, path.getPointCount());
        assertEquals(new Point2(100, 100), path.getLastPoint());
    }

    @Test
    void boundingBoxHoldsNodesAndBends() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node a = g.createNode();
        Node b = g.createNode();
        g.setLocation(b, 100, 0);
        g.getEdgeLayout(g.createEdge(a, b)).addPoint(50, -40);
        // Nodes are 30 × 30 here: a covers 0..30, b covers 100..130, and the bend adds y = -40, so
        // the box spans x 0..130 and y -40..30.
        assertEquals(new Rectangle(0, -40, 130, 70), g.getBoundingBox());
    }

    @Test
    void movingNodesTakesTheBendsOfEdgesBetweenThem() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        Edge inner = g.createEdge(a, b);
        Edge outer = g.createEdge(b, c);
        g.getEdgeLayout(inner).addPoint(10, 10);
        g.getEdgeLayout(outer).addPoint(20, 20);
        NodeList moved = new NodeList(a);
        moved.add(b);
        GroupPlacer.moveNodesAndEdges(g, moved.nodes(), 5, -5);
        assertEquals(5, g.getX(b), 1e-9);
        assertEquals(0, g.getX(c), 1e-9);
        assertEquals(new Point2(15, 5), g.getEdgeLayout(inner).getPoint(0));
        // outer joins b to c, which did not move, so its bend stays where it was.
        assertEquals(new Point2(20, 20), g.getEdgeLayout(outer).getPoint(0));
    }

    @Test
    void computedRouteStartsAndEndsAtTheNodeBorders() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node a = g.createNode(), b = g.createNode();
        g.setLocation(b, 100, 0);
        Edge e = g.createEdge(a, b);
        Point2[] route = GroupPlacer.computeRoute(g.getEdgeLayout(e), g.getNodeLayout(a), g.getNodeLayout(b), 0).getPoints();
        // a spans x 0..30 and b spans 100..130, both centred at y = 15, so the straight route
        // leaves a's right border and enters b's left border.
        assertEquals(new Point2(30, 15), route[0]);
        assertEquals(new Point2(100, 15), route[1]);
    }
}
