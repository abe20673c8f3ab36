/*
 * Runs the family job on three generations joined by small family nodes and reads the printed
 * boxes. All individuals of a generation must share one centre y, and the generations must go down
 * the page in order. Each family node must sit at or below its parents' row and more than 15 above
 * its children's row.
 */
package example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class FamilyJobTest {
    @Test
    void eachGenerationSharesARowAndFamiliesSitBetweenParentsAndChildren() throws IOException {
        String out = MainTest.run("family", "node a1 40 30", "node a2 40 30", "node fa 10 10", "node d1 40 30",
                "node d2 40 30", "node fd 10 10", "node b1 40 30", "node b2 40 30", "node b3 40 30", "node fb 10 10",
                "node c1 40 30", "node c2 40 30", "node fe 10 10", "node e1 40 30", "node g1 40 30",
                "type fa family", "type fb family", "type fd family", "type fe family", "type a1 individual",
                "edge a1 fa", "edge a2 fa", "edge d1 fd", "edge d2 fd", "edge fa b1", "edge fa b3", "edge fd b2",
                "edge b1 fb", "edge b2 fb", "edge fb c1", "edge fb c2", "edge b3 fe", "edge fe e1", "edge fe g1");
        // Individuals by generation: fa and fd lead from the first row to the b row, and fb and fe
        // lead from the b row to the third row.
        String[][] generations = {{"a1", "a2", "d1", "d2"}, {"b1", "b2", "b3"}, {"c1", "c2", "e1", "g1"}};
        double[] rows = new double[3];
        for (int g = 0; g < 3; g++) {
            rows[g] = centerY(out, generations[g][0]);
            for (int i = 1; i < generations[g].length; i++) {
                assertEquals(rows[g], centerY(out, generations[g][i]), 1e-9, generations[g][i] + "\n" + out);
            }
        }
        assertTrue(rows[0] < rows[1] && rows[1] < rows[2]);
        // Each row holds a family node, then the index of its parents' row and the index of its
        // children's row.
        String[][] families = {{"fa", "0", "1"}, {"fd", "0", "1"}, {"fb", "1", "2"}, {"fe", "1", "2"}};
        for (int f = 0; f < families.length; f++) {
            double y = centerY(out, families[f][0]);
            assertTrue(y >= rows[Integer.parseInt(families[f][1])], families[f][0]);
            assertTrue(y < rows[Integer.parseInt(families[f][2])] - 15, families[f][0]);
        }
    }

    private static double centerY(String out, String id) {
        double[] v = MainTest.values(out, id);
        // The centre y is the top plus half the height.
        return v[1] + v[3] / 2;
    }
}
