package dalrarel.layering;

import java.util.Arrays;
import java.util.Comparator;

import app.collections.Edge;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import dalrarel.graph.layout.layering.partition.PartitionAware;
import dalrarel.graph.util.ArraySorter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Takes the layering from the drawing as it is: nodes whose boxes overlap vertically share a
 * layer, layers going down the page. The graph must be acyclic; where an edge does not point down
 * in that layering, its target and the nodes below it move down until every edge does. No edge is
 * reversed.
 */
public class LayerRefiner implements PartitionAware {
    public int computeLayerCount(LayoutGraph graph, NodeMap layers, EdgeList reversedEdges) {
        Node[] nodes = graph.getNodeArray();
        final LayoutGraph g = graph;
        // After sorting, nodes whose tops are equal or close lie next to each other, which the
        // sweep needs.
        Arrays.sort(nodes, new Comparator() {
            public int compare(Object a, Object b) {
                return ArraySorter.compare(g.getY((Node) a), g.getY((Node) b));
            }
        });
        // sweep down: a node starts a new layer when its top lies below the bottom of the layer so far
        int layer = -1;
        double bottom = -Double.MAX_VALUE;
        for (int i = 0; i < nodes.length; i++) {
            double top = graph.getY(nodes[i]);
            // Boxes that only touch (top equal to the bottom so far) do not overlap, so such a
            // node opens a new layer.
            if (layer < 0 || top >= bottom) {
                layer++;
                // With tops 0 (height 30), 10 (height 5) and 30, the first two nodes share layer 0
                // with bottom 30, and the third node starts layer 1.
                bottom = top + graph.getHeight(nodes[i]);
            } else {
                // The layer's bottom is the lowest bottom of its boxes so far.
                bottom = Math.max(bottom, top + graph.getHeight(nodes[i]));
            }
            layers.setInt(nodes[i], layer);
        }
        // move targets down in topological order until every edge points down
        int[] open = new int[graph.nodeSlots()];
        app.collections.NodeList ready = new app.collections.NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // A node becomes ready once all of its in-edges have been handled. Nodes on a cycle
            // never become ready, so they keep their sweep layer and are left out of the count.
            open[nc.node().index()] = nc.node().inDegree();
            if (open[nc.node().index()] == 0) {
                ready.add(nc.node());
            }
        }
        int count = 0;
        while (!ready.isEmpty()) {
            Node n = ready.popNode();
            // A node is popped only after all of its predecessors, so its layer is final at this
            // point.
            count = Math.max(count, layers.getInt(n) + 1);
            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                Node t = e.target();
                if (layers.getInt(t) <= layers.getInt(n)) {
                    // Layers only ever rise. The raised target pushes its own successors down when
                    // it is popped.
                    layers.setInt(t, layers.getInt(n) + 1);
                }
                if (--open[t.index()] == 0) {
                    ready.add(t);
                }
            }
        }
        return count;
    }
}
