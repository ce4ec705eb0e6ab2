package net.velneza.client.gui;
import java.util.List;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.progression.OnyxProgressionStore;
import net.velneza.network.BackendSync;
import net.velneza.sound.ModSounds;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;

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

        Tab(String icon, String label) {
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * Sidebar rows map to this array, not to Tab.values(). PASS is left out, so it is reachable
     * only through the medal card on the expertise tab.
     */
    private static final Tab[] VISIBLE_TABS = {Tab.HOME, Tab.EXPERTISES, Tab.LEAGUE, Tab.QUESTS, Tab.LEADERBOARD};

    public enum LeagueView {
        MAIN, INFOS, HISTORY, ARENAS, DETAIL
    }

    private Tab currentTab = Tab.HOME;
    private LeagueView currentLeagueView = LeagueView.MAIN;
    
    private int selectedExpertise = -1;   // -1 = vue globale, 0-5 = détail
    private int selectedBadge = -1;
    private float scrollOffset = 0;
    private float targetScrollOffset = 0;
    
    private float horizontalScrollOffset = 0;
    private float targetHorizontalScrollOffset = 0;

    private float animationTimer = 0;
    private boolean isDraggingBattlePass = false;
    private String selectedQuestId = null;
    
    // Edition des titres
    private boolean editingTitles = false;
    private int titleListScrollRow = 0;

    private final OnyxProgressionStore progressionStore = OnyxProgressionStore.get();

    private static final String[] DOMAINS = {"safari_hunter", "farmer", "collector", "dresseur_pro", "explorateur", "challenger"};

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

        // Two columns with a 10 px gap. For example, w = 300 gives 140 px cards at x and x + 150,
        // and rows are 55 px apart.
        int cardW = (w - 20) / 2;
        int cardH = 45;
        
        for (int i = 0; i < titles.size(); i++) {
            BackendSync.TitleData t = titles.get(i);
            int tx = x + (i % 2) * (cardW + 10);
            int ty = scrollY + (i / 2) * (cardH + 10);
            
            boolean hovered = mx >= tx && mx <= tx + cardW && my >= ty && my <= ty + cardH;
            boolean selected = state.selectedTitles != null && state.selectedTitles.contains(t.id);
            
            int bg = selected ? 0x4000FF00 : (hovered ? 0x30FFFFFF : 0x15FFFFFF);
            ModernRenderer.drawGlassRect(ctx, tx, ty, cardW, cardH, 12, bg);
            
            if (selected) {
                // The badge number is the 1-based position in selectedTitles, so it follows the
                // order of that list rather than the grid.
                int position = state.selectedTitles.indexOf(t.id) + 1;
                ctx.method_25294(tx, ty + 5, tx + 2, ty + cardH - 5, 0xFF06B6D4);
                ctx.method_51433(tr, "#" + position, tx + cardW - 20, ty + 5, 0xFF06B6D4, false);
            }

            ctx.method_51433(tr, t.color + "§l" + t.name, tx + 10, ty + 10, 0xFFFFFFFF, true);
            
            // Utilisation d'une matrice pour le texte petit
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416((float)(tx + 10), (float)(ty + 24), 0.0f);
            ctx.method_51448().method_22905(0.8f, 0.8f, 1.0f);
            // A title without a source shows "ADMIN".
            ctx.method_51433(tr, "§7" + (t.source != null ? t.source : "ADMIN"), 0, 0, 0xFF94A3B8, false);
            ctx.method_51448().method_22909();
            
            if (selected) {
                ctx.method_51433(tr, "§6◆ ACTIF", tx + cardW - 45, ty + 15, 0xFFF59E0B, true);
            }
        }
    }

    public boolean mouseClicked(double mx, double my, int x, int y, int w, int h) {
        PhoneState state = PhoneDataManager.getState();
        class_327 tr = class_310.method_1551().field_1772;
        
        // Every hit area in this method is derived from these numbers.
        int sidebarW = 85;
        int itemH = 38;
        int startY = y + 15;
        int contentX = x + sidebarW + 5;
        int contentW = w - sidebarW - 10;

        // Clics Sidebar
        for (int i = 0; i < VISIBLE_TABS.length; i++) {
            // Rows are 42 px apart. For example, the third tab starts at startY + 84.
            int ty = startY + i * (itemH + 4);
            if (mx >= x && mx <= x + sidebarW && my >= ty && my <= ty + itemH) {
                currentTab = VISIBLE_TABS[i];
                selectedExpertise = -1;
                targetScrollOffset = 0;
                // Both the target and the current offset are reset, so the new view starts at the
                // top with no animated slide.
                scrollOffset = 0;
                class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                return true;
            }
        }

        // Clics Vue Expertise Détail
        if (selectedExpertise != -1) {
            int scrollY = y + 15 - (int) scrollOffset;
            if (mx >= contentX && mx <= contentX + 80 && my >= scrollY && my <= scrollY + 15) {
                selectedExpertise = -1;
                return true;
            }
            
            // Reward rows start 80 px below the top and take 50 px each. Levels without a reward
            // are skipped without moving itemY, so a row's position depends on how many rewards
            // come before it, not on its level.
            int itemY = y + 80 - (int)scrollOffset;
            String domain = DOMAINS[selectedExpertise];
            // If state.expertises holds fewer entries than the selected index, level 1 is assumed.
            int expertiseLvl = selectedExpertise < state.expertises.size() ? state.expertises.get(selectedExpertise).level : 1;
            
            for (int i = 1; i <= 100; i++) {
                BackendSync.BattlePassReward reward = getReward(domain.toUpperCase(), i);
                if (reward == null) continue;
                
                boolean reached = expertiseLvl >= i;
                boolean claimed = false;
                if (state.bpClaims != null) {
                    for (BackendSync.BPClaim claim : state.bpClaims) {
                        // Claims are matched case-insensitively against the lowercase domain,
                        // while the claim request sends it uppercased. The general pass matches
                        // "GENERAL" exactly.
                        if (claim.level == i && claim.bp_type.equalsIgnoreCase(domain)) {
                            claimed = true; break;
                        }
                    }
                }

                if (reached && !claimed) {
                    if (mx >= x + w - 70 && mx <= x + w - 10 && my >= itemY + 10 && my <= itemY + 30) {
                        // The player UUID is sent as 32 hex characters with the dashes removed.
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
            // These six cards index DOMAINS, so the two must keep the same length and order.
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
            int scrollYGlobal = y + 10 - (int) scrollOffset;
            
            // Bouton Auto-Track
            int toggleX = contentX + contentW - 100;
            if (mx >= toggleX && mx <= toggleX + 100 && my >= scrollYGlobal && my <= scrollYGlobal + 18) {
                // The local flag flips at once. Quests are refreshed on the client thread only
                // after the backend reports success.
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
            if (!mainQuests.isEmpty()) {
                qY += 20;
                for (QuestManager.Quest q : mainQuests) {
                    boolean expanded = q.id.equals(selectedQuestId);
                    int rh = getQuestRectHeight(q, expanded, tr, contentW);
                    if (processQuestClick(mx, my, contentX, qY, contentW, rh, q)) return true;
                    // A collapsed quest takes 45 px and an expanded one its own height plus 7.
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

            qY += 20;
            // Unlike story and secondary, the daily, weekly and monthly headers always reserve
            // their 20 + 10 px, even for an empty list. The offsets here must follow the same
            // rule.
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
            int scrollY = y + 25 - (int)scrollOffset;
            if (currentLeagueView == LeagueView.MAIN) {
                int cardW = 100;
                int cardH = 120;
                for (int i = 0; i < 3; i++) {
                    // Three 100 px cards with 10 px gaps span 320 px. Starting 160 px left of
                    // centre keeps the row centred.
                    int cx = contentX + (contentW / 2) - 160 + i * (cardW + 10);
                    int cy = scrollY + 40;
                    if (mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH) {
                        // The three cards open INFOS, HISTORY and ARENAS by enum position, so
                        // reordering LeagueView changes what each card opens.
                        currentLeagueView = LeagueView.values()[i+1];
                        targetScrollOffset = 0;
                        scrollOffset = 0;
                        class_310.method_1551().method_1483().method_4873(class_1109.method_4758(ModSounds.PC_CLICK, 1.0f));
                        return true;
                    }
                }
            } else {
                if (mx >= contentX && mx <= contentX + 60 && my >= scrollY && my <= scrollY + 15) {
                    // Back from DETAIL returns to ARENAS. Every other sub-view returns to MAIN.
                    currentLeagueView = currentLeagueView == LeagueView.DETAIL ? LeagueView.ARENAS : LeagueView.MAIN;
                    targetScrollOffset = 0;
                    scrollOffset = 0;
                    return true;
                }
                
                if (currentLeagueView == LeagueView.ARENAS) {
                    // Four columns with 20 px gaps. For example, contentW = 300 gives 60 px
                    // badges, and the second row sits bSize + 40 below the first.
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
            int rewW = 120;
            int rewH = 150;
            int spacing = 10;
            // Each card is 120 px wide plus a 10 px gap, so level i starts at hx + (i-1) × 130.
            float hx = x + sidebarW + 15 + 10 - horizontalScrollOffset;
            int scrollY = y + 15 + 90;
            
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

        // This runs after the claim buttons, so a click on a claim button does not also start a
        // drag. The band has no right edge: any point right of the sidebar, from y+100 to y+270,
        // starts dragging.
        if (currentTab == Tab.PASS) {
            int scrollY = y + 100;
            if (mx >= x + sidebarW && my >= scrollY && my <= scrollY + 170) {
                isDraggingBattlePass = true;
                return true;
            }
        }


        return false;
    }




    public boolean mouseDragged(double mx, double my, double dx, double dy) {
        if (isDraggingBattlePass) {
            // Subtracting dx makes a rightward drag reveal earlier levels. The cap 12700 is near
            // the left edge of level 100, which sits at 99 × 130 = 12870.
            targetHorizontalScrollOffset = class_3532.method_15363(targetHorizontalScrollOffset - (float)dx, 0.0f, 12700.0f);
            return true;
        }
        return false;
    }

    public void mouseReleased(double mx, double my, int button) {
        // Releasing any button ends the drag.
        isDraggingBattlePass = false;
    }

    public void mouseScrolled(double amount) {
        if (editingTitles) {
            PhoneState state = PhoneDataManager.getState();
            int count = state.unlockedTitles == null ? 0 : state.unlockedTitles.size();
            // Titles sit two per row, so (count + 1) / 2 is the row count, minus 3 visible rows.
            // For example, 9 titles give 5 rows and at most 2 rows of scroll. The result is never
            // below 0.
            int maxRows = Math.max(0, ((count + 1) / 2) - 3);
            // Only the sign of amount is used, so each notch moves exactly one row whatever its
            // size.
            titleListScrollRow = class_3532.method_15340(titleListScrollRow - (int)Math.signum(amount), 0, maxRows);
            return;
        }
        // Each scroll unit moves 30 px. Only the lower bound of 0 is enforced here.
        targetScrollOffset = Math.max(0, targetScrollOffset - (float)amount * 30f);
    }

    private void renderLeaderboard(class_332 ctx, class_327 tr, int x, int y, int w, int h) {
        int cx = x + w / 2;
        int cy = y + h / 2;
        ctx.method_25300(tr, "📊 §lLEADERBOARD ONYX", cx, cy - 20, 0xFFFFFFFF);
        ctx.method_25300(tr, "§7Le classement mondial arrive bientôt...", cx, cy, 0xFF94A3B8);
        ctx.method_25300(tr, "§bPréparez-vous à l'ascension !", cx, cy + 15, 0xFF06B6D4);
        
        float pulse = (float) Math.sin(animationTimer) * 0.5f + 0.5f;
        // The pulse (0 to 1) becomes an alpha of 0 to 10 on white. For example, a pulse of 1 gives
        // 0x0AFFFFFF.
        ModernRenderer.drawGlassRect(ctx, x + 20, y + 20, w - 40, h - 40, 20, (int)(10 * pulse) << 24 | 0xFFFFFF);
    }
}
