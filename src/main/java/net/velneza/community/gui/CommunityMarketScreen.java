/*
 * Draws a full-screen market for one community and turns clicks into market API calls. refreshNow
 * loads either this community's dashboard or a cursor page of the public market into JSON arrays,
 * and render reads those arrays. Every control drawn registers a Hit that the mouse handler
 * replays, so clicks act on the last frame's layout. Every write (publish, buy, cancel, confirm,
 * revalidate) goes through mutate, which allows one request at a time and holds off refreshes
 * until it settles. Buying takes two steps: a price quote opens a confirmation dialog, and only
 * that dialog sends the purchase.
 */
package net.velneza.community.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.velneza.arena.gui.ArenaModernButton;
import net.velneza.auction.AuctionAssetRenderer;
import net.velneza.auction.AuctionManager;
import net.velneza.auction.AuctionState;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.community.CommunityApiClient;
import net.velneza.community.CommunityManager;
import net.velneza.community.model.CommunityData;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.dressing.gui.DressingScreen;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/** Full-screen Community Market. */
public final class CommunityMarketScreen extends class_437 {
    /**
     * Tab indices double as positions in drawTabs' label array, so their order must match it.
     */
    private static final int TAB_OFFERS = 0;
    private static final int TAB_SELL = 1;
    private static final int TAB_ORDERS = 2;
    private static final int TAB_SALES = 3;
    /**
     * Delay, counted from the last refresh response rather than the request, before the tick
     * handler reloads the data.
     */
    private static final long REFRESH_MS = 5_000L;

    /**
     * Clickable rectangle rebuilt every frame; edges are inclusive, so a point exactly on x + w
     * still hits.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) {
            return mx >= x && mx <= x + w && my >= y && my <= y + h;
        }
    }

    private final class_437 parent;
    private final CommunityData community;
    private final boolean publicMarket;
    /**
     * Cursor sent to the public-market fetch, where empty asks for the first page. publicNext
     * holds the cursor the last response reported, and Next copies it over only when it is not
     * blank.
     */
    private String publicCursor = "";
    private String publicNext = "";
    /**
     * Each array is replaced as a whole by an accepted response and never changed in place.
     */
    private JsonArray offers = new JsonArray();
    private JsonArray myOrders = new JsonArray();
    private JsonArray myListings = new JsonArray();
    private JsonArray mySales = new JsonArray();

    /**
     * Already filtered to items that can be listed; selectedBackpack indexes into this list, not
     * into the full inventory.
     */
    private List<ItemBackendClient.BackendItem> backpack = List.of();
    /**
     * Cleared at the start of every render and refilled while drawing; the click handler walks it
     * backwards so the control drawn last, on top, wins.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Held in a field so the same instance that was registered can later be removed.
     */
    private final Consumer<List<ItemBackendClient.BackendItem>> inventoryListener = this::acceptInventory;

    private class_342 itemIdField;
    private class_342 nameField;
    private class_342 quantityField;
    private class_342 priceField;
    private class_342 searchField;

    private int tab;
    private int selectedBackpack = -1;
    private int offerSort;
    /**
     * True selects manual Minecraft-item listings instead of Backpack items; it decides which
     * fields show and which create call is sent.
     */
    private boolean manual;
    /**
     * Must be ticked before a manual listing is submitted.
     */
    private boolean manualDeclaration;
    /**
     * Set only for a load that starts with all four arrays empty, so periodic refreshes don't
     * cover the screen with the sync panel.
     */
    private boolean loading;
    /**
     * Set while a quote or write request is in flight; it blocks new writes and refreshNow until
     * the callback clears it.
     */
    private boolean mutationPending;
    private boolean listenerRegistered;
    /**
     * Pixel offset of whichever list the current tab shows; salesListingScroll is the separate
     * offset of the active-listings grid on the sales tab.
     */
    private double scroll;
    private double salesListingScroll;
    private double marketPrice;
    private double walletLwc;
    private double walletPokedollar;
    /**
     * Incremented per refresh; a response whose captured number no longer equals it is discarded,
     * so only the newest request updates the screen.
     */
    private long loadRevision;
    private long nextRefreshAt;
    /**
     * Server clock minus local clock at the last response; adding it to System.currentTimeMillis()
     * estimates server time for the expiry and quote countdowns.
     */
    private long serverOffsetMs;
    private String status = "";
    /**
     * Deep copy of the clicked offer with the quote's fields written over it; non-null means the
     * confirmation dialog is open and takes every click.
     */
    private JsonObject pendingPurchase;
    /**
     * Row under the cursor in this frame, set by the card and row drawers and read for the tooltip
     * after widgets are drawn.
     */
    private JsonObject hovered;

    /**
     * Layout rectangles computed in the setup method; renderSales temporarily rewrites bodyY and
     * bodyH.
     */
    private int panelX, panelY, panelW, panelH;
    private int bodyX, bodyY, bodyW, bodyH;
    private int salesListingY, salesListingH;
    // Scrollbar drag state
    private boolean draggingScrollbar = false;
    /**
     * Mouse y and scroll value captured when a drag starts; the drag handler moves scroll relative
     * to these.
     */
    private float dragStartMouseY = 0;
    private double dragStartScroll = 0;
    /**
     * Sizes of the last overflowing list drawn in the frame; both stay 0 when nothing overflowed,
     * which disables dragging.
     */
    private int activeScrollContentHeight = 0;
    private int activeScrollViewHeight = 0;

    public CommunityMarketScreen(class_437 parent, CommunityData community) {
        this(parent, community, false);
    }

    /**
     * The title text is chosen once, from the language setting at construction.
     */
    public CommunityMarketScreen(class_437 parent, CommunityData community, boolean publicMarket) {
        super(class_2561.method_43470(LanguageUtil.isEnglish() ? "Community Market" : "Marché communautaire"));
        this.publicMarket = publicMarket;
        this.parent = parent;
        this.community = community;
    }

    /**
     * Returns false whenever this screen has no community or community id, whatever the argument.
     */
    public boolean isForCommunity(String communityId) {
        // A missing community id is accepted; otherwise it must match this screen's community.
        return community != null && community.id != null
                && (communityId == null || communityId.isBlank() || community.id.equals(communityId));
    }

    @Override
    protected void method_25426() {
        method_37067();
        // The panel fills the screen minus a 6px margin on each side, bounded to 380–1080 wide and
        // 260–600 high. A 500×300 screen gives panelW 488, panelH 288, panelX 6 and panelY 6. The
        // body starts 76px below the panel top to leave room for the header and tabs.
        panelW = Math.max(380, Math.min(1080, field_22789 - 12));
        panelH = Math.max(260, Math.min(600, field_22790 - 12));
        panelX = (field_22789 - panelW) / 2;
        panelY = (field_22790 - panelH) / 2;
        bodyX = panelX + 14;
        bodyY = panelY + 76;
        bodyW = panelW - 28;
        bodyH = panelH - 98;

        method_37063(new ArenaModernButton(panelX + 10, panelY + 10, 68, 20, class_2561.method_43470(tr("‹ Retour", "‹ Back")), button -> method_25419(), 2));
        // The form takes the right 40% of the body, at least 160px; with bodyW 460 that is 184px.
        int formW = Math.max(160, bodyW * 40 / 100);
        int formX = bodyX + bodyW - formW + 10;
        // bodyY + 144 equals renderSell's formY (areaY + 116, where areaY = bodyY + 28), and the
        // labels there are drawn 9px above each field; changing one offset without the other
        // misaligns them.
        int fieldY = bodyY + 28 + 116;
        itemIdField = field(formX, fieldY, formW - 20, tr("ID Minecraft (modid:item)", "Minecraft ID (modid:item)"));
        nameField = field(formX, fieldY + 28, formW - 20, tr("Nom affiché", "Display name"));
        // Quantity takes about a third of the row, at least 68px, and price gets the rest after an
        // 8px gap.
        int qtyW = Math.max(68, (formW - 28) / 3);
        int priceW = formW - 20 - qtyW - 8;
        quantityField = field(formX, fieldY + 56, qtyW, tr("Quantité", "Quantity"));
        priceField = field(formX + qtyW + 8, fieldY + 56, priceW, tr("Prix demandé (P$)", "Asking price (P$)"));
        searchField = field(bodyX + 8, bodyY + 4, Math.max(120, Math.min(260, bodyW - 240)), tr("🔍 Rechercher nom, rareté, vendeur…", "🔍 Search name, rarity, seller…"));
        // Defaults of one item at 1000 P$, so a first listing is valid without typing.
        quantityField.method_1852("1"); priceField.method_1852("1000");
        refreshFieldVisibility();

        // Paging buttons exist only for the public market; each resets scroll and refreshes at
        // once with the new cursor.
        if (publicMarket) {
            method_37063(new ArenaModernButton(panelX + panelW - 184, panelY + 10, 82, 20, class_2561.method_43470(tr("Début", "First")), b -> { publicCursor = ""; scroll = 0; refreshNow(); }, 2));
            method_37063(new ArenaModernButton(panelX + panelW - 96, panelY + 10, 82, 20, class_2561.method_43470(tr("Suite", "Next")), b -> {
                if (!publicNext.isBlank()) { publicCursor = publicNext; scroll = 0; refreshNow(); }
            }, 2));
        }
        // The flag keeps the listener from being added twice if this setup runs again on the same
        // screen.
        if (!listenerRegistered) {
            ItemBackendClient.get().onInventoryUpdate(inventoryListener);
            listenerRegistered = true;
        }
        // The cached inventory fills the picker at once, while fetchInventory asks for fresh data
        // that arrives through the listener.
        acceptInventory(ItemBackendClient.getCachedInventory());
        ItemBackendClient.get().fetchInventory();
        refreshNow();
    }

    /**
     * Builds a 19px-high text field labelled with the placeholder, registers it through
     * method_37063 and returns it so the caller keeps a reference.
     */
    private class_342 field(int x, int y, int w, String placeholder) {
        class_342 field = new class_342(field_22793, x, y, w, 19, class_2561.method_43470(placeholder));
        field.method_47404(class_2561.method_43470("§8" + placeholder));
        field.method_1880(160);
        method_37063(field);
        return field;
    }

    /**
     * Called directly and from the inventory listener; the update is posted through
     * field_22787.execute rather than applied in place, and when field_22787 is null the data is
     * dropped. A null list counts as empty.
     */
    private void acceptInventory(List<ItemBackendClient.BackendItem> items) {
        if (field_22787 == null) return;
        field_22787.execute(() -> {
            // Keeps only items with a positive quantity that are tradeable, not locked, not
            // permanently untradeable, and not equipped as a cosmetic or instrument.
            backpack = (items == null ? List.<ItemBackendClient.BackendItem>of() : items).stream()
                    .filter(item -> item.quantity > 0 && item.effectiveTradeable && !item.locked
                            && !item.permanentUntradeable && !item.isEquippedCosmetic && !item.isEquippedInstrument)
                    .toList();
            // An index past the end of the new list clears the selection; an index still in range
            // is kept as it is.
            if (selectedBackpack >= backpack.size()) selectedBackpack = -1;
        });
    }

    /**
     * Does nothing without a community id or while a write is pending, so a refresh cannot race a
     * write's result; mutate calls it again once the write settles.
     */
    public void refreshNow() {
        if (community == null || community.id == null || mutationPending) return;
        long request = ++loadRevision;
        loading = offers.isEmpty() && myOrders.isEmpty() && myListings.isEmpty() && mySales.isEmpty();
        // publicMarket picks the endpoint: the cursor page of the public market, or this
        // community's dashboard.
        CompletableFuture<JsonObject> query = publicMarket
                ? CommunityManager.get().getApi().fetchPublicMarket(community.id, publicCursor)
                : CommunityManager.get().getApi().fetchMarketDashboard(community.id);
        query.whenComplete((result, error) -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                // A newer refresh has started since this one, so this result is stale and ignored.
                if (request != loadRevision) return;
                loading = false;
                // The next automatic refresh is scheduled even after an error, so a failed load is
                // retried every five seconds.
                nextRefreshAt = VelneZaTime.monotonicMillis() + REFRESH_MS;
                // A response for another community is treated like an error and leaves the current
                // arrays untouched.
                if (error != null || result == null || !community.id.equals(string(result, "community_id"))) {
                    status = "§c" + localError(error);
                    return;
                }
                publicNext = string(result, "next_cursor");
                offers = array(result, "offers");
                // Kept: only open orders, listings that are active or need revalidation, and sales
                // not cancelled, refunded or expired.
                myOrders = onlyOpen(array(result, "my_orders"));
                myListings = onlyListings(array(result, "my_listings"));
                mySales = withoutCancelled(array(result, "my_sales"));
                // Missing pricing or wallet values read as 0; a zero market price hides the
                // exchange-rate text in the header.
                marketPrice = decimal(object(result, "pricing"), "market_price_pokedollar_per_lwc");
                walletLwc = decimal(object(result, "viewer_wallet"), "balance_lwc");
                walletPokedollar = decimal(object(result, "viewer_wallet"), "balance_pokedollar_equivalent");
                // Offset is server minus local time; a server time of 1,000,500 against a local
                // 1,000,000 gives +500, which the countdowns add to local time.
                serverOffsetMs = integer(result, "server_now_ms") - System.currentTimeMillis();
                // Only an error message is cleared on success; a green success message from mutate
                // survives the refresh it triggers.
                if (status.startsWith("§c")) status = "";
            });
        });
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // Reloads once the scheduled refresh time has passed, unless a write is pending.
        if (!mutationPending && VelneZaTime.monotonicMillis() >= nextRefreshAt) refreshNow();
    }

    /**
     * Switching tabs resets both scroll offsets, closes any pending purchase and reloads.
     */
    private void setTab(int next) {
        tab = next; scroll = 0; salesListingScroll = 0; pendingPurchase = null; hovered = null;
        refreshFieldVisibility(); refreshNow();
    }

    /**
     * The item id and name fields show only on the Sell tab in manual mode, quantity and price on
     * either Sell mode, and search only on Offers. The null checks cover calls made before the
     * fields exist.
     */
    private void refreshFieldVisibility() {
        boolean sell = tab == TAB_SELL;
        if (itemIdField != null) itemIdField.method_1862(sell && manual);
        if (nameField != null) nameField.method_1862(sell && manual);
        if (quantityField != null) quantityField.method_1862(sell);
        if (priceField != null) priceField.method_1862(sell);
        if (searchField != null) searchField.method_1862(tab == TAB_OFFERS);
    }

    /**
     * Because method_25420 is overridden to draw nothing, this is the only backdrop pass. It takes
     * one path when field_22787.field_1687 is set and calls the superclass background otherwise.
     */
    private void renderBackdropFirst(class_332 ctx, float delta) {
        if (field_22787 != null && field_22787.field_1687 != null) { method_57734(delta); method_52752(ctx); }
        else super.method_25420(ctx, 0, 0, delta);
        ctx.method_51452();
    }

    /**
     * Draw order matters: backdrop and panel first, then the tab body, then the widgets through
     * the superclass pass, then the tooltip, and the purchase dialog last so it covers everything,
     * text fields included.
     */
    @Override
    public void method_25394(class_332 ctx, int mx, int my, float delta) {
        renderBackdropFirst(ctx, delta);
        // Hits and hovered are rebuilt by this frame's drawing.
        hits.clear();
        hovered = null;
        // Reset so that only a list drawn with overflow in this frame enables scrollbar dragging.
        activeScrollContentHeight = 0;
        activeScrollViewHeight = 0;
        ctx.method_25294(0, 0, field_22789, field_22790, -301791470);
        ModernRenderer.drawGlassRect(ctx, panelX, panelY, panelW, panelH, 12, -100200161);
        ModernRenderer.drawRoundedRectWithBorder(ctx, panelX, panelY, panelW, panelH, 12, 0, 1345895928, 1);
        ModernRenderer.drawVerticalGradient(ctx, panelX + 2, panelY + 2, panelW - 4, 44, 540589560, 0);
        ctx.method_25300(field_22793, "§6✦ §f§l" + tr("HÔTEL DES VENTES COMMUNAUTAIRE", "COMMUNITY AUCTION HOUSE"), field_22789 / 2, panelY + 10, -1);
        String tagStr = community != null && community.tag != null ? "§e[" + community.tag + "] " : "";
        String commStr = tagStr + "§f" + (community != null ? community.name : "");
        String balanceLwcStr = "§b✦ " + AuctionManager.formatLwc(walletLwc) + " LWC";
        String balanceP$Str = "§6⛁ " + AuctionManager.formatPokedollar(walletPokedollar) + " P$";
        String rateStr = marketPrice > 0 ? " §8• §71 LWC = §e" + AuctionManager.formatPokedollar(marketPrice) + " P$" : "";
        String subtitle = commStr + " §8• " + balanceLwcStr + " §8(" + balanceP$Str + "§8)" + rateStr;
        // The subtitle is clipped to panelW - 160 pixels before centring.
        ctx.method_25300(field_22793, field_22793.method_27523(subtitle, panelW - 160), field_22789 / 2, panelY + 25, -7035976);
        drawTabs(ctx, mx, my);
        if (tab == TAB_OFFERS) renderOffers(ctx, mx, my);
        else if (tab == TAB_SELL) renderSell(ctx, mx, my);
        else if (tab == TAB_ORDERS) renderOrders(ctx, myOrders, false, mx, my);
        else renderSales(ctx, mx, my);
        if (!status.isBlank()) ctx.method_25300(field_22793, status, field_22789 / 2, panelY + panelH - 14, -1);
        if (loading) drawCenteredPanel(ctx, tr("Synchronisation du marché…", "Synchronizing market…"), -13058568);
        super.method_25394(ctx, mx, my, delta);
        // No tooltip while the dialog is open, since the dialog is drawn over it.
        if (hovered != null && pendingPurchase == null) drawMarketTooltip(ctx, hovered, mx, my);
        if (pendingPurchase != null) renderPurchaseConfirmation(ctx, mx, my);
    }

    private void drawTabs(class_332 ctx, int mx, int my) {
        String[] labels = { "🛒 " + tr("Offres", "Offers"), "📦 " + tr("Vendre", "Sell"), "📋 " + tr("Mes ordres", "My orders"), "💰 " + tr("Mes ventes", "My sales") };
        int gap = 6;
        int x = panelX + 14, y = panelY + 44;
        // Splits the panel's inner width, minus three 6px gaps, into four; panelW 488 gives (460 -
        // 18) / 4 = 110.
        int w = (panelW - 28 - gap * 3) / 4;
        for (int i = 0; i < labels.length; i++) {
            // In the public market Sell and Sales are skipped, but the other tabs keep their slot
            // positions, so Orders stays in the third slot.
            if (publicMarket && (i == TAB_SELL || i == TAB_SALES)) continue;
            int bx = x + i * (w + gap);
            boolean selected = tab == i;
            boolean hover = inside(mx, my, bx, y, w, 24);
            int bg = selected ? -15844769 : hover ? -15718334 : 1879841065;
            int border = selected ? -13058568 : hover ? -1875329544 : 809025016;
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, y, w, 24, 6, bg, border, 1);
            if (selected) ctx.method_25294(bx + 4, y + 22, bx + w - 4, y + 24, -13058568);
            String count = tabCount(i);
            String label = (selected ? "§b§l" : hover ? "§f" : "§7") + labels[i] + count;
            ctx.method_25300(field_22793, label, bx + w / 2, y + 7, -1);
            final int target = i;
            hits.add(new Hit(bx, y, w, 24, () -> setTab(target)));
        }
    }

    /**
     * Sell shows no count; Sales counts active listings plus recorded sales.
     */
    private String tabCount(int target) {
        int count = target == TAB_OFFERS ? offers.size() : target == TAB_ORDERS ? myOrders.size()
                : target == TAB_SALES ? myListings.size() + mySales.size() : -1;
        return count < 0 ? "" : " §8(" + count + ")";
    }

    private void renderOffers(class_332 ctx, int mx, int my) {
        int toolbarH = 28;
        ModernRenderer.drawRoundedRectWithBorder(ctx, bodyX, bodyY, bodyW, toolbarH, 7, -804577743, 1079433215, 1);
        String[] sorts = { "⏱ " + tr("Récent", "Recent"), "▲ " + tr("Prix", "Price"), "▼ " + tr("Prix", "Price") };
        int bw = 64, gap = 5;
        // Three 64px sort buttons are right-aligned in the toolbar, and the offer count is drawn
        // 80px left of them only when the body is at least 480 wide. Changing the sort resets
        // scroll.
        int start = bodyX + bodyW - (bw + gap) * sorts.length - 4;
        for (int i = 0; i < sorts.length; i++) {
            final int value = i;
            drawButton(ctx, start + i * (bw + gap), bodyY + 3, bw, 22, offerSort == i, sorts[i], mx, my, () -> { offerSort = value; scroll = 0; });
        }
        // Filtered and sorted from offers on every frame, so typing in search takes effect without
        // a reload.
        JsonArray visible = visibleOffers();
        if (bodyW >= 480) {
            ctx.method_51433(field_22793, "§7" + visible.size() + " / " + offers.size() + " " + tr("offres", "offers"), start - 80, bodyY + 10, -7035976, false);
        }
        renderListingGrid(ctx, visible, bodyY + toolbarH + 8, bodyH - toolbarH - 8, mx, my, false);
    }

    /**
     * Shared by Offers and the sales tab's listing grid; it reads and clamps the shared scroll
     * field, which renderSales swaps before calling.
     */
    private void renderListingGrid(class_332 ctx, JsonArray rows, int y, int h, int mx, int my, boolean salesMode) {
        int gap = 6;
        int cols = CommunityMarketLayout.columns(bodyW);
        int card = CommunityMarketLayout.cardSize(bodyW, gap);
        // Ceiling division: 7 rows in 3 columns need (7 + 2) / 3 = 3 grid rows.
        int rowsCount = (rows.size() + cols - 1) / cols;
        // The trailing gap is dropped, so 3 rows of 100px cards with 6px gaps give 3 × 106 - 6 =
        // 312px.
        int content = rowsCount * (card + gap) - (rowsCount > 0 ? gap : 0);
        // Clamping here pulls back a scroll offset that a wheel event or a shrinking list left
        // past the end.
        clampScroll(content, h);
        ctx.method_44379(bodyX, y, bodyX + bodyW, y + h);
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            int x = bodyX + (i % cols) * (card + gap);
            int cy = y + (i / cols) * (card + gap) - (int) scroll;
            // Cards wholly outside the strip are skipped; partly visible ones are drawn and cut by
            // the clip set above.
            if (cy + card >= y && cy <= y + h) drawListingCard(ctx, row, x, cy, card, mx, my, salesMode);
        }
        ctx.method_44380();
        drawScrollbar(ctx, bodyX + bodyW - 2, y, h, content, mx, my);
        if (rows.isEmpty()) drawEmpty(ctx, y + h / 2, salesMode ? tr("Aucune annonce active.", "No active listing.") : tr("Aucune offre disponible actuellement.", "No offer is currently available."));
    }

    private void drawListingCard(class_332 ctx, JsonObject row, int x, int y, int size, int mx, int my, boolean salesMode) {
        boolean hover = inside(mx, my, x, y, size, size);
        // The seller is compared with the local player after removing dashes and lowercasing, so
        // either UUID form matches.
        boolean mine = localUuid().equals(clean(string(row, "seller_uuid")));
        int rarity = rarityColor(string(row, "rarity"));
        int bg = hover ? -15456190 : -200533975;
        // A hovered card gets the full rarity colour as its border; other cards get the same
        // colour with alpha 95.
        int border = hover ? rarity : withAlpha(rarity, 95);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, size, size, 8, bg, border, 1);
        ModernRenderer.drawVerticalGradient(ctx, x + 1, y + 1, size - 2, Math.max(18, size / 3), withAlpha(rarity, 45), 0);
        // The preview is 36px smaller than the card, kept within 24–46px.
        int preview = Math.max(24, Math.min(46, size - 36));
        renderPreview(ctx, row, x + (size - preview) / 2, y + 8, preview);
        drawPill(ctx, x + 5, y + 5, "×" + integer(row, "quantity"), -804888762, -13315175);
        ctx.method_25300(field_22793, field_22793.method_27523("§f§l" + localizedName(row), size - 10), x + size / 2, y + preview + 12, -1);
        ctx.method_25300(field_22793, field_22793.method_27523("§6" + AuctionManager.formatPokedollar(decimal(row, "price_pokedollar")) + " P$", size - 8), x + size / 2, y + size - 24, -11930);
        ctx.method_25300(field_22793, field_22793.method_27523("§b≈ " + AuctionManager.formatLwc(decimal(row, "price_lwc")) + " LWC", size - 8), x + size / 2, y + size - 12, -9967367);
        if (hover) hovered = row;
        // Another player's offer makes the whole card a purchase-quote button. Own offers and the
        // sales grid get a small corner button instead, which revalidates a listing in
        // REVALIDATION_REQUIRED and cancels anything else.
        if (!salesMode && !mine) {
            hits.add(new Hit(x, y, size, size, () -> requestPurchaseQuote(row)));
        } else {
            int bx = x + size - 19, by = y + 4;
            boolean cancel = inside(mx, my, bx, by, 15, 15);
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, 15, 15, 4, cancel ? -2349530 : -796975843, -1096636, 1);
            ctx.method_25300(field_22793, "✕", bx + 7, by + 4, -1);
            hits.add(new Hit(bx, by, 15, 15, () -> {
                if ("REVALIDATION_REQUIRED".equals(string(row, "status"))) revalidate(row); else cancelListing(row);
            }));
        }
    }

    /**
     * The left side picks the item (Backpack grid or manual declaration). The right side shows the
     * preview, the price conversion and the publish button. The text fields drawn there are the
     * widgets created during setup.
     */
    private void renderSell(class_332 ctx, int mx, int my) {
        int gap = 12;
        // The left area takes 58% of the body, at least 180px; the right side gets what remains
        // after a 12px gap.
        int leftW = Math.max(180, bodyW * 58 / 100);
        int rightX = bodyX + leftW + gap;
        int rightW = bodyW - leftW - gap;
        int toggleH = 22;
        int half = (bodyW - gap) / 2;
        // Switching mode drops the selection and scroll and updates which fields show.
        drawButton(ctx, bodyX, bodyY, half, toggleH, !manual, "🎒 " + tr("Backpack sécurisé (Automatique)", "Secured Backpack (Atomic)"), mx, my, () -> { manual = false; selectedBackpack = -1; scroll = 0; refreshFieldVisibility(); });
        drawButton(ctx, bodyX + half + gap, bodyY, half, toggleH, manual, "📦 " + tr("Objet Minecraft (Remise manuelle)", "Minecraft Item (Manual Delivery)"), mx, my, () -> { manual = true; selectedBackpack = -1; scroll = 0; refreshFieldVisibility(); });
        int areaY = bodyY + 28;
        int areaH = bodyH - 28;
        ModernRenderer.drawRoundedRectWithBorder(ctx, bodyX, areaY, leftW, areaH, 8, -1341516764, 809025016, 1);
        ModernRenderer.drawRoundedRectWithBorder(ctx, rightX, areaY, rightW, areaH, 8, -1341516764, 809025016, 1);
        if (!manual) renderBackpackPicker(ctx, bodyX + 8, areaY + 8, leftW - 16, areaH - 16, mx, my);
        else {
            ctx.method_25300(field_22793, "§6📦", bodyX + leftW / 2, areaY + 30, -11930);
            ctx.method_25300(field_22793, "§f§l" + tr("Remise d'objet physique en jeu", "In-game Physical Item Delivery"), bodyX + leftW / 2, areaY + 52, -1);
            ctx.method_25300(field_22793, "§7" + tr("Les LWC de l'acheteur restent sous séquestre", "Buyer LWC is escrowed until both players confirm"), bodyX + leftW / 2, areaY + 68, -7035976);
            ctx.method_25300(field_22793, "§7" + tr("jusqu'à la validation des deux joueurs.", "in the Community Market menu."), bodyX + leftW / 2, areaY + 80, -7035976);
            int ackY = areaY + 110;
            drawButton(ctx, bodyX + 16, ackY, leftW - 32, 26, manualDeclaration, (manualDeclaration ? "☑ " : "☐ ") + tr("Je certifie posséder et pouvoir remettre cet objet", "I certify I own and can deliver this item"), mx, my, () -> manualDeclaration = !manualDeclaration);
        }
        // selectedSellPreview returns null when nothing is chosen, and then the prompt shows
        // instead of a preview.
        JsonObject selected = selectedSellPreview();
        ctx.method_25300(field_22793, "§b✦ §f§l" + tr("APERÇU DE LA VENTE", "SALE PREVIEW"), rightX + rightW / 2, areaY + 10, -9967367);
        if (selected != null) {
            int previewSize = 50;
            renderPreview(ctx, selected, rightX + rightW / 2 - previewSize / 2, areaY + 28, previewSize);
            ctx.method_25300(field_22793, field_22793.method_27523("§f§l" + localizedName(selected), rightW - 14), rightX + rightW / 2, areaY + 82, -1);
            String rarity = string(selected, "rarity");
            if (!rarity.isBlank()) {
                ctx.method_25300(field_22793, "§7" + tr("Rareté : ", "Rarity: ") + rarityLabel(rarity), rightX + rightW / 2, areaY + 95, rarityColor(rarity));
            }
        } else {
            ctx.method_25300(field_22793, "§8" + tr("Sélectionnez un objet dans votre Backpack", "Select an item from your Backpack"), rightX + rightW / 2, areaY + 50, -10193781);
        }
        int formY = areaY + 116;
        if (manual) {
            ctx.method_51433(field_22793, "§7" + tr("ID Minecraft :", "Minecraft ID:"), rightX + 10, formY - 9, -3418655, false);
            ctx.method_51433(field_22793, "§7" + tr("Nom affiché :", "Display Name:"), rightX + 10, formY + 28 - 9, -3418655, false);
            ctx.method_51433(field_22793, "§b" + tr("Quantité :", "Qty:"), rightX + 10, formY + 56 - 9, -13058568, false);
            ctx.method_51433(field_22793, "§e" + tr("Prix (P$) :", "Price (P$):"), rightX + 10 + 76, formY + 56 - 9, -11930, false);
        } else {
            ctx.method_51433(field_22793, "§b" + tr("Quantité :", "Qty:"), rightX + 10, formY + 56 - 9, -13058568, false);
            ctx.method_51433(field_22793, "§e" + tr("Prix unitaire en P$ :", "Unit Price in P$:"), rightX + 10 + 76, formY + 56 - 9, -11930, false);
        }
        // An unparsable price reads as 0 here, so the preview shows 0 while createListing reports
        // the error on publish.
        long p = parsePrice();
        double estimate = CommunityMarketLayout.estimateLwc(p, marketPrice);
        // Puts the price box at areaY + 200 when there is room, otherwise 65px above the bottom of
        // the area, so it stays above the publish button at areaH - 30.
        int priceY = Math.min(areaY + 200, areaY + areaH - 65);
        ModernRenderer.drawRoundedRectWithBorder(ctx, rightX + 8, priceY, rightW - 16, 28, 6, 1611273252, 1077460472, 1);
        ctx.method_25300(field_22793, "§6" + AuctionManager.formatPokedollar(p) + " P$  §8➔  §b≈ " + AuctionManager.formatLwc(estimate) + " LWC", rightX + rightW / 2, priceY + 5, -11930);
        ctx.method_25300(field_22793, "§8" + tr("Conversion sécurisée au cours serveur", "Secured at server rate"), rightX + rightW / 2, priceY + 16, -10193781);
        int by = areaY + areaH - 30;
        // Publish stays clickable while a write is pending; createListing returns early in that
        // case.
        drawButton(ctx, rightX + 8, by, rightW - 16, 24, false, mutationPending ? tr("Publication…", "Publishing…") : "✦ " + tr("PUBLIER L’OFFRE", "PUBLISH LISTING"), mx, my, this::createListing);
    }

    private void renderBackpackPicker(class_332 ctx, int x, int y, int w, int h, int mx, int my) {
        // Column count follows the width at about 68px per card, limited to 2–6; w = 300 gives 4
        // columns of max(55, (300 - 15) / 4) = 71px.
        int gap = 5, cols = Math.min(6, Math.max(2, w / 68)), card = Math.max(55, (w - gap * (cols - 1)) / cols);
        int rows = (backpack.size() + cols - 1) / cols;
        // Unlike the listing grid, this content height keeps the trailing gap.
        int content = rows * (card + gap);
        clampScroll(content, h);
        ctx.method_44379(x, y, x + w, y + h);
        for (int i = 0; i < backpack.size(); i++) {
            int bx = x + (i % cols) * (card + gap), by = y + (i / cols) * (card + gap) - (int) scroll;
            // Cells wholly outside the clip area are skipped, so they register no hit.
            if (by + card < y || by > y + h) continue;
            ItemBackendClient.BackendItem item = backpack.get(i);
            JsonObject row = backpackRow(item);
            boolean chosen = i == selectedBackpack;
            boolean hover = inside(mx, my, bx, by, card, card);
            int bg = chosen ? -15255462 : hover ? -15457222 : -401860825;
            int border = chosen ? -13058568 : hover ? -1875329544 : withAlpha(rarityColor(item.rarity), 80);
            ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, card, card, 7, bg, border, 1);
            if (chosen) ModernRenderer.drawRoundedRectWithBorder(ctx, bx - 1, by - 1, card + 2, card + 2, 8, 0, -13058568, 1);
            int preview = Math.min(34, card - 28);
            renderPreview(ctx, row, bx + (card - preview) / 2, by + 6, preview);
            ctx.method_25300(field_22793, field_22793.method_27523("§f" + localizedName(row), card - 8), bx + card / 2, by + card - 20, -1);
            ctx.method_25300(field_22793, "§a×" + item.quantity, bx + card / 2, by + card - 10, -13315175);
            final int index = i;
            // Selection is by position in the filtered backpack list.
            hits.add(new Hit(bx, by, card, card, () -> selectedBackpack = index));
            if (hover) hovered = row;
        }
        ctx.method_44380();
        drawScrollbar(ctx, x + w - 2, y, h, content, mx, my);
        if (backpack.isEmpty()) drawEmpty(ctx, y + h / 2, tr("Aucun objet échangeable dans le Backpack.", "No tradeable Backpack item."));
    }

    /**
     * Draws one 66px row per order with 6px spacing, so content grows 72px per row. With sales
     * true it draws the sales list and relies on the bodyY and bodyH that renderSales sets.
     */
    private void renderOrders(class_332 ctx, JsonArray rows, boolean sales, int mx, int my) {
        int rowH = 66, content = rows.size() * (rowH + 6);
        clampScroll(content, bodyH);
        ctx.method_44379(bodyX, bodyY, bodyX + bodyW, bodyY + bodyH);
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i).getAsJsonObject();
            int y = bodyY + i * (rowH + 6) - (int) scroll;
            if (y + rowH < bodyY || y > bodyY + bodyH) continue;
            drawOrderRow(ctx, row, bodyX, y, bodyW, rowH, sales, mx, my);
        }
        ctx.method_44380();
        drawScrollbar(ctx, bodyX + bodyW - 2, bodyY, bodyH, content, mx, my);
        if (rows.isEmpty()) drawEmpty(ctx, bodyY + bodyH / 2, sales ? tr("Aucune vente enregistrée.", "No recorded sale.") : tr("Aucun ordre en cours. Les achats terminés disparaissent de cette vue.", "No open order. Completed purchases leave this view."));
    }

    /**
     * The upper part shows the seller's active listings as a grid with its own scroll offset; the
     * lower part shows the sales list.
     */
    private void renderSales(class_332 ctx, int mx, int my) {
        int titleH = 22;
        ctx.method_51433(field_22793, "§b§l" + tr("ANNONCES ACTIVES", "ACTIVE LISTINGS") + " §8(" + myListings.size() + ")", bodyX, bodyY + 5, -1, false);
        // The listing area is 45% of the body, at least 80px, but no taller than 110px per started
        // group of eight listings; with bodyH 400 and 3 listings it is min(180, 110) = 110.
        int listingH = Math.min(Math.max(80, bodyH * 45 / 100), Math.max(80, ((myListings.size() + 7) / 8) * 110));
        this.salesListingY = bodyY + titleH; this.salesListingH = listingH;
        // The grid code uses the shared scroll field, so the grid's own offset is swapped in for
        // the call, the clamped value is saved back, and the previous scroll is restored.
        double prior = scroll; scroll = salesListingScroll; renderListingGrid(ctx, myListings, salesListingY, listingH, mx, my, true); salesListingScroll = scroll; scroll = prior;
        int ordersY = bodyY + titleH + listingH + 10;
        int ordersH = bodyY + bodyH - ordersY;
        // The sales list is drawn only when more than 35px remain, enough for its 17px heading and
        // part of a row.
        if (ordersH > 35) {
            ctx.method_51433(field_22793, "§6§l" + tr("VENTES ET RÈGLEMENTS", "SALES & SETTLEMENTS") + " §8(" + mySales.size() + ")", bodyX, ordersY, -1, false);
            // renderOrders reads bodyY and bodyH, so they are narrowed to the lower area and
            // restored afterwards; later drawing and the scrollbar click zone read the full body
            // values.
            int saveY = bodyY, saveH = bodyH;
            bodyY = ordersY + 17; bodyH = Math.max(1, ordersH - 17);
            renderOrders(ctx, mySales, true, mx, my);
            bodyY = saveY; bodyH = saveH;
        }
    }

    /**
     * Draws one order or sale row; for rows waiting on manual delivery it also adds the confirm
     * and cancel actions.
     */
    private void drawOrderRow(class_332 ctx, JsonObject row, int x, int y, int w, int h, boolean sale, int mx, int my) {
        boolean hover = inside(mx, my, x, y, w, h);
        int rarity = rarityColor(string(row, "rarity"));
        int bg = hover ? -15456190 : -200533975;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 8, bg, withAlpha(rarity, 90), 1);
        renderPreview(ctx, row, x + 9, y + 10, 44);
        String state = string(row, "status");
        ctx.method_51433(field_22793, "§f§l" + field_22793.method_27523(localizedName(row), Math.max(80, w - 300)), x + 60, y + 9, -1, false);
        String people = sale ? tr("Acheteur : §e", "Buyer: §e") + string(row, "buyer_name") : tr("Vendeur : §b", "Seller: §b") + string(row, "seller_name");
        ctx.method_51433(field_22793, "§7" + people + " §8• §7×" + integer(row, "quantity"), x + 60, y + 24, -3418655, false);
        ctx.method_51433(field_22793, "§6" + AuctionManager.formatPrice(decimal(row, "price_pokedollar"), decimal(row, "price_lwc"), false), x + 60, y + 40, -11930, false);
        String label = statusLabel(state);
        int sw = field_22793.method_1727(label) + 14;
        drawPill(ctx, x + w - sw - 10, y + 7, label, statusColor(state), -1);
        if (hover) hovered = row;
        if ("WAITING_CONFIRMATION".equals(state)) {
            boolean seller = localUuid().equals(clean(string(row, "seller_uuid")));
            // Which confirmation flag counts as the local player's depends on whether that player
            // is the seller; any non-zero value means confirmed.
            boolean mineConfirmed = seller ? integer(row, "seller_confirmed") != 0 : integer(row, "buyer_confirmed") != 0;
            boolean anyConfirmed = integer(row, "seller_confirmed") != 0 || integer(row, "buyer_confirmed") != 0;
            int bw = 96;
            int bx = x + w - bw - 10, by = y + 36;
            // Until the local side confirms, a button shows; after that a static pill replaces it.
            if (!mineConfirmed) {
                drawButton(ctx, bx, by, bw, 22, true, seller ? "✔ " + tr("Objet remis", "Delivered") : "✔ " + tr("Objet reçu", "Received"), mx, my, () -> confirmOrder(row));
            } else {
                drawPill(ctx, bx, by, "✔ " + tr("Confirmé", "Confirmed"), -804888762, -13315175);
            }
            // Cancelling is offered only while neither side has confirmed.
            if (!anyConfirmed) {
                drawButton(ctx, bx - bw - 6, by, bw, 22, false, "✕ " + tr("Annuler", "Cancel"), mx, my, () -> cancelOrder(row));
            }
        }
    }

    /**
     * Modal drawn over a dimming fill. The click handler recomputes its button rectangles with the
     * same numbers, so a geometry change must be made in both places.
     */
    private void renderPurchaseConfirmation(class_332 ctx, int mx, int my) {
        ctx.method_25294(0, 0, field_22789, field_22790, -536870912);
        int w = Math.min(440, field_22789 - 20), h = 246, x = (field_22789 - w) / 2, y = (field_22790 - h) / 2;
        ModernRenderer.drawGlassRect(ctx, x, y, w, h, 14, -184020190);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 14, 0, -680437, 2);
        ModernRenderer.drawVerticalGradient(ctx, x+2, y+2, w-4, 38, 636853771, 0);
        ctx.method_25300(field_22793, "§6✦ §f§l" + tr("CONFIRMATION D'ACHAT SÉCURISÉ", "SECURE PURCHASE CONFIRMATION"), field_22789 / 2, y + 13, -1);
        int previewSize = 54;
        int previewX = field_22789 / 2 - previewSize / 2, previewY = y + 34;
        ModernRenderer.drawRoundedRectWithBorder(ctx, previewX - 4, previewY - 4, previewSize + 8, previewSize + 8, 8, 1611601706, 1345895928, 1);
        renderPreview(ctx, pendingPurchase, previewX, previewY, previewSize);
        String itemName = localizedName(pendingPurchase);
        ctx.method_25300(field_22793, "§f§l" + itemName + " §b×" + integer(pendingPurchase, "quantity"), field_22789 / 2, y + 96, -1);
        double priceP$ = decimal(pendingPurchase, "price_pokedollar");
        double priceLwc = decimal(pendingPurchase, "price_lwc");
        ctx.method_25300(field_22793, "§6§l" + AuctionManager.formatPokedollar(priceP$) + " P$  §8(§b" + AuctionManager.formatLwc(priceLwc) + " LWC§8)", field_22789 / 2, y + 112, -11930);
        boolean automatic = "BACKPACK".equals(string(pendingPurchase, "kind"));
        String secNotice = automatic ? tr("✔ Transfert atomique immédiat vers votre Backpack.", "✔ Immediate atomic transfer to your Backpack.") : tr("🛡 LWC sous séquestre VelneZa jusqu'à double confirmation.", "🛡 VelneZa escrow protection until dual confirmation.");
        ctx.method_25300(field_22793, "§a" + secNotice, field_22789 / 2, y + 132, -13315175);
        double after = walletLwc - priceLwc;
        // A tiny negative tolerance keeps rounding from marking an exact-balance purchase as
        // unaffordable; the remaining balance shown is floored at 0.
        boolean allowed = after >= -0.000001;
        String soldeStr = tr("Solde LWC : ", "LWC Balance: ") + "§b" + AuctionManager.formatLwc(walletLwc) + " §8➔ " + (allowed ? "§a" : "§c") + AuctionManager.formatLwc(Math.max(0, after)) + " LWC";
        ctx.method_25300(field_22793, soldeStr, field_22789 / 2, y + 150, -1906448);
        long quoteExpires = integer(pendingPurchase, "quote_expires_at_ms");
        if (quoteExpires > 0) {
            // The countdown uses estimated server time; a missing expiry hides this line.
            long remaining = Math.max(0, quoteExpires - (System.currentTimeMillis() + serverOffsetMs));
            String expStr = tr("⏱ Taux garanti encore : ", "⏱ Guaranteed rate for: ") + duration(remaining);
            ctx.method_25300(field_22793, "§8" + expStr, field_22789 / 2, y + 167, -7035976);
        }
        int bw = 160, by = y + h - 38;
        boolean canBuy = purchaseAllowed();
        // When the purchase isn't allowed, the label says why: insufficient balance is checked
        // first, and otherwise the quote is treated as expired.
        String buyLabel = canBuy ? tr("✔ ACHETER MAINTENANT", "✔ BUY NOW") : !allowed ? tr("SOLDE INSUFFISANT", "INSUFFICIENT FUNDS") : tr("DEVIS EXPIRÉ", "EXPIRED QUOTE");
        // A null action draws the button disabled and registers no hit.
        drawButton(ctx, x + 24, by, bw, 24, canBuy, buyLabel, mx, my, canBuy ? this::buyPending : null);
        drawButton(ctx, x + w - bw - 24, by, bw, 24, false, tr("Annuler", "Cancel"), mx, my, () -> pendingPurchase = null);
    }

    /**
     * Lines are added only for fields that carry data; the description is wrapped at 48
     * characters.
     */
    private void drawMarketTooltip(class_332 ctx, JsonObject row, int mx, int my) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("§f§l" + localizedName(row) + " §7×" + integer(row, "quantity")));
        String description = string(row, LanguageUtil.isEnglish() ? "description_en" : "description_fr");
        if (!description.isBlank()) for (String line : wrap(description, 48)) lines.add(class_2561.method_43470("§7" + line));
        if (!string(row, "rarity").isBlank()) lines.add(class_2561.method_43470("§7" + tr("Rareté : ", "Rarity: ") + rarityLabel(string(row, "rarity"))));
        if (!string(row, "category").isBlank() || !string(row, "item_type").isBlank()) lines.add(class_2561.method_43470("§7" + tr("Catégorie : ", "Category: ") + string(row, "category") + " §8/ §7" + string(row, "item_type")));
        appendStats(lines, row);
        lines.add(class_2561.method_43470("§7ID : §8" + string(row, "item_id")));
        lines.add(class_2561.method_43470("§7" + ("BACKPACK".equals(string(row, "kind")) ? tr("Transfert automatique garanti", "Guaranteed automatic transfer") : tr("Remise manuelle avec double confirmation", "Manual delivery with dual confirmation"))));
        if (!string(row, "seller_name").isBlank()) lines.add(class_2561.method_43470("§7" + tr("Vendeur : §b", "Seller: §b") + string(row, "seller_name")));
        if (!string(row, "buyer_name").isBlank()) lines.add(class_2561.method_43470("§7" + tr("Acheteur : §b", "Buyer: §b") + string(row, "buyer_name")));
        lines.add(class_2561.method_43470("§6" + AuctionManager.formatPokedollar(decimal(row, "price_pokedollar")) + " P$ §7(§b" + AuctionManager.formatLwc(decimal(row, "price_lwc")) + " LWC§7)"));
        lines.add(class_2561.method_43470("§8" + tr("Cours à la publication : ", "Rate at publication: ") + AuctionManager.formatPokedollar(decimal(row, "quoted_market_price_pokedollar_per_lwc")) + " P$/LWC"));
        double current = decimal(row, "current_pokedollar_equivalent");
        // The current-rate equivalent appears only when it is positive and differs from the
        // listing price by at least 1 P$.
        if (current > 0 && Math.abs(current - decimal(row, "price_pokedollar")) >= 1) lines.add(class_2561.method_43470("§8" + tr("Équivalent au cours actuel : ", "Equivalent at current rate: ") + AuctionManager.formatPokedollar(current) + " P$"));
        if (integer(row, "seller_confirmed") != 0 || integer(row, "buyer_confirmed") != 0) lines.add(class_2561.method_43470("§7" + tr("Confirmations vendeur/acheteur : ", "Seller/buyer confirmations: ") + (integer(row, "seller_confirmed") != 0 ? "§a✔" : "§8—") + " / " + (integer(row, "buyer_confirmed") != 0 ? "§a✔" : "§8—")));
        // A missing expiry reads as 0, which gives a negative remaining time, so the line is left
        // out.
        long remaining = integer(row, "expires_at_ms") - (System.currentTimeMillis() + serverOffsetMs);
        if (remaining > 0) lines.add(class_2561.method_43470("§7" + tr("Expire dans : ", "Expires in: ") + duration(remaining)));
        String state = string(row, "status");
        if (!state.isBlank()) lines.add(class_2561.method_43470("§7" + tr("Statut : ", "Status: ") + statusLabel(state)));
        ctx.method_51434(field_22793, lines, mx, my);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // While the dialog is open, every click is consumed. Only its Cancel and Buy rectangles
        // act, and Buy only if purchaseAllowed still holds at the moment of the click.
        if (pendingPurchase != null) {
            if (button == 0) {
                int w = Math.min(440, field_22789 - 20), h = 246, x = (field_22789 - w) / 2, y = (field_22790 - h) / 2, bw = 160, by = y + h - 38;
                if (inside(mx, my, x + w - bw - 24, by, bw, 24)) { pendingPurchase = null; return true; }
                if (inside(mx, my, x + 24, by, bw, 24) && purchaseAllowed()) { buyPending(); return true; }
            }
            return true;
        }
        if (button == 0) {
            // A drag starts only if the last frame drew an overflowing list and the press lands in
            // a strip from 10px left of the body's right edge to 4px past it, spanning the full
            // body height.
            if (activeScrollContentHeight > activeScrollViewHeight) {
                int trackX = bodyX + bodyW - 4;
                if (mx >= trackX - 6 && mx <= trackX + 8 && my >= bodyY && my <= bodyY + bodyH) {
                    draggingScrollbar = true;
                    dragStartMouseY = (float) my;
                    dragStartScroll = scroll;
                    return true;
                }
            }

            // Walked from last to first so the control drawn last, on top, takes the click; only
            // the first match runs.
            for (int i = hits.size() - 1; i >= 0; i--)
                if (hits.get(i).contains(mx, my)) { hits.get(i).action.run(); return true; }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double deltaX, double deltaY) {
        if (draggingScrollbar && activeScrollContentHeight > activeScrollViewHeight) {
            // Uses the same thumb length as drawScrollbar and scales mouse movement from track
            // pixels to scroll pixels. With view 100 and content 400, the thumb is 25px, the track
            // 75px and the maximum scroll 300, so dragging 15px adds 60 to scroll.
            int thumb = Math.max(18, (int) ((float) activeScrollViewHeight * activeScrollViewHeight / activeScrollContentHeight));
            float trackScrollable = activeScrollViewHeight - thumb;
            if (trackScrollable > 0) {
                float deltaDrag = (float) (my - dragStartMouseY);
                double maxScroll = Math.max(0, activeScrollContentHeight - activeScrollViewHeight);
                scroll = Math.max(0, Math.min(maxScroll, dragStartScroll + (deltaDrag / trackScrollable) * maxScroll));
            }
            return true;
        }
        return super.method_25403(mx, my, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Ends a drag on release; other releases go to the superclass.
        if (draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.method_25406(mx, my, button);
    }

    /**
     * Validates the form locally, builds the manual or Backpack create request and hands it to
     * mutate.
     */
    private void createListing() {
        if (mutationPending) return;
        int quantity; long price;
        // A parse failure in either field ends in the same message.
        try { quantity = Integer.parseInt(quantityField.method_1882().trim()); price = CommunityMarketLayout.pokedollar(priceField.method_1882()); }
        catch (Exception error) { status = "§c" + tr("Quantité ou prix P$ invalide.", "Invalid quantity or P$ price."); return; }
        if (quantity <= 0) { status = "§c" + tr("La quantité doit être positive.", "Quantity must be positive."); return; }
        CommunityApiClient api = CommunityManager.get().getApi();
        CompletableFuture<JsonObject> request;
        // Manual mode requires the declaration tick and both text fields; the descriptor records
        // the acknowledgement and the item id.
        if (manual) {
            String itemId = itemIdField.method_1882().trim();
            String name = nameField.method_1882().trim();
            if (!manualDeclaration) { status = "§c" + tr("Validez la déclaration de remise manuelle.", "Accept the manual-delivery declaration."); return; }
            if (itemId.isBlank() || name.isBlank()) { status = "§c" + tr("ID Minecraft et nom requis.", "Minecraft ID and name are required."); return; }
            JsonObject descriptor = new JsonObject();
            descriptor.addProperty("manual_delivery_ack", true);
            descriptor.addProperty("mc_item_id", itemId);
            request = api.createManualListingPokedollar(community.id, itemId, name, quantity, price, descriptor);
        } else {
            if (selectedBackpack < 0 || selectedBackpack >= backpack.size()) { status = "§c" + tr("Sélectionnez un objet.", "Select an item."); return; }
            ItemBackendClient.BackendItem item = backpack.get(selectedBackpack);
            // Backpack mode sends the item's instance id and rejects a quantity above the stack.
            if (quantity > item.quantity) { status = "§c" + tr("Quantité supérieure au stock.", "Quantity exceeds stock."); return; }
            request = api.createBackpackListingPokedollar(community.id, item.instanceId, quantity, price);
        }
        // The inventory is refetched after the request settles, whether it succeeded or failed.
        mutate(request, tr("§aOffre publiée et prix LWC sécurisé.", "§aListing published with secured LWC price."), true);
    }

    /**
     * Fetches a price quote for the clicked listing. It reuses mutationPending, so no write or
     * refresh runs meanwhile.
     */
    private void requestPurchaseQuote(JsonObject row) {
        if (mutationPending) return;
        mutationPending = true; status = "§e" + tr("Calcul du cours sécurisé…", "Calculating secured rate…");
        CommunityManager.get().getApi().quoteMarketListing(string(row, "listing_id")).whenComplete((quote, error) -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                // Cleared before the branches so the refreshNow on failure is not blocked.
                mutationPending = false;
                // A reply without quote_id counts as a failure. On success the row copy gets the
                // quoted prices and expiry written over the listing's own, so the dialog shows
                // what will be charged.
                if (error == null && quote != null && quote.has("quote_id")) {
                    pendingPurchase = row.deepCopy();
                    pendingPurchase.addProperty("quote_id", string(quote, "quote_id"));
                    pendingPurchase.addProperty("price_lwc", decimal(quote, "price_lwc"));
                    pendingPurchase.addProperty("price_pokedollar", decimal(quote, "price_pokedollar"));
                    pendingPurchase.addProperty("quoted_market_price_pokedollar_per_lwc", decimal(quote, "market_price_pokedollar_per_lwc"));
                    pendingPurchase.addProperty("quote_expires_at_ms", integer(quote, "expires_at_ms"));
                    status = "";
                } else { status = "§c" + localError(error); refreshNow(); }
            });
        });
    }

    private void buyPending() {
        // The dialog closes before the request goes out, so a second click cannot send a second
        // purchase.
        JsonObject row = pendingPurchase; pendingPurchase = null;
        if (row != null) mutate(CommunityManager.get().getApi().buyListing(string(row, "listing_id"), string(row, "quote_id")), tr("§aAchat réglé ou placé sous séquestre.", "§aPurchase settled or escrowed."), true);
    }

    /**
     * Cancel, confirm and order-cancel pass the row's revision along with its id; revalidate sends
     * an acknowledgement descriptor and skips the inventory refetch.
     */
    private void cancelListing(JsonObject row) { mutate(CommunityManager.get().getApi().cancelListing(string(row, "listing_id"), integer(row, "revision")), tr("§eOffre retirée.", "§eListing withdrawn."), true); }
    private void revalidate(JsonObject row) { JsonObject d = new JsonObject(); d.addProperty("manual_delivery_ack", true); mutate(CommunityManager.get().getApi().revalidateLegacyListing(string(row, "listing_id"), d), tr("§aOffre revalidée.", "§aListing revalidated."), false); }
    private void confirmOrder(JsonObject row) { mutate(CommunityManager.get().getApi().confirmMarketDelivery(string(row, "order_id"), integer(row, "revision")), tr("§aConfirmation enregistrée.", "§aConfirmation recorded."), true); }
    private void cancelOrder(JsonObject row) { mutate(CommunityManager.get().getApi().cancelMarketOrder(string(row, "order_id"), integer(row, "revision")), tr("§eOrdre annulé et LWC remboursé.", "§eOrder cancelled and LWC refunded."), true); }

    /**
     * Runs one write at a time, ignoring a call made while another is pending. When the write
     * settles, the status shows success or the mapped error, the inventory is refetched if asked,
     * and a refresh reloads the lists.
     */
    private void mutate(CompletableFuture<JsonObject> request, String success, boolean inventoryRefresh) {
        if (mutationPending) return;
        mutationPending = true; status = "§e" + tr("Transaction sécurisée…", "Secured transaction…");
        request.whenComplete((value, error) -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                // mutationPending must be false before refreshNow, which returns early otherwise.
                mutationPending = false; status = error == null ? success : "§c" + localError(error);
                if (inventoryRefresh) ItemBackendClient.get().fetchInventory();
                refreshNow();
            });
        });
    }

    /**
     * Builds the right-hand preview: the selected Backpack item or, in manual mode once an item id
     * is typed, a MANUAL_MC row made from the fields.
     */
    private JsonObject selectedSellPreview() {
        if (!manual && selectedBackpack >= 0 && selectedBackpack < backpack.size()) return backpackRow(backpack.get(selectedBackpack));
        if (manual && !itemIdField.method_1882().isBlank()) {
            JsonObject row = new JsonObject();
            row.addProperty("kind", "MANUAL_MC");
            row.addProperty("item_id", itemIdField.method_1882().trim());
            row.addProperty("mc_item_id", itemIdField.method_1882().trim());
            // A blank display name falls back to the untrimmed item id text.
            row.addProperty("display_name", nameField.method_1882().isBlank() ? itemIdField.method_1882() : nameField.method_1882());
            row.addProperty("quantity", parseQuantity());
            return row;
        }
        return null;
    }

    /**
     * Converts an inventory item into the same JSON shape market rows use, so the preview, tooltip
     * and name helpers handle both; optional strings that are null are left out.
     */
    private JsonObject backpackRow(ItemBackendClient.BackendItem item) {
        JsonObject row = new JsonObject();
        row.addProperty("kind", "BACKPACK"); row.addProperty("item_id", item.templateId); row.addProperty("display_name", localizedName(item));
        row.addProperty("name_fr", item.nameFr); row.addProperty("name_en", item.nameEn); row.addProperty("description_fr", item.descriptionFr);
        row.addProperty("description_en", item.descriptionEn); row.addProperty("rarity", item.rarity);
        row.add("stats", item.stats == null ? new JsonObject() : item.stats.deepCopy());
        addNullable(row, "texture_url", item.textureUrl); addNullable(row, "mc_item_id", item.mcItemId); addNullable(row, "category", item.category); addNullable(row, "item_type", item.itemType);
        row.addProperty("quantity", item.quantity);
        return row;
    }

    private void renderPreview(class_332 ctx, JsonObject row, int x, int y, int size) {
        renderPreview(ctx, field_22793, row, x, y, size);
    }

    /**
     * Public so other screens can draw a market row. Backpack rows whose type maps to a dressing
     * category use the dressing preview; every other row goes through the auction asset renderer.
     */
    public static void renderPreview(class_332 ctx, class_327 textRenderer, JsonObject row, int x, int y, int size) {
        DressingCategory category = dressingCategory(row);
        if (category != null && "BACKPACK".equals(string(row, "kind"))) {
            class_2960 texture = null;
            // Only a non-blank value that starts with neither http nor / is parsed as a resource
            // identifier; a parse failure leaves the texture null.
            try { String raw = string(row, "texture_url"); if (!raw.isBlank() && !raw.startsWith("http") && !raw.startsWith("/")) texture = class_2960.method_60654(raw); } catch (Exception ignored) {}
            DressingItem item = new DressingItem(string(row, "item_id"), localizedName(row), category, DressingItem.Rarity.fromApi(string(row, "rarity")), texture,
                    string(row, LanguageUtil.isEnglish() ? "description_en" : "description_fr"), "VelneZa", string(row, "item_type"), true, true, false, -1);
            // Passes milliseconds / 50 as animation time, which advances 20 units per second.
            DressingScreen.renderItemPreview(ctx, textRenderer, item, x, y, size, System.currentTimeMillis() / 50f);
            return;
        }
        // The asset's snapshot holds only mc_item_id and item_id, and only when they are
        // non-blank.
        JsonObject snapshot = new JsonObject();
        copy(row, snapshot, "mc_item_id"); copy(row, snapshot, "item_id");
        AuctionState.AuctionAsset asset = new AuctionState.AuctionAsset("market", 0, "MANUAL_MC".equals(string(row, "kind")) ? "PHYSICAL_MC_ITEM" : "BACKPACK_ITEM", "ITEM", (int) integer(row, "quantity"),
                string(row, "name_fr"), string(row, "name_en"), string(row, "texture_url"), snapshot);
        AuctionAssetRenderer.render(ctx, asset, x, y, size);
    }

    @Override
    public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        // The wheel moves 28px per notch. On the sales tab it scrolls the listing grid when the
        // cursor is over it, otherwise the shared offset. Only 0 is enforced here; the upper bound
        // is clamped at the next render.
        if (tab == TAB_SALES && inside(mx, my, bodyX, salesListingY, bodyW, salesListingH)) salesListingScroll = Math.max(0, salesListingScroll - vertical * 28);
        else scroll = Math.max(0, scroll - vertical * 28);
        return true;
    }

    @Override
    public void method_25419() { if (field_22787 != null) field_22787.method_1507(parent); }

    @Override
    public void method_25432() {
        // Detach the inventory listener once the screen is removed.
        if (listenerRegistered) {
            ItemBackendClient.get().removeInventoryListener(inventoryListener);
            listenerRegistered = false;
        }
        super.method_25432();
    }

    /**
     * A null action means disabled: grey styling, no hover and no hit. Labels are clipped to w -
     * 8.
     */
    private void drawButton(class_332 ctx, int x, int y, int w, int h, boolean selected, String label, int mx, int my, Runnable action) {
        boolean enabled = action != null;
        boolean hover = enabled && inside(mx, my, x, y, w, h);
        int bg = !enabled ? -1340200645 : selected ? -15840657 : hover ? -15584170 : -804316114;
        int border = !enabled ? -12102295 : selected ? -9967367 : hover ? -13058568 : 1345895928;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 6, bg, border, 1);
        ctx.method_25300(field_22793, field_22793.method_27523((!enabled ? "§8" : selected ? "§b§l" : "§f") + label, w - 8), x + w / 2, y + (h - 8) / 2, -1);
        if (enabled) hits.add(new Hit(x, y, w, h, action));
    }

    private void drawPill(class_332 ctx, int x, int y, String label, int bg, int color) {
        // Width fits the text plus 8px, at least 16.
        int w = Math.max(16, field_22793.method_1727(label) + 8);
        ModernRenderer.drawRoundedRect(ctx, x, y, w, 16, 5, bg);
        ctx.method_25300(field_22793, label, x + w / 2, y + 4, color);
    }

    private void drawEmpty(class_332 ctx, int y, String message) { ctx.method_25300(field_22793, "§7" + message, bodyX + bodyW / 2, y, -7035976); }

    private void drawCenteredPanel(class_332 ctx, String message, int color) {
        int w = Math.min(280, panelW - 30), x = (field_22789 - w) / 2, y = (field_22790 - 34) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, 34, 8, -267840477, color, 1);
        ctx.method_25300(field_22793, "§b" + message, field_22789 / 2, y + 13, -1);
    }

    private void drawScrollbar(class_332 ctx, int x, int y, int h, int content, int mx, int my) {
        // When content fits, nothing is drawn and the drag sizes stay at the 0 set by render; when
        // several lists overflow in one frame, the last one drawn wins.
        if (content <= h) return;
        
        // Remember the scrollbar bounds for dragging
        this.activeScrollContentHeight = content;
        this.activeScrollViewHeight = h;

        int trackW = 4;
        ModernRenderer.drawRoundedRect(ctx, x - 2, y, trackW, h, 2, 822083583);
        
        // Thumb length and position
        int thumb = Math.max(18, (int) ((float) h * h / content));
        // Thumb length is view²/content, at least 18, and its top moves over h - thumb in
        // proportion to scroll. With h 100, content 400 and scroll 150, the thumb is 25 and top is
        // y + 75 × 150/300 = y + 37.
        int top = y + (int) ((h - thumb) * (scroll / Math.max(1, content - h)));
        
        // Thumb hover detection
        boolean hov = mx >= x - 4 && mx <= x + trackW + 2 && my >= top && my <= top + thumb;
        int thumbColor = this.draggingScrollbar ? -13058568 : (hov ? -583483912 : -1875329544);
        
        ModernRenderer.drawRoundedRectWithBorder(ctx, x - 3, top, trackW + 2, thumb, 2, thumbColor, 1090519039, 1);
    }
    /**
     * Keeps scroll between 0 and content - view, or at 0 when the content fits.
     */
    private void clampScroll(int content, int view) { scroll = Math.max(0, Math.min(scroll, Math.max(0, content - view))); }

    /**
     * Non-object entries are dropped; openOrder decides which statuses count as open.
     */
    private JsonArray onlyOpen(JsonArray source) { JsonArray out = new JsonArray(); for (JsonElement e : source) if (e.isJsonObject() && CommunityMarketLayout.openOrder(string(e.getAsJsonObject(), "status"))) out.add(e); return out; }
    private JsonArray onlyListings(JsonArray source) { JsonArray out = new JsonArray(); for (JsonElement e : source) if (e.isJsonObject() && List.of("ACTIVE", "REVALIDATION_REQUIRED").contains(string(e.getAsJsonObject(), "status"))) out.add(e); return out; }
    private JsonArray withoutCancelled(JsonArray source) { JsonArray out = new JsonArray(); for (JsonElement e : source) if (e.isJsonObject() && !List.of("CANCELLED", "REFUNDED", "EXPIRED").contains(string(e.getAsJsonObject(), "status"))) out.add(e); return out; }
    /**
     * Matches the lowercased search text as a substring of the name, item id, rarity, category and
     * seller name joined by spaces; an empty search keeps every row.
     */
    private JsonArray visibleOffers() {
        String query = searchField == null ? "" : searchField.method_1882().trim().toLowerCase(Locale.ROOT);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : offers) if (e.isJsonObject()) { JsonObject row = e.getAsJsonObject(); String haystack = (localizedName(row) + " " + string(row, "item_id") + " " + string(row, "rarity") + " " + string(row, "category") + " " + string(row, "seller_name")).toLowerCase(Locale.ROOT); if (query.isBlank() || haystack.contains(query)) rows.add(row); }
        // Sort 1 is cheapest first, 2 dearest first, and anything else newest first by
        // created_at_ms. Missing values sort as 0, and List.sort is stable, so ties keep the
        // server's order.
        rows.sort((a,b) -> { int compare = switch (offerSort) { case 1 -> Double.compare(decimal(a, "price_pokedollar"), decimal(b, "price_pokedollar")); case 2 -> Double.compare(decimal(b, "price_pokedollar"), decimal(a, "price_pokedollar")); default -> Long.compare(integer(b, "created_at_ms"), integer(a, "created_at_ms")); }; return compare; });
        JsonArray out = new JsonArray(); rows.forEach(out::add); return out;
    }
    /**
     * Both parsers return a default instead of throwing, for preview use: price 0, and quantity at
     * least 1, or 1 on failure.
     */
    private long parsePrice() { try { return CommunityMarketLayout.pokedollar(priceField.method_1882()); } catch (Exception e) { return 0; } }
    private int parseQuantity() { try { return Math.max(1, Integer.parseInt(quantityField.method_1882())); } catch (Exception e) { return 1; } }
    /**
     * Prefers the name for the current language and falls back to display_name when it is blank.
     */
    private static String localizedName(JsonObject row) {
        String preferred = string(row, LanguageUtil.isEnglish() ? "name_en" : "name_fr");
        return preferred.isBlank() ? string(row, "display_name") : preferred;
    }
    private String localizedName(ItemBackendClient.BackendItem item) { String value = LanguageUtil.isEnglish() ? item.nameEn : item.nameFr; return value != null && !value.isBlank() ? value : item.name; }
    /**
     * An unknown status is shown as its raw text.
     */
    private String statusLabel(String state) { return switch (state) { case "ACTIVE" -> tr("EN VENTE", "LISTED"); case "ESCROWED" -> tr("SÉQUESTRE", "ESCROWED"); case "WAITING_CONFIRMATION" -> tr("À CONFIRMER", "TO CONFIRM"); case "COMPLETED", "SOLD" -> tr("VENDU", "SOLD"); case "DISPUTED" -> tr("LITIGE", "DISPUTED"); case "REVALIDATION_REQUIRED" -> tr("À REVALIDER", "REVALIDATE"); default -> state; }; }
    private int statusColor(String state) { return switch (state) { case "COMPLETED", "SOLD" -> -804888762; case "DISPUTED" -> -795272421; case "WAITING_CONFIRMATION", "ESCROWED" -> -795721714; default -> -803325345; }; }
    /**
     * String.valueOf turns null into "null", which falls to the default like any unknown rarity.
     */
    private int rarityColor(String rarity) { return switch (String.valueOf(rarity).toUpperCase(Locale.ROOT)) { case "UNCOMMON" -> -11870592; case "RARE" -> -13058568; case "EPIC" -> -4160260; case "LEGENDARY" -> -278748; case "MYTHIC" -> -757066; default -> -10193781; }; }
    private String rarityLabel(String rarity) { return switch (String.valueOf(rarity).toUpperCase(Locale.ROOT)) { case "UNCOMMON" -> tr("Peu commun", "Uncommon"); case "RARE" -> tr("Rare", "Rare"); case "EPIC" -> tr("Épique", "Epic"); case "LEGENDARY" -> tr("Légendaire", "Legendary"); case "MYTHIC" -> tr("Mythique", "Mythic"); default -> tr("Commun", "Common"); }; }
    /**
     * item_type is checked first, by exact value except the music and battle_chip substrings; only
     * when none match does a category containing cosmetic give SKIN, else null.
     */
    private static DressingCategory dressingCategory(JsonObject row) { String type = string(row, "item_type").toLowerCase(Locale.ROOT), category = string(row, "category").toLowerCase(Locale.ROOT); if (type.equals("trainer_sprite")) return DressingCategory.TRAINER_SPRITE; if (type.equals("pet")) return DressingCategory.PET; if (type.equals("hat")) return DressingCategory.HAT; if (type.equals("body")) return DressingCategory.BODY; if (type.equals("armes") || type.equals("weapon")) return DressingCategory.ARMES; if (type.equals("outils") || type.equals("tool")) return DressingCategory.OUTILS; if (type.equals("particules") || type.equals("trail")) return DressingCategory.PARTICULES; if (type.equals("trainer")) return DressingCategory.TRAINER; if (type.contains("music") || type.contains("battle_chip") || type.equals("bm_chip")) return DressingCategory.BATTLE_SOUND; return category.contains("cosmetic") ? DressingCategory.SKIN : null; }
    /**
     * Replaces the top byte with alpha and keeps the RGB bits; alpha must stay within 0–255.
     */
    private int withAlpha(int color, int alpha) { return (alpha << 24) | (color & 0x00FFFFFF); }
    /**
     * Under a minute, seconds are rounded up, so 59,500 ms shows 60 s. Then whole minutes, hours
     * below 48, and days after that, so 48 h shows as 2 j.
     */
    private String duration(long ms) { if (ms < 60_000) return Math.max(0, (ms + 999) / 1000) + " s"; long minutes = Math.max(1, ms / 60_000); if (minutes < 60) return minutes + " min"; long hours = minutes / 60; return hours < 48 ? hours + " h" : (hours / 24) + " j"; }
    /**
     * Greedy word wrap: a word starts a new line when adding it with a space would pass max; a
     * single longer word stays whole on its own line.
     */
    private List<String> wrap(String value, int max) { List<String> out = new ArrayList<>(); StringBuilder line = new StringBuilder(); for (String word : value.split("\\s+")) { if (line.length() > 0 && line.length() + word.length() + 1 > max) { out.add(line.toString()); line.setLength(0); } if (line.length() > 0) line.append(' '); line.append(word); } if (!line.isEmpty()) out.add(line.toString()); return out; }
    private void appendStats(List<class_2561> lines, JsonObject row) { for (String line : CommunityMarketData.statLines(row)) lines.add(class_2561.method_43470(line)); }
    /**
     * Allowed when the balance covers the price within a 1e-7 margin and the quote expiry is after
     * the estimated server time; a missing expiry reads as 0 and blocks buying.
     */
    private boolean purchaseAllowed() { return pendingPurchase != null && walletLwc + 0.0000001 >= decimal(pendingPurchase, "price_lwc") && integer(pendingPurchase, "quote_expires_at_ms") > System.currentTimeMillis() + serverOffsetMs; }
    /**
     * Maps error message substrings to localized text, checked in order, so a message containing
     * balance always reads as insufficient funds. A null error becomes the raw text
     * community_market_unavailable, which matches no case and is returned as is. Unmatched
     * messages lose the RuntimeException prefix.
     */
    private String localError(Throwable error) { String raw = String.valueOf(error == null ? "community_market_unavailable" : error.getMessage()); if (raw.contains("INSUFFICIENT_FUNDS") || raw.contains("balance")) return tr("Solde LWC insuffisant.", "Insufficient LWC balance."); if (raw.contains("purchase_quote_expired")) return tr("Le devis a expiré : recliquez sur l’offre.", "Quote expired: click the listing again."); if (raw.contains("purchase_quote_required") || raw.contains("purchase_quote_not_found")) return tr("Le devis d’achat doit être recalculé.", "Purchase quote must be recalculated."); if (raw.contains("listing_unavailable")) return tr("Cette offre n’est plus disponible.", "This listing is no longer available."); if (raw.contains("revision_conflict")) return tr("Le marché a changé ; données actualisées.", "Market changed; data refreshed."); if (raw.contains("not_tradeable")) return tr("Cet objet n’est pas échangeable.", "This item is not tradeable."); if (raw.contains("manual_delivery_already_confirmed")) return tr("Une remise a déjà été confirmée ; annulation impossible.", "A delivery was already confirmed; cancellation is unavailable."); if (raw.contains("community_membership_required")) return tr("Boutique réservée aux membres de la communauté.", "Shop reserved to Community members."); if (raw.contains("community_market_commerce_i_required")) return tr("Boutique indisponible : Commerce I requis.", "Shop unavailable: Commerce I required."); if (raw.contains("community_public_market_commerce_iii_required")) return tr("Boutique publique indisponible : Commerce III requis.", "Public shop unavailable: Commerce III required."); return raw.replace("java.lang.RuntimeException: ", ""); }

    private String tr(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }
    private String localUuid() { String value = SessionManager.getAuthenticatedPlayerUuid(); return clean(value); }
    private static boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx <= x + w && my >= y && my <= y + h; }
    /**
     * Removes dashes and lowercases so UUIDs compare regardless of format; null gives an empty
     * string.
     */
    private static String clean(String value) { return String.valueOf(value == null ? "" : value).replace("-", "").toLowerCase(Locale.ROOT); }
    /**
     * A missing key, a JSON null or a value that can't be read as a string all give an empty
     * string.
     */
    private static String string(JsonObject o, String key) { try { return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; } catch (Exception e) { return ""; } }
    /**
     * Any failure, including a missing key or a null object, gives 0.
     */
    private static long integer(JsonObject o, String key) { try { return o.get(key).getAsLong(); } catch (Exception e) { return 0; } }
    private static double decimal(JsonObject o, String key) { try { return o.get(key).getAsDouble(); } catch (Exception e) { return 0; } }
    private static JsonObject object(JsonObject o, String key) { return CommunityMarketData.object(o, key); }
    private static JsonArray array(JsonObject o, String key) { return CommunityMarketData.array(o, key); }
    /**
     * Deep-copies the value only when it is present, not null and not blank.
     */
    private static void copy(JsonObject from, JsonObject to, String key) { if (from != null && from.has(key) && !from.get(key).isJsonNull() && !string(from,key).isBlank()) to.add(key, from.get(key).deepCopy()); }
    private static void addNullable(JsonObject o, String key, String value) { if (value != null) o.addProperty(key, value); }

    // The backdrop is drawn once at the start of render, so the default background pass stays empty.
    @Override
    public void method_25420(class_332 ctx, int mx, int my, float delta) {}
}
