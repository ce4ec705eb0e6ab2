// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1007 stands in for the player entity renderer: the context of the player's feature renderers,
// with the player model.
package net.minecraft;

public class class_1007 extends class_897<class_742> implements class_3883<class_742, class_591<class_742>> {
    private final class_591<class_742> model;

    public class_1007(class_327 textRenderer, class_591<class_742> model) {
        super(textRenderer);
        this.model = model;
    }

    @Override
    public class_591<class_742> method_4038() {
        return model;
    }
}
