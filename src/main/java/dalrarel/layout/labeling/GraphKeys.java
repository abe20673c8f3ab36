package dalrarel.layout.labeling;

/**
 * Keys of data providers that carry labels and ports to the layouters.
 */
public class GraphKeys {
    /** Node to {@link LabelStyle}[]: the labels of the node, as the layouters see them. */
    public static final Object NODE_LABEL_KEY = "dalrarel.layout.labeling.GraphKeys.NODE_LABEL_KEY";
    /**
     * Alias of the same key object, so both names address one provider.
     */
    public static final Object NODE_LABEL_BOXES = NODE_LABEL_KEY;

    /** Edge to {@link LabelStyle}[]: the labels of the edge, as the layouters see them. */
    public static final Object EDGE_LABEL_KEY = "dalrarel.layout.labeling.GraphKeys.EDGE_LABEL_KEY";
    /**
     * Both aliases are the same key object as EDGE_LABEL_KEY.
     */
    public static final Object EDGE_LABELS = EDGE_LABEL_KEY;
    public static final Object EDGE_LABEL_BOXES = EDGE_LABEL_KEY;

    public static final Object PORT_KEY = "dalrarel.layout.labeling.GraphKeys.PORT_KEY";
    public static final Object ROUTE_KEY = "dalrarel.layout.labeling.GraphKeys.ROUTE_KEY";

    private GraphKeys() {
    }
}
