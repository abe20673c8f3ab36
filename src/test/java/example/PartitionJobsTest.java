/*
 * Runs the self-loop, partition grid, compaction, partitions and multi-page jobs and checks their
 * printed geometry. Most checks read boxes and bands by line start with MainTest.values.
 * assertInCells checks the printed row and column bands against the cell lines of the input. The
 * multi-page tests parse the "page" lines to find which page each node is on, check that each page
 * fits the size given, and check that cut edges end in connector nodes on both pages.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The jobs of the partition grid, compaction, self-loop and multi-page layouts. */
class PartitionJobsTest {
    /** True when (x, y) lies in the box {x, y, w, h}, borders included. */
    static boolean inBox(double[] box, double x, double y) {
        // The 1e-9 tolerance makes a point on the border count as inside.
        return x >= box[0] - 1e-9 && x <= box[0] + box[2] + 1e-9 && y >= box[1] - 1e-9 && y <= box[1] + box[3] + 1e-9;
    }

    @Test
    void selfLoopsLeaveTheirNodeAndComeBackAroundIt() throws IOException {
        for (String mode : new String[] {"compact", "spread"}) {
            String out = MainTest.runArgs(new String[] {"self-loops", mode}, "node a 40 30", "node b 40 30",
                    "edge a b", "edge b b", "edge b b", "edge a a");
            for (String line : out.split("\n")) {
                if (line.startsWith("b b ") || line.startsWith("a a ")) {
                    // The first letter of the edge line names the node, whose box is read from its
                    // node line.
                    double[] box = MainTest.values(out, line.substring(0, 1));
                    double[] p = MainTest.values(out, line.substring(0, 3));
                    // At least eight numbers means at least four points: two ends and two bends.
                    assertTrue(p.length >= 8, line);
                    // Both ends must lie on the node's box; every point in between must lie
                    // outside it.
                    assertTrue(inBox(box, p[0], p[1]) && inBox(box, p[p.length - 2], p[p.length - 1]), line);
                    for (int i = 2; i < p.length - 2; i += 2) {
                        assertFalse(inBox(box, p[i], p[i + 1]), mode + ": bend inside the node: " + line);
                    }
                }
            }
            // The second loop of b must not take the same path as the first, so their first x
            // values differ.
            assertNotEquals(MainTest.values(out, "b b")[0], valuesAfter(out, "b b")[0], "two loops, two paths");
        }
    }

    /** The numbers of the second output line that starts with the given words. */
    static double[] valuesAfter(String output, String start) {
        int i = output.indexOf("\n" + start + " ");
        // Starts the search just past the first match, after its newline and its start words, so
        // values finds the next line with that start.
        return MainTest.values(output.substring(i + 1 + start.length()), start);
    }

    /**
     * Each cell line gives a node, its row and its column. a and e share cell (0,0), and c is
     * wider and taller than the rest.
     */
    static final String[] GRID = {"node a 40 30", "node b 40 30", "node c 60 40", "node d 30 30", "node e 30 30",
            "edge a b", "edge b c", "edge c d", "edge a e", "edge e d",
            "cell a 0 0", "cell b 0 1", "cell c 1 1", "cell d 1 0", "cell e 0 0"};

    /** Every node of a cell line lies in its row and column; rows and columns follow each other. */
    static void assertInCells(String out, String[] lines) {
        for (String kind : new String[] {"row", "column"}) {
            double end = -Double.MAX_VALUE;
            for (int i = 0; i < 2; i++) {
                // A row or column line gives its start and size. Each band must begin no earlier
                // than the previous one ends, within 1e-6.
                double[] band = MainTest.values(out, kind + " " + i);
                assertTrue(band[0] >= end - 1e-6, kind + " " + i + " overlaps the one before");
                end = band[0] + band[1];
            }
        }
        for (String line : lines) {
            if (line.startsWith("cell ")) {
                String[] f = line.split(" ");
                double[] n = MainTest.values(out, f[1]);
                double[] row = MainTest.values(out, "row " + f[2]);
                double[] column = MainTest.values(out, "column " + f[3]);
                // The node must lie within its row's y range and its column's x range.
                assertTrue(n[1] >= row[0] - 1e-6 && n[1] + n[3] <= row[0] + row[1] + 1e-6, f[1] + " outside row " + f[2]);
                assertTrue(n[0] >= column[0] - 1e-6 && n[0] + n[2] <= column[0] + column[1] + 1e-6,
                        f[1] + " outside column " + f[3]);
            }
        }
    }

    @Test
    void partitionGridKeepsEveryNodeInItsCell() throws IOException {
        assertInCells(MainTest.run("partition-grid", GRID), GRID);
        // The "organic" argument runs the partition grid job a second way; the cells must hold in
        // both.
        assertInCells(MainTest.runArgs(new String[] {"partition-grid", "organic"}, GRID), GRID);
    }

    @Test
    void compactionEndsWithTheNodesOfACellInsideIt() throws IOException {
        // Four more lines: two nodes and their cell lines.
        String[] lines = java.util.Arrays.copyOf(GRID, GRID.length + 4);
        // two more nodes in the crowded cell (0, 0), all of them at one spot to start with
        lines[GRID.length] = "node f 50 20";
        lines[GRID.length + 1] = "node g 20 50";
        lines[GRID.length + 2] = "cell f 0 0";
        lines[GRID.length + 3] = "cell g 0 0";
        String out = MainTest.run("compaction", lines);
        assertInCells(out, lines);
        double[] a = MainTest.values(out, "a");
        double[] f = MainTest.values(out, "f");
        // a, f and g all start at the same spot, so a and f may not end with the same corner.
        assertFalse(a[0] == f[0] && a[1] == f[1], "nodes on one spot are pushed apart");
        // the nodes of column 0 all end left of 0: the column still takes them in
        String[] left = {"node a 135 45", "node b 69 55", "node c 125 18", "node d 18 44", "node e 31 42",
            "edge a b", "edge a d", "edge d a", "cell a 1 3", "cell b 1 0", "cell c 1 2", "cell d 1 0", "cell e 1 0"};
        out = MainTest.run("compaction", left);
        assertTrue(MainTest.values(out, "b")[0] < 0, out);
        assertInCells(out, left);
    }

    @Test
    void partitionsStandSideBySideSpacingApart() throws IOException {
        String out = MainTest.runArgs(new String[] {"partitions", "25"}, "node p 10 10", "node q 10 10",
                "node a 40 30", "node b 40 30", "node c 40 30", "node d 40 30", "node x 30 30",
                "edge a b", "edge c d", "edge b c", "edge x a", "group p a b", "group q c d");
        double[] p = MainTest.values(out, "p");
        double[] q = MainTest.values(out, "q");
        // q's left side lies exactly 25, the job argument, right of p's right side, and the two
        // tops line up.
        assertEquals(25, q[0] - (p[0] + p[2]), 1e-6);
        assertEquals(p[1], q[1], 1e-6);
        for (String member : new String[] {"a", "b"}) {
            double[] m = MainTest.values(out, member);
            assertTrue(m[0] >= p[0] && m[0] + m[2] <= p[0] + p[2] && m[1] >= p[1] && m[1] + m[3] <= p[1] + p[3], member);
        }
        double[] x = MainTest.values(out, "x");
        // x is connected to a but belongs to no group, and it must end left of p's box.
        assertTrue(x[0] + x[2] <= p[0], "a node outside the groups stays outside their boxes");
    }

    @Test
    void multipageSplitsIntoPagesThatFitWithConnectorsAtTheCuts() throws IOException {
        String[] edges = {"a b", "a c", "b d", "c d", "d e", "e f", "e g", "f h", "g h", "h a"};
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (String n : "abcdefgh".split("")) {
            lines.add("node " + n + " 60 40");
        }
        for (String e : edges) {
            lines.add("edge " + e);
        }
        // Eight 60 x 40 nodes and ten edges on pages of at most 200 x 200.
        String out = MainTest.runArgs(new String[] {"multipage", "200", "200"}, lines.toArray(new String[0]));
        java.util.Map<String, Integer> pageOf = new java.util.HashMap<>();
        java.util.Set<String> pageEdges = new java.util.HashSet<>();
        int pages = 0;
        for (String line : out.split("\n")) {
            String[] f = line.split(" ");
            if (!f[0].equals("page")) {
                continue;
            }
            // "page N w h" gives a page's size. "page N edge u v" gives an edge on page N. A third
            // field of one letter is a node on that page.
            if (f.length == 4) {
                pages++;
                assertTrue(Double.parseDouble(f[2]) <= 200 && Double.parseDouble(f[3]) <= 200, line);
            } else if (f[2].equals("edge")) {
                pageEdges.add(f[1] + " " + f[3] + " " + f[4]);
            } else if (f[2].length() == 1) {
                // put returns the earlier page when a node is listed twice, so anything other than
                // null fails.
                assertNull(pageOf.put(f[2], Integer.valueOf(f[1])), f[2] + " is on two pages");
            }
        }
        assertTrue(pages > 1);
        assertEquals(8, pageOf.size(), "every node is on a page");
        for (String e : edges) {
            String a = e.substring(0, 1);
            String b = e.substring(2);
            int p = pageOf.get(a);
            int q = pageOf.get(b);
            // An edge with both ends on one page must be drawn there as it is.
            if (p == q) {
                assertTrue(pageEdges.contains(p + " " + e), e);
            } else {
                // A cut edge ends on a's page at connector-b and starts on b's page at
                // connector-a.
                assertTrue(pageEdges.contains(p + " " + a + " connector-" + b), e + " on the page of " + a);
                assertTrue(pageEdges.contains(q + " connector-" + a + " " + b), e + " on the page of " + b);
            }
        }
    }

    @Test
    void multipageKeepsEdgeDirectionsAtSplitNodesAndRunsWithGroups() throws IOException {
        String[] graph = {"node a 30 30", "node b 30 30", "node c 30 30", "node g 30 30", "edge a b", "edge b c"};
        for (String last : new String[] {"", "group g a b"}) {
            String[] lines = java.util.Arrays.copyOf(graph, graph.length + 1);
            // The first run adds an empty line and the second adds a group of a and b, so the job
            // runs with and without groups.
            lines[graph.length] = last;
            String out = MainTest.runArgs(new String[] {"multipage", "100", "100"}, lines);
            assertTrue(out.contains("page 1 "), out);
            for (String line : out.split("\n")) {
                // Dropping the connector- and cluster- prefixes leaves plain node names. Every
                // input edge runs from the earlier letter to the later one, so each edge line on a
                // page must keep that order.
                String[] f = line.replaceAll("(connector|cluster)-", "").split(" ");
                if (line.startsWith("page ") && f[2].equals("edge") && f[3].length() == 1 && f[4].length() == 1) {
                    assertTrue(f[3].compareTo(f[4]) < 0, line + " runs the way of its input edge");
                }
            }
        }
    }
}
