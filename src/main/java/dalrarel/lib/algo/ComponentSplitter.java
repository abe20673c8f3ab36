/*
 * Finds the connected components of a graph with a depth-first search from each unvisited node,
 * following edges either way, and collects each component's edges in the order they are first met.
 * The visited set is shared across starts, so each node is explored only once.
 */
package dalrarel.lib.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;

/**
 * Splits a graph into its connected components (edge directions do not matter).
 */
public class ComponentSplitter {
    private ComponentSplitter() {
    }

    /** The edges of each component, one list a component with edges, in the order of the nodes. */
    public static EdgeList[] split(GraphFlags graph) {
        HashSet seen = new HashSet();
        List components = new ArrayList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node start = nc.node();
            if (!seen.add(start)) {
                continue;
            }
            EdgeList edges = new EdgeList();
            // Each edge is met once from each end, so this set keeps it in the list only once.
            HashSet taken = new HashSet();
            List stack = new ArrayList();
            stack.add(start);
            while (!stack.isEmpty()) {
                Node n = (Node) stack.remove(stack.size() - 1);
                for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                    Edge e = ec.edge();
                    if (taken.add(e)) {
                        edges.add(e);
                    }
                    Node m = e.opposite(n);
                    if (seen.add(m)) {
                        stack.add(m);
                    }
                }
            }
            // A node without edges yields no list, so the array can be shorter than the number of
            // components; an empty graph gives an empty array.
            if (!edges.isEmpty()) {
                components.add(edges);
            }
        }
        return (EdgeList[]) components.toArray(new EdgeList[components.size()]);
    }
}
