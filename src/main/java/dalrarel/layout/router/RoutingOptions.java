package dalrarel.layout.router;

/**
 * The costs and distances the orthogonal router works with, read from the router settings at the
 * time of each run.
 */
public class RoutingOptions {
    /** Option name: whether the router may move edge ends that are already placed on a node. */
    static final String ALLOW_RIG_MODIFICATION = "AllowRigModification";

    private final RouterSettings settings;

    public RoutingOptions(RouterSettings settings) {
        this.settings = settings;
    }

    public RouterSettings getSettings() {
        return settings;
    }

    /** The distance routes keep from node boxes. */
    double getClearance() {
        // A negative clearance counts as 0.
        return Math.max(0, settings.getBusClearance());
    }

    /** The cost of one unit of route length. */
    double getLengthCost() {
        return settings.getDistanceFactor();
    }

    /** The cost of a bend: four bus spacings of length, so a route takes a detour to save a bend. */
    double getBendCost() {
        // Spacings below 1 count as 1, so a bend costs at least 4; a spacing of 10 makes it 40.
        return 4.0 * Math.max(1, settings.getBusSpacing());
    }

    /** The length that a port cost of 1 is worth. */
    double getPortCostWeight() {
        return 100.0;
    }

    /** Whether edge ends already placed on their node may move to another place. */
    boolean isRigModificationAllowed() {
        return settings.isOptionSet(ALLOW_RIG_MODIFICATION);
    }
}
