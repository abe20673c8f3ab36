package layout.partition;

import app.collections.Edge;
import app.collections.GraphFlags;
import app.collections.NodeMap2;
import dalrarel.graph.geom.EdgePath;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.layout.labeling.LabelStyle;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Reads the labels and the direction of the routed edges of a graph for the self-loop placement.
 */
public class PortRouter {
    private PortRouter() {
    }

    /** The reader for the edges of the graph. */
    public static PortRouter forGraph(GraphFlags graph) {
        // The reader keeps nothing from the graph, so every call returns a new reader that behaves
        // the same.
        return new PortRouter();
    }

    /** The label styles of the edge (under {@link GraphKeys#EDGE_LABEL_KEY}), or null. */
    public LabelStyle[] stylesOf(LayoutGraph layoutGraph, Edge edge) {
        NodeMap2 dp = layoutGraph.getDataProvider(GraphKeys.EDGE_LABEL_KEY);
        // Null when the graph has no provider under the key; otherwise it is whatever the provider
        // holds for the edge.
        return dp == null ? null : (LabelStyle[]) dp.get(edge);
    }

    /**
     * Whether the edge runs against the layering: as its edge data says, or, without data, when
     * its route ends above its start.
     */
    public boolean isReversed(Edge edge, EdgePath route, LabelLookup lookup) {
        if (lookup != null) {
            // When edge data is given it decides alone, and the route is not read.
            return lookup.infoOf(edge).isReversed();
        }
        // A route whose ends have equal y does not count as reversed.
        return route.getLastPoint().y < route.getFirstPoint().y;
    }
}
