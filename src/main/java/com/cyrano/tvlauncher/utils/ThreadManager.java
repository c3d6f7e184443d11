/*
 * Runs background work on three shared, lazily created thread pools: a small general pool, a
 * slightly larger pool for I/O, and a single thread that runs tasks one at a time in submission
 * order. The static run methods fetch the singleton and hand the task to the matching executor,
 * and they silently drop null tasks. All pool threads come from NamedThreadFactory as low-priority
 * daemon threads, so they do not keep the process alive. shutdownAll stops all three pools at
 * once.
 */
package com.cyrano.tvlauncher.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {
    private static final String TAG = "ThreadManager";

    private final ExecutorService backgroundExecutor;
    private final ExecutorService ioExecutor;
    private final ExecutorService singleThreadExecutor;

    /**
     * Gives each thread a name made of the prefix and a per-factory counter starting at 1, such as
     * "IO-Thread-1" then "IO-Thread-2". Because the threads are daemons, the JVM can exit while
     * tasks are still queued.
     */
    private static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger counter = new AtomicInteger(1);
        private final String prefix;

        NamedThreadFactory(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, prefix + "-Thread-" + counter.getAndIncrement());
            thread.setPriority(Thread.NORM_PRIORITY - 1); // 优先级为 4
            thread.setDaemon(true);
            return thread;
        }
    }
    /**
     * getInstance is synchronized, so at most one instance is created, and every static run method
     * shares its pools.
     */
    private static volatile ThreadManager instance;

    private ThreadManager() {
        // Pool sizes are capped regardless of core count. With 4 cores the pools get min(5,3)=3
        // and min(8,4)=4 threads; with 1 core they get 2 and 2.
        int cores = Runtime.getRuntime().availableProcessors();
        backgroundExecutor = Executors.newFixedThreadPool(
                Math.min(cores + 1, 3), new NamedThreadFactory("Background")
        );
        ioExecutor = Executors.newFixedThreadPool(
                Math.min(cores * 2, 4), new NamedThreadFactory("IO")
        );
        singleThreadExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Single"));
    }


    public static synchronized ThreadManager getInstance() {
        if (instance == null) {
            instance = new ThreadManager();
        }
        return instance;
    }

    /**
     * shutdownNow interrupts running tasks and discards queued ones. An executor that is already
     * shut down is skipped.
     */
    private void shutdownExecutor(ExecutorService executor) {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

    public void shutdownAll() {
        shutdownExecutor(backgroundExecutor);
        shutdownExecutor(ioExecutor);
        shutdownExecutor(singleThreadExecutor);
    }

    public static void optimizeForLowMemory() {
    }

    public static void runOnBackground(Runnable task) {
        if (task != null) {
            getInstance().backgroundExecutor.execute(task);
        }
    }

    /**
     * Tasks sent here and through runOnBackground queue in the same pool and compete for its
     * threads.
     */
    public static void runOnCpuThread(Runnable task) {
        if (task != null) {
            getInstance().backgroundExecutor.execute(task);  // 调用 backgroundExecutor
        }
    }
    public static void runOnIO(Runnable task) {
        if (task != null) {
            getInstance().ioExecutor.execute(task);
        }
    }

    /**
     * Tasks submitted here never run concurrently with each other, because this executor has one
     * thread.
     */
    public static void runOnSingleThread(Runnable task) {
        if (task != null) {
            getInstance().singleThreadExecutor.execute(task);
        }
    }

    public ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }
    public ExecutorService getIoExecutor() {
        return ioExecutor;
    }
}
