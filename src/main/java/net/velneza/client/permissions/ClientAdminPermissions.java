/*
 * Keeps one current snapshot of the client's admin capabilities and refreshes it from the
 * backend's check-session endpoint, with a second legacy probe for the werewolf flag when the
 * payload lacks it. init registers tick once; tick resets state whenever the normalized uuid or
 * backend URL changes, then starts a request when none is in flight and the refresh interval has
 * passed. Every outcome goes through publish or publishFailed on the client executor, which
 * discard results whose captured GENERATION or uuid is no longer current, mirror the snapshot into
 * the older static state, refresh the command tree when flags change and answer queued waiters.
 * revokeUntilLogin blocks automatic refreshes until acceptLoginResponse, resumeAfterLogin or
 * resetAndRefresh lifts the suspension.
 */
package net.velneza.client.permissions;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.VelneZaMod;
import net.velneza.client.commands.ClientCommandTreeRefresh;
import net.velneza.config.VelneZaConfig;
import net.velneza.loupgarou.LoupGarouState;
import net.velneza.pokevent.PokeventMainMenuScreen;
import net.velneza.pokevent.PokeventState;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

/**
 * Client-side administrator capabilities, read from the backend for the
 * current Minecraft player.
 */
public final class ClientAdminPermissions {
    /**
     * tick compares this with the time since lastAttemptMs; because resets set lastAttemptMs to 0,
     * the first tick after a reset starts a request at once.
     */
    public static final long REFRESH_INTERVAL_MS = 10_000L;

    /**
     * LOADING marks a placeholder with no answer yet for the current context, READY a snapshot
     * parsed from a response, FAILED the last-known flags after a refresh that did not succeed.
     */
    public enum Status {
        LOADING,
        READY,
        FAILED
    }

    /**
     * Holds the raw flags; each can* method requires loggedIn and lets globalAdmin imply the
     * narrower rights. For example loggedIn=true, globalAdmin=false, eventMaker=true gives
     * canEventMaker and canSeeVelneZaAdmin true but canPokeventAdmin false. syncedAtMs is the
     * parse time, and 0 in placeholders.
     */
    public record Snapshot(Status status, boolean loggedIn, boolean globalAdmin, boolean pokeventAdmin,
                           boolean werewolfAdmin, boolean parcoursModerator, boolean eventMaker, long syncedAtMs) {
        /** Full administration on the selected backend. */
        public boolean canGlobalAdmin() { return loggedIn && globalAdmin; }

        /** Pokévent staff is a sub-permission, not an independent platform. */
        public boolean canPokeventAdmin() { return loggedIn && (globalAdmin || pokeventAdmin); }

        /** Werewolf staff is a sub-permission, not an independent platform. */
        public boolean canWerewolfAdmin() { return loggedIn && (globalAdmin || werewolfAdmin); }

        /** Parcours moderation is a distinct, fine-grained responsibility. */
        public boolean canManageParcours() { return loggedIn && (globalAdmin || parcoursModerator); }

        /** EventMaker access is a distinct, fine-grained responsibility. */
        public boolean canEventMaker() { return loggedIn && (globalAdmin || eventMaker); }

        /** Broad entry-point visibility for the admin surfaces. */
        public boolean canSeeVelneZaAdmin() {
            // Werewolf admin on its own does not make this true, since canWerewolfAdmin is not
            // among the terms.
            return canGlobalAdmin() || canPokeventAdmin() || canManageParcours() || canEventMaker();
        }
    }

    /**
     * Used only as the initial value; later resets build new snapshots with the same flags.
     */
    private static final Snapshot EMPTY = new Snapshot(Status.LOADING, false, false, false, false, false, false, 0L);

    private static final AtomicReference<Snapshot> CURRENT = new AtomicReference<>(EMPTY);
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * Bumped by every reset and clear. Each request captures it, and results carrying an older
     * value are dropped, so an answer meant for a previous player or backend never overwrites the
     * new context.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Ids start at 1, which lets 0 in activeRequestId mean that no request is in flight.
     */
    private static final AtomicLong REQUEST_SEQUENCE = new AtomicLong();
    /**
     * Callbacks waiting for the next outcome; drainWaiters hands each one a snapshot a single time
     * and removes it.
     */
    private static final List<Consumer<Snapshot>> WAITERS = new CopyOnWriteArrayList<>();

    /**
     * Set under the class lock in startRefresh and cleared by finishRequest only when the id still
     * matches, so the late completion of an abandoned request cannot free the slot of a newer one.
     */
    private static volatile long activeRequestId;
    private static volatile long lastAttemptMs;
    /**
     * An empty value means no context is tracked; tick relies on this to clear only once after the
     * connection goes away.
     */
    private static volatile String currentPlayerUuid = "";
    private static volatile String currentBackendBaseUrl = "";
    private static volatile String lastError = "";
    private static volatile int lastHttpStatus;
    /**
     * While true, tick does nothing and refreshNow only answers its waiters with the current
     * snapshot.
     */
    private static volatile boolean suspendedUntilLogin;

    private ClientAdminPermissions() {}

    public static void init() {
        // compareAndSet makes repeated init calls register no second tick listener.
        if (!INITIALIZED.compareAndSet(false, true)) return;
        ClientTickEvents.END_CLIENT_TICK.register(ClientAdminPermissions::tick);
    }

    public static Snapshot snapshot() {
        return CURRENT.get();
    }

    public static boolean canGlobalAdmin() {
        return snapshot().canGlobalAdmin();
    }

    public static boolean canPokeventAdmin() {
        return snapshot().canPokeventAdmin();
    }

    public static boolean canWerewolfAdmin() {
        return snapshot().canWerewolfAdmin();
    }

    public static boolean canManageParcours() {
        return snapshot().canManageParcours();
    }

    public static boolean canEventMaker() {
        return snapshot().canEventMaker();
    }

    public static boolean canSeeVelneZaAdmin() {
        return snapshot().canSeeVelneZaAdmin();
    }

    public static String backendBaseUrl() { return currentBackendBaseUrl; }
    public static String lastError() { return lastError; }
    public static int lastHttpStatus() { return lastHttpStatus; }

    private static void tick(class_310 client) {
        // Without client.field_1724 or a method_1562 result there is nothing to query, so
        // capabilities are dropped once and later ticks return without work.
        if (client == null || client.field_1724 == null || client.method_1562() == null) {
            if (!currentPlayerUuid.isEmpty()) clear();
            return;
        }
        // After a logout, no refresh runs until the next login.
        if (suspendedUntilLogin) return;

        String uuid = normalizeUuid(client.field_1724.method_5845());
        String backend = resolvedBackendBaseUrl();
        // A changed uuid or backend discards the old capabilities before any request, so rights
        // from one context never show in another.
        if (!uuid.equals(currentPlayerUuid) || !backend.equals(currentBackendBaseUrl)) {
            resetForContext(uuid, backend);
        }

        long now = System.currentTimeMillis();
        // With an attempt at t=1000 ms, the next automatic request starts no earlier than t=11000
        // ms; failed attempts wait too, because lastAttemptMs is set when a request starts.
        if (activeRequestId == 0L && now - lastAttemptMs >= REFRESH_INTERVAL_MS) {
            startRefresh(client, uuid);
        }
    }

    /**
     * Discards every visible capability immediately, then immediately refreshes
     * them against the currently selected backend and logged-in player.
     */
    public static void resetAndRefresh() {
        class_310 client = class_310.method_1551();
        // Unlike tick, only client.field_1724 is checked here; method_1562 is not consulted.
        if (client.field_1724 == null) {
            clear();
            return;
        }
        suspendedUntilLogin = false;
        String uuid = normalizeUuid(client.field_1724.method_5845());
        // resetForContext bumps the generation even when the context is unchanged, so any request
        // still in flight is ignored and the new one replaces it.
        resetForContext(uuid, resolvedBackendBaseUrl());
        startRefresh(client, uuid);
    }

    /** Asks the backend again right away. */
    public static void refreshNow() {
        refreshNow(null);
    }

    public static void refreshNow(Consumer<Snapshot> callback) {
        // The callback is queued first so every path answers it: directly when suspended or
        // without context, otherwise through the outcome of a request. If one is already in
        // flight, startRefresh returns early and the callback gets that request's result.
        if (callback != null) WAITERS.add(callback);
        if (suspendedUntilLogin) { drainWaiters(CURRENT.get()); return; }
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.method_1562() == null) { clear(); drainWaiters(CURRENT.get()); return; }
        String uuid = normalizeUuid(client.field_1724.method_5845());
        String backend = resolvedBackendBaseUrl();
        if (!uuid.equals(currentPlayerUuid) || !backend.equals(currentBackendBaseUrl)) resetForContext(uuid, backend);
        startRefresh(client, uuid);
    }

    /** Applies the capabilities included in a login response. */
    public static boolean acceptLoginResponse(JsonObject root, Consumer<Snapshot> callback) {
        // Payloads without either key are refused before any state is touched; false tells the
        // caller nothing was applied.
        if (root == null || (!root.has("permissions") && !root.has("loggedIn"))) return false;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.method_1562() == null) return false;
        String uuid = normalizeUuid(client.field_1724.method_5845());
        String backend = resolvedBackendBaseUrl();
        suspendedUntilLogin = false;
        // The generation bump discards any in-flight check-session answer, so the login response
        // decides the state.
        resetForContext(uuid, backend);
        Snapshot next;
        try { next = parseSnapshot(root); }
        catch (Exception malformed) { publishFailed(GENERATION.get(), uuid, malformed); return false; }
        if (callback != null) WAITERS.add(callback);
        // Counting the login answer as a fresh attempt makes tick wait a full interval before
        // checking again; 200 is recorded although no HTTP response was read here.
        lastAttemptMs = System.currentTimeMillis();
        lastHttpStatus = 200;
        lastError = "";
        publish(GENERATION.get(), uuid, next);
        return true;
    }

    /**
     * Lifts the logout suspension and asks the backend again, without
     * reading a login response.
     */
    public static void resumeAfterLogin(Consumer<Snapshot> callback) {
        if (callback != null) WAITERS.add(callback);
        suspendedUntilLogin = false;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.method_1562() == null) {
            clear();
            drainWaiters(CURRENT.get());
            return;
        }
        String uuid = normalizeUuid(client.field_1724.method_5845());
        String backend = resolvedBackendBaseUrl();
        // Unlike resetForContext, CURRENT, lastError and lastHttpStatus stay as they are and no
        // command-tree refresh happens, so the visible rights remain until the new answer is
        // published; the generation bump still discards older results.
        GENERATION.incrementAndGet();
        synchronized (ClientAdminPermissions.class) { activeRequestId = 0L; }
        currentPlayerUuid = uuid;
        currentBackendBaseUrl = backend;
        lastAttemptMs = 0L;
        startRefresh(client, uuid);
    }

    /** Drops all rights and blocks refreshes until the next login. */
    public static void revokeUntilLogin() {
        // Set before clearing because clearInternal(true) leaves the flag as it is.
        suspendedUntilLogin = true;
        clearInternal(true);
    }

    /** Removes every capability and refreshes the command tree if it changed. */
    public static void clear() { clearInternal(false); }

    private static void clearInternal(boolean keepSuspended) {
        // Invalidates in-flight results and frees the request slot so a later refresh can start
        // right away.
        GENERATION.incrementAndGet();
        synchronized (ClientAdminPermissions.class) { activeRequestId = 0L; }
        lastAttemptMs = 0L;
        // Emptying the context stops tick from clearing again and makes startRefresh refuse to
        // query until a uuid is known.
        currentPlayerUuid = "";
        currentBackendBaseUrl = "";
        lastError = "";
        lastHttpStatus = 0;
        if (!keepSuspended) suspendedUntilLogin = false;
        Snapshot empty = new Snapshot(Status.LOADING, false, false, false, false, false, false, 0L);
        Snapshot previous = CURRENT.getAndSet(empty);
        applyLegacyState(empty);
        // The command tree is rebuilt only when some flag actually changed, e.g. not when clearing
        // an already empty state.
        if (!sameCapabilities(previous, empty)) ClientCommandTreeRefresh.refresh();
        // Waiters get the empty snapshot as their answer.
        drainWaiters(empty);
    }

    /**
     * Works like clearInternal but records the new context and leaves waiters queued, so they
     * receive the first result for that context.
     */
    private static void resetForContext(String uuid, String backendBaseUrl) {
        GENERATION.incrementAndGet();
        synchronized (ClientAdminPermissions.class) { activeRequestId = 0L; }
        lastAttemptMs = 0L;
        currentPlayerUuid = uuid;
        currentBackendBaseUrl = backendBaseUrl;
        lastError = "";
        lastHttpStatus = 0;

        Snapshot loading = new Snapshot(Status.LOADING, false, false, false, false, false, false, 0L);
        Snapshot previous = CURRENT.getAndSet(loading);
        applyLegacyState(loading);
        if (!sameCapabilities(previous, loading)) ClientCommandTreeRefresh.refresh();
    }

    private static void startRefresh(class_310 client, String uuid) {
        // An empty uuid means there is no context to ask about.
        if (uuid.isEmpty()) return;
        long requestId;
        // Checking and claiming activeRequestId under one lock keeps two callers from both
        // starting a request.
        synchronized (ClientAdminPermissions.class) {
            if (activeRequestId != 0L) return;
            requestId = REQUEST_SEQUENCE.incrementAndGet();
            activeRequestId = requestId;
            lastAttemptMs = System.currentTimeMillis();
        }
        long generation = GENERATION.get();
        // Falls back to the configured URL when no backend has been recorded for the context yet.
        String baseUrl = currentBackendBaseUrl.isEmpty() ? resolvedBackendBaseUrl() : currentBackendBaseUrl;
        HttpRequest request;
        try {
            request = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(baseUrl + "/api/pokevent/admin/check-session/" + uuid))
                    .timeout(Duration.ofSeconds(5))
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (Exception invalidUri) {
            // A URI the builder rejects frees the slot and is reported like any other failure.
            finishRequest(requestId);
            publishFailed(generation, uuid, invalidUri);
            return;
        }

        SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .whenComplete(((response, error) -> {
                    if (error != null) {
                        finishRequest(requestId);
                        publishFailed(generation, uuid, error);
                        return;
                    }
                    // The status code is stored only for the current context, so a late answer
                    // does not overwrite the diagnostics of a newer one.
                    if (generation == GENERATION.get() && uuid.equals(currentPlayerUuid)) {
                        lastHttpStatus = response.statusCode();
                    }
                    // A non-200 answer is handled like a transport error: the flags are kept and
                    // marked FAILED with a message such as "HTTP 503".
                    if (response.statusCode() != 200) {
                        finishRequest(requestId);
                        publishFailed(generation, uuid, new IllegalStateException("HTTP " + response.statusCode()));
                        return;
                    }

                    try {
                        JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                        Snapshot next = parseSnapshot(root);
                        boolean loggedIn = next.loggedIn();
                        JsonObject permissions = root.has("permissions") && root.get("permissions").isJsonObject()
                                ? root.getAsJsonObject("permissions") : root;
                        boolean hasWerewolfCapability = permissions.has("werewolfAdmin") || root.has("isWerewolfAdmin");
                        // A second request goes out only for a logged-in player without global
                        // admin when neither werewolf key is present; the slot stays held until
                        // that probe completes.
                        if (loggedIn && !hasWerewolfCapability && !next.canGlobalAdmin()) {
                            fetchLegacyWerewolfCapability(requestId, generation, uuid, next);
                        } else {
                            finishRequest(requestId);
                            publish(generation, uuid, next);
                        }
                    } catch (Exception malformed) {
                        finishRequest(requestId);
                        publishFailed(generation, uuid, malformed);
                    }
                }));
    }

    /**
     * Compatibility read for backends whose payload lacks the werewolf
     * capability. A failed or malformed legacy probe leaves werewolf admin off;
     * it never grants it.
     */
    private static void fetchLegacyWerewolfCapability(long requestId, long generation, String uuid,
                                                      Snapshot base) {
        String configuredUrl = VelneZaConfig.getResolvedLoupGarouBackendUrl();
        // One trailing slash is dropped, then "/api/loupgarou" is appended unless already present:
        // "base/" becomes "base/api/loupgarou", while "base/api/loupgarou/" becomes
        // "base/api/loupgarou".
        String legacyBaseUrl = configuredUrl.endsWith("/")
                ? configuredUrl.substring(0, configuredUrl.length() - 1) : configuredUrl;
        String legacyApiUrl = legacyBaseUrl.endsWith("/api/loupgarou")
                ? legacyBaseUrl : legacyBaseUrl + "/api/loupgarou";
        try {
            HttpRequest request = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(legacyApiUrl + "/admin/is-admin/" + uuid))
                    .timeout(Duration.ofSeconds(5))
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .whenComplete(((response, error) -> {
                        // The slot is freed first, whatever the probe's outcome.
                        finishRequest(requestId);
                        // Starts false, so a transport error, a non-200 status or an unreadable
                        // body leaves the werewolf right off.
                        boolean werewolf = false;
                        if (error == null && response.statusCode() == 200) {
                            try {
                                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                                werewolf = bool(json, "isAdmin");
                            } catch (Exception ignored) {}
                        }
                        // Copies the base snapshot and replaces only the werewolf flag; the status
                        // stays READY even when the probe failed.
                        Snapshot compatible = new Snapshot(base.status(), base.loggedIn(), base.globalAdmin(),
                                base.pokeventAdmin(), werewolf, base.parcoursModerator(), base.eventMaker(),
                                base.syncedAtMs());
                        publish(generation, uuid, compatible);
                    }));
        } catch (Exception invalidUri) {
            finishRequest(requestId);
            // The base already has werewolf off, since neither werewolf key was present when it
            // was parsed.
            publish(generation, uuid, base);
        }
    }

    /**
     * As a static synchronized method it takes the same class lock as the synchronized blocks.
     */
    private static synchronized void finishRequest(long requestId) {
        if (activeRequestId == requestId) activeRequestId = 0L;
    }

    private static void publish(long generation, String uuid, Snapshot next) {
        class_310 client = class_310.method_1551();
        // Runs on the client executor so CURRENT, the mirrored state and callbacks change on the
        // client thread.
        client.execute(() -> {
            // Drops results from an earlier generation or player.
            if (generation != GENERATION.get() || !uuid.equals(currentPlayerUuid)) return;
            Snapshot previous = CURRENT.getAndSet(next);
            // Only a successful snapshot clears the last error message.
            if (next.status() == Status.READY) lastError = "";
            applyLegacyState(next);
            if (!sameCapabilities(previous, next)) {
                // The log line leaves out the eventMaker right.
                VelneZaDiagnostics.info(
                        "[Permissions] Admin capabilities updated: global={}, pokevent={}, werewolf={}, parcours={}",
                        next.canGlobalAdmin(), next.canPokeventAdmin(), next.canWerewolfAdmin(), next.canManageParcours());
                ClientCommandTreeRefresh.refresh();
            }
            drainWaiters(next);
        });
    }

    private static void publishFailed(long generation, String uuid, Throwable error) {
        // The message is computed and logged before the staleness check, so stale failures still
        // appear in the log.
        String message = error != null && error.getMessage() != null ? error.getMessage() : "unknown error";
        VelneZaMod.LOGGER.warn("[Permissions] Capability refresh failed; preserving the scoped last-known state: {}", message);
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            if (generation != GENERATION.get() || !uuid.equals(currentPlayerUuid)) return;
            lastError = message;
            // A failed refresh keeps the last known capabilities and only marks them as failed.
            Snapshot previous = CURRENT.get();
            // The flags and syncedAtMs are kept, so only the status shows the failure and the sync
            // time reveals how old the rights are.
            Snapshot failed = new Snapshot(Status.FAILED, previous.loggedIn(), previous.globalAdmin(),
                    previous.pokeventAdmin(), previous.werewolfAdmin(), previous.parcoursModerator(),
                    previous.eventMaker(), previous.syncedAtMs());
            CURRENT.set(failed);
            applyLegacyState(failed);
            // No command-tree refresh here: the capabilities are unchanged.
            drainWaiters(failed);
        });
    }

    private static Snapshot parseSnapshot(JsonObject root) {
        // Each flag below is ANDed with loggedIn;
        // {"loggedIn":false,"permissions":{"globalAdmin":true}} yields every flag false.
        boolean loggedIn = bool(root, "loggedIn");
        // Prefer the nested permissions object, falling back to the legacy top-level keys.
        JsonObject permissions = root.has("permissions") && root.get("permissions").isJsonObject()
                ? root.getAsJsonObject("permissions") : root;
        return new Snapshot(Status.READY, loggedIn,
                loggedIn && boolAny(permissions, root, "globalAdmin", "isGlobalAdmin"),
                loggedIn && boolAny(permissions, root, "pokeventAdmin", "isPokeventAdmin"),
                loggedIn && boolAny(permissions, root, "werewolfAdmin", "isWerewolfAdmin"),
                loggedIn && boolAny(permissions, root, "parcoursModerator", "isModoParcours"),
                loggedIn && boolAny(permissions, root, "eventMaker", "isEventMaker"),
                System.currentTimeMillis());
    }

    /** Mirrors the snapshot into the older UI and permission state. */
    private static void applyLegacyState(Snapshot snapshot) {
        // Every field is overwritten on each call, so the older state always matches the latest
        // snapshot.
        PokeventState.isGlobalAdmin = snapshot.canGlobalAdmin();
        PokeventState.isAdmin = snapshot.canPokeventAdmin();
        PokeventState.isModoParcours = snapshot.canManageParcours();
        PokeventState.isEventMaker = snapshot.canEventMaker();
        PokeventMainMenuScreen.cachedIsAdmin = snapshot.canPokeventAdmin();
        PokeventMainMenuScreen.cachedIsGlobalAdmin = snapshot.canGlobalAdmin();
        LoupGarouState.setWerewolfAdminFromPermissions(snapshot.canWerewolfAdmin());
    }

    private static boolean sameCapabilities(Snapshot a, Snapshot b) {
        // Status and syncedAtMs are not compared, so moving from LOADING to FAILED or a newer sync
        // time alone triggers no command-tree refresh.
        return a.loggedIn() == b.loggedIn()
                && a.globalAdmin() == b.globalAdmin()
                && a.pokeventAdmin() == b.pokeventAdmin()
                && a.werewolfAdmin() == b.werewolfAdmin()
                && a.parcoursModerator() == b.parcoursModerator()
                && a.eventMaker() == b.eventMaker();
    }

    private static boolean bool(JsonObject object, String key) {
        // A missing key or JSON null reads as false; values getAsBoolean cannot convert throw to
        // the caller.
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                && object.get(key).getAsBoolean();
    }

    private static boolean boolAny(JsonObject preferred, JsonObject fallback, String preferredKey, String legacyKey) {
        // A present preferred key decides even when it is false or null; the legacy key counts
        // only when the preferred one is absent. So
        // {"permissions":{"globalAdmin":false},"isGlobalAdmin":true} gives false, while without a
        // permissions object both arguments are root and legacy keys are read.
        if (preferred != null && preferred.has(preferredKey)) {
            return bool(preferred, preferredKey);
        }
        return bool(fallback, legacyKey);
    }

    private static String normalizeUuid(String value) {
        // "AB-cd" becomes "abcd"; null becomes "", which startRefresh treats as no context.
        return value == null ? "" : value.replace("-", "").toLowerCase();
    }

    private static String resolvedBackendBaseUrl() {
        String value = VelneZaConfig.getResolvedBackendUrl();
        // A blank setting uses a built-in default URL; every trailing slash is removed, so "x//"
        // becomes "x" and tick's equality check stays stable.
        if (value == null || value.isBlank()) value = "https://api.backend.example";
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    private static void drainWaiters(Snapshot snapshot) {
        if (WAITERS.isEmpty()) return;
        // Working from a copy means callbacks added while these run wait for the next outcome, and
        // a throwing callback cannot stop the rest.
        List<Consumer<Snapshot>> callbacks = List.copyOf(WAITERS);
        WAITERS.removeAll(callbacks);
        for (Consumer<Snapshot> callback : callbacks) {
            try { callback.accept(snapshot); } catch (Throwable ignored) {}
        }
    }
}
