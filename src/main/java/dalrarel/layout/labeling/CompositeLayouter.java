package dalrarel.layout.labeling;

import java.util.ArrayList;
import java.util.List;

import dalrarel.layout.orthogonal.OrthogonalStage;
import dalrarel.lib.layout.LayoutStage;

/**
 * A sequential composite of layout stages around a core layouter. The stages are linked in the
 * order they were added, each around the next one and the last one around the core: the first
 * added stage prepares the graph first and finishes the result last.
 */
public class CompositeLayouter extends AbstractLayouter {
    private final List stages = new ArrayList();

    public void addStage(LayoutStage stage) {
        stages.add(stage);
    }

    /** The first added stage that is an {@link OrthogonalStage}, or null. */
    public LayoutStage getOrthogonalStage() {
        for (int i = 0; i < stages.size(); i++) {
            if (stages.get(i) instanceof OrthogonalStage) {
                return (LayoutStage) stages.get(i);
            }
        }
        return null;
    }

    /** The last added stage, the one right around the core, or null. */
    public LayoutStage getPlacementStage() {
        return stages.isEmpty() ? null : (LayoutStage) stages.get(stages.size() - 1);
    }

    public boolean canLayout(LayoutGraph graph) {
        Layouter chain = chain();
        return chain == null || chain.canLayout(graph);
    }

    public void doLayout(LayoutGraph graph) {
        Layouter chain = chain();
        if (chain != null) {
            chain.doLayout(graph);
        }
    }

    /** Links the stages around the core and returns the outermost one. */
    private Layouter chain() {
        // With no core and no stages the chain is null. canLayout then answers true and doLayout
        // does nothing.
        Layouter inner = getCoreLayouter();
        // Going backwards makes the first added stage the outermost one. Every stage's core is
        // overwritten on each call.
        for (int i = stages.size() - 1; i >= 0; i--) {
            LayoutStage stage = (LayoutStage) stages.get(i);
            stage.setCoreLayouter(inner);
            inner = stage;
        }
        return inner;
    }
}
