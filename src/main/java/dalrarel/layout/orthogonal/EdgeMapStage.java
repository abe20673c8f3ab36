package dalrarel.layout.orthogonal;

import dalrarel.A.G.P.partition.GridConfigurable;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Layout stage that routes the edges anew after its core with the partition edge router; the
 * router's adjustment (its grid adjuster, if set) puts the segments on a grid.
 */
public class EdgeMapStage extends AbstractLayouter {
    private final GridConfigurable router = new GridConfigurable();

    /** The router whose settings, the grid adjuster among them, the stage uses. */
    public GridConfigurable getAdjustment() {
        // The live router is returned; changes to it apply to the next doLayout.
        return router;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // The core runs first; the router then routes the edges again over the core's drawing.
        doLayoutCore(graph);
        router.doLayout(graph);
    }
}
