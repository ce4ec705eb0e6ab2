// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3887 stands in for a feature renderer: an extra layer (hat, wings...) drawn on an entity
// with its renderer's model.
package net.minecraft;

public abstract class class_3887<T, M> {
    private final class_3883<T, M> context;

    public class_3887(class_3883<T, M> context) {
        this.context = context;
    }

    public M method_17165() {
        return context.method_4038();
    }

    public abstract void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, T entity, float limbAngle,
                                     float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch);
}
