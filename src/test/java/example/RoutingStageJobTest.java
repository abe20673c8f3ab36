/*
 * Runs the routing-stage job on a star, from source s at the left to targets t1, t2 and t3 stacked
 * at x 200, and reads the edge paths back through MainTest.values. The default run must route
 * every edge through one shared point after the source, while the run with the "priority" argument
 * routes s-t2 as two points only.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class RoutingStageJobTest {
    static final String[] GRAPH = {"node s 30 30 0 100", "node t1 30 30 200 0", "node t2 30 30 200 100",
        "node t3 30 30 200 200", "edge s t1", "edge s t2", "edge s t3"};

    @Test
    void edgesFromOneNodeShareTheirFirstRouteWithTheTreeAlgorithmOnly() throws IOException {
        String tree = MainTest.run("routing-stage", GRAPH);
        double[] p1 = MainTest.values(tree, "s t1");
        for (String t : new String[] {"t1", "t2", "t3"}) {
            double[] p = MainTest.values(tree, "s " + t);
            double[] box = MainTest.values(tree, t);
            // Six numbers are three x,y points: the start, the shared branch point and the end.
            assertEquals(6, p.length);
            // the same branch point after the source, then the own target's centre
            assertEquals(p1[2], p[2], 1e-9);
            assertEquals(p1[3], p[3], 1e-9);
            // Targets are 30 wide, so the centre lies 15 in; t2 at 200,100 ends at 215,115.
            assertEquals(box[0] + 15, p[4], 1e-9);
            assertEquals(box[1] + 15, p[5], 1e-9);
        }
        // s spans x 0 to 30, so x 15 would be its own centre: the branch point is a real bend, not
        // the start.
        assertNotEquals(15, p1[2], 1e-9);
        String priority = MainTest.runArgs(new String[] {"routing-stage", "priority"}, GRAPH);
        // s and t2 both lie at y 100, and four numbers mean one straight segment.
        assertEquals(4, MainTest.values(priority, "s t2").length);
    }
}
