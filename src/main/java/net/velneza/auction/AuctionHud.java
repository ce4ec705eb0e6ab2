/*
 * Draws a card in the top-right corner of the HUD for the auction that AuctionManager.hudState
 * picks. It shows the house, then the current lot or session, a bid or price line and a time line,
 * each depending on whether the session is live, showing a result or neither. register adds a
 * single instance to the HUD render event. Every frame rebuilds the text from the current state
 * and server time without caching anything.
 */
package net.velneza.auction;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.gui.CombatHudVisibility;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

public final class AuctionHud implements HudRenderCallback {
    /**
     * Read and set only inside the synchronized register, so repeated calls add just one listener.
     */
    private static boolean registered;
    private AuctionHud() {}

    public static synchronized void register() {
        if (registered) return;
        registered = true;
        HudRenderCallback.EVENT.register(new AuctionHud());
    }

    @Override
    public void onHudRender(class_332 context, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        // Draws nothing without a player, when the field_1842 option flag is set, or while a
        // battle is active.
        if (client.field_1724 == null || client.field_1690.field_1842 || CombatHudVisibility.isBattleActive(client)) return;
        AuctionState state = AuctionManager.hudState();
        if (state == null || state.session() == null || !state.enabled()) return;
        boolean english = LanguageUtil.isEnglish();
        AuctionState.AuctionSession session = state.session();
        // The card is 268×58, sits 8 px from the right edge and 7 px from the top, and holds text
        // rows at y+6, 18, 31 and 44.
        int w = 268, h = 58;
        int x = context.method_51421() - w - 8;
        int y = 7;
        int accent = state.isOfficial() ? 0xFFFFB300 : 0xFFC084FC;
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 7, 0xE6101727, accent, 1);
        String kind = state.isOfficial()
                ? (english ? "§6§lOFFICIAL AUCTION" : "§6§lENCHÈRE OFFICIELLE")
                : (english ? "§d§lCOMMUNITY AUCTION" : "§d§lENCHÈRE COMMUNAUTAIRE");
        String house = state.displayName(english);
        context.method_51439(client.field_1772,
                class_2561.method_43470(client.field_1772.method_27523(kind + " §8— §f" + house, w - 16)), x + 8, y + 6, 0xFFFFFFFF, false);

        String lineTwo;
        String lineThree;
        String lineFour = "";
        if (session.live()) {
            AuctionState.AuctionLot lot = session.currentLot();
            lineTwo = lot == null ? session.title(english) : lot.title(english);
            // With a leading bid, shows its bidder and amounts. Otherwise it shows the lot start
            // price with an LWC estimate from estimateLwc, or a dash when there is no lot.
            if (lot != null && lot.highestBid() != null) {
                AuctionState.Bidder leader = lot.highestBid();
                lineThree = leader.playerName() + " - " + AuctionManager.formatPrice(
                        leader.amountPokedollar(), leader.amountLwc(), false);
            } else {
                double minimumP = lot == null ? 0 : lot.startPricePokedollar();
                lineThree = (english ? "Minimum" : "Minimum") + " - " + (lot == null ? "—" : AuctionManager.formatPrice(
                        minimumP, AuctionManager.estimateLwc(state, minimumP), true));
            }
            // Counts down from the lot's closing time against server time and falls back to a
            // plain "Live" label.
            lineFour = lot == null || lot.closesAtMs() == null ? (english ? "Live" : "En direct") :
                    (english ? "Ends in " : "Fin dans ") + AuctionTimeUtil.countdown(
                            lot.closesAtMs(), VelneZaTime.serverNowMillis(), english);
        } else if (session.result()) {
            AuctionState.AuctionLot lot = session.currentLot();
            lineTwo = lot == null ? session.title(english) : lot.title(english);
            // A blank winner name counts as no winner. Missing winning amounts are shown as 0.
            if (lot != null && lot.winnerName() != null && !lot.winnerName().isBlank()) {
                lineThree = lot.winnerName() + " - " + AuctionManager.formatPrice(
                        lot.winningBidPokedollar() == null ? 0 : lot.winningBidPokedollar(),
                        lot.winningBidLwc() == null ? 0 : lot.winningBidLwc(), false);
            } else lineThree = english ? "No winner - no bid" : "Aucun vainqueur - aucune mise";
            // Only a settlement state of "PAID" (any case) reads as paid. Any other value,
            // including no lot, reads as reserved.
            lineFour = "PAID".equalsIgnoreCase(lot == null ? "" : lot.settlementState())
                    ? (english ? "Paid in LWC" : "Payé en LWC")
                    : (english ? "LWC reserved" : "LWC réservés");
        } else {
            lineTwo = session.title(english);
            if (session.scheduledAtMs() != null) {
                lineThree = (english ? "Starts in " : "Prévue dans ") + AuctionTimeUtil.countdown(
                        session.scheduledAtMs(), VelneZaTime.serverNowMillis(), english);
                lineFour = "§7" + AuctionTimeUtil.localLabel(session.scheduledAtMs(), english);
            } else lineThree = english ? "Scheduled" : "Programmée";
        }

        // Each line is trimmed to w-16 = 252 px before its colour prefix is added, so the prefix
        // does not take up width.
        context.method_51433(client.field_1772, client.field_1772.method_27523(lineTwo, w - 16), x + 8, y + 18, 0xFFE2E8F0, false);
        context.method_51439(client.field_1772,
                class_2561.method_43470("§e" + client.field_1772.method_27523(lineThree, w - 16)), x + 8, y + 31, 0xFFFFFFFF, false);
        // Skipped when blank, for example a non-live session without a scheduled time.
        if (!lineFour.isBlank())
            context.method_51439(client.field_1772,
                    class_2561.method_43470("§b" + client.field_1772.method_27523(lineFour, w - 16)), x + 8, y + 44, 0xFFFFFFFF, false);
    }
}
