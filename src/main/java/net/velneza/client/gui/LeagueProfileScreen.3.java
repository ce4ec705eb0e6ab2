package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.TitleTiers;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.gui.CommunityBannerRenderer;
import net.velneza.community.model.CommunityData;
import net.velneza.util.XpMultiplierFormat;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

/**
 * Client-only profile screen. Every render method reads `state` without a null check, so it must
 * be set before anything is drawn.
 */
@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends class_437 {

    // ── État UI ───────────────────────────────────────────────────────────
    private static final String[] EXPERTISE_NAMES_EN = {
        "Global Experience", "Safari Hunter", "Farmer", "Collector", "Pro Trainer", "Explorer", "Challenger"
    };
    /**
     * Index-aligned with EXPERTISE_NAMES_EN and with the domains, icons and colors arrays in
     * renderTabExpertisesGrid; all of them must keep the same order and length.
     */
    private static final String[] EXPERTISE_NAMES_FR = {
        "Expériences Général", "Safari Hunter", "Le Farmer", "Collectionneur", "Dresseur Pro", "Explorateur", "Challenger"
    };

    /**
     * Null means the expertise grid is shown; a domain key opens its detail or rewards view.
     */
    private String selectedExpertiseDomain = null;

    /**
     * Only read when a domain is selected.
     */
    private boolean viewingRewards = false;

	private PhoneState state = null;

    /**
     * Subtracted from each tab's start Y, so a positive value moves content up.
     */
    private int scrollOffset = 0;

    private void renderTabProfil(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        // Width of the left column; every card width and button position below is derived from it.
        int leftW = 270;
        // Décalage du contenu sous le header
        int startY = y + 72 - scrollOffset;

        int cardY = startY;
        // Streak card, 52 px tall; the activity strip sits 6 px below it at cardY + 58.
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, cardY, leftW - 24, 52, 8, LeagueUI.applyAlpha(0xFF151D2E, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);
        ctx.method_51433(this.field_22793,
            (this.isEnglish() ? "🔥 Login Streak: §a" : "🔥 Série de Connexion : §a") + this.state.streakDays + (this.isEnglish() ? " days" : " jours"),
            x + 20, cardY + 7, 0xFFFFFFFF, false);
        // String.format uses the default locale, so the decimal separator follows it.
        ctx.method_51433(this.field_22793,
            "§7Bonus: §e" + String.format("%.1f", this.state.streakBonusMultiplier) + "x §8| §7" + (this.isEnglish() ? "Total Mult." : "Mult. Total") + ": §a×" + XpMultiplierFormat.multiplier(this.state.xpMultiplierTotal),
            x + 20, cardY + 21, 0xFF94A3B8, false);
        String multiplierParts = XpMultiplierFormat.breakdown(this.state.xpMultServer, this.state.xpMultStreak, this.state.xpMultGrade, this.state.xpMultPersonalChip, this.state.xpMultGlobalBonus, this.isEnglish());
        if (multiplierParts.isBlank()) multiplierParts = this.isEnglish() ? "No active bonus" : "Aucun bonus actif";
        // Trimmed to 230 px so it stays inside the card.
        ctx.method_51433(this.field_22793, "§8" + this.field_22793.method_27523(multiplierParts, leftW - 40), x + 20, cardY + 35, 0xFF64748B, false);

        int actY = cardY + 58;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, actY, leftW - 24, 18, 6, LeagueUI.applyAlpha(0xFF0F172A, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);
        ctx.method_51433(this.field_22793,
            (this.isEnglish() ? "§7⚡ XP Today: §e" : "§7⚡ XP Aujourd'hui : §e") + this.state.xpToday +
            " §8• §7" + (this.isEnglish() ? "Week: §e" : "Semaine : §e") + this.state.xpThisWeek,
            x + 18, actY + 5, 0xFF94A3B8, false);

        // ── Carte Guilde Compacte (Style MMO) ───────────────────────────
        int guildCardY = actY + 24;
        CommunityData playerComm = this.activeProfileCommunity();
        
        // Pré-calcul des dimensions de la description si aucune communauté n'est active
        List<class_5481> wrappedDesc = null;
        int guildCardH;
        if (playerComm != null) {
            guildCardH = 58;
        } else {
            String descText = this.isEnglish() ? 
                "Join or create a community to unlock technologies, shared masteries, and guild quests!" : 
                "Rejoignez ou créez une communauté pour débloquer les technologies, maîtrises partagées et quêtes de guilde !";
            // Wrapped at 240 units but drawn at 0.75 scale, so it takes about 180 px on screen.
            wrappedDesc = this.field_22793.method_1728(class_2561.method_43470(descText), 240);
            // Lines are 10 units apart at 0.75 scale, plus 22 px header and 6 px bottom padding; 3
            // lines give 22 + 22 + 6 = 50.
            guildCardH = Math.max(48, 22 + (int)(wrappedDesc.size() * 10 * 0.75f) + 6);
        }

        // Forces full alpha onto the community's RGB color.
        int guildColor = playerComm != null ? (0xFF000000 | playerComm.getHexColor()) : 0xFF4A5568;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, guildCardY, leftW - 24, guildCardH, 8, LeagueUI.applyAlpha(0xFF151D2E, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);

        // Accent bar inset 6 px at top and bottom, so it follows guildCardH.
        ModernRenderer.drawRoundedRect(ctx, x + 14, guildCardY + 6, 3, guildCardH - 12, 2, guildColor);

        if (playerComm != null) {
            CommunityBannerRenderer.draw(ctx, playerComm.bannerData, x + 22, guildCardY + 10, 38, guildColor);

            int nameX = x + 66;
            // Keeps the name clear of the View button at leftW - 58, with at least 40 px.
            int maxTotalW = Math.max(40, x + leftW - 62 - nameX);
            boolean hasTag = playerComm.tag != null && !playerComm.tag.isBlank();
            // Measured bold with the trailing space so it matches the rendered tag.
            int tagW = hasTag ? this.field_22793.method_1727("§l[" + playerComm.tag.trim() + "] ") : 0;
            int availableNameW = Math.max(20, maxTotalW - tagW);
            String visibleCommunityName = playerComm.name;
            // Width is measured with §l because the name is drawn bold.
            if (this.field_22793.method_1727("§l" + visibleCommunityName) > availableNameW) {
                visibleCommunityName = this.field_22793.method_27523("§l" + visibleCommunityName, Math.max(20, availableNameW));
                // Drops the bold code again, since bold comes from the style on line 103.
                if (visibleCommunityName.startsWith("§l")) visibleCommunityName = visibleCommunityName.substring(2);
            }

            class_5250 fullTitle = class_2561.method_43473();
            if (hasTag) fullTitle.method_10852(class_2561.method_43470("[" + playerComm.tag.trim() + "] ").method_27694(s -> s.method_10982(true).method_36139(guildColor)));
            fullTitle.method_10852(class_2561.method_43470(visibleCommunityName).method_27694(s -> s.method_10982(true).method_36139(0xFFFFFFFF)));
            ctx.method_51439(this.field_22793, fullTitle, nameX, guildCardY + 12, 0xFFFFFFFF, false);

            // Negative XP shows as 0, and the denominator is never below 1.
            String levelXp = (this.isEnglish() ? "Lv. " : "Nv. ") + playerComm.level + "  •  " + Math.max(0, playerComm.xp) + "/" + Math.max(1, playerComm.xpToNext) + " XP";
            ctx.method_51433(this.field_22793, this.field_22793.method_27523(levelXp, leftW - 130), x + 66, guildCardY + 24, 0xFF94A3B8, false);

            // Rank appears only when positive.
            String membersRank = playerComm.membersCount + (this.isEnglish() ? " members" : " membres") + (playerComm.rank > 0 ? "  •  #" + playerComm.rank : "");
            ctx.method_51433(this.field_22793, this.field_22793.method_27523(membersRank, leftW - 130), x + 66, guildCardY + 36, 0xFF64748B, false);

            // Inclusive bounds matching the 40×18 View button drawn below.
            boolean hoverSee = mx >= x + leftW - 58 && mx <= x + leftW - 18 && my >= guildCardY + 20 && my <= guildCardY + 38;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + leftW - 58, guildCardY + 20, 40, 18, 5, hoverSee ? 0xFF0284C7 : 0xFF1E2D44, hoverSee ? 0xFF38BDF8 : 0xFF2F405E, 1);
            ctx.method_27534(this.field_22793, class_2561.method_43470(this.isEnglish() ? "View" : "Voir"), x + leftW - 38, guildCardY + 25, 0xFFFFFFFF);
        } else {
            // Aucune communauté style MMO
            ctx.method_51433(this.field_22793, "🏰 §f§l" + (this.isEnglish() ? "No community" : "Aucune communauté"), x + 20, guildCardY + 7, 0xFFFFFFFF, false);
            
            // Translate before scale, so the i * 10 offsets are in scaled units; pop restores the
            // matrix for later draws.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x + 20, guildCardY + 20, 0);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1.0f);
            // wrappedDesc is set whenever playerComm is null, which is the only case that reaches
            // this branch.
            for (int i = 0; i < wrappedDesc.size(); i++) {
                ctx.method_51430(this.field_22793, wrappedDesc.get(i), 0, i * 10, 0xFF94A3B8, false);
            }
            ctx.method_51448().method_22909();

            boolean hoverExp = mx >= x + leftW - 68 && mx <= x + leftW - 18 && my >= guildCardY + 14 && my <= guildCardY + 34;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + leftW - 68, guildCardY + 14, 50, 20, 5, hoverExp ? 0xFF0284C7 : 0xFF1E2D44, hoverExp ? 0xFF38BDF8 : 0xFF2F405E, 1);
            ctx.method_27534(this.field_22793, class_2561.method_43470(this.isEnglish() ? "Explore" : "Explorer"), x + leftW - 43, guildCardY + 20, 0xFFFFFFFF);
        }

        // ── Biographie de l'Épopée ───────────────────────────────────────
        int bioY = guildCardY + guildCardH + 10;
        // Without a bio only a 10 px spacer is added.
        if (this.state.bioEpopee != null && !this.state.bioEpopee.isEmpty()) {
            String bioHeader = this.isEnglish() ? "§7✦ ONYX SAGA" : "§7✦ ÉPOPÉE D'ONYX";
            ctx.method_51433(this.field_22793, bioHeader, x + 16, bioY, 0xFFFFB830, false);

            int headerW = this.field_22793.method_1727(bioHeader);
            ctx.method_51433(this.field_22793, "✏", x + 16 + headerW + 6, bioY, 0xFF60A5FA, true);

            int textW = leftW - 36;
            int wordHeight = this.field_22793.field_22788 + 2;
            List<String> wrapped = new ArrayList<>();
            String[] words = this.state.bioEpopee.split(" ");
            StringBuilder line = new StringBuilder();
            for (String w : words) {
                // The current line already ends with a space, so the measurement includes the
                // separator before w.
                if (this.field_22793.method_1727(line + w) > textW) {
                    wrapped.add(line.toString().trim());
                    line = new StringBuilder();
                }
                line.append(w).append(" ");
            }
            if (!line.isEmpty()) wrapped.add(line.toString().trim());

            // Au moins 3 lignes dans la boîte bio
            while (wrapped.size() < 3) wrapped.add("");

            int bCardY = bioY + 12;
            int bCardH = wrapped.size() * wordHeight + 8;

            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, bCardY, leftW - 24, bCardH, 6, LeagueUI.applyAlpha(0xFF0F172A, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);

            for (int i = 0; i < wrapped.size(); i++) {
                ctx.method_51433(this.field_22793, wrapped.get(i), x + 18, bCardY + 4 + i * wordHeight, 0xFFCBD5E1, false);
            }
            // The box starts at bioY + 12, so this leaves 2 px below it; the shortcuts then begin
            // 8 px under the box.
            bioY += bCardH + 14;
        } else {
            bioY += 10;
        }

        // ── Boutons d'accès rapides ──────────────────────────────────────
        int shortcutY = bioY + 6;
        int shortcutGap = 8;
        // (270 - 24 - 8) / 2 = 119, so two buttons and the gap fill the 246 px card width.
        int shortcutW = (leftW - 24 - shortcutGap) / 2;
        // Half-open bounds. The right button ends at x + 258, the same as x + leftW - 12.
        boolean showcaseHover = mx >= x + 12 && mx < x + 12 + shortcutW && my >= shortcutY && my < shortcutY + 28;
        boolean libraryHover = mx >= x + 12 + shortcutW + shortcutGap && mx < x + leftW - 12 && my >= shortcutY && my < shortcutY + 28;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, shortcutY, shortcutW, 28, 7,
            showcaseHover ? 0xFF1E2D44 : LeagueUI.applyAlpha(0xFF151D2E, alpha),
            showcaseHover ? 0xFFD166FF : LeagueUI.applyAlpha(0xFF24344D, alpha), 1);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12 + shortcutW + shortcutGap, shortcutY, shortcutW, 28, 7,
            libraryHover ? 0xFF1E2D44 : LeagueUI.applyAlpha(0xFF151D2E, alpha),
            libraryHover ? 0xFF38BDF8 : LeagueUI.applyAlpha(0xFF24344D, alpha), 1);
        // Drawn centered on each button.
        ctx.method_25300(this.field_22793, "✦ " + (this.isEnglish() ? "Showcase" : "Vitrine"), x + 12 + shortcutW / 2, shortcutY + 10, showcaseHover ? 0xFFDFA6FF : 0xFFD166FF);
        ctx.method_25300(this.field_22793, "⌘ Warp Library", x + 12 + shortcutW + shortcutGap + shortcutW / 2, shortcutY + 10, libraryHover ? 0xFF8FDBFF : 0xFF38BDF8);
    }


    /**
     * Rewards are only reachable with a selected domain; null always shows the grid.
     */
    private void renderTabExpertises(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        if (this.selectedExpertiseDomain == null) {
            renderTabExpertisesGrid(ctx, x, y, mx, my, alpha);
        } else if (this.viewingRewards) {
            renderTabExpertiseRewards(ctx, x, y, mx, my, alpha);
        } else {
            renderTabExpertiseDetail(ctx, x, y, mx, my, alpha);
        }
    }

    private void renderTabExpertisesGrid(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        int leftW = 270;
        // Décalage du contenu sous le header
        int startY = y + 68 - scrollOffset;

        // Keys are matched case-insensitively against state.expertises; "general" instead reads
        // the global level fields.
        String[] domains = {"general", "safari_hunter", "farmer", "collector", "dresseur_pro", "explorateur", "challenger"};
        String[] icons = {"⭐", "🐾", "⛏", "🃏", "🎯", "🗺", "🏆"};
        String[] names = this.isEnglish() ? EXPERTISE_NAMES_EN : EXPERTISE_NAMES_FR;
        int[] colors = {0xFFFFAA00, 0xFF4DDB8A, 0xFFFFAA00, 0xFFD166FF, 0xFF3A7BD5, 0xFF4DDB8A, 0xFFFF3B3B};

        for (int i = 0; i < domains.length; i++) {
            // 40 px rows with a 4 px gap.
            int cy = startY + i * 44;
            // Only rows entirely outside the 204 px window below y + 68 are skipped; partly
            // visible rows are still drawn.
            if (cy + 40 < y + 68 || cy > y + 68 + 204) continue; // Caché si hors de la zone visible

            int lvl, xp, maxXp;
            float progress;

            if (domains[i].equals("general")) {
                lvl = Math.max(1, this.state.globalLevel);
                xp = Math.max(0, this.state.globalXp);
                // Fallback of 200 avoids division by zero, and progress is capped at 1.
                maxXp = this.state.globalXpRequired > 0 ? this.state.globalXpRequired : 200;
                progress = Math.min(1f, (float) xp / maxXp);
            } else {
                PhoneState.ExpertiseState match = null;
                if (this.state.expertises != null) {
                    for (PhoneState.ExpertiseState e : this.state.expertises) {
                        // The first matching entry wins.
                        if (e.domain.equalsIgnoreCase(domains[i])) { match = e; break; }
                    }
                }
                lvl = match != null ? match.level : 1;
                xp = match != null ? match.xpCurrent : 0;
                // Missing entries or a zero requirement fall back to 100, which also avoids
                // division by zero.
                maxXp = match != null ? (match.xpRequired > 0 ? match.xpRequired : 100) : 100;
                progress = (float) xp / maxXp;
            }

            // Also requires the pointer inside the visible window, so a partly hidden row is not
            // highlighted from outside it.
            boolean hover = mx >= x + 12 && mx <= x + leftW - 12 && my >= cy && my < cy + 40 && my >= y + 68 && my <= y + 68 + 204;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, cy, leftW - 24, 40, 6,
                hover ? 0xFF1A263B : LeagueUI.applyAlpha(0xFF151D2E, alpha),
                hover ? 0xFF38BDF8 : LeagueUI.applyAlpha(0xFF24344D, alpha), 1);

            ctx.method_25294(x + 12, cy + 2, x + 14, cy + 38, colors[i]);
            ctx.method_51433(this.field_22793, icons[i] + " " + names[i], x + 20, cy + 6, 0xFFFFFFFF, false);
            ctx.method_51433(this.field_22793, (this.isEnglish() ? "Lv. " : "Nv. ") + lvl, x + leftW - 60, cy + 6, colors[i], false);

            LeagueUI.progressBar(ctx, x + 20, cy + 20, leftW - 40, 5, progress, colors[i], alpha);

            String xpText = xp + "/" + maxXp + " XP";
            int xw = this.field_22793.method_1727(xpText);
            ctx.method_51448().method_22903();
            // Right-aligns the scaled text: a 60 px wide string at 0.75 scale starts 45 px left of
            // x + leftW - 20.
            ctx.method_51448().method_46416(x + leftW - 20 - (xw * 0.75f), cy + 28, 0);
            ctx.method_51448().method_22905(0.75f, 0.75f, 1f);
            ctx.method_51433(this.field_22793, "§7" + xpText, 0, 0, 0xFF94A3B8, false);
            ctx.method_51448().method_22909();

            if (!domains[i].equals("general")) {
                // Shows the next title tier; nothing is drawn if no title exists at that level.
                int nextTitleLvl = TitleTiers.getNextTitleLevel(domains[i], lvl);
                String nextTitle = TitleTiers.getTitleAt(domains[i], nextTitleLvl);
                if (nextTitle != null) {
                    ctx.method_51448().method_22903();
                    ctx.method_51448().method_46416(x + 20, cy + 28, 0);
                    ctx.method_51448().method_22905(0.75f, 0.75f, 1f);
                    ctx.method_51433(this.field_22793, (this.isEnglish() ? "§8Milestone: §b" : "§8Palier : §b") + nextTitle + (this.isEnglish() ? " (Lv." : " (Nv.") + nextTitleLvl + ")", 0, 0, 0xFF64748B, false);
                    ctx.method_51448().method_22909();
                }
            } else {
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(x + 20, cy + 28, 0);
                ctx.method_51448().method_22905(0.75f, 0.75f, 1f);
                ctx.method_51433(this.field_22793, this.isEnglish() ? "§eSeason 1 Experience Pass" : "§ePass d'Expérience Saison 1", 0, 0, 0xFFFFAA00, false);
                ctx.method_51448().method_22909();
            }
        }
    }

}
