package dalrarel.layout.organic;

/**
 * Options of the organic layout. The organic classes read its guard flags, which stay 0. An
 * organic layouter that extends it is run in its mode: 0 lays out all nodes, any other mode only
 * the nodes that {@link #FLAGGED_KEY} marks, keeping the others where they are.
 */
public class LayoutOptions {
    // Flags of the obfuscated callers; they stay 0.
    public static int FLAG;
    public static int flags;

    /** Node to boolean: the node is laid out in a mode other than 0. */
    public static final Object FLAGGED_KEY = "dalrarel.layout.organic.LayoutOptions.FLAGGED_KEY";

    /** Group node to {@link #FIXED_CONTENTS} or {@link #FIXED_BOUNDS}: what of it must not change. */
    public static final Object FIXED_KEY = "dalrarel.layout.organic.LayoutOptions.FIXED_KEY";
    public static final Object FIXED_CONTENTS = "FIXED_CONTENTS";
    public static final Object FIXED_BOUNDS = "FIXED_BOUNDS";

    /** Node to boolean: the subset of nodes that a grid compaction places first. */
    public static final Object NODE_SUBSET = "dalrarel.layout.organic.LayoutOptions.NODE_SUBSET";

    private byte mode;

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }
}
