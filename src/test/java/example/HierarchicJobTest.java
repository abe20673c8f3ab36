/*
 * Runs the hierarchic job and checks its layering. Nodes of one layer share a top y and do not
 * overlap horizontally, and the layers are stacked downward. Edges leave the bottom of their
 * source, enter the top of their target and never run up. The edge that closes a cycle is drawn
 * reversed. A second test checks that parallel edges and a two-cycle between two nodes all attach
 * to the sides of the nodes that face each other.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class HierarchicJobTest {
    @Test
    void layersAreBandsAndEdgesRunDownFromBottomToTop() throws IOException {
        String out = MainTest.run("hierarchic", "node a 40 30", "node b 40 30", "node c 40 30", "node d 40 30",
                "node e 40 30", "node f 40 30", "node g 40 30", "node h 40 30", "node i 40 30", "node j 40 30",
                "edge a b", "edge a c", "edge b d", "edge b f", "edge c e", "edge d f", "edge e g", "edge f h",
                "edge g i", "edge g j", "edge j e");
        // layers, top down: a | b c | d e | f g | h i j; b -> f spans two layers, j -> e closes the cycle
        String[][] layers = {{"a"}, {"b", "c"}, {"d", "e"}, {"f", "g"}, {"h", "i", "j"}};
        // Starts below any coordinate, so the first layer always passes the stacking check.
        double previousBottom = -Double.MAX_VALUE;
        for (String[] layer : layers) {
            double[] first = MainTest.values(out, layer[0]);
            for (String id : layer) {
                double[] n = MainTest.values(out, id);
                assertEquals(first[1], n[1], 1e-9, id + " is in the band of " + layer[0]);
                for (String other : layer) {
                    double[] m = MainTest.values(out, other);
                    // Overlap is tested on x only, since all nodes of the layer share one y band.
                    assertTrue(other.equals(id) || n[0] + n[2] <= m[0] || m[0] + m[2] <= n[0], id + " overlaps " + other);
                }
            }
            // Each layer's top, taken from its first node, must lie below the bottom of the layer
            // before it.
            assertTrue(first[1] > previousBottom, "layers are stacked downwards");
            previousBottom = first[1] + first[3];
        }
        String[] down = {"a b", "a c", "b d", "b f", "c e", "d f", "e g", "f h", "g i", "g j"};
        for (String edge : down) {
            double[] p = MainTest.values(out, edge);
            // The node ids are single letters, so the source is the first character and the target
            // starts at index 2.
            double[] s = MainTest.values(out, edge.substring(0, 1));
            double[] t = MainTest.values(out, edge.substring(2));
            // p[1] is the y of the first point and the last entry is the y of the final point.
            assertEquals(s[1] + s[3], p[1], 1e-9, edge + " leaves the bottom of its source");
            assertEquals(t[1], p[p.length - 1], 1e-9, edge + " enters the top of its target");
            // The odd indices hold y values. Each must be at least the one before it, within 1e-9,
            // because y grows downward.
            for (int i = 3; i < p.length; i += 2) {
                assertTrue(p[i] >= p[i - 2] - 1e-9, edge + " never runs up");
            }
        }
        // the reversed edge j -> e leaves the top of j and enters the bottom of e
        double[] je = MainTest.values(out, "j e");
        // j is in the bottom layer and e is above it, so the reversed edge starts at j's top and
        // ends at e's bottom.
        assertEquals(MainTest.values(out, "j")[1], je[1], 1e-9);
        double[] e = MainTest.values(out, "e");
        assertEquals(e[1] + e[3], je[je.length - 1], 1e-9);
    }

    @Test
    void copiesOfParallelEdgesAndTwoCyclesLeaveAndEnterTheirNodeSides() throws IOException {
        String out = MainTest.run("hierarchic", "node a 10 10", "node b 10 10", "edge a b", "edge a b", "edge b a",
                "edge b a");
        double[] a = MainTest.values(out, "a");
        double[] b = MainTest.values(out, "b");
        assertTrue(a[1] + a[3] < b[1], "a above b");
        int copies = 0;
        for (String line : out.split("\n")) {
            if (line.startsWith("a b ") || line.startsWith("b a ")) {
                copies++;
                // Each copy is parsed from its own line, keyed by its first three characters, "a
                // b" or "b a".
                double[] p = MainTest.values(line, line.substring(0, 3));
                // For a b the point on a is the first one, and for b a it is the last; the point
                // on b is the other end.
                int onA = line.startsWith("a") ? 0 : p.length - 2;
                int onB = p.length - 2 - onA;
                assertEquals(a[1] + a[3], p[onA + 1], 1e-9, line + ": on the bottom side of a");
                assertTrue(p[onA] >= a[0] - 1e-9 && p[onA] <= a[0] + a[2] + 1e-9, line + ": within the side of a");
                assertEquals(b[1], p[onB + 1], 1e-9, line + ": on the top side of b");
                assertTrue(p[onB] >= b[0] - 1e-9 && p[onB] <= b[0] + b[2] + 1e-9, line + ": within the side of b");
            }
        }
        // Two a b edges plus two b a edges make four lines.
        assertEquals(4, copies);
    }
}
