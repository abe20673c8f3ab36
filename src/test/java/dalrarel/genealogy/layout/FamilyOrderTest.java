/*
 * FamilyTreeLayouter must arrange a person p who has two families. The family with one child goes
 * left of p and the one with two children right, and each spouse sits on the far side of their
 * family. Nodes are typed through a node map registered under FAMILY_TYPE_KEY, where FAMILY_VALUE
 * marks families.
 */
package dalrarel.genealogy.layout;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import app.collections.Node;
import app.collections.NodeMap;
import dalrarel.graph.util.DataMapFactory;
import dalrarel.lib.layout.DefaultLayoutGraph;

class FamilyOrderTest {
    private final DefaultLayoutGraph graph = new DefaultLayoutGraph();
    private final NodeMap types = DataMapFactory.createNodeMap();

    /**
     * Creates a family as a 10 by 10 box or a person as 40 by 30, and records its type in the map.
     */
    private Node node(boolean family) {
        Node n = graph.createNode();
        graph.setSize(n, family ? 10 : 40, family ? 10 : 30);
        types.set(n, family ? FamilyTreeLayouter.FAMILY_VALUE : "");
        return n;
    }

    @Test
    void theFamilyWithFewerChildrenGoesLeftOfTheSharedParentAndEachSpouseOutside() {
        Node p = node(false);
        Node big = node(true);
        Node small = node(true);
        Node bigSpouse = node(false);
        Node smallSpouse = node(false);
        // the family with two children comes first in the edge order
        graph.createEdge(p, big);
        graph.createEdge(p, small);
        graph.createEdge(bigSpouse, big);
        graph.createEdge(smallSpouse, small);
        // big gets two children and small one; these counts, not the edge order, decide the sides.
        graph.createEdge(big, node(false));
        graph.createEdge(big, node(false));
        graph.createEdge(small, node(false));
        // The type map is registered on the graph before the layout runs, so the layouter can find
        // it there.
        graph.addDataProvider(FamilyTreeLayouter.FAMILY_TYPE_KEY, types);
        new FamilyTreeLayouter().doLayout(graph);
        assertTrue(graph.getX(smallSpouse) < graph.getX(small));
        assertTrue(graph.getX(small) < graph.getX(p));
        assertTrue(graph.getX(p) < graph.getX(big));
        assertTrue(graph.getX(big) < graph.getX(bigSpouse));
    }
}
