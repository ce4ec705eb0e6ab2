/*
 * Builds a centered form panel for writing a new board post or editing an existing one, with a
 * title, tags and a content box capped at 500 characters. Pin, priority and expiry toggles appear
 * only when the backend reports the viewer as a board admin. Layout is recomputed from the screen
 * size on every setup pass, and typed text is carried across. Submitting validates the fields,
 * splits the tags and hands the data to the backend's create or update call, whose callback either
 * shows an error or returns to the parent screen. The panel, labels and both action buttons are
 * drawn by hand, and clicks on the button areas are caught by their coordinates.
 */
package net.velneza.annonces;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7529;

/**
 * Instances keep the form state between layout passes; the three widget fields stay null until the
 * first setup pass runs.
 */
public class AnnoncePostScreen extends class_437 {

    private final AnnonceBoard       board;
    private final AnnonceBoardBackend backend;
    private final class_437          parent;
    private final boolean            isAdmin;

    /**
     * Recreated on every layout pass; the previous instances are read first so their text is not
     * lost.
     */
    private class_342  titleField;
    private class_7529 contentField;
    private class_342  tagsField;

    /**
     * Null for a new post; when set, it switches the title, labels and colors to edit mode, seeds
     * the fields, and routes submission to update instead of create.
     */
    private final Annonce editingAnnonce;

    // Options admin
    private boolean pinned   = false;
    /**
     * Cycles NORMAL, HIGH, URGENT; any other value, such as one loaded from an edited post, shows
     * as Normal and steps to NORMAL on the next click.
     */
    private String  priority = "NORMAL";
    /**
     * Cycles 0, 1, 3, 7, 30 and back to 0; any value outside that list also resets to 0.
     */
    private int     expiresInDays = 0; // 0 = permanent

    /**
     * Nothing is drawn while this is empty; validation, submission and the backend response each
     * overwrite it.
     */
    private String  feedbackMsg = "";
    private int     feedbackColor = 0xFFFF5555;
    /**
     * Blocks a second submission while a backend request is outstanding; only handleResponse
     * clears it.
     */
    private boolean sending = false;

    /**
     * Panel rectangle, shared by drawing and by the click hit-tests, recomputed on each layout
     * pass.
     */
    private int px, py, pw, ph;
    private static final int W = 340, H = 226;

    /**
     * Uses the admin backend with no post to edit.
     */
    public AnnoncePostScreen(AnnonceBoard board, class_437 parent) {
        this(board, AnnonceBoardBackend.admin(), parent, null);
    }

    /**
     * Uses the admin backend to edit the given post.
     */
    public AnnoncePostScreen(AnnonceBoard board, class_437 parent, Annonce editingAnnonce) {
        this(board, AnnonceBoardBackend.admin(), parent, editingAnnonce);
    }

    /**
     * Admin status is read once here, so it stays fixed for the screen's life; pin and priority
     * are seeded from the edited post, while expiry always starts permanent.
     */
    public AnnoncePostScreen(AnnonceBoard board, AnnonceBoardBackend backend, class_437 parent, Annonce editingAnnonce) {
        super(class_2561.method_43470(editingAnnonce != null ? tr("Modifier l'annonce", "Edit post") : tr("Nouvelle annonce", "New post")));
        this.board          = board;
        this.backend        = backend;
        this.parent         = parent;
        this.editingAnnonce = editingAnnonce;
        this.isAdmin        = backend.viewerIsBoardAdmin();
        if (editingAnnonce != null) {
            this.pinned = editingAnnonce.pinned();
            this.priority = editingAnnonce.priority();
        }
    }

    @Override
    protected void method_25426() {
        // Centers the panel; for example, a 640x360 screen gives px = 150 and py = 67.
        px = (field_22789  - W) / 2;
        py = (field_22790 - H) / 2;
        pw = W; ph = H;

        int fx = px + 12, fy = py + 42;

        // Captured before the fields are replaced so that a later layout pass keeps what the user
        // typed; on the first pass all three are null.
        String oldTitle   = titleField   != null ? titleField.method_1882()   : null;
        String oldTags    = tagsField    != null ? tagsField.method_1882()    : null;
        String oldContent = contentField != null ? contentField.method_44405() : null;

        // Bouton B pour mettre en gras
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§lB"), b -> formatBold())
            .method_46434(px + pw - 28, fy + 48, 16, 14).method_46431());

        // Titre
        titleField = new class_342(field_22793, fx, fy, pw - 24, 16, class_2561.method_43470(tr("Titre", "Title")));
        // The title is capped at 80 characters.
        titleField.method_1880(80);
        titleField.method_47404(class_2561.method_43470(tr("§8Titre de votre annonce...", "§8Your post title...")));
        method_25429(titleField);

        // Tags
        tagsField = new class_342(field_22793, fx, fy + 24, pw - 24, 16, class_2561.method_43470("Tags"));
        // The raw tag line is capped at 100 characters.
        tagsField.method_1880(100);
        tagsField.method_47404(class_2561.method_43470(tr("§8Tags : vente, achat, guilde, recrutement", "§8Tags: sale, purchase, guild, recruitment")));
        method_25429(tagsField);

        // Contenu
        int contentH = isAdmin ? 42 : 66;
        // Admins get a 42-pixel content box instead of 66, which leaves room for the option row
        // below it.
        contentField = new class_7529(
            field_22793, fx, fy + 48, pw - 24, contentH,
            class_2561.method_30163(""), class_2561.method_43470(tr("Contenu", "Content")));
        // This limit matches the 500 used by the character counter in render.
        contentField.method_44402(500);
        method_25429(contentField);

        // Admin options
        if (isAdmin) {
            // The option row sits 10 pixels under the content box: ay = py + 42 + 48 + 42 + 10 =
            // py + 142.
            int ay = fy + 48 + contentH + 10;
            // Each toggle changes its state and relabels its own button b at once, so the label
            // always reflects the current value.
            method_37063(class_4185.method_46430(class_2561.method_43470(pinLabel()), b -> {
                pinned = !pinned;
                b.method_25355(class_2561.method_43470(pinLabel()));
            }).method_46434(fx, ay, 86, 16).method_46431());

            method_37063(class_4185.method_46430(class_2561.method_43470(priorityLabel()), b -> {
                priority = switch (priority) {
                    case "NORMAL" -> "HIGH";
                    case "HIGH"   -> "URGENT";
                    default       -> "NORMAL";
                };
                b.method_25355(class_2561.method_43470(priorityLabel()));
            }).method_46434(fx + 90, ay, 86, 16).method_46431());

            method_37063(class_4185.method_46430(class_2561.method_43470(expiresLabel()), b -> {
                expiresInDays = switch (expiresInDays) {
                    case 0  -> 1;
                    case 1  -> 3;
                    case 3  -> 7;
                    case 7  -> 30;
                    default -> 0;
                };
                b.method_25355(class_2561.method_43470(expiresLabel()));
            }).method_46434(fx + 180, ay, 86, 16).method_46431());
        }

        // Bouton Publier
        String submitLabel = editingAnnonce != null ? tr("§b✔ Modifier", "§b✔ Update") : tr("§a✔ Publier", "§a✔ Publish");
        // The sending check ignores clicks while a request is in flight.
        method_37063(class_4185.method_46430(class_2561.method_43470(submitLabel), b -> {
            if (!sending) submitAnnonce();
        }).method_46434(px + pw - 100, py + ph - 24, 88, 18).method_46431());

        // Bouton Annuler
        method_37063(class_4185.method_46430(class_2561.method_43470(tr("Annuler", "Cancel")), b ->
            class_310.method_1551().method_1507(parent)).method_46434(px + 12, py + ph - 24, 70, 18).method_46431());

        // Init fields from the previous widgets after a resize, else from editingAnnonce if provided
        if (oldTitle != null) {
            // All three old values come from widgets created together, so when oldTitle is
            // non-null the other two are too.
            titleField.method_1852(oldTitle);
            contentField.method_44400(oldContent);
            tagsField.method_1852(oldTags);
        } else if (editingAnnonce != null) {
            titleField.method_1852(editingAnnonce.title());
            contentField.method_44400(editingAnnonce.content());
            // Tags are joined with ", ", and submitAnnonce splits on commas and trims, so unedited
            // tags come back unchanged, up to its five-tag cap.
            tagsField.method_1852(String.join(", ", editingAnnonce.tags()));
        }
    }

    private String pinLabel() {
        return pinned ? tr("§6📌 Épinglé", "§6📌 Pinned") : tr("📌 Épingler", "📌 Pin");
    }
    private String priorityLabel() {
        return switch (priority) {
            case "HIGH"   -> "§e⚡ Important";
            case "URGENT" -> "§c🚨 Urgent";
            default       -> "§7○ Normal";
        };
    }
    private String expiresLabel() {
        return switch (expiresInDays) {
            case 1  -> tr("⏳ 1 jour", "⏳ 1 day");
            case 3  -> tr("⏳ 3 jours", "⏳ 3 days");
            case 7  -> tr("⏳ 7 jours", "⏳ 7 days");
            case 30 -> tr("⏳ 30 jours", "⏳ 30 days");
            default -> "♾ Permanent";
        };
    }

    /**
     * Trims all three inputs and returns early with a red message on an empty title or content;
     * sending stays false then, so the user can correct the fields and retry.
     */
    private void submitAnnonce() {
        String title   = titleField.method_1882().trim();
        String content = contentField.method_44405().trim();
        String tagsRaw = tagsField.method_1882().trim();

        if (title.isEmpty()) {
            feedbackMsg = tr("§cLe titre est obligatoire !", "§cThe title is required!"); feedbackColor = 0xFFFF5555; return;
        }
        if (content.isEmpty()) {
            feedbackMsg = tr("§cLe contenu est obligatoire !", "§cThe content is required!"); feedbackColor = 0xFFFF5555; return;
        }

        // Splits on commas, trims, drops blanks and keeps the first five; for example " vente,
        // ,guilde ,a,b,c,d" yields [vente, guilde, a, b, c].
        List<String> tags = tagsRaw.isEmpty() ? List.of()
            : Arrays.stream(tagsRaw.split(","))
                .map(String::trim).filter(t -> !t.isEmpty())
                .limit(5).collect(Collectors.toList());

        // Set before the backend call so that any click during the request is ignored.
        sending = true;
        feedbackMsg = tr("§7Publication en cours...", "§7Publishing..."); feedbackColor = 0xFFAAAAAA;

        if (editingAnnonce != null) {
            // Both branches pass handleResponse as the completion callback.
            backend.update(board.id(), editingAnnonce, title, content, tags, this::handleResponse);
        } else {
            backend.create(board.id(), title, content, tags, this::handleResponse);
        }
    }

    /**
     * A null code means success, and the return to the parent is queued through the client's
     * executor rather than switched inline; any other code is turned into display text by the
     * backend and shown in red.
     */
    private void handleResponse(String errorCode) {
        sending = false;
        if (errorCode == null) {
            feedbackMsg = tr("§aOpération réussie !", "§aDone!"); feedbackColor = 0xFF55FF55;
            class_310.method_1551().execute(() ->
                class_310.method_1551().method_1507(parent));
        } else {
            feedbackMsg = backend.errorMessage(errorCode);
            feedbackColor = 0xFFFF5555;
        }
    }

    /**
     * Wraps the selected content range in bold and reset codes, or inserts a bold sample word at
     * the cursor when nothing is selected. Cursor and selection anchor are read by reflection from
     * the widget's private editBox field; if any lookup, cast or substring fails, the sample word
     * is appended at the end instead.
     */
    private void formatBold() {
        String sampleText = tr("Gras", "Bold");
        try {
            Field editBoxField = class_7529.class.getDeclaredField("editBox");
            editBoxField.setAccessible(true);
            Object editBox = editBoxField.get(contentField);
            Method getCursorMethod = editBox.getClass().getMethod("getCursor");
            Method getSelectionPosMethod = editBox.getClass().getMethod("getSelectionPos");
            
            int cursor = (Integer) getCursorMethod.invoke(editBox);
            int selectionPos = (Integer) getSelectionPosMethod.invoke(editBox);
            String text = contentField.method_44405();
            
            // The anchor can lie on either side of the cursor, so the order is normalized; for
            // example, cursor 9 and anchor 4 wrap characters 4 through 8.
            int start = Math.min(cursor, selectionPos);
            int end = Math.max(cursor, selectionPos);
            
            if (start != end) {
                String before = text.substring(0, start);
                String selected = text.substring(start, end);
                String after = text.substring(end);
                contentField.method_44400(before + "§l" + selected + "§r" + after);
            } else {
                String before = text.substring(0, cursor);
                String after = text.substring(cursor);
                contentField.method_44400(before + "§l" + sampleText + "§r" + after);
            }
        } catch (Exception e) {
            // Fallback: append sample bold text at the end
            String current = contentField.method_44405();
            contentField.method_44400(current + "§l" + sampleText + "§r");
        }
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Draws back to front: scrim, panel and header, labels, field frames, hint, feedback and
        // counter, then the widgets and the custom buttons on top.
        LeagueUI.scrim(ctx, field_22789, field_22790);

        // Panel
        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, pw, ph, 10, 0xF20A0D18, 0xFF2A3A58, 1);
        ModernRenderer.drawVerticalGradient(ctx, px+1, py+1, pw-2, 34, 9, 0xFF141F36, 0xFF0E1626);
        ModernRenderer.drawGlassRect(ctx, px+1, py+1, pw-2, 34, 9, 0x15FFFFFF);
        ctx.method_25294(px+10, py+34, px+pw-10, py+35, 0x4038BDF8);

        String title = editingAnnonce != null ? tr("§b✎ §f§lMODIFIER L'ANNONCE", "§b✎ §f§lEDIT POST") : tr("§6✎ §f§lNOUVELLE ANNONCE", "§6✎ §f§lNEW POST");
        ctx.method_25303(field_22793, title, px + 12, py + 8, 0xFFFFFFFF);
        ctx.method_51433(field_22793, "§7" + board.typeIcon() + " " + board.displayName(),
            px + 12, py + 20, 0xFF94A3B8, false);

        // Labels
        int fx = px + 12, fy = py + 42;
        ctx.method_51433(field_22793, tr("§7Titre §8*", "§7Title §8*"), fx, fy - 9, 0xFFAAAAAA, false);
        ctx.method_51433(field_22793, tr("§7Tags §8(optionnel)", "§7Tags §8(optional)"), fx, fy + 15, 0xFFAAAAAA, false);
        ctx.method_51433(field_22793, tr("§7Contenu §8*", "§7Content §8*"), fx, fy + 39, 0xFFAAAAAA, false);

        if (isAdmin) {
            // Derived from the content box's current height, so it follows the shorter 42-pixel
            // admin layout.
            int ay = fy + 48 + contentField.method_25364() + 2;
            ctx.method_51433(field_22793, tr("§7Options d'administration :", "§7Administration options:"), fx, ay - 8, 0xFFAAAAAA, false);
        }

        // Fond des champs
        drawFieldBg(ctx, titleField);
        drawEditBoxBg(ctx, contentField);
        drawFieldBg(ctx, tagsField);

        // Hint multiligne
        ctx.method_51433(field_22793, tr("§8(Supporte les retours à la ligne)", "§8(Line breaks supported)"), fx + 50, fy + 39, 0xFF64748B, false);

        // Feedback
        if (!feedbackMsg.isEmpty())
            ctx.method_25300(field_22793, feedbackMsg,
                px + pw / 2, py + ph - 38, feedbackColor);

        // Compteur caractères
        int remaining = 500 - contentField.method_44405().length();
        String counter = remaining + "/500";
        ctx.method_51433(field_22793, "§8" + counter, px + pw - field_22793.method_1727(counter) - 14, contentField.method_46427() + contentField.method_25364() - 10, 0xFF64748B, false);

        // Widgets (the screen buttons are drawn by drawActionButtons)
        titleField.method_25394(ctx, mouseX, mouseY, delta);
        contentField.method_25394(ctx, mouseX, mouseY, delta);
        tagsField.method_25394(ctx, mouseX, mouseY, delta);

        drawActionButtons(ctx, mouseX, mouseY);
    }

    /**
     * Paints both action buttons over the same rectangles the mouse handler tests: cancel in red,
     * submit in green for a new post or blue for an edit, each brightening on hover. Bounds are
     * inclusive on all sides, as in the click test.
     */
    private void drawActionButtons(class_332 ctx, int mx, int my) {
        int by = py + ph - 24;
        boolean hovCancel = mx >= px + 12 && mx <= px + 82 && my >= by && my <= by + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, px + 12, by, 70, 18, 5, hovCancel ? 0xDDDC2626 : 0x60991B1B, 0xFFEF4444, 1);
        ctx.method_25300(field_22793, "§c" + tr("Annuler", "Cancel"), px + 12 + 35, by + 5, 0xFFFFFFFF);

        int subX = px + pw - 100;
        boolean hovSubmit = mx >= subX && mx <= subX + 88 && my >= by && my <= by + 18;
        int subBg = editingAnnonce != null ? (hovSubmit ? 0xDD0284C7 : 0x800369A1) : (hovSubmit ? 0xDD16A34A : 0xAA15803D);
        int subBrd = editingAnnonce != null ? 0xFF38BDF8 : 0xFF22C55E;
        ModernRenderer.drawRoundedRectWithBorder(ctx, subX, by, 88, 18, 5, subBg, subBrd, 1);
        String submitText = editingAnnonce != null ? tr("§b§l✔ Modifier", "§b§l✔ Update") : tr("§a§l✔ Publier", "§a§l✔ Publish");
        ctx.method_25300(field_22793, submitText, subX + 44, by + 5, 0xFFFFFFFF);
    }

    /**
     * Draws a dark rounded frame one pixel larger than the widget on every side, with a bright
     * border when the field is focused and a faint one otherwise.
     */
    private void drawFieldBg(class_332 ctx, class_342 field) {
        boolean focused = field.method_25370();
        int border = focused ? 0xFF38BDF8 : 0x3038BDF8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, field.method_46426()-1, field.method_46427()-1,
            field.method_25368()+2, field.method_25364()+2, 4, 0xFF0D1424, border, 1);
    }

    /**
     * Same frame as drawFieldBg, kept separate because the multi-line box is a different widget
     * type.
     */
    private void drawEditBoxBg(class_332 ctx, class_7529 field) {
        boolean focused = field.method_25370();
        int border = focused ? 0xFF38BDF8 : 0x3038BDF8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, field.method_46426()-1, field.method_46427()-1,
            field.method_25368()+2, field.method_25364()+2, 4, 0xFF0D1424, border, 1);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int by = py + ph - 24;
        if (mouseX >= px + 12 && mouseX <= px + 82 && mouseY >= by && mouseY <= by + 18) {
            class_310.method_1551().method_1507(parent); return true;
        }
        int subX = px + pw - 100;
        if (mouseX >= subX && mouseX <= subX + 88 && mouseY >= by && mouseY <= by + 18) {
            if (!sending) submitAnnonce();
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override public boolean method_25421() { return false; }
    
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 66 && (modifiers & 2) != 0) { // CTRL + B
            formatBold();
            return true;
        }
        if (titleField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (contentField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (tagsField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (titleField.method_25400(chr, modifiers)) return true;
        if (contentField.method_25400(chr, modifiers)) return true;
        if (tagsField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    /**
     * Returns the English string when the language utility reports English, and otherwise the
     * French one; every user-facing label goes through it.
     */
    private static String tr(String fr, String en) { 
        return LanguageUtil.isEnglish() ? en : fr; 
    }
}
