package dalrarel.graph.algo;

import app.collections.GraphFlags;
import app.collections.NodeCursor;
import app.collections.NodeList;

/**
 * A node order in which a tree's parents come before their children.
 */
public class GraphOrder {
    private GraphOrder() {
    }

    /**
     * The nodes in breadth-first order (edge directions ignored) from the root of
     * {@link GraphUtils#findRoot}; further components follow, each from its first node.
     */
    public static NodeList order(GraphFlags graph) {
        NodeList result = new NodeList();
        // An empty graph gives an empty list without asking for a root.
        if (graph.isEmpty()) {
            return result;
        }
        boolean[] seen = new boolean[graph.nodeCount()];
        NodeList starts = new NodeList(GraphUtils.findRoot(graph));
        // The root comes first and appears again among all the nodes. The seen check skips that
        // repeat and every other node already placed.
        starts.addAll(new NodeList(graph.nodes()));
        for (NodeCursor nc = starts.nodes(); nc.ok(); nc.next()) {
            if (seen[nc.node().index()]) {
                continue;
            }
            // Each search covers a whole component, so only one start per component is used.
            NodeList[] layers = BreadthFirstSearch.getLayers(graph, new NodeList(nc.node()));
            for (int i = 0; i < layers.length; i++) {
                for (NodeCursor lc = layers[i].nodes(); lc.ok(); lc.next()) {
                    seen[lc.node().index()] = true;
                    result.add(lc.node());
                }
            }
        }
        return result;
    }
}
