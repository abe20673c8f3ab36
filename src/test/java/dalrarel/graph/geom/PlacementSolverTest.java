/*
 * PlacementSolver.solve is compared with a brute-force check over 60 random boxes and one segment.
 * The handler must be called once for each pair whose bounds intersect, touching included, and for
 * no other pair. A fixed seed gives the same input on every run.
 */
package dalrarel.graph.geom;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

import app.collections.NodeList2;

class PlacementSolverTest {
    @Test
    void reportsExactlyThePairsThatABruteForceCheckFinds() {
        Random random = new Random(42);
        NodeList2 items = new NodeList2();
        for (int i = 0; i < 60; i++) {
            // whole numbers, so that many boxes just touch
            items.add(new NodeRectangle(random.nextInt(100), random.nextInt(100),
                    random.nextInt(15), random.nextInt(15)));
        }
        // a segment is an item too; its box is the box of its end points
        items.add(new Segment(0, 50, 100, 50));

        // Each unordered pair i < j is tested once with the closed intersects test, which counts
        // touching boxes.
        Set expected = new HashSet();
        for (int i = 0; i < items.size(); i++) {
            for (int j = i + 1; j < items.size(); j++) {
                Object a = items.get(i);
                Object b = items.get(j);
                if (NodeRectangle.intersects(((Placeable) a).getBounds(), ((Placeable) b).getBounds())) {
                    expected.add(pair(a, b));
                }
            }
        }

        final Set found = new HashSet();
        // A one-element array lets the anonymous handler count calls, since it may only capture
        // effectively final locals.
        final int[] calls = {0};
        PlacementSolver.solve(items, new PlacementSolver.PlacementHandler() {
            public void handle(Object a, Object b) {
                calls[0]++;
                found.add(pair(a, b));
            }
        });
        // The random boxes must give more than 20 overlaps, so an almost empty result cannot pass.
        assertTrue(expected.size() > 20);
        assertEquals(expected, found);
        // Equal sets alone would allow repeats; the count shows each pair came only once.
        assertEquals(expected.size(), calls[0]);
    }

    /**
     * An unordered pair as a two-element set, so (a, b) and (b, a) are equal.
     */
    private static Set pair(Object a, Object b) {
        Set s = new HashSet();
        s.add(a);
        s.add(b);
        return s;
    }
}
