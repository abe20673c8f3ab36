package dalrarel.layout.router;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.collections.Edge;
import app.collections.NodeMap2;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.PortCost;

/**
 * The port candidates given for one end of an edge ({@link PortCost#SOURCE_KEY} for the source end,
 * {@link PortCost#TARGET_KEY} for the target end), in the order a router should try them.
 */
class SortOrders {
    private SortOrders() {
    }

    /** The candidates given for the end, as given; empty when there are none. */
    static Collection startOrder(LayoutGraph graph, Edge edge, boolean source) {
        NodeMap2 provider = graph.getDataProvider(source ? PortCost.SOURCE_KEY : PortCost.TARGET_KEY);
        Object value = provider != null ? provider.get(edge) : null;
        // No provider, no value for the edge, or a value that is not a Collection all count as no
        // candidates.
        return value instanceof Collection ? (Collection) value : Collections.EMPTY_LIST;
    }

    /** Of the given candidates, those an end may use, cheapest first; null when there are none. */
    static Collection endOrder(LayoutGraph graph, Edge edge, Collection candidates, boolean source) {
        List result = new ArrayList();
        for (Iterator it = candidates.iterator(); it.hasNext();) {
            PortCost pc = (PortCost) it.next();
            if (!pc.isBlocked()) {
                result.add(pc);
            }
        }
        // Collections.sort is stable, so candidates of equal cost keep the order they were given
        // in.
        Collections.sort(result, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((PortCost) a).getCost(), ((PortCost) b).getCost());
            }
        });
        // Null rather than an empty list when none were given or all are blocked, so callers must
        // test for null.
        return result.isEmpty() ? null : result;
    }
}
