package dalrarel.A.G.P.partition;

/**
 * A step of the path search into a cell. Its kind is 0 for a straight step, 2 for a step that
 * turns in the cell before, each plus 1 when the step enters a cell of the target. The endpoint is
 * the corner of the entered cell the step comes from; the blocker, if any, the cell corner the
 * step passes closer than the blocker distance.
 */
public class EdgeType {
    /**
     * Kind values: 0 is straight, 1 is straight into the target, 2 is turning, 3 is turning into
     * the target.
     */
    private final byte kind;
    private final NodeLayout layout;
    private final Endpoint endpoint;
    /**
     * Null when the step passes no corner closer than the blocker distance.
     */
    private final Endpoint blocker;

    EdgeType(byte kind, NodeLayout layout, Endpoint endpoint, Endpoint blocker) {
        this.kind = kind;
        this.layout = layout;
        this.endpoint = endpoint;
        this.blocker = blocker;
    }

    public byte getKind() {
        return kind;
    }

    public NodeLayout getLayout() {
        return layout;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public Endpoint getBlocker() {
        return blocker;
    }

    /**
     * The target flag adds only 1, so kinds 0 and 1 are both straight.
     */
    boolean isStraight() {
        return kind < 2;
    }
}
