package net.velneza.client.gui;
import java.util.List;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.TitleSelectionManager;
import net.velneza.client.progression.OnyxProgressionStore;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

/**
 * Click handling for the league dashboard phone app. Hit boxes are derived from the bounds passed
 * in, so they must stay in step with the drawn layout.
 */
public class OnyxLeagueDashboard {

    public enum Tab {
        HOME("🏠", "DASHBOARD"),
        EXPERTISES("⭐", "EXPERTISES"),
        LEAGUE("🏆", "ONYX LEAGUE"),
        QUESTS("📋", "QUÊTES"),
        PASS("🎖", "BATTLE PASS"),
        LEADERBOARD("📊", "LEADERBOARD");
        public final String icon;
        public final String label;
        Tab(String icon, String label) { this.icon = icon; this.label = label; }
    }

    /**
     * PASS is left out of the sidebar. It is opened only from the general pass card in EXPERTISES
     * and left by its back button.
     */
    private static final Tab[] VISIBLE_TABS = {Tab.HOME, Tab.EXPERTISES, Tab.LEAGUE, Tab.QUESTS, Tab.LEADERBOARD};

    /**
     * The order matters: MAIN cards map to values()[1..3].
     */
    public enum LeagueView {
        MAIN, INFOS, HISTORY, ARENAS, DETAIL
    }

    private Tab currentTab = Tab.HOME;
    private LeagueView currentLeagueView = LeagueView.MAIN;
    private int selectedExpertise = -1;
    private int selectedBadge = -1;

    private float scrollOffset = 0;
    private float targetScrollOffset = 0;
    private float horizontalScrollOffset = 0;
    private float targetHorizontalScrollOffset = 0;
    private boolean isDraggingBattlePass = false;
    private String selectedQuestId = null;

    private String bioText = "";
    /**
     * -1 means no registration box. Phases 0 to 3 step through bio entry, sending, finishing and
     * the close screen.
     */
    private int regPhase = -1;
    private float regAnimProgress = 0.0f;
    private int tourStep = -1;
    /**
     * -1 means no override; otherwise this replaces the computed onboarding progress.
     */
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

    /**
     * selectedExpertise indexes this array and state.expertises in the same order.
     */
    private static final String[] DOMAINS = {"safari_hunter", "farmer", "collector", "dresseur_pro", "explorateur",
            "challenger"};

    /**
     * Returns true when the click was consumed. Title and bio editing take every click while
     * active.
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
        // A local override wins outright. Otherwise the further-ahead of quest progress and stored
        // onboarding step is used, e.g. quest 4 and state 6 give 6. When all of these are -1,
        // nothing below runs and every click returns false.
        int effectiveProgress = localStepOverride != -1 ? localStepOverride : Math.max(qProg, stateProg);

        if (effectiveProgress != -1) {
            // The registration box is centered. For example, w 400 and h 300 put it at x+40, y+40,
            // and the buttons sit on its bottom 25 pixels.
            int boxW = 320, boxH = 220;
            int bx = x + (w - boxW) / 2;
            int by = y + (h - boxH) / 2;

            if (regPhase == 0) {
                if (mx >= bx + 60 && mx <= bx + boxW - 60 && my >= by + 195 && my <= by + 220) {
                    // This moves to phase 1 before the request completes. The success callback
                    // below only stores the bio; it does not change regPhase.
                    regPhase = 1;
                    regAnimProgress = 0.0f;
                    // The player UUID is sent lowercase without dashes. Every backend call in this
                    // class uses this same form.
                    String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                    // The text is captured now so the success callback stores exactly what was
                    // sent, even if bioText changes meanwhile.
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
                PhoneState state = PhoneDataManager.getState();
                state.bioEpopee = bioText;
                state.onboarding_step = 6;
                PhoneDataManager.saveAsync();
                regPhase = 3;
                localStepOverride = 6;
                // Reset to -1 so the first tour click moves to step 0.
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
                if (mx >= bx + 80 && mx <= bx + boxW - 80 && my >= by + 195 && my <= by + 220) {
                    shouldCloseApp = true;
                    class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_APP_CLOSE, 1.0f));
                    return true;
                }
                return true;
            }

            // During the tour, every click is consumed. Only clicks right of x advance it. From -1
            // it takes nine clicks to pass 7 and finish.
            if (effectiveProgress == 6) {
                if (mx > x) {
                    tourStep++;
                    if (tourStep > 7) {
                        // The override becomes 7, so later clicks skip the tour and reach the tab
                        // handling below.
                        localStepOverride = 7;
                        PhoneState finishState = PhoneDataManager.getState();
                        finishState.onboarding_step = 7;
                        PhoneDataManager.saveAsync();
                        QuestManager.forceUpdateQuestProgressLocally("spawn_intro_quest", 7);
                        String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                        BackendSync.reportQuestProgressAsync(uuid, "spawn_intro_quest", 1, res -> {}, err -> {});

                        // Throwable is caught so a failing intro sound cannot stop the click sound
                        // or the return below. French is chosen unless the language is English.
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

            int baseX = x + 2;
            int baseY = y + 24;
            int baseW = w - 4;
            int baseH = h - 26;
            int tabW = 85;

            // Sidebar rows are 38 high at a 42 pitch starting 15 below baseY. For example, row 2
            // covers baseY+99 to baseY+137. A click in a 4-pixel gap falls through to the content
            // handling.
            if (mx <= baseX + tabW) {
                for (int i = 0; i < VISIBLE_TABS.length; i++) {
                    int ty = baseY + 15 + i * 42;
                    if (my >= ty && my <= ty + 38) {
                        // Switching tabs clears selections and only the scroll target.
                        // currentLeagueView and scrollOffset keep their values.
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

            // Arrow cases never fall through. break or the end of a case goes to return false.
            switch (currentTab) {
                case HOME -> {
                    int homeScrollY = contentY - (int)scrollOffset;
                    int avatarSize = 36;
                    int avatarY = homeScrollY + 45;
                    if (mx >= contentX + 17 && mx <= contentX + 17 + avatarSize && my >= avatarY + 24 && my <= avatarY + 24 + avatarSize) {
                        class_310.method_1551().execute(() -> {
                            if (class_310.method_1551().field_1724 != null) {
                                class_310.method_1551().field_1724.method_7353(class_2561.method_43470("§8[§cOnyx§8] §ePour modifier le sprite, il faut ouvrir le dressing !"), false);
                                class_310.method_1551().method_1483().method_4873(class_1109.method_4758((class_3414) class_3417.field_15015.comp_349(), 1.0f));
                            }
                        });
                        return true;
                    }
                    
                    // The pencil position depends on the width of this string, so it has to be
                    // built exactly as the title line is shown. That includes the § codes and the
                    // separator.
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
                    
                    // For example, a title string 60 wide puts the pencil at contentX+143. Its hit
                    // box spans 4 before to 12 after in each axis.
                    int pencilX = contentX + 17 + 58 + tr.method_1727(displayStr) + 8;
                    int pencilY = avatarY + 32;
                    if (mx >= pencilX - 4 && mx <= pencilX + 12 && my >= pencilY - 4 && my <= pencilY + 12) {
                        editingTitles = true;
                        selectedTitleSlot = 0;
                        titleListScrollRow = 0;
                        class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                        return true;
                    }
                    
                    // That is avatarY+100. The bio pencil sits after the bold header text.
                    int bioY = avatarY + avatarSize + 64;
                    int bioPencilX = contentX + 10 + tr.method_1727("§l📜 ÉPOPÉE") + 8;
                    int bioPencilY = bioY + 5;
                    if (mx >= bioPencilX - 4 && mx <= bioPencilX + 12 && my >= bioPencilY - 4 && my <= bioPencilY + 12) {
                        editingBio = true;
                        // Editing a draft copy leaves state.bioEpopee untouched until the edit is
                        // saved.
                        draftBio = state.bioEpopee != null ? state.bioEpopee : "";
                        class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                        return true;
                    }
                }
                case EXPERTISES -> {
                    if (masteriesOpen) {
                        int masteryY = contentY + 4 - (int)scrollOffset;
                        if (mx >= contentX && mx <= contentX + 150 && my >= masteryY && my <= masteryY + 15) {
                            // The back link steps up one level: from a mastery detail to the hub,
                            // or from the hub out of masteries. Scroll is reset either way.
                            if (masteryDetail != null) { masteryDetail = null; masteryDomain = ""; } else { masteriesOpen = false; }
                            scrollOffset = 0; targetScrollOffset = 0;
                            return true;
                        }
                        if (masteryDetail == null && masteryHub != null && masteryHub.domains != null) {
                            // Two columns need at least 500 width. For example, contentW 520 gives
                            // cards (520-10)/2 = 255 wide, 76 high, at an 86 row pitch.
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
                        // break leaves the switch so the expertise cards underneath are not
                        // hit-tested while masteries are open.
                        break;
                    }
                    if (selectedExpertise != -1) {
                        int scrollY = contentY + 15 - (int)scrollOffset;
                        if (mx >= contentX && mx <= contentX + 80 && my >= scrollY && my <= scrollY + 15) {
                            selectedExpertise = -1; return true;
                        }
                        int itemY = contentY + 80 - (int)scrollOffset;
                        String domain = DOMAINS[selectedExpertise];
                        // If state.expertises is shorter than DOMAINS, the level defaults to 1.
                        int eLvl = selectedExpertise < state.expertises.size() ? state.expertises.get(selectedExpertise).level : 1;
                        
                        // itemY moves only for levels that have a reward. Rows are stacked with no
                        // gaps for empty levels.
                        for (int i = 1; i <= 100; i++) {
                            BackendSync.BattlePassReward reward = getReward(domain.toUpperCase(), i);
                            if (reward != null) {
                                boolean reached = eLvl >= i;
                                boolean claimed = false;
                                for (BackendSync.BPClaim c : state.bpClaims) {
                                    // Claims match the domain case-insensitively. The claim itself
                                    // is sent upper-cased.
                                    if (c.level == i && c.bp_type.equalsIgnoreCase(domain)) claimed = true;
                                }
                                if (reached && !claimed) {
                                    if (mx >= contentX + contentW - 70 && mx <= contentX + contentW - 10 && my >= itemY + 10 && my <= itemY + 30) {
                                        String uuid = class_310.method_1551().field_1724.method_5667().toString().replace("-", "").toLowerCase();
                                        // No claim is recorded locally. The reward shows as
                                        // claimed only after the forced sync refreshes
                                        // state.bpClaims.
                                        BackendSync.claimBattlePassRewardAsync(uuid, domain.toUpperCase(), i, 
                                            success -> PhoneDataManager.forceSync(true), 
                                            err -> {});
                                        return true;
                                    }
                                }
                                itemY += 50;
                            }
                        }
                    } else {
                        int scrollY = contentY + 10 - (int)scrollOffset;
                        if (mx >= contentX + contentW - 120 && mx <= contentX + contentW && my >= scrollY && my <= scrollY + 22) {
                            masteriesOpen = true; masteryDetail = null; masteryDomain = "";
                            scrollOffset = 0; targetScrollOffset = 0;
                            loadMasteryHub();
                            return true;
                        }
                        int cardW = contentW - 10;
                        int cardH = 50;
                        // The general pass card is 58 high. The six expertise cards start 68 below
                        // it at a 56 pitch (50 plus 6).
                        int generalY = scrollY + 30;

                        // Clic sur Pass Général
                        if (mx >= contentX + 5 && mx <= contentX + 5 + cardW && my >= generalY && my <= generalY + 58) {
                            // The actual offsets are zeroed, not just the targets, so the pass
                            // opens at level 1 at once.
                            currentTab = Tab.PASS;
                            targetHorizontalScrollOffset = 0;
                            horizontalScrollOffset = 0;
                            scrollOffset = 0;
                            targetScrollOffset = 0;
                            return true;
                        }

                        int startY = generalY + 68;
                        // The six cards line up with DOMAINS, so i is a valid index into it.
                        for (int i = 0; i < 6; i++) {
                            int cx = contentX + 5;
                            int cy = startY + i * (cardH + 6);
                            if (mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH) {
                                selectedExpertise = i; targetScrollOffset = 0; return true;
                            }
                        }
                    }
                }
                case LEAGUE -> {
                    int leagueScrollY = contentY + 25 - (int)scrollOffset;
                    if (currentLeagueView == LeagueView.MAIN) {
                        for (int i = 0; i < 3; i++) {
                            // Three 100-wide cards at a 110 pitch span the center minus 160 to the
                            // center plus 160.
                            int cx = contentX + (contentW / 2) - 160 + (i * 110);
                            int cy = leagueScrollY + 40;
                            if (mx >= cx && mx <= cx + 100 && my >= cy && my <= cy + 120) {
                                // This relies on enum order: cards 0 to 2 open INFOS, HISTORY and
                                // ARENAS.
                                currentLeagueView = LeagueView.values()[i + 1]; return true;
                            }
                        }
                    } else if (currentLeagueView == LeagueView.ARENAS) {
                        if (mx >= contentX && mx <= contentX + 60 && my >= leagueScrollY && my <= leagueScrollY + 15) {
                            currentLeagueView = LeagueView.MAIN; return true;
                        }
                        // Four badges plus three 20-pixel gaps fill contentW-60+60. For example,
                        // contentW 460 gives badges 100 square. The 8 badges fill two rows.
                        int bSize = (contentW - 60) / 4;
                        for (int i = 0; i < 8; i++) {
                            int curBx = contentX + (i % 4) * (bSize + 20);
                            int curBy = leagueScrollY + 40 + (i / 4) * (bSize + 40);
                            if (mx >= curBx && mx <= curBx + bSize && my >= curBy && my <= curBy + bSize) {
                                selectedBadge = i; currentLeagueView = LeagueView.DETAIL; return true;
                            }
                        }
                    } else if (currentLeagueView == LeagueView.DETAIL) {
                        if (mx >= contentX && mx <= contentX + 60 && my >= leagueScrollY && my <= leagueScrollY + 15) {
                            currentLeagueView = LeagueView.ARENAS; return true;
                        }
                    }
                }
                case QUESTS -> {
                    int scrollYQ = contentY + 10 - (int)scrollOffset;
                    int toggleW = 100;
                    int toggleX = contentX + contentW - toggleW;
                    if (mx >= toggleX && mx <= toggleX + toggleW && my >= scrollYQ && my <= scrollYQ + 18) {
                        QuestManager.setAutoTrackEnabled(!QuestManager.isAutoTrackEnabled());
                        class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                        return true;
                    }
                    int qY = scrollYQ + 35;
                    
                    // This walk must follow the same order and spacing as the quest list layout.
                    // Collapsed rows advance 45 and expanded ones rh+7. Story and secondary
                    // headers (20) count only when non-empty.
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
                    
                    // Daily and weekly headers are always counted, even with no quests.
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
                }
                case PASS -> {
                    int backY = contentY + 10 - (int)scrollOffset;
                    if (mx >= contentX && mx <= contentX + 92 && my >= backY && my <= backY + 18) {
                        currentTab = Tab.EXPERTISES;
                        targetHorizontalScrollOffset = 0;
                        horizontalScrollOffset = 0;
                        scrollOffset = 0;
                        targetScrollOffset = 0;
                        return true;
                    }

                    // A press in the 170-high band starts a drag without returning. The same press
                    // can still claim a reward below.
                    int scrollYBP = contentY + 157 - (int)scrollOffset;
                    if (mx >= contentX && my >= scrollYBP && my <= scrollYBP + 170) {
                        isDraggingBattlePass = true;
                    }
                    int rewW = 120;
                    int rewH = 150;
                    int spacingBP = 10;
                    float hx = (contentX + 10 - horizontalScrollOffset);
                    int rowY = scrollYBP;
                    for (int i = 1; i <= 100; i++) {
                        // Cards are 120x150 at a 130 pitch, shifted by the horizontal scroll. For
                        // example, level 3 starts at hx+260.
                        int rx = (int)(hx + (i - 1) * (rewW + spacingBP));
                        boolean unlocked = state.globalLevel >= i;
                        boolean claimed = false;
                        if (state.bpClaims != null) {
                            for (BackendSync.BPClaim claim : state.bpClaims) {
                                // Only an exact "GENERAL" type marks a general level as claimed.
                                if (claim.level == i && claim.bp_type.equals("GENERAL")) {
                                    claimed = true; break;
                                }
                            }
                        }
                        if (unlocked && !claimed) {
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
     * This is only ever set to true, by the close button in phase 3.
     */
    public boolean shouldCloseApp() {
        return shouldCloseApp;
    }
}
