/*
 * Lets an admin edit the puzzle attached to one arena quest step. The constructor reads the step's
 * JSON completion condition into an ArenaPuzzleConfig, and the screen's widgets are then built
 * from that object. Every button and click first copies the text fields back into the config with
 * saveTemporaryState, changes the config, then re-runs method_25426 so that the widgets are
 * rebuilt from the config alone. Door and source pickers fetch world objects asynchronously and
 * open AdminSelectionScreen on the client thread. Saving writes the config back to the step as
 * JSON and asks the arena API client to save the arena.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaPuzzleConfig;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.util.LanguageUtil;
import net.velneza.world.WorldObjectData;
import net.velneza.world.WorldObjectRestClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ArenaPuzzleEditorScreen extends class_437 {

    /**
     * One Gson instance is shared by all screens; it is used both to parse the step's
     * completionCondition and to write it back.
     */
    private static final Gson GSON = new Gson();

    /**
     * Panel size in pixels; the panel is centred, so its top-left corner is half these values left
     * of and above the screen centre.
     */
    private static final int PANEL_W = 380;
    private static final int PANEL_H = 310;

    private final ArenaQuestStep step;
    private final ArenaDefinition arena;
    private final class_437 parent;
    /**
     * Working copy of the puzzle settings. The step is only changed when saveConfig serialises
     * this object, so closing without saving leaves the step as it was.
     */
    private final ArenaPuzzleConfig config;

    /**
     * Input fields for the current puzzle type. Fields for other types are set to null, so
     * saveTemporaryState and the key and char forwarding skip them.
     */
    private class_342 itemIdField;
    private class_342 reqCountField;
    private class_342 solutionField;
    private class_342 keywordsField;
    private class_342 simonLengthField;
    private class_342 simonSpeedField;
    private class_342 gridSizeField;
    private class_342 lightsOutDiffField;
    private class_342 timerSecondsField;
    private class_342 shakeIntensityField;
    private class_342 shakeDurField;
    private class_342 sourceMessageFrField;
    private class_342 sourceMessageEnField;
    /**
     * Index into config.sourceMaps of the highlighted source row, or -1 when none is selected; the
     * message fields exist only while it points at a valid entry.
     */
    private int selectedMappingIndex = -1;

    private final LeagueUI.Scroll scroll = new LeagueUI.Scroll();
    /**
     * Preset shown on the preset button, from 0 to 4. Clicking the button moves it forward with
     * wrap-around and applyPreset copies the matching values into config.
     */
    private int currentPreset = 0;

    /**
     * Builds the working config from the step's stored JSON, or from defaults when there is none.
     */
    public ArenaPuzzleEditorScreen(ArenaQuestStep step, ArenaDefinition arena, class_437 parent) {
        super(class_2561.method_43470("Configurer le Puzzle"));
        this.step = step;
        this.arena = arena;
        this.parent = parent;

        ArenaPuzzleConfig parsed = null;
        // A null or empty condition skips parsing. Malformed JSON is swallowed and also leads to
        // the fresh config below.
        if (step.completionCondition != null && !step.completionCondition.isEmpty()) {
            try {
                parsed = GSON.fromJson(step.completionCondition, ArenaPuzzleConfig.class);
            } catch (Exception ignored) {}
        }

        if (parsed == null) {
            parsed = new ArenaPuzzleConfig();
            // When nothing usable was parsed and the arena's pokemonType is Ground, ignoring case,
            // the config starts with the same values as preset 1. currentPreset is set to match so
            // that the preset button's label agrees.
            if (arena != null && "Ground".equalsIgnoreCase(arena.pokemonType)) {
                parsed.puzzleType = "GLYPH";
                parsed.solutionWord = "CARCHACROK";
                parsed.glyphKeywords = new ArrayList<>(List.of("CA", "RC", "HA", "CR", "OK"));
                currentPreset = 1;
            }
        }

        this.config = parsed;
    }

    @Override
    protected void method_25426() {
        // Each rebuild starts with method_37067 so that repeated calls from the buttons below do
        // not pile up widgets.
        this.method_37067();
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        boolean isEn = LanguageUtil.isEnglish();

        String typeLabel;
        // Unrecognised or null puzzle types show the Custom label and, once the type button is
        // clicked, fall through to RETRIEVAL.
        if ("RETRIEVAL".equalsIgnoreCase(config.puzzleType)) {
            typeLabel = isEn ? "Type: Item Retrieval" : "Type : Recuperation";
        } else if ("GLYPH".equalsIgnoreCase(config.puzzleType)) {
            typeLabel = isEn ? "Type: Glyph Sequence" : "Type : Sequence Glyphes";
        } else if ("SIMON".equalsIgnoreCase(config.puzzleType)) {
            typeLabel = isEn ? "Type: Simon Says" : "Type : Simon";
        } else if ("LIGHTS_OUT".equalsIgnoreCase(config.puzzleType)) {
            typeLabel = isEn ? "Type: Lights Out" : "Type : Lights Out";
        } else if ("PC_CODE".equalsIgnoreCase(config.puzzleType)) {
            typeLabel = isEn ? "Type: PC Code" : "Type : Code PC";
        } else {
            typeLabel = isEn ? "Type: Custom" : "Type : Personnalise";
        }

        this.method_37063(new ArenaModernButton(px + 20, py + 40, 160, 20,
                class_2561.method_43470(typeLabel), btn -> {
            // Typed values are saved before the type changes, because the rebuild fills every
            // field from config and would otherwise lose unsaved edits. The cycle is RETRIEVAL,
            // GLYPH, SIMON, LIGHTS_OUT, PC_CODE and back to RETRIEVAL.
            saveTemporaryState();
            if ("RETRIEVAL".equalsIgnoreCase(config.puzzleType)) {
                config.puzzleType = "GLYPH";
            } else if ("GLYPH".equalsIgnoreCase(config.puzzleType)) {
                config.puzzleType = "SIMON";
            } else if ("SIMON".equalsIgnoreCase(config.puzzleType)) {
                config.puzzleType = "LIGHTS_OUT";
            } else if ("LIGHTS_OUT".equalsIgnoreCase(config.puzzleType)) {
                config.puzzleType = "PC_CODE";
            } else {
                config.puzzleType = "RETRIEVAL";
            }
            this.method_25426();
        }));

        // Clearing every type-specific field here keeps stale widgets from an earlier type out of
        // saveTemporaryState and out of the input forwarding. Only the branch below that matches
        // the type recreates its fields.
        itemIdField = null;
        reqCountField = null;
        solutionField = null;
        keywordsField = null;
        simonLengthField = null;
        simonSpeedField = null;
        gridSizeField = null;
        lightsOutDiffField = null;
        timerSecondsField = null;
        shakeIntensityField = null;
        shakeDurField = null;

        if ("RETRIEVAL".equalsIgnoreCase(config.puzzleType)) {
            itemIdField = new class_342(this.field_22793, px + 20, py + 85, 100, 20, class_2561.method_43470("ID Objet"));
            itemIdField.method_1880(32);
            itemIdField.method_1852(config.retrievalItemId != null ? config.retrievalItemId : "");
            this.method_37063(itemIdField);

            reqCountField = new class_342(this.field_22793, px + 130, py + 85, 50, 20, class_2561.method_43470("Quantité"));
            reqCountField.method_1880(4);
            reqCountField.method_1852(String.valueOf(config.retrievalRequiredCount));
            this.method_37063(reqCountField);
        } else if ("GLYPH".equalsIgnoreCase(config.puzzleType)) {
            solutionField = new class_342(this.field_22793, px + 20, py + 85, 160, 20, class_2561.method_43470("Solution"));
            solutionField.method_1880(24);
            solutionField.method_1852(config.solutionWord != null ? config.solutionWord : "");
            this.method_37063(solutionField);

            keywordsField = new class_342(this.field_22793, px + 20, py + 125, 160, 20, class_2561.method_43470("Pièces (Sép. par virgule)"));
            keywordsField.method_1880(64);
            // The keyword list is shown comma-joined with no spaces; for example CA, RC, HA
            // becomes "CA,RC,HA". saveTemporaryState splits the text on commas again.
            StringBuilder sb = new StringBuilder();
            if (config.glyphKeywords != null) {
                for (int i = 0; i < config.glyphKeywords.size(); i++) {
                    if (i > 0) sb.append(",");
                    sb.append(config.glyphKeywords.get(i));
                }
            }
            keywordsField.method_1852(sb.toString());
            this.method_37063(keywordsField);

        } else if ("SIMON".equalsIgnoreCase(config.puzzleType)) {
            simonLengthField = new class_342(this.field_22793, px + 20, py + 85, 160, 20, class_2561.method_43470("Longueur"));
            simonLengthField.method_1880(4);
            simonLengthField.method_1852(String.valueOf(config.simonLength));
            this.method_37063(simonLengthField);

            simonSpeedField = new class_342(this.field_22793, px + 20, py + 125, 160, 20, class_2561.method_43470("Vitesse"));
            simonSpeedField.method_1880(6);
            simonSpeedField.method_1852(String.valueOf(config.simonSpeed));
            this.method_37063(simonSpeedField);

        } else if ("LIGHTS_OUT".equalsIgnoreCase(config.puzzleType)) {
            gridSizeField = new class_342(this.field_22793, px + 20, py + 85, 160, 20, class_2561.method_43470("Taille Grille"));
            gridSizeField.method_1880(1);
            gridSizeField.method_1852(String.valueOf(config.gridSize));
            this.method_37063(gridSizeField);

            lightsOutDiffField = new class_342(this.field_22793, px + 20, py + 125, 160, 20, class_2561.method_43470("Mélanges"));
            lightsOutDiffField.method_1880(4);
            lightsOutDiffField.method_1852(String.valueOf(config.lightsOutDifficulty));
            this.method_37063(lightsOutDiffField);

        } else if ("PC_CODE".equalsIgnoreCase(config.puzzleType)) {
            // PC_CODE has no text fields, only two cycling buttons, so saveTemporaryState has
            // nothing type-specific to read for it.
            String[] pcLabels = {isEn ? "Simon" : "Simon", "Timing", "Binary", isEn ? "Math" : "Math"};
            // pcGameType is clamped to 0..3 only to pick a label; out-of-range stored values are
            // shown as the nearest end and are left unchanged in config.
            String pcTypeLabel = (isEn ? "Mini-game: " : "Mini-jeu : ") + pcLabels[Math.max(0, Math.min(3, config.pcGameType))];
            this.method_37063(new ArenaModernButton(px + 20, py + 85,
                    160, 18, class_2561.method_43470(pcTypeLabel), btn -> {
                saveTemporaryState();
                // Cycles 0, 1, 2, 3, 0. A stored value of 5 becomes 2, because the increment runs
                // before the modulo.
                config.pcGameType = (config.pcGameType + 1) % 4;
                this.method_25426();
            }));

            // Difficulty labels are indexed 1..3; index 0 is a blank filler so the stored value
            // can be used directly as the index.
            String[] diffLabels = {"", isEn ? "Easy" : "Facile", isEn ? "Medium" : "Normal", isEn ? "Hard" : "Difficile"};
            int dIdx = Math.max(1, Math.min(3, config.pcDifficulty));
            String diffLabel = (isEn ? "Difficulty: " : "Difficulte : ") + diffLabels[dIdx];
            this.method_37063(new ArenaModernButton(px + 20, py + 110,
                    160, 18, class_2561.method_43470(diffLabel), btn -> {
                saveTemporaryState();
                // Cycles 1, 2, 3, 1. A stored value of 0 jumps to 1 and a stored 4 jumps to 2.
                config.pcDifficulty = (config.pcDifficulty % 3) + 1;
                this.method_25426();
            }));
        }

        String doorLabel = (config.doorWoId == null || config.doorWoId.isEmpty()) ? "Sélec. Porte WO" : "Porte : " + config.doorWoId;
        // Opens a picker limited to world objects whose type is arena_door. Nothing happens when
        // no REST client is available.
        this.method_37063(new ArenaModernButton(px + 20, py + 165, 160, 20, class_2561.method_43470(doorLabel), btn -> {
            saveTemporaryState();
            WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
            if (rest != null) {
                // The fetch completes off the render thread, so the list is built there and the
                // screen switch is sent to the client with execute.
                rest.fetchAllObjects().thenAccept(objs -> {
                    List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                    for (WorldObjectData obj : objs) {
                        if ("arena_door".equalsIgnoreCase(obj.type)) {
                            items.add(new LibrarySelectionScreen.SelectionItem(obj.id, obj.name, "Dim: " + obj.dimension));
                        }
                    }
                    class_310.method_1551().execute(() -> {
                        class_310.method_1551().method_1507(
                                new AdminSelectionScreen(this, "Sélectionner Porte", items, chosenId -> {
                                    config.doorWoId = chosenId;
                                    this.method_25426();
                                }));
                    });
                });
            }
        }));

        String timerToggleLabel = config.timerEnabled
                ? (isEn ? "Timer: ON" : "Timer : ACTIVÉ")
                : (isEn ? "Timer: OFF" : "Timer : DÉSACTIVÉ");
        // The toggle flips timerEnabled after saving the typed values. The seconds field is still
        // created when the timer is off, and its method_1888 state follows the toggle.
        this.method_37063(new ArenaModernButton(px + 20, py + 193,
                100, 16, class_2561.method_43470(timerToggleLabel), btn -> {
            saveTemporaryState();
            config.timerEnabled = !config.timerEnabled;
            this.method_25426();
        }));
        // The timer seconds and shake fields are recreated on every rebuild, whatever the puzzle
        // type, so saveTemporaryState always reads them.
        timerSecondsField = new class_342(this.field_22793, px + 130, py + 193, 48, 16, class_2561.method_43470("Sec."));
        timerSecondsField.method_1880(5);
        timerSecondsField.method_1852(String.valueOf(config.timerSeconds));
        timerSecondsField.method_1888(config.timerEnabled);
        this.method_37063(timerSecondsField);

        String shakeLabel = config.shakeOnActivate
                ? (isEn ? "Shake: ON" : "Shake : ACTIVÉ")
                : (isEn ? "Shake: OFF" : "Shake : DÉSACTIVÉ");
        this.method_37063(new ArenaModernButton(px + 20, py + 214,
                100, 16, class_2561.method_43470(shakeLabel), btn -> {
            saveTemporaryState();
            config.shakeOnActivate = !config.shakeOnActivate;
            this.method_25426();
        }));
        shakeIntensityField = new class_342(this.field_22793, px + 130, py + 214, 40, 16, class_2561.method_43470("Inten."));
        shakeIntensityField.method_1880(5);
        shakeIntensityField.method_1852(String.valueOf(config.shakeIntensityPuzzle));
        shakeIntensityField.method_1888(config.shakeOnActivate);
        this.method_37063(shakeIntensityField);
        shakeDurField = new class_342(this.field_22793, px + 178, py + 214, 30, 16, class_2561.method_43470("Dur."));
        shakeDurField.method_1880(3);
        shakeDurField.method_1852(String.valueOf(config.shakeDurationSeconds));
        shakeDurField.method_1888(config.shakeOnActivate);
        this.method_37063(shakeDurField);

        String presetLabel;
        if (currentPreset == 1) presetLabel = isEn ? "Preset: Ground Arena" : "Preset : Arène Sol";
        else if (currentPreset == 2) presetLabel = isEn ? "Preset: Door Key" : "Preset : Récupération Porte";
        else if (currentPreset == 3) presetLabel = isEn ? "Preset: Simon Says" : "Preset : Simon (Mémoire)";
        else if (currentPreset == 4) presetLabel = isEn ? "Preset: Lights Out" : "Preset : Lights Out";
        else presetLabel = isEn ? "Preset: Custom" : "Preset : Personnalisé";

        // Unlike the other buttons, this one does not call saveTemporaryState first, so values
        // typed since the last rebuild are dropped and the preset's values are shown.
        this.method_37063(new ArenaModernButton(px + 20, py + PANEL_H - 55, 160, 20, class_2561.method_43470(presetLabel), btn -> {
            currentPreset = (currentPreset + 1) % 5;
            applyPreset();
            this.method_25426();
        }));

        // Adds a source entry for any fetched world object; unlike the door picker, there is no
        // type filter.
        this.method_37063(new ArenaModernButton(px + 200, py + 185, 80, 20, class_2561.method_43470("+ Source"), btn -> {
            saveTemporaryState();
            WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
            if (rest != null) {
                rest.fetchAllObjects().thenAccept(objs -> {
                    List<LibrarySelectionScreen.SelectionItem> items = new ArrayList<>();
                    for (WorldObjectData obj : objs) {
                        items.add(new LibrarySelectionScreen.SelectionItem(obj.id, obj.name, "Dim: " + obj.dimension));
                    }
                    class_310.method_1551().execute(() -> {
                        class_310.method_1551().method_1507(
                                new AdminSelectionScreen(this, "Ajouter Source", items, chosenId -> {
                                    ArenaPuzzleConfig.PuzzleSourceMap map = new ArenaPuzzleConfig.PuzzleSourceMap();
                                    map.woId = chosenId;
                                    // pieceIndex is 1-based and follows the list length. With two
                                    // entries already present, the new one gets 3.
                                    map.pieceIndex = config.sourceMaps.size() + 1;
                                    map.customMessageFr = "Vous avez trouvé une pièce du puzzle !";
                                    map.customMessageEn = "You found a puzzle piece!";
                                    // customMessage is kept equal to the French text, here and in
                                    // saveTemporaryState.
                                    map.customMessage = map.customMessageFr;
                                    config.sourceMaps.add(map);
                                    this.method_25426();
                                }));
                    });
                });
            }
        }));

        this.method_37063(new ArenaModernButton(px + 285, py + 185, 75, 20, class_2561.method_43470("- Suppr."), btn -> {
            // Does nothing unless a row is selected. Later entries move up one index, and their
            // pieceIndex values are not renumbered; removing the first of 1, 2, 3 leaves 2, 3.
            if (selectedMappingIndex >= 0 && selectedMappingIndex < config.sourceMaps.size()) {
                saveTemporaryState();
                config.sourceMaps.remove(selectedMappingIndex);
                selectedMappingIndex = -1;
                this.method_25426();
            }
        }));

        // The message fields appear only for a selected row. The French text falls back to
        // customMessage when customMessageFr is null or blank.
        if (selectedMappingIndex >= 0 && selectedMappingIndex < config.sourceMaps.size()) {
            ArenaPuzzleConfig.PuzzleSourceMap selected = config.sourceMaps.get(selectedMappingIndex);
            sourceMessageFrField = new class_342(this.field_22793, px + 200, py + 210, 160, 18, class_2561.method_43470("Message FR"));
            sourceMessageFrField.method_1880(256);
            sourceMessageFrField.method_1852(selected.customMessageFr != null && !selected.customMessageFr.isBlank()
                    ? selected.customMessageFr : selected.customMessage);
            this.method_37063(sourceMessageFrField);

            sourceMessageEnField = new class_342(this.field_22793, px + 200, py + 232, 160, 18, class_2561.method_43470("Message EN"));
            sourceMessageEnField.method_1880(256);
            sourceMessageEnField.method_1852(selected.customMessageEn == null ? "" : selected.customMessageEn);
            this.method_37063(sourceMessageEnField);
        }

        // Cancel only goes back to the parent, so the step keeps its old JSON.
        this.method_37063(new ArenaModernButton(cx - 95, py + PANEL_H - 30, 90, 20, class_2561.method_43470(isEn ? "Cancel" : "Annuler"), btn -> this.method_25419()));
        this.method_37063(new ArenaModernButton(cx + 5, py + PANEL_H - 30, 90, 20, class_2561.method_43470(isEn ? "Save" : "Sauvegarder"), btn -> this.saveConfig()));
    }

    /**
     * Copies the text fields into config and keeps the existing value when a field cannot be
     * parsed. It must run before anything that rebuilds the widgets or changes the selection,
     * because the fields are refilled from config afterwards.
     */
    private void saveTemporaryState() {
        // The message texts go to the entry at selectedMappingIndex. For that reason the click
        // handler saves before it changes the index.
        if (selectedMappingIndex >= 0 && selectedMappingIndex < config.sourceMaps.size()
                && sourceMessageFrField != null) {
            ArenaPuzzleConfig.PuzzleSourceMap selected = config.sourceMaps.get(selectedMappingIndex);
            selected.customMessageFr = sourceMessageFrField.method_1882().trim();
            selected.customMessageEn = sourceMessageEnField.method_1882().trim();
            selected.customMessage = selected.customMessageFr;
        }

        if ("RETRIEVAL".equalsIgnoreCase(config.puzzleType)) {
            if (itemIdField != null) config.retrievalItemId = itemIdField.method_1882().trim();
            if (reqCountField != null) {
                try { config.retrievalRequiredCount = Integer.parseInt(reqCountField.method_1882().trim()); } catch (Exception ignored) {}
            }
        } else if ("GLYPH".equalsIgnoreCase(config.puzzleType)) {
            // The solution word is stored trimmed and in upper case, so "carchacrok " becomes
            // "CARCHACROK".
            if (solutionField != null) config.solutionWord = solutionField.method_1882().trim().toUpperCase();
            if (keywordsField != null) {
                // The list is rebuilt from the text: parts are trimmed and empty ones dropped, so
                // "CA, RC,,HA" gives CA, RC, HA.
                config.glyphKeywords.clear();
                String[] parts = keywordsField.method_1882().split(",");
                for (String part : parts) {
                    if (!part.trim().isEmpty()) config.glyphKeywords.add(part.trim());
                }
            }
        } else if ("SIMON".equalsIgnoreCase(config.puzzleType)) {
            if (simonLengthField != null) {
                try { config.simonLength = Integer.parseInt(simonLengthField.method_1882().trim()); } catch (Exception ignored) {}
            }
            if (simonSpeedField != null) {
                try { config.simonSpeed = Integer.parseInt(simonSpeedField.method_1882().trim()); } catch (Exception ignored) {}
            }
        } else if ("LIGHTS_OUT".equalsIgnoreCase(config.puzzleType)) {
            if (gridSizeField != null) {
                try { config.gridSize = Integer.parseInt(gridSizeField.method_1882().trim()); } catch (Exception ignored) {}
            }
            if (lightsOutDiffField != null) {
                try { config.lightsOutDifficulty = Integer.parseInt(lightsOutDiffField.method_1882().trim()); } catch (Exception ignored) {}
            }
        }

        if (timerSecondsField != null) {
            try {
                int v = Integer.parseInt(timerSecondsField.method_1882().trim());
                // Zero, negative and non-numeric input leave the previous timer length unchanged.
                // The shake duration below follows the same rule, while shake intensity accepts
                // any float.
                if (v > 0) config.timerSeconds = v;
            } catch (Exception ignored) {}
        }
        if (shakeIntensityField != null) {
            try { config.shakeIntensityPuzzle = Float.parseFloat(shakeIntensityField.method_1882().trim()); } catch (Exception ignored) {}
        }
        if (shakeDurField != null) {
            try {
                int v = Integer.parseInt(shakeDurField.method_1882().trim());
                if (v > 0) config.shakeDurationSeconds = v;
            } catch (Exception ignored) {}
        }
    }

    /**
     * Flushes the fields, stores the config as JSON in the step, asks the arena API client to save
     * the arena when there is one, then returns to the parent.
     */
    private void saveConfig() {
        saveTemporaryState();
        step.completionCondition = GSON.toJson(config);
        if (arena != null) {
            VelneZaMod.getArenaApiClient().saveArena(arena);
        }
        this.method_25419();
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        // The parent is drawn with the mouse at -1000, -1000 so that none of its widgets react to
        // hover. A mostly opaque fill then dims it behind the panel.
        if (parent != null) {
            parent.method_25394(ctx, -1000, -1000, delta);
            ctx.method_51452();
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xEE060A14);
            ctx.method_51452();
        } else {
            ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF080D1A);
        }

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        LeagueUI.panel(ctx, px, py, PANEL_W, PANEL_H, 1f);

        boolean isEn = LanguageUtil.isEnglish();
        // The static captions below sit 13 pixels above the fields created in method_25426; for
        // example, a field at py + 85 has its caption at py + 72.
        ctx.method_51433(this.field_22793, isEn ? "PUZZLE CONFIGURATION" : "CONFIGURATION PUZZLE", px + 20, py + 20, 0xFFFFB830, true);

        if ("RETRIEVAL".equalsIgnoreCase(config.puzzleType)) {
            ctx.method_51433(this.field_22793, "ID Objet :", px + 20, py + 72, 0xFF94A3B8, false);
            ctx.method_51433(this.field_22793, "Quantité :", px + 130, py + 72, 0xFF94A3B8, false);
        } else if ("GLYPH".equalsIgnoreCase(config.puzzleType)) {
            ctx.method_51433(this.field_22793, "Mot de Passe Solution :", px + 20, py + 72, 0xFF94A3B8, false);
            ctx.method_51433(this.field_22793, "Morceaux (CA,RC,HA...) :", px + 20, py + 112, 0xFF94A3B8, false);
        } else if ("SIMON".equalsIgnoreCase(config.puzzleType)) {
            ctx.method_51433(this.field_22793, "Longueur Séquence :", px + 20, py + 72, 0xFF94A3B8, false);
            ctx.method_51433(this.field_22793, "Vitesse Intervalle (ms) :", px + 20, py + 112, 0xFF94A3B8, false);
        } else if ("LIGHTS_OUT".equalsIgnoreCase(config.puzzleType)) {
            ctx.method_51433(this.field_22793, "Taille Grille (3 ou 4) :", px + 20, py + 72, 0xFF94A3B8, false);
            ctx.method_51433(this.field_22793, "Difficulte (Melanges) :", px + 20, py + 112, 0xFF94A3B8, false);
        } else if ("PC_CODE".equalsIgnoreCase(config.puzzleType)) {
            // These label arrays and clamps repeat the ones used for the PC_CODE buttons, so both
            // places show the same text for out-of-range values.
            String[] pcNames = {isEn ? "Simon" : "Simon", "Timing", "Binary", isEn ? "Math" : "Math"};
            String[] diffNames = {"", isEn ? "Easy" : "Facile", isEn ? "Medium" : "Normal", isEn ? "Hard" : "Difficile"};
            int gt = Math.max(0, Math.min(3, config.pcGameType));
            int df = Math.max(1, Math.min(3, config.pcDifficulty));
            ctx.method_51433(this.field_22793, (isEn ? "Mini-game: " : "Mini-jeu : ") + pcNames[gt], px + 20, py + 72, 0xFF94A3B8, false);
            ctx.method_51433(this.field_22793, (isEn ? "Difficulty: " : "Difficulte : ") + diffNames[df], px + 20, py + 98, 0xFF94A3B8, false);
        }

        if (config.timerEnabled) {
            ctx.method_51433(this.field_22793, "Durée (s) :", px + 130, py + 181, 0xFF94A3B8, false);
        }
        ctx.method_51433(this.field_22793, isEn ? "Timer :" : "Minuteur :", px + 20, py + 181, 0xFF94A3B8, false);
        ctx.method_51433(this.field_22793, isEn ? "Shake :" : "Tremblement :", px + 20, py + 203, 0xFF94A3B8, false);
        if (config.shakeOnActivate) {
            ctx.method_51433(this.field_22793, isEn ? "Intens." : "Intens.", px + 130, py + 203, 0xFF94A3B8, false);
            ctx.method_51433(this.field_22793, isEn ? "Dur.(s)" : "Dur.(s)", px + 178, py + 203, 0xFF94A3B8, false);
        }

        // Geometry of the source list card. method_25402 repeats these numbers for hit testing,
        // and its list height comes from rightH(), which must stay equal to rightH here.
        int rightX = px + 200;
        int rightY = py + 40;
        int rightW = 160;
        int rightH = 135;

        LeagueUI.card(ctx, rightX, rightY, rightW, rightH, false, 1f);
        ctx.method_51433(this.field_22793, "Objets Sources liés :", rightX + 6, rightY + 6, 0xFFFFB830, false);

        int listY = rightY + 18;
        // The list area is 135 - 24 = 111 pixels tall.
        int listH = rightH - 24;

        // Rows are 18 pixels apart, so the scroll range is the overflow of the content; ten
        // entries give 180 - 111 = 69 pixels.
        scroll.update(Math.max(0, config.sourceMaps.size() * 18 - listH));

        // Drawing is limited to the list area between here and method_44380, so scrolled rows are
        // cut at the card's edges.
        ctx.method_44379(rightX + 4, listY, rightX + rightW - 4, listY + listH);
        for (int i = 0; i < config.sourceMaps.size(); i++) {
            ArenaPuzzleConfig.PuzzleSourceMap map = config.sourceMaps.get(i);
            int itemY = listY + (i * 18) - (int) scroll.offset;

            boolean hovered = mx >= rightX + 4 && mx <= rightX + rightW - 4 && my >= itemY && my <= itemY + 16;
            // A selected row gets a 30 percent tint, a hovered row gets a fainter one, and
            // selection takes priority over hover.
            int color = (i == selectedMappingIndex) ? 0xFF38BDF8 : 0;
            if (color != 0) {
                ctx.method_25294(rightX + 4, itemY, rightX + rightW - 4, itemY + 16, LeagueUI.applyAlpha(color, 0.3f));
            } else if (hovered) {
                ctx.method_25294(rightX + 4, itemY, rightX + rightW - 4, itemY + 16, LeagueUI.applyAlpha(0xFF1A263B, 0.2f));
            }

            String desc = "WO: " + map.woId;
            // Only GLYPH puzzles show each entry's piece number; every other type shows the same
            // fragment text.
            if ("GLYPH".equalsIgnoreCase(config.puzzleType)) {
                desc += " -> Glyphe #" + map.pieceIndex;
            } else {
                desc += " -> (+1 fragment)";
            }

            ctx.method_51433(this.field_22793, desc, rightX + 8, itemY + 4, 0xFFFFFFFF, false);
        }
        ctx.method_44380();

        // The base render is called last so that the widgets are drawn on top of the panel and the
        // list.
        super.method_25394(ctx, mx, my, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        int rightX = px + 200;
        int rightY = py + 40;
        int rightW = 160;

        int listY = rightY + 18;
        int listH = this.rightH() - 24;

        if (button == 0 && mx >= rightX + 4 && mx <= rightX + rightW - 4 && my >= listY && my <= listY + listH) {
            for (int i = 0; i < config.sourceMaps.size(); i++) {
                int itemY = listY + (i * 18) - (int) scroll.offset;
                // Each row is hit within 16 pixels of its top; the 2-pixel gap between rows
                // matches nothing and the click falls through to the base handler.
                if (my >= itemY && my <= itemY + 16) {
                    // Saving first writes the message fields into the row being left. The rebuild
                    // then creates or removes the message fields for the new selection. Clicking
                    // the selected row again clears the selection.
                    saveTemporaryState();
                    selectedMappingIndex = (selectedMappingIndex == i) ? -1 : i;
                    this.method_25426();
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
        // The scroll wheel only adds to the list's velocity and always reports the event as
        // handled; the list moves on the next scroll.update in the render method.
        scroll.velocity -= vAmount * 4.0;
        return true;
    }

    @Override
    public boolean method_25404(int key, int sc, int mod) {
        // Key presses go to each non-null field in turn, and the first field that handles one
        // stops the chain. The two source message fields are not part of this chain.
        if (itemIdField != null && itemIdField.method_25404(key, sc, mod)) return true;
        if (reqCountField != null && reqCountField.method_25404(key, sc, mod)) return true;
        if (solutionField != null && solutionField.method_25404(key, sc, mod)) return true;
        if (keywordsField != null && keywordsField.method_25404(key, sc, mod)) return true;
        if (simonLengthField != null && simonLengthField.method_25404(key, sc, mod)) return true;
        if (simonSpeedField != null && simonSpeedField.method_25404(key, sc, mod)) return true;
        if (gridSizeField != null && gridSizeField.method_25404(key, sc, mod)) return true;
        if (lightsOutDiffField != null && lightsOutDiffField.method_25404(key, sc, mod)) return true;
        if (timerSecondsField != null && timerSecondsField.method_25404(key, sc, mod)) return true;
        if (shakeIntensityField != null && shakeIntensityField.method_25404(key, sc, mod)) return true;
        if (shakeDurField != null && shakeDurField.method_25404(key, sc, mod)) return true;
        return super.method_25404(key, sc, mod);
    }

    @Override
    public boolean method_25400(char chr, int mod) {
        // Typed characters are passed along the same ordered chain of fields as key presses.
        if (itemIdField != null && itemIdField.method_25400(chr, mod)) return true;
        if (reqCountField != null && reqCountField.method_25400(chr, mod)) return true;
        if (solutionField != null && solutionField.method_25400(chr, mod)) return true;
        if (keywordsField != null && keywordsField.method_25400(chr, mod)) return true;
        if (simonLengthField != null && simonLengthField.method_25400(chr, mod)) return true;
        if (simonSpeedField != null && simonSpeedField.method_25400(chr, mod)) return true;
        if (gridSizeField != null && gridSizeField.method_25400(chr, mod)) return true;
        if (lightsOutDiffField != null && lightsOutDiffField.method_25400(chr, mod)) return true;
        if (timerSecondsField != null && timerSecondsField.method_25400(chr, mod)) return true;
        if (shakeIntensityField != null && shakeIntensityField.method_25400(chr, mod)) return true;
        if (shakeDurField != null && shakeDurField.method_25400(chr, mod)) return true;
        return super.method_25400(chr, mod);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Returns to the screen given at construction without writing the config.
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
        // Fond gere manuellement pour l'opacite
    }

    /**
     * Overwrites config with the values for currentPreset. Preset 1 keeps doorWoId while presets 2
     * to 4 clear it. Value 0 resets all type fields to defaults. No preset touches the timer,
     * shake or source settings, or selects PC_CODE.
     */
    private void applyPreset() {
        if (currentPreset == 1) {
            config.puzzleType = "GLYPH";
            config.solutionWord = "CARCHACROK";
            config.glyphKeywords = new ArrayList<>(List.of("CA", "RC", "HA", "CR", "OK"));
        } else if (currentPreset == 2) {
            config.puzzleType = "RETRIEVAL";
            config.retrievalItemId = "sand_key";
            config.retrievalRequiredCount = 3;
            config.doorWoId = "";
        } else if (currentPreset == 3) {
            config.puzzleType = "SIMON";
            config.simonLength = 5;
            config.simonSpeed = 800;
            config.doorWoId = "";
        } else if (currentPreset == 4) {
            config.puzzleType = "LIGHTS_OUT";
            config.gridSize = 3;
            config.lightsOutDifficulty = 5;
            config.doorWoId = "";
        } else {
            config.puzzleType = "RETRIEVAL";
            config.retrievalItemId = "";
            config.retrievalRequiredCount = 1;
            config.doorWoId = "";
            config.solutionWord = "";
            config.glyphKeywords = new ArrayList<>();
            config.simonLength = 5;
            config.simonSpeed = 800;
            config.gridSize = 3;
            config.lightsOutDifficulty = 5;
        }
    }

    /**
     * Must match the rightH value in the render method, or clicks on the source list would be
     * tested against a different height than the one drawn.
     */
    private int rightH() {
        return 135;
    }
}
