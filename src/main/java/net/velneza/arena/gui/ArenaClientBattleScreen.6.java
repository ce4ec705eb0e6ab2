package net.velneza.arena.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.client.gui.LeagueBattleStartScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.sound.MusicManager;
import net.velneza.sound.SoundManager;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ArenaClientBattleScreen extends class_437 {
    private class_437 parentScreen;
    private boolean battleFinished = false;

    private void playSound(class_3414 event, float volumeFactor) {
        if (event == null) {
            return;
        }
        try {
            // A config volume of 50 with a factor of 0.8 plays at 0.4.
            float volVal = VelneZaConfig.get().masterSoundVolume / 100.0F * volumeFactor;
            VelneZaDiagnostics.info("[VelneZa] Playing combat sound: {}", event.method_14833());
            SoundManager.playAt(
                event.method_14833().toString(),
                volVal,
                "ONE_SHOT",
                0f, 0f,
                0.0, 0.0, 0.0,
                true,
                false,
                "ACTION"
            );
        } catch (Throwable e) {
            VelneZaMod.LOGGER.error("[VelneZa] Error playing combat sound: " + event.method_14833(), e);
        }
    }

    @Override
    public void method_25419() {
        // The result is reported before the screen closes and the parent screen is restored.
        reportPokeAdventureResult();
        super.method_25419();
        if (this.field_22787 != null && this.parentScreen != null) {
            this.field_22787.method_1507(this.parentScreen);
        }
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // Removing the screen by any route stops arena music and battle sounds.
        MusicManager.stopArenaOST();
        LeagueBattleStartScreen.stopBattleSound();
        SoundManager.stopSounds();
    }

    /**
     * Left empty so the default background does not cover the parent screen drawn in render.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        if (this.parentScreen != null) {
            this.parentScreen.method_25394(ctx, mx, my, delta);
        } else {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0D0D11);
        }
        super.method_25394(ctx, mx, my, delta);

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        // The 320x432 chassis is fitted to 360x460 and never enlarged past 1.2x. Example: 720x460
        // gives min(1.2, 2.0, 1.0) = 1.0.
        float scale = Math.min(1.2F, Math.min((float) this.field_22789 / 360.0F, (float) this.field_22790 / 460.0F));

        // Paired with the pop at the end of render; every early exit added between them must also
        // pop.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(cx, cy, 0);
        ctx.method_51448().method_22905(scale, scale, 1);

        int chassisHalfW = 160;
        int chassisHalfH = 216;

        ModernRenderer.drawRoundedRectWithBorder(ctx, -chassisHalfW, -chassisHalfH, chassisHalfW * 2, chassisHalfH * 2, 16, 0xFF3E3E45, 0xFF1B1B1E, 2);

        ctx.method_51452();

        int baseScreenX1 = -128;
        int baseScreenY1 = -196;
        int baseScreenX2 = 128;
        int baseScreenY2 = -4;

        for (int i = 0; i < 5; i++) {
            ctx.method_25294(-chassisHalfW + 10, -145 + i * 8, -chassisHalfW + 12, -141 + i * 8, 0xFF18181D);
            ctx.method_25294(chassisHalfW - 14, -145 + i * 8, chassisHalfW - 12, -141 + i * 8, 0xFF18181D);
        }

        ctx.method_51452();

        ModernRenderer.drawRoundedRectWithBorder(ctx, baseScreenX1 - 2, baseScreenY1 - 2, (baseScreenX2 - baseScreenX1) + 4, (baseScreenY2 - baseScreenY1) + 4, 2, 0xFF000000, 0xFF121215, 2);
        ModernRenderer.drawRoundedRectWithBorder(ctx, baseScreenX1 - 2, 4 - 2, (baseScreenX2 - baseScreenX1) + 4, (196 - 4) + 4, 2, 0xFF000000, 0xFF121215, 2);

        ctx.method_51452();

        // Scissor bounds are worked out by hand from cx, cy and scale, so they must follow any
        // change to the translate, the scale or the base screen coordinates. Example: width 720 at
        // scale 1 gives topX1 = 360 - 128 = 232.
        int topX1 = cx + (int) (baseScreenX1 * scale);
        int topY1 = cy + (int) (baseScreenY1 * scale);
        int topX2 = cx + (int) (baseScreenX2 * scale);
        int topY2 = cy + (int) (baseScreenY2 * scale);

        ctx.method_44379(topX1, topY1, topX2, topY2);
        drawTopScreen(ctx);
        ctx.method_51452();
        ctx.method_44380();

        int botX1 = cx + (int) (baseScreenX1 * scale);
        int botY1 = cy + (int) (4 * scale);
        int botX2 = cx + (int) (baseScreenX2 * scale);
        int botY2 = cy + (int) (196 * scale);

        ctx.method_44379(botX1, botY1, botX2, botY2);
        drawBottomScreen(ctx);
        ctx.method_51452();
        ctx.method_44380();

        drawScreenMasks(ctx);

        ctx.method_51452();

        ModernRenderer.drawRoundedRectWithBorder(ctx, -chassisHalfW + 4, -6, (chassisHalfW * 2) - 8, 12, 4, 0xFF2A2A30, 0xFF18181F, 1);

        int ledColor = battleFinished ? 0xFFFF3B30 : 0xFF34C759;
        ModernRenderer.drawCircle(ctx, 110, 0, 3, ledColor);

        ctx.method_51452();

        ctx.method_51448().method_22909();
    }

    // Draws a sprite cropped to the top screen area, adjusting the texture region to match.
    private void drawClippedSprite(class_332 ctx, class_2960 texture, int x, int y, int width, int height,
                                  int u, int v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        // These bounds must match baseScreenX1/Y1/X2/Y2 of the top screen. A sprite with no
        // positive overlap returns here, so width and height are never zero in the divisions
        // below.
        int intersectLeft = Math.max(x, -128);
        int intersectRight = Math.min(x + width, 128);
        int intersectTop = Math.max(y, -196);
        int intersectBottom = Math.min(y + height, -4);
        if (intersectLeft >= intersectRight || intersectTop >= intersectBottom) {
            return;
        }

        int clippedWidth = intersectRight - intersectLeft;
        int clippedHeight = intersectBottom - intersectTop;
        int cutLeft = intersectLeft - x;
        int cutTop = intersectTop - y;
        // The texture region is cut in proportion to the clipped area. Example: x=-148, width 40,
        // regionWidth 20 gives cutLeft 20, cutU 10, cutWidth 10.
        int cutU = Math.max(0, Math.min(regionWidth, (int) Math.round((double) cutLeft * regionWidth / width)));
        int cutV = Math.max(0, Math.min(regionHeight, (int) Math.round((double) cutTop * regionHeight / height)));
        // Keep at least one texel so a sliver of a sprite still samples something.
        int cutWidth = Math.max(1, Math.min(regionWidth - cutU, (int) Math.round((double) clippedWidth * regionWidth / width)));
        int cutHeight = Math.max(1, Math.min(regionHeight - cutV, (int) Math.round((double) clippedHeight * regionHeight / height)));
        ctx.method_25293(texture, intersectLeft, intersectTop,
            clippedWidth, clippedHeight,
            u + cutU, v + cutV,
            cutWidth, cutHeight,
            textureWidth, textureHeight);
    }
}
