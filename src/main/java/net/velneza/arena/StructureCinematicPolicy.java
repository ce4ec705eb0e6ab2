/*
 * Checks a cinematic configuration and returns a list of French error messages. An empty list
 * means the configuration is valid. Each frame is checked on its own, and every failing check adds
 * its own message prefixed with the frame's 1-based number. The frame durations that pass their
 * range check are added up against a 10-minute cap. Subtitle pairing is checked only when
 * publishing is true.
 */
package net.velneza.arena;

import java.util.ArrayList;
import java.util.List;

import net.velneza.arena.gui.ArenaCinematicEditorScreen;

/** Validation rules for cinematic configurations. */
public final class StructureCinematicPolicy {
    private StructureCinematicPolicy() {}

    public static List<String> validate(ArenaCinematicEditorScreen.CinematicConfig config, boolean publishing) {
        List<String> errors = new ArrayList<>();
        // A missing, empty or oversized frame list ends the check at once, with this single
        // message. No per-frame errors are reported in that case.
        if (config == null || config.frames == null || config.frames.isEmpty() || config.frames.size() > 64) {
            errors.add("1 à 64 frames requises");
            return errors;
        }
        double total = 0.0;
        for (int index = 0; index < config.frames.size(); index++) {
            ArenaCinematicEditorScreen.CinematicFrame f = config.frames.get(index);
            String p = "Frame " + (index + 1) + " : ";
            // A duration outside the allowed range is left out of the total. For frames of 3 s,
            // 500 s and 200 s, the total is 203 and the 500 s frame gets its own error.
            if (!finite(f.duration, .1, 120)) errors.add(p + "durée 0,1–120 s");
            else total += f.duration;
            if (f.imagePath != null && !f.imagePath.isBlank() && !LocalStructureAsset.isSafeCinematic(f.imagePath))
                errors.add(p + "image locale invalide");
            if (!finite(f.zoomStart, .1, 8) || !finite(f.zoomEnd, .1, 8)) errors.add(p + "zoom 0,1–8");
            if (!finite(f.panStartX, -4, 4) || !finite(f.panStartY, -4, 4)
                    || !finite(f.panEndX, -4, 4) || !finite(f.panEndY, -4, 4))
                errors.add(p + "panoramique -4–4");
            if (!finite(f.shakeIntensity, 0, 5)) errors.add(p + "secousse 0–5");
            if (!finite(f.alphaStart, 0, 1) || !finite(f.alphaEnd, 0, 1)) errors.add(p + "opacité 0–1");
            // Fades are bounded by this frame's own duration. With a duration of 3 and
            // fadeInSeconds of 4, the check fails. If the duration is NaN, every fade bound fails
            // as well.
            if (!finite(f.fadeInSeconds, 0, f.duration) || !finite(f.fadeOutSeconds, 0, f.duration)
                    || !finite(f.bgMusicFadeOutSeconds, 0, f.duration))
                errors.add(p + "fondu supérieur à la durée");
            // A null or blank value, or "stop" in any case, skips the music path check.
            if (f.bgMusic != null && !f.bgMusic.isBlank() && !"stop".equalsIgnoreCase(f.bgMusic)
                    && !safeSound(f.bgMusic)) errors.add(p + "musique locale invalide");
            List<ArenaCinematicEditorScreen.SoundTrigger> sounds = f.soundTriggers == null ? List.of() : f.soundTriggers;
            // More than 16 triggers adds one message, but each trigger is still checked below.
            if (sounds.size() > 16) errors.add(p + "16 sons maximum");
            for (var s : sounds) {
                if (!safeSound(s.soundPath) || !finite(s.timeOffset, 0, f.duration)
                        || !finite(s.volume, 0, 1) || !finite(s.pitch, .25, 4))
                    errors.add(p + "son ou offset invalide");
            }
            // Subtitles are only enforced when publishing.
            if (publishing) {
                // FR and EN must both be blank or both be filled. A legacy subtitle set while both
                // are blank also fails.
                if (blank(f.subtitleFr) != blank(f.subtitleEn)
                        || (!blank(f.subtitle) && blank(f.subtitleFr) && blank(f.subtitleEn)))
                    errors.add(p + "sous-titres FR et EN requis");
            }
        }
        // The total covers only the durations that passed their check. For example, six frames of
        // 120 s give 720 s and fail here.
        if (total > 600) errors.add("Durée totale maximale : 10 minutes");
        return errors;
    }

    /**
     * Bounds are inclusive, and NaN or an infinite value always fails.
     */
    private static boolean finite(double value, double min, double max) {
        return Double.isFinite(value) && value >= min && value <= max;
    }
    private static boolean blank(String value) { return value == null || value.isBlank(); }
    private static boolean safeSound(String value) {
        // Namespace velneza or minecraft, then 1–150 chars of lowercase letters, digits, _ . /
        // -. For example, "minecraft:entity.player.levelup" passes.
        return value != null && value.matches("^(leagueway|minecraft):[a-z0-9_./-]{1,150}$");
    }
}
