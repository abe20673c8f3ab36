package dalrarel.graph.layout;

import java.util.ArrayList;
import java.util.List;

import dalrarel.layout.labeling.LabelStyle;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Collects the edge label boxes that a layouter has put at their final place, in the order they
 * were placed.
 */
public class EdgeBendMapper {
    private final List boxes = new ArrayList();

    /** Records a placed edge label box of the graph. */
    public void register(LayoutGraph graph, LabelStyle box) {
        // The graph is not kept. Each call adds one entry, repeats included.
        boxes.add(box);
    }
}
