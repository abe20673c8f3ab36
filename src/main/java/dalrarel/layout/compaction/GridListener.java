package dalrarel.layout.compaction;

import dalrarel.layout.labeling.LayoutGraph;

/**
 * Told by the organic engine when a layout starts, before the engine builds its nodes (so nodes
 * added here take part), and when it ends, after the positions are written to the graph.
 */
public interface GridListener {
    void prepareLayout(LayoutGraph graph);

    /**
     * Runs after the edges are made straight and hidden groups are fitted, but before the cleanup
     * steps.
     */
    void finishLayout(LayoutGraph graph);
}
