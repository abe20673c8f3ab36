package dalrarel.layout.labeling;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The port candidates of one node, each with the number of edge ends it can take.
 */
public class PortCostMap {
    /** Node to PortCostMap. */
    public static final Object DP_KEY = "dalrarel.layout.labeling.PortCostMap.DP_KEY";
    public static final Object KEY = DP_KEY;
    public static final Object NODE_DPKEY = DP_KEY;

    /**
     * Duplicates are kept, and the order of adding is kept.
     */
    private final List entries = new ArrayList();

    /** Adds a candidate that can take any number of ends. */
    public void add(PortCost cost) {
        // Integer.MAX_VALUE stands for no limit.
        add(cost, Integer.MAX_VALUE);
    }

    /**
     * The capacity is stored as given; 0 or a negative value is not rejected.
     */
    public void add(PortCost cost, int capacity) {
        entries.add(new Entry(cost, capacity));
    }

    /** The entries in the order they were added. */
    public Iterator entries() {
        // The iterator runs over the map's own list, so calling its remove changes the map.
        return entries.iterator();
    }

    /** A candidate with its capacity. */
    public static class Entry {
        private final PortCost cost;
        private final int capacity;

        Entry(PortCost cost, int capacity) {
            this.cost = cost;
            this.capacity = capacity;
        }

        public PortCost getCost() {
            return cost;
        }

        public int getCapacity() {
            return capacity;
        }
    }
}
