package dalrarel.graph.algo;

import java.util.HashSet;
import java.util.Set;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;

/**
 * Prepares a graph for algorithms that need a simple graph.
 */
public class GraphPreparer {
    private GraphPreparer() {
    }

    /**
     * Removes the self-loops of the graph and every edge that repeats an earlier edge between the
     * same two nodes in the same direction.
     */
    public static void prepare(GraphFlags graph) {
        EdgeList removable = new EdgeList();
        Set seen = new HashSet();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // The key is the ordered pair (source, target), so a->b and b->a are both kept. Of
            // repeated edges, the first in edge order stays.
            if (e.isSelfLoop() || !seen.add(java.util.Arrays.asList(new Object[] {e.source(), e.target()}))) {
                removable.add(e);
            }
        }
        for (EdgeCursor ec = removable.edges(); ec.ok(); ec.next()) {
            graph.removeEdge(ec.edge());
        }
    }
}
