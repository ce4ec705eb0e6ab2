/*
 * Decides whether an item type belongs to a workshop tab, matching case-insensitively: fixed names
 * for pokeballs and potions, and any type ending in "_pickaxe" for equipment.
 */
package net.velneza.pokeadventure;

import java.util.Locale;

/** Decides which item types each workshop tab lists. */
public final class PokeAdventureWorkshopPolicy {
    public enum Tab { POKEBALLS, POTIONS, EQUIPMENT }

    private PokeAdventureWorkshopPolicy() {}

    public static boolean contains(Tab tab, String type) {
        // A null type becomes "", which matches no tab.
        String safeType = type == null ? "" : type.toLowerCase(Locale.ROOT);
        return switch (tab) {
            case POKEBALLS -> safeType.equals("pokeball") || safeType.equals("superball")
                    || safeType.equals("hyperball");
            case POTIONS -> safeType.equals("potion") || safeType.equals("super_potion")
                    || safeType.equals("hyper_potion");
            case EQUIPMENT -> safeType.endsWith("_pickaxe");
        };
    }
}
