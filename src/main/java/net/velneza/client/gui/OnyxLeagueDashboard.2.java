package net.velneza.client.gui;
import java.util.List;
import java.util.Locale;

import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.TitleTiers;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Draws the expertise list and the mastery hub or detail views. A single scroll offset and limit
 * are shared, and whichever view rendered last sets the limit.
 */
public class OnyxLeagueDashboard {
    private float scrollOffset = 0;
    private float maxScrollOffset = 0;
    private BackendSync.MasteryHubResponse masteryHub;
    private BackendSync.MasteryResponse masteryDetail;
    private boolean masteryLoading;

    private void renderStatSquare(class_332 ctx, class_327 tr, int x, int y, int w, String title, String val, String icon, int color) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, 65, 12, 369098751);
        ctx.method_25300(tr, icon, x + 15, y + 25, -1);
        
        // The push/pop pair keeps this translate and scale from leaking into later draws on the
        // same matrix stack.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 32, y + 15, 0.0F);
        int titleWidth = tr.method_1727("§7" + title);
        // Shrinks the title to fit the w-38 pixels right of the icon. For example, w=100 and a 124
        // px title give scale 0.5. A zero-width string divides to infinity and is clamped to 1.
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

    private void renderMiniExp(class_332 ctx, class_327 tr, int x, int y, int w, String name, int lvl, int xp, int max, int color) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, 28, 10, 369098751);
        ctx.method_51433(tr, name, x + 10, y + 10, -1, false);
        ctx.method_51433(tr, "Nv." + lvl, x + w - 45, y + 10, color, false);
        // The modulo wraps xp into the current level, so xp=250 with max=100 draws a half bar. max
        // must not be 0, or the integer modulo throws. Callers substitute 100 for a non-positive
        // requirement.
        float p = (float)(xp % max) / max;
        ModernRenderer.drawProgressBar(ctx, x + 10, y + 22, w - 20, 2, p, color, 285212671);
    }

    private void renderExpertises(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        PhoneState state = PhoneDataManager.getState();
        // Every y coordinate, including the hover tests, derives from this shifted value, so hit
        // areas follow the scrolled content.
        int scrollY = y + 10 - (int) scrollOffset;
        ctx.method_51433(tr, isEnglish() ? "§lEXPERTISE DETAILS" : "§lDÉTAILS DES EXPERTISES", x, scrollY, -1, true);
        ctx.method_51433(tr, isEnglish() ? "§7Select an expertise to view its Pass rewards" : "§7Cliquez sur une expertise pour voir les paliers de récompenses", x, scrollY + 12, -10193781, false);

        // This hit box matches the 120x22 button drawn at the right edge of the header.
        boolean masteryHover = mx >= x + w - 120 && mx <= x + w && my >= scrollY && my <= scrollY + 22;
        ModernRenderer.drawRoundedRect(ctx, x + w - 120, scrollY, 120, 22, 8, masteryHover ? -9623335 : -12903565);
        ctx.method_25300(tr, isEnglish() ? "✦ MASTERIES" : "✦ MAÎTRISES", x + w - 60, scrollY + 7, -1);
        scrollY += 30;

        boolean generalHover = mx >= x + 5 && mx <= x + w - 5 && my >= scrollY && my <= scrollY + 58;
        ModernRenderer.drawGlassRect(ctx, x + 5, scrollY, w - 10, 58, 12, generalHover ? 1221894167 : 718577687);
        ctx.method_25294(x + 5, scrollY + 8, x + 8, scrollY + 50, -680437);
        ctx.method_51433(tr, "§6✦ §f§l" + (isEnglish() ? "GENERAL EXPERIENCE" : "EXPÉRIENCE GÉNÉRALE"), x + 18, scrollY + 8, -1, false);
        ctx.method_51433(tr, isEnglish() ? "Global XP, banked XP and General Pass rewards" : "XP globale, XP bankée et récompenses du Pass général", x + 18, scrollY + 22, -3418655, false);
        // Guarded against a zero requirement and capped at a full bar when banked or overflow XP
        // exceeds the requirement.
        float globalProgress = state.globalXpRequired > 0 ? Math.min(1f, (float) state.globalXp / state.globalXpRequired) : 0f;
        ModernRenderer.drawProgressBar(ctx, x + 18, scrollY + 39, w - 115, 7, globalProgress, -680437, 553648127);
        ctx.method_51433(tr, (isEnglish() ? "LV." : "NV.") + state.globalLevel, x + w - 78, scrollY + 37, -680437, true);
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

        int count = Math.min(6, exps.size());
        // With no expertise data yet, six placeholder cards at level 1 are still drawn. Since
        // count never exceeds 6, DOMAINS[i] below stays in range.
        if (count == 0) count = 6;

        for (int i = 0; i < count; i++) {
            int cx = x + 5, cy = scrollY;
            boolean hovered = mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + cardH;

            if (i < exps.size()) {
                PhoneState.ExpertiseState e = exps.get(i);
                String name = i < defaultNames.length ? defaultNames[i] : e.domain.toUpperCase();
                String icon = i < icons.length ? icons[i] : "⭐";
                int color = i < colors.length ? colors[i] : -16337196;
                renderFullExpCard(ctx, tr, cx, cy, cardW, cardH, name, icon, masteryDomainDescription(DOMAINS[i]), e.level, e.xpCurrent, e.xpRequired > 0 ? e.xpRequired : 100, color, hovered);
                if (e.prestigeCount > 0) {
                    // At most five stars are drawn however high the prestige count goes.
                    String stars = "★".repeat(Math.min(e.prestigeCount, 5));
                    ctx.method_51433(tr, "§6" + stars, cx + cardW - 50, cy + 5, -680437, true);
                }
            } else {
                String name = i < defaultNames.length ? defaultNames[i] : "EXPERTISE";
                String icon = i < icons.length ? icons[i] : "⭐";
                int color = i < colors.length ? colors[i] : -16337196;
                renderFullExpCard(ctx, tr, cx, cy, cardW, cardH, name, icon, masteryDomainDescription(DOMAINS[i]), 1, 0, 100, color, hovered);
            }
            scrollY += cardH + 6;
        }

        // Adding scrollOffset back undoes the shift applied to scrollY, giving the unscrolled
        // content bottom. For example, with y=0, h=200 and content ending at 500 unscrolled, the
        // limit is 300. A short list clamps to 0.
        maxScrollOffset = Math.max(0, (scrollY + scrollOffset) - (y + h));
    }

    private static final String[] DOMAINS = {"safari_hunter", "farmer", "collector", "dresseur_pro", "explorateur", "challenger"};

    private void renderMasteries(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my) {
        int scrollY = y + 4 - (int) scrollOffset;
        ctx.method_51433(tr, "§7← " + (isEnglish() ? "BACK TO EXPERTISES" : "RETOUR AUX EXPERTISES"), x, scrollY, -7035976, false);
        // With no detail loaded, the hub shows every domain. Otherwise the title names the
        // selected domain.
        String title = masteryDetail == null ? (isEnglish() ? "ALL MASTERIES" : "TOUTES LES MAÎTRISES") : masteryDomainLabel(masteryDetail.domain).toUpperCase(Locale.ROOT);
        ctx.method_51433(tr, "§l" + title, x, scrollY + 18, -1, true);
        scrollY += 42;

        // The sync notice only appears when nothing is cached. While loading with older data, that
        // data is rendered instead.
        if (masteryLoading && masteryHub == null && masteryDetail == null) {
            ctx.method_25300(tr, isEnglish() ? "Synchronizing..." : "Synchronisation...", x + w / 2, scrollY + 20, -7035976);
            return;
        }

        if (masteryDetail == null) {
            BackendSync.MasteryDomainSummary[] domains = masteryHub == null ? null : masteryHub.domains;
            if (domains == null) return;
            // Two columns only from 500 px wide, with a 10 px gap. For example, w=600 gives cards
            // 295 px wide.
            int cols = w >= 500 ? 2 : 1;
            int cardW = (w - (cols - 1) * 10) / cols;
            for (int i = 0; i < domains.length; i++) {
                BackendSync.MasteryDomainSummary domain = domains[i];
                int cx = x + (i % cols) * (cardW + 10), cy = scrollY + (i / cols) * 86;
                boolean hover = mx >= cx && mx <= cx + cardW && my >= cy && my <= cy + 76;
                // The meta color carries no alpha, so the top byte is forced to opaque.
                int color = domain.domain_meta == null ? -5745161 : (0xFF000000 | domain.domain_meta.color);
                ModernRenderer.drawGlassRect(ctx, cx, cy, cardW, 76, 12, hover ? 822083583 : 452984831);
                ctx.method_25294(cx, cy + 8, cx + 3, cy + 68, color);
                ctx.method_51433(tr, "§l" + masteryDomainLabel(domain.domain), cx + 14, cy + 10, -1, false);
                String domainDescription = domain.domain_meta == null ? masteryDomainDescription(domain.domain)
                    : (isEnglish() ? domain.domain_meta.description_en : domain.domain_meta.description_fr);
                ctx.method_51433(tr, "§8" + tr.method_27523(domainDescription == null ? "" : domainDescription, cardW - 28), cx + 14, cy + 23, -7364170, false);
                BackendSync.MasterySummary s = domain.summary;
                ctx.method_51433(tr, (isEnglish() ? "Activities " : "Activités ") + (s == null ? "0/0" : s.mastered + "/" + s.activities) + " §8• §d" + (s == null ? 0 : s.total_mastery_points) + " PM", cx + 14, cy + 38, -3418655, false);
                // Domains without a positive daily cap skip the bar, which also keeps daily_used /
                // daily_cap from dividing by zero.
                if (s == null || s.daily_cap <= 0) continue;
                ModernRenderer.drawProgressBar(ctx, cx + 14, cy + 57, cardW - 55, 6,
                    Math.min(1f, (float) s.daily_used / s.daily_cap), color, 553648127);
                ctx.method_51433(tr, s.daily_used + "/" + s.daily_cap, cx + cardW - 38, cy + 54, -7035976, false);
            }
            // Ceiling division, so 5 domains in 2 columns make 3 rows of 86 px each, a 76 px card
            // plus a 10 px gap.
            int rows = (domains.length + cols - 1) / cols;
            maxScrollOffset = Math.max(0, scrollY + rows * 86 - (y + h));
            return;
        }

        // A missing summary shows 0 points and a 0/0 daily yield rather than failing.
        BackendSync.MasterySummary summary = masteryDetail.summary;
        ModernRenderer.drawGlassRect(ctx, x, scrollY, w, 60, 10, 606998629);
        ctx.method_51433(tr, (isEnglish() ? "§dTotal PM §f" : "§dPM cumulés §f") + (summary == null ? 0 : summary.total_mastery_points), x + 12, scrollY + 9, -1, false);
        ctx.method_51433(tr, (isEnglish() ? "Daily yield " : "Rendement quotidien ") + (summary == null ? "0/0" : summary.daily_used + "/" + summary.daily_cap), x + 12, scrollY + 24, -3418655, false);
        String masteryDescription = masteryDetail.domain_meta == null ? ""
            : (isEnglish() ? masteryDetail.domain_meta.mastery_description_en : masteryDetail.domain_meta.mastery_description_fr);
        ctx.method_51433(tr, "§8" + tr.method_27523(masteryDescription == null ? "" : masteryDescription, w - 24), x + 12, scrollY + 39, -4675336, false);
        scrollY += 68;

        BackendSync.MasteryActivityState[] activities = masteryDetail.activities;
        if (activities != null) for (BackendSync.MasteryActivityState activity : activities) {
            ModernRenderer.drawGlassRect(ctx, x, scrollY, w, 58, 10, activity.cap_reached ? 606085152 : 419430399);
            String name = isEnglish() ? activity.name_en : activity.name_fr;
            String desc = isEnglish() ? activity.description_en : activity.description_fr;
            // Falls back to the activity key when the localized name is missing or blank.
            ctx.method_51433(tr, "§l" + (name == null || name.isBlank() ? activity.key : name), x + 12, scrollY + 8, -1, false);
            ctx.method_51433(tr, tr.method_27523(desc == null ? "" : desc, w - 115), x + 12, scrollY + 21, -7035976, false);
            ctx.method_51433(tr, "§dNv." + activity.level + " §8• §a+" + activity.xp_per_unit + " XP §8• §d+" + activity.pm_per_unit + " PM", x + 12, scrollY + 37, -1, false);
            ctx.method_51433(tr, activity.daily_used + "/" + activity.daily_cap, x + w - 60, scrollY + 37, activity.cap_reached ? -278748 : -3418655, false);
            scrollY += 65;
        }
        maxScrollOffset = Math.max(0, scrollY - (y + h));
    }

    private String masteryDomainLabel(String domain) {
        // String.valueOf turns null into "null", so the switch never throws. The default then
        // shows "Mastery" for a null domain.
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
     * domain must not be null, because both equalsIgnoreCase and the switch would throw. A
     * non-blank server description in the current language wins over the built-in text. Blank or
     * missing ones fall through to the next summary and then to the switch.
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

    private void renderFullExpCard(class_332 ctx, class_327 tr, int x, int y, int w, int h, String name, String icon, String description, int lvl, int xp, int max, int color, boolean hovered) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 12, hovered ? 822083583 : 553648127);
        ctx.method_25294(x, y + 10, x + 3, y + h - 10, color);
        
        if (hovered) {
            ModernRenderer.drawCircle(ctx, x + w - 15, y + h/2, 8, 822083583);
            ctx.method_25300(tr, "👁", x + w - 15, y + h/2 - 5, -1);
        }

        ctx.method_51448().method_22903();
        // Translating first makes the 1.5x scale grow around the card's left-middle point, so the
        // icon stays centered at x+25.
        ctx.method_51448().method_46416(x + 25, y + h/2, 0.0F);
        ctx.method_51448().method_22905(1.5f, 1.5f, 1.0f);
        ctx.method_25300(tr, icon, 0, -4, -1);
        ctx.method_51448().method_22909();

        ctx.method_51433(tr, "§l" + name, x + 60, y + 6, -1, true);
        if (description != null && !description.isBlank()) {
            // The description width never drops below 40 px, even on narrow cards.
            ctx.method_51433(tr, "§8" + tr.method_27523(description, Math.max(40, w - 145)), x + 135, y + 6, -7364170, false);
        }
        
        // Display Next Goal / Reward
        // We map names to domains used in TitleTiers
        String domain = name.toLowerCase().replace(" ", "_")
            .replace("the_farmer", "farmer").replace("le_farmer", "farmer")
            .replace("collectionneur", "collector");
        if (domain.equals("shiny")) domain = "safari_hunter"; // Fallback
        if (domain.equals("dresseur_pro")) domain = "dresseur_pro";

        int nextLevel = TitleTiers.getNextTitleLevel(domain, lvl);
        
        String nextGoalText = (isEnglish() ? "§7Next tier: Lv." : "§7Prochain palier : Nv.") + (lvl + 1);
        int goalLvl = -1;
        String goalName = "";

        // Reward Level vs Title Level
        int nextRewardLevel = -1;
        // Scans levels up to 100 for the first one above lvl with a reward. It stays -1 when none
        // is found.
        for (int i = lvl + 1; i <= 100; i++) {
            if (getReward(domain.toUpperCase(), i) != null) {
                nextRewardLevel = i;
                break;
            }
        }
        
        // A reward wins when it comes at or before the next title level, so a tie at the same
        // level shows the reward. If neither exists, the text stays "Next tier: Lv." plus lvl+1.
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
        
        float p = (float)(xp % max) / max;
        ModernRenderer.drawProgressBar(ctx, x + 60, y + 30, w - 80, 5, p, color, 369098751);
        ctx.method_51433(tr, "LEVEL " + lvl, x + w - 55, y + 6, color, true);
        ctx.method_51433(tr, xp + " / " + max + " XP", x + 60, y + 38, -10193781, false);
    }

}
