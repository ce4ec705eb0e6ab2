/*
 * Lets a player edit their community's public description and tag colour in a centred panel, then
 * sends the change to the community API. The init, render and click methods each work out the same
 * panel geometry from the screen size, so the click hit boxes only line up with what is drawn
 * while those formulas match. Clicking Save checks the colour and sends the edit with the known
 * revision. On reply it copies the server's fields back into the shared CommunityData and returns
 * to the parent screen. The saving flag blocks repeat submissions while a request is in flight.
 */
package net.velneza.community.gui;

import com.google.gson.JsonObject;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7529;

public final class CommunityProfileEditorScreen extends class_437 {
    private final class_437 parent;
    private final CommunityData community;

    private class_7529 description;
    private class_342 color;
    private String status = "";
    /**
     * Becomes true once a valid save is sent and is cleared only on failure; on success the screen
     * closes instead.
     */
    private boolean saving;

    public CommunityProfileEditorScreen(class_437 parent, CommunityData community) {
        super(class_2561.method_43470("Profil de communauté"));
        this.parent = parent;
        this.community = community;
    }

    private static boolean en() {
        return LanguageUtil.isEnglish();
    }

    private static String tr(String fr, String english) {
        return en() ? english : fr;
    }

    @Override
    protected void method_25426() {
        // The panel is at most 380 wide with 16 pixels of margin on each side, so a 300-wide
        // screen gives w = 268 and x = 16; the height stays 230 even on short screens.
        int w = Math.min(380, field_22789 - 32);
        int h = 230;
        int x = (field_22789 - w) / 2;
        int y = (field_22790 - h) / 2;
        description = new class_7529(this.field_22793, x + 16, y + 46, w - 32, 58,
                class_2561.method_43473(), class_2561.method_43470(tr("Description", "Description")));
        // The text box gets an empty string instead of null when the community has no description.
        description.method_44400(community.description == null ? "" : community.description);
        // Caps the box at 500 characters, matching the "/500" counter drawn under it.
        description.method_44402(500);
        this.method_37063(description);

        color = new class_342(this.field_22793, x + 16, y + 130, 100, 20, class_2561.method_43470(tr("Couleur du tag", "Tag colour")));
        // A missing or blank colour starts the field at the default purple, and a stored lowercase
        // value is shown upper-cased.
        color.method_1852(community.color != null && !community.color.isBlank()
                ? community.color.toUpperCase() : "#A855F7");
        // Seven characters is exactly '#' plus six hex digits.
        color.method_1880(7);
        color.method_47404(class_2561.method_43470("#A855F7"));
        this.method_37063(color);
    }

    private void save() {
        if (saving) return;
        // Trimming and upper-casing first lets input such as " #a855f7 " pass as "#A855F7", while
        // a short form like "#FFF" is refused and nothing is sent.
        String nextColor = color.method_1882().trim().toUpperCase();
        if (!nextColor.matches("#[0-9A-F]{6}")) {
            status = "§c" + tr("Couleur invalide : utilisez #RRGGBB.", "Invalid colour: use #RRGGBB.");
            return;
        }
        saving = true;
        status = "§7" + tr("Sauvegarde…", "Saving…");
        JsonObject body = new JsonObject();
        body.addProperty("description", description.method_44405());
        body.addProperty("color", nextColor);
        // Carries the revision the edited values were read at.
        body.addProperty("expected_revision", community.revision);
        // Both the reply and the failure are handed to the client's executor, so the CommunityData
        // and screen state change there rather than on the thread completing the future.
        CommunityManager.get().getApi()
                .updateCommunity(community.id, body, field_22787.field_1724.method_5845())
                .thenAccept(updated -> field_22787.execute(() -> {
                    // Applique les champs renvoyés par le serveur, y compris la révision.
                    community.description = updated.has("description") && !updated.get("description").isJsonNull()
                            ? updated.get("description").getAsString() : "";
                    // If the reply omits the colour, the validated value is kept; if it omits the
                    // revision, the local one is bumped by one so a later edit does not reuse the
                    // old number.
                    community.color = updated.has("color") ? updated.get("color").getAsString() : nextColor;
                    community.revision = updated.has("revision") ? updated.get("revision").getAsLong() : community.revision + 1L;
                    // Reloads the current player's communities before switching back, so other
                    // screens see the new profile.
                    CommunityManager.get().refreshMyCommunities(field_22787.field_1724.method_5845());
                    field_22787.method_1507(parent);
                }))
                .exceptionally(error -> {
                    // Clears saving so Save can be pressed again, and shows the innermost cause's
                    // message in red.
                    field_22787.execute(() -> {
                        saving = false;
                        status = "§c" + tr("Échec : ", "Failed: ") + root(error);
                    });
                    return null;
                });
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Draws a translucent dark veil over the whole screen before the panel.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xC0000000);
        int w = Math.min(380, field_22789 - 32);
        int h = 230;
        int x = (field_22789 - w) / 2;
        int y = (field_22790 - h) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 12, 0xFF0B132B, 0xFF38BDF8, 1);
        ctx.method_25300(this.field_22793, "§6✦ §f§l" + tr("PROFIL DE LA COMMUNAUTÉ", "COMMUNITY PROFILE"),
                x + w / 2, y + 12, 0xFFFFD700);
        ctx.method_25300(this.field_22793, "§7[" + community.tag + "] " + community.name,
                x + w / 2, y + 24, 0xFF94A3B8);

        // The close box is 14 by 14 pixels in the panel's top-right corner; the click handler
        // tests the same bounds.
        boolean closeHover = mx >= x + w - 22 && mx <= x + w - 8 && my >= y + 10 && my <= y + 24;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + w - 22, y + 10, 14, 14, 4,
                closeHover ? 0xCCEF4444 : 0x40EF4444, 0xFFEF4444, 1);
        ctx.method_25300(this.field_22793, "§f✕", x + w - 15, y + 12, 0xFFFFFFFF);

        ctx.method_51433(this.field_22793, "§7" + tr("Description publique", "Public description"), x + 16, y + 36, 0xFFCBD5E1, false);
        // Counts the current text length live, e.g. "42/500", right-aligned to the panel's inner
        // edge.
        String counter = description.method_44405().length() + "/500";
        ctx.method_51433(this.field_22793, "§8" + counter, x + w - 16 - this.field_22793.method_1727(counter), y + 106, 0xFF64748B, false);
        ctx.method_51433(this.field_22793, "§7" + tr("Couleur du tag", "Tag colour"), x + 16, y + 118, 0xFFCBD5E1, false);
        // A valid #RRGGBB in either case is parsed as hex and forced opaque, so "#38bdf8" gives
        // 0xFF38BDF8; anything else, including a half-typed value, previews the default purple
        // instead of throwing.
        int preview = 0xFF000000 | Integer.parseInt(color.method_1882().matches("#[0-9A-Fa-f]{6}")
                ? color.method_1882().substring(1) : "A855F7", 16);
        // Le champ demeure à gauche ; l’aperçu prend toute la largeur restante.
        int previewWidth = w - 142;
        // The preview starts 10 pixels right of the 100-wide colour field, which spans x+16 to
        // x+116, and ends 16 pixels from the panel's right edge.
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 126, y + 130, previewWidth, 20, 6, 0xFF0F172A, preview, 2);
        ctx.method_25300(this.field_22793, "[" + community.tag + "]", x + 126 + previewWidth / 2, y + 136, preview);
        if (!status.isBlank()) ctx.method_25300(this.field_22793, status, x + w / 2, y + 164, 0xFFFFFFFF);

        // Two equal buttons with 16-pixel margins and an 8-pixel gap: for w = 380 each is 170
        // wide, with Save at x+16 and Cancel at x+194.
        int buttonW = (w - 40) / 2;
        int buttonH = 20;
        int buttonY = y + h - 28;
        int saveX = x + 16;
        boolean saveHover = mx >= saveX && mx <= saveX + buttonW && my >= buttonY && my <= buttonY + buttonH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, saveX, buttonY, buttonW, buttonH, 6,
                saveHover ? 0xDD10B981 : 0xAA059669, 0xFF10B981, 1);
        ctx.method_25300(this.field_22793, "§f§l" + (saving ? tr("Sauvegarde…", "Saving…") : tr("Sauvegarder", "Save")),
                saveX + buttonW / 2, buttonY + 6, 0xFFFFFFFF);

        int cancelX = x + w - 16 - buttonW;
        boolean cancelHover = mx >= cancelX && mx <= cancelX + buttonW && my >= buttonY && my <= buttonY + buttonH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, cancelX, buttonY, buttonW, buttonH, 6,
                cancelHover ? 0xDDEF4444 : 0xAA7F1D1D, 0xFFEF4444, 1);
        ctx.method_25300(this.field_22793, "§f" + tr("Annuler", "Cancel"), cancelX + buttonW / 2, buttonY + 6, 0xFFFFFFFF);
        // Called last so the text widgets are drawn over the panel.
        super.method_25394(ctx, mx, my, delta);
    }


    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Pas d'arrière-plan par défaut : le voile est dessiné dans method_25394.
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        int w = Math.min(380, field_22789 - 32);
        int h = 230;
        int x = (field_22789 - w) / 2;
        int y = (field_22790 - h) / 2;
        // Tested in order: close box, then Save, then Cancel; a click on none of them falls
        // through so the text widgets can take it.
        if (mx >= x + w - 22 && mx <= x + w - 8 && my >= y + 10 && my <= y + 24) {
            this.method_25419();
            return true;
        }
        int buttonW = (w - 40) / 2;
        int buttonH = 20;
        int buttonY = y + h - 28;
        int saveX = x + 16;
        if (mx >= saveX && mx <= saveX + buttonW && my >= buttonY && my <= buttonY + buttonH) {
            save();
            return true;
        }
        int cancelX = x + w - 16 - buttonW;
        if (mx >= cancelX && mx <= cancelX + buttonW && my >= buttonY && my <= buttonY + buttonH) {
            this.method_25419();
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public void method_25419() {
        // The close box and Cancel both end here and go back to the parent screen without sending
        // any edit.
        if (field_22787 != null) field_22787.method_1507(parent);
    }

    /**
     * Follows getCause to the deepest exception, so a wrapped failure shows its original message;
     * a null message prints as "null".
     */
    private static String root(Throwable error) {
        Throwable value = error;
        while (value.getCause() != null) value = value.getCause();
        return String.valueOf(value.getMessage());
    }
}
