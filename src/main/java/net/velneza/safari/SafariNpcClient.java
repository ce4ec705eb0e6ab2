/*
 * Keeps the client's view of Safari and Wild NPCs and item drops in step with a backend service.
 * It turns that view into chat messages, HUD text, drop rendering and battle requests. Each tick
 * checks the session context and refreshes state with a periodic GET. In Safari or Wild-type
 * instances it also scans for up to twelve standing spots around the player before posting a
 * presence report, and both replies feed applyState, which replaces the cached NPC set and the
 * single active drop. WebSocket events change the same state piece by piece, and every request
 * goes through get/post/delete, which turn non-2xx or non-JSON replies into failed futures whose
 * codes readableError maps to English or French text.
 */
package net.velneza.safari;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.velneza.VelneZaMod;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.arena.gui.AuthoritativeBattleScreen;
import net.velneza.client.gui.LeagueBattleStartScreen;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.instrument.InstrumentType;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcGlowTracker;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.VelneZaTime;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5250;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_9334;
import net.minecraft.class_9779;

/** Coordinates Safari and Wild NPCs, drops and battle recovery on the client. */
public final class SafariNpcClient {
    /**
     * Single shared instance; the render hooks registered in initialize and the static get() both
     * point at it, so all state below is per client, not per call.
     */
    private static final SafariNpcClient INSTANCE = new SafariNpcClient();
    /**
     * One stack per InstrumentType, built once at class load and reused by renderDrop every frame
     * instead of allocating a stack per draw.
     */
    private static final EnumMap<InstrumentType, class_1799> DROP_MODELS = createDropModels();
    /**
     * Shared stack drawn for every drop whose drop_kind is WANDERER_TOKENS, whatever its
     * template_id.
     */
    private static final class_1799 TOKEN_DROP_MODEL = new class_1799(class_1802.field_27063);
    /**
     * Ids this class has put into NpcCache, kept so reset and applyState can remove exactly those
     * entries and leave other NpcCache content alone.
     */
    private final Set<String> npcIds = new HashSet<>();
    /**
     * At most one drop is tracked. The field is volatile because it is written inside execute
     * tasks and read by tick, consumePickupKey and both render callbacks.
     */
    private volatile JsonObject activeDrop;
    /**
     * Both are server-clock times from VelneZaTime.serverNowMillis. Zero makes the next tick treat
     * the refresh or presence interval as already elapsed.
     */
    private volatile long lastPresenceAt, lastSnapshotAt;
    /**
     * Holds "type:number:dimension" of the last context seen by tick. The empty value never equals
     * a real key, so the first valid tick after reset always triggers a fetch.
     */
    private volatile String contextKey = "";
    /**
     * Slot i holds the standing spot found by scan step i, or null when none was found.
     * presenceBody sends the non-null slots as candidates.
     */
    private final JsonObject[] safeCandidateSlots = new JsonObject[12];
    /**
     * Set by beginCandidateScan and cleared by advanceCandidateScan once the cursor passes the
     * last slot. While set, tick sends no presence.
     */
    private boolean candidateScanActive;
    private int candidateScanCursor, candidateScanSeed;
    /**
     * Anchor captured when the scan begins, so slots filled over several ticks are all measured
     * around the same point even if the player moves.
     */
    private double candidateAnchorX, candidateAnchorY, candidateAnchorZ;
    /**
     * True while a presence POST queued by queuePresence is unfinished. Only the completion of the
     * newest queued request clears it.
     */
    private final AtomicBoolean presencePending = new AtomicBoolean();
    private final Object presenceLock = new Object();
    /**
     * Last future of the serialized presence chain. It starts completed with an empty object so
     * the first request has something to chain onto. Guarded by presenceLock.
     */
    private CompletableFuture<JsonObject> presenceTail = CompletableFuture.completedFuture(new JsonObject());
    /**
     * Keeps fetchState to one state GET in flight at a time.
     */
    private final AtomicBoolean snapshotPending = new AtomicBoolean();
    /**
     * Keeps consumePickupKey to one pickup POST in flight at a time.
     */
    private final AtomicBoolean pickupPending = new AtomicBoolean();
    /**
     * Keeps startTrainer to one start request in flight at a time.
     */
    private final AtomicBoolean trainerRequestPending = new AtomicBoolean();
    /**
     * Set when startTrainer accepts an attempt and cleared in tick whenever
     * field_1904.method_1434() is false. Until that check turns false, further startTrainer calls
     * are ignored.
     */
    private volatile boolean trainerInputLatched;
    /**
     * Server time of the last start attempt and of its completion. startTrainer refuses calls less
     * than 900 ms after it.
     */
    private volatile long lastTrainerRequestAt;
    /**
     * Set and deque together form a bounded seen-list: the set answers "already shown?", and the
     * deque records insertion order so the oldest id can be evicted beyond 256.
     */
    private final Set<String> rewardAnnouncementIds = new HashSet<>();
    private final ArrayDeque<String> rewardAnnouncementOrder = new ArrayDeque<>();
    /**
     * Same bounded seen-list as the reward pair, keyed by notification_id for defeat notices.
     */
    private final Set<String> defeatNoticeIds = new HashSet<>();
    private final ArrayDeque<String> defeatNoticeOrder = new ArrayDeque<>();
    /**
     * Shared by resumeBattleRecovery and abandonBattleRecovery, so only one of the two can be in
     * flight at any moment.
     */
    private final AtomicBoolean recoveryRequestPending = new AtomicBoolean();
    /**
     * The battle id and expiry last shown by offerBattleRecovery. A repeat with the same pair is
     * suppressed, and resume, abandon and expiry clear them.
     */
    private volatile String offeredRecoveryBattleId = "";
    private volatile long offeredRecoveryExpiresAtMs;
    /**
     * Only the most recent expired battle id is remembered, so an expiry event for it is announced
     * once even if it arrives again.
     */
    private volatile String lastExpiredRecoveryBattleId = "";

    public static SafariNpcClient get() { return INSTANCE; }

    /**
     * Registers the HUD prompt and the in-world drop model. Both read activeDrop, so nothing is
     * drawn until a snapshot or event sets it.
     */
    public static void initialize() {
        HudRenderCallback.EVENT.register(INSTANCE::renderHud);
        WorldRenderEvents.AFTER_ENTITIES.register(INSTANCE::renderDrop);
    }

    /**
     * For every InstrumentType the stack is the same base item, with the type's displayName(false)
     * text stamped on it through method_57379, so types differ only by that component.
     */
    private static EnumMap<InstrumentType,class_1799> createDropModels() {
        EnumMap<InstrumentType,class_1799> models = new EnumMap<>(InstrumentType.class);
        for (InstrumentType type : InstrumentType.values()) {
            class_1799 stack = new class_1799(class_1802.field_8695);
            stack.method_57379(class_9334.field_49631, class_2561.method_43470(type.displayName(false)));
            models.put(type, stack);
        }
        return models;
    }

    /**
     * Clears all local state for a new or lost context. The NpcCache removals and the activeDrop
     * clear are queued with execute, while the other fields are reset at once on the calling
     * thread. Flags of requests already in flight are left for their own completion handlers to
     * clear.
     */
    public void reset() {
        class_310.method_1551().execute(() -> {
            // Iterates a copy because NpcCache removal happens while npcIds is about to be
            // cleared, and it removes only entries this class added.
            for (String id : new ArrayList<>(npcIds)) NpcCache.remove(id);
            npcIds.clear();
            activeDrop = null;
        });
        contextKey = "";
        lastPresenceAt = 0L;
        lastSnapshotAt = 0L;
        candidateScanActive = false;
        candidateScanCursor = 0;
        // Emptying the slots means a presence sent before the next scan completes carries no
        // candidates.
        Arrays.fill(safeCandidateSlots, null);
        trainerInputLatched = false;
        trainerRequestPending.set(false);
        lastTrainerRequestAt = 0L;
        rewardAnnouncementIds.clear();
        rewardAnnouncementOrder.clear();
        defeatNoticeIds.clear();
        defeatNoticeOrder.clear();
        recoveryRequestPending.set(false);
        offeredRecoveryBattleId="";
        offeredRecoveryExpiresAtMs=0L;
    }

    public void tick(class_310 client) {
        // Runs before the early returns so the start latch is released even while there is no
        // world or session.
        if (!client.field_1690.field_1904.method_1434()) trainerInputLatched = false;
        // With no world, no player or an unvalidated session nothing can be shown. reset is called
        // only when something is still held, so idle ticks do not queue an execute task every
        // time.
        if (client.field_1687 == null || client.field_1724 == null || !SessionManager.isValidated()) {
            if (!npcIds.isEmpty() || activeDrop != null) reset();
            return;
        }
        // String.valueOf turns a null instance type into the text "null", which matches none of
        // the type checks below.
        String type = String.valueOf(SessionManager.getCurrentInstanceType());
        var number = SessionManager.getCurrentInstanceNumber();
        String dimension = client.field_1687.method_27983().method_29177().toString();
        // Example: type "SAFARI", number 3 and dimension D give "safari:3:D". Any change of type,
        // number or dimension produces a different key and a full reset.
        String nextContext = type.toLowerCase() + ":" + number + ":" + dimension;
        long now = VelneZaTime.serverNowMillis();
        if (!nextContext.equals(contextKey)) {
            // Reset must come before the new key is stored, because reset empties contextKey;
            // fetchState then loads the new context immediately instead of waiting 30 s.
            reset();
            contextKey = nextContext;
            fetchState();
        }
        // Periodic full refresh. lastSnapshotAt moves forward on any applied reply, presence
        // replies included, so steady presence traffic also postpones this GET.
        if (now - lastSnapshotAt >= 30_000L) fetchState();
        if ("safari".equalsIgnoreCase(type) || "safarie".equalsIgnoreCase(type) || SessionManager.isWildEquivalent(type)) {
            // A scan starts 4.5 s after the last successful presence. Because this line runs
            // before the send check, any tick with no scan running starts a new one; presence can
            // only go out on the tick where a scan has just finished and 5 s have passed.
            if (!candidateScanActive && now - lastPresenceAt >= 4_500L && !presencePending.get()) beginCandidateScan(client);
            // Two slots per tick spreads the column searches of all 12 slots over six ticks.
            if (candidateScanActive) advanceCandidateScan(client, 2);
            // sendPresence sets presencePending synchronously, so the next tick's scan check sees
            // it and waits for the reply.
            if (now - lastPresenceAt >= 5_000L && !candidateScanActive && !presencePending.get()) sendPresence(client);
        }
        // Reads the volatile field once so the expiry check and the coordinates come from the same
        // drop object.
        JsonObject drop = activeDrop;
        if (drop != null) {
            // Expiry is enforced locally as well, so a drop vanishes on time even if no removal
            // event arrives.
            if (longValue(drop, "expires_at_ms") <= now) activeDrop = null;
            else if (client.field_1724.field_6012 % 2 == 0) {
                double x = number(drop, "x"), y = number(drop, "y"), z = number(drop, "z");
                // The angle takes field_6012 modulo 40, giving one full circle per 40 steps.
                // Example: a value of 10 gives π/2, so the first effect sits 0.45 to the +z side
                // of the drop.
                double angle = (client.field_1724.field_6012 % 40) * Math.PI / 20D;
                client.field_1687.method_8406(class_2398.field_11249, x + Math.cos(angle) * 0.45D, y + 0.25D, z + Math.sin(angle) * 0.45D, 0D, 0.025D, 0D);
                // The second effect rises from 0.35 to about 1.27 above the drop as field_6012
                // modulo 12 goes from 0 to 11, then starts again at 0.35.
                client.field_1687.method_8406(class_2398.field_11207, x, y + 0.35D + (client.field_1724.field_6012 % 12) / 12D, z, 0D, 0.02D, 0D);
            }
        }
        // Called only on ticks that passed the world, player and session check above.
        NpcGlowTracker.tick(client);
    }

    /**
     * Builds the presence payload from the player's current position and yaw plus copies of the
     * found candidate slots. A null instance number is sent as 0.
     */
    private JsonObject presenceBody(class_310 client) {
        JsonObject body = new JsonObject();
        body.addProperty("instance_type", SessionManager.getCurrentInstanceType());
        body.addProperty("instance_number", SessionManager.getCurrentInstanceNumber()==null?0:SessionManager.getCurrentInstanceNumber());
        body.addProperty("dimension", client.field_1687.method_27983().method_29177().toString());
        body.addProperty("x", client.field_1724.method_23317()); body.addProperty("y", client.field_1724.method_23318()); body.addProperty("z", client.field_1724.method_23321());
        body.addProperty("yaw", client.field_1724.method_36454());
        JsonArray candidates = new JsonArray();
        for (JsonObject candidate : safeCandidateSlots) if (candidate != null) candidates.add(candidate.deepCopy());
        body.add("candidates", candidates);
        return body;
    }
    private CompletableFuture<JsonObject> sendPresence(class_310 client) { return queuePresence(client, false); }

    /**
     * Presence requests run strictly one after another. Each new request waits for the previous
     * tail whether it succeeded or failed, since handle maps any outcome to null. A non-forced
     * call while one is pending gets the existing tail back instead of adding a request; a forced
     * call always appends. The body is built before taking the lock, so it captures the position
     * at call time.
     */
    private CompletableFuture<JsonObject> queuePresence(class_310 client, boolean force) {
        // Returns the same failure code the server uses for a wrong instance, so readableError
        // shows the instance message.
        if (client == null || client.field_1687 == null || client.field_1724 == null || !SessionManager.isValidated()) return CompletableFuture.failedFuture(new IllegalStateException("safari_instance_mismatch"));
        JsonObject body = presenceBody(client);
        synchronized (presenceLock) {
            if (!force && presencePending.get()) return presenceTail;
            presencePending.set(true);
            CompletableFuture<JsonObject> previous = presenceTail, next = previous.handle((ignored, failure) -> null)
                    .thenCompose(ignored -> post(isWildContext() ? "/api/wild-npcs/presence" : "/api/safari-npcs/presence", body))
                    .thenApply(result -> { lastPresenceAt = VelneZaTime.serverNowMillis(); applyState(result); return result; });
            presenceTail = next;
            // Only the completion of the current tail clears the flag. If a forced request was
            // appended after this one, its completion leaves the flag set until that newer request
            // ends.
            next.whenComplete((ignored, failure) -> { synchronized(presenceLock){ if(presenceTail==next)presencePending.set(false);} });
            return next;
        }
    }

    /**
     * Always queues a fresh presence POST, even if one is pending, so the server sees the current
     * position before a start or spectate request that depends on it.
     */
    public CompletableFuture<JsonObject> syncPresenceNow() { return queuePresence(class_310.method_1551(), true); }

    private void beginCandidateScan(class_310 client) {
        candidateScanActive = true;
        candidateScanCursor = 0;
        // The seed is (field_6012 / 20) * 31, so it changes only every 20 values and two scans
        // close together probe the same directions.
        candidateScanSeed = (client.field_1724.field_6012 / 20) * 31;
        candidateAnchorX = client.field_1724.method_23317();
        candidateAnchorY = client.field_1724.method_23318();
        candidateAnchorZ = client.field_1724.method_23321();
        Arrays.fill(safeCandidateSlots, null);
    }

    /**
     * Fills up to budget slots per call. Slot i looks at angle ((seed + 137i) mod 360) degrees and
     * radius 12.5 + ((7·seed + 11i) mod 15), so radii run from 12.5 to 26.5. Example: seed 31, i =
     * 1 gives angle 168° and radius 12.5 + (228 mod 15) = 15.5. Each column is searched from ten
     * above the anchor height down to twelve below, clamped at method_31607, and the highest
     * matching block wins.
     */
    private void advanceCandidateScan(class_310 client, int budget) {
        while (candidateScanActive && budget-- > 0 && candidateScanCursor < safeCandidateSlots.length) {
            int i = candidateScanCursor++;
            double angle = ((candidateScanSeed + i * 137) % 360) * Math.PI / 180D;
            double radius = 12.5D + ((candidateScanSeed * 7 + i * 11) % 15);
            int x = (int) Math.floor(candidateAnchorX + Math.cos(angle) * radius);
            int z = (int) Math.floor(candidateAnchorZ + Math.sin(angle) * radius);
            class_2338 found = null;
            int centerY = (int) Math.floor(candidateAnchorY);
            for (int y = centerY + 10; y >= Math.max(client.field_1687.method_31607(), centerY - 12); y--) {
                class_2338 ground = new class_2338(x,y,z);
                // Positions where method_22340 is false are skipped rather than read.
                if (!client.field_1687.method_22340(ground)) continue;
                class_2680 state = client.field_1687.method_8320(ground), feet = client.field_1687.method_8320(ground.method_10084()), head = client.field_1687.method_8320(ground.method_10086(2));
                // A match needs the ground state to pass method_26206 toward field_11036, its
                // method_26227 to report method_15769, and both blocks above to pass method_26215.
                // The stored spot is the block above the ground.
                if (state.method_26206(client.field_1687, ground, class_2350.field_11036) && state.method_26227().method_15769() && feet.method_26215() && head.method_26215()) { found = ground.method_10084(); break; }
            }
            // A column with no match leaves its slot null, so presence may carry fewer than 12
            // candidates.
            if (found != null) {
                JsonObject pos = new JsonObject();
                // x and z get +0.5 so the candidate points at the middle of the block, while y
                // stays the block's integer height.
                pos.addProperty("x", found.method_10263()+0.5D); pos.addProperty("y", found.method_10264()); pos.addProperty("z", found.method_10260()+0.5D);
                safeCandidateSlots[i] = pos;
            }
        }
        // The scan only ends after every slot has been tried, which lets tick send presence again.
        if (candidateScanCursor >= safeCandidateSlots.length) candidateScanActive = false;
    }

    /**
     * Skips when the session is unvalidated or a GET is already in flight. Failures are dropped
     * silently; the only completion work is releasing the flag, so the 30 s check retries on a
     * later tick.
     */
    public void fetchState() { if(!SessionManager.isValidated()||!snapshotPending.compareAndSet(false,true))return;
        get(isWildContext()?"/api/wild-npcs/state":"/api/safari-npcs/state").thenAccept(this::applyState).whenComplete((ignored, failure) -> snapshotPending.set(false)); }

    /**
     * Applies a state or presence reply. Trainer boosts go to PhoneDataManager on the calling
     * thread; a present trainer_boosts without one of its two objects clears that boost with an
     * empty object, while an absent trainer_boosts leaves both untouched.
     */
    private void applyState(JsonObject body) {
        if (body.has("trainer_boosts") && body.get("trainer_boosts").isJsonObject()) {
            JsonObject boosts = body.getAsJsonObject("trainer_boosts");
            if (boosts.has("global_boost") && boosts.get("global_boost").isJsonObject()) PhoneDataManager.applyTrainerGlobalBoost(boosts.getAsJsonObject("global_boost"));
            else PhoneDataManager.applyTrainerGlobalBoost(new JsonObject());
            if (boosts.has("personal_boost") && boosts.get("personal_boost").isJsonObject()) PhoneDataManager.applyTrainerPersonalBoost(boosts.getAsJsonObject("personal_boost"));
            else PhoneDataManager.applyTrainerPersonalBoost(new JsonObject());
        }
        lastSnapshotAt = VelneZaTime.serverNowMillis();
        // NPC cache and drop changes are queued onto the client thread, because npcIds and
        // NpcCache are also changed there by handleWebSocket.
        class_310.method_1551().execute(() -> {
            Set<String> incoming = new HashSet<>();
            // Each NPC added to the cache also records its id in incoming, which drives the
            // removal pass below.
            if (body.has("trainers") && body.get("trainers").isJsonArray()) for (JsonElement element : body.getAsJsonArray("trainers")) addNpc(element.getAsJsonObject(), incoming);
            if (body.has("craft_npc") && body.get("craft_npc").isJsonObject()) addNpc(body.getAsJsonObject("craft_npc"), incoming);
            if (body.has("merchant") && body.get("merchant").isJsonObject()) addNpc(body.getAsJsonObject("merchant"), incoming);
            // A reply is treated as the complete NPC list: any cached id it does not mention is
            // removed from NpcCache and npcIds.
            for (String id : new ArrayList<>(npcIds)) if (!incoming.contains(id)) { NpcCache.remove(id); npcIds.remove(id); }
            // Only the first drop of the array is kept, as a deep copy. An empty or missing array
            // clears any drop shown.
            if (body.has("drops") && body.get("drops").isJsonArray() && !body.getAsJsonArray("drops").isEmpty()) activeDrop = body.getAsJsonArray("drops").get(0).getAsJsonObject().deepCopy();
            else activeDrop = null;
        });
    }

    /**
     * Converts one descriptor and caches it. Any RuntimeException, such as a missing or malformed
     * field, is logged and that NPC is skipped while the rest of the reply still applies. The copy
     * keeps the reply object unchanged when names are rewritten.
     */
    private void addNpc(JsonObject raw, Set<String> incoming) {
        try {
            JsonObject npcJson = raw.deepCopy();
            // In English the display name is replaced by display_name_en when the descriptor has
            // it.
            if (LanguageUtil.isEnglish() && npcJson.has("display_name_en")) npcJson.addProperty("display_name", npcJson.get("display_name_en").getAsString());
            // A missing name falls back to display_name, or to the empty string when that is
            // missing too.
            if (!npcJson.has("name")) npcJson.addProperty("name", string(npcJson,"display_name"));
            NpcData npc = NpcData.fromJson(npcJson);
            // When the session has no instance number, the NPC is stored without one as well.
            if (SessionManager.getCurrentInstanceNumber() == null) npc.instanceNumber = null;
            incoming.add(npc.id); npcIds.add(npc.id); NpcCache.put(npc);
            VelneZaDiagnostics.debug("[SafariNPC] Cached {} at {}, {}, {}", npc.id, npc.x, npc.y, npc.z);
        } catch (RuntimeException error) { VelneZaMod.LOGGER.warn("[SafariNPC] Invalid NPC descriptor ignored: {}", raw, error); }
    }

    /**
     * Applies a pushed event on the client thread. Unlike applyState these are incremental:
     * additions pass a throwaway copy of npcIds as the incoming set, so no other NPC is removed.
     * Unknown events are ignored.
     */
    public void handleWebSocket(String event, JsonObject payload) {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            switch (event) {
                case "SAFARI_TRAINER_SPAWNED", "SAFARI_TRAINER_CLAIMED" -> {
                    if (payload.has("trainer") && matchesCurrentContext(payload.getAsJsonObject("trainer"))) {
                        // A claim event re-caches the same trainer, so its cached data is replaced
                        // by the claimed descriptor.
                        Set<String> ids=new HashSet<>(npcIds); addNpc(payload.getAsJsonObject("trainer"), ids);
                    }
                }
                case "SAFARI_TRAINER_REMOVED" -> {
                    // The payload carries only spawn_id, so both the Safari and the Wild id forms
                    // are removed; removeNpc tolerates ids that are not cached.
                    removeNpc("safari-trainer-" + string(payload,"spawn_id"));
                    removeNpc("wild-trainer-" + string(payload,"spawn_id"));
                }
                case "WILD_MERCHANT_SPAWNED" -> {
                    if (payload.has("merchant") && matchesCurrentContext(payload.getAsJsonObject("merchant"))) {
                        JsonObject merch = payload.getAsJsonObject("merchant");
                        Set<String> ids=new HashSet<>(npcIds); addNpc(merch, ids); announceMerchant(merch);
                    }
                }
                case "WILD_MERCHANT_REMOVED" -> removeNpc("wild-merchant-" + string(payload,"merchant_id"));
                case "SAFARI_CRAFT_NPC_UPDATED" -> {
                    // The removal runs before the addition, so an update that replaces the artisan
                    // under a new id leaves exactly one cached.
                    if (payload.has("removed_id")) removeNpc(string(payload,"removed_id"));
                    if (payload.has("craft_npc") && matchesCurrentContext(payload.getAsJsonObject("craft_npc")))
                        { Set<String> ids=new HashSet<>(npcIds); addNpc(payload.getAsJsonObject("craft_npc"), ids); }
                }
                // A matching drop replaces whatever drop was shown, since only one is tracked.
                case "SAFARI_INSTRUMENT_DROP" -> { if (payload.has("drop") && matchesCurrentContext(payload.getAsJsonObject("drop"))) activeDrop = payload.getAsJsonObject("drop").deepCopy(); }
                // Clears only when the removed id equals the current drop's id, so a late removal
                // of an older drop cannot hide a newer one.
                case "SAFARI_INSTRUMENT_DROP_REMOVED" -> { if (activeDrop != null && string(activeDrop,"drop_id").equals(string(payload,"drop_id"))) activeDrop = null; }
                case "WILD_WANDERER_TOKEN_DROP" -> { if (payload.has("drop") && matchesCurrentContext(payload.getAsJsonObject("drop"))) activeDrop=payload.getAsJsonObject("drop").deepCopy(); }
                case "WILD_WANDERER_TOKEN_DROP_REMOVED" -> { if(activeDrop!=null&&string(activeDrop,"drop_id").equals(string(payload,"drop_id")))activeDrop=null; }
                // Announcements are shown without the context check used for spawns.
                case "SAFARI_TRAINER_ANNOUNCE", "WILD_TRAINER_ANNOUNCE" -> announce(payload.getAsJsonObject("trainer"));
                case "SAFARI_TRAINER_REWARD_ANNOUNCEMENT" -> announceReward(payload);
                case "SAFARI_TRAINER_DEFEAT_NOTICE" -> announceDefeat(payload);
                case "SAFARI_BATTLE_RECOVERY_EXPIRED" -> announceRecoveryExpired(string(payload,"battle_id"));
                default -> {
                }
            }
        });
    }

    /**
     * Decides whether a pushed object belongs to the current session. Type compares
     * case-insensitively, and a session type "safarie" also accepts "safari". A null session
     * number accepts any number, and a blank dimension accepts any dimension. A missing
     * instance_number reads as 0.
     */
    private boolean matchesCurrentContext(JsonObject value) {
        class_310 mc = class_310.method_1551();
        if (value == null || mc.field_1687 == null) return false;
        String expectedType = String.valueOf(SessionManager.getCurrentInstanceType());
        var expectedNumber = SessionManager.getCurrentInstanceNumber();
        String actualType = string(value, "instance_type");
        int actualNumber = intValue(value, "instance_number");
        String actualDimension = string(value, "dimension");
        boolean typeMatches = expectedType.equalsIgnoreCase(actualType)
                || ("safarie".equalsIgnoreCase(expectedType) && "safari".equalsIgnoreCase(actualType));
        return typeMatches
                && (expectedNumber == null || expectedNumber == actualNumber)
                && (actualDimension.isBlank() || actualDimension.equals(mc.field_1687.method_27983().method_29177().toString()));
    }

    private boolean isWildContext() {
        return SessionManager.isWildEquivalent(SessionManager.getCurrentInstanceType());
    }

    /**
     * Blank or null ids are ignored, and the id leaves both npcIds and NpcCache.
     */
    private void removeNpc(String id) { if (id!=null&&!id.isBlank()) { npcIds.remove(id); NpcCache.remove(id); } }

    /**
     * Posts a chat line with a clickable suffix that runs the track command for this trainer.
     */
    private void announce(JsonObject trainer) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || trainer == null) return;
        // When tier is missing or not positive, difficulty clamped to 1..5 is used instead.
        // Example: difficulty 7 gives tier 5, difficulty 0 gives tier 1.
        int difficulty = intValue(trainer, "difficulty"), tier = intValue(trainer, "tier"); if(tier<=0)tier=Math.max(1,Math.min(5,difficulty));
        // Remaining seconds are truncated and never negative; a past expiry shows 0.
        long seconds = Math.max(0, (longValue(trainer, "expires_at_ms") - VelneZaTime.serverNowMillis()) / 1000L);
        String xyz = Math.round(number(trainer,"x")) + ", " + Math.round(number(trainer,"y")) + ", " + Math.round(number(trainer,"z"));
        boolean wild = "WILD".equalsIgnoreCase(string(trainer,"event_kind"));
        String spawnId = string(trainer,"spawn_id"); if(spawnId.isEmpty()) spawnId = string(trainer,"id");
        // Built from the same prefixes that handleWebSocket uses when removing trainers, so the
        // command targets the cached id.
        String npcTargetId = (wild ? "wild-trainer-" : "safari-trainer-") + spawnId;
        String displayName = (wild ? "Dresseur Wild" : "Dresseur Safari") + " Tier " + tier;

        boolean en = LanguageUtil.isEnglish();
        class_5250 msg = class_2561.method_43470(en ?
                "§5[§fVelneZa§5] §6" + (wild?"Wild":"Safari") + " Trainer §f(Tier §c" + tier + "§f) appeared at §b" + xyz + " §7— " + seconds + "s. " :
                "§5[§fVelneZa§5] §6Un Dresseur " + (wild?"Wild":"Safari") + " §f(Tier §c" + tier + "§f) est apparu en §b" + xyz + " §7— " + seconds + " s. ");

        // Spaces in the display name become underscores so the command receives it as a single
        // argument.
        msg.method_10852(class_2561.method_43470("§a§l[✦ GLOW]").method_27694(style -> style
                .method_27705(class_124.field_1060, class_124.field_1067)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza tracknpc " + npcTargetId + " " + displayName.replace(" ", "_")))
                .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(en ? "§eClick to illuminate (Glowing) through walls" : "§eCliquer pour illuminer (Glowing) à travers les murs")))));

        mc.field_1724.method_7353(msg, false);
    }

    /**
     * Same clickable layout as announce, for a merchant; when no time remains, the seconds part is
     * left out.
     */
    private void announceMerchant(JsonObject merchant) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || merchant == null) return;
        // merchant_id is preferred, falling back to id, which gives the wild-merchant- id the
        // cache uses.
        String mId = string(merchant,"merchant_id"); if(mId.isEmpty()) mId = string(merchant,"id");
        String npcTargetId = "wild-merchant-" + mId;
        String xyz = Math.round(number(merchant,"x")) + ", " + Math.round(number(merchant,"y")) + ", " + Math.round(number(merchant,"z"));
        long seconds = Math.max(0, (longValue(merchant, "expires_at_ms") - VelneZaTime.serverNowMillis()) / 1000L);

        boolean en = LanguageUtil.isEnglish();
        class_5250 msg = class_2561.method_43470(en ?
                "§5[§fVelneZa§5] §bWandering Merchant §fappeared at §b" + xyz + (seconds>0? " §7— " + seconds + "s. " : ". ") :
                "§5[§fVelneZa§5] §bUn Marchand ambulant §fest apparu en §b" + xyz + (seconds>0? " §7— " + seconds + " s. " : ". "));

        msg.method_10852(class_2561.method_43470("§a§l[✦ GLOW]").method_27694(style -> style
                .method_27705(class_124.field_1060, class_124.field_1067)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza tracknpc " + npcTargetId + " Marchand_Ambulant"))
                .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(en ? "§eClick to illuminate (Glowing) through walls" : "§eCliquer pour illuminer (Glowing) à travers les murs")))));

        mc.field_1724.method_7353(msg, false);
    }

    /**
     * Shows each reward announcement once. Blank ids are dropped without a message.
     */
    private void announceReward(JsonObject payload) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || payload == null) return;
        String id = string(payload, "announcement_id");
        if (id.isBlank() || !rewardAnnouncementIds.add(id)) return;
        rewardAnnouncementOrder.addLast(id);
        while (rewardAnnouncementOrder.size() > 256) rewardAnnouncementIds.remove(rewardAnnouncementOrder.removeFirst());
        boolean en = LanguageUtil.isEnglish();
        String player = string(payload, "player_name");
        String trainer = string(payload, en ? "trainer_name_en" : "trainer_name_fr");
        String item = string(payload, en ? "item_name_en" : "item_name_fr");
        mc.field_1724.method_7353(class_2561.method_43470(en
                ? "§5[§fVelneZa§5] §b" + player + " §fdefeated §6" + trainer + " §fand obtained §d" + item + "§f!"
                : "§5[§fVelneZa§5] §b" + player + " §fa vaincu §6" + trainer + " §fet a récupéré §d" + item + "§f !"), false);
    }

    /**
     * Shows each defeat notice once by notification_id, with the same 256-entry eviction as
     * rewards; the wording comes from TrainerDefeatMessageFormatter.
     */
    private void announceDefeat(JsonObject payload) {
        class_310 mc=class_310.method_1551(); if(mc.field_1724==null||payload==null)return;
        String id=string(payload,"notification_id"); if(id.isBlank()||!defeatNoticeIds.add(id))return;
        defeatNoticeOrder.addLast(id); while(defeatNoticeOrder.size()>256)defeatNoticeIds.remove(defeatNoticeOrder.removeFirst());
        mc.field_1724.method_7353(class_2561.method_43470(TrainerDefeatMessageFormatter.format(payload,LanguageUtil.isEnglish())),false);
    }

    /**
     * Offers resume and abandon links for a saved battle. Blank or already expired offers are
     * ignored, and an exact repeat of the last battle id and expiry is shown only once, while a
     * changed expiry is shown again.
     */
    public void offerBattleRecovery(JsonObject recovery) {
        class_310 mc = class_310.method_1551(); if(mc.field_1724==null || recovery==null)return;
        String battleId = string(recovery,"battle_id"); long expiresAt = longValue(recovery,"expires_at_ms");
        if(battleId.isBlank() || expiresAt <= VelneZaTime.serverNowMillis()) return;
        if (battleId.equals(offeredRecoveryBattleId) && expiresAt == offeredRecoveryExpiresAtMs) return;
        offeredRecoveryBattleId=battleId; offeredRecoveryExpiresAtMs=expiresAt;
        boolean en = LanguageUtil.isEnglish();
        // Rounds up to whole seconds and never shows less than 1. Example: 61 001 ms left gives
        // (61 001 + 999) / 1000 = 62, shown as "1 min 2 sec".
        long remainingSeconds = Math.max(1L, (expiresAt - VelneZaTime.serverNowMillis() + 999L) / 1000L);
        String remaining = recoveryTimeLabel(remainingSeconds, en);
        String kind = "WILD".equalsIgnoreCase(string(recovery, "trainer_kind")) ? "Wild" : "Safari";
        class_5250 message = class_2561.method_43470(en
                ? "§6[§eVelneZa-Trainer§6] §aYou still have a " + kind + " Trainer battle in progress. Time remaining before automatic abandonment: §e" + remaining + "§a. "
                : "§6[§eVelneZa-Trainer§6] §aVous avez encore un combat Dresseur " + kind + " en cours. Temps restant avant abandon automatique : §e" + remaining + "§a. ");
        message.method_10852(class_2561.method_43470(en ? "§a§l[RESUME]" : "§a§l[REPRENDRE]").method_27694(style -> style
                .method_27705(class_124.field_1060, class_124.field_1067)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza safari-battle resume " + battleId))
                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43470(en ? "§aResume this battle from its exact saved turn" : "§aReprendre ce combat exactement au tour sauvegardé")))));
        message.method_10852(class_2561.method_43470(" §8| "));
        message.method_10852(class_2561.method_43470(en ? "§c§l[ABANDON]" : "§c§l[ABANDONNER]").method_27694(style -> style
                .method_27705(class_124.field_1061, class_124.field_1067)
                .method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza safari-battle abandon " + battleId))
                .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43470(en ? "§cAbandon this battle" : "§cAbandonner ce combat")))));
        mc.field_1724.method_7353(message, false);
    }

    /**
     * Formats seconds as minutes and seconds. Examples: 45 gives "45 sec", 120 gives "2 min", 125
     * gives "2 min 5 sec", and French uses "s" instead of "sec". Negative input counts as 0.
     */
    private static String recoveryTimeLabel(long totalSeconds, boolean en) {
        long seconds = Math.max(0L, totalSeconds);
        long minutes = seconds / 60L;
        long remainder = seconds % 60L;
        if (minutes <= 0L) return remainder + (en ? " sec" : " s");
        if (remainder == 0L) return minutes + (en ? " min" : " min");
        return minutes + " min " + remainder + (en ? " sec" : " s");
    }

    /**
     * Resumes a saved battle. The request is refused while any resume or abandon is in flight, and
     * the offer is forgotten only when the reply carries a battle object. Errors become chat text
     * through readableError, and the in-flight flag is released whatever the outcome.
     */
    public void resumeBattleRecovery(String battleId) {
        class_310 mc = class_310.method_1551(); if(mc.field_1724==null || battleId==null || battleId.isBlank() || !recoveryRequestPending.compareAndSet(false,true))return;
        AuthoritativeBattleClient.get().resumeSafariSpawnBattle(battleId).thenAccept(response -> mc.execute(() -> {
            JsonObject battle = response.has("battle") && response.get("battle").isJsonObject() ? response.getAsJsonObject("battle") : null;
            if (battle == null) return; offeredRecoveryBattleId = ""; offeredRecoveryExpiresAtMs = 0L;
            String opponent = string(battle,"opponent_name"); if(opponent.isBlank())opponent=LanguageUtil.isEnglish()?"Safari Trainer":"Dresseur Safari";
            // The current field_1755 is passed to the battle screen along with the full reply.
            mc.method_1507(new AuthoritativeBattleScreen(mc.field_1755, null, opponent, false, response));
        })).exceptionally(error -> { mc.execute(() -> { if(mc.field_1724!=null)mc.field_1724.method_7353(class_2561.method_43470("§6[§eVelneZa-Trainer§6] §c"+readableError(error)),false); }); return null; })
        .whenComplete((ignored, failure) -> recoveryRequestPending.set(false));
    }

    /**
     * Abandons a saved battle and marks its id as ended in AuthoritativeBattleClient, then
     * confirms in chat. It shares the in-flight flag and error handling with resumeBattleRecovery.
     */
    public void abandonBattleRecovery(String battleId) {
        class_310 mc = class_310.method_1551(); if(mc.field_1724==null || battleId==null || battleId.isBlank() || !recoveryRequestPending.compareAndSet(false,true))return;
        AuthoritativeBattleClient.get().abandonSafariSpawnBattle(battleId).thenAccept(response -> mc.execute(() -> {
            offeredRecoveryBattleId = ""; offeredRecoveryExpiresAtMs = 0L; AuthoritativeBattleClient.get().markTerminal(battleId);
            if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? "§6[§eVelneZa-Trainer§6] §aThe Trainer battle has been abandoned." : "§6[§eVelneZa-Trainer§6] §aLe combat de Dresseur a été abandonné."), false);
        })).exceptionally(error -> { mc.execute(() -> { if(mc.field_1724!=null)mc.field_1724.method_7353(class_2561.method_43470("§6[§eVelneZa-Trainer§6] §c"+readableError(error)),false); }); return null; })
        .whenComplete((ignored, failure) -> recoveryRequestPending.set(false));
    }

    /**
     * Uses the currently offered id; when none is offered it is blank, so the message is not
     * deduplicated.
     */
    public void announceRecoveryExpired() { announceRecoveryExpired(offeredRecoveryBattleId); }

    /**
     * Displays the expiry message only once for an automatically abandoned battle.
     * @param battleId abandoned battle identifier; blank identifiers are not deduplicated
     */
    public void announceRecoveryExpired(String battleId) {
        // Deduplication compares only with the last announced id, so two alternating ids would
        // each be shown every time.
        if(battleId!=null&&!battleId.isBlank()){if(battleId.equals(lastExpiredRecoveryBattleId))return;lastExpiredRecoveryBattleId=battleId;}
        offeredRecoveryBattleId=""; offeredRecoveryExpiresAtMs=0L;
        class_310 mc=class_310.method_1551(); if(mc.field_1724!=null)mc.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()?"§6[§eVelneZa-Trainer§6] §cThe recovery window expired. The Trainer battle was automatically abandoned.":"§6[§eVelneZa-Trainer§6] §cLe délai de reprise est expiré. Le combat de Dresseur a été automatiquement abandonné."),false);
    }

    /**
     * Claims and starts a trainer battle. It refuses while the start latch is set, while a request
     * is in flight or within 900 ms of the last attempt. It sends a forced presence before the
     * start call; a presence failure skips the start and shows its error instead.
     */
    public void startTrainer(String spawnId) {
        class_310 mc = class_310.method_1551(); if (mc.field_1724 == null) return;
        long now = VelneZaTime.serverNowMillis(); if(trainerInputLatched || trainerRequestPending.get() || now-lastTrainerRequestAt<900L)return;
        // The latch is set before the compare-and-set, so even a lost race blocks retries until
        // tick releases it.
        trainerInputLatched=true; if(!trainerRequestPending.compareAndSet(false,true))return;
        lastTrainerRequestAt=now; List<NpcBattleEngine.NpcPokemonConfig> team;
        // A party read failure releases the in-flight flag at once and tells the player, since no
        // request was sent.
        try { team = PokeventCobblemonBridge.getPlayerBattleParty(); } catch (RuntimeException error) {
            trainerRequestPending.set(false); VelneZaMod.LOGGER.warn("[SafariNPC] Unable to snapshot the player's party", error);
            mc.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()?"§c[VelneZa] Unable to read your Pokémon party.":"§c[VelneZa] Impossible de lire votre équipe Pokémon."), false); return;
        }
        // Needs at least one party member with currentHp above 0. Otherwise the flag is released
        // and nothing is sent.
        if (team.isEmpty() || team.stream().noneMatch(pokemon -> pokemon.currentHp > 0)) { trainerRequestPending.set(false); mc.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()?"§c[VelneZa] No available Pokémon.":"§c[VelneZa] Aucun Pokémon disponible."), false); return; }
        mc.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()?"§b[VelneZa] Claiming Safari Trainer…":"§b[VelneZa] Réservation du Dresseur Safari…"), false);
        syncPresenceNow().thenCompose(ignored -> AuthoritativeBattleClient.get().startSafariTrainer(spawnId, team)).thenAccept(response -> mc.execute(() -> {
            // Accepts a reply that either wraps the battle under "battle" or is the battle object
            // itself.
            JsonObject battle=response.has("battle")?response.getAsJsonObject("battle"):response;
            String opponent=battle.has("opponent_name")?battle.get("opponent_name").getAsString():"Dresseur Safari";
            String trainerSprite=battle.has("trainer_sprite")?battle.get("trainer_sprite").getAsString():"";
            // The battle screen is built with no parent and shown through LeagueBattleStartScreen,
            // after the battle id, or "" when missing, is passed to markOpening.
            AuthoritativeBattleScreen screen=new AuthoritativeBattleScreen(null,null,opponent,false,response);
            AuthoritativeBattleClient.get().markOpening(battle.has("battle_id")?battle.get("battle_id").getAsString():"");
            mc.method_1507(new LeagueBattleStartScreen(opponent,opponent,screen,trainerSprite));
        })).exceptionally(error -> { mc.execute(() -> { if(mc.field_1724!=null)mc.field_1724.method_7353(class_2561.method_43470("§c[VelneZa] " + readableError(error)),false); }); return null; })
            .whenComplete((ignored, failure) -> { lastTrainerRequestAt=VelneZaTime.serverNowMillis(); trainerRequestPending.set(false); });
    }

    /**
     * Joins a trainer's authoritative battle as a spectator.
     * @param spawnId NPC spawn identifier
     */
    public void spectateTrainer(String spawnId) {
        // Refuses while field_1755 is set, and refuses players that PokeventCobblemonBridge lists
        // as participants in a battle under their name.
        class_310 mc=class_310.method_1551(); if(mc.field_1724==null||mc.field_1755!=null)return;
        if(PokeventCobblemonBridge.isParticipantInActiveBattle(mc.field_1724.method_5477().getString())) {
            mc.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()?"§c[VelneZa] Finish your current battle first.":"§c[VelneZa] Terminez d’abord votre combat en cours."),false); return;
        }
        // A forced presence goes first so the server can check the spectator's instance and
        // distance; the spectator screen is built from the join reply.
        syncPresenceNow().thenCompose(ignored -> BattleSpectatorClient.get().join(spawnId)).thenAccept(response -> mc.execute(() -> {
            JsonObject battle=response.has("battle")&&response.get("battle").isJsonObject()?response.getAsJsonObject("battle"):new JsonObject();
            String opponent=battle.has("opponent_name")?battle.get("opponent_name").getAsString():"Dresseur";
            mc.method_1507(AuthoritativeBattleScreen.spectator(null,opponent,response));
        })).exceptionally(error -> { mc.execute(() -> { if(mc.field_1724!=null)mc.field_1724.method_7353(class_2561.method_43470("§c[VelneZa] "+readableError(error)),false); }); return null; });
    }

    /**
     * Tries a pickup and returns true only when a request was actually sent, so the caller knows
     * whether the key press was used. The drop must be within squared distance 18.0625, which is
     * 4.25 blocks, of method_33571, measured to a point 0.25 above the drop. The unit direction to
     * it must also have a dot product of at least 0.72 with method_5828(1F).
     */
    public boolean consumePickupKey() {
        class_310 mc = class_310.method_1551(); JsonObject drop = activeDrop;
        if (mc.field_1724 == null || mc.field_1755 != null || drop == null || pickupPending.get()) return false;
        class_243 target = new class_243(number(drop,"x"), number(drop,"y") + 0.25D, number(drop,"z")), delta = target.method_1020(mc.field_1724.method_33571());
        if (delta.method_1027() > 18.0625D || delta.method_1029().method_1026(mc.field_1724.method_5828(1F)) < 0.72D) return false;
        // Each attempt sends a new random nonce and the drop's revision as the expected revision.
        pickupPending.set(true); JsonObject body = new JsonObject(); body.addProperty("nonce", "pickup:" + UUID.randomUUID()); body.addProperty("expected_revision", intValue(drop,"revision"));
        boolean tokens = "WANDERER_TOKENS".equalsIgnoreCase(string(drop,"drop_kind"));
        // The drop id is URL-encoded into the path, and token drops use the Wild endpoint.
        String endpoint = (tokens ? "/api/wild-npcs/drops/" : "/api/safari-npcs/drops/") + encode(string(drop,"drop_id")) + "/pickup";
        // On success the drop is cleared locally without waiting for a removal event; token
        // pickups report received_units from the reply.
        post(endpoint, body).thenAccept(result -> mc.execute(() -> { activeDrop = null; if (mc.field_1724 != null) { int received=intValue(result,"received_units"); mc.field_1724.method_7353(class_2561.method_43470(tokens
                ? (LanguageUtil.isEnglish()?"§5[§fVelneZa§5] §a+"+received+" Wanderer Tokens collected.":"§5[§fVelneZa§5] §a+"+received+" Jetons Itinérants ramassés.")
                : (LanguageUtil.isEnglish()?"§5[§fVelneZa§5] §aInstrument part collected.":"§5[§fVelneZa§5] §aMorceau d’instrument ramassé.")), false); } }))
                .exceptionally(error -> { mc.execute(() -> { if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("§c[VelneZa] " + readableError(error)), false); }); return null; })
                .whenComplete((ignored, failure) -> pickupPending.set(false));
        return true;
    }

    /**
     * Draws the pickup prompt while the drop is within squared distance 16, that is 4 blocks, of
     * method_19538 and field_1755 is null. The text is centered horizontally 72 pixels above the
     * bottom edge.
     */
    private void renderHud(class_332 context, class_9779 counter) {
        class_310 mc = class_310.method_1551(); JsonObject drop = activeDrop; if (mc.field_1724 == null || mc.field_1755 != null || drop == null) return;
        class_243 target = new class_243(number(drop,"x"), number(drop,"y"), number(drop,"z")); if (target.method_1025(mc.field_1724.method_19538()) > 16D) return;
        boolean tokens="WANDERER_TOKENS".equalsIgnoreCase(string(drop,"drop_kind"));
        String text = tokens
                ? (LanguageUtil.isEnglish() ? "F — Pick up " + intValue(drop,"amount_units") + " Wanderer Tokens" : "F — Ramasser " + intValue(drop,"amount_units") + " Jetons Itinérants")
                : (LanguageUtil.isEnglish() ? "F — Pick up " + string(drop,"name_en") : "F — Ramasser " + string(drop,"name"));
        int x = (context.method_51421() - mc.field_1772.method_1727(text)) / 2, y = context.method_51443() - 72;
        // Background box padded 7 pixels left and right, from 5 above to 13 below the text's top.
        context.method_25294(x - 7, y - 5, x + mc.field_1772.method_1727(text) + 7, y + 13, 0xD0140D22);
        context.method_25303(mc.field_1772, text, x, y, 0xFFD36BFF);
    }

    /**
     * Draws the floating drop model. It skips expired drops, drops farther than squared distance
     * 2304 (48 blocks) from the camera, and frames without consumers.
     */
    private void renderDrop(WorldRenderContext event) {
        JsonObject drop = activeDrop; class_310 mc = class_310.method_1551();
        if (drop == null || mc.field_1687 == null || longValue(drop,"expires_at_ms") <= VelneZaTime.serverNowMillis()) return;
        double x=number(drop,"x"), y=number(drop,"y"), z=number(drop,"z"); class_243 camera=event.camera().method_19326();
        if (camera.method_1028(x, y, z) > 2304D || event.consumers() == null) return;
        boolean tokenDrop = "WANDERER_TOKENS".equalsIgnoreCase(string(drop,"drop_kind"));
        String template = string(drop,"template_id"), prefix = "safari_instrument_part_"; class_1799 model;
        // Instrument models come from template_id: the text after "safari_instrument_part_" up to
        // the next underscore is the wire name. Example: "safari_instrument_part_abc_2" gives
        // "abc". Unknown prefixes or types draw nothing.
        if (tokenDrop) model=TOKEN_DROP_MODEL; else if (!template.startsWith(prefix)) return; else {
            String suffix=template.substring(prefix.length()); int separator=suffix.indexOf('_');
            InstrumentType type=InstrumentType.fromWire(separator < 0 ? suffix : suffix.substring(0, separator));
            model = type == null ? null : DROP_MODELS.get(type); if (model == null) return;
        }
        class_4587 matrices = event.matrixStack(); long now = VelneZaTime.serverNowMillis();
        // Translation is relative to the camera. The model floats 0.35 above the drop and bobs by
        // ±0.08 with a period of 2π·360 ≈ 2262 ms.
        matrices.method_22903(); matrices.method_22904(x - camera.field_1352, y - camera.field_1351 + 0.35D + Math.sin(now / 360.0D) * 0.08D, z - camera.field_1350);
        // One full turn every 5000 ms, scaled to 0.62.
        matrices.method_22907(class_7833.field_40716.rotationDegrees((now % 5_000L) * 360F / 5_000F)); matrices.method_22905(0.62F, 0.62F, 0.62F);
        mc.method_1480().method_23178(model, class_811.field_4318, 0xF000F0, class_4608.field_21444, matrices, event.consumers(), mc.field_1687, 0);
        // The pop pairs with the push above so the transform does not leak into later drawing.
        matrices.method_22909();
    }

    public CompletableFuture<JsonObject> get(String path) { return send(() -> request(path).GET().build()); }

    public CompletableFuture<JsonObject> post(String path, JsonObject body) {
        // A null body is sent as "{}".
        return send(() -> request(path).POST(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body.toString())).build()); }

    public CompletableFuture<JsonObject> delete(String path) { return send(() -> request(path).DELETE().build()); }

    /**
     * Builds a JSON request carrying the session headers. It throws when the player id or session
     * key is missing. The UUID is sent lowercase without dashes, and one trailing slash is removed
     * from the configured base URL so a base ending in "/" plus a path starting with "/" does not
     * double the slash.
     */
    private HttpRequest.Builder request(String path) {
        String actor = SessionManager.getAuthenticatedPlayerUuid(), key = SessionManager.getSessionKey();
        if ((actor == null) || (key == null)) throw new IllegalStateException("authenticated_session_required");
        return VelneZaHttpRequests.newBuilder()
                .uri(URI.create(VelneZaConfig.getResolvedBackendUrl().replaceAll("/$", "") + path)).timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json").header("Accept", "application/json").header("X-Player-UUID", actor.replace("-", "").toLowerCase())
                .header("X-Session-Key", key);
    }

    /**
     * A failure while building the request, such as a missing session, is returned as a failed
     * future rather than thrown, so callers' exceptionally handlers show it like any server error.
     */
    private CompletableFuture<JsonObject> send(Supplier<HttpRequest> factory) {
        final HttpRequest built;
        try { built = factory.get(); } catch (RuntimeException buildFailure) {
            return CompletableFuture.failedFuture(buildFailure);
        }
        return send(built);
    }

    /**
     * Completes with the parsed object only for 2xx replies. A body that does not parse as a JSON
     * object, arrays included, becomes safari_service_unavailable for 502, 503 or 504 and
     * safari_invalid_response otherwise. A JSON non-2xx reply fails with its "error" field, or
     * safari_request_failed when that is blank.
     */
    private CompletableFuture<JsonObject> send(HttpRequest request) {
        return SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            final JsonObject body;
            try { body = JsonParser.parseString(response.body()).getAsJsonObject(); }
            catch (Exception error) {
                String contentType = response.headers().firstValue("content-type").orElse("unknown");
                VelneZaMod.LOGGER.warn("[SafariNPC] Non-JSON response: status={}, content-type={}, bytes={}, path={}",
                        response.statusCode(), contentType, response.body() == null ? 0 : response.body().length(), request.uri().getPath());
                if (response.statusCode()==502 || response.statusCode()==503 || response.statusCode()==504)
                    throw new IllegalStateException("safari_service_unavailable");
                throw new IllegalStateException("safari_invalid_response");
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                String code = string(body,"error"); throw new IllegalStateException(code.isBlank() ? "safari_request_failed" : code);
            }
            return body;
        });
    }

    /**
     * Uses the message of the innermost cause as the error code, so codes wrapped by
     * CompletableFuture still match. Unknown codes are shown with underscores turned into spaces,
     * e.g. "some_code" becomes "some code", and a null message counts as safari_request_failed.
     */
    public static String readableError(Throwable error) {
        Throwable cause = error; while (cause.getCause()!=null) cause=cause.getCause();
        String code = cause.getMessage() == null ? "safari_request_failed" : cause.getMessage();
        boolean en = LanguageUtil.isEnglish();
        return switch (code) {
        case "safari_trainer_already_claimed" -> en?"This trainer has already been claimed.":"Ce dresseur a déjà été réservé.";
        case "safari_trainer_not_found" -> en?"This Safari Trainer no longer exists.":"Ce Dresseur Safari n’existe plus.";
        case "safari_trainer_too_far" -> en?"Move closer to the Safari Trainer.":"Approchez-vous du Dresseur Safari.";
        case "safari_trainer_wrong_instance","safari_instance_mismatch" -> en?"The trainer is in another instance.":"Le dresseur se trouve dans une autre instance.";
        case "another_battle_active" -> en?"Another battle is already active.":"Un autre combat est déjà actif.";
        case "safari_battle_recovery_expired" -> en?"The recovery window expired; the battle was abandoned.":"Le délai de reprise est expiré ; le combat a été abandonné.";
        case "safari_battle_recovery_unavailable" -> en?"This Safari battle can no longer be resumed.":"Ce combat Safari ne peut plus être repris.";
        case "spectator_battle_starting" -> en?"The trainer's battle is still starting.":"Le combat de ce dresseur est encore en cours de lancement.";
        case "spectator_battle_unavailable" -> en?"This battle can no longer be watched.":"Ce combat ne peut plus être regardé.";
        case "spectator_presence_stale" -> en?"Your Safari/Wild position is still synchronizing.":"Votre position Safari/Wild est encore en synchronisation.";
        case "spectator_wrong_instance" -> en?"This battle is in another instance.":"Ce combat se trouve dans une autre instance.";
        case "spectator_too_far" -> en?"Move closer to the battling trainer.":"Approchez-vous du dresseur en combat.";
        case "spectator_own_battle" -> en?"You are already the fighter in this battle.":"Vous êtes déjà le combattant de ce combat.";
        case "spectator_has_active_battle" -> en?"Finish your battle before spectating another one.":"Terminez votre combat avant d’en regarder un autre.";
        case "spectator_capacity_reached" -> en?"This battle already has 32 spectators.":"Ce combat possède déjà 32 spectateurs.";
        case "party_fainted" -> en?"No conscious Pokémon is available.":"Aucun Pokémon conscient n’est disponible.";
        case "battle_team_invalid","invalid_pokemon_snapshot","invalid_party_size" -> en?"The party snapshot was rejected.":"L’équipe envoyée a été refusée.";
        case "pokemon_form_unresolved" -> en?"A Pokémon form could not be resolved exactly.":"Une forme de Pokémon n’a pas pu être résolue exactement.";
        case "battle_pokemon_identity_incomplete" -> en?"A Pokémon's form, ability or effective nature is incomplete.":"La forme, le talent ou la nature effective d’un Pokémon est incomplet.";
        case "battle_showdown_disabled","battle_sim_unavailable","battle_catalog_not_active" -> en?"The battle service is temporarily unavailable.":"Le service de combat est temporairement indisponible.";
        case "battle_initial_snapshot_incomplete" -> en?"The battle could not initialize both active Pokémon. The trainer was released; please retry.":"Le combat n’a pas pu initialiser les deux Pokémon actifs. Le dresseur a été libéré ; réessayez.";
        case "battle_storage_unavailable" -> en?"The battle database is temporarily unavailable. The trainer was released.":"La base des combats est temporairement indisponible. Le dresseur a été libéré.";
        case "safari_service_unavailable" -> en?"The Safari service is temporarily unavailable.":"Le service Safari est temporairement indisponible.";
        case "safari_invalid_response" -> en?"The Safari service returned an invalid response. Please retry after deployment.":"Le service Safari a renvoyé une réponse invalide. Réessayez après le déploiement.";
        case "safari_request_failed" -> en?"The Safari request failed.":"La requête Safari a échoué.";
        case "safari_drop_too_far" -> en?"Move closer to the drop.":"Approchez-vous du morceau.";
        case "safari_drop_expired","safari_drop_not_found" -> en?"This instrument part is no longer available.":"Ce morceau d’instrument n’est plus disponible.";
        case "safari_drop_wrong_instance" -> en?"This part is in another instance.":"Ce morceau se trouve dans une autre instance.";
        case "safari_missing_instrument_parts" -> en?"The three unlocked parts are required.":"Les trois morceaux non verrouillés sont nécessaires.";
        case "safari_craft_npc_too_far" -> en?"Move closer to the Safari artisan.":"Approchez-vous de l’Artisan Safari.";
        case "safari_shop_insufficient_balance" -> en?"Insufficient LWC/LWRC balance.":"Solde LWC/LWRC insuffisant.";
        case "safari_shop_quote_expired" -> en?"The quote has expired; request a new one.":"Le devis a expiré ; demandez-en un nouveau.";
        case "safari_shop_price_unavailable" -> en?"The PokéCrypto price is unavailable.":"Le cours PokéCrypto est indisponible.";
        case "safari_voucher_not_found_or_locked" -> en?"Voucher not found or locked in a trade.":"Bon introuvable ou verrouillé dans un échange.";
        case "safari_revision_conflict" -> en?"The item changed; please retry.":"L’objet a changé ; veuillez réessayer.";
        case "safari_npc_events_disabled" -> en?"Safari Trainers and the artisan are currently disabled.":"Les Dresseurs Safari et l’Artisan sont actuellement désactivés.";
        case "wild_npc_events_disabled" -> en?"Wild Trainers and wandering merchants are currently disabled.":"Les Dresseurs Wild et les Marchands ambulants sont actuellement désactivés.";
        case "wild_presence_outside_wild" -> en?"This action is available only in a Wild or Community Server.":"Cette action est disponible uniquement dans un Wild ou un Community Server.";
        case "wild_presence_stale" -> en?"Your Wild or Community Server position is still synchronizing.":"Votre position Wild ou Community Server est encore en synchronisation.";
        case "wild_context_sync_failed" -> en?"The Wild or Community Server context could not be synchronized. Please retry.":"Le contexte Wild ou Community Server n’a pas pu être synchronisé. Réessayez.";
        case "wild_merchant_too_far" -> en?"Move closer to the wandering merchant.":"Approchez-vous du Marchand ambulant.";
        case "wild_merchant_item_not_accepted" -> en?"Only eligible crate rewards can be sold here.":"Seules les récompenses de caisse éligibles peuvent être vendues ici.";
        case "wild_merchant_item_equipped" -> en?"Unequip this cosmetic before selling it.":"Déséquipez ce cosmétique avant de le vendre.";
        case "wild_merchant_item_unavailable" -> en?"This item is no longer available or is locked.":"Cet objet n’est plus disponible ou est verrouillé.";
        case "wild_merchant_offer_not_found" -> en?"This rotating offer is no longer available.":"Cette offre rotative n’est plus disponible.";
        case "wanderer_tokens_insufficient" -> en?"Not enough Wanderer Tokens.":"Pas assez de Jetons Itinérants.";
        case "wild_merchant_price_changed" -> en?"The price changed; review and confirm the updated offer.":"Le prix a changé ; vérifiez puis confirmez la nouvelle offre.";
        case "invalid_nonce" -> en?"This transaction request is invalid; please retry.":"Cette demande de transaction est invalide ; veuillez réessayer.";
        case "wild_token_drop_not_found","wild_token_drop_unavailable" -> en?"This Wanderer Token drop is no longer available.":"Ce drop de Jetons Itinérants n’est plus disponible.";
        case "wild_token_drop_expired" -> en?"This Wanderer Token drop has expired.":"Ce drop de Jetons Itinérants a expiré.";
        case "wild_token_drop_wrong_instance" -> en?"This drop is in another Wild instance.":"Ce drop se trouve dans une autre instance Wild.";
        case "wild_token_drop_too_far" -> en?"Move closer to the Wanderer Tokens.":"Approchez-vous des Jetons Itinérants.";
        case "wild_token_drop_revision_conflict" -> en?"The drop changed; please retry.":"Le drop a changé ; veuillez réessayer.";
        case "authenticated_session_required" -> en?"Connection to VelneZa lost; try again in a moment.":"Connexion au serveur VelneZa perdue ; réessayez dans un instant.";
        default -> code.replace('_',' ');
        };
    }

    /**
     * A null value is encoded as the empty string.
     */
    private static String encode(String value) { return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8); }
    /**
     * Missing keys and JSON null both read as the empty string, which is why callers test with
     * isBlank or isEmpty.
     */
    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; }
    /**
     * Any failure, including a missing key or a null object, yields 0 here and in longValue and
     * intValue, so a missing expires_at_ms reads as already expired.
     */
    private static double number(JsonObject object, String key) { try { return object.get(key).getAsDouble(); } catch (Exception ignored) { return 0D; } }
    private static long longValue(JsonObject object, String key) { try { return object.get(key).getAsLong(); } catch (Exception ignored) { return 0L; } }
    private static int intValue(JsonObject object, String key) { try { return object.get(key).getAsInt(); } catch (Exception ignored) { return 0; } }
}
