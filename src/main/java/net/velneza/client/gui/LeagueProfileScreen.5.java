package net.velneza.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.TitleTiers;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.network.BackendSync;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends class_437 {
    /**
     * Both render helpers read this without a null check, so it must be set before they run.
     */
    private PhoneState state = null;

    private List<class_2561> buildMasteryTooltip(String domain, String name, boolean en) {
        List<class_2561> lines = new ArrayList<>();
        // The hub text is shown only for the general domain. Every other domain gets the
        // per-branch text with its display name inserted.
        if ("general".equalsIgnoreCase(domain)) {
            lines.add(class_2561.method_43470(en ? "\u00a7b\u2726 Masteries & Expertises Hub" : "\u00a7b\u2726 Hub des Ma\u00eetrises & Expertises"));
            lines.add(class_2561.method_43470(en ? "\u00a77Command center for all 6 specialization branches." : "\u00a77Centre n\u00e9vralgique des 6 branches de sp\u00e9cialisation."));
            lines.add(class_2561.method_43470("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
            lines.add(class_2561.method_43470(en ? "\u00a7e\u2726 What is it?" : "\u00a7e\u2726 Qu'est-ce que c'est ?"));
            lines.add(class_2561.method_43470(en ? "\u00a77The access hub to all 6 expertises: Safari Hunter, Farmer," : "\u00a77Le portail d'acc\u00e8s aux 6 expertises : Safari Hunter, Fermier,"));
            lines.add(class_2561.method_43470(en ? "\u00a77Collector, Pro Trainer, Explorer, and Challenger." : "\u00a77Collectionneur, Dresseur Pro, Explorateur et Challenger."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "\u00a7a\u2726 What is it for?" : "\u00a7a\u2726 \u00c0 quoi \u00e7a sert ?"));
            lines.add(class_2561.method_43470(en ? "\u00a77View your overall statistics, daily yield caps, Mastery Points (MP)," : "\u00a77Consultez vos statistiques, vos rendements quotidiens, vos Points"));
            lines.add(class_2561.method_43470(en ? "\u00a77and tracked activities across every domain." : "\u00a77de Ma\u00eetrise (PM) et vos activit\u00e9s suivies pour chaque domaine."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "\u00a7b\u2726 Useful info:" : "\u00a7b\u2726 Infos pratiques :"));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Click the row to open the \u00a7bMastery Hub\u00a77." : "\u00a7f\u2022 \u00a77Cliquez sur la ligne pour ouvrir le \u00a7bHub des Ma\u00eetrises\u00a77."));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Each domain has its own set of daily activities." : "\u00a7f\u2022 \u00a77Chaque domaine poss\u00e8de ses propres activit\u00e9s quotidiennes."));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Daily yields reset every day at \u00a7e04:00 (Paris time)\u00a77." : "\u00a7f\u2022 \u00a77Les rendements journaliers sont r\u00e9initialis\u00e9s \u00e0 \u00a7e04:00 (Paris)\u00a77."));
        } else {
            lines.add(class_2561.method_43470(en ? "\u00a7b\u2726 Masteries & Activities (" + name + ")" : "\u00a7b\u2726 Ma\u00eetrises & Activit\u00e9s (" + name + ")"));
            lines.add(class_2561.method_43470(en ? "\u00a77Tracked actions and activities for this branch." : "\u00a77Suivi des actions et activit\u00e9s de cette branche."));
            lines.add(class_2561.method_43470("\u00a78\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
            lines.add(class_2561.method_43470(en ? "\u00a7e\u2726 What is it?" : "\u00a7e\u2726 Qu'est-ce que c'est ?"));
            lines.add(class_2561.method_43470(en ? "\u00a77The list of activities tracked for this expertise (10 levels per mastery)." : "\u00a77La liste des activit\u00e9s suivies pour cette expertise (10 niveaux par ma\u00eetrise)."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "\u00a7a\u2726 What is it for?" : "\u00a7a\u2726 \u00c0 quoi \u00e7a sert ?"));
            lines.add(class_2561.method_43470(en ? "\u00a77Completing activities awards MP (Mastery Points), levels up" : "\u00a77Accomplir des activit\u00e9s rapporte des PM (Points de Ma\u00eetrise), augmente"));
            lines.add(class_2561.method_43470(en ? "\u00a77your masteries, raises daily caps, and multiplies XP yields." : "\u00a77votre niveau de ma\u00eetrise, vos plafonds quotidiens et vos gains d'XP."));
            lines.add(class_2561.method_43470(""));
            lines.add(class_2561.method_43470(en ? "\u00a7b\u2726 Useful info:" : "\u00a7b\u2726 Infos pratiques :"));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Click the row to open the detailed activities screen." : "\u00a7f\u2022 \u00a77Cliquez sur la ligne pour ouvrir le panneau d\u00e9taill\u00e9 des activit\u00e9s."));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Progression is 100% automatic while playing." : "\u00a7f\u2022 \u00a77La progression est 100% automatique en jouant."));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Even at max cap, regular XP and loot are still awarded!" : "\u00a7f\u2022 \u00a77M\u00eame \u00e0 jauge pleine, vous continuez de recevoir l'XP normale !"));
            lines.add(class_2561.method_43470(en ? "\u00a7f\u2022 \u00a77Daily reset of yields at \u00a7e04:00 (Paris time)\u00a77." : "\u00a7f\u2022 \u00a77Reset quotidien des rendements \u00e0 \u00a7e04:00 (Paris)\u00a77."));
        }
        return lines;
    }

    private void renderTabExpertiseRewards(class_332 ctx, int x, int y, int mx, int my, float alpha) {
        int leftW = 270;
        // The scroll offset moves the back link and the level card along with the tier list.
        int startY = y + 70 - scrollOffset;
        boolean en = isEnglish();
        String domain = selectedExpertiseDomain;

        String[] domains = {"general", "safari_hunter", "farmer", "collector", "dresseur_pro", "explorateur", "challenger"};
        String[] icons = {"\u2b50", "\ud83d\udc3e", "\u26cf", "\ud83c\udccf", "\ud83c\udfaf", "\ud83d\uddfa", "\ud83c\udfc6"};
        String[] labels = en ? EXPERTISE_NAMES_EN : EXPERTISE_NAMES_FR;
        // Packed ARGB colours written as signed ints, listed in the same order as the domains.
        int[] colors = {-22016, -11674742, -22016, -3053825, -12944427, -11674742, -50373};
        // The domain, icon, colour and name arrays are parallel and indexed by this position, so
        // all of them must keep seven entries in the same order. A null or unknown domain matches
        // nothing and stops drawing here, so the domain is non-null below.
        int idx = -1; for (int i = 0; i < 7; i++) if (domains[i].equalsIgnoreCase(domain)) { idx = i; break; }
        if (idx == -1) return;

        boolean backH = mx >= x + 12 && mx <= x + 70 && my >= startY && my <= startY + 12 && my >= y + 68 && my <= y + 68 + 204;
        ctx.method_51433(field_22793, en ? "\u2190 BACK" : "\u2190 RETOUR", x + 12, startY, backH ? -12602655 : -7035976, false);

        int lvl, xp, maxXp; float prog;
        if (domain.equalsIgnoreCase("general")) {
            lvl = Math.max(1, state.globalLevel); xp = Math.max(0, state.globalXp);
            // The fallback of 200 keeps the divisor nonzero. For example, 150 xp of 200 gives a
            // bar at 0.75, and larger values are capped at 1.
            maxXp = state.globalXpRequired > 0 ? state.globalXpRequired : 200;
            prog = Math.min(1.0f, (float)xp / (float)maxXp);
        } else {
            PhoneState.ExpertiseState es = null;
            if (state.expertises != null) for (PhoneState.ExpertiseState e : state.expertises) if (e.domain.equalsIgnoreCase(domain)) { es = e; break; }
            lvl = es != null ? es.level : 1; xp = es != null ? es.xpCurrent : 0;
            // A missing expertise or a non-positive requirement falls back to 100 so the division
            // below never divides by zero.
            maxXp = es != null ? (es.xpRequired > 0 ? es.xpRequired : 100) : 100;
            prog = (float)xp / (float)maxXp;
        }
        int cardY = startY + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, cardY, leftW - 24, 42, 6, LeagueUI.applyAlpha(-15393490, alpha), LeagueUI.applyAlpha(-14404531, alpha), 1);
        ctx.method_25294(x + 12, cardY + 2, x + 14, cardY + 40, colors[idx]);
        ctx.method_51433(field_22793, icons[idx] + " " + labels[idx], x + 20, cardY + 5, -1, false);
        ctx.method_51433(field_22793, (en ? "Lv. " : "Nv. ") + lvl, x + leftW - 55, cardY + 5, colors[idx], false);
        LeagueUI.progressBar(ctx, x + 20, cardY + 18, leftW - 40, 5, prog, colors[idx], alpha);
        // Scaling happens around a translated origin so the small text is drawn at 0,0. The pop
        // restores the matrix for later draws.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 20, cardY + 28, 0.0f);
        ctx.method_51448().method_22905(0.75f, 0.75f, 1f);
        ctx.method_51433(field_22793, "XP: " + xp + " / " + maxXp, 0, 0, -7035976, false);
        ctx.method_51448().method_22909();

        int tY = cardY + 50;
        List<PassTier> tiers = buildPassTiers(domain);
        for (PassTier tier : tiers) {
            // Rows wholly outside the visible band (y+68 to y+272) are not drawn, but still
            // advance by 45 (40 high plus a 5 gap) so later rows keep their scrolled position.
            if (tY + 40 < y + 68 || tY > y + 68 + 204) { tY += 45; continue; }
            BackendSync.BattlePassReward r = tier.reward;
            boolean ok = lvl >= tier.level;
            boolean claimed = false;
            // A tier counts as claimed when a claim has the same level and, ignoring case, the
            // same type as its reward. A tier with no reward is never claimed.
            if (r != null && state.bpClaims != null) for (BackendSync.BPClaim c : state.bpClaims) if (c.level == r.level && c.bp_type.equalsIgnoreCase(r.bp_type)) { claimed = true; break; }
            // Hover also requires the pointer inside the visible band, so a row partly scrolled
            // out cannot be hovered through its hidden part.
            boolean hov = mx >= x + 12 && mx <= x + leftW - 12 && my >= tY && my < tY + 40 && my >= y + 68 && my <= y + 68 + 204;
            // Colour priority is: reached title-only tier or claimed, then reached but unclaimed,
            // then hovered, then the default card.
            int cBg = (r == null && ok) || claimed ? 621170235 : ok ? 628634895 : hov ? -15063493 : LeagueUI.applyAlpha(-15393490, alpha);
            int cBr = (r == null && ok) || claimed ? -15681151 : ok ? -18384 : hov ? -13058568 : LeagueUI.applyAlpha(-14404531, alpha);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 12, tY, leftW - 24, 40, 6, cBg, cBr, 1);
            ctx.method_25294(x + 12, tY + 2, x + 14, tY + 38, (r == null && ok) || claimed ? -15681151 : ok ? -18384 : -14404531);
            if (r != null) drawRewardIcon(ctx, r, x + 18, tY + 8, 24); else ctx.method_25300(field_22793, "\u2726", x + 30, tY + 15, ok ? -18384 : -10193781);
            ctx.method_51433(field_22793, (en ? "Tier " : "Palier ") + tier.level, x + 48, tY + 6, -1, false);
            StringBuilder label = new StringBuilder();
            if (r != null) {
                String rn = en && r.name_en != null && !r.name_en.isBlank() ? r.name_en : r.name;
                // The English name is used only when it is non-blank, and the template id is used
                // only when no name exists. Quantity is shown only above 1.
                label.append(rn == null ? r.template_id : rn);
                if (r.quantity > 1) label.append(" x").append(r.quantity);
            }
            if (tier.title != null) {
                // When a tier has both a reward and a title, the two are joined with " + ".
                if (!label.isEmpty()) label.append(" + ");
                String tn = en && tier.title.name_en != null && !tier.title.name_en.isBlank() ? tier.title.name_en : tier.title.name;
                label.append(en ? "Title \"" : "Titre \"").append(tn).append('"');
            }
            // The width is measured at full scale, but the text is drawn at 0.85, so it fills
            // about 117 of the 138 px allowed.
            String finalName = trimToWidth(label.toString(), leftW - 132);
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x + 48, tY + 22, 0.0f);
            ctx.method_51448().method_22905(0.85f, 0.85f, 1f);
            ctx.method_51433(field_22793, "\u00a77" + finalName, 0, 0, -7035976, false);
            ctx.method_51448().method_22909();
            // The status checks run in this order, so the claim button appears only for a reached
            // tier whose reward is unclaimed.
            if (r == null && ok) ctx.method_51433(field_22793, en ? "UNLOCKED" : "D\u00c9BLOQU\u00c9", x + leftW - 75, tY + 16, -11141291, false);
            else if (claimed) ctx.method_51433(field_22793, en ? "CLAIMED" : "R\u00c9CUP\u00c9R\u00c9", x + leftW - 75, tY + 16, -11141291, false);
            else if (!ok) ctx.method_51433(field_22793, en ? "LOCKED" : "VERROUILL\u00c9", x + leftW - 75, tY + 16, -43691, false);
            else {
                // The hit area spans 57 px from x+leftW-75, the same width as the button drawn
                // below, and the label is centred 28 px in.
                boolean buttonHovered = mx >= x + leftW - 75 && mx <= x + leftW - 18 && my >= tY + 10 && my <= tY + 30 && my >= y + 68 && my <= y + 68 + 204;
                ModernRenderer.drawRoundedRectWithBorder(ctx, x + leftW - 75, tY + 10, 57, 20, 5, buttonHovered ? -2525434 : -4959479, buttonHovered ? -208051 : -680437, 1);
                ctx.method_25300(field_22793, en ? "CLAIM" : "R\u00c9CUP\u00c9RER", x + leftW - 75 + 28, tY + 16, -1);
            }
            tY += 45;
        }
    }

    /** Merges battle pass rewards and title milestones by level; local milestones are used when the backend sent no titles for the domain. */
    private List<PassTier> buildPassTiers(String rawDomain) {
        // Only the stored fallback domain sees the upper-case "GENERAL", since every comparison
        // below ignores case; TitleTiers still receives the raw value.
        String domain = "general".equalsIgnoreCase(rawDomain) ? "GENERAL" : rawDomain;
        // A TreeMap keeps tiers in ascending level order, and a reward and a title at the same
        // level merge into one tier. A second reward for the same level replaces the first.
        Map<Integer, PassTier> tiers = new TreeMap<>();
        if (state.bpRewards != null) {
            for (BackendSync.BattlePassReward r : state.bpRewards) {
                if (r.bp_type == null || !r.bp_type.equalsIgnoreCase(domain)) continue;
                PassTier tier = tiers.computeIfAbsent(r.level, ignored -> new PassTier());
                tier.level = r.level;
                tier.reward = r;
            }
        }
        boolean hasBackendTitles = false;
        if (state.titleMilestones != null) {
            for (BackendSync.TitleMilestone t : state.titleMilestones) {
                if (t.domain == null || !t.domain.equalsIgnoreCase(domain)) continue;
                hasBackendTitles = true;
                PassTier tier = tiers.computeIfAbsent(t.level, ignored -> new PassTier());
                tier.level = t.level;
                tier.title = t;
            }
        }
        // Local milestones are used only when no backend title matched this domain. One matching
        // backend title suppresses every local entry.
        if (!hasBackendTitles) {
            for (TitleTiers.Milestone local : TitleTiers.getMilestones(rawDomain)) {
                PassTier tier = tiers.computeIfAbsent(local.level(), ignored -> new PassTier());
                tier.level = local.level();
                BackendSync.TitleMilestone fallback = new BackendSync.TitleMilestone();
                fallback.domain = domain;
                fallback.level = local.level();
                fallback.name = local.name();
                // English and French names are the same for local milestones, so the English view
                // shows the local name.
                fallback.name_en = local.name();
                fallback.kind = "LOCAL_FALLBACK";
                tier.title = fallback;
            }
        }
        return new ArrayList<>(tiers.values());
    }

    private String trimToWidth(String s, int width) {
        if (s == null) return "";
        if (field_22793.method_1727(s) <= width) return s;
        // Room for the ellipsis is reserved first, and Math.max keeps a very small width from
        // going negative.
        return field_22793.method_27523(s, Math.max(0, width - field_22793.method_1727("\u2026"))) + "\u2026";
    }

    private static final class PassTier {
        int level;
        BackendSync.BattlePassReward reward;
        BackendSync.TitleMilestone title;
    }

    private static final String[] EXPERTISE_NAMES_EN = {"Global Experience", "Safari Hunter", "Farmer", "Collector", "Pro Trainer", "Explorer", "Challenger"};
    private static final String[] EXPERTISE_NAMES_FR = {"Exp\u00e9riences G\u00e9n\u00e9ral", "Safari Hunter", "Le Farmer", "Collectionneur", "Dresseur Pro", "Explorateur", "Challenger"};

    private String selectedExpertiseDomain = null;
    private int scrollOffset = 0;
}
