/*
 * Shows a paged grid of warp slots, three rows of nine per page, loaded as JSON from
 * WarpLibraryApi for either an owner's personal library or a community library. Init builds the
 * close, edit and paging buttons and then starts fetch. The callback stores the JSON in data, and
 * render, the tooltip and mouse clicks all read rows, entries and limits from that one object
 * through the tolerant JSON helpers at the bottom. While data is null, only a loading or error
 * message is drawn. Clicking a filled slot asks the API to use the entry and runs the returned
 * command, while edit mode or the rename label opens the entry and row editors, which call refresh
 * to reload.
 */
package net.velneza.ranks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Consumer;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class WarpLibraryScreen extends class_437 {

    private static final int C_BG = -234485486;
    private static final int C_BG_ALT = -234089952;
    private static final int C_BORDER = 1345895928;
    private static final int C_ACCENT = -13058568;
    private static final int C_CARD_BG = -15722200;
    private static final int C_CARD_HOVER = -15195336;
    private static final int C_CARD_BORDER = 809025016;
    private static final int C_TEXT_PRI = -1;
    private static final int C_TEXT_SEC = -7035976;
    private static final int C_TEXT_MUTED = -10193781;
    private static final int C_GOLD = -18384;

    /**
     * Screen reopened by method_25419 when set; null falls back to the inherited close behaviour.
     */
    private final class_437 parent;
    /**
     * Key sent to the API calls; in community mode it is the community id, also returned by
     * communityId and used by use.
     */
    private final String requestedOwner;
    /**
     * Zero means every row; a positive value limits drawing, tooltips and clicks to that single
     * row.
     */
    private final int requestedRow;
    private final boolean communityMode;
    private final boolean communityManageMode;
    /**
     * Last successful response; null until the first fetch answers and again after refresh, which
     * puts render into the loading state.
     */
    private JsonObject data;
    /**
     * Zero-based page of three rows, clamped by updateButtons once max_rows is known.
     */
    private int page;
    /**
     * Changes what empty slots show and makes slot clicks on editable rows open the entry editor.
     */
    private boolean editMode;
    /**
     * Blank means no message; a non-blank value replaces the loading text or the footer page
     * counter.
     */
    private String status = "";
    private LeagueButton editButton;
    private LeagueButton previousButton;
    private LeagueButton nextButton;

    public WarpLibraryScreen(String requestedOwner, int requestedRow) {
        this(null, requestedOwner, requestedRow, false, false);
    }

    public WarpLibraryScreen(class_437 parent, String requestedOwner, int requestedRow) {
        this(parent, requestedOwner, requestedRow, false, false);
    }

    public WarpLibraryScreen(class_437 parent, String requestedOwner, int requestedRow, boolean communityMode) {
        this(parent, requestedOwner, requestedRow, communityMode, false);
    }

    /**
     * Negative rows are stored as zero, and the starting page is the one holding the requested
     * row: row 5 gives (5 - 1) / 3 = 1, the page of rows 4 to 6.
     */
    public WarpLibraryScreen(class_437 parent, String requestedOwner, int requestedRow, boolean communityMode, boolean communityManageMode) {
        super(class_2561.method_43470("Warp Library"));
        this.parent = parent;
        this.requestedOwner = requestedOwner;
        this.requestedRow = Math.max(0, requestedRow);
        this.communityMode = communityMode;
        this.communityManageMode = communityManageMode;
        this.page = requestedRow <= 0 ? 0 : (requestedRow - 1) / 3;
    }

    @Override
    public void method_25419() {
        // Returns to the parent when there is one and the client is set, otherwise uses the
        // inherited close behaviour.
        if (this.field_22787 != null && this.parent != null) this.field_22787.method_1507(this.parent);
        else super.method_25419();
    }

    private boolean en() {
        return LanguageUtil.isEnglish();
    }

    /**
     * Picks the English or French text on each call, so drawn labels follow the current language.
     */
    private String tr(String french, String english) {
        return en() ? english : french;
    }

    @Override
    protected void method_25426() {
        // Button positions come from the same layout as render, so they follow the window size
        // each time init runs.
        Layout l = layout();
        method_37067();

        method_37063(new LeagueButton(l.x + l.w - 30, l.y + 9, 20, 18,
                class_2561.method_43470("×"), b -> method_25419(), 1));

        // Panels narrower than 420 px get smaller edit and page buttons; the two page buttons are
        // right-aligned 14 px from the panel edge with an 8 px gap between them.
        int editW = l.w < 420 ? 94 : 124;
        int pageButtonW = l.w < 420 ? 74 : 88;
        int pageGap = 8;
        int pageButtonsX = l.x + l.w - 14 - pageButtonW * 2 - pageGap;

        editButton = method_37063(new LeagueButton(l.x + 14, l.footerY, editW, 20,
                class_2561.method_43470(en() ? "Edit: OFF" : "Édition : OFF"), b -> toggleEdit(), 2));
        // The edit button stays hidden until fetch learns that the library is editable.
        editButton.field_22764 = false;

        previousButton = method_37063(new LeagueButton(pageButtonsX, l.footerY, pageButtonW, 20,
                class_2561.method_43470(en() ? "← Previous" : "← Préc."), b -> {
            // Paging clamps at zero here and at the last page in updateButtons, which also sets
            // which page buttons are enabled.
            page = Math.max(0, page - 1);
            updateButtons();
        }, 2));

        nextButton = method_37063(new LeagueButton(pageButtonsX + pageButtonW + pageGap, l.footerY, pageButtonW, 20,
                class_2561.method_43470(en() ? "Next →" : "Suiv. →"), b -> {
            page = page + 1;
            updateButtons();
        }, 2));

        // Loading starts only after the buttons exist, because the callback touches editButton and
        // the page buttons.
        fetch();
    }

    private void fetch() {
        // On failure data stays null, so render shows this status message in place of the loading
        // text.
        Consumer<JsonObject> callback = json -> {
            if (success(json)) {
                data = json;
                // Editing is offered only when the server marks the library editable and, in
                // community mode, only if the screen was opened in manage mode.
                editButton.field_22764 = bool(json, "editable") && (!communityMode || communityManageMode);
                updateButtons();
            } else {
                status = en() ? "Unable to load this Warp Library." : "Impossible de charger cette Warp Library.";
            }
        };
        // Community libraries are loaded by id alone; personal ones also pass the requested row.
        if (communityMode) WarpLibraryApi.fetchCommunity(requestedOwner, callback);
        else WarpLibraryApi.fetch(requestedOwner, requestedRow, callback);
    }

    /**
     * Only the flag and the label change here; render and the click handler read the flag.
     */
    private void toggleEdit() {
        editMode = !editMode;
        editButton.method_25355(class_2561.method_43470(editMode ? (en() ? "Edit: ON ✓" : "Édition : ON ✓") : (en() ? "Edit: OFF" : "Édition : OFF")));
    }

    private void updateButtons() {
        // With max_rows = 7, maxPage is (7 - 1) / 3 = 2; with none or zero, integer division of -1
        // gives 0, so the page is pinned to zero and both page buttons are disabled.
        int maxRows = data == null ? 0 : integer(data, "max_rows");
        int maxPage = Math.max(0, (maxRows - 1) / 3);
        page = Math.max(0, Math.min(maxPage, page));
        previousButton.field_22763 = page > 0;
        nextButton.field_22763 = page < maxPage;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The backdrop is painted before anything else, which is why method_25420 is left empty
        // below.
        renderBackdropFirst(ctx, mouseX, mouseY, delta);
        Layout l = layout();

        LeagueUI.scrim(ctx, this.field_22789, this.field_22790);
        ctx.method_51452();
        ModernRenderer.drawRoundedRectWithBorder(ctx, l.x, l.y, l.w, l.h,
                10, C_BG, C_BORDER, 1);
        ModernRenderer.drawVerticalGradient(ctx, l.x + 1, l.y + 1, l.w - 2, 34,
                9, -15458506, -15854042);
        ctx.method_25294(l.x + 1, l.y + 35, l.x + l.w - 1, l.y + 36, 1077460472);

        // The subtitle names the community id or the owner name and is left out when that value is
        // blank.
        String owner = data == null ? "" : communityMode ? string(data, "community_id") : string(data, "owner_name");
        String subtitle = owner.isBlank() ? "" : (en() ? "Shared by " : "Partagée par ") + owner;
        ctx.method_25303(this.field_22793, "🌌 " + tr("BIBLIOTHÈQUE DE WARPS", "WARP LIBRARY"), l.x + 14, l.y + 8, C_TEXT_PRI);
        if (!subtitle.isEmpty()) ctx.method_51433(this.field_22793, subtitle, l.x + 14, l.y + 21, C_ACCENT, false);

        // Before data arrives, only the header, the centred loading or error text and the widgets
        // are drawn.
        if (data == null) {
            ctx.method_25300(this.field_22793,
                    status.isBlank() ? (en() ? "Loading…" : "Chargement…") : status,
                    this.field_22789 / 2, this.field_22790 / 2, C_TEXT_SEC);
            ctx.method_51452();
            super.method_25394(ctx, mouseX, mouseY, delta);
            return;
        }

        int maxRows = integer(data, "max_rows");
        // A library with no rows is shown as locked, with a different unlock requirement for
        // community and personal libraries.
        if (maxRows <= 0) {
            ctx.method_25300(this.field_22793,
                    communityMode
                    ? (en() ? "Community Warp Library unlocks at Exploration III." : "La Warp Library communautaire se débloque à Exploration III.")
                    : (en() ? "Warp Library unlocks at Grade II." : "La Warp Library se débloque au Grade II."),
                    this.field_22789 / 2, this.field_22790 / 2, C_GOLD);
        } else {
            // Page 1 shows rows 4, 5 and 6. Rows past max_rows, or rows other than a requested
            // one, are skipped but keep their place in the layout, so a requested row stays at its
            // own vertical position.
            int firstRow = page * 3 + 1;
            for (int local = 0; local < 3; local++) {
                int row = firstRow + local;
                if (row > maxRows || (requestedRow > 0 && row != requestedRow)) continue;
                int rowY = l.contentY + local * l.rowStride;
                ModernRenderer.drawRoundedRectWithBorder(ctx, l.contentX, rowY - 1, l.contentW, 16,
                        4, -267380440, 1077460472, 1);
                ctx.method_25294(l.contentX, rowY - 1, l.contentX + 3, rowY + 15, C_ACCENT);
                String rowName = rowName(row);
                String displayTitle = row + ". " + (rowName.isBlank() ? (en() ? "Unnamed line" : "Ligne sans nom") : rowName);
                ctx.method_51433(this.field_22793, "§l" + displayTitle, l.contentX + 8, rowY + 3, C_TEXT_PRI, false);
                // The rename label is drawn only for rows that canEditRow allows; method_25402
                // uses a slightly wider hit box around it.
                if (canEditRow(row)) {
                    ctx.method_51433(this.field_22793, "✎ " + tr("Renommer", "Rename"), l.contentX + l.contentW - 65, rowY + 3, C_ACCENT, false);
                }

                for (int slot = 0; slot < 9; slot++) {
                    // Slot rectangles come from slotBounds, so drawing, tooltips and clicks all
                    // test the same areas.
                    Bounds b = slotBounds(l, local, slot);
                    JsonObject entry = findEntry(row, slot);
                    boolean hover = b.contains(mouseX, mouseY);
                    int slotBg = hover ? C_CARD_HOVER : C_CARD_BG;
                    int slotBorder = hover ? C_ACCENT : C_CARD_BORDER;
                    ModernRenderer.drawRoundedRectWithBorder(ctx, b.x, b.y, b.w, b.h,
                            6, slotBg, slotBorder, 1);

                    if (entry != null) {
                        // How much text fits depends on slot height: 52 px or more adds the /warp
                        // line, and 38 px or more adds the name. With a 64 px slot, the 37 px
                        // block starts 13 px down.
                        boolean showSub = b.h >= 52;
                        boolean showName = b.h >= 38;
                        int blockH = showSub ? 37 : showName ? 27 : 16;
                        int startY = b.y + Math.max(3, (b.h - blockH) / 2);
                        renderIcon(ctx, entry, b.x + b.w / 2 - 8, startY);
                        if (showName) {
                            // Names are cut to about one character per 6 px of width, with a
                            // minimum of 4. A 76 px slot allows 12 characters, so a longer name
                            // keeps 11 and gets an ellipsis.
                            String name = truncate(string(entry, "display_name"), Math.max(4, b.w / 6));
                            ctx.method_25300(this.field_22793, name, b.x + b.w / 2, startY + 18, C_TEXT_PRI);
                        }
                        if (showSub) {
                            ctx.method_25300(this.field_22793, "§7/warp", b.x + b.w / 2, startY + 28, C_TEXT_MUTED);
                        }
                    } else {
                        // Empty slots show a plus in edit mode and a dash otherwise.
                        ctx.method_25300(this.field_22793,
                                editMode ? "+" : "—", b.x + b.w / 2, b.y + b.h / 2 - 4,
                                editMode ? C_ACCENT : C_TEXT_MUTED);
                    }
                }
            }
            if (status.isBlank()) {
                // The page total rounds up: 7 rows give (7 + 2) / 3 = 3 pages.
                ctx.method_25300(this.field_22793,
                        (en() ? "Page " : "Page ") + (page + 1) + " / " + Math.max(1, (maxRows + 2) / 3),
                        l.x + l.w / 2, l.footerY + 6, C_TEXT_SEC);
            }
        }

        // A status message takes the footer space, cut to the panel width less 40 px and never
        // below 80 px.
        if (!status.isBlank()) {
            ctx.method_25300(this.field_22793,
                    this.field_22793.method_27523(status, Math.max(80, l.w - 40)),
                    l.x + l.w / 2, l.footerY + 6, C_TEXT_SEC);
        }

        ctx.method_51452();
        super.method_25394(ctx, mouseX, mouseY, delta);
        // The tooltip is drawn last so it sits above the widgets drawn by super.
        renderEntryTooltip(ctx, mouseX, mouseY, l);
    }

    /**
     * With a world loaded, the in-world backdrop calls are used; otherwise the inherited
     * background method is called directly, because this class overrides it to do nothing.
     */
    private void renderBackdropFirst(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            this.method_57734(delta);
            this.method_52752(ctx);
        } else {
            super.method_25420(ctx, mouseX, mouseY, delta);
        }
        ctx.method_51452();
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The background is drawn once by renderBackdropFirst at the start of render.
    }

    /**
     * Walks the same visible rows and slots as render and draws a three-line tooltip for the first
     * hovered slot: name, /warp command and description. Hovering an empty slot shows nothing.
     */
    private void renderEntryTooltip(class_332 ctx, int mouseX, int mouseY, Layout l) {
        if (data == null) return;
        int firstRow = page * 3 + 1;
        int maxRows = integer(data, "max_rows");
        for (int local = 0; local < 3; local++) {
            int row = firstRow + local;
            if (row > maxRows || (requestedRow > 0 && row != requestedRow)) continue;
            for (int slot = 0; slot < 9; slot++) {
                Bounds b = slotBounds(l, local, slot);
                if (!b.contains(mouseX, mouseY)) continue;
                JsonObject entry = findEntry(row, slot);
                if (entry == null) return;
                String description = string(entry, "description");
                String warp = string(entry, "warp_name");
                ctx.method_51434(this.field_22793, List.of(
                        class_2561.method_43470("§b" + string(entry, "display_name")),
                        class_2561.method_43470("§7/warp " + warp),
                        class_2561.method_43470(description.isBlank() ? (en() ? "§8No description" : "§8Aucune description") : "§f" + description)
                ), mouseX, mouseY);
                return;
            }
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only left clicks on a loaded library are handled here; everything else falls through to
        // the widgets.
        if (button == 0 && data != null) {
            Layout l = layout();
            int firstRow = page * 3 + 1;
            int maxRows = integer(data, "max_rows");
            for (int local = 0; local < 3; local++) {
                int row = firstRow + local;
                if (row > maxRows || (requestedRow > 0 && row != requestedRow)) continue;
                int rowY = l.contentY + local * l.rowStride;
                // The rename hit box covers the rightmost 70 px of the row header, from 3 px above
                // to 16 px below rowY, and is checked before the slots of the same row.
                if (canEditRow(row) && mouseX >= l.contentX + l.contentW - 70 && mouseX <= l.contentX + l.contentW
                        && mouseY >= rowY - 3 && mouseY <= rowY + 16) {
                    this.field_22787.method_1507(new WarpRowEditScreen(this, row, rowName(row)));
                    return true;
                }
                for (int slot = 0; slot < 9; slot++) {
                    Bounds b = slotBounds(l, local, slot);
                    if (!b.contains(mouseX, mouseY)) continue;
                    JsonObject entry = findEntry(row, slot);
                    // In edit mode on an editable row, every slot opens the entry editor, passing
                    // a null entry for empty slots; otherwise only filled slots are used. The
                    // click is consumed either way, so outside edit mode an empty slot does
                    // nothing.
                    if (editMode && canEditRow(row)) this.field_22787.method_1507(new WarpEntryEditScreen(this, row, slot, entry));
                    else if (entry != null) use(row, slot);
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private void use(int row, int slot) {
        // The status shows at once and stays until the callback either closes the screen or
        // replaces it with an error.
        status = en() ? "Requesting teleport…" : "Téléportation demandée…";
        Consumer<JsonObject> callback = json -> {
            // Success also needs a command field and a player; the returned command string is sent
            // through the client player's connection, and then the screen closes.
            if (success(json) && json.has("command") && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.field_3944.method_45731(json.get("command").getAsString());
                method_25419();
            } else {
                status = en() ? "Warp unavailable." : "Warp indisponible.";
            }
        };
        // Community entries are addressed by community id, personal ones by the owner_uuid in the
        // loaded data.
        if (communityMode) WarpLibraryApi.useCommunityEntry(requestedOwner, row, slot, callback);
        else WarpLibraryApi.useEntry(string(data, "owner_uuid"), row, slot, callback);
    }

    /**
     * Called by the editor screens after a save; clearing data puts render back into the loading
     * state until fetch answers.
     */
    public void refresh() {
        data = null;
        status = "";
        fetch();
    }

    boolean communityMode() { return communityMode; }
    String communityId() { return requestedOwner; }

    /**
     * Returns remote_enabled of the matching rows item, or false when no item matches or data is
     * null.
     */
    boolean rowRemote(int row) {
        for (JsonElement e : array(data, "rows")) {
            JsonObject r = e.getAsJsonObject();
            if (integer(r, "row_index") == row) return bool(r, "remote_enabled");
        }
        return false;
    }

    /**
     * A missing max_editable_rows means no cap; with a cap of 2, rows 1 and 2 are editable and row
     * 3 is not.
     */
    private boolean canEditRow(int row) {
        return bool(data, "editable")
                && (!data.has("max_editable_rows") || row <= integer(data, "max_editable_rows"));
    }

    /**
     * Rows with no item in rows get an empty name, which render shows as an unnamed line.
     */
    private String rowName(int row) {
        for (var e : array(data, "rows")) {
            JsonObject r = e.getAsJsonObject();
            if (integer(r, "row_index") == row) return string(r, "display_name");
        }
        return "";
    }

    /**
     * Linear search by row and slot; if several entries match, the first one in the array wins.
     */
    private JsonObject findEntry(int row, int slot) {
        for (var e : array(data, "entries")) {
            JsonObject entry = e.getAsJsonObject();
            if (integer(entry, "row_index") == row && integer(entry, "slot_index") == slot) return entry;
        }
        return null;
    }

    /**
     * Falls back to a drawn diamond glyph when item_id does not parse, is not in the registry, or
     * any step throws.
     */
    private void renderIcon(class_332 ctx, JsonObject entry, int x, int y) {
        try {
            class_2960 id = class_2960.method_12829(string(entry, "item_id"));
            if (id != null && class_7923.field_41178.method_10250(id)) {
                ctx.method_51427(new class_1799(class_7923.field_41178.method_10223(id)), x, y);
                return;
            }
        } catch (Exception ignored) {}
        ctx.method_25300(this.field_22793, "◆", x + 8, y + 4, -3053825);
    }

    /**
     * The panel is 300 to 760 px wide and 230 to 430 px high, then shrunk to fit the window less 4
     * px. On an 800 by 480 window this gives w = 760, h = 430, x = 20, y = 25, footerY = 426,
     * contentY = 71 and rowStride = max(49, 340 / 3) = 113.
     */
    private Layout layout() {
        int w = Math.max(300, Math.min(760, this.field_22789 - 20));
        int h = Math.max(230, Math.min(430, this.field_22790 - 16));
        w = Math.min(w, this.field_22789 - 4);
        h = Math.min(h, this.field_22790 - 4);
        int x = (this.field_22789 - w) / 2;
        int y = (this.field_22790 - h) / 2;
        int footerY = y + h - 29;
        int contentX = x + 16;
        int contentY = y + 46;
        int contentW = w - 32;
        int contentBottom = footerY - 15;
        int rowStride = Math.max(49, (contentBottom - contentY) / 3);

        // Nine slots share contentW with eight gaps: contentW 728 gives gap 5 and slotW (728 - 40)
        // / 9 = 76, and slot height is min(64, 113 - 18) = 64.
        int gap = contentW < 620 ? 3 : 5;
        int slotW = Math.max(18, (contentW - gap * 8) / 9);
        int slotH = Math.max(30, Math.min(64, rowStride - 18));
        return new Layout(x, y, w, h, footerY, contentX, contentY, contentW, rowStride, gap, slotW, slotH);
    }

    private static Bounds slotBounds(Layout l, int localRow, int slot) {
        int x = l.contentX + slot * (l.slotW + l.gap);
        // Slots start 16 px below the row header drawn at rowY.
        int y = l.contentY + localRow * l.rowStride + 16;
        return new Bounds(x, y, l.slotW, l.slotH);
    }

    private record Layout(int x, int y, int w, int h, int footerY,
                          int contentX, int contentY, int contentW, int rowStride,
                          int gap, int slotW, int slotH) {}

    private record Bounds(int x, int y, int w, int h) {
        /**
         * Edges are inclusive on every side, so a point on the right or bottom edge also counts as
         * inside.
         */
        boolean contains(double mx, double my) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    }

    private static String truncate(String value, int max) {
        // Keeps max - 1 characters, at least one, plus an ellipsis, so the result is max
        // characters long whenever max is 2 or more.
        return value.length() <= max ? value : value.substring(0, Math.max(1, max - 1)) + "…";
    }

    /**
     * These lookups return false, zero, an empty string or an empty array on a null object, a
     * missing key or a wrong type, so malformed responses never throw into the callers in either
     * screen.
     */
    static boolean success(JsonObject o) {
        try { return o != null && o.has("success") && o.get("success").getAsBoolean(); } catch (Exception e) { return false; }
    }

    static JsonArray array(JsonObject o, String k) {
        return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    static int integer(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsInt() : 0; } catch (Exception e) { return 0; }
    }

    static boolean bool(JsonObject o, String k) {
        try { return o.has(k) && o.get(k).getAsBoolean(); } catch (Exception e) { return false; }
    }

    static String string(JsonObject o, String k) {
        try { return o.has(k) ? o.get(k).getAsString() : ""; } catch (Exception e) { return ""; }
    }
}
