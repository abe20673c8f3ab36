/*
 * A 4-ring and a 6-ring are joined by one bridge edge, and TreeOrderer runs on them in simple
 * mode. The root group must hold the five non-cut vertices of the larger ring, and the orderer
 * must form a rooted tree whose root has no in-edges. After restoreGraph the graph must again hold
 * all 11 edges (4 + 6 + 1).
 */
package dalrarel.circular;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.collections.Node;
import app.collections.NodeList;
import dalrarel.lib.layout.DefaultLayoutGraph;
import dalrarel.shortestpath.GraphHelper;

class TreeOrdererTest {
    @Test
    void theRootIsTheLargestComponentAndTheTreeHangsFromIt() {
        DefaultLayoutGraph graph = new DefaultLayoutGraph();
        Node[] small = ring(graph, 4);
        Node[] large = ring(graph, 6);
        graph.createEdge(small[0], large[0]);
        TreeOrderer orderer = new TreeOrderer(graph);
        orderer.run(TreeOrderer.MODE_SIMPLE);
        // the cut vertices small[0] and large[0] are groups of their own
        NodeList root = orderer.getGroup(orderer.getRoot());
        // Five and not six, because large[0] carries the bridge.
        assertEquals(5, root.size());
        for (int i = 1; i < 6; i++) {
            assertTrue(root.contains(large[i]));
        }
        assertTrue(GraphHelper.isRootedTree(orderer));
        assertEquals(0, orderer.getRoot().inDegree());
        orderer.restoreGraph();
        assertEquals(11, graph.edgeCount());
    }

    /**
     * Creates n nodes linked into a directed cycle; (i + 1) % n closes the ring with the edge from
     * the last node back to the first.
     */
    private static Node[] ring(DefaultLayoutGraph graph, int n) {
        Node[] nodes = new Node[n];
        for (int i = 0; i < n; i++) {
            nodes[i] = graph.createNode();
        }
        for (int i = 0; i < n; i++) {
            graph.createEdge(nodes[i], nodes[(i + 1) % n]);
        }
        return nodes;
    }
}
