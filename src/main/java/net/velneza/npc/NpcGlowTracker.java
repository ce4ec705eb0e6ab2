/*
 * Keeps one client-side glow target, with its display name and an expiry time, in static volatile
 * fields shared by every method. toggleGlow switches the glow on for three minutes, or off when
 * the same target is still active, and passes an English or French message to field_1724. Callers
 * ask isNpcGlowing and getGlowColor for each NPC, and tick ends the glow once a matching NPC is
 * within distance squared 16. Writers are synchronized, while readers take the volatile fields
 * without locking.
 */
package net.velneza.npc;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

public final class NpcGlowTracker {
    private NpcGlowTracker() {}

    private static volatile String activeNpcId = null;
    private static volatile String activeDisplayName = "";
    private static volatile long expiresAtMs = 0;

    public static synchronized void toggleGlow(String npcId, String displayName) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        boolean isEn = LanguageUtil.isEnglish();

        long now = System.currentTimeMillis();
        // The glow turns off only for the same unexpired target; an expired or different target
        // falls through and replaces the state, so toggling an expired id turns it on again.
        if (activeNpcId != null && matches(npcId, activeNpcId) && now < expiresAtMs) {
            // Toggling OFF
            activeNpcId = null;
            expiresAtMs = 0;
            mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§c✦ [Glow Disabled] NPC outline turned off." : "§c✦ [Glowing désactivé] Contour lumineux désactivé."), true);
            try {
                mc.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 0.8F));
            } catch (Exception ignored) {}
            return;
        }

        // Toggling ON
        activeNpcId = (npcId != null && !npcId.isBlank()) ? npcId.trim() : "active_target";
        activeDisplayName = (displayName != null && !displayName.isBlank()) ? displayName.trim() : "NPC";
        expiresAtMs = now + 180000L; // 3 minutes
        
        mc.field_1724.method_7353(
            class_2561.method_43470(isEn
                ? "§a✦ [Glowing Active] " + activeDisplayName + " illuminated through walls!"
                : "§a✦ [Glowing activé] " + activeDisplayName + " illuminé à travers les murs !"
            ),
            true
        );
        try {
            mc.method_1483().method_4873(class_1109.method_4758(class_3417.field_14627, 1.2F));
        } catch (Exception ignored) {}
    }

    public static synchronized void clear() {
        activeNpcId = null;
        expiresAtMs = 0;
        activeDisplayName = "";
    }

    /**
     * Expiry is checked lazily here; nothing clears the fields when the time runs out.
     */
    public static boolean isGlowActive() {
        return activeNpcId != null && System.currentTimeMillis() < expiresAtMs;
    }

    /**
     * The NPC's id, name or displayName is loosely matched against both the tracked id and the
     * tracked display name, so the default name "NPC" also matches an NPC named "npc_guard".
     */
    public static boolean isNpcGlowing(NpcData npcData) {
        if (npcData == null || !isGlowActive()) return false;
        // Copied to a local because another thread may clear the field between checks.
        String cur = activeNpcId;
        if (cur == null) return false;
        
        if (matches(npcData.id, cur) || matches(npcData.name, cur) || matches(npcData.displayName, cur)) {
            return true;
        }
        
        // Also check the tracked display name
        if (activeDisplayName != null && !activeDisplayName.isEmpty()) {
            if (matches(npcData.id, activeDisplayName) || matches(npcData.name, activeDisplayName) || matches(npcData.displayName, activeDisplayName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns ARGB ints; the rules are tried in order and the first match wins, so
     * "safari-merchant" gets the merchant colour.
     */
    public static int getGlowColor(NpcData npcData) {
        if (npcData == null) return 0xFFFFFFFF;
        String id = (npcData.id == null) ? "" : npcData.id.toLowerCase();
        String name = (npcData.name == null) ? "" : npcData.name.toLowerCase();
        
        // Cyan for merchants
        if (id.contains("merchant") || name.contains("merchant") || name.contains("marchand")) {
            return 0xFF00FFFF; // Cyan/Blue
        }
        // Red for Wild Trainers
        if (id.contains("wild-trainer") || name.contains("wild")) {
            return 0xFFFF4444; // Soft Ruby Red
        }
        // Yellow for Safari NPCs
        if (id.contains("safari") || name.contains("safari")) {
            return 0xFFFFD700; // Gold / Yellow
        }
        
        // Default sky-blue outline for regular NPCs
        return 0xFF38BDF8;
    }

    public static void tick(class_310 client) {
        if (!isGlowActive()) return;
        if (client.field_1724 == null || client.field_1687 == null) return;

        String dimension = client.field_1687.method_27983().method_29177().toString();
        // Only NPCs that NpcCache returns for radius 8.0 around the position are scanned; a match
        // within distance squared 16, which is 4 units, ends the glow.
        for (NpcData npc : NpcCache.getActiveNear(
                dimension,
                client.field_1724.method_23317(),
                client.field_1724.method_23321(),
                8.0
        )) {
            if (!isNpcGlowing(npc)) continue;
            double distSq = client.field_1724.method_5649(npc.x, npc.y, npc.z);
            if (distSq <= 16.0) {
                boolean isEn = LanguageUtil.isEnglish();
                client.field_1724.method_7353(
                    class_2561.method_43470(isEn
                        ? "§a✔ [Arrived] You reached the target NPC!"
                        : "§a✔ [Arrivé] Vous êtes arrivé auprès du NPC !"
                    ),
                    true
                );
                // Clearing ends the glow for every NPC, and break stops the scan after the first
                // arrival.
                clear();
                break;
            }
        }
    }

    /**
     * Case-insensitive containment in either direction after trimming, so "guard" matches
     * "guard_2"; a string that is empty after trimming is contained in any other and therefore
     * matches everything.
     */
    private static boolean matches(String a, String b) {
        if (a == null || b == null) return false;
        String na = a.trim().toLowerCase();
        String nb = b.trim().toLowerCase();
        return na.equals(nb) || na.contains(nb) || nb.contains(na);
    }
}
