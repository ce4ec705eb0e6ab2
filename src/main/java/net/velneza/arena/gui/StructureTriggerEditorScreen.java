/*
 * Edits one quest step's structure trigger, stored in the step's completion condition as a
 * JSON-encoded StructureTriggerConfig. load() turns the stored text into the loaded* strings,
 * reading older "trigger:" strings as a fallback. Widgets are rebuilt from those strings on every
 * init, and sync() copies the typed text back before anything rebuilds or leaves the screen.
 * save() checks the fields per action type and writes the step either into structure edit mode or
 * through the arena API. Closing compares signature() with the baseline taken after loading to
 * decide whether to ask before leaving.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureTriggerConfig;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class StructureTriggerEditorScreen extends class_437 {
    private static final Gson GSON = new Gson();
    /**
     * The order matters: actionIndex points into this array, the action button cycles through it
     * in this order, and index() falls back to entry 0 when a name is not found.
     */
    private static final String[] ACTIONS = {
        "SHOW_MESSAGE", "OPEN_DIALOGUE", "SHOW_TITLE", "CAMERA_SHAKE", "PLAY_SOUND",
        "PLAY_MUSIC", "PLAY_CINEMATIC", "TOGGLE_COMPONENT_GROUP", "SET_VARIABLE",
        "INCREMENT_COUNTER", "COMPLETE_STEP"
    };
    private static final String[] POLICIES = {"IMMEDIATE", "AFTER_ACTION", "AFTER_DELAY"};
    private final ArenaQuestStep step;
    private final ArenaDefinition arena;
    private final class_437 parent;
    private final String initial;
    /**
     * Baseline signature taken right after load(); method_25419 compares against it to decide
     * whether unsaved changes exist.
     */
    private String editorInitial;
    private int actionIndex;
    private int policyIndex;
    private String groupMode = "TOGGLE";
    private class_342 fieldA;
    private class_342 fieldB;
    private class_342 fieldC;
    private class_342 fieldD;
    private class_342 delay;
    private int px, py;
    private int w = 520, h = 290;
    private String error = "";
    /**
     * Set when the stored condition does not parse as a config; it only drives the warning line
     * drawn in render.
     */
    private boolean legacy;

    public StructureTriggerEditorScreen(ArenaQuestStep step, ArenaDefinition arena, class_437 parent) {
        super(class_2561.method_43470("Structure Trigger V2"));
        this.step = step;
        this.arena = arena;
        this.parent = parent;
        // A null condition becomes "", so load() and the failed-save rollback never see null.
        this.initial = step.completionCondition == null ? "" : step.completionCondition;
        load();
        // Taken after load() so an editor that was opened and closed untouched does not prompt.
        this.editorInitial = signature();
    }

    private void load() {
        StructureTriggerConfig config = StructureTriggerConfig.parse(initial);
        if (config == null) {
            legacy = true;
            String raw = initial;
            String kind = "SHOW_MESSAGE";
            String policy = "IMMEDIATE";
            String param = step.label == null ? "" : step.label;
            if (raw.contains("trigger:")) {
                // The 8 skips "trigger:" itself, and the split limit of 3 keeps extra colons
                // inside the parameter; "trigger:title:blocking:A:B" gives kind "title", policy
                // "blocking", parameter "A:B".
                String[] parts = raw.substring(raw.indexOf("trigger:") + 8).split(":", 3);
                String old = parts.length > 0 ? parts[0].toLowerCase() : "dialogue";
                // Unknown or missing legacy kinds, including "dialogue", end up as SHOW_MESSAGE.
                kind = switch (old) {
                    case "title" -> "SHOW_TITLE";
                    case "shake" -> "CAMERA_SHAKE";
                    case "sound" -> "PLAY_SOUND";
                    case "music", "audio" -> "PLAY_MUSIC";
                    default -> "SHOW_MESSAGE";
                };
                if (parts.length > 1 && "blocking".equalsIgnoreCase(parts[1])) policy = "AFTER_DELAY";
                if (parts.length > 2) param = parts[2];
            }
            // An unmatched name makes index() return 0, so a bad value silently becomes
            // SHOW_MESSAGE or IMMEDIATE.
            actionIndex = index(ACTIONS, kind);
            policyIndex = index(POLICIES, policy);
            // Legacy data only fills field A; with no "trigger:" part it holds the step label.
            loadedA = param;
            return;
        }
        actionIndex = index(ACTIONS, config.action_type);
        policyIndex = index(POLICIES, config.completion_policy);
        // The stored delay is shown in Java double form, so 2 is shown as "2.0".
        loadedDelay = Double.toString(config.delay_seconds);
        JsonObject x = config.action;
        switch (config.action_type) {
            case "SHOW_MESSAGE" -> { loadedA = str(x, "text_fr"); loadedB = str(x, "text_en"); }
            case "OPEN_DIALOGUE" -> loadedA = str(x, "dialogue_id");
            case "SHOW_TITLE" -> {
                loadedA = str(x, "title_fr"); loadedB = str(x, "title_en");
                loadedC = str(x, "subtitle_fr"); loadedD = str(x, "subtitle_en");
            }
            // Missing keys fall back to the defaults clearLoaded() also uses, shown as "1.0" and
            // "0.5".
            case "CAMERA_SHAKE" -> { loadedA = num(x, "duration_seconds", 1); loadedB = num(x, "intensity", 0.5); }
            case "PLAY_SOUND", "PLAY_MUSIC" -> {
                loadedA = str(x, "sound_id"); loadedB = num(x, "volume", 1); loadedC = num(x, "pitch", 1);
            }
            case "PLAY_CINEMATIC", "COMPLETE_STEP" -> loadedA = str(x, "step_id");
            case "TOGGLE_COMPONENT_GROUP" -> { loadedA = str(x, "group_id"); groupMode = str(x, "mode"); }
            // The value is kept as raw text because SET_VARIABLE saves whatever is typed, without
            // number parsing.
            case "SET_VARIABLE" -> { loadedA = str(x, "key"); loadedB = x.has("value") ? x.get("value").getAsString() : ""; }
            case "INCREMENT_COUNTER" -> { loadedA = str(x, "key"); loadedB = num(x, "amount", 1); }
            default -> {}
        }
    }

    /**
     * These initializers run before the constructor body, so they are already set when the
     * constructor calls load(), which then overwrites them.
     */
    private String loadedA = "";
    private String loadedB = "";
    private String loadedC = "";
    private String loadedD = "";
    private String loadedDelay = "3";

    @Override
    protected void method_25426() {
        // Clears the previous widgets first because every button callback calls this method again
        // to rebuild the layout with the new state.
        method_37067();
        this.px = field_22789 / 2 - w / 2;
        this.py = field_22790 / 2 - h / 2;
        String action = ACTIONS[actionIndex];
        // sync() runs before clearLoaded(), so only the delay text survives an action change;
        // fields A to D are reset to the new action's defaults.
        button(px + 125, py + 42, 370, "Action : " + action, b -> { sync(); actionIndex = (actionIndex + 1) % ACTIONS.length; clearLoaded(); method_25426(); });
        // Changing the policy keeps every typed value, because only the index changes before the
        // rebuild.
        button(px + 125, py + 68, 240, "Complétion : " + POLICIES[policyIndex], b -> { sync(); policyIndex = (policyIndex + 1) % POLICIES.length; method_25426(); });
        delay = field(px + 375, py + 68, 120, loadedDelay);
        // The delay box only shows for AFTER_DELAY; save() ignores its text for the other
        // policies.
        delay.field_22764 = "AFTER_DELAY".equals(POLICIES[policyIndex]);

        fieldA = field(px + 125, py + 112, 370, loadedA);
        fieldB = field(px + 125, py + 142, 370, loadedB);
        fieldC = field(px + 125, py + 172, 370, loadedC);
        fieldD = field(px + 125, py + 202, 370, loadedD);
        configureVisibility(action);
        if (selectable(action)) button(px + 425, py + 112, 70, "Choisir…", b -> choose(action));
        // The mode cycles OPEN, CLOSE, TOGGLE, and any other stored value jumps to OPEN; the label
        // is updated on the button in place, with no rebuild.
        if ("TOGGLE_COMPONENT_GROUP".equals(action)) button(px + 375, py + 142, 120, "Mode : " + groupMode, b -> {
            groupMode = switch (groupMode) { case "OPEN" -> "CLOSE"; case "CLOSE" -> "TOGGLE"; default -> "OPEN"; };
            b.method_25355(class_2561.method_43470("Mode : " + groupMode));
        });
        button(px + 20, py + h - 31, 110, "Annuler", b -> method_25419());
        button(px + w - 130, py + h - 31, 110, "Enregistrer", b -> save());
    }

    private void configureVisibility(String action) {
        fieldB.field_22764 = Set.of("SHOW_MESSAGE", "SHOW_TITLE", "CAMERA_SHAKE", "PLAY_SOUND", "PLAY_MUSIC", "SET_VARIABLE", "INCREMENT_COUNTER").contains(action);
        fieldC.field_22764 = Set.of("SHOW_TITLE", "PLAY_SOUND", "PLAY_MUSIC").contains(action);
        fieldD.field_22764 = "SHOW_TITLE".equals(action);
        // Narrowing field A from 370 to 295 leaves room for the "Choisir…" button: 125 + 295 =
        // 420, and the 70-wide button at 425 ends at 495, the same right edge as the full field.
        if (selectable(action)) fieldA.method_25358(295);
    }

    private void clearLoaded() {
        loadedA = loadedB = loadedC = loadedD = "";
        String action = ACTIONS[actionIndex];
        if ("CAMERA_SHAKE".equals(action)) { loadedA = "1"; loadedB = "0.5"; }
        if (Set.of("PLAY_SOUND", "PLAY_MUSIC").contains(action)) { loadedB = "1"; loadedC = "1"; }
        if ("INCREMENT_COUNTER".equals(action)) loadedB = "1";
    }

    private boolean selectable(String action) {
        return Set.of("OPEN_DIALOGUE", "PLAY_SOUND", "PLAY_MUSIC", "PLAY_CINEMATIC", "COMPLETE_STEP").contains(action);
    }

    /**
     * The typed text is synced first so the other fields survive the trip to the picker; each
     * picker callback puts the chosen id into field A and rebuilds.
     */
    private void choose(String action) {
        sync();
        if ("OPEN_DIALOGUE".equals(action)) {
            List<LibrarySelectionScreen.SelectionItem> values = StructureEditMode.dialogues().stream()
                .map(x -> new LibrarySelectionScreen.SelectionItem(x.id, x.displayName(), x.displayDescription())).toList();
            field_22787.method_1507(new AdminSelectionScreen(this, "Dialogue affilié", values, id -> { loadedA = id; method_25426(); }));
        } else if (Set.of("PLAY_CINEMATIC", "COMPLETE_STEP").contains(action)) {
            List<LibrarySelectionScreen.SelectionItem> values = arena.questSteps.stream()
                .filter(x -> !"PLAY_CINEMATIC".equals(action) || "CINEMATIC".equalsIgnoreCase(x.type))
                .map(x -> new LibrarySelectionScreen.SelectionItem(x.getStepIdStr(), x.displayLabel(), x.type)).toList();
            field_22787.method_1507(new AdminSelectionScreen(this, "Étape Structure", values, id -> { loadedA = id; method_25426(); }));
        } else {
            field_22787.method_1507(new ArenaSoundLibraryScreen(this, arena, id -> { loadedA = id; method_25426(); }));
        }
    }

    /**
     * Each field is guarded by a null check because the constructor's signature() and an early
     * close can run before init has created any widgets.
     */
    private void sync() {
        if (fieldA != null) loadedA = fieldA.method_1882().trim();
        if (fieldB != null) loadedB = fieldB.method_1882().trim();
        if (fieldC != null) loadedC = fieldC.method_1882().trim();
        if (fieldD != null) loadedD = fieldD.method_1882().trim();
        if (delay != null) loadedDelay = delay.method_1882().trim();
    }

    private void save() {
        sync();
        StructureTriggerConfig config = new StructureTriggerConfig();
        config.action_type = ACTIONS[actionIndex];
        config.completion_policy = POLICIES[policyIndex];
        try {
            // The delay is clamped instead of rejected, so "5000" becomes 3600 and "0" becomes
            // 0.1, and text that does not parse shows "Délai invalide". Any other policy stores 0.
            config.delay_seconds = "AFTER_DELAY".equals(config.completion_policy)
                ? Math.max(0.1, Math.min(3600, Double.parseDouble(loadedDelay))) : 0;
        } catch (Exception ex) { error = "Délai invalide"; return; }
        JsonObject x = config.action;
        try {
            switch (config.action_type) {
                case "SHOW_MESSAGE" -> pair(x, "text", true);
                case "OPEN_DIALOGUE" -> x.addProperty("dialogue_id", required(loadedA));
                // Subtitles are optional, but once either one is filled both become required.
                case "SHOW_TITLE" -> { pair(x, "title", true); if (!loadedC.isBlank() || !loadedD.isBlank()) { x.addProperty("subtitle_fr", required(loadedC)); x.addProperty("subtitle_en", required(loadedD)); } }
                case "CAMERA_SHAKE" -> { x.addProperty("duration_seconds", bounded(loadedA, 0.1, 30)); x.addProperty("intensity", bounded(loadedB, 0, 5)); }
                // Out-of-range numbers are rejected, not clamped; a volume of "1.5" fails with
                // "Valeur hors limites 0.0–1.0".
                case "PLAY_SOUND", "PLAY_MUSIC" -> { x.addProperty("sound_id", required(loadedA)); x.addProperty("volume", bounded(loadedB, 0, 1)); x.addProperty("pitch", bounded(loadedC, 0.25, 4)); }
                case "PLAY_CINEMATIC", "COMPLETE_STEP" -> x.addProperty("step_id", required(loadedA));
                case "TOGGLE_COMPONENT_GROUP" -> { x.addProperty("group_id", required(loadedA)); x.addProperty("mode", groupMode); }
                case "SET_VARIABLE" -> { x.addProperty("key", required(loadedA)); x.addProperty("value", loadedB); }
                case "INCREMENT_COUNTER" -> { x.addProperty("key", required(loadedA)); x.addProperty("amount", bounded(loadedB, -100, 100)); }
                default -> {}
            }
        } catch (IllegalArgumentException ex) { error = ex.getMessage(); return; }
        if (!config.valid()) { error = "Configuration Trigger invalide"; return; }
        String encoded = GSON.toJson(config);
        // In structure edit mode a checkpoint is taken before the step changes, the definition is
        // marked dirty, and the editor closes at once with no server call.
        if (StructureEditMode.isActive()) {
            StructureEditMode.checkpoint();
            step.completionCondition = encoded;
            step.invalidateParsedConfiguration();
            StructureEditMode.markDefinitionDirty();
            StructureEditMode.noteAction("Trigger V2 · " + step.label);
            field_22787.method_1507(parent);
        } else {
            step.completionCondition = encoded;
            step.invalidateParsedConfiguration();
            // The callback hops back through execute before touching screens; on refusal the step
            // gets its old condition back and the editor stays open showing the error.
            VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(ok -> field_22787.execute(() -> {
                if (ok) field_22787.method_1507(parent);
                else { step.completionCondition = initial; step.invalidateParsedConfiguration(); error = "Sauvegarde refusée"; }
            }));
        }
    }

    private void pair(JsonObject x, String prefix, boolean required) {
        // Only one language is required, but both keys are always written, the empty one as "".
        if (required && loadedA.isBlank() && loadedB.isBlank()) throw new IllegalArgumentException("Au moins une langue est obligatoire");
        x.addProperty(prefix + "_fr", loadedA);
        x.addProperty(prefix + "_en", loadedB);
    }

    private String required(String value) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Champ obligatoire manquant");
        return value.trim();
    }

    private double bounded(String value, double min, double max) {
        double n;
        try { n = Double.parseDouble(value); } catch (Exception ex) { throw new IllegalArgumentException("Valeur numérique invalide"); }
        // Non-finite values are refused explicitly so "NaN" or "Infinity" cannot pass the bounds
        // check.
        if (!Double.isFinite(n) || n < min || n > max) throw new IllegalArgumentException("Valeur hors limites " + min + "–" + max);
        return n;
    }

    private class_342 field(int x, int y, int width, String value) {
        class_342 f = new class_342(field_22793, x, y, width, 20, class_2561.method_43473());
        // The 1000-character limit is set before the text, and a null value becomes empty.
        f.method_1880(1000); f.method_1852(value == null ? "" : value); method_37063(f); return f;
    }

    private class_4185 button(int x, int y, int width, String label, Consumer<class_4185> action) {
        class_4185 value = class_4185.method_46430(class_2561.method_43470(label), b -> action.accept(b)).method_46434(x, y, width, 20).method_46431();
        method_37063(value); return value;
    }

    @Override
    public void method_25419() {
        sync();
        // sync() must come first because signature() reads the loaded* strings, not the live
        // widgets.
        if (!signature().equals(editorInitial))
            field_22787.method_1507(new StructureUnsavedConfirmScreen(this, parent, this::save));
        else field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // This class's own background override draws nothing, so the inherited background is
        // called directly here, before the panel and labels.
        super.method_25420(ctx, mouseX, mouseY, delta);
        LeagueUI.panel(ctx, px, py, w, h, 1f);
        ctx.method_25300(field_22793, "§6§lTRIGGER STRUCTURE V2", field_22789 / 2, py + 15, 0xFFFFFFFF);
        if (legacy) ctx.method_51433(field_22793, "§eLegacy : la conversion V2 aura lieu uniquement à l'enregistrement.", px + 20, py + 260, 0xFFFFFFFF, false);
        String action = ACTIONS[actionIndex];
        ctx.method_51433(field_22793, labelA(action), px + 20, py + 118, 0xFFCCCCCC, false);
        // Labels follow widget visibility, so they always match what configureVisibility showed
        // for this action.
        if (fieldB.field_22764) ctx.method_51433(field_22793, labelB(action), px + 20, py + 148, 0xFFCCCCCC, false);
        if (fieldC.field_22764) ctx.method_51433(field_22793, labelC(action), px + 20, py + 178, 0xFFCCCCCC, false);
        if (fieldD.field_22764) ctx.method_51433(field_22793, "Sous-titre EN", px + 20, py + 208, 0xFFCCCCCC, false);
        if (delay.field_22764) ctx.method_51433(field_22793, "Délai (s)", px + 375, py + 60, 0xFFCCCCCC, false);
        if (!error.isBlank()) ctx.method_25300(field_22793, "§c" + error, field_22789 / 2, py + 238, 0xFFFFFFFF);
        super.method_25394(ctx, mouseX, mouseY, delta);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}

    private String labelA(String action) { return switch (action) {
        case "SHOW_MESSAGE", "SHOW_TITLE" -> "Texte FR";
        case "OPEN_DIALOGUE" -> "Dialogue";
        case "CAMERA_SHAKE" -> "Durée";
        case "PLAY_SOUND", "PLAY_MUSIC" -> "Son local";
        case "PLAY_CINEMATIC", "COMPLETE_STEP" -> "Étape";
        case "TOGGLE_COMPONENT_GROUP" -> "Groupe";
        default -> "Clé";
    }; }
    private String labelB(String action) { return switch (action) {
        case "SHOW_MESSAGE", "SHOW_TITLE" -> "Texte EN";
        case "CAMERA_SHAKE" -> "Intensité";
        case "PLAY_SOUND", "PLAY_MUSIC" -> "Volume";
        case "SET_VARIABLE" -> "Valeur";
        default -> "Quantité";
    }; }
    private String labelC(String action) { return "SHOW_TITLE".equals(action) ? "Sous-titre FR" : "Pitch"; }

    @Override public boolean method_25421() { return false; }

    /**
     * Compares ignoring case and returns 0 on no match, including a null target.
     */
    private static int index(String[] values, String target) {
        for (int i = 0; i < values.length; i++) if (values[i].equalsIgnoreCase(target)) return i;
        return 0;
    }
    /**
     * A missing key, or a value that cannot be read as a string, yields "".
     */
    private static String str(JsonObject x, String key) { try { return x.has(key) ? x.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; } }
    /**
     * A stored value that cannot be read as a number falls back to the default instead of failing
     * the load.
     */
    private static String num(JsonObject x, String key, double fallback) { try { return Double.toString(x.has(key) ? x.get(key).getAsDouble() : fallback); } catch (Exception ignored) { return Double.toString(fallback); } }
    /**
     * Pipe-joined editable state, including the group mode and delay text, compared as a whole to
     * detect changes.
     */
    private String signature() { return actionIndex + "|" + policyIndex + "|" + groupMode + "|" + loadedA + "|" + loadedB + "|" + loadedC + "|" + loadedD + "|" + loadedDelay; }
}
