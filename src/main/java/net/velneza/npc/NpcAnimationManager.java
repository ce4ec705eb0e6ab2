/*
 * Drives emote playback for NPC entities and starts refetches of NPC data from the REST client
 * into NpcCache. tick runs for one entity at a time. It clears greeting state beyond 48 blocks and
 * plays a greeting after 1.5 s within 8 blocks. It plays the same emote again when the player
 * moves away, fires a timed emote on its interval, and otherwise keeps the base pose running.
 * Greeting and timer state lives in static maps keyed by NPC id, so every entity with that id
 * shares it until clearState. playEmote resolves a name to a loaded KeyframeAnimation by exact
 * match, then by substring, and remembers hits and misses.
 */
package net.velneza.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import io.github.kosmx.emotes.api.events.client.ClientEmoteAPI;
import io.github.kosmx.emotes.main.EmoteHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.VelneZaMod;
import net.velneza.client.session.SessionManager;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpcAnimationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("NpcAnimation");
    /**
     * Passed as the last argument to forceFetchZone in forceContextRefresh; being package-private,
     * other classes in this package can read it too.
     */
    static final double CONTEXT_REFRESH_RADIUS = 384;
    /**
     * Time in milliseconds of the last timed emote per NPC id; a missing entry counts as 0, so the
     * first timed emote fires on the first tick within range.
     */
    private static final Map<String, Long> LAST_TIMED = new ConcurrentHashMap<>();
    /**
     * Per NPC id, the time the player first came within 8 blocks; an entry exists only while the
     * 1.5 s wait is running.
     */
    private static final Map<String, Long> PENDING_GREETINGS = new ConcurrentHashMap<>();
    /**
     * NPC ids whose greeting has played, so a goodbye is still owed when the player leaves the
     * 8-block radius.
     */
    private static final Set<String> ACTIVE_GREETINGS = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Maps a normalized query name to its resolved animation; cleared together with MISSING_EMOTES
     * whenever the size of the client emote list changes.
     */
    private static final Map<String, KeyframeAnimation> EMOTE_CACHE = new ConcurrentHashMap<>();
    /**
     * Normalized names that failed both the exact and substring searches; playEmote returns at
     * once for these until the emote count changes.
     */
    private static final Set<String> MISSING_EMOTES = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Emote list size seen by the last playEmote call; starting at 0 means an empty list never
     * triggers a clear.
     */
    private static int lastEmotesCount = 0;

    /**
     * Lowercases the id before lookup, matching NpcCache, which stores ids in lower case; a null
     * id yields null.
     */
    public static NpcRenderer.FakePlayerEntity findEntityById(String id) {
        return id == null ? null : NpcRenderer.ENTITY_POOL.get(id.toLowerCase());
    }

    /**
     * Meant to be called repeatedly for one entity and its data. distSq is compared against
     * squared radii: 48*48 = 2304 and 8*8 = 64. Example: a player 10 blocks away gives distSq 100,
     * which skips the greeting branch and may play a goodbye.
     */
    public static void tick(NpcRenderer.FakePlayerEntity entity, NpcData npc) {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        double distSq = mc.field_1724.method_5649(npc.x, npc.y, npc.z);
        
        // Beyond 48 blocks both greeting maps are cleared without playing a goodbye, and the timed
        // and pose steps are skipped for this tick.
        if (distSq > 48 * 48) {
            PENDING_GREETINGS.remove(npc.id);
            if (ACTIVE_GREETINGS.contains(npc.id)) {
                ACTIVE_GREETINGS.remove(npc.id);
            }
            return;
        }

        long now = System.currentTimeMillis();

        // proximityAnim is used when set; otherwise onLoadAnim serves as both the greeting and the
        // goodbye emote.
        String proximityEmote = npc.proximityAnim != null && !npc.proximityAnim.isEmpty() ? npc.proximityAnim : npc.onLoadAnim;
        if (proximityEmote != null && !proximityEmote.isEmpty()) {
            if (distSq < 8 * 8) {
                if (!ACTIVE_GREETINGS.contains(npc.id)) {
                    // The first tick inside the radius only records the time. A later tick at
                    // least 1500 ms after it plays the greeting. Leaving the radius before then
                    // drops the pending entry, so the wait restarts on return.
                    if (!PENDING_GREETINGS.containsKey(npc.id)) {
                        VelneZaDiagnostics.info("[NPC] Player entered radius of {}. Waiting 1.5s presence...", npc.name);
                        PENDING_GREETINGS.put(npc.id, now);
                    } else if (now - PENDING_GREETINGS.get(npc.id) >= 1500) {
                        VelneZaDiagnostics.info("[NPC] 1.5s presence met for {}. Triggering greeting: {}", npc.name, proximityEmote);
                        entity.playOverlayEmote(proximityEmote);
                        ACTIVE_GREETINGS.add(npc.id);
                        PENDING_GREETINGS.remove(npc.id);
                    }
                }
            } else {
                // Between 8 and 48 blocks, a greeting that already played is answered once with
                // the same emote as a goodbye, and a pending wait is cancelled.
                if (ACTIVE_GREETINGS.contains(npc.id)) {
                    VelneZaDiagnostics.info("[NPC] Player left radius of {}. Triggering goodbye!", npc.name);
                    entity.playOverlayEmote(proximityEmote);
                    ACTIVE_GREETINGS.remove(npc.id);
                }
                if (PENDING_GREETINGS.containsKey(npc.id)) {
                    PENDING_GREETINGS.remove(npc.id);
                }
            }
        }

        if (npc.timedAnim != null && !npc.timedAnim.isEmpty()) {
            // Seconds are turned into milliseconds after widening to long, so 30 gives 30000 ms;
            // an interval of 0 or less fires on every tick.
            long intervalMs = npc.timedInterval * 1000L;
            if (now - LAST_TIMED.getOrDefault(npc.id, 0L) >= intervalMs) {
                entity.playOverlayEmote(npc.timedAnim);
                LAST_TIMED.put(npc.id, now);
                // Returning here skips the base-pose check for this tick, so the pose does not
                // replace the timed emote just started.
                return;
            }
        }

        if (npc.animationPose != null && !npc.animationPose.isEmpty()) {
            // The base pose restarts only when it is not already playing, so calling tick every
            // frame does not restart it each time.
            if (!entity.isPlayingEmote(npc.animationPose)) {
                entity.playBaseEmote(npc.animationPose);
            }
        }
    }

    /**
     * Runs refreshNpcCache with the current client instance.
     */
    public static void forceRefresh() {
        refreshNpcCache(class_310.method_1551());
    }

    /**
     * Resets greeting and timer state only; the emote hit and miss caches are kept.
     */
    public static void clearState() {
        LAST_TIMED.clear();
        PENDING_GREETINGS.clear();
        ACTIVE_GREETINGS.clear();
    }
    
    /**
     * Follows the same flow as refreshNpcCache but passes 3000 instead of 80 as the last fetchZone
     * argument. Results merge into NpcCache rather than replacing it.
     */
    public static void superRefresh(class_310 mc) {
        if (!SessionManager.isValidated()) return;
        try {
            NpcRestClient rest = VelneZaMod.getNpcRestClient();
            if (rest != null && mc.field_1724 != null) {
                // The epoch is read before the request, so putAllIfCurrent drops the response if
                // NpcCache.beginContextTransition or clear ran while it was in flight.
                long epoch = NpcCache.getEpoch();
                rest.fetchZone(mc.field_1724.method_37908().method_27983().method_29177().toString(),
                        mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(), 3000)
                    .thenAccept(npcs -> NpcCache.putAllIfCurrent(npcs, epoch));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Unlike the other refreshes, this uses forceFetchZone and replaceAllIfCurrent, so NPCs
     * missing from the response drop out of the cache. It returns silently when the session is not
     * validated or when mc, its field_1724 or its field_1687 is null, and exceptions thrown while
     * starting the request are swallowed.
     */
    public static void forceContextRefresh(class_310 mc) {
        if (!SessionManager.isValidated() || mc == null || mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }
        try {
            NpcRestClient rest = VelneZaMod.getNpcRestClient();
            if (rest == null) return;
            long epoch = NpcCache.getEpoch();
            rest.forceFetchZone(mc.field_1724.method_37908().method_27983().method_29177().toString(),
                    mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(),
                    CONTEXT_REFRESH_RADIUS)
                .thenAccept(npcs -> NpcCache.replaceAllIfCurrent(npcs, epoch));
        } catch (Exception ignored) {}
    }

    /**
     * Merging refresh with 80 as the last fetchZone argument; the same epoch check as in
     * superRefresh discards stale responses.
     */
    public static void refreshNpcCache(class_310 mc) {
        if (!SessionManager.isValidated()) return;
        try {
            NpcRestClient rest = VelneZaMod.getNpcRestClient();
            if (rest != null && mc.field_1724 != null) {
                long epoch = NpcCache.getEpoch();
                rest.fetchZone(mc.field_1724.method_37908().method_27983().method_29177().toString(),
                        mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(), 80)
                    .thenAccept(npcs -> NpcCache.putAllIfCurrent(npcs, epoch));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Lookup order is: cache of earlier hits, known misses, exact normalized match or raw uuid
     * equality, then substring match. Within each pass, the first animation in emote list order
     * that matches wins.
     */
    public static void playEmote(NpcRenderer.FakePlayerEntity entity, String emoteName) {
        if (emoteName == null || emoteName.isEmpty()) return;

        // A change in the emote list size clears both caches, so names that missed before are
        // searched again after new emotes load.
        int currentCount = ClientEmoteAPI.clientEmoteList().size();
        if (currentCount != lastEmotesCount) {
            lastEmotesCount = currentCount;
            EMOTE_CACHE.clear();
            MISSING_EMOTES.clear();
            VelneZaDiagnostics.info("[NPC] Emote count changed to {}. Cleared animation cache.", currentCount);
        }

        // Lowercases the name and drops every non-alphanumeric character, so 'Wave_Hello!' becomes
        // 'wavehello'. The cache keys and the isPlayingEmote check use this form.
        String targetNormalized = emoteName.toLowerCase().replaceAll("[^a-z0-9]", "");

        if (entity.isPlayingEmote(targetNormalized)) return;

        if (EMOTE_CACHE.containsKey(targetNormalized)) {
            playEmoteObject(EMOTE_CACHE.get(targetNormalized), entity, targetNormalized);
            return;
        }

        if (MISSING_EMOTES.contains(targetNormalized)) return;

        Collection<KeyframeAnimation> emotes = ClientEmoteAPI.clientEmoteList();
        if (emotes.isEmpty()) {
            LOGGER.error("[NPC] NO EMOTES LOADED in ClientEmoteAPI!");
            return;
        }

        // Exact pass: every candidate name of every animation is normalized the same way and
        // compared. A uuid match compares the raw query with the stored uuid, and that match is
        // not cached.
        for (KeyframeAnimation anim : emotes) {
            List<String> possibleNames = extractAllNames(anim);
            for (String internalName : possibleNames) {
                String internalNormalized = internalName.toLowerCase().replaceAll("[^a-z0-9]", "");
                if (targetNormalized.equals(internalNormalized)) {
                    VelneZaDiagnostics.info("[NPC] Exact Match found! Query: '{}' -> Normalized: '{}'. Internal: '{}'. NPC: {}.", 
                        emoteName, targetNormalized, internalName, entity.npcData.name);
                    EMOTE_CACHE.put(targetNormalized, anim);
                    playEmoteObject(anim, entity, internalName);
                    return;
                }
            }
            if (anim.extraData.containsKey("uuid") && emoteName.equals(anim.extraData.get("uuid").toString())) {
                 playEmoteObject(anim, entity, "UUID_MATCH");
                 return;
            }
        }

        // Substring pass, reached only when no exact match exists. Either normalized string may
        // contain the other, so 'wave' matches 'wavehello' and so does 'wavehelloagain'. Empty
        // names are skipped on both sides, because contains would otherwise match anything.
        for (KeyframeAnimation anim : emotes) {
            List<String> possibleNames = extractAllNames(anim);
            for (String internalName : possibleNames) {
                String internalNormalized = internalName.toLowerCase().replaceAll("[^a-z0-9]", "");
                if (!internalNormalized.isEmpty() && !targetNormalized.isEmpty() &&
                    (targetNormalized.contains(internalNormalized) || internalNormalized.contains(targetNormalized))) {
                    VelneZaDiagnostics.info("[NPC] Fuzzy Match found! Query: '{}' matched with Internal: '{}'. NPC: {}.", 
                        emoteName, internalName, entity.npcData.name);
                    EMOTE_CACHE.put(targetNormalized, anim);
                    playEmoteObject(anim, entity, internalName);
                    return;
                }
            }
        }

        // Recording the miss makes later calls with this name return without searching until the
        // emote count changes. The logged list of first names shows what names are available.
        MISSING_EMOTES.add(targetNormalized);
        LOGGER.error("[NPC] FAILED: Could not find emote '{}' (Normalized as '{}') for NPC {}.", emoteName, targetNormalized, entity.npcData.name);
        
        StringBuilder sb = new StringBuilder("[NPC] Available emotes: ");
        for (KeyframeAnimation a : emotes) {
            sb.append("'").append(extractEmoteName(a)).append("' ");
        }
        VelneZaDiagnostics.info(sb.toString());
    }

    /**
     * Collects every name an animation can be found by: a plain name with quotes stripped, or each
     * primitive value of a JSON name object, followed by the uuid. Falls back to anim.toString(),
     * so the list always has at least one entry.
     */
    private static List<String> extractAllNames(KeyframeAnimation anim) {
        List<String> names = new ArrayList<>();
        Object name = anim.extraData.get("name");
        
        if (name instanceof String) {
            names.add(name.toString().replace("\"", "").trim());
        } else if (name instanceof JsonObject json) {
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) {
                    names.add(entry.getValue().getAsString());
                }
            }
        }
        
        Object uuid = anim.extraData.get("uuid");
        if (uuid != null) names.add(uuid.toString().replace("\"", "").trim());
        
        if (names.isEmpty()) names.add(anim.toString());
        return names;
    }

    /**
     * Returns the first collected name, as shown in the failure listing.
     */
    private static String extractEmoteName(KeyframeAnimation anim) {
        List<String> names = extractAllNames(anim);
        return names.isEmpty() ? anim.toString() : names.get(0);
    }

    /**
     * If EmoteHolder.playEmote returns false, the animation is handed directly to the entity's
     * emotecraft$playEmote instead.
     */
    private static void playEmoteObject(KeyframeAnimation anim, NpcRenderer.FakePlayerEntity entity, String internalName) {
        boolean success = EmoteHolder.playEmote(anim, entity);
        if (!success) {
            entity.emotecraft$playEmote(anim, 0, true);
        } else {
            VelneZaDiagnostics.info("[NPC] SUCCESS: EmoteHolder started '{}' for {}.", internalName, entity.npcData.name);
        }
    }
    
    /**
     * Restores the configured base pose as the base emote; does nothing when the entity, its data
     * or the pose is null or empty.
     */
    public static void resetToPose(NpcRenderer.FakePlayerEntity entity) {
        if (entity != null && entity.npcData != null && 
            entity.npcData.animationPose != null && !entity.npcData.animationPose.isEmpty()) {
            VelneZaDiagnostics.info("[NPC] Resetting {} to base pose: {}", entity.npcData.name, entity.npcData.animationPose);
            entity.playBaseEmote(entity.npcData.animationPose);
        }
    }
}
