// Stand-in for Minecraft's Perspective (the host game, which can't be had here): first person or third person
// from the front.
package net.minecraft;

public enum class_5498 {
    /**
     * Lacks Minecraft's third-person back view.
     */
    field_26664, field_26666;

    public boolean method_31034() {
        return this == field_26664;
    }
}
