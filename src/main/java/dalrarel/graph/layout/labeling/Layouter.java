package dalrarel.graph.layout.labeling;

import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.shape.ShapeDataHook;

/**
 * The routing-graph owner of a shape network: besides its listeners it keeps data hooks, which
 * hear every split and move first, so that the data they carry is in place for the other
 * listeners.
 */
public class Layouter extends dalrarel.graph.layout.routing.Layouter {
    public Layouter(LayoutGraph graph, dalrarel.app.layout.planar.Layouter embedding) {
        super(graph, embedding);
    }

    public void addHook(ShapeDataHook hook) {
        // Index 0 makes hooks hear events before the other listeners. A hook added later goes
        // ahead of earlier ones.
        listeners().add(0, hook);
    }

    public void removeHook(ShapeDataHook hook) {
        listeners().remove(hook);
    }
}
