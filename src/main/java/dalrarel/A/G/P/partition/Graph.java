package dalrarel.A.G.P.partition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The search graph of the partition router: the cells of the partition as nodes (one
 * {@link NodeLayout} each), and the endpoints that routed edges used, which shield those places.
 */
public class Graph {
    private final HashMap layouts = new HashMap();
    private final ArrayList straightUses = new ArrayList();
    private final ArrayList bendUses = new ArrayList();

    /** The node of the cell. */
    public NodeLayout layoutOf(GridConfigurable cell) {
        // Nodes are made on first request, so every later call for the same cell returns the same
        // NodeLayout.
        NodeLayout layout = (NodeLayout) layouts.get(cell);
        if (layout == null) {
            layout = new NodeLayout(cell, this);
            layouts.put(cell, layout);
        }
        return layout;
    }

    /** Records that a routed edge entered a cell at the endpoint, with a straight step or not. */
    void use(Endpoint endpoint, boolean straight) {
        // The weight counts every use. Each list holds an endpoint only once, but one endpoint can
        // sit in both lists.
        endpoint.use();
        List uses = straight ? straightUses : bendUses;
        if (!uses.contains(endpoint)) {
            uses.add(endpoint);
        }
    }

    /** The endpoints used by straight steps (true) or by turning steps (false). */
    List uses(boolean straight) {
        // Returns the live list itself, so changes made through it show in later calls.
        return straight ? straightUses : bendUses;
    }

    /** For each endpoint, whether a routed edge shields it, leaving out the listed endpoints. */
    public boolean[] shieldedBy(Endpoint[] endpoints, List excluded) {
        boolean[] result = new boolean[endpoints.length];
        for (int i = 0; i < endpoints.length; i++) {
            Endpoint e = endpoints[i];
            // A null endpoint or one with weight 0 is never shielded. excluded must not be null,
            // because contains is called on it.
            result[i] = e != null && e.getWeight() > 0 && !excluded.contains(e);
        }
        return result;
    }

    /** For each endpoint, whether a routed edge shields it; endpoints marked in excluded do not count. */
    public boolean[] shieldedExcluding(Endpoint[] endpoints, boolean[] excluded) {
        boolean[] result = new boolean[endpoints.length];
        for (int i = 0; i < endpoints.length; i++) {
            Endpoint e = endpoints[i];
            // excluded may be null, which excludes nothing; otherwise it is matched to endpoints
            // by index and must be at least as long.
            result[i] = e != null && e.getWeight() > 0 && (excluded == null || !excluded[i]);
        }
        return result;
    }
}
