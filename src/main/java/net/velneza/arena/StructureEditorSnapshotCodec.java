/*
 * Copies an editor form, given as JSON, onto an existing ArenaDefinition, and rewrites temporary
 * identifiers inside a structure snapshot. The merge sets the text fields only when their keys are
 * present, but it replaces quest steps, zones, warps, linked warps and the zone library every
 * time. The private read helpers check the shape of each value and throw a JsonSyntaxException
 * built by malformed, which names the field path. resolveTemporaryIds walks the snapshot
 * recursively and builds a new tree, swapping any string that matches a key in the map.
 */
package net.velneza.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Merges editor form values into arena definitions and maps temporary
 * identifiers in structure snapshots to their persistent counterparts.
 */
final class StructureEditorSnapshotCodec {
    private StructureEditorSnapshotCodec() {
    }

    /**
     * Fields are assigned in source order, and any helper may throw, so an error partway through
     * leaves the earlier assignments on target.
     */
    static void mergeEditableDefinition(ArenaDefinition target, JsonObject form) {
        if (target == null || form == null) {
            return;
        }
        if (form.has("name")) target.name = readString(form.get("name"));
        if (form.has("display_name_en")) target.nameEn = readString(form.get("display_name_en"));
        if (form.has("description")) target.description = readString(form.get("description"));
        if (form.has("description_en")) target.descriptionEn = readString(form.get("description_en"));
        if (form.has("objective")) target.objective = readString(form.get("objective"));
        if (form.has("objective_en")) target.objectiveEn = readString(form.get("objective_en"));
        if (form.has("rules")) target.rules = readString(form.get("rules"));
        if (form.has("rules_en")) target.rulesEn = readString(form.get("rules_en"));
        if (form.has("loreText")) target.loreText = readString(form.get("loreText"));
        if (form.has("lore_text_en")) target.loreTextEn = readString(form.get("lore_text_en"));
        if (form.has("badge_name")) target.badgeName = readString(form.get("badge_name"));
        if (form.has("badge_name_en")) target.badgeNameEn = readString(form.get("badge_name_en"));

        // Unlike the text fields above, these are assigned whether or not the key is present: a
        // form without "zone" sets zone to null, one without "warpStart" sets it to "", and one
        // without "questSteps" sets an empty list.
        target.questSteps = readSteps(form.get("questSteps"));
        target.zone = readBox(form.get("zone"), "zone");
        target.spectatorZone = readBox(form.get("spectatorZone"), "spectatorZone");
        target.warpStart = readString(form.get("warpStart"));
        target.warpStructure = readString(form.get("warpStructure"));
        target.linkedWarps = readStrings(form.get("linkedWarps"), "linkedWarps");

        if (form.has("runtime_mode")) target.runtimeMode = readString(form.get("runtime_mode"));
        // These values are read with Gson accessors and not through malformed, so a wrongly typed
        // value raises Gson's own exception without a field path.
        if (form.has("trial_enabled")) target.trialEnabled = form.get("trial_enabled").getAsBoolean();
        if (form.has("global_interactions")) target.globalInteractions = form.get("global_interactions").getAsBoolean();
        if (form.has("interaction_policy_version")) {
            target.interactionPolicyVersion = form.get("interaction_policy_version").getAsInt();
        }
        target.zoneLibrary = readObjects(form.get("zone_library"), "zone_library");
        // An explicit JSON null keeps the current mode. Other values are upper-cased with
        // Locale.ROOT, so "pvp" becomes "PVP", and anything outside the three names throws before
        // finalBattleMode changes.
        if (form.has("finalBattleMode") && !form.get("finalBattleMode").isJsonNull()) {
            String mode = readString(form.get("finalBattleMode")).toUpperCase(Locale.ROOT);
            if (!List.of("PVP", "NPC_CLONE", "NPC_TRAINER").contains(mode)) {
                throw malformed("finalBattleMode", "unsupported mode", null);
            }
            target.finalBattleMode = mode;
        }
        // This is reached only when every read above succeeded, after questSteps has been
        // replaced.
        target.invalidateStepCache();
    }

    /**
     * The snapshot must be a non-null JSON object and is not modified; the result is a new tree.
     * For example, with map {"tmp_3":"42"}, the snapshot {"temp_id":"tmp_3","parent":"tmp_3"}
     * becomes {"temp_id":"tmp_3","parent":"42"}.
     */
    static JsonObject resolveTemporaryIds(JsonObject snapshot, JsonObject map) {
        return resolve(snapshot, map, null).getAsJsonObject();
    }

    /**
     * key is the property name that holds element. It is null for the root and for array items, so
     * only strings placed directly under "temp_id" keep their text.
     */
    private static JsonElement resolve(JsonElement element, JsonObject map, String key) {
        if (element == null || element.isJsonNull()) {
            return element;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                && !"temp_id".equals(key)) {
            String value = element.getAsString();
            // Every string is looked up, not only id-like ones. Map entries whose value is an
            // object or array are ignored, and the original string is kept.
            return map != null && map.has(value) && map.get(value).isJsonPrimitive()
                    ? map.get(value).deepCopy() : element.deepCopy();
        }
        if (element.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement value : element.getAsJsonArray()) out.add(resolve(value, map, null));
            return out;
        }
        if (element.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> entry
                    : element.getAsJsonObject().entrySet()) {
                out.add(entry.getKey(), resolve(entry.getValue(), map, entry.getKey()));
            }
            return out;
        }
        // Numbers and booleans are copied unchanged and are never looked up in the map.
        return element.deepCopy();
    }

    /**
     * Deserializes each array item with ArenaJson.GSON and reports errors with an indexed path. A
     * step whose JSON lacks nextNodeIds gets an empty list instead of null.
     */
    private static List<ArenaQuestStep> readSteps(JsonElement element) {
        if (element == null || element.isJsonNull()) return new ArrayList<>();
        if (!element.isJsonArray()) {
            throw malformed("questSteps", "expected an array", null);
        }
        List<ArenaQuestStep> out = new ArrayList<>();
        JsonArray array = element.getAsJsonArray();
        for (int index = 0; index < array.size(); index++) {
            JsonElement item = array.get(index);
            if (!item.isJsonObject()) {
                throw malformed("questSteps[" + index + "]", "expected an object", null);
            }
            try {
                ArenaQuestStep step = ArenaJson.GSON.fromJson(item, ArenaQuestStep.class);
                // The exception thrown here is a JsonSyntaxException, so the catch below wraps it
                // again. The message then reads "structure snapshot questSteps[0]: structure
                // snapshot questSteps[0].stepId: missing identifier".
                if (step == null || step.stepId == null) {
                    throw malformed("questSteps[" + index + "].stepId", "missing identifier", null);
                }
                if (step.nextNodeIds == null) step.nextNodeIds = new ArrayList<>();
                out.add(step);
            } catch (JsonSyntaxException error) {
                throw malformed("questSteps[" + index + "]", error.getMessage(), error);
            }
        }
        return out;
    }

    /**
     * An absent or null value yields a null box. A NaN or infinite value in any of the six
     * coordinates is rejected, and that error is wrapped once more by the catch below.
     */
    private static ArenaDefinition.BoundingBox readBox(JsonElement element, String field) {
        if (element == null || element.isJsonNull()) return null;
        if (!element.isJsonObject()) throw malformed(field, "expected an object", null);
        try {
            ArenaDefinition.BoundingBox box = ArenaJson.GSON.fromJson(
                    element, ArenaDefinition.BoundingBox.class);
            if (box == null || !finite(box.x1, box.y1, box.z1, box.x2, box.y2, box.z2)) {
                throw malformed(field, "non-finite coordinates", null);
            }
            return box;
        } catch (JsonSyntaxException error) {
            throw malformed(field, error.getMessage(), error);
        }
    }

    /**
     * Any primitive is accepted, and numbers and booleans become their text, so 5 is stored as
     * "5".
     */
    private static List<String> readStrings(JsonElement element, String field) {
        if (element == null || element.isJsonNull()) return new ArrayList<>();
        if (!element.isJsonArray()) throw malformed(field, "expected an array", null);
        List<String> out = new ArrayList<>();
        for (JsonElement value : element.getAsJsonArray()) {
            if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
                throw malformed(field, "expected string entries", null);
            }
            out.add(value.getAsString());
        }
        return out;
    }

    /**
     * Deep copies keep later changes to the form from reaching target.zoneLibrary.
     */
    private static List<JsonObject> readObjects(JsonElement element, String field) {
        if (element == null || element.isJsonNull()) return new ArrayList<>();
        if (!element.isJsonArray()) throw malformed(field, "expected an array", null);
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement value : element.getAsJsonArray()) {
            if (!value.isJsonObject()) {
                throw malformed(field, "expected object entries", null);
            }
            out.add(value.getAsJsonObject().deepCopy());
        }
        return out;
    }

    private static String readString(JsonElement element) {
        // JSON null maps to "" rather than null. An object value makes getAsString throw.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    /**
     * Returns true when no values are passed.
     */
    private static boolean finite(double... values) {
        for (double value : values) if (!Double.isFinite(value)) return false;
        return true;
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw malformed(...)". A
     * null reason becomes "invalid value".
     */
    private static JsonSyntaxException malformed(String field, String reason, Throwable cause) {
        String message = "structure snapshot " + field + ": "
                + (reason == null ? "invalid value" : reason);
        return cause == null ? new JsonSyntaxException(message)
                : new JsonSyntaxException(message, cause);
    }
}
