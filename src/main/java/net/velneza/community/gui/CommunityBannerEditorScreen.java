/*
 * Edits a community's 64x64 banner as 4096 ARGB ints: clicks and drags paint or erase with a
 * square or round brush, coloured from three RGB sliders or a 16-swatch palette, and each frame
 * redraws grid, palette and brush preview with the same layout math the hit tests use. A PNG
 * picked in a native dialog on HttpExecutor.INSTANCE or a template fetched from the API can
 * replace the whole array. Saving checks a 2–6 character tag, sends the colors with the
 * community's revision, applies the returned profile, clears the renderer caches and returns to
 * parent. statusMessage is the one feedback line all these paths write.
 */
package net.velneza.community.gui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.gui.LeagueUI;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1011;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public class CommunityBannerEditorScreen extends class_437 {
    private final class_437 parent;
    private final CommunityData community;
    /**
     * Banner pixels in row-major order, index y * 64 + x; painting, import and reset overwrite
     * entries in place, and save sends all of them.
     */
    private final int[] colors;
    /**
     * Last painted pixel; init reads it to seed the sliders, so rebuilding the widgets starts them
     * at that pixel's color.
     */
    private int selectedIdx = 0;
    /**
     * Ranges 1 to 4 through BrushSizeSlider; the brush reaches brushSize - 1 cells from its
     * centre, so size 3 covers a 5x5 square.
     */
    private int brushSize = 1; 
    private boolean isSquareBrush = true;
    private boolean isEraser = false;
    /**
     * Shown centred under the grid while non-empty; async callbacks update it through
     * field_22787.execute.
     */
    private String statusMessage = "";

    private ColorSlider redSlider, greenSlider, blueSlider;
    private BrushSizeSlider brushSizeSlider;
    private class_4185 eraserBtn;
    private class_342 publicTagField;

    /**
     * Sixteen opaque swatches, drawn and hit-tested as two rows of eight, 12 px apart.
     */
    private static final int[] PALETTE = {
        0xFF000000, 0xFF555555, 0xFFAAAAAA, 0xFFFFFFFF,
        0xFFFF5555, 0xFFFFAA00, 0xFFFFFF55, 0xFF55FF55,
        0xFF55FFFF, 0xFF5555FF, 0xFFAA00AA, 0xFFFF55FF,
        0xFF00AA00, 0xFF00AAAA, 0xFF0000AA, 0xFFAA0000
    };

    public CommunityBannerEditorScreen(class_437 parent, CommunityData community) {
        super(class_2561.method_43470(tr("Édition de bannière (64x64)", "Banner editor (64x64)")));
        this.parent = parent;
        this.community = community;
        this.colors = community.copyBannerColors();
    }

    @Override
    protected void method_25426() {
        // Everything is placed relative to the screen centre; the grid and palette offsets are
        // recomputed identically in method_25394, method_25402 and handlePaint, so they must
        // change together.
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        int initialColor = colors[selectedIdx];
        // Channels are unpacked from ARGB: 0xFF55FF55 seeds R 85, G 255, B 85.
        this.redSlider = new ColorSlider(cx + 45, cy - 70, 95, 16, "R", (initialColor >> 16) & 0xFF);
        this.greenSlider = new ColorSlider(cx + 45, cy - 52, 95, 16, "G", (initialColor >> 8) & 0xFF);
        this.blueSlider = new ColorSlider(cx + 45, cy - 34, 95, 16, "B", initialColor & 0xFF);

        this.method_37063(redSlider);
        this.method_37063(greenSlider);
        this.method_37063(blueSlider);

        this.brushSizeSlider = new BrushSizeSlider(cx + 45, cy + 18, 95, 16);
        this.method_37063(brushSizeSlider);

        // Each toggle flips its flag and rewrites its own label, since the label text is built
        // only once here.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(isSquareBrush ? tr("⬛ Carré", "⬛ Square") : tr("⚪ Rond", "⚪ Round")), btn -> {
            isSquareBrush = !isSquareBrush;
            btn.method_25355(class_2561.method_43470(isSquareBrush ? tr("⬛ Carré", "⬛ Square") : tr("⚪ Rond", "⚪ Round")));
        }).method_46434(cx + 45, cy + 36, 45, 16).method_46431());

        eraserBtn = class_4185.method_46430(class_2561.method_43470(isEraser ? tr("§b✨ Gomme", "§b✨ Eraser") : tr("§7Gomme", "§7Eraser")), btn -> {
            isEraser = !isEraser;
            btn.method_25355(class_2561.method_43470(isEraser ? tr("§b✨ Gomme", "§b✨ Eraser") : tr("§7Gomme", "§7Eraser")));
        }).method_46434(cx + 92, cy + 36, 48, 16).method_46431();
        this.method_37063(eraserBtn);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("§6⬆ " + tr("Importer PNG", "Import PNG")), btn -> openFileChooser())
            .method_46434(cx + 45, cy + 54, 95, 16).method_46431());

        this.publicTagField = new class_342(this.field_22793, cx + 45, cy + 80, 95, 16,
                class_2561.method_43471("velneza.community.tag"));
        // The 6 matches the upper bound save enforces on the tag.
        this.publicTagField.method_1880(6);
        this.publicTagField.method_1852(community.tag == null ? "" : community.tag);
        this.publicTagField.method_47404(class_2561.method_43471("velneza.community.tag_placeholder"));
        this.method_37063(publicTagField);

        this.method_37063(class_4185.method_46430(class_2561.method_43470(tr("Sauvegarder", "Save")), btn -> save())
            .method_46434(cx - 140, cy + 108, 90, 20).method_46431());
            
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§c" + tr("Réinitialiser", "Reset")), btn -> resetToDefault())
            .method_46434(cx - 45, cy + 108, 90, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470(tr("Retour", "Back")), btn -> this.field_22787.method_1507(parent))
            .method_46434(cx + 50, cy + 108, 90, 20).method_46431());
    }

    /**
     * Copies the first 4096 fetched values over colors, so the fetched array must hold at least
     * that many; on failure the pixels stay as they were.
     */
    private void resetToDefault() {
        statusMessage = "§e" + tr("Récupération du modèle…", "Fetching default template…");
        CommunityManager.get().getApi().fetchDefaultBanner().thenAccept(defaultColors -> {
            // The copy runs through field_22787.execute so the array changes on the same thread
            // that paints and draws it, not on the future's thread.
            field_22787.execute(() -> {
                System.arraycopy(defaultColors, 0, this.colors, 0, 4096);
                statusMessage = "§a" + tr("Modèle restauré !", "Template restored!");
            });
        }).exceptionally(ex -> {
            field_22787.execute(() -> statusMessage = "§c" + tr("Erreur de connexion", "Connection error"));
            return null;
        });
    }

    private void openFileChooser() {
        statusMessage = "§e" + tr("Sélection d'une image…", "Selecting an image…");

        // runAsync returns at once, so this method does not wait while the dialog is open; the
        // outcome arrives later through statusMessage.
        CompletableFuture.runAsync(() -> {
            try {
                String path;
                // The filter string and pointer buffer live on the MemoryStack frame, which is
                // popped when this block ends, so the dialog call has to stay inside it.
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    PointerBuffer filters = stack.mallocPointer(1);
                    filters.put(stack.UTF8("*.png"));
                    // flip sets the limit to the one pattern written, so the buffer exposes
                    // exactly one filter.
                    filters.flip();
                    path = TinyFileDialogs.tinyfd_openFileDialog(
                        tr("Sélectionner une image 64x64", "Select a 64x64 image"),
                        "", filters, "PNG Images (*.png)", false
                    );
                }

                // A null path is what the dialog returns on cancel, reported here as cancelled.
                if (path != null) {
                    File file = new File(path);
                    // importImage normally runs via field_22787.execute; only when field_22787 is
                    // null does it run on the executor thread.
                    if (field_22787 != null) field_22787.execute(() -> importImage(file));
                    else importImage(file);
                } else {
                    if (field_22787 != null) field_22787.execute(() -> statusMessage = "§c" + tr("Importation annulée", "Import cancelled"));
                }
            } catch (Exception e) {
                if (field_22787 != null) {
                    field_22787.execute(() -> statusMessage = "§c" + tr("Erreur : Popup bloqué ou indisponible", "Error: Popup blocked or unavailable"));
                }
            }
        }, HttpExecutor.INSTANCE);
    }

    private void importImage(File file) {
        try {
            InputStream is = new FileInputStream(file);
            class_1011 img = class_1011.method_4309(is);

            // An image whose two reported sizes are not both 64 is closed and rejected before any
            // pixel is copied.
            if (img.method_4307() != 64 || img.method_4323() != 64) {
                statusMessage = "§c" + tr("Erreur : Format 64x64 requis !", "Error: 64x64 format required!");
                img.close();
                is.close();
                return;
            }

            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    // Image pixels come as ABGR; swap red and blue to get ARGB
                    int argb = img.method_4315(x, y);
                    int a = (argb >> 24) & 0xFF, b = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, r = argb & 0xFF;
                    // Example: a read value of 0x80112233 splits into a 0x80, b 0x11, g 0x22, r
                    // 0x33 and is stored as 0x80332211.
                    colors[y * 64 + x] = (a << 24) | (r << 16) | (g << 8) | b;
                }
            }
            img.close();
            is.close();
            statusMessage = "§a" + tr("Image importée avec succès !", "Image imported successfully!");
        } catch (Exception e) {
            // The exception message is appended to the status; pixels already written before the
            // failure stay written.
            statusMessage = "§c" + tr("Échec de l'import : ", "Import failed: ") + e.getMessage();
        }
    }

    private void save() {
        // Trimmed and upper-cased before checking: " ab1 " becomes "AB1".
        String tag = publicTagField == null ? "" : publicTagField.method_1882().trim().toUpperCase(Locale.ROOT);
        // Only 2 to 6 ASCII letters or digits pass: "AB" and "ABC123" do, "A" and "AB-1" do not; a
        // failing tag stops before anything is sent.
        if (!tag.matches("[A-Z0-9]{2,6}")) {
            statusMessage = LanguageUtil.isEnglish()
                ? "§cTag must contain 2 to 6 letters/digits."
                : "§cLe tag doit contenir 2 à 6 lettres/chiffres.";
            return;
        }

        statusMessage = "§7" + tr("Sauvegarde…", "Saving…");
        JsonArray arr = new JsonArray();
        // Each int becomes eight upper-case hex digits: 0xFF55FF55 gives "#FF55FF55" and an erased
        // pixel gives "#00000000".
        for (int c : colors) arr.add(String.format("#%08X", c));

        JsonObject body = new JsonObject();
        body.add("banner_data", arr);
        body.addProperty("tag", tag);
        // Carries community.revision as it stands at save time.
        body.addProperty("expected_revision", community.revision);

        CommunityManager.get().getApi().updateCommunity(community.id, body, field_22787.field_1724.method_5845())
            .thenAccept(updated -> field_22787.execute(() -> {
                // The response is parsed as CommunityData and copied into community before the
                // caches are cleared, so banners drawn afterwards decode the saved data rather
                // than cached pixels.
                CommunityData authoritative = new Gson().fromJson(updated, CommunityData.class);
                community.applyPublicProfile(authoritative);
                CommunityBannerRenderer.clear();
                CommunityManager.get().refreshMyCommunities(field_22787.field_1724.method_5845());
                field_22787.method_1507(parent);
            }))
            .exceptionally(ex -> {
                field_22787.execute(() -> statusMessage = "§c" + tr("Erreur : ", "Error: ") + ex.getMessage());
                return null;
            });
    }

    /**
     * Left empty, so nothing is drawn in this hook; the panel is drawn in method_25394.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;

        LeagueUI.panel(ctx, cx - 150, cy - 105, 310, 245, 1.0F);
        LeagueUI.header(ctx, this.field_22793, cx - 150, cy - 105, 310,
                tr("ÉDITION DE BANNIÈRE (64x64)", "BANNER EDITOR (64x64)"), null, 1.0F);

        // The 128 px grid shows 64 cells, so pSize is 2.0 screen pixels per banner pixel.
        int gridSize = 128;
        int gx = cx - 140, gy = cy - 65;
        float pSize = (float) gridSize / 64.0f;
        
        // Checkerboard of 8x8-pixel blocks, 16 px on screen, alternating two dark greys by whether
        // row/8 + col/8 is even; it shows through transparent cells.
        for (int row = 0; row < 64; row += 8) {
            for (int col = 0; col < 64; col += 8) {
                int px = gx + (int) (col * pSize), py = gy + (int) (row * pSize);
                int color = ((row / 8 + col / 8) % 2 == 0) ? 0xFF222222 : 0xFF333333;
                ctx.method_25294(px, py, px + (int) (8 * pSize), py + (int) (8 * pSize), color);
            }
        }

        // Cells with alpha 0 are skipped so the checkerboard stays visible; for example i = 130 is
        // column 2, row 2, drawn at gx + 4, gy + 4.
        for (int i = 0; i < 4096; i++) {
            int color = colors[i];
            if (((color >> 24) & 0xFF) > 0) {
                int px = gx + (int) (i % 64 * pSize), py = gy + (int) (i / 64 * pSize);
                ctx.method_25294(px, py, px + (int)Math.max(1, pSize), py + (int)Math.max(1, pSize), color);
            }
        }
        ctx.method_49601(gx - 1, gy - 1, gridSize + 2, gridSize + 2, 0x44FFFFFF);

        // Same layout as the hit test in method_25402: swatch i sits at column i % 8, row i / 8.
        int palX = cx + 45, palY = cy - 8;
        ctx.method_51433(field_22793, "§8Palette :", palX, palY - 8, 0xFFFFFFFF, false);
        for (int i = 0; i < PALETTE.length; i++) {
            int px = palX + (i % 8) * 12;
            int py = palY + (i / 8) * 12;
            ctx.method_25294(px, py, px + 10, py + 10, PALETTE[i]);
            ctx.method_49601(px, py, 11, 11, 0x22FFFFFF);
        }

        ctx.method_51439(field_22793, class_2561.method_43471("velneza.community.tag_label"),
                cx + 45, cy + 71, 0xFF94A3B8, false);

        int curC = getSelectedColor();
        ctx.method_51433(field_22793, "Couleur :", cx + 45, cy - 88, 0xFFAAAAAA, false);
        // In eraser mode a text marker replaces the current-color swatch.
        if (isEraser) ctx.method_51433(field_22793, "§b[GOMME]", cx + 90, cy - 88, 0xFFFFFFFF, false);
        else ctx.method_25294(cx + 90, cy - 88, cx + 130, cy - 79, curC);

        if (!statusMessage.isEmpty()) ctx.method_25300(field_22793, statusMessage, cx, cy + 99, 0xFFFFFFFF);
        // Widgets are drawn after the grid, and the brush preview after them so it stays on top.
        super.method_25394(ctx, mx, my, delta);

        // The bounds are inclusive, so on the right or bottom edge pixelX or pixelY comes out as
        // 64.
        if (mx >= gx && mx <= gx + gridSize && my >= gy && my <= gy + gridSize) {
            int pixelX = (int) ((mx - gx) / pSize), pixelY = (int) ((my - gy) / pSize);
            drawBrushIndicator(ctx, gx + (int) (pixelX * pSize), gy + (int) (pixelY * pSize), pSize);
        }
    }

    /**
     * Draws the same footprint handlePaint writes, one step-sized square per cell: size 2 gives a
     * 3x3 square or, when round, a 5-cell plus since only dx*dx + dy*dy <= 1 passes; size 1 is one
     * cell in both shapes.
     */
    private void drawBrushIndicator(class_332 ctx, int snappedX, int snappedY, float pSize) {
        int radius = brushSize - 1;
        int step = (int) Math.max(1, pSize);
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                if (isSquareBrush || (dx * dx + dy * dy <= radius * radius)) {
                    // Red-tinted when erasing, translucent white when painting.
                    int color = isEraser ? 0xAAFF5555 : 0x80FFFFFF;
                    ctx.method_25294(snappedX + dx * step, snappedY + dy * step, snappedX + dx * step + step, snappedY + dy * step + step, color);
                }
            }
        }
    }

    /**
     * Palette swatches are tested first; a hit loads the swatch into the sliders, turns the eraser
     * off and resets its label. Other clicks go to handlePaint, and only clicks outside the grid
     * reach super.
     */
    @Override
    public boolean method_25402(double mx, double my, int btn) {
        int cx = this.field_22789 / 2;
        int cy = this.field_22790 / 2;
        int palX = cx + 45, palY = cy - 8;
        for (int i = 0; i < PALETTE.length; i++) {
            int px = palX + (i % 8) * 12;
            int py = palY + (i / 8) * 12;
            // Each hit box spans px to px + 11 inclusive, so with 12 px spacing neighbouring
            // swatches don't overlap.
            if (mx >= px && mx <= px + 11 && my >= py && my <= py + 11) {
                setSlidersFromColor(PALETTE[i]);
                isEraser = false;
                if (eraserBtn != null) eraserBtn.method_25355(class_2561.method_43470(tr("§7Gomme", "§7Eraser")));
                return true;
            }
        }
        if (handlePaint((int) mx, (int) my)) return true;
        return super.method_25402(mx, my, btn);
    }

    @Override
    public boolean method_25403(double mx, double my, int btn, double deltaX, double deltaY) {
        // Each drag event paints only at its own position; cells between successive events are not
        // filled.
        if (handlePaint((int) mx, (int) my)) return true;
        return super.method_25403(mx, my, btn, deltaX, deltaY);
    }

    /**
     * The eraser writes 0, a fully transparent value that method_25394 skips. Brush cells outside
     * 0..63 are dropped: a size-2 square at pixel (0, 0) sets only (0,0), (1,0), (0,1) and (1,1).
     */
    private synchronized boolean handlePaint(int mx, int my) {
        int cx = this.field_22789 / 2, cy = this.field_22790 / 2;
        int gx = cx - 140, gy = cy - 65, gridSize = 128;
        float pSize = (float) gridSize / 64.0f;
        if (mx >= gx && mx <= gx + gridSize && my >= gy && my <= gy + gridSize) {
            int pixelX = (int) ((mx - gx) / pSize), pixelY = (int) ((my - gy) / pSize);
            int radius = brushSize - 1;
            int currentColor = isEraser ? 0 : getSelectedColor();
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    if (isSquareBrush || (dx * dx + dy * dy <= radius * radius)) {
                        int tx = pixelX + dx, ty = pixelY + dy;
                        if (tx >= 0 && tx < 64 && ty >= 0 && ty < 64) colors[ty * 64 + tx] = currentColor;
                    }
                }
            }
            // Skipped when the inclusive bound yields 64 on the right or bottom edge, which would
            // otherwise index past the row or the array.
            if (pixelX < 64 && pixelY < 64) selectedIdx = pixelY * 64 + pixelX;
            return true;
        }
        return false;
    }

    /**
     * Chooses per call from LanguageUtil.isEnglish, so labels follow the language at the time they
     * are built.
     */
    private static String tr(String fr, String en) {
        return LanguageUtil.isEnglish() ? en : fr;
    }

    private int getSelectedColor() {
        // Slider values 0..1 are scaled and truncated: 1.0 gives 255, 0.5 gives 127; alpha is
        // always forced to 0xFF.
        int r = (int) (redSlider.getValue() * 255), g = (int) (greenSlider.getValue() * 255), b = (int) (blueSlider.getValue() * 255);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private void setSlidersFromColor(int color) {
        redSlider.setValue(((color >> 16) & 0xFF) / 255.0);
        greenSlider.setValue(((color >> 8) & 0xFF) / 255.0);
        blueSlider.setValue((color & 0xFF) / 255.0);
    }

    /**
     * Holds its channel as 0..1 in field_22753 while labelling it 0..255; method_25344 does
     * nothing because getSelectedColor reads the value on demand, and setValue refreshes the label
     * too.
     */
    private class ColorSlider extends class_357 {
        private final String label;
        public ColorSlider(int x, int y, int width, int height, String label, int initialValue) {
            super(x, y, width, height, class_2561.method_43470(label + ": " + initialValue), initialValue / 255.0);
            this.label = label;
        }
        @Override protected void method_25346() {
            int val = (int) (this.field_22753 * 255);
            this.method_25355(class_2561.method_43470(label + ": " + val));
        }
        @Override protected void method_25344() {}
        public double getValue() { return this.field_22753; }
        public void setValue(double v) { this.field_22753 = v; this.method_25346(); }
    }

    /**
     * Maps its 0..1 value to brushSize 1..4 by (int)(v * 3) + 1, writing the outer field directly:
     * 0.5 gives 2 and only 1.0 gives 4. The start value (brushSize - 1) / 3.0 inverts that
     * mapping.
     */
    private class BrushSizeSlider extends class_357 {
        public BrushSizeSlider(int x, int y, int width, int height) {
            super(x, y, width, height, class_2561.method_43470("Taille : " + brushSize), (brushSize - 1) / 3.0);
        }
        @Override protected void method_25346() {
            brushSize = (int) (this.field_22753 * 3) + 1;
            this.method_25355(class_2561.method_43470("Taille : " + brushSize));
        }
        @Override protected void method_25344() {}
    }
}
