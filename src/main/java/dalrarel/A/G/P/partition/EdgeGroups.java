package dalrarel.A.G.P.partition;

import java.util.List;

/**
 * Edges that belong together. A graph may map each edge to its {@link Group} with the node data
 * provider under {@link GridConfigurable#GROUP_MAP_KEY}; the router then lines up the segments of
 * the group's edges that it does not reroute (see SegmentGrouper).
 */
public class EdgeGroups {
    /**
     * Only a holder for Group; it is never instantiated.
     */
    private EdgeGroups() {
    }

    /** A group of edges. */
    public static class Group {
        private final List edges;

        public Group(List edges) {
            // The group keeps the given list as it is.
            this.edges = edges;
        }

        public List getEdges() {
            return edges;
        }
    }
}
