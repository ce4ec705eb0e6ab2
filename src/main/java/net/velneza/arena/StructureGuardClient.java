/*
 * Runs client-side structure guards during an arena attempt: start loads guard definitions, clock
 * offsets and any pending reservations, then each end-of-tick tick call moves every guard's NPC
 * along the pose from StructureGuardPolicy.pose. When the player satisfies the detection checks,
 * tick sends a detect request; a pending reply goes through acceptReservation, which switches the
 * guard to ALERT so it walks toward the player. A dialogue then opens, and closing it triggers
 * resolveEncounter, which may fail the attempt or return the guard to PATROL. GUARDS, STATES,
 * ORIGINAL_POSES and activeEncounter are shared static state, and render draws a cone for each
 * guard from that same state.
 */
package net.velneza.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.npc.DialogueData;
import net.velneza.npc.DialogueScreen;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.PlayerVisibilityManager;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1921;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3417;
import net.minecraft.class_3959;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

/** Drives structure guard NPC poses and reports player detections to the server. */
public final class StructureGuardClient {
    /**
     * Deep copies of the guard JSON objects passed to start; tick, render, isGuardNpc and
     * guardById all read from here.
     */
    private static final List<JsonObject> GUARDS = new CopyOnWriteArrayList<>();
    /**
     * Per-guard state keyed by guard_id, created lazily by tick or acceptReservation and cleared
     * by reset.
     */
    private static final Map<String, State> STATES = new ConcurrentHashMap<>();
    /**
     * First pose seen for each guard NPC, keyed by lower-cased npc_id, so reset can put the NPC
     * back where it was before guard movement overwrote it.
     */
    private static final Map<String, OriginalPose> ORIGINAL_POSES = new ConcurrentHashMap<>();
    /**
     * Detection sequence counter, seeded by start and incremented once per detect request, so each
     * request carries a higher number than the previous one.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    /**
     * startMs is the attempt start time, and clockOffset is server time minus local time; together
     * they give the elapsed time passed to StructureGuardPolicy.pose.
     */
    private static long startMs, clockOffset;
    /**
     * activeEncounter holds the guard_id currently in ALERT or later phases; while it is
     * non-blank, tick sends no new detections.
     */
    private static String runtimeToken = "", activeEncounter = "";
    private static boolean registered;

    /**
     * Normal flow is PATROL, RESERVING while detect is in flight, ALERT while approaching,
     * DIALOGUE, RESOLVING while resolveGuard is in flight, then RESOLVED or back to PATROL.
     */
    private enum Phase { PATROL, RESERVING, ALERT, DIALOGUE, RESOLVING, RESOLVED }
    private static final class State {
        Phase phase = Phase.PATROL;
        /**
         * inside stays true after a detection until the player has been outside for 10 consecutive
         * ticks, so a player standing in the cone triggers only one request.
         */
        boolean inside;
        int outsideTicks;
        /**
         * inFlightAt throttles detect requests to one per 2000 ms per guard; appliedSequence drops
         * stale replies; alertAt and lastMoveAt time the approach.
         */
        long inFlightAt, appliedSequence, alertAt, lastMoveAt;
        String detectionId = "";
        long sequence;
        JsonObject reservation;
        class_243 position;
        float yaw;
    }
    private record OriginalPose(double x, double y, double z, float yaw) {}

    private StructureGuardClient() {}

    /**
     * The registered flag makes repeated calls, including the one inside start, add the tick
     * listener only once.
     */
    public static void register() {
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(StructureGuardClient::tick);
    }

    /**
     * Same as the six-argument start, but with an empty array of pending reservations.
     */
    public static void start(JsonArray values, long attemptStartedAt, long serverTimeMs,
                             String token, long initialSequence) {
        start(values, attemptStartedAt, serverTimeMs, token, initialSequence, new JsonArray());
    }

    public static void start(JsonArray values, long attemptStartedAt, long serverTimeMs,
                             String token, long initialSequence, JsonArray pendingReservations) {
        register();
        // Restores NPC poses and clears all guard state before the new data is loaded, so guards
        // from a previous attempt do not remain.
        reset();
        runtimeToken = token == null ? "" : token;
        // Negative sequences are clamped to 0, so the first detect request sends at least 1.
        SEQUENCE.set(Math.max(0, initialSequence));
        if (values != null) for (JsonElement v : values) if (v.isJsonObject()) GUARDS.add(v.getAsJsonObject().deepCopy());
        // elapsed is later computed as local now + clockOffset - startMs. For example, server
        // 10000 and local 9000 give an offset of 1000; with a start of 5000, local time 9500
        // yields elapsed 5500.
        startMs = attemptStartedAt > 0 ? attemptStartedAt : System.currentTimeMillis();
        clockOffset = serverTimeMs > 0 ? serverTimeMs - System.currentTimeMillis() : 0L;
        // Pending reservations are applied after the tick loop has been registered.
        if (pendingReservations != null) {
            for (JsonElement value : pendingReservations) {
                if (value.isJsonObject()) acceptReservation(value.getAsJsonObject(), true);
            }
        }
    }

    /**
     * Writes each saved original pose back onto its cached NPC, then clears every map, the
     * counter, the token and the encounter, which leaves tick idle until the next start.
     */
    public static void reset() {
        for (var entry : ORIGINAL_POSES.entrySet()) {
            NpcData npc = NpcCache.get(entry.getKey());
            OriginalPose pose = entry.getValue();
            if (npc != null) {
                npc.x = pose.x; npc.y = pose.y; npc.z = pose.z; npc.yaw = pose.yaw;
            }
        }
        ORIGINAL_POSES.clear();
        NpcCache.clearDynamicPositions();
        GUARDS.clear(); STATES.clear(); SEQUENCE.set(0); runtimeToken = ""; activeEncounter = "";
    }

    /**
     * The match ignores case, unlike guardById, which compares guard_id exactly.
     */
    public static boolean isGuardNpc(String npcId) {
        return npcId != null && GUARDS.stream().anyMatch(g -> npcId.equalsIgnoreCase(str(g, "npc_id")));
    }

    private static void tick(class_310 mc) {
        // Does nothing without a player, a world, an in-progress attempt, an active arena, loaded
        // guards and a non-blank token.
        if (mc.field_1724 == null || mc.field_1687 == null || !ArenaAttemptState.current.inProgress || ArenaManager.activeArena == null
                || GUARDS.isEmpty() || runtimeToken.isBlank()) return;
        long elapsed = System.currentTimeMillis() + clockOffset - startMs;
        // The monotonic clock times throttles and the approach, while elapsed uses wall time plus
        // the server offset so that patrol poses follow the server's timeline.
        long now = VelneZaTime.monotonicMillis();
        for (JsonObject guard : GUARDS) {
            String guardId = str(guard, "guard_id");
            String npcId = str(guard, "npc_id");
            NpcData npc = NpcCache.get(npcId);
            // Inactive or hidden NPCs are skipped entirely, so they neither move nor detect.
            if (npc == null || !npc.isActive || !PlayerVisibilityManager.isNpcVisible(npc.id, npc.visibilityDefault)) continue;
            // Saved only once, before the first setPose overwrites the NPC, so reset restores the
            // pre-guard position.
            ORIGINAL_POSES.putIfAbsent(npcId.toLowerCase(Locale.ROOT),
                    new OriginalPose(npc.x, npc.y, npc.z, npc.yaw));
            NpcCache.markDynamicPosition(npcId);
            State state = STATES.computeIfAbsent(guardId, ignored -> new State());
            StructureGuardPolicy.Pose patrol = StructureGuardPolicy.pose(guard, elapsed);
            // While patrolling or waiting on a reservation, the guard follows the scripted patrol
            // and its state tracks that pose, so an approach starts from where the guard was last
            // seen.
            if (state.phase == Phase.PATROL || state.phase == Phase.RESERVING) {
                setPose(npc, patrol.position(), patrol.yaw());
                state.position = patrol.position();
                state.yaw = patrol.yaw();
            } else {
                if (state.position == null) state.position = patrol.position();
                if (state.phase == Phase.ALERT) advanceApproach(mc, state, npc, now);
                else {
                    // In DIALOGUE, RESOLVING or RESOLVED the guard stays in place and only turns
                    // to face the player.
                    state.yaw = facing(state.position, mc.field_1724.method_19538(), state.yaw);
                    setPose(npc, state.position, state.yaw);
                }
            }
            // The dialogue opens once the guard is within 1.6 blocks horizontally or 5000 ms after
            // alertAt, but only when no screen is open.
            if (state.phase == Phase.ALERT && mc.field_1755 == null
                    && (horizontalDistance(state.position, mc.field_1724.method_19538()) <= 1.6
                        || now - state.alertAt >= 5000)) {
                state.phase = Phase.DIALOGUE;
                openGuardDialogue(state, guard, npc);
                continue;
            }
            // Detection runs only in PATROL, so a guard that is reserving or engaged never sends a
            // second request.
            if (state.phase != Phase.PATROL) continue;
            // The player counts as inside only when they are in the policy's detection area for
            // the current patrol pose and the sight check also passes.
            boolean inside = StructureGuardPolicy.inside(guard, patrol, mc.field_1724.method_19538()) && lineOfSight(mc, guard, patrol);
            if (!inside) {
                state.outsideTicks++;
                // One tick outside is not enough; the inside flag clears on the tenth consecutive
                // outside tick.
                if (state.outsideTicks >= 10) state.inside = false;
                continue;
            }
            state.outsideTicks = 0;
            // A detection is blocked by an earlier detection while the player stayed inside, by an
            // encounter with any guard, by a request sent less than 2000 ms ago, or by an open
            // screen.
            if (state.inside || !activeEncounter.isBlank() || now - state.inFlightAt < 2_000
                    || mc.field_1755 != null) continue;
            state.inside = true;
            state.phase = Phase.RESERVING;
            state.inFlightAt = now;
            JsonObject guardPosition = vec(patrol.position());
            JsonObject playerPosition = vec(mc.field_1724.method_19538());
            // Each request takes a fresh number from the shared counter, so replies can be ordered
            // across guards.
            long sequence = SEQUENCE.incrementAndGet();
            state.sequence = sequence;
            // The reply is handled on the client thread through mc.execute, because the future may
            // complete on another thread.
            StructureSecurityApi.detect(ArenaManager.activeArena.canonicalId(),
                            ArenaAttemptState.current.attemptId, guardId, runtimeToken, sequence, guardPosition, playerPosition)
                    .thenAccept(result -> mc.execute(() -> {
                        if (state.appliedSequence >= sequence) return; // A newer reservation is authoritative.
                        // Any error, or a reply without pending true, sends the guard back to
                        // PATROL and clears inside, so the next tick inside the area (after the
                        // 2000 ms throttle) can try again.
                        if (result.has("error") || !result.has("pending") || !result.get("pending").getAsBoolean()) {
                            state.phase = Phase.PATROL;
                            state.inside = false;
                            return;
                        }
                        state.appliedSequence = sequence;
                        acceptReservation(result, false);
                    }));
        }
    }

    /** Puts the guard into its alert state from a server reservation. */
    private static void acceptReservation(JsonObject value, boolean recoveredReservation) {
        // Reservations without a guard_id are ignored; the state is created if absent, which lets
        // recovered reservations arrive before any tick has run.
        String guardId = str(value, "guard_id");
        if (guardId.isBlank()) return;
        State state = STATES.computeIfAbsent(guardId, ignored -> new State());
        state.phase = Phase.ALERT;
        state.reservation = value.deepCopy();
        state.detectionId = str(value, "detection_id");
        // Keeps the previous sequence when the reply has none, since resolveGuard later sends this
        // value.
        state.sequence = value.has("sequence") ? value.get("sequence").getAsLong() : state.sequence;
        // A recovered reservation backdates its approach timer.
        state.alertAt = VelneZaTime.monotonicMillis() - (recoveredReservation ? 400 : 0);
        // The first advanceApproach sees about 0 ms (or 400 ms when recovered, clamped to 0.1 s)
        // since lastMoveAt, so the first step is at most 0.3 blocks.
        state.lastMoveAt = state.alertAt;
        activeEncounter = guardId;
        class_310 mc = class_310.method_1551();
        JsonObject guard = guardById(guardId);
        // A guard that has not yet been ticked takes its current patrol position as the starting
        // point of its approach.
        if (state.position == null && guard != null) {
            state.position = StructureGuardPolicy.pose(guard, System.currentTimeMillis() + clockOffset - startMs).position();
        }
        if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15008, 0.9f, 1.2f);
    }

    /**
     * Moves the guard horizontally toward the player at 3 blocks per second, stopping 1.6 blocks
     * away; the Y coordinate is never changed.
     */
    private static void advanceApproach(class_310 mc, State state, NpcData npc, long now) {
        if (state.position == null) state.position = npc.getPos();
        class_243 player = mc.field_1724.method_19538();
        class_243 horizontal = new class_243(player.field_1352 - state.position.field_1352, 0.0,
                player.field_1350 - state.position.field_1350);
        double distance = horizontal.method_1033();
        state.yaw = facing(state.position, player, state.yaw);
        // The frame time is clamped to 0 to 0.1 s, so a stalled client cannot make the guard jump:
        // one step is at most 0.3 blocks.
        double seconds = Math.max(0.0, Math.min(0.1, (now - state.lastMoveAt) / 1000.0));
        state.lastMoveAt = now;
        if (distance > 1.6 && seconds > 0.0) {
            // For example, at distance 5 after 50 ms the step is min(3.4, 0.15) = 0.15 blocks; it
            // never overshoots the 1.6 stopping radius.
            double step = Math.min(distance - 1.6, 3.0 * seconds);
            class_243 next = state.position.method_1019(horizontal.method_1029().method_1021(step));
            // If the step is blocked, the guard stays in place this tick but still turns toward
            // the player.
            if (clearPath(mc, state.position, next)) state.position = next;
        }
        setPose(npc, state.position, state.yaw);
    }

    private static double horizontalDistance(class_243 a, class_243 b) {
        double dx = a.field_1352 - b.field_1352, dz = a.field_1350 - b.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * A move is allowed only if the target is within the structure bounds and all three checks, at
     * heights 0.15, 1.0 and 1.8 above both points, return a field_1333 result type.
     */
    private static boolean clearPath(class_310 mc, class_243 from, class_243 to) {
        if (!insideStructure(mc, to)) return false;
        for (double y : new double[]{0.15, 1.0, 1.8}) {
            class_243 a = from.method_1031(0, y, 0), b = to.method_1031(0, y, 0);
            class_239 hit = mc.field_1687.method_17742(new class_3959(a, b, class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, mc.field_1724));
            if (hit.method_17783() != class_239.class_240.field_1333) return false;
        }
        return true;
    }

    /**
     * Returns true as soon as the point is in the arena zone, the spectator zone or any EVENT_ZONE
     * quest step zone, all compared in the current dimension.
     */
    private static boolean insideStructure(class_310 mc, class_243 p) {
        ArenaDefinition arena = ArenaManager.activeArena;
        if (arena == null || mc.field_1687 == null) return false;
        String dim = mc.field_1687.method_27983().method_29177().toString();
        boolean hasBounds = false;
        // Any defined zone marks the arena as bounded, so a point that misses every zone is
        // rejected.
        if (arena.zone != null) { hasBounds = true; if (arena.zone.contains(dim, p.field_1352, p.field_1351, p.field_1350)) return true; }
        if (arena.spectatorZone != null) { hasBounds = true; if (arena.spectatorZone.contains(dim, p.field_1352, p.field_1351, p.field_1350)) return true; }
        if (arena.questSteps != null) for (ArenaQuestStep s : arena.questSteps) {
            if (!"EVENT_ZONE".equalsIgnoreCase(s.type)) continue;
            ArenaQuestStep.ParsedZone z = s.getParsedZone();
            if (z == null) continue;
            hasBounds = true;
            if (contains(z, p)) return true;
        }
        // Without any defined bounds every point counts as inside.
        return !hasBounds;
    }

    /**
     * Box zones test all three axes; other zones test a horizontal circle of the given radius plus
     * a Y range.
     */
    private static boolean contains(ArenaQuestStep.ParsedZone z, class_243 p) {
        if (z.isBox) {
            // Wildcard Y limits widen to -4096 and 4096, and min and max let corners be given in
            // either order.
            double y1 = z.y1IsWildcard ? -4096 : z.y1Val, y2 = z.y2IsWildcard ? 4096 : z.y2Val;
            return p.field_1352 >= Math.min(z.x1, z.x2) && p.field_1352 <= Math.max(z.x1, z.x2)
                    && p.field_1350 >= Math.min(z.z1, z.z2) && p.field_1350 <= Math.max(z.z1, z.z2)
                    && p.field_1351 >= Math.min(y1, y2) && p.field_1351 <= Math.max(y1, y2);
        }
        // Y limits use the same wildcard widening and ordering as boxes; the circle test compares
        // squared distances to skip a square root.
        double ymin = z.yminIsWildcard ? -4096 : z.yminVal, ymax = z.ymaxIsWildcard ? 4096 : z.ymaxVal;
        double dx = p.field_1352 - z.cx, dz = p.field_1350 - z.cz;
        return dx * dx + dz * dz <= z.radius * z.radius && p.field_1351 >= Math.min(ymin, ymax) && p.field_1351 <= Math.max(ymin, ymax);
    }

    /**
     * Builds a one-node dialogue whose text and button labels come from the reservation, with
     * built-in French and English defaults when a key is missing or blank.
     */
    private static void openGuardDialogue(State state, JsonObject guard, NpcData npc) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null) return; // Never replace a foreground UI.
        DialogueData data = new DialogueData();
        DialogueData.DialogueNode node = new DialogueData.DialogueNode();
        node.id = "guard_alert"; node.nodeType = "dialogue";
        String guardName = StructureNpcIdentityClient.displayLabel(npc);
        node.characterName = guardName; node.characterNameEn = guardName;
        node.dialogueLines.add(local(state.reservation, "alert_text_fr", "Hé ! Je vous ai repéré !"));
        node.dialogueLinesEn.add(local(state.reservation, "alert_text_en", "Hey! I spotted you!"));
        DialogueData.Choice choice = new DialogueData.Choice();
        choice.id = "guard_action"; choice.text = local(state.reservation, "alert_action_fr", "Continuer");
        choice.textEn = local(state.reservation, "alert_action_en", "Continue"); choice.action = "close";
        node.choices.add(choice); data.nodes.add(node);
        // Closing the dialogue resolves the encounter.
        mc.method_1507(new DialogueScreen(npc, data).onClose(() -> resolveEncounter(state, guard)));
    }

    /**
     * Both RESOLVED and RESOLVING return early, so closing the dialogue twice or a retry
     * overlapping an in-flight call sends only one request.
     */
    private static void resolveEncounter(State state, JsonObject guard) {
        if (state.phase == Phase.RESOLVED || state.phase == Phase.RESOLVING) return;
        if (ArenaManager.activeArena == null) return;
        state.phase = Phase.RESOLVING;
        StructureSecurityApi.resolveGuard(ArenaManager.activeArena.canonicalId(),
                        ArenaAttemptState.current.attemptId, str(guard, "guard_id"), runtimeToken,
                        state.detectionId, state.sequence)
                .thenAccept(result -> class_310.method_1551().execute(() -> {
                    if (result.has("error")) {
                        String code = str(result, "error");
                        // These two error codes abandon the encounter: the guard patrols again and
                        // new detections are allowed.
                        if ("structure_guard_detection_expired".equals(code)
                                || "arena_attempt_not_active".equals(code)) {
                            state.phase = Phase.PATROL; state.inside = false; activeEncounter = "";
                        } else {
                            // Any other error keeps the encounter open and retries after 2 seconds
                            // on the client thread; setting DIALOGUE first lets that retry pass
                            // the re-entry check.
                            state.phase = Phase.DIALOGUE;
                            CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS)
                                    .execute(() -> class_310.method_1551().execute(() -> resolveEncounter(state, guard)));
                        }
                        return;
                    }
                    state.phase = Phase.RESOLVED; activeEncounter = "";
                    if (result.has("attempt_failed")) {
                        // Fail the attempt now and dispatch the event after its configured delay.
                        JsonObject reward = result.has("event") && result.get("event").isJsonObject()
                                ? result.getAsJsonObject("event").deepCopy() : null;
                        // The attempt is failed right away, while the event, copied from the
                        // reply, is dispatched later.
                        ArenaManager.onExternalAttemptFailed("GUARD_DETECTED");
                        if (reward != null) {
                            // The delay defaults to 1000 ms when event.action.delay_ms is missing,
                            // and negative values are clamped to 0.
                            long delay = reward.has("action") && reward.get("action").isJsonObject()
                                    && reward.getAsJsonObject("action").has("delay_ms")
                                    ? reward.getAsJsonObject("action").get("delay_ms").getAsLong() : 1_000L;
                            CompletableFuture.delayedExecutor(Math.max(0, delay), TimeUnit.MILLISECONDS)
                                    .execute(() -> class_310.method_1551().execute(
                                            () -> StructureRuntimeEventClient.dispatch(reward)));
                        }
                        return;
                    }
                    // On success without attempt failure, any event is dispatched at once and the
                    // guard returns to PATROL; the inside flag stays set, so it cannot re-detect
                    // until the player leaves for 10 ticks.
                    if (result.has("event")) StructureRuntimeEventClient.dispatch(result.getAsJsonObject("event"));
                    state.phase = Phase.PATROL;
                }));
    }

    private static void setPose(NpcData npc, class_243 pos, float yaw) {
        npc.x = pos.field_1352; npc.y = pos.field_1351; npc.z = pos.field_1350; npc.yaw = yaw;
    }

    /**
     * Yaw is the degrees value of atan2(-dx, dz), normalized by policy; for example, a target
     * straight along +z gives 0 and one along +x gives -90.
     */
    private static float facing(class_243 from, class_243 to, float fallback) {
        double x = to.field_1352 - from.field_1352, z = to.field_1350 - from.field_1350;
        // When the points are within 0.0001 blocks horizontally, the direction is undefined, so
        // the previous yaw is kept.
        if (x * x + z * z < 1.0e-8) return fallback;
        return StructureGuardPolicy.normalizeYaw(Math.toDegrees(Math.atan2(-x, z)));
    }

    private static boolean lineOfSight(class_310 mc, JsonObject guard, StructureGuardPolicy.Pose pose) {
        // Guards with require_line_of_sight false skip the check; otherwise the check runs from
        // 1.5 blocks above the patrol position to method_33571 of the player, and passes on a
        // field_1333 result type.
        if (guard.has("require_line_of_sight") && !guard.get("require_line_of_sight").getAsBoolean()) return true;
        class_243 from = pose.position().method_1031(0, 1.5, 0), to = mc.field_1724.method_33571();
        class_239 hit = mc.field_1687.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, mc.field_1724));
        return hit.method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Draws each visible guard's cone outline as three line edges in world coordinates; the matrix
     * push here and the pop at the end must stay paired.
     */
    public static void render(class_4587 matrices, class_4184 camera) {
        if (GUARDS.isEmpty() || !ArenaAttemptState.current.inProgress) return;
        class_310 mc = class_310.method_1551();
        class_4597.class_4598 immediate = mc.method_22940().method_23000();
        class_4588 consumer = immediate.getBuffer(class_1921.method_23594());
        matrices.method_22903();
        class_243 cam = camera.method_19326();
        matrices.method_22904(-cam.field_1352, -cam.field_1351, -cam.field_1350);
        Matrix4f matrix = matrices.method_23760().method_23761();
        // The same elapsed formula as tick, so the drawn patrol pose matches the moved NPC.
        long elapsed = System.currentTimeMillis() + clockOffset - startMs;
        for (JsonObject guard : GUARDS) {
            NpcData npc = NpcCache.get(str(guard, "npc_id"));
            if (npc == null || !npc.isActive || !PlayerVisibilityManager.isNpcVisible(npc.id, npc.visibilityDefault)) continue;
            State state = STATES.get(str(guard, "guard_id"));
            StructureGuardPolicy.Pose patrol = StructureGuardPolicy.pose(guard, elapsed);
            // Engaged guards are drawn at their tracked position and yaw; patrolling guards are
            // drawn from the policy pose.
            class_243 position = state != null && state.phase != Phase.PATROL && state.position != null
                    ? state.position : patrol.position();
            float yaw = state != null && state.phase != Phase.PATROL ? state.yaw : patrol.yaw();
            double length = num(guard, "cone_length", 8.0);
            double half = num(guard, "cone_width", 5.0) / 2.0;
            double rad = Math.toRadians(yaw);
            // The forward vector matches facing's convention, and (fz, -fx) is perpendicular to
            // it; for yaw 0, forward is (0, 1) and right is (1, 0).
            double fx = -Math.sin(rad), fz = Math.cos(rad);
            double rx = fz, rz = -fx;
            double x = position.field_1352, y = position.field_1351 + 0.05, z = position.field_1350;
            // With the defaults of length 8 and width 5, a guard at yaw 0 draws a triangle from
            // its feet to the points (x-2.5, z+8) and (x+2.5, z+8).
            double ex = x + fx * length, ez = z + fz * length;
            // Cone outline: red while the guard is engaged, cyan while patrolling.
            boolean alert = state != null && state.phase != Phase.PATROL && state.phase != Phase.RESOLVED;
            int r = alert ? 255 : 45, g = alert ? 55 : 220, b = alert ? 55 : 255;
            // Two side edges and one far edge close the triangle, drawn 0.05 blocks above the
            // position.
            edge(matrix, consumer, x, y, z, ex + rx * half, y, ez + rz * half, r, g, b);
            edge(matrix, consumer, x, y, z, ex - rx * half, y, ez - rz * half, r, g, b);
            edge(matrix, consumer, ex - rx * half, y, ez - rz * half, ex + rx * half, y, ez + rz * half, r, g, b);
            if (alert) alertLabel(matrices, immediate, position.method_1031(0, 2.8, 0));
        }
        matrices.method_22909();
        immediate.method_22993();
    }

    private static void alertLabel(class_4587 matrices,
                                   class_4597.class_4598 immediate, class_243 position) {
        class_310 mc = class_310.method_1551();
        matrices.method_22903();
        matrices.method_22904(position.field_1352, position.field_1351, position.field_1350);
        matrices.method_22907(mc.method_1561().method_24197());
        matrices.method_22905(-0.045f, -0.045f, 0.045f);
        class_2561 marker = class_2561.method_43470("§c§l!");
        // Shifting left by half the method_27525 width centres the marker above the guard.
        float x = -mc.field_1772.method_27525(marker) / 2f;
        mc.field_1772.method_30882(marker, x, 0, 0xffffffff, false, matrices.method_23760().method_23761(),
                immediate, class_327.class_6415.field_33994, Integer.MIN_VALUE, 15728880);
        matrices.method_22909();
    }

    /**
     * Emits two vertices with alpha 220, both carrying the unit direction of the segment as their
     * normal.
     */
    private static void edge(Matrix4f matrix, class_4588 consumer, double ax, double ay, double az,
                             double bx, double by, double bz, int r, int g, int b) {
        float dx = (float) (bx - ax), dy = (float) (by - ay), dz = (float) (bz - az);
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Zero-length segments are skipped, which avoids dividing by zero when normalizing.
        if (len < 1.0e-6f) return;
        consumer.method_22918(matrix, (float) ax, (float) ay, (float) az).method_1336(r, g, b, 220).method_22914(dx / len, dy / len, dz / len);
        consumer.method_22918(matrix, (float) bx, (float) by, (float) bz).method_1336(r, g, b, 220).method_22914(dx / len, dy / len, dz / len);
    }

    /**
     * Returns the first guard whose guard_id matches exactly, or null.
     */
    private static JsonObject guardById(String id) {
        return GUARDS.stream().filter(value -> id.equals(str(value, "guard_id"))).findFirst().orElse(null);
    }

    /**
     * Serializes a position as an {x, y, z} JSON object for the detect request.
     */
    private static JsonObject vec(class_243 value) {
        JsonObject out = new JsonObject(); out.addProperty("x", value.field_1352); out.addProperty("y", value.field_1351); out.addProperty("z", value.field_1350); return out;
    }
    private static String local(JsonObject value, String key, String fallback) {
        String loaded = str(value, key);
        return loaded.isBlank() ? fallback : loaded;
    }
    /**
     * Returns an empty string when the object is null, the key is missing or null, or reading it
     * as a string throws.
     */
    private static String str(JsonObject o, String k){try{return o==null||!o.has(k)||o.get(k).isJsonNull()?"":o.get(k).getAsString();}catch(Exception e){return "";}}
    /**
     * Returns the fallback when the key is missing or its value cannot be read as a double.
     */
    private static double num(JsonObject o, String k, double f){try{return o.has(k)?o.get(k).getAsDouble():f;}catch(Exception e){return f;}}
}
