/*
 * Draws a scrollable, multi-page progression dashboard inside a phone frame and turns clicks into
 * page changes, chat commands and reward claims. On each frame, render eases the scroll offset and
 * clamps it against calculateMaxScroll's per-mode height estimate. It then draws the page chosen
 * by currentMode, refined by selectedExpertise, selectedBadgeIndex, questSection and
 * masteryDetail, inside a clipped content area, and draws the four-tab bar on top. Page data is
 * read from PhoneDataManager's state, OnyxProgressionStore and QuestManager on every frame, while
 * mastery hub and detail responses arrive through callbacks and are kept in fields. Clicks are
 * handled in the same frame that draws the hovered element, and handlers that consume clickPending
 * clear it so one click fires only one of them.
 */
package net.velneza.client.phone.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.TitleSelectionManager;
import net.velneza.client.phone.TitleTiers;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.phone.rendering.PhoneTheme;
import net.velneza.client.progression.OnyxProgressionStore;
import net.velneza.network.BackendSync;
import net.velneza.social.ShowcaseEditorScreen;
import net.minecraft.class_1109;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

/**
 * Onyx app: card-based progression dashboard with a bottom navigation bar.
 */
public class OnyxApp {

    /**
     * Pages the dashboard can show; currentMode holds one of them. QUESTS_DAILY and QUESTS_MONTHLY
     * use the older QuestManager lists and light the Quest tab, MASTERIES and BATTLE_PASS light
     * the Exp tab, and SELECT_TITLE and SETTINGS light no tab.
     */
    public enum OnyxMode {
        HOME, EXPERTISES, MASTERIES, QUESTS, QUESTS_DAILY, QUESTS_MONTHLY,
        LEAGUE, BATTLE_PASS, SELECT_TITLE, SETTINGS
    }

    /**
     * Written only by click handlers in this class and read by getCurrentMode.
     */
    private OnyxMode currentMode = OnyxMode.HOME;
    /**
     * scrollOffset is the drawn offset and eases each frame toward targetScrollOffset.
     * setScrollOffset moves only the target, and render clamps the target to 0..calculateMaxScroll
     * before drawing. Page switches zero both, so the new page appears at the top without an
     * animation.
     */
    private float scrollOffset = 0;
    private float targetScrollOffset = 0;
    /**
     * Shared by all instances. It maps a trainer sprite file name to its texture identifier so
     * renderHome does not rebuild the identifier every frame. Entries are never removed, so it
     * grows by one for each distinct sprite name seen.
     */
    private static final Map<String, class_2960> SPRITE_CACHE = new HashMap<>();
    // Mettre à jour les coordonnées lors du rendu
    private double mouseX, mouseY;
    /**
     * This is the click for the current frame, withheld from content while the pointer is over
     * the nav bar. Handlers that read it instead of the content
     * click clear it, so one click triggers at most one of them: title rows, claim buttons, the
     * home pass banner and nav tabs.
     */
    private boolean clickPending = false;
    /**
     * League accordion state; when open, it also adds the won-arena list to the scroll estimate.
     */
    private boolean leagueHistoryExpanded = false;
    /**
     * Obtained once per instance; supplies the quest lists by section and the cached mastery data.
     */
    private final OnyxProgressionStore progressionStore = OnyxProgressionStore.get();
    /**
     * Quest Center filter. Null shows every non-empty section in values() order, and a section
     * shows only its own quests. The Quest tab resets it to null whenever it is pressed.
     */
    private OnyxProgressionStore.QuestSection questSection = null;
    /**
     * Last hub response. It stays null until the first success, and while null renderMasteries
     * shows either the loading text or the no-data message.
     */
    private BackendSync.MasteryHubResponse masteryHub;
    /**
     * Detail for masteryDomain. A non-null value switches renderMasteries from the domain list to
     * the activity view, and Back sets it to null.
     */
    private BackendSync.MasteryResponse masteryDetail;
    private String masteryDomain = "";
    /**
     * Index 0..5 into the fixed order of expertiseDomain, or -1 for the card list. It also indexes
     * state.expertises, so that list must follow the same order.
     */
    private int selectedExpertise = -1;
    /**
     * Badge slot 0..7 whose arena detail is open, or -1 for the grid; slot i matches the arena
     * whose badge_value is i + 1.
     */
    private int selectedBadgeIndex = -1;
    /**
     * True while a hub or detail request is in flight; loadMasteryHub refuses to start while it is
     * set, whichever request set it.
     */
    private boolean masteryLoading;
    /**
     * Blank means no error. Callbacks store the backend message, or "network_error" when it is
     * null. A non-blank value adds an "unavailable" banner but still lets data draw.
     */
    private String masteryError = "";
    
    /**
     * Starts the hub request at construction, so the mastery list can be filled before it is first
     * opened.
     */
    public OnyxApp() {
        loadMasteryHub();
    }

    /**
     * Requests the mastery hub through the store. Both callbacks clear masteryLoading, so a
     * failure does not block the retry that renderExpertises triggers from its Masteries card.
     */
    private void loadMasteryHub() {
        // Guard against overlapping requests: while any mastery load is pending, a call returns
        // without doing anything.
        if (masteryLoading) return;
        masteryLoading = true;
        progressionStore.loadMasteryHub(value -> {
            masteryHub = value;
            masteryLoading = false;
            masteryError = "";
        }, error -> {
            masteryLoading = false;
            masteryError = error == null ? "network_error" : error;
        });
    }
    
    /**
     * Switches to the activity view for one domain. It uses the store's cached detail when there
     * is one and fetches otherwise. The scroll resets because the activity page has a different
     * height.
     */
    private void openMastery(String domain) {
        // A null domain becomes "", so the later equalsIgnoreCase and store calls get a non-null
        // key.
        masteryDomain = domain == null ? "" : domain;
        masteryDetail = progressionStore.mastery(masteryDomain);
        currentMode = OnyxMode.MASTERIES;
        scrollOffset = 0;
        targetScrollOffset = 0;
        // Cached detail found: no request is made and masteryLoading is left as it was.
        if (masteryDetail != null) return;
        masteryLoading = true;
        progressionStore.loadMastery(masteryDomain, value -> {
            // Applies the response only if the user is still on the same domain, compared ignoring
            // case. A late reply for an earlier domain is dropped, though the loading flag is
            // still cleared.
            if (masteryDomain.equalsIgnoreCase(value.domain)) masteryDetail = value;
            masteryLoading = false;
            masteryError = "";
        }, error -> {
            masteryLoading = false;
            masteryError = error == null ? "network_error" : error;
        });
    }
    
    /**
     * Per-frame entry point: mx and my give the pointer, and clicked says whether a click happened
     * this frame. All click handling happens inside this call, so a click is acted on only if this
     * frame draws the element under the pointer.
     */
    public void render(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h,
                       double mx, double my, boolean clicked) {
        // Stored in fields because renderTitleOption, renderBPTier and renderNavBar read the
        // pointer from here rather than from their parameters.
        this.mouseX = mx;
        this.mouseY = my;
        this.clickPending = clicked;
        
        // Smooth scrolling animation
        scrollOffset = class_3532.method_16439(0.15f, scrollOffset, targetScrollOffset);
        // Snaps once the gap is under 0.1 pixel, so the eased offset settles exactly on the target
        // instead of approaching it forever.
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1) {
            scrollOffset = targetScrollOffset;
        }
        
        // Calculate viewport (excluding NavBar which is at the bottom)
        int navH = 50;
        // The bottom 50 pixels belong to the nav bar, and content starts 8 pixels below the top.
        // Example: y=0 and h=300 give navY=250, contentY=8 and contentH=250-8=242.
        int navY = y + h - navH; 
        int contentY = y + 8;
        int contentH = (y + h - navH) - contentY;
        
        // The target is clamped against the current page height every frame, because the page, its
        // data and its sub-selection can change between frames. The drawn offset then eases to the
        // clamped value.
        float maxScroll = calculateMaxScroll(contentH);
        if (targetScrollOffset > maxScroll) {
            targetScrollOffset = maxScroll;
        }
        if (targetScrollOffset < 0) {
            targetScrollOffset = 0;
        }
    
        // Background with solid dark gradient (ensures complete opacity)
        ModernRenderer.drawVerticalGradient(ctx, x, y, w, h,
                                -16118246, ModernRenderer.addAlpha(-16777216, 255));

        // Block content clicks if hovering over NavBar
        boolean isOverNav = mouseX >= x && mouseX <= x + w && mouseY >= navY;
        // The pointer counts as over the nav when it is within the panel width and at or below
        // navY. Content then sees no click, so a tab press cannot also hit a card drawn beneath
        // the bar.
        boolean contentClick = clicked && !isOverNav;
        // Content handlers that read clickPending see the same filtered value as their click
        // parameter.
        clickPending = contentClick;
    
        // Render content area with scissors
        ModernLeaguePhoneScreen.enableLocalScissor(ctx, x, contentY, w, contentH);
        // Paired with the pop after the switch, so transforms a page applies cannot carry over
        // into the nav bar.
        ctx.method_51448().method_22903();
        
        // Content based on mode
        switch (currentMode) {
            // Each page receives the content rectangle and the filtered click, and computes its
            // own starting y from scrollOffset.
            case HOME -> renderHome(ctx, textRenderer, x, contentY, w, contentH, mouseX, mouseY, contentClick);
            // Shows one expertise's reward track once selectedExpertise is set, and otherwise the
            // card list.
            case EXPERTISES -> {
                if (selectedExpertise >= 0) renderExpertiseDetail(ctx, textRenderer, x, contentY, w, contentH, mouseX, mouseY, contentClick);
                else renderExpertises(ctx, textRenderer, x, contentY, w, contentH, mouseX, mouseY, contentClick);
            }
            case MASTERIES -> renderMasteries(ctx, textRenderer, x, contentY, w, contentH, mouseX, mouseY, contentClick);
            case QUESTS -> renderQuestCenter(ctx, textRenderer, x, contentY, w, contentH, mouseX, mouseY, contentClick);
            case QUESTS_DAILY -> renderQuests(ctx, textRenderer, x, contentY, w, contentH, true, mouseX, mouseY, contentClick);
            case QUESTS_MONTHLY -> renderQuests(ctx, textRenderer, x, contentY, w, contentH, false, mouseX, mouseY, contentClick);
            case LEAGUE -> renderLeague(ctx, textRenderer, x, contentY, w, contentH, mouseX, mouseY, contentClick);
            case BATTLE_PASS -> renderBattlePass(ctx, textRenderer, x, contentY, w, contentH, mouseX, mouseY, contentClick);
            case SELECT_TITLE -> renderSelectTitle(ctx, textRenderer, x, contentY, w, contentH, mouseX, mouseY, contentClick);
            case SETTINGS -> renderSettings(ctx, textRenderer, x, contentY, w, contentH, mouseX, mouseY, contentClick);
        }
        
        ctx.method_51448().method_22909();
        // Clipping is turned off before the nav bar is drawn, so the bar below contentH is not cut
        // away.
        ModernLeaguePhoneScreen.disableScissorSafe(ctx);
    
        // Footer Navigation Bar
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 10); // Brought forward above the content
        // When the pointer is not over the nav, clickPending keeps whatever content left in it.
        // Tabs still need the pointer inside a tab, which lies within the nav area, so a leftover
        // content click cannot switch tabs.
        if (isOverNav) clickPending = clicked;
        renderNavBar(ctx, textRenderer, x, navY, w);
        ctx.method_51448().method_22909();
    }
    
                    /**
                     * Estimates the page's total height per mode and returns max(0, contentHeight
                     * - h + 80); the extra 80 gives slack beyond the exact overflow. Example: HOME
                     * is fixed at 640, so with h=242 the limit is 640-242+80 = 478. The per-row
                     * figures approximate each page's spacing (82 per expertise card, 78 per
                     * mastery card, 80 per quest card), so a spacing change on a page needs a
                     * matching change here.
                     */
                    private float calculateMaxScroll(int h) {
                    PhoneState state = PhoneDataManager.getState();
                    float contentHeight = 0;
                    switch (currentMode) {
                        case HOME -> contentHeight = 640;
                        case EXPERTISES -> {
                        // Detail page: for tiers 1..100 it counts one row per configured reward
                        // and one per title, each taken as 60 pixels. Example: 3 rewards and 2
                        // titles give 165 + 5*60 = 465.
                        if (selectedExpertise >= 0) {
                            String domain = expertiseDomain(selectedExpertise);
                            int rewardCount = 0;
                            for (int tier = 1; tier <= 100; tier++) {
                                if (getReward(domain.toUpperCase(java.util.Locale.ROOT), tier) != null) rewardCount++;
                                if (TitleTiers.getTitleAt(domain, tier) != null) rewardCount++;
                            }
                            contentHeight = 165 + rewardCount * 60;
                        } else {
                            contentHeight = 145 + state.expertises.size() * 82;
                        }
                        }
                        // The hub view uses the domain count, or 6 while the hub has not loaded;
                        // the activity view uses the activity count. Both count 78 per row.
                        case MASTERIES -> contentHeight = masteryDetail == null
                            ? 110 + ((masteryHub != null && masteryHub.domains != null) ? masteryHub.domains.length : 6) * 78
                            : 125 + (masteryDetail.activities == null ? 0 : masteryDetail.activities.length) * 78;
                        case QUESTS -> {
                        // All-sections view: counts every quest from every section, plus 24 pixels
                        // per section for its header, including empty sections.
                        if (questSection == null) {
                            int qCount = 0;
                            for (var s : OnyxProgressionStore.QuestSection.values()) qCount += progressionStore.quests(s).size();
                            contentHeight = 85 + qCount * 80 + OnyxProgressionStore.QuestSection.values().length * 24;
                        } else {
                            contentHeight = 85 + progressionStore.quests(questSection).size() * 80;
                        }
                        }
                        case QUESTS_DAILY, QUESTS_MONTHLY -> {
                        // The older daily and monthly pages are sized from QuestManager's lists at
                        // 70 per card.
                        int qCount = currentMode == OnyxMode.QUESTS_DAILY ? QuestManager.getDailyQuests().size() : QuestManager.getMonthlyQuests().size();
                        contentHeight = 120 + qCount * 70;
                        }
                        case LEAGUE -> {
                        if (selectedBadgeIndex >= 0) {
                            contentHeight = 280; // arena detail (title + card)
                        } else {
                            // Collapsed, the accordion adds 40 below the grid; expanded, it adds
                            // 50 plus 55 per won arena.
                            contentHeight = 230 + (leagueHistoryExpanded ? 50 + state.wonArenas.size() * 55 : 40);
                        }
                        }
                        case BATTLE_PASS -> {
                        // Only GENERAL rewards are drawn on the pass page, so only they are
                        // counted here.
                        int generalRewards = 0;
                        for (var r : state.bpRewards) {
                            if (r != null && "GENERAL".equalsIgnoreCase(r.bp_type)) generalRewards++;
                        }
                        contentHeight = 280 + generalRewards * 60;
                        }
                        case SELECT_TITLE -> contentHeight = 100 + state.unlockedTitles.size() * 35;
                        case SETTINGS -> contentHeight = 450;
                    }
                    // maxScroll is 0, or positive if the content overflows
                    return Math.max(0, contentHeight - h + 80);
                    }
    /**
     * Home dashboard, stacked top to bottom by advancing itemY by fixed amounts: header, profile
     * card, six competitive stat tiles, two XP tiles, the four highest expertises, the Showcase
     * and Warp Library buttons, and the pass banner. Sizes assume a 185-pixel-wide panel, and
     * narrower panels shrink text by textScale.
     */
    private void renderHome(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean click) {
        PhoneState state = PhoneDataManager.getState();
        // 12 pixels of top padding, shifted up by the eased scroll offset; every later element is
        // placed relative to itemY.
        int itemY = y + 12 - (int) scrollOffset;
        boolean isEn = isEnglish();
        // Text shrinks only when the panel is under 185 pixels: w=148 gives 0.8, while w=200 stays
        // at 1.0.
        final float textScale = Math.min(1.0f, (float) w / 185f);
        final boolean useScaling = textScale < 1.0f;

        // 1. HEADER
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 10, itemY, 0);
        if (useScaling) ctx.method_51448().method_22905(textScale, textScale, 1.0f);
        ctx.method_51433(textRenderer, isEn ? "WELCOME TO §lONYX DASHBOARD" : "BIENVENUE SUR §lONYX DASHBOARD", 0, 0, -1, true);
        ctx.method_51433(textRenderer, isEn ? "§7Your progression summary" : "§7Sommaire de votre progression", 0, 12, -7035976, false);
        ctx.method_51448().method_22909();
        itemY += 28;

        ctx.method_25294(x + 10, itemY, x + w - 10, itemY + 1, 452984831);
        itemY += 8;

        // 2. PLAYER PROFILE
        ModernRenderer.drawGlassRect(ctx, x + 8, itemY, w - 16, 90, 14, 553648127);
        ctx.method_25294(x + 8, itemY, x + w - 8, itemY + 1, 822083583);

        int avatarSize = 50;
        // Two concentric circles form a 2-pixel ring behind the avatar, centred 36 pixels in and
        // halfway down the 90-pixel card.
        ModernRenderer.drawCircle(ctx, x + 36, itemY + 45, avatarSize / 2 + 2, -16337196);
        ModernRenderer.drawCircle(ctx, x + 36, itemY + 45, avatarSize / 2, -15066598);

        // A missing sprite name falls back to "unknown.png". The identifier lives under the
        // velneza namespace and is cached by file name.
        String spriteName = state.trainer_sprite != null ? state.trainer_sprite : "unknown.png";
        class_2960 spriteId = SPRITE_CACHE.computeIfAbsent(spriteName,
            k -> class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + k));
        ctx.method_25290(spriteId, x + 20, itemY + 29, 0, 0, 32, 32, 32, 32);

        // Player name from the client session, upper-cased with the default locale.
        String username = class_310.method_1551().method_1548().method_1676().toUpperCase();
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 70, itemY + 14, 0);
        if (useScaling) ctx.method_51448().method_22905(textScale, textScale, 1.0f);
        ctx.method_51433(textRenderer, "§l" + username, 0, 0, -1, true);
        ctx.method_51448().method_22909();

        // Shows up to three selected titles joined by a dark bar, each passed through formatTitle.
        // With none selected, it shows the citizen label.
        List<String> selectedTitles = state.selectedTitles;
        StringBuilder titleDisplay = new StringBuilder();
        if (selectedTitles != null && !selectedTitles.isEmpty()) {
            for (int i = 0; i < Math.min(3, selectedTitles.size()); i++) {
                if (i > 0) titleDisplay.append(" §8| ");
                titleDisplay.append(formatTitle(selectedTitles.get(i)));
            }
        } else {
            titleDisplay.append(isEn ? "CITIZEN" : "CITOYEN");
        }

        String rawTitles = titleDisplay.toString();
        // Sécurité : s'assurer que maxWidth reste positif
        int maxTitleW = (int) ((w - 78) / textScale);
        String finalTitles = net.velneza.client.phone.QuestManager.getMarqueeText(rawTitles, Math.max(20, maxTitleW), textRenderer);

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 70, itemY + 28, 0);
        if (useScaling) ctx.method_51448().method_22905(textScale, textScale, 1.0f);
        ctx.method_51433(textRenderer, "§b" + finalTitles, 0, 0, -16337196, true);
        ctx.method_51448().method_22909();

        // A requirement of zero gives an empty bar instead of a division by zero; the ratio is not
        // clamped here.
        float globalProgress = state.globalXpRequired > 0 ? (float) state.globalXp / state.globalXpRequired : 0;
        ModernRenderer.drawProgressBar(ctx, x + 70, itemY + 46, w - 95, 6, globalProgress,
                -16337196, 369098751);

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 70, itemY + 56, 0);
        // This line is 85% of the already reduced scale. Banked XP appears only when it is
        // positive.
        ctx.method_51448().method_22905(0.85f * textScale, 0.85f * textScale, 1.0f);
        ctx.method_51433(textRenderer, (isEn ? "LEVEL " : "NIVEAU ") + state.globalLevel + " §8| §7" + state.globalXp + " / " + state.globalXpRequired + " XP" + (state.globalXpBanked > 0 ? " §8• §d+" + state.globalXpBanked + (isEn?" banked":" bankée") : ""), 0, 0, -1, false);
        ctx.method_51448().method_22909();

        // 98 = the 90-pixel profile card plus an 8-pixel gap.
        itemY += 98;

        // 3. COMPETITIVE STATS
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 10, itemY, 0);
        ctx.method_51448().method_22905(0.9f * textScale, 0.9f * textScale, 1.0f);
        ctx.method_51433(textRenderer, isEn ? "§lCOMPETITIVE STATS" : "§lSTATISTIQUES COMPÉTITIVES", 0, 0, -1, true);
        ctx.method_51448().method_22909();
        itemY += 14;

        renderCompetitiveStats(ctx, textRenderer, x + 10, itemY, w - 20, state, textScale);
        // 150 pixels cover three rows of 44-pixel tiles placed 48 apart.
        itemY += 150;

        // 4. XP ACTIVITY
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 10, itemY, 0);
        ctx.method_51448().method_22905(0.9f * textScale, 0.9f * textScale, 1.0f);
        ctx.method_51433(textRenderer, isEn ? "§lXP ACTIVITY" : "§lACTIVITÉ XP", 0, 0, -1, true);
        ctx.method_51448().method_22909();
        itemY += 14;

        renderXPActivity(ctx, textRenderer, x + 10, itemY, w - 20, state, textScale);
        // 56 covers one row of 44-pixel tiles plus the gap.
        itemY += 56;

        // 5. TOP EXPERTISES
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 10, itemY, 0);
        ctx.method_51448().method_22905(0.9f * textScale, 0.9f * textScale, 1.0f);
        ctx.method_51433(textRenderer, isEn ? "§lMY TOP EXPERTISES" : "§lMES EXPERTISES PRIORITAIRES", 0, 0, -7035976, true);
        ctx.method_51448().method_22909();
        itemY += 14;

        // Sorting a copy leaves the shared state list in its order, which the expertise pages rely
        // on to match indices to domains.
        List<PhoneState.ExpertiseState> sortedExps = new ArrayList<>(state.expertises);
        // Highest level first. List.sort is stable, so equal levels keep their list order.
        sortedExps.sort((first, second) -> Integer.compare(second.level, first.level));
        // Up to four entries, or fewer if the state holds fewer expertises.
        List<PhoneState.ExpertiseState> top4 = sortedExps.subList(0, Math.min(4, sortedExps.size()));

        for (PhoneState.ExpertiseState e : top4) {
            String domain = e.domain;
            String icon = getExpertiseIcon(domain);
            String eName = domainLabel(domain).toUpperCase(java.util.Locale.ROOT);
            int eColor = getExpertiseColor(domain);

            // A non-positive xpRequired is replaced by 100 before it reaches the modulo in
            // renderMiniExpertise.
            renderMiniExpertise(ctx, textRenderer, x + 10, itemY, w - 20, icon + " " + eName, e.level, e.xpCurrent, e.xpRequired > 0 ? e.xpRequired : 100, eColor, textScale);
            itemY += 34;
        }

        // 6. AXES DE PROGRESSION (2-Column layout at the bottom)
        itemY += 6;
        // The two buttons share the width with 10-pixel margins and a 6-pixel gap. Example: w=180
        // gives (180-26)/2 = 77 pixels each, with the second starting at x+93.
        int dualBtnW = (w - 26) / 2;
        int dualBtnH = 28;
        int b1X = x + 10;
        int b2X = x + 10 + dualBtnW + 6;

        boolean hov1 = mx >= b1X && mx <= b1X + dualBtnW && my >= itemY && my <= itemY + dualBtnH;
        boolean hov2 = mx >= b2X && mx <= b2X + dualBtnW && my >= itemY && my <= itemY + dualBtnH;

        ModernRenderer.drawRoundedRectWithBorder(ctx, b1X, itemY, dualBtnW, dualBtnH, 7, hov1 ? -266458821 : -267380438, hov1 ? -16337196 : 1077460472, 1);
        ctx.method_25300(textRenderer, isEn ? "✦ Showcase" : "✦ Vitrine", b1X + dualBtnW / 2, itemY + 10, hov1 ? -1 : -1906448);

        ModernRenderer.drawRoundedRectWithBorder(ctx, b2X, itemY, dualBtnW, dualBtnH, 7, hov2 ? -265675758 : -266857973, hov2 ? -680437 : 1089838603, 1);
        ctx.method_25300(textRenderer, "📚 Warp Library", b2X + dualBtnW / 2, itemY + 10, hov2 ? -1 : -68665);

        // These two buttons read the click parameter and leave clickPending untouched.
        if (click) {
            if (hov1) ShowcaseEditorScreen.openDeferred();
            // Warp Library needs a player. It sends the command text "warp library" through the
            // player's network handler, then closes the current screen.
            if (hov2 && class_310.method_1551().field_1724 != null) {
                class_310.method_1551().field_1724.field_3944.method_45731("warp library");
                class_310.method_1551().method_1507(null);
            }
        }
        itemY += dualBtnH + 12;

        // 7. BATTLE PASS BANNER
        boolean hoverBP = mx >= x + 10 && mx <= x + w - 10 && my >= itemY && my <= itemY + 48;
        // Hovering raises the banner's alpha from 102 to 153 on the same base color.
        int bpColor = hoverBP ? ModernRenderer.addAlpha(-680437, 153) : ModernRenderer.addAlpha(-680437, 102);
        ModernRenderer.drawGlassRect(ctx, x + 10, itemY, w - 20, 48, 10, bpColor);
        ctx.method_25294(x + 10, itemY, x + 14, itemY + 48, -680437);
        
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 24, itemY + 11, 0);
        ctx.method_51448().method_22905(textScale, textScale, 1.0f);
        ctx.method_51433(textRenderer, isEn ? "⭐ EXPERIENCE PASS" : "⭐ PASS D'EXPÉRIENCE", 0, 0, -1, false);
        // The pass level is battlePassXp / 1000 in integer division, so 2,750 XP shows level 2.
        ctx.method_51433(textRenderer, (isEn ? "Level " : "Niveau ") + (state.battlePassXp / 1000), 0, 15, -1118482, false);
        ctx.method_51448().method_22909();
        // Uses and clears clickPending, so the banner consumes the click and opens the pass page.
        if (hoverBP && clickPending) {
            currentMode = OnyxMode.BATTLE_PASS;
            clickPending = false;
        }
    }

    /**
     * Lays out six tiles in two columns and three rows 48 pixels apart. Each column is (w-8)/2
     * wide, with an 8-pixel gutter between them.
     */
    private void renderCompetitiveStats(class_332 ctx, class_327 textRenderer, int x, int y, int w, PhoneState state, float scale) {
        int cardW = (w - 8) / 2;
        boolean isEn = isEnglish();
        renderStatSquare(ctx, textRenderer, x, y, cardW, isEn ? "WIN RATE" : "WIN RATE",
                String.format(Locale.ROOT, "%.0f%%", state.winRate * 100.0), "📈", -16337196, scale);
        renderStatSquare(ctx, textRenderer, x + cardW + 8, y, cardW, isEn ? "SKILL STREAK" : "SKILL STREAK",
                state.skillStreak + " WINS", "🔥", -1096636, scale);
        renderStatSquare(ctx, textRenderer, x, y + 48, cardW, isEn ? "TOTAL WINS" : "VICTOIRES",
                String.valueOf(state.winsTotal), "⚔", -680437, scale);
        renderStatSquare(ctx, textRenderer, x + cardW + 8, y + 48, cardW, isEn ? "BADGES" : "BADGES",
                state.badgesObtained + "/" + state.badgesTotal, "🏆", -680437, scale);
        // A non-positive Pokédex total is shown as 1025.
        int dexTotal = state.pokedexTotal > 0 ? state.pokedexTotal : 1025;
        renderStatSquare(ctx, textRenderer, x, y + 96, cardW, "POKÉDEX", state.pokedexCount + "/" + dexTotal,
                "📖", -15681151, scale);
        renderStatSquare(ctx, textRenderer, x + cardW + 8, y + 96, cardW, "CARDEX",
                state.carddexObtained + (isEn ? " CARDS" : " CARTES"), "🃏", -7643914, scale);
    }

    /**
     * One row of two tiles for today's and this week's XP, using the same geometry as the stat
     * tiles.
     */
    private void renderXPActivity(class_332 ctx, class_327 textRenderer, int x, int y, int w, PhoneState state, float scale) {
        int cardW = (w - 8) / 2;
        boolean isEn = isEnglish();
        renderStatSquare(ctx, textRenderer, x, y, cardW, isEn ? "XP TODAY" : "XP AUJOURD'HUI",
                String.valueOf(state.xpToday), "📊", -16337196, scale);
        renderStatSquare(ctx, textRenderer, x + cardW + 8, y, cardW, isEn ? "XP WEEK" : "XP SEMAINE",
                String.valueOf(state.xpThisWeek), "📈", -15681151, scale);
    }

    /**
     * Draws one 44-pixel tile: the icon at left, a smaller grey title and a bold colored value.
     * Positions are tile-local after translating to x, y and scaling by scale.
     */
    private void renderStatSquare(class_332 ctx, class_327 tr, int x, int y, int w, String title, String val, String icon, int color, float scale) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, 44, 9, 369098751);
        
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0);
        ctx.method_51448().method_22905(scale, scale, 1.0f);
        
        // Icon and Title
        ctx.method_51433(tr, icon, 8, 14, -1, false);
        
        // A nested push scales only the title to 80% of the tile scale; the pop restores the tile
        // transform for the value line.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(24, 8, 0);
        ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
        ctx.method_51433(tr, "§7" + title, 0, 0, -7035976, false);
        ctx.method_51448().method_22909();
        
        // Value
        ctx.method_51433(tr, "§l" + val, 24, 21, color, false);
        ctx.method_51448().method_22909();
    }

    /**
     * Compact 30-pixel expertise row. name must be "icon label": the text before the first space
     * is drawn as the colored icon, and the rest as the label. Widths are divided by s because
     * drawing happens in scaled coordinates.
     */
    private void renderMiniExpertise(class_332 ctx, class_327 textRenderer, int x, int y, int w, String name, int level, int xp, int maxXp, int color, float s) {
        ModernRenderer.drawModernCard(ctx, x, y, w, 30, 170);
        
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x, y, 0);
        ctx.method_51448().method_22905(s, s, 1.0f);
        
        // Limit 2 keeps multi-word labels whole: "🐾 SAFARI HUNTER" splits into the icon and
        // "SAFARI HUNTER".
        String[] parts = name.split(" ", 2);
        ctx.method_51433(textRenderer, parts[0], 8, 10, color, false);
        if (parts.length > 1) {
            // The label width leaves 68 unscaled pixels for the level text and padding, with a
            // minimum of 20.
            int maxNameW = (int)((w / s) - 68); // Leave more room for level badge + padding
            String displaySub = net.velneza.client.phone.QuestManager.getMarqueeText(parts[1], Math.max(20, maxNameW), textRenderer);
            ctx.method_51433(textRenderer, displaySub, 26, 10, PhoneTheme.textPrimary(), false);
        }
        
        ctx.method_51433(textRenderer, (isEnglish() ? "§7Lv." : "§7Nv.") + level, (int)((w / s) - 42), 10, PhoneTheme.textSecondary(), false);
        
        // The bar shows progress within the current level through the remainder. maxXp must be
        // positive, and callers pass 100 when the requirement is missing. Example: xp 250 and
        // maxXp 100 give 0.5.
        float progress = (float) (xp % maxXp) / maxXp;
        ModernRenderer.drawProgressBar(ctx, 8, 22, (int) ((w / s) - 16), 3, progress, color, PhoneTheme.separator());
        ctx.method_51448().method_22909();
    }

    /**
     * Picks an accent color by substring of the lower-cased domain. Checks run in order and the
     * first match wins, so "safari" and "shiny" take precedence. Null and unmatched domains get
     * the default.
     */
    private static int getExpertiseColor(String domain) {
        if (domain == null) return -16337196;
        String d = domain.toLowerCase(java.util.Locale.ROOT);
        if (d.contains("safari") || d.contains("shiny")) return -15681151;
        if (d.contains("farm")) return -680437;
        if (d.contains("collect") || d.contains("card")) return -7643914;
        if (d.contains("dress") || d.contains("train")) return -16337196;
        if (d.contains("explor")) return -15681151;
        if (d.contains("chall")) return -1096636;
        return -16337196;
    }

    /**
     * Uses the same substring order as getExpertiseColor, so a domain's icon and color always come
     * from matching branches.
     */
    private static String getExpertiseIcon(String domain) {
        if (domain == null) return "✨";
        String d = domain.toLowerCase(java.util.Locale.ROOT);
        if (d.contains("safari") || d.contains("shiny")) return "🐾"; // paw
        if (d.contains("farm")) return "⛏"; // pick
        if (d.contains("collect") || d.contains("card")) return "🃏"; // card
        if (d.contains("dress") || d.contains("train")) return "🎯"; // bullseye
        if (d.contains("explor")) return "🗺"; // map
        if (d.contains("chall")) return "🏆"; // trophy
        return "✨";
    }

    /**
     * 🌟 EXPERTISES - Cards with progress bars and icons
     */
    private void renderExpertises(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean click) {
        PhoneState state = PhoneDataManager.getState();
        // 10 pixels of top padding under the scroll offset.
        int itemY = y + 10 - (int)scrollOffset;
        boolean isEn = isEnglish();

        // General experience card, 68 pixels tall; clicking it opens the battle pass page.
        boolean generalHover = mx >= x + 10 && mx <= x + w - 10 && my >= itemY && my <= itemY + 68;
        ModernRenderer.drawGlassRect(ctx, x + 10, itemY, w - 20, 68, 12, generalHover ? 1356111895 : 819240983);
        ctx.method_25294(x + 10, itemY + 6, x + 13, itemY + 62, -680437);

        ctx.method_51433(textRenderer, "§6✦ §f§l" + (isEn ? "GENERAL EXPERIENCE" : "EXPÉRIENCE GÉNÉRALE"), x + 20, itemY + 8, -1, false);
        ctx.method_51433(textRenderer, isEn ? "Global levels, banked XP & pass" : "Niveaux globaux, XP bankée et pass", x + 20, itemY + 22, -3418655, false);

        // Clamped to 1 here, unlike the bar on the home page.
        float globalProgress = state.globalXpRequired > 0 ? Math.min(1f, (float) state.globalXp / state.globalXpRequired) : 0f;
        ModernRenderer.drawProgressBar(ctx, x + 20, itemY + 39, w - 88, 6, globalProgress, -680437, 553648127);
        ctx.method_51433(textRenderer, (isEn ? "LV." : "NV.") + state.globalLevel, x + w - 54, itemY + 38, -680437, true);
        if (state.globalXpBanked > 0) ctx.method_51433(textRenderer, "§d+" + state.globalXpBanked + (isEn ? " banked" : " bankée"), x + 20, itemY + 51, -1, false);
        // Returns at once, so later cards neither draw nor react to the click this frame.
        if (click && generalHover) {
            currentMode = OnyxMode.BATTLE_PASS;
            scrollOffset = 0f;
            targetScrollOffset = 0f;
            return;
        }

        itemY += 76;
        boolean masteryHover = mx >= x + 10 && mx <= x + w - 10 && my >= itemY && my <= itemY + 28;
        ModernRenderer.drawGlassRect(ctx, x + 10, itemY, w - 20, 28, 10, masteryHover ? 1348149686 : 811278774);
        ctx.method_51433(textRenderer, "§d✦ §f§l" + (isEn ? "MASTERIES" : "MAÎTRISES"), x + 20, itemY + 6, -1, false);
        ctx.method_51433(textRenderer, isEn ? "Daily yield & mastery points  ›" : "Rendement quotidien & points de maîtrise  ›", x + 20, itemY + 16, -4675336, false);
        // Clears any open detail and masteryDomain so the list view shows, then refreshes the hub.
        // Unlike the cards around it, it does not return, so the rest of the page still draws this
        // frame.
        if (click && masteryHover) {
            currentMode = OnyxMode.MASTERIES;
            masteryDomain = "";
            masteryDetail = null;
            scrollOffset = 0f;
            targetScrollOffset = 0f;
            loadMasteryHub();
        }

        itemY += 36;
        ctx.method_25294(x + 10, itemY, x + w - 10, itemY + 1, 553648127);
        itemY += 8;
        ctx.method_25303(textRenderer, "✦ §l" + (isEn ? "EXPERTISES" : "EXPERTISES"), x + 12, itemY, -16337196);
        itemY += 14;

        // Parallel arrays indexed 0..5 in the order of expertiseDomain. renderExpertiseCard turns
        // the names back into domain keys, so a new entry needs all three arrays, expertiseDomain
        // and that mapping kept in step.
        String[] icons = {"🐾", "⛏", "🃏", "🎯", "🗺", "🏆"};
        String[] names = {"Safari Hunter", isEn ? "The Farmer" : "Le Farmer", isEn ? "Collector" : "Collectionneur",
                isEn ? "Pro Trainer" : "Dresseur Pro", isEn ? "Explorer" : "Explorateur", "Challenger"};
        int[] colors = {-15681151, -680437, -7643914,
                -16337196, -15681151, -1096636};

        List<PhoneState.ExpertiseState> exps = state.expertises;
        // Always draws six cards; a missing state entry shows level 1 with 0/100 XP and nothing
        // banked.
        for (int i = 0; i < 6; i++) {
            int lvl = 1, xp = 0, maxXp = 100, banked = 0;
            if (i < exps.size()) {
                PhoneState.ExpertiseState e = exps.get(i);
                lvl = e.level; xp = e.xpCurrent; maxXp = e.xpRequired > 0 ? e.xpRequired : 100; banked = e.xpBanked;
            }
            String domain = expertiseDomain(i);
            boolean expertiseHover = mx >= x + 10 && mx <= x + w - 10 && my >= itemY && my <= itemY + 74;
            renderExpertiseCard(ctx, textRenderer, x + 10, itemY, w - 20, icons[i], names[i], lvl, xp, maxXp, banked, colors[i]);
            // Opens the detail page for this index and returns, so later cards ignore the click.
            if (click && expertiseHover) {
                selectedExpertise = i;
                scrollOffset = 0f;
                targetScrollOffset = 0f;
                return;
            }
            // 82 = the 74-pixel card plus an 8-pixel gap, the figure the list estimate uses.
            itemY += 82;
        }
    }

    /**
     * Reward track for one expertise: a header with back and Mastery buttons, a level card, then
     * every tier from 1 to 100 that has a pass reward or a title for this domain, in tier order.
     */
    private void renderExpertiseDetail(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                       double mx, double my, boolean click) {
        PhoneState state = PhoneDataManager.getState();
        int itemY = y + 9 - (int) scrollOffset;
        String domain = expertiseDomain(selectedExpertise);
        String name = domainLabel(domain);
        // The state entry is taken by the same index as the domain. When the list is too short,
        // the page shows level 1, 0 XP and a requirement of 100.
        PhoneState.ExpertiseState expertise = selectedExpertise < state.expertises.size() ? state.expertises.get(selectedExpertise) : null;
        int level = expertise == null ? 1 : expertise.level;
        int xp = expertise == null ? 0 : expertise.xpCurrent;
        // A non-positive requirement is replaced by 100, so the progress ratio never divides by
        // zero.
        int required = expertise == null || expertise.xpRequired <= 0 ? 100 : expertise.xpRequired;

        boolean backHover = mx >= x + 9 && mx <= x + 76 && my >= itemY && my <= itemY + 20;
        ModernRenderer.drawRoundedRect(ctx, x + 9, itemY, 67, 20, 8, backHover ? -9623335 : -13557669);
        ctx.method_25300(tr, isEnglish() ? "‹ Back" : "‹ Retour", x + 42, itemY + 6, -1);
        // Back returns to the card list by setting selectedExpertise to -1, while staying in
        // EXPERTISES.
        if (click && backHover) {
            selectedExpertise = -1;
            scrollOffset = 0f;
            targetScrollOffset = 0f;
            return;
        }
        ctx.method_51433(tr, "§l" + name.toUpperCase(java.util.Locale.ROOT), x + 86, itemY + 6, -1, false);

        itemY += 29;
        ModernRenderer.drawGlassRect(ctx, x + 9, itemY, w - 18, 72, 12, 620756991);
        // The description comes from the hub metadata when loaded, and otherwise from the built-in
        // sentence, trimmed to the card width.
        ctx.method_51433(tr, trimToWidth(tr, masteryDomainDescription(domain), w - 38), x + 19, itemY + 9, -3418655, false);
        ctx.method_51433(tr, (isEnglish() ? "Level " : "Niveau ") + level, x + 19, itemY + 26, -16337196, true);
        ModernRenderer.drawProgressBar(ctx, x + 19, itemY + 43, w - 88, 7, Math.min(1f, (float) xp / required),
                -16337196, 553648127);
        ctx.method_51433(tr, xp + " / " + required + " XP", x + 19, itemY + 55, -7035976, false);

        boolean masteryHover = mx >= x + w - 72 && mx <= x + w - 18 && my >= itemY + 38 && my <= itemY + 62;
        ModernRenderer.drawRoundedRect(ctx, x + w - 72, itemY + 38, 54, 24, 8,
                masteryHover ? -9623335 : -12903565);
        ctx.method_25300(tr, isEnglish() ? "Mastery" : "Maîtrise", x + w - 45, itemY + 46, -1);
        // Hands over to the masteries page for this domain and stops drawing this page for the
        // frame.
        if (click && masteryHover) {
            openMastery(domain);
            return;
        }

        itemY += 82;
        ctx.method_51433(tr, isEnglish() ? "§7PASS REWARDS" : "§7RÉCOMPENSES DU PASS", x + 14, itemY, -7035976, false);
        itemY += 18;
        boolean any = false;
        for (int tier = 1; tier <= 100; tier++) {
            // Rewards are looked up with the upper-cased domain; getReward compares
            // case-insensitively.
            BackendSync.BattlePassReward reward = getReward(domain.toUpperCase(java.util.Locale.ROOT), tier);
            String titleUnlock = TitleTiers.getTitleAt(domain, tier);
            // Tiers with neither a reward nor a title are skipped. A tier can produce both rows,
            // with the reward first.
            if (reward == null && titleUnlock == null) continue;
            any = true;
            boolean claimed = false;
            if (reward != null) {
                // A reward counts as claimed when a claim exists with the same level and, ignoring
                // case, this domain.
                for (BackendSync.BPClaim claim : state.bpClaims) {
                    if (claim.level == reward.level && claim.bp_type.equalsIgnoreCase(domain)) {
                        claimed = true;
                        break;
                    }
                }
                // The reward unlocks when the expertise level reaches its level; renderBPTier
                // draws the claim button and handles its click.
                renderBPTier(ctx, tr, x + 9, itemY, w - 18, reward, level >= reward.level, claimed);
                itemY += 60;
            }
            if (titleUnlock != null) {
                // The title row is highlighted once the level reaches the tier.
                ModernRenderer.drawGlassRect(ctx, x + 9, itemY, w - 18, 38, 10, level >= tier ? 805371648 : 369098751);
                ctx.method_25294(x + 9, itemY, x + 13, itemY + 38, level >= tier ? -680437 : PhoneTheme.separator());
                ctx.method_51433(tr, (isEnglish() ? "§6👑 TITLE · TIER " : "§6👑 TITRE · PALIER ") + tier, x + 24, itemY + 7, -1, false);
                ctx.method_51433(tr, trimToWidth(tr, titleUnlock, Math.max(30, w - 52)), x + 24, itemY + 21,
                        level >= tier ? -680437 : -7035976, false);
                itemY += 46;
            }
        }
        // Shown only when no tier from 1 to 100 has a reward or a title.
        if (!any) {
            ctx.method_25300(tr, isEnglish() ? "No reward configured" : "Aucune récompense configurée", x + w / 2, itemY + 15, -10193781);
        }
    }

    /**
     * Fixed index-to-domain mapping for the expertise pages. Any index outside 0..4, including -1,
     * gives "challenger".
     */
    private static String expertiseDomain(int index) {
        return switch (index) {
            case 0 -> "safari_hunter";
            case 1 -> "farmer";
            case 2 -> "collector";
            case 3 -> "dresseur_pro";
            case 4 -> "explorateur";
            default -> "challenger";
        };
    }

    /**
     * Two views: with masteryDetail null it lists the hub's domains, and otherwise it shows one
     * domain's totals and activities. Back goes from the detail to the list, then from the list to
     * the expertise page.
     */
    private void renderMasteries(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                 double mx, double my, boolean click) {
        int itemY = y + 9 - (int) scrollOffset;
        boolean backHover = mx >= x + 9 && mx <= x + 76 && my >= itemY && my <= itemY + 20;
        ModernRenderer.drawRoundedRect(ctx, x + 9, itemY, 67, 20, 8, backHover ? 1348149686 : 808325221);
        ctx.method_25300(tr, isEnglish() ? "‹ Back" : "‹ Retour", x + 42, itemY + 6, -1);
        if (click && backHover) {
            if (masteryDetail != null) {
                masteryDetail = null;
                masteryDomain = "";
                scrollOffset = 0f;
                targetScrollOffset = 0f;
            } else {
                currentMode = OnyxMode.EXPERTISES;
                scrollOffset = 0f;
                targetScrollOffset = 0f;
            }
            return;
        }
        String heading = masteryDetail == null
                ? (isEnglish() ? "ALL MASTERIES" : "TOUTES LES MAÎTRISES")
                : domainLabel(masteryDetail.domain).toUpperCase(java.util.Locale.ROOT);
        ctx.method_51433(tr, "§l" + heading, x + 85, itemY + 6, -1, false);
        itemY += 30;

        // The loading text replaces the page only when nothing has arrived yet. Once either
        // response exists, the page draws it even while another load runs.
        if (masteryLoading && masteryHub == null && masteryDetail == null) {
            ctx.method_25300(tr, isEnglish() ? "Synchronizing..." : "Synchronisation...", x + w / 2, itemY + 20, -7035976);
            return;
        }
        // An error adds a banner line but still lets the cached data draw below it.
        if (!masteryError.isBlank()) {
            ctx.method_51433(tr, isEnglish() ? "§cMasteries unavailable" : "§cMaîtrises indisponibles", x + 10, itemY, -34953, false);
            itemY += 18;
        }
        if (masteryDetail == null) {
            BackendSync.MasteryDomainSummary[] domains = masteryHub == null ? null : masteryHub.domains;
            // A missing or empty hub ends the page with a message.
            if (domains == null || domains.length == 0) {
                ctx.method_25300(tr, isEnglish() ? "No mastery data" : "Aucune donnée de Maîtrise", x + w / 2, itemY + 18, -10193781);
                return;
            }
            for (BackendSync.MasteryDomainSummary domain : domains) {
                boolean hovered = mx >= x + 9 && mx <= x + w - 9 && my >= itemY && my <= itemY + 70;
                // Domain color from the metadata, or a default. OR-ing with 0xFF000000 sets full
                // alpha, so a color sent without alpha still shows.
                int color = domain.domain_meta == null ? -5745161 : domain.domain_meta.color;
                ModernRenderer.drawGlassRect(ctx, x + 9, itemY, w - 18, 70, 12, hovered ? 822083583 : 452984831);
                ctx.method_25294(x + 9, itemY + 8, x + 12, itemY + 62, color | 0xFF000000);
                ctx.method_51433(tr, "§l" + domainLabel(domain.domain), x + 21, itemY + 9, -1, false);
                // Preference order: the localized metadata text, then masteryDomainDescription
                // when the metadata is missing or its text is blank.
                String domainDescription = domain.domain_meta == null ? masteryDomainDescription(domain.domain)
                    : safe(isEnglish() ? domain.domain_meta.description_en : domain.domain_meta.description_fr,
                    masteryDomainDescription(domain.domain));
                ctx.method_51433(tr, trimToWidth(tr, domainDescription, w - 52), x + 21, itemY + 22, -7035976, false);
                BackendSync.MasterySummary summary = domain.summary;
                int activities = summary == null ? 0 : summary.activities;
                int mastered = summary == null ? 0 : summary.mastered;
                int points = summary == null ? 0 : summary.total_mastery_points;
                ctx.method_51433(tr, (isEnglish() ? "Activities " : "Activités ") + mastered + "/" + activities + " §8• §d" + points + " PM",
                        x + 21, itemY + 36, -3418655, false);
                // The daily usage bar appears only with a positive cap, which also keeps the
                // division safe; the ratio is clamped to 1.
                if (summary != null && summary.daily_cap > 0) {
                    ModernRenderer.drawProgressBar(ctx, x + 21, itemY + 53, w - 62, 5,
                            Math.min(1f, (float) summary.daily_used / summary.daily_cap), color | 0xFF000000,
                            553648127);
                    ctx.method_51433(tr, summary.daily_used + "/" + summary.daily_cap, x + w - 38, itemY + 50, -7035976, false);
                }
                // openMastery switches the view, but the loop still finishes drawing this frame's
                // list.
                if (click && hovered) openMastery(domain.domain);
                itemY += 78;
            }
            return;
        }

        // Detail header card: total points, daily used/cap ("0/0" without a summary), the
        // localized mastery text and the time until the next reset.
        BackendSync.MasterySummary summary = masteryDetail.summary;
        ModernRenderer.drawGlassRect(ctx, x + 9, itemY, w - 18, 78, 12, 606998629);
        ctx.method_51433(tr, (isEnglish() ? "§dTotal PM: §f" : "§dPM cumulés : §f") + (summary == null ? 0 : summary.total_mastery_points), x + 20, itemY + 10, -1, false);
        ctx.method_51433(tr, (isEnglish() ? "Daily yield: " : "Rendement quotidien : ") + (summary == null ? "0/0" : summary.daily_used + "/" + summary.daily_cap), x + 20, itemY + 24, -3418655, false);
        String masteryDescription = masteryDetail.domain_meta == null ? ""
            : safe(isEnglish() ? masteryDetail.domain_meta.mastery_description_en : masteryDetail.domain_meta.mastery_description_fr, "");
        ctx.method_51433(tr, trimToWidth(tr, masteryDescription, w - 58), x + 20, itemY + 38, -4675336, false);
        ctx.method_51433(tr, (isEnglish() ? "Reset: " : "Reset : ") + resetCountdown(masteryDetail.next_reset_at_ms), x + 20, itemY + 56, -7035976, false);
        itemY += 86;
        BackendSync.MasteryActivityState[] activities = masteryDetail.activities;
        // Without an activity array, only the header card is drawn.
        if (activities == null) return;
        for (BackendSync.MasteryActivityState activity : activities) {
            // The card tint marks activities whose daily cap is reached.
            ModernRenderer.drawGlassRect(ctx, x + 9, itemY, w - 18, 70, 11, activity.cap_reached ? 606085152 : 452984831);
            drawMasteryItem(ctx, activity.icon_item, x + 17, itemY + 14);
            String name = isEnglish() ? activity.name_en : activity.name_fr;
            String description = isEnglish() ? activity.description_en : activity.description_fr;
            // The name falls back to the activity key when the localized name is blank.
            ctx.method_51433(tr, "§l" + safe(name, activity.key), x + 43, itemY + 8, -1, false);
            ctx.method_51433(tr, trimToWidth(tr, safe(description, ""), w - 65), x + 43, itemY + 21, -7035976, false);
            ctx.method_51433(tr, "§dNv." + activity.level + " §8• §a+" + activity.xp_per_unit + " XP §8• §d+" + activity.pm_per_unit + " PM",
                    x + 43, itemY + 35, -1, false);
            // mastery_percent is on a 0..100 scale and is clamped: 45 gives 0.45, 130 gives 1 and
            // -5 gives 0.
            float pmProgress = (float) Math.max(0, Math.min(1, activity.mastery_percent / 100.0));
            ModernRenderer.drawProgressBar(ctx, x + 17, itemY + 52, w - 96, 6, pmProgress,
                    -5745161, 553648127);
            ctx.method_51433(tr, activity.daily_used + "/" + activity.daily_cap, x + w - 70, itemY + 50,
                    activity.cap_reached ? -278748 : -3418655, false);
            itemY += 78;
        }
    }

    /**
     * Quest Center: a grid of filter chips ("all" plus one per quest section), followed by either
     * every non-empty section with headers or just the chosen section.
     */
    private void renderQuestCenter(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                   double mx, double my, boolean click) {
        int itemY = y + 8 - (int) scrollOffset;
        boolean isEn = isEnglish();
        // Labels are indexed by chip position. Index 0 is "all" and index i matches
        // QuestSection.values()[i - 1], so the label order must follow the enum's declaration
        // order.
        String[] chipLabels = isEn
                ? new String[]{"ALL", "Story", "Special", "Daily", "Weekly", "Monthly", "History"}
                : new String[]{"TOUT", "Histoire", "Spéciales", "Journalières", "Hebdo", "Mensuelles", "Historique"};
        OnyxProgressionStore.QuestSection[] allSections = OnyxProgressionStore.QuestSection.values();
        int totalChips = 1 + allSections.length;
        int chipCols = 4;
        // Four chips per row with 4-pixel gaps and 10-pixel margins. Example: w=180 gives
        // (180-20-12)/4 = 37 pixels per chip.
        int chipW = (w - 20 - (chipCols - 1) * 4) / chipCols;
        for (int i = 0; i < totalChips; i++) {
            int col = i % chipCols, row = i / chipCols;
            int cx = x + 10 + col * (chipW + 4);
            int cy = itemY + row * 20;
            boolean active = (i == 0 && questSection == null) || (i > 0 && questSection == allSections[i - 1]);
            boolean hovered = mx >= cx && mx <= cx + chipW && my >= cy && my <= cy + 16;
            ModernRenderer.drawRoundedRect(ctx, cx, cy, chipW, 16, 6,
                    active ? -9623335 : (hovered ? -13418155 : -14800581));
            ctx.method_25300(tr, chipLabels[i], cx + chipW / 2, cy + 4,
                    active ? -1 : -3418655);
            // Changes the filter without returning, so the remaining chips and the list below are
            // drawn with the new filter in this same frame.
            if (click && hovered) {
                questSection = i == 0 ? null : allSections[i - 1];
                scrollOffset = 0f;
                targetScrollOffset = 0f;
            }
        }
        // Rows are rounded up: 7 chips over 4 columns make 2 rows, so itemY advances 2*20 + 8 =
        // 48.
        itemY += ((totalChips + chipCols - 1) / chipCols) * 20 + 8;

        if (questSection == null) {
            boolean hasAny = false;
            for (OnyxProgressionStore.QuestSection s : allSections) {
                List<QuestManager.Quest> quests = progressionStore.quests(s);
                // In the combined view, empty sections get no header at all.
                if (quests.isEmpty()) continue;
                hasAny = true;
                String sLabel = questSectionLabel(s);
                ctx.method_25303(tr, "✦ §l" + sLabel.toUpperCase(java.util.Locale.ROOT), x + 12, itemY, -16337196);
                // Only the daily, weekly and monthly sections have a reset timer; the others map
                // to a blank type and skip it.
                String type = switch (s) {
                    case DAILY -> "daily";
                    case WEEKLY -> "weekly";
                    case MONTHLY -> "monthly";
                    default -> "";
                };
                if (!type.isBlank()) {
                    String reset = QuestManager.getRemainingTimeStr(type, !isEn);
                    // Right-aligns the timer using its measured width.
                    int resetW = tr.method_1727(reset);
                    ctx.method_51433(tr, "§7Reset: " + reset, x + w - resetW - 12, itemY, -7035976, false);
                }
                itemY += 15;
                for (QuestManager.Quest q : quests) {
                    renderQuestCard(ctx, tr, x + 9, itemY, w - 18, q);
                    // 76 per card: the 72-pixel card plus a 4-pixel gap.
                    itemY += 76;
                }
                itemY += 6;
            }
            // Shown when every section is empty.
            if (!hasAny) ctx.method_25300(tr, isEn ? "No quest available" : "Aucune quête disponible", x + w / 2, itemY + 20, -10193781);
        } else {
            String type = switch (questSection) {
                case DAILY -> "daily";
                case WEEKLY -> "weekly";
                case MONTHLY -> "monthly";
                default -> "";
            };
            if (!type.isBlank()) {
                String reset = QuestManager.getRemainingTimeStr(type, !isEn);
                ctx.method_51433(tr, (isEn ? "Reset: " : "Reset : ") + reset, x + 12, itemY, -7035976, false);
                itemY += 15;
            }
            List<QuestManager.Quest> quests = progressionStore.quests(questSection);
            if (quests.isEmpty()) {
                ctx.method_25300(tr, isEn ? "No quest in this section" : "Aucune quête dans cette section", x + w / 2, itemY + 20, -10193781);
                return;
            }
            for (QuestManager.Quest quest : quests) {
                renderQuestCard(ctx, tr, x + 9, itemY, w - 18, quest);
                itemY += 76;
            }
        }
    }

    /**
     * Draws an activity's icon from an item id string. A parse failure, an unknown id or the
     * placeholder item class_1802.field_8162 draws nothing, and any exception is swallowed so one
     * bad id leaves the rest of the frame drawing.
     */
    private void drawMasteryItem(class_332 ctx, String itemId, int x, int y) {
        try {
            class_2960 id = class_2960.method_12829(itemId);
            if (id == null) return;
            class_1792 item = class_7923.field_41178.method_10223(id);
            if (item == null || item == class_1802.field_8162) return;
            ctx.method_51427(new class_1799(item), x, y);
        } catch (Exception ignored) {}
    }
    /**
     * Localized section name. The switch has no default, so it lists every QuestSection constant,
     * and a new constant needs a case here before this compiles.
     */
    private String questSectionLabel(OnyxProgressionStore.QuestSection section) {
        return switch (section) {
            case DAILY -> isEnglish() ? "Daily" : "Journalières";
            case WEEKLY -> isEnglish() ? "Weekly" : "Hebdo";
            case MONTHLY -> isEnglish() ? "Monthly" : "Mensuelles";
            case STORY -> isEnglish() ? "Story" : "Histoire";
            case SECONDARY -> isEnglish() ? "Special" : "Spéciales";
            case HISTORY -> isEnglish() ? "History" : "Historique";
        };
    }
    /**
     * String.valueOf turns null into "null", so the switch never sees null. Unknown names and null
     * fall to the default, which returns the domain itself, or "Mastery" when it is null or blank.
     */
    private String domainLabel(String domain) { return switch (String.valueOf(domain)) {
        case "safari_hunter" -> "Safari Hunter";
        case "farmer" -> isEnglish() ? "Farmer" : "Fermier";
        case "collector" -> isEnglish() ? "Collector" : "Collectionneur";
        case "dresseur_pro" -> isEnglish() ? "Pro Trainer" : "Dresseur Pro";
        case "explorateur" -> isEnglish() ? "Explorer" : "Explorateur";
        case "challenger" -> "Challenger";
        default -> safe(domain, "Mastery");
    }; }
    /**
     * Prefers the hub's localized description for the domain, matched ignoring case and skipped
     * when blank. Otherwise it uses the built-in sentence for the six known keys, or "" for any
     * other key. The domain must be non-null, because it is dereferenced and switched on.
     */
    private String masteryDomainDescription(String domain) {
        if (masteryHub != null && masteryHub.domains != null) {
            for (BackendSync.MasteryDomainSummary summary : masteryHub.domains) {
                if (summary == null || !domain.equalsIgnoreCase(summary.domain) || summary.domain_meta == null) continue;
                String value = isEnglish() ? summary.domain_meta.description_en : summary.domain_meta.description_fr;
                if (value != null && !value.isBlank()) return value;
            }
        }
        return switch (domain) {
        case "safari_hunter" -> isEnglish() ? "Master Safari captures and rare hunts." : "Maîtrisez les captures et chasses rares du Safari.";
        case "farmer" -> isEnglish() ? "Harvest, breed and craft Cobblemon supplies." : "Récoltez, élevez et fabriquez des ressources Cobblemon.";
        case "collector" -> isEnglish() ? "Complete the CardDex and expand your collections." : "Complétez le CardDex et enrichissez vos collections.";
        case "dresseur_pro" -> isEnglish() ? "Train, catch and win VelneZa battles." : "Entraînez, capturez et remportez des combats VelneZa.";
        case "explorateur" -> isEnglish() ? "Explore dungeons, portals, raids and courses." : "Explorez donjons, portails, raids et parcours.";
        case "challenger" -> isEnglish() ? "Compete in PokéKart, tournaments and records." : "Affrontez PokéKart, tournois et records.";
        default -> "";
    }; }
    /**
     * Time until the epoch-millisecond timestamp, as hours and minutes; past times show "0h 0m".
     * Example: 5,430 seconds left gives 1h and 1,830 % 3600 / 60 = 30m.
     */
    private String resetCountdown(long at) {
        long seconds = Math.max(0L, (at - System.currentTimeMillis()) / 1000L);
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        return hours + "h " + minutes + "m";
    }
    /**
     * Null or blank text becomes "", and anything else goes through the marquee helper with a
     * width of at least 10 pixels.
     */
    private static String trimToWidth(class_327 tr, String value, int width) {
        if (value == null || value.isBlank()) return "";
        return QuestManager.getMarqueeText(value, Math.max(10, width), tr);
    }
    /**
     * The fallback applies to null and blank strings alike.
     */
    private static String safe(String value, String fallback) { return value == null || value.isBlank() ? fallback : value; }
    /**
     * Full expertise card, 74 pixels tall: a large icon, a marquee title, the level, the rank, XP
     * within the level, a bar and a line naming the next goal. The next goal is the nearer of the
     * next pass reward and the next title unlock for the domain derived from the displayed name.
     */
    private void renderExpertiseCard(class_332 ctx, class_327 textRenderer, int x, int y, int w, 
                                     String icon, String name, int level, int xp, int maxXp, int banked, int color) {
        boolean isEn = isEnglish();
        ModernRenderer.drawGlassRect(ctx, x, y, w, 74, 10, 452984831);
        
        // Element Color Strip
        ctx.method_25294(x, y + 6, x + 3, y + 68, color);
        
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 14, y + 12, 0);
        // The icon is drawn at double size in translated coordinates.
        ctx.method_51448().method_22905(2.0f, 2.0f, 1.0f);
        ctx.method_51433(textRenderer, icon, 0, 0, -1, true);
        ctx.method_51448().method_22909();
        
        // Leaves 85 pixels on the right for the level text; the marquee width is at least 30.
        int maxTitleW = (w - 85); // Protection pour éviter le débordement droit
        String title = net.velneza.client.phone.QuestManager.getMarqueeText(name.toUpperCase(java.util.Locale.ROOT), Math.max(30, maxTitleW), textRenderer);
        ctx.method_51433(textRenderer, "§l" + title, x + 44, y + 8, -1, true);
        ctx.method_51433(textRenderer, (isEn ? "LV." : "NV.") + level, x + w - 42, y + 8, color, true);
        
        // Rank bands by level: under 10 is apprentice, 10 to 29 expert, and 30 and above master.
        String rank = level < 10 ? (isEn ? "§7[Apprentice]" : "§7[Apprenti]") : (level < 30 ? "§b[Expert]" : (isEn ? "§6[Master]" : "§6[Maître]"));
        ctx.method_51433(textRenderer, rank + " §8• §7" + (xp % maxXp) + "/" + maxXp + " XP", x + 44, y + 22, -3418655, false);
        
        float progress = (float) (xp % maxXp) / maxXp;
        ModernRenderer.drawProgressBar(ctx, x + 12, y + 38, w - 24, 5, progress, color, 553648127);
        
        // Map the displayed name back to its domain key
        String domain = name.toLowerCase(java.util.Locale.ROOT)
                            .replace(" ", "_")
                            .replace("the_farmer", "farmer")
                            .replace("le_farmer", "farmer")
                            .replace("collectionneur", "collector")
                            .replace("pro_trainer", "dresseur_pro")
                            .replace("explorer", "explorateur");
                            
        // The chain above maps display names back to domain keys. "The Farmer" becomes
        // "the_farmer" and then "farmer", "Pro Trainer" becomes "dresseur_pro", and "Explorer"
        // becomes "explorateur"; names already equal to a key pass through. A name of "shiny" is
        // redirected to safari_hunter.
        if (domain.equals("shiny")) domain = "safari_hunter";
        
        // Next title unlock above the current level; the code below treats -1 as none.
        int nextTitleLvl = TitleTiers.getNextTitleLevel(domain, level);
        
        // Also check rewards as potential next goals
        int nextRewardLvl = -1;
        // Scans upward from the next level to 100 and keeps the first tier that has a reward for
        // this domain.
        for(int i = level + 1; i <= 100; i++) {
            if (getReward(domain.toUpperCase(java.util.Locale.ROOT), i) != null) {
                nextRewardLvl = i;
                break;
            }
        }
        
        String nextGoalText = (isEn ? "§7Lvl." : "§7Nv.") + (level + 1);
        int goalLvl = -1;
        String goalName = "";
        
        // The reward wins when it comes first or ties the title level, so a title is used only
        // when it is strictly nearer or no reward remains. Example: at level 12, with a reward at
        // 15 and a title at 20, the card shows "Tier 15 : <reward name>".
        if (nextRewardLvl > 0 && (nextTitleLvl == -1 || nextRewardLvl <= nextTitleLvl)) {
            goalLvl = nextRewardLvl;
            BackendSync.BattlePassReward r = getReward(domain.toUpperCase(java.util.Locale.ROOT), goalLvl);
            goalName = r != null ? r.name : (isEn ? "Reward" : "Récompense");
        } else if (nextTitleLvl > 0) {
            goalLvl = nextTitleLvl;
            goalName = "👑 " + TitleTiers.getTitleAt(domain, goalLvl);
        }
        
        // With neither goal left up to tier 100, the card reads MAX LEVEL.
        if (goalLvl > 0) {
            nextGoalText = (isEn ? "Tier " : "Palier ") + goalLvl + " : §b" + goalName;
        } else {
            nextGoalText = isEn ? "MAX LEVEL" : "NIVEAU MAX";
        }
        
        // Use Marquee if text is still too long
        String marqueeGoal = net.velneza.client.phone.QuestManager.getMarqueeText(nextGoalText, w - 26, textRenderer);
        ctx.method_51433(textRenderer, marqueeGoal, x + 12, y + 48, -7035976, false);
    }
    
    /**
     * 📋 QUESTS - Daily & Monthly tabs
     */
    private void renderQuests(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, boolean daily, double mx, double my, boolean click) {
        // Older daily or monthly list fed by QuestManager rather than the progression store; the
        // daily flag selects both the list and the reset timer.
        int itemY = y + 10 - (int)scrollOffset;
        boolean isEn = isEnglish();
        
        // Reset Timer
        String resetText = "§7" + (isEn ? "Reset: " : "Reset : ") + net.velneza.client.phone.QuestManager.getRemainingTimeStr(daily ? "daily" : "monthly", !isEn);
        int resetWidth = textRenderer.method_1727(resetText);
        // The timer is right-aligned 10 pixels from the edge.
        ctx.method_51433(textRenderer, resetText, x + w - resetWidth - 10, itemY, PhoneTheme.textSecondary(), false);
        itemY += 20;
        
        List<QuestManager.Quest> quests = daily ? QuestManager.getDailyQuests() : QuestManager.getMonthlyQuests();
        
        if (quests.isEmpty()) {
            String text = isEnglish() ? "No quests available" : "Aucune quête disponible";
            int textWidth = textRenderer.method_1727(text);
            // The empty message is centred in the content area, independent of scroll.
            ctx.method_51433(textRenderer, text, x + (w - textWidth) / 2, y + h / 2, PhoneTheme.textSecondary(), false);
            return;
        }
        
        for (QuestManager.Quest quest : quests) {
            renderQuestCard(ctx, textRenderer, x + 10, itemY, w - 20, quest);
            // 75 pixels per card.
            itemY += 75;
        }
    }
    
    /**
     * One 72-pixel quest card: an icon and tag from the localized name or the domain, marquees for
     * name and description, a progress count, a reward line and a bar. Nothing on it is clickable.
     */
    private void renderQuestCard(class_332 ctx, class_327 textRenderer, int x, int y, int w, QuestManager.Quest quest) {
        boolean completed = quest.isCompleted();
        boolean isEn = isEnglish();
        // English text is used only when the English field is present and non-blank; otherwise the
        // base name and description are shown.
        final String localizedName = isEn && quest.nameEn != null && !quest.nameEn.isBlank()
            ? quest.nameEn : quest.name;
        final String localizedDescription = isEn && quest.descriptionEn != null && !quest.descriptionEn.isBlank()
            ? quest.descriptionEn : quest.description;
        
        ModernRenderer.drawGlassRect(ctx, x, y, w, 72, 14, completed ? 402718464 : 452984831);
        // Completed quests get a green tint and a left stripe.
        if (completed) ctx.method_25294(x + 2, y + 10, x + 5, y + 60, -15681151);
        
        String icon = getQuestIcon(localizedName); 
        ctx.method_51433(textRenderer, icon, x + 12, y + 10, -1, false);
        
        // Marquee for Quest Name
        String title = trimToWidth(textRenderer, localizedName.toUpperCase(java.util.Locale.ROOT), Math.max(40, w - 95));
        ctx.method_51433(textRenderer, "§l" + title, x + 34, y + 9, -1, true);

        // Marquee for Quest Description
        String rawDesc = safe(localizedDescription, "");
        ctx.method_51433(textRenderer, trimToWidth(textRenderer, rawDesc, Math.max(40, w - 48)), x + 34, y + 22, -7035976, false);
        
        // A quest with a domain shows its domain label as the tag; otherwise the tag comes from
        // keywords in the name.
        String tag = quest.domain != null && !quest.domain.isBlank()
            ? domainLabel(quest.domain).toUpperCase(java.util.Locale.ROOT) : getQuestTag(localizedName);
        // The keyword color is passed as the fallback to EphemeralQuestPalette.color together with
        // the quest type, and the result also colors the progress bar.
        int tagColor = net.velneza.client.quest.EphemeralQuestPalette.color(quest.questType,
            getQuestTagColor(tag));
        ModernRenderer.drawRoundedRect(ctx, x + 12, y + 39, textRenderer.method_1727(tag) + 12, 12, 6, 822083583);
        ctx.method_51433(textRenderer, tag, x + 18, y + 41, tagColor, false);
        
        String progressText = quest.progress + " / " + quest.goal;
        int progWidth = textRenderer.method_1727(progressText);
        ctx.method_51433(textRenderer, progressText, x + w - progWidth - 12, y + 9, -7035976, false);

        StringBuilder reward = new StringBuilder("§a+").append(quest.xpReward).append(" XP");
        // The Pokédollar reward appears only when positive, with US digit grouping and no
        // decimals, so 12500 shows as "12,500$".
        if (quest.rewardPokedollar > 0D) {
            reward.append(" §8• §6")
                .append(String.format(java.util.Locale.US, "%,.0f$", quest.rewardPokedollar));
        }
        // The granted LWRC amount wins over the estimate when it is positive, and is shown with
        // four decimals.
        double lwrc = quest.rewardLwrcGranted > 0D ? quest.rewardLwrcGranted : quest.rewardLwrcEstimate;
        if (lwrc > 0D) {
            reward.append(" §8(§b")
                .append(String.format(java.util.Locale.US, "%.4f", lwrc))
                .append(" LWRC§8)");
        }
        // The reward line's width leaves room for the tag on the left, with a minimum of 35
        // pixels, and the line is right-aligned using its trimmed width.
        String rewardLine = trimToWidth(textRenderer, reward.toString(),
            Math.max(35, w - textRenderer.method_1727(tag) - 44));
        ctx.method_51433(textRenderer, rewardLine,
            x + w - textRenderer.method_1727(rewardLine) - 12, y + 41, -1, false);

        String safariHint = net.velneza.client.phone.QuestManager
            .safariHuntProgressHint(quest, isEn);
        // The hint line is drawn only when QuestManager returns non-blank text for this quest.
        if (!safariHint.isBlank()) {
            ctx.method_51433(textRenderer, trimToWidth(textRenderer, "§7" + safariHint, w - 24),
                x + 12, y + 51, -7035976, false);
        }
        
        float progress = quest.getPercent();
        ModernRenderer.drawProgressBar(ctx, x + 12, y + 61, w - 24, 5, progress, tagColor, 285212671);
    }
    
    /**
     * Keyword lookup on the lower-cased name, where the first match wins: a name containing both
     * "safari" and "combat" gets the paw. Unmatched names get the clipboard.
     */
    private String getQuestIcon(String questName) {
        if (questName.toLowerCase().contains("safari")) return "🐾";
        if (questName.toLowerCase().contains("miner") || questName.toLowerCase().contains("farm")) return "⛏";
        if (questName.toLowerCase().contains("combat")) return "⚔";
        if (questName.toLowerCase().contains("casino") || questName.toLowerCase().contains("collect") || questName.toLowerCase().contains("carte") || questName.toLowerCase().contains("shiny") || questName.toLowerCase().contains("classeur")) return "🃏";
        if (questName.toLowerCase().contains("march") || questName.toLowerCase().contains("explor")) return "🗺";
        if (questName.toLowerCase().contains("badge") || questName.toLowerCase().contains("arène")) return "🏆";
        return "📋";
    }
    
    /**
     * Keywords are tested in a different order from getQuestIcon: collector words come before
     * combat, and "dresseur" also means COMBAT. Unmatched names get "DAILY", which falls to the
     * default color.
     */
    private String getQuestTag(String questName) {
        if (questName.toLowerCase().contains("safari")) return "SAFARI";
        if (questName.toLowerCase().contains("miner") || questName.toLowerCase().contains("farm")) return "FARM";
        if (questName.toLowerCase().contains("casino") || questName.toLowerCase().contains("collect") || questName.toLowerCase().contains("carte") || questName.toLowerCase().contains("shiny") || questName.toLowerCase().contains("classeur")) return "COLLECTOR";
        if (questName.toLowerCase().contains("combat") || questName.toLowerCase().contains("dresseur")) return "COMBAT";
        if (questName.toLowerCase().contains("explor")) return "EXPLORE";
        if (questName.toLowerCase().contains("badge") || questName.toLowerCase().contains("arène")) return "LEAGUE";
        return "DAILY";
    }
    
    /**
     * Known tags get their accent color; every other tag, including domain labels from
     * domainLabel, gets the default.
     */
    private int getQuestTagColor(String tag) {
        return switch (tag) {
            case "FARM" -> -680437;
            case "COLLECTOR", "CASINO" -> -7643914;
            case "COMBAT" -> -16337196;
            case "SAFARI", "EXPLORE" -> -15681151;
            case "LEAGUE" -> -1096636;
            default -> -16337196;
        };
    }
    
    /**
     * Title picker: a "no title" row, then one row per unlocked title, 35 pixels apart. Each row
     * toggles its membership in the selected list through TitleSelectionManager.
     */
    private void renderSelectTitle(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean click) {
        PhoneState state = PhoneDataManager.getState();
        boolean isEn = isEnglish();
        int itemY = y + 10 - (int)scrollOffset;
        
        ctx.method_51433(textRenderer, isEn ? "§7SELECT ACTIVE TITLE" : "§7SÉLECTION DU TITRE", x + 15, itemY, PhoneTheme.textSecondary(), false);
        itemY += 25;
        
        // With nothing unlocked, even the "no title" row is omitted.
        if (state.unlockedTitles.isEmpty()) {
            ctx.method_51433(textRenderer, isEn ? "§8No titles unlocked" : "§8Aucun titre débloqué", x + 20, itemY + 20, -10193781, false);
            return;
        }
        
        // "Aucun Titre" option - Multi-select mode
        renderTitleOption(ctx, textRenderer, x + 10, itemY, w - 20, isEn ? "No Title" : "Aucun Titre", "", "", !TitleSelectionManager.hasAny(state.selectedTitles));
        itemY += 35;
        
        // A row is active when its id is in selectedTitles, so several rows can be active at once.
        for (BackendSync.TitleData t : state.unlockedTitles) {
            boolean active = state.selectedTitles.contains(t.id);
            renderTitleOption(ctx, textRenderer, x + 10, itemY, w - 20, t.name, t.id, t.source, active);
            itemY += 35;
        }
    }
    
    /**
     * A 30-pixel row. Hover and click come from the fields set in render rather than from
     * parameters. A click calls toggle with titleId (the "no title" row passes "") and clears
     * clickPending so only one row reacts.
     */
    private void renderTitleOption(class_332 ctx, class_327 textRenderer, int x, int y, int w, String title, String titleId, String domain, boolean active) {
        boolean hovered = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 30;
        ModernRenderer.drawGlassRect(ctx, x, y, w, 30, 8, active ? 1088070944 : (hovered ? 553648127 : 285212671));
        ctx.method_51433(textRenderer, (active ? "§6● " : "§7○ ") + title, x + 10, y + 11, -1, false);
        
        // The right-hand label shows the title's source only when it is non-empty.
        if (!domain.isEmpty()) {
            int subW = textRenderer.method_1727(domain);
            ctx.method_51433(textRenderer, "§8" + domain, x + w - subW - 10, y + 11, -10193781, false);
        }
        
        if (hovered && clickPending) {
            TitleSelectionManager.toggle(titleId);
            clickPending = false;
        }
    }

    /**
     * Emoji for a type name, compared in lower case with the default locale; null and unknown
     * types get the trophy.
     */
    public static String getBadgeIcon(String type) {
        if (type == null) return "🏆";
        return switch (type.toLowerCase()) {
            case "normal" -> "🔘";
            case "fire" -> "🔥";
            case "water" -> "💧";
            case "grass" -> "🌿";
            case "electric" -> "⚡";
            case "ice" -> "🧊";
            case "fighting" -> "👊";
            case "poison" -> "☠";
            case "ground" -> "⛰";
            case "flying" -> "🪽";
            case "psychic" -> "🔮";
            case "bug" -> "🪲";
            case "rock" -> "🪨";
            case "ghost" -> "👻";
            case "dragon" -> "🐉";
            case "steel" -> "⚙";
            case "dark" -> "🌌";
            case "fairy" -> "🌸";
            default -> "🏆";
        };
    }

    /**
     * Localized type name. Unknown types are shown with their first letter upper-cased, so
     * "cosmic" becomes "Cosmic".
     */
    public static String getTypeName(String type, boolean en) {
        if (type == null) return en ? "League" : "Ligue";
        return switch (type.toLowerCase()) {
            case "normal" -> en ? "Normal" : "Normal";
            case "fire" -> en ? "Fire" : "Feu";
            case "water" -> en ? "Water" : "Eau";
            case "grass" -> en ? "Grass" : "Plante";
            case "electric" -> en ? "Electric" : "Électrik";
            case "ice" -> en ? "Ice" : "Glace";
            case "fighting" -> en ? "Fighting" : "Combat";
            case "poison" -> en ? "Poison" : "Poison";
            case "ground" -> en ? "Ground" : "Sol";
            case "flying" -> en ? "Flying" : "Vol";
            case "psychic" -> en ? "Psychic" : "Psy";
            case "bug" -> en ? "Bug" : "Insecte";
            case "rock" -> en ? "Rock" : "Roche";
            case "ghost" -> en ? "Ghost" : "Spectre";
            case "dragon" -> en ? "Dragon" : "Dragon";
            case "steel" -> en ? "Steel" : "Acier";
            case "dark" -> en ? "Dark" : "Ténèbres";
            case "fairy" -> en ? "Fairy" : "Fée";
            default -> type.substring(0, 1).toUpperCase() + type.substring(1);
        };
    }

    /**
     * League page: header counts, a 4x2 badge grid tied to the official arenas, a toggle and, when
     * open, the list of won arenas. A selected badge replaces the whole page with its arena
     * detail.
     */
    private void renderLeague(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean click) {
        if (selectedBadgeIndex >= 0) {
            renderArenaDetail(ctx, textRenderer, x, y, w, h, mx, my, click);
            return;
        }
        
        PhoneState state = PhoneDataManager.getState();
        int itemY = y + 10 - (int)scrollOffset;
        boolean isEn = isEnglish();
        
        // A. Header Progress
        ctx.method_51433(textRenderer, isEn ? "§6✦ §lLEAGUE PROGRESSION" : "§6✦ §lPROGRESSION LIGUE", x + 12, itemY, -680437, false);
        ctx.method_51433(textRenderer, "§7" + state.badgesObtained + "/" + state.badgesTotal + (isEn ? " Badges acquired" : " Badges obtenus"), x + 12, itemY + 14, PhoneTheme.textSecondary(), false);
        itemY += 34;
        
        // B. 4x2 Grid of Badges
        String[] badgeNames = isEn ? 
            new String[]{"Mineral", "Ground", "Verdant", "Heights", "Classic", "Hive", "Miasma", "Dragon"} :
            new String[]{"Pierre", "Sol", "Plante", "Vol", "Normal", "Insecte", "Poison", "Dragon"};
        
        // Slot i is earned when state.badges[i] is 1; a missing or short array means unearned.
        boolean[] earned = new boolean[8];
        for (int i = 0; i < 8; i++) {
            earned[i] = state.badges != null && state.badges.length > i && state.badges[i] == 1;
        }
        
        int cols = 4;
        int spacing = 6;
        // Four cells with 6-pixel gaps. Example: w=180 gives (180-20-18)/4 = 35 pixels wide, and
        // each cell is 28 pixels taller than wide (63) to hold the names.
        int cellW = (w - 20 - (cols - 1) * spacing) / cols;
        int cellH = cellW + 28; 
        
        for (int i = 0; i < 8; i++) {
            int row = i / cols;
            int col = i % cols;
            int bx = x + 10 + col * (cellW + spacing);
            int by = itemY + row * (cellH + 8);
            
            // Recherche l'Arène officielle correspondant à ce badge (via badge_value)
            BackendSync.OfficialArenaInfo arena = null;
            if (state.officialArenas != null) {
                for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                    // badge_value is 1-based, so slot 0 belongs to badge_value 1.
                    if (oa.badge_value == i + 1) {
                        arena = oa;
                        break;
                    }
                }
            }
            
            // Without a champion name the slot shows the default badge name and the generic icon,
            // even when an arena was found.
            boolean hasChampion = arena != null && arena.master_name != null && !arena.master_name.isEmpty();
            
            // Emoji type logic
            String badgeIcon = hasChampion ? getBadgeIcon(arena.pokemon_type) : getBadgeIcon(null);
            String badgeName = hasChampion ? getTypeName(arena.pokemon_type, isEn) : badgeNames[i];
            
            // Card background
            boolean hovered = mx >= bx && mx <= bx + cellW && my >= by && my <= by + cellH;
            int badgeColor = earned[i] ? 819635488 : (hovered ? 607698424 : 419430399);
            int borderColor = earned[i] ? -680437 : (hovered ? -16337196 : 637534207);
            
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, cellW, cellH, 8, badgeColor, borderColor, 1);
            if (earned[i]) {
                // Top accent border
                ctx.method_25294(bx, by, bx + cellW, by + 2, -680437);
            }
            
            // Status Dots (En ligne, Disponible, Hors ligne)
            if (arena != null && hasChampion) {
                // Status dot color: "online" and "available" each get their own color, and any
                // other status gets the grey default.
                int dotColor = -7035976;
                if ("online".equals(arena.status)) {
                    dotColor = -13710223;
                } else if ("available".equals(arena.status)) {
                    dotColor = -16087809;
                }
                ModernRenderer.drawCircle(ctx, bx + 5, by + 5, 2, dotColor);
            }
            
            // 1. Centered type emoji
            ctx.method_25300(textRenderer, badgeIcon, bx + cellW / 2, by + 12, earned[i] ? -1 : -7829368);
            
            // 2. Centered badge name (arena name or default badge name)
            String rawDispName = (arena != null && hasChampion) ? arena.display_name : badgeNames[i];
            String marqueeName = net.velneza.client.phone.QuestManager.getMarqueeText(rawDispName, cellW - 4, textRenderer);
            ctx.method_25300(textRenderer, marqueeName, bx + cellW / 2, by + cellW - 6, earned[i] ? -1 : -3418655);
            
            // 3. Champion name (centered at bottom)
            if (hasChampion) {
                String champMarquee = net.velneza.client.phone.QuestManager.getMarqueeText(arena.master_name, cellW - 4, textRenderer);
                ctx.method_25300(textRenderer, "§e" + champMarquee, bx + cellW / 2, by + cellW + 6, -139193);
            } else {
                ctx.method_25300(textRenderer, "§8???", bx + cellW / 2, by + cellW + 6, -10193781);
            }
            
            // Interaction du clic pour ouvrir le menu détail de l'arène
            if (click && hovered) {
                // The detail page shows from the next frame on. The loop is not left, so the rest
                // of the grid still draws this frame.
                selectedBadgeIndex = i;
                scrollOffset = 0;
                targetScrollOffset = 0;
            }
        }
        
        // Two rows of cell height plus 8-pixel spacing, then 12 pixels before the accordion.
        itemY += 2 * (cellH + 8) + 12;
        
        // C. Accordéon Dropdown: TOUTES LES MÉDAILLES GAGNÉES
        int accordionX = x + 10;
        int accordionW = w - 20;
        int accordionH = 24;
        
        boolean isHoveredAcc = mx >= accordionX && mx <= accordionX + accordionW && my >= itemY && my <= itemY + accordionH;
        int accBg = isHoveredAcc ? 
            net.velneza.client.phone.rendering.ModernRenderer.addAlpha(-16337196, 64) : 
            553648127;
        ModernRenderer.drawGlassRect(ctx, accordionX, itemY, accordionW, accordionH, 6, accBg);
        
        String toggleText = (leagueHistoryExpanded ? "▲ " : "▼ ") + (isEn ? "VIEW ALL EARNED BADGES" : "VOIR TOUS LES BADGES ACQUIS");
        int textW = textRenderer.method_1727(toggleText);
        ctx.method_51433(textRenderer, toggleText, accordionX + (accordionW - textW) / 2, itemY + 8, PhoneTheme.textPrimary(), false);
        
        // Flips the list open or closed and plays a sound through the client.
        if (click && isHoveredAcc) {
            leagueHistoryExpanded = !leagueHistoryExpanded;
            class_310.method_1551().method_1483().method_4873(
                class_1109.method_47978((class_6880) class_3417.field_15015, 1.0F)
            );
        }
        
        itemY += accordionH + 10;
        
        // D. Liste défilable des médailles gagnées (si expanded)
        if (leagueHistoryExpanded) {
            if (state.wonArenas == null || state.wonArenas.isEmpty()) {
                ctx.method_51433(textRenderer, isEn ? "§oNo badges acquired yet" : "§oAucun badge encore acquis", x + 20, itemY + 10, PhoneTheme.textSecondary(), false);
            } else {
                List<net.velneza.network.BackendSync.WonArenaInfo> sortedWon = new ArrayList<>(state.wonArenas);
                // Official entries come first (type OFFICIAL or badge_value 1..8). List.sort is
                // stable, so the order within each group is kept.
                sortedWon.sort((first, second) -> {
                    boolean aOfficial = "OFFICIAL".equalsIgnoreCase(first.type) || first.badge_value >= 1 && first.badge_value <= 8;
                    boolean bOfficial = "OFFICIAL".equalsIgnoreCase(second.type) || second.badge_value >= 1 && second.badge_value <= 8;
                    if (aOfficial && !bOfficial) return -1;
                    if (!aOfficial && bOfficial) return 1;
                    return 0;
                });
                for (net.velneza.network.BackendSync.WonArenaInfo wa : sortedWon) {
                    // Vérifier si l'arène obtenue fait partie des arènes officielles actuelles
                    boolean isActiveOfficial = false;
                    // An entry is current when its arena_id equals one in officialArenas. Current
                    // entries get the gold stripe, other official ones the blue stripe, and the
                    // rest no stripe.
                    if (state.officialArenas != null) {
                        for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                            if (oa.arena_id.equals(wa.arena_id)) {
                                isActiveOfficial = true;
                                break;
                            }
                        }
                    }
                    
                    boolean isOfficial = "OFFICIAL".equalsIgnoreCase(wa.type) || (wa.badge_value >= 1 && wa.badge_value <= 8);
                    int bg = isOfficial ? 
                        (isActiveOfficial ? 637512192 : 620822527) : 
                        369098751;
                        
                    ModernRenderer.drawGlassRect(ctx, x + 10, itemY, w - 20, 45, 8, bg);
                    
                    // Bordure secondaire selon état
                    if (isActiveOfficial) {
                        ctx.method_25294(x + 10, itemY, x + 13, itemY + 45, -680437);
                    } else if (isOfficial) {
                        ctx.method_25294(x + 10, itemY, x + 13, itemY + 45, -16337196);
                    }
                    
                    // Icône de type du badge gagné
                    String emoji = getBadgeIcon(wa.pokemon_type);
                    ctx.method_51433(textRenderer, emoji, x + 20, itemY + 18, -1, false);
                    
                    // Nom du Badge obtenu et Nom du Champion avec Marquee
                    ctx.method_51433(textRenderer, net.velneza.client.phone.QuestManager.getMarqueeText(wa.display_name, w - 65, textRenderer), x + 40, itemY + 10, PhoneTheme.textPrimary(), false);
                    
                    String badgeTypeName = getTypeName(wa.pokemon_type, isEn);
                    String subtext = (isEn ? "Champion: " : "Champion : ") + wa.master_name + " (" + badgeTypeName + ")";
                    ctx.method_51433(textRenderer, "§7" + net.velneza.client.phone.QuestManager.getMarqueeText(subtext, w - 65, textRenderer), x + 40, itemY + 25, PhoneTheme.textSecondary(), false);
                    
                    // 50 pixels per row: the 45-pixel card plus 5.
                    itemY += 50;
                }
            }
        }
    }

    /**
     * Detail for selectedBadgeIndex: a back button, the arena title, an info card with champion,
     * type, status, badge state and schedule, and a teleport button when the arena has a warp.
     */
    private void renderArenaDetail(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean click) {
        PhoneState state = PhoneDataManager.getState();
        int itemY = y + 10 - (int)scrollOffset;
        boolean isEn = isEnglish();
        
        // 1. Retour button
        boolean backHover = mx >= x + 10 && mx <= x + 76 && my >= itemY && my <= itemY + 22;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 10, itemY, 66, 22, 6, backHover ? -16612153 : -15457222, backHover ? -16337196 : 1077460472, 1);
        ctx.method_25300(tr, isEn ? "‹ Back" : "‹ Retour", x + 43, itemY + 6, -1);
        if (click && backHover) {
            selectedBadgeIndex = -1;
            scrollOffset = 0;
            targetScrollOffset = 0;
            return;
        }
        itemY += 32;
        
        String[] badgeNames = isEn ? 
            new String[]{"Mineral", "Ground", "Verdant", "Heights", "Classic", "Hive", "Miasma", "Dragon"} :
            new String[]{"Pierre", "Sol", "Plante", "Vol", "Normal", "Insecte", "Poison", "Dragon"};
        
        BackendSync.OfficialArenaInfo arena = null;
        if (state.officialArenas != null) {
            for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                if (oa.badge_value == selectedBadgeIndex + 1) {
                    arena = oa;
                    break;
                }
            }
        }
        
        // Uses the same earned rule as the grid. selectedBadgeIndex must be 0..7, because it
        // indexes the eight badge names below.
        boolean earned = state.badges != null && state.badges.length > selectedBadgeIndex && state.badges[selectedBadgeIndex] == 1;
        String badgeIcon = (arena != null && arena.pokemon_type != null) ? getBadgeIcon(arena.pokemon_type) : getBadgeIcon(null);
        String typeName = (arena != null && arena.pokemon_type != null) ? getTypeName(arena.pokemon_type, isEn) : badgeNames[selectedBadgeIndex];
        // Fallbacks when no arena has this badge_value: the badge name stands in for the type,
        // "Arène N" for the name, and an unknown label for the champion.
        String arenaName = (arena != null) ? arena.display_name : "Arène " + (selectedBadgeIndex + 1);
        String champion = (arena != null && arena.master_name != null && !arena.master_name.isEmpty()) ? arena.master_name : (isEn ? "Unknown" : "Inconnu");
        
        // 2. Name Title
        ctx.method_25303(tr, "§l" + net.velneza.client.phone.QuestManager.getMarqueeText((isEn ? "GYM: " : "ARÈNE : ") + arenaName.toUpperCase(java.util.Locale.ROOT), w - 30, tr), x + 12, itemY, -680437);
        itemY += 18;
        
        // 3. Arena Info card
        int cardH = 148;
        ModernRenderer.drawGlassRect(ctx, x + 8, itemY, w - 16, cardH, 12, 587202559);
        
        if (earned) {
            ctx.method_25294(x + 8, itemY, x + 12, itemY + cardH, -680437);
        }
        
        // Type Icon Box
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 36, itemY + 36, 0);
        ctx.method_51448().method_22905(2.6f, 2.6f, 1.0f);
        ctx.method_25300(tr, badgeIcon, 0, 0, -1);
        ctx.method_51448().method_22909();
        
        // Text Details
        String statusLabel = isEn ? "§7Offline" : "§7Hors ligne";
        if (arena != null) {
            if ("online".equals(arena.status)) {
                statusLabel = "§a🟢 " + (isEn ? "Online" : "En ligne");
            } else if ("available".equals(arena.status)) {
                statusLabel = "§b🔵 " + (isEn ? "Available" : "Disponible");
            }
        }
        
        int textX = x + 72;
        ctx.method_51433(tr, "§e" + (isEn ? "Champion: " : "Champion : ") + "§f§l" + champion, textX, itemY + 12, -1, true);
        ctx.method_51433(tr, "§7" + (isEn ? "Type: " : "Type : ") + "§b" + typeName, textX, itemY + 26, -1, false);
        ctx.method_51433(tr, "§7" + (isEn ? "Status: " : "Statut : ") + statusLabel, textX, itemY + 40, -1, false);
        ctx.method_51433(tr, "§7" + (isEn ? "Badge: " : "Badge : ") + (earned ? "§6🏆 " + (isEn ? "Acquired" : "Obtenu") : "§8🔒 " + (isEn ? "To Earn" : "À conquérir")), textX, itemY + 54, -1, false);
        
        // Schedule text
        String scheduleStr = (arena != null && arena.current_schedule != null) ? arena.current_schedule : (isEn ? "No schedule" : "Aucun planning");
        ctx.method_51433(tr, "§7" + (isEn ? "Schedule: " : "Horaires : "), x + 18, itemY + 76, -3418655, false);
        ctx.method_51433(tr, net.velneza.client.phone.QuestManager.getMarqueeText(scheduleStr, w - 40, tr), x + 18, itemY + 89, -7035976, false);
        
        // 4. Teleport Button to arena (command text without leading slash)
        String warp = (arena != null && arena.warp_structure != null && !arena.warp_structure.trim().isEmpty())
            ? arena.warp_structure.trim()
            : (arena != null && arena.warp_start != null && !arena.warp_start.trim().isEmpty())
            ? arena.warp_start.trim() : "";
        // The warp prefers warp_structure, then warp_start, each trimmed; the button is drawn only
        // when one of them is non-blank.
        if (!warp.isEmpty()) {
            int btnW = w - 36;
            int btnH = 26;
            int btnX = x + 18;
            int btnY = itemY + 110;
            
            boolean hovTp = mx >= btnX && mx <= btnX + btnW && my >= btnY && my <= btnY + btnH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, btnX, btnY, btnW, btnH, 6, hovTp ? -16612153 : -15457222, hovTp ? -16337196 : 1077460472, 1);
            ctx.method_25300(tr, "⚡ " + (isEn ? "Teleport to Gym" : "Rejoindre l'Arène"), btnX + btnW / 2, btnY + 8, -1);
            
            // Sends "warp <name>" as command text, plays a sound at the player and closes the
            // screen. Without a player, the click does nothing.
            if (click && hovTp && class_310.method_1551().field_1724 != null) {
                class_310.method_1551().field_1724.field_3944.method_45731("warp " + warp);
                // Play sound and exit
                class_310.method_1551().field_1724.method_5783(class_3417.field_14879, 1.0f, 1.0f);
                class_310.method_1551().method_1507(null);
            }
        }
    }
    
    /**
     * BATTLE PASS - Levels and rewards with claim button
     */
    private void renderBattlePass(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean click) {
        // Reward list for the GENERAL pass only; unlocking is measured against the global level.
        PhoneState state = PhoneDataManager.getState();
        int itemY = y + 10 - (int)scrollOffset;
        boolean isEn = isEnglish();
        
        // Back button
        boolean backHover = mx >= x + 10 && mx <= x + 76 && my >= itemY && my <= itemY + 19;
        ModernRenderer.drawRoundedRect(ctx, x + 10, itemY, 66, 19, 7, backHover ? -9623335 : -13557669);
        ctx.method_25300(textRenderer, isEn ? "‹ Back" : "‹ Retour", x + 43, itemY + 5, -1);
        // Back leads to the expertise list and clears any selected expertise.
        if (click && backHover) {
            currentMode = OnyxMode.EXPERTISES;
            selectedExpertise = -1;
            scrollOffset = 0;
            targetScrollOffset = 0;
            return;
        }
        itemY += 27;
        
        // Title
        ctx.method_51433(textRenderer, "§6§lBATTLE PASS - SAISON 1", x + 15, itemY, -680437, false);
        ctx.method_51433(textRenderer, isEn ? "§7The Rise of Trainers" : "§7L'Éveil des Dresseurs", x + 15, itemY + 15, PhoneTheme.textSecondary(), false);
        itemY += 40;
        
        // Current level card
        int currentLevel = state.globalLevel;
        // Unclamped ratio, zero when there is no requirement.
        float levelProgress = state.globalXpRequired > 0 ? (float) state.globalXp / state.globalXpRequired : 0;
        
        ModernRenderer.drawModernCard(ctx, x + 10, itemY, w - 20, 60, 221);
        ctx.method_51433(textRenderer, isEn ? "§lCurrent Level" : "§lNiveau Actuel", x + 20, itemY + 12, PhoneTheme.textPrimary(), false);
        
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 20, itemY + 28, 0);
        ctx.method_51448().method_22905(2.0f, 2.0f, 1.0f);
        ctx.method_51433(textRenderer, String.valueOf(currentLevel), 0, 0, -680437, false);
        ctx.method_51448().method_22909();
        
        ModernRenderer.drawProgressBar(ctx, x + 60, itemY + 42, w - 80, 8, levelProgress, -680437, PhoneTheme.separator());
        
        itemY += 70;
        
        // Rewards Section
        ctx.method_51433(textRenderer, isEn ? "§7REWARDS" : "§7RÉCOMPENSES", x + 15, itemY, PhoneTheme.textSecondary(), false);
        itemY += 20;
        
        // Rewards are drawn in list order; null entries and other pass types are skipped.
        for (int i = 0; i < state.bpRewards.size(); i++) {
            BackendSync.BattlePassReward reward = state.bpRewards.get(i);
            if (reward == null) continue;
            if (!"GENERAL".equalsIgnoreCase(reward.bp_type)) continue;
            
            int effectiveLevel = getEffectiveLevel(state, reward.bp_type);
            boolean unlocked = effectiveLevel >= reward.level;
            boolean claimed = false;
            
            // A reward counts as claimed when a claim has the same level and exactly the same
            // bp_type string.
            for (BackendSync.BPClaim claim : state.bpClaims) {
                if (claim.level == reward.level && claim.bp_type.equals(reward.bp_type)) {
                    claimed = true;
                    break;
                }
            }
            
            renderBPTier(ctx, textRenderer, x + 10, itemY, w - 20, reward, unlocked, claimed);
            itemY += 60;
        }
    }
    
    /**
     * One 50-pixel reward row in three states: claimed (green stripe and label), unlocked (gold
     * stripe and a claim button) or locked. The claim button sends an asynchronous request and
     * reports the result in chat.
     */
    private void renderBPTier(class_332 ctx, class_327 textRenderer, int x, int y, int w, BackendSync.BattlePassReward reward, boolean unlocked, boolean claimed) {
        boolean isEn = isEnglish();
        // Unlocked rows are more opaque: alpha 238 versus 136 on the same base color.
        int alpha = unlocked ? 238 : 136;
        int accentColor = claimed ? -15681151 : unlocked ? -680437 : PhoneTheme.separator();
        
        ModernRenderer.drawGlassRect(ctx, x, y, w, 50, 12, ModernRenderer.addAlpha(-15920608, alpha));
        ctx.method_25294(x, y, x + 4, y + 50, accentColor);
        
        ctx.method_51433(textRenderer, (isEn ? "§lTIER " : "§lPALIER ") + reward.level, x + 15, y + 12, -1, false);
        ctx.method_51433(textRenderer, "🎁", x + w - 40, y + 16, unlocked ? -680437 : PhoneTheme.textQuaternary(), false);
        
        String rewardDesc = "§7" + reward.name + (reward.quantity > 1 ? " x" + reward.quantity : "");
        // Appends the rank unlocked at this level when TitleTiers has one.
        String rankAtLvl = net.velneza.client.phone.TitleTiers.getRankAt(reward.level);
        if (rankAtLvl != null) {
            rewardDesc += (isEn ? " §8| §6👑 RANK: " : " §8| §6👑 RANG: ") + rankAtLvl;
        }
        ctx.method_51433(textRenderer, rewardDesc, x + 15, y + 30, -7035976, false);
        
        if (claimed) {
            ctx.method_51433(textRenderer, isEn ? "§a✓ CLAIMED" : "§a✓ RÉCUPÉRÉ", x + w - 85, y + 30, -15681151, false);
        } else if (unlocked) {
            // The whole row is the hit area, not just the drawn button.
            boolean hoverClaim = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 50;
            ModernRenderer.drawRoundedRect(ctx, x + w - 75, y + 28, 65, 15, 4, hoverClaim ? -680437 : -3309774);
            
            String claimBtnLabel = isEn ? "CLAIM" : "RÉCUPÉRER";
            int tw = textRenderer.method_1727(claimBtnLabel);
            ctx.method_51448().method_22903();
            // Centres the label drawn at 0.75 scale. Example: a 40-pixel label is 30 pixels wide
            // when scaled, so it starts (65-30)/2 = 17.5 pixels into the 65-pixel button.
            ctx.method_51448().method_22904(x + w - 75 + (65 - tw * 0.75) / 2.0, y + 32, 0);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
            ctx.method_51433(textRenderer, claimBtnLabel, 0, 0, -1, false);
            ctx.method_51448().method_22909();
            
            if (hoverClaim && clickPending) {
                // The player UUID without dashes and in lower case, as passed to the claim call.
                String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                net.velneza.network.BackendSync.claimBattlePassRewardAsync(uuid, reward.bp_type, reward.level, 
                    success -> {
                        // Chat output in both callbacks is scheduled through the client's execute
                        // rather than sent from the callback itself. On success,
                        // PhoneDataManager.forceSync is then called directly, so the row can show
                        // as claimed after the next sync.
                        class_310.method_1551().execute(() -> {
                            if (class_310.method_1551().field_1724 != null) {
                                class_310.method_1551().field_1724.method_7353(
                                    class_2561.method_43470("§7[OnyxVelneZa] " + (isEn ? "§aYou claimed: §6" : "§aVous avez récupéré : §6") + reward.name), 
                                    false
                                );
                            }
                        });
                        PhoneDataManager.forceSync();
                    }, 
                    err -> {
                        class_310.method_1551().execute(() -> {
                            if (class_310.method_1551().field_1724 != null) {
                                class_310.method_1551().field_1724.method_7353(
                                    class_2561.method_43470((isEn ? "§cError: " : "§cErreur: ") + err), 
                                    false
                                );
                            }
                        });
                    }
                );
                // Cleared right after sending, so the same click cannot also trigger another row
                // or a tab in this frame.
                clickPending = false;
            }
        } else {
            ctx.method_51433(textRenderer, isEn ? "§7LOCKED" : "§7CADENASSÉ", x + w - 80, y + 30, -10193781, false);
        }
    }
    
    /**
     * SETTINGS - Simple toggles
     */
    private void renderSettings(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean click) {
        // Display-only settings: three cards with fixed toggle states and no click handling.
        int itemY = y + 10 - (int)scrollOffset;
        boolean isEn = isEnglish();
        
        ctx.method_51433(textRenderer, isEn ? "§7ONYX SETTINGS" : "§7PARAMÈTRES ONYX", x + 15, itemY, PhoneTheme.textSecondary(), false);
        itemY += 25;
        
        String[] settings = isEn ? 
            new String[]{"Capture Sound", "Alpha Particles", "XP Notifications"} :
            new String[]{"Son de Capture", "Particules Alpha", "Notifications XP"};
        
        boolean[] values = {true, true, false}; // Fixed display values
        
        for (int i = 0; i < settings.length; i++) {
            ModernRenderer.drawModernCard(ctx, x + 10, itemY, w - 20, 45, 221);
            ctx.method_51433(textRenderer, settings[i], x + 20, itemY + 16, PhoneTheme.textPrimary(), false);
            
            renderToggleSwitch(ctx, x + w - 50, itemY + 12, values[i]);
            
            itemY += 52;
        }
    }
    
    /**
     * A 36x20 pill with a 16-pixel knob 2 pixels from the active end: on puts the knob at x+18 and
     * off at x+2.
     */
    private void renderToggleSwitch(class_332 ctx, int x, int y, boolean on) {
        int switchWidth = 36;
        int switchHeight = 20;
        
        // Background
        int bgColor = on ? -15681151 : ModernRenderer.addAlpha(PhoneTheme.separator(), 255);
        ModernRenderer.drawRoundedRect(ctx, x, y, switchWidth, switchHeight, switchHeight / 2, bgColor);
        
        // Knob
        int knobSize = 16;
        int knobX = on ? x + switchWidth - knobSize - 2 : x + 2;
        int knobY = y + 2;
        ModernRenderer.drawCircle(ctx, knobX + knobSize / 2, knobY + knobSize / 2, knobSize / 2, -1);
    }
    
    /**
     * NAVIGATION BAR - Bottom tabs
     */
    private void renderNavBar(class_332 ctx, class_327 textRenderer, int x, int y, int w) {
        // Near-opaque dark background bar
        ModernRenderer.drawGlassRect(ctx, x, y, w, 45, 0, -133492711);
        // The bar is drawn 45 pixels tall inside the 50 pixels that render reserves below the
        // content.
        ctx.method_25294(x, y, x + w, y + 1, -14930620); // Dark top border

        // Four tabs in equal columns; the three arrays are parallel and indexed by tab.
        OnyxMode[] modes = {OnyxMode.HOME, OnyxMode.EXPERTISES, OnyxMode.QUESTS, OnyxMode.LEAGUE};
        String[] icons = {"🏠", "⭐", "📋", "🏆"};
        String[] labels = {"Home", "Exp", "Quest", "League"};

        // Integer width, so w=180 gives 45 per tab. Leftover pixels when w is not a multiple of 4
        // stay unused at the right edge.
        int btnWidth = w / modes.length;
        
        for (int i = 0; i < modes.length; i++) {
            int btnX = x + i * btnWidth;
            // Sub-pages light their parent tab: masteries and battle pass under Exp, and the older
            // daily and monthly lists under Quest.
            boolean active = (currentMode == modes[i]) || 
                             (modes[i] == OnyxMode.EXPERTISES && (currentMode == OnyxMode.MASTERIES || currentMode == OnyxMode.BATTLE_PASS)) ||
                             (modes[i] == OnyxMode.QUESTS && (currentMode == OnyxMode.QUESTS_DAILY || currentMode == OnyxMode.QUESTS_MONTHLY));
            // Hover is computed from the stored pointer; since each tab lies inside the nav area,
            // a click left pending by content can reach a tab only when the pointer is over the
            // bar.
            boolean hovered = mouseX >= btnX && mouseX <= btnX + btnWidth && mouseY >= y && mouseY <= y + 45;
            
            // Active tab styling
            if (active) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, btnX + 2, y + 3, btnWidth - 4, 39, 6, -15457222, -13058568, 1);
                ModernRenderer.drawRoundedRect(ctx, btnX + btnWidth/2 - 8, y + 4, 16, 2, 1, -13058568);
            } else if (hovered) {
                ModernRenderer.drawRoundedRect(ctx, btnX + 2, y + 3, btnWidth - 4, 39, 6, -15458764);
            }
            
            int iconColor = active ? -1 : (hovered ? -1906448 : -7825749);
            int textColor = active ? -2034946 : (hovered ? -3418655 : -10193781);
            
            ctx.method_25300(textRenderer, icons[i], btnX + btnWidth / 2, y + 8, iconColor);
            
            // Scaled label centered inside button
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(btnX + btnWidth / 2.0, y + 26, 0);
            float labelScale = 0.75f;
            ctx.method_51448().method_22905(labelScale, labelScale, 1.0f);
            ctx.method_25300(textRenderer, labels[i], 0, 0, textColor);
            ctx.method_51448().method_22909();
            
            // Global click handler
            if (hovered && clickPending) {
                // Switching tabs closes the expertise and badge selections and jumps to the top.
                // Only the Quest tab resets the quest filter, and masteryDetail is left as it is.
                currentMode = modes[i];
                selectedExpertise = -1;
                selectedBadgeIndex = -1;
                if (modes[i] == OnyxMode.QUESTS) questSection = null;
                targetScrollOffset = 0; // Reset scroll per tab
                scrollOffset = 0;
                clickPending = false;
            }
        }
    }
    
    // Getters/Setters
    public OnyxMode getCurrentMode() {
        return currentMode;
    }
    
    /**
     * Sets only the target: the visible offset eases toward it, and the upper bound is applied on
     * the next render. Negative values become 0.
     */
    public void setScrollOffset(float offset) {
        this.targetScrollOffset = Math.max(0, offset);
    }
    
    /**
     * Returns the target, not the eased offset, so a caller that adds a delta to this value
     * accumulates onto the target.
     */
    public float getScrollOffset() {
        return this.targetScrollOffset;
    }
    
    /**
     * Upper-cases with the default locale, removes every "_DEFAULT", turns underscores into spaces
     * and trims, so "safari_king_default" shows as "SAFARI KING".
     */
    private String formatTitle(String id) {
        if (id == null) return "";
        return id.toUpperCase().replace("_DEFAULT", "").replace("_", " ").trim();
    }
    
    /**
     * Linear search of the synced rewards for the first entry whose bp_type matches ignoring case
     * and whose level matches. It returns null when none matches or the list is missing.
     */
    private BackendSync.BattlePassReward getReward(String domain, int level) {
        PhoneState state = PhoneDataManager.getState();
        if (state.bpRewards == null) return null;
        for (BackendSync.BattlePassReward r : state.bpRewards) {
            if (r.bp_type.equalsIgnoreCase(domain) && r.level == level) return r;
        }
        return null;
    }
    
    /**
     * Level that unlocks a pass type: the global level for null or GENERAL, the matching expertise
     * level compared by domain ignoring case, or 1 when nothing matches.
     */
    private int getEffectiveLevel(PhoneState state, String bpType) {
        if (bpType == null || bpType.equalsIgnoreCase("GENERAL")) return state.globalLevel;
        if (state.expertises != null) {
            for (PhoneState.ExpertiseState e : state.expertises) {
                if (e.domain.equalsIgnoreCase(bpType)) return e.level;
            }
        }
        return 1;
    }
    
    /**
     * Delegates to LanguageUtil on each call; nothing is cached here.
     */
    private boolean isEnglish() {
        return net.velneza.util.LanguageUtil.isEnglish();
    }
}
