/*
 * Shares one executor that runs each task on a new virtual thread, plus a helper that hands an
 * action to it after a delay with no thread sleeping meanwhile.
 */
package net.velneza.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class HttpExecutor {
    public static final ExecutorService INSTANCE = Executors.newVirtualThreadPerTaskExecutor();

    /** Non-blocking delayed run of an action on the virtual-thread executor. */
    public static CompletableFuture<Void> runDelayed(long delayMs, Runnable action) {
        if (action == null) return CompletableFuture.completedFuture(null);
        // A negative delay is treated as zero.
        return CompletableFuture.runAsync(
                action, CompletableFuture.delayedExecutor(Math.max(0L, delayMs), TimeUnit.MILLISECONDS, INSTANCE));
    }

    private HttpExecutor() {}
}
