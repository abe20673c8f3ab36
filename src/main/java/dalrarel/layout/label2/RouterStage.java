package dalrarel.layout.label2;

import dalrarel.graph.layout.orthogonal.network.ShapeNetwork;

/**
 * The stage of the orthogonal pipeline that gives every edge of the shape network its shape and
 * turns the shapes into the drawing.
 */
public interface RouterStage {
    void setNetwork(ShapeNetwork network);

    /** Whether the compaction also shortens the edges after the first placement. */
    void setCompact(boolean compact);

    /**
     * The pipeline calls this after setNetwork and setCompact.
     */
    void route();
}
