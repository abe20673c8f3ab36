package dalrarel.layout.labeling;

/**
 * Keys of edge data providers that constrain edge ends.
 */
public class EdgeLayoutKeys {
    /** Edge to {@link LabelPosition}: the side of the source node where the edge must leave. */
    public static final Object SOURCE_PORT_CONSTRAINT_KEY = "dalrarel.layout.labeling.EdgeLayoutKeys.SOURCE_PORT_CONSTRAINT_KEY";

    /** Edge to {@link LabelPosition}: the side of the target node where the edge must enter. */
    public static final Object TARGET_PORT_CONSTRAINT_KEY = "dalrarel.layout.labeling.EdgeLayoutKeys.TARGET_PORT_CONSTRAINT_KEY";

    /** Edge to object: edges with the same id share their source end. */
    public static final Object SOURCE_GROUPID_KEY = "dalrarel.layout.labeling.EdgeLayoutKeys.SOURCE_GROUPID_KEY";

    /** Edge to object: edges with the same id share their target end. */
    public static final Object TARGET_GROUPID_KEY = "dalrarel.layout.labeling.EdgeLayoutKeys.TARGET_GROUPID_KEY";

    /**
     * This class only holds keys and has no instances.
     */
    private EdgeLayoutKeys() {
    }
}
