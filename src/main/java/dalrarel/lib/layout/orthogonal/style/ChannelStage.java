package dalrarel.lib.layout.orthogonal.style;

import dalrarel.layout.label2.CoreStage;
import dalrarel.layout.label2.Routes;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * A core stage for the box styles: in each routing pass it takes every jog of any length out of
 * the inner pieces of the routes (mode 0), or also out of the end pieces (mode 1).
 */
public class ChannelStage extends CoreStage {
    private short mode;
    private int passes = 1;

    public void setMode(short mode) {
        this.mode = mode;
    }

    public void setRoutingPass(int passes) {
        this.passes = passes;
    }

    protected void process(LayoutGraph graph) {
        for (int pass = 0; pass < passes; pass++) {
            // A pass that straightens nothing ends the loop, so passes is only an upper bound on
            // the number of passes run.
            if (Routes.straighten(graph, Double.POSITIVE_INFINITY, mode == 1, 0) == 0) {
                break;
            }
        }
    }
}
