/*
 * Holds per-attempt identities for structure NPCs, keyed by lowercased npc_id, and writes them
 * onto cached NpcData through StructureNpcPresentation. start first restores any earlier
 * overrides, then loads the new identities and applies them. After that, a tick listener reapplies
 * them at the end of each client tick while the arena attempt is in progress. The fields of each
 * NpcData instance are snapshotted before its first override, and reset writes those snapshots
 * back and clears both maps.
 */
package net.velneza.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;

/**
 * Client-side identity overrides for structure NPCs. Resolved identities are
 * applied while an arena attempt is in progress and the original fields are
 * restored on reset.
 */
public final class StructureNpcIdentityClient {
    /**
     * source records which NpcData instance the fields came from, so a replacement instance in the
     * cache gets a fresh snapshot.
     */
    private record Original(NpcData source, String name, String displayName, String displayNameEn,
                            String skinMode, String skinUrl, String playerName, String playerUuid,
                            String calculatedSkinUrl, UUID cachedUuid,
                            class_2561 cachedDisplay, class_2561 cachedDisplayEn) {}

    /**
     * Holds private deep copies of the identities; for a duplicate npc_id the last one wins.
     */
    private static final Map<String, JsonObject> IDENTITIES = new ConcurrentHashMap<>();
    private static final Map<String, Original> ORIGINALS = new ConcurrentHashMap<>();
    /**
     * Guards the tick listener so repeated start calls register it only once.
     */
    private static boolean registered;

    private StructureNpcIdentityClient() {}

    public static void start(JsonArray values) {
        register();
        reset();
        if (values != null) for (JsonElement element : values) {
            if (!element.isJsonObject()) continue;
            // Copied so later changes to the caller's array cannot alter the stored identity.
            JsonObject value = element.getAsJsonObject().deepCopy();
            String id = str(value, "npc_id").toLowerCase(Locale.ROOT);
            if (!id.isBlank()) IDENTITIES.put(id, value);
        }
        applyAll();
    }

    private static void register() {
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Reapplying on each tick covers NPCs that become active, or are replaced in the
            // cache, after start.
            if (ArenaAttemptState.current.inProgress) applyAll();
        });
    }

    private static void applyAll() {
        for (Map.Entry<String, JsonObject> entry : IDENTITIES.entrySet()) {
            NpcData npc = NpcCache.get(entry.getKey());
            // Inactive or uncached NPCs are skipped here and retried on a later tick.
            if (npc != null && npc.isActive) applyCachedNpc(npc, true);
        }
    }

    public static void applyCachedNpc(NpcData npc, boolean invalidate) {
        if (npc == null || npc.id == null) return;
        String key = npc.id.toLowerCase(Locale.ROOT);
        JsonObject identity = IDENTITIES.get(key);
        if (identity == null) return;

        // Remember the NPC's own fields so reset() can restore them.
        Original current = ORIGINALS.get(key);
        // Only a new or different instance is snapshotted. The same instance already holds
        // overridden fields, and snapshotting it again would make reset restore the overrides.
        if (current == null || current.source() != npc) {
            ORIGINALS.put(key, new Original(npc, npc.name, npc.displayName, npc.displayNameEn,
                    npc.skinMode, npc.skinUrl, npc.playerName, npc.playerUuid,
                    npc.calculatedSkinUrl, npc.cachedUuid, npc.cachedDisplayName, npc.cachedDisplayNameEn));
        }
        StructureNpcPresentation.applyAttempt(npc, identity, invalidate);
    }

    public static boolean hasResolved(String npcId) {
        return npcId != null && IDENTITIES.containsKey(npcId.toLowerCase(Locale.ROOT));
    }

    public static JsonObject resolved(String npcId) {
        JsonObject value = npcId == null ? null : IDENTITIES.get(npcId.toLowerCase(Locale.ROOT));
        // Returns a copy so callers cannot change the stored identity.
        return value == null ? null : value.deepCopy();
    }

    public static String displayLabel(NpcData npc) {
        JsonObject value = npc == null ? null : resolved(npc.id);
        // Without an identity the NPC's own displayName() is used; a null npc gives an empty
        // string.
        if (value == null) return npc == null ? "" : npc.displayName();
        return StructureNpcPresentation.label(str(value, "resolved_name"), str(value, "role"),
                str(value, "trainer_type"), LanguageUtil.isEnglish());
    }

    /**
     * For each key, restores whichever instance the cache holds now and invalidates its render
     * entry; ids that are no longer cached are skipped. Both maps are cleared afterwards, skipped
     * ids included.
     */
    public static void reset() {
        for (Map.Entry<String, Original> entry : ORIGINALS.entrySet()) {
            NpcData npc = NpcCache.get(entry.getKey());
            Original value = entry.getValue();
            if (npc == null) continue;
            npc.name = value.name; npc.displayName = value.displayName;
            npc.displayNameEn = value.displayNameEn; npc.skinMode = value.skinMode;
            npc.skinUrl = value.skinUrl; npc.playerName = value.playerName;
            npc.playerUuid = value.playerUuid; npc.calculatedSkinUrl = value.calculatedSkinUrl;
            npc.cachedUuid = value.cachedUuid; npc.cachedDisplayName = value.cachedDisplay;
            npc.cachedDisplayNameEn = value.cachedDisplayEn;
            NpcRenderer.invalidateNpc(npc.id);
        }
        ORIGINALS.clear(); IDENTITIES.clear();
    }

    private static String str(JsonObject object, String key) {
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }
}
