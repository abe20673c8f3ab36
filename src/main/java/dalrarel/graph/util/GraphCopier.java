package dalrarel.graph.util;

import java.util.HashMap;
import java.util.Map;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeList;

/**
 * Copies nodes and edges from one graph into another. What a copy of a node, an edge or the
 * graph's own data is, is left to the copy handler.
 */
public class GraphCopier {
    /**
     * Makes the copies for a {@link GraphCopier}.
     */
    public interface GraphCopyHandler {
        Node copyNode(GraphFlags target, Node node);

        Edge copyEdge(GraphFlags target, Node source, Node targetNode, Edge edge);

        GraphFlags createGraph();

        void preCopyGraphData(GraphFlags source, GraphFlags target);

        void postCopyGraphData(GraphFlags source, GraphFlags target, Map nodeCopies, Map edgeCopies);
    }

    private final GraphCopyHandler handler;

    public GraphCopier(GraphCopyHandler handler) {
        this.handler = handler;
    }

    /**
     * Copies the nodes under the node cursor and those edges under the edge cursor whose ends are
     * both copied into the target graph; returns the new nodes in order.
     */
    public NodeList copy(GraphFlags source, NodeCursor nodes, EdgeCursor edges, GraphFlags target) {
        // The steps run in a fixed order: graph data first, then all nodes, then all edges, then
        // the post step. This way every edge copy finds both end copies already made.
        handler.preCopyGraphData(source, target);
        Map nodeCopies = new HashMap();
        Map edgeCopies = new HashMap();
        NodeList result = new NodeList();
        // The cursor is reset first, so a cursor already walked to its end still copies
        // everything. A node given twice is copied twice, and the map keeps the later copy.
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            Node copy = handler.copyNode(target, nodes.node());
            nodeCopies.put(nodes.node(), copy);
            result.add(copy);
        }
        for (edges.toFirst(); edges.ok(); edges.next()) {
            Edge e = edges.edge();
            Node s = (Node) nodeCopies.get(e.source());
            Node t = (Node) nodeCopies.get(e.target());
            // An edge with an end outside the copied nodes is skipped and gets no entry in
            // edgeCopies.
            if (s != null && t != null) {
                edgeCopies.put(e, handler.copyEdge(target, s, t, e));
            }
        }
        handler.postCopyGraphData(source, target, nodeCopies, edgeCopies);
        return result;
    }

    /** Copies the whole graph into the target graph; returns the new nodes. */
    public NodeList copyAll(GraphFlags source, GraphFlags target) {
        return copy(source, source.nodes(), source.edges(), target);
    }

    public NodeList copyInto(GraphFlags source, GraphFlags target) {
        return copyAll(source, target);
    }

    /** A new graph of the handler's making that holds a copy of the whole graph. */
    public GraphFlags copy(GraphFlags source) {
        GraphFlags target = handler.createGraph();
        copyAll(source, target);
        return target;
    }

    /** A new graph that holds a copy of the given nodes and of the edges between them. */
    public GraphFlags copySubgraph(GraphFlags source, NodeCursor nodes) {
        GraphFlags target = handler.createGraph();
        copySubgraphInto(source, nodes, target);
        return target;
    }

    public NodeList copySubgraphInto(GraphFlags source, NodeCursor nodes, GraphFlags target) {
        EdgeList edges = new EdgeList();
        // The set is filled before any edge is looked at, so an edge to a node later in the cursor
        // is still kept.
        java.util.Set chosen = new java.util.HashSet();
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            chosen.add(nodes.node());
        }
        for (nodes.toFirst(); nodes.ok(); nodes.next()) {
            // Only out-edges are walked, so each edge between chosen nodes is listed once, from
            // its source.
            for (EdgeCursor ec = nodes.node().outEdges(); ec.ok(); ec.next()) {
                if (chosen.contains(ec.edge().target())) {
                    edges.add(ec.edge());
                }
            }
        }
        return copy(source, nodes, edges.edges(), target);
    }
}
