/*
 * Edits the completion objective of one ArenaQuestStep in a centred 320×220 panel: localized
 * objective texts, FR and EN NPC names, and an optional destination with a radius and a dimension.
 * The constructor decodes step.completionCondition as JSON into an ArenaStepCustomConfig working
 * copy, method_25426 builds the widgets from that copy, and saveTemporaryState copies the widget
 * text back into it. Toggling coordinates saves the text, flips the flag and rebuilds the layout.
 * Apply saves, serializes the copy back into completionCondition and may overwrite step.label.
 * Cancel and Apply both return to the parent screen, and only Apply writes to the step.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Configure the objective for a specific ArenaQuestStep.
 * Simple layout for editing labels in FR/EN and basic locations.
 */
@Environment(EnvType.CLIENT)
public class ArenaStepObjectiveConfigScreen extends class_437 {

    /**
     * Step whose completionCondition and label are rewritten by applyChanges; no other method here
     * writes to it.
     */
    private final ArenaQuestStep step;
    /**
     * Screen drawn behind this one and restored by method_25419.
     */
    private final class_437 parent;

    private static final int PANEL_W = 320;
    private static final int PANEL_H = 220;
    private static final int BG_COLOR = -183693026;
    private static final int BORDER_COLOR = -13283723;
    private static final int TEXT_WHITE = -855310;

    // Text fields
    private class_342 textFrField;
    private class_342 textEnField;
    private class_342 npcNameField;
    private class_342 npcNameEnField;

    // Destination
    private class_4185 coordsToggleBtn;
    private class_342 destXField;
    private class_342 destYField;
    private class_342 destZField;
    private class_342 destDimField;
    private class_342 radiusField;
    private class_4185 importPosBtn;

    /**
     * Working copy of the objective; edits live here across rebuilds and reach the step only
     * through applyChanges.
     */
    private ArenaStepCustomConfig config;

    private static final Gson GSON = new Gson();

    /**
     * Objective settings stored as JSON in step.completionCondition; Gson fills the object through
     * its no-arg constructor, so keys absent from the JSON keep the initial values given here.
     */
    public static class ArenaStepCustomConfig {
        public boolean hasCoords = false;
        public double destX, destY, destZ;
        public String destDimension = "minecraft:overworld";
        public double radius = 5.0;
        public String textFr = "";
        public String textEn = "";
        public String npcName = "";
        public String npcNameEn = "";
    }

    public ArenaStepObjectiveConfigScreen(ArenaQuestStep step, class_437 parent) {
        super(class_2561.method_43470("Configurer Objectif"));
        this.step = step;
        this.parent = parent;

        // A null, empty or unparseable condition yields the default config with both texts set to
        // the step label, or to an empty string when the label is null; parse exceptions are
        // swallowed.
        ArenaStepCustomConfig parsed = null;
        if (step.completionCondition != null && !step.completionCondition.isEmpty()) {
            try {
                parsed = GSON.fromJson(step.completionCondition, ArenaStepCustomConfig.class);
            } catch (Exception ignored) {}
        }
        if (parsed == null) {
            parsed = new ArenaStepCustomConfig();
            parsed.textFr = step.label != null ? step.label : "";
            parsed.textEn = step.label != null ? step.label : "";
        }
        this.config = parsed;
    }

    @Override
    protected void method_25426() {
        this.method_37067();

        // Panel origin centred on the screen; for example, a 480×270 screen gives cx 240, cy 135,
        // px 80 and py 25. method_25394 recomputes the same values.
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        // The language only decides button captions; field contents come from config unchanged.
        boolean isEn = LanguageUtil.isEnglish();

        // 1. Text FR (at y+30)
        this.textFrField = new class_342(this.field_22793, px + 120, py + 30, 180, 20, class_2561.method_43470("Text FR"));
        this.textFrField.method_1880(64);
        this.textFrField.method_1852(config.textFr != null ? config.textFr : "");
        this.method_25429(textFrField);

        // 2. Text EN (at y+55)
        this.textEnField = new class_342(this.field_22793, px + 120, py + 55, 180, 20, class_2561.method_43470("Text EN"));
        this.textEnField.method_1880(64);
        this.textEnField.method_1852(config.textEn != null ? config.textEn : "");
        this.method_25429(textEnField);

        // 3. NPC Name FR/EN (at y+80)
        this.npcNameField = new class_342(this.field_22793, px + 120, py + 80, 85, 20, class_2561.method_43470("PNJ FR"));
        this.npcNameField.method_1880(32);
        this.npcNameField.method_1852(config.npcName != null ? config.npcName : "");
        this.method_25429(npcNameField);

        this.npcNameEnField = new class_342(this.field_22793, px + 215, py + 80, 85, 20, class_2561.method_43470("NPC EN"));
        this.npcNameEnField.method_1880(32);
        this.npcNameEnField.method_1852(config.npcNameEn != null ? config.npcNameEn : "");
        this.method_25429(npcNameEnField);

        // 4. Enable Coordinates Toggle (at y+105)
        this.coordsToggleBtn = new ModernButton(px + 120, py + 105, 180, 20,
                class_2561.method_43470(config.hasCoords ? (isEn ? "Coords: YES" : "Coords : OUI") : (isEn ? "Coords: NO" : "Coords : NON")),
                btn -> { saveTemporaryState(); config.hasCoords = !config.hasCoords; this.method_25426(); });
        // The toggle calls saveTemporaryState before flipping hasCoords because the rebuild
        // creates fresh fields filled from config, which would drop unsaved typing. Since the save
        // runs while the old flag still holds, coordinate fields are only read when they were on
        // screen.
        this.method_37063(coordsToggleBtn);

        // 5. Target Coordinates (at y+130 if enabled)
        if (config.hasCoords) {
            this.destXField = new class_342(this.field_22793, px + 35, py + 130, 45, 16, class_2561.method_43470("X"));
            // Coordinates are shown with one decimal and Locale.US so the dot separator parses
            // back with Double.parseDouble; for example, 12.345 appears as 12.3 and is stored as
            // 12.3 on the next save.
            this.destXField.method_1852(String.format(Locale.US, "%.1f", config.destX));
            this.method_25429(destXField);

            this.destYField = new class_342(this.field_22793, px + 95, py + 130, 40, 16, class_2561.method_43470("Y"));
            this.destYField.method_1852(String.format(Locale.US, "%.1f", config.destY));
            this.method_25429(destYField);

            this.destZField = new class_342(this.field_22793, px + 150, py + 130, 45, 16, class_2561.method_43470("Z"));
            this.destZField.method_1852(String.format(Locale.US, "%.1f", config.destZ));
            this.method_25429(destZField);

            this.radiusField = new class_342(this.field_22793, px + 235, py + 130, 30, 16, class_2561.method_43470("Radius"));
            this.radiusField.method_1852(String.format(Locale.US, "%.1f", config.radius));
            this.method_25429(radiusField);

            this.destDimField = new class_342(this.field_22793, px + 35, py + 152, 120, 16, class_2561.method_43470("Dim"));
            this.destDimField.method_1852(config.destDimension != null ? config.destDimension : "minecraft:overworld");
            this.method_25429(destDimField);

            // Import Pos writes only the field texts; config picks them up at the next save, so
            // leaving with Cancel discards them.
            this.importPosBtn = new ModernButton(px + 165, py + 151, 130, 18,
                    class_2561.method_43470(isEn ? "Import Pos" : "Importer Pos"),
                    btn -> {
                        // Does nothing when field_22787 or its field_1724 is null; otherwise it
                        // copies the method_23317, method_23318 and method_23321 values and the
                        // method_27983 identifier of field_1687 into the fields.
                        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                            this.destXField.method_1852(String.format(Locale.US, "%.1f", this.field_22787.field_1724.method_23317()));
                            this.destYField.method_1852(String.format(Locale.US, "%.1f", this.field_22787.field_1724.method_23318()));
                            this.destZField.method_1852(String.format(Locale.US, "%.1f", this.field_22787.field_1724.method_23321()));
                            this.destDimField.method_1852(this.field_22787.field_1687.method_27983().method_29177().toString());
                        }
                    });
            this.method_37063(importPosBtn);
        }

        // Actions (at bottom)
        this.method_37063(new ModernButton(cx - 95, py + PANEL_H - 25, 90, 20,
                class_2561.method_43470(isEn ? "Cancel" : "Annuler"), btn -> this.method_25419()));

        // Apply routes through applyChanges, while Cancel above returns straight to the parent and
        // leaves the step untouched.
        this.method_37063(new ModernButton(cx + 5, py + PANEL_H - 25, 90, 20,
                class_2561.method_43470(isEn ? "Apply" : "Appliquer"), btn -> applyChanges()));
    }

    /**
     * Copies trimmed field text into config; it runs before every rebuild and before applying.
     * Each text field is skipped while it is still null, which is the case before the first
     * method_25426.
     */
    private void saveTemporaryState() {
        if (textFrField != null) config.textFr = textFrField.method_1882().trim();
        if (textEnField != null) config.textEn = textEnField.method_1882().trim();
        if (npcNameField != null) config.npcName = npcNameField.method_1882().trim();
        if (npcNameEnField != null) config.npcNameEn = npcNameEnField.method_1882().trim();

        // Coordinate fields are read only while hasCoords is set, matching when method_25426
        // creates them.
        if (config.hasCoords) {
            // A value that fails to parse keeps the previous config number; for example, typing
            // "abc" into X leaves destX as it was.
            try { config.destX = Double.parseDouble(destXField.method_1882().trim()); } catch (Exception ignored) {}
            try { config.destY = Double.parseDouble(destYField.method_1882().trim()); } catch (Exception ignored) {}
            try { config.destZ = Double.parseDouble(destZField.method_1882().trim()); } catch (Exception ignored) {}
            try { config.radius = Double.parseDouble(radiusField.method_1882().trim()); } catch (Exception ignored) {}
            // The dimension text is stored as typed after trimming, so an empty field stores an
            // empty string.
            if (destDimField != null) config.destDimension = destDimField.method_1882().trim();
        }
    }

    private void applyChanges() {
        saveTemporaryState();
        // Serializes every config field, including the coordinates while hasCoords is false, so
        // the constructor reads the same values back when the screen is reopened.
        step.completionCondition = GSON.toJson(config);
        
        // Update static label
        if (config.textFr != null && !config.textFr.isEmpty()) {
            // An empty FR text leaves the existing label in place, and the EN text never changes
            // the label.
            step.label = config.textFr;
        }
        // Returns to the parent through method_25419.
        this.method_25419();
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // With a parent, the parent is drawn first with the mouse at -1000,-1000 so none of its
        // widgets react to the real cursor, then it is covered by a translucent fill. Without a
        // parent, an opaque fill is used.
        if (this.parent != null) {
            this.parent.method_25394(ctx, -1000, -1000, delta);
            ctx.method_51452();
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, -301594092);
            ctx.method_51452();
        } else {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, -16249574);
        }

        // Same centring as method_25426, so the labels line up with the widgets created there.
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 1.0f);

        boolean isEn = LanguageUtil.isEnglish();

        // Draw text labels
        ctx.method_51433(field_22793, isEn ? "Obj. Text (FR):" : "Texte Obj. (FR) :", px + 15, py + 36, TEXT_WHITE, false);
        ctx.method_51433(field_22793, isEn ? "Obj. Text (EN):" : "Texte Obj. (EN) :", px + 15, py + 61, TEXT_WHITE, false);
        ctx.method_51433(field_22793, isEn ? "Target PNJ:" : "PNJ Cible :", px + 15, py + 86, TEXT_WHITE, false);
        ctx.method_51433(field_22793, isEn ? "Coordinates:" : "Coordonnées :", px + 15, py + 111, TEXT_WHITE, false);

        // Destination labels and fields are drawn only when hasCoords holds, the same condition
        // under which method_25426 creates them.
        if (config.hasCoords) {
            ctx.method_51433(field_22793, "X:", px + 20, py + 134, TEXT_WHITE, false);
            ctx.method_51433(field_22793, "Y:", px + 83, py + 134, TEXT_WHITE, false);
            ctx.method_51433(field_22793, "Z:", px + 138, py + 134, TEXT_WHITE, false);
            ctx.method_51433(field_22793, "R:", px + 220, py + 134, TEXT_WHITE, false);
            ctx.method_51433(field_22793, "Dim:", px + 10, py + 156, TEXT_WHITE, false);
            
            // Text fields are registered with method_25429 rather than method_37063 like the
            // buttons, and this method draws each of them itself.
            this.destXField.method_25394(ctx, mx, my, delta);
            this.destYField.method_25394(ctx, mx, my, delta);
            this.destZField.method_25394(ctx, mx, my, delta);
            this.radiusField.method_25394(ctx, mx, my, delta);
            this.destDimField.method_25394(ctx, mx, my, delta);
        }

        textFrField.method_25394(ctx, mx, my, delta);
        textEnField.method_25394(ctx, mx, my, delta);
        npcNameField.method_25394(ctx, mx, my, delta);
        npcNameEnField.method_25394(ctx, mx, my, delta);

        // The super call draws the widgets added with method_37063, here the buttons, on top of
        // the panel and fields.
        super.method_25394(ctx, mx, my, delta);
    }

    @Override public boolean method_25421() { return false; }

    /**
     * Offers the key to each text field in a fixed order and stops at the first one that returns
     * true; keys no field handles fall through to the base class.
     */
    @Override
    public boolean method_25404(int k, int s, int m) {
        if (textFrField != null && textFrField.method_25404(k, s, m)) return true;
        if (textEnField != null && textEnField.method_25404(k, s, m)) return true;
        if (npcNameField != null && npcNameField.method_25404(k, s, m)) return true;
        if (npcNameEnField != null && npcNameEnField.method_25404(k, s, m)) return true;
        if (destXField != null && destXField.method_25404(k, s, m)) return true;
        if (destYField != null && destYField.method_25404(k, s, m)) return true;
        if (destZField != null && destZField.method_25404(k, s, m)) return true;
        if (radiusField != null && radiusField.method_25404(k, s, m)) return true;
        if (destDimField != null && destDimField.method_25404(k, s, m)) return true;
        return super.method_25404(k, s, m);
    }

    /**
     * Same forwarding as method_25404, applied to typed characters field by field before the base
     * class.
     */
    @Override
    public boolean method_25400(char c, int m) {
        if (textFrField != null && textFrField.method_25400(c, m)) return true;
        if (textEnField != null && textEnField.method_25400(c, m)) return true;
        if (npcNameField != null && npcNameField.method_25400(c, m)) return true;
        if (npcNameEnField != null && npcNameEnField.method_25400(c, m)) return true;
        if (destXField != null && destXField.method_25400(c, m)) return true;
        if (destYField != null && destYField.method_25400(c, m)) return true;
        if (destZField != null && destZField.method_25400(c, m)) return true;
        if (radiusField != null && radiusField.method_25400(c, m)) return true;
        if (destDimField != null && destDimField.method_25400(c, m)) return true;
        return super.method_25400(c, m);
    }

    /**
     * Left empty so the only backdrop is the one painted at the start of method_25394.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25419() {
        // Switches the client back to the parent; any unapplied edits in config are dropped with
        // this screen.
        class_310.method_1551().method_1507(parent);
    }

    // ── Styled button ─────────────────────────────────────────────────────────

    private static class ModernButton extends ArenaModernButton {
        /**
         * Passes every argument unchanged to ArenaModernButton.
         */
        protected ModernButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
            super(x, y, w, h, label, onPress);
        }
    }
}
