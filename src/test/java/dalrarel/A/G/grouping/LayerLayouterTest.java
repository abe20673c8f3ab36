/*
 * Runs a group-aware layouter whose child layouter only shifts nodes, on a graph with one group
 * nested in another, and checks the final boxes: members carry the shift of every level that
 * encloses them and each group ends up fitted to its members.
 */
package dalrarel.A.G.grouping;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;
import dalrarel.lib.layout.DefaultLayoutGraph;

class LayerLayouterTest {
    private static Node node(DefaultLayoutGraph g, double x, double y, double w, double h) {
        Node n = g.createNode();
        g.setSize(n, w, h);
        g.setLocation(n, x, y);
        return n;
    }

    /**
     * Compares x, y, width and height in one array, each within 1e-9.
     */
    private static void assertBox(LayoutGraph g, Node n, double x, double y, double w, double h) {
        assertArrayEquals(new double[] {x, y, w, h},
                new double[] {g.getX(n), g.getY(n), g.getWidth(n), g.getHeight(n)}, 1e-9);
    }

    @Test
    void groupsAreFittedInsideOutAndTheirContentFollowsThem() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node top = node(g, 0, 100, 30, 30);
        Node outer = node(g, 0, 0, 10, 10);
        Node a = node(g, 0, 0, 30, 30);
        Node b = node(g, 50, 0, 30, 30);
        Node inner = node(g, 0, 0, 10, 10);
        Node c = node(g, 0, 60, 30, 30);
        NodeMap flags = DataMapFactory.createNodeMap();
        NodeMap ids = DataMapFactory.createNodeMap();
        NodeMap parents = DataMapFactory.createNodeMap();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            // Each node is its own id, so the parent map can hold the parent node itself.
            ids.set(nc.node(), nc.node());
        }
        // outer and inner are groups; a, b and inner sit in outer, c in inner, while top and outer
        // have no parent.
        flags.setBool(outer, true);
        flags.setBool(inner, true);
        parents.set(a, outer);
        parents.set(b, outer);
        parents.set(inner, outer);
        parents.set(c, inner);
        g.addDataProvider(GroupKeys.GROUP_KEY, flags);
        g.addDataProvider(GroupKeys.NODE_ID_KEY, ids);
        g.addDataProvider(GroupKeys.PARENT_ID_KEY, parents);
        // every level moves the nodes it sees 100 to the right
        Layouter shift = new Layouter() {
            public boolean canLayout(LayoutGraph graph) {
                return true;
            }

            public void doLayout(LayoutGraph graph) {
                for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                    graph.setLocation(nc.node(), graph.getX(nc.node()) + 100, graph.getY(nc.node()));
                }
            }
        };
        new LayerLayouter(shift).doLayout(g);
        // c is moved by its own level, by the level of outer and by the top level
        assertBox(g, c, 300, 60, 30, 30);
        // inner is fitted exactly to c, with no margin.
        assertBox(g, inner, 300, 60, 30, 30);
        assertBox(g, a, 200, 0, 30, 30);
        assertBox(g, b, 250, 0, 30, 30);
        // outer covers a from x 200, b up to 280 and inner up to x 330 and y 90, giving 130 by 90
        // in place of its own 10 by 10.
        assertBox(g, outer, 200, 0, 130, 90);
        // top belongs to no group and is shifted only once, by the top level.
        assertBox(g, top, 100, 100, 30, 30);
    }
}
