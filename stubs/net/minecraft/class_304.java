// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_304 stands in for KeyBinding: a named action bound to a key, that counts its presses.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_304 implements Comparable<class_304> {
    private static final Map<String, class_304> KEYS_BY_ID = new LinkedHashMap<>();
    private static final Map<class_3675.class_306, class_304> KEY_TO_BINDINGS = new HashMap<>();
    private final String translationKey;
    private final String category;
    private final class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.boundKey = type.method_1447(code);
        KEYS_BY_ID.put(translationKey, this);
        KEY_TO_BINDINGS.put(boundKey, this);
    }

    /** One press of the key, as the keyboard would report it. */
    public void standinPress() {
        timesPressed++;
    }

    public static void method_1437() {
        for (class_304 binding : KEYS_BY_ID.values()) {
            binding.pressed = false;
            binding.timesPressed = 0;
        }
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public boolean method_1434() {
        return pressed;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    public String method_1431() {
        return translationKey;
    }

    public String method_1423() {
        return category;
    }

    public String method_1428() {
        return boundKey.method_1441();
    }

    public boolean method_1415() {
        return boundKey.equals(class_3675.field_16237);
    }

    /**
     * The scan code is ignored here, so key code -1 always gives false, whereas Minecraft then
     * matches a scan-code binding by scanCode.
     */
    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode != -1 && boundKey.method_1442() == class_3675.class_307.field_1668 && boundKey.method_1444() == keyCode;
    }

    public class_2561 method_16007() {
        return boundKey.method_27445();
    }

    @Override
    public int compareTo(class_304 other) {
        // Orders by translation key alone here, whereas Minecraft orders by category first, then
        // by translated name.
        return translationKey.compareTo(other.translationKey);
    }
}
