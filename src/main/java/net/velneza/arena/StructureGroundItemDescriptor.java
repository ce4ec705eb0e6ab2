/*
 * Holds the settings of a structure ground item and converts them to and from a snake_case JSON
 * object. from starts with a fresh instance carrying the field defaults and replaces each field
 * whose key it can read. toJson writes every field back, with the event action deep-copied in both
 * directions.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;

public final class StructureGroundItemDescriptor {
    /**
     * toJson writes the literal 1 and not this field, so a version read by from is not carried
     * into the output.
     */
    public int version = 1;
    public String definitionId = "";
    public String visualItemId = "minecraft:paper";
    /**
     * The {item} and {quantity} placeholders stay as plain text here.
     */
    public String messageFr = "Vous avez trouvé : {item} ×{quantity}";
    public String messageEn = "You found: {item} ×{quantity}";
    public boolean globalDuringAttempt = false;
    public boolean disappearAfterCollect = true;
    public JsonObject eventAction = new JsonObject();

    /**
     * Null data yields all defaults. A value of the wrong type falls back to the default instead
     * of failing, so "version":"abc" gives 1. An event_action that is not an object leaves the
     * empty default.
     */
    public static StructureGroundItemDescriptor from(JsonObject data) {
        StructureGroundItemDescriptor out = new StructureGroundItemDescriptor();
        if (data == null) return out;
        out.version = integer(data, "version", 1);
        out.definitionId = string(data, "definition_id", "");
        out.visualItemId = string(data, "visual_item_id", "minecraft:paper");
        out.messageFr = string(data, "message_fr", out.messageFr);
        out.messageEn = string(data, "message_en", out.messageEn);
        out.globalDuringAttempt = bool(data, "global_during_attempt", false);
        out.disappearAfterCollect = bool(data, "disappear_after_collect", true);
        if (data.has("event_action") && data.get("event_action").isJsonObject()) {
            out.eventAction = data.getAsJsonObject("event_action").deepCopy();
        }
        return out;
    }

    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        out.addProperty("version", 1);
        out.addProperty("definition_id", definitionId);
        out.addProperty("visual_item_id", visualItemId);
        out.addProperty("global_during_attempt", globalDuringAttempt);
        out.addProperty("disappear_after_collect", disappearAfterCollect);
        out.addProperty("message_fr", messageFr);
        out.addProperty("message_en", messageEn);
        // A null eventAction is written as an empty object, so the output always carries an object
        // under this key.
        out.add("event_action", eventAction == null ? new JsonObject() : eventAction.deepCopy());
        return out;
    }

    /**
     * JSON null returns the default. A number is returned as its text.
     */
    private static String string(JsonObject o, String k, String d) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : d; }
        catch (Exception ignored) { return d; }
    }
    private static int integer(JsonObject o, String k, int d) {
        try { return o.has(k) ? o.get(k).getAsInt() : d; }
        catch (Exception ignored) { return d; }
    }
    private static boolean bool(JsonObject o, String k, boolean d) {
        try { return o.has(k) ? o.get(k).getAsBoolean() : d; }
        catch (Exception ignored) { return d; }
    }
}
