/*
 * Shows a centred modal over the parcours menu that edits one parcours entry's display name, warp,
 * item id, description and visibility, without touching its rings or waypoints. The constructor
 * reads the starting values from the entry's JSON, init builds the text fields and buttons from
 * them, and render draws the parent screen, a scrim and the modal on a raised layer. Saving sends
 * the trimmed field values and the visibility flag to the backend. On success the parent list is
 * refreshed and shown again; on failure the modal stays open with an error status.
 */
package net.velneza.parcours;

import com.google.gson.JsonObject;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_7923;

/**
 * Modale de modification rapide d'un parcours existant.
 *
 * <p>N'édite que les champs visibles/utiles sans toucher aux waypoints,
 * rings ou checkpoints — qui restent gérés par {@link AdminParcoursEditScreen}.
 *
 * <p>Champs éditables : nom affiché, warp, item_id, description, visibilité
 * (le nom interne est affiché en lecture seule dans le titre). Un bouton
 * « Config Avancée » à côté de la visibilité ouvre l'éditeur complet.
 * Footer : Annuler / Enregistrer.
 */
public final class ParcoursEntryEditScreen extends class_437 {

    private final ParcoursMenuScreen parent;
    /**
     * The entry is only read here: it seeds the fields and is handed unchanged to the advanced
     * editor. Edits in this modal live only in the widgets until they are saved.
     */
    private final JsonObject entry;
    /**
     * The key sent on save and shown in the header. It is empty when the entry is null or has no
     * "name", and an empty key blocks saving.
     */
    private final String internalName;

    private class_342 displayNameField;
    private class_342 warpField;
    private class_342 itemField;
    private class_342 descField;

    /**
     * Local visibility state, defaulting to visible when the entry has no "enabled" key. The
     * toggle button flips it, and it only reaches the backend through save.
     */
    private boolean enabled = true;
    private LeagueButton toggleVisibilityBtn;

    /**
     * Message drawn above the footer. An empty or blank value hides the line.
     */
    private String status = "";

    public ParcoursEntryEditScreen(ParcoursMenuScreen parent, JsonObject entry) {
        super(class_2561.method_43470("Édition Rapide — Parcours"));
        this.parent = parent;
        this.entry = entry;
        this.internalName = (entry != null && entry.has("name"))
                ? entry.get("name").getAsString() : "";
        if (entry != null && entry.has("enabled")) {
            this.enabled = entry.get("enabled").getAsBoolean();
        }
    }

    private boolean en() { return LanguageUtil.isEnglish(); }
    private String tr(String fr, String english) { return en() ? english : fr; }

    /**
     * Returns "" when the entry is null, lacks the key or holds JSON null, so callers can use
     * isBlank without null checks.
     */
    private String value(String key) {
        return entry != null && entry.has(key) && !entry.get(key).isJsonNull()
                ? entry.get(key).getAsString() : "";
    }

    @Override
    protected void method_25426() {
        // These sizes are repeated in render and must stay equal there, or the widgets drift off
        // the drawn modal.
        int modalW = 400;
        int modalH = 310;
        // Centres the modal: on an 854x480 screen, x = 427 - 200 = 227 and y = 240 - 155 = 85, so
        // fields start at x 247 and are 360 wide.
        int x = (this.field_22789 / 2) - (modalW / 2);
        int y = (this.field_22790 / 2) - (modalH / 2);

        int fieldX = x + 20;
        int fieldW = modalW - 40;

        // ── Nom affiché ─────────────────────────────────────────────
        this.displayNameField = new class_342(this.field_22793,
                fieldX, y + 46, fieldW, 20, class_2561.method_43470("Nom affiché"));
        this.displayNameField.method_1880(64);
        // A blank display name falls back to the internal name, so the field never opens empty for
        // an entry that has a name.
        this.displayNameField.method_1852(value("display_name").isBlank()
                ? internalName : value("display_name"));
        this.method_25429(this.displayNameField);

        // ── Warp ─────────────────────────────────────────────────────
        this.warpField = new class_342(this.field_22793,
                fieldX, y + 90, fieldW, 20, class_2561.method_43470("Warp"));
        this.warpField.method_1880(64);
        this.warpField.method_1852(value("warp_name"));
        this.method_25429(this.warpField);

        // ── Item ID (avec aperçu à droite) ──────────────────────────
        String initialItem = value("item_id");
        // An entry without an item id opens with this default, and saving then stores it.
        if (initialItem.isBlank()) initialItem = "minecraft:elytra";
        // The field is 36 px narrower than the others, which leaves room for the 24 px preview box
        // that render draws to its right.
        this.itemField = new class_342(this.field_22793,
                fieldX, y + 134, fieldW - 36, 20, class_2561.method_43470("Item ID"));
        this.itemField.method_1880(80);
        this.itemField.method_1852(initialItem);
        this.method_25429(this.itemField);

        // ── Description ──────────────────────────────────────────────
        this.descField = new class_342(this.field_22793,
                fieldX, y + 178, fieldW, 20, class_2561.method_43470("Description"));
        this.descField.method_1880(180);
        this.descField.method_1852(value("description"));
        this.method_25429(this.descField);

        // ── Visibilité + Config Avancée ─────────────────────────────
        this.toggleVisibilityBtn = this.method_37063(new LeagueButton(
                fieldX, y + 214, 180, 20,
                class_2561.method_43470(visibilityText()),
                b -> {
                    enabled = !enabled;
                    b.method_25355(class_2561.method_43470(visibilityText()));
                }, 2));

        // Opens the full editor with the same parent and entry, so values typed here but not yet
        // saved are dropped.
        this.method_37063(new LeagueButton(
                fieldX + 190, y + 214, fieldW - 190, 20,
                class_2561.method_43470(en() ? "⚙ Advanced Config" : "⚙ Config Avancée"),
                b -> {
                    if (this.field_22787 != null) {
                        this.field_22787.method_1507(
                                new AdminParcoursEditScreen(this.parent, this.entry));
                    }
                }, 2));

        // ── Footer : Annuler / Enregistrer ──────────────────────────
        int btnY = y + modalH - 34;
        // Returns to the parent without calling the backend; nothing typed here is kept.
        this.method_37063(new LeagueButton(fieldX, btnY, 120, 22,
                class_2561.method_43470(en() ? "Cancel" : "Annuler"),
                b -> this.field_22787.method_1507(this.parent), 2));
        this.method_37063(new LeagueButton(fieldX + fieldW - 140, btnY, 140, 22,
                class_2561.method_43470(en() ? "💾 Save" : "💾 Enregistrer"),
                b -> save(), 0));

        this.method_48265(this.displayNameField);
    }

    private String visibilityText() {
        if (enabled) return en() ? "§aVisibility: VISIBLE" : "§aVisibilité : VISIBLE";
        return en() ? "§cVisibility: HIDDEN" : "§cVisibilité : MASQUÉ";
    }

    /**
     * Refuses to save without an internal name. The backend call is asynchronous, so the "saving"
     * status stays visible until the callback replaces it or closes the screen.
     */
    private void save() {
        if (internalName.isBlank()) {
            status = en() ? "§cInternal name missing." : "§cNom interne introuvable.";
            return;
        }
        this.status = en() ? "§7Saving..." : "§7Sauvegarde en cours...";
        // Every text value is trimmed first, so a field holding only spaces is sent as an empty
        // string.
        BackendApi.saveParcoursMetadata(
                internalName,
                displayNameField.method_1882().trim(),
                warpField.method_1882().trim(),
                itemField.method_1882().trim(),
                descField.method_1882().trim(),
                enabled,
                success -> {
                    // On success the parent list is reloaded before it is shown again, so it
                    // reflects the new metadata. A failure leaves the inputs in place so the user
                    // can retry.
                    if (success) {
                        if (parent != null) parent.refresh();
                        if (this.field_22787 != null) this.field_22787.method_1507(this.parent);
                    } else {
                        status = en() ? "§cSave failed." : "§cÉchec de la sauvegarde.";
                    }
                });
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Draws the parent underneath as a backdrop. The mouse is passed as -999, -999 so nothing
        // in the parent shows a hover state under the modal.
        if (this.parent != null) {
            this.parent.method_25394(ctx, -999, -999, delta);
            // Flushes what the parent drew before the modal layer is pushed, so it cannot be drawn
            // over the modal.
            ctx.method_51452();
        }

        // Pushes the matrix and lifts everything after it by 400 on z, so the scrim, modal, fields
        // and buttons draw above the parent. The matching pop is the last step of this method.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 400);

        LeagueUI.scrim(ctx, this.field_22789, this.field_22790);

        ctx.method_51452();

        int modalW = 400;
        int modalH = 310;
        int x = (this.field_22789 / 2) - (modalW / 2);
        int y = (this.field_22790 / 2) - (modalH / 2);
        LeagueUI.modal(ctx, x, y, modalW, modalH, 1.0f);

        // The header uses the internal name, not the editable display name, so it does not change
        // while typing.
        String headerTitle = (en() ? "Quick Edit: " : "Édition Rapide : ") + this.internalName;
        ctx.method_25300(this.field_22793, "✎ " + headerTitle,
                this.field_22789 / 2, y + 16, 0xFFFFFFFF);

        int fieldX = x + 20;

        // ── Nom affiché ─────────────────────────────────────────────
        ctx.method_51433(this.field_22793, tr("Nom affiché", "Display name"), fieldX, y + 35, 0xFF94A3B8, false);
        // The text fields are drawn here, explicitly inside the raised layer. The buttons are
        // drawn later by the superclass render call.
        this.displayNameField.method_25394(ctx, mx, my, delta);

        // ── Warp ─────────────────────────────────────────────────────
        ctx.method_51433(this.field_22793, tr("Warp assigné (/warp ...)", "Assigned Warp (/warp ...)"), fieldX, y + 79, 0xFF94A3B8, false);
        this.warpField.method_25394(ctx, mx, my, delta);

        // ── Item ID + Aperçu visuel ──────────────────────────────────
        ctx.method_51433(this.field_22793, tr("Item Minecraft (icône)", "Minecraft Item (icon)"), fieldX, y + 123, 0xFF94A3B8, false);
        this.itemField.method_25394(ctx, mx, my, delta);

        // Places the preview at the right edge of the field row: fieldX + 400 - 40 - 28 = fieldX +
        // 332. The 24 px box then ends at fieldX + 356, inside the 360 px row and beside the 324
        // px item field.
        int previewX = fieldX + modalW - 40 - 28;  // aligné à droite du champ
        int previewY = y + 132;
        ModernRenderer.drawRoundedRectWithBorder(ctx, previewX, previewY, 24, 24, 4,
                0xFF0B111D, 0x6038BDF8, 1);
        // The preview follows the field on every frame, so typing a valid id updates the icon at
        // once.
        renderItemPreview(ctx, this.itemField.method_1882().trim(), previewX + 4, previewY + 4);

        // ── Description ──────────────────────────────────────────────
        ctx.method_51433(this.field_22793, tr("Description (optionnelle)", "Description (optional)"), fieldX, y + 167, 0xFF94A3B8, false);
        this.descField.method_25394(ctx, mx, my, delta);

        // The status sits at modalH - 46, 12 px above the footer buttons at modalH - 34.
        if (!this.status.isBlank()) {
            ctx.method_25300(this.field_22793, this.status,
                    this.field_22789 / 2, y + modalH - 46, 0xFFFFFFFF);
        }

        super.method_25394(ctx, mx, my, delta);

        ctx.method_51452();
        // Balances the push above so later HUD or screen drawing keeps its own transform.
        ctx.method_51448().method_22909();
    }

    /**
     * Draws the item for a typed id, or a fixed fallback icon when the id cannot be parsed, is not
     * in the item registry, or resolves to the registry's empty item. Any exception while
     * resolving also leads to the fallback, so a half-typed id never breaks rendering.
     */
    private void renderItemPreview(class_332 ctx, String itemId, int x, int y) {
        try {
            class_2960 id = class_2960.method_12829(itemId);
            if (id != null && class_7923.field_41178.method_10250(id)) {
                class_1792 item = class_7923.field_41178.method_10223(id);
                // Rejects the registry's empty item so that case shows the fallback instead of a
                // blank slot.
                if (item != class_1802.field_8162) {
                    ctx.method_51427(new class_1799(item), x, y);
                    return;
                }
            }
        } catch (Exception ignored) {}
        ctx.method_51427(new class_1799(class_1802.field_8833), x, y);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Offers each key to the fields in order and stops at the first one that uses it. Only
        // keys no field consumes reach the default screen handling.
        if (this.displayNameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (this.warpField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (this.itemField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (this.descField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters follow the same first-consumer order as key presses.
        if (this.displayNameField.method_25400(chr, modifiers)) return true;
        if (this.warpField.method_25400(chr, modifiers)) return true;
        if (this.itemField.method_25400(chr, modifiers)) return true;
        if (this.descField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // A click inside a field also gives that field focus, so typing goes to the field that was
        // clicked. Clicks elsewhere reach the buttons through the superclass.
        if (this.displayNameField.method_25402(mx, my, button)) {
            this.method_25395(this.displayNameField);
            return true;
        }
        if (this.warpField.method_25402(mx, my, button)) {
            this.method_25395(this.warpField);
            return true;
        }
        if (this.itemField.method_25402(mx, my, button)) {
            this.method_25395(this.itemField);
            return true;
        }
        if (this.descField.method_25402(mx, my, button)) {
            this.method_25395(this.descField);
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    /**
     * Left empty so the default screen background does not cover the parent drawn in render.
     */
    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        // No-op screen background.
    }
}
