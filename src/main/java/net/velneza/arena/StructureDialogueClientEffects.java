/*
 * Applies, in order, the parts of a dialogue result that change client state. An ANIMATION event
 * plays an emote on an NPC, and any other event goes to StructureRuntimeEventClient. A visibility
 * block is passed to PlayerVisibilityManager. A mutation writes an attempt variable, and for
 * component_group keys it also updates StructureComponentGroupState. A receipt marks completed
 * quest steps. Each part is optional and is applied only when its key holds a JSON object.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;

import net.velneza.npc.NpcAnimationManager;
import net.velneza.npc.NpcRenderer;
import net.velneza.npc.PlayerVisibilityManager;

/** Applies the client-side effects contained in a dialogue result. */
public final class StructureDialogueClientEffects {
    private StructureDialogueClientEffects() {}

    public static void apply(JsonObject result, String speakingNpcId) {
        if (result == null) return;
        if (result.has("event") && result.get("event").isJsonObject()) {
            JsonObject event = result.getAsJsonObject("event");
            JsonObject action = event.has("action") && event.get("action").isJsonObject()
                    ? event.getAsJsonObject("action") : new JsonObject();
            String type = str(event, "action_type");
            if ("ANIMATION".equals(type)) {
                String target = str(action, "npc_id");
                // The target "me", in any case, means the NPC that is speaking. Any other value is
                // looked up as an NPC id, and nothing plays if no entity is found.
                if ("me".equalsIgnoreCase(target)) target = speakingNpcId;
                NpcRenderer.FakePlayerEntity entity = NpcAnimationManager.findEntityById(target);
                if (entity != null) entity.playOverlayEmote(str(action, "animation"));
            } else {
                StructureRuntimeEventClient.dispatch(event);
            }
        }
        if (result.has("visibility") && result.get("visibility").isJsonObject()) {
            JsonObject visibility = result.getAsJsonObject("visibility");
            PlayerVisibilityManager.applyRuntimeVisibility(
                    str(visibility, "component_kind"), str(visibility, "component_id"),
                    str(visibility, "state"), str(visibility, "lifetime"));
        }
        if (result.has("mutation") && result.get("mutation").isJsonObject()) {
            JsonObject mutation = result.getAsJsonObject("mutation");
            if (mutation.has("key") && mutation.has("value")) {
                String key = mutation.get("key").getAsString();
                // The value is stored as a deep copy before the group update, so the attempt
                // variables already hold the new state when the group is applied.
                ArenaAttemptState.current.variables.put(key, mutation.get("value").deepCopy());
                // For example, the key "component_group:gate" with value true opens group "gate"
                // in the current attempt's context.
                if (key.startsWith("component_group:")) {
                    JsonObject group = new JsonObject();
                    group.addProperty("group_id", key.substring("component_group:".length()));
                    group.addProperty("attempt_id", ArenaAttemptState.current.attemptId == null
                            ? "" : ArenaAttemptState.current.attemptId);
                    group.addProperty("open", mutation.get("value").getAsBoolean());
                    // Members come from the same result's event action when it lists them.
                    // Otherwise the group is applied with no members, and apply replaces the
                    // existing group, members included.
                    if (result.has("event") && result.get("event").isJsonObject()
                            && result.getAsJsonObject("event").has("action")
                            && result.getAsJsonObject("event").getAsJsonObject("action").has("members")) {
                        group.add("members", result.getAsJsonObject("event")
                                .getAsJsonObject("action").get("members").deepCopy());
                    }
                    StructureComponentGroupState.apply(group);
                }
            }
        }
        if (result.has("receipt") && result.get("receipt").isJsonObject()
                && result.getAsJsonObject("receipt").has("steps_completed")) {
            JsonObject steps = result.getAsJsonObject("receipt").getAsJsonObject("steps_completed");
            // Each key in steps_completed is a node id, and its boolean is passed to markStep.
            for (String nodeId : steps.keySet()) {
                ArenaAttemptState.markStep(nodeId, steps.get(nodeId).getAsBoolean());
            }
        }
    }

    private static String str(JsonObject source, String field) {
        try {
            return source.has(field) && !source.get(field).isJsonNull()
                    ? source.get(field).getAsString() : "";
        } catch (Exception ignored) { return ""; }
    }
}
