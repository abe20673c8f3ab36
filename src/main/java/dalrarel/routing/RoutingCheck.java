package dalrarel.routing;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.GraphFlags;
import dalrarel.lib.layout.router.core.nodes.NodeAccess;

/**
 * Checks whether routes can stay separate: no edge of the graph joins a node to one of another
 * group level (only the tree algorithm splits such edges inside the enclosing group).
 */
public class RoutingCheck {
    private RoutingCheck() {
    }

    public static boolean check(GraphFlags graph, NodeAccess access) {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // A single edge across group levels makes the whole check false; a graph without edges
            // passes.
            if (access.kindOf(e.source()).group() != access.kindOf(e.target()).group()) {
                return false;
            }
        }
        return true;
    }
}
