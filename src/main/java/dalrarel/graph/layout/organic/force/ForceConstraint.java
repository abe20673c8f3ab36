package dalrarel.graph.layout.organic.force;

/**
 * A limit on the steps of the nodes in a force layout run, active while the progress of the run
 * lies between from and to. Each round, the step of every node that is not fixed is moved towards
 * the step the limit allows, by the weight (fixed mode) or by the weight times the progress
 * (adaptive mode). Scale limits act before radius limits.
 */
public class ForceConstraint {
    /** Type: a limit on the distance from a centre. */
    public static final int RADIUS = 1;
    /** Type: a limit on the distances between nodes. */
    public static final int SCALE = 0;
    /** Mode: the weight stays as set. */
    public static final int MODE_FIXED = 0;
    /** Mode: the weight grows with the progress of the run. */
    public static final int MODE_ADAPTIVE = 1;

    private final ForceLimit force;
    /**
     * ForceLayouter sorts limits by type, so SCALE (0) acts before RADIUS (1).
     */
    private final int type;
    private final double from;
    private final double to;
    private double weight = 1;
    private int mode = MODE_FIXED;

    public ForceConstraint(ForceLimit force, int type, double from, double to) {
        this.force = force;
        this.type = type;
        this.from = from;
        this.to = to;
    }

    public ForceLimit getForce() {
        return force;
    }

    int getType() {
        return type;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    boolean isActive(double progress) {
        // Both bounds are inclusive. With from > to the limit is never active.
        return progress >= from && progress <= to;
    }

    /** How much of the limit's change of a step is taken. */
    double effectiveWeight(double progress) {
        // Capped at 1. In adaptive mode, weight 2 gives 0.6 at progress 0.3 and 1 from progress
        // 0.5 on.
        return Math.min(1, mode == MODE_ADAPTIVE ? weight * progress : weight);
    }
}
