package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.leaderboard.LeaderboardCache;
import net.velneza.network.BackendSync;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Client-only profile screen. This view depends on selectedExpertiseDomain, state and
 * scrollOffset.
 */
@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends class_437 {

    /**
     * Order must match the domain keys in renderTabExpertiseDetail. Index 0 is "general".
     */
    private static final String[] EXPERTISE_NAMES_EN = {
        "Global Experience", "Safari Hunter", "Farmer", "Collector", "Pro Trainer", "Explorer", "Challenger"
    };
    private static final String[] EXPERTISE_NAMES_FR = {
        "Expériences Général", "Safari Hunter", "Le Farmer", "Collectionneur", "Dresseur Pro", "Explorateur", "Challenger"
    };

    private String selectedExpertiseDomain = null;
    private PhoneState state = null;

    private int scrollOffset  = 0;

    private List<class_2561> hoveredInfoTooltip = null;

    /**
     * Draws the detail view of one expertise: header card, pass button, masteries row, top-10
     * leaderboard with the viewer's own rank, and a top-50 button. A known domain requires state
     * to be set.
     */
    private void renderTabExpertiseDetail(class_332 ctx, int px, int py, int mx, int my, float alpha) {
        int leftW = 270;
        // Subtracting scrollOffset moves the whole column up as the user scrolls.
        int startY = py + 70 - scrollOffset;
        boolean en = isEnglish();

        String domain = selectedExpertiseDomain;
        int idx = -1;
        // These seven arrays are parallel and indexed by idx. Domain keys, icons, names and colors
        // must keep the same order and length, and so must both name tables.
        String[] domains = {"general", "safari_hunter", "farmer", "collector", "dresseur_pro", "explorateur", "challenger"};
        String[] icons = {"⭐", "\uD83D\uDC3E", "⛏", "\uD83C\uDCCF", "\uD83C\uDFAF", "\uD83D\uDDFA", "\uD83C\uDFC6"};
        String[] names = en ? EXPERTISE_NAMES_EN : EXPERTISE_NAMES_FR;
        int[] colors = {0xFFFFAA00, 0xFF4DDB8A, 0xFFFFAA00, 0xFFD166FF, 0xFF3A7BD5, 0xFF4DDB8A, 0xFFFF3B3B};
        for (int i = 0; i < domains.length; i++) {
            if (domains[i].equalsIgnoreCase(domain)) { idx = i; break; }
        }
        // A null or unknown domain matches nothing, so the method returns before drawing anything,
        // including the back link.
        if (idx == -1) return;

        // Every hover test also requires my to lie between py+68 and py+272. Content scrolled
        // outside that band cannot light up or be clicked.
        boolean backHover = mx >= px+12 && mx <= px+70 && my >= startY && my <= startY+12 &&
                            my >= py+68 && my <= py+68+204;
        ctx.method_51433(field_22793, en ? "← BACK" : "← RETOUR", px+12, startY, backHover ? 0xFF3FB2E1 : 0xFF94A3B8, false);

        int lvl;
        if (domain.equalsIgnoreCase("general")) {
            // The global level is shown as at least 1, even if state reports 0 or less.
            lvl = Math.max(1, state.globalLevel);
        } else {
            PhoneState.ExpertiseState match = null;
            if (state.expertises != null) {
                for (PhoneState.ExpertiseState e : state.expertises) {
                    if (e.domain.equalsIgnoreCase(domain)) { match = e; break; }
                }
            }
            // An expertise missing from state, or a null list, is shown as level 1.
            lvl = (match != null) ? match.level : 1;
        }

        int cardY = startY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, px+12, cardY, leftW-24, 30, 6, LeagueUI.applyAlpha(0xFF151D2E, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);
        // A 2px accent strip in the domain color, inset 2px from the top and bottom of the card.
        ctx.method_25294(px+12, cardY+2, px+14, cardY+28, colors[idx]);
        ctx.method_51433(field_22793, icons[idx] + " " + names[idx], px+20, cardY+5, 0xFFFFFFFF, false);
        ctx.method_51433(field_22793, (en ? "Level " : "Niveau ") + lvl, px+20, cardY+16, colors[idx], false);

        int btnPassX = px+leftW-68;
        int btnPassY = cardY+5;
        int btnPassW = 50;
        int btnPassH = 20;

        int infoPassX = btnPassX - 16;
        int infoPassY = (cardY+5)+4;
        // The hover zone runs 2px beyond each side of the 12px badge, making it 16px square.
        boolean infoPassHover = (mx >= infoPassX-2 && mx <= infoPassX+14 && my >= infoPassY-2 && my <= infoPassY+14) &&
                                (my >= py+68 && my <= py+68+204);

        renderInfoBadge(ctx, infoPassX, infoPassY, infoPassHover, alpha);
        if (infoPassHover) {
            // Only assigned while a badge is hovered.
            hoveredInfoTooltip = buildPassTooltip(domain, icons[idx], names[idx], en);
        }

        // Same precedence as the mastery row: the info badge wins over the button.
        boolean btnPassHover = !infoPassHover &&
                               (mx >= btnPassX && mx <= btnPassX+btnPassW && my >= btnPassY && my <= btnPassY+btnPassH) &&
                               (my >= py+68 && my <= py+68+204);
        ctx.method_25300(field_22793, "Pass →", btnPassX+btnPassW/2, btnPassY+6, btnPassHover ? 0xFFFFAA00 : 0xFFFFFFFF);

        int masteryY = cardY+36;
        String open = "general".equalsIgnoreCase(domain) ? (en ? "Choose an expertise  →" : "Choisir une expertise  →") : (en ? "Daily activities  →" : "Activités quotidiennes  →");
        int openW = field_22793.method_1727(open);
        // Right-aligned so that the text ends 20px before the panel's 270px right edge.
        int openX = px+leftW-20-openW;

        int infoMasteryX = openX - 16;
        int infoMasteryY = masteryY+5;
        boolean infoMasteryHover = (mx >= infoMasteryX-2 && mx <= infoMasteryX+14 && my >= infoMasteryY-2 && my <= infoMasteryY+14) &&
                                   (my >= py+68 && my <= py+68+204);

        if (infoMasteryHover) {
            hoveredInfoTooltip = buildMasteryTooltip(domain, names[idx], en);
        }

        // Excludes the info badge, which sits inside this row. Pointing at the badge shows its
        // tooltip without highlighting the row.
        boolean masteryHover = !infoMasteryHover &&
                               (mx >= px+12 && mx <= px+leftW-12 && my >= masteryY && my <= masteryY+22) &&
                               (my >= py+68 && my <= py+68+204);
        // The row is drawn before its badge so that the badge stays on top.
        ModernRenderer.drawRoundedRectWithBorder(ctx, px+12, masteryY, leftW-24, 22, 6, masteryHover ? 0xFF1E2D44 : LeagueUI.applyAlpha(0xFF151D2E, alpha), masteryHover ? colors[idx] : LeagueUI.applyAlpha(0xFF24344D, alpha), 1);
        ctx.method_25303(field_22793, "✦ " + (en ? "MASTERIES" : "MAÎTRISES"), px+22, masteryY+7, masteryHover ? 0xFFFFFFFF : colors[idx]);
        renderInfoBadge(ctx, infoMasteryX, infoMasteryY, infoMasteryHover, alpha);

        ctx.method_51433(field_22793, open, openX, masteryY+7, masteryHover ? 0xFFE2E8F0 : 0xFF94A3B8, false);

        int lbY = masteryY+29;
        ctx.method_51433(field_22793, "\uD83C\uDFC6 " + (en ? "TOP 10 RANKING" : "CLASSEMENT TOP 10"), px+12, lbY, 0xFFFFAA00, false);
        ctx.method_25294(px+12, lbY+10, px+leftW-12, lbY+11, LeagueUI.applyAlpha(0xFF24344D, alpha));

        // An empty list is treated as not loaded yet and shows a loading message.
        List<BackendSync.LeaderboardEntry> entries = LeaderboardCache.get(domain);

        int entryY = lbY+15;
        ModernRenderer.drawRoundedRectWithBorder(ctx, px+12, entryY-4, leftW-24, 142, 6, LeagueUI.applyAlpha(0xFF151D2E, alpha), LeagueUI.applyAlpha(0xFF24344D, alpha), 1);

        if (entries.isEmpty()) {
            ctx.method_51433(field_22793, en ? "Loading..." : "Chargement...", px+20, entryY+20, 0xFF94A3B8, false);
        } else {
            BackendSync.LeaderboardEntry selfEntry = null;
            int count = 0;
            for (int i = 0; i < entries.size(); i++) {
                BackendSync.LeaderboardEntry le = entries.get(i);
                // The viewer's own ranking comes as an entry whose uuid is "SELF"
                if ("SELF".equals(le.player_uuid)) {
                    selfEntry = le;
                    continue;
                }

                // Uses continue rather than break so that a "SELF" entry placed after the tenth
                // row is still found.
                if (count >= 10) continue;

                // Rows are 12px apart. Ten rows fill entryY to entryY+119, so the separator line
                // at selfY-2 (entryY+120) sits just under the last row.
                int rowY = entryY + count * 12;

                // Both UUIDs are compared with dashes removed and in lower case, so hyphenated and
                // bare forms match. With no local player, no row is highlighted.
                boolean isMe = (field_22787.field_1724 != null)
                        && le.player_uuid != null
                        && le.player_uuid.replace("-","").toLowerCase()
                               .equals(field_22787.field_1724.method_5667().toString().replace("-","").toLowerCase());
                if (isMe) {
                    ModernRenderer.drawRoundedRectWithBorder(ctx, px+12, rowY-1, leftW-24, 11, 2, 0x300284C7, 0x6038BDF8, 1);
                }

                // When rank is not positive, the list index i+1 is shown instead. That index also
                // counts any "SELF" entry that comes earlier in the list.
                String rankStr = "#" + (le.rank > 0 ? le.rank : i+1);
                ctx.method_51433(field_22793, rankStr, px+16, rowY, isMe ? 0xFF3FB2E1 : 0xFF94A3B8, false);

                String name = le.username != null ? le.username : "?";
                // The name is cut to 100px and then "..." is added, so a shortened name ends up
                // slightly wider than 100px.
                if (field_22793.method_1727(name) > 100) {
                    name = field_22793.method_27523(name, 100) + "...";
                }
                ctx.method_51433(field_22793, name, px+42, rowY, isMe ? 0xFF3FB2E1 : 0xFFFFFFFF, false);

                // Without a label, the raw score is divided by 10000 with truncation. For example,
                // 1234567 shows as "123 XP".
                String scoreStr = le.value_label != null ? le.value_label : ((le.score / 10000L) + " XP");
                // Only the text before an em dash is kept, so "42 — Gold" shows as "42".
                if (scoreStr.contains("—")) {
                    scoreStr = scoreStr.split("—")[0].trim();
                }
                int scoreW = field_22793.method_1727(scoreStr);
                ctx.method_51433(field_22793, scoreStr, px+leftW-16-scoreW, rowY, 0xFFFFAA00, false);

                count++;
            }

            int selfY = entryY + 122;
            ctx.method_25294(px+12, selfY-2, px+leftW-12, selfY-1, LeagueUI.applyAlpha(0xFF24344D, alpha));

            if (selfEntry != null) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, px+12, selfY, leftW-24, 14, 4, 0x300284C7, 0xFF38BDF8, 1);
                // "§b" is Minecraft's aqua formatting code inside the text itself.
                ctx.method_51433(field_22793, "§b#" + selfEntry.rank, px+18, selfY+3, 0xFF3FB2E1, false);
                ctx.method_51433(field_22793, en ? "Your Rank" : "Votre Rang", px+45, selfY+3, 0xFFFFFFFF, false);
                // Unlike the top-10 rows, a self entry with no label shows an empty score rather
                // than an XP value.
                String myScoreStr = selfEntry.value_label != null ? selfEntry.value_label : "";
                if (myScoreStr.contains("—")) myScoreStr = myScoreStr.split("—")[0].trim();
                int myScoreW = field_22793.method_1727(myScoreStr);
                ctx.method_51433(field_22793, myScoreStr, px+leftW-20-myScoreW, selfY+3, 0xFF3FB2E1, false);
            } else {
                ctx.method_51433(field_22793, en ? "Your Rank: Not Ranked" : "Votre Rang : Non Classé", px+20, selfY+3, 0xFF94A3B8, false);
            }
        }

        // The leaderboard box spans lbY+11 to lbY+153. The button starts 5px below it, and its
        // hover zone is 2px taller than the drawn 18px.
        int btnY = lbY+158;
        boolean btnHover = (mx >= px+16 && mx <= px+leftW-16 && my >= btnY && my <= btnY+20) &&
                           (my >= py+68 && my <= py+68+204);
        ModernRenderer.drawRoundedRectWithBorder(ctx, px+16, btnY, leftW-32, 18, 5,
                btnHover ? 0xFF0284C7 : 0xFF0F172A,
                btnHover ? 0xFF38BDF8 : 0x6038BDF8, 1);
        ctx.method_25300(field_22793, en ? "VIEW TOP 50 RANKINGS" : "VOIR LE CLASSEMENT TOP 50", px+leftW/2, btnY+5,
                btnHover ? 0xFF3FB2E1 : 0xFFFFFFFF);
    }

    /**
     * Draws a 12px rounded "i" badge at (iconX, iconY). The hovered look ignores alpha.
     */
    private void renderInfoBadge(class_332 ctx, int iconX, int iconY, boolean hovered, float alpha) {
        int bg = hovered ? 0x500284C7 : LeagueUI.applyAlpha(0xFF151D2E, alpha);
        int border = hovered ? 0xFF38BDF8 : LeagueUI.applyAlpha(0x6038BDF8, alpha);
        int textCol = hovered ? 0xFFFFFFFF : LeagueUI.applyAlpha(0xFF38BDF8, alpha);

        ModernRenderer.drawRoundedRectWithBorder(ctx, iconX, iconY, 12, 12, 5, bg, border, 1);
        ctx.method_25300(field_22793, "i", iconX+6, iconY+2, textCol);
    }

    /**
     * Builds the info tooltip lines using § formatting codes. "general" gets the season pass text,
     * and every other domain gets the expertise pass text with its icon and name.
     */
    private List<class_2561> buildPassTooltip(String domain, String icon, String name, boolean en) {
        List<class_2561> lines = new ArrayList<>();
        if ("general".equalsIgnoreCase(domain)) {
            lines.add(class_2561.method_43470(en ? "§6⭐ Season Experience Pass" : "§6⭐ Pass d'Expérience de Saison"));
            lines.add(class_2561.method_43470(en ? "§7Season 1 global progression track." : "§7Parcours de progression global de la Saison 1."));
            // Divider line drawn in dark gray.
            lines.add(class_2561.method_43470("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
            lines.add(class_2561.method_43470(en ? "§e✦ What is it?" : "§e✦ Qu'est-ce que c'est ?"));
            lines.add(class_2561.method_43470(en ? "§7A free reward track unlocked through your global level." : "§7Un parcours de progression gratuit indexé sur votre niveau global."));
            lines.add(class_2561.method_43470(en ? "§7No paid battle pass: 100% accessible just by playing!" : "§7Aucune formule payante : 100% accessible en jouant !"));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "§a✦ What is it for?" : "§a✦ À quoi ça sert ?"));
            lines.add(class_2561.method_43470(en ? "§7Earn crate keys, XP boost chips, exclusive cosmetics," : "§7Gagnez des clés de caisses, des puces de boost d'XP,"));
            lines.add(class_2561.method_43470(en ? "§7and prestigious trainer titles at each tier milestone." : "§7des cosmétiques exclusifs et des titres de dresseur à chaque palier."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "§b✦ Useful info:" : "§b✦ Infos pratiques :"));
            lines.add(class_2561.method_43470(en ? "§f• §7Click §6Pass → §7to inspect and claim your rewards." : "§f• §7Cliquez sur §6Pass → §7pour voir et réclamer vos récompenses."));
            lines.add(class_2561.method_43470(en ? "§f• §7Rewards must be claimed manually from the pass." : "§f• §7Les récompenses doivent être récupérées manuellement."));
            lines.add(class_2561.method_43470(en ? "§f• §7Rank up your §eGrades §7to unlock higher level caps." : "§f• §7Pensez à passer vos §eGrades §7pour lever les plafonds de niveau."));
        } else {
            lines.add(class_2561.method_43470(en ? "§6" + icon + " Expertise Pass (" + name + ")" : "§6" + icon + " Pass d'Expertise (" + name + ")"));
            lines.add(class_2561.method_43470(en ? "§7Reward track dedicated to this specialization." : "§7Parcours de récompenses dédié à cette spécialisation."));
            lines.add(class_2561.method_43470("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
            lines.add(class_2561.method_43470(en ? "§e✦ What is it?" : "§e✦ Qu'est-ce que c'est ?"));
            lines.add(class_2561.method_43470(en ? "§7A progression pass linked solely to this expertise level." : "§7Un pass de progression lié uniquement au niveau de cette expertise."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "§a✦ What is it for?" : "§a✦ À quoi ça sert ?"));
            lines.add(class_2561.method_43470(en ? "§7Unlock thematic rewards: specialized boost chips," : "§7Débloquez des récompenses thématiques : puces de boost spécialisées,"));
            lines.add(class_2561.method_43470(en ? "§7crate keys, branch cosmetics, and exclusive titles." : "§7clés de caisses, cosmétiques de branche et titres exclusifs."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "§b✦ Useful info:" : "§b✦ Infos pratiques :"));
            lines.add(class_2561.method_43470(en ? "§f• §7Click §6Pass → §7to claim your tier rewards." : "§f• §7Cliquez sur §6Pass → §7pour récupérer vos récompenses de palier."));
            lines.add(class_2561.method_43470(en ? "§f• §7Level up this expertise through its activities & masteries." : "§f• §7Montez cette expertise via ses activités et maîtrises associées."));
            lines.add(class_2561.method_43470(en ? "§f• §7Progression is independent from other expertises." : "§f• §7La progression est indépendante des autres expertises."));
        }
        return lines;
    }
}
