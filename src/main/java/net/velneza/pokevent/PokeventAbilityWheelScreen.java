/*
 * Shows three ability cards (SLOW, VISION, TP) in a row, reading ownership flags and cooldown
 * deadlines from PokeventState. Drawing and click handling each recompute the same card geometry
 * from the screen size, so the two must stay in step. A click or a 1/2/3 key on a ready ability
 * goes through executeAbility. That method requires a WebSocket connection, sends the use request,
 * writes local cooldown deadlines back into PokeventState and closes the screen. Cooldowns are
 * absolute millisecond timestamps compared against System.currentTimeMillis().
 */
package net.velneza.pokevent;

import java.util.Locale;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public class PokeventAbilityWheelScreen extends class_437 {
    /**
     * Card size and spacing in GUI pixels, used by both drawing and hit-testing, so changing them
     * moves the drawn cards and the click areas together.
     */
    private static final int CARD_W = 110;
    private static final int CARD_H = 150;
    private static final int GAP = 15;

    public PokeventAbilityWheelScreen() {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Pokévent Abilities Menu" : "Menu des Capacités Pokévent"));
    }

    /**
     * Adds no widgets; every card is drawn and hit-tested by hand.
     */
    @Override
    protected void method_25426() {
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Layout is anchored on the screen centre, with the title 104 px and the subtitle 90 px
        // above it.
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        boolean isEn = LanguageUtil.isEnglish();

        // Draw Header text centered above the cards
        class_2561 titleText = class_2561.method_43470(isEn ? "✦ POKEVENT ABILITIES" : "✦ CAPACITÉS POKEVENT");
        int titleW = field_22793.method_27525(titleText);
        ctx.method_27535(field_22793, titleText, centerX - titleW / 2, centerY - 104, 0xFFFFB830);

        class_2561 subText = class_2561.method_43470(isEn ? "Press [1, 2, 3] or Click to activate power" : "Appuyez sur [1, 2, 3] ou Cliquez pour activer un pouvoir");
        int subW = field_22793.method_27525(subText);
        ctx.method_51439(field_22793, subText, centerX - subW / 2, centerY - 90, 0xFF94A3B8, false);

        // Row of 3 Cards
        int startX = centerX - (3 * CARD_W + 2 * GAP) / 2;
        // The row is 3*110 + 2*15 = 360 px wide. On a 400-px-wide screen, startX = 200 - 180 = 20,
        // so the cards start at x 20, 145 and 270. cardY centres the 150-px cards vertically.
        int cardY = centerY - CARD_H / 2;

        // ── Capacité 1 : SLOW ───────────────────────────────────────────────
        renderCard(ctx, startX, cardY, mouseX, mouseY,
                "SLOW",
                isEn ? "💥 Shockwave" : "💥 Onde de Choc",
                isEn ? "Slows (II) and blinds\n(Blindness I) all\nplayers in a 15-block\nradius for 5s." :
                        "Ralentit (II) et aveugle\n(Blindness I) tous les\njoueurs dans un rayon\nde 15 blocs pendant 5s.",
                PokeventState.hasAbilitySlow,
                PokeventState.slowCooldown,
                0xFFFF453A, // red accent
                1);

        // ── Capacité 2 : VISION ─────────────────────────────────────────────
        renderCard(ctx, startX + CARD_W + GAP, cardY, mouseX, mouseY,
                "VISION",
                isEn ? "👁 Divine Vision" : "👁 Vision Divine",
                isEn ? "Reveals all players\nthrough walls\n(glowing outline effect)\nfor 15 seconds." :
                        "Révèle tous les joueurs\nà travers les murs\n(effet lumineux brillant)\npendant 15 secondes.",
                PokeventState.hasAbilityVision,
                PokeventState.visionCooldown,
                0xFF38BDF8, // sky blue accent
                2);

        // ── Capacité 3 : TP ─────────────────────────────────────────────────
        renderCard(ctx, startX + 2 * (CARD_W + GAP), cardY, mouseX, mouseY,
                "TP",
                isEn ? "🌌 Eclipse Mist" : "🌌 Brume d'Éclipse",
                isEn ? "Creates a thick smoke screen\nof 9x9 (30s) and grants\nSpeed II (15s) effect\nto escape." :
                        "Crée un écran de fumée épais\nde 9x9 (30s) et octroie\nl'effet Speed II (15s)\npour pouvoir s'enfuir.",
                PokeventState.hasAbilityTp,
                PokeventState.tpCooldown,
                0xFFD166FF, // violet accent
                3);
    }

    // No background is drawn behind the cards
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    /**
     * Picks one of three looks: not owned (locked), owned with a future deadline (cooldown), or
     * owned past its deadline (ready). Hovering changes only the fill and border of a ready card.
     */
    private void renderCard(class_332 ctx, int x, int y, int mouseX, int mouseY, String id, String name, String desc, boolean owned, long cooldown, int accentColor, int hotkey) {
        // The hover test is inclusive on both edges, matching checkCardClick, so the pixel at x +
        // CARD_W still counts as inside.
        boolean hovered = mouseX >= x && mouseX <= x + CARD_W && mouseY >= y && mouseY <= y + CARD_H;
        
        long now = System.currentTimeMillis();
        // cooldown is an absolute deadline. A deadline 10500 ms after now gives cdRemaining 10500,
        // and the pill reads "CD: 10.5s". A deadline of 0 or one already past means ready.
        long cdRemaining = cooldown - now;
        boolean onCooldown = cdRemaining > 0;

        // Card background fill (semi-transparent dark)
        int bg = hovered && owned && !onCooldown ? 0xF21E2D44 : (owned ? 0xF2151D2E : 0xF20F172A);
        int border = 0xFF24344D;
        // Locked cards keep the neutral border. Cooling cards turn orange whether or not they are
        // hovered, and ready cards use the accent colour, or white under the cursor.
        if (owned) {
            if (onCooldown) {
                border = 0xFFF59E0B; // orange outline for active cooldown
            } else {
                border = hovered ? 0xFFFFFFFF : accentColor; // bright accent for READY
            }
        }
        
        // Uniform Squircle Background
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, CARD_W, CARD_H, 10, bg, border, 1);
        
        // Glassy Header Panel (Top 32px region with squircle corners top)
        // Using a glass-morphism overlay instead of a separate solid header
        ModernRenderer.drawGlassRect(ctx, x + 1, y + 1, CARD_W - 2, 32, 9, 0x12FFFFFF);

        // Draw clean hotkey key badge inside top-left corner
        String badge = "[" + hotkey + "]";
        ModernRenderer.drawRoundedRect(ctx, x + 6, y + 6, 18, 11, 5, 0x40000000); // dark backdrop
        ctx.method_51439(field_22793, class_2561.method_43470("§7" + badge), x + 8, y + 8, 0xFF94A3B8, false);

        // Draw title centered in Header
        int nameW = field_22793.method_1727(name);
        ctx.method_27535(field_22793, class_2561.method_43470(name), x + (CARD_W - nameW) / 2, y + 18, accentColor);

        // ── Header Status Pill ──────────────────────────────────────────────
        boolean isEnCard = LanguageUtil.isEnglish();
        String status;
        int statusCol;
        if (!owned) {
            status = isEnCard ? "LOCKED" : "BLOQUÉ";
            statusCol = 0xFFEF4444; // red
        } else if (onCooldown) {
            // The root locale keeps a decimal point in the seconds whatever the player's default
            // locale is.
            status = String.format(Locale.ROOT, "CD: %.1fs", cdRemaining / 1000.0);
            statusCol = 0xFFF59E0B; // orange
        } else {
            status = isEnCard ? "READY" : "PRÊT";
            statusCol = 0xFF10B981; // green
        }
        
        int statusW = field_22793.method_1727(status);
        int pillW = statusW + 12;
        // Add soft semi-transparent color behind pill to make it pop elegantly
        ModernRenderer.drawRoundedRect(ctx, x + (CARD_W - pillW) / 2, y + 32, pillW, 12, 6, (statusCol & 0x00FFFFFF) | 0x33000000);
        ctx.method_25300(field_22793, status, x + CARD_W / 2, y + 34, statusCol);

        // Clean divider line inside card
        ctx.method_25294(x + 12, y + 48, x + CARD_W - 12, y + 49, 0x3338BDF8);

        // ── Description Lines (multiline) ────────────────────────────────────
        String[] lines = desc.split("\n");
        // Lines are split on \n, centred one by one and stepped 11 px down from y+54. A fourth
        // line starts at y+87, above the button strip at y+130.
        int ly = y + 54;
        for (String line : lines) {
            int lineW = field_22793.method_1727(line);
            ctx.method_51439(field_22793, class_2561.method_43470("§7" + line), x + (CARD_W - lineW) / 2, ly, 0xFFCBD5E1, false);
            ly += 11;
        }

        // ── Glowing Invocation Button if active ───────────────────────────────
        if (owned && !onCooldown) {
            String prompt = hovered ? (isEnCard ? "ACTIVATE" : "ACTIVER") : (isEnCard ? "Ready to use" : "Prêt à lancer");
            int promptCol = hovered ? 0xFFFFFFFF : 0xFF38BDF8;
            int btnBg = hovered ? 0x6638BDF8 : 0x2238BDF8;
            
            // Beautiful stylized button background
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 8, y + CARD_H - 20, CARD_W - 16, 14, 5, btnBg, promptCol, 1);
            ctx.method_25300(field_22793, prompt, x + CARD_W / 2, y + CARD_H - 17, promptCol);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Repeats the geometry from method_25394, so any layout change made there must be mirrored
        // here or clicks will miss the drawn cards.
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;
        int startX = centerX - (3 * CARD_W + 2 * GAP) / 2;
        int cardY = centerY - CARD_H / 2;

        // Card 1: SLOW
        if (checkCardClick(mouseX, mouseY, startX, cardY, "SLOW", PokeventState.hasAbilitySlow, PokeventState.slowCooldown)) return true;
        // Card 2: VISION
        if (checkCardClick(mouseX, mouseY, startX + CARD_W + GAP, cardY, "VISION", PokeventState.hasAbilityVision, PokeventState.visionCooldown)) return true;
        // Card 3: TP
        if (checkCardClick(mouseX, mouseY, startX + 2 * (CARD_W + GAP), cardY, "TP", PokeventState.hasAbilityTp, PokeventState.tpCooldown)) return true;

        // Only clicks that fire an ability are consumed here; clicks outside the cards, or on
        // locked or cooling cards, go on to the parent handler.
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Returns true only when an owned ability whose deadline has passed is fired. A click on a
     * locked or cooling card plays a sound and returns false. The >= test treats the exact
     * deadline millisecond as ready, which agrees with renderCard's cdRemaining > 0.
     */
    private boolean checkCardClick(double mouseX, double mouseY, int x, int y, String id, boolean owned, long cooldown) {
        if (mouseX >= x && mouseX <= x + CARD_W && mouseY >= y && mouseY <= y + CARD_H) {
            if (owned && System.currentTimeMillis() >= cooldown) {
                executeAbility(id);
                return true;
            } else {
                class_310.method_1551().field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
            }
        }
        return false;
    }

    /**
     * Top-row and numpad digits map to the same ability. A key for a locked or cooling ability
     * passes to the parent handler without the sound that a click would play.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Mapping Keys [1, 2, 3] top row or numpad
        if (keyCode == GLFW.GLFW_KEY_1 || keyCode == GLFW.GLFW_KEY_KP_1) {
            if (PokeventState.hasAbilitySlow && System.currentTimeMillis() >= PokeventState.slowCooldown) {
                executeAbility("SLOW"); return true;
            }
        } else if (keyCode == GLFW.GLFW_KEY_2 || keyCode == GLFW.GLFW_KEY_KP_2) {
            if (PokeventState.hasAbilityVision && System.currentTimeMillis() >= PokeventState.visionCooldown) {
                executeAbility("VISION"); return true;
            }
        } else if (keyCode == GLFW.GLFW_KEY_3 || keyCode == GLFW.GLFW_KEY_KP_3) {
            if (PokeventState.hasAbilityTp && System.currentTimeMillis() >= PokeventState.tpCooldown) {
                executeAbility("TP"); return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void executeAbility(String id) {
        class_310 mc = class_310.method_1551();
        // With no local player there is nothing to notify or send, so this returns without closing
        // the screen.
        if (mc.field_1724 == null) return;

        boolean isEn = LanguageUtil.isEnglish();

        // ── Verification de connexion WebSocket ───────────────────────────────
        if (!PokeventWebSocketClient.isConnected()) {
            mc.field_1724.method_7353(class_2561.method_43470(isEn
                            ? "§c§l[Pokévent] §cError: Unable to trigger ability. You are not connected to the Pokévent server!"
                            : "§c§l[Pokévent] §cErreur : Impossible de déclencher la capacité. Vous n'êtes pas connecté au serveur Pokévent !"),
                    false);
            mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
            this.method_25419();
            return;
        }

        // Envoyer le signal d'utilisation de la capacité au serveur
        PokeventWebSocketClient.sendUseAbility(id);
        mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.2f);

        // Initialiser/enclencher les cooldowns localement
        long now = System.currentTimeMillis();
        switch(id) {
            case "SLOW":
                PokeventState.slowCooldown = now + 120000; // 2 minutes cooldown
                break;
            case "VISION":
                PokeventState.visionCooldown = now + 90000; // 90 seconds cooldown
                PokeventState.visionActiveUntil = now + 15000; // lasts 15s
                break;
            case "TP":
                PokeventState.tpCooldown = now + 180000; // 3 minutes cooldown
                break;
        }

        // Retour dans le chat du joueur en français ou anglais
        String displayName = "SLOW".equals(id) ? (isEn ? "Shockwave" : "Onde de Choc") :
                ("VISION".equals(id) ? (isEn ? "Divine Vision" : "Vision Divine") :
                        (isEn ? "Eclipse Mist" : "Brume d'Éclipse"));
        mc.field_1724.method_7353(class_2561.method_43470(isEn
                        ? "§8[§6Pokévent§8] §aAbility §f" + displayName + " §atriggered! Cooldown active..."
                        : "§8[§6Pokévent§8] §aCapacité §f" + displayName + " §adéclenchée ! Rechargement en cours..."),
                false);

        // Closing after success means another ability needs the screen to be opened again.
        this.method_25419();
    }

    /**
     * Returning false keeps the game running while the wheel is open.
     */
    @Override
    public boolean method_25421() { return false; }
}
