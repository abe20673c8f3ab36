package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CircularJobTest {
    @Test
    void theCycleLiesOnOneCircleAndNoNodesOverlap() throws IOException {
        List lines = new ArrayList();
        String[] ids = {"c0", "c1", "c2", "c3", "c4", "c5", "c6", "c7", "t1", "t2", "t3", "u1", "u2", "x", "p", "q", "r"};
        for (int i = 0; i < ids.length; i++) {
            lines.add("node " + ids[i] + (i < 9 ? " 30 30" : " 20 20"));
        }
        for (int i = 0; i < 8; i++) {
            lines.add("edge c" + i + " c" + (i + 1) % 8);
        }
        lines.add("edge c0 t1");
        lines.add("edge t1 t2");
        lines.add("edge t1 t3");
        lines.add("edge c4 u1");
        lines.add("edge u1 u2");
        // a square hanging off through the bridge c6-x
        lines.add("edge c6 x");
        lines.add("edge x p");
        lines.add("edge p q");
        lines.add("edge q r");
        lines.add("edge r x");
        String out = MainTest.run("circular", (String[]) lines.toArray(new String[0]));
        double[][] c = centres(out, ids);
        // the cycle on the circle through c0, c2 and c4, the square with x on the one through x, p and q
        int[][] circles = {{0, 2, 4, 0, 1, 2, 3, 4, 5, 6, 7}, {13, 14, 15, 13, 14, 15, 16}};
        for (int k = 0; k < circles.length; k++) {
            int[] o = circles[k];
            double ax = c[o[0]][0], ay = c[o[0]][1], bx = c[o[1]][0], by = c[o[1]][1], cx = c[o[2]][0], cy = c[o[2]][1];
            double d = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
            double ux = ((ax * ax + ay * ay) * (by - cy) + (bx * bx + by * by) * (cy - ay) + (cx * cx + cy * cy) * (ay - by)) / d;
            double uy = ((ax * ax + ay * ay) * (cx - bx) + (bx * bx + by * by) * (ax - cx) + (cx * cx + cy * cy) * (bx - ax)) / d;
            double r = Math.hypot(ax - ux, ay - uy);
            for (int i = 3; i < o.length; i++) {
                assertEquals(r, Math.hypot(c[o[i]][0] - ux, c[o[i]][1] - uy), 0.01, ids[o[i]] + "\n" + out);
            }
        }
        assertApart(out, ids, c);
    }

    @Test
    void aCycleHangingOffANodeOfAnotherCircleIsDrawnAsACircleThroughThatNode() throws IOException {
        String hexagon = "a b,b c,c d,d e,e f,f a,";
        // the hexagon with a triangle at b; then a triangle at x of that triangle, a leaf at
        // y and one at b, so that each node of the triangle b x y is a cut vertex
        String[] graphs = {hexagon + "b x,x y,y b", hexagon + "b x,x y,y b,x p,p q,q x,y z,b t"};
        String[][] triangles = {{"b", "x", "y"}, {"x", "p", "q"}};
        for (int g = 0; g < graphs.length; g++) {
            List lines = new ArrayList();
            List ids = new ArrayList();
            String[] edges = graphs[g].split(",");
            for (int i = 0; i < edges.length; i++) {
                lines.add("edge " + edges[i]);
                for (String id : edges[i].split(" ")) {
                    if (!ids.contains(id)) {
                        ids.add(id);
                        lines.add(0, "node " + id + " 30 30");
                    }
                }
            }
            String out = MainTest.run("circular", (String[]) lines.toArray(new String[0]));
            String[] names = (String[]) ids.toArray(new String[0]);
            double[][] c = centres(out, names);
            for (int k = 0; k <= g; k++) {
                double[][] t = centres(out, triangles[k]);
                double area = (t[1][0] - t[0][0]) * (t[2][1] - t[0][1]) - (t[2][0] - t[0][0]) * (t[1][1] - t[0][1]);
                assertTrue(Math.abs(area) > 1000, String.join(" ", triangles[k]) + " in line\n" + out);
            }
            assertApart(out, names, c);
            // no straight edge runs through a third node
            for (int i = 0; i < edges.length; i++) {
                String[] ends = edges[i].split(" ");
                double[] p = MainTest.values(out, edges[i]);
                for (int j = 0; j < names.length; j++) {
                    for (double s = 0.05; s < 1 && !names[j].equals(ends[0]) && !names[j].equals(ends[1]); s += 0.05) {
                        double x = p[0] + (p[2] - p[0]) * s, y = p[1] + (p[3] - p[1]) * s;
                        assertFalse(Math.abs(x - c[j][0]) < 14 && Math.abs(y - c[j][1]) < 14, edges[i] + " through " + names[j] + "\n" + out);
                    }
                }
            }
        }
    }

    /** Per node: centre x, y, then the box x, y, width, height. */
    private static double[][] centres(String out, String[] ids) {
        double[][] c = new double[ids.length][];
        for (int i = 0; i < ids.length; i++) {
            double[] v = MainTest.values(out, ids[i]);
            c[i] = new double[] {v[0] + v[2] / 2, v[1] + v[3] / 2, v[0], v[1], v[2], v[3]};
        }
        return c;
    }

    private static void assertApart(String out, String[] ids, double[][] c) {
        for (int i = 0; i < ids.length; i++) {
            for (int j = i + 1; j < ids.length; j++) {
                boolean apart = c[i][2] + c[i][4] <= c[j][2] || c[j][2] + c[j][4] <= c[i][2]
                        || c[i][3] + c[i][5] <= c[j][3] || c[j][3] + c[j][5] <= c[i][3];
                assertTrue(apart, ids[i] + " overlaps " + ids[j] + "\n" + out);
            }
        }
    }
}
