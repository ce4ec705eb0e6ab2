/*
 * Plays a cinematic made of configured frames. On init it loads every frame image in the
 * background. Each render then draws the current frame's image with interpolated zoom, pan, alpha,
 * fades, shake and an eye-opening mask, adds a subtitle, and moves to the next frame once that
 * frame's duration has passed. Each frame can start background music and fire timed one-shot
 * sounds, and all of them are tracked so cleanup can stop them. Escape or a close request asks for
 * confirmation; confirming, or running out of frames, runs the completion at most once, cleans up
 * and leaves the screen.
 */
package net.velneza.arena.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.ArenaQuestStep;
import net.velneza.arena.CinematicAssetManager;
import net.velneza.arena.StructureLocalizedText;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1102;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_410;
import net.minecraft.class_437;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lecteur de cinématique personnalisée.
 */
@Environment(EnvType.CLIENT)
public class ArenaCustomCinematicScreen extends class_437 {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArenaCustomCinematicScreen");

    /**
     * Used only to pick a new random shake offset on each render.
     */
    private final Random random = new Random();
    private final ArenaQuestStep step;
    private final ArenaCinematicEditorScreen.CinematicConfig config;
    /**
     * Guarded by completedTriggered in closeAndFinish, so it runs at most once whether the
     * cinematic ends on its own or is skipped.
     */
    private final Runnable naturalCompletion;
    private final class_437 returnScreen;
    private final boolean preview;
    /**
     * While true, render shows only the loading text and frame timing does not run.
     */
    private boolean preloading = true;
    
    private long startTime;
    private int currentFrameIndex = 0;
    /**
     * Elapsed time for the current frame is measured from this value; a declined skip moves it
     * forward so the time spent in the dialog is not counted.
     */
    private long frameStartTime = 0;
    
    // Audio tracking per frame
    private boolean frameStarted = false;
    /**
     * Triggers already fired in the current frame, checked with contains so each one fires only
     * once; cleared when a new frame starts.
     */
    private final List<ArenaCinematicEditorScreen.SoundTrigger> triggeredSoundsThisFrame = new ArrayList<>();
    /**
     * Every one-shot started is kept here so cleanup can stop it; entries are not removed while
     * the cinematic plays.
     */
    private final List<class_1113> ownedOneShots = new ArrayList<>();
    private CinematicSoundInstance currentBgmInstance = null;
    private boolean completedTriggered = false;
    private boolean cleaned = false;
    /**
     * Set while the confirmation dialog takes this screen's place, so the removal hook leaves
     * sounds, assets and timing intact for that one swap.
     */
    private boolean intentionalHandoff = false;
    private long confirmationStartedAt = 0L;

    public ArenaCustomCinematicScreen(ArenaQuestStep step, ArenaCinematicEditorScreen.CinematicConfig config) {
        // By default, finishing the cinematic completes the quest step through ArenaManager.
        this(step, config, () -> ArenaManager.completeStep(step), null, false);
    }

    public ArenaCustomCinematicScreen(ArenaQuestStep step, ArenaCinematicEditorScreen.CinematicConfig config,
            Runnable completion) {
        this(step, config, completion, null, false);
    }

    public static ArenaCustomCinematicScreen preview(ArenaCinematicEditorScreen.CinematicConfig config,
            class_437 returnScreen) {
        // A preview has no step and a no-op completion, and it returns to the given screen
        // afterwards; the removal hook never marks a preview for replay.
        return new ArenaCustomCinematicScreen(null, config, () -> {}, returnScreen, true);
    }

    private ArenaCustomCinematicScreen(ArenaQuestStep step, ArenaCinematicEditorScreen.CinematicConfig config,
            Runnable completion, class_437 returnScreen, boolean preview) {
        super(class_2561.method_43470("Cinematic"));
        this.step = step;
        this.config = config;
        // A null completion becomes a no-op so closeAndFinish can run it without a check.
        this.naturalCompletion = completion == null ? () -> {} : completion;
        this.returnScreen = returnScreen;
        this.preview = preview;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Once loading has finished, init running again, for example when the screen is shown
        // again after the skip dialog, neither reloads assets nor resets timing.
        if (preloading) {
            preloadAssets();
        }
    }

    private void preloadAssets() {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (ArenaCinematicEditorScreen.CinematicFrame frame : config.frames) {
            // Frames with a blank path are skipped; a failed load is logged and turned into a null
            // result, so one missing image does not fail the combined future.
            if (frame.imagePath != null && !frame.imagePath.trim().isEmpty()) {
                futures.add(CinematicAssetManager.preloadAsync(frame.imagePath)
                        .exceptionally(error -> {
                            LOGGER.warn("Cinematic frame asset unavailable: {} ({})",
                                    frame.imagePath, error.getMessage());
                            return null;
                        }));
            }
        }
        
        // With nothing to load, playback starts at once; the first render's frame-start step
        // starts the music.
        if (futures.isEmpty()) {
            preloading = false;
            startTime = System.currentTimeMillis();
            frameStartTime = startTime;
            return;
        }

        // Loads finish off the client thread, so the state change is posted back to it; if cleanup
        // already ran, the freshly loaded assets are cleared instead of starting playback.
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).thenAccept(v -> {
            class_310.method_1551().execute(() -> {
                if (cleaned) {
                    CinematicAssetManager.clear();
                    return;
                }
                preloading = false;
                startTime = System.currentTimeMillis();
                frameStartTime = startTime;
                
                if (!config.frames.isEmpty()) {
                    playFrameBgm(config.frames.get(0));
                }
            });
        }).exceptionally(ex -> {
            // Any failure in the combined chain ends the cinematic through closeAndFinish, which
            // also runs the completion.
            LOGGER.error("Failed to preload cinematic assets: {}", ex.getMessage());
            class_310.method_1551().execute(this::closeAndFinish);
            return null;
        });
    }

    private void playFrameBgm(ArenaCinematicEditorScreen.CinematicFrame frame) {
        // A frame with no bgMusic keeps whatever track is already playing; "stop" in any letter
        // case only stops it, and any other value replaces it.
        if (frame.bgMusic == null || frame.bgMusic.isEmpty()) {
            return;
        }
        
        if (currentBgmInstance != null) {
            currentBgmInstance.stopSound();
            currentBgmInstance = null;
        }
        
        if ("stop".equalsIgnoreCase(frame.bgMusic.trim())) {
            return;
        }
        
        try {
            // The text is parsed as a sound identifier; a bad id throws and is logged, and no
            // music plays because the old track was already stopped.
            class_2960 soundId = class_2960.method_60654(frame.bgMusic.trim());
            class_3414 event = class_3414.method_47908(soundId);
            
            currentBgmInstance = new CinematicSoundInstance(event, clamp(frame.bgMusicVolume, 0f, 1f));
            class_310.method_1551().method_1483().method_4873(currentBgmInstance);
        } catch (Exception e) {
            LOGGER.error("Failed to play bgMusic {}: {}", frame.bgMusic, e.getMessage());
        }
    }

    private void handleFrameSoundTriggers(ArenaCinematicEditorScreen.CinematicFrame frame, float elapsedSeconds) {
        if (frame.soundTriggers == null) return;
        
        for (ArenaCinematicEditorScreen.SoundTrigger trg : frame.soundTriggers) {
            if (trg.soundPath == null || trg.soundPath.isEmpty()) continue;
            
            // A trigger fires on the first render at or after timeOffset seconds into the frame;
            // with an offset of 1.5 it plays once when elapsed first reaches 1.5, and contains
            // blocks repeats until the frame changes.
            if (elapsedSeconds >= trg.timeOffset && !triggeredSoundsThisFrame.contains(trg)) {
                triggeredSoundsThisFrame.add(trg);
                try {
                    class_2960 soundId = class_2960.method_60654(trg.soundPath.trim());
                    class_3414 event = class_3414.method_47908(soundId);
                    // masterSoundVolume is a percentage: 80 gives 0.8, so a trigger volume of 0.5
                    // plays at 0.4. Pitch is held between 0.25 and 4.
                    float masterVol = VelneZaConfig.get().masterSoundVolume / 100f;
                    class_1113 owned = class_1109.method_4757(event,
                            clamp(trg.pitch, 0.25f, 4f),
                            masterVol * clamp(trg.volume, 0f, 1f));
                    // Recorded before playing so cleanup can stop it.
                    ownedOneShots.add(owned);
                    class_310.method_1551().method_1483().method_4873(owned);
                } catch (Exception e) {
                    LOGGER.error("Failed to play sound trigger {}: {}", trg.soundPath, e.getMessage());
                }
            }
        }
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Fond géré dans render
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // During loading the screen shows black plus text, and frame time does not advance.
        if (preloading) {
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF000000);
            context.method_25300(this.field_22793, "Chargement de la cinématique...", 
                    this.field_22789 / 2, this.field_22790 / 2, 0xFFFFD700);
            return;
        }

        // An empty frame list, or stepping past the last frame, ends the cinematic on the next
        // render.
        if (config.frames.isEmpty() || currentFrameIndex >= config.frames.size()) {
            closeAndFinish();
            return;
        }

        ArenaCinematicEditorScreen.CinematicFrame frame = config.frames.get(currentFrameIndex);
        long now = System.currentTimeMillis();
        float elapsedSeconds = (now - frameStartTime) / 1000f;

        // Début de la frame
        if (!frameStarted) {
            // frameStarted makes the per-frame setup run once, on the first render of each frame.
            frameStarted = true;
            triggeredSoundsThisFrame.clear();
            playFrameBgm(frame);
        }

        handleFrameSoundTriggers(frame, elapsedSeconds);

        // BGM Fade out
        if (currentBgmInstance != null) {
            float factor = 1f;
            // Fade example: duration 5 and fade-out 2 start the fade at 3 s; at 4 s the factor is
            // 0.5 and at 5 s it is 0. A fade longer than the frame starts at 0. Outside the fade
            // the factor is 1, which restores full volume.
            if (frame.bgMusicFadeOutSeconds > 0f) {
                float fadeStart = Math.max(0f, frame.duration - frame.bgMusicFadeOutSeconds);
                if (elapsedSeconds >= fadeStart) {
                    factor = 1f - clamp((elapsedSeconds - fadeStart) /
                            Math.max(0.001f, frame.bgMusicFadeOutSeconds), 0f, 1f);
                }
            }
            currentBgmInstance.setFrameFactor(factor);
        }

        // Fond noir
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF000000);

        // Rendu image
        renderFrameImage(context, frame, elapsedSeconds);

        // Sous-titres
        renderFrameSubtitles(context, frame);

        // Passage à la frame suivante
        if (elapsedSeconds >= frame.duration) {
            // The frame advances after it has been drawn. Music carries into the next frame unless
            // stopMusicAtEnd is set or the next frame's bgMusic replaces it. The new frame's clock
            // starts at now, so time past the duration is not carried over.
            if (frame.stopMusicAtEnd && currentBgmInstance != null) {
                currentBgmInstance.stopSound();
                currentBgmInstance = null;
            }
            currentFrameIndex++;
            frameStartTime = System.currentTimeMillis();
            frameStarted = false;
        }
    }

    private void renderFrameImage(class_332 context, ArenaCinematicEditorScreen.CinematicFrame frame,
            float elapsedSeconds) {
        // A null texture means the image is unavailable, and only a fallback message is shown when
        // a path was set.
        class_2960 tex = CinematicAssetManager.getOrRegister(frame.imagePath);
        
        // The image area is 70% of the screen, centred; a 400x300 screen gives 280x210 at (60,45).
        int frameW = (int) (this.field_22789 * 0.7);
        int frameH = (int) (this.field_22790 * 0.7);
        int frameX = (this.field_22789 - frameW) / 2;
        int frameY = (this.field_22790 - frameH) / 2;

        if (tex != null) {
            // Pushes the pose; the pop at the end of this branch must stay paired with it.
            context.method_51448().method_22903();
            
            // Animations
            float progress = Math.max(0f, Math.min(1f, elapsedSeconds / frame.duration));
            // progress runs from 0 to 1 across the frame and drives the linear interpolation; zoom
            // from 1 to 1.2 at the halfway point gives 1.1.
            float scale = frame.zoomStart + progress * (frame.zoomEnd - frame.zoomStart);
            float panX = frame.panStartX + progress * (frame.panEndX - frame.panStartX);
            float panY = frame.panStartY + progress * (frame.panEndY - frame.panStartY);
            float alpha = clamp(frame.alphaStart + progress * (frame.alphaEnd - frame.alphaStart), 0f, 1f);

            if (frame.fadeInSeconds > 0f) {
                // The fade-in multiplies alpha: with a 0.5 s fade, at 0.25 s alpha is halved.
                alpha *= clamp(elapsedSeconds / frame.fadeInSeconds, 0f, 1f);
            }
            if (frame.fadeOutSeconds > 0f) {
                float fadeStart = Math.max(0f, frame.duration - frame.fadeOutSeconds);
                if (elapsedSeconds >= fadeStart) {
                    alpha *= 1f - clamp((elapsedSeconds - fadeStart) / Math.max(0.001f, frame.fadeOutSeconds), 0f, 1f);
                }
            }

            // Scissor takes framebuffer pixels with the origin at the bottom, so GUI values are
            // multiplied by the scale factor and Y is flipped: height 300, frameY 45, frameH 210
            // and factor 2 give y = (300-255)*2 = 90.
            double sf = class_310.method_1551().method_22683().method_4495();
            RenderSystem.enableScissor(
                    (int) (frameX * sf),
                    (int) ((this.field_22790 - (frameY + frameH)) * sf),
                    (int) (frameW * sf),
                    (int) (frameH * sf)
            );

            // The origin moves to the frame centre, then scaling happens around it, then the pan
            // is applied in scaled units where 1 equals half the frame size, so zoom also enlarges
            // the pan distance.
            context.method_51448().method_22904(frameX + frameW / 2.0, frameY + frameH / 2.0, 0);
            context.method_51448().method_22905(scale, scale, 1f);
            context.method_51448().method_22904(panX * (frameW / 2.0), panY * (frameH / 2.0), 0);

            if (frame.shakeIntensity > 0f) {
                // A new offset within plus or minus 2 times the intensity is drawn on each render,
                // after scaling, so zoom enlarges it too.
                float shakeAmt = frame.shakeIntensity * 4f;
                context.method_51448().method_22904(
                        (random.nextFloat() * shakeAmt - (shakeAmt / 2.0)),
                        (random.nextFloat() * shakeAmt - (shakeAmt / 2.0)),
                        0
                );
            }

            RenderSystem.enableBlend();
            // Alpha is applied through the shader colour and reset to opaque right after, so later
            // drawing is not faded.
            RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
            // Drawn centred on the moved origin; the UV arguments stretch the whole texture over
            // the frame rectangle.
            context.method_25293(tex, -frameW / 2, -frameH / 2, frameW, frameH, 0f, 0f, 1, 1, 1, 1);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            if ("EYES_OPEN".equalsIgnoreCase(frame.maskEffect)) {
                // EYES_OPEN draws two black bars that shrink from half the frame height to zero
                // over maskDurationSeconds; with frameH 210 at the halfway point each bar is 53
                // high. They sit inside the moved pose, so they zoom, pan and shake with the
                // image.
                float maskProgress = clamp(elapsedSeconds / Math.max(0.001f, frame.maskDurationSeconds), 0f, 1f);
                int maskHeight = Math.round((frameH / 2f) * (1f - maskProgress));
                if (maskHeight > 0) {
                    context.method_25294(-frameW / 2, -frameH / 2, frameW / 2, -frameH / 2 + maskHeight, 0xFF000000);
                    context.method_25294(-frameW / 2, frameH / 2 - maskHeight, frameW / 2, frameH / 2, 0xFF000000);
                }
            }

            // The scissor is disabled and the pose popped, undoing the setup in reverse order.
            RenderSystem.disableScissor();
            context.method_51448().method_22909();
        } else if (frame.imagePath != null && !frame.imagePath.isBlank()) {
            context.method_25300(this.field_22793, LanguageUtil.isEnglish()
                    ? "Packaged image unavailable" : "Image locale indisponible",
                    this.field_22789 / 2, this.field_22790 / 2, 0xFF8B93A7);
        }

        // Bords noirs cinématiques autour du cadre
        context.method_25294(0, 0, this.field_22789, frameY, 0xFF000000); // Haut
        // With the top bar these cover everything outside the frame rectangle.
        context.method_25294(0, frameY + frameH, this.field_22789, this.field_22790, 0xFF000000); // Bas
        context.method_25294(0, frameY, frameX, frameY + frameH, 0xFF000000); // Gauche
        context.method_25294(frameX + frameW, frameY, this.field_22789, frameY + frameH, 0xFF000000); // Droite
    }

    /**
     * Per-language fields resolved by StructureLocalizedText take priority. Otherwise the plain
     * subtitle is used, where "Bonjour|Hello" shows Hello in English and Bonjour otherwise, and
     * text without "|" shows in both languages.
     */
    private void renderFrameSubtitles(class_332 context, ArenaCinematicEditorScreen.CinematicFrame frame) {
        boolean english = LanguageUtil.isEnglish();
        String explicit = StructureLocalizedText.resolve(
                frame.subtitleFr, frame.subtitleEn, english);
        if (explicit != null && !explicit.isBlank()) {
            drawSubtitle(context, explicit);
            return;
        }
        if (frame.subtitle == null || frame.subtitle.trim().isEmpty()) {
            return;
        }

        String subtitleText = frame.subtitle;
        if (subtitleText.contains("|")) {
            String[] parts = subtitleText.split("\\|");
            boolean isEn = LanguageUtil.isEnglish();
            if (isEn && parts.length > 1) {
                subtitleText = parts[1].trim();
            } else {
                subtitleText = parts[0].trim();
            }
        }

        drawSubtitle(context, subtitleText);
    }

    private void drawSubtitle(class_332 context, String subtitleText) {
        int textW = this.field_22793.method_1727(subtitleText);
        int x = (this.field_22789 - textW) / 2;
        // A single line, centred horizontally, 30 units above the bottom; no wrapping is done.
        int y = this.field_22790 - 30;

        context.method_25303(this.field_22793, subtitleText, x, y, 0xFFFFFFFF);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Render may call this again before the screen changes, so the flag keeps the completion to a
     * single run. After cleanup, a preview returns to its caller and any other run clears the
     * screen. The removal hook that follows finds cleanup done and the completion flag set.
     */
    private void closeAndFinish() {
        if (!completedTriggered) {
            completedTriggered = true;
            naturalCompletion.run();
        }
        cleanup();
        class_310.method_1551().method_1507(preview
                ? returnScreen : null);
    }

    @Override
    public boolean method_25421() { return false; } // Do not pause game in single player

    @Override
    public void method_25419() {
        // A close request goes through skip confirmation instead of closing directly.
        requestSkip();
    }

    private void requestSkip() {
        if (this.field_22787 == null) {
            return;
        }
        // The start time lets a declined skip leave the dialog's duration out of frame time; the
        // flag is set before the swap so the removal hook keeps state.
        confirmationStartedAt = System.currentTimeMillis();
        intentionalHandoff = true;
        this.field_22787.method_1507(new class_410(confirmed -> {
            if (confirmed) {
                intentionalHandoff = false;
                closeAndFinish();
            } else {
                // Declined: frameStartTime shifts by the time the dialog was open, so a frame left
                // at 2 s resumes at 2 s even after 3 s in the dialog.
                long paused = Math.max(0,
                        System.currentTimeMillis() - confirmationStartedAt);
                frameStartTime += paused;
                intentionalHandoff = true;
                this.field_22787.method_1507(this);
                intentionalHandoff = false;
            }
        }, class_2561.method_43470(LanguageUtil.isEnglish()
                ? "Skip this cinematic?" : "Passer cette cinématique ?"), class_2561.method_43470(preview
                ? LanguageUtil.isEnglish()
                ? "Return to the editor." : "Retourner à l'éditeur."
                : LanguageUtil.isEnglish()
                ? "The current Structure step will be completed."
                : "L'étape Structure actuelle sera validée.")));
    }

    private void cleanup() {
        // cleaned makes this idempotent. It also tells a pending preload to clear its assets
        // instead of starting.
        if (cleaned) return;
        cleaned = true;
        if (currentBgmInstance != null) {
            currentBgmInstance.stopSound();
            // The track is marked done and also stopped through the sound manager, then every
            // owned one-shot is stopped and the cinematic asset cache is cleared.
            class_310.method_1551().method_1483().method_4870(currentBgmInstance);
            currentBgmInstance = null;
        }
        for (class_1113 sound : ownedOneShots) {
            class_310.method_1551().method_1483().method_4870(sound);
        }
        ownedOneShots.clear();
        CinematicAssetManager.clear();
    }

    @Override
    public void method_25432() {
        super.method_25432();
        // A handoff to or from the dialog consumes the flag once and skips cleanup.
        if (intentionalHandoff) {
            intentionalHandoff = false;
            return;
        }
        cleanup();
        // Closed without completing: allow the cinematic to be replayed.
        if (!completedTriggered && !preview && step != null) {
            ArenaManager.allowCinematicReplay(step);
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape is consumed here, so default key handling never closes the screen without
        // confirmation.
        if (keyCode == 256) { // ESC
            requestSkip();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Music instance whose end is signalled by the done flag. Volume is base times the fade
     * factor: frame volume 0.5 with master 80 gives a base of 0.4, and a factor of 0.5 brings it
     * to 0.2.
     */
    private class CinematicSoundInstance extends class_1102 implements class_1117 {
        private boolean done = false;
        private final float baseVolume;

        protected CinematicSoundInstance(class_3414 sound, float vol) {
            super(sound, class_3419.field_15250, class_1113.method_43221());
            this.field_5446 = true;
            this.field_5451 = 0;
            float masterVol = VelneZaConfig.get().masterSoundVolume / 100f;
            this.baseVolume = vol * masterVol;
            this.field_5442 = this.baseVolume;
            this.field_5441 = 1f;
            this.field_18936 = true;
        }

        /**
         * Empty per-tick update; volume changes come from render through setFrameFactor.
         */
        @Override
        public void method_16896() {}

        @Override
        public boolean method_4793() { return done; }

        public void stopSound() {
            this.done = true;
        }

        public void setFrameFactor(float factor) {
            this.field_5442 = baseVolume * clamp(factor, 0f, 1f);
        }
    }
}
