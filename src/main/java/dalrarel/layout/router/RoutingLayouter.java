package dalrarel.layout.router;

import dalrarel.graph.geom.Point2;
import dalrarel.layout.labeling.AbstractLayouter;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The edge routing stage: the orthogonal router routes the edges, then the channel router
 * ({@link OrthogonalEdgeRouter}) spreads the ends that share a node side over the free channels
 * beside them, so they leave the side at different points. Both take their distances from the router
 * settings: edges keep half the bus spacing from each other, and with a fixed grid the tracks lie on
 * the grid. In routing style {@link RouterSettings#STYLE_MARKED}, when the graph has the provider of
 * the routing key, a run routes only the edges that provider marks; otherwise it routes the scope of
 * the router.
 */
public class RoutingLayouter extends AbstractLayouter {
    private final RoutingCore router;
    private final OrthogonalEdgeRouter channels;

    public RoutingLayouter(RoutingCore router) {
        this.router = router;
        channels = new OrthogonalEdgeRouter();
        // The channel router runs with the orthogonal router as its core and is itself the core of
        // this stage, so doLayoutCore first routes, then spreads the ends.
        channels.setCoreLayouter(router);
        setCoreLayouter(channels);
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutCore(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // Scope and selection key are saved because the marked style overwrites them; the finally
        // block puts them back, so the override holds for this run only, even when the layout
        // throws.
        RouterSettings settings = router.getOptions().getSettings();
        byte scope = router.getScope();
        Object key = router.getSelectionKey();
        String routingKey = settings.getRoutingKey();
        if (settings.getRoutingStyle() == RouterSettings.STYLE_MARKED && routingKey != null
                && graph.getDataProvider(routingKey) != null) {
            router.setScope(Flags.SCOPE_SELECTED_EDGES);
            router.setSelectionKey(routingKey);
        }
        channels.sightMargin = 0.5 * settings.getBusSpacing();
        channels.addSightLines = true;
        channels.spacing = settings.getBusSpacing();
        // A grid spacing of 0 or less still gives a step of 1.
        channels.gridStep = Math.max(1, settings.getGridSpacing());
        channels.useCustomSpacing = settings.isFixedGrid();
        channels.gridOrigin = new Point2(settings.getBusOffsets().getHorizontal(), settings.getBusOffsets().getVertical());
        // Read after the override, so the channel router works on the same edges as the router.
        if (router.getScope() == Flags.SCOPE_SELECTED_EDGES) {
            channels.setSelectionMode(OrthogonalEdgeRouter.SELECTION_EDGES);
            channels.selectedEdgesKey = router.getSelectionKey();
        } else {
            channels.setSelectionMode(OrthogonalEdgeRouter.SELECTION_NONE);
        }
        try {
            doLayoutCore(graph);
        } finally {
            router.setScope(scope);
            router.setSelectionKey(key);
        }
    }
}
