/*
 * Tracks component groups on the client and answers whether a world object is controlled by a
 * group, open, or hidden. Each group is keyed by its lowercase id. It carries a context id (an
 * attempt id or a passive context), an open flag, and lowercase member ids. apply, restore and
 * restoreSecurity fill the map from server payloads or saved attempt variables. matchingGroup
 * looks groups up for the object queries: it uses the current in-progress attempt's id, or the
 * passive contexts when no attempt runs. Removal and reset call VirtualDoorIndex.markDirty, as
 * does each apply.
 */
package net.velneza.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.world.VirtualDoorIndex;
import net.velneza.world.WorldObjectData;

/** Client-side state of component groups and the world objects they control. */
public final class StructureComponentGroupState {
    /**
     * Keyed by lowercase group id, so a later payload for the same id replaces the whole group,
     * members included.
     */
    private static final ConcurrentHashMap<String, Group> GROUPS = new ConcurrentHashMap<>();
    /**
     * Context ids whose groups count while no attempt is in progress.
     */
    private static final Set<String> PASSIVE_CONTEXTS = ConcurrentHashMap.newKeySet();
    private record Group(String contextId, boolean open, Set<String> members) {}
    private StructureComponentGroupState() {}

    public static void apply(JsonObject payload) {
        if (payload == null || !payload.has("group_id")) return;
        String id = payload.get("group_id").getAsString();
        // The context comes from context_id, then attempt_id, then "" if neither is present.
        String context = payload.has("context_id") ? payload.get("context_id").getAsString()
            : payload.has("attempt_id") ? payload.get("attempt_id").getAsString() : "";
        boolean open = payload.has("open") && payload.get("open").getAsBoolean();
        Set<String> members = ConcurrentHashMap.newKeySet();
        if (payload.has("members") && payload.get("members").isJsonArray()) {
            for (JsonElement element : payload.getAsJsonArray("members")) {
                // A string member is used as is. An object member adds each of its id,
                // world_object_id and world_object_key that is present, so one entry can add up to
                // three keys.
                if (element.isJsonPrimitive()) members.add(element.getAsString().toLowerCase());
                else if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    if (object.has("id")) members.add(object.get("id").getAsString().toLowerCase());
                    if (object.has("world_object_id")) members.add(object.get("world_object_id").getAsString().toLowerCase());
                    if (object.has("world_object_key")) members.add(object.get("world_object_key").getAsString().toLowerCase());
                }
            }
        }
        GROUPS.put(id.toLowerCase(), new Group(context, open, members));
        VirtualDoorIndex.markDirty();
    }

    public static void restore(String attemptId, Map<String, JsonElement> variables,
                               Iterable<JsonObject> sources) {
        // Purges every group whose context differs from attemptId, passive-context groups
        // included. For a null attemptId, String.valueOf gives "null", so groups with other
        // contexts are purged.
        GROUPS.entrySet().removeIf(entry -> !String.valueOf(attemptId).equals(entry.getValue().contextId));
        VirtualDoorIndex.markDirty();
        // A blank or null attempt, or no sources, leaves the map empty of other contexts and adds
        // nothing.
        if (attemptId == null || attemptId.isBlank() || sources == null) return;
        for (JsonObject source : sources) {
            if (!"TOGGLE_COMPONENT_GROUP".equalsIgnoreCase(string(source, "action_type"))) continue;
            // The action is read from the "action" object, or else parsed from the "action_json"
            // text. A parse failure yields an empty object, so groupId is blank and the source is
            // skipped.
            JsonObject action = source.has("action") && source.get("action").isJsonObject()
                ? source.getAsJsonObject("action") : parse(source, "action_json");
            String groupId = string(action, "group_id");
            if (groupId.isBlank()) continue;
            JsonElement value = variables == null ? null : variables.get("component_group:" + groupId);
            // The open state comes from the saved variable "component_group:<id>". A missing or
            // JSON null value means closed.
            boolean open = value != null && !value.isJsonNull() && value.getAsBoolean();
            Set<String> members = ConcurrentHashMap.newKeySet();
            if (action.has("members") && action.get("members").isJsonArray()) {
                for (JsonElement element : action.getAsJsonArray("members")) {
                    if (element.isJsonPrimitive()) members.add(element.getAsString().toLowerCase());
                    else if (element.isJsonObject()) {
                        JsonObject object = element.getAsJsonObject();
                        if (object.has("id")) members.add(object.get("id").getAsString().toLowerCase());
                        if (object.has("world_object_id")) members.add(object.get("world_object_id").getAsString().toLowerCase());
                        if (object.has("world_object_key")) members.add(object.get("world_object_key").getAsString().toLowerCase());
                    }
                }
            }
            // These groups take attemptId as their context, so matchingGroup sees them only while
            // that attempt is in progress.
            GROUPS.put(groupId.toLowerCase(), new Group(attemptId, open, members));
        }
    }

    /**
     * Unlike restore, this removes nothing. It rewrites each group's attempt_id and open flag from
     * the variables and sends it through apply.
     */
    public static void restoreSecurity(String attemptId, Map<String, JsonElement> variables,
                                       JsonArray groups) {
        if (groups == null) return;
        for (JsonElement element : groups) {
            if (!element.isJsonObject()) continue;
            // The deep copy keeps the caller's array unchanged when group_id, attempt_id and open
            // are overwritten.
            JsonObject group = element.getAsJsonObject().deepCopy();
            String id = string(group, "group_id");
            if (id.isBlank()) continue;
            JsonElement value = variables == null ? null : variables.get("component_group:" + id);
            group.addProperty("group_id", id);
            group.addProperty("attempt_id", attemptId == null ? "" : attemptId);
            group.addProperty("open", value != null && !value.isJsonNull() && value.getAsBoolean());
            apply(group);
        }
    }

    public static boolean controls(WorldObjectData object) { return matchingGroup(object, false) != null; }
    public static boolean isOpen(WorldObjectData object) {
        Group group = matchingGroup(object, false);
        return group != null && group.open;
    }
    /**
     * Looks only at open groups. isOpen takes the first matching group, open or closed, in the
     * map's iteration order. So for an object in a closed group A and an open group B, hides is
     * true but isOpen depends on which group comes first.
     */
    public static boolean hides(WorldObjectData object) {
        Group group = matchingGroup(object, true);
        return group != null && group.open;
    }

    private static Group matchingGroup(WorldObjectData object, boolean openOnly) {
        if (object == null) return null;
        String attemptId = ArenaAttemptState.current.inProgress && ArenaAttemptState.current.attemptId != null
            ? ArenaAttemptState.current.attemptId : "";
        String id = object.id == null ? "" : object.id.toLowerCase();
        String key = object.objectId == null ? "" : object.objectId.toLowerCase();
        String target = object.interactionTarget == null ? "" : object.interactionTarget.toLowerCase();
        for (Map.Entry<String, Group> entry : GROUPS.entrySet()) {
            Group group = entry.getValue();
            if (openOnly && !group.open) continue;
            // While an attempt is in progress, only that attempt's groups count. Otherwise only
            // groups of a registered passive context count.
            boolean contextActive = attemptId.isBlank()
                ? PASSIVE_CONTEXTS.contains(group.contextId)
                : group.contextId.equals(attemptId);
            // A group matches if its key equals the object's interactionTarget, or its members
            // contain the object's id or its objectId.
            if (contextActive && (entry.getKey().equals(target)
                || group.members.contains(id) || group.members.contains(key))) return group;
        }
        return null;
    }

    public static void setPassiveContext(String contextId) {
        if (contextId != null && !contextId.isBlank()) PASSIVE_CONTEXTS.add(contextId);
    }
    /**
     * Removing a context also deletes every group bound to it.
     */
    public static void removePassiveContext(String contextId) {
        if (contextId == null || contextId.isBlank()) return;
        PASSIVE_CONTEXTS.remove(contextId);
        GROUPS.entrySet().removeIf(entry -> contextId.equals(entry.getValue().contextId));
        VirtualDoorIndex.markDirty();
    }
    public static void clearPassiveContext() {
        // Iterates over a snapshot, because removePassiveContext removes entries from the set
        // being looped over.
        for (String context : new HashSet<>(PASSIVE_CONTEXTS)) removePassiveContext(context);
    }
    public static void reset() { PASSIVE_CONTEXTS.clear(); GROUPS.clear(); VirtualDoorIndex.markDirty(); }
    private static String string(JsonObject source, String field) {
        try { return source.has(field) && !source.get(field).isJsonNull() ? source.get(field).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }
    private static JsonObject parse(JsonObject source, String field) {
        try { return JsonParser.parseString(source.get(field).getAsString()).getAsJsonObject(); }
        catch (Exception ignored) { return new JsonObject(); }
    }
}
