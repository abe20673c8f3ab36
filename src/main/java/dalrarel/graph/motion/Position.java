package dalrarel.graph.motion;

/**
 * A point that may change while an animation runs.
 */
public interface Position {
    /**
     * Read the coordinates anew each time, since they may change between calls while an animation
     * runs.
     */
    double getX();

    double getY();
}
