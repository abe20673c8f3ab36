package dalrarel.A.G.C.D;

import java.util.ArrayList;
import java.util.List;

import app.collections.NodeMap2;
import dalrarel.layout.label2.CoreStage;
import dalrarel.layout.label2.OrthogonalPipeline;
import dalrarel.layout.label2.Routes;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.lib.layout.orthogonal.ports.PortRefinementStage;

/**
 * The core stage of the segment-based orthogonal styles: it takes jogs out of the edge routes
 * (see {@link Routes#straighten}) in the given number of routing passes. Mode 0 works on the inner
 * pieces of the routes; mode 1 also moves end pieces along their node sides; mode 3 runs the added
 * port refinement stages afterwards (with port refinement on). A jog is taken out only when it is
 * at most the graph's {@link #SEGMENT_KEY} number of grid steps long.
 */
public class SegmentRouter extends CoreStage implements OrthogonalPipeline.GridAware {
    /** Graph data: the longest jog taken out, in grid steps (an Integer). */
    public static final Object SEGMENT_KEY = "dalrarel.A.G.C.D.SegmentRouter.SEGMENT_KEY";

    private final List modes = new ArrayList();
    private short mode;
    private int passes = 1;
    private boolean portRefinement;
    private final List stages = new ArrayList();
    private int gridSize = 1;

    public void addMode(short m) {
        // Modes added here and the mode set by setMode both count in has().
        modes.add(Short.valueOf(m));
    }

    public void setMode(short m) {
        mode = m;
    }

    public void setRoutingPass(int passes) {
        this.passes = passes;
    }

    public void setPortRefinement(boolean refine) {
        portRefinement = refine;
    }

    public void addStage(PortRefinementStage stage) {
        stages.add(stage);
    }

    public void setGridSize(int gridSize) {
        // A grid size below 1 is taken as 1.
        this.gridSize = Math.max(1, gridSize);
    }

    private boolean has(int m) {
        return mode == m || modes.contains(Short.valueOf((short) m));
    }

    protected void process(LayoutGraph graph) {
        NodeMap2 steps = graph.getDataProvider(SEGMENT_KEY);
        // The limit is grid steps times grid size, for example 3 steps on grid 10 gives 30.
        // Without the data there is no limit.
        double longest = steps != null ? steps.getInt(graph) * (double) gridSize : Double.POSITIVE_INFINITY;
        // Straightening runs passes times. With passes of 0 or less, nothing is straightened. Mode
        // 1 also lets end pieces move.
        for (int pass = 0; pass < passes; pass++) {
            if (has(0) || has(1)) {
                Routes.straighten(graph, longest, has(1), 0);
            }
        }
        // The stages run once after all passes, and only when port refinement is on and mode 3 is
        // set.
        if (portRefinement && has(3)) {
            for (int i = 0; i < stages.size(); i++) {
                ((PortRefinementStage) stages.get(i)).refine(graph);
            }
        }
    }
}
