/*
 * Holds pure text rules for the crate reward editor. One rule tells whether a reward id names a
 * crate key, and the other maps a raw server error to a localized message. Both treat null input
 * as an empty string, so neither throws on missing input.
 */
package net.velneza.pokevent;

import java.util.Locale;

/** Règles pures de l'éditeur de caisse, sans dépendance rendu/réseau. */
public final class CrateRewardEditorPolicy {
    private CrateRewardEditorPolicy() {}

    /**
     * Trims and lowercases with the root locale before matching, so " Item:Crate_Key_x" counts as
     * a key id. A null or blank id matches none of the three prefixes.
     */
    public static boolean isKeyRewardId(String itemId) {
        String value = itemId == null ? "" : itemId.trim().toLowerCase(Locale.ROOT);
        return value.startsWith("case_key:")
                || value.startsWith("crate_key_")
                || value.startsWith("item:crate_key_");
    }

    /**
     * Codes are found by substring and checked in a fixed order, so text containing both
     * CRATE_EMPTY_POOL and CRATE_INVALID_WEIGHT yields the empty-pool message. Unknown text comes
     * back unchanged, and null comes back as an empty string.
     */
    public static String error(String raw, boolean english) {
        String value = raw == null ? "" : raw;
        if (value.contains("CRATE_EMPTY_POOL"))
            return english ? "A crate must keep at least one reward."
                           : "Une caisse doit conserver au moins une récompense.";
        if (value.contains("ASTRAL_REWARD_SOURCE_FORBIDDEN"))
            return english ? "This reward is forbidden in this crate."
                           : "Cette récompense est interdite dans cette caisse.";
        if (value.contains("CRATE_INVALID_WEIGHT"))
            return english ? "The configured weight is invalid." : "Le poids configuré est invalide.";
        if (value.contains("CRATE_REWARD_NOT_FOUND"))
            return english ? "This reward changed or was already deleted. Refresh the pool."
                           : "Cette récompense a changé ou est déjà supprimée. Actualisez le pool.";
        return value;
    }
}
