/*
 * Draws a scrollable wallet app inside a caller-given rectangle, and handles its clicks in the
 * same pass. The app has six views: balances, market chart, launch and staking, ledger history,
 * withdrawal and deposit. Each frame, render picks a compact or wide layout, refreshes investment
 * data when it is stale, clips drawing to the content area and calls the renderer for the current
 * mode. It then draws the scrollbar, the bottom tab bar and an optional guide overlay. A widget
 * acts when the mouse is over it and the frame's clicked flag is set: it changes the mode, the
 * pending amounts or the overlay, or starts a backend request. Backend callbacks post their state
 * changes through the game client's execute queue. In-flight flags and time throttles keep the
 * same request from being sent again while one is running.
 */
package net.velneza.client.phone.apps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.pokecrypto.BankChatScraper;
import net.velneza.client.pokecrypto.BankTransactionConfirmScreen;
import net.velneza.items.ItemBackendClient;
import net.velneza.items.ItemManager;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * Holds per-instance view state in plain, unsynchronized fields. Backend callbacks change these
 * fields only inside tasks posted through the client's execute queue, so they run on the same
 * thread as the render pass as long as render is called from that thread.
 */
public class PokeCryptoApp {

    /**
     * DETAILS renders the deposit form (P$ to LWC) and TRANSFER renders the withdrawal form (LWC
     * to P$). The tab bar lists only HOME, MARKET, INVEST and HISTORY.
     */
    public enum CryptoMode { HOME, MARKET, INVEST, HISTORY, TRANSFER, DETAILS }
    /**
     * Minimum gap between two unforced investment refreshes. It is compared against the monotonic
     * clock, so changes to the wall clock do not affect the throttle.
     */
    private static final long INVESTMENT_REFRESH_MS = 15_000L;
    private CryptoMode mode = CryptoMode.HOME;

    /**
     * scrollOffset is kept within [0, maxScroll]. maxScroll is recomputed every frame from the
     * content height of the current mode minus the visible app height.
     */
    private float scrollOffset = 0f;
    private float maxScroll = 0f;

    /**
     * Single P$ amount shared by the withdrawal, deposit and launch-commit views. The HOME action
     * buttons reset it to 10000 for deposit and 15000 for withdrawal, and each view's adjust
     * buttons enforce their own minimum.
     */
    private double pendingAmount = 10000;
    private List<JsonObject> availableBankers = new ArrayList<>();
    /**
     * Monotonic millisecond timestamp of the last banker request. updateBankers skips a new
     * request until more than 5000 ms have passed since this value.
     */
    private long lastBankerFetch = 0;
    private boolean bankerFetchInFlight = false;
    private String bankerFetchError = "";

    /**
     * Replaced as a whole by each launch response. Only its "phase" string and its "round" object
     * are read, and a missing round hides the launch card.
     */
    private JsonObject activeLaunch = new JsonObject();
    private final List<JsonObject> stakingPositions = new ArrayList<>();
    private long lastInvestmentFetch = 0;
    private boolean investmentFetchInFlight = false;
    /**
     * Number of outstanding replies from the two parallel investment requests.
     * investmentFetchInFlight is cleared only when this reaches zero, whether each reply succeeded
     * or failed.
     */
    private int investmentResponsesPending = 0;
    /**
     * Stake draft shown on the INVEST view. The amount never drops below 1 LWC through the step
     * buttons, and the duration is only ever set to 7, 30 or 90 days by the duration chips.
     */
    private double pendingStakeLwc = 10.0;
    private int pendingStakeDays = 30;
    /**
     * While non-null, the overlay is drawn above everything else and the content and tab bar
     * receive no clicks.
     */
    private InfoPanel infoPanel = null;
    /**
     * Period shown by the filter chips. requestMarketPeriod sets it before the response arrives,
     * and the error callback sets it back to the period ItemManager reports.
     */
    private String requestedMarketPeriod = "24h";
    private boolean marketFetchInFlight = false;
    private String marketFetchError = "";
    /**
     * Server-clock time in milliseconds of the last successful market refresh. Zero means no
     * refresh has succeeded yet, and the header then shows a live label instead of a time.
     */
    private long marketLoadedAtMs = 0L;
    /** Disposition compacte lorsque le panneau fait moins de 260 pixels de large. */
    private boolean compactLayout = false;

    private enum InfoPanel { FAIR_LAUNCH, STAKING }

    /**
     * Clamps against the maxScroll of the last rendered frame, so an offset set before the first
     * render can only be 0.
     */
    public void setScrollOffset(float offset) { this.scrollOffset = Math.max(0, Math.min(maxScroll, offset)); }
    public float getScrollOffset() { return this.scrollOffset; }

    /**
     * Clips with the context's own scissor calls. renderPhone instead uses the phone screen's
     * local scissor helpers; the two entry points differ in nothing else.
     */
    public void render(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        render(ctx, textRenderer, x, y, w, h, mx, my, clicked, false);
    }

    public void renderPhone(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        render(ctx, textRenderer, x, y, w, h, mx, my, clicked, true);
    }

    private void render(class_332 ctx, class_327 textRenderer, int x, int y, int w, int h, double mx, double my, boolean clicked, boolean confineToPhonePanel) {
        // Layout is chosen again on every frame from the width passed in. For example, a width of
        // 240 gives the compact layout and 300 gives the wide one.
        this.compactLayout = w < 260;
        // Called before contentHeight so that the INVEST height can use the latest staking list
        // and launch state.
        updateInvestments();
        ctx.method_25294(x, y, x + w, y + h, 0xFF0D0D0E);

        // The bottom 52 pixels are kept for the tab bar, and the app area starts 6 pixels below
        // the top. With h = 358, appH = 358 - 52 - 6 = 300, and Math.max keeps it at least 1.
        final int navH = 52;
        final int appY = y + 6;
        final int appH = Math.max(1, h - navH - 6);
        // Content is never treated as shorter than the viewport. Short content therefore gives
        // maxScroll = 0 and no scrollbar, and the offset is clamped again because the mode or
        // content may have shrunk since the last frame.
        int contentH = Math.max(appH, contentHeight());
        maxScroll = Math.max(0, contentH - appH);
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));

        // Views draw at a y shifted up by the scroll offset, while the mouse y is passed through
        // unchanged. Widget hit tests are therefore done in the same shifted screen coordinates
        // the widgets are drawn at.
        int shiftedY = appY - Math.round(scrollOffset);
        double contentMouseY = my;
        // Records whether the overlay was open when the frame started. If it was, content clicks
        // are suppressed, so a click cannot pass through the overlay to a button beneath it.
        boolean overlayWasOpen = infoPanel != null;
        boolean contentClicked = clicked && !overlayWasOpen;

        // Clipping has to begin before the mode renderer runs, because content scrolled above appY
        // or below the tab bar line would otherwise be drawn outside the app area.
        if (confineToPhonePanel) ModernLeaguePhoneScreen.enableLocalScissor(ctx, x, appY, w, appH);
        else ctx.method_44379(x, appY, x + w, appY + appH);
        // The finally block ends the clip region even if a mode renderer throws, so later drawing
        // is not left clipped.
        try {
            switch (mode) {
                case HOME     -> renderHome(ctx, textRenderer, x, shiftedY, w, contentH, mx, contentMouseY, contentClicked);
                case MARKET   -> renderMarket(ctx, textRenderer, x, shiftedY, w, contentH, mx, contentMouseY, contentClicked);
                case INVEST   -> renderInvest(ctx, textRenderer, x, shiftedY, w, contentH, mx, contentMouseY, contentClicked);
                case HISTORY  -> renderHistory(ctx, textRenderer, x, shiftedY, w, contentH, mx, contentMouseY, contentClicked);
                case TRANSFER -> renderTransfer(ctx, textRenderer, x, shiftedY, w, contentH, mx, contentMouseY, contentClicked);
                case DETAILS -> renderDetails(ctx, textRenderer, x, shiftedY, w, contentH, mx, contentMouseY, contentClicked);
            }
        } finally {
            if (confineToPhonePanel) ModernLeaguePhoneScreen.disableScissorSafe(ctx);
            else ctx.method_44380();
        }

        // The scrollbar thumb is proportional to the visible share of the content, with a minimum
        // of 18 pixels. With appH = 300 and contentH = 460, thumbH = round(90000 / 460) = 196. The
        // thumb then travels over 104 pixels as scrollOffset goes from 0 to maxScroll = 160.
        if (maxScroll > 0) {
            int trackX = x + w - 4; int thumbH = Math.max(18, Math.round(appH * appH / (float) contentH));
            int thumbY = appY + Math.round((appH - thumbH) * scrollOffset / maxScroll);
            ctx.method_25294(trackX, appY, trackX + 3, appY + appH, 0xFF202938);
            ctx.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbH, 0xFF3A7BD5);
        }

        // Drawn after clipping ends so the tab bar stays fixed while the content scrolls. It gets
        // contentClicked, so its tabs cannot be pressed while the overlay is open.
        renderNavBar(ctx, textRenderer, x, y + h - navH, w, navH, mx, my, contentClicked);
        if (infoPanel != null) {
            // The overlay gets the click only when it was already open. If an info button opened
            // it during this frame, the clicked flag is consumed by the content, so the overlay's
            // outside-click test does not close it right away.
            renderInfoOverlay(ctx, textRenderer, x, y, w, h, mx, my, clicked && (overlayWasOpen || !contentClicked));
        }
    }

    /**
     * Wallet view. It shows a portfolio card, three action buttons and three asset rows, all read
     * from the shared ItemManager snapshot.
     */
    private void renderHome(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        ItemManager im = ItemManager.get();
        double lwcBal = im.getCryptoBalance();
        double lwrcBal = im.getRewardCryptoBalance();
        double pdBal = im.getPokdollarBalance();
        double price = im.getCurrentPrice();
        String address = im.getWalletAddress();

        int cardX = x + 10;
        int cardW = w - 20;
        int cardH = 82;

        ModernRenderer.drawVerticalGradient(ctx, cardX, y + 14, cardW, cardH, 0xFF1E293B, 0xFF0F172A);
        ModernRenderer.drawRoundedRectWithBorder(ctx, cardX, y + 14, cardW, cardH, 10, 0, 0x20FFFFFF, 1);

        boolean isEn = isEnglish();
        ctx.method_51433(tr, isEn ? "TOTAL PORTFOLIO" : "PORTFOLIO TOTAL", cardX + 12, y + 24, 0xFF94A3B8, false);
        // Both token balances are valued at the current LWC price. For example, 50,000 P$ plus (10
        // + 2) tokens at 1,000 P$ gives 62,000.00$.
        double totalValue = pdBal + ((lwcBal + lwrcBal) * price);
        String balanceText = formatPokedollar(totalValue);
        ctx.method_51433(tr, balanceText, cardX + 12, y + 38, 0xFFFFFFFF, true);
        
        // Shows at most the first 8 characters of the wallet address followed by an ellipsis. The
        // line is then trimmed to the card width.
        String addrDisplay = (isEn ? "Wallet: " : "Wallet : ") + address.substring(0, Math.min(8, address.length())) + "…";
        ctx.method_51433(tr, tr.method_27523(addrDisplay, cardW - 24), cardX + 12, y + 56, 0xFF64748B, false);
        // The P$ balance is labelled verified only when ItemManager reports a positive observation
        // time for it.
        String verified = im.getPokdollarObservedAt() > 0
                ? (isEn ? "PokéDollar: verified" : "PokéDollar : vérifiés en banque")
                : (isEn ? "PokéDollar: unverified" : "PokéDollar : non vérifiés");
        ctx.method_51433(tr, tr.method_27523(verified, cardW - 24), cardX + 12, y + 69, 0xFF64748B, false);
        boolean compact = compactLayout;

        // 3 boutons d'action
        int actionY = y + 104;
        renderActionButtons(ctx, tr, x, actionY, w, mx, my, clicked, compact);

        // In compact layout the three action buttons are stacked at 40 pixels each, so the asset
        // list starts 236 pixels down instead of 168.
        int assetsY = compact ? y + 236 : y + 168;
        ctx.method_51433(tr, isEnglish() ? "Your Assets" : "Vos Actifs", x + 12, assetsY, 0xFFFFFFFF, true);
        renderAssetRow(ctx, tr, cardX, assetsY + 16, cardW, "LWC", isEn ? "Withdrawable LWC" : "LWC retirable", lwcBal, price, 0xFF3A7BD5, compact);
        renderAssetRow(ctx, tr, cardX, assetsY + (compact ? 66 : 64), cardW, "LWRC", isEn ? "Reward credit" : "Crédit récompense", lwrcBal, price, 0xFF22C7D8, compact);
        // The P$ row passes a price of 1.0, so its value column repeats the balance.
        renderAssetRow(ctx, tr, cardX, assetsY + (compact ? 116 : 112), cardW, "$", isEn ? "Bank balance" : "Solde vérifié", pdBal, 1.0, 0xFF10B981, compact);
    }

    /**
     * Market view. It shows a header with the refresh status, a price card with four supply
     * metrics, period chips, the price chart, and a summary of open, high, low and volume for the
     * loaded history.
     */
    private void renderMarket(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        ItemManager im = ItemManager.get();
        boolean isEn = isEnglish();
        List<double[]> history = im.getPriceHistory();
        // Stats come from the cached price history, with the live price used as the close. Change,
        // percent and colours therefore follow the current price rather than the last candle.
        MarketStats stats = MarketStats.from(history, im.getCurrentPrice());
        int cardX = x + 10;
        int cardW = w - 20;

        String marketTitle = "LWC Market";
        ctx.method_51433(tr, marketTitle, cardX + 2, y + 14, 0xFFFFFFFF, true);
        // The status label is chosen in this order: updating while a fetch is running, then
        // unavailable after an error, then the time of the last successful load, and otherwise a
        // live label.
        String refresh = marketFetchInFlight ? (isEn ? "Updating…" : "Actualisation…")
                : marketFetchError.isBlank()
                ? (marketLoadedAtMs > 0 ? (isEn ? "Updated " : "Actualisé ") + marketClockLabel(marketLoadedAtMs)
                : (isEn ? "Live" : "En direct"))
                : (isEn ? "Unavailable" : "Indisponible");
        // The status is right-aligned next to the title and left out completely when fewer than 20
        // pixels remain for it.
        int refreshWidth = Math.max(0, cardW - tr.method_1727(marketTitle) - 10);
        if (refreshWidth >= 20) {
            refresh = tr.method_27523(refresh, refreshWidth);
            ctx.method_51433(tr, refresh, cardX + cardW - tr.method_1727(refresh), y + 14,
                    marketFetchError.isBlank() ? 0xFF64748B : 0xFFEF4444, false);
        }

        ModernRenderer.drawGlassRect(ctx, cardX, y + 30, cardW, 102, 10, 0x18FFFFFF);
        ctx.method_51433(tr, isEn ? "CURRENT PRICE" : "PRIX ACTUEL", cardX + 10, y + 40, 0xFF94A3B8, false);
        ctx.method_51433(tr, formatPokedollar(im.getCurrentPrice()), cardX + 10, y + 54, 0xFFFFFFFF, true);

        // Green for a change of zero or more and red for a fall. The same sign rule picks the
        // badge background and the chart line colour.
        int changeColor = stats.change >= 0 ? 0xFF10B981 : 0xFFEF4444;
        String change = (stats.changePercent >= 0 ? "+" : "")
                + String.format(java.util.Locale.US, "%.2f%%", stats.changePercent);
        int changeW = tr.method_1727(change) + 12;
        int changeX = cardX + cardW - changeW - 8;
        ModernRenderer.drawGlassRect(ctx, changeX, y + 44, changeW, 20, 5,
                stats.change >= 0 ? 0x3010B981 : 0x30EF4444);
        ctx.method_25300(tr, change, changeX + changeW / 2, y + 50, changeColor);

        // Splits the card into two columns. For a cardW of 280, halfW = 130, col1 = cardX + 10 and
        // col2 = cardX + 146.
        int halfW = (cardW - 20) / 2;
        int col1 = cardX + 10;
        int col2 = cardX + 10 + halfW + 6;
        drawMarketMetric(ctx, tr, col1, y + 74, isEn ? "24h Vol." : "Vol. 24h",
                formatPokedollarWhole(im.getVolume24h()), halfW);
        drawMarketMetric(ctx, tr, col2, y + 74, isEn ? "Circulating" : "En circulation",
                formatLwc(im.getCirculating(), 0), halfW);
        drawMarketMetric(ctx, tr, col1, y + 96, isEn ? "Reserve" : "Réserve",
                formatPokedollarWhole(im.getBackingPokedollar()), halfW);
        drawMarketMetric(ctx, tr, col2, y + 96, isEn ? "Max Supply" : "Supply max",
                formatLwc(im.getTotalSupply(), 0), halfW);

        renderPeriodFilter(ctx, tr, cardX, y + 138, cardW, requestedMarketPeriod, mx, my, clicked);
        int chartY = y + 170;
        int chartH = 180;
        renderMarketChart(ctx, tr, cardX, chartY, cardW, chartH, history, stats, mx, my);

        ModernRenderer.drawGlassRect(ctx, cardX, y + 358, cardW, 80, 8, 0x12FFFFFF);
        drawMarketMetric(ctx, tr, col1, y + 368, isEn ? "Open" : "Ouverture", formatPokedollar(stats.open), halfW);
        drawMarketMetric(ctx, tr, col2, y + 368, isEn ? "High" : "Plus haut", formatPokedollar(stats.high), halfW);
        drawMarketMetric(ctx, tr, col1, y + 392, isEn ? "Low" : "Plus bas", formatPokedollar(stats.low), halfW);
        drawMarketMetric(ctx, tr, col2, y + 392, isEn ? "Volume" : "Volume",
                formatPokedollarWhole(stats.volume), halfW);
        // Shows the reward pool and the sales treasury as whole LWC amounts, separated by a slash.
        String pools = (isEn ? "Pools: " : "Pools : ") + formatLwc(im.getRewardPool(), 0)
                + " / " + formatLwc(im.getSalesTreasury(), 0);
        ctx.method_51433(tr, tr.method_27523(pools, cardW - 16), col1, y + 418, 0xFF64748B, false);
    }

    /**
     * Investment view. It shows an optional launch card with a commit button, a stake form, and
     * one row per staking position with a claim button when the position can be claimed.
     */
    private void renderInvest(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        // Called again here even though render already called it. It returns at once while a
        // request is in flight or the 15-second window has not elapsed.
        updateInvestments();
        boolean en = isEnglish();
        int cardX = x + 10;
        int cardW = w - 20;

        String launchPhase = string(activeLaunch, "phase").toUpperCase(Locale.ROOT);
        boolean hasLaunchRound = activeLaunch.has("round") && activeLaunch.get("round").isJsonObject();
        // The card appears only when a round object is present and the phase, uppercased, is
        // SCHEDULED or OPEN. Commits are accepted only when the phase is OPEN.
        boolean launchVisible = launchCardVisible(hasLaunchRound, launchPhase);
        final boolean launchOpen = launchVisible && "OPEN".equals(launchPhase);
        ctx.method_51433(tr, launchVisible ? (en ? "FAIR LAUNCH & STAKING" : "LANCEMENT & STAKING") : "STAKING", cardX + 2, y + 14, 0xFFFFFFFF, true);
        int launchH = launchVisible ? 116 : 0;
        if (launchVisible) {
            ModernRenderer.drawGlassRect(ctx, cardX, y + 30, cardW, launchH, 8, 0x1510B981);
            JsonObject round = activeLaunch.getAsJsonObject("round");
            String phaseLabel = switch (launchPhase) {
                case "OPEN" -> en ? "Genesis launch open" : "Lancement Genesis ouvert";
                case "SCHEDULED" -> en ? "Genesis launch scheduled" : "Lancement Genesis programmé";
                default -> en ? "Genesis launch" : "Lancement Genesis";
            };
            ctx.method_51433(tr, phaseLabel, cardX + 10, y + 38, 0xFF10B981, true);
            String poolCap = "Pool " + formatLwc(number(round, "supply_lwc"), 0)
                    + (en ? " • max 10M P$ / player" : " • max 10M P$ / joueur");
            ctx.method_51433(tr, tr.method_27523(poolCap, cardW - 36), cardX + 10, y + 52,
                    0xFF94A3B8, false);
            // A scheduled round counts down to starts_at and an open round to closes_at, both in
            // epoch seconds compared with server time. Math.max stops at zero once the target has
            // passed.
            double targetEpoch = "SCHEDULED".equals(launchPhase)
                    ? number(round, "starts_at") : number(round, "closes_at");
            long remaining = Math.max(0, Math.round(targetEpoch - net.velneza.util.VelneZaTime.serverNowMillis() / 1_000D));
            // Hours are not wrapped at 24. For example, 3725 seconds gives "01h 02m 05s" and 90000
            // seconds gives "25h 00m 00s".
            String timer = String.format(java.util.Locale.ROOT, "%02dh %02dm %02ds",
                    remaining / 3600, remaining % 3600 / 60, remaining % 60);
            String committed = formatPokedollarWhole(number(round, "committed_p$"))
                    + (en ? " net committed" : " nets engagés")
                    + (launchOpen || "SCHEDULED".equals(launchPhase) ? " • " + timer : "");
            ctx.method_51433(tr, tr.method_27523(committed, cardW - 36), cardX + 10, y + 64,
                    0xFF94A3B8, false);
            if (launchOpen) {
                // Commit amounts share pendingAmount with the bank forms, with a floor of 5000 P$.
                renderAdjustButtons(ctx, tr, cardX + cardW / 2, y + 78, cardW - 20,
                        mx, my, clicked, 5000);
                boolean hover = inside(mx, my, cardX + 8, y + 123, cardW - 16, 20);
                ModernRenderer.drawGlassRect(ctx, cardX + 8, y + 123, cardW - 16, 20, 5,
                        hover ? 0x6010B981 : 0x3510B981);
                ctx.method_25300(tr, (en ? "Commit " : "Engager ") + formatPokedollarWhole(pendingAmount),
                        cardX + cardW / 2, y + 129, 0xFFFFFFFF);
                // Reads round_id directly from the round object. commitLaunch then checks the
                // player's bank balance before committing.
                if (hover && clicked) commitLaunch(round.get("round_id").getAsString());
            } else {
                ctx.method_25300(tr, en
                        ? "No new commitment accepted" : "Aucun nouvel engagement accepté",
                        cardX + cardW / 2, y + 94, 0xFF94A3B8);
            }
            renderInfoButton(ctx, tr, cardX + cardW - 24, y + 36, mx, my, clicked, InfoPanel.FAIR_LAUNCH);
        }

        // The stake card moves down by the launch card height plus a 10-pixel gap only when the
        // launch card is shown. This matches the 126 pixels added in investmentContentHeight.
        int stakeY = y + 30 + (launchVisible ? launchH + 10 : 0);
        int stakeCardH = compactLayout ? 116 : 94;
        ModernRenderer.drawGlassRect(ctx, cardX, stakeY, cardW, stakeCardH, 8, 0x153A7BD5);
        ctx.method_51433(tr, en ? "STAKE LWC" : "STAKER DES LWC", cardX + 10, stakeY + 8, 0xFF3A7BD5, true);
        double marketPrice = ItemManager.get().getCurrentPrice();
        String stakeCapital = formatLwc(pendingStakeLwc, 0) + " (≈ "
                + formatPokedollarWhole(pendingStakeLwc * marketPrice) + ") • " + pendingStakeDays + (en ? "d" : "j");
        ctx.method_51433(tr, tr.method_27523(stakeCapital, cardW - 38), cardX + 10, stakeY + 22,
                0xFF94A3B8, false);
        // Preview of 8 % a year, pro-rated by days. For example, 10 LWC for 30 days gives 10 ×
        // 0.08 × 30 / 365 ≈ 0.0658, displayed as 0.07 LWRC.
        double pendingReward = pendingStakeLwc * 0.08 * pendingStakeDays / 365.0;
        String stakeYield = (en ? "Yield: " : "Rendement : ") + formatToken(pendingReward, "LWRC", 2);
        ctx.method_51433(tr, tr.method_27523(stakeYield, cardW - 38), cardX + 10, stakeY + 34,
                0xFF64748B, false);
        if (compactLayout) {
            // Disposition compacte : les montants au-dessus, les durées et le bouton Staker en dessous.
            renderStakeAmountButtons(ctx, tr, cardX + 10, stakeY + 50, cardW - 20, mx, my, clicked);
            String[] durations = { "7d", "30d", "90d" };
            int dW = 26;
            for (int i = 0; i < 3; i++) {
                int dx = cardX + 10 + i * (dW + 4);
                // A chip is highlighted when pendingStakeDays matches its value, so a duration
                // other than 7, 30 or 90 would leave no chip highlighted.
                boolean active = (i == 0 && pendingStakeDays == 7) || (i == 1 && pendingStakeDays == 30) || (i == 2 && pendingStakeDays == 90);
                boolean dh = inside(mx, my, dx, stakeY + 76, dW, 20);
                ModernRenderer.drawGlassRect(ctx, dx, stakeY + 76, dW, 20, 4, active ? 0x603A7BD5 : (dh ? 0x403A7BD5 : 0x203A7BD5));
                ctx.method_25300(tr, durations[i], dx + dW / 2, stakeY + 82, active ? 0xFF38BDF8 : 0xFFFFFFFF);
                if (dh && clicked) pendingStakeDays = i == 0 ? 7 : (i == 1 ? 30 : 90);
            }

            int lockW = 54;
            int lockX = cardX + cardW - lockW - 8;
            boolean lockHover = inside(mx, my, lockX, stakeY + 74, lockW, 24);
            ModernRenderer.drawGlassRect(ctx, lockX, stakeY + 74, lockW, 24, 5,
                    lockHover ? 0x603A7BD5 : 0x303A7BD5);
            ctx.method_25300(tr, en ? "Stake" : "Staker", lockX + lockW / 2, stakeY + 82, 0xFFFFFFFF);
            // lockStake checks the local withdrawable balance before sending the lock request.
            if (lockHover && clicked) lockStake();
        } else {
            renderStakeAmountButtons(ctx, tr, cardX + 10, stakeY + 48, cardW - 20, mx, my, clicked);
            String[] durations = { "7d", "30d", "90d" };
            int dW = 34;
            for (int i = 0; i < durations.length; i++) {
                int bx = cardX + 10 + i * (dW + 4);
                boolean active = pendingStakeDays == (i == 0 ? 7 : i == 1 ? 30 : 90);
                boolean hover = inside(mx, my, bx, stakeY + 70, dW, 20);
                ModernRenderer.drawGlassRect(ctx, bx, stakeY + 70, dW, 20, 4,
                        active ? 0x603A7BD5 : hover ? 0x403A7BD5 : 0x203A7BD5);
                ctx.method_25300(tr, durations[i], bx + dW / 2, stakeY + 76,
                        active ? 0xFF38BDF8 : 0xFFFFFFFF);
                if (hover && clicked) pendingStakeDays = i == 0 ? 7 : i == 1 ? 30 : 90;
            }
            boolean lockHover = inside(mx, my, cardX + cardW - 64, stakeY + 68, 54, 24);
            ModernRenderer.drawGlassRect(ctx, cardX + cardW - 64, stakeY + 68, 54, 24, 5,
                    lockHover ? 0x603A7BD5 : 0x303A7BD5);
            ctx.method_25300(tr, en ? "Stake" : "Staker", cardX + cardW - 37, stakeY + 76,
                    0xFFFFFFFF);
            if (lockHover && clicked) lockStake();
        }
        renderInfoButton(ctx, tr, cardX + cardW - 24, stakeY + 8, mx, my, clicked, InfoPanel.STAKING);

        int posHeaderY = stakeY + stakeCardH + 12;
        ctx.method_51433(tr, en ? "YOUR POSITIONS" : "VOS POSITIONS", cardX + 2, posHeaderY, 0xFFFFFFFF, true);
        int py = posHeaderY + 16;
        for (int i = 0; i < stakingPositions.size(); i++) {
            JsonObject position = stakingPositions.get(i);
            ModernRenderer.drawGlassRect(ctx, cardX, py, cardW, 46, 6, 0x10FFFFFF);
            String state = string(position, "state");
            String localizedState = localizedStakeState(state);
            double principal = number(position, "principal_lwc");
            ctx.method_51433(tr, formatLwc(principal, 0) + " • " + localizedState, cardX + 8, py + 6,
                    0xFF94A3B8, false);
            // A positive reward_lwc marks a position paid in LWC, and that amount is shown.
            // Otherwise a claimed position shows its paid reward_lwrc, and any other state shows
            // estimated_reward_lwrc.
            boolean legacyLwc = number(position, "reward_lwc") > 0;
            double reward = legacyLwc ? number(position, "reward_lwc")
                    : "CLAIMED".equals(state) ? number(position, "reward_lwrc")
                    : number(position, "estimated_reward_lwrc");
            String rewardText = ("CLAIMED".equals(state) ? (en ? "Yield: " : "Rendement : ") : (en ? "Est: " : "Est : "))
                    + formatToken(reward, legacyLwc ? "LWC" : "LWRC", 2)
                    + " • " + (int) number(position, "duration_days") + (en ? "d" : "j")
                    + " • " + formatStakeDate(number(position, "unlocks_at"));
            // A server-sent claimable flag takes priority. Without it, a LOCKED position counts as
            // claimable once unlocks_at, in epoch seconds, is at or before the current server
            // time.
            boolean claimable = position.has("claimable")
                    ? position.get("claimable").getAsBoolean()
                    : "LOCKED".equals(state)
                    && number(position, "unlocks_at") <= net.velneza.util.VelneZaTime.serverNowMillis() / 1000;
            // Keeps 68 pixels free for the claim button when it is shown, and 16 pixels otherwise.
            int textMaxW = cardW - (claimable ? 68 : 16);
            ctx.method_51433(tr, tr.method_27523(rewardText, textMaxW), cardX + 8, py + 22,
                    0xFF64748B, false);
            if (claimable) {
                int clW = 50; int clX = cardX + cardW - clW - 6;
                boolean claimHover = inside(mx, my, clX, py + 10, clW, 24);
                ModernRenderer.drawGlassRect(ctx, clX, py + 10, clW, 24, 4, claimHover ? 0x6010B981 : 0x3010B981);
                ctx.method_25300(tr, en ? "Claim" : "Réclamer", clX + clW / 2, py + 18, 0xFFFFFFFF);
                if (claimHover && clicked) claimStake(string(position, "position_id"));
            }
            // Each position row advances 52 pixels, the same per-position height that
            // investmentContentHeight adds.
            py += 52;
        }
    }

    /**
     * Small circular button that opens the given guide panel. The overlay itself is drawn later in
     * the frame, from render.
     */
    private void renderInfoButton(class_332 ctx, class_327 tr, int x, int y, double mx, double my, boolean clicked, InfoPanel panel) {
        boolean hover = inside(mx, my, x, y, 16, 16);
        ModernRenderer.drawGlassRect(ctx, x, y, 16, 16, 8, hover ? 0x603A7BD5 : 0x303A7BD5);
        ctx.method_25300(tr, "i", x + 8, y + 4, 0xFFFFFFFF);
        if (hover && clicked) infoPanel = panel;
    }

    /**
     * Dims the whole app and draws a centred guide card. A click on the close mark or anywhere
     * outside the card clears infoPanel.
     */
    private void renderInfoOverlay(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        ctx.method_25294(x, y, x + w, y + h, 0xC8000000);
        // The card size is clamped between fixed limits. With w = 240 and h = 300, pw = 224 and ph
        // = min(270, 276) = 270, so it is centred with 8 and 15 pixel margins.
        int pw = Math.max(160, Math.min(380, w - 16));
        int ph = Math.max(160, Math.min(270, h - 24));
        int px = x + (w - pw) / 2;
        int py = y + (h - ph) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, px, py, pw, ph, 10, 0xFF101827,
                infoPanel == InfoPanel.STAKING ? 0xFF3A7BD5 : 0xFF10B981, 1);
        boolean en = isEnglish();
        String title = infoPanel == InfoPanel.STAKING ? (en ? "STAKING GUIDE" : "GUIDE DU STAKING")
                : (en ? "FAIR LAUNCH GUIDE" : "LANCEMENT ÉQUITABLE");
        ctx.method_25303(tr, tr.method_27523(title, pw - 36), px + 12, py + 12, 0xFFFFFFFF);
        boolean closeHover = inside(mx, my, px + pw - 24, py + 8, 18, 18);
        ctx.method_25300(tr, "×", px + pw - 15, py + 12, closeHover ? 0xFFFF6B6B : 0xFF94A3B8);
        // The guide text is chosen by the panel type and the language, and each bullet line is
        // word-wrapped to the card width.
        String[] lines = infoPanel == InfoPanel.STAKING ? (en ? new String[]{
                "Only withdrawable LWC can be staked.",
                "Principal is locked until the displayed date.",
                "No early withdrawals.",
                "Principal returns as LWC at maturity.",
                "8% annualized yield paid in LWRC.",
                "LWRC spent before LWC on internal items."} : new String[]{
                "Seuls les LWC retirables peuvent être stakés.",
                "Le capital est bloqué jusqu'à l'échéance.",
                "Aucune récupération anticipée possible.",
                "Le capital revient en LWC à échéance.",
                "Rendement 8% annuel versé en LWRC.",
                "Les LWRC sont dépensés en priorité."}) : (en ? new String[]{
                "Fair launch is a time-limited LWC distribution.",
                "Commit verified PokéDollars via the bank flow.",
                "LWC allocated pro-rata with a wallet cap.",
                "Unallocated LWC return to reserve.",
                "Allocations are real LWC, not LWRC."} : new String[]{
                "Distribution de LWC limitée dans le temps.",
                "Engagez vos PokéDollars via le flux bancaire.",
                "LWC répartis au prorata avec un plafond.",
                "Les LWC non alloués restent en réserve.",
                "Les récompenses sont de vrais LWC."});
        int ty = py + 32;
        for (String line : lines) {
            List<class_5481> wrapped = tr.method_1728(class_2561.method_43470("• " + line), pw - 24);
            for (class_5481 row : wrapped) {
                // Wrapped rows that would reach past the card's bottom margin are skipped rather
                // than drawn, so long text is cut off at the bottom of the card.
                if (ty + 10 <= py + ph - 6) {
                    ctx.method_51430(tr, row, px + 12, ty, 0xFFD5DFEE, false);
                    ty += tr.field_2000 + 2;
                }
            }
            ty += 2;
        }
        // Uses the click flag that render passes in, so the frame that opened the overlay cannot
        // also close it.
        if (clicked && (closeHover || !inside(mx, my, px, py, pw, ph))) infoPanel = null;
    }

    /**
     * Three equal chips, each one third of the width with a 2-pixel gap. The active chip gets a
     * brighter fill and an underline, and a click asks for a refresh of that period.
     */
    private void renderPeriodFilter(class_332 ctx, class_327 tr, int x, int y, int w,
                                    String current, double mx, double my, boolean clicked) {
        String[] periods = { "24h", "7d", "30d" };
        String[] labels = isEnglish() ? new String[] { "24H", "7D", "30D" }
                : new String[] { "24H", "7J", "30J" };
        int pw = w / 3;
        for (int i = 0; i < periods.length; i++) {
            int px = x + i * pw;
            boolean active = periods[i].equals(current);
            boolean hov = inside(mx, my, px, y, pw - 2, 22);
            ModernRenderer.drawGlassRect(ctx, px, y, pw - 2, 22, 5,
                    active ? 0x503A7BD5 : (hov ? 0x283A7BD5 : 0x10FFFFFF));
            ctx.method_25300(tr, labels[i], px + pw / 2, y + 7,
                    active ? 0xFFFFFFFF : 0xFF94A3B8);
            if (active) ctx.method_25294(px + 6, y + 20, px + pw - 8, y + 22, 0xFF3A7BD5);
            if (hov && clicked) requestMarketPeriod(periods[i]);
        }
    }

    /**
     * Starts a market snapshot fetch for a period. Unknown periods are ignored, and so are new
     * requests while one is running.
     */
    private void requestMarketPeriod(String period) {
        if (!"24h".equals(period) && !"7d".equals(period) && !"30d".equals(period)) return;
        if (marketFetchInFlight) return;
        // The selection is set before the reply arrives, so the chip switches at once. A failed
        // request sets it back to ItemManager's current period.
        requestedMarketPeriod = period;
        marketFetchInFlight = true;
        marketFetchError = "";
        // The success payload is ignored here. The callback only clears the in-flight flag and
        // records the load time on the client thread.
        ItemBackendClient.get().fetchMarketSnapshot(period, ignored ->
                net.minecraft.class_310.method_1551().execute(() -> {
                    marketFetchInFlight = false;
                    marketLoadedAtMs = net.velneza.util.VelneZaTime.serverNowMillis();
                }),
                error -> net.minecraft.class_310.method_1551().execute(() -> {
                    marketFetchInFlight = false;
                    // A null error is stored as NETWORK_ERROR, so that the status label shows
                    // unavailable.
                    marketFetchError = error == null ? "NETWORK_ERROR" : error;
                    requestedMarketPeriod = ItemManager.get().getCurrentPeriod();
                }));
    }

    /**
     * Draws a line chart of history rows, where index 0 is epoch seconds and index 1 is price. It
     * adds a 4-row price axis, start and end time labels, and a crosshair tooltip under the mouse.
     */
    private void renderMarketChart(class_332 ctx, class_327 tr, int x, int y, int w, int h,
                                   List<double[]> history, MarketStats stats, double mx, double my) {
        boolean en = isEnglish();
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 10, 0x12FFFFFF);
        // With no data, the chart shows a loading or no-data message and returns before any axis
        // math, so later lines can assume history has at least one row.
        if (history.isEmpty()) {
            String empty = marketFetchInFlight ? (en ? "Loading chart…" : "Chargement…")
                    : (en ? "No data in period" : "Aucune donnée");
            ctx.method_25300(tr, empty, x + w / 2, y + h / 2, 0xFF64748B);
            return;
        }

        int axisW = 40;
        int plotLeft = x + 8;
        // Keeps at least 30 pixels of plot width and 40 pixels on the right for the price axis
        // labels.
        int plotRight = Math.max(plotLeft + 30, x + w - axisW);
        int plotTop = y + 10;
        int plotBottom = y + h - 22;
        int plotW = Math.max(1, plotRight - plotLeft);
        int plotH = Math.max(1, plotBottom - plotTop);

        double low = stats.low;
        double high = stats.high;
        // Pads the price range so a flat or tight series still has vertical room. With low = 100
        // and high = 110, padding = max(0.8, max(0.01, 0.22)) = 0.8, so the axis runs from 99.2 to
        // 110.8. The low bound is never taken below 0.
        double range = Math.max(0.000001, high - low);
        double padding = Math.max(range * 0.08, Math.max(0.01, high * 0.002));
        low = Math.max(0.0, low - padding);
        high += padding;
        range = Math.max(0.000001, high - low);

        // Four grid lines split the plot into thirds. Each one is labelled with the price at its
        // height, from high at the top down to the padded low at the bottom.
        for (int row = 0; row < 4; row++) {
            int gy = plotTop + row * plotH / 3;
            ctx.method_25294(plotLeft, gy, plotRight, gy + 1, 0x18FFFFFF);
            double value = high - (row * range / 3);
            String axis = compactPokedollar(value);
            ctx.method_51433(tr, axis, plotRight + 4, gy - 4, 0xFF64748B, false);
        }

        // Draws at most one point per 2 pixels. With 500 rows and plotW = 200, samples = 100, and
        // sample i reads row round(i × 499 / 99), so both the first and the last rows are always
        // drawn.
        int samples = Math.min(history.size(), Math.max(2, plotW / 2));
        int lineColor = stats.change >= 0 ? 0xFF10B981 : 0xFFEF4444;
        int prevX = -1, prevY = -1;
        for (int i = 0; i < samples; i++) {
            int source = samples == 1 ? 0 : (int) Math.round(i * (history.size() - 1.0) / (samples - 1));
            double price = history.get(source)[1];
            int px = plotLeft + (samples == 1 ? 0 : Math.round((float) i * plotW / (samples - 1)));
            int py = plotBottom - (int) Math.round((price - low) / range * plotH);
            if (prevX >= 0) drawLine(ctx, prevX, prevY, px, py, lineColor);
            prevX = px; prevY = py;
        }
        // Marks the last plotted point with a dot.
        if (prevX >= 0) ModernRenderer.drawCircle(ctx, prevX, prevY, 2, lineColor);

        double startTs = history.get(0)[0];
        double endTs = history.get(history.size() - 1)[0];
        // Labels follow the selected period rather than the actual span of the data: clock times
        // for 24h, day/month otherwise.
        String start = marketTimeLabel(startTs, requestedMarketPeriod);
        String end = marketTimeLabel(endTs, requestedMarketPeriod);
        ctx.method_51433(tr, start, plotLeft, plotBottom + 8, 0xFF64748B, false);
        ctx.method_51433(tr, end, plotRight - tr.method_1727(end), plotBottom + 8, 0xFF64748B, false);

        // The hover maps the mouse x onto the full history rather than the drawn samples. For 500
        // rows, the middle of the plot selects row round(0.5 × 499) = 250.
        if (inside(mx, my, plotLeft, plotTop, plotW, plotH)) {
            double ratio = Math.max(0, Math.min(1, (mx - plotLeft) / (double) Math.max(1, plotW)));
            int index = (int) Math.round(ratio * (history.size() - 1));
            double[] point = history.get(index);
            int px = plotLeft + (int) Math.round(index * (double) plotW / Math.max(1, history.size() - 1));
            int py = plotBottom - (int) Math.round((point[1] - low) / range * plotH);
            ctx.method_25294(px, plotTop, px + 1, plotBottom + 1, 0x55FFFFFF);
            ModernRenderer.drawCircle(ctx, px, py, 3, 0xFFFFFFFF);
            String time = marketTimeLabel(point[0], requestedMarketPeriod);
            String price = formatPokedollar(point[1]);
            int tipW = Math.max(tr.method_1727(time), tr.method_1727(price)) + 14;
            int tipX = px + 6;
            // The tooltip flips to the left of the crosshair when it would pass the plot's right
            // edge, and is clamped vertically to stay inside the plot.
            if (tipX + tipW > plotRight) tipX = px - tipW - 6;
            int tipY = Math.max(plotTop + 2, Math.min(plotBottom - 28, py - 14));
            ModernRenderer.drawRoundedRectWithBorder(ctx, tipX, tipY, tipW, 28, 5,
                    0xF0182232, 0xFF3A7BD5, 1);
            ctx.method_51433(tr, time, tipX + 7, tipY + 5, 0xFF94A3B8, false);
            ctx.method_51433(tr, price, tipX + 7, tipY + 16, 0xFFFFFFFF, true);
        }
    }

    /**
     * Draws a label over a value, each trimmed to maxWidth but never to less than 20 pixels.
     */
    private static void drawMarketMetric(class_332 ctx, class_327 tr, int x, int y,
                                         String label, String value, int maxWidth) {
        String labelText = tr.method_27523(label, Math.max(20, maxWidth));
        String valueText = tr.method_27523(value, Math.max(20, maxWidth));
        ctx.method_51433(tr, labelText, x, y, 0xFF64748B, false);
        ctx.method_51433(tr, valueText, x, y + 10, 0xFFD5DFEE, false);
    }

    /**
     * Integer line stepping with an error term in Bresenham style. For each step it moves x, y or
     * both by one toward the end point, and it stops exactly on (x1, y1).
     */
    private static void drawLine(class_332 ctx, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0), sx = x0 < x1 ? 1 : -1;
        int dy = -Math.abs(y1 - y0), sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        while (true) {
            // Each step paints a 2×2 block, which gives the chart line a 2-pixel thickness.
            ctx.method_25294(x0, y0, x0 + 2, y0 + 2, color);
            if (x0 == x1 && y0 == y1) break;
            int twice = 2 * error;
            if (twice >= dy) { error += dy; x0 += sx; }
            if (twice <= dx) { error += dx; y0 += sy; }
        }
    }

    /**
     * Timestamps are epoch seconds and are shown in the configured display zone with French
     * formatting. The 24h period uses HH:mm and every other period uses dd/MM.
     */
    private static String marketTimeLabel(double timestamp, String period) {
        String pattern = "24h".equals(period) ? "HH:mm" : "dd/MM";
        return java.time.format.DateTimeFormatter.ofPattern(pattern, java.util.Locale.FRANCE)
                .withZone(net.velneza.util.DisplayTimeZone.zone())
                .format(java.time.Instant.ofEpochSecond((long) timestamp));
    }

    /**
     * Formats a millisecond timestamp as HH:mm in the display zone, for the header's last-updated
     * label.
     */
    private static String marketClockLabel(long timestampMs) {
        return java.time.format.DateTimeFormatter.ofPattern("HH:mm", java.util.Locale.FRANCE)
                .withZone(net.velneza.util.DisplayTimeZone.zone())
                .format(java.time.Instant.ofEpochMilli(timestampMs));
    }

    /**
     * Short axis label. For example, 1,500,000 gives "1.5M$", 2,500 gives "2.5k$", 42.4 gives
     * "42$" and 3.456 gives "3.46$".
     */
    private static String compactPokedollar(double value) {
        if (value >= 1_000_000D) return String.format(java.util.Locale.US, "%.1fM$", value / 1_000_000D);
        if (value >= 1_000D) return String.format(java.util.Locale.US, "%.1fk$", value / 1_000D);
        return String.format(java.util.Locale.US, value >= 10 ? "%.0f$" : "%.2f$", value);
    }

    /**
     * One balance row. The amount uses the token symbol except for "$", which is formatted as P$,
     * and the value column is amount times price.
     */
    private void renderAssetRow(class_332 ctx, class_327 tr, int x, int y, int w, String symbol, String name, double amount, double price, int color, boolean compact) {
        int rowH = compact ? 44 : 45;
        ModernRenderer.drawGlassRect(ctx, x, y, w, rowH, 8, 0x10FFFFFF);
        String amountText = "$".equals(symbol) ? formatPokedollar(amount) : formatToken(amount, symbol, 2);
        String valueText = formatPokedollar(amount * price);

        if (compact) {
            ctx.method_51433(tr, symbol, x + 8, y + 8, color, true);
            ctx.method_51433(tr, amountText, x + w - tr.method_1727(amountText) - 8, y + 8, 0xFFFFFFFF, false);
            // In compact layout the name is trimmed so it does not run into the right-aligned
            // value, with a floor of 10 pixels.
            int nameMaxW = w - tr.method_1727(valueText) - 24;
            ctx.method_51433(tr, tr.method_27523(name, Math.max(10, nameMaxW)), x + 8, y + 24, 0xFF64748B, false);
            ctx.method_51433(tr, valueText, x + w - tr.method_1727(valueText) - 8, y + 24, 0xFF94A3B8, false);
            return;
        }

        ctx.method_51433(tr, symbol, x + 10, y + 10, color, true);
        ctx.method_51433(tr, name, x + 10, y + 25, 0xFF64748B, false);
        ctx.method_51433(tr, amountText, x + w - tr.method_1727(amountText) - 10, y + 10, 0xFFFFFFFF, false);
        ctx.method_51433(tr, valueText, x + w - tr.method_1727(valueText) - 10, y + 25, 0xFF94A3B8, false);
    }

    /**
     * Deposit, withdraw and market buttons. The wide layout puts them in three columns; the
     * compact layout stacks them in full-width rows 40 pixels apart.
     */
    private void renderActionButtons(class_332 ctx, class_327 tr, int x, int y, int w, double mx, double my, boolean clicked, boolean compact) {
        // The three columns share the width minus 48 pixels of margins and gaps. For w = 300, btnW
        // = 84 and the buttons start at x + 12, x + 108 and x + 204.
        int btnW = (w - 48) / 3;
        boolean isEn = isEnglish();
        String[] labels = isEn ? new String[]{"Deposit", "Withdraw", "Market"}
                : new String[]{"Dépôt", "Retrait", "Marché"};
        int[] iconColors = { 0xFF10B981, 0xFFEF4444, 0xFF3A7BD5 };

        for (int i = 0; i < 3; i++) {
            int bx = compact ? x + 10 : x + 12 + i * (btnW + 12);
            int by = compact ? y + i * 40 : y;
            int actualW = compact ? w - 20 : btnW;
            int actualH = compact ? 34 : 50;
            boolean hov = mx >= bx && mx <= bx + actualW && my >= by && my <= by + actualH;
            
            ModernRenderer.drawGlassRect(ctx, bx, by, actualW, actualH, 8, hov ? 0x40FFFFFF : 0x20FFFFFF);
            int iconX = compact ? bx + 18 : bx + actualW / 2;
            int iconY = compact ? by + actualH / 2 : by + 16;
            // The button index doubles as the icon id: 0 draws the down arrow, 1 the up arrow and
            // 2 the bar chart.
            drawActionIcon(ctx, i, iconX, iconY, iconColors[i]);
            
            if (compact) {
                ctx.method_51433(tr, labels[i], bx + 36, by + 13, 0xFFFFFFFF, true);
            } else {
                ctx.method_25300(tr, labels[i], bx + actualW / 2, by + 35, 0xFFFFFFFF);
            }

            if (hov && clicked) {
                // Deposit opens the DETAILS form with 10000 P$ and withdraw opens the TRANSFER
                // form with 15000 P$. The scroll position is reset so the new view starts at its
                // top.
                if (i == 0) { mode = CryptoMode.DETAILS; pendingAmount = 10000; }
                if (i == 1) { mode = CryptoMode.TRANSFER; pendingAmount = 15000; }
                if (i == 2) mode = CryptoMode.MARKET;
                scrollOffset = 0;
            }
        }
    }

    /**
     * Ledger view. Each entry is a 78-pixel card on an 84-pixel pitch, showing title and signed
     * amount, the parties, an optional detail line, and a state and date footer.
     */
    private void renderHistory(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        boolean isEn = isEnglish();
        int cardX = x + 10;
        int cardW = w - 20;

        ctx.method_51433(tr, isEn ? "TRANSACTION HISTORY" : "HISTORIQUE", cardX + 2, y + 14, 0xFFFFFFFF, true);
        List<JsonObject> history = ItemManager.get().getTransactionHistory();
        if (history.isEmpty()) {
            ctx.method_25300(tr, isEn ? "No transaction found" : "Aucun historique trouvé", x + w / 2, y + h / 2, 0xFF666666);
            return;
        }

        for (int i = 0; i < history.size(); i++) {
            JsonObject tx = history.get(i);
            int ty = y + 36 + i * 84;
            // Skips cards whose rectangle falls outside y + 30 to y + h - 50 of the content box
            // passed in.
            if (ty + 80 < y + 30 || ty > y + h - 50) continue;

            String asset = string(tx, "asset");
            if (asset.isBlank()) asset = "LWC";
            // Uses the generic amount_delta when it is a number, and otherwise amount_lwc_delta. A
            // missing or blank asset is shown as LWC.
            double delta = hasNumber(tx, "amount_delta")
                    ? number(tx, "amount_delta") : number(tx, "amount_lwc_delta");
            String direction = string(tx, "direction");
            // The sign of the delta decides the direction first, and an explicit direction field
            // can also mark it. A zero delta with no direction gets the neutral blue colour and a
            // dot symbol.
            boolean incoming = delta > 0 || "IN".equals(direction);
            boolean outgoing = delta < 0 || "OUT".equals(direction);
            int color = incoming ? 0xFF10B981 : (outgoing ? 0xFFEF6464 : 0xFF3A7BD5);
            String symbol = incoming ? "↓" : (outgoing ? "↑" : "•");
            String type = string(tx, "tx_type");
            String title = transactionTitle(type, isEn);
            String signedAmount = (incoming ? "+" : (outgoing ? "−" : ""))
                    + formatToken(Math.abs(delta), asset, 2);

            ModernRenderer.drawGlassRect(ctx, cardX, ty, cardW, 78, 8, 0x18FFFFFF);
            ctx.method_25294(cardX, ty + 6, cardX + 3, ty + 72, color);
            int left = cardX + 10, right = cardX + cardW - 8;
            int amountWidth = tr.method_1727(signedAmount);
            String header = tr.method_27523(symbol + " " + title,
                    Math.max(30, right - amountWidth - 8 - left));
            ctx.method_51433(tr, header, left, ty + 7, color, true);
            ctx.method_51433(tr, signedAmount, right - amountWidth, ty + 7, color, true);

            // object returns an empty JsonObject for missing entries, so partyLabel and
            // historyDetail never receive null from here.
            JsonObject from = object(tx, "from"), to = object(tx, "to");
            String parties = partyLabel(from, isEn) + " → " + partyLabel(to, isEn);
            ctx.method_51433(tr, tr.method_27523(parties, cardW - 18), left, ty + 22,
                    0xFFE2E8F0, false);

            JsonObject context = object(tx, "context");
            String detail = historyDetail(tx, context, isEn);
            if (!detail.isBlank()) {
                ctx.method_51433(tr, tr.method_27523(detail, cardW - 18), left, ty + 37,
                        0xFF94A3B8, false);
            }
            // The footer text comes from the ledger state only. Its colour can come from the bank
            // or trade status in the context, through historyStateColor.
            String state = historyState(string(tx, "state"), context, isEn);
            String date = historyDate(number(tx, "timestamp"), isEn);
            String footer = state + " • " + date;
            ctx.method_51433(tr, tr.method_27523(footer, cardW - 18), left, ty + 54,
                    historyStateColor(string(tx, "state"), context), false);
        }
    }

    /**
     * Withdrawal form. It shows the requested P$ amount with a fee and lock estimate, adjust
     * buttons with a 15000 floor, up to two banker names, and a button that opens the confirmation
     * screen.
     */
    private void renderTransfer(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        updateBankers();
        ItemManager im = ItemManager.get();
        boolean isEn = isEnglish();
        int cardX = x + 10;
        int cardW = w - 20;

        ctx.method_51433(tr, isEn ? "WITHDRAW: LWC -> $" : "RETRAIT : LWC -> $", cardX + 2, y + 14, 0xFFEF4444, true);

        // The compact layout needs a 10-pixel taller amount box to fit two estimate lines, and the
        // controls below are placed from boxH.
        int boxH = compactLayout ? 94 : 84;
        ModernRenderer.drawGlassRect(ctx, cardX, y + 32, cardW, boxH, 10, 0x20FFFFFF);
        ctx.method_25300(tr, isEn ? "WITHDRAWAL AMOUNT" : "MONTANT RETRAIT", cardX + cardW / 2, y + 42, 0xFF94A3B8);
        ctx.method_25300(tr, formatPokedollarWhole(pendingAmount), cardX + cardW / 2, y + 56, 0xFFFFFFFF);
        if (compactLayout) {
            // Estimate with a 4.5 % fee. For example, 15,000 P$ shows about 14,325$ received, and
            // at a price of 1,000 it shows 15.00 LWC locked.
            String est1 = "≈ " + formatPokedollarWhole(pendingAmount * 0.955)
                    + (isEn ? " received (4.5% fee)" : " reçus (frais 4,5%)");
            String est2 = "• " + formatLwc(pendingAmount / im.getCurrentPrice(), 2)
                    + (isEn ? " locked" : " bloqués");
            ctx.method_25300(tr, tr.method_27523(est1, cardW - 12), cardX + cardW / 2, y + 70, 0xFF3A7BD5);
            ctx.method_25300(tr, tr.method_27523(est2, cardW - 12), cardX + cardW / 2, y + 81, 0xFF3A7BD5);
        } else {
            ctx.method_25300(tr, "≈ " + formatPokedollarWhole(pendingAmount * 0.955)
                            + (isEn ? " received • " : " reçus • ")
                            + formatLwc(pendingAmount / im.getCurrentPrice(), 2)
                            + (isEn ? " locked" : " bloqués"),
                    cardX + cardW / 2, y + 72, 0xFF3A7BD5);
        }

        renderAdjustButtons(ctx, tr, cardX + cardW / 2, y + boxH + 38, cardW - 16, mx, my, clicked, 15000);

        int by = y + boxH + 90;
        ctx.method_51433(tr, (isEn ? "AVAILABLE BANKERS (" : "BANQUIERS DISPO (") + availableBankers.size() + ")", cardX + 2, by, 0xFF94A3B8, false);
        by += 14;
        
        if (availableBankers.isEmpty()) {
            drawBankerEmptyState(ctx, tr, cardX + 6, by, isEn);
        } else {
            // Only the first two bankers are listed. The assign button appears only when at least
            // one banker is known.
            for (int i = 0; i < Math.min(2, availableBankers.size()); i++) {
                JsonObject banker = availableBankers.get(i);
                String bName = banker.get("username").getAsString();
                ModernRenderer.drawGlassRect(ctx, cardX, by, cardW, 24, 5, 0x10FFFFFF);
                ctx.method_51433(tr, "🏦 " + bName, cardX + 8, by + 8, 0xFFFFFFFF, false);
                by += 28;
            }
            boolean actionHover = inside(mx, my, cardX, by + 2, cardW, 24);
            ModernRenderer.drawGlassRect(ctx, cardX, by + 2, cardW, 24, 5, actionHover ? 0x60EF4444 : 0x30EF4444);
            ctx.method_25300(tr, isEn ? "Auto-assign banker" : "Assigner un banquier", cardX + cardW / 2, by + 9, 0xFFFFFFFF);
            // The request carries no chosen banker, only the type and the current pending amount.
            if (actionHover && clicked) processBankTx("WITHDRAW", pendingAmount);
        }
    }

    /**
     * Opens the bank confirmation screen on the client thread. The screen that was open at call
     * time is passed as its parent.
     */
    private void processBankTx(String type, double amt) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_437 parent = client.field_1755;
        client.execute(() -> client.method_1507(new BankTransactionConfirmScreen(parent, type, amt)));
    }

    /**
     * Deposit form. It mirrors the withdrawal form, with a P$ to LWC estimate and a 5000 P$ floor.
     */
    private void renderDetails(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        updateBankers();
        ItemManager im = ItemManager.get();
        double price = im.getCurrentPrice();
        boolean isEn = isEnglish();
        int cardX = x + 10;
        int cardW = w - 20;

        ctx.method_51433(tr, isEn ? "DEPOSIT: $ -> LWC" : "DÉPÔT : $ -> LWC", cardX + 2, y + 14, 0xFF10B981, true);

        int boxH = compactLayout ? 94 : 84;
        ModernRenderer.drawGlassRect(ctx, cardX, y + 32, cardW, boxH, 10, 0x20FFFFFF);
        ctx.method_25300(tr, isEn ? "DEPOSIT AMOUNT" : "MONTANT DÉPÔT", cardX + cardW / 2, y + 42, 0xFF94A3B8);
        ctx.method_25300(tr, formatPokedollarWhole(pendingAmount), cardX + cardW / 2, y + 56, 0xFFFFFFFF);
        if (compactLayout) {
            // Lower-bound estimate after a fee of at most 4.5 %. For example, 10,000 P$ at a price
            // of 1,000 gives ≥ 9.55 LWC.
            String est1 = "≥ " + formatLwc(pendingAmount / price * 0.955, 2);
            String est2 = isEn ? "(max fee 4.5%)" : "(frais max 4,5%)";
            ctx.method_25300(tr, est1, cardX + cardW / 2, y + 70, 0xFF10B981);
            ctx.method_25300(tr, est2, cardX + cardW / 2, y + 81, 0xFF10B981);
        } else {
            ctx.method_25300(tr, "≥ " + formatLwc(pendingAmount / price * 0.955, 4)
                            + (isEn ? " (max fee 4.5%)" : " (frais max 4,5%)"),
                    cardX + cardW / 2, y + 72, 0xFF10B981);
        }

        renderAdjustButtons(ctx, tr, cardX + cardW / 2, y + boxH + 38, cardW - 16, mx, my, clicked, 5000);

        int by = y + boxH + 90;
        ctx.method_51433(tr, (isEn ? "AVAILABLE BANKERS (" : "BANQUIERS DISPO (") + availableBankers.size() + ")", cardX + 2, by, 0xFF94A3B8, false);
        by += 14;
        
        if (availableBankers.isEmpty()) {
            drawBankerEmptyState(ctx, tr, cardX + 6, by, isEn);
        } else {
            for (int i = 0; i < Math.min(2, availableBankers.size()); i++) {
                JsonObject banker = availableBankers.get(i);
                String bName = banker.get("username").getAsString();
                ModernRenderer.drawGlassRect(ctx, cardX, by, cardW, 24, 5, 0x10FFFFFF);
                ctx.method_51433(tr, "🏦 " + bName, cardX + 8, by + 8, 0xFFFFFFFF, false);
                by += 28;
            }
            boolean actionHover = inside(mx, my, cardX, by + 2, cardW, 24);
            ModernRenderer.drawGlassRect(ctx, cardX, by + 2, cardW, 24, 5, actionHover ? 0x6010B981 : 0x3010B981);
            ctx.method_25300(tr, isEn ? "Auto-assign banker" : "Assigner un banquier", cardX + cardW / 2, by + 9, 0xFFFFFFFF);
            // Sends the current pendingAmount as a deposit to the confirmation screen.
            if (actionHover && clicked) processBankTx("DEPOSIT", pendingAmount);
        }
    }

    /**
     * Refreshes the banker list at most once per 5 seconds and only when no request is running. It
     * is called from every render of the transfer and deposit forms.
     */
    private void updateBankers() {
        if (bankerFetchInFlight || net.velneza.util.VelneZaTime.monotonicMillis() - lastBankerFetch <= 5000) return;
        // The timestamp is taken before the request, so a failed request also waits out the
        // 5-second window before the next attempt.
        lastBankerFetch = net.velneza.util.VelneZaTime.monotonicMillis();
        bankerFetchInFlight = true;
        // Sends an empty string as the first argument to the banker lookup.
        ItemBackendClient.get().getAvailableBankers("", list -> {
            net.minecraft.class_310.method_1551().execute(() -> {
                availableBankers.clear();
                // The list is replaced on the client thread. Entries that are not JSON objects are
                // dropped, and the error text is cleared.
                for (JsonElement e : list) if (e.isJsonObject()) availableBankers.add(e.getAsJsonObject());
                bankerFetchError = "";
                bankerFetchInFlight = false;
            });
        }, err -> net.minecraft.class_310.method_1551().execute(() -> {
            // A failure keeps the previous banker list and stores the error, using NETWORK_ERROR
            // when the error is null.
            bankerFetchError = err == null ? "NETWORK_ERROR" : err;
            bankerFetchInFlight = false;
        }));
    }

    /**
     * Text shown when no banker is listed: checking while the first request is running,
     * unavailable after an error, and no banker otherwise.
     */
    private void drawBankerEmptyState(class_332 ctx, class_327 tr, int x, int y, boolean isEn) {
        if (bankerFetchInFlight && availableBankers.isEmpty()) {
            ctx.method_51433(tr, isEn ? "§eVérification..." : "§eVérification des banquiers…", x, y, 0xFFFFFFFF, false);
        } else if (!bankerFetchError.isBlank()) {
            ctx.method_51433(tr, isEn ? "§cCheck unavailable." : "§cVérification indisponible.", x, y, 0xFFFFFFFF, false);
        } else {
            ctx.method_51433(tr, isEn ? "§cNo banker on Spawn/Wild." : "§cAucun banquier disponible.", x, y, 0xFFFFFFFF, false);
        }
    }

    /**
     * Two rows of four P$ step buttons centred on cx. The first row steps by 1k and 10k, the
     * second by 100k and 1M. After each step the amount is raised to minimum if it fell below it;
     * there is no upper limit.
     */
    private void renderAdjustButtons(class_332 ctx, class_327 tr, int cx, int y, int totalWidth, double mx, double my, boolean clicked, double minimum) {
        int[] steps = {-1000, -10000, 10000, 1000};
        String[] labels = {"-1k", "-10k", "+10k", "+1k"};
        // Each small button is a quarter of the width minus three 3-pixel gaps, with a floor of
        // 26. For totalWidth = 264, bw = 63, and the row starts at cx - 131.
        int bw = Math.max(26, (totalWidth - 9) / 4);
        int startX = cx - (bw * 4 + 9) / 2;
        for (int i = 0; i < 4; i++) {
            int bx = startX + i * (bw + 3);
            boolean hov = mx >= bx && mx <= bx + bw && my >= y && my <= y + 20;
            ModernRenderer.drawGlassRect(ctx, bx, y, bw, 20, 4, hov ? 0x60FFFFFF : 0x20FFFFFF);
            ctx.method_25300(tr, labels[i], bx + bw / 2, y + 6, 0xFFFFFFFF);
            // Clamps to the view's floor. For example, 10,000 minus 10k gives 0, which becomes
            // 5,000 on the deposit form or 15,000 on the withdrawal form.
            if (hov && clicked) { pendingAmount += steps[i]; if (pendingAmount < minimum) pendingAmount = minimum; }
        }

        // Ajustements rapides pour les grandes quantités.
        int quickY = y + 23;
        int quickGap = 3;
        long[] quickSteps = { -1_000_000, -100_000, 100_000, 1_000_000 };
        String[] quickLabels = { "-1M", "-100k", "+100k", "+1M" };
        // Same sizing as the first row, computed from the step count. The row is centred on cx by
        // its used width.
        int quickWidth = Math.max(26, (totalWidth - quickGap * (quickSteps.length - 1)) / quickSteps.length);
        int quickUsedWidth = quickWidth * quickSteps.length + quickGap * (quickSteps.length - 1);
        int quickStartX = cx - quickUsedWidth / 2;
        for (int i = 0; i < quickSteps.length; i++) {
            int bx = quickStartX + i * (quickWidth + quickGap);
            boolean hov = inside(mx, my, bx, quickY, quickWidth, 20);
            ModernRenderer.drawGlassRect(ctx, bx, quickY, quickWidth, 20, 4,
                    hov ? 0x60FFFFFF : 0x20FFFFFF);
            ctx.method_25300(tr, quickLabels[i], bx + quickWidth / 2, quickY + 6, 0xFFFFFFFF);
            if (hov && clicked) {
                pendingAmount += quickSteps[i];
                if (pendingAmount < minimum) pendingAmount = minimum;
            }
        }
    }

    /**
     * Four step buttons for the stake amount, centred in the given width. Each click adds its step
     * and clamps the result to at least 1 LWC.
     */
    private void renderStakeAmountButtons(class_332 ctx, class_327 tr, int x, int y, int totalWidth,
            double mx, double my, boolean clicked) {
        long[] steps = { -100, -1, 1, 100 };
        String[] labels = { "-100", "-1", "+1", "+100" };
        int gap = 3;
        // Buttons have a 30-pixel floor. When the floor makes the row wider than totalWidth, the
        // Math.max(0, …) offset pins the row to the left edge instead of centring it.
        int buttonWidth = Math.max(30, (totalWidth - gap * (steps.length - 1)) / steps.length);
        int usedWidth = buttonWidth * steps.length + gap * (steps.length - 1);
        int startX = x + Math.max(0, (totalWidth - usedWidth) / 2);
        for (int i = 0; i < steps.length; i++) {
            int bx = startX + i * (buttonWidth + gap);
            boolean hover = inside(mx, my, bx, y, buttonWidth, 18);
            ModernRenderer.drawGlassRect(ctx, bx, y, buttonWidth, 18, 4,
                    hover ? 0x503A7BD5 : 0x203A7BD5);
            ctx.method_25300(tr, labels[i], bx + buttonWidth / 2, y + 5, 0xFFFFFFFF);
            if (hover && clicked) {
                pendingStakeLwc = Math.max(1, pendingStakeLwc + steps[i]);
            }
        }
    }

    /**
     * Bottom tab bar. Tabs come from navigationModes and split the width equally; a click switches
     * the mode, resets the scroll and starts the refresh that mode needs.
     */
    private void renderNavBar(class_332 ctx, class_327 tr, int x, int y, int w, int h, double mx, double my, boolean clicked) {
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 0, 0xD00D0D0E);
        ctx.method_25294(x, y, x + w, y + 1, 0x30FFFFFF);
        // TRANSFER et DETAILS ne figurent pas dans la barre : ils s'ouvrent
        // depuis les boutons du portefeuille.
        List<CryptoMode> visibleModes = navigationModes();
        // Integer division leaves any remainder unused at the right edge. For example, a width of
        // 250 gives four tabs of 62 pixels.
        int tabW = w / visibleModes.size();
        for (int i = 0; i < visibleModes.size(); i++) {
            CryptoMode targetMode = visibleModes.get(i);
            int tx = x + i * tabW;
            boolean hovered = mx >= tx && mx <= tx + tabW && my >= y && my <= y + h;
            boolean active = mode == targetMode;
            int color = active ? 0xFF3A7BD5
                    : 0xFF64748B;
            drawNavIcon(ctx, navIcon(targetMode), tx + tabW / 2, y + 15, color);
            // The label is chosen for the width and then trimmed to the tab width minus 4 pixels,
            // with a floor of 6 pixels.
            String label = tr.method_27523(navLabel(targetMode, w), Math.max(6, tabW - 4));
            ctx.method_25300(tr, label, tx + tabW / 2, y + 33, color);
            if (active) ModernRenderer.drawGlassRect(ctx, tx + 10, y, tabW - 20, 2, 1, 0xFF3A7BD5);
            if (hovered && clicked) {
                mode = targetMode; scrollOffset = 0;
                // Entering MARKET asks again for the currently selected period, entering INVEST
                // forces an investment refresh past the throttle, and entering HISTORY asks the
                // backend for the ledger.
                if (mode == CryptoMode.MARKET) requestMarketPeriod(requestedMarketPeriod);
                if (mode == CryptoMode.INVEST) updateInvestments(true);
                if (mode == CryptoMode.HISTORY) {
                    net.velneza.items.ItemBackendClient.get().fetchHistory();
                }
            }
        }
    }

    /**
     * Maps a mode to a drawNavIcon id. TRANSFER and DETAILS also fall through to the journal icon,
     * although they are not tabs.
     */
    private int navIcon(CryptoMode value) {
        return switch (value) {
            case HOME -> 0;
            case MARKET -> 1;
            case INVEST -> 2;
            default -> 3;
        };
    }

    private String navLabel(CryptoMode value, int totalW) {
        boolean en = isEnglish();
        // Below 220 pixels the French labels switch to shorter words. English labels do not depend
        // on the width.
        boolean veryCompact = totalW < 220;
        return switch (value) {
            case HOME -> en ? "Wallet" : (veryCompact ? "Solde" : "Portefeuille");
            case MARKET -> en ? "Market" : "Marché";
            case INVEST -> en ? "Invest" : (veryCompact ? "Staking" : "Investir");
            default -> en ? "History" : (veryCompact ? "Journal" : "Historique");
        };
    }

    /**
     * Draws the action button icons: id 0 a down arrow over a tray, id 1 an up arrow over a tray,
     * and id 2 the bar chart.
     */
    private static void drawActionIcon(class_332 ctx, int icon, int cx, int cy, int color) {
        if (icon == 2) { drawMarketIcon(ctx, cx, cy, color); return; }
        // The stem, the arrowhead direction and the tray position all follow the down flag. The
        // head is 4 rows of widening bars, growing away from the tip.
        boolean down = icon == 0;
        int stemTop = down ? cy - 6 : cy - 2;
        int stemBottom = down ? cy + 2 : cy + 6;
        ctx.method_25294(cx - 1, stemTop, cx + 2, stemBottom + 1, color);
        int arrowY = down ? cy + 3 : cy - 3;
        int direction = down ? -1 : 1;
        for (int step = 0; step < 4; step++) {
            int yy = arrowY + direction * step;
            ctx.method_25294(cx - step, yy, cx + step + 1, yy + 1, color);
        }
        int trayY = down ? cy + 6 : cy + 7;
        ctx.method_25294(cx - 6, trayY, cx + 7, trayY + 2, color);
        ctx.method_25294(cx - 6, trayY - 2, cx - 4, trayY, color);
        ctx.method_25294(cx + 5, trayY - 2, cx + 7, trayY, color);
    }

    /** Icônes pixel-art : portefeuille, graphique, staking et journal. */
    private static void drawNavIcon(class_332 ctx, int icon, int cx, int cy, int color) {
        // Each icon is built from axis-aligned rectangles around (cx, cy), within about 8 pixels
        // in each direction.
        switch (icon) {
            case 0 -> { // Portefeuille.
                ctx.method_25294(cx - 7, cy - 5, cx + 6, cy - 3, color);
                ctx.method_25294(cx - 7, cy + 5, cx + 7, cy + 7, color);
                ctx.method_25294(cx - 7, cy - 3, cx - 5, cy + 5, color);
                ctx.method_25294(cx + 5, cy - 1, cx + 8, cy + 5, color);
                ctx.method_25294(cx + 2, cy + 1, cx + 8, cy + 3, color);
            }
            case 1 -> drawMarketIcon(ctx, cx, cy, color);
            case 2 -> { // Losange de staking.
                // Six rows grow from the top point down to the middle, and six mirrored rows grow
                // from the bottom point up, together forming the diamond.
                for (int step = 0; step < 6; step++) {
                    ctx.method_25294(cx - step, cy - 5 + step, cx + step + 1, cy - 4 + step, color);
                    ctx.method_25294(cx - step, cy + 5 - step, cx + step + 1, cy + 6 - step, color);
                }
            }
            default -> { // Journal d'historique.
                ctx.method_25294(cx - 6, cy - 7, cx + 5, cy - 5, color);
                ctx.method_25294(cx - 6, cy + 6, cx + 6, cy + 8, color);
                ctx.method_25294(cx - 6, cy - 5, cx - 4, cy + 6, color);
                ctx.method_25294(cx + 4, cy - 5, cx + 6, cy + 6, color);
                ctx.method_25294(cx - 2, cy - 2, cx + 3, cy - 1, color);
                ctx.method_25294(cx - 2, cy + 1, cx + 3, cy + 2, color);
                ctx.method_25294(cx - 2, cy + 4, cx + 3, cy + 5, color);
            }
        }
    }

    /**
     * Three bars of rising height on a baseline, shared by the market tab and the market action
     * button.
     */
    private static void drawMarketIcon(class_332 ctx, int cx, int cy, int color) {
        ctx.method_25294(cx - 7, cy + 6, cx + 8, cy + 8, color);
        ctx.method_25294(cx - 6, cy + 1, cx - 3, cy + 6, color);
        ctx.method_25294(cx - 1, cy - 3, cx + 2, cy + 6, color);
        ctx.method_25294(cx + 4, cy - 7, cx + 7, cy + 6, color);
    }

    /**
     * Scrollable height for each mode. It has to match each renderer's actual layout or the
     * scrollbar range will be wrong.
     */
    private int contentHeight() {
        return switch (mode) {
            case HOME -> compactLayout ? 420 : 340;
            case MARKET -> 460;
            case INVEST -> investmentContentHeight();
            // Each history card takes 84 pixels plus a 50-pixel header, with a minimum of 120. For
            // example, 3 entries give 302.
            case HISTORY -> Math.max(120, 50 + ItemManager.get().getTransactionHistory().size() * 84);
            case TRANSFER, DETAILS -> 304;
        };
    }

    /**
     * Negative values are shown as 0. The format uses US grouping, for example 1234.5 gives
     * "1,234.50$".
     */
    private static String formatPokedollar(double value) {
        return String.format(java.util.Locale.US, "%,.2f$", Math.max(0, value));
    }

    private static String formatPokedollarWhole(double value) {
        return String.format(java.util.Locale.US, "%,.0f$", Math.max(0, value));
    }

    private static String formatLwc(double value, int decimals) {
        return formatToken(value, "LWC", decimals);
    }

    private static String formatToken(double value, String symbol, int decimals) {
        return formatNumber(value, decimals) + " " + symbol;
    }

    /**
     * Builds the format string from the decimal count, with negative counts treated as 0. Negative
     * values are clamped to 0, so the sign is added separately by callers.
     */
    private static String formatNumber(double value, int decimals) {
        return String.format(java.util.Locale.US, "%,." + Math.max(0, decimals) + "f", Math.max(0, value));
    }

    /**
     * Formats stake unlock times given in epoch seconds. Zero or negative values give a dash.
     */
    private static String formatStakeDate(double epochSeconds) {
        if (epochSeconds <= 0) return "—";
        java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter
                .ofPattern("dd/MM · HH:mm", java.util.Locale.FRANCE)
                .withZone(net.velneza.util.DisplayTimeZone.zone());
        return formatter.format(java.time.Instant.ofEpochSecond((long) epochSeconds));
    }

    /**
     * Returns the child object, or a new empty object when the parent is null or the entry is
     * missing, JSON null or not an object.
     */
    private static JsonObject object(JsonObject parent, String key) {
        return parent != null && parent.has(key) && !parent.get(key).isJsonNull()
                && parent.get(key).isJsonObject()
                ? parent.getAsJsonObject(key) : new JsonObject();
    }

    /**
     * Maps ledger transaction types to short localized titles. Unlisted types are turned into
     * readable text by humanizeTransactionType.
     */
    private static String transactionTitle(String type, boolean en) {
        return switch (type) {
            case "STAKE_LOCK" -> en ? "Stake locked" : "Staking LWC";
            case "STAKE_REWARD_ISSUE" -> en ? "Stake reward" : "Rendement staking";
            case "STAKE_PRINCIPAL_RETURN" -> en ? "Capital return" : "Restitution staking";
            case "PLAYER_SEND_LWC", "CRYPTO_TRANSFER" -> en ? "Transfer" : "Transfert LWC";
            case "PAYMENT_REQUEST_SETTLEMENT" -> en ? "Payment" : "Paiement";
            case "BANK_DEPOSIT" -> en ? "Deposit" : "Dépôt PokéDollars";
            case "BANK_WITHDRAW", "BANK_WITHDRAW_ESCROW"
                    -> en ? "Withdrawal" : "Retrait PokéDollars";
            case "BANK_ESCROW_RELEASE"
                    -> en ? "Refund" : "Remboursement retrait";
            case "TRADE_V2_ESCROW_DEPOSIT"
                    -> en ? "Trade escrow" : "Garantie échange";
            case "TRADE_V2_ESCROW_REFUND"
                    -> en ? "Trade refund" : "Remboursement";
            case "TRADE_V2_ESCROW_RELEASE"
                    -> en ? "Trade adjusted" : "Ajustement échange";
            case "TRADE_V2_SETTLEMENT"
                    -> en ? "Trade done" : "Règlement échange";
            case "LAUNCH_COMMITMENT" -> en ? "Launch commit" : "Engagement lancement";
            case "LAUNCH_SUPPLY_RESERVE"
                    -> en ? "Launch reserve" : "Réserve lancement";
            case "LAUNCH_ALLOCATION"
                    -> en ? "Launch reward" : "Gain lancement";
            case "LAUNCH_SUPPLY_RELEASE", "LAUNCH_DUST_RELEASE"
                    -> en ? "Launch release" : "Restitution lancement";
            case "QUEST_REWARD_ISSUE" -> en ? "Quest reward" : "Gain de quête";
            case "COMMUNITY_DONATION"
                    -> en ? "Donation" : "Don communauté";
            case "ADMIN_GRANT" -> en ? "Admin grant" : "Crédit admin";
            case "SYSTEM_PURCHASE" -> en ? "Purchase" : "Achat VelneZa";
            case "SYSTEM_PURCHASE_BURN"
                    -> en ? "Settlement" : "Règlement achat";
            case "REWARD" -> en ? "Reward" : "Récompense";
            default -> humanizeTransactionType(type);
        };
    }

    /**
     * Turns a raw code into sentence case. For example, "CRYPTO_FEE_REFUND" becomes "fee refund"
     * and then "Fee refund"; null or blank input gives "Transaction".
     */
    private static String humanizeTransactionType(String raw) {
        if (raw == null || raw.isBlank()) return "Transaction";
        String normalized = raw.replace("CRYPTO_", "").replace('_', ' ')
                .toLowerCase(java.util.Locale.ROOT);
        return Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
    }

    /**
     * An absent or empty party, and any unknown non-player code, is shown as "VelneZa". A player
     * with a blank username is shown generically.
     */
    private static String partyLabel(JsonObject party, boolean en) {
        if (party == null || party.size() == 0) return "VelneZa";
        String kind = string(party, "kind");
        // The kind is compared without regard to case. Parties that are not players are identified
        // only by their code.
        if ("PLAYER".equalsIgnoreCase(kind)) {
            String username = string(party, "username");
            return username.isBlank() ? (en ? "Player" : "Joueur") : username;
        }
        return switch (string(party, "code")) {
            case "TRADE_ESCROW" -> en ? "Trade" : "Échange";
            case "STAKING" -> "Staking";
            case "BANK" -> en ? "Bank" : "Banque";
            default -> "VelneZa";
        };
    }

    /**
     * Builds the secondary line of a history card. The order of checks is: P$ amounts, then net
     * and fee from the extra payload, then a memo, and finally a purpose other than CONVERSION.
     */
    private static String historyDetail(JsonObject tx, JsonObject context, boolean en) {
        // When a numeric P$ amount is present, net and fee are added if they exist, and this
        // branch returns without looking at the other sources.
        if (hasNumber(tx, "amount_pokedollar")) {
            StringBuilder line = new StringBuilder(en ? "P$: " : "P$ : ")
                    .append(formatPokedollar(number(tx, "amount_pokedollar")));
            if (hasNumber(tx, "net_pokedollar")) {
                line.append(en ? " • Net: " : " • Net : ")
                        .append(formatPokedollar(number(tx, "net_pokedollar")));
            }
            if (number(tx, "fee_pokedollar") > 0) {
                line.append(en ? " • Fee: " : " • Frais : ")
                        .append(formatPokedollar(number(tx, "fee_pokedollar")));
            }
            return line.toString();
        }
        JsonObject legacy = legacyExtra(tx);
        double fee = number(legacy, "fee"), net = number(legacy, "netAmount");
        // Net and fee from the extra payload are shown in LWC and only when positive. Fee gets a
        // separator only if net was already written.
        if (fee > 0 || net > 0) {
            StringBuilder line = new StringBuilder();
            if (net > 0) line.append(en ? "Net: " : "Net : ").append(formatLwc(net, 2));
            if (fee > 0) {
                if (!line.isEmpty()) line.append(" • ");
                line.append(en ? "Fee: " : "Frais : ").append(formatLwc(fee, 2));
            }
            return line.toString();
        }
        String memo = string(context, "memo");
        if (!memo.isBlank()) return (en ? "Memo: " : "Mémo : ") + memo;
        String purpose = string(context, "purpose");
        return purpose.isBlank() || "CONVERSION".equals(purpose)
                ? "" : humanizeTransactionType(purpose);
    }

    /**
     * Localizes the ledger state and shows a dash when it is empty. The context parameter is not
     * read.
     */
    private static String historyState(String ledgerState, JsonObject context, boolean en) {
        String state = localizedState(ledgerState, en);
        return state.isBlank() ? "—" : state;
    }

    /**
     * Several backend states share one label, for example COMPLETED, CLAIMED and SETTLED all read
     * as completed. Unknown states are humanized and empty ones return an empty string.
     */
    private static String localizedState(String state, boolean en) {
        return switch (state == null ? "" : state.toUpperCase(java.util.Locale.ROOT)) {
            case "COMPLETED", "CLAIMED", "SETTLED"
                    -> en ? "Completed" : "Terminée";
            case "CANCELLED", "DECLINED" -> en ? "Cancelled" : "Annulée";
            case "EXPIRED" -> en ? "Expired" : "Expirée";
            case "REFUNDED", "RELEASED" -> en ? "Refunded" : "Remboursée";
            case "REVIEW" -> en ? "Under review" : "En révision";
            case "FAILED" -> en ? "Failed" : "Échouée";
            case "PENDING", "INVITED" -> en ? "Pending" : "En attente";
            case "NEGOTIATING" -> en ? "Negotiating" : "En cours";
            case "COUNTDOWN" -> en ? "Confirming" : "Confirmation";
            case "LOCKED" -> en ? "Locked" : "Bloquée";
            default -> state == null || state.isBlank() ? "" : humanizeTransactionType(state);
        };
    }

    /**
     * Picks the state colour using the first non-blank of bank_state, trade_status and the ledger
     * state. Green means done, red means failed or cancelled, amber means in progress, and grey is
     * for anything else.
     */
    private static int historyStateColor(String state, JsonObject context) {
        String effective = string(context, "bank_state");
        if (effective.isBlank()) effective = string(context, "trade_status");
        if (effective.isBlank()) effective = state;
        return switch (effective == null ? "" : effective.toUpperCase(java.util.Locale.ROOT)) {
            case "COMPLETED", "CLAIMED", "SETTLED" -> 0xFF10B981;
            case "FAILED", "CANCELLED", "DECLINED", "EXPIRED" -> 0xFFEF6464;
            case "REVIEW", "PENDING", "INVITED", "NEGOTIATING", "COUNTDOWN"
                    -> 0xFFF59E0B;
            default -> 0xFF64748B;
        };
    }

    /**
     * Same pattern as the stake date, but with the UK locale for English and the France locale for
     * French.
     */
    private static String historyDate(double epochSeconds, boolean en) {
        if (epochSeconds <= 0) return "—";
        java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter
                .ofPattern("dd/MM · HH:mm", en ? java.util.Locale.UK : java.util.Locale.FRANCE)
                .withZone(net.velneza.util.DisplayTimeZone.zone());
        return formatter.format(java.time.Instant.ofEpochSecond((long) epochSeconds));
    }

    /**
     * Stricter than number: it is true only for a JSON number, so a numeric string or a boolean is
     * not accepted.
     */
    private static boolean hasNumber(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                && object.get(key).isJsonPrimitive()
                && object.get(key).getAsJsonPrimitive().isNumber();
    }

    /**
     * The extra field can be either a JSON object or a string holding JSON. Anything that is
     * missing, null or fails to parse gives an empty object.
     */
    private static JsonObject legacyExtra(JsonObject tx) {
        if (tx == null || !tx.has("extra") || tx.get("extra").isJsonNull()) {
            return new JsonObject();
        }
        try {
            return tx.get("extra").isJsonObject()
                    ? tx.getAsJsonObject("extra")
                    : JsonParser.parseString(tx.get("extra").getAsString()).getAsJsonObject();
        } catch (Exception ignored) {
            return new JsonObject();
        }
    }

    private boolean isEnglish() {
        return net.velneza.util.LanguageUtil.isEnglish();
    }

    private void updateInvestments() { updateInvestments(false); }

    /**
     * Starts the launch and staking requests together. Nothing is sent while an earlier pair is
     * still pending, and unless force is set, nothing is sent within 15 seconds of the last start.
     */
    private void updateInvestments(boolean force) {
        long now = net.velneza.util.VelneZaTime.monotonicMillis();
        if (investmentFetchInFlight) return;
        if (!force && now - lastInvestmentFetch < INVESTMENT_REFRESH_MS) return;
        lastInvestmentFetch = now;
        investmentFetchInFlight = true;
        // Set to two before either request is made, so that each reply, whether success or error,
        // counts down one through finishInvestmentResponse.
        investmentResponsesPending = 2;
        ItemBackendClient.get().fetchActiveCryptoLaunch(json -> {
            net.minecraft.class_310.method_1551().execute(() -> {
                activeLaunch = json;
                // Closes the launch guide when the new state no longer shows the launch card, so
                // the guide is not left open for a card that is gone.
                if (infoPanel == InfoPanel.FAIR_LAUNCH && !launchCardVisible()) {
                    infoPanel = null;
                }
                finishInvestmentResponse();
            });
        }, err -> net.minecraft.class_310.method_1551().execute(this::finishInvestmentResponse));
        ItemBackendClient.get().fetchCryptoStaking(array -> {
            // Non-object entries are filtered out off the client thread. The list shared with the
            // render pass is then replaced on the client thread.
            List<JsonObject> received = new ArrayList<>();
            for (JsonElement element : array) {
                if (element.isJsonObject()) received.add(element.getAsJsonObject());
            }
            net.minecraft.class_310.method_1551().execute(() -> {
                stakingPositions.clear();
                stakingPositions.addAll(received);
                finishInvestmentResponse();
            });
        }, err -> net.minecraft.class_310.method_1551().execute(this::finishInvestmentResponse));
    }

    /**
     * The in-flight flag is cleared only after both replies arrive. The clamp keeps the counter
     * from going negative on extra calls.
     */
    private void finishInvestmentResponse() {
        investmentResponsesPending = Math.max(0, investmentResponsesPending - 1);
        if (investmentResponsesPending == 0) investmentFetchInFlight = false;
    }

    /**
     * Immutable list of the four tab modes, in display order.
     */
    static List<CryptoMode> navigationModes() {
        return List.of(CryptoMode.HOME, CryptoMode.MARKET,
                CryptoMode.INVEST, CryptoMode.HISTORY);
    }

    /**
     * Package-visible rule for showing the launch card: a round must be present and the phase must
     * be SCHEDULED or OPEN, ignoring case.
     */
    static boolean launchCardVisible(boolean hasRound, String phase) {
        return hasRound && switch (phase == null ? "" : phase.toUpperCase(java.util.Locale.ROOT)) {
            case "SCHEDULED", "OPEN" -> true;
            default -> false;
        };
    }

    private boolean launchCardVisible() {
        return launchCardVisible(activeLaunch.has("round")
                        && activeLaunch.get("round").isJsonObject(),
                string(activeLaunch, "phase"));
    }

    /**
     * Must match the INVEST layout: the stake card and header (162, or 184 in compact layout),
     * plus 126 when the launch card is shown, plus 52 per position.
     */
    private int investmentContentHeight() {
        int stakingBase = compactLayout ? 184 : 162;
        return stakingBase + (launchCardVisible() ? 126 : 0) + stakingPositions.size() * 52;
    }

    /**
     * Commits pendingAmount to a launch round. It first asks for the player's P$ balance and stops
     * with a chat error when the balance is below the amount.
     */
    private void commitLaunch(String roundId) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        BankChatScraper.requestOwnBalance(balance -> {
            if (balance < pendingAmount) {
                cryptoError(isEnglish() ? "Insufficient PokéDollar balance."
                        : "Solde PokéDollar insuffisant.");
                return;
            }
            // Sends the observed balance with the commit and a new random UUID for each call. The
            // server result then starts the player's bank transaction.
            ItemBackendClient.get().commitCryptoLaunch(roundId, pendingAmount, balance,
                    UUID.randomUUID().toString(), result -> {
                        BankChatScraper.beginPlayerTransaction(result);
                        // Only the mode change is posted to the client thread. The rest of this
                        // callback runs wherever the backend client calls it.
                        client.execute(() -> mode = CryptoMode.HOME);
                    }, this::cryptoError);
        });
    }

    /**
     * Stakes the draft amount and duration. It refuses locally when the amount is above the
     * withdrawable LWC balance, and otherwise sends a new random UUID with each request.
     */
    private void lockStake() {
        if (pendingStakeLwc > ItemManager.get().getCryptoBalance()) {
            cryptoError(isEnglish() ? "Insufficient LWC balance." : "Solde LWC insuffisant.");
            return;
        }
        ItemBackendClient.get().lockCryptoStake(pendingStakeLwc, pendingStakeDays,
                UUID.randomUUID().toString(), result -> {
                    // After a success, the wallet and the investment data are both refreshed with
                    // force so the new position and the lower balance appear without waiting for
                    // the throttle.
                    ItemBackendClient.get().fetchWallet(true);
                    updateInvestments(true);
                }, this::cryptoError);
    }

    /**
     * Claims one position by id. A success forces the same wallet and investment refresh as
     * locking a stake.
     */
    private void claimStake(String positionId) {
        ItemBackendClient.get().claimCryptoStake(positionId, result -> {
            ItemBackendClient.get().fetchWallet(true);
            updateInvestments(true);
        }, this::cryptoError);
    }

    /**
     * Shows an error as a prefixed red chat line on the client thread. It does nothing when the
     * in-game HUD is not available.
     */
    private void cryptoError(String value) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        client.execute(() -> {
            if (client.field_1705 != null) {
                client.field_1705.method_1743().method_1812(class_2561.method_43470(
                        "§8[§bPokéCrypto§8] §c" + localizeCryptoError(value)));
            }
        });
    }

    /** Convertit les codes d'erreur du backend en message lisible pour le joueur. */
    private String localizeCryptoError(String raw) {
        String value = raw == null ? "" : raw.trim();
        // Normalizes the code by uppercasing and replacing spaces with underscores, so
        // "insufficient lwc" matches INSUFFICIENT_LWC. Checks run in order and the first match
        // returns.
        String code = value.toUpperCase(Locale.ROOT).replace(' ', '_');
        boolean en = isEnglish();
        if (code.contains("INSUFFICIENT_POKÉDOLLAR") || code.contains("INSUFFICIENT_POKEDOLLAR")) {
            return en ? "Insufficient PokéDollar balance." : "Solde PokéDollar insuffisant.";
        }
        if (code.contains("INSUFFICIENT_LWC")) {
            return en ? "Insufficient withdrawable LWC balance."
                    : "Solde LWC retirable insuffisant.";
        }
        if (code.contains("STAKE_STILL_LOCKED")) {
            return en ? "This position is not available yet."
                    : "Cette position n'est pas encore disponible.";
        }
        if (code.contains("STAKE_NOT_FOUND")) {
            return en ? "This staking position could not be found."
                    : "Cette position de staking est introuvable.";
        }
        if (code.contains("STAKE_ALREADY_CLAIMED") || code.contains("STAKE_CLAIM_CONFLICT")) {
            return en ? "This staking position has already been claimed."
                    : "Cette position de staking a déjà été réclamée.";
        }
        if (code.contains("INVALID_STAKE_AMOUNT")) {
            return en ? "The staking amount is invalid." : "Le montant de staking est invalide.";
        }
        if (code.contains("IDEMPOTENCY_KEY_CONFLICT")) {
            return en ? "This operation conflicts with an earlier request. Please retry."
                    : "Cette opération entre en conflit avec une demande précédente. Réessayez.";
        }
        if (code.contains("NO_BANKER") || code.contains("NOT_A_BANKER")) {
            return en ? "No banker is currently available on Spawn or Wild."
                    : "Aucun banquier n'est actuellement disponible sur Spawn ou Wild.";
        }
        if (code.contains("SELF_BANKER_ALLOWANCE_TOO_LOW")) {
            return en ? "Your audited banker self-deposit allowance is too low. Reconcile the banker account first."
                    : "Votre plafond de dépôt autonome audité est insuffisant. Réconciliez d'abord le compte banquier.";
        }
        if (code.contains("WEEKLY_DEPOSIT_LIMIT_EXCEEDED")) {
            return en ? "The 15,000,000 P$ rolling 7-day deposit limit would be exceeded."
                    : "Le plafond glissant de 15 000 000 P$ de dépôts sur 7 jours serait dépassé.";
        }
        if (code.contains("DEPOSITS_BLOCKED_DURING_GENESIS_LAUNCH")) {
            return en ? "Regular deposits are paused until the Genesis launch distribution."
                    : "Les dépôts classiques sont suspendus jusqu’à la distribution du lancement Genesis.";
        }
        if (code.contains("LAUNCH_WALLET_CAP_EXCEEDED")) {
            return en ? "Your total Genesis investment cannot exceed 10,000,000 P$."
                    : "Votre investissement Genesis cumulé ne peut pas dépasser 10 000 000 P$.";
        }
        if (code.contains("SESSION") || code.contains("AUTHENTICATED_ACTOR")) {
            return en ? "Your VelneZa session must be reconnected."
                    : "Votre session VelneZa doit être reconnectée.";
        }
        if (code.contains("CONNECTION") || code.startsWith("ERREUR_5") || code.startsWith("ERREUR_JSON")) {
            return en ? "The PokéCrypto service is temporarily unreachable."
                    : "Le service PokéCrypto est temporairement inaccessible.";
        }
        // This check uses the original text and is case-sensitive. A message containing "balance"
        // or "Solde" is shown as it is, and anything else gets the generic rejected message.
        if (value.contains("balance") || value.contains("Solde")) return value;
        return en ? "The PokéCrypto operation was rejected. Please retry."
                : "L'opération PokéCrypto a été refusée. Réessayez.";
    }

    /**
     * Labels for a staking position's state. Anything other than the four known states, including
     * blank, shows as unknown.
     */
    private String localizedStakeState(String raw) {
        String state = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        return switch (state) {
            case "LOCKED" -> isEnglish() ? "Staked" : "Staké";
            case "CLAIMED" -> isEnglish() ? "Claimed" : "Réclamé";
            case "CANCELLED" -> isEnglish() ? "Cancelled" : "Annulé";
            case "FAILED" -> isEnglish() ? "Failed" : "Échec";
            default -> isEnglish() ? "Unknown" : "Inconnu";
        };
    }

    /**
     * OHLC-style summary of a price history, with change and percent change of the close against
     * the open.
     */
    private static final class MarketStats {
        private final double open, close, high, low, volume, change, changePercent;

        private MarketStats(double open, double close, double high, double low, double volume) {
            this.open = open;
            this.close = close;
            this.high = high;
            this.low = low;
            this.volume = volume;
            this.change = close - open;
            // Percent change is 0 when open is not positive. For example, open 100 and close 110
            // give change 10 and 10 %.
            this.changePercent = open > 0 ? change / open * 100D : 0D;
        }

        /**
         * History rows hold the time at index 0 and the price at index 1, with optional open,
         * high, low and volume at indexes 2 to 5. Missing or empty history gives flat stats at the
         * current price.
         */
        private static MarketStats from(List<double[]> history, double currentPrice) {
            // A current price that is not finite or is not positive becomes 0. In that case the
            // last history price is used as the close.
            double safeCurrent = Double.isFinite(currentPrice) && currentPrice > 0
                    ? currentPrice : 0;
            if (history == null || history.isEmpty()) {
                return new MarketStats(safeCurrent, safeCurrent, safeCurrent, safeCurrent, 0);
            }

            double[] first = history.get(0);
            double open = first.length > 2 ? first[2] : first[1];
            double close = safeCurrent > 0 ? safeCurrent : history.get(history.size() - 1)[1];
            // The high and low start from open and close, so the range always includes the live
            // price even when no candle reached it.
            double high = Math.max(open, close);
            double low = Math.min(open, close);
            double volume = 0;

            // Rows with fewer than 2 values are skipped, as are non-finite highs, lows and
            // volumes. Negative volumes count as 0.
            for (double[] point : history) {
                if (point.length < 2) continue;
                double pointHigh = point.length > 3 ? point[3] : point[1];
                double pointLow = point.length > 4 ? point[4] : point[1];
                if (Double.isFinite(pointHigh)) high = Math.max(high, pointHigh);
                if (Double.isFinite(pointLow)) low = Math.min(low, pointLow);
                if (point.length > 5 && Double.isFinite(point[5])) volume += Math.max(0, point[5]);
            }

            return new MarketStats(open, close, high, low, volume);
        }
    }

    /**
     * Inclusive edge test in screen coordinates, so a point on the right or bottom edge also
     * counts as inside.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx <= x + w && my >= y && my <= y + h;
    }
    /**
     * Returns 0 for a null object or a missing or JSON-null entry. Anything else is read with
     * Gson's getAsDouble.
     */
    private static double number(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsDouble() : 0D;
    }
    /**
     * Returns an empty string for a null object or a missing or JSON-null entry, so callers can
     * test with isBlank instead of null.
     */
    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : "";
    }
}
