package net.velneza.community.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.community.model.CommunityMember;
import net.velneza.community.model.CommunityProgressionCapPolicy;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Hub screen showing either the player's active community or a previewed one, with sub-tabs on the
 * left and progression on the right.
 */
public class CommunityHubScreen extends class_437 {

    /* ── Community ──
     *  communitySubTab : 0=Général, 1=Membres, 2=Outils, 3=Rang
     */
    private int communitySubTab = 0;
    /**
     * 0 shows expertises; any other value shows technologies.
     */
    private int communityProgressSubTab = 0;
    private final CommunityManager manager = CommunityManager.get();
    private List<CommunityData> leaderboard = new ArrayList<>();
    private CommunityData previewCommunity = null; // non-null when previewing someone else's community
    /**
     * Pixel offset into the member list, clamped on every render.
     */
    private double memberScroll = 0;
    private List<CommunityMember> previewMembers = new ArrayList<>();
    private String previewMembersCommunityId = "";
    private boolean previewMembersLoading = false;
    private String previewProgressionCommunityId = "";
    private String previewProgressionError = "";
    private int panelH = 280;
    private int py;

    /**
     * Draws the banner, then the left sub-tab panel, then the right progression panel. Some state
     * is updated while drawing: memberScroll is clamped and the preview member fetch is started.
     */
    private void renderCommunity(class_332 ctx, int x, int y, int w, int mx, int my) {
        // A previewed community takes precedence over the active one. With neither, only the
        // loading text is drawn.
        CommunityData c = previewCommunity != null ? previewCommunity : manager.getActiveCommunity();
        if (c == null) {
            ctx.method_25300(field_22793,
                    LanguageUtil.isEnglish() ? "§7Loading…" : "§7Chargement…",
                    x + w / 2, y + 50, 0xFFAAAAAA);
            return;
        }
        // Fetch preview members (once per preview community)
        if (previewCommunity != null && !c.id.equals(previewMembersCommunityId) && previewMembers.isEmpty()) {
            previewMembersCommunityId = c.id;
            previewMembersLoading = true;
            manager.getApi().fetchMembers(c.id).thenAccept(members -> {
                // The result is applied on the client thread and dropped if the preview has since
                // closed or moved to another community, so stale members never replace the current
                // list.
                if (field_22787 != null) field_22787.execute(() -> {
                    if (previewCommunity != null && c.id.equals(previewCommunity.id)) {
                        previewMembers = sortedMembers(members);
                        previewMembersLoading = false;
                        manager.clearReadFailure("preview-members");
                    }
                });
            }).exceptionally(error -> {
                manager.recordReadFailure("preview-members", error);
                // Clearing the loading flag on failure lets the Members tab show the empty message
                // instead of loading forever.
                if (field_22787 != null) field_22787.execute(() -> previewMembersLoading = false);
                return null;
            });
        }

        // ── HEADER BANNER ──
        int textOff = 65; // Text offset for name/desc

        // Précharger la description pour la word-wrapper
        String desc = (c.description != null && !c.description.trim().isEmpty())
                ? c.description
                : (LanguageUtil.isEnglish() ? "§8No description." : "§8Aucune description.");
        List<class_5481> descLines = field_22793.method_1728(
                class_2561.method_43470(desc), w - textOff - 14);
        int numLines = Math.min(5, descLines.size()); // max 5 lignes de description
        // The banner grows 10 px per description line, capped at 5 lines. For example, 3 lines
        // give 60 + 30 = 90.
        int bannerH = 60 + numLines * 10;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, bannerH, 10,
                0xFF0F172A, 0x3538BDF8, 1);

        // -- Epic Banner Display --
        int banX = x + 10, banY = y + 6;
        int displaySize = 48; // 48x48
        
        // Halo (Glow effect behind banner) - animated from level 50
        long time = System.currentTimeMillis();
        // breathe oscillates between 0 and 1 with a period of about 2094 ms (2π / 0.003).
        float breathe = (float)Math.sin(time * 0.003) * 0.5f + 0.5f;
        int glowColor;
        if (c.level >= 50) {
            // From level 50 the hue cycles through the full wheel every 3000 ms.
            float hue = (float)(time % 3000) / 3000f;
            glowColor = Color.HSBtoRGB(hue, 0.8f, 1.0f) | 0xFF000000;
        } else if (c.level >= 40) {
            glowColor = 0xFFFFB830;
        } else if (c.level >= 30) {
            glowColor = 0xFFD166FF;
        } else if (c.level >= 20) {
            glowColor = 0xFF7DD3FC;
        } else if (c.level >= 10) {
            glowColor = 0xFF10B981;
        } else {
            glowColor = 0xFF94A3B8;
        }
        
        for (int i = 1; i <= 3; i++) {
            // Each glow layer is fainter further out. At i=1 the alpha breathes between 0.14 and
            // 0.35; at i=3 it breathes between about 0.047 and 0.117.
            float layerAlpha = (0.35f / i) * (0.4f + breathe * 0.6f);
            int layerColor = LeagueUI.applyAlpha(glowColor, layerAlpha);
            ModernRenderer.drawRoundedRectWithBorder(ctx, banX - i, banY - i, displaySize + i * 2, displaySize + i * 2, 6, 0, layerColor, 1);
        }

        CommunityBannerRenderer.draw(ctx, c.bannerData, banX, banY, displaySize, opaqueCommunityColor(c));

        // Nom + tag sur la même ligne (tag affiché en couleur commu)
        String publicTag = c.tag == null ? "" : c.tag.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        int tagColor = opaqueCommunityColor(c);
        ctx.method_51433(field_22793, "§f§l" + c.name, x + textOff, y + 8, 0xFFFFFFFF, false);
        if (!publicTag.isBlank()) {
            // The width is measured on the same bold-formatted string that was drawn, so the tag
            // starts just after the name.
            int tagX = x + textOff + field_22793.method_1727("§f§l" + c.name) + 5;
            ctx.method_51433(field_22793, "[" + publicTag + "]", tagX, y + 8, tagColor, false);
        }
        // Edit button — top-right corner
        if (previewCommunity == null && canEditCommunityProfile()) {
            // This hit box matches the 76x14 button drawn below.
            boolean hovEdit = mx >= x+w-86 && mx <= x+w-10 && my >= y+27 && my <= y+41;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x+w-86, y+27, 76, 14, 4,
                    hovEdit ? alphaColor(tagColor, 85) : 0x301E293B, tagColor, 1);
            ctx.method_25300(field_22793,
                    LanguageUtil.isEnglish() ? "§fEdit" : "§fModifier",
                    x + w - 48, y + 30, 0xFFFFFFFF);
        }
        // Close button — preview mode only, top-right corner
        if (previewCommunity != null) {
            int closeBtnW = 75, closeBtnH = 18;
            int closeBtnX = x + w - closeBtnW - 8, closeBtnY = y + 7;
            // Hover is suppressed while a modal is open.
            boolean hovClose = !isModalOpen() && mx >= closeBtnX && mx <= closeBtnX + closeBtnW && my >= closeBtnY && my <= closeBtnY + closeBtnH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, closeBtnX, closeBtnY, closeBtnW, closeBtnH, 5,
                    hovClose ? 0xDDDC2626 : 0xAA991B1B, 0xFFEF4444, 1);
            ctx.method_25300(field_22793,
                    LanguageUtil.isEnglish() ? "§f✕ Close" : "§f✕ Fermer",
                    closeBtnX + closeBtnW / 2, closeBtnY + 5, 0xFFFFFFFF);
        }
        // Niveau + Backend XP progress bar
        int generalCap = resolveCommunityGeneralCap(c);
        // An unlimited cap never counts as reached, whatever the level.
        boolean generalCapped = !CommunityProgressionCapPolicy.isUnlimitedCap(generalCap) && c.level >= generalCap;
        String capStr = CommunityProgressionCapPolicy.formatCapDisplay(generalCap);
        ctx.method_51433(field_22793, (LanguageUtil.isEnglish() ? "§7Level " : "§7Niveau ") + c.level + " §8/ " + capStr, x + textOff, y + 20, 0xFFAAAAAA, false);
        // Barre compacte, sans toucher le bouton d'édition.
        int barW = Math.max(72, Math.min(140, w - textOff - 155));
        int barH = 5;
        int barX = x + textOff;
        int barY = y + 33;
        ctx.method_25294(barX, barY, barX + barW, barY + barH, 0xFF1E293B);
        // A capped level fills the whole bar regardless of xp.
        if (generalCapped) {
            // Level capped: full bar, the XP bank is shown instead of progress.
            ctx.method_25294(barX, barY, barX + barW, barY + barH, 0xFFA855F7);
        } else if (c.xpToNext > 0) {
            int fillW = Math.min(barW, (int)((double)barW * c.xp / c.xpToNext));
            ctx.method_25294(barX, barY, barX + fillW, barY + barH, 0xFFA855F7);
        }
        String xpLabel = generalCapped
                ? (LanguageUtil.isEnglish()
                        ? "XP bank: " + formatWholeNumber(c.xpBank) + " · Tier reached"
                        : "Banque XP : " + formatWholeNumber(c.xpBank) + " · Palier atteint")
                : formatWholeNumber(c.xp) + " / " + formatWholeNumber(c.xpToNext) + " XP";
        drawScaledTextLeft(ctx, "§7" + xpLabel,
            barX + barW + 8, barY - 2, Math.max(1, x + w - (barX + barW + 14)), 0xFF94A3B8, 0.78f, 0.58f);
        // Description — max 5 lignes, couleur grise atténuée
        int descY = y + 43;
        for (int i = 0; i < numLines; i++) {
            ctx.method_51430(field_22793, descLines.get(i), x + textOff, descY, 0xFFCBD5E1, false);
            descY += 10;
        }

        // ── PANELS LAYOUT ──
        int contentY = y + bannerH + 8;
        // The panels fill whatever height panelH leaves below the banner. For example, panelH 280
        // with contentY 100 px below py gives 170.
        int contentH = panelH - (contentY - py) - 10;
        int leftW = w / 2 - 4;
        // Left panel background
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, contentY, leftW, contentH, 8,
                0xFF0F172A, 0x3038BDF8, 1);
        
        // Left side mini-tabs
        int navY = contentY + 6;
        int totalPillSpace = leftW - 12;
        int pillGap = 3;
        // Splits leftW-12 into 4 pills with 3 gaps of 3 px. Leftover pixels go one each to the
        // first pills.
        int pillW = (totalPillSpace - pillGap * 3) / 4;
        // For example, leftW 196 gives a 184 px span and pillW 43, so extra = 3 and the first
        // three pills are 44 px wide.
        int extra = totalPillSpace - (pillW * 4 + pillGap * 3);
        String[] icons = {"🏠", "👥", "🔧", "🏆"};
        String[] tooltips = {LanguageUtil.isEnglish() ? "General" : "Général",
            LanguageUtil.isEnglish() ? "Members" : "Membres",
            LanguageUtil.isEnglish() ? "Tools & Perks" : "Outils & Avantages",
            LanguageUtil.isEnglish() ? "Global Rank" : "Classement & Rang"};
        // hovSubIdx stays -1 when no pill is hovered, and no tooltip is drawn.
        int hovSubIdx = -1, hovSubX = 0, curPillX = x + 6;
        for (int i = 0; i < 4; i++) {
            boolean active = communitySubTab == i;
            int curW = pillW + (i < extra ? 1 : 0);
            int tx = curPillX;
            boolean hov = mx >= tx && mx <= tx + curW && my >= navY && my <= navY + 16;
            if (hov) { hovSubIdx = i; hovSubX = tx + curW / 2; }
            int pBg = active ? 0xFF25334D : hov ? 0x401E293B : 0x200F172A;
            int pBrd = active ? 0xFF38BDF8 : hov ? 0x6038BDF8 : 0x2538BDF8;
            ModernRenderer.drawRoundedRectWithBorder(ctx, tx, navY, curW, 16, 4, pBg, pBrd, 1);
            ctx.method_25300(field_22793, (active ? "§b§l" : hov ? "§f" : "§7") + icons[i], tx + curW / 2, navY + 4, 0xFFFFFFFF);
            if (active) ctx.method_25294(tx + 4, navY + 14, tx + curW - 4, navY + 15, 0xFF38BDF8);
            curPillX += curW + pillGap;
        }
        // Tooltip pill — affiché juste au-dessus de la pill survolée
        if (hovSubIdx >= 0) {
            String tip = tooltips[hovSubIdx];
            int tipW = field_22793.method_1727(tip) + 8;
            // Keeps the tooltip inside the left panel, with 6 px margins on both sides.
            int tipX = Math.max(x + 6, Math.min(x + leftW - tipW - 6, hovSubX - tipW / 2));
            int tipY = navY - 11;
            ModernRenderer.drawRoundedRectWithBorder(ctx, tipX, tipY, tipW, 11, 3,
                    0xF00A0D18, 0x6038BDF8, 1);
            ctx.method_25300(field_22793, "§b" + tip, tipX + tipW / 2, tipY + 2, 0xFFFFFFFF);
        }

        // content area
        int subY = navY + 26; // padding fixe sous les pills
        if (communitySubTab == 0) {
            // --- OVERVIEW ---
            ctx.method_51433(field_22793, "§6✦ §f§l" + (LanguageUtil.isEnglish() ? "Overview" : "Vue d'ensemble"), x + 12, subY, 0xFFFFFFFF, false);
            int ly = subY + 16;
            ctx.method_51433(field_22793, "§7• " + (LanguageUtil.isEnglish() ? "Active members: " : "Membres actifs : ") + "§e" + c.membersCount, x + 12, ly, 0xFFFFFFFF, false);
            // Keeps only the text before the first space, then before the first 'T'. The fallback
            // text is French in both languages.
            String date = c.createdAt != null ? c.createdAt.split(" ")[0].split("T")[0] : "Inconnu";
            ctx.method_51433(field_22793, "§7• " + (LanguageUtil.isEnglish() ? "Founded: " : "Fondation : ") + "§f" + date, x + 12, ly + 14, 0xFFFFFFFF, false);
            // Locale.US forces a dot decimal separator, with 4 decimals.
            ctx.method_51433(field_22793, "§7• " + (LanguageUtil.isEnglish() ? "Treasury: " : "Trésorerie : ") + "§6" + String.format(Locale.US, "%.4f LWC", c.lwcTreasuryBalance), x + 12, ly + 28, 0xFFFFFFFF, false);
        } else if (communitySubTab == 1) {
            // --- MEMBERS ---
            ctx.method_51433(field_22793, "§6✦ §f§l" + (LanguageUtil.isEnglish() ? "Members" : "Membres") + " §7(" + c.membersCount + ")", x + 12, subY, 0xFFFFFFFF, false);
            int thY = subY + 12;
            ctx.method_51433(field_22793, "§8" + (LanguageUtil.isEnglish() ? "MEMBER" : "JOUEUR"), x + 12, thY, 0xFF94A3B8, false);
            ctx.method_51433(field_22793, "§8" + (LanguageUtil.isEnglish() ? "ROLE" : "RÔLE"), x + leftW - 46, thY, 0xFF94A3B8, false);
            ctx.method_25294(x + 10, thY + 9, x + leftW - 10, thY + 10, 0x2038BDF8);
            int ly = thY + 13;
            // Outside preview, members are shown only while c is still the active community;
            // otherwise the list is empty.
            List<CommunityMember> members = sortedMembers(previewCommunity != null ? previewMembers : (manager.getActiveCommunity() != null && manager.getActiveCommunity().id.equals(c.id) ? manager.getMembers() : new ArrayList<>()));
            if (previewCommunity != null && previewMembersLoading) {
                ctx.method_51433(field_22793, "§7" + (LanguageUtil.isEnglish() ? "Loading members…" : "Chargement des membres…"), x + 12, ly + 6, 0xFFFFFFFF, false);
            } else if (members.isEmpty()) {
                ctx.method_51433(field_22793, "§7" + (LanguageUtil.isEnglish() ? "No members found." : "Aucun membre à afficher."), x + 12, ly + 6, 0xFFFFFFFF, false);
            } else {
                int itemH = 15; int totalH = members.size() * itemH;
                if (memberScroll < 0) memberScroll = 0;
                int listBottom = contentY + contentH - 6;
                int listH_eff = listBottom - ly;
                // Keeps the scroll within 0 and totalH - listH_eff, and resets it to 0 when the
                // whole list fits, so a shorter list never stays scrolled past its end.
                if (totalH > listH_eff) { if (memberScroll > totalH - listH_eff) memberScroll = totalH - listH_eff; } else { memberScroll = 0; }
                // Clips member rows to the list area. This must stay paired with the disable call
                // below, or later drawing is clipped too.
                ctx.method_44379(x, ly, x + leftW, listBottom);
                int mLy = ly - (int) memberScroll;
                for (CommunityMember m : members) {
                    // Only rows overlapping the visible range are drawn; the clip trims partial
                    // rows.
                    if (mLy + itemH >= ly && mLy <= listBottom) {
                        boolean hovRow = mx >= x+8 && mx <= x+leftW-8 && my >= mLy-1 && my <= mLy+itemH-2;
                        if (hovRow) ModernRenderer.drawRoundedRect(ctx, x+8, mLy-1, leftW-16, itemH-1, 3, 0x2038BDF8);
                        int color = getMemberColor(m.role);
                        ctx.method_25294(x + 11, mLy + 4, x + 13, mLy + 8, color);
                        ctx.method_51433(field_22793, "§f" + ellipsis(m.username, leftW - 75), x + 17, mLy + 1, 0xFFFFFFFF, false);
                        String rTxt = roleLabel(m.role);
                        int rW = field_22793.method_1727(rTxt) + 6; int rX = x + leftW - rW - 10;
                        ModernRenderer.drawRoundedRectWithBorder(ctx, rX, mLy, rW, 11, 3, alphaColor(color, 32), alphaColor(color, 80), 1);
                        ctx.method_25300(field_22793, rTxt, rX + rW / 2, mLy + 1, color);
                    }
                    mLy += itemH;
                }
                ctx.method_44380();
                if (totalH > listH_eff) {
                    // The thumb height is proportional to the visible fraction, with an 8 px
                    // minimum. For example, a 100 px track with 300 px of rows gives a 33 px
                    // thumb.
                    int trackH = listH_eff; int thumbH = Math.max(8, (int)((double)trackH * listH_eff / totalH));
                    // The division is reached only when totalH > listH_eff, so the divisor is
                    // always positive.
                    int thumbY = ly + (int)((trackH - thumbH) * (memberScroll / (totalH - listH_eff)));
                    ctx.method_25294(x + leftW - 4, ly, x + leftW - 2, ly + trackH, 0x20FFFFFF);
                    ctx.method_25294(x + leftW - 4, thumbY, x + leftW - 2, thumbY + thumbH, 0xFFA855F7);
                }
            }
        } else if (communitySubTab == 2) {
            // --- TOOLS ---
            ctx.method_51433(field_22793, "§6✦ §f§l" + (LanguageUtil.isEnglish() ? "Tools & Perks" : "Outils & Avantages"), x + 12, subY, 0xFFFFFFFF, false);
            int ly = subY + 15;
            // Perks are derived from the level. For example, level 23 gives +4 channel slots, +2
            // boards and a +46% treasury bonus.
            ctx.method_51433(field_22793, "§7• " + (LanguageUtil.isEnglish() ? "Channel slots: " : "Slots Canaux : ") + "§a+" + (c.level / 5), x+12, ly, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7• " + (LanguageUtil.isEnglish() ? "Interactive boards: " : "Panneaux interactifs : ") + "§a+" + (c.level / 10), x+12, ly+13, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7• " + (LanguageUtil.isEnglish() ? "Treasury bonus: " : "Bonus trésorerie : ") + "§e+" + (c.level * 2) + "%", x+12, ly+26, 0xFFFFFFFF, false);
        } else if (communitySubTab == 3) {
            // --- LEADERBOARD & RANK ---
            ctx.method_51433(field_22793, "§6✦ §f§l" + (LanguageUtil.isEnglish() ? "Global Rank" : "Position Mondiale"), x + 12, subY, 0xFFFFFFFF, false);
            int thY = subY + 12;
            ctx.method_51433(field_22793, "§8#",                                                                             x+12,       thY, 0xFF94A3B8, false);
            ctx.method_51433(field_22793, "§8" + (LanguageUtil.isEnglish() ? "COMMUNITY" : "COMMUNAUTÉ"),                   x+26,       thY, 0xFF94A3B8, false);
            ctx.method_51433(field_22793, "§8NIV.",                                                                          x+leftW-36, thY, 0xFF94A3B8, false);
            ctx.method_25294(x+10, thY + 9, x+leftW-10, thY+10, 0x2038BDF8);
            int ly = thY + 13, count = 1; boolean foundMe = false;
            for (CommunityData cd : leaderboard) {
                boolean isMe = cd.id.equals(c.id); if (isMe) foundMe = true;
                boolean hovR = mx >= x+8 && mx <= x+leftW-8 && my >= ly-1 && my <= ly+12;
                if (isMe || hovR) ModernRenderer.drawRoundedRect(ctx, x+8, ly-1, leftW-16, 13, 3,
                        isMe ? 0x30F59E0B : 0x1838BDF8);
                String rankIcon = switch(count) {
                    case 1 -> "§e🥇"; case 2 -> "§f🥈"; case 3 -> "§6🥉";
                    default -> "§7#" + count;
                };
                ctx.method_51433(field_22793, rankIcon, x+12, ly+1, 0xFFFFFFFF, false);
                ctx.method_51433(field_22793, (isMe ? "§6§l" : "§f") + ellipsis(cd.name, leftW-68), x+28, ly+1, 0xFFFFFFFF, false);
                String lvTxt = "N." + cd.level;
                int lvW = field_22793.method_1727(lvTxt)+6; int lvX = x+leftW-lvW-10;
                ModernRenderer.drawRoundedRectWithBorder(ctx, lvX, ly, lvW, 11, 3,
                        isMe ? 0x40F59E0B : 0x2038BDF8,
                        isMe ? 0x80F59E0B : 0x4038BDF8, 1);
                ctx.method_25300(field_22793, (isMe ? "§6" : "§b") + lvTxt, lvX + lvW/2, ly+1, 0xFFFFFFFF);
                ly += 14; count++;
                // Only 7 rows are drawn. foundMe is therefore true only when this community is
                // among them; otherwise the footer shows its rank.
                if (count > 7) break;
            }
            if (!foundMe) {
                int footY = contentY + contentH - 20;
                ModernRenderer.drawRoundedRectWithBorder(ctx, x+8, footY, leftW-16, 16, 4,
                        0x25F59E0B, 0x60F59E0B, 1);
                ctx.method_25300(field_22793,
                        (LanguageUtil.isEnglish() ? "§6Current Rank: §e#" : "§6Rang actuel : §e#") + (c.rank > 0 ? c.rank : "?"),
                        x + leftW/2, footY + 4, 0xFFFFFFFF);
            }
        }

        // Right side: expertises and technologies
        int rightX = x + leftW + 8, rightW = leftW;
        ModernRenderer.drawRoundedRectWithBorder(ctx, rightX, contentY, rightW, contentH, 8,
                0xFF0F172A, 0x3038BDF8, 1);

        int progressTabY = contentY + 6;
        // Two tabs with 6 px outer margins and a 4 px gap: (rightW - 18) / 2 each.
        int progressTabW = (rightW - 18) / 2;
        renderCommunityProgressTab(ctx, rightX + 6, progressTabY, progressTabW, 0, LanguageUtil.isEnglish() ? "Expertises" : "Expertises", mx, my);
        renderCommunityProgressTab(ctx, rightX + 10 + progressTabW, progressTabY, progressTabW, 1, LanguageUtil.isEnglish() ? "Technologies" : "Technologies", mx, my);

        int progressAreaY = contentY + 29;
        int progressAreaH = contentH - 35;
        // Until progression is loaded for the previewed community, only a loading or error line is
        // drawn, and the method returns before the progress content.
        if (previewCommunity != null && !previewCommunity.id.equals(previewProgressionCommunityId)) {
            String state = previewProgressionError.isBlank()
                    ? (LanguageUtil.isEnglish() ? "§7Loading progression…" : "§7Chargement de la progression…")
                    : "§c" + previewProgressionError;
            ctx.method_25300(field_22793, state, rightX + rightW / 2, progressAreaY + Math.max(12, progressAreaH / 2 - 4), 0xFFFFFFFF);
            return;
        }
        if (communityProgressSubTab == 0) renderCommunityExpertiseProgress(ctx, rightX, rightW, progressAreaY, progressAreaH, mx, my);
        else renderCommunityTechnologyProgress(ctx, rightX, rightW, progressAreaY, progressAreaH, mx, my);
    }

}
