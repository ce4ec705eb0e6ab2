/*
 * Turns kart-race item events and per-update match state into client sounds. processEvent maps
 * each event type and item name to a one-shot clip, played either flat or only when the local
 * player is within a radius of the payload position. tick keeps three kinds of looping sound
 * alive: the item roulette, one loop per moving shell and one per starred racer, held in static
 * fields keyed by id. Each loop is recreated when absent or ended and stopped once its key leaves
 * the match data. stopAll clears every loop and map whenever there is no world or the match is not
 * RUNNING.
 */
package net.velneza.pokekart;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1101;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_742;

public final class PokeKartSoundController {
    /**
     * Each id is built by sound(): the given name under a fixed path prefix in the velneza
     * namespace.
     */
    private static final class_2960 ITEM_BOX_BREAK = sound("item_box_break");
    private static final class_2960 ITEM_ROULETTE_LOOP = sound("item_roulette_loop");
    private static final class_2960 ITEM_REVEAL = sound("item_reveal");
    private static final class_2960 BANANA_PLACE = sound("banana_place");
    private static final class_2960 BANANA_DODGE = sound("banana_dodge");
    private static final class_2960 GREEN_LAUNCH = sound("green_shell_launch");
    private static final class_2960 GREEN_BOUNCE = sound("green_shell_bounce");
    private static final class_2960 RED_LAUNCH = sound("red_shell_launch");
    private static final class_2960 BLUE_FLY = sound("blue_shell_fly");
    private static final class_2960 BLUE_NEAR = sound("blue_shell_near");
    private static final class_2960 SHELL_MOVE = sound("shell_move_loop");
    private static final class_2960 BANANA_HIT = sound("banana_hit");
    private static final class_2960 SHELL_HIT = sound("shell_hit");
    private static final class_2960 BLUE_HIT = sound("blue_shell_hit");
    private static final class_2960 BLOCKED = sound("item_blocked");
    private static final class_2960 LIGHTNING_WARNING = sound("lightning_warning");
    private static final class_2960 LIGHTNING_STRIKE = sound("lightning_strike");
    private static final class_2960 LIGHTNING_HIT = sound("lightning_hit");
    private static final class_2960 LIGHTNING_RECOVER = sound("lightning_recover");
    private static final class_2960 MUSHROOM = sound("mushroom_boost");
    private static final class_2960 STAR_LOOP = sound("star_loop");
    private static final class_2960 STAR_HIT = sound("star_hit");
    private static final class_2960 BLOOPER = sound("blooper");
    private static final class_2960 BLOOPER_HIT = sound("blooper_hit");
    private static final class_2960 ITEM_EXPIRED = sound("item_expired");
    private static final class_2960 ROCKET_ACTIVATE = sound("rocket_activate");

    /**
     * Live star loops keyed by racer uuid; tick adds, refreshes and prunes entries, and stopAll
     * empties the map.
     */
    private static final Map<String, StarLoopSound> STAR_SOUNDS = new HashMap<>();
    /**
     * Flight loops keyed by projectile id, kept by tickProjectileSounds and removed early by
     * stopProjectileSound on a blue shell hit.
     */
    private static final java.util.Map<String, ProjectileLoopSound> PROJECTILE_SOUNDS = new java.util.HashMap<>();
    /**
     * Projectile ids whose blue-shell proximity cue has already played, so the cue fires once per
     * shell; an id is dropped when its loop is removed.
     */
    private static final java.util.Set<String> BLUE_NEAR_PLAYED = new java.util.HashSet<>();
    /**
     * At most one roulette loop at a time; null when none is playing.
     */
    private static RouletteLoopSound rouletteSound;

    private PokeKartSoundController() {
    }

    /**
     * Dispatches on event.type(); unknown types and unlisted item names play nothing. self is
     * compared with event.targetUuid() so that the roulette and the expiry clip only play for the
     * local racer.
     */
    public static void processEvent(class_310 client, PokeKartState.ItemEvent event, String self) {
        JsonObject payload = event.payload();
        String item = string(payload, "item");
        // Small per-event pitch variation from the event id: floorMod keeps the step in 0..6 even
        // for negative ids, so pitch spans 0.96 to 1.032. For example, id 10 gives step 3 and
        // pitch 0.996.
        float pitch = 0.96f + Math.floorMod(event.id(), 7) * 0.012f;
        switch (event.type()) {
            case "ITEM_PICKUP" -> {
                play3d(client, ITEM_BOX_BREAK, payload, 24.0, 0.95f, 1.0f);
                if (self.equals(event.targetUuid())) {
                    // Without reveal_at_ms the roulette runs until 1800 ms after the event's
                    // creation time; startRoulette ignores an end time already past on the server
                    // clock.
                    long revealAt = payload.has("reveal_at_ms") ? payload.get("reveal_at_ms").getAsLong() : event.createdAtMs() + 1800;
                    startRoulette(client, revealAt);
                }
            }
            case "ITEM_USED" -> {
                // item is the empty string when the payload lacks it, which matches no case, so
                // nothing plays.
                switch (item) {
                    case "banana", "triple_banana" -> play3d(client, BANANA_PLACE, payload, 12.0, 0.9f, pitch);
                    case "green_shell", "triple_green_shell" ->
                            play3d(client, GREEN_LAUNCH, payload, 24.0, 1.0f, pitch);
                    case "red_shell" -> play3d(client, RED_LAUNCH, payload, 28.0, 1.05f, 1.0f);
                    case "blooper" -> play2d(client, BLOOPER, 0.95f, 1.0f);
                    case "rocket" -> play3d(client, ROCKET_ACTIVATE, payload, 40.0, 1.15f, 0.86f);
                }
            }
            case "PROJECTILE_BOUNCE" -> play3d(client, GREEN_BOUNCE, payload, 20.0, 0.9f, pitch);
            case "ITEM_BLOCKED" -> play3d(client, BLOCKED, payload, 28.0, 1.0f, pitch);
            case "HAZARD_DODGED" -> play3d(client, BANANA_DODGE, payload, 18.0, 0.85f, 1.1f);
            case "LIGHTNING_WARNING" -> play2d(client, LIGHTNING_WARNING, 0.8f, 1.0f);
            case "LIGHTNING_STRIKE" -> play2d(client, LIGHTNING_STRIKE, 1.0f, 1.0f);
            case "BOOST_ACTIVE" -> play3d(client, MUSHROOM, payload, 18.0, 1.0f, pitch);
            case "BOOST_PAD_ACTIVE" -> play3d(client, MUSHROOM, payload, 20.0, 1.0f, 1.04f);
            case "LIGHTNING_RECOVER" -> play3d(client, LIGHTNING_RECOVER, payload, 36.0, 1.0f, 1.0f);
            case "ITEM_EXPIRED" -> {
                if (self.equals(event.targetUuid())) {
                    play2d(client, ITEM_EXPIRED, 0.6f, 1.0f);
                }
            }
            case "ITEM_HIT" -> {
                // The blue shell's flight loop, found by projectile_id, is ended before its impact
                // clip plays.
                if ("blue_shell".equals(item)) {
                    stopProjectileSound(client, string(payload, "projectile_id"));
                }
                class_2960 id = switch (item) {
                    case "banana" -> BANANA_HIT;
                    case "green_shell", "red_shell" -> SHELL_HIT;
                    case "blue_shell" -> BLUE_HIT;
                    case "lightning" -> LIGHTNING_HIT;
                    case "blooper" -> BLOOPER_HIT;
                    case "star_collision" -> STAR_HIT;
                    default -> null;
                };
                // Blue shell hits carry to 48 blocks; every other hit carries to 28.
                if (id != null)
                    play3d(client, id, payload, "blue_shell".equals(item) ? 48.0 : 28.0, 1.0f, pitch);
            }
        }
    }

    /**
     * Ends the roulette loop first, so the loop and the reveal clip never sound together.
     */
    public static void playItemReveal(class_310 client) {
        stopRoulette(client);
        play2d(client, ITEM_REVEAL, 0.85f, 1.0f);
    }

    /**
     * Called with the latest match and clock. A missing world, a missing match or a status other
     * than RUNNING tears down every loop. The roulette runs only while the reveal time is still
     * ahead and an item is held; otherwise it is stopped.
     */
    public static void tick(class_310 client, PokeKartState.MatchData match, long now) {
        if (client.field_1687 == null || match == null || !"RUNNING".equals(match.status)) {
            stopAll(client);
            return;
        }
        if (match.itemRevealAtMs > now && !match.heldItem.isBlank())
            startRoulette(client, match.itemRevealAtMs);
        else if (rouletteSound != null) stopRoulette(client);
        tickProjectileSounds(client, match, now);
        Set<String> active = new HashSet<>();
        for (PokeKartState.Standing standing : match.standings) {
            // Star loops exist only for racers still RACING whose star ends after now and whose
            // player entity is loaded in the client world.
            if (standing.effects().starUntilMs <= now || !"RACING".equals(standing.status())) continue;
            class_742 player = player(client, standing.uuid());
            if (player == null) continue;
            active.add(standing.uuid());
            StarLoopSound sound = STAR_SOUNDS.get(standing.uuid());
            // A loop that has ended is replaced rather than reused; a live one only has its end
            // time extended.
            if (sound == null || sound.method_4793()) {
                sound = new StarLoopSound(standing.uuid(), standing.effects().starUntilMs);
                STAR_SOUNDS.put(standing.uuid(), sound);
                client.method_1483().method_4873(sound);
            } else sound.updateUntil(standing.effects().starUntilMs);
        }
        // Prunes loops for racers no longer starred or loaded, and loops that ended on their own,
        // stopping each one before it is removed.
        STAR_SOUNDS.entrySet().removeIf(entry -> {
            if (active.contains(entry.getKey()) && !entry.getValue().method_4793()) return false;
            entry.getValue().stopNow();
            client.method_1483().method_4870(entry.getValue());
            return true;
        });
    }

    /**
     * Accepts a null client. Loops are still marked stopped and the maps cleared; only the
     * hand-off to method_1483() is skipped.
     */
    public static void stopAll(class_310 client) {
        for (StarLoopSound sound : STAR_SOUNDS.values()) {
            sound.stopNow();
            if (client != null && client.method_1483() != null) client.method_1483().method_4870(sound);
        }
        STAR_SOUNDS.clear();
        for (ProjectileLoopSound sound : PROJECTILE_SOUNDS.values()) {
            sound.stopNow();
            if (client != null && client.method_1483() != null) client.method_1483().method_4870(sound);
        }
        PROJECTILE_SOUNDS.clear();
        BLUE_NEAR_PLAYED.clear();
        stopRoulette(client);
    }

    /**
     * Ignores an end time at or before server now. Otherwise it starts a new loop, or extends the
     * running one through updateUntil, which never moves the end earlier.
     */
    private static void startRoulette(class_310 client, long untilMs) {
        if (client == null
                || client.method_1483() == null
                || untilMs <= PokeKartState.serverNowMs())
            return;
        if (rouletteSound == null || rouletteSound.method_4793()) {
            rouletteSound = new RouletteLoopSound(untilMs);
            client.method_1483().method_4873(rouletteSound);
        } else rouletteSound.updateUntil(untilMs);
    }

    /**
     * Clearing the field makes the next startRoulette create a fresh loop.
     */
    private static void stopRoulette(class_310 client) {
        if (rouletteSound == null) return;
        rouletteSound.stopNow();
        if (client != null && client.method_1483() != null)
            client.method_1483().method_4870(rouletteSound);
        rouletteSound = null;
    }

    /**
     * Only green, red and blue shells get a flight loop; other projectile types are skipped
     * entirely.
     */
    private static void tickProjectileSounds(class_310 client, PokeKartState.MatchData match, long now) {
        Set<String> active = new HashSet<>();
        for (PokeKartState.Projectile projectile : match.projectiles) {
            boolean blue = "blue_shell".equals(projectile.type());
            boolean movingShell = blue || "green_shell".equals(projectile.type()) || "red_shell".equals(projectile.type());
            if (!movingShell) continue;
            // The loop follows the position PokeKartItemManager.renderedProjectilePosition reports
            // for now.
            class_243 position = PokeKartItemManager.renderedProjectilePosition(projectile, match, now);
            active.add(projectile.id());
            ProjectileLoopSound sound = PROJECTILE_SOUNDS.get(projectile.id());
            class_2960 soundId = blue ? BLUE_FLY : SHELL_MOVE;
            // Recreated when missing, when ended, or when the required clip differs from the
            // stored soundId (BLUE_FLY for blue shells, SHELL_MOVE for the others).
            if (sound == null || sound.method_4793() || !sound.soundId.equals(soundId)) {
                if (sound != null) {
                    sound.stopNow();
                    client.method_1483().method_4870(sound);
                }
                sound = new ProjectileLoopSound(soundId, position);
                PROJECTILE_SOUNDS.put(projectile.id(), sound);
                client.method_1483().method_4873(sound);
            } else sound.updatePosition(position);
            long untilImpact = projectile.hitAtMs() - now;
            // Proximity cue in the last second before hitAtMs. With now 400 ms before impact,
            // untilImpact is 400 and the cue plays. Set.add returns false on later updates, which
            // blocks repeats.
            if (blue && untilImpact > 0 && untilImpact <= 1000 && BLUE_NEAR_PLAYED.add(projectile.id()))
                playAt(client, BLUE_NEAR, position, 48.0, 1.0f, 1.0f);
        }
        // Stops the loops of shells gone from match.projectiles and forgets their cue flag.
        PROJECTILE_SOUNDS.entrySet().removeIf(entry -> {
            if (active.contains(entry.getKey())) return false;
            entry.getValue().stopNow();
            client.method_1483().method_4870(entry.getValue());
            BLUE_NEAR_PLAYED.remove(entry.getKey());
            return true;
        });
    }

    /**
     * Placed relative to the listener at offset 0,0,0 with attenuation field_5478, the same
     * settings the roulette loop uses.
     */
    private static void play2d(class_310 client, class_2960 id, float volume, float pitch) {
        if (client == null || client.method_1483() == null) return;
        client.method_1483().method_4873(new class_1109(id, class_3419.field_15248, volume, pitch, class_5819.method_43047(), false, 0, class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true));
    }

    /**
     * Plays at the payload's x, y, z only when the local player is within radius. It is skipped if
     * the payload names another dimension; a blank or missing dimension passes the check.
     */
    private static void play3d(class_310 client, class_2960 id, JsonObject payload, double radius, float volume, float pitch) {
        if (client == null || client.field_1724 == null || client.field_1687 == null || client.method_1483() == null)
            return;
        String dimension = string(payload, "dimension");
        String localDimension = client.field_1687.method_27983().method_29177().toString();
        if (!dimension.isBlank() && !sameDimension(dimension, localDimension)) return;
        // Missing or unreadable coordinates read as 0.0, so such a payload plays at the world
        // origin if the player is close enough.
        class_243 position = new class_243(number(payload, "x"), number(payload, "y"), number(payload, "z"));
        // Compares squared distance with radius squared, avoiding a square root: radius 24 admits
        // any point whose squared distance is at most 576.
        if (client.field_1724.method_19538().method_1025(position) > radius * radius) return;
        client.method_1483().method_4873(new class_1109(id, class_3419.field_15248, volume, pitch, class_5819.method_43047(), false, 0, class_1113.class_1114.field_5476, position.field_1352, position.field_1351, position.field_1350, false));
    }

    /**
     * Same range check as play3d, but for a position already computed and with no dimension test.
     */
    private static void playAt(class_310 client, class_2960 id, class_243 position, double radius, float volume, float pitch) {
        if (client == null || client.field_1724 == null || client.method_1483() == null || position == null) return;
        if (client.field_1724.method_19538().method_1025(position) > radius * radius) return;
        client.method_1483().method_4873(new class_1109(id, class_3419.field_15248, volume, pitch, class_5819.method_43047(), false, 0, class_1113.class_1114.field_5476, position.field_1352, position.field_1351, position.field_1350, false));
    }

    /**
     * Clears the proximity flag even when no loop exists for that id.
     */
    private static void stopProjectileSound(class_310 client, String projectileId) {
        if (projectileId == null || projectileId.isBlank()) return;
        ProjectileLoopSound sound = PROJECTILE_SOUNDS.remove(projectileId);
        BLUE_NEAR_PLAYED.remove(projectileId);
        if (sound == null) return;
        sound.stopNow();
        if (client != null && client.method_1483() != null) client.method_1483().method_4870(sound);
    }

    /**
     * Linear scan of the loaded players. The given uuid must already be dashless and lowercase,
     * since only the player's side is normalized.
     */
    private static class_742 player(class_310 client, String uuid) {
        if (client.field_1687 == null) return null;
        for (class_742 player : client.field_1687.method_18456())
            if (normalize(player.method_5845()).equals(uuid)) return player;
        return null;
    }

    private static class_2960 sound(String name) {
        return class_2960.method_60655("velneza", "nitendo.pokekart." + name);
    }

    /**
     * Returns the empty string for a missing key, a JSON null or a value getAsString rejects, so
     * callers can compare without null checks.
     */
    private static String string(JsonObject json, String key) {
        try {
            return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Missing or non-numeric values become 0.0.
     */
    private static double number(JsonObject json, String key) {
        try {
            return json.has(key) ? json.get(key).getAsDouble() : 0.0;
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    // Compares dimension ids; the namespace is ignored unless both sides carry one.
    private static boolean sameDimension(String left, String right) {
        if (left.contains(":") && right.contains(":")) return left.equalsIgnoreCase(right);
        // Example: minecraft:the_nether against the_nether strips to the_nether on both sides and
        // matches; two namespaced ids are compared whole, ignoring case.
        int a = left.indexOf(':'), b = right.indexOf(':');
        return (a >= 0 ? left.substring(a + 1) : left).equalsIgnoreCase(b >= 0 ? right.substring(b + 1) : right);
    }

    /**
     * Dashless lowercase form, the one player() compares standing uuids against; null gives the
     * empty string.
     */
    private static String normalize(String uuid) {
        return uuid == null ? "" : uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Item roulette loop, set up like play2d: listener-relative with attenuation field_5478. It
     * ends itself once the server clock reaches untilMs.
     */
    private static final class RouletteLoopSound extends class_1101 {
        private long untilMs;

        private RouletteLoopSound(long untilMs) {
            super(class_3414.method_47908(ITEM_ROULETTE_LOOP), class_3419.field_15248, class_5819.method_43047());
            this.untilMs = untilMs;
            this.field_5446 = true;
            this.field_5451 = 0;
            this.field_18936 = true;
            this.field_5440 = class_1113.class_1114.field_5478;
            this.field_5442 = 0.82f;
            this.field_5441 = 1.0f;
        }

        private void updateUntil(long value) {
            // Keeps the later end time, so an older event cannot shorten a running roulette.
            this.untilMs = Math.max(this.untilMs, value);
        }

        private void stopNow() {
            this.method_24876();
        }

        @Override
        public void method_16896() {
            // Checked on every sound update, so the loop ends once untilMs passes even without
            // another call from the controller.
            if (PokeKartState.serverNowMs() >= untilMs) this.method_24876();
        }
    }

    /**
     * Shell flight loop placed in the world. Its position is pushed from tickProjectileSounds,
     * which is why the update override below is empty.
     */
    private static final class ProjectileLoopSound extends class_1101 {
        /**
         * Kept so the controller can tell whether the playing clip still matches the shell type.
         */
        private final class_2960 soundId;

        private ProjectileLoopSound(class_2960 soundId, class_243 position) {
            super(class_3414.method_47908(soundId), class_3419.field_15248, class_5819.method_43047());
            this.soundId = soundId;
            this.field_5446 = true;
            this.field_5451 = 0;
            this.field_18936 = false;
            this.field_5440 = class_1113.class_1114.field_5476;
            this.field_5442 = 0.88f;
            this.field_5441 = 1.0f;
            updatePosition(position);
        }

        private void updatePosition(class_243 position) {
            // A null position keeps the last coordinates.
            if (position == null) return;
            this.field_5439 = position.field_1352;
            this.field_5450 = position.field_1351;
            this.field_5449 = position.field_1350;
        }

        private void stopNow() {
            this.method_24876();
        }

        @Override
        public void method_16896() {
        }
    }

    /**
     * Star loop that follows a racer. Each update moves it to the player's x, bounding-box centre
     * height and z, and ends it when the star expires or the player cannot be found.
     */
    private static final class StarLoopSound extends class_1101 {
        private final String playerUuid;
        private long untilMs;

        private StarLoopSound(String playerUuid, long untilMs) {
            super(class_3414.method_47908(STAR_LOOP), class_3419.field_15248, class_5819.method_43047());
            this.playerUuid = playerUuid;
            this.untilMs = untilMs;
            this.field_5446 = true;
            this.field_5451 = 0;
            this.field_5442 = 2.4f;
            this.field_5441 = 1.0f;
            this.field_5440 = class_1113.class_1114.field_5476;
            this.field_18936 = false;
            // Sets the starting position at once. The boolean result is ignored here, so an absent
            // player is caught on the first update instead.
            updatePosition();
        }

        private void updateUntil(long value) {
            this.untilMs = Math.max(this.untilMs, value);
        }

        private void stopNow() {
            this.method_24876();
        }

        @Override
        public void method_16896() {
            if (PokeKartState.serverNowMs() >= untilMs || !updatePosition()) {
                this.method_24876();
            }
        }

        private boolean updatePosition() {
            // Looks the player up by uuid through the client instance on every call, since only
            // the uuid is stored.
            class_742 player = PokeKartSoundController.player(class_310.method_1551(), playerUuid);
            if (player == null || player.method_31481()) return false;
            this.field_5439 = player.method_23317();
            this.field_5450 = player.method_5829().method_1005().field_1351;
            this.field_5449 = player.method_23321();
            return true;
        }
    }
}
