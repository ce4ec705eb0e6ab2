/*
 * Shows one mastery domain's progress in a centered panel: a header, a summary strip, filter tabs,
 * a scrollable grid of activity tiles and a detail card for the tile under the cursor.
 * method_25426 sizes the panel and hands MasteryClientState.fetch two callbacks, which fill data
 * or error and clear loading. Until then the frame shows only a loading or error message. The
 * drawing and mouse code each rebuild the same layout from the panel fields. maxScroll is set
 * while drawing and read by the mouse handlers, and hover targets found during the frame pass are
 * drawn as overlays after it.
 */
package net.velneza.client.mastery;

import com.mojang.blaze3d.systems.RenderSystem;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.client.carddex.CardDexPreviewRenderer;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.network.BackendSync;
import net.velneza.npc.NpcSkinLoader;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7923;

/**
 * Keeps the parent screen so that closing goes back to it, and keeps the domain key that picks the
 * title, icon, color and fetched data.
 */
public final class MasteryScreen extends class_437 {

    /**
     * Packed color values used across the header, tiles, tabs and hover card. GREEN is also the
     * color of the live-sync status.
     */
    private static final int BG = -234222312;
    private static final int PANEL = -15656921;
    private static final int CARD = -15393232;
    private static final int MUTED = -7035976;
    private static final int SUBTITLE = -10193781;
    private static final int CYAN = -13058568;
    private static final int PURPLE = -3053825;
    private static final int GOLD = -680437;
    private static final int GREEN = -15681151;

    private final class_437 parent;
    private final String domain;
    /**
     * Null until the success callback of the fetch runs. Every data-driven part of the frame is
     * skipped while it is null.
     */
    private BackendSync.MasteryResponse data;
    /**
     * An empty string means no error. The frame shows the error view when this is non-blank or
     * when data is null.
     */
    private String error = "";
    /**
     * Starts true and is cleared by either fetch callback, or at once when the screen cannot
     * fetch.
     */
    private boolean loading = true;
    /**
     * Cleared at the start of each method_25394 pass and set by drawSummaryItem when the cursor is
     * over a summary cell.
     */
    private List<class_2561> hoveredStatTooltip = null;

    /**
     * Panel geometry, computed in method_25426 and read by both the drawing and the click-testing
     * code.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * Scroll offset in pixels of the tile grid, kept in the range 0..maxScroll.
     */
    private int scroll;
    /**
     * Recomputed on every frame pass that reaches the grid. The drag, wheel and scrollbar-press
     * handlers use the value from the last frame.
     */
    private int maxScroll;
    /**
     * Drag state: set when the scrollbar strip is pressed, cleared on any release. dragStartY and
     * dragStartScroll anchor the drag so that the offset is computed from the total mouse travel,
     * not from each step.
     */
    private boolean draggingScrollbar;
    private int dragStartY;
    private int dragStartScroll;
    /**
     * The tile under the cursor during the current frame pass. It is drawn as a detail card after
     * the frame, so it sits above the whole grid.
     */
    private BackendSync.MasteryActivityState hoveredActivity;
    /**
     * The tab currently picked. Changing it resets scroll to 0 in the click handler.
     */
    private ActivityFilter activeFilter = ActivityFilter.ALL;

    /**
     * The declaration order sets the tab order. renderFilterTabs pairs values() with a label array
     * by index, so a new constant needs a label in the same position.
     */
    public enum ActivityFilter {
        ALL,
        IN_PROGRESS,
        MAXED,
        CAP_REACHED
    }

    // Built on each call so that a language change is picked up.
    private static DateTimeFormatter resetFormat() {
        // Day and month names follow English or French according to the current language, and the
        // time is shown in DisplayTimeZone.zone().
        return DateTimeFormatter.ofPattern("EEE dd MMM · HH:mm", LanguageUtil.isEnglish() ? Locale.ENGLISH : Locale.FRANCE).withZone(DisplayTimeZone.zone());
    }

    public MasteryScreen(class_437 parent, String domain) {
        // The title text is fixed in English. The visible header is drawn separately in
        // renderFrame.
        super(class_2561.method_43470("Expertise Masteries"));
        this.parent = parent;
        // A null domain becomes an empty string, because the domain switches below would throw a
        // NullPointerException on a null String. An empty domain then takes the default name, icon
        // and color.
        this.domain = domain == null ? "" : domain;
    }

    private boolean en() {
        return LanguageUtil.isEnglish();
    }

    /**
     * Returns the first argument (French) unless the language is English.
     */
    private String tr(String fr, String english) {
        return this.en() ? english : fr;
    }

    protected void method_25426() {
        // The panel is at most 840×560, keeps an 8 px margin on each side and is never smaller
        // than 1 px. On a 600 px wide window, panelW = 584 and panelX = 8. On a 1920 px window,
        // panelW = 840 and panelX = 540.
        this.panelW = Math.max(1, Math.min(840, this.field_22789 - 16));
        this.panelH = Math.max(1, Math.min(560, this.field_22790 - 16));
        this.panelX = (this.field_22789 - this.panelW) / 2;
        this.panelY = (this.field_22790 - this.panelH) / 2;
        // With no client, no player or the "general" domain, no fetch is made and the screen shows
        // the unavailable message.
        if (this.field_22787 == null || this.field_22787.field_1724 == null || "general".equalsIgnoreCase(this.domain)) {
            this.error = this.tr("Expertise indisponible.", "Expertise unavailable.");
            this.loading = false;
            return;
        }
        // The player UUID is sent as 32 lowercase hex digits without hyphens, for example
        // "123e4567-e89b-..." becomes "123e4567e89b...".
        String uuid = this.field_22787.field_1724.method_5667().toString().replace("-", "").toLowerCase(Locale.ROOT);
        // On success the grid is reset to the top. The error callback below leaves any earlier
        // data in place but sets error, so the error view is shown.
        MasteryClientState.fetch(uuid, this.domain, response -> {
            this.data = response;
            this.loading = false;
            this.error = "";
            this.scroll = 0;
        }, message -> {
            this.loading = false;
            // A null message falls back to a generic localized loading error.
            this.error = message == null ? this.tr("Erreur de chargement.", "Loading error.") : message;
        });
    }

    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    /**
     * The order matters. The hover fields are cleared, the frame pass sets them again for whatever
     * is under the cursor, and only then are the overlays drawn, so nothing stale from a previous
     * frame shows.
     */
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        LeagueUI.scrim(ctx, this.field_22789, this.field_22790);
        this.hoveredActivity = null;
        this.hoveredStatTooltip = null;
        this.renderFrame(ctx, mouseX, mouseY);
        // The activity card takes precedence. When a tile is hovered, no summary tooltip is drawn
        // in the same frame.
        if (this.hoveredActivity != null) {
            // The card is drawn inside a pushed transform offset by 800 on its third axis and
            // popped afterwards, with flush calls before and after. This lifts it above the tiles
            // and their item icons without affecting later drawing.
            ctx.method_51452();
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0.0f, 0.0f, 800.0f);
            this.renderHoverDetails(ctx, this.hoveredActivity, mouseX, mouseY);
            ctx.method_51452();
            ctx.method_51448().method_22909();
        } else if (this.hoveredStatTooltip != null && !this.hoveredStatTooltip.isEmpty()) {
            ctx.method_51434(this.field_22793, this.hoveredStatTooltip, mouseX, mouseY);
        }
    }

    /**
     * Always draws the panel chrome (shadow, header, icon, title, intro, sync status, hub and
     * close buttons). It then stops at the loading or error message, or goes on to the summary
     * strip, filter tabs and clipped tile grid with its scrollbar.
     */
    private void renderFrame(class_332 ctx, int mouseX, int mouseY) {
        // A darker copy offset 3 px right and 4 px down gives the panel a drop shadow.
        ModernRenderer.drawRoundedRect(ctx, this.panelX + 3, this.panelY + 4, this.panelW, this.panelH, 14, Integer.MIN_VALUE);
        ModernRenderer.drawRoundedRectWithBorder(ctx, this.panelX, this.panelY, this.panelW, this.panelH, 12, -234485486, 1345895928, 1);
        
        int headerH = 46;
        ModernRenderer.drawVerticalGradient(ctx, this.panelX + 1, this.panelY + 1, this.panelW - 2, headerH, 11, -15458506, -15854042);
        ModernRenderer.drawGlassRect(ctx, this.panelX + 1, this.panelY + 1, this.panelW - 2, headerH, 11, 369098751);
        // A 1 px divider in the domain color runs along the bottom of the header, inset 16 px on
        // each side.
        ctx.method_25294(this.panelX + 16, this.panelY + headerH, this.panelX + this.panelW - 16, this.panelY + headerH + 1, this.domainColor());

        int iconBoxX = this.panelX + 16;
        int iconBoxY = this.panelY + 10;
        ModernRenderer.drawRoundedRectWithBorder(ctx, iconBoxX, iconBoxY, 26, 26, 6, -15788246, this.domainColor(), 1);
        this.drawItem(ctx, this.domainIcon(), iconBoxX + 5, iconBoxY + 5);
        
        ctx.method_25303(this.field_22793, "\u2726 " + this.domainName().toUpperCase(Locale.ROOT), this.panelX + 48, this.panelY + 12, -1);
        
        // The hub button is its label width plus 22, clamped to 86..130. A 70 px label gives 92.
        // method_25402 repeats this formula to hit-test the button, so both must change together.
        int navBtnW = Math.min(130, Math.max(86, this.field_22793.method_1727(this.tr("Hub Maîtrises", "Masteries Hub")) + 22));
        // The 38 px from the right edge leaves room for the 24 px close button, which starts 32 px
        // from the right edge, with a 6 px gap.
        int navBtnX = this.panelX + this.panelW - navBtnW - 38;
        // The intro comes from the backend's localized mastery description. If it is missing or
        // blank, a breadcrumb ending in the domain name is shown instead.
        String masteryIntro = this.data != null && this.data.domain_meta != null ? (this.en() ? this.data.domain_meta.mastery_description_en : this.data.domain_meta.mastery_description_fr) : "";
        if (masteryIntro == null || masteryIntro.isBlank()) {
            masteryIntro = this.tr("Profil > Expertises > ", "Profile > Expertises > ") + this.domainName();
        }
        // The intro scrolls within the space between the title column and the hub button, minus 12
        // px, and never narrower than 80 px.
        int introMaxW = Math.max(80, navBtnX - (this.panelX + 48) - 12);
        ModernRenderer.drawScrollingText(ctx, this.field_22793, masteryIntro, this.panelX + 48, this.panelY + 26, introMaxW, this.domainColor(), false);
        
        // The status shows whether SessionManager allows progression. It is only drawn on panels
        // wider than 680 px, and only when its left edge stays more than 300 px from the panel's
        // left edge, so it cannot run into the title.
        String syncStatus = SessionManager.isProgressionAllowed() ? this.tr("● SYNCHRO ACTIVE", "● LIVE SYNC") : this.tr("● LECTURE SEULE", "● READ ONLY");
        int syncColor = SessionManager.isProgressionAllowed() ? GREEN : -1096636;
        if (this.panelW > 680) {
            int statusX = navBtnX - this.field_22793.method_1727(syncStatus) - 14;
            if (statusX > this.panelX + 300) {
                ctx.method_51433(this.field_22793, syncStatus, statusX, this.panelY + 18, syncColor, false);
            }
        }

        // This hover rectangle matches the one method_25402 uses for the hub click.
        boolean hubHover = this.inside(mouseX, mouseY, navBtnX, this.panelY + 11, navBtnW, 24);
        ModernRenderer.drawRoundedRectWithBorder(ctx, navBtnX, this.panelY + 11, navBtnW, 24, 6, hubHover ? 1077460472 : 354036032, hubHover ? CYAN : 1077460472, 1);
        ctx.method_25300(this.field_22793, "\u2190 " + this.tr("Hub Maîtrises", "Masteries Hub"), navBtnX + navBtnW / 2, this.panelY + 18, hubHover ? -1 : MUTED);

        boolean closeHover = this.inside(mouseX, mouseY, this.panelX + this.panelW - 32, this.panelY + 11, 24, 24);
        ModernRenderer.drawGlassRect(ctx, this.panelX + this.panelW - 32, this.panelY + 11, 24, 24, 6, closeHover ? 1089422404 : 369098751);
        ctx.method_25300(this.field_22793, "×", this.panelX + this.panelW - 20, this.panelY + 18, closeHover ? -38037 : MUTED);

        // A short centered bar 5 px above the bottom edge, panelW/10 wide clamped to 28..60. An
        // 840 panel gives 60, and a 400 panel gives 40.
        int homeW = Math.min(60, Math.max(28, this.panelW / 10));
        ModernRenderer.drawRoundedRect(ctx, this.panelX + (this.panelW - homeW) / 2, this.panelY + this.panelH - 5, homeW, 2, 1, 1614331384);

        // Nothing data-driven is drawn while loading, so maxScroll keeps its last value, which
        // starts at 0.
        if (this.loading) {
            ctx.method_25300(this.field_22793, this.tr("Chargement des Maîtrises…", "Loading Masteries…"), this.panelX + this.panelW / 2, this.panelY + this.panelH / 2, MUTED);
            return;
        }
        // The error text gets the "§c" formatting prefix. A success callback that delivers null
        // data also lands here, with an empty message.
        if (!this.error.isBlank() || this.data == null) {
            ctx.method_25300(this.field_22793, "§c" + this.error, this.panelX + this.panelW / 2, this.panelY + this.panelH / 2, -38037);
            return;
        }
        
        // The summary strip starts 54 px below the panel top. The click and drag handlers
        // recompute summaryY, filterY and contentY with the same offsets, so any change here must
        // be made there too.
        int summaryY = this.panelY + 54;
        int summaryH = this.summaryHeight();
        this.renderDomainSummaryStrip(ctx, this.panelX + 14, summaryY, this.panelW - 28, summaryH, mouseX, mouseY);
        
        int filterY = summaryY + summaryH + 8;
        this.renderFilterTabs(ctx, this.panelX + 14, filterY, this.panelW - 28, mouseX, mouseY);
        
        int contentX = this.panelX + 14;
        // The grid starts 28 px below the tabs: 20 px for the tab row and an 8 px gap.
        int contentY = filterY + 28;
        // The content area is 22 px shy of the right edge, against 14 px on the left. The spare
        // width holds the 4 px scrollbar drawn 6 px right of the content.
        int contentW = this.panelW - 36;
        int contentH = this.panelY + this.panelH - 14 - contentY;

        int tileW = 62;
        int tileH = 62;
        int gap = 8;
        // The number of columns that fit, counting a trailing gap, clamped to 3..10. With contentW
        // 804, (804+8)/70 = 11, which caps to 10. With contentW 400, 408/70 = 5.
        int columns = Math.max(3, Math.min(10, (contentW + gap) / (tileW + gap)));
        int gridW = columns * tileW + Math.max(0, columns - 1) * gap;
        // The grid is centered in the content area. With 5 columns, gridW = 5·62 + 4·8 = 342, so
        // gridX is offset by (400−342)/2 = 29. When the 3-column minimum is wider than the area,
        // the offset stays 0.
        int gridX = contentX + Math.max(0, (contentW - gridW) / 2);
        
        List<BackendSync.MasteryActivityState> filteredActivities = this.getFilteredActivities();
        // Rows use ceiling division. For example, 23 activities in 10 columns need 3 rows, so
        // fullH = 3·62 + 2·8 = 202 and maxScroll = max(0, 202 − contentH).
        int rows = (filteredActivities.size() + columns - 1) / columns;
        int fullH = rows * tileH + Math.max(0, rows - 1) * gap;
        this.maxScroll = Math.max(0, fullH - contentH);
        // Clamped again on every frame, because a new filter, a resize or new data can shrink
        // maxScroll below the current offset.
        this.scroll = class_3532.method_15340(this.scroll, 0, this.maxScroll);

        // Tiles that are partly scrolled out are clipped to the content area. The clip must be
        // closed again before the scrollbar and overlays are drawn.
        ctx.method_44379(contentX, contentY, contentX + contentW, contentY + contentH);
        if (filteredActivities.isEmpty()) {
            ctx.method_25300(this.field_22793, this.tr("Aucune activité dans cette catégorie.", "No activities in this category."), contentX + contentW / 2, contentY + contentH / 2, MUTED);
        } else {
            for (int i = 0; i < filteredActivities.size(); ++i) {
                int row = i / columns;
                int col = i % columns;
                int x = gridX + col * (tileW + gap);
                int y = contentY + row * (tileH + gap) - this.scroll;
                // Skip tiles scrolled fully out of the visible area
                if (y + tileH < contentY || y > contentY + contentH) continue;
                // A tile only reacts when the cursor is also inside the content area, so the
                // clipped, invisible part of a half-scrolled tile cannot trigger the detail card.
                boolean canHover = this.inside(mouseX, mouseY, contentX, contentY, contentW, contentH);
                this.renderActivityTile(ctx, filteredActivities.get(i), x, y, tileW, tileH, canHover && this.inside(mouseX, mouseY, x, y, tileW, tileH));
            }
        }
        ctx.method_44380();
        // The scrollbar is drawn only when scrolling is possible. This also keeps renderScrollbar
        // from dividing by a zero maxScroll.
        if (this.maxScroll > 0) {
            this.renderScrollbar(ctx, contentX + contentW + 6, contentY, contentH);
        }
    }

    /**
     * Draws four cells (mastered, points, yield, next reset) into a framed strip. Wide strips put
     * them in one row of four; narrower ones use a 2×2 grid with shorter titles.
     */
    private void renderDomainSummaryStrip(class_332 ctx, int x, int y, int w, int h, int mouseX, int mouseY) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, PANEL, -14207405, 1);
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 8, 285212671);
        
        // A missing summary is replaced with a freshly built MasterySummary, so the fields below
        // can be read without null checks.
        BackendSync.MasterySummary summary = this.data.summary != null ? this.data.summary : new BackendSync.MasterySummary();
        // The mastered share is rounded to whole percent and is 0 when there are no activities.
        // For example, 7 of 23 gives 30.4, which rounds to 30.
        int percent = summary.activities > 0 ? (int)Math.round((double)summary.mastered * 100.0 / (double)summary.activities) : 0;
        
        // The threshold is tested on the strip width (panelW − 28). summaryHeight tests panelW
        // itself against the same 650.
        if (w >= 650) {
            int colW = w / 4;
            this.drawSummaryItem(ctx, x + 12, y + 8, colW - 16, h - 16, "★ " + this.tr("Activités Maîtrisées", "Mastered Activities"), summary.mastered + " / " + summary.activities + " (" + percent + "%)", -1, this.tooltipMasteredDomain(), mouseX, mouseY);
            this.drawSummaryItem(ctx, x + colW + 6, y + 8, colW - 16, h - 16, "🏆 " + this.tr("Points de Maîtrise", "Mastery Points"), summary.total_mastery_points + " PM", this.domainColor(), this.tooltipPointsDomain(), mouseX, mouseY);
            // The yield value turns gold once used reaches a positive cap. A cap of 0 never counts
            // as full.
            this.drawSummaryItem(ctx, x + colW * 2 + 6, y + 8, colW - 16, h - 16, "⚡ " + this.tr("Rendement Quotidien", "Daily Yield"), this.summaryUsed(summary) + " / " + this.summaryCap(summary) + " PM", this.summaryUsed(summary) >= this.summaryCap(summary) && this.summaryCap(summary) > 0 ? GOLD : -3418655, this.tooltipDailyYieldDomain(), mouseX, mouseY);
            this.drawSummaryItem(ctx, x + colW * 3 + 6, y + 8, colW - 16, h - 16, "⏳ " + this.tr("Prochain Reset", "Next Reset"), this.resetText(this.data.next_reset_at_ms), -3418655, this.tooltipResetDomain(), mouseX, mouseY);
        } else {
            int colW = w / 2;
            // Each of the two rows gets half of the height left after 12 px of padding. The second
            // row is placed at a fixed 32 px below the strip top.
            int rowH = (h - 12) / 2;
            this.drawSummaryItem(ctx, x + 12, y + 6, colW - 16, rowH, "★ " + this.tr("Maîtrisées", "Mastered"), summary.mastered + " / " + summary.activities + " (" + percent + "%)", -1, this.tooltipMasteredDomain(), mouseX, mouseY);
            this.drawSummaryItem(ctx, x + colW + 6, y + 6, colW - 16, rowH, "🏆 " + this.tr("Points", "Points"), summary.total_mastery_points + " PM", this.domainColor(), this.tooltipPointsDomain(), mouseX, mouseY);

            // The narrow layout drops the " PM" suffix from the yield value to save width.
            this.drawSummaryItem(ctx, x + 12, y + 32, colW - 16, rowH, "⚡ " + this.tr("Rendement Jour", "Daily Yield"), this.summaryUsed(summary) + " / " + this.summaryCap(summary), this.summaryUsed(summary) >= this.summaryCap(summary) && this.summaryCap(summary) > 0 ? GOLD : -3418655, this.tooltipDailyYieldDomain(), mouseX, mouseY);
            this.drawSummaryItem(ctx, x + colW + 6, y + 32, colW - 16, rowH, "⏳ " + this.tr("Reset", "Reset"), this.resetText(this.data.next_reset_at_ms), -3418655, this.tooltipResetDomain(), mouseX, mouseY);
        }
    }

    /**
     * Draws a title with a small "i" badge 5 px after it and a value 13 px below. Hovering the
     * badge or anywhere in the cell brightens the title and sets that cell's tooltip lines for
     * method_25394 to draw.
     */
    private void drawSummaryItem(class_332 ctx, int x, int y, int itemW, int itemH, String title, String value, int valueColor, List<class_2561> tooltip, int mouseX, int mouseY) {
        int titleW = this.field_22793.method_1727(title);
        int iconX = x + titleW + 5;
        int iconY = y - 1;
        int iconW = 11;
        int iconH = 11;
        
        // The badge hit area is padded 2 px on each side and 1 px above and below, slightly larger
        // than the badge itself.
        boolean iconHover = this.inside(mouseX, mouseY, iconX - 2, iconY - 1, iconW + 4, iconH + 2);
        boolean boxHover = this.inside(mouseX, mouseY, x, y, itemW, itemH);
        
        // Cells are visited in drawing order, so if hit areas overlap, the last one under the
        // cursor supplies the tooltip.
        if (iconHover || boxHover) {
            this.hoveredStatTooltip = tooltip;
        }

        int titleColor = iconHover || boxHover ? -1 : MUTED;
        ctx.method_51433(this.field_22793, title, x, y, titleColor, false);
        
        ModernRenderer.drawRoundedRectWithBorder(ctx, iconX, iconY, iconW, iconH, 5, iconHover ? 1077460472 : 621745962, iconHover ? CYAN : 1614331384, 1);
        ctx.method_25300(this.field_22793, "i", iconX + 6, iconY + 2, iconHover ? -1 : CYAN);

        ctx.method_25303(this.field_22793, value, x, y + 13, valueColor);
    }

    /**
     * Tooltip lines are rebuilt for each call, which happens for every summary cell on every
     * frame. They use § formatting codes, and the empty line acts as a spacer.
     */
    private List<class_2561> tooltipMasteredDomain() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§e★ " + this.tr("Activités Maîtrisées (" + this.domainName() + ")", "Mastered Activities (" + this.domainName() + ")")));
        lines.add(class_2561.method_43470("§7" + this.tr("Proportion d'activités de cette branche ayant atteint le Rang Suprême (★).", "Proportion of activities in this domain that reached Grandmaster rank (★).")));
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470("§f• §e" + this.tr("Rang 10 (★) :", "Rank 10 (★):") + " §7" + this.tr("L'activité a atteint son niveau de complétion maximal.", "Activity has reached maximum completion tier.")));
        lines.add(class_2561.method_43470("§f• §a" + this.tr("Avantages :", "Perks:") + " §7" + this.tr("Augmente vos plafonds de rendement et octroie des succès.", "Increases yield caps and grants achievements.")));
        lines.add(class_2561.method_43470("§f• §b" + this.tr("Sauvegarde :", "Save:") + " §7" + this.tr("Les étoiles obtenues sont permanentes et ne disparaissent jamais.", "Earned stars are permanent and never disappear.")));
        return lines;
    }

    private List<class_2561> tooltipPointsDomain() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§b🏆 " + this.tr("Points de Maîtrise (" + this.domainName() + ")", "Mastery Points (" + this.domainName() + ")")));
        lines.add(class_2561.method_43470("§7" + this.tr("Score de compétence accumulé exclusivement dans la branche " + this.domainName() + ".", "Skill score earned exclusively in the " + this.domainName() + " branch.")));
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470("§f• §a" + this.tr("Comment en gagner :", "How to earn:") + " §7" + this.tr("Accomplissez les activités listées dans la grille ci-dessous.", "Complete activities displayed in the grid below.")));
        lines.add(class_2561.method_43470("§f• §6" + this.tr("Utilité :", "Utility:") + " §7" + this.tr("Augmente votre rang global et débloque les avantages de la maîtrise.", "Increases your global rank and unlocks mastery perks.")));
        lines.add(class_2561.method_43470("§f• §b" + this.tr("Persistant :", "Persistent:") + " §7" + this.tr("Tous vos PM restent acquis à vie sur votre compte.", "All your MP remain acquired for life on your account.")));
        return lines;
    }

    /**
     * The daily yield tooltip. Its wording does not change with catalog_version, although the
     * numbers it explains can come from weekly fields.
     */
    private List<class_2561> tooltipDailyYieldDomain() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§6⚡ " + this.tr("Rendement Quotidien (" + this.domainName() + ")", "Daily Yield (" + this.domainName() + ")")));
        lines.add(class_2561.method_43470("§7" + this.tr("Jauge de PM journaliers disponibles pour cette maîtrise.", "Daily MP gauge available for this mastery branch.")));
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470("§f• §6" + this.tr("Fonctionnement :", "How it works:") + " §7" + this.tr("Chaque activité rapporte des PM jusqu'à saturation de la jauge.", "Each activity grants MP until the gauge is saturated.")));
        lines.add(class_2561.method_43470("§f• §e" + this.tr("À savoir :", "To know:") + " §7" + this.tr("Même à 100%, vos actions continuent d'accorder de l'XP de niveau et les butins habituels hors maîtrises !", "Even at 100%, your actions still grant leveling XP and normal non-mastery loot!")));
        lines.add(class_2561.method_43470("§f• §a" + this.tr("Plafond accru :", "Higher cap:") + " §7" + this.tr("Montez le niveau de vos activités pour augmenter ce plafond.", "Level up your activities to raise this daily cap.")));
        return lines;
    }

    /**
     * The reset time in this tooltip is fixed text and does not depend on next_reset_at_ms, which
     * only drives the value shown in the cell.
     */
    private List<class_2561> tooltipResetDomain() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§d⏳ " + this.tr("Heure du Prochain Reset", "Next Reset Time")));
        lines.add(class_2561.method_43470("§7" + this.tr("Moment où la jauge de rendement quotidien sera réinitialisée.", "Time when the daily yield gauge will be refreshed.")));
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470("§f• §d" + this.tr("Cycle :", "Cycle:") + " §7" + this.tr("Remise à zéro quotidienne à 04:00 (Heure de Paris).", "Daily reset at 04:00 (Paris Time).")));
        lines.add(class_2561.method_43470("§f• §a" + this.tr("Garantie :", "Guarantee:") + " §7" + this.tr("Aucune perte de vos PM, niveaux, ou étoiles débloquées.", "No loss of your MP, levels, or unlocked stars.")));
        lines.add(class_2561.method_43470("§f• §e" + this.tr("Effet :", "Effect:") + " §7" + this.tr("Vous pourrez à nouveau engranger des PM jusqu'au nouveau plafond.", "You can farm MP up to your cap once again.")));
        return lines;
    }

    /**
     * Draws one tab per ActivityFilter. labels is indexed by the enum ordinal, and the active tab
     * gets the domain color as its border.
     */
    private void renderFilterTabs(class_332 ctx, int x, int y, int w, int mouseX, int mouseY) {
        ActivityFilter[] filters = ActivityFilter.values();
        String[] labels = {
            this.tr("Toutes", "All"),
            this.tr("En cours", "In Progress"),
            this.tr("Maxées ★", "Maxed ★"),
            this.tr("Plafond Atteint !", "Cap Reached !")
        };
        // Four tabs with 6 px gaps, each at most 125 px wide. A strip width of 812 gives
        // (812−18)/4 = 198, capped to 125. A width of 400 gives 95. method_25402 uses the same
        // formula with panelW − 28.
        int tabW = Math.min(125, (w - (filters.length - 1) * 6) / filters.length);
        for (int i = 0; i < filters.length; i++) {
            int tx = x + i * (tabW + 6);
            boolean active = this.activeFilter == filters[i];
            boolean hover = this.inside(mouseX, mouseY, tx, y, tabW, 20);
            
            int tabBg = active ? -14800581 : (hover ? 807283003 : 353441831);
            int tabBorder = active ? this.domainColor() : (hover ? -2143765000 : 808073558);
            ModernRenderer.drawRoundedRectWithBorder(ctx, tx, y, tabW, 20, 5, tabBg, tabBorder, 1);
            int textColor = active ? -1 : (hover ? -2760722 : MUTED);
            ctx.method_25300(this.field_22793, labels[i], tx + tabW / 2, y + 6, textColor);
        }
    }

    /**
     * Returns a new list on each call, in backend order, with null entries dropped. With no data
     * or no activity array it returns an empty immutable list.
     */
    private List<BackendSync.MasteryActivityState> getFilteredActivities() {
        if (this.data == null || this.data.activities == null) {
            return List.of();
        }
        List<BackendSync.MasteryActivityState> list = new ArrayList<>();
        for (BackendSync.MasteryActivityState activity : this.data.activities) {
            if (activity == null) continue;
            switch (this.activeFilter) {
                case IN_PROGRESS: {
                    // Level 10 is the maximum tier everywhere in this screen (badge star, tier
                    // title, purple bar). Below it an activity counts as in progress.
                    if (activity.level < 10) {
                        list.add(activity);
                    }
                    break;
                }
                case MAXED: {
                    if (activity.level >= 10) {
                        list.add(activity);
                    }
                    break;
                }
                case CAP_REACHED: {
                    int used = this.activityUsed(activity);
                    int cap = this.activityCap(activity);
                    // An activity counts as capped by the backend flag, or by used ≥ cap when the
                    // cap is positive. For example, used 40 with cap 40 is included. A zero cap
                    // only qualifies through the flag.
                    if (activity.cap_reached || cap > 0 && used >= cap) {
                        list.add(activity);
                    }
                    break;
                }
                default: {
                    list.add(activity);
                }
            }
        }
        return list;
    }

    /**
     * Records itself as hoveredActivity when hovered, then draws the frame, visual, level badge,
     * optional cap mark and mastery bar.
     */
    private void renderActivityTile(class_332 ctx, BackendSync.MasteryActivityState activity, int x, int y, int w, int h, boolean hover) {
        if (hover) {
            this.hoveredActivity = activity;
        }
        boolean maxed = activity.level >= 10;
        
        // The border color precedence is cap reached, then maxed, then hover, then the default.
        int borderColor = activity.cap_reached ? GOLD : (maxed ? PURPLE : (hover ? this.domainColor() : -14207409));
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, hover ? -14931905 : CARD, borderColor, 1);
        if (hover) {
            // The glass overlay keeps the domain color's lower 24 bits and replaces its top byte
            // with 0x1a.
            ModernRenderer.drawGlassRect(ctx, x, y, w, h, 8, 0x1a000000 | (this.domainColor() & 0x00FFFFFF));
        }
        
        // The 26 px visual is centered horizontally and placed 10 px below the tile top.
        this.drawActivityVisual(ctx, activity, x + (w - 26) / 2, y + 10, 26);
        
        int badgeColor = this.tierColor(activity.level);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + w - 17, y + 3, 14, 13, 3, -435218646, badgeColor, 1);
        // Maxed tiles show a star. Other tiles show the level, with 0 or negative levels shown as
        // 1.
        String levelStr = maxed ? "★" : String.valueOf(Math.max(1, activity.level));
        ctx.method_25300(this.field_22793, levelStr, x + w - 10, y + 6, badgeColor);

        if (activity.cap_reached) {
            ModernRenderer.drawRoundedRect(ctx, x + 3, y + 3, 11, 11, 3, -789209589);
            ctx.method_25300(this.field_22793, "!", x + 8, y + 5, -16777216);
        }

        int barX = x + 6;
        int barY = y + h - 8;
        int barW = w - 12;
        ctx.method_25294(barX, barY, barX + barW, barY + 3, -14800581);
        // Fill = round(barW × clamp(percent/100, 0, 1)). On a 62 px tile barW is 50, so 37.5%
        // gives 18.75, which rounds to 19 px. Values outside 0..100 are clamped.
        int fill = (int)Math.round((double)barW * class_3532.method_15350(activity.mastery_percent / 100.0, 0.0, 1.0));
        ctx.method_25294(barX, barY, barX + fill, barY + 3, maxed ? PURPLE : this.domainColor());
    }

    private int tierColor(int level) {
        // Same level thresholds as tierTitle: 10, 7 and 4.
        if (level >= 10) return -3053825;
        if (level >= 7) return -680437;
        if (level >= 4) return -3418655;
        return -3309774;
    }

    private String tierTitle(int level) {
        // Any level of 10 or more is titled "10", whatever the actual number.
        if (level >= 10) return this.tr("Niveau 10 · Maître Suprême", "Level 10 · Grandmaster");
        if (level >= 7) return this.tr("Niveau " + level + " · Expert", "Level " + level + " · Expert");
        if (level >= 4) return this.tr("Niveau " + level + " · Intermédiaire", "Level " + level + " · Adept");
        return this.tr("Niveau " + level + " · Apprenti", "Level " + level + " · Apprentice");
    }

    /**
     * Draws nothing when the id is null, empty, unparsable or not in the registry. Any exception
     * is caught and ignored, so a bad icon id only leaves the icon out.
     */
    private void drawItem(class_332 ctx, String rawId, int x, int y) {
        try {
            class_2960 id = class_2960.method_12829(rawId == null ? "" : rawId);
            if (id == null || !class_7923.field_41178.method_10250(id)) {
                return;
            }
            class_1799 stack = new class_1799((class_1935)class_7923.field_41178.method_10223(id));
            ctx.method_51427(stack, x, y);
        }
        catch (Exception exception) {}
    }

    private void drawItemScaled(class_332 ctx, String rawId, int x, int y, float scale) {
        ctx.method_51448().method_22903();
        // Translating before scaling keeps the top-left corner at (x, y) while the 16 px item
        // grows. With size 26, the scale is 1.625.
        ctx.method_51448().method_46416((float)x, (float)y, 0.0f);
        ctx.method_51448().method_22905(scale, scale, 1.0f);
        this.drawItem(ctx, rawId, 0, 0);
        ctx.method_51448().method_22909();
    }

    /**
     * Tries each visual in turn and stops at the first that draws: an NPC head, a catalog texture,
     * a card preview through CardDexPreviewRenderer.draw, and finally an item. The item is the
     * visual's item_id or, failing that, the activity's icon_item.
     */
    private void drawActivityVisual(class_332 ctx, BackendSync.MasteryActivityState activity, int x, int y, int size) {
        BackendSync.MasteryVisualState v = activity.visual;
        if (v != null && "npc_head".equals(v.type) && this.drawNpcHead(ctx, v.skin_url, x, y, size)) {
            return;
        }
        if (v != null && "texture".equals(v.type) && this.drawCatalogTexture(ctx, v.texture_id, v.tint_color, x, y, size)) {
            return;
        }
        BackendSync.MasteryVisualCard card = this.selectedVisualCard(v);
        boolean rendered = card != null && CardDexPreviewRenderer.draw(ctx, card.icon, card.rarity, card.grade, x, y, size);
        if (!rendered) {
            // The scale never goes below 1. A 26 px tile gives 1.625, and the 24 px detail card
            // gives 1.5.
            float scale = Math.max(1.0f, (float)size / 16.0f);
            this.drawItemScaled(ctx, v != null && v.item_id != null ? v.item_id : activity.icon_item, x, y, scale);
        }
        // The star is only added to card previews. v is non-null here, because rendered needs a
        // card, and a card needs v.
        if (rendered && v.show_star) {
            this.drawGoldStar(ctx, x + size - 8, y + 1);
        }
    }

    private boolean drawCatalogTexture(class_332 ctx, String rawId, int tint, int x, int y, int size) {
        class_2960 texture = class_2960.method_12829(rawId == null ? "" : rawId);
        // Only textures in the velneza namespace under textures/pokekart/ are drawn. Anything
        // else returns false so the next visual is tried.
        if (texture == null || !"velneza".equals(texture.method_12836()) || !texture.method_12832().startsWith("textures/pokekart/")) {
            return false;
        }
        // A positive tint is split into its three 8-bit channels, for example 0x336699 gives 0.2,
        // 0.4 and 0.6. A tint of 0 or below, including any value with the top bit set, leaves the
        // texture white.
        float red = tint > 0 ? (float)(tint >> 16 & 255) / 255.0f : 1.0f;
        float green = tint > 0 ? (float)(tint >> 8 & 255) / 255.0f : 1.0f;
        float blue = tint > 0 ? (float)(tint & 255) / 255.0f : 1.0f;
        try {
            ctx.method_51422(red, green, blue, 1.0f);
            // Draws the whole texture, treated as a size×size sheet, stretched to the given box.
            ctx.method_25293(texture, x, y, size, size, 0.0f, 0.0f, size, size, size, size);
            return true;
        }
        catch (Throwable ignored) {
            return false;
        }
        finally {
            // Resets the shader color even after an early return or a caught error, so later
            // drawing is not tinted.
            ctx.method_51422(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    private boolean drawNpcHead(class_332 ctx, String skinUrl, int x, int y, int size) {
        if (skinUrl == null || skinUrl.isBlank()) {
            return false;
        }
        try {
            // A null from NpcSkinLoader means no skin texture is available, and the next visual in
            // the chain is tried.
            class_2960 texture = NpcSkinLoader.getOrDefault(skinUrl, null);
            if (texture == null) {
                return false;
            }
            // Draws the 8×8 face region of a standard 64×64 skin sheet, then the hat layer over
            // it, both scaled to size.
            ctx.method_25293(texture, x, y, size, size, 8.0f, 8.0f, 8, 8, 64, 64);
            ctx.method_25293(texture, x, y, size, size, 40.0f, 8.0f, 8, 8, 64, 64);
            return true;
        }
        catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null when there is no card. Otherwise it picks the first card, or cycles through
     * them for a card_rotation visual with more than one card.
     */
    private BackendSync.MasteryVisualCard selectedVisualCard(BackendSync.MasteryVisualState v) {
        if (v == null || v.cards == null || v.cards.length == 0) {
            return null;
        }
        if ("card_rotation".equals(v.type) && v.cards.length != 1) {
            long interval = Math.max(250L, v.rotate_ms);
            // Each card shows for at least 250 ms. With rotate_ms 1000 and 3 cards, at 17 000 ms
            // the index is 17 mod 3 = 2. floorMod keeps the index non-negative.
            int index = Math.floorMod(System.currentTimeMillis() / interval, v.cards.length);
            return v.cards[index];
        }
        return v.cards[0];
    }

    private void drawGoldStar(class_332 ctx, int x, int y) {
        ctx.method_51448().method_22903();
        // The star is drawn in a pushed transform offset 400 on its third axis, with the depth
        // test off, so it stays on top of the card preview. The finally block turns the depth test
        // back on and pops the transform even if drawing throws.
        ctx.method_51448().method_46416(0.0f, 0.0f, 400.0f);
        RenderSystem.disableDepthTest();
        try {
            ctx.method_25294(x - 2, y - 2, x + 10, y + 10, -804779504);
            ctx.method_25303(this.field_22793, "★", x, y, -10432);
        } finally {
            RenderSystem.enableDepthTest();
            ctx.method_51448().method_22909();
        }
    }

    private void renderScrollbar(class_332 ctx, int x, int y, int h) {
        ctx.method_25294(x, y, x + 4, y + h, -14735049);
        // The thumb height is h² / (h + maxScroll), at least 24 px. With h 300 and maxScroll 200
        // it is 180, and scroll 100 puts it (300−180)·100/200 = 60 px down. Callers guarantee that
        // maxScroll > 0.
        int thumbH = Math.max(24, (int)Math.round((double)h * (double)h / (double)(h + this.maxScroll)));
        int thumbY = y + (int)Math.round((double)(h - thumbH) * (double)this.scroll / (double)this.maxScroll);
        ctx.method_25294(x, thumbY, x + 4, thumbY + thumbH, this.draggingScrollbar ? -1 : this.domainColor());
    }

    /**
     * Lays out the detail card near the cursor: header with visual, name and tier; mastery bar and
     * points; gains line; yield bar and status; an optional coin balance; next-level text; then
     * the wrapped objective and info note.
     */
    private void renderHoverDetails(class_332 ctx, BackendSync.MasteryActivityState activity, int mouseX, int mouseY) {
        int w = Math.min(310, this.field_22789 - 20);
        int barW = w - 24;
        // The card height is 112 plus 10 px for each wrapped line of the two texts drawn at the
        // end, plus 14 for the coin activity. Two objective lines and one info line give 142. It
        // must be kept in step with the rows drawn below.
        int calculatedH = 112 + (this.field_22793.method_1728(class_2561.method_43470("✓ " + this.tr("Objectif : ", "Objective: ") + this.objectiveText(activity)), barW).size() + this.field_22793.method_1728(class_2561.method_43470("ℹ " + this.tr("Au plafond, les quêtes éphémères et gains normaux continuent.", "At the cap, ephemeral quests and normal rewards continue.")), barW).size()) * (9 + 1) + ("collect_pokedollar_coins".equals(activity.key) ? 14 : 0);
        int h = Math.min(calculatedH, this.field_22790 - 20);
        // The card opens 14 px right of the cursor, flips to the left if it would pass within 8 px
        // of the right edge, and is then clamped to stay 8 px inside the screen.
        int x = mouseX + 14;
        if (x + w > this.field_22789 - 8) {
            x = mouseX - w - 14;
        }
        x = class_3532.method_15340(x, 8, Math.max(8, this.field_22789 - w - 8));
        int y = class_3532.method_15340(mouseY - 20, 8, Math.max(8, this.field_22790 - h - 8));
        
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, -133294298, this.domainColor(), 1);
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 8, 536870912);
        
        this.drawActivityVisual(ctx, activity, x + 12, y + 9, 24);
        // Falls back to the raw key when the localized name is missing.
        String name = this.en() ? activity.name_en : activity.name_fr;
        ctx.method_25303(this.field_22793, name == null ? activity.key : name, x + 40, y + 9, -1);
        ctx.method_51433(this.field_22793, this.tierTitle(activity.level), x + 40, y + 21, this.tierColor(activity.level), false);
        
        int barX = x + 12;
        int barY = y + 36;
        ctx.method_25294(barX, barY, barX + barW, barY + 4, -14800581);
        int pmFill = (int)Math.round((double)barW * class_3532.method_15350(activity.mastery_percent / 100.0, 0.0, 1.0));
        ctx.method_25294(barX, barY, barX + pmFill, barY + 4, activity.level >= 10 ? PURPLE : this.domainColor());
        // Maxed activities show only their points. Others show points against the next threshold,
        // with the percent formatted to one decimal in Locale.US so the decimal mark is always a
        // dot.
        String pmText = activity.level >= 10 ? activity.mastery_points + " PM · " + this.tr("MAX ATTEINT", "MAX REACHED") : activity.mastery_points + " / " + activity.next_level_points + " PM (" + String.format(Locale.US, "%.1f%%", activity.mastery_percent) + ")";
        ctx.method_51433(this.field_22793, pmText, barX, barY + 6, MUTED, false);
        
        int ty = barY + 18;
        // When the full gains line is wider than the bar minus 6 px, a shorter form is used that
        // names the domain only once.
        String gains = "✦ +" + activity.xp_per_unit + " XP Global  ·  +" + activity.xp_per_unit + " XP " + this.domainName() + "  ·  +" + activity.pm_per_unit + " PM";
        if (this.field_22793.method_1727(gains) > barW - 6) {
            gains = "✦ +" + activity.xp_per_unit + " XP · +" + activity.pm_per_unit + " PM (" + this.domainName() + ")";
        }
        ModernRenderer.drawRoundedRectWithBorder(ctx, barX, ty, barW, 15, 4, -15523045, GREEN, 1);
        ctx.method_25300(this.field_22793, gains, barX + barW / 2, ty + 4, -8460409);
        ty += 20;
        
        int used = this.activityUsed(activity);
        int cap = this.activityCap(activity);
        ctx.method_25294(barX, ty, barX + barW, ty + 3, -14800581);
        // The yield bar is empty when the cap is 0 or less, which avoids a division by zero. Used
        // 30 of a 120 cap fills a quarter of the bar.
        int dailyFill = cap <= 0 ? 0 : (int)Math.round((double)barW * class_3532.method_15350((double)used / (double)cap, 0.0, 1.0));
        ctx.method_25294(barX, ty, barX + dailyFill, ty + 3, activity.cap_reached ? GOLD : CYAN);
        ty += 5;
        
        String yieldStatus = activity.cap_reached ? "§6" + this.tr("Plafond atteint", "Cap reached") : "§a" + this.tr("Actif", "Active");
        ctx.method_51433(this.field_22793, this.tr("Rendement : ", "Daily yield: ") + used + " / " + cap + " PM  (" + yieldStatus + "§r)", barX, ty, -1, false);
        
        if ("collect_pokedollar_coins".equals(activity.key)) {
            ty += 13;
            // The denominator shown is at least 1.
            int denominator = Math.max(1, activity.coin_credit_denominator);
            ctx.method_51433(this.field_22793, this.tr("Solde : ", "Balance: ") + activity.coin_pending_yields + " + " + activity.coin_credit_remainder + "/" + denominator, barX, ty, CYAN, false);
        }

        ty += 14;
        // The next-level XP and cap are never shown lower than the current values.
        int nextXp = Math.max(activity.xp_per_unit, activity.next_level_xp_per_unit);
        int nextCap = Math.max(cap, this.nextActivityCap(activity));
        String nextLevelText = activity.level >= 10 ? "★ " + this.tr("Maîtrise maximale atteinte pour cette activité.", "Maximum Mastery reached for this activity.") : "⚡ " + this.tr("Niveau suivant : ", "Next level: ") + "+" + nextXp + " XP / act. · Plafond " + nextCap + " PM";
        ctx.method_51433(this.field_22793, nextLevelText, barX, ty, activity.level >= 10 ? PURPLE : GOLD, false);
        
        ty += 13;
        // drawWrapped returns the y below its last line, and 2 px are added before the info note.
        ty = this.drawWrapped(ctx, "✓ " + this.tr("Objectif : ", "Objective: ") + this.objectiveText(activity), barX, ty, barW, -1906448) + 2;
        this.drawWrapped(ctx, "ℹ " + this.tr("Au plafond, les quêtes éphémères et gains normaux continuent.", "At the cap, ephemeral quests and normal rewards continue."), barX, ty, barW, MUTED);
    }

    /**
     * Splits the text into lines no wider than width and draws each 10 px below the previous one.
     * Returns the y just below the last line, which equals y when there are no lines.
     */
    private int drawWrapped(class_332 ctx, String text, int x, int y, int width, int color) {
        List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(text), width);
        int cy = y;
        for (class_5481 line : lines) {
            ctx.method_51430(this.field_22793, line, x, cy, color, false);
            cy += 9 + 1;
        }
        return cy;
    }

    private String objectiveText(BackendSync.MasteryActivityState activity) {
        // Known keys get fixed localized objective text, and any other key falls through to the
        // backend description. activity.key must not be null, because a switch on a null String
        // throws a NullPointerException.
        String text = switch (activity.key) {
            case "harvest_crops" -> this.tr("Récoltez 32 cultures mûres vanilla, Cobblemon ou Farmer's Delight. Citrouilles et pastèques exclues.", "Harvest 32 mature vanilla, Cobblemon or Farmer's Delight crops. Pumpkins and melons are excluded.");
            case "harvest_apricorns" -> this.tr("Récoltez 16 Apricorns.", "Harvest 16 Apricorns.");
            case "harvest_berries" -> this.tr("Récoltez 16 baies Cobblemon.", "Harvest 16 Cobblemon berries.");
            case "capture_general" -> this.tr("Capturez un Pokémon hors Safari Hunt.", "Catch a Pokémon outside Safari Hunt.");
            case "capture_safari" -> this.tr("Tentez de capturer n'importe quel Pokémon à l'intérieur de la zone Safari.", "Attempt to catch any Pokémon inside the Safari zone.");
            case "safari_hunt_capture" -> this.tr("Capturez un Pokémon faisant progresser une mission Safari Hunt.", "Catch a Pokémon that advances a Safari Hunt mission.");
            // Two keys share one objective text.
            case "capture_new_species", "pokedex_new_species" -> this.tr("Capturez une espèce qui n’était pas encore enregistrée.", "Catch a species that was not registered yet.");
            case "capture_rare" -> this.tr("Capturez un Pokémon légendaire, fabuleux/mythique, une Ultra-Chimère ou un Paradoxe. Paradoxes : Fort-Ivoire, Hurle-Queue, Fongus-Furie, Flotte-Mèche, Rampe-Ailes, Pelage-Sablé, Rugit-Lune, Roue-de-Fer, Hotte-de-Fer, Paume-de-Fer, Têtes-de-Fer, Mite-de-Fer, Épine-de-Fer, Garde-de-Fer, Serpente-Eau, Vert-de-Fer, Feu-Perçant, Ire-Foudre, Roc-de-Fer, Chef-de-Fer, Koraidon et Miraidon.", "Catch a Legendary, Mythical, Ultra Beast or Paradox Pokémon. Paradox list: Great Tusk, Scream Tail, Brute Bonnet, Flutter Mane, Slither Wing, Sandy Shocks, Roaring Moon, Iron Treads, Iron Bundle, Iron Hands, Iron Jugulis, Iron Moth, Iron Thorns, Iron Valiant, Walking Wake, Iron Leaves, Gouging Fire, Raging Bolt, Iron Boulder, Iron Crown, Koraidon and Miraidon.");
            case "capture_shiny" -> this.tr("Capturez un Pokémon Shiny hors Safari.", "Catch a Shiny Pokémon outside Safari.");
            case "safari_shiny_capture" -> this.tr("Capturez un Pokémon Shiny au Safari.", "Catch a Shiny Pokémon in the Safari.");
            case "safari_trainer_defeat" -> this.tr("Vainquez un Dresseur Safari temporaire dans un combat Showdown autoritatif.", "Defeat a temporary Safari Trainer in an authoritative Showdown battle.");
            case "wild_trainer_defeat" -> this.tr("Vainquez un Dresseur Wild temporaire dans un Wild ou un Community Server.", "Defeat a temporary Wild Trainer in a Wild or Community Server.");
            case "fish_vanilla" -> this.tr("Remontez une prise avec une canne à pêche vanilla.", "Reel in a catch with a vanilla fishing rod.");
            case "fish_pokemon" -> this.tr("Faites apparaître un Pokémon avec une PokéCanne au Safari. La victoire n’est pas requise.", "Fish up a Pokémon with a Poké Rod in the Safari. Winning is not required.");
            case "fish_pokemon_wild" -> this.tr("Faites apparaître un Pokémon avec une PokéCanne dans un Wild ou un Community Server. La victoire n’est pas requise.", "Fish up a Pokémon with a Poké Rod in a Wild or Community Server. Winning is not required.");
            case "drifloot_sword_kill" -> this.tr("Achevez à l’épée un Drifloot : Baudrive ou Grodrive sauvage portant un coffre. Le dernier coup doit être le vôtre, à l’épée.", "Finish off a Drifloot with a sword: a wild Drifloon or Drifblim carrying a chest. The final blow must be yours, with a sword.");
            case "dungeon_pokeloot" -> this.tr("Récupérez une Poké Ball depuis une entité PokéLoot Academy en Donjon.", "Recover a Poké Ball from an Academy PokéLoot entity in a Dungeon.");
            case "dungeon_pokemon_batch" -> this.tr("Vainquez 4 Pokémon non Alpha en Donjon pour un rendement.", "Defeat 4 non-Alpha Dungeon Pokémon for one yield unit.");
            case "dungeon_alpha_defeat" -> this.tr("Vainquez un Pokémon Alpha dans tout Donjon. Aspect ou Boss Bar, hors boss final confirmé par le message de fin.", "Defeat an Alpha Pokémon in any Dungeon. Aspect or Boss Bar, excluding the final boss confirmed by its completion message.");
            case "collect_pokedollar_coins" -> this.tr("Faites retirer par le serveur 2048 crédits de pièces : Bronze=1, Silver=100, Gold=10000. Progression signalée tous les 256 crédits.", "Have the server remove 2048 coin credits: Bronze=1, Silver=100, Gold=10000. Progress is reported every 256 credits.");
            case "loot_lootr_container" -> this.tr("Ouvrez pour la première fois un coffre au sein d’une structure naturelle encore non fouillée.", "Open a previously unlooted chest in a natural structure for the first time.");
            case "loot_dungeon_gilded_chest" -> this.tr("Ouvrez un coffre doré dans un Donjon.", "Open a Gilded Chest in a Dungeon.");
            case "daycare_hatch" -> this.tr("Récupérez un Pokémon réellement éclos depuis le Daycare (seul le Pokémon éclos compte, pas la récupération d’œuf).", "Collect a genuinely hatched Pokémon from the Daycare (only the hatched Pokémon counts, not egg collection).");
            case "card_seen_new" -> this.tr("Placez dans votre inventaire une carte encore jamais vue.", "Hold a card that has never been seen before in your inventory.");
            case "card_obtained_new" -> this.tr("Obtenez pour la première fois une carte depuis un booster.", "Obtain a card from a booster for the first time.");
            case "card_common" -> this.tr("Obtenez une carte commune depuis un booster Academy.", "Obtain a Common card from an Academy booster.");
            case "card_uncommon" -> this.tr("Obtenez une carte Peu Commune depuis un booster Academy.", "Obtain an Uncommon card from an Academy booster.");
            case "card_rare" -> this.tr("Obtenez une carte rare depuis un booster Academy.", "Obtain a Rare card from an Academy booster.");
            case "card_legendary" -> this.tr("Obtenez une carte légendaire depuis un booster Academy.", "Obtain a Legendary card from an Academy booster.");
            case "card_shiny" -> this.tr("Obtenez une carte Shiny depuis un booster Academy.", "Obtain a Shiny card from an Academy booster.");
            case "craft_aprijuice" -> this.tr("Fabriquez un Aprijuice rouge, jaune, vert, bleu, rose, noir ou blanc.", "Craft a red, yellow, green, blue, pink, black or white Aprijuice.");
            case "brew_advanced_healing" -> this.tr("Fabriquez une Potion, Super Potion, Hyper Potion, Potion Max ou Guérison dans un Campfire Pot ou un alambic avec la recette Cobblemon réelle.", "Craft a Potion, Super Potion, Hyper Potion, Max Potion, or Full Restore in a Campfire Pot or brewing stand using the real Cobblemon recipe.");
            case "harvest_tumblestone" -> this.tr("Récoltez 16 amas mûrs de Galets rouges, noirs ou célestes. Fortune ne multiplie pas les unités.", "Harvest 16 mature red, black or sky Tumblestone clusters. Fortune does not multiply units.");
            case "harvest_honey_bottle" -> this.tr("Récupérez 4 bouteilles sur une ruche, un nid plein ou une feuille de saccarine pleine. La première récolte d’une feuille déjà pleine à votre arrivée est comptée ; un remplissage manuel observé reste exclu.", "Collect 4 bottles from a full beehive, bee nest, or full Saccharine Leaf. The first harvest of a leaf already full when you arrive counts; an observed manual refill remains excluded.");
            default -> "";
        };
        if (!text.isBlank()) {
            return text;
        }
        // Fallbacks, in order: the localized description, then the localized name, then the raw
        // key. The last two get a trailing period.
        String description = this.en() ? activity.description_en : activity.description_fr;
        if (description != null && !description.isBlank()) {
            return description;
        }
        String displayName = this.en() ? activity.name_en : activity.name_fr;
        return (displayName != null && !displayName.isBlank() ? displayName : activity.key) + ".";
    }

    // Catalog version 2 and later track daily yields; older catalogs track weekly ones.
    private int activityUsed(BackendSync.MasteryActivityState activity) {
        return this.data != null && this.data.catalog_version >= 2 ? activity.daily_used : activity.weekly_used;
    }

    private int activityCap(BackendSync.MasteryActivityState activity) {
        return this.data != null && this.data.catalog_version >= 2 ? activity.daily_cap : activity.weekly_cap;
    }

    /**
     * Uses the same catalog_version test as activityUsed. activityUsed, activityCap,
     * nextActivityCap, summaryUsed and summaryCap must switch together so that used and cap values
     * come from the same period. Without data, each falls back to the weekly field.
     */
    private int nextActivityCap(BackendSync.MasteryActivityState activity) {
        return this.data != null && this.data.catalog_version >= 2 ? activity.next_level_daily_cap : activity.next_level_weekly_cap;
    }

    private int summaryUsed(BackendSync.MasterySummary summary) {
        return this.data != null && this.data.catalog_version >= 2 ? summary.daily_used : summary.weekly_used;
    }

    private int summaryCap(BackendSync.MasterySummary summary) {
        return this.data != null && this.data.catalog_version >= 2 ? summary.daily_cap : summary.weekly_cap;
    }

    /**
     * The first matching rule wins. The two trainer keys are tested before the prefix rules, and
     * the "capture" substring matches any key containing it, for example safari_hunt_capture. key
     * must be non-null, because the prefix checks call methods on it.
     */
    private String rejectedText(String key) {
        if ("safari_trainer_defeat".equals(key) || "wild_trainer_defeat".equals(key)) {
            return this.tr("défaite, abandon, simulation admin, résultat client ou même reçu rejoué.", "loss, forfeit, admin simulation, client verdict or a replayed receipt.");
        }
        if (key.startsWith("craft_")) {
            return this.tr("inventaire 2×2, coffre, four, créatif, /give, échange ou déplacement de stack.", "2×2 inventory, chest, furnace, creative, /give, trade or stack movement.");
        }
        if (key.startsWith("harvest_")) {
            return this.tr("bloc immature, bloc artificiellement placé ou simple ramassage d’objet.", "immature or artificially placed block, or a simple item pickup.");
        }
        if (key.contains("capture")) {
            return this.tr("PC, retrait de stockage, échange, Wonder Trade ou observation non corrélée.", "PC/storage withdrawal, trade, Wonder Trade or uncorrelated observation.");
        }
        if ("collect_pokedollar_coins".equals(key)) {
            return this.tr("déplacement de stack, drop manuel, apparition sans retrait serveur ou doublon corrélé.", "stack movement, manual drop, appearance without server removal, or correlated duplicate.");
        }
        if ("loot_lootr_container".equals(key)) {
            return this.tr("stockage déjà gris, minecart Lootr ou interaction sans ouverture confirmée.", "already-grey storage, Lootr minecart, or interaction without a confirmed opening.");
        }
        if ("drifloot_sword_kill".equals(key)) {
            return this.tr("dernier coup sans épée, Baudrive sans coffre, Pokémon d’un dresseur, coup d’un autre joueur ou doublon.", "final blow without a sword, Drifloon without a chest, a trainer's Pokémon, another player's kill, or a duplicate.");
        }
        if ("loot_dungeon_gilded_chest".equals(key)) {
            return this.tr("coffre hors Donjon, position déjà fouillée dans cette entrée ou ouverture non confirmée.", "chest outside a Dungeon, position already looted in this entry, or unconfirmed opening.");
        }
        return this.tr("abandon, résultat client non vérifié, doublon ou événement antérieur au déploiement.", "abandonment, unverified client result, duplicate or pre-deployment event.");
    }

    /**
     * The strip is 44 px tall for one row and 64 px for the 2×2 layout. The frame, the click
     * handler and the drag handler all call this, so their layouts agree.
     */
    private int summaryHeight() {
        return this.panelW >= 650 ? 44 : 64;
    }

    private String domainName() {
        // Unknown domains are shown under their raw key.
        return switch (this.domain) {
            case "dresseur_pro" -> this.tr("Dresseur Pro", "Pro Trainer");
            case "safari_hunter" -> "Safari Hunter";
            case "farmer" -> this.tr("Fermier", "Farmer");
            case "collector" -> this.tr("Collectionneur", "Collector");
            case "explorateur" -> this.tr("Explorateur", "Explorer");
            case "challenger" -> "Challenger";
            default -> this.domain;
        };
    }

    /**
     * An icon from the backend metadata wins. Otherwise a fixed item is used for each known
     * domain, with a default for any other.
     */
    private String domainIcon() {
        if (this.data != null && this.data.domain_meta != null && this.data.domain_meta.icon != null) {
            return this.data.domain_meta.icon;
        }
        return switch (this.domain) {
            case "dresseur_pro" -> "cobblemon:poke_ball";
            case "safari_hunter" -> "cobblemon:safari_ball";
            case "farmer" -> "minecraft:wheat";
            case "collector" -> "minecraft:paper";
            case "explorateur" -> "minecraft:compass";
            case "challenger" -> "minecraft:diamond_sword";
            default -> "minecraft:nether_star";
        };
    }

    private int domainColor() {
        return switch (this.domain) {
            case "dresseur_pro" -> -12944427;
            case "safari_hunter" -> -15681151;
            case "farmer" -> -680437;
            case "collector" -> -7643914;
            case "explorateur" -> -16337196;
            case "challenger" -> -1096636;
            default -> -13058568;
        };
    }

    private String resetText(long timestamp) {
        // A timestamp of 0 or less shows a dash instead of a date.
        if (timestamp <= 0L) return "—";
        DateTimeFormatter formatter = resetFormat();
        return formatter.format(Instant.ofEpochMilli(timestamp));
    }

    /**
     * The rectangle is half-open: x is included and x + w is not, so with x 10 and w 24 it covers
     * 10..33.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= (double)x && mx < (double)(x + w) && my >= (double)y && my < (double)(y + h);
    }

    /**
     * Handles only button 0 and tests targets in order: close, hub, filter tabs, then the
     * scrollbar strip. Each hit returns true. The geometry is rebuilt from the panel fields with
     * the same offsets as renderFrame.
     */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        if (this.inside(mouseX, mouseY, this.panelX + this.panelW - 32, this.panelY + 11, 24, 24)) {
            this.method_25419();
            return true;
        }
        int navBtnW = Math.min(130, Math.max(86, this.field_22793.method_1727(this.tr("Hub Maîtrises", "Masteries Hub")) + 22));
        int navBtnX = this.panelX + this.panelW - navBtnW - 38;
        if (this.inside(mouseX, mouseY, navBtnX, this.panelY + 11, navBtnW, 24)) {
            if (this.field_22787 != null) {
                // If the parent is already a MasteryHubScreen it is reused. Otherwise a new hub is
                // opened with this screen's parent as its parent.
                this.field_22787.method_1507(this.parent instanceof MasteryHubScreen ? this.parent : new MasteryHubScreen(this.parent));
            }
            return true;
        }
        
        int summaryY = this.panelY + 54;
        int summaryH = this.summaryHeight();
        int filterY = summaryY + summaryH + 8;
        ActivityFilter[] filters = ActivityFilter.values();
        int tabW = Math.min(125, (this.panelW - 28 - (filters.length - 1) * 6) / filters.length);
        for (int i = 0; i < filters.length; i++) {
            int tx = this.panelX + 14 + i * (tabW + 6);
            if (this.inside(mouseX, mouseY, tx, filterY, tabW, 20)) {
                this.activeFilter = filters[i];
                // A new filter starts at the top. The next frame clamps the offset against that
                // filter's maxScroll.
                this.scroll = 0;
                return true;
            }
        }

        int contentY = filterY + 28;
        int contentX = this.panelX + 14;
        int contentW = this.panelW - 36;
        int contentH = this.panelY + this.panelH - 14 - contentY;
        // The hit strip is 14 px wide and starts 2 px right of the content, wider than the 4 px
        // bar drawn at +6, so the bar is easy to grab. It uses maxScroll from the last frame.
        if (this.maxScroll > 0 && this.inside(mouseX, mouseY, contentX + contentW + 2, contentY, 14, contentH)) {
            this.draggingScrollbar = true;
            this.dragStartY = (int)mouseY;
            this.dragStartScroll = this.scroll;
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any button release ends a scrollbar drag.
        this.draggingScrollbar = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.draggingScrollbar && this.maxScroll > 0) {
            
            int summaryY = this.panelY + 54;
            int summaryH = this.summaryHeight();
            int filterY = summaryY + summaryH + 8;
            int contentY = filterY + 28;
            int contentH = this.panelY + this.panelH - 14 - contentY;
            
            // Mouse travel is scaled by (maxScroll + contentH) / contentH, so the thumb follows
            // the cursor. With contentH 300 and maxScroll 200 the ratio is 5/3, and a 30 px drag
            // scrolls 50 px, matching the 120 px the thumb can travel over 200 px of scroll.
            this.scroll = class_3532.method_15340(this.dragStartScroll + (int)Math.round((mouseY - (double)this.dragStartY) * ((double)(this.maxScroll + contentH) / (double)Math.max(1, contentH))), 0, this.maxScroll);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.maxScroll > 0) {
            // Each unit of vertical amount moves 28 px, and positive amounts reduce the offset.
            // The event is consumed only when the grid can scroll.
            this.scroll = class_3532.method_15340(this.scroll - (int)Math.round(verticalAmount * 28.0), 0, this.maxScroll);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Draws nothing. The backdrop is drawn by LeagueUI.scrim at the start of method_25394.
     */
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
    }
}
