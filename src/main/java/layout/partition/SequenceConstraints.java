package layout.partition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.collections.EdgeBend;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList2;
import dalrarel.graph.util.ArraySorter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Sequence constraints between pairs of nodes: the first node of a pair must stand left of the
 * second when both are in one layer. {@link #prepare} gives every constrained node its rank (the
 * length of the longest chain of constraints that ends at it); the constrained nodes of a layer
 * keep the order of their ranks, the other nodes go anywhere.
 */
public class SequenceConstraints {
    /**
     * Each entry is a Node[2] of {before, after}. Duplicates are kept, and list order matters: of
     * the pairs forming a cycle, the last one found closing it is dropped.
     */
    private final List pairs = new ArrayList();
    private int[] ranks;
    private int maxRank;

    /** Adds the constraint that before stands left of after. */
    public void addConstraint(Node before, Node after) {
        pairs.add(new Node[] {before, after});
    }

    /** Computes the ranks of the constrained nodes; a constraint that closes a cycle is ignored. */
    public void prepare(LayoutGraph graph, LabelLookup lookup, boolean incremental) {
        // Indexed by node slot; -1 marks a node that no constraint of this graph names.
        ranks = new int[graph.nodeSlots()];
        Arrays.fill(ranks, -1);
        for (int i = 0; i < pairs.size(); i++) {
            Node[] pair = (Node[]) pairs.get(i);
            // Pairs with a node outside this graph are skipped here and in every later pass.
            if (pair[0].getGraph() == graph && pair[1].getGraph() == graph) {
                ranks[pair[0].index()] = Math.max(ranks[pair[0].index()], 0);
                ranks[pair[1].index()] = Math.max(ranks[pair[1].index()], 0);
            }
        }
        // Pair i closes a cycle when its after node already reaches its before node over the
        // earlier kept pairs. With (a,b) then (b,a), the second is dropped.
        boolean[] closes = new boolean[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            Node[] pair = (Node[]) pairs.get(i);
            closes[i] = pair[0].getGraph() == graph && pair[1].getGraph() == graph
                    && reaches(graph, pair[1], pair[0], closes, i);
        }
        // relax the constraints at most once per node; the remaining constraints form no cycle
        maxRank = 0;
        // Each round lifts an after node to one above its before node. Without cycles a chain has
        // at most nodeCount - 1 links, so nodeCount rounds suffice. For (a,b),(b,c) the ranks end
        // as a 0, b 1, c 2.
        for (int round = 0; round < graph.nodeCount(); round++) {
            boolean changed = false;
            for (int i = 0; i < pairs.size(); i++) {
                Node[] pair = (Node[]) pairs.get(i);
                if (!closes[i] && pair[0].getGraph() == graph && pair[1].getGraph() == graph
                        && ranks[pair[1].index()] <= ranks[pair[0].index()]) {
                    ranks[pair[1].index()] = ranks[pair[0].index()] + 1;
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
        }
        // maxRank stays 0 when no node is constrained.
        for (int i = 0; i < ranks.length; i++) {
            maxRank = Math.max(maxRank, ranks[i]);
        }
    }

    /**
     * Gives every node the range its sort key may take: a constrained node of rank r gets
     * [r, r + 1), any other node the whole range [0, maxRank + 1).
     */
    public void computeRanges(LayoutGraph graph, int[] offsets, int[] spans) {
        // Both arrays are indexed by node index and must cover every node of the graph.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            int i = nc.node().index();
            // A node created after prepare lies beyond the ranks array and counts as
            // unconstrained.
            if (i < ranks.length && ranks[i] >= 0) {
                offsets[i] = ranks[i];
                spans[i] = 1;
            } else {
                offsets[i] = 0;
                spans[i] = maxRank + 1;
            }
        }
    }

    /** Whether the two nodes must keep their order: both are constrained and of different ranks. */
    public boolean isOrderFixed(LayoutGraph graph, Node a, Node b) {
        int ra = rankOf(a);
        int rb = rankOf(b);
        // Nodes of equal rank may be swapped, and so may an unconstrained node with any node.
        return ra >= 0 && rb >= 0 && ra != rb;
    }

    public Comparator createComparator(LayoutGraph graph, NodeList2[] layers, int[] indices) {
        // The cast makes Java pick the GraphFlags overload; without it this method would call
        // itself.
        return createComparator((GraphFlags) graph, layers, indices);
    }

    /**
     * An order of the nodes of each layer that sorts the constrained nodes by rank among the
     * places they hold now and leaves every other node where it is.
     */
    public Comparator createComparator(GraphFlags graph, NodeList2[] layers, int[] indices) {
        // Keys start as the current positions from indices, so unconstrained nodes keep their
        // place.
        final int[] keys = new int[indices.length];
        for (int l = 0; l < layers.length; l++) {
            List constrained = new ArrayList();
            List places = new ArrayList();
            for (EdgeBend c = layers[l].firstNode(); c != null; c = c.next()) {
                Node n = (Node) c.getValue();
                keys[n.index()] = indices[n.index()];
                if (rankOf(n) >= 0) {
                    constrained.add(n);
                    // The positions held by constrained nodes, in layer order, are handed out
                    // again by rank. For c(rank 2) at 0, x at 1 and a(rank 0) at 2, a gets 0, x
                    // keeps 1 and c gets 2.
                    places.add(new Integer(indices[n.index()]));
                }
            }
            Node[] sorted = (Node[]) constrained.toArray(new Node[constrained.size()]);
            // Arrays.sort on objects is stable, so nodes of equal rank keep their layer order.
            Arrays.sort(sorted, new Comparator() {
                public int compare(Object a, Object b) {
                    return ArraySorter.compare(rankOf((Node) a), rankOf((Node) b));
                }
            });
            java.util.Collections.sort(places);
            for (int i = 0; i < sorted.length; i++) {
                keys[sorted[i].index()] = ((Integer) places.get(i)).intValue();
            }
        }
        // Keys are positions within a layer. Nodes of different layers are also compared by them,
        // and a node in no layer has key 0.
        return new Comparator() {
            public int compare(Object a, Object b) {
                return ArraySorter.compare(keys[((Node) a).index()], keys[((Node) b).index()]);
            }
        };
    }

    /** Forgets the ranks. */
    public void dispose(LayoutGraph graph, LabelLookup lookup, boolean incremental) {
        ranks = null;
    }

    /**
     * A depth-first search that follows only pairs below limit that are not marked as closing.
     */
    private boolean reaches(LayoutGraph graph, Node from, Node to, boolean[] ignored, int limit) {
        boolean[] seen = new boolean[graph.nodeSlots()];
        List stack = new ArrayList();
        stack.add(from);
        seen[from.index()] = true;
        while (!stack.isEmpty()) {
            Node n = (Node) stack.remove(stack.size() - 1);
            if (n == to) {
                return true;
            }
            for (int j = 0; j < limit; j++) {
                Node[] pair = (Node[]) pairs.get(j);
                if (!ignored[j] && pair[0] == n && pair[1].getGraph() == graph
                        && !seen[pair[1].index()]) {
                    seen[pair[1].index()] = true;
                    stack.add(pair[1]);
                }
            }
        }
        return false;
    }

    private int rankOf(Node n) {
        // -1 before prepare, after dispose, and for nodes created after prepare.
        return ranks == null || n.index() >= ranks.length ? -1 : ranks[n.index()];
    }
}
