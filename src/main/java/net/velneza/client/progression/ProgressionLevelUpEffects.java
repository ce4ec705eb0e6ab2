/*
 * Turns level-up event payloads into visible feedback. Each payload is handled on the client
 * thread, dropped if its event_id was seen within the last 30 seconds, and ignored unless the
 * named player is loaded and near the local player. Any player in range gets a particle burst and
 * a positioned sound. When the named player is the local player, each entry in "levels" also
 * produces a localised chat line, followed by a sound on the player. The JSON readers at the end
 * return defaults instead of throwing on missing or mistyped fields.
 */
package net.velneza.client.progression;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1657;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.joml.Vector3f;

public final class ProgressionLevelUpEffects {
    private static final long DEDUPE_MS = 30_000L;
    /**
     * Insertion order makes the first key the oldest entry, which the size cap relies on.
     */
    private static final Map<String, Long> RECENT = new LinkedHashMap<>();
    /**
     * RGB colour and particle size for the two alternating dust colours of the burst.
     */
    private static final class_2390 PURPLE = new class_2390(new Vector3f(0.65F, 0.20F, 0.95F), 1.25F);
    private static final class_2390 GOLD = new class_2390(new Vector3f(1.0F, 0.82F, 0.10F), 1.15F);

    private ProgressionLevelUpEffects() {
    }

    public static void onEvent(JsonObject payload) {
        class_310 client = class_310.method_1551();
        if (client == null || payload == null) return;
        client.execute(() -> apply(client, payload));
    }

    /**
     * Synchronized because it reads and writes the shared RECENT map.
     */
    private static synchronized void apply(class_310 client, JsonObject payload) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        long now = VelneZaTime.monotonicMillis();
        // Expired ids are pruned before the lookup, so an id repeated after more than 30 seconds
        // is handled again.
        RECENT.entrySet().removeIf(row -> now - row.getValue() > DEDUPE_MS);
        String eventId = string(payload, "event_id");
        // Payloads with a blank event_id are never deduplicated.
        if (!eventId.isBlank() && RECENT.putIfAbsent(eventId, now) != null) return;
        // At most one entry is evicted per call, which keeps the map at 128 entries once it has
        // filled.
        if (RECENT.size() > 128) RECENT.remove(RECENT.keySet().iterator().next());

        UUID targetUuid = uuid(string(payload, "player_uuid"));
        if (targetUuid == null) return;
        class_1657 target = client.field_1687.method_18470(targetUuid);
        // The target must be loaded in the world and within a squared distance of 100 from the
        // local player, that is 10 units.
        if (target == null || client.field_1724.method_5858(target) > 100.0) return;

        // A missing or non-array "levels" gives no chat lines, but the local player still gets the
        // sound and the burst.
        JsonArray levels = payload.has("levels") && payload.get("levels").isJsonArray()
                ? payload.getAsJsonArray("levels")
                : new JsonArray();

        if (targetUuid.equals(client.field_1724.method_5667())) {
            for (JsonElement element : levels) {
                if (element.isJsonObject()) {
                    sendPrivateLine(client, element.getAsJsonObject());
                }
            }
            client.field_1724.method_5783(class_3417.field_14709, 0.55F, 1.08F);
        }
        burst(client, target);
    }

    private static void sendPrivateLine(class_310 client, JsonObject row) {
        // Any kind other than GLOBAL or EXPERTISE, including a blank one, is shown as a mastery
        // line.
        String kind = string(row, "kind").toUpperCase(Locale.ROOT);
        String name = LanguageUtil.isEnglish() ? string(row, "name_en") : string(row, "name_fr");
        // A missing or non-numeric to_level shows as level 1.
        int level = integer(row, "to_level", 1);
        // The § codes are Minecraft formatting codes that colour the text that follows.
        String prefix = "§5[§fVelneZa§5] §f";
        String line;
        if ("GLOBAL".equals(kind)) {
            line = LanguageUtil.isEnglish()
                    ? "Global level reached: §b" + level
                    : "Niveau global atteint : §b" + level;
        } else if ("EXPERTISE".equals(kind)) {
            line = (LanguageUtil.isEnglish() ? "Expertise " : "Expertise ")
                    + expertiseColor(string(row, "domain")) + name + " §f— "
                    + (LanguageUtil.isEnglish() ? "Level " : "Niveau ")
                    + expertiseColor(string(row, "domain")) + level;
        } else {
            line = (LanguageUtil.isEnglish() ? "Mastery " : "Maîtrise ")
                    + "§6" + name + " §f— "
                    + (LanguageUtil.isEnglish() ? "Level " : "Niveau ")
                    + "§6" + level;
        }
        client.field_1724.method_7353(class_2561.method_43470(prefix + line), false);
    }

    private static void burst(class_310 client, class_1657 target) {
        double cx = target.method_23317();
        // The burst is centred at 52% of the target's height, but never lower than 0.80; a
        // 1.8-high player gives 0.936.
        double cy = target.method_23318() + Math.max(0.80, target.method_17682() * 0.52);
        double cz = target.method_23321();

        int dustCount = 36;
        // Stepping by the golden angle (about 2.4 rad) while y runs evenly from top to bottom
        // spreads the points almost evenly over a sphere. For example, i = 0 gives y ≈ 0.972 and
        // radius ≈ 0.234.
        double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < dustCount; i++) {
            double y = 1.0 - 2.0 * (i + 0.5) / dustCount;
            double radius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = i * goldenAngle;
            double scale = 1.05;
            // Even indices are purple and odd ones gold, giving 18 of each. Each particle drifts
            // outward along its own direction at 0.018 per axis unit.
            client.field_1687.method_8406(
                    (i & 1) == 0 ? PURPLE : GOLD,
                    cx + Math.cos(angle) * radius * scale,
                    cy + y * scale,
                    cz + Math.sin(angle) * radius * scale,
                    Math.cos(angle) * 0.018,
                    y * 0.018,
                    Math.sin(angle) * 0.018
            );
        }
        // Eight particles on a 0.38 ring at 45° steps, with heights cycling through 0, 0.18 and
        // 0.36 above the centre.
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            client.field_1687.method_8406(
                    class_2398.field_11248,
                    cx + Math.cos(angle) * 0.38,
                    cy + (i % 3) * 0.18,
                    cz + Math.sin(angle) * 0.38,
                    Math.cos(angle) * 0.06,
                    0.10,
                    Math.sin(angle) * 0.06);
        }
        client.field_1687.method_8486(cx, cy, cz, class_3417.field_14917,
                class_3419.field_15248, 0.65F, 1.08F, false);
    }

    private static String expertiseColor(String domain) {
        // A null domain becomes "null" and falls to the default colour.
        return switch (String.valueOf(domain).toLowerCase(Locale.ROOT)) {
            case "safari_hunter", "explorateur" -> "§a";
            case "farmer" -> "§6";
            case "collector" -> "§d";
            case "dresseur_pro" -> "§9";
            case "challenger" -> "§c";
            default -> "§b";
        };
    }

    private static UUID uuid(String raw) {
        try {
            // Accepts the id with or without dashes; anything that is not 32 characters once the
            // dashes are removed yields null.
            String value = raw == null ? "" : raw.replace("-", "").trim();
            if (value.length() != 32) return null;
            // The dashes are put back in the 8-4-4-4-12 pattern that UUID.fromString expects; an
            // invalid hex value throws and is caught below.
            return UUID.fromString(value.substring(0, 8)
                    + "-" + value.substring(8, 12)
                    + "-" + value.substring(12, 16)
                    + "-" + value.substring(16, 20)
                    + "-" + value.substring(20));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String string(JsonObject value, String key) {
        try {
            // Objects and arrays throw on getAsString and, like JSON null, come back as an empty
            // string.
            return value.has(key) && !value.get(key).isJsonNull()
                    ? value.get(key).getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static int integer(JsonObject value, String key, int fallback) {
        try {
            // A JSON null or non-numeric value throws on getAsInt and falls back to the given
            // default.
            return value.has(key) ? value.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
