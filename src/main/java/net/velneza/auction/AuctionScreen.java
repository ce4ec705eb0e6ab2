/*
 * Shows one auction house and lets the player refresh it, join or leave its live session, bid, and
 * open management. Building the widgets reads the cached AuctionState from AuctionManager to
 * decide which buttons exist. Each request (refresh, join, leave, bid) sets the shared pending
 * flag. Its callback clears the flag and rebuilds the widgets only while this screen is still
 * shown. Each frame, rendering reads the same cached state and branches on whether the house is
 * disabled and whether its session is missing, scheduled, or running or finished. Messages set by
 * the actions are drawn on the line the bid preview would otherwise use.
 */
package net.velneza.auction;

import java.util.List;

import net.velneza.client.gui.LeagueButton;
import net.velneza.client.gui.LeagueUI;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/** Public auction screen reused for official and community auctions. */
public final class AuctionScreen extends class_437 {
    /**
     * Key used for every AuctionManager lookup and request made by this screen.
     */
    private final String houseId;
    /**
     * Created only when a widget build finds the player joined to a live session; until then it
     * stays null, which submitBid and the preview both check.
     */
    private class_342 bidField;
    /**
     * Message drawn near the bottom; blank means none, and only while blank is the typed bid
     * previewed.
     */
    private String status = "";
    private boolean pending;
    /**
     * Monotonic-clock deadline for the second Join click that confirms switching from another
     * session; zero at start, so the first switching click always asks first.
     */
    private long confirmSwitchUntil;

    public AuctionScreen(String houseId) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Auction" : "Enchère"));
        this.houseId = houseId;
    }

    public String houseId() { return houseId; }

    @Override
    protected void method_25426() {
        boolean en = LanguageUtil.isEnglish();
        // Same geometry as in the render method, so buttons line up with the panel; a 500-wide
        // window gives w = 480 and x = 10, while wide windows cap at 720.
        int w = Math.min(720, this.field_22789 - 20), h = Math.min(450, this.field_22790 - 16);
        int x = (this.field_22789 - w) / 2, y = (this.field_22790 - h) / 2;
        this.method_37063(new LeagueButton(x + w - 28, y + 9, 18, 18, class_2561.method_43470("×"), b -> this.method_25419(), 2));
        this.method_37063(new LeagueButton(x + w - 104, y + 9, 70, 18, class_2561.method_43470(en ? "Refresh" : "Actualiser"), b -> this.refresh(), 2));

        AuctionState state = AuctionManager.get(houseId);
        // Join, bid and quick-bid controls exist only for a live session; scheduled, finished or
        // missing sessions get none.
        if (state != null && state.session() != null && state.session().live()) {
            boolean joined = AuctionManager.isJoined(state);
            // Label and style argument follow the join state, so the one button acts as Join or
            // Leave through toggleJoin.
            this.method_37063(new LeagueButton(x + 16, y + h - 32, 112, 20,
                    class_2561.method_43470(joined ? (en ? "Leave" : "Quitter") : (en ? "Join auction" : "Rejoindre")),
                    b -> this.toggleJoin(state), joined ? 2 : 0));
            if (joined) {
                bidField = new class_342(this.field_22793, x + 140, y + h - 32, 110, 20, class_2561.method_43470("P$"));
                bidField.method_47404(class_2561.method_43470(en ? "Bid in Pokédollars" : "Mise en Pokédollars"));
                this.method_37063(bidField);
                this.method_37063(new LeagueButton(x + 256, y + h - 32, 88, 20,
                        class_2561.method_43470(en ? "Place bid" : "Enchérir"), b -> this.submitBid()));
                AuctionState.AuctionLot lot = state.session().currentLot();
                // Quick bid is the highest bid plus the minimum increment, or the start price with
                // no bid yet; a highest bid of 1200 and increment of 100 give 1300, and no current
                // lot gives 1.
                long quick = Math.round(lot == null || lot.highestBid() == null ? (lot == null ? 1 : lot.startPricePokedollar()) : lot.highestBid().amountPokedollar() + lot.minIncrementPokedollar());
                this.method_37063(new LeagueButton(x + 350, y + h - 32, 78, 20,
                        class_2561.method_43470("+ " + AuctionManager.formatPokedollar(quick)), b -> { bidField.method_1852(Long.toString(quick)); this.submitBid(); }, 2));
            }
        }

        // Captured before the async refresh so the callback can tell whether the Manage button
        // already exists.
        boolean canManageNow = AuctionManager.canManage(houseId);
        if (canManageNow) {
            this.method_37063(new LeagueButton(x + w - 120, y + h - 32, 104, 20,
                    class_2561.method_43470(en ? "Manage" : "Gérer"), b -> {
                        // The managed house is selected before the management screen opens for the
                        // same id.
                        AuctionManager.selectManagedHouse(houseId);
                        this.field_22787.method_1507(new AuctionManageScreen(houseId));
                    }, 2));
        }
        AuctionManager.refreshManagedHouse(houseId, raw -> {
            // Rebuilds only while the screen is still shown, the Manage button is missing and manage
            // rights now hold, so the Manage button can appear once the managed house data arrives.
            if (raw != null && this.field_22787.field_1755 == this && !canManageNow && AuctionManager.canManage(houseId)) this.method_41843();
        });
    }

    private void refresh() {
        // While set, the render method shows an ellipsis, or "Loading…" when no state is cached
        // yet.
        pending = true;
        AuctionManager.refreshHouse(houseId, state -> {
            pending = false;
            if (this.field_22787.field_1755 == this) this.method_41843();
        });
    }

    private void toggleJoin(AuctionState state) {
        // Ignores clicks while a request is out, so double clicks send only one join or leave.
        if (pending) return;
        if (AuctionManager.isJoined(state)) {
            pending = true;
            AuctionManager.leave(ok -> { pending = false; if (this.field_22787.field_1755 == this) this.method_41843(); });
            return;
        }
        // A blank joined id means no current session; switching is true only when joined to a
        // different session than this house's.
        boolean switching = !AuctionManager.joinedSessionId().isBlank()
                && !AuctionManager.joinedSessionId().equals(state.session().sessionId());
        // With the clock at 10,000 the first click sets the deadline to 15,000 and only shows the
        // prompt; a click at 12,000 then joins, while one at 16,000 prompts again.
        if (switching && VelneZaTime.monotonicMillis() > confirmSwitchUntil) {
            confirmSwitchUntil = VelneZaTime.monotonicMillis() + 5000L;
            status = LanguageUtil.isEnglish() ? "§eClick Join again to leave your current auction and switch." : "§eCliquez encore sur Rejoindre pour quitter l’enchère actuelle et basculer.";
            return;
        }
        pending = true;
        AuctionManager.join(state, ok -> { pending = false; if (this.field_22787.field_1755 == this) this.method_41843(); });
    }

    private void submitBid() {
        if (pending || bidField == null) return;
        long amount;
        // Spaces and underscores are stripped first, so "1 500" and "2_000" parse as 1500 and
        // 2000; text that still does not parse sets an error message and sends nothing.
        try { amount = Long.parseLong(bidField.method_1882().trim().replace(" ", "").replace("_", "")); }
        catch (NumberFormatException error) { status = LanguageUtil.isEnglish() ? "§cInvalid Pokédollar amount." : "§cMontant Pokédollar invalide."; return; }
        pending = true;
        // The field is cleared only on success, so a rejected amount stays typed for correction.
        AuctionManager.bid(amount, ok -> { pending = false; if (ok) bidField.method_1852(""); if (this.field_22787.field_1755 == this) this.method_41843(); });
    }

    /** Draws the vanilla blur when a world is loaded, then a dark overlay. */
    private void renderBackdropFirst(class_332 ctx, float delta) {
        // With a world loaded the world stays visible behind a blur; otherwise the parent
        // background is used.
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            this.method_57734(delta);
            this.method_52752(ctx);
        } else {
            // Calls the parent version directly, because this class's own override is empty.
            super.method_25420(ctx, 0, 0, delta);
        }
        ctx.method_51452();
        // Semi-transparent dark fill over the whole screen, under the panel.
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0x88000000);
        ctx.method_51452();
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        renderBackdropFirst(context, delta);
        boolean en = LanguageUtil.isEnglish();
        int w = Math.min(720, this.field_22789 - 20), h = Math.min(450, this.field_22790 - 16);
        int x = (this.field_22789 - w) / 2, y = (this.field_22790 - h) / 2;
        LeagueUI.panel(context, x, y, w, h, 36, 1);
        AuctionState state = AuctionManager.get(houseId);
        // Without cached state, only the loading or unavailable text is drawn, and the widgets are
        // drawn by the parent render call.
        if (state == null) {
            context.method_25300(this.field_22793, pending ? (en ? "Loading…" : "Chargement…") : (en ? "Auction unavailable" : "Enchère indisponible"), this.field_22789 / 2, this.field_22790 / 2, 0xFF94A3B8);
            super.method_25394(context, mouseX, mouseY, delta);
            return;
        }
        // Official and community houses get different accent colours for the divider under the
        // header.
        int accent = state.isOfficial() ? 0xFFFFB300 : 0xFFC084FC;
        LeagueUI.header(context, this.field_22793, x, y, w, state.displayName(en), state.isOfficial() ? (en ? "§6Official server event" : "§6Événement officiel serveur") : (en ? "§dCommunity event" : "§dÉvénement communautaire"), 1);
        context.method_25294(x + 14, y + 36, x + w - 14, y + 37, LeagueUI.applyAlpha(accent, .8f));
        int contentY = y + 44;
        // A disabled house shows only its notice, even when a session exists; a running or
        // finished session goes to renderCurrent.
        if (!state.enabled()) {
            context.method_25300(this.field_22793, en ? "This auction house is currently disabled." : "Cette maison d’enchères est actuellement désactivée.", this.field_22789 / 2, contentY + 70, 0xFFFF7777);
        } else if (state.session() == null) {
            renderEmpty(context, x, contentY, w, h - 44, en);
        } else if (state.session().scheduled()) {
            renderScheduled(context, state, x, contentY, w, h - 88, en, mouseX, mouseY);
        } else {
            renderCurrent(context, state, x, contentY, w, h - 88, en);
        }
        // Preview of the typed amount with its estimated LWC value, skipped silently while the
        // text is not a whole number.
        if (status.isBlank() && bidField != null && !bidField.method_1882().isBlank()) {
            try {
                long previewPokedollar = Long.parseLong(bidField.method_1882().trim().replace(" ", "").replace("_", ""));
                context.method_51433(this.field_22793, "§8" + AuctionManager.formatPrice(previewPokedollar, AuctionManager.estimateLwc(state, previewPokedollar), true), x + 140, y + h - 48, 0xFFFFFFFF, false);
            } catch (NumberFormatException ignored) {
            }
        }
        if (!status.isBlank()) context.method_51439(this.field_22793, class_2561.method_43470(status), x + 16, y + h - 48, 0xFFFFFFFF, false);
        // Busy marker drawn left of the Refresh button while any request is pending.
        if (pending) context.method_51433(this.field_22793, "§7…", x + w - 136, y + 14, 0xFFFFFFFF, false);
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderEmpty(class_332 context, int x, int y, int w, int h, boolean en) {
        // Centres the three text lines slightly above the middle of the given area.
        int centerY = y + h / 2 - 12;
        context.method_25300(this.field_22793, "§8◆", x + w / 2, centerY - 14, 0xFF64748B);
        context.method_25300(this.field_22793, en ? "No auction right now" : "Aucune enchère pour le moment", x + w / 2, centerY, 0xFFCBD5E1);
        context.method_25300(this.field_22793, en ? "§7Check back later or view upcoming scheduled sales." : "§7Revenez plus tard ou consultez les ventes programmées.", x + w / 2, centerY + 14, 0xFF64748B);
    }

    private void renderScheduled(class_332 context, AuctionState state, int x, int y, int w, int h, boolean en, int mouseX, int mouseY) {
        AuctionState.AuctionSession session = state.session();
        context.method_51433(this.field_22793, "§l" + session.title(en), x + 18, y, 0xFFFFFFFF, false);
        int lineY = y + 16;
        if (session.scheduledAtMs() != null) {
            context.method_51433(this.field_22793, "§b" + AuctionTimeUtil.localLabel(session.scheduledAtMs(), en), x + 18, lineY, 0xFFFFFFFF, false);
            context.method_51433(this.field_22793, "§7" + AuctionTimeUtil.utcLabel(session.scheduledAtMs()), x + 18, lineY + 12, 0xFFFFFFFF, false);
            context.method_51433(this.field_22793, "§e" + (en ? "Starts in " : "Début prévu dans ") + AuctionTimeUtil.countdown(session.scheduledAtMs(), VelneZaTime.serverNowMillis(), en), x + 18, lineY + 24, 0xFFFFFFFF, false);
            lineY += 42;
        }
        String desc = this.field_22793.method_27523(session.description(en), w - 36);
        if (!desc.isBlank()) context.method_51433(this.field_22793, desc, x + 18, lineY, 0xFFCBD5E1, false);
        lineY += 21;
        context.method_51433(this.field_22793, en ? "§6§lUPCOMING LOTS (MAX 5)" : "§6§lLOTS À VENIR (MAX 5)", x + 18, lineY, 0xFFFFFFFF, false);
        int cardY = lineY + 16;
        List<AuctionState.AuctionLot> lots = session.lots();
        // At most five cards share the row; w = 720 gives (720 − 36 − 24) / 5 = 132 pixels each,
        // never under 74.
        int count = Math.min(5, lots.size()), gap = 6, cardW = Math.max(74, (w - 36 - gap * 4) / 5);
        for (int i = 0; i < count; i++) {
            AuctionState.AuctionLot lot = lots.get(i); int cardX = x + 18 + i * (cardW + gap);
            // Card height is capped at 92 and shrinks to the space left in the area below the row.
            LeagueUI.card(context, cardX, cardY, cardW, Math.min(92, h - (cardY - y)), false, 1);
            if (!lot.assets().isEmpty()) AuctionAssetRenderer.render(context, lot.assets().getFirst(), cardX + cardW / 2 - 14, cardY + 8, 28);
            context.method_25300(this.field_22793, this.field_22793.method_27523(lot.title(en), cardW - 8), cardX + cardW / 2, cardY + 42, 0xFFFFFFFF);
            String amount = "§e" + AuctionManager.formatPrice(lot.startPricePokedollar(), lot.startPriceLwc(), true);
            context.method_25300(this.field_22793, amount, cardX + cardW / 2, cardY + 57, 0xFFFFFFFF);
            if (lot.assets().size() > 1) context.method_25300(this.field_22793, "+" + (lot.assets().size() - 1), cardX + cardW - 13, cardY + 10, 0xFFFFFFFF);
        }
        // Shown in place of cards when the session has no lots yet.
        if (lots.isEmpty()) context.method_51433(this.field_22793, en ? "§7Lots will be announced soon." : "§7Les lots seront annoncés prochainement.", x + 18, cardY + 12, 0xFFFFFFFF, false);
    }

    private void renderCurrent(class_332 context, AuctionState state, int x, int y, int w, int h, boolean en) {
        AuctionState.AuctionSession session = state.session(); AuctionState.AuctionLot lot = session.currentLot();
        // Without a current lot nothing in this section is drawn.
        if (lot == null) return;
        String phase = session.result() ? (en ? "§6§lRESULT" : "§6§lRÉSULTAT") : (en ? "§c§lLIVE AUCTION" : "§c§lENCHÈRE EN DIRECT");
        context.method_51433(this.field_22793, phase, x + 18, y, 0xFFFFFFFF, false);
        context.method_51433(this.field_22793, "§l" + lot.title(en), x + 18, y + 17, 0xFFFFFFFF, false);
        if (!lot.description(en).isBlank()) context.method_51433(this.field_22793, this.field_22793.method_27523(lot.description(en), w - 36), x + 18, y + 31, 0xFFCBD5E1, false);
        // The countdown appears only while live; finished sessions show the result instead.
        if (session.live() && lot.closesAtMs() != null) {
            String countdown = AuctionTimeUtil.countdown(lot.closesAtMs(), VelneZaTime.serverNowMillis(), en);
            context.method_51433(this.field_22793, "§e§l" + (en ? "TIME " : "TEMPS ") + countdown, x + w - 126, y + 2, 0xFFFFFFFF, false);
        }

        // Assets take about two-thirds of the width, at least 220; w = 720 with three assets gives
        // an area of 480 and tiles of min(116, (480 − 24 − 14) / 3) = 116.
        int assetY = y + 51, assetAreaW = Math.max(220, (w * 2) / 3), count = Math.max(1, lot.assets().size()), tileW = Math.min(116, (assetAreaW - 24 - (count - 1) * 7) / count);
        for (int i = 0; i < lot.assets().size(); i++) {
            AuctionState.AuctionAsset asset = lot.assets().get(i); int ax = x + 18 + i * (tileW + 7);
            LeagueUI.card(context, ax, assetY, tileW, 100, false, 1);
            AuctionAssetRenderer.render(context, asset, ax + tileW / 2 - 22, assetY + 8, 44);
            context.method_25300(this.field_22793, this.field_22793.method_27523(asset.name(en), tileW - 8), ax + tileW / 2, assetY + 59, 0xFFFFFFFF);
            context.method_25300(this.field_22793, "§7x" + asset.quantity(), ax + tileW / 2, assetY + 75, 0xFFFFFFFF);
        }

        // The right column takes what remains; w = 720 gives rightW = 720 − 480 − 20 = 220.
        int rightX = x + assetAreaW + 2, rightW = w - assetAreaW - 20;
        LeagueUI.card(context, rightX, assetY, rightW, Math.max(120, h - 58), false, 1);
        context.method_25300(this.field_22793, session.result() ? (en ? "TOP 3 BIDS" : "TOP 3 DES MISES") : (en ? "CURRENT BID" : "MISE ACTUELLE"), rightX + rightW / 2, assetY + 9, 0xFFFFFFFF);
        // With no bids the start price is shown instead of a ranking.
        if (lot.topBidders().isEmpty()) {
            context.method_25300(this.field_22793, en ? "No bid" : "Aucune mise", rightX + rightW / 2, assetY + 38, 0xFF94A3B8);
            context.method_25300(this.field_22793, "§e" + AuctionManager.formatPrice(lot.startPricePokedollar(), lot.startPriceLwc(), true), rightX + rightW / 2, assetY + 57, 0xFFFFFFFF);
        } else {
            // At most three bidders are listed, each row 28 pixels below the last.
            for (int i = 0; i < Math.min(3, lot.topBidders().size()); i++) {
                AuctionState.Bidder bidder = lot.topBidders().get(i); int by = assetY + 30 + i * 28;
                int color = i == 0 ? 0xFFFFD54F : (i == 1 ? 0xFFCBD5E1 : 0xFFCD7F32);
                // selectedRank is 1-based, so it is compared to i + 1; the check mark appears only
                // on result screens.
                boolean selected = session.result() && lot.selectedRank() != null && lot.selectedRank() == i + 1;
                context.method_51433(this.field_22793, (selected ? "§a✓ " : "") + "#" + (i + 1) + " " + this.field_22793.method_27523(bidder.playerName(), rightW - 58), rightX + 8, by, color, false);
                context.method_51433(this.field_22793, "§e" + AuctionManager.formatPrice(bidder.amountPokedollar(), bidder.amountLwc(), false), rightX + 8, by + 11, 0xFFFFFFFF, false);
            }
        }
        if (session.live()) {
            // Same rule as the quick-bid button but unrounded: highest bid plus increment, or the
            // start price when nobody has bid.
            double minimumPokedollar = lot.highestBid() == null ? lot.startPricePokedollar() : lot.highestBid().amountPokedollar() + lot.minIncrementPokedollar();
            context.method_25300(this.field_22793, (en ? "§bNext minimum: " : "§bProchaine mise : ") + AuctionManager.formatPrice(minimumPokedollar, AuctionManager.estimateLwc(state, minimumPokedollar), true), rightX + rightW / 2, assetY + Math.max(104, h - 80), 0xFFFFFFFF);
        }
        // Settlement text is matched case-insensitively; any state other than NO_BIDS or PAID
        // shows the reserved-and-waiting message.
        if (session.result()) context.method_25300(this.field_22793, "NO_BIDS".equalsIgnoreCase(lot.settlementState()) ? (en ? "No payment — no bids" : "Aucun paiement — aucune mise") : ("PAID".equalsIgnoreCase(lot.settlementState()) ? (en ? "Paid in LWC" : "Payé en LWC") : (en ? "LWC reserved — waiting for organizer" : "LWC réservés — attente organisateur")), rightX + rightW / 2, assetY + Math.max(104, h - 80), 0xFFFFCC80);
    }

    /**
     * The parent version is still reached through the super call in renderBackdropFirst when no
     * world is loaded.
     */
    @Override public void method_25420(class_332 context, int mouseX, int mouseY, float delta) { /* replaced by renderBackdropFirst */ }

    @Override public boolean method_25421() { return false; }
}
