/*
 * Fetches the class_310 instance, reads its field_1724 and returns the string of that value's
 * method_5477 result, giving null when either is missing or anything throws.
 */
package net.velneza.util;

import net.minecraft.class_310;

/** Isolated Mojang client API access for player-related UI state. */
public class ClientAccessHelper {
    public static String getPlayerName() {
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.field_1724 == null) {
                return null;
            }
            return mc.field_1724.method_5477().getString();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
