/*
 * Posts French progression messages and a sound through the running client. Each public method
 * checks field_1724 on the calling thread, then queues its work with execute.
 */
package net.velneza.client.util;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

public class ProgressionNotifier {

    private static final String PREFIX = "§7[OnyxVelneZa] ";

    /**
     * Each level is announced only when it is positive. Passing 0 for one sends just the other
     * line, and both zero sends nothing.
     */
    public static void notifyLevelUp(int globalLevel, int expertiseLevel) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        mc.execute(() -> {
            if (globalLevel > 0) {
                mc.field_1724.method_7353(class_2561.method_43470(PREFIX + "§b↑ Niveau Global atteint : §l§f" + globalLevel), false);
            }
            if (expertiseLevel > 0) {
                mc.field_1724.method_7353(class_2561.method_43470(PREFIX + "§d↑ Niveau Expertise atteint : §l§f" + expertiseLevel), false);
            }
        });
    }

    /**
     * A null or empty list returns early. Otherwise one line is posted per entry in list order,
     * and duplicates are posted again.
     */
    public static void notifyRewardsAvailable(List<String> domains) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || domains == null || domains.isEmpty()) return;

        mc.execute(() -> {
            for (String type : domains) {
                // "GENERAL" in any case gets the Battle Pass message instead of a domain name.
                if ("GENERAL".equalsIgnoreCase(type)) {
                    mc.field_1724.method_7353(class_2561.method_43470(PREFIX + "§a🎁 Nouvelles récompenses disponibles dans votre Battle Pass !"), false);
                } else {
                    // Only the first character is upper-cased and underscores become spaces, so
                    // "pokemon_battle" becomes "Pokemon battle".
                    String domainName = type.substring(0, 1).toUpperCase() + type.substring(1).replace("_", " ");
                    mc.field_1724.method_7353(class_2561.method_43470(PREFIX + "§a🎁 Nouvelles récompenses disponibles pour votre Expertise " + domainName + " !"), false);
                }
            }
        });
    }

    public static void playLevelSound() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        mc.execute(() -> {
            mc.field_1724.method_5783(class_3417.field_14709, 0.5F, 1.0F);
        });
    }

}
