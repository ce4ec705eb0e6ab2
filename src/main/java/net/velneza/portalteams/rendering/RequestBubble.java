/*
 * Draws up to four stacked join-request cards, each with ACCEPT and REFUSE buttons, and handles
 * their clicks while drawing. Each pass drops null and expired entries from the list returned by
 * GroupSessionManager.getPendingRequests. When clicked is true and the cursor is over a button,
 * respond sends a RespondRequest through GroupApiService. Its success and error callbacks then
 * update GroupSessionManager and post a chat message in English or French.
 */
package net.velneza.portalteams.rendering;

import java.util.List;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.portalteams.GroupApiService;
import net.velneza.portalteams.GroupListing;
import net.velneza.portalteams.GroupSessionManager;
import net.velneza.portalteams.PortalTeamsIdentity;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class RequestBubble {
    private static final int BG_COLOR = 0xEE161B22;
    private static final int ACCENT_ORANGE = 0xFFFF8C42;

    /**
     * Anchors the stack at a fixed 10, 10 offset; sw and sh do not affect placement.
     */
    public static void render(class_332 ctx, class_327 tr, int sw, int sh, double mx, double my, boolean clicked) {
        renderAt(ctx, tr, 10, 10, mx, my, clicked);
    }

    public static void renderAt(class_332 ctx, class_327 tr, int bx, int baseY, double mx, double my, boolean clicked) {
        GroupSessionManager manager = GroupSessionManager.get();
        List<GroupListing.JoinRequestNotification> requests = manager.getPendingRequests();
        // Expiry is compared with server time in milliseconds. A request whose expiresAt is null
        // never expires here.
        requests.removeIf(r -> r == null || (r.expiresAt != null && r.expiresAt < VelneZaTime.serverNowMillis()));
        if (requests.isEmpty()) return;

        int bw = 165, bh = 45;
        boolean isEn = LanguageUtil.isEnglish();
        // Only the first four requests are shown; any further ones wait until earlier ones leave
        // the list.
        int visible = Math.min(4, requests.size());
        for (int i = 0; i < visible; i++) {
            GroupListing.JoinRequestNotification req = requests.get(i);
            // Each card is 45 tall with a 6-pixel gap, so card i = 2 starts at baseY + 102.
            int by = baseY + i * (bh + 6);

            // Fond
            ModernRenderer.drawRoundedRect(ctx, bx, by, bw, bh, 8, BG_COLOR);
            // Paints a 2-pixel orange strip down the card's left edge.
            ctx.method_25294(bx, by, bx + 2, by + bh, ACCENT_ORANGE);

            ctx.method_51433(tr, isEn ? "§6Join Request" : "§6Demande de rejoindre", bx + 8, by + 5, 0xFFFFFFFF, false);
            // Names longer than 14 characters become their first 12 plus "..". A 20-character name
            // shows as 14 characters.
            String nameStr = req.playerName.length() > 14 ? req.playerName.substring(0, 12) + ".." : req.playerName;
            ctx.method_51433(tr, "§f" + nameStr, bx + 8, by + 15, 0xFFFFFFFF, false);

            // The buttons are 68 wide, at bx + 8 and bx + 84. That leaves an 8-pixel gap, and both
            // fit inside the 165-wide card.
            int btnW = 68, btnH = 14;
            // Bouton Accepter
            int ax = bx + 8, ay = by + 26;
            boolean aHov = isHovered(mx, my, ax, ay, btnW, btnH);
            ModernRenderer.drawRoundedRect(ctx, ax, ay, btnW, btnH, 4, aHov ? 0xFF2ED573 : 0xFF26A65B);
            ctx.method_25300(tr, isEn ? "ACCEPT" : "ACCEPTER", ax + btnW / 2, ay + 3, 0xFFFFFFFF);

            // Bouton Refuser
            int rx = bx + 84, ry = by + 26;
            boolean rHov = isHovered(mx, my, rx, ry, btnW, btnH);
            ModernRenderer.drawRoundedRect(ctx, rx, ry, btnW, btnH, 4, rHov ? 0xFFEF4444 : 0xFFB91C1C);
            ctx.method_25300(tr, isEn ? "REFUSE" : "REFUSER", rx + btnW / 2, ry + 3, 0xFFFFFFFF);

            // Returning on the first handled button stops drawing the remaining cards for this
            // frame. It also ensures one click answers at most one request.
            if (clicked) {
                String leaderUuid = PortalTeamsIdentity.currentUuid();
                if (aHov) { respond(req, true, leaderUuid); return; }
                if (rHov) { respond(req, false, leaderUuid); return; }
            }
        }
    }

    /**
     * beginRequestResponse returning false skips the call, which keeps a request from being
     * answered twice. On success resolveRequest is called; on failure finishRequestResponse is
     * called instead.
     */
    private static void respond(GroupListing.JoinRequestNotification req, boolean accept, String leaderUuid) {
        if (!GroupSessionManager.get().beginRequestResponse(req.requestId)) return;
        GroupListing.RespondRequest res = new GroupListing.RespondRequest();
        // The current player's UUID fills both actorUuid and leaderUuid.
        res.requestId = req.requestId; res.actorUuid = leaderUuid; res.leaderUuid = leaderUuid;
        res.playerUuid = req.playerUuid; res.playerName = req.playerName; res.accept = accept;
        boolean isEn = LanguageUtil.isEnglish();
        GroupApiService.get().respondToRequest(req.listingId, res, ok -> {
            GroupSessionManager.get().resolveRequest(req.requestId, req.listingId, req.playerUuid);
            GroupSessionManager.get().sendSystemMessage(accept ? (isEn ? "§a[PortalTeams] §fPlayer accepted." : "§a[PortalTeams] §fJoueur accepté.") : (isEn ? "§e[PortalTeams] §fPlayer refused." : "§e[PortalTeams] §fJoueur refusé."));
        }, err -> {
            GroupSessionManager.get().finishRequestResponse(req.requestId);
            GroupSessionManager.get().sendSystemMessage((isEn ? "§c[PortalTeams] §fError: " : "§c[PortalTeams] §fErreur: ") + err);
        });
    }

    private static boolean isHovered(double mx, double my, int x, int y, int w, int h) {
        // Bounds are inclusive on every edge, so a cursor exactly on the right or bottom border
        // still counts as hovering.
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
}
