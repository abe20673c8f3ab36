package layout.partition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.graph.util.ArraySorter;
import dalrarel.layout.labeling.LabelPosition;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Edge orders for the sequencing of the layers. Each edge has a side and a weight at each of its
 * two ends, kept in two pairs of arrays indexed by edge: the first pair for the end the
 * comparators for {@code true} look at, the second pair for the other end. Sides order the ports
 * of one node side to side (-1 left, 0 along the natural side, 1 right; -2 takes the end out of
 * side comparisons); a weight above 0 marks a fixed port and orders fixed ports among themselves.
 * <p>
 * The two mode bytes belong to the comparators for {@code true} and for {@code false}:
 * {@link #SIDES} makes a comparator look at sides and weights, {@link #SWAPPED} makes it take the
 * other pair as its own end.
 */
public class PortComparators {
    /** The comparator orders by sides and weights before positions. */
    public static final byte SIDES = 1;
    /** The comparator takes the second pair of arrays as the arrays of its own end. */
    public static final byte SWAPPED = 2;

    /**
     * Indexed by node index: the node's layer and its index within that layer.
     */
    final int[] layers;
    final int[] positions;
    /**
     * Side and weight arrays are indexed by edge index. They are stored without copying, so later
     * writes to them change the order.
     */
    final byte[] firstSides;
    final int[] firstWeights;
    final byte[] secondSides;
    final int[] secondWeights;
    /**
     * Mode bits: SIDES is 1 and SWAPPED is 2. A mode of 3 sets both.
     */
    final byte trueMode;
    final byte falseMode;

    PortComparators(int[] layers, int[] positions, byte[] firstSides, int[] firstWeights, byte[] secondSides,
            int[] secondWeights, byte trueMode, byte falseMode) {
        this.layers = layers;
        this.positions = positions;
        this.firstSides = firstSides;
        this.firstWeights = firstWeights;
        this.secondSides = secondSides;
        this.secondWeights = secondWeights;
        this.trueMode = trueMode;
        this.falseMode = falseMode;
    }

    /**
     * Fills the side and weight arrays of both ends from the port constraints of the edge data
     * and returns the comparators over them. The first pair is the source end of each edge, so the
     * comparators for {@code true} order the out-edges of a node. layers and positions give the
     * layer and the index in the layer of each node.
     */
    public static PortComparators create(LayoutGraph graph, Layering layering, LabelLookup lookup, int[] layers,
            int[] positions, byte[] sourceSides, int[] sourceWeights, byte[] targetSides, int[] targetWeights,
            byte trueMode, byte falseMode) {
        // Writes into the caller's arrays. Each needs a slot for every edge index of the graph.
        fill(graph, lookup, sourceSides, sourceWeights, targetSides, targetWeights);
        return new PortComparators(layers, positions, sourceSides, sourceWeights, targetSides, targetWeights,
                trueMode, falseMode);
    }

    /**
     * Writes the side of each edge end: 0 for a free end or one on its natural side (the bottom of
     * the source, the top of the target), 1 for the right side, -1 for the left side and -2 for the
     * opposite side. Fixed ends get weights 1, 2, ... in the order of their port offsets at their
     * node; other ends get 0.
     */
    static void fill(LayoutGraph graph, LabelLookup lookup, byte[] sourceSides, int[] sourceWeights,
            byte[] targetSides, int[] targetWeights) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            EdgeLabelInfo info = lookup.infoOf(e);
            // The natural side of a source end is south and of a target end north. The opposite
            // sides are north and south.
            sourceSides[e.index()] = sideState(info.position(), LabelPosition.SOUTH, LabelPosition.NORTH);
            targetSides[e.index()] = sideState(info.secondPosition(), LabelPosition.NORTH, LabelPosition.SOUTH);
            // Weights are reset here, so after the second pass only fixed ends hold a weight above
            // 0.
            sourceWeights[e.index()] = 0;
            targetWeights[e.index()] = 0;
        }
        // A second pass, since fixed ends are ranked against the other edges of the same node.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            weighFixedPorts(graph, lookup, n, true, sourceWeights);
            weighFixedPorts(graph, lookup, n, false, targetWeights);
        }
    }

    private static byte sideState(LabelPosition position, byte natural, byte opposite) {
        // A free end, an end allowed on any side and an end on its natural side all give 0.
        if (position == null || position.isAtAnySide() || position.getSide() == natural) {
            return 0;
        }
        if (position.getSide() == LabelPosition.EAST) {
            return 1;
        }
        if (position.getSide() == LabelPosition.WEST) {
            return -1;
        }
        // Any remaining side, such as north for a source end, gives -2. It sorts before left.
        return -2;
    }

    private static void weighFixedPorts(final LayoutGraph graph, LabelLookup lookup, Node n, final boolean out,
            int[] weights) {
        List fixed = new ArrayList();
        // With out set this walks the out-edges and reads source-end constraints. Otherwise it
        // walks the in-edges and reads target-end constraints.
        for (Edge e = out ? n.firstOutEdge() : n.firstInEdge(); e != null; e = out ? e.nextOutEdge() : e.nextInEdge()) {
            EdgeLabelInfo info = lookup.infoOf(e);
            LabelPosition position = out ? info.position() : info.secondPosition();
            if (position != null && position.isFixed()) {
                fixed.add(e);
            }
        }
        // Sorts by the port's x relative to the node, so fixed ports rank from left to right.
        Collections.sort(fixed, new Comparator() {
            public int compare(Object a, Object b) {
                double xa = out ? graph.getSourcePointRel((Edge) a).x : graph.getTargetPointRel((Edge) a).x;
                double xb = out ? graph.getSourcePointRel((Edge) b).x : graph.getTargetPointRel((Edge) b).x;
                return ArraySorter.compare(xa, xb);
            }
        });
        // Weights start at 1 so that 0 still means "not fixed". Fixed ports at x -10, 0 and 10 get
        // 1, 2 and 3.
        for (int i = 0; i < fixed.size(); i++) {
            weights[((Edge) fixed.get(i)).index()] = i + 1;
        }
    }

    /**
     * The edge order for the edges of a node at the end of the first pair (which) or of the
     * second pair, taking the mode of that comparator into account. With a lookup, edges that
     * compare equal put edges in their original direction before reversed ones, then go by index.
     */
    public Comparator comparator(boolean which, LabelLookup lookup) {
        byte mode = which ? trueMode : falseMode;
        // which XOR SWAPPED. true without SWAPPED reads the first pair, and true with SWAPPED the
        // second. false without SWAPPED reads the second pair, and false with SWAPPED the first.
        boolean first = which != ((mode & SWAPPED) != 0);
        // Without SIDES only the node places decide, then the lookup tie-breaks.
        return new EdgeOrder(first, (mode & SIDES) != 0, lookup);
    }

    public Comparator comparator(boolean which) {
        return comparator(which, null);
    }

    /** The order the crossing count sees: out-edges of a node for true, in-edges for false. */
    public Comparator edgeComparator(boolean out, LabelLookup lookup) {
        return comparator(out, lookup);
    }

    /**
     * The port order of the swap passes: the out-edges of a node for true (own side and weight,
     * then the target's index), the in-edges for false (own side and weight, then the source's
     * index).
     */
    public Comparator portComparator(boolean out) {
        if (out) {
            // trueMode and falseMode are not used here.
            return new LayerSequencer.MirrorPortOrderComparator(positions, firstSides, firstWeights, secondSides,
                    secondWeights);
        }
        return new LayerSequencer.PortOrderComparator(positions, firstSides, firstWeights, secondSides, secondWeights);
    }

    /** Compares two edges by side, weight and the places of their ends. */
    final class EdgeOrder implements Comparator {
        final byte[] ownSides;
        final int[] ownWeights;
        final byte[] otherSides;
        final int[] otherWeights;
        final boolean sides;
        final LabelLookup lookup;

        EdgeOrder(boolean first, boolean sides, LabelLookup lookup) {
            this.ownSides = first ? firstSides : secondSides;
            this.ownWeights = first ? firstWeights : secondWeights;
            this.otherSides = first ? secondSides : firstSides;
            this.otherWeights = first ? secondWeights : firstWeights;
            this.sides = sides;
            this.lookup = lookup;
        }

        public int compare(Object o1, Object o2) {
            Edge e1 = (Edge) o1;
            Edge e2 = (Edge) o2;
            int c;
            // The own end is compared first, by side and then by weight.
            if (sides) {
                c = compareEnd(e1.index(), e2.index(), ownSides, ownWeights);
                if (c != 0) {
                    return c;
                }
            }
            // the shared end compares equal, so the other end decides
            c = comparePlace(e1.source(), e2.source());
            // Sources are compared before targets. For out-edges of one node the sources tie, so
            // the targets decide.
            if (c == 0) {
                c = comparePlace(e1.target(), e2.target());
            }
            // The other end's side and weight only break ties left after both places.
            if (c == 0 && sides) {
                c = compareEnd(e1.index(), e2.index(), otherSides, otherWeights);
            }
            if (c == 0 && lookup != null) {
                // false (0) sorts before true (1), so edges in their original direction come
                // first. The edge index then makes the order total.
                c = ArraySorter.compare(lookup.infoOf(e1).isReversed() ? 1 : 0, lookup.infoOf(e2).isReversed() ? 1 : 0);
                if (c == 0) {
                    c = ArraySorter.compare(e1.index(), e2.index());
                }
            }
            return c;
        }

        private int compareEnd(int i1, int i2, byte[] endSides, int[] endWeights) {
            // Lower sides come first: -2 opposite, -1 left, 0 natural, 1 right.
            int c = ArraySorter.compare(endSides[i1], endSides[i2]);
            if (c != 0) {
                return c;
            }
            int w1 = endWeights[i1];
            int w2 = endWeights[i2];
            // Two fixed ends order by weight.
            if (w1 > 0 && w2 > 0) {
                return ArraySorter.compare(w1, w2);
            }
            // A fixed end comes before a free one, and two free ends tie. Weights 2 and 0 give -1.
            return w1 > 0 ? -1 : w2 > 0 ? 1 : 0;
        }

        private int comparePlace(Node a, Node b) {
            // Layer first, then the index within the layer.
            int c = ArraySorter.compare(layers[a.index()], layers[b.index()]);
            return c != 0 ? c : ArraySorter.compare(positions[a.index()], positions[b.index()]);
        }
    }

    /** Orders nodes by their sequence constraint; nodes without one (-1) come first. */
    public static class ConstraintComparator implements Comparator {
        final int[] constraints;

        public ConstraintComparator(int[] constraints) {
            this.constraints = constraints;
        }

        public int compare(Object o1, Object o2) {
            // Constraints are indexed by node index.
            return ArraySorter.compare(constraints[((Node) o1).index()], constraints[((Node) o2).index()]);
        }
    }

    /** Orders edges by a side state, lowest first. */
    public static class StateComparator implements Comparator {
        final byte[] states;

        public StateComparator(byte[] states) {
            this.states = states;
        }

        public int compare(Object o1, Object o2) {
            // States are indexed by edge index.
            return ArraySorter.compare(states[((Edge) o1).index()], states[((Edge) o2).index()]);
        }
    }
}
