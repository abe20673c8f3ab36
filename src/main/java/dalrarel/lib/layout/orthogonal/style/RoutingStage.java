package dalrarel.lib.layout.orthogonal.style;

import dalrarel.layout.label2.CoreStage;
import dalrarel.layout.label2.Routes;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * A core stage for the uniform styles: it takes jogs out of the routes in the given number of
 * passes, between pieces of the chosen orientation only (0 all, 1 horizontal pieces, 2 vertical
 * ones); mode 1 also moves end pieces along their node sides.
 */
public class RoutingStage extends CoreStage {
    private short mode;
    private short orientation;
    private int passes = 1;

    public void setMode(short mode) {
        this.mode = mode;
    }

    public void setOrientation(short orientation) {
        this.orientation = orientation;
    }

    public void setRoutingPass(int passes) {
        this.passes = passes;
    }

    protected void process(LayoutGraph graph) {
        for (int pass = 0; pass < passes; pass++) {
            // Unlike the channel stage, every pass runs even when an earlier one changed nothing.
            // A pass count of zero or less runs none.
            Routes.straighten(graph, Double.POSITIVE_INFINITY, mode == 1, orientation);
        }
    }
}
