/*
 * Reads a trigger config from JSON text with Gson and keeps it only when its version, action type
 * and completion policy are known. parse returns null for anything else, and string and number
 * read keys of the action payload with fallbacks.
 */
package net.velneza.arena;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Set;

/** Trigger definition parsed from JSON: action type, completion policy and action payload. */
public final class StructureTriggerConfig {
    private static final Gson GSON = new Gson();
    private static final Set<String> ACTIONS = Set.of("SHOW_MESSAGE","OPEN_DIALOGUE","SHOW_TITLE","CAMERA_SHAKE","PLAY_SOUND","PLAY_MUSIC","PLAY_CINEMATIC","TOGGLE_COMPONENT_GROUP","SET_VARIABLE","INCREMENT_COUNTER","COMPLETE_STEP");
    private static final Set<String> POLICIES = Set.of("IMMEDIATE","AFTER_ACTION","AFTER_DELAY");

    /**
     * Gson builds the object through the implicit no-argument constructor, so these defaults stay
     * when the JSON omits a key; a JSON without "version" counts as version 2.
     */
    public int version = 2;
    public String action_type = "SHOW_MESSAGE";
    public String completion_policy = "IMMEDIATE";
    public double delay_seconds = 0;
    public JsonObject action = new JsonObject();

    public static StructureTriggerConfig parse(String raw) {
        if (raw == null || !raw.trim().startsWith("{")) return null;
        // Text that doesn't start with "{" after trimming, malformed JSON and invalid settings all
        // give null, never an exception.
        try { StructureTriggerConfig c = GSON.fromJson(raw, StructureTriggerConfig.class); return c != null && c.version == 2 && c.valid() ? c : null; }
        catch (Exception ignored) { return null; }
    }

    public boolean valid() {
        // valid() rewrites both fields in place, e.g. " play_sound " becomes "PLAY_SOUND"; a null
        // action_type becomes "NULL" and fails the check.
        action_type = String.valueOf(action_type).trim().toUpperCase(Locale.ROOT);
        completion_policy = String.valueOf(completion_policy).trim().toUpperCase(Locale.ROOT);
        // The delay is checked only for AFTER_DELAY, where it must be finite and within 0.1 to
        // 3600 seconds inclusive.
        return ACTIONS.contains(action_type) && POLICIES.contains(completion_policy) && action != null
                && (!"AFTER_DELAY".equals(completion_policy)
                || (Double.isFinite(delay_seconds) && delay_seconds >= 0.1 && delay_seconds <= 3600));
    }
    /**
     * A missing key or a JSON null gives an empty string.
     */
    public String string(String key) { return action.has(key) && !action.get(key).isJsonNull() ? action.get(key).getAsString() : ""; }
    /**
     * A missing key, or a value that can't be read as a number, gives the fallback.
     */
    public double number(String key, double fallback) { try { return action.has(key) ? action.get(key).getAsDouble() : fallback; } catch (Exception ignored) { return fallback; } }
}
