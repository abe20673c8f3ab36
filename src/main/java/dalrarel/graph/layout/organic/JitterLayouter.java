package dalrarel.graph.layout.organic;

import app.collections.Node;
import dalrarel.circular.LayoutGraphDistance;
import dalrarel.graph.util.SeededRandom;
import dalrarel.layout.labeling.LayoutGraph;
import dalrarel.layout.labeling.Layouter;

/**
 * Shakes nodes apart: each node that lies closer than the distance to a node before it moves by a
 * random offset of at most the distance in each direction.
 */
public class JitterLayouter implements Layouter {
    private final SeededRandom random;
    private final double distance;

    public JitterLayouter(SeededRandom random, double distance) {
        this.random = random;
        this.distance = distance;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void doLayout(LayoutGraph graph) {
        Node[] nodes = graph.getNodeArray();
        for (int i = 0; i < nodes.length; i++) {
            // Each node is compared only with nodes before it, so the first node never moves.
            // Nodes moved earlier in this loop are compared at their new places.
            for (int j = 0; j < i; j++) {
                if (LayoutGraphDistance.distance(graph.getRectangle(nodes[i]), graph.getRectangle(nodes[j])) < distance) {
                    // Each offset ranges from -distance to distance, given nextDouble between 0
                    // and 1.
                    graph.moveBy(nodes[i], (random.nextDouble() * 2 - 1) * distance,
                            (random.nextDouble() * 2 - 1) * distance);
                    // A node moves at most once per run, however many nodes it is close to.
                    break;
                }
            }
        }
    }
}
