package dalrarel.A.G.P.partition;

import java.util.HashMap;

/**
 * A cost stage of the path search. The search calls, for one run of the router,
 * {@link #initialize} once; for each edge {@link #prepare} and {@link #process} before its search
 * and {@link #release} after it; {@link #linkNode} for each search node it makes and
 * {@link #route} for each step it weighs; and {@link #reset} at the end. A stage adds to the cost
 * of a step through {@link #adjustCost}.
 */
abstract class RoutingStage {
    private LayoutContext context;
    private RoutingContext routing;
    private final HashMap costs = new HashMap();

    protected void initialize(LayoutContext context) {
        this.context = context;
    }

    protected void prepare(RoutingContext routing) {
        this.routing = routing;
    }

    protected void process(RoutingContext routing) {
        this.routing = routing;
    }

    protected void release(RoutingContext routing) {
    }

    protected void reset() {
        costs.clear();
    }

    protected LayoutContext context() {
        return context;
    }

    protected RoutingContext routing() {
        return routing;
    }

    /** The path search of the run. */
    protected PathSearch builder() {
        return context.getBuilder();
    }

    /**
     * Weighs the steps from the search node into the layouts of the types, coming from fromLayout.
     * currentWeights holds the extra cost of each step so far; origWeights its plain cost.
     */
    void route(RouteNode node, NodeLayout fromLayout, Endpoint[] endpoints, EdgeType[] types,
               double[] origWeights, double[] currentWeights) {
        for (int i = 0; i < endpoints.length; i++) {
            currentWeights[i] = adjustCost(node, types[i].getLayout(), endpoints[i], types[i], currentWeights[i]);
        }
    }

    /** The extra cost of a step, given the extra cost so far; the base stage adds nothing. */
    protected double adjustCost(RouteNode node, NodeLayout toLayout, Endpoint endpoint, EdgeType type,
                                double current) {
        return current;
    }

    /** Called for each new search node; returns a cost to add to it. */
    protected double linkNode(RouteNode node) {
        return 0;
    }

    /** Keeps the cost of the named part: added to the kept value, or replacing it. */
    protected void record(String name, double cost, boolean add) {
        Double old = (Double) costs.get(name);
        costs.put(name, Double.valueOf(add && old != null ? old.doubleValue() + cost : cost));
    }

    protected void report(String name, double cost, boolean add) {
        record(name, cost, add);
    }

    /** The kept cost of the named part, 0 if none. */
    double costOf(String name) {
        Double d = (Double) costs.get(name);
        return d == null ? 0 : d.doubleValue();
    }
}
