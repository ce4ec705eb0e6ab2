/*
 * Runs a phone camera over the live game view with two modes. In photo mode the shutter grabs the
 * framebuffer into a temporary PNG, the player crops it to a 9:16 or 16:9 window, and the export
 * is written into the phone gallery. In video mode it feeds frames plus microphone and
 * nearby-voice audio into a PhoneVideoRecorder for up to seven seconds. A volatile Phase field
 * drives the work: rendering, clicks, drags and scrolling all branch on it, and background tasks
 * on HttpExecutor hand results back through the client's execute so phase changes land on the
 * client thread. The static hooks locate the camera through the client's current screen, so they
 * act only while this screen is displayed. Cancel, gallery and teardown paths stop audio, abort
 * any recording and delete the temporary capture unless an async task still owns it.
 */
package net.velneza.client.phone.gui;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.velneza.client.phone.PhoneAudioPolicy;
import net.velneza.client.phone.apps.GalleryApp;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.util.PhoneGalleryIndex;
import net.velneza.client.phone.util.PhoneTextureManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.sound.ModSounds;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1011;
import net.minecraft.class_1109;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_5498;
import net.minecraft.class_742;

/**
 * Application Appareil : le joueur vise le monde réel du jeu, capture l’écran en PNG, recadre le motif
 * en vertical ou horizontal, puis l’enregistre dans la galerie téléphone. Le mode vidéo enregistre
 * un court clip avec le son du micro et des voix proches.
 */
public final class PhoneCameraScreen extends class_437 {
    /**
     * Milliseconds keep two saves in the same second from sharing a name, and the dots between
     * time fields keep colons out of the file name.
     */
    private static final DateTimeFormatter FILE_STAMP =
        DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss.SSS");
    /**
     * Set once by compareAndSet, so the shutter listener is registered at most once even if
     * attachSpatialShutterSounds is called repeatedly or concurrently.
     */
    private static final AtomicBoolean SPATIAL_SOUND_ATTACHED = new AtomicBoolean();
    /**
     * Width divided by height for portrait framing; landscape uses the inverse 16/9 in
     * aspectRatio, and cropBounds and cameraFrame both derive their sizes from it.
     */
    private static final double PORTRAIT_RATIO = 9.0 / 16.0;

    /**
     * Photo flow is LIVE, WRITING_CAPTURE, CROP, EXPORTING, then the return screen; video flow is
     * LIVE, RECORDING, FINALIZING_VIDEO. Failures fall back to LIVE, or to CROP during export.
     */
    private enum Phase { LIVE, WRITING_CAPTURE, CROP, EXPORTING, RECORDING, FINALIZING_VIDEO }
    private enum Orientation { PORTRAIT, LANDSCAPE }
    private enum CaptureMode { PHOTO, VIDEO }
    /**
     * The lens only changes the camera perspective through applyLens; the capture path itself is
     * the same for both.
     */
    private enum Lens { BACK, SELFIE }

    private final class_437 parent;
    private final Consumer<File> onSaved;
    private final ModernLeaguePhoneScreen.AppType returnApp;
    /**
     * The static hooks read this through the current screen, so it is volatile to make each write
     * visible to whichever thread calls them.
     */
    private volatile Phase phase = Phase.LIVE;
    /**
     * Temporary PNG written by captureFramebuffer and used as the crop source; it is deleted by
     * retake, by export success, or by the close paths.
     */
    private volatile File sourceFile;
    /**
     * Set on the client thread from the captured image before the async write starts, so
     * cropBounds can size the window while the file is still being written.
     */
    private volatile int sourceWidth;
    private volatile int sourceHeight;
    /**
     * Set by triggerShutter so the grab happens at the start of the next render call. While it is
     * set, activeFovZoom reports 1.0, and the live zoom is applied afterwards as a centre crop in
     * captureFramebuffer.
     */
    private boolean captureNextFrame;
    /**
     * Marks that the result was handed off or the screen was left on purpose, so method_25432
     * neither aborts the recorder nor deletes the source again.
     */
    private boolean completed;
    private boolean previousHudHidden;
    /**
     * Guards the HUD save so that repeated method_49589 calls do not overwrite the remembered
     * values with the already-hidden state, and so the restore in method_25432 happens once.
     */
    private boolean hudManaged;
    private class_5498 previousPerspective;
    private Orientation orientation = Orientation.PORTRAIT;
    private CaptureMode captureMode = CaptureMode.PHOTO;
    private Lens lens = Lens.BACK;
    /**
     * True while the right button is held; method_25393 then mirrors movement keys from the
     * window, and mouse drags turn the player.
     */
    private boolean navigating;
    private volatile PhoneVideoRecorder videoRecorder;
    private PhoneCameraAudioCapture audioCapture;
    /**
     * Immutable snapshot of other players' offsets from the camera, replaced as a whole about
     * every 100 ms. The voice hook therefore reads a consistent map without locking.
     */
    private volatile Map<UUID, VoiceVector> nearbyVoicePositions = Map.of();
    private long lastVoicePositionRefresh;
    private long videoStartedAtNanos;
    /**
     * Time at which the next video frame may be grabbed, which paces capture at roughly 15 frames
     * per second.
     */
    private long nextVideoFrameAtNanos;
    private boolean draggingCrop;
    private double centerX;
    private double centerY;
    /**
     * Crop zoom is kept within 1 to 3 by the scroll handler; the live zoom fields range from 1 to
     * 4, and liveZoom eases toward targetLiveZoom.
     */
    private double cropZoom = 1.0;
    private double liveZoom = 1.0;
    private double targetLiveZoom = 1.0;
    private long lastZoomUpdateNanos;
    /**
     * Millisecond timestamps for the flash and the focus ring animations; a flash value of 0 means
     * no flash has happened yet.
     */
    private long flashStartedAt;
    private long focusStartedAt;
    private double focusX;
    private double focusY;
    private String status = "";

    public PhoneCameraScreen(class_437 parent, ModernLeaguePhoneScreen.AppType returnApp, Consumer<File> onSaved) {
        super(class_2561.method_43470("PokéPhone Camera"));
        this.parent = parent;
        this.returnApp = returnApp;
        this.onSaved = onSaved;
    }

    /**
     * Overload that returns to the gallery app after a save or cancel.
     */
    public static void open(class_437 parent, Consumer<File> onSaved) {
        open(parent, ModernLeaguePhoneScreen.AppType.GALLERY, onSaved);
    }

    public static void open(class_437 parent, ModernLeaguePhoneScreen.AppType returnApp, Consumer<File> onSaved) {
        class_310 client = class_310.method_1551();
        // Does nothing when there is no client instance; otherwise it replaces the current screen
        // with the camera.
        if (client != null) client.method_1507(new PhoneCameraScreen(parent, returnApp, onSaved));
    }

    /**
     * Registers a social-event listener that plays the shutter sound at the position of another
     * loaded player who reported taking a shot.
     */
    public static void attachSpatialShutterSounds() {
        if (!SPATIAL_SOUND_ATTACHED.compareAndSet(false, true)) return;
        ItemBackendClient.get().onSocialEvent(event -> {
            if (!"PHONE_CAMERA_SHUTTER".equals(event.type)) return;
            class_310 client = class_310.method_1551();
            if (client == null || client.field_1687 == null || client.field_1724 == null) return;
            UUID actor;
            try {
                // The actor id may arrive with or without dashes, and dashedUuid normalises it. A
                // missing field or a malformed value throws, and the event is then dropped
                // silently.
                actor = UUID.fromString(dashedUuid(event.payload.get("actor_uuid").getAsString()));
            } catch (Exception ignored) {
                return;
            }
            for (class_742 player : client.field_1687.method_18456()) {
                // Skips the local player because playCameraShutter already plays the local sound,
                // so the player's own shot is not heard twice.
                if (!actor.equals(player.method_5667()) || player == client.field_1724) continue;
                // Plays only when method_5858 from the local player to the actor is at most 100.0;
                // beyond that bound the event is consumed with no sound.
                if (client.field_1724.method_5858(player) <= 100.0D) {
                    float pitch = 1.0F;
                    // A missing or non-numeric pitch leaves 1.0; a valid value is clamped into
                    // 0.25 to 2.0, so 3.0 becomes 2.0.
                    try { pitch = class_3532.method_15363(event.payload.get("pitch").getAsFloat(), 0.25F, 2.0F); } catch (Exception ignored) {}
                    client.field_1687.method_8486(
                        player.method_23317(), player.method_23318(), player.method_23321(),
                        ModSounds.CAMERA_SCREENSHOT, class_3419.field_15248,
                        0.35F, pitch, false
                    );
                }
                // Stops at the first player whose id matches, whether or not that player was in
                // range.
                return;
            }
        });
    }

    /**
     * Returns the live zoom factor only when this screen is open in LIVE or RECORDING with no
     * capture pending; otherwise it returns 1.0. Calling it also advances the shared easing clock
     * in updateLiveZoom.
     */
    public static double activeFovZoom() {
        class_310 client = class_310.method_1551();
        if (!(client != null && client.field_1755 instanceof PhoneCameraScreen camera)) return 1.0;
        if (camera.phase != Phase.LIVE && camera.phase != Phase.RECORDING) return 1.0;
        if (camera.captureNextFrame) return 1.0;
        return camera.updateLiveZoom();
    }

    public static void onMicrophoneFrame(short[] pcm) {
        class_310 client = class_310.method_1551();
        if (client == null || !(client.field_1755 instanceof PhoneCameraScreen camera)
            || camera.phase != Phase.RECORDING) return;
        // Copies the field to a local first because stopVideo can null it between the null check
        // and the call.
        PhoneVideoRecorder recorder = camera.videoRecorder;
        if (recorder != null) recorder.captureAudio(pcm);
    }

    /**
     * Mixes a nearby speaker into the recording with distance attenuation and stereo panning from
     * that speaker's offset in the latest position snapshot.
     */
    public static void onNearbyVoiceFrame(UUID speaker, short[] pcm, float voiceRange) {
        class_310 client = class_310.method_1551();
        if (client == null || speaker == null || pcm == null || pcm.length == 0) return;
        if (!(client.field_1755 instanceof PhoneCameraScreen camera)
            || camera.phase != Phase.RECORDING || camera.videoRecorder == null) return;
        VoiceVector vector = camera.nearbyVoicePositions.get(speaker);
        // The range is floored at 1 so that the divisions below never divide by zero or by a
        // negative value.
        double range = Math.max(1.0D, voiceRange);
        if (vector == null) {
            // Sans position connue pour ce locuteur, la voix est mixée au centre au lieu d’être perdue.
            camera.videoRecorder.mixMono(pcm, 0.65F, 0.65F, System.nanoTime());
            return;
        }
        double distance = Math.sqrt(vector.dx * vector.dx + vector.dy * vector.dy + vector.dz * vector.dz);
        // Speakers beyond the voice range are dropped entirely rather than mixed at minimum gain.
        if (distance > range) return;
        // Gain falls linearly with distance but never below 0.08. For example, dx 8 and distance
        // 10 in range 16 give gain 0.375 and pan 0.5, so the left channel is 0.375 × 0.675 ≈ 0.253
        // and the right channel stays at 0.375.
        float gain = (float) Math.max(0.08D, 1.0D - distance / range);
        // The pan comes from the world X offset divided by range, clamped to −1..1; the side away
        // from the speaker is cut by up to 65 %.
        float pan = (float) Math.max(-1.0D, Math.min(1.0D, vector.dx / range));
        float left = gain * (pan > 0.0F ? 1.0F - pan * 0.65F : 1.0F);
        float right = gain * (pan < 0.0F ? 1.0F + pan * 0.65F : 1.0F);
        camera.videoRecorder.mixMono(pcm, left, right, System.nanoTime());
    }

    /**
     * On first setup, this remembers the HUD flag and the perspective, then sets field_1842 to
     * true for the camera view; hudManaged keeps later calls from saving the altered state.
     */
    @Override
    public void method_49589() {
        super.method_49589();
        if (field_22787 != null && !hudManaged) {
            previousHudHidden = field_22787.field_1690.field_1842;
            previousPerspective = field_22787.field_1690.method_31044();
            field_22787.field_1690.field_1842 = true;
            hudManaged = true;
        }
    }

    /**
     * When the camera was opened from the phone, a fresh phone screen on returnApp is built
     * instead of going back to the old instance; any other parent is returned as-is.
     */
    private class_437 returnScreen() {
        return parent instanceof ModernLeaguePhoneScreen
            ? new ModernLeaguePhoneScreen(returnApp)
            : parent;
    }

    /**
     * The grab and the video frame happen before this screen draws anything, so the overlay and
     * flash drawn below do not appear in the captured image.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (captureNextFrame && phase == Phase.LIVE) captureFramebuffer();
        if (phase == Phase.RECORDING) {
            // Positions refresh before the frame is grabbed so that voice panning during recording
            // follows the current player layout.
            refreshNearbyVoicePositions();
            captureVideoFrame();
        }
        if (phase == Phase.CROP || phase == Phase.EXPORTING) renderCrop(ctx, mouseX, mouseY);
        else renderLiveOverlay(ctx, mouseX, mouseY);
        renderFlash(ctx);
    }

    /**
     * Shades everything outside the viewfinder with four rectangles, then draws the header, mode
     * buttons, zoom badge, focus ring, bottom bar and hint text.
     */
    private void renderLiveOverlay(class_332 ctx, int mouseX, int mouseY) {
        // The 72 and 82 margins must match the hit test in method_25402, or focus taps will miss
        // the drawn frame.
        int[] frame = cameraFrame(72, 82);
        int fx = frame[0], fy = frame[1], fw = frame[2], fh = frame[3];
        int shade = 0x99000000;
        ctx.method_25294(0, 0, field_22789, fy, shade);
        ctx.method_25294(0, fy + fh, field_22789, field_22790, shade);
        ctx.method_25294(0, fy, fx, fy + fh, shade);
        ctx.method_25294(fx + fw, fy, field_22789, fy + fh, shade);

        ctx.method_25294(0, 0, field_22789, 42, 0xB5000000);
        ctx.method_25300(field_22793,
            LanguageUtil.isEnglish() ? "§f§lPOKÉPHONE CAMERA" : "§f§lAPPAREIL POKÉPHONE", field_22789 / 2, 14, 0xFFFFFFFF);
        ctx.method_25300(field_22793,
            (orientation == Orientation.PORTRAIT
                ? (LanguageUtil.isEnglish() ? "Portrait · 9:16" : "Portrait · 9:16")
                : (LanguageUtil.isEnglish() ? "Landscape · 16:9" : "Paysage · 16:9"))
                + "  ·  " + (lens == Lens.SELFIE ? "SELFIE" : (LanguageUtil.isEnglish() ? "BACK" : "ARRIÈRE")),
            field_22789 / 2, 28, 0xFFB8C4D8);
        drawModeControls(ctx, mouseX, mouseY);
        drawViewfinder(ctx, fx, fy, fw, fh);
        double displayedZoom = updateLiveZoom();
        String zoomLabel = String.format(Locale.ROOT, "×%.1f", displayedZoom);
        int zoomW = Math.max(38, field_22793.method_1727(zoomLabel) + 14);
        ModernRenderer.drawRoundedRect(ctx, fx + fw - zoomW - 8, fy + 8, zoomW, 20, 10, 0xB8000000);
        ctx.method_25300(field_22793, zoomLabel,
            fx + fw - 8 - zoomW / 2, fy + 14, 0xFFFFD66B);
        // The focus ring shrinks from 32 to 24 px and fades over 850 ms. At 425 ms, p is 0.5,
        // which gives size 28 and alpha 110.
        if (System.currentTimeMillis() - focusStartedAt < 850L) {
            float p = (System.currentTimeMillis() - focusStartedAt) / 850.0F;
            int size = 24 + Math.round(8.0F * (1.0F - p));
            int color = ((int) (220.0F * (1.0F - p)) << 24) | 0x00FFD66B;
            outline(ctx, (int) focusX - size / 2, (int) focusY - size / 2, size, size, color);
        }

        int bottomY = field_22790 - 70;
        ctx.method_25294(0, bottomY - 10, field_22789, field_22790, 0xC9000000);
        boolean cancelHover = in(mouseX, mouseY, 18, bottomY + 10, 86, 30);
        ModernRenderer.drawRoundedRect(ctx, 18, bottomY + 10, 86, 30, 9, cancelHover ? 0xFF37465E : 0xCC202938);
        ctx.method_25300(field_22793, LanguageUtil.isEnglish() ? "Cancel" : "Annuler", 61, bottomY + 21, 0xFFFFFFFF);
        int shutterX = field_22789 / 2, shutterY = bottomY + 25;
        ModernRenderer.drawCircle(ctx, shutterX, shutterY, 24, 0xEFFFFFFF);
        // The inner disc is red in video mode and grey while a photo is being written, which
        // signals that the shutter is busy.
        ModernRenderer.drawCircle(ctx, shutterX, shutterY, 18,
            captureMode == CaptureMode.VIDEO ? 0xFFFF3B30
                : phase == Phase.WRITING_CAPTURE ? 0xFF7A8799 : 0xFFFFFFFF);
        outline(ctx, shutterX - 22, shutterY - 22, 44, 44, 0xFF9AA8BA);
        int galleryW = 86, galleryX = field_22789 - 18 - galleryW;
        boolean galleryHover = in(mouseX, mouseY, galleryX, bottomY + 10, galleryW, 30);
        ModernRenderer.drawRoundedRect(ctx, galleryX, bottomY + 10, galleryW, 30, 9, galleryHover ? 0xFF37465E : 0xCC202938);
        ctx.method_25300(field_22793,
            LanguageUtil.isEnglish() ? "🖼 Gallery" : "🖼 Galerie", galleryX + galleryW / 2, bottomY + 21, 0xFFFFFFFF);
        // The recording time is clamped to 0..7 s so the label never shows past the limit enforced
        // by captureVideoFrame.
        String hint = phase == Phase.RECORDING
            ? String.format(Locale.ROOT, "● %1.1fs / 7.0s",
                Math.min(7_000_000_000L, Math.max(0L, System.nanoTime() - videoStartedAtNanos)) / 1_000_000_000.0)
            : phase == Phase.FINALIZING_VIDEO
                ? (LanguageUtil.isEnglish() ? "Preparing video…" : "Préparation de la vidéo…")
            : phase == Phase.WRITING_CAPTURE
                ? (LanguageUtil.isEnglish() ? "Preparing photo…" : "Préparation de la photo…")
            : (LanguageUtil.isEnglish()
                ? "Right-click: move · Middle-click: shoot · Wheel: zoom"
                : "Clic droit : bouger · Clic molette : capturer · Molette : zoomer");
        ctx.method_25300(field_22793, hint, field_22789 / 2, bottomY - 4, 0xFFB8C4D8);
        if (!status.isBlank())
            ctx.method_25300(field_22793, status, field_22789 / 2, Math.max(48, fy - 17), 0xFFFF8A80);
    }

    /**
     * Three equal buttons across 276 px with 6 px gaps, each 88 px wide. The same arithmetic is
     * repeated in method_25402 for hit testing, so the two must change together.
     */
    private void drawModeControls(class_332 ctx, int mouseX, int mouseY) {
        String[] labels = {
            captureMode == CaptureMode.PHOTO
                ? (LanguageUtil.isEnglish() ? "PHOTO" : "PHOTO")
                : (LanguageUtil.isEnglish() ? "VIDEO" : "VIDÉO"),
            orientation == Orientation.PORTRAIT
                ? (LanguageUtil.isEnglish() ? "PORTRAIT" : "PORTRAIT")
                : (LanguageUtil.isEnglish() ? "LANDSCAPE" : "PAYSAGE"),
            lens == Lens.SELFIE ? "SELFIE" : (LanguageUtil.isEnglish() ? "BACK" : "ARRIÈRE")
        };
        int total = 276, gap = 6;
        int bw = (total - gap * 2) / 3, start = (field_22789 - total) / 2;
        for (int i = 0; i < 3; i++) {
            boolean hover = in(mouseX, mouseY, start + i * (bw + gap), 43, bw, 24);
            ModernRenderer.drawRoundedRect(ctx, start + i * (bw + gap), 43, bw, 24, 7,
                hover ? 0xFF3A506B : 0xCC172231);
            ctx.method_25300(field_22793, labels[i],
                start + i * (bw + gap) + bw / 2, 51, 0xFFFFFFFF);
        }
    }

    /**
     * Draws the crop editor: a full-screen backdrop, the source texture cut to cropBounds and
     * stretched into the frame, then the Retake and Save buttons.
     */
    private void renderCrop(class_332 ctx, int mouseX, int mouseY) {
        ctx.method_25294(0, 0, field_22789, field_22790, 0xFF05070B);
        ctx.method_25294(0, 0, field_22789, 47, 0xFF0D121B);
        ctx.method_25300(field_22793,
            LanguageUtil.isEnglish() ? "§f§lPORTRAIT CROP" : "§f§lRECADRAGE PORTRAIT", field_22789 / 2, 12, 0xFFFFFFFF);
        ctx.method_25300(field_22793,
            LanguageUtil.isEnglish()
                ? "Drag to frame · wheel to zoom"
                : "Glissez pour cadrer · molette pour zoomer",
            field_22789 / 2, 28, 0xFF9EADBF);

        int[] frame = cameraFrame(58, 80);
        int fx = frame[0], fy = frame[1], fw = frame[2], fh = frame[3];
        ModernRenderer.drawRoundedRect(ctx, fx - 4, fy - 4, fw + 8, fh + 8, 10, 0xFF1B2432);
        // The texture may still be loading from sourceFile, in which case the placeholder branch
        // shows a loading message.
        class_2960 texture = sourceFile == null ? null : PhoneTextureManager.getOrLoadScreenshot(sourceFile);
        int[] bounds = cropBounds();
        if (texture != null && bounds != null) {
            // The scissor keeps the stretched region inside the frame; it is paired with the
            // matching disable call right after the draw.
            ctx.method_44379(fx, fy, fx + fw, fy + fh);
            // Draws the cropBounds rectangle of a texture sized sourceWidth × sourceHeight into
            // the fw × fh frame.
            ctx.method_25293(texture, fx, fy, fw, fh, bounds[0], bounds[1], bounds[2], bounds[3], sourceWidth, sourceHeight);
            ctx.method_44380();
        } else {
            ctx.method_25294(fx, fy, fx + fw, fy + fh, 0xFF111721);
            ctx.method_25300(field_22793,
                LanguageUtil.isEnglish() ? "Loading preview…" : "Chargement de l’aperçu…",
                fx + fw / 2, fy + fh / 2, 0xFFB8C4D8);
        }
        drawViewfinder(ctx, fx, fy, fw, fh);

        int by = field_22790 - 56;
        boolean retakeHover = in(mouseX, mouseY, 18, by, 104, 32);
        boolean saveHover = in(mouseX, mouseY, field_22789 - 122, by, 104, 32);
        ModernRenderer.drawRoundedRect(ctx, 18, by, 104, 32, 9, retakeHover ? 0xFF37465E : 0xFF222C3A);
        ModernRenderer.drawRoundedRect(ctx, field_22789 - 122, by, 104, 32, 9, saveHover && phase != Phase.EXPORTING ? 0xFF29B883 : 0xFF1F6B55);
        ctx.method_25300(field_22793, LanguageUtil.isEnglish() ? "Retake" : "Reprendre", 70, by + 12, 0xFFFFFFFF);
        ctx.method_25300(field_22793,
            phase == Phase.EXPORTING
                ? (LanguageUtil.isEnglish() ? "Saving…" : "Enregistrement…")
                : (LanguageUtil.isEnglish() ? "Save" : "Enregistrer"),
            field_22789 - 70, by + 12, 0xFFFFFFFF);
        String zoomText = String.format(Locale.ROOT, "×%.1f", cropZoom);
        ctx.method_25300(field_22793, zoomText, field_22789 / 2, by + 4, 0xFFFFD66B);
        ctx.method_25300(field_22793,
            orientation == Orientation.PORTRAIT
                ? (LanguageUtil.isEnglish() ? "Secure PNG · max 1080×1920" : "PNG sécurisé · max 1080×1920")
                : (LanguageUtil.isEnglish() ? "Secure PNG · max 1920×1080" : "PNG sécurisé · max 1920×1080"),
            field_22789 / 2, by + 18, 0xFF8390A3);
        if (!status.isBlank()) ctx.method_25300(field_22793, status, field_22789 / 2, Math.max(48, fy - 16), 0xFFFF8A80);
    }

    /**
     * Draws the rule-of-thirds grid, a thin outline, and gold corner brackets 16 px long and 2 px
     * thick.
     */
    private void drawViewfinder(class_332 ctx, int x, int y, int w, int h) {
        int grid = 0x66FFFFFF;
        ctx.method_25294(x + w / 3, y, x + w / 3 + 1, y + h, grid);
        ctx.method_25294(x + 2 * w / 3, y, x + 2 * w / 3 + 1, y + h, grid);
        ctx.method_25294(x, y + h / 3, x + w, y + h / 3 + 1, grid);
        ctx.method_25294(x, y + 2 * h / 3, x + w, y + 2 * h / 3 + 1, grid);
        outline(ctx, x, y, w, h, 0xCCFFFFFF);
        int c = 16, t = 2, gold = 0xFFFFD66B;
        ctx.method_25294(x, y, x + c, y + t, gold); ctx.method_25294(x, y, x + t, y + c, gold);
        ctx.method_25294(x + w - c, y, x + w, y + t, gold); ctx.method_25294(x + w - t, y, x + w, y + c, gold);
        ctx.method_25294(x, y + h - t, x + c, y + h, gold); ctx.method_25294(x, y + h - c, x + t, y + h, gold);
        ctx.method_25294(x + w - c, y + h - t, x + w, y + h, gold); ctx.method_25294(x + w - t, y + h - c, x + w, y + h, gold);
    }

    /**
     * Grabs the framebuffer on the client thread, then encodes and writes it on HttpExecutor. On
     * success it enters CROP with a centred window.
     */
    private void captureFramebuffer() {
        // Cleared first so that an early return or a failure does not retry the grab on every
        // frame.
        captureNextFrame = false;
        if (field_22787 == null || phase != Phase.LIVE) return;
        // Switching phase before the async work makes further shutter presses no-ops until the
        // task finishes.
        phase = Phase.WRITING_CAPTURE;
        status = "";
        flashStartedAt = System.currentTimeMillis();
        // Le son part au déclenchement, avant la lecture et l’écriture de la capture.
        playCameraShutter(1.0F);
        // The zoom is snapshotted here because the task runs later on another thread; it is
        // clamped to the 1..4 live range.
        double captureZoom = class_3532.method_15350(targetLiveZoom, 1.0, 4.0);
        final class_1011 capture;
        try {
            // Pixels are read on the calling render path; only encoding and disk writes move to
            // the background. A failure restores LIVE with a message.
            capture = class_318.method_1663(field_22787.method_1522());
            sourceWidth = capture.method_4307();
            sourceHeight = capture.method_4323();
        } catch (Exception error) {
            phase = Phase.LIVE;
            status = LanguageUtil.isEnglish() ? "Capture failed" : "Capture impossible";
            return;
        }
        File directory = PhoneGalleryIndex.cameraTempDirectory();
        File raw = new File(directory, ".capture-" + UUID.randomUUID() + ".png");
        CompletableFuture.runAsync(() -> {
            // try-with-resources hands ownership of the image to the task, which closes it on the
            // worker thread whatever the outcome.
            try (capture) {
                Files.createDirectories(directory.toPath());
                if (captureZoom <= 1.0001) {
                    capture.method_4314(raw.toPath());
                } else {
                    // Digital zoom keeps the centre 1/zoom of the image. For 1920×1080 at zoom 2,
                    // the region is 960×540 at (480, 270), written into an image of the original
                    // size.
                    int cropW = Math.max(1, (int) Math.round(capture.method_4307() / captureZoom));
                    int cropH = Math.max(1, (int) Math.round(capture.method_4323() / captureZoom));
                    int cropX = Math.max(0, (capture.method_4307() - cropW) / 2);
                    int cropY = Math.max(0, (capture.method_4323() - cropH) / 2);
                    try (class_1011 zoomed = new class_1011(capture.method_4307(), capture.method_4323(), false)) {
                        capture.method_4300(cropX, cropY, cropW, cropH, zoomed);
                        zoomed.method_4314(raw.toPath());
                    }
                }
            } catch (Exception error) {
                // Wrapping the error makes the future complete exceptionally, which sends
                // whenComplete down its error branch.
                throw new RuntimeException(error);
            }
        }, HttpExecutor.INSTANCE).whenComplete((ignored, error) -> field_22787.execute(() -> {
            // If the player has already left this screen, nobody will crop the file, so it is
            // removed.
            if (field_22787.field_1755 != this) { deleteQuietly(raw); return; }
            if (error != null) {
                phase = Phase.LIVE;
                status = LanguageUtil.isEnglish() ? "Photo could not be prepared" : "La photo n’a pas pu être préparée";
                deleteQuietly(raw);
                return;
            }
            // The crop starts centred at zoom 1; cropBounds clamps the centre as soon as it runs.
            sourceFile = raw;
            centerX = sourceWidth / 2.0; centerY = sourceHeight / 2.0; cropZoom = 1.0;
            phase = Phase.CROP;
        }));
    }

    /**
     * Exports the current crop window to the gallery root on HttpExecutor, capped at 1080×1920 or
     * 1920×1080, then registers it in the gallery index.
     */
    private void exportCrop() {
        if (phase != Phase.CROP || sourceFile == null) return;
        // Bounds are computed on the client thread and captured by the task so later drags cannot
        // change them mid-export.
        int[] bounds = cropBounds();
        if (bounds == null) return;
        phase = Phase.EXPORTING;
        status = "";
        File raw = sourceFile;
        File outputDir = PhoneGalleryIndex.root();
        File output = new File(outputDir, "VelneZa_Phone_" + orientation.name().toLowerCase(Locale.ROOT)
            + "_" + FILE_STAMP.format(LocalDateTime.now()) + ".png");
        CompletableFuture.runAsync(() -> {
            try {
                Files.createDirectories(outputDir.toPath());
                try (InputStream input = Files.newInputStream(raw.toPath());
                     class_1011 original = class_1011.method_4309(input)) {
                    // The bounds are re-clamped against the decoded image in case its size differs
                    // from sourceWidth and sourceHeight; width and height stay at least 1.
                    int sx = class_3532.method_15340(bounds[0], 0, Math.max(0, original.method_4307() - 1));
                    int sy = class_3532.method_15340(bounds[1], 0, Math.max(0, original.method_4323() - 1));
                    int sw = class_3532.method_15340(bounds[2], 1, original.method_4307() - sx);
                    int sh = class_3532.method_15340(bounds[3], 1, original.method_4323() - sy);
                    double ratio = aspectRatio();
                    int maxW = orientation == Orientation.PORTRAIT ? 1080 : 1920;
                    int maxH = orientation == Orientation.PORTRAIT ? 1920 : 1080;
                    // In portrait on a 1920×1080 source at zoom 1, the crop is 607×1079, so outW
                    // is 607 and outH is round(607 / 0.5625) = 1079, and the output stays
                    // 607×1079.
                    int outW = Math.min(maxW, sw);
                    int outH = Math.max(1, (int) Math.round(outW / ratio));
                    // If the ratio-derived height exceeds the height limit, height is capped and
                    // width is recomputed from the ratio, keeping the output proportions.
                    if (outH > Math.min(maxH, sh)) { outH = Math.min(maxH, sh); outW = Math.max(1, (int) Math.round(outH * ratio)); }
                    try (class_1011 portrait = new class_1011(outW, outH, false)) {
                        original.method_4300(sx, sy, sw, sh, portrait);
                        portrait.method_4314(output.toPath());
                    }
                }
                // A failed index registration counts as an export failure, so the catch below
                // deletes the written file.
                if (!PhoneGalleryIndex.register(output, PhoneGalleryIndex.Source.CAMERA, null))
                    throw new IllegalStateException("gallery_index_failed");
            } catch (Exception error) {
                deleteQuietly(output);
                throw new RuntimeException(error);
            }
        }, HttpExecutor.INSTANCE).whenComplete((ignored, error) -> field_22787.execute(() -> {
            // After the screen is gone, a successful file stays in the gallery; on failure any
            // leftover output is removed.
            if (field_22787.field_1755 != this) {
                if (error != null) deleteQuietly(output);
                return;
            }
            if (error != null) {
                // On failure the phase returns to CROP with the temporary source kept, so Save can
                // be retried.
                phase = Phase.CROP;
                status = LanguageUtil.isEnglish() ? "Photo export failed" : "Échec de l’export photo";
                return;
            }
            // The temporary source is deleted only after a successful export, before the callback
            // and the screen switch.
            deleteQuietly(raw);
            sourceFile = null;
            completed = true;
            if (onSaved != null) onSaved.accept(output);
            field_22787.method_1507(returnScreen());
        }));
    }

    /**
     * Computes the source-pixel crop {x, y, w, h}: the largest ratio-shaped window that fits the
     * source, divided by cropZoom. It also clamps centerX and centerY in place, so callers use it
     * to re-clamp after moving the centre.
     */
    private int[] cropBounds() {
        if (sourceWidth <= 0 || sourceHeight <= 0) return null;
        double ratio = aspectRatio();
        // For a 1920×1080 source in portrait, baseW = min(1920, 1080 × 0.5625) = 607.5 and baseH =
        // 1080. At zoom 2, the window becomes 303.75 × 540.
        double baseW = Math.min(sourceWidth, sourceHeight * ratio);
        double baseH = baseW / ratio;
        double cw = Math.max(9.0, baseW / cropZoom);
        double ch = Math.max(16.0, baseH / cropZoom);
        // The centre is kept at least half a window from every edge; with a 303.75 px window on a
        // 1920 px source, centerX stays within 151.9..1768.1.
        centerX = class_3532.method_15350(centerX, cw / 2.0, sourceWidth - cw / 2.0);
        centerY = class_3532.method_15350(centerY, ch / 2.0, sourceHeight - ch / 2.0);
        // Integer sizes are floored at 9 px, and height is re-derived from width so the ratio
        // survives rounding. At zoom 2, width 303 gives height round(538.67) = 539.
        int iw = Math.max(9, Math.min(sourceWidth, (int) Math.floor(cw)));
        int ih = Math.max(9, Math.min(sourceHeight, (int) Math.round(iw / ratio)));
        // If the derived height overflows the source, height is capped and width is recomputed
        // from it.
        if (ih > sourceHeight) { ih = sourceHeight; iw = Math.max(1, (int) Math.round(ih * ratio)); }
        // The final origin is clamped again because integer rounding can push the window past an
        // edge by a pixel.
        int ix = class_3532.method_15340((int) Math.round(centerX - iw / 2.0), 0, sourceWidth - iw);
        int iy = class_3532.method_15340((int) Math.round(centerY - ih / 2.0), 0, sourceHeight - ih);
        return new int[] { ix, iy, iw, ih };
    }

    private double aspectRatio() {
        return orientation == Orientation.PORTRAIT ? PORTRAIT_RATIO : 16.0 / 9.0;
    }

    /**
     * Fits a ratio-shaped viewfinder between top and bottomSpace, at least 100 px tall and no
     * wider than the screen minus 36 px, centred horizontally. On a 480×270 screen with margins 72
     * and 82 in portrait, it returns {207, 72, 65, 116}.
     */
    private int[] cameraFrame(int top, int bottomSpace) {
        int availableH = Math.max(100, field_22790 - top - bottomSpace);
        int fh = availableH, fw = Math.max(56, (int) Math.round(fh * aspectRatio()));
        int maxW = Math.max(80, field_22789 - 36);
        // When the width cap applies, height is recomputed from the ratio with an 80 px floor.
        if (fw > maxW) { fw = maxW; fh = Math.max(80, (int) Math.round(fw / aspectRatio())); }
        return new int[] { (field_22789 - fw) / 2, top + Math.max(0, (availableH - fh) / 2), fw, fh };
    }

    /**
     * Creates the recorder and starts audio capture before switching to RECORDING. Any exception
     * leaves the phase at LIVE with a message.
     */
    private void startVideo() {
        if (field_22787 == null || phase != Phase.LIVE) return;
        try {
            File directory = PhoneGalleryIndex.root();
            File output = new File(directory, "VelneZa_Video_" + orientation.name().toLowerCase(Locale.ROOT)
                + "_" + FILE_STAMP.format(LocalDateTime.now()) + ".lwvideo");
            // The recording resolution is fixed at 480×854 or 854×480 regardless of screen size.
            int w = orientation == Orientation.PORTRAIT ? 480 : 854;
            int h = orientation == Orientation.PORTRAIT ? 854 : 480;
            videoRecorder = new PhoneVideoRecorder(output, w, h);
            audioCapture = PhoneCameraAudioCapture.start(videoRecorder);
            nearbyVoicePositions = Map.of();
            lastVoicePositionRefresh = 0L;
            videoStartedAtNanos = System.nanoTime();
            nextVideoFrameAtNanos = videoStartedAtNanos;
            phase = Phase.RECORDING; status = "";
            // The low 0.30 pitch also marks the backend packet as VIDEO, because playCameraShutter
            // uses 0.7 as its dividing line.
            playCameraShutter(0.30F);
        } catch (Exception error) {
            status = LanguageUtil.isEnglish() ? "Video recorder unavailable" : "Enregistreur vidéo indisponible";
        }
    }

    /**
     * Called every render while recording. It stops at 7 s, 105 frames or recorder capacity, and
     * otherwise grabs at most one frame per 66.7 ms.
     */
    private void captureVideoFrame() {
        long now = System.nanoTime();
        PhoneVideoRecorder recorder = videoRecorder;
        if (recorder == null) return;
        if (now - videoStartedAtNanos >= 7_000_000_000L
            || recorder.frames() >= 105
            || recorder.capacityReached()) { stopVideo(); return; }
        if (now < nextVideoFrameAtNanos || !recorder.canCapture()) return;
        // Because now has already passed the previous slot, the next slot lands one interval after
        // now; frames missed by a slow render are skipped, not caught up in a burst.
        nextVideoFrameAtNanos = Math.max(nextVideoFrameAtNanos + 66_666_666L, now + 66_666_666L);
        try {
            recorder.capture(class_318.method_1663(field_22787.method_1522()), 1.0);
        } catch (Exception error) {
            // Any capture failure ends the recording through stopVideo, which finalizes whatever
            // was already captured.
            stopVideo();
            status = LanguageUtil.isEnglish() ? "Video capture failed" : "Échec de la capture vidéo";
        }
    }

    /**
     * Repeated calls are no-ops once the phase or recorder no longer match. Audio stops before
     * finishing, and the field is nulled so the static hooks stop feeding this recorder.
     */
    private void stopVideo() {
        if (phase != Phase.RECORDING || videoRecorder == null) return;
        stopAudioCapture();
        phase = Phase.FINALIZING_VIDEO;
        PhoneVideoRecorder recorder = videoRecorder;
        videoRecorder = null;
        // The callback registers the file in the gallery index and deletes it on any error, then
        // does all screen work through execute.
        recorder.finish((file, error) -> {
            Throwable indexedError = error;
            if (indexedError == null && file != null
                && !PhoneGalleryIndex.register(file, PhoneGalleryIndex.Source.CAMERA, null)) {
                indexedError = new IllegalStateException("gallery_index_failed");
            }
            if (indexedError != null && file != null) deleteQuietly(file);
            Throwable finalError = indexedError;
            field_22787.execute(() -> {
                // If the screen has already been left, a good file is still reported through
                // onSaved but the displayed screen is not changed.
                if (field_22787.field_1755 != this) {
                    if (finalError != null && file != null) deleteQuietly(file);
                    else if (file != null) {
                        completed = true;
                        if (onSaved != null) onSaved.accept(file);
                    }
                    return;
                }
                if (finalError == null && file != null) {
                    completed = true;
                    if (onSaved != null) onSaved.accept(file);
                    field_22787.method_1507(returnScreen());
                    return;
                }
                // On failure the phase returns to LIVE so the player can shoot again.
                phase = Phase.LIVE;
                status = LanguageUtil.isEnglish() ? "Video could not be saved" : "La vidéo n’a pas pu être enregistrée";
            });
        });
    }

    /**
     * A 260 ms white flash fading from alpha 235; at 130 ms the alpha is 117.
     */
    private void renderFlash(class_332 ctx) {
        long elapsed = System.currentTimeMillis() - flashStartedAt;
        if (flashStartedAt <= 0 || elapsed >= 260) return;
        float p = elapsed / 260.0F;
        int alpha = class_3532.method_15340((int) (235.0F * (1.0F - p)), 0, 235);
        ctx.method_25294(0, 0, field_22789, field_22790, (alpha << 24) | 0xFFFFFF);
    }

    /**
     * Right button starts navigation and middle button fires the shutter in LIVE or RECORDING;
     * left clicks are dispatched per phase and consumed even when they hit no control.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 1 && (phase == Phase.LIVE || phase == Phase.RECORDING)) { navigating = true; return true; }
        if (button == 2 && (phase == Phase.LIVE || phase == Phase.RECORDING)) {
            triggerShutter();
            return true;
        }
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        if (phase == Phase.LIVE || phase == Phase.RECORDING) {
            int total = 276, gap = 6;
            int bw = (total - gap * 2) / 3, start = (field_22789 - total) / 2;
            // Mode, orientation and lens toggles work only in LIVE, so none of them can change in
            // the middle of a recording.
            if (phase == Phase.LIVE && in(mouseX, mouseY, start, 43, bw, 24)) {
                captureMode = captureMode == CaptureMode.PHOTO ? CaptureMode.VIDEO : CaptureMode.PHOTO; return true;
            }
            if (phase == Phase.LIVE && in(mouseX, mouseY, start + bw + gap, 43, bw, 24)) {
                orientation = orientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
                return true;
            }
            if (phase == Phase.LIVE && in(mouseX, mouseY, start + 2 * (bw + gap), 43, bw, 24)) {
                lens = lens == Lens.BACK ? Lens.SELFIE : Lens.BACK; applyLens(); return true;
            }
            int[] frame = cameraFrame(72, 82);
            // A tap inside the frame only starts the focus ring animation; it does not change the
            // capture.
            if (in(mouseX, mouseY, frame[0], frame[1], frame[2], frame[3])) {
                focusX = mouseX; focusY = mouseY; focusStartedAt = System.currentTimeMillis(); return true;
            }
            int bottomY = field_22790 - 70;
            if (in(mouseX, mouseY, 18, bottomY + 10, 86, 30)) { method_25419(); return true; }
            int galleryW = 86, galleryX = field_22789 - 18 - galleryW;
            if (in(mouseX, mouseY, galleryX, bottomY + 10, galleryW, 30)) {
                openGalleryFromCamera();
                return true;
            }
            double dx = mouseX - field_22789 / 2.0, dy = mouseY - (bottomY + 25.0);
            // The shutter accepts clicks within a 28 px radius, a little larger than the 24 px
            // disc that is drawn.
            if (dx * dx + dy * dy <= 28.0 * 28.0) { triggerShutter(); return true; }
            return true;
        }
        if (phase == Phase.CROP) {
            int[] frame = cameraFrame(58, 80);
            // Pressing inside the frame starts a crop drag; the Retake and Save boxes use the same
            // coordinates as renderCrop.
            if (in(mouseX, mouseY, frame[0], frame[1], frame[2], frame[3])) { draggingCrop = true; return true; }
            int by = field_22790 - 56;
            if (in(mouseX, mouseY, 18, by, 104, 32)) { retake(); return true; }
            if (in(mouseX, mouseY, field_22789 - 122, by, 104, 32)) { exportCrop(); return true; }
        }
        return true;
    }

    /**
     * In any phase other than LIVE or RECORDING this does nothing, so presses during writing, crop
     * or finalizing are ignored.
     */
    private void triggerShutter() {
        if (phase == Phase.RECORDING) stopVideo();
        else if (phase == Phase.LIVE && captureMode == CaptureMode.VIDEO) startVideo();
        else if (phase == Phase.LIVE) captureNextFrame = true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // A right-drag while navigating passes the drag deltas to the local player's method_5872,
        // letting the player steer the view without leaving the screen.
        if (navigating && button == 1 && (phase == Phase.LIVE || phase == Phase.RECORDING) && field_22787 != null && field_22787.field_1724 != null) {
            field_22787.field_1724.method_5872(deltaX, deltaY);
            return true;
        }
        if (phase == Phase.CROP && draggingCrop && button == 0) {
            int[] frame = cameraFrame(58, 80);
            int[] bounds = cropBounds();
            if (bounds != null) {
                // Screen pixels are converted to source pixels. With a 607 px crop shown in a 65
                // px frame, a 10 px drag moves the centre about 93 source pixels the opposite way,
                // so the image follows the cursor.
                centerX -= deltaX * bounds[2] / Math.max(1.0, frame[2]);
                centerY -= deltaY * bounds[3] / Math.max(1.0, frame[3]);
                // Called again after the move so the new centre is clamped back inside the source.
                cropBounds();
            }
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Releasing any button ends a crop drag; releasing the right button also stops navigation
        // and lets go of every movement key.
        if (button == 1) { navigating = false; releaseMovement(); }
        draggingCrop = false; return true;
    }

    @Override
    public void method_25393() {
        super.method_25393();
        if (field_22787 == null || field_22787.field_1690 == null) return;
        // While navigating, seven option key bindings are set from the raw key state of the window
        // so movement works while this screen is open.
        if (navigating) {
            long window = field_22787.method_22683().method_4490();
            syncKey(field_22787.field_1690.field_1894, window);
            syncKey(field_22787.field_1690.field_1881, window);
            syncKey(field_22787.field_1690.field_1913, window);
            syncKey(field_22787.field_1690.field_1849, window);
            syncKey(field_22787.field_1690.field_1903, window);
            syncKey(field_22787.field_1690.field_1832, window);
            syncKey(field_22787.field_1690.field_1867, window);
        } else {
            releaseMovement();
        }
    }

    /**
     * Looks up the bound key from its translation key and polls it on the window; any exception
     * leaves the binding released instead of stuck down.
     */
    private static void syncKey(class_304 binding, long window) {
        try {
            class_3675.class_306 key = class_3675.method_15981(binding.method_1428());
            binding.method_23481(class_3675.method_15987(window, key.method_1444()));
        } catch (Exception ignored) {
            binding.method_23481(false);
        }
    }

    /**
     * Clears all seven mirrored bindings; it runs each tick when not navigating, on right release
     * and on close.
     */
    private void releaseMovement() {
        if (field_22787 == null || field_22787.field_1690 == null) return;
        field_22787.field_1690.field_1894.method_23481(false);
        field_22787.field_1690.field_1881.method_23481(false);
        field_22787.field_1690.field_1913.method_23481(false);
        field_22787.field_1690.field_1849.method_23481(false);
        field_22787.field_1690.field_1903.method_23481(false);
        field_22787.field_1690.field_1832.method_23481(false);
        field_22787.field_1690.field_1867.method_23481(false);
    }

    /**
     * Sets the perspective to field_26666 for SELFIE and to field_26664 for BACK; the perspective
     * saved earlier is restored in method_25432.
     */
    private void applyLens() {
        if (field_22787 == null) return;
        field_22787.field_1690.method_31043(lens == Lens.SELFIE
            ? class_5498.field_26666
            : class_5498.field_26664);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Vertical wheel movement wins; horizontal movement is used only when the vertical amount
        // is zero.
        double amount = verticalAmount != 0.0 ? verticalAmount : horizontalAmount;
        if (phase == Phase.LIVE || phase == Phase.RECORDING) {
            if (amount == 0.0) return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
            // Live zoom is multiplicative. Two notches from 1.0 give 1.14² ≈ 1.30, and the result
            // is clamped to 1..4.
            targetLiveZoom = class_3532.method_15350(targetLiveZoom * Math.pow(1.14, amount), 1.0, 4.0);
            // Snaps back to exactly 1.0 so that scrolling out lands on the unzoomed case after
            // repeated multiplications.
            if (Math.abs(targetLiveZoom - 1.0) < 0.015) targetLiveZoom = 1.0;
            return true;
        }
        if (phase != Phase.CROP) return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        // Crop zoom is additive at 0.12 per notch within 1..3; cropBounds then re-clamps the
        // centre for the new window size.
        cropZoom = class_3532.method_15350(cropZoom + amount * 0.12, 1.0, 3.0);
        cropBounds();
        return true;
    }

    /**
     * Eases liveZoom toward the target at rate 14 per second. At 1/60 s the blend is about 0.208,
     * so going from 1.0 toward 2.0 moves to about 1.208.
     */
    private double updateLiveZoom() {
        long now = System.nanoTime();
        // The first call only stamps the clock, so no jump comes from an arbitrary earlier time.
        if (lastZoomUpdateNanos == 0L) {
            lastZoomUpdateNanos = now;
            return liveZoom;
        }
        // The step is capped at 0.1 s so that a long pause between calls does not jump straight to
        // the target.
        double elapsed = Math.min(0.10D, Math.max(0.0D, (now - lastZoomUpdateNanos) / 1_000_000_000.0D));
        lastZoomUpdateNanos = now;
        double blend = 1.0D - Math.exp(-14.0D * elapsed);
        liveZoom += (targetLiveZoom - liveZoom) * blend;
        if (Math.abs(targetLiveZoom - liveZoom) < 0.001D) liveZoom = targetLiveZoom;
        return class_3532.method_15350(liveZoom, 1.0, 4.0);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // In CROP, Enter and keypad Enter (GLFW codes 257 and 335) save just like the Save button.
        if ((keyCode == 257 || keyCode == 335) && phase == Phase.CROP) { exportCrop(); return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Deletes the temporary capture and returns to LIVE with crop zoom reset; the crop centre is
     * reset on the next capture.
     */
    private void retake() { File old = sourceFile; sourceFile = null; deleteQuietly(old); phase = Phase.LIVE; cropZoom = 1.0; status = ""; }

    /** Ouvre la galerie ; depuis les SMS ou Twitter, la galerie est préparée pour choisir une image. */
    private void openGalleryFromCamera() {
        // Stops any recording and discards the temporary capture first, then sets completed so
        // method_25432 does not repeat the cleanup.
        stopAudioCapture();
        if (videoRecorder != null) {
            videoRecorder.abort();
            videoRecorder = null;
        }
        File old = sourceFile;
        sourceFile = null;
        deleteQuietly(old);
        completed = true;
        if (field_22787 == null) return;
        if (returnApp == ModernLeaguePhoneScreen.AppType.SMS
            || returnApp == ModernLeaguePhoneScreen.AppType.TWITTER) {
            // For SMS and Twitter, returnApp and onSaved are passed to GalleryApp.preparePicker
            // before the gallery opens.
            GalleryApp.preparePicker(returnApp, onSaved);
        }
        field_22787.method_1507(new ModernLeaguePhoneScreen(ModernLeaguePhoneScreen.AppType.GALLERY));
    }

    /**
     * Cancel path: stops audio, aborts any recording, deletes the temporary capture and goes to
     * returnScreen.
     */
    @Override
    public void method_25419() {
        stopAudioCapture();
        if (videoRecorder != null) { videoRecorder.abort(); videoRecorder = null; }
        File old = sourceFile;
        sourceFile = null;
        deleteQuietly(old);
        completed = true;
        if (field_22787 != null) field_22787.method_1507(returnScreen());
    }

    @Override
    public void method_25432() {
        stopAudioCapture();
        // A recorder that was not handed off is aborted here, which covers leaving the screen by
        // any path that skipped the cancel logic.
        if (!completed && videoRecorder != null) { videoRecorder.abort(); videoRecorder = null; }
        releaseMovement();
        navigating = false;
        // Restores the HUD flag and the perspective saved by method_49589, only once thanks to
        // hudManaged.
        if (field_22787 != null && hudManaged) {
            field_22787.field_1690.field_1842 = previousHudHidden;
            if (previousPerspective != null) field_22787.field_1690.method_31043(previousPerspective);
            hudManaged = false;
        }
        // Pendant l’écriture ou l’export, les fichiers sont encore gérés par la tâche asynchrone.
        if (!completed && phase != Phase.WRITING_CAPTURE && phase != Phase.EXPORTING) deleteQuietly(sourceFile);
        super.method_25432();
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * The edges are inclusive, so a box of width bw accepts bw + 1 pixel columns.
     */
    private static boolean in(double x, double y, int bx, int by, int bw, int bh) {
        return x >= bx && x <= bx + bw && y >= by && y <= by + bh;
    }

    /**
     * Draws a 1 px border inside the w × h box.
     */
    private static void outline(class_332 ctx, int x, int y, int w, int h, int color) {
        ctx.method_25294(x, y, x + w, y + 1, color); ctx.method_25294(x, y + h - 1, x + w, y + h, color);
        ctx.method_25294(x, y, x + 1, y + h, color); ctx.method_25294(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * Ignores null and missing files and swallows every deletion error.
     */
    private static void deleteQuietly(File file) {
        if (file == null) return;
        try { Files.deleteIfExists(file.toPath()); } catch (Exception ignored) {}
    }

    /**
     * The field is nulled before close, so a second call is a no-op; the voice snapshot is cleared
     * at the same time.
     */
    private void stopAudioCapture() {
        PhoneCameraAudioCapture capture = audioCapture;
        audioCapture = null;
        if (capture != null) capture.close();
        nearbyVoicePositions = Map.of();
    }

    /**
     * Throttled to once per 100 ms. It records each other player's offset from the position read
     * via field_1773 within 128 blocks, comparing squared distance.
     */
    private void refreshNearbyVoicePositions() {
        long now = System.currentTimeMillis();
        if (now - lastVoicePositionRefresh < 100L
            || field_22787 == null || field_22787.field_1687 == null) return;
        lastVoicePositionRefresh = now;
        class_243 listener = field_22787.field_1773.method_19418().method_19326();
        Map<UUID, VoiceVector> next = new HashMap<>();
        for (class_742 player : field_22787.field_1687.method_18456()) {
            if (field_22787.field_1724 != null && player.method_5667().equals(field_22787.field_1724.method_5667())) continue;
            double dx = player.method_23317() - listener.field_1352;
            double dy = player.method_23318() - listener.field_1351;
            double dz = player.method_23321() - listener.field_1350;
            if (dx * dx + dy * dy + dz * dz <= 128D * 128D) {
                next.put(player.method_5667(), new VoiceVector(dx, dy, dz));
            }
        }
        // Map.copyOf publishes an immutable snapshot with a single volatile write for
        // onNearbyVoiceFrame.
        nearbyVoicePositions = Map.copyOf(next);
    }

    /** Joue le son d’obturateur localement puis signale la prise de vue au backend. */
    public static void playCameraShutter(float pitch) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        // In a world, the sound plays at the player's position; otherwise it goes through the
        // sound manager as a plain sound. Both paths are scaled by PhoneAudioPolicy.gain.
        if (client.field_1687 != null && client.field_1724 != null) {
            client.field_1687.method_8486(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(),
                ModSounds.CAMERA_SCREENSHOT, class_3419.field_15248,
                PhoneAudioPolicy.gain(0.35F), pitch, false);
        } else {
            client.method_1483().method_4873(class_1109.method_4757(
                ModSounds.CAMERA_SCREENSHOT, pitch,
                PhoneAudioPolicy.gain(0.35F)));
        }
        JsonObject packet = new JsonObject();
        packet.addProperty("type", "PHONE_CAMERA_SHUTTER");
        // Pitch below 0.7 marks a VIDEO shot, since startVideo uses 0.30 and captureFramebuffer
        // uses 1.0; the nonce is random for each shot.
        packet.addProperty("kind", pitch < 0.7F ? "VIDEO" : "PHOTO");
        packet.addProperty("nonce", UUID.randomUUID().toString());
        ItemBackendClient.get().sendInstrumentPacket(packet);
    }

    /**
     * Removes dashes and, for 32 characters, re-inserts them in 8-4-4-4-12 groups. Any other
     * length returns the input unchanged, so UUID.fromString rejects it and the listener drops the
     * event.
     */
    private static String dashedUuid(String value) {
        String clean = value == null ? "" : value.replace("-", "").trim();
        return clean.length() == 32 ? clean.substring(0, 8) + "-" + clean.substring(8, 12)
            + "-" + clean.substring(12, 16) + "-" + clean.substring(16, 20)
            + "-" + clean.substring(20) : value;
    }

    /**
     * World-space offset from the camera position to another player, used for distance and panning
     * in onNearbyVoiceFrame.
     */
    private record VoiceVector(double dx, double dy, double dz) {}
}
