package app.collections;

/**
 * A change of a graph: its type and the node or edge it concerns.
 */
public class GraphEvent {
    /**
     * Each PRE_ type fires before its change and each POST_ type after it. The creation and
     * re-insertion types fire only after.
     */
    public static final byte NODE_CREATION = 0;
    public static final byte EDGE_CREATION = 1;
    public static final byte NODE_REINSERTION = 2;
    public static final byte PRE_NODE_REMOVAL = 3;
    public static final byte POST_NODE_REMOVAL = 4;
    public static final byte EDGE_REINSERTION = 5;
    public static final byte PRE_EDGE_REMOVAL = 6;
    public static final byte POST_EDGE_REMOVAL = 7;
    public static final byte PRE_EDGE_CHANGE = 8;
    public static final byte POST_EDGE_CHANGE = 9;

    private final byte type;
    private final Object data;

    /**
     * Batch events carry null data; every other event carries the node or edge concerned.
     */
    public GraphEvent(byte type, Object data) {
        this.type = type;
        this.data = data;
    }

    public byte getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    /** A batch of changes starts; a {@link #POST_EVENT} ends it. Batches may nest. */
    public static final byte PRE_EVENT = 10;
    /** The batch of changes begun by the last open {@link #PRE_EVENT} ends. */
    public static final byte POST_EVENT = 11;
}
