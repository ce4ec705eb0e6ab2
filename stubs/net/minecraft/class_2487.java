// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2487 stands in for NbtCompound: named NBT values (numbers, strings, lists, compounds),
// printed as SNBT. Missing or mistyped values read as 0, "" or an empty compound.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_2487 implements class_2520 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public byte method_10711() {
        return 10;
    }

    static byte typeOf(Object v) {
        // A Boolean is accepted and typed as a byte; Minecraft's compound has no boolean values
        // and stores them as bytes.
        if (v instanceof Byte || v instanceof Boolean) return 1;
        if (v instanceof Short) return 2;
        if (v instanceof Integer) return 3;
        if (v instanceof Long) return 4;
        if (v instanceof Float) return 5;
        if (v instanceof Double) return 6;
        if (v instanceof String) return 8;
        if (v instanceof List) return 9;
        if (v instanceof class_2487) return 10;
        return 0;
    }

    /** Puts a raw value (a boxed number, a string, a list or a compound). */
    public void standinPut(String key, Object value) {
        values.put(key, value);
    }

    public Object standinGet(String key) {
        return values.get(key);
    }

    public Set<String> method_10541() {
        return values.keySet();
    }

    public boolean method_10545(String key) {
        return values.containsKey(key);
    }

    public boolean method_10573(String key, int type) {
        byte t = typeOf(values.get(key));
        return t == type || (type == 99 && t >= 1 && t <= 6);
    }

    public boolean method_33133() {
        return values.isEmpty();
    }

    private Number number(String key) {
        return values.get(key) instanceof Number n ? n : 0;
    }

    public int method_10550(String key) {
        return number(key).intValue();
    }

    public long method_10537(String key) {
        return number(key).longValue();
    }

    public double method_10574(String key) {
        return number(key).doubleValue();
    }

    public float method_10583(String key) {
        return number(key).floatValue();
    }

    public boolean method_10577(String key) {
        return number(key).byteValue() != 0;
    }

    public String method_10558(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public class_2487 method_10562(String key) {
        return values.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    public void method_10582(String key, String value) {
        values.put(key, value);
    }

    public void method_10569(String key, int value) {
        values.put(key, value);
    }

    /**
     * Returns nothing here, unlike Minecraft's put, which returns the element the key held before.
     */
    public void method_10566(String key, class_2520 value) {
        values.put(key, value);
    }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        for (Map.Entry<String, Object> e : values.entrySet()) copy.values.put(e.getKey(), copyValue(e.getValue()));
        return copy;
    }

    private static Object copyValue(Object v) {
        if (v instanceof class_2487 c) return c.method_10553();
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object o : l) out.add(copyValue(o));
            return out;
        }
        return v;
    }

    static String write(Object v) {
        // Always double-quoted here; Minecraft switches to single quotes when the string holds a
        // double quote.
        if (v instanceof String s) return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        if (v instanceof Byte b) return b + "b";
        if (v instanceof Boolean b) return (b ? 1 : 0) + "b";
        if (v instanceof Short s) return s + "s";
        if (v instanceof Long l) return l + "L";
        if (v instanceof Float f) return f + "f";
        if (v instanceof Double d) return d + "d";
        if (v instanceof List<?> l) {
            StringBuilder out = new StringBuilder("[");
            for (Object o : l) out.append(out.length() > 1 ? "," : "").append(write(o));
            return out.append(']').toString();
        }
        return String.valueOf(v);
    }

    /**
     * Letters and digits from any script count as plain here, while Minecraft quotes every key
     * outside ASCII letters, digits and _ - . +.
     */
    private static boolean plainKey(String key) {
        return !key.isEmpty() && key.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+');
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (out.length() > 1) out.append(',');
            out.append(plainKey(e.getKey()) ? e.getKey() : write(e.getKey())).append(':').append(write(e.getValue()));
        }
        return out.append('}').toString();
    }
}
