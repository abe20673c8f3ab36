package dalrarel.layering;

import java.util.Comparator;

import app.collections.Edge;
import dalrarel.graph.util.ArraySorter;

/**
 * Orders of the edges of a layering.
 */
public class LayerOrder {
    private LayerOrder() {
    }

    /**
     * Orders edges by the index of their source (bySource) or of their target in its layer, given
     * by node index. Sorting the in-edges of every node by source and its out-edges by target puts
     * the edge lists in the left-to-right order of the layers.
     */
    public static class IndexComparator implements Comparator {
        /**
         * The array is held, not copied, so changes to it after construction change the order.
         */
        private final int[] order;
        private final boolean bySource;

        public IndexComparator(int[] order, boolean bySource) {
            this.order = order;
            this.bySource = bySource;
        }

        public int compare(Object o1, Object o2) {
            Edge e1 = (Edge) o1;
            Edge e2 = (Edge) o2;
            // Only one end is compared; edges that share that end compare as equal.
            return bySource ? ArraySorter.compare(order[e1.source().index()], order[e2.source().index()])
                    : ArraySorter.compare(order[e1.target().index()], order[e2.target().index()]);
        }
    }
}
