package org.ixvoro.slideshow.homeflow;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared executors of the home flow: a pool for work, and a single thread for results.
 */
public class ThreadPools {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static Executor getExecutor() {
        return EXECUTOR;
    }

    /**
     * One thread, so results run one after another in the order they were posted.
     */
    public static class BackgroundPool {
        private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

        public static Executor getExecutor() {
            return EXECUTOR;
        }
    }
}
