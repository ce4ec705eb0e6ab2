/*
 * Plays short-lived client-side effects that arrive as JSON payloads: a full-screen screamer
 * image, a particle dash trail and staged meteor storms, plus freeze particles around nearby
 * players. handle first drops repeated actions through acceptAction, then dispatches on the "mode"
 * field. tick advances the queued meteor sequences and refreshes freeze particles, while
 * renderOverlay and cameraShakeY read the shared deadlines (screamerUntilMs, shakeUntilMs) that
 * handle and the meteor impacts set. All state is static and is wiped by ensureWorld whenever the
 * client world instance changes, so effects from an old world never carry over.
 */
package net.velneza.adminmagic;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2392;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_638;

public final class AdminMagicTransientEffects {

    private static final class_2960 SCREAMER = class_2960.method_60655(
            "velneza",
            "textures/gui/adminmagic/screamer.png"
    );

    private static final class_2392 FIRE_CHARGE_PARTICLE = new class_2392(
            class_2398.field_11218,
            new class_1799(class_1802.field_8814)
    );

    /**
     * Caps queued storms; when full, handle evicts the oldest before adding, so a seventh storm
     * drops the first.
     */
    private static final int MAX_ACTIVE_METEOR_SEQUENCES = 6;
    /**
     * Squared radius (48 × 48 = 2304) so tick can compare against a squared distance without a
     * square root.
     */
    private static final double AMBIENT_EFFECT_RANGE_SQUARED = 48.0 * 48.0;

    private static final List<MeteorSequence> METEORS = new ArrayList<>();
    /**
     * Maps actionId to the time it was first accepted; insertion order lets acceptAction evict the
     * oldest key first.
     */
    private static final Map<String, Long> SEEN_ACTIONS = new LinkedHashMap<>();

    /**
     * Wall-clock deadline in milliseconds; renderOverlay draws the screamer only while the current
     * time is before it.
     */
    private static long screamerUntilMs;
    private static long shakeUntilMs;
    /**
     * Phase offset for cameraShakeY, set from the storm seed and the index of the meteor that last
     * landed nearby.
     */
    private static long shakeSeed;
    /**
     * World instance the current state belongs to, compared by identity in ensureWorld.
     */
    private static class_638 effectsWorld;

    private AdminMagicTransientEffects() {
    }

    public static void handle(JsonObject payload) {
        if (!acceptAction(payload)) {
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }
        // Must run before any state is touched so leftovers from a previous world are cleared
        // first.
        ensureWorld(mc.field_1687);

        // A missing "mode" becomes "", which matches no case and falls through to the empty
        // default.
        String mode = string(payload, "mode");
        // UUIDs are normalised (dashes removed, lower case) so the local and target ids compare
        // equal whatever format the payload used.
        String local = clean(mc.field_1724.method_5845());
        String target = clean(string(payload, "targetUuid"));
        String caster = clean(string(payload, "casterUuid"));
        // When no seed is sent, nanoTime is used, so the trail jitter and meteor layout are not
        // reproducible for that action.
        long seed = longValue(payload, "seed", System.nanoTime());

        switch (mode) {
            case "SCREAMER" -> {
                class_1657 targetPlayer = mc.field_1687.method_18470(parseUuid(target));
                if (targetPlayer != null) {
                    // The final argument is true when the viewer is not the target, i.e. when the
                    // effect is seen from outside.
                    AdminMagicEffects.playScreamerWorldEffect(targetPlayer, seed, !local.equals(target));
                }

                if (local.equals(target)) {
                    // Only the target gets the overlay; it lasts 1350 ms unless the payload sets
                    // durationMs.
                    screamerUntilMs = System.currentTimeMillis() + longValue(payload, "durationMs", 1350L);
                    mc.field_1687.method_8486(
                            mc.field_1724.method_23317(),
                            mc.field_1724.method_23318(),
                            mc.field_1724.method_23321(),
                            class_3417.field_38075,
                            class_3419.field_15250,
                            0.45F,
                            0.72F,
                            false
                    );
                }
            }
            case "DASH" -> {
                class_243 destination = vector(payload, "destination");
                if (destination == null) {
                    return;
                }

                class_243 origin = vector(payload, "origin");
                if (origin == null) {
                    // A payload without an origin draws the trail from the local player's current
                    // position.
                    origin = mc.field_1724.method_19538();
                }
                spawnTrail(mc.field_1687, origin, destination, seed);
            }
            case "METEOR_FALLS" -> {
                class_243 impact = vector(payload, "impact");
                if (impact == null) {
                    return;
                }

                // Storms whose impact point is more than 20 blocks from the local player are
                // ignored entirely.
                if (mc.field_1724.method_19538().method_1022(impact) > 20.0) {
                    return;
                }

                // Locked because tick iterates the same list.
                synchronized (METEORS) {
                    while (METEORS.size() >= MAX_ACTIVE_METEOR_SEQUENCES) {
                        METEORS.remove(0);
                    }
                    METEORS.add(new MeteorSequence(impact, seed, System.currentTimeMillis()));
                }
            }
            default -> {
            }
        }
    }

    /**
     * Returns true when the payload should be run. Payloads without an actionId are never
     * deduplicated. Otherwise ids older than 120 s are purged first, so a repeat of the same id
     * arriving after that window is accepted again.
     */
    public static synchronized boolean acceptAction(JsonObject payload) {
        String actionId = string(payload, "actionId");
        if (actionId.isBlank()) {
            return true;
        }

        long now = System.currentTimeMillis();
        SEEN_ACTIONS.entrySet().removeIf(entry -> now - entry.getValue() > 120_000L);
        if (SEEN_ACTIONS.containsKey(actionId)) {
            return false;
        }

        SEEN_ACTIONS.put(actionId, now);
        // Bounds the map at 512 entries; since iteration order is insertion order, the first key
        // is always the oldest one remaining.
        while (SEEN_ACTIONS.size() > 512) {
            String oldest = SEEN_ACTIONS.keySet().iterator().next();
            SEEN_ACTIONS.remove(oldest);
        }
        return true;
    }

    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }
        ensureWorld(mc.field_1687);

        long now = System.currentTimeMillis();

        // Throttles freeze particles to ticks where the local player's field_6012 counter is a
        // multiple of 10.
        if (mc.field_1724.field_6012 % 10 == 0) {
            for (class_1657 player : mc.field_1687.method_18456()) {
                // A player is decorated only within 48 blocks and while either freeze flag is set
                // for its UUID.
                if (mc.field_1724.method_5858(player) <= AMBIENT_EFFECT_RANGE_SQUARED
                        && (AdminMagicState.isFrozen(player.method_5667())
                        || AdminMagicState.isHardFrozen(player.method_5667()))) {
                    AdminMagicEffects.playFreezeParticles(player);
                }
            }
        }

        synchronized (METEORS) {
            Iterator<MeteorSequence> iterator = METEORS.iterator();
            while (iterator.hasNext()) {
                MeteorSequence sequence = iterator.next();
                // The viewer position is passed so each sequence can decide whether an impact is
                // close enough to be heard and to shake the camera.
                sequence.tick(mc.field_1687, mc.field_1724.method_19538(), now);
                // Finished sequences are removed through the iterator, which is the only safe way
                // to remove during this loop.
                if (sequence.isFinished(now)) {
                    iterator.remove();
                }
            }
        }
    }

    public static void renderOverlay(class_332 context) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || System.currentTimeMillis() >= screamerUntilMs) {
            return;
        }

        int width = mc.method_22683().method_4486();
        int height = mc.method_22683().method_4502();
        // Darkens the whole screen behind the image with a dark fill colour.
        context.method_25294(0, 0, width, height, 0xD9000000);

        // Scale oscillates between 0.975 and 1.025; at 1.025 on an 800-pixel-wide screen drawW is
        // 820 and x is −10, so the image stays centred while it grows past the edges.
        double pulse = 1.0 + Math.sin(System.nanoTime() / 55_000_000.0) * 0.025;
        int drawW = (int) Math.ceil(width * pulse);
        int drawH = (int) Math.ceil(height * pulse);
        // Draws the full 1024 × 1024 texture stretched to the pulsing size.
        context.method_25293(
                SCREAMER,
                (width - drawW) / 2,
                (height - drawH) / 2,
                drawW,
                drawH,
                0.0F,
                0.0F,
                1024,
                1024,
                1024,
                1024
        );
    }

    /**
     * Vertical camera offset that decays to zero when the shake deadline passes.
     */
    public static double cameraShakeY() {
        long now = System.currentTimeMillis();
        if (now >= shakeUntilMs) {
            return 0.0;
        }

        // Fade is 1 for the first part of the shake and falls linearly over the last 1100 ms; with
        // 550 ms left, the result is halved.
        double fade = Math.min(1.0, (shakeUntilMs - now) / 1100.0);
        // Two sine waves at different speeds and amplitudes are summed, so the peak offset is at
        // most 0.135 + 0.045 = 0.18.
        double heavy = Math.sin((now + shakeSeed) * 0.082) * 0.135;
        double rumble = Math.sin((now + shakeSeed * 3L) * 0.031) * 0.045;
        return (heavy + rumble) * fade;
    }

    private static void ensureWorld(class_638 world) {
        if (effectsWorld == world) {
            return;
        }

        synchronized (METEORS) {
            METEORS.clear();
        }
        SEEN_ACTIONS.clear();
        screamerUntilMs = 0L;
        shakeUntilMs = 0L;
        effectsWorld = world;
    }

    /**
     * Spaces particles evenly along the segment, about four per block; a 10-block dash gives 40
     * steps and 41 particles, and a zero-length one still gets 3 steps.
     */
    private static void spawnTrail(class_638 world, class_243 from, class_243 to, long seed) {
        // Seeded so the small horizontal drift is the same for every client that receives the same
        // seed.
        Random random = new Random(seed);
        class_243 delta = to.method_1020(from);
        int steps = Math.max(3, (int) Math.ceil(delta.method_1033() * 4.0));
        for (int i = 0; i <= steps; i++) {
            class_243 p = from.method_35590(to, i / (double) steps);
            world.method_8406(
                    class_2398.field_38908,
                    p.field_1352,
                    p.field_1351 + 0.8,
                    p.field_1350,
                    (random.nextDouble() - 0.5) * 0.02,
                    0.0,
                    (random.nextDouble() - 0.5) * 0.02
            );
        }
        // One sound plays at the destination after the trail is laid.
        world.method_8486(to.field_1352, to.field_1351, to.field_1350, class_3417.field_14879, class_3419.field_15248, 0.45F, 1.25F, false);
    }

    private record Meteor(class_243 start, class_243 end, long startsAtMs, long impactAtMs) {
    }

    /**
     * One storm of four meteors whose positions and timings are fixed at construction from the
     * seed; tick only renders them and fires each impact once.
     */
    private static final class MeteorSequence {
        private static final int METEORS_PER_STORM = 4;
        private static final long FALL_DURATION_MS = 1750L;
        private static final long MIN_GAP_MS = 120L;
        private static final long GAP_STEP_MS = 430L;

        private final List<Meteor> meteors = new ArrayList<>();
        private final long seed;
        private final long startedAtMs;
        private final boolean[] impacted = new boolean[METEORS_PER_STORM];
        private final Random visualRandom;
        private final long finishedAtMs;

        private MeteorSequence(class_243 impact, long seed, long startedAtMs) {
            this.seed = seed;
            this.startedAtMs = startedAtMs;
            Random random = new Random(seed);
            // With these constants meteor i starts 120 + 430·i ms after creation and lands 1750 ms
            // later; the last one starts at 1410 ms and lands at 3160 ms.
            for (int i = 0; i < METEORS_PER_STORM; i++) {
                // Landing points scatter up to 3.5 blocks from the impact on x and z, keeping the
                // impact's height.
                double x = impact.field_1352 + (random.nextDouble() - 0.5) * 7.0;
                double z = impact.field_1350 + (random.nextDouble() - 0.5) * 7.0;
                class_243 end = new class_243(x, impact.field_1351, z);
                long startsAt = startedAtMs + MIN_GAP_MS + i * GAP_STEP_MS;
                long impactAt = startsAt + FALL_DURATION_MS;
                // Each meteor begins 52 to 60 blocks above its landing point and up to 5.5 blocks
                // off horizontally, so it falls at a slant.
                meteors.add(new Meteor(
                        end.method_1031(
                                (random.nextDouble() - 0.5) * 11.0,
                                52.0 + random.nextDouble() * 8.0,
                                (random.nextDouble() - 0.5) * 11.0
                        ),
                        end,
                        startsAt,
                        impactAt
                ));
            }
            // A second generator, seeded from the seed XORed with a constant, keeps the per-frame
            // particle jitter from disturbing the seeded layout above.
            this.visualRandom = new Random(seed ^ 0x5DEECE66DL);
            // The storm lingers 1250 ms after the last impact, finishing 4410 ms after creation
            // with the current constants.
            this.finishedAtMs = meteors.get(meteors.size() - 1).impactAtMs + 1_250L;
        }

        private void tick(class_638 world, class_243 viewer, long now) {
            for (int i = 0; i < meteors.size(); i++) {
                Meteor meteor = meteors.get(i);
                if (now < meteor.startsAtMs) continue;

                // Linear fall progress clamped to 0..1; 875 ms after a meteor starts it is at 0.5,
                // halfway along its path.
                double progress = Math.max(0.0, Math.min(1.0, (now - meteor.startsAtMs) / (double) FALL_DURATION_MS));
                if (progress < 1.0) {
                    class_243 p = meteor.start.method_35590(meteor.end, progress);
                    world.method_8406(FIRE_CHARGE_PARTICLE, p.field_1352, p.field_1351, p.field_1350, 0.0, -0.035, 0.0);
                    for (int n = 0; n < 3; n++) {
                        world.method_8406(
                                class_2398.field_11240,
                                p.field_1352 + visualRandom.nextGaussian() * 0.22,
                                p.field_1351 + visualRandom.nextGaussian() * 0.22,
                                p.field_1350 + visualRandom.nextGaussian() * 0.22,
                                0.0,
                                -0.1,
                                0.0
                        );
                    }
                    world.method_8406(class_2398.field_11237, p.field_1352, p.field_1351 + 0.4, p.field_1350, 0.0, 0.035, 0.0);
                } else if (!impacted[i]) {
                    impacted[i] = true;
                    // Impacts more than 20 blocks from the viewer produce no sound, particles or
                    // shake.
                    if (viewer.method_1022(meteor.end) <= 20.0) {
                        world.method_8486(meteor.end.field_1352, meteor.end.field_1351, meteor.end.field_1350, class_3417.field_15152.comp_349(), class_3419.field_15248, 0.45F, 0.65F, false);
                        world.method_8486(meteor.end.field_1352, meteor.end.field_1351, meteor.end.field_1350, class_3417.field_38830, class_3419.field_15248, 0.45F, 0.72F, false);
                        for (int explosion = 0; explosion < 3; explosion++) {
                            // Three bursts are placed 120 degrees apart on a 0.42-block circle
                            // around the landing point.
                            double angle = explosion * (Math.PI * 2.0 / 3.0);
                            world.method_8406(
                                    class_2398.field_11221,
                                    meteor.end.field_1352 + Math.cos(angle) * 0.42,
                                    meteor.end.field_1351 + 0.15,
                                    meteor.end.field_1350 + Math.sin(angle) * 0.42,
                                    0.0,
                                    0.0,
                                    0.0
                            );
                        }
                        for (int n = 0; n < 42; n++) {
                            world.method_8406(
                                    class_2398.field_22246,
                                    meteor.end.field_1352 + visualRandom.nextGaussian() * 1.4,
                                    meteor.end.field_1351 + visualRandom.nextDouble() * 1.5,
                                    meteor.end.field_1350 + visualRandom.nextGaussian() * 1.4,
                                    visualRandom.nextGaussian() * 0.05,
                                    visualRandom.nextDouble() * 0.12,
                                    visualRandom.nextGaussian() * 0.05
                            );
                        }
                        // Extends rather than shortens any shake already running, so overlapping
                        // impacts keep the camera shaking until the latest deadline.
                        shakeUntilMs = Math.max(shakeUntilMs, now + 1_100L);
                        // Each meteor gets its own phase, so consecutive impacts do not shake in
                        // step.
                        shakeSeed = seed + i * 31L;
                    }
                }
            }
        }

        private boolean isFinished(long now) {
            return now >= finishedAtMs;
        }
    }

    /**
     * Returns null unless the key holds an object with x, y and z; the callers treat null as "not
     * supplied".
     */
    private static class_243 vector(JsonObject payload, String key) {
        if (!payload.has(key) || !payload.get(key).isJsonObject()) {
            return null;
        }

        JsonObject obj = payload.getAsJsonObject(key);
        if (!obj.has("x") || !obj.has("y") || !obj.has("z")) {
            return null;
        }
        return new class_243(
                obj.get("x").getAsDouble(),
                obj.get("y").getAsDouble(),
                obj.get("z").getAsDouble()
        );
    }

    private static String string(JsonObject payload, String key) {
        // Missing and JSON-null values both become "", which callers treat as empty.
        return payload.has(key) && !payload.get(key).isJsonNull() ? payload.get(key).getAsString() : "";
    }

    private static long longValue(JsonObject payload, String key, long fallback) {
        return payload.has(key) && !payload.get(key).isJsonNull() ? payload.get(key).getAsLong() : fallback;
    }

    private static String clean(String uuid) {
        // String.valueOf turns a null into the text "null" instead of failing, and the result has
        // dashes removed and is lower case.
        return String.valueOf(uuid).replace("-", "").toLowerCase();
    }

    /**
     * Expects the 32-character form made by clean and reinserts dashes in the 8-4-4-4-12 layout;
     * any other length yields the all-zero UUID instead of throwing.
     */
    private static UUID parseUuid(String cleanUuid) {
        if (cleanUuid == null || cleanUuid.length() != 32) {
            return new UUID(0L, 0L);
        }
        return UUID.fromString(
                cleanUuid.substring(0, 8) + "-" +
                        cleanUuid.substring(8, 12) + "-" +
                        cleanUuid.substring(12, 16) + "-" +
                        cleanUuid.substring(16, 20) + "-" +
                        cleanUuid.substring(20)
        );
    }
}
