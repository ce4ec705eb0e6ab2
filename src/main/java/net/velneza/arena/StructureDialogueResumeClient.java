/*
 * Holds at most one pending dialogue request and reopens it on a later client tick. The first call
 * to arm registers one end-of-tick listener, and each call stores a deep copy of the JSON. Each
 * tick the listener waits until field_1724 is set, field_1755 is null and an attempt is in
 * progress. It then resolves npc_id and dialogue_id through the caches and opens a DialogueScreen;
 * reset drops the request.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.npc.DialogueData;
import net.velneza.npc.DialogueScreen;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;

public final class StructureDialogueResumeClient {
    private static JsonObject pending;
    private static boolean registered;
    private StructureDialogueResumeClient() { }
    public static void arm(JsonObject value) {
        register();
        pending = value == null ? null : value.deepCopy();
    }
    public static void reset() { pending = null; }
    private static void register() {
        // The flag keeps repeated arm calls from stacking extra tick listeners.
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (pending == null || client.field_1724 == null || client.field_1755 != null) return;
            if (!ArenaAttemptState.current.inProgress) return;
            String npcId = str(pending, "npc_id");
            String dialogueId = str(pending, "dialogue_id");
            NpcData npc = NpcCache.get(npcId);
            DialogueData dialogue = StructureAttemptDialogueCache.get(dialogueId);
            // When either lookup misses, pending is kept, so the lookup is retried on each later
            // tick.
            if (npc == null || dialogue == null) return;
            // Cleared before opening the screen, so one arm opens the dialogue at most once.
            pending = null;
            client.method_1507(new DialogueScreen(npc, dialogue));
        });
    }
    private static String str(JsonObject value, String key) {
        try {
            // Missing keys, JSON nulls and values that getAsString rejects all yield an empty
            // string.
            return value.has(key) && !value.get(key).isJsonNull()
                ? value.get(key).getAsString() : "";
        } catch (Exception ignored) { return ""; }
    }
}
