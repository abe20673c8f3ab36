package dalrarel.graphs.layout.organic.compaction;

import app.collections.GraphEvent;
import app.collections.GraphListener;
import dalrarel.layout.labeling.CopiedLayoutGraph;

/**
 * Listens to the original of a copy that a {@link GraphView} lays out. When nodes or edges of the
 * original are created, removed or reconnected, the copy no longer matches it, and the monitor
 * stops the run; a new run can then start on a new copy.
 */
public class GraphMonitor implements GraphListener {
    private final GraphView view;
    private final CopiedLayoutGraph copy;

    public GraphMonitor(GraphView view, CopiedLayoutGraph copy) {
        this.view = view;
        this.copy = copy;
    }

    public void onGraphEvent(GraphEvent event) {
        // Only a run still laid out on this copy is stopped. Once the view has begun a run on
        // another graph, events from this original leave it alone.
        if (view.getGraph() == copy) {
            view.stop();
        }
    }
}
