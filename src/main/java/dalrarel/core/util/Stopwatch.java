package dalrarel.core.util;

/**
 * Measures the time from its creation (or {@link #start()}) to {@link #stop()}.
 */
public class Stopwatch {
    /**
     * Set at construction, so stop works without start.
     */
    private long started = System.currentTimeMillis();
    private long elapsed;

    public void start() {
        started = System.currentTimeMillis();
    }

    /** Stops the watch and returns the milliseconds since the start. */
    public long stop() {
        elapsed = System.currentTimeMillis() - started;
        return elapsed;
    }

    /**
     * 0 until the first stop; afterwards, the last measured time.
     */
    public long getTime() {
        return elapsed;
    }
}
