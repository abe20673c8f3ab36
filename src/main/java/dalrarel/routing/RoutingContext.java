package dalrarel.routing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import dalrarel.lib.layout.common.Layouter;
import dalrarel.lib.layout.common.RouteSpec;
import dalrarel.lib.layout.router.core.nodes.NodeAccess;

/**
 * The state of a shared-route routing on a working graph.
 * <ul>
 * <li>A route of an original edge is a list of bend edges (edges the routing makes) from its source
 * through bend nodes (nodes the routing makes) to its target. Each bend edge knows its original
 * and its cell in the route list.</li>
 * <li>Each edge of the route structure has a twin, the edge between the same nodes the other way.
 * The route structure at a node is the ordered list of its edges that leave it
 * ({@link #edgesAt}); the route specification at a node lists the edges that enter it.</li>
 * <li>{@link #linkNext} links an edge to the one that follows it; without a link the next edge of
 * an edge is the one after it at its source.</li>
 * <li>Edges marked in the graph are taken out of it when the context is flushed.</li>
 * </ul>
 */
public class RoutingContext {
    /** Guard flag of the first commit; always 0. */
    public static int FLAG;

    private final GraphFlags graph;
    private final NodeAccess access = new NodeAccess();
    /**
     * Filled only in the constructor, so twins and bend edges made later are never original.
     */
    private final HashSet originals = new HashSet();
    /**
     * Each pair is stored both ways, so reverse works from either edge.
     */
    private final HashMap twins = new HashMap();
    private final HashSet bendEdges = new HashSet();
    private final HashMap originalOf = new HashMap();
    /**
     * Insertion order makes routedOriginals, and RouteBuilder's first match, follow the order
     * routes were assigned.
     */
    private final LinkedHashMap routes = new LinkedHashMap();
    private final HashMap cells = new HashMap();
    /**
     * linkNext fills next and previous together.
     */
    private final HashMap next = new HashMap();
    private final HashMap previous = new HashMap();
    private final HashMap edgesAt = new HashMap();
    private final LinkedHashSet bendNodes = new LinkedHashSet();
    /**
     * Cleared at each endPhase.
     */
    private final HashSet invalid = new HashSet();
    private final EdgeList hidden = new EdgeList();
    private Layouter layouter;

    public RoutingContext(GraphFlags graph) {
        this.graph = graph;
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            originals.add(ec.edge());
        }
    }

    public GraphFlags graph() {
        return graph;
    }

    public NodeAccess nodeAccess() {
        return access;
    }

    public void setLayouter(Layouter layouter) {
        this.layouter = layouter;
    }

    public Layouter getLayouter() {
        return layouter;
    }

    // ---- phases

    /** Takes the marked edges out of the graph (they keep their marks). */
    public void flush() {
        for (EdgeCursor ec = graph.markedEdges().cursor(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Marked edges that are no longer in this graph are not hidden again or added to
            // hidden twice.
            if (e.getGraph() == graph) {
                graph.hideEdge(e);
                hidden.add(e);
            }
        }
    }

    /** Ends a phase: flushes and forgets which routes changed. */
    public void endPhase() {
        flush();
        // Flushed before clearing, so the marked edges of this phase leave the graph first.
        invalid.clear();
    }

    /** The edges the context took out of the graph, in that order. */
    public EdgeList hiddenEdges() {
        return hidden;
    }

    /** Marks the route of the original as changed in this phase. */
    public void invalidate(Edge original) {
        // Null is ignored, so the result of originalOf can be passed straight in.
        if (original != null) {
            invalid.add(original);
        }
    }

    public boolean isInvalid(Edge original) {
        return invalid.contains(original);
    }

    // ---- kinds of edges and nodes

    /** Whether the edge was in the graph when the context was made. */
    public boolean isOriginal(Edge e) {
        return originals.contains(e);
    }

    /** Whether the edge is an original edge, which keeps its own data. */
    public boolean isFixed(Edge e) {
        return isOriginal(e);
    }

    /** Whether the edge belongs to the routing only (a bend edge or a twin), so it can be removed. */
    public boolean isFixedNode(Edge e) {
        return !isOriginal(e);
    }

    /** Whether the edge has no route to change. */
    public boolean isLocked(Edge e) {
        // Bend edges and twins have no route of their own, so they count as locked.
        return routeOf(e) == null;
    }

    public boolean isBendEdge(Edge e) {
        return bendEdges.contains(e);
    }

    public void setBendEdge(Edge e, boolean bend) {
        if (bend) {
            bendEdges.add(e);
        } else {
            bendEdges.remove(e);
        }
    }

    /** Registers a node the routing made. */
    public void addNode(Node node) {
        bendNodes.add(node);
    }

    /** Whether the routing made the node. */
    public boolean isBend(Node node) {
        return bendNodes.contains(node);
    }

    /** The nodes the routing made, in the order they were made. */
    public LinkedHashSet bendNodes() {
        return bendNodes;
    }

    // ---- twins

    /** The twin of the edge; made (as an edge of the graph) if it has none yet. */
    public Edge twin(Edge e) {
        Edge t = (Edge) twins.get(e);
        if (t == null) {
            // The twin is a new edge of the graph, from target to source, and never original.
            t = graph.newEdge(e.target(), e.source());
            twins.put(e, t);
            twins.put(t, e);
            // The twin of a bend edge is a bend edge too.
            if (isBendEdge(e)) {
                bendEdges.add(t);
            }
        }
        return t;
    }

    /** The twin of the edge, or null if it has none. */
    public Edge reverse(Edge e) {
        return e == null ? null : (Edge) twins.get(e);
    }

    // ---- routes

    /** Makes the bend edge part of the route of the original. */
    public void linkEdges(Edge bend, Edge original) {
        originalOf.put(bend, original);
        bendEdges.add(bend);
    }

    /** The original of a bend edge or of its twin; null for other edges. */
    public Edge originalOf(Edge e) {
        Edge o = (Edge) originalOf.get(e);
        // Falls back to the twin, so both directions map to the same original.
        if (o == null && twins.containsKey(e)) {
            o = (Edge) originalOf.get(twins.get(e));
        }
        return o;
    }

    public void assignRoute(Edge original, EdgeList route) {
        routes.put(original, route);
        // Each bend edge keeps its cell so predecessorOf and cellOf can find its place.
        for (EdgeBend cell = route.firstNode(); cell != null; cell = cell.next()) {
            Edge bend = (Edge) cell.value();
            cells.put(bend, cell);
            linkEdges(bend, original);
        }
    }

    /** The route of the original, or null. */
    public EdgeList routeOf(Edge original) {
        return original == null ? null : (EdgeList) routes.get(original);
    }

    /** The route the bend edge (or its twin) belongs to. */
    public EdgeList chainOf(Edge e) {
        Edge original = originalOf(e);
        // For an original edge originalOf is null, so its own route is returned.
        return routeOf(original != null ? original : e);
    }

    /** Drops the route of the original. */
    public void detach(Edge original) {
        routes.remove(original);
    }

    /** The number of bend nodes on the route of the edge. */
    public int bendCount(Edge e) {
        EdgeList route = routeOf(e);
        // A route of 3 edges has 2 bend nodes; an empty route gives 0, not -1.
        return route == null ? 0 : Math.max(0, route.size() - 1);
    }

    public void setBend(Edge bend, EdgeBend cell) {
        cells.put(bend, cell);
    }

    /** The cell of the bend edge (or of its twin) in its route. */
    public EdgeBend cellOf(Edge e) {
        EdgeBend cell = (EdgeBend) cells.get(e);
        if (cell == null && twins.containsKey(e)) {
            cell = (EdgeBend) cells.get(twins.get(e));
        }
        return cell;
    }

    /** The edge before this one on its route, or null. */
    public Edge predecessorOf(Edge e) {
        EdgeBend cell = cellOf(e);
        return cell == null || cell.previous() == null ? null : (Edge) cell.previous().value();
    }

    // ---- links

    public void linkNext(Edge e, Edge following) {
        next.put(e, following);
        previous.put(following, e);
    }

    /** The linked follower of the edge, else the edge after it at its source; null if neither. */
    public Edge nextOf(Edge e) {
        Edge n = (Edge) next.get(e);
        // With [a, b, c] at the source and no link, the next edge of c is a.
        return n != null ? n : successor(edgesAt(e.source()), e);
    }

    /** The edge linked to this one as its predecessor, or null. */
    public Edge previousOf(Edge e) {
        return (Edge) previous.get(e);
    }

    /**
     * The edge after the twin of this one at its target (the next edge around the face on one side),
     * or the first edge at the target if the twin is not there; null if the target has none.
     */
    public Edge neighborOf(Edge e) {
        EdgeList list = edgesAt(e.target());
        Edge t = reverse(e);
        Edge n = t != null ? successor(list, t) : null;
        // When the twin is not at the target, the target's first edge is used.
        return n != null ? n : list.isEmpty() ? null : (Edge) list.first();
    }

    /** The edge after e in the list, cyclically; null if e is not in it. */
    private static Edge successor(EdgeList list, Edge e) {
        EdgeBend cell = list.findNode(e);
        if (cell == null) {
            return null;
        }
        // After the last cell the list wraps to its first.
        return (Edge) (cell.next() != null ? cell.next() : list.firstNode()).value();
    }

    // ---- the route structure at the nodes

    /** The edges of the route structure that leave the node, in their order. */
    public EdgeList edgesAt(Node node) {
        EdgeList list = (EdgeList) edgesAt.get(node);
        // Made and stored on first use, so callers can add to the returned list directly.
        if (list == null) {
            list = new EdgeList();
            edgesAt.put(node, list);
        }
        return list;
    }

    /** Puts e at the node right after ref (at the end if ref is not there). */
    public void relink(Node node, Edge ref, Edge e) {
        EdgeList list = edgesAt(node);
        EdgeBend cell = ref == null ? null : list.findNode(ref);
        // A null or absent ref puts e at the end.
        if (cell == null) {
            list.addLast(e);
        } else {
            list.addAfter(e, cell);
        }
    }

    /** Puts e at the node right before ref (at the end if ref is not there). */
    public void relinkFrom(Node node, Edge ref, Edge e) {
        EdgeList list = edgesAt(node);
        EdgeBend cell = ref == null ? null : list.findNode(ref);
        list.addBefore(e, cell);
    }

    /** Lets the route go on from ref to e at the node: e comes right after ref. */
    public void setRoute(Node node, Edge ref, Edge e) {
        relink(node, ref, e);
    }

    /** Puts e in the place of old at the node (at the end if old is not there). */
    public void replaceEdge(Node node, Edge old, Edge e) {
        EdgeList list = edgesAt(node);
        EdgeBend cell = old == null ? null : list.findNode(old);
        if (cell == null) {
            list.addLast(e);
        } else {
            // Replacing in the cell keeps the edge's place in the order.
            cell.setValue(e);
        }
    }

    /** As {@link #replaceEdge}, for a route that runs into the node the other way. */
    public void replaceEdgeReverse(Node node, Edge old, Edge e) {
        replaceEdge(node, old, e);
    }

    /** Takes e out of the node; its neighbours on the left close up. */
    public void attachLeft(Node node, Edge e) {
        edgesAt(node).remove(e);
    }

    /** Takes e out of the node; its neighbours on the right close up. */
    public void attachRight(Node node, Edge e) {
        edgesAt(node).remove(e);
    }

    // ---- route specifications

    /** The route specification at the node: the twins of the edges that leave it. */
    public RouteSpec specAt(Node node) {
        EdgeList entering = new EdgeList();
        for (EdgeCursor ec = edgesAt(node).cursor(); ec.ok(); ec.next()) {
            Edge t = reverse(ec.edge());
            // An edge without a twin adds nothing to the specification.
            if (t != null) {
                entering.add(t);
            }
        }
        return new RouteSpec(node, entering);
    }

    /** The route specification at the target of the edge. */
    public RouteSpec specOf(Edge e) {
        return specAt(e.target());
    }

    /** The specifications a new edge of the route changes: those at its ends. */
    public RouteSpec[] routesFor(RouteSpec spec, Edge e) {
        return new RouteSpec[] {specAt(e.source()), specAt(e.target())};
    }

    /** The specifications a new edge through a bend node changes: those at its ends and at the node. */
    public RouteSpec[] routesThrough(RouteSpec spec, Edge e, Node node) {
        return new RouteSpec[] {specAt(e.source()), specAt(node), specAt(e.target())};
    }

    /** The originals that have a route. */
    Iterator routedOriginals() {
        return routes.keySet().iterator();
    }
}
