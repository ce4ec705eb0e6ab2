/*
 * Lets an admin edit one structure event, a JSON object holding an "action_type" string and an
 * "action" object of parameters. The screen works on a deep copy of the given event. A button
 * cycles the action type and wipes the old parameters, and each type builds its own text fields
 * bound to keys of the action. sync() copies the typed text into the action before a type switch,
 * before the door picker opens and on save. Save validates, hands a copy of the event to the
 * callback and returns to the parent screen, while the picker buttons write a chosen id straight
 * into the action and rebuild the form.
 */
package net.velneza.arena.gui;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class StructureSecurityEventEditorScreen extends class_437 {
    /**
     * Array order sets the order the type button cycles through, and index 0 (SHOW_MESSAGE) is the
     * fallback for a missing or unknown type.
     */
    private static final String[] TYPES = {
            "SHOW_MESSAGE",
            "SHOW_TITLE",
            "OPEN_DIALOGUE",
            "PLAY_SOUND",
            "PLAY_MUSIC",
            "PLAY_CINEMATIC",
            "TOGGLE_COMPONENT_GROUP",
            "SET_VARIABLE",
            "INCREMENT_COUNTER",
            "COMPLETE_STEP",
            "WARP_PLAYER"
    };

    private final class_437 parent;
    private final Consumer<JsonObject> callback;
    /**
     * Private copy of the caller's event, so edits reach the caller only through the callback in
     * save().
     */
    private final JsonObject event;
    /**
     * Same object as event's "action" member, so writes here land in event without being
     * re-attached.
     */
    private final JsonObject action;
    private int typeIndex;
    /**
     * Top-left corner of the w×h panel, recomputed on every rebuild so the panel stays centred on
     * the current screen size.
     */
    private int x;
    private int y;
    private int w = 520;
    private int h = 280;
    /**
     * Input boxes for up to four parameters, whose meaning depends on the current type; sync() and
     * valid() read them back.
     */
    private class_342 first;
    private class_342 second;
    private class_342 third;
    private class_342 fourth;
    /**
     * Message from the last failed validation, drawn above the bottom buttons; empty means nothing
     * is drawn.
     */
    private String error = "";
    /**
     * Captions paired with the text boxes by vertical offset, because the boxes are created with
     * empty text and render() draws these beside them.
     */
    private final List<Label> textLabels = new ArrayList<>();

    public StructureSecurityEventEditorScreen(class_437 parent, JsonObject existing, Consumer<JsonObject> callback) {
        super(class_2561.method_43470("Événement Structure"));
        this.parent = parent;
        this.callback = callback;
        // A null existing event starts a fresh object; otherwise the deep copy keeps cancel from
        // altering the caller's data.
        this.event = existing == null ? new JsonObject() : existing.deepCopy();
        String type = str(event, "action_type");
        // Blank "action_type" defaults to SHOW_MESSAGE, and index() matches case-insensitively, so
        // "play_sound" selects PLAY_SOUND.
        this.typeIndex = index(TYPES, type.isBlank() ? "SHOW_MESSAGE" : type);
        // Guarantees an "action" object, replacing a missing or non-object value, so the action
        // field below is never null.
        if (!event.has("action") || !event.get("action").isJsonObject()) event.add("action", new JsonObject());
        this.action = event.getAsJsonObject("action");
    }

    @Override
    protected void method_25426() {
        // Rebuilds the whole form from event and action; it runs on open, after a type change and
        // after every picker returns, so it clears the label list too.
        this.method_37067();
        textLabels.clear();
        // Centres the panel, for example a width of 854 gives 427 - 260 = 167.
        x = this.field_22789 / 2 - w / 2;
        y = this.field_22790 / 2 - h / 2;
        // Clicking saves the current text first, then advances the type with wrap-around
        // (WARP_PLAYER, index 10, goes to (10+1) % 11 = 0, SHOW_MESSAGE).
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Action : " + TYPES[typeIndex]), b -> {
                    sync();
                    typeIndex = (typeIndex + 1) % TYPES.length;
                    event.addProperty("action_type", TYPES[typeIndex]);
                    // Parameters of the old type are dropped so keys such as "text_fr" don't
                    // linger on an unrelated action.
                    action.entrySet().clear();
                    method_25426();
                })
                .method_46434(x + 25, y + 42, w - 50, 20).method_46431());
        String type = TYPES[typeIndex];
        switch (type) {
            case "SHOW_MESSAGE" -> {
                first = field(135, "Texte FR", str(action, "text_fr"));
                second = field(168, "Texte EN", str(action, "text_en"));
            }
            case "SHOW_TITLE" -> {
                first = field(105, "Titre FR", str(action, "title_fr"));
                second = field(135, "Titre EN", str(action, "title_en"));
                third = field(165, "Sous-titre FR", str(action, "subtitle_fr"));
                fourth = field(195, "Sous-titre EN", str(action, "subtitle_en"));
            }
            case "OPEN_DIALOGUE" -> {
                first = field(135, "Dialogue", str(action, "dialogue_id"));
                this.method_37063(class_4185.method_46430(class_2561.method_43470("Choisir…"), b -> chooseDialogue())
                        .method_46434(x + w - 115, y + 135, 90, 20).method_46431());
            }
            case "PLAY_SOUND", "PLAY_MUSIC" -> {
                first = field(135, "Son local", str(action, "sound_id"));
                this.method_37063(class_4185.method_46430(class_2561.method_43470("Bibliothèque…"), b -> chooseSound())
                        .method_46434(x + w - 135, y + 135, 110, 20).method_46431());
            }
            case "PLAY_CINEMATIC", "COMPLETE_STEP" -> {
                first = field(135, "Étape", str(action, "step_id"));
                this.method_37063(class_4185.method_46430(class_2561.method_43470("Choisir…"), b -> chooseStep())
                        .method_46434(x + w - 115, y + 135, 90, 20).method_46431());
            }
            case "TOGGLE_COMPONENT_GROUP" -> {
                first = field(135, "Groupe", str(action, "group_id"));
                // A stored "open" boolean shows as "open" or "close", and an absent key shows as
                // "toggle".
                String state = action.has("open") ? (action.get("open").getAsBoolean() ? "open" : "close") : "toggle";
                second = field(168, "État (open/close/toggle)", state);
                this.method_37063(class_4185.method_46430(class_2561.method_43470("Portes…"), b -> chooseDoors())
                        .method_46434(x + w - 115, y + 135, 90, 20).method_46431());
            }
            case "SET_VARIABLE" -> {
                first = field(135, "Variable", str(action, "key"));
                second = field(168, "Valeur", str(action, "value"));
            }
            case "INCREMENT_COUNTER" -> {
                first = field(135, "Compteur", str(action, "key"));
                // A missing amount is shown as 1, matching the fallback sync() writes for
                // unparsable input.
                second = field(168, "Quantité", action.has("amount") ? action.get("amount").getAsString() : "1");
            }
            case "WARP_PLAYER" -> first = field(135, "Warp", str(action, "warp_name"));
        }
        // Cancel returns to the parent without calling the callback, so every edit is discarded.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Annuler"), b -> field_22787.method_1507(parent))
                .method_46434(x + 25, y + h - 32, 95, 20).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Valider l'événement"), b -> save())
                .method_46434(x + w - 175, y + h - 32, 150, 20).method_46431());
    }

    /**
     * Places a 240-wide box at a fixed column inside the panel, registers its caption at the same
     * offset, and fills it with the current value from the action.
     */
    private class_342 field(int offsetY, String label, String value) {
        textLabels.add(new Label(label, offsetY));
        class_342 input = new class_342(field_22793, x + 145, y + offsetY, 240, 20, class_2561.method_43473());
        input.method_1880(500);
        input.method_1852(value);
        this.method_37063(input);
        return input;
    }

    /**
     * Writes the trimmed text of each box into the action keys of the current type; boxes a type
     * didn't create read as "".
     */
    private void sync() {
        String type = TYPES[typeIndex];
        event.addProperty("action_type", type);
        // Before the first build no box exists, so only the type is recorded.
        if (first == null) return;
        String firstText = first.method_1882().trim();
        String secondText = second == null ? "" : second.method_1882().trim();
        String thirdText = third == null ? "" : third.method_1882().trim();
        String fourthText = fourth == null ? "" : fourth.method_1882().trim();
        switch (type) {
            case "SHOW_MESSAGE" -> {
                action.addProperty("text_fr", firstText);
                action.addProperty("text_en", secondText);
            }
            case "SHOW_TITLE" -> {
                action.addProperty("title_fr", firstText);
                action.addProperty("title_en", secondText);
                action.addProperty("subtitle_fr", thirdText);
                action.addProperty("subtitle_en", fourthText);
            }
            case "OPEN_DIALOGUE" -> action.addProperty("dialogue_id", firstText);
            case "PLAY_SOUND", "PLAY_MUSIC" -> {
                action.addProperty("sound_id", firstText);
                // Music and sound share one field and differ only in play mode: LOOP for music,
                // ONE_SHOT otherwise.
                action.addProperty("play_mode", "PLAY_MUSIC".equals(type) ? "LOOP" : "ONE_SHOT");
            }
            case "PLAY_CINEMATIC", "COMPLETE_STEP" -> action.addProperty("step_id", firstText);
            case "TOGGLE_COMPONENT_GROUP" -> {
                action.addProperty("group_id", firstText);
                // The state text is case-folded, so "OPEN" opens, "close" closes, and blank or any
                // other word removes "open", which reads back as toggle; any "mode" key is dropped
                // so "open" alone carries the state.
                String mode = secondText.isBlank() ? "toggle" : secondText.toLowerCase(Locale.ROOT);
                action.remove("mode");
                if ("open".equals(mode)) action.addProperty("open", true);
                else if ("close".equals(mode)) action.addProperty("open", false);
                else action.remove("open");
            }
            case "SET_VARIABLE" -> {
                action.addProperty("key", firstText);
                action.addProperty("value", secondText);
            }
            case "INCREMENT_COUNTER" -> {
                action.addProperty("key", firstText);
                // Non-numeric or blank input such as "abc" stores 1, while "5" stores 5.
                try { action.addProperty("amount", Integer.parseInt(secondText)); }
                catch (Exception ignored) { action.addProperty("amount", 1); }
            }
            case "WARP_PLAYER" -> action.addProperty("warp_name", firstText);
        }
    }

    /**
     * Order matters: sync() must run before valid() and before copying, or the last keystrokes
     * would be missed; on failure the screen stays open showing the error.
     */
    private void save() {
        sync();
        if (!valid()) return;
        event.add("action", action.deepCopy());
        // The callback receives its own copy, so later changes on either side stay separate.
        callback.accept(event.deepCopy());
        field_22787.method_1507(parent);
    }

    /**
     * Checks only the first box: it must be non-blank for every type, with extra format rules for
     * warps and sounds.
     */
    private boolean valid() {
        String type = TYPES[typeIndex];
        String firstText = first == null ? "" : first.method_1882().trim();
        if (firstText.isBlank()) {
            error = "La cible ou le contenu principal est obligatoire.";
            return false;
        }
        // A warp name is 1–64 letters, digits, "_" or "-": "spawn_1" passes, "main hall" fails.
        if ("WARP_PLAYER".equals(type) && !firstText.matches("[A-Za-z0-9_-]{1,64}")) {
            error = "Nom de warp invalide.";
            return false;
        }
        // Sound ids need the velneza or minecraft namespace and a lowercase path:
        // "minecraft:block.note_block.pling" passes, "Minecraft:x" fails.
        if (List.of("PLAY_SOUND", "PLAY_MUSIC").contains(type) && !firstText.matches("(?:velneza|minecraft):[a-z0-9_./-]+")) {
            error = "Choisissez un son local velneza: ou minecraft:.";
            return false;
        }
        return true;
    }

    /**
     * Lists only active dialogues; the chosen id goes straight into the action, and the rebuild
     * shows it in the box.
     */
    private void chooseDialogue() {
        var rows = StructureEditMode.dialogues().stream().filter(v -> v.active)
                .map(v -> new LibrarySelectionScreen.SelectionItem(v.id, v.displayName(), v.displayDescription()))
                .toList();
        field_22787.method_1507(new AdminSelectionScreen(this, "Dialogue Structure", rows, id -> {
            action.addProperty("dialogue_id", id);
            method_25426();
        }));
    }

    /**
     * With no current arena the list is empty; PLAY_CINEMATIC offers only steps whose type is
     * CINEMATIC (any case), and COMPLETE_STEP offers every step.
     */
    private void chooseStep() {
        var rows = new ArrayList<LibrarySelectionScreen.SelectionItem>();
        if (StructureEditMode.arena() != null) {
            for (var step : StructureEditMode.arena().questSteps) {
                String type = TYPES[typeIndex];
                if ("PLAY_CINEMATIC".equals(type) && !"CINEMATIC".equalsIgnoreCase(step.type)) continue;
                rows.add(new LibrarySelectionScreen.SelectionItem(step.getStepIdStr(), step.label, step.type));
            }
        }
        field_22787.method_1507(new AdminSelectionScreen(this, "Étape Structure", rows, id -> {
            action.addProperty("step_id", id);
            method_25426();
        }));
    }

    /**
     * The sound library is scoped to the current arena and returns the chosen id, which is written
     * into the action before the rebuild.
     */
    private void chooseSound() {
        field_22787.method_1507(new ArenaSoundLibraryScreen(this, StructureEditMode.arena(), id -> {
            action.addProperty("sound_id", id);
            method_25426();
        }));
    }

    /**
     * Syncs first because the picker receives the action object itself and edits it in place, so
     * it sees the group id typed so far.
     */
    private void chooseDoors() {
        sync();
        field_22787.method_1507(new StructureDoorGroupPickerScreen(this, action));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // The inherited background is drawn explicitly, then the panel, captions and error, and
        // the widgets last so they sit on top.
        super.method_25420(graphics, mouseX, mouseY, partialTick);
        LeagueUI.panel(graphics, x, y, w, h, 1.0f);
        graphics.method_25303(field_22793, "§b§lÉVÉNEMENT SÛR STRUCTURE", x + 25, y + 16, 0xFFFFFFFF);
        for (Label l : textLabels) graphics.method_51433(field_22793, "§7" + l.text, x + 25, y + l.y + 6, 0xFFFFFFFF, false);
        if (!error.isBlank()) graphics.method_51433(field_22793, "§c" + error, x + 25, y + h - 54, 0xFFFFFFFF, false);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Overridden empty, so calls to it outside render() draw nothing over the panel.
     */
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {}

    /**
     * Case-insensitive lookup that returns 0 when nothing matches, so an unknown stored type opens
     * as SHOW_MESSAGE.
     */
    private static int index(String[] values, String value) {
        for (int i = 0; i < values.length; i++) if (values[i].equalsIgnoreCase(value)) return i;
        return 0;
    }

    /**
     * Missing keys, JSON null and values with no string form (objects, arrays) all read as "".
     */
    private static String str(JsonObject json, String key) {
        try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Closing goes back to the parent like Cancel, without saving.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
    private record Label(String text, int y) {}
}
