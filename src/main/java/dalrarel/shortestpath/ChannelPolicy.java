package dalrarel.shortestpath;

import app.collections.NodeMap2;
import dalrarel.layout.labeling.LayoutGraph;

/**
 * The stop policy of a layout run. A run is stopped by interrupting the thread it runs in: a
 * long search then ends early with the best result so far ({@link #isDone()},
 * {@link #isExhausted()}), and a step that cannot be cut short gives up ({@link #check()},
 * {@link #step()} throw). A policy can be registered on a graph under {@link #KEY}.
 */
public class ChannelPolicy {
    /** Graph data provider key: the graph maps to its policy. */
    public static final Object KEY = "dalrarel.shortestpath.ChannelPolicy.KEY";

    /** The policy registered on the graph, else a new one. */
    public static ChannelPolicy get(LayoutGraph graph) {
        // Without a provider under KEY, or with a value that is no policy, each call makes a fresh
        // policy. That policy still reads the current thread's interrupt flag.
        NodeMap2 dp = graph.getDataProvider(KEY);
        Object policy = dp == null ? null : dp.get(graph);
        return policy instanceof ChannelPolicy ? (ChannelPolicy) policy : new ChannelPolicy();
    }

    public static ChannelPolicy create(LayoutGraph graph) {
        return get(graph);
    }

    public static ChannelPolicy forGraph(LayoutGraph graph) {
        return get(graph);
    }

    public static ChannelPolicy of(LayoutGraph graph) {
        return get(graph);
    }

    /** Whether the run on the graph is being stopped. */
    public static boolean isActive(LayoutGraph graph) {
        return get(graph).isDone();
    }

    /** Whether the run should end now with what it has. */
    public boolean isDone() {
        // Reads the flag without clearing it, so every later check in the same thread also sees
        // the stop.
        return Thread.currentThread().isInterrupted();
    }

    public boolean isExhausted() {
        return isDone();
    }

    /** Gives up the run when it is being stopped. */
    public void check() {
        if (isDone()) {
            throw new IllegalStateException("layout stopped");
        }
    }

    public void step() {
        check();
    }

    /** Whether the run is being stopped, so the passes take their quick way. */
    public boolean isEnabled() {
        return isDone();
    }
}
