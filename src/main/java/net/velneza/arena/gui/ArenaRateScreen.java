/*
 * Shows a centered panel where the player picks a rating in half steps on five stars, then
 * confirms or cancels. The render method and the click handler each rebuild the same panel, star
 * and button rectangles from the screen size, so hover feedback matches click hits only while both
 * copies of that geometry agree. A star click stores selectedRating. Confirm passes it to
 * submitRating, which sends it through the arena API client; when that completes, it reports in
 * chat, forces a phone data sync, updates a LeagueProfileScreen parent and returns to the parent
 * screen. Cancel returns to the parent screen directly.
 */
package net.velneza.arena.gui;

import java.util.Locale;

import net.velneza.VelneZaMod;
import net.velneza.client.gui.LeagueProfileScreen;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;

/**
 * Modernized GUI screen for rating an Arena.
 */
public class ArenaRateScreen extends class_437 {

    private final class_437 parentScreen;
    private final String arenaId;
    private final String arenaName;

    /**
     * Reset at the start of each render; 0 means the pointer is off the stars, so the display
     * falls back to selectedRating.
     */
    private double hoveredRating = 0;
    /**
     * Starts at 3 for a fresh rating; only a star click or a positive existingRating changes it.
     */
    private double selectedRating = 3;
    /**
     * Set only when a prior rating was passed in; it picks the edit wording for the title and the
     * success message.
     */
    private boolean editing = false;

    private static final int PANEL_W = 220;
    private static final int PANEL_H = 150;
    private static final int STAR_SPACING = 20;
    private static final int NUM_STARS = 5;

    public ArenaRateScreen(class_437 parent, String arenaId, String arenaName) {
        // Passing 0 keeps the defaults: not editing, with three stars preselected.
        this(parent, arenaId, arenaName, 0);
    }

    public ArenaRateScreen(class_437 parent, String arenaId, String arenaName, double existingRating) {
        super(class_2561.method_43470("Noter l'Arène"));
        this.parentScreen = parent;
        this.arenaId = arenaId;
        this.arenaName = arenaName;
        // Only positive values count as an existing rating; anything above 5 is capped, so 7
        // becomes 5.0, while 4.3 is kept as given.
        if (existingRating > 0) {
            this.selectedRating = Math.min(5, existingRating);
            this.editing = true;
        }
    }

    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        int W = this.field_22789;
        int H = this.field_22790;

        graphics.method_25294(0, 0, W, H, 0x80000000);

        // Centers the panel; on a 480 by 270 screen it starts at x 130, y 60.
        int px = (W - PANEL_W) / 2;
        int py = (H - PANEL_H) / 2;

        // ── Panel Premium ────────────────────────────────────────────────
        ModernRenderer.drawModernCard(graphics, px, py, PANEL_W, PANEL_H, 0xEE);

        // Bordure gauche (Barre d'accentuation)
        ModernRenderer.drawRoundedRect(graphics, px, py, 4, PANEL_H, 2, 0xFFB054F0);

        // ── Titre dynamique ─────────────────────────────────────────────
        boolean isEn = LanguageUtil.isEnglish();
        String title = editing
                ? (isEn ? "Edit your rating" : "Modifier votre note")
                : (isEn ? "Rate Gym" : "Noter l'Arène");
        graphics.method_51433(this.field_22793, title, px + 18, py + 12, 0xFFFFFFFF, false);
        graphics.method_51433(this.field_22793, "§7" + arenaName, px + 18, py + 26, 0xFFA0AEC0, false);

        // ── Étoiles (Demi-étoiles via largeur) ──
        int starsW = 96;
        // The 96-pixel strip covers four full 20-pixel slots and the first 16 pixels of the fifth;
        // centered in the panel, it starts at px + 62.
        int starsX = px + (PANEL_W - starsW) / 2;
        int starsY = py + 50;

        hoveredRating = 0;
        if (mouseX >= starsX && mouseX <= starsX + starsW && mouseY >= starsY && mouseY <= starsY + 16) {
            double localX = mouseX - starsX;
            int starIdx = (int) (localX / STAR_SPACING);
            double insideX = localX % STAR_SPACING;
            // Si insideX < demi-largeur (10px), c'est une demi-étoile
            hoveredRating = starIdx + (insideX < (double) STAR_SPACING / 2 ? 0.5 : 1.0);
            if (hoveredRating > 5)
                hoveredRating = 5;
        }

        double displayRating = hoveredRating > 0 ? hoveredRating : selectedRating;

        // Rendu mis à l'échelle
        graphics.method_51448().method_22903();
        for (int i = 0; i < NUM_STARS; i++) {
            double starValue = i + 1.0;
            int x = starsX + i * STAR_SPACING;
            // Each star gets its own push and pop, so the translate and the 1.5 scale apply to
            // that glyph alone and do not pile up across the loop.
            graphics.method_51448().method_22903();
            graphics.method_51448().method_46416(x, starsY, 0);
            graphics.method_51448().method_22905(1.5f, 1.5f, 1.0f);

            // A star is gold when the shown rating reaches its value or comes within half a point
            // of it. With 2.5, the first three stars are gold and the last two dim.
            if (displayRating >= starValue) {
                graphics.method_51433(this.field_22793, "★", 0, 0, 0xFFFFD700, false); // Pleine (Or)
            } else if (displayRating >= starValue - 0.5) {
                graphics.method_51433(this.field_22793, "★", 0, 0, 0xFFFFD700, false); // Demi (Or)
            } else {
                graphics.method_51433(this.field_22793, "★", 0, 0, 0x40FFFFFF, false); // Vide
            }
            graphics.method_51448().method_22909();
        }
        graphics.method_51448().method_22909();

        // Texte note en dessous
        String ratingText = String.format(Locale.ROOT, "%.1f / 5.0 ★", displayRating);
        int tw = this.field_22793.method_1727(ratingText);
        graphics.method_51433(this.field_22793, ratingText, px + (PANEL_W - tw) / 2, py + 85, 0xFFFFD700, false);

        // ── Boutons Modernes ─────────────────────────────────────────────
        int btnW = 85;
        int btnH = 20;
        // Buttons sit 32 pixels above the panel bottom. Confirm is at px + 18 and Cancel mirrors
        // it at px + 117; both are 85 by 20.
        int btnY = py + PANEL_H - 32;

        // Confirmer
        int confirmX = px + 18;
        boolean confirmHovered = mouseX >= confirmX && mouseX <= confirmX + btnW && mouseY >= btnY
                && mouseY <= btnY + btnH;
        ModernRenderer.drawGlassRect(graphics, confirmX, btnY, btnW, btnH, 6,
                confirmHovered ? 0xFF34D399 : 0x40FFFFFF);
        graphics.method_25300(this.field_22793, isEn ? "Confirm" : "Valider", confirmX + btnW / 2, btnY + (btnH - 8) / 2,
                0xFFFFFFFF);

        // Annuler
        int cancelX = px + PANEL_W - 18 - btnW;
        boolean cancelHovered = mouseX >= cancelX && mouseX <= cancelX + btnW && mouseY >= btnY
                && mouseY <= btnY + btnH;
        ModernRenderer.drawGlassRect(graphics, cancelX, btnY, btnW, btnH, 6,
                cancelHovered ? 0xFFFF5A5F : 0x40FFFFFF);
        graphics.method_25300(this.field_22793, isEn ? "Cancel" : "Annuler", cancelX + btnW / 2, btnY + (btnH - 8) / 2,
                0xFFFFFFFF);

        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Rebuilds the layout used by the render method; any offset changed there must be changed
        // here too, or clicks will miss what is drawn.
        int W = this.field_22789;
        int H = this.field_22790;
        int px = (W - PANEL_W) / 2;
        int py = (H - PANEL_H) / 2;

        int starsW = 96;
        int starsX = px + (PANEL_W - starsW) / 2;
        int starsY = py + 50;

        // Étoiles (Demi-étoiles au clic)
        if (mouseX >= starsX && mouseX <= starsX + starsW && mouseY >= starsY && mouseY <= starsY + 16) {
            double localX = mouseX - starsX;
            int starIdx = (int) (localX / STAR_SPACING);
            double insideX = localX % STAR_SPACING;

            selectedRating = starIdx + (insideX < (double) STAR_SPACING / 2 ? 0.5 : 1.0);
            if (selectedRating > 5)
                selectedRating = 5;
            // The sound needs both field_22787 and its field_1724; without them the rating still
            // changes, just silently.
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0F, 1.0F);
            }
            return true;
        }

        int btnW = 85;
        int btnH = 20;
        int btnY = py + PANEL_H - 32;

        // Confirmer
        int confirmX = px + 18;
        if (mouseX >= confirmX && mouseX <= confirmX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
            submitRating();
            return true;
        }

        // Annuler
        int cancelX = px + PANEL_W - 18 - btnW;
        if (mouseX >= cancelX && mouseX <= cancelX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
            // Cancel drops selectedRating and submits nothing.
            class_310.method_1551().method_1507(parentScreen);
            return true;
        }

        // Clicks outside the stars and both buttons go to the inherited handler.
        return super.method_25402(mouseX, mouseY, button);
    }

    private void submitRating() {
        // Without the client and its player nothing is sent at all, not even the pending message.
        if (this.field_22787 == null || this.field_22787.field_1724 == null)
            return;

        boolean isEn = LanguageUtil.isEnglish();
        this.field_22787.field_1724.method_7353(
                class_2561.method_43470(isEn ? "§e⌛ Submitting rating..." : "§e⌛ Envoi de votre note..."), false);

        // The callback runs only if the future completes normally; otherwise no confirmation
        // appears and the screen stays open. The result res is not read.
        VelneZaMod.getArenaApiClient()
                .submitRating(arenaId, selectedRating)
                .thenAccept(res -> {
                    // Completion may arrive on another thread, so the chat line, sound, sync and
                    // screen change are all handed to field_22787.execute.
                    this.field_22787.execute(() -> {
                        this.field_22787.field_1724.method_7353(
                                class_2561.method_43470(editing
                                        ? (isEn
                                                ? "§a✓ Rating updated! Thank you for your feedback."
                                                : "§a✓ Note modifiée ! Merci pour votre avis.")
                                        : (isEn ? "§a✓ Rating submitted! Thank you for your feedback."
                                                : "§a✓ Note enregistrée ! Merci pour votre avis.")),
                                false);
                        this.field_22787.field_1724.method_5783(class_3417.field_14709, 1.0F, 1.0F);
                        PhoneDataManager.forceSync(true);

                        // Cas particulier : si on vient du profil, on rafraîchit l'écran parent
                        class_437 currentParent = this.parentScreen;
                        // Only a LeagueProfileScreen parent is told of the change, using
                        // selectedRating as it reads when the callback runs.
                        if (currentParent instanceof LeagueProfileScreen profile) {
                            profile.noteRatingChanged(arenaId, selectedRating);
                        }

                        // Returns to the parent only after success, so the screen stays up while
                        // the request is pending.
                        class_310.method_1551().method_1507(parentScreen);
                    });
                });
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
