/*
 * Shows league events on a phone screen in two views, a month grid with the selected day's events
 * and a chronological list of all events, plus a detail page for one event. Each render call first
 * asks for a fresh fetch when the data is stale, then rebuilds a sorted, filtered snapshot
 * whenever the shared LeagueData sync timestamp changes. Mouse position and a click flag are
 * passed in every frame, and clicks change state directly while drawing: the tab, the day, the
 * month, the filter or the selected event. All three views share one scroll pair that eases toward
 * a target, and each view clamps that target to its own content height.
 */
package net.velneza.client.phone.apps;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.velneza.client.gui.LeagueEventScreen;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.rendering.PhoneTheme;
import net.velneza.data.LeagueData;
import net.velneza.data.LeagueEvent;
import net.velneza.network.GoogleSheetsSync;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

public final class CalendarApp {
    /**
     * Height kept free at the bottom for the two-tab bar, so both list views subtract it from
     * their visible list height.
     */
    private static final int NAV_BAR_HEIGHT = 42;
    private static final int CYAN = 0xFF38BDF8;
    private static final int GOLD = 0xFFFFD700;
    private static final int AMBER = 0xFFF59E0B;

    /**
     * Chooses which list view render draws; the detail page overrides both whenever selectedEvent
     * is set.
     */
    private enum CalendarTab { CALENDAR, ALL_EVENTS }
    private CalendarTab currentTab = CalendarTab.CALENDAR;

    /**
     * Month and day both start from "now" in the display zone, so the grid opens on the current
     * month with today selected.
     */
    private YearMonth displayedMonth = YearMonth.now(DisplayTimeZone.zone());
    private LocalDate selectedDay = LocalDate.now(DisplayTimeZone.zone());
    /**
     * When this is non-null, render draws only the detail page; the back button clears it.
     */
    private LeagueEvent selectedEvent;
    /**
     * The index also matches the position of the filter tab, so the tab loops just store i here,
     * and both views read the same value.
     */
    private int filter; // 0=all, 1=Official, 2=Community
    /**
     * scroll is the drawn offset; targetScroll is where it is heading, and each frame moves scroll
     * 22% of the remaining gap.
     */
    private float scroll;
    private float targetScroll;

    /**
     * Holds the sync timestamp that the current snapshot was built from; -1 differs from any
     * timestamp, so the first refresh always builds one.
     */
    private long observedRevision = -1L;
    /**
     * Starts at 0, so the 5-second request throttle never blocks the first fetch.
     */
    private long requestedAt;
    private boolean loading;
    private String error = "";
    /**
     * Immutable sorted snapshot that every view reads; it is replaced as a whole by
     * refreshSnapshot and never changed in place.
     */
    private List<LeagueEvent> events = List.of();

    private boolean en() { return LanguageUtil.isEnglish(); }
    /**
     * Picks the French or English string; in the render methods a parameter is also called tr, but
     * Java still resolves tr(...) with two strings to this method.
     */
    private String tr(String fr, String english) { return en() ? english : fr; }

    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                       double mx, double my, boolean click) {
        // Loading runs before the snapshot refresh so that a sync which already finished is picked
        // up in this same frame.
        ensureLoaded();
        refreshSnapshot();
        ctx.method_25294(x, y, x + w, y + h, PhoneTheme.bgPrimary());
        if (selectedEvent != null) {
            renderDetail(ctx, tr, x, y, w, h, mx, my, click);
            return;
        }
        if (currentTab == CalendarTab.CALENDAR) renderCalendar(ctx, tr, x, y, w, h, mx, my, click);
        else renderAllEvents(ctx, tr, x, y, w, h, mx, my, click);
    }

    /**
     * Starts an asynchronous fetch only when no fetch is running, the last sync is missing or
     * older than 30 seconds, and the last request was made at least 5 seconds ago.
     */
    private void ensureLoaded() {
        class_310 client = class_310.method_1551();
        if (client == null || loading) return;
        long age = System.currentTimeMillis() - LeagueData.getInstance().getLastEventSyncMillis();
        // Example: if the last sync was 20 s ago this returns, and at 35 s a fetch goes out. If no
        // sync has ever happened (timestamp 0), the code skips this check and retries every 5 s.
        if (LeagueData.getInstance().getLastEventSyncMillis() > 0 && age < 30_000L) return;
        // While a failing fetch is being retried, this keeps requests at least 5 s apart even
        // though the sync timestamp stays at 0.
        if (System.currentTimeMillis() - requestedAt < 5_000L) return;
        loading = true;
        requestedAt = System.currentTimeMillis();
        error = "";
        // The callback clears the loading flag, reports an error only when no sync has ever
        // succeeded, and rebuilds the snapshot at once instead of waiting for the next frame.
        GoogleSheetsSync.fetchEventsAsync(client, () -> {
            loading = false;
            if (LeagueData.getInstance().getLastEventSyncMillis() <= 0) {
                error = en() ? "Events unavailable" : "Événements indisponibles";
            }
            refreshSnapshot();
        });
    }

    /**
     * Rebuilds the snapshot only when the sync timestamp differs from the one already observed, so
     * the filtering and sorting don't run every frame.
     */
    private void refreshSnapshot() {
        long revision = LeagueData.getInstance().getLastEventSyncMillis();
        if (revision == observedRevision) return;
        observedRevision = revision;
        ArrayList<LeagueEvent> next = new ArrayList<>();
        for (LeagueEvent event : LeagueData.getInstance().getEvents()) {
            // Keeps only events whose id starts with "evt_"; null events and null ids are skipped
            // here, and that keeps List.copyOf below from meeting a null.
            if (event == null || event.getId() == null || !event.getId().startsWith("evt_")) continue;
            String status = event.getStatus() == null ? "" : event.getStatus().toUpperCase(Locale.ROOT);
            // The status check ignores case, so "draft" and "Planned" are hidden as well.
            if ("PLANNED".equals(status) || "DRAFT".equals(status)) continue;
            // Events whose start text cannot be turned into an instant are dropped, so every start
            // in the snapshot is non-null and the sort below cannot meet a null key.
            if (start(event) != null) next.add(event);
        }
        // Sorting by start is what lets the all-events view print one date header per day, and
        // what orders the cards inside a day.
        next.sort(Comparator.comparing(CalendarApp::start));
        events = List.copyOf(next);
    }

    private void renderCalendar(class_332 c, class_327 tr, int x, int y, int w, int h,
                                 double mx, double my, boolean click) {
        boolean english = en();
        int headH = 34;
        ModernRenderer.drawBlurredBackground(c, x, y, w, headH);
        c.method_25294(x, y + headH, x + w, y + headH + 1, 0x2038BDF8);

        // Title
        String month = displayedMonth.getMonth().getDisplayName(TextStyle.FULL, english ? Locale.US : Locale.FRANCE)
                + " " + displayedMonth.getYear();
        // French month names come back in lower case, so the first letter is raised by hand;
        // English names pass through unchanged.
        month = month.substring(0, 1).toUpperCase(Locale.ROOT) + month.substring(1);
        c.method_25300(tr, "§f§l" + month, x + w / 2, y + 7, 0xFFFFFFFF);
        c.method_25300(tr, "§8● " + DisplayTimeZone.selectedLabelWithCurrentOffset(english),
                x + w / 2, y + 21, 0xFF94A3B8);

        // Navigation buttons
        boolean hoverPrev = inside(mx, my, x + 6, y + 6, 22, 22);
        boolean hoverNext = inside(mx, my, x + w - 28, y + 6, 22, 22);
        button(c, tr, x + 6, y + 6, 22, 22, "‹", hoverPrev);
        button(c, tr, x + w - 28, y + 6, 22, 22, "›", hoverNext);
        // A click on either arrow moves by one month and also resets the selected day to the 1st.
        if (click && hoverPrev) changeMonth(-1);
        if (click && hoverNext) changeMonth(1);

        // Calendar card — proportional cells that fill the card width
        int calCardX = x + 6;
        int calCardY = y + headH + 4;
        int calCardW = w - 12;
        // Integer division can leave up to 6 px unused on the right: w = 190 gives a card width of
        // 178 and cells of 25, which fill 175.
        int cellW = calCardW / 7;
        int cellH = 17;
        // Header strip plus six rows of 17 plus padding: 16 + 102 + 5 = 123.
        int calCardH = 16 + 6 * cellH + 5;
        ModernRenderer.drawRoundedRectWithBorder(c, calCardX, calCardY, calCardW, calCardH, 7, 0xF00A0F1D, 0x3038BDF8, 1);

        // Labels run Monday first, matching the offset computed below from the ISO day-of-week.
        String[] days = english ? new String[]{"M","T","W","T","F","S","S"} : new String[]{"L","M","M","J","V","S","D"};
        int dayHeaderY = calCardY + 4;
        for (int col = 0; col < 7; col++)
            c.method_25300(tr, "§7" + days[col], calCardX + col * cellW + cellW / 2, dayHeaderY, 0xFF94A3B8);
        c.method_25294(calCardX + 4, dayHeaderY + 11, calCardX + calCardW - 4, dayHeaderY + 12, 0x18FFFFFF);

        int gridY = dayHeaderY + 14;
        LocalDate first = displayedMonth.atDay(1);
        // ISO Monday is 1, so a month starting on a Wednesday (3) gets offset 2, and slot 0 shows
        // the Monday two days before the 1st.
        int offset = first.getDayOfWeek().getValue() - 1;
        LocalDate today = LocalDate.now(DisplayTimeZone.zone());
        // 42 slots are six full weeks, which is enough for any month: the largest offset is 6, and
        // 6 + 31 = 37 slots.
        for (int slot = 0; slot < 42; slot++) {
            LocalDate day = first.plusDays(slot - offset);
            int col = slot % 7;
            int row = slot / 7;
            int cx = calCardX + col * cellW;
            int cy = gridY + row * cellH;
            boolean inMonth = day.getMonth() == displayedMonth.getMonth();
            boolean selected = day.equals(selectedDay);
            boolean isToday = day.equals(today);
            boolean hover = inside(mx, my, cx, cy, cellW, cellH);

            // Check if there are events on this day (color-coded by community vs official)
            List<LeagueEvent> rawEvts = rawEventsFor(day);
            // Any event that is not community counts as official, so a day can have both flags at
            // once; official wins in the colour choice.
            boolean hasOfficial = rawEvts.stream().anyMatch(e -> !isCommunity(e));
            boolean hasCommunity = rawEvts.stream().anyMatch(CalendarApp::isCommunity);

            // Background — precedence: selected > official > community > today > hover
            if (selected) {
                if (hasOfficial) {
                    ModernRenderer.drawRoundedRectWithBorder(c, cx + 2, cy + 1, cellW - 4, cellH - 2, 4, 0xFF0284C7, GOLD, 1);
                } else if (hasCommunity) {
                    ModernRenderer.drawRoundedRectWithBorder(c, cx + 2, cy + 1, cellW - 4, cellH - 2, 4, 0xFF0284C7, CYAN, 1);
                } else {
                    ModernRenderer.drawRoundedRect(c, cx + 2, cy + 1, cellW - 4, cellH - 2, 4, 0xFF0284C7);
                }
            }
            else if (hasOfficial) ModernRenderer.drawRoundedRectWithBorder(c, cx + 2, cy + 1, cellW - 4, cellH - 2, 4, 0x2CF59E0B, GOLD, 1);
            else if (hasCommunity) ModernRenderer.drawRoundedRectWithBorder(c, cx + 2, cy + 1, cellW - 4, cellH - 2, 4, 0x2C0284C7, CYAN, 1);
            else if (isToday) ModernRenderer.drawRoundedRectWithBorder(c, cx + 2, cy + 1, cellW - 4, cellH - 2, 4, 0x15F59E0B, AMBER, 1);
            else if (hover) ModernRenderer.drawRoundedRect(c, cx + 2, cy + 1, cellW - 4, cellH - 2, 4, 0x3038BDF8);

            // Text colour follows the same order as the background: selected, official, community,
            // today, then in-month versus spill-over days.
            String dayColor = selected ? "§f§l" : hasOfficial ? "§e§l" : hasCommunity ? "§b§l"
                    : (isToday ? "§e" : (inMonth ? "§f" : "§8"));
            c.method_25300(tr, dayColor + day.getDayOfMonth(), cx + cellW / 2, cy + 3, 0xFFFFFFFF);
            if (hasOfficial) ModernRenderer.drawCircle(c, cx + cellW / 2, cy + cellH - 2, 1, GOLD);
            else if (hasCommunity) ModernRenderer.drawCircle(c, cx + cellW / 2, cy + cellH - 2, 1, CYAN);

            // inside() includes both edges, so a click on the line between two cells hits both;
            // the later cell in the loop wins. Clicking a spill-over day also switches the grid to
            // that day's month.
            if (click && hover) {
                selectedDay = day;
                displayedMonth = YearMonth.from(day);
                targetScroll = 0;
            }
        }

        // Filter tabs
        int tabY = calCardY + calCardH + 4;
        int tabH = 20;
        int segW = w - 12;
        ModernRenderer.drawRoundedRectWithBorder(c, x + 6, tabY, segW, tabH, 6, 0xEE090E17, 0x2538BDF8, 1);
        String[] tabs = english ? new String[]{"All", "Official", "Community"} : new String[]{"Tous", "Officiel", "Communauté"};
        // Three equal tabs; the rounding remainder of segW is left at the right end.
        int tabW = segW / 3;
        for (int i = 0; i < tabs.length; i++) {
            int tx = x + 6 + i * tabW;
            boolean active = filter == i;
            boolean hover = inside(mx, my, tx, tabY, tabW, tabH);
            if (active) ModernRenderer.drawRoundedRect(c, tx + 2, tabY + 2, tabW - 4, tabH - 4, 4, 0xFF0284C7);
            int textColor = active ? 0xFFFFFFFF : (hover ? 0xFFCBD5E1 : 0xFF64748B);
            c.method_51448().method_22903();
            c.method_51448().method_22904(tx + tabW / 2.0, tabY + 6, 0.0);
            float tabScale = 0.76f;
            c.method_51448().method_22905(tabScale, tabScale, 1.0f);
            c.method_25300(tr, tabs[i], 0, 0, textColor);
            c.method_51448().method_22909();
            if (click && hover) {
                filter = i;
                targetScroll = 0;
            }
        }

        // Event list
        int listY = tabY + tabH + 4;
        // Whatever remains below the tabs, less the nav bar and a margin, with a 20 px minimum for
        // very short screens.
        int listH = Math.max(20, h - (listY - y) - NAV_BAR_HEIGHT - 4);
        List<LeagueEvent> dayEvents = eventsFor(selectedDay);
        // Easing example: from 0 toward a target of 100 the drawn offset goes 22, then 39.16, and
        // so on, getting closer every frame without a jump.
        scroll += (targetScroll - scroll) * 0.22f;
        ModernLeaguePhoneScreen.enableLocalScissor(c, x, listY, w, listH);
        int cardY = listY + 2 - Math.round(scroll);
        // The "synchronizing" and error cards only show while the snapshot is empty; once data
        // exists, a day with no events shows the empty-day card instead.
        if (loading && events.isEmpty()) {
            ModernRenderer.drawRoundedRectWithBorder(c, x + 6, cardY, w - 12, 44, 6, 0xEE0A0F1D, 0x2038BDF8, 1);
            c.method_25300(tr, english ? "Synchronizing…" : "Synchronisation…", x + w / 2, cardY + 16, 0xFF94A3B8);
        } else if (!error.isBlank() && events.isEmpty()) {
            ModernRenderer.drawRoundedRectWithBorder(c, x + 6, cardY, w - 12, 44, 6, 0xEE0A0F1D, 0x40EF4444, 1);
            c.method_25300(tr, "§c" + error, x + w / 2, cardY + 16, 0xFFFFFFFF);
        } else if (dayEvents.isEmpty()) {
            ModernRenderer.drawRoundedRectWithBorder(c, x + 6, cardY, w - 12, 44, 6, 0xEE0A0F1D, 0x2038BDF8, 1);
            c.method_25300(tr, "📅", x + w / 2, cardY + 8, CYAN);
            c.method_51448().method_22903();
            c.method_51448().method_46416(x + w / 2, cardY + 24, 0.0f);
            c.method_51448().method_22905(0.85f, 0.85f, 1.0f);
            c.method_25300(tr, english ? "No events scheduled for this day" : "Aucun événement prévu ce jour", 0, 0, 0xFF94A3B8);
            c.method_51448().method_22909();
        }
        for (LeagueEvent event : dayEvents) {
            int eventCardH = 46;
            // The second check keeps cards that have scrolled out of the clipped list area from
            // reacting to hover or clicks.
            boolean hover = inside(mx, my, x + 6, cardY, w - 12, eventCardH)
                    && inside(mx, my, x, listY, w, listH);
            boolean comm = isCommunity(event);
            int borderAccent = comm ? CYAN : GOLD;
            ModernRenderer.drawRoundedRectWithBorder(c, x + 6, cardY, w - 12, eventCardH, 6,
                    hover ? 0xF216263B : 0xF20F172A, hover ? borderAccent : 0x4038BDF8, 1);
            int statusCol = statusColor(event);
            ModernRenderer.drawRoundedRect(c, x + 6, cardY, 3, eventCardH, 2, comm ? CYAN : GOLD);
            c.method_51433(tr, (comm ? "§b● " : "§e★ ") + "§f§l" + tr.method_27523(event.getTitle(english), w - 42),
                    x + 14, cardY + 6, 0xFFFFFFFF, false);
            c.method_51433(tr, "§b🕒 " + timeRange(event), x + 14, cardY + 19, CYAN, false);
            c.method_51433(tr, "§8● " + statusLabel(event, english), x + 14, cardY + 31, statusCol, false);
            if (click && hover) { selectedEvent = event; targetScroll = 0; }
            cardY += eventCardH + 5;
        }
        ModernLeaguePhoneScreen.disableScissorSafe(c);
        // 51 is a card's 46 px plus its 5 px gap. For example, 3 events with listH 100 allow at
        // most 153 − 100 + 4 = 57 of scroll.
        targetScroll = Math.max(0, Math.min(targetScroll, Math.max(0, dayEvents.size() * 51 - listH + 4)));
        renderBottomNavBar(c, tr, x, y, w, h, mx, my, click);
    }

    private void renderAllEvents(class_332 c, class_327 tr, int x, int y, int w, int h,
                                  double mx, double my, boolean click) {
        boolean english = en();
        int headH = 38;
        ModernRenderer.drawBlurredBackground(c, x, y, w, headH);
        c.method_25294(x, y + headH, x + w, y + headH + 1, 0x2038BDF8);
        c.method_25303(tr, "§e🎉 §f§l" + tr("ÉVÉNEMENTS", "EVENTS"), x + 10, y + 10, 0xFFFFFFFF);
        // Event count badge
        String countBadge = String.valueOf(events.size());
        int badgeW = tr.method_1727(countBadge) + 8;
        // The badge sits 16 px to the right of the measured header text, so it follows the title
        // whichever language is used.
        int badgeX = x + tr.method_1727("§e🎉 §f§l" + tr("ÉVÉNEMENTS", "EVENTS")) + 16;
        ModernRenderer.drawRoundedRectWithBorder(c, badgeX, y + 8, badgeW, 14, 4, 0x33F59E0B, GOLD, 1);
        c.method_25300(tr, countBadge, badgeX + badgeW / 2, y + 11, GOLD);
        c.method_51433(tr, "§8" + tr("Flux chronologique", "Timeline stream"), x + 10, y + 24, 0xFF94A3B8, false);

        int tabY = y + headH + 4;
        int tabH = 20;
        int segW = w - 12;
        ModernRenderer.drawRoundedRectWithBorder(c, x + 6, tabY, segW, tabH, 6, 0xEE090E17, 0x2538BDF8, 1);
        String[] tabs = english ? new String[]{"All", "Official", "Community"} : new String[]{"Tous", "Officiel", "Communauté"};
        int tabW = segW / 3;
        for (int i = 0; i < tabs.length; i++) {
            int tx = x + 6 + i * tabW;
            boolean active = filter == i;
            boolean hover = inside(mx, my, tx, tabY, tabW, tabH);
            if (active) ModernRenderer.drawRoundedRect(c, tx + 2, tabY + 2, tabW - 4, tabH - 4, 4, 0xFF0284C7);
            int textColor = active ? 0xFFFFFFFF : (hover ? 0xFFCBD5E1 : 0xFF64748B);
            c.method_51448().method_22903();
            c.method_51448().method_22904(tx + tabW / 2.0, tabY + 6, 0.0);
            float tabScale = 0.76f;
            c.method_51448().method_22905(tabScale, tabScale, 1.0f);
            c.method_25300(tr, tabs[i], 0, 0, textColor);
            c.method_51448().method_22909();
            if (click && hover) {
                filter = i;
                targetScroll = 0;
            }
        }

        // Applies the same filter rule as eventsFor, but to the whole snapshot; the loop keeps the
        // sorted order, and the date grouping below relies on it.
        List<LeagueEvent> filtered = new ArrayList<>();
        for (LeagueEvent evt : events) {
            boolean comm = isCommunity(evt);
            if (filter == 1 && comm) continue;
            if (filter == 2 && !comm) continue;
            filtered.add(evt);
        }

        int listY = tabY + tabH + 4;
        int listH = Math.max(20, h - (listY - y) - NAV_BAR_HEIGHT - 4);
        scroll += (targetScroll - scroll) * 0.22f;
        ModernLeaguePhoneScreen.enableLocalScissor(c, x, listY, w, listH);
        int cardY = listY + 2 - Math.round(scroll);
        if (filtered.isEmpty()) {
            ModernRenderer.drawRoundedRectWithBorder(c, x + 6, cardY, w - 12, 54, 6, 0xEE0A0F1D, 0x2038BDF8, 1);
            c.method_25300(tr, "🎉", x + w / 2, cardY + 10, GOLD);
            c.method_51448().method_22903();
            c.method_51448().method_46416(x + w / 2, cardY + 28, 0.0f);
            c.method_51448().method_22905(0.85f, 0.85f, 1.0f);
            c.method_25300(tr, english ? "No events found" : "Aucun événement trouvé", 0, 0, 0xFF94A3B8);
            c.method_51448().method_22909();
        }
        LocalDate lastDate = null;
        for (LeagueEvent event : filtered) {
            Instant startInstant = start(event);
            // The date is taken in the display zone, so an event just after midnight there falls
            // under the next day even if its source clock says otherwise.
            LocalDate eventDate = startInstant != null ? startInstant.atZone(DisplayTimeZone.zone()).toLocalDate() : null;
            // Because the list is sorted, each local date starts one run of events, and it gets
            // one header; each header adds 14 px before its first card.
            if (eventDate != null && !eventDate.equals(lastDate)) {
                lastDate = eventDate;
                String dateLabel = DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", english ? Locale.US : Locale.FRANCE)
                        .format(eventDate);
                // French weekday names are lower case, so the first letter of the label is raised.
                dateLabel = dateLabel.substring(0, 1).toUpperCase(Locale.ROOT) + dateLabel.substring(1);
                c.method_51448().method_22903();
                c.method_51448().method_46416(x + 10, cardY + 2, 0.0f);
                c.method_51448().method_22905(0.8f, 0.8f, 1.0f);
                c.method_51433(tr, "§e📅 " + dateLabel, 0, 0, GOLD, false);
                c.method_51448().method_22909();
                cardY += 14;
            }
            int eventCardH = 46;
            boolean hover = inside(mx, my, x + 6, cardY, w - 12, eventCardH)
                    && inside(mx, my, x, listY, w, listH);
            boolean comm = isCommunity(event);
            int borderAccent = comm ? CYAN : GOLD;
            ModernRenderer.drawRoundedRectWithBorder(c, x + 6, cardY, w - 12, eventCardH, 6,
                    hover ? 0xF216263B : 0xF20F172A, hover ? borderAccent : 0x4038BDF8, 1);
            int statusCol = statusColor(event);
            ModernRenderer.drawRoundedRect(c, x + 6, cardY, 3, eventCardH, 2, comm ? CYAN : GOLD);
            c.method_51433(tr, (comm ? "§b● " : "§e★ ") + "§f§l" + tr.method_27523(event.getTitle(english), w - 42),
                    x + 14, cardY + 6, 0xFFFFFFFF, false);
            c.method_51433(tr, "§b🕒 " + timeRange(event), x + 14, cardY + 19, CYAN, false);
            c.method_51433(tr, "§8● " + statusLabel(event, english), x + 14, cardY + 31, statusCol, false);
            if (click && hover) { selectedEvent = event; targetScroll = 0; }
            cardY += eventCardH + 5;
        }
        ModernLeaguePhoneScreen.disableScissorSafe(c);
        // Adding the scroll back onto the final cardY gives the full content height, headers
        // included, measured from listY + 2; the limit is that height minus the visible height
        // plus a 4 px margin.
        targetScroll = Math.max(0, Math.min(targetScroll, Math.max(0, cardY + (int) scroll - listY - listH + 4)));
        renderBottomNavBar(c, tr, x, y, w, h, mx, my, click);
    }

    /**
     * Splits the bar into two halves; clicking a half switches the view and resets scroll, which
     * is kept when the view is switched back.
     */
    private void renderBottomNavBar(class_332 c, class_327 tr, int x, int y, int w, int h,
                                     double mx, double my, boolean click) {
        int navY = y + h - NAV_BAR_HEIGHT;
        ModernRenderer.drawGlassRect(c, x, navY, w, NAV_BAR_HEIGHT, 0, 0xF80B1019);
        c.method_25294(x, navY, x + w, navY + 1, 0xFF1C2D44);
        String[] icons = {"📅", "🎉"};
        String[] labels = {tr("Calendrier", "Calendar"), tr("Événements", "Events")};
        CalendarTab[] tabs = {CalendarTab.CALENDAR, CalendarTab.ALL_EVENTS};
        int tw = w / 2;
        for (int i = 0; i < 2; i++) {
            boolean active = currentTab == tabs[i];
            int tx = x + i * tw;
            boolean hov = inside(mx, my, tx, navY, tw, NAV_BAR_HEIGHT);
            if (active) {
                ModernRenderer.drawRoundedRectWithBorder(c, tx + 2, navY + 3, tw - 4, 36, 6, 0xFF14243A, CYAN, 1);
                ModernRenderer.drawRoundedRect(c, tx + tw / 2 - 8, navY + 4, 16, 2, 1, CYAN);
            } else if (hov) {
                ModernRenderer.drawRoundedRect(c, tx + 2, navY + 3, tw - 4, 36, 6, 0xFF141E34);
            }
            int iconColor = active ? 0xFFFFFFFF : (hov ? 0xFFE2E8F0 : 0xFF8896AB);
            int textColor = active ? 0xFFE0F2FE : (hov ? 0xFFCBD5E1 : 0xFF64748B);
            c.method_25300(tr, icons[i], tx + tw / 2, navY + 7, iconColor);
            c.method_51448().method_22903();
            c.method_51448().method_46416(tx + tw / 2, navY + 23, 0.0f);
            c.method_51448().method_22905(0.75f, 0.75f, 1.0f);
            String lbl = labels[i];
            // Only the events tab shows a count, and only when the snapshot is not empty.
            if (i == 1 && !events.isEmpty()) lbl += " (" + events.size() + ")";
            c.method_25300(tr, lbl, 0, 0, textColor);
            c.method_51448().method_22909();
            if (click && hov) {
                currentTab = tabs[i];
                targetScroll = 0;
            }
        }
    }

    private void renderDetail(class_332 c, class_327 tr, int x, int y, int w, int h,
                               double mx, double my, boolean click) {
        boolean english = en();
        ModernRenderer.drawBlurredBackground(c, x, y, w, 36);
        boolean back = inside(mx, my, x + 6, y + 6, 24, 24);
        button(c, tr, x + 6, y + 6, 24, 24, "←", back);
        c.method_25300(tr, "§f§l" + (english ? "EVENT DETAILS" : "DÉTAILS ÉVÉNEMENT"), x + w / 2, y + 13, 0xFFFFFFFF);
        // Going back returns before anything else is drawn or clicked this frame, so the same
        // click cannot also hit the open button.
        if (click && back) { selectedEvent = null; targetScroll = 0; return; }
        int contentY = y + 40;
        // 40 px are left at the top for the header and 40 at the bottom for the open button (26 px
        // plus a 6 px margin and a gap).
        int contentH = h - 80;
        scroll += (targetScroll - scroll) * 0.22f;
        ModernLeaguePhoneScreen.enableLocalScissor(c, x, contentY, w, contentH);
        int yy = contentY + 2 - Math.round(scroll);
        int cardW = w - 12;

        // Event card
        boolean comm = isCommunity(selectedEvent);
        int borderAccent = comm ? CYAN : GOLD;
        ModernRenderer.drawRoundedRectWithBorder(c, x + 6, yy, cardW, 68, 7, 0xF20F172A, borderAccent, 1);
        int statusCol = statusColor(selectedEvent);
        ModernRenderer.drawRoundedRect(c, x + 6, yy, 3, 68, 2, comm ? CYAN : GOLD);
        c.method_51433(tr, (comm ? "§b● " : "§e★ ") + "§f§l" + tr.method_27523(selectedEvent.getTitle(english), cardW - 28),
                x + 14, yy + 8, 0xFFFFFFFF, false);
        // The time lines here use DisplayTimeZone's own formatting of the raw start text, not the
        // HH:mm range used on the list cards.
        c.method_51433(tr, "§b🕒 " + DisplayTimeZone.formatParisWallClock(selectedEvent.getDateStart(), english),
                x + 14, yy + 24, CYAN, false);
        c.method_51433(tr, "§7" + DisplayTimeZone.labelForParisWallClock(selectedEvent.getDateStart(), english),
                x + 14, yy + 37, 0xFF94A3B8, false);
        c.method_51433(tr, "§8● " + statusLabel(selectedEvent, english), x + 14, yy + 50, statusCol, false);

        yy += 74;
        String description = selectedEvent.getDescription(english);
        // Fallback order: full description, then short description, then a fixed message, so the
        // card always has text.
        if (description.isBlank()) description = selectedEvent.getShortDesc(english);
        if (description.isBlank()) description = english ? "No detailed description available." : "Aucune description détaillée.";
        List<class_5481> lines = tr.method_1728(class_2561.method_43470(description), cardW - 20);
        // A 22 px header plus 11 px per wrapped line, never less than 42: one line gives 33, so 42
        // is used, and three lines give 55.
        int descriptionHeight = Math.max(42, 22 + lines.size() * 11);
        ModernRenderer.drawRoundedRectWithBorder(c, x + 6, yy, cardW, descriptionHeight, 6, 0xEE0A0F1D, 0x2538BDF8, 1);
        c.method_51433(tr, "§7§l" + (english ? "Description" : "Description"), x + 12, yy + 8, 0xFFCBD5E1, false);
        int ly = yy + 22;
        for (class_5481 line : lines) {
            c.method_51430(tr, line, x + 12, ly, PhoneTheme.textSecondary(), false);
            ly += 11;
        }
        ModernLeaguePhoneScreen.disableScissorSafe(c);
        // The content is the 68 px card plus its 6 px gap (74) plus the description box; 8 px of
        // margin are added past the visible height.
        targetScroll = Math.max(0, Math.min(targetScroll, Math.max(0, 74 + descriptionHeight - contentH + 8)));
        int btnH = 26;
        int btnY = y + h - btnH - 6;
        boolean open = inside(mx, my, x + 8, btnY, w - 16, btnH);
        ModernRenderer.drawRoundedRectWithBorder(c, x + 8, btnY, w - 16, btnH, 6,
                open ? PhoneTheme.accent() : 0xFF1E293B, 0x8038BDF8, 1);
        c.method_25300(tr, english ? "Open full event ↗" : "Ouvrir la fiche complète ↗", x + w / 2, btnY + 8, 0xFFFFFFFF);
        // The button opens a separate full-screen event page; selectedEvent stays set, so the
        // detail page is still current if that screen comes back here.
        if (click && open) class_310.method_1551().method_1507(new LeagueEventScreen(selectedEvent));
    }

    /** Returns ALL raw events for a given day — used for day cell highlights and dot indicators. */
    private List<LeagueEvent> rawEventsFor(LocalDate date) {
        ArrayList<LeagueEvent> result = new ArrayList<>();
        for (LeagueEvent event : events) {
            Instant instant = start(event);
            if (instant != null && instant.atZone(DisplayTimeZone.zone()).toLocalDate().equals(date))
                result.add(event);
        }
        return result;
    }

    /** Returns filtered events for the event list panel. */
    private List<LeagueEvent> eventsFor(LocalDate date) {
        ArrayList<LeagueEvent> result = new ArrayList<>();
        for (LeagueEvent event : events) {
            Instant instant = start(event);
            if (instant != null && instant.atZone(DisplayTimeZone.zone()).toLocalDate().equals(date)) {
                if (filter == 1 && isCommunity(event)) continue;
                if (filter == 2 && !isCommunity(event)) continue;
                result.add(event);
            }
        }
        return result;
    }

    /**
     * Returns null for a null event and otherwise whatever
     * DisplayTimeZone.instantFromParisWallClock returns for the raw start text; the snapshot drops
     * events for which it is null.
     */
    private static Instant start(LeagueEvent event) {
        return event == null ? null : DisplayTimeZone.instantFromParisWallClock(event.getDateStart());
    }

    /**
     * Joins the label and the tag and looks for "community" or "communaut" in any letter case, so
     * both the English and French spellings count; anything else is treated as official.
     */
    private static boolean isCommunity(LeagueEvent event) {
        String value = (event.getVifLabel() == null ? "" : event.getVifLabel())
                + " " + (event.getTag() == null ? "" : event.getTag());
        value = value.toLowerCase(Locale.ROOT);
        return value.contains("community") || value.contains("communaut");
    }

    /**
     * Status is matched in any letter case; a null or unknown status falls to the default colour.
     */
    private static int statusColor(LeagueEvent event) {
        String status = event.getStatus() == null ? "" : event.getStatus().toUpperCase(Locale.ROOT);
        return switch (status) {
            case "ONGOING" -> 0xFF22C55E;
            case "COMPLETED", "DONE" -> 0xFF94A3B8;
            case "UPCOMING", "SCHEDULED" -> CYAN;
            default -> 0xFFA855F7;
        };
    }

    /**
     * Uses the same case-insensitive matching as statusColor, so a label and its colour always
     * come from the same branch.
     */
    private static String statusLabel(LeagueEvent event, boolean english) {
        String status = event.getStatus() == null ? "" : event.getStatus().toUpperCase(Locale.ROOT);
        return switch (status) {
            case "ONGOING" -> english ? "Ongoing" : "En cours";
            case "COMPLETED", "DONE" -> english ? "Completed" : "Terminé";
            case "UPCOMING", "SCHEDULED" -> english ? "Upcoming" : "À venir";
            default -> english ? "Scheduled" : "Planifié";
        };
    }

    private static String timeRange(LeagueEvent event) {
        Instant eventStart = start(event);
        // Falls back to the raw start text when it cannot be parsed; snapshot events have always
        // parsed, so the list views never reach this line.
        if (eventStart == null) return event.getDateStart();
        String first = DateTimeFormatter.ofPattern("HH:mm")
                .withZone(DisplayTimeZone.zone()).format(eventStart);
        Instant end = DisplayTimeZone.instantFromParisWallClock(event.getDateEnd());
        // The end is optional: "18:00" without an end, "18:00 – 20:00" with one. Both are shown in
        // the display zone, without a date.
        return end == null ? first : first + " – " + DateTimeFormatter.ofPattern("HH:mm")
                .withZone(DisplayTimeZone.zone()).format(end);
    }

    private void changeMonth(int delta) {
        displayedMonth = displayedMonth.plusMonths(delta);
        // Moving months always selects the 1st of the new month, so the event list below the grid
        // follows the month change.
        selectedDay = displayedMonth.atDay(1);
        targetScroll = 0;
    }

    private static void button(class_332 c, class_327 tr, int x, int y, int w, int h, String label, boolean hover) {
        ModernRenderer.drawRoundedRectWithBorder(c, x, y, w, h, 5, hover ? 0xFF243B53 : 0xEE101928, 0x4038BDF8, 1);
        // Centres an 8 px line of text vertically inside the button.
        c.method_25300(tr, label, x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * Only the lower bound is enforced here; the next render clamps the upper bound against the
     * current view's content.
     */
    public void setScrollOffset(float value) { targetScroll = Math.max(0, value); }
    /**
     * Returns the target, not the eased offset being drawn, so the value can run ahead of what is
     * on screen.
     */
    public float getScrollOffset() { return targetScroll; }
    /**
     * Empties the snapshot and leaves the detail page.
     */
    public void dispose() { events = List.of(); selectedEvent = null; }
    /**
     * Both edges count as inside, so a rectangle covers w + 1 by h + 1 pixel positions.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
}
