/*
 * Turns a rank-promotion event into a chat announcement plus a particle and sound burst around the
 * promoted player. Events arrive either as JSON payloads, which are queued onto the client thread,
 * or from triggerLocalCelebration, which builds the same payload from the local player and runs it
 * at once. Both paths clear RankDisplayCache first. apply is synchronized and drops event ids
 * already seen within the last 30 seconds. It then posts the localized message and plays the
 * effects only when the target is loaded and within 50 blocks.
 */
package net.velneza.ranks;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.velneza.util.LanguageUtil;
import net.minecraft.class_1657;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

import org.joml.Vector3f;

public final class RankPromotionEffects {
    // Event ids already celebrated, with the time they were seen
    private static final Map<String, Long> RECENT = new LinkedHashMap<>();
    /**
     * Entries older than this many milliseconds are purged at the start of each apply, so the same
     * id can celebrate again after 30 seconds.
     */
    private static final long DEDUPE_MS = 30_000L;

    private RankPromotionEffects() {}

    public static void onPromotionEvent(JsonObject payload) {
        class_310 client = class_310.method_1551();
        if (client == null || payload == null) return;
        // The cache is cleared on the calling thread before the effect is queued, so later reads
        // see fresh rank data even before apply runs.
        RankDisplayCache.invalidateNow();
        // apply reads the client's player and world fields, so it is queued with execute instead
        // of running on the caller's thread.
        client.execute(() -> apply(client, payload));
    }

    public static void triggerLocalCelebration(int targetTier, String gradeFr, String gradeEn, String roman) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;
        RankDisplayCache.invalidateNow();
        JsonObject payload = new JsonObject();
        // The millisecond timestamp makes local ids distinct across calls, but two calls in the
        // same millisecond share an id and the second is dropped as a duplicate.
        payload.addProperty("event_id", "local-promo:" + System.currentTimeMillis());
        payload.addProperty("player_uuid", client.field_1724.method_5667().toString());
        payload.addProperty("username", client.field_1724.method_5477().getString());
        payload.addProperty("to_tier", targetTier);
        payload.addProperty("grade_name_fr", gradeFr);
        payload.addProperty("grade_name_en", gradeEn);
        payload.addProperty("roman", roman);
        // Called directly, without execute, unlike onPromotionEvent.
        apply(client, payload);
    }

    private static synchronized void apply(class_310 client, JsonObject payload) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        long now = System.currentTimeMillis();
        // Purging first means the duplicate check and the size cap only see ids from the last 30
        // seconds.
        RECENT.entrySet().removeIf(row -> now - row.getValue() > DEDUPE_MS);
        String eventId = string(payload, "event_id");
        // A blank id skips deduplication entirely, so payloads without event_id always celebrate.
        // A repeated id returns early and keeps its original timestamp.
        if (!eventId.isBlank() && RECENT.putIfAbsent(eventId, now) != null) return;
        // Caps the map at 128. When a new id brings it to 129, the oldest-inserted key is evicted.
        if (RECENT.size() > 128) RECENT.remove(RECENT.keySet().iterator().next());

        String username = string(payload, "username", "Joueur");
        int toTier = integer(payload, "to_tier", 1);
        String nameFr = string(payload, "grade_name_fr", "Grade");
        String nameEn = string(payload, "grade_name_en", "Rank");
        // The numeral falls back to one computed from to_tier. For example, to_tier 4 with no
        // roman field gives IV.
        String roman = string(payload, "roman", toRoman(toTier));

        boolean isEn = LanguageUtil.isEnglish();
        String gradeName = isEn ? nameEn : nameFr;
        String chatMsg = isEn
                ? "§6[VelneZa] §e" + username
                + " §fhas reached rank : §b" + gradeName
                + "§f, §7(Palier " + roman + ") §f!"
                : "§6[VelneZa] §e" + username
                + " §fest passé rang : §b" + gradeName
                + "§f, §7(Palier " + roman + ") §f!";
        // The chat line is posted for every accepted event, even when the target is absent or far
        // away. The § codes color each part.
        client.field_1724.method_7353(class_2561.method_43470(chatMsg), false);

        UUID targetUuid = uuid(string(payload, "player_uuid"));
        // A missing or malformed player_uuid ends processing after the chat message, with no
        // effects.
        if (targetUuid == null) return;
        class_1657 target = client.field_1687.method_18470(targetUuid);
        // This is a squared distance, compared against method_5858 without a square root. The
        // value 2500 means a 50-block radius.
        double maxDistSq = 50.0 * 50.0;
        if (target == null || client.field_1724.method_5858(target) > maxDistSq) return;
        spawnTierFireworks(client, target, toTier);
    }

    public static void spawnTierFireworks(class_310 client, class_1657 target, int tier) {
        double cx = target.method_23317();
        // The centre sits 55% of method_17682 above the feet but never less than 0.8. For example,
        // a height of 1.8 gives 0.99.
        double cy = target.method_23318() + Math.max(0.8, target.method_17682() * 0.55);
        double cz = target.method_23321();
        Vector3f color = tierColor(tier);
        class_2390 tierDust = new class_2390(color, 1.4F);
        class_2390 goldDust = new class_2390(new Vector3f(1.0F, 0.84F, 0.0F), 1.2F);
        int dustCount = 48;
        // Points spread evenly over a sphere using the golden angle
        double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));
        for (int i = 0; i < dustCount; i++) {
            // y steps evenly from just under 1 to just over -1; for example, i=0 gives 1-1/48,
            // about 0.979. radius is the circle's width at that height, and the max guards against
            // rounding below zero.
            double y = 1.0 - (2.0 * (i + 0.5) / dustCount);
            double radius = Math.sqrt(Math.max(0.0, 1.0 - y * y));
            double angle = i * goldenAngle;
            double scale = 1.35;
            // Every third point, 16 of the 48, uses gold dust. Each velocity is 0.04 times the
            // point's direction from the centre, so the sphere expands outward.
            client.field_1687.method_8406(i % 3 == 0 ? goldDust : tierDust, cx + Math.cos(angle) * radius * scale, cy + y * scale, cz + Math.sin(angle) * radius * scale, Math.cos(angle) * 0.04, y * 0.04, Math.sin(angle) * 0.04);
        }
        for (int ring = 0; ring < 2; ring++) {
            double ringRadius = 0.5 + ring * 0.4;
            double ringSpeed = 0.08 + ring * 0.06;
            for (int i = 0; i < 12; i++) {
                // Each ring has twelve points 30 degrees apart. The second ring is rotated 15
                // degrees, sits 0.35 higher, has radius 0.9 and moves faster.
                double angle = i * (Math.PI / 6.0) + ring * (Math.PI / 12.0);
                client.field_1687.method_8406(class_2398.field_11248, cx + Math.cos(angle) * ringRadius, cy + ring * 0.35, cz + Math.sin(angle) * ringRadius, Math.cos(angle) * ringSpeed, 0.12 + ring * 0.04, Math.sin(angle) * ringSpeed);
            }
        }
        for (int i = 0; i < 8; i++) {
            // Eight particles are jittered within a 0.8-wide square and rise at between 0.18 and
            // 0.28.
            client.field_1687.method_8406(class_2398.field_11207, cx + (Math.random() - 0.5) * 0.8, cy + Math.random() * 0.6, cz + (Math.random() - 0.5) * 0.8, (Math.random() - 0.5) * 0.05, 0.18 + Math.random() * 0.1, (Math.random() - 0.5) * 0.05);
        }
        client.field_1687.method_8486(cx, cy, cz, class_3417.field_14917, class_3419.field_15248, 0.85F, 1.05F, false);
        client.field_1687.method_8486(cx, cy, cz, class_3417.field_14800, class_3419.field_15248, 0.85F, 1.15F, false);
        // This extra sound, played through the player entity, sounds only when the promoted player
        // is the local one.
        if (target.equals(client.field_1724)) client.field_1724.method_5783(class_3417.field_15195, 0.45F, 1.0F);
    }

    /**
     * Tiers 1 to 7 each map to a fixed RGB color with components from 0 to 1. Any other tier,
     * including 0 or negative values, gets grey. Tier 7 uses the same color as the gold dust.
     */
    public static Vector3f tierColor(int tier) {
        return switch (tier) {
            case 1 -> new Vector3f(0.13F, 0.77F, 0.37F);
            case 2 -> new Vector3f(0.96F, 0.62F, 0.04F);
            case 3 -> new Vector3f(0.02F, 0.71F, 0.83F);
            case 4 -> new Vector3f(0.66F, 0.33F, 0.97F);
            case 5 -> new Vector3f(0.94F, 0.27F, 0.27F);
            case 6 -> new Vector3f(0.93F, 0.28F, 0.60F);
            case 7 -> new Vector3f(1.0F, 0.84F, 0.0F);
            default -> new Vector3f(0.6F, 0.6F, 0.6F);
        };
    }

    /**
     * Only tiers 1 to 7 become numerals; any other value returns its decimal text, so 8 gives "8"
     * and -1 gives "-1".
     */
    public static String toRoman(int tier) {
        return switch (tier) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            default -> String.valueOf(tier);
        };
    }

    // Accepts UUIDs with or without dashes
    private static UUID uuid(String raw) {
        try {
            // Dashes are stripped and exactly 32 characters are required, then the 8-4-4-4-12
            // dashes are put back. A null input becomes empty and returns null. Non-hex characters
            // make fromString throw, which is caught and also returns null.
            String value = raw == null ? "" : raw.replace("-", "").trim();
            if (value.length() != 32) return null;
            return UUID.fromString(value.substring(0, 8) + "-" + value.substring(8, 12) + "-" + value.substring(12, 16) + "-" + value.substring(16, 20) + "-" + value.substring(20));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String string(JsonObject value, String key) {
        return string(value, key, "");
    }

    private static String string(JsonObject value, String key, String fallback) {
        try {
            // A missing key or a JSON null yields the fallback. getAsString on an object or array
            // throws, which the catch also turns into the fallback.
            return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int integer(JsonObject value, String key, int fallback) {
        try {
            // JSON null is not checked here; getAsInt on it throws, and the catch returns the
            // fallback.
            return value.has(key) ? value.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
