package dalrarel.shortestpath;

import java.util.PriorityQueue;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import app.collections.NodeMap2;

/**
 * Shortest path searches.
 */
final class ShortestPaths {
    private ShortestPaths() {
    }

    /**
     * Dijkstra's search from start over edges of non-negative weight. Afterwards dist holds the
     * length of a shortest path from start to each node (Double.MAX_VALUE for nodes it cannot
     * reach) and pred the last edge of that path (null for start and for nodes it cannot reach).
     * A directed search follows edges from source to target only; an undirected one both ways.
     */
    static void shortestPaths(GraphFlags graph, Node start, boolean directed, NodeMap2 weights, NodeMap dist,
            NodeMap pred) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            dist.setDouble(nc.node(), Double.MAX_VALUE);
            pred.set(nc.node(), null);
        }
        boolean[] done = new boolean[graph.nodeCount()];
        dist.setDouble(start, 0);
        // entries {distance, node index}; an entry whose distance is out of date is skipped
        PriorityQueue queue = new PriorityQueue(11, (a, b) -> Double.compare(((double[]) a)[0], ((double[]) b)[0]));
        Node[] nodes = graph.getNodeArray();
        queue.add(new double[]{0, start.index()});
        while (!queue.isEmpty()) {
            double[] entry = (double[]) queue.poll();
            Node v = nodes[(int) entry[1]];
            // A node may be queued several times. Only its first poll, with the smallest distance,
            // counts; later ones are out of date.
            if (done[v.index()]) {
                continue;
            }
            done[v.index()] = true;
            EdgeCursor ec = directed ? v.outEdges() : v.edges();
            for (; ec.ok(); ec.next()) {
                Edge e = ec.edge();
                // A directed search sees only out-edges, where v is the source. A self-loop leads
                // back to v, which is done.
                Node w = e.source() == v ? e.target() : e.source();
                // Weights must be non-negative, because a polled node is never revisited.
                double d = entry[0] + weights.getDouble(e);
                // Example: reaching w by 5 and then by 3 queues {5,w} and {3,w}. {3,w} is polled
                // first, and {5,w} is then skipped.
                if (!done[w.index()] && d < dist.getDouble(w)) {
                    dist.setDouble(w, d);
                    pred.set(w, e);
                    queue.add(new double[]{d, w.index()});
                }
            }
        }
    }
}
