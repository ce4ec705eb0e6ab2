/*
 * Shows a modal editor for one warp library slot, with its fields prefilled from the slot's JSON
 * entry, or blank when there is none. Save and Delete hand the field values to WarpLibraryApi
 * along with a callback. On success the callback refreshes the parent library screen and reopens
 * it; on failure it leaves a message in status. When the parent is in community mode, the dialog
 * grows taller and adds a LOCAL/REMOTE destination toggle. Rendering first draws the parent
 * underneath, then lifts the scrim, modal, labels, widgets and tooltip above it.
 */
package net.velneza.ranks;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Consumer;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

final class WarpEntryEditScreen extends class_437 {
    private final WarpLibraryScreen parent;
    /**
     * The title shows slot plus one, so row 2 with slot 0 reads "2.1", while the API calls get the
     * raw slot value.
     */
    private final int row, slot;
    private final JsonObject entry;
    private class_342 name, warp, description, item;
    /**
     * Delete needs two clicks: the first click only sets this flag, and nothing on this screen
     * clears it again.
     */
    private boolean confirmDelete;
    private boolean remote;
    /**
     * Nothing is drawn while this is blank; once confirmDelete is set, any message is drawn amber
     * instead of red.
     */
    private String status = "";

    WarpEntryEditScreen(WarpLibraryScreen parent, int row, int slot, JsonObject entry) {
        super(class_2561.method_43470("Warp Library"));
        this.parent = parent;
        this.row = row;
        this.slot = slot;
        this.entry = entry;
        // The toggle starts on REMOTE only if destination_scope equals "REMOTE" in any letter
        // case; a missing key or any other value starts it on LOCAL.
        this.remote = entry != null && entry.has("destination_scope") && "REMOTE".equalsIgnoreCase(entry.get("destination_scope").getAsString());
    }

    private boolean en() { return LanguageUtil.isEnglish(); }
    private String tr(String fr, String english) { return en() ? english : fr; }

    /**
     * The extra 46 pixels in community mode make room for the destination row between the item
     * field and the buttons.
     */
    private int modalHeight() { return parent != null && parent.communityMode() ? 326 : 280; }

    @Override
    protected void method_25426() {
        int modalH = modalHeight();
        int x = this.field_22789 / 2 - 190;
        // The modal is 380 wide and centred; for example, a 480-high screen in community mode
        // gives y = 240 - 163 = 77.
        int y = this.field_22790 / 2 - modalH / 2;
        // Fields sit 42 pixels apart, and each input is capped at its own length (40, 48, 160 and
        // 80 characters).
        name = field(x, y + 48, en() ? "Display name" : "Nom affiché", 40, value("display_name"));
        warp = field(x, y + 90, "Warp", 48, value("warp_name"));
        description = field(x, y + 132, en() ? "Description (optional)" : "Description (optionnelle)", 160, value("description"));
        String initialItem = value("item_id");
        // A blank or missing item falls back to the same ender pearl ID that WarpLibraryApi uses
        // for community entries.
        if (initialItem.isBlank()) initialItem = "minecraft:ender_pearl";
        item = field(x, y + 174, "Item ID", 80, initialItem);
        item.method_1862(true);
        // Onglet communautaire : choix Local / Remote (dialogue plus grand).
        int btnY = y + (parent.communityMode() ? 276 : 232);
        if (parent.communityMode()) {
            // Toggling only changes the local flag and the label; the scope is sent to the server
            // only when Save is pressed.
            this.method_37063(new LeagueButton(x + 20, y + 218, 140, 20, class_2561.method_43470(remote ? "Destination: REMOTE" : "Destination: LOCAL"), b -> {
                remote = !remote; b.method_25355(class_2561.method_43470(remote ? "Destination: REMOTE" : "Destination: LOCAL"));
            }, 2));
            // This info button does nothing when clicked; its rectangle exists so that hovering it
            // shows the scope tooltip in the render method.
            this.method_37063(new LeagueButton(x + 165, y + 218, 22, 20, class_2561.method_43470("§e\u2139"), b -> {}, 2));
        }
        // Cancel returns to the parent without any request, so unsaved edits are dropped.
        this.method_37063(new LeagueButton(x + 20, btnY, 105, 20, class_2561.method_43470(en() ? "Cancel" : "Annuler"), b -> field_22787.method_1507(parent), 2));
        // Delete is offered only for an existing entry, because an empty slot has nothing to
        // remove.
        if (entry != null) this.method_37063(new LeagueButton(x + 137, btnY, 105, 20, class_2561.method_43470(en() ? "Delete" : "Supprimer"), b -> delete(), 1));
        this.method_37063(new LeagueButton(x + 254, btnY, 105, 20, class_2561.method_43470(en() ? "Save" : "Enregistrer"), b -> save(), 3));
        method_48265(name);
    }
    private class_342 field(int x, int y, String narration, int max, String initial) {
        // At x + 20 and 340 wide, each field leaves a 20-pixel margin on both sides of the
        // 380-wide modal.
        class_342 f = method_37063(new class_342(field_22793, x + 20, y, 340, 20, class_2561.method_43470(narration)));
        f.method_1880(max); f.method_1852(initial); return f;
    }
    /**
     * Absent keys, and a null entry, give an empty string, so every field starts out valid text.
     */
    private String value(String key) { return entry != null && entry.has(key) ? entry.get(key).getAsString() : ""; }
    private void save() {
        Consumer<JsonObject> callback = json -> {
            if (WarpLibraryScreen.success(json)) { parent.refresh(); field_22787.method_1507(parent); }
            else status = en() ? "Check the name, warp and item ID." : "Vérifiez le nom, le warp et l’ID d’item.";
        };
        // Only the community path sends a scope, and only there does the API trim, lowercase or
        // default the item ID; the personal path sends the text exactly as typed.
        if (parent.communityMode()) WarpLibraryApi.saveCommunityEntry(parent.communityId(), row, slot, name.method_1882(), warp.method_1882(), description.method_1882(), remote ? "REMOTE" : "LOCAL", item.method_1882(), callback);
        else WarpLibraryApi.saveEntry(row, slot, name.method_1882(), warp.method_1882(), description.method_1882(), item.method_1882(), callback);
    }
    private void delete() {
        // The first click only arms the deletion and asks for a second click; the request goes out
        // on the next click.
        if (!confirmDelete) { confirmDelete = true; status = en() ? "Click Delete again to confirm." : "Cliquez encore sur Supprimer pour confirmer."; return; }
        Consumer<JsonObject> callback = json -> {
            if (WarpLibraryScreen.success(json)) { parent.refresh(); field_22787.method_1507(parent); }
            else status = en() ? "Delete failed." : "Suppression impossible.";
        };
        if (parent.communityMode()) WarpLibraryApi.deleteCommunityEntry(parent.communityId(), row, slot, callback);
        else WarpLibraryApi.deleteEntry(row, slot, callback);
    }
    @Override public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // The parent is drawn with the mouse at -999 so none of its widgets look hovered, and it
        // is flushed before the overlay is drawn.
        if (parent != null) { parent.method_25394(ctx, -999, -999, delta); ctx.method_51452(); }
        ctx.method_51448().method_22903();
        // The z offset of 400 keeps everything below drawn above the parent; the matching pop is
        // at the end of this method.
        ctx.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        LeagueUI.scrim(ctx, this.field_22789, this.field_22790);
        int modalH = modalHeight();
        int x = this.field_22789 / 2 - 190, y = this.field_22790 / 2 - modalH / 2;
        LeagueUI.modal(ctx, x, y, 380, modalH, 1f);
        ctx.method_25300(field_22793, (en() ? "Warp slot " : "Emplacement Warp ") + row + "." + (slot + 1), this.field_22789 / 2, y + 18, 0xFFFFFFFF);
        if (parent.communityMode()) {
            // 5e libellé = Destination, juste au-dessus des boutons.
            String[] labels = {tr("Nom affiché", "Display name"), "Warp", tr("Description (optionnelle)", "Description (optional)"), "Item ID", "Destination"};
            // Each label sits 12 pixels above its field, for example 36 above the name field at
            // 48.
            int[] ys = {y + 36, y + 78, y + 120, y + 162, y + 206};
            for (int i = 0; i < labels.length; i++) ctx.method_51433(field_22793, labels[i], x + 20, ys[i], 0xFF94A3B8, false);
            // At y + 252 the message falls between the destination row (218 to 238) and the
            // buttons at 276.
            if (!status.isBlank()) ctx.method_25300(field_22793, status, this.field_22789 / 2, y + 252, confirmDelete ? 0xFFF59E0B : 0xFFEF4444);
        } else {
            String[] labels = {tr("Nom affiché", "Display name"), "Warp", tr("Description (optionnelle)", "Description (optional)"), "Item ID"};
            int[] ys = {y + 36, y + 78, y + 120, y + 162};
            for (int i = 0; i < labels.length; i++) ctx.method_51433(field_22793, labels[i], x + 20, ys[i], 0xFF94A3B8, false);
            // At y + 210 the message falls between the item field (174 to 194) and the buttons at
            // 232.
            if (!status.isBlank()) ctx.method_25300(field_22793, status, this.field_22789 / 2, y + 210, confirmDelete ? 0xFFF59E0B : 0xFFEF4444);
        }
        super.method_25394(ctx, mx, my, delta);
        // Info-bulle de portée sur le bouton Destination et son petit bouton d'info.
        if (parent.communityMode()) {
            // These inclusive boxes match the info button (x + 165, 22 wide) and the destination
            // toggle (x + 20, about 140 wide), both 20 high starting at y + 218.
            boolean hoveredInfo = (mx >= x + 165 && mx <= x + 187 && my >= y + 218 && my <= y + 238)
                    || (mx >= x + 20 && mx <= x + 160 && my >= y + 218 && my <= y + 238);
            if (hoveredInfo) {
                ctx.method_51434(field_22793, List.of(
                        class_2561.method_43470(en() ? "§6§lDestination Scope" : "§6§lPortée de la Destination"),
                        class_2561.method_43470(en() ? "§e• LOCAL: §7Within community territory (unlocked at Exploration III)." : "§e• LOCAL : §7Au sein du territoire communautaire (débloqué à Exploration III)."),
                        class_2561.method_43470(en() ? "§b• REMOTE: §7Outpost / distant warp (requires row Remote: ON & Exploration IV)." : "§b• REMOTE : §7Avant-poste lointain (requiert ligne en Remote: ON & Exploration IV).")
                ), mx, my);
            }
        }
        ctx.method_51452();
        ctx.method_51448().method_22909();
    }
    /**
     * Left empty, so no default background paints over the parent drawn in the render method.
     */
    @Override public void method_25420(class_332 ctx, int mx, int my, float delta) {}
}
