/*
 * Runs the edge-router job on small fixed graphs and inspects the printed paths. Plain routing
 * must give only axis-parallel segments, while the polyline option must give at least one slanted
 * segment. No segment may enter a box other than its own end nodes' boxes, and two edges into one
 * node must not end at the same point. slantedSegments treats every output line whose third field
 * holds a comma as a path, and uses crosses for the box test.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class EdgeRouterJobTest {
    /**
     * Four 30 by 30 nodes at the corners and m, 80 by 60, spanning x 75 to 155 and y 60 to 120. A
     * straight line from a to d would cross m, so the router has to go around it.
     */
    static final String[] GRAPH = {"node a 30 30 0 0", "node b 30 30 200 0", "node c 30 30 0 160",
        "node d 30 30 200 160", "node m 80 60 75 60", "edge a d", "edge c b", "edge a b", "edge m d"};

    @Test
    void pathsAvoidTheOtherBoxesAndAreOrthogonalOrCutDiagonally() throws IOException {
        String plain = MainTest.run("edge-router", GRAPH);
        String polyline = MainTest.runArgs(new String[] {"edge-router", "polyline"}, GRAPH);
        assertEquals(0, slantedSegments(plain));
        assertTrue(slantedSegments(polyline) > 0);
    }

    @Test
    void twoEdgesIntoOneNodeDoNotShareItsCorner() throws IOException {
        // the edges from v1 and v8 must not both end at one corner of v0, on one line into it
        String out = MainTest.run("edge-router", "node v0 60 20 310 480", "node v1 40 20 0 90", "node v2 60 30 200 490",
                "node v3 30 30 310 120", "node v5 60 20 120 360", "node v8 40 30 50 230", "edge v1 v0", "edge v3 v5",
                "edge v8 v0");
        double[] a = MainTest.values(out, "v1 v0");
        double[] b = MainTest.values(out, "v8 v0");
        // The last two values of each path are its final point, the one on v0.
        assertFalse(a[a.length - 2] == b[b.length - 2] && a[a.length - 1] == b[b.length - 1], out);
    }

    /** Counts the slanted segments of the paths; fails if a path enters a box that is not its end's. */
    static int slantedSegments(String out) {
        String[] ids = {"a", "b", "c", "d", "m"};
        int slanted = 0;
        for (String line : out.split("\n")) {
            String[] f = line.split(" ");
            // Only lines whose third field contains a comma are read as paths; all other lines are
            // skipped.
            if (f.length < 3 || !f[2].contains(",")) {
                continue;
            }
            double[] p = MainTest.values(out, f[0] + " " + f[1]);
            // Walks consecutive point pairs; a segment is slanted when both its x and its y
            // change.
            for (int i = 0; i + 3 < p.length; i += 2) {
                if (p[i] != p[i + 2] && p[i + 1] != p[i + 3]) {
                    slanted++;
                }
                for (String id : ids) {
                    // The edge's own end boxes are exempt, because paths start and end on them.
                    if (!id.equals(f[0]) && !id.equals(f[1])) {
                        assertFalse(crosses(p[i], p[i + 1], p[i + 2], p[i + 3], MainTest.values(out, id)), line);
                    }
                }
            }
        }
        return slanted;
    }

    static boolean crosses(double x1, double y1, double x2, double y2, double[] box) {
        // Tests 101 evenly spaced points, both ends included. The strict comparisons treat a point
        // on the box border as outside.
        for (int k = 0; k <= 100; k++) {
            double x = x1 + (x2 - x1) * k / 100, y = y1 + (y2 - y1) * k / 100;
            if (x > box[0] && x < box[0] + box[2] && y > box[1] && y < box[1] + box[3]) {
                return true;
            }
        }
        return false;
    }
}
