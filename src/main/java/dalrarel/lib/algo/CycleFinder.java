package dalrarel.lib.algo;

import java.util.HashMap;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;

/**
 * Finds a cycle of a graph.
 */
public class CycleFinder {
    private CycleFinder() {
    }

    /**
     * The edges of one cycle, in the order of the cycle, or an empty list if there is none. With
     * directed the edges are followed from source to target; otherwise in either direction, and
     * an edge is not walked back along itself.
     */
    public static EdgeList findCycle(GraphFlags graph, boolean directed) {
        Map state = new HashMap();
        // Maps each reached node, except the starts, to the edge it was first reached by.
        Map via = new HashMap();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!state.containsKey(nc.node())) {
                // The maps are shared between starts, so nodes finished in an earlier search are
                // not entered again.
                EdgeList cycle = search(nc.node(), directed, state, via);
                if (cycle != null) {
                    return cycle;
                }
            }
        }
        return new EdgeList();
    }

    // depth-first search without recursion; state: FALSE while on the stack, TRUE when done
    private static EdgeList search(Node start, boolean directed, Map state, Map via) {
        java.util.ArrayList stack = new java.util.ArrayList();
        java.util.ArrayList cursors = new java.util.ArrayList();
        state.put(start, Boolean.FALSE);
        stack.add(start);
        cursors.add(directed ? start.outEdges() : start.edges());
        while (!stack.isEmpty()) {
            Node n = (Node) stack.get(stack.size() - 1);
            EdgeCursor ec = (EdgeCursor) cursors.get(cursors.size() - 1);
            if (!ec.ok()) {
                state.put(n, Boolean.TRUE);
                stack.remove(stack.size() - 1);
                cursors.remove(cursors.size() - 1);
                continue;
            }
            Edge e = ec.edge();
            // The cursor moves on before any descent, so the search resumes past e when it comes
            // back to n.
            ec.next();
            // Undirected, the edge n was reached by would lead back to its parent on the stack and
            // look like a cycle. Only that edge is skipped, so a second edge to the parent closes
            // a cycle of two.
            if (!directed && e == via.get(n)) {
                continue;
            }
            Node m = e.opposite(n);
            Object s = state.get(m);
            if (s == null) {
                via.put(m, e);
                state.put(m, Boolean.FALSE);
                stack.add(m);
                cursors.add(directed ? m.outEdges() : m.edges());
            } else if (s == Boolean.FALSE) {
                // m is on the stack: the edges from m down to n, then e, close the cycle
                EdgeList cycle = new EdgeList();
                cycle.add(e);
                // Following via edges up from n reaches m; putting each in front makes the cycle
                // run from m to n, then e back to m. For a self loop the walk is empty and the
                // cycle is e alone.
                for (Node k = n; k != m; ) {
                    Edge back = (Edge) via.get(k);
                    cycle.addFirst(back);
                    k = back.opposite(k);
                }
                return cycle;
            }
        }
        return null;
    }
}
