// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1921 stands in for a render layer: the kind of drawing (named here after the factory that
// made it) and the texture it draws with, if any. Layers of the same kind and texture are equal.
package net.minecraft;

import java.util.Objects;

/**
 * Holds only a name and texture, unlike Minecraft's render layers, which also set shader, blending
 * and buffer state.
 */
public class class_1921 {
    private final String name;
    private final class_2960 texture;

    private class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    public static class_1921 method_23572(class_2960 texture) {
        return new class_1921("method_23572", texture);
    }

    public static class_1921 method_23576(class_2960 texture) {
        return new class_1921("method_23576", texture);
    }

    public static class_1921 method_23578(class_2960 texture) {
        return new class_1921("method_23578", texture);
    }

    public static class_1921 method_23580(class_2960 texture) {
        return new class_1921("method_23580", texture);
    }

    public static class_1921 method_23026(class_2960 texture) {
        return new class_1921("method_23026", texture);
    }

    public static class_1921 method_42600(class_2960 texture) {
        return new class_1921("method_42600", texture);
    }

    public static class_1921 method_23594() {
        return new class_1921("method_23594", null);
    }

    public static class_1921 method_51784() {
        return new class_1921("method_51784", null);
    }

    public static class_1921 method_49042() {
        return new class_1921("method_49042", null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1921 l && name.equals(l.name) && Objects.equals(texture, l.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
