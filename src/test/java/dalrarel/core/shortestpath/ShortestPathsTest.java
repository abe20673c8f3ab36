/*
 * ShortestPaths.computeDistances is tried on three nodes whose edges each carry a minimal length
 * and a weight. Every target coordinate must be at least its source's plus the minimal length, and
 * the sum of weight times length must be least.
 */
package dalrarel.core.shortestpath;

import static org.junit.jupiter.api.Assertions.*;

import app.collections.Edge;
import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeMap;
import dalrarel.graph.util.DataMapFactory;
import org.junit.jupiter.api.Test;

class ShortestPathsTest {
    @Test
    void coordinatesMeetTheMinimalLengthsAtTheLeastWeightedLength() {
        GraphFlags g = new GraphFlags();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        EdgeData weight = DataMapFactory.createEdgeData();
        EdgeData min = DataMapFactory.createEdgeData();
        edge(g, a, b, 3, 1, min, weight);
        edge(g, a, c, 1, 1, min, weight);
        // Weight 4 makes any stretch of c -> b four times as costly, so c is pulled up to b.
        edge(g, c, b, 0, 4, min, weight);
        NodeMap d = DataMapFactory.createNodeMap();
        ShortestPaths.computeDistances(g, d, weight, min);
        // c moves from the longest-path place 1 up to b: cost 3 + 3 + 0 instead of 3 + 1 + 8
        assertEquals(0, d.getInt(a));
        assertEquals(3, d.getInt(b));
        assertEquals(3, d.getInt(c));
    }

    /**
     * Creates the edge s -> t and stores its minimal length in min and its weight in weight.
     */
    static void edge(GraphFlags g, Node s, Node t, int length, int w, EdgeData min, EdgeData weight) {
        Edge e = g.createEdge(s, t);
        min.setInt(e, length);
        weight.setInt(e, w);
    }
}
