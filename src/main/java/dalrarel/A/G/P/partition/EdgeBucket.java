package dalrarel.A.G.P.partition;

import java.util.ArrayList;

/**
 * The search nodes made while routing one edge.
 */
public class EdgeBucket {
    private final ArrayList routeNodes = new ArrayList();

    /**
     * The list itself, which callers fill.
     */
    public ArrayList getRouteNodes() {
        return routeNodes;
    }
}
