package layout.partition;

import dalrarel.layout.labeling.LayoutGraph;

/**
 * The sequencing stage of a layered layout: it orders the nodes of each layer.
 */
public interface LayoutStage {
    /**
     * Orders the nodes inside each layer of layering. lookup supplies the node and edge data.
     */
    void layerNodes(LayoutGraph graph, Layering layering, LabelLookup lookup, BendInserter inserter);
}
