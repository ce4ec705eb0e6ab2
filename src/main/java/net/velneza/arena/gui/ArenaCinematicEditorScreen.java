/*
 * Client-side screen that edits a cinematic stored as JSON in an ArenaQuestStep's
 * completionCondition. The cinematic is an ordered list of frames, each with an image, timing,
 * subtitles, camera values and sound triggers. The constructor parses that JSON into a
 * CinematicConfig, which stays the working model; the text fields only mirror the selected frame.
 * Each action that changes the selection, the frame list or a scroll offset first calls
 * saveFieldsToCurrentFrame to copy typed text into the model, then reruns method_25426, which
 * rebuilds the widgets and ends in loadSelectedFrame to refill them. Saving validates with
 * StructureCinematicPolicy, writes the JSON back into the step, then either records an edit-mode
 * action or uploads the arena before returning to the parent; closing with changes that differ
 * from the last snapshot opens a confirmation screen instead.
 */
package net.velneza.arena.gui;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.LocalStructureAsset;
import net.velneza.arena.StructureCinematicPolicy;
import net.velneza.arena.StructureEditMode;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Works on its own model until saveConfig; the step's text changes only after validation passes.
 */
@Environment(EnvType.CLIENT)
public class ArenaCinematicEditorScreen extends class_437 {
    /**
     * Step whose completionCondition holds the cinematic JSON; read in the constructor and
     * overwritten only by saveConfig.
     */
    private final ArenaQuestStep step;
    /**
     * Arena that saveConfig uploads outside edit mode and that the sound library picker receives;
     * when it is null, saving skips the upload and closes at once.
     */
    private final ArenaDefinition arena;
    /**
     * Screen returned to after saving or closing, and drawn behind this one by method_25394 when
     * not null.
     */
    private final class_437 parent;
    /**
     * One shared Gson instance serializes the config for storage and for the unsaved-change
     * snapshot, and makes the deep copies used by Duplicate and Preview.
     */
    private static final Gson GSON = new Gson();
    
    /**
     * Panel size in pixels; every widget position is an offset from the panel's top-left corner,
     * and the panel is centered on the screen.
     */
    private static final int PANEL_W = 440;
    private static final int PANEL_H = 245;

    private static final int BG_COLOR = 0xF50D111E;
    private static final int BORDER_COLOR = 0xFF354E75;
    private static final int ACCENT_GOLD = 0xFFFFD700;
    private static final int TEXT_WHITE = 0xFFF2F2F2;

    // Configuration Data
    public static class CinematicConfig {
        /**
         * Gson fills these public fields by name; because the class has a no-argument constructor,
         * keys absent from the stored JSON keep the defaults written here.
         */
        public int version = 3;
        public boolean localAssetsOnly = true;
        public List<CinematicFrame> frames = new ArrayList<>();
    }

    /**
     * One image shown for duration seconds; fields without a text field on this screen keep their
     * loaded values and are written back unchanged by this screen.
     */
    public static class CinematicFrame {
        public String imagePath = "";
        public float duration = 5.0f;
        /**
         * Older single-language subtitle; the constructor moves a non-blank value into subtitleFr
         * when both localized subtitles are blank, leaving this empty.
         */
        public String subtitle = "";
        public String subtitleFr = "";
        public String subtitleEn = "";
        public float zoomStart = 1.0f;
        public float zoomEnd = 1.0f;
        public float panStartX = 0.0f;
        public float panStartY = 0.0f;
        public float panEndX = 0.0f;
        public float panEndY = 0.0f;
        public float shakeIntensity = 0.0f;
        public float alphaStart = 1.0f;
        public float alphaEnd = 1.0f;
        public float fadeInSeconds = 0.0f;
        public float fadeOutSeconds = 0.0f;
        public String maskEffect = "NONE";
        public float maskDurationSeconds = 1.5f;
        public String bgMusic = "";
        public float bgMusicVolume = 0.25f;
        public float bgMusicFadeOutSeconds = 0.0f;
        public boolean stopMusicAtEnd = false;
        public List<SoundTrigger> soundTriggers = new ArrayList<>();
    }

    /**
     * Sound played within a frame; this screen edits only timeOffset and soundPath, so volume and
     * pitch keep the value they were loaded or created with.
     */
    public static class SoundTrigger {
        public float timeOffset = 0.0f;
        public String soundPath = "";
        public float volume = 1.0f;
        public float pitch = 1.0f;
    }

    /**
     * Working model, changed in place by this screen and by the picker and effects screens it
     * opens, and written into the step only by saveConfig.
     */
    private CinematicConfig config;
    /**
     * JSON snapshot of config taken at open or after the last save; method_25419 compares against
     * it to decide whether unsaved changes exist.
     */
    private String initialJson;
    /**
     * First validation message from the last failed save or preview, drawn below the panel; an
     * empty or blank string means nothing is drawn.
     */
    private String validationError = "";
    /**
     * Set once a save has gone through, so the close path no longer asks about unsaved changes.
     */
    private boolean closingAfterSave = false;

    private int selectedFrameIndex = -1; // -1 means no frame selected

    private class_342 imageField;
    private class_342 durationField;
    private class_342 musicField;
    private class_342 subtitleFrField;
    private class_342 subtitleEnField;
    private class_342 zoomStartField;
    private class_342 zoomEndField;
    private class_342 panStartXField;
    private class_342 panStartYField;
    private class_342 panEndXField;
    private class_342 panEndYField;
    private class_342 shakeField;

    // Multiple sound triggers editor slots (up to 3 shown at a time)
    private int soundScrollOffset = 0;
    /**
     * Three reusable rows for sound triggers. Row i shows trigger soundScrollOffset + i of the
     * selected frame, so soundScrollOffset is the index of the trigger in the top row.
     */
    private final class_342[] soundPathFields = new class_342[3];
    private final class_342[] soundTimeFields = new class_342[3];
    private final class_4185[] soundDeleteButtons = new class_4185[3];
    private final class_4185[] soundPickerButtons = new class_4185[3];

    /**
     * Eight sidebar buttons; slot i shows frame frameScrollOffset + i, so with frameScrollOffset 3
     * the slots show frames 3 to 10, labelled 4 to 11.
     */
    private final class_4185[] frameSlotButtons = new class_4185[8];
    private int frameScrollOffset = 0;

    private class_4185 addFrameBtn;
    private class_4185 deleteFrameBtn;
    private class_4185 moveUpFrameBtn;
    private class_4185 moveDownFrameBtn;

    private class_4185 addSoundBtn;
    private class_4185 scrollUpSoundBtn;
    private class_4185 scrollDownSoundBtn;
    private class_4185 assetPickerBtn;
    private class_4185 effectsBtn;

    /**
     * Builds the working model from the step's stored JSON and takes the unsaved-change snapshot;
     * the widgets are created later, in method_25426.
     */
    public ArenaCinematicEditorScreen(ArenaQuestStep step, ArenaDefinition arena, class_437 parent) {
        super(class_2561.method_43470("Configuration Cinématique"));
        this.step = step;
        this.arena = arena;
        this.parent = parent;

        // A blank or missing condition, and any exception while parsing, fall back to an empty
        // config instead of stopping the screen from opening.
        CinematicConfig parsed = null;
        if (step.completionCondition != null && !step.completionCondition.isEmpty()) {
            try {
                parsed = GSON.fromJson(step.completionCondition, CinematicConfig.class);
            } catch (Exception ignored) {}
        }
        // A null result, either from a failed parse or from JSON that is just null, also yields a
        // fresh config with version 3 and no frames.
        if (parsed == null) {
            parsed = new CinematicConfig();
        }

        this.config = parsed;
        // Older documents are raised to version 3, so saving writes the current version number.
        if (this.config.version < 3) this.config.version = 3;
        // Migrates single-language subtitles: a frame with subtitle "Bonjour" and both localized
        // fields blank ends up with subtitleFr "Bonjour" and subtitle "". Frames that already have
        // either localized subtitle are left as they are.
        for (CinematicFrame frame : this.config.frames) {
            if ((frame.subtitleFr == null || frame.subtitleFr.isBlank())
                    && (frame.subtitleEn == null || frame.subtitleEn.isBlank())
                    && frame.subtitle != null
                    && !frame.subtitle.isBlank()) {
                frame.subtitleFr = frame.subtitle;
                frame.subtitle = "";
            }
        }
        // Snapshot taken after the version bump and subtitle move, so those automatic changes
        // alone do not make closing ask about unsaved edits.
        this.initialJson = GSON.toJson(this.config);
        // Starts on the first frame if there is one; otherwise -1 leaves the editor showing the
        // empty-state hint.
        if (!this.config.frames.isEmpty()) {
            this.selectedFrameIndex = 0;
        }
    }

    /**
     * Copies the text fields back into the selected frame. It must run before selectedFrameIndex
     * or soundScrollOffset changes; otherwise typed text is lost when loadSelectedFrame refills
     * the fields, or lands in the wrong frame or trigger.
     */
    private void saveFieldsToCurrentFrame() {
        // Does nothing when there is no valid selection, for example after the last frame was
        // deleted.
        if (selectedFrameIndex < 0 || selectedFrameIndex >= config.frames.size()) return;
        CinematicFrame frame = config.frames.get(selectedFrameIndex);

        // The fields stay null until method_25426 first runs, hence each check.
        if (imageField != null) {
            String requested = imageField.method_1882().trim();
            // An empty path clears the image. A non-empty path is stored only when
            // LocalStructureAsset.isSafe accepts it; otherwise the frame keeps its previous path,
            // and the rejected text is replaced on the next refill.
            if (requested.isEmpty() || LocalStructureAsset.isSafe(requested)) frame.imagePath = requested;
        }
        // Text that fails to parse, such as "5,5" or "", leaves the frame's previous value
        // unchanged rather than resetting it; each float field below behaves the same way.
        if (durationField != null) {
            try { frame.duration = Float.parseFloat(durationField.method_1882().trim()); } catch (NumberFormatException ignored) {}
        }
        if (musicField != null) frame.bgMusic = musicField.method_1882().trim();
        // Both subtitle fields are created together in method_25426, so checking one covers both.
        if (subtitleFrField != null) {
            frame.subtitleFr = subtitleFrField.method_1882().trim();
            frame.subtitleEn = subtitleEnField.method_1882().trim();
        }

        if (zoomStartField != null) {
            try { frame.zoomStart = Float.parseFloat(zoomStartField.method_1882().trim()); } catch (NumberFormatException ignored) {}
        }
        if (zoomEndField != null) {
            try { frame.zoomEnd = Float.parseFloat(zoomEndField.method_1882().trim()); } catch (NumberFormatException ignored) {}
        }
        if (panStartXField != null) {
            try { frame.panStartX = Float.parseFloat(panStartXField.method_1882().trim()); } catch (NumberFormatException ignored) {}
        }
        if (panStartYField != null) {
            try { frame.panStartY = Float.parseFloat(panStartYField.method_1882().trim()); } catch (NumberFormatException ignored) {}
        }
        if (panEndXField != null) {
            try { frame.panEndX = Float.parseFloat(panEndXField.method_1882().trim()); } catch (NumberFormatException ignored) {}
        }
        if (panEndYField != null) {
            try { frame.panEndY = Float.parseFloat(panEndYField.method_1882().trim()); } catch (NumberFormatException ignored) {}
        }
        if (shakeField != null) {
            try { frame.shakeIntensity = Float.parseFloat(shakeField.method_1882().trim()); } catch (NumberFormatException ignored) {}
        }

        // Save visible triggers
        for (int i = 0; i < 3; i++) {
            // Maps visible row i to trigger soundScrollOffset + i; rows past the end of the
            // trigger list hold no trigger and are skipped.
            int sIdx = soundScrollOffset + i;
            if (sIdx >= 0 && sIdx < frame.soundTriggers.size()) {
                SoundTrigger trg = frame.soundTriggers.get(sIdx);
                if (soundPathFields[i] != null) trg.soundPath = soundPathFields[i].method_1882().trim();
                if (soundTimeFields[i] != null) {
                    try { trg.timeOffset = Float.parseFloat(soundTimeFields[i].method_1882().trim()); } catch (NumberFormatException ignored) {}
                }
            }
        }
    }

    /**
     * Builds every widget for the current state and is called again after each structural change,
     * so the layout depends only on the screen size and the state fields above. It must end with
     * loadSelectedFrame, which reads the widgets created here.
     */
    @Override
    protected void method_25426() {
        this.method_37067();

        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        // Top-left corner of the centered panel. On an 854 x 480 screen, cx = 427 and cy = 240, so
        // px = 427 - 220 = 207 and py = 240 - 122 = 118, because 245 / 2 rounds down to 122.
        int px = cx - PANEL_W / 2;
        int py = cy - PANEL_H / 2;

        boolean isEn = LanguageUtil.isEnglish();

        // Frame slot buttons in sidebar
        for (int i = 0; i < 8; i++) {
            // Copied into a final local so each lambda captures its own slot number.
            final int slot = i;
            // Slots are 18 px apart. A click saves the current frame, selects the frame under the
            // slot and resets sound scrolling, since the new frame may have fewer triggers; slots
            // past the last frame are hidden and disabled by loadSelectedFrame, so they cannot be
            // clicked.
            frameSlotButtons[i] = this.method_37063(new ModernButton(px + 10, py + 30 + i * 18, 80, 16, class_2561.method_43470(""), b -> {
                saveFieldsToCurrentFrame();
                selectedFrameIndex = frameScrollOffset + slot;
                soundScrollOffset = 0;
                this.method_25426();
            }));
        }

        // Appends a frame with the defaults from CinematicFrame and selects it.
        addFrameBtn = this.method_37063(new ModernButton(px + 10, py + 178, 18, 16, class_2561.method_43470("+"), b -> {
            saveFieldsToCurrentFrame();
            CinematicFrame f = new CinematicFrame();
            config.frames.add(f);
            selectedFrameIndex = config.frames.size() - 1;
            soundScrollOffset = 0;
            this.method_25426();
        }));

        // Deleting does not save the fields first, since their text belongs to the frame being
        // removed. The selection keeps its index and moves back one when the last frame was
        // removed: deleting index 2 of 3 selects index 1, and deleting the only frame leaves -1.
        deleteFrameBtn = this.method_37063(new ModernButton(px + 30, py + 178, 18, 16, class_2561.method_43470("-"), b -> {
            if (selectedFrameIndex >= 0 && selectedFrameIndex < config.frames.size()) {
                config.frames.remove(selectedFrameIndex);
                if (config.frames.isEmpty()) {
                    selectedFrameIndex = -1;
                } else if (selectedFrameIndex >= config.frames.size()) {
                    selectedFrameIndex = config.frames.size() - 1;
                }
                soundScrollOffset = 0;
                this.method_25426();
            }
        }));

        // Moves the selected frame one place earlier and keeps it selected: with [A, B, C] and C
        // selected at index 2, removing and reinserting it gives [A, C, B] with index 1.
        moveUpFrameBtn = this.method_37063(new ModernButton(px + 50, py + 178, 18, 16, class_2561.method_43470("▲"), b -> {
            if (selectedFrameIndex > 0 && selectedFrameIndex < config.frames.size()) {
                saveFieldsToCurrentFrame();
                CinematicFrame f = config.frames.remove(selectedFrameIndex);
                selectedFrameIndex--;
                config.frames.add(selectedFrameIndex, f);
                this.method_25426();
            }
        }));

        // Mirror of the move-up action; the guard excludes the last frame, which has nowhere to
        // go.
        moveDownFrameBtn = this.method_37063(new ModernButton(px + 70, py + 178, 18, 16, class_2561.method_43470("▼"), b -> {
            if (selectedFrameIndex >= 0 && selectedFrameIndex < config.frames.size() - 1) {
                saveFieldsToCurrentFrame();
                CinematicFrame f = config.frames.remove(selectedFrameIndex);
                selectedFrameIndex++;
                config.frames.add(selectedFrameIndex, f);
                this.method_25426();
            }
        }));

        this.method_37063(new ModernButton(px + 10, py + 196 + 18, 78, 16, class_2561.method_43470(isEn ? "Duplicate" : "Dupliquer"), b -> {
            if (selectedFrameIndex >= 0 && selectedFrameIndex < config.frames.size()) {
                saveFieldsToCurrentFrame();
                // Deep copy made by a Gson round trip, so the duplicate gets its own soundTriggers
                // list and later edits to one frame do not show in the other; the copy is inserted
                // right after the original and selected.
                CinematicFrame copy = GSON.fromJson(GSON.toJson(config.frames.get(selectedFrameIndex)), CinematicFrame.class);
                config.frames.add(selectedFrameIndex + 1, copy);
                selectedFrameIndex++;
                this.method_25426();
            }
        }));

        // The arrows scroll the eight-slot sidebar one frame at a time. The right arrow stops once
        // the last frame is in the bottom slot; with 10 frames the offset tops out at 2.
        this.method_37063(new ModernButton(px + 10, py + 196, 38, 16, class_2561.method_43470("◄"), b -> {
            if (frameScrollOffset > 0) {
                saveFieldsToCurrentFrame();
                frameScrollOffset--;
                this.method_25426();
            }
        }));
        this.method_37063(new ModernButton(px + 52, py + 196, 38, 16, class_2561.method_43470("►"), b -> {
            if (frameScrollOffset + 8 < config.frames.size()) {
                saveFieldsToCurrentFrame();
                frameScrollOffset++;
                this.method_25426();
            }
        }));

        // Editor Fields (drawn manually in method_25394)
        imageField = new class_342(this.field_22793, px + 110, py + 30, 190, 18, class_2561.method_43470("Path/URL"));
        imageField.method_1880(256);
        this.method_25429(imageField);

        // Opens the local asset picker rooted at textures/cinematic. The fields are saved first so
        // no typed edits are lost, and the callback then writes the chosen reference straight into
        // the captured frame object rather than into the text field.
        this.assetPickerBtn = this.method_37063(new ModernButton(px + 302, py + 30, 16, 18, class_2561.method_43470("…"), b -> {
            if (selectedFrameIndex < 0 || selectedFrameIndex >= config.frames.size()) return;
            saveFieldsToCurrentFrame();
            CinematicFrame selected = config.frames.get(selectedFrameIndex);
            field_22787.method_1507(new StructureLocalAssetPickerScreen(this, "textures/cinematic", ref -> selected.imagePath = ref));
        }));

        durationField = new class_342(this.field_22793, px + 110, py + 62, 40, 18, class_2561.method_43470("Dur."));
        durationField.method_1880(5);
        this.method_25429(durationField);

        musicField = new class_342(this.field_22793, px + 155, py + 62, 145, 18, class_2561.method_43470("Musique"));
        musicField.method_1880(128);
        this.method_25429(musicField);

        subtitleFrField = new class_342(this.field_22793, px + 110, py + 94, 92, 18, class_2561.method_43470("Sous-titre FR"));
        subtitleFrField.method_1880(256);
        this.method_25429(subtitleFrField);
        subtitleEnField = new class_342(this.field_22793, px + 207, py + 94, 93, 18, class_2561.method_43470("Subtitle EN"));
        subtitleEnField.method_1880(256);
        this.method_25429(subtitleEnField);

        zoomStartField = new class_342(this.field_22793, px + 110, py + 126, 90, 18, class_2561.method_43470("Zoom Début"));
        zoomStartField.method_1880(8);
        this.method_25429(zoomStartField);

        zoomEndField = new class_342(this.field_22793, px + 210, py + 126, 90, 18, class_2561.method_43470("Zoom Fin"));
        zoomEndField.method_1880(8);
        this.method_25429(zoomEndField);

        panStartXField = new class_342(this.field_22793, px + 110, py + 158, 42, 18, class_2561.method_43470("Pan X Déb"));
        panStartXField.method_1880(8);
        this.method_25429(panStartXField);

        panStartYField = new class_342(this.field_22793, px + 157, py + 158, 42, 18, class_2561.method_43470("Pan Y Déb"));
        panStartYField.method_1880(8);
        this.method_25429(panStartYField);

        panEndXField = new class_342(this.field_22793, px + 210, py + 158, 42, 18, class_2561.method_43470("Pan X Fin"));
        panEndXField.method_1880(8);
        this.method_25429(panEndXField);

        panEndYField = new class_342(this.field_22793, px + 257, py + 158, 42, 18, class_2561.method_43470("Pan Y Fin"));
        panEndYField.method_1880(8);
        this.method_25429(panEndYField);

        shakeField = new class_342(this.field_22793, px + 110, py + 190, 190, 18, class_2561.method_43470("Secousse"));
        shakeField.method_1880(8);
        this.method_25429(shakeField);

        // Sound trigger slots setup
        for (int i = 0; i < 3; i++) {
            final int sSlot = i;
            // Each sound row sits 50 px below the previous one, holding, from left to right, the
            // time field, path field, picker button and delete button.
            soundTimeFields[i] = new class_342(this.field_22793, px + 320, py + 40 + i * 50, 30, 16, class_2561.method_43470("Tps"));
            soundTimeFields[i].method_1880(5);
            this.method_25429(soundTimeFields[i]);

            soundPathFields[i] = new class_342(this.field_22793, px + 355, py + 40 + i * 50, 49, 16, class_2561.method_43470("Son"));
            soundPathFields[i].method_1880(128);
            this.method_25429(soundPathFields[i]);

            // The trigger index is fixed when the picker opens, so the callback updates that same
            // trigger; the callback then rebuilds the screen so the new path appears in the field.
            soundPickerButtons[i] = this.method_37063(new ModernButton(px + 405, py + 40 + i * 50, 16, 16, class_2561.method_43470("…"), b -> {
                if (selectedFrameIndex < 0 || selectedFrameIndex >= config.frames.size()) return;
                saveFieldsToCurrentFrame();
                int index = soundScrollOffset + sSlot;
                CinematicFrame frame = config.frames.get(selectedFrameIndex);
                if (index < 0 || index >= frame.soundTriggers.size()) return;
                field_22787.method_1507(new ArenaSoundLibraryScreen(this, arena, id -> {
                    frame.soundTriggers.get(index).soundPath = id;
                    this.method_25426();
                }));
            }));

            // After a trigger is removed, scrolling moves back one row when the window would run
            // past the end and is not already at the top. With 5 triggers at offset 2, deleting
            // one leaves 4; since 2 + 3 > 4, the offset moves to 1, showing triggers 1 to 3.
            soundDeleteButtons[i] = this.method_37063(new ModernButton(px + 422, py + 40 + i * 50, 16, 16, class_2561.method_43470("x"), b -> {
                if (selectedFrameIndex >= 0 && selectedFrameIndex < config.frames.size()) {
                    saveFieldsToCurrentFrame();
                    CinematicFrame frame = config.frames.get(selectedFrameIndex);
                    int sIdx = soundScrollOffset + sSlot;
                    if (sIdx >= 0 && sIdx < frame.soundTriggers.size()) {
                        frame.soundTriggers.remove(sIdx);
                        if (soundScrollOffset > 0 && soundScrollOffset + 3 > frame.soundTriggers.size()) {
                            soundScrollOffset--;
                        }
                        this.method_25426();
                    }
                }
            }));
        }

        this.addSoundBtn = this.method_37063(new ModernButton(px + 364, py + 185, 74, 16, class_2561.method_43470("+ Son"), b -> {
            if (selectedFrameIndex >= 0 && selectedFrameIndex < config.frames.size()) {
                saveFieldsToCurrentFrame();
                CinematicFrame frame = config.frames.get(selectedFrameIndex);
                SoundTrigger st = new SoundTrigger();
                frame.soundTriggers.add(st);
                // Scrolls so the new trigger sits in the bottom row: after the fourth trigger is
                // added the offset becomes 1, showing triggers 1 to 3; with three or fewer
                // triggers it stays 0.
                soundScrollOffset = Math.max(0, frame.soundTriggers.size() - 3);
                this.method_25426();
            }
        }));

        this.scrollUpSoundBtn = this.method_37063(new ModernButton(px + 320, py + 185, 20, 16, class_2561.method_43470("▲"), b -> {
            if (soundScrollOffset > 0) {
                saveFieldsToCurrentFrame();
                soundScrollOffset--;
                this.method_25426();
            }
        }));
        // Scrolls down only while a trigger lies below the bottom row, that is while
        // soundScrollOffset + 3 is less than the trigger count.
        this.scrollDownSoundBtn = this.method_37063(new ModernButton(px + 342, py + 185, 20, 16, class_2561.method_43470("▼"), b -> {
            if (selectedFrameIndex >= 0 && selectedFrameIndex < config.frames.size()) {
                CinematicFrame frame = config.frames.get(selectedFrameIndex);
                if (soundScrollOffset + 3 < frame.soundTriggers.size()) {
                    saveFieldsToCurrentFrame();
                    soundScrollOffset++;
                    this.method_25426();
                }
            }
        }));

        // Passes the live frame object, not a copy, so changes made in that screen go straight
        // into config and are seen by the unsaved-change check.
        this.effectsBtn = this.method_37063(new ModernButton(px + 320, py + 203, 118, 16, class_2561.method_43470(isEn ? "Advanced effects" : "Effets avancés"), b -> {
            if (selectedFrameIndex < 0 || selectedFrameIndex >= config.frames.size()) return;
            saveFieldsToCurrentFrame();
            field_22787.method_1507(new ArenaCinematicFrameEffectsScreen(this, config.frames.get(selectedFrameIndex)));
        }));

        // Panel Action buttons at the bottom (Cancel, Preview and Save)
        this.method_37063(new ModernButton(cx - 105, py + PANEL_H - 23, 65, 18, class_2561.method_43470(isEn ? "Cancel" : "Annuler"), b -> {
            // Cancel goes through method_25419, so unsaved changes still bring up the confirmation
            // screen.
            this.method_25419();
        }));

        // The three bottom buttons sit side by side from cx - 105 to cx + 105, with 5 px gaps
        // between them.
        this.method_37063(new ModernButton(cx - 35, py + PANEL_H - 23, 65, 18, class_2561.method_43470(isEn ? "Preview" : "Aperçu"), b -> this.preview()));

        this.method_37063(new ModernButton(cx + 35, py + PANEL_H - 23, 70, 18, class_2561.method_43470(isEn ? "Save" : "Sauvegarder"), b -> {
            saveConfig();
        }));

        // Must run after every widget above exists, because it sets their text, labels and flags.
        loadSelectedFrame();
    }

    /**
     * Pushes the model into the widgets: sidebar labels, field contents, and which controls are
     * shown or enabled for the current selection and scroll offsets.
     */
    private void loadSelectedFrame() {
        boolean valid = (selectedFrameIndex >= 0 && selectedFrameIndex < config.frames.size());

        // Populate Side Frame Slots list
        for (int i = 0; i < 8; i++) {
            int idx = frameScrollOffset + i;
            if (idx < config.frames.size()) {
                CinematicFrame f = config.frames.get(idx);
                String label = (idx + 1) + ". ";
                if (f.imagePath != null && !f.imagePath.trim().isEmpty()) {
                    // The label is the 1-based number plus the last path segment, cut to 6
                    // characters plus ".." when longer than 8. A frame at index 2 with
                    // textures/cinematic/intro_castle.png gives "3. intro_.."; a path without a
                    // slash is used whole, and an empty path shows "?".
                    String part = f.imagePath.substring(f.imagePath.lastIndexOf('/') + 1);
                    if (part.length() > 8) {
                        label += part.substring(0, 6) + "..";
                    } else {
                        label += part;
                    }
                } else {
                    label += "?";
                }
                frameSlotButtons[i].method_25355(class_2561.method_43470(label));
                frameSlotButtons[i].field_22764 = true;
                frameSlotButtons[i].field_22763 = true;
            } else {
                frameSlotButtons[i].field_22764 = false;
                frameSlotButtons[i].field_22763 = false;
            }
        }

        // Text fields are shown only for a valid selection; method_25394 also skips drawing them
        // otherwise.
        imageField.field_22764 = valid;
        durationField.field_22764 = valid;
        musicField.field_22764 = valid;
        subtitleFrField.field_22764 = valid;
        subtitleEnField.field_22764 = valid;
        zoomStartField.field_22764 = valid;
        zoomEndField.field_22764 = valid;
        panStartXField.field_22764 = valid;
        panStartYField.field_22764 = valid;
        panEndXField.field_22764 = valid;
        panEndYField.field_22764 = valid;
        shakeField.field_22764 = valid;
        assetPickerBtn.field_22764 = valid;
        effectsBtn.field_22764 = valid;

        if (valid) {
            CinematicFrame frame = config.frames.get(selectedFrameIndex);
            imageField.method_1852(frame.imagePath != null ? frame.imagePath : "");
            durationField.method_1852(String.valueOf(frame.duration));
            musicField.method_1852(frame.bgMusic != null ? frame.bgMusic : "");
            subtitleFrField.method_1852(frame.subtitleFr != null ? frame.subtitleFr : "");
            subtitleEnField.method_1852(frame.subtitleEn != null ? frame.subtitleEn : "");
            zoomStartField.method_1852(String.valueOf(frame.zoomStart));
            zoomEndField.method_1852(String.valueOf(frame.zoomEnd));
            panStartXField.method_1852(String.valueOf(frame.panStartX));
            panStartYField.method_1852(String.valueOf(frame.panStartY));
            panEndXField.method_1852(String.valueOf(frame.panEndX));
            panEndYField.method_1852(String.valueOf(frame.panEndY));
            shakeField.method_1852(String.valueOf(frame.shakeIntensity));

            // Sound rows beyond the trigger count are hidden along with their buttons, so a frame
            // with one trigger shows one row.
            for (int i = 0; i < 3; i++) {
                int sIdx = soundScrollOffset + i;
                if (sIdx < frame.soundTriggers.size()) {
                    SoundTrigger trg = frame.soundTriggers.get(sIdx);
                    soundTimeFields[i].method_1852(String.valueOf(trg.timeOffset));
                    soundPathFields[i].method_1852(trg.soundPath != null ? trg.soundPath : "");
                    soundTimeFields[i].field_22764 = true;
                    soundPathFields[i].field_22764 = true;
                    soundDeleteButtons[i].field_22764 = true;
                    soundPickerButtons[i].field_22764 = true;
                } else {
                    soundTimeFields[i].field_22764 = false;
                    soundPathFields[i].field_22764 = false;
                    soundDeleteButtons[i].field_22764 = false;
                    soundPickerButtons[i].field_22764 = false;
                }
            }

            // The scroll arrows are enabled only when there is something to scroll to, matching
            // the guards in their click handlers.
            addSoundBtn.field_22763 = true;
            scrollUpSoundBtn.field_22763 = soundScrollOffset > 0;
            scrollDownSoundBtn.field_22763 = soundScrollOffset + 3 < frame.soundTriggers.size();
        } else {
            // Hide sound trigger slots and disable sound controls
            for (int i = 0; i < 3; i++) {
                soundTimeFields[i].field_22764 = false;
                soundPathFields[i].field_22764 = false;
                soundDeleteButtons[i].field_22764 = false;
                soundPickerButtons[i].field_22764 = false;
            }
            addSoundBtn.field_22763 = false;
            scrollUpSoundBtn.field_22763 = false;
            scrollDownSoundBtn.field_22763 = false;
        }

        // Move up needs an earlier frame and move down a later one; with no selection (-1), both
        // stay disabled.
        deleteFrameBtn.field_22763 = valid;
        moveUpFrameBtn.field_22763 = selectedFrameIndex > 0;
        moveDownFrameBtn.field_22763 = selectedFrameIndex >= 0 && selectedFrameIndex < config.frames.size() - 1;
    }

    /**
     * Validates and stores the config; on a validation error only the first message is kept and
     * the screen stays open.
     */
    private void saveConfig() {
        saveFieldsToCurrentFrame();
        // Forces the current version number into the saved JSON.
        this.config.version = 3;
        List<String> errors = StructureCinematicPolicy.validate(this.config, false);
        if (!errors.isEmpty()) {
            this.validationError = errors.get(0);
            return;
        }
        // The edit-mode checkpoint is taken before the step's condition is overwritten.
        if (StructureEditMode.isActive()) StructureEditMode.checkpoint();
        step.completionCondition = GSON.toJson(config);
        step.invalidateParsedConfiguration();

        // In edit mode the change is only recorded in the edit session: it is marked dirty and
        // logged under the step label, or its id when the label is null. The screen then returns
        // to the parent without calling saveArena.
        if (StructureEditMode.isActive()) {
            StructureEditMode.markDefinitionDirty();
            StructureEditMode.noteAction("Cinématique V3 · " + (step.label == null ? step.getStepIdStr() : step.label));
            initialJson = GSON.toJson(this.config);
            closingAfterSave = true;
            field_22787.method_1507(parent);
            return;
        }
        // Outside edit mode with an arena, the save is asynchronous. The step already holds the
        // new JSON, the screen closes only when saveArena reports success, and on failure a chat
        // message is shown while the editor stays open.
        if (arena != null) {
            class_310 mc = class_310.method_1551();
            mc.field_1724.method_7353(class_2561.method_43470("§e⌛ Sauvegarde de la cinématique..."), false);
            VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(success -> {
                // The result is handed to the client thread through execute before chat or screens
                // are touched.
                mc.execute(() -> {
                    if (success) {
                        mc.field_1724.method_7353(class_2561.method_43470("§a✓ Cinématique sauvegardée avec succès !"), false);
                        initialJson = GSON.toJson(this.config);
                        closingAfterSave = true;
                        field_22787.method_1507(parent);
                    } else {
                        mc.field_1724.method_7353(class_2561.method_43470("§c✕ Erreur lors de la sauvegarde."), false);
                    }
                });
            });
        } else {
            // With no arena to upload, the step change is kept and the screen closes at once.
            initialJson = GSON.toJson(this.config);
            closingAfterSave = true;
            field_22787.method_1507(parent);
        }
    }

    /**
     * Validates like saveConfig, then opens the preview on a deep copy so playback cannot change
     * the edited config; this screen is passed as the one to return to.
     */
    private void preview() {
        saveFieldsToCurrentFrame();
        List<String> errors = StructureCinematicPolicy.validate(this.config, false);
        if (!errors.isEmpty()) {
            this.validationError = errors.get(0);
            return;
        }
        this.validationError = "";
        CinematicConfig preview = GSON.fromJson(GSON.toJson(this.config), CinematicConfig.class);
        field_22787.method_1507(ArenaCustomCinematicScreen.preview(preview, this));
    }

    /**
     * Draws the parent and an overlay, the panel, the labels and the hand-drawn text fields, then
     * the registered buttons, then any validation error.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        if (parent != null) {
            // The parent is drawn with the mouse at (-1000, -1000) so none of its widgets react as
            // hovered behind the overlay.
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
        // Draw Frames list title
        ctx.method_51433(this.field_22793, isEn ? "FRAMES" : "CADRES", px + 10, py + 15, ACCENT_GOLD, true);

        // Each label sits 9 px above its field; the field rows are at py + 30, 62, 94, 126, 158
        // and 190.
        boolean valid = (selectedFrameIndex >= 0 && selectedFrameIndex < config.frames.size());
        if (valid) {
            ctx.method_51433(this.field_22793, (isEn ? "FRAME #" : "CADRE #") + (selectedFrameIndex + 1), px + 110, py + 10, ACCENT_GOLD, true);
            ctx.method_51433(this.field_22793, isEn ? "SOUNDS" : "SONS", px + 320, py + 15, ACCENT_GOLD, true);

            // Labels
            ctx.method_51433(this.field_22793, isEn ? "Packaged image:" : "Image locale intégrée :", px + 110, py + 21, TEXT_WHITE, false);
            ctx.method_51433(this.field_22793, isEn ? "Dur. (s):" : "Durée (s) :", px + 110, py + 53, TEXT_WHITE, false);
            ctx.method_51433(this.field_22793, isEn ? "BGM / Music:" : "Musique de fond :", px + 155, py + 53, TEXT_WHITE, false);
            ctx.method_51433(this.field_22793, isEn ? "Subtitles (supports translate):" : "Sous-titres (traduction) :", px + 110, py + 85, TEXT_WHITE, false);

            ctx.method_51433(this.field_22793, isEn ? "Zoom Start / End:" : "Zoom Début / Fin :", px + 110, py + 117, TEXT_WHITE, false);
            ctx.method_51433(this.field_22793, isEn ? "Pan Start X/Y & End X/Y:" : "Pan Début X/Y & Fin X/Y :", px + 110, py + 149, TEXT_WHITE, false);
            ctx.method_51433(this.field_22793, isEn ? "Camera Shake Intensity:" : "Intensité secousse caméra :", px + 110, py + 181, TEXT_WHITE, false);

            // Draw editor widgets
            imageField.method_25394(ctx, mx, my, delta);
            durationField.method_25394(ctx, mx, my, delta);
            musicField.method_25394(ctx, mx, my, delta);
            subtitleFrField.method_25394(ctx, mx, my, delta);
            subtitleEnField.method_25394(ctx, mx, my, delta);
            zoomStartField.method_25394(ctx, mx, my, delta);
            zoomEndField.method_25394(ctx, mx, my, delta);
            panStartXField.method_25394(ctx, mx, my, delta);
            panStartYField.method_25394(ctx, mx, my, delta);
            panEndXField.method_25394(ctx, mx, my, delta);
            panEndYField.method_25394(ctx, mx, my, delta);
            shakeField.method_25394(ctx, mx, my, delta);

            // Only rows that hold a trigger get labels and fields, matching the visibility set in
            // loadSelectedFrame.
            for (int i = 0; i < 3; i++) {
                int sIdx = soundScrollOffset + i;
                if (sIdx < config.frames.get(selectedFrameIndex).soundTriggers.size()) {
                    ctx.method_51433(this.field_22793, isEn ? "Time:" : "Tps :", px + 320, py + 31 + i * 50, TEXT_WHITE, false);
                    ctx.method_51433(this.field_22793, isEn ? "Sound:" : "Son :", px + 355, py + 31 + i * 50, TEXT_WHITE, false);
                    soundTimeFields[i].method_25394(ctx, mx, my, delta);
                    soundPathFields[i].method_25394(ctx, mx, my, delta);
                }
            }
        } else {
            // Empty-state hint, centered over the editor area, which starts at px + 110.
            ctx.method_25300(this.field_22793, isEn ? "Create a frame to start" : "Créez un cadre pour commencer", px + 110 + 150, py + PANEL_H / 2 - 10, TEXT_WHITE);
        }

        // Highlight selected slot button in side list
        for (int i = 0; i < 8; i++) {
            // Draws a 1 px frame around the selected slot button (80 x 16 at bx, by) as four thin
            // rectangles; nothing is drawn when the selected frame is scrolled out of the eight
            // visible slots.
            int idx = frameScrollOffset + i;
            if (idx == selectedFrameIndex && idx < config.frames.size()) {
                int bx = px + 10;
                int by = py + 30 + i * 18;
                ctx.method_25294(bx - 1, by - 1, bx + 81, by, 0xFFFFB830);
                ctx.method_25294(bx - 1, by + 16, bx + 81, by + 17, 0xFFFFB830);
                ctx.method_25294(bx - 1, by, bx, by + 16, 0xFFFFB830);
                ctx.method_25294(bx + 80, by, bx + 81, by + 16, 0xFFFFB830);
            }
        }

        // The buttons are drawn by this superclass call, after the panel, so they appear on top of
        // it.
        super.method_25394(ctx, mx, my, delta);
        if (!validationError.isBlank()) {
            // The §c prefix colors the message red; the message is limited to a 420 px width and
            // centered 5 px below the panel.
            ctx.method_25300(this.field_22793, "§c" + this.field_22793.method_27523(validationError, 420), this.field_22789 / 2, py + PANEL_H + 5, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * Offers each key press to the text fields in a fixed order, stopping at the first one that
     * handles it, and otherwise falls back to the screen's default handling.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (imageField != null && imageField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (durationField != null && durationField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (musicField != null && musicField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (subtitleFrField != null && subtitleFrField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (subtitleEnField != null && subtitleEnField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (zoomStartField != null && zoomStartField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (zoomEndField != null && zoomEndField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (panStartXField != null && panStartXField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (panStartYField != null && panStartYField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (panEndXField != null && panEndXField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (panEndYField != null && panEndYField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (shakeField != null && shakeField.method_25404(keyCode, scanCode, modifiers)) return true;

        for (int i = 0; i < 3; i++) {
            if (soundTimeFields[i] != null && soundTimeFields[i].method_25404(keyCode, scanCode, modifiers)) return true;
            if (soundPathFields[i] != null && soundPathFields[i].method_25404(keyCode, scanCode, modifiers)) return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Same routing as method_25404, applied to typed characters.
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (imageField != null && imageField.method_25400(chr, modifiers)) return true;
        if (durationField != null && durationField.method_25400(chr, modifiers)) return true;
        if (musicField != null && musicField.method_25400(chr, modifiers)) return true;
        if (subtitleFrField != null && subtitleFrField.method_25400(chr, modifiers)) return true;
        if (subtitleEnField != null && subtitleEnField.method_25400(chr, modifiers)) return true;
        if (zoomStartField != null && zoomStartField.method_25400(chr, modifiers)) return true;
        if (zoomEndField != null && zoomEndField.method_25400(chr, modifiers)) return true;
        if (panStartXField != null && panStartXField.method_25400(chr, modifiers)) return true;
        if (panStartYField != null && panStartYField.method_25400(chr, modifiers)) return true;
        if (panEndXField != null && panEndXField.method_25400(chr, modifiers)) return true;
        if (panEndYField != null && panEndYField.method_25400(chr, modifiers)) return true;
        if (shakeField != null && shakeField.method_25400(chr, modifiers)) return true;

        for (int i = 0; i < 3; i++) {
            if (soundTimeFields[i] != null && soundTimeFields[i].method_25400(chr, modifiers)) return true;
            if (soundPathFields[i] != null && soundPathFields[i].method_25400(chr, modifiers)) return true;
        }
        return super.method_25400(chr, modifiers);
    }

    /**
     * Closing first copies field text into the model, so edits typed but not yet applied count
     * toward the change check.
     */
    @Override
    public void method_25419() {
        saveFieldsToCurrentFrame();
        // Compares the serialized JSON with the snapshot. On a difference it opens the
        // confirmation screen, passing this screen, the parent, saveConfig and an empty action,
        // and stays open.
        if (!closingAfterSave && !GSON.toJson(config).equals(initialJson)) {
            class_310.method_1551().method_1507(new StructureUnsavedConfirmScreen(this, parent,
                    this::saveConfig, () -> {}));
            return;
        }
        // Reached when nothing changed or a save already went through; returns straight to the
        // parent.
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Background is drawn in method_25394
    }

    /**
     * Local subclass that only forwards to ArenaModernButton's constructor, giving the buttons
     * above a short name.
     */
    private static class ModernButton extends ArenaModernButton {
        protected ModernButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 a) {
            super(x, y, w, h, label, a);
        }
    }
}
