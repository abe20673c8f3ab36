package dalrarel.A.G.P.partition;

/**
 * A corner of a cell of the search graph: the low corner (source side) or the high one. Its weight
 * counts the routed edges whose steps entered the cell at it; an endpoint with weight is shielded
 * by those edges.
 */
public class Endpoint {
    private final NodeLayout layout;
    private final boolean source;
    /**
     * Starts at 0 and only use() changes it, always upwards, so once an endpoint is shielded it
     * stays shielded.
     */
    private int weight;

    Endpoint(NodeLayout layout, boolean source) {
        this.layout = layout;
        this.source = source;
    }

    public NodeLayout getLayout() {
        return layout;
    }

    public boolean isSource() {
        return source;
    }

    public double getX() {
        // The source flag picks the corner: true gives (min x, min y), false gives (max x, max y).
        return source ? layout.getMinX() : layout.getMaxX();
    }

    public double getY() {
        return source ? layout.getMinY() : layout.getMaxY();
    }

    public double getWeight() {
        return weight;
    }

    void use() {
        weight++;
    }
}
