package dalrarel.graphs.layout.organic.compaction;

import dalrarel.layout.labeling.LayoutGraph;

/**
 * Watches the runs of a {@link GraphView}: it ends a run when no node moved farther than the
 * threshold in a cycle, stops it when the time limit has passed, and keeps the duration and the
 * quality of the last run.
 */
public class LayoutEngine extends BaseHandler {
    private long timeLimit = Long.MAX_VALUE;
    private double threshold = 0.1;
    private long startTime;
    private long duration;
    private double quality;

    public void onStart(GraphView view, LayoutGraph graph) {
        startTime = System.currentTimeMillis();
        duration = 0;
        quality = view.getQuality();
    }

    public void onCycle(GraphView view) {
        duration = System.currentTimeMillis() - startTime;
        quality = view.getQuality();
        // Checked before the time limit, so a run that settles is ended as done even after the
        // limit has passed.
        if (view.getLastMove() < threshold) {
            // Ends the run; this also calls onFinish on this engine from inside onCycle.
            view.finishRun();
        } else if (duration >= timeLimit) {
            // Only pauses: a whole layout stops, but a step by hand clears the flag and goes on.
            view.stop();
        }
    }

    public void onFinish(GraphView view) {
        duration = System.currentTimeMillis() - startTime;
        quality = view.getQuality();
    }

    /** The time in milliseconds after which a whole layout is stopped. */
    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    /** A run ends once the longest step of a cycle is shorter than this. */
    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    /** Milliseconds from the start of the last run to its last cycle or its end. */
    public long getDuration() {
        return duration;
    }

    /** The quality of the drawing after the last cycle (see {@link GraphView#getQuality()}). */
    public double getQuality() {
        return quality;
    }
}
