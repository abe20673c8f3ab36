package dalrarel.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Makes task runners: {@link Sequential} runs the tasks one after the other in the calling
 * thread, {@link #parallel()} makes runners that spread them over a pool of threads.
 */
public class TaskRunnerFactory {
    private final int threads;

    private TaskRunnerFactory(int threads) {
        this.threads = threads;
    }

    /** A factory of runners with one thread per available processor. */
    public static TaskRunnerFactory parallel() {
        // The processor count is read once, when the factory is made.
        return new TaskRunnerFactory(Runtime.getRuntime().availableProcessors());
    }

    public TaskRunner create() {
        // Each call makes a new pool; close the runner to free its threads.
        return new Parallel(threads);
    }

    /** Runs the tasks in list order in the calling thread. */
    public static class Sequential implements TaskRunner {
        public static TaskRunner create() {
            return new Sequential();
        }

        /**
         * An exception from a task stops the remaining tasks and reaches the caller.
         */
        public void runAll(List tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                ((Runnable) tasks.get(i)).run();
            }
        }

        public void close() {
        }
    }

    /** Runs the tasks on a fixed pool of threads; a task's failure is thrown again by runAll. */
    static class Parallel implements TaskRunner {
        private final ExecutorService pool;

        Parallel(int threads) {
            // newFixedThreadPool rejects a size below 1.
            pool = Executors.newFixedThreadPool(Math.max(1, threads));
        }

        public void runAll(List tasks) {
            List calls = new ArrayList(tasks.size());
            for (int i = 0; i < tasks.size(); i++) {
                calls.add(Executors.callable((Runnable) tasks.get(i)));
            }
            try {
                // invokeAll waits for every task. get then rethrows the failure of the first
                // failed task in list order.
                List futures = pool.invokeAll(calls);
                for (int i = 0; i < futures.size(); i++) {
                    ((Future) futures.get(i)).get();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                // Runtime exceptions pass unwrapped; errors and checked causes come wrapped in
                // IllegalStateException.
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new IllegalStateException(cause);
            }
        }

        public void close() {
            pool.shutdown();
        }
    }
}
