package graph.staugment;

import java.util.ArrayList;
import java.util.List;

import app.collections.Edge;
import app.collections.EdgeCursor;
import app.collections.EdgeData;
import app.collections.GraphFlags;
import app.collections.Node;
import app.collections.NodeCursor;
import app.collections.NodeMap;
import dalrarel.app.layout.planar.Layouter;

/**
 * Upward labels of a planar embedding ({@link Layouter}, both directions of every edge in the
 * graph): each directed edge points up ({@link StAugmenter#DIRECTION_UP}) or, as the reverse of an
 * upward edge, down ({@link StAugmenter#DIRECTION_FLAT}); each edge has a type (1 horizontal, 2
 * vertical, 0 neither); and each source and sink has its one large angle, given by the out-edge
 * after which the angle follows in the rotation (the source edge of a source, the target edge of a
 * sink).
 */
public class AngleLabels {
    /** Guard flag of the obfuscated callers; it stays false. */
    public static boolean FLAG;

    /**
     * The embedding gives the rotation around each node and the reverse of each directed edge.
     */
    private final Layouter embedding;
    private final EdgeData directions;
    private final EdgeData types;
    private final NodeMap sourceEdges;
    private final NodeMap targetEdges;

    public AngleLabels(Layouter embedding) {
        this.embedding = embedding;
        GraphFlags g = embedding.getGraphHelper();
        // The two edge maps and two node maps are created from the embedding's graph and kept for
        // the life of these labels.
        directions = g.createEdgeMap();
        types = g.createEdgeMap();
        sourceEdges = g.createNodeMap();
        targetEdges = g.createNodeMap();
    }

    public int getDirection(Edge e) {
        return directions.getInt(e);
    }

    public void setDirection(Edge e, int direction) {
        directions.setInt(e, direction);
    }

    /** 1 for a horizontal edge, 2 for a vertical one, 0 for neither. */
    public int getType(Edge e) {
        return types.getInt(e);
    }

    public void setType(Edge e, int type) {
        types.setInt(e, type);
    }

    /** For a source: the large angle of the node follows this out-edge in the rotation. */
    public void setSourceEdge(Node n, Edge e) {
        sourceEdges.set(n, e);
    }

    /** For a sink: the large angle of the node follows this out-edge in the rotation. */
    public void setTargetEdge(Node n, Edge e) {
        targetEdges.set(n, e);
    }

    /**
     * The edge that enters the node at its large angle as a sink (the reverse of its target edge),
     * or null.
     */
    public Edge getFirstAngleEdge(Node n) {
        Edge e = (Edge) targetEdges.get(n);
        // The stored target edge is an out-edge of the sink, so its reverse is the in-edge at the
        // large angle.
        return e == null ? null : embedding.reverseEdge(e);
    }

    /**
     * The edge that enters the node at its large angle as a source (the reverse of its source
     * edge), or null.
     */
    public Edge getSecondAngleEdge(Node n) {
        Edge e = (Edge) sourceEdges.get(n);
        // The stored source edge is an out-edge of the source, so its reverse is the in-edge at
        // the large angle.
        return e == null ? null : embedding.reverseEdge(e);
    }

    /** The first upward out-edge of the node in the rotation, or null. */
    public Edge firstOutEdge(Node n) {
        return firstOfRun(n, StAugmenter.DIRECTION_UP, (Edge) sourceEdges.get(n));
    }

    /** The edge that enters the node first from below (the reverse of its first downward out-edge), or null. */
    public Edge firstInEdge(Node n) {
        Edge e = firstOfRun(n, StAugmenter.DIRECTION_FLAT, (Edge) targetEdges.get(n));
        return e == null ? null : embedding.reverseEdge(e);
    }

    /**
     * The first out-edge with the direction that follows one with another direction in the
     * rotation; when all out-edges have it, the one after the large-angle edge.
     */
    private Edge firstOfRun(Node n, int direction, Edge largeAngle) {
        Edge any = null;
        // Out-edges are scanned in cursor order, so the run found first is the first by that
        // order, not by rotation.
        for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (getDirection(e) == direction) {
                // An edge starts a run when the edge before it in the rotation has another
                // direction.
                if (getDirection(embedding.getPrevEdge(e)) != direction) {
                    return e;
                }
                // Only remembers that some out-edge has the direction.
                any = e;
            }
        }
        // No out-edge has the direction.
        if (any == null) {
            return null;
        }
        // Every edge with the direction is preceded by one with it, so the whole rotation has it;
        // without a large-angle edge the node's first out-edge is taken.
        return largeAngle != null ? embedding.getNextEdge(largeAngle) : n.firstOutEdge();
    }

    /**
     * Whether the upward edges form an st-graph: no directed cycle, exactly one node whose edges
     * all go up (the source) and exactly one whose edges all come from below (the sink).
     */
    public boolean isStGraph() {
        GraphFlags g = embedding.getGraphHelper();
        int sources = 0;
        int sinks = 0;
        NodeMap indegree = g.createNodeMap();
        List ready = new ArrayList();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            // Any direction other than up counts as down, so every out-edge lands in one of the
            // two counts.
            int up = 0;
            int down = 0;
            for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                if (getDirection(ec.edge()) == StAugmenter.DIRECTION_UP) {
                    up++;
                } else {
                    down++;
                }
            }
            // A node without out-edges counts as neither source nor sink.
            if (up > 0 && down == 0) {
                sources++;
            }
            if (down > 0 && up == 0) {
                sinks++;
            }
            // Each downward out-edge is the reverse of an upward in-edge, so down is the number of
            // upward edges entering the node.
            indegree.setInt(n, down);
            // Nodes with no upward in-edge start the topological sort.
            if (down == 0) {
                ready.add(n);
            }
        }
        int sorted = 0;
        while (!ready.isEmpty()) {
            // Taking from the end makes this a stack; the order does not change the count of
            // sorted nodes.
            Node n = (Node) ready.remove(ready.size() - 1);
            sorted++;
            for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
                if (getDirection(ec.edge()) == StAugmenter.DIRECTION_UP) {
                    Node m = ec.edge().target();
                    // Each upward out-edge removes one pending in-edge from its target.
                    indegree.setInt(m, indegree.getInt(m) - 1);
                    if (indegree.getInt(m) == 0) {
                        ready.add(m);
                    }
                }
            }
        }
        g.disposeNodeMap(indegree);
        // Nodes on a directed cycle of upward edges never reach zero, so sorted falls short of the
        // node count.
        return sources == 1 && sinks == 1 && sorted == g.nodeCount();
    }
}
