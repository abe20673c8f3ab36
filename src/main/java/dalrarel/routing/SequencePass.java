package dalrarel.routing;

import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.Edge;

/**
 * Links the edges of each route in their sequence: each bend edge to the one that follows it.
 */
public class SequencePass {
    private SequencePass() {
    }

    public static void apply(RoutingContext context, EdgeList edges) {
        for (EdgeCursor ec = edges.cursor(); ec.ok(); ec.next()) {
            EdgeList route = context.routeOf(ec.edge());
            // Edges without a route are skipped.
            if (route == null) {
                continue;
            }
            // Stops before the last cell: a route of n edges gives n-1 links, and a route of one
            // edge gives none.
            for (EdgeBend cell = route.firstNode(); cell != null && cell.next() != null; cell = cell.next()) {
                context.linkNext((Edge) cell.value(), (Edge) cell.next().value());
            }
        }
    }
}
