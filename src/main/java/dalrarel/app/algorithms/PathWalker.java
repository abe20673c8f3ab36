package dalrarel.app.algorithms;

import app.collections.Edge;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;

/**
 * A depth-first walk of a graph. It starts at a given node and then at every node not reached
 * yet, and reports each node once, when it is first reached, with its number in the walk.
 * Undirected walks follow edges both ways; reverse walks try the edges of a node last to first.
 */
public abstract class PathWalker {
    private boolean directed = true;
    private boolean reverse;

    public void setDirected(boolean directed) {
        this.directed = directed;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    /** Called when the walk first reaches a node; number counts the nodes reached from 0. */
    protected abstract void visit(Node node, int number);

    /** Walks the whole graph, starting at start (or at the first node when start is null). */
    public void run(GraphFlags graph, Node start) {
        // The array is indexed by node index, so nodeSlots must cover every index in the graph.
        boolean[] seen = new boolean[graph.nodeSlots()];
        // An array, so that every call to walk advances one counter shared across all start nodes.
        int[] count = {0};
        if (start != null) {
            // Starting here first gives start the number 0. The loop below then picks up the
            // unreached nodes in graph order.
            walk(start, seen, count);
        }
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!seen[nc.node().index()]) {
                walk(nc.node(), seen, count);
            }
        }
    }

    private void walk(Node start, boolean[] seen, int[] count) {
        // an explicit stack of (node, next edge) frames, so long paths cannot overflow the call stack
        java.util.ArrayList stack = new java.util.ArrayList();
        seen[start.index()] = true;
        visit(start, count[0]++);
        // A frame holds the node, the next edge to try, and whether out-edges (true) or in-edges
        // are being tried.
        stack.add(new Object[] {start, first(start, true), Boolean.TRUE});
        while (!stack.isEmpty()) {
            Object[] frame = (Object[]) stack.get(stack.size() - 1);
            Node n = (Node) frame[0];
            Edge e = (Edge) frame[1];
            boolean outPart = ((Boolean) frame[2]).booleanValue();
            if (e == null) {
                // Once the out-edges are done, an undirected walk tries the in-edges of the same
                // node.
                if (outPart && !directed) {
                    frame[1] = first(n, false);
                    frame[2] = Boolean.FALSE;
                } else {
                    stack.remove(stack.size() - 1);
                }
                continue;
            }
            // The frame advances before descending, so it resumes at the following edge once the
            // child is finished.
            frame[1] = outPart ? (reverse ? e.prevOutEdge() : e.nextOutEdge()) : (reverse ? e.prevInEdge() : e.nextInEdge());
            Node m = e.opposite(n);
            if (!seen[m.index()]) {
                seen[m.index()] = true;
                // Nodes are numbered when first reached, in preorder.
                visit(m, count[0]++);
                stack.add(new Object[] {m, first(m, true), Boolean.TRUE});
            }
        }
    }

    private Edge first(Node n, boolean out) {
        if (out) {
            return reverse ? n.lastOutEdge() : n.firstOutEdge();
        }
        return reverse ? n.lastInEdge() : n.firstInEdge();
    }
}
