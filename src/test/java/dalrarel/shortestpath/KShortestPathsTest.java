/*
 * Checks the k shortest paths enumeration against brute force on 300 random acyclic graphs.
 * allLengths collects every s to t path length by exhaustive recursion, and these are sorted. Each
 * enumerated path is then walked edge by edge to check that it is connected, starts at s and ends
 * at t. The lengths of the enumerated paths must equal the first k sorted lengths, in order.
 */
package dalrarel.shortestpath;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import app.collections.Cursor2;
import app.collections.Edge;
import app.collections.EdgeData;
import app.collections.Node;
import app.collections.NodeList2;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.lib.layout.DefaultLayoutGraph;

class KShortestPathsTest {
    /** Adds the lengths of all paths from v to t. */
    static void allLengths(Node v, Node t, EdgeData w, double length, List out) {
        // When v is t a complete path ends here; the loop below still runs, but in these test
        // graphs t, the highest index, has no out-edges.
        if (v == t) {
            out.add(length);
        }
        // Each out-edge extends the path and adds its weight; this recursion ends only because the
        // graphs are acyclic.
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            allLengths(e.target(), t, w, length + w.getDouble(e), out);
        }
    }

    @Test
    void matchesAllPathsOfSmallAcyclicGraphsInOrder() {
        Random random = new Random(7);
        for (int round = 0; round < 300; round++) {
            DefaultLayoutGraph g = new DefaultLayoutGraph();
            // 3 to 8 nodes, as nextInt(6) gives 0 to 5.
            Node[] nodes = new Node[3 + random.nextInt(6)];
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = g.createNode();
            }
            EdgeData w = DataMapFactory.createEdgeMap();
            // Edges only go from a lower to a higher index, so the graph is acyclic and allLengths
            // terminates. Each pair gets an edge with probability 0.7 and a weight in [1, 21): 1
            // plus 0 to 19 plus a fraction.
            for (int i = 0; i < nodes.length; i++) {
                for (int j = i + 1; j < nodes.length; j++) {
                    if (random.nextDouble() < 0.7) {
                        w.setDouble(g.createEdge(nodes[i], nodes[j]), 1 + random.nextInt(20) + random.nextDouble());
                    }
                }
            }
            Node s = nodes[0];
            Node t = nodes[nodes.length - 1];
            List expected = new ArrayList();
            allLengths(s, t, w, 0, expected);
            Collections.sort(expected);
            // k runs from 1 to 30 and may exceed the number of paths; the expected list is then
            // cut to its own size.
            int k = 1 + random.nextInt(30);
            List got = new ArrayList();
            for (Cursor2 c = new KShortestPaths().enumerate(g, w, s, t, k).cursor(); c.ok(); c.next()) {
                double length = 0;
                Node at = s;
                for (Cursor2 d = ((NodeList2) c.current()).cursor(); d.ok(); d.next()) {
                    Edge e = (Edge) d.current();
                    // Each edge must start where the previous one ended, and the first at s.
                    assertSame(at, e.source());
                    at = e.target();
                    length += w.getDouble(e);
                }
                assertSame(t, at);
                got.add(length);
            }
            // The lengths are compared exactly: both sides add the same weights in path order from
            // 0.
            assertEquals(expected.subList(0, Math.min(k, expected.size())), got, "round " + round);
        }
    }
}
