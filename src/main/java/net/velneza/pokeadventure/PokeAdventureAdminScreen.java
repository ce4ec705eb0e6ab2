/*
 * Lists the backend's Poke-Adventure maps in a scrollable table, lets the user pick one to edit
 * its French and English texts and its zone number, and sends create, update, activation-toggle
 * and delete requests to the maps REST endpoint. Every request goes through
 * PokeAdventureHttp.sendAsync. Each callback returns early when field_22787 is null, and otherwise
 * posts its work through field_22787.execute before touching the shared state (maps, selectedIdx,
 * scrollOffset, statusMsg, isLoading). Each successful write calls fetchMaps, which drops the
 * selection and reloads the whole list. A second tab draws summary figures from the same list, and
 * CadranButton draws every button with an accent colour.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Maps are kept as the raw JsonObjects returned by the backend, so every reader guards each key
 * with has/isJsonNull checks rather than relying on a typed model.
 */
@Environment(net.fabricmc.api.EnvType.CLIENT)
public class PokeAdventureAdminScreen extends class_437 {

    /**
     * Shown again by the close button and by the key 256 handler; when non-null it is also drawn
     * underneath this screen on every frame.
     */
    private final class_437 parentScreen;

    /**
     * True from the start of each fetchMaps until its callback runs; while true the maps tab draws
     * a loading line instead of rows.
     */
    private boolean isLoading   = true;
    /**
     * Single status-bar line; every action and every callback overwrites it, so the most recent
     * writer wins.
     */
    private String  statusMsg   = "Chargement des cartes...";
    /**
     * Cleared and refilled only inside the fetchMaps callback; selectedIdx and scrollOffset are
     * indexes into this list.
     */
    private final List<JsonObject> maps = new ArrayList<>();

    /**
     * -1 means no selection; the action methods treat any value outside 0..maps.size()-1 the same
     * way.
     */
    private int selectedIdx  = -1;
    /**
     * Index of the first visible row, kept between 0 and max(0, maps.size() - ROWS_VISIBLE); with
     * 10 maps the largest offset is 3.
     */
    private int scrollOffset = 0;
    /**
     * Changes go through updateEditFieldStates so the edit widgets follow the tab.
     */
    private int activeTab    = 0; // 0=Cartes, 1=Statistiques

    private long animTicks = 0;

    // ── Layout constants ──
    private static final int ROWS_VISIBLE = 7;
    /**
     * Row pitch: row i is drawn at tableTop() + 18 + i * ROW_H, and the click handler uses the
     * same formula, so both must change together.
     */
    private static final int ROW_H        = 16;
    /**
     * Height reserved for the status bar at the bottom of the frame; the edit panel's height
     * subtracts it.
     */
    private static final int STATUS_H     = 20;

    // ── Edit fields (bottom panel) ──
    private class_342 fieldNameFr, fieldNameEn, fieldSubFr, fieldSubEn,
                      fieldDescFr, fieldDescEn, fieldZoneId;
    /**
     * Size inputs for new maps; parseSize clamps their text to 8..512 when Create is clicked.
     */
    private class_342 fieldNewW, fieldNewH;

    // ── Buttons ──
    private CadranButton btnSave, btnEditor, btnToggleActive, btnDelete, btnCampaign;

    // ── Cadran Colors ──
    private static final int ACCENT_PURPLE   = 0xFFE040FB;
    private static final int ACCENT_CYAN     = 0xFF00E5FF;
    private static final int ACCENT_EMERALD  = 0xFF00E676;
    private static final int ACCENT_AMBER    = 0xFFFFB300;
    private static final int ACCENT_RED      = 0xFFff5252;
    private static final int ACCENT_BLUE     = 0xFF448AFF;

    /**
     * Only stores the parent; widgets and the first fetch come from the method_25426 override.
     */
    public PokeAdventureAdminScreen(class_437 parent) {
        super(class_2561.method_43470("Poke-Adventure Admin"));
        this.parentScreen = parent;
    }

    // ── Frame helpers ────────────────────────────────────────────────────────

    private int fx() { return PokeAdventureUi.frameX(this.field_22789); }
    private int fy() { return PokeAdventureUi.frameY(this.field_22790); }
    private int fw() { return PokeAdventureUi.frameW(this.field_22789);  }
    private int fh() { return PokeAdventureUi.frameH(this.field_22790); }
    /**
     * The content area is inset 10 px on each side of the frame, hence the width is fw() - 20.
     */
    private int contentX() { return fx() + 10; }
    private int contentW() { return fw() - 20;  }
    private int toolbarY()  { return fy() + 32; }
    private int tableTop()  { return toolbarY() + 24; }
    /**
     * Skips the 18 px header, ROWS_VISIBLE rows and 6 px of spacing: with 7 rows of 16 px this is
     * tableTop() + 136.
     */
    private int dividerY()  { return tableTop() + 18 + ROWS_VISIBLE * ROW_H + 6; }
    /**
     * buildUI and renderMapsTab both offset their rows from this value, which keeps labels aligned
     * with fields.
     */
    private int editTop()   { return dividerY() + 4; }

    // ── Init ─────────────────────────────────────────────────────────────────

    @Override
    protected void method_25426() {
        super.method_25426();
        // Each call rebuilds all widgets from scratch before starting a fresh fetch.
        buildUI();
        fetchMaps();
    }

    /**
     * Widget positions are computed from the frame helpers at build time, so they only follow a
     * new frame size when this runs again.
     */
    private void buildUI() {
        this.method_37067();
        int cx = contentX(), cw = contentW(), ty = toolbarY();

        // Tab buttons
        method_37063(new CadranButton(cx, ty, 86, 18, class_2561.method_43470("🗺 Cartes"),
                b -> { activeTab = 0; updateEditFieldStates(); }, ACCENT_PURPLE, () -> activeTab == 0));
        // The last argument drives CadranButton's selected look, so the highlighted tab always
        // mirrors activeTab.
        method_37063(new CadranButton(cx + 90, ty, 100, 18, class_2561.method_43470("📊 Statistiques"),
                b -> { activeTab = 1; updateEditFieldStates(); }, ACCENT_CYAN, () -> activeTab == 1));

        // Create controls (right side)
        int createX = cx + cw - 365;
        // The create controls are laid out from a point 365 px left of the content's right edge;
        // render draws the W: and H: labels from the same offset.
        this.fieldNewW = mkField(createX + 16, ty + 1, 32, 16);
        this.fieldNewW.method_1852("64");
        this.fieldNewW.method_1880(3);

        this.fieldNewH = mkField(createX + 66, ty + 1, 32, 16);
        this.fieldNewH.method_1852("64");
        this.fieldNewH.method_1880(3);

        // Each preset writes the same value into both size fields, so clicking 256 sets W and H to
        // 256.
        int[] presets = {64, 128, 256, 512};
        for (int i = 0; i < presets.length; i++) {
            // Copied into a final local so that each lambda captures its own preset value.
            final int p = presets[i];
            method_37063(new CadranButton(createX + 104 + i * 32, ty + 1, 28, 16,
                    class_2561.method_43470(String.valueOf(p)),
                    b -> { fieldNewW.method_1852(String.valueOf(p)); fieldNewH.method_1852(String.valueOf(p)); },
                    ACCENT_CYAN));
        }

        // Create reads only the size fields; whatever text they hold is clamped by parseSize at
        // click time.
        method_37063(new CadranButton(createX + 236, ty, 62, 18, class_2561.method_43470("➕ Créer"),
                b -> createMap(), ACCENT_EMERALD));
        method_37063(new CadranButton(cx + cw - 58, ty, 24, 18, class_2561.method_43470("🔄"),
                b -> fetchMaps(), ACCENT_BLUE));
        method_37063(new CadranButton(cx + cw - 30, ty, 30, 18, class_2561.method_43470("✕"),
                b -> { if (field_22787 != null) field_22787.method_1507(parentScreen); }, ACCENT_RED));

        // Scroll navigation
        int scrollX = cx + cw - 16;
        // The arrow buttons move scrollOffset by one row within the same bounds as the wheel
        // handler.
        method_37063(new CadranButton(scrollX, tableTop() + 18, 16, 14, class_2561.method_43470("▲"),
                b -> { if (scrollOffset > 0) scrollOffset--; }, ACCENT_PURPLE));
        method_37063(new CadranButton(scrollX, tableTop() + 18 + 16, 16, 14, class_2561.method_43470("▼"),
                b -> { if (scrollOffset < Math.max(0, maps.size() - ROWS_VISIBLE)) scrollOffset++; }, ACCENT_PURPLE));

        // ── Edit fields ──
        int et = editTop();
        // This local shadows the fw() frame helper; it is the width of each edit column, so a 500
        // px content width gives (500 - 16) / 2 = 242.
        int fw = (cw - 16) / 2;
        // Row offsets 22, 46, 70 and 92 are repeated in renderMapsTab for the labels, so changing
        // them here means changing them there too.
        int row1Y = et + 22;
        fieldNameFr = mkField(cx + 8, row1Y, fw, 14);
        fieldNameEn = mkField(cx + fw + 16, row1Y, fw, 14);

        int row2Y = et + 46;
        fieldSubFr = mkField(cx + 8, row2Y, fw, 14);
        fieldSubEn = mkField(cx + fw + 16, row2Y, fw, 14);

        int row3Y = et + 70;
        fieldDescFr = mkField(cx + 8, row3Y, fw, 14);
        fieldDescEn = mkField(cx + fw + 16, row3Y, fw, 14);

        int row4Y = et + 92;
        fieldZoneId = mkField(cx + 52, row4Y + 1, 42, 16);

        int actionBtnX = cx + 104;
        // The action buttons are kept in fields so updateEditFieldStates can change their
        // visibility and enabled flags later.
        btnSave = new CadranButton(actionBtnX, row4Y, 74, 18, class_2561.method_43470("💾 Sauver"),
                b -> saveSelectedMap(), ACCENT_BLUE);
        method_37063(btnSave);

        btnEditor = new CadranButton(actionBtnX + 78, row4Y, 94, 18, class_2561.method_43470("✏ Éditeur carte"),
                b -> openEditor(), ACCENT_EMERALD);
        method_37063(btnEditor);

        btnToggleActive = new CadranButton(actionBtnX + 176, row4Y, 82, 18, class_2561.method_43470("⚡ Statut"),
                b -> toggleActive(), ACCENT_AMBER);
        method_37063(btnToggleActive);

        btnCampaign = new CadranButton(actionBtnX + 262, row4Y, 84, 18, class_2561.method_43470("🏟 Campagne"),
                b -> { if (field_22787 != null) field_22787.method_1507(new PokeAdventureCampaignAdminScreen(this)); }, ACCENT_CYAN);
        method_37063(btnCampaign);

        btnDelete = new CadranButton(actionBtnX + 350, row4Y, 78, 18, class_2561.method_43470("🗑 Suppr."),
                b -> deleteSelected(), ACCENT_RED);
        method_37063(btnDelete);

        // Applies the initial state, with nothing selected, before any data arrives.
        updateEditFieldStates();
    }

    /**
     * Text fields follow only the tab, while the selection-dependent buttons also require
     * selectedIdx to point inside maps; the null checks let this run even when the widgets do not
     * exist yet.
     */
    private void updateEditFieldStates() {
        boolean canEdit = activeTab == 0 && selectedIdx >= 0 && selectedIdx < maps.size();
        if (fieldNameFr != null) fieldNameFr.method_1862(activeTab == 0);
        if (fieldNameEn != null) fieldNameEn.method_1862(activeTab == 0);
        if (fieldSubFr != null) fieldSubFr.method_1862(activeTab == 0);
        if (fieldSubEn != null) fieldSubEn.method_1862(activeTab == 0);
        if (fieldDescFr != null) fieldDescFr.method_1862(activeTab == 0);
        if (fieldDescEn != null) fieldDescEn.method_1862(activeTab == 0);
        if (fieldZoneId != null) fieldZoneId.method_1862(activeTab == 0);
        if (btnSave != null) {
            // field_22764 follows the tab and field_22763 follows canEdit; CadranButton reads both
            // when drawing.
            btnSave.field_22764 = activeTab == 0;
            btnSave.field_22763 = canEdit;
        }
        if (btnEditor != null) {
            btnEditor.field_22764 = activeTab == 0;
            btnEditor.field_22763 = canEdit;
        }
        if (btnToggleActive != null) {
            btnToggleActive.field_22764 = activeTab == 0;
            btnToggleActive.field_22763 = canEdit;
        }
        if (btnCampaign != null) btnCampaign.field_22764 = activeTab == 0;
        if (btnDelete != null) {
            btnDelete.field_22764 = activeTab == 0;
            btnDelete.field_22763 = canEdit;
        }
    }

    /**
     * Every edit field is created through here with 300 passed to method_1880 and is registered
     * with both method_37063 and method_25429; the size fields then override the limit with 3.
     */
    private class_342 mkField(int x, int y, int w, int h) {
        class_342 f = new class_342(field_22793, x, y, w, h, class_2561.method_43473());
        f.method_1880(300);
        f.method_1858(true);
        f.method_1868(0xFFFFFFFF);
        method_37063(f);
        method_25429(f);
        return f;
    }

    // ── Render ───────────────────────────────────────────────────────────────

    @Override
    public void method_25393() {
        // Advances animTicks once per call on top of the base behaviour.
        super.method_25393();
        animTicks++;
    }

    /**
     * When there is a parent, it is drawn first as the backdrop and method_51452 follows before
     * the overlay.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        if (parentScreen != null) {
            parentScreen.method_25394(ctx, mx, my, delta);
            ctx.method_51452();
        } else {
            // Calls the base method_25420 directly, because this class's own override of it is
            // empty.
            super.method_25420(ctx, mx, my, delta);
        }
        int W = this.field_22789, H = this.field_22790;
        // Fills the whole screen with a tint over the backdrop.
        ctx.method_25294(0, 0, W, H, 0x990A0E18);

        // Cadran glass frame
        PokeAdventureUi.drawFrameContainer(ctx, field_22793, W, H, "⚡ ADMIN — GESTIONNAIRE DE CARTES", ACCENT_PURPLE);

        // Paired with method_44380 after the tab has been drawn; the rectangle is the frame minus
        // a 28 px band at the top and a 2 px border.
        ctx.method_44379(fx() + 2, fy() + 28, fx() + fw() - 2, fy() + fh() - 2);

        // Creation bar labels
        if (fieldNewW != null && fieldNewH != null) {
            // Same offset as the size fields in buildUI, so the labels sit just left of them.
            int createX = contentX() + contentW() - 365;
            ctx.method_51433(field_22793, "W:", createX + 2, toolbarY() + 5, 0xFFA0A0B8, false);
            ctx.method_51433(field_22793, "H:", createX + 52, toolbarY() + 5, 0xFFA0A0B8, false);
        }

        if (activeTab == 0) renderMapsTab(ctx, mx, my);
        else renderStatsTab(ctx, mx, my);

        ctx.method_44380();

        // ── Status bar ──
        int statusY = fy() + fh() - STATUS_H;
        // The status bar occupies the last STATUS_H pixels of the frame.
        ModernRenderer.drawRoundedRectWithBorder(ctx, fx() + 4, statusY, fw() - 8, STATUS_H - 2, 4, 0xEE101220, 0x333D3D70, 1);
        ctx.method_51433(field_22793, statusMsg, fx() + 10, statusY + 5, 0xFF80CEFA, false);
        // Only counts above one get the plural, so both 0 and 1 read "carte".
        String countBadge = maps.size() + " carte" + (maps.size() > 1 ? "s" : "");
        // Right-aligned by subtracting the measured text width from the frame's right edge.
        ctx.method_51433(field_22793, countBadge,
                fx() + fw() - field_22793.method_1727(countBadge) - 14, statusY + 5, 0xFFAAAAAA, false);

        // The base render runs last so the widgets are drawn above the table, the panel and the
        // status bar.
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Left empty; render draws its own backdrop and calls super.method_25420 only when there is no
     * parent.
     */
    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {}

    private void renderMapsTab(class_332 ctx, int mx, int my) {
        int cx = contentX(), cw = contentW(), tt = tableTop();
        int tableRight = cx + cw - 20; // Le tableau s'arrête avant le bouton scroll

        // Header row
        ModernRenderer.drawRoundedRectWithBorder(ctx, cx, tt, cw - 20, 16, 3, 0xEE16182E, 0x553D3D70, 1);

        int colIdW = 52, colZoneW = 38, colSizeW = 54, colStatW = 64;
        // The fixed columns plus 16 px of padding are removed from the table width, and the rest
        // is split 52/48 between the name columns: cw = 500 gives remW = 480 - 224 = 256, colFrW =
        // 133 and colEnW = 123.
        int remW = cw - 20 - (colIdW + colZoneW + colSizeW + colStatW + 16);
        int colFrW = (int)(remW * 0.52);
        int colEnW = remW - colFrW;

        // Each column x is a running sum of the widths before it, so every column starts where the
        // previous one ends.
        int xId   = cx + 6;
        int xFr   = xId + colIdW;
        int xEn   = xFr + colFrW;
        int xZone = xEn + colEnW;
        int xSize = xZone + colZoneW;
        int xStat = xSize + colSizeW;

        ctx.method_51433(field_22793, "ID",     xId,   tt + 4, 0xFFAAAAAA, false);
        ctx.method_51433(field_22793, "Nom FR", xFr,   tt + 4, 0xFFAAAAAA, false);
        ctx.method_51433(field_22793, "Nom EN", xEn,   tt + 4, 0xFFAAAAAA, false);
        ctx.method_51433(field_22793, "Zone",   xZone, tt + 4, 0xFFAAAAAA, false);
        ctx.method_51433(field_22793, "Taille", xSize, tt + 4, 0xFFAAAAAA, false);
        ctx.method_51433(field_22793, "Statut", xStat, tt + 4, 0xFFAAAAAA, false);

        if (isLoading) {
            ctx.method_25300(field_22793, "⏳ Chargement des cartes...",
                    cx + (cw - 20) / 2, tt + 40, 0xFFFFCA28);
        } else if (maps.isEmpty()) {
            ctx.method_25300(field_22793, "Aucune carte. Cliquez sur ➕ Créer pour commencer.",
                    cx + (cw - 20) / 2, tt + 40, 0xFF777799);
        } else {
            // Stops after ROWS_VISIBLE rows or at the end of the list, whichever comes first, so a
            // short list or a late offset draws fewer rows.
            for (int i = 0; i < ROWS_VISIBLE && i + scrollOffset < maps.size(); i++) {
                int idx = i + scrollOffset;
                JsonObject m = maps.get(idx);
                int ry = tt + 18 + i * ROW_H;
                boolean sel = idx == selectedIdx;
                // This hit rectangle matches the one used by the click handler, so the highlighted
                // row is the one a click selects.
                boolean hov = my >= ry && my < ry + ROW_H && mx >= cx && mx < tableRight;
                // Selection takes priority over hover, and hover over the stripes; the stripes use
                // the visible row i, not idx, so they stay in place while scrolling.
                int rowBg = sel ? 0x66E040FB : hov ? 0x442A2C4A : (i % 2 == 0 ? 0x22121426 : 0x33181A32);
                int rowBorder = sel ? ACCENT_PURPLE : (hov ? 0x55E040FB : 0x1AFFFFFF);
                ModernRenderer.drawRoundedRectWithBorder(ctx, cx, ry, cw - 20, ROW_H - 1, 2, rowBg, rowBorder, 1);

                // is_active is read as an integer where 1 means active; a missing key counts as
                // inactive.
                boolean active = m.has("is_active") && m.get("is_active").getAsInt() == 1;

                String id = getStr(m, "id");
                // Ids longer than 6 characters show their first 6 plus an ellipsis, unlike
                // truncate, which keeps max - 1 characters.
                ctx.method_51433(field_22793, id.length() > 6 ? id.substring(0, 6) + "…" : id,
                        xId, ry + 4, 0xFF8888AA, false);
                // A 20-character French name shows 17 characters plus the ellipsis.
                ctx.method_51433(field_22793, truncate(getStr(m, "name_fr"), 18),
                        xFr, ry + 4, sel ? 0xFFFFFFFF : 0xFFECECF4, false);
                ctx.method_51433(field_22793, truncate(getStr(m, "name_en"), 16),
                        xEn, ry + 4, 0xFFB0B0C4, false);
                // A missing or JSON-null zone_id is shown as 0, the same default selectRow puts in
                // the field.
                ctx.method_51433(field_22793,
                        m.has("zone_id") && !m.get("zone_id").isJsonNull() ? String.valueOf(m.get("zone_id").getAsInt()) : "0",
                        xZone, ry + 4, 0xFFFFCA28, false);
                // A missing width or height is shown as 0.
                int w = m.has("width")  ? m.get("width").getAsInt()  : 0;
                int h = m.has("height") ? m.get("height").getAsInt() : 0;
                ctx.method_51433(field_22793, w + "×" + h,
                        xSize, ry + 4, 0xFF80CEFA, false);
                int statColor = active ? ACCENT_EMERALD : ACCENT_RED;
                String statLabel = active ? "● Actif" : "○ Inactif";
                ctx.method_51433(field_22793, statLabel, xStat, ry + 4, statColor, false);
            }
        }

        // Divider
        int dy = dividerY();
        ModernRenderer.drawHorizontalGradient(ctx, cx, dy, cw, 1, 0x33E040FB, 0xCCE040FB);

        // ── Edit panel ──
        int et = editTop();
        // The panel stretches from editTop down to 6 px above the status bar.
        int panelH = fy() + fh() - STATUS_H - 6 - et;
        ModernRenderer.drawLayeredGlassCard(ctx, cx, et, cw, panelH, 6, 0xCC0E1020);

        String editTitle = (selectedIdx >= 0 && selectedIdx < maps.size())
                ? "✏ PROPRIÉTÉS : " + getStr(maps.get(selectedIdx), "name_fr") + " §7(ID: " + getStr(maps.get(selectedIdx), "id") + ")"
                : "⬆ Sélectionnez une carte dans le tableau ci-dessus pour modifier ses propriétés.";
        // The colour tests only selectedIdx >= 0, while the title text also checks the upper
        // bound.
        ctx.method_51433(field_22793, editTitle, cx + 10, et + 6,
                selectedIdx >= 0 ? ACCENT_PURPLE : 0xFF8888AA, false);

        // Labels appear only with a valid selection, while the fields themselves stay visible on
        // this tab either way.
        if (selectedIdx >= 0 && selectedIdx < maps.size()) {
            int fw = (cw - 16) / 2;
            int row1Y = et + 22;
            int row2Y = et + 46;
            int row3Y = et + 70;
            int row4Y = et + 92;

            // Each label sits 9 px above the field it names.
            ctx.method_51433(field_22793, "Nom (FR)", cx + 8, row1Y - 9, 0xFF8888AA, false);
            ctx.method_51433(field_22793, "Nom (EN)", cx + fw + 16, row1Y - 9, 0xFF8888AA, false);
            ctx.method_51433(field_22793, "Sous-titre (FR)", cx + 8, row2Y - 9, 0xFF8888AA, false);
            ctx.method_51433(field_22793, "Sous-titre (EN)", cx + fw + 16, row2Y - 9, 0xFF8888AA, false);
            ctx.method_51433(field_22793, "Description (FR)", cx + 8, row3Y - 9, 0xFF8888AA, false);
            ctx.method_51433(field_22793, "Description (EN)", cx + fw + 16, row3Y - 9, 0xFF8888AA, false);
            ctx.method_51433(field_22793, "Zone ID :", cx + 8, row4Y + 5, 0xFFFFCA28, false);
        }
    }

    /**
     * Recomputed from the whole list on every frame; nothing is cached between frames.
     */
    private void renderStatsTab(class_332 ctx, int mx, int my) {
        int cx = contentX(), cw = contentW(), tt = tableTop();

        long actives = maps.stream().filter(m -> m.has("is_active") && m.get("is_active").getAsInt() == 1).count();
        long inactives = maps.size() - actives;
        // Distinct zone_id values; JSON-null ones are skipped.
        Set<Integer> zones = new HashSet<>();
        int maxWidth = 0, maxHeight = 0;
        for (JsonObject m : maps) {
            if (m.has("zone_id") && !m.get("zone_id").isJsonNull()) zones.add(m.get("zone_id").getAsInt());
            // The maxima are taken independently, so the displayed size can pair one map's width
            // with another map's height.
            if (m.has("width")) maxWidth = Math.max(maxWidth, m.get("width").getAsInt());
            if (m.has("height")) maxHeight = Math.max(maxHeight, m.get("height").getAsInt());
        }

        // Two cards per row with a 12 px gap between them.
        int cardW = (cw - 12) / 2;
        int cardH = 80;

        // Card 1: Total maps
        int c1X = cx, c1Y = tt + 10;
        ModernRenderer.drawLayeredGlassCard(ctx, c1X, c1Y, cardW, cardH, 6, 0xEE12142A);
        ctx.method_51433(field_22793, "🗺 TOTAL DES CARTES", c1X + 12, c1Y + 10, ACCENT_PURPLE, false);
        ctx.method_51433(field_22793, String.valueOf(maps.size()), c1X + 12, c1Y + 28, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, "Cartes Safari répertoriées sur le serveur", c1X + 12, c1Y + 58, 0xFF8888AA, false);

        // Card 2: Statut Actif/Inactif
        int c2X = cx + cardW + 12, c2Y = tt + 10;
        ModernRenderer.drawLayeredGlassCard(ctx, c2X, c2Y, cardW, cardH, 6, 0xEE12142A);
        ctx.method_51433(field_22793, "⚡ STATUT D'ACTIVATION", c2X + 12, c2Y + 10, ACCENT_EMERALD, false);
        ctx.method_51433(field_22793, actives + " actives §7/ " + inactives + " inactives", c2X + 12, c2Y + 28, 0xFFFFFFFF, false);
        // Guarded for an empty list; 3 active maps out of 4 give 0.75.
        float ratio = maps.isEmpty() ? 0 : (float) actives / maps.size();
        ModernRenderer.drawProgressBar(ctx, c2X + 12, c2Y + 48, cardW - 24, 6, ratio, ACCENT_EMERALD, 0x33FFFFFF);
        // The int cast truncates, so 2 out of 3 displays 66%.
        ctx.method_51433(field_22793, (int)(ratio * 100) + "% des cartes sont disponibles aux joueurs", c2X + 12, c2Y + 60, 0xFF8888AA, false);

        // Card 3: Zones & dimensions
        int c3X = cx, c3Y = tt + 100;
        ModernRenderer.drawLayeredGlassCard(ctx, c3X, c3Y, cardW, cardH, 6, 0xEE12142A);
        ctx.method_51433(field_22793, "🌐 ZONES GÉOGRAPHIQUES", c3X + 12, c3Y + 10, ACCENT_AMBER, false);
        ctx.method_51433(field_22793, zones.size() + " zones uniques", c3X + 12, c3Y + 28, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, "Taille maximale : " + maxWidth + "×" + maxHeight + " blocs", c3X + 12, c3Y + 58, 0xFF8888AA, false);

        // Card 4: Connexion backend
        int c4X = cx + cardW + 12, c4Y = tt + 100;
        ModernRenderer.drawLayeredGlassCard(ctx, c4X, c4Y, cardW, cardH, 6, 0xEE12142A);
        ctx.method_51433(field_22793, "🔗 CONNEXION BACKEND", c4X + 12, c4Y + 10, ACCENT_CYAN, false);
        // Fixed text that does not depend on any request result.
        ctx.method_51433(field_22793, "● API REST connectée", c4X + 12, c4Y + 28, ACCENT_EMERALD, false);
        // Same endpoint that fetchMaps requests.
        String endpoint = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/maps";
        // Cut to 36 characters plus an ellipsis.
        String shortEp = endpoint.length() > 36 ? endpoint.substring(0, 36) + "…" : endpoint;
        ctx.method_51433(field_22793, shortEp, c4X + 12, c4Y + 58, 0xFF8888AA, false);
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only button 0 on the maps tab can hit rows, and only rows that are drawn on the current
        // page.
        if (activeTab == 0 && button == 0) {
            int cx = contentX(), cw = contentW(), tt = tableTop();
            int tableRight = cx + cw - 20;
            for (int i = 0; i < ROWS_VISIBLE && i + scrollOffset < maps.size(); i++) {
                int ry = tt + 18 + i * ROW_H;
                if (my >= ry && my < ry + ROW_H && mx >= cx && mx < tableRight) {
                    // Returns true without calling the base handler, so a row click never reaches
                    // the widgets.
                    selectRow(i + scrollOffset);
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double hScroll, double vScroll) {
        // A negative vScroll moves down the list and a positive one moves up, one row at a time;
        // at either bound the event falls through to the base handler.
        if (vScroll < 0 && scrollOffset < Math.max(0, maps.size() - ROWS_VISIBLE)) { scrollOffset++; return true; }
        if (vScroll > 0 && scrollOffset > 0) { scrollOffset--; return true; }
        return super.method_25401(mx, my, hScroll, vScroll);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Bit value 2 of modifiers is treated as the Ctrl flag.
        boolean ctrl = (modifiers & 2) != 0;
        // When nothing is selected, saveSelectedMap only sets a warning.
        if (ctrl && keyCode == 83) { saveSelectedMap(); return true; } // Ctrl+S
        if (keyCode == 256) { if (field_22787 != null) field_22787.method_1507(parentScreen); return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25422() { return true; }

    // ── Data ──────────────────────────────────────────────────────────────────

    private void selectRow(int idx) {
        // Stores idx even when it is out of range; the fields then keep their old text and only
        // the button states refresh.
        selectedIdx = idx;
        if (idx >= 0 && idx < maps.size()) {
            JsonObject m = maps.get(idx);
            // Fields are overwritten from the cached JsonObject, so unsaved edits to the previous
            // selection are lost.
            fieldNameFr.method_1852(getStr(m, "name_fr"));
            fieldNameEn.method_1852(getStr(m, "name_en"));
            fieldSubFr.method_1852(getStr(m, "subtitle_fr"));
            fieldSubEn.method_1852(getStr(m, "subtitle_en"));
            fieldDescFr.method_1852(getStr(m, "desc_fr"));
            fieldDescEn.method_1852(getStr(m, "desc_en"));
            fieldZoneId.method_1852(m.has("zone_id") && !m.get("zone_id").isJsonNull()
                    ? String.valueOf(m.get("zone_id").getAsInt()) : "0");
            statusMsg = "Carte sélectionnée : " + getStr(m, "name_fr");
        }
        updateEditFieldStates();
    }

    /**
     * Missing and JSON-null keys both become the empty string, so callers never receive null.
     */
    private String getStr(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * When cut, the result is exactly max characters long: max 16 on a 20-character name keeps 15
     * characters plus the ellipsis.
     */
    private String truncate(String s, int max) {
        return s.length() > max ? s.substring(0, max - 1) + "…" : s;
    }

    /**
     * Resets scroll and selection before the request, so every reload, including the ones
     * triggered by save, toggle, create and delete, leaves nothing selected.
     */
    private void fetchMaps() {
        isLoading = true;
        statusMsg = "Chargement des cartes...";
        scrollOffset = 0;
        selectedIdx = -1;
        updateEditFieldStates();
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder()
                .uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/maps"))
                .GET().build(),
                HttpResponse.BodyHandlers.ofString()
        ).thenAccept(res -> {
            // The response arrives on another thread, so the list is only changed inside the task
            // posted through field_22787.execute.
            if (this.field_22787 == null) return;
            this.field_22787.execute(() -> {
                try {
                // The body is parsed before the status check so that an error reply's error field
                // can be reported.
                JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                // A non-200 reply keeps the old list and shows the backend's error text, or "HTTP
                // <code>" when there is none.
                if (res.statusCode() != 200) {
                    this.isLoading = false;
                    this.statusMsg = "❌ " + responseError(obj, res.statusCode());
                    return;
                }
                // The list is cleared before success is checked, so a 200 reply with success false
                // leaves it empty.
                maps.clear();
                if (obj.get("success").getAsBoolean()) {
                    obj.getAsJsonArray("maps").forEach(e -> maps.add(e.getAsJsonObject()));
                }
                } catch (Exception ignored) {
                }
                // Also reached after any exception in the try block, in which case the status
                // reports however many maps were added before the failure.
                this.isLoading = false;
                this.statusMsg = maps.size() + " carte(s) chargée(s).";
                this.updateEditFieldStates();
            });
        }).exceptionally(ex -> {
            // Network failure: loading ends, the old list stays, and the status reports the error.
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                isLoading = false;
                statusMsg = "❌ Erreur réseau lors du chargement.";
                this.updateEditFieldStates();
            });
            return null;
        });
    }

    private void createMap() {
        // Both sizes go through parseSize, so the request always carries values in 8..512.
        int w = parseSize(fieldNewW, 64), h = parseSize(fieldNewH, 64);
        statusMsg = "Création " + w + "×" + h + "...";
        // Only integers are interpolated into the JSON, so no string escaping is involved.
        String body = String.format(
                "{\"name_fr\":\"Nouvelle Zone %dx%d\",\"name_en\":\"New Zone %dx%d\",\"width\":%d,\"height\":%d}",
                w, h, w, h, w, h);
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder()
                .uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/maps"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()
        ).thenAccept(res -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                // On success fetchMaps runs at once and immediately replaces this message with its
                // loading text.
                if (res.statusCode() == 200) { statusMsg = "✅ Carte " + w + "×" + h + " créée !"; fetchMaps(); }
                else statusMsg = "❌ " + responseError(res);
            });
        }).exceptionally(error -> {
            // Reports the exception's own message after the prefix.
            if (this.field_22787 != null) this.field_22787.execute(() -> statusMsg = "❌ Réseau : " + error.getMessage());
            return null;
        });
    }

    /**
     * Clamps to 8..512: "1000" gives 512, "3" gives 8, " 128 " gives 128 after trimming, and
     * non-numeric text such as "abc" falls back to def.
     */
    private int parseSize(class_342 f, int def) {
        try { return Math.min(512, Math.max(8, Integer.parseInt(f.method_1882().trim()))); }
        catch (NumberFormatException e) { return def; }
    }

    private void saveSelectedMap() {
        // Same guard as the other selection actions: it sets a warning and sends nothing.
        if (selectedIdx < 0 || selectedIdx >= maps.size()) { statusMsg = "⚠ Sélectionnez d'abord une carte !"; return; }
        String id = getStr(maps.get(selectedIdx), "id");
        JsonObject body = new JsonObject();
        body.addProperty("name_fr", fieldNameFr.method_1882());
        body.addProperty("name_en", fieldNameEn.method_1882());
        body.addProperty("subtitle_fr", fieldSubFr.method_1882());
        body.addProperty("subtitle_en", fieldSubEn.method_1882());
        body.addProperty("desc_fr", fieldDescFr.method_1882());
        body.addProperty("desc_en", fieldDescEn.method_1882());
        // Unlike parseSize there is no trim, so any text Integer.parseInt rejects, including text
        // with surrounding spaces, is sent as 0.
        try { body.addProperty("zone_id", Integer.parseInt(fieldZoneId.method_1882())); }
        catch (NumberFormatException e) { body.addProperty("zone_id", 0); }

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder()
                .uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/maps/" + id))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString()
        ).thenAccept(res -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                // Success reloads the list, which also clears the selection.
                if (res.statusCode() == 200) { statusMsg = "✅ Propriétés de la carte sauvegardées !"; fetchMaps(); }
                else statusMsg = "❌ " + responseError(res);
            });
        }).exceptionally(error -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> statusMsg = "❌ Réseau : " + error.getMessage());
            return null;
        });
    }

    private void openEditor() {
        if (selectedIdx < 0 || selectedIdx >= maps.size()) { statusMsg = "⚠ Sélectionnez d'abord une carte !"; return; }
        String id = getStr(maps.get(selectedIdx), "id");
        // The editor receives this screen as its parent along with the selected map's id.
        if (field_22787 != null) field_22787.method_1507(new PokeAdventureMapEditorScreen(this, id));
    }

    private void toggleActive() {
        if (selectedIdx < 0 || selectedIdx >= maps.size()) { statusMsg = "⚠ Sélectionnez d'abord une carte !"; return; }
        JsonObject m = maps.get(selectedIdx);
        String id = getStr(m, "id");
        // The new value is the opposite of the cached flag from the last fetch.
        boolean cur = m.has("is_active") && m.get("is_active").getAsInt() == 1;
        JsonObject body = new JsonObject();
        body.addProperty("is_active", cur ? 0 : 1);

        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder()
                .uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/maps/" + id))
                .header("Content-Type", "application/json")
                .PUT(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString()
        ).thenAccept(res -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                if (res.statusCode() == 200) { statusMsg = "⚡ Statut d'activation mis à jour !"; fetchMaps(); }
                else statusMsg = "❌ " + responseError(res);
            });
        }).exceptionally(error -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> statusMsg = "❌ Réseau : " + error.getMessage());
            return null;
        });
    }

    private void deleteSelected() {
        if (selectedIdx < 0 || selectedIdx >= maps.size()) { statusMsg = "⚠ Sélectionnez d'abord une carte !"; return; }
        String id = getStr(maps.get(selectedIdx), "id");
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder()
                .uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/maps/" + id))
                .DELETE().build(),
                HttpResponse.BodyHandlers.ofString()
        ).thenAccept(res -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> {
                // Clears the selection at once; fetchMaps resets it again when it starts.
                if (res.statusCode() == 200) { selectedIdx = -1; statusMsg = "🗑 Carte supprimée."; fetchMaps(); }
                else statusMsg = "❌ " + responseError(res);
            });
        }).exceptionally(error -> {
            if (this.field_22787 != null) this.field_22787.execute(() -> statusMsg = "❌ Réseau : " + error.getMessage());
            return null;
        });
    }

    /**
     * Falls back to "HTTP <code>" when the body is not a JSON object or its error value cannot be
     * read as a string.
     */
    private static String responseError(HttpResponse<String> response) {
        try {
            return responseError(JsonParser.parseString(response.body()).getAsJsonObject(), response.statusCode());
        } catch (RuntimeException ignored) {
            return "HTTP " + response.statusCode();
        }
    }

    /**
     * A null body or a missing error key gives "HTTP <code>", so a 404 without an error key yields
     * "HTTP 404".
     */
    private static String responseError(JsonObject body, int status) {
        return body != null && body.has("error") ? body.get("error").getAsString() : "HTTP " + status;
    }

    // ── Cadran Button component ───────────────────────────────────────────────
    public static class CadranButton extends class_4185 {
        /**
         * The low 24 bits of this colour are reused with different top bytes for the background,
         * the border and the underline.
         */
        private final int accent;
        private final BooleanSupplier activeSupplier;

        public CadranButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, int accent, BooleanSupplier activeSupplier) {
            super(x, y, width, height, message, onPress, field_40754);
            this.accent = accent;
            // A null supplier is replaced by one that returns false, so rendering never has to
            // null-check it.
            this.activeSupplier = activeSupplier != null ? activeSupplier : () -> false;
        }

        public CadranButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress, int accent) {
            this(x, y, width, height, message, onPress, accent, () -> false);
        }

        @Override
        public void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            // Buttons whose field_22764 is false draw nothing.
            if (!field_22764) return;
            boolean selected = activeSupplier.getAsBoolean();
            boolean hovered = method_49606();
            boolean isEnabled = field_22763;

            // Disabled and idle buttons get a zero background, and selected takes priority over
            // hovered; with accent 0xFF00E5FF the selected background is 0x3800E5FF.
            int bg;
            if (!isEnabled) {
                bg = 0x00000000;
            } else if (selected) {
                bg = (0x38 << 24) | (accent & 0xFFFFFF);
            } else if (hovered) {
                bg = (0x22 << 24) | (accent & 0xFFFFFF);
            } else {
                bg = 0x00000000;
            }

            // An enabled button has a full-opacity accent border when selected or hovered and a
            // 0x75 top byte otherwise.
            int border = !isEnabled ? 0x2556478B
                    : (selected || hovered) ? ((0xFF << 24) | (accent & 0xFFFFFF))
                    : ((0x75 << 24) | (accent & 0xFFFFFF));

            ModernRenderer.drawRoundedRectWithBorder(ctx, method_46426(), method_46427(), field_22758, field_22759, 4, bg, border, 1);

            // Bottom accent line when selected
            if (selected) {
                // A 2 px strip along the bottom edge, inset 3 px on each side.
                ctx.method_25294(method_46426() + 3, method_46427() + field_22759 - 2, method_46426() + field_22758 - 3, method_46427() + field_22759, (0xFF << 24) | (accent & 0xFFFFFF));
            }

            int textColor = !isEnabled ? 0xFF64748B
                    : (hovered || selected) ? 0xFFFFFFFF
                    : 0xFFCBD5E1;

            // Text is centred horizontally, and vertically with an 8 px line height, so a button
            // 18 px high gets a y offset of 5.
            ctx.method_27534(
                class_310.method_1551().field_1772,
                method_25369(),
                method_46426() + field_22758 / 2,
                method_46427() + (field_22759 - 8) / 2,
                textColor
            );
        }
    }
}
