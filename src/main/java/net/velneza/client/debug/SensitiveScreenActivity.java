/*
 * Tracks whether a sensitive screen is open and keeps a monotonic deadline. Each sensitive open,
 * each close and each cooking-pot block interaction pushes the deadline 5 seconds ahead. isActive
 * is true while either the open flag or the deadline holds. Screen sensitivity is judged by
 * CobblemonScreenSafety, checking the screen's class name first and then the handler of a
 * class_465 screen. Both fields are read and written only inside synchronized methods.
 */
package net.velneza.client.debug;

import net.velneza.util.VelneZaTime;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_746;
import net.minecraft.class_7923;

/**
 * Tracks whether a sensitive Cobblemon screen is open, or was opened, closed or
 * interacted with within the last few seconds.
 */
public final class SensitiveScreenActivity {
    static final long AFTER_CLOSE_GRACE_MS = 5_000L;

    private static boolean sensitiveScreenOpen;
    /**
     * Monotonic time before which isActive stays true. It only rises through Math.max, except in
     * reset, which sets it to 0.
     */
    private static long sensitiveUntilMs;

    private SensitiveScreenActivity() {}

    public static void observeBlockInteraction(class_746 player,
            class_3965 hit) {
        if (player == null || hit == null || player.method_37908() == null) return;
        // Builds an id string for the block at the hit position, using class_7923.field_41175, and
        // compares it with the cooking-pot ids.
        String blockId = class_7923.field_41175
            .method_10221(player.method_37908()
                .method_8320(hit.method_17777()).method_26204())
            .toString();
        if (CobblemonScreenSafety.isCookingPotBlockId(blockId)) {
            markInteraction(VelneZaTime.monotonicMillis());
        }
    }

    static synchronized void markInteraction(long nowMs) {
        // Math.max keeps the later deadline. For example, marking at 1 000 when the deadline is
        // already 8 000 leaves 8 000, not 6 000.
        sensitiveUntilMs = Math.max(sensitiveUntilMs, nowMs + AFTER_CLOSE_GRACE_MS);
    }

    public static void onScreenTransition(class_437 previous,
            class_437 next) {
        transition(isSensitive(previous), isSensitive(next),
            VelneZaTime.monotonicMillis());
    }

    static synchronized void transition(boolean previousSensitive,
            boolean nextSensitive, long nowMs) {
        // A sensitive next screen sets the flag. Otherwise, leaving a sensitive screen, judged by
        // the previous screen or the stored flag, clears the flag but still extends the deadline.
        // For example, a close at 10 000 keeps isActive true until 15 000. Moving between two
        // non-sensitive screens while the flag is clear changes nothing.
        if (nextSensitive) {
            sensitiveScreenOpen = true;
            sensitiveUntilMs = Math.max(sensitiveUntilMs, nowMs + AFTER_CLOSE_GRACE_MS);
        } else if (previousSensitive || sensitiveScreenOpen) {
            sensitiveScreenOpen = false;
            sensitiveUntilMs = Math.max(sensitiveUntilMs, nowMs + AFTER_CLOSE_GRACE_MS);
        }
    }

    public static synchronized boolean isActive() {
        return isActive(VelneZaTime.monotonicMillis());
    }

    static synchronized boolean isActive(long nowMs) {
        // The comparison is strict, so at exactly the deadline the activity has ended.
        return sensitiveScreenOpen || nowMs < sensitiveUntilMs;
    }

    public static synchronized void reset() {
        sensitiveScreenOpen = false;
        sensitiveUntilMs = 0L;
    }

    private static boolean isSensitive(class_437 screen) {
        if (screen == null) return false;
        String className = screen.getClass().getName();
        // A screen counts as sensitive if its class name matches; failing that, a class_465 screen
        // counts if its handler's class matches.
        if (CobblemonScreenSafety.isSensitiveCobblemonClassName(className)) return true;
        return screen instanceof class_465<?> handled
            && CobblemonScreenSafety.isSensitiveCobblemonHandler(handled.method_17577());
    }
}
