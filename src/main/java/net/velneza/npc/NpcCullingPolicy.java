/*
 * Computes the render distance for an NPC from its configured value, interaction type and glow
 * state, capped at 128, or 256 for two event types.
 */
package net.velneza.npc;

import java.util.Locale;

public final class NpcCullingPolicy {
    private static final int DEFAULT_DISTANCE = 64;
    private static final int CONFIGURED_MAX = 128;
    private static final int EVENT_NPC_MAX = 256;

    private NpcCullingPolicy() {}

    public static int effectiveDistance(String interactionType, int configuredDistance, boolean glowing) {
        // Values below 8 become 64, and the event type and glow each double the distance. Example:
        // 100 with safari_trainer and glowing gives 400, capped to 256; a normal glowing NPC at
        // 100 gives 200, capped to 128.
        int configured = configuredDistance < 8 ? DEFAULT_DISTANCE : Math.min(CONFIGURED_MAX, configuredDistance);
        boolean extended = isExtendedEventNpc(interactionType);
        long distance = (long) configured * (extended ? 2 : 1) * (glowing ? 2 : 1);
        return (int) Math.min(extended ? EVENT_NPC_MAX : CONFIGURED_MAX, distance);
    }

    public static boolean isExtendedEventNpc(String interactionType) {
        String type = String.valueOf(interactionType == null ? "" : interactionType)
            .trim()
            .toLowerCase(Locale.ROOT);
        return "safari_trainer".equals(type) || "wild_merchant".equals(type);
    }
}
