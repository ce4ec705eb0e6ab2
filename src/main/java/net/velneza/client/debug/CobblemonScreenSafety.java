/*
 * Classifies menu handlers, class names and block ids as Cobblemon storage or cooking-pot related,
 * and bounds observed slot counts. Class names are matched by case-insensitive substrings and
 * block ids by exact strings. The handler checks reduce to the class-name checks on the handler's
 * runtime class. The "sensitive" checks are the OR of the storage and cooking-pot results.
 */
package net.velneza.client.debug;

import java.util.Locale;

import net.minecraft.class_1703;

public final class CobblemonScreenSafety {
    /**
     * Inclusive upper bound used by sizeAllowed.
     */
    public static final int MAX_OBSERVED_SLOTS = 512;
    private CobblemonScreenSafety() {}

    public static boolean isPokemonStorageHandler(class_1703 handler) {
        return handler != null && isPokemonStorageClassName(handler.getClass().getName());
    }

    public static boolean isPokemonStorageClassName(String raw) {
        // String.valueOf turns null into "null", which lacks "cobblemon", so null input yields
        // false; Locale.ROOT keeps lowercasing the same under any default locale.
        String name = String.valueOf(raw).toLowerCase(Locale.ROOT);
        if (!name.contains("cobblemon")) return false;
        // Any name containing both "cobblemon" and "pc" passes, so the longer "pcstorage" test can
        // only match names the "pc" test already matched.
        return name.contains("pc")
            || name.contains("pokemonstorage")
            || name.contains("pokemon_storage")
            || name.contains("pcstorage")
            || name.contains("storagehandler")
            || name.contains("storage_handler");
    }

    public static boolean isCookingPotHandler(class_1703 handler) {
        return handler != null && isCookingPotClassName(handler.getClass().getName());
    }

    public static boolean isCookingPotClassName(String raw) {
        String name = String.valueOf(raw).toLowerCase(Locale.ROOT);
        return name.contains("cobblemon")
            && (name.contains("cookingpot") || name.contains("cooking_pot"));
    }

    public static boolean isCookingPotBlockId(String raw) {
        // Trimming and lowercasing means " Cobblemon:Cooking_Pot " matches; any other namespace or
        // spelling is rejected.
        String id = String.valueOf(raw).trim().toLowerCase(Locale.ROOT);
        return id.equals("cobblemon:cooking_pot") || id.equals("cobblemon:cookingpot");
    }

    public static boolean isSensitiveCobblemonHandler(class_1703 handler) {
        return isPokemonStorageHandler(handler) || isCookingPotHandler(handler);
    }

    public static boolean isSensitiveCobblemonClassName(String raw) {
        return isPokemonStorageClassName(raw) || isCookingPotClassName(raw);
    }

    public static boolean sizeAllowed(int slots) {
        // Negative counts and counts above 512 fail; 0 and 512 both pass.
        return slots >= 0 && slots <= MAX_OBSERVED_SLOTS;
    }
}
