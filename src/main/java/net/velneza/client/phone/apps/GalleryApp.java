/*
 * Shows the phone's local gallery of photos and videos as a three-column grid with All, Photos and
 * Videos tabs, plus a full-screen preview with previous and next arrows and actions to share, set
 * a wallpaper or move media to a trash folder. render is the per-frame entry point. It first
 * drains static hand-off slots that the camera callback and other apps fill, then starts an
 * asynchronous gallery scan when one is due, then draws either the grid or the preview. Background
 * work posts its results back through the client's execute. This keeps the media list and the
 * flags changing on the client thread. Videos are sprite sheets stepped by wall-clock time, and
 * their audio restarts on each loop. In picker mode the chosen file goes to the caller's callback
 * and the return app is reopened.
 */
package net.velneza.client.phone.apps;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.gui.PhoneCameraScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.rendering.PhoneTheme;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.phone.util.PhoneGalleryIndex;
import net.velneza.client.phone.util.PhoneTextureManager;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

public class GalleryApp {
    /**
     * GRID shows thumbnails and PREVIEW shows the single file in selected. Any state that leads to
     * PREVIEW without a valid selected file falls back to GRID on the next preview frame.
     */
    private enum Mode { GRID, PREVIEW }
    private enum GalleryTab { ALL, PHOTOS, VIDEOS }

    /**
     * ARGB colours shared by the grid, its cards and the accent parts of the header and status
     * toast.
     */
    private static final int BG = 0xFF0B101B;
    private static final int CARD_BG = 0xFF121A2A;
    private static final int CARD_HOVER = 0xFF19243A;
    private static final int CARD_BORDER = 0xFF22314A;
    private static final int CYAN = 0xFF38BDF8;

    private Mode mode = Mode.GRID;
    private GalleryTab currentTab = GalleryTab.ALL;
    /**
     * Static slots let code with no handle on this instance hand work over, such as the camera
     * callback or another app asking for a picker. Each slot holds at most one pending value,
     * which render takes with getAndSet(null) so it is used once.
     */
    private static final AtomicReference<File> PENDING_CAMERA_PHOTO = new AtomicReference<>();
    private static final AtomicReference<Consumer<File>> PENDING_PICKER = new AtomicReference<>();
    /**
     * App to reopen once a picker finishes. completePicker and cancelPicker consume it;
     * resetPendingState and preparePicker also write it.
     */
    private static final AtomicReference<ModernLeaguePhoneScreen.AppType> PICKER_RETURN_APP = new AtomicReference<>();
    /**
     * Gallery files in display order. A scan replaces the whole list, new captures are put first,
     * and trashing removes the file.
     */
    private final List<File> screenshots = new ArrayList<>();
    private File selected;
    /**
     * scroll is the drawn offset and eases toward targetScroll each frame. targetScroll is what
     * callers set, and renderGrid clamps it to the content height.
     */
    private float scroll;
    private float targetScroll;
    /**
     * loading stops a second scan from starting while one runs. initialized records that at least
     * one scan, or a capture, has finished. retryLoad and nextLoadAt schedule a fresh scan 2
     * seconds after a failed or unstable one.
     */
    private boolean loading;
    private boolean shareOpen;
    private boolean deleteConfirm;
    /**
     * Set while an upload, share or trash is in flight. It blocks the action buttons and the
     * camera button until a callback clears it.
     */
    private boolean busy;
    private boolean initialized;
    private boolean retryLoad;
    private long nextLoadAt;
    /**
     * Non-null only while another app is using the gallery as a media picker. It switches the
     * header, the action row and the toast position.
     */
    private Consumer<File> picker;
    private final PhoneShareContactPicker shareContacts = new PhoneShareContactPicker();
    /**
     * One-line toast drawn centred near the bottom on every frame until it is cleared or replaced.
     * A blank value hides it.
     */
    private String status = "";
    /**
     * Per-video data read from the gallery index: metadata JSON, one-second sprite sheets, a
     * fallback preview sheet and an optional audio file.
     */
    private record LocalVideo(JsonObject metadata, List<File> segments, File preview, File audio) {}
    /**
     * Cache of LocalVideo keyed by absolute path, filled lazily by videoInfo and cleared per entry
     * when a file is trashed.
     */
    private final Map<String, LocalVideo> localVideos = new HashMap<>();
    /**
     * Path of the video whose animation clock and audio are running. It is empty when nothing
     * plays. audioLoop is the last loop index for which audio was started, and -1 forces a
     * restart.
     */
    private String playingVideoPath = "";
    private long videoStartedAt;
    private long audioLoop = -1;

    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        // A pending picker request resets the view to a fresh grid with no selection or overlays,
        // so stale preview state cannot be confirmed as the picked media.
        Consumer<File> requested = PENDING_PICKER.getAndSet(null);
        if (requested != null) {
            picker = requested;
            mode = Mode.GRID;
            selected = null;
            deleteConfirm = false;
            shareOpen = false;
        }
        // A photo captured while the gallery was elsewhere is applied here on the next frame and
        // opens straight into its preview.
        File capturedPhoto = PENDING_CAMERA_PHOTO.getAndSet(null);
        if (capturedPhoto != null) acceptCapturedPhoto(capturedPhoto);
        // Blends scroll 18% of the way toward targetScroll per frame. For example, at scroll 0 and
        // target 100 it moves to 18 and then 32.8.
        scroll = class_3532.method_16439(0.18f, scroll, targetScroll);
        ctx.method_25294(x, y, x + w, y + h, BG);
        // && binds tighter than ||, so a scan starts when none is running and either no scan has
        // completed yet or a scheduled retry time has passed.
        if (!loading && (!initialized || retryLoad && System.currentTimeMillis() >= nextLoadAt)) loadScreenshots();
        // The grid stops any playing preview video each frame, so audio ends as soon as the user
        // leaves the preview.
        if (mode == Mode.GRID) { stopLocalVideo(); renderGrid(ctx, tr, x, y, w, h, mx, my, click); } else renderPreview(ctx, tr, x, y, w, h, mx, my, click);
        if (!status.isBlank()) {
            // The toast is sized to its text plus 16 px. It sits 66 px from the bottom above the
            // tab bar, or 30 px in picker mode, which has no tab bar.
            int sw = tr.method_1727(status) + 16, sx = x + (w - sw) / 2, sy = y + h - (picker == null ? 66 : 30);
            ModernRenderer.drawRoundedRectWithBorder(ctx, sx, sy, sw, 18, 4, 0xF0101726, CYAN, 1);
            ctx.method_25300(tr, status, x + w / 2, sy + 5, 0xFFE2E8F0);
        }
    }

    /**
     * Runs the verified scan on the HTTP executor, then applies the result on the client thread.
     * If no client instance exists, the result is dropped and loading stays true.
     */
    private void loadScreenshots() {
        loading = true;
        CompletableFuture.supplyAsync(PhoneGalleryIndex::scanVerified, HttpExecutor.INSTANCE).thenAccept(scan -> {
            class_310 client = class_310.method_1551();
            if (client == null) return;
            client.execute(() -> {
                // A scan counts as stable only if it succeeded and either found files or the index
                // holds no entries. For example, 0 files with indexedEntries 5 is treated as
                // transient, so the current list is kept and a retry runs in 2 s.
                boolean stable = scan.successful() && (!scan.files().isEmpty() || scan.indexedEntries() == 0);
                if (stable) {
                    screenshots.clear(); screenshots.addAll(scan.files());
                    // Only the "temporarily unavailable" toast is cleared on success. Any other
                    // status, such as a share result, stays visible.
                    retryLoad = false; if (status.equals(LanguageUtil.isEnglish() ? "Gallery temporarily unavailable" : "Galerie temporairement indisponible")) status = "";
                } else { retryLoad = true; nextLoadAt = System.currentTimeMillis() + 2_000L;
                    status = LanguageUtil.isEnglish() ? "Gallery temporarily unavailable" : "Galerie temporairement indisponible"; }
                loading = false;
                initialized = true;
            });
        }).exceptionally(ex -> {
            class_310 client = class_310.method_1551();
            // A failed future is handled like an unstable scan. It marks the gallery initialized
            // so the grid stops showing the loading text, and schedules a retry.
            if (client != null) client.execute(() -> { loading = false; initialized = true; retryLoad = true;
                nextLoadAt = System.currentTimeMillis() + 2_000L;
                status = LanguageUtil.isEnglish() ? "Gallery temporarily unavailable" : "Galerie temporairement indisponible"; });
            return null;
        });
    }

    /**
     * Draws the header, the tab-filtered thumbnail grid and the bottom tabs, and handles clicks
     * for all of them. A tile click switches to PREVIEW, but the current frame finishes drawing as
     * a grid.
     */
    private void renderGrid(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        boolean en = LanguageUtil.isEnglish(); int headerH = 42;
        ModernRenderer.drawGlassRect(ctx, x, y, w, headerH, 0, 0xF50D131F);
        ctx.method_25294(x, y + headerH - 1, x + w, y + headerH, 0xFF1C2D44);
        String title = picker == null ? (en ? "Gallery" : "Galerie") : (en ? "Choose media" : "Choisir un média");
        ctx.method_25303(tr, "§b🖼 §f§l" + title, x + 10, y + (headerH - 8) / 2, 0xFFFFFFFF);
        // The item-count badge is only shown outside picker mode. It is placed 16 px after the
        // measured title width.
        if (picker == null && !screenshots.isEmpty()) {
            String count = String.valueOf(screenshots.size());
            int cw = tr.method_1727(count) + 8, ch = 14, cx = x + tr.method_1727("§b🖼 §f§l" + title) + 16, cy = y + (headerH - ch) / 2;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, cw, ch, 4, 0x330284C7, CYAN, 1);
            ctx.method_25300(tr, count, cx + cw / 2, cy + (ch - 8) / 2, CYAN);
        }
        // The header's right button is the camera outside picker mode and Cancel inside it, with
        // the same hit box and slightly different widths.
        int cameraW = picker == null ? 64 : 58, cameraH = 22, cameraX = x + w - cameraW - 8, cameraY = y + (headerH - cameraH) / 2;
        boolean cameraHover = mx >= cameraX && mx <= cameraX + cameraW && my >= cameraY && my <= cameraY + cameraH;
        if (picker == null) {
            ModernRenderer.drawRoundedRectWithBorder(ctx, cameraX, cameraY, cameraW, cameraH, 6, cameraHover ? 0xFF0284C7 : 0xFF14243A, cameraHover ? CYAN : 0xFF1E3A5F, 1);
            ctx.method_25300(tr, "📷 " + (en ? "Photo" : "Photo"), cameraX + cameraW / 2, cameraY + (cameraH - 8) / 2, 0xFFFFFFFF);
        } else {
            ModernRenderer.drawRoundedRectWithBorder(ctx, cameraX, cameraY, cameraW, cameraH, 6, cameraHover ? 0xFF991B1B : 0xFF2A1519, cameraHover ? 0xFFEF4444 : 0xFF4A1E24, 1);
            ctx.method_25300(tr, en ? "Cancel" : "Annuler", cameraX + cameraW / 2, cameraY + (cameraH - 8) / 2, 0xFFFFFFFF);
        }
        // Returning right after the click skips the rest of the grid for this frame. A camera or
        // cancel action may already have switched screens or modes.
        if (cameraHover && click && !busy) { if (picker == null) openCamera(); else cancelPicker(); return; }
        // The loading message only replaces the grid before the first scan finishes. Later rescans
        // keep showing the old list.
        if (loading && !initialized) { centered(ctx, tr, en ? "Loading photos…" : "Chargement…", x, y, w, h); return; }

        // Photo and video counts are taken over the whole list whatever the tab, so the tab labels
        // show totals. visible holds only the files matching the current tab.
        List<File> visible = new ArrayList<>(); int photoCount = 0, videoCount = 0;
        for (File f : screenshots) {
            boolean v = isVideo(f); if(v) videoCount++; else photoCount++;
            if (currentTab == GalleryTab.ALL || (currentTab == GalleryTab.PHOTOS && !v) || (currentTab == GalleryTab.VIDEOS && v)) visible.add(f);
        }
        // Picker mode has no bottom tab bar, so the grid gets those 42 px.
        int bottomBarH = picker == null ? 42 : 0;
        int top = y + headerH + 4, gridH = h - headerH - 4 - bottomBarH;
        if (visible.isEmpty()) {
            // The empty-state card is centred in the area above the tab bar, with its 76 px height
            // offset by 38.
            int cardW = w - 28, cardH = 76, cardY = y + (h - bottomBarH) / 2 - 38;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 14, cardY, cardW, cardH, 8, 0xFF101726, 0xFF1E2D44, 1);
            String icon = currentTab == GalleryTab.VIDEOS ? "🎥" : "📷";
            ctx.method_25300(tr, icon, x + w / 2, cardY + 10, CYAN);
            String titleEmpty = currentTab == GalleryTab.VIDEOS ? (en ? "No videos captured" : "Aucune vidéo enregistrée") : (currentTab == GalleryTab.PHOTOS ? (en ? "No photos yet" : "Aucune photo enregistrée") : (en ? "No photos yet · use Camera" : "Aucune photo · utilisez l’appareil"));
            ctx.method_25300(tr, "§f§l" + titleEmpty, x + w / 2, cardY + 26, 0xFFFFFFFF);
            // The hint is drawn at 82% scale around the translated origin, and the matrix push and
            // pop keep that scale off later drawing.
            ctx.method_51448().method_22903(); ctx.method_51448().method_46416(x + w / 2, cardY + 44, 0); ctx.method_51448().method_22905(.82f, .82f, 1); ctx.method_25300(tr, "§7" + (en ? "Take photos with the camera button" : "Prenez des photos avec le bouton appareil photo"), 0, 0, 0xFF64748B); ctx.method_51448().method_22909();
        } else {
            // Square tiles in three columns with 5 px gaps and 10 px side margins. For w = 200,
            // size = (200 - 20 - 10) / 3 = 56, and 7 files give rows = (7 + 2) / 3 = 3.
            int cols = 3, gap = 5, size = (w - 20 - (cols - 1) * gap) / cols, rows = (visible.size() + cols - 1) / cols;
            // The maximum scroll is content height minus viewport height, with a floor of 0. With
            // 3 rows of 61 px and gridH 150, targetScroll is clamped to [0, 33].
            int contentH = rows * (size + gap); targetScroll = class_3532.method_15363(targetScroll, 0, Math.max(0, contentH - gridH));
            // Tiles are clipped to the grid viewport so that rows scrolled under the header or tab
            // bar are not drawn over them.
            ModernLeaguePhoneScreen.enableLocalScissor(ctx, x, top, w, gridH);
            for (int i = 0; i < visible.size(); i++) {
                int cx = x + 10 + i % cols * (size + gap), cy = top + i / cols * (size + gap) - (int) scroll;
                // Tiles entirely outside the viewport, allowing 4 px slack, are skipped, so
                // neither textures nor video data are loaded for them.
                if (cy + size < top - 4 || cy > top + gridH + 4) continue;
                boolean hover = inside(mx, my, cx, cy, size, size); File media = visible.get(i); boolean video = isVideo(media);
                ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, size, size, 6, hover ? CARD_HOVER : CARD_BG, hover ? CYAN : CARD_BORDER, 1);
                // Video tiles draw their own first sprite frame without starting audio. Photos use
                // the cached screenshot texture, which may still be null while it loads.
                class_2960 tex = video ? renderLocalVideo(ctx, media, cx + 2, cy + 2, size - 4, size - 4, false) : PhoneTextureManager.getOrLoadScreenshot(media);
                if (tex != null && !video) {
                    // Missing or non-positive dimensions fall back to the tile's inner size. The
                    // shorter side then becomes a centred square crop. For example, 1920x1080
                    // gives side 1080, sx 420 and sy 0.
                    int[] dim = PhoneTextureManager.getDimensions(media.getAbsolutePath()); int sw = dim == null || dim.length < 2 || dim[0] <= 0 ? size - 4 : dim[0];
                    int sh = dim == null || dim.length < 2 || dim[1] <= 0 ? size - 4 : dim[1]; int side = Math.min(sw, sh);
                    int sx = (sw - side) / 2, sy = (sh - side) / 2;
                    ctx.method_25293(tex, cx + 2, cy + 2, size - 4, size - 4, sx, sy, side, side, sw, sh);
                } else if (tex == null) ctx.method_25300(tr, video ? "▶" : "📷", cx + size / 2, cy + size / 2 - 4, 0xFF64748B);
                // Video tiles get a play circle that grows on hover and a 0.75-scale duration
                // badge in the bottom-right corner.
                if (video) { ModernRenderer.drawCircle(ctx, cx + size / 2, cy + size / 2, hover ? 10 : 8, hover ? 0xCC0284C7 : 0x99000000); ctx.method_25300(tr, "§f▶", cx + size / 2, cy + size / 2 - 4, 0xFFFFFFFF);
                    int bx = cx + size - 26, by = cy + size - 13; ModernRenderer.drawRoundedRect(ctx, bx, by, 23, 10, 3, 0xCC000000);
                    ctx.method_51448().method_22903(); ctx.method_51448().method_46416(bx + 11, by + 1, 0); ctx.method_51448().method_22905(.75f,.75f,1); ctx.method_25300(tr, "0:07", 0, 0, 0xFFFFFFFF); ctx.method_51448().method_22909(); }
                // The click must also fall inside the grid viewport. Otherwise a tile hidden under
                // the header or tab bar could still be picked through the clipped area.
                if (click && hover && my >= top && my <= top + gridH) {
                    // Opening a preview clears the overlays, the toast and the video clock.
                    // audioLoop = -1 makes the first preview frame start audio.
                    selected = media; mode = Mode.PREVIEW; deleteConfirm = false; shareOpen = false; status = ""; playingVideoPath = ""; audioLoop = -1;
                }
            }
            ModernLeaguePhoneScreen.disableScissorSafe(ctx);
        }
        if (picker == null) renderBottomNavBar(ctx, tr, x, y, w, h, photoCount, videoCount, mx, my, click);
    }

    /**
     * Three equal tabs across the width, each showing an icon and a "name (count)" label at 0.75
     * scale. The All count is the full list size, not a sum of the two others.
     */
    private void renderBottomNavBar(class_332 ctx, class_327 tr, int x, int y, int w, int h, int pCount, int vCount, double mx, double my, boolean click) {
        int barH = 42, barY = y + h - barH;
        ModernRenderer.drawGlassRect(ctx, x, barY, w, barH, 0, 0xF80B1019);
        ctx.method_25294(x, barY, x + w, barY + 1, 0xFF1C2D44);
        boolean en = LanguageUtil.isEnglish();
        String[] tabNames = {en ? "All" : "Tous", en ? "Photos" : "Photos", en ? "Videos" : "Vidéos"};
        String[] tabIcons = {"🖼", "📷", "🎥"};
        int[] counts = {screenshots.size(), pCount, vCount};
        GalleryTab[] tabs = {GalleryTab.ALL, GalleryTab.PHOTOS, GalleryTab.VIDEOS};
        // Integer division can leave a few pixels unused at the right edge. For example, w = 200
        // gives segments of 66 px, which cover 198.
        int seg = w / 3;
        
        for (int i = 0; i < 3; i++) {
            boolean active = currentTab == tabs[i];
            int cx = x + i * seg;
            boolean hovered = inside(mx, my, cx, barY, seg, barH);
            if (active) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, cx + 2, barY + 3, seg - 4, barH - 6, 6, 0xFF14243A, CYAN, 1);
                ModernRenderer.drawRoundedRect(ctx, cx + seg / 2 - 8, barY + 4, 16, 2, 1, CYAN);
            } else if (hovered) ModernRenderer.drawRoundedRect(ctx, cx + 2, barY + 3, seg - 4, barH - 6, 6, 0xFF141E34);
            int color = active ? 0xFFFFFFFF : (hovered ? 0xFFE2E8F0 : 0xFF8896AB);
            int labelColor = active ? 0xFFE0F2FE : (hovered ? 0xFFCBD5E1 : 0xFF64748B);
            ctx.method_25300(tr, tabIcons[i], cx + seg / 2, barY + 7, color);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(cx + seg / 2, barY + 23, 0);
            ctx.method_51448().method_22905(.75f, .75f, 1);
            String label = tabNames[i] + " (" + counts[i] + ")";
            ctx.method_25300(tr, label, 0, 0, labelColor);
            ctx.method_51448().method_22909();
            // Changing tabs resets the target scroll so the new list starts at the top. The drawn
            // scroll then eases back up.
            if (click && hovered) { currentTab = tabs[i]; targetScroll = 0; }
        }
    }
    /**
     * Bounds are inclusive on every side, so a point on the right or bottom edge counts as inside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    private void openCamera() {
        // The camera is opened on top of the current screen, and nothing happens if no screen is
        // showing. Its result comes back through queueCapturedPhoto.
        class_310 client = class_310.method_1551(); if (client == null || client.field_1755 == null) return;
        PhoneCameraScreen.open(client.field_1755, GalleryApp::queueCapturedPhoto);
    }

    /**
     * Only an existing regular file is queued. A newer capture overwrites an older one that has
     * not yet been taken.
     */
    public static void queueCapturedPhoto(File file) {
        if (file != null && file.isFile()) PENDING_CAMERA_PHOTO.set(file);
    }

    /**
     * Clears every static hand-off slot so a capture, picker request or return app left behind
     * cannot reach the next gallery instance.
     */
    public static void resetPendingState() {
        PENDING_CAMERA_PHOTO.set(null);
        PENDING_PICKER.set(null);
        PICKER_RETURN_APP.set(null);
    }

    /**
     * The one-argument form makes TWITTER the app to return to.
     */
    public static void preparePicker(Consumer<File> callback) {
        preparePicker(ModernLeaguePhoneScreen.AppType.TWITTER, callback);
    }

    public static void preparePicker(ModernLeaguePhoneScreen.AppType returnApp, Consumer<File> callback) {
        // Null arguments leave the matching slot unchanged, so a call with a null callback cannot
        // cancel a picker that is already pending.
        if (returnApp != null) PICKER_RETURN_APP.set(returnApp);
        if (callback != null) PENDING_PICKER.set(callback);
    }

    private void acceptCapturedPhoto(File file) {
        if (file == null || !file.isFile()) return;
        // Removing the file before inserting it at index 0 keeps one entry per file when it was
        // already in the list.
        screenshots.remove(file);
        screenshots.add(0, file);
        selected = file;
        mode = Mode.PREVIEW;
        shareOpen = false;
        deleteConfirm = false;
        busy = false;
        initialized = true;
        // The toast wording depends on the file extension, since the camera hand-off may deliver
        // either kind of media.
        status = isVideo(file) ? (LanguageUtil.isEnglish() ? "Video saved securely" : "Vidéo enregistrée en sécurité") : (LanguageUtil.isEnglish() ? "Photo saved securely" : "Photo enregistrée en sécurité");
    }

    /**
     * Draws the selected media scaled to fit, a header with back button and position label, the
     * navigation arrows and the action row. The share and delete overlays are drawn last so they
     * sit on top.
     */
    private void renderPreview(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        // A selection deleted outside the app, or cleared elsewhere, drops back to the grid
        // instead of drawing a broken preview.
        if (selected == null || !selected.exists()) { mode = Mode.GRID; return; }
        ctx.method_25294(x, y, x + w, y + h, 0xFF050609); int headerH = 40;
        ModernRenderer.drawGlassRect(ctx, x, y, w, headerH, 0, 0xF50D131F); ctx.method_25294(x, y + headerH - 1, x + w, y + headerH, 0xFF1C2D44);
        boolean backHover = inside(mx, my, x + 6, y + 7, 26, 26);
        ModernRenderer.drawGlassRect(ctx, x + 6, y + 7, 26, 26, 6, backHover ? 0x4038BDF8 : 0x15FFFFFF);
        ctx.method_25300(tr, "←", x + 19, y + 15, backHover ? 0xFFFFFFFF : CYAN);
        if (click && backHover) { mode = Mode.GRID; return; }
        // The label reads position/total followed by the file name trimmed to 18 characters, such
        // as "3/12 · IMG_001.png". The position is left out when the file is not in the list.
        int index = screenshots.indexOf(selected); String label = (index >= 0 ? (index + 1) + "/" + screenshots.size() + " · " : "") + trim(selected.getName(), 18);
        ctx.method_25303(tr, label, x + 38, y + 14, 0xFFFFFFFF);
        int previewY = y + headerH + 4, previewH = h - 92, previewX = x + 8, previewW = w - 16;
        if (isVideo(selected)) {
            // Video aspect comes from the metadata and falls back to 16:9. Sizing fits the width
            // first and then the height. For previewW 184 and ratio 1.78, drawH is 104 unless that
            // exceeds previewH.
            LocalVideo remote = videoInfo(selected); int sourceW = integer(remote.metadata, "width", 16), sourceH = integer(remote.metadata, "height", 9);
            double ratio = sourceW / (double) Math.max(1, sourceH); int drawW = previewW, drawH = (int) Math.round(drawW / ratio);
            if (drawH > previewH) { drawH = previewH; drawW = (int) Math.round(drawH * ratio); }
            int dx = previewX + (previewW - drawW) / 2, dy = previewY + (previewH - drawH) / 2;
            // Passing true starts the animation clock and audio for this file. A missing sprite
            // texture gives the placeholder panel instead.
            class_2960 texture = renderLocalVideo(ctx, selected, dx, dy, drawW, drawH, true);
            if (texture == null) { ModernRenderer.drawRoundedRect(ctx, previewX, previewY, previewW, previewH, 8, 0xFF090D16); ctx.method_25300(tr, "§7" + (LanguageUtil.isEnglish() ? "Video preview unavailable" : "Aperçu vidéo indisponible"), x + w / 2, previewY + previewH / 2, 0xFFFFFFFF); }
        } else {
            class_2960 texture = PhoneTextureManager.getOrLoadScreenshot(selected);
            if (texture != null) {
                int[] dim = PhoneTextureManager.getDimensions(selected.getAbsolutePath());
                // Without known dimensions the image is stretched to the preview box. A zero
                // dimension is raised to 1 to avoid division by zero.
                int sourceW = dim == null ? previewW : Math.max(1, dim[0]), sourceH = dim == null ? previewH : Math.max(1, dim[1]);
                double ratio = sourceW / (double) sourceH; int drawW = previewW, drawH = (int) Math.round(drawW / ratio);
                if (drawH > previewH) { drawH = previewH; drawW = (int) Math.round(drawH * ratio); }
                int dx = previewX + (previewW - drawW) / 2, dy = previewY + (previewH - drawH) / 2;
                // The whole source image is drawn into the fitted, centred rectangle, so the
                // aspect ratio is kept with letterboxing.
                ctx.method_25293(texture, dx, dy, drawW, drawH, 0, 0, sourceW, sourceH, sourceW, sourceH); 
                if (isVideo(selected)) {
                    ModernRenderer.drawCircle(ctx, previewX + previewW / 2, previewY + previewH / 2, 18, 0x99000000); ctx.method_25300(tr, "§f▶", previewX + previewW / 2, previewY + previewH / 2 - 4, 0xFFFFFFFF);
                    ctx.method_25300(tr, "§7" + (LanguageUtil.isEnglish() ? "Video · 7s max" : "Vidéo · 7 s max"), previewX + previewW / 2, previewY + previewH - 18, 0xFFFFFFFF);
                }
            } else { 
                ModernRenderer.drawRoundedRect(ctx, previewX, previewY, previewW, previewH, 8, 0xFF090D16);
                if (isVideo(selected)) { ModernRenderer.drawCircle(ctx, previewX + previewW / 2, previewY + previewH / 2, 18, 0x99000000); ctx.method_25300(tr, "§f▶", previewX + previewW / 2, previewY + previewH / 2 - 4, 0xFFFFFFFF); }
            }
        }
        // Arrow clicks are ignored while an overlay is open, because the overlay covers the arrows
        // but is drawn after them.
        boolean arrowClick = click && !shareOpen && !deleteConfirm;
        // Each arrow is drawn only when a neighbour exists. The lambda captures index, so the move
        // is relative to this frame's position.
        if (index > 0) button(ctx, tr, x + 4, y + h / 2 - 10, 20, 26, "‹", mx, my, arrowClick, () -> selected = screenshots.get(index - 1));
        if (index >= 0 && index + 1 < screenshots.size()) button(ctx, tr, x + w - 24, y + h / 2 - 10, 20, 26, "›", mx, my, arrowClick, () -> selected = screenshots.get(index + 1));
        renderActions(ctx, tr, x, y + h - 46, w, mx, my, click);
        if (shareOpen) renderShare(ctx, tr, x + 8, y + 40, w - 16, h - 90, mx, my, click);
        if (deleteConfirm) renderDeleteConfirm(ctx, tr, x + 15, y + h / 2 - 35, w - 30, 70, mx, my, click);
    }

    /**
     * In picker mode the row is Back and Use media. Otherwise it is Share, Wallpaper and Delete in
     * thirds of the width. All of these are ignored while busy, except that the picker buttons are
     * not checked against busy.
     */
    private void renderActions(class_332 ctx, class_327 tr, int x, int y, int w, double mx, double my, boolean click) {
        if (picker != null) {
            String use = LanguageUtil.isEnglish() ? "Use media" : "Utiliser", back = LanguageUtil.isEnglish() ? "Back" : "Retour";
            int bw = w / 2;
            button(ctx, tr, x + 3, y, bw - 6, 43, back, mx, my, click, () -> { mode = Mode.GRID; selected = null; });
            button(ctx, tr, x + bw + 3, y, bw - 6, 43, use, mx, my, click, this::completePicker);
            return;
        }
        String[] labels = LanguageUtil.isEnglish() ? new String[] {"Share", "Wallpaper", "Delete"} : new String[] {"Partager", "Fond", "Supprimer"};
        String[] icons = {"↗", "▣", "×"}; int bw = w / 3;
        for (int i = 0; i < 3; i++) {
            int bx = x + i * bw; boolean hover = mx >= bx && mx <= bx + bw && my >= y && my <= y + 45;
            ModernRenderer.drawGlassRect(ctx, bx + 2, y, bw - 4, 43, 8, hover ? 0x334DD0E1 : 0x221C2230);
            ctx.method_51433(tr, icons[i], bx + bw / 2 - 3, y + 7, hover ? PhoneTheme.accent() : PhoneTheme.textPrimary(), false);
            ctx.method_51433(tr, labels[i], bx + Math.max(3, (bw - tr.method_1727(labels[i])) / 2), y + 24, PhoneTheme.textSecondary(), false);
            if (hover && click && !busy) {
                if (i == 0) openShare();
                else if (i == 1) { if (isVideo(selected)) status = LanguageUtil.isEnglish() ? "A video cannot be a wallpaper" : "Une vidéo ne peut pas servir de fond"; else { PhoneDataManager.getState().homeWallpaper = selected.getAbsolutePath(); PhoneDataManager.saveAsync(); status = LanguageUtil.isEnglish() ? "Wallpaper updated" : "Fond mis à jour"; } }
                else deleteConfirm = true;
            }
        }
    }

    private void completePicker() {
        // Nothing happens unless a picker is active and the selected file still exists. The file
        // is then passed to the callback exactly once.
        File file = selected; Consumer<File> callback = picker; if (file == null || !file.isFile() || callback == null) return;
        // The picker and selection are cleared before the callback runs, so a callback that opens
        // another app or asks for a new picker starts from a clean state.
        picker = null; mode = Mode.GRID; selected = null; ModernLeaguePhoneScreen.AppType returnApp = PICKER_RETURN_APP.getAndSet(null);
        callback.accept(file); class_310 client = class_310.method_1551();
        // The return app is only opened when one was recorded and it is not the gallery itself.
        // Otherwise the phone stays on this screen.
        if (client != null && client.field_1755 instanceof ModernLeaguePhoneScreen phone && returnApp != null && returnApp != ModernLeaguePhoneScreen.AppType.GALLERY) phone.openApp(returnApp);
    }

    private void cancelPicker() {
        // Cancelling always navigates when the phone screen is open, to the recorded app or
        // otherwise back to the gallery.
        picker = null; mode = Mode.GRID; selected = null; ModernLeaguePhoneScreen.AppType returnApp = PICKER_RETURN_APP.getAndSet(null);
        class_310 client = class_310.method_1551(); if (client != null && client.field_1755 instanceof ModernLeaguePhoneScreen phone) phone.openApp(returnApp != null ? returnApp : ModernLeaguePhoneScreen.AppType.GALLERY);
    }

    private void openShare() { shareOpen = true; status = ""; }

    /**
     * The share panel is raised by 400 on the z axis above the preview. While the contact list is
     * open it replaces the panel entirely, and picking a row sends to that contact's "uuid".
     */
    private void renderShare(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        if (shareContacts.isOpen()) {
            shareContacts.render(ctx, tr, x, y, w, h, mx, my, click, row -> {
                shareWith(row.get("uuid").getAsString());
                shareContacts.close();
            });
            return;
        }
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 400);
        ModernRenderer.drawRoundedRect(ctx, x, y, w, h, 12, 0xFF101522);
        
        String title = LanguageUtil.isEnglish() ? "Share securely" : "Partager en sécurité";
        ctx.method_51433(tr, "§l" + title, x + 10, y + 10, PhoneTheme.textPrimary(), false);
        ctx.method_51433(tr, "×", x + w - 18, y + 9, 0xFFFF6B6B, false);
        // The close hit box is a 26x28 area in the top-right corner, larger than the drawn ×.
        if (click && mx >= x + w - 26 && mx <= x + w && my >= y && my <= y + 28) shareOpen = false;
        
        boolean xHover = mx >= x + 6 && mx <= x + w - 6 && my >= y + 30 && my <= y + 57;
        ModernRenderer.drawRoundedRect(ctx, x + 6, y + 30, w - 12, 27, 7, xHover ? 0x334DD0E1 : PhoneTheme.bgSecondary());
        ctx.method_51433(tr, LanguageUtil.isEnglish() ? "📷  Publish on PokéSnap" : "📷  Publier sur PokéSnap", x + 15, y + 39, PhoneTheme.textPrimary(), false);
        if (xHover && click && !busy) publishOnX();
        
        boolean storyHover = mx >= x + 6 && mx <= x + w - 6 && my >= y + 61 && my <= y + 88;
        ModernRenderer.drawRoundedRect(ctx, x + 6, y + 61, w - 12, 27, 7, storyHover ? 0x334DD0E1 : PhoneTheme.bgSecondary());
        ctx.method_51433(tr, LanguageUtil.isEnglish() ? "◉  Add to PokéSnap Story · 24h" : "◉  Ajouter à la Story PokéSnap · 24 h", x + 15, y + 70, PhoneTheme.textPrimary(), false);
        if (storyHover && click && !busy) publishStory();
        
        int py = y + 94;
        // The banner option is only offered for photos. When it is shown, the contact row moves
        // down 33 px from y + 94 to y + 127.
        if (!isVideo(selected)) {
            boolean bannerHover = mx >= x + 6 && mx <= x + w - 6 && my >= py && my <= py + 27;
            ModernRenderer.drawRoundedRect(ctx, x + 6, py, w - 12, 27, 7, bannerHover ? 0x334DD0E1 : PhoneTheme.bgSecondary());
            ctx.method_51433(tr, LanguageUtil.isEnglish() ? "▰  Use as PokéSnap banner" : "▰  Bannière profil PokéSnap", x + 15, py + 9, PhoneTheme.textPrimary(), false);
            if (bannerHover && click && !busy) setXBanner();
            py += 33;
        }
        
        boolean contactHover = mx >= x + 6 && mx <= x + w - 6 && my >= py && my <= py + 29;
        ModernRenderer.drawRoundedRect(ctx, x + 6, py, w - 12, 29, 7, contactHover ? 0x334DD0E1 : PhoneTheme.bgSecondary());
        ctx.method_51433(tr, LanguageUtil.isEnglish() ? "✉  Send to a contact" : "✉  Envoyer à un contact", x + 15, py + 10, PhoneTheme.textPrimary(), false);
        if (contactHover && click && !busy) shareContacts.open();
        ctx.method_51448().method_22909();
    }

    /**
     * Uploads the media first and then sends a message with the returned media id, with separate
     * paths for video and image. Failures at either step clear busy and show the translated error,
     * and a failure keeps the panel open.
     */
    private void shareWith(String uuid) {
        busy = true;
        status = LanguageUtil.isEnglish() ? "Securing image…" : "Sécurisation de l’image…";
        if (isVideo(selected)) PhoneSocialClient.get().uploadVideo(selected, media ->
                        PhoneSocialClient.get().sendVideo(uuid, media.get("id").getAsString(), "", value -> {
                            busy = false;
                            shareOpen = false;
                            status = LanguageUtil.isEnglish() ? "Video sent" : "Vidéo envoyée";
                        }, error -> {
                            busy = false;
                            status = translated(error);
                        }), error -> {
                    busy = false;
                    status = translated(error);
                });
        else PhoneSocialClient.get().uploadImage(selected, media ->
                        PhoneSocialClient.get().sendImage(uuid, media.get("id").getAsString(), "", value -> {
                            busy = false;
                            shareOpen = false;
                            status = LanguageUtil.isEnglish() ? "Photo sent" : "Photo envoyée";
                        }, error -> {
                    busy = false;
                    status = translated(error);
                }),
                error -> {
            busy = false;
            status = translated(error);
        });
    }

    /**
     * Uploads the media and then creates a post with no text that carries the media id. The upload
     * callback is shared between the video and image paths.
     */
    private void publishOnX() {
        busy = true;
        status = LanguageUtil.isEnglish() ? "Securing image…" : "Sécurisation de l’image…";
        Consumer<JsonObject> publish = media -> PhoneSocialClient.get().createPost("", media.get("id").getAsString(), null, value -> {
            busy = false;
            shareOpen = false;
            status = LanguageUtil.isEnglish() ? "Published on X" : "Publié sur X";
        }, error -> {
            busy = false;
            status = translated(error);
        });
        if (isVideo(selected)) PhoneSocialClient.get().uploadVideo(selected, publish, error -> { busy = false; status = translated(error); });
        else PhoneSocialClient.get().uploadImage(selected, publish, error -> { busy = false; status = translated(error); });
    }

    private void publishStory() {
        busy = true;
        status = LanguageUtil.isEnglish() ? "Securing story…" : "Sécurisation de la story…";
        // The story's media type is taken from the file extension when the upload finishes, using
        // whatever selected is at that moment.
        Consumer<JsonObject> publish = media -> PhoneSocialClient.get().createXStory("", media.get("id").getAsString(), isVideo(selected) ? "VIDEO" : "IMAGE", "PUBLIC", "#172033", value -> {
            busy = false;
            shareOpen = false;
            status = LanguageUtil.isEnglish() ? "Story published for 24h" : "Story publiée pour 24 h";
        }, error -> {
            busy = false;
            status = translated(error);
        });
        if (isVideo(selected)) PhoneSocialClient.get().uploadVideo(selected, publish, error -> { busy = false; status = translated(error); });
        else PhoneSocialClient.get().uploadImage(selected, publish, error -> { busy = false; status = translated(error); });
    }

    /**
     * Uploads the photo and then patches /x/profile with its media id as banner_media_id. Only the
     * share panel calls this, and only for non-video files.
     */
    private void setXBanner() {
        busy = true;
        status = LanguageUtil.isEnglish() ? "Securing banner…" : "Sécurisation de la bannière…";
        PhoneSocialClient.get().uploadImage(selected, media -> {
            JsonObject body = new JsonObject();
            body.addProperty("banner_media_id", media.get("id").getAsString());
            PhoneSocialClient.get().patch("/x/profile", body, value -> {
                busy = false;
                shareOpen = false;
                status = LanguageUtil.isEnglish() ? "X banner updated" : "Bannière X mise à jour";
            }, error -> { busy = false; status = translated(error); });
        }, error -> { busy = false; status = translated(error); });
    }

    /**
     * The confirm dialog sits at z 450, above the share panel's 400, and splits its width into two
     * buttons with a 6 px gap.
     */
    private void renderDeleteConfirm(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        ctx.method_51448().method_22903(); ctx.method_51448().method_46416(0, 0, 450);
        ModernRenderer.drawRoundedRect(ctx, x, y, w, h, 10, 0xFF151926); ctx.method_51433(tr, LanguageUtil.isEnglish() ? "Move to VelneZa trash?" : "Déplacer vers la corbeille ?", x + 8, y + 10, PhoneTheme.textPrimary(), false);
        button(ctx, tr, x + 8, y + 38, (w - 22) / 2, 23, LanguageUtil.isEnglish() ? "Cancel" : "Annuler", mx, my, click, () -> deleteConfirm = false);
        button(ctx, tr, x + 14 + (w - 22) / 2, y + 38, (w - 22) / 2, 23, LanguageUtil.isEnglish() ? "Delete" : "Supprimer", mx, my, click, this::trashSelected);
        ctx.method_51448().method_22909();
    }

    /**
     * Moves the selected media into a trash folder under the gallery root, off the client thread.
     * The list and view are only updated on the client thread after the move succeeds.
     */
    private void trashSelected() {
        File file = selected; if (file == null) return; busy = true; deleteConfirm = false;
        CompletableFuture.runAsync(() -> {
            try {
                // Canonical paths make the root comparison hold even through relative paths or
                // links. A file with no parent throws here and ends in the "Delete failed" toast.
                File root = PhoneGalleryIndex.root().getCanonicalFile(); File owner = file.getParentFile().getCanonicalFile();
                // Packaged media lives in its own "media-*" directory directly under the gallery root; trash the whole package
                boolean packaged = owner.getParentFile() != null && owner.getParentFile().equals(root) && owner.getName().startsWith("media-");
                // The trash folder is created when needed. A millisecond prefix keeps repeated
                // deletes of the same name apart, and REPLACE_EXISTING covers the rare clash.
                File trash = new File(root, ".velneza-trash"); Files.createDirectories(trash.toPath());
                File target = new File(trash, System.currentTimeMillis() + "-" + (packaged ? owner.getName() : file.getName()));
                Files.move((packaged ? owner : file).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // The file is removed from the index and from the video cache so that a later scan
                // or preview cannot bring it back.
                PhoneGalleryIndex.unregister(file); localVideos.remove(file.getAbsolutePath());
                class_310.method_1551().execute(() -> { screenshots.remove(file); selected = null; mode = Mode.GRID; busy = false; status = LanguageUtil.isEnglish() ? "Moved to trash" : "Déplacée dans la corbeille"; });
            } catch (Exception e) { class_310.method_1551().execute(() -> { busy = false; status = LanguageUtil.isEnglish() ? "Delete failed" : "Suppression impossible"; }); }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Video data is read from the index once per absolute path and reused on every frame. It is
     * only dropped when the file is trashed.
     */
    private LocalVideo videoInfo(File file) { return localVideos.computeIfAbsent(file.getAbsolutePath(), key -> { JsonObject metadata = PhoneGalleryIndex.metadata(file); return new LocalVideo(metadata, PhoneGalleryIndex.videoSegments(file), PhoneGalleryIndex.previewFile(file), PhoneGalleryIndex.audioFile(file)); }); }

    private class_2960 renderLocalVideo(class_332 ctx, File file, int x, int y, int w, int h, boolean playAudio) {
        // Duration comes from "duration_ms", defaulting to 7000 ms and never below 1. Without
        // playback, elapsed is 0, so thumbnails show the first frame.
        LocalVideo info = videoInfo(file); long duration = Math.max(1, integer(info.metadata, "duration_ms", 7_000)); long elapsed = playAudio ? (System.currentTimeMillis() - ensureVideoStarted(file, info)) % duration : 0;
        File sheet = null; int columns, rows, tileW, tileH, frame;
        if (!info.segments.isEmpty()) {
            // One 5x3 sprite sheet per second of video, 15 frames each
            int segment = Math.min(info.segments.size() - 1, (int) (elapsed / 1000)); sheet = info.segments.get(segment); columns = 5; rows = 3;
            boolean portrait = integer(info.metadata, "height", 9) > integer(info.metadata, "width", 16); tileW = portrait ? 270 : 480; tileH = portrait ? 480 : 270; frame = Math.min(14, (int) ((elapsed % 1000) * 15 / 1000));
        } else {
            // Without segments, a single 10x11 preview sheet of 160x90 tiles is used, stepped by
            // video_fps (default 15). Frame 45 at 3000 ms maps to column 5, row 4. Frames stop at
            // 104.
            if (info.preview == null) return null; sheet = info.preview; columns = 10; rows = 11;
            boolean portrait = integer(info.metadata, "height", 9) > integer(info.metadata, "width", 16); tileW = portrait ? 90 : 160; tileH = portrait ? 160 : 90; frame = Math.min(104, (int) (elapsed * Math.max(1, integer(info.metadata, "video_fps", 15)) / 1000));
        }
        class_2960 texture = PhoneTextureManager.getOrLoadScreenshot(sheet);
        if (texture != null) {
            int src = frame % columns * tileW, srcY = frame / columns * tileH;
            // A square target from a non-square tile takes a centred square crop of the tile.
            // Other targets stretch the full tile.
            if (w == h && tileW != tileH) { int side = Math.min(tileW, tileH); int sx = src + (tileW - side) / 2, sy = srcY + (tileH - side) / 2; ctx.method_25293(texture, x, y, w, h, sx, sy, side, side, columns * tileW, rows * tileH); }
            else ctx.method_25293(texture, x, y, w, h, src, srcY, tileW, tileH, columns * tileW, rows * tileH);
        }
        return texture;
    }

    /**
     * Restarts the clock and audio whenever a different video becomes the one playing. It also
     * replays the audio from the start each time the visual loop wraps, so sound stays in step
     * with the frames.
     */
    private long ensureVideoStarted(File file, LocalVideo info) {
        String key = file.getAbsolutePath();
        if (!key.equals(playingVideoPath)) { stopLocalVideo(); playingVideoPath = key; videoStartedAt = System.currentTimeMillis(); audioLoop = -1; }
        // The loop index is the number of full durations since start. With 7000 ms and 14500 ms
        // elapsed it is 2, so the audio was started three times.
        long duration = Math.max(1, integer(info.metadata, "duration_ms", 7_000)), loop = (System.currentTimeMillis() - videoStartedAt) / duration;
        if (loop != audioLoop) { audioLoop = loop; if (info.audio != null) PhoneSocialClient.get().playLocalGalleryVideoAudio(info.audio, (int) duration, 0, error -> status = error); }
        return videoStartedAt;
    }

    /**
     * The stop call is only sent when a video was playing, which keeps the per-frame call from the
     * grid cheap.
     */
    private void stopLocalVideo() { if (!playingVideoPath.isBlank()) PhoneSocialClient.get().stopXVideoAudio(); playingVideoPath = ""; audioLoop = -1; }
    /**
     * A missing key, or a value that cannot be read as an int, yields the fallback.
     */
    private static int integer(JsonObject object, String key, int fallback) { try { return object.has(key) ? object.get(key).getAsInt() : fallback; } catch (Exception ignored) { return fallback; } }

    /**
     * Draws the button and runs the action in the same call when it is hovered during a click
     * frame. Callers must therefore place buttons where overlapping hit boxes will not fire twice.
     */
    private void button(class_332 ctx, class_327 tr, int x, int y, int w, int h, String text, double mx, double my, boolean click, Runnable action) {
        boolean hover = mx >= x && mx <= x + w && my >= y && my <= y + h; ModernRenderer.drawRoundedRect(ctx, x, y, w, h, 7, hover ? PhoneTheme.accent() : PhoneTheme.bgSecondary()); ctx.method_51433(tr, text, x + (w - tr.method_1727(text)) / 2, y + (h - 8) / 2, 0xFFFFFFFF, false); if (hover && click) action.run();
    }
    private static void centered(class_332 ctx, class_327 tr, String text, int x, int y, int w, int h) { ctx.method_51433(tr, text, x + (w - tr.method_1727(text)) / 2, y + h / 2, PhoneTheme.textSecondary(), false); }
    /**
     * Keeps max - 1 characters and adds an ellipsis, so the result never exceeds max characters.
     * For example, max 18 keeps 17 characters plus "…".
     */
    private static String trim(String value, int max) { return value.length() > max ? value.substring(0, max - 1) + "…" : value; }
    /**
     * Video detection is based only on a case-insensitive extension match, and it decides the
     * thumbnail, preview, upload path and wallpaper rule.
     */
    private static boolean isVideo(File file) {
        if (file == null) return false;
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".mp4") || name.endsWith(".webm") || name.endsWith(".mov") || name.endsWith(".lwvideo");
    }
    /**
     * Negative offsets are raised to 0, and the upper bound is applied on the next grid frame.
     */
    public void setScrollOffset(float offset) { targetScroll = Math.max(0, offset); }
    public float getScrollOffset() { return targetScroll; }
    /**
     * Maps server error codes to localized messages. Codes not listed are shown unchanged.
     */
    private static String translated(String error) {
        return switch (error) {
            case "media_processing_busy", "media_upload_rate_limited" -> LanguageUtil.isEnglish() ? "Please wait before sending another media" : "Patientez avant d’envoyer un autre média";
            case "image_too_large" -> LanguageUtil.isEnglish() ? "Image too large (8 MB max)" : "Image trop lourde (8 Mo max)";
            case "untrusted_media_source" -> LanguageUtil.isEnglish() ? "Only PokéPhone media can be shared" : "Seuls les médias créés par le PokéPhone peuvent être partagés";
            case "invalid_image", "invalid_image_signature" -> LanguageUtil.isEnglish() ? "Unsupported or invalid image" : "Image invalide ou non prise en charge";
            case "image_dimensions_rejected" -> LanguageUtil.isEnglish() ? "Image dimensions are not allowed" : "Dimensions de l’image non autorisées";
            case "image_processing_unavailable" -> LanguageUtil.isEnglish() ? "Secure image service temporarily unavailable" : "Service d’image sécurisé temporairement indisponible";
            case "image_processing_failed" -> LanguageUtil.isEnglish() ? "Secure image processing failed" : "Échec de la sécurisation de l’image";
            case "invalid_video_signature", "invalid_video_dimensions", "invalid_video_stream", "invalid_video_timing", "invalid_video_frame", "invalid_video_audio" -> LanguageUtil.isEnglish() ? "Unsupported or incomplete video" : "Vidéo non prise en charge ou incomplète";
            case "video_duration_rejected" -> LanguageUtil.isEnglish() ? "Video must be 7 seconds or shorter" : "La vidéo doit durer 7 secondes maximum";
            case "video_audio_processing_failed" -> LanguageUtil.isEnglish() ? "Video audio processing failed" : "Le traitement audio de la vidéo a échoué";
            case "video_processing_failed", "video_upload_failed" -> LanguageUtil.isEnglish() ? "Video processing failed" : "Échec du traitement de la vidéo";
            case "discord_link_required" -> LanguageUtil.isEnglish() ? "Discord verification required" : "Vérification Discord requise";
            case "image_required", "image_read_failed" -> LanguageUtil.isEnglish() ? "The photo could not be read" : "La photo n’a pas pu être lue";
            case "invalid_backend_response" -> LanguageUtil.isEnglish() ? "Invalid server response" : "Réponse serveur invalide";
            default -> error;
        };
    }
    /**
     * Keyboard input is only used while the contact list is open, for its own handling such as
     * search.
     */
    public boolean keyPressed(int key) { return shareContacts.isOpen() && shareContacts.keyPressed(key); }
    public boolean charTyped(char character) { return shareContacts.isOpen() && shareContacts.charTyped(character); }
    /**
     * Stops video audio and closes every overlay, so reopening the app starts without a half-open
     * share or delete dialog.
     */
    public void onClose() { stopLocalVideo();
        shareContacts.close(); shareOpen = false; deleteConfirm = false; }
}
