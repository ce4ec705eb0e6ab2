/*
 * Plays a full-screen image-sequence cinematic with a soundtrack, then hands off to the arena's
 * opening dialogue. The constructor counts the PNG frames in the language folder and starts a
 * background decoder that loads them in order into a bounded deque guarded by frameLock. The
 * render side waits until enough frames are decoded, starts the soundtrack, derives the frame to
 * show from wall-clock time, and takes frames off the deque into one shared texture. A generation
 * counter and the disposed flag stop the decoder when the screen closes, and disposeResources
 * releases buffered images, sound, texture and the muted option value once.
 */
package net.velneza.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.sound.ModSounds;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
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
import net.minecraft.class_437;

/**
 * Écran plein écran pour la cinématique d'introduction de l'Arène Poison.
 *
 * Diffuse les frames cinematic/<langue>/frame_XXXX.png (720×480, 24 fps),
 * décodées en arrière-plan dans un tampon borné.
 * La frame affichée est calculée à partir du temps réellement écoulé.
 *
 * À la fin (frame > totalFrames) :
 *   → Titre "Arène Poison", sous-titre "Début de l'épreuve"
 *   → Dialogue Ethan : "Parfait. Maintenant que je suis prêt, explorons cette maison."
 *   → MusicManager.playArenaOST(ModSounds.ARENA_POISON_OST)
 */
@Environment(EnvType.CLIENT)
public class LeaguePoisonCinematicScreen extends class_437 {

    // ── Paramètres ────────────────────────────────────────────────────────────

    private static final int FPS        = 24;
    /**
     * Each frame lasts 41 ms, so 240 frames span 9840 ms of playback.
     */
    private static final long FRAME_TIME_MS = 1000L / FPS;  // 41ms par frame
    /**
     * Playback waits for this many decoded frames, or all of them if fewer exist, unless the
     * decoder has already stopped.
     */
    private static final int INITIAL_PREBUFFER_FRAMES = 24;
    /**
     * Upper bound on decoded images held at once; the decoder blocks in awaitBufferSpace when the
     * deque reaches this size.
     */
    private static final int MAX_BUFFERED_FRAMES = 48;
    /**
     * Size of the shared texture created in method_25426 and of the source region drawn from it.
     */
    private static final int FRAME_WIDTH = 720;
    private static final int FRAME_HEIGHT = 480;

    private final String  langFolder;              // "en" | "fr" — chosen at screen creation
    /**
     * Frames are read from here by number as frame_0001.png, frame_0002.png and so on, up to
     * totalFrames.
     */
    private final File    frameDirectory;
    /**
     * Guards frameBuffer and serves as the wait/notifyAll monitor between the decoder and the
     * render side.
     */
    private final Object  frameLock = new Object();
    /**
     * Decoded frames in ascending index order, appended at the tail by the decoder and removed
     * from the head by takeFrame or disposeResources.
     */
    private final Deque<DecodedFrame> frameBuffer = new ArrayDeque<>(MAX_BUFFERED_FRAMES);
    /**
     * Index of the last frame appended, including frames whose image failed to load; it feeds the
     * loading percentage and tells the render side that a frame was skipped rather than not yet
     * decoded.
     */
    private final AtomicInteger decodedThrough = new AtomicInteger();
    /**
     * Incremented on each decoder start and again on dispose; a decode loop keeps running only
     * while its own generation matches.
     */
    private final AtomicLong decodeGeneration = new AtomicLong();
    private volatile CompletableFuture<Void> decoder;
    /**
     * Set when the current decode loop exits for any reason, or at once when there are no frames.
     */
    private volatile boolean decoderFinished;
    private volatile boolean disposed;

    // ── État ──────────────────────────────────────────────────────────────────

    private long          playbackStartedAtMs;
    private CinematicSoundInstance  bgSound;
    private class_1043 sharedTexture;
    private class_2960               sharedTextureId;
    /**
     * Last frame uploaded or deliberately passed over; -1 keeps the texture from being drawn
     * before the first upload.
     */
    private int           lastFrameIndex     = -1;
    private boolean       finished;
    private boolean       initialized;
    private boolean       atmospherePlayed;
    /**
     * Value read in method_25426 before the option is set to 0.0, written back in
     * disposeResources.
     */
    private float         originalWeatherVol = 1.0f;
    private int           totalFrames; // set in constructor, never hardcoded

    // ── Constructeur ──────────────────────────────────────────────────────────

    public LeaguePoisonCinematicScreen(String arenaId) {
        super(class_2561.method_43470("Cinematic Poison"));
        // Select language once, at construction time.
        this.langFolder = net.velneza.util.LanguageUtil.isAudioEnglish() ? "en" : "fr";
        this.frameDirectory = new File(class_310.method_1551().field_1697,
            "cinematic/" + langFolder);
        // totalFrames counts every .png file, while the decoder asks for frame_0001..frame_N by
        // number, so other PNG names or gaps produce missing-frame warnings rather than a shorter
        // run. Without the folder totalFrames stays 0.
        if (frameDirectory.isDirectory()) {
            File[] files = frameDirectory.listFiles((dir, name) -> name.endsWith(".png"));
            totalFrames = files == null ? 0 : files.length;
            VelneZaDiagnostics.info("[Cinematic] Poison frame directory {} contains {} frames.",
                    frameDirectory.getAbsolutePath(), totalFrames);
        } else {
            VelneZaDiagnostics.error("[Cinematic] Poison frame directory not found: {}",
                    frameDirectory.getAbsolutePath());
        }
        // Decoding begins here, before method_25426 runs, so frames accumulate from construction
        // onward.
        startDecoder();
    }

    private void startDecoder() {
        // With no frames the decoder is marked finished, so the render side starts playback at
        // once and reaches the end sequence after about one second.
        if (totalFrames <= 0) {
            decoderFinished = true;
            return;
        }
        // The captured generation lets this task detect that it has been superseded or the screen
        // disposed.
        long generation = decodeGeneration.incrementAndGet();
        decoder = CompletableFuture.runAsync(
                () -> decodeFrames(generation),
                HttpExecutor.INSTANCE);
    }

    private void decodeFrames(long generation) {
        try {
            // Frames are appended strictly in index order, which takeFrame relies on when it drops
            // everything older than the target from the head.
            for (int i = 1; i <= totalFrames; i++) {
                if (!isDecodeCurrent(generation)) return;
                awaitBufferSpace(generation);
                // Checked again after waiting, since the screen may have been disposed while this
                // thread was blocked.
                if (!isDecodeCurrent(generation)) return;

                // A missing or undecodable frame is still queued with a null image so indexes stay
                // contiguous and the render side can move past it.
                class_1011 image = null;
                File frameFile = new File(frameDirectory, String.format("frame_%04d.png", i));
                if (frameFile.isFile()) {
                    try (FileInputStream input = new FileInputStream(frameFile)) {
                        image = class_1011.method_4309(input);
                    } catch (Exception e) {
                        VelneZaDiagnostics.error("[Cinematic] Unable to decode Poison frame {}: {}",
                                i, e.getMessage());
                    }
                } else {
                    VelneZaDiagnostics.warn("[Cinematic] Missing Poison frame {} ({})",
                            i, frameFile.getName());
                }

                // The final generation check under the lock closes an image decoded after dispose
                // instead of leaving it in a buffer nobody drains.
                synchronized (frameLock) {
                    if (!isDecodeCurrent(generation)) {
                        closeImage(image);
                        return;
                    }
                    frameBuffer.addLast(new DecodedFrame(i, image));
                    decodedThrough.set(i);
                    frameLock.notifyAll();
                }
            }
        } finally {
            // Only the current generation marks completion, so an older cancelled loop cannot flag
            // a newer one as finished; waiters are woken either way.
            if (generation == decodeGeneration.get()) decoderFinished = true;
            synchronized (frameLock) {
                frameLock.notifyAll();
            }
        }
    }

    /**
     * Waits while the deque is full; takeFrame and disposeResources notify after removing entries.
     * On interrupt it restores the flag and returns, so the caller's next isDecodeCurrent check
     * fails.
     */
    private void awaitBufferSpace(long generation) {
        synchronized (frameLock) {
            while (frameBuffer.size() >= MAX_BUFFERED_FRAMES && isDecodeCurrent(generation)) {
                try {
                    frameLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private boolean isDecodeCurrent(long generation) {
        return !disposed
                && generation == decodeGeneration.get()
                && !Thread.currentThread().isInterrupted();
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        super.method_25426();
        // The flag keeps the one-time setup from repeating when this method is called again on the
        // same screen.
        if (initialized) return;
        initialized = true;

        class_310 client = class_310.method_1551();
        client.method_1483().method_4881();

        // The option is saved before being set to 0.0; disposeResources writes it back only when
        // this block has run.
        originalWeatherVol = client.field_1690.method_45578(class_3419.field_15252).method_41753().floatValue();
        client.field_1690.method_45578(class_3419.field_15252).method_41748(0.0);

        // One frame-sized texture is registered under a fixed name and every frame is copied into
        // it, instead of one texture per frame.
        sharedTexture   = new class_1043(FRAME_WIDTH, FRAME_HEIGHT, true);
        sharedTextureId = client.method_1531()
                                .method_4617("poison_cinematic_shared", sharedTexture);
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Filling black first means every early return, such as loading or waiting on a late
        // frame, still shows a black screen.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF000000);
        if (disposed) return;

        if (playbackStartedAtMs == 0L) {
            // Example: with 300 frames playback starts once frame 24 is decoded; with 10 frames it
            // needs all 10.
            int required = Math.min(totalFrames, INITIAL_PREBUFFER_FRAMES);
            if (totalFrames == 0 || decodedThrough.get() >= required || decoderFinished) {
                beginPlayback();
            } else {
                renderLoading(context, required);
                return;
            }
        }

        // Example: at 1500 ms, (500 / 41) + 1 gives frame 13. Below about 960 ms the result is
        // zero or less and only black shows. With 240 frames the index reaches 241, ending
        // playback, at 10840 ms.
        long elapsedMs = System.currentTimeMillis() - playbackStartedAtMs;
        // The first second stays black, then frames advance at a fixed 24 frames/s.
        int currentFrame = (int) ((elapsedMs - 1000L) / FRAME_TIME_MS) + 1;

        if (currentFrame > 0 && currentFrame <= totalFrames) {
            updateAndRenderFrame(context, currentFrame);
        } else if (currentFrame > totalFrames && !finished) {
            // The flag makes the end sequence run once although this method keeps being called.
            finished = true;
            onCinematicFinished();
        }
    }

    private void renderLoading(class_332 context, int required) {
        // Example: 12 of 24 required frames gives 50%; the value is capped at 100.
        int progress = required <= 0 ? 100 : Math.min(100, decodedThrough.get() * 100 / required);
        String label = net.velneza.util.LanguageUtil.isEnglish()
                ? "Loading cinematic... " + progress + "%"
                : "Chargement cinématique... " + progress + "%";
        int labelWidth = field_22793.method_1727(label);
        context.method_51433(field_22793, label, (field_22789 - labelWidth) / 2, field_22790 / 2, 0xFFAAAAAA, false);
    }

    private void beginPlayback() {
        // Guarded so the soundtrack cannot start twice or after dispose.
        if (playbackStartedAtMs != 0L || disposed) return;
        playbackStartedAtMs = System.currentTimeMillis();

        boolean english = net.velneza.util.LanguageUtil.isAudioEnglish();
        class_3414 bg = english ? ModSounds.POISON_CIN_BG_EN : ModSounds.POISON_CIN_BG_FR;
        VelneZaDiagnostics.info("[Cinematic] Playing Poison soundtrack {}.", bg.method_14833());
        bgSound = new CinematicSoundInstance(bg);
        class_310.method_1551().method_1483().method_4873(bgSound);
    }

    private void updateAndRenderFrame(class_332 context, int frameIndex) {
        // The buffer is consulted only when the time-derived index changes; otherwise the same
        // texture is drawn again.
        if (frameIndex != lastFrameIndex) {
            DecodedFrame frame = takeFrame(frameIndex);
            if (frame != null) {
                try {
                    // The decoded image is copied into the shared texture's image before
                    // method_4524; it is closed in finally on success or failure because it has
                    // already left the buffer.
                    if (frame.image != null && sharedTexture != null && sharedTexture.method_4525() != null) {
                        sharedTexture.method_4525().method_4317(frame.image);
                        sharedTexture.method_4524();
                    }
                } catch (Exception e) {
                    VelneZaDiagnostics.error("[Cinematic] Unable to upload Poison frame {}: {}",
                            frameIndex, e.getMessage());
                } finally {
                    closeImage(frame.image);
                }
                lastFrameIndex = frameIndex;
            } else if (decodedThrough.get() >= frameIndex || decoderFinished) {
                lastFrameIndex = frameIndex;
            } else {
                return;
            }
        }

        if (sharedTextureId == null || lastFrameIndex < 1) return;

        // Example: on a 1000×500 screen the picture is 700×350 placed at (150, 75).
        int drawWidth = (int)(field_22789 * 0.7);
        int drawHeight = (int)(field_22790 * 0.7);

        int dx = (field_22789  - drawWidth)  / 2;
        int dy = (field_22790 - drawHeight) / 2;

        // The scissor rectangle is multiplied by this factor and its y is measured from the bottom
        // edge; in the example (500 - 425) = 75 before scaling.
        double scale = class_310.method_1551().method_22683().method_4495();
        RenderSystem.enableScissor(
            (int)(dx * scale),
            (int)((this.field_22790 - (dy + drawHeight)) * scale),
            (int)(drawWidth * scale),
            (int)(drawHeight * scale)
        );
        try {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            context.method_25293(
                sharedTextureId,
                dx, dy,
                drawWidth, drawHeight,
                0f, 0f,
                FRAME_WIDTH, FRAME_HEIGHT,
                FRAME_WIDTH, FRAME_HEIGHT);
        } finally {
            RenderSystem.disableScissor();
        }

        // Black bars are painted over all four sides of the picture rectangle after the frame is
        // drawn.
        context.method_25294(0, 0, field_22789, dy, 0xFF000000);
        context.method_25294(0, dy + drawHeight, field_22789, field_22790, 0xFF000000);
        context.method_25294(0, dy, dx, dy + drawHeight, 0xFF000000);
        context.method_25294(dx + drawWidth, dy, field_22789, dy + drawHeight, 0xFF000000);
    }

    /**
     * Drops and closes every buffered frame older than the target, which happens when rendering
     * falls behind; returns the target only if it then sits at the head, otherwise null. The
     * notify frees space for a blocked decoder.
     */
    private DecodedFrame takeFrame(int targetIndex) {
        DecodedFrame result = null;
        synchronized (frameLock) {
            while (!frameBuffer.isEmpty() && frameBuffer.peekFirst().index < targetIndex) {
                closeImage(frameBuffer.removeFirst().image);
            }
            if (!frameBuffer.isEmpty() && frameBuffer.peekFirst().index == targetIndex) {
                result = frameBuffer.removeFirst();
            }
            frameLock.notifyAll();
        }
        return result;
    }

    /**
     * No-op, so nothing is drawn under the black fill done in method_25394.
     */
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    // ── Fin de la cinématique ─────────────────────────────────────────────────

    private void playCreepyAtmosphere() {
        if (atmospherePlayed) return;
        atmospherePlayed = true;
        // Example: masterSoundVolume 100 gives 0.7 as the third argument, 50 gives 0.35.
        class_310.method_1551().method_1483().method_4873(
            class_1109.method_4757(
                ModSounds.POISON_CREEPY_ATMOSPHERE,
                1.0f,
                (net.velneza.config.VelneZaConfig.get().masterSoundVolume / 100f) * 0.7f
            )
        );
    }

    private void onCinematicFinished() {
        class_310 client = class_310.method_1551();
        // The end sequence is queued through execute and ends by replacing this screen with the
        // dialogue.
        client.execute(() -> {
            LeagueSideMenuScreen.enEpreuve    = true;
            LeagueSideMenuScreen.activeArenaId = "arena_poison";
            // Reset all quest progress
            net.velneza.client.ArenaQuestState.reset();
            net.velneza.client.ArenaQuestState.poisonStep = 0;
            // Activate the Poison filter
            net.velneza.client.PoisonFilter.INSTANCE.enable();
            boolean english     = net.velneza.util.LanguageUtil.isEnglish();
            String  defaultTitle = english ? "§5Poison Gym" : "§5Arène Poison";
            String  subtitle    = english ? "§7Start of the trial" : "§7Début de l'épreuve";
            // Only the subtitle appears now; the title waits for the dialogue's close action.
            client.field_1705.method_34002(class_2561.method_43470(subtitle));
            playCreepyAtmosphere();

            // The title is shown once the dialogue closes.
            String[] dial = {"Parfait. Maintenant que je suis prêt, explorons cette maison."};
            String[] dialEn = {"Perfect. Now that I'm ready, let's explore this house."};
            LeagueDialogueScreen dialogue = new LeagueDialogueScreen(
                net.velneza.data.Dialogue.createDialogue("none", "Ethan", english ? dialEn : dial));
            // The close action queues another task, so the title and the arena music start after
            // the dialogue closes.
            dialogue.setOnCloseAction(() -> {
                client.execute(() -> {
                    client.field_1705.method_34004(class_2561.method_43470(defaultTitle));
                    client.field_1705.method_34002(class_2561.method_43470(subtitle));
                    // Start Arena OST after dialogue closes
                    net.velneza.sound.MusicManager.playArenaOST(
                        net.velneza.sound.ModSounds.ARENA_POISON_OST);
                });
            });
            client.method_1507(dialogue);
        });
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    @Override
    public void method_25419() {
        // Both lifecycle overrides dispose; the disposed flag turns the second call into a no-op.
        disposeResources();
        super.method_25419();
    }

    @Override
    public void method_25432() {
        disposeResources();
        super.method_25432();
    }

    @Override
    public boolean method_25421() { return false; }

    private void disposeResources() {
        if (disposed) return;
        disposed = true;
        // Bumping the generation before cancelling makes the running loop fail its next
        // isDecodeCurrent check even if cancellation does not reach its thread.
        decodeGeneration.incrementAndGet();
        CompletableFuture<Void> pending = decoder;
        decoder = null;
        if (pending != null) pending.cancel(true);
        // Draining under the lock closes every buffered image and wakes a decoder blocked in
        // awaitBufferSpace so it can exit.
        synchronized (frameLock) {
            while (!frameBuffer.isEmpty()) closeImage(frameBuffer.removeFirst().image);
            frameLock.notifyAll();
        }
        class_310 client = class_310.method_1551();
        if (bgSound != null) {
            bgSound.stopSound();
            if (client != null && client.method_1483() != null) {
                client.method_1483().method_4870(bgSound);
            }
            bgSound = null;
        }
        // A registered texture is released through the texture manager; closing it directly is the
        // fallback when it has no id or the client is unavailable.
        if (sharedTextureId != null && client != null && client.method_1531() != null) {
            client.method_1531().method_4615(sharedTextureId);
        } else if (sharedTexture != null) {
            try { sharedTexture.close(); } catch (Exception ignored) {}
        }
        sharedTextureId = null;
        sharedTexture = null;
        if (initialized && client != null) {
            client.field_1690.method_45578(class_3419.field_15252).method_41748((double) originalWeatherVol);
        }
    }

    /**
     * Ignores null and swallows close errors so cleanup loops keep going.
     */
    private static void closeImage(class_1011 image) {
        if (image == null) return;
        try {
            image.close();
        } catch (Exception ignored) {}
    }

    static int maxBufferedFrames() {
        return MAX_BUFFERED_FRAMES;
    }

    /**
     * index is the 1-based frame number; image is null when the file was missing or failed to
     * decode.
     */
    private record DecodedFrame(int index, class_1011 image) {}

    /**
     * method_4793 returns false until stopSound is called from disposeResources, and method_16896
     * does nothing.
     */
    private final class CinematicSoundInstance
            extends class_1102
            implements class_1117 {
        private boolean done;

        private CinematicSoundInstance(class_3414 sound) {
            super(sound, class_3419.field_15250, class_1113.method_43221());
            this.field_5446 = false;
            this.field_5451 = 0;
            float masterVolume = net.velneza.config.VelneZaConfig.get().masterSoundVolume;
            VelneZaDiagnostics.info("[Cinematic] Poison soundtrack master volume: {}%", masterVolume);
            // Example: masterSoundVolume 50 gives 0.65, and 100 gives 1.3.
            this.field_5442 = (masterVolume / 100f) * 1.3f;
            this.field_5441 = 1.0f;
            this.field_18936 = true;
        }

        @Override
        public void method_16896() { }

        @Override
        public boolean method_4793() { return done; }

        private void stopSound() { done = true; }
    }
}
