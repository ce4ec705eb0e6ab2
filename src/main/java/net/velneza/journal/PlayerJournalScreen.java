/*
 * Shows a player's journal: two recap cards (day and week) above a tab-filtered list of event
 * rows, all fetched through PlayerJournalApi. reload() clears the list and sends one recap request
 * and one first-page request of 30 rows for the selected scope. loadMore() appends further pages
 * using the cursor from the last page, triggered by the Load more button or by scrolling to the
 * end. Tab boxes are computed once per screen width and shared by hit-testing, tab drawing and the
 * list's top edge.
 */
package net.velneza.journal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Player activity journal: daily/weekly recap plus a paged, category-filtered event list.
 */
public final class PlayerJournalScreen extends class_437 {
    /**
     * Index-aligned with SCOPES_FR, SCOPES_EN and SCOPE_COLORS. Values are sent as the scope
     * parameter, and the last entry (OTHER) is the fallback returned by indexOfScope.
     */
    static final String[] SCOPES = {"ALL", "CASE", "TRAINER", "QUEST", "BOOSTER", "MASTERY", "OTHER"};
    static final String[] SCOPES_FR = {"TOUT", "CAISSES", "DRESSEURS", "QUÊTES", "BOOSTERS", "MAÎTRISES", "AUTRE"};
    static final String[] SCOPES_EN = {"ALL", "CRATES", "TRAINERS", "QUESTS", "BOOSTERS", "MASTERIES", "OTHER"};

    static final int[] SCOPE_COLORS = {
            0xFF38BDF8, 0xFFF59E0B, 0xFFEF4444, 0xFF10B981,
            0xFF8B5CF6, 0xFF06B6D4, 0xFF64748B
    };

    private static final int PANEL_BG = 0xF20C1321;
    private static final int PANEL_BORDER = 0xFF38BDF8;
    private static final int CARD_BG = 0xFF151F31;
    private static final int CARD_BORDER = 0xFF34445F;
    private static final int TEXT_MUTED = 0xFFAAB4C8;
    /**
     * Row pitch in pixels. Cards are drawn ROW_H - 3 high, leaving a 3 px gap, and scroll counts
     * whole rows.
     */
    private static final int ROW_H = 26;
    /**
     * Recap cards start here and are 58 high, so tabs begin at 34 + 58 + 8 = 100.
     */
    private static final int RECAP_Y = 34;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd/MM HH:mm");

    private final class_437 parent;
    private final String target;
    private final List<JsonObject> rows = new ArrayList<>();
    /**
     * Starts as an empty object so renderRecap reads zeros before the first response, and so
     * method_25426 can tell that nothing has loaded yet.
     */
    private JsonObject recap = new JsonObject();
    private String displayName = "";
    private int scopeIndex = 0;
    private int scroll = 0;
    /**
     * Empty means no further page. It hides the Load more button, disables paging and changes
     * where the list ends.
     */
    private String nextCursor = "";
    private boolean loading = false;
    /**
     * Guards against sending a second page request while one is pending. Loading covers only the
     * first page of a reload.
     */
    private boolean loadingMore = false;
    private String error = "";
    // Bumped on every reload so responses of older requests are ignored.
    private int requestEpoch = 0;
    /**
     * Each entry is {x, y, width} for one tab; tab height is fixed at 16.
     */
    private final List<int[]> tabBoxes = new ArrayList<>();
    /**
     * Starts at -1 so the first rebuildTabLayout call always builds the layout.
     */
    private int tabLayoutWidth = -1;

    public PlayerJournalScreen(class_437 parent, String target) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Activity journal" : "Journal d'activité"));
        this.parent = parent;
        this.target = target == null ? "" : target.trim();
    }

    public static void open(class_437 parent, String target) {
        class_310.method_1551().method_1507(new PlayerJournalScreen(parent, target));
    }

    private boolean en() {
        return LanguageUtil.isEnglish();
    }

    private String tr(String fr, String english) {
        return en() ? english : fr;
    }

    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43470(tr("Actualiser", "Refresh")), button -> reload())
                .method_46434(this.field_22789 - 190, 14, 78, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(tr("Fermer", "Close")), button -> method_25419())
                .method_46434(this.field_22789 - 106, 14, 78, 18).method_46431());
        // Layout is built before reload so click tests and list bounds match the current width. A
        // repeated init keeps loaded data instead of fetching it again.
        rebuildTabLayout();
        if (rows.isEmpty() && recap.size() == 0) reload();
    }

    @Override
    public void method_25419() {
        if (field_22787 != null) field_22787.method_1507(parent);
        else super.method_25419();
    }

    /**
     * Bumping the epoch first invalidates any in-flight recap or page callbacks. The two requests
     * run independently, and only the page callback clears loading. A recap failure writes its
     * message only if no error is set yet, so a later page failure overwrites it.
     */
    private void reload() {
        int epoch = ++requestEpoch;
        loading = true;
        loadingMore = false;
        error = "";
        rows.clear();
        nextCursor = "";
        scroll = 0;
        PlayerJournalApi.recap(target, en(), body -> {
            if (epoch != requestEpoch) return;
            if (ok(body)) {
                recap = body.deepCopy();
                // The name is kept from earlier when the recap has no username.
                displayName = string(body, "username", displayName);
            } else if (error.isBlank()) {
                error = errorOf(body);
            }
        });
        PlayerJournalApi.page(target, SCOPES[scopeIndex], 30, "", body -> {
            if (epoch != requestEpoch) return;
            loading = false;
            if (!ok(body)) { error = errorOf(body); return; }
            appendRows(body);
        });
    }

    private void loadMore() {
        if (loadingMore || nextCursor.isBlank()) return;
        // Captures the epoch without bumping it, so the page is dropped if a reload or tab switch
        // happens while it is pending.
        int epoch = requestEpoch;
        loadingMore = true;
        PlayerJournalApi.page(target, SCOPES[scopeIndex], 30, nextCursor, body -> {
            if (epoch != requestEpoch) return;
            loadingMore = false;
            if (!ok(body)) { error = errorOf(body); return; }
            appendRows(body);
        });
    }

    private void appendRows(JsonObject body) {
        // A missing or non-array rows field counts as an empty page, and non-object elements are
        // skipped. nextCursor is replaced, not merged, so a response without next_cursor ends
        // paging.
        JsonArray page = body.has("rows") && body.get("rows").isJsonArray() ? body.getAsJsonArray("rows") : new JsonArray();
        for (JsonElement element : page) if (element.isJsonObject()) rows.add(element.getAsJsonObject());
        nextCursor = string(body, "next_cursor", "");
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Rebuilt here because the width may have changed since the last render; the hit area is
        // each box plus its fixed 16 px height.
        rebuildTabLayout();
        for (int i = 0; i < tabBoxes.size(); i++) {
            int[] box = tabBoxes.get(i);
            if (mouseX >= box[0] && mouseX <= box[0] + box[2] && mouseY >= box[1] && mouseY <= box[1] + 16) {
                // Clicking the active tab consumes the click without refetching.
                if (i != scopeIndex) {
                    scopeIndex = i;
                    reload();
                }
                return true;
            }
        }
        if (!nextCursor.isBlank() && !loadingMore) {
            // Same 120×18 rectangle, centred 30 px above the bottom, that method_25394 draws for
            // the Load more button.
            int y = this.field_22790 - 30;
            if (mouseY >= y && mouseY <= y + 18 && mouseX >= this.field_22789 / 2 - 60 && mouseX <= this.field_22789 / 2 + 60) {
                loadMore();
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Any negative vertical moves one row down, anything else one row up, clamped to 0..max.
        // With 40 rows and 10 visible, max is 30. Reaching max while a cursor exists fetches the
        // next page, so scrolling to the end pages without a click.
        int max = Math.max(0, rows.size() - visibleRows());
        scroll = Math.max(0, Math.min(max, scroll + (vertical < 0 ? 1 : -1)));
        if (scroll >= max && !nextCursor.isBlank()) loadMore();
        return true;
    }

    private int listTop() {
        // With one tab row this is 100 + 16 + 6 = 122.
        return tabsY() + tabStripHeight() + 6;
    }

    private int listBottom() {
        // Reserves 34 px for the Load more button while more pages exist, 14 px otherwise.
        return this.field_22790 - (nextCursor.isBlank() ? 14 : 34);
    }

    private int visibleRows() {
        // Never below 1. With height 300 and no cursor: (286 - 122) / 26 = 6 rows.
        return Math.max(1, (listBottom() - listTop()) / ROW_H);
    }

    private int tabsY() {
        return RECAP_Y + recapHeight() + 8;
    }

    private int recapHeight() {
        return 58;
    }

    private int tabWidth(int index) {
        return this.field_22793.method_1727(en() ? SCOPES_EN[index] : SCOPES_FR[index]) + 14;
    }

    private void rebuildTabLayout() {
        // Skips the rebuild when the width is unchanged and every scope has a box. Otherwise tabs
        // flow left to right with 4 px gaps from x = 24. A tab that would pass width - 24 starts a
        // new row 20 px lower, except the first tab of a row, which is placed even if too wide.
        if (tabLayoutWidth == this.field_22789 && tabBoxes.size() == SCOPES.length) return;
        tabBoxes.clear();
        int maxRight = this.field_22789 - 24;
        int x = 24;
        int y = tabsY();
        for (int i = 0; i < SCOPES.length; i++) {
            int w = tabWidth(i);
            if (x > 24 && x + w > maxRight) { x = 24; y += 20; }
            tabBoxes.add(new int[]{x, y, w});
            x += w + 4;
        }
        tabLayoutWidth = this.field_22789;
    }

    private int tabStripHeight() {
        rebuildTabLayout();
        // Spans from the first tab row to the bottom of the last: two rows give 20 + 16 = 36.
        return tabBoxes.isEmpty() ? 16 : tabBoxes.get(tabBoxes.size() - 1)[1] - tabsY() + 16;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draw order is panel, title, recap, tabs, clipped list, empty-list message, Load more
        // button, loading and error overlays, then super, which draws the two buttons on top.
        ModernRenderer.drawRoundedRectWithBorder(context, 12, 9, this.field_22789 - 24, this.field_22790 - 18, 11, PANEL_BG, PANEL_BORDER, 2);
        // Header shows the recap username, else the raw target, else Me/Moi for the player's own
        // journal.
        String who = displayName.isBlank() ? (target.isBlank() ? tr("Moi", "Me") : target) : displayName;
        context.method_51439(this.field_22793, field_22785, 26, 16, 0xFFFFFFFF, true);
        context.method_51439(this.field_22793, class_2561.method_43470("§7" + who),
                26 + this.field_22793.method_27525(field_22785) + 10, 16, TEXT_MUTED, false);

        renderRecap(context, 24, RECAP_Y, this.field_22789 - 48);
        renderTabs(context, mouseX, mouseY);

        int top = listTop();
        int bottom = listBottom();
        // Clips rows to the list area. Rows start scroll × ROW_H above the top (scroll 2 puts the
        // first row at top - 52), and rows wholly outside the area are not drawn.
        context.method_44379(20, top, this.field_22789 - 20, bottom);
        int y = top - scroll * ROW_H;
        for (JsonObject row : rows) {
            if (y + ROW_H >= top && y <= bottom) renderRow(context, 24, y, this.field_22789 - 48, row);
            y += ROW_H;
        }
        context.method_44380();

        // Shown only once loading has finished without an error, so it does not flash before the
        // first page arrives.
        if (rows.isEmpty() && !loading && error.isBlank()) {
            context.method_27534(this.field_22793,
                    class_2561.method_43470("§7" + tr("Aucune activité sur cette catégorie.", "No activity in this category.")),
                    this.field_22789 / 2, top + 20, -1);
        }

        if (!nextCursor.isBlank()) {
            int buttonY = this.field_22790 - 30;
            boolean hovered = mouseX >= this.field_22789 / 2 - 60 && mouseX <= this.field_22789 / 2 + 60
                    && mouseY >= buttonY && mouseY <= buttonY + 18;
            ModernRenderer.drawRoundedRectWithBorder(context, this.field_22789 / 2 - 60, buttonY, 120, 18, 5,
                    hovered ? 0xFF1D3350 : CARD_BG, hovered ? PANEL_BORDER : CARD_BORDER, 1);
            context.method_27534(this.field_22793, class_2561.method_43470(loadingMore
                    ? tr("Chargement…", "Loading…") : tr("Charger plus", "Load more")), this.field_22789 / 2, buttonY + 5, -1);
        }

        if (loading) context.method_27534(this.field_22793,
                class_2561.method_43470(tr("Chargement…", "Loading…")), this.field_22789 / 2, this.field_22790 / 2, -1);
        if (!error.isBlank()) context.method_27534(this.field_22793, class_2561.method_43470("§c" + error),
                this.field_22789 / 2, this.field_22790 / 2 + 14, -1);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderRecap(class_332 context, int x, int y, int w) {
        // The right card takes the remainder so odd widths still fill the area: w = 301 gives 146
        // and 147.
        int half = (w - 8) / 2;
        renderRecapCard(context, x, y, half, object(recap, "day"), tr("AUJOURD'HUI", "TODAY"), PANEL_BORDER);
        renderRecapCard(context, x + half + 8, y, w - half - 8, object(recap, "week"), tr("CETTE SEMAINE", "THIS WEEK"), 0xFF8B5CF6);
    }

    private void renderRecapCard(class_332 context, int x, int y, int w, JsonObject counter, String label, int accent) {
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, recapHeight(), 6, CARD_BG, CARD_BORDER, 1);
        context.method_51439(this.field_22793, class_2561.method_43470(label), x + 8, y + 5, accent, false);

        // An empty counter (missing day or week) shows 0 for every figure.
        String headline = intOf(counter, "events") + " " + tr("actions", "actions") + "  •  "
                + intOf(counter, "xp_global") + " XP";
        context.method_51439(this.field_22793, class_2561.method_43470("§f" + headline), x + 8, y + 5 + 11,
                -1, false);

        // A missing or null yield_pct shows a dash. Values above 100 are coloured green.
        boolean hasYield = counter.has("yield_pct") && !counter.get("yield_pct").isJsonNull();
        double numericYield = hasYield ? counter.get("yield_pct").getAsDouble() : 0D;
        drawPair(context, x, y + 16 + 11, w,
                hasYield ? tr("Rendement ", "Yield ") + fmt(numericYield) + "%" : tr("Rendement —", "Yield —"),
                hasYield && numericYield > 100D ? 0xFF68E3A0 : TEXT_MUTED,
                tr("Caisses ", "Crates ") + intOf(object(counter, "cases"), "openings"), TEXT_MUTED);

        JsonObject mastery = object(counter, "masteries");
        int capped = intOf(mastery, "capped_units");
        // Reads as rewarded/requested, with " (n capped)" appended and yellow text when
        // capped_units is positive.
        String masteryText = tr("Maîtrises ", "Masteries ") + intOf(mastery, "rewarded_units")
                + "/" + intOf(mastery, "requested_units") + (capped > 0 ? " (" + capped + tr(" plaf.", " capped") + ")" : "");
        JsonObject boosts = object(counter, "boosts");
        int boostCount = intOf(boosts, "activations");
        String boostText = tr("Boosts ", "Boosts ") + boostCount;
        // The best multiplier appears only when there was at least one activation and the value is
        // present.
        if (boostCount > 0 && boosts.has("best_multiplier") && !boosts.get("best_multiplier").isJsonNull()) {
            boostText += " (x" + fmt(boosts.get("best_multiplier").getAsDouble()) + ")";
        }
        drawPair(context, x, y + 27 + 11, w, masteryText, capped > 0 ? 0xFFFFD166 : TEXT_MUTED, boostText, TEXT_MUTED);
    }

    private void drawPair(class_332 context, int x, int y, int w, String left, int leftColor, String right, int rightColor) {
        context.method_51439(this.field_22793, class_2561.method_43470(left), x + 8, y, leftColor, false);
        int rw = this.field_22793.method_1727(right);
        // The right text is right-aligned 8 px from the edge and is dropped entirely when both
        // texts plus 24 px of padding exceed the card width.
        if (this.field_22793.method_1727(left) + rw + 24 <= w)
            context.method_51439(this.field_22793, class_2561.method_43470(right), x + w - rw - 8, y, rightColor, false);
    }

    private void renderTabs(class_332 context, int mouseX, int mouseY) {
        rebuildTabLayout();
        for (int i = 0; i < tabBoxes.size(); i++) {
            int[] box = tabBoxes.get(i);
            int x = box[0], y = box[1], w = box[2];
            boolean active = i == scopeIndex;
            boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 16;
            ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, 16, 4,
                    active ? 0xFF1D3350 : hovered ? 0xFF16223A : CARD_BG,
                    active ? SCOPE_COLORS[i] : CARD_BORDER, 1);
            context.method_27534(this.field_22793, class_2561.method_43470(en() ? SCOPES_EN[i] : SCOPES_FR[i]),
                    x + w / 2, y + 4, active ? SCOPE_COLORS[i] : 0xFFCBD5E1);
        }
    }

    private void renderRow(class_332 context, int x, int y, int w, JsonObject row) {
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, ROW_H - 3, 4, CARD_BG, CARD_BORDER, 1);
        String scope = string(row, "category", "OTHER");
        // An unknown or missing category falls back to the last colour via indexOfScope.
        int color = SCOPE_COLORS[Math.max(0, indexOfScope(scope))];
        context.method_25294(x + 1, y + 1, x + 3, y + ROW_H - 4, color);

        String ts = when(longOf(row, "ts_ms"));
        context.method_51439(this.field_22793, class_2561.method_43470("§8" + ts), x + 8, y + 3, 0xFF64748B, false);
        int tsWidth = this.field_22793.method_1727(ts);

        int xp = intOf(row, "xp");
        String xpText = "";
        // The badge shows only for positive XP. A yield above 100 adds a multiplier of yield /
        // 100, so 150 shows "(x1.5)".
        if (xp > 0) {
            xpText = "+" + xp + " XP";
            if (row.has("yield_pct") && !row.get("yield_pct").isJsonNull()) {
                double pct = row.get("yield_pct").getAsDouble();
                if (pct > 100D) xpText += " (x" + fmt(pct / 100D) + ")";
            }
        }
        int badge = xpText.isEmpty() ? 0 : this.field_22793.method_1727(xpText) + 8;
        if (!xpText.isEmpty()) context.method_51439(this.field_22793, class_2561.method_43470("§a" + xpText),
                x + w - badge, y + 3, 0xFF68E3A0, false);

        int textX = x + 12 + tsWidth;
        // Title and detail are trimmed to the width between the timestamp and the badge, never
        // narrower than 20 px.
        int maxText = Math.max(20, w - (textX - x) - badge - 10);
        // In English, title_en and detail_en are used when present, falling back to title, detail,
        // then "?" or an empty string.
        String title = string(row, en() ? "title_en" : "title", string(row, "title", "?"));
        String detail = string(row, en() ? "detail_en" : "detail", string(row, "detail", ""));
        String domain = string(row, "domain", "");
        // The domain is appended after a bullet, or used alone when there is no detail.
        if (!domain.isEmpty()) detail = detail.isEmpty() ? domain : detail + " • " + domain;
        context.method_51439(this.field_22793, class_2561.method_43470("§f" + this.field_22793.method_27523(title, maxText)), textX, y + 3, -1, false);
        context.method_51439(this.field_22793, class_2561.method_43470("§7" + this.field_22793.method_27523(detail, maxText)), textX, y + 13, TEXT_MUTED, false);
    }

    static int indexOfScope(String value) {
        for (int i = 0; i < SCOPES.length; i++) if (SCOPES[i].equals(value)) return i;
        // Anything unmatched, null included, maps to the last index, OTHER.
        return SCOPES.length - 1;
    }

    static String when(long timestamp) {
        // Non-positive timestamps and formatting failures both yield the same placeholder. Valid
        // ones are formatted in the system time zone.
        if (timestamp <= 0) return "--/-- --:--";
        try {
            return TIME.format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()));
        } catch (Exception ignored) {
            return "--/-- --:--";
        }
    }

    static String fmt(double value) {
        // Whole numbers print without decimals (2.0 gives "2"), others with one decimal in
        // Locale.ROOT (1.5 gives "1.5").
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.ROOT, "%.1f", value);
    }

    private static boolean ok(JsonObject body) {
        // True only when success is present and reads as true. Absent or unconvertible values give
        // false.
        try { return body.has("success") && body.get("success").getAsBoolean(); } catch (Exception ignored) { return false; }
    }

    private String errorOf(JsonObject body) {
        // Known error codes map to localised messages and unknown codes are shown as sent. No code
        // at all is reported as a network error.
        String code = string(body, "error", "");
        if (code.equals("journal_global_admin_required")) return tr("Réservé aux administrateurs globaux connectés (/velneza login).",
                "Reserved for logged-in global administrators (/velneza login).");
        if (code.equals("player_not_found")) return tr("Joueur introuvable.", "Player not found.");
        if (code.equals("journal_session_required")) return tr("Session VelneZa requise.", "A VelneZa session is required.");
        return code.isBlank() ? tr("Erreur réseau.", "Network error.") : code;
    }

    private static String string(JsonObject object, String key, String fallback) {
        // The JSON readers return the fallback for an absent or null key and for values that fail
        // conversion, so malformed responses degrade to defaults instead of throwing.
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    private static int intOf(JsonObject object, String key) {
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsInt() : 0; }
        catch (Exception ignored) { return 0; }
    }

    private static long longOf(JsonObject object, String key) {
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsLong() : 0L; }
        catch (Exception ignored) { return 0L; }
    }

    private static JsonObject object(JsonObject parent, String key) {
        // Returns an empty object for a missing or non-object value, so callers can chain lookups
        // without null checks.
        try { return parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : new JsonObject(); }
        catch (Exception ignored) { return new JsonObject(); }
    }

    /**
     * Left empty because method_25394 paints its own panel.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}
    @Override public boolean method_25421() { return false; }
}
