package dalrarel.core.shortestpath;

import java.util.ArrayList;
import java.util.Arrays;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;

/**
 * Distances in a graph of difference constraints.
 */
public class ShortestPaths {
    private ShortestPaths() {
    }

    /**
     * Gives each node an integer coordinate such that every edge is at least as long as its minimal
     * length (target minus source), while the sum of the edge lengths times their weights is as
     * small as it can be (network simplex on a tight spanning tree). Missing values count as 0.
     * The graph must have no cycle of positive minimal length; the coordinates of each connected
     * part start at 0.
     */
    public static void computeDistances(GraphFlags graph, NodeMap distances, EdgeData weights, EdgeData minLengths) {
        // The solver reads the graph into arrays once; nothing is written to distances until solve
        // has finished every connected part.
        new Solver(graph, weights, minLengths).solve(distances);
    }

    /**
     * Nodes and edges are numbered in cursor order, and every array is indexed by those numbers.
     * rank holds the coordinates being built. inTree marks the tree edges of all parts at once.
     */
    private static class Solver {
        final int n;
        final int m;
        final int[] src;
        final int[] tgt;
        final int[] len;
        final int[] wgt;
        final int[] rank;
        final boolean[] inTree;
        /**
         * Each edge is listed at both of its ends, so a walk can follow edges in either direction.
         */
        final ArrayList[] incident;
        final Node[] nodes;

        Solver(GraphFlags graph, EdgeData weights, EdgeData minLengths) {
            n = graph.nodeCount();
            m = graph.edgeCount();
            nodes = new Node[n];
            java.util.HashMap index = new java.util.HashMap();
            int i = 0;
            for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
                nodes[i] = nc.node();
                index.put(nodes[i], Integer.valueOf(i));
                i++;
            }
            src = new int[m];
            tgt = new int[m];
            len = new int[m];
            wgt = new int[m];
            incident = new ArrayList[n];
            for (int k = 0; k < n; k++) {
                incident[k] = new ArrayList();
            }
            int e = 0;
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge edge = ec.edge();
                src[e] = ((Integer) index.get(edge.source())).intValue();
                tgt[e] = ((Integer) index.get(edge.target())).intValue();
                // A missing map gives 0 for every edge: no minimal length, or no weight.
                len[e] = minLengths == null ? 0 : minLengths.getInt(edge);
                wgt[e] = weights == null ? 0 : weights.getInt(edge);
                incident[src[e]].add(Integer.valueOf(e));
                incident[tgt[e]].add(Integer.valueOf(e));
                e++;
            }
            rank = new int[n];
            inTree = new boolean[m];
        }

        void solve(NodeMap distances) {
            // The first feasible ranks are set for the whole graph before any part is optimized,
            // so every edge starts with slack of at least 0.
            initRanks();
            boolean[] done = new boolean[n];
            for (int root = 0; root < n; root++) {
                if (!done[root]) {
                    // Each node lies in exactly one part, so done makes every part get optimized
                    // exactly once.
                    int[] part = component(root);
                    for (int k = 0; k < part.length; k++) {
                        done[part[k]] = true;
                    }
                    optimize(part);
                }
            }
            for (int k = 0; k < n; k++) {
                distances.setInt(nodes[k], rank[k]);
            }
        }

        /** Longest paths from the sources by the minimal lengths: a first feasible solution. */
        private void initRanks() {
            Arrays.fill(rank, 0);
            // Without a positive cycle, longest paths settle within n rounds and the next round
            // changes nothing. For a chain a->b->c with lengths 2 and 3, the first round sets b=2
            // and c=5, and the second round returns.
            for (int round = 0; round <= n; round++) {
                boolean changed = false;
                for (int e = 0; e < m; e++) {
                    if (rank[tgt[e]] < rank[src[e]] + len[e]) {
                        rank[tgt[e]] = rank[src[e]] + len[e];
                        changed = true;
                    }
                }
                if (!changed) {
                    return;
                }
            }
            throw new IllegalArgumentException("constraints with a cycle of positive length");
        }

        /**
         * Slack 0 means the edge is tight; every edge keeps a slack of at least 0.
         */
        private int slack(int e) {
            return rank[tgt[e]] - rank[src[e]] - len[e];
        }

        /**
         * Breadth-first search that ignores edge direction; the root comes first in the result.
         */
        private int[] component(int root) {
            boolean[] seen = new boolean[n];
            ArrayList list = new ArrayList();
            list.add(Integer.valueOf(root));
            seen[root] = true;
            for (int k = 0; k < list.size(); k++) {
                int v = ((Integer) list.get(k)).intValue();
                for (int j = 0; j < incident[v].size(); j++) {
                    int e = ((Integer) incident[v].get(j)).intValue();
                    int w = src[e] == v ? tgt[e] : src[e];
                    if (!seen[w]) {
                        seen[w] = true;
                        list.add(Integer.valueOf(w));
                    }
                }
            }
            int[] result = new int[list.size()];
            for (int k = 0; k < result.length; k++) {
                result[k] = ((Integer) list.get(k)).intValue();
            }
            return result;
        }

        private void optimize(int[] part) {
            feasibleTree(part);
            // The pivots are capped; when the cap is reached, the current feasible ranks are kept.
            for (int iteration = 0; iteration < 10 * m + 100; iteration++) {
                int leave = -1;
                int leaveCut = 0;
                boolean[] tail = null;
                for (int e = 0; e < m; e++) {
                    if (!inTree[e]) {
                        continue;
                    }
                    // Null means removing e does not split the tree, so e cannot leave.
                    boolean[] side = tailSide(e);
                    if (side == null) {
                        continue;
                    }
                    int cut = cutValue(side);
                    // A negative cut value means moving the head part away lowers the weighted
                    // length; the most negative one leaves.
                    if (cut < leaveCut) {
                        leave = e;
                        leaveCut = cut;
                        tail = side;
                    }
                }
                // No tree edge has a negative cut value, so the ranks of this part are optimal.
                if (leave < 0) {
                    break;
                }
                // the entering edge goes from the head part to the tail part with the least slack
                int enter = -1;
                for (int e = 0; e < m; e++) {
                    // Only edges from the head part into the tail part limit the move, because
                    // those are the edges that get shorter.
                    if (!inTree[e] && partMark[src[e]] && !tail[src[e]] && tail[tgt[e]]
                            && (enter < 0 || slack(e) < slack(enter))) {
                        enter = e;
                    }
                }
                // No edge limits the move; stop with the current ranks.
                if (enter < 0) {
                    break;
                }
                int delta = slack(enter);
                // Only nodes of this part move; other parts keep their ranks.
                for (int k = 0; k < part.length; k++) {
                    if (!tail[part[k]]) {
                        rank[part[k]] += delta;
                    }
                }
                // moving the head part away by delta keeps the tree tight and makes enter tight
                inTree[leave] = false;
                inTree[enter] = true;
            }
            // The part is shifted so its smallest coordinate is 0; for example, ranks 3, 5, 4
            // become 0, 2, 1. Slacks are unchanged.
            int min = Integer.MAX_VALUE;
            for (int k = 0; k < part.length; k++) {
                min = Math.min(min, rank[part[k]]);
            }
            for (int k = 0; k < part.length; k++) {
                rank[part[k]] -= min;
            }
        }

        /**
         * Marks the nodes of the part being optimized. It is set in feasibleTree, which must run
         * before grow, cutValue and the pivots that read it.
         */
        private boolean[] partMark;

        /** Grows a spanning tree of tight edges, shifting the tree to make the nearest edge tight. */
        private void feasibleTree(int[] part) {
            partMark = new boolean[n];
            for (int k = 0; k < part.length; k++) {
                partMark[part[k]] = true;
            }
            boolean[] tree = new boolean[n];
            tree[part[0]] = true;
            int size = 1;
            // Each round adds everything reachable over tight edges. It then shifts the tree so
            // that the crossing edge with the least slack becomes tight, and the next grow adds at
            // least one node.
            while (size < part.length) {
                size += grow(tree);
                if (size >= part.length) {
                    break;
                }
                int best = -1;
                // Such an edge exists while the tree is smaller than the part, because the part is
                // connected.
                for (int e = 0; e < m; e++) {
                    if (partMark[src[e]] && tree[src[e]] != tree[tgt[e]]
                            && (best < 0 || slack(e) < slack(best))) {
                        best = e;
                    }
                }
                int delta = slack(best);
                // With the tree at the target end, the tree moves down by the slack; otherwise it
                // moves up. For slack 3 with the tree at the target, the tree moves by -3. Other
                // crossing edges keep a slack of at least 0, since best has the least slack.
                if (tree[tgt[best]]) {
                    delta = -delta;
                }
                for (int k = 0; k < part.length; k++) {
                    if (tree[part[k]]) {
                        rank[part[k]] += delta;
                    }
                }
            }
        }

        /** Adds the nodes reachable over tight edges to the tree; returns how many were added. */
        private int grow(boolean[] tree) {
            int added = 0;
            boolean changed = true;
            while (changed) {
                changed = false;
                for (int e = 0; e < m; e++) {
                    // Each edge taken has one end in the tree and one outside, so it adds exactly
                    // one node, and added counts nodes.
                    if (partMark[src[e]] && tree[src[e]] != tree[tgt[e]] && slack(e) == 0) {
                        tree[src[e]] = true;
                        tree[tgt[e]] = true;
                        inTree[e] = true;
                        added++;
                        changed = true;
                    }
                }
            }
            return added;
        }

        /** The nodes on the source side of the tree without edge e. */
        private boolean[] tailSide(int e) {
            // Depth-first search from the source of e over tree edges other than e.
            boolean[] side = new boolean[n];
            ArrayList stack = new ArrayList();
            stack.add(Integer.valueOf(src[e]));
            side[src[e]] = true;
            while (!stack.isEmpty()) {
                int v = ((Integer) stack.remove(stack.size() - 1)).intValue();
                for (int j = 0; j < incident[v].size(); j++) {
                    int f = ((Integer) incident[v].get(j)).intValue();
                    if (f == e || !inTree[f]) {
                        continue;
                    }
                    int w = src[f] == v ? tgt[f] : src[f];
                    if (!side[w]) {
                        side[w] = true;
                        stack.add(Integer.valueOf(w));
                    }
                }
            }
            // If the target of e is reached without e, the tree does not separate the two ends.
            return side[tgt[e]] ? null : side;
        }

        /**
         * The change of the weighted length when the head part moves one unit away from the tail
         * part: the weights of the edges from tail to head minus those from head to tail.
         */
        private int cutValue(boolean[] tail) {
            // Edges with both ends on the same side keep their length when the head part moves, so
            // only crossing edges count.
            int cut = 0;
            for (int e = 0; e < m; e++) {
                if (!partMark[src[e]]) {
                    continue;
                }
                if (tail[src[e]] && !tail[tgt[e]]) {
                    cut += wgt[e];
                } else if (!tail[src[e]] && tail[tgt[e]]) {
                    cut -= wgt[e];
                }
            }
            return cut;
        }
    }
}
