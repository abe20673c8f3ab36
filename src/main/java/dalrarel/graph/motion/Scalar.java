package dalrarel.graph.motion;

/**
 * A number that may change while an animation runs.
 */
public interface Scalar {
    /**
     * May give a different number on each call while an animation runs.
     */
    double get();
}
