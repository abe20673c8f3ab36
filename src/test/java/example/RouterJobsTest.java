package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Each output path is read as a flat list of x,y pairs, and each node as x, y, width, height.
 */
class RouterJobsTest {
    @Test
    void busRoutesTwoEdgesWithoutCommonNodeOverOneBackbone() throws IOException {
        String out = MainTest.run("bus", "node a 40 30 0 0", "node b 40 30 200 0", "node c 40 30 60 150",
                "node d 40 30 260 150", "edge a d", "edge b c");
        double[] ad = MainTest.values(out, "a d");
        double[] bc = MainTest.values(out, "b c");
        assertOrthogonal(ad);
        assertOrthogonal(bc);
        // some horizontal piece of a-d also lies on b-c: the backbone between the rows
        boolean shared = false;
        // i + 3 < length keeps both points of the segment from i to i + 2 inside the array.
        for (int i = 0; i + 3 < ad.length; i += 2) {
            for (int j = 0; j + 3 < bc.length; j += 2) {
                // Both segments are horizontal at the same y and share a stretch of positive
                // length; segments that only touch at a point do not count.
                if (ad[i + 1] == ad[i + 3] && bc[j + 1] == bc[j + 3] && ad[i + 1] == bc[j + 1]
                        && overlap(ad[i], ad[i + 2], bc[j], bc[j + 2]) > 0) {
                    // Rows a,b end at y 30 and c,d start at y 150, so only a y strictly between
                    // them is the backbone.
                    shared = ad[i + 1] > 30 && ad[i + 1] < 150;
                }
            }
        }
        assertTrue(shared, out);
    }

    @Test
    void busHubsTurnsAHubIntoRoutesAndBack() throws IOException {
        String[] hub = {"node h 20 20 140 140", "node n 40 30 130 0", "node s 40 30 130 270", "node w 40 30 0 135",
            "node e 40 30 260 135", "edge h n", "edge h s", "edge h w", "edge h e"};
        String routes = MainTest.run("bus-hubs", hub);
        // The hub h itself must not appear among the route lines.
        assertFalse(routes.contains("h "), routes);
        // one route for each pair of the four nodes, through the centre of the hub
        assertArrayEquals(new double[] {150, 15, 150, 150, 20, 150}, MainTest.values(routes, "n w"));
        // After the four node lines, six routes remain, one for each of the 4·3/2 pairs.
        assertEquals(6, routes.split("\n").length - 4);
        // back from routes that are not orthogonal yet: the bus router makes them orthogonal, and the
        // ordinary edge a-d stays as it is; each neighbour gets one edge from a hub
        String back = MainTest.runArgs(new String[] {"bus-hubs", "back"}, "node H 60 20 170 0", "node a 30 30 0 150",
                "node b 30 30 100 150", "node c 30 30 200 150", "node d 30 30 300 150", "edge H a", "edge H b",
                "edge H c", "edge H d", "edge a d");
        // a's centre (15, 165) to d's centre (315, 165): one horizontal segment.
        assertArrayEquals(new double[] {15, 165, 315, 165}, MainTest.values(back, "a d"), back);
        int ends = 0;
        for (String line : back.split("\n")) {
            String[] f = line.split(" ");
            // Only route lines have a comma in their third field; node lines do not.
            if (f.length > 2 && f[2].contains(",")) {
                assertOrthogonal(MainTest.values(back, f[0] + " " + f[1]));
                // Counts edges with exactly one end named hub..., the != acting as exclusive or.
                ends += f[0].startsWith("hub") != f[1].startsWith("hub") ? 1 : 0;
            }
        }
        // Four neighbours of the single hub H, so four hub edges.
        assertEquals(4, ends, back);
    }

    @Test
    void channelRoutingKeepsOffNodesAndSpreadsEndsOnASide() throws IOException {
        String[] lines = {"node a 200 30 100 0", "node c 40 30 180 150", "node f 40 30 180 300", "node g 40 30 120 300",
            "edge a c", "edge a f", "edge a g", "edge c g"};
        String out = MainTest.run("channel-routing", lines);
        String[] names = {"a", "c", "f", "g"};
        String[] edges = {"a c", "a f", "a g", "c g"};
        for (int k = 0; k < edges.length; k++) {
            double[] p = MainTest.values(out, edges[k]);
            assertOrthogonal(p);
            for (int n = 0; n < names.length; n++) {
                if (edges[k].contains(names[n])) {
                    continue;
                }
                double[] box = MainTest.values(out, names[n]);
                for (int i = 0; i + 3 < p.length; i += 2) {
                    // Strict comparisons: a segment running along a node's border is not inside
                    // it.
                    boolean inside = Math.min(p[i], p[i + 2]) < box[0] + box[2] && Math.max(p[i], p[i + 2]) > box[0]
                            && Math.min(p[i + 1], p[i + 3]) < box[1] + box[3] && Math.max(p[i + 1], p[i + 3]) > box[1];
                    assertFalse(inside, edges[k] + " passes " + names[n] + ": " + out);
                }
            }
        }
        // a-c, a-f and a-g all leave the bottom side of a, at three different points
        double x1 = MainTest.values(out, "a c")[0];
        double x2 = MainTest.values(out, "a f")[0];
        double x3 = MainTest.values(out, "a g")[0];
        // a spans y 0 to 30, so its bottom side is at y 30.
        assertEquals(30, MainTest.values(out, "a f")[1]);
        assertTrue(x1 != x2 && x2 != x3 && x1 != x3, out);
        // v3-v6 and v3-v2 leave the bottom of v3 where a free track lies between two used ones
        out = MainTest.run("channel-routing", "node v2 60 30 60 160", "node v3 40 30 170 60", "node v5 60 20 60 260",
                "node v6 30 20 370 460", "node v8 60 30 140 490", "edge v3 v6", "edge v3 v2", "edge v8 v2");
        assertNotEquals(MainTest.values(out, "v3 v6")[0], MainTest.values(out, "v3 v2")[0], out);
        // n2-n3 and n3-n0 end on the left side of n3, the second one on the last free track of its channel
        out = MainTest.run("channel-routing", "node n0 30 30 70 140", "node n1 30 30 0 80", "node n2 30 30 0 150",
                "node n3 40 30 190 120", "edge n0 n1", "edge n2 n1", "edge n2 n3", "edge n3 n0");
        double[] n2n3 = MainTest.values(out, "n2 n3");
        // The last y of n2-n3 and the first y of n3-n0 are where they meet n3's left side.
        assertNotEquals(n2n3[n2n3.length - 1], MainTest.values(out, "n3 n0")[1], out);
        // top-b3 runs beside mid: the spreading keeps it 10 off mid
        out = MainTest.run("channel-routing", "node top 300 30 0 0", "node b1 30 30 0 200", "node b2 30 30 90 200",
                "node b3 30 30 180 200", "node b4 30 30 270 200", "node mid 60 40 120 90", "edge top b1", "edge top b2",
                "edge top b3", "edge top b4", "edge b1 b4");
        // mid spans x 120 to 180, so 10 off its right side is x 190.
        assertTrue(MainTest.values(out, "top b3")[0] >= 190, out);
        // three ends on the bottom of v9: one edge finding no slot leaves the others spread, and v6 far down
        // the channel does not refuse the track 5 off its side to the short v3-v9
        out = MainTest.run("channel-routing", "node v0 50 20 340 230", "node v1 30 20 360 420", "node v3 50 20 60 70",
                "node v6 50 20 160 400", "node v9 30 20 210 30", "edge v0 v9", "edge v9 v1", "edge v3 v9");
        // Compares the x at which each of the three paths meets v9's bottom.
        double[] ends = {MainTest.values(out, "v0 v9")[4], MainTest.values(out, "v9 v1")[0], MainTest.values(out, "v3 v9")[4]};
        assertTrue(ends[0] != ends[1] && ends[1] != ends[2] && ends[0] != ends[2], out);
        // v4-v2 is not moved onto the track of v2-v7 that runs 5 above v7, the end of v2-v7 only
        out = MainTest.run("channel-routing", "node v2 40 30 350 350", "node v4 40 20 30 350", "node v5 30 20 140 130",
                "node v7 40 30 240 370", "edge v2 v7", "edge v4 v2", "edge v4 v5");
        // v4 spans y 350 to 370, so 360 is its centre; the track 5 above v7 lies at 365.
        assertTrue(MainTest.values(out, "v4 v2")[1] <= 360, out);
        // the port line x 1.1 of a lies a rounding error right of the channel line 11.1 - 10 of b
        out = MainTest.run("channel-routing", "node a 2.2 20 0 0", "node b 20 20 11.1 100", "edge a b");
        // assertOrthogonal compares exactly, so any rounding offset between the two lines would
        // show as a diagonal.
        assertOrthogonal(MainTest.values(out, "a b"));
    }

    private static double overlap(double a1, double a2, double b1, double b2) {
        // Common length of two intervals given in either order: zero when they only touch,
        // negative when apart.
        return Math.min(Math.max(a1, a2), Math.max(b1, b2)) - Math.max(Math.min(a1, a2), Math.min(b1, b2));
    }

    private static void assertOrthogonal(double[] p) {
        for (int i = 0; i + 3 < p.length; i += 2) {
            // Exact comparison, no tolerance.
            assertTrue(p[i] == p[i + 2] || p[i + 1] == p[i + 3], "diagonal segment at " + i);
        }
    }
}
