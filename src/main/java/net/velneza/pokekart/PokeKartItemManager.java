/*
 * Drives the local racer's side of a kart race on each client tick. While the match is running and
 * the player is racing, it reports position to the server at a throttled rate. It also detects
 * contact with item boxes, boost pads, hazards, recovery zones and other racers, and sends each
 * contact as an API request guarded by a pending flag or set. Server item events are handled once
 * each by id to trigger sounds and particles. A local roulette, a banana-spin yaw animation, ink
 * status effects and locally simulated straight shells give immediate feedback. All state is
 * static and shared between tick, tickPostProgress, onUseKey and the request callbacks;
 * clearRuntime resets it when the match ends or changes, and rendering code reads results through
 * the public accessors.
 */
package net.velneza.pokekart;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_7923;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/** Handles client-side inputs, shell simulation and item-related visual effects. */
public final class PokeKartItemManager {
    /**
     * Race state reports go out every 250 ms while the racer moves or turns and every 750 ms when
     * idle; both intervals are measured in server time in tick.
     */
    private static final long RACE_STATE_INTERVAL_MS = 250L;
    private static final long IDLE_RACE_STATE_INTERVAL_MS = 750L;
    /**
     * If a race state request has not answered within 3 s of monotonic time, tick clears the
     * pending flag and bumps the request id so the late reply can no longer clear a newer request.
     */
    private static final long RACE_STATE_WATCHDOG_MS = 3_000L;
    private static final long PROJECTILE_SYNC_INTERVAL_MS = 250L;
    /**
     * For 1.5 s after a hazard or projectile is created, its owner cannot be hit by it:
     * detectHazards and collidingRacer both skip the owner inside this window.
     */
    private static final long OWNER_ARMING_GRACE_MS = 1_500L;
    /**
     * Half-width and height of the box built around a banana in detectHazards, giving a footprint
     * about 0.825 blocks wide; other hazard types use 0.55 and 1.35.
     */
    private static final double BANANA_HITBOX_HALF_WIDTH = 0.41250000000000003D;
    private static final double BANANA_HITBOX_HEIGHT = 1.0125000000000002D;
    /**
     * Roulette length assumed when an ITEM_PICKUP event carries no reveal_at_ms; the reveal then
     * falls 1.8 s after the event's creation time.
     */
    private static final long ITEM_ROULETTE_DURATION_MS = 1_800L;
    /**
     * Shortest visual roll: beginRoulette ends the animation no earlier than now plus 650 ms, so
     * an item seen close to or after its reveal still shows a brief spin.
     */
    private static final long MIN_ROULETTE_CATCHUP_MS = 650L;
    /**
     * Squared limit of 64 blocks between two sweep samples; a larger jump, such as a warp, starts
     * a fresh sweep instead of sweeping across the gap.
     */
    private static final double MAX_ITEM_BOX_SWEEP_DISTANCE_SQUARED = 64.0D * 64.0D;
    /**
     * Order of the preview items; rouletteStep runs through the wheel twice, 24 steps for these 12
     * entries, and rouletteItemAt wraps any step into it.
     */
    private static final PokeKartItemType[] ITEM_ROULETTE_WHEEL = {
            PokeKartItemType.BANANA,
            PokeKartItemType.TRIPLE_BANANA,
            PokeKartItemType.GREEN_SHELL,
            PokeKartItemType.TRIPLE_GREEN_SHELL,
            PokeKartItemType.RED_SHELL,
            PokeKartItemType.MUSHROOM,
            PokeKartItemType.TRIPLE_MUSHROOM,
            PokeKartItemType.STAR,
            PokeKartItemType.BLUE_SHELL,
            PokeKartItemType.LIGHTNING,
            PokeKartItemType.BLOOPER,
            PokeKartItemType.ROCKET
    };
    /**
     * Blocks per second for locally simulated straight shells; with dt clamped to 0.01–0.1 s a
     * shell moves 0.3 to 3 blocks per tick.
     */
    private static final double GREEN_SHELL_SPEED = 30.0D;

    /**
     * Each flag is taken with compareAndSet before its request is sent and cleared in that
     * request's callback, so no new pickup, item use or race state report goes out while its flag
     * is held; endLocalRacerState and clearRuntime also clear them.
     */
    private static final AtomicBoolean PICKUP_PENDING = new AtomicBoolean(false);
    private static final AtomicBoolean USE_PENDING = new AtomicBoolean(false);
    private static final AtomicBoolean RACE_STATE_PENDING = new AtomicBoolean(false);
    /**
     * Each race state request gets a fresh number; only the callback whose number still equals
     * activeRaceStateRequest clears the pending flag.
     */
    private static final AtomicLong RACE_STATE_SEQUENCE = new AtomicLong();
    /**
     * Local simulations of the player's own straight shells by projectile id, created on first
     * sight in tickStraightShells and dropped once the server no longer lists the projectile.
     */
    private static final Map<String, GreenShellSimulation> GREEN_SHELLS = new HashMap<>();
    /**
     * Hazard ids and projectile ids whose hit report awaits a reply; they are skipped until the
     * callback removes them, so the same contact is not reported again before the answer.
     */
    private static final Set<String> PENDING_HAZARDS = new HashSet<>();
    private static final Set<String> PENDING_PROJECTILE_HITS = new HashSet<>();
    /**
     * Target uuid to the server time before which no further star or rocket hit on that racer is
     * reported; expired entries are purged at the start of each scan.
     */
    private static final Map<String, Long> STAR_HIT_COOLDOWN = new HashMap<>();
    private static final Map<String, Long> ROCKET_HIT_COOLDOWN = new HashMap<>();
    /**
     * Hazard id to the server time until which the server said this racer is immune to it.
     */
    private static final Map<String, Long> IGNORED_HAZARDS_UNTIL = new HashMap<>();
    /**
     * Boost pad indexes already triggered and still touched; a pad in this set is not triggered
     * again until the racer leaves it or its request fails or times out.
     */
    private static final Set<Integer> ACTIVE_PAD_CONTACTS = new HashSet<>();
    /**
     * Reused by every indexWorldPlayers call, which clears it first, so a returned map is only
     * valid until the next call.
     */
    private static final Map<String, class_742> WORLD_PLAYER_INDEX = new HashMap<>();

    /**
     * Id of the match whose runtime state is loaded; empty after clearRuntime, so the next running
     * match goes through beginMatch.
     */
    private static String matchId = "";
    private static long lastRaceStateMs;
    /**
     * Id and monotonic start time of the race state request currently counted as pending; the
     * start is reset to 0 when its reply arrives.
     */
    private static long activeRaceStateRequest;
    private static long raceStateRequestStartedAtMs;
    /**
     * Pose sent with the last race state report, used to choose between the moving and idle
     * intervals.
     */
    private static class_243 lastRaceStatePosition;
    private static float lastRaceStateYaw;
    private static String lastRaceStateDimension = "";
    /**
     * Highest event id already handled; processEvents ignores any event at or below it.
     */
    private static long lastProcessedEventId;
    /**
     * Item and time of the last hit on the local racer, used by applyLocalEffects when the
     * server's effects omit the spin type or start.
     */
    private static String latestHitType = "";
    private static long latestHitAtMs;
    /**
     * Start keys of the spin now animating and of the last one that finished; a spin whose key
     * matches either is not restarted, so a finished animation does not replay while the server
     * still reports the same spin.
     */
    private static long activeSpinEffectStartedAtMs;
    private static long completedSpinEffectStartedAtMs;
    /**
     * Current animation segment: start time, end time, angle at the segment start and angle
     * already applied to the view; a segment restarts from the applied angle when the server
     * extends the spin.
     */
    private static long bananaSpinSegmentStartedAtMs;
    private static long bananaSpinUntilMs;
    private static float bananaSpinSegmentStartDegrees;
    private static float bananaSpinAppliedDegrees;
    /**
     * Either +1 or -1; the spin targets 360 degrees times this value.
     */
    private static int bananaSpinDirection = 1;
    /**
     * Server times read by rendering code through the public accessors; blooperImpactAtMs is also
     * cleared when local ink ends.
     */
    private static long blooperImpactAtMs;
    private static long lightningWarningAtMs;
    private static long lightningStrikeAtMs;
    /**
     * End time of the roll the reveal sound belongs to, and whether that sound has played for it.
     */
    private static long trackedItemRevealAtMs;
    private static boolean itemRevealCuePlayed;
    /**
     * True while this class has applied the ink status effects, so removal only happens after it
     * added them.
     */
    private static boolean localInkEffectsActive;
    /**
     * Held item and server reveal time the roll was started for, plus the local start and end of
     * its animation.
     */
    private static String rouletteItemId = "";
    private static long rouletteSourceRevealAtMs;
    private static long rouletteVisualStartedAtMs;
    private static long rouletteVisualEndsAtMs;
    /**
     * Racing uuids of the match object they were built from; isRacer rebuilds them when
     * PokeKartState returns a different object.
     */
    private static PokeKartState.MatchData racerCacheMatch;
    private static Set<String> cachedRacerUuids = Set.of();
    /**
     * Recovery zone the racer is inside and was already warped from, and the server time before
     * which no further warp command is sent.
     */
    private static String activeRecoveryZoneId = "";
    private static long recoveryCommandCooldownUntilMs;
    /**
     * Map, dimension and block coordinates of the last slow-surface probe; the null map and reset
     * values force a fresh probe on the first call.
     */
    private static PokeKartState.MapData surfaceProbeMap;
    private static String surfaceProbeDimension = "";
    private static int surfaceProbeMinX = Integer.MIN_VALUE;
    private static int surfaceProbeMidX = Integer.MIN_VALUE;
    private static int surfaceProbeMaxX = Integer.MIN_VALUE;
    private static int surfaceProbeY = Integer.MIN_VALUE;
    private static int surfaceProbeMinZ = Integer.MIN_VALUE;
    private static int surfaceProbeMidZ = Integer.MIN_VALUE;
    private static int surfaceProbeMaxZ = Integer.MIN_VALUE;
    /**
     * Result of that probe, returned while the racer stays on the same blocks.
     */
    private static boolean cachedSlowSurface;
    /**
     * Previous frame position, dimension and match for the item box sweep; a mismatch in any of
     * them restarts the sweep.
     */
    private static class_243 itemBoxSweepPosition;
    private static String itemBoxSweepDimension = "";
    private static String itemBoxSweepMatchId = "";

    /**
     * Boost pad request in flight: its retry deadline (2.5 s after sending), pad index (-1 when
     * none) and nonce, reused when the same pad is retried.
     */
    private static long boostPadRequestDeadlineMs;
    private static int pendingBoostPadIndex = -1;
    private static String pendingBoostPadNonce = "";

    /**
     * Only static members; instances are never created.
     */
    private PokeKartItemManager() {
    }

    /** Synchronizes position, resolves approach events and drives local race effects. */
    public static void tick(class_310 client) {
        PokeKartState.MatchData match = PokeKartState.match();
        // Leaving the race clears speed, rocket and sound effects every tick; the full runtime
        // reset only happens when the match itself is gone or not RUNNING, so a missing player or
        // world alone keeps match state.
        if (client.field_1724 == null || client.field_1687 == null || match == null || !"RUNNING".equals(match.status)) {
            PokeKartMountSpeedController.clearRaceEffects();
            PokeKartRocketController.stop(client);
            PokeKartSoundController.stopAll(client);
            if (match == null || !"RUNNING".equals(match.status)) {
                clearRuntime();
            }
            return;
        }
        // A different match id means a new race: state is reset and existing events are marked as
        // seen.
        if (!match.id.equals(matchId)) {
            beginMatch(match);
        }
        long now = PokeKartState.serverNowMs();
        // Events go first so an ITEM_PICKUP starts the roll with its own reveal time;
        // syncRouletteSession then sees the same item and time and does not restart it.
        processEvents(client, match);
        syncRouletteSession(match, now);
        PokeKartSoundController.tick(client, match, now);
        tickItemRevealCue(client, match, now);
        // One player index per tick, shared by the three particle passes, which run for all racers
        // even when the local player is not racing.
        Map<String, class_742> visiblePlayers = indexWorldPlayers(client);
        spawnStarParticles(client, match, now, visiblePlayers);
        spawnRocketParticles(client, match, now, visiblePlayers);
        spawnStatusTrails(client, match, now, visiblePlayers);
        // Spectating or finished players keep the visuals above but drop every local racer effect
        // and pending flag.
        if (!"RACING".equals(match.playerStatus)) {
            endLocalRacerState(client);
            return;
        }

        String dimension = dimension(client);
        detectRecoveryZone(client, match, now, dimension);
        applyLocalEffects(client, match, now);
        // The watchdog uses the monotonic clock so a change in the server clock estimate cannot
        // trigger or suppress it; the send interval uses server time.
        long requestNow = VelneZaTime.monotonicMillis();
        // Example: a request sent at 10 000 ms monotonic and still pending at 13 000 ms is
        // abandoned; the new id makes its eventual reply leave the pending flag alone.
        if (RACE_STATE_PENDING.get() && requestNow - raceStateRequestStartedAtMs >= RACE_STATE_WATCHDOG_MS) {
            activeRaceStateRequest = RACE_STATE_SEQUENCE.incrementAndGet();
            RACE_STATE_PENDING.set(false);
        }
        class_243 position = client.field_1724.method_19538();
        float yaw = client.field_1724.method_36454();
        // Moving means more than 0.05 blocks (0.0025 squared), more than 1.5 degrees of yaw, or a
        // dimension change since the last report.
        boolean movedSinceLastState = lastRaceStatePosition == null
                || lastRaceStatePosition.method_1025(position) > 0.0025D
                || Math.abs(yaw - lastRaceStateYaw) > 1.5F
                || !dimension.equals(lastRaceStateDimension);
        long raceStateInterval = movedSinceLastState ? RACE_STATE_INTERVAL_MS : IDLE_RACE_STATE_INTERVAL_MS;
        // compareAndSet keeps a second report from starting while one is pending, even when the
        // interval has passed.
        if (now - lastRaceStateMs >= raceStateInterval && RACE_STATE_PENDING.compareAndSet(false, true)) {
            lastRaceStateMs = now;
            lastRaceStatePosition = position;
            lastRaceStateYaw = yaw;
            lastRaceStateDimension = dimension;
            long stateRequest = RACE_STATE_SEQUENCE.incrementAndGet();
            activeRaceStateRequest = stateRequest;
            raceStateRequestStartedAtMs = requestNow;
            // The ground point behind the mount goes with each report; it is null when
            // resolveDeployGround finds no ground.
            class_243 mapGround = resolveDeployGround(client);
            // Only the callback of the still-active request clears the flag; a reply from an
            // abandoned request changes nothing.
            PokeKartApiClient.raceState(position, mapGround, yaw, dimension, ignored -> {
                if (activeRaceStateRequest == stateRequest) {
                    raceStateRequestStartedAtMs = 0L;
                    RACE_STATE_PENDING.set(false);
                }
            });
        }
        // Contact checks follow the report; item boxes are not among them, since tickPostProgress
        // sweeps them per frame.
        detectBoostPads(client, match, now, dimension);
        detectHazards(client, match, dimension);
        tickStraightShells(client, match, now, dimension);
        detectStarCollisions(client, match, now, dimension);
        detectRocketCollisions(client, match, now, dimension);
    }

    /** Monitors item boxes with the frame movement, avoiding missed collection at high speed. */
    public static void tickPostProgress(class_310 client) {
        // Runs after movement and tests the segment from the last sampled position to the current
        // one, so a box passed between two samples is still collected.
        PokeKartState.MatchData match = PokeKartState.match();
        if (client == null || client.field_1724 == null || client.field_1687 == null || match == null
                || !"RUNNING".equals(match.status) || !"RACING".equals(match.playerStatus)) {
            clearItemBoxSweep();
            return;
        }
        String dimension = dimension(client);
        class_243 current = client.field_1724.method_19538();
        class_243 previous = itemBoxSweepPosition;
        // The previous sample is reused only for the same match and dimension and a jump of at
        // most 64 blocks.
        boolean continuousSweep = match.id.equals(itemBoxSweepMatchId)
                && dimension.equals(itemBoxSweepDimension)
                && previous != null
                && previous.method_1025(current) <= MAX_ITEM_BOX_SWEEP_DISTANCE_SQUARED;
        // Without a usable previous sample the segment shrinks to the current point, which
        // segmentSphereEntry treats as a stationary check.
        if (!continuousSweep) {
            previous = current;
        }
        // Stored before detection so the next frame sweeps from here whether or not a pickup
        // starts.
        itemBoxSweepPosition = current;
        itemBoxSweepDimension = dimension;
        itemBoxSweepMatchId = match.id;
        detectItemBoxes(client, match, PokeKartState.serverNowMs(), dimension, previous, current);
    }

    /**
     * Events already present when a match begins are marked handled so their sounds and effects
     * are not replayed; with no events the floor is 0.
     */
    private static void beginMatch(PokeKartState.MatchData match) {
        clearRuntime();
        matchId = match.id;
        lastProcessedEventId = match.itemEvents.stream().mapToLong(PokeKartState.ItemEvent::id).max().orElse(0L);
    }

    /**
     * Events are handled in list order and lastProcessedEventId takes each new id, so a later
     * entry with a lower id than one already seen is skipped.
     */
    private static void processEvents(class_310 client, PokeKartState.MatchData match) {
        String local = PokeKartState.localUuid();
        for (PokeKartState.ItemEvent event : match.itemEvents) {
            if (event.id() <= lastProcessedEventId) {
                continue;
            }
            lastProcessedEventId = event.id();
            PokeKartSoundController.processEvent(client, event, local);
            // Only the local player's own pickups start the roulette.
            if ("ITEM_PICKUP".equals(event.type()) && local.equals(event.targetUuid())) {
                // A missing item field gives an empty id, which beginRoulette ignores.
                String item = event.payload().has("item") ? event.payload().get("item").getAsString() : "";
                // Without reveal_at_ms the reveal is assumed 1.8 s after the event was created.
                long revealAt = event.payload().has("reveal_at_ms")
                        ? event.payload().get("reveal_at_ms").getAsLong()
                        : event.createdAtMs() + ITEM_ROULETTE_DURATION_MS;
                beginRoulette(item, revealAt, PokeKartState.serverNowMs());
            } else if ("ITEM_HIT".equals(event.type())) {
                String hitType = event.payload().has("item") ? event.payload().get("item").getAsString() : "";
                // Hit state is only recorded for the local target, but impact particles below are
                // drawn for a hit on any racer.
                if (local.equals(event.targetUuid())) {
                    latestHitType = hitType;
                    latestHitAtMs = event.createdAtMs();
                    if ("blooper".equals(latestHitType)) {
                        // The blooper overlay is timed from when the event is processed here, not
                        // from its creation time.
                        blooperImpactAtMs = PokeKartState.serverNowMs();
                    }
                }
                if ("blue_shell".equals(hitType)) {
                    spawnBlueShellImpact(client, event);
                } else if ("green_shell".equals(hitType) || "red_shell".equals(hitType)) {
                    spawnShellImpact(client, event, hitType);
                }
            } else if ("ITEM_BLOCKED".equals(event.type())) {
                spawnDefenseBlock(client, event);
            } else if ("EFFECT_CLEANSED".equals(event.type())) {
                String effect = event.payload().has("effect") ? event.payload().get("effect").getAsString() : "";
                if ("lightning".equals(effect)) {
                    spawnElectricBreak(client, event);
                }
            } else if ("BOOST_ACTIVE".equals(event.type())
                    && event.payload().has("cleared_ink")
                    && event.payload().get("cleared_ink").getAsBoolean()) {
                spawnInkCleanse(client, event);
            } else if ("LIGHTNING_WARNING".equals(event.type())) {
                lightningWarningAtMs = event.createdAtMs();
                // A warning without strike_at_ms assumes the strike 650 ms after the warning.
                lightningStrikeAtMs = event.payload().has("strike_at_ms")
                        ? event.payload().get("strike_at_ms").getAsLong()
                        : event.createdAtMs() + 650L;
            } else if ("LIGHTNING_STRIKE".equals(event.type())) {
                // Strike particles go on racers whose lightning effect is active, not at a
                // position from the event.
                spawnLightningStrike(client, match);
            }
        }
    }

    /**
     * Restarts the local visual roulette when the held item or its server reveal time changes.
     */
    private static void syncRouletteSession(PokeKartState.MatchData match, long now) {
        // With no held item the roulette state is dropped.
        if (match.heldItem.isBlank()) {
            clearRoulette();
            return;
        }
        // A held item with no reveal time (0 or less) counts as unchanged as long as it is the
        // same item.
        boolean sameItem = match.heldItem.equals(rouletteItemId)
                && (match.itemRevealAtMs <= 0L || match.itemRevealAtMs == rouletteSourceRevealAtMs);
        // A new roll only starts while the reveal is still ahead; an item whose reveal has passed
        // is shown directly.
        if (!sameItem && match.itemRevealAtMs > now) {
            beginRoulette(match.heldItem, match.itemRevealAtMs, now);
        }
    }

    private static void beginRoulette(String itemId, long revealAtMs, long now) {
        // Blank ids are ignored, and a repeat of the same item and reveal time keeps the running
        // animation instead of restarting it.
        if (itemId == null || itemId.isBlank()) {
            return;
        }
        if (itemId.equals(rouletteItemId) && revealAtMs == rouletteSourceRevealAtMs) {
            return;
        }
        rouletteItemId = itemId;
        rouletteSourceRevealAtMs = revealAtMs;
        rouletteVisualStartedAtMs = now;
        // Example: a reveal 200 ms away ends the roll at now + 650; a reveal 1 800 ms away ends it
        // at the reveal itself.
        rouletteVisualEndsAtMs = Math.max(revealAtMs, now + MIN_ROULETTE_CATCHUP_MS);
    }

    /**
     * Clearing the item id stops isRouletteRolling from reporting a roll.
     */
    private static void clearRoulette() {
        rouletteItemId = "";
        rouletteSourceRevealAtMs = 0L;
        rouletteVisualStartedAtMs = 0L;
        rouletteVisualEndsAtMs = 0L;
    }

    /**
     * Plays the reveal sound once when the roulette stops rolling.
     */
    private static void tickItemRevealCue(class_310 client, PokeKartState.MatchData match, long now) {
        // Without an item the cue is re-armed for the next roll.
        if (match.heldItem.isBlank()) {
            trackedItemRevealAtMs = 0L;
            itemRevealCuePlayed = false;
            return;
        }
        if (isRouletteRolling(match, now)) {
            // Each new roll end time re-arms the cue once, however many ticks the roll lasts.
            if (trackedItemRevealAtMs != rouletteVisualEndsAtMs) {
                trackedItemRevealAtMs = rouletteVisualEndsAtMs;
                itemRevealCuePlayed = false;
            }
            return;
        }
        // The cue plays on the first tick after the roll; an item that never rolled leaves the
        // tracked time at 0 and plays nothing.
        if (trackedItemRevealAtMs > 0L && !itemRevealCuePlayed) {
            itemRevealCuePlayed = true;
            PokeKartSoundController.playItemReveal(client);
        }
    }

    /**
     * Derives local speed, ink and spin effects from the server's effect end times; an effect
     * counts as active while its end time is after now.
     */
    private static void applyLocalEffects(class_310 client, PokeKartState.MatchData match, long now) {
        PokeKartState.Effects effects = match.effects;
        boolean star = effects.starUntilMs > now;
        boolean nitro = effects.boostUntilMs > now;
        // A pad boost does nothing while the racer is spinning, and star or rocket override
        // lightning slowdown.
        boolean padBoost = effects.padBoostUntilMs > now && effects.spinUntilMs <= now;
        boolean rocketBoost = effects.rocketUntilMs > now;
        boolean lightningSlow = effects.slowUntilMs > now && !star && !rocketBoost;
        // The slow surface only matters when no boost of any kind is active; the probe is skipped
        // otherwise.
        boolean grassSurface = !star && !rocketBoost && !nitro && !padBoost && isOnSlowSurface(client, match);
        // Arguments in order: any boost, lightning slow, slow surface, star or rocket, and rocket
        // alone.
        PokeKartMountSpeedController.updateRaceEffects(star || nitro || padBoost || rocketBoost, lightningSlow, grassSurface, star || rocketBoost, rocketBoost);
        PokeKartRocketController.tick(client, match, now);
        if (effects.inkUntilMs > now && !star && !rocketBoost) {
            // If the blooper hit was not seen, its impact time is estimated as 3 s before the ink
            // ends, floored at 0.
            if (blooperImpactAtMs <= 0L) {
                blooperImpactAtMs = Math.max(0L, effects.inkUntilMs - 3_000L);
            }
            // Both effects last 8 ticks and are reapplied every tick while ink lasts, so they
            // lapse shortly after it ends.
            client.field_1724.method_6092(new class_1293(class_1294.field_5919, 8, 0, false, false, false));
            client.field_1724.method_6092(new class_1293(class_1294.field_38092, 8, 1, false, false, false));
            localInkEffectsActive = true;
        } else if (localInkEffectsActive) {
            localInkEffectsActive = false;
            blooperImpactAtMs = 0L;
            client.field_1724.method_6016(class_1294.field_5919);
            client.field_1724.method_6016(class_1294.field_38092);
        }
        class_746 player = client.field_1724;
        // When the server's spin is over but the local animation still runs, the animation stops
        // at its current angle; otherwise tickBananaSpin finishes any segment whose end has
        // passed.
        if (effects.spinUntilMs <= now) {
            if (bananaSpinUntilMs > now) {
                resetBananaSpin();
                return;
            }
            tickBananaSpin(player, now);
            return;
        }

        tickBananaSpin(player, now);

        // The server's spin type wins; otherwise the type of the last local hit is used.
        String spinType = effects.spinType != null && !effects.spinType.isBlank() ? effects.spinType : latestHitType;
        // Assumed spin lengths when no start time is given: 3 s for a blue shell, 1.8 s for
        // lightning, 2 s otherwise.
        long fallbackDuration = "blue_shell".equals(spinType)
                ? 3_000L
                : "lightning".equals(spinType) ? 1_800L : 2_000L;
        // Example: spinUntil 10 000 with a blue shell and no start gives 7 000; a local hit
        // recorded at 7 200 moves the start to 7 200, while no recorded hit keeps 7 000.
        long startedAt = effects.spinStartedAtMs > 0L
                ? effects.spinStartedAtMs
                : Math.max(effects.spinUntilMs - fallbackDuration,
                latestHitAtMs > 0L ? latestHitAtMs : effects.spinUntilMs - fallbackDuration);
        // An unseen start key begins a new animation; the segment begins at the earlier of now and
        // the start, so a spin noticed late is already partly through.
        if (activeSpinEffectStartedAtMs != startedAt && completedSpinEffectStartedAtMs != startedAt) {
            activeSpinEffectStartedAtMs = startedAt;
            bananaSpinSegmentStartedAtMs = Math.min(now, startedAt);
            bananaSpinUntilMs = effects.spinUntilMs;
            bananaSpinSegmentStartDegrees = 0.0F;
            bananaSpinAppliedDegrees = 0.0F;
            bananaSpinDirection = effects.spinDirection == -1 ? -1 : 1;
        } else if (activeSpinEffectStartedAtMs == startedAt && effects.spinUntilMs != bananaSpinUntilMs) {
            // Preserves exactly the applied angle if the end is extended while the animation is running.
            tickBananaSpin(player, now);
            // On extension the new segment starts from the angle already applied and eases toward
            // the same 360 degree target over the longer time.
            bananaSpinSegmentStartedAtMs = now;
            bananaSpinSegmentStartDegrees = bananaSpinAppliedDegrees;
            bananaSpinUntilMs = effects.spinUntilMs;
        }
        // tickBananaSpin may run several times in one tick; each call applies only the difference
        // from bananaSpinAppliedDegrees, so the view is not turned twice.
        tickBananaSpin(player, now);
        if ("blue_shell".equals(spinType)) {
            // Stops the mount's horizontal movement while keeping its vertical velocity.
            class_1297 vehicle = player.method_5668();
            // Horizontal velocity is zeroed on the mount from method_5668 every tick of a blue
            // shell spin, holding the racer in place until the spin ends.
            class_243 velocity = vehicle.method_18798();
            vehicle.method_18800(0.0D, velocity.field_1351, 0.0D);
        }
    }

    /**
     * Reports whether the mount stands on one of the map's slow blocks, probing up to five columns
     * and three blocks deep, and caches the answer per block position.
     */
    private static boolean isOnSlowSurface(class_310 client, PokeKartState.MatchData match) {
        if (match.map == null || match.map.slowSurfaceBlocks.isEmpty() || client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        class_1297 anchor = client.field_1724.method_5668();
        if (anchor == null) {
            anchor = client.field_1724;
        }
        class_238 box = anchor.method_5829();
        // Corner samples sit 20% of the box size inside its edges, clamped to 0.05–0.28; a box 1.4
        // wide gets 0.28, one 0.6 wide gets 0.12.
        double insetX = Math.min(0.28D, Math.max(0.05D, box.method_17939() * 0.20D));
        double insetZ = Math.min(0.28D, Math.max(0.05D, box.method_17941() * 0.20D));
        double[] xs = {(box.field_1323 + box.field_1320) * 0.5D, box.field_1323 + insetX, box.field_1320 - insetX};
        double[] zs = {(box.field_1321 + box.field_1324) * 0.5D, box.field_1321 + insetZ, box.field_1324 - insetZ};
        // Index pairs into xs and zs: the center and the four inset corners; mixed center-edge
        // pairs are not sampled.
        int[][] unique = {{0, 0}, {1, 1}, {1, 2}, {2, 1}, {2, 2}};
        // Starts 0.04 below the box bottom, so the block under the feet is probed rather than the
        // space they occupy.
        int topY = (int) Math.floor(box.field_1322 - 0.04D);
        int midX = (int) Math.floor(xs[0]);
        int minX = (int) Math.floor(xs[1]);
        int maxX = (int) Math.floor(xs[2]);
        int midZ = (int) Math.floor(zs[0]);
        int minZ = (int) Math.floor(zs[1]);
        int maxZ = (int) Math.floor(zs[2]);
        String dimension = dimension(client);
        // The cached answer is reused while the map object, dimension and every sampled block
        // coordinate are unchanged.
        if (surfaceProbeMap == match.map
                && dimension.equals(surfaceProbeDimension)
                && surfaceProbeMinX == minX && surfaceProbeMidX == midX && surfaceProbeMaxX == maxX
                && surfaceProbeY == topY
                && surfaceProbeMinZ == minZ && surfaceProbeMidZ == midZ && surfaceProbeMaxZ == maxZ) {
            return cachedSlowSurface;
        }
        surfaceProbeMap = match.map;
        surfaceProbeDimension = dimension;
        surfaceProbeMinX = minX;
        surfaceProbeMidX = midX;
        surfaceProbeMaxX = maxX;
        surfaceProbeY = topY;
        surfaceProbeMinZ = minZ;
        surfaceProbeMidZ = midZ;
        surfaceProbeMaxZ = maxZ;
        // The cache key is stored before probing, so both an early true and the final false are
        // remembered.
        cachedSlowSurface = false;
        for (int[] sample : unique) {
            int x = (int) Math.floor(xs[sample[0]]);
            int z = (int) Math.floor(zs[sample[1]]);
            // Probe up to three blocks down, skipping air and blocks without collision.
            for (int depth = 0; depth <= 2; depth++) {
                class_2338 pos = new class_2338(x, topY - depth, z);
                class_2680 state = client.field_1687.method_8320(pos);
                if (state.method_26215() || state.method_26220(client.field_1687, pos).method_1110()) {
                    continue;
                }
                // The block's registry id as a string is compared with the map's slow surface ids.
                String id = class_7923.field_41175.method_10221(state.method_26204()).toString();
                if (match.map.slowSurfaceBlocks.contains(id)) {
                    cachedSlowSurface = true;
                    return true;
                }
                // The first solid block in a column decides it; a non-slow block stops that column
                // without looking deeper.
                break;
            }
        }
        return false;
    }

    /**
     * Sends the zone's warp command when the racer enters a recovery zone, once per zone entry and
     * not within 3 s of the last warp.
     */
    private static void detectRecoveryZone(class_310 client, PokeKartState.MatchData match, long now, String dimension) {
        // The field_3944 handler sends the command below, so nothing happens without it.
        if (match.map == null || match.map.recoveryZones.isEmpty() || client.field_1724 == null || client.field_1724.field_3944 == null) {
            activeRecoveryZoneId = "";
            return;
        }
        class_1297 anchor = client.field_1724.method_5668();
        if (anchor == null) {
            anchor = client.field_1724;
        }
        class_238 position = anchor.method_5829();
        PokeKartState.RecoveryZone current = null;
        for (PokeKartState.RecoveryZone zone : match.map.recoveryZones) {
            // The first zone in list order that overlaps the mount's box in the same dimension is
            // chosen.
            if (sameDimension(zone.dimension(), dimension) && position.method_994(zone.box())) {
                current = zone;
                break;
            }
        }
        // Leaving all zones clears the active id so the same zone can trigger again on the next
        // entry.
        if (current == null) {
            activeRecoveryZoneId = "";
            return;
        }
        // Staying in the same zone, or being inside the cooldown, sends nothing more.
        if (current.id().equals(activeRecoveryZoneId) || now < recoveryCommandCooldownUntilMs) {
            return;
        }
        String warpName = current.warpName() == null ? "" : current.warpName().trim();
        // A malformed config must neither block the game nor send an arbitrary command.
        // We therefore silently ignore an invalid name without displacing the player.
        if (!warpName.matches("[A-Za-z0-9_-]{1,64}")) {
            return;
        }
        // The zone is marked active only after its name passed the check, so an invalid name is
        // checked again on every tick.
        activeRecoveryZoneId = current.id();
        recoveryCommandCooldownUntilMs = now + 3_000L;
        PokeKartManager.playRecoveryCue(match.id, current.id(), now);
        PokeKartManager.prepareRecoveryWarp(client.field_1724);
        PokeKartRocketController.stop(client);
        // By now the warp name holds only 1–64 letters, digits, underscores or hyphens.
        client.field_1724.field_3944.method_45730("warp " + warpName);
        client.field_1724.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                "§6[PokeKart] Sortie de piste — récupération...",
                "§6[PokeKart] Out of bounds — recovering...")), true);
    }

    /**
     * Moves the spin animation to its angle at now and turns view and mount by the change since
     * the last call.
     */
    private static void tickBananaSpin(class_746 player, long now) {
        if (bananaSpinUntilMs <= 0L) {
            return;
        }
        // Example: a 2 000 ms segment from 0 degrees gives progress 0.25 at 500 ms, eased 0.125,
        // so 45 degrees; at 1 500 ms eased is 0.875, so 315 degrees.
        long duration = Math.max(1L, bananaSpinUntilMs - bananaSpinSegmentStartedAtMs);
        float progress = Math.max(0.0F, Math.min(1.0F, (float) (now - bananaSpinSegmentStartedAtMs) / duration));
        // Quadratic ease-in-out.
        float eased = progress < 0.5F ? 2.0F * progress * progress : 1.0F - (float) Math.pow(-2.0F * progress + 2.0F, 2.0D) / 2.0F;
        float targetDegrees = 360.0F * bananaSpinDirection;
        float desiredDegrees = bananaSpinSegmentStartDegrees + (targetDegrees - bananaSpinSegmentStartDegrees) * eased;
        float deltaDegrees = desiredDegrees - bananaSpinAppliedDegrees;
        // Tiny deltas are not applied, but the applied angle still tracks the target.
        if (Math.abs(deltaDegrees) > 0.001F) {
            turnVehicleAndView(player, deltaDegrees);
        }
        bananaSpinAppliedDegrees = desiredDegrees;
        // Reaching the end resets the segment and records the spin as completed.
        if (progress >= 1.0F) {
            resetBananaSpin();
        }
    }

    /**
     * Copies the running spin's key into completedSpinEffectStartedAtMs before clearing, which
     * blocks a restart of that same spin.
     */
    private static void resetBananaSpin() {
        if (activeSpinEffectStartedAtMs > 0L) {
            completedSpinEffectStartedAtMs = activeSpinEffectStartedAtMs;
        }
        activeSpinEffectStartedAtMs = 0L;
        bananaSpinSegmentStartedAtMs = 0L;
        bananaSpinUntilMs = 0L;
        bananaSpinSegmentStartDegrees = 0.0F;
        bananaSpinAppliedDegrees = 0.0F;
        bananaSpinDirection = 1;
    }

    /**
     * Drops all per-racer state once the local player is no longer racing; the item box sweep is
     * cleared separately by tickPostProgress.
     */
    private static void endLocalRacerState(class_310 client) {
        PICKUP_PENDING.set(false);
        USE_PENDING.set(false);
        RACE_STATE_PENDING.set(false);
        PENDING_HAZARDS.clear();
        PENDING_PROJECTILE_HITS.clear();
        PokeKartMountSpeedController.clearRaceEffects();
        PokeKartRocketController.stop(client);
        resetBananaSpin();
        if (client.field_1724 != null) {
            client.field_1724.method_6016(class_1294.field_5919);
            client.field_1724.method_6016(class_1294.field_38092);
        }
        localInkEffectsActive = false;
        blooperImpactAtMs = 0L;
        clearRoulette();
    }

    /**
     * Adds the degrees to the player's yaw, copies the result through method_5847, and turns the
     * mount by the same amount when the player rides something.
     */
    private static void turnVehicleAndView(class_746 player, float degrees) {
        player.method_36456(player.method_36454() + degrees);
        player.method_5847(player.method_36454());
        class_1297 vehicle = player.method_5668();
        if (vehicle != player) {
            vehicle.method_36456(vehicle.method_36454() + degrees);
        }
    }

    private static void detectItemBoxes(class_310 client, PokeKartState.MatchData match, long now, String dimension,
            class_243 from, class_243 to) {
        // Skipped while a pickup request is in flight or an item is already held.
        if (PICKUP_PENDING.get() || !match.heldItem.isBlank()) {
            return;
        }
        ItemBoxSweepHit hit = null;
        for (PokeKartState.ItemBox box : match.itemBoxes) {
            // A box counts when it is available or its respawn time has passed, even before the
            // server marks it available again.
            if (!sameDimension(box.dimension(), dimension) || (!box.available() && now < box.respawnAtMs())) {
                continue;
            }
            // Pickup radius is the box radius plus 0.55, never below 1.30.
            double radius = Math.max(1.30D, box.radius() + 0.55D);
            double progress = segmentSphereEntry(from, to, box.position(), radius);
            // Among all boxes reached, the one entered earliest along the path wins.
            if (progress >= 0.0D && (hit == null || progress < hit.progress())) {
                // The contact point is interpolated along the segment at the entry fraction.
                hit = new ItemBoxSweepHit(box, from.method_35590(to, progress), progress);
            }
        }
        // The flag is taken only when there is a hit, and a hit found while it is held is dropped.
        if (hit == null || !PICKUP_PENDING.compareAndSet(false, true)) {
            return;
        }
        PokeKartState.ItemBox box = hit.box();
        class_243 contact = hit.contact();
        String nonce = nonce("box" + box.index());
        VelneZaDiagnostics.debug("[PokeKart] Item box swept index={} progress={} contact={}",
                box.index(), hit.progress(), contact);
        // The current position and the entry contact point are both sent; the flag is released
        // whatever the reply, and state is applied only on success.
        PokeKartApiClient.pickupItemBox(box.index(), nonce, to, contact, client.field_1724.method_36454(), dimension, json -> {
            PICKUP_PENDING.set(false);
            if (json != null && json.has("success") && json.get("success").getAsBoolean()) {
                PokeKartState.update(json);
            }
        });
    }

    /**
     * A candidate box with its entry point and its fraction along the sweep.
     */
    private record ItemBoxSweepHit(PokeKartState.ItemBox box, class_243 contact, double progress) {
    }

    /**
     * Returns the fraction in 0..1 where the segment first enters the sphere, 0 when it starts
     * inside, or -1 for no entry, null input or a negative or non-finite radius.
     */
    static double segmentSphereEntry(class_243 from, class_243 to, class_243 center, double radius) {
        if (from == null || to == null || center == null || !Double.isFinite(radius) || radius < 0.0D) {
            return -1.0D;
        }
        class_243 segment = to.method_1020(from);
        class_243 originToCenter = from.method_1020(center);
        double radiusSquared = radius * radius;
        // Starting inside counts as immediate entry, which also covers a zero-length segment at
        // the current point.
        if (originToCenter.method_1027() <= radiusSquared) {
            return 0.0D;
        }
        double a = segment.method_1027();
        // A segment without movement outside the sphere never enters it.
        if (a < 1.0E-12D) {
            return -1.0D;
        }
        // Solves |originToCenter + t·segment|² = r² with the halved linear term. Example: from
        // (0,0,0) to (10,0,0), center (5,0,0), r 1: a 100, b −50, c 24, discriminant 100, entry
        // (50 − 10)/100 = 0.4, the point x = 4.
        double b = originToCenter.method_1026(segment);
        double c = originToCenter.method_1027() - radiusSquared;
        double discriminant = b * b - a * c;
        if (discriminant < 0.0D) {
            return -1.0D;
        }
        double entry = (-b - Math.sqrt(discriminant)) / a;
        // An entry beyond the end of the segment, or behind its start, is not a hit in this step.
        return entry >= 0.0D && entry <= 1.0D ? entry : -1.0D;
    }

    /**
     * Triggers a boost pad when the racer enters it, with one request in flight and a retry while
     * the racer still stands on the pad.
     */
    private static void detectBoostPads(class_310 client, PokeKartState.MatchData match, long now,
            String dimension) {
        // A map without pads drops all pad state.
        if (match.map == null || match.map.boostPads.isEmpty()) {
            ACTIVE_PAD_CONTACTS.clear();
            pendingBoostPadIndex = -1;
            pendingBoostPadNonce = "";
            boostPadRequestDeadlineMs = 0L;
            return;
        }

        class_1297 anchor = client.field_1724.method_5668();
        if (anchor == null) {
            anchor = client.field_1724;
        }
        class_243 playerPosition = anchor.method_19538();
        Set<Integer> currentContacts = new HashSet<>();
        PokeKartState.BoostPad candidate = null;
        for (PokeKartState.BoostPad pad : match.map.boostPads) {
            if (!sameDimension(pad.dimension(), dimension) || !insideBoostPad(pad, playerPosition)) {
                continue;
            }
            currentContacts.add(pad.index());
            // A newly entered pad has priority; a pad already present at the start must be left first.
            if (!ACTIVE_PAD_CONTACTS.contains(pad.index()) && candidate == null) {
                candidate = pad;
            }
        }

        // Forget contacts with pads that are no longer touched.
        ACTIVE_PAD_CONTACTS.retainAll(currentContacts);
        // A request with no reply after 2.5 s is abandoned: the pad leaves the contact set and, if
        // still touched, is retried as the candidate with its old nonce; otherwise the pending pad
        // is forgotten.
        if (pendingBoostPadIndex >= 0 && now >= boostPadRequestDeadlineMs) {
            ACTIVE_PAD_CONTACTS.remove(pendingBoostPadIndex);
            boolean pendingPadStillCollides = false;
            for (PokeKartState.BoostPad pad : match.map.boostPads) {
                if (pad.index() == pendingBoostPadIndex) {
                    pendingPadStillCollides = currentContacts.contains(pendingBoostPadIndex);
                    if (pendingPadStillCollides) {
                        candidate = pad;
                    }
                    break;
                }
            }
            if (!pendingPadStillCollides) {
                pendingBoostPadIndex = -1;
                pendingBoostPadNonce = "";
            }
            boostPadRequestDeadlineMs = 0L;
        }
        // While a request's deadline lies ahead, no new pad is triggered.
        if (candidate == null || now < boostPadRequestDeadlineMs) {
            return;
        }
        ACTIVE_PAD_CONTACTS.add(candidate.index());
        // The pad is marked triggered before the reply so it does not fire again on following
        // ticks.
        boostPadRequestDeadlineMs = now + 2_500L;
        int padIndex = candidate.index();
        // A retry of the same pad reuses the pending nonce; any other pad gets a new one.
        String nonce = pendingBoostPadIndex == padIndex && !pendingBoostPadNonce.isBlank()
                ? pendingBoostPadNonce
                : nonce("pad" + padIndex);
        pendingBoostPadIndex = padIndex;
        pendingBoostPadNonce = nonce;
        PokeKartApiClient.hitBoostPad(padIndex, nonce, client.field_1724.method_19538(), client.field_1724.method_36454(), dimension, json -> {
            // A reply for a nonce that is no longer pending, such as one replaced by another
            // request, changes nothing.
            if (!nonce.equals(pendingBoostPadNonce)) {
                return;
            }
            boostPadRequestDeadlineMs = 0L;
            pendingBoostPadIndex = -1;
            pendingBoostPadNonce = "";
            if (json != null && json.has("success") && json.get("success").getAsBoolean()) {
                PokeKartState.update(json);
            } else {
                // A failed or refused request must not leave the pad permanently unavailable locally.
                ACTIVE_PAD_CONTACTS.remove(padIndex);
            }
        });
    }

    /**
     * Tests whether the position lies in the pad's rotated rectangle, with 0.30 blocks of slack
     * sideways and 0.40 lengthwise.
     */
    private static boolean insideBoostPad(PokeKartState.BoostPad pad, class_243 playerPosition) {
        // Ignore pads more than four blocks above or below the racer.
        if (Math.abs(playerPosition.field_1351 - pad.position().field_1351) > 4.0D) {
            return false;
        }
        double yaw = Math.toRadians(pad.yawDeg());
        double dx = playerPosition.field_1352 - pad.position().field_1352;
        double dz = playerPosition.field_1350 - pad.position().field_1350;
        // Project onto the pad's side and forward axes (Minecraft yaw convention).
        double side = dx * Math.cos(yaw) + dz * Math.sin(yaw);
        // Example: at yaw 0 the side axis is x and the forward axis is z, so a pad 2 wide and 4
        // long accepts |dx| ≤ 1.3 and |dz| ≤ 2.4.
        double forward = -dx * Math.sin(yaw) + dz * Math.cos(yaw);
        return Math.abs(side) <= pad.width() * 0.5D + 0.30D && Math.abs(forward) <= pad.length() * 0.5D + 0.40D;
    }

    /** Handles the item use key and reports whether the reserved race key was consumed. */
    public static boolean onUseKey() {
        // Outside a running race the key is not consumed and false is returned; past this check
        // the method returns true even when nothing is sent.
        PokeKartState.MatchData match = PokeKartState.match();
        if (match == null || !"RUNNING".equals(match.status) || !"RACING".equals(match.playerStatus)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        // With no player or world, or with field_1755 set, the key is swallowed without action.
        if (client.field_1724 == null || client.field_1687 == null || client.field_1755 != null) {
            return true;
        }
        long now = PokeKartState.serverNowMs();
        if (match.heldItem.isBlank()) {
            client.field_1724.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                    "§7[PokeKart] Aucun objet.", "§7[PokeKart] No item.")), true);
            return true;
        }
        if (isRouletteRolling(match, now)) {
            // The input stays consumed while the roulette is rolling.
            client.field_1724.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                    "§e[PokeKart] Roulette en cours…", "§e[PokeKart] Item roll in progress…")), true);
            return true;
        }
        // A press while a use request is in flight is swallowed.
        if (!USE_PENDING.compareAndSet(false, true)) {
            return true;
        }
        class_243 deployed = null;
        // Bananas need a ground point behind the mount; without one the flag is released and
        // nothing is sent.
        if ("banana".equals(match.heldItem) || "triple_banana".equals(match.heldItem)) {
            deployed = resolveDeployGround(client);
            if (deployed == null) {
                USE_PENDING.set(false);
                client.field_1724.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                        "§c[PokeKart] Aucune surface valide derrière la monture.",
                        "§c[PokeKart] No valid surface behind the mount.")), true);
                return true;
            }
        }
        // Only shells can be fired backward, and only while a back input is held at the moment of
        // use.
        boolean backShellAttempt = "green_shell".equals(match.heldItem)
                || "triple_green_shell".equals(match.heldItem)
                || "red_shell".equals(match.heldItem);
        boolean fireBackward = backShellAttempt && isBackInputPressed(client);
        PokeKartApiClient.useItem(nonce("use"), client.field_1724.method_19538(), deployed, client.field_1724.method_36454(),
                dimension(client), fireBackward, json -> {
                    // The flag is released on every reply; success applies the returned state,
                    // failure shows a message if the player still exists.
                    USE_PENDING.set(false);
                    if (json != null && json.has("success") && json.get("success").getAsBoolean()) {
                        PokeKartState.update(json);
                    } else if (client.field_1724 != null) {
                        client.field_1724.method_7353(class_2561.method_43470(PokeKartI18n.tr(
                                "§c[PokeKart] Objet indisponible.",
                                "§c[PokeKart] Item unavailable.")), true);
                    }
                });
        return true;
    }

    /**
     * Checks the configured back keybinding, then the raw S and down-arrow keys.
     */
    private static boolean isBackInputPressed(class_310 client) {
        if (client.field_1690.field_1881.method_1434()) {
            return true;
        }
        // glfwGetKey reads the raw key state of the game window, apart from the keybinding checked
        // above.
        long window = client.method_22683().method_4490();
        return GLFW.glfwGetKey(window, GLFW.GLFW_KEY_S) == GLFW.GLFW_PRESS
                || GLFW.glfwGetKey(window, GLFW.GLFW_KEY_DOWN) == GLFW.GLFW_PRESS;
    }

    /**
     * Reports a hit for each nearby hazard whose box overlaps the racer's hitbox, with one pending
     * report per hazard.
     */
    private static void detectHazards(class_310 client, PokeKartState.MatchData match, String dimension) {
        class_243 position = client.field_1724.method_19538();
        class_1297 body = client.field_1724.method_5668();
        if (body == null) {
            body = client.field_1724;
        }
        // The mount's box grown by 0.30 blocks on every side.
        class_238 hitbox = body.method_5829().method_1014(0.30D);
        String local = PokeKartState.localUuid();
        long now = PokeKartState.serverNowMs();
        for (PokeKartState.Hazard hazard : match.hazards) {
            // Skipped: pending reports, other dimensions, hazards under server immunity, the
            // owner's own hazards during the arming grace, and anything more than 4 blocks away
            // (16 squared).
            if (PENDING_HAZARDS.contains(hazard.id())
                    || !sameDimension(hazard.dimension(), dimension)
                    || IGNORED_HAZARDS_UNTIL.getOrDefault(hazard.id(), 0L) > now
                    || (local.equals(hazard.ownerUuid()) && now - hazard.createdAtMs() < OWNER_ARMING_GRACE_MS)
                    || hazard.position().method_1025(position) > 16.0D) {
                continue;
            }
            boolean banana = "banana".equals(hazard.type());
            // Bananas use the tighter box; other hazards get a box 1.1 wide and 1.35 tall, both
            // rising from the hazard's position.
            double bananaHalfWidth = banana ? BANANA_HITBOX_HALF_WIDTH : 0.55D;
            double bananaHeight = banana ? BANANA_HITBOX_HEIGHT : 1.35D;
            class_238 hazardBox = new class_238(hazard.position().field_1352 - bananaHalfWidth, hazard.position().field_1351,
                    hazard.position().field_1350 - bananaHalfWidth, hazard.position().field_1352 + bananaHalfWidth,
                    hazard.position().field_1351 + bananaHeight, hazard.position().field_1350 + bananaHalfWidth);
            if (!hitbox.method_994(hazardBox)) {
                continue;
            }
            // The id stays pending until the reply, so the overlap is not reported again each
            // tick.
            PENDING_HAZARDS.add(hazard.id());
            PokeKartApiClient.reportHazardHit(hazard.id(), position, dimension, json -> {
                PENDING_HAZARDS.remove(hazard.id());
                if (json != null && json.has("success") && json.get("success").getAsBoolean()) {
                    if (json.has("hazard_ignored") && json.get("hazard_ignored").getAsBoolean()) {
                        // Immunity lasts until immune_until_ms, or 750 ms when absent, and never
                        // less than 750 ms from now.
                        long until = json.has("immune_until_ms")
                                ? json.get("immune_until_ms").getAsLong()
                                : PokeKartState.serverNowMs() + 750L;
                        IGNORED_HAZARDS_UNTIL.put(hazard.id(), Math.max(until, PokeKartState.serverNowMs() + 750L));
                    }
                    PokeKartState.update(json);
                }
            });
        }
    }

    /**
     * Finds a point on solid ground behind the mount for placing a banana, or null when no ground
     * is found.
     */
    private static class_243 resolveDeployGround(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) {
            return null;
        }
        class_1297 anchor = client.field_1724.method_5668();
        if (anchor == null) {
            anchor = client.field_1724;
        }
        class_238 box = anchor.method_5829();
        double yaw = Math.toRadians(anchor.method_36454());
        // Forward unit vector for the yaw: yaw 0 faces +z, yaw 90 faces -x.
        class_243 forward = new class_243(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        // Example: a box 1.4 wide gives an offset of 0.7 + 1.15 = 1.85 blocks behind the mount's
        // center.
        double offset = Math.max(box.method_17939(), box.method_17941()) * 0.50D + 1.15D;
        class_243 center = new class_243(anchor.method_23317(), box.field_1322, anchor.method_23321()).method_1020(forward.method_1021(offset));
        // Cast a ray straight down through the point behind the mount to find solid ground.
        class_243 from = new class_243(center.field_1352, box.field_1325 + 2.0D, center.field_1350);
        // The ray runs from 2 blocks above the box top to 7 below its bottom, with the player as
        // its context entity.
        class_243 to = new class_243(center.field_1352, box.field_1322 - 7.0D, center.field_1350);
        class_3965 hit = client.field_1687.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, client.field_1724));
        // Any result that is not a block hit means no ground.
        if (hit.method_17783() != class_239.class_240.field_1332) {
            return null;
        }
        class_243 ground = hit.method_17784();
        // Reject ground below the bottom of the world.
        if (!Double.isFinite(ground.field_1351) || ground.field_1351 < client.field_1687.method_31607() - 1) {
            return null;
        }
        // The drop point keeps the behind-the-mount x and z and sits 0.02 above the hit surface.
        return new class_243(center.field_1352, ground.field_1351 + 0.02D, center.field_1350);
    }

    private static void tickStraightShells(class_310 client, PokeKartState.MatchData match, long now,
            String dimension) {
        // Simulates only the local player's green shells and untargeted red shells, then drops
        // simulations for projectiles the server no longer lists.
        String local = PokeKartState.localUuid();
        Set<String> active = new HashSet<>();
        for (PokeKartState.Projectile projectile : match.projectiles) {
            boolean green = "green_shell".equals(projectile.type());
            boolean straightRed = "red_shell".equals(projectile.type()) && projectile.targetUuid().isBlank();
            if (!green && !straightRed || !local.equals(projectile.ownerUuid()) || !sameDimension(projectile.dimension(), dimension)) {
                continue;
            }
            active.add(projectile.id());
            // A simulation starts at the server position with the direction flattened to
            // horizontal; later server positions do not move an existing simulation.
            GreenShellSimulation simulation = GREEN_SHELLS.computeIfAbsent(projectile.id(),
                    ignored -> new GreenShellSimulation(projectile.position(),
                            horizontal(projectile.direction()), now));
            simulation.tick(client, match, projectile, now, dimension);
        }
        // Pruning keeps GREEN_SHELLS limited to projectiles seen in this tick's list.
        Iterator<Map.Entry<String, GreenShellSimulation>> iterator = GREEN_SHELLS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (!active.contains(iterator.next().getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * Local flight state of one straight shell: position, unit horizontal direction, last tick and
     * sync times, whether a sync awaits its reply and whether a bounce still needs reporting.
     */
    private static final class GreenShellSimulation {
        private class_243 position;
        private class_243 direction;
        private long lastTickMs;
        private long lastSyncMs;
        private boolean syncPending;
        private boolean pendingBounce;

        private GreenShellSimulation(class_243 position, class_243 direction, long now) {
            this.position = position;
            // A direction shorter than 0.1 falls back to +z; otherwise it is normalized.
            this.direction = direction.method_1027() < 0.01D ? new class_243(0.0D, 0.0D, 1.0D) : direction.method_1029();
            this.lastTickMs = now;
        }

        private void tick(class_310 client, PokeKartState.MatchData match, PokeKartState.Projectile projectile,
                long now, String dimension) {
            // Stop simulating while a hit report for this projectile is pending.
            if (PENDING_PROJECTILE_HITS.contains(projectile.id())) {
                return;
            }
            // Example: 50 ms since the last tick gives dt 0.05 and a 1.5 block step; a 500 ms
            // stall is clamped to 0.1, so 3 blocks.
            double dt = Math.min(0.1D, Math.max(0.01D, (now - lastTickMs) / 1000.0D));
            lastTickMs = now;
            class_243 before = position;
            class_243 proposed = position.method_1019(direction.method_1021(GREEN_SHELL_SPEED * dt));
            class_3965 hit = raycast(client, position, proposed);
            boolean bounced = false;
            // A block on the path first tries a step up of 1.05 blocks.
            if (hit.method_17783() == class_239.class_240.field_1332) {
                // Step up when the way is clear one block higher; otherwise bounce off the wall.
                class_243 aboveStart = position.method_1031(0.0D, 1.05D, 0.0D);
                class_243 aboveEnd = proposed.method_1031(0.0D, 1.05D, 0.0D);
                class_3965 above = raycast(client, aboveStart, aboveEnd);
                if (above.method_17783() == class_239.class_240.field_1333) {
                    // Stepping up places the shell 1.36 above the hit block's y, or keeps its own
                    // y if that is higher.
                    double surfaceY = hit.method_17777().method_10264() + 1.36D;
                    proposed = new class_243(proposed.field_1352, Math.max(proposed.field_1351, surfaceY), proposed.field_1350);
                } else {
                    // Otherwise the direction is reflected on the hit face and the step is
                    // recomputed from the old position.
                    class_2350 face = hit.method_17780();
                    direction = reflected(direction, face);
                    proposed = position.method_1019(direction.method_1021(GREEN_SHELL_SPEED * dt));
                    bounced = true;
                }
            }
            // The final position is pulled toward the ground below it before collisions are
            // checked.
            position = followGround(client, proposed);
            // Sweep between the two samples so that small hazards are not skipped.
            String obstacleId = collidingHazard(match, before, position, dimension);
            // A banana hit is checked before racers and ends this tick; the simulation then pauses
            // until the report's reply.
            if (!obstacleId.isBlank()) {
                PENDING_PROJECTILE_HITS.add(projectile.id());
                PokeKartApiClient.reportProjectileHazardHit(projectile.id(), obstacleId,
                        position, direction, dimension, ignored -> PENDING_PROJECTILE_HITS.remove(projectile.id()));
                return;
            }
            // A racer hit is sent as a HIT update carrying that racer's uuid, and the simulation
            // pauses the same way.
            String impactedUuid = collidingRacer(client, projectile, before, position, now);
            if (!impactedUuid.isBlank()) {
                PENDING_PROJECTILE_HITS.add(projectile.id());
                PokeKartApiClient.updateProjectile(projectile.id(), "HIT", position, direction,
                        impactedUuid, dimension, ignored -> PENDING_PROJECTILE_HITS.remove(projectile.id()));
                return;
            }
            // A bounce stays flagged until a sync can be sent, so it is reported as BOUNCE even
            // when it happened while a MOVE sync was pending.
            if (bounced) {
                pendingBounce = true;
            }
            // One sync at a time: a bounce is sent at the next chance, otherwise a MOVE goes out
            // every 250 ms.
            if (!syncPending && (pendingBounce || now - lastSyncMs >= PROJECTILE_SYNC_INTERVAL_MS)) {
                lastSyncMs = now;
                String action = pendingBounce ? "BOUNCE" : "MOVE";
                pendingBounce = false;
                syncPending = true;
                PokeKartApiClient.updateProjectile(projectile.id(), action, position, direction,
                        "", dimension, ignored -> syncPending = false);
            }
        }

        /**
         * Returns the id of the first banana in the same dimension that the shell's step touches,
         * or an empty string.
         */
        private String collidingHazard(PokeKartState.MatchData match, class_243 before, class_243 after, String dimension) {
            for (PokeKartState.Hazard hazard : match.hazards) {
                if (!"banana".equals(hazard.type()) || !sameDimension(hazard.dimension(), dimension)) {
                    continue;
                }
                class_243 center = hazard.position();
                // Enlarged banana hitbox for shell collisions.
                class_238 obstacle = new class_238(center.field_1352 - 0.65D, center.field_1351 - 0.20D, center.field_1350 - 0.65D,
                        center.field_1352 + 0.65D, center.field_1351 + 1.65D, center.field_1350 + 0.65D);
                // A hit is either the end point inside the box or the segment from before to after
                // crossing it.
                if (obstacle.method_1006(after) || obstacle.method_992(before, after).isPresent()) {
                    return hazard.id();
                }
            }
            return "";
        }
    }

    /**
     * Block raycast between two points with the local player as the context entity; shared by the
     * shell and ground probes.
     */
    private static class_3965 raycast(class_310 client, class_243 from, class_243 to) {
        return client.field_1687.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, client.field_1724));
    }

    /**
     * Pulls a shell toward 0.36 above the ground found between 1.8 above and 2.5 below it; with no
     * ground the position is unchanged.
     */
    private static class_243 followGround(class_310 client, class_243 proposed) {
        // Keep the shell hovering slightly above the ground below it.
        class_243 from = proposed.method_1031(0.0D, 1.8D, 0.0D);
        class_243 to = proposed.method_1031(0.0D, -2.5D, 0.0D);
        class_3965 ground = raycast(client, from, to);
        if (ground.method_17783() != class_239.class_240.field_1332) {
            return proposed;
        }
        double groundY = ground.method_17784().field_1351 + 0.36D;
        // Example: ground putting the hover height 1.0 higher moves the shell up 0.45; 1.0 lower
        // moves it down 0.35.
        double delta = groundY - proposed.field_1351;
        // Limit the vertical correction per tick.
        return new class_243(proposed.field_1352, proposed.field_1351 + Math.max(-0.35D, Math.min(0.45D, delta)), proposed.field_1350);
    }

    /**
     * Keeps the direction horizontal and unit length: the first axis case negates x, the second
     * negates z, and any other face reverses both.
     */
    private static class_243 reflected(class_243 direction, class_2350 face) {
        if (face.method_10166() == class_2350.class_2351.field_11048) {
            return new class_243(-direction.field_1352, 0.0D, direction.field_1350).method_1029();
        }
        if (face.method_10166() == class_2350.class_2351.field_11051) {
            return new class_243(direction.field_1352, 0.0D, -direction.field_1350).method_1029();
        }
        return new class_243(-direction.field_1352, 0.0D, -direction.field_1350).method_1029();
    }

    /**
     * Returns the normalized uuid of the first racing player whose grown hitbox the shell's step
     * touches, or an empty string.
     */
    private static String collidingRacer(class_310 client, PokeKartState.Projectile projectile, class_243 before,
            class_243 after, long now) {
        for (class_742 player : client.field_1687.method_18456()) {
            String uuid = normalize(player.method_5845());
            // The owner is immune during the arming grace; players not racing are never hit.
            if (uuid.equals(projectile.ownerUuid()) && now - projectile.createdAtMs() < OWNER_ARMING_GRACE_MS
                    || !isRacer(uuid)) {
                continue;
            }
            class_1297 body = player.method_5668();
            if (body == null) {
                body = player;
            }
            // Hitboxes grow by 0.45 blocks so a fast shell grazing a racer still counts.
            class_238 hitbox = body.method_5829().method_1014(0.45D);
            if (hitbox.method_1006(after) || hitbox.method_992(before, after).isPresent()) {
                return uuid;
            }
        }
        return "";
    }

    private static void detectStarCollisions(class_310 client, PokeKartState.MatchData match, long now,
            String dimension) {
        // While the local star lasts, reports each racer within 1.8 blocks (3.24 squared), at most
        // once per 1.5 s per racer.
        if (match.effects.starUntilMs <= now) {
            return;
        }
        String local = PokeKartState.localUuid();
        STAR_HIT_COOLDOWN.entrySet().removeIf(entry -> entry.getValue() <= now);
        for (class_742 player : client.field_1687.method_18456()) {
            String uuid = normalize(player.method_5845());
            if (uuid.equals(local) || !isRacer(uuid) || STAR_HIT_COOLDOWN.containsKey(uuid)
                    || player.method_19538().method_1025(client.field_1724.method_19538()) > 3.24D) {
                continue;
            }
            STAR_HIT_COOLDOWN.put(uuid, now + 1_500L);
            // The reply is not handled, so no state update comes from it.
            PokeKartApiClient.reportStarHit(uuid, client.field_1724.method_19538(), dimension, null);
        }
    }

    private static void detectRocketCollisions(class_310 client, PokeKartState.MatchData match, long now,
            String dimension) {
        // Same contact rule as star hits, but a successful reply updates the match state.
        if (match.effects.rocketUntilMs <= now) {
            return;
        }
        String local = PokeKartState.localUuid();
        ROCKET_HIT_COOLDOWN.entrySet().removeIf(entry -> entry.getValue() <= now);
        for (class_742 player : client.field_1687.method_18456()) {
            String uuid = normalize(player.method_5845());
            if (uuid.equals(local) || !isRacer(uuid) || ROCKET_HIT_COOLDOWN.containsKey(uuid)
                    || player.method_19538().method_1025(client.field_1724.method_19538()) > 3.24D) {
                continue;
            }
            ROCKET_HIT_COOLDOWN.put(uuid, now + 1_500L);
            PokeKartApiClient.reportRocketHit(uuid, client.field_1724.method_19538(), dimension, json -> {
                if (json != null && json.has("success") && json.get("success").getAsBoolean()) {
                    PokeKartState.update(json);
                }
            });
        }
    }

    /** Provides the smooth local projectile position used by the rendering layer. */
    public static class_243 renderedProjectilePosition(PokeKartState.Projectile projectile) {
        // Prefers the local simulation so own straight shells move smoothly between server
        // updates.
        GreenShellSimulation simulation = GREEN_SHELLS.get(projectile.id());
        return simulation == null ? projectile.position() : simulation.position;
    }

    /**
     * Interpolates the rendering of a targeted shell between its launch position and its target.
     * Straight shells use the local simulation.
     */
    public static class_243 renderedProjectilePosition(PokeKartState.Projectile projectile,
            PokeKartState.MatchData match, long now) {
        // Targeted shells ease from the launch position to the target's torso between creation and
        // hitAtMs.
        if ("green_shell".equals(projectile.type()) || ("red_shell".equals(projectile.type())
                && projectile.targetUuid().isBlank())) {
            return renderedProjectilePosition(projectile);
        }
        // The target is found by uuid in the standings; the first matching entry is used.
        PokeKartState.Standing target = match == null ? null : match.standings.stream()
                .filter(standing -> standing.uuid().equals(projectile.targetUuid()))
                .findFirst()
                .orElse(null);
        // Without a known target or a hit time after creation, the server position is used.
        if (target == null || projectile.hitAtMs() <= projectile.createdAtMs()) {
            return projectile.position();
        }

        double progress = Math.max(0.0D, Math.min(1.0D,
                (now - projectile.createdAtMs()) / (double) (projectile.hitAtMs() - projectile.createdAtMs())));
        // Ease-out: at half the flight time the shell has covered 75% of the way.
        double eased = 1.0D - Math.pow(1.0D - progress, 2.0D);
        class_243 torso = target.position().method_1031(0.0D, 0.65D, 0.0D);
        class_243 position = projectile.position().method_35590(torso, eased);
        if ("blue_shell".equals(projectile.type())) {
            // Blue shells follow a visual arc.
            return position.method_1031(0.0D, Math.sin(progress * Math.PI) * 2.4D, 0.0D);
        }
        return position;
    }

    /** Selects the preview item shown while the roulette is rolling. */
    public static PokeKartItemType rouletteDisplayItem(PokeKartState.MatchData match, long now) {
        // Without an item the display is NONE; after the roll it is the held item itself.
        if (match == null || match.heldItem.isBlank()) {
            return PokeKartItemType.NONE;
        }
        if (!isRouletteRolling(match, now)) {
            return PokeKartItemType.fromId(match.heldItem);
        }
        // The integer part of rouletteStep picks the wheel entry; 18.95 picks index 18, which
        // wraps to 6.
        int step = (int) Math.floor(rouletteStep(match, now));
        return rouletteItemAt(step);
    }

    /**
     * Only a roll for the item actually held counts, and only until its visual end time.
     */
    public static boolean isRouletteRolling(PokeKartState.MatchData match, long now) {
        return match != null && !match.heldItem.isBlank()
                && match.heldItem.equals(rouletteItemId)
                && now < rouletteVisualEndsAtMs;
    }

    /**
     * Returns the roll position in wheel steps, decelerating toward 24 at the end. Example:
     * halfway through, 1 − 0.5^2.25 ≈ 0.79, so about 18.95 steps.
     */
    public static double rouletteStep(PokeKartState.MatchData match, long now) {
        if (!isRouletteRolling(match, now)) {
            return 0.0D;
        }
        // The range is at least 1 ms, so equal start and end times cannot divide by zero.
        long range = Math.max(1L, rouletteVisualEndsAtMs - rouletteVisualStartedAtMs);
        double progress = Math.max(0.0D, Math.min(1.0D,
                (double) (now - rouletteVisualStartedAtMs) / range));
        return ITEM_ROULETTE_WHEEL.length * 2.0D * (1.0D - Math.pow(1.0D - progress, 2.25D));
    }

    public static PokeKartItemType rouletteItemAt(int step) {
        // floorMod keeps negative steps inside the wheel.
        return ITEM_ROULETTE_WHEEL[Math.floorMod(step, ITEM_ROULETTE_WHEEL.length)];
    }

    /** Time of the latest local Blooper impact. */
    public static long blooperImpactAtMs() {
        return blooperImpactAtMs;
    }

    /** Times of the latest lightning warning and strike. */
    public static long lightningWarningAtMs() {
        return lightningWarningAtMs;
    }

    public static long lightningStrikeAtMs() {
        return lightningStrikeAtMs;
    }

    /** Spawns a rainbow spiral around racers with an active star. */
    private static void spawnStarParticles(class_310 client, PokeKartState.MatchData match,
            long now, Map<String, class_742> visiblePlayers) {
        // Spawns only when the local player's field_6012 value is even.
        if (client.field_1724 == null || client.field_1687 == null || client.field_1724.field_6012 % 2 != 0) {
            return;
        }
        for (PokeKartState.Standing standing : match.standings) {
            if (standing.effects().starUntilMs <= now || !"RACING".equals(standing.status())) {
                continue;
            }
            class_742 player = visiblePlayers.get(standing.uuid());
            // Racers not present in the world or beyond 64 blocks of the local player are skipped.
            if (player == null || client.field_1724.method_5858(player) > 64.0D * 64.0D) {
                continue;
            }
            // Two dust points on opposite sides circle the racer; color cycles every 1.6 s, radius
            // sways 0.72 ± 0.10, and height climbs 0 to 1.8 blocks above +0.35 in a 1.44 s loop.
            double angleOffset = now / 180.0D;
            for (int row = 0; row < 2; row++) {
                double angle = angleOffset + row * Math.PI;
                float hue = (float) (((now / 1_600.0D) + row * 0.5D) % 1.0D);
                Vector3f color = hsv(hue);
                double radius = 0.72D + 0.10D * Math.sin(now / 240.0D + row);
                double height = player.method_23318() + 0.35D + (now / 80.0D + row * 5) % 18.0D / 10.0D;
                client.field_1687.method_8406(new class_2390(color, 1.15F),
                        player.method_23317() + Math.cos(angle) * radius,
                        height,
                        player.method_23321() + Math.sin(angle) * radius,
                        0.0D, 0.025D, 0.0D);
            }
        }
    }

    /** Spawns flames behind every rocket-boosted racer. */
    private static void spawnRocketParticles(class_310 client, PokeKartState.MatchData match,
            long now, Map<String, class_742> visiblePlayers) {
        // Unlike the other trails, rocket flames are not limited by the local player's field_6012
        // value.
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        for (PokeKartState.Standing standing : match.standings) {
            if (standing.effects().rocketUntilMs <= now || !"RACING".equals(standing.status())) {
                continue;
            }
            class_742 player = visiblePlayers.get(standing.uuid());
            if (player == null || client.field_1724.method_5858(player) > 64.0D * 64.0D) {
                continue;
            }
            double yaw = Math.toRadians(player.method_36454());
            // Point 0.9 blocks behind the racer, the opposite of the forward vector used in
            // resolveDeployGround.
            double backX = player.method_23317() + Math.sin(yaw) * 0.90D;
            double backZ = player.method_23321() - Math.cos(yaw) * 0.90D;
            double height = player.method_5829().method_1005().field_1351;
            client.field_1687.method_8406(class_2398.field_11240, backX, height, backZ,
                    Math.sin(yaw) * 0.04D, 0.010D, -Math.cos(yaw) * 0.04D);
            // The second particle is added on even values of that racer's field_6012.
            if (player.field_6012 % 2 == 0) {
                client.field_1687.method_8406(class_2398.field_17430, backX, height, backZ,
                        Math.sin(yaw) * 0.02D, 0.015D, -Math.cos(yaw) * 0.02D);
            }
        }
    }

    /** Spawns boost, ink and lightning trails for every racing player. */
    private static void spawnStatusTrails(class_310 client, PokeKartState.MatchData match,
            long now, Map<String, class_742> visiblePlayers) {
        if (client.field_1724 == null || client.field_1687 == null || client.field_1724.field_6012 % 2 != 0) {
            return;
        }
        for (PokeKartState.Standing standing : match.standings) {
            if (!"RACING".equals(standing.status())) {
                continue;
            }
            class_742 player = visiblePlayers.get(standing.uuid());
            if (player == null || client.field_1724.method_5858(player) > 64.0D * 64.0D) {
                continue;
            }
            double yaw = Math.toRadians(player.method_36454());
            double tailX = player.method_23317() + Math.sin(yaw) * 0.85D;
            double tailZ = player.method_23321() - Math.cos(yaw) * 0.85D;
            double height = player.method_5829().field_1322 + 0.30D;
            // Pad boost trails are hidden during a spin, matching applyLocalEffects.
            if (standing.effects().boostUntilMs > now
                    || standing.effects().padBoostUntilMs > now && standing.effects().spinUntilMs <= now) {
                // Alternates a light puff on field_6012 multiples of 4 with grey ones otherwise.
                Vector3f boostColor = player.field_6012 % 4 == 0
                        ? new Vector3f(0.95F, 0.95F, 0.95F)
                        : new Vector3f(0.48F, 0.50F, 0.54F);
                client.field_1687.method_8406(new class_2390(boostColor, 0.9F),
                        tailX, height, tailZ,
                        Math.sin(yaw) * 0.025D, 0.015D, -Math.cos(yaw) * 0.025D);
            }
            if (standing.effects().inkUntilMs > now) {
                client.field_1687.method_8406(new class_2390(new Vector3f(0.015F, 0.015F, 0.020F), 1.1F),
                        tailX, height + 0.18D, tailZ,
                        0.0D, 0.010D, 0.0D);
            }
            if (standing.effects().lightningUntilMs > now) {
                // method_5628 offsets each racer's electric ring so nearby racers are out of
                // phase.
                double electricAngle = now / 115.0D + player.method_5628();
                client.field_1687.method_8406(new class_2390(new Vector3f(1.0F, 0.88F, 0.08F), 0.85F),
                        player.method_23317() + Math.cos(electricAngle) * 0.55D,
                        player.method_23318() + 0.45D + Math.floorMod(player.field_6012, 12) / 10.0D,
                        player.method_23321() + Math.sin(electricAngle) * 0.55D,
                        0.0D, 0.012D, 0.0D);
                if (player.field_6012 % 4 == 0) {
                    client.field_1687.method_8406(class_2398.field_29644, player.method_23317(),
                            player.method_23318() + 0.8D, player.method_23321(), 0.0D, 0.020D, 0.0D);
                }
            }
        }
    }

    private static void spawnBlueShellImpact(class_310 client, PokeKartState.ItemEvent event) {
        if (client.field_1687 == null) {
            return;
        }
        JsonPosition impact = eventPosition(event);
        if (!visible(client, impact)) {
            return;
        }
        client.field_1687.method_8406(class_2398.field_11221,
                impact.position.field_1352, impact.position.field_1351 + 0.7D, impact.position.field_1350, 0.0D, 0.0D, 0.0D);
        // A ring of 18 particles, 20 degrees apart at radius 0.4, pushed outward around the
        // central burst.
        for (int i = 0; i < 18; i++) {
            double angle = i * Math.PI * 2.0D / 18.0D;
            client.field_1687.method_8406(class_2398.field_29644,
                    impact.position.field_1352 + Math.cos(angle) * 0.4D,
                    impact.position.field_1351 + 0.5D,
                    impact.position.field_1350 + Math.sin(angle) * 0.4D,
                    Math.cos(angle) * 0.18D, 0.08D, Math.sin(angle) * 0.18D);
        }
    }

    /**
     * Spawns shell fragments coloured by shell type.
     */
    private static void spawnShellImpact(class_310 client, PokeKartState.ItemEvent event, String itemType) {
        JsonPosition impact = eventPosition(event);
        if (!visible(client, impact)) {
            return;
        }
        Vector3f color = "red_shell".equals(itemType)
                ? new Vector3f(1.0F, 0.10F, 0.08F)
                : new Vector3f(0.08F, 0.92F, 0.18F);
        class_2390 dust = new class_2390(color, 1.15F);
        for (int index = 0; index < 14; index++) {
            // The event id shifts the ring angle so successive impacts differ; speeds cycle
            // through 0.075, 0.1 and 0.125.
            double angle = index * Math.PI * 2.0D / 14.0D + event.id() * 0.17D;
            double speed = 0.075D + (index % 3) * 0.025D;
            client.field_1687.method_8406(dust,
                    impact.position.field_1352 + Math.cos(angle) * 0.30D,
                    impact.position.field_1351 + 0.45D + (index % 4) * 0.16D,
                    impact.position.field_1350 + Math.sin(angle) * 0.30D,
                    Math.cos(angle) * speed, 0.035D + (index % 2) * 0.025D, Math.sin(angle) * speed);
        }
        for (int index = 0; index < 4; index++) {
            double angle = index * Math.PI / 2.0D + event.id() * 0.11D;
            client.field_1687.method_8406(class_2398.field_11205,
                    impact.position.field_1352, impact.position.field_1351 + 0.80D, impact.position.field_1350,
                    Math.cos(angle) * 0.12D, 0.07D, Math.sin(angle) * 0.12D);
        }
    }

    private static void spawnDefenseBlock(class_310 client, PokeKartState.ItemEvent event) {
        JsonPosition impact = eventPosition(event);
        if (!visible(client, impact)) {
            return;
        }
        // Both fields default to empty when absent; an empty defense gets the default cyan color.
        String defense = event.payload().has("defense") ? event.payload().get("defense").getAsString() : "";
        String incoming = event.payload().has("incoming") ? event.payload().get("incoming").getAsString() : "";
        Vector3f color = defenseColor(defense, event.id());
        class_2390 shield = new class_2390(color, 1.05F);
        class_2390 spark = new class_2390(color, 1.25F);
        double center = impact.position.field_1351 + 0.95D;
        // A ring of 16 particles at radius 0.72, 0.95 above the impact, then 8 sparks from its
        // center.
        for (int index = 0; index < 16; index++) {
            double angle = index * Math.PI * 2.0D / 16.0D;
            double radius = 0.72D;
            client.field_1687.method_8406(shield,
                    impact.position.field_1352 + Math.cos(angle) * radius, center, impact.position.field_1350 + Math.sin(angle) * radius,
                    Math.cos(angle) * 0.025D, 0.010D, Math.sin(angle) * 0.025D);
        }
        for (int index = 0; index < 8; index++) {
            double angle = index * Math.PI / 4.0D + event.id() * 0.09D;
            client.field_1687.method_8406(spark, impact.position.field_1352, center + ((index % 3) - 1) * 0.20D,
                    impact.position.field_1350, Math.cos(angle) * 0.11D, 0.04D + (index % 2) * 0.025D, Math.sin(angle) * 0.11D);
        }
        // Lightning blocked by star or rocket also shows the electric break.
        if ("lightning".equals(incoming) && ("star".equals(defense) || "rocket".equals(defense))) {
            spawnElectricBreak(client, event);
        }
    }

    private static void spawnElectricBreak(class_310 client, PokeKartState.ItemEvent event) {
        JsonPosition impact = eventPosition(event);
        if (!visible(client, impact)) {
            return;
        }
        // The color source is defense, then cleanser, then star by default.
        String cleanser = event.payload().has("defense")
                ? event.payload().get("defense").getAsString()
                : event.payload().has("cleanser") ? event.payload().get("cleanser").getAsString() : "star";
        Vector3f color = "rocket".equals(cleanser) ? new Vector3f(1.0F, 0.32F, 0.04F) : new Vector3f(0.72F, 0.28F, 1.0F);
        class_2390 dust = new class_2390(color, 0.95F);
        // Twelve sparks stacked at four heights 0.38 apart; every even index also gets colored
        // dust.
        for (int index = 0; index < 12; index++) {
            double angle = index * Math.PI * 2.0D / 12.0D + event.id() * 0.13D;
            double y = impact.position.field_1351 + 0.35D + (index % 4) * 0.38D;
            double dx = Math.cos(angle) * 0.10D;
            double dz = Math.sin(angle) * 0.10D;
            client.field_1687.method_8406(class_2398.field_29644,
                    impact.position.field_1352 + dx * 3.0D, y, impact.position.field_1350 + dz * 3.0D, dx, 0.025D, dz);
            if ((index & 1) == 0) {
                client.field_1687.method_8406(dust, impact.position.field_1352, y, impact.position.field_1350, dx * 0.75D, 0.020D, dz * 0.75D);
            }
        }
    }

    /** Spawns a short dark ink puff behind the racer when a boost clears the ink. */
    private static void spawnInkCleanse(class_310 client, PokeKartState.ItemEvent event) {
        JsonPosition impact = eventPosition(event);
        if (!visible(client, impact)) {
            return;
        }
        double yaw = Math.toRadians(impact.yaw);
        double backX = Math.sin(yaw);
        double backZ = -Math.cos(yaw);
        class_2390 ink = new class_2390(new Vector3f(0.012F, 0.012F, 0.018F), 1.20F);
        for (int index = 0; index < 12; index++) {
            // Twelve puffs spread sideways from -0.30 to +0.30 blocks across the racer's back.
            double spread = (index - 5.5D) * 0.055D;
            double sideX = Math.cos(yaw) * spread;
            double sideZ = Math.sin(yaw) * spread;
            double speed = 0.055D + (index % 4) * 0.012D;
            client.field_1687.method_8406(ink,
                    impact.position.field_1352 + backX * 0.40D,
                    impact.position.field_1351 + 0.45D + (index % 3) * 0.20D,
                    impact.position.field_1350 + backZ * 0.40D,
                    backX * speed + sideX, 0.015D + (index % 2) * 0.015D, backZ * speed + sideZ);
            if (index % 3 == 0) {
                client.field_1687.method_8406(class_2398.field_11233,
                        impact.position.field_1352 + backX * 0.35D, impact.position.field_1351 + 0.65D,
                        impact.position.field_1350 + backZ * 0.35D, backX * speed, 0.020D, backZ * speed);
            }
        }
    }

    /**
     * Maps the defending item to a color; unknown or empty values get cyan.
     */
    private static Vector3f defenseColor(String defense, long eventId) {
        return switch (defense) {
            case "banana", "triple_banana" -> new Vector3f(1.0F, 0.86F, 0.05F);
            case "green_shell", "triple_green_shell" -> new Vector3f(0.08F, 0.92F, 0.18F);
            case "red_shell" -> new Vector3f(1.0F, 0.10F, 0.08F);
            case "blue_shell" -> new Vector3f(0.10F, 0.52F, 1.0F);
            // Star blocks take a hue from the event id, so the same event always gets the same
            // color.
            case "star" -> hsv((float) ((eventId % 100L) / 100.0D));
            case "rocket" -> new Vector3f(1.0F, 0.32F, 0.04F);
            default -> new Vector3f(0.35F, 0.90F, 1.0F);
        };
    }

    /**
     * An event is drawn only when it parsed, lies in the client's dimension (blank matches any)
     * and is within 64 blocks.
     */
    private static boolean visible(class_310 client, JsonPosition impact) {
        return impact != null && client.field_1687 != null && client.field_1724 != null
                && sameDimension(impact.dimension, dimension(client))
                && client.field_1724.method_19538().method_1025(impact.position) <= 64.0D * 64.0D;
    }

    private static void spawnLightningStrike(class_310 client, PokeKartState.MatchData match) {
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        // This rebuilds the shared player index; tick rebuilds it again after events are
        // processed.
        Map<String, class_742> players = indexWorldPlayers(client);
        for (PokeKartState.Standing standing : match.standings) {
            // Particles go on every visible racer whose lightning effect is still active now.
            if (standing.effects().lightningUntilMs <= PokeKartState.serverNowMs()) {
                continue;
            }
            class_742 player = players.get(standing.uuid());
            if (player == null || client.field_1724.method_5858(player) > 64.0D * 64.0D) {
                continue;
            }
            client.field_1687.method_8406(class_2398.field_17909,
                    player.method_23317(), player.method_23318() + 1.0D, player.method_23321(), 0.0D, 0.0D, 0.0D);
            for (int index = 0; index < 16; index++) {
                client.field_1687.method_8406(class_2398.field_29644,
                        player.method_23317() + (Math.random() - 0.5D) * 1.4D,
                        player.method_23318() + Math.random() * 2.0D,
                        player.method_23321() + (Math.random() - 0.5D) * 1.4D,
                        0.0D, -0.03D, 0.0D);
            }
        }
    }

    /**
     * Any parsing failure, such as a non-numeric coordinate, yields null, which visible rejects.
     */
    private static JsonPosition eventPosition(PokeKartState.ItemEvent event) {
        try {
            if (!event.payload().has("x") || !event.payload().has("y") || !event.payload().has("z")) {
                return null;
            }
            class_243 position = new class_243(event.payload().get("x").getAsDouble(),
                    event.payload().get("y").getAsDouble(), event.payload().get("z").getAsDouble());
            String dimension = event.payload().has("dimension") ? event.payload().get("dimension").getAsString() : "";
            float yaw = event.payload().has("yaw") ? event.payload().get("yaw").getAsFloat() : 0.0F;
            return new JsonPosition(position, dimension, yaw);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Event position, its dimension (empty when absent) and yaw (0 when absent).
     */
    private record JsonPosition(class_243 position, String dimension, float yaw) {
    }

    /**
     * Keys are normalized uuids; standing uuids are looked up as they are, so they match only in
     * the same hyphen-free lower-case form.
     */
    private static Map<String, class_742> indexWorldPlayers(class_310 client) {
        Map<String, class_742> players = WORLD_PLAYER_INDEX;
        players.clear();
        if (client.field_1687 == null) {
            return players;
        }
        for (class_742 player : client.field_1687.method_18456()) {
            players.put(normalize(player.method_5845()), player);
        }
        return players;
    }

    /**
     * Full saturation and value; the hue is wrapped into 0..1 first. Example: 0.25 scales to 1.5,
     * sector 1, blend 0.5, giving (0.5, 1, 0).
     */
    private static Vector3f hsv(float hue) {
        float scaled = (hue - (float) Math.floor(hue)) * 6.0F;
        int sector = (int) scaled;
        float blend = scaled - sector;
        return switch (sector) {
            case 0 -> new Vector3f(1.0F, blend, 0.0F);
            case 1 -> new Vector3f(1.0F - blend, 1.0F, 0.0F);
            case 2 -> new Vector3f(0.0F, 1.0F, blend);
            case 3 -> new Vector3f(0.0F, 1.0F - blend, 1.0F);
            case 4 -> new Vector3f(blend, 0.0F, 1.0F);
            default -> new Vector3f(1.0F, 0.0F, 1.0F - blend);
        };
    }

    /**
     * True when the uuid belongs to a standing with RACING status in the current match; the set is
     * built once per match object.
     */
    private static boolean isRacer(String uuid) {
        PokeKartState.MatchData match = PokeKartState.match();
        if (match == null) {
            return false;
        }
        if (racerCacheMatch != match) {
            Set<String> racers = new HashSet<>();
            for (PokeKartState.Standing standing : match.standings) {
                if ("RACING".equals(standing.status())) {
                    racers.add(standing.uuid());
                }
            }
            cachedRacerUuids = Set.copyOf(racers);
            racerCacheMatch = match;
        }
        return cachedRacerUuids.contains(uuid);
    }

    /**
     * Drops the vertical component without normalizing; GreenShellSimulation normalizes it.
     */
    private static class_243 horizontal(class_243 value) {
        return new class_243(value.field_1352, 0.0D, value.field_1350);
    }

    /**
     * Dimension id of the client world as a string, or empty without a world, which sameDimension
     * treats as matching anything.
     */
    private static String dimension(class_310 client) {
        return client.field_1687 == null ? "" : client.field_1687.method_27983().method_29177().toString();
    }

    /**
     * A blank side matches anything; two namespaced names must match in full, ignoring case;
     * otherwise only the part after the colon is compared, so ns:arena equals arena.
     */
    private static boolean sameDimension(String left, String right) {
        if (left == null || left.isBlank() || right == null || right.isBlank()) {
            return true;
        }
        if (left.contains(":") && right.contains(":")) {
            return left.equalsIgnoreCase(right);
        }
        return shortDimension(left).equalsIgnoreCase(shortDimension(right));
    }

    private static String shortDimension(String dimension) {
        int separator = dimension.indexOf(':');
        return separator >= 0 ? dimension.substring(separator + 1) : dimension;
    }

    /**
     * Drops hyphens and lowercases, so both uuid spellings compare equal; null becomes empty.
     */
    private static String normalize(String uuid) {
        return uuid == null ? "" : uuid.replace("-", "").toLowerCase();
    }

    /**
     * Prefix, an underscore and the 32 hex digits of a random UUID.
     */
    private static String nonce(String prefix) {
        return prefix + "_" + UUID.randomUUID().toString().replace("-", "");
    }

    public static void onStateChanged(PokeKartState.MatchData match) {
        // Only stops speed and rocket effects when the match is gone or not running; other state
        // is left for tick to reset.
        if (match == null || !"RUNNING".equals(match.status)) {
            PokeKartMountSpeedController.clearRaceEffects();
            PokeKartRocketController.stop(class_310.method_1551());
        }
    }

    /**
     * Resets every per-match field; tick calls it when the match ends and beginMatch when a new
     * one starts.
     */
    public static void clearRuntime() {
        GREEN_SHELLS.clear();
        PENDING_HAZARDS.clear();
        PENDING_PROJECTILE_HITS.clear();
        STAR_HIT_COOLDOWN.clear();
        ROCKET_HIT_COOLDOWN.clear();
        IGNORED_HAZARDS_UNTIL.clear();
        ACTIVE_PAD_CONTACTS.clear();
        boostPadRequestDeadlineMs = 0L;
        pendingBoostPadIndex = -1;
        pendingBoostPadNonce = "";
        PICKUP_PENDING.set(false);
        USE_PENDING.set(false);
        RACE_STATE_PENDING.set(false);
        // A new request id makes any in-flight race state reply leave the pending flag alone.
        activeRaceStateRequest = RACE_STATE_SEQUENCE.incrementAndGet();
        raceStateRequestStartedAtMs = 0L;
        matchId = "";
        lastRaceStateMs = 0L;
        lastRaceStatePosition = null;
        lastRaceStateYaw = 0.0F;
        lastRaceStateDimension = "";
        lastProcessedEventId = 0L;
        latestHitType = "";
        latestHitAtMs = 0L;
        resetBananaSpin();
        // Cleared after resetBananaSpin, which would otherwise leave the last spin's key behind.
        completedSpinEffectStartedAtMs = 0L;
        blooperImpactAtMs = 0L;
        lightningWarningAtMs = 0L;
        lightningStrikeAtMs = 0L;
        trackedItemRevealAtMs = 0L;
        itemRevealCuePlayed = false;
        localInkEffectsActive = false;
        racerCacheMatch = null;
        cachedRacerUuids = Set.of();
        activeRecoveryZoneId = "";
        recoveryCommandCooldownUntilMs = 0L;
        surfaceProbeMap = null;
        surfaceProbeDimension = "";
        surfaceProbeMinX = Integer.MIN_VALUE;
        surfaceProbeMidX = Integer.MIN_VALUE;
        surfaceProbeMaxX = Integer.MIN_VALUE;
        surfaceProbeY = Integer.MIN_VALUE;
        surfaceProbeMinZ = Integer.MIN_VALUE;
        surfaceProbeMidZ = Integer.MIN_VALUE;
        surfaceProbeMaxZ = Integer.MIN_VALUE;
        cachedSlowSurface = false;
        clearItemBoxSweep();
        clearRoulette();
        // Also stops the rocket controller for the current client instance.
        PokeKartRocketController.stop(class_310.method_1551());
    }

    /**
     * Forces the next tickPostProgress to start a fresh sweep from a single point.
     */
    private static void clearItemBoxSweep() {
        itemBoxSweepPosition = null;
        itemBoxSweepDimension = "";
        itemBoxSweepMatchId = "";
    }

}
