package dalrarel.layout.organic;

import dalrarel.graphs.layout.organic.compaction.GraphView;
import dalrarel.layout.labeling.GroupPlacer;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * How an {@link AnimatedLayouter} starts and finishes a run of its core. The default mode starts
 * from the current places of the nodes with straight edges and, at the end, writes the core's
 * drawing into the graph.
 */
public class LayoutMode {
    /**
     * LayoutMode has no fields, so this one shared instance can serve every layouter. Subclasses
     * change the steps by overriding them.
     */
    public static final LayoutMode DEFAULT = new LayoutMode();

    /** Sets up the core for the mode; the default mode keeps the core's settings as they are. */
    public void apply(GraphView core) {
    }

    /** Before the core takes up the graph: the edges become straight. */
    public void onStart(GraphView core, LayoutGraph graph) {
        GroupPlacer.resetPaths(graph, true);
    }

    /** After a run: the core's drawing is written into the graph, if there is one. */
    public void onFinish(GraphView core, LayoutGraph graph) {
        core.writePositionsTo(graph);
    }
}
