package layout.partition;

import dalrarel.layout.labeling.LayoutGraph;

/**
 * Merges the layers of one part of a graph into the layers of another part.
 */
public interface PlacementRule {
    /**
     * Merges the layers of source into target. lookup supplies the node and edge data.
     */
    void placeLabel(LayoutGraph graph, LabelLookup lookup, Layers source, Layers target);
}
