package dalrarel.multipage.layout;

/**
 * What the multi-page layout records about an edge: its key, the id of the input edge (or the edge
 * itself for an edge the layout made, until the layout is done).
 */
public interface EdgeInfo {
    /**
     * A key that is an Edge belongs to a made edge; SubgraphCollector.mappedKey turns it into its
     * input edge's id.
     */
    Object key();
}
