package dalrarel.graphs.layout.organic.compaction;

/**
 * Copy mode: a copy of a graph is laid out and keeps its drawing while the run goes on; the
 * result is written into the copy when the run ends. The copy hands it on to its original when
 * asked to commit.
 */
public class CopyModeHandler extends BaseHandler {
    /**
     * The view given here, not the one passed to onFinish, is the one whose graph gets the result.
     */
    private final GraphView view;

    public CopyModeHandler(GraphView view) {
        this.view = view;
    }

    public void onFinish(GraphView ended) {
        // Positions reach the graph only at the end, so it keeps its old drawing throughout the
        // run.
        view.writePositions();
    }
}
