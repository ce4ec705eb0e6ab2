/*
 * Builds and normalizes the authored zone-trigger configuration kept on a quest step. from() first
 * tries the step's zoneTriggerV2 JSON; when that is absent, unparsable, of another version or
 * lacks geometry, fromLegacy() projects the step's older parsed-zone fields into the same shape.
 * Geometry holds a box or a cylinder, with "*" marking an open Y bound. Entry and exit actions are
 * ordered lists whose order fields normalizeOrder renumbers to 0..n-1 before they are returned or
 * serialized. Gson is used in both directions, so JSON names come from the fields and their
 * SerializedName annotations.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Versioned universal authored EventZone configuration stored on an existing EVENT_ZONE step. */
public final class StructureUniversalZoneConfig {
    /**
     * from() accepts a stored payload only when its version equals this exact value; any other
     * version, higher or lower, falls back to the legacy projection.
     */
    public static final int VERSION = 2;
    /**
     * Type names a config action can carry; fromLegacy only ever produces SHOW_TITLE,
     * SHOW_MESSAGE, OPEN_DIALOGUE, PLAY_SOUND, PLAY_MUSIC, OPEN_RECEPTION, TOGGLE_COMPONENT_GROUP
     * and COMPLETE_STEP.
     */
    public static final List<String> ACTION_TYPES = List.of("SHOW_TITLE","SHOW_MESSAGE","OPEN_DIALOGUE","PLAY_SOUND","PLAY_MUSIC","PLAY_CINEMATIC","OPEN_RECEPTION","DOOR_CODE","CAMERA_SHAKE","TOGGLE_COMPONENT_GROUP","SET_VARIABLE","INCREMENT_COUNTER","COMPLETE_STEP","CUSTOM","CONDITION");

    public int version = VERSION;
    public Geometry geometry = new Geometry();
    /**
     * fromLegacy sets ON_EACH_ENTRY for a repeatable legacy zone and keeps ONCE_PER_CONTEXT
     * otherwise.
     */
    @SerializedName("repeat_policy") public String repeatPolicy = "ONCE_PER_CONTEXT";
    public int priority = 0;
    public List<Action> actions = new ArrayList<>();
    @SerializedName("exit_actions") public List<Action> exitActions = new ArrayList<>();
    /**
     * Holds the step's completionCondition text at projection time, or empty when it was null.
     */
    @SerializedName("legacy_projection") public String legacyProjection = "";

    /**
     * Only the fields of the current kind are filled by fromLegacy: x1/z1/x2/z2 for BOX,
     * cx/cz/radius for CYLINDER.
     */
    public static final class Geometry {
        public String kind = "BOX";
        public double x1, z1, x2, z2;
        /**
         * Either the string "*" for an unbounded side or a number, which is why the type is
         * Object.
         */
        public Object y1 = "*", y2 = "*";
        public double cx, cz;
        public double radius = 1.0;
        /**
         * Boxed so it can be left unset as null instead of defaulting to zero.
         */
        public Double height;
    }

    public static final class Action {
        /**
         * New ids are "action_" plus the first eight characters of a random UUID; Gson overwrites
         * it with the stored id when deserializing.
         */
        public String id = "action_" + UUID.randomUUID().toString().substring(0, 8);
        public String type = "SHOW_MESSAGE";
        public boolean enabled = true;
        /**
         * Position within its list; add() sets it to the list size and normalizeOrder rewrites it
         * to the index.
         */
        public int order = 0;
        public JsonObject config = new JsonObject();
        public JsonObject condition;

        /**
         * Deep copy through a Gson tree round trip, so config and condition objects are not shared
         * with the original and the stored id is kept rather than regenerated.
         */
        public Action copy() {
            return ArenaJson.GSON.fromJson(ArenaJson.GSON.toJsonTree(this), Action.class);
        }
    }

    /**
     * A null step yields a default config with an empty BOX geometry and no actions.
     */
    public static StructureUniversalZoneConfig from(ArenaQuestStep step) {
        if (step == null) return new StructureUniversalZoneConfig();
        if (step.zoneTriggerV2 != null) {
            // Any runtime failure while parsing, including malformed JSON, is swallowed so the
            // legacy path still runs.
            try {
                StructureUniversalZoneConfig parsed = ArenaJson.GSON.fromJson(step.zoneTriggerV2, StructureUniversalZoneConfig.class);
                if (parsed != null && parsed.version == VERSION && parsed.geometry != null) {
                    // Payloads that omit the action arrays would otherwise leave null lists that
                    // normalizeOrder and add() dereference.
                    if (parsed.actions == null) parsed.actions = new ArrayList<>();
                    if (parsed.exitActions == null) parsed.exitActions = new ArrayList<>();
                    parsed.normalizeOrder();
                    return parsed;
                }
            } catch (RuntimeException ignored) {}
        }
        return fromLegacy(step);
    }

    /**
     * Actions are appended in a fixed order: a zone with a title, music and action type "sound"
     * yields SHOW_TITLE at order 0, PLAY_MUSIC at 1 and PLAY_SOUND at 2.
     */
    public static StructureUniversalZoneConfig fromLegacy(ArenaQuestStep step) {
        StructureUniversalZoneConfig config = new StructureUniversalZoneConfig();
        if (step == null) return config;
        config.legacyProjection = step.completionCondition == null ? "" : step.completionCondition;
        ArenaQuestStep source = step;
        // When a V2 payload is present, only the type, completion condition and event texts are
        // copied into a fresh step, so the parsed zone comes from those fields alone and not from
        // the rest of the original step.
        if (step.zoneTriggerV2 != null) {
            source = new ArenaQuestStep();
            source.type = "EVENT_ZONE";
            source.completionCondition = step.completionCondition;
            source.eventTextEn = step.eventTextEn;
            source.eventTitleEn = step.eventTitleEn;
        }
        ArenaQuestStep.ParsedZone pz = source.getParsedZone();
        // With no parsed legacy zone, everything except legacyProjection keeps its defaults.
        if (pz == null) return config;
        config.repeatPolicy = pz.repeatable ? "ON_EACH_ENTRY" : "ONCE_PER_CONTEXT";
        config.priority = pz.priority;
        if (pz.isBox) {
            config.geometry.kind = "BOX";
            config.geometry.x1 = pz.x1; config.geometry.z1 = pz.z1; config.geometry.x2 = pz.x2; config.geometry.z2 = pz.z2;
            // A wildcard bound is stored as "*"; otherwise the numeric value is boxed into the
            // Object field.
            config.geometry.y1 = pz.y1IsWildcard ? "*" : pz.y1Val;
            config.geometry.y2 = pz.y2IsWildcard ? "*" : pz.y2Val;
        } else {
            config.geometry.kind = "CYLINDER";
            config.geometry.cx = pz.cx; config.geometry.cz = pz.cz; config.geometry.radius = pz.radius;
            config.geometry.y1 = pz.yminIsWildcard ? "*" : pz.yminVal;
            config.geometry.y2 = pz.ymaxIsWildcard ? "*" : pz.ymaxVal;
        }
        config.geometry.height = pz.heightVal;
        // A legacy title becomes its own SHOW_TITLE action, independent of the mapped action type
        // below.
        if (pz.title != null && !pz.title.isBlank()) {
            Action title = config.add("SHOW_TITLE");
            title.config.addProperty("title_fr", pz.title);
            title.config.addProperty("title_en", step.eventTitleEn == null ? "" : step.eventTitleEn);
            title.config.addProperty("title_color", "#ffaa00");
            title.config.addProperty("description_fr", "");
            title.config.addProperty("description_en", "");
            title.config.addProperty("description_color", "#ffff55");
            title.config.addProperty("duration_ticks", 60);
        }
        if (pz.music != null && !pz.music.isBlank()) {
            Action music = config.add("PLAY_MUSIC");
            mediaDefaults(music, pz.music, "TRANSITION");
        }
        // String.valueOf turns a null action type into "null", which matches no case and so adds
        // no action; "custom" is mapped to a plain message.
        String mapped = switch (String.valueOf(pz.actionType).toLowerCase(Locale.ROOT)) {
            case "title" -> "SHOW_TITLE";
            case "message", "custom" -> "SHOW_MESSAGE";
            case "dialogue" -> "OPEN_DIALOGUE";
            case "sound" -> "PLAY_SOUND";
            case "music", "audio" -> "PLAY_MUSIC";
            case "receptionist" -> "OPEN_RECEPTION";
            case "open_door" -> "TOGGLE_COMPONENT_GROUP";
            case "complete_step" -> "COMPLETE_STEP";
            default -> "";
        };
        if (!mapped.isBlank()) {
            Action action = config.add(mapped);
            // A null parameter is written as an empty string, so each property added from it is a
            // string.
            String param = pz.actionParam == null ? "" : pz.actionParam;
            switch (mapped) {
                case "SHOW_MESSAGE" -> { action.config.addProperty("text_fr", param); action.config.addProperty("text_en", step.eventTextEn == null ? "" : step.eventTextEn); action.config.addProperty("color", "#ff55ff"); }
                case "SHOW_TITLE" -> {
                    action.config.addProperty("title_fr", param);
                    action.config.addProperty("title_en", step.eventTextEn == null ? "" : step.eventTextEn);
                    action.config.addProperty("title_color", "#ffaa00");
                    action.config.addProperty("description_fr", "");
                    action.config.addProperty("description_en", "");
                    action.config.addProperty("description_color", "#ffff55");
                    action.config.addProperty("duration_ticks", 60);
                }
                case "OPEN_DIALOGUE" -> {
                    action.config.addProperty("dialogue_id", param);
                    action.config.addProperty("box_style", "DEFAULT");
                    action.config.addProperty("speaker_mode", "BOUND_NPC_3D");
                    action.config.addProperty("speaker_id", "");
                }
                case "PLAY_SOUND" -> mediaDefaults(action, param, "ONE_SHOT");
                case "PLAY_MUSIC" -> mediaDefaults(action, param, "TRANSITION");
                case "OPEN_RECEPTION" -> action.config.addProperty("structure_id", param);
                case "TOGGLE_COMPONENT_GROUP" -> { action.config.addProperty("group_id", param); action.config.addProperty("mode", "OPEN"); }
                case "COMPLETE_STEP" -> action.config.addProperty("step_id", param);
            }
        }
        return config;
    }

    /**
     * Shared defaults for sound and music: volume and pitch 1, radius 32, with the play mode
     * chosen by the caller.
     */
    private static void mediaDefaults(Action action, String ref, String mode) {
        action.config.addProperty("sound_id", ref);
        action.config.addProperty("volume", 1);
        action.config.addProperty("pitch", 1);
        action.config.addProperty("radius", 32);
        action.config.addProperty("play_mode", mode);
    }

    public Action add(String type) { return add(type, actions); }
    /**
     * order is the list size before appending, so a new action lands after the existing ones; a
     * list of three gives the new action order 3.
     */
    public Action add(String type, List<Action> target) { Action a = new Action(); a.type = type; a.order = target.size(); target.add(a); return a; }
    public void normalizeOrder() { normalizeOrder(actions); normalizeOrder(exitActions); }
    /**
     * Stable sort then renumbering in place: orders 5, 2, 2 become 0, 1, 2, with the two tied
     * actions keeping their list order.
     */
    public static void normalizeOrder(List<Action> values) { values.sort(Comparator.comparingInt(a -> a.order)); for (int i = 0; i < values.size(); i++) values.get(i).order = i; }
    /**
     * Renumbers this instance's lists before serializing, so calling it also changes the object
     * itself.
     */
    public JsonObject toJson() { normalizeOrder(); return ArenaJson.GSON.toJsonTree(this).getAsJsonObject(); }
}
