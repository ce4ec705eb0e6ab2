/*
 * Fetches the class_310 instance and returns the method_4669 value of its method_1526 result, or
 * null when the instance or that result is absent.
 */
package net.velneza.util;

import net.minecraft.class_310;

/** Isolated Mojang client language access; any failure yields null. */
public class ClientLanguageHelper {
    public static String getLanguage() {
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.method_1526() == null) {
                return null;
            }
            return client.method_1526().method_4669();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
