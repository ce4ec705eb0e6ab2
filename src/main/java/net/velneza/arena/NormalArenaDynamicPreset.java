/*
 * Builds a ready-made, Normal-type arena quest graph as a fixed chain of seven steps, plus the
 * intro cinematic that its first step carries. create makes each step through step(), spaces the
 * steps 165 units apart on x, numbers them in sequence from startOrder, and chains each step to
 * the next with link(). The cinematic step's completion condition is the Gson JSON of the config
 * that cinematic() returns, so the frame list is stored inside the step. applyArenaDefaults works
 * on an ArenaDefinition separately and is not called by create.
 */
package net.velneza.arena;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.velneza.arena.gui.ArenaCinematicEditorScreen;

public final class NormalArenaDynamicPreset {

    private NormalArenaDynamicPreset() {}

    /**
     * Uses the default intro dialogue id, so the fourth step's completion condition is always
     * "arena_normal_intro_dialogue".
     */
    public static List<ArenaQuestStep> create(double startX, int startOrder) {
        return create(startX, startOrder, "arena_normal_intro_dialogue");
    }

    /**
     * Worked example: startX 0 and startOrder 10 put the steps at x 0, 165, 330, 495, 660, 825 and
     * 990, with orders 10 to 16. The y values of 100, 70 and 130 offset steps vertically without
     * changing order. The returned list holds the steps in chain order.
     */
    public static List<ArenaQuestStep> create(double startX, int startOrder, String introDialogueId) {
        List<ArenaQuestStep> steps = new ArrayList<>();
        double x = startX;

        ArenaQuestStep cinematic = step("CINEMATIC",
                "Cinématique d’introduction / Opening cinematic", x, 100, startOrder);
        // Serializes a fresh config on each call, so every generated cinematic step holds its own
        // copy of the frame list.
        cinematic.completionCondition = new Gson().toJson(cinematic());
        steps.add(cinematic);
        x += 165;

        ArenaQuestStep title = step("TRIGGER",
                "Titre de l’Arène Normale / Normal Gym title", x, 100, startOrder + 1);
        // The title and music conditions are fixed strings stored unchanged.
        title.completionCondition = "trigger:title:immediate:Arène Normale / Normal Gym|dark_green|Début de l'épreuve / Start of the trial";
        link(cinematic, title);
        steps.add(title);
        x += 165;

        ArenaQuestStep music = step("TRIGGER",
                "OST de l’Arène Normale / Normal Gym OST", x, 100, startOrder + 2);
        music.completionCondition = "trigger:music:immediate:velneza:arena_normal_ost|0.25|LOOP";
        link(title, music);
        steps.add(music);
        x += 165;

        ArenaQuestStep dialogue = step("DIALOGUE",
                "Dialogue d’accueil / Welcome dialogue", x, 70, startOrder + 3);
        // For a dialogue step the condition is the dialogue id itself, not a structured trigger
        // string.
        dialogue.completionCondition = introDialogueId;
        link(music, dialogue);
        steps.add(dialogue);
        x += 165;

        ArenaQuestStep trial = step("WORLD_INTERACT",
                "Épreuve de l’Arène Normale / Normal Gym trial", x, 130, startOrder + 4);
        link(dialogue, trial);
        steps.add(trial);
        x += 165;

        ArenaQuestStep trainer = step("TRAINER_BATTLE",
                "Dresseur de l’Arène Normale / Normal Gym Trainer", x, 70, startOrder + 5);
        link(trial, trainer);
        steps.add(trainer);
        x += 165;

        ArenaQuestStep finalStep = step("FINAL_BATTLE",
                "Affronter le Champion Normal / Challenge the Normal Champion", x, 100, startOrder + 6);
        link(trainer, finalStep);
        steps.add(finalStep);

        return steps;
    }

    /**
     * Overwrites runtimeEngine and pokemonType on every call, but sets finalBattleMode to PVP only
     * when it is null or blank, so an explicit mode survives.
     */
    public static void applyArenaDefaults(ArenaDefinition arena) {
        arena.runtimeEngine = "DYNAMIC_WITH_LEGACY_FALLBACK";
        arena.pokemonType = "Normal";
        if (arena.finalBattleMode == null || arena.finalBattleMode.isBlank()) arena.finalBattleMode = "PVP";
    }

    /**
     * Frames are added in playback-list order: images 1, 2 and 3, a frame with no image, then
     * images 4, 5, 6 and 6 again. Their durations sum to 21.3 seconds. Frame 3 stops the first
     * music track at its end, and frame 4 starts a second one.
     */
    public static ArenaCinematicEditorScreen.CinematicConfig cinematic() {
        ArenaCinematicEditorScreen.CinematicConfig cfg =
                new ArenaCinematicEditorScreen.CinematicConfig();

        cfg.frames.add(frame(1, 2.9f, f -> {
            f.zoomEnd = 1.3f;
            f.fadeInSeconds = 1.5f;
            f.subtitleFr = "« Je te rendrai ta mémoire... si tu nous aides. »";
            f.subtitleEn = "« I will give you back your memory... if you help us. »";
            f.bgMusic = "velneza:normal_cin_bg_1";
            f.bgMusicVolume = 0.25f;
        }));

        cfg.frames.add(frame(2, 3.2f, f -> {
            f.zoomEnd = 1.3f;
            f.subtitleFr = "« Je te rendrai ta mémoire... si tu nous aides. »";
            f.subtitleEn = "« I will give you back your memory... if you help us. »";
        }));

        cfg.frames.add(frame(3, 3.2f, f -> {
            f.shakeIntensity = 0.5f;
            f.subtitleFr = "« La corruption devient trop forte. Arrête-moi... »";
            f.subtitleEn = "« The corruption is becoming too strong. Stop me... »";
            f.bgMusicFadeOutSeconds = 1.0f;
            f.stopMusicAtEnd = true;
            ArenaCinematicEditorScreen.SoundTrigger sound =
                    new ArenaCinematicEditorScreen.SoundTrigger();
            sound.soundPath = "velneza:normal_cin_impact";
            f.soundTriggers.add(sound);
        }));

        // Built directly rather than through frame(), so it gets none of the numbered texture path
        // and only a 2-second duration.
        ArenaCinematicEditorScreen.CinematicFrame black =
                new ArenaCinematicEditorScreen.CinematicFrame();
        black.duration = 2.0f;
        black.imagePath = "";
        cfg.frames.add(black);

        cfg.frames.add(frame(4, 3.0f, f -> {
            f.fadeInSeconds = 1.0f;
            f.maskEffect = "EYES_OPEN";
            f.maskDurationSeconds = 1.5f;
            f.subtitleFr = "« Tu te réveilles seul... dans un monde sans souvenirs. »";
            f.subtitleEn = "« You wake up alone... in a world without memories. »";
            f.bgMusic = "velneza:normal_arena_cinematic";
            f.bgMusicVolume = 0.1f;
        }));

        cfg.frames.add(frame(5, 3.0f, f -> {
            f.zoomEnd = 1.3f;
            f.subtitleFr = "« Tes outils sont de pierre. Le lien est rompu. »";
            f.subtitleEn = "« Your tools are made of stone. The bond is broken. »";
        }));

        cfg.frames.add(frame(6, 2.0f, f -> f.zoomEnd = 1.3f));
        // Image 6 appears twice: the first copy zooms to 1.3, and the second starts at 1.3 and
        // holds there while the picture and music fade out over 2 seconds.
        cfg.frames.add(frame(6, 2.0f, f -> {
            f.zoomStart = 1.3f;
            f.zoomEnd = 1.3f;
            f.fadeOutSeconds = 2.0f;
            f.bgMusicFadeOutSeconds = 2.0f;
            f.stopMusicAtEnd = true;
        }));

        return cfg;
    }

    /**
     * Sets the image path and duration before running customize, so a customizer can still
     * override either one.
     */
    private static ArenaCinematicEditorScreen.CinematicFrame frame(int image, float duration,
                                                                   Consumer<ArenaCinematicEditorScreen.CinematicFrame> customize) {
        ArenaCinematicEditorScreen.CinematicFrame frame =
                new ArenaCinematicEditorScreen.CinematicFrame();
        frame.imagePath = "asset:velneza:textures/cinematic/normal/normal_cin_" + image + ".png";
        frame.duration = duration;
        customize.accept(frame);
        return frame;
    }

    private static ArenaQuestStep step(String type, String label, double x, double y, int order) {
        ArenaQuestStep step = new ArenaQuestStep();
        // A fresh random id per step means two create calls never share step ids, and link()
        // relies on the id already being set.
        step.stepId = UUID.randomUUID();
        step.type = type;
        step.label = label;
        step.x = x;
        step.y = y;
        step.order = order;
        return step;
    }

    /**
     * Appends rather than replaces, so calling link twice on the same pair would list the target
     * twice.
     */
    private static void link(ArenaQuestStep from, ArenaQuestStep to) {
        from.nextNodeIds.add(to.getStepIdStr());
    }
}
