/*
 * Tests the steps AbstractGroupLayouter runs around a core layout, using Column as the core. With
 * an orientation set, the core sees each node's width and height swapped and its result is turned
 * afterwards. Disconnected components end up apart, and group nodes are left out of the core's
 * stacking and then fitted around their members. Column stores the first width it reads so a test
 * can see what size the core was given.
 */
package dalrarel.layout.labeling;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.A.G.grouping.GroupKeys;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.lib.layout.DefaultLayoutGraph;

import app.collections.NodeMap;

class AbstractGroupLayouterTest {
    /** A core that centres the nodes on a column, top to bottom, 10 apart, and records the first node's size. */
    static class Column extends AbstractGroupLayouter {
        /**
         * Stays 0 until the core reads a node, and it is set only once, so it holds the first
         * node's width; a first node 0 wide would let a later node set it.
         */
        double seenWidth;

        protected boolean canLayoutCore(LayoutGraph g) {
            return true;
        }

        protected void doLayoutCore(LayoutGraph g) {
            double y = 0;
            for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
                if (seenWidth == 0) {
                    seenWidth = g.getWidth(nc.node());
                }
                // Each node is centred on x = 0 and y then moves down by its height plus 10, so
                // two 30-high nodes get centres 15 and 55.
                g.setCenter(nc.node(), 0, y + g.getHeight(nc.node()) / 2);
                y += g.getHeight(nc.node()) + 10;
            }
        }
    }

    @Test
    void orientationTurnsTheCoresResultAndSwapsSizesForIt() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node a = g.createNode(), b = g.createNode();
        g.createEdge(a, b);
        g.setSize(a, 40, 20);
        Column layouter = new Column();
        layouter.setOrientationLayouter(new OrientationData((byte) 1));
        layouter.doLayout(g);
        // a is 40 wide and 20 high, yet the core read 20 as a's width, so the core saw the sizes
        // swapped; the 40 found on a afterwards shows they were swapped back.
        assertEquals(20, layouter.seenWidth);
        assertEquals(40, g.getWidth(a));
        // one quarter turn: the core's downward column becomes a row running to the left
        assertEquals(g.getCenterY(a), g.getCenterY(b), 1e-9);
        assertTrue(g.getCenterX(b) < g.getCenterX(a));
    }

    @Test
    void componentsAreLaidOutApart() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        g.createEdge(a, b);
        new Column().doLayout(g);
        // c has no edges, so it is a component of its own; Column would centre every node on x =
        // 0, so only the component placement keeps c's box off those of a and b.
        assertFalse(g.getRectangle(a).intersects(g.getRectangle(c)));
        assertFalse(g.getRectangle(b).intersects(g.getRectangle(c)));
    }

    @Test
    void groupNodesAreHiddenFromTheCoreAndFittedAroundTheirMembers() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node group = g.createNode(), a = g.createNode(), b = g.createNode();
        g.createEdge(a, b);
        NodeMap isGroup = DataMapFactory.createNodeMap();
        NodeMap ids = DataMapFactory.createNodeMap();
        NodeMap parents = DataMapFactory.createNodeMap();
        isGroup.setBool(group, true);
        ids.set(group, "g");
        parents.set(a, "g");
        parents.set(b, "g");
        g.addDataProvider(GroupKeys.GROUP_KEY, isGroup);
        g.addDataProvider(GroupKeys.NODE_ID_KEY, ids);
        g.addDataProvider(GroupKeys.PARENT_ID_KEY, parents);
        new Column().doLayout(g);
        assertTrue(g.getRectangle(group).contains(g.getRectangle(a)));
        assertTrue(g.getRectangle(group).contains(g.getRectangle(b)));
        // 70 is two 30-high members plus Column's gap of 10, so the group fits the column of a and
        // b exactly and was not stacked into it.
        assertEquals(70, g.getHeight(group), 1e-9);
    }
}
