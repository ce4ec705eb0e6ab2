// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_897 stands in for an entity renderer; it keeps the text renderer labels are drawn with.
package net.minecraft;

public abstract class class_897<T> {
    private final class_327 textRenderer;

    protected class_897(class_327 textRenderer) {
        this.textRenderer = textRenderer;
    }

    public class_327 method_3932() {
        return textRenderer;
    }

    public boolean shouldRender(T entity, class_4604 frustum, double x, double y, double z) {
        // Always true here; the game's renderer skips entities outside the frustum.
        return true;
    }

    protected void renderLabelIfPresent(T entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers,
                                        int light, float tickDelta) {
    }
}
