/*
 * LayerAssigner runs on the cycle a -> b -> c -> a with a tail c -> d. Exactly one edge must be
 * marked reversed, namely c -> a, and it must be turned in the graph so that it runs from a.
 * Afterwards every edge runs from a lower layer to a higher one, and the four nodes fill four
 * layers.
 */
package dalrarel.layering;

import static org.junit.jupiter.api.Assertions.*;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import dalrarel.lib.layout.DefaultLayoutGraph;
import layout.partition.Layers;
import layout.partition.LabelLookup;
import org.junit.jupiter.api.Test;

class LayerAssignerTest {
    @Test
    void aCycleIsBrokenByReversingOneOfItsEdgesAndThenEveryEdgePointsDown() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node a = g.createNode();
        Node b = g.createNode();
        Node c = g.createNode();
        Node d = g.createNode();
        g.createEdge(a, b);
        g.createEdge(b, c);
        Edge back = g.createEdge(c, a);
        g.createEdge(c, d);
        Layers layers = new Layers();
        LabelLookup lookup = new LabelLookup();
        new LayerAssigner().layout(g, layers, lookup);

        int reversed = 0;
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            reversed += lookup.infoOf(e).isReversed() ? 1 : 0;
            // The edges are read after the layout, so a reversed edge is checked in its new
            // direction.
            assertTrue(layerOf(layers, e.source()) < layerOf(layers, e.target()), e + " points down");
        }
        assertEquals(1, reversed);
        assertTrue(lookup.infoOf(back).isReversed());
        assertSame(a, back.source());
        // The longest path a, b, c, d forces four layers.
        assertEquals(4, layers.size());
    }

    /**
     * Returns the index of the first layer that holds n, failing if none does.
     */
    static int layerOf(Layers layers, Node n) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.getLayer(i).getNodes().contains(n)) {
                return i;
            }
        }
        throw new AssertionError(n + " has no layer");
    }
}
