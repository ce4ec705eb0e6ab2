/*
 * Turns an observed brewing result into a recipe id by checking ingredient, bottle and result ids
 * against five fixed recipes, and returns empty for anything else.
 */
package net.velneza.client.mastery;

import java.util.Set;

/** Maps Cobblemon brewing-stand ingredient, bottle and result to a recipe id. */
public final class MasteryBrewingRecipes {
    /**
     * Any of these five berries in a medicinal brew bottle yields the super potion recipe.
     */
    private static final Set<String> SUPER_INGREDIENTS = Set.of(
            "cobblemon:figy_berry", "cobblemon:wiki_berry", "cobblemon:aguav_berry",
            "cobblemon:mago_berry", "cobblemon:iapapa_berry");

    private MasteryBrewingRecipes() {}

    public static String recipeId(String ingredient, String bottle, String result) {
        // All three ids must match exactly, namespace included; e.g. sitrus berry with medicinal
        // brew giving a hyper potion returns
        // cobblemon:brewing_stand/hyper_potion_in_brewing_stand.
        if ("cobblemon:oran_berry".equals(ingredient)
                && "cobblemon:medicinal_brew".equals(bottle)
                && "cobblemon:potion".equals(result)) return id("potion");
        if (SUPER_INGREDIENTS.contains(ingredient)
                && "cobblemon:medicinal_brew".equals(bottle)
                && "cobblemon:super_potion".equals(result)) return id("super_potion");
        if ("cobblemon:sitrus_berry".equals(ingredient)
                && "cobblemon:medicinal_brew".equals(bottle)
                && "cobblemon:hyper_potion".equals(result)) return id("hyper_potion");
        // The higher tiers use the previous potion as the bottle: hyper to max, then max to full
        // restore.
        if ("cobblemon:vivichoke".equals(ingredient)
                && "cobblemon:hyper_potion".equals(bottle)
                && "cobblemon:max_potion".equals(result)) return id("max_potion");
        if ("cobblemon:lum_berry".equals(ingredient)
                && "cobblemon:max_potion".equals(bottle)
                && "cobblemon:full_restore".equals(result)) return id("full_restore");
        return "";
    }

    private static String id(String result) {
        return "cobblemon:brewing_stand/" + result + "_in_brewing_stand";
    }
}
