package dalrarel.graph.layout.organic.force;

/**
 * The step a node is about to take, in units of the temperature (the longest step of the round),
 * which the limits of the constraints may change.
 */
public class ForceValue extends Displacement {
    /**
     * Multiplied by the temperature, this gives the step in drawing units.
     */
    public ForceValue(double x, double y) {
        super(x, y);
    }

    /** Same as {@link #getLength()}. */
    public double getMagnitude() {
        return getLength();
    }
}
