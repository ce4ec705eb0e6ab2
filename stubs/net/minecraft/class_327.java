// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_327 stands in for TextRenderer: measures, trims and wraps strings with a fixed width of
// 6 px a character (formatting codes take none) and 9 px a line; drawing itself does nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

public class class_327 {
    public static final int CHAR_WIDTH = 6;
    public final int field_2000 = 9;
    public final int field_1811 = 9;
    public final int field_22788 = 9;

    public int method_1727(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (!Character.isLowSurrogate(text.charAt(i))) width += CHAR_WIDTH;
        }
        return width;
    }

    public int method_27525(class_2561 text) {
        return text == null ? 0 : method_1727(text.getString());
    }

    public int method_30880(class_5481 text) {
        return method_1727(class_332.standinString(text));
    }

    /** The longest start of the string that fits in the width. */
    public String method_27523(String text, int width) {
        int used = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (Character.isLowSurrogate(text.charAt(i))) continue;
            if (used + CHAR_WIDTH > width) return text.substring(0, i);
            used += CHAR_WIDTH;
        }
        return text;
    }

    /** Breaks the text into lines that fit in the width, at spaces where it can and at newlines. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        // Styles are dropped here, since each line is plain text, whereas Minecraft's wrapped
        // lines keep the text's styles.
        for (String line : wrap(text.getString(), width)) lines.add(class_2561.method_43470(line).method_30937());
        return lines;
    }

    public int method_44378(class_2561 text, int width) {
        return field_2000 * wrap(text.getString(), width).size();
    }

    private List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (method_1727(rest) > width) {
                String fit = method_27523(rest, width);
                int space = fit.lastIndexOf(' ');
                int cut = space > 0 ? space : Math.max(1, fit.length());
                lines.add(rest.substring(0, cut));
                rest = rest.substring(space > 0 ? cut + 1 : cut);
            }
            lines.add(rest);
        }
        return lines;
    }

    public int method_30882(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        // The shadow flag is ignored here, whereas Minecraft's end x is one more when drawn with a
        // shadow.
        return (int) x + method_1727(text);
    }

    public int method_30882(class_2561 text, float x, float y, int color, boolean shadow, Matrix4f matrix, class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        return (int) x + method_27525(text);
    }

    public int method_30882(class_5481 text, float x, float y, int color, boolean shadow, Matrix4f matrix, class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        return (int) x + method_30880(text);
    }

    public enum class_6415 {
        field_33993,
        field_33994
    }
}
