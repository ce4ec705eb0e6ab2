/*
 * Runs the client side of structure way pads. Each client tick it works out which structure the
 * player is in, then fetches that structure's pads and an interaction token through
 * StructureWayPadApi. It then watches the player's movement for entry onto a pad and drives a
 * scripted journey. A journey reserves with the server, pulls the player to the pad center, spins
 * the view, and pushes the player along the pad direction while each step is checked for room and
 * ground. It then reports completion and may chain into the next pad the player lands on. All
 * state is static and used on the client thread; network callbacks re-enter through client.execute
 * and check the generation, the context or the active journey before acting, while an edit-mode
 * local test reuses the same driving with no server calls.
 */
package net.velneza.arena;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.adminmagic.AdminMagicDashController;
import net.velneza.loupgarou.LoupGarouState;
import net.velneza.npc.PlayerVisibilityManager;
import net.velneza.pokekart.PokeKartState;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaTime;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_1313;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_746;
import net.minecraft.class_7833;

/**
 * Utility class with a private constructor and only static members, so one client has at most one
 * active journey and one set of loaded pads.
 */
public final class StructureWayPadClient {
    /**
     * Journey stages in the order drive moves through them. CENTER, SPIN and TRAVEL are driven
     * locally, COMPLETING waits for the server's answer, and CHAIN_WAIT pauses before looking for
     * a following pad; local tests start at SPIN and end after TRAVEL.
     */
    private enum Phase {
        CENTER,
        SPIN,
        TRAVEL,
        COMPLETING,
        CHAIN_WAIT
    }

    /**
     * Mutable state of the one running journey. id stays blank for local tests, which is how abort
     * and reset know not to cancel anything on the server. lastControlled is the last position
     * this code produced, used to spot outside teleports.
     */
    private static final class Journey {
        String id = "";
        String padId;
        String completionRequest = "";
        Pad pad;
        Phase phase = Phase.CENTER;
        long phaseAt;
        long chainAt;
        int centerMs;
        int spinMs;
        double speed;
        double distance;
        double traveled;
        class_243 lastControlled;
        boolean usable;
        boolean localTest;
    }

    /**
     * Pad snapshot taken from the runtime response, or built from a world object for a local test;
     * center is the pad's middle point and the descriptor supplies size, yaw, direction and
     * maximum distance.
     */
    private record Pad(
            String id,
            String worldObjectId,
            String objectId,
            String structureId,
            String dimension,
            class_243 center,
            boolean enabled,
            boolean visibilityDefault,
            StructureWayPadDescriptor descriptor
    ) {
    }

    /**
     * All pads of the current structure in response order; continueChain and render walk this
     * list, while PAD_CELLS indexes the same pads by 16-block cell for detect.
     */
    private static final List<Pad> PADS = new ArrayList<>();
    private static final Map<Long, List<Pad>> PAD_CELLS = new HashMap<>();
    /**
     * CONTACTS holds the pads the player stood in on the last detect pass, so standing on a pad
     * triggers it only once until the player steps off. VISITED holds the pads already used in the
     * current chain.
     */
    private static final Set<String> CONTACTS = new HashSet<>();
    private static final Set<String> VISITED = new LinkedHashSet<>();
    private static final class_2960 TEXTURE =
            class_2960.method_60655("velneza", "textures/gui/structures/way_pad.png");

    private static boolean registered;
    private static boolean refreshing;
    private static boolean reservePending;
    /**
     * contextStructure and contextAttempt identify what PADS and token belong to; a change to
     * either throws both away and starts a refresh.
     */
    private static String contextStructure = "";
    private static String contextAttempt = "";
    private static String token = "";
    private static String chainId = "";
    /**
     * tokenExpires is a wall-clock time from the server and is compared against
     * System.currentTimeMillis, while refreshAt uses the monotonic clock.
     */
    private static long tokenExpires;
    private static long refreshAt;
    /**
     * generation is bumped by every refresh and by reset, and a refresh callback whose captured
     * value no longer matches is ignored. sequence numbers the reserve and complete requests sent
     * under the current token and restarts at 0 with each new token.
     */
    private static long generation;
    private static long sequence;
    /**
     * chainIndex counts chain steps and is capped at 32 in continueChain; outsideTicks counts
     * passes with the player off every pad, and reaching 10 ends the chain.
     */
    private static int chainIndex;
    private static int outsideTicks;
    /**
     * Player position from the previous pass, used as the start of the movement segment that
     * detect tests against pads; null makes the next pass use a zero-length segment.
     */
    private static class_243 previousPosition;
    /**
     * Optional boxes from the runtime response; when either is present, safeAt accepts only points
     * inside one of them.
     */
    private static JsonObject zone;
    private static JsonObject spectatorZone;
    private static Journey active;

    private StructureWayPadClient() {
    }

    /**
     * The flag stops a second registration of the tick handler, which would otherwise run tick
     * twice per client tick.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(StructureWayPadClient::tick);
    }

    /**
     * True for the whole life of a journey, including the server-wait phases and local tests, not
     * only while the player is being moved.
     */
    public static boolean isMovementLocked() {
        return active != null;
    }

    /**
     * Called every driven tick and from suppressKeys. It passes class_243.field_1353 to
     * method_18799, calls method_5728(false) and zeroes the input fields, holding the player
     * between drive's own method_5784 moves.
     */
    public static void enforceMovementLock(class_746 player) {
        if (player == null || active == null) {
            return;
        }
        player.method_18799(class_243.field_1353);
        player.method_5728(false);
        if (player.field_3913 != null) {
            player.field_3913.field_3905 = 0.0F;
            player.field_3913.field_3907 = 0.0F;
            player.field_3913.field_3904 = false;
            player.field_3913.field_3903 = false;
        }
    }

    /**
     * Drops every piece of state. Bumping generation first makes a refresh still in flight discard
     * its answer, and blanking contextStructure makes pending reserve callbacks see a context
     * mismatch.
     */
    public static void reset() {
        generation++;
        // Only a server journey has an id; the cancel is sent before the context it needs is
        // cleared below.
        if (active != null && !active.id.isBlank() && !contextStructure.isBlank()) {
            StructureWayPadApi.cancel(contextStructure, active.id, "CLIENT_RESET");
        }
        active = null;
        refreshing = false;
        reservePending = false;
        PADS.clear();
        PAD_CELLS.clear();
        CONTACTS.clear();
        VISITED.clear();
        chainId = "";
        token = "";
        contextAttempt = "";
        contextStructure = "";
        sequence = 0;
        refreshAt = 0;
        tokenExpires = 0;
        outsideTicks = 0;
        chainIndex = 0;
        previousPosition = null;
        spectatorZone = null;
        zone = null;
    }

    /**
     * Starts an editor-only trial of a pad with no reservation, token or completion request; the
     * result only tells whether the trial began.
     */
    public static boolean startLocalTest(WorldObjectData object) {
        class_310 client = class_310.method_1551();
        if (object == null
                || client.field_1724 == null
                || client.field_1687 == null
                || !StructureEditMode.isActive()) {
            return false;
        }

        StructureWayPadDescriptor descriptor = StructureWayPadDescriptor.from(object.structureWayPad);
        String dimension = client.field_1687.method_27983().method_29177().toString();
        if (!sameDimension(object.dimension, dimension)) {
            return false;
        }
        class_243 center = new class_243(object.x, object.y, object.z);
        // The path is planned through StructureWayPadWorldPath with the editor arena instead of
        // this class's plan method.
        StructureWayPadPathPlanner.Plan plan = StructureWayPadWorldPath.plan(
                client,
                center,
                descriptor,
                dimension,
                StructureEditMode.arena()
        );
        if (!plan.usable()) {
            client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                    ? "§c[Structure] Local test impossible: no safe destination beyond the pad."
                    : "§c[Structure] Test local impossible : aucune destination sûre au-delà du pad."), false);
            return false;
        }

        // The object id doubles as the pad id, and the structure comes from the object itself
        // rather than from a loaded runtime context.
        Pad pad = new Pad(
                String.valueOf(object.objectId),
                String.valueOf(object.id),
                String.valueOf(object.objectId),
                String.valueOf(object.structureId),
                dimension,
                center,
                true,
                object.visibilityDefault,
                descriptor
        );
        Journey journey = new Journey();
        journey.localTest = true;
        journey.pad = pad;
        journey.padId = pad.id;
        // Local tests skip CENTER, because the player is placed on the center directly below; the
        // spin is a fixed 1200 ms and the speed a fixed 8 instead of server-supplied values.
        journey.phase = Phase.SPIN;
        journey.phaseAt = VelneZaTime.monotonicMillis();
        journey.spinMs = 1200;
        journey.speed = 8.0;
        journey.distance = plan.distance();
        journey.usable = true;
        client.field_1724.method_33574(center);
        client.field_1724.method_36456(descriptor.yaw());
        client.field_1724.method_5847(descriptor.yaw());
        client.field_1724.method_18799(class_243.field_1353);
        // Recording the placed position keeps drive's teleport check from firing on the jump to
        // the center just made.
        journey.lastControlled = client.field_1724.method_19538();
        active = journey;
        StructureEditMode.acceptControlledFreecamPosition(client.field_1724);
        return true;
    }

    /**
     * Per-tick entry point. Without a player or world any journey is dropped, and in edit mode
     * only a local test may run. Otherwise an active journey is driven, or pads are loaded for the
     * current structure and the player's movement is checked against them.
     */
    private static void tick(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) {
            if (active != null) {
                reset();
            }
            return;
        }

        if (StructureEditMode.isActive()) {
            if (active != null && active.localTest) {
                // Opening any screen ends a local test at once, whatever its phase.
                if (client.field_1755 != null) {
                    abort(client, "LOCAL_TEST_SCREEN_OPENED");
                    return;
                }
                drive(client);
                if (active != null) {
                    suppressKeys(client);
                    StructureEditMode.acceptControlledFreecamPosition(client.field_1724);
                }
                return;
            }
            // A runtime journey cannot go on once the editor is open, so it is aborted and the
            // server told.
            if (active != null) {
                abort(client, "EDITOR_OPENED");
            }
            clearContextIfIdle();
            previousPosition = client.field_1724.method_19538();
            return;
        }

        if (active != null) {
            long now = VelneZaTime.monotonicMillis();
            // Aborts in two cases. The first is a screen open during CENTER, SPIN or TRAVEL; the
            // server-wait phases carry on behind a screen. The second is CENTER having used up
            // centerMs while the player is still more than 0.15 horizontally from the pad center:
            // with centerMs 600, a player still 0.2 away after 600 ms aborts here before drive
            // runs.
            if (client.field_1755 != null
                    && (active.phase == Phase.CENTER
                    || active.phase == Phase.SPIN
                    || active.phase == Phase.TRAVEL)
                    || active.phase == Phase.CENTER
                    && now - active.phaseAt >= active.centerMs
                    && Math.hypot(
                    client.field_1724.method_23317() - active.pad.center.field_1352,
                    client.field_1724.method_23321() - active.pad.center.field_1350
            ) > 0.15) {
                abort(client, "CENTER_OR_SCREEN_BLOCKED");
                return;
            }
            drive(client);
            if (active != null) {
                suppressKeys(client);
            }
            return;
        }

        String structure = desiredStructure(client);
        // An attempt id is only set while an arena attempt is in progress and is blank elsewhere,
        // so entering or leaving an attempt also counts as a context change.
        String attempt = ArenaAttemptState.current.inProgress && ArenaManager.activeArena != null
                ? ArenaAttemptState.current.attemptId
                : "";
        if (structure.isBlank()) {
            clearContextIfIdle();
            previousPosition = client.field_1724.method_19538();
            return;
        }
        // On a new structure or attempt the old pads and token are discarded at once, so no pad of
        // the old context can be entered while the refresh is pending.
        if (!structure.equals(contextStructure) || !Objects.equals(attempt, contextAttempt)) {
            contextStructure = structure;
            contextAttempt = attempt;
            token = "";
            PADS.clear();
            PAD_CELLS.clear();
            CONTACTS.clear();
            previousPosition = client.field_1724.method_19538();
            refresh(client);
            return;
        }

        long now = VelneZaTime.monotonicMillis();
        // A valid, fresh token (or a request already in flight) lets pad detection run this tick.
        if (!token.isBlank()
                && now < refreshAt
                && System.currentTimeMillis() + 5_000 < tokenExpires
                || refreshing
                || reservePending) {
            detect(client);
            return;
        }
        // Reached with the token missing, past refreshAt or within 5 s of expiry, and with nothing
        // in flight. Detection is skipped this tick, but previousPosition still advances so the
        // next segment starts here.
        refresh(client);
        previousPosition = client.field_1724.method_19538();
    }

    /**
     * Inside an arena attempt the arena decides. Otherwise the result is the structure of the
     * nearest visible, non-hidden way-pad world object within 16 of the player, or blank when
     * there is none, which tick treats as leaving every structure.
     */
    private static String desiredStructure(class_310 client) {
        if (ArenaAttemptState.current.inProgress && ArenaManager.activeArena != null) {
            return ArenaManager.activeArena.canonicalId();
        }
        String dim = client.field_1687.method_27983().method_29177().toString();
        WorldObjectData nearest = null;
        double best = Double.MAX_VALUE;
        for (WorldObjectData object : WorldObjectCache.getActiveNear(
                dim,
                client.field_1724.method_23317(),
                client.field_1724.method_23321(),
                16.0
        )) {
            if (!"structure_way_pad".equalsIgnoreCase(object.type)
                    || object.structureId == null
                    || object.structureId.isBlank()
                    || !PlayerVisibilityManager.isWoVisible(object.id, object.objectId, object.visibilityDefault)
                    || StructureComponentGroupState.hides(object)) {
                continue;
            }
            double distance = object.getPos().method_1025(client.field_1724.method_19538());
            if (distance < best) {
                best = distance;
                nearest = object;
            }
        }
        return nearest == null ? "" : nearest.structureId;
    }

    /**
     * Called each tick outside any structure. Context state is cleared on the first such tick,
     * while chain state is cleared only once the count reaches 10, so briefly leaving the
     * structure's range does not end a chain.
     */
    private static void clearContextIfIdle() {
        if (!contextStructure.isBlank()) {
            PADS.clear();
            PAD_CELLS.clear();
            CONTACTS.clear();
            token = "";
            contextAttempt = "";
            contextStructure = "";
            spectatorZone = null;
            zone = null;
        }
        if (++outsideTicks >= 10) {
            chainId = "";
            chainIndex = 0;
            VISITED.clear();
        }
    }

    /**
     * Asynchronous. At most one refresh runs at a time, and the callback is posted back to the
     * client thread, where a success replaces token, pads and zones together.
     */
    private static void refresh(class_310 client) {
        if (refreshing || contextStructure.isBlank()) {
            return;
        }
        refreshing = true;
        // Generation, structure and attempt are captured so the callback can tell whether things
        // moved on; after a reset the generation differs and the answer is dropped, leaving
        // refreshing as reset set it.
        long current = ++generation;
        String structure = contextStructure;
        String attempt = contextAttempt;
        StructureWayPadApi.runtime(structure, attempt).thenAccept(result -> client.execute(() -> {
            if (current != generation) {
                return;
            }
            refreshing = false;
            // A changed structure drops the answer, but refreshing is already cleared, so the next
            // tick can request pads for the new context.
            if (!structure.equals(contextStructure)) {
                return;
            }
            if (result.has("error")) {
                // On error the old token and pads are kept, and refreshAt is put 3 s ahead, which
                // only matters while a token is still held.
                refreshAt = VelneZaTime.monotonicMillis() + 3_000;
                return;
            }
            token = str(result, "interaction_token");
            tokenExpires = longValue(result, "interaction_token_expires_at_ms", 0);
            // A successful answer is reused for 60 s unless the token comes within 5 s of
            // tokenExpires first, as checked in tick.
            refreshAt = VelneZaTime.monotonicMillis() + 60_000;
            sequence = 0;
            PADS.clear();
            PAD_CELLS.clear();
            if (result.has("pads") && result.get("pads").isJsonArray()) {
                for (JsonElement element : result.getAsJsonArray("pads")) {
                    if (!element.isJsonObject()) continue;
                    JsonObject row = element.getAsJsonObject();
                    // Missing or malformed fields fall back through the helpers: position 0,
                    // enabled true, visibility default false, and an empty descriptor object.
                    JsonObject descriptor = row.has("descriptor") && row.get("descriptor").isJsonObject()
                            ? row.getAsJsonObject("descriptor")
                            : new JsonObject();
                    Pad pad = new Pad(
                            str(row, "id"),
                            str(row, "world_object_id"),
                            str(row, "object_id"),
                            structure,
                            str(row, "dimension"),
                            new class_243(number(row, "x", 0), number(row, "y", 0), number(row, "z", 0)),
                            bool(row, "runtime_enabled", true),
                            bool(row, "visibility_default", false),
                            StructureWayPadDescriptor.from(descriptor)
                    );
                    PADS.add(pad);
                    // Each pad is indexed only under the cell holding its center; candidates makes
                    // up for this by also reading the eight neighbouring cells.
                    PAD_CELLS.computeIfAbsent(cellKey(pad.center.field_1352, pad.center.field_1350), ignored -> new ArrayList<>()).add(pad);
                }
            }
            // Gson deep copies are kept, so later changes to the response object cannot alter the
            // stored zones.
            zone = result.has("zone") && result.get("zone").isJsonObject()
                    ? result.getAsJsonObject("zone").deepCopy()
                    : null;
            spectatorZone = result.has("spectator_zone") && result.get("spectator_zone").isJsonObject()
                    ? result.getAsJsonObject("spectator_zone").deepCopy()
                    : null;
        }));
    }

    /**
     * Tests the movement since the last pass against nearby pads. A pad is touched when the
     * current position is inside it. It is entered when touched, or when the segment from the
     * previous position crosses its square within 0.40 vertically, as long as it was not touched
     * last pass and is not yet visited in this chain. Only the first entered pad in candidate
     * order starts a reservation.
     */
    private static void detect(class_310 client) {
        class_243 current = client.field_1724.method_19538();
        // On the first pass after a reset previousPosition is null and the segment collapses to
        // the current point.
        class_243 from = previousPosition == null ? current : previousPosition;
        previousPosition = current;
        String dimension = client.field_1687.method_27983().method_29177().toString();
        Set<String> touching = new HashSet<>();
        Pad entered = null;
        for (Pad pad : candidates(from, current)) {
            // Skips pads that are disabled, in another dimension, more than 0.40 above or below
            // the player, or hidden for this player.
            if (!pad.enabled
                    || !sameDimension(pad.dimension, dimension)
                    || Math.abs(current.field_1351 - pad.center.field_1351) > 0.40
                    || !visible(pad)) {
                continue;
            }
            boolean inside = inside(pad, current);
            if (inside) {
                touching.add(pad.id);
            }
            // The segment test catches a pad the player passed over between two ticks without ever
            // standing inside it. The y bounds require the segment's height range to overlap the
            // band 0.40 around the pad.
            boolean crossed = StructureWayPadPathPlanner.segmentIntersectsSquare(
                    from,
                    current,
                    pad.center,
                    pad.descriptor.size
            ) && Math.min(from.field_1351, current.field_1351) <= pad.center.field_1351 + 0.40
                    && Math.max(from.field_1351, current.field_1351) >= pad.center.field_1351 - 0.40;
            if ((inside || crossed) && !CONTACTS.contains(pad.id)
                    && !VISITED.contains(pad.id) && entered == null) {
                entered = pad;
            }
        }
        // Makes CONTACTS equal to the touched set, so pads stepped off are forgotten and can
        // trigger again later.
        CONTACTS.retainAll(touching);
        CONTACTS.addAll(touching);
        // Ten consecutive passes off every pad end the chain and forget which pads it used.
        if (touching.isEmpty()) {
            if (++outsideTicks >= 10) {
                chainId = "";
                chainIndex = 0;
                VISITED.clear();
            }
        } else {
            outsideTicks = 0;
        }
        // canStart is only consulted once a pad was entered. If it fails while the player stands
        // inside the pad, that pad is already in CONTACTS and will not trigger until the player
        // steps off and back on.
        if (entered != null && canStart(client)) {
            reserve(client, entered, false, 0);
        }
    }

    /**
     * Every condition must hold. No screen may be open, and the listed player-state checks must
     * pass. Vertical speed must be under 0.25 either way, edit mode must be off, and none of the
     * kart, movement-block, dash or battle systems may report the player busy.
     */
    private static boolean canStart(class_310 client) {
        class_746 player = client.field_1724;
        return player != null
                && client.field_1755 == null
                && player.method_5805()
                && !player.method_7325()
                && !player.method_5765()
                && !player.method_31549().field_7479
                && !player.method_6128()
                && player.method_24828()
                && Math.abs(player.method_18798().field_1351) < 0.25
                && !StructureEditMode.isActive()
                && PokeKartState.match() == null
                && !LoupGarouState.isMovementBlocked()
                && !AdminMagicDashController.shouldSuppressMovementPackets()
                && !PokeventCobblemonBridge.isParticipantInActiveBattle(player.method_5477().getString());
    }

    private static boolean visible(Pad pad) {
        return PlayerVisibilityManager.isWoVisible(pad.worldObjectId, pad.objectId, pad.visibilityDefault);
    }

    /**
     * Allows only one outstanding reservation, and none without a token or during a journey. The
     * chain id is created on the first pad of a chain and reused for chained pads until some path
     * blanks it.
     */
    private static void reserve(class_310 client, Pad pad, boolean chained, int retry) {
        if (reservePending || token.isBlank() || active != null) {
            return;
        }
        reservePending = true;
        if (chainId.isBlank()) {
            chainId = UUID.randomUUID().toString();
        }
        // The request id and sequence are fixed here, so every retry of this reservation repeats
        // the same values.
        String request = UUID.randomUUID().toString();
        long requestSequence = ++sequence;
        reserveRequest(client, pad, chained, retry, request, requestSequence);
    }

    /**
     * Sends one reservation attempt. The context captured at send time must still match on return;
     * otherwise the answer is ignored and the pending flag cleared.
     */
    private static void reserveRequest(
            class_310 client,
            Pad pad,
            boolean chained,
            int retry,
            String request,
            long requestSequence
    ) {
        String expectedStructure = contextStructure;
        String expectedAttempt = contextAttempt;
        JsonObject body = new JsonObject();
        body.addProperty("attempt_id", expectedAttempt);
        body.addProperty("request_id", request);
        body.addProperty("interaction_token", token);
        body.addProperty("sequence", requestSequence);
        body.addProperty("chain_id", chainId);
        body.addProperty("chain_index", chainIndex);
        body.add("player_position", position(client, pad.dimension));
        StructureWayPadApi.reserve(expectedStructure, pad.id, body).thenAccept(result -> client.execute(() -> {
            if (!expectedStructure.equals(contextStructure) || !expectedAttempt.equals(contextAttempt)) {
                reservePending = false;
                return;
            }
            if (result.has("error")) {
                boolean transport = bool(result, "transport_error", false);
                // Transport failures are retried after 800 ms up to three times, four attempts in
                // all. reservePending stays set meanwhile, blocking other reservations.
                if (transport && retry < 3) {
                    CompletableFuture.delayedExecutor(800, TimeUnit.MILLISECONDS)
                            .execute(() -> client.execute(() -> reserveRequest(client, pad, chained, retry + 1, request, requestSequence)));
                    return;
                }
                reservePending = false;
                // A token rejected by the server triggers a fresh runtime fetch; other errors just
                // leave the player free to try another pad.
                if ("structure_way_pad_token_invalid".equals(str(result, "error"))) {
                    refresh(client);
                }
                return;
            }
            reservePending = false;
            beginJourney(client, pad, result);
        }));
    }

    /**
     * Builds the journey from the reservation answer with server timings clamped: center_ms 900
     * becomes 600, spin_ms 0 becomes 1 because it is a divisor in SPIN, and travel_speed 30
     * becomes 20 while 0.5 becomes 1.
     */
    private static void beginJourney(class_310 client, Pad pad, JsonObject result) {
        Journey journey = new Journey();
        journey.id = str(result, "journey_id");
        journey.pad = pad;
        journey.padId = pad.id;
        journey.centerMs = Math.max(0, Math.min(600, integer(result, "center_ms", 600)));
        journey.spinMs = Math.max(1, integer(result, "spin_ms", 1200));
        journey.speed = Math.max(1.0, Math.min(20.0, number(result, "travel_speed", 8.0)));
        journey.phaseAt = VelneZaTime.monotonicMillis();
        // The path is planned locally. An unusable plan does not stop the journey here; instead
        // CENTER aborts with NO_SAFE_DESTINATION once centering ends, which also cancels the
        // reservation.
        StructureWayPadPathPlanner.Plan plan = plan(client, pad);
        journey.distance = plan.distance();
        journey.usable = plan.usable();
        journey.lastControlled = client.field_1724.method_19538();
        active = journey;
        // Marking the pad visited and in contact stops detect and continueChain from picking it
        // again in this chain.
        VISITED.add(pad.id);
        CONTACTS.add(pad.id);
        VelneZaDiagnostics.debug("[WayPad] Reserved {} distance={} usable={}", pad.id, journey.distance, journey.usable);
    }

    /**
     * Plans along the descriptor's horizontal direction within its size and maxDistance, with
     * safeAt as the test for each candidate point.
     */
    private static StructureWayPadPathPlanner.Plan plan(class_310 client, Pad pad) {
        class_243 direction = new class_243(pad.descriptor.directionX(), 0.0, pad.descriptor.directionZ());
        return StructureWayPadPathPlanner.plan(
                pad.center,
                direction,
                pad.descriptor.size,
                pad.descriptor.maxDistance,
                point -> safeAt(client, pad, point)
        );
    }

    /**
     * A point is usable only when all of these hold: its chunk is loaded, it lies inside the zone
     * boxes if any exist, and the player's box moved there at pad height (adjusted by 0.02 on x
     * and z) passes method_8587 while the same box lowered by 0.14 fails it. The point thus needs
     * room at pad height but not just beneath it.
     */
    private static boolean safeAt(class_310 client, Pad pad, class_243 point) {
        class_746 player = client.field_1724;
        if (player == null || client.field_1687 == null) {
            return false;
        }
        class_2338 chunk = class_2338.method_49638(point);
        if (!client.field_1687.method_8393(
                chunk.method_10263() >> 4,
                chunk.method_10260() >> 4
        ) || !insideConfiguredZone(point, pad.dimension)) {
            return false;
        }
        class_238 base = player.method_5829();
        class_238 target = base
                .method_989(point.field_1352 - player.method_23317(), pad.center.field_1351 - player.method_23318(), point.field_1350 - player.method_23321())
                .method_35580(0.02, 0.0, 0.02);
        if (!client.field_1687.method_8587(player, target)) {
            return false;
        }
        return !client.field_1687.method_8587(player, target.method_989(0.0, -0.14, 0.0));
    }

    /**
     * With no zone boxes every point passes; with one or both, the point must lie in at least one
     * of them.
     */
    private static boolean insideConfiguredZone(class_243 point, String dimension) {
        if (zone == null && spectatorZone == null) {
            return true;
        }
        return insideBox(zone, point, dimension) || insideBox(spectatorZone, point, dimension);
    }

    /**
     * Corners may come in either order, and each axis reaches 1.0 past the larger value, so x1 =
     * 10 and x2 = 5 accepts x from 5 through 11. A box without a dimension key matches any
     * dimension, and a missing corner reads as 0.
     */
    private static boolean insideBox(JsonObject box, class_243 point, String dimension) {
        if (box == null) {
            return false;
        }
        if (box.has("dimension") && !sameDimension(str(box, "dimension"), dimension)) {
            return false;
        }
        return point.field_1352 >= Math.min(number(box, "x1", 0), number(box, "x2", 0))
                && point.field_1352 <= Math.max(number(box, "x1", 0), number(box, "x2", 0)) + 1.0
                && point.field_1351 >= Math.min(number(box, "y1", 0), number(box, "y2", 0))
                && point.field_1351 <= Math.max(number(box, "y1", 0), number(box, "y2", 0)) + 1.0
                && point.field_1350 >= Math.min(number(box, "z1", 0), number(box, "z2", 0))
                && point.field_1350 <= Math.max(number(box, "z1", 0), number(box, "z2", 0)) + 1.0;
    }

    /**
     * Advances the active journey by one tick. Shared guards abort when the method_5805 or
     * method_5765 checks fail or the dimension changes. They also abort when the player's
     * method_1025 value against the last controlled position exceeds 4.0.
     */
    private static void drive(class_310 client) {
        Journey journey = active;
        class_746 player = client.field_1724;
        if (journey == null || player == null) {
            return;
        }
        if (!player.method_5805() || player.method_5765()
                || !sameDimension(journey.pad.dimension, client.field_1687.method_27983().method_29177().toString())) {
            abort(client, "PLAYER_CONTEXT_CHANGED");
            return;
        }
        if (journey.lastControlled != null && player.method_19538().method_1025(journey.lastControlled) > 4.0) {
            abort(client, "EXTERNAL_TELEPORT");
            return;
        }
        enforceMovementLock(player);
        long now = VelneZaTime.monotonicMillis();
        if (journey.phase == Phase.CENTER) {
            class_243 delta = new class_243(
                    journey.pad.center.field_1352 - player.method_23317(),
                    0.0,
                    journey.pad.center.field_1350 - player.method_23321()
            );
            double length = delta.method_37267();
            // Moves at most 0.25 per tick toward the center and stops moving within 0.025. The
            // phase ends at 0.03 or once centerMs has passed, whichever comes first; from 0.6 away
            // it takes moves of 0.25, 0.25 and 0.1.
            if (length > 0.025) {
                player.method_5784(
                        class_1313.field_6308,
                        delta.method_1029().method_1021(Math.min(0.25, length))
                );
            }
            journey.lastControlled = player.method_19538();
            if (length <= 0.03 || now - journey.phaseAt >= journey.centerMs) {
                player.method_36456(journey.pad.descriptor.yaw());
                player.method_5847(player.method_36454());
                // A journey without a usable plan is only abandoned here, after centering, so the
                // player is left on the pad center.
                if (!journey.usable) {
                    abort(client, "NO_SAFE_DESTINATION");
                    return;
                }
                journey.phase = Phase.SPIN;
                journey.phaseAt = now;
            }
            return;
        }

        if (journey.phase == Phase.SPIN) {
            // progress runs from 0 to 1 over spinMs and spinYaw supplies the turning view; the
            // last tick snaps back to the pad yaw before TRAVEL.
            double progress = Math.min(1.0, (double) (now - journey.phaseAt) / journey.spinMs);
            float yaw = StructureWayPadDescriptor.spinYaw(journey.pad.descriptor.yaw(), progress);
            player.method_36456(yaw);
            player.method_5847(yaw);
            journey.lastControlled = player.method_19538();
            if (progress >= 1.0) {
                player.method_36456(journey.pad.descriptor.yaw());
                player.method_5847(player.method_36454());
                journey.phase = Phase.TRAVEL;
                journey.phaseAt = now;
            }
            return;
        }

        if (journey.phase == Phase.TRAVEL) {
            // Each tick moves speed/20 along the direction and never past distance, so speed 8
            // over a distance of 1.0 gives targets 0.4, 0.8 and 1.0. Each target must pass safeAt,
            // so travel ends before the first unsafe point.
            double next = Math.min(journey.distance, journey.traveled + journey.speed / 20.0);
            double step = next - journey.traveled;
            class_243 target = journey.pad.center.method_1031(
                    journey.pad.descriptor.directionX() * next,
                    0.0,
                    journey.pad.descriptor.directionZ() * next
            );
            if (step <= 1.0E-5 || !safeAt(client, journey.pad, target)) {
                finishTravel(client);
                return;
            }
            player.method_5784(
                    class_1313.field_6308,
                    new class_243(
                            journey.pad.descriptor.directionX() * step,
                            0.0,
                            journey.pad.descriptor.directionZ() * step
                    )
            );
            // Projects the real position onto the direction to learn how far the move actually
            // got. A gain of less than 0.01 means the move was blocked, and travel ends where the
            // player stands.
            double actual = (player.method_23317() - journey.pad.center.field_1352) * journey.pad.descriptor.directionX()
                    + (player.method_23321() - journey.pad.center.field_1350) * journey.pad.descriptor.directionZ();
            if (actual <= journey.traveled + 0.01) {
                finishTravel(client);
                return;
            }
            // Capped at next, so overshoot from the move is not reported as extra distance.
            journey.traveled = Math.min(next, actual);
            player.method_36456(journey.pad.descriptor.yaw());
            player.method_5847(player.method_36454());
            journey.lastControlled = player.method_19538();
            // Ends within 0.02 of the planned distance instead of waiting for a step below 1.0E-5.
            if (journey.traveled >= journey.distance - 0.02) {
                finishTravel(client);
            }
            return;
        }

        // While waiting for the server, lastControlled follows the player, so small drift is not
        // taken for a teleport.
        if (journey.phase == Phase.COMPLETING) {
            journey.lastControlled = player.method_19538();
            return;
        }
        if (journey.phase == Phase.CHAIN_WAIT) {
            journey.lastControlled = player.method_19538();
            if (now >= journey.chainAt) {
                continueChain(client);
            }
        }
    }

    /**
     * Ends the TRAVEL phase. The COMPLETING check stops a second completion request if this runs
     * again before the answer arrives.
     */
    private static void finishTravel(class_310 client) {
        Journey journey = active;
        if (journey == null || journey.phase == Phase.COMPLETING) {
            return;
        }
        // Local tests end here with a chat notice; nothing is sent and no chain follows.
        if (journey.localTest) {
            client.field_1724.method_36456(journey.pad.descriptor.yaw());
            client.field_1724.method_5847(client.field_1724.method_36454());
            stopLocal(client);
            StructureEditMode.acceptControlledFreecamPosition(client.field_1724);
            client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                    ? "§b[Structure] Local Way-Pad test complete (no action or progression)."
                    : "§b[Structure] Test local du Pad-Way terminé (aucune action ni progression)."), false);
            return;
        }
        journey.phase = Phase.COMPLETING;
        // One request id and one sequence per completion, reused by every retry of it.
        journey.completionRequest = UUID.randomUUID().toString();
        journey.lastControlled = client.field_1724.method_19538();
        sendComplete(client, journey, ++sequence, 0);
    }

    /**
     * Reports arrival with the travelled distance, never negative, and the final position. The
     * answer is ignored unless this journey is still active, so an abort or reset in the meantime
     * wins.
     */
    private static void sendComplete(class_310 client, Journey journey, long requestSequence, int retry) {
        JsonObject body = new JsonObject();
        body.addProperty("request_id", journey.completionRequest);
        body.addProperty("interaction_token", token);
        body.addProperty("sequence", requestSequence);
        body.addProperty("travel_distance", Math.max(0.0, journey.traveled));
        body.add("final_position", position(client, journey.pad.dimension));
        StructureWayPadApi.complete(contextStructure, journey.id, body).thenAccept(result -> client.execute(() -> {
            if (active != journey) {
                return;
            }
            if (result.has("error")) {
                // Transport errors are retried after 900 ms up to four times, five attempts in
                // all; any other error, or running out of retries, aborts and cancels the journey.
                if (bool(result, "transport_error", false) && retry < 4) {
                    CompletableFuture.delayedExecutor(900, TimeUnit.MILLISECONDS)
                            .execute(() -> client.execute(() -> sendComplete(client, journey, requestSequence, retry + 1)));
                    return;
                }
                abort(client, "COMPLETE_" + str(result, "error"));
                return;
            }
            boolean blocksChain = false;
            if (result.has("event") && result.get("event").isJsonObject()) {
                JsonObject event = result.getAsJsonObject("event");
                String type = str(event, "action_type");
                // Dialogue, cinematic and warp actions end the chain, though the event is
                // dispatched in every case.
                blocksChain = Set.of("OPEN_DIALOGUE", "PLAY_CINEMATIC", "WARP_PLAYER").contains(type);
                StructureRuntimeEventClient.dispatch(event);
            }
            // An action failure is only logged; the journey still counts as complete.
            if (result.has("action_error") && !str(result, "action_error").isBlank()) {
                VelneZaDiagnostics.debug("[WayPad] Arrival action failed after transport: {}", str(result, "action_error"));
            }
            if (blocksChain) {
                chainId = "";
                chainIndex = 0;
                VISITED.clear();
                stopLocal(client);
                return;
            }
            // Otherwise the journey waits 250 ms and then looks for a pad under the player to
            // chain into.
            journey.phase = Phase.CHAIN_WAIT;
            journey.chainAt = VelneZaTime.monotonicMillis() + 250;
            journey.lastControlled = client.field_1724.method_19538();
        }));
    }

    /**
     * Chains to the next pad the player is standing in. An open screen ends the chain, and so does
     * the 32nd call, since chainIndex is checked after incrementing.
     */
    private static void continueChain(class_310 client) {
        Journey previous = active;
        if (previous == null) {
            return;
        }
        if (client.field_1755 != null) {
            chainId = "";
            chainIndex = 0;
            VISITED.clear();
            stopLocal(client);
            return;
        }
        if (++chainIndex >= 32) {
            stopLocal(client);
            return;
        }
        // Picks the first enabled, unvisited, visible pad in PADS order that contains the player;
        // unlike detect, no contact or canStart check applies.
        Pad next = null;
        class_243 position = client.field_1724.method_19538();
        for (Pad pad : PADS) {
            if (pad.enabled && !VISITED.contains(pad.id) && inside(pad, position) && visible(pad)) {
                next = pad;
                break;
            }
        }
        // active is cleared before reserving because reserve refuses while a journey is active; if
        // the reservation then fails, the player is simply left free.
        active = null;
        if (next == null) {
            stopLocal(client);
            return;
        }
        reserve(client, next, true, 0);
    }

    /**
     * Cancels the server journey when there is one, then ends the chain and releases the player.
     */
    private static void abort(class_310 client, String reason) {
        Journey journey = active;
        if (journey != null && !journey.id.isBlank() && !contextStructure.isBlank()) {
            StructureWayPadApi.cancel(contextStructure, journey.id, reason);
        }
        VelneZaDiagnostics.debug("[WayPad] Journey aborted: {}", reason);
        chainId = "";
        chainIndex = 0;
        VISITED.clear();
        stopLocal(client);
    }

    /**
     * Ends the journey locally only. Chain id, index and VISITED are left to the caller, so after
     * a normal chain end the pads used still count until ten passes off every pad.
     */
    private static void stopLocal(class_310 client) {
        active = null;
        reservePending = false;
        if (client.field_1724 != null) {
            client.field_1724.method_18799(class_243.field_1353);
            client.field_1724.method_5728(false);
        }
        releaseKeys(client);
        // Resets the segment start, so detect does not treat the journey's own movement as
        // crossing pads.
        previousPosition = client.field_1724 == null ? null : client.field_1724.method_19538();
    }

    /**
     * Runs every driven tick. Besides the movement lock it forces nine key bindings to unpressed,
     * the same list that releaseKeys clears when the journey ends.
     */
    private static void suppressKeys(class_310 client) {
        if (client.field_1724 != null) {
            enforceMovementLock(client.field_1724);
        }
        client.field_1690.field_1894.method_23481(false);
        client.field_1690.field_1881.method_23481(false);
        client.field_1690.field_1913.method_23481(false);
        client.field_1690.field_1849.method_23481(false);
        client.field_1690.field_1903.method_23481(false);
        client.field_1690.field_1832.method_23481(false);
        client.field_1690.field_1867.method_23481(false);
        client.field_1690.field_1886.method_23481(false);
        client.field_1690.field_1904.method_23481(false);
    }

    private static void releaseKeys(class_310 client) {
        client.field_1690.field_1894.method_23481(false);
        client.field_1690.field_1881.method_23481(false);
        client.field_1690.field_1913.method_23481(false);
        client.field_1690.field_1849.method_23481(false);
        client.field_1690.field_1903.method_23481(false);
        client.field_1690.field_1832.method_23481(false);
        client.field_1690.field_1867.method_23481(false);
        client.field_1690.field_1886.method_23481(false);
        client.field_1690.field_1904.method_23481(false);
    }

    /**
     * Square footprint with a 0.25 margin and a vertical band of 0.80, so a size-2 pad accepts
     * points up to 1.25 from the center on x and z.
     */
    private static boolean inside(Pad pad, class_243 point) {
        double half = pad.descriptor.size * 0.5 + 0.25;
        return Math.abs(point.field_1352 - pad.center.field_1352) <= half
                && Math.abs(point.field_1350 - pad.center.field_1350) <= half
                && Math.abs(point.field_1351 - pad.center.field_1351) <= 0.80;
    }

    /**
     * Packs the 16-block cell of a point into one long, with cell x in the upper 32 bits and cell
     * z masked into the lower 32 so negative values do not spill upward. For x 40 and z -5 the
     * cells are 2 and -1, giving key 0x2FFFFFFFF.
     */
    private static long cellKey(double x, double z) {
        long cx = (long) Math.floor(x / 16.0);
        long cz = (long) Math.floor(z / 16.0);
        return (cx << 32) ^ (cz & 0xffffffffL);
    }

    /**
     * Collects pads near the movement segment. It samples points about every 8 units, using 1 to
     * 32 intervals, and reads the 3×3 block of cells around each point with keys built as in
     * cellKey; a 20-unit move uses 3 intervals, so 4 points. The linked set keeps first-seen order
     * and drops duplicates.
     */
    private static Collection<Pad> candidates(class_243 from, class_243 to) {
        LinkedHashSet<Pad> result = new LinkedHashSet<>();
        double distance = from.method_1022(to);
        int samples = Math.max(1, Math.min(32, (int) Math.ceil(distance / 8.0)));
        for (int i = 0; i <= samples; i++) {
            double t = (double) i / samples;
            double x = class_3532.method_16436(t, from.field_1352, to.field_1352);
            double z = class_3532.method_16436(t, from.field_1350, to.field_1350);
            double cx = Math.floor(x / 16.0);
            double cz = Math.floor(z / 16.0);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    List<Pad> rows = PAD_CELLS.get(((long) cx + dx) << 32 ^ (((long) cz + dz) & 0xffffffffL));
                    if (rows != null) {
                        result.addAll(rows);
                    }
                }
            }
        }
        return result;
    }

    /**
     * True when the object is a way pad of the loaded structure and a pad matches it, either by
     * world object id or, when the pad has an object id, by object id ignoring case.
     */
    public static boolean manages(WorldObjectData object) {
        if (object == null
                || !"structure_way_pad".equalsIgnoreCase(object.type)
                || contextStructure.isBlank()
                || !contextStructure.equals(object.structureId)) {
            return false;
        }
        for (Pad pad : PADS) {
            if (pad.worldObjectId.equals(String.valueOf(object.id))
                    || !pad.objectId.isBlank()
                    && pad.objectId.equalsIgnoreCase(String.valueOf(object.objectId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws each visible pad in the player's dimension within the method_1025 limit as a size ×
     * size textured square 0.015 above its center, turned by the pad yaw; the buffer is drawn once
     * after the loop.
     */
    public static void render(class_4587 matrices, class_4184 camera) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || PADS.isEmpty()) {
            return;
        }
        String dimension = client.field_1687.method_27983().method_29177().toString();
        class_4597.class_4598 immediate = client.method_22940().method_23000();
        for (Pad pad : PADS) {
            if (!sameDimension(pad.dimension, dimension)
                    || camera.method_19326().method_1025(pad.center) > 16384.0
                    || !visible(pad)) {
                continue;
            }
            float half = pad.descriptor.size * 0.5f;
            matrices.method_22903();
            matrices.method_22904(
                    pad.center.field_1352 - camera.method_19326().field_1352,
                    pad.center.field_1351 - camera.method_19326().field_1351 + 0.015,
                    pad.center.field_1350 - camera.method_19326().field_1350
            );
            matrices.method_22907(class_7833.field_40715.rotationDegrees(pad.descriptor.yaw()));
            class_4588 consumer = immediate.getBuffer(class_1921.method_23580(TEXTURE));
            class_4587.class_4665 entry = matrices.method_23760();
            // Four corners in order around the square, each paired with the texture corner in the
            // same position.
            vertex(entry, consumer, -half, half, 0.0f, 0.0f);
            vertex(entry, consumer, half, half, 1.0f, 0.0f);
            vertex(entry, consumer, half, -half, 1.0f, 1.0f);
            vertex(entry, consumer, -half, -half, 0.0f, 1.0f);
            matrices.method_22909();
        }
        immediate.method_22993();
    }

    private static void vertex(class_4587.class_4665 entry, class_4588 consumer, float x, float z, float u, float v) {
        consumer.method_56824(entry, x, 0.0f, z)
                .method_1336(255, 255, 255, 255)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(15_728_880)
                .method_60831(entry, 0.0f, 1.0f, 0.0f);
    }

    /**
     * Player position sent with reserve and complete; the dimension is the pad's, not read from
     * the world.
     */
    private static JsonObject position(class_310 client, String dimension) {
        JsonObject value = new JsonObject();
        value.addProperty("x", client.field_1724.method_23317());
        value.addProperty("y", client.field_1724.method_23318());
        value.addProperty("z", client.field_1724.method_23321());
        value.addProperty("dimension", dimension);
        return value;
    }

    /**
     * Ignores case, and String.valueOf turns null into the text "null", so two nulls match each
     * other.
     */
    private static boolean sameDimension(String a, String b) {
        return String.valueOf(a).equalsIgnoreCase(String.valueOf(b));
    }

    /**
     * The JSON helpers never throw: a missing key, wrong type or failed conversion all yield the
     * fallback, and str also maps JSON null to blank.
     */
    private static String str(JsonObject value, String key) {
        try {
            return value.has(key) && !value.get(key).isJsonNull()
                    ? value.get(key).getAsString()
                    : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static double number(JsonObject value, String key, double fallback) {
        try {
            return value.has(key) ? value.get(key).getAsDouble() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int integer(JsonObject value, String key, int fallback) {
        try {
            return value.has(key) ? value.get(key).getAsInt() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static long longValue(JsonObject value, String key, long fallback) {
        try {
            return value.has(key) ? value.get(key).getAsLong() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject value, String key, boolean fallback) {
        try {
            return value.has(key) ? value.get(key).getAsBoolean() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
