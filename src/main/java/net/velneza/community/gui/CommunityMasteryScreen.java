/*
 * Draws a two-level browser of community mastery progress: a hub of six domain cards over
 * aggregate stats, and a per-domain grid of activity tiles that can be filtered and shows a detail
 * card on hover. All data comes from one progression fetch in loadMasteries, which stores the JSON
 * rows in masteries and groups them by lowercase domain in rebuildMasteryCache; every render pass
 * reads those groups. The registered update listener only sets reloadPending, and the tick method
 * turns that flag into a refetch at most once per 500 ms. Hover fields are cleared at the start of
 * each render, filled while cards and tiles draw, and read at the end to paint the tooltip on top.
 * The click, drag and scroll handlers repeat the layout arithmetic of the render methods, so both
 * sides must change together.
 */
package net.velneza.community.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.velneza.client.carddex.CardDexPreviewRenderer;
import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityApiClient;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.config.VelneZaConfig;
import net.velneza.npc.NpcSkinLoader;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7923;

public final class CommunityMasteryScreen extends class_437 {
    /**
     * Array order fixes the card order in the hub grid, and method_25402 maps a clicked cell index
     * straight back into this array. Each value is also the key for domainColor, domainIconItem,
     * domainName and domainDescription, and is matched against the lowercased "domain" field of
     * each row through domainRows.
     */
    private static final String[] DOMAINS = {
            "dresseur_pro", "safari_hunter", "farmer",
            "collector", "explorateur", "challenger"
    };

    // Modern Dark UI Palette
    private static final int PANEL = 0xFF111827;
    /**
     * Colours are packed ARGB ints with alpha in the top byte; several draw calls mask a colour
     * with 0xFFFFFF and OR in a new alpha so the same hue can be reused at a different opacity.
     */
    private static final int CARD = 0xFF151E30;
    private static final int MUTED = 0xFF94A3B8;
    private static final int SUBTITLE = 0xFF64748B;
    private static final int CYAN = 0xFF38BDF8;
    private static final int GOLD = 0xFFF59E0B;
    private static final int PURPLE = 0xFFD166FF;

    private final class_437 parent;
    private final CommunityData community;
    private final CommunityApiClient api;
    private JsonArray masteries;
    private Map<String, List<JsonObject>> rowsByDomain;
    /**
     * filteredSource, filteredDomain and filteredMode together are the key under which
     * filteredCache was built. getFilteredActivities compares filteredSource to masteries by
     * reference, so assigning a new array on reload makes the cache stale even without
     * rebuildMasteryCache resetting these fields.
     */
    private JsonArray filteredSource;
    private String filteredDomain;
    private ActivityFilter filteredMode;
    private List<JsonObject> filteredCache;
    /**
     * While loading is true, renderFrame draws only the loading message; loadMasteries sets it
     * back to true only when masteries is still empty, so a refresh keeps the old rows visible.
     */
    private boolean loading;
    /**
     * A blank error means no failure; any non-blank value makes renderFrame show it in place of
     * the hub or domain content until a later successful load clears it.
     */
    private String error;
    private String selectedDomain;
    /**
     * panelX, panelY, panelW and panelH are set in method_25426 and read by every render method
     * and every input handler, so all hit boxes follow this one rectangle.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /**
     * A single scroll offset is shared by the hub and domain views. maxScroll is rewritten by
     * whichever view rendered last, so input handlers clamp against the previous frame's layout;
     * every view switch resets scroll to 0 for that reason.
     */
    private int scroll;
    private int maxScroll;
    /**
     * Drag state: the flag is set on a press inside a scrollbar zone, and the start position and
     * start offset let method_25403 compute the new scroll from the total drag distance rather
     * than from per-event deltas.
     */
    private boolean isDraggingScrollbar;
    private double scrollbarDragStartY;
    private int scrollbarDragStartOffset;
    /**
     * Starts at 25 and is only replaced by a server value clamped to 25..100, so the displayed
     * share never falls below 25.
     */
    private int masterySharePercentage;
    private boolean progressListenerRegistered;
    /**
     * reloadPending marks that an update arrived; nextReloadAtMs is the earliest wall-clock time
     * the tick may start another fetch.
     */
    private boolean reloadPending;
    private long nextReloadAtMs;
    /**
     * Kept in a final field so the same instance can be passed to removeUpdateListener that was
     * passed to addUpdateListener.
     */
    private final Consumer<CommunityData> progressListener;
    private ActivityFilter activeFilter;
    /**
     * hoveredMastery, hoveredHubDomain and hoveredStatTooltip hold what the cursor was over during
     * the current frame; method_25394 nulls them before drawing and reads them after.
     */
    private JsonObject hoveredMastery;
    private String hoveredHubDomain;
    private List<class_2561> hoveredStatTooltip;

    /**
     * Passes no parent, so method_25419 will open a new CommunityHubScreen instead of returning to
     * a caller.
     */
    public CommunityMasteryScreen(CommunityData community) {
        this(null, community);
    }

    /**
     * Passes an empty initial domain, which starts on the hub view.
     */
    public CommunityMasteryScreen(class_437 parent, CommunityData community) {
        this(parent, community, "");
    }

    /**
     * Builds its own API client from the configured backend URL. Panel geometry is not computed
     * here; it stays zero until method_25426 runs. A null initialDomain is stored as an empty
     * string, so selectedDomain is never null and isBlank checks elsewhere cannot throw.
     */
    public CommunityMasteryScreen(class_437 parent, CommunityData community, String initialDomain) {
        super(class_2561.method_43470("Maîtrises communautaires"));
        this.api = new CommunityApiClient(VelneZaConfig.get().npcBackendUrl);
        this.masteries = new JsonArray();
        this.rowsByDomain = Map.of();
        this.filteredDomain = "";
        this.filteredMode = null;
        this.filteredCache = List.of();
        this.loading = true;
        this.error = "";
        this.selectedDomain = "";
        this.scroll = 0;
        this.maxScroll = 0;
        this.isDraggingScrollbar = false;
        this.masterySharePercentage = 25;
        this.progressListenerRegistered = false;
        this.reloadPending = false;
        this.nextReloadAtMs = 0L;
        // The listener ignores the CommunityData it receives and only queues a reload by setting
        // reloadPending through field_22787.execute, so the flag changes on that executor rather
        // than on the notifying thread. If field_22787 is still null the event is dropped.
        this.progressListener = ignored -> {
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    this.reloadPending = true;
                });
            }
        };
        this.activeFilter = ActivityFilter.ALL;
        this.parent = parent;
        this.community = community;
        this.selectedDomain = initialDomain != null ? initialDomain : "";
    }

    /**
     * Checked on every call, so a language change shows up on the next frame without rebuilding
     * the screen.
     */
    private boolean en() {
        return LanguageUtil.isEnglish();
    }

    /**
     * Returns the second argument when LanguageUtil.isEnglish is true, otherwise the French one;
     * every user-facing string goes through this.
     */
    private String tr(String fr, String english) {
        return this.en() ? english : fr;
    }

    /**
     * The registration flag keeps the listener from being added twice if this method runs more
     * than once. Panel width is the field_22789 value minus a 16 px margin, capped at 840 and
     * floored at 1: with 1000 it is 840 and panelX becomes 80; with 600 it is 584 and panelX 8.
     * Height is capped at 540 on the hub and 560 in a domain view, chosen from selectedDomain at
     * the moment this runs. Each run also starts a fresh fetch.
     */
    protected void method_25426() {
        // Register for real-time progress updates
        if (!this.progressListenerRegistered) {
            CommunityManager.get().addUpdateListener(this.progressListener);
            this.progressListenerRegistered = true;
        }

        this.panelW = Math.max(1, Math.min(840, this.field_22789 - 16));
        this.panelH = Math.max(1, Math.min(this.selectedDomain.isBlank() ? 540 : 560, this.field_22790 - 16));
        this.panelX = (this.field_22789 - this.panelW) / 2;
        this.panelY = (this.field_22790 - this.panelH) / 2;
        this.loadMasteries();
    }

    /**
     * Starts an asynchronous fetch of this community's progression and applies the result through
     * field_22787.execute, so masteries, the domain cache, the share value and the loading and
     * error fields are all replaced together in one queued task.
     */
    private void loadMasteries() {
        // Keep the rows already shown. A refresh should not blank the interface.
        if (this.masteries.isEmpty()) {
            this.loading = true;
        }
        this.api.fetchProgression(this.community.id).thenAccept(snapshot -> {
            // A null snapshot or one without a "masteries" key yields an empty array, so the
            // screen shows empty grids instead of failing.
            JsonArray rows = snapshot != null && snapshot.has("masteries")
                    ? snapshot.getAsJsonArray("masteries")
                    : new JsonArray();
            int share = 25;
            // Reads social.mastery_percentage; a null snapshot, a missing object or a non-numeric
            // value throws, is caught, logs a warning limited by the key and a 30 000 ms window,
            // and leaves the default 25.
            try {
                share = snapshot.getAsJsonObject("social").get("mastery_percentage").getAsInt();
            } catch (Exception malformed) {
                VelneZaDiagnostics.warnRateLimited("community-mastery-social-payload", 30_000L,
                        "[Community] Invalid Mastery sharing payload: {}", malformed.getMessage());
            }
            // Clamps the share into 25..100: a server value of 10 shows as 25 and 150 shows as
            // 100.
            int confirmedShare = Math.max(25, Math.min(100, share));
            // When field_22787 is null the rows are discarded and loading is not cleared.
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    this.masteries = rows;
                    this.rebuildMasteryCache();
                    this.masterySharePercentage = confirmedShare;
                    this.loading = false;
                    this.error = "";
                    CommunityManager.get().clearReadFailure("masteries");
                });
            }
        }).exceptionally(exception -> {
            CommunityManager.get().recordReadFailure("masteries", exception);
            if (this.field_22787 != null) {
                this.field_22787.execute(() -> {
                    this.loading = false;
                    this.error = tr("Maîtrises indisponibles.", "Masteries unavailable.");
                });
            }
            return null;
        });
    }

    /**
     * Coalesces any number of update events into one fetch per 500 ms. With nextReloadAtMs at 0
     * and an event before a tick at t = 1000, a fetch starts and the next allowed time becomes
     * 1500; a second event at t = 1200 stays pending until the first tick at or after 1500.
     */
    public void method_25393() {
        super.method_25393();
        long now = System.currentTimeMillis();
        if (this.reloadPending && now >= this.nextReloadAtMs) {
            this.reloadPending = false;
            this.nextReloadAtMs = now + 500L;
            this.loadMasteries();
        }
    }

    /**
     * Unregisters the listener, guarded by the flag so it is removed once, before delegating to
     * the superclass.
     */
    public void method_25432() {
        // Clean up listeners on close
        if (this.progressListenerRegistered) {
            CommunityManager.get().removeUpdateListener(this.progressListener);
            this.progressListenerRegistered = false;
        }
        super.method_25432();
    }

    /**
     * The hover fields must be cleared before renderFrame, otherwise a tooltip would stay up after
     * the cursor leaves its tile. Tooltips are painted after all panel content so they are not
     * covered; an activity tile's detail card takes precedence over a stat tooltip when both were
     * set.
     */
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        LeagueUI.scrim(ctx, this.field_22789, this.field_22790);
        this.hoveredMastery = null;
        this.hoveredHubDomain = null;
        this.hoveredStatTooltip = null;

        this.renderFrame(ctx, mouseX, mouseY);

        // Draw hover tooltips on top of everything else
        if (this.hoveredMastery != null) {
            // The detail card is drawn inside a pushed matrix translated by 800 on the z axis and
            // popped afterwards, so it sits above item icons drawn during the frame.
            ctx.method_51452();
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0.0f, 0.0f, 800.0f);
            this.renderHoverDetails(ctx, this.hoveredMastery, mouseX, mouseY);
            ctx.method_51452();
            ctx.method_51448().method_22909();
        } else if (this.hoveredStatTooltip != null && !this.hoveredStatTooltip.isEmpty()) {
            ctx.method_51434(this.field_22793, this.hoveredStatTooltip, mouseX, mouseY);
        }
    }

    /**
     * Draws the shadow, frame and header common to both views, then the close button and bottom
     * bar, and only then dispatches to the hub or domain view. The frame border and header rule
     * take the selected domain's colour, or a fixed colour on the hub.
     */
    private void renderFrame(class_332 ctx, int mouseX, int mouseY) {
        // Modern Panel Base
        ModernRenderer.drawRoundedRect(ctx, panelX + 3, panelY + 4, panelW, panelH, 14, 0x80000000);
        // domainColor is evaluated only when a domain is selected; on the hub a separate constant
        // is used.
        int frameBorder = selectedDomain.isBlank() ? 0x5038BDF8 : domainColor(selectedDomain);
        ModernRenderer.drawRoundedRectWithBorder(ctx, panelX, panelY, panelW, panelH, 12, 0xF2060912, frameBorder, 1);

        // Header
        int headerH = 46;
        ModernRenderer.drawVerticalGradient(ctx, panelX + 1, panelY + 1, panelW - 2, headerH, 11, 0xFF141F36, 0xFF0E1626);
        ModernRenderer.drawGlassRect(ctx, panelX + 1, panelY + 1, panelW - 2, headerH, 11, 0x15FFFFFF);
        ctx.method_25294(panelX + 16, panelY + headerH, panelX + panelW - 16, panelY + headerH + 1,
                selectedDomain.isBlank() ? 0x4038BDF8 : domainColor(selectedDomain));

        if (selectedDomain.isBlank()) {
            // Title base
            ctx.method_25303(field_22793, "✦ " + tr("MAÎTRISES DE COMMUNAUTÉ", "COMMUNITY MASTERIES"), panelX + 18, panelY + 12, 0xFFFFFFFF);
            // Motivational subtitle
            String sub = "[" + community.tag + "] " + community.name + " · " +
                         tr("Partage Maîtrises ", "Mastery sharing ") + masterySharePercentage + "% · " +
                         tr("Progressez ensemble pour votre communauté.", "Progress together for your community.");
            ModernRenderer.drawScrollingText(ctx, field_22793, sub, panelX + 18, panelY + 27, Math.max(120, panelW - 180), MUTED, false);

            // Live sync status on the right
            String syncStatus = tr("● SYNCHRO ACTIVE", "● LIVE SYNC");
            // The sync label is drawn only when panelW exceeds 580, so narrow panels keep the
            // subtitle area free.
            if (panelW > 580) {
                ctx.method_51433(field_22793, syncStatus, panelX + panelW - field_22793.method_1727(syncStatus) - 44, panelY + 17, 0xFF10B981, false);
            }
        } else {
            int iconBoxX = panelX + 16;
            int iconBoxY = panelY + 10;
            ModernRenderer.drawRoundedRectWithBorder(ctx, iconBoxX, iconBoxY, 26, 26, 6, 0xFF0F172A, domainColor(selectedDomain), 1);
            drawItem(ctx, domainIconItem(selectedDomain), iconBoxX + 5, iconBoxY + 5);
            ctx.method_25303(field_22793, "✦ " + domainName(selectedDomain).toUpperCase(Locale.ROOT), panelX + 48, panelY + 12, 0xFFFFFFFF);

            // Hub navigation button is measured to the left of the close button.
            // This prevents the breadcrumb from overlapping the top-right controls.
            int navBtnW = Math.min(130, Math.max(86, field_22793.method_1727(tr("Hub Maîtrises", "Masteries Hub")) + 22));
            int navBtnX = panelX + panelW - navBtnW - 38;
            String sub = "[" + community.tag + "] " + community.name + " > " + tr("Maîtrises", "Masteries") + " > " + domainName(selectedDomain);
            // The breadcrumb may use the space from its start at panelX + 48 up to 12 px before
            // the hub button, but never less than 80 px; longer text scrolls within that width.
            int introMaxW = Math.max(80, navBtnX - (panelX + 48) - 12);
            ModernRenderer.drawScrollingText(ctx, field_22793, sub, panelX + 48, panelY + 26, introMaxW, domainColor(selectedDomain), false);

            // Keep the live-sync status clear of the independently placed Hub button.
            String syncStatus = tr("● SYNCHRO ACTIVE", "● LIVE SYNC");
            if (panelW > 680) {
                int statusX = navBtnX - field_22793.method_1727(syncStatus) - 14;
                // The label is placed 14 px left of the hub button and skipped unless panelW
                // exceeds 680 and its left edge lands more than 300 px into the panel, keeping it
                // off the domain title.
                if (statusX > panelX + 300) {
                    ctx.method_51433(field_22793, syncStatus, statusX, panelY + 18, 0xFF10B981, false);
                }
            }

            boolean hubHover = inside(mouseX, mouseY, navBtnX, panelY + 11, navBtnW, 24);
            ModernRenderer.drawRoundedRectWithBorder(ctx, navBtnX, panelY + 11, navBtnW, 24, 6,
                    hubHover ? 0x4038BDF8 : 0x151A2940, hubHover ? CYAN : 0x4038BDF8, 1);
            ctx.method_25300(field_22793, "← " + tr("Hub Maîtrises", "Masteries Hub"), navBtnX + navBtnW / 2, panelY + 18, hubHover ? 0xFFFFFFFF : MUTED);
        }

        // Close button
        boolean closeHover = inside(mouseX, mouseY, panelX + panelW - 32, panelY + 11, 24, 24);
        ModernRenderer.drawGlassRect(ctx, panelX + panelW - 32, panelY + 11, 24, 24, 6, closeHover ? 0x40EF4444 : 0x15FFFFFF);
        ctx.method_25300(field_22793, "×", panelX + panelW - 20, panelY + 18, closeHover ? 0xFFFF6B6B : MUTED);

        // Bottom bar width is a tenth of the panel clamped to 28..60: an 840 px panel gives 60, a
        // 400 px panel gives 40, and it is centred horizontally.
        int homeW = Math.min(60, Math.max(28, panelW / 10));
        ModernRenderer.drawRoundedRect(ctx, panelX + (panelW - homeW) / 2, panelY + panelH - 5, homeW, 2, 1, 0x6038BDF8);

        // Conditional View Render
        if (this.loading) {
            ctx.method_25300(this.field_22793, tr("Chargement des Maîtrises…", "Loading Masteries…"), panelX + panelW / 2, panelY + panelH / 2, MUTED);
            return;
        }
        if (!this.error.isBlank()) {
            ctx.method_25300(this.field_22793, "§c" + this.error, panelX + panelW / 2, panelY + panelH / 2, 0xFFFF6B6B);
            return;
        }

        if (selectedDomain.isBlank()) {
            renderHubView(ctx, mouseX, mouseY);
        } else {
            renderDomainView(ctx, mouseX, mouseY);
        }
    }

    /**
     * Lays out the stats strip and a grid of the six domain cards, updates maxScroll for this
     * view, and draws a scrollbar when the grid is taller than the space. method_25402 and
     * method_25403 recompute the same numbers. With panelW 840 and panelH 540: 3 columns, cardW
     * (840 - 28 - 12 - 20) / 3 = 260, 2 rows, availableH 540 - 122 = 418, cardH min(82, 204) = 82,
     * content 174 px, so maxScroll is 0.
     */
    private void renderHubView(class_332 ctx, int mouseX, int mouseY) {
        int statsY = panelY + 54;
        // 44 px fits the four stats in one row; narrower panels use 64 px for a two-by-two layout.
        // renderGlobalHeroStats picks its layout from its own width test, which panelW >= 680 also
        // satisfies.
        int statsH = panelW >= 680 ? 44 : 64;
        this.renderGlobalHeroStats(ctx, panelX + 14, statsY, panelW - 28, statsH, mouseX, mouseY);

        // Grid of domain cards
        int startY = statsY + statsH + 10;
        int availableH = (panelY + panelH - 14) - startY;

        int columns = panelW >= 640 ? 3 : 2;
        int gap = 10;
        int scrollbarMargin = 12; // Space for scrollbar on right
        int cardW = (panelW - 28 - scrollbarMargin - (gap * (columns - 1))) / columns;
        int totalDomains = DOMAINS.length;
        // Ceiling division: 6 domains in 2 columns give 3 rows, in 3 columns give 2.
        int rows = (totalDomains + columns - 1) / columns;

        // Dynamically size cards height to fit the panel without scrolling if space allows
        int cardH = Math.max(76, Math.min(82, (availableH - (gap * Math.max(0, rows - 1))) / Math.max(1, rows)));

        int totalContentH = rows * cardH + (rows - 1) * gap;
        this.maxScroll = Math.max(0, totalContentH - availableH);
        // Re-clamps the shared offset because maxScroll may have shrunk since the last frame, for
        // example after switching from a long domain list.
        this.scroll = class_3532.method_15340(this.scroll, 0, this.maxScroll);

        // Cards are drawn between method_44379 and method_44380 with a rectangle spanning the grid
        // area, and each card's y is shifted up by the current scroll.
        ctx.method_44379(panelX + 8, startY, panelX + panelW - 8, panelY + panelH - 10);
        for (int i = 0; i < totalDomains; i++) {
            String domain = DOMAINS[i];
            int col = i % columns;
            int row = i / columns;
            int x = panelX + 14 + col * (cardW + gap);
            int y = startY + row * (cardH + gap) - this.scroll;
            this.renderDomainCard(ctx, domain, x, y, cardW, cardH, mouseX, mouseY);
        }
        ctx.method_44380();

        // Scrollbar track & thumb
        if (this.maxScroll > 0) {
            int trackX = panelX + panelW - 14;
            int trackY = startY;
            int trackW = 6;
            int trackH = availableH;
            ModernRenderer.drawRoundedRect(ctx, trackX, trackY, trackW, trackH, 3, 0x40101928);

            // Thumb height is proportional to the visible fraction, with a 24 px minimum: a 200 px
            // track over 400 px of content gives a 100 px thumb. Its y moves over the remaining
            // travel by scroll / maxScroll, which is safe because this block only runs when
            // maxScroll > 0.
            int thumbH = Math.max(24, (int) ((float) trackH * trackH / totalContentH));
            int thumbY = trackY + (int) ((float) this.scroll / this.maxScroll * (trackH - thumbH));
            // The hover zone adds 2 px on each side horizontally to make the thin thumb easier to
            // hit.
            boolean thumbHover = mouseX >= trackX - 2 && mouseX <= trackX + trackW + 2 && mouseY >= thumbY && mouseY <= thumbY + thumbH;
            int thumbColor = this.isDraggingScrollbar || thumbHover ? CYAN : 0x8038BDF8;
            ModernRenderer.drawRoundedRect(ctx, trackX, thumbY, trackW, thumbH, 3, thumbColor);
        }
    }

    /**
     * Totals span every row in masteries regardless of domain. An activity counts as mastered at
     * level 10 or above, and the percentage is rounded: 3 of 7 gives 42.86, shown as 43%. With no
     * rows the percentage is 0 instead of dividing by zero.
     */
    private void renderGlobalHeroStats(class_332 ctx, int x, int y, int w, int h, int mouseX, int mouseY) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, 0xFF0F172A, 0xFF24344D, 1);
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 8, 0x12FFFFFF);

        int totalPoints = 0;
        int totalXp = 0;
        int totalMastered = 0;
        int totalActivities = this.masteries.size();

        for (JsonElement element : this.masteries) {
            JsonObject row = element.getAsJsonObject();
            totalPoints += integer(row, "mastery_points");
            totalXp += integer(row, "xp_total");
            if (integer(row, "level") >= 10) {
                totalMastered++;
            }
        }

        int percent = totalActivities > 0 ? (int) Math.round((totalMastered * 100.0) / (double) totalActivities) : 0;

        boolean wide = w >= 650;
        // Wide layout splits the strip into four equal columns; otherwise a two-by-two grid with
        // the second row starting 34 px lower. Every item receives its tooltip list, built on
        // every frame even when nothing is hovered.
        if (wide) {
            int colW = w / 4;
            this.drawHeroStatItem(ctx, x + 12, y + 8, colW - 16, h - 16, "🏆 " + tr("Points Totaux", "Total Points"), totalPoints + " PM", CYAN, this.tooltipCommunityPoints(), mouseX, mouseY);
            this.drawHeroStatItem(ctx, x + colW + 6, y + 8, colW - 16, h - 16, "★ " + tr("Maîtrisées", "Mastered"), totalMastered + " / " + totalActivities + " (" + percent + "%)", 0xFF10B981, this.tooltipCommunityMastered(), mouseX, mouseY);
            this.drawHeroStatItem(ctx, x + colW * 2 + 6, y + 8, colW - 16, h - 16, "⚡ " + tr("XP Collective", "Collective XP"), totalXp + " XP", PURPLE, this.tooltipCommunityXp(), mouseX, mouseY);
            this.drawHeroStatItem(ctx, x + colW * 3 + 6, y + 8, colW - 16, h - 16, "👥 " + tr("Partage Communauté", "Community Sharing"), masterySharePercentage + "% (" + community.tag + ")", 0xFFCBD5E1, this.tooltipCommunityShare(), mouseX, mouseY);
        } else {
            int colW = w / 2;
            int rowH = (h - 12) / 2;
            this.drawHeroStatItem(ctx, x + 12, y + 6, colW - 16, rowH, "🏆 " + tr("Points Totaux", "Total Points"), totalPoints + " PM", CYAN, this.tooltipCommunityPoints(), mouseX, mouseY);
            this.drawHeroStatItem(ctx, x + colW + 6, y + 6, colW - 16, rowH, "★ " + tr("Maîtrisées", "Mastered"), totalMastered + " / " + totalActivities + " (" + percent + "%)", 0xFF10B981, this.tooltipCommunityMastered(), mouseX, mouseY);
            this.drawHeroStatItem(ctx, x + 12, y + 34, colW - 16, rowH, "⚡ " + tr("XP Collective", "Collective XP"), totalXp + " XP", PURPLE, this.tooltipCommunityXp(), mouseX, mouseY);
            this.drawHeroStatItem(ctx, x + colW + 6, y + 34, colW - 16, rowH, "👥 " + tr("Partage", "Sharing"), masterySharePercentage + "% (" + community.tag + ")", 0xFFCBD5E1, this.tooltipCommunityShare(), mouseX, mouseY);
        }
    }

    /**
     * The info icon is placed 5 px after the measured title text, so its position follows the
     * label length. Hovering the icon (with a 2 px margin) or the whole item box stores this
     * item's tooltip; when several overlap, the last one drawn in the frame wins.
     */
    private void drawHeroStatItem(class_332 ctx, int x, int y, int itemW, int itemH, String title, String value, int valueColor, List<class_2561> tooltip, int mouseX, int mouseY) {
        int titleW = field_22793.method_1727(title);
        int iconX = x + titleW + 5;
        int iconY = y - 1;
        int iconW = 11;
        int iconH = 11;

        boolean iconHover = inside(mouseX, mouseY, iconX - 2, iconY - 1, iconW + 4, iconH + 2);
        boolean boxHover = inside(mouseX, mouseY, x, y, itemW, itemH);
        if (iconHover || boxHover) {
            this.hoveredStatTooltip = tooltip;
        }

        // Render header text
        ctx.method_51433(field_22793, title, x, y, (iconHover || boxHover) ? 0xFFFFFFFF : MUTED, false);
        // Draw interactive info icon button
        ModernRenderer.drawRoundedRectWithBorder(ctx, iconX, iconY, iconW, iconH, 5, iconHover ? 0x4038BDF8 : 0x250F172A, iconHover ? CYAN : 0x6038BDF8, 1);
        ctx.method_25300(field_22793, "i", iconX + 6, iconY + 2, iconHover ? 0xFFFFFFFF : CYAN);

        ctx.method_25303(field_22793, value, x, y + 13, valueColor);
    }

    /**
     * Aggregates the domain's rows on every frame: points and XP are summed, and mastered means
     * level 10 or higher. A domain with no rows shows zeros and a 0% bar. Hovering records the
     * domain in hoveredHubDomain.
     */
    private void renderDomainCard(class_332 ctx, String domain, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean hover = inside(mouseX, mouseY, x, y, w, h);
        int color = domainColor(domain);
        List<JsonObject> rows = domainRows(domain);

        // Compute domain aggregated stats
        int totalPm = rows.stream().mapToInt(r -> integer(r, "mastery_points")).sum();
        int totalXp = rows.stream().mapToInt(r -> integer(r, "xp_total")).sum();
        int totalMaxed = (int) rows.stream().filter(r -> integer(r, "level") >= 10).count();
        int totalActivities = rows.size();

        if (hover) {
            this.hoveredHubDomain = domain;
        }

        // Card Background & Border
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, hover ? 0xFF1A263B : CARD, hover ? color : 0xFF27354D, 1);
        if (hover) {
            // Keeps the domain hue and replaces its alpha with 0x1A for a faint overlay.
            ModernRenderer.drawGlassRect(ctx, x, y, w, h, 8, 0x1A000000 | (color & 0xFFFFFF));
        }

        // Colored accent line on top
        ctx.method_25294(x + 10, y + 1, x + w - 10, y + 2, hover ? color : (color & 0x40FFFFFF));

        // Item icon box
        int iconBoxX = x + 10;
        int iconBoxY = y + 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, iconBoxX, iconBoxY, 26, 26, 6, 0xFF0F172A, hover ? color : 0xFF2F405E, 1);
        drawItem(ctx, domainIconItem(domain), iconBoxX + 5, iconBoxY + 5);

        // Draw PM Badge on top-right
        String pmStr = totalPm + " PM";
        // The badge is sized to the points text plus 12 px of padding and aligned 8 px from the
        // card's right edge; the description width below depends on where it lands.
        int pmW = field_22793.method_1727(pmStr) + 12;
        int pmX = x + w - pmW - 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, pmX, y + 8, pmW, 16, 4, 0xFF0F172A, hover ? color : 0x6038BDF8, 1);
        ctx.method_25300(field_22793, pmStr, pmX + pmW / 2, y + 12, color);

        // Name & description
        String name = domainName(domain);
        ctx.method_25303(field_22793, name, x + 42, y + 9, hover ? 0xFFFFFFFF : 0xFFE2E8F0);

        String subtitle = domainDescription(domain);
        // The description may run from x + 42 to 8 px before the badge, never narrower than 48 px;
        // longer text scrolls.
        int descMaxW = Math.max(48, pmX - (x + 42) - 8);
        ModernRenderer.drawScrollingText(ctx, field_22793, subtitle, x + 42, y + 21, descMaxW, SUBTITLE, false);

        // Summary stats bar
        int barX = x + 10;
        int barW = w - 20;
        int masterY = y + 38;

        int percent = totalActivities > 0 ? (int) Math.round((totalMaxed * 100.0) / (double) totalActivities) : 0;
        String progressStr = totalMaxed + "/" + totalActivities + " " + tr("activités", "activities") + " (" + percent + "%)";
        ctx.method_51433(this.field_22793, progressStr, barX, masterY, MUTED, false);

        if (h < 72 && hover) {
            String openText = tr("Explorer →", "Explore →");
            ctx.method_25303(this.field_22793, openText, x + w - field_22793.method_1727(openText) - 10, masterY, color);
        }

        // Progress bar underneath
        int barY = masterY + 11;
        ctx.method_25294(barX, barY, barX + barW, barY + 4, 0xFF1E293B);
        // Fill is the mastered share of the bar width, rounded and capped at barW: with barW 240
        // and 2 of 5 mastered it is 96 px.
        int fillW = totalActivities > 0 ? Math.min(barW, Math.round(((float) (barW * totalMaxed)) / (float) totalActivities)) : 0;
        ctx.method_25294(barX, barY, barX + fillW, barY + 4, color);

        // Subtle XP summary (extra short text on higher cards)
        if (h >= 72) {
            int yieldY = barY + 8;
            String xpText = "⚡ " + tr("XP Collective : ", "Collective XP: ") + totalXp + " XP";
            ctx.method_51433(this.field_22793, xpText, barX, yieldY, 0xFFCBD5E1, false);
            if (hover) {
                String openText = tr("Explorer →", "Explore →");
                ctx.method_25303(this.field_22793, openText, x + w - field_22793.method_1727(openText) - 10, yieldY, color);
            }
        }
    }

    /**
     * Stacks the summary strip, filter tabs and the tile grid for the selected domain, then
     * updates maxScroll for this view. Tiles are 62 px with 8 px gaps; columns are how many fit in
     * contentW, clamped to 3..10. With panelW 840, contentW 804 fits 11, so 10 columns, a 692 px
     * grid and a 56 px left offset to centre it.
     */
    private void renderDomainView(class_332 ctx, int mouseX, int mouseY) {
        // Row 1: Category summary stat boxes
        int summaryY = panelY + 54;
        int summaryH = this.summaryHeight();
        this.renderDomainSummaryStrip(ctx, panelX + 14, summaryY, panelW - 28, summaryH, mouseX, mouseY);

        // Row 2: Filter categories Tabs
        int filterY = summaryY + summaryH + 8;
        this.renderFilterTabs(ctx, panelX + 14, filterY, panelW - 28, mouseX, mouseY);

        // Row 3: Activity grid
        int contentX = panelX + 14;
        int contentY = filterY + 28;
        int contentW = panelW - 36;
        // The content height depends on summaryHeight, so the grid start moves down 20 px when the
        // summary wraps to two rows.
        int contentH = (panelY + panelH - 14) - contentY;

        int tileW = 62;
        int tileH = 62;
        int gap = 8;
        int columns = Math.max(3, Math.min(10, (contentW + gap) / (tileW + gap)));
        int gridW = columns * tileW + Math.max(0, columns - 1) * gap;
        int gridX = contentX + Math.max(0, (contentW - gridW) / 2);

        List<JsonObject> filteredActivities = this.getFilteredActivities();
        // Ceiling division of tiles by columns; an empty list gives 0 rows and fullH 0, so
        // maxScroll becomes 0.
        int rows = (filteredActivities.size() + columns - 1) / columns;
        int fullH = rows * tileH + Math.max(0, rows - 1) * gap;
        this.maxScroll = Math.max(0, fullH - contentH);
        this.scroll = class_3532.method_15340(this.scroll, 0, this.maxScroll);

        ctx.method_44379(contentX, contentY, contentX + contentW, contentY + contentH);
        if (filteredActivities.isEmpty()) {
            ctx.method_25300(this.field_22793, tr("Aucune activité dans cette catégorie.", "No activities in this category."), contentX + contentW / 2, contentY + contentH / 2, MUTED);
        } else {
            for (int i = 0; i < filteredActivities.size(); i++) {
                int row = i / columns;
                int col = i % columns;
                int x = gridX + col * (tileW + gap);
                int y = contentY + row * (tileH + gap) - this.scroll;

                // Skips tiles lying entirely above or below the visible band, so only tiles
                // overlapping the viewport are drawn.
                if (y + tileH >= contentY && y <= contentY + contentH) {
                    // A tile is only considered hovered when the cursor is also inside the content
                    // rectangle, so a tile partly hidden by the clip cannot be hovered from
                    // outside the grid area.
                    boolean canHover = inside(mouseX, mouseY, contentX, contentY, contentW, contentH);
                    this.renderActivityTile(ctx, filteredActivities.get(i), x, y, tileW, tileH,
                            canHover && inside(mouseX, mouseY, x, y, tileW, tileH));
                }
            }
        }
        ctx.method_44380();

        // Scrollbar rendering for Domain view
        if (this.maxScroll > 0) {
            // The bar sits 6 px right of the content area; method_25402 uses a wider zone starting
            // 2 px right of it for the click.
            this.renderScrollbar(ctx, contentX + contentW + 6, contentY, contentH);
        }
    }

    /**
     * Shared by renderDomainView, method_25402 and method_25403 so the filter row and grid
     * positions agree. The test is on the strip width panelW - 28, so a panelW of 678 or more
     * gives the single-row height.
     */
    private int summaryHeight() {
        // Wide layouts fit all four metrics in one row; narrow ones need two rows.
        return panelW - 28 >= 650 ? 44 : 64;
    }

    /**
     * Same metrics as a hub card but limited to the selected domain, laid out as four columns when
     * the strip is at least 650 px wide and as a two-by-two grid otherwise.
     */
    private void renderDomainSummaryStrip(class_332 ctx, int x, int y, int w, int h, int mouseX, int mouseY) {
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, PANEL, 0xFF273653, 1);
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 8, 0x10FFFFFF);

        List<JsonObject> rows = domainRows(this.selectedDomain);
        int totalPm = rows.stream().mapToInt(r -> integer(r, "mastery_points")).sum();
        int totalXp = rows.stream().mapToInt(r -> integer(r, "xp_total")).sum();
        int totalMaxed = (int) rows.stream().filter(r -> integer(r, "level") >= 10).count();
        int totalActivities = rows.size();
        int percent = totalActivities > 0 ? (int) Math.round((totalMaxed * 100.0) / (double) totalActivities) : 0;

        if (w >= 650) {
            int colW = w / 4;
            this.drawSummaryItem(ctx, x + 12, y + 8, colW - 16, h - 16, "★ " + tr("Activités Maîtrisées", "Mastered Activities"), totalMaxed + " / " + totalActivities + " (" + percent + "%)", 0xFFFFFFFF, this.tooltipDomainMastered(), mouseX, mouseY);
            this.drawSummaryItem(ctx, x + colW + 6, y + 8, colW - 16, h - 16, "🏆 " + tr("Points de Maîtrise", "Mastery Points"), totalPm + " PM", this.domainColor(this.selectedDomain), this.tooltipDomainPoints(), mouseX, mouseY);
            this.drawSummaryItem(ctx, x + colW * 2 + 6, y + 8, colW - 16, h - 16, "⚡ " + tr("XP Collective", "Collective XP"), totalXp + " XP", PURPLE, this.tooltipDomainXp(), mouseX, mouseY);
            this.drawSummaryItem(ctx, x + colW * 3 + 6, y + 8, colW - 16, h - 16, "👥 " + tr("Partage Communauté", "Community Sharing"), masterySharePercentage + "% (" + community.tag + ")", 0xFFCBD5E1, this.tooltipDomainShare(), mouseX, mouseY);
        } else {
            int colW = w / 2;
            int rowH = (h - 12) / 2;
            this.drawSummaryItem(ctx, x + 12, y + 6, colW - 16, rowH, "★ " + tr("Maîtrisées", "Mastered"), totalMaxed + " / " + totalActivities + " (" + percent + "%)", 0xFFFFFFFF, this.tooltipDomainMastered(), mouseX, mouseY);
            this.drawSummaryItem(ctx, x + colW + 6, y + 6, colW - 16, rowH, "🏆 " + tr("Points", "Points"), totalPm + " PM", this.domainColor(this.selectedDomain), this.tooltipDomainPoints(), mouseX, mouseY);
            this.drawSummaryItem(ctx, x + 12, y + 32, colW - 16, rowH, "⚡ " + tr("XP Collective", "Collective XP"), totalXp + " XP", PURPLE, this.tooltipDomainXp(), mouseX, mouseY);
            this.drawSummaryItem(ctx, x + colW + 6, y + 32, colW - 16, rowH, "👥 " + tr("Partage", "Sharing"), masterySharePercentage + "% (" + community.tag + ")", 0xFFCBD5E1, this.tooltipDomainShare(), mouseX, mouseY);
        }
    }

    /**
     * Same layout and hover rule as drawHeroStatItem; the last hovered item drawn in the frame
     * supplies the tooltip.
     */
    private void drawSummaryItem(class_332 ctx, int x, int y, int itemW, int itemH, String title, String value, int valueColor, List<class_2561> tooltip, int mouseX, int mouseY) {
        int titleW = field_22793.method_1727(title);
        int iconX = x + titleW + 5;
        int iconY = y - 1;
        int iconW = 11;
        int iconH = 11;

        boolean iconHover = inside(mouseX, mouseY, iconX - 2, iconY - 1, iconW + 4, iconH + 2);
        boolean boxHover = inside(mouseX, mouseY, x, y, itemW, itemH);
        if (iconHover || boxHover) {
            this.hoveredStatTooltip = tooltip;
        }

        // Render header text
        ctx.method_51433(this.field_22793, title, x, y, (iconHover || boxHover) ? 0xFFFFFFFF : MUTED, false);
        // Draw interactive info icon button
        ModernRenderer.drawRoundedRectWithBorder(ctx, iconX, iconY, iconW, iconH, 5, iconHover ? 0x4038BDF8 : 0x250F172A, iconHover ? CYAN : 0x6038BDF8, 1);
        ctx.method_25300(this.field_22793, "i", iconX + 6, iconY + 2, iconHover ? 0xFFFFFFFF : CYAN);

        ctx.method_25303(this.field_22793, value, x, y + 13, valueColor);
    }

    /**
     * Tab order follows ActivityFilter.values(), and the labels array is written in that same
     * order, so adding or reordering a constant requires updating both. Counts use the same rules
     * as getFilteredActivities. Tab width is the strip width minus 6 px gaps divided by four,
     * capped at 125: an 812 px strip gives 125.
     */
    private void renderFilterTabs(class_332 ctx, int x, int y, int w, int mouseX, int mouseY) {
        ActivityFilter[] filters = ActivityFilter.values();
        List<JsonObject> all = this.domainRows(this.selectedDomain);
        int allCount = all.size();
        int inProgCount = (int) all.stream().filter(r -> integer(r, "level") < 10).count();
        int maxedCount = (int) all.stream().filter(r -> integer(r, "level") >= 10).count();
        // Cap reached counts rows at level 10 or above plus rows whose progress_percentage is 100
        // or more, so it always includes every maxed row.
        int capCount = (int) all.stream().filter(r -> integer(r, "level") >= 10 || integer(r, "progress_percentage") >= 100).count();

        String[] labels = {
            tr("Toutes (" + allCount + ")", "All (" + allCount + ")"),
            tr("En cours (" + inProgCount + ")", "In Progress (" + inProgCount + ")"),
            tr("Maxées ★ (" + maxedCount + ")", "Maxed ★ (" + maxedCount + ")"),
            tr("Palier atteint (" + capCount + ")", "Cap Reached (" + capCount + ")")
        };

        int tabW = Math.min(125, (w - (filters.length - 1) * 6) / filters.length);

        for (int i = 0; i < filters.length; i++) {
            int tx = x + i * (tabW + 6);
            boolean active = this.activeFilter == filters[i];
            boolean hover = inside(mouseX, mouseY, tx, y, tabW, 20);

            int tabBg = active ? 0xFF1E293B : (hover ? 0x301E293B : 0x15111827);
            int tabBorder = active ? this.domainColor(this.selectedDomain) : (hover ? 0x8038BDF8 : 0x302A3956);

            ModernRenderer.drawRoundedRectWithBorder(ctx, tx, y, tabW, 20, 5, tabBg, tabBorder, 1);

            int textColor = active ? 0xFFFFFFFF : (hover ? 0xFFD5DFEE : MUTED);
            ctx.method_25300(this.field_22793, labels[i], tx + tabW / 2, y + 6, textColor);
        }
    }

    /**
     * Returns the rows of the selected domain that pass the active filter, reusing the previous
     * result while the masteries array, domain and filter are unchanged. For rows with
     * level/progress 3/100, 10/20 and 7/50: IN_PROGRESS keeps the first and third, MAXED the
     * second, CAP_REACHED the first and second, ALL all three. The stored list is an immutable
     * copy.
     */
    private List<JsonObject> getFilteredActivities() {
        List<JsonObject> all = this.domainRows(this.selectedDomain);

        if (this.filteredSource == this.masteries
                && this.filteredDomain.equals(this.selectedDomain)
                && this.filteredMode == this.activeFilter) {
            return this.filteredCache;
        }
        List<JsonObject> filtered = new ArrayList<>();
        for (JsonObject row : all) {
            int level = integer(row, "level");
            int pct = integer(row, "progress_percentage");

            switch (this.activeFilter) {
                case IN_PROGRESS:
                    if (level < 10) filtered.add(row);
                    break;
                case MAXED:
                    if (level >= 10) filtered.add(row);
                    break;
                case CAP_REACHED:
                    if (level >= 10 || pct >= 100) filtered.add(row);
                    break;
                case ALL:
                default:
                    filtered.add(row);
                    break;
            }
        }
        this.filteredSource = this.masteries;
        this.filteredDomain = this.selectedDomain;
        this.filteredMode = this.activeFilter;
        this.filteredCache = List.copyOf(filtered);
        return this.filteredCache;
    }

    /**
     * Hovering stores this row as hoveredMastery for the detail card. Maxed tiles keep a purple
     * border even without hover, and the level badge shows a star at 10 or above and otherwise at
     * least 1, so level 0 displays as 1.
     */
    private void renderActivityTile(class_332 ctx, JsonObject activity, int x, int y, int w, int h, boolean hover) {
        if (hover) {
            this.hoveredMastery = activity;
        }

        int level = integer(activity, "level");
        int pct = integer(activity, "progress_percentage");
        boolean maxed = level >= 10;

        int borderColor = maxed ? PURPLE : (hover ? domainColor(this.selectedDomain) : 0xFF27364F);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, hover ? 0xFF1C283F : CARD, borderColor, 1);
        if (hover) {
            ModernRenderer.drawGlassRect(ctx, x, y, w, h, 8, 0x1A000000 | (domainColor(this.selectedDomain) & 0xFFFFFF));
        }

        // Icon Box in center
        int iconBoxSize = 26;
        int iconX = x + (w - iconBoxSize) / 2;
        int iconY = y + 10;
        this.drawActivityVisual(ctx, activity, iconX, iconY, iconBoxSize);

        // Tiny corner Level Badge
        int badgeColor = this.tierColor(level);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + w - 17, y + 3, 14, 13, 3, 0xE60F172A, badgeColor, 1);
        String levelStr = maxed ? "★" : String.valueOf(Math.max(1, level));
        ctx.method_25300(this.field_22793, levelStr, x + w - 10, y + 6, badgeColor);

        // Slim rounded progress bar bottom
        int barX = x + 6;
        int barY = y + h - 8;
        int barW = w - 12;
        ctx.method_25294(barX, barY, barX + barW, barY + 3, 0xFF1E293B);
        // progress_percentage is clamped to 0..1 before scaling, so 150 fills the bar and negative
        // values leave it empty; with barW 50 and 37% the fill is 18.5, which Math.round turns
        // into 19.
        int fill = (int) Math.round(barW * class_3532.method_15350((double) pct / 100.0, 0.0, 1.0));
        ctx.method_25294(barX, barY, barX + fill, barY + 3, maxed ? PURPLE : this.domainColor(this.selectedDomain));
    }

    /**
     * Because maxScroll equals content height minus h in the domain view, h + maxScroll is the
     * full content height and the thumb is the visible fraction of h, at least 24 px: h 300 with
     * maxScroll 200 gives 180. method_25403 repeats this formula to map drag distance back to
     * scroll.
     */
    private void renderScrollbar(class_332 ctx, int x, int y, int h) {
        ctx.method_25294(x, y, x + 4, y + h, 0xFF1F2937);
        int thumbH = Math.max(24, (int) Math.round((double) h * h / (h + this.maxScroll)));
        int thumbY = y + (int) Math.round((h - thumbH) * (double) this.scroll / this.maxScroll);
        ctx.method_25294(x, thumbY, x + 4, thumbY + thumbH, this.isDraggingScrollbar ? 0xFFFFFFFF : this.domainColor(this.selectedDomain));
    }

    /**
     * Builds the detail card for one activity. The objective comes from objectiveText by
     * mastery_key and falls back to the localized description when that text is blank. Height is
     * 112 px of fixed content plus every wrapped objective and note line, capped at the screen
     * height minus 20.
     */
    private void renderHoverDetails(class_332 ctx, JsonObject activity, int mouseX, int mouseY) {
        int w = Math.min(310, this.field_22789 - 20);
        int barW = w - 24;
        String key = string(activity, "mastery_key", "");
        String obj = objectiveText(key);
        if (obj.isBlank()) obj = string(activity, this.en() ? "description_en" : "description_fr", "");
        String note = tr("Les gains et l'XP de maîtrise sont partagés avec votre communauté.", "Mastery points and XP are shared across your community.");
        int lineH = this.field_22793.field_2000 + 1;
        List<class_5481> objLines = this.field_22793.method_1728(class_2561.method_43470("✓ " + this.tr("Objectif : ", "Objective: ") + obj), barW);
        List<class_5481> noteLines = this.field_22793.method_1728(class_2561.method_43470("ℹ " + note), barW);

        int calculatedH = 112 + (objLines.size() + noteLines.size()) * lineH;
        int h = Math.min(calculatedH, this.field_22790 - 20);
        // The card opens 14 px right of the cursor, flips to the left when it would pass 8 px from
        // the right edge, and is then clamped inside 8 px margins; with field_22789 400 and mouseX
        // 300 it flips to -24 and is clamped to 8.
        int x = mouseX + 14;
        if (x + w > this.field_22789 - 8) {
            x = mouseX - w - 14;
        }
        x = class_3532.method_15340(x, 8, Math.max(8, this.field_22789 - w - 8));
        int y = class_3532.method_15340(mouseY - 20, 8, Math.max(8, this.field_22790 - h - 8));

        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, 0xF80E1726, this.domainColor(this.selectedDomain), 1);
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 8, 0x20000000);
        this.drawActivityVisual(ctx, activity, x + 12, y + 9, 24);
        String name = string(activity, this.en() ? "name_en" : "name_fr", key);
        int level = integer(activity, "level");
        int points = integer(activity, "mastery_points");
        int next = integer(activity, "next_level_points");
        int pct = integer(activity, "progress_percentage");
        int xp = integer(activity, "xp_total");
        int pmPerUnit = integer(activity, "pm_per_unit");
        int xpPerUnit = integer(activity, "xp_per_unit");
        // Missing or non-positive per-unit values fall back to 10 XP and 1 PM so the gains line
        // never shows zero.
        if (xpPerUnit <= 0) xpPerUnit = 10;
        if (pmPerUnit <= 0) pmPerUnit = 1;
        ctx.method_25303(this.field_22793, name, x + 40, y + 9, 0xFFFFFFFF);
        ctx.method_51433(this.field_22793, this.tierTitle(level), x + 40, y + 21, this.tierColor(level), false);
        int barX = x + 12;
        int barY = y + 36;
        ctx.method_25294(barX, barY, barX + barW, barY + 4, 0xFF1E293B);
        // At level 10 or above the bar is drawn full regardless of progress_percentage.
        int pmFill = level >= 10 ? barW : (int) Math.round(barW * class_3532.method_15350((double) pct / 100.0, 0.0, 1.0));
        ctx.method_25294(barX, barY, barX + pmFill, barY + 4, level >= 10 ? PURPLE : this.domainColor(this.selectedDomain));
        String pmText = level >= 10 ? points + " PM · " + this.tr("MAX ATTEINT", "MAX REACHED") : points + " / " + next + " PM (" + pct + "%)";
        ctx.method_51433(this.field_22793, pmText, barX, barY + 6, MUTED, false);
        int ty = barY + 18;
        String gains = "✦ +" + pmPerUnit + " PM  ·  +" + xpPerUnit + " XP Collective  ·  Cumul : " + xp + " XP";
        // When the full gains text would not fit inside the badge minus 6 px, a shorter form with
        // the same three numbers is used.
        if (this.field_22793.method_1727(gains) > barW - 6) {
            gains = "✦ +" + pmPerUnit + " PM · +" + xpPerUnit + " XP (" + xp + " tot)";
        }
        ModernRenderer.drawRoundedRectWithBorder(ctx, barX, ty, barW, 15, 4, 0xFF13231B, 0xFF10B981, 1);
        ctx.method_25300(this.field_22793, gains, barX + barW / 2, ty + 4, 0xFF7EE787);
        ty += 19;
        String shareInfo = "👥 " + this.tr("Partage : ", "Share: ") + "§b" + masterySharePercentage + "%§7 " + this.tr("reversé à la communauté", "granted to community");
        ctx.method_51433(this.field_22793, shareInfo, barX, ty, 0xFFCBD5E1, false);
        ty += 13;
        String nextLevelText = level >= 10 
                ? "★ " + this.tr("Maîtrise maximale atteinte pour la communauté.", "Maximum Mastery reached for the community.")
                : "⚡ " + this.tr("Niveau suivant : ", "Next level: ") + "§e" + (level + 1) + "/10§7 · " + this.tr("Seuil ", "Threshold ") + "§b" + next + " PM";
        ctx.method_51433(this.field_22793, nextLevelText, barX, ty, level >= 10 ? PURPLE : GOLD, false);
        ty += 13;
        // drawWrapped returns the y below its last line, and the extra 2 px separate the two
        // wrapped blocks.
        int objectiveBottom = drawWrapped(ctx, "✓ " + tr("Objectif : ", "Objective: ") + obj, barX, ty, barW, 0xFFE2E8F0) + 2;
        // The supplementary note must start below the full wrapped objective,
        // not on the objective's first line.
        drawWrapped(ctx, "ℹ " + note, barX, objectiveBottom, barW, MUTED);
    }

    /**
     * Wraps text to the given width and draws one line per field_2000 + 1 pixels, returning the y
     * just below the last line so callers can stack blocks.
     */
    private int drawWrapped(class_332 ctx, String text, int x, int y, int width, int color) {
        List<class_5481> lines = this.field_22793.method_1728(class_2561.method_43470(text), width);
        int cy = y;
        for (class_5481 line : lines) {
            ctx.method_51430(this.field_22793, line, x, cy, color, false);
            cy += this.field_22793.field_2000 + 1;
        }
        return cy;
    }

    /**
     * Tries the visuals in order and returns at the first one that draws: an npc_head skin, a
     * texture from the allowed folder, then a rotating card preview; when none succeeds it falls
     * back to the row's icon_item. Cards rotate on wall-clock time with an interval of rotate_ms
     * floored at 250 ms (default 1000): with 3 cards at 7500 ms the index is 7 mod 3 = 1. The star
     * is only added when a card preview actually rendered.
     */
    private void drawActivityVisual(class_332 ctx, JsonObject row, int x, int y, int size) {
        if (row.has("visual") && row.get("visual").isJsonObject()) {
            JsonObject visual = row.getAsJsonObject("visual");
            String type = string(visual, "type", "");
            if ("npc_head".equals(type) && visual.has("skin_url") && this.drawNpcHead(ctx, string(visual, "skin_url", ""), x, y, size)) {
                return;
            }

            if ("texture".equals(type) && visual.has("texture_id")) {
                int tint = integer(visual, "tint_color");
                if (this.drawCatalogTexture(ctx, string(visual, "texture_id", ""), tint, x, y, size)) {
                    return;
                }
            }

            if (visual.has("cards") && visual.get("cards").isJsonArray()) {
                JsonArray cards = visual.getAsJsonArray("cards");
                if (!cards.isEmpty()) {
                    long interval = Math.max(250L, visual.has("rotate_ms") ? visual.get("rotate_ms").getAsLong() : 1000L);
                    int index = Math.floorMod(System.currentTimeMillis() / interval, cards.size());
                    JsonObject card = cards.get(index).getAsJsonObject();
                    String icon = string(card, "icon", "");
                    String rarity = string(card, "rarity", "common");
                    int grade = integer(card, "grade");
                    boolean rendered = CardDexPreviewRenderer.draw(ctx, icon, rarity, grade, x, y, size);
                    if (rendered) {
                        if (visual.has("show_star") && visual.get("show_star").getAsBoolean()) {
                            this.drawGoldStar(ctx, x + size - 8, y + 1);
                        }
                        return;
                    }
                }
            }
        }
        // Scales a 16 px item up to the requested size but never shrinks it: 26 gives 1.625, 24
        // gives 1.5. A missing or blank icon_item uses minecraft:barrier.
        float scale = Math.max(1.0f, (float) size / 16.0f);
        String iconItem = string(row, "icon_item", "minecraft:barrier");
        this.drawItemScaled(ctx, iconItem, x, y, scale);
    }

    /**
     * Draws the item registered under rawId. When the id is not registered, two specific ids are
     * replaced by vanilla items (an apple and a book) if those exist; any other unknown id draws
     * nothing. Exceptions are swallowed so a bad id leaves an empty icon slot instead of breaking
     * the frame.
     */
    private void drawItem(class_332 ctx, String rawId, int x, int y) {
        try {
            class_2960 id = class_2960.method_12829(rawId == null ? "" : rawId);
            if (id != null && class_7923.field_41178.method_10250(id)) {
                ctx.method_51427(new class_1799((class_1935)class_7923.field_41178.method_10223(id)), x, y);
                return;
            }
            if ("cobblemon:red_apricorn".equals(rawId) && (id == null || !class_7923.field_41178.method_10250(id))) {
                class_2960 fallback = class_2960.method_12829("minecraft:apple");
                if (fallback != null && class_7923.field_41178.method_10250(fallback)) {
                    ctx.method_51427(new class_1799((class_1935)class_7923.field_41178.method_10223(fallback)), x, y);
                    return;
                }
            }
            if ("academy:card_album".equals(rawId) && (id == null || !class_7923.field_41178.method_10250(id))) {
                class_2960 fallback = class_2960.method_12829("minecraft:book");
                if (fallback != null && class_7923.field_41178.method_10250(fallback)) {
                    ctx.method_51427(new class_1799((class_1935)class_7923.field_41178.method_10223(fallback)), x, y);
                }
            }
        }
        catch (Exception exception) {
            // Ignore potential missing icons safely
        }
    }

    /**
     * Translates to x,y before scaling and draws the item at the origin, so the scale grows the
     * icon from its top-left corner instead of also moving it; the pop restores the matrix for
     * later draws.
     */
    private void drawItemScaled(class_332 ctx, String rawId, int x, int y, float scale) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0.0f);
        ctx.method_51448().method_22905(scale, scale, 1.0f);
        this.drawItem(ctx, rawId, 0, 0);
        ctx.method_51448().method_22909();
    }

    /**
     * Only ids in the velneza namespace under textures/pokekart/ are drawn. Anything else
     * returns false so the caller falls through to the next visual.
     */
    private boolean drawCatalogTexture(class_332 ctx, String rawId, int tint, int x, int y, int size) {
        class_2960 texture = class_2960.method_12829(rawId == null ? "" : rawId);
        if (texture != null && "velneza".equals(texture.method_12836()) && texture.method_12832().startsWith("textures/pokekart/")) {
            // Only a tint above zero is applied, split into its red, green and blue bytes;
            // 0x00FF8000 gives 1.0, about 0.5 and 0. Zero or a negative value leaves white, and
            // the finally block resets the colour even when drawing fails.
            float red = tint > 0 ? (float)(tint >> 16 & 0xFF) / 255.0f : 1.0f;
            float green = tint > 0 ? (float)(tint >> 8 & 0xFF) / 255.0f : 1.0f;
            float blue = tint > 0 ? (float)(tint & 0xFF) / 255.0f : 1.0f;
            try {
                ctx.method_51422(red, green, blue, 1.0f);
                ctx.method_25293(texture, x, y, size, size, 0.0f, 0.0f, size, size, size, size);
                return true;
            }
            catch (Throwable ignored) {
                return false;
            }
            finally {
                ctx.method_51422(1.0f, 1.0f, 1.0f, 1.0f);
            }
        }
        return false;
    }

    private boolean drawNpcHead(class_332 ctx, String skinUrl, int x, int y, int size) {
        if (skinUrl == null || skinUrl.isBlank()) {
            return false;
        }
        try {
            // A null from the loader means no texture is available yet, and returning false lets
            // drawActivityVisual move on to the next visual.
            class_2960 texture = NpcSkinLoader.getOrDefault(skinUrl, null);
            if (texture == null) {
                return false;
            }
            // Draws the 8x8 region at (8,8) of a 64x64 texture scaled to size, then the 8x8 region
            // at (40,8) over it.
            ctx.method_25293(texture, x, y, size, size, 8.0f, 8.0f, 8, 8, 64, 64);
            ctx.method_25293(texture, x, y, size, size, 40.0f, 8.0f, 8, 8, 64, 64);
            return true;
        }
        catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Raises the z offset by 400 and turns off the depth test so the star is not hidden by the
     * card preview; the finally block restores both even if drawing throws.
     */
    private void drawGoldStar(class_332 ctx, int x, int y) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0.0f, 0.0f, 400.0f);
        RenderSystem.disableDepthTest();
        try {
            ctx.method_25294(x - 2, y - 2, x + 10, y + 10, 0xD0080A10);
            ctx.method_25303(this.field_22793, "★", x, y, 0xFFFFD740);
        }
        finally {
            RenderSystem.enableDepthTest();
            ctx.method_51448().method_22909();
        }
    }

    /**
     * Only button 0 is handled here. Checks run in a fixed order: close button, hub navigation,
     * filter tabs, domain scrollbar, then hub cards and hub scrollbar, and the first match
     * consumes the click. Every hit box is recomputed with the same formulas the render methods
     * use, so a layout change there must be mirrored here.
     */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0) return super.method_25402(mouseX, mouseY, button);

        // General Close button check
        if (inside(mouseX, mouseY, panelX + panelW - 32, panelY + 11, 24, 24)) {
            this.method_25419();
            return true;
        }

        // Domain view -> Back to hub button
        if (!selectedDomain.isBlank()) {
            // Must match the button width and x used in renderFrame, otherwise the click area
            // drifts from the drawn button.
            int navBtnW = Math.min(130, Math.max(86, field_22793.method_1727(tr("Hub Maîtrises", "Masteries Hub")) + 22));
            int navBtnX = panelX + panelW - navBtnW - 38;
            if (inside(mouseX, mouseY, navBtnX, panelY + 11, navBtnW, 24)) {
                // Leaving a domain resets scroll and the filter so the hub starts at the top and
                // the next domain opens on ALL.
                this.selectedDomain = "";
                this.scroll = 0;
                this.activeFilter = ActivityFilter.ALL;
                return true;
            }
        }

        if (!selectedDomain.isBlank()) {
            // Same y as renderDomainView: summary top at panelY + 54, its height, then an 8 px
            // gap.
            int filterY = panelY + 54 + this.summaryHeight() + 8;
            ActivityFilter[] filters = ActivityFilter.values();
            int tabW = Math.min(125, (panelW - 28 - (filters.length - 1) * 6) / filters.length);
            for (int i = 0; i < filters.length; i++) {
                int tx = panelX + 14 + i * (tabW + 6);
                if (inside(mouseX, mouseY, tx, filterY, tabW, 20)) {
                    this.activeFilter = filters[i];
                    this.scroll = 0;
                    return true;
                }
            }
            // Scrollbar click for Domain View
            int contentY = filterY + 28;
            int contentX = panelX + 14;
            int contentW = panelW - 36;
            int contentH = (panelY + panelH - 14) - contentY;
            // The 14 px wide zone starts 2 px right of the content area and covers the 4 px bar
            // drawn at +6, giving a wider target than the bar itself.
            if (this.maxScroll > 0 && inside(mouseX, mouseY, contentX + contentW + 2, contentY, 14, contentH)) {
                this.isDraggingScrollbar = true;
                this.scrollbarDragStartY = mouseY;
                this.scrollbarDragStartOffset = this.scroll;
                return true;
            }
        }

        // Hub view -> Domain choice & hub scroll bar
        if (selectedDomain.isBlank() && !loading) {
            int statsY = panelY + 54;
            int statsH = panelW >= 680 ? 44 : 64;
            int startY = statsY + statsH + 10;
            int availableH = (panelY + panelH - 14) - startY;

            int columns = panelW >= 640 ? 3 : 2;
            int gap = 10;
            int scrollbarMargin = 12;
            int cardW = (panelW - 28 - scrollbarMargin - (gap * (columns - 1))) / columns;
            int totalDomains = DOMAINS.length;
            int rows = (totalDomains + columns - 1) / columns;
            int cardH = Math.max(76, Math.min(82, (availableH - (gap * Math.max(0, rows - 1))) / Math.max(1, rows)));

            for (int i = 0; i < totalDomains; i++) {
                int col = i % columns;
                int row = i / columns;
                int x = panelX + 14 + col * (cardW + gap);
                int y = startY + row * (cardH + gap) - this.scroll;

                if (inside(mouseX, mouseY, x, y, cardW, cardH)) {
                    this.selectedDomain = DOMAINS[i];
                    this.scroll = 0;
                    this.activeFilter = ActivityFilter.ALL;
                    return true;
                }
            }

            // Scrollbar click Hub View
            if (this.maxScroll > 0 && inside(mouseX, mouseY, panelX + panelW - 16, startY, 12, availableH)) {
                this.isDraggingScrollbar = true;
                this.scrollbarDragStartY = mouseY;
                this.scrollbarDragStartOffset = this.scroll;
                return true;
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * Any button release ends a drag, even one started with another button.
     */
    public boolean method_25406(double mouseX, double mouseY, int button) {
        this.isDraggingScrollbar = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Scroll is computed from the total distance since the press, scaled by maxScroll over the
     * thumb's travel: with 120 px of travel, maxScroll 200 and a 30 px drag it is start + 50,
     * clamped. Using the start offset avoids accumulating rounding errors across events. When the
     * thumb fills the track there is no travel and the drag changes nothing.
     */
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.isDraggingScrollbar && this.maxScroll > 0) {
            if (!selectedDomain.isBlank()) {
                // Domain View scroll bar drag
                int filterY = panelY + 54 + this.summaryHeight() + 8;
                int contentY = filterY + 28;
                int contentH = (panelY + panelH - 14) - contentY;
                int thumbH = Math.max(24, (int) Math.round((double) contentH * contentH / (contentH + this.maxScroll)));
                int trackH = contentH - thumbH;

                if (trackH > 0) {
                    double delta = mouseY - this.scrollbarDragStartY;
                    this.scroll = class_3532.method_15340(this.scrollbarDragStartOffset + (int) Math.round(delta * this.maxScroll / trackH), 0, this.maxScroll);
                }
            } else {
                // Hub View scroll bar
                int statsY = panelY + 54;
                int statsH = panelW >= 680 ? 44 : 64;
                int startY = statsY + statsH + 10;
                int availableH = (panelY + panelH - 14) - startY;

                // availableH + maxScroll equals the hub content height when maxScroll is positive,
                // so this thumb height matches the one drawn in renderHubView.
                int thumbH = Math.max(24, (int) ((float) availableH * availableH / (availableH + this.maxScroll)));
                int trackH = availableH - thumbH;
                if (trackH > 0) {
                    double delta = mouseY - this.scrollbarDragStartY;
                    this.scroll = class_3532.method_15340(this.scrollbarDragStartOffset + (int) Math.round(delta * this.maxScroll / trackH), 0, this.maxScroll);
                }
            }
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Each wheel notch moves 28 px, with positive vertical values scrolling toward the top. The
     * event is consumed only when the current view can scroll.
     */
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        if (this.maxScroll > 0) {
            this.scroll = class_3532.method_15340(this.scroll - (int) Math.round(vertical * 28.0), 0, this.maxScroll);
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Key code 256 first returns from a domain view to the hub, resetting scroll and filter, and
     * only closes the screen when already on the hub.
     */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            if (!this.selectedDomain.isBlank()) {
                this.selectedDomain = "";
                this.scroll = 0;
                this.activeFilter = ActivityFilter.ALL;
                return true;
            }
            this.method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Returns to the screen that opened this one, or to a new CommunityHubScreen when none was
     * given. Nothing happens when field_22787 is null.
     */
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent != null ? this.parent : new CommunityHubScreen());
        }
    }

    /**
     * Returns false unconditionally.
     */
    public boolean method_25421() {
        return false;
    }

    /**
     * Left empty; method_25394 draws LeagueUI.scrim itself before the panel.
     */
    public void method_25420(class_332 ctx, int mx, int my, float delta) {
    }

    /**
     * Tooltip lists are rebuilt on every call and embed the share percentage current at that
     * moment; the empty entry adds a blank spacer line, and the section-sign codes set the colours
     * of the following text.
     */
    private List<class_2561> tooltipCommunityPoints() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§b🏆 " + this.tr("Points Totaux de la Communauté (PM)", "Total Community Mastery Points (MP)")));
        lines.add(class_2561.method_43470("§7" + this.tr("Cumul de l'ensemble des points de maîtrise acquis par tous les membres.", "Cumulative mastery points earned across all members of the community.")));
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470("§f• §a" + this.tr("Progression :", "Progression:") + " §7" + this.tr("Chaque action réalisée par un membre fait progresser le compteur collectif.", "Every action completed by a member increases the collective meter.")));
        lines.add(class_2561.method_43470("§f• §e" + this.tr("Partage :", "Sharing:") + " §7" + this.tr("Taux actuel de transfert fixé à §b" + masterySharePercentage + "%§7.", "Current transfer rate set at §b" + masterySharePercentage + "%§7.")));
        lines.add(class_2561.method_43470("§f• §b" + this.tr("Permanence :", "Permanence:") + " §7" + this.tr("Les PM communautaires restent acquis pour toujours au sein de la communauté.", "Community MP remain earned permanently in the community.")));
        return lines;
    }

    private List<class_2561> tooltipCommunityMastered() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§e★ " + this.tr("Activités Maîtrisées (Niveau 10)", "Mastered Activities (Level 10)")));
        lines.add(class_2561.method_43470("§7" + this.tr("Nombre d'activités collectives ayant atteint le rang d'Expertise Suprême.", "Number of collective activities that reached Grandmaster rank.")));
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470("§f• §a" + this.tr("Niveau 10 (★) :", "Level 10 (★):") + " §7" + this.tr("Plafond suprême de l'activité atteint par la communauté.", "Supreme activity tier reached by the community.")));
        lines.add(class_2561.method_43470("§f• §e" + this.tr("Prestige :", "Prestige:") + " §7" + this.tr("Chaque étoile débloquée renforce le prestige et le classement de la communauté.", "Each unlocked star enhances community prestige and leaderboard rank.")));
        return lines;
    }

    private List<class_2561> tooltipCommunityXp() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§d⚡ " + this.tr("XP Collective Agrégée", "Aggregated Collective XP")));
        lines.add(class_2561.method_43470("§7" + this.tr("Total de l'expérience globale injectée dans le niveau de communauté.", "Total global experience contributed towards community leveling.")));
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470("§f• §d" + this.tr("Niveau :", "Level:") + " §7" + this.tr("Permet à votre communauté de monter en niveau et d'étendre ses technologies.", "Allows your community to level up and expand technologies.")));
        lines.add(class_2561.method_43470("§f• §a" + this.tr("Synergie :", "Synergy:") + " §7" + this.tr("Participer aux activités de maîtrise est l'un des moteurs majeurs de votre trésorerie et niveau.", "Engaging in masteries is a major driver of your community leveling and treasury.")));
        return lines;
    }

    private List<class_2561> tooltipCommunityShare() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§b👥 " + this.tr("Taux de Partage de Maîtrise", "Mastery Sharing Rate")));
        lines.add(class_2561.method_43470("§7" + this.tr("Pourcentage de chaque action individuelle reversé à la communauté.", "Percentage of each individual action contributed to the community.")));
        lines.add(class_2561.method_43470(""));
        lines.add(class_2561.method_43470("§f• §b" + this.tr("Taux Actif :", "Active Rate:") + " §e" + masterySharePercentage + "%"));
        lines.add(class_2561.method_43470("§f• §a" + this.tr("Bénéfice :", "Benefit:") + " §7" + this.tr("Tous les membres font grandir la communauté en jouant normalement.", "All members grow the community simply by playing normally.")));
        return lines;
    }

    /**
     * The domain tooltips read selectedDomain when built, so their titles follow the current
     * domain.
     */
    private List<class_2561> tooltipDomainMastered() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§e★ " + this.tr("Activités Maîtrisées (" + domainName(this.selectedDomain) + ")", "Mastered Activities (" + domainName(this.selectedDomain) + ")")));
        lines.add(class_2561.method_43470("§7" + this.tr("Proportion d'activités ayant atteint le Niveau 10 dans cette branche.", "Proportion of activities that reached Level 10 in this branch.")));
        return lines;
    }

    private List<class_2561> tooltipDomainPoints() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§b🏆 " + this.tr("Points de Maîtrise (" + domainName(this.selectedDomain) + ")", "Mastery Points (" + domainName(this.selectedDomain) + ")")));
        lines.add(class_2561.method_43470("§7" + this.tr("Score cumulé dans cette catégorie spécifique pour la communauté.", "Cumulative score in this specific category for the community.")));
        return lines;
    }

    private List<class_2561> tooltipDomainXp() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§d⚡ " + this.tr("XP Collective (" + domainName(this.selectedDomain) + ")", "Collective XP (" + domainName(this.selectedDomain) + ")")));
        lines.add(class_2561.method_43470("§7" + this.tr("Total d'XP généré exclusivement par les activités de ce domaine.", "Total XP generated exclusively through this domain's activities.")));
        return lines;
    }

    private List<class_2561> tooltipDomainShare() {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§b👥 " + this.tr("Partage Communautaire", "Community Sharing")));
        lines.add(class_2561.method_43470("§7" + this.tr("Taux actuel de transmission appliqué à chaque complétion : §e" + masterySharePercentage + "%§7.", "Current transfer rate applied to every completion: §e" + masterySharePercentage + "%§7.")));
        return lines;
    }

    /**
     * Bands match tierTitle: 0 to 3, 4 to 6, 7 to 9, and 10 or more, the last sharing the maxed
     * colour used by tiles and the detail card.
     */
    private int tierColor(int level) {
        if (level >= 10) return PURPLE;
        if (level >= 7) return GOLD;
        if (level >= 4) return 0xFFCBD5E1;
        return 0xFFCD7F32;
    }

    /**
     * Any level of 10 or above is titled as level 10, since the first branch does not print the
     * actual number.
     */
    private String tierTitle(int level) {
        if (level >= 10) return this.tr("Niveau 10 · Maître Suprême", "Level 10 · Grandmaster");
        if (level >= 7) return this.tr("Niveau " + level + " · Expert", "Level " + level + " · Expert");
        if (level >= 4) return this.tr("Niveau " + level + " · Intermédiaire", "Level " + level + " · Adept");
        return this.tr("Niveau " + level + " · Apprenti", "Level " + level + " · Apprentice");
    }

    /**
     * Unknown or null domains get the default colour, which renderFrame also uses for the hub
     * frame.
     */
    private int domainColor(String domain) {
        return switch (domain == null ? "" : domain) {
            case "dresseur_pro" -> 0xFF3A7BD5;
            case "safari_hunter" -> 0xFF10B981;
            case "farmer" -> 0xFFF59E0B;
            case "collector" -> 0xFF8B5CF6;
            case "explorateur" -> 0xFF06B6D4;
            case "challenger" -> 0xFFEF4444;
            default -> 0xFF38BDF8;
        };
    }

    /**
     * Two of these ids get a vanilla substitute in drawItem when they are not registered; the
     * others draw nothing if missing.
     */
    private String domainIconItem(String domain) {
        return switch (domain == null ? "" : domain) {
            case "dresseur_pro" -> "minecraft:netherite_sword";
            case "safari_hunter" -> "cobblemon:quick_ball";
            case "farmer" -> "cobblemon:red_apricorn";
            case "collector" -> "academy:card_album";
            case "explorateur" -> "minecraft:recovery_compass";
            case "challenger" -> "minecraft:nether_star";
            default -> "minecraft:experience_bottle";
        };
    }

    /**
     * Two domains keep the same name in both languages; unknown keys are shown as the raw key.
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
     * Returns an empty string for unknown domains, which leaves the card's description line blank.
     */
    private String domainDescription(String domain) {
        return switch (domain == null ? "" : domain) {
            case "dresseur_pro" -> tr("Perfectionnez vos captures et combats dans tout VelneZa.", "Improve your catching and official battle skills throughout VelneZa.");
            case "safari_hunter" -> tr("Maîtrisez les expéditions, chasses et captures du Safari.", "Master Safari expeditions, hunts, and Safari-specific catches.");
            case "farmer" -> tr("Développez la culture, l’élevage, la récolte et l’artisanat.", "Develop Cobblemon farming, breeding, harvesting, and crafting.");
            case "collector" -> tr("Complétez le CardDex et enrichissez vos collections Pokémon.", "Complete the CardDex and expand your Pokémon collections.");
            case "explorateur" -> tr("Explorez les Donjons, Portails, Parcours, Raids et secrets.", "Explore VelneZa Dungeons, Portals, Courses, Raids, and secrets.");
            case "challenger" -> tr("Repoussez vos limites dans les classements, records et tournois.", "Push your limits in rankings, records, tournaments, and events.");
            default -> "";
        };
    }

    /**
     * Maps mastery_key to an objective sentence; two keys share one text. Unknown keys return an
     * empty string, which makes renderHoverDetails fall back to the row's localized description.
     */
    private String objectiveText(String key) {
        return switch (key == null ? "" : key) {
            case "harvest_crops" -> this.tr("Récoltez 32 cultures mûres vanilla, Cobblemon ou Farmer's Delight. Citrouilles et pastèques exclues.", "Harvest 32 mature vanilla, Cobblemon or Farmer's Delight crops. Pumpkins and melons are excluded.");
            case "harvest_apricorns" -> this.tr("Récoltez 16 Apricorns.", "Harvest 16 Apricorns.");
            case "harvest_berries" -> this.tr("Récoltez 16 baies Cobblemon.", "Harvest 16 Cobblemon berries.");
            case "capture_general" -> this.tr("Capturez un Pokémon hors Safari Hunt.", "Catch a Pokémon outside Safari Hunt.");
            case "capture_safari" -> this.tr("Tentez de capturer n'importe quel Pokémon à l'intérieur de la zone Safari.", "Attempt to catch any Pokémon inside the Safari zone.");
            case "safari_hunt_capture" -> this.tr("Capturez un Pokémon faisant progresser une mission Safari Hunt.", "Catch a Pokémon that advances a Safari Hunt mission.");
            case "capture_new_species", "pokedex_new_species" -> this.tr("Capturez une espèce qui n’était pas encore enregistrée.", "Catch a species that was not registered yet.");
            case "capture_rare" -> this.tr("Capturez un Pokémon légendaire, fabuleux/mythique, une Ultra-Chimère ou un Paradoxe.", "Catch a Legendary, Mythical, Ultra Beast or Paradox Pokémon.");
            case "capture_shiny" -> this.tr("Capturez un Pokémon Shiny hors Safari.", "Catch a Shiny Pokémon outside Safari.");
            case "safari_shiny_capture" -> this.tr("Capturez un Pokémon Shiny au Safari.", "Catch a Shiny Pokémon in the Safari.");
            case "safari_trainer_defeat" -> this.tr("Vainquez un Dresseur Safari temporaire dans un combat Showdown autoritatif.", "Defeat a temporary Safari Trainer in an authoritative Showdown battle.");
            case "wild_trainer_defeat" -> this.tr("Vainquez un Dresseur Wild temporaire dans un Wild ou un Community Server.", "Defeat a temporary Wild Trainer in a Wild or Community Server.");
            case "fish_vanilla" -> this.tr("Remontez une prise avec une canne à pêche vanilla.", "Reel in a catch with a vanilla fishing rod.");
            case "fish_pokemon" -> this.tr("Faites apparaître un Pokémon avec une PokéCanne au Safari. La victoire n’est pas requise.", "Fish up a Pokémon with a Poké Rod in the Safari. Winning is not required.");
            case "fish_pokemon_wild" -> this.tr("Faites apparaître un Pokémon avec une PokéCanne dans un Wild ou un Community Server.", "Fish up a Pokémon with a Poké Rod in a Wild or Community Server.");
            case "drifloot_sword_kill" -> this.tr("Achevez à l’épée un Drifloot sauvage portant un coffre. Le dernier coup doit être le vôtre, à l’épée.", "Finish off a Drifloot carrying a chest with a sword. The final blow must be yours, with a sword.");
            case "dungeon_pokeloot" -> this.tr("Récupérez une Poké Ball depuis une entité PokéLoot Academy en Donjon.", "Recover a Poké Ball from an Academy PokéLoot entity in a Dungeon.");
            case "dungeon_pokemon_batch" -> this.tr("Vainquez 4 Pokémon non Alpha en Donjon pour un rendement.", "Defeat 4 non-Alpha Dungeon Pokémon for one yield unit.");
            case "dungeon_alpha_defeat" -> this.tr("Vainquez un Pokémon Alpha dans tout Donjon.", "Defeat an Alpha Pokémon in any Dungeon.");
            case "collect_pokedollar_coins" -> this.tr("Collectez des crédits de pièces Pokédollars pour votre communauté.", "Collect Pokédollar coin credits for your community.");
            case "loot_lootr_container" -> this.tr("Ouvrez pour la première fois un coffre au sein d’une structure naturelle encore non fouillée.", "Open a previously unlooted chest in a natural structure for the first time.");
            case "loot_dungeon_gilded_chest" -> this.tr("Ouvrez un coffre doré dans un Donjon.", "Open a Gilded Chest in a Dungeon.");
            case "daycare_hatch" -> this.tr("Récupérez un Pokémon réellement éclos depuis le Daycare.", "Collect a genuinely hatched Pokémon from the Daycare.");
            case "card_seen_new" -> this.tr("Placez dans votre inventaire une carte encore jamais vue.", "Hold a card that has never been seen before in your inventory.");
            case "card_obtained_new" -> this.tr("Obtenez pour la première fois une carte depuis un booster.", "Obtain a card from a booster for the first time.");
            case "card_common" -> this.tr("Obtenez une carte commune depuis un booster Academy.", "Obtain a Common card from an Academy booster.");
            case "card_uncommon" -> tr("Obtenez une carte Peu Commune depuis un booster Academy.", "Obtain an Uncommon card from an Academy booster.");
            case "card_rare" -> this.tr("Obtenez une carte rare depuis un booster Academy.", "Obtain a Rare card from an Academy booster.");
            case "card_legendary" -> this.tr("Obtenez une carte légendaire depuis un booster Academy.", "Obtain a Legendary card from an Academy booster.");
            case "card_shiny" -> this.tr("Obtenez une carte Shiny depuis un booster Academy.", "Obtain a Shiny card from an Academy booster.");
            case "craft_aprijuice" -> this.tr("Fabriquez un Aprijuice de couleur.", "Craft a colored Aprijuice.");
            case "brew_advanced_healing" -> this.tr("Fabriquez une Potion ou Guérison avec la recette Cobblemon réelle.", "Craft a Potion or Full Restore using the real Cobblemon recipe.");
            case "harvest_tumblestone" -> this.tr("Récoltez 16 amas mûrs de Galets.", "Harvest 16 mature Tumblestone clusters.");
            case "harvest_honey_bottle" -> this.tr("Récupérez 4 bouteilles sur une ruche ou un nid plein.", "Collect 4 bottles from a full beehive or nest.");
            default -> "";
        };
    }

    /**
     * Lowercases the query to match the lowercased keys built in rebuildMasteryCache, and returns
     * an immutable empty list for a domain with no rows, so callers can stream and count without
     * null checks.
     */
    private List<JsonObject> domainRows(String domain) {
        return this.rowsByDomain.getOrDefault(domain.toLowerCase(Locale.ROOT), List.of());
    }


    /**
     * Groups rows by their lowercased "domain" value, skipping elements that are not objects; rows
     * without a domain land under the empty key, which no DOMAINS entry reads. Lists and the map
     * are frozen as immutable copies, and the filter cache key is cleared so the next
     * getFilteredActivities call rebuilds.
     */
    private void rebuildMasteryCache() {
        Map<String, List<JsonObject>> grouped = new HashMap<>();
        for (JsonElement element : masteries) {
            if (!element.isJsonObject()) {continue;}
            JsonObject row = element.getAsJsonObject();
            String domain = string(row, "domain", "").toLowerCase(Locale.ROOT);
            grouped.computeIfAbsent(domain, ignored -> new ArrayList<>()).add(row);
        }
        Map<String, List<JsonObject>> frozen = new HashMap<>();
        for (Map.Entry<String, List<JsonObject>> entry : grouped.entrySet()) {frozen.put(entry.getKey(), List.copyOf(entry.getValue()));}
        this.rowsByDomain = Map.copyOf(frozen);
        this.filteredSource = null;
        this.filteredDomain = "";
        this.filteredMode = null;
        this.filteredCache = List.of();
    }
    /**
     * Both edges are inclusive, so a box at x 10 with width 24 accepts 10 through 34, one pixel
     * more than its width.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= (double)x && mx <= (double)(x + w) && my >= (double)y && my <= (double)(y + h);
    }

    /**
     * Missing keys, a null row and values that cannot be read as an int all yield 0, so callers
     * treat bad data as zero progress.
     */
    private static int integer(JsonObject row, String key) {
        try {
            return row != null && row.has(key) ? row.get(key).getAsInt() : 0;
        }
        catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Blank values are treated like missing ones and replaced by the fallback, as are values that
     * cannot be read as a string.
     */
    private static String string(JsonObject row, String key, String fallback) {
        try {
            String val = row != null && row.has(key) ? row.get(key).getAsString() : "";
            return val != null && !val.isBlank() ? val : fallback;
        }
        catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Declaration order is the tab order in renderFilterTabs and the index used by the tab hit
     * test in method_25402.
     */
    public enum ActivityFilter {
        ALL,
        IN_PROGRESS,
        MAXED,
        CAP_REACHED
    }
}
