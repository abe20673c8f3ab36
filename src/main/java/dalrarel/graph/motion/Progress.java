package dalrarel.graph.motion;

/**
 * Something that follows the progress of an animation, from 0 to 1.
 */
public interface Progress {
    /**
     * 0 is the start of the animation and 1 its end.
     */
    void setFraction(double fraction);
}
