package dalrarel.graph.util;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;

/**
 * Hides nodes and edges of a graph and shows them again. Hiding a node hides its edges first.
 * Showing everything again puts the nodes back first, then the edges, each in the order they
 * were hidden.
 */
public class GroupHider {
    private final GraphFlags graph;
    private final NodeList hiddenNodes = new NodeList();
    private final EdgeList hiddenEdges = new EdgeList();

    public GroupHider(GraphFlags graph) {
        this.graph = graph;
    }

    public void hideNode(Node n) {
        // A node not in this graph now, because it is already hidden or belongs to another graph,
        // is skipped, so it is never listed twice.
        if (n.getGraph() != graph) {
            return;
        }
        // The edges are hidden and recorded one by one before the node, so each can be shown again
        // on its own.
        for (EdgeCursor ec = n.edges(); ec.ok(); ec.next()) {
            hideEdge(ec.edge());
        }
        graph.hideNode(n);
        hiddenNodes.add(n);
    }

    public void hide(Node n) {
        hideNode(n);
    }

    public void hideNodes(NodeList nodes) {
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            hideNode(nc.node());
        }
    }

    public void hide(NodeList nodes) {
        hideNodes(nodes);
    }

    public void hideAll(NodeList nodes) {
        hideNodes(nodes);
    }

    public void setNodes(NodeList nodes) {
        hideNodes(nodes);
    }

    public void hideEdge(Edge e) {
        // As for nodes, an edge not in this graph now is skipped.
        if (e.getGraph() != graph) {
            return;
        }
        graph.hideEdge(e);
        hiddenEdges.add(e);
    }

    public void hide(Edge e) {
        hideEdge(e);
    }

    public void hideEdges(EdgeList edges) {
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            hideEdge(ec.edge());
        }
    }

    public void hideEdges(EdgeCursor edges) {
        for (edges.toFirst(); edges.ok(); edges.next()) {
            hideEdge(edges.edge());
        }
    }

    public void hide(EdgeList edges) {
        hideEdges(edges);
    }

    public void hideEdgeList(EdgeList edges) {
        hideEdges(edges);
    }

    /** Hides every node and edge of the graph. */
    public void hideAll() {
        // Asks for the first node anew each time, since hiding changes the node set; the loop ends
        // when no node is left.
        while (graph.firstNode() != null) {
            hideNode(graph.firstNode());
        }
    }

    /** Shows every hidden node, then every hidden edge whose ends are shown. */
    public void unhideAll() {
        while (!hiddenNodes.isEmpty()) {
            Node n = hiddenNodes.popNode();
            // Only nodes still out of any graph are reinserted; the others are just dropped from
            // the list.
            if (n.getGraph() == null) {
                graph.reInsertNode(n);
            }
        }
        unhideEdges();
    }

    public void restore() {
        unhideAll();
    }

    public void reset() {
        unhideAll();
    }

    public void dispose() {
        unhideAll();
    }

    /** Shows the hidden edges whose ends are shown. */
    public void unhideEdges() {
        EdgeList rest = new EdgeList();
        while (!hiddenEdges.isEmpty()) {
            Edge e = hiddenEdges.popEdge();
            // An edge that is back in the graph by other means is dropped from the list.
            if (e.getGraph() == graph) {
                continue;
            }
            if (e.source().getGraph() == graph && e.target().getGraph() == graph) {
                graph.reInsertEdge(e);
            } else {
                // An edge with an end still hidden stays listed for a later call.
                rest.add(e);
            }
        }
        hiddenEdges.appendList(rest);
    }

    /** Shows the given edges that are hidden. */
    public void unhideEdges(EdgeList edges) {
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Only edges this hider recorded that are still hidden are shown; remove also takes
            // them off the list.
            if (e.getGraph() == null && e.source().getGraph() == graph
                    && e.target().getGraph() == graph && hiddenEdges.remove(e)) {
                graph.reInsertEdge(e);
            }
        }
    }

    public void unhide(EdgeList edges) {
        unhideEdges(edges);
    }

    /** Shows the given hidden edges again, so that these are kept while the others stay hidden. */
    public void keepEdges(EdgeList edges) {
        unhideEdges(edges);
    }

    /** Shows a hidden node and, if wanted, its hidden edges whose other ends are shown. */
    public void unhideNode(Node n, boolean withEdges) {
        // Only a node this hider hid is shown; any other node is ignored.
        if (!hiddenNodes.remove(n)) {
            return;
        }
        graph.reInsertNode(n);
        if (withEdges) {
            // The edges are collected first, because unhideEdges removes them from hiddenEdges,
            // which this loop walks.
            EdgeList edges = new EdgeList();
            for (EdgeCursor ec = hiddenEdges.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                if ((e.source() == n || e.target() == n)
                        && e.source().getGraph() == graph && e.target().getGraph() == graph) {
                    edges.add(e);
                }
            }
            unhideEdges(edges);
        }
    }

    public NodeCursor hiddenNodes() {
        return hiddenNodes.nodes();
    }

    public EdgeCursor hiddenEdges() {
        return hiddenEdges.edges();
    }

    /**
     * Hides every node of the graph that is not in the list, with its edges, so that only the
     * listed nodes remain; with keepEdges false, the edges among them are hidden too.
     */
    public void isolate(NodeList nodes, boolean keepEdges) {
        // The set makes the membership test constant time per node.
        java.util.Set kept = new java.util.HashSet(nodes);
        // The other nodes are collected before hiding, because hiding while walking graph.nodes()
        // would change what is walked.
        NodeList others = new NodeList();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!kept.contains(nc.node())) {
                others.add(nc.node());
            }
        }
        hideNodes(others);
        if (!keepEdges) {
            // The edges are copied first for the same reason; by now only edges among the listed
            // nodes are left.
            hideEdges(new EdgeList(graph.edges()));
        }
    }

    /** Hides every other node, so that only the given node remains (see isolate(NodeList, boolean)). */
    public void isolate(Node n, boolean keepEdges) {
        isolate(new NodeList(n), keepEdges);
    }

    /** Shows everything hidden so far, so that the hider can hide anew (see {@link #unhideAll()}). */
    public void prepare() {
        unhideAll();
    }
}
