package net.velneza.community.gui;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.ChatChannel;
import net.velneza.community.model.CommunityData;
import net.velneza.community.model.CommunityMember;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class CommunityHubScreen extends class_437 {

    private final CommunityManager manager = CommunityManager.get();

    // ── Leaderboard ──
    private List<CommunityData> leaderboard = new java.util.ArrayList<>();
    private JsonObject communityProgression = new JsonObject();
    private boolean loading = false;
    private int leaderboardCategory = 0; // 0=Level, 1=Members, 2=Days Active

    private ChatChannel pendingChannelDeletion = null;
    private double socialScroll = 0;
    private double socialMembersScroll = 0;
    private boolean socialMembersDragging = false;

    private int panelW = 440, panelH = 280;
    private int px, py;

    private void renderSocial(class_332 ctx, int x, int y, int w, int mx, int my) {
        CommunityMember self = manager.getSelfMember();
        boolean isStaff = self != null && self.isStaff();
        boolean isHigh  = self != null && self.isHighRank();

        // Left card: channels list
        int cardMargin = 8;
        int cardW = (w / 2) - cardMargin;
        int cardH = panelH - (y - py) - 10;

        ModernRenderer.drawRoundedRectWithBorder(ctx, x + 4, y, cardW, cardH, 8, 0xFF0F172A, 0x3038BDF8, 1);
        ctx.method_51433(field_22793, "§6💬 §f§lCANAUX DE CHAT", x + 14, y + 10, 0xFFFFFFFF, false);
        if (isStaff) {
            int cardX = x + 4;
            int btnX = cardX + cardW - 32;
            boolean hovAdd = mx >= btnX && mx <= btnX + 26 && my >= y + 8 && my <= y + 22;
            ModernRenderer.drawRoundedRectWithBorder(ctx, btnX, y + 8, 24, 14, 4, hovAdd ? 0xDD16A34A : 0x6015803D, 0xFF22C55E, 1);
            ctx.method_25300(field_22793, "§f+", btnX + 12, y + 11, 0xFFFFFFFF);
        }

        // The channel list is rebuilt on every frame from a copy of the manager's channels. The
        // copy is reordered as a tree: root channels (no parentId, or an empty one) sorted by
        // orderIndex, each followed depth-first by its children.
        java.util.List<ChatChannel> rawChannels = new java.util.ArrayList<>(manager.getChannels());
        java.util.List<ChatChannel> ordered = new java.util.ArrayList<>();
        java.util.List<ChatChannel> roots = rawChannels.stream()
            .filter(c -> c.parentId == null || c.parentId.isEmpty())
            .sorted(java.util.Comparator.comparingInt(c -> c.orderIndex))
            .collect(java.util.stream.Collectors.toList());
        for (ChatChannel root : roots) addChannelRecursive(root, rawChannels, ordered);
        // Any channel not reached from a root is appended at the end in its original order, so it
        // still shows. This covers a parentId that names no listed channel.
        for (ChatChannel ch : rawChannels) {
            if (!ordered.contains(ch)) ordered.add(ch);
        }

        // Scroll bounds
        int maxSocialH = ordered.size() * 13;
        // Content is 13 px per row and the visible area is cardH - 35. Example: 20 channels = 260
        // px, and cardH 200 gives 165 visible, so the scroll is clamped to 0..95. If everything
        // fits, the scroll resets to 0.
        if (socialScroll < 0) socialScroll = 0;
        if (maxSocialH > cardH - 35) {
            if (socialScroll > maxSocialH - (cardH - 35)) socialScroll = maxSocialH - (cardH - 35);
        } else {
            socialScroll = 0;
        }

        // Render items dynamically
        ctx.method_44379(x + 6, y + 26, x + 4 + cardW - 2, y + cardH - 6);
        // Rows start 30 px below the card top, shifted up by the current scroll; the scissor above
        // clips what falls outside.
        int curY = y + 30 - (int)socialScroll;
        for (ChatChannel ch : ordered) {
            boolean active = manager.getActiveChannel() != null && manager.getActiveChannel().id.equals(ch.id);
            int depth = getChannelDepth(ch, rawChannels);
            boolean hov = mx >= x + 10 && mx <= x + cardW - 6 && my >= curY - 2 && my <= curY + 10;

            if (hov || active) {
                int c = active ? 0x4038BDF8 : 0x2038BDF8;
                ModernRenderer.drawRoundedRect(ctx, x + 8, curY - 2, cardW - 14, 12, 3, c);
            }

            String prefix = "";
            // Indent marker by depth: 0 gives "# ", 1 gives "|_ ", 2 gives "|__ ".
            if (depth == 0) prefix = "# ";
            else {
                prefix = "|_";
                for (int i = 1; i < depth; i++) prefix += "_";
                prefix += " ";
            }
            // A null or blank name falls back to "canal", so the substrings below always have at
            // least one character.
            String rawName = ch.name != null && !ch.name.isBlank() ? ch.name : "canal";
            // Only the first letter is capitalised and the rest is lowercased, e.g. "GENERAL"
            // becomes "General".
            String name = rawName.substring(0, 1).toUpperCase() + rawName.substring(1).toLowerCase();
            int unread = manager.getUnreadCount(ch.id);
            // The unread badge is hidden for the active channel and capped at 99, e.g. 150 unread
            // shows "(99+)".
            String unreadBadge = unread > 0 && !active
                ? " §d(" + Math.min(99, unread) + (unread > 99 ? "+" : "") + ")"
                : "";
            ctx.method_51433(field_22793, (active ? "§b§l" : "§7") + prefix + name + unreadBadge, x + 14, curY, 0xFFFFFFFF, false);

            // Staff actions
            if (isStaff) {
                // Staff glyph columns are measured back from the card's right edge: delete at -72,
                // up at -55, down at -38, sub-channel at -18. Each hover range starts at its
                // glyph's x.
                int cardX = x + 4;
                // Move Up ⬆
                boolean hovUp = mx >= cardX + cardW - 55 && mx <= cardX + cardW - 40 && my >= curY - 2 && my <= curY + 12;
                // Move Down ⬇
                boolean hovDown = mx >= cardX + cardW - 38 && mx <= cardX + cardW - 23 && my >= curY - 2 && my <= curY + 12;
                ctx.method_51433(field_22793, "↑", cardX + cardW - 55, curY, hovUp ? 0xFFFFFFFF: 0xFFAAAAAA, false);
                ctx.method_51433(field_22793, "↓", cardX + cardW - 38, curY, hovDown ? 0xFFFFFFFF: 0xFFAAAAAA, false);

                // Delete ✕
                if (!ch.type.equals("general")) {
                    boolean hovDel = mx >= cardX + cardW - 72 && mx <= cardX + cardW - 57 && my >= curY - 2 && my <= curY + 12;
                    ctx.method_51433(field_22793, "§c✕", cardX + cardW - 72, curY, hovDel ? 0xFFFFFFFF : 0xFFFF5555, false);
                }

                // Create sub-channel + (only below depth 3)
                if (depth < 3) {
                    boolean hovSub = mx >= cardX + cardW - 18 && mx <= cardX + cardW - 5 && my >= curY - 2 && my <= curY + 12;
                    ctx.method_51433(field_22793, "+", cardX + cardW - 18, curY, hovSub ? 0xFFFFFFFF : 0xFF00FF00, false);
                }
            }

            curY += 13;
            // Drawing stops once rows are 20 px past the card bottom; later rows would be clipped
            // anyway.
            if (curY > y + cardH + 20) break;
        }
        ctx.method_44380();

        // Social scrollbar
        if (maxSocialH > cardH - 35) {
            int trackH = cardH - 30;
            // The thumb is sized by the visible/content ratio with a 10 px minimum. Example: track
            // 170, visible 165, content 260 gives 107 px. No division by zero here, since this
            // branch only runs when content exceeds the visible height.
            int thumbH = Math.max(10, (int)((double)trackH * (cardH - 35) / maxSocialH));
            // The thumb travels over trackH - thumbH in proportion to scroll / maxScroll.
            int thumbY = y + 27 + (int)((trackH - thumbH) * (socialScroll / (maxSocialH - (cardH - 35))));
            ctx.method_25294(x + 5 + cardW - 3, y + 27, x + 5 + cardW - 1, y + cardH - 3, 0x22FFFFFF);
            ctx.method_25294(x + 5 + cardW - 3, thumbY, x + 5 + cardW - 1, thumbY + thumbH, 0xFFA855F7);
        }

        // Right card: Members List
        int memX = x + cardW + 12;
        ModernRenderer.drawRoundedRectWithBorder(ctx, memX, y, cardW, cardH, 8, 0xFF0F172A, 0x3038BDF8, 1);
        ctx.method_51433(field_22793, (net.velneza.util.LanguageUtil.isEnglish() ? "§6👥 §f§lMEMBERS (" : "§6👥 §f§lMEMBRES (") + manager.getMembers().size() + ")", memX + 12, y + 10, 0xFFFFFFFF, false);

        int listTop = y + 26;
        int listBottom = y + cardH - 6;
        int listH = listBottom - listTop;
        int maxMembersH = manager.getMembers().size() * 13;
        // 6 px of the list height is kept as padding, and the value is floored at 0 so a short
        // list never scrolls.
        int maxMemScroll = Math.max(0, maxMembersH - (listH - 6));

        if (socialMembersScroll < 0) socialMembersScroll = 0;
        if (socialMembersScroll > maxMemScroll) socialMembersScroll = maxMemScroll;

        ctx.method_44379(memX + 4, listTop, memX + cardW - 2, listBottom);
        curY = listTop + 4 - (int)socialMembersScroll;
        for (CommunityMember m : manager.getMembers()) {
            // Hover also requires the mouse inside the list bounds, so rows scrolled under the
            // clip edge don't light up.
            boolean hovMem = mx >= memX + 6 && mx <= memX + cardW - 8 && my >= curY - 2 && my <= curY + 11 && my >= listTop && my <= listBottom;
            if (hovMem) {
                ModernRenderer.drawRoundedRect(ctx, memX + 6, curY - 2, cardW - 14, 13, 3, 0x2038BDF8);
            }

            int nameCol = getMemberColor(m.role);
            ctx.method_51433(field_22793, "§a• ", memX + 10, curY, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, m.username, memX + 20, curY, nameCol, false);

            // The local player's UUID is taken without dashes and in lower case, matching the form
            // it is compared with in playerUuid. High ranks get no kick or rank controls on
            // themselves.
            String myUuid = field_22787.field_1724.method_5845().replace("-", "").toLowerCase();
            if (isHigh && !m.playerUuid.equals(myUuid)) {
                // Kick ✕
                boolean hovKick = mx >= memX + cardW - 20 && mx <= memX + cardW - 5 && my >= curY && my <= curY + 8 && my >= listTop && my <= listBottom;
                ctx.method_51433(field_22793, "§c✕", memX + cardW - 20, curY, hovKick ? 0xFFFFFFFF : 0xFFFF5555, false);

                // Rank [R]
                boolean hovRole = mx >= memX + cardW - 45 && mx <= memX + cardW - 25 && my >= curY && my <= curY + 8 && my >= listTop && my <= listBottom;
                ctx.method_51433(field_22793, "§e[R]", memX + cardW - 45, curY, hovRole ? 0xFFFFFFFF : 0xFFFFFF55, false);
            }
            curY += 13;
        }
        ctx.method_44380();

        if (maxMemScroll > 0) {
            int trackX = memX + cardW - 4;
            int trackH = listH;
            // maxMemScroll > 0 implies maxMembersH > 0, so this division is defined; the thumb is
            // at least 12 px.
            int thumbH = Math.max(12, (int)((double)trackH * (listH - 6) / maxMembersH));
            int thumbY = listTop + (int)((trackH - thumbH) * (socialMembersScroll / maxMemScroll));
            boolean hovScroll = mx >= trackX - 2 && mx <= trackX + 4 && my >= listTop && my <= listTop + trackH;
            ctx.method_25294(trackX, listTop, trackX + 2, listTop + trackH, 0x22FFFFFF);
            ctx.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, (socialMembersDragging || hovScroll) ? 0xFFC084FC : 0xFFA855F7);
        }
    }

    private void renderDeletionConfirmation(class_332 ctx, int mx, int my) {
        // Pushes the matrix and lifts the dialog 500 on z so it draws over the rest of the screen.
        // It must stay paired with the pop at the end.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0.0F, 0.0F, 500.0F);

        int confW = 210, confH = 105;
        int confX = px + (panelW - confW) / 2;
        int confY = py + (panelH - confH) / 2;

        // Dims the whole screen behind the dialog.
        ctx.method_25294(0, 0, field_22789, field_22790, 0xAA000000);
        ModernRenderer.drawRoundedRectWithBorder(ctx, confX, confY, confW, confH, 10, 0xFF0B1019, 0xFFEF4444, 1);
        ctx.method_25300(field_22793, net.velneza.util.LanguageUtil.isEnglish() ? "§c§lDELETE CHANNEL" : "§c§lSUPPRESSION DU CANAL", confX + confW / 2, confY + 12, 0xFFFFFFFF);
        ctx.method_25300(field_22793, net.velneza.util.LanguageUtil.isEnglish() ? "§7Do you want to delete" : "§7Voulez-vous supprimer", confX + confW / 2, confY + 28, 0xFFFFFFFF);
        // Reads pendingChannelDeletion directly, so this must only be called while it is non-null.
        ctx.method_25300(field_22793, "§b#" + pendingChannelDeletion.name + "§f ?", confX + confW / 2, confY + 42, 0xFFFFFFFF);

        // Confirm Button
        boolean hovYes = mx >= confX + 16 && mx <= confX + 96 && my >= confY + 70 && my <= confY + 88;
        ModernRenderer.drawRoundedRectWithBorder(ctx, confX + 16, confY + 70, 80, 18, 5, hovYes ? 0xDDC2410C : 0xAA9A3412, 0xFFEA580C, 1);
        ctx.method_25300(field_22793, net.velneza.util.LanguageUtil.isEnglish() ? "CONFIRM" : "CONFIRMER", confX + 56, confY + 75, 0xFFFFFFFF);

        // Cancel Button
        boolean hovNo = mx >= confX + 114 && mx <= confX + 194 && my >= confY + 70 && my <= confY + 88;
        ModernRenderer.drawRoundedRectWithBorder(ctx, confX + 114, confY + 70, 80, 18, 5, hovNo ? 0x4064748B : 0x20334155, 0x30475569, 1);
        ctx.method_25300(field_22793, net.velneza.util.LanguageUtil.isEnglish() ? "CANCEL" : "ANNULER", confX + 154, confY + 75, 0xFFFFFFFF);

        ctx.method_51448().method_22909();
    }

    /**
     * Adds the parent, then its children in orderIndex order, recursing into each. The result is
     * pre-order, so a sub-channel always appears directly under its parent's subtree.
     */
    private void addChannelRecursive(ChatChannel parent, java.util.List<ChatChannel> all, java.util.List<ChatChannel> result) {
        result.add(parent);
        java.util.List<ChatChannel> children = all.stream()
            .filter(c -> parent.id.equals(c.parentId))
            .sorted(java.util.Comparator.comparingInt(c -> c.orderIndex))
            .collect(java.util.stream.Collectors.toList());
        for (ChatChannel child : children) addChannelRecursive(child, all, result);
    }

    private int getMemberColor(String role) {
        if ("owner".equalsIgnoreCase(role)) return 0xFFFF4444;
        if ("adjoint".equalsIgnoreCase(role)) return 0xFFFFAA00;
        if ("responsable".equalsIgnoreCase(role)) return 0xFF55FF55;
        if ("moderateur".equalsIgnoreCase(role)) return 0xFF5555FF;
        return 0xFFFFFFFF;
    }

    /**
     * Rank order for sorting. Null or unknown roles get -1, below plain members. The accented and
     * unaccented moderator spellings are both accepted.
     */
    private static int roleWeight(String role) {
        if (role == null) return -1;
        return switch (role.toLowerCase(Locale.ROOT)) {
            case "owner" -> 4;
            case "adjoint" -> 3;
            case "responsable" -> 2;
            case "moderateur", "modérateur" -> 1;
            case "member", "membre" -> 0;
            default -> -1;
        };
    }

    private static String roleLabel(String role) {
        boolean en = net.velneza.util.LanguageUtil.isEnglish();
        return switch (role == null ? "" : role.toLowerCase(Locale.ROOT)) {
            case "owner" -> en ? "Owner" : "Propriétaire";
            case "adjoint" -> en ? "Deputy" : "Adjoint";
            case "responsable" -> en ? "Manager" : "Responsable";
            case "moderateur", "modérateur" -> en ? "Moderator" : "Modérateur";
            default -> en ? "Member" : "Membre";
        };
    }

    /**
     * Returns a new list and leaves the source untouched; null gives an empty list. The order is
     * highest role first, then username case-insensitively, then UUID. Null names and ids sort as
     * "".
     */
    private static List<CommunityMember> sortedMembers(List<CommunityMember> source) {
        List<CommunityMember> result = source == null ? new ArrayList<>() : new ArrayList<>(source);
        result.sort(java.util.Comparator
            .comparingInt((CommunityMember member) -> roleWeight(member.role))
            .reversed()
            .thenComparing(member -> member.username == null ? "" : member.username, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(member -> member.playerUuid == null ? "" : member.playerUuid));
        return result;
    }

    private static int opaqueCommunityColor(CommunityData community) {
        // Forces full alpha. A null community falls back to 0xA855F7.
        return 0xFF000000 | (community == null ? 0xA855F7 : community.getHexColor());
    }

    private static int alphaColor(int color, int alpha) {
        // Alpha is clamped to 0..255 and replaces the colour's own alpha. Example: (0xFF38BDF8,
        // 0x40) gives 0x4038BDF8.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0x00FFFFFF);
    }

    /**
     * When the progression data carries viewer_capabilities, they decide alone. Otherwise only
     * owner, adjoint and responsable may edit.
     */
    private boolean canEditCommunityProfile() {
        if (communityProgression.has("viewer_capabilities")) {
            return net.velneza.community.CommunityViewerCapabilities.allows(communityProgression, "edit_profile");
        }
        CommunityMember self = manager.getSelfMember();
        if (self == null || self.role == null) return false;
        return switch (self.role.toLowerCase(Locale.ROOT)) {
            case "owner", "adjoint", "responsable" -> true;
            default -> false;
        };
    }

    /**
     * Counts parent hops up to a root. Example: root > child > grandchild gives 2. If a parentId
     * matches no channel in the list, the chain stops there and counts as a root level.
     */
    private int getChannelDepth(ChatChannel ch, java.util.List<ChatChannel> all) {
        if (ch.parentId == null || ch.parentId.isEmpty()) return 0;
        ChatChannel parent = all.stream().filter(p -> p.id.equals(ch.parentId)).findFirst().orElse(null);
        if (parent == null) return 0;
        return 1 + getChannelDepth(parent, all);
    }

    private static void renderMiniBanner(class_332 ctx, CommunityData comm, int x, int y, int size) {
        if (comm == null) return;
        int accent = opaqueCommunityColor(comm);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, size, size, 2, 0xEE090E17, accent, 1);
        CommunityBannerRenderer.draw(ctx, comm.bannerData, x + 1, y + 1, Math.max(1, size - 2), accent);
    }

    private void renderLeaderboard(class_332 ctx, int x, int y, int w, int mx, int my) {
        boolean en = net.velneza.util.LanguageUtil.isEnglish();
        ctx.method_51433(field_22793, "§6🏆 §f§l" + (en ? "GLOBAL LEADERBOARD" : "CLASSEMENT MONDIAL"), x, y, 0xFFFFFFFF, false);

        String[] cats = {
            en ? "🏆 LEVEL" : "🏆 NIVEAU",
            en ? "👥 MEMBERS" : "👥 MEMBRES",
            en ? "⚡ ACTIVITY" : "⚡ ACTIVITÉ"
        };
        int chipX = x;
        for (int i = 0; i < cats.length; i++) {
            boolean active = leaderboardCategory == i;
            // Chip width is the text width plus 8 px padding on each side.
            int tw = field_22793.method_1727(cats[i]) + 16;
            boolean hov = mx >= chipX && mx <= chipX + tw && my >= y + 14 && my <= y + 28;
            int cBg  = active ? 0xFF25334D : (hov ? 0x401E293B : 0x200F172A);
            int cBrd = active ? 0xFF38BDF8 : (hov ? 0x6038BDF8 : 0x2538BDF8);
            ModernRenderer.drawRoundedRectWithBorder(ctx, chipX, y + 14, tw, 14, 4, cBg, cBrd, 1);
            ctx.method_25300(field_22793, (active ? "§f§l" : "§7") + cats[i], chipX + tw / 2, y + 17, 0xFFFFFFFF);
            chipX += tw + 6;
        }

        int listY = y + 34;
        int listH = panelH - (listY - py) - 10;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, listY, w, listH, 8, 0xFF0F172A, 0x3038BDF8, 1);

        // The loading text shows only when there is nothing to list. During a reload, existing
        // rows stay visible.
        if (leaderboard.isEmpty() && loading) {
            ctx.method_25300(field_22793, "§7" + (en ? "Loading leaderboard…" : "Chargement du classement…"), x + w / 2, listY + 50, 0xFFAAAAAA);
            return;
        }

        // Header row
        int thY = listY + 6;
        ctx.method_51433(field_22793, "§8# RANG", x + 12, thY, 0xFF94A3B8, false);
        ctx.method_51433(field_22793, "§8" + (en ? "COMMUNITY" : "COMMUNAUTÉ"), x + 44, thY, 0xFF94A3B8, false);
        ctx.method_51433(field_22793, "§8" + (en ? "MEMBERS" : "MEMBRES"), x + w - 175, thY, 0xFF94A3B8, false);
        ctx.method_51433(field_22793, "§8" + (en ? "LEVEL" : "NIVEAU"), x + w - 115, thY, 0xFF94A3B8, false);
        ctx.method_51433(field_22793, "§8" + (en ? "SCORE" : "VALEUR"), x + w - 62, thY, 0xFF94A3B8, false);
        ctx.method_25294(x + 8, thY + 11, x + w - 8, thY + 12, 0x2538BDF8);

        List<CommunityData> sorted = new java.util.ArrayList<>(leaderboard);
        // Sorts a copy, highest value first. List.sort is stable, so ties keep the received order.
        if (leaderboardCategory == 0) sorted.sort((a, b) -> Integer.compare(b.level, a.level));
        else if (leaderboardCategory == 1) sorted.sort((a, b) -> Integer.compare(b.membersCount, a.membersCount));
        else sorted.sort((a, b) -> Integer.compare(b.activityDays, a.activityDays));

        int curY = thY + 16;
        int rank = 1;
        CommunityData myComm = manager.getActiveCommunity();
        for (CommunityData cd : sorted) {
            boolean isMe = myComm != null && cd.id.equals(myComm.id);
            boolean hovRow = mx >= x + 6 && mx <= x + w - 6 && my >= curY - 2 && my <= curY + 16;
            int rowBg  = isMe ? 0x25F59E0B : (hovRow ? 0x2538BDF8 : 0x101E293B);
            int rowBrd = isMe ? 0x60F59E0B : (hovRow ? 0x6038BDF8 : 0x2038BDF8);
            ModernRenderer.drawRoundedRectWithBorder(ctx, x + 6, curY - 2, w - 12, 17, 4, rowBg, rowBrd, 1);

            // Ranks 1 to 3 get medals; later ranks show "#n".
            String rankIcon = switch (rank) { case 1 -> "§e🥇"; case 2 -> "§f🥈"; case 3 -> "§6🥉"; default -> "§7#" + rank; };
            ctx.method_51433(field_22793, rankIcon, x + 12, curY + 2, 0xFFFFFFFF, false);
            renderMiniBanner(ctx, cd, x + 44, curY + 1, 12);
            // The tag is reduced to ASCII letters and digits and uppercased. If nothing remains,
            // no tag is drawn.
            String publicTag = cd.tag == null ? "" : cd.tag.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
            int tagColor = opaqueCommunityColor(cd);
            int nameX = x + 60;
            if (!publicTag.isBlank()) {
                ctx.method_51433(field_22793, "[" + publicTag + "] ", nameX, curY + 2, tagColor, false);
                nameX += field_22793.method_1727("[" + publicTag + "] ");
            }
            // The name may run to 180 px before the right edge, just short of the members column
            // at w - 175. It is only shortened when more than 20 px is available.
            int availableNameW = x + w - 180 - nameX;
            String displayName = availableNameW > 20 ? ellipsis(cd.name, availableNameW) : cd.name;
            ctx.method_51433(field_22793, (isMe ? "§6§l" : "§f") + displayName, nameX, curY + 2, 0xFFFFFFFF, false);
            ctx.method_51433(field_22793, "§7👥 §f" + cd.membersCount, x + w - 175, curY + 2, 0xFFCBD5E1, false);
            ModernRenderer.drawRoundedRect(ctx, x + w - 117, curY, 36, 12, 3, 0x2538BDF8);
            ctx.method_25300(field_22793, "§e★ §f" + cd.level, x + w - 99, curY + 2, 0xFFFFFFFF);
            String val = switch (leaderboardCategory) { case 0 -> "§b" + cd.xp + " XP"; case 1 -> "§a" + cd.membersCount; default -> "§d" + cd.activityDays + (en ? " days" : " jours"); };
            ctx.method_51433(field_22793, val, x + w - 62, curY + 2, 0xFF94A3B8, false);
            curY += 19;
            rank++;
            // Stops when the next row would pass the bottom of the list card.
            if (curY > listY + listH - 18) break;
        }
    }
}
