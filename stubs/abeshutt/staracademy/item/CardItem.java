// Stands in for the Academy mod's card item (Cobblemon Academy, which can't be had here): the item registered as
// academy:card (see class_1802). A card's data is kept on its stack, in the stack's custom data: of writes it, get
// reads it back.
package abeshutt.staracademy.item;

import abeshutt.staracademy.item.data.card.CardData;
import abeshutt.staracademy.item.data.card.CardRarity;
import java.util.List;
import java.util.Optional;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public class CardItem extends class_1792 {
    private static final String KEY = "academy:card";

    public static class_1799 of(CardData data) {
        class_2487 card = new class_2487();
        card.method_10582("icon", data.getIcon());
        card.method_10582("rarity", data.getRarity().name());
        card.method_10569("grade", data.getGrade());
        class_2487 nbt = new class_2487();
        nbt.method_10566(KEY, card);
        class_1799 stack = new class_1799(class_1802.standinAcademyCard);
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        return stack;
    }

    public static Optional<CardData> get(class_1799 stack) {
        if (stack == null || !(stack.method_7909() instanceof CardItem)) return Optional.empty();
        class_9279 custom = stack.method_57824(class_9334.field_49628);
        if (custom == null || !custom.method_57461().method_10545(KEY)) return Optional.empty();
        class_2487 card = custom.method_57461().method_10562(KEY);
        try {
            return Optional.of(new CardData(card.method_10558("icon"), CardRarity.valueOf(card.method_10558("rarity")),
                    card.method_10550("grade"), List.of()));
        } catch (IllegalArgumentException unknownRarity) {
            return Optional.empty();
        }
    }
}
