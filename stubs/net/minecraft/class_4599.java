// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4599 stands in for BufferBuilderStorage: the vertex consumer providers of the renderer.
package net.minecraft;

public class class_4599 {
    private final class_4597.class_4598 entityVertexConsumers = new class_4597.class_4598();
    private final class_4618 outlineVertexConsumers = new class_4618(entityVertexConsumers);

    public class_4597.class_4598 method_23000() {
        return entityVertexConsumers;
    }

    public class_4618 method_23003() {
        return outlineVertexConsumers;
    }
}
