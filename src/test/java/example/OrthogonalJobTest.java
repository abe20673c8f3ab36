/*
 * Runs the orthogonal, orthogonal-grid and orthogonal-groups jobs and checks the geometry they
 * print. nodes and edges split the output into node boxes and edge polylines by the shape of each
 * line. The assert helpers then check that nodes do not overlap, that every edge piece is
 * horizontal or vertical, that no two edges share an end or run along the same stretch, and, for
 * the grid job, that node centres are multiples of the grid and that no piece runs through a node.
 * Counting node and edge lines against the input lines makes sure each input line appears once in
 * the output.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OrthogonalJobTest {
    /**
     * A 3 x 3 grid graph whose widths alternate between 30 and 40.
     */
    private static final String[] GRID = {
        "node a 30 30", "node b 40 30", "node c 30 30", "node d 40 30", "node e 30 30", "node f 40 30",
        "node g 30 30", "node h 40 30", "node i 30 30",
        "edge a b", "edge b c", "edge d e", "edge e f", "edge g h", "edge h i",
        "edge a d", "edge d g", "edge b e", "edge e h", "edge c f", "edge f i"};

    /**
     * The complete graph on five nodes, which has all ten edges.
     */
    private static final String[] K5 = {
        "node 1 30 30", "node 2 30 30", "node 3 30 30", "node 4 30 30", "node 5 30 30",
        "edge 1 2", "edge 1 3", "edge 1 4", "edge 1 5", "edge 2 3",
        "edge 2 4", "edge 2 5", "edge 3 4", "edge 3 5", "edge 4 5"};

    /** A node of seven edges: some of its sides hold more than one edge end. */
    private static final String[] STAR = {
        "node c 40 40", "node l1 30 30", "node l2 30 30", "node l3 30 30", "node l4 30 30", "node l5 30 30",
        "node l6 30 30", "node l7 30 30",
        "edge c l1", "edge c l2", "edge c l3", "edge c l4", "edge c l5", "edge c l6", "edge c l7"};

    /** c with five edges: on a grid of 10 a node tied to it by a straight edge was left off the grid. */
    private static final String[] STAR5 = {
        "node c 40 40", "node l1 30 30", "node l2 30 30", "node l3 30 30", "node l4 30 30", "node l5 30 30",
        "edge c l1", "edge c l2", "edge c l3", "edge c l4", "edge c l5"};

    @Test
    void planarGridAndK5GetOrthogonalPathsAndSeparateNodes() throws IOException {
        for (String[] graph : new String[][] {GRID, K5, STAR}) {
            String out = MainTest.run("orthogonal", graph);
            Map nodes = nodes(out);
            List edges = edges(out);
            // Each node and edge input line must come back as exactly one recognised output line.
            assertEquals(graph.length, nodes.size() + edges.size(), out);
            assertNoOverlap(nodes, out);
            assertOrthogonal(edges, out);
            // every edge its own end, no two edges on one stretch
            assertApart(edges, out);
        }
    }

    @Test
    void gridJobPutsNodeCentresOnTheGrid() throws IOException {
        // the default grid 20 on the planar graph, a grid of 30 set by the job argument on K5
        // on the star (grid 25) and the five edges (grid 10) the core left nodes off the grid; no path may
        // then run back through a node
        Object[][] runs = {{GRID, new String[] {"orthogonal-grid"}, 20.0}, {K5, new String[] {"orthogonal-grid", "30"}, 30.0},
            {STAR, new String[] {"orthogonal-grid", "25"}, 25.0}, {STAR5, new String[] {"orthogonal-grid", "10"}, 10.0}};
        for (Object[] run : runs) {
            String out = MainTest.runArgs((String[]) run[1], (String[]) run[0]);
            double grid = ((Double) run[2]).doubleValue();
            Map nodes = nodes(out);
            assertEquals(((String[]) run[0]).length, nodes.size() + edges(out).size(), out);
            for (Object box : nodes.values()) {
                double[] b = (double[]) box;
                // IEEEremainder is zero only when the centre is a multiple of the grid. For
                // example, a centre of 45 on a grid of 30 leaves -15 and fails.
                assertEquals(0, Math.IEEEremainder(b[0] + b[2] / 2, grid), 1e-6, out);
                assertEquals(0, Math.IEEEremainder(b[1] + b[3] / 2, grid), 1e-6, out);
            }
            assertNoOverlap(nodes, out);
            assertOrthogonal(edges(out), out);
            assertThroughNoNode(nodes, edges(out), out);
        }
    }

    @Test
    void groupBoxHoldsItsMembersAndPathsStayOrthogonal() throws IOException {
        String out = MainTest.run("orthogonal-groups", "node g 10 10", "node a 30 30", "node b 30 30",
                "node c 30 30", "node x 40 30", "node y 40 30", "group g a b c",
                "edge a b", "edge b c", "edge c a", "edge x a", "edge c y", "edge x y", "edge y g");
        Map nodes = nodes(out);
        // The group's box must hold the box of every member.
        double[] g = (double[]) nodes.get("g");
        for (String member : new String[] {"a", "b", "c"}) {
            double[] m = (double[]) nodes.get(member);
            assertTrue(g[0] <= m[0] && g[1] <= m[1] && m[0] + m[2] <= g[0] + g[2] && m[1] + m[3] <= g[1] + g[3], out);
        }
        // g is left out of the overlap check because it contains its members.
        nodes.remove("g");
        assertNoOverlap(nodes, out);
        assertOrthogonal(edges(out), out);
        assertApart(edges(out), out);
        // x, no member, lies outside the box
        out = MainTest.run("orthogonal-groups", "node g 10 10", "node a 30 30", "node b 40 30", "node x 30 20",
                "group g a b", "edge a x", "edge x b");
        nodes = nodes(out);
        // Without its members, only g and x remain, and they must not overlap, so x lies outside
        // the group box.
        nodes.remove("a");
        nodes.remove("b");
        assertEquals(2, nodes.size(), out);
        assertNoOverlap(nodes, out);
        assertOrthogonal(edges(out), out);
    }

    /** id to {x, y, width, height} of every node line of the output. */
    private static Map nodes(String out) {
        Map nodes = new LinkedHashMap();
        for (String line : out.split("\n")) {
            String[] f = line.trim().split(" ");
            // A node line has five fields with no comma in the third, as in "a 0 0 30 30". An edge
            // line carries an "x,y" point from its third field on.
            if (f.length == 5 && f[2].indexOf(',') < 0) {
                nodes.put(f[0], new double[] {d(f[1]), d(f[2]), d(f[3]), d(f[4])});
            }
        }
        return nodes;
    }

    /** The points of every edge line of the output, as {x, y} pairs. */
    private static List edges(String out) {
        List edges = new ArrayList();
        for (String line : out.split("\n")) {
            String[] f = line.trim().split(" ");
            // From the third field on, each field is one "x,y" point of the path.
            if (f.length > 2 && f[2].indexOf(',') > 0) {
                double[][] p = new double[f.length - 2][];
                for (int i = 2; i < f.length; i++) {
                    String[] xy = f[i].split(",");
                    p[i - 2] = new double[] {d(xy[0]), d(xy[1])};
                }
                edges.add(p);
            }
        }
        return edges;
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static void assertNoOverlap(Map nodes, String out) {
        Object[] boxes = nodes.values().toArray();
        for (int i = 0; i < boxes.length; i++) {
            for (int j = i + 1; j < boxes.length; j++) {
                double[] a = (double[]) boxes[i];
                double[] b = (double[]) boxes[j];
                boolean overlap = a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
                assertFalse(overlap, out);
            }
        }
    }

    /** No two paths share an end point or run along one stretch. */
    private static void assertApart(List edges, String out) {
        // Compares each pair of edges once, every piece of one against every piece of the other.
        for (int a = 0; a < edges.size(); a++) {
            for (int b = a + 1; b < edges.size(); b++) {
                double[][] p = (double[][]) edges.get(a);
                double[][] q = (double[][]) edges.get(b);
                for (int i = 1; i < p.length; i++) {
                    for (int j = 1; j < q.length; j++) {
                        for (int k = 0; k < 2; k++) {
                            // both pieces on one line across axis k, overlapping along it
                            boolean line = same(p[i - 1][k], p[i][k]) && same(q[j - 1][k], q[j][k]) && same(p[i][k], q[j][k]);
                            double from = Math.max(Math.min(p[i - 1][1 - k], p[i][1 - k]), Math.min(q[j - 1][1 - k], q[j][1 - k]));
                            double to = Math.min(Math.max(p[i - 1][1 - k], p[i][1 - k]), Math.max(q[j - 1][1 - k], q[j][1 - k]));
                            // from and to bound the shared range along the other axis. A common
                            // length above 1e-6 fails, while meeting at a single point passes.
                            assertFalse(line && to - from > 1e-6, out);
                        }
                    }
                }
                // Stepping by p.length - 1 visits only the first and last points, the ends of the
                // path.
                for (int e = 0; e < p.length; e += p.length - 1) {
                    for (int f = 0; f < q.length; f += q.length - 1) {
                        assertFalse(same(p[e][0], q[f][0]) && same(p[e][1], q[f][1]), out);
                    }
                }
            }
        }
    }

    /** No piece of a path enters the inside of a node box, its end nodes included. */
    private static void assertThroughNoNode(Map nodes, List edges, String out) {
        for (int k = 0; k < edges.size(); k++) {
            double[][] p = (double[][]) edges.get(k);
            for (int i = 1; i < p.length; i++) {
                for (Object box : nodes.values()) {
                    double[] b = (double[]) box;
                    // Fails when the piece's span overlaps the box shrunk by 1e-6 on each side in
                    // both x and y. A piece may run along a border or end on it, but not cross the
                    // inside.
                    assertFalse(Math.max(p[i - 1][0], p[i][0]) > b[0] + 1e-6 && Math.min(p[i - 1][0], p[i][0]) < b[0] + b[2] - 1e-6
                            && Math.max(p[i - 1][1], p[i][1]) > b[1] + 1e-6 && Math.min(p[i - 1][1], p[i][1]) < b[1] + b[3] - 1e-6, out);
                }
            }
        }
    }

    private static boolean same(double a, double b) {
        return Math.abs(a - b) < 1e-6;
    }

    private static void assertOrthogonal(List edges, String out) {
        for (int k = 0; k < edges.size(); k++) {
            double[][] p = (double[][]) edges.get(k);
            for (int i = 1; i < p.length; i++) {
                // Each piece must keep either x or y unchanged, within 1e-6.
                assertTrue(Math.abs(p[i][0] - p[i - 1][0]) < 1e-6 || Math.abs(p[i][1] - p[i - 1][1]) < 1e-6, out);
            }
        }
    }
}
