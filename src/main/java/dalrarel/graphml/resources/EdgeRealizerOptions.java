package dalrarel.graphml.resources;

/** Options of reading edge realizers. */
public final class EdgeRealizerOptions {
    /** Property: an edge realizer read now is not made the realizer of the current edge. */
    public static final String SKIP_REALIZER_ASSIGNMENT = "EdgeRealizerOptions.SKIP_REALIZER_ASSIGNMENT";

    /**
     * Not instantiated; the class only holds the property name.
     */
    private EdgeRealizerOptions() {
    }
}
