/*
 * Runs the organic, step-by-step organic, overlap-removal, orientation and group layout jobs on
 * small graphs and checks the boxes they print. Each test gets the output through MainTest.run or
 * runArgs and reads boxes with values. The shared helpers test for overlapping boxes, compare
 * centre distances between the two triangles, and check how far boxes move from their input
 * corners.
 */
package example;

import static example.MainTest.run;
import static example.MainTest.runArgs;
import static example.MainTest.values;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The organic, overlap, orientation and group jobs of the example. */
class OrganicJobsTest {
    /**
     * Two triangles, a b c and d e f, joined by the single edge c-d.
     */
    private static final String[] TRIANGLES = {"node a 30 30", "node b 30 30", "node c 30 30", "node d 30 30",
        "node e 30 30", "node f 30 30", "edge a b", "edge b c", "edge c a", "edge d e", "edge e f", "edge f d",
        "edge c d"};

    /**
     * a, b and c overlap each other, and so do d and e. For example, a spans x 0 to 40 and b
     * starts at 20, and their y ranges 0 to 30 and 10 to 40 also meet.
     */
    private static final String[] OVERLAPS = {"node a 40 30 0 0", "node b 40 30 20 10", "node c 40 30 30 25",
        "node d 30 30 100 0", "node e 30 30 110 10", "edge a d"};

    /** Fails if two of the named boxes overlap. */
    private static void assertNoOverlaps(String out, String... ids) {
        for (int i = 0; i < ids.length; i++) {
            for (int j = i + 1; j < ids.length; j++) {
                // The first line that starts with the id is read, which for these graphs is the
                // node line.
                double[] p = values(out, ids[i]);
                double[] q = values(out, ids[j]);
                // The comparisons are strict, so boxes that only share a side pass.
                boolean overlap = p[0] < q[0] + q[2] && q[0] < p[0] + p[2] && p[1] < q[1] + q[3] && q[1] < p[1] + p[3];
                assertFalse(overlap, ids[i] + " overlaps " + ids[j] + " in\n" + out);
            }
        }
    }

    private static double distance(String out, String u, String v) {
        double[] p = values(out, u);
        double[] q = values(out, v);
        // Centre to centre distance: each corner plus half the width and height, so a 30 x 30 box
        // at (0,0) has its centre at (15,15).
        return Math.hypot(p[0] + p[2] / 2 - q[0] - q[2] / 2, p[1] + p[3] / 2 - q[1] - q[3] / 2);
    }

    /** Each node is nearer to every node of its own triangle than to any node of the other. */
    private static void assertTrianglesApart(String out) {
        String[][] sides = {{"a", "b", "c"}, {"d", "e", "f"}};
        for (int s = 0; s < 2; s++) {
            for (String u : sides[s]) {
                // own starts at 0 and includes u's distance to itself, so it ends as the largest
                // distance to u's own triangle.
                double own = 0;
                double other = Double.MAX_VALUE;
                for (String v : sides[s]) {
                    own = Math.max(own, distance(out, u, v));
                }
                for (String v : sides[1 - s]) {
                    other = Math.min(other, distance(out, u, v));
                }
                // Strict: the farthest node of u's own triangle must be nearer than the nearest
                // node of the other triangle.
                assertTrue(own < other, u + ": " + own + " vs " + other + " in\n" + out);
            }
        }
    }

    @Test
    void organicSeparatesTheTrianglesWithoutOverlaps() throws IOException {
        String out = run("organic", TRIANGLES);
        assertNoOverlaps(out, "a", "b", "c", "d", "e", "f");
        assertTrianglesApart(out);
    }

    @Test
    void organicStepByStepSeparatesTheTrianglesWithoutOverlaps() throws IOException {
        String out = run("organic-interactive", TRIANGLES);
        assertNoOverlaps(out, "a", "b", "c", "d", "e", "f");
        assertTrianglesApart(out);
    }

    /** No overlaps are left, and every box stays within 60 of where it was. */
    private static void assertSpreadNearby(String out) {
        assertNoOverlaps(out, "a", "b", "c", "d", "e");
        // These are the input corners from OVERLAPS, in the same order as ids.
        double[][] start = {{0, 0}, {20, 10}, {30, 25}, {100, 0}, {110, 10}};
        String[] ids = {"a", "b", "c", "d", "e"};
        for (int i = 0; i < ids.length; i++) {
            double[] p = values(out, ids[i]);
            assertTrue(Math.hypot(p[0] - start[i][0], p[1] - start[i][1]) < 60, ids[i] + " moved far in\n" + out);
        }
    }

    @Test
    void shuffleSpreadsOverlappingBoxes() throws IOException {
        assertSpreadNearby(run("shuffle", OVERLAPS));
    }

    @Test
    void removeOverlapsSpreadsOverlappingBoxes() throws IOException {
        assertSpreadNearby(run("remove-overlaps", OVERLAPS));
    }

    @Test
    void removeOverlapsOnTheGridLeavesNoOverlaps() throws IOException {
        String[] lines = Arrays.copyOf(OVERLAPS, OVERLAPS.length + 1);
        // Adds a self-loop on c before the grid job runs.
        lines[OVERLAPS.length] = "edge c c";
        String out = run("remove-overlaps-grid", lines);
        assertNoOverlaps(out, "a", "b", "c", "d", "e");
        // the self-loop of the moved c moves with it once: its ends stay on c's centre
        double[] c = values(out, "c");
        // c is 40 x 30, so both points of the loop's edge line must sit at c's centre, corner plus
        // (20,15).
        assertArrayEquals(new double[] {c[0] + 20, c[1] + 15, c[0] + 20, c[1] + 15}, values(out, "c c"), 1e-9, out);
    }

    @Test
    void orientTurnsAndMirrorsTheCentres() throws IOException {
        String out = runArgs(new String[] {"orient", "90"}, "node a 20 20 0 0", "node b 20 20 100 0",
                "node c 20 20 0 60", "edge a b");
        // centres (10,10) (110,10) (10,70) turn about (60,40) to (90,-10) (90,90) (30,-10),
        // then mirror about x = 60, the middle of the turned graph
        assertArrayEquals(new double[] {20, -20, 20, 20}, values(out, "a"), 1e-9);
        // After the mirror, b's centre (90,90) maps to (30,90); minus half of 20 on each side
        // gives the box (20,80).
        assertArrayEquals(new double[] {20, 80, 20, 20}, values(out, "b"), 1e-9);
        // c's turned centre (30,-10) mirrors to (90,-10), giving the box (80,-20).
        assertArrayEquals(new double[] {80, -20, 20, 20}, values(out, "c"), 1e-9);
    }

    @Test
    void groupLayoutFitsEveryGroupAroundItsMembers() throws IOException {
        // g holds a, b and the group h, and h holds c and d, so h is nested inside g.
        String out = run("group-layout", "node top 30 30", "node g 60 60", "node h 60 60", "node a 30 30",
                "node b 30 30", "node c 30 30", "node d 30 30", "group g a b h", "group h c d", "edge top a",
                "edge a b", "edge b c", "edge c d");
        String[][] members = {{"g", "a", "b", "h"}, {"h", "c", "d"}};
        for (String[] m : members) {
            double[] group = values(out, m[0]);
            for (int i = 1; i < m.length; i++) {
                double[] n = values(out, m[i]);
                // Each member's box must lie inside its group's box, with a tolerance of 1e-9 on
                // every side.
                assertTrue(n[0] >= group[0] - 1e-9 && n[1] >= group[1] - 1e-9
                        && n[0] + n[2] <= group[0] + group[2] + 1e-9 && n[1] + n[3] <= group[1] + group[3] + 1e-9,
                        m[i] + " outside " + m[0] + " in\n" + out);
            }
        }
        // Only boxes at the same level are checked against each other: top beside g, and a, b and
        // h inside g.
        assertNoOverlaps(out, "top", "g");
        assertNoOverlaps(out, "a", "b", "h");
    }
}
