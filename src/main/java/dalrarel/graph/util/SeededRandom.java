package dalrarel.graph.util;

import java.util.Random;

/**
 * A random source started from a seed, so that a run can be repeated.
 */
public class SeededRandom extends Random {
    public SeededRandom(long seed) {
        super(seed);
    }

    /** A value in [min, max). */
    public double nextDouble(double min, double max) {
        return min + nextDouble() * (max - min);
    }

    /** A random source with a seed of its own. */
    public SeededRandom() {
        super();
    }
}
