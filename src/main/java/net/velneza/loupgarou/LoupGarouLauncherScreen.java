/*
 * Builds a floating werewolf-game launcher panel with three item-icon buttons that join the game
 * lobby, open the rules screen or open the statistics screen. The init hook computes the panel
 * origin, drops stale local game state, and rebuilds the button list from that origin. The render
 * hook draws the panel, then lets each LauncherButton animate and draw itself, while the click
 * hook runs the action of whichever button contains the pointer. Both the init hook and the
 * removal hook consult LoupGarouState so a player who is not a participant does not keep local
 * game state.
 */
package net.velneza.loupgarou;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_6880;

/**
 * Écran du lanceur de jeu.
 * Design flottant, animations hover et rendu par items vanilla.
 */
public class LoupGarouLauncherScreen extends class_437 {
    /**
     * Panel and button sizes fix the layout: a 220-wide button at x + 30 leaves a 30-pixel margin
     * on each side of the 280-wide panel.
     */
    private static final int PANEL_WIDTH = 280;
    private static final int PANEL_HEIGHT = 200;
    private static final int BTN_WIDTH = 220;
    private static final int BTN_HEIGHT = 40;
    private static final int BTN_SPACING = 10;

    /**
     * Top-left corner of the panel, recomputed on every init and shared by rendering, button
     * placement and close-button hit testing.
     */
    private int x;
    private int y;
    private long openTime;

    private boolean debugMsgSent = false;

    private class_1799 compassStack;
    private class_1799 bookStack;
    private class_1799 chartStack;

    /**
     * Holds one button's bounds, text, icon, accent colour and click action, plus its own hover
     * animation state that persists between frames.
     */
    private static class LauncherButton {
        int x, y, width, height;
        String label, subLabel;
        class_1799 icon;
        Runnable action;
        int accentColor;
        /**
         * Ranges from 0 to 1 and eases toward 1 while hovered and toward 0 otherwise.
         */
        float hoverProgress = 0f;

        LauncherButton(int x, int y, int width, int height, String label, String subLabel, class_1799 icon, int accentColor, Runnable action) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.label = label;
            this.subLabel = subLabel;
            this.icon = icon;
            this.accentColor = accentColor;
            this.action = action;
        }

        /**
         * Bounds are inclusive on all four edges; the 10-pixel spacing between buttons keeps
         * neighbours from both matching one point.
         */
        boolean isHovered(double mx, double my) {
            return mx >= x && mx <= x + width && my >= y && my <= y + height;
        }

        void render(class_332 context, class_327 tr, int mx, int my, float delta) {
            boolean hovered = isHovered(mx, my);
            if (hovered) {
                // Progress grows by 0.15 per unit of delta, so at delta 1 it takes about seven
                // frames (1 / 0.15 ≈ 6.7) to reach full hover, clamped at 1.
                hoverProgress = Math.min(1.0f, hoverProgress + delta * 0.15f);
            } else {
                hoverProgress = Math.max(0.0f, hoverProgress - delta * 0.15f);
            }

            // Truncates the hover progress to a 0 to 4 pixel shift that slides the icon, title and
            // subtitle to the right.
            int offsetX = (int) (hoverProgress * 4);

            // Fond du bouton
            int bgColor = hovered ? 0xFF1E2D44 : 0xFF151D2E;
            int borderColor = hovered ? accentColor : 0xFF24344D;
            ModernRenderer.drawRoundedRectWithBorder(context, x, y, width, height, 6, bgColor, borderColor, 1);
            // Covers only the top half of the button to give a glass highlight over the border
            // fill.
            ModernRenderer.drawGlassRect(context, x + 1, y + 1, width - 2, height / 2, 5, 0x12FFFFFF);

            // Accent vertical à gauche
            ModernRenderer.drawRoundedRect(context, x + 2, y + 4, 3, height - 8, 1, accentColor);

            // Item légèrement agrandi, avec un petit zoom au survol
            context.method_51448().method_22903();
            // Subtracting 8 centres a 16-pixel item vertically; translation comes before scaling
            // so the position stays in screen pixels.
            context.method_51448().method_22904(x + 12 + offsetX / 2.0, y + height / 2.0 - 8, 0);
            // The icon scales from 1.15 at rest to 1.20 at full hover.
            float baseItemScale = 1.15f + hoverProgress * 0.05f;
            context.method_51448().method_22905(baseItemScale, baseItemScale, 1f);
            context.method_51427(icon, 0, 0);
            context.method_51448().method_22909();

            // Titre
            context.method_25303(tr, label, x + 38 + offsetX, y + height / 2 - 9, 0xFFFFFFFF);

            // Sous-titre réduit, sous le titre
            context.method_51448().method_22903();
            // Push, translate, scale and pop draw the subtitle at 80 % size without affecting
            // anything drawn afterwards.
            context.method_51448().method_46416(x + 38 + offsetX, y + height / 2 + 3, 0);
            float subScale = 0.8f;
            context.method_51448().method_22905(subScale, subScale, 1f);
            context.method_51439(tr, class_2561.method_43470(subLabel), 0, 0, 0xFF94A3B8, false);
            context.method_51448().method_22909();

            // Flèche au survol
            if (hovered) {
                // The hover arrow uses the button's accent colour and sits 14 pixels inside the
                // right edge.
                context.method_25303(tr, "§l>", x + width - 14, y + height / 2 - 4, accentColor);
            }
        }
    }

    private final List<LauncherButton> buttons = new ArrayList<>();

    public LoupGarouLauncherScreen() {
        super(class_2561.method_43470("Werewolf Launcher"));
    }

    @Override
    protected void method_25426() {
        // Falls back to 400 × 300 when the screen size is not yet known, giving x = (400 − 280) /
        // 2 = 60 and y = (300 − 200) / 2 − 12 = 38.
        int w = this.field_22789 > 0 ? this.field_22789 : 400;
        int h = this.field_22790 > 0 ? this.field_22790 : 300;
        this.x = (w - PANEL_WIDTH) / 2;
        this.y = (h - PANEL_HEIGHT) / 2 - 12;

        // Records the opening time only once, even if init runs again after a resize.
        if (this.openTime == 0) {
            this.openTime = System.currentTimeMillis();
        }

        // Quitte la partie si le joueur n'y participe pas ou si elle n'est pas active
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            String uuid = this.field_22787.field_1724.method_5667().toString();
            // The leave check runs only when local state reports a game with at least one player,
            // so an unloaded state never triggers a leave.
            boolean clientStateLoaded = LoupGarouState.isInGame() && !LoupGarouState.getPlayers().isEmpty();
            if (clientStateLoaded) {
                boolean isParticipant = LoupGarouState.isParticipant(uuid);
                String status = LoupGarouState.getGameStatus();
                boolean isActive = "waiting".equals(status) || "playing".equals(status);
                
                // Leaves when the player is not listed or when the status is anything other than
                // waiting or playing.
                if (!isParticipant || !isActive) {
                    LoupGarouClient.leaveGameIfInGame(this.field_22787);
                }
            }
        }

        VelneZaDiagnostics.info("[LoupGarou] Launcher Screen Initialized at {}, {}", this.x, this.y);
        this.compassStack = new class_1799(class_1802.field_8251);
        this.bookStack = new class_1799(class_1802.field_8529);
        this.chartStack = new class_1799(class_1802.field_8407);

        boolean isFr = LanguageUtil.isFrench();

        // Clearing first keeps repeated init calls from stacking duplicate buttons.
        this.buttons.clear();
        // With y = 38 the buttons start at 83, 133 and 183, so the last one ends at 223, inside
        // the panel bottom at 238.
        int startY = y + 45;
        int startX = x + 30;

        // 1. Rejoindre la partie
        this.buttons.add(new LauncherButton(
                startX, startY, BTN_WIDTH, BTN_HEIGHT,
                isFr ? "§b§lREJOINDRE LA PARTIE" : "§b§lJOIN THE GAME",
                isFr ? "Se téléporter au lobby" : "Teleport to the lobby",
                compassStack,
                0xFF00AAFF,
                () -> {
                    // Sends the warp command as the player and then closes the launcher; it does
                    // nothing if there is no client or player.
                    if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                        this.field_22787.field_1724.field_3944.method_45730("warp game14");
                        this.method_25419();
                    }
                }
        ));

        // 2. Règles et Rôles
        this.buttons.add(new LauncherButton(
                startX, startY + BTN_HEIGHT + BTN_SPACING, BTN_WIDTH, BTN_HEIGHT,
                isFr ? "§e§lRÈGLES ET RÔLES" : "§e§lRULES AND ROLES",
                isFr ? "Comment jouer et guide des rôles" : "How to play and role guide",
                bookStack,
                0xFFFFAA00,
                () -> {
                    if (this.field_22787 != null) {
                        // The boolean flags passed to LoupGarouMenuScreen select the rules view
                        // here and the statistics view in the next button.
                        this.field_22787.method_1507(new LoupGarouMenuScreen(true, false, true));
                    }
                }
        ));

        // 3. Statistiques
        this.buttons.add(new LauncherButton(
                startX, startY + (BTN_HEIGHT + BTN_SPACING) * 2, BTN_WIDTH, BTN_HEIGHT,
                isFr ? "§6§lVOS STATISTIQUES" : "§6§lYOUR STATISTICS",
                isFr ? "Victoires, kills et progression" : "Wins, kills and progress",
                chartStack,
                0xFFFFAA00,
                () -> {
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(new LoupGarouMenuScreen(false, true, true));
                    }
                }
        ));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Fond principal du panneau
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, PANEL_WIDTH, PANEL_HEIGHT, 10, 0xF20A0D18, 0xFF24344D, 1);

        // Barre d'en-tête
        ModernRenderer.drawVerticalGradient(context, x + 1, y + 1, PANEL_WIDTH - 2, 34, 9, 0xFF260D12, 0xFF14080B);
        // Draws the 34-pixel header as a gradient with a glass overlay, followed by a thin red
        // separator line under it.
        ModernRenderer.drawGlassRect(context, x + 1, y + 1, PANEL_WIDTH - 2, 34, 9, 0x15FFFFFF);
        context.method_25294(x + 12, y + 34, x + PANEL_WIDTH - 12, y + 35, 0x40EF4444);

        boolean isFr = LanguageUtil.isFrench();
        // Titre en haut
        context.method_27534(this.field_22793, class_2561.method_43470(
                isFr ? "\u2726 \ud83d\udc3a LEAGUEWAY LOUP-GAROU" : "\u2726 \ud83d\udc3a LEAGUEWAY WEREWOLF"
        ), x + PANEL_WIDTH / 2, y + 12, 0xFFFFB830);

        // Bouton Fermer
        int closeX = x + PANEL_WIDTH - 20;
        int closeY = y + 10;
        // The 12 × 12 box only changes the colour of the cross; closing happens in the click
        // handler.
        boolean hoverClose = mouseX >= closeX && mouseX <= closeX + 12 && mouseY >= closeY && mouseY <= closeY + 12;
        context.method_27535(this.field_22793, class_2561.method_43470("✕"), closeX, closeY, hoverClose ? 0xFFEF4444 : 0xFF94A3B8);

        // Buttons draw after the panel so they appear on top of it.
        for (LauncherButton btn : buttons) {
            btn.render(context, this.field_22793, mouseX, mouseY, delta);
        }
    }

    /**
     * Left empty so the world stays visible behind the panel without darkening.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Rendu non assombri pour montrer le monde derrière
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the primary mouse button is handled here; other buttons go straight to the default
        // handling.
        if (button == 0) {
            for (LauncherButton btn : buttons) {
                // The first button under the pointer plays the click sound, runs its action and
                // consumes the event.
                if (btn.isHovered(mouseX, mouseY)) {
                    playClickSound();
                    btn.action.run();
                    return true;
                }
            }

            // Close-button hit test, checked only after no launcher button has claimed the click.
            int closeX = x + PANEL_WIDTH - 20;
            int closeY = y + 8;
            if (mouseX >= closeX && mouseX <= closeX + 12 && mouseY >= closeY && mouseY <= closeY + 12) {
                playClickSound();
                this.method_25419();
                return true;
            }
        }
        // Clicks outside every target fall through to the base screen's handling.
        return super.method_25402(mouseX, mouseY, button);
    }

    private void playClickSound() {
        // Plays the UI click sound at pitch 1.0 when a client is present.
        if (this.field_22787 != null) {
            this.field_22787.method_1483().method_4873(class_1109.method_47978(
                    (class_6880) class_3417.field_15015, 1.0f
            ));
        }
    }

    /**
     * Efface l'état de partie local si le joueur quitte l'écran sans participer à la partie.
     */
    @Override
    public void method_25432() {
        // On removal, clears local game state when a game with players is loaded but the current
        // player is not a participant.
        if (LoupGarouState.isInGame() && !LoupGarouState.getPlayers().isEmpty() && this.field_22787 != null
                && this.field_22787.field_1724 != null) {
            String playerUuid = this.field_22787.field_1724.method_5667().toString();
            if (!LoupGarouState.isParticipant(playerUuid)) {
                LoupGarouState.clearGame();
            }
        }
        // Calls the base removal hook after the state check.
        super.method_25432();
    }


    /**
     * Returning false keeps the game running while the launcher is open.
     */
    @Override
    public boolean method_25421() {
        return false;
    }
}
