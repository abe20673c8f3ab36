package dalrarel.layout.label2;

import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * A stage of the orthogonal pipeline that post-processes the finished drawing (the edge
 * segments) after its core has run.
 */
public abstract class CoreStage extends AbstractLayouter {
    public boolean canLayout(LayoutGraph graph) {
        // Whether this stage can lay out depends only on its core.
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // The core runs first, so process always sees the finished drawing.
        doLayoutCore(graph);
        process(graph);
    }

    /** Improves the drawing of the graph; every edge route stays orthogonal. */
    protected abstract void process(LayoutGraph graph);
}
