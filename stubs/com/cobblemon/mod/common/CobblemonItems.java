// Stands in for Cobblemon's items (Cobblemon can't be had here): the Pokédex a player holds, the tumblestone a
// cluster drops and the twisted spoon a trial's quest asks for, registered under Cobblemon's namespace as Cobblemon
// does at game start (the stand-in game loads them as it starts).
package com.cobblemon.mod.common;

import net.minecraft.class_1792;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class CobblemonItems {
    public static final class_1792 POKEDEX_RED =
            class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("cobblemon", "pokedex_red"), new class_1792());
    public static final class_1792 TUMBLESTONE =
            class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("cobblemon", "tumblestone"), new class_1792());
    public static final class_1792 TWISTED_SPOON =
            class_2378.method_10230(class_7923.field_41178, class_2960.method_60655("cobblemon", "twisted_spoon"), new class_1792());

    private CobblemonItems() {
    }
}
