/*
 * Holds the container scan limits and decides whether a container may be scanned at all.
 */
package net.velneza.client.security;

import net.velneza.client.debug.CobblemonScreenSafety;

public final class IllegalItemScanPolicy {
    public static final int CONTAINER_BATCH = 128;
    public static final int MAX_CONTAINER_SLOTS = 4096;

    private IllegalItemScanPolicy() {}

    public static boolean allowsContainer(String handlerClassName, int slotCount, boolean sensitiveScreen) {
        // Refuses when a sensitive screen is active, when slotCount is outside 0..4096, or when
        // CobblemonScreenSafety flags the class name.
        return !sensitiveScreen
            && slotCount >= 0
            && slotCount <= MAX_CONTAINER_SLOTS
            && !CobblemonScreenSafety.isSensitiveCobblemonClassName(handlerClassName);
    }

    public static int batchEndExclusive(int cursor, int totalSlots) {
        // Both inputs are clamped first. For example, cursor 4000 with 5000 slots gives min(4096,
        // 4128) = 4096.
        int safeCursor = Math.max(0, cursor);
        int safeTotal = Math.max(0, Math.min(MAX_CONTAINER_SLOTS, totalSlots));
        return Math.min(safeTotal, safeCursor + CONTAINER_BATCH);
    }
}
