// Stands in for the Academy mod's card data (Cobblemon Academy, which can't be had here): what a card is (its icon,
// rarity and grade), as CardItem keeps it on a stack. The list the constructor takes is
// given empty by its callers and kept nowhere.
package abeshutt.staracademy.item.data.card;

import java.util.List;

public class CardData {
    private final String icon;
    private final CardRarity rarity;
    private final int grade;

    public CardData(String icon, CardRarity rarity, int grade, List<?> extras) {
        this.icon = icon;
        this.rarity = rarity;
        this.grade = grade;
    }

    public String getIcon() {
        return icon;
    }

    public CardRarity getRarity() {
        return rarity;
    }

    public int getGrade() {
        return grade;
    }
}
