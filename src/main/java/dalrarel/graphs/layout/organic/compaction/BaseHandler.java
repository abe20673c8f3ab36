package dalrarel.graphs.layout.organic.compaction;

import dalrarel.layout.labeling.LayoutGraph;

/**
 * Is told by a {@link GraphView} of the start of a run, of each of its cycles and of its end.
 * The base class does nothing at any of these; subclasses choose what to do.
 */
public class BaseHandler {
    /** A run on the graph has been loaded. */
    public void onStart(GraphView view, LayoutGraph graph) {
    }

    /** A cycle of the run is done. */
    public void onCycle(GraphView view) {
    }

    /** The run has ended. */
    public void onFinish(GraphView view) {
    }
}
