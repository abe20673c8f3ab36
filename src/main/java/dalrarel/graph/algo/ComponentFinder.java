package dalrarel.graph.algo;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;

/**
 * Reduces a graph to a spanning forest.
 */
public class ComponentFinder {
    private ComponentFinder() {
    }

    /**
     * Hides the edges that a breadth-first spanning forest (edge directions ignored) does not use
     * and returns them, so that they can be put back with reInsertEdge.
     */
    public static EdgeList removeNonTreeEdges(GraphFlags graph) {
        boolean[] seen = new boolean[graph.nodeCount()];
        // Marks the edges that first reach a node, so a component of n nodes keeps n - 1 of them.
        boolean[] tree = new boolean[graph.edgeCount()];
        // Every node not yet reached starts a new tree, so each connected component gets exactly
        // one.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (seen[nc.node().index()]) {
                continue;
            }
            seen[nc.node().index()] = true;
            NodeList queue = new NodeList(nc.node());
            while (!queue.isEmpty()) {
                Node n = queue.popNode();
                for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                    Node m = ec.edge().opposite(n);
                    if (!seen[m.index()]) {
                        seen[m.index()] = true;
                        tree[ec.edge().index()] = true;
                        queue.add(m);
                    }
                }
            }
        }
        EdgeList removed = new EdgeList();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            if (!tree[ec.edge().index()]) {
                removed.add(ec.edge());
            }
        }
        // Edges are hidden only after the scan over graph.edges() has finished, so that scan sees
        // the graph unchanged.
        for (EdgeCursor ec = removed.edges(); ec.ok(); ec.next()) {
            graph.hideEdge(ec.edge());
        }
        return removed;
    }
}
