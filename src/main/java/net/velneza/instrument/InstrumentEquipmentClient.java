/*
 * Keeps a per-player cache of which instrument each player has equipped. The cache is fed by
 * single updates (apply), full snapshots (applySnapshot) and a backend fetch for the local player
 * (refreshLocal). Keys are UUIDs with dashes removed and lowercased, and each entry carries a
 * revision so older updates are dropped. equipped() and held() read the cache; held() also honours
 * a virtual safari mode that lets the local player play without the item in hand, which
 * maintainContext switches off on the tick it finds the session out of safari or a battle under
 * way. Losing the local player's equipment resets InstrumentManager.
 */
package net.velneza.instrument;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.minecraft.class_1657;
import net.minecraft.class_1802;
import net.minecraft.class_310;

public final class InstrumentEquipmentClient {
    public record State(String playerUuid, boolean equipped, String instanceId, InstrumentType instrument,
                        long revision, long updatedAtMs) {}

    /**
     * Cap on cached players; beyond it, the entries untouched longest are evicted.
     */
    private static final int MAX_PLAYERS = 512;
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .executor(HttpExecutor.INSTANCE).connectTimeout(Duration.ofSeconds(4)).build();
    /**
     * The map is access-ordered (third argument true), so the get() in state() also moves an entry
     * to the end, and the eviction loop removes the entry untouched longest. Every method that
     * touches it is synchronized on the class.
     */
    private static final Map<String, State> STATES = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * Read and written outside the class lock, hence volatile.
     */
    private static volatile boolean safariVirtualActive;

    private InstrumentEquipmentClient() {}

    public static synchronized void apply(JsonObject json) {
        if (json == null) return;
        // A missing uuid field reads as "", and such updates are ignored.
        String uuid = string(json, "player_uuid").replace("-", "").toLowerCase();
        if (uuid.isBlank()) return;
        long revision = number(json, "revision");
        State previous = STATES.get(uuid);
        // A lower revision is ignored, but an equal one still overwrites: with 5 stored, an
        // incoming 5 replaces it and an incoming 4 is dropped. A missing revision reads as 0.
        if (previous != null && revision < previous.revision()) return;
        InstrumentType instrument = InstrumentType.fromWire(string(json, "instrument"));
        // An unknown instrument name forces equipped to false even if the flag says true.
        boolean equipped = bool(json, "equipped") && instrument != null;
        STATES.put(uuid, new State(uuid, equipped, string(json, "instance_id"), instrument,
            revision, number(json, "updated_at_ms")));
        while (STATES.size() > MAX_PLAYERS) STATES.remove(STATES.keySet().iterator().next());
        // Each unequip of the local player, repeated ones included, resets the instrument manager.
        if (!equipped && isLocal(uuid)) InstrumentManager.reset();
    }

    public static synchronized void applySnapshot(JsonObject payload) {
        if (payload == null || !payload.has("players") || !payload.get("players").isJsonArray()) return;
        JsonArray players = payload.getAsJsonArray("players");
        Set<String> received = new HashSet<>();
        for (JsonElement value : players) {
            if (value.isJsonObject()) {
                String uuid = string(value.getAsJsonObject(), "player_uuid").replace("-", "").toLowerCase();
                if (!uuid.isBlank()) received.add(uuid);
            }
        }
        String localUuid = SessionManager.getAuthenticatedPlayerUuid();
        String local = localUuid == null ? "" : localUuid.replace("-", "").toLowerCase();
        // Computed before the removal below, because afterwards the local entry would already be
        // gone.
        boolean removedLocal = !local.isBlank() && STATES.containsKey(local) && !received.contains(local);
        // Players absent from the snapshot are dropped; the rest keep their entries, so apply's
        // revision check still runs against them.
        STATES.keySet().removeIf(uuid -> !received.contains(uuid));
        // The nested apply calls re-enter the same class lock, which Java monitors allow.
        for (JsonElement value : players) if (value.isJsonObject()) apply(value.getAsJsonObject());
        if (removedLocal) InstrumentManager.reset();
    }

    public static synchronized State state(class_1657 player) {
        // Normalized the same way as in apply, so lookups match the stored keys.
        return player == null ? null : STATES.get(player.method_5845().replace("-", "").toLowerCase());
    }

    public static InstrumentType equipped(class_1657 player) {
        State state = state(player);
        // Returns null both for unknown players and for entries marked unequipped.
        return state == null || !state.equipped() ? null : state.instrument();
    }

    /** Instrument actuellement tenu, physiquement ou via le mode safari virtuel. */
    public static InstrumentType held(class_1657 player) {
        if (player == null) return null;
        // The trigger item in either of the two stacks read here counts as physically held.
        boolean physical = player.method_6047().method_31574(class_1802.field_8695) || player.method_6079().method_31574(class_1802.field_8695);
        if (physical) return equipped(player);
        // Without the item, only the local player, with the mode on and inside an authenticated
        // safari session, counts as holding.
        if (isLocal(player) && safariVirtualActive && isAuthenticatedSafari()) return equipped(player);
        return null;
    }

    public static boolean activateSafariVirtual(class_1657 player) {
        // Refuses unless an instrument is equipped and the session is an authenticated safari.
        // Once set, the flag stays on until maintainContext or clear() turns it off.
        if (player == null || equipped(player) == null || !isAuthenticatedSafari()) return false;
        safariVirtualActive = true;
        return true;
    }

    public static void maintainContext() {
        if (!safariVirtualActive) return;
        var client = class_310.method_1551();
        // Checks for a battle by the player's profile name through the bridge, then falls back to
        // whether the open screen's class name contains "battle".
        boolean blocked = client.field_1724 != null && PokeventCobblemonBridge.isParticipantInActiveBattle(client.field_1724.method_7334().getName());
        if (!blocked && client.field_1755 != null) blocked = client.field_1755.getClass().getSimpleName().toLowerCase().contains("battle");
        // Leaving safari or entering a battle turns the mode off and stops any performance.
        if (!isAuthenticatedSafari() || blocked) {
            safariVirtualActive = false;
            InstrumentManager.stopPerformance();
        }
    }

    /**
     * Rechecks the session, so a flag not yet cleared by the tick is not reported as active.
     */
    public static boolean isSafariVirtualActive() { return safariVirtualActive && isAuthenticatedSafari(); }

    public static void refreshLocal() {
        request("GET", "/api/instruments/equipment", null, json -> {
            // Accepts both a wrapped {"equipment": {...}} reply and a bare object; errors are
            // ignored.
            JsonObject equipment = json.has("equipment") && json.get("equipment").isJsonObject()
                ? json.getAsJsonObject("equipment") : json;
            apply(equipment);
        }, error -> {});
    }

    /**
     * Also turns off virtual safari mode, unlike clearRemoteKeepLocal.
     */
    public static synchronized void clear() {
        STATES.clear();
        safariVirtualActive = false;
    }
    /** Vide les états distants en conservant celui du joueur local. */
    public static synchronized void clearRemoteKeepLocal() {
        String localUuid = SessionManager.getAuthenticatedPlayerUuid();
        // With no authenticated player there is nothing to keep, so every entry goes.
        if (localUuid == null || localUuid.isBlank()) { STATES.clear(); return; }
        String local = localUuid.replace("-", "").toLowerCase();
        State own = STATES.get(local);
        STATES.clear();
        if (own != null) STATES.put(local, own);
    }

    private static void request(String method, String path, JsonObject body, Consumer<JsonObject> ok, Consumer<String> error) {
        String base = VelneZaConfig.getResolvedBackendUrl();
        // Drops one trailing slash so the path join does not double it.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String uuid = SessionManager.getAuthenticatedPlayerUuid();
        String key = SessionManager.getSessionKey();
        var builder = VelneZaHttpRequests.newBuilder().uri(URI.create(base + path))
            .timeout(Duration.ofSeconds(6)).header("Content-Type", "application/json");
        // The identity headers are only sent when present; the UUID is sent dashless and
        // lowercase.
        if (uuid != null && !uuid.isBlank()) builder.header("X-Player-UUID", uuid.replace("-", "").toLowerCase());
        if (key != null && !key.isBlank()) builder.header("X-Session-Key", key);
        // Any method other than POST is sent as GET, and a POST with no body sends "{}".
        if ("POST".equals(method)) builder.POST(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body.toString()));
        else builder.GET();
        HTTP.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
            try {
                // The body is parsed before the status is checked, so an error reply that is not a
                // JSON object reports instrument_invalid_response instead of its own error.
                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                // Callbacks are queued through class_310.method_1551().execute instead of running
                // on the HTTP executor thread.
                class_310.method_1551().execute(() -> {
                    // Non-2xx replies pass the body's "error" field, or "" if it is missing.
                    if (response.statusCode() >= 200 && response.statusCode() < 300) ok.accept(json);
                    else if (error != null) error.accept(string(json, "error"));
                });
            } catch (Exception exception) {
                class_310.method_1551().execute(() -> { if (error != null) error.accept("instrument_invalid_response"); });
            }
        }).exceptionally(exception -> {
            // Transport failures, such as exceeding the 4 s connect or 6 s request timeout, report
            // instrument_network_error.
            class_310.method_1551().execute(() -> { if (error != null) error.accept("instrument_network_error"); });
            return null;
        });
    }

    private static boolean isLocal(String uuid) {
        var client = class_310.method_1551();
        // Compares dashless UUID strings, ignoring case.
        return client.field_1724 != null && client.field_1724.method_5845().replace("-", "").equalsIgnoreCase(uuid);
    }
    private static boolean isLocal(class_1657 player) {
        var client = class_310.method_1551();
        // Compares the method_5667 values directly, with no string normalization.
        return client.field_1724 != null && player != null && client.field_1724.method_5667().equals(player.method_5667());
    }
    private static boolean isAuthenticatedSafari() {
        String type = SessionManager.getCurrentInstanceType();
        // Counts as safari only when the context is ready and the instance type equals "safari"
        // after trimming, in any case.
        return SessionManager.isContextReady() && type != null && type.trim().equalsIgnoreCase("safari");
    }
    private static String string(JsonObject value, String key) {
        // Missing, JSON null or unreadable values read as "".
        try { return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; }
    }
    private static long number(JsonObject value, String key) {
        // Missing or non-numeric values read as 0.
        try { return value.has(key) ? value.get(key).getAsLong() : 0L; } catch (Exception ignored) { return 0L; }
    }
    private static boolean bool(JsonObject value, String key) {
        // Accepts a JSON boolean or a number equal to 1: true and 1 give true, 2 gives false, and
        // "yes" fails to parse and gives false.
        try { return value.has(key) && (value.get(key).getAsJsonPrimitive().isBoolean() ? value.get(key).getAsBoolean() : value.get(key).getAsInt() == 1); } catch (Exception ignored) { return false; }
    }
}
