// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_572 stands in for the biped model: head, hat, body, arms and legs, and the lean.
package net.minecraft;

public class class_572<T> {
    public final class_630 field_3398 = new class_630();
    public final class_630 field_3394 = new class_630();
    public final class_630 field_3391 = new class_630();
    public final class_630 field_3401 = new class_630();
    public final class_630 field_27433 = new class_630();
    public final class_630 field_3392 = new class_630();
    public final class_630 field_3397 = new class_630();
    public float field_3447;

    /**
     * Ignores root, while Minecraft takes each part from its named child.
     */
    public class_572(class_630 root) {
    }
}
