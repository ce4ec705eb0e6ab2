/*
 * Keeps per-ID visibility flags for NPCs and world objects in four layers and answers queries by
 * checking them in order. That order is attempt overrides, account overrides, runtime defaults,
 * configured defaults, then the negation of the caller's flag. fetch replaces the account and
 * configured layers from the backend, and applyAttemptVisibility and applyResolvedVisibility
 * replace the attempt and runtime-default layers from JSON arrays. The local setters and
 * applyRuntimeVisibility edit single entries in place. Bulk updates build new ConcurrentHashMaps
 * and swap the volatile references, then invalidate the affected dimension caches.
 */
package net.velneza.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.util.VelneZaDiagnostics;
import net.velneza.world.WorldObjectCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the player's local visibility overrides for NPCs and World Objects.
 */
public class PlayerVisibilityManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("VisibilityManager");
    /**
     * Account layer: replaced by fetch, edited by the local setters, by ACCOUNT and DEFAULT rows
     * in applyResolvedVisibility and by non-ATTEMPT calls to applyRuntimeVisibility.
     */
    private static volatile Map<String, Boolean> npcOverrides = new ConcurrentHashMap<>();
    private static volatile Map<String, Boolean> woOverrides = new ConcurrentHashMap<>();
    /**
     * Highest-priority layer: replaced by applyAttemptVisibility and emptied by
     * clearAttemptVisibility.
     */
    private static volatile Map<String, Boolean> attemptNpcOverrides = new ConcurrentHashMap<>();
    private static volatile Map<String, Boolean> attemptWoOverrides = new ConcurrentHashMap<>();
    /**
     * Replaced by applyResolvedVisibility and emptied by clearAttemptVisibility.
     */
    private static volatile Map<String, Boolean> runtimeDefaultNpcOverrides = new ConcurrentHashMap<>();
    private static volatile Map<String, Boolean> runtimeDefaultWoOverrides = new ConcurrentHashMap<>();
    /**
     * Only fetch sets this layer, from rows whose source is DEFAULT.
     */
    private static volatile Map<String, Boolean> configuredDefaultNpcOverrides
            = new ConcurrentHashMap<>();
    private static volatile Map<String, Boolean> configuredDefaultWoOverrides
            = new ConcurrentHashMap<>();

    /**
     * Fetches visibility overrides from the backend.
     */
    public static void init(String playerUuid) {
        if (playerUuid == null) return;
        fetch(playerUuid);
    }

    /**
     * Returns before the response arrives, and the maps are swapped inside the callback. Nothing
     * changes when no rest client exists or the response is null.
     */
    public static void fetch(String playerUuid) {
        NpcRestClient client = NpcInteractionHandler.getRestClient();
        if (client == null) return;

        client.fetchPlayerVisibility(playerUuid).thenAccept(res -> {
            if (res == null) return;

            Map<String, Boolean> newNpcOverrides = new ConcurrentHashMap<>();
            Map<String, Boolean> newNpcDefaults = new ConcurrentHashMap<>();
            // Rows need both visible and npc_id; visible is read as an int where only 1 means
            // visible. A source of DEFAULT in any case sends the row to defaults, any other or
            // absent source to overrides, e.g. npc_id a, visible 0, source default stores a=false
            // as a default.
            if (res.has("npc_visibility")) {
                JsonArray arr = res.getAsJsonArray("npc_visibility");
                for (JsonElement e : arr) {
                    JsonObject obj = e.getAsJsonObject();
                    if (obj.has("visible") && obj.has("npc_id")) {
                        (obj.has("source") && "DEFAULT".equalsIgnoreCase(
                                obj.get("source").getAsString())
                                ? newNpcDefaults : newNpcOverrides).put(
                                obj.get("npc_id").getAsString(),
                                obj.get("visible").getAsInt() == 1);
                    }
                }
            }

            Map<String, Boolean> newWoOverrides = new ConcurrentHashMap<>();
            Map<String, Boolean> newWoDefaults = new ConcurrentHashMap<>();
            if (res.has("wo_visibility")) {
                JsonArray arr = res.getAsJsonArray("wo_visibility");
                for (JsonElement e : arr) {
                    JsonObject obj = e.getAsJsonObject();
                    if (obj.has("visible") && obj.has("wo_id")) {
                        (obj.has("source") && "DEFAULT".equalsIgnoreCase(
                                obj.get("source").getAsString())
                                ? newWoDefaults : newWoOverrides).put(
                                obj.get("wo_id").getAsString(),
                                obj.get("visible").getAsInt() == 1);
                    }
                }
            }

            // Whole maps are replaced, so entries written by the local setters before the response
            // arrives are dropped.
            npcOverrides = newNpcOverrides;
            woOverrides = newWoOverrides;
            configuredDefaultNpcOverrides = newNpcDefaults;
            configuredDefaultWoOverrides = newWoDefaults;

            NpcCache.invalidateDimensionCache();
            WorldObjectCache.invalidateDimensionCache();

            VelneZaDiagnostics.info("[Visibility] Synced {} NPC overrides and {} WO overrides",
                    npcOverrides.size(), woOverrides.size());
        });
    }

    /**
     * The ID must be non-null because ConcurrentHashMap rejects null keys. With no entry in any
     * layer the result is the negation of visibilityDefault, e.g. true gives false.
     */
    public static boolean isNpcVisible(String npcId, boolean visibilityDefault) {
        Boolean attempt = attemptNpcOverrides.get(npcId);
        if (attempt != null) return attempt;
        Boolean override = npcOverrides.get(npcId);
        if (override != null) return override;
        Boolean resolved = runtimeDefaultNpcOverrides.get(npcId);
        if (resolved != null) return resolved;
        resolved = configuredDefaultNpcOverrides.get(npcId);
        if (resolved != null) return resolved;
        return !visibilityDefault;
    }

    public static boolean isWoVisible(String woId, boolean visibilityDefault) {
        Boolean attempt = attemptWoOverrides.get(woId);
        if (attempt != null) return attempt;
        Boolean override = woOverrides.get(woId);
        if (override != null) return override;
        Boolean resolved = runtimeDefaultWoOverrides.get(woId);
        if (resolved != null) return resolved;
        resolved = configuredDefaultWoOverrides.get(woId);
        if (resolved != null) return resolved;
        return !visibilityDefault;
    }

    /**
     * All four layers are checked for id before objectId is tried, so even a configured default on
     * id beats an attempt override on objectId. Null or blank keys are skipped.
     */
    public static boolean isWoVisible(String id, String objectId,
                                      boolean visibilityDefault) {
        for (String key : new String[] { id, objectId }) {
            if (key == null || key.isBlank()) {
                continue;
            }
            Boolean attempt = attemptWoOverrides.get(key);
            if (attempt != null) {
                return attempt;
            }
            Boolean account = woOverrides.get(key);
            if (account != null) {
                return account;
            }
            Boolean resolved = runtimeDefaultWoOverrides.get(key);
            if (resolved != null) {
                return resolved;
            }
            resolved = configuredDefaultWoOverrides.get(key);
            if (resolved != null) {
                return resolved;
            }
        }
        return !visibilityDefault;
    }

    /**
     * Locally sets visibility for an NPC.
     */
    public static void setNpcVisibleLocal(String npcId, boolean visible) {
        // Edits the account map without contacting the backend; the next fetch replaces it.
        npcOverrides.put(npcId, visible);
        NpcCache.invalidateDimensionCache();
        NpcRenderer.forceCacheRefresh();
    }

    /**
     * Locally sets visibility for a World Object.
     */
    public static void setWoVisibleLocal(String woId, boolean visible) {
        // Unlike the NPC setter, this does not call NpcRenderer.forceCacheRefresh.
        woOverrides.put(woId, visible);
        WorldObjectCache.invalidateDimensionCache();
    }

    /**
     * Both attempt maps are replaced wholesale, so IDs missing from values lose their attempt
     * entry and null values clears them. The state comes from visibility_state, else state, else
     * DEFAULT. Any state other than VISIBLE means hidden, and any kind other than NPC, including
     * missing, goes to objects.
     */
    public static void applyAttemptVisibility(JsonArray values) {
        Map<String, Boolean> npcs = new ConcurrentHashMap<>();
        Map<String, Boolean> objects = new ConcurrentHashMap<>();
        if (values != null) for (JsonElement element : values) {
            if (!element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            String kind = value.has("component_kind")
                    ? value.get("component_kind").getAsString() : "";
            String id = value.has("component_id")
                    ? value.get("component_id").getAsString() : "";
            String state = value.has("visibility_state")
                    ? value.get("visibility_state").getAsString()
                    : value.has("state")
                    ? value.get("state").getAsString() : "DEFAULT";
            // DEFAULT rows are skipped rather than stored, leaving the ID to the lower layers.
            if (id.isBlank() || "DEFAULT".equalsIgnoreCase(state)) continue;
            ("NPC".equalsIgnoreCase(kind) ? npcs : objects)
                    .put(id, "VISIBLE".equalsIgnoreCase(state));
        }
        attemptNpcOverrides = npcs;
        attemptWoOverrides = objects;
        NpcCache.invalidateDimensionCache();
        NpcRenderer.forceCacheRefresh();
        WorldObjectCache.invalidateDimensionCache();
    }

    /**
     * A missing visibility_state counts as VISIBLE and a missing source as DEFAULT. ACCOUNT rows
     * write into the account maps in place, and rows with other sources are ignored. Runtime
     * default maps are replaced wholesale.
     */
    public static void applyResolvedVisibility(JsonArray values) {
        Map<String, Boolean> npcs = new ConcurrentHashMap<>();
        Map<String, Boolean> objects = new ConcurrentHashMap<>();
        if (values != null) for (JsonElement element : values) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject value = element.getAsJsonObject();
            String kind = value.has("component_kind")
                    ? value.get("component_kind").getAsString() : "";
            String id = value.has("component_id")
                    ? value.get("component_id").getAsString() : "";
            String state = value.has("visibility_state")
                    ? value.get("visibility_state").getAsString()
                    : "VISIBLE";
            String source = value.has("source")
                    ? value.get("source").getAsString() : "DEFAULT";
            if (id.isBlank()) {
                continue;
            }
            boolean npc = "NPC".equalsIgnoreCase(kind);
            boolean visible = "VISIBLE".equalsIgnoreCase(state);
            Map<String, Boolean> account = npc
                    ? npcOverrides : woOverrides;
            if ("ACCOUNT".equalsIgnoreCase(source)) {
                account.put(id, visible);
            } else if ("DEFAULT".equalsIgnoreCase(source)) {
                // A DEFAULT row removes any account entry so the runtime default can decide, e.g.
                // kind NPC, id x with no other fields removes x from npcOverrides and stores
                // x=true.
                account.remove(id);
                (npc ? npcs : objects).put(id, visible);
            }
        }
        runtimeDefaultNpcOverrides = npcs;
        runtimeDefaultWoOverrides = objects;
        NpcCache.invalidateDimensionCache();
        NpcRenderer.forceCacheRefresh();
        WorldObjectCache.invalidateDimensionCache();
    }

    /**
     * Account and configured layers are kept. NpcRenderer.forceCacheRefresh is not called here.
     */
    public static void clearAttemptVisibility() {
        attemptNpcOverrides = new ConcurrentHashMap<>();
        attemptWoOverrides = new ConcurrentHashMap<>();
        runtimeDefaultNpcOverrides = new ConcurrentHashMap<>();
        runtimeDefaultWoOverrides = new ConcurrentHashMap<>();
        NpcCache.invalidateDimensionCache();
        WorldObjectCache.invalidateDimensionCache();
    }

    /**
     * A lifetime of ATTEMPT edits the attempt map, and any other value, including null, edits the
     * account map. Entries are written into the current map, so a later bulk replace of that layer
     * discards them.
     */
    public static void applyRuntimeVisibility(String kind, String id, String state, String lifetime) {
        if (id == null || id.isBlank()) return;
        Map<String, Boolean> target = "ATTEMPT".equalsIgnoreCase(lifetime)
                ? "NPC".equalsIgnoreCase(kind) ? attemptNpcOverrides : attemptWoOverrides
                : "NPC".equalsIgnoreCase(kind) ? npcOverrides : woOverrides;
        // DEFAULT removes the entry so lower layers decide again instead of storing a flag.
        if ("DEFAULT".equalsIgnoreCase(state)) {
            target.remove(id);
        } else {
            target.put(id, "VISIBLE".equalsIgnoreCase(state));
        }
        NpcCache.invalidateDimensionCache();
        NpcRenderer.forceCacheRefresh();
        WorldObjectCache.invalidateDimensionCache();
    }
}
