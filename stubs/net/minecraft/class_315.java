// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_315 stands in for GameOptions: the vanilla key bindings, language, resource pack lists,
// sound volumes and view settings, kept in memory (write() saves nothing).
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_315 {
    public final class_304 field_1894 = new class_304("key.forward", 87, "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", 65, "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", 83, "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", 68, "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", 32, "key.categories.movement");
    public final class_304 field_1832 = new class_304("key.sneak", 340, "key.categories.movement");
    public final class_304 field_1867 = new class_304("key.sprint", 341, "key.categories.movement");
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, "key.categories.gameplay");
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay");
    public final class_304 field_1831 = new class_304("key.swapOffhand", 70, "key.categories.inventory");
    public final class_304 field_1890 = new class_304("key.chat", 84, "key.categories.multiplayer");
    public final class_304 field_1845 = new class_304("key.command", 47, "key.categories.multiplayer");
    /**
     * Only these twelve here, whereas Minecraft's list holds every vanilla binding.
     */
    public class_304[] field_1839 = {field_1894, field_1913, field_1881, field_1849, field_1903, field_1832, field_1867,
            field_1886, field_1904, field_1831, field_1890, field_1845};
    public boolean field_1842;
    public String field_1883 = "en_us";
    public List<String> field_1887 = new ArrayList<>();
    public List<String> field_1846 = new ArrayList<>();
    private final Map<class_3419, class_7172<Double>> soundVolumes = new HashMap<>();
    private final class_7172<Double> distortionEffectScale = new class_7172<>(1.0);
    private class_5498 perspective = class_5498.field_26664;

    public class_7172<Double> method_45578(class_3419 category) {
        return soundVolumes.computeIfAbsent(category, c -> new class_7172<>(1.0));
    }

    public float method_1630(class_3419 category) {
        return method_45578(category).method_41753().floatValue();
    }

    public class_7172<Double> method_42453() {
        return distortionEffectScale;
    }

    /** The chat-only text background: other texts get the fallback opacity. */
    public float method_19343(float fallback) {
        return fallback;
    }

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }

    /** Saves the options: nothing is written here. */
    public void method_1640() {
    }
}
