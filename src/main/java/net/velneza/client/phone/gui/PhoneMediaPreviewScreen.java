/*
 * Shows a full-screen preview of one photo or video attached to a message, with Close and Save
 * buttons. The constructor copies the message JSON and decides from its kind fields whether it is
 * a video. Every later read of media size, timing and tile layout goes through the tolerant str
 * and num helpers, which fall back to defaults. Setup records the start time that drives video
 * frame selection and starts the clip's audio, and leaving stops that audio and reopens the phone
 * on the app it came from. Save downloads the media into the gallery asynchronously, and its
 * callbacks set the status line, the saving flag and a white flash.
 */
package net.velneza.client.phone.gui;

import com.google.gson.JsonObject;

import net.velneza.client.phone.PhoneAudioPolicy;
import net.velneza.client.phone.apps.SMSApp;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.phone.util.PhoneGalleryIndex;
import net.velneza.client.phone.util.PhoneTextureManager;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class PhoneMediaPreviewScreen extends class_437 {
    private final JsonObject message;
    private final String peerUuid;
    private final String peerName;
    private final ModernLeaguePhoneScreen.AppType returnApp;
    private final boolean video;
    /**
     * Wall-clock millis recorded at setup; renderVideo measures the playback position from it.
     */
    private long startedAt;
    /**
     * True while a download is in flight; it blocks a second Save click and switches the button
     * label.
     */
    private boolean saving;
    /**
     * Time of the last successful save; zero means no flash has happened yet.
     */
    private long flashAt;
    /**
     * Bottom status text, hidden while blank; written by the audio error callback and both save
     * callbacks.
     */
    private String status = "";

    public PhoneMediaPreviewScreen(JsonObject message, String peerUuid, String peerName) {
        this(message, peerUuid, peerName, ModernLeaguePhoneScreen.AppType.SMS);
    }

    public PhoneMediaPreviewScreen(JsonObject message, ModernLeaguePhoneScreen.AppType returnApp) {
        // Empty peer fields mean closing never prepares an SMS conversation target.
        this(message, "", "", returnApp);
    }

    public PhoneMediaPreviewScreen(JsonObject message, String peerUuid, String peerName, ModernLeaguePhoneScreen.AppType returnApp) {
        super(class_2561.method_43470("PokéPhone Media"));
        // A private deep copy, so later changes the caller makes to its JSON do not alter what is
        // shown or saved.
        this.message = message.deepCopy();
        this.peerUuid = peerUuid == null ? "" : peerUuid;
        this.peerName = peerName == null ? "" : peerName;
        this.returnApp = returnApp != null ? returnApp : ModernLeaguePhoneScreen.AppType.SMS;
        // Either field may mark a video, case-insensitively; anything else, including a missing
        // field, is treated as a photo.
        this.video = "VIDEO".equalsIgnoreCase(str(message, "kind")) || "VIDEO".equalsIgnoreCase(str(message, "media_kind"));
    }

    @Override public void method_49589() {
        super.method_49589();
        startedAt = System.currentTimeMillis();
        // Audio starts at offset zero and lasts the clip duration, which defaults to 7000 ms; any
        // error text goes to the status line.
        if (video) PhoneSocialClient.get().playXVideoAudio(str(message, "media_id"), num(message, "media_duration_ms", 7000), 0.0F, error -> status = error);
    }

    @Override public void method_25394(class_332 c, int mx, int my, float delta) {
        c.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF030509);
        c.method_25294(0, 0, this.field_22789, 46, 0xDD0B1018);
        c.method_25300(this.field_22793, video ? (LanguageUtil.isEnglish() ? "VIDEO" : "VIDÉO") : (LanguageUtil.isEnglish() ? "PHOTO" : "PHOTO"), this.field_22789 / 2, 16, 0xFFFFFFFF);
        // Missing sizes default to 16:9 for video and 9:16 for photos; Math.max keeps a zero or
        // negative height from dividing by zero in the ratio below.
        int mediaW = Math.max(1, num(message, "media_width", video ? 16 : 9));
        int mediaH = Math.max(1, num(message, "media_height", video ? 9 : 16));
        double ratio = mediaW / (double) mediaH;
        int maxW = Math.max(100, this.field_22789 - 44), maxH = Math.max(100, this.field_22790 - 112);
        // Fits the media inside the box while keeping its aspect. On a 400x300 screen a 16x9 clip
        // gives maxW 356 and maxH 188. The first dh is 200, which exceeds 188, so dh becomes 188
        // and dw 334, centred at x 33, y 52.
        int dw = maxW, dh = (int) Math.round(dw / ratio);
        if (dh > maxH) { dh = maxH; dw = (int) Math.round(dh * ratio); }
        int x = (this.field_22789 - dw) / 2, y = 52 + (maxH - dh) / 2;
        ModernRenderer.drawRoundedRect(c, x - 5, y - 5, dw + 10, dh + 10, 10, 0xFF151E2B);
        if (video) renderVideo(c, x, y, dw, dh);
        else {
            class_2960 texture = PhoneTextureManager.getOrLoadSocialMedia(str(message, "media_id"));
            // Until the texture is available an ellipsis placeholder is drawn, and the lookup is
            // retried on the next draw.
            if (texture != null) c.method_25293(texture, x, y, dw, dh, 0.0F, 0.0F, dw, dh, dw, dh);
            else c.method_25300(this.field_22793, "§7…", this.field_22789 / 2, y + dh / 2, 0xFFFFFFFF);
        }
        // Hover tests use the same rectangles as the click handler, so highlight and hit area
        // match.
        boolean close = inside(mx, my, 16, this.field_22790 - 46, 106, 30);
        boolean save = inside(mx, my, this.field_22789 - 122, this.field_22790 - 46, 106, 30);
        ModernRenderer.drawRoundedRect(c, 16, this.field_22790 - 46, 106, 30, 8, close ? 0xFF40516B : 0xFF253043);
        ModernRenderer.drawRoundedRect(c, this.field_22789 - 122, this.field_22790 - 46, 106, 30, 8, (save && !saving) ? 0xFF218C68 : 0xFF245846);
        c.method_25300(this.field_22793, LanguageUtil.isEnglish() ? "Close" : "Fermer", 69, this.field_22790 - 35, 0xFFFFFFFF);
        c.method_25300(this.field_22793, saving ? (LanguageUtil.isEnglish() ? "Saving…" : "Enregistrement…") : (LanguageUtil.isEnglish() ? "Save" : "Enregistrer"), this.field_22789 - 69, this.field_22790 - 35, 0xFFFFFFFF);
        if (!status.isBlank()) c.method_25300(this.field_22793, "§b" + status, this.field_22789 / 2, this.field_22790 - 61, 0xFFFFFFFF);
        long elapsed = System.currentTimeMillis() - flashAt;
        // The flash fades linearly over 240 ms from alpha 210: at 120 ms alpha is 105, shifted
        // into the top byte over white.
        if (flashAt > 0 && elapsed < 240) {
            int alpha = Math.max(0, (int) (210 * (1.0 - elapsed / 240.0)));
            c.method_25294(0, 0, this.field_22789, this.field_22790, alpha << 24 | 0xFFFFFF);
        }
    }

    private void renderVideo(class_332 c, int x, int y, int w, int h) {
        int fps = Math.max(1, num(message, "video_fps", 15));
        int frames = Math.max(1, num(message, "video_frame_count", 1));
        int tw = Math.max(1, num(message, "video_tile_width", 96));
        int th = Math.max(1, num(message, "video_tile_height", 54));
        int cols = Math.max(1, num(message, "video_tile_columns", 15));
        int duration = Math.max(1, num(message, "media_duration_ms", 7000));
        // The position loops over the clip duration; at 2500 ms and 15 fps the atlas frame is 37,
        // capped at the last frame.
        long elapsed = (System.currentTimeMillis() - startedAt) % duration;
        int frame = Math.min(frames - 1, (int) (elapsed * fps / 1000));
        // Ceiling division: 105 frames over 15 columns gives 7 rows.
        int rows = Math.max(1, (frames + cols - 1) / cols);
        String mediaId = str(message, "media_id");
        // Progressive segments are one second each, at most seven (0 to 6), with fifteen frames
        // per segment. At 2500 ms this gives segment 2, frame 7.
        int segment = Math.min(6, (int) (elapsed / 1000));
        int segmentFrame = Math.min(14, (int) ((elapsed % 1000) * 15 / 1000));
        int sourceW = Math.max(1, num(message, "media_width", 16));
        int sourceH = Math.max(1, num(message, "media_height", 9));
        boolean portrait = sourceH > sourceW;
        class_2960 progressive = PhoneTextureManager.getOrLoadSocialVideoSegment(mediaId, segment, false);
        // Requests the next second's segment ahead of time, but only when it starts before the
        // clip ends. With 7000 ms, segment 5 preloads segment 6 and segment 6 preloads nothing.
        if (segment < 6 && (segment + 1) * 1000 < duration) {
            PhoneTextureManager.getOrLoadSocialVideoSegment(mediaId, segment + 1, false);
        }
        if (progressive != null) {
            int progressiveW = portrait ? 360 : 640;
            int progressiveH = portrait ? 640 : 360;
            // Segment sheets hold 5 columns by 3 rows of 640x360 tiles, or 360x640 tiles for
            // portrait; frame 7 is column 2, row 1, at source offset (1280, 360).
            c.method_25293(progressive, x, y, w, h, (segmentFrame % 5) * progressiveW, (segmentFrame / 5) * progressiveH,
                    progressiveW, progressiveH, progressiveW * 5, progressiveH * 3);
            // A loaded segment wins, and the preview atlas below is only the fallback.
            return;
        }
        class_2960 atlas = PhoneTextureManager.getOrLoadSocialVideoPreview(mediaId);
        // Frame 37 with 15 columns of 96x54 tiles reads from (672, 108); with no texture at all a
        // dark rectangle is drawn.
        if (atlas != null) c.method_25293(atlas, x, y, w, h, (frame % cols) * tw, (frame / cols) * th, tw, th, cols * tw, rows * th);
        else c.method_25294(x, y, x + w, y + h, 0xFF090D16);
    }

    @Override public boolean method_25402(double mx, double my, int button) {
        // Only button 0 is handled here; other buttons go to the base class.
        if (button != 0) return super.method_25402(mx, my, button);
        if (inside(mx, my, 16, this.field_22790 - 46, 106, 30)) { method_25419(); return true; }
        // The saving flag turns repeated clicks during a download into no-ops until either
        // callback clears it.
        if (inside(mx, my, this.field_22789 - 122, this.field_22790 - 46, 106, 30) && !saving) {
            saving = true;
            // The gallery source depends only on where the screen returns: TWITTER gives a social
            // save, and every other app an SMS save.
            PhoneSocialClient.get().downloadMedia(str(message, "media_id"), video ? "VIDEO" : "IMAGE",
                    returnApp == ModernLeaguePhoneScreen.AppType.TWITTER ? PhoneGalleryIndex.Source.SOCIAL_SAVE : PhoneGalleryIndex.Source.SMS_SAVE,
                    file -> {
                saving = false;
                status = LanguageUtil.isEnglish() ? "Saved to Gallery" : "Enregistré dans la Galerie";
                // Starts the 240 ms white flash drawn at the end of the draw method.
                flashAt = System.currentTimeMillis();
                playCaptureSound();
            }, error -> {
                saving = false;
                status = saveError(error);
            });
            return true;
        }
        // Any other left click is consumed here, so it never reaches the base class.
        return true;
    }

    private void playCaptureSound() {
        SoundManager.playAction("velneza:phone.camera_screenshot",
                PhoneAudioPolicy.gain(0.75F), "ONE_SHOT", 0.0F, 0.0F, false);
    }

    private static String saveError(String code) {
        // String.valueOf turns a null code into "null", which falls to the default message. Each
        // case pairs an app error code with an HTTP status or a related failure.
        return switch (String.valueOf(code)) {
            case "media_forbidden", "http_403" -> LanguageUtil.isEnglish() ? "This media is no longer accessible" : "Ce média n'est plus accessible";
            case "media_not_found", "http_404" -> LanguageUtil.isEnglish() ? "This media no longer exists" : "Ce média n'existe plus";
            case "media_size_rejected", "media_package_too_large" -> LanguageUtil.isEnglish() ? "This media is too large to save" : "Ce média est trop volumineux";
            case "media_hash_mismatch", "media_save_failed" -> LanguageUtil.isEnglish() ? "The secure save failed" : "L'enregistrement sécurisé a échoué";
            default -> LanguageUtil.isEnglish() ? "Unable to save this media" : "Impossible d'enregistrer ce média";
        };
    }

    @Override public void method_25419() {
        PhoneSocialClient.get().stopXVideoAudio();
        // The conversation is restored only for SMS returns with a known peer, and before the
        // phone screen is opened.
        if (returnApp == ModernLeaguePhoneScreen.AppType.SMS && !peerUuid.isBlank()) SMSApp.prepareTarget(peerUuid, peerName);
        class_310.method_1551().method_1507(new ModernLeaguePhoneScreen(returnApp));
    }
    /**
     * Also stops the clip audio here, independently of the Close path above.
     */
    @Override public void method_25432() { PhoneSocialClient.get().stopXVideoAudio(); super.method_25432(); }
    @Override public boolean method_25421() { return false; }
    /**
     * Inclusive on all four edges.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    private static String str(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    /**
     * A missing key gives the fallback, as does any value getAsInt rejects, such as JSON null or
     * non-numeric text.
     */
    private static int num(JsonObject o, String k, int fallback) { try { return o.has(k) ? o.get(k).getAsInt() : fallback; } catch (Exception ignored) { return fallback; } }
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
