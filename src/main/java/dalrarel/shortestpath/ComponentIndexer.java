package dalrarel.shortestpath;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;

/**
 * Numbers the connected components of a graph and orders its nodes by depth-first search.
 */
public class ComponentIndexer {
    private ComponentIndexer() {
    }

    /**
     * Writes the number of each node's connected component (edge directions ignored) to
     * components[node.index()], numbering in node order from 0; returns the number of components.
     */
    public static int indexComponents(GraphFlags graph, int[] components) {
        // -1 marks a node not yet reached. The array needs a slot for every node index.
        java.util.Arrays.fill(components, -1);
        int count = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (components[nc.node().index()] >= 0) {
                continue;
            }
            NodeList stack = new NodeList(nc.node());
            // Marked when pushed, not when popped, so a node reached from several neighbours is
            // pushed once.
            components[nc.node().index()] = count;
            while (!stack.isEmpty()) {
                Node n = stack.popNode();
                for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
                    Node m = ec.edge().opposite(n);
                    if (components[m.index()] < 0) {
                        components[m.index()] = count;
                        stack.add(m);
                    }
                }
            }
            count++;
        }
        return count;
    }

    /**
     * The nodes in the order a depth-first search along out-edges finishes them; reversed, this is
     * a topological order of an acyclic graph.
     */
    public static NodeList orderNodes(GraphFlags graph) {
        NodeList result = new NodeList();
        boolean[] visited = new boolean[graph.nodeCount()];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!visited[nc.node().index()]) {
                visit(nc.node(), visited, result);
            }
        }
        return result;
    }

    private static void visit(Node start, boolean[] visited, NodeList result) {
        // iterative depth-first search: the stack holds each node with its next out-edge
        java.util.ArrayDeque stack = new java.util.ArrayDeque();
        visited[start.index()] = true;
        // Each frame keeps the next out-edge to try, so a node resumes where it left off once a
        // child finishes.
        stack.push(new Object[] {start, start.firstOutEdge()});
        while (!stack.isEmpty()) {
            Object[] top = (Object[]) stack.peek();
            Edge e = (Edge) top[1];
            if (e == null) {
                stack.pop();
                // A node is added only after all its successors finished. For an edge u->v in an
                // acyclic graph, v comes before u.
                result.add(top[0]);
                continue;
            }
            top[1] = e.nextOutEdge();
            Node m = e.target();
            if (!visited[m.index()]) {
                visited[m.index()] = true;
                stack.push(new Object[] {m, m.firstOutEdge()});
            }
        }
    }
}
