package dalrarel.graph.layout.routing;

import app.collections.Edge;

/**
 * Hears what a routing {@link Layouter} does to the edges of its graph.
 */
public interface LayoutListener {
    /** The edge was split into the given pieces, in order from its source to its target. */
    void onSplit(Edge edge, Edge[] split);

    /** The route of the edge is about to change from the old pieces to the new ones. */
    void onBeforeMove(Edge edge, RouteSpec[] oldCoords, RouteSpec[] newCoords);

    /** The route of the edge changed from the old pieces to the new ones. */
    void onAfterMove(Edge edge, RouteSpec[] oldCoords, RouteSpec[] newCoords);
}
