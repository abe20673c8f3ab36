/*
 * Merges an edge's routed path back into the graph and then routes it again, where a fresh route
 * measures no longer than the old one. mergeAll sorts the candidate edges by descending bend count
 * and skips locked edges, edges without bends and edges without a route. For each remaining edge
 * whose route passes EdgeRouter.canRoute, mergeEdges removes each route edge and its reverse and
 * detaches them at their end nodes. collapseNode then joins the two edges left at a degree-two
 * bend node into one. The currentNode field carries the edge being processed from mergeAll into
 * collapseNode, which detaches it.
 */
package dalrarel.routing;

import java.util.Comparator;

import app.collections.Edge;
import app.collections.EdgeBend;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import dalrarel.lib.layout.router.core.nodes.NodeAccess;
import dalrarel.lib.layout.router.core.nodes.NodeGroup;
import dalrarel.lib.layout.router.core.nodes.NodeKind;
import dalrarel.graph.util.ArraySorter;

/**
 * Merges routed edges back into the graph and reroutes them
 * where the new route is not longer than the old one.
 */
public class EdgeMerger {
    /** Owning routing context */
    private RoutingContext context;

    /** Underlying graph */
    private GraphFlags graphInfo;

    /** Access to node implementations */
    private NodeAccess nodeAccess;

    /** Keeps track of the current edge */
    private Edge currentNode = null;

    /**
     * Creates a new merger.
     * @param context The routing context to use.
     */
    public EdgeMerger(RoutingContext context) {
        // Graph and node access are cached from the context, so every later graph change goes
        // through the context's own graph.
        this.context = context;
        this.graphInfo = this.context.graph();
        this.nodeAccess = this.context.nodeAccess();
    }

    /**
     * Merges an unordered list of edges.
     * @param subgraph A list of edges that are not ordered yet.
     */
    public void mergeAll(EdgeList subgraph) {
        int autoTest = RoutingContext.FLAG;

        // Order edges by bend count
        sortEdges(subgraph);

        // Start merging
        for (EdgeCursor ec = subgraph.cursor(); ec.ok(); ec.next()) {
            this.currentNode = ec.current();

            // Skip locked edges and edges without bends
            if (!this.context.isLocked(this.currentNode)) {
                // A count below one means the edge has no bends, so its route has nothing to
                // merge.
                if (this.context.bendCount(this.currentNode) < 1)
                    continue;
            } else {
                continue;
            }

            // Verify possible merge
            EdgeList edges = this.context.routeOf(this.currentNode);

            // Edges that never got a route through the context have nothing to merge.
            if (edges == null)
                continue;

            // canRoute returns false only when the measured new length exceeds the old route's
            // edge count, so an equal-length route is still rerouted; merging comes first so
            // routeEdge starts from the graph without the old bend edges.
            if (EdgeRouter.canRoute(this.context, this.currentNode)) {
                this.mergeEdges(edges);
                EdgeRouter.routeEdge(this.context, this.currentNode);
            }

            if (autoTest != 0) break;
        }
    }

    /**
     * Merges multiple edges one by one.
     * @param subgraph The edges to merge.
     */
    public void mergeEdges(EdgeList subgraph) {
        int autoTest = RoutingContext.FLAG;

        for (EdgeCursor ec = subgraph.cursor(); ec.ok(); ec.next()) {
            this.mergeEdge(ec.current());

            if (autoTest != 0) break;
        }
    }

    /**
     * Merges a single edge into the remaining graph.
     * @param edge1 The edge to merge.
     * @see #mergeAll(EdgeList)
     */
    public void mergeEdge(Edge edge1) {
        int autoTest = RoutingContext.FLAG;

        Edge edge2 = this.context.reverse(edge1);
        this.context.predecessorOf(edge1);
        this.context.previousOf(edge1);

        // Decide which node is the merge node
        Node node1 = edge1.source();
        Node node2 = edge1.target();
        NodeKind kind1 = this.nodeAccess.kindOf(node1);
        NodeKind kind2 = this.nodeAccess.kindOf(node2);

        // The relation between the two node kinds picks the side: when the source's kind equals
        // the target kind's group, the edge attaches left at the source and its reverse right at
        // the target.
        if (kind1 == kind2.group()) {
            this.context.attachLeft(node1, edge1);
            this.context.attachRight(node2, edge2);
            this.graphInfo.removeEdge(edge1);
            this.graphInfo.removeEdge(edge2);

            // Only bend nodes are collapsed; an ordinary endpoint keeps its remaining edges.
            if (!this.context.isBend(node2)) return;

            collapseNode(node2);

            if (autoTest == 0) return;
        }

        if (kind2 == kind1.group()) {
            this.context.attachLeft(node2, edge2);
            this.context.attachRight(node1, edge1);
            this.graphInfo.removeEdge(edge1);
            this.graphInfo.removeEdge(edge2);

            if (!this.context.isBend(node1)) return;

            collapseNode(node1);

            if (autoTest == 0) return;
        }

        // With neither kind being the other's group, both edges attach on the right side.
        this.context.attachRight(node2, edge2);
        this.context.attachRight(node1, edge1);
        this.graphInfo.removeEdge(edge1);
        this.graphInfo.removeEdge(edge2);

        // Collapse node
        if (this.context.isBend(node1)) {
            collapseNode(node1);
        }

        if (this.context.isBend(node2)) {
            collapseNode(node2);
        }
    }

    /**
     * Collapses a node of degree two by merging its two edges
     * into one.
     * @param node The node to collapse.
     */
    private void collapseNode(Node node) {
        int autoTest = RoutingContext.FLAG;

        // Collapsing needs exactly one incoming and one outgoing route edge, so any other degree
        // leaves the node untouched.
        if (node.degree() != 2) return;

        Edge edge = this.context.edgesAt(node).firstEdge();
        Edge predecessor;
        Edge successor;

        // If the first edge found is a bend edge, the code steps back through its reverse and
        // previousOf to get the pair in route order; otherwise the first edge already is the later
        // one.
        if (this.context.isBendEdge(edge)) {
            predecessor = this.context.reverse(edge);
            edge = this.context.previousOf(predecessor);
            successor = this.context.reverse(edge);

            if (autoTest != 0) {
                successor = this.context.reverse(edge);
                predecessor = this.context.predecessorOf(edge);
                this.context.reverse(predecessor);
            }
        } else {
            successor = this.context.reverse(edge);
            predecessor = this.context.predecessorOf(edge);
            this.context.reverse(predecessor);
        }

        Edge original = this.context.originalOf(predecessor);
        EdgeList chain = this.context.chainOf(predecessor);
        // The original edge is detached first and reattached or relinked below, whichever branch
        // runs.
        this.context.detach(original);

        Edge edgeMerge;
        Edge mergeTwin;

        merge: {
            // A chain of exactly two edges means this node is the last bend, so the original edge
            // itself returns to the graph with its reverse, or with its twin when it has no
            // reverse.
            if (chain.size() == 2) {
                // Only the two edges remain: restore the original edge
                edgeMerge = original;
                mergeTwin = this.context.reverse(edgeMerge);
                this.graphInfo.addEdge(edgeMerge);

                if (mergeTwin != null) {
                    this.graphInfo.addEdge(mergeTwin);
                    if (autoTest != 0) {
                        mergeTwin = this.context.twin(edgeMerge);
                    }
                } else {
                    mergeTwin = this.context.twin(edgeMerge);
                }

                this.context.setBendEdge(edgeMerge, false);

                if (autoTest == 0) break merge;
            }

            // Create new edge
            Edge before = this.context.predecessorOf(predecessor);
            Edge after = this.context.previousOf(edge);
            edgeMerge = this.graphInfo.newEdge(predecessor.source(), edge.target());
            mergeTwin = this.context.twin(edgeMerge);

            EdgeBend bend = chain.insertAt(edgeMerge, this.context.cellOf(predecessor));
            this.context.setBend(edgeMerge, bend);
            chain.remove(predecessor);
            chain.remove(edge);

            // Any neighbour whose next link pointed at a removed edge is redirected to the merged
            // edge, and the merged edge takes over the removed edge's next link, keeping the next
            // chain unbroken.
            if (before != null) {
                if (this.context.nextOf(predecessor) == before) {
                    this.context.linkNext(edgeMerge, before);
                }

                if (this.context.nextOf(before) == predecessor) {
                    this.context.linkNext(before, edgeMerge);
                }
            }

            if (after != null) {
                if (this.context.nextOf(edge) == after) {
                    this.context.linkNext(edgeMerge, after);
                }

                if (this.context.nextOf(after) == edge) {
                    this.context.linkNext(after, edgeMerge);
                }
            }

            this.context.linkEdges(edgeMerge, original);
        }

        Node node1 = edgeMerge.source();
        Node node2 = edgeMerge.target();
        NodeKind kind1 = this.nodeAccess.kindOf(node1);
        NodeKind kind2 = this.nodeAccess.kindOf(node2);

        order: {
            // The same kind-group test as in mergeEdge decides whether each endpoint's adjacency
            // entry is replaced in plain or reverse form.
            if (kind2 == kind1.group()) {
                this.context.replaceEdge(node1, predecessor, edgeMerge);
                this.context.replaceEdgeReverse(node2, successor, mergeTwin);

                if (autoTest == 0) break order;
            }

            if (kind1 == kind2.group()) {
                this.context.replaceEdgeReverse(node1, predecessor, edgeMerge);
                this.context.replaceEdge(node2, successor, mergeTwin);

                if (autoTest != 0) {
                    this.context.replaceEdge(node1, predecessor, edgeMerge);
                    this.context.replaceEdge(node2, successor, mergeTwin);
                }
            } else {
                this.context.replaceEdge(node1, predecessor, edgeMerge);
                this.context.replaceEdge(node2, successor, mergeTwin);
            }
        }

        this.context.detach(this.currentNode);

        // Unregister
        NodeGroup collapse = this.nodeAccess.kindOf(node);
        this.nodeAccess.collapse(collapse);
        this.graphInfo.removeNode(node);
    }
    
    /**
     * Orders edges by descending bend count.
     */
    private void sortEdges(EdgeList subgraph) {
        subgraph.sort(new WeightComparator());
    }

    /**
     * Compares two edges with the number of bends
     * as criteria. 
     */
    class WeightComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            Edge edge1 = (Edge)o1;
            Edge edge2 = (Edge)o2;

            int bends1 = context.bendCount(edge1);
            int bends2 = context.bendCount(edge2);

            // edge2's count is passed first, which reverses the order ArraySorter.compare gives
            // the two counts; this is what makes the sort descending, so edges with more bends are
            // merged first.
            return ArraySorter.compare(bends2, bends1);
        }
    }
}
