package net.velneza.arena.gui;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class ArenaClientBattleScreen extends class_437 {
    private final List<NpcBattleEngine.NpcPokemonConfig> playerTeam;
    private final List<NpcBattleEngine.NpcPokemonConfig> opponentTeam;

    /**
     * -1 means there is no second active slot. These indexes are only read when isDoubleBattle is
     * true.
     */
    private int activePlayerIndex2 = -1;
    private int activeOpponentIndex2 = -1;
    private boolean isDoubleBattle = false;

    private final List<String> battleLog = new ArrayList<>();


    // --- VISUAL HP TRACKING ---
    private final float[] visualHps = new float[4];
    private final float[] statusBoxOffsets = new float[4]; // 0:PlayerActive1, 1:PlayerActive2, 2:OppActive1, 3:OppActive2

    // --- SPRITE ANIMATIONS ---
    private final float[] spriteOffsetsX = new float[4]; // Horizontal sprite offset
    /**
     * All four-slot arrays here use the statusBoxOffsets order: 0 and 1 for the player, 2 and 3
     * for the opponent.
     */
    private final float[] spriteOffsetsY = new float[4]; // Vertical sprite offset
    private final boolean[] spriteFlicker = new boolean[4]; // Flicker blink
    private final int[] spriteFaintOffsets = new int[4]; // Faint vertical offset
    private final float[] entranceOffsets = new float[4]; // Horizontal entrance/exit offset
    private final boolean[] spriteVisible = new boolean[4]; // true = rendered, false = hidden

    // --- EVENT SYSTEM ---
    private BattleEvent currentEvent = null;
    /**
     * Counts down per event. The drawing formulas assume starting values of 45 (throw), 37
     * (wiggle), 80 (success) and 40 (intro).
     */
    private int eventTimer = 0;
    private boolean fKeyHeld = false;
    private long fKeyHeldStart = 0;

    private static final class_2960 BATTLE_BG = class_2960.method_60655("velneza", "textures/gui/arena/ds_battle_bg.png");

    // --- CAPTURE ANIMATION FIELDS ---
    private float captureFlashAlpha = 0.0f;    // Alpha of the capture overlay flash
    private boolean captureFlashGold = false;  // Gold tint instead of white/red
    // Confetti particles on success: [screenX, screenY, velX, velY, color]
    private final List<int[]> captureConfetti = new ArrayList<>();
    /**
     * Millisecond base for the confetti motion, compared against System.currentTimeMillis().
     */
    private long captureConfettiSpawnTick = 0;

    /**
     * Describes a horizontal strip of square animation frames in one texture.
     */
    public static class SpriteInfo {
        public final class_2960 id;
        public final int width;
        public final int height;
        public final int totalFrames;

        public SpriteInfo(class_2960 id, int width, int height) {
            this.id = id;
            this.width = width;
            this.height = height;
            // Frames sit side by side in a strip as squares of the image height, e.g. 320x64 gives
            // 5 frames. An image narrower than it is tall still counts as 1 frame.
            this.totalFrames = Math.max(1, width / height);
        }
    }

    private void drawTopScreen(class_332 ctx) {
        // Scales a 1024x768 region at (0,128) of the 1024x1024 texture down 4:1 into 256x192. The
        // top screen therefore spans x -128..128 and y -196..-4, the same bounds the curtains and
        // flashes fill below.
        ctx.method_25293(BATTLE_BG, -128, -196, 256, 192, 0, 128, 1024, 768, 1024, 1024);

        ctx.method_51452();
        // opponent1 and player1 are dereferenced without a null check below, so an active slot
        // must exist on each side.
        NpcBattleEngine.NpcPokemonConfig opponent1 = getOpponentActive();
        NpcBattleEngine.NpcPokemonConfig opponent2 = (isDoubleBattle && activeOpponentIndex2 != -1)
                ? opponentTeam.get(activeOpponentIndex2) : null;

        NpcBattleEngine.NpcPokemonConfig player1 = getPlayerActive();
        NpcBattleEngine.NpcPokemonConfig player2 = (isDoubleBattle && activePlayerIndex2 != -1)
                ? playerTeam.get(activePlayerIndex2) : null;

        long time = System.currentTimeMillis();

        // Ground shadows under each visible sprite
        if (spriteVisible[2]) ctx.method_25294(30, -112, 50, -108, 0x60000000); // Opp 1
        if (isDoubleBattle && opponent2 != null && spriteVisible[3])
            ctx.method_25294(70, -102, 90, -98, 0x60000000); // Opp 2
        if (spriteVisible[0]) ctx.method_25294(-75, -37, -45, -33, 0x60000000); // Player 1
        if (isDoubleBattle && player2 != null && spriteVisible[1])
            ctx.method_25294(-35, -27, -5, -23, 0x60000000); // Player 2
        ctx.method_51452();

        // Draw Opponents
        if (spriteVisible[2]) {
            SpriteInfo oppSprite1 = getSpriteInfo(opponent1.species, "front");
            if (oppSprite1 != null) {
                int h = oppSprite1.height;
                // Each frame shows for 80 ms, so a 5-frame strip loops every 400 ms. The frame
                // index times the height gives the source u offset.
                int frameIndex = (int) ((time / 80) % oppSprite1.totalFrames);
                int vS = 0;
                // Opponent sprites draw as squares capped at 80px. Player sprites are capped at
                // 100px further down.
                int destSize = Math.min(oppSprite1.height, 80);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                // A single opponent stands at x 60. In a double battle the first moves to 40 to
                // leave room for the second at 80.
                int drawX1 = (isDoubleBattle ? 40 : 60);
                float ox1 = spriteOffsetsX[2] + entranceOffsets[2];
                float oy1 = spriteOffsetsY[2] + spriteFaintOffsets[2];
                // Flicker: shown only on even 50ms ticks when spriteFlicker[2] is set
                if (!spriteFlicker[2] || (time / 50L) % 2 == 0) {
                    // Anchors the sprite by its bottom centre: half the width is taken off x and
                    // the full height off y, so its feet stay on the baseline -110 whatever the
                    // sprite size.
                    drawClippedSprite(ctx, oppSprite1.id, (int) (drawX1 + ox1 - destSize / 2), (int) (-110 + oy1 - destSize),
                        destSize, destSize, frameIndex * h, vS, h, h, oppSprite1.width, oppSprite1.height);
                }
            }
        }

        if (isDoubleBattle && opponent2 != null && spriteVisible[3]) {
            SpriteInfo oppSprite2 = getSpriteInfo(opponent2.species, "front");
            if (oppSprite2 != null) {
                int h = oppSprite2.height;
                int frameIndex = (int) ((time / 80) % oppSprite2.totalFrames);
                int vS = 0;
                int destSize = Math.min(oppSprite2.height, 80);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                float ox2 = spriteOffsetsX[3] + entranceOffsets[3];
                float oy2 = spriteOffsetsY[3] + spriteFaintOffsets[3];
                if (!spriteFlicker[3] || (time / 50L) % 2 == 0) {
                    drawClippedSprite(ctx, oppSprite2.id, (int) (80 + ox2 - destSize / 2), (int) (-100 + oy2 - destSize),
                        destSize, destSize, frameIndex * h, vS, h, h, oppSprite2.width, oppSprite2.height);
                }
            }
        }

        // Draw Players
        if (spriteVisible[0]) {
            SpriteInfo playerSprite1 = getSpriteInfo(player1.species, "back");
            if (playerSprite1 != null) {
                int h = playerSprite1.height;
                int frameIndex = (int) ((time / 80) % playerSprite1.totalFrames);
                int vS = 0;
                int destSize = Math.min(playerSprite1.height, 100);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                int drawX1 = (isDoubleBattle ? -80 : -60);
                float ox3 = spriteOffsetsX[0] + entranceOffsets[0];
                float oy3 = spriteOffsetsY[0] + spriteFaintOffsets[0];
                if (!spriteFlicker[0] || (time / 50L) % 2 == 0) {
                    drawClippedSprite(ctx, playerSprite1.id, (int) (drawX1 + ox3 - destSize / 2), (int) (-35 + oy3 - destSize),
                        destSize, destSize, frameIndex * h, vS, h, h, playerSprite1.width, playerSprite1.height);
                }
            }
        }

        if (isDoubleBattle && player2 != null && spriteVisible[1]) {
            SpriteInfo playerSprite2 = getSpriteInfo(player2.species, "back");
            if (playerSprite2 != null) {
                int h = playerSprite2.height;
                int frameIndex = (int) ((time / 80) % playerSprite2.totalFrames);
                int vS = 0;
                int destSize = Math.min(playerSprite2.height, 100);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                float ox4 = spriteOffsetsX[1] + entranceOffsets[1];
                float oy4 = spriteOffsetsY[1] + spriteFaintOffsets[1];
                if (!spriteFlicker[1] || (time / 50L) % 2 == 0) {
                    drawClippedSprite(ctx, playerSprite2.id, (int) (-40 + ox4 - destSize / 2), (int) (-25 + oy4 - destSize),
                        destSize, destSize, frameIndex * h, vS, h, h, playerSprite2.width, playerSprite2.height);
                }
            }
        }
        ctx.method_51452();

        // Draw combat effect animations (Protect / stat boost / stat decrease) over the sprites
        for (int ei = 0; ei < 4; ei++) {
            renderProtectAnimation(ctx, ei);
            renderStatBoostAnimation(ctx, ei);
            renderStatDecreaseAnimation(ctx, ei);
        }
        ctx.method_51452();

        // Draw Opponent Status Boxes (top-left)
        int oppX1 = -122 + (int) statusBoxOffsets[2];
        ModernRenderer.drawRoundedRectWithBorder(ctx, oppX1, -188, 114, 32, 4, 0xFFF2F2F2, 0xFF4A4A52, 1);
        ctx.method_25294(oppX1 + 2, -186, oppX1 + 4, -158, 0xFF7A7A82); // Accent stripe
        String oppName1 = translateSpecies(opponent1.species);
        int oppNameW1 = field_22793.method_1727(oppName1);
        // Names wider than 64px are shrunk to fit in front of the level text at +78, e.g. an 80px
        // name draws at 0.8 scale.
        if (oppNameW1 > 64) {
            float nameScale = 64.0f / oppNameW1;
            drawScaledText(ctx, oppName1, oppX1 + 10, -184, 0xFF202020, nameScale, false);
        } else {
            ctx.method_51433(field_22793, oppName1, oppX1 + 10, -184, 0xFF202020, false);
        }
        ctx.method_51433(field_22793, "Lv" + opponent1.level, oppX1 + 78, -184, 0xFF5A5A62, false);
        ctx.method_51433(field_22793, "HP", oppX1 + 10, -172, 0xFFD6A84A, true);
        ctx.method_25294(oppX1 + 26, -171, oppX1 + 102, -167, 0xFFDDDDDD);
        ctx.method_49601(oppX1 + 25, -172, 78, 6, 0xFF6A6A72);
        float oppPct1 = visualHps[2];
        // visualHps holds a 0..1 fraction mapped onto the 76px track, so 0.5 gives 38px. Exactly
        // 0.5 falls in the yellow band and exactly 0.2 in the red band.
        int oppFillW1 = (int) (oppPct1 * 76);
        int oppHpColor1 = oppPct1 > 0.5f ? 0xFF34C759 : (oppPct1 > 0.2f ? 0xFFFFCC00 : 0xFFFF3B30);
        if (oppFillW1 > 0) {
            ctx.method_25294(oppX1 + 26, -171, oppX1 + 26 + oppFillW1, -167, oppHpColor1);
        }

        if (isDoubleBattle && opponent2 != null) {
            int oppX2 = -122 + (int) statusBoxOffsets[3];
            ModernRenderer.drawRoundedRectWithBorder(ctx, oppX2, -154, 114, 32, 4, 0xFFF2F2F2, 0xFF4A4A52, 1);
            ctx.method_25294(oppX2 + 2, -152, oppX2 + 4, -124, 0xFF7A7A82); // Accent stripe
            String oppName2 = translateSpecies(opponent2.species);
            int oppNameW2 = field_22793.method_1727(oppName2);
            if (oppNameW2 > 64) {
                float nameScale = 64.0f / oppNameW2;
                drawScaledText(ctx, oppName2, oppX2 + 10, -150, 0xFF202020, nameScale, false);
            } else {
                ctx.method_51433(field_22793, oppName2, oppX2 + 10, -150, 0xFF202020, false);
            }
            ctx.method_51433(field_22793, "Lv" + opponent2.level, oppX2 + 78, -150, 0xFF5A5A62, false);
            ctx.method_51433(field_22793, "HP", oppX2 + 10, -138, 0xFFD6A84A, true);
            ctx.method_25294(oppX2 + 26, -137, oppX2 + 102, -133, 0xFFDDDDDD);
            ctx.method_49601(oppX2 + 25, -138, 78, 6, 0xFF6A6A72);
            float oppPct2 = visualHps[3];
            int oppFillW2 = (int) (oppPct2 * 76);
            int oppHpColor2 = oppPct2 > 0.5f ? 0xFF34C759 : (oppPct2 > 0.2f ? 0xFFFFCC00 : 0xFFFF3B30);
            if (oppFillW2 > 0) {
                ctx.method_25294(oppX2 + 26, -137, oppX2 + 26 + oppFillW2, -133, oppHpColor2);
            }
        }

        // Draw Player Status Boxes
        drawPlayerStatusBox(ctx, player1, -122, 0);
        if (isDoubleBattle && player2 != null) {
            drawPlayerStatusBox(ctx, player2, -82, 1);
        }

        // Draw the textbox fill and its two outlines
        ctx.method_25294(-126, -46, 126, -6, 0xFFFFFFFF); // White fill
        ctx.method_49601(-126, -46, 252, 40, 0xFF181820); // Dark outer outline
        ctx.method_49601(-124, -44, 248, 36, 0xFFD6A84A);  // Inner accent outline

        // Print the last wrapped lines of the recent log entries, formatting codes stripped
        ctx.method_51452();
        List<class_5481> wrappedLines = new ArrayList<>();
        // Takes at most the 5 newest log entries. "§." strips a section sign and the code
        // character after it before wrapping.
        int logStart = Math.max(0, battleLog.size() - 5);
        for (int i = logStart; i < battleLog.size(); i++) {
            String line = battleLog.get(i).replaceAll("§.", "");
            wrappedLines.addAll(field_22793.method_1728(class_2561.method_43470(line), 236)); // wrapped size bounds inside box width
        }

        // Shows only the last 2 wrapped lines, 15px apart, which fit the 40px-high textbox. An
        // empty log draws no text.
        int dispStart = Math.max(0, wrappedLines.size() - 2);
        int txtY = -40;
        for (int i = dispStart; i < wrappedLines.size(); i++) {
            ctx.method_51430(field_22793, wrappedLines.get(i), -118, txtY, 0xFF202020, false);
            txtY += 15;
        }
        ctx.method_51452();

        // --- DRAW POKEBALL ANIMATIONS OVER TOP OF EVERYTHING ---
        if (currentEvent != null &&
            (currentEvent.type == BattleEvent.Type.POKEBALL_THROW ||
             currentEvent.type == BattleEvent.Type.POKEBALL_WIGGLE ||
             currentEvent.type == BattleEvent.Type.POKEBALL_SUCCESS ||
             currentEvent.type == BattleEvent.Type.POKEBALL_BREAK)) {

            // Resting point of the ball, matching the single-battle opponent sprite baseline.
            // Wiggle and success draw here, and the throw ends here.
            float bx = 60, by = -110;

            if (currentEvent.type == BattleEvent.Type.POKEBALL_THROW) {
                // Assumes the throw timer counts down from 45, so progress runs 0 to 1. At
                // progress 1 the ball lands exactly on the resting point: bx = -50+110 = 60, by =
                // 40-150-sin(pi)*55 = -110. At 0.5 the arc lifts it an extra 55px.
                float progress = (float) (45 - eventTimer) / 45.0f;
                // Travel trajectory: Bottom Player -> Top Opponent
                bx = -50 + (progress * 110);
                by = 40 - (progress * 150) - (float) Math.sin(progress * Math.PI) * 55; // Arc

                // Spin angle: two full turns over the throw
                float spinAngle = progress * (float) Math.PI * 4;

                // --- Capture anticipation flash: starts near end of travel ---
                if (progress >= 0.82f) {
                    // Start hiding the sprite as the ball connects
                    spriteVisible[2] = false;
                    // Ramps from 0 to 1 between progress 0.82 and 0.92, then stays at 1. For
                    // example, progress 0.87 gives 0.5 intensity and a 0.35 flash alpha.
                    float flashIntensity = Math.min(1.0f, (progress - 0.82f) / 0.10f);
                    captureFlashAlpha = flashIntensity * 0.70f;
                    captureFlashGold  = false;
                } else {
                    // Runs once per drawn frame, so this fade follows the frame rate, not the
                    // event timer.
                    captureFlashAlpha = Math.max(0f, captureFlashAlpha - 0.08f);
                }

                ctx.method_51448().method_22903(); // push
                ctx.method_51448().method_46416(bx, by, 0);
                // Half red / half white ball (10px radius)
                boolean isSpinFlip = (int)(progress * 8) % 2 == 1; // Swaps the red and white halves
                ModernRenderer.drawCircle(ctx, 0, 0, 10, isSpinFlip ? 0xFFFAFAFA : 0xFFE53935); // top half (alternation)
                ctx.method_25294(-10, 0, 10, 10, isSpinFlip ? 0xFFE53935 : 0xFFFAFAFA); // bottom half (alternation)
                ctx.method_25294(-10, -1, 10, 1, 0xFF212121); // outline dark divider line
                ModernRenderer.drawCircle(ctx, 0, 0, 4, 0xFFFFFFFF); // center core white
                ModernRenderer.drawCircle(ctx, 0, 0, 2, 0xFF212121); // inner core outline
                ctx.method_51448().method_22909(); // pop
            }

            if (currentEvent.type == BattleEvent.Type.POKEBALL_WIGGLE) {
                // Keyframe-driven wiggle math:
                // eventTimer runs 37 → 0. elapsed goes 0 → 37.
                // Frame  0–14: wide swing.
                // Frame 15–26: tighter, faster shake
                // Frame 27+: small settle
                int elapsed = 37 - eventTimer; // 0 at start, 37 at end
                float wiggleAngle = 0;

                if (elapsed < 15) {
                    // Wide swing (amplitude ±18 deg)
                    wiggleAngle = (float) Math.sin(elapsed * 0.21f) * 18.0f;
                } else if (elapsed < 27) {
                    // Tighter shake (amplitude ±14 deg, faster frequency)
                    wiggleAngle = (float) Math.sin((elapsed - 15) * 0.52f * 2f) * 14.0f;
                } else {
                    // Small settle (amplitude ±1.5 deg)
                    wiggleAngle = (float) Math.sin((elapsed - 27) * 3.1f) * 1.5f;
                }

                ctx.method_51448().method_22903(); // push
                ctx.method_51448().method_46416(bx, by, 0);
                // The ball is shifted, not rotated. The angle only sets a horizontal nudge, e.g.
                // 18 degrees gives sin(18°)*6 ≈ 1.85px.
                float tiltX = (float) Math.sin(Math.toRadians(wiggleAngle)) * 6.0f;
                ctx.method_51448().method_46416(tiltX, 0, 0);
                ModernRenderer.drawCircle(ctx, 0, 0, 10, 0xFFE53935); // top half red
                ctx.method_25294(-10, 0, 10, 10, 0xFFFAFAFA); // bottom half white
                ctx.method_25294(-10, -1, 10, 1, 0xFF212121); // outline dark divider line
                ModernRenderer.drawCircle(ctx, 0, 0, 4, 0xFFFFFFFF); // center core white
                ModernRenderer.drawCircle(ctx, 0, 0, 2, 0xFF212121); // inner core dark
                ctx.method_51448().method_22909(); // pop
            }

            if (currentEvent.type == BattleEvent.Type.POKEBALL_SUCCESS) {
                ctx.method_51448().method_22903(); // push

                ctx.method_51448().method_46416(bx, by, 0);
                ModernRenderer.drawCircle(ctx, 0, 0, 10, 0xFFE53935); // top half red
                ctx.method_25294(-10, 0, 10, 10, 0xFFFAFAFA); // bottom half white
                ctx.method_25294(-10, -1, 10, 1, 0xFF212121); // outline dark divider line
                ModernRenderer.drawCircle(ctx, 0, 0, 4, 0xFFFFD700); // center core gold
                ModernRenderer.drawCircle(ctx, 0, 0, 2, 0xFF212121); // center outline
                ctx.method_51448().method_22909(); // pop

                // Ring of stars orbiting the ball, expanding outward
                long tMs = System.currentTimeMillis();
                // Assumes the success timer starts at 80. The ring widens from radius 14 to 36
                // over the first 25 ticks, then holds.
                float orbitProgress = Math.min(1f, (float)(80 - eventTimer) / 25f);
                float orbitRadius = 14f + orbitProgress * 22f;
                for (int s = 0; s < 8; s++) {
                    // 0.785 rad spaces the 8 stars about 45 degrees apart. tMs/100 turns the ring
                    // at 10 rad per second.
                    double ang = (tMs / 100.0) + s * 0.785;
                    float sx = (float)(bx + Math.cos(ang) * orbitRadius);
                    float sy = (float)(by + Math.sin(ang) * orbitRadius);
                    int starColor = (s % 2 == 0) ? 0xFFFFD740 : 0xFFFFFFFF;
                    ctx.method_25300(field_22793, "✦", (int) sx, (int) sy, starColor);
                }

                // Colorful falling confetti, fading out over time
                long elapsedMs = tMs - captureConfettiSpawnTick;
                // Time since the confetti spawned, in 16 ms steps. Motion is velocity/100*0.06 per
                // step plus dt²*0.004 of fall. Alpha 255-3*dt reaches 0 at dt 85, about 1360 ms.
                float dt = elapsedMs / 16f;
                for (int[] c : captureConfetti) {
                    float cx2 = c[0] + (c[2] / 100f) * dt * 0.06f;
                    float cy2 = c[1] + (c[3] / 100f) * dt * 0.06f + dt * dt * 0.004f;
                    int alpha = Math.max(0, 255 - (int)(dt * 3f));
                    if (alpha <= 0) continue;
                    // Keeps only the particle's RGB and replaces its alpha with the fade value.
                    int argb = (alpha << 24) | (c[4] & 0x00FFFFFF);
                    ctx.method_25294((int) cx2, (int) cy2, (int) cx2 + 3, (int) cy2 + 3, argb);
                }
            }

            ctx.method_51452();

            // --- GLOBAL CAPTURE FLASH OVERLAY (drawn after ball so it's on top) ---
            if (captureFlashAlpha > 0.01f) {
                int flashColor;
                if (captureFlashGold) {
                    // Golden overlay
                    int fa = Math.min(255, (int)(captureFlashAlpha * 255));
                    flashColor = (fa << 24) | 0x00FFD700;
                } else if (currentEvent.type == BattleEvent.Type.POKEBALL_BREAK) {
                    // Break flash: red alert tint
                    int fa = Math.min(255, (int)(captureFlashAlpha * 200));
                    flashColor = (fa << 24) | 0x00FF0000;
                } else {
                    // White flash otherwise
                    int fa = Math.min(255, (int)(captureFlashAlpha * 255));
                    flashColor = (fa << 24) | 0x00FFFFFF;
                }
                ctx.method_25294(-128, -196, 128, -4, flashColor);
                ctx.method_51452();

                // Decay
                if (currentEvent.type == BattleEvent.Type.POKEBALL_SUCCESS) {
                    captureFlashAlpha = Math.max(0f, captureFlashAlpha - 0.018f); // slow fade
                } else if (currentEvent.type == BattleEvent.Type.POKEBALL_BREAK) {
                    captureFlashAlpha = Math.max(0f, captureFlashAlpha - 0.05f);  // quick snap
                } else {
                    captureFlashAlpha = Math.max(0f, captureFlashAlpha - 0.07f);  // normal decay
                }
            }
        }

        // Intro curtains, white flash and skip hint
        if (currentEvent != null && currentEvent.type == BattleEvent.Type.INTRO) {
            float progress;
            // Assumes the intro timer counts down from 40. From 40 to 20 the curtains close
            // (progress 0 to 1), and from 20 to 0 they open again. At timer 30, progress 0.5 gives
            // 48px per curtain.
            if (eventTimer > 20) {
                progress = (float)(40 - eventTimer) / 20.0f;
            } else {
                progress = eventTimer / 20.0f;
            }

            // Clamp to [0, 1]
            progress = Math.max(0, Math.min(1, progress));

            // Two 96px curtains meet at full progress and cover the whole 192px top screen.
            int shutterHeight = (int) (progress * 96); // Each curtain grows up to 96px
            if (shutterHeight > 0) {
                // Black curtains anchored at top & bottom of the top screen
                ctx.method_25294(-128, -196, 128, -196 + shutterHeight, 0xFF000000); // top curtain
                ctx.method_25294(-128, -4 - shutterHeight, 128, -4, 0xFF000000); // bottom curtain
            }

            // White flash fading out at the start of the intro
            if (eventTimer > 32) {
                // Only the first 8 ticks of the intro: timer 40 gives a fully opaque white, 36
                // gives half, 33 gives 1/8.
                float alpha = (float)(eventTimer - 32) / 8.0f;
                alpha = Math.max(0, Math.min(1, alpha));
                int alphaInt = (int)(alpha * 255);
                int color = (alphaInt << 24) | 0xFFFFFF;
                ctx.method_25294(-128, -196, 128, -4, color);
            }

            // Skip hint over the curtains
            boolean en = isEn();
            String hint = en ? "Press [F] to skip animation | Hold [F] to mute & skip animation" : 
                                 "Appuyez sur [F] pour passer l'animation | Maintenez [F] pour couper le son & passer l'animation";
            ctx.method_51433(field_22793, hint, -120, -18, 0xFFFFFFFF, true); // white text with shadow

            // Filling progress bar for long-press of F
            if (fKeyHeld) {
                long elapsed = System.currentTimeMillis() - fKeyHeldStart;
                // Fills the 120px bar over 2000 ms of holding, e.g. 1000 ms gives 60px.
                float progressHold = Math.min(1.0f, elapsed / 2000.0f); // full after 2 seconds
                int barW = 120;
                int barH = 3;
                int bx = -120;
                int by = -7;
                ctx.method_25294(bx, by, bx + barW, by + barH, 0x40FFFFFF); // background track
                ctx.method_25294(bx, by, bx + (int)(progressHold * barW), by + barH, 0xFF3FB2E1); // progress fill
            }

            ctx.method_51452();
        }
    }

}
