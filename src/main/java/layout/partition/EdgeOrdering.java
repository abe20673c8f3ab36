package layout.partition;

import dalrarel.layout.labeling.LayoutGraph;

/**
 * The edge orders of the port stage. Unlike {@link PortComparators}, the first pair of arrays
 * belongs to the target end of each edge, so the comparators for {@code true} order the in-edges
 * of a node unless their mode is {@link #SWAPPED}.
 */
public class EdgeOrdering extends PortComparators {
    /**
     * The first side and weight pair is for the target ends, the second for the source ends.
     */
    EdgeOrdering(int[] layers, int[] positions, byte[] firstSides, int[] firstWeights, byte[] secondSides,
            int[] secondWeights, byte trueMode, byte falseMode) {
        super(layers, positions, firstSides, firstWeights, secondSides, secondWeights, trueMode, falseMode);
    }

    /**
     * Fills the sides and weights of both ends from the port constraints and returns the orders
     * over them; targetSides and targetRanks form the first pair.
     */
    public static EdgeOrdering create(LayoutGraph graph, Layers groups, LabelLookup lookup, int[] layers,
            int[] positions, byte[] targetSides, int[] targetRanks, byte[] sourceSides, int[] sourceRanks,
            byte trueMode, byte falseMode) {
        // fill takes the source pair first, while the constructor takes the target pair first;
        // swapping either order mixes up the ends.
        fill(graph, lookup, sourceSides, sourceRanks, targetSides, targetRanks);
        return new EdgeOrdering(layers, positions, targetSides, targetRanks, sourceSides, sourceRanks, trueMode,
                falseMode);
    }

    /** The orders over arrays that are already filled. */
    public static EdgeOrdering create(int[] layers, int[] positions, byte[] targetSides, int[] targetRanks,
            byte[] sourceSides, int[] sourceRanks, byte trueMode, byte falseMode) {
        // The arrays are used as given; nothing is filled here.
        return new EdgeOrdering(layers, positions, targetSides, targetRanks, sourceSides, sourceRanks, trueMode,
                falseMode);
    }
}
