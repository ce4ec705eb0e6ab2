/*
 * Edits the French and English texts of one binding action stored as JSON, working on a deep copy
 * so the caller's object is untouched until Apply. The type string decides which keys are used:
 * SHOW_TITLE edits title and subtitle, CONTENT_PANEL edits title with a second alt pair, and any
 * other type edits prompt, with the alt pair hidden. Init fills the text fields from the copy,
 * render labels them the same way, and save writes back trimmed values, passes a further copy to
 * the callback and returns to the parent.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.velneza.client.gui.LeagueUI;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class StructureBindingTextEditorScreen extends class_437 {
    private final class_437 parent;
    private final String type;
    private final JsonObject action;
    private final Consumer<JsonObject> callback;
    private class_342 primaryFr;
    private class_342 primaryEn;
    private class_342 secondaryFr;
    private class_342 secondaryEn;
    private int x;
    private int y;
    private int w = 520;
    private int h = 235;

    StructureBindingTextEditorScreen(class_437 parent, String type, JsonObject source,
            Consumer<JsonObject> callback) {
        super(class_2561.method_43470("Textes du binding"));
        this.parent = parent;
        this.type = type;
        // A null source becomes an empty object, so every field opens blank through str.
        this.action = source == null ? new JsonObject() : source.deepCopy();
        this.callback = callback;
    }

    @Override
    protected void method_25426() {
        this.method_37067();
        // Centers the 520x235 panel; on a 1000x600 screen x = 500 - 260 = 240 and y = 300 - 117 =
        // 183.
        x = field_22789 / 2 - w / 2;
        y = field_22790 / 2 - h / 2;
        String primary = "SHOW_TITLE".equals(type) || "CONTENT_PANEL".equals(type) ? "title" : "prompt";
        String secondary = "SHOW_TITLE".equals(type) ? "subtitle" : "alt";
        primaryFr = field(x + 160, y + 58, 330, str(primary + "_fr"));
        primaryEn = field(x + 160, y + 88, 330, str(primary + "_en"));
        // The second pair is always created, even when hidden, so save and render can test its
        // visibility flag without null checks.
        boolean second = "SHOW_TITLE".equals(type) || "CONTENT_PANEL".equals(type);
        secondaryFr = field(x + 160, y + 128, 330, str(secondary + "_fr"));
        secondaryEn = field(x + 160, y + 158, 330, str(secondary + "_en"));
        secondaryFr.field_22764 = second;
        secondaryEn.field_22764 = second;
        // Cancel returns to the parent without invoking the callback, so edits are discarded.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), button -> field_22787.method_1507(parent)).method_46434(x + 20, y + h - 30, 90, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Appliquer"), button -> save()).method_46434(x + w - 110, y + h - 30, 90, 20).method_46431());
    }

    private class_342 field(int x, int y, int width, String value) {
        class_342 field = new class_342(field_22793, x, y, width, 20, class_2561.method_43473());
        // Raises the input length cap to 1000 characters so long texts are not cut off.
        field.method_1880(1000);
        field.method_1852(value);
        this.method_37063(field);
        return field;
    }

    private void save() {
        // Key names are recomputed from type exactly as in init and must stay in step with it, or
        // values would be written under different keys than those read.
        String primary = "SHOW_TITLE".equals(type) || "CONTENT_PANEL".equals(type) ? "title" : "prompt";
        String secondary = "SHOW_TITLE".equals(type) ? "subtitle" : "alt";
        action.addProperty(primary + "_fr", primaryFr.method_1882().trim());
        action.addProperty(primary + "_en", primaryEn.method_1882().trim());
        // Hidden second fields are skipped, so any alt keys already on other types keep their
        // existing values.
        if (secondaryFr.field_22764) {
            action.addProperty(secondary + "_fr", secondaryFr.method_1882().trim());
            action.addProperty(secondary + "_en", secondaryEn.method_1882().trim());
        }
        // Hands out a copy so the callback cannot alter this screen's working object.
        callback.accept(action.deepCopy());
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // Draws the base background directly, because this class's own background override is
        // empty.
        super.method_25420(ctx, mx, my, delta);
        LeagueUI.panel(ctx, x, y, w, h, 1f);
        ctx.method_25300(field_22793, "§6§lTEXTES FR / EN · " + type, field_22789 / 2, y + 16, -1);
        String primary = "SHOW_TITLE".equals(type) || "CONTENT_PANEL".equals(type) ? "Titre" : "Prompt";
        String secondary = "SHOW_TITLE".equals(type) ? "Sous-titre" : "Texte alternatif";
        ctx.method_51433(field_22793, "§b" + primary + " FR", x + 20, y + 64, -1, false);
        ctx.method_51433(field_22793, "§d" + primary + " EN", x + 20, y + 94, -1, false);
        if (secondaryFr.field_22764) {
            ctx.method_51433(field_22793, "§b" + secondary + " FR", x + 20, y + 134, -1, false);
            ctx.method_51433(field_22793, "§d" + secondary + " EN", x + 20, y + 164, -1, false);
        }
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {}

    /**
     * Returns an empty string for missing or JSON-null keys; getAsString throws on object or array
     * values, which the catch also turns into an empty string.
     */
    private String str(String key) {
        try {
            return action.has(key) && !action.get(key).isJsonNull() ? action.get(key).getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
