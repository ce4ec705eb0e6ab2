/*
 * Decides, from a Showdown battle request JSON, which team members may be picked as a switch
 * target. isLegalSwitchTarget reads the candidate's condition and asks requiresFaintedTarget
 * whether the active slot is reviving, which turns the rule into fainted members only. Small
 * helpers read fields defensively, so missing or mistyped JSON gives false or an empty string
 * instead of an exception.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Switch-target rules for Showdown battle request JSON.
 */
public final class BattleTeamSelectionPolicy {

    private BattleTeamSelectionPolicy() {
    }

    /** Reads the reviving flag on the currently active slot. */
    public static boolean requiresFaintedTarget(JsonObject request, int activeIndex) {
        JsonObject side = object(request, "side");
        if (side == null || !side.has("pokemon") || !side.get("pokemon").isJsonArray()) {
            return false;
        }
        JsonArray team = side.getAsJsonArray("pokemon");
        // An index outside side.pokemon, or an entry that is not an object, means no reviving
        // requirement.
        if (activeIndex < 0 || activeIndex >= team.size() || !team.get(activeIndex).isJsonObject()) {
            return false;
        }
        return booleanValue(team.get(activeIndex).getAsJsonObject(), "reviving");
    }

    /**
     * Whether a team member may be chosen as switch target. When the active slot
     * is reviving only fainted members are accepted; otherwise the target must be
     * neither active nor fainted.
     */
    public static boolean isLegalSwitchTarget(JsonObject request, int activeIndex, JsonObject pokemon) {
        if (pokemon == null) {
            return false;
        }
        boolean fainted = isFaintedCondition(string(pokemon, "condition"));
        if (requiresFaintedTarget(request, activeIndex)) {
            return fainted;
        }
        return !booleanValue(pokemon, "active") && !fainted;
    }

    /**
     * Trims and lowercases, then matches a bare fnt or a condition ending in " fnt": "0 fnt" and
     * "FNT" count as fainted, while "35/100" and null do not.
     */
    static boolean isFaintedCondition(String condition) {
        String value = String.valueOf(condition == null ? "" : condition)
            .trim()
            .toLowerCase(Locale.ROOT);
        return "fnt".equals(value) || value.endsWith(" fnt");
    }

    private static JsonObject object(JsonObject value, String key) {
        if (value == null || !value.has(key)) {
            return null;
        }
        JsonElement element = value.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static boolean booleanValue(JsonObject value, String key) {
        try {
            // Any exception while reading the value counts as false.
            return value.has(key) && !value.get(key).isJsonNull() && value.get(key).getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String string(JsonObject value, String key) {
        try {
            // A missing or null value gives an empty string, which isFaintedCondition treats as
            // not fainted.
            return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }
}
