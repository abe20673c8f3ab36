package dalrarel.layout.compaction;

import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;

/**
 * Base of the organic layouters that run on the organic engine ({@link LayoutContext}). It holds
 * the two base force terms, made by the subclass: the pull along the edges (repulsionModel) and the
 * push between nodes (spacingModel). {@link #applyLayout} sets a run of the engine up, and
 * subclasses add their terms and steps there; {@link #doLayout} runs it.
 */
public abstract class AbstractLayouter implements Layouter {
    protected NodeLimit repulsionModel;
    protected NodeLimit spacingModel;

    protected AbstractLayouter() {
        // Both terms keep each node's force length within 0 to 200 per iteration. The create
        // methods run from this constructor, before any subclass field initialisers.
        repulsionModel = new NodeLimit(createRepulsionForce(), NodeLimit.Y_AXIS, 0.0, 200.0);
        spacingModel = new NodeLimit(createSpacingForce(), NodeLimit.Y_AXIS, 0.0, 200.0);
    }

    /** The force along the edges. */
    abstract ForceModel createRepulsionForce();

    /** The force between nodes. */
    abstract ForceModel createSpacingForce();

    /** Adds the base force terms to the run. */
    public void applyLayout(LayoutContext context) {
        context.addLimit(repulsionModel);
        context.addLimit(spacingModel);
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        // A fresh context per call, so terms added by applyLayout never pile up across layouts.
        LayoutContext context = new LayoutContext(graph);
        applyLayout(context);
        context.run();
    }
}
