package dalrarel.A.G.P.partition;

import dalrarel.layout.labeling.LayoutGraph;

/**
 * What the passes of one run of the partition router share: the router with its settings, the
 * graph and the path search with its routes.
 */
public class LayoutContext {
    /**
     * getConfig, getGrid and getRoutingParameters all return this same router.
     */
    private final GridConfigurable config;
    private final LayoutGraph graph;
    private final PathSearch builder;

    LayoutContext(GridConfigurable config, LayoutGraph graph, PathSearch builder) {
        this.config = config;
        this.graph = graph;
        this.builder = builder;
    }

    public GridConfigurable getConfig() {
        return config;
    }

    /** The router, which gives the spacing of each edge. */
    public GridConfigurable getGrid() {
        return config;
    }

    /** The router, which gives the routing parameters of each edge. */
    public GridConfigurable getRoutingParameters() {
        return config;
    }

    public LayoutGraph getGraph() {
        return graph;
    }

    /**
     * Package-private, so only the passes in this package reach the search and its routes.
     */
    PathSearch getBuilder() {
        return builder;
    }

    public BlockerFinder blockerFinder(Graph searchGraph) {
        // Each call makes a new finder; nothing is cached between calls.
        return new BlockerFinder(searchGraph);
    }
}
