/*
 * Shows the player's arena and structure battle history as a paginated, scrollable list of cards,
 * with filter tabs, a summary strip and a detail overlay. Pages come from
 * ArenaApiClient.fetchHistory: method_25426 and every filter change start a reset fetch, and
 * scrolling near the bottom appends the next page. Each response is applied on the client thread
 * only if its generation still matches requestGeneration. Drawing and the mouse handlers each
 * rebuild the same layout from panel(), with optional perspective tabs, type tabs, result tabs,
 * summary and list, so any change to the row offsets must be made in method_25394, method_25402
 * and getListY together.
 */
package net.velneza.arena.gui;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaApiClient;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.sound.ModSounds;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import org.lwjgl.glfw.GLFW;

public final class ArenaBattleHistoryScreen extends class_437 {
    /**
     * The index of each entry matches the order of the labels in the type and result tab rows;
     * selectedType and selectedResult index these arrays, and the chosen string is sent to
     * fetchHistory as the filter.
     */
    private static final String[] TYPES = {"ALL", "OFFICIAL", "COMMUNITY"};
    private static final String[] RESULTS = {"ALL", "WIN", "LOSE", "ABANDONED", "INTERRUPTED"};
    /**
     * Sent as the limit of every request, while the offset is the number of entries already
     * loaded.
     */
    private static final int PAGE_SIZE = 30;
    private static final int PANEL_W = 450;
    private static final int PANEL_H = 260;
    /**
     * Each card takes CARD_H + CARD_GAP = 54 px vertically, a step shared by drawList, the click
     * hit test and contentHeight.
     */
    private static final int CARD_H = 50;
    private static final int CARD_GAP = 4;

    /**
     * formatDate picks between these two by the current language.
     */
    private static final DateTimeFormatter DATE_FR = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final DateTimeFormatter DATE_EN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Colors are ARGB ints, so the high byte is alpha; 0xF2 leaves the panel background nearly
     * opaque.
     */
    private static final int C_BG = 0xF2060912;
    private static final int C_BG_ALT = 0xF20C1220;
    private static final int C_BORDER = 0x5038BDF8;
    private static final int C_ACCENT = 0xFF38BDF8;
    private static final int C_CARD_BG = 0xFF101928;
    private static final int C_CARD_HOVER = 0xFF18243A;
    private static final int C_CARD_BORDER = 0xFF22314A;
    private static final int C_SUCCESS = 0xFF10B981;
    private static final int C_ERROR = 0xFFEF4444;
    private static final int C_GOLD = 0xFFFFB830;
    private static final int C_TEXT_PRI = 0xFFFFFFFF;
    private static final int C_TEXT_SEC = 0xFF94A3B8;
    private static final int C_TEXT_MUTED = 0xFF64748B;

    /**
     * Restored by the Back button.
     */
    private final class_437 parent;
    /**
     * Holds only "owner" or "challenger", because the constructor normalizes it and the tab click
     * assigns only these; it selects which result field the cards show and is sent with each
     * request.
     */
    private String perspective;
    private final String arenaFilter;
    private int selectedType;
    private int selectedResult;

    private final List<ArenaApiClient.HistoryEntry> entries = new ArrayList<>();
    private ArenaApiClient.HistorySummary summary = new ArenaApiClient.HistorySummary();
    /**
     * Non-null while the detail overlay is open; the input handlers then close the overlay or
     * swallow the event instead of acting on the list.
     */
    private ArenaApiClient.HistoryEntry detail;

    /**
     * Decides whether the perspective tab row is shown, which moves every row below it down by 21
     * px.
     */
    private boolean hasOwnedStructures;
    /**
     * loading marks a reset request in flight and hides the list, loadingMore marks an appended
     * page in flight, and hasMore is the server's has_more flag from the last response.
     */
    private boolean loading;
    private boolean loadingMore;
    private boolean hasMore;
    private String error = "";
    private int total;
    private int scrollPx;
    private boolean draggingScrollbar;
    /**
     * Only reset fetches increment this value; a response whose captured generation no longer
     * matches is dropped.
     */
    private int requestGeneration;

    /**
     * Opens in the challenger perspective with no arena filter.
     */
    public ArenaBattleHistoryScreen(class_437 parent) {
        this(parent, "challenger", "");
    }

    public ArenaBattleHistoryScreen(class_437 parent, String perspective, String arenaFilter) {
        super(class_2561.method_43471("screen.velneza.history.title"));
        this.parent = parent;
        // Matches "owner" case-insensitively, so "OWNER" becomes "owner", while null or any other
        // value becomes "challenger".
        this.perspective = "owner".equalsIgnoreCase(perspective) ? "owner" : "challenger";
        this.arenaFilter = arenaFilter == null ? "" : arenaFilter;
        // In the owner perspective the perspective tabs are visible before the first response
        // arrives.
        this.hasOwnedStructures = "owner".equals(this.perspective);
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        int[] panel = panel();
        method_37067();
        // Back and refresh buttons at the bottom of the panel
        method_37063(new ModernActionButton(panel[0] + 10, panel[1] + panel[3] - 22, 80, 18,
                class_2561.method_43470(tr("← Retour", "← Back")), C_TEXT_MUTED,
                button -> class_310.method_1551().method_1507(parent)));
        method_37063(new ModernActionButton(panel[0] + panel[2] - 90, panel[1] + panel[3] - 22, 80, 18,
                class_2561.method_43470(tr("↻ Actualiser", "↻ Refresh")), C_ACCENT, button -> fetch(true)));
        // Every call to method_25426 starts a reset fetch, so the list is reloaded from offset 0
        // each time it runs.
        fetch(true);
    }

    /**
     * With reset, the list is cleared and page 0 is requested under a new generation; without it,
     * the next page is appended at the current generation.
     */
    private void fetch(boolean reset) {
        // The list, scroll position and error are cleared right away, so the loading placeholder
        // replaces any stale cards while the request runs.
        if (reset) { entries.clear(); scrollPx = 0; total = 0; hasMore = false; error = ""; loading = true; }
        else {
            // An append is refused while any request is in flight or after the server reported no
            // more pages, so the same offset is never requested twice.
            if (loading || loadingMore || !hasMore) return;
            loadingMore = true;
        }
        // An append pending at generation 3 is discarded if the player changes a tab first,
        // because that reset moves the counter to 4.
        int generation = reset ? ++requestGeneration : requestGeneration;
        // After two full pages, for example, the offset is 2 × 30 = 60.
        final int offset = reset ? 0 : entries.size();

        VelneZaMod.getArenaApiClient().fetchHistory(
                perspective,
                TYPES[selectedType], RESULTS[selectedResult],
                arenaFilter, offset, PAGE_SIZE
        ).thenAccept(response -> {
            class_310 mc = class_310.method_1551();
            if (mc == null) return;
            // The callback can run on another thread, so every field update is moved onto the
            // client thread through execute.
            mc.execute(() -> {
                // Stale responses are ignored, as are responses that arrive while field_22787 is
                // null.
                if (generation != requestGeneration || field_22787 == null) return;
                loading = false;
                loadingMore = false;
                // A null response leaves entries and hasMore as they were, but the non-empty error
                // makes drawList show the message instead of the cards.
                if (response == null) { error = tr("Impossible de charger l'historique.", "Unable to load history."); return; }
                if (reset) entries.clear();
                entries.addAll(response.entries);
                summary = response.summary;
                total = response.total;
                hasMore = response.has_more;
                // The owner perspective keeps the perspective tabs visible even when the server
                // reports no owned structures.
                hasOwnedStructures = response.has_owned_structures || "owner".equals(perspective);
                error = "";
                // The new content height can be smaller than before, so scrollPx is pulled back
                // into range.
                clampScroll();
            });
        });
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        int[] p = panel();
        int x = p[0], y = p[1], w = p[2], h = p[3];

        // Dims the entire screen behind the panel.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xB0000000);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 10, C_BG, C_BORDER, 1);
        ModernRenderer.drawVerticalGradient(ctx, x + 1, y + 1, w - 2, 30, 9, 0xFF141F36, 0xFF0E1626);
        ctx.method_25294(x + 1, y + 31, x + w - 1, y + 32, 0x4038BDF8);
        ctx.method_25303(field_22793, "⚔ " + tr("HISTORIQUE DES COMBATS", "ARENA & STRUCTURE HISTORY"), x + 12, y + 6, C_TEXT_PRI);
        String syncInfo = tr("Résultats synchronisés", "Synchronized results") + " · "
                + DisplayTimeZone.selectedLabelWithCurrentOffset(LanguageUtil.isEnglish());
        ctx.method_51433(field_22793, syncInfo, x + 12, y + 18, C_TEXT_SEC, false);

        // Each tab row takes 21 px and the summary 25 px; method_25402 and getListY repeat these
        // exact steps to find the list.
        int rowY = y + 36;
        if (hasOwnedStructures) {
            String[] perspectives = {tr("MES PASSAGES", "MY ATTEMPTS"), tr("MES STRUCTURES", "MY STRUCTURES")};
            drawTabRow(ctx, x + 10, rowY, w - 20, perspectives, "owner".equals(perspective) ? 1 : 0, mouseX, mouseY);
            rowY += 21;
        }
        drawTabRow(ctx, x + 10, rowY, w - 20, new String[]{tr("Tous", "All"), tr("Officiel", "Official"), tr("Communautaire", "Community")}, selectedType, mouseX, mouseY);
        rowY += 21;
        drawTabRow(ctx, x + 10, rowY, w - 20, new String[]{tr("Tous", "All"), tr("Victoires", "Wins"), tr("Défaites", "Losses"), tr("Abandons", "Forfeits"), tr("Interrompus", "Interrupted")}, selectedResult, mouseX, mouseY);
        rowY += 21;
        drawSummary(ctx, x + 10, rowY, w - 20);
        rowY += 25;
        int listY = rowY;
        // Leaves 25 px at the bottom of the panel for the Back and Refresh buttons, which sit 22
        // px above its lower edge.
        int listH = h - (listY - y) - 25;
        drawList(ctx, x + 10, listY, w - 20, listH, mouseX, mouseY);
        // The buttons are drawn after the list, and the detail overlay last, so the overlay covers
        // everything else.
        super.method_25394(ctx, mouseX, mouseY, delta);
        if (detail != null) drawDetail(ctx, detail, mouseX, mouseY);
    }

    /**
     * Splits the width into equal tabs with 3 px gaps, the same formula tabAt uses; for w = 430
     * and three tabs, each tab is (430 − 6) / 3 = 141 px wide.
     */
    private void drawTabRow(class_332 ctx, int x, int y, int w, String[] tabs, int selectedIndex, int mx, int my) {
        int count = tabs.length;
        if (count == 0) return;
        // Integer division can leave a few pixels unused at the right end of the row.
        int tabW = (w - 3 * (count - 1)) / count;
        for (int i = 0; i < count; i++) {
            int tx = x + i * (tabW + 3);
            boolean active = i == selectedIndex;
            boolean hover = mx >= tx && mx <= tx + tabW && my >= y && my <= y + 18;
            int bg = active ? 0xFF1E2D44 : (hover ? 0x401E2D44 : 0x15101A28);
            int border = active ? C_ACCENT : (hover ? 0x8038BDF8 : C_CARD_BORDER);
            ModernRenderer.drawRoundedRectWithBorder(ctx, tx, y, tabW, 18, 4, bg, border, 1);
            int textColor = active ? 0xFFFFFFFF : (hover ? 0xFFCBD5E1 : C_TEXT_MUTED);
            ctx.method_25300(field_22793, tabs[i], tx + tabW / 2, y + 5, textColor);
        }
    }

    private void drawSummary(class_332 ctx, int x, int y, int w) {
        int gap = 3;
        // Five cells with four 3 px gaps; for w = 430, each cell is (430 − 12) / 5 = 83 px wide.
        int cw = (w - gap * 4) / 5;
        drawStat(ctx, x, y, cw, tr("Passages", "Attempts"), summary.total, C_ACCENT);
        drawStat(ctx, x + cw + gap, y, cw, tr("Victoires", "Wins"), summary.wins, C_SUCCESS);
        drawStat(ctx, x + (cw + gap) * 2, y, cw, tr("Défaites", "Losses"), summary.losses, C_ERROR);
        drawStat(ctx, x + (cw + gap) * 3, y, cw, tr("Abandons", "Forfeits"), summary.abandoned, C_GOLD);
        // The win rate is rounded to the nearest whole percent, so 66.7 is shown as 67.
        drawStat(ctx, x + (cw + gap) * 4, y, cw, tr("Réussite", "Win rate"), (int) Math.round(summary.win_rate), 0xFFB18CFF);
    }

    private void drawStat(class_332 ctx, int x, int y, int w, String label, int value, int color) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, 22, 4, C_CARD_BG, C_CARD_BORDER, 1);
        // The percent sign is chosen by comparing the label against the translated win-rate text,
        // so that label must stay identical in drawSummary.
        String shown = label.equals(tr("Réussite", "Win rate")) ? value + "%" : Integer.toString(value);
        ctx.method_51433(field_22793, label, x + 5, y + 3, C_TEXT_MUTED, false);
        ctx.method_51433(field_22793, shown, x + 5, y + 12, color, false);
    }

    private void drawList(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, C_BG_ALT, C_CARD_BORDER, 1);
        // Loading takes precedence over an error, and an error takes precedence over the
        // empty-state message.
        if (loading) { ctx.method_25300(field_22793, tr("Chargement…", "Loading…"), x + w / 2, y + h / 2 - 4, C_TEXT_SEC); return; }
        if (!error.isEmpty()) { ctx.method_25300(field_22793, error, x + w / 2, y + h / 2 - 4, C_ERROR); return; }
        if (entries.isEmpty()) {
            ctx.method_25300(field_22793, "⚔️", x + w / 2, y + h / 2 - 14, C_TEXT_MUTED);
            ctx.method_25300(field_22793, tr("Aucun passage enregistré pour ce filtre.", "No attempts recorded for this filter."), x + w / 2, y + h / 2, C_TEXT_SEC);
            return;
        }
        // The calls at either end bracket the card drawing with the list's inner bounds.
        ctx.method_44379(x + 1, y + 1, x + w - 1, y + h - 1);
        // Cards begin 4 px below the list top and move up by the scroll offset.
        int cy = y + 4 - scrollPx;
        for (ArenaApiClient.HistoryEntry entry : entries) {
            // Only cards overlapping the visible band are drawn, but cy still advances for every
            // entry so positions stay consistent.
            if (cy + CARD_H >= y && cy <= y + h) drawEntry(ctx, entry, x + 4, cy, w - 13, mx, my);
            cy += CARD_H + CARD_GAP;
        }
        // Placed just below the last card, inside the extra 16 px that contentHeight adds while
        // loadingMore is set.
        if (loadingMore) ctx.method_25300(field_22793, tr("Chargement…", "Loading…"), x + w / 2, cy + 3, C_TEXT_SEC);
        ctx.method_44380();
        drawScrollbar(ctx, x + w - 6, y + 3, h - 6);
    }

    private void drawEntry(class_332 ctx, ArenaApiClient.HistoryEntry e, int x, int y, int w, int mx, int my) {
        boolean hover = mx >= x && mx <= x + w && my >= y && my <= y + CARD_H;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, CARD_H, 5, hover ? C_CARD_HOVER : C_CARD_BG, hover ? 0x8038BDF8 : C_CARD_BORDER, 1);
        // In the owner perspective the card shows the owner's result; otherwise it shows the
        // challenger's result.
        String shownResult = "owner".equals(perspective) ? e.owner_result : e.result;
        int color = resultColor(shownResult);
        ctx.method_25294(x + 1, y + 2, x + 3, y + CARD_H - 2, color);
        String name = nonEmpty(e.arena_name, tr("Structure archivée", "Archived structure"));
        String type = "OFFICIAL".equalsIgnoreCase(e.arena_type) ? tr("Officiel", "Official") : tr("Communautaire", "Community");
        // The name is cut to at least 60 px, or half the card width less 15 px; the § prefixes are
        // Minecraft formatting codes.
        ctx.method_51433(field_22793, "§f§l" + field_22793.method_27523(name, Math.max(60, w / 2 - 15)), x + 8, y + 5, C_TEXT_PRI, false);
        ctx.method_51433(field_22793, "§7" + type + "  §8•  " + resultLabel(shownResult), x + 8, y + 18, color, false);
        String opponent = "owner".equals(perspective)
                ? tr("Challenger : ", "Challenger: ") + nonEmpty(e.challenger_name, "?")
                : tr("Champion : ", "Champion: ") + nonEmpty(e.champion_name, "?");
        ctx.method_51433(field_22793, field_22793.method_27523("§7" + opponent, Math.max(80, w / 2)), x + 8, y + 32, C_TEXT_MUTED, false);

        // Uses completed_at when present and falls back to fought_at.
        String date = formatDate(nonEmpty(e.completed_at, e.fought_at));
        ctx.method_51433(field_22793, date, x + w - field_22793.method_1727(date) - 6, y + 5, C_TEXT_SEC, false);
        String duration = formatDuration(e.duration_seconds);
        ctx.method_51433(field_22793, duration, x + w - field_22793.method_1727(duration) - 6, y + 19, C_TEXT_MUTED, false);
        // A badge is shown only when badge_awarded is 1 and the name is not blank; otherwise
        // legacy records get a note in the same spot.
        if (e.badge_awarded == 1 && e.badge_name != null && !e.badge_name.isBlank()) {
            String badge = "🏅 " + e.badge_name;
            // Right-aligned, with both the text and its offset capped at one third of the card
            // width.
            ctx.method_51433(field_22793, field_22793.method_27523(badge, w / 3), x + w - Math.min(field_22793.method_1727(badge), w / 3) - 6, y + 33, C_GOLD, false);
        } else if (e.legacy == 1) {
            String legacy = tr("Donnée historique", "Legacy record");
            ctx.method_51433(field_22793, legacy, x + w - field_22793.method_1727(legacy) - 6, y + 33, C_TEXT_MUTED, false);
        }
    }

    private void drawScrollbar(class_332 ctx, int x, int y, int h) {
        int content = contentHeight();
        if (content <= h) return;
        // The thumb is proportional to the visible share of the content, at least 16 px; with h =
        // 100 and content = 400, the thumb is 25 px, max is 300, and scrollPx = 150 puts thumbY at
        // y + round(75 × 0.5) = y + 38.
        int thumbH = Math.max(16, h * h / content);
        int max = Math.max(1, content - h);
        int thumbY = y + Math.round((h - thumbH) * (scrollPx / (float) max));
        ctx.method_25294(x, y, x + 2, y + h, 0x404B6280);
        ctx.method_25294(x - 1, thumbY, x + 3, thumbY + thumbH, C_ACCENT);
    }

    private void drawDetail(class_332 ctx, ArenaApiClient.HistoryEntry e, int mx, int my) {
        // The pose is pushed and shifted 500 along the third axis before drawing; the finally
        // block pops it even if drawing throws, so later drawing starts from the previous pose.
        class_4587 pose = ctx.method_51448(); pose.method_22903(); pose.method_46416(0.0F, 0.0F, 500.0F);
        try {
            // The dialog is at most 390×240 and shrinks to keep a 12 px margin on each side of a
            // small screen.
            int dw = Math.min(390, field_22789 - 24), dh = Math.min(240, field_22790 - 24);
            int x = (field_22789 - dw) / 2, y = (field_22790 - dh) / 2;
            ctx.method_25294(0, 0, field_22789, field_22790, 0xB0000000);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, dw, dh, 8, C_BG_ALT, C_ACCENT, 1);
            ModernRenderer.drawVerticalGradient(ctx, x + 1, y + 1, dw - 2, 28, 7, 0xFF141F36, 0xFF0E1626);
            ctx.method_25294(x + 1, y + 29, x + dw - 1, y + 30, 0x4038BDF8);
            ctx.method_25303(field_22793, "⚔ " + nonEmpty(e.arena_name, tr("Structure archivée", "Archived structure")), x + 12, y + 6, C_TEXT_PRI);
            String sub = resultLabel("owner".equals(perspective) ? e.owner_result : e.result);
            ctx.method_51433(field_22793, sub, x + 12, y + 18, resultColor("owner".equals(perspective) ? e.owner_result : e.result), false);
            int ly = y + 36;
            ly = detailLine(ctx, x, ly, tr("Tentative", "Attempt"), nonEmpty(e.attempt_id, "—"));
            ly = detailLine(ctx, x, ly, tr("Challenger", "Challenger"), nonEmpty(e.challenger_name, "—"));
            ly = detailLine(ctx, x, ly, tr("Champion", "Champion"), nonEmpty(e.champion_name, "—"));
            ly = detailLine(ctx, x, ly, tr("Début", "Started"), formatDate(e.started_at));
            ly = detailLine(ctx, x, ly, tr("Fin", "Finished"), formatDate(nonEmpty(e.completed_at, e.fought_at)));
            ly = detailLine(ctx, x, ly, tr("Fuseau", "Time zone"),
                    DisplayTimeZone.selectedLabelWithCurrentOffset(LanguageUtil.isEnglish()));
            ly = detailLine(ctx, x, ly, tr("Durée", "Duration"), formatDuration(e.duration_seconds));
            ly = detailLine(ctx, x, ly, tr("Motif", "Reason"), reasonLabel(e.end_reason));
            detailLine(ctx, x, ly, tr("Validation", "Validation"), e.legacy == 1 ? tr("Historique migré", "Migrated history") : tr("VelneZa synchronisé", "VelneZa synchronized"));
            ctx.method_25300(field_22793, tr("Cliquez pour fermer", "Click to close"), x + dw / 2, y + dh - 14, C_TEXT_MUTED);
        } finally { pose.method_22909(); }
    }

    /**
     * Draws the label and a value cut to 230 px, then returns the y position for the next line, 15
     * px lower.
     */
    private int detailLine(class_332 ctx, int x, int y, String key, String value) {
        ctx.method_51433(field_22793, key + " :", x + 14, y, C_TEXT_MUTED, false);
        ctx.method_51433(field_22793, field_22793.method_27523(value, 230), x + 115, y, C_TEXT_PRI, false);
        return y + 15;
    }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While the overlay is open, Escape only closes the overlay and does not reach the base
        // handler.
        if (detail != null && (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == 256)) { detail = null; return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        // Any click while the overlay is open only closes it.
        if (detail != null) { detail = null; return true; }
        int[] p = panel(); int x = p[0], y = p[1], w = p[2], h = p[3];
        int rowY = y + 36;
        if (hasOwnedStructures) {
            int idx = tabAt(mouseX, mouseY, x + 10, rowY, w - 20, 2);
            // Clicking the tab that is already active is consumed without starting a new fetch;
            // switching perspective starts a reset fetch.
            if (idx >= 0) { String next = idx == 1 ? "owner" : "challenger"; if (!next.equals(perspective)) { perspective = next; fetch(true); } return true; }
            rowY += 21;
        }
        int idx = tabAt(mouseX, mouseY, x + 10, rowY, w - 20, TYPES.length);
        if (idx >= 0) { if (idx != selectedType) { selectedType = idx; fetch(true); } return true; }
        rowY += 21;
        idx = tabAt(mouseX, mouseY, x + 10, rowY, w - 20, RESULTS.length);
        if (idx >= 0) { if (idx != selectedResult) { selectedResult = idx; fetch(true); } return true; }
        rowY += 21;
        rowY += 25;
        int listY = rowY, listH = h - (listY - y) - 25;
        // Uses the same 4 px top offset and 54 px step as drawList, so the hit boxes line up with
        // the drawn cards.
        int cy = listY + 4 - scrollPx;
        // Only cards inside the visible list area can be selected
        boolean insideList = mouseY >= listY && mouseY <= listY + listH;
        for (ArenaApiClient.HistoryEntry entry : entries) {
            // Cards are tested before the scrollbar zone, so a click there lands on a card
            // whenever one covers it.
            if (insideList && mouseX >= x + 14 && mouseX <= x + w - 14 && mouseY >= cy && mouseY <= cy + CARD_H) { detail = entry; return true; }
            cy += CARD_H + CARD_GAP;
        }
        // A 14 px strip at the right edge of the list starts a drag and jumps the scroll position
        // to the pointer.
        if (mouseX >= x + w - 20 && mouseX <= x + w - 6 && mouseY >= listY && mouseY <= listY + listH) {
            draggingScrollbar = true; updateScrollbar(mouseY, listY, listH); return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (detail != null) return true;
        // Each wheel step moves the list 26 px, and a positive amount scrolls toward the top.
        scrollPx -= (int) Math.round(verticalAmount * 26.0);
        clampScroll(); maybeLoadMore(); return true;
    }

    @Override public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (detail != null) return true;
        // The list geometry is recomputed for each drag event so the mapping follows the current
        // layout.
        if (draggingScrollbar) { int[] p = panel(); int listY = getListY(p[1]), listH = getListH(p[3], listY, p[1]); updateScrollbar(mouseY, listY, listH); return true; }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override public boolean method_25406(double mouseX, double mouseY, int button) {
        // Releasing any button ends a scrollbar drag.
        draggingScrollbar = false; return super.method_25406(mouseX, mouseY, button);
    }

    private void updateScrollbar(double mouseY, int listY, int listH) {
        int max = maxScroll(listH); if (max <= 0) return;
        // Maps the pointer linearly across the list height; with listH = 150 and max = 300, a
        // pointer 75 px below listY gives scrollPx = 150.
        scrollPx = Math.max(0, Math.min(max, (int) Math.round((mouseY - listY) / Math.max(1.0, listH) * max)));
        maybeLoadMore();
    }
    /**
     * Requests the next page once scrolling comes within 100 px of the bottom; fetch(false) itself
     * ignores calls while a request is running.
     */
    private void maybeLoadMore() { int[] p = panel(); int listY = getListY(p[1]), listH = getListH(p[3], listY, p[1]); if (hasMore && scrollPx >= Math.max(0, maxScroll(listH) - 100)) fetch(false); }

    @Override public boolean method_25421() { return false; }
    /**
     * Overridden with an empty body, so the base implementation draws nothing here.
     */
    @Override public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) { }

    /**
     * Mirrors drawTabRow's geometry and returns −1 outside the 18 px row or in the 3 px gaps
     * between tabs.
     */
    private int tabAt(double mx, double my, int x, int y, int w, int count) {
        if (count <= 0 || my < y || my > y + 18 || mx < x || mx > x + w) return -1;
        int tabW = (w - 3 * (count - 1)) / count;
        for (int i = 0; i < count; i++) { int tx = x + i * (tabW + 3); if (mx >= tx && mx <= tx + tabW) return i; }
        return -1;
    }
    /**
     * Must repeat the row offsets used in method_25394: 36 px to the first row, 21 px more when
     * the perspective tabs are shown, 21 px for each filter row and 25 px for the summary.
     */
    private int getListY(int y) { int rowY = y + 36; if (hasOwnedStructures) rowY += 21; rowY += 21; rowY += 21; rowY += 25; return rowY; }
    private int getListH(int h, int listY, int y) { return h - (listY - y) - 25; }
    private int[] panel() {
        // The panel is at most 450×260, keeps 8 px from each screen edge, is never smaller than 1
        // px, and is centered.
        int w = Math.max(1, Math.min(PANEL_W, field_22789 - 16)), h = Math.max(1, Math.min(PANEL_H, field_22790 - 16));
        return new int[]{(field_22789 - w) / 2, (field_22790 - h) / 2, w, h};
    }
    /**
     * Thirty entries give 30 × 54 + 8 = 1628 px, plus 16 px while the next page is loading.
     */
    private int contentHeight() { return entries.size() * (CARD_H + CARD_GAP) + 8 + (loadingMore ? 16 : 0); }
    private int maxScroll(int listH) { return Math.max(0, contentHeight() - listH); }
    private void clampScroll() { int[] p = panel(); int listY = getListY(p[1]), listH = getListH(p[3], listY, p[1]); scrollPx = Math.max(0, Math.min(scrollPx, maxScroll(listH))); }
    private String resultLabel(String result) {
        // Matching ignores case; null or any unlisted value becomes the unknown label.
        return switch (result == null ? "" : result.toUpperCase()) {
            case "WIN" -> tr("VICTOIRE", "WIN"); case "LOSE" -> tr("DÉFAITE", "LOSS"); case "ABANDONED" -> tr("ABANDON", "FORFEIT"); case "INTERRUPTED" -> tr("INTERROMPU", "INTERRUPTED"); default -> tr("INCONNU", "UNKNOWN");
        };
    }
    private int resultColor(String result) {
        return switch (result == null ? "" : result.toUpperCase()) {
            case "WIN" -> C_SUCCESS; case "LOSE" -> C_ERROR; case "ABANDONED" -> C_GOLD; default -> C_TEXT_SEC;
        };
    }
    private String reasonLabel(String reason) {
        return switch (reason == null ? "" : reason.toUpperCase()) {
            case "BATTLE_WON" -> tr("Combat remporté", "Battle won");
            case "BATTLE_LOST" -> tr("Combat perdu", "Battle lost");
            case "PLAYER_LEAVE" -> tr("Abandon du joueur", "Player forfeited");
            case "DISCONNECT_TIMEOUT" -> tr("Connexion interrompue", "Connection interrupted");
            case "SUPERSEDED_ATTEMPT" -> tr("Nouvelle tentative commencée", "New attempt started");
            case "LEGACY_RESULT" -> tr("Ancien résultat migré", "Migrated legacy result");
            default -> tr("Fin de tentative", "Attempt ended");
        };
    }
    /**
     * For 3725 seconds this gives "1h 02m 05s" and for 125 seconds "2m 05s"; zero or negative
     * values are reported as unknown.
     */
    private String formatDuration(int seconds) {
        if (seconds <= 0) return tr("Durée inconnue", "Unknown duration");
        int h = seconds / 3600, m = (seconds % 3600) / 60, s = seconds % 60;
        return h > 0 ? String.format("%dh %02dm %02ds", h, m, s) : String.format("%dm %02ds", m, s);
    }
    private String formatDate(String value) {
        if (value == null || value.isBlank()) return tr("Date inconnue", "Unknown date");
        try {
            String clean = value.trim();
            Instant instant;
            // A timestamp in "yyyy-MM-dd HH:mm:ss" form carries no zone, so it is read as UTC;
            // anything else must be an ISO-8601 instant.
            if (clean.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                instant = LocalDateTime.parse(clean, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        .atZone(ZoneId.of("UTC")).toInstant();
            } else {
                instant = Instant.parse(clean);
            }
            // Both forms are converted to the zone from DisplayTimeZone before formatting.
            return (LanguageUtil.isEnglish() ? DATE_EN : DATE_FR)
                    .format(instant.atZone(DisplayTimeZone.zone()));
        } catch (Exception ignored) { return value.length() > 16 ? value.substring(0, 16) : value; }
    }
    /**
     * The language is checked on every call, so a language change shows up on the next frame.
     */
    private String tr(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }
    private static String nonEmpty(String value, String fallback) { return value == null || value.isBlank() ? fallback : value; }

    /**
     * A button that plays ModSounds.BUTTON_CLICK when pressed and uses its accent color for the
     * border while hovered.
     */
    private class ModernActionButton extends class_4185 {
        private final int accentColor;
        
        public ModernActionButton(int x, int y, int width, int height, class_2561 message, int accentColor, class_4185.class_4241 onPress) {
            super(x, y, width, height, message, onPress, field_40754);
            this.accentColor = accentColor;
        }
        
        @Override
        public void method_25354(class_1144 soundManager) {
            soundManager.method_4873(class_1109.method_4758(
                    ModSounds.BUTTON_CLICK, 1.0F
            ));
        }
        
        @Override
        public void method_48579(class_332 ctx, int mouseX, int mouseY, float delta) {
            // The button counts as highlighted when either of the two state checks is true.
            boolean hovered = this.method_25367() || this.method_49606();
            int bg = hovered ? 0xFF182338 : C_CARD_BG;
            int border = hovered ? accentColor : 0x4038BDF8;
            
            ModernRenderer.drawRoundedRectWithBorder(ctx, this.method_46426(), this.method_46427(), this.field_22758, this.field_22759, 4, bg, border, 1);
            int textColor = hovered ? C_TEXT_PRI : 0xFFCBD5E1;
            // The label is centered horizontally, and vertically on the assumption that a text
            // line is 8 px tall.
            ctx.method_27534(ArenaBattleHistoryScreen.this.field_22787.field_1772, this.method_25369(), this.method_46426() + this.field_22758 / 2, this.method_46427() + (this.field_22759 - 8) / 2, textColor);
        }
    }
}
