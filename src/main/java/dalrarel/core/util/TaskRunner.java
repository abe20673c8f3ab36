package dalrarel.core.util;

import java.util.List;

/**
 * Runs a batch of tasks and returns when all of them are done.
 */
public interface TaskRunner {
    /** Runs every Runnable of the list; returns when all have finished. */
    void runAll(List tasks);

    /** Frees the runner's threads; the runner is not used afterwards. */
    void close();
}
