package br.com.quadevo.mdm.libs.android.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the SDK's tasks one at a time, in the order they were handed in, on one background thread.
 */
public final class MDMExecutorService {

    private static MDMExecutorService instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "mdm-executor");
            // A daemon thread does not keep the JVM from exiting, so tasks still queued when the
            // process ends are dropped.
            thread.setDaemon(true);
            return thread;
        }
    });

    private MDMExecutorService() {
    }

    /**
     * Synchronized, so two first callers cannot each create an instance and with it a second
     * thread, which would break the one-at-a-time order.
     */
    public static synchronized MDMExecutorService getInstance() {
        if (instance == null) {
            instance = new MDMExecutorService();
        }
        return instance;
    }

    /**
     * A throwable that escapes the task is logged under the task's module.
     */
    public void execute(final Runnable runnable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Without this catch the throwable would reach the thread's uncaught-exception
                // handler, which on Android ends the process.
                try {
                    runnable.run();
                } catch (Throwable t) {
                    String module = runnable instanceof MDMRunnable ? ((MDMRunnable) runnable).getModuleName() : MDMCore.MODULE_NAME;
                    LogHandler.logException(t, module, LogHandler.LEVEL_ERROR);
                }
            }
        });
    }
}
