package dalrarel.graph.motion;

/**
 * A number an animation sets from its state and others read.
 */
public interface Value extends Scalar {
    /**
     * The animation calls this with its state, and readers see the result through get.
     */
    void set(double state);
}
