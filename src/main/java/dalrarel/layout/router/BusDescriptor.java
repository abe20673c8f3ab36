package dalrarel.layout.router;

/**
 * The bus descriptor of an edge, the value of {@link BusRouter#EDGE_DESCRIPTOR_KEY}: the key of
 * the bus the edge belongs to, whether its route is fixed (it is kept and becomes part of the
 * backbone), and the keys of the places at its source and its target where the edge joins the bus.
 * Edge ends at one node with the same key share one place; a null key is a key as well.
 */
public class BusDescriptor {
    private final Object key;
    private final boolean fixed;
    private final Object startKey;
    private final Object endKey;

    /** A descriptor of the bus with the given key, with a free route and null end keys. */
    public BusDescriptor(Object key) {
        // The bus key alone: the route is free, and both end keys are null, so each end shares the
        // null-key place with other null-key ends at its node.
        this(key, false, null, null);
    }

    public BusDescriptor(Object key, boolean fixed, Object startKey, Object endKey) {
        this.key = key;
        this.fixed = fixed;
        this.startKey = startKey;
        this.endKey = endKey;
    }

    public Object getKey() {
        return key;
    }

    /** Whether the route of the edge is fixed: the bus router keeps it as part of the backbone. */
    public boolean isMovable() {
        return fixed;
    }

    public Object getStartKey() {
        return startKey;
    }

    public Object getEndKey() {
        return endKey;
    }

    public String toString() {
        // " fixed" appears only for a fixed route, e.g. "[bus 3 fixed null null]" for key 3 with
        // null end keys.
        return "[bus " + key + (fixed ? " fixed" : "") + " " + startKey + " " + endKey + "]";
    }
}
