/*
 * Pure scheduling rules for presenting universal zones, with no state of their own. Queue
 * thresholds decide when presence updates pause and resume. The wait after an action is derived
 * from its type and its optional "config" object.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Pure presentation scheduling policy for universal zones.
 */
public final class StructureZonePresentationPolicy {
    public static final int MAX_BATCHES = 256;
    public static final int PAUSE_AT = 192;
    public static final int RESUME_AT = 64;
    public static final int RECENT_EVENTS = 1024;

    private StructureZonePresentationPolicy() {}

    /**
     * Pausing starts at 192 queued batches but resuming needs fewer than 64, so a queue between
     * them keeps its current state instead of flapping.
     */
    public static boolean pausePresence(int queuedBatches) { return queuedBatches >= PAUSE_AT; }
    public static boolean resumePresence(int queuedBatches) { return queuedBatches < RESUME_AT; }

    public static long waitMillis(JsonObject action) {
        // A missing or non-object config is replaced by an empty one, so every bounded value falls
        // back to its default.
        JsonObject c = action != null && action.has("config") && action.get("config").isJsonObject()
                ? action.getAsJsonObject("config") : new JsonObject();
        String type = string(action, "type").toUpperCase(Locale.ROOT);
        return switch (type) {
            // Ticks are converted at 50 ms each, clamped to 10..400; the default of 60 ticks waits
            // 3000 ms.
            case "SHOW_TITLE" -> (long) (bounded(c, "duration_ticks", 60, 10, 400) * 50);
            // Seconds are clamped from 0.05 up to 30 for a camera shake or 600 for a sound; 2.5
            // becomes 2500 ms, and an absent value waits 1000 ms.
            case "PLAY_SOUND", "CAMERA_SHAKE" -> (long) (bounded(c, "duration_seconds", 1.0,
                    0.05, "CAMERA_SHAKE".equals(type) ? 30.0 : 600.0) * 1000.0);
            default -> 0L;
        };
    }

    private static double bounded(JsonObject c, String key, double fallback, double min, double max) {
        double value = fallback;
        // A non-numeric value makes the getter throw, which is swallowed so the fallback is kept;
        // the result is then clamped.
        try { if (c.has(key)) value = c.get(key).getAsDouble(); } catch (RuntimeException ignored) {}
        return Math.max(min, Math.min(max, value));
    }
    /**
     * Returns an empty string for a null object, an absent key or a value that cannot be read as a
     * string, so the switch falls to the zero-wait default.
     */
    private static String string(JsonObject value, String key) { try { return value != null && value.has(key) ? value.get(key).getAsString() : ""; } catch (RuntimeException ignored) { return ""; } }
}
