/*
 * GraphView is created with false and given five placed nodes, one of them without edges, joined
 * by a triangle and a pendant edge. After relayout, each of 30 steps must lower its energy; a step
 * that does not fails the test with both values.
 */
package dalrarel.graphs.layout.organic.compaction;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.collections.Node;
import dalrarel.lib.layout.DefaultLayoutGraph;

class GraphViewTest {
    @Test
    void everyStepLowersTheEnergy() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        double[][] places = {{0, 0}, {10, 5}, {200, 0}, {100, 150}, {20, 40}};
        Node[] n = new Node[places.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
            g.setLocation(n[i], places[i][0], places[i][1]);
        }
        g.createEdge(n[0], n[1]);
        g.createEdge(n[1], n[2]);
        g.createEdge(n[2], n[0]);
        g.createEdge(n[2], n[3]);
        GraphView view = new GraphView(false);
        view.relayout(g);
        // The energy after relayout is the baseline for the first step.
        double energy = view.getEnergy();
        for (int i = 0; i < 30; i++) {
            view.step();
            double next = view.getEnergy();
            // Strictly lower: a step that leaves the energy equal also fails.
            assertTrue(next < energy, "step " + i + ": " + energy + " -> " + next);
            energy = next;
        }
    }
}
