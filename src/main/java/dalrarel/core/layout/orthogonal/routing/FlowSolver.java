package dalrarel.core.layout.orthogonal.routing;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.Node;

/**
 * Minimum-cost flow from a source to a sink by successive shortest paths (Dijkstra with node
 * potentials). Edge capacities come from the one-edge constraints (an edge without one is
 * unbounded). Constraints over several edges are kept by repair rounds: an edge of a violated one
 * is closed and the flow computed again.
 */
public class FlowSolver {
    /**
     * A quarter of the long range leaves room to add a distance and a reduced cost, or a few
     * unbounded capacities, without overflow.
     */
    private static final long INFINITE = Long.MAX_VALUE / 4;
    private static final Comparator BY_DISTANCE = new Comparator() {
        public int compare(Object a, Object b) {
            return Long.compare(((long[]) a)[0], ((long[]) b)[0]);
        }
    };

    /**
     * Fills flow with a minimum-cost flow that saturates the edges out of the source and returns
     * its cost. rounds bounds the repair rounds for shared constraints; predecessors and
     * successors chain the edges of a shared group around their node, and an edge whose successor
     * is free is closed first. Throws when the supply cannot all reach the sink.
     */
    public double solve(GraphFlags network, Node source, Node sink, EdgeData cost, EdgeData flow, int rounds,
                        List constraints, List groups, EdgeData predecessors, EdgeData successors) {
        int m = network.edgeCount();
        Edge[] edges = network.edgeArray();
        long[] cap = new long[m];
        Arrays.fill(cap, INFINITE);
        for (int i = 0; i < constraints.size(); i++) {
            Constraint c = (Constraint) constraints.get(i);
            // Only one-edge constraints become capacities, and the smallest one wins when an edge
            // has several. Constraints over several edges are left to the repair rounds below.
            if (c.getEdges().size() == 1) {
                int k = ((Edge) c.getEdges().get(0)).index();
                cap[k] = Math.min(cap[k], c.getCapacity());
            }
        }
        // The supply is the summed capacity out of the source: out-edges capped at 3 and 4 give 7.
        long supply = 0;
        for (EdgeCursor ec = source.outEdges(); ec.ok(); ec.next()) {
            supply += cap[ec.edge().index()];
        }
        long[] result = null;
        for (int round = 0; ; round++) {
            long[] f = minCostFlow(network, edges, source, sink, cost, cap);
            // In the first round a shortfall means no feasible flow and throws. In a later round,
            // a closed edge caused it, so the last flow that carried the full supply is kept.
            if (sum(source, f, true) < supply) {
                if (result != null) {
                    break;
                }
                throw new IllegalStateException("the flow network has no feasible flow");
            }
            result = f;
            boolean repaired = false;
            // Edges are closed only while round < max(1, rounds), so rounds of 0 still allows one
            // repair. After that the last flow is kept as it stands.
            for (int i = 0; i < constraints.size() && round < Math.max(1, rounds); i++) {
                Constraint c = (Constraint) constraints.get(i);
                List es = c.getEdges();
                if (es.size() < 2) {
                    continue;
                }
                long used = 0;
                for (int k = 0; k < es.size(); k++) {
                    used += f[((Edge) es.get(k)).index()];
                }
                if (used > c.getCapacity()) {
                    // A closed edge gets capacity 0 and stays closed for every later round.
                    cap[((Edge) es.get(toClose(es, f, successors))).index()] = 0;
                    repaired = true;
                }
            }
            if (!repaired) {
                break;
            }
        }
        double total = 0;
        for (int k = 0; k < m; k++) {
            flow.setInt(edges[k], (int) result[k]);
            total += result[k] * (double) cost.getInt(edges[k]);
        }
        return total;
    }

    /** The edge of a violated shared constraint to close: one with flow whose successor is free. */
    private static int toClose(List es, long[] f, EdgeData successors) {
        int pick = -1;
        for (int k = 0; k < es.size(); k++) {
            Edge e = (Edge) es.get(k);
            if (f[e.index()] > 0) {
                Edge next = successors == null ? null : (Edge) successors.get(e);
                if (pick < 0 || (next != null && f[next.index()] == 0)) {
                    pick = k;
                }
            }
        }
        return pick;
    }

    private static long sum(Node n, long[] f, boolean out) {
        long s = 0;
        for (EdgeCursor ec = out ? n.outEdges() : n.inEdges(); ec.ok(); ec.next()) {
            s += f[ec.edge().index()];
        }
        return s;
    }

    /**
     * The potentials start at zero, so the first Dijkstra pass relies on the edge costs being
     * non-negative. Later passes keep reduced costs non-negative through the potentials.
     */
    private long[] minCostFlow(GraphFlags network, Edge[] edges, Node source, Node sink, EdgeData cost, long[] cap) {
        int n = network.nodeCount();
        int m = edges.length;
        long[] f = new long[m];
        int[] from = new int[m];
        int[] to = new int[m];
        long[] c = new long[m];
        int[] degree = new int[n];
        // Degrees are counted first so each node's arc array can be sized exactly.
        for (int k = 0; k < m; k++) {
            from[k] = edges[k].source().index();
            to[k] = edges[k].target().index();
            c[k] = cost.getInt(edges[k]);
            degree[from[k]]++;
            degree[to[k]]++;
        }
        // arcs 2k (forward) and 2k+1 (backward) of edge k, listed at their tails
        int[][] arcs = new int[n][];
        for (int v = 0; v < n; v++) {
            arcs[v] = new int[degree[v]];
            // degree is reset and reused as the fill position of each arc array.
            degree[v] = 0;
        }
        for (int k = 0; k < m; k++) {
            // Arc 2k leaves the source of edge k and arc 2k+1 leaves its target. a >> 1 gives k
            // back, and a & 1 gives the direction.
            arcs[from[k]][degree[from[k]]++] = 2 * k;
            arcs[to[k]][degree[to[k]]++] = 2 * k + 1;
        }
        long[] potential = new long[n];
        long[] dist = new long[n];
        int[] via = new int[n];
        int s = source.index();
        int t = sink.index();
        while (true) {
            Arrays.fill(dist, INFINITE);
            Arrays.fill(via, -1);
            dist[s] = 0;
            PriorityQueue queue = new PriorityQueue(16, BY_DISTANCE);
            queue.add(new long[] {0, s});
            while (!queue.isEmpty()) {
                long[] top = (long[]) queue.poll();
                int u = (int) top[1];
                // Queue entries made stale by a later, shorter distance are skipped instead of
                // removed.
                if (top[0] > dist[u]) {
                    continue;
                }
                for (int i = 0; i < arcs[u].length; i++) {
                    int a = arcs[u][i];
                    int k = a >> 1;
                    boolean forward = (a & 1) == 0;
                    // A backward arc can undo at most the flow already on the edge.
                    long residual = forward ? cap[k] - f[k] : f[k];
                    if (residual <= 0) {
                        continue;
                    }
                    int v = forward ? to[k] : from[k];
                    // Adding potentials keeps reduced costs non-negative on residual arcs, which
                    // Dijkstra needs.
                    long reduced = (forward ? c[k] : -c[k]) + potential[u] - potential[v];
                    if (dist[u] + reduced < dist[v]) {
                        dist[v] = dist[u] + reduced;
                        via[v] = a;
                        queue.add(new long[] {dist[v], v});
                    }
                }
            }
            // When the sink is unreachable, no augmenting path is left and f is the final flow.
            if (dist[t] >= INFINITE) {
                return f;
            }
            for (int v = 0; v < n; v++) {
                // Nodes not reached keep their old potential; adding INFINITE would overflow.
                if (dist[v] < INFINITE) {
                    potential[v] += dist[v];
                }
            }
            long push = INFINITE;
            // The walk follows via back from the sink. A forward arc is entered from its edge's
            // source, a backward one from its target.
            for (int v = t; v != s; ) {
                int a = via[v];
                int k = a >> 1;
                boolean forward = (a & 1) == 0;
                push = Math.min(push, forward ? cap[k] - f[k] : f[k]);
                v = forward ? from[k] : to[k];
            }
            for (int v = t; v != s; ) {
                int a = via[v];
                int k = a >> 1;
                boolean forward = (a & 1) == 0;
                // Pushing on a backward arc cancels flow on the edge.
                f[k] += forward ? push : -push;
                v = forward ? from[k] : to[k];
            }
        }
    }
}
