package dalrarel.routing;

import dalrarel.graph.util.DataMapFactory;
import dalrarel.lib.layout.router.LayoutKeys;

/**
 * Gives the working graph a map for the bend room of its edges ({@link LayoutKeys#EDGE_BEND_DATA})
 * if it has none, so the room can be handed on to the edges of the routes.
 */
public class BendPass {
    private BendPass() {
    }

    public static void apply(RoutingContext context) {
        // An existing map is kept with its data; RouteLayouter later removes the map only when the
        // graph had none.
        if (context.graph().getProperty(LayoutKeys.EDGE_BEND_DATA) == null) {
            context.graph().addDataProvider(LayoutKeys.EDGE_BEND_DATA, DataMapFactory.createEdgeData());
        }
    }
}
