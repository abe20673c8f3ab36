package dalrarel.layout.labeling;

/**
 * Computes a layout for a layout graph.
 */
public interface Layouter {
    /** Key of a boolean node data provider that marks the nodes a layouter should work on. */
    Object SELECTED_NODES = "dalrarel.layout.labeling.Layouter.SELECTED_NODES";

    /** Key of a boolean edge data provider that marks the edges a layouter should work on. */
    Object SELECTED_EDGES = "dalrarel.layout.labeling.Layouter.SELECTED_EDGES";

    /**
     * Tells whether doLayout can work on the given graph.
     */
    boolean canLayout(LayoutGraph graph);

    /**
     * The result is written into the graph itself; nothing is returned.
     */
    void doLayout(LayoutGraph graph);
}
