package dalrarel.layout.labeling;

import dalrarel.lib.layout.LayoutStage;

/**
 * Base of the layout stages: it keeps the core layouter and runs it.
 */
public abstract class AbstractLayouter implements LayoutStage {
    private Layouter coreLayouter;

    protected AbstractLayouter() {
    }

    /**
     * The chains in this package overwrite the core with setCoreLayouter on every run.
     */
    protected AbstractLayouter(Layouter coreLayouter) {
        this.coreLayouter = coreLayouter;
    }

    public Layouter getCoreLayouter() {
        return coreLayouter;
    }

    public void setCoreLayouter(Layouter coreLayouter) {
        this.coreLayouter = coreLayouter;
    }

    /** Whether the core can lay the graph out; true when there is no core. */
    protected boolean canLayoutCore(LayoutGraph graph) {
        // With no core a stage accepts any graph.
        return coreLayouter == null || coreLayouter.canLayout(graph);
    }

    /** Runs the core, if there is one. */
    protected void doLayoutCore(LayoutGraph graph) {
        if (coreLayouter != null) {
            coreLayouter.doLayout(graph);
        }
    }
}
