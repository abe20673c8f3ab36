package dalrarel.layout.orthogonal;

import dalrarel.layout.label2.Routes;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Layout stage that, after its core, places the edge pieces anew with its {@link JogRouter}:
 * short side steps of the orthogonal paths are taken out.
 */
public class PlacementStage extends AbstractLayouter {
    private final JogRouter router = new JogRouter();

    public JogRouter getRouter() {
        return router;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // The router reworks the core's result in place.
        doLayoutCore(graph);
        router.route(graph);
    }

    /**
     * Takes out each jog of an orthogonal path (forward, aside, forward) whose side step is at most
     * the maximum distance long, by moving a neighbouring piece onto the line of the other one
     * where nothing is in the way; edge ends may slide along their node sides.
     */
    public static class JogRouter {
        /**
         * The side steps taken out are at most this long, 10 by default.
         */
        private double maxDistance = 10;

        public void setMaxDistance(double maxDistance) {
            this.maxDistance = maxDistance;
        }

        public void route(LayoutGraph graph) {
            Routes.straighten(graph, maxDistance, true, 0);
        }
    }
}
