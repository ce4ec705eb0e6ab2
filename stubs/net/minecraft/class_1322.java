// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1322 stands in for EntityAttributeModifier: an id, an amount and how it applies.
package net.minecraft;

public record class_1322(class_2960 comp_2447, double comp_2449, class_1323 comp_2450) {
    /** Stands in for EntityAttributeModifier.Operation. */
    public enum class_1323 {
        field_6328, field_6330, field_6331
    }
}
