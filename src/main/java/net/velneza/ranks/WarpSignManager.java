/*
 * Keeps a client-side cache of server-registered sign markers and writes a marker back onto a
 * loaded sign whose chosen face is fully blank. The cache is keyed by scope, dimension, position
 * and face. It is filled by WarpLibraryApi snapshots that tick requests at most every two minutes,
 * and by pushes applied through handleWebSocket, which onSignEdited also reuses for the server's
 * reply. onUseSign asks the server to resolve a clicked marker, and handleResolution either sends
 * a command or opens a WarpLibraryScreen. trimCache caps the cache at 2048 entries.
 */
package net.velneza.ranks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.velneza.client.session.SessionManager;
import net.velneza.client.sign.WarpSignMarkerParser;
import net.velneza.client.sign.WarpSignRender;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2625;
import net.minecraft.class_310;
import net.minecraft.class_8242;

/** Client service for native signs and marker-only restoration. */
public final class WarpSignManager {
    /**
     * When absent from the JSON, front and active default to true and updatedAtMs to 0, so such
     * entries are the first that trimCache evicts.
     */
    private record RemoteSign(String id, String scope, String dimension, class_2338 pos, boolean front, String marker, boolean active, long updatedAtMs) {}

    /**
     * Concurrent because snapshot callbacks and client.execute tasks write to it while tick
     * iterates; keys come from key().
     */
    private static final Map<String, RemoteSign> REMOTE_SIGNS = new ConcurrentHashMap<>();
    /**
     * Allows only one snapshot request in flight; the callback clears it before any other check.
     */
    private static final AtomicBoolean SNAPSHOT_PENDING = new AtomicBoolean();
    /**
     * The "scope|dimension" context of the cached entries; reset to empty when there is no valid
     * session.
     */
    private static volatile String contextKey = "";
    /**
     * Earliest time in milliseconds for the next snapshot; 0 forces a fetch on the next tick.
     */
    private static volatile long nextSnapshotAt;
    private WarpSignManager() {}

    /** Restores server-owned markers once the relevant chunks exist on the client. */
    public static void tick(class_310 client) {
        // Leaving the world or losing validation empties the cache, so a later session starts from
        // a fresh snapshot.
        if (client == null || client.field_1724 == null || client.field_1687 == null || !SessionManager.isValidated()) {
            if (!REMOTE_SIGNS.isEmpty()) { REMOTE_SIGNS.clear(); contextKey = ""; }
            return;
        }
        String scope = serverScope(client), dimension = client.field_1687.method_27983().method_29177().toString();
        String next = scope + "|" + dimension; long now = System.currentTimeMillis();
        // A context change clears the cache and zeroes the timer, so a new dimension is fetched on
        // this same tick.
        if (!next.equals(contextKey)) { contextKey = next; REMOTE_SIGNS.clear(); nextSnapshotAt = 0L; }
        if (now >= nextSnapshotAt && SNAPSHOT_PENDING.compareAndSet(false, true)) {
            // The timer advances before the reply arrives, so a failed fetch still waits: at now =
            // 1_000 the next request is allowed at 121_000.
            nextSnapshotAt = now + 120_000L;
            WarpLibraryApi.fetchSignSnapshot(scope, dimension, json -> {
                SNAPSHOT_PENDING.set(false);
                // The captured context must still match; a reply for a dimension the player has
                // already left is dropped, while the flag is still released.
                if (client.field_1687 == null || !next.equals(contextKey) || json == null || !json.has("signs")) return;
                Map<String, RemoteSign> fresh = new HashMap<>();
                for (JsonElement element : json.getAsJsonArray("signs")) {
                    if (!element.isJsonObject()) continue;
                    RemoteSign sign = parse(element.getAsJsonObject());
                    if (sign != null && sign.active()) fresh.put(key(sign), sign);
                }
                // Replaces rather than merges: keys missing from the snapshot are removed, so an
                // empty "signs" array empties the cache.
                REMOTE_SIGNS.keySet().removeIf(key -> !fresh.containsKey(key));
                REMOTE_SIGNS.putAll(fresh); trimCache(); restoreLoadedSigns(client);
            });
        }
        // Re-applied whenever field_6012 is a multiple of 20, so signs whose entities load after
        // the snapshot still receive their markers.
        if (client.field_1724.field_6012 % 20 == 0 && !REMOTE_SIGNS.isEmpty()) restoreLoadedSigns(client);
    }

    /**
     * Payload checks run on the calling thread; every cache change is deferred to the client
     * through execute.
     */
    public static void handleWebSocket(JsonObject payload) {
        class_310 client = class_310.method_1551();
        if (payload == null) return;
        boolean hasSign = payload.has("sign") && payload.get("sign").isJsonObject();
        boolean hasInactive = payload.has("inactive_sign_ids") && payload.get("inactive_sign_ids").isJsonArray();
        if (!hasSign && !hasInactive) return;
        client.execute(() -> {
            boolean changed = false;
            if (hasSign) {
                RemoteSign sign = parse(payload.getAsJsonObject("sign"));
                if (sign != null && client.field_1687 != null) {
                    String current = serverScope(client) + "|" + client.field_1687.method_27983().method_29177();
                    // A pushed sign is applied only if its scope and dimension match the current
                    // world, ignoring case.
                    if ((sign.scope() + "|" + sign.dimension()).equalsIgnoreCase(current)) {
                        if (sign.active()) REMOTE_SIGNS.put(key(sign), sign);
                        else REMOTE_SIGNS.remove(key(sign));
                        changed = true;
                    }
                }
            }
            if (hasInactive) {
                Set<String> ids = new HashSet<>();
                // Non-primitive entries are skipped; an array with no usable ids changes nothing.
                for (JsonElement el : payload.getAsJsonArray("inactive_sign_ids"))
                    if (el.isJsonPrimitive()) ids.add(el.getAsString());
                if (!ids.isEmpty()) {
                    // Removes by server id across all entries, whatever their position or face.
                    boolean removed = REMOTE_SIGNS.values().removeIf(s -> ids.contains(s.id()));
                    if (removed) changed = true;
                }
            }
            // Trimming, restoring and render invalidation happen only when the cache actually
            // changed.
            if (changed) {
                trimCache();
                if (client.field_1687 != null) restoreLoadedSigns(client);
                WarpSignRender.invalidateCache();
            }
        });
    }

    public static boolean isLeagueMarker(String line) { return WarpSignMarkerParser.parseCanonical(line) != null; }

    /** Must be called after a native sign transmits its final text. */
    public static void onSignEdited(class_2338 pos, String[] messages, boolean front) {
        // The text is sent whether or not it holds a marker; the array is cloned, and null is sent
        // as an empty array.
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null || pos == null) return;
        String scope = serverScope(client), dimension = client.field_1687.method_27983().method_29177().toString();
        WarpLibraryApi.registerSign(scope, dimension, pos.method_10263(), pos.method_10264(), pos.method_10260(), front, messages == null ? new String[0] : messages.clone(), json -> {
            // Chat feedback is given only when the edited lines contain a marker, so plain signs
            // stay silent.
            if (client.field_1724 == null || !containsMarker(messages)) return;
            // Passing the reply to handleWebSocket applies its "sign" object through the same
            // scope check and cache update as a push.
            if (success(json)) {
                // Apply the returned sign to the live session right away.
                if (json.has("sign") && json.get("sign").isJsonObject()) handleWebSocket(json);
                client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? "§a[Warp Library] Sign registered." : "§a[Warp Library] Panneau enregistré."), false);
            }
            else {
                // A null reply or one without "error" is reported as network_error.
                String error = json != null && json.has("error") ? json.get("error").getAsString() : "network_error";
                client.field_1724.method_7353(class_2561.method_43470((LanguageUtil.isEnglish() ? "§c[Warp Library] Sign inactive: " : "§c[Warp Library] Panneau inactif : ") + error), false);
            }
        });
    }

    /** Intercepts activation of a VelneZa marker and calls the authority. */
    public static boolean onUseSign(class_2338 pos) {
        class_310 client = class_310.method_1551();
        // Returns false when there is no class_2625 entity at pos or no marker on the face picked
        // by method_49834; it returns true once a resolve request is sent.
        if (client.field_1724 == null || client.field_1687 == null || pos == null) return false;
        class_2586 entity = client.field_1687.method_8321(pos);
        if (!(entity instanceof class_2625 sign)) return false;
        boolean front = sign.method_49834(client.field_1724);
        class_8242 text = sign.method_49843(front);
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) lines[i] = text.method_49859(i, false).getString();
        WarpSignMarkerParser.Marker info = WarpSignMarkerParser.firstOf(lines);
        if (info == null) return false;
        // The outcome arrives asynchronously in handleResolution.
        WarpLibraryApi.resolveSign(serverScope(client), client.field_1687.method_27983().method_29177().toString(), pos.method_10263(), pos.method_10264(), pos.method_10260(), front,
                info.canonical(), json -> handleResolution(client, json));
        return true;
    }

    private static void handleResolution(class_310 client, JsonObject json) {
        if (client.field_1724 == null) return;
        // A failed call, a missing "active" field and active=false all produce the same inactive
        // message.
        if (!success(json) || !json.has("active") || !json.get("active").getAsBoolean()) {
            client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish() ? "§c[Warp Library] This sign is not active." : "§c[Warp Library] Ce panneau n’est pas actif."), false);
            return;
        }
        String action = json.has("action") ? json.get("action").getAsString() : "";
        // WARP without "command", and any unknown action, do nothing after the activity check.
        if ("WARP".equals(action) && json.has("command")) client.field_1724.field_3944.method_45731(json.get("command").getAsString());
        else if ("LIBRARY".equals(action)) {
            String owner = json.has("owner_uuid") ? json.get("owner_uuid").getAsString() : "";
            // Missing owner_uuid becomes an empty string and a missing row becomes 0.
            int row = json.has("row") ? json.get("row").getAsInt() : 0;
            client.method_1507(new WarpLibraryScreen(owner, row));
        } else if ("COMMUNITY_LIBRARY".equals(action)) {
            String communityId = json.has("community_id") ? json.get("community_id").getAsString() : "";
            int row = json.has("row") ? json.get("row").getAsInt() : 0;
            // Community libraries pass a null owner together with the community id.
            client.method_1507(new WarpLibraryScreen(null, communityId, row, true));
        }
    }

    private static boolean success(JsonObject json) { return json != null && json.has("success") && json.get("success").getAsBoolean(); }
    private static boolean containsMarker(String[] lines) { return WarpSignMarkerParser.firstOf(lines) != null; }
    /**
     * Uses the lowercased field_3761 if present, otherwise "singleplayer" or "unknown"; this scope
     * is part of every key and context.
     */
    private static String serverScope(class_310 client) { return client.method_1558() != null && client.method_1558().field_3761 != null ? client.method_1558().field_3761.toLowerCase() : (client.method_1542() ? "singleplayer" : "unknown"); }

    /**
     * A missing field makes get return null and the call throw, and a wrong type also throws;
     * either yields null, as does a non-canonical marker.
     */
    private static RemoteSign parse(JsonObject j) {
        try {
            String id = j.get("id").getAsString();
            String scope = j.get("server_scope").getAsString();
            String dimension = j.get("dimension").getAsString();
            String marker = j.get("marker").getAsString();
            if (WarpSignMarkerParser.parseCanonical(marker) == null) return null;
            return new RemoteSign(id, scope, dimension, new class_2338(j.get("x").getAsInt(), j.get("y").getAsInt(), j.get("z").getAsInt()),
                    !j.has("front") || j.get("front").getAsBoolean(), marker, !j.has("active") || j.get("active").getAsBoolean(),
                    j.has("updated_at_ms") ? j.get("updated_at_ms").getAsLong() : 0L);
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Front and back of one sign are separate entries, and a newer sign at the same spot and face
     * replaces the older one.
     */
    private static String key(RemoteSign sign) { return sign.scope() + "|" + sign.dimension() + "|" + sign.pos().method_10063() + "|" + sign.front(); }

    private static void restoreLoadedSigns(class_310 client) {
        if (client.field_1687 == null) return;
        boolean changed = false;
        for (RemoteSign remote : REMOTE_SIGNS.values()) {
            // Compares squared distance with 192*192 = 36864, which skips entries more than 192
            // blocks away without taking a square root.
            if (client.field_1724 != null && class_243.method_24953(remote.pos()).method_1025(client.field_1724.method_19538()) > 192 * 192) continue;
            class_2586 entity = client.field_1687.method_8321(remote.pos());
            // An entity that is absent or of another type is retried on the next 20-tick pass.
            if (!(entity instanceof class_2625 sign)) continue;
            class_8242 text = sign.method_49843(remote.front()); boolean blank = true; String[] lines = new String[4];
            for (int i = 0; i < 4; i++) { lines[i] = text.method_49859(i, false).getString(); if (!lines[i].isBlank()) blank = false; }
            WarpSignMarkerParser.Marker existing = WarpSignMarkerParser.firstOf(lines);
            // Writes only onto a face whose four lines are all blank; a face with any text,
            // matching marker or not, is left as it is.
            if ((existing != null && existing.canonical().equalsIgnoreCase(remote.marker())) || !blank) continue;
            sign.method_49840(text.method_49857(0, class_2561.method_43470(remote.marker())), remote.front());
            changed = true;
        }
        if (changed) WarpSignRender.invalidateCache();
    }

    private static void trimCache() {
        // Each eviction scans the whole map for the smallest updatedAtMs; at 2050 entries that
        // means two scans. If the conditional remove fails because the entry was just replaced,
        // the loop stops instead of spinning.
        while (REMOTE_SIGNS.size() > 2048) {
            Map.Entry<String, RemoteSign> oldest = REMOTE_SIGNS.entrySet().stream()
                    .min(Map.Entry.comparingByValue(Comparator.comparingLong(RemoteSign::updatedAtMs)))
                    .orElse(null);
            if (oldest == null || !REMOTE_SIGNS.remove(oldest.getKey(), oldest.getValue())) break;
        }
    }
}
