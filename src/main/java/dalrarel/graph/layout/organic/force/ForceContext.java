package dalrarel.graph.layout.organic.force;

/**
 * The state of a force layout run as a whole.
 */
public class ForceContext {
    /**
     * Package-private; ForceLayouter sets it at the start of each round.
     */
    double progress;

    /** How far the run is, from 0 at the start to 1 at the end. */
    public double getProgress() {
        return progress;
    }
}
