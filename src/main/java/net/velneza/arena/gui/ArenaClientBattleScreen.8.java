package net.velneza.arena.gui;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.NpcBattleEngine;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ArenaClientBattleScreen extends class_437 {

    private boolean isRealBattle;
    private PokeventCobblemonBridge.ActiveBattleState latestRealBattleState = null;
    private final List<NpcBattleEngine.NpcPokemonConfig> playerTeam;
    private final List<NpcBattleEngine.NpcPokemonConfig> opponentTeam;

    private int activePlayerIndex = 0; // P1
    /**
     * -1 means there is no second active Pokémon.
     */
    private int activePlayerIndex2 = -1; // P2 (pour le double)
    private int activeOpponentIndex2 = -1;
    private boolean isDoubleBattle = false;
    private boolean battleFinished = false;
    private boolean playerWon = false;

    private enum DSMenu { MAIN, MOVE_SELECT, TARGET_SELECT_P1, TARGET_SELECT_P2, PARTY_SWAP, BAG_SELECT }
    private DSMenu currentMenu = DSMenu.MAIN;
    private boolean selectingForP2 = false;

    /**
     * One entry per status box, matching the idx passed to drawPlayerStatusBox.
     */
    private final float[] visualHps = new float[4];
    private final float[] statusBoxOffsets = new float[4];
    private boolean isProcessingQueue = false;

    /**
     * Informations d'une sprite sheet (id, largeur, hauteur, nombre de frames).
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
            // Sprite sheets are a horizontal strip of square frames, so the frame count is width
            // over height; a 128x32 sheet gives 4 frames, and a sheet narrower than it is tall
            // still counts as 1.
            this.totalFrames = Math.max(1, width / height);
        }
    }

    private void drawPlayerStatusBox(class_332 ctx, NpcBattleEngine.NpcPokemonConfig player, int y, int idx) {
        int x = 8 + (int) statusBoxOffsets[idx];
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, 114, 36, 4, -855310, -11908526, 1);
        
        String pName = translateSpecies(player.species);
        int nameW = field_22793.method_1727(pName);
        // Names wider than 64 px are scaled to fit. An 80 px name is drawn at 0.8.
        if (nameW > 64) {
            float nameScale = 64f / nameW;
            drawScaledText(ctx, pName, x + 6, y + 4, -14671840, nameScale, false);
        } else {
            ctx.method_51433(field_22793, pName, x + 6, y + 4, -14671840, false);
        }

        ctx.method_51433(field_22793, "Lv" + player.level, x + 74, y + 4, -10855838, false);
        ctx.method_51433(field_22793, "HP", x + 6, y + 15, -2709430, true);

        ctx.method_25294(x + 22, y + 16, x + 98, y + 20, -2236963);
        ctx.method_49601(x + 21, y + 15, 78, 6, -9803150);

        // The bar uses the animated visualHps value rather than the current HP. idx picks both
        // this value and the slide offset.
        float playerPct = visualHps[idx];
        // The fill spans at most 76 px, inside the 78 px outlined track.
        int playerFillW = (int) (playerPct * 76f);
        // Above 50% the bar is green, above 20% yellow, and red at or below 20%.
        int playerHpColor = playerPct > 0.5f ? -13318311 : (playerPct > 0.2f ? -13312 : -50384);
        if (playerFillW > 0) {
            ctx.method_25294(x + 22, y + 16, x + 22 + playerFillW, y + 20, playerHpColor);
        }

        int visualHpVal = Math.round(playerPct * player.maxHp);
        String hpStr = visualHpVal + " / " + player.maxHp;

        ctx.method_25294(x + 22, y + 31, x + 98, y + 33, -3090979);
        float xpPct = calculateExpPercent(player);
        int xpFillW = (int) (xpPct * 76f);
        if (xpFillW > 0) {
            ctx.method_25294(x + 22, y + 31, x + 22 + xpFillW, y + 33, -16731905);
        }
    }

    private float calculateExpPercent(NpcBattleEngine.NpcPokemonConfig poke) {
        // A null Pokémon shows an empty exp bar instead of failing.
        if (poke == null) return 0f;
        int lvl = Math.max(1, poke.level);
        // Experience thresholds grow with the cube of the level times 10. At level 5 the bar runs
        // from 1250 to 2160, so 1700 exp fills (1700 - 1250) / 910, about 49%.
        int curThreshold = lvl * lvl * lvl * 10;
        int nextThreshold = (lvl + 1) * (lvl + 1) * (lvl + 1) * 10;
        int diff = Math.max(1, nextThreshold - curThreshold);
        // Exp below the current level's threshold is raised to it, so the bar shows empty rather
        // than negative.
        int curExp = Math.max(curThreshold, poke.exp);
        return Math.min(1.0f, Math.max(0f, (float)(curExp - curThreshold) / diff));
    }

    private void drawScaledText(class_332 ctx, String text, float x, float y, int color, float scale, boolean shadow) {
        // Translating before scaling keeps x and y in unscaled pixels, and the pop restores the
        // matrix so later draws are not scaled.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0);
        ctx.method_51448().method_22905(scale, scale, 1f);
        ctx.method_51433(field_22793, text, 0, 0, color, shadow);
        ctx.method_51448().method_22909();
    }

    private void drawBottomScreen(class_332 ctx) {
        long time = System.currentTimeMillis();
        boolean isEn = isEn();

        // Bottom-screen coordinates are centered on x = 0, so the panel spans -128 to 128.
        ModernRenderer.drawRoundedRect(ctx, -128, 4, 256, 192, 2, -14935006);
        ctx.method_51452();
        ctx.method_25294(-126, 6, 126, 7, 0x15FFFFFF);
        ctx.method_25294(-126, 193, 126, 194, 0x15FFFFFF);
        ctx.method_51452();

        // The order of these early returns sets priority: the result screen, then the running
        // queue, then waiting on the server. Only when none applies is a menu drawn.
        if (battleFinished) {
            String resultText = playerWon ? (isEn ? "VICTORY!" : "VICTOIRE !") : (isEn ? "DEFEAT..." : "DÉFAITE...");
            int colorText = playerWon ? -13318311 : -50384;
            int tw = field_22793.method_1727(resultText);
            ctx.method_51433(field_22793, resultText, -tw / 2, 40, colorText, true);
            drawTouchButton(ctx, -50, 80, 50, 115, isEn ? "Close" : "Fermer", -13984369, -1, true);
            ctx.method_51452();
            return;
        }

        if (isProcessingQueue) {
            String runTxt = isEn ? "The battle progresses..." : "Le combat se déroule...";
            int tw = field_22793.method_1727(runTxt);
            ctx.method_51433(field_22793, runTxt, -tw / 2, 90, -4473925, true);
            ctx.method_51452();
            return;
        }

        // A real battle with no pending request has nothing to answer yet, so the menus stay
        // hidden.
        if (isRealBattle && (latestRealBattleState == null || latestRealBattleState.pendingRequests.isEmpty())) {
            String waitTxt = isEn ? "Waiting for opponent..." : "En attente de l'adversaire...";
            int tw = field_22793.method_1727(waitTxt);
            ctx.method_51433(field_22793, waitTxt, -tw / 2, 90, -4473925, true);
            ctx.method_51452();
            return;
        }

        switch (currentMenu) {
            case MAIN -> {
                drawTouchButton(ctx, -90, 25, 90, 95, "FIGHT", -2742232, -1, true);

                drawTouchButton(ctx, -95, 110, -10, 150, "POKÉMON", -13984369, -1, true);
                drawTouchButton(ctx, 10, 110, 95, 150, "BAG", -1609903, -1, true);
                drawTouchButton(ctx, -40, 160, 40, 185, "RUN", -12223587, -1, true);
                ctx.method_51452();
            }
            case MOVE_SELECT -> {
                // Choosing moves for the second Pokémon reads playerTeam at activePlayerIndex2, so
                // that index must not be -1 when selectingForP2 is set.
                NpcBattleEngine.NpcPokemonConfig active = selectingForP2 ? playerTeam.get(activePlayerIndex2) : getPlayerActive();
                String title = isEn ? "Select move for " + translateSpecies(active.species) + " :" : "Sélec. attaque de " + translateSpecies(active.species) + " :";
                ctx.method_51433(field_22793, title, -110, 12, -10496, false);

                for (int i = 0; i < 4; i++) {
                    // Moves sit in a 2x2 grid: i % 2 picks the column and i / 2 the row.
                    int x1 = i % 2 == 0 ? -110 : 10;
                    int x2 = i % 2 == 0 ? -10 : 110;
                    int y1 = i / 2 == 0 ? 25 : 95;
                    int y2 = i / 2 == 0 ? 85 : 155;
                    
                    String moveLabel = "-";
                    boolean isMoveValid = false;
                    String type = "normal";
                    String ppLabel = "";

                    if (isRealBattle) {
                        if (latestRealBattleState != null && !latestRealBattleState.pendingRequests.isEmpty()) {
                            // In a real battle, move names, types, disabled flags and PP all come
                            // from the first pending request, not from the local team.
                            List<PokeventCobblemonBridge.BattleMoveInfo> bmoves = latestRealBattleState.pendingRequests.get(0).moves;
                            if (i < bmoves.size()) {
                                PokeventCobblemonBridge.BattleMoveInfo bmi = bmoves.get(i);
                                moveLabel = translateMove(bmi.name);
                                isMoveValid = !bmi.disabled;
                                type = bmi.type;
                                ppLabel = "PP " + bmi.pp + "/" + bmi.maxPp;
                            }
                        }
                    } else {
                        if (active.moves != null && i < active.moves.size()) {
                            String m = active.moves.get(i);
                            if (m != null && !m.isEmpty()) {
                                moveLabel = translateMove(m);
                                isMoveValid = true;
                                type = NpcBattleEngine.getMoveType(m);
                                int defaultMaxPp = getMoveDefaultMaxPp(m);
                                // Outside a real battle no PP is spent, so the label always shows
                                // full PP.
                                ppLabel = "PP " + defaultMaxPp + "/" + defaultMaxPp;
                            }
                        }
                    }
                    
                    int typeColor = getTypeColor(type);
                    drawTouchButton(ctx, x1, y1, x2, y2, "", typeColor, -1, isMoveValid);

                    if (isMoveValid) {
                        int mtw = field_22793.method_1727(moveLabel);
                        // Long move names shrink in two steps: above 90 px to 0.75, above 75 px to
                        // 0.85.
                        float moveScale = mtw > 90 ? 0.75f : (mtw > 75 ? 0.85f : 1.0f);
                        // Centering uses the scaled width. A 100 px label drawn at 0.75 is 75 px
                        // wide, so in a 100 px button it starts 12 px in.
                        int labelX = x1 + (int) ((x2 - x1 - (mtw * moveScale)) / 2f);
                        drawScaledText(ctx, moveLabel, labelX, y1 + 12, -1, moveScale, false);

                        String typeTag = type.toUpperCase();
                        float tagScale = 0.75f;
                        int ttw = (int)(field_22793.method_1727(typeTag) * tagScale);
                        int tx1 = x1 + 8;
                        int ty1 = y1 + 35;
                        ModernRenderer.drawRoundedRect(ctx, tx1, ty1, ttw + 4, 9, 2, 0x40000000);
                        drawScaledText(ctx, typeTag, tx1 + 2, ty1 + 1, -1118482, tagScale, false);

                        if (!ppLabel.isEmpty()) {
                            float ppScale = 0.75f;
                            int ppw = (int)(field_22793.method_1727(ppLabel) * ppScale);
                            int ppx = x2 - 8 - ppw;
                            int ppy = y1 + 35;
                            drawScaledText(ctx, ppLabel, ppx, ppy, -3355444, ppScale, false);
                        }
                    } else {
                        ctx.method_51433(field_22793, "-", x1 + (x2 - x1 - field_22793.method_1727("-")) / 2, y1 + 25, -7697774, false);
                    }
                }

                drawTouchButton(ctx, -40, 168, 40, 190, isEn ? "BACK" : "RETOUR", -11908526, -1, true);
                ctx.method_51452();
            }
            case TARGET_SELECT_P1, TARGET_SELECT_P2 -> {
                String activePokeName = currentMenu == DSMenu.TARGET_SELECT_P1 ? getPlayerActive().species : playerTeam.get(activePlayerIndex2).species;
                String targetTitle = isEn ? "Target for " + translateSpecies(activePokeName) + " :" : "Cible pour " + translateSpecies(activePokeName) + " :";
                ctx.method_51433(field_22793, targetTitle, -100, 20, -10496, false);

                NpcBattleEngine.NpcPokemonConfig op1 = getOpponentActive();
                String labelOp1 = translateSpecies(op1.species) + " (PV: " + op1.currentHp + "/" + op1.maxHp + ")";
                // Fainted targets are drawn as inactive buttons.
                drawTouchButton(ctx, -100, 45, 100, 85, labelOp1, -12223587, -1, op1.currentHp > 0);

                // A second target is offered only in a double battle with a second opponent on the
                // field.
                NpcBattleEngine.NpcPokemonConfig op2 = (isDoubleBattle && activeOpponentIndex2 != -1) ? opponentTeam.get(activeOpponentIndex2) : null;
                if (op2 != null) {
                    String labelOp2 = translateSpecies(op2.species) + " (PV: " + op2.currentHp + "/" + op2.maxHp + ")";
                    drawTouchButton(ctx, -100, 95, 100, 135, labelOp2, -12223587, -1, op2.currentHp > 0);
                }
                drawTouchButton(ctx, -40, 155, 40, 180, isEn ? "BACK" : "RETOUR", -11908526, -1, true);
                ctx.method_51452();
            }
            case PARTY_SWAP -> {
                for (int i = 0; i < 6; i++) {
                    int col = i % 2;
                    int row = i / 2;
                    int x1 = col == 0 ? -115 : 5;
                    int x2 = col == 0 ? -5 : 115;
                    // Two columns by three rows: slots are 42 px tall with a 48 px pitch, so the
                    // rows start at 20, 68 and 116.
                    int y1 = 20 + row * 48;
                    int y2 = y1 + 42;
                    
                    // Slots past the team size are drawn as empty placeholders, so the grid always
                    // shows six.
                    if (i < playerTeam.size()) {
                        NpcBattleEngine.NpcPokemonConfig p = playerTeam.get(i);
                        // Comparing against both active indices marks either field Pokémon. An
                        // index of -1 never matches a slot.
                        boolean isSelf = (i == activePlayerIndex || i == activePlayerIndex2);
                        boolean isDead = p.currentHp <= 0;
                        
                        int slotBg = isSelf ? -12766427 : (isDead ? -14013905 : -14537931);
                        int slotBorder = isSelf ? -1457046 : (isDead ? -10864070 : -12759970);
                        
                        ModernRenderer.drawRoundedRectWithBorder(ctx, x1, y1, x2 - x1, y2 - y1, 6, slotBg, slotBorder, 1);
                        ctx.method_51452();

                        SpriteInfo iconSprite = getSpriteInfo(p.species, "icon");
                        if (iconSprite != null) {
                            int h = iconSprite.height;
                            // The icon advances one frame every 150 ms and loops over the sheet's
                            // frames.
                            int frameIndex = (int) ((time / 150) % iconSprite.totalFrames);
                            int destSize = 32;
                            // Resets the shader color to opaque white so an earlier tint does not
                            // carry over to the icon.
                            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                            int iconY = y1 + 5;
                            int iconX = x1 + 4;
                            // Each frame is an h x h square taken at x = frameIndex * h and drawn
                            // at 32x32.
                            ctx.method_25293(iconSprite.id, iconX, iconY, destSize, destSize, frameIndex * h, 0, h, h, iconSprite.width, iconSprite.height);
                            ctx.method_51452();
                        }

                        int textX = x1 + (iconSprite != null ? 38 : 6);
                        String specTrans = translateSpecies(p.species);
                        int specW = field_22793.method_1727(specTrans);
                        float specScale = specW > 70 ? 0.75f : (specW > 55 ? 0.85f : 1.0f);
                        drawScaledText(ctx, specTrans, textX, y1 + 4, -1, specScale, false);
                        
                        float pct = (float) p.currentHp / p.maxHp;
                        int hpColor = pct > 0.5f ? -13318311 : (pct > 0.2f ? -13312 : -50384);
                        int barW = x2 - textX - 6;
                        ModernRenderer.drawProgressBar(ctx, textX, y1 + 16, barW, 4, pct, hpColor, 0x30FFFFFF);

                        float detailScale = 0.75f;
                        drawScaledText(ctx, "Lv" + p.level, textX, y1 + 25, -4473925, detailScale, false);

                        String hpText = p.currentHp + "/" + p.maxHp;
                        int hW = (int)(field_22793.method_1727(hpText) * detailScale);
                        drawScaledText(ctx, hpText, x2 - hW - 6, y1 + 25, isDead ? -50384 : -2236963, detailScale, false);
                        
                        if (isDead) {
                            ModernRenderer.drawRoundedRect(ctx, x1, y1, x2 - x1, y2 - y1, 6, 0x40FF0000);
                            int koW = field_22793.method_1727("K.O.");
                            ctx.method_51433(field_22793, "K.O.", x1 + (x2 - x1 - koW) / 2, y1 + (y2 - y1 - 9) / 2, -50384, true);
                        }
                        ctx.method_51452();
                    } else {
                        ModernRenderer.drawRoundedRectWithBorder(ctx, x1, y1, x2 - x1, y2 - y1, 6, -14869214, -13882318, 1);
                        ctx.method_51433(field_22793, "-", x1 + (x2 - x1 - field_22793.method_1727("-")) / 2, y1 + (y2 - y1 - 9) / 2, -10855838, false);
                        ctx.method_51452();
                    }
                }
                
                // Back appears only while every active Pokémon still has HP. After a faint the
                // player has to pick a replacement.
                boolean canCancel = getPlayerActive().currentHp > 0 && (!isDoubleBattle || (activePlayerIndex2 == -1 || playerTeam.get(activePlayerIndex2).currentHp > 0));
                if (canCancel) {
                    drawTouchButton(ctx, -40, 172, 40, 192, isEn ? "BACK" : "RETOUR", -11908526, -1, true);
                }
                ctx.method_51452();
            }
            case BAG_SELECT -> {
                drawTouchButton(ctx, -110, 20, 110, 52, "🔴 Poké Ball Standard", -3790808, -1, true);
                drawTouchButton(ctx, -110, 58, 110, 90, "🔵 Super Ball", -15374912, -1, true);
                drawTouchButton(ctx, -110, 96, 110, 128, "🟡 Hyper Ball", -688361, -1, true);
                drawTouchButton(ctx, -110, 134, 110, 166, "⚫ Master Ball", -11922292, -1, true);
                drawTouchButton(ctx, -40, 170, 40, 192, isEn ? "BACK" : "RETOUR", -11908526, -1, true);
                ctx.method_51452();
            }
        }
    }

    private void drawTouchButton(class_332 ctx, int x1, int y1, int x2, int y2, String label, int baseColor, int textColor, boolean active) {
        int w = x2 - x1;
        int h = y2 - y1;
        // Inactive buttons ignore the given colors and use a fixed grey fill, border and text.
        int fillColor = active ? baseColor : -13290180;
        int borderColor = active ? ModernRenderer.blendColors(baseColor, -1, 0.2f) : -11184804;
        
        ModernRenderer.drawRoundedRectWithBorder(ctx, x1, y1, w, h, 6, fillColor, borderColor, 1);

        if (active) {
            ctx.method_25294(x1 + 3, y1 + 1, x2 - 3, y1 + 2, 0x30FFFFFF);
        }

        if (label != null && !label.isEmpty()) {
            int tw = field_22793.method_1727(label);
            int tx = x1 + (w - tw) / 2;
            // 9 is the font's line height, so this centers one line vertically.
            int ty = y1 + (h - 9) / 2;
            ctx.method_51433(field_22793, label, tx, ty, active ? textColor : -8750462, false);
        }
    }

    private int getTypeColor(String type) {
        if (type == null) return -6314593;
        // Matching ignores case and surrounding spaces. Null and unknown types share the neutral
        // default color.
        return switch (type.toLowerCase().trim()) {
            case "fire" -> -1943490;
            case "water" -> -10517022;
            case "grass" -> -10505377;
            case "electric" -> -1920194;
            case "ice" -> -9190718;
            case "fighting" -> -5947842;
            case "poison" -> -5939291;
            case "ground" -> -2969505;
            case "flying" -> -6314542;
            case "psychic" -> -1941627;
            case "bug" -> -6311106;
            case "rock" -> -5003937;
            case "ghost" -> -8757339;
            case "dragon" -> -9216030;
            case "dark" -> -10531250;
            case "steel" -> -5000254;
            case "fairy" -> -1925197;
            default -> -6314593;
        };
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        // Layout space is sized for a 360x460 area centered on the screen, and the scale is capped
        // at 1.2. A 720x920 window would give 2 but uses 1.2.
        float scale = Math.min(1.2f, Math.min((float) field_22789 / 360f, (float) field_22790 / 460f));
        // Convert screen coordinates into the centered, scaled layout space
        double rx = (mouseX - cx) / scale;
        double ry = (mouseY - cy) / scale;

        // Only a handled click plays the sound and consumes the event; any other click goes to the
        // default screen handling.
        if (handleTouchClick(rx, ry)) {
            playSound(class_3417.field_15015.comp_349());
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

}
