package net.velneza.arena.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.Locale;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.BattleSpectatorClient;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.pokeadventure.PokeAdventureCaptureTimeline;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7833;

public final class AuthoritativeBattleScreen extends class_437
        implements AuthoritativeBattleClient.EventSink, BattleSpectatorClient.Sink {
    private static final net.minecraft.class_2960 POKEBALL_TEXTURE =
            net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_standard.png");

    private final int[] protectEffectTicks = new int[4];
    private final int[] protectBreakTicks = new int[4];
    private final int[] statEffectTicks = new int[4];
    private final int[] statEffectDirections = new int[4];
    private final int[] statEffectStages = new int[4];
    private final String[] statEffectLabels = new String[] {"", "", "", ""};
    private JsonObject currentPresentationEvent;
    private int presentationTicks;
    private PokeAdventureCaptureTimeline captureClock;

    private void drawSwitchPokeball(class_332 drawContext, int x, int y, float progress) {
        int bounce = Math.round((float) Math.sin(progress * Math.PI * 8.0D) * 2.0F);
        ModernRenderer.drawCircle(drawContext, x + bounce, y, 6, 0xFFF5F5F5);
        drawContext.method_25294(x - 6 + bounce, y - 6, x + 7 + bounce, y, 0xFFE53935);
        drawContext.method_25294(x - 6 + bounce, y - 1, x + 7 + bounce, y + 1, 0xFF202020);
        drawContext.method_25293(POKEBALL_TEXTURE, x - 7 + bounce, y - 7,
                14, 14, 0, 0, 16, 16, 16, 16);
    }

    private static net.minecraft.class_2960 captureBallTexture(String id) {
        String key = id == null ? "" : id;
        return switch (key) {
            case "pokeballs_super" -> net.minecraft.class_2960.method_60655("velneza",
                    "textures/gui/icons/pokeballs_super.png");
            case "pokeballs_hyper" -> net.minecraft.class_2960.method_60655("velneza",
                    "textures/gui/icons/pokeballs_hyper.png");
            default -> POKEBALL_TEXTURE;
        };
    }

    private void drawCaptureBall(class_332 drawContext, float x, float y, float rotation,
                                 int radius, String ballType) {
        drawContext.method_51448().method_22903();
        drawContext.method_51448().method_46416(x, y, 0);
        if (Math.abs(rotation) > 0.01F)
            drawContext.method_51448().method_22907(class_7833.field_40718.rotationDegrees(rotation));
        if ("pokeballs_master".equals(ballType)) {
            ModernRenderer.drawCircle(drawContext, 0, 0, radius, 0xFFF5F5F5);
            drawContext.method_25294(-radius, -radius, radius + 1, 0, 0xFF6A1B9A);
            drawContext.method_25294(-radius, -1, radius + 1, 2, 0xFF202020);
            ModernRenderer.drawCircle(drawContext, 0, 0, Math.max(2, radius / 3), 0xFFE8E8E8);
            drawContext.method_51433(this.field_22793, "M", -3, -radius + 1, 0xFFFFFFFF, false);
        } else {
            int size = radius * 2;
            drawContext.method_25293(captureBallTexture(ballType), -radius, -radius, size, size,
                    0, 0, 64, 64, 64, 64);
        }
        drawContext.method_51448().method_22909();
    }

    private void renderCaptureEffect(class_332 drawContext) {
        JsonObject event = captureEvent();
        if (event == null || captureClock == null)
            return;
        String ballType = string(event, "pokeball_type");
        boolean caught = captureCaught(event);
        float centerX = isDouble() ? 40.0F : 60.0F;
        float centerY = -110.0F;
        float iconX = -118.0F;
        float iconY = centerY - 13.0F;
        float progress = captureClock.progress(VelneZaTime.monotonicMillis());
        PokeAdventureCaptureTimeline.Phase phase = captureClock.phase();
        if (phase == PokeAdventureCaptureTimeline.Phase.FLIGHT) {
            float x = lerp(iconX, centerX, progress);
            float y = lerp(-28.0F, centerY - 30.0F, progress)
                    - (float) Math.sin(progress * Math.PI) * 46.0F;
            drawCaptureBall(drawContext, x, y, progress * 720.0F, 8, ballType);
            return;
        }
        if (phase == PokeAdventureCaptureTimeline.Phase.ABSORB) {
            float y = lerp(centerY - 30.0F, iconY, progress);
            drawCaptureBall(drawContext, centerX, y, 0.0F, 8, ballType);
            ModernRenderer.drawCircle(drawContext, Math.round(centerX), Math.round(centerY - 30.0F),
                    Math.max(2, Math.round(30.0F * (1.0F - progress))),
                    (Math.round(210.0F * (1.0F - progress)) << 24) | 0xFFF6C8);
            return;
        }
        if (phase == PokeAdventureCaptureTimeline.Phase.REST
                || phase == PokeAdventureCaptureTimeline.Phase.PAUSE
                || phase == PokeAdventureCaptureTimeline.Phase.WOBBLE) {
            float tilt = phase == PokeAdventureCaptureTimeline.Phase.WOBBLE
                    ? (float) Math.sin(progress * Math.PI * 2.0) * 24.0F
                            * (captureClock.wobble() % 2 == 0 ? 1 : -1)
                    : 0.0F;
            drawCaptureBall(drawContext, centerX + tilt * 0.18F, iconY, tilt, 8, ballType);
            // Contact shadow under the resting ball.
            ModernRenderer.drawCircle(drawContext, Math.round(centerX), Math.round(iconY) + 7,
                    7, 0x40000000);
            return;
        }
        Math.round(progress * (caught ? 42 : 26));
        if (caught) {
            float y = iconY;
            drawCaptureBall(drawContext, centerX, y, 0.0F, 8, ballType);
            // Contact shadow under the closed ball.
            ModernRenderer.drawCircle(drawContext, Math.round(centerX), Math.round(y) + 7,
                    7, 0x40000000);
            // Capture burst: expanding rings, then sparks.
            for (int ring = 0; ring < 3; ring++) {
                float local = Math.max(0.0F, Math.min(1.0F, progress * 3.0F - ring));
                if (local <= 0.0F || local >= 1.0F)
                    continue;
                int ringAlpha = Math.round((1.0F - local) * 200.0F);
                ModernRenderer.drawCircle(drawContext, Math.round(centerX), Math.round(y),
                        4 + Math.round(local * 26.0F),
                        (ringAlpha << 24) | 0xFFE08A);
            }
            for (int spark = 0; spark < 6; spark++) {
                double ang = spark * Math.PI / 3.0 + progress * 2.4;
                int dist = 6 + Math.round(progress * 26.0F);
                int sx = Math.round(centerX + (float) Math.cos(ang) * dist);
                int sy = Math.round(y + (float) Math.sin(ang) * dist * 0.7F);
                int sparkAlpha = Math.max(0, Math.round((1.0F - progress) * 235.0F));
                drawContext.method_25294(sx - 1, sy - 3, sx + 2, sy + 4,
                        (sparkAlpha << 24) | 0xFFF3B0);
                drawContext.method_25294(sx - 3, sy - 1, sx + 4, sy + 2,
                        (sparkAlpha << 24) | 0xFFF3B0);
            }
        } else {
            // Escape: a red flash, and the ball splits into two halves flying apart.
            int alpha = Math.max(0, Math.round((1.0F - progress) * 220.0F));
            ModernRenderer.drawCircle(drawContext, Math.round(centerX), Math.round(iconY),
                    4 + Math.round(progress * 24.0F), (alpha << 24) | 0xFF6B6B);
            if (progress < 0.70F) {
                float split = progress * 26.0F;
                drawCaptureBall(drawContext, centerX - split, iconY - split * 0.6F,
                        -progress * 260.0F, 5, ballType);
                drawCaptureBall(drawContext, centerX + split, iconY - split * 0.4F,
                        progress * 260.0F, 5, ballType);
            }
        }
    }

    private void renderMoveEffect(class_332 drawContext) {
        if (currentPresentationEvent == null
                || !"MOVE".equals(string(currentPresentationEvent, "type")))
            return;
        JsonObject animation = object(currentPresentationEvent, "animation");
        String family = string(animation, "family");
        if (family.isBlank() || "generic".equals(family))
            return;

        JsonArray args = currentPresentationEvent.has("args")
                && currentPresentationEvent.get("args").isJsonArray()
                ? currentPresentationEvent.getAsJsonArray("args") : new JsonArray();
        String attacker = args.isEmpty() ? "p1a" : args.get(0).getAsString();
        String target = args.size() > 2 ? args.get(2).getAsString() : "";
        String rawTarget = string(animation, "target").toLowerCase(Locale.ROOT);
        if (target.isBlank() || rawTarget.contains("self"))
            target = attacker;
        else if (!target.toLowerCase(Locale.ROOT).startsWith("p"))
            target = attacker.toLowerCase(Locale.ROOT).startsWith("p2") ? "p1a" : "p2a";
        float[] start = fieldCenter(fieldSlot(attacker));
        float[] end = fieldCenter(fieldSlot(target));
        int duration = Math.max(1, movePresentationDuration(currentPresentationEvent));
        float progress = Math.max(0.0F, Math.min(1.0F,
                (float) (duration - presentationTicks) / duration));
        int moveColor = dsTypeColor(string(animation, "type"));

        switch (family) {
            case "heal" -> drawHealingEffect(drawContext, start, progress, 0xFF68E58B);
            case "protect" -> drawProtectBarrier(drawContext, end[0], end[1], progress,
                    0xFF5DE2E7);
            case "contact", "punch", "bite", "slash" -> drawContactEffect(drawContext, start,
                    end, progress, moveColor, family);
            case "drain" -> drawDrainEffect(drawContext, start, end, progress, moveColor);
            case "wind" -> drawWindEffect(drawContext, start, end, progress, moveColor);
            case "swords_dance" -> drawSwordsDance(drawContext, start[0], start[1], progress);
            case "dance", "stat_change" -> drawOrbit(drawContext, start[0], start[1],
                    progress, moveColor);
            case "sound" -> drawSoundEffect(drawContext, start, end, progress, moveColor);
            case "earthquake" -> drawEarthquakeEffect(drawContext, progress, moveColor);
            case "rockfall" -> drawRockfallEffect(drawContext, end, progress, moveColor);
            case "explosion" -> drawBurstEffect(drawContext, end[0], end[1], progress, moveColor);
            case "hazard", "weather", "terrain", "status" -> drawOrbit(drawContext, end[0],
                    end[1], progress, moveColor);
            case "two_turn_air", "two_turn_ground", "two_turn_water",
                    "two_turn_phase" -> drawOrbit(drawContext, start[0], start[1],
                            progress, moveColor);
            default -> drawProjectileEffect(drawContext, start, end, progress, moveColor,
                    "pulse".equals(family) || family.startsWith("elemental_"));
        }
    }

    private void drawDrainEffect(class_332 drawContext, float[] start, float[] end,
                                 float progress, int moveColor) {
        if (progress <= 0.45F) {
            drawProjectileEffect(drawContext, start, end, progress / 0.45F, moveColor, true);
            return;
        }
        float inherentProgress = (progress - 0.45F) / 0.55F;
        drawProjectileEffect(drawContext, end, start, inherentProgress, 0xFF68E58B, true);
        drawHealingEffect(drawContext, start, inherentProgress, 0xFF68E58B);
    }

    private void renderProtectEffect(class_332 drawContext, int fieldSlot) {
        int remaining = protectEffectTicks[fieldSlot];
        if (remaining <= 0)
            return;
        float progress = 1.0F - remaining / 34.0F;
        float[] center = fieldCenter(fieldSlot);
        drawProtectBarrier(drawContext, center[0], center[1], progress, 0xFF5DE2E7);
    }

    private void renderProtectBreakEffect(class_332 drawContext, int fieldSlot) {
        int remaining = protectBreakTicks[fieldSlot];
        if (remaining <= 0)
            return;
        float[] center = fieldCenter(fieldSlot);
        float progress = 1.0F - remaining / 18.0F;
        int alpha = Math.max(0, Math.round((1.0F - progress) * 220.0F));
        int color = (alpha << 24) | 0x5DE2E7;
        for (int shard = 0; shard < 8; shard++) {
            double angle = shard * Math.PI / 4.0;
            float inner = 8.0F + progress * 9.0F;
            float outer = 17.0F + progress * 22.0F;
            drawPixelLine(drawContext, center[0] + (float) Math.cos(angle) * inner,
                    center[1] + (float) Math.sin(angle) * inner,
                    center[0] + (float) Math.cos(angle) * outer,
                    center[1] + (float) Math.sin(angle) * outer, color, 2);
        }
    }

    private void renderStatEffect(class_332 drawContext, int fieldSlot) {
        int remaining = statEffectTicks[fieldSlot];
        if (remaining <= 0)
            return;
        float[] center = fieldCenter(fieldSlot);
        float progress = 1.0F - remaining / 28.0F;
        int direction = statEffectDirections[fieldSlot];
        int baseColor = direction > 0 ? 0xFFFF5C4D
                : direction < 0 ? 0xFF4E7DFF : 0xFFE7E7EE;
        int alpha = Math.max(0, Math.round((1.0F - progress) * 255.0F));
        int color = (alpha << 24) | (baseColor & 0xFFFFFF);
        int glyphs = Math.min(5, 2 + statEffectStages[fieldSlot]);
        for (int index = 0; index < glyphs; index++) {
            float phase = (progress + index * 0.17F) % 1.0F;
            int x = Math.round(center[0] - 22.0F + index
                    * (44.0F / Math.max(1, glyphs - 1)));
            int y = Math.round(center[1] + (direction >= 0
                    ? 25.0F - phase * 48.0F : -25.0F + phase * 48.0F));
            if (direction == 0)
                drawStatResetMarker(drawContext, x,
                        Math.round(center[1] - 4.0F + phase * 8.0F), color);
            else
                drawStatArrow(drawContext, x, y, direction > 0, color);
        }
        String label = statEffectLabels[fieldSlot];
        if (!label.isBlank())
            drawContext.method_25300(this.field_22793, label,
                    Math.round(center[0]), Math.round(center[1] - 35.0F), color);
    }

    private static void drawStatArrow(class_332 drawContext, int x, int y, boolean up,
                                      int color) {
        drawContext.method_25294(x - 1, y - 5, x + 2, y + 6, color);
        if (up) {
            drawContext.method_25294(x - 5, y - 4, x + 6, y, color);
        } else {
            drawContext.method_25294(x - 5, y, x + 6, y + 5, color);
        }
    }

    private static void drawStatResetMarker(class_332 drawContext, int x, int y,
                                            int color) {
        drawContext.method_25294(x - 5, y - 1, x + 6, y + 2, color);
        drawContext.method_25294(x - 1, y - 5, x + 2, y + 6, color);
    }

    private void drawProtectBarrier(class_332 drawContext, float x, float y,
                                    float progress, int baseColor) {
        float bloom = (float) Math.sin(Math.min(1.0F, progress) * Math.PI);
        int alpha = Math.max(35, Math.round((1.0F - progress * 0.65F) * 190.0F));
        int color = (alpha << 24) | (baseColor & 0xFFFFFF);
        int radius = 18 + Math.round(bloom * 12.0F);
        for (int layer = 0; layer < 3; layer++) {
            ModernRenderer.drawCircle(drawContext, Math.round(x), Math.round(y),
                    radius - layer * 3,
                    (Math.max(15, alpha - layer * 45) << 24) | (baseColor & 0xFFFFFF));
        }
        drawContext.method_25294(Math.round(x - radius), Math.round(y - 1.0F),
                Math.round(x + radius), Math.round(y + 2.0F), color);
        drawContext.method_25294(Math.round(x - 1.0F), Math.round(y - radius),
                Math.round(x + 2.0F), Math.round(y + radius), color);
    }

    private void drawSwordsDance(class_332 drawContext, float x, float y,
                                 float progress) {
        float phase = progress * (float) Math.PI * 2.0F;
        for (int sword = 0; sword < 2; sword++) {
            float side = sword == 0 ? 1.0F : -1.0F;
            float sx = x + (float) Math.cos(phase + sword * Math.PI) * 20.0F;
            float sy = y - 12.0F + (float) Math.sin(phase + sword * Math.PI) * 12.0F;
            drawPixelLine(drawContext, sx - 8.0F * side, sy + 10.0F,
                    sx + 8.0F * side, sy - 10.0F, 0xFFF4F4FF, 3);
            drawPixelLine(drawContext, sx - 4.0F * side, sy + 5.0F,
                    sx + 4.0F * side, sy + 9.0F, 0xFFFFD166, 2);
        }
    }

    private void drawContactEffect(class_332 drawContext, float[] start, float[] end,
                                   float progress, int color, String family) {
        float strikeProgress = Math.min(1.0F, progress / 0.65F);
        float x = lerp(start[0], end[0], strikeProgress);
        float y = lerp(start[1], end[1], strikeProgress);
        if ("slash".equals(family)) {
            drawPixelLine(drawContext, x - 15.0F, y + 13.0F, x + 15.0F, y - 13.0F,
                    0xFFF8F8FF, 3);
            drawPixelLine(drawContext, x - 10.0F, y - 12.0F, x + 12.0F, y + 8.0F, color, 2);
        } else if ("bite".equals(family)) {
            drawContext.method_25294(Math.round(x - 17.0F), Math.round(y - 14.0F),
                    Math.round(x + 18.0F), Math.round(y - 9.0F), color);
            drawContext.method_25294(Math.round(x - 17.0F), Math.round(y + 9.0F),
                    Math.round(x + 18.0F), Math.round(y + 14.0F), color);
        } else
            drawBurstEffect(drawContext, x, y, progress, "punch".equals(family)
                    ? 0xFFFFD166 : color);
    }

    private void drawProjectileEffect(class_332 drawContext, float[] start, float[] end,
                                      float progress, int color, boolean charged) {
        int count = charged ? 7 : 5;
        for (int index = 0; index < count; index++) {
            float local = Math.max(0.0F, Math.min(1.0F, progress * 1.35F - index * 0.07F));
            int x = Math.round(lerp(start[0], end[0], local));
            int y = Math.round(lerp(start[1], end[1], local)
                    + (float) Math.sin((local + index) * Math.PI * 2.0) * (charged ? 4 : 2));
            ModernRenderer.drawCircle(drawContext, x, y, Math.max(2, (charged ? 6 : 4) - index / 2),
                    color);
        }
    }

    private void drawSoundEffect(class_332 drawContext, float[] start, float[] end,
                                 float progress, int color) {
        for (int ring = 0; ring < 4; ring++) {
            float local = Math.max(0.0F, Math.min(1.0F, progress * 1.4F - ring * 0.16F));
            int x = Math.round(lerp(start[0], end[0], local));
            int y = Math.round(lerp(start[1], end[1], local));
            ModernRenderer.drawCircle(drawContext, x, y, 4 + ring * 3, 0x90000000 | (color & 0xFFFFFF));
        }
    }

    private void drawWindEffect(class_332 drawContext, float[] start, float[] end,
                                float progress, int color) {
        for (int line = 0; line < 5; line++) {
            float local = (progress + line * 0.13F) % 1.0F;
            int x = Math.round(lerp(start[0], end[0], local));
            int y = Math.round(lerp(start[1], end[1], local) + (line - 2) * 5);
            drawContext.method_25294(x - 10, y, x + 11, y + 2, 0xB0000000 | (color & 0xFFFFFF));
        }
    }

    private void drawEarthquakeEffect(class_332 drawContext, float progress, int color) {
        int shake = Math.round((float) Math.sin(progress * Math.PI * 12.0) * 5.0F);
        for (int crack = 0; crack < 7; crack++) {
            int x = -105 + crack * 34 + shake;
            drawPixelLine(drawContext, x, -30.0F, x + (crack % 2 == 0 ? 10 : -10), -16.0F,
                    0xD0000000 | (color & 0xFFFFFF), 2);
        }
    }

    private void drawRockfallEffect(class_332 drawContext, float[] target, float progress,
                                    int color) {
        for (int rock = 0; rock < 7; rock++) {
            float local = (progress * 1.3F + rock * 0.11F) % 1.0F;
            int x = Math.round(target[0] - 24.0F + (rock * 17) % 48);
            int y = Math.round(target[1] - 58.0F + local * 65.0F);
            ModernRenderer.drawCircle(drawContext, x, y, 3 + (rock % 3), color);
        }
    }

    private void drawBurstEffect(class_332 drawContext, float x, float y,
                                 float progress, int color) {
        float radius = (float) Math.sin(Math.min(1.0F, progress) * Math.PI);
        for (int ray = 0; ray < 10; ray++) {
            double angle = ray * Math.PI * 2.0 / 10.0;
            float distance = 5.0F + radius * 24.0F;
            int px = Math.round(x + (float) Math.cos(angle) * distance);
            int py = Math.round(y + (float) Math.sin(angle) * distance);
            ModernRenderer.drawCircle(drawContext, px, py, 2 + (ray % 2), color);
        }
    }

    private void drawHealingEffect(class_332 drawContext, float[] center,
                                   float progress, int color) {
        for (int particle = 0; particle < 8; particle++) {
            float local = (progress + particle * 0.12F) % 1.0F;
            int x = Math.round(center[0] - 24.0F + (particle * 13) % 48);
            int y = Math.round(center[1] + 22.0F - local * 54.0F);
            ModernRenderer.drawCircle(drawContext, x, y, 3, 0xC0000000 | (color & 0xFFFFFF));
        }
    }

    private void drawOrbit(class_332 drawContext, float x, float y, float progress, int color) {
        for (int particle = 0; particle < 8; particle++) {
            double angle = progress * Math.PI * 4.0 + particle * Math.PI / 4.0;
            int px = Math.round(x + (float) Math.cos(angle) * (18 + particle % 3 * 4));
            int py = Math.round(y + (float) Math.sin(angle) * 10.0F - progress * 10.0F);
            ModernRenderer.drawCircle(drawContext, px, py, 2 + particle % 2, color);
        }
    }

}
