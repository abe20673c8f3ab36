/*
 * Tests GraphHelper, GraphUtils and ComponentIndexer on small graphs. The checks cover directing a
 * tree from a chosen root, a minimum spanning tree by edge cost, reachability within a step limit,
 * and component indexing that treats edges as undirected.
 */
package dalrarel.shortestpath;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.collections.Edge;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeList;

class GraphHelperTest {
    @Test
    void directingATreeReversesOnlyTheEdgesThatPointToTheRoot() {
        GraphFlags g = new GraphFlags();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        g.createEdge(a, b);
        Edge cb = g.createEdge(c, b);
        // Both a→b and c→b point into b, so b has two incoming edges.
        assertFalse(GraphHelper.isRootedTree(g));
        // Rooting at a keeps a→b and reverses c→b; the returned list holds only the reversed edge.
        EdgeList reversed = GraphHelper.applyLayout(g, a);
        assertEquals(1, reversed.size());
        assertSame(cb, reversed.firstEdge());
        assertTrue(GraphHelper.isRootedTree(g));
        assertSame(a, GraphHelper.findRoot(g));
    }

    @Test
    void spanningTreeTakesTheCheapestEdgesWithoutCycles() {
        GraphFlags g = new GraphFlags();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), ca = g.createEdge(c, a);
        EdgeData cost = g.createEdgeMap();
        cost.setDouble(ab, 3);
        cost.setDouble(bc, 1);
        cost.setDouble(ca, 2);
        EdgeList tree = GraphUtils.minimumSpanningTree(g, cost);
        // Three nodes need 2 tree edges; bc (1) and ca (2) are the cheapest, so ab (3), which
        // would close the cycle, is left out.
        assertEquals(2, tree.size());
        assertFalse(tree.contains(ab));
    }

    @Test
    void reachableNodesStopAtTheStepLimitAndComponentsIgnoreDirection() {
        GraphFlags g = new GraphFlags();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
        g.createEdge(a, b);
        g.createEdge(b, c);
        g.createEdge(d, c);
        // One step from a reaches only b, giving 2 nodes with a itself; five steps reach a, b and
        // c but not d, since d→c points into c.
        assertEquals(2, GraphUtils.collectReachable(g, new NodeList(a), 1).size());
        assertEquals(3, GraphUtils.collectReachable(g, new NodeList(a), 5).size());
        int[] comp = new int[4];
        // With direction ignored, all four nodes connect through c, so there is one component.
        assertEquals(1, ComponentIndexer.indexComponents(g, comp));
        NodeList order = ComponentIndexer.orderNodes(g);
        order.reverse();
        // Once reversed, the order has a before b and b before c, following the edges.
        assertTrue(order.indexOf(a) < order.indexOf(b) && order.indexOf(b) < order.indexOf(c));
    }
}
