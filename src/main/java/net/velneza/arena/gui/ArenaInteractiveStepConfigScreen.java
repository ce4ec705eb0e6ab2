/*
 * Edits the completion settings of an arena quest step, which are kept as JSON in the step's
 * completionCondition string. The constructor parses that JSON into an ArenaInteractiveConfig. If
 * there is nothing usable, it builds defaults whose messages depend on whether the step type is
 * KEYPAD. Init lays out five shared text fields plus extra controls for KEYPAD or PC_TERMINAL
 * steps, each seeded from that config. Cycling buttons write straight into the config. Text fields
 * are copied back only on Apply, which serialises the whole config into the step and returns to
 * the parent screen; Cancel returns without touching the step.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;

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

@Environment(EnvType.CLIENT)
public class ArenaInteractiveStepConfigScreen extends class_437 {
    /**
     * Step being edited. Its type decides which extra controls appear, and its completionCondition
     * is overwritten only by applyChanges.
     */
    private final ArenaQuestStep step;
    /**
     * Screen restored on close; when null, render paints an opaque backdrop instead of drawing it
     * underneath.
     */
    private final class_437 parent;

    private static final int PANEL_W = 340;
    private static final int PANEL_H = 220;
    private static final int TEXT_WHITE = 0xFFF2F2F2;

    /**
     * Text fields built for every step type, created in init and read back by saveTemporaryState.
     */
    private class_342 itemReqField;
    private class_342 msgNoItemFrField;
    private class_342 msgNoItemEnField;
    private class_342 msgHasItemFrField;
    private class_342 msgHasItemEnField;

    /**
     * These controls are created only for KEYPAD or PC_TERMINAL steps and stay null otherwise,
     * which is why every later use of them is null-checked.
     */
    private class_4185 keypadSourceBtn;
    private class_342 keypadCodeField;
    private class_4185 pcGameTypeBtn;
    private class_4185 pcDiffBtn;
    private class_342 doorWoIdField;

    /**
     * Working copy of the settings. Button clicks change it at once, but it reaches the step only
     * through applyChanges.
     */
    private ArenaInteractiveConfig config;
    private static final Gson GSON = new Gson();

    /**
     * Shape of the JSON stored in completionCondition. Gson matches fields by name, and keys
     * absent from the JSON keep the initial values below.
     */
    public static class ArenaInteractiveConfig {
        public String itemRequired = "";
        public String msgNoItemFr = "";
        public String msgNoItemEn = "";
        public String msgHasItemFr = "";
        public String msgHasItemEn = "";
        public String keypadCodeSource = "preconfigured"; // "preconfigured", "npc_dynamic", "pc_completion", "direct_open"
        public String keypadCode = "1234";
        public int pcGameType = 0; // 0=Simon, 1=Timing, 2=Binary, 3=Math
        public int pcDifficulty = 1; // 1=Easy, 2=Normal, 3=Hard
        public String doorWoId = "";
    }

    /**
     * Falls back to a fresh config when completionCondition is null, empty, unparsable or the JSON
     * literal null. Parse errors are swallowed, so a bad string simply resets the form to
     * defaults.
     */
    public ArenaInteractiveStepConfigScreen(ArenaQuestStep step, class_437 parent) {
        super(class_2561.method_43470("Configurer Interactif"));
        this.step = step;
        this.parent = parent;

        ArenaInteractiveConfig parsed = null;
        if (step.completionCondition != null && !step.completionCondition.isEmpty()) {
            try {
                parsed = GSON.fromJson(step.completionCondition, ArenaInteractiveConfig.class);
            } catch (Exception ignored) { }
        }
        if (parsed == null) {
            parsed = new ArenaInteractiveConfig();
            // On a KEYPAD step the "no item" pair is filled with wrong-code text and the "has
            // item" pair with access-granted text.
            if ("KEYPAD".equalsIgnoreCase(step.type)) {
                parsed.msgNoItemFr = "§cCode incorrect.";
                parsed.msgNoItemEn = "§cIncorrect code.";
                parsed.msgHasItemFr = "§aAccès autorisé !";
                parsed.msgHasItemEn = "§aAccess granted!";
            } else {
                parsed.msgNoItemFr = "§cObjet requis manquant.";
                parsed.msgNoItemEn = "§cRequired item missing.";
                parsed.msgHasItemFr = "§aObjet accepté !";
                parsed.msgHasItemEn = "§aItem accepted!";
            }
        }
        this.config = parsed;
    }

    /**
     * Rows are 20 px apart, starting 30 px below the panel top, with inputs in a column 130 px in.
     * For example, on a 480x270 window: px = 240 - 170 = 70, py = 135 - 110 = 25, so the first
     * field sits at (200, 55).
     */
    @Override protected void method_25426() {
        // Clears widgets added earlier so that running init again does not stack duplicates.
        method_37067();
        int cx = field_22789 / 2, cy = field_22790 / 2;
        int px = cx - PANEL_W / 2, py = cy - PANEL_H / 2;
        boolean isEn = LanguageUtil.isEnglish();

        int fieldW = 190;
        int fieldX = px + 130;
        int rowH = 20;
        int rowY = py + 30;

        itemReqField = new class_342(field_22793, fieldX, rowY, fieldW, 16, class_2561.method_43470("Item Requis"));
        // Length caps: 64 characters here and for the door id, 128 for the messages, 16 for the
        // keypad code.
        itemReqField.method_1880(64);
        itemReqField.method_1852(config.itemRequired != null ? config.itemRequired : "");
        // Registered as an input child only and not as a drawable, which is why render draws every
        // text field itself.
        method_25429(itemReqField);
        rowY += rowH;

        msgNoItemFrField = new class_342(field_22793, fieldX, rowY, fieldW, 16, class_2561.method_43470("Msg manque FR"));
        msgNoItemFrField.method_1880(128);
        msgNoItemFrField.method_1852(config.msgNoItemFr != null ? config.msgNoItemFr : "");
        method_25429(msgNoItemFrField);
        rowY += rowH;

        msgNoItemEnField = new class_342(field_22793, fieldX, rowY, fieldW, 16, class_2561.method_43470("Msg manque EN"));
        msgNoItemEnField.method_1880(128);
        msgNoItemEnField.method_1852(config.msgNoItemEn != null ? config.msgNoItemEn : "");
        method_25429(msgNoItemEnField);
        rowY += rowH;

        msgHasItemFrField = new class_342(field_22793, fieldX, rowY, fieldW, 16, class_2561.method_43470("Msg succès FR"));
        msgHasItemFrField.method_1880(128);
        msgHasItemFrField.method_1852(config.msgHasItemFr != null ? config.msgHasItemFr : "");
        method_25429(msgHasItemFrField);
        rowY += rowH;

        msgHasItemEnField = new class_342(field_22793, fieldX, rowY, fieldW, 16, class_2561.method_43470("Msg succès EN"));
        msgHasItemEnField.method_1880(128);
        msgHasItemEnField.method_1852(config.msgHasItemEn != null ? config.msgHasItemEn : "");
        method_25429(msgHasItemEnField);
        // The extra 2 px gap before the type-specific block is mirrored by render's final +23
        // step.
        rowY += rowH + 2;

        if ("KEYPAD".equalsIgnoreCase(step.type)) {
            // The label is rebuilt after each cycle because the button holds its own text copy,
            // not a link to the config.
            keypadSourceBtn = new ModernButton(px + 130, rowY, fieldW, 18, class_2561.method_43470(getSourceLabel(config.keypadCodeSource)), b -> {
                cycleKeypadSource();
                b.method_25355(class_2561.method_43470(getSourceLabel(config.keypadCodeSource)));
            });
            method_37063(keypadSourceBtn);
            rowY += rowH + 3;

            keypadCodeField = new class_342(field_22793, fieldX, rowY, fieldW, 16, class_2561.method_43470("Code"));
            keypadCodeField.method_1880(16);
            keypadCodeField.method_1852(config.keypadCode != null ? config.keypadCode : "");
            method_25429(keypadCodeField);
        } else if ("PC_TERMINAL".equalsIgnoreCase(step.type)) {
            pcGameTypeBtn = new ModernButton(px + 130, rowY, 90, 18, class_2561.method_43470(getGameTypeLabel(config.pcGameType)), b -> {
                // Cycles through 0..3 and wraps; for example, 3 becomes (3+1) % 4 = 0.
                config.pcGameType = (config.pcGameType + 1) % 4;
                b.method_25355(class_2561.method_43470(getGameTypeLabel(config.pcGameType)));
            });
            method_37063(pcGameTypeBtn);

            pcDiffBtn = new ModernButton(px + 230, rowY, 90, 18, class_2561.method_43470(getDiffLabel(config.pcDifficulty)), b -> {
                // Runs 1 → 2 → 3 → 1. Any other stored value, such as 0, just steps up by one, so
                // 0 becomes 1.
                config.pcDifficulty = (config.pcDifficulty == 3) ? 1 : config.pcDifficulty + 1;
                b.method_25355(class_2561.method_43470(getDiffLabel(config.pcDifficulty)));
            });
            method_37063(pcDiffBtn);
            rowY += rowH + 3;

            doorWoIdField = new class_342(field_22793, fieldX, rowY, fieldW, 16, class_2561.method_43470("WO Porte"));
            doorWoIdField.method_1880(64);
            doorWoIdField.method_1852(config.doorWoId != null ? config.doorWoId : "");
            method_25429(doorWoIdField);
        }

        // Buttons
        method_37063(new ModernButton(cx - 95, py + PANEL_H - 25, 90, 20,
                class_2561.method_43470(isEn ? "Cancel" : "Annuler"), b -> method_25419()));
        // Apply copies text into the config, serialises it and closes. Cancel only closes, so
        // pending text edits and button cycles, which changed only the local config, are both
        // discarded.
        method_37063(new ModernButton(cx + 5, py + PANEL_H - 25, 90, 20,
                class_2561.method_43470(isEn ? "Apply" : "Appliquer"), b -> applyChanges()));
    }

    /**
     * Any unmatched source is shown as Preconfigured, the same value cycleKeypadSource restarts
     * from.
     */
    private String getSourceLabel(String src) {
        boolean isEn = LanguageUtil.isEnglish();
        return switch(src) {
            case "preconfigured" -> isEn ? "Source: Preconfigured" : "Source : Préconfiguré";
            case "npc_dynamic" -> isEn ? "Source: NPC (Dynamic)" : "Source : PNJ (Dynamique)";
            case "pc_completion" -> isEn ? "Source: PC terminal" : "Source : Terminal PC";
            case "direct_open" -> isEn ? "Source: Direct open" : "Source : Ouverture directe";
            default -> isEn ? "Source: Preconfigured" : "Source : Préconfiguré";
        };
    }

    /**
     * Advances through the four sources in order; any unrecognised value restarts at
     * preconfigured, so direct_open goes back to preconfigured.
     */
    private void cycleKeypadSource() {
        switch(config.keypadCodeSource) {
            case "preconfigured" -> config.keypadCodeSource = "npc_dynamic";
            case "npc_dynamic" -> config.keypadCodeSource = "pc_completion";
            case "pc_completion" -> config.keypadCodeSource = "direct_open";
            default -> config.keypadCodeSource = "preconfigured";
        }
    }

    /**
     * Any value outside 1–3 is shown as the first game, matching the default in the config.
     */
    private String getGameTypeLabel(int type) {
        return switch(type) {
            case 1 -> "Timing";
            case 2 -> "Binary";
            case 3 -> "Math";
            default -> "Simon";
        };
    }

    /**
     * Any value other than 2 or 3 is shown as Easy.
     */
    private String getDiffLabel(int diff) {
        boolean isEn = LanguageUtil.isEnglish();
        return switch(diff) {
            case 2 -> isEn ? "Diff: Normal" : "Diff : Normal";
            case 3 -> isEn ? "Diff: Hard" : "Diff : Difficile";
            default -> isEn ? "Diff: Easy" : "Diff : Facile";
        };
    }

    /**
     * Copies each existing field's trimmed text into the config, so a message of only spaces is
     * saved as empty. Null checks skip controls this step type never created, leaving their loaded
     * config values untouched.
     */
    private void saveTemporaryState() {
        if (itemReqField != null) config.itemRequired = itemReqField.method_1882().trim();
        if (msgNoItemFrField != null) config.msgNoItemFr = msgNoItemFrField.method_1882().trim();
        if (msgNoItemEnField != null) config.msgNoItemEn = msgNoItemEnField.method_1882().trim();
        if (msgHasItemFrField != null) config.msgHasItemFr = msgHasItemFrField.method_1882().trim();
        if (msgHasItemEnField != null) config.msgHasItemEn = msgHasItemEnField.method_1882().trim();
        if (keypadCodeField != null) config.keypadCode = keypadCodeField.method_1882().trim();
        if (doorWoIdField != null) config.doorWoId = doorWoIdField.method_1882().trim();
    }

    /**
     * saveTemporaryState must run first, otherwise text edits would never reach the JSON.
     */
    private void applyChanges() {
        saveTemporaryState();
        step.completionCondition = GSON.toJson(config);
        method_25419();
    }

    /**
     * Both Cancel and Apply end here, switching the client back to the parent screen.
     */
    @Override
    public void method_25419() {
        class_310 client = class_310.method_1551();
        client.method_1507(parent);
    }

    /**
     * Draws the parent underneath with the mouse at (-1000, -1000) so none of its widgets appear
     * hovered, then covers it with a translucent overlay.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        if (parent != null) {
            parent.method_25394(ctx, -1000, -1000, delta);
            // Flushes batched drawing so the parent is complete before the overlay is painted, and
            // again so the overlay is complete before the panel.
            ctx.method_51452();
            ctx.method_25294(0, 0, field_22789, field_22790, 0xEE060A14);
            ctx.method_51452();
        } else {
            ctx.method_25294(0, 0, field_22789, field_22790, 0xFF080D1A);
        }

        // Recomputes the same panel origin as init, so labels stay aligned with the widgets.
        int cx = field_22789 / 2, cy = field_22790 / 2;
        int px = cx - PANEL_W / 2, py = cy - PANEL_H / 2;
        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 1.0f);

        boolean isEn = LanguageUtil.isEnglish();
        int rowY = py + 30;
        // Labels sit 4 px below each row's top, beside the 16 px fields. The row steps here must
        // match init's layout.
        ctx.method_51433(field_22793, isEn ? "Required Item:" : "Item Requis :", px + 15, rowY + 4, TEXT_WHITE, false);
        rowY += 20;
        ctx.method_51433(field_22793, isEn ? "Msg Missing FR:" : "Msg Manque FR :", px + 15, rowY + 4, TEXT_WHITE, false);
        rowY += 20;
        ctx.method_51433(field_22793, isEn ? "Msg Missing EN:" : "Msg Manque EN :", px + 15, rowY + 4, TEXT_WHITE, false);
        rowY += 20;
        ctx.method_51433(field_22793, isEn ? "Msg Success FR:" : "Msg Succès FR :", px + 15, rowY + 4, TEXT_WHITE, false);
        rowY += 20;
        ctx.method_51433(field_22793, isEn ? "Msg Success EN:" : "Msg Succès EN :", px + 15, rowY + 4, TEXT_WHITE, false);
        rowY += 23;

        if ("KEYPAD".equalsIgnoreCase(step.type)) {
            ctx.method_51433(field_22793, isEn ? "Code Source:" : "Source Code :", px + 15, rowY + 4, TEXT_WHITE, false);
            rowY += 22;
            ctx.method_51433(field_22793, isEn ? "Preconfig Code:" : "Code Préconfig :", px + 15, rowY + 4, TEXT_WHITE, false);
            if (keypadCodeField != null) {
                // The code field is editable only while the source is preconfigured. Setting this
                // every frame keeps it in step with the source button without extra wiring.
                keypadCodeField.method_1888("preconfigured".equalsIgnoreCase(config.keypadCodeSource));
            }
        } else if ("PC_TERMINAL".equalsIgnoreCase(step.type)) {
            ctx.method_51433(field_22793, isEn ? "PC Game:" : "Jeu PC :", px + 15, rowY + 4, TEXT_WHITE, false);
            rowY += 22;
            ctx.method_51433(field_22793, isEn ? "Door Target:" : "Porte Cible :", px + 15, rowY + 4, TEXT_WHITE, false);
        }

        // Text fields are drawn by hand here; super only draws the buttons, which were added as
        // drawables.
        itemReqField.method_25394(ctx, mx, my, delta);
        msgNoItemFrField.method_25394(ctx, mx, my, delta);
        msgNoItemEnField.method_25394(ctx, mx, my, delta);
        msgHasItemFrField.method_25394(ctx, mx, my, delta);
        msgHasItemEnField.method_25394(ctx, mx, my, delta);
        if (keypadCodeField != null) keypadCodeField.method_25394(ctx, mx, my, delta);
        if (doorWoIdField != null) doorWoIdField.method_25394(ctx, mx, my, delta);

        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Returning false keeps the game from pausing while this screen is open.
     */
    @Override public boolean method_25421() { return false; }
    /**
     * Left empty because render paints its own backdrop.
     */
    @Override public void method_25420(class_332 ctx, int mx, int my, float delta) {}

    /**
     * Offers the key to each field in a fixed order and stops at the first one that consumes it.
     * Otherwise it falls through to super, so default screen keys such as Escape still work.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (itemReqField != null && itemReqField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (msgNoItemFrField != null && msgNoItemFrField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (msgNoItemEnField != null && msgNoItemEnField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (msgHasItemFrField != null && msgHasItemFrField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (msgHasItemEnField != null && msgHasItemEnField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (keypadCodeField != null && keypadCodeField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (doorWoIdField != null && doorWoIdField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Same first-consumer-wins chain as for keys, applied to typed characters.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (itemReqField != null && itemReqField.method_25400(chr, modifiers)) return true;
        if (msgNoItemFrField != null && msgNoItemFrField.method_25400(chr, modifiers)) return true;
        if (msgNoItemEnField != null && msgNoItemEnField.method_25400(chr, modifiers)) return true;
        if (msgHasItemFrField != null && msgHasItemFrField.method_25400(chr, modifiers)) return true;
        if (msgHasItemEnField != null && msgHasItemEnField.method_25400(chr, modifiers)) return true;
        if (keypadCodeField != null && keypadCodeField.method_25400(chr, modifiers)) return true;
        if (doorWoIdField != null && doorWoIdField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    /**
     * Local alias of ArenaModernButton that always uses the default variant 0.
     */
    private static class ModernButton extends ArenaModernButton {
        protected ModernButton(int x, int y, int w, int h, class_2561 message, class_4185.class_4241 onPress) { super(x, y, w, h, message, onPress); }
    }
}
