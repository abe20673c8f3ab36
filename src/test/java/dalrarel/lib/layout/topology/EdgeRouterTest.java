/*
 * Checks that the network EdgeRouter.createNetwork builds is a planar embedding in which crossings
 * appear as nodes marked by isCrossing. A 3 × 3 grid gets none, and K5 and K3,3 get one each.
 */
package dalrarel.lib.layout.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.graph.layout.orthogonal.network.ShapeNetwork;
import dalrarel.lib.layout.DefaultLayoutGraph;

class EdgeRouterTest {
    /** A planar graph is embedded without crossings, K5 and K3,3 with the one crossing they need. */
    @Test
    void planarGraphsGetNoCrossingAndK5AndK33OneEach() {
        // A 3 × 3 grid has 12 edges: 6 horizontal ones (c < 2) and 6 vertical ones (r < 2); node
        // 3r + c is the node in row r, column c.
        int[][] grid = new int[12][];
        int k = 0;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                if (c < 2) {
                    grid[k++] = new int[] {3 * r + c, 3 * r + c + 1};
                }
                if (r < 2) {
                    grid[k++] = new int[] {3 * r + c, 3 * r + c + 3};
                }
            }
        }
        assertEquals(0, crossings(9, grid));
        int[][] k5 = new int[10][];
        k = 0;
        for (int i = 0; i < 5; i++) {
            for (int j = i + 1; j < 5; j++) {
                k5[k++] = new int[] {i, j};
            }
        }
        // K5 has 5 · 4 / 2 = 10 edges and K3,3 has 3 · 3 = 9; neither can be drawn in the plane
        // without a crossing.
        assertEquals(1, crossings(5, k5));
        int[][] k33 = new int[9][];
        k = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 3; j < 6; j++) {
                k33[k++] = new int[] {i, j};
            }
        }
        assertEquals(1, crossings(6, k33));
    }

    /**
     * Builds a graph on n nodes from index pairs and counts the crossing nodes in the network's
     * graph; planarity is asserted before counting.
     */
    private static int crossings(int n, int[][] edges) {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node[] v = new Node[n];
        for (int i = 0; i < n; i++) {
            v[i] = g.createNode();
        }
        for (int i = 0; i < edges.length; i++) {
            g.createEdge(v[edges[i][0]], v[edges[i][1]]);
        }
        ShapeNetwork network = new EdgeRouter().createNetwork(g);
        assertTrue(network.getEmbedding().isPlanar());
        int count = 0;
        for (NodeCursor nc = network.getGraph().nodes(); nc.ok(); nc.next()) {
            count += network.isCrossing(nc.node()) ? 1 : 0;
        }
        return count;
    }
}
