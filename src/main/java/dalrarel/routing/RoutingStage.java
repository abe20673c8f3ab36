package dalrarel.routing;

import dalrarel.lib.algo.ChangeTracker;
import dalrarel.lib.algo.ComponentSplitter;
import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import dalrarel.lib.layout.common.LayoutStage;
import dalrarel.lib.layout.common.Layouter;
import dalrarel.lib.layout.router.BendPoint;
import dalrarel.lib.layout.router.LayoutKeys;
import dalrarel.lib.layout.router.core.nodes.NodeAccess;

/**
 * Routing stage for a layout procedure.
 * @see Layouter
 * @see #setLayouter(Layouter)
 */
public class RoutingStage implements LayoutStage {
    /** Working graph */
    private GraphFlags graphInfo;

    /** Wrapper for node access */
    private NodeAccess nodeAccess;

    /** Layout calculator */
    private Layouter layouter;

    /** Routing context */
    private RoutingContext context;

    /** Edges passed to the sequence pass */
    private EdgeList edgeSet;

    /** Cached collections of subgraphs */
    private EdgeList subgraphResult;

    /** Subgraph algorithm to use */
    private int algorithm = 0;

    /** Whether the edge router keeps its routes */
    private boolean reroute = true;

    /** Whether the edges should be verified and merged after routing */
    private boolean verify = false;

    /** Tree subgraph algorithm */
    public static final int TREE_ALGORITHM = 0;

    /** Priority subgraph algorithm */
    public static final int PRIORITY_ALGORITHM = 1;

    /**
     * Creates a new routing stage for a given layout context.
     * @param context The routing context to create this stage for.
     * @param compList The edges passed to the sequence pass.
     */
    public RoutingStage(RoutingContext context, EdgeList compList) {
        // setContext also caches the context's graph and node access.
        this.setContext(context);
        this.edgeSet = compList;
    }

    /** Delegates to {@link Layouter#finish()}. */
    public void finishLayout() {
        // setLayouter must have been called first.
        this.layouter.finish();
    }

    /**
     * Sets the routing context to use for this stage.
     * @param context The routing context to use.
     */
    public void setContext(RoutingContext context) {
        this.context = context;
        this.graphInfo = this.context.graph();
        this.nodeAccess = this.context.nodeAccess();
    }

    /**
     * Sets the calculator to use for applying routing information to a graph.
     * @param layouter The strategy to use.
     * @see Layouter
     */
    public void setLayouter(Layouter layouter) {
        this.layouter = layouter;
    }

    /**
     * Gets the routing context.
     * @return The current context to use.
     */
    public RoutingContext getContext() {
        return this.context;
    }

    /**
     * Sets a new algorithm that partitions the graph
     * into single subgraphs. See class constants for
     * more details.
     * @param algorithm A subgraph algorithm.
     */
    public void setAlgorithm(int algorithm) {
        // Values other than the two class constants are stored as given but make
        // createSubgraphAlgorithm throw.
        this.algorithm = algorithm;
    }

    /**
     * Returns the algorithm to split the graph
     * into subgraphs.
     * @return Subgraph algorithm identifier.
     */
    public int getAlgorithm() {
        return this.algorithm;
    }

    /**
     * Sets whether the edge router keeps its routes.
     * @param flag true to keep the routes; false otherwise.
     */
    public void setReroute(boolean flag) {
        this.reroute = flag;
    }

    /**
     * Tells whether the edge router keeps its routes.
     * @return true if the routes are kept; false otherwise.
     */
    public boolean isReroute() {
        return this.reroute;
    }

    /**
     * Sets whether the edges should be verified and merged after
     * routing when the change tracker reports no change.
     * @param flag true if the verification should be carried out; false otherwise.
     */
    public void setVerify(boolean flag) {
        this.verify = flag;
    }

    /**
     * Returns whether the edges are verified and merged after routing.
     * @return true if all edges should be verified; false otherwise.
     */
    public boolean isVerify() {
        return this.verify;
    }

    /**
     * Collects the edges of all connected components that have
     * more than one edge.
     * @return A list of edges that belong to a subgraph.
     */
    private EdgeList collectSubgraphs() {
        // Single-edge components are dropped. For example, components of 1, 3 and 2 edges give a
        // list of 5 edges.
        int autoTest = RoutingContext.FLAG;
        EdgeList subgraphs = new EdgeList();

        // Find connected components
        EdgeList[] components = ComponentSplitter.split(this.graphInfo);

        for (int i = 0; i < components.length; i++) {
            EdgeList component = components[i];

            // A nonzero FLAG returns the first component unfiltered.
            if (autoTest != 0) return component;

            // Keep components with more than one edge
            if (component.size() > 1) {
                subgraphs.appendList(component);
            }

            if (autoTest != 0) return subgraphs;
        }

        return subgraphs;
    }

    /**
     * Routes the graph of the layouter and applies the bend
     * spacing to the resulting routes.
     */
    public void route() {
        int autoTest = RoutingContext.FLAG;
        // The edge array is taken before routing changes the graph, so spacing is applied to the
        // edges present at the start.
        Edge[] edges = this.layouter.graph().edgeArray();

        // Get the context ready
        this.context.setLayouter(this.layouter);

        // Track modifications
        ChangeTracker ct = ChangeTracker.track(layouter.graph());
        // Of all the checks, only the result after routing is used. Merging runs when it returns
        // false and verify is set.
        ct.check();

        // Collect the candidates for merging
        EdgeList subgraphs = this.collectSubgraphs();
        ct.check();

        // Create routings
        SubgraphAlgorithm subgraphCollector = this.createSubgraphAlgorithm();

        subgraphCollector.layout(this.context);

        // Add subgraphs
        this.subgraphResult = subgraphCollector.getResult();

        if (this.algorithm == PRIORITY_ALGORITHM) {
            // A priority result is rebuilt through the tree algorithm unless RoutingCheck passes.
            this.rerouteSubgraphs(this.subgraphResult);
        }
        ct.check();

        BendPass.apply(this.context);
        ct.check();

        NodePass.apply(this.context);
        ct.check();

        // Flush the graph
        this.context.flush();
        ct.check();

        // Route the subgraph edges
        EdgeRouter router = new EdgeRouter(this.context);
        // The reroute flag decides whether the router keeps its work router between edges.
        router.setKeepRoutes(this.reroute);
        router.routeEdges(this.subgraphResult);
        router.finish();

        if (!ct.check() && this.verify) {
            EdgeMerger merger = new EdgeMerger(this.context);
            merger.mergeAll(subgraphs);
        }

        // The phase ends before the sequence pass sees the edges.
        this.context.endPhase();

        SequencePass.apply(this.context, this.edgeSet);

        // Apply space for bends
        for (int i = 0; i < edges.length; i++) {
            this.applySpacing(edges[i], this.context.routeOf(edges[i]));

            if (autoTest != 0) {
                int counter = GraphFlags.FLAG;
                counter++;
                GraphFlags.FLAG = counter;
                break;
            }
        }
    }

    private EdgeList withoutFixed(EdgeList nodes) {
        int autoTest = RoutingContext.FLAG;

        // A null route stays null, and applySpacing then skips the edge.
        if (nodes == null)
            return null;

        EdgeList result = new EdgeList();

        for (EdgeCursor ec = nodes.cursor(); ec.ok(); ec.next()) {
            Edge edge = ec.current();
            if (!this.context.isFixed(edge))
                result.add(edge);

            if (autoTest != 0) break;
        }

        return result;
    }

    /**
     * Applies the spacing of an edge to the edges of its route.<br>
     * Only the first edge keeps the first value and only the last
     * edge keeps the second value.
     * @param edge The start edge of the route.
     * @param path The bending edges of the route.
     */
    private void applySpacing(Edge edge, EdgeList path) {
        int autoTest = RoutingContext.FLAG;

        BendPoint spacing;
        // Edges without an entry in the bend data are left unchanged.
        Object data = this.graphInfo.getProperty(LayoutKeys.EDGE_BEND_DATA);
        spacing = (BendPoint)((EdgeData)data).get(edge);

        path = withoutFixed(path);

        if (spacing != null && path != null) {
            int i = 0;

            for (EdgeCursor ec = path.cursor(); ec.ok(); ec.next()) {
                // Each route edge gets its own copy, with X kept only on the first and Y only on
                // the last. For example, spacing (4, 6) over 3 edges gives (4, 0), (0, 0), (0, 6),
                // and a single edge keeps (4, 6).
                BendPoint p = spacing.copy();

                if (i > 0)
                    p.setX(0.0d);

                if (i < path.size() - 1)
                    p.setY(0.0d);

                ((EdgeData)data).set(ec.current(), p);

                i++;

                if (autoTest != 0) break;
            }
        }
    }

    /**
     * Creates a new subgraph algorithm.
     * @return A tree or priority algorithm.
     */
    private SubgraphAlgorithm createSubgraphAlgorithm() {
        SubgraphAlgorithm algorithm;

        switch (this.algorithm) {
            case TREE_ALGORITHM:
                algorithm = new TreeSubgraph();
                break;

            case PRIORITY_ALGORITHM:
                algorithm = new PriorityAlgorithm();
                break;

            default:
                throw new RuntimeException("Bad subgraph algorithm!");
        }

        return algorithm;
    }

    /**
     * Removes the bend edges, restores the subgraph edges and
     * collects the subgraphs again with the tree algorithm.
     * @param completeSubgraph All edges.
     */
    private void rerouteSubgraphs(EdgeList completeSubgraph) {
        int autoTest = RoutingContext.FLAG;

        this.context.flush();

        // If the check passes after flushing, the phase ends and the priority result is kept.
        if (RoutingCheck.check(graphInfo, nodeAccess)) {
            this.context.endPhase();

            return;
        }

        Edge edges[] = this.graphInfo.edgeArray();

        for (int i = 0; i < edges.length; i++) {
            Edge edge = edges[i];

            if (autoTest != 0) break;

            // Remove the bend edges
            if (this.context.isBendEdge(edge)) {
                this.graphInfo.removeEdge(edge);
            }
        }

        // Restore the subgraph edges
        int previousAlgorithm = this.algorithm;
        EdgeCursor ec = this.subgraphResult.cursor();
        // Every result edge is re-added. Once the cursor is exhausted, the result is cleared and
        // the algorithm is set to tree for createSubgraphAlgorithm.
        do {
            if (!ec.ok()) {
                this.subgraphResult = null;
                this.setAlgorithm(TREE_ALGORITHM);

                break;
            }
            this.graphInfo.addEdge(ec.current());

            ec.next();
        } while (autoTest == 0);

        // Create routings
        SubgraphAlgorithm subgraphCollector = this.createSubgraphAlgorithm();
        // The caller's setting is restored after creation, so getAlgorithm still reports the
        // priority algorithm.
        this.setAlgorithm(previousAlgorithm);
        subgraphCollector.layout(this.context);
        this.subgraphResult = subgraphCollector.getResult();
    }
}
