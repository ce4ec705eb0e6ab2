// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_3675 stands in for InputUtil: keys by type and code, their names ("key.keyboard.k", and the game's
// names of the keys that are no character: "key.keyboard.enter", "key.keyboard.left"...), and which keys are
// held down: GLFW's answer on the stand-in game's window when there is one, else the keys the stand-in game set held.
package net.minecraft;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class class_3675 {
    public static final class_306 field_16237 = new class_306("key.keyboard.unknown", class_307.field_1668, -1);
    private static final Set<Integer> held = new HashSet<>();
    /** The game's names of the keys that are no character, with their GLFW codes. */
    private static final Map<String, Integer> NAMED = Map.ofEntries(Map.entry("space", 32), Map.entry("escape", 256),
            Map.entry("enter", 257), Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("insert", 260),
            Map.entry("delete", 261), Map.entry("right", 262), Map.entry("left", 263), Map.entry("down", 264),
            Map.entry("up", 265), Map.entry("page.up", 266), Map.entry("page.down", 267), Map.entry("home", 268),
            Map.entry("end", 269), Map.entry("left.shift", 340), Map.entry("left.control", 341), Map.entry("left.alt", 342));

    /** Holds or releases a key, as the window would report it (when the stand-in game has no window). */
    public static void standinSetHeld(int keyCode, boolean down) {
        if (down) held.add(keyCode);
        else held.remove(keyCode);
    }

    /** Whether the key is down: as GLFW reports it on the stand-in game's window, else as set here. */
    public static boolean method_15987(long window, int keyCode) {
        if (standin.StandInWindow.handle() != 0L) {
            return org.lwjgl.glfw.GLFW.glfwGetKey(window, keyCode) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
        }
        return held.contains(keyCode);
    }

    /** Parses a key name such as key.keyboard.k or key.mouse.left. */
    public static class_306 method_15981(String translationKey) {
        for (class_307 type : class_307.values()) {
            String prefix = type.prefix + ".";
            if (!translationKey.startsWith(prefix)) continue;
            String name = translationKey.substring(prefix.length());
            if (name.equals("unknown")) return field_16237;
            if (type == class_307.field_1672 && name.startsWith("left")) return type.method_1447(0);
            if (type == class_307.field_1672 && name.startsWith("right")) return type.method_1447(1);
            if (type == class_307.field_1672 && name.startsWith("middle")) return type.method_1447(2);
            if (name.length() == 1) return type.method_1447(name.toUpperCase(Locale.ROOT).charAt(0));
            if (type == class_307.field_1668 && NAMED.containsKey(name)) return type.method_1447(NAMED.get(name));
            try {
                return type.method_1447(Integer.parseInt(name));
            } catch (NumberFormatException ignored) {
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + translationKey);
    }

    public enum class_307 {
        field_1668("key.keyboard"),
        field_1672("key.mouse");

        private final String prefix;

        class_307(String prefix) {
            this.prefix = prefix;
        }

        public class_306 method_1447(int code) {
            if (code == -1) return field_16237;
            String name;
            // Only letters, digits and the three mouse buttons get a word as name here; every
            // other code keeps its number, so 257 becomes key.keyboard.257 where Minecraft names
            // it key.keyboard.enter, and a name parsed through NAMED does not come back the same.
            if (this == field_1672) name = code == 0 ? "left" : code == 1 ? "right" : code == 2 ? "middle" : String.valueOf(code + 1);
            else if ((code >= 'A' && code <= 'Z') || (code >= '0' && code <= '9')) name = String.valueOf((char) Character.toLowerCase(code));
            else name = String.valueOf(code);
            return new class_306(prefix + "." + name, this, code);
        }
    }

    public static final class class_306 {
        private final String translationKey;
        private final class_307 type;
        private final int code;

        public class_306(String translationKey, class_307 type, int code) {
            this.translationKey = translationKey;
            this.type = type;
            this.code = code;
        }

        public String method_1441() {
            return translationKey;
        }

        public class_307 method_1442() {
            return type;
        }

        public int method_1444() {
            return code;
        }

        public class_2561 method_27445() {
            // Gives the last part of the key name in capitals as plain text, so key.keyboard.k
            // shows K and key.mouse.left shows LEFT, where Minecraft shows the translated name.
            return class_2561.method_43470(translationKey.substring(translationKey.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof class_306 k && k.type == type && k.code == code;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + code;
        }

        @Override
        public String toString() {
            return translationKey;
        }
    }
}
