/*
 * Tests SortedTree as a sorted sequence with node handles: random insertions, removal by handle,
 * floor and ceiling searches, insertAfter at a chosen node, and removeRange. values walks the tree
 * forward with next and backward with previous, and checks that both walks agree. A broken link in
 * either direction therefore fails the test.
 */
package dalrarel.layout.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class SortedTreeTest {
    static List values(SortedTree tree) {
        List result = new ArrayList();
        for (SortedTree.TreeNode n = tree.first(); n != null; n = n.next()) {
            result.add(n.getValue());
        }
        List back = new ArrayList();
        for (SortedTree.TreeNode n = tree.last(); n != null; n = n.previous()) {
            back.add(0, n.getValue());
        }
        assertEquals(result, back);
        return result;
    }

    @Test
    void theSequenceStaysSortedThroughInsertionsRemovalsAndSearches() {
        // A fixed seed makes the random sequence the same on every run.
        Random random = new Random(5);
        SortedTree tree = new SortedTree();
        List expected = new ArrayList();
        List nodes = new ArrayList();
        for (int i = 0; i < 300; i++) {
            Integer v = Integer.valueOf(random.nextInt(50));
            nodes.add(tree.insert(v));
            expected.add(v);
            // Every third insertion removes a random earlier node through its handle;
            // expected.remove drops one occurrence of an equal value, which is enough because
            // duplicates are equal.
            if (i % 3 == 2) {
                SortedTree.TreeNode n = (SortedTree.TreeNode) nodes.remove(random.nextInt(nodes.size()));
                expected.remove(n.getValue());
                tree.remove(n);
            }
        }
        Collections.sort(expected);
        assertEquals(expected, values(tree));
        assertEquals(expected.size(), tree.size());
        // The range -1..51 goes past both ends of the stored values (0..49), so the null floor and
        // null ceiling cases are checked too.
        for (int v = -1; v <= 51; v++) {
            SortedTree.TreeNode floor = tree.findFloor(Integer.valueOf(v));
            SortedTree.TreeNode ceiling = tree.findCeiling(Integer.valueOf(v));
            int last = -1;
            for (int i = 0; i < expected.size(); i++) {
                if (((Integer) expected.get(i)).intValue() <= v) {
                    last = i;
                }
            }
            // The expected floor is the last value <= v in the sorted list, or null when there is
            // none.
            assertEquals(last < 0 ? null : expected.get(last), floor == null ? null : floor.getValue());
            assertTrue(floor == null || floor.next() == null || ((Integer) floor.next().getValue()).intValue() > v);
            // A null ceiling must mean every value is below v; otherwise the ceiling must be >= v
            // with a predecessor below v, which makes it the first such node.
            assertTrue(ceiling == null ? ((Integer) expected.get(expected.size() - 1)).intValue() < v
                    : ((Integer) ceiling.getValue()).intValue() >= v
                    && (ceiling.previous() == null || ((Integer) ceiling.previous().getValue()).intValue() < v));
        }
        // insertAfter puts a value at the given place; removeRange takes out a run of nodes
        SortedTree.TreeNode f = tree.findFloor(Integer.valueOf(20));
        tree.insertAfter(f, f.getValue());
        // A null place inserts at the front; -5 is below every stored value, so the order stays
        // sorted.
        tree.insertAfter(null, Integer.valueOf(-5));
        assertEquals(Integer.valueOf(-5), tree.first().getValue());
        // Removes everything from the node after -5 through the floor of 20, so the value that now
        // follows -5 must be above 20.
        tree.removeRange(tree.first().next(), tree.findFloor(Integer.valueOf(20)));
        List rest = values(tree);
        assertEquals(Integer.valueOf(-5), rest.get(0));
        assertTrue(((Integer) rest.get(1)).intValue() > 20);
    }
}
