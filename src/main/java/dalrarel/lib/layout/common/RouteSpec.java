package dalrarel.lib.layout.common;

import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Node;

/**
 * The route specification at a node: the edges of the routes that end at it, as they were when
 * the specification was made.
 */
public class RouteSpec {
    private final Node node;
    private final EdgeList edges;

    public RouteSpec(Node node, EdgeList edges) {
        this.node = node;
        // The list is stored as passed, without a copy being made here.
        this.edges = edges;
    }

    public Node node() {
        return node;
    }

    public EdgeCursor edges() {
        return edges.cursor();
    }
}
