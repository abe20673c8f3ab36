package dalrarel.graphs.layout.organic.compaction;

/**
 * Direct mode: the graph itself is laid out, and every cycle's drawing is written into it at once,
 * so that a view of the graph follows the layout.
 */
public class DirectModeHandler extends BaseHandler {
    public void onCycle(GraphView view) {
        // Every cycle writes every node's centre and size, so a view of the graph moves with each
        // step.
        view.writePositions();
    }
}
