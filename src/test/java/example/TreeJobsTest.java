/*
 * Checks the tree and tree-simple jobs on one ten-node tree rooted at r, with nodes of mixed
 * sizes, by the same drawing checks. assertTreeDrawing reads each node's box as x, y, width and
 * height and each edge's path from the job output. It asserts that no two boxes overlap, that each
 * child starts below its parent and that every path runs from the parent's box to the child's.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class TreeJobsTest {
    static final String[] TREE = {"node r 40 30", "node a 30 30", "node b 60 20", "node c 30 30", "node d 20 20",
        "node e 20 40", "node f 30 30", "node g 30 30", "node h 30 30", "node i 50 30", "edge r a", "edge r b",
        "edge r c", "edge a d", "edge a e", "edge b f", "edge c g", "edge c h", "edge h i"};

    /**
     * Every child lies below its parent, no two boxes overlap, and each edge path starts on its
     * parent's box and ends on its child's.
     */
    static void assertTreeDrawing(String out) {
        String[] ids = {"r", "a", "b", "c", "d", "e", "f", "g", "h", "i"};
        for (int i = 0; i < ids.length; i++) {
            for (int j = i + 1; j < ids.length; j++) {
                double[] p = MainTest.values(out, ids[i]);
                double[] q = MainTest.values(out, ids[j]);
                // Two boxes are apart when one lies wholly left of, right of, above or below the
                // other; boxes that only touch still pass, since the tests use <=.
                boolean apart = p[0] + p[2] <= q[0] || q[0] + q[2] <= p[0] || p[1] + p[3] <= q[1] || q[1] + q[3] <= p[1];
                assertTrue(apart, ids[i] + " overlaps " + ids[j] + "\n" + out);
            }
        }
        // TREE lists ten node lines and then the nine edge lines, so from index 10 each entry
        // reads "edge parent child".
        for (int k = 10; k < TREE.length; k++) {
            String[] f = TREE[k].split(" ");
            double[] parent = MainTest.values(out, f[1]);
            double[] child = MainTest.values(out, f[2]);
            // The child's top must be at or under the parent's bottom edge.
            assertTrue(child[1] >= parent[1] + parent[3], f[2] + " not below " + f[1]);
            double[] path = MainTest.values(out, f[1] + " " + f[2]);
            assertOnBox(parent, path[0], path[1]);
            assertOnBox(child, path[path.length - 2], path[path.length - 1]);
        }
    }

    /**
     * The bounds are closed, so a point on the border passes, and so does any point inside the
     * box.
     */
    static void assertOnBox(double[] box, double x, double y) {
        assertTrue(x >= box[0] && x <= box[0] + box[2] && y >= box[1] && y <= box[1] + box[3],
                x + "," + y + " not on the box at " + box[0] + "," + box[1]);
    }

    @Test
    void treeJobDrawsChildrenBelowTheirParents() throws IOException {
        assertTreeDrawing(MainTest.run("tree", TREE));
    }

    @Test
    void treeSimpleJobDrawsChildrenBelowTheirParents() throws IOException {
        assertTreeDrawing(MainTest.run("tree-simple", TREE));
    }
}
