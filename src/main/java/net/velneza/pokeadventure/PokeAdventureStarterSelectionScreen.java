/*
 * Shows a dimmed overlay with three starter pokeballs, an animated reveal of the highlighted one,
 * an info card and a yes/no confirmation, then submits the chosen species. Keys and clicks change
 * `sel` through select(), which restarts `revealTicks`; each tick advances that counter, and
 * revealProgress() feeds drawBall, drawEmergingStarter and the spark rays so the lid opens once
 * progress passes OPEN_AT. `isConfirming` and `isSending` gate input in that order: confirming
 * routes keys to the popup, and sending swallows all input until fail() clears it or success
 * replaces the screen. Frame, ball and hit-test positions come from PokeAdventureLayout, so
 * drawing and clicking share one geometry.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.AuthoritativeBattleClient;
import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7833;
import org.lwjgl.glfw.GLFW;

/**
 * Three-ball starter picker (Bulbasaur / Charmander / Squirtle). The choice is sent to the
 * server, or to the shared co-op team when playing in co-op.
 */
@Environment(EnvType.CLIENT)
public class PokeAdventureStarterSelectionScreen extends class_437 {

    /**
     * `accent` colours the name in the ball row and on the card, `types` drives the coloured tag
     * chips, and `fallback` is the texture drawn when no battle sprite is found for `species`.
     */
    private record Starter(String species, String nameFr, String nameEn, String[] types,
                           int accent, class_2960 fallback, String flavourFr, String flavourEn) {}

    private static final class_2960 TEX_BULBASAUR = class_2960.method_60655("velneza", "textures/gui/pokevent/starters/bulbasaur.png");
    private static final class_2960 TEX_CHARMANDER = class_2960.method_60655("velneza", "textures/gui/pokevent/starters/charmander.png");
    private static final class_2960 TEX_SQUIRTLE = class_2960.method_60655("velneza", "textures/gui/pokevent/starters/squirtle.png");
    /**
     * Sampled as a 1024x1024 sheet in drawBall; the ART_* constants below give the pokeball's
     * source rectangle inside it.
     */
    private static final class_2960 TEX_POKEBALL = class_2960.method_60655("velneza", "textures/poke_adventure_spritesheet.png");

    /**
     * Array order is the on-screen order: index i is drawn at ballCenterX(i) and is what `sel`
     * points to.
     */
    private static final Starter[] STARTERS = {
            new Starter("Bulbasaur", "Bulbizarre", "Bulbasaur", new String[]{"grass", "poison"}, 0xFF4CAF50, TEX_BULBASAUR,
                    "Patient et robuste : le bulbe dans son dos stocke l'\u00e9nergie du soleil.",
                    "Patient and sturdy: the bulb on its back stores solar energy."),
            new Starter("Charmander", "Salam\u00e8che", "Charmander", new String[]{"fire"}, 0xFFFF5722, TEX_CHARMANDER,
                    "Vif et t\u00e9m\u00e9raire : la flamme de sa queue traduit son humeur.",
                    "Bold and lively: the flame on its tail mirrors its mood."),
            new Starter("Squirtle", "Carapuce", "Squirtle", new String[]{"water"}, 0xFF2196F3, TEX_SQUIRTLE,
                    "Calme et protecteur : sa carapace encaisse les coups les plus durs.",
                    "Calm and protective: its shell absorbs the hardest blows.")
    };

    private static final int REVEAL_TICKS = 16;
    /**
     * Fraction of the reveal during which the ball stays closed; with 16 reveal ticks, tick 3
     * gives 3/16 = 0.1875 (closed) and tick 4 gives 0.25 (opening), so the lid starts moving on
     * the fourth tick.
     */
    private static final float OPEN_AT = 0.22f;
    private final class_437 parentScreen;
    /**
     * Index into STARTERS, kept in 0..2 by select(); starting at 1 highlights the middle ball.
     */
    private int sel = 1;
    /**
     * While true every key and click is consumed, so the choice cannot change or be resent
     * mid-request.
     */
    private boolean isSending = false;
    /**
     * When non-empty this replaces the footer hint, drawn in `statusColor`.
     */
    private String statusMessage = "";
    private int statusColor = 0xFFFFFFFF;
    private boolean isConfirming = false;
    /**
     * Idle clock that drives the ball bob and the blinking arrow; it never resets.
     */
    private long ticks = 0;
    private int revealTicks = 0;
    private static final int BALL_SIZE = 44;
    /**
     * Closed ball spans ART_W x ART_H texels from v = 837; the top ART_TOP_H rows are the lid, and
     * the base is read from v = 930 (837 + 93) with the remaining 94 rows.
     */
    private static final int ART_V = 837;
    private static final int ART_W = 181;
    private static final int ART_H = 187;
    private static final int ART_TOP_H = 93;
    /**
     * Drawn width on screen, while BALL_SIZE is the drawn height, so the ball is 42x44 pixels.
     */
    private static final int BALL_ART_W = 42;
    private static final int SPRITE_SIZE = 56;

    public PokeAdventureStarterSelectionScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Choix du Starter Pok\u00e9-Adventure"));
        this.parentScreen = parentScreen;
    }

    /**
     * Reads the language at each call, so text follows a language change on the next frame.
     */
    private static String tr(String fr, String en) {
        return LanguageUtil.isEnglish() ? en : fr;
    }

    private Starter selected() {
        // Clamps `sel` so an out-of-range value can never index past the array.
        return STARTERS[Math.max(0, Math.min(STARTERS.length - 1, sel))];
    }

    private static String starterName(Starter s) {
        return LanguageUtil.isEnglish() ? s.nameEn() : s.nameFr();
    }

    private static int typeColor(String type) {
        return switch (type) {
            case "grass" -> 0xFF4CAF50;
            case "poison" -> 0xFF9C27B0;
            case "fire" -> 0xFFFF7043;
            case "water" -> 0xFF42A5F5;
            default -> 0xFF78909C;
        };
    }

    private static String typeLabel(String type) {
        boolean en = LanguageUtil.isEnglish();
        return switch (type) {
            case "grass" -> en ? "GRASS" : "PLANTE";
            case "poison" -> en ? "POISON" : "POISON";
            case "fire" -> en ? "FIRE" : "FEU";
            case "water" -> en ? "WATER" : "EAU";
            // Unknown types fall back to their own id in upper case, using Locale.ROOT so the
            // result does not depend on the user's locale.
            default -> type.toUpperCase(Locale.ROOT);
        };
    }

    /** Advances the idle clock and the ball-opening reveal animation. */
    @Override
    public void method_25393() {
        super.method_25393();
        ticks++;
        // Capped at REVEAL_TICKS so revealProgress() stays at 1 once the ball is fully open.
        if (revealTicks < REVEAL_TICKS) revealTicks++;
    }

    private void select(int index) {
        // Wraps in both directions: index -1 gives ((-1 % 3) + 3) % 3 = 2 and index 3 gives 0, so
        // left from the first ball goes to the last.
        int next = ((index % STARTERS.length) + STARTERS.length) % STARTERS.length;
        // Re-selecting the current ball keeps the animation where it is; only a change of ball
        // replays the opening.
        if (next != sel) revealTicks = 0;
        sel = next;
        // The click sound is only played when a client and a player exist.
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
        }
    }

    private int frameW() { return 340; }
    private int frameH() { return 280; }
    /**
     * Width and height are fixed here, while X and Y come from the layout helper, which must
     * assume the same 340x280 frame.
     */
    private int frameX() { return PokeAdventureLayout.starterFrameX(this.field_22789); }
    private int frameY() { return PokeAdventureLayout.starterFrameY(this.field_22790); }
    private int ballCenterX(int i) { return PokeAdventureLayout.starterBallCenterX(this.field_22789, i); }
    private int ballCenterY() { return PokeAdventureLayout.starterBallCenterY(this.field_22790); }
    private int tableY() { return PokeAdventureLayout.starterTableY(this.field_22790); }

    /** Header box: vertically-centred title on a solid fill with a 1px white outline. */
    private void drawHeaderBox(class_332 context, int x, int y, int w, int h, String title, int headerColor) {
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 6, headerColor, 0xFFFFFFFF, 1);
        // (h - 9) / 2 centres the 9-pixel font line; for the 28-pixel header it puts the text 9
        // pixels down.
        context.method_51433(this.field_22793, title, x + 8, y + (h - 9) / 2, 0xFFFFFFFF, false);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draw the parent beneath the overlay, unless it is a lab screen that cannot host an overlay at this size.
        boolean parentReady = parentScreen != null && (!(parentScreen instanceof PokeAdventureLab2DScreen lab)
                || lab.canRenderAsOverlayParent(this.field_22789, this.field_22790));
        // The parent is painted first and its batched drawing flushed, so the overlay goes on top
        // of it.
        if (parentReady) {
            parentScreen.method_25394(context, mouseX, mouseY, delta);
            context.method_51452();
        } else {
            // Calls the super background directly because this class overrides method_25420 with
            // an empty body.
            super.method_25420(context, mouseX, mouseY, delta);
        }
        // Translucent black dims whatever was drawn underneath, parent or default background.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0000000);

        final int centerX = this.field_22789 / 2;
        int startX = frameX();
        int startY = frameY();
        int frameWidth = frameW();
        int frameHeight = frameH();
        ModernRenderer.drawRoundedRectWithBorder(context, startX, startY, frameWidth, frameHeight, 12,
                0xFF14131B, 0xFF4A495C, 3);
        drawHeaderBox(context, startX, startY, frameWidth, 28,
                tr("\uD83E\uDDEC CHOISISSEZ VOTRE POK\u00C9MON DE D\u00C9PART", "\uD83E\uDDEC CHOOSE YOUR FIRST POK\u00C9MON"), 0xFFE91E63);
        // Call order is the layering: glow under the balls, emerging sprite over its ball, then
        // the card, footer and popup.
        drawSpotlight(context);
        drawBallRow(context);
        drawEmergingStarter(context);
        drawInfoCard(context, startX, startY, frameWidth);

        int footerY = PokeAdventureLayout.starterFooterY(this.field_22790);
        ModernRenderer.drawRoundedRect(context, startX + 24, footerY, frameWidth - 48, 22, 6, 0xFF111116);
        String hint = isSending ? tr("Envoi du choix...", "Sending your choice\u2026")
                : tr("\u2190 \u2192 S\u00E9lectionner  |  [Entr\u00E9e / E] Choisir", "\u2190 \u2192 Select  |  [Enter / E] Choose");
        // A status message wins over both hints, including the "sending" hint once
        // sendStarterChoice has set its own text.
        if (!statusMessage.isEmpty()) hint = statusMessage;
        context.method_25300(this.field_22793, hint, centerX, footerY + 7, statusColor);

        if (isConfirming) {
            drawConfirmation(context, mouseX, mouseY);
        }

        // Runs last so child widgets draw on top; the empty method_25420 keeps it from repainting
        // a background over the overlay.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    /** Soft warm glow pooled on the selected pokeball, lighting the ball and table beneath it. */
    private void drawSpotlight(class_332 context) {
        int cx = ballCenterX(sel);
        int cy = ballCenterY();
        // Six stacked circles with radii 42 down to 17, each only 0x05 alpha, so the centre
        // receives six layers and the glow fades toward the rim.
        for (int r = 6; r >= 1; r--) {
            ModernRenderer.drawCircle(context, cx, cy - 2, 12 + r * 5, 0x05FFE9B0);
        }
        context.method_25294(cx - 24, tableY() - 1, cx + 24, tableY() + 2, 0x2EFFE9B0);
    }

    private void drawBallRow(class_332 context) {
        // Table: a rounded slab under the balls + a faint top highlight line.
        ModernRenderer.drawRoundedRect(context, frameX() + 18, tableY(), frameW() - 36, 8, 3, 0xFF2B2A38);
        context.method_25294(frameX() + 18, tableY(), frameX() + frameW() - 18, tableY() + 1, 0x30FFFFFF);

        float p = revealProgress();
        for (int i = 0; i < STARTERS.length; i++) {
            boolean isSelected = (i == sel);
            int cx = ballCenterX(i);
            // Only the selected ball bobs: sin(ticks / 6) * 2 moves it up to 2 pixels each way,
            // one cycle taking about 38 ticks.
            int cy = ballCenterY() + (isSelected ? Math.round((float) Math.sin(ticks / 6.0) * 2f) : 0);

            // Contact shadow grounding each ball on the table + a wider ambient shadow beneath.
            int shadowW = isSelected ? 20 : 17;
            context.method_25294(cx - shadowW / 2, tableY() - 1, cx + shadowW / 2, tableY() + 2, 0x55000000);
            context.method_25294(cx - shadowW / 3, tableY() - 2, cx + shadowW / 3, tableY() + 3, 0x40000000);

            // Unselected balls get openness 0, so only the selected one can open.
            drawBall(context, cx, cy, isSelected ? p : 0f);

            if (isSelected) {
                // Integer division makes the arrow show for 8 ticks and hide for the next 8.
                if ((ticks / 8) % 2 == 0) {
                    context.method_25300(this.field_22793, "\u25BC", cx, cy - BALL_SIZE, 0xFFFFC107);
                }
                // One-shot flash sparks radiating as the ball opens.
                if (p > OPEN_AT && p < 1f) {
                    // Remaps the opening phase to 0..1; at p = 0.5, fp = 0.28 / 0.78 ≈ 0.36 and
                    // alpha = round(0.64 * 210) = 135.
                    float fp = (p - OPEN_AT) / (1f - OPEN_AT);
                    int alpha = Math.max(0, Math.round((1f - fp) * 210f));
                    for (int ray = 0; ray < 8; ray++) {
                        // Eight rays 45 degrees apart; each is a 7-pixel segment whose inner end
                        // moves out from 6 to 18 pixels, centred 4 pixels above the ball centre.
                        double ang = ray * Math.PI / 4.0;
                        int r0 = 6 + Math.round(fp * 12f);
                        int r1 = r0 + 7;
                        int x1 = cx + (int) Math.round(Math.cos(ang) * r0);
                        int y1 = (cy - 4) + (int) Math.round(Math.sin(ang) * r0);
                        int x2 = cx + (int) Math.round(Math.cos(ang) * r1);
                        int y2 = (cy - 4) + (int) Math.round(Math.sin(ang) * r1);
                        // Each ray is filled as the axis-aligned box around its segment, padded by
                        // 2 pixels so horizontal and vertical rays still have thickness.
                        context.method_25294(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 2, Math.max(y1, y2) + 2,
                                (alpha << 24) | 0x00FFF6D0);
                    }
                }
            }

            context.method_25300(this.field_22793, starterName(STARTERS[i]), cx, tableY() + 12,
                    isSelected ? STARTERS[i].accent() : 0xFF8A8A96);
        }
    }

    private float revealProgress() {
        // Maps 0..REVEAL_TICKS onto 0..1.
        return Math.min(1f, revealTicks / (float) REVEAL_TICKS);
    }

    /** Closed pokeball from the sprite sheet, or the lid lifting and tilting on its hinge while opening. */
    private void drawBall(class_332 context, int cx, int cy, float openness) {
        int half = BALL_SIZE / 2;
        int left = cx - BALL_ART_W / 2;

        // At or below OPEN_AT the whole ball is drawn from one texture rectangle.
        if (openness <= OPEN_AT) {
            context.method_25293(TEX_POKEBALL, left, cy - half, BALL_ART_W, BALL_SIZE,
                    0, ART_V, ART_W, ART_H, 1024, 1024);
            return;
        }

        float frac = (openness - OPEN_AT) / (1f - OPEN_AT);
        // The base stays fixed below the centre line, drawn into the lower half of the ball's box.
        context.method_25293(TEX_POKEBALL, left, cy, BALL_ART_W, half, 0, 930, ART_W, ART_H - ART_TOP_H, 1024, 1024);
        // At full openness the lid is raised 9 pixels and tilted -22 degrees; both scale linearly
        // with frac.
        int lift = Math.round(frac * 9f);
        float angle = -frac * 22f;
        // Push and pop keep the rotation to the lid; translating to the lid's top centre,
        // rotating, then translating back makes it turn about that point.
        context.method_51448().method_22903();
        context.method_51448().method_46416(cx, cy - half - lift, 0);
        context.method_51448().method_22907(class_7833.field_40718.rotationDegrees(angle));
        context.method_51448().method_46416(-cx, -(cy - half - lift), 0);
        context.method_25293(TEX_POKEBALL, left, cy - half - lift, BALL_ART_W, half, 0, ART_V, ART_W, ART_TOP_H, 1024, 1024);
        context.method_51448().method_22909();
    }

    private void drawEmergingStarter(class_332 context) {
        float p = revealProgress();
        if (p <= OPEN_AT) return;
        // Same opening-phase remap as the sparks; the early return above guarantees p > OPEN_AT
        // here.
        float gp = Math.min(1f, (p - OPEN_AT) / (1f - OPEN_AT));
        // Grows from 45% to 100% of 56 pixels: about 25 pixels when opening starts, 56 at the end,
        // never below 8.
        int size = Math.max(8, Math.round(SPRITE_SIZE * (0.45f + 0.55f * gp)));
        int cx = ballCenterX(sel);
        // The sprite's bottom starts 2 pixels above the ball's top and rises another 10 pixels as
        // it grows.
        int bottom = ballCenterY() - BALL_SIZE / 2 - 2 - Math.round(gp * 10f);
        // Opacity starts at 0.25 and reaches 1 at gp ≈ 0.54.
        float alpha = Math.min(1f, 0.25f + gp * 1.4f);
        if (alpha < 0.999f) RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        drawStarterSprite(context, selected(), cx - size / 2, bottom - size, size);
        // Restores the shader colour so later draws are not left translucent; it is only touched
        // when alpha was lowered.
        if (alpha < 0.999f) RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private void drawInfoCard(class_332 context, int startX, int startY, int frameWidth) {
        Starter selected = selected();
        int infoY = PokeAdventureLayout.starterCardY(this.field_22790);
        int infoX = startX + 24;
        int infoW = frameWidth - 48;
        int infoH = PokeAdventureLayout.starterCardH();
        ModernRenderer.drawRoundedRect(context, infoX, infoY, infoW, infoH, 8, 0xFF1E1E2E);

        context.method_51433(this.field_22793, starterName(selected), infoX + 12, infoY + 9, selected.accent(), true);
        // Type chips start 10 pixels after the measured width of the name and advance by each
        // chip's width plus 4.
        int tagX = infoX + 12 + this.field_22793.method_1727(starterName(selected)) + 10;
        for (String type : selected.types()) {
            String label = typeLabel(type);
            int tw = this.field_22793.method_1727(label) + 10;
            ModernRenderer.drawRoundedRect(context, tagX, infoY + 7, tw, 12, 4, typeColor(type));
            context.method_51433(this.field_22793, label, tagX + 5, infoY + 9, 0xFFFFFFFF, false);
            tagX += tw + 4;
        }

        context.method_51433(this.field_22793, tr("Niveau 5  \u00B7  IV 20 partout", "Level 5  \u00B7  20 IVs across the board"), infoX + 12, infoY + 26, 0xFF90A4AE, false);
        context.method_51433(this.field_22793, tr("Capacit\u00E9s : learnset Cobblemon officiel", "Moves: official Cobblemon learnset"), infoX + 12, infoY + 38, 0xFFFFCA28, false);

        String flavor = LanguageUtil.isEnglish() ? selected.flavourEn() : selected.flavourFr();
        int ly = infoY + 54;
        // Flavour text wraps to the card's inner width; lines start at +54 and step by 10, and the
        // +70 limit stops after +64, so at most two lines show.
        for (class_5481 line : this.field_22793.method_1728(class_2561.method_43470(flavor), infoW - 24)) {
            if (ly > infoY + 70) break;
            context.method_51430(this.field_22793, line, infoX + 12, ly, 0xFF8E9BA8, false);
            ly += 10;
        }
    }

    private void drawStarterSprite(class_332 context, Starter starter, int x, int y, int size) {
        // A battle sprite is drawn as a square taken from the left of its texture (height x
        // height), scaled to `size`; without usable info the 64x64 fallback texture is used.
        ArenaClientBattleScreen.SpriteInfo info = ArenaClientBattleScreen.getSpriteInfo(starter.species(), "front");
        if (info != null && info.height > 0) {
            context.method_25293(info.id, x, y, size, size, 0.0f, 0.0f, info.height, info.height, info.width, info.height);
        } else {
            context.method_25293(starter.fallback(), x, y, size, size, 0.0f, 0.0f, 64, 64, 64, 64);
        }
    }

    /**
     * Popup size and button boxes are repeated in method_25402; both places must change together
     * or clicks will miss the drawn buttons.
     */
    private void drawConfirmation(class_332 context, int mouseX, int mouseY) {
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int popupW = 200;
        int popupH = 54;
        int popupX = centerX - popupW / 2;
        int popupY = centerY - popupH / 2;
        ModernRenderer.drawRoundedRectWithBorder(context, popupX, popupY, popupW, popupH, 6, 0xEE1E1E2E, 0xFF4A495C, 2);
        context.method_25300(this.field_22793, tr("Prendre " + starterName(selected()) + " ?", "Take " + starterName(selected()) + "?"), centerX, popupY + 10, 0xFFFFFFFF);

        // Buttons are 70x16: YES spans x +20..+90 and NO +110..+180, both y +28..+44, bounds
        // inclusive.
        boolean hoverYes = mouseX >= popupX + 20 && mouseX <= popupX + 90 && mouseY >= popupY + 28 && mouseY <= popupY + 44;
        boolean hoverNo = mouseX >= popupX + 110 && mouseX <= popupX + 180 && mouseY >= popupY + 28 && mouseY <= popupY + 44;
        ModernRenderer.drawRoundedRectWithBorder(context, popupX + 20, popupY + 28, 70, 16, 4, hoverYes ? 0xFF388E3C : 0xFF2E7D32, 0xFFFFFFFF, 1);
        ModernRenderer.drawRoundedRectWithBorder(context, popupX + 110, popupY + 28, 70, 16, 4, hoverNo ? 0xFFD32F2F : 0xFFC62828, 0xFFFFFFFF, 1);
        context.method_25300(this.field_22793, tr("OUI", "YES"), popupX + 55, popupY + 32, 0xFFFFFFFF);
        context.method_25300(this.field_22793, tr("NON", "NO"), popupX + 145, popupY + 32, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Returning true for every key while sending also swallows Escape, so the screen stays
        // open until the request finishes.
        if (isSending) return true;

        if (isConfirming) {
            // Escape only dismisses the popup here and returns early, so the base handler never
            // closes the screen while confirming.
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                isConfirming = false;
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
                }
                return true;
            }
            // Only Enter and Space confirm; E, which opens the popup, does nothing inside it.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE) {
                isConfirming = false;
                sendStarterChoice();
                return true;
            }
            // Any other key falls through to the base handler.
            return super.method_25404(keyCode, scanCode, modifiers);
        }

        if (keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_A || keyCode == GLFW.GLFW_KEY_Q) {
            select(sel - 1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_D) {
            select(sel + 1);
            return true;
        }
        // Opens the popup without sending; the request only goes out after a second confirmation.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_SPACE || keyCode == GLFW.GLFW_KEY_E) {
            isConfirming = true;
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
            }
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (isSending) return true;

        if (isConfirming) {
            int centerX = this.field_22789 / 2;
            int centerY = this.field_22790 / 2;
            int popupW = 200;
            int popupH = 54;
            int popupX = centerX - popupW / 2;
            int popupY = centerY - popupH / 2;

            // Same YES box as drawn in drawConfirmation.
            if (mouseX >= popupX + 20 && mouseX <= popupX + 90 && mouseY >= popupY + 28 && mouseY <= popupY + 44) {
                isConfirming = false;
                sendStarterChoice();
                return true;
            }
            if (mouseX >= popupX + 110 && mouseX <= popupX + 180 && mouseY >= popupY + 28 && mouseY <= popupY + 44) {
                isConfirming = false;
                if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                    this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.5f, 1.0f);
                }
                return true;
            }
            return super.method_25402(mouseX, mouseY, button);
        }

        // A negative slot means the click hit no ball.
        final int slot = PokeAdventureLayout.starterHitSlot(this.field_22789, this.field_22790, mouseX, mouseY);
        if (slot >= 0) {
            // Clicking the highlighted ball opens the popup; clicking another ball only selects
            // it, so a new choice takes two clicks.
            if (slot == sel) {
                isConfirming = true;
            }
            select(slot);
            return true;
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    private void sendStarterChoice() {
        // Without a client player nothing is sent and the flags stay unchanged.
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        // Set before the request so input is blocked from this point.
        isSending = true;
        statusMessage = tr("Enregistrement de votre Pok\u00E9mon...", "Saving your Pok\u00E9mon\u2026");
        statusColor = 0xFFFFCA28;

        // Co-op picks go through the shared team endpoint.
        CompletableFuture<JsonObject> request =
                PokeAdventureGroupClient.coop()
                        ? coopStarterChoice(selected().species())
                        : AuthoritativeBattleClient.get().chooseStarter(selected().species());
        // The future completes off the render thread, so the sound and screen switch are posted
        // back to the client thread with execute.
        request.thenAccept(obj -> {
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    if (this.field_22787.field_1724 != null) {
                        this.field_22787.field_1724.method_5783(class_3417.field_15195, PokeAdventureAudio.effects(0.8f), 1.0f);
                    }
                    // Returns to the lab screen that opened this one when there is one; otherwise
                    // opens a new lab screen with a null parent.
                    this.field_22787.method_1507(parentScreen instanceof PokeAdventureLab2DScreen
                            ? parentScreen
                            : new PokeAdventureLab2DScreen(null));
                });
            }
        }).exceptionally(ex -> {
            // Any failure, including one from the co-op chain, becomes a readable message, and
            // fail() re-enables input.
            if (this.field_22787 != null) this.field_22787.execute(() -> fail(explain(ex)));
            return null;
        });
    }

    /**
     * Co-op starter pick: reads the shared team's current revision, then submits the species
     * together with a request id and the expected revision.
     */
    private CompletableFuture<JsonObject> coopStarterChoice(String species) {
        JsonObject body = new JsonObject();
        body.addProperty("species", species);
        // One request id per pick, shared by the revision read and the submit that follow.
        String requestId = UUID.randomUUID().toString();
        body.addProperty("request_id", requestId);
        // Two calls in sequence: the team is read with no body first, then the starter is
        // submitted with that revision.
        return PokeAdventureHttp.json("/coop/team", null).thenCompose(team -> {
            // A team reply without a revision is treated as revision 0.
            long revision = team.has("revision") ? team.get("revision").getAsLong() : 0L;
            body.addProperty("expected_revision", revision);
            return PokeAdventureHttp.json("/coop/team/starter", body);
        });
    }

    private String explain(Throwable error) {
        // Unwraps one level, since errors passed through a CompletableFuture usually arrive
        // wrapped in a CompletionException.
        final Throwable cause = error.getCause() == null ? error : error.getCause();
        // String.valueOf turns a null message into "null", so the contains checks below never
        // throw.
        final String message = String.valueOf(cause.getMessage());
        if (message.contains("coop_host_keeps_existing_team")) {
            return tr("L'h\u00F4te garde son \u00E9quipe : son starter est d\u00E9j\u00E0 celui de la partie.",
                    "The host keeps their team: their starter is already the party's.");
        }
        if (message.contains("coop_use_team_starter")) {
            return tr("En coop\u00E9ration, le starter rejoint l'\u00E9quipe partag\u00E9e. R\u00E9essayez.",
                    "In co-op the starter joins the shared team. Please retry.");
        }
        if (message.contains("starter_already_selected")) {
            return tr("Vous avez d\u00E9j\u00E0 un starter.", "You already have a starter.");
        }
        // Unrecognised errors show the raw message after a network-error prefix.
        return tr("Erreur r\u00E9seau : ", "Network error: ") + message;
    }

    private void fail(String msg) {
        // Clears the sending flag so the player can choose again; the red message stays in the
        // footer.
        isSending = false;
        statusMessage = msg;
        statusColor = 0xFFEF5350;
    }
}
