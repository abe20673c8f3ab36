/*
 * Tests that layer sequencing reorders nodes within their layers until a three-layer graph that
 * can be drawn without crossings has none. The test builds the graph and its layers by hand. It
 * counts crossings with the brute-force helper before and after running the sequencer, and checks
 * that the middle layer keeps its size.
 */
package layout.partition;

import static org.junit.jupiter.api.Assertions.*;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import dalrarel.graph.util.Converter;
import dalrarel.lib.layout.DefaultLayoutGraph;
import org.junit.jupiter.api.Test;

class LayerSequencerTest {
    @Test
    void sequencingRemovesTheCrossingsOfAGraphThatCanBeDrawnWithoutAny() {
        DefaultLayoutGraph g = new DefaultLayoutGraph();
        Node[] n = new Node[8];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
        }
        // layers a b c | d e f | g h
        int[][] edges = {{0, 5}, {1, 4}, {2, 3}, {3, 7}, {4, 6}, {5, 6}};
        for (int i = 0; i < edges.length; i++) {
            g.createEdge(n[edges[i][0]], n[edges[i][1]]);
        }
        Layers layers = new Layers();
        int[][] members = {{0, 1, 2}, {3, 4, 5}, {6, 7}};
        for (int l = 0; l < members.length; l++) {
            Layer layer = new Layer();
            layers.insertGroup(layer, l);
            for (int i = 0; i < members[l].length; i++) {
                layer.addNode(n[members[l][i]]);
            }
        }
        LabelLookup lookup = new LabelLookup();
        // Before sequencing, edges a–f, b–e and c–d run in reverse order between the first two
        // layers, giving 3 crossings. Edges d–h, e–g and f–g add 2 more, because d–h crosses both
        // others, for 5 in total.
        int before = crossings(g, layers);
        // Both providers are registered on the graph before layerNodes runs.
        g.addDataProvider(LayoutFlags.CYCLE_SUPPORT_KEY, Converter.constant(new CycleSupport()));
        g.addDataProvider(LayoutFlags.SEQUENCE_CONSTRAINTS_KEY, Converter.constant(null));
        new LayerSequencer().layerNodes(g, layers, lookup, new BendInserter(g, lookup));

        assertEquals(5, before);
        assertEquals(0, crossings(g, layers));
        // The middle layer must still hold exactly its three original nodes after sequencing.
        assertEquals(3, layers.getLayer(1).getNodes().size());
    }

    /** The pairs of edges between neighbouring layers whose ends are in opposite orders. */
    static int crossings(DefaultLayoutGraph g, Layers layers) {
        int count = 0;
        // Every ordered pair of edges is visited, but the strict source order counts each crossing
        // pair once. Only pairs whose sources share a layer are compared, and their targets are
        // assumed to share a layer too.
        for (EdgeCursor a = g.edges(); a.ok(); a.next()) {
            for (EdgeCursor b = g.edges(); b.ok(); b.next()) {
                Edge e = a.edge();
                Edge f = b.edge();
                if (layerOf(layers, e.source()) == layerOf(layers, f.source())
                        && position(layers, e.source()) < position(layers, f.source())
                        && position(layers, e.target()) > position(layers, f.target())) {
                    count++;
                }
            }
        }
        return count;
    }

    static int layerOf(Layers layers, Node node) {
        for (int l = 0; l < layers.size(); l++) {
            if (layers.getLayer(l).getNodes().contains(node)) {
                return l;
            }
        }
        // Reached only when the node belongs to no layer, which fails the test.
        throw new AssertionError();
    }

    static int position(Layers layers, Node node) {
        for (int l = 0; l < layers.size(); l++) {
            // This is the index inside the first layer that holds the node, not a position across
            // all layers.
            int i = layers.getLayer(l).getNodes().indexOf(node);
            if (i >= 0) {
                return i;
            }
        }
        throw new AssertionError();
    }
}
