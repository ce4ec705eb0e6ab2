/*
 * Edits a copy of a PC document's JSON through fields for file key, icon, two titles and French
 * and English bodies. sync copies widget values back into that copy before widgets are rebuilt,
 * before validation and before closing, so typed text survives a resize. Saving checks the file
 * key and icon, hands the copy to the callback and returns to the parent. Closing with changes
 * goes through a confirmation screen instead.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.velneza.client.gui.LeagueUI;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7529;
import net.minecraft.class_7923;

/** Editor for a PC document's file key, icon, titles and FR/EN bodies. */
final class StructurePcDocumentEditScreen extends class_437 {
    private final class_437 parent;
    private final JsonObject doc;
    private final Consumer<JsonObject> save;
    /**
     * A JSON snapshot taken at open, compared with the synced copy on close to detect changes.
     */
    private final String initial;
    private class_342 key, frTitle, enTitle, icon;
    private class_7529 fr, en;
    private int x, y, w = 600, h = 380;
    private boolean saved;
    private String error = "";

    StructurePcDocumentEditScreen(class_437 parent, JsonObject source, Consumer<JsonObject> save) {
        super(class_2561.method_43470("Document PC"));
        this.parent = parent;
        // The deep copy leaves the caller's object untouched until the save callback receives it.
        this.doc = source.deepCopy();
        this.save = save;
        this.initial = doc.toString();
    }

    @Override protected void method_25426() {
        // Stores the current field text before rebuilding so a resize keeps the edits; on the
        // first init no widgets exist yet, so nothing is copied.
        sync();
        x = this.field_22789 / 2 - w / 2;
        y = this.field_22790 / 2 - h / 2;
        key = field(x + 110, y + 42, 190, str("file_key"));
        icon = field(x + 405, y + 42, 170, str("icon"));
        frTitle = field(x + 110, y + 68, 190, str("title_fr"));
        enTitle = field(x + 405, y + 68, 170, str("title_en"));
        fr = new class_7529(this.field_22793, x + 20, y + 120, 270, 205,
                class_2561.method_43470("FR"), class_2561.method_43470("FR"));
        // Each body box accepts up to 32768 characters.
        fr.method_44402(32768); fr.method_44400(str("body_fr")); method_37063(fr);
        en = new class_7529(this.field_22793, x + 310, y + 120, 270, 205,
                class_2561.method_43470("EN"), class_2561.method_43470("EN"));
        en.method_44402(32768); en.method_44400(str("body_en")); method_37063(en);
        method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), b -> method_25419())
                .method_46434(x + 20, y + h - 34, 90, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Enregistrer"), b -> commit())
                .method_46434(x + w - 120, y + h - 34, 100, 20).method_46431());
    }
    private void sync() {
        if (key == null) return;
        // The file key and icon are trimmed and lowercased, so " Notes.TXT " is stored as
        // "notes.txt".
        doc.addProperty("file_key", key.method_1882().trim().toLowerCase());
        doc.addProperty("icon", icon.method_1882().trim().toLowerCase());
        doc.addProperty("title_fr", frTitle.method_1882().trim());
        doc.addProperty("title_en", enTitle.method_1882().trim());
        doc.addProperty("body_fr", fr.method_44405());
        doc.addProperty("body_en", en.method_44405());
    }
    private void commit() {
        sync();
        // The key must be 1 to 64 characters of lowercase letters, digits, underscore, dot or
        // hyphen, starting with a letter or digit: "notes_1.txt" passes and "_notes" fails.
        if (!str("file_key").matches("[a-z0-9][a-z0-9_.-]{0,63}")) { error = "Nom de fichier invalide."; return; }
        class_2960 id = class_2960.method_12829(str("icon"));
        // The icon must parse as an identifier and name an entry in the item registry.
        if (id == null || class_7923.field_41178.method_17966(id).isEmpty()) { error = "Choisissez un item local existant comme icône."; return; }
        // Marks the copy as saved so method_25419 stops comparing it with the snapshot.
        saved = true; save.accept(doc); this.field_22787.method_1507(parent);
    }
    private class_342 field(int x, int y, int w, String v) { class_342 f = new class_342(this.field_22793, x, y, w, 20, class_2561.method_43473()); f.method_1880(160); f.method_1852(v); method_37063(f); return f; }
    /**
     * Missing keys read as empty strings.
     */
    private String str(String k) { return doc.has(k) ? doc.get(k).getAsString() : ""; }
    @Override public void method_25394(class_332 c, int mx, int my, float d) {
        super.method_25420(c, mx, my, d);
        LeagueUI.panel(c, x, y, w, h, 1f);
        c.method_25303(this.field_22793, "§b§lFICHIER DU PC DOCUMENTAIRE", x + 20, y + 16, -1);
        c.method_51433(this.field_22793, "§7Nom de fichier", x + 20, y + 48, -1, false);
        c.method_51433(this.field_22793, "§7Icône locale", x + 315, y + 48, -1, false);
        c.method_51433(this.field_22793, "§7Titre FR", x + 20, y + 74, -1, false);
        c.method_51433(this.field_22793, "§7Titre EN", x + 315, y + 74, -1, false);
        c.method_51433(this.field_22793, "§bCONTENU FR", x + 20, y + 104, -1, false);
        c.method_51433(this.field_22793, "§dCONTENT EN", x + 310, y + 104, -1, false);
        if (!error.isBlank()) c.method_51433(this.field_22793, "§c" + error, x + 125, y + h - 28, -1, false);
        super.method_25394(c, mx, my, d);
    }
    @Override public void method_25420(class_332 c, int mx, int my, float d) {}
    @Override public boolean method_25421() { return false; }
    @Override public void method_25419() {
        sync();
        // With unsaved changes, this opens a confirmation screen given this screen, the parent and
        // commit; otherwise it returns straight to the parent.
        if (!saved && !doc.toString().equals(initial))
            this.field_22787.method_1507(new StructureUnsavedConfirmScreen(this, parent, this::commit));
        else this.field_22787.method_1507(parent);
    }
}
