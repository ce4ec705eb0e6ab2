/*
 * Shows a scrollable hub of mastery domains for the local player and opens a per-domain
 * MasteryScreen when a card is clicked. method_25426 sizes a centred panel and asks
 * MasteryClientState for the hub data, keyed by the player's UUID. Its callbacks fill data,
 * loading and error, which method_25394 reads on every frame to draw a loading text, an error
 * text, or a totals block over a grid of domain cards. Each frame also rebuilds the card hitboxes
 * and the hovered tooltip. The mouse handlers rebuild the same layout from the panel bounds to
 * drive closing, wheel scrolling, scrollbar dragging and card clicks.
 */
package net.velneza.client.mastery;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_7923;

public final class MasteryHubScreen extends class_437 {
    private static final int BG = 0xf20a0d18;
    private static final int PANEL = 0xff111827;
    private static final int CARD = 0xff151d2e;
    /**
     * MUTED, SUBTITLE and CYAN are reused by several methods for secondary text, card subtitles
     * and the default accent or hover colour.
     */
    private static final int MUTED = 0xff94a3b8;
    private static final int SUBTITLE = 0xff64748b;
    private static final int CYAN = 0xff38bdf8;

    private final class_437 parent;
    /**
     * Cleared and refilled by method_25394 on every frame, so method_25402 always tests clicks
     * against the card positions of the last drawn frame.
     */
    private final List<Hitbox> hitboxes = new ArrayList<>();
    /**
     * Stays null until the success callback from method_25426 runs. loading stays true until
     * either callback runs.
     */
    private BackendSync.MasteryHubResponse data;
    private boolean loading = true;
    /**
     * A blank string means no error. Any non-blank value makes method_25394 draw the error text
     * instead of the hub.
     */
    private String error = "";
    /**
     * Set while the totals block is drawn and shown at the end of method_25394, so the tooltip is
     * drawn over the cards and the scrollbar.
     */
    private List<class_2561> hoveredStatTooltip;

    /**
     * Set in method_25426. Drawing and all mouse handlers derive their layout from these four
     * values.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * scrollOffset is kept within 0..maxScroll. maxScroll is worked out during drawing, so wheel
     * and drag input use the value from the last frame.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    /**
     * The drag start position and the offset at that moment let method_25403 move the content
     * relative to where the grab began rather than to the absolute cursor position.
     */
    private boolean isDraggingScrollbar = false;
    private double scrollbarDragStartY = 0;
    private int scrollbarDragStartOffset = 0;

    /**
     * The parent screen is kept so that method_25419 can switch back to it.
     */
    public MasteryHubScreen(class_437 parent) {
        super(class_2561.method_43470("Expertise Masteries Hub"));
        this.parent = parent;
    }

    private boolean en() {
        return LanguageUtil.isEnglish();
    }

    /**
     * Takes the French text first. The English text is returned only when LanguageUtil reports
     * English.
     */
    private String tr(String fr, String english) {
        return en() ? english : fr;
    }

    /**
     * Centres a panel of at most 840x540 with an 8-pixel margin per side. For a 1000-wide screen,
     * panelW = min(840, 984) = 840 and panelX = (1000-840)/2 = 80. The Math.max(1, …) keeps the
     * size positive on tiny windows.
     */
    @Override
    protected void method_25426() {
        panelW = Math.max(1, Math.min(840, this.field_22789 - 16));
        panelH = Math.max(1, Math.min(540, this.field_22790 - 16));
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;
        // Without a client or player there is no UUID to fetch with, so the screen goes straight
        // to the error state instead of staying on the loading text.
        if (field_22787 == null || field_22787.field_1724 == null) {
            loading = false;
            error = tr("Joueur indisponible.", "Player unavailable.");
            return;
        }
        // The UUID is sent without dashes and in lower case, using Locale.ROOT so the lowercasing
        // does not depend on the system language.
        String uuid = field_22787.field_1724.method_5667().toString().replace("-", "").toLowerCase(Locale.ROOT);
        // Both callbacks end loading. A success also clears any earlier error, so a late success
        // replaces an error message with the hub.
        MasteryClientState.fetchHub(uuid, response -> {
            data = response;
            loading = false;
            error = "";
        }, message -> {
            loading = false;
            // A null failure message falls back to a generic localized text, so error never
            // becomes null and isBlank() in method_25394 cannot fail.
            error = message == null ? tr("Erreur de chargement.", "Loading error.") : message;
        });
    }

    /**
     * Returns to the stored parent screen. Both the × button and this override lead here.
     */
    @Override
    public void method_25419() {
        if (field_22787 != null) {
            field_22787.method_1507(parent);
        }
    }

    /**
     * The frame is drawn in a fixed order: the panel chrome and header first, then the loading or
     * error early exit, then the totals block, the clipped card grid, the scrollbar, and the
     * tooltip last. The early exits return before any hitboxes are added, so while loading or in
     * error only the close button reacts to clicks.
     */
    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        LeagueUI.scrim(ctx, this.field_22789, this.field_22790);
        ModernRenderer.drawRoundedRect(ctx, panelX + 3, panelY + 4, panelW, panelH, 14, 0x80000000);
        ModernRenderer.drawRoundedRectWithBorder(ctx, panelX, panelY, panelW, panelH, 12,
                -234485486, 1345895928, 1);
        int headerH = 46;
        ModernRenderer.drawVerticalGradient(ctx, panelX + 1, panelY + 1, panelW - 2, headerH,
                11, -15458506, -15854042);
        ModernRenderer.drawGlassRect(ctx, panelX + 1, panelY + 1, panelW - 2, headerH,
                11, 369098751);
        ctx.method_25294(panelX + 16, panelY + headerH, panelX + panelW - 16, panelY + headerH + 1, 1077460472);

        ctx.method_25303(this.field_22793, "✦ " + tr("HUB DES MAÎTRISES D'EXPERTISE", "EXPERTISE MASTERIES HUB"), panelX + 18, panelY + 12, -1);
        ctx.method_51433(this.field_22793, tr("Progressez librement dans toutes les branches — aucun métier exclusif.", "Advance freely across all branches — no exclusive professions."), panelX + 18, panelY + 27, MUTED, false);
        String syncStatus = tr("● SYNCHRO ACTIVE", "● LIVE SYNC");
        if (panelW > 580) {
            ctx.method_51433(this.field_22793, syncStatus, panelX + panelW - this.field_22793.method_1727(syncStatus) - 44, panelY + 17, -15681151, false);
        }

        // This 24x24 box at the top right is the same rectangle that method_25402 tests for
        // closing.
        boolean closeHover = inside(mouseX, mouseY, panelX + panelW - 32, panelY + 11, 24, 24);
        ModernRenderer.drawGlassRect(ctx, panelX + panelW - 32, panelY + 11, 24, 24, 6, closeHover ? 1089422404 : 369098751);
        ctx.method_25300(this.field_22793, "×", panelX + panelW - 20, panelY + 18, closeHover ? -38037 : MUTED);

        // The width of the bottom bar is a tenth of the panel, clamped to 28..60. A panel 840 wide
        // gives 84, clamped to 60. A panel 200 wide gives 20, raised to 28.
        int homeW = Math.min(60, Math.max(28, panelW / 10));
        ModernRenderer.drawRoundedRect(ctx, panelX + (panelW - homeW) / 2, panelY + panelH - 5, homeW, 2, 1, 1614331384);

        // Both are reset before any early return, so a tooltip or card from an earlier frame never
        // outlives a change of state.
        hoveredStatTooltip = null;
        hitboxes.clear();

        if (loading) {
            ctx.method_25300(this.field_22793, tr("Chargement des Maîtrises…", "Loading Masteries…"), panelX + panelW / 2, panelY + panelH / 2, MUTED);
            return;
        }

        // Also covers a success that carried no domains array, which is shown with the same red
        // text.
        if (!error.isBlank() || data == null || data.domains == null) {
            ctx.method_25300(this.field_22793, "§c" + error, panelX + panelW / 2, panelY + panelH / 2, -38037);
            return;
        }

        // Render Global Hero Statistics Block
        int statsY = panelY + 54;
        // Narrow panels use a taller totals block because renderGlobalHeroStats switches to a 2x2
        // grid there. The mouse handlers repeat this formula.
        int statsH = panelW >= 680 ? 44 : 64;
        renderGlobalHeroStats(ctx, panelX + 14, statsY, panelW - 28, statsH, mouseX, mouseY);

        int startY = statsY + statsH + 10;
        int availableH = (panelY + panelH - 14) - startY;
        // For panelW 840 there are 3 columns, so cardW = (840 - 28 - 12 - 20) / 3 = 260. The
        // 12-pixel margin leaves room for the scrollbar track.
        int columns = panelW >= 640 ? 3 : 2;
        int gap = 10;
        int scrollbarMargin = 12;
        int cardW = (panelW - 28 - scrollbarMargin - gap * (columns - 1)) / columns;
        int totalDomains = data.domains.length;
        int rows = (totalDomains + columns - 1) / columns;
        // Card height is clamped to 76..82 whatever the free space. For a 584x284 panel with 6
        // domains, there are 2 columns and 3 rows, and availableH = 142. That gives (142-20)/3 =
        // 40, which is raised to 76.
        int cardH = Math.max(76, Math.min(82, (availableH - gap * Math.max(0, rows - 1)) / Math.max(1, rows)));

        int totalContentH = rows * cardH + (rows - 1) * gap;
        // In the 584x284 example, the content is 3*76 + 2*10 = 248 high, so maxScroll = 248 - 142
        // = 106. When everything fits, maxScroll is 0 and no scrollbar is drawn.
        maxScroll = Math.max(0, totalContentH - availableH);
        // Re-clamped each frame so that a resize or a smaller data set cannot leave the offset
        // past the new end.
        scrollOffset = class_3532.method_15340(scrollOffset, 0, maxScroll);

        // The card loop is bracketed by method_44379, called with the card area's rectangle, and
        // method_44380 after it.
        ctx.method_44379(panelX + 8, startY, panelX + panelW - 8, panelY + panelH - 10);

        for (int i = 0; i < totalDomains; i++) {
            BackendSync.MasteryDomainSummary domain = data.domains[i];
            int col = i % columns;
            int row = i / columns;
            int x = panelX + 14 + col * (cardW + gap);
            int y = startY + row * (cardH + gap) - scrollOffset;
            renderDomainCard(ctx, domain, x, y, cardW, cardH, mouseX, mouseY);
            
            // Only cards that overlap the card area get a hitbox, so a card scrolled out of view
            // cannot be clicked through the header or the totals block.
            if (y + cardH >= startY && y <= (panelY + panelH - 10)) {
                hitboxes.add(new Hitbox(x, y, cardW, cardH, domain.domain));
            }
        }

        ctx.method_44380();

        // Render Scrollbar Thumb/Track
        if (maxScroll > 0) {
            int trackX = panelX + panelW - 14;
            int trackY = startY;
            int trackW = 6;
            int trackH = availableH;

            ModernRenderer.drawRoundedRect(ctx, trackX, trackY, trackW, trackH, 3, 1074796840);

            // Thumb size proportional to the visible share of the content
            int thumbH = Math.max(24, (int) ((float) trackH * trackH / totalContentH));
            // The thumb moves over trackH - thumbH pixels in proportion to scrollOffset/maxScroll.
            // This divides by maxScroll, which is safe only because this branch needs maxScroll >
            // 0.
            int thumbY = trackY + (int) ((float) scrollOffset / maxScroll * (trackH - thumbH));

            // The hover test is widened by 2 pixels on each side of the thin track so the thumb is
            // easier to hit.
            boolean thumbHover = mouseX >= trackX - 2 && mouseX <= trackX + trackW + 2 && mouseY >= thumbY && mouseY <= thumbY + thumbH;
            int thumbColor = (isDraggingScrollbar || thumbHover) ? CYAN : -2143765000;

            ModernRenderer.drawRoundedRect(ctx, trackX, thumbY, trackW, thumbH, 3, thumbColor);
        }

        // The tooltip is drawn last so that no card or scrollbar can cover it.
        if (hoveredStatTooltip != null && !hoveredStatTooltip.isEmpty()) {
            ctx.method_51434(this.field_22793, hoveredStatTooltip, mouseX, mouseY);
        }
    }

    /**
     * Sums the per-domain summaries into totals and shows four stats with info tooltips. The
     * layout is one row of four when w >= 650, otherwise a 2x2 grid.
     */
    private void renderGlobalHeroStats(class_332 ctx, int x, int y, int w, int h, int mouseX, int mouseY) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, -15788246, -14404531, 1);
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 8, 0x12ffffff);

        // Calculate global stats
        int totalPm = 0;
        int totalMastered = 0;
        int totalActivities = 0;
        int totalDailyUsed = 0;
        int totalDailyCap = 0;

        // Domains without a summary add nothing, so a partial response still gives totals.
        if (data != null && data.domains != null) {
            for (BackendSync.MasteryDomainSummary d : data.domains) {
                if (d.summary != null) {
                    totalPm += d.summary.total_mastery_points;
                    totalMastered += d.summary.mastered;
                    totalActivities += d.summary.activities;
                    totalDailyUsed += d.summary.daily_used;
                    totalDailyCap += d.summary.daily_cap;
                }
            }
        }

        // The share is rounded to the nearest whole percent, for example 7 of 20 gives 35. With no
        // activities it is 0, which avoids a division by zero.
        int percent = totalActivities > 0 ? (int) Math.round(totalMastered * 100.0 / totalActivities) : 0;

        // Four columns on wide layouts, a 2x2 grid otherwise
        boolean wide = w >= 650;
        // w is panelW - 28, so the wide row starts at panelW 678, two pixels before method_25394
        // switches statsH to 44.
        if (wide) {
            int colW = w / 4;
            drawHeroStatItem(ctx, x + 12, y + 8, colW - 16, h - 16, "🏆 " + tr("Points Totaux", "Total Points"), totalPm + " PM", CYAN, tooltipPoints(), mouseX, mouseY);
            drawHeroStatItem(ctx, x + colW + 6, y + 8, colW - 16, h - 16, "★ " + tr("Maîtrisées", "Mastered"), totalMastered + " / " + totalActivities + " (" + percent + "%)", -15681151, tooltipMastered(), mouseX, mouseY);
            drawHeroStatItem(ctx, x + colW * 2 + 6, y + 8, colW - 16, h - 16, "⚡ " + tr("Rendement Quotidien", "Daily Yield"), totalDailyUsed + " / " + totalDailyCap + " PM", -680437, tooltipDailyYield(), mouseX, mouseY);
            // Without data the timestamp passed is 0, which resetFormatText shows as a dash.
            drawHeroStatItem(ctx, x + colW * 3 + 6, y + 8, colW - 16, h - 16, "⏳ " + tr("Reset Quotidien", "Daily Reset"), resetFormatText(data != null ? data.next_reset_at_ms : 0L), -3418655, tooltipReset(), mouseX, mouseY);
        } else {
            int colW = w / 2;
            // With the narrow height of 64, each row is (64-12)/2 = 26 high. The second row is
            // placed at a fixed y + 34.
            int rowH = (h - 12) / 2;

            drawHeroStatItem(ctx, x + 12, y + 6, colW - 16, rowH, "🏆 " + tr("Points Totaux", "Total Points"), totalPm + " PM", CYAN, tooltipPoints(), mouseX, mouseY);
            drawHeroStatItem(ctx, x + colW + 6, y + 6, colW - 16, rowH, "★ " + tr("Maîtrisées", "Mastered"), totalMastered + " / " + totalActivities + " (" + percent + "%)", -15681151, tooltipMastered(), mouseX, mouseY);

            drawHeroStatItem(ctx, x + 12, y + 34, colW - 16, rowH, "⚡ " + tr("Rendement Jour", "Daily Yield"), totalDailyUsed + " / " + totalDailyCap, -680437, tooltipDailyYield(), mouseX, mouseY);
            drawHeroStatItem(ctx, x + colW + 6, y + 34, colW - 16, rowH, "⏳ " + tr("Reset", "Reset"), resetFormatText(data != null ? data.next_reset_at_ms : 0L), -3418655, tooltipReset(), mouseX, mouseY);
        }
    }

    /**
     * Draws one stat as a title, a small "i" badge placed right after the title's measured width,
     * and a value 13 pixels below. Hovering either the badge or the item's box highlights it and
     * selects its tooltip.
     */
    private void drawHeroStatItem(class_332 ctx, int x, int y, int itemW, int itemH, String title, String value, int valueColor, List<class_2561> tooltip, int mouseX, int mouseY) {
        int titleW = this.field_22793.method_1727(title);
        int iconX = x + titleW + 5;
        int iconY = y - 1;
        int iconW = 11;
        int iconH = 11;

        boolean iconHover = inside(mouseX, mouseY, iconX - 2, iconY - 1, iconW + 4, iconH + 2);
        boolean boxHover = inside(mouseX, mouseY, x, y, itemW, itemH);

        // The items are drawn in order and each hovered one overwrites the field, so if boxes
        // overlap, the last item drawn wins.
        if (iconHover || boxHover) {
            hoveredStatTooltip = tooltip;
        }

        ctx.method_51433(this.field_22793, title, x, y, iconHover || boxHover ? -1 : MUTED, false);
        ModernRenderer.drawRoundedRectWithBorder(ctx, iconX, iconY, iconW, iconH, 5, iconHover ? 1077460472 : 621745962, iconHover ? CYAN : 1614331384, 1);
        ctx.method_25300(this.field_22793, "i", iconX + 6, iconY + 2, iconHover ? -1 : CYAN);

        ctx.method_25303(this.field_22793, value, x, y + 13, valueColor);
    }

    /**
     * Each tooltip builder makes a fresh list of localized lines on every frame. An empty literal
     * line acts as a spacer between the heading and the bullet points.
     */
    private List<class_2561> tooltipPoints() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§b🏆 " + tr("Points Totaux de Maîtrise (PM)", "Total Mastery Points (MP)")));
        lines.add(class_2561.method_43470("§7" + tr("Cumul de l'expertise acquise dans l'ensemble des 6 branches.", "Cumulative expertise earned across all 6 branches.")));
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470("§f• §a" + tr("Progression :", "Progression:") + " §7" + tr("Gagnés lors de la complétion d'activités (récoltes, captures, etc.).", "Earned by completing activities (harvests, catches, etc.).")));
        lines.add(class_2561.method_43470("§f• §e" + tr("Récompenses :", "Rewards:") + " §7" + tr("Débloquent les récompenses de palier et cosmétiques.", "Unlocks tier rewards and cosmetics.")));
        lines.add(class_2561.method_43470("§f• §b" + tr("Permanence :", "Permanence:") + " §7" + tr("Vos points ne sont JAMAIS réinitialisés au reset.", "Your points are NEVER reset on daily reset.")));
        return lines;
    }

    private List<class_2561> tooltipMastered() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§e★ " + tr("Activités Maîtrisées (Niveau 10)", "Mastered Activities (Level 10)")));
        lines.add(class_2561.method_43470("§7" + tr("Nombre d'activités ayant atteint le rang d'Expertise Suprême.", "Number of activities that have reached the Grandmaster rank.")));
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470("§f• §a" + tr("Niveau 10 (★) :", "Level 10 (★):") + " §7" + tr("Plafond maximal d'une activité atteint.", "Maximum tier for an activity reached.")));
        lines.add(class_2561.method_43470("§f• §e" + tr("Avantages :", "Perks:") + " §7" + tr("Maximise les gains d'XP et les plafonds de rendement.", "Maximizes XP gains and yield caps.")));
        lines.add(class_2561.method_43470("§f• §b" + tr("Prestige :", "Prestige:") + " §7" + tr("Chaque activité maîtrisée contribue à vos succès et titres.", "Each mastered activity contributes to achievements and titles.")));
        return lines;
    }

    private List<class_2561> tooltipDailyYield() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§6⚡ " + tr("Rendement Quotidien (PM Journaliers)", "Daily Yield (Daily MP)")));
        lines.add(class_2561.method_43470("§7" + tr("Compteur de points de maîtrise récoltés aujourd'hui sur votre plafond.", "Meter of mastery points gathered today against your daily cap.")));
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470("§f• §6" + tr("Plafond :", "Cap:") + " §7" + tr("Limite de PM pouvant être engrangés par jour.", "Maximum MP that can be earned per day.")));
        lines.add(class_2561.method_43470("§f• §e" + tr("Important :", "Important:") + " §7" + tr("Au plafond, les activités continuent de gagner de l'XP et les quêtes progressent toujours.", "At the cap, activities still gain XP and quests still progress.")));
        lines.add(class_2561.method_43470("§f• §a" + tr("Conseil :", "Tip:") + " §7" + tr("Augmentez le niveau de vos activités pour élargir votre plafond.", "Level up your activities to increase your cap.")));
        return lines;
    }

    private List<class_2561> tooltipReset() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§d⏳ " + tr("Reset Quotidien du Serveur", "Daily Server Reset")));
        lines.add(class_2561.method_43470("§7" + tr("Heure du renouvellement automatique de vos compteurs de farm.", "Time when your daily farming counters automatically reset.")));
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470("§f• §d" + tr("Horaire :", "Schedule:") + " §7" + tr("Chaque jour à 04:00 (Heure de Paris).", "Every day at 04:00 (Paris Time).")));
        lines.add(class_2561.method_43470("§f• §a" + tr("Ce qui reste :", "What stays:") + " §7" + tr("Points totaux, niveaux d'activité, succès et étoiles sont 100% permanents.", "Total points, activity levels, achievements and stars are 100% permanent.")));
        lines.add(class_2561.method_43470("§f• §6" + tr("Ce qui reset :", "What resets:") + " §7" + tr("Seule la jauge de rendement quotidien est remise à 0.", "Only the daily yield gauge resets to 0.")));
        return lines;
    }

    /**
     * Draws one domain card with a hover-dependent border and glow, an item icon, a points pill at
     * the right, the name and a scrolling subtitle, a mastered-activities line with a progress
     * bar, and, on cards at least 72 high, a daily yield line.
     */
    private void renderDomainCard(class_332 ctx, BackendSync.MasteryDomainSummary domain, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean hover = inside(mouseX, mouseY, x, y, w, h);
        int color = domainColor(domain.domain);
        // A missing summary is replaced by a new empty MasterySummary, so the code below can read
        // its counters without null checks.
        BackendSync.MasterySummary summary = domain.summary != null ? domain.summary : new BackendSync.MasterySummary();

        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, hover ? -15063493 : CARD, hover ? color : -14207667, 1);
        // Keeps the domain colour's RGB and replaces its alpha with 0x1a for a faint tint.
        if (hover) ModernRenderer.drawGlassRect(ctx, x, y, w, h, 8, 0x1a000000 | (color & 0x00ffffff));

        // The AND with 0x40ffffff keeps only bit 0x40 of the alpha. For the opaque domain colours
        // used here that gives alpha 0x40, a dimmed top stripe when not hovered.
        ctx.method_25294(x + 10, y + 1, x + w - 10, y + 2, hover ? color : (color & 0x40ffffff));

        int iconBoxX = x + 10;
        int iconBoxY = y + 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, iconBoxX, iconBoxY, 26, 26, 6, -15788246, hover ? color : -13680546, 1);
        drawItem(ctx, domain.domain_meta != null ? domain.domain_meta.icon : "", iconBoxX + 5, iconBoxY + 5);

        String pmStr = summary.total_mastery_points + " PM";
        int pmW = this.field_22793.method_1727(pmStr) + 12;
        // The pill is right-aligned and sized to its text plus 12 pixels of padding. pmX then
        // limits how wide the subtitle may scroll.
        int pmX = x + w - pmW - 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, pmX, y + 8, pmW, 16, 4, -15788246, hover ? color : 1614331384, 1);
        ctx.method_25300(this.field_22793, pmStr, pmX + pmW / 2, y + 12, color);

        String name = domainName(domain.domain);
        ctx.method_25303(this.field_22793, name, x + 42, y + 9, hover ? -1 : -1906448);

        // Server metadata supplies the subtitle in the current language. A missing, null or blank
        // description falls back to the built-in text for the domain key.
        String subtitle = domain.domain_meta == null ? domainSubtitle(domain.domain) : (en() ? domain.domain_meta.description_en : domain.domain_meta.description_fr);
        if (subtitle == null || subtitle.isBlank()) subtitle = domainSubtitle(domain.domain);
        // The subtitle fills the gap between the name column and the points pill, with a minimum
        // of 48 pixels when the pill is wide.
        int descMaxW = Math.max(48, pmX - (x + 42) - 8);
        ModernRenderer.drawScrollingText(ctx, this.field_22793, subtitle, x + 42, y + 21, descMaxW, SUBTITLE, false);

        int barX = x + 10;
        int barW = w - 20;
        
        // Mastered-activities line sits below the icon and subtitle
        int masterY = y + 38;
        int percent = summary.activities > 0 ? (int) Math.round(summary.mastered * 100.0 / summary.activities) : 0;
        String progressStr = summary.mastered + "/" + summary.activities + " " + tr("activités", "activities") + " (" + percent + "%)";
        
        ctx.method_51433(this.field_22793, progressStr, barX, masterY, MUTED, false);
        // The "Explore" hint goes on the mastered line for short cards and on the yield line for
        // taller ones, so it always sits on the bottom text row.
        if (h < 72 && hover) {
            String openText = tr("Explorer →", "Explore →");
            ctx.method_25303(this.field_22793, openText, x + w - this.field_22793.method_1727(openText) - 10, masterY, color);
        }

        int barY = masterY + 11;
        ctx.method_25294(barX, barY, barX + barW, barY + 4, -14800581);
        // The fill is rounded in proportion and capped at the bar width. With barW 240 and 7 of 20
        // activities mastered, the fill is round(1680/20) = 84.
        int fillW = summary.activities > 0 ? Math.min(barW, Math.round((float) (barW * summary.mastered) / summary.activities)) : 0;
        ctx.method_25294(barX, barY, barX + fillW, barY + 4, color);

        // Daily yield line only on taller cards
        if (h >= 72) {
            int yieldY = barY + 8;
            // A daily cap of 0 never counts as reached, so that case keeps the normal subtitle
            // colour.
            boolean capReached = summary.daily_cap > 0 && summary.daily_used >= summary.daily_cap;
            String yieldText = tr("Rendement : ", "Yield: ") + summary.daily_used + "/" + summary.daily_cap + " PM";
            ctx.method_51433(this.field_22793, yieldText, barX, yieldY, capReached ? -14249 : SUBTITLE, false);
            if (hover) {
                String openText = tr("Explorer →", "Explore →");
                ctx.method_25303(this.field_22793, openText, x + w - this.field_22793.method_1727(openText) - 10, yieldY, color);
            }
        }
    }

    /**
     * Draws the item registered under rawId. An id that does not parse, is absent from the
     * registry, or throws leaves the icon box empty rather than breaking the frame.
     */
    private void drawItem(class_332 ctx, String rawId, int x, int y) {
        try {
            class_2960 id = class_2960.method_12829(rawId == null ? "" : rawId);
            if (id != null && class_7923.field_41178.method_10250(id)) {
                ctx.method_51427(new class_1799(class_7923.field_41178.method_10223(id)), x, y);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unknown or null domain keys get CYAN, so new domains from the server still draw with an
     * accent.
     */
    private int domainColor(String domain) {
        return switch (domain == null ? "" : domain) {
            case "dresseur_pro" -> -12944427;
            case "safari_hunter" -> -15681151;
            case "farmer" -> -680437;
            case "collector" -> -7643914;
            case "explorateur" -> -16337196;
            case "challenger" -> -1096636;
            default -> CYAN;
        };
    }

    /**
     * Unknown keys are shown as the raw key, and a null key as an empty name.
     */
    private String domainName(String domain) {
        return switch (domain == null ? "" : domain) {
            case "dresseur_pro" -> tr("Dresseur Pro", "Pro Trainer");
            case "safari_hunter" -> "Safari Hunter";
            case "farmer" -> tr("Fermier", "Farmer");
            case "collector" -> tr("Collectionneur", "Collector");
            case "explorateur" -> tr("Explorateur", "Explorer");
            case "challenger" -> "Challenger";
            default -> domain == null ? "" : domain;
        };
    }

    /**
     * Used when no server description is available. Unknown keys get a generic subtitle.
     */
    private String domainSubtitle(String domain) {
        return switch (domain == null ? "" : domain) {
            case "dresseur_pro" -> tr("Captures & Éclosions", "Catches & Hatches");
            case "safari_hunter" -> tr("Chasses Safari & Shinies", "Safari Hunts & Shinies");
            case "farmer" -> tr("Cultures, Baies & Aprijuice", "Crops, Berries & Aprijuice");
            case "collector" -> tr("Cartes & Boosters CardDex", "CardDex Cards & Boosters");
            case "explorateur" -> tr("Minerais, Ruches & Miel", "Ores, Hives & Honey");
            case "challenger" -> tr("Combats & Arènes Boss", "Battles & Boss Arenas");
            default -> tr("Expertise VelneZa", "VelneZa Expertise");
        };
    }

    /**
     * A timestamp of 0 or less means no reset time is known and gives a dash. Otherwise the
     * instant is formatted as 24-hour HH:mm in the zone from DisplayTimeZone.zone(), followed by a
     * localized label.
     */
    private String resetFormatText(long timestamp) {
        if (timestamp <= 0L) return "—";
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm", en() ? Locale.ENGLISH : Locale.FRANCE)
                .withZone(DisplayTimeZone.zone());
        return formatter.format(Instant.ofEpochMilli(timestamp)) + (en() ? " (Next reset)" : " (Prochain reset)");
    }

    /**
     * Each wheel step moves the content 28 pixels, so a positive vertical value scrolls up. The
     * event is consumed only when there is something to scroll.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (maxScroll > 0) {
            scrollOffset = class_3532.method_15340(scrollOffset - (int)(vertical * 28.0), 0, maxScroll);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Left clicks are tested in priority order: the close button, then the scrollbar rail, then
     * the cards. The first match returns, so a click on the rail never also opens a card.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (inside(mouseX, mouseY, panelX + panelW - 32, panelY + 11, 24, 24)) {
                method_25419();
                return true;
            }

            // Scrollbar track: grab the thumb, or jump to the clicked position and start dragging
            if (maxScroll > 0) {
                // Repeats the layout from method_25394, which keeps this hit test in line with
                // what was drawn.
                int statsY = panelY + 54;
                int statsH = panelW >= 680 ? 44 : 64;
                int startY = statsY + statsH + 10;
                int availableH = (panelY + panelH - 14) - startY;

                int trackX = panelX + panelW - 14;
                int trackW = 8;

                if (mouseX >= trackX - 4 && mouseX <= trackX + trackW + 4 && mouseY >= startY && mouseY <= startY + availableH) {
                    // Because maxScroll = totalContentH - availableH whenever it is positive,
                    // availableH + maxScroll is the content height. That gives the same thumb
                    // height as the drawn one, 81 in the 584x284 example.
                    int thumbH = Math.max(24, (int) ((float) availableH * availableH / (availableH + maxScroll)));
                    int thumbY = startY + (int) ((float) scrollOffset / maxScroll * (availableH - thumbH));

                    // Grabbing the thumb keeps the current offset and only starts a drag.
                    if (mouseY >= thumbY && mouseY <= thumbY + thumbH) {
                        isDraggingScrollbar = true;
                        scrollbarDragStartY = mouseY;
                        scrollbarDragStartOffset = scrollOffset;
                    } else {
                        // Clicking the rail centres the thumb on the cursor
                        float ratio = (float) (mouseY - startY - thumbH / 2.0) / (availableH - thumbH);
                        // Centres the thumb on the cursor. In the example, a click 100 pixels down
                        // the track gives ratio = (100 - 40.5) / 61 ≈ 0.975, and an offset of 103
                        // after scaling by 106. A drag then starts from there.
                        scrollOffset = class_3532.method_15340((int) (ratio * maxScroll), 0, maxScroll);
                        isDraggingScrollbar = true;
                        scrollbarDragStartY = mouseY;
                        scrollbarDragStartOffset = scrollOffset;
                    }
                    return true;
                }
            }

            // These hitboxes are from the last drawn frame and already exclude cards outside the
            // card area.
            for (Hitbox hitbox : hitboxes) {
                if (inside(mouseX, mouseY, hitbox.x, hitbox.y, hitbox.w, hitbox.h)) {
                    if (field_22787 != null) {
                        field_22787.method_1507(new MasteryScreen(this, hitbox.domain));
                    }
                    return true;
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Moves the content in proportion to how far the cursor has moved since the grab. The drag
     * continues after the cursor leaves the track, until method_25406 ends it.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (isDraggingScrollbar && maxScroll > 0) {
            int statsY = panelY + 54;
            int statsH = panelW >= 680 ? 44 : 64;
            int startY = statsY + statsH + 10;
            int availableH = (panelY + panelH - 14) - startY;

            int thumbH = Math.max(24, (int) ((float) availableH * availableH / (availableH + maxScroll)));
            int trackTravel = availableH - thumbH;

            if (trackTravel > 0) {
                double delta = mouseY - scrollbarDragStartY;
                // A movement of one full trackTravel equals the whole maxScroll. With a travel of
                // 61 and 106, a 30-pixel drag adds (30/61)*106 = 52.1, which truncates to 52.
                int newOffset = scrollbarDragStartOffset + (int)((delta / trackTravel) * maxScroll);
                scrollOffset = class_3532.method_15340(newOffset, 0, maxScroll);
            }
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Any left-button release ends a scrollbar drag, wherever the cursor is.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0) {
            isDraggingScrollbar = false;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Half-open on the right and bottom edges, so a point exactly at x + w or y + h falls outside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The scrim drawn in method_25394 serves as the background
    }

    /**
     * The clickable rectangle of one visible card in screen coordinates, together with the domain
     * key that is passed to MasteryScreen.
     */
    private record Hitbox(int x, int y, int w, int h, String domain) {
    }
}
