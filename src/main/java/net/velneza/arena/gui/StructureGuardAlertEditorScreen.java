/*
 * Edits four alert strings (French and English alert text, French and English button label) on a
 * deep copy of a JSON object. The copy is seeded from the source after a
 * StructureGuardEditorScreen parent is asked to run syncForChild. Valider writes the field
 * contents back into the draft, with defaults for blank input, hands a further copy to the save
 * consumer, and returns to the parent. Annuler and closing return without saving.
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

final class StructureGuardAlertEditorScreen extends class_437 {
    private final class_437 parent;
    private final Consumer<JsonObject> save;
    private final JsonObject draft;
    private class_342 fr;
    private class_342 en;
    private class_342 actionFr;
    private class_342 actionEn;

    private int x;
    private int y;

    StructureGuardAlertEditorScreen(class_437 parent, JsonObject source, Consumer<JsonObject> save) {
        super(class_2561.method_43470("Dialogue d'alerte du garde"));
        this.parent = parent;
        this.save = save;

        if (parent instanceof StructureGuardEditorScreen guard) {
            guard.syncForChild();
        }

        // The deep copy keeps edits off the caller's object until Valider is pressed, so
        // cancelling simply drops the draft.
        this.draft = source.deepCopy();
    }

    @Override
    protected void method_25426() {
        method_37067();

        // Centres the 440x245 panel; for example, an 800x500 screen gives x = 400 - 220 = 180 and
        // y = 250 - 125 = 125.
        x = field_22789 / 2 - 220;
        y = field_22790 / 2 - 125;

        fr = field(y + 50, str("alert_text_fr", "Hé ! Je vous ai repéré !"), 1000);
        en = field(y + 82, str("alert_text_en", "Hey! I spotted you!"), 1000);
        // Button labels are capped at 48 characters, while the alert texts allow 1000.
        actionFr = field(y + 126, str("alert_action_fr", "Continuer"), 48);
        actionEn = field(y + 158, str("alert_action_en", "Continue"), 48);

        method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), b -> field_22787.method_1507(parent))
                .method_46434(x + 20, y + 205, 100, 20).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Valider"), b -> {
            sync();
            // Another copy is handed over so the consumer never holds the draft this screen keeps
            // mutating.
            save.accept(draft.deepCopy());
            field_22787.method_1507(parent);
        })
            .method_46434(x + 320, y + 205, 100, 20).method_46431());
    }

    /**
     * Fields start at x+150 and are 270 wide, so they end at x+420, inside the 440-wide panel;
     * their labels sit at x+20, six pixels lower.
     */
    private class_342 field(int yy, String value, int max) {
        class_342 f = new class_342(field_22793, x + 150, yy, 270, 20, class_2561.method_43473());
        f.method_1880(max);
        f.method_1852(value);
        method_37063(f);
        return f;
    }

    /**
     * Input that is empty or only whitespace saves the default text, so these four keys never hold
     * a blank string.
     */
    private void sync() {
        draft.addProperty("alert_text_fr", value(fr, "Hé ! Je vous ai repéré !"));
        draft.addProperty("alert_text_en", value(en, "Hey! I spotted you!"));
        draft.addProperty("alert_action_fr", value(actionFr, "Continuer"));
        draft.addProperty("alert_action_en", value(actionEn, "Continue"));
    }

    /**
     * Missing keys, blank values and values getAsString cannot read all fall back to the default.
     */
    private String str(String key, String fallback) {
        try {
            String value = draft.has(key) ? draft.get(key).getAsString() : "";
            return value.isBlank() ? fallback : value;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String value(class_342 field, String fallback) {
        String value = field.method_1882().trim();
        return value.isBlank() ? fallback : value;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 c, int mx, int my, float delta) {
        // The background is drawn through super, because this class overrides method_25420 to do
        // nothing.
        super.method_25420(c, mx, my, delta);
        LeagueUI.panel(c, x, y, 440, 245, 1f);
        c.method_25303(field_22793, "§c§lALERTE DU GARDE", x + 20, y + 16, 0xFFFFFFFF);

        c.method_51433(field_22793, "§7Texte FR", x + 20, y + 56, 0xFFFFFFFF, false);
        c.method_51433(field_22793, "§7Texte EN", x + 20, y + 88, 0xFFFFFFFF, false);
        c.method_51433(field_22793, "§7Bouton FR", x + 20, y + 132, 0xFFFFFFFF, false);
        c.method_51433(field_22793, "§7Bouton EN", x + 20, y + 164, 0xFFFFFFFF, false);

        super.method_25394(c, mx, my, delta);
    }

    @Override
    public void method_25420(class_332 c, int mx, int my, float delta) {}

    public boolean method_25421() {
        return false;
    }
}
