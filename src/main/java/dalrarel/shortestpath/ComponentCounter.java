package dalrarel.shortestpath;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;

/**
 * Connected and biconnected components; edge directions are ignored.
 */
public class ComponentCounter {
    private ComponentCounter() {
    }

    /**
     * Numbers the biconnected components from 0: writes each edge's component number to components
     * and marks the cut vertices (nodes whose removal disconnects their component) true in
     * cutVertices; returns the number of components. A self-loop is a component of its own.
     */
    public static int countComponents(GraphFlags graph, EdgeData components, NodeMap cutVertices) {
        int n = graph.nodeCount();
        int[] number = new int[n];
        int[] low = new int[n];
        int[] parentEdge = new int[n];
        // -1 marks an unvisited node. number is the discovery time; low is the smallest discovery
        // time the subtree reaches by one back edge.
        java.util.Arrays.fill(number, -1);
        Edge[] edges = graph.edgeArray();
        // An undirected search meets every edge from both ends, so each edge is marked once.
        // Without the mark, the tree edge back to the parent would count as a back edge.
        boolean[] used = new boolean[edges.length];
        java.util.ArrayDeque edgeStack = new java.util.ArrayDeque();
        int count = 0;
        int time = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node root = nc.node();
            if (number[root.index()] >= 0) {
                continue;
            }
            number[root.index()] = low[root.index()] = time++;
            parentEdge[root.index()] = -1;
            int rootChildren = 0;
            // iterative depth-first search: each frame holds a node and the cursor over its edges
            java.util.ArrayDeque stack = new java.util.ArrayDeque();
            stack.push(new Object[] {root, root.edges()});
            while (!stack.isEmpty()) {
                Object[] top = (Object[]) stack.peek();
                Node v = (Node) top[0];
                EdgeCursor ec = (EdgeCursor) top[1];
                if (ec.ok()) {
                    Edge e = ec.edge();
                    ec.next();
                    if (used[e.index()]) {
                        continue;
                    }
                    used[e.index()] = true;
                    if (e.isSelfLoop()) {
                        // A self-loop gets its own number at once and never goes on the edge
                        // stack.
                        components.setInt(e, count++);
                        continue;
                    }
                    Node w = e.opposite(v);
                    // Tree and back edges are both stacked; a component later pops them down to
                    // its tree edge.
                    edgeStack.push(e);
                    if (number[w.index()] < 0) {
                        number[w.index()] = low[w.index()] = time++;
                        parentEdge[w.index()] = e.index();
                        if (v == root) {
                            rootChildren++;
                        }
                        stack.push(new Object[] {w, w.edges()});
                    } else {
                        // w is numbered already, so this is a back edge or a parallel edge, and it
                        // can lower v's low.
                        low[v.index()] = Math.min(low[v.index()], number[w.index()]);
                    }
                    continue;
                }
                stack.pop();
                // Popping the root ends this tree; the root has no parent to update.
                if (stack.isEmpty()) {
                    break;
                }
                Node u = (Node) ((Object[]) stack.peek())[0];
                low[u.index()] = Math.min(low[u.index()], low[v.index()]);
                // Example: on path a-b-c searched from a, low[c]=2 >= number[b]=1. So b-c alone
                // forms a component and b is a cut vertex.
                if (low[v.index()] >= number[u.index()]) {
                    // u separates the subtree of v: the edges down to v's tree edge form a component
                    if (u != root) {
                        cutVertices.setBool(u, true);
                    }
                    Edge f;
                    do {
                        f = (Edge) edgeStack.pop();
                        components.setInt(f, count);
                    } while (f.index() != parentEdge[v.index()]);
                    count++;
                }
            }
            // low never falls below the root's number, so the root is a cut vertex only with two
            // or more tree children.
            if (rootChildren > 1) {
                cutVertices.setBool(root, true);
            }
        }
        return count;
    }

    /** The edges of each component, by the numbers that {@link #countComponents} wrote. */
    public static EdgeList[] splitComponents(GraphFlags graph, EdgeData components, int count) {
        EdgeList[] result = new EdgeList[count];
        for (int i = 0; i < count; i++) {
            result[i] = new EdgeList();
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            // Every edge must hold a number below count, as countComponents wrote for this graph.
            result[components.getInt(ec.edge())].add(ec.edge());
        }
        return result;
    }

    /** Writes, for each node, the number of its connected component; returns their count. */
    public static int connectedComponents(GraphFlags graph, NodeMap components) {
        int[] c = new int[graph.nodeCount()];
        int count = ComponentIndexer.indexComponents(graph, c);
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            components.setInt(nc.node(), c[nc.node().index()]);
        }
        return count;
    }
}
