package dalrarel.graph.motion;

/**
 * A point that can be read and set.
 */
public interface MutablePosition extends Position, AxisSetter {
}
