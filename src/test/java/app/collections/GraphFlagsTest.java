/*
 * Tests of the graph structure: each case builds a few nodes and edges, changes them by removal,
 * hiding, reversal or sorting, and checks counts, dense indices and the order of the adjacency
 * lists, mostly compared as strings made by order().
 */
package app.collections;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import dalrarel.graph.util.GroupHider;

class GraphFlagsTest {
    /**
     * Writes each edge as its source index followed by its target index, separated by single
     * spaces, so an edge from node 0 to node 2 reads "02"; the strings stay unambiguous only while
     * indices have one digit.
     */
    private static String order(EdgeCursor ec) {
        StringBuilder sb = new StringBuilder();
        for (; ec.ok(); ec.next()) {
            sb.append(ec.edge().source().index()).append(ec.edge().target().index()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void adjacencyKeepsCreationOrderAndOutEdgesComeFirst() {
        GraphFlags g = new GraphFlags();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        g.createEdge(a, b);
        g.createEdge(c, a);
        g.createEdge(a, c);
        // The out-edges of a, 01 and 02 in creation order, come before its in-edge 20, though c to
        // a was made second.
        assertEquals("01 02 20", order(a.edges()));
        assertEquals("01 02", order(a.outEdges()));
        assertEquals(2, a.outDegree());
        assertEquals(1, a.inDegree());
        assertSame(a.lastOutEdge(), a.edgeTo(c));
        assertNull(b.edgeTo(c));
    }

    @Test
    void removingANodeRemovesItsEdgesAndKeepsIndicesDense() {
        GraphFlags g = new GraphFlags();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        Edge ab = g.createEdge(a, b);
        Edge bc = g.createEdge(b, c);
        Edge ca = g.createEdge(c, a);
        // Removing b takes ab and bc with it; only ca stays, and c moves down from index 2 to 1.
        g.removeNode(b);
        assertEquals(2, g.nodeCount());
        assertEquals(1, g.edgeCount());
        assertNull(ab.getGraph());
        assertNull(bc.getGraph());
        assertEquals(1, c.index());
        assertEquals(0, ca.index());
        assertEquals(0, a.outDegree());
        assertEquals(0, c.inDegree());
    }

    @Test
    void cursorMovesOnWhenItsCurrentNodeIsRemoved() {
        GraphFlags g = new GraphFlags();
        for (int i = 0; i < 4; i++) {
            g.createNode();
        }
        int seen = 0;
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            // Each node is removed while the cursor stands on it, yet next() still reaches the
            // following node, so all four are counted.
            g.removeNode(nc.node());
            seen++;
        }
        assertEquals(4, seen);
        assertTrue(g.isEmpty());
    }

    @Test
    void hiddenNodesAndEdgesComeBackInOrder() {
        GraphFlags g = new GraphFlags();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        g.createEdge(a, b);
        g.createEdge(b, c);
        GroupHider hider = new GroupHider(g);
        hider.hideNode(b);
        assertEquals(0, g.edgeCount());
        assertEquals(1, c.index());
        // b comes back with index 2, and the edges come back with b to c first, then a to b, which
        // order() writes as "21 02".
        hider.unhideAll();
        assertEquals(3, g.nodeCount());
        assertEquals(2, g.edgeCount());
        assertEquals(2, b.index());
        assertEquals("21 02", order(g.edges()));
        assertSame(b, a.firstOutEdge().target());
        assertSame(c, b.firstOutEdge().target());
    }

    @Test
    void reversingAnEdgeMovesItBetweenTheAdjacencyLists() {
        GraphFlags g = new GraphFlags();
        Node a = g.createNode(), b = g.createNode();
        Edge e = g.createEdge(a, b);
        g.reverseEdge(e);
        assertSame(b, e.source());
        assertSame(a, e.target());
        assertEquals(0, a.outDegree());
        assertSame(e, b.firstOutEdge());
        assertSame(e, a.firstInEdge());
    }

    @Test
    void sortEdgesOrdersEachNodesOutEdges() {
        GraphFlags g = new GraphFlags();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
        g.createEdge(a, d);
        g.createEdge(a, b);
        g.createEdge(a, c);
        // The comparator orders edges by target index, so a's out-edges, made towards d, b and c,
        // end up as b, c, d.
        g.sortEdges(null, (x, y) -> ((Edge) x).target().index() - ((Edge) y).target().index());
        assertEquals("01 02 03", order(a.outEdges()));
        EdgeCursor ec = a.cyclicEdges(a.lastOutEdge());
        // Stepping cyclically from the last out-edge, a to d, wraps around to the first, a to b.
        ec.cyclicNext();
        assertSame(b, ec.edge().target());
    }
}
