// Stand-in for blaze3d's RenderSystem (Minecraft's OpenGL state): nothing is drawn here, so the state
// calls do nothing; only the shader colour is kept, because callers read it back.
package com.mojang.blaze3d.systems;

import net.minecraft.class_2960;

import java.util.function.Supplier;

public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};

    private RenderSystem() {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    /**
     * This method and the ones below do nothing, where blaze3d's RenderSystem sets OpenGL shader,
     * texture, blend, depth, cull and scissor state.
     */
    public static void setShader(Supplier<?> shader) {
    }

    public static void setShaderTexture(int unit, class_2960 texture) {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }
}
