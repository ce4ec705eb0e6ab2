// Stands in for the Academy mod's card rarities (Cobblemon Academy, which can't be had here): the rarities the CardDex
// names, with their lower-case id.
package abeshutt.staracademy.item.data.card;

import java.util.Locale;

public enum CardRarity {
    COMMON, UNCOMMON, RARE, EPIC, LEGENDARY;

    public String getId() {
        return name().toLowerCase(Locale.ROOT);
    }
}
