/*
 * Checks two placement rules of the tree layouters. With ROTATE_90 set as edge routing,
 * TreeLayouter2 puts each child to the right of its parent. The default TreeLayouter centres each
 * parent over its children and packs sibling subtrees by their outlines, so a subtree that is
 * wider in a lower row does not push its sibling apart.
 */
package dalrarel.layout.label;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.collections.Node;
import dalrarel.lib.layout.DefaultLayoutGraph;

class TreeLayoutRulesTest {
    private final DefaultLayoutGraph graph = new DefaultLayoutGraph();

    private Node node(double w, double h) {
        Node n = graph.createNode();
        graph.setSize(n, w, h);
        return n;
    }

    @Test
    void aTurnedOrientationPutsTheChildrenRightOfTheirParent() {
        Node r = node(40, 30);
        Node a = node(30, 30);
        Node b = node(30, 30);
        Node c = node(30, 30);
        graph.createEdge(r, a);
        graph.createEdge(r, b);
        graph.createEdge(a, c);
        TreeLayouter2 layouter = new TreeLayouter2();
        layouter.setEdgeRouting(AbstractLabelPlacer.Matrix.ROTATE_90);
        layouter.doLayout(graph);
        // r is 40 wide and the children start 40 past its right side, so a sits 80 right of r's
        // left edge; c likewise starts 40 past a's 30-wide box.
        assertEquals(graph.getX(r) + 40 + 40, graph.getX(a), 1e-9);
        assertEquals(graph.getX(a), graph.getX(b), 1e-9);
        assertEquals(graph.getX(a) + 30 + 40, graph.getX(c), 1e-9);
        // The siblings are stacked vertically here, so the gap between them is the distance
        // between their tops minus one height of 30, which must be 20.
        assertEquals(20, Math.abs(graph.getY(a) - graph.getY(b)) - 30, 1e-9);
        // c is a's only child, so centring a over its children puts c level with a.
        assertEquals(graph.getCenterY(a), graph.getCenterY(c), 1e-9);
    }

    @Test
    void theParentIsCentredOverItsChildrenWhichPackAlongTheOutlines() {
        Node r = node(40, 30);
        Node a = node(20, 20);
        Node b = node(20, 20);
        Node a1 = node(60, 20);
        Node a2 = node(60, 20);
        graph.createEdge(r, a);
        graph.createEdge(r, b);
        graph.createEdge(a, a1);
        graph.createEdge(a, a2);
        new TreeLayouter().doLayout(graph);
        assertEquals((graph.getCenterX(a) + graph.getCenterX(b)) / 2, graph.getCenterX(r), 1e-9);
        assertEquals((graph.getCenterX(a1) + graph.getCenterX(a2)) / 2, graph.getCenterX(a), 1e-9);
        // a1 and a2 are 60 wide and keep a 20 gap, so a2 starts 80 after a1.
        assertEquals(graph.getX(a1) + 60 + 20, graph.getX(a2), 1e-9);
        // b keeps 20 from a although a's children reach further right, one row lower
        assertEquals(graph.getX(a) + 20 + 20, graph.getX(b), 1e-9);
        // This shows that a2 really reaches past b's right side, so b's position comes from
        // packing by rows and not from there being no overlap.
        assertTrue(graph.getX(a2) + 60 > graph.getX(b) + 20);
    }
}
