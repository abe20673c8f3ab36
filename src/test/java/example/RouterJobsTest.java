package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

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
        for (int i = 0; i + 3 < ad.length; i += 2) {
            for (int j = 0; j + 3 < bc.length; j += 2) {
                if (ad[i + 1] == ad[i + 3] && bc[j + 1] == bc[j + 3] && ad[i + 1] == bc[j + 1]
                        && overlap(ad[i], ad[i + 2], bc[j], bc[j + 2]) > 0) {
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
        assertFalse(routes.contains("h "), routes);
        // one route for each pair of the four nodes, through the centre of the hub
        assertArrayEquals(new double[] {150, 15, 150, 150, 20, 150}, MainTest.values(routes, "n w"));
        assertEquals(6, routes.split("\n").length - 4);
        String back = MainTest.runArgs(new String[] {"bus-hubs", "back"}, hub);
        // a new hub at the old centre with one edge to each node
        assertEquals(9, back.split("\n").length, back);
        double[] newHub = MainTest.values(back, "hub6");
        assertEquals(150, newHub[0] + newHub[2] / 2, 1e-9);
        assertEquals(150, newHub[1] + newHub[3] / 2, 1e-9);
        assertArrayEquals(new double[] {150, 150, 150, 15}, MainTest.values(back, "hub6 n"));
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
        assertEquals(30, MainTest.values(out, "a f")[1]);
        assertTrue(x1 != x2 && x2 != x3 && x1 != x3, out);
    }

    private static double overlap(double a1, double a2, double b1, double b2) {
        return Math.min(Math.max(a1, a2), Math.max(b1, b2)) - Math.max(Math.min(a1, a2), Math.min(b1, b2));
    }

    private static void assertOrthogonal(double[] p) {
        for (int i = 0; i + 3 < p.length; i += 2) {
            assertTrue(p[i] == p[i + 2] || p[i + 1] == p[i + 3], "diagonal segment at " + i);
        }
    }
}
