/*
 * Records which arena structure, dimension and instance were selected at one moment, and later
 * reports whether the current selection still matches by naming the first field that differs.
 * Strings are trimmed and lower-cased before comparison. A current instance type or number
 * overrides the arena's own when present, and the arena's values are used otherwise.
 */
package net.velneza.arena;

import java.util.Locale;
import java.util.Objects;

/** Identity rules comparing a captured arena selection with the current one. */
public final class ArenaSelectionContext {
    private ArenaSelectionContext() {}

    public record Snapshot(String structureId, String dimension, String instanceType, Integer instanceNumber) {}

    /**
     * A null arena gives an empty structure id and no fallback instance. A current type that
     * normalizes to blank falls back to the arena's type.
     */
    public static Snapshot capture(ArenaDefinition arena, String dimension, String currentType, Integer currentNumber) {
        String selectedType = arena == null ? "" : arena.instanceType;
        Integer selectedNumber = arena == null ? null : arena.instanceNumber;
        String type = normalizeInstanceType(currentType);
        return new Snapshot(
            arena == null ? "" : normalizeStructureId(arena.canonicalId()),
            normalizeDimension(dimension),
            type.isBlank() ? normalizeInstanceType(selectedType) : type,
            currentNumber != null ? currentNumber : selectedNumber
        );
    }

    /** Returns an empty reason when the snapshot still matches, otherwise the kind of change. */
    public static String mismatch(Snapshot expected, ArenaDefinition selected,
                                  String currentDimension, String currentType, Integer currentNumber) {
        // Checks run in the order structure, dimension, instance, so a null snapshot or null
        // selection always reports structure_changed.
        if (expected == null || selected == null
            || !expected.structureId().equals(normalizeStructureId(selected.canonicalId()))) return "structure_changed";
        if (!expected.dimension().equals(normalizeDimension(currentDimension))) return "dimension_changed";

        String type = normalizeInstanceType(currentType);
        if (type.isBlank()) type = normalizeInstanceType(selected.instanceType);
        Integer number = currentNumber != null ? currentNumber : selected.instanceNumber;
        return expected.instanceType().equals(type) && Objects.equals(expected.instanceNumber(), number)
            ? ""
            : "instance_changed";
    }

    public static String normalizeStructureId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public static String normalizeDimension(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public static String normalizeInstanceType(String value) {
        if (value == null) return "";
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        // The literal words null and unknown count as no type, so " Unknown " and a missing type
        // compare equal.
        return normalized.equals("null") || normalized.equals("unknown") ? "" : normalized;
    }
}
