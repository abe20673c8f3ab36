package dalrarel.graphml.resources;

/** Options of reading node realizers. */
public final class NodeRealizerOptions {
    /** Flag of the obfuscated callers; it stays 0. */
    public static int state;

    /** Property: a node realizer read now is not made the realizer of the current node. */
    public static final String SKIP_REALIZER_ASSIGNMENT = "NodeRealizerOptions.SKIP_REALIZER_ASSIGNMENT";

    /**
     * Not instantiated; the class only holds its fields.
     */
    private NodeRealizerOptions() {
    }
}
