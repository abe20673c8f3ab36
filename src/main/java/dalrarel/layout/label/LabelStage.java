package dalrarel.layout.label;

import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.GraphKeys;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;

/**
 * A stage that places the labels after its core has laid out the graph: it runs its label
 * layouter when the graph carries labels. Incremental, a {@link CoreLayouter} keeps the labels
 * that already have a position.
 */
public class LabelStage extends AbstractLayouter {
    private final Layouter labeler;
    private boolean incremental;

    public LabelStage(Layouter labeler) {
        this.labeler = labeler;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // The core runs first so that labels are placed against final node and edge positions.
        doLayoutCore(graph);
        // Without either label provider the labeler is never run.
        if (graph.getDataProvider(GraphKeys.NODE_LABEL_KEY) == null && graph.getDataProvider(GraphKeys.EDGE_LABEL_KEY) == null) {
            return;
        }
        // keepPlaced is set again on each run; labelers of other types get no such setting.
        if (labeler instanceof CoreLayouter) {
            ((CoreLayouter) labeler).setKeepPlaced(incremental);
        }
        labeler.doLayout(graph);
    }
}
