package dalrarel.lib.layout.orthogonal.style;

import dalrarel.A.G.C.D.ModuleRouter;
import dalrarel.core.layout.orthogonal.routing.OrthogonalRouter;

/**
 * The router stage of the box styles: like {@link ModuleRouter}, but every node, whatever its
 * degree, may have several edges leave one side (the flow network gets bend structures at all
 * nodes).
 */
public class SimpleRouteStage extends ModuleRouter {
    protected void configure(OrthogonalRouter router) {
        router.setRestrictToHighDegree(false);
    }
}
