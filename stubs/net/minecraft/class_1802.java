// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1802 stands in for Items: the item kinds the mod names, registered in the item registry
// under their ids (an id written item_<n> stands for a kind the mod only names by its field).
package net.minecraft;

public final class class_1802 {
    /**
     * A plain item here, not a block item as in Minecraft, so a check for class_1747 fails; the
     * same holds for the chest, stone, both doors, the cauldron and the player head.
     */
    public static final class_1792 field_8077 = register("barrier", new class_1792());
    public static final class_1792 field_8102 = register("bow", new class_1753());
    public static final class_1792 field_8106 = register("chest", new class_1792());
    public static final class_1792 field_8131 = register("item_8131", new class_1792());
    public static final class_1792 field_8143 = register("item_8143", new class_1792());
    public static final class_1792 field_8144 = register("music_disc_13", new class_1792());
    public static final class_1792 field_8153 = register("feather", new class_1792());
    public static final class_1792 field_8162 = register("air", new class_1792());
    public static final class_1792 field_8204 = register("item_8204", new class_1792());
    public static final class_1792 field_8230 = register("item_8230", new class_1792());
    public static final class_1792 field_8251 = register("compass", new class_1792());
    public static final class_1792 field_8255 = register("shield", new class_1819());
    public static final class_1792 field_8330 = register("item_8330", new class_1792());
    public static final class_1792 field_8335 = register("item_8335", new class_1810());
    /**
     * Plain items here, while Minecraft gives the written book, writable book, book, compass,
     * glass bottle and ender pearl their own item classes, whose behaviour these lack.
     */
    public static final class_1792 field_8360 = register("written_book", new class_1792());
    public static final class_1792 field_8366 = register("item_8366", new class_1792());
    public static final class_1792 field_8370 = register("item_8370", new class_1792());
    public static final class_1792 field_8371 = register("iron_sword", new class_1829());
    public static final class_1792 field_8377 = register("item_8377", new class_1792());
    public static final class_1792 field_8403 = register("item_8403", new class_1792());
    public static final class_1792 field_8407 = register("paper", new class_1792());
    public static final class_1792 field_8449 = register("item_8449", new class_1792());
    public static final class_1792 field_8469 = register("glass_bottle", new class_1792());
    public static final class_1792 field_8529 = register("book", new class_1792());
    public static final class_1792 field_8537 = register("item_8537", new class_1792());
    public static final class_1792 field_8565 = register("item_8565", new class_1792());
    public static final class_1792 field_8575 = register("player_head", new class_1792());
    public static final class_1792 field_8592 = register("item_8592", new class_1792());
    public static final class_1792 field_8594 = register("iron_door", new class_1792());
    public static final class_1792 field_8600 = register("stick", new class_1792());
    public static final class_1792 field_8619 = register("item_8619", new class_1792());
    public static final class_1792 field_8620 = register("iron_ingot", new class_1792());
    public static final class_1792 field_8626 = register("item_8626", new class_1792());
    public static final class_1792 field_8634 = register("ender_pearl", new class_1792());
    public static final class_1792 field_8638 = register("cauldron", new class_1792());
    public static final class_1792 field_8643 = register("item_8643", new class_1792());
    public static final class_1792 field_8647 = register("item_8647", new class_1792());
    public static final class_1792 field_8674 = register("writable_book", new class_1792());
    public static final class_1792 field_8687 = register("emerald", new class_1792());
    public static final class_1792 field_8691 = register("oak_door", new class_1792());
    public static final class_1792 field_8695 = register("gold_ingot", new class_1792());
    public static final class_1792 field_8721 = register("item_8721", new class_1792());
    public static final class_1792 field_8725 = register("item_8725", new class_1792());
    public static final class_1792 field_8780 = register("item_8780", new class_1792());
    public static final class_1792 field_8781 = register("item_8781", new class_1792());
    public static final class_1792 field_8788 = register("item_8788", new class_1792());
    public static final class_1792 field_8814 = register("item_8814", new class_1792());
    public static final class_1792 field_8833 = register("elytra", new class_1792());
    public static final class_1792 field_8857 = register("item_8857", new class_1792());
    public static final class_1792 field_8864 = register("item_8864", new class_1792());
    public static final class_1792 field_8866 = register("item_8866", new class_1792());
    public static final class_1792 field_8892 = register("item_8892", new class_1792());
    public static final class_1792 field_16315 = register("item_16315", new class_1792());
    public static final class_1792 field_20389 = register("item_20389", new class_1792());
    public static final class_1792 field_20391 = register("stone", new class_1792());
    public static final class_1792 field_20417 = register("item_20417", new class_1792());
    public static final class_1792 field_22022 = register("netherite_sword", new class_1829());
    public static final class_1792 field_22024 = register("item_22024", new class_1792());
    public static final class_1792 field_27063 = register("item_27063", new class_1792());
    public static final class_1792 field_33400 = register("item_33400", new class_1792());
    public static final class_1792 field_39057 = register("goat_horn", new class_7430());
    // The Academy mod's items, which the mod names by id.
    public static final class_1792 standinAcademyCard = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("academy", "card"), new abeshutt.staracademy.item.CardItem());
    public static final class_1792 standinAcademyBoosterPack = class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("academy", "booster_pack"), new class_1792());

    static {
        // The game's items the mod names only by id (the Poison trial's quest items).
        for (String path : new String[] {"music_disc_11", "rotten_flesh", "wither_rose", "warped_fungus", "lantern"}) {
            register(path, new class_1792());
        }
    }

    private class_1802() {
    }

    private static class_1792 register(String path, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(path), item);
    }
}
