package layout.partition;

import dalrarel.layout.labeling.LayoutGraph;

/**
 * The port stage of a layered layout: it places the edge ends on the sides of the nodes.
 */
public interface RoutingStrategy {
    /**
     * The router makes the helper edges and records the side of each edge end.
     */
    void routeEdges(LayoutGraph graph, Layers groups, LabelLookup lookup, SegmentRouter router);
}
