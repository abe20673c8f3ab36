package dalrarel.layout.compaction;

/**
 * A force model as one term of the organic engine, with a limit on the strength it may have on one
 * node in one iteration: {@link #Y_AXIS} keeps the length of the force vector between min and max
 * (a zero force stays zero), {@link #X_AXIS} keeps each coordinate between -max and max.
 */
public class NodeLimit {
    public static final byte X_AXIS = 0;
    public static final byte Y_AXIS = 1;

    private final ForceModel force;
    private final byte axis;
    private final double min;
    private final double max;

    public NodeLimit(ForceModel force, byte axis, double min, double max) {
        this.force = force;
        this.axis = axis;
        this.min = min;
        this.max = max;
    }

    public ForceModel getForce() {
        return force;
    }

    /** The force of the model on the node, limited. */
    Point3 apply(LayoutNode node, LayoutGraphInfo info) {
        Point3 f = force.computeForce(node, info, new Vector3(0, 0, 0));
        double x = f.getX();
        double y = f.getY();
        double z = f.getZ();
        if (axis == X_AXIS) {
            return new Point3(clamp(x), clamp(y), clamp(z));
        }
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length == 0 || length >= min && length <= max) {
            return f;
        }
        double scale = Math.min(max, Math.max(min, length)) / length;
        return new Point3(x * scale, y * scale, z * scale);
    }

    private double clamp(double v) {
        return Math.max(-max, Math.min(max, v));
    }
}
