package dalrarel.graph.algo;

import app.collections.GraphFlags;

/**
 * Structural tests of graphs.
 */
public class GraphTests {
    private GraphTests() {
    }

    /** Same as {@link GraphUtils#isTree}. */
    public static boolean isTree(GraphFlags graph) {
        // Empty graphs are not trees there; forests count.
        return GraphUtils.isTree(graph);
    }
}
