package dalrarel.lib.layout.stage;

import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * A stage that runs its core (if any). When not incremental, the edges are made straight between
 * the node centres first, so that the core starts from no routes.
 */
public class DefaultLayouter extends AbstractLayouter {
    private boolean incremental = true;

    public boolean isIncremental() {
        return incremental;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // Without incremental mode the old routes are dropped, so the core does not build on them.
        if (!incremental) {
            GroupPlacer.resetPaths(graph, true);
        }
        doLayoutCore(graph);
    }
}
