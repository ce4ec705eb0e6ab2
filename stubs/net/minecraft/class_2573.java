// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2573 stands in for BannerBlockEntity: a banner, which may carry a custom name.
package net.minecraft;

public class class_2573 extends class_2586 implements class_1275 {
    private final class_2561 customName;

    /**
     * The name is fixed at construction here, unlike Minecraft's banner entity, which loads it
     * from saved data.
     */
    public class_2573(class_2591<?> type, class_2338 pos, class_2680 state, class_2561 customName) {
        super(type, pos, state);
        this.customName = customName;
    }

    @Override
    public class_2561 method_5797() {
        return customName;
    }
}
