package dalrarel.layout.label2;

import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The last stage of the orthogonal pipeline: it adjusts node places and edge ends of the finished
 * drawing after its core has run.
 */
public abstract class FinalStage extends AbstractLayouter {
    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // The core runs first; process adjusts only the finished drawing.
        doLayoutCore(graph);
        process(graph);
    }

    protected abstract void process(LayoutGraph graph);
}
