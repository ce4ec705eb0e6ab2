package net.velneza.client.gui;
import java.util.List;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.QuestManager;
import net.velneza.client.phone.TitleTiers;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.progression.OnyxProgressionStore;
import net.velneza.network.BackendSync;

/**
 * Draws the league, quest and expertise pages of the phone. All pages share one scroll offset, and
 * each render call recomputes maxScrollOffset from the height it just laid out.
 */
public class OnyxLeagueDashboard {
    /**
     * The order must match the name and colour arrays in renderExpertiseDetail, since
     * selectedExpertise indexes all of them. Keys are uppercased for reward lookup, passed as-is
     * to TitleTiers and compared case-insensitively with claims.
     */
    private static final String[] DOMAINS = {
        "safari_hunter", "farmer", "collector", "dresseur_pro", "explorateur", "challenger"
    };

    private final OnyxProgressionStore progressionStore = OnyxProgressionStore.get();

    // League View State
    private LeagueView currentLeagueView = LeagueView.MAIN;
    /**
     * -1 means no expertise is selected. renderExpertiseDetail indexes arrays with this value, so
     * it must be 0 to 5 before that method runs.
     */
    private int selectedExpertise = -1;

    private float scrollOffset = 0;
    private String selectedQuestId = null;
    private float maxScrollOffset = 0;

    private void renderExpertiseDetail(net.minecraft.class_332 ctx, net.minecraft.class_327 tr, int x, int y, int w, int h, double mx, double my) {
        PhoneState state = PhoneDataManager.getState();
        String[] names = isEnglish() ? new String[]{"SAFARI HUNTER", "FARMER", "COLLECTOR", "PRO TRAINER", "EXPLORER", "CHALLENGER"} : new String[]{"SAFARI HUNTER", "FERMIER", "COLLECTIONNEUR", "DRESSEUR PRO", "EXPLORATEUR", "CHALLENGER"};
        
        int[] lvls = new int[6];
        // Expertise entries are matched to DOMAINS by position, and a missing entry counts as
        // level 1.
        for (int i=0; i<6; i++) lvls[i] = i < state.expertises.size() ? state.expertises.get(i).level : 1;

        int[] colors = {-278748, -680437, -7643914, -16337196, -15681151, -1096636};
        
        int curY = y - (int)scrollOffset;

        ctx.method_51433(tr, isEnglish() ? "§7← BACK" : "§7← RETOUR", x, curY, -7035976, false);
        curY += 15;

        ctx.method_51433(tr, (isEnglish() ? "§lDETAILS: " : "§lDÉTAILS : ") + names[selectedExpertise], x, curY, -1, true);
        curY += 15;

        // Domain description
        String desc = masteryDomainDescription(DOMAINS[selectedExpertise]);
        // Trimmed to the panel width minus 20, but never below 80 px, even in very narrow panels.
        ctx.method_51433(tr, "§7" + tr.method_27523(desc, Math.max(80, w - 20)), x, curY, -7035976, false);
        curY += 12;

        ctx.method_51433(tr, (isEnglish() ? "CURRENT LEVEL: §l" : "NIVEAU ACTUEL : §l") + lvls[selectedExpertise], x, curY, colors[selectedExpertise], true);
        curY += 23;

        String domain = DOMAINS[selectedExpertise];
        // Scans tiers 1 to 100. A tier with neither a reward nor a title is skipped and takes no
        // space.
        for (int i = 1; i <= 100; i++) {
            BackendSync.BattlePassReward r = getReward(domain.toUpperCase(), i);
            String title = TitleTiers.getTitleAt(domain, i);
            if (r == null && title == null) continue;

            // A tier is unlocked once the level reaches it. Level 12 unlocks tiers 1 to 12.
            boolean unlocked = lvls[selectedExpertise] >= i;
            boolean claimed = false;
            if (state.bpClaims != null) {
                for (BackendSync.BPClaim c : state.bpClaims) {
                    if (c.level == i && c.bp_type.equalsIgnoreCase(domain)) { claimed = true; break; }
                }
            }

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
            
            // A tier that only grants a title has nothing to claim, so it shows an unlocked or
            // upcoming label instead of a button.
            if (title != null && r == null) {
                if(unlocked) ctx.method_51433(tr, isEnglish() ? "§aUNLOCKED" : "§aDÉBLOQUÉ", x + w - 80, curY + 15, -11141291, false);
                else ctx.method_51433(tr, isEnglish() ? "§cUPCOMING" : "§cÀ VENIR", x + w - 80, curY + 15, -43691, false);
            } else {
                if (claimed) {
                    ctx.method_51433(tr, isEnglish() ? "§aCLAIMED" : "§aRÉCUPÉRÉ", x + w - 80, curY + 15, -11141291, false);
                } else if (!unlocked) {
                    ctx.method_51433(tr, isEnglish() ? "§cLOCKED" : "§cVERROUILLÉ", x + w - 80, curY + 15, -43691, false);
                } else {
                    // The hover box must match the button drawn below: 60 by 20 at x + w - 70,
                    // curY + 10.
                    boolean btnHov = mx >= x + w - 70 && mx <= x + w - 10 && my >= curY + 10 && my <= curY + 30;
                    ModernRenderer.drawGlassRect(ctx, x + w - 70, curY + 10, 60, 20, 10, btnHov ? -680437 : -2134016206);
                    ctx.method_25300(tr, "CLAIM", x + w - 40, curY + 16, -1);
                }
            }
            
            // Each tier uses a 40 px card plus a 10 px gap.
            curY += 50;
        }
        // curY + scrollOffset is the unscrolled bottom of the content. With y = 0, h = 200 and
        // content ending at 650, the limit is 450, and it never goes below 0.
        maxScrollOffset = Math.max(0, (curY + scrollOffset) - (y + h));
    }

    private void renderQuests(net.minecraft.class_332 ctx, net.minecraft.class_327 tr, int x, int y, int w, int h, double mx, double my) {
        int curY = y + 10 - (int) scrollOffset;
        ctx.method_51433(tr, "§lCENTRE DES MISSIONS", x, curY, -1, true);
        ctx.method_51433(tr, "§7Accomplissez vos objectifs pour gagner des points de ligue", x, curY + 12, -10193781, false);
        
        boolean autoTrack = QuestManager.isAutoTrackEnabled();
        int autoBtnX = x + w - 100;
        // The auto-track toggle shares the title row and is right-aligned, 100 px wide.
        int autoBtnY = curY;
        boolean autoBtnHov = mx >= autoBtnX && mx <= autoBtnX + 100 && my >= autoBtnY && my <= autoBtnY + 18;
        ModernRenderer.drawGlassRect(ctx, autoBtnX, autoBtnY, 100, 18, 9, autoTrack ? 1610678016 : (autoBtnHov ? 822083583 : 369098751));
        ctx.method_25300(tr, autoTrack ? "§aAUTO-SUIVI ON" : "§7AUTO-SUIVI OFF", autoBtnX + 50, autoBtnY + 5, -1);
        
        curY += 35;
        
        List<QuestManager.Quest> mainQuests = progressionStore.quests(OnyxProgressionStore.QuestSection.STORY);
        // Story and secondary headers appear only when their lists have entries. The daily, weekly
        // and monthly headers below are always drawn, even when empty.
        if (!mainQuests.isEmpty()) {
            ctx.method_51433(tr, "§lQUÊTES PRINCIPALES", x, curY, -7643914, true);
            curY += 20;
            for (QuestManager.Quest q : mainQuests) {
                // Only the quest whose id equals selectedQuestId is expanded. When no quest is
                // selected, every row is collapsed.
                boolean isExpanded = q.id.equals(selectedQuestId);
                int rectHeight = getQuestRectHeight(q, isExpanded, tr, w);
                renderQuestRow(ctx, tr, x, curY, w, q, mx, my, true, -7643914, isExpanded, rectHeight);
                // Collapsed rows always advance 45 px. Expanded rows advance their computed height
                // plus a 7 px gap.
                curY += (isExpanded ? rectHeight + 7 : 45);
            }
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

        // History comes last, under a 1 px separator, and is drawn only when it has entries.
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


    
    private void renderQuestRow(net.minecraft.class_332 ctx, net.minecraft.class_327 tr, int x, int y, int w, QuestManager.Quest quest, double mx, double my, boolean isMain, int themeColor, boolean isExpanded, int expHeight) {
        int color = themeColor;
        boolean isCompleted = quest.isCompleted();
        // rh sets both the card hover area and the track button, which is anchored to the card
        // bottom.
        int rh = getQuestRectHeight(quest, isExpanded, tr, w);
        
        // The card is not treated as hovered while the pointer is over the button area, so the two
        // highlights never show together.
        boolean isBtnHovered = mx >= x + w - 100 && mx <= x + w - 10 && my >= y + 5 && my <= y + 25;
        boolean isHovered = !isBtnHovered && mx >= x && mx <= x + w && my >= y && my <= y + rh;
        // Background priority is claimed, then completed, then hovered.
        int cardBg = quest.claimed ? 318767103 : (isCompleted ? 620822272 : (isHovered ? 553648127 : 318767103));
        
        ModernRenderer.drawGlassRect(ctx, x, y, w, rh, 10, cardBg);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, rh, 10, 0, 369098751, 1);
        
        boolean isEN = isEnglish();
        int displayColor = quest.claimed ? -9735552 : (isCompleted ? -11141291 : color);
        String icon = quest.claimed ? (isEN ? "[CLAIMED] " : "[RÉCLAMÉE] ") : (isCompleted ? "§a§l✓ " : "§f§l");
        // The star marks only main quests that are still open.
        if (isMain && !isCompleted && !quest.claimed) icon = "★ " + icon;
        
        String displayName = (isEN && quest.nameEn != null && !quest.nameEn.isEmpty()) ? quest.nameEn : quest.name;
        String formattedTitle = displayName.toUpperCase();
        
        // Timed quests get the remaining time as a prefix and a localized type label as a suffix.
        if ("daily".equalsIgnoreCase(quest.questType) || "weekly".equalsIgnoreCase(quest.questType) || "monthly".equalsIgnoreCase(quest.questType)) {
            String typeStr = "";
            if ("daily".equalsIgnoreCase(quest.questType)) typeStr = isEN ? "DAILY" : "JOURNALIÈRE";
            else if ("weekly".equalsIgnoreCase(quest.questType)) typeStr = isEN ? "WEEKLY" : "HEBDOMADAIRE";
            else if ("monthly".equalsIgnoreCase(quest.questType)) typeStr = isEN ? "MONTHLY" : "MENSUELLE";
            
            String timeLeft = QuestManager.getRemainingTimeStr(quest.questType, !isEN);
            formattedTitle = timeLeft + " | " + displayName.toUpperCase() + " - " + typeStr;
        }

        int availableTitleWidth = w - 70;
        // Width is reserved for the status on the right: 25 px for the claimed label, 90 px for
        // the claim button. With w = 300, the title gets 230 px, 205 px once claimed, or 140 px
        // when completed but unclaimed.
        if (isCompleted) availableTitleWidth -= quest.claimed ? 25 : 90;
        
        String finalTitle = net.velneza.client.phone.QuestManager.getMarqueeText(formattedTitle, availableTitleWidth, tr);
        
        ctx.method_51433(tr, icon + finalTitle, x + 15, y + 8, displayColor, true);

        if (quest.claimed) {
            ctx.method_51433(tr, isEN ? "§7CLAIMED" : "§7RÉCLAMÉE", x + w - 75, y + 8, -9735552, false);
        } else if (isCompleted) {
            int btnColor = isBtnHovered ? -16733696 : -16742400;
            ModernRenderer.drawRoundedRect(ctx, x + w - 90, y + 5, 80, 16, 8, btnColor);
            ctx.method_25300(tr, "RÉCUPÉRER", x + w - 50, y + 9, -1);
            // Progress moves left to x + w - 140 so it clears the claim button.
            ctx.method_51433(tr, "§7" + quest.progress + " / " + quest.goal, x + w - 140, y + 9, -7035976, false);
        } else {
            ctx.method_51433(tr, "§7" + quest.progress + " / " + quest.goal, x + w - 50, y + 8, -7035976, false);
        }
        
        float percent = quest.getPercent();
        int barColor = quest.claimed ? -11840157 : (isCompleted ? -16711936 : color);
        ModernRenderer.drawProgressBar(ctx, x + 15, y + 27, w - 30, 4, percent, barColor, 285212671);
        
        if (isExpanded) {
            // Details start 45 px below the card top, beneath the progress bar drawn at y + 27.
            int infoY = y + 45;

            String desc = isEN && quest.descriptionEn != null && !quest.descriptionEn.isEmpty() ? quest.descriptionEn : quest.description;
            if (desc != null && !desc.isEmpty()) {
                // Literal backslash-n sequences become real line breaks. Each line is then wrapped
                // on its own.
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
                // Without a description, one empty line is still reserved so the reward line keeps
                // its place.
                infoY += 12;
            }
            String rewardLine = net.velneza.client.phone.QuestManager.rewardDisplay(quest, isEN);
            // The reward line is trimmed to width, not wrapped.
            ctx.method_51433(tr, tr.method_27523(rewardLine, w - 30), x + 15, infoY, -1, false);
            infoY += 16;

            String huntHint = QuestManager.safariHuntProgressHint(quest, isEN);
            if (!huntHint.isBlank()) {
                ctx.method_51433(tr, tr.method_27523("§7" + huntHint, w - 30), x + 15, infoY, -7035976, false);
                infoY += 12;
            }
            
            // Current objective (step)
            net.velneza.client.phone.QuestManager.Step step = quest.getCurrentStep();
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
                    String sDesc = step.description.replace("\\n", "\n");
                    String[] sLines = sDesc.split("\n");
                    for (String line : sLines) {
                        // Step text wraps 10 px narrower than the description and uses a 10 px
                        // line step.
                        java.util.List<net.minecraft.class_5481> wrapped = tr.method_1728(net.minecraft.class_2561.method_43470(line), w - 40);
                        for (net.minecraft.class_5481 l : wrapped) {
                            ctx.method_51430(tr, l, x + 15, infoY, -6184534, false);
                            infoY += 10;
                        }
                    }
                }
                
                infoY += 5;
            }
            
            // Only unclaimed quests get a track button. It sits 25 px above the card bottom, so
            // the card height must leave room for it.
            if (!quest.claimed) {
                net.velneza.client.phone.QuestManager.Quest tracked = net.velneza.client.phone.QuestManager.getTrackedQuest();
                boolean isTracked = tracked != null && tracked.id.equals(quest.id);
                
                // The hover box matches the 90 by 20 button drawn at x + w - 100, y + rh - 25.
                boolean isTrackHov = mx >= x + w - 100 && mx <= x + w - 10 && my >= y + rh - 25 && my <= y + rh - 5;
                int trackColor = isTracked ? -16733441 : (isTrackHov ? 1627389951 : 553648127);
                
                ModernRenderer.drawGlassRect(ctx, x + w - 100, y + rh - 25, 90, 20, 10, trackColor);
                ctx.method_25300(tr, isTracked ? "SUIVI" : "SUIVRE", x + w - 55, y + rh - 19, -1);
            }
        }
    }

    private void renderLeague(net.minecraft.class_332 ctx, net.minecraft.class_327 tr, int x, int y, int w, int h, double mx, double my) {
        // With no default branch, a view not listed here renders nothing.
        switch(currentLeagueView) {
            case MAIN: renderLeagueMain(ctx, tr, x, y, w, h, mx, my); break;
            case INFOS: renderLeagueInfos(ctx, tr, x, y, w, h, mx, my); break;
            case HISTORY: renderLeagueHistory(ctx, tr, x, y, w, h, mx, my); break;
            case ARENAS: renderLeagueArenas(ctx, tr, x, y, w, h, mx, my); break;
            case DETAIL: renderArenaDetail(ctx, tr, x, y, w, h, mx, my); break;
        }
    }

    private void renderLeagueMain(net.minecraft.class_332 ctx, net.minecraft.class_327 tr, int x, int y, int w, int h, double mx, double my) {
        int curY = y + 10 - (int)scrollOffset;
        ctx.method_51433(tr, "§lONYX LEAGUE / LEAGUE-WAY", x, curY, -1, true);
        ctx.method_51433(tr, "§7Sélectionnez une catégorie pour continuer", x, curY + 12, -7035976, false);
        curY += 40;

        int cardW = 100;
        int cardH = 120;
        int spacing = 15;
        // Three 100 px cards with two 15 px gaps take 330 px. With w = 400, startX is x + 35. When
        // w is below 330, the row starts left of x.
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
            ctx.method_25294(cx + 10, cy + cardH - 5, cx + cardW - 10, cy + cardH - 2, colors[i]);
            
            // The icon is scaled 3x about the card's horizontal centre, 45 px below its top. The
            // pop restores the matrix so later draws are not scaled.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(cx + cardW / 2, cy + 45, 0.0f);
            ctx.method_51448().method_22905(3.0f, 3.0f, 1.0f);
            ctx.method_25300(tr, icons[i], 0, 0, -1);
            ctx.method_51448().method_22909();
            
            ctx.method_25300(tr, "§l" + cats[i], cx + cardW / 2, cy + 90, -1);
        }
        // curY is not advanced past the cards, so the card height is added here to find the
        // content bottom.
        maxScrollOffset = Math.max(0, (curY + cardH + scrollOffset) - (y + h));
    }

    private void renderLeagueInfos(net.minecraft.class_332 ctx, net.minecraft.class_327 tr, int x, int y, int w, int h, double mx, double my) {
        int curY = y + 10 - (int)scrollOffset;
        // The back label's hover area is 50 by 12 px at the top-left corner.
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
}
