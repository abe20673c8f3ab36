package dalrarel.graph.layout.organic.force;

/**
 * Keeps the nodes within a radius around the origin, give or take a tolerance: a step that would
 * end farther out is shortened so that it ends at radius plus tolerance.
 */
public class RadialForce implements ForceLimit {
    private double radius;
    private double tolerance;

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    public Displacement applyLimit(LayoutItem item, ForceContext context, ForceValue displacement) {
        ForceState.NodeForce f = item.getState().getForce(item.getNode());
        double t = item.getState().getTemperature();
        // The end of the step in drawing units, since the displacement is in units of the
        // temperature.
        double x = f.getX() + displacement.getX() * t;
        double y = f.getY() + displacement.getY() * t;
        double d = Math.sqrt(x * x + y * y);
        double max = radius + tolerance;
        if (d > max && d > 0) {
            // Puts the end on the circle along its own ray and turns it back into a step: radius
            // 100 and tolerance 10 move an end at (200, 0) to (110, 0).
            displacement.set((x * max / d - f.getX()) / t, (y * max / d - f.getY()) / t);
        }
        return displacement;
    }
}
