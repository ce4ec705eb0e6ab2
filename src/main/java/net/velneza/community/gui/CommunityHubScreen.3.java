package net.velneza.community.gui;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.velneza.client.gui.LeagueUI;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.ChatChannel;
import net.velneza.community.model.CommunityData;
import net.velneza.community.model.CommunityMember;
import net.velneza.items.ItemManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Hub screen with a tab sidebar on the left and a content area on the right. At most one modal
 * overlay is drawn over them per frame. activeTab holds a tab id (0 to 8), not a position in the
 * sidebar list.
 */
public class CommunityHubScreen extends class_437 {

    private final CommunityShopPanel shopPanel = new CommunityShopPanel();
    private boolean showingDonateModal = false;
    private int activeTab = 0;
    private final CommunityManager manager = CommunityManager.get();
    private CommunityData pendingJoin = null;
    private CommunityData previewCommunity = null;

    private CommunityMember selectedMember = null;
    private boolean showingRoleMenu = false;

    private ChatChannel pendingChannelCreationParent = null;
    private ChatChannel pendingChannelDeletion = null;
    private class_342 channelNameField;
    private String selectedChannelRole = null;

    private int panelW = 440;
    private int panelH = 280;
    private int px, py;
    private int sidebarW = 100;
    private int headerH = 35;
    private String lastTreasuryCommunityId = "";
    private double lastKnownLwcTreasury = 0.0;
    private double lastKnownLwrcTreasury = 0.0;


    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {

        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xB0000000);

        CommunityData active = manager.getActiveCommunity();
        ItemManager im = ItemManager.get();
        double currentPrice = im.getCurrentPrice();

        String treasuryText = null;
        if (active != null) {
            // Both branches copy the active community's balances, so the cached values always
            // match the community shown this frame. Only the first branch records a change of
            // community id.
            if (!active.id.equals(lastTreasuryCommunityId)) {
                lastTreasuryCommunityId = active.id;
                lastKnownLwcTreasury = active.lwcTreasuryBalance;
                lastKnownLwrcTreasury = active.lwrcTreasuryBalance;
            } else {
                lastKnownLwcTreasury = active.lwcTreasuryBalance;
                lastKnownLwrcTreasury = active.lwrcTreasuryBalance;
            }

            double displayLwc = lastKnownLwcTreasury;
            double displayLwrc = lastKnownLwrcTreasury;
            
            // A price of zero or less falls back to 1.0, so the P$ figure equals the token amount.
            // For example, 1.5 LWC at price 1200 shows "1,800 P$", and at price 0 it shows "2 P$"
            // (%.0f rounds 1.5 up).
            double pEquiv = displayLwc * (currentPrice > 0 ? currentPrice : 1.0);
            double rewardPEquiv = displayLwrc * (currentPrice > 0 ? currentPrice : 1.0);
            
            // Locale.US keeps the dot as the decimal mark and the comma as the grouping mark
            // whatever the user's default locale is.
            treasuryText = String.format(Locale.US, "%.4f LWC (≈ %,.0f P$) | %.4f LWRC (≈ %,.0f P$)", 
                    displayLwc, pEquiv, displayLwrc, rewardPEquiv);
        }

        if (activeTab == 8) {
            // No treasury line in the header on the shop tab
            treasuryText = null;
        }
        LeagueUI.panel(ctx, px, py, panelW, panelH, headerH, 1.0f);
        boolean hovCloseHub = mx >= px + panelW - 20 && mx <= px + panelW - 6 && my >= py + 6 && my <= py + 20;
        ModernRenderer.drawRoundedRectWithBorder(ctx, px + panelW - 20, py + 6, 14, 14, 4, hovCloseHub ? 0xCCEF4444 : 0x40EF4444, 0xFFEF4444, 1);
        ctx.method_25300(field_22793, "§f✕", px + panelW - 13, py + 8, 0xFFFFFFFF);
        ctx.method_25294(px + sidebarW, py + headerH, px + sidebarW + 1, py + panelH, 0xFF24344D);
        LeagueUI.header(ctx, field_22793, px, py, panelW, "HUB COMMUNAUTAIRE", treasuryText, 1.0f);

        boolean hasComm = !manager.getMyCommunities().isEmpty();
        boolean en = LanguageUtil.isEnglish();
        // The tab list depends on whether the player belongs to any community. Selection compares
        // tab ids, not indices.
        List<Integer> tabIds = CommunityHubNavigation.tabs(hasComm);
        // The height left for the tab rows excludes the header and 32 px at the bottom, which is
        // kept for the Leave button. With the defaults that is 280 - 35 - 32 = 213 px shared by
        // all rows.
        int navH = CommunityHubNavigation
                .rowHeight(panelH - headerH - 32, tabIds.size());
        for (int i = 0; i < tabIds.size(); i++) {
            int ny = CommunityHubNavigation.rowY(py + headerH + 2, navH, i);
            boolean selected = activeTab == tabIds.get(i);
            boolean hovered = mx >= px + 8 && mx < px + sidebarW - 8
                    && my >= ny && my < ny + navH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, px + 8, ny, sidebarW - 16,
                    navH, 4, selected ? 0xFF1E2D44 : hovered ? 0xFF17243A : 0,
                    selected ? 0xFF38BDF8 : 0x0038BDF8, 1);
            // Labels are trimmed to sidebarW - 24 = 76 px. (navH - 9) / 2 centres text that is 9
            // px tall within the row.
            ctx.method_51433(field_22793, field_22793.method_27523(
                    navigationLabel(tabIds.get(i), en), sidebarW - 24), px + 12,
                    ny + (navH - 9) / 2, selected ? 0xFFFFFFFF : 0xFF94A3B8, false);
        }

        // QUIT BUTTON in sidebar
        int qX = px + 8, qY = py + panelH - 24, qW = sidebarW - 16, qH = 18;
        boolean qHov = mx >= qX && mx <= qX + qW && my >= qY && my <= qY + qH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, qX, qY, qW, qH, 5, qHov ? 0x40EF4444 : 0x20EF4444, qHov ? 0xFFFF6B6B : 0x80EF4444, 1);
        ctx.method_25300(field_22793, (qHov ? "§f§l" : "§c") + "✕ " + (en ? "Leave" : "Quitter"), qX + qW / 2, qY + 5, 0xFFFFFFFF);

        // A pending channel deletion returns early. The tab content, the sync warning, every other
        // modal and super.method_25394 are all skipped for this frame, so registered widgets are
        // not drawn while this confirmation is up.
        if (pendingChannelDeletion != null) {
            renderDeletionConfirmation(ctx, mx, my);
            return;
        }

        int contentX = px + sidebarW + 15;
        int contentY = py + headerH + 10;
        int contentW = panelW - sidebarW - 30;

        // The selector takes 25 px, so everything below it moves down by that amount.
        if (shouldShowSelector()) {
            renderCommunitySelector(ctx, contentX, contentY - 5, contentW, mx, my);
            contentY += 25;
        }

        switch (activeTab) {
            case 0 -> renderHome(ctx, contentX, contentY, contentW, mx, my);
            case 1 -> renderCommunity(ctx, contentX, contentY, contentW, mx, my);
            case 2 -> renderBrowse(ctx, contentX, contentY, contentW, mx, my);
            case 3 -> renderSocial(ctx, contentX, contentY, contentW, mx, my);
            case 4 -> renderLeaderboard(ctx, contentX, contentY, contentW, mx, my);
            case 5 -> renderTechnology(ctx, contentX, contentY, contentW, mx, my);
            case 6 -> renderManagement(ctx, contentX, contentY, contentW, mx, my);
            case 7 -> renderProgression(ctx, contentX, contentY, contentW, mx, my);
            // The shop gets the height that remains down to 10 px above the panel bottom. With the
            // selector shown, contentY is py + 70, which gives 280 - 10 - 70 = 200 px.
            case 8 -> shopPanel.render(ctx, contentX, contentY, contentW, py + panelH - 10 - contentY, mx, my);
        }

        // recentReadFailure() must not return null, since isBlank() is called on it directly. A
        // blank value hides the warning.
        String readFailure = manager.recentReadFailure();
        if (!readFailure.isBlank()) {
            String label = LanguageUtil.isEnglish()
                    ? "⚠ Community sync incomplete"
                    : "⚠ Synchronisation communauté incomplète";
            // The warning is capped at the content width and sits in the bottom-right corner.
            // Hovering it shows the full failure text as a tooltip.
            int warningW = Math.min(contentW,
                    field_22793.method_1727(label) + 14);
            int warningX = px + panelW - warningW - 8;
            int warningY = py + panelH - 19;
            ModernRenderer.drawRoundedRectWithBorder(ctx, warningX, warningY,
                    warningW, 14, 4, 0xE03B1015, 0xFFEF4444, 1);
            ctx.method_25300(field_22793, label,
                    warningX + warningW / 2, warningY + 3, 0xFFFFC9C9);
            if (mx >= warningX && mx <= warningX + warningW
                    && my >= warningY && my <= warningY + 14) {
                ctx.method_51438(field_22793,
                        class_2561.method_43470("§c" + readFailure), mx, my);
            }
        }

        // Overlay Modals
        if (selectedMember != null) {
            if (showingRoleMenu) renderRoleMenu(ctx, mx, my);
            else renderMemberActions(ctx, mx, my);
        } else if (pendingJoin != null) {
            renderJoinConfirmation(ctx, mx, my);
        } else if (pendingChannelCreationParent != null) {
            renderChannelCreationModal(ctx, mx, my);
        } else {

            if (showingDonateModal) renderDonateModal(ctx, mx, my);
        }

        // The superclass render runs last, so registered widgets are drawn after the hub and its
        // modals.
        super.method_25394(ctx, mx, my, delta);
    }

    /**
     * Deletion counts as a modal here even though it is drawn through an early return. This keeps
     * selector hover effects off behind it.
     */
    private boolean isModalOpen() {
        return showingDonateModal || selectedMember != null || pendingJoin != null || pendingChannelCreationParent != null || pendingChannelDeletion != null;
    }

    private void renderRoleMenu(class_332 ctx, int mx, int my) {
        ctx.method_51448().method_22903();
        // Translating by z 500 draws the overlay above everything drawn earlier this frame. Each
        // push on the matrix stack must be matched by the pop at the end of the method.
        ctx.method_51448().method_46416(0, 0, 500);
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);

        int menuW = 130, menuH = 110;
        int menuX = (this.field_22789 - menuW) / 2;
        int menuY = (this.field_22790 - menuH) / 2;

        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX, menuY, menuW, menuH, 10, 0xFF0B1019, 0x5038BDF8, 1);
        boolean en = LanguageUtil.isEnglish();
        ctx.method_25300(field_22793, en ? "§6✦ §f§lCOMMUNITY ROLE" : "§6✦ §f§lRÔLE DE COMMUNAUTÉ", menuX + menuW / 2, menuY + 10, 0xFFFFFFFF);

        // The role keys and roleLabels are matched by index, so both arrays must keep the same
        // order and length. Four rows spaced 19 px apart from menuY + 26 end at menuY + 99, inside
        // the 110 px menu.
        String[] roles = {"adjoint", "responsable", "moderateur", "membre"};
        String[] roleLabels = en ? 
            new String[]{"§6Deputy", "§aManager", "§bModerator", "§7Member"} : 
            new String[]{"§6Adjoint", "§aResponsable", "§bModérateur", "§7Membre"};

        int by = menuY + 26;
        for (int i = 0; i < roles.length; i++) {
            boolean hov = mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16;
            ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW - 20, 16, 4, hov ? 0x6038BDF8 : 0x201E293B, hov ? 0xFF38BDF8 : 0x3038BDF8, 1);
            ctx.method_25300(field_22793, roleLabels[i], menuX + menuW / 2, by + 4, 0xFFFFFFFF);
            by += 19;
        }
        ctx.method_51448().method_22909();
    }

    /**
     * The selector appears on tabs 1, 3, 5, 6, 7 and 8, only for members of at least one
     * community, and never while another community is being previewed.
     */
    private boolean shouldShowSelector() {
        return (activeTab == 1 || activeTab == 3 || activeTab == 5 || activeTab == 7 || activeTab == 8 || activeTab == 6)
                && !manager.getMyCommunities().isEmpty() && previewCommunity == null;
    }

    private void renderChannelCreationModal(class_332 ctx, int mx, int my) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 500);
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);

        int menuW = 170, menuH = 115;
        int menuX = (this.field_22789 - menuW) / 2;
        int menuY = (this.field_22790 - menuH) / 2;

        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX, menuY, menuW, menuH, 10, 0xFF0B1019, 0x5038BDF8, 1);
        boolean en = LanguageUtil.isEnglish();
        ctx.method_25300(field_22793, en ? "§6✦ §f§lNEW CHANNEL" : "§6✦ §f§lNOUVEAU CANAL", menuX + menuW / 2, menuY + 10, 0xFFFFFFFF);

        // The text field is moved every frame so it follows the centred modal. It must already
        // exist whenever pendingChannelCreationParent is non-null.
        channelNameField.method_46421(menuX + 10);
        channelNameField.method_46419(menuY + 26);
        channelNameField.method_25358(menuW - 20);
        channelNameField.method_1862(true);
        channelNameField.method_25394(ctx, mx, my, 0);

        int by = menuY + 48;
        // selectedChannelRole must be null or non-empty, because substring(0,1) throws on an empty
        // string. For example, "moderateur" shows as "Moderateur+".
        String roleDisp = selectedChannelRole == null ? (en ? "Public" : "Public") : 
                (selectedChannelRole.substring(0,1).toUpperCase() + selectedChannelRole.substring(1) + "+");
        boolean hovRole = mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW - 20, 16, 4, hovRole ? 0x6022C55E : 0x2015803D, hovRole ? 0xFF22C55E : 0x4022C55E, 1);
        ctx.method_25300(field_22793, (en ? "§7Access: §f" : "§7Accès : §f") + roleDisp, menuX + menuW / 2, by + 4, 0xFFFFFFFF);

        by += 22;
        // The Create and Cancel buttons are each menuW/2 - 15 = 70 px wide, leaving a 10 px gap
        // between them. The hit areas match the drawn rectangles.
        boolean hovConfirm = mx >= menuX + 10 && mx <= menuX + menuW / 2 - 5 && my >= by && my <= by + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW / 2 - 15, 18, 5, hovConfirm ? 0xDD16A34A : 0xAA15803D, 0xFF22C55E, 1);
        ctx.method_25300(field_22793, en ? "§a§lCreate" : "§a§lCréer", menuX + 10 + (menuW / 2 - 15) / 2, by + 5, 0xFFFFFFFF);

        boolean hovCancel = mx >= menuX + menuW / 2 + 5 && mx <= menuX + menuW - 10 && my >= by && my <= by + 18;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + menuW / 2 + 5, by, menuW / 2 - 15, 18, 5, hovCancel ? 0xDDC2410C : 0xAA9A3412, 0xFFEA580C, 1);
        ctx.method_25300(field_22793, en ? "§c§lCancel" : "§c§lAnnuler", menuX + menuW / 2 + 5 + (menuW / 2 - 15) / 2, by + 5, 0xFFFFFFFF);

        ctx.method_51448().method_22909();
    }

    private void renderMemberActions(class_332 ctx, int mx, int my) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 500);
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);
        int menuW = 150, menuH = 130;
        int menuX = (this.field_22789 - menuW) / 2;
        int menuY = (this.field_22790 - menuH) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX, menuY, menuW, menuH, 10, 0xFF0B1019, 0x5038BDF8, 1);
        ctx.method_25300(field_22793, "§b" + selectedMember.username, menuX + menuW / 2, menuY + 10, 0xFFFFFFFF);
        boolean en = LanguageUtil.isEnglish();
        int by = menuY + 26;
        boolean hovRole = mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW - 20, 16, 4, hovRole ? 0x600284C7 : 0x200369A1, hovRole ? 0xFF38BDF8 : 0x3038BDF8, 1);
        ctx.method_25300(field_22793, en ? "§bChange Role" : "§bChanger Rôle", menuX + menuW / 2, by + 4, 0xFFFFFFFF);
        by += 20;
        boolean hovKick = mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW - 20, 16, 4, hovKick ? 0x60DC2626 : 0x20991B1B, hovKick ? 0xFFEF4444 : 0x40EF4444, 1);
        ctx.method_25300(field_22793, en ? "§c§lKICK" : "§c§lEXCLURE", menuX + menuW / 2, by + 4, 0xFFFFFFFF);
        by += 20;
        boolean hovTransfer = mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW - 20, 16, 4, hovTransfer ? 0x60D97706 : 0x20B45309, hovTransfer ? 0xFFF59E0B : 0x40F59E0B, 1);
        ctx.method_25300(field_22793, en ? "§6Transfer Ownership" : "§6Transférer propriété", menuX + menuW / 2, by + 4, 0xFFFFFFFF);
        by += 20;
        boolean hovClose = mx >= menuX + 10 && mx <= menuX + menuW - 10 && my >= by && my <= by + 16;
        ModernRenderer.drawRoundedRectWithBorder(ctx, menuX + 10, by, menuW - 20, 16, 4, hovClose ? 0x4064748B : 0x15334155, 0x30475569, 1);
        ctx.method_25300(field_22793, en ? "§8Cancel" : "§8Annuler", menuX + menuW / 2, by + 4, hovClose ? 0xFFFFFFFF : 0xFFAAAAAA);
        ctx.method_51448().method_22909();
    }

    private void renderJoinConfirmation(class_332 ctx, int mx, int my) {
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 500);
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xAA000000);
        int cw = 210, ch = 105;
        int cx = (this.field_22789 - cw) / 2, cy = (this.field_22790 - ch) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, cw, ch, 10, 0xFF0B1019, 0xFFA855F7, 1);
        boolean en = LanguageUtil.isEnglish();
        String title = "CONFIRMATION";
        // pendingJoin.type must be non-null. Matching ignores case here and in the invite check
        // below, so "INVITE" behaves like "invite".
        String body = switch (pendingJoin.type.toLowerCase()) {
            case "apply" -> en ? "Send an application?" : "Envoyer une candidature ?";
            case "invite" -> en ? "Private community (Invite only)" : "Communauté privée (Invite)";
            default -> en ? "Join this community?" : "Rejoindre cette communauté ?";
        };
        ctx.method_25300(field_22793, "§d✦ §f§l" + title, cx + cw / 2, cy + 12, 0xFFFFFFFF);
        ctx.method_25300(field_22793, "§7" + pendingJoin.name, cx + cw / 2, cy + 28, 0xFFFFFFFF);
        ctx.method_25300(field_22793, "§f" + body, cx + cw / 2, cy + 48, 0xFFFFFFFF);
        // Invite-only communities get a single Close button instead of Yes/No, since there is
        // nothing to confirm.
        if (!"invite".equalsIgnoreCase(pendingJoin.type)) {
            // Two 80 px buttons sit in the 210 px box with 16 px outer margins and an 18 px gap
            // between them.
            boolean hovYes = mx >= cx + 16 && mx <= cx + 96 && my >= cy + 70 && my <= cy + 88;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx + 16, cy + 70, 80, 18, 5, hovYes ? 0xDD16A34A : 0xAA15803D, 0xFF22C55E, 1);
            ctx.method_25300(field_22793, en ? "§a§lYES" : "§a§lOUI", cx + 56, cy + 75, 0xFFFFFFFF);
            boolean hovNo = mx >= cx + 114 && mx <= cx + 194 && my >= cy + 70 && my <= cy + 88;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx + 114, cy + 70, 80, 18, 5, hovNo ? 0xDDC2410C : 0xAA9A3412, 0xFFEA580C, 1);
            ctx.method_25300(field_22793, en ? "§c§lNO" : "§c§lNON", cx + 154, cy + 75, 0xFFFFFFFF);
        } else {
            boolean hovClose = mx >= cx + 55 && mx <= cx + 155 && my >= cy + 70 && my <= cy + 88;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx + 55, cy + 70, 100, 18, 5, hovClose ? 0x4064748B : 0x20334155, 0x30475569, 1);
            ctx.method_25300(field_22793, en ? "CLOSE" : "FERMER", cx + 100, cy + 75, 0xFFFFFFFF);
        }
        ctx.method_51448().method_22909();
    }

    /**
     * This maps a tab id to its sidebar label. Unknown ids give an empty label.
     */
    private static String navigationLabel(int tab, boolean en) {
        return switch (tab) {
            case 0 -> en ? "Home" : "Accueil";
            case 1 -> en ? "Community" : "Communauté";
            case 2 -> en ? "Explore" : "Explorer";
            case 3 -> "Social";
            case 4 -> en ? "Leaderboard" : "Classement";
            case 5 -> en ? "Technology" : "Technologie";
            case 6 -> en ? "Management" : "Gestion";
            case 7 -> "Progression";
            case 8 -> "Shop";
            default -> "";
        };
    }

    /**
     * Widths are computed before drawing. A community given width 0 is skipped and does not
     * advance curX, so the chips stay packed with 6 px gaps.
     */
    private void renderCommunitySelector(class_332 ctx, int x, int y, int w, int mx, int my) {
        List<CommunityData> comms = manager.getMyCommunities();
        List<Integer> widths = communitySelectorWidths(comms, w);
        int curX = x;
        for (int i = 0; i < comms.size(); i++) {
            CommunityData c = comms.get(i);
            int txtW = widths.get(i);
            // A zero width means the community does not fit in the row
            if (txtW > 0) {
                boolean active = manager.getActiveCommunity() != null
                        && Objects.equals(manager.getActiveCommunity().id, c.id);
                // Hover is disabled while any modal is open, so chips behind an overlay do not
                // light up.
                boolean hov = !isModalOpen() && mx >= curX && mx <= curX + txtW && my >= y && my <= y + 18;
                int communityColor = opaqueCommunityColor(c);
                int bg = active ? alphaColor(communityColor, 85) : hov ? alphaColor(communityColor, 53) : 0x300F172A;
                int border = active ? communityColor
                        : hov ? alphaColor(communityColor, 160) : alphaColor(communityColor, 85);
                ModernRenderer.drawRoundedRectWithBorder(ctx, curX, y, txtW, 18, 5, bg, border, 1);
                // A null name is drawn as empty. Math.max keeps the trim width at 1 px or more for
                // very narrow chips.
                String label = field_22793.method_27523(c.name == null ? "" : c.name, Math.max(1, txtW - 8));
                ctx.method_25300(field_22793, (active ? "§l" : "") + label, curX + txtW / 2, y + 5,
                        active ? communityColor : 0xFFE2E8F0);
                curX += txtW + 6;
            }
        }
    }

}
