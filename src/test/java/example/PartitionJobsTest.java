package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The jobs of the partition grid, compaction, self-loop and multi-page layouts. */
class PartitionJobsTest {
    /** True when (x, y) lies in the box {x, y, w, h}, borders included. */
    static boolean inBox(double[] box, double x, double y) {
        return x >= box[0] - 1e-9 && x <= box[0] + box[2] + 1e-9 && y >= box[1] - 1e-9 && y <= box[1] + box[3] + 1e-9;
    }

    @Test
    void selfLoopsLeaveTheirNodeAndComeBackAroundIt() throws IOException {
        for (String mode : new String[] {"compact", "spread"}) {
            String out = MainTest.runArgs(new String[] {"self-loops", mode}, "node a 40 30", "node b 40 30",
                    "edge a b", "edge b b", "edge b b", "edge a a");
            for (String line : out.split("\n")) {
                if (line.startsWith("b b ") || line.startsWith("a a ")) {
                    double[] box = MainTest.values(out, line.substring(0, 1));
                    double[] p = MainTest.values(out, line.substring(0, 3));
                    assertTrue(p.length >= 8, line);
                    assertTrue(inBox(box, p[0], p[1]) && inBox(box, p[p.length - 2], p[p.length - 1]), line);
                    for (int i = 2; i < p.length - 2; i += 2) {
                        assertFalse(inBox(box, p[i], p[i + 1]), mode + ": bend inside the node: " + line);
                    }
                }
            }
            assertNotEquals(MainTest.values(out, "b b")[0], valuesAfter(out, "b b")[0], "two loops, two paths");
        }
    }

    /** The numbers of the second output line that starts with the given words. */
    static double[] valuesAfter(String output, String start) {
        int i = output.indexOf("\n" + start + " ");
        return MainTest.values(output.substring(i + 1 + start.length()), start);
    }
}
