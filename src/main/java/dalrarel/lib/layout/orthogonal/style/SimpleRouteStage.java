package dalrarel.lib.layout.orthogonal.style;

import dalrarel.A.G.C.D.ModuleRouter;
import dalrarel.core.layout.orthogonal.routing.OrthogonalRouter;
import dalrarel.core.util.ElementFilter;

/**
 * The router stage of the box and uniform styles: like {@link ModuleRouter}, but every bend has
 * the same price, whatever weights the topology stage gave the edges.
 */
public class SimpleRouteStage extends ModuleRouter {
    /**
     * Every edge gets weight 1, so the router treats edges of the planar subgraph and crossing
     * edges alike.
     */
    protected void configure(OrthogonalRouter router) {
        router.setEdgeWeights(new ElementFilter() {
            public int getInt(Object edge) {
                return 1;
            }
        });
    }
}
