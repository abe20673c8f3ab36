package dalrarel.routing;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeList;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import dalrarel.lib.layout.router.core.nodes.NodeAccess;

/**
 * Collects the subgraphs whose edges can share routes: for each node that sends edges to two or more
 * nodes, its edges to other nodes. The other edges (self-loops among them) remain.
 */
public class SubgraphCollector {
    private GraphFlags graph;
    private NodeAccess access;
    private EdgeList subgraphs = new EdgeList();
    private EdgeList remaining = new EdgeList();

    public SubgraphCollector(GraphFlags graph, NodeAccess access) {
        this.graph = graph;
        this.access = access;
    }

    /**
     * Refills both lists. Each edge of the graph ends up in exactly one of them, since an edge has
     * a single source.
     */
    public void collect() {
        subgraphs.clear();
        remaining.clear();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            access.kindOf(n);
            EdgeList out = new EdgeList();
            for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                if (!ec.edge().isSelfLoop()) {
                    out.add(ec.edge());
                }
            }
            // Two or more non-loop out-edges form a subgraph. A lone edge has nothing to share a
            // route with, so it goes to the remaining edges.
            if (out.size() > 1) {
                subgraphs.addAll(out);
            }
        }
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (!subgraphs.contains(e)) {
                remaining.add(e);
            }
        }
    }

    /** The edges of all subgraphs, grouped by their source. */
    public EdgeList subgraphs() {
        return subgraphs;
    }

    public EdgeList remainingEdges() {
        return remaining;
    }

    /**
     * Makes new lists rather than clearing the old ones, so lists handed out before stay as they
     * were.
     */
    public void release() {
        graph = null;
        access = null;
        subgraphs = new EdgeList();
        remaining = new EdgeList();
    }
}
