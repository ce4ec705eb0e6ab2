/*
 * Edits one point, read as x, y, z, yaw and wait_seconds, from a private deep copy of the JSON
 * object it is given, through five text fields and an optional fill from the current player
 * position. Whenever the screen is left, sync parses the fields back into that copy. Commit then
 * passes the copy to the save callback and returns to the parent screen. Closing without a commit
 * compares the synced copy with the text snapshot taken at construction, and if they differ it
 * asks for confirmation first.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.velneza.arena.StructureGuardPolicy;
import net.velneza.client.gui.LeagueUI;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_746;

final class StructureGuardPointEditorScreen extends class_437 {
    private final class_437 parent;
    /**
     * Deep copy of the caller's point, so nothing reaches the caller until the save callback runs.
     */
    private final JsonObject point;
    private final Consumer<JsonObject> save;
    /**
     * JSON text of the copy at construction, used as the baseline for detecting unsaved edits.
     */
    private final String initial;
    private class_342 x, y, z, yaw, wait;
    /**
     * Set by commit so that the close path does not prompt again after a save.
     */
    private boolean saved;

    StructureGuardPointEditorScreen(class_437 parent, JsonObject point, Consumer<JsonObject> save) {
        super(class_2561.method_43470("Point de patrouille"));
        this.parent = parent;
        this.point = point.deepCopy();
        this.save = save;
        initial = this.point.toString();
    }

    @Override protected void method_25426() {
        // Centres a 300 by 200 panel; with a width of 400 and a height of 300, px = 50 and py =
        // 50.
        int px = field_22789 / 2 - 150, py = field_22790 / 2 - 100;
        x = field(px + 100, py + 30, 180, stored("x"));
        y = field(px + 100, py + 56, 180, stored("y"));
        z = field(px + 100, py + 82, 180, stored("z"));
        yaw = field(px + 100, py + 108, 180, stored("yaw"));
        wait = field(px + 100, py + 134, 180, stored("wait_seconds"));
        // Fills x, y, z and yaw from the player, when one exists, and normalizes yaw the same way
        // sync does; wait is left untouched.
        method_37063(class_4185.method_46430(class_2561.method_43470("Position caméra"), button -> {
            class_746 player = class_310.method_1551().field_1724;
            if (player != null) {
                x.method_1852(Double.toString(player.method_23317()));
                y.method_1852(Double.toString(player.method_23318()));
                z.method_1852(Double.toString(player.method_23321()));
                yaw.method_1852(Float.toString(StructureGuardPolicy.normalizeYaw(player.method_36454())));
            }
        }).method_46434(px + 10, py + 160, 130, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Valider"), button -> commit()).method_46434(px + 160, py + 160, 75, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), button -> method_25419()).method_46434(px + 240, py + 160, 50, 20).method_46431());
    }

    private void sync() {
        // The fields are null until method_25426 has run, and syncing then would overwrite the
        // point with zeros.
        if (x == null) {
            return;
        }
        point.addProperty("x", parse(x));
        point.addProperty("y", parse(y));
        point.addProperty("z", parse(z));
        point.addProperty("yaw", StructureGuardPolicy.normalizeYaw(parse(yaw)));
        // The wait is clamped to 0 to 120 seconds, so 150 becomes 120 and -5 becomes 0.
        point.addProperty("wait_seconds", Math.max(0.0, Math.min(120.0, parse(wait))));
    }

    private void commit() {
        // Typed text must be synced into the point before it is handed to the callback.
        sync();
        saved = true;
        save.accept(point);
        field_22787.method_1507(parent);
    }

    private class_342 field(int x, int y, int w, String v) {
        class_342 field = new class_342(field_22793, x, y, w, 20, class_2561.method_43473());
        field.method_1852(v);
        method_37063(field);
        return field;
    }

    private String stored(String k) {
        // A missing key shows as "0", matching what parse yields for empty text.
        return point.has(k) ? point.get(k).getAsString() : "0";
    }

    private static double parse(class_342 field) {
        try {
            // Empty or non-numeric text such as "abc" becomes 0.0, so sync never throws.
            return Double.parseDouble(field.method_1882());
        } catch (Exception e) {
            return 0.0;
        }
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float d) {
        super.method_25420(g, mx, my, d);
        int px = field_22789 / 2 - 150, py = field_22790 / 2 - 100;
        LeagueUI.panel(g, px, py, 300, 200, 1f);
        String[] labels = { "X", "Y", "Z", "Yaw", "Attente (s)" };
        for (int i = 0; i < labels.length; i++) {
            // Rows step by 26 pixels, starting 6 pixels below each field's top (py + 30 + i * 26)
            // so that the labels line up with the fields.
            g.method_51433(field_22793, "§7" + labels[i], px + 10, py + 36 + i * 26, -1, false);
        }
        super.method_25394(g, mx, my, d);
    }

    @Override
    public void method_25420(class_332 g, int mx, int my, float d) {}

    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        sync();
        // Any edit that changes the JSON text after sync counts as unsaved, including values that
        // sync clamps or normalizes.
        if (!saved && !point.toString().equals(initial)) {
            // The confirm screen is given this screen, the parent and commit, so confirming saves
            // through the same path as the validate button.
            field_22787.method_1507(new StructureUnsavedConfirmScreen(this, parent, this::commit));
        } else {
            field_22787.method_1507(parent);
        }
    }
}
