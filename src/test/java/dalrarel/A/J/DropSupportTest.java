/*
 * A two-node graph inside a 400 by 300 canvas receives two node drops built from an ellipse
 * template. The first drop at (120, 20) must add a node centred there that has its own realizer,
 * not the template, and that stays unconnected. After setMouseLocationEnabled(true), a second drop
 * at (100, 20) on the edge must split that edge in two.
 */
package dalrarel.A.J;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.Node;
import dalrarel.dropsupport.Canvas;
import dalrarel.dropsupport.Graph2D;
import dalrarel.dropsupport.NodeRealizer;
import dalrarel.dropsupport.ShapeNodeRealizer;

/** Node drops of the drop support, without a drag (a drop target needs a screen). */
class DropSupportTest {
    @Test
    void aDroppedNodeIsPlacedAtTheDropPointAndSplitsTheEdgeThereWhenSplittingIsOn() {
        Graph2D graph = new Graph2D();
        Node a = graph.createNode();
        graph.getRealizer(a).setFrame(0, 0, 40, 40);
        Node b = graph.createNode();
        graph.getRealizer(b).setFrame(200, 0, 40, 40);
        Edge ab = graph.createEdge(a, b);
        Canvas view = new Canvas(graph);
        view.setSize(400, 300);
        NodeRealizer template = new ShapeNodeRealizer(ShapeNodeRealizer.ELLIPSE);
        template.setSize(20, 20);
        j support = new j();

        assertTrue(support.dropNode(view, template, 120, 20));
        Node dropped = graph.lastNode();
        assertEquals(120, graph.getRealizer(dropped).getCenterX(), 1e-9);
        assertEquals(20, graph.getRealizer(dropped).getCenterY(), 1e-9);
        assertEquals(1, graph.edgeCount());
        // Degree 0 matters: (120, 20) already lies on the edge line y 20 between the centres (20,
        // 20) and (220, 20), yet no split happens while the flag is off.
        assertEquals(0, dropped.degree());
        assertNotSame(template, graph.getRealizer(dropped));

        support.setMouseLocationEnabled(true);
        assertTrue(support.dropNode(view, template, 100, 20));
        Node splitter = graph.lastNode();
        assertEquals(2, graph.edgeCount());
        // The split keeps the edge object ab and retargets it to the new node, then appends a new
        // last edge from that node to b.
        assertSame(splitter, ab.target());
        assertSame(splitter, graph.lastEdge().source());
        assertSame(b, graph.lastEdge().target());
    }
}
