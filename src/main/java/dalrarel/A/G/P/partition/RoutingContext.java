package dalrarel.A.G.P.partition;

import java.util.HashMap;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;

/**
 * The state of one routing pass of the path search: the edges of the pass and the one being
 * routed, and the search nodes made for each edge.
 */
public class RoutingContext {
    private final Edge[] edges;
    private final GridConfigurable config;
    private final Buckets buckets = new Buckets();
    private int current;

    RoutingContext(EdgeList edges, GridConfigurable config) {
        this.edges = edges.toEdgeArray();
        this.config = config;
    }

    void setCurrent(int index) {
        this.current = index;
    }

    Edge currentEdge() {
        return edges[current];
    }

    /** The edges of the pass from the one being routed on; the cursor stands on that one. */
    public EdgeCursor getEdges() {
        EdgeList list = new EdgeList();
        for (int i = current; i < edges.length; i++) {
            list.add(edges[i]);
        }
        return list.cursor();
    }

    /** The routing parameters of the edge being routed. */
    public EdgeRoutingParameters getParameters() {
        return config.get(edges[current]);
    }

    public Buckets getBuckets() {
        return buckets;
    }

    /** The search nodes of each edge of the pass. */
    public static class Buckets {
        private final HashMap map = new HashMap();

        public EdgeBucket get(Edge edge) {
            return (EdgeBucket) map.get(edge);
        }

        EdgeBucket create(Edge edge) {
            EdgeBucket bucket = new EdgeBucket();
            map.put(edge, bucket);
            return bucket;
        }
    }
}
