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

public class OnyxLeagueDashboard {

    /* ================== ENUMS ================== */
    private static final Map<String, class_2960> SPRITE_CACHE = new HashMap<>();
    private static final Map<String, class_1799> ITEM_STACK_CACHE = new HashMap<>();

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
     * PASS is omitted, so the sidebar never shows it.
     */
    private static final Tab[] VISIBLE_TABS = {
            Tab.HOME, Tab.EXPERTISES, Tab.LEAGUE, Tab.QUESTS, Tab.LEADERBOARD
    };

    public enum LeagueView {
        MAIN, INFOS, HISTORY, ARENAS, DETAIL
    }

    /* ================== STATE ================== */
    private Tab currentTab = Tab.HOME;
    private LeagueView currentLeagueView = LeagueView.MAIN;
    private int selectedExpertise = -1;
    private int selectedBadge = -1;
    private float scrollOffset = 0.0f, targetScrollOffset = 0.0f;
    private float horizontalScrollOffset = 0.0f, targetHorizontalScrollOffset = 0.0f;
    private float animationTimer = 0;
    private boolean isDraggingBattlePass = false;
    private String selectedQuestId = null;
    private float maxScrollOffset = 0;
    private String bioText = "";

    private int regPhase = -1;
    private float regAnimProgress = 0.0f;
    private float bootProgress = 0.0f;
    private long regStartTime = 0;

    private int tourStep = -1;
    private int localStepOverride = -1;
    private boolean shouldCloseApp = false;
    private boolean editingTitles = false;
    private int selectedTitleSlot = 0;
    private int titleListScrollRow = 0;

    private boolean editingBio = false;
    private String draftBio = "";
    private final OnyxProgressionStore progressionStore = OnyxProgressionStore.get();
    private boolean masteriesOpen;
    private BackendSync.MasteryHubResponse masteryHub;
    private BackendSync.MasteryResponse masteryDetail;
    private String masteryDomain = "";
    private boolean masteryLoading;

    public OnyxLeagueDashboard() {
        loadMasteryHub();
    }

    private void loadMasteryHub() {
        // Guards against a second hub request while one is pending. Both callbacks clear the flag.
        if (masteryLoading) return;
        masteryLoading = true;
        progressionStore.loadMasteryHub(value -> {
            masteryHub = value;
            masteryLoading = false;
        }, error -> masteryLoading = false);
    }

    private void loadMastery(String domain) {
        // A null domain is treated as the empty domain.
        masteryDomain = domain == null ? "" : domain;
        // A cached result returns early without a network request.
        masteryDetail = progressionStore.mastery(masteryDomain);
        if (masteryDetail != null) return;
        masteryLoading = true;
        progressionStore.loadMastery(masteryDomain, value -> {
            // The response is kept only if the user has not switched to another domain meanwhile.
            // The loading flag is cleared either way.
            if (masteryDomain.equalsIgnoreCase(value.domain)) {
                masteryDetail = value;
            }
            masteryLoading = false;
        }, error -> masteryLoading = false);
    }

    /* ================== LOGIC ================== */

    public void resetOnboardingState() {
        // Phases 1 and 2 go back to 0 with their start time cleared. Phases -1 and 3 are left
        // unchanged.
        if (regPhase == 1 || regPhase == 2) {
            regPhase = 0;
            regStartTime = 0;
        }
        // Reset the tour if it was in one of its initial steps
        if (this.tourStep != -1 && this.tourStep <= 7) {
            this.tourStep = -1;
        }
    }

    public void tick() {
        PhoneDataManager.syncWithBackend();
    }

    public void render(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        // This advances once per render call, so animation speed follows the frame rate.
        animationTimer += 0.05f;
        scrollOffset = class_3532.method_16439(0.15f, scrollOffset, targetScrollOffset);
        horizontalScrollOffset = class_3532.method_16439(0.15f, horizontalScrollOffset, targetHorizontalScrollOffset);
        ctx.method_25294(x, y, x + w, y + h, 0xFF0D0D12);

        // ROBUST STATE CHECK for Step 6 Transition
        QuestManager.Quest q = QuestManager.getMainQuest("spawn_intro_quest");

        // CLEANUP: Clear local override if server has caught up
        if (q != null && localStepOverride != -1 && q.progress >= localStepOverride) {
            // The override is cleared only once the quest reports at least the same step. While
            // the quest is null, the override stays in force.
            localStepOverride = -1;
        }

        int qProg = q != null ? q.progress : -1;
        int stateProg = PhoneDataManager.getState().onboarding_step;
        // The local override wins until the server catches up. Otherwise the higher of quest
        // progress and onboarding_step counts: qProg 5 with stateProg 6 gives 6, and with no quest
        // qProg is -1, so stateProg alone decides.
        int effectiveProgress = (localStepOverride != -1) ? localStepOverride : Math.max(qProg, stateProg);

        boolean needsInit = !PhoneDataManager.getState().onyx_os_initialized || PhoneDataManager.getState().bioEpopee.isEmpty();

        // Step 6 counts as passed unless the registration is still in phase 0 or 1
        boolean alreadyPassed = effectiveProgress >= 6 && (regPhase == -1 || regPhase == 2 || regPhase == 3);

        // Show the registration while it runs or finishes (regPhase 0 to 3), while the profile
        // is incomplete, or at step 5 when step 6 has not been passed yet
        boolean showingReg = (regPhase == 3) || (regPhase >= 0 && regPhase <= 2) || needsInit ||
                (!alreadyPassed && ((regPhase == 2) || (effectiveProgress == 5) || (effectiveProgress == -1 && needsInit)));

        // The registration screen replaces the whole dashboard, so the sidebar, content, tour and
        // popups are not drawn while it shows.
        if (showingReg) {
            renderRegistration(ctx, tr, x, y, w, h, mx, my);
            return;
        }

        int sidebarW = 85;
        renderSidebar(ctx, tr, x, y, sidebarW, h, mx, my);

        int contentX = x + sidebarW + 15;
        int contentY = y + 15;
        int contentW = w - sidebarW - 30;
        int contentH = h - 30;

        // Reset every frame. Only renderHome sets it here, so other tabs leave it at 0 and the
        // scrollbar stays hidden.
        maxScrollOffset = 0;
        // The bounds reach 5 px past the content area on each side. The matching call after the
        // switch closes this region before the tour, scrollbar and popups are drawn.
        ctx.method_44379(contentX - 5, contentY - 5, contentX + contentW + 5, contentY + contentH + 5);
        scrollOffset = class_3532.method_16439(0.15f, scrollOffset, targetScrollOffset);
        // Snap once within 0.1 so the offset settles exactly on the target instead of approaching
        // it forever.
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1) scrollOffset = targetScrollOffset;

        // The masteries view takes precedence over the expertise detail, and both apply only on
        // the EXPERTISES tab.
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
        drawScrollbar(ctx, x + w - 10, y + 15, h - 30);

        // The title editor takes precedence over the bio editor, so at most one popup is drawn.
        if (editingTitles) {
            renderTitleEditPopup(ctx, tr, x, y, w, h, mx, my);
        } else if (editingBio) {
            renderBioEditPopup(ctx, tr, x, y, w, h, mx, my);
        }
    }

    private void drawScrollbar(class_332 ctx, int x, int y, int h) {
        // This also prevents a division by zero in the thumb position below.
        if (maxScrollOffset <= 0) return;
        // Thumb height is proportional to the visible share, with a 30 px minimum. For example, h
        // 200 and max 200 give 200/400*200 = 100.
        int thumbH = Math.max(30, (int) ((float) h / (maxScrollOffset + h) * h));
        // At scrollOffset 100 of max 200 with h 200 and thumb 100, the thumb sits 50 px down.
        int thumbY = y + (int) ((scrollOffset / maxScrollOffset) * (h - thumbH));
        ModernRenderer.drawRoundedRect(ctx, x, y, 6, h, 3, 0x20FFFFFF);
        ModernRenderer.drawRoundedRect(ctx, x, thumbY, 6, thumbH, 3, 0x80FFFFFF);
    }

    private boolean processQuestClick(double mx, double my, int x, int y, int w, int rh, QuestManager.Quest q) {
        // The hit area stops 7 px short of the row height, which leaves the gap between cards
        // unclickable.
        if (mx >= x && mx <= x + w && my >= y && my <= y + rh - 7) {
            boolean expanded = q.id.equals(selectedQuestId);
            // The claim button sits at the top right and exists only for completed quests. The
            // track button sits at the bottom right and exists only when expanded. Claim is
            // checked first.
            boolean clickedButton = q.isCompleted() && mx >= x + w - 100 && mx <= x + w - 10 && my >= y + 5 && my <= y + 25;
            boolean isTrackButton = expanded && mx >= x + w - 100 && mx <= x + w - 10 && my >= y + rh - 25 && my <= y + rh - 5;

            if (clickedButton && !q.claimed) {
                // The backend receives the player UUID without dashes and in lower case.
                String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                net.velneza.network.BackendSync.claimQuestRewardAsync(uuid, q.id, success -> {
                    if (success) {
                        // execute hands the refresh to the client rather than running it inside
                        // the callback.
                        class_310.method_1551().execute(() -> net.velneza.client.phone.QuestManager.refreshQuests(uuid, true));
                    }
                });
                class_310.method_1551().method_1483().method_4873(class_1109.method_4758(net.velneza.sound.ModSounds.PC_CLICK, 1.0f));
            } else if (isTrackButton && !q.claimed) {
                String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                String currentTrackedId = QuestManager.getTrackedQuest() != null ? QuestManager.getTrackedQuest().id : null;
                // Tracking the already-tracked quest sends null, which untracks it.
                String questToTrack = q.id.equals(currentTrackedId) ? null : q.id;
                net.velneza.network.BackendSync.trackQuestAsync(uuid, questToTrack, success -> {
                    if (success) {
                        class_310.method_1551().execute(() -> net.velneza.client.phone.QuestManager.setTrackedQuestId(questToTrack));
                    }
                });
                class_310.method_1551().method_1483().method_4873(class_1109.method_4758((class_3414) net.minecraft.class_3417.field_15015.comp_349(), 1.0f));
            } else {
                // Any other click, including one on a claimed quest, toggles expansion. Only one
                // quest is expanded at a time.
                if (q.id.equals(selectedQuestId)) selectedQuestId = null;
                else selectedQuestId = q.id;
                class_310.method_1551().method_1483().method_4873(class_1109.method_4758((class_3414) net.minecraft.class_3417.field_15015.comp_349(), 1.0f));
            }
            return true;
        }
        return false;
    }

    /**
     * This must follow the same layout as the expanded quest card: 12 px per description line
     * wrapped at w-30, and 10 px per step line at w-40. For example, a two-line description with
     * no current step gives 45+24+16+30 = 115.
     */
    private int getQuestRectHeight(QuestManager.Quest q, boolean expanded, class_327 tr, int w) {
        if (!expanded) return 38;
        int h = 45;
        boolean en = isEnglish();

        String descText = (en && q.descriptionEn != null && !q.descriptionEn.isEmpty()) ? q.descriptionEn : q.description;
        if (descText != null && !descText.isEmpty()) {
            // Literal backslash-n sequences in the text count as paragraph breaks.
            String[] paragraphs = descText.replace("\\n", "\n").split("\n");
            for (String para : paragraphs) {
                java.util.List<class_5481> lines = tr.method_1728(class_2561.method_43470(para), w - 30);
                h += lines.size() * 12;
            }
        } else {
            h += 12;
        }

        h += 16; // Category line
        if (!QuestManager.safariHuntProgressHint(q, en).isBlank()) {
            h += 12;
        }

        QuestManager.Step step = q.getCurrentStep();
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

        h += 30; // Progress bar + button space
        return h;
    }

    private void renderSidebar(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 0, 0x15FFFFFF);
        ctx.method_25294(x + w, y + 10, x + w + 1, y + h - 10, 0x20FFFFFF);
        Tab[] tabs = VISIBLE_TABS;
        int itemH = 38;
        int startY = y + 15;
        for (int i = 0; i < tabs.length; i++) {
            // Each item is 38 px plus a 4 px gap, so the fifth item ends 206 px below startY.
            int ty = startY + i * (itemH + 4);
            // PASS has no sidebar entry, so EXPERTISES stays highlighted while PASS is open.
            boolean active = (currentTab == tabs[i] || (tabs[i] == Tab.EXPERTISES && currentTab == Tab.PASS));
            boolean hovered = mx >= x && mx <= x + w && my >= ty && my <= ty + itemH;
            if (active) {
                // pulse ranges from 0.6 to 1.0, which gives a fill alpha of 28 to 48.
                float pulse = (float) Math.sin(animationTimer * 2.0f) * 0.2f + 0.8f;
                int alpha = (int) (48 * pulse);
                ModernRenderer.drawGlassRect(ctx, x + 5, ty, w - 10, itemH, 8, (alpha << 24) | 0xFFFFFF);
                ctx.method_25294(x + 5, ty + 6, x + 6, ty + itemH - 6, 0xFF06B6D4);
            } else if (hovered) ModernRenderer.drawGlassRect(ctx, x + 8, ty + 2, w - 16, itemH - 4, 6, 0x10FFFFFF);
            int iconColor = active ? 0xFFFFFFFF : (hovered ? 0xFFBBC4D1 : 0xFF64748B);
            ctx.method_25300(tr, tabs[i].icon, x + w / 2, ty + 6, iconColor);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_22904(x + w / 2.0, ty + 23, 0);
            ctx.method_51448().method_22905(0.65f, 0.65f, 1.0f);
            ctx.method_25300(tr, tabs[i].label, 0, 0, active ? 0xFF06B6D4 : 0xFF64748B);
            ctx.method_51448().method_22909();
        }
    }

    private void renderHome(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        PhoneState state = PhoneDataManager.getState();
        int scrollY = y - (int) scrollOffset;

        ctx.method_51433(tr, "BIENVENUE SUR §lONYX DASHBOARD", x, scrollY, 0xFFFFFFFF, true);
        ctx.method_51433(tr, "§7Sommaire de votre progression en temps réel", x, scrollY + 12, 0xFF94A3B8, false);
        scrollY += 45;

        // PANNEAU PROFIL (Avatar au LUXE)
        ModernRenderer.drawGlassRect(ctx, x, scrollY, w, 85, 16, 0x20FFFFFF);
        ctx.method_25294(x, scrollY, x + w, scrollY + 1, 0x30FFFFFF);
        // Halo alpha oscillates between 20 and 80 over the cyan accent colour.
        int haloAlpha = (int) (Math.sin(animationTimer * 3.0f) * 30.0 + 50.0);
        ModernRenderer.drawCircle(ctx, x + 35, scrollY + 42, 24, (haloAlpha << 24) | 0x6B6D4);
        ModernRenderer.drawCircle(ctx, x + 35, scrollY + 42, 20, 0xFF1A1A1A);
        String spriteName = state.trainer_sprite != null ? state.trainer_sprite : "unknown.png";
        // The identifier is built once per sprite name. A missing sprite falls back to
        // "unknown.png".
        class_2960 spriteId = SPRITE_CACHE.computeIfAbsent(spriteName, k -> class_2960.method_60655("velneza", "textures/gui/pc/trainers/" + k));
        ctx.method_25290(spriteId, x + 17, scrollY + 24, 0.0f, 0.0f, 36, 36, 36, 36);

        String username = class_310.method_1551().method_1548().method_1676().toUpperCase();
        ctx.method_51433(tr, "§l" + username, x + 75, scrollY + 18, 0xFFFFFFFF, true);

        String displayStr;
        if (TitleSelectionManager.hasAny(state.selectedTitles)) {
            StringBuilder titleDisplay = new StringBuilder();
            // Up to three title slots are shown. Blank slots are skipped, and the separator goes
            // only between non-blank titles.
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
        int pencilY = scrollY + 32;
        ctx.method_51433(tr, "✏", pencilX, pencilY, 0xFF60A5FA, true);

        // Zero required XP shows an empty bar instead of dividing by zero.
        float progress = state.globalXpRequired > 0 ? (float) state.globalXp / state.globalXpRequired : 0f;
        ModernRenderer.drawProgressBar(ctx, x + 75, scrollY + 52, w - 105, 6, progress, 0xFF06B6D4, 0x15FFFFFF);
        ctx.method_51433(tr, "LEVEL " + state.globalLevel, x + w - 85, scrollY + 32, 0xFFFFFFFF, true);
        ctx.method_51433(tr, "§7" + state.globalXp + " / " + state.globalXpRequired + " XP", x + 75, scrollY + 62, 0xFF64748B, false);

        if (state.streakDays > 0) {
            // Locale.US keeps a decimal point, so 1.5 renders as " (x1.50)".
            String multText = String.format(java.util.Locale.US, " (x%.2f)", state.streakBonusMultiplier);
            ctx.method_51433(tr, "§6🔥 " + state.streakDays + "j streak§e" + multText, x + 75, scrollY + 72, 0xFFF59E0B, false);
        }
        scrollY += 100;

        // ÉPOPÉE (RÉCIT DU DRESSEUR)
        ModernRenderer.drawGlassRect(ctx, x, scrollY, w, 40, 10, 0x15FFFFFF);
        ctx.method_51433(tr, "§l📜 ÉPOPÉE", x + 10, scrollY + 5, 0xFFFFFFFF, true);

        // Crayon pour éditer l'épopée
        int bioPencilX = x + 10 + tr.method_1727("§l📜 ÉPOPÉE") + 8;
        int bioPencilY = scrollY + 5;
        ctx.method_51433(tr, "✏", bioPencilX, bioPencilY, 0xFF60A5FA, true);

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 10, scrollY + 18, 0);
        ctx.method_51448().method_22905(0.85f, 0.85f, 1.0f);
        // Bios longer than 80 characters are cut to 80 and followed by "...".
        String bio = (state.bioEpopee != null && !state.bioEpopee.isEmpty()) ? (state.bioEpopee.length() > 80 ? state.bioEpopee.substring(0, 80) + "..." : state.bioEpopee) : "Aucune épopée rédigée. Cliquez sur le crayon pour écrire l'histoire de votre personnage.";
        ctx.method_51433(tr, "§7" + bio, 0, 0, 0xFF94A3B8, false);
        ctx.method_51448().method_22909();
        scrollY += 50;

        ctx.method_51433(tr, "§lSTATISTIQUES COMPÉTITIVES", x, scrollY, 0xFFFFFFFF, true);
        scrollY += 15;
        // Three cards share two 10 px gaps. For example, w 300 gives cards of 93 px.
        int compW = (w - 20) / 3;
        renderStatSquare(ctx, tr, x, scrollY, compW, "WIN RATE", String.format("%.0f%%", state.winRate * 100), "📈", 0xFF06B6D4);
        renderStatSquare(ctx, tr, x + compW + 10, scrollY, compW, "SKILL STREAK", state.skillStreak + " WINS", "🔥", 0xFFEF4444);
        renderStatSquare(ctx, tr, x + 2 * (compW + 10), scrollY, compW, "TOTAL WINS", String.valueOf(state.winsTotal), "⚔", 0xFFF59E0B);
        scrollY += 85;

        int cardW = (w - 20) / 3;
        // The total is never below the count, so the display cannot read like 12/10.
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
        // The percentage is truncated, so 2 of 3 shows 66. With no quests it shows 0.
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
        String[] expNames = {"SAFARI HUNTER", "LE FARMER", "COLLECTIONNEUR", "DRESSEUR PRO", "EXPLORATEUR", "CHALLENGER"};
        int[] expColors = {0xFF10B981, 0xFFF59E0B, 0xFF8B5CF6, 0xFF06B6D4, 0xFF10B981, 0xFFEF4444};
        // At most six expertises are shown. With none, six placeholders at level 1 and 0/100 XP
        // are drawn.
        int count = Math.min(6, exps.size());
        if (count == 0) count = 6;
        for (int i = 0; i < count; i++) {
            int col = i < expColors.length ? expColors[i] : 0xFF06B6D4;
            // Two columns of 32 px rows, where index 3 lands in the right column of the second
            // row.
            int ex = x + (i % 2) * (expW + 10);
            int ey = scrollY + (i / 2) * 32;
            if (i < exps.size()) {
                PhoneState.ExpertiseState e = exps.get(i);
                String name = i < expNames.length ? expNames[i] : e.domain.toUpperCase();
                // A required XP of 0 is replaced by 100 so the mini bar has a non-zero divisor.
                renderMiniExp(ctx, tr, ex, ey, expW, name, e.level, e.xpCurrent, e.xpRequired > 0 ? e.xpRequired : 100, col);
            } else {
                String name = i < expNames.length ? expNames[i] : "EXPERTISE";
                renderMiniExp(ctx, tr, ex, ey, expW, name, 1, 0, 100, col);
            }
        }

        // The row count is rounded up, so five entries take three rows.
        scrollY += ((count + 1) / 2) * 32;
        // scrollY already had scrollOffset subtracted, so adding it back gives the full content
        // bottom. Only the part below y+h is scrollable.
        maxScrollOffset = Math.max(0, scrollY + scrollOffset - (y + h));
    }

}
