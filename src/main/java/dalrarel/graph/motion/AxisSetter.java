package dalrarel.graph.motion;

/**
 * Takes the coordinates of a point an animation computes, one axis at a time.
 */
public interface AxisSetter {
    /**
     * Each axis is set by its own call, so one can change without the other.
     */
    void setX(double x);

    void setY(double y);
}
