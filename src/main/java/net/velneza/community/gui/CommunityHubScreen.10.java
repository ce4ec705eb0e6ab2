package net.velneza.community.gui;

import net.velneza.community.CommunityManager;
import net.velneza.community.model.ChatChannel;
import net.velneza.community.model.CommunityData;
import net.velneza.community.model.CommunityMember;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

public class CommunityHubScreen extends class_437 {

    private final CommunityShopPanel shopPanel = new CommunityShopPanel();
    private float techZoom = 1.0F;
    private float techPanX = 0.0F;
    private float techPanY = 0.0F;
    private boolean showingDonateModal = false;
    private class_342 donateAmountField;
    private int activeTab = 0;
    private int communitySubTab = 0;
    private int communityProgressSubTab = 0;

    private final CommunityManager manager = CommunityManager.get();
    private class_342 searchField;
    private CommunityData pendingJoin = null;
    private CommunityData previewCommunity = null;
    private CommunityMember selectedMember = null;
    private boolean showingRoleMenu = false;
    private ChatChannel pendingChannelCreationParent = null;
    private class_342 channelNameField;

    private double browseScroll = 0;
    private double socialScroll = 0;
    private double socialMembersScroll = 0;
    private boolean socialMembersDragging = false;
    private float techDetailsScroll = 0;
    private double expertiseScroll = 0;
    private double techProgressScroll = 0;
    private double memberScroll = 0;

    private int panelW = 440, panelH = 280;
    private int px, py;
    private int sidebarW = 100;
    private int headerH = 35;

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Escape closes only the innermost open overlay, checked in this order. Each branch
        // returns true so the key does not reach the superclass.
        if (keyCode == 256) { // ESC
            if (pendingChannelCreationParent != null) { pendingChannelCreationParent = null; channelNameField.method_1862(false); return true; }
            if (selectedMember != null) { selectedMember = null; showingRoleMenu = false; return true; }
            if (pendingJoin != null) { pendingJoin = null; return true; }
            if (showingDonateModal) { showingDonateModal = false; donateAmountField.method_1862(false); return true; }
        }
        // The channel-name and search fields always get the key first. The donate field gets it
        // only while method_1885 reports true.
        if (channelNameField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (searchField.method_25404(keyCode, scanCode, modifiers)) return true;
        if (donateAmountField.method_1885() && donateAmountField.method_25404(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (channelNameField.method_25400(chr, modifiers)) return true;
        if (searchField.method_25400(chr, modifiers)) return true;
        if (donateAmountField.method_1885() && donateAmountField.method_25400(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    private void sendNotification(String message) {
        // When field_1724 is null, the message is dropped.
        if (field_22787.field_1724 != null) {
            field_22787.field_1724.method_7353(class_2561.method_43470("§5[Onyx-Com] §f" + message), false);
        }
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontalAmount, double verticalAmount) {
        // On tab 8 the shop panel owns all scrolling, including whether the event is consumed.
        if (activeTab == 8) return shopPanel.scroll(mx, my, verticalAmount);
        
        if (activeTab == 5) {
            // This geometry must match the tab's render layout. The selector row adds 25 pixels.
            int contentX = px + sidebarW + 15;
            int contentY = py + headerH + 10 + (shouldShowSelector() ? 25 : 0);
            int contentW = panelW - sidebarW - 30;
            int detailsW = 140;
            int treeW = contentW - detailsW - 8;
            int treeH = panelH - (contentY - py) - 10;
            
            int dX = contentX + treeW + 8;
            // Wheel over the details column scrolls it, 14 pixels per notch, with a floor of zero.
            // Anywhere else on the tab it zooms the tree.
            if (mx >= dX && mx <= dX + detailsW && my >= contentY && my <= contentY + treeH) {
                techDetailsScroll -= (float) (verticalAmount * 14);
                if (techDetailsScroll < 0) techDetailsScroll = 0;
                return true;
            }
            // Scrolling over the tree zooms it
            techZoom += (float) (verticalAmount * 0.05);
            // Zoom stays within 0.5 to 2.0. At 0.05 per notch, twenty notches take 1.0 to 2.0.
            if (techZoom < 0.5F) techZoom = 0.5F;
            if (techZoom > 2.0F) techZoom = 2.0F;
            return true;
        }

        if (activeTab == 2) {
            if (previewCommunity != null && communitySubTab == 1) {
                memberScroll -= verticalAmount * 15;
                return true;
            }
            browseScroll -= verticalAmount * 15;
                return true;
        } else if (activeTab == 3) {
            int contentX = px + sidebarW + 15;
            int contentY = py + headerH + 10 + (shouldShowSelector() ? 25 : 0);
            int contentW = panelW - sidebarW - 30;
            int cardMargin = 8;
            // With the defaults, contentW = 440 - 100 - 30 = 310 and cardW = 147, so the member
            // card starts 159 pixels right of contentX.
            int cardW = (contentW / 2) - cardMargin;
            int memX = contentX + cardW + 12;
            // Scroll in right card (members)
            int cardH = panelH - (contentY - py) - 10;
            if (mx >= memX && mx <= memX + cardW && my >= contentY && my <= contentY + cardH) {
                int listH = cardH - 32;
                // Each member row is 13 pixels. With no selector, cardH = 225, listH = 193 and 187
                // pixels are visible. Twenty members (260 pixels) give a maximum scroll of 73.
                int totalMemH = manager.getMembers().size() * 13;
                int maxMemScroll = Math.max(0, totalMemH - (listH - 6));
                socialMembersScroll = Math.max(0, Math.min(maxMemScroll, socialMembersScroll - verticalAmount * 14));
                return true;
            }
            socialScroll -= verticalAmount * 12;
                return true;
        } else if (activeTab == 1) {
            if (communitySubTab == 1) {
                memberScroll -= verticalAmount * 15;
                return true;
            }
            // Get content height like render does
            CommunityData c = previewCommunity != null ? previewCommunity : manager.getActiveCommunity();
            int numLines = 1;
            if (c != null && c.description != null && !c.description.trim().isEmpty()) {
                // Description wrap width is panelW / 2 - 175, which is 45 by default. At most 5
                // lines count toward the banner.
                numLines = Math.min(5, field_22793.method_1728(class_2561.method_43470(c.description), panelW / 2 - 100 - 65 - 10).size());
            }
            int bannerH = 60 + (numLines * 10);
            int hH = headerH + (shouldShowSelector() ? 25 : 0);
            int effContentH = panelH - (hH + 10 + bannerH + 10) - 10;

            int areaH = effContentH - 35;
            // This is a fixed content height shared with rendering. Change both together or the
            // clamp will drift.
            int totalHeight = 156; // Matches render methods
            int maxScroll = Math.max(0, totalHeight - areaH);
            if (communityProgressSubTab == 0) {
                expertiseScroll = Math.max(0, Math.min(maxScroll, expertiseScroll - verticalAmount * 14));
            } else {
                techProgressScroll = Math.max(0, Math.min(maxScroll, techProgressScroll - verticalAmount * 14));
            }
                return true;
        }
        return super.method_25401(mx, my, horizontalAmount, verticalAmount);
    }

    public boolean method_25421() { return false; }
    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {}

    @Override
    public boolean method_25403(double mx, double my, int btn, double deltaX, double deltaY) {
        if (activeTab == 3) {
            if (socialMembersDragging) {
                int contentY = py + headerH + 10 + (shouldShowSelector() ? 25 : 0);
                int cardH = panelH - (contentY - py) - 10;
                int listTop = contentY + 26;
                int listH = cardH - 32;
                int totalMemH = manager.getMembers().size() * 13;
                int maxMemScroll = Math.max(0, totalMemH - (listH - 6));
                // Skips the update when the list fits or has no height, which also avoids dividing
                // by zero.
                if (maxMemScroll > 0 && listH > 0) {
                    double relY = Math.max(0, Math.min(listH, my - listTop));
                    // Dragging maps the pointer's position in the list to the scroll range.
                    // Halfway down gives half of maxMemScroll.
                    socialMembersScroll = (relY / listH) * maxMemScroll;
                }
                return true;
            }
        } else if (activeTab == 5 && !showingDonateModal) {
            // Panning is ignored while the donate modal is shown.
            techPanX = (float) (techPanX + deltaX);
            techPanY = (float) (techPanY + deltaY);
            return true;
        }
        return super.method_25403(mx, my, btn, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Any button release, on any tab, ends the member-list drag.
        socialMembersDragging = false;
        return super.method_25406(mouseX, mouseY, button);
    }
}
