package dalrarel.graph.anim;

/**
 * An animation: it is set up once, asked for frames at fractions of its time from 0 to 1, and
 * disposed of at the end.
 */
public interface Animation {
    /** Prepares the first frame. */
    void initAnimation();

    /** Shows the state at the fraction (0 the start, 1 the end) of the animation. */
    void calcFrame(double fraction);

    /** Cleans up after the last frame. */
    void disposeAnimation();

    /** The time the animation wants to take, in milliseconds. */
    long preferredDuration();
}
