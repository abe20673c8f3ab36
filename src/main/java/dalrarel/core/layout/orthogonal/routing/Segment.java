package dalrarel.core.layout.orthogonal.routing;

import app.collections.EdgeCursor;
import app.collections.EdgeList;

/**
 * A group of consecutive edges around a node that the orthogonal router treats as one side piece:
 * its kind says how many quarter turns the group takes up (0 to 3), its offset how many of those
 * the node already has, its cost is the price of one unit of flow through it.
 */
public class Segment {
    private final EdgeList edges;
    private final int kind;
    private final int offset;
    private final int cost;

    /**
     * The edge list is kept as given, not copied, so later changes to it show through edges().
     */
    public Segment(EdgeList edges, int kind, int offset, int cost) {
        this.edges = edges;
        this.kind = kind;
        this.offset = offset;
        this.cost = cost;
    }

    /** The edges of the group, in rotation order. */
    public EdgeCursor edges() {
        return edges.edges();
    }

    public int getKind() {
        return kind;
    }

    public int getOffset() {
        return offset;
    }

    public int getCost() {
        return cost;
    }
}
