// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_293 stands in for a vertex format, and its draw modes.
package net.minecraft;

public class class_293 {
    public enum class_5596 {
        field_27380, field_27382
    }
}
