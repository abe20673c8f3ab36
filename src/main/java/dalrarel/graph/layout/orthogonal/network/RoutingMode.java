package dalrarel.graph.layout.orthogonal.network;

/**
 * How {@link ShapeNetwork#applyRoutes} turns the computed drawing: {@link #DEFAULT} mirrors it so
 * that the master edge leaves its source upwards or to the right; {@link #AS_COMPUTED} keeps it.
 */
public class RoutingMode {
    public static final RoutingMode DEFAULT = new RoutingMode(true);
    public static final RoutingMode AS_COMPUTED = new RoutingMode(false);

    private final boolean mirrorToMaster;

    /**
     * The constructor is private, so DEFAULT and AS_COMPUTED are the only modes and can be
     * compared by identity.
     */
    private RoutingMode(boolean mirrorToMaster) {
        this.mirrorToMaster = mirrorToMaster;
    }

    public boolean isMirrorToMaster() {
        return mirrorToMaster;
    }
}
