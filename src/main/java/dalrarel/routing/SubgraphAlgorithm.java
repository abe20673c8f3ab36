package dalrarel.routing;

import app.collections.EdgeList;

/**
 * Chooses the edges of a routing context that the {@link EdgeRouter} routes.
 */
public interface SubgraphAlgorithm {
    /**
     * Picks the edges to route from the context; getResult then returns them until the next call.
     */
    void layout(RoutingContext context);

    /** The edges chosen by the last call of {@link #layout}. */
    EdgeList getResult();
}
