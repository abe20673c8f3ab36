package dalrarel.lib.layout.layering;

import java.util.Comparator;

import app.collections.Edge;
import app.collections.NodeMap;
import dalrarel.graph.util.ArraySorter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * Orders the edges at one node for the placement of their ports: by the position (in its layer)
 * of the target ({@link #BY_TARGET}, for out-edges) or of the source ({@link #BY_SOURCE}, for
 * in-edges), or by the x of their port at the source ({@link #BY_SOURCE_PORT}) or at the target
 * ({@link #BY_TARGET_PORT}).
 */
class EdgeOrder implements Comparator {
    static final byte BY_TARGET = 0;
    static final byte BY_SOURCE = 1;
    /**
     * Any mode other than 0, 1 or 3 falls to the default case and compares by target port.
     */
    static final byte BY_SOURCE_PORT = 3;
    static final byte BY_TARGET_PORT = 4;

    private final NodeMap positions;
    private final byte mode;

    EdgeOrder(NodeMap positions, byte mode) {
        this.positions = positions;
        this.mode = mode;
    }

    public int compare(Object o1, Object o2) {
        Edge e1 = (Edge) o1;
        Edge e2 = (Edge) o2;
        switch (mode) {
            case BY_TARGET:
                // Nodes are compared by their positions read as doubles from the map.
                return ArraySorter.compare(positions.getDouble(e1.target()), positions.getDouble(e2.target()));
            case BY_SOURCE:
                return ArraySorter.compare(positions.getDouble(e1.source()), positions.getDouble(e2.source()));
            case BY_SOURCE_PORT: {
                // The graph is taken from e1, so both edges must belong to that same LayoutGraph.
                LayoutGraph g = (LayoutGraph) e1.getGraph();
                // Relative x values are meaningful only for edges that share this end node.
                return ArraySorter.compare(g.getSourcePointRel(e1).x, g.getSourcePointRel(e2).x);
            }
            default: {
                LayoutGraph g = (LayoutGraph) e1.getGraph();
                return ArraySorter.compare(g.getTargetPointRel(e1).x, g.getTargetPointRel(e2).x);
            }
        }
    }
}
