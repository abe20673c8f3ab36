/*
 * Checks that ComponentLayouter with a grid size of 20 moves components only by whole multiples of
 * 20, so node centres that the core places on the grid stay on it after the components are
 * arranged. The anonymous core sizes every node 30 × 10 and centres the nodes 40 apart at y = 20.
 */
package dalrarel.layout.labeling;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.lib.layout.DefaultLayoutGraph;

class ComponentLayouterTest {
    @Test
    void withAGridSizeComponentsMoveByWholeGridStepsSoCentresStayOnTheGrid() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node a = g.createNode(), b = g.createNode();
        // This unconnected node makes a second component, so more than one component has to be
        // placed.
        g.createNode();
        g.createEdge(a, b);
        ComponentLayouter layouter = new ComponentLayouter();
        layouter.setGridSize(20);
        // a core that puts the centres of 30 x 10 boxes on the grid, in a row
        layouter.setCoreLayouter(new Layouter() {
            public boolean canLayout(LayoutGraph graph) {
                return true;
            }

            public void doLayout(LayoutGraph graph) {
                double x = 0;
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next(), x += 40) {
                    graph.setSize(nc.node(), 30, 10);
                    graph.setCenter(nc.node(), x, 20);
                }
            }
        });
        layouter.doLayout(g);
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            // IEEEremainder gives the signed distance to the nearest multiple of 20: 60 gives 0
            // and 65 gives 5. A result of 0 means the centre is on the grid, on either side of
            // zero.
            assertEquals(0, Math.IEEEremainder(g.getCenterX(nc.node()), 20), 1e-9);
            assertEquals(0, Math.IEEEremainder(g.getCenterY(nc.node()), 20), 1e-9);
        }
    }
}
