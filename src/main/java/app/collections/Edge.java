package app.collections;

import dalrarel.lib.base.GraphObject;

/**
 * A directed edge of a {@link GraphFlags}. It sits in the out-edge list of its source and in the
 * in-edge list of its target.
 */
public class Edge implements GraphObject {
    GraphFlags graph;
    /**
     * Position in the graph's edge sequence, 0 to edgeCount - 1. When an edge leaves the graph,
     * every later edge's index drops by one.
     */
    int index;
    Node source;
    Node target;
    /**
     * Links of the source's out-edge list and the target's in-edge list. Removing the edge leaves
     * them as they were.
     */
    Edge nextOut;
    Edge prevOut;
    Edge nextIn;
    Edge prevIn;
    // neighbours in the edge sequence of the graph
    Edge succ;
    Edge pred;

    protected Edge(GraphFlags graph, Node source, Node target) {
        this.graph = graph;
        this.source = source;
        this.target = target;
    }

    public int index() {
        return index;
    }

    public Node source() {
        return source;
    }

    public Node getSource() {
        return source;
    }

    public Node sourceNode() {
        return source;
    }

    public Node target() {
        return target;
    }

    public Node getTarget() {
        return target;
    }

    public Node targetNode() {
        return target;
    }

    public Node getTargetNode() {
        return target;
    }

    /** The graph the edge is in, or null while it is hidden or removed. */
    public GraphFlags getGraph() {
        return graph;
    }

    public GraphFlags graph() {
        return graph;
    }

    public GraphFlags getOwnerGraph() {
        return graph;
    }

    /** The end of this edge that is not the given node; for a self-loop, the node itself. */
    public Node opposite(Node node) {
        // Any node other than the source gets the source back, even one that is not an end of this
        // edge.
        return node == source ? target : source;
    }

    public boolean isSelfLoop() {
        return source == target;
    }

    public boolean isLoop() {
        return source == target;
    }

    public Edge nextOutEdge() {
        return nextOut;
    }

    public Edge nextOut() {
        return nextOut;
    }

    public Edge prevOutEdge() {
        return prevOut;
    }

    public Edge prevOut() {
        return prevOut;
    }

    public Edge nextInEdge() {
        return nextIn;
    }

    public Edge nextIn() {
        return nextIn;
    }

    public Edge prevInEdge() {
        return prevIn;
    }

    public Edge prevIn() {
        return prevIn;
    }

    public String toString() {
        // For example "Edge #2 (Node #0 -> Node #3)".
        return "Edge #" + index + " (" + source + " -> " + target + ")";
    }

    /** Set once the edge was cut by {@link GraphFlags#splitNode}. */
    boolean segment;

    /** Whether the edge was cut at a node and now is a segment of a longer connection. */
    public boolean isSegment() {
        return segment;
    }
}
