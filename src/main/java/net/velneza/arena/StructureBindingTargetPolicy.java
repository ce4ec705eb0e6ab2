/*
 * Decides whether an edit-mode marker corresponds to a binding. It first checks whether the
 * marker's own interaction_target names the binding id, then compares the marker's identifiers
 * with the id fields of the binding's target. All comparisons go through normalized, so they
 * ignore surrounding whitespace and case.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Matches edit-mode markers against structure binding targets. */
final class StructureBindingTargetPolicy {
    private StructureBindingTargetPolicy() {
    }

    /**
     * Only NPC and WORLD_OBJECT markers can match through target fields; other kinds match only
     * through interaction_target. A blank target_kind is accepted for either kind.
     */
    static boolean targets(StructureEditMode.Marker marker, JsonObject binding) {
        if (marker == null || binding == null) {
            return false;
        }
        Set<String> aliases = aliases(marker);
        String ownBinding = normalized(string(marker.data, "interaction_target"));
        String bindingId = normalized(string(binding, "binding_id"));
        if (!ownBinding.isEmpty() && ownBinding.equals(bindingId)) {
            return true;
        }
        JsonObject target = target(binding);
        String targetKind = normalized(string(binding, "target_kind"));
        if (marker.kind == StructureEditMode.Kind.NPC) {
            return compatible(targetKind, "npc") && (
                    matches(aliases, string(target, "npc_id"))
                    || matches(aliases, string(target, "id"))
                    || matches(aliases, string(binding, "npc_id"))
            );
        }
        if (marker.kind != StructureEditMode.Kind.WORLD_OBJECT) {
            return false;
        }
        return compatible(targetKind, "world_object", "block", "block_entity") && (
                matches(aliases, string(target, "world_object_id"))
                || matches(aliases, string(target, "world_object_key"))
                || matches(aliases, string(target, "custom_block_object_key"))
                || matches(aliases, string(target, "id"))
                || matches(aliases, string(binding, "world_object_id"))
        );
    }

    /**
     * Collects the marker's id and its data's id, object_id and temp_id, normalized and
     * deduplicated. Empty values and "0" are left out, so blank or zero fields in a binding never
     * match.
     */
    private static Set<String> aliases(StructureEditMode.Marker marker) {
        Set<String> values = new LinkedHashSet<>();
        add(values, marker.id);
        add(values, string(marker.data, "id"));
        add(values, string(marker.data, "object_id"));
        add(values, string(marker.data, "temp_id"));
        return values;
    }

    /**
     * Prefers an embedded target object and otherwise parses target_json as a string. A missing,
     * null or malformed target becomes an empty object, and all of its fields read as empty.
     */
    private static JsonObject target(JsonObject binding) {
        try {
            if (binding.has("target") && binding.get("target").isJsonObject()) {
                return binding.getAsJsonObject("target");
            }
            if (binding.has("target_json") && !binding.get("target_json").isJsonNull()) {
                return JsonParser.parseString(binding.get("target_json").getAsString()).getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // Malformed targets fall back to an empty object below.
        }
        return new JsonObject();
    }

    private static boolean matches(Set<String> aliases, String candidate) {
        return aliases.contains(normalized(candidate));
    }

    private static boolean compatible(String targetKind, String... accepted) {
        if (targetKind.isEmpty()) {
            return true;
        }
        for (String value : accepted) {
            if (value.equals(targetKind)) {
                return true;
            }
        }
        return false;
    }

    private static void add(Set<String> values, String value) {
        String normalized = normalized(value);
        if (!normalized.isEmpty() && !"0".equals(normalized)) {
            values.add(normalized);
        }
    }

    /**
     * Trims and lowercases with the root locale, so " Guard_01 " and "guard_01" compare equal
     * whatever the default locale is.
     */
    private static String normalized(String value) {
        return String.valueOf(value == null ? "" : value)
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Also returns empty when the value can't be read as a string, such as a nested object.
     */
    private static String string(JsonObject object, String key) {
        try {
            return object != null && object.has(key) && !object.get(key).isJsonNull()
                    ? object.get(key).getAsString()
                    : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
