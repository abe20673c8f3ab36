package dalrarel.routing;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import dalrarel.lib.layout.common.RouteSpec;
import dalrarel.lib.layout.router.core.nodes.NodeAccess;
import dalrarel.lib.layout.router.core.nodes.NodeGroup;

/**
 * Routes edges using a {@link RouteBuilder}.
 */
public class EdgeRouter {
    /** Owning routing context */
    private RoutingContext context;

    /** Underlying graph */
    private GraphFlags graph;

    /** Wrapper for node access */
    private NodeAccess nodeTypes;

    /** Work edge router */
    private RouteBuilder workRouter;

    /** Current bend edge */
    private Edge bendNode;

    /** Twin of the current bend edge */
    private Edge prevNode;

    /** Current edge for routing */
    private Edge currentEdge;

    /** Keep routes after routeEdges()? */
    private boolean keepRoutes = true;

    /** List of pending edges */
    private EdgeList pendingEdges;


    /**
     * Creates a new edge router.
     * @param context The routing context to use.
     */
    public EdgeRouter(RoutingContext context) {
        this.context = context;
        this.graph = this.context.graph();
        this.nodeTypes = this.context.nodeAccess();
    }

    /** Finish routing. */
    public void finish() {
        // workRouter is created lazily and is dropped after each edge when routes are not kept, so
        // it may be null here.
        if (this.workRouter != null)
            this.workRouter.finish();

    }
    /**
     * Specifies if the routes should be kept when routeEdges() routes
     * an edge.
     * @param flag <code>true</code> to keep routes;
     * <code>false</code> to release the work router after each edge.
     */
    public void setKeepRoutes(boolean flag) {
        this.keepRoutes = flag;
    }

    /**
     * Returns the value of the "keep routes" property.
     * @return Whether EdgeRouter will keep the routes.
     * @see #setKeepRoutes(boolean)
     */
    public boolean getKeepRoutes() {
        return this.keepRoutes;
    }

    /**
     * Convenience method that routes a single edge in the graph.
     * @param context The routing context to use.
     * @param edge The edge to route.
     */
    public static void routeEdge(RoutingContext context, Edge edge) {
        EdgeRouter router = new EdgeRouter(context);
        // A throwaway router: with keepRoutes false its work router is released right after the
        // single edge.
        router.keepRoutes = false;
        router.routeEdges(new EdgeList(edge));
        router.finish();
    }

    /**
     * Returns whether a given edge can be routed, i.e. the new route
     * is not longer than the old route.
     * @param context The routing context to use.
     * @param edge The edge to check.
     * @return true if the edge can be routed; false otherwise.
     */
    public static boolean canRoute(RoutingContext context, Edge edge) {
        // pseudoRoute only receives the trial route; the decision rests on the returned length
        // alone.
        EdgeList pseudoRoute = new EdgeList();
        EdgeList oldRoute = context.routeOf(edge);

        EdgeRouter router = new EdgeRouter(context);
        router.workRouter = new RouteBuilder(context);
        router.keepRoutes = false;

        double len = router.workRouter.measure(edge, pseudoRoute);
        router.finish();

        // Length is compared with the edge count of the current route, and equal counts as
        // routable. For example, a 3-edge route accepts a measured 3.0 and rejects 3.5.
        if (len > oldRoute.size()) {
            return false;
        }

        return true;
    }

    /**
     * Routes a list of edges.
     * @param edges The list of edges to route.
     */
    public void routeEdges(EdgeList edges) {
        // A nonzero FLAG stops after the first edge.
        int autoTest = RoutingContext.FLAG;
        EdgeCursor ec = edges.cursor();

        while (ec.ok()) {
            // Create the work router on demand
            if (this.workRouter == null) {
                this.workRouter = new RouteBuilder(this.context);
            }

            // Routing
            this.currentEdge = ec.current();

            // Segments are registered at their source, and they are sent through the builder only
            // when FLAG is nonzero. Other edges get a route from source to target whose pieces are
            // applied in order.
            if (this.currentEdge.isSegment()) {
                this.routeSegment(this.currentEdge);

                if (autoTest != 0)
                    applyRoutes(this.workRouter.route(this.currentEdge.source(), this.currentEdge.target()));
            } else {
                applyRoutes(this.workRouter.route(this.currentEdge.source(), this.currentEdge.target()));
            }

            // Release the work router unless routes are kept
            if (!this.keepRoutes) {
                // Releasing here makes the next edge start with a fresh RouteBuilder.
                this.workRouter.finish();
                this.workRouter = null;
            }

            ec.next();

            if (autoTest != 0) break;
        }
    }

    /**
     * Routes a segment.
     * @param edge The segment edge.
     */
    private void routeSegment(Edge edge) {
        Node node = edge.source();
        Edge e1 = edge;
        Edge e2 = this.context.twin(e1);

        // The edge and its twin are appended to the source's edge list. With keepRoutes, the spec
        // of the first edge there is updated with the segment.
        EdgeList subgraph = this.context.edgesAt(node);
        subgraph.append(e1);
        subgraph.append(e2);

        if (this.keepRoutes) {
            e1 = subgraph.first();
            setRouting(this.context.specOf(e1), edge);
        }
    }

    /**
     * Applies the routed edges to the graph.
     * @param subgraph The routed edges.
     */
    private void applyRoutes(EdgeList subgraph) {
        int autoTest = RoutingContext.FLAG;
        // Pieces must arrive in route order. Type 0 creates the bend edge and pending list that
        // types 2 to 4 cut and type 1 closes into the current edge's route.
        Edge routingEdge = null;

        EdgeCursor ec = subgraph.cursor();

        while (ec.ok()) {
            // Routing
            Edge edge = ec.current();
            int orientation = this.workRouter.typeOf(edge);

            // Each case breaks only when FLAG is zero. Any type outside 0 to 4 raises.
            switch (orientation) {
                case 0:
                    routingEdge = this.createFirstBend(edge);
                    if (autoTest == 0) break;

                case 1:
                    routingEdge = this.createSecondBend(edge);
                    if (autoTest == 0) break;

                case 2:
                    routingEdge = this.splitEdge(edge);
                    if (autoTest == 0) break;

                case 3:
                    routingEdge = this.createMiddleBend(edge);
                    if (autoTest == 0) break;

                case 4:
                    routingEdge = this.createThirdBend(edge);
                    if (autoTest == 0) break;

                default:
                    throw new RuntimeException("Bad routing edge type!");
            }

            // Type 0 returns null, so no routing spec is set for it.
            if (this.keepRoutes && orientation != 0) {
                setRouting(this.workRouter.specAt(edge.source()), routingEdge);
            }

            ec.next();
            
            if (autoTest != 0) break;
        }
    }

    /**
     * Creates the first bend edge and relinks the edges in the
     * underlying model.
     * @return Always null.
     */
    private Edge createFirstBend(Edge edge) {
        // Create new bend
        this.bendNode = this.graph.newEdge(this.currentEdge.source(), this.currentEdge.target());

        // Restore the routing
        Node node = edge.target();
        // The edge from the current source found in the piece target's spec is relinked at the
        // source to the new bend edge.
        Edge firstEdge = findEdgeBetween(this.currentEdge.source(), node);

        this.context.relink(this.currentEdge.source(), firstEdge, this.bendNode);

        // Create a pending list
        this.pendingEdges = new EdgeList();

        // Create the bend point
        EdgeBend bend = this.pendingEdges.bendFor(this.bendNode);
        // The bend point comes from the pending list that type 1 later assigns as the route.
        this.context.setBend(bendNode, bend);

        // This ties the bend edge to the edge being routed.
        this.context.linkEdges(this.bendNode, this.currentEdge);
        
        return null;
    }

    /**
     * Second bend: relinks the twin of the bend edge at the target
     * and assigns the pending route to the current edge.
     */
    private Edge createSecondBend(Edge edge) {
        // prevNode keeps the twin of the bend edge for relinking at the target end.
        this.prevNode = this.context.twin(this.bendNode);

        // Restore the routing
        Node node = edge.source();

        Edge firstEdge = findEdgeBetween(this.currentEdge.target(), node);
        this.context.relink(this.currentEdge.target(), firstEdge, this.prevNode);

        // The pending bends become the current edge's route, which closes the routed edge.
        this.context.assignRoute(this.currentEdge, this.pendingEdges);

        // The last bend edge is returned so applyRoutes can set its routing spec.
        return this.bendNode;
    }

    /**
     * When the bend lies in between, the bend edge is cut at the
     * routing node and a new bend edge continues to the target.
     */
    private Edge createMiddleBend(Edge edge) {
        Node node = this.workRouter.nodeOf(edge);

        // First relink the edge
        this.graph.splitNode(this.bendNode, this.bendNode.source(), node);

        this.prevNode = this.context.twin(this.bendNode);

        // Collect routing information
        Edge firstEdge = null;
        Edge nextEdge = null;
        // The start edge at the routing node is found by following neighbours from the twin.
        firstEdge = findNeighbor(node, this.prevNode);

        this.context.relinkFrom(node, firstEdge, this.prevNode);

        Edge performRouting = this.bendNode;
        this.bendNode = this.graph.newEdge(node, this.currentEdge.target());

        nextEdge = this.context.nextOf(firstEdge);

        // nextOf may return the edge in either direction, so it is turned to leave the node before
        // setRoute uses it.
        if (nextEdge.source() != node) {
            nextEdge = this.context.reverse(nextEdge);
        }

        this.context.setRoute(node, nextEdge, this.bendNode);
        // Here the cut piece links on to the new bend edge; createThirdBend links them the other
        // way round.
        this.context.linkNext(performRouting, this.bendNode);

        // Create the bend point
        EdgeBend bend = this.pendingEdges.bendFor(this.bendNode);
        this.context.setBend(this.bendNode, bend);
        this.context.linkEdges(this.bendNode, this.currentEdge);

        return performRouting;
    }

    /**
     * Cuts the bend edge at the routing node and continues the
     * route with a new bend edge to the target.
     */
    private Edge createThirdBend(Edge edge) {
        Node node = this.workRouter.nodeOf(edge);

        this.graph.splitNode(this.bendNode, this.bendNode.source(), node);

        this.prevNode = this.context.twin(this.bendNode);

        // Restore the routing
        Edge firstEdge = findEdgeBetween(node, edge.target());
        Edge nextEdge = this.context.nextOf(firstEdge);

        if (nextEdge.source() != node) {
            nextEdge = this.context.reverse(nextEdge);
        }

        // The cut piece's twin is set into the route before the new bend edge exists. The new edge
        // then takes firstEdge's place at the node.
        this.context.setRoute(node, nextEdge, this.prevNode);

        Edge performRouting = this.bendNode;
        this.bendNode = this.graph.newEdge(node, this.currentEdge.target());

        this.context.relinkFrom(node, firstEdge, this.bendNode);

        // Create the bend point
        EdgeBend bend = this.pendingEdges.bendFor(this.bendNode);
        this.context.setBend(this.bendNode, bend);

        this.context.linkEdges(this.bendNode, this.currentEdge);
        this.context.linkNext(this.bendNode, performRouting);

        return performRouting;
    }

    /**
     * Splits a crossed edge by inserting a new node and routes the
     * bend edge through that node.
     */
    private Edge splitEdge(Edge edge) {
        int autoTest = RoutingContext.FLAG;

        // Split the edge
        Edge start = this.workRouter.edgeOf(edge);
        // start and end are the two directions of the crossed edge.
        Edge end = this.context.reverse(start);
        Node node1 = start.target();
        Node node2 = start.source();
        NodeGroup group1 = this.nodeTypes.kindOf(node1);
        NodeGroup group2 = this.nodeTypes.kindOf(node2);
        boolean swapped = false;

        // After a swap, node1's group is the group of node2's, so the first branch below is taken.
        // swapped later decides which piece at middle each bend edge is routed along.
        if (group2 == group1.group()) {
            swapped = true;
            Node tmpNode = node1;
            node1 = node2;
            node2 = tmpNode;
            NodeGroup tmpGroup = group1;
            group1 = group2;
            group2 = tmpGroup;
            Edge tmpEdge = end;
            end = start;
            start = tmpEdge;
        }

        Node middle;
        Edge toFirst;
        Edge toSecond;

        // The new node becomes a child of group1 when group1 is node2's group. Otherwise it
        // becomes a child of group1's parent.
        if (group1 == group2.group()) {
            middle = this.graph.newNode();
            this.context.addNode(middle);
            group1.addChild(this.nodeTypes.createGroup(group1, middle));
            Edge fromFirst;
            Edge fromSecond;

            // The direction that carries the route decides which pieces are new edges and which
            // are twins. The pieces replace the crossed edge in the original's route.
            if (!this.context.isBendEdge(end)) {
                Edge previous = this.context.previousOf(end);
                Edge next = this.context.nextOf(end);
                Edge original = this.context.originalOf(end);
                EdgeList route = this.context.routeOf(original);
                this.context.invalidate(original);
                fromFirst = this.graph.newEdge(node1, middle);
                toFirst = this.context.twin(fromFirst);
                toSecond = this.graph.newEdge(middle, node2);
                fromSecond = this.context.twin(toSecond);
                this.context.linkEdges(fromFirst, original);
                this.context.linkEdges(toSecond, original);
                // Both pieces are inserted at the crossed edge's cell before it is removed, so the
                // route grows by one. For example, 5 edges become 6.
                EdgeBend bend = route.insertAt(fromFirst, this.context.cellOf(end));
                this.context.setBend(fromFirst, bend);
                EdgeBend secondBend = route.insertAt(toSecond, this.context.cellOf(end));
                this.context.setBend(toSecond, secondBend);
                route.remove(end);
                this.context.linkNext(fromFirst, next);
                // previous is relinked only when it already has a next link.
                if (previous != null && this.context.nextOf(previous) != null) {
                    this.context.linkNext(previous, toSecond);
                }
            } else {
                Edge previous = this.context.predecessorOf(start);
                Edge next = this.context.nextOf(start);
                Edge original = this.context.originalOf(start);
                EdgeList route = this.context.routeOf(original);
                this.context.invalidate(original);
                toFirst = this.graph.newEdge(middle, node1);
                fromFirst = this.context.twin(toFirst);
                fromSecond = this.graph.newEdge(node2, middle);
                toSecond = this.context.twin(fromSecond);
                this.context.linkEdges(toFirst, original);
                this.context.linkEdges(fromSecond, original);
                EdgeBend bend = route.insertAt(fromSecond, this.context.cellOf(start));
                this.context.setBend(fromSecond, bend);
                EdgeBend secondBend = route.insertAt(toFirst, this.context.cellOf(start));
                this.context.setBend(toFirst, secondBend);
                route.remove(start);
                this.context.linkNext(toFirst, next);
                if (previous != null && this.context.nextOf(previous) != null) {
                    this.context.linkNext(previous, fromSecond);
                }
            }

            // The ends get the new pieces in place of the crossed edge, and middle's edge list
            // gets toFirst and toSecond.
            this.context.replaceEdgeReverse(node1, end, fromFirst);
            this.context.edgesAt(middle).add(toFirst);
            this.context.replaceEdge(node2, start, fromSecond);
            this.context.edgesAt(middle).add(toSecond);
            // Each replaced direction is removed if fixed and marked otherwise.
            updateNode(end);
            updateNode(start);
        } else {
            middle = this.graph.newNode();
            this.context.addNode(middle);
            NodeGroup parent = (NodeGroup) group1.group();
            parent.addChild(this.nodeTypes.createGroup(parent, middle));
            Edge fromFirst;
            Edge fromSecond;

            split: {
                if (!this.context.isBendEdge(end)) {
                    fromFirst = this.graph.newEdge(node1, middle);
                    toFirst = this.context.twin(fromFirst);
                    toSecond = this.graph.newEdge(middle, node2);
                    fromSecond = this.context.twin(toSecond);
                    Edge original = this.context.originalOf(end);

                    // Without an original, end itself becomes the owner of a fresh route holding
                    // the two pieces.
                    if (original == null) {
                        // No original edge yet: the split edge gets its own route
                        EdgeList route = new EdgeList();
                        this.context.assignRoute(end, route);
                        EdgeBend bend = route.bendFor(fromFirst);
                        this.context.setBend(fromFirst, bend);
                        EdgeBend secondBend = route.bendFor(toSecond);
                        this.context.setBend(toSecond, secondBend);
                        this.context.linkEdges(fromFirst, end);
                        this.context.linkEdges(toSecond, end);
                        this.context.invalidate(end);
                        // With FLAG zero the original-route update below is skipped.
                        if (autoTest == 0) break split;
                    }

                    this.context.invalidate(original);
                    EdgeList route = this.context.routeOf(original);
                    Edge previous = this.context.previousOf(end);
                    Edge predecessor = this.context.predecessorOf(end);
                    EdgeBend bend = route.insertAt(fromFirst, this.context.cellOf(end));
                    this.context.setBend(fromFirst, bend);
                    EdgeBend secondBend = route.insertAt(toSecond, this.context.cellOf(end));
                    this.context.setBend(toSecond, secondBend);
                    route.remove(end);
                    this.context.linkEdges(fromFirst, original);
                    this.context.linkEdges(toSecond, original);
                    // Links are redirected only where they pointed at the replaced edge.
                    if (previous != null && this.context.nextOf(previous) == end) {
                        this.context.linkNext(previous, toSecond);
                    }
                    if (predecessor != null && this.context.nextOf(predecessor) == end) {
                        this.context.linkNext(predecessor, fromFirst);
                    }
                } else {
                    fromSecond = this.graph.newEdge(node2, middle);
                    toSecond = this.context.twin(fromSecond);
                    toFirst = this.graph.newEdge(middle, node1);
                    fromFirst = this.context.twin(toFirst);
                    Edge original = this.context.originalOf(start);

                    if (original == null) {
                        // No original edge yet: the split edge gets its own route
                        EdgeList route = new EdgeList();
                        this.context.assignRoute(start, route);
                        EdgeBend bend = route.bendFor(fromSecond);
                        this.context.setBend(fromSecond, bend);
                        EdgeBend secondBend = route.bendFor(toFirst);
                        this.context.setBend(toFirst, secondBend);
                        this.context.linkEdges(fromSecond, start);
                        this.context.linkEdges(toFirst, start);
                        this.context.invalidate(start);
                        if (autoTest == 0) break split;
                    }

                    this.context.invalidate(original);
                    EdgeList route = this.context.routeOf(original);
                    Edge previous = this.context.previousOf(start);
                    Edge predecessor = this.context.predecessorOf(start);
                    EdgeBend bend = route.insertAt(fromSecond, this.context.cellOf(start));
                    this.context.setBend(fromSecond, bend);
                    EdgeBend secondBend = route.insertAt(toFirst, this.context.cellOf(start));
                    this.context.setBend(toFirst, secondBend);
                    route.remove(start);
                    this.context.linkEdges(fromSecond, original);
                    this.context.linkEdges(toFirst, original);
                    if (previous != null && this.context.nextOf(previous) == start) {
                        this.context.linkNext(previous, toFirst);
                    }
                    if (predecessor != null && this.context.nextOf(predecessor) == start) {
                        this.context.linkNext(predecessor, fromSecond);
                    }
                }
            }

            // Unlike the parent and child branch, node1 is updated with replaceEdge, not
            // replaceEdgeReverse.
            this.context.replaceEdge(node1, end, fromFirst);
            this.context.edgesAt(middle).add(toFirst);
            this.context.replaceEdge(node2, start, fromSecond);
            this.context.edgesAt(middle).add(toSecond);
            updateNode(end);
            updateNode(start);
        }

        // Route the bend edge through the new node
        this.context.invalidate(this.currentEdge);
        // The bend edge is cut at middle. The cut piece's twin and the new bend edge are routed
        // along opposite pieces at middle, and swapped picks which one each takes.
        this.graph.splitNode(this.bendNode, this.bendNode.source(), middle);
        Edge performRouting = this.bendNode;
        Edge bendTwin = this.context.twin(performRouting);

        if (swapped) {
            this.context.setRoute(middle, toFirst, bendTwin);
            if (autoTest != 0) {
                this.context.setRoute(middle, toSecond, bendTwin);
            }
        } else {
            this.context.setRoute(middle, toSecond, bendTwin);
        }

        // The new bend edge continues from middle to the current target.
        this.bendNode = this.graph.newEdge(middle, this.currentEdge.target());

        if (swapped) {
            this.context.setRoute(middle, toSecond, this.bendNode);
            if (autoTest != 0) {
                this.context.setRoute(middle, toFirst, this.bendNode);
            }
        } else {
            this.context.setRoute(middle, toFirst, this.bendNode);
        }

        this.context.linkEdges(this.bendNode, this.currentEdge);
        EdgeBend bend = this.pendingEdges.bendFor(this.bendNode);
        this.context.setBend(this.bendNode, bend);

        return performRouting;
    }

    /**
     * Follows the neighbors of the given edge until one starts at the given node.
     * @param node
     * @param edge
     */
    private Edge findNeighbor(Node node, Edge edge) {
        // This assumes some neighbour along the chain starts at node. A nonzero FLAG returns after
        // one step.
        int autoTest = RoutingContext.FLAG;
        Edge e = this.context.neighborOf(edge);

        while (e.source() != node) {
            Edge next = this.context.neighborOf(e);
            if (autoTest != 0) return next;
            e = next;
            if (autoTest != 0) break;
        }

        return e;
    }

    /**
     * Finds an edge from node1 in the route specification of node2.
     * @param node1 The source node.
     * @param node2 The node whose route specification is searched.
     */
    private Edge findEdgeBetween(Node node1, Node node2) {
        // Returns null when no edge in node2's spec starts at node1.
        Edge edge = null;
        EdgeCursor ec = this.workRouter.specAt(node2).edges();

        while (ec.ok()) {
            if (ec.current().source() == node1) {
                edge = ec.current();
                break;
            }
            ec.next();
        }

        return edge;
    }

    /**
     * Sets the routes of a route specification.
     * @param sourceEdge The route specification to update.
     * @param edge The routed edge.
     */
    private void setRouting(RouteSpec sourceEdge, Edge edge) {
        Node node = edge.target();

        RouteSpec[] spec = null;

        // At a bend node the routes are computed through the node; otherwise they come from the
        // spec and edge alone.
        if (this.context.isBend(node)) {
            spec = this.context.routesThrough(sourceEdge, edge, node);
            if (RoutingContext.FLAG != 0) {
                spec = this.context.routesFor(sourceEdge, edge);
            }
        } else {
            spec = this.context.routesFor(sourceEdge, edge);
        }

        this.workRouter.setRoutes(sourceEdge, spec);
    }

    /**
     * Removes or marks an edge in the graph, depending on the context.
     */
    private void updateNode(Edge edge) {
        // Fixed edges are removed, and with FLAG zero they are not marked as well. All other edges
        // are only marked.
        if (this.context.isFixedNode(edge)) {
            this.graph.removeEdge(edge);
            if (RoutingContext.FLAG == 0)
                return;
        }

        this.graph.markEdge(edge);
    }
}
