/*
 * Holds action-bar messages and shows them one at a time from the end-of-client-tick callback,
 * each for 65 ticks. enqueue drops repeats of a key within 30 seconds and discards the oldest
 * pending entry beyond 12. tick pulls the next entry once the current one has run out. Nothing is
 * displayed until register has hooked tick in. Producers and tick share state under the class
 * monitor.
 */
package net.velneza.client.gui;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Bounded, deduplicated queue of action-bar messages, shown one at a time.
 */
public final class ActionBarNotificationQueue {
    /**
     * Number of ticks a message stays current before the next is pulled. The message is sent to
     * the action bar once, not on every tick.
     */
    private static final int DISPLAY_TICKS = 65;
    private static final int MAX_PENDING = 12;
    private static final long DEDUPE_MS = 30_000L;

    private record Entry(String key, class_2561 message) {}

    private static final ArrayDeque<Entry> PENDING = new ArrayDeque<>();
    /**
     * Maps each key to the wall-clock time of its last accepted enqueue. Entries older than
     * DEDUPE_MS are purged on each enqueue.
     */
    private static final Map<String, Long> RECENT = new HashMap<>();
    private static Entry current;
    private static int ticksLeft;
    /**
     * Guards against registering the tick callback more than once.
     */
    private static boolean registered;

    private ActionBarNotificationQueue() {}

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(ActionBarNotificationQueue::tick);
    }

    public static void enqueue(String key, String french, String english) {
        String message = LanguageUtil.isEnglish() ? english : french;
        enqueue(key, class_2561.method_43470(message));
    }

    /** Queue an XP award message in the client's language. */
    public static void showXp(String key, int amount, String frenchSource,
                              String englishSource) {
        // A non-positive amount produces no message.
        if (amount <= 0) return;
        enqueue(key,
            "§b✦ §a+" + amount + " XP §7· §f" + frenchSource,
            "§b✦ §a+" + amount + " XP §7· §f" + englishSource);
    }

    public static synchronized void enqueue(String key, class_2561 message) {
        if (message == null) return;
        long now = System.currentTimeMillis();
        RECENT.entrySet().removeIf(entry -> now - entry.getValue() > DEDUPE_MS);
        // A null or blank key falls back to the message text, so identical texts are treated as
        // the same key.
        String safeKey = key == null || key.isBlank() ? message.getString() : key;
        Long previous = RECENT.get(safeKey);
        // For example, the same key at t=0 and t=20 000 ms: the second is dropped. At t=31 000 it
        // is accepted again, because the old entry was already purged.
        if (previous != null && now - previous <= DEDUPE_MS) return;
        RECENT.put(safeKey, now);
        // A full queue loses its oldest pending entry, not the new one.
        if (PENDING.size() >= MAX_PENDING) PENDING.removeFirst();
        PENDING.addLast(new Entry(safeKey, message));
    }

    private static void tick(class_310 client) {
        synchronized (ActionBarNotificationQueue.class) {
            // With no client or player, all state is cleared, including dedupe history, so
            // messages queued while no player exists are discarded.
            if (client == null || client.field_1724 == null) {
                current = null;
                ticksLeft = 0;
                PENDING.clear();
                RECENT.clear();
                return;
            }
            // A new message gets 65 ticks and is decremented on the same tick, so it is current
            // for 65 ticks counting the one it was sent on. When nothing is pending, the method
            // returns before touching the counter.
            if (current == null || ticksLeft <= 0) {
                current = PENDING.pollFirst();
                if (current == null) return;
                ticksLeft = DISPLAY_TICKS;
                client.field_1724.method_7353(current.message(), true);
            }
            ticksLeft--;
        }
    }
}
