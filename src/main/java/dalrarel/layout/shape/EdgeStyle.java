package dalrarel.layout.shape;

/**
 * How an edge end is attached, as the grouped orthogonal layouter hands it to its core (under
 * {@link #SOURCE_STYLE_KEY} and {@link #TARGET_STYLE_KEY}, edge to EdgeStyle): its alignment (0
 * free, 1 along the flow of a directed edge), distribution (1 one shared port for a group, 2 ports
 * spread), routing (1 fixed, 2 free to choose the side), whether it belongs to a group at the
 * edge's target, and its priority. A spread end may move along its side (axis adjustable); a
 * free-routing end may change its side (routing adjustable).
 */
public class EdgeStyle {
    public static final Object SOURCE_STYLE_KEY = "dalrarel.layout.shape.EdgeStyle.SOURCE_STYLE_KEY";
    public static final Object TARGET_STYLE_KEY = "dalrarel.layout.shape.EdgeStyle.TARGET_STYLE_KEY";

    private final short alignment;
    private final short distribution;
    private final short routing;
    private final boolean atTarget;
    private final short priority;

    /**
     * Values are stored as given; nothing checks that they are among the codes listed above.
     */
    public EdgeStyle(short alignment, short distribution, short routing, boolean atTarget, short priority) {
        this.alignment = alignment;
        this.distribution = distribution;
        this.routing = routing;
        this.atTarget = atTarget;
        this.priority = priority;
    }

    public short getAlignment() {
        return alignment;
    }

    public short getDistribution() {
        return distribution;
    }

    public short getRouting() {
        return routing;
    }

    public boolean isAtTarget() {
        return atTarget;
    }

    public short getPriority() {
        return priority;
    }

    /**
     * Only distribution 2 lets the end move along its side; 1 and every other value do not.
     */
    public boolean isAxisAdjustable() {
        return distribution == 2;
    }

    /**
     * Only routing 2 lets the end change its side; every other value counts as fixed, which makes
     * the edge dearer to bend in OrthogonalConfigurator.
     */
    public boolean isRoutingAdjustable() {
        return routing == 2;
    }
}
