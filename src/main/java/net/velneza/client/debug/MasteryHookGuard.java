/*
 * Runs observer callbacks so that any Throwable they throw is swallowed, and can hand the call to
 * the client first. Each hook name gets at most one warning per 60 seconds.
 */
package net.velneza.client.debug;

import java.util.concurrent.ConcurrentHashMap;

import net.velneza.VelneZaMod;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_310;

public final class MasteryHookGuard {
    /**
     * Time of the last warning per hook, in monotonic millis. It is a concurrent map because run
     * may execute on the caller's thread or inside a task given to client.execute.
     */
    private static final ConcurrentHashMap<String, Long> LAST_LOG = new ConcurrentHashMap<>();
    private MasteryHookGuard() {}
    public static void run(String hook, Runnable action) {
        try {
            action.run();
        } catch (Throwable error) {
            long now = VelneZaTime.monotonicMillis();
            long prior = LAST_LOG.getOrDefault(hook, 0L);
            // A hook never logged reads as 0. Any failure within 60 000 ms of that hook's last
            // warning is silently dropped.
            if (now - prior > 60_000L) {
                LAST_LOG.put(hook, now);
                VelneZaMod.LOGGER.warn("[MasterySafety] Observer {} ignored {}: {}",
                    hook, error.getClass().getSimpleName(), error.getMessage());
            }
        }
    }

    public static void onClientThread(String hook, Runnable action) {
        class_310 client = class_310.method_1551();
        // When method_18854 returns false, run is deferred through client.execute. With no client,
        // or when it returns true, run executes inline.
        if (client != null && !client.method_18854()) {
            client.execute(() -> run(hook, action));
        } else {
            run(hook, action);
        }
    }
}
