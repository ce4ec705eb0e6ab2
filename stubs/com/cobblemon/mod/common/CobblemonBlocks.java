// Stands in for Cobblemon's blocks (Cobblemon can't be had here): the tumblestone cluster a player harvests,
// registered under Cobblemon's namespace as Cobblemon does at game start; the stand-in registers it when first used.
package com.cobblemon.mod.common;

import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

public final class CobblemonBlocks {
    public static final class_2248 TUMBLESTONE_CLUSTER = class_2378.method_10230(class_7923.field_41175,
            class_2960.method_60655("cobblemon", "tumblestone_cluster"), new class_2248(class_4970.class_2251.method_9637()));

    private CobblemonBlocks() {
    }
}
