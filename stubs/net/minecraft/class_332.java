// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_332 stands in for DrawContext: keeps a matrix stack and the scissor stack and records every
// string drawn (in order) so the stand-in game can print them; fills, textures and items draw nothing.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class class_332 {
    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<String> drawn = new ArrayList<>();

    public class_332(class_310 client) {
        this.client = client;
    }

    /** Every string drawn so far, in order. */
    public List<String> standinDrawnStrings() {
        return drawn;
    }

    /** The characters of an ordered text. */
    static String standinString(class_5481 text) {
        StringBuilder out = new StringBuilder();
        if (text != null) text.accept((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    private int record(class_327 renderer, String text, int x) {
        if (text == null) return x;
        drawn.add(text);
        // The game's text drawing returns one more than this end when a shadow is drawn; here the
        // end is x plus the text width either way, and null text records nothing and returns x.
        return x + renderer.method_1727(text);
    }

    public class_4587 method_51448() {
        return matrices;
    }

    public class_4597.class_4598 method_51450() {
        return client.method_22940().method_23000();
    }

    public int method_51421() {
        return client.method_22683().method_4486();
    }

    public int method_51443() {
        return client.method_22683().method_4502();
    }

    public void method_51452() {
    }

    /**
     * Only the corners are pushed: the game intersects a new area with the one on top and clips
     * drawing to it, while this stub clips nothing, so strings outside the area are still
     * recorded.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    public void method_44380() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public void method_51422(float red, float green, float blue, float alpha) {
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
    }

    public void method_49601(int x, int y, int width, int height, int color) {
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    public void method_25291(class_2960 texture, int x, int y, int z, float u, float v, int width, int height, int textureWidth, int textureHeight) {
    }

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    public void method_51431(class_327 renderer, class_1799 stack, int x, int y) {
    }

    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        return record(renderer, text, x);
    }

    public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return record(renderer, text == null ? null : text.getString(), x);
    }

    public int method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
        return record(renderer, standinString(text), x);
    }

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        return method_51433(renderer, text, x, y, color, true);
    }

    public int method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        return method_51439(renderer, text, x, y, color, true);
    }

    public int method_35720(class_327 renderer, class_5481 text, int x, int y, int color) {
        return method_51430(renderer, text, x, y, color, true);
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_51433(renderer, text, centerX - renderer.method_1727(text) / 2, y, color, true);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_51439(renderer, text, centerX - renderer.method_27525(text) / 2, y, color, true);
    }

    public void method_35719(class_327 renderer, class_5481 text, int centerX, int y, int color) {
        method_51430(renderer, text, centerX - renderer.method_30880(text) / 2, y, color, true);
    }

    public void method_51440(class_327 renderer, class_2561 text, int x, int y, int width, int color) {
        for (class_5481 line : renderer.method_1728(text, width)) {
            method_51430(renderer, line, x, y, color, false);
            y += renderer.field_2000;
        }
    }

    public void method_51438(class_327 renderer, class_2561 text, int x, int y) {
        method_27535(renderer, text, x + 12, y - 12, 0xFFFFFF);
    }

    /**
     * Lines are only recorded; the game also draws the tooltip box and moves it to keep it on
     * screen.
     */
    public void method_51434(class_327 renderer, List<class_2561> lines, int x, int y) {
        for (class_2561 line : lines) {
            method_27535(renderer, line, x + 12, y - 12, 0xFFFFFF);
            y += renderer.field_2000 + 1;
        }
    }
}
