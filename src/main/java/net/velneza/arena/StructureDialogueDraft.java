/*
 * Holds a dialogue being edited and converts it to and from its JSON form. toJson writes the
 * metadata plus the nodes taken from data. fromJson reads the metadata, then wraps the nodes with
 * structure_id, dialogue_id, runtime_version and component_revision so DialogueData.fromJson can
 * rebuild data. copy runs one object through both conversions and keeps the existing flag.
 */
package net.velneza.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.velneza.npc.DialogueData;

/** Editable representation of a structure dialogue and its JSON form. */
public final class StructureDialogueDraft {
    public String id = "", name = "Dialogue Structure", nameEn = "",
            description = "", descriptionEn = "", entryNodeId = "";
    public DialogueData data = new DialogueData();
    public int revision = 1;
    public boolean active = true;
    /**
     * Taken from fromJson's persisted argument, and carried over by copy. It is never written to
     * the JSON.
     */
    public boolean existing;

    public StructureDialogueDraft copy() {
        // Makes an independent copy by serializing and parsing again, so the copy shares no node
        // objects with the original.
        return fromJson(toJson(), existing);
    }

    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("name", name);
        out.addProperty("name_en", nameEn);
        out.addProperty("description", description);
        out.addProperty("description_en", descriptionEn);
        out.addProperty("entry_node_id", entryNodeId);
        out.add("nodes", data.toJsonObject().getAsJsonArray("nodes").deepCopy());
        out.addProperty("runtime_version", data.runtimeVersion);
        out.addProperty("component_revision", revision);
        out.addProperty("is_active", active);
        return out;
    }

    /**
     * Missing text fields become "", so a source without a name replaces the default name with "".
     */
    public static StructureDialogueDraft fromJson(JsonObject source, boolean persisted) {
        StructureDialogueDraft draft = new StructureDialogueDraft();
        draft.existing = persisted;
        draft.id = str(source, "id");
        draft.name = str(source, "name");
        draft.nameEn = str(source, "name_en");
        draft.description = str(source, "description");
        draft.descriptionEn = str(source, "description_en");
        draft.entryNodeId = str(source, "entry_node_id");
        // Falls back to 1 when the field is missing or not a number.
        draft.revision = integer(source, "component_revision", 1);
        // is_active defaults to true when the field is absent.
        draft.active = !source.has("is_active") || source.get("is_active").getAsBoolean();
        JsonObject wrapped = new JsonObject();
        // A missing or non-array nodes field gives an empty node list instead of failing.
        wrapped.add("nodes", source.has("nodes") && source.get("nodes").isJsonArray()
                ? source.getAsJsonArray("nodes").deepCopy() : new JsonArray());
        wrapped.addProperty("structure_id", str(source, "structure_id"));
        wrapped.addProperty("dialogue_id", draft.id);
        wrapped.addProperty("runtime_version", integer(source, "runtime_version", 1));
        wrapped.addProperty("component_revision", draft.revision);
        draft.data = DialogueData.fromJson(wrapped);
        return draft;
    }

    public String displayName() { return StructureLocalizedText.resolve(name, nameEn); }
    public String displayDescription() { return StructureLocalizedText.resolve(description, descriptionEn); }
    private static String str(JsonObject source, String field) {
        try { return source.has(field) && !source.get(field).isJsonNull() ? source.get(field).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }
    private static int integer(JsonObject source, String field, int fallback) {
        // Returns fallback when the field is missing, or when getAsInt rejects it, for example
        // JSON null or a non-numeric string.
        try { return source.has(field) ? source.get(field).getAsInt() : fallback; } catch (Exception ignored) { return fallback; }
    }
}
