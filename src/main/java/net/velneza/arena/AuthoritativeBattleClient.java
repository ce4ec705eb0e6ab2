/*
 * Talks to the backend battle API for authoritative battles and reopens an interrupted battle
 * screen once the session is validated. Every HTTP call goes through request(), which builds a
 * request with the session headers. It is then sent by send(), sendIdempotent() or sendReserved(),
 * wrapped in lazily(). These add, in turn, response checks, one retry on transport failure, and
 * reuse of a nonce across retries. Shared state is one singleton holding the event listener, the
 * reserved nonces, and two time-limited guard maps of battle ids. A sequence counter lets later
 * events cancel a lookup that is still in flight.
 */
package net.velneza.arena;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import net.velneza.arena.gui.AuthoritativeBattleScreen;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.pokeadventure.PokeAdventureGroupClient;
import net.velneza.pokeadventure.PokeAdventureHttp;
import net.velneza.pokeadventure.PokeAdventureLab2DScreen;
import net.velneza.pokeadventure.PokeAdventureSafariScreen;
import net.velneza.safari.SafariNpcClient;
import net.velneza.sound.BattleMusicManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.VelneZaTime;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class AuthoritativeBattleClient {
    /**
     * Receives each socket event forwarded by handleWebSocket; at most one sink is attached at a
     * time.
     */
    public interface EventSink { void onBattleEvent(String event, JsonObject payload); }
    /**
     * Holds a nonce reserved for a retried operation, with its monotonic creation time used for
     * expiry and eviction.
     */
    private record PendingOperation(String nonce, long createdAt) {}

    private static final AuthoritativeBattleClient INSTANCE = new AuthoritativeBattleClient();
    private static final Gson GSON = new Gson();
    /**
     * attach replaces any earlier sink. detach clears it only when the given listener is still the
     * attached one, so a late detach from an old listener leaves a newer one in place.
     */
    private final AtomicReference<EventSink> sink = new AtomicReference<>();
    /**
     * Maps an operation key to its reserved nonce. While an entry exists, operationNonce returns
     * the same nonce, so a retried request can be recognised as the same operation.
     */
    private final ConcurrentHashMap<String, PendingOperation> pendingOperations = new ConcurrentHashMap<>();
    /**
     * Battle ids already ended or unavailable, mapped to a monotonic expiry ten minutes ahead.
     * reopenActiveBattle skips these ids.
     */
    private final ConcurrentHashMap<String, Long> terminalBattles = new ConcurrentHashMap<>();
    /**
     * Battle ids whose screen is being opened, mapped to a monotonic expiry twenty seconds ahead.
     * This stops reopenActiveBattle from opening a second screen for them.
     */
    private final ConcurrentHashMap<String, Long> openingBattles = new ConcurrentHashMap<>();
    /**
     * Generation counter for active-battle lookups. Each lookup captures the value it created.
     * markTerminal and markSuspended bump the counter, so a lookup that finishes afterwards finds
     * a mismatch and does nothing.
     */
    private final AtomicLong activeLookupSequence = new AtomicLong();
    public static AuthoritativeBattleClient get() { return INSTANCE; }

    public void attach(EventSink listener) { sink.set(listener); }
    public void detach(EventSink listener) { sink.compareAndSet(listener, null); }
    /**
     * For terminal events the battle id is recorded before the listener runs, so a lookup racing
     * with the event is cancelled. A null payload reaches the listener as an empty object. Any
     * other payload is deep-copied, so the listener cannot change the caller's object.
     */
    public void handleWebSocket(String event, JsonObject payload) {
        String terminalBattleId = "";
        if (("BATTLE_ENDED".equals(event) || "BATTLE_UNAVAILABLE".equals(event)) && payload != null) {
            terminalBattleId = payload.has("battle_id") ? payload.get("battle_id").getAsString() : "";
            markTerminal(terminalBattleId);
        }
        EventSink listener = sink.get();
        // With no listener attached, the battle music for a terminal battle is released here,
        // since no screen will handle the event.
        if (listener != null) listener.onBattleEvent(event, payload == null ? new JsonObject() : payload.deepCopy());
        else if (!terminalBattleId.isBlank()) BattleMusicManager.releaseAuthoritativeBattle(terminalBattleId);
    }

    /** Offers a pending safari battle recovery, or reopens the active battle, once the session is validated. */
    public void onSessionValidated() {
        // Capturing the incremented value makes any earlier, still-running lookup stale.
        long lookup = activeLookupSequence.incrementAndGet();
        // Recovery is checked first: a pending safari recovery is offered, and an auto-abandoned
        // one is announced as expired. Only when neither applies does the active battle get
        // reopened. Failures anywhere in the chain are swallowed by exceptionally.
        safariSpawnRecovery().thenAccept(envelope -> {
            if (lookup != activeLookupSequence.get()) return;
            JsonObject recovery = envelope.has("recovery") && envelope.get("recovery").isJsonObject()
                    ? envelope.getAsJsonObject("recovery") : null;
            if (recovery != null) { SafariNpcClient.get().offerBattleRecovery(recovery); return; }
            if (envelope.has("auto_abandoned") && envelope.get("auto_abandoned").getAsBoolean()) {
                String battleId = envelope.has("battle_id") ? envelope.get("battle_id").getAsString() : "";
                SafariNpcClient.get().announceRecoveryExpired(battleId);
                return;
            }
            reopenActiveBattle(lookup);
        }).exceptionally(failure -> null);
    }

    /**
     * Looks up the battle, enriches it, then opens a battle screen when the guards and the status
     * allow it. The lookup argument is the sequence value captured by the caller; it is checked
     * again after the network calls.
     */
    private void reopenActiveBattle(long lookup) {
        active().thenCompose(envelope -> {
            // When /active returns no battle object, the pending presentation endpoint is tried
            // next. If that call fails, the original envelope is passed on unchanged.
            if (envelope.has("battle") && envelope.get("battle").isJsonObject()) return CompletableFuture.completedFuture(envelope);
            return send(() -> request("/api/battles/poke-adventure/presentation/pending").GET().build())
                    .exceptionally(failure -> envelope);
        }).thenCompose(envelope -> {
            JsonObject battle = envelope.has("battle") && envelope.get("battle").isJsonObject()
                    ? envelope.getAsJsonObject("battle") : null;
            // Only a battle whose origin is exactly POKEADVENTURE triggers the travel fetch. Any
            // other envelope goes through untouched.
            if (battle == null || !battle.has("origin") || !"POKEADVENTURE".equals(battle.get("origin").getAsString())) {
                return CompletableFuture.completedFuture(envelope);
            }
            // The travel session is attached as adventure_travel only when the call succeeds and
            // returns a session object. On failure the envelope is returned without it, so the
            // screen can still open.
            return PokeAdventureHttp.json("/travel", null).handle((travel, failure) -> {
                if (failure == null && travel.has("session") && travel.get("session").isJsonObject()) {
                    envelope.add("adventure_travel", travel.get("session"));
                }
                return envelope;
            });
        }).thenAccept(envelope -> {
            // Dropped when another lookup, a terminal event or a suspension has bumped the
            // sequence since this lookup began.
            if (lookup != activeLookupSequence.get()) return;
            JsonObject activeBattle = envelope.has("battle") && envelope.get("battle").isJsonObject()
                    ? envelope.getAsJsonObject("battle") : null;
            if (activeBattle == null || !activeBattle.has("battle_id")) return;
            String battleId = activeBattle.get("battle_id").getAsString();
            // Expired guard entries are pruned first, so an id whose window has passed no longer
            // blocks reopening.
            pruneBattleGuards();
            // An ended battle with a presentation still gets a screen, even if its id is in
            // terminalBattles. An id being opened always blocks, whatever the status.
            boolean adventurePresentation = activeBattle.has("presentation")
                    && "ENDED".equals(activeBattle.get("status").getAsString());
            if ((!adventurePresentation && terminalBattles.containsKey(battleId))
                    || openingBattles.containsKey(battleId)) return;
            String status = activeBattle.has("status") ? activeBattle.get("status").getAsString() : "";
            // Only the four in-progress statuses, compared case-insensitively, or an adventure
            // presentation lead to a screen. For example, a status of "ended" without a
            // presentation returns here.
            if (!"ACTIVE".equalsIgnoreCase(status) && !"STARTING".equalsIgnoreCase(status)
                    && !"RECONNECTING".equalsIgnoreCase(status) && !"RESULT_PENDING".equalsIgnoreCase(status)
                    && !adventurePresentation) {
                return;
            }
            class_310 mc = class_310.method_1551();
            // The screen is built inside mc.execute, and the check against field_1755 is repeated
            // there. If an AuthoritativeBattleScreen is already shown by then, nothing is opened.
            mc.execute(() -> {
                if (mc.field_1755 instanceof AuthoritativeBattleScreen) return;
                String origin = activeBattle.has("origin") ? activeBattle.get("origin").getAsString() : "";
                boolean adventure = "POKEADVENTURE".equalsIgnoreCase(origin);
                String stepId = activeBattle.has("step_id") ? activeBattle.get("step_id").getAsString() : "";
                ArenaQuestStep step = null;
                // A quest step is looked up only for non-adventure battles, matching step_id
                // against the active arena's steps. It stays null when there is no arena, no steps
                // or no match.
                if (!adventure && ArenaManager.activeArena != null && ArenaManager.activeArena.questSteps != null) {
                    for (ArenaQuestStep candidate : ArenaManager.activeArena.questSteps) {
                        if (candidate != null && stepId.equals(candidate.getStepIdStr())) { step = candidate; break; }
                    }
                }
                // The server-provided opponent_name wins. Otherwise the fallback label depends on
                // whether the battle is an adventure battle.
                String opponent = activeBattle.has("opponent_name")
                        ? activeBattle.get("opponent_name").getAsString()
                        : adventure ? "Pokémon sauvage" : "Dresseur";
                // A random trainer name is passed through StructureTrainerNamePolicy with the
                // trainer type, which defaults to "balanced", and the current language flag.
                if (!adventure && activeBattle.has("random_trainer_name")
                        && activeBattle.get("random_trainer_name").getAsBoolean()) {
                    String type = activeBattle.has("trainer_type")
                            ? activeBattle.get("trainer_type").getAsString()
                            : "balanced";
                    opponent = StructureTrainerNamePolicy.localizedLabel(opponent, type, LanguageUtil.isEnglish());
                }
                // The screen shown now becomes the return target. Adventure battles instead return
                // to a lab screen, wrapped in a safari screen when travel data was attached. An
                // already-shown PokeAdventureSafariScreen is kept as the target.
                class_437 returnTo = mc.field_1755;
                if (adventure && !(returnTo instanceof PokeAdventureSafariScreen)) {
                    class_437 lab = new PokeAdventureLab2DScreen(returnTo);
                    returnTo = envelope.has("adventure_travel")
                            ? new PokeAdventureSafariScreen(
                                    lab,
                                    SessionManager.getAuthenticatedPlayerUuid(),
                                    envelope.getAsJsonObject("adventure_travel"))
                            : lab;
                }
                mc.method_1507(new AuthoritativeBattleScreen(
                        returnTo,
                        step,
                        opponent,
                        adventure,
                        envelope));
            });
        }).exceptionally(error -> null);
    }

    /**
     * Blank or null ids are ignored. A repeated call restarts the twenty-second window for that
     * id.
     */
    public void markOpening(String battleId) {
        if (battleId == null || battleId.isBlank()) return;
        pruneBattleGuards();
        openingBattles.put(battleId, VelneZaTime.monotonicMillis() + 20_000L);
    }
    public void markOpened(String battleId) { if (battleId != null) openingBattles.remove(battleId); }
    /**
     * Clears the opening guard and bumps the sequence, so a lookup in flight cannot reopen the
     * battle being suspended.
     */
    public void markSuspended(String battleId) {
        openingBattles.remove(battleId);
        activeLookupSequence.incrementAndGet();
    }
    /**
     * A terminal id also loses its opening guard, and in-flight lookups are cancelled by the
     * sequence bump.
     */
    public void markTerminal(String battleId) {
        if (battleId == null || battleId.isBlank()) return;
        terminalBattles.put(battleId, VelneZaTime.monotonicMillis() + 600_000L);
        openingBattles.remove(battleId);
        activeLookupSequence.incrementAndGet();
        pruneBattleGuards();
    }
    /**
     * Besides removing expired entries, each map is emptied entirely once it grows past its cap:
     * 64 terminal ids or 16 opening ids.
     */
    private void pruneBattleGuards() {
        long now = VelneZaTime.monotonicMillis();
        terminalBattles.entrySet().removeIf(entry -> entry.getValue() <= now);
        openingBattles.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (terminalBattles.size() > 64) terminalBattles.clear();
        if (openingBattles.size() > 16) openingBattles.clear();
    }

    /**
     * Throws IllegalStateException when the session is not validated or lacks an actor or key.
     * lazily turns that into a failed future. A trailing slash on the backend URL is removed so
     * the path joins without doubling it.
     */
    private HttpRequest.Builder request(String path) {
        if (!SessionManager.isValidated()) throw new IllegalStateException("battle_session_required");
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        String session = SessionManager.getSessionKey();
        if (actor == null || actor.isBlank() || session == null || session.isBlank()) {
            throw new IllegalStateException("battle_session_required");
        }
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(VelneZaConfig.getResolvedBackendUrl().replaceAll("/$", "") + path))
                .timeout(Duration.ofSeconds(12))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("X-Player-UUID", actor.replace("-", "").toLowerCase())
                .header("X-Session-Key", session);
        // The generation and group headers record the adventure state at build time. send() checks
        // them against the state current when the response arrives.
        builder.header("X-PokeAdventure-Generation", Long.toString(PokeAdventureHttp.generation()));
        if (PokeAdventureGroupClient.joined()) {
            builder.header("X-PokeAdventure-Group",
                    PokeAdventureGroupClient.text(PokeAdventureGroupClient.group(), "id"));
        }
        return builder;
    }
    /**
     * Adventure responses are rejected with 409 when the actor, session key, generation or group
     * differs from the values the request was sent with. Parsing comes before the status check, so
     * a non-JSON error body yields battle_invalid_response with the server's status. A non-2xx
     * JSON body yields its "error" field as the code.
     */
    private CompletableFuture<JsonObject> send(HttpRequest request) {
        return SharedHttpClient.sendStringAsync(request).thenApply(response -> {
            if (request.uri().getPath().startsWith("/api/battles/poke-adventure/")) {
                String currentActor = SessionManager.getAuthenticatedPlayerUuid();
                boolean sameActor = currentActor != null && currentActor.replace("-", "")
                        .equalsIgnoreCase(request.headers().firstValue("X-Player-UUID").orElse(""));
                if (!sameActor
                        || !request.headers().firstValue("X-Session-Key").orElse("").equals(SessionManager.getSessionKey())
                        || request.headers().firstValueAsLong("X-PokeAdventure-Generation").orElse(-1L)
                                != PokeAdventureHttp.generation()) {
                    // For example, if the generation advances from 4 to 5 while a request sent
                    // with 4 is pending, its reply becomes pokeadventure_stale_response.
                    throw new BattleApiException("pokeadventure_stale_response", 409);
                }
                String group = PokeAdventureGroupClient.text(PokeAdventureGroupClient.group(), "id");
                if (!request.headers().firstValue("X-PokeAdventure-Group").orElse("").equals(group)) {
                    throw new BattleApiException("pokeadventure_group_changed", 409);
                }
            }
            JsonObject body;
            try { body = JsonParser.parseString(response.body()).getAsJsonObject(); }
            catch (Exception error) { throw new BattleApiException("battle_invalid_response", response.statusCode()); }
            if (response.statusCode() < 200 || response.statusCode() >= 300) throw new BattleApiException(
                    body.has("error") ? body.get("error").getAsString() : "battle_request_failed",
                    response.statusCode(), body);
            return body;
        });
    }
    /**
     * Retries once, and only when the root cause is not a BattleApiException, that is, when the
     * request never got a checked answer. The same HttpRequest is resent, so its body and nonce
     * are unchanged. The nested future is flattened by thenCompose.
     */
    private CompletableFuture<JsonObject> sendIdempotent(HttpRequest request) {
        return send(request).handle((value, failure) -> {
            if (failure == null) return CompletableFuture.completedFuture(value);
            Throwable cause = failure;
            while (cause.getCause() != null) cause = cause.getCause();
            if (cause instanceof BattleApiException) return CompletableFuture.<JsonObject>failedFuture(failure);
            return send(request);
        }).thenCompose(future -> future);
    }
    private static String nonce(String prefix) { return prefix + ":" + UUID.randomUUID(); }
    /**
     * Entries older than fifteen minutes are dropped. If more than 64 still remain, only the
     * single oldest is evicted. The existing nonce for the key is returned, otherwise a new
     * prefix:UUID nonce is stored.
     */
    private String operationNonce(String key, String prefix) {
        long cutoff = VelneZaTime.monotonicMillis() - 900_000L;
        pendingOperations.entrySet().removeIf(entry -> entry.getValue().createdAt() < cutoff);
        if (pendingOperations.size() > 64) {
            pendingOperations.entrySet().stream()
                    .min(Comparator.comparingLong(entry -> entry.getValue().createdAt()))
                    .ifPresent(entry -> pendingOperations.remove(entry.getKey(), entry.getValue()));
        }
        return pendingOperations.computeIfAbsent(key,
                ignored -> new PendingOperation(nonce(prefix), VelneZaTime.monotonicMillis())).nonce();
    }
    /**
     * The reserved nonce is released on success or on a 4xx reply, where the server gave a final
     * answer. It is kept on transport failures and 5xx replies, so the next call with the same key
     * sends the same nonce again.
     */
    private CompletableFuture<JsonObject> sendReserved(String key, HttpRequest request) {
        return sendIdempotent(request).whenComplete((value, failure) -> {
            if (failure == null) {
                pendingOperations.remove(key);
                return;
            }
            Throwable cause = failure;
            while (cause.getCause() != null) cause = cause.getCause();
            if (cause instanceof BattleApiException api && api.status >= 400 && api.status < 500) {
                pendingOperations.remove(key);
            }
        });
    }
    private CompletableFuture<JsonObject> send(Supplier<HttpRequest> factory) {
        return lazily(factory, this::send);
    }
    private CompletableFuture<JsonObject> sendIdempotent(Supplier<HttpRequest> factory) {
        return lazily(factory, this::sendIdempotent);
    }
    private CompletableFuture<JsonObject> sendReserved(String key, Supplier<HttpRequest> factory) {
        return lazily(factory, request -> sendReserved(key, request));
    }

    /**
     * The factory runs immediately, not on first use. A RuntimeException while building, such as a
     * missing session, becomes a failed future, so callers see every error through the returned
     * future.
     */
    private static CompletableFuture<JsonObject> lazily(
            Supplier<HttpRequest> factory,
            Function<HttpRequest, CompletableFuture<JsonObject>> transport) {
        HttpRequest request;
        try {
            request = factory.get();
        } catch (RuntimeException buildFailure) {
            return CompletableFuture.failedFuture(buildFailure);
        }
        return transport.apply(request);
    }

    /**
     * The nonce and body are built once per call. The one retry in sendIdempotent therefore
     * repeats the same nonce, but a new call to startNpc gets a new one.
     */
    public CompletableFuture<JsonObject> startNpc(String arenaId, String attemptId, String stepId, List<NpcBattleEngine.NpcPokemonConfig> party) {
        JsonObject body = new JsonObject(); body.addProperty("arena_id", arenaId);
        body.addProperty("attempt_id", attemptId); body.addProperty("step_id", stepId);
        body.addProperty("nonce", nonce("npc")); body.add("party_snapshot", partySnapshot(party));
        return sendIdempotent(() -> request("/api/battles/npc/start")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }
    public CompletableFuture<JsonObject> startSafariTrainer(String spawnId, List<NpcBattleEngine.NpcPokemonConfig> party) {
        JsonObject body = new JsonObject(); body.addProperty("spawn_id", spawnId);
        body.addProperty("nonce", nonce("safari-trainer")); body.add("party_snapshot", partySnapshot(party));
        return sendIdempotent(() -> request("/api/battles/safari-trainer/start")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }
    /**
     * Plain send with no retry; reopenActiveBattle uses it as its first lookup.
     */
    public CompletableFuture<JsonObject> active() { return send(() -> request("/api/battles/active").GET().build()); }
    public CompletableFuture<JsonObject> safariSpawnRecovery() {
        return send(() -> request("/api/battles/safari-trainer/recovery")
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build());
    }
    /**
     * The opening guard is set before the request, so a concurrent lookup cannot open the same
     * battle. It is removed again if the request fails. On success it stays until markOpened or
     * expiry.
     */
    public CompletableFuture<JsonObject> resumeSafariSpawnBattle(String battleId) {
        markOpening(battleId);
        // A null id is encoded as an empty path segment rather than throwing here.
        String id = URLEncoder.encode(battleId == null ? "" : battleId, StandardCharsets.UTF_8);
        return send(() -> request("/api/battles/safari-trainer/recovery/" + id + "/resume")
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build())
                .whenComplete((value, failure) -> { if (failure != null) openingBattles.remove(battleId); });
    }
    public CompletableFuture<JsonObject> abandonSafariSpawnBattle(String battleId) {
        String id = URLEncoder.encode(battleId == null ? "" : battleId, StandardCharsets.UTF_8);
        return send(() -> request("/api/battles/safari-trainer/recovery/" + id + "/abandon")
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build());
    }
    public CompletableFuture<JsonObject> adminCatalogSearch(String kind, String query) {
        String encodedKind = URLEncoder.encode(kind == null ? "" : kind, StandardCharsets.UTF_8);
        String encodedQuery = URLEncoder.encode(query == null ? "" : query, StandardCharsets.UTF_8);
        return send(() -> request("/api/battles/catalog-search?kind=" + encodedKind + "&q=" + encodedQuery)
                .GET().build());
    }
    /**
     * revision and after are passed as query parameters as given. The battle id must be non-null,
     * since URLEncoder.encode is called on it directly.
     */
    public CompletableFuture<JsonObject> state(String battleId, long revision, long after) {
        String id = URLEncoder.encode(battleId, StandardCharsets.UTF_8);
        return send(() -> request("/api/battles/" + id + "?revision=" + revision + "&after=" + after).GET().build());
    }
    /**
     * choices and team_order are sent only when non-null.
     */
    public CompletableFuture<JsonObject> action(String battleId, String requestId, long revision, JsonArray choices, JsonArray teamOrder) {
        JsonObject body = new JsonObject(); body.addProperty("request_id", requestId);
        body.addProperty("expected_revision", revision); body.addProperty("nonce", nonce("action"));
        if (choices != null) body.add("choices", choices); if (teamOrder != null) body.add("team_order", teamOrder);
        String id = URLEncoder.encode(battleId, StandardCharsets.UTF_8);
        return sendIdempotent(() -> request("/api/battles/" + id + "/actions").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }
    public CompletableFuture<JsonObject> forfeit(String battleId) {
        // Uses an empty request id and an expected revision of 0.
        return forfeit(battleId, "", 0L);
    }

    public CompletableFuture<JsonObject> forfeit(String battleId, String requestId, long revision) {
        String id = URLEncoder.encode(battleId, StandardCharsets.UTF_8);
        JsonObject body = new JsonObject();
        body.addProperty("request_id", requestId);
        body.addProperty("expected_revision", revision);
        return send(() -> request("/api/battles/" + id + "/forfeit")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }
    /**
     * The key depends only on the battle id, so repeated complete calls for one battle share a
     * nonce until a success or 4xx reply releases it.
     */
    public CompletableFuture<JsonObject> complete(String battleId, long expectedRevision) {
        String operationKey = "complete:" + battleId;
        JsonObject body = new JsonObject(); body.addProperty("expected_revision", expectedRevision);
        body.addProperty("nonce", operationNonce(operationKey, "complete"));
        String id = URLEncoder.encode(battleId, StandardCharsets.UTF_8);
        return sendReserved(operationKey, () -> request("/api/battles/" + id + "/complete")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }
    public CompletableFuture<JsonObject> createEncounter() { JsonObject body = new JsonObject(); body.addProperty("nonce", nonce("encounter"));
        return sendIdempotent(() -> request("/api/battles/poke-adventure/encounters").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build()); }
    public CompletableFuture<JsonObject> startEncounter(String encounterId) { JsonObject body = new JsonObject();
        body.addProperty("encounter_id", encounterId); body.addProperty("nonce", nonce("wild"));
        return sendIdempotent(() -> request("/api/battles/poke-adventure/start").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build()); }
    /**
     * The nonce is reserved under the same key that the five-argument overload releases. For
     * battle "b1", request "r3" and ball "poke_ball", the key is "capture:b1:r3:poke_ball".
     */
    public CompletableFuture<JsonObject> capture(String battleId, String ballKey, String requestId, long revision) {
        return capture(battleId, ballKey, requestId, revision,
                captureOperationId(battleId, ballKey, requestId));
    }

    /**
     * operationId is sent as the nonce. Callers that reserved it through captureOperationId get it
     * released by sendReserved under the matching key.
     */
    public CompletableFuture<JsonObject> capture(String battleId, String ballKey,
            String requestId, long revision, String operationId) {
        String operationKey = "capture:" + battleId + ":" + requestId + ":" + ballKey;
        JsonObject body = new JsonObject(); body.addProperty("pokeball_type", ballKey);
        body.addProperty("request_id", requestId); body.addProperty("expected_revision", revision);
        body.addProperty("nonce", operationId);
        String id = URLEncoder.encode(battleId, StandardCharsets.UTF_8);
        return sendReserved(operationKey, () -> request("/api/battles/poke-adventure/" + id + "/capture")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }

    /**
     * Calling this again with the same arguments returns the same nonce until the capture
     * succeeds, gets a 4xx reply, or the entry expires after fifteen minutes.
     */
    public String captureOperationId(String battleId, String ballKey, String requestId) {
        return operationNonce("capture:" + battleId + ":" + requestId + ":" + ballKey, "ball");
    }
    public CompletableFuture<JsonObject> acknowledgePresentation(String battleId, String step) {
        JsonObject body = new JsonObject(); body.addProperty("step", step);
        return sendIdempotent(() -> request("/api/battles/poke-adventure/" + URLEncoder.encode(battleId, StandardCharsets.UTF_8)
                + "/presentation").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }
    public CompletableFuture<JsonObject> useItem(String battleId, String itemKey, int pokemonIndex, String requestId, long revision) {
        // The key includes the Pokémon index, so the same item on two different party slots
        // reserves two separate nonces.
        String operationKey = "item:" + battleId + ":" + requestId + ":" + itemKey + ":" + pokemonIndex;
        JsonObject body = new JsonObject(); body.addProperty("item_key", itemKey); body.addProperty("pokemon_index", pokemonIndex);
        body.addProperty("request_id", requestId); body.addProperty("expected_revision", revision);
        body.addProperty("nonce", operationNonce(operationKey, "item"));
        String id = URLEncoder.encode(battleId, StandardCharsets.UTF_8);
        return sendReserved(operationKey, () -> request("/api/battles/poke-adventure/" + id + "/items")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }
    public CompletableFuture<JsonObject> adventureProgression(String battleId) {
        return send(() -> request("/api/battles/poke-adventure/"
                + URLEncoder.encode(battleId, StandardCharsets.UTF_8) + "/progression").GET().build());
    }
    public CompletableFuture<JsonObject> chooseStarter(String species) {
        JsonObject body = new JsonObject(); body.addProperty("species", species);
        return send(() -> request("/api/battles/poke-adventure/starters")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }
    public CompletableFuture<JsonObject> pendingMoves() {
        return send(() -> request("/api/battles/poke-adventure/moves/pending").GET().build());
    }
    /**
     * forget_slot is omitted when null, so the body can be an empty object.
     */
    public CompletableFuture<JsonObject> resolveMove(String requestId, Integer forgetSlot) {
        JsonObject body = new JsonObject();
        if (forgetSlot != null) body.addProperty("forget_slot", forgetSlot);
        String id = URLEncoder.encode(requestId, StandardCharsets.UTF_8);
        return send(() -> request("/api/battles/poke-adventure/moves/" + id + "/resolve")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }
    public CompletableFuture<JsonObject> relearnableMoves(String pokemonId) {
        String id = URLEncoder.encode(pokemonId, StandardCharsets.UTF_8);
        return send(() -> request("/api/battles/poke-adventure/pokemon/" + id + "/relearnable")
                .GET().build());
    }
    public CompletableFuture<JsonObject> relearnMove(String pokemonId, String moveId, Integer forgetSlot) {
        JsonObject body = new JsonObject();
        body.addProperty("move_id", moveId);
        if (forgetSlot != null) body.addProperty("forget_slot", forgetSlot);
        String id = URLEncoder.encode(pokemonId, StandardCharsets.UTF_8);
        return send(() -> request("/api/battles/poke-adventure/pokemon/" + id + "/relearn")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
    }

    /**
     * Builds one JSON object per party member. The id is pokemonUuid when non-blank, otherwise
     * uuid. When both are missing, a random UUID is generated, so the id differs on every call.
     */
    public static JsonArray partySnapshot(List<NpcBattleEngine.NpcPokemonConfig> party) {
        JsonArray result = new JsonArray();
        for (NpcBattleEngine.NpcPokemonConfig pokemon : party) {
            JsonObject value = new JsonObject();
            value.addProperty("uuid", pokemon.pokemonUuid != null && !pokemon.pokemonUuid.isBlank()
                    ? pokemon.pokemonUuid : pokemon.uuid == null ? UUID.randomUUID().toString() : pokemon.uuid.toString());
            value.addProperty("species", pokemon.species);
            value.addProperty("identity_version", pokemon.identityVersion);
            value.addProperty("showdown_id", pokemon.showdownId == null ? "" : pokemon.showdownId);
            if (pokemon.nickname != null && !pokemon.nickname.isBlank()) {
                value.addProperty("nickname", pokemon.nickname);
            }
            value.addProperty("form_id", pokemon.formId == null ? "" : pokemon.formId);
            value.add("aspects", GSON.toJsonTree(pokemon.aspects));
            value.addProperty("level", pokemon.level); value.addProperty("nature", pokemon.nature);
            value.addProperty("original_nature", pokemon.originalNature == null ? "" : pokemon.originalNature);
            value.addProperty("ability", pokemon.ability); value.addProperty("item", pokemon.heldItem);
            value.addProperty("gender", pokemon.gender); value.addProperty("shiny", pokemon.shiny);
            value.addProperty("happiness", pokemon.happiness);
            value.addProperty("tera_type", pokemon.teraType);
            // HP is clamped so that current_hp is at least 0 and max_hp at least 1. For example,
            // currentHp -3 and maxHp 0 become 0 and 1.
            value.addProperty("current_hp", Math.max(0, pokemon.currentHp)); value.addProperty("max_hp", Math.max(1, pokemon.maxHp));
            // Status is omitted when null or NONE, and otherwise sent in lowercase, for example
            // "PAR" becomes "par".
            if (pokemon.status != null && !"NONE".equalsIgnoreCase(pokemon.status)) value.addProperty("status", pokemon.status.toLowerCase());
            value.add("moves", GSON.toJsonTree(pokemon.moves));
            value.add("moves_info", GSON.toJsonTree(pokemon.movesInfo));
            value.add("ivs", statMap(pokemon.ivs)); value.add("evs", statMap(pokemon.evs));
            result.add(value);
        }
        return result;
    }
    /**
     * Always writes all six keys hp, atk, def, spa, spd and spe. Any stat not found under one of
     * its aliases becomes 0.
     */
    private static JsonObject statMap(Map<String, Integer> stats) {
        JsonObject out = new JsonObject();
        out.addProperty("hp", stat(stats, "hp"));
        out.addProperty("atk", stat(stats, "atk", "attack"));
        out.addProperty("def", stat(stats, "def", "defense"));
        out.addProperty("spa", stat(stats, "spa", "spatk", "special_attack"));
        out.addProperty("spd", stat(stats, "spd", "spdef", "special_defense"));
        out.addProperty("spe", stat(stats, "spe", "speed"));
        return out;
    }
    /**
     * The first alias present in the map wins. For example, {"attack": 31} gives atk 31, and a
     * null map gives 0 for every stat.
     */
    private static int stat(Map<String, Integer> stats, String... aliases) {
        if (stats == null) return 0;
        for (String alias : aliases) if (stats.containsKey(alias)) return stats.get(alias);
        return 0;
    }

    /**
     * code is both the message and the machine-readable error. status is the HTTP status, or 409
     * for stale adventure responses. response is a deep copy of the error body, or an empty object
     * when none was given.
     */
    public static final class BattleApiException extends RuntimeException {
        public final String code;
        public final int status;
        public final JsonObject response;
        BattleApiException(String code, int status) { this(code, status, new JsonObject()); }
        BattleApiException(String code, int status, JsonObject response) {
            super(code);
            this.code = code;
            this.status = status;
            this.response = response == null ? new JsonObject() : response.deepCopy();
        }
    }
}
