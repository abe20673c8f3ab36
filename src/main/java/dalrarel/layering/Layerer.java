package dalrarel.layering;

import dalrarel.layout.labeling.LayoutGraph;
import layout.partition.Layers;
import layout.partition.LabelLookup;

/**
 * The layering stage of a layered layout: it puts the nodes of the graph into layers so that
 * every edge points down, reversing edges where it must.
 */
public interface Layerer {
    /**
     * The layerer marks the edges it reverses in the lookup; after this call the caller reads
     * isReversed on each edge.
     */
    void layout(LayoutGraph graph, Layers layers, LabelLookup lookup);
}
