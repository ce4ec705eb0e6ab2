/*
 * Runs a two-mode phone app for group listings: a paged list filtered by activity tab, and a
 * detail view of one listing with join, leave, close and kick actions. The host calls render every
 * frame with the mouse position and a click flag. That flag becomes clickPending, and the first
 * hovered control that handles it clears it, so later controls in drawing order ignore the same
 * click. GroupApiService callbacks write listings, selectedListing, errorMsg and the loading
 * flags, and the next frame draws them. refreshGeneration tags each list fetch so that replies
 * from an older refresh are dropped, and onMouseScroll moves the scroll target and asks for the
 * next page near the bottom.
 */
package net.velneza.portalteams;

import java.util.ArrayList;
import java.util.List;

import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.portalteams.rendering.RequestBubble;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

public class PortalTeamsApp {

    public enum AppMode {
        LIST,
        DETAIL
    }

    /**
     * render shows the detail view only when this is DETAIL and selectedListing is non-null, so a
     * DETAIL mode with a null listing still draws the list.
     */
    private AppMode currentMode = AppMode.LIST;
    private final List<GroupListing> listings = new ArrayList<>();
    /**
     * null stands for the "All" tab. The value is passed as the filter to every fetchListings
     * call, so changing it only takes effect through refreshListings.
     */
    private GroupListing.ActivityType activeTab = null;
    /**
     * Set at once from the tapped card, then replaced by the full listing when fetchListing
     * answers.
     */
    private GroupListing selectedListing = null;
    /**
     * The drawn offset, which follows targetScrollOffset over several frames instead of jumping to
     * it.
     */
    private float scrollOffset = 0.0f;
    private float targetScrollOffset = 0.0f;
    /**
     * Set by renderList each frame and read by onMouseScroll to bound scrolling. Before the first
     * render it is 1, so the scroll limit is then the full height of all cards.
     */
    private int lastListViewportHeight = 1;
    /**
     * Raised by each refreshListings call. Fetch callbacks compare the value they captured with it
     * and return early if a newer refresh has started.
     */
    private long refreshGeneration = 0L;
    private int currentPage = 0;
    /**
     * Total count reported by the server. loadNextPage stops once the local list has at least this
     * many entries.
     */
    private int totalListings = 0;
    private boolean loadingMore = false;

    /**
     * Starts true because the constructor starts a fetch at once.
     */
    private boolean loading = true;
    /**
     * Written by any failed request. renderList is the only place that draws it, and
     * refreshListings is the only place that clears it.
     */
    private String errorMsg = null;
    private double mouseX, mouseY;
    /**
     * True only for the frame in which a click happened, until some control consumes it.
     */
    private boolean clickPending = false;
    private boolean confirmingKick = false;
    /**
     * The member shown in the kick dialog. It is read only while confirmingKick is true.
     */
    private GroupListing.MemberInfo targetKick = null;

    public PortalTeamsApp() {
        // The first page is requested at construction, so the list shows "Loading" until the reply
        // arrives.
        refreshListings();
    }

    /**
     * mx, my and clicked describe this frame's mouse state. Clicks are handled during drawing
     * rather than in a separate input pass.
     */
    public void render(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        this.mouseX = mx;
        this.mouseY = my;
        this.clickPending = clicked;
        // Moves scrollOffset toward the target by a factor of 0.15 per frame.
        scrollOffset = class_3532.method_16439(0.15f, scrollOffset, targetScrollOffset);
        // Without this snap, the eased value would keep approaching the target by ever smaller
        // steps and never settle on it.
        if (Math.abs(scrollOffset - targetScrollOffset) < 0.1f) scrollOffset = targetScrollOffset;

        int appY = y;
        int appH = h;

        ModernRenderer.drawVerticalGradient(ctx, x, y, w, h, 0xFF0A0F18, 0xFF141C2B);

        if (currentMode == AppMode.DETAIL && selectedListing != null) {
            renderDetail(ctx, textRenderer, x, appY, w, appH);
        } else {
            renderList(ctx, textRenderer, x, appY, w, appH);
        }
        // Runs after the mode's own drawing, so it only sees a click that no button used.
        if (clickPending) {
            handleGlobalClicks(x, y, w, h);
        }

        // Drawn last and given clickPending after every other control has had the chance to
        // consume it.
        RequestBubble.renderAt(ctx, textRenderer, x + 6, y + 6, mouseX, mouseY, clickPending);
    }

    private void renderList(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h) {
        renderHeader(ctx, textRenderer, x, y, w);

        int contentY = y + NAV_BAR_HEIGHT;
        // The header height is taken as NAV_BAR_HEIGHT (46), although the header drawn is 44 tall.
        // For h = 300, contentH is 300 - 46 - 46 = 208.
        int contentH = h - NAV_BAR_HEIGHT - NAV_BAR_HEIGHT; // Subtract header + bottom nav
        // Kept at 1 or more so the stored viewport is positive even when the app is very short.
        lastListViewportHeight = Math.max(1, contentH);

        ModernLeaguePhoneScreen.enableLocalScissor(ctx, x, contentY, w, contentH);

        boolean isEn = LanguageUtil.isEnglish();
        if (loading) {
            ctx.method_25300(textRenderer, isEn ? "Loading groups..." : "Chargement des groupes...", x + w / 2, contentY + contentH / 2, 0xFF8B949E);
        } else if (errorMsg != null) {
            ctx.method_25300(textRenderer, errorMsg, x + w / 2, contentY + contentH / 2, 0xFFFF4757);
        } else if (listings.isEmpty()) {
            ctx.method_25300(textRenderer, isEn ? "No active groups found" : "Aucun groupe actif trouvé", x + w / 2, contentY + contentH / 2 - 8, 0xFF8B949E);
            ctx.method_25300(textRenderer, isEn ? "✦ Tap '+' above to create one!" : "✦ Appuyez sur '+' pour créer !", x + w / 2, contentY + contentH / 2 + 8, 0xFF38BDF8);
        } else {
            // Card i starts at contentY - scrollOffset + i * 59, where 59 is CARD_HEIGHT plus
            // CARD_MARGIN.
            int curY = contentY - (int) scrollOffset;
            for (int i = 0; i < listings.size(); i++) {
                // Only cards overlapping the viewport are drawn or hit-tested. With contentY = 46,
                // contentH = 208 and scrollOffset = 100, card 0 spans -54 to 5 and is skipped,
                // while card 1 at 5 plus 59 = 64 is over 46 and is kept.
                if (curY + CARD_HEIGHT + CARD_MARGIN > contentY && curY < contentY + contentH) {
                    // The extra viewport test stops the clipped-away part of a partly visible card
                    // from being hovered or clicked.
                    boolean hovered = mouseX >= x + 8 && mouseX <= x + w - 8 && mouseY >= curY && mouseY <= curY + CARD_HEIGHT
                            && mouseY >= contentY && mouseY < contentY + contentH;
                    if (hovered && clickPending) {
                        selectListing(listings.get(i));
                        clickPending = false;
                    }
                    renderCard(ctx, textRenderer, listings.get(i), x + 8, curY, w - 16, hovered);
                }
                curY += CARD_HEIGHT + CARD_MARGIN;
            }
        }
        ModernLeaguePhoneScreen.disableScissorSafe(ctx);

        // Drawn after clipping is turned off, at the bottom strip that contentH left free.
        renderBottomNavBar(ctx, textRenderer, x, y, w, h);
    }

    private void renderHeader(class_332 ctx, class_327 textRenderer, int x, int y, int w) {
        boolean isEn = LanguageUtil.isEnglish();
        
        ModernRenderer.drawGlassRect(ctx, x, y, w, 44, 0, 0xF50D131F);
        // A one-pixel line along the header's bottom edge.
        ctx.method_25294(x, y + 43, x + w, y + 44, 0xFF1C2D44);

        // ── Notification Bell Button (Left) ──
        int bellX = x + 8;
        int bellY = y + 10;
        int bellS = 24;
        // Hit boxes include both edges, so a 24-pixel button accepts 25 pixel positions on each
        // axis.
        boolean bellHov = mouseX >= bellX && mouseX <= bellX + bellS && mouseY >= bellY && mouseY <= bellY + bellS;
        
        ModernRenderer.drawRoundedRectWithBorder(ctx, bellX, bellY, bellS, bellS, 6, bellHov ? 0xFF1E3A5F : 0xFF14243A, bellHov ? 0xFF38BDF8 : 0xFF2A4268, 1);
        ctx.method_25300(textRenderer, "🔔", bellX + bellS / 2, bellY + 7, 0xFFFFFFFF);
        
        if (clickPending && bellHov) {
            class_310 mc = class_310.method_1551();
            // Opens the notification screen and passes field_1755 as its argument, which is the
            // same value openCreateScreen uses as the parent.
            mc.method_1507(new PortalTeamNotificationScreen(mc.field_1755));
            clickPending = false;
        }

        // ── Create Button (Right) ──
        int plusX = x + w - 32;
        int plusY = y + 10;
        int plusS = 24;
        boolean plusHov = mouseX >= plusX && mouseX <= plusX + plusS && mouseY >= plusY && mouseY <= plusY + plusS;
        
        ModernRenderer.drawRoundedRectWithBorder(ctx, plusX, plusY, plusS, plusS, 6, plusHov ? 0xFF0284C7 : 0xFF0369A1, 0xFF38BDF8, 1);
        ctx.method_25300(textRenderer, "§l+", plusX + plusS / 2, plusY + 6, 0xFFFFFFFF);
        if (clickPending && plusHov) {
            openCreateScreen();
            clickPending = false;
        }

        // Title centered
        ctx.method_25300(textRenderer, "§b§lPORTAL TEAMS", x + w / 2, y + 10, 0xFFFFFFFF);
        ctx.method_25300(textRenderer, isEn ? "§7Active Groups" : "§7Groupes Actifs", x + w / 2, y + 23, 0xFF8B949E);
    }

    private void renderBottomNavBar(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h) {
        boolean isEn = LanguageUtil.isEnglish();
        int navY = y + h - NAV_BAR_HEIGHT;
        ModernRenderer.drawGlassRect(ctx, x, navY, w, NAV_BAR_HEIGHT, 0, 0xF80B1019);
        ctx.method_25294(x, navY, x + w, navY + 1, 0xFF1C2D44);

        String[] icons = {"✦", "⚔", "🔥", "🛡", "🌀"};
        String[] labels = isEn 
            ? new String[]{"All", "Dungeon", "Raid", "Hideout", "Portal"}
            : new String[]{"Tout", "Donjon", "Raid", "Repaire", "Portail"};
        // Each tab gets w / 5 pixels. For w = 203 that is 40, which leaves 3 pixels at the right
        // with no tab.
        int tw = w / 5;

        for (int i = 0; i < 5; i++) {
            // Tab index i maps to the activity types in the order All, DUNGEON, RAID, HIDEOUT,
            // PORTAL_FARM. This must match the switch below.
            boolean active = (i == 0 && activeTab == null) ||
                             (i == 1 && activeTab == GroupListing.ActivityType.DUNGEON) ||
                             (i == 2 && activeTab == GroupListing.ActivityType.RAID) ||
                             (i == 3 && activeTab == GroupListing.ActivityType.HIDEOUT) ||
                             (i == 4 && activeTab == GroupListing.ActivityType.PORTAL_FARM);
                             
            int tx = x + i * tw;
            boolean hov = mouseX >= tx && mouseX <= tx + tw && mouseY >= navY && mouseY <= navY + NAV_BAR_HEIGHT;
            
            if (active) {
                ModernRenderer.drawRoundedRectWithBorder(ctx, tx + 2, navY + 3, tw - 4, 40, 6, 0xFF14243A, 0xFF38BDF8, 1);
                ModernRenderer.drawRoundedRect(ctx, tx + tw / 2 - 8, navY + 4, 16, 2, 1, 0xFF38BDF8);
            } else if (hov) {
                ModernRenderer.drawRoundedRect(ctx, tx + 2, navY + 3, tw - 4, 40, 6, 0xFF141E34);
            }
            
            int iconColor = active ? 0xFFFFFFFF : (hov ? 0xFFE2E8F0 : 0xFF8896AB);
            int textColor = active ? 0xFFE0F2FE : (hov ? 0xFFCBD5E1 : 0xFF64748B);
            
            ctx.method_25300(textRenderer, icons[i], tx + tw / 2, navY + 7, iconColor);
            
            // Scaled smaller text label
            ctx.method_51448().method_22903();
            // The label is drawn at 0,0 further down. Its position comes from the tab centre given
            // here, and its size from labelScale.
            ctx.method_51448().method_22904(tx + tw / 2.0, navY + 23, 0);
            float labelScale = 0.72f;
            ctx.method_51448().method_22905(labelScale, labelScale, 1.0f);
            
            ctx.method_25300(textRenderer, labels[i], 0, 0, textColor);
            ctx.method_51448().method_22909();

            // Clicking any tab, including the active one, refetches page 0 and resets the scroll
            // and paging state.
            if (clickPending && hov) {
                switch (i) {
                    case 0 -> activeTab = null;
                    case 1 -> activeTab = GroupListing.ActivityType.DUNGEON;
                    case 2 -> activeTab = GroupListing.ActivityType.RAID;
                    case 3 -> activeTab = GroupListing.ActivityType.HIDEOUT;
                    case 4 -> activeTab = GroupListing.ActivityType.PORTAL_FARM;
                }
                refreshListings();
                clickPending = false;
            }
        }
    }

    private void renderCard(class_332 ctx, class_327 textRenderer, GroupListing g, int x, int y, int w, boolean hovered) {
        int bg = hovered ? 0xFF1A2434 : 0xFF121B27;
        int border = hovered ? 0xFF38BDF8 : 0xFF22354D;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, CARD_HEIGHT, 8, bg, border, 1);

        int typeColor = getTypeColor(g.activityType);
        // A 3-pixel stripe in the activity colour down the left edge, inset 6 pixels from the top
        // and bottom.
        ctx.method_25294(x + 2, y + 6, x + 5, y + CARD_HEIGHT - 6, typeColor);

        // Activity Badge
        String typeLabel = getTypeIcon(g.activityType) + " " + getTypeLabel(g.activityType);
        int typeW = textRenderer.method_1727(typeLabel);
        // The badge is right-aligned: its text starts 12 pixels plus its own width in from the
        // card's right edge.
        int bx = x + w - typeW - 12;
        
        // The fill keeps the type's RGB and sets alpha to 0x33. DUNGEON's 0xFFFF8C42 becomes
        // 0x33FF8C42.
        ModernRenderer.drawRoundedRectWithBorder(ctx, bx - 4, y + 7, typeW + 8, 13, 4, 0x33000000 | (typeColor & 0x00FFFFFF), typeColor, 1);
        ctx.method_51433(textRenderer, typeLabel, bx, y + 9, typeColor, false);

        // Title
        int maxTitleW = bx - (x + 10) - 6;
        String titleStr = textRenderer.method_27523(g.title, maxTitleW);
        ctx.method_25303(textRenderer, "§f§l" + titleStr, x + 10, y + 8, 0xFFFFFFFF);

        // Tier and Price (if applicable)
        if (g.tier != null && !g.tier.isBlank()) {
            ctx.method_25303(textRenderer, "§b✦ Tier: §f" + g.tier, x + 10, y + 22, 0xFF38BDF8);
        }

        // A price is shown only for SELL or PAID listings with a positive price.
        if ((g.entryMode == GroupListing.EntryMode.SELL || g.entryMode == GroupListing.EntryMode.PAID) && g.price > 0) {
            String price = "💰 " + g.price + " $";
            int priceW = textRenderer.method_1727(price);
            ctx.method_51433(textRenderer, price, x + w - priceW - 10, y + 22, 0xFFFFD45A, false);
        }

        // Slots
        String slots = g.getMemberCount() + "/" + g.maxMembers;
        String slotsText = (g.isFull() ? "§c" : "§a") + "👤 " + slots;
        int slotsW = textRenderer.method_1727(slotsText);
        ctx.method_25303(textRenderer, slotsText, x + w - slotsW - 8, y + 36, g.isFull() ? 0xFFFF6B6B : 0xFF2ED573);

        // Leader info
        boolean leaderOnline = g.members != null && g.members.stream().anyMatch(m -> "leader".equals(m.role) && m.connected);
        boolean isEn = LanguageUtil.isEnglish();
        String leaderPrefix = (leaderOnline ? "§a● §7" : "§8● §7") + (isEn ? "Leader: " : "Chef : ");
        int prefixW = textRenderer.method_1727(leaderPrefix);
        // Width from the left padding to 14 pixels before the slots text, which works out to w -
        // slotsW - 24.
        int maxLeaderW = x + w - slotsW - 14 - (x + 10);
        int availableNameW = maxLeaderW - prefixW;

        int nameW = textRenderer.method_1727(g.leaderName);
        // The name scrolls only when it overflows and at least 16 pixels are available. Otherwise
        // it is drawn whole in one string.
        if (nameW > availableNameW && availableNameW > 15) {
            // Name too long: scroll it horizontally inside a clipped area
            ctx.method_51433(textRenderer, leaderPrefix, x + 10, y + 36, 0xFF8B949E, false);
            // The scroll goes 10 pixels past the hidden part, so the end of the name comes clear
            // of the clip edge.
            int overflow = nameW - availableNameW + 10;
            // One scroll step every 45 ms.
            long time = System.currentTimeMillis() / 45L;
            int cycle = overflow + 30;
            int pos = (int) (time % cycle);
            // pos climbs to overflow, holds for 30 steps, then wraps to 0. With nameW = 100 and
            // availableNameW = 70, overflow is 40 and the cycle is 70: 40 steps of scrolling, then
            // a pause of about 1.35 s.
            int scrollX = Math.min(pos, overflow);

            // Clips to the name's column so the shifted text does not draw over the prefix.
            ModernLeaguePhoneScreen.enableLocalScissor(ctx, x + 10 + prefixW, y + 34, availableNameW, 14);
            ctx.method_51433(textRenderer, "§f" + g.leaderName, x + 10 + prefixW - scrollX, y + 36, 0xFFFFFFFF, false);
            ModernLeaguePhoneScreen.disableScissorSafe(ctx);
        } else {
            ctx.method_51433(textRenderer, leaderPrefix + "§f" + g.leaderName, x + 10, y + 36, 0xFF8B949E, false);
        }
    }

    private void renderDetail(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h) {
        // render only calls this method with a non-null selectedListing.
        GroupListing g = selectedListing;
        boolean isEn = LanguageUtil.isEnglish();
        
        // Header with Back Button
        ModernRenderer.drawGlassRect(ctx, x, y, w, 44, 0, 0xF50D131F);
        ctx.method_25294(x, y + 43, x + w, y + 44, 0xFF1C2D44);
        
        int backW = 56;
        int backH = 24;
        int backX = x + 8;
        int backY = y + 10;
        boolean backHov = mouseX >= backX && mouseX <= backX + backW && mouseY >= backY && mouseY <= backY + backH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, backX, backY, backW, backH, 6, backHov ? 0xFF1E3A5F : 0xFF14243A, backHov ? 0xFF38BDF8 : 0xFF2A4268, 1);
        ctx.method_25300(textRenderer, "§b◀ " + (isEn ? "Back" : "Retour"), backX + backW / 2, backY + 7, 0xFFFFFFFF);
        // Blocked while the kick dialog is open, since the dialog covers this button.
        if (clickPending && backHov && !confirmingKick) {
            goBack();
            clickPending = false;
        }
        
        // Centred in the space to the right of the back button, not across the full width.
        ctx.method_25300(textRenderer, "§e§l" + (isEn ? "GROUP DETAILS" : "DÉTAILS DU GROUPE"), x + (w + backW) / 2, y + 16, 0xFFFFD45A);

        // Content area
        int cardY = y + 50;
        int cardW = w - 16;
        int cardX = x + 8;

        // Card
        ModernRenderer.drawRoundedRectWithBorder(ctx, cardX, cardY, cardW, 58, 8, 0xFF131C2A, 0xFF22354D, 1);
        ctx.method_25303(textRenderer, "§f§l" + textRenderer.method_27523(g.title, cardW - 20), cardX + 10, cardY + 8, 0xFFFFFFFF);
        
        String typeLabel = getTypeIcon(g.activityType) + " " + getTypeLabel(g.activityType);
        ctx.method_51433(textRenderer, "§b" + typeLabel + " §7• " + (isEn ? "Owner: " : "Chef: ") + "§f" + g.leaderName, cardX + 10, cardY + 24, 0xFF8B949E, false);
        
        if (g.tier != null && !g.tier.isBlank()) {
            ctx.method_51433(textRenderer, "§7Tier: §f" + g.tier, cardX + 10, cardY + 39, 0xFF38BDF8, false);
        }

        // Description block
        int descY = cardY + 64;
        // A null description is replaced by a localized placeholder. A non-null one, even if
        // empty, is used as it is.
        String descText = g.description != null ? g.description : (isEn ? "No description provided." : "Aucune description fournie.");
        List<String> descLines = wrapText(descText, cardW - 20, textRenderer);
        // At least 36 tall, otherwise 12 per line plus 16. Two lines give 40.
        int descH = Math.max(36, descLines.size() * 12 + 16);
        ModernRenderer.drawRoundedRectWithBorder(ctx, cardX, descY, cardW, descH, 8, 0xFF0F1722, 0xFF1C2D44, 1);
        ctx.method_51433(textRenderer, isEn ? "§7Description:" : "§7Description :", cardX + 10, descY + 6, 0xFF8B949E, false);
        int dy = descY + 18;
        // At most three lines are drawn, 11 pixels apart.
        for (int i = 0; i < Math.min(3, descLines.size()); i++) {
            ctx.method_51433(textRenderer, "§f" + descLines.get(i), cardX + 10, dy, 0xFFE2E8F0, false);
            dy += 11;
        }

        // Member List
        int memY = descY + descH + 6;
        int actionBtnH = 36;
        // The member panel stretches from below the description to 12 pixels above the 36-pixel
        // action button.
        int memH = (y + h - actionBtnH - 12) - memY;
        ModernRenderer.drawRoundedRectWithBorder(ctx, cardX, memY, cardW, memH, 8, 0xFF131C2A, 0xFF22354D, 1);
        String memHeader = (isEn ? "§7MEMBERS (" : "§7MEMBRES (") + g.getMemberCount() + "/" + g.maxMembers + ")";
        ctx.method_51433(textRenderer, memHeader, cardX + 10, memY + 8, 0xFF8B949E, false);

        boolean isLead = g.isLeader(PortalTeamsIdentity.currentUuid());
        int my = memY + 22;
        if (g.members != null) {
            for (GroupListing.MemberInfo m : g.members) {
                // Rows that would not fit in the panel are not drawn, and neither are any after
                // them.
                if (my + 14 > memY + memH) break;
                boolean isL = "leader".equals(m.role);
                String presence = m.connected ? "§a● " : "§8● ";
                // Marks a member whose partySyncState is "failed", ignoring case.
                String sync = "failed".equalsIgnoreCase(m.partySyncState) ? " §c!" : "";
                ctx.method_51433(textRenderer, presence + (isL ? "§6★ §f" : "§7• §f") + m.name + sync, cardX + 14, my, 0xFFFFFFFF, false);
                
                // Only the viewing leader gets kick buttons, and never on the leader's own row.
                if (isLead && !isL) {
                    int kx = cardX + cardW - 26;
                    boolean kHov = mouseX >= kx && mouseX <= kx + 16 && mouseY >= my - 2 && mouseY <= my + 10;
                    ctx.method_51433(textRenderer, kHov ? "§c✖" : "§8✖", kx, my, 0xFFFFFFFF, false);
                    // The dialog opens in this same frame, because it is drawn after the loop. The
                    // click is consumed here, so the dialog does not act on it.
                    if (clickPending && kHov) {
                        confirmingKick = true;
                        targetKick = m;
                        clickPending = false;
                    }
                }
                my += 13;
            }
        }

        // While open, the dialog clears every click, so the action button below never fires.
        if (confirmingKick) {
            renderKickConfirmation(ctx, textRenderer, x, y, w, h);
        }
        int btnY = y + h - actionBtnH - 6;
        String playerUuid = PortalTeamsIdentity.currentUuid();
        boolean isLeader = g.isLeader(playerUuid);
        boolean isInGroup = g.hasPlayer(playerUuid);
        // Leader gets close, member gets leave, and anyone else gets join. The first two share the
        // red colours.
        int color = isLeader ? 0xFFB91C1C : (isInGroup ? 0xFFB91C1C : 0xFF059669);
        int borderCol = isLeader ? 0xFFEF4444 : (isInGroup ? 0xFFEF4444 : 0xFF10B981);
        String label = isLeader ? (isEn ? "CLOSE GROUP" : "FERMER LE GROUPE") : (isInGroup ? (isEn ? "LEAVE GROUP" : "QUITTER LE GROUPE") : (isEn ? "JOIN GROUP" : "REJOINDRE LE GROUPE"));
        
        // A full group blocks only players that hasPlayer does not report as members, so members
        // can still leave or close.
        if (g.isFull() && !isInGroup) {
            color = 0xFF334155;
            borderCol = 0xFF475569;
            label = isEn ? "GROUP FULL" : "GROUPE COMPLET";
        }

        boolean btnHov = mouseX >= cardX && mouseX <= cardX + cardW && mouseY >= btnY && mouseY <= btnY + actionBtnH;
        // Hovering adds 0x11 to each colour channel: 0xFF059669 becomes 0xFF16A77A.
        ModernRenderer.drawRoundedRectWithBorder(ctx, cardX, btnY, cardW, actionBtnH, 8, btnHov ? (color + 0x111111) : color, borderCol, 1);
        ctx.method_25300(textRenderer, "§l" + label, cardX + cardW / 2, btnY + 13, 0xFFFFFFFF);

        if (clickPending && btnHov) {
            if (isLeader) {
                // On success the local party for this group is left, the current group is cleared,
                // and the view returns to the list.
                GroupApiService.get().closeListing(g.id, playerUuid, ok -> {
                    PortalTeamPartyBridge.leaveLocalParty(g.id);
                    GroupSessionManager.get().setCurrentGroup(null);
                    goBack();
                }, err -> errorMsg = err);
            } else if (isInGroup) {
                GroupApiService.get().leaveListing(g.id, playerUuid, ok -> {
                    PortalTeamPartyBridge.leaveLocalParty(g.id);
                    GroupSessionManager.get().setCurrentGroup(null);
                    goBack();
                }, err -> errorMsg = err);
            } else if (!g.isFull()) {
                GroupListing.JoinRequest req = new GroupListing.JoinRequest();
                req.playerUuid = playerUuid;
                req.playerName = class_310.method_1551().method_1548().method_1676();
                GroupApiService.get().requestToJoin(g.id, req, ok -> {
                    // When ok is true, the full listing is refetched and passed to
                    // handleJoinAccepted. Otherwise only a "request sent" chat message is shown.
                    if (ok) {
                        GroupApiService.get().fetchListing(g.id, full -> {
                            selectedListing = full;
                            GroupSessionManager.get().handleJoinAccepted(full);
                        }, err -> errorMsg = err);
                    } else {
                        GroupSessionManager.get().sendSystemMessage(isEn ? "§b[PortalTeams] §fRequest sent!" : "§b[PortalTeams] §fDemande envoyée !");
                    }
                }, err -> errorMsg = err);
            }
            clickPending = false;
        }
    }

    private void renderKickConfirmation(class_332 ctx, class_327 tr, int x, int y, int w, int h) {
        boolean isEn = LanguageUtil.isEnglish();
        // Dims the whole app area behind the dialog.
        ctx.method_25294(x, y, x + w, y + h, 0xCC000000);
        int cw = w - 40;
        int cx = x + 20;
        // A 60-pixel dialog centred vertically, with a 20-pixel margin on each side.
        int cy = y + h / 2 - 30;
        ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, cw, 60, 10, 0xFF161B22, 0xFFEF4444, 1);
        ctx.method_25300(tr, (isEn ? "§cKick " : "§cExpulser ") + targetKick.name + " ?", x + w / 2, cy + 10, 0xFFFFFFFF);

        // Splits the width into two buttons with 10-pixel margins and a 10-pixel gap. For w = 200,
        // cw = 160 and btnW = 65.
        int btnW = (cw - 30) / 2;
        boolean yHov = mouseX >= cx + 10 && mouseX <= cx + 10 + btnW && mouseY >= cy + 30 && mouseY <= cy + 50;
        ModernRenderer.drawRoundedRect(ctx, cx + 10, cy + 30, btnW, 20, 6, yHov ? 0xFFEF4444 : 0xFFB91C1C);
        ctx.method_25300(tr, isEn ? "YES" : "OUI", cx + 10 + btnW / 2, cy + 36, 0xFFFFFFFF);

        boolean nHov = mouseX >= cx + 20 + btnW && mouseX <= cx + 20 + (btnW * 2) && mouseY >= cy + 30 && mouseY <= cy + 50;
        ModernRenderer.drawRoundedRect(ctx, cx + 20 + btnW, cy + 30, btnW, 20, 6, nHov ? 0xFF353B45 : 0xFF21262D);
        ctx.method_25300(tr, isEn ? "NO" : "NON", cx + 20 + btnW + btnW / 2, cy + 36, 0xFFFFFFFF);

        // Any click is consumed. A click outside both buttons leaves the dialog open.
        if (clickPending) {
            if (yHov) {
                String leadId = PortalTeamsIdentity.currentUuid();
                // On success the list is refreshed, the current listing is re-selected so its
                // members are refetched, and the dialog closes. On error the dialog stays open,
                // and errorMsg is drawn only by renderList.
                GroupApiService.get().kickMember(selectedListing.id, targetKick.uuid, leadId, ok -> {
                    refreshListings();
                    if (selectedListing != null) selectListing(selectedListing);
                    confirmingKick = false;
                }, err -> errorMsg = err);
            } else if (nHov) {
                confirmingKick = false;
            }
            clickPending = false;
        }
    }

    private void handleGlobalClicks(int x, int y, int w, int h) {
        // Fallback: a click in the top-left header area returns to the list
        if (currentMode == AppMode.DETAIL && mouseX >= x && mouseX <= x + 70 && mouseY >= y && mouseY <= y + 45) {
            goBack();
            clickPending = false;
        }
    }

    private void goBack() {
        currentMode = AppMode.LIST;
        selectedListing = null;
        // The list is refetched on every return, so it reflects any join, leave or close done in
        // detail view.
        refreshListings();
    }

    private void selectListing(GroupListing g) {
        selectedListing = g;
        // The tapped card's data is shown at once. The fetched listing then replaces it, unless
        // goBack has run and the reply arrives later, in which case it still overwrites
        // selectedListing.
        currentMode = AppMode.DETAIL;
        GroupApiService.get().fetchListing(g.id, res -> selectedListing = res, err -> errorMsg = err);
    }

    private void refreshListings() {
        // Raising the generation first makes any replies still pending from earlier fetches stale.
        long generation = ++refreshGeneration;
        // Resets scroll and paging, so a new tab or a refresh always starts from page 0 at the
        // top.
        scrollOffset = 0.0f;
        targetScrollOffset = 0.0f;
        currentPage = 0;
        totalListings = 0;
        loadingMore = false;
        loading = true;
        errorMsg = null;
        // Fetch the first page
        GroupApiService.get().fetchListings(activeTab, null, null, 0, resp -> {
            if (generation != refreshGeneration) return;
            listings.clear();
            // The first page replaces the list, dropping any pages loaded before.
            listings.addAll(resp.listings);
            currentPage = resp.page;
            totalListings = resp.total;
            loading = false;
        }, err -> {
            if (generation != refreshGeneration) return;
            errorMsg = err;
            loading = false;
        });
    }

    private void loadNextPage() {
        // Skipped during the first-page load, while another page is loading, or once every listing
        // is loaded. After a failed refresh, totalListings is 0, so no page is requested.
        if (loading || loadingMore || listings.size() >= totalListings) return;
        // Captured without being raised, so a page only appends to the refresh it belongs to.
        long generation = refreshGeneration;
        loadingMore = true;
        GroupApiService.get().fetchListings(activeTab, null, null, currentPage + 1, resp -> {
            if (generation != refreshGeneration) return;
            loadingMore = false;
            currentPage = resp.page;
            totalListings = resp.total;
            if (resp.listings != null) {
                for (GroupListing group : resp.listings) {
                    // A group whose id is already in the list is skipped, so a group returned on
                    // two pages appears once.
                    if (listings.stream().noneMatch(existing -> existing.id.equals(group.id))) {
                        listings.add(group);
                    }
                }
            }
        }, err -> {
            if (generation != refreshGeneration) return;
            loadingMore = false;
            errorMsg = err;
        });
    }

    private void openCreateScreen() {
        class_437 parent = class_310.method_1551().field_1755;
        // The callback receives the created listing, marks it as the current group and reloads the
        // list.
        class_310.method_1551().method_1507(new CreateListingScreen(parent, listing -> {
            GroupSessionManager.get().setCurrentGroup(listing);
            refreshListings();
        }));
    }

    private int getTypeColor(GroupListing.ActivityType type) {
        // A null type gets the same icon and colour style as the "All" tab.
        if (type == null) return 0xFF7B68EE;
        return switch (type) {
            case DUNGEON -> 0xFFFF8C42;
            case RAID -> 0xFFFF4757;
            case HIDEOUT -> 0xFFAD6BFF;
            case PORTAL_FARM -> 0xFF2ED573;
        };
    }

    private String getTypeIcon(GroupListing.ActivityType type) {
        if (type == null) return "✦";
        return switch (type) {
            case DUNGEON -> "⚔";
            case RAID -> "🔥";
            case HIDEOUT -> "🛡";
            case PORTAL_FARM -> "🌀";
        };
    }

    private String getTypeLabel(GroupListing.ActivityType type) {
        boolean isEn = LanguageUtil.isEnglish();
        if (type == null) return isEn ? "ALL" : "TOUT";
        return switch (type) {
            case DUNGEON -> isEn ? "DUNGEON" : "DONJON";
            case RAID -> "RAID";
            case HIDEOUT -> isEn ? "HIDEOUT" : "REPAIRE";
            case PORTAL_FARM -> isEn ? "PORTAL" : "PORTAIL";
        };
    }

    /**
     * Greedy wrap on single spaces: each word joins the current line while the result fits
     * maxWidth. A word wider than maxWidth goes on a line of its own, unbroken.
     */
    private List<String> wrapText(String text, int maxWidth, class_327 tr) {
        List<String> lines = new ArrayList<>();
        if (text == null) return lines;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String test = line.isEmpty() ? word : line + " " + word;
            if (tr.method_1727(test) <= maxWidth) {
                line = new StringBuilder(test);
            } else {
                // An empty line is never added, so a first word that is too wide does not leave a
                // blank line before it.
                if (!line.isEmpty()) lines.add(line.toString());
                line = new StringBuilder(word);
            }
        }
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    public void onMouseScroll(double amount) {
        // Scroll limit is total card height minus the viewport. Ten listings with a 208-pixel
        // viewport give 10 * 59 - 208 = 382, and a short list gives 0.
        float max = Math.max(0, listings.size() * (CARD_HEIGHT + CARD_MARGIN) - lastListViewportHeight);
        // Each unit of amount moves the target 20 pixels, and a positive amount lowers the offset.
        // The 0 and max passed alongside are the limits.
        targetScrollOffset = class_3532.method_15363(targetScrollOffset - (float) (amount * 20.0), 0, max);
        // Asks for the next page when the target is within 24 pixels of the limit. When the list
        // fits on screen, max is 0, so every scroll asks, and loadNextPage's guards stop repeats.
        if (targetScrollOffset >= max - 24.0f) {
            loadNextPage();
        }
    }

    /**
     * Each list row takes CARD_HEIGHT plus CARD_MARGIN, that is 59 pixels. Both scrolling and card
     * placement rely on this.
     */
    private static final int CARD_HEIGHT = 54;
    /**
     * Used both as the bottom bar height and as the list's top offset below the header.
     */
    private static final int NAV_BAR_HEIGHT = 46;
    private static final int CARD_MARGIN = 5;
}
