package dalrarel.lib.layout;

import dalrarel.layout.labeling.Layouter;

/**
 * A layouter that works around another one, its core: it prepares the graph, runs the core and
 * finishes the result.
 */
public interface LayoutStage extends Layouter {
    /**
     * The layouter this stage runs between preparing the graph and finishing the result.
     */
    Layouter getCoreLayouter();

    void setCoreLayouter(Layouter coreLayouter);
}
