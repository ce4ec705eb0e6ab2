/*
 * Drives a phone-style dashboard: render() chooses, from onboarding progress and profile data,
 * between the registration flow and the tabbed dashboard, then draws the sidebar, one page for
 * currentTab, the tour, a scrollbar and any open popup. Each page lays its rows out from an origin
 * shifted by scrollOffset and stores its overflow in maxScrollOffset, which mouseScrolled uses to
 * bound scrolling. mouseClicked and handleMouseClick rebuild hit boxes from the bounds they
 * receive and the renderers' step sizes; handleMouseClick also advances registration, the tour and
 * the popups. State comes from PhoneDataManager, QuestManager and OnyxProgressionStore, and
 * changes go out through asynchronous BackendSync calls.
 */
package net.velneza.client.gui;

import java.util.HashMap;
import java.util.Map;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.TitleSelectionManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.progression.OnyxProgressionStore;
import net.velneza.network.BackendSync;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3532;
import net.minecraft.class_5481;
import java.util.List;
import java.util.Locale;
import net.velneza.client.phone.TitleTiers;
import net.velneza.client.phone.apps.OnyxApp;
import net.velneza.util.DisplayTimeZone;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_7923;
import net.velneza.sound.ModSounds;
import net.minecraft.class_3417;

/**
 * Draws the expertise list and the mastery hub or detail views. A single scroll offset and limit
 * are shared, and whichever view rendered last sets the limit.
 * <p>
 * Draws the league, quest and expertise pages of the phone. All pages share one scroll offset, and
 * each render call recomputes maxScrollOffset from the height it just laid out.
 * <p>
 * Click handling for the league dashboard phone app. Hit boxes are derived from the bounds passed
 * in, so they must stay in step with the drawn layout.
 * <p>
 * Profile dashboard popups for choosing equipped titles and writing the bio. Layout is recomputed
 * per call from the same constants in both render and click code.
 */
public class OnyxLeagueDashboard {

    /* ================== ENUMS ================== */
    private static final Map<String, class_2960> SPRITE_CACHE = new HashMap<>();

    /**
     * Holds one class_1799 per reward item id string, built the first time renderRewardCard needs
     * it and reused on later frames. The map is static, so every dashboard instance shares it, and
     * nothing in this class removes entries.
     */
    private static final Map<String, class_1799> ITEM_STACK_CACHE = new HashMap<>();

    /**
     * Each constant is a dashboard page. The icon is drawn at normal size and the label at 0.65
     * scale in the sidebar. Declaration order does not set the sidebar order, since rows follow
     * VISIBLE_TABS, but the render and click switches name every constant.
     */
    public enum Tab {
        HOME("🏠", "DASHBOARD"),
        EXPERTISES("⭐", "EXPERTISES"),
        LEAGUE("🏆", "ONYX LEAGUE"),
        QUESTS("📋", "QUÊTES"),
        PASS("🎖", "BATTLE PASS"),
        LEADERBOARD("📊", "LEADERBOARD");

        public final String icon;
        public final String label;

        Tab(String icon, String label) {
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * Sidebar rows map to this array, not to Tab.values(). PASS is left out, so it is reachable
     * only through the medal card on the expertise tab.
     * <p>
     * PASS is omitted, so the sidebar never shows it.
     * <p>
     * PASS is left out of the sidebar. It is opened only from the general pass card in EXPERTISES
     * and left by its back button.
     */
    private static final Tab[] VISIBLE_TABS = {Tab.HOME, Tab.EXPERTISES, Tab.LEAGUE, Tab.QUESTS, Tab.LEADERBOARD};

    /**
     * Sub-pages of the LEAGUE tab. The three cards on MAIN select values()[i + 1], so INFOS,
     * HISTORY and ARENAS must stay right after MAIN and in the order of the card captions, or a
     * card opens the wrong page. DETAIL is reached only from a badge in ARENAS.
     */
    public enum LeagueView {
        MAIN, INFOS, HISTORY, ARENAS, DETAIL
    }

    /* ================== STATE ================== */
    private Tab currentTab = Tab.HOME;

    // League View State
    private LeagueView currentLeagueView = LeagueView.MAIN;
    /**
     * -1 shows the expertise card list. 0 to 5 opens the detail page for that index, which is used
     * directly on DOMAINS, the name arrays and the colour arrays, so any other value would index
     * past those six-entry arrays.
     */
    private int selectedExpertise = -1;
    /**
     * Index 0 to 7 of the badge clicked in the arena grid, or -1. renderArenaDetail matches it to
     * an arena whose badge_value equals selectedBadge + 1 and reads its fallback icon and name
     * arrays with it.
     */
    private int selectedBadge = -1;
    /**
     * Scroll wheel input and navigation resets write targetScrollOffset. scrollOffset is the value
     * layout actually uses, and it is moved toward the target during render. Every page shares
     * both values, which is why each tab change sets them back to 0.
     */
    private float scrollOffset = 0.0f, targetScrollOffset = 0.0f;
    /**
     * Same pair for the battle pass reward track. mouseDragged moves the target and keeps it
     * between 0 and 12700, and opening or leaving PASS sets both to 0.
     */
    private float horizontalScrollOffset = 0.0f, targetHorizontalScrollOffset = 0.0f;
    /**
     * Grows by 0.05 per render call and feeds the sine pulses of the sidebar highlight, profile
     * halo, badge glow and leaderboard frame, so their speed follows the frame rate rather than
     * wall time.
     */
    private float animationTimer = 0;
    /**
     * Set when a press lands on the reward track band of PASS, and cleared by mouseReleased
     * whatever the button. While it is set, mouseDragged turns horizontal mouse motion into track
     * scrolling.
     */
    private boolean isDraggingBattlePass = false;
    /**
     * Id of the single expanded quest card, or null. Clicking a card toggles it, so opening one
     * card collapses the previous one. renderQuests and both click walkers read it to choose each
     * card's height.
     */
    private String selectedQuestId = null;
    /**
     * Set to 0 each time the dashboard (not the registration screen) renders, then filled in by
     * the page that draws. A page that returns early or never sets it leaves 0, which hides the
     * scrollbar and stops wheel scrolling.
     */
    private float maxScrollOffset = 0;
    /**
     * Biography typed on the registration form while regPhase is 0. handleChar appends up to 140
     * characters and handleInput deletes the last one.
     */
    private String bioText = "";
    /**
     * Registration flow step: -1 timed boot screen, 0 form with a submit button, 1 sending
     * animation, 2 success message waiting for a click, 3 restart prompt with a quit button.
     * resetOnboardingState moves phases 1 and 2 back to 0.
     */
    private int regPhase = -1;
    /**
     * Grows by 0.05 per frame in phase 1. After about 21 increments from 0 it passes 1.0 and the
     * phase switches to 2.
     */
    private float regAnimProgress = 0.0f;
    /**
     * Fraction of the 7000 ms boot sequence that has elapsed, from 0 to 1. It selects the boot
     * message, and the boot phase ends when it reaches 1.
     */
    private float bootProgress = 0.0f;
    /**
     * Wall-clock start of the boot screen in milliseconds. 0 means not started, so the first boot
     * frame stamps it.
     */
    private long regStartTime = 0;

    /**
     * Guided tour position: -1 before the tour starts, 0 to 7 for the eight texts of
     * getInAppTourText. A click past step 7 finishes onboarding.
     */
    private int tourStep = -1;
    /**
     * Onboarding step decided on this client. It takes priority over the quest and state values
     * until the quest's progress reaches it. -1 means there is no override.
     */
    private int localStepOverride = -1;
    /**
     * Set only by the QUIT button of registration phase 3, and exposed through shouldCloseApp()
     * for the caller to act on.
     */
    private boolean shouldCloseApp = false;

    // Edition des titres
    // ── State ───────────────────────────────────────────────────────────────
    private boolean editingTitles            = false;
    /**
     * Title slot that list clicks and the unequip button act on: 0 is primary, 1 and 2 are
     * secondary. It is reset to 0 each time the popup opens.
     */
    private int     selectedTitleSlot        = 0;
    /**
     * First visible row of the two-column title grid, which shows three rows. It is clamped to the
     * row count both when drawing and when clicking, so a list that shrinks cannot leave it past
     * the end.
     */
    private int     titleListScrollRow       = 0;

    /**
     * While true, handleMouseClick, handleInput and handleChar send everything to the biography
     * popup and consume it.
     */
    private boolean editingBio = false;
    /**
     * Working copy of the biography in the popup. It is loaded from bioEpopee when the popup opens
     * and is only written back by a successful save.
     */
    private String  draftBio                 = "";
    /**
     * Supplies the sectioned quest lists and the mastery hub and per-domain mastery data, both as
     * cached values and as asynchronous loads.
     */
    private final OnyxProgressionStore progressionStore = OnyxProgressionStore.get();
    /**
     * True while the masteries pages replace the expertise list on the EXPERTISES tab. render
     * checks it before selectedExpertise.
     */
    private boolean masteriesOpen;
    /**
     * Summary of all mastery domains. It stays null until the first load succeeds and keeps its
     * old value after a failed reload.
     */
    private BackendSync.MasteryHubResponse masteryHub;
    /**
     * Detail of one domain. Null means the hub grid is shown instead, so the back link returns to
     * the grid by setting this to null.
     */
    private BackendSync.MasteryResponse masteryDetail;
    /**
     * Domain whose detail was last requested. Responses for any other domain are dropped when they
     * arrive.
     */
    private String masteryDomain = "";
    /**
     * True while a mastery request is pending. loadMasteryHub refuses to start a second hub
     * request while it is set.
     */
    private boolean masteryLoading;

    /**
     * The hub load starts at construction so the descriptions on the expertise cards can switch to
     * server texts once it answers. Until then the built-in texts are used.
     */
    public OnyxLeagueDashboard() {
        loadMasteryHub();
    }

    /**
     * Fetches the domain summaries through the progression store. The flag stops repeated calls,
     * such as reopening the masteries page, from stacking requests. Both the success and the error
     * callback clear it, and an error leaves any earlier masteryHub in place.
     */
    private void loadMasteryHub() {
        if (masteryLoading) return;
        masteryLoading = true;
        progressionStore.loadMasteryHub(value -> {
            masteryHub = value;
            masteryLoading = false;
        }, error -> masteryLoading = false);
    }

    /**
     * Shows a domain's detail. A cached value from progressionStore.mastery is used at once;
     * otherwise a load starts. A null domain becomes "" so the later equalsIgnoreCase call has a
     * receiver.
     */
    private void loadMastery(String domain) {
        masteryDomain = domain == null ? "" : domain;
        masteryDetail = progressionStore.mastery(masteryDomain);
        if (masteryDetail != null) return;
        masteryLoading = true;
        progressionStore.loadMastery(masteryDomain, value -> {
            // If the user opened another domain or went back before this answer arrived,
            // masteryDomain no longer matches and the stale detail is not shown. The loading flag
            // is cleared either way.
            if (masteryDomain.equalsIgnoreCase(value.domain)) {
                masteryDetail = value;
            }
            masteryLoading = false;
        }, error -> masteryLoading = false);
    }

    /* ================== LOGIC ================== */

    public void resetOnboardingState() {
        // An interrupted submission or success screen falls back to the form. Clearing
        // regStartTime makes a later boot screen time itself from scratch. The boot phase -1 and
        // the restart prompt of phase 3 are left as they are.
        if (regPhase == 1 || regPhase == 2) {
            regPhase = 0;
            regStartTime = 0;
        }
        // Reset the tour if it was in one of its initial steps
        if (this.tourStep != -1 && this.tourStep <= 7) {
            this.tourStep = -1;
        }
    }

    /**
     * Delegates to PhoneDataManager; this class does no periodic work of its own.
     */
    public void tick() {
        PhoneDataManager.syncWithBackend();
    }

    /**
     * Each frame runs in this order: advance the animation and scroll values, pick registration or
     * dashboard, draw the sidebar, draw one page inside the content bounds, then draw the tour
     * overlay, scrollbar and popups so they sit above the page.
     */
    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        animationTimer += 0.05f;
        // Both offsets are recomputed from their targets by class_3532.method_16439 with factor
        // 0.15. The vertical one is stepped again after the content bounds are set further down.
        scrollOffset = class_3532.method_16439(0.15f, scrollOffset, targetScrollOffset);
        horizontalScrollOffset = class_3532.method_16439(0.15f, horizontalScrollOffset, targetHorizontalScrollOffset);
        // Opaque backdrop for the whole panel, drawn before either the registration screen or the
        // dashboard.
        ctx.method_25294(x, y, x + w, y + h, 0xFF0D0D12);

        // ROBUST STATE CHECK for Step 6 Transition
        QuestManager.Quest q = QuestManager.getMainQuest("spawn_intro_quest");

        // CLEANUP: Clear local override if server has caught up
        if (q != null && localStepOverride != -1 && q.progress >= localStepOverride) {
            // The server now reports at least the locally chosen step, so the local and server
            // values agree and the override is no longer needed.
            localStepOverride = -1;
        }

        // -1 stands for no intro quest, so it loses to any real step in the max below.
        int qProg = q != null ? q.progress : -1;
        int stateProg = PhoneDataManager.getState().onboarding_step;
        // Example: with no override, quest progress 5 and state step 4 give 5. After the step-6
        // click, the override of 6 wins even while both server values still say 5.
        int effectiveProgress = (localStepOverride != -1) ? localStepOverride : Math.max(qProg, stateProg);

        // A profile with onyx_os_initialized false or an empty bioEpopee keeps the registration
        // screen up whatever the progress.
        boolean needsInit = !PhoneDataManager.getState().onyx_os_initialized || PhoneDataManager.getState().bioEpopee.isEmpty();

        // Step 6 counts as passed unless the registration is still in phase 0 or 1
        boolean alreadyPassed = effectiveProgress >= 6 && (regPhase == -1 || regPhase == 2 || regPhase == 3);

        // Show the registration while it runs or finishes (regPhase 0 to 3), while the profile
        // is incomplete, or at step 5 when step 6 has not been passed yet
        boolean showingReg = (regPhase == 3) || (regPhase >= 0 && regPhase <= 2) || needsInit ||
                (!alreadyPassed && ((regPhase == 2) || (effectiveProgress == 5) || (effectiveProgress == -1 && needsInit)));

        // With regPhase -1, a complete profile and effectiveProgress 6, every term is false and
        // the dashboard draws. With effectiveProgress 5, alreadyPassed is false and the form
        // shows. Any regPhase from 0 to 3 shows registration on its own, so the restart prompt
        // stays until the phase changes.
        if (showingReg) {
            renderRegistration(ctx, tr, x, y, w, h, mx, my);
            return;
        }

        // The same 85-pixel sidebar width is hard-coded in both click handlers and in
        // renderInAppTour. Changing it here alone moves the drawn tabs away from their hit boxes.
        int sidebarW = 85;
        renderSidebar(ctx, tr, x, y, sidebarW, h, mx, my);

        // Content starts 15 px right of the sidebar and 15 px below the top, with 15 px kept free
        // on the right for the scrollbar. For w = 400 and h = 300 the page gets 285 by 270.
        int contentX = x + sidebarW + 15;
        int contentY = y + 15;
        int contentW = w - sidebarW - 30;
        int contentH = h - 30;

        // Cleared before the page draws, so a limit left over from another tab never bounds
        // scrolling on this one.
        maxScrollOffset = 0;
        // The bounds passed to method_44379 reach 5 px past the content on every side. The
        // method_44380 call after the page pairs with it, and everything drawn after that call,
        // including the tour and popups, lies outside those bounds.
        ctx.method_44379(contentX - 5, contentY - 5, contentX + contentW + 5, contentY + contentH + 5);
        scrollOffset = class_3532.method_16439(0.15f, scrollOffset, targetScrollOffset);
        // Snaps the last tenth of a pixel so the offset lands exactly on the target instead of
        // approaching it in ever smaller steps.
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1) scrollOffset = targetScrollOffset;

        // The masteries pages take precedence over an open expertise detail, and the detail takes
        // precedence over the tab's normal page. Both overrides apply only on EXPERTISES.
        if (masteriesOpen && currentTab == Tab.EXPERTISES) {
            renderMasteries(ctx, tr, contentX, contentY, contentW, contentH, mx, my);
        } else if (selectedExpertise != -1 && currentTab == Tab.EXPERTISES) {
            renderExpertiseDetail(ctx, tr, contentX, contentY, contentW, contentH, mx, my);
        } else {
            switch (currentTab) {
                case HOME ->
                        renderHome(ctx, tr, contentX, contentY, contentW, contentH, mx, my);
                case EXPERTISES ->
                        renderExpertises(ctx, tr, contentX, contentY, contentW, contentH, mx, my);
                case LEAGUE ->
                        renderLeague(ctx, tr, contentX, contentY, contentW, contentH, mx, my);
                case QUESTS ->
                        renderQuests(ctx, tr, contentX, contentY, contentW, contentH, mx, my);
                case PASS ->
                        renderBattlePass(ctx, tr, contentX, contentY, contentW, contentH, mx, my);
                case LEADERBOARD -> renderLeaderboard(ctx, tr, contentX, contentY, contentW, contentH);
            }
        }
        ctx.method_44380();

        // renderInAppTour is called at the END to ensure it's above other elements
        if (effectiveProgress == 6 && regPhase == -1) {
            renderInAppTour(ctx, tr, x, y, w, h, mx, my);
        }
        // Drawn with the panel's bounds, not the content's, so it sits in the 15 px margin on the
        // right.
        drawScrollbar(ctx, x + w - 10, y + 15, h - 30);

        // At most one popup is drawn. If both flags were set, the title editor would win, matching
        // the order in handleMouseClick.
        if (editingTitles) {
            renderTitleEditPopup(ctx, tr, x, y, w, h, mx, my);
        } else if (editingBio) {
            renderBioEditPopup(ctx, tr, x, y, w, h, mx, my);
        }
    }

    /**
     * The thumb size is the visible share of the page. For h = 200 and maxScrollOffset 200 it is
     * 200 / 400 * 200 = 100 px. For a limit of 1000 the share gives 33 px, and the 30 px minimum
     * applies below that.
     */
    private void drawScrollbar(class_332 ctx, int x, int y, int h) {
        // Pages that fit, and pages that set no limit, show no scrollbar. This also keeps
        // maxScrollOffset from being zero in the division below.
        if (maxScrollOffset <= 0) return;
        int thumbH = Math.max(30, (int) ((float) h / (maxScrollOffset + h) * h));
        // The thumb travels over h - thumbH pixels in proportion to scrollOffset /
        // maxScrollOffset. For example, offset 100 of 200 with a 100 px thumb on a 200 px track
        // puts the thumb 50 px down.
        int thumbY = y + (int) ((scrollOffset / maxScrollOffset) * (h - thumbH));
        ModernRenderer.drawRoundedRect(ctx, x, y, 6, h, 3, 0x20FFFFFF);
        ModernRenderer.drawRoundedRect(ctx, x, thumbY, 6, thumbH, 3, 0x80FFFFFF);
    }

    /**
     * Hit-tests one quest card laid out at (x, y) with height rh. A hit consumes the click and
     * returns true so the walking loop stops. Only one action runs, in the priority claim, track,
     * toggle. The lower edge of the zone stops 7 px short of rh.
     */
    private boolean processQuestClick(double mx, double my, int x, int y, int w, int rh, QuestManager.Quest q) {
        if (mx >= x && mx <= x + w && my >= y && my <= y + rh - 7) {
            boolean expanded = q.id.equals(selectedQuestId);
            // Claim button zone: 90 px wide, ending 10 px from the right, covering y + 5 to y +
            // 25. renderQuestRow uses the same zone for its hover colour. It only counts for
            // completed quests.
            boolean clickedButton = q.isCompleted() && mx >= x + w - 100 && mx <= x + w - 10 && my >= y + 5 && my <= y + 25;
            // Track button zone in the last 25 px of the card. It only exists while the card is
            // expanded, matching where renderQuestRow draws SUIVRE.
            boolean isTrackButton = expanded && mx >= x + w - 100 && mx <= x + w - 10 && my >= y + rh - 25 && my <= y + rh - 5;

            // A claimed quest never reaches the claim branch, so a click on its button area falls
            // through to expand or collapse the card.
            if (clickedButton && !q.claimed) {
                // Backend calls identify the player by the UUID text with hyphens removed and
                // lower-cased. Every BackendSync call in this class repeats the same
                // transformation.
                String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                // The quest list is refreshed only after the backend reports success, and the
                // refresh is passed to class_310's execute. The click sound plays immediately,
                // before any answer arrives.
                net.velneza.network.BackendSync.claimQuestRewardAsync(uuid, q.id, success -> {
                    if (success) {
                        class_310.method_1551().execute(() -> net.velneza.client.phone.QuestManager.refreshQuests(uuid, true));
                    }
                });
                class_310.method_1551().method_1483().method_4873(class_1109.method_4758(net.velneza.sound.ModSounds.PC_CLICK, 1.0f));
            } else if (isTrackButton && !q.claimed) {
                String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                String currentTrackedId = QuestManager.getTrackedQuest() != null ? QuestManager.getTrackedQuest().id : null;
                // Clicking the track button of the quest already tracked sends null, which
                // untracks it. The local tracked id changes only once the backend confirms.
                String questToTrack = q.id.equals(currentTrackedId) ? null : q.id;
                net.velneza.network.BackendSync.trackQuestAsync(uuid, questToTrack, success -> {
                    if (success) {
                        class_310.method_1551().execute(() -> net.velneza.client.phone.QuestManager.setTrackedQuestId(questToTrack));
                    }
                });
                class_310.method_1551().method_1483().method_4873(class_1109.method_4758(net.minecraft.class_3417.field_15015.comp_349(), 1.0f));
            } else {
                // Clicking the open card closes it. Clicking any other card opens it and closes
                // the previous one, since only one id is stored.
                if (q.id.equals(selectedQuestId)) selectedQuestId = null;
                else selectedQuestId = q.id;
                class_310.method_1551().method_1483().method_4873(class_1109.method_4758(net.minecraft.class_3417.field_15015.comp_349(), 1.0f));
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the pixel height of a quest card. It must follow the same steps renderQuestRow uses
     * for its expanded text, because renderQuests, both click walkers and the card itself position
     * cards with this value. Collapsed cards are 38 px. An expanded card with a one-line
     * description, no hint and no step is 45 + 12 + 16 + 30 = 103.
     */
    private int getQuestRectHeight(QuestManager.Quest q, boolean expanded, class_327 tr, int w) {
        if (!expanded) return 38;
        int h = 45;
        boolean en = isEnglish();

        String descText = (en && q.descriptionEn != null && !q.descriptionEn.isEmpty()) ? q.descriptionEn : q.description;
        if (descText != null && !descText.isEmpty()) {
            // Descriptions may contain a literal backslash-n, which becomes a real line break
            // before splitting so each paragraph wraps on its own.
            String[] paragraphs = descText.replace("\\n", "\n").split("\n");
            for (String para : paragraphs) {
                // Uses the same wrap width (w - 30) and line height (12 px) as renderQuestRow uses
                // for the description.
                java.util.List<class_5481> lines = tr.method_1728(class_2561.method_43470(para), w - 30);
                h += lines.size() * 12;
            }
        } else {
            // An empty description still reserves one 12 px line, because renderQuestRow advances
            // by 12 in that case.
            h += 12;
        }

        h += 16; // Category line
        // The hunt hint line is counted only when it has text, mirroring the condition in
        // renderQuestRow.
        if (!QuestManager.safariHuntProgressHint(q, en).isBlank()) {
            h += 12;
        }

        QuestManager.Step step = q.getCurrentStep();
        // Step descriptions wrap at w - 40 and take 10 px per line, narrower and tighter than the
        // quest description above.
        if (step != null) {
            h += 20; // Title block
            h += 12; // Step line

            if (step.description != null) {
                String[] stepParas = step.description.replace("\\n", "\n").split("\n");
                for (String para : stepParas) {
                    java.util.List<class_5481> stepLines = tr.method_1728(class_2561.method_43470(para), w - 40);
                    h += stepLines.size() * 10;
                }
            }
            h += 5; // small padding before progress bar
        }

        // The final 30 px leaves room for the track button, which renderQuestRow anchors 25 px
        // above the card bottom.
        h += 30; // Progress bar + button space
        return h;
    }

    /**
     * Draws one 38 px row per VISIBLE_TABS entry with a 4 px gap, so row i starts at y + 15 + 42 *
     * i. The click handlers and the tour highlight assume this 42 px pitch.
     */
    private void renderSidebar(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 0, 0x15FFFFFF);
        ctx.method_25294(x + w, y + 10, x + w + 1, y + h - 10, 0x20FFFFFF);
        Tab[] tabs = VISIBLE_TABS;
        int itemH = 38;
        int startY = y + 15;
        for (int i = 0; i < tabs.length; i++) {
            int ty = startY + i * (itemH + 4);
            // PASS is not a sidebar row, so while it is open the EXPERTISES row stays highlighted
            // as its parent.
            boolean active = (currentTab == tabs[i] || (tabs[i] == Tab.EXPERTISES && currentTab == Tab.PASS));
            boolean hovered = mx >= x && mx <= x + w && my >= ty && my <= ty + itemH;
            if (active) {
                // The pulse runs from 0.6 to 1.0, giving a highlight alpha between 28 and 48 out
                // of 255.
                float pulse = (float) Math.sin(animationTimer * 2.0f) * 0.2f + 0.8f;
                int alpha = (int) (48 * pulse);
                ModernRenderer.drawGlassRect(ctx, x + 5, ty, w - 10, itemH, 8, (alpha << 24) | 0xFFFFFF);
                ctx.method_25294(x + 5, ty + 6, x + 6, ty + itemH - 6, 0xFF06B6D4);
            } else if (hovered) ModernRenderer.drawGlassRect(ctx, x + 8, ty + 2, w - 16, itemH - 4, 6, 0x10FFFFFF);
            int iconColor = active ? 0xFFFFFFFF : (hovered ? 0xFFBBC4D1 : 0xFF64748B);
            ctx.method_25300(tr, tabs[i].icon, x + w / 2, ty + 6, iconColor);
            // The label is drawn through a pushed matrix translated to the row centre and scaled
            // to 0.65, then popped, so the scale does not leak into later rows.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(x + w / 2.0, ty + 23, 0);
            ctx.method_51448().method_22905(0.65f, 0.65f, 1.0f);
            ctx.method_25300(tr, tabs[i].label, 0, 0, active ? 0xFF06B6D4 : 0xFF64748B);
            ctx.method_51448().method_22909();
        }
    }

    /**
     * Home page: welcome header, profile card, biography card, three stat rows, XP activity and an
     * expertise summary, each placed by fixed heights. handleMouseClick rebuilds the avatar, title
     * pencil and biography pencil positions from these same heights, so moving a section here
     * means updating it there.
     */
    private void renderHome(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        PhoneState state = PhoneDataManager.getState();
        // Unlike the other pages, this one starts at y with no extra 10 px, and the HOME click
        // offsets rely on that.
        int scrollY = y - (int) scrollOffset;

        ctx.method_51433(tr, "BIENVENUE SUR §lONYX DASHBOARD", x, scrollY, 0xFFFFFFFF, true);
        ctx.method_51433(tr, "§7Sommaire de votre progression en temps réel", x, scrollY + 12, 0xFF94A3B8, false);
        scrollY += 45;

        // PANNEAU PROFIL (Avatar au LUXE)
        ModernRenderer.drawGlassRect(ctx, x, scrollY, w, 85, 16, 0x20FFFFFF);
        // One-pixel highlight along the top edge of the profile card.
        ctx.method_25294(x, scrollY, x + w, scrollY + 1, 0x30FFFFFF);
        // The sine of the timer sweeps the halo alpha between 20 and 80. Below, it is OR-ed with
        // the RGB into a pulsing ring behind the avatar.
        int haloAlpha = (int) (Math.sin(animationTimer * 3.0f) * 30.0 + 50.0);
        ModernRenderer.drawCircle(ctx, x + 35, scrollY + 42, 24, (haloAlpha << 24) | 0x6B6D4);
        ModernRenderer.drawCircle(ctx, x + 35, scrollY + 42, 20, 0xFF1A1A1A);
        String spriteName = state.trainer_sprite != null ? state.trainer_sprite : "unknown.png";
        // Each sprite file name gets one identifier under the velneza trainers texture folder,
        // created once and reused. A missing sprite name falls back to unknown.png.
        class_2960 spriteId = SPRITE_CACHE.computeIfAbsent(spriteName, k -> class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + k));
        ctx.method_25290(spriteId, x + 17, scrollY + 24, 0.0f, 0.0f, 36, 36, 36, 36);

        String username = class_310.method_1551().method_1548().method_1676().toUpperCase();
        ctx.method_51433(tr, "§l" + username, x + 75, scrollY + 18, 0xFFFFFFFF, true);

        String displayStr;
        // Up to three equipped titles are joined with a grey separator, skipping blank slots. For
        // example, slots "hero_default", "" and "fast_runner" give "HERO | FAST RUNNER". With no
        // titles equipped, the rank name or CITOYEN is shown instead.
        if (TitleSelectionManager.hasAny(state.selectedTitles)) {
            StringBuilder titleDisplay = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                String titleId = TitleSelectionManager.at(state.selectedTitles, i);
                if (!titleId.isBlank()) {
                    if (!titleDisplay.isEmpty()) {
                        titleDisplay.append(" §8| ");
                    }
                    titleDisplay.append(formatTitle(titleId));
                }
            }
            displayStr = titleDisplay.toString();
        } else {
            displayStr = "§b" + ((state.rankName != null && !state.rankName.isEmpty()) ? state.rankName.toUpperCase() : "CITOYEN");
        }

        ctx.method_51433(tr, displayStr, x + 75, scrollY + 32, 0xFF06B6D4, true);

        // Petit crayon d'édition à droite du titre
        int pencilX = x + 75 + tr.method_1727(displayStr) + 8;
        // The pencil sits 8 px after the drawn title, so its x depends on the text width.
        // handleMouseClick repeats the same string building to find it.
        int pencilY = scrollY + 32;
        ctx.method_51433(tr, "✏", pencilX, pencilY, 0xFF60A5FA, true);

        // With globalXpRequired at 0, the bar is empty instead of dividing by zero.
        float progress = state.globalXpRequired > 0 ? (float) state.globalXp / state.globalXpRequired : 0f;
        ModernRenderer.drawProgressBar(ctx, x + 75, scrollY + 52, w - 105, 6, progress, 0xFF06B6D4, 0x15FFFFFF);
        ctx.method_51433(tr, "LEVEL " + state.globalLevel, x + w - 85, scrollY + 32, 0xFFFFFFFF, true);
        ctx.method_51433(tr, "§7" + state.globalXp + " / " + state.globalXpRequired + " XP", x + 75, scrollY + 62, 0xFF64748B, false);

        if (state.streakDays > 0) {
            // Locale.US fixes the decimal point, so a multiplier of 1.25 renders as " (x1.25)"
            // whatever the system locale.
            String multText = String.format(java.util.Locale.US, " (x%.2f)", state.streakBonusMultiplier);
            ctx.method_51433(tr, "§6🔥 " + state.streakDays + "j streak§e" + multText, x + 75, scrollY + 72, 0xFFF59E0B, false);
        }
        scrollY += 100;

        // ÉPOPÉE (RÉCIT DU DRESSEUR)
        ModernRenderer.drawGlassRect(ctx, x, scrollY, w, 40, 10, 0x15FFFFFF);
        // The biography card is 40 px tall. Its pencil is placed by text width like the title
        // pencil, and handleMouseClick rebuilds it the same way.
        ctx.method_51433(tr, "§l📜 ÉPOPÉE", x + 10, scrollY + 5, 0xFFFFFFFF, true);

        // Crayon pour éditer l'épopée
        int bioPencilX = x + 10 + tr.method_1727("§l📜 ÉPOPÉE") + 8;
        int bioPencilY = scrollY + 5;
        ctx.method_51433(tr, "✏", bioPencilX, bioPencilY, 0xFF60A5FA, true);

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 10, scrollY + 18, 0);
        ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
        // Biographies longer than 80 characters are cut to 80 plus "...", which keeps the single
        // scaled line inside the card. An empty biography shows an invitation text.
        String bio = (state.bioEpopee != null && !state.bioEpopee.isEmpty()) ? (state.bioEpopee.length() > 80 ? state.bioEpopee.substring(0, 80) + "..." : state.bioEpopee) : "Aucune épopée rédigée. Cliquez sur le crayon pour écrire l'histoire de votre personnage.";
        ctx.method_51433(tr, "§7" + bio, 0, 0, 0xFF94A3B8, false);
        ctx.method_51448().method_22909();
        scrollY += 50;

        ctx.method_51433(tr, "§lSTATISTIQUES COMPÉTITIVES", x, scrollY, 0xFFFFFFFF, true);
        scrollY += 15;
        // Three equal columns with two 10 px gaps; for w = 300 each square is 93 px wide.
        int compW = (w - 20) / 3;
        renderStatSquare(ctx, tr, x, scrollY, compW, "WIN RATE", String.format("%.0f%%", state.winRate * 100), "📈", 0xFF06B6D4);
        renderStatSquare(ctx, tr, x + compW + 10, scrollY, compW, "SKILL STREAK", state.skillStreak + " WINS", "🔥", 0xFFEF4444);
        renderStatSquare(ctx, tr, x + 2 * (compW + 10), scrollY, compW, "TOTAL WINS", String.valueOf(state.winsTotal), "⚔", 0xFFF59E0B);
        scrollY += 85;

        int cardW = (w - 20) / 3;
        // Taking the larger value stops the counter from showing more entries seen than the total
        // when the total lags behind. A total of 0 shows only the count.
        int pokedexTotal = Math.max(state.pokedexTotal, state.pokedexCount);
        String pokedexValue = pokedexTotal > 0
                ? state.pokedexCount + "/" + pokedexTotal + " · " + String.format(java.util.Locale.ROOT, "%.1f%%", state.pokedexPercentage)
                : String.valueOf(state.pokedexCount);
        renderStatSquare(ctx, tr, x, scrollY, cardW, "POKÉDEX", pokedexValue, "🗺", 0xFF10B981);
        renderStatSquare(ctx, tr, x + cardW + 10, scrollY, cardW, "CHAMPIONNAT", state.badgesObtained + "/" + state.badgesTotal + " Badges", "🏆", 0xFFF59E0B);
        // Quest progression = share of completed daily and weekly quests
        java.util.List<QuestManager.Quest> allQuests = new java.util.ArrayList<>();
        allQuests.addAll(QuestManager.getDailyQuests());
        allQuests.addAll(QuestManager.getWeeklyQuests());
        long completedCount = allQuests.stream().filter(QuestManager.Quest::isCompleted).count();
        // The percentage counts daily and weekly quests only. For 3 completed out of 8 it is (int)
        // 37.5 = 37, and no quests gives 0 instead of dividing by zero.
        int questPercent = allQuests.isEmpty() ? 0 : (int)(completedCount * 100.0 / allQuests.size());
        renderStatSquare(ctx, tr, x + 2 * (cardW + 10), scrollY, cardW, "QUEST PROG.", questPercent + "%", "📋", 0xFF8B5CF6);
        scrollY += 85;

        ctx.method_51433(tr, "§lACTIVITÉ XP", x, scrollY, 0xFFFFFFFF, true);
        scrollY += 15;
        int xpW = (w - 10) / 2;
        renderStatSquare(ctx, tr, x, scrollY, xpW, "XP AUJOURD'HUI", String.valueOf(state.xpToday), "📊", 0xFF06B6D4);
        renderStatSquare(ctx, tr, x + xpW + 10, scrollY, xpW, "XP CETTE SEMAINE", String.valueOf(state.xpThisWeek), "📈", 0xFF10B981);
        scrollY += 85;

        ctx.method_51433(tr, "§lRÉSUMER DES EXPERTISES", x, scrollY, 0xFFFFFFFF, true);
        scrollY += 15;
        int expW = (w - 10) / 2;
        java.util.List<PhoneState.ExpertiseState> exps = state.expertises;
        // Names and colours are positional: entry i labels state.expertises.get(i), so the backend
        // list order decides which name goes on which progress.
        String[] expNames = {"SAFARI HUNTER", "LE FARMER", "COLLECTIONNEUR", "DRESSEUR PRO", "EXPLORATEUR", "CHALLENGER"};
        int[] expColors = {0xFF10B981, 0xFFF59E0B, 0xFF8B5CF6, 0xFF06B6D4, 0xFF10B981, 0xFFEF4444};
        // Shows up to six rows. An empty list still draws six placeholder rows at level 1 with 0
        // XP, so the layout keeps its shape.
        int count = Math.min(6, exps.size());
        if (count == 0) count = 6;
        for (int i = 0; i < count; i++) {
            int col = i < expColors.length ? expColors[i] : 0xFF06B6D4;
            // Two columns, 32 px per row; for example, index 3 lands in the right column of the
            // second row.
            int ex = x + (i % 2) * (expW + 10);
            int ey = scrollY + (i / 2) * 32;
            if (i < exps.size()) {
                PhoneState.ExpertiseState e = exps.get(i);
                String name = i < expNames.length ? expNames[i] : e.domain.toUpperCase();
                // A required XP of 0 is replaced by 100 so renderMiniExp never divides by zero.
                renderMiniExp(ctx, tr, ex, ey, expW, name, e.level, e.xpCurrent, e.xpRequired > 0 ? e.xpRequired : 100, col);
            } else {
                String name = i < expNames.length ? expNames[i] : "EXPERTISE";
                renderMiniExp(ctx, tr, ex, ey, expW, name, 1, 0, 100, col);
            }
        }

        // Rows are rounded up, so five entries still reserve three rows.
        scrollY += ((count + 1) / 2) * 32;
        // Adding scrollOffset back turns the scrolled bottom into its unscrolled position. For
        // example, content ending at 700 while scrolled by 50, with a viewport bottom of 600,
        // allows 150 px of scroll.
        maxScrollOffset = Math.max(0, scrollY + scrollOffset - (y + h));
    }

    /**
     * Fixed-height (65 px) card with an icon and two text lines. Each line is scaled down only
     * when it is wider than w - 38, and is never enlarged.
     */
    private void renderStatSquare(class_332 ctx, class_327 tr, int x, int y, int w, String title, String val, String icon, int color) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, 65, 12, 369098751);
        ctx.method_25300(tr, icon, x + 15, y + 25, -1);
        
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 32, y + 15, 0.0F);
        int titleWidth = tr.method_1727("§7" + title);
        // Example: a title 120 px wide in a 93 px card gets 55 / 120 ≈ 0.46. A zero-width string
        // gives an infinite ratio, which the min turns into 1.0.
        float titleScale = Math.min(1.0f, (float)(w - 38) / titleWidth);
        if (titleScale < 1.0f) ctx.method_51448().method_22905(titleScale, titleScale, 1.0f);
        ctx.method_51433(tr, "§7" + title, 0, 0, -7035976, false);
        ctx.method_51448().method_22909();

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 32, y + 28, 0.0F);
        int valWidth = tr.method_1727("§l" + val);
        float valScale = Math.min(1.0f, (float)(w - 38) / valWidth);
        if (valScale < 1.0f) ctx.method_51448().method_22905(valScale, valScale, 1.0f);
        ctx.method_51433(tr, "§l" + val, 0, 0, color, false);
        ctx.method_51448().method_22909();
    }

    /**
     * Compact 28 px expertise row with a name, a level and a 2 px bar.
     */
    private void renderMiniExp(class_332 ctx, class_327 tr, int x, int y, int w, String name, int lvl, int xp, int max, int color) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, 28, 10, 369098751);
        ctx.method_51433(tr, name, x + 10, y + 10, -1, false);
        ctx.method_51433(tr, "Nv." + lvl, x + w - 45, y + 10, color, false);
        // The bar shows xp modulo max, divided by max, so 250 XP with max 100 shows 0.5. max must
        // be positive, which both callers ensure by substituting 100.
        float p = (float)(xp % max) / max;
        ModernRenderer.drawProgressBar(ctx, x + 10, y + 22, w - 20, 2, p, color, 285212671);
    }

    /**
     * Expertise list: header with the masteries button, the 58 px general experience card, then
     * six 50 px cards 56 px apart. The EXPERTISES branch of handleMouseClick assumes these steps
     * (10, 30, 68, 56) counted from contentY.
     */
    private void renderExpertises(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        PhoneState state = PhoneDataManager.getState();
        int scrollY = y + 10 - (int) scrollOffset;
        ctx.method_51433(tr, isEnglish() ? "§lEXPERTISE DETAILS" : "§lDÉTAILS DES EXPERTISES", x, scrollY, -1, true);
        ctx.method_51433(tr, isEnglish() ? "§7Select an expertise to view its Pass rewards" : "§7Cliquez sur une expertise pour voir les paliers de récompenses", x, scrollY + 12, -10193781, false);

        // The hover box matches the 120 by 22 button drawn at the right end of the header row,
        // which is also the zone handleMouseClick uses to open the masteries.
        boolean masteryHover = mx >= x + w - 120 && mx <= x + w && my >= scrollY && my <= scrollY + 22;
        ModernRenderer.drawRoundedRect(ctx, x + w - 120, scrollY, 120, 22, 8, masteryHover ? -9623335 : -12903565);
        ctx.method_25300(tr, isEnglish() ? "✦ MASTERIES" : "✦ MAÎTRISES", x + w - 60, scrollY + 7, -1);
        scrollY += 30;

        boolean generalHover = mx >= x + 5 && mx <= x + w - 5 && my >= scrollY && my <= scrollY + 58;
        ModernRenderer.drawGlassRect(ctx, x + 5, scrollY, w - 10, 58, 12, generalHover ? 1221894167 : 718577687);
        ctx.method_25294(x + 5, scrollY + 8, x + 8, scrollY + 50, -680437);
        ctx.method_51433(tr, "§6✦ §f§l" + (isEnglish() ? "GENERAL EXPERIENCE" : "EXPÉRIENCE GÉNÉRALE"), x + 18, scrollY + 8, -1, false);
        ctx.method_51433(tr, isEnglish() ? "Global XP, banked XP and General Pass rewards" : "XP globale, XP bankée et récompenses du Pass général", x + 18, scrollY + 22, -3418655, false);
        // Clamped to 1 so XP above the requirement cannot overfill the bar.
        float globalProgress = state.globalXpRequired > 0 ? Math.min(1f, (float) state.globalXp / state.globalXpRequired) : 0f;
        ModernRenderer.drawProgressBar(ctx, x + 18, scrollY + 39, w - 115, 7, globalProgress, -680437, 553648127);
        ctx.method_51433(tr, (isEnglish() ? "LV." : "NV.") + state.globalLevel, x + w - 78, scrollY + 37, -680437, true);
        // Banked XP is shown only when there is some.
        if (state.globalXpBanked > 0) {
            ctx.method_51433(tr, "§d+" + state.globalXpBanked + (isEnglish() ? " banked" : " bankée"), x + w - 150, scrollY + 22, -1, false);
        }
        scrollY += 68;

        final int cardW = w - 10;
        final int cardH = 50;
        String[] defaultNames = isEnglish()
            ? new String[]{"SAFARI HUNTER", "FARMER", "COLLECTOR", "PRO TRAINER", "EXPLORER", "CHALLENGER"}
            : new String[]{"SAFARI HUNTER", "FERMIER", "COLLECTIONNEUR", "DRESSEUR PRO", "EXPLORATEUR", "CHALLENGER"};
        String[] icons = {"🐾", "⛏", "🃏", "🎯", "🗺", "⚔"};
        int[] colors = {-15681151, -680437, -7643914, -16337196, -15681151, -1096636};
        List<PhoneState.ExpertiseState> exps = state.expertises;

        // Same rule as on the home page: at most six cards, and six placeholders when the list is
        // empty. i stays below 6, so DOMAINS[i] is in range.
        int count = Math.min(6, exps.size());
        if (count == 0) count = 6;

        for (int i = 0; i < count; i++) {
            int cx = x + 5, cy = scrollY;
            boolean hovered = mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH;

            if (i < exps.size()) {
                PhoneState.ExpertiseState e = exps.get(i);
                String name = i < defaultNames.length ? defaultNames[i] : e.domain.toUpperCase();
                String icon = i < icons.length ? icons[i] : "⭐";
                int color = i < colors.length ? colors[i] : -16337196;
                // The description comes from DOMAINS[i], the fixed order, while the level and XP
                // come from state.expertises.get(i), so both lists are assumed to share one order.
                renderFullExpCard(ctx, tr, cx, cy, cardW, cardH, name, icon, masteryDomainDescription(DOMAINS[i]), e.level, e.xpCurrent, e.xpRequired > 0 ? e.xpRequired : 100, color, hovered);
                if (e.prestigeCount > 0) {
                    // One star per prestige, capped at five.
                    String stars = "★".repeat(Math.min(e.prestigeCount, 5));
                    ctx.method_51433(tr, "§6" + stars, cx + cardW - 50, cy + 5, -680437, true);
                }
            } else {
                String name = i < defaultNames.length ? defaultNames[i] : "EXPERTISE";
                String icon = i < icons.length ? icons[i] : "⭐";
                int color = i < colors.length ? colors[i] : -16337196;
                renderFullExpCard(ctx, tr, cx, cy, cardW, cardH, name, icon, masteryDomainDescription(DOMAINS[i]), 1, 0, 100, color, hovered);
            }
            // Each step is a 50 px card plus a 6 px gap. The click handlers step by cardH + 6 to
            // match.
            scrollY += cardH + 6;
        }

        maxScrollOffset = Math.max(0, (scrollY + scrollOffset) - (y + h));
    }
    /**
     * The order must match the name and colour arrays in renderExpertiseDetail, since
     * selectedExpertise indexes all of them. Keys are uppercased for reward lookup, passed as-is
     * to TitleTiers and compared case-insensitively with claims.
     * <p>
     * selectedExpertise indexes this array and state.expertises in the same order.
     */
    private static final String[] DOMAINS = {
        "safari_hunter", "farmer", "collector", "dresseur_pro", "explorateur", "challenger"
    };

    /**
     * Masteries page with two modes. With masteryDetail null it shows a grid of all domains from
     * masteryHub; otherwise it lists one domain's activities. handleMouseClick uses the back link
     * on the first line to leave the detail first and the page second.
     */
    private void renderMasteries(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        int scrollY = y + 4 - (int) scrollOffset;
        ctx.method_51433(tr, "§7← " + (isEnglish() ? "BACK TO EXPERTISES" : "RETOUR AUX EXPERTISES"), x, scrollY, -7035976, false);
        String title = masteryDetail == null ? (isEnglish() ? "ALL MASTERIES" : "TOUTES LES MAÎTRISES") : masteryDomainLabel(masteryDetail.domain).toUpperCase(Locale.ROOT);
        ctx.method_51433(tr, "§l" + title, x, scrollY + 18, -1, true);
        scrollY += 42;

        // The loading text appears only when nothing cached is available. A reload with an old hub
        // present keeps showing the old data.
        if (masteryLoading && masteryHub == null && masteryDetail == null) {
            ctx.method_25300(tr, isEnglish() ? "Synchronizing..." : "Synchronisation...", x + w / 2, scrollY + 20, -7035976);
            return;
        }

        if (masteryDetail == null) {
            BackendSync.MasteryDomainSummary[] domains = masteryHub == null ? null : masteryHub.domains;
            // With no hub and no load running, the page stays empty below the title and
            // maxScrollOffset remains 0.
            if (domains == null) return;
            // Two columns from 500 px of width. For w = 520 each card is (520 - 10) / 2 = 255 px,
            // and rows are 86 px apart.
            int cols = w >= 500 ? 2 : 1;
            int cardW = (w - (cols - 1) * 10) / cols;
            for (int i = 0; i < domains.length; i++) {
                BackendSync.MasteryDomainSummary domain = domains[i];
                int cx = x + (i % cols) * (cardW + 10), cy = scrollY + (i / cols) * 86;
                boolean hover = mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + 76;
                // The meta colour is forced opaque by OR-ing in a full alpha byte. Without meta, a
                // fixed colour is used.
                int color = domain.domain_meta == null ? -5745161 : (0xFF000000 | domain.domain_meta.color);
                ModernRenderer.drawGlassRect(ctx, cx, cy, cardW, 76, 12, hover ? 822083583 : 452984831);
                ctx.method_25294(cx, cy + 8, cx + 3, cy + 68, color);
                ctx.method_51433(tr, "§l" + masteryDomainLabel(domain.domain), cx + 14, cy + 10, -1, false);
                String domainDescription = domain.domain_meta == null ? masteryDomainDescription(domain.domain)
                    : (isEnglish() ? domain.domain_meta.description_en : domain.domain_meta.description_fr);
                // The description is shortened to the card width by method_27523 before drawing. A
                // null text becomes empty.
                ctx.method_51433(tr, "§8" + tr.method_27523(domainDescription == null ? "" : domainDescription, cardW - 28), cx + 14, cy + 23, -7364170, false);
                BackendSync.MasterySummary s = domain.summary;
                ctx.method_51433(tr, (isEnglish() ? "Activities " : "Activités ") + (s == null ? "0/0" : s.mastered + "/" + s.activities) + " §8• §d" + (s == null ? 0 : s.total_mastery_points) + " PM", cx + 14, cy + 38, -3418655, false);
                // Domains without a summary or with no daily cap skip the yield bar. This also
                // keeps the division below from seeing a zero cap.
                if (s == null || s.daily_cap <= 0) continue;
                ModernRenderer.drawProgressBar(ctx, cx + 14, cy + 57, cardW - 55, 6,
                    Math.min(1f, (float) s.daily_used / s.daily_cap), color, 553648127);
                ctx.method_51433(tr, s.daily_used + "/" + s.daily_cap, cx + cardW - 38, cy + 54, -7035976, false);
            }
            // Rows are rounded up: five domains in two columns need three rows of 86 px.
            int rows = (domains.length + cols - 1) / cols;
            maxScrollOffset = Math.max(0, scrollY + rows * 86 + scrollOffset - (y + h));
            return;
        }

        // Detail mode: a 60 px summary card followed by one 58 px row per activity at a 65 px
        // pitch.
        BackendSync.MasterySummary summary = masteryDetail.summary;
        ModernRenderer.drawGlassRect(ctx, x, scrollY, w, 60, 10, 606998629);
        ctx.method_51433(tr, (isEnglish() ? "§dTotal PM §f" : "§dPM cumulés §f") + (summary == null ? 0 : summary.total_mastery_points), x + 12, scrollY + 9, -1, false);
        ctx.method_51433(tr, (isEnglish() ? "Daily yield " : "Rendement quotidien ") + (summary == null ? "0/0" : summary.daily_used + "/" + summary.daily_cap), x + 12, scrollY + 24, -3418655, false);
        String masteryDescription = masteryDetail.domain_meta == null ? ""
            : (isEnglish() ? masteryDetail.domain_meta.mastery_description_en : masteryDetail.domain_meta.mastery_description_fr);
        ctx.method_51433(tr, "§8" + tr.method_27523(masteryDescription == null ? "" : masteryDescription, w - 24), x + 12, scrollY + 39, -4675336, false);
        scrollY += 68;

        BackendSync.MasteryActivityState[] activities = masteryDetail.activities;
        // A null activity array shows only the summary card.
        if (activities != null) for (BackendSync.MasteryActivityState activity : activities) {
            ModernRenderer.drawGlassRect(ctx, x, scrollY, w, 58, 10, activity.cap_reached ? 606085152 : 419430399);
            String name = isEnglish() ? activity.name_en : activity.name_fr;
            String desc = isEnglish() ? activity.description_en : activity.description_fr;
            // A missing or blank localized name falls back to the activity key.
            ctx.method_51433(tr, "§l" + (name == null || name.isBlank() ? activity.key : name), x + 12, scrollY + 8, -1, false);
            ctx.method_51433(tr, tr.method_27523(desc == null ? "" : desc, w - 115), x + 12, scrollY + 21, -7035976, false);
            ctx.method_51433(tr, "§dNv." + activity.level + " §8• §a+" + activity.xp_per_unit + " XP §8• §d+" + activity.pm_per_unit + " PM", x + 12, scrollY + 37, -1, false);
            // The daily count switches to a warning colour once cap_reached is set.
            ctx.method_51433(tr, activity.daily_used + "/" + activity.daily_cap, x + w - 60, scrollY + 37, activity.cap_reached ? -278748 : -3418655, false);
            scrollY += 65;
        }
        maxScrollOffset = Math.max(0, scrollY + scrollOffset - (y + h));
    }

    /**
     * Returns a localized label for a domain key. String.valueOf turns null into "null", which
     * matches no case, so the default returns "Mastery". Unknown keys are shown unchanged.
     */
    private String masteryDomainLabel(String domain) {
        return switch (String.valueOf(domain)) {
            case "safari_hunter" -> "Safari Hunter";
            case "farmer" -> isEnglish() ? "Farmer" : "Fermier";
            case "collector" -> isEnglish() ? "Collector" : "Collectionneur";
            case "dresseur_pro" -> isEnglish() ? "Pro Trainer" : "Dresseur Pro";
            case "explorateur" -> isEnglish() ? "Explorer" : "Explorateur";
            case "challenger" -> "Challenger";
            default -> domain == null ? "Mastery" : domain;
        };
    }

    /**
     * Prefers the server's localized description for the domain from masteryHub, matched
     * case-insensitively, and falls back to the built-in texts. Unknown domains give "". domain
     * must not be null, because it is the receiver of equalsIgnoreCase and the switch subject.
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
        };
    }

    /**
     * Full expertise card: icon, name, optional description, next-goal line, XP bar and level. The
     * goal is whichever comes first: the next level with a reward or the next level with a title.
     * On a tie the reward is shown.
     */
    private void renderFullExpCard(class_332 ctx, class_327 tr, int x, int y, int w, int h, String name, String icon, String description, int lvl, int xp, int max, int color, boolean hovered) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 12, hovered ? 822083583 : 553648127);
        ctx.method_25294(x, y + 10, x + 3, y + h - 10, color);
        
        if (hovered) {
            ModernRenderer.drawCircle(ctx, x + w - 15, y + h/2, 8, 822083583);
            ctx.method_25300(tr, "👁", x + w - 15, y + h/2 - 5, -1);
        }

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 25, y + h/2, 0.0F);
        ctx.method_51448().method_22905(1.5f, 1.5f, 1.0f);
        ctx.method_25300(tr, icon, 0, -4, -1);
        ctx.method_51448().method_22909();

        ctx.method_51433(tr, "§l" + name, x + 60, y + 6, -1, true);
        if (description != null && !description.isBlank()) {
            ctx.method_51433(tr, "§8" + tr.method_27523(description, Math.max(40, w - 145)), x + 135, y + 6, -7364170, false);
        }
        
        // Display Next Goal / Reward
        // We map names to domains used in TitleTiers
        String domain = name.toLowerCase().replace(" ", "_")
            .replace("the_farmer", "farmer").replace("le_farmer", "farmer")
            .replace("fermier", "farmer").replace("pro_trainer", "dresseur_pro").replace("explorer", "explorateur")
            .replace("collectionneur", "collector");
        if (domain.equals("shiny")) domain = "safari_hunter"; // Fallback
        if (domain.equals("dresseur_pro")) domain = "dresseur_pro";

        // The domain key is rebuilt from the displayed name: "PRO TRAINER" becomes "pro_trainer"
        // and then "dresseur_pro", "FERMIER" becomes "farmer", and "SAFARI HUNTER" becomes
        // "safari_hunter". A negative result from getNextTitleLevel is treated as no further
        // title.
        int nextLevel = TitleTiers.getNextTitleLevel(domain, lvl);
        
        // Default text for when neither a reward nor a title lies ahead.
        String nextGoalText = (isEnglish() ? "§7Next tier: Lv." : "§7Prochain palier : Nv.") + (lvl + 1);
        int goalLvl = -1;
        String goalName = "";

        // Reward Level vs Title Level
        int nextRewardLevel = -1;
        // Scans upward from the next level to 100 and keeps the first level that has a reward.
        // getReward compares types without case, so the uppercasing does not change which rewards
        // match.
        for (int i = lvl + 1; i <= 100; i++) {
            if (getReward(domain.toUpperCase(), i) != null) {
                nextRewardLevel = i;
                break;
            }
        }
        
        // Example: at level 4, with a reward at 5 and a title at 10, the goal is tier 5 and its
        // reward name. With the reward at 12 instead, the title at 10 wins.
        if (nextRewardLevel > 0 && (nextLevel == -1 || nextRewardLevel <= nextLevel)) {
            goalLvl = nextRewardLevel;
            BackendSync.BattlePassReward r = getReward(domain.toUpperCase(), goalLvl);
            goalName = r != null ? r.name : (isEnglish() ? "Reward" : "Récompense");
        } else if (nextLevel > 0) {
            goalLvl = nextLevel;
            goalName = "👑 " + TitleTiers.getTitleAt(domain, goalLvl);
        }
        
        if (goalLvl > 0) {
            nextGoalText = (isEnglish() ? "§7Tier " : "§7Palier ") + goalLvl + " : §b" + goalName;
        }
        
        ctx.method_51433(tr, nextGoalText, x + 60, y + 17, -7035976, false);
        
        // Same modulo progress as renderMiniExp; callers pass a positive max.
        float p = (float)(xp % max) / max;
        ModernRenderer.drawProgressBar(ctx, x + 60, y + 30, w - 80, 5, p, color, 369098751);
        ctx.method_51433(tr, "LEVEL " + lvl, x + w - 55, y + 6, color, true);
        ctx.method_51433(tr, xp + " / " + max + " XP", x + 60, y + 38, -10193781, false);
    }

    /**
     * Detail page for the expertise in selectedExpertise: back link, title, description and
     * current level, then one 40 px row, 50 px apart, for each level from 1 to 100 that has a
     * reward or a title. The header is 65 px tall, and the EXPERTISES claim hit boxes in
     * handleMouseClick start from that height.
     */
    private void renderExpertiseDetail(net.minecraft.class_332 ctx, net.minecraft.class_327 tr, int x, int y, int w, int h, double mx, double my) {
        PhoneState state = PhoneDataManager.getState();
        String[] names = isEnglish() ? new String[]{"SAFARI HUNTER", "FARMER", "COLLECTOR", "PRO TRAINER", "EXPLORER", "CHALLENGER"} : new String[]{"SAFARI HUNTER", "FERMIER", "COLLECTIONNEUR", "DRESSEUR PRO", "EXPLORATEUR", "CHALLENGER"};
        
        int[] lvls = new int[6];
        // Missing expertise entries count as level 1.
        for (int i=0; i<6; i++) lvls[i] = i < state.expertises.size() ? state.expertises.get(i).level : 1;

        int[] colors = {-278748, -680437, -7643914, -16337196, -15681151, -1096636};
        
        int curY = y - (int)scrollOffset;

        ctx.method_51433(tr, isEnglish() ? "§7← BACK" : "§7← RETOUR", x, curY, -7035976, false);
        curY += 15;

        // names, colours and DOMAINS are all indexed by selectedExpertise, so it must be 0 to 5
        // here.
        ctx.method_51433(tr, (isEnglish() ? "§lDETAILS: " : "§lDÉTAILS : ") + names[selectedExpertise], x, curY, -1, true);
        curY += 15;

        // Domain description
        String desc = masteryDomainDescription(DOMAINS[selectedExpertise]);
        // The description width never drops below 80 px.
        ctx.method_51433(tr, "§7" + tr.method_27523(desc, Math.max(80, w - 20)), x, curY, -7035976, false);
        curY += 12;

        ctx.method_51433(tr, (isEnglish() ? "CURRENT LEVEL: §l" : "NIVEAU ACTUEL : §l") + lvls[selectedExpertise], x, curY, colors[selectedExpertise], true);
        curY += 23;

        String domain = DOMAINS[selectedExpertise];
        for (int i = 1; i <= 100; i++) {
            BackendSync.BattlePassReward r = getReward(domain.toUpperCase(), i);
            String title = TitleTiers.getTitleAt(domain, i);
            // Levels with neither a reward nor a title produce no row and no gap.
            if (r == null && title == null) continue;

            // A tier counts as unlocked once the expertise level reaches it.
            boolean unlocked = lvls[selectedExpertise] >= i;
            boolean claimed = false;
            if (state.bpClaims != null) {
                for (BackendSync.BPClaim c : state.bpClaims) {
                    // Claims match on level and on bp_type without case, since the stored type may
                    // be uppercase while DOMAINS is lowercase.
                    if (c.level == i && c.bp_type.equalsIgnoreCase(domain)) { claimed = true; break; }
                }
            }

            // The background colour marks the row as claimed, unlocked or locked.
            ModernRenderer.drawGlassRect(ctx, x, curY, w, 40, 10, 
                claimed ? 536936192 : (unlocked ? 805371648 : 369098751));
            
            ctx.method_51433(tr, (isEnglish() ? "LEVEL TIER " : "PALIER NIVEAU ") + i, x + 15, curY + 10, unlocked ? -680437 : -1, false);
            String content = "";
            if (r != null) content = "§7" + r.name + (r.quantity > 1 ? " (x" + r.quantity + ")" : "");
            if (title != null) {
                if (!content.isEmpty()) content += " §8| ";
                content += (isEnglish() ? "§6👑 TITLE: " : "§6👑 TITRE : ") + title;
            }
            ctx.method_51433(tr, content, x + 15, curY + 22, -7035976, false);
            
            // Title-only tiers have nothing to claim, so they show a status word instead of a
            // button.
            if (title != null && r == null) {
                if(unlocked) ctx.method_51433(tr, isEnglish() ? "§aUNLOCKED" : "§aDÉBLOQUÉ", x + w - 80, curY + 15, -11141291, false);
                else ctx.method_51433(tr, isEnglish() ? "§cUPCOMING" : "§cÀ VENIR", x + w - 80, curY + 15, -43691, false);
            } else {
                if (claimed) {
                    ctx.method_51433(tr, isEnglish() ? "§aCLAIMED" : "§aRÉCUPÉRÉ", x + w - 80, curY + 15, -11141291, false);
                } else if (!unlocked) {
                    ctx.method_51433(tr, isEnglish() ? "§cLOCKED" : "§cVERROUILLÉ", x + w - 80, curY + 15, -43691, false);
                } else {
                    // The CLAIM button box, 60 by 20 px and ending 10 px from the right, is the
                    // zone the claim handlers test.
                    boolean btnHov = mx >= x + w - 70 && mx <= x + w - 10 && my >= curY + 10 && my <= curY + 30;
                    ModernRenderer.drawGlassRect(ctx, x + w - 70, curY + 10, 60, 20, 10, btnHov ? -680437 : -2134016206);
                    ctx.method_25300(tr, "CLAIM", x + w - 40, curY + 16, -1);
                }
            }
            
            // Each row takes 40 px plus a 10 px gap.
            curY += 50;
        }
        maxScrollOffset = Math.max(0, (curY + scrollOffset) - (y + h));
    }

    /**
     * Quest page. Sections come in a fixed order: story and secondary only when non-empty; then
     * daily, weekly and monthly, whose headers are drawn even when empty; then history when
     * non-empty. Both click walkers retrace this order with the same 35, 20, 10 and card-height
     * steps, so any change to spacing or order here has to be made there too.
     */
    private void renderQuests(net.minecraft.class_332 ctx, net.minecraft.class_327 tr, int x, int y, int w, int h, double mx, double my) {
        int curY = y + 10 - (int) scrollOffset;
        ctx.method_51433(tr, "§lCENTRE DES MISSIONS", x, curY, -1, true);
        ctx.method_51433(tr, "§7Accomplissez vos objectifs pour gagner des points de ligue", x, curY + 12, -10193781, false);
        
        boolean autoTrack = QuestManager.isAutoTrackEnabled();
        int autoBtnX = x + w - 100;
        int autoBtnY = curY;
        // Auto-track toggle: 100 by 18 px at the top right of the header, the same box both click
        // handlers test.
        boolean autoBtnHov = mx >= autoBtnX && mx <= autoBtnX + 100 && my >= autoBtnY && my <= autoBtnY + 18;
        ModernRenderer.drawGlassRect(ctx, autoBtnX, autoBtnY, 100, 18, 9, autoTrack ? 1610678016 : (autoBtnHov ? 822083583 : 369098751));
        ctx.method_25300(tr, autoTrack ? "§aAUTO-SUIVI ON" : "§7AUTO-SUIVI OFF", autoBtnX + 50, autoBtnY + 5, -1);
        
        curY += 35;
        
        List<QuestManager.Quest> mainQuests = progressionStore.quests(OnyxProgressionStore.QuestSection.STORY);
        if (!mainQuests.isEmpty()) {
            ctx.method_51433(tr, "§lQUÊTES PRINCIPALES", x, curY, -7643914, true);
            curY += 20;
            for (QuestManager.Quest q : mainQuests) {
                boolean isExpanded = q.id.equals(selectedQuestId);
                int rectHeight = getQuestRectHeight(q, isExpanded, tr, w);
                renderQuestRow(ctx, tr, x, curY, w, q, mx, my, true, -7643914, isExpanded, rectHeight);
                // A collapsed card takes 38 px plus a 7 px gap, hence 45. An expanded card takes
                // its computed height plus the same gap.
                curY += (isExpanded ? rectHeight + 7 : 45);
            }
            // 10 px of space between sections.
            curY += 10;
        }

        List<QuestManager.Quest> secQuests = progressionStore.quests(OnyxProgressionStore.QuestSection.SECONDARY);
        if (!secQuests.isEmpty()) {
            ctx.method_51433(tr, "§lQUÊTES SECONDAIRES", x, curY, -14494738, true);
            curY += 20;
            for (QuestManager.Quest q : secQuests) {
                boolean isExpanded = q.id.equals(selectedQuestId);
                int rectHeight = getQuestRectHeight(q, isExpanded, tr, w);
                renderQuestRow(ctx, tr, x, curY, w, q, mx, my, false, -14494738, isExpanded, rectHeight);
                curY += (isExpanded ? rectHeight + 7 : 45);
            }
            curY += 10;
        }

        // The daily, weekly and monthly headers are drawn even without quests, and the click
        // walkers add their 20 px unconditionally to match.
        ctx.method_51433(tr, "§lMISSIONS QUOTIDIENNES", x, curY, -11549705, true);
        curY += 20;
        for (QuestManager.Quest q : progressionStore.quests(OnyxProgressionStore.QuestSection.DAILY)) {
            boolean isExpanded = q.id.equals(selectedQuestId);
            int rectHeight = getQuestRectHeight(q, isExpanded, tr, w);
            renderQuestRow(ctx, tr, x, curY, w, q, mx, my, false, -11549705, isExpanded, rectHeight);
            curY += (isExpanded ? rectHeight + 7 : 45);
        }

        curY += 10;
        ctx.method_51433(tr, "§lQUÊTES HEBDOMADAIRES", x, curY, -14059009, true);
        curY += 20;
        List<QuestManager.Quest> weeklyQuests = progressionStore.quests(OnyxProgressionStore.QuestSection.WEEKLY);
        for (QuestManager.Quest q : weeklyQuests) {
            boolean isExpanded = q.id.equals(selectedQuestId);
            int rectHeight = getQuestRectHeight(q, isExpanded, tr, w);
            renderQuestRow(ctx, tr, x, curY, w, q, mx, my, false, -14059009, isExpanded, rectHeight);
            curY += (isExpanded ? rectHeight + 7 : 45);
        }

        curY += 10;
        ctx.method_51433(tr, "§lQUÊTES MENSUELLES", x, curY, -12627531, true);
        curY += 20;
        List<QuestManager.Quest> monthlyQuests = progressionStore.quests(OnyxProgressionStore.QuestSection.MONTHLY);
        for (QuestManager.Quest q : monthlyQuests) {
            boolean isExpanded = q.id.equals(selectedQuestId);
            int rectHeight = getQuestRectHeight(q, isExpanded, tr, w);
            renderQuestRow(ctx, tr, x, curY, w, q, mx, my, false, -12627531, isExpanded, rectHeight);
            curY += (isExpanded ? rectHeight + 7 : 45);
        }

        // History rows are drawn with a grey theme after a divider.
        List<QuestManager.Quest> histQuests = progressionStore.quests(OnyxProgressionStore.QuestSection.HISTORY);
        if (!histQuests.isEmpty()) {
            curY += 10;
            ctx.method_25294(x, curY, x + w, curY + 1, 369098751);
            curY += 10;
            ctx.method_51433(tr, isEnglish() ? "§lQUEST HISTORY" : "§lHISTORIQUE DES QUÊTES", x, curY, -7035976, true);
            curY += 20;
            for (QuestManager.Quest q : histQuests) {
                boolean isExpanded = q.id.equals(selectedQuestId);
                int rectHeight = getQuestRectHeight(q, isExpanded, tr, w);
                renderQuestRow(ctx, tr, x, curY, w, q, mx, my, false, -9735552, isExpanded, rectHeight);
                curY += (isExpanded ? rectHeight + 7 : 45);
            }
        }
        
        maxScrollOffset = Math.max(0, (curY + scrollOffset) - (y + h));
    }


    
    /**
     * Draws one quest card, recomputing its height from getQuestRectHeight. The header line, claim
     * button, progress text and 4 px bar fit in the top 38 px. The expanded part follows in the
     * same order getQuestRectHeight counts.
     */
    private void renderQuestRow(net.minecraft.class_332 ctx, net.minecraft.class_327 tr, int x, int y, int w, QuestManager.Quest quest, double mx, double my, boolean isMain, int themeColor, boolean isExpanded, int expHeight) {
        int color = themeColor;
        boolean isCompleted = quest.isCompleted();
        int rh = getQuestRectHeight(quest, isExpanded, tr, w);
        
        // Same zone processQuestClick treats as the claim button. It is tested for every quest so
        // the card's hover turns off over it.
        boolean isBtnHovered = mx >= x + w - 100 && mx <= x + w - 10 && my >= y + 5 && my <= y + 25;
        boolean isHovered = !isBtnHovered && mx >= x && mx <= x + w && my >= y && my <= y + rh;
        // Colour priority: claimed, then completed, then hovered, otherwise the plain colour.
        int cardBg = quest.claimed ? 318767103 : (isCompleted ? 620822272 : (isHovered ? 553648127 : 318767103));
        
        ModernRenderer.drawGlassRect(ctx, x, y, w, rh, 10, cardBg);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, rh, 10, 0, 369098751, 1);
        
        boolean isEN = isEnglish();
        int displayColor = quest.claimed ? -9735552 : (isCompleted ? -11141291 : color);
        String icon = quest.claimed ? (isEN ? "[CLAIMED] " : "[RÉCLAMÉE] ") : (isCompleted ? "§a§l✓ " : "§f§l");
        // Unfinished main quests get a star in front of their status marker.
        if (isMain && !isCompleted && !quest.claimed) icon = "★ " + icon;
        
        String displayName = (isEN && quest.nameEn != null && !quest.nameEn.isEmpty()) ? quest.nameEn : quest.name;
        String formattedTitle = displayName.toUpperCase();
        
        // Timed quests get the remaining time in front and the type after the name; a daily quest
        // in English reads "<time left> | NAME - DAILY".
        if ("daily".equalsIgnoreCase(quest.questType) || "weekly".equalsIgnoreCase(quest.questType) || "monthly".equalsIgnoreCase(quest.questType)) {
            String typeStr = "";
            if ("daily".equalsIgnoreCase(quest.questType)) typeStr = isEN ? "DAILY" : "JOURNALIÈRE";
            else if ("weekly".equalsIgnoreCase(quest.questType)) typeStr = isEN ? "WEEKLY" : "HEBDOMADAIRE";
            else if ("monthly".equalsIgnoreCase(quest.questType)) typeStr = isEN ? "MONTHLY" : "MENSUELLE";
            
            String timeLeft = QuestManager.getRemainingTimeStr(quest.questType, !isEN);
            formattedTitle = timeLeft + " | " + displayName.toUpperCase() + " - " + typeStr;
        }

        // The title width leaves room for the right-hand parts. For w = 300 it is 230 px normally,
        // 140 px when a completed quest shows the RÉCUPÉRER button, and 205 px for a claimed,
        // completed one.
        int availableTitleWidth = w - 70;
        if (isCompleted) availableTitleWidth -= quest.claimed ? 25 : 90;
        
        // The title is passed with that width to QuestManager.getMarqueeText, which supplies the
        // text actually drawn.
        String finalTitle = net.velneza.client.phone.QuestManager.getMarqueeText(formattedTitle, availableTitleWidth, tr);
        
        ctx.method_51433(tr, icon + finalTitle, x + 15, y + 8, displayColor, true);

        if (quest.claimed) {
            ctx.method_51433(tr, isEN ? "§7CLAIMED" : "§7RÉCLAMÉE", x + w - 75, y + 8, -9735552, false);
        } else if (isCompleted) {
            int btnColor = isBtnHovered ? -16733696 : -16742400;
            ModernRenderer.drawRoundedRect(ctx, x + w - 90, y + 5, 80, 16, 8, btnColor);
            ctx.method_25300(tr, "RÉCUPÉRER", x + w - 50, y + 9, -1);
            // When the claim button is shown, the progress counter moves 90 px further left so it
            // stays clear of the button.
            ctx.method_51433(tr, "§7" + quest.progress + " / " + quest.goal, x + w - 140, y + 9, -7035976, false);
        } else {
            ctx.method_51433(tr, "§7" + quest.progress + " / " + quest.goal, x + w - 50, y + 8, -7035976, false);
        }
        
        float percent = quest.getPercent();
        int barColor = quest.claimed ? -11840157 : (isCompleted ? -16711936 : color);
        ModernRenderer.drawProgressBar(ctx, x + 15, y + 27, w - 30, 4, percent, barColor, 285212671);
        
        if (isExpanded) {
            // Expanded content starts 45 px down, the base height getQuestRectHeight starts from.
            int infoY = y + 45;

            String desc = isEN && quest.descriptionEn != null && !quest.descriptionEn.isEmpty() ? quest.descriptionEn : quest.description;
            if (desc != null && !desc.isEmpty()) {
                // Literal backslash-n sequences become real breaks, as in getQuestRectHeight.
                desc = desc.replace("\\n", "\n");
                String[] lines = desc.split("\n");
                for (String line : lines) {
                    java.util.List<net.minecraft.class_5481> wrapped = tr.method_1728(net.minecraft.class_2561.method_43470(line), w - 30);
                    for (net.minecraft.class_5481 l : wrapped) {
                        ctx.method_51430(tr, l, x + 15, infoY, -5592406, false);
                        infoY += 12;
                    }
                }
            } else {
                // An empty description keeps its 12 px, matching the height calculation.
                infoY += 12;
            }
            String rewardLine = net.velneza.client.phone.QuestManager.rewardDisplay(quest, isEN);
            ctx.method_51433(tr, tr.method_27523(rewardLine, w - 30), x + 15, infoY, -1, false);
            // 16 px advance after the reward line, the amount getQuestRectHeight adds for that
            // line.
            infoY += 16;

            String huntHint = QuestManager.safariHuntProgressHint(quest, isEN);
            if (!huntHint.isBlank()) {
                ctx.method_51433(tr, tr.method_27523("§7" + huntHint, w - 30), x + 15, infoY, -7035976, false);
                infoY += 12;
            }
            
            // Current objective (step)
            net.velneza.client.phone.QuestManager.Step step = quest.getCurrentStep();
            // The step block is drawn only when the quest has a current step.
            if (step != null) {
                // Separator
                ctx.method_25294(x + 15, infoY, x + w - 15, infoY + 1, 369098751);
                infoY += 5;
                
                ctx.method_51433(tr, "§6§lOBJECTIF ACTUEL", x + 15, infoY, -1, true);
                infoY += 12;
                
                // Step Title
                ctx.method_51433(tr, "§f§n" + step.name, x + 15, infoY, -1, false);
                infoY += 12;
                
                // Step description processing
                if (step.description != null) {
                    // Step text wraps at w - 40 with 10 px lines, the values getQuestRectHeight
                    // uses.
                    String sDesc = step.description.replace("\\n", "\n");
                    String[] sLines = sDesc.split("\n");
                    for (String line : sLines) {
                        java.util.List<net.minecraft.class_5481> wrapped = tr.method_1728(net.minecraft.class_2561.method_43470(line), w - 40);
                        for (net.minecraft.class_5481 l : wrapped) {
                            ctx.method_51430(tr, l, x + 15, infoY, -6184534, false);
                            infoY += 10;
                        }
                    }
                }
                
                infoY += 5;
            }
            
            // Claimed quests show no track button; processQuestClick checks the same condition.
            if (!quest.claimed) {
                net.velneza.client.phone.QuestManager.Quest tracked = net.velneza.client.phone.QuestManager.getTrackedQuest();
                boolean isTracked = tracked != null && tracked.id.equals(quest.id);
                
                // The button is anchored to the card bottom, so its position does not depend on
                // how tall the text above turned out.
                boolean isTrackHov = mx >= x + w - 100 && mx <= x + w - 10 && my >= y + rh - 25 && my <= y + rh - 5;
                int trackColor = isTracked ? -16733441 : (isTrackHov ? 1627389951 : 553648127);
                
                ModernRenderer.drawGlassRect(ctx, x + w - 100, y + rh - 25, 90, 20, 10, trackColor);
                ctx.method_25300(tr, isTracked ? "SUIVI" : "SUIVRE", x + w - 55, y + rh - 19, -1);
            }
        }
    }

    /**
     * Dispatches on currentLeagueView; each sub-page sets maxScrollOffset itself.
     */
    private void renderLeague(net.minecraft.class_332 ctx, net.minecraft.class_327 tr, int x, int y, int w, int h, double mx, double my) {
        switch(currentLeagueView) {
            case MAIN: renderLeagueMain(ctx, tr, x, y, w, h, mx, my); break;
            case INFOS: renderLeagueInfos(ctx, tr, x, y, w, h, mx, my); break;
            case HISTORY: renderLeagueHistory(ctx, tr, x, y, w, h, mx, my); break;
            case ARENAS: renderLeagueArenas(ctx, tr, x, y, w, h, mx, my); break;
            case DETAIL: renderArenaDetail(ctx, tr, x, y, w, h, mx, my); break;
        }
    }

    /**
     * League menu: three 100 by 120 cards with 15 px gaps, centred on the content width. totalW is
     * 330, so for w = 400 the first card starts at x + 35.
     */
    private void renderLeagueMain(net.minecraft.class_332 ctx, net.minecraft.class_327 tr, int x, int y, int w, int h, double mx, double my) {
        int curY = y + 10 - (int)scrollOffset;
        ctx.method_51433(tr, "§lONYX LEAGUE / LEAGUE-WAY", x, curY, -1, true);
        ctx.method_51433(tr, "§7Sélectionnez une catégorie pour continuer", x, curY + 12, -7035976, false);
        curY += 40;

        int cardW = 100;
        int cardH = 120;
        int spacing = 15;
        int totalW = cardW * 3 + spacing * 2;
        int startX = x + (w - totalW) / 2;

        String[] cats = {"INFOS", "HISTOIRE", "ARÈNES"};
        String[] icons = {"ℹ", "📖", "🏆"};
        int[] colors = {-16337196, -680437, -7643914};

        for (int i = 0; i < 3; i++) {
            int cx = startX + i * (cardW + spacing);
            int cy = curY;
            boolean hov = mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH;
            
            ModernRenderer.drawGlassRect(ctx, cx, cy, cardW, cardH, 16, hov ? 905969663 : 553648127);
            // Coloured strip near each card's bottom edge.
            ctx.method_25294(cx + 10, cy + cardH - 5, cx + cardW - 10, cy + cardH - 2, colors[i]);
            
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(cx + cardW / 2, cy + 45, 0.0f);
            ctx.method_51448().method_22905(3.0f, 3.0f, 1.0f);
            ctx.method_25300(tr, icons[i], 0, 0, -1);
            ctx.method_51448().method_22909();
            
            ctx.method_25300(tr, "§l" + cats[i], cx + cardW / 2, cy + 90, -1);
        }
        // Only the card row counts toward scrolling.
        maxScrollOffset = Math.max(0, (curY + cardH + scrollOffset) - (y + h));
    }

    /**
     * Static league description wrapped to w - 20 px at 12 px per line.
     */
    private void renderLeagueInfos(net.minecraft.class_332 ctx, net.minecraft.class_327 tr, int x, int y, int w, int h, double mx, double my) {
        int curY = y + 10 - (int)scrollOffset;
        // Hover zone of the back label, 50 by 12 px.
        boolean hovBack = mx >= x && mx <= x + 50 && my >= curY && my <= curY + 12;
        ctx.method_51433(tr, (hovBack ? "§f" : "§7") + "← RETOUR", x, curY, -7035976, false);
        ctx.method_51433(tr, "§lINFORMATIONS SUR LA LIGUE", x + 65, curY, -1, true);
        curY += 45;

        String bio = "La Ligue Onyx est l'ultime défi pour tout dresseur de League-Way. Elle se compose de 8 arènes thématiques réparties à travers la région. Chaque victoire vous octroie un badge unique, preuve de votre force. Obtenir les 8 badges est la seule condition pour défier le Conseil des Quatre.";
        
        int maxWidth = w - 20;
        net.minecraft.class_2561 bioText = net.minecraft.class_2561.method_30163(bio != null ? bio : "");
        List<net.minecraft.class_5481> wrapped = tr.method_1728(bioText, maxWidth);
        for (net.minecraft.class_5481 line : wrapped) {
            ctx.method_51430(tr, line, x + 10, curY, -1, false);
            curY += 12;
        }
        maxScrollOffset = Math.max(0, (curY + scrollOffset) - (y + h));
    }

    /**
     * Static history text laid out the same way as renderLeagueInfos.
     */
    private void renderLeagueHistory(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        int scrollY = y + 10 - (int) scrollOffset;
        // Back Button
        boolean hovBack = mx >= x && mx <= x + 50 && my >= scrollY && my <= scrollY + 12;
        ctx.method_51433(tr, (hovBack ? "\u00A7f" : "\u00A77") + "\u2190 RETOUR", x,
                scrollY, 0xFF94A3B8, false);
        ctx.method_51433(tr, "\u00A7lHISTOIRE DE LEAGUE-WAY", x + 65,
                scrollY, 0xFFFFFFFF, true);

        scrollY += 45;
        String history = "Fondée il y a des siècles par le Grand Maître Onyx, League-Way était à l'origine un refuge pour les Pokémon rares. Avec le temps, ce sanctuaire s'est transformé en un empire de compétition. Aujourd'hui, l'histoire se écrit chaque jour à travers vos combats.";
        int maxW = w - 20;
        for (class_5481 line : tr.method_1728(class_2561.method_30163(history), maxW)) {
            ctx.method_51430(tr, line, x + 10, scrollY, 0xFFFFFFFF, false);
            scrollY += 12;
        }
        this.maxScrollOffset = Math.max(0, scrollY + scrollOffset - (y + h));
    }

    /**
     * Arena page: eight badges in a four-by-two grid, then a list of won arenas. Badge size is (w
     * - 60) / 4, with 20 px between columns and bSize + 45 between rows. For w = 400 a badge is 85
     * px and the second row starts 130 px below the first.
     */
    private void renderLeagueArenas(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        PhoneState state = PhoneDataManager.getState();
        int scrollY = y + 10 - (int) scrollOffset;

        // Back Button
        boolean hovBack = mx >= x && mx <= x + 50 && my >= scrollY && my <= scrollY + 12;
        ctx.method_51433(tr, (hovBack ? "\u00A7f" : "\u00A77") + "\u2190 RETOUR", x,
                scrollY, 0xFF94A3B8, false);
        ctx.method_51433(tr, "\u00A7lSÉRIE MONDIALE ONYX", x + 65,
                scrollY, 0xFFFFFFFF, true);

        scrollY += 40;

        // 8 badges in a 4x2 grid
        int bSize = (w - 60) / 4;
        String[] icons = { "🪨", "⛰", "🌿", "🪽", "🔘", "🪲", "☠", "🐉" };
        String[] badgeNames = { "Mineral", "Ground", "Verdant", "Heights", "Classic", "Hive", "Miasma", "Dragon" };

        boolean[] earned = new boolean[8];
        for (int i = 0; i < 8; i++) {
            // A badge counts as earned only when the badges array has an entry at i equal to 1. A
            // null or short array leaves the rest false.
            earned[i] = state.badges != null && state.badges.length > i && state.badges[i] == 1;
        }

        int lastBy = scrollY;
        for (int i = 0; i < 8; i++) {
            int r = i / 4;
            int c = i % 4;
            int bx = x + c * (bSize + 20);
            int by = scrollY + r * (bSize + 45);
            // Bottom of the latest badge including its two caption lines, used to place the list
            // below the grid.
            lastBy = by + bSize + 40;

            // Find Arena data
            BackendSync.OfficialArenaInfo arena = null;
            if (state.officialArenas != null) {
                for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                    // Official arenas are matched by badge_value, which is 1-based, to the 0-based
                    // grid index.
                    if (oa.badge_value == i + 1) {
                        arena = oa;
                        break;
                    }
                }
            }

            // A non-null pokemon_type on the matched arena overrides the built-in icon and name
            // for that slot.
            String badgeIcon = arena != null && arena.pokemon_type != null
                    ? OnyxApp.getBadgeIcon(arena.pokemon_type)
                    : icons[i];
            String badgeTypeName = arena != null && arena.pokemon_type != null
                    ? OnyxApp.getTypeName(arena.pokemon_type, false)
                    : badgeNames[i];

            boolean hov = mx >= bx && mx <= bx + bSize && my >= by && my <= by + bSize;

            // Glassmorphism Badge Button
            ModernRenderer.drawGlassRect(ctx, bx, by, bSize, bSize, 16,
                    earned[i] ? 0x40FFA700 : (hov ? 0x25FFFFFF : 0x15FFFFFF));
            if (earned[i]) {
                // Animated Gold Glow
                float pulse = (float) Math.sin(this.animationTimer * 4.0f) * 5.0f + 5.0f;
                // The pulse runs from 0 to 10 px and shrinks the glow radius by that amount.
                ModernRenderer.drawCircle(ctx, bx + bSize / 2, by + bSize / 2, (int) (bSize / 2 - pulse), 0x10FFA700);
            }

            // Live indicator dot
            if (arena != null) {
                // Status dot: green for "online", blue for "available", grey for anything else.
                int dotColor = 0xFF94A3B8; // Offline Gray
                if ("online".equals(arena.status))
                    dotColor = 0xFF2ECC71; // Green
                else if ("available".equals(arena.status))
                    dotColor = 0xFF0A84FF; // Blue
                ModernRenderer.drawCircle(ctx, bx + 12, by + 12, 4, dotColor);
            }

            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(bx + bSize / 2, by + bSize / 2 - 5, 0);
            ctx.method_51448().method_22905(2.5f, 2.5f, 1.0f);
            ctx.method_25300(tr, badgeIcon, 0, 0, earned[i] ? 0xFFFFFFFF : 0x40FFFFFF);
            ctx.method_51448().method_22909();

            // When an arena is found, its display_name is uppercased, so that field is expected to
            // be present.
            String name = arena != null ? arena.display_name.toUpperCase() : badgeNames[i].toUpperCase();
            ctx.method_25300(tr, "§l" + name, bx + bSize / 2, by + bSize + 5,
                    earned[i] ? 0xFFFFA700 : 0xFF64748B); // Gold vs Muted Gray

            if (earned[i]) {
                ctx.method_25300(tr, "§a✓ ACQUIS (" + badgeTypeName + ")", bx + bSize / 2, by + bSize + 16, 0xFF55FF55);
            } else if (arena != null && arena.master_name != null && !arena.master_name.isEmpty()) {
                ctx.method_25300(tr, "§e" + arena.master_name + " §7(" + badgeTypeName + ")",
                        bx + bSize / 2, by + bSize + 16, 0xFFFFFFFF);
            }
        }

        // --- OBTAINED BADGES SECTION ---
        scrollY = lastBy + 10;
        ctx.method_51433(tr, "§lHISTORIQUE DES BADGES ACQUIS", x, scrollY, 0xFFFFFFFF, true);
        scrollY += 18;

        if (state.wonArenas != null && !state.wonArenas.isEmpty()) {
            int itemsPerRow = 2;
            // Won arenas are laid out two per row in 45 px cards with 10 px gaps.
            int cardW = (w - 20) / itemsPerRow;
            int cardH = 45;

            for (int i = 0; i < state.wonArenas.size(); i++) {
                BackendSync.WonArenaInfo wa = state.wonArenas.get(i);
                int r = i / itemsPerRow;
                int c = i % itemsPerRow;
                int bx = x + c * (cardW + 10);
                int by = scrollY + r * (cardH + 10);

                boolean isActiveOfficial = false;
                if (state.officialArenas != null) {
                    for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                        // An arena counts as active when its arena_id appears among the current
                        // official arenas.
                        if (oa.arena_id.equals(wa.arena_id)) {
                            isActiveOfficial = true;
                            break;
                        }
                    }
                }

                ModernRenderer.drawGlassRect(ctx, bx, by, cardW, cardH, 8, 0x15FFFFFF);

                // Left stripe: gold for an active official arena, blue for a former official one,
                // none otherwise.
                if (isActiveOfficial) {
                    ctx.method_25294(bx, by, bx + 3, by + cardH, 0xFFFFA700);
                } else if ("OFFICIAL".equalsIgnoreCase(wa.type)) {
                    ctx.method_25294(bx, by, bx + 3, by + cardH, 0xFF0A84FF);
                }

                String emoji = "🏆";
                if (wa.badge_name != null) {
                    // Keywords are tried in order and the first match wins. For example, a badge
                    // named "Badge Roche" gets the rock icon, and a name that matches nothing
                    // keeps the trophy.
                    String bn = wa.badge_name.toLowerCase();
                    if (bn.contains("roche") || bn.contains("mineral"))
                        emoji = "🪨";
                    else if (bn.contains("sol") || bn.contains("ground"))
                        emoji = "⛰";
                    else if (bn.contains("plante") || bn.contains("verdant"))
                        emoji = "🌿";
                    else if (bn.contains("vol") || bn.contains("height"))
                        emoji = "🪽";
                    else if (bn.contains("normal") || bn.contains("classic"))
                        emoji = "🔘";
                    else if (bn.contains("insecte") || bn.contains("hive"))
                        emoji = "🪲";
                    else if (bn.contains("poison") || bn.contains("miasma"))
                        emoji = "☠";
                    else if (bn.contains("dragon"))
                        emoji = "🐉";
                }

                ctx.method_51433(tr, emoji, bx + 10, by + 18, 0xFFFFFFFF, false);
                ctx.method_51433(tr, wa.display_name, bx + 28, by + 8, 0xFFFFFFFF, false);
                String label = "§7Champion : " + wa.master_name;
                // Official arenas that are no longer active are marked as former; active ones are
                // marked as active.
                if ("OFFICIAL".equalsIgnoreCase(wa.type) && !isActiveOfficial) {
                    label += " §b(Ancien)";
                } else if (isActiveOfficial) {
                    label += " §6(Actif)";
                }
                ctx.method_51433(tr, label, bx + 28, by + 23, 0xFF94A3B8, false);

                // After the last card, the cursor moves below it for the scroll limit.
                if (i == state.wonArenas.size() - 1)
                    scrollY = by + cardH + 15;
            }
        } else {
            // Placeholder shown when no arena has been won.
            ctx.method_51433(tr, "§oAucun badge supplémentaire acquis.", x + 10, scrollY, 0xFF94A3B8, false);
            scrollY += 15;
        }

        this.maxScrollOffset = Math.max(0, scrollY + scrollOffset - (y + h));
    }

    /**
     * Shows the badge at selectedBadge, which must be 0 to 7 because it indexes the fallback
     * arrays. Built-in values are used when no official arena has that badge value.
     */
    private void renderArenaDetail(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        PhoneState state = PhoneDataManager.getState();
        int scrollY = y + 10 - (int) scrollOffset;

        // Back Button
        boolean hovBack = mx >= x && mx <= x + 50 && my >= scrollY && my <= scrollY + 12;
        ctx.method_51433(tr, (hovBack ? "\u00A7f" : "\u00A77") + "← RETOUR", x, scrollY, 0xFF94A3B8, false);

        String[] icons = { "🪨", "⛰", "🌿", "🪽", "🔘", "🪲", "☠", "🐉" };
        String[] badgeNames = { "Mineral", "Ground", "Verdant", "Heights", "Classic", "Hive", "Miasma", "Dragon" };

        // Find matching data
        BackendSync.OfficialArenaInfo arena = null;
        if (state.officialArenas != null) {
            for (BackendSync.OfficialArenaInfo oa : state.officialArenas) {
                if (oa.badge_value == selectedBadge + 1) {
                    arena = oa;
                    break;
                }
            }
        }

        String badgeIcon = arena != null && arena.pokemon_type != null
                ? OnyxApp.getBadgeIcon(arena.pokemon_type)
                : icons[selectedBadge];
        String typeName = arena != null && arena.pokemon_type != null
                ? OnyxApp.getTypeName(arena.pokemon_type, false)
                : badgeNames[selectedBadge];
        String name = arena != null ? arena.display_name.toUpperCase() : badgeNames[selectedBadge].toUpperCase();
        // An empty or missing master name shows "Inconnu".
        String champion = arena != null && arena.master_name != null && !arena.master_name.isEmpty()
                ? arena.master_name
                : "Inconnu";

        // The status text uses the same mapping as the dots on the grid.
        String statusLabel = "§7Hors ligne";
        if (arena != null) {
            if ("online".equals(arena.status))
                statusLabel = "§aEn ligne";
            else if ("available".equals(arena.status))
                statusLabel = "§bDisponible (Horaires)";
        }

        // A missing arena uses a placeholder schedule. The result of
        // LeagueProfileScreen.formatSchedule is joined with " | " into one line.
        String scheduleStr = arena != null ? arena.current_schedule : "Aucun planning";
        scheduleStr = String.join(" | ", LeagueProfileScreen.formatSchedule(scheduleStr, LanguageUtil.isEnglish()));

        ctx.method_51433(tr, "§lARÈNE : " + name, x + 65, scrollY, 0xFFFFFFFF, true);
        scrollY += 45;

        // Info Card
        ModernRenderer.drawGlassRect(ctx, x, scrollY, w, 120, 16, 0x20FFFFFF);

        // Badge icon
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 50, scrollY + 50, 0);
        ctx.method_51448().method_22905(4.0f, 4.0f, 1.0f);
        ctx.method_25300(tr, badgeIcon, 0, 0, 0xFFFFFFFF);
        ctx.method_51448().method_22909();

        ctx.method_51433(tr, "§lCHAMPION : §e" + champion + " §7(" + typeName
                + ")", x + 100, scrollY + 20, 0xFFFFFFFF, true);
        ctx.method_51433(tr, "§lSTATUT : " + statusLabel, x + 100, scrollY + 40,
                0xFFFFFFFF, true);
        ctx.method_51433(tr,
                "§7Planning (" + DisplayTimeZone.selectedLabelWithCurrentOffset(LanguageUtil.isEnglish())
                        + ") : §f" + scheduleStr,
                x + 100, scrollY + 60, 0xFFFFFFFF, false);
        ctx.method_51433(tr, "§7Difficulté : ★★★★☆", x + 100, scrollY + 80,
                0xFFFFFFFF, false);

        // The scroll limit is based on the bottom of the 120 px info card.
        this.maxScrollOffset = Math.max(0, scrollY + 120 + scrollOffset - (y + h));
    }

    /**
     * Looks up the reward for a pass type and level by scanning state.bpRewards in order. Type
     * comparison ignores case and the first match is returned. A missing list or no match gives
     * null.
     */
    private BackendSync.BattlePassReward getReward(String bpType, int level) {
        PhoneState state = PhoneDataManager.getState();
        if (state.bpRewards == null) return null;
        for (BackendSync.BattlePassReward r : state.bpRewards) {
            if (r.bp_type.equalsIgnoreCase(bpType) && r.level == level) return r;
        }
        return null;
    }

    // --- MAIN BATTLE PASS RENDERER ---

    private void renderBattlePass(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        // General battle pass page: back pill, title, current progression block, then a horizontal
        // track of 100 tier cards, 120 px wide with 10 px gaps, shifted left by
        // horizontalScrollOffset.
        PhoneState state = PhoneDataManager.getState();
        int scrollY = y + 10 - (int) scrollOffset;

        // "Expertises" Nav Pill
        boolean backHover = mx >= x && mx <= x + 92 && my >= scrollY && my <= scrollY + 18;
        // The 92 by 18 px pill is the zone the PASS branch of handleMouseClick tests to go back to
        // EXPERTISES.
        ModernRenderer.drawRoundedRect(ctx, x, scrollY, 92, 18, 7, backHover ? 0xFF6D28D9 : 0xFF31205B);
        ctx.method_25300(tr, isEnglish() ? "‹ EXPERTISES" : "‹ EXPERTISES", x + 46, scrollY + 5, 0xFFFFFFFF);

        scrollY += 27;
        ctx.method_51433(tr, isEnglish() ? "§6§lGENERAL EXPERIENCE PASS" : "§6§lPASS D'EXPÉRIENCE GÉNÉRALE", x, scrollY,
                0xFFF59E0B, true);
        ctx.method_51433(tr,
                isEnglish() ? "§7Play to unlock the rewards tied to your global level"
                        : "§7Jouez pour débloquer les récompenses liées à votre niveau global",
                x, scrollY + 12, 0xFF94A3B8, false);

        scrollY += 30;

        // Current XP Progression Block
        ModernRenderer.drawGlassRect(ctx, x, scrollY, w, 65, 14, 0x30FFFFFF);
        ctx.method_51433(tr, isEnglish() ? "§lCURRENT PROGRESSION" : "§lPROGRESSION ACTUELLE", x + 18, scrollY + 15,
                0xFFFFFFFF, true);

        int lv = state.globalLevel;
        // An XP requirement of 0 leaves the bar empty.
        float p = state.globalXpRequired > 0 ? (float) state.globalXp / (float) state.globalXpRequired : 0;
        ModernRenderer.drawProgressBar(ctx, x + 18, scrollY + 42, w - 120, 10, p, 0xFFF59E0B, 0x10FFFFFF);

        // Level Bubble
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + w - 50, scrollY + 30, 0);
        ctx.method_51448().method_22905(1.8f, 1.8f, 1.0f);
        ctx.method_25300(tr, String.valueOf(lv), 0, 0, 0xFFF59E0B);
        ctx.method_51448().method_22909();
        ctx.method_25300(tr, isEnglish() ? "LEVEL" : "NIVEAU", x + w - 50, scrollY + 48, 0xFFFFFFFF);

        // Unscrolled, the track row starts 157 px below the page top (10 + 27 + 30 + 90), the
        // offset both PASS click handlers add.
        scrollY += 90;

        // Single Container for Horizontal Rewards
        ModernRenderer.drawGlassRect(ctx, x, scrollY - 10, w, 170, 16, 0x10FFFFFF);

        // Horizontal Rewards Track
        int rewW = 120;
        int rewH = 150;
        int spacing = 10;
        float hx = x + 10 - this.horizontalScrollOffset;

        // Card i starts at hx + (i - 1) * 130; with x = 100 and no horizontal scroll, card 1 is at
        // 110 and card 3 at 370. Cards wholly left of x are skipped, and the loop stops at the
        // first card starting past x + w, so only visible cards are drawn.
        for (int i = 1; i <= 100; i++) {
            boolean ok = state.globalLevel >= i;
            boolean hov = mx >= hx + (i - 1) * (rewW + spacing) && mx <= hx + (i - 1) * (rewW + spacing) + rewW
                    && my >= scrollY && my <= scrollY + rewH;

            if (hx + (i - 1) * (rewW + spacing) + rewW < x)
                continue; // Skip cards scrolled off the left edge
            if (hx + (i - 1) * (rewW + spacing) > x + w)
                break;

            BackendSync.BattlePassReward reward = getReward("GENERAL", i);

            boolean claimed = false;
            if (state.bpClaims != null) {
                for (BackendSync.BPClaim c : state.bpClaims) {
                    // General claims match only the exact string "GENERAL", unlike the
                    // case-insensitive domain matches.
                    if (c.level == i && c.bp_type.equals("GENERAL")) {
                        claimed = true;
                        break;
                    }
                }
            }

            renderRewardCard(ctx, tr, (int) (hx + (i - 1) * (rewW + spacing)), scrollY, rewW, rewH, i, reward, ok,
                    claimed, hov);
        }

        // Only vertical overflow is recorded here; mouseDragged gives the horizontal track its own
        // limit.
        this.maxScrollOffset = Math.max(0, scrollY + 170 + scrollOffset - (y + h));
    }

    /**
     * One tier card: label, reward name and icon, quantity, an action strip at the bottom and a
     * level caption under the card.
     */
    private void renderRewardCard(class_332 ctx, class_327 tr, int x, int y, int w, int h, int tier,
            BackendSync.BattlePassReward reward, boolean unlocked, boolean claimed, boolean hovered) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 14,
                unlocked ? (hovered ? 0x60FFA700 : 0x40FFA700) : (hovered ? 0x25FFFFFF : 0x15FFFFFF));

        // Tier Label
        ctx.method_25300(tr, (isEnglish() ? "TIER " : "PALIER ") + tier, x + w / 2, y + 10,
                unlocked ? 0xFFFFA700 : 0xFF94A3B8);

        if (reward != null) {
            // Item Name (Truncated)
            String name = reward.name;
            // Names too wide for the card are shortened to w - 30 px and given "...".
            if (tr.method_1727(name) > w - 20)
                name = tr.method_27523(name, w - 30) + "...";
            ctx.method_25300(tr, name, x + w / 2, y + 25, 0xFFFFFFFF);

            // Item Icon
            if (reward.mc_item_id != null && !reward.mc_item_id.isEmpty()) {
                // An item icon is drawn only when the id parses and resolves to an item other than
                // class_1802.field_8162. Otherwise the icon area stays empty.
                class_2960 id = class_2960.method_12829(reward.mc_item_id);
                if (id != null) {
                    class_1792 item = class_7923.field_41178.method_10223(id);
                    if (item != null && item != class_1802.field_8162) {
                        ctx.method_51448().method_22903();
                        ctx.method_51448().method_46416(x + w / 2 - 8, y + h / 2 - 8, 0);
                        ctx.method_51448().method_22905(2.0f, 2.0f, 1.0f);
                        // Stacks are cached per id string so a new class_1799 is not built every
                        // frame.
                        class_1799 stack = ITEM_STACK_CACHE.computeIfAbsent(reward.mc_item_id,
                                k -> new class_1799(item));
                        ctx.method_51427(stack, 0, 0);
                        ctx.method_51448().method_22909();
                    }
                }
            } else {
                // Generic Icon
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(x + w / 2, y + h / 2, 0);
                float s = hovered ? 3.5f : 3.0f;
                ctx.method_51448().method_22905(s, s, 1.0f);
                // Every fifth tier gets a crown instead of a gift.
                ctx.method_25300(tr, (tier % 5 == 0) ? "👑" : "🎁", 0, -5, unlocked ? 0xFFFFFFFF : 0x40FFFFFF);
                ctx.method_51448().method_22909();
            }

            // Quantity
            if (reward.quantity > 1) {
                ctx.method_51433(tr, "x" + reward.quantity, x + w - 30, y + h - 40, 0xFFFFFFFF, true);
            }
        } else {
            ctx.method_25300(tr, isEnglish() ? "§8No reward" : "§8Aucune récompense", x + w / 2, y + h / 2, 0xFF444444);
        }

        // Action Button
        if (claimed) {
            // The action strip shows claimed, claimable or locked; the claimable strip is the zone
            // mouseClicked tests.
            ModernRenderer.drawRoundedRect(ctx, x + 10, y + h - 25, w - 20, 15, 7, 0x3000FF00);
            ctx.method_25300(tr, "RÉCUPÉRÉ", x + w / 2, y + h - 21, 0xFF55FF55);
        } else if (unlocked) {
            int btnColor = hovered ? 0xFFF59E0B : 0xFFCD7F32;
            ModernRenderer.drawRoundedRect(ctx, x + 10, y + h - 25, w - 20, 15, 7, btnColor);
            ctx.method_25300(tr, "RÉCUPÉRER", x + w / 2, y + h - 21, 0xFFFFFFFF);
        } else {
            ctx.method_25300(tr, "§8VERROUILLÉ", x + w / 2, y + h - 21, 0xFF64748B);
        }

        // Level label below the card
        ctx.method_51448().method_22903();
        // Caption drawn under the card at 0.85 scale.
        ctx.method_51448().method_46416(x + w / 2, y + h + 8, 0);
        ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
        ctx.method_25300(tr, "Niveau " + tier, 0, 0, unlocked ? 0xFFFFFFFF : 0xFF64748B);
        ctx.method_51448().method_22909();
    }

    /**
     * Shows unlocked titles in a grid, two per row. A selected title gets an outline and a number:
     * its index in selectedTitles plus one. Returns before the grid when there are no titles, and
     * never sets maxScrollOffset.
     */
    private void renderTitles(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        PhoneState state = PhoneDataManager.getState();
        
        int scrollY = y + 10 - (int) scrollOffset;
        ctx.method_51433(tr, "§lMES TITRES DÉBLOQUÉS", x, scrollY, 0xFFFFFFFF, true);
        ctx.method_51433(tr, "§7Sélectionnez un titre pour l'afficher sur votre profil", x, scrollY + 12, 0xFF64748B, false);
        
        scrollY += 35;

        List<BackendSync.TitleData> titles = state.unlockedTitles;
        if (titles == null || titles.isEmpty()) {
            ctx.method_25300(tr, "§8Aucun titre débloqué pour le moment.", x + w / 2, scrollY + 15, 0xFF64748B);
            return;
        }

        int cardW = (w - 20) / 2;
        int cardH = 45;
        
        for (int i = 0; i < titles.size(); i++) {
            BackendSync.TitleData t = titles.get(i);
            int tx = x + (i % 2) * (cardW + 10);
            int ty = scrollY + (i / 2) * (cardH + 10);
            
            boolean hovered = mx >= tx && mx <= tx + cardW && my >= ty && my <= ty + cardH;
            // A null selectedTitles counts as nothing selected.
            boolean selected = state.selectedTitles != null && state.selectedTitles.contains(t.id);
            
            int bg = selected ? 0x4000FF00 : (hovered ? 0x30FFFFFF : 0x15FFFFFF);
            ModernRenderer.drawGlassRect(ctx, tx, ty, cardW, cardH, 12, bg);
            
            if (selected) {
                int position = state.selectedTitles.indexOf(t.id) + 1;
                ctx.method_25294(tx, ty + 5, tx + 2, ty + cardH - 5, 0xFF06B6D4);
                ctx.method_51433(tr, "#" + position, tx + cardW - 20, ty + 5, 0xFF06B6D4, false);
            }

            ctx.method_51433(tr, t.color + "§l" + t.name, tx + 10, ty + 10, 0xFFFFFFFF, true);
            
            // Utilisation d'une matrice pour le texte petit
            ctx.method_51448().method_22903();
            // The source line is drawn at 0.8 scale; a missing source shows ADMIN.
            ctx.method_51448().method_46416((float)(tx + 10), (float)(ty + 24), 0.0f);
            ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
            ctx.method_51433(tr, "§7" + (t.source != null ? t.source : "ADMIN"), 0, 0, 0xFF94A3B8, false);
            ctx.method_51448().method_22909();
            
            if (selected) {
                ctx.method_51433(tr, "§6◆ ACTIF", tx + cardW - 45, ty + 15, 0xFFF59E0B, true);
            }
        }
    }

    /**
     * Click entry point that checks, in order, the sidebar rows, expertise detail claims, the
     * expertise list, quests, league, pass claims and finally the pass drag band, and returns true
     * at the first hit. Content hit boxes are placed from contentX = x + 90 and contentW = w - 95.
     */
    public boolean mouseClicked(double mx, double my, int x, int y, int w, int h) {
        PhoneState state = PhoneDataManager.getState();
        class_327 tr = class_310.method_1551().field_1772;
        
        int sidebarW = 85;
        int itemH = 38;
        int startY = y + 15;
        int contentX = x + sidebarW + 5;
        int contentW = w - sidebarW - 10;

        // Clics Sidebar
        for (int i = 0; i < VISIBLE_TABS.length; i++) {
            // Rows use the 42 px pitch of renderSidebar.
            int ty = startY + i * (itemH + 4);
            if (mx >= x && mx <= x + sidebarW && my >= ty && my <= ty + itemH) {
                currentTab = VISIBLE_TABS[i];
                // Switching tabs closes any expertise detail and sets both scroll values to 0.
                selectedExpertise = -1;
                targetScrollOffset = 0;
                scrollOffset = 0;
                class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                return true;
            }
        }

        // Clics Vue Expertise Détail
        if (selectedExpertise != -1) {
            // Back label zone, 80 by 15 px at the top of the content.
            int scrollY = y + 15 - (int) scrollOffset;
            if (mx >= contentX && mx <= contentX + 80 && my >= scrollY && my <= scrollY + 15) {
                selectedExpertise = -1;
                return true;
            }
            
            // Here rows advance only for levels that have a reward, starting 80 px below y.
            int itemY = y + 80 - (int)scrollOffset;
            String domain = DOMAINS[selectedExpertise];
            int expertiseLvl = selectedExpertise < state.expertises.size() ? state.expertises.get(selectedExpertise).level : 1;
            
            for (int i = 1; i <= 100; i++) {
                BackendSync.BattlePassReward reward = getReward(domain.toUpperCase(), i);
                if (reward == null) continue;
                
                boolean reached = expertiseLvl >= i;
                boolean claimed = false;
                if (state.bpClaims != null) {
                    for (BackendSync.BPClaim claim : state.bpClaims) {
                        if (claim.level == i && claim.bp_type.equalsIgnoreCase(domain)) {
                            claimed = true; break;
                        }
                    }
                }

                // Only reached, unclaimed tiers react. Success forces a PhoneDataManager sync. An
                // error is reported in chat from inside execute, and only when the player is
                // present.
                if (reached && !claimed) {
                    if (mx >= x + w - 70 && mx <= x + w - 10 && my >= itemY + 10 && my <= itemY + 30) {
                        String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                        BackendSync.claimBattlePassRewardAsync(uuid, domain.toUpperCase(), i, 
                            success -> PhoneDataManager.forceSync(true),
                            err -> class_310.method_1551().execute(() -> {
                                if (class_310.method_1551().field_1724 != null) class_310.method_1551().field_1724.method_7353(class_2561.method_43470("§cErreur Expertise: " + err), false);
                            })
                        );
                        class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                        return true;
                    }
                }
                itemY += 50;
            }
        }

        // Clic sur Carte Expertise Vue Globale
        if (currentTab == Tab.EXPERTISES && selectedExpertise == -1) {
            // Layout as this handler sees it: the general card at y + 40, the expertise cards from
            // 68 px below it at a 56 px pitch.
            int scrollY = y + 40 - (int)scrollOffset;
            int cardW = w - sidebarW - 25;
            int cardH = 50;
            
            // Carte Battle Pass Général pour Expertise (Médaille)
            if (mx >= contentX + 5 && mx <= contentX + 5 + cardW && my >= scrollY && my <= scrollY + 58) {
                currentTab = Tab.PASS;
                targetHorizontalScrollOffset = 0;
                horizontalScrollOffset = 0;
                scrollOffset = 0;
                targetScrollOffset = 0;
                return true;
            }

            scrollY += 68;
            for (int i = 0; i < 6; i++) {
                int cx = contentX + 5;
                int cy = scrollY + i * (cardH + 6);
                if (mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH) {
                    selectedExpertise = i;
                    targetScrollOffset = 0;
                    scrollOffset = 0;
                    class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                    return true;
                }
            }
        }


        // Clics Content - Quêtes
        if (currentTab == Tab.QUESTS) {
            // Retraces renderQuests: the toggle at the top, cards starting 35 px lower, 20 px per
            // section header and 10 px after each section, with expanded heights from
            // getQuestRectHeight.
            int scrollYGlobal = y + 10 - (int) scrollOffset;
            
            // Bouton Auto-Track
            int toggleX = contentX + contentW - 100;
            if (mx >= toggleX && mx <= toggleX + 100 && my >= scrollYGlobal && my <= scrollYGlobal + 18) {
                // The local setting flips immediately. The backend is told afterwards, and the
                // quest list refreshes only on success.
                boolean newState = !QuestManager.isAutoTrackEnabled();
                QuestManager.setAutoTrackEnabled(newState);
                
                // Sync avec le backend
                String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                BackendSync.toggleAutoTrackAsync(uuid, newState, success -> {
                    if (success) {
                        class_310.method_1551().execute(() -> QuestManager.refreshQuests(uuid, true));
                    }
                });
                
                class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                return true;
            }

            int qY = scrollYGlobal + 35; 
            
            // Section: HISTOIRE
            List<QuestManager.Quest> mainQuests = progressionStore.quests(OnyxProgressionStore.QuestSection.STORY);
            // The story and secondary sections take space only when non-empty, as in renderQuests.
            if (!mainQuests.isEmpty()) {
                qY += 20;
                for (QuestManager.Quest q : mainQuests) {
                    boolean expanded = q.id.equals(selectedQuestId);
                    int rh = getQuestRectHeight(q, expanded, tr, contentW);
                    if (processQuestClick(mx, my, contentX, qY, contentW, rh, q)) return true;
                    qY += expanded ? rh + 7 : 45;
                }
                qY += 10;
            }

            // Section: Quêtes secondaires
            List<QuestManager.Quest> secQuests = progressionStore.quests(OnyxProgressionStore.QuestSection.SECONDARY);
            if (!secQuests.isEmpty()) {
                qY += 20;
                for (QuestManager.Quest q : secQuests) {
                    boolean expanded = q.id.equals(selectedQuestId);
                    int rh = getQuestRectHeight(q, expanded, tr, contentW);
                    if (processQuestClick(mx, my, contentX, qY, contentW, rh, q)) return true;
                    qY += expanded ? rh + 7 : 45;
                }
                qY += 10;
            }

            // The daily, weekly and monthly headers always take space, matching their
            // unconditional headers in renderQuests.
            qY += 20;
            for (QuestManager.Quest q : progressionStore.quests(OnyxProgressionStore.QuestSection.DAILY)) {
                boolean expanded = q.id.equals(selectedQuestId);
                int rh = getQuestRectHeight(q, expanded, tr, contentW);
                if (processQuestClick(mx, my, contentX, qY, contentW, rh, q)) return true;
                qY += expanded ? rh + 7 : 45;
            }

            qY += 10;
            qY += 20;
            for (QuestManager.Quest q : progressionStore.quests(OnyxProgressionStore.QuestSection.WEEKLY)) {
                boolean expanded = q.id.equals(selectedQuestId);
                int rh = getQuestRectHeight(q, expanded, tr, contentW);
                if (processQuestClick(mx, my, contentX, qY, contentW, rh, q)) return true;
                qY += expanded ? rh + 7 : 45;
            }

            qY += 10;
            qY += 20;
            for (QuestManager.Quest q : progressionStore.quests(OnyxProgressionStore.QuestSection.MONTHLY)) {
                boolean expanded = q.id.equals(selectedQuestId);
                int rh = getQuestRectHeight(q, expanded, tr, contentW);
                if (processQuestClick(mx, my, contentX, qY, contentW, rh, q)) return true;
                qY += expanded ? rh + 7 : 45;
            }
        }



        // Clics League
        if (currentTab == Tab.LEAGUE) {
            // League hit boxes start 25 px below y.
            int scrollY = y + 25 - (int)scrollOffset;
            if (currentLeagueView == LeagueView.MAIN) {
                int cardW = 100;
                int cardH = 120;
                for (int i = 0; i < 3; i++) {
                    // Cards are placed from contentW / 2 - 160 with a 110 px pitch.
                    int cx = contentX + (contentW / 2) - 160 + i * (cardW + 10);
                    int cy = scrollY + 40;
                    if (mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH) {
                        // Card i opens values()[i + 1], which is INFOS, HISTORY or ARENAS.
                        currentLeagueView = LeagueView.values()[i+1];
                        targetScrollOffset = 0;
                        scrollOffset = 0;
                        class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                        return true;
                    }
                }
            } else {
                if (mx >= contentX && mx <= contentX + 60 && my >= scrollY && my <= scrollY + 15) {
                    // Back from DETAIL returns to the arena grid; from any other sub-page it
                    // returns to the menu.
                    currentLeagueView = currentLeagueView == LeagueView.DETAIL ? LeagueView.ARENAS : LeagueView.MAIN;
                    targetScrollOffset = 0;
                    scrollOffset = 0;
                    return true;
                }
                
                if (currentLeagueView == LeagueView.ARENAS) {
                    // Badge grid with the same size formula as renderLeagueArenas, and rows bSize
                    // + 40 apart.
                    int bSize = (contentW - 60) / 4;
                    int badgeStartY = scrollY + 40;
                    for (int i = 0; i < 8; i++) {
                        int r = i / 4, c = i % 4;
                        int bx = contentX + c * (bSize + 20);
                        int by = badgeStartY + r * (bSize + 40);
                        if (mx >= bx && mx <= bx + bSize && my >= by && my <= by + bSize) {
                            selectedBadge = i;
                            currentLeagueView = LeagueView.DETAIL;
                            targetScrollOffset = 0;
                            scrollOffset = 0;
                            return true;
                        }
                    }
                }
            }
        }

        // Clics Battle Pass
        if (currentTab == Tab.PASS) {
            // Claims on the general pass. The track starts at x + 110 minus the horizontal scroll,
            // and the row sits 157 px below y + 15.
            int rewW = 120;
            int rewH = 150;
            int spacing = 10;
            float hx = x + sidebarW + 15 + 10 - horizontalScrollOffset;
            int scrollY = y + 15 + 157 - (int) scrollOffset;
            
            for (int i = 1; i <= 100; i++) {
                int rx = (int) (hx + (i - 1) * (rewW + spacing));
                
                boolean unlocked = state.globalLevel >= i;
                boolean claimed = false;
                if (state.bpClaims != null) {
                    for (BackendSync.BPClaim claim : state.bpClaims) {
                        if (claim.level == i && claim.bp_type.equals("GENERAL")) {
                            claimed = true;
                            break;
                        }
                    }
                }

                if (unlocked && !claimed) {
                    // Only the bottom strip of a reachable, unclaimed card claims it;
                    // renderRewardCard draws that strip as RÉCUPÉRER.
                    if (mx >= rx + 10 && mx <= rx + rewW - 10 && my >= scrollY + rewH - 25 && my <= scrollY + rewH - 10) {
                        String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                        BackendSync.claimBattlePassRewardAsync(uuid, "GENERAL", i, 
                            success -> PhoneDataManager.forceSync(true), 
                            err -> class_310.method_1551().execute(() -> {
                                if (class_310.method_1551().field_1724 != null) {
                                    class_310.method_1551().field_1724.method_7353(class_2561.method_43470("§cErreur: " + err), false);
                                }
                            })
                        );
                        return true;
                    }
                }
            }
        }

        // A press elsewhere in the 170 px band right of the sidebar starts a horizontal drag and
        // consumes the click.
        if (currentTab == Tab.PASS) {
            int scrollY = y + 100;
            if (mx >= x + sidebarW && my >= scrollY && my <= scrollY + 170) {
                isDraggingBattlePass = true;
                return true;
            }
        }


        return false;
    }




    /**
     * While dragging, moving the mouse right lowers the target, so the track follows the cursor.
     * For example, target 200 and dx = -30 give 230, kept within 0 to 12700.
     */
    public boolean mouseDragged(double mx, double my, double dx, double dy) {
        if (isDraggingBattlePass) {
            targetHorizontalScrollOffset = class_3532.method_15363(targetHorizontalScrollOffset - (float)dx, 0.0f, 12700.0f);
            return true;
        }
        return false;
    }

    /**
     * Any release ends the drag, whichever button it was.
     */
    public void mouseReleased(double mx, double my, int button) {
        isDraggingBattlePass = false;
    }

    /**
     * In the title popup the wheel moves whole rows instead. With 9 titles there are 5 rows, so
     * with three visible the row goes from 0 to 2, one step per notch whatever the amount.
     * Otherwise the page target moves, bounded by the limit the last render left.
     */
    public void mouseScrolled(double amount) {
        if (editingTitles) {
            PhoneState state = PhoneDataManager.getState();
            int count = state.unlockedTitles == null ? 0 : state.unlockedTitles.size();
            int maxRows = Math.max(0, ((count + 1) / 2) - 3);
            titleListScrollRow = class_3532.method_15340(titleListScrollRow - (int)Math.signum(amount), 0, maxRows);
            return;
        }
        // Each scroll unit moves 30 px, kept between 0 and the current page limit.
        targetScrollOffset = class_3532.method_15363(targetScrollOffset - (float)amount * 30f, 0.0f, maxScrollOffset);
    }

    /**
     * Placeholder page centred in the content. It sets no scroll limit, so the page cannot scroll.
     */
    private void renderLeaderboard(class_332 ctx, class_327 tr, int x, int y, int w, int h) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        ctx.method_25300(tr, "📊 §lLEADERBOARD ONYX", cx, cy - 20, 0xFFFFFFFF);
        ctx.method_25300(tr, "§7Le classement mondial arrive bientôt...", cx, cy, 0xFF94A3B8);
        ctx.method_25300(tr, "§bPréparez-vous à l'ascension !", cx, cy + 15, 0xFF06B6D4);
        
        float pulse = (float) Math.sin(animationTimer) * 0.5f + 0.5f;
        // The frame's alpha pulses between 0 and 10.
        ModernRenderer.drawGlassRect(ctx, x + 20, y + 20, w - 40, h - 40, 20, (int)(10 * pulse) << 24 | 0xFFFFFF);
    }

    /**
     * Draws the 320 by 240 registration box centred in the panel, with the content for the current
     * regPhase. Phases -1 and 1 advance on their own as they are drawn; phases 0, 2 and 3 wait for
     * handleMouseClick.
     */
    private void renderRegistration(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        ctx.method_25294(x, y, x + w, y + h, 0xFA0D0D12);
        int boxW = 320, boxH = 240, bx = x + (w - boxW) / 2, by = y + (h - boxH) / 2;
        ModernRenderer.drawGlassRect(ctx, bx, by, boxW, boxH, 16, 0xFF0D0D12);
        ModernRenderer.drawGlassRect(ctx, bx - 1, by - 1, boxW + 2, boxH + 2, 17, 0x6060A5FA);

        if (regPhase == -1) {
            // The boot timer starts on the first boot frame. From then on progress follows wall
            // time, taking 7 s to reach phase 0.
            if (regStartTime == 0) regStartTime = System.currentTimeMillis();
            long elapsed = System.currentTimeMillis() - regStartTime;
            bootProgress = Math.min(1.0f, elapsed / 7000f);
            if (bootProgress >= 1.0f) regPhase = 0;

            for (int i = 0; i < 5; i++) {
                // Five faint lines at quarter heights of the box, from the top edge to the bottom
                // edge.
                int lineY = by + (int)(boxH * (i / 4f));
                ctx.method_25294(bx + 10, lineY, bx + boxW - 10, lineY + 1, 0x1060A5FA);
            }

            // The logo scale swings between 0.8 and 1.0.
            float logoPulse = 0.9f + (float)Math.sin(System.currentTimeMillis() * 0.005) * 0.1f;
            int lcx = bx + boxW / 2, lcy = by + boxH / 2 - 20;
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(lcx, lcy, 0);
            ctx.method_51448().method_22905(logoPulse, logoPulse, 1.0f);
            ctx.method_25300(tr, "ONYX", 0, -10, 0xFF60A5FA);
            ctx.method_51448().method_22909();
            
            boolean isEn = isEnglish();
            String msg = isEn ? "> ACCESSING ONYX NETWORK..." : "> ACCÉDANT AU RÉSEAU ONYX...";
            // Later thresholds overwrite earlier ones. After 5 s, progress 0.71 selects the third
            // message, and from about 6 s the last one shows.
            if (bootProgress > 0.3f) msg = isEn ? "> POKÉ-CRYPTO KEY DECRYPTED..." : "> CLÉ POKÉ-CRYPTO DÉCRYPTÉE...";
            if (bootProgress > 0.6f) msg = isEn ? "> PROTOCOL X-28 SYNCHRONIZATION..." : "> SYNCHRONISATION PROTOCOLE X-28...";
            if (bootProgress > 0.85f) msg = isEn ? "> ACCESS GRANTED." : "> ACCÈS AUTORISÉ.";
            ctx.method_51433(tr, msg, bx + 40, by + boxH - 50, 0xFF94A3B8, false);
            
            // A scan line sweeps the box once every 2 s.
            int scanY = by + (int)(boxH * ((System.currentTimeMillis() % 2000) / 2000f));
            ctx.method_25294(bx + 5, scanY, bx + boxW - 5, scanY + 2, 0x4060A5FA);
        } 
        else if (regPhase == 0) {
            boolean isEn = isEnglish();
            ctx.method_25300(tr, isEn ? "§b§lONYX LEAGUE REGISTRATION" : "§b§lINSCRIPTION À LA LIGUE ONYX", bx + boxW / 2, by + 15, 0xFFFFFFFF);
            PhoneState state = PhoneDataManager.getState(); 
            String username = class_310.method_1551().method_1548().method_1676().toUpperCase(); 
            // The username width places the sprite and its glow just right of the name.
            int userW = tr.method_1727((isEn ? "TRAINER: §l" : "DRESSEUR : §l") + username);
            
            ctx.method_51433(tr, (isEn ? "TRAINER: §l" : "DRESSEUR : §l") + username, bx + 65, by + 45, 0xFFFFFFFF, true);
            String rank = state.rankName != null && !state.rankName.isEmpty() ? state.rankName.toUpperCase() : (isEn ? "TRAINER APPRENTICE" : "APPRENTI DRESSEUR");
            ctx.method_51433(tr, (isEn ? "TITLE: §b" : "TITRE : §b") + rank, bx + 65, by + 60, 0xFF06B6D4, false);

            String spriteName = state.trainer_sprite != null ? state.trainer_sprite : "unknown.png";
            class_2960 spriteId = SPRITE_CACHE.computeIfAbsent(spriteName, k -> class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + k));

            // The glow alpha follows a sine of wall time with amplitude 48.
            int glowAlpha = (int)(Math.sin(System.currentTimeMillis() * 0.003) * 48);
            ModernRenderer.drawCircle(ctx, bx + 65 + userW + 20, by + 52, 18, (glowAlpha << 24) | 0x60a5fa);
            ctx.method_25290(spriteId, bx + 65 + userW + 5, by + 34, 0, 0, 36, 36, 36, 36);
            
            ctx.method_51433(tr, isEn ? "YOUR EPIC STORY (BIOGRAPHY):" : "VOTRE ÉPOPÉE (BIOGRAPHIE) :", bx + 20, by + 78, 0xFF94A3B8, false);
            ModernRenderer.drawGlassRect(ctx, bx + 20, by + 92, boxW - 40, 80, 8, 0x20FFFFFF);
            
            // The cursor is shown for 500 ms, then hidden for 500 ms.
            String cursor = (System.currentTimeMillis() / 500 % 2 == 0) ? "§b|" : "";
            // An empty biography shows a grey invitation after the cursor; otherwise the cursor
            // follows the text.
            String displayBio = bioText.isEmpty() ? (isEn ? cursor + " §8Click to write your character's story..." : cursor + " §8Cliquez pour écrire l'histoire de votre personnage...") : bioText + cursor;
            // Text is wrapped to boxW - 55 px and drawn at 11 px per line inside the 80 px field.
            List<class_5481> lines = tr.method_1728(class_2561.method_43470(displayBio), boxW - 55);
            for (int i = 0; i < lines.size(); i++) ctx.method_51430(tr, lines.get(i), bx + 28, by + 99 + (i * 11), 0xFFE2E8F0, false);
            if ((System.currentTimeMillis() % 1000) < 500 && bioText.length() < 140) {
            }

            // Submit button zone; handleMouseClick tests the same horizontal span.
            boolean hov = mx >= bx + 60 && mx <= bx + boxW - 60 && my >= by + 195 && my <= by + 220;
            ModernRenderer.drawGlassRect(ctx, bx + 60, by + 195, boxW - 120, 25, 12, hov ? 0xFF60A5FA : 0x803B82F6);
            ctx.method_25300(tr, isEn ? "SUBMIT REGISTRATION" : "VALIDER L'INSCRIPTION", bx + boxW / 2, by + 203, 0xFFFFFFFF);
        }
        else if (regPhase == 1) {
            // Frame-based: about 21 render calls carry the animation from the form to the success
            // message.
            regAnimProgress += 0.05f;
            if (regAnimProgress > 1.0f) regPhase = 2;
            boolean isEn = isEnglish();
            String msg = isEn ? "INITIALIZATION..." : "INITIALISATION...";
            if (regAnimProgress > 0.3f) msg = isEn ? "DATA SYNCHRONIZATION..." : "SYNCHRONISATION DES DONNÉES...";
            if (regAnimProgress > 0.7f) msg = isEn ? "SENDING TO ONYX DATABASE..." : "ENVOI À LA BASE DE DONNÉES ONYX...";
            
            ctx.method_25300(tr, msg, bx + boxW / 2, by + boxH / 2 - 10, 0xFF06B6D4);
            ModernRenderer.drawProgressBar(ctx, bx + 40, by + boxH / 2 + 10, boxW - 80, 4, regAnimProgress, 0xFF06B6D4, 0x20FFFFFF);
        }
        else if (regPhase == 2) {
            // Any click on this screen continues; handleMouseClick handles it.
            boolean isEn = isEnglish();
            ctx.method_25300(tr, isEn ? "§a§lREGISTRATION SUCCESSFUL!" : "§a§lINSCRIPTION RÉUSSIE !", bx + boxW / 2, by + boxH / 2 - 15, 0xFF55FF55);
            ctx.method_25300(tr, isEn ? "§7Congratulations, you are now a league member." : "§7Félicitations, vous êtes membre de la ligue.", bx + boxW / 2, by + boxH / 2 + 5, 0xFF94A3B8);
            ctx.method_25300(tr, isEn ? "§b[Click to continue]" : "§b[Cliquez pour continuer]", bx + boxW / 2, by + boxH / 2 + 25, 0xFFFFFFFF);
        }
        else if (regPhase == 3) {
            boolean isEn = isEnglish();
            ctx.method_25300(tr, isEn ? "§6§lMAINTENANCE REQUIRED" : "§6§lMAINTENANCE REQUISE", bx + boxW / 2, by + 15, 0xFFFFA500);
            int icx = bx + boxW / 2;
            int icy = by + 60;
            
            String icon = "🔧";
            // The icon alternates every 500 ms.
            if (System.currentTimeMillis() % 1000 < 500) icon = "⚙";
            
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(icx, icy, 0);
            ctx.method_51448().method_22905(3.0f, 3.0f, 1.0f);
            ctx.method_25300(tr, icon, 0, -5, 0xFF94A3B8);
            ctx.method_51448().method_22909();

            ctx.method_25300(tr, isEn ? "§fPlease restart the application" : "§fVeuillez redémarrer l'application", bx + boxW / 2, by + 105, 0xFFFFFFFF);
            ctx.method_25300(tr, isEn ? "§bOnyx League Way §fto finalize" : "§bOnyx League Way §fpour finaliser", bx + boxW / 2, by + 117, 0xFFFFFFFF);
            ctx.method_25300(tr, isEn ? "§fyour profile setup." : "§fl'installation de votre profil.", bx + boxW / 2, by + 129, 0xFFFFFFFF);

            ctx.method_25300(tr, isEn ? "§7A restart is required to" : "§7Un redémarrage est nécessaire pour", bx + boxW / 2, by + 155, 0xFF94A3B8);
            ctx.method_25300(tr, isEn ? "§7load your trainer data." : "§7charger vos données de dresseur.", bx + boxW / 2, by + 167, 0xFF94A3B8);

            // Quit button zone, which handleMouseClick tests in phase 3.
            boolean hov = mx >= bx + 80 && mx <= bx + boxW - 80 && my >= by + 195 && my <= by + 220;
            ModernRenderer.drawGlassRect(ctx, bx + 80, by + 195, boxW - 160, 25, 12, hov ? 0xFFFFA500 : 0x80CD7F32);
            ctx.method_25300(tr, isEn ? "QUIT" : "QUITTER", bx + boxW / 2, by + 203, 0xFFFFFFFF);
        }
    }

    /**
     * Tour overlay drawn over the dashboard at onboarding step 6. For steps 0 to 4 (the five
     * sidebar rows), drawing also switches currentTab to the highlighted row, so the page on
     * screen matches. Later steps show only text and leave the last tab open.
     */
    private void renderInAppTour(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        // The first tour frame turns -1 into step 0.
        if (tourStep == -1) tourStep = 0;
        float pulse = 0.5f + (float)Math.sin(System.currentTimeMillis() * 0.004) * 0.5f;
        int sidebarW = 85;
        // The highlight row uses the 42 px sidebar pitch from y + 15.
        int hy = y + 15 + (tourStep * 42);
        
        // Highlight active tab in sidebar
        if (tourStep < VISIBLE_TABS.length) {
            ModernRenderer.drawGlassRect(ctx, x + 5, hy, sidebarW - 10, 38, 8, ((int)(100 * pulse) << 24) | 0x60a5fa);
            currentTab = VISIBLE_TABS[tourStep];
        }
        
        // The box is 75% of the panel width, and text wraps 40 px narrower. Its height grows by 12
        // px per line, so a three-line text gives 30 + 36 + 10 = 76 px.
        List<class_5481> lines = tr.method_1728(class_2561.method_43470(getInAppTourText(tourStep)), (int)(w * 0.75f) - 40);
        int boxW = (int)(w * 0.75f);
        int boxH = 30 + (lines.size() * 12) + 10;
        // The box is centred, then pushed 35 px right, and sits 25 px above the panel bottom.
        int bx = x + (w - boxW) / 2 + 35;
        int by = y + h - boxH - 25;
        
        ctx.method_51448().method_22903(); 
        // Translated 100 units forward in z inside its own pushed matrix, so the box stays above
        // the page drawn before it.
        ctx.method_51448().method_46416(0, 0, 100);
        ModernRenderer.drawGlassRect(ctx, bx, by, boxW, boxH, 12, 0xFF0D0D12);
        ModernRenderer.drawGlassRect(ctx, bx - 1, by - 1, boxW + 2, boxH + 2, 13, 0x6060A5FA);
        ModernRenderer.drawPill(ctx, bx + 15, by - 10, 150, 20, 0xFF1E293B);
        ctx.method_51433(tr, "§b§lXENESIS28 §7- Guide", bx + 22, by - 4, 0xFFFFFFFF, true);
        
        int wrappedY = by + 28;
        for (class_5481 line : lines) { 
            ctx.method_51430(tr, line, bx + 20, wrappedY, 0xFFE2E8F0, false); 
            wrappedY += 12; 
        }
        boolean isEn = isEnglish();
        ctx.method_51433(tr, isEn ? "§8[Click to advance]" : "§8[Cliquez pour avancer]", bx + boxW - 110, by + boxH - 12, 0xFF64748B, false);
        ctx.method_51448().method_22909();
    }

    /**
     * Text for each of the eight tour steps in the current language; any other step gives "...".
     */
    private String getInAppTourText(int step) {
        boolean isEn = isEnglish();
        switch (step) {
            case 0: return isEn ? "Official welcome to the League! Here on your §bDashboard§f, you have a complete overview: your rank, your global level and your competitive stats." : "Bienvenue officiellement dans la Ligue ! Ici sur ton §bDashboard§f, tu as une vue d'ensemble : ton rang, ton niveau global et tes stats compétitives.";
            case 1: return isEn ? "The §bExpertises§f tab groups your specialties (Safari, Farmer, etc.). Each level gained unlocks exclusive rewards and prestigious titles!" : "L'onglet §bExpertises§f regroupe tes spécialités (Safari, Farmer, etc.). Chaque niveau gagné débloque des récompenses exclusives et des titres prestigieux !";
            case 2: return isEn ? "In §bOnyx League§f, you will find the region's history and especially the full tracking of your Arenas and Badges. Goal: all 8 badges!" : "Dans §bOnyx League§f, tu retrouveras l'histoire de la région et surtout le suivi complet de tes Arènes et Badges. Objectif : les 8 badges !";
            case 3: return isEn ? "The §bMission Center§f is crucial. This is where you manage your daily, weekly and main quests to accumulate knowledge and currency." : "Le §bCentre de Missions§f est crucial. C'est ici que tu gères tes quêtes journalières, hebdomadaires et principales pour accumuler du savoir et de la monnaie.";
            case 4: return isEn ? "The §bBattle Pass§f rewards you for your global activity. The more you play, the more you unlock cosmetics and rare technological items." : "Le §bBattle Pass§f te récompense pour ton activité globale. Plus tu joues, plus tu débloques de cosmétiques et d'objets technologiques rares.";
            case 5: return isEn ? "Finally, your §bTitles§f! This is where you can proudly wear your achievements. You can equip up to 3 simultaneously." : "Enfin, tes §bTitres§f ! C'est ici que tu peux arborer fièrement tes accomplissements. Tu peux en équiper jusqu'à 3 simultanément.";
            case 6: return isEn ? "And here is the new §bLeaderboard§f! Soon, you will be able to compare yourself to the best trainers in the world and aim for the top of the rankings." : "Et voici le nouveau §bLeaderboard§f ! Bientôt, tu pourras te comparer aux meilleurs dresseurs du monde entier et viser le sommet du classement.";
            case 7: return isEn ? "You are now ready for the adventure, trainer! Explore every corner of Onyx and forge your own legend. See you soon on the field!" : "Tu es maintenant paré pour l'aventure, dresseur ! Explore chaque recoin d'Onyx et forge ta propre légende. À bientôt sur le terrain !";
            default: return "...";
        }
    }

    /**
     * Key handler for the two text fields. In the biography popup every key is consumed, and
     * keyCode 259 removes the last character. On the registration form only 259 is consumed, also
     * deleting one character. Returns false when neither field is active.
     */
    public boolean handleInput(int keyCode, int scanCode, int modifiers) {
        if (editingBio) {
            if (keyCode == 259) { 
                if (!draftBio.isEmpty()) draftBio = draftBio.substring(0, draftBio.length() - 1); 
                return true; 
            }
            return true;
        }
        if (regPhase == 0) {
            if (keyCode == 259) { 
                if (!bioText.isEmpty()) bioText = bioText.substring(0, bioText.length() - 1); 
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Appends a typed character to the active field while it holds fewer than 140 characters.
     * Characters for which Character.isDefined is false are ignored. The popup takes precedence
     * over the registration form.
     */
    public void handleChar(char chr) {
        if (editingBio) {
            if (draftBio.length() < 140 && Character.isDefined(chr)) draftBio += chr;
            return;
        }
        if (regPhase == 0) { 
            if (bioText.length() < 140 && Character.isDefined(chr)) bioText += chr; 
        }
    }

    /**
     * Click entry point covering popups, registration, the tour and the tabs. An open popup
     * consumes every click. Registration and tour clicks are handled before any tab hit box, using
     * the same effective progress as render.
     */
    public boolean handleMouseClick(double mx, double my, int x, int y, int w, int h) {
        if (editingTitles) {
            handleTitleEditClick(mx, my, x, y, w, h);
            return true;
        }
        if (editingBio) {
            handleBioEditClick(mx, my, x, y, w, h);
            return true;
        }

        QuestManager.Quest q = QuestManager.getMainQuest("spawn_intro_quest");
        int qProg = q != null ? q.progress : -1;
        int stateProg = PhoneDataManager.getState().onboarding_step;
        // Same formula as in render, so both agree on which screen is up.
        int effectiveProgress = localStepOverride != -1 ? localStepOverride : Math.max(qProg, stateProg);

        // Without any onboarding data nothing here reacts, and the click is reported as unhandled.
        if (effectiveProgress != -1) {
            // The box is 320 px wide and centred; the buttons are tested relative to its corner.
            int boxW = 320, boxH = 220;
            int bx = x + (w - boxW) / 2;
            int by = y + (h - boxH) / 2;

            // Submitting moves to phase 1 at once and sends the biography. The local bioEpopee is
            // set and saved only on success, and a failure is reported in chat. The sending
            // animation runs whatever the answer.
            if (regPhase == 0) {
                if (mx >= bx + 60 && mx <= bx + boxW - 60 && my >= by + 195 && my <= by + 220) {
                    regPhase = 1;
                    regAnimProgress = 0.0f;
                    String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                    String bioToSubmit = bioText;
                    BackendSync.updateBioAsync(uuid, bioToSubmit, success -> {
                        PhoneState state1 = PhoneDataManager.getState();
                        state1.bioEpopee = bioToSubmit;
                        PhoneDataManager.saveAsync();
                    }, error -> class_310.method_1551().execute(() -> {
                        if (class_310.method_1551().field_1724 != null) {
                            class_310.method_1551().field_1724.method_7353(class_2561.method_43470("§c[Onyx] Erreur de sauvegarde de l'épopée : " + error), false);
                        }
                    }));
                    class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                    return true;
                }
            } else if (regPhase == 2) {
                // Any click on the success screen records step 6 locally, in saved state and
                // through the override, then shows the restart prompt. It sends the biography,
                // step and quest progress to the backend without waiting for results.
                PhoneState state = PhoneDataManager.getState();
                state.bioEpopee = bioText;
                state.onboarding_step = 6;
                PhoneDataManager.saveAsync();
                regPhase = 3;
                // The override keeps step 6 in effect until the backend and quest data catch up.
                localStepOverride = 6;
                // Resetting tourStep makes the tour start from its first step.
                tourStep = -1;
                QuestManager.forceUpdateQuestProgressLocally("spawn_intro_quest", 6);
                String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                QuestManager.refreshQuests(uuid, true);
                String bioToSubmit = bioText;
                BackendSync.updateBioAsync(uuid, bioToSubmit, res -> {}, err -> {});
                BackendSync.updateOnboardingStepAsync(uuid, 6, success -> {});
                BackendSync.reportQuestProgressAsync(uuid, "spawn_intro_quest", 1, res -> {}, err -> {});
                class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                return true;
            } else if (regPhase == 3) {
                // The restart prompt swallows every click; only the quit button sets
                // shouldCloseApp.
                if (mx >= bx + 80 && mx <= bx + boxW - 80 && my >= by + 195 && my <= by + 220) {
                    shouldCloseApp = true;
                    class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_APP_CLOSE, 1.0f));
                    return true;
                }
                return true;
            }

            // During the tour every click is consumed, and a click right of x advances one step.
            // Going past step 7 finishes onboarding: it sets step 7 locally, in saved state and in
            // the quest, reports progress, and plays the intro sound for the current language.
            if (effectiveProgress == 6) {
                if (mx > x) {
                    tourStep++;
                    if (tourStep > 7) {
                        localStepOverride = 7;
                        PhoneState finishState = PhoneDataManager.getState();
                        finishState.onboarding_step = 7;
                        PhoneDataManager.saveAsync();
                        QuestManager.forceUpdateQuestProgressLocally("spawn_intro_quest", 7);
                        String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                        BackendSync.reportQuestProgressAsync(uuid, "spawn_intro_quest", 1, res -> {}, err -> {});

                        // Any Throwable from picking or playing the intro sound is swallowed, so
                        // the click still completes.
                        try {
                            boolean isFr = !LanguageUtil.isEnglish();
                            class_3414 sound = isFr ? ModSounds.CINEMATIC_INTRO_FR : ModSounds.CINEMATIC_INTRO_EN;
                            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(sound, 1.0f));
                        } catch (Throwable ignored) {}
                    }
                    class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                    return true;
                }
                return true;
            }

            // Tab hit boxes here start from x + 2 and y + 24. Sidebar rows are at baseY + 15 + 42
            // * i, and the content starts 100 px right of x + 2 and 15 px below baseY.
            int baseX = x + 2;
            int baseY = y + 24;
            int baseW = w - 4;
            int baseH = h - 26;
            int tabW = 85;

            // A click in the sidebar strip that matches a row switches tabs and clears the
            // expertise, mastery and badge selections. Only targetScrollOffset is reset here, not
            // scrollOffset.
            if (mx <= baseX + tabW) {
                for (int i = 0; i < VISIBLE_TABS.length; i++) {
                    int ty = baseY + 15 + i * 42;
                    if (my >= ty && my <= ty + 38) {
                        currentTab = VISIBLE_TABS[i];
                        targetScrollOffset = 0;
                        selectedExpertise = -1;
                        masteriesOpen = false;
                        masteryDetail = null;
                        masteryDomain = "";
                        selectedBadge = -1;
                        class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                        return true;
                    }
                }
            }

            PhoneState state = PhoneDataManager.getState();
            class_327 tr = class_310.method_1551().field_1772;
            int contentX = baseX + tabW + 15;
            int contentY = baseY + 15;
            int contentW = baseW - tabW - 30;
            int contentH = baseH - 30;

            switch (currentTab) {
                // HOME hit boxes follow renderHome's steps: the profile card starts 45 px below
                // the page top, and the avatar 24 px inside the card.
                case HOME -> {
                    int homeScrollY = contentY - (int)scrollOffset;
                    int avatarSize = 36;
                    int avatarY = homeScrollY + 45;
                    // The avatar only shows a chat hint; the sprite cannot be changed here.
                    if (mx >= contentX + 17 && mx <= contentX + 17 + avatarSize && my >= avatarY + 24 && my <= avatarY + 24 + avatarSize) {
                        class_310.method_1551().execute(() -> {
                            if (class_310.method_1551().field_1724 != null) {
                                class_310.method_1551().field_1724.method_7353(class_2561.method_43470("§8[§cOnyx§8] §ePour modifier le sprite, il faut ouvrir le dressing !"), false);
                                class_310.method_1551().method_1483().method_4873(class_1109.method_4758(class_3417.field_15015.comp_349(), 1.0f));
                            }
                        });
                        return true;
                    }
                    
                    // Rebuilds the exact string renderHome draws, so the pencil found here is
                    // where it was drawn.
                    String displayStr;
                    if (TitleSelectionManager.hasAny(state.selectedTitles)) {
                        StringBuilder titleDisplay = new StringBuilder();
                        for (int i = 0; i < 3; i++) {
                            String titleId = TitleSelectionManager.at(state.selectedTitles, i);
                            if (!titleId.isBlank()) {
                                if (!titleDisplay.isEmpty()) titleDisplay.append(" §8| ");
                                titleDisplay.append(formatTitle(titleId));
                            }
                        }
                        displayStr = titleDisplay.toString();
                    } else {
                        displayStr = "§b" + (state.rankName != null && !state.rankName.isEmpty() ? state.rankName.toUpperCase() : "CITOYEN");
                    }
                    
                    // contentX + 17 + 58 equals renderHome's text start at x + 75, and the pencil
                    // follows 8 px after the text.
                    int pencilX = contentX + 17 + 58 + tr.method_1727(displayStr) + 8;
                    int pencilY = avatarY + 32;
                    // The zone is padded 4 px before the glyph corner and 12 px after it.
                    if (mx >= pencilX - 4 && mx <= pencilX + 12 && my >= pencilY - 4 && my <= pencilY + 12) {
                        editingTitles = true;
                        selectedTitleSlot = 0;
                        titleListScrollRow = 0;
                        class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                        return true;
                    }
                    
                    // avatarY + 100 is where renderHome starts the biography card (45 + 100 below
                    // the page top).
                    int bioY = avatarY + avatarSize + 64;
                    int bioPencilX = contentX + 10 + tr.method_1727("§l📜 ÉPOPÉE") + 8;
                    int bioPencilY = bioY + 5;
                    if (mx >= bioPencilX - 4 && mx <= bioPencilX + 12 && my >= bioPencilY - 4 && my <= bioPencilY + 12) {
                        // Opens the popup with a copy of the saved biography.
                        editingBio = true;
                        draftBio = state.bioEpopee != null ? state.bioEpopee : "";
                        class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                        return true;
                    }
                }
                case EXPERTISES -> {
                    // In the masteries pages, the back link first leaves a domain detail; only
                    // from the hub does it close the masteries.
                    if (masteriesOpen) {
                        int masteryY = contentY + 4 - (int)scrollOffset;
                        if (mx >= contentX && mx <= contentX + 150 && my >= masteryY && my <= masteryY + 15) {
                            if (masteryDetail != null) { masteryDetail = null; masteryDomain = ""; } else { masteriesOpen = false; }
                            scrollOffset = 0; targetScrollOffset = 0;
                            return true;
                        }
                        // Hub card hit boxes use the same columns, 86 px pitch and 76 px height as
                        // renderMasteries.
                        if (masteryDetail == null && masteryHub != null && masteryHub.domains != null) {
                            int cols = contentW >= 500 ? 2 : 1;
                            int cardWm = (contentW - (cols - 1) * 10) / cols;
                            int start = masteryY + 42;
                            for (int i = 0; i < masteryHub.domains.length; i++) {
                                int cx = contentX + (i % cols) * (cardWm + 10);
                                int cy = start + (i / cols) * 86;
                                if (mx >= cx && mx <= cx + cardWm && my >= cy && my <= cy + 76) {
                                    loadMastery(masteryHub.domains[i].domain);
                                    scrollOffset = 0; targetScrollOffset = 0;
                                    return true;
                                }
                            }
                        }
                        // Breaks out of the switch, so the click ends up unhandled.
                        break;
                    }
                    if (selectedExpertise != -1) {
                        int scrollY = contentY + 15 - (int)scrollOffset;
                        if (mx >= contentX && mx <= contentX + 80 && my >= scrollY && my <= scrollY + 15) {
                            selectedExpertise = -1; return true;
                        }
                        // Starts at renderExpertiseDetail's 65 px header height and moves 50 px
                        // for each level with a reward or a title, as the rows are drawn.
                        int itemY = contentY + 65 - (int)scrollOffset;
                        String domain = DOMAINS[selectedExpertise];
                        int eLvl = selectedExpertise < state.expertises.size() ? state.expertises.get(selectedExpertise).level : 1;
                        
                        // itemY moves for levels that have a reward or a title. Rows are stacked
                        // with no gaps for empty levels.
                        for (int i = 1; i <= 100; i++) {
                            BackendSync.BattlePassReward reward = getReward(domain.toUpperCase(), i);
                            if (reward != null) {
                                boolean reached = eLvl >= i;
                                boolean claimed = false;
                                if (state.bpClaims != null) for (BackendSync.BPClaim c : state.bpClaims) {
                                    // Any matching claim marks the tier claimed.
                                    if (c.level == i && c.bp_type.equalsIgnoreCase(domain)) claimed = true;
                                }
                                if (reached && !claimed) {
                                    if (mx >= contentX + contentW - 70 && mx <= contentX + contentW - 10 && my >= itemY + 10 && my <= itemY + 30) {
                                        String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                                        // Failures are ignored here; success forces a state sync.
                                        BackendSync.claimBattlePassRewardAsync(uuid, domain.toUpperCase(), i, 
                                            success -> PhoneDataManager.forceSync(true), 
                                            err -> {});
                                        return true;
                                    }
                                }
                            }
                            if (reward != null || TitleTiers.getTitleAt(domain, i) != null) itemY += 50;
                        }
                    } else {
                        int scrollY = contentY + 10 - (int)scrollOffset;
                        // Opening the masteries clears any domain detail, resets scrolling and
                        // reloads the hub. The reload is skipped if a load is already pending.
                        if (mx >= contentX + contentW - 120 && mx <= contentX + contentW && my >= scrollY && my <= scrollY + 22) {
                            masteriesOpen = true; masteryDetail = null; masteryDomain = "";
                            scrollOffset = 0; targetScrollOffset = 0;
                            loadMasteryHub();
                            return true;
                        }
                        int cardW = contentW - 10;
                        int cardH = 50;
                        int generalY = scrollY + 30;

                        // Clic sur Pass Général
                        if (mx >= contentX + 5 && mx <= contentX + 5 + cardW && my >= generalY && my <= generalY + 58) {
                            // Same transition as the general card in mouseClicked: open PASS with
                            // both scroll axes reset.
                            currentTab = Tab.PASS;
                            targetHorizontalScrollOffset = 0;
                            horizontalScrollOffset = 0;
                            scrollOffset = 0;
                            targetScrollOffset = 0;
                            return true;
                        }

                        // Expertise cards begin 68 px below the general card, at a 56 px pitch.
                        int startY = generalY + 68;
                        for (int i = 0; i < 6; i++) {
                            int cx = contentX + 5;
                            int cy = startY + i * (cardH + 6);
                            if (mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH) {
                                selectedExpertise = i; targetScrollOffset = 0; return true;
                            }
                        }
                    }
                }
                // Arrow-form switch cases do not fall through, so a league click that hits nothing
                // ends at the final return false.
                case LEAGUE -> {
                    int leagueScrollY = contentY + 10 - (int)scrollOffset;
                    if (currentLeagueView == LeagueView.MAIN) {
                        for (int i = 0; i < 3; i++) {
                            // Cards use a 110 px pitch starting from contentW / 2 - 160.
                            int cx = contentX + (contentW / 2) - 160 + (i * 110);
                            int cy = leagueScrollY + 40;
                            if (mx >= cx && mx <= cx + 100 && my >= cy && my <= cy + 120) {
                                currentLeagueView = LeagueView.values()[i + 1]; return true;
                            }
                        }
                    } else if (currentLeagueView == LeagueView.ARENAS) {
                        if (mx >= contentX && mx <= contentX + 60 && my >= leagueScrollY && my <= leagueScrollY + 15) {
                            currentLeagueView = LeagueView.MAIN; return true;
                        }
                        // The badge grid mirrors renderLeagueArenas, including its bSize + 45 row
                        // pitch.
                        int bSize = (contentW - 60) / 4;
                        for (int i = 0; i < 8; i++) {
                            int curBx = contentX + (i % 4) * (bSize + 20);
                            int curBy = leagueScrollY + 40 + (i / 4) * (bSize + 45);
                            if (mx >= curBx && mx <= curBx + bSize && my >= curBy && my <= curBy + bSize) {
                                selectedBadge = i; currentLeagueView = LeagueView.DETAIL; return true;
                            }
                        }
                    } else if (currentLeagueView == LeagueView.DETAIL) {
                        if (mx >= contentX && mx <= contentX + 60 && my >= leagueScrollY && my <= leagueScrollY + 15) {
                            currentLeagueView = LeagueView.ARENAS; return true;
                        }
                    } else if (mx >= contentX && mx <= contentX + 60 && my >= leagueScrollY && my <= leagueScrollY + 15) {
                        currentLeagueView = LeagueView.MAIN; return true;
                    }
                }
                case QUESTS -> {
                    int scrollYQ = contentY + 10 - (int)scrollOffset;
                    int toggleW = 100;
                    int toggleX = contentX + contentW - toggleW;
                    // Flips only the local auto-track setting; this handler makes no backend call
                    // for it.
                    if (mx >= toggleX && mx <= toggleX + toggleW && my >= scrollYQ && my <= scrollYQ + 18) {
                        QuestManager.setAutoTrackEnabled(!QuestManager.isAutoTrackEnabled());
                        class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                        return true;
                    }
                    // The quest walk below follows the same steps as the one in mouseClicked and
                    // as renderQuests.
                    int qY = scrollYQ + 35;
                    
                    List<QuestManager.Quest> mainQuests = progressionStore.quests(OnyxProgressionStore.QuestSection.STORY);
                    if (!mainQuests.isEmpty()) {
                        qY += 20;
                        for (QuestManager.Quest qst : mainQuests) {
                            boolean expanded = qst.id.equals(selectedQuestId);
                            int rh = getQuestRectHeight(qst, expanded, tr, contentW);
                            if (processQuestClick(mx, my, contentX, qY, contentW, rh, qst)) return true;
                            qY += (expanded ? rh + 7 : 45);
                        }
                        qY += 10;
                    }
                    
                    List<QuestManager.Quest> secQuests = progressionStore.quests(OnyxProgressionStore.QuestSection.SECONDARY);
                    if (!secQuests.isEmpty()) {
                        qY += 20;
                        for (QuestManager.Quest qst : secQuests) {
                            boolean expanded = qst.id.equals(selectedQuestId);
                            int rh = getQuestRectHeight(qst, expanded, tr, contentW);
                            if (processQuestClick(mx, my, contentX, qY, contentW, rh, qst)) return true;
                            qY += (expanded ? rh + 7 : 45);
                        }
                        qY += 10;
                    }
                    
                    qY += 20;
                    for (QuestManager.Quest qst : progressionStore.quests(OnyxProgressionStore.QuestSection.DAILY)) {
                        boolean expanded = qst.id.equals(selectedQuestId);
                        int rh = getQuestRectHeight(qst, expanded, tr, contentW);
                        if (processQuestClick(mx, my, contentX, qY, contentW, rh, qst)) return true;
                        qY += (expanded ? rh + 7 : 45);
                    }
                    qY += 10;
                    qY += 20;
                    for (QuestManager.Quest qst : progressionStore.quests(OnyxProgressionStore.QuestSection.WEEKLY)) {
                        boolean expanded = qst.id.equals(selectedQuestId);
                        int rh = getQuestRectHeight(qst, expanded, tr, contentW);
                        if (processQuestClick(mx, my, contentX, qY, contentW, rh, qst)) return true;
                        qY += (expanded ? rh + 7 : 45);
                    }
                    qY += 10;
                    qY += 20;
                    for (QuestManager.Quest qst : progressionStore.quests(OnyxProgressionStore.QuestSection.MONTHLY)) {
                        boolean expanded = qst.id.equals(selectedQuestId);
                        int rh = getQuestRectHeight(qst, expanded, tr, contentW);
                        if (processQuestClick(mx, my, contentX, qY, contentW, rh, qst)) return true;
                        qY += (expanded ? rh + 7 : 45);
                    }
                }
                case PASS -> {
                    int backY = contentY + 10 - (int)scrollOffset;
                    // The back pill returns to EXPERTISES and resets both scroll axes.
                    if (mx >= contentX && mx <= contentX + 92 && my >= backY && my <= backY + 18) {
                        currentTab = Tab.EXPERTISES;
                        targetHorizontalScrollOffset = 0;
                        horizontalScrollOffset = 0;
                        scrollOffset = 0;
                        targetScrollOffset = 0;
                        return true;
                    }

                    int scrollYBP = contentY + 157 - (int)scrollOffset;
                    // A press on the track band starts a drag but does not return, so the same
                    // press can still claim a card below.
                    if (mx >= contentX && my >= scrollYBP && my <= scrollYBP + 170) {
                        isDraggingBattlePass = true;
                    }
                    int rewW = 120;
                    int rewH = 150;
                    int spacingBP = 10;
                    float hx = (contentX + 10 - horizontalScrollOffset);
                    int rowY = scrollYBP;
                    for (int i = 1; i <= 100; i++) {
                        int rx = (int)(hx + (i - 1) * (rewW + spacingBP));
                        boolean unlocked = state.globalLevel >= i;
                        boolean claimed = false;
                        if (state.bpClaims != null) {
                            for (BackendSync.BPClaim claim : state.bpClaims) {
                                if (claim.level == i && claim.bp_type.equals("GENERAL")) {
                                    claimed = true; break;
                                }
                            }
                        }
                        if (unlocked && !claimed) {
                            // Here the whole card of a reachable, unclaimed tier claims it, not
                            // only its bottom strip.
                            if (mx >= rx && mx <= rx + rewW && my >= rowY && my <= rowY + rewH) {
                                String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                                BackendSync.claimBattlePassRewardAsync(uuid, "GENERAL", i, 
                                    success -> PhoneDataManager.forceSync(true), 
                                    err -> class_310.method_1551().execute(() -> { if (class_310.method_1551().field_1724 != null) class_310.method_1551().field_1724.method_7353(class_2561.method_43470("§cErreur BP: " + err), false); }));
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Polled by the caller; nothing in this class resets it.
     */
    public boolean shouldCloseApp() {
        return shouldCloseApp;
    }

    // ── Title Edit Popup ───────────────────────────────────────────────────────

    private void renderTitleEditPopup(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        // The popup is 360 by 220 px, centred in the panel. It holds three slots 24 px apart from
        // by + 32, a hint line, then a two-column grid of 155 by 15 px cells at a 19 px row pitch
        // showing up to six titles, and two footer buttons 26 px above the bottom.
        // handleTitleEditClick repeats every one of these numbers.
        int boxW = 360;
        int boxH = 220;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;

        PhoneState state = PhoneDataManager.getState();

        // Backdrop
        ctx.method_25294(x, y, x + w, y + h, 0x90000000);
        // Two layered rounded rects form the panel and its blue outline.
        ModernRenderer.drawGlassRect(ctx, bx, by, boxW, boxH, 16, 0xE01A1A24);
        ModernRenderer.drawGlassRect(ctx, bx - 1, by - 1, boxW + 2, boxH + 2, 17, 0x6060A5FA);

        boolean isEn = isEnglish();
        ctx.method_25300(tr, isEn ? "§b§lEDIT TITLES" : "§b§lÉDITION DES TITRES", bx + boxW / 2, by + 12, 0xFFFFFFFF);

        // Slots
        int slotY = by + 32;
        int slotW = boxW - 40;
        int slotH = 20;

        // Primary Slot
        boolean hov1 = mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH;
        // The selected slot is tinted; it is the target of the next list click or unequip.
        boolean sel1 = selectedTitleSlot == 0;
        ModernRenderer.drawGlassRect(ctx, bx + 20, slotY, slotW, slotH, 8,
                sel1 ? 0x4060A5FA : (hov1 ? 0x25FFFFFF : 0x15FFFFFF));
        // A blank id from TitleSelectionManager.at is shown as None or Aucun.
        String primaryId = TitleSelectionManager.at(state.selectedTitles, 0);
        String pTitle = primaryId.isBlank() ? (isEn ? "None" : "Aucun") : formatTitle(primaryId);
        ctx.method_51433(tr, (isEn ? "§7Primary: §b" : "§7Principal: §b") + pTitle, bx + 28, slotY + 6, 0xFFFFFFFF, false);

        slotY += 24;
        // Secondary 1
        boolean hov2 = mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH;
        boolean sel2 = selectedTitleSlot == 1;
        ModernRenderer.drawGlassRect(ctx, bx + 20, slotY, slotW, slotH, 8,
                sel2 ? 0x4060A5FA : (hov2 ? 0x25FFFFFF : 0x15FFFFFF));
        String secondaryId1 = TitleSelectionManager.at(state.selectedTitles, 1);
        String sTitle1 = secondaryId1.isBlank() ? (isEn ? "None" : "Aucun") : formatTitle(secondaryId1);
        ctx.method_51433(tr, (isEn ? "§7Secondary 1: §b" : "§7Secondaire 1: §b") + sTitle1, bx + 28, slotY + 6, 0xFFFFFFFF, false);

        slotY += 24;
        // Secondary 2
        boolean hov3 = mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH;
        boolean sel3 = selectedTitleSlot == 2;
        ModernRenderer.drawGlassRect(ctx, bx + 20, slotY, slotW, slotH, 8,
                sel3 ? 0x4060A5FA : (hov3 ? 0x25FFFFFF : 0x15FFFFFF));
        String secondaryId2 = TitleSelectionManager.at(state.selectedTitles, 2);
        String sTitle2 = secondaryId2.isBlank() ? (isEn ? "None" : "Aucun") : formatTitle(secondaryId2);
        ctx.method_51433(tr, (isEn ? "§7Secondary 2: §b" : "§7Secondaire 2: §b") + sTitle2, bx + 28, slotY + 6, 0xFFFFFFFF, false);

        // Titre selection list
        int listY = slotY + 26;
        // The list starts 26 px below the third slot, with another 12 px for this hint line.
        ctx.method_51433(tr, isEn ? "§7Unlocked titles (click to equip to selected slot):" : "§7Titres débloqués (cliquer pour équiper au slot sélectionné) :", bx + 20, listY, 0xFF94A3B8, false);
        listY += 12;

        List<BackendSync.TitleData> unlocked = state.unlockedTitles;
        if (unlocked == null || unlocked.isEmpty()) {
            ctx.method_25300(tr, "§8Aucun titre débloqué", bx + boxW / 2, listY + 15, 0xFF64748B);
        } else {
            int gridW = (boxW - 50) / 2;
            int gridH = 15;
            int totalRows = (unlocked.size() + 1) / 2;
            // Clamped again while drawing, so the window stays valid if the list shrank since the
            // last scroll.
            titleListScrollRow = class_3532.method_15340(titleListScrollRow, 0, Math.max(0, totalRows - 3));
            
            // Two titles per row: at row 1 of a 9-title list, the window covers indices 2 to 7 and
            // the counter reads "3–8 / 9".
            int first = titleListScrollRow * 2;
            int end = Math.min(unlocked.size(), first + 6);

            // Compteur de défilement
            String range = (first + 1) + "–" + end + " / " + unlocked.size();
            ctx.method_51433(tr, range, bx + boxW - 20 - tr.method_1727(range), listY - 12, 0xFF64748B, false);

            for (int i = first; i < end; i++) {
                int tx = bx + 20 + (i % 2) * (gridW + 10);
                int ty = listY + ((i - first) / 2) * (gridH + 4);
                
                String tId = unlocked.get(i).id;
                String tName = unlocked.get(i).name;
                // Titles equipped in any slot get a green cell.
                boolean isEquipped = state.selectedTitles != null && state.selectedTitles.contains(tId);
                
                boolean hovT = mx >= tx && mx <= tx + gridW && my >= ty && my <= ty + gridH;
                ModernRenderer.drawGlassRect(ctx, tx, ty, gridW, gridH, 6, 
                        isEquipped ? 0x3055FF55 : (hovT ? 0x20FFFFFF : 0x10FFFFFF));
                
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(tx + 4, ty + 4, 0);
                ctx.method_51448().method_22905(0.8f, 0.8f, 1f);
                ctx.method_51433(tr, unlocked.get(i).color + tName, 0, 0, 0xFFFFFFFF, true);
                ctx.method_51448().method_22909();
            }
        }

        // Footer controls
        int btnY = by + boxH - 26;
        // Unequip button
        boolean hovUn = mx >= bx + 20 && mx <= bx + 160 && my >= btnY && my <= btnY + 18;
        // Unequip clears whichever slot is selected.
        ModernRenderer.drawGlassRect(ctx, bx + 20, btnY, 140, 18, 8, hovUn ? 0xFFEF4444 : 0x80DC2626);
        ctx.method_25300(tr, isEn ? "UNEQUIP SLOT" : "DÉTIQUETER LE SLOT", bx + 90, btnY + 5, 0xFFFFFFFF);

        // Close button
        boolean hovClose = mx >= bx + boxW - 120 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18;
        // This button is the only way to close the popup; clicks elsewhere stay inside it.
        ModernRenderer.drawGlassRect(ctx, bx + boxW - 120, btnY, 100, 18, 8, hovClose ? 0xFF60A5FA : 0x803B82F6);
        ctx.method_25300(tr, isEn ? "CLOSE" : "FERMER", bx + boxW - 70, btnY + 5, 0xFFFFFFFF);
    }

    // ── Bio Edit Popup ─────────────────────────────────────────────────────────

    private void renderBioEditPopup(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        // The biography popup is 320 by 190 px, centred in the panel, with a 95 px text area and
        // two 130 px buttons 26 px above the bottom. handleBioEditClick repeats these positions.
        int boxW = 320;
        int boxH = 190;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;

        // Backdrop
        ctx.method_25294(x, y, x + w, y + h, 0x90000000);
        ModernRenderer.drawGlassRect(ctx, bx, by, boxW, boxH, 16, 0xE01A1A24);
        ModernRenderer.drawGlassRect(ctx, bx - 1, by - 1, boxW + 2, boxH + 2, 17, 0x6060A5FA);

        boolean isEn = isEnglish();
        ctx.method_25300(tr, isEn ? "§b§lEDIT EPIC STORY" : "§b§lMODIFIER L'ÉPOPÉE", bx + boxW / 2, by + 12, 0xFFFFFFFF);

        ctx.method_51433(tr, isEn ? "YOUR EPIC STORY (BIOGRAPHY):" : "VOTRE ÉPOPÉE (BIOGRAPHIE) :", bx + 20, by + 30, 0xFF94A3B8, false);

        // Bio text area box
        ModernRenderer.drawGlassRect(ctx, bx + 20, by + 44, boxW - 40, 95, 8, 0x20FFFFFF);

        // Blinking cursor, toggled every 500 ms
        String cursor = (System.currentTimeMillis() / 500) % 2 == 0 ? "§b|" : "";
        // An empty draft shows a short invitation after the cursor.
        String displayBio = draftBio.isEmpty() ? (isEn ? cursor + " §8Click to write..." : cursor + " §8Cliquez pour écrire...") : draftBio + cursor;
        List<class_5481> lines = tr.method_1728(class_2561.method_43470(displayBio), boxW - 55);
        for (int i = 0; i < lines.size(); i++) {
            ctx.method_51430(tr, lines.get(i), bx + 28, by + 50 + i * 11, 0xFFE2E8F0, false);
        }

        // Footer controls
        int btnY = by + boxH - 26;
        // Save and cancel zones, each 130 by 18 px.
        boolean hovSave = mx >= bx + 20 && mx <= bx + 150 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawGlassRect(ctx, bx + 20, btnY, 130, 18, 8, hovSave ? 0xFF10B981 : 0x80059669);
        ctx.method_25300(tr, isEn ? "SAVE" : "ENREGISTRER", bx + 85, btnY + 5, 0xFFFFFFFF);

        boolean hovCancel = mx >= bx + boxW - 150 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18;
        ModernRenderer.drawGlassRect(ctx, bx + boxW - 150, btnY, 130, 18, 8, hovCancel ? 0xFFEF4444 : 0x80DC2626);
        ctx.method_25300(tr, isEn ? "CANCEL" : "ANNULER", bx + boxW - 85, btnY + 5, 0xFFFFFFFF);
    }

    // ── Input Handling ────────────────────────────────────────────────────────

    private void handleTitleEditClick(double mx, double my, int x, int y, int w, int h) {
        // Mirrors renderTitleEditPopup's geometry. The checks run top to bottom, and each hit
        // plays the click sound and returns.
        int boxW = 360;
        int boxH = 220;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;

        int slotY = by + 32;
        int slotW = boxW - 40;
        int slotH = 20;
        // Slot rows are hit-tested before anything else.
        if (mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH) {
            selectedTitleSlot = 0;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }

        slotY += 24;
        if (mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH) {
            selectedTitleSlot = 1;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }

        slotY += 24;
        if (mx >= bx + 20 && mx <= bx + 20 + slotW && my >= slotY && my <= slotY + slotH) {
            selectedTitleSlot = 2;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }

        // Same list origin as when drawing: 26 px below the third slot, plus the 12 px hint line.
        int listY = slotY + 26 + 12;
        PhoneState state = PhoneDataManager.getState();
        List<BackendSync.TitleData> unlocked = state.unlockedTitles;
        if (unlocked != null && !unlocked.isEmpty()) {
            int gridW = (boxW - 50) / 2;
            int gridH = 15;
            int totalRows = (unlocked.size() + 1) / 2;
            titleListScrollRow = class_3532.method_15340(titleListScrollRow, 0, Math.max(0, totalRows - 3));

            int first = titleListScrollRow * 2;
            int end = Math.min(unlocked.size(), first + 6);
            for (int i = first; i < end; i++) {
                int tx = bx + 20 + (i % 2) * (gridW + 10);
                int ty = listY + ((i - first) / 2) * (gridH + 4);
                if (mx >= tx && mx <= tx + gridW && my >= ty && my <= ty + gridH) {
                    // Equips the clicked title into the selected slot through
                    // TitleSelectionManager.
                    TitleSelectionManager.equip(selectedTitleSlot, unlocked.get(i).id);
                    class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
                    return;
                }
            }
        }

        int btnY = by + boxH - 26;
        if (mx >= bx + 20 && mx <= bx + 160 && my >= btnY && my <= btnY + 18) {
            TitleSelectionManager.clear(selectedTitleSlot);
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }
        // Only the close button ends title editing.
        if (mx >= bx + boxW - 120 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18) {
            editingTitles = false;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }
    }

    /**
     * Save sends draftBio and closes the popup at once. bioEpopee is updated and saved only when
     * the backend reports success, and failures are ignored. Cancel closes without keeping the
     * draft.
     */
    private void handleBioEditClick(double mx, double my, int x, int y, int w, int h) {
        int boxW = 320;
        int boxH = 190;
        int bx = x + (w - boxW) / 2;
        int by = y + (h - boxH) / 2;

        int btnY = by + boxH - 26;
        if (mx >= bx + 20 && mx <= bx + 150 && my >= btnY && my <= btnY + 18) {
            String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
            String bioToSubmit = draftBio;
            BackendSync.updateBioAsync(uuid, bioToSubmit, success -> {
                PhoneState state = PhoneDataManager.getState();
                state.bioEpopee = bioToSubmit;
                PhoneDataManager.saveAsync();
            }, err -> {});
            editingBio = false;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }
        if (mx >= bx + boxW - 150 && mx <= bx + boxW - 20 && my >= btnY && my <= btnY + 18) {
            editingBio = false;
            class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1f));
            return;
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private String formatTitle(String id) {
        // Turns a title id into display text: "champion_default" becomes "CHAMPION" and
        // "safari_king" becomes "SAFARI KING". Null gives "".
        if (id == null) return "";
        return id.toUpperCase().replace("_DEFAULT", "").replace("_", " ").trim();
    }

    /**
     * Reads the language choice from LanguageUtil on every call, so a language change shows on the
     * next frame.
     */
    private boolean isEnglish() {
        return LanguageUtil.isEnglish();
    }

}
