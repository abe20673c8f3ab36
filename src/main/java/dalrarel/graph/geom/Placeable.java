package dalrarel.graph.geom;

/**
 * Anything with an axis-parallel bounding box; the item type of {@link PlacementSolver}.
 */
public interface Placeable {
    NodeRectangle getBounds();

    /** Same as {@link #getBounds()}. */
    default NodeRectangle getRectangle() {
        return getBounds();
    }
}
