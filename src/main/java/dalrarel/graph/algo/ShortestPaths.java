/*
 * Runs Dijkstra's search from all nodes without in-edges at once, relaxing out-edges in order of
 * distance, then collects for each reached node the edge that last lowered its distance, which
 * gives one tree edge per node reached from a source.
 */
package dalrarel.graph.algo;

import java.util.Arrays;
import java.util.PriorityQueue;

import app.collections.Edge;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Shortest paths along the directed edges of a graph.
 */
public class ShortestPaths {
    private ShortestPaths() {
    }

    /**
     * The edges of a shortest-path tree that reaches every node from the nodes without in-edges,
     * with the edge costs of the map (which must not be negative).
     */
    public static EdgeList shortestPathEdges(LayoutGraph graph, EdgeData costs) {
        // Both arrays are indexed by node index; infinity marks a node not yet reached.
        double[] dist = new double[graph.nodeSlots()];
        Edge[] via = new Edge[graph.nodeSlots()];
        Arrays.fill(dist, Double.POSITIVE_INFINITY);
        // Entries are {distance, node index} pairs, ordered by distance; a node is queued again
        // each time its distance drops.
        PriorityQueue queue = new PriorityQueue(11, new java.util.Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((double[]) a)[0], ((double[]) b)[0]);
            }
        });
        Node[] nodes = graph.getNodeArray();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            if (n.inDegree() == 0) {
                dist[n.index()] = 0;
                queue.add(new double[] {0, n.index()});
            }
        }
        while (!queue.isEmpty()) {
            double[] entry = (double[]) queue.poll();
            Node n = nodes[(int) entry[1]];
            // A stale entry, queued before a shorter distance was found, is skipped.
            if (entry[0] > dist[n.index()]) {
                continue;
            }
            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                // For example, n at 2 with edge cost 3 gives 5; only a strictly smaller value
                // replaces the target's, so a tie keeps the first edge found.
                double d = dist[n.index()] + costs.getDouble(e);
                Node t = e.target();
                if (d < dist[t.index()]) {
                    dist[t.index()] = d;
                    via[t.index()] = e;
                    queue.add(new double[] {d, t.index()});
                }
            }
        }
        EdgeList result = new EdgeList();
        // Sources have no in-edges and unreached nodes are never relaxed, so neither adds an edge.
        for (int i = 0; i < via.length; i++) {
            if (via[i] != null) {
                result.add(via[i]);
            }
        }
        return result;
    }
}
