package dalrarel.graph.algo;

import java.util.ArrayList;
import java.util.List;

import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;

/**
 * Breadth-first search with edge directions ignored.
 */
public class BreadthFirstSearch {
    private BreadthFirstSearch() {
    }

    /**
     * The layers of a breadth-first search from the start nodes: layer 0 holds the start nodes,
     * layer i the nodes at distance i. Nodes not reached are in no layer.
     */
    public static NodeList[] getLayers(GraphFlags graph, NodeList start) {
        // Indexed by node index, so every node index must be below nodeCount.
        boolean[] seen = new boolean[graph.nodeCount()];
        List layers = new ArrayList();
        NodeList layer = new NodeList();
        // A start node listed twice appears once in layer 0. An empty start list gives an empty
        // array.
        for (NodeCursor nc = start.nodes(); nc.ok(); nc.next()) {
            if (!seen[nc.node().index()]) {
                seen[nc.node().index()] = true;
                layer.add(nc.node());
            }
        }
        while (!layer.isEmpty()) {
            layers.add(layer);
            NodeList next = new NodeList();
            for (NodeCursor nc = layer.nodes(); nc.ok(); nc.next()) {
                Node n = nc.node();
                for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                    Node m = ec.edge().opposite(n);
                    // Marking a node when it is queued, not when it is expanded, puts each node
                    // into exactly one layer: the first one that reaches it.
                    if (!seen[m.index()]) {
                        seen[m.index()] = true;
                        next.add(m);
                    }
                }
            }
            layer = next;
        }
        return (NodeList[]) layers.toArray(new NodeList[layers.size()]);
    }
}
