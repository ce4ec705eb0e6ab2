/*
 * Drives a panel that lists a community's shop offers, lets the player buy one through a
 * confirmation dialog, and shows their participation stats and paged credit history. tick is
 * called repeatedly with the selected community id. It resets all state when the community or the
 * authenticated player changes, subscribes to websocket events, and calls reload when the poll
 * deadline passes. reload and buy start asynchronous API calls, and their results are applied only
 * if the generation and request revision captured at launch still match. render rebuilds the
 * clickable Hit list every frame, and click and scroll rely on that list and on the bounds stored
 * by the last render.
 */
package net.velneza.community.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.community.CommunityApiClient;
import net.velneza.community.CommunityShopPurchaseIntent;
import net.velneza.community.CommunityWebSocketClient;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_5481;

public final class CommunityShopPanel {
    /**
     * Formats history timestamps in a fixed Europe/Paris zone whatever the player's locale, e.g.
     * epoch millis 0 renders as 01/01/1970 01:00.
     */
    private static final DateTimeFormatter HISTORY_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(ZoneId.of("Europe/Paris"));
    private final class_310 client = class_310.method_1551();
    /**
     * Final field built once from the config value read at construction, so a later config change
     * does not rebuild this client.
     */
    private final CommunityApiClient api = new CommunityApiClient(VelneZaConfig.get().npcBackendUrl);
    /**
     * Produces the key sent with each purchase from the actor, community, rotation and offer ids.
     */
    private final CommunityShopPurchaseIntent intent = new CommunityShopPurchaseIntent();
    /**
     * community and actor identify whose shop is loaded, and empty means none. error holds a raw
     * server or exception message that message() translates for display.
     */
    private String community = "", actor = "", error = "";
    /**
     * generation advances when the community, player or panel lifetime changes. requestRevision
     * advances on every launched request, so only the newest response is applied. nextPollNanos is
     * a System.nanoTime deadline for the next reload, and receivedNanos and serverTime anchor
     * now() to the server clock.
     */
    private long generation, requestRevision, nextPollNanos, receivedNanos, serverTime;
    /**
     * Latest server responses, replaced wholesale on each successful reload. They start empty so
     * the accessor helpers return defaults. confirmation is a deep copy of the offer awaiting
     * confirmation, or null when no dialog is open.
     */
    private JsonObject shop = new JsonObject(), participation = new JsonObject(), history = new JsonObject(), confirmation;
    /**
     * loading and buying block new reloads while a request is pending. buy clears loading, and its
     * revision bump causes any pending reload result to be discarded.
     */
    private boolean registered, loading, buying, showHistory;
    /**
     * True only while the scrolled content is drawn, so button() starts hit areas below the 28
     * pixel header line.
     */
    private boolean contentLayer;
    /**
     * x, y, w and h are the bounds from the last render, used by click and scroll. contentHeight
     * is the scrollable height computed by the last view render, and page is the zero-based
     * history page.
     */
    private int page, x, y, w, h, contentHeight;
    private double scroll;
    /**
     * Rebuilt on every render and cleared by renderConfirmation, so clicks only reach controls
     * drawn in the latest frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Futures of the last reload, kept so cancelReads can cancel them when the community or player
     * changes or the panel closes.
     */
    private List<CompletableFuture<?>> reads = List.of();
    /**
     * Clickable rectangle with half-open ranges, so a click at exactly x + w or y + h falls
     * outside.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
        boolean contains(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
    /**
     * Websocket listener. For a shop or participation update about the current community, it pulls
     * the next poll forward to at most half a second away and leaves an earlier deadline
     * untouched. The next tick performs the reload, so this listener never starts requests itself.
     */
    private final Consumer<JsonObject> events = event -> {
        String type = string(event, "event");
        if ((type.equals("COMMUNITY_SHOP_UPDATED") || type.equals("COMMUNITY_PARTICIPATION_UPDATED")) && community.equals(string(object(event, "payload"), "community_id"))) nextPollNanos = Math.min(nextPollNanos, System.nanoTime() + 500_000_000L);
    };

    /**
     * Null counts as no community. When either the community or the authenticated player differs
     * from the stored pair, everything tied to the old pair is discarded. Both counters advance so
     * in-flight responses are dropped, pending reads are cancelled, cached wraps and responses are
     * cleared, and the next poll becomes due at once.
     */
    public void tick(String id) {
        String next = id == null ? "" : id, nextActor = Objects.toString(SessionManager.getAuthenticatedPlayerUuid(), "");
        if (!next.equals(community) || !nextActor.equals(actor)) {
            generation++; requestRevision++; community = next; actor = nextActor; cancelReads(); wraps.clear(); shop = new JsonObject(); participation = new JsonObject(); history = new JsonObject(); confirmation = null;
            error = ""; page = 0; scroll = 0; loading = buying = false; nextPollNanos = 0; hits.clear();
        }
        // Without a community or a logged-in player, the listener is removed and nothing is
        // fetched.
        if (community.isBlank() || actor.isBlank()) { unregister(); return; }
        // registered prevents adding the same listener twice across ticks.
        if (!registered) { CommunityWebSocketClient.get().onEvent(events); registered = true; }
        // Polling waits while a request is pending. Because nextPollNanos is 0 after a reset, the
        // first tick afterwards reloads immediately.
        if (!loading && !buying && System.nanoTime() >= nextPollNanos) reload();
    }

    /**
     * A response counts only if no reset and no newer request happened since launch and the same
     * player is still authenticated. For example, a reload launched at revision 4 is ignored once
     * a buy has moved the revision to 5.
     */
    private boolean current(long epoch, long revision) { return epoch == generation && revision == requestRevision && !community.isBlank() && Objects.equals(actor, SessionManager.getAuthenticatedPlayerUuid()); }

    private void reload() {
        if (community.isBlank() || loading || buying) return;
        // The next regular poll is scheduled 15 seconds out before the request starts, so a failed
        // load is retried at that cadence.
        loading = true; long epoch = generation, revision = ++requestRevision; nextPollNanos = System.nanoTime() + 15_000_000_000L;
        CompletableFuture<JsonObject> offers = api.fetchShop(community); CompletableFuture<JsonObject> shares = api.fetchParticipation(community);
        // History is fetched only in the history view. Otherwise an already completed empty object
        // keeps the combined wait the same shape.
        CompletableFuture<JsonObject> entries = showHistory ? api.fetchParticipationHistory(community, page) : CompletableFuture.completedFuture(new JsonObject());
        reads = List.of(offers, shares, entries);
        // The callback is handed to client.execute and applies results only while current() holds.
        // If any of the three futures fails, the previous data is kept and the failure message is
        // shown.
        CompletableFuture.allOf(offers, shares, entries).whenComplete((ignored, failure) -> client.execute(() -> {
            if (!current(epoch, revision)) return; loading = false; if (failure != null) { error = failure.getMessage(); return; }
            // A response naming a different community is reported as a session problem and not
            // applied.
            JsonObject fresh = offers.join(); if (!community.equals(string(fresh, "community_id"))) { error = "community_shop_session_required"; return; }
            // A new rotation id closes an open confirmation, because the offer it holds came from
            // the previous rotation.
            if (!string(object(shop, "rotation"), "rotation_id").equals(string(object(fresh, "rotation"), "rotation_id"))) confirmation = null;
            // serverTime and receivedNanos are captured together so now() can extrapolate the
            // server clock from this moment.
            shop = fresh; participation = shares.join(); history = entries.join(); error = ""; serverTime = number(shop, "server_time_ms"); receivedNanos = System.nanoTime();
        }));
    }

    /**
     * Purchases the offer held in confirmation for the current rotation. It bumps requestRevision,
     * which voids any pending reload, and clears loading. On failure the next poll moves to 5
     * seconds out, and a result without success shows a session error. On success the dialog
     * closes, a localized message goes through client.field_1724 when it is non-null, and reload
     * fetches fresh balance and stock.
     */
    private void buy() {
        if (buying || confirmation == null || community.isBlank()) return;
        String rotation = string(object(shop, "rotation"), "rotation_id"), offer = string(confirmation, "offer_id");
        // The ids are read at click time, so repeated attempts for the same offer in the same
        // rotation pass identical inputs to intent.key.
        String key = intent.key(actor, community, rotation, offer); buying = true; loading = false; error = ""; long epoch = generation, revision = ++requestRevision;
        api.purchaseShopOffer(community, rotation, offer, key).whenComplete((result, failure) -> client.execute(() -> {
            if (!current(epoch, revision)) return; buying = false;
            if (failure != null) { error = failure.getMessage(); nextPollNanos = System.nanoTime() + 5_000_000_000L; return; }
            if (!bool(result, "success")) { error = "community_shop_session_required"; return; }
            confirmation = null; if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(tr("§a✔ Achat reçu dans votre Backpack !", "§a✔ Purchase received in your Backpack!")), false); reload();
        }));
    }

    /**
     * Advancing both counters turns every pending callback into a no-op, and reads are cancelled
     * and the listener removed. Clearing community makes the next tick detect a change and rebuild
     * state if the panel is reused.
     */
    public void close() { generation++; requestRevision++; community = ""; loading = buying = false; confirmation = null; cancelReads(); wraps.clear(); unregister(); hits.clear(); }
    /**
     * cancel(true) is requested on each future, and the list is then emptied so a second call does
     * nothing.
     */
    private void cancelReads() { reads.forEach(f -> f.cancel(true)); reads = List.of(); }
    private void unregister() { if (registered) { CommunityWebSocketClient.get().removeEventListener(events); registered = false; } }

    /**
     * Pulls the next poll to at most 500 ms away without postponing an earlier one. tick performs
     * the actual reload.
     */
    public void refreshSoon() { nextPollNanos = Math.min(nextPollNanos, System.nanoTime() + 500_000_000L); }

    /**
     * Only left clicks (button 0) inside the last rendered bounds are handled. The first Hit
     * containing the point runs its action and plays the click sound. When no hit matches, the
     * click is still reported as handled while a dialog is open.
     */
    public boolean click(double mx, double my, int button) {
        if (button != 0 || mx < x || mx >= x + w || my < y || my >= y + h) return false;
        for (Hit hit : List.copyOf(hits)) { if (hit.contains(mx, my)) { hit.action.run(); playClickSound(); return true; } }
        return confirmation != null;
    }

    public boolean scroll(double mx, double my, double amount) {
        if (mx < x || mx >= x + w || my < y || my >= y + h) return false;
        // Each scroll unit moves 24 pixels, and the offset is clamped to [0, contentHeight - (h -
        // 36)]; e.g. contentHeight 400 and h 200 give a maximum of 236. While the dialog is open
        // the offset stays fixed, but the event is still consumed.
        if (confirmation == null) scroll = Math.max(0, Math.min(Math.max(0, contentHeight - (h - 36)), scroll - amount * 24));
        return true;
    }

    private void playClickSound() {
        if (client != null) {
            client.method_1483().method_4873(class_1109.method_47978(class_3417.field_15015, 1.0F));
        }
    }

    /**
     * Estimated server time in ms is the last server_time_ms plus the nanoTime elapsed since it
     * arrived; e.g. 1_000_000 plus 2.5 s elapsed gives 1_002_500.
     */
    private long now() { return serverTime + (System.nanoTime() - receivedNanos) / 1_000_000L; }
    /**
     * Rounds the remaining milliseconds up to whole seconds and never goes below zero. For
     * example, 90_061_001 ms left becomes 90_062 s, shown in English as 1d 01:01:02.
     */
    private String remaining(long deadline) { long s = Math.max(0, (deadline - now() + 999) / 1000); return String.format(Locale.ROOT, "%d%s %02d:%02d:%02d", s / 86400, tr("j", "d"), s / 3600 % 24, s / 60 % 60, s % 60); }

    /**
     * Stores the given bounds for click and scroll, clears hits and redraws everything,
     * registering new hits as it draws. Header controls are laid out right to left from the right
     * edge. Content below y + 28 is drawn inside a nested method_44379 region and shifted by the
     * scroll offset. The dialog, if any, is drawn last, and its hits replace all others.
     */
    public void render(class_332 ctx, int left, int top, int width, int height, int mx, int my) {
        x = left; y = top; w = Math.max(1, width); h = Math.max(1, height); hits.clear();
        // Each method_44379 here is matched by method_44380 in a finally block, so the pair stays
        // balanced even if drawing throws.
        ctx.method_44379(x, y, x + w, y + h);
        try {
            class_327 tr = client.field_1772;
            String headerTitle = showHistory ? "§6📊 §f§l" + tr("MES PARTICIPATIONS", "MY PARTICIPATION") : "§b🛒 §f§l" + tr("SHOP COMMUNAUTAIRE", "COMMUNITY SHOP");
            ctx.method_51433(tr, headerTitle, x, y + 2, 0xFFFFFFFF, false);
            // Counts down to the rotation's ends_at_ms. Until a shop response contains a rotation,
            // a loading text is shown instead.
            String reset = shop.has("rotation") ? "§7⏱ " + remaining(number(object(shop, "rotation"), "ends_at_ms")) + tr(" · Dim. 21h", " · Sun. 21:00") : "§7" + tr("Chargement…", "Loading…");
            ctx.method_51433(tr, reset, x, y + 14, 0xFF94A3B8, false);
            
            // Header refresh button
            int refreshBtnW = 20, refreshBtnH = 20, refreshBtnX = x + w - refreshBtnW, topBtnY = y;
            boolean hovRefresh = mx >= refreshBtnX && mx < refreshBtnX + refreshBtnW && my >= topBtnY && my < topBtnY + refreshBtnH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, refreshBtnX, topBtnY, refreshBtnW, refreshBtnH, 5, hovRefresh ? 0xFF1E3A5F : 0xFF0F172A, hovRefresh ? 0xFF38BDF8 : 0x4038BDF8, 1);
            ctx.method_25300(tr, "⟳", refreshBtnX + refreshBtnW / 2, topBtnY + 5, hovRefresh ? 0xFF38BDF8 : 0xFFCBD5E1);
            // The refresh hit calls reload directly, which returns early while a request is
            // pending.
            hits.add(new Hit(refreshBtnX, topBtnY, refreshBtnW, refreshBtnH, this::reload));

            // Magnifying glass / Toggle history button
            int loupeBtnW = 22, loupeBtnH = 20, loupeBtnX = refreshBtnX - loupeBtnW - 4;
            boolean hovLoupe = mx >= loupeBtnX && mx < loupeBtnX + loupeBtnW && my >= topBtnY && my < topBtnY + loupeBtnH;
            ModernRenderer.drawRoundedRectWithBorder(ctx, loupeBtnX, topBtnY, loupeBtnW, loupeBtnH, 5, showHistory ? (hovLoupe ? 0xFF2563EB : 0xFF1D4ED8) : (hovLoupe ? 0xFF1E3A5F : 0xFF0F172A), showHistory ? 0xFF60A5FA : (hovLoupe ? 0xFF38BDF8 : 0x4038BDF8), 1);
            String loupeIcon = showHistory ? "🛒" : "🔍";
            ctx.method_25300(tr, loupeIcon, loupeBtnX + loupeBtnW / 2, topBtnY + 5, 0xFFFFFFFF);
            // Toggling the view closes any dialog and restarts at scroll 0 and page 0. reload then
            // fetches history only if the new view is the history view.
            hits.add(new Hit(loupeBtnX, topBtnY, loupeBtnW, loupeBtnH, () -> { showHistory = !showHistory; confirmation = null; scroll = 0; page = 0; reload(); }));

            // Credits display pill
            long balance = number(shop, "balance");
            String creditText = "§6◆ §e" + balance + " " + tr("Crédits", "Credits");
            // The pill is as wide as its text plus 14 pixels of padding and sits 6 pixels left of
            // the toggle button.
            int pillW = tr.method_1727(creditText) + 14, pillH = 20, pillX = loupeBtnX - pillW - 6;
            ModernRenderer.drawRoundedRectWithBorder(ctx, pillX, topBtnY, pillW, pillH, 6, 0xFF1E1B4B, 0xFFF59E0B, 1);
            ctx.method_25300(tr, creditText, pillX + pillW / 2, topBtnY + 5, 0xFFFFD700);

            int contentStartY = y + 28;
            ctx.method_44379(x, contentStartY, x + w, y + h);
            contentLayer = true;
            try {
                // Content starts at y + 28, shifted up by the scroll offset. renderOffers also
                // skips cards that have moved entirely above that line.
                int rowY = contentStartY - (int) scroll;
                if (showHistory) renderParticipation(ctx, rowY); else renderOffers(ctx, rowY, mx, my);
            } finally { contentLayer = false; ctx.method_44380(); }
            int view = h - 28;
            if (contentHeight > view && view > 0 && confirmation == null) {
                // Thumb length is proportional to view / contentHeight, at least 14 px and at most
                // the view; e.g. view 172 and contentHeight 344 give 86. Its top moves linearly
                // from contentStartY to contentStartY + view - thumb as scroll goes from 0 to
                // contentHeight - view.
                int thumb = Math.min(view, Math.max(14, view * view / contentHeight)), thumbY = contentStartY + (int) (Math.min(scroll, contentHeight - view) * (view - thumb) / (contentHeight - view));
                ctx.method_25294(x + w - 3, contentStartY, x + w, y + h, 0x20FFFFFF); ctx.method_25294(x + w - 3, thumbY, x + w, thumbY + thumb, 0x8038BDF8);
            }
            // Errors appear in a strip along the bottom edge, with at most two wrapped lines.
            if (!error.isBlank()) { ctx.method_25294(x, y + h - 24, x + w, y + h, 0xF01A1017); wrap(ctx, message(error), x + 4, y + h - 22, w - 8, 0xFFFCA5A5, 2); }
            if (confirmation != null) renderConfirmation(ctx, mx, my);
        } finally { ctx.method_44380(); }
    }

    private void renderOffers(class_332 ctx, int startY, int mx, int my) {
        // The layout switches to two columns from 360 px width. Each card gets an equal share of
        // the width left after the gaps; e.g. w 400 gives (400 - 8) / 2 = 196.
        JsonArray offers = array(shop, "offers"); int columns = w >= 360 ? 2 : 1, gap = 8, cardW = (w - (columns - 1) * gap) / columns;
        int cardH = 106;
        // The row count is offers / columns rounded up; e.g. 5 offers in 2 columns make 3 rows, or
        // 3 * 114 + 6 = 348 px.
        contentHeight = ((offers.size() + columns - 1) / columns) * (cardH + gap) + 6;
        // An empty list shows either a loading text or the translated error.
        if (offers.isEmpty()) { wrap(ctx, error.isBlank() ? tr("Chargement des offres communautaires…", "Loading community offers…") : message(error), x + 4, startY + 20, w - 8, 0xFF94A3B8, 5); return; }
        class_327 tr = client.field_1772;
        for (int i = 0; i < offers.size(); i++) {
            JsonObject offer = offers.get(i).getAsJsonObject(); int cx = x + (i % columns) * (cardW + gap), cy = startY + (i / columns) * (cardH + gap);
            // Cards entirely above the header line or below the panel are skipped, so they draw
            // nothing and register no button hit.
            if (cy + cardH <= y + 28 || cy >= y + h) continue;
            // Hover is suppressed while the dialog is open.
            boolean hover = mx >= cx && mx < cx + cardW && my >= cy && my < cy + cardH && confirmation == null;
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx, cy, cardW, cardH, 8, hover ? 0xFF152238 : 0xFF0D1524, hover ? 0xFF38BDF8 : 0x3038BDF8, 1);
            ModernRenderer.drawRoundedRectWithBorder(ctx, cx + 6, cy + 6, 32, 32, 6, 0xFF080D17, 0x4038BDF8, 1);
            String category = string(offer, "key_category");
            // Maps key_category to a texture. Any other category falls back to an XP chip: gold
            // when the offer is global or its multiplier is 3, purple otherwise.
            String icon = switch (category) {
                case "default" -> "gui/casino/keys/normal_key.png";
                case "trainers_sprites" -> "gui/casino/keys/trainer_key.png";
                case "battles_music" -> "gui/casino/keys/music_chip_key.png";
                case "special" -> "gui/casino/keys/special_key.png";
                case "astral", "cosmetics", "astra" -> "gui/casino/keys/key_cosmetics.png";
                case "pets" -> "gui/casino/keys/key_pets.png";
                default -> (!bool(offer, "global") && number(offer, "multiplier") != 3L) ? "item/xp_chip_purple.png" : "item/xp_chip_gold.png";
            };
            ctx.method_25290(class_2960.method_60655("velneza", "textures/" + icon), cx + 10, cy + 10, 0.0F, 0.0F, 24, 24, 24, 24);
            
            String name = localized(offer);
            wrap(ctx, "§f§l" + name, cx + 42, cy + 7, cardW - 48, 0xFFFFFFFF, 2);
            String scopeText = bool(offer, "global") ? "§d🌐 " + tr("Global Serveur", "Server-wide") : "§b✦ " + tr("Usage Personnel", "Personal");
            ctx.method_51433(tr, scopeText, cx + 8, cy + 44, 0xFFFFFFFF, false);

            // A missing or zero stock shows the sold-out badge instead of the count.
            int stock = (int) number(offer, "stock"), initStock = (int) number(offer, "initial_stock");
            String stockBadge = stock > 0 ? "§7Stock: §a" + stock + "/" + initStock : "§c" + tr("Épuisé", "Sold Out");
            int stockW = tr.method_1727(stockBadge);
            ctx.method_51433(tr, stockBadge, cx + cardW - stockW - 8, cy + 44, 0xFFFFFFFF, false);

            String priceTag = "§6◆ §e" + number(offer, "price") + " " + tr("crédits", "credits");
            ctx.method_51433(tr, priceTag, cx + 8, cy + 60, 0xFFFFD700, false);

            // Buying is enabled only when the server marks the offer purchasable and no request is
            // pending. A non-empty unavailable_reason replaces the label with its translation.
            boolean canBuy = bool(offer, "can_purchase") && !buying && !loading;
            String reason = string(offer, "unavailable_reason");
            String btnLabel = reason.isBlank() ? tr("Acheter ×1", "Buy ×1") : message(reason);
            int btnH = 20, btnY = cy + 78, btnW = cardW - 16;
            // Clicking stores a deep copy, so the dialog keeps the offer as it was clicked even
            // after a reload replaces shop.
            button(ctx, cx + 8, btnY, btnW, btnH, btnLabel, () -> confirmation = offer.deepCopy(), canBuy, mx, my);
        }
    }

    /**
     * Draws the contribution and pool cards, the eligibility status, the current history page and
     * the paging buttons, advancing rowY by fixed row heights. Each card takes (w - 6) / 2 of the
     * width.
     */
    private void renderParticipation(class_332 ctx, int startY) {
        int rowY = startY; class_327 tr = client.field_1772;
        
        // Contribution stats cards
        int cardGap = 6, cardW = (w - cardGap) / 2, cardH = 50;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, rowY, cardW, cardH, 7, 0xFF0F1A2E, 0x4038BDF8, 1);
        ctx.method_51433(tr, "§b⭐ §f§l" + tr("Votre Contribution", "Your Contribution"), x + 8, rowY + 6, 0xFF38BDF8, false);
        // share_percent is formatted with two decimals in the ROOT locale, e.g. 12.5 shows as
        // 12.50%.
        ctx.method_51433(tr, "§7XP : §f" + number(participation, "contributed_xp") + " §8(" + String.format(Locale.ROOT, "%.2f%%", decimal(participation, "share_percent")) + ")", x + 8, rowY + 20, 0xFFCBD5E1, false);
        ctx.method_51433(tr, "§7Gain estimé : §e+" + number(participation, "estimated_credits") + " " + tr("crédits", "credits"), x + 8, rowY + 34, 0xFFFFD700, false);

        int c2x = x + cardW + cardGap;
        ModernRenderer.drawRoundedRectWithBorder(ctx, c2x, rowY, cardW, cardH, 7, 0xFF14172E, 0x40A855F7, 1);
        ctx.method_51433(tr, "§d🏆 §f§l" + tr("Cagnotte Globale", "Global Pool"), c2x + 8, rowY + 6, 0xFFA855F7, false);
        ctx.method_51433(tr, "§7Cagnotte : §e" + number(participation, "pool") + " §8(" + number(participation, "contributors") + " " + tr("membres", "members") + ")", c2x + 8, rowY + 20, 0xFFCBD5E1, false);
        // The countdown uses the same server-clock estimate as the rotation timer.
        ctx.method_51433(tr, "§7Distribution : §f" + remaining(number(participation, "next_distribution_ms")), c2x + 8, rowY + 34, 0xFF94A3B8, false);

        rowY += cardH + 8;

        // Eligibility reason
        String eligReason = message(string(participation, "eligibility_reason"));
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, rowY, w, 22, 5, 0xFF0B1424, 0x3038BDF8, 1);
        ctx.method_51433(tr, "§b\u2139 §7" + tr("Statut : ", "Status: ") + "§f" + tr.method_27523(eligReason, w - 60), x + 8, rowY + 7, 0xFFFFFFFF, false);
        rowY += 28;

        // History log
        ctx.method_51433(tr, "§b📜 §f§l" + tr("HISTORIQUE DES MOUVEMENTS", "TRANSACTION HISTORY"), x, rowY, 0xFF38BDF8, false);
        rowY += 14;
        JsonArray entries = array(history, "entries");
        if (entries.isEmpty()) {
            ModernRenderer.drawRoundedRectWithBorder(ctx, x, rowY, w, 30, 6, 0xFF090E17, 0x2038BDF8, 1);
            ctx.method_25300(tr, "§7" + tr("Aucun mouvement enregistré.", "No transactions recorded."), x + w / 2, rowY + 10, 0xFF94A3B8);
            rowY += 36;
        } else {
            for (JsonElement element : entries) {
                // Entries of kind DISTRIBUTION get a fixed label. All other entries show the
                // localized name from their detail object.
                JsonObject entry = element.getAsJsonObject(); boolean award = "DISTRIBUTION".equals(string(entry, "kind"));
                String date = HISTORY_DATE.format(Instant.ofEpochMilli(number(entry, "created_at_ms")));
                long amt = number(entry, "amount");
                // Non-negative amounts get a plus sign and green text. Negative amounts keep their
                // own minus sign in red, e.g. -50 shows as -50.
                String amtText = (amt >= 0 ? "+§a" : "§c") + amt + " §e" + tr("crédits", "credits");
                ModernRenderer.drawRoundedRectWithBorder(ctx, x, rowY, w, 26, 5, 0xFF0B1220, 0x2038BDF8, 1);
                
                String label = award ? tr("Participation quotidienne", "Daily participation") : localized(object(entry, "detail"));
                ctx.method_51433(tr, "§f" + tr.method_27523(label, w - 140), x + 8, rowY + 5, 0xFFFFFFFF, false);
                ctx.method_51433(tr, "§8" + date, x + 8, rowY + 15, 0xFF64748B, false);
                
                int amtW = tr.method_1727(amtText);
                ctx.method_51433(tr, amtText, x + w - amtW - 8, rowY + 9, 0xFFFFFFFF, false);
                // Each row is 26 px high with 3 px spacing.
                rowY += 29;
            }
        }

        rowY += 4; int btnW = (w - 8) / 2, btnH = 20;
        // The paging buttons are given mouse position (0, 0) instead of the real one. Previous is
        // enabled above page 0, and next only when the server reports has_more.
        button(ctx, x, rowY, btnW, btnH, tr("‹ Précédent", "‹ Previous"), () -> { page--; scroll = 0; reload(); }, page > 0 && !loading, 0, 0);
        button(ctx, x + btnW + 8, rowY, btnW, btnH, tr("Suivant ›", "Next ›"), () -> { page++; scroll = 0; reload(); }, bool(history, "has_more") && !loading, 0, 0);
        // Measured from startY, so the total does not depend on the scroll offset already applied
        // to startY.
        contentHeight = rowY + btnH + 12 - startY;
    }

    /**
     * Clears hits so only the dialog's buttons remain clickable, then draws a dimming layer, the
     * offer icon, name and price, any error, and the Confirm and Cancel buttons. While buying,
     * neither button registers a hit, so the dialog can be neither resubmitted nor dismissed until
     * the purchase answer arrives.
     */
    private void renderConfirmation(class_332 ctx, int mx, int my) {
        hits.clear();
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 500F); // ensure modal overlays on top with Z translation
        ctx.method_25294(x - 10, y - 10, x + w + 10, y + h + 10, 0xE5000000);
        
        // The dialog is at most 300 px wide and centered; e.g. w 400 and h 300 place it at x + 50
        // and y + 65.
        int modalW = Math.min(300, w), modalH = 170, modalX = x + (w - modalW) / 2, modalY = y + (h - modalH) / 2;
        ModernRenderer.drawRoundedRectWithBorder(ctx, modalX, modalY, modalW, modalH, 10, 0xFF0B1324, 0xFF38BDF8, 1);
        
        class_327 tr = client.field_1772;
        ctx.method_25300(tr, "§6✦ §f§l" + tr("CONFIRMATION D'ACHAT", "PURCHASE CONFIRMATION"), modalX + modalW / 2, modalY + 12, 0xFFFFD700);
        
        ModernRenderer.drawRoundedRectWithBorder(ctx, modalX + (modalW - 32) / 2, modalY + 30, 32, 32, 6, 0xFF080D17, 0x4038BDF8, 1);
        String category = string(confirmation, "key_category");
        String icon = switch (category) {
            case "default" -> "gui/casino/keys/normal_key.png";
            case "trainers_sprites" -> "gui/casino/keys/trainer_key.png";
            case "battles_music" -> "gui/casino/keys/music_chip_key.png";
            case "special" -> "gui/casino/keys/special_key.png";
            case "astral", "cosmetics", "astra" -> "gui/casino/keys/key_cosmetics.png";
            case "pets" -> "gui/casino/keys/key_pets.png";
            default -> (!bool(confirmation, "global") && number(confirmation, "multiplier") != 3L) ? "item/xp_chip_purple.png" : "item/xp_chip_gold.png";
        };
        ctx.method_25290(class_2960.method_60655("velneza", "textures/" + icon), modalX + (modalW - 32) / 2 + 4, modalY + 34, 0.0F, 0.0F, 24, 24, 24, 24);
        
        String name = localized(confirmation);
        ctx.method_25300(tr, "§f§l" + tr.method_27523(name, modalW - 24), modalX + modalW / 2, modalY + 68, 0xFFFFFFFF);
        
        String priceText = "§6◆ §e" + number(confirmation, "price") + " " + tr("Crédits de Participation", "Participation Credits");
        ctx.method_25300(tr, priceText, modalX + modalW / 2, modalY + 82, 0xFFFFD700);
        
        if (!error.isBlank()) wrap(ctx, message(error), modalX + 12, modalY + 98, modalW - 24, 0xFFFCA5A5, 2);
        
        // Each button gets half the dialog width minus margins, e.g. (300 - 28) / 2 = 136 px in a
        // 300 px dialog, and sits 12 px above its bottom edge.
        int btnW = (modalW - 28) / 2, btnH = 22, btnY = modalY + modalH - btnH - 12;
        
        boolean hovConfirm = mx >= modalX + 10 && mx < modalX + 10 + btnW && my >= btnY && my < btnY + btnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, modalX + 10, btnY, btnW, btnH, 5, hovConfirm ? 0xFF16A34A : 0xFF15803D, hovConfirm ? 0xFF4ADE80 : 0xFF22C55E, 1);
        ctx.method_25300(tr, buying ? tr("En cours…", "Pending…") : tr("Confirmer", "Confirm"), modalX + 10 + btnW / 2, btnY + 7, 0xFFFFFFFF);
        if (!buying) hits.add(new Hit(modalX + 10, btnY, btnW, btnH, this::buy));
        
        boolean hovCancel = mx >= modalX + modalW - btnW - 10 && mx < modalX + modalW - 10 && my >= btnY && my < btnY + btnH;
        ModernRenderer.drawRoundedRectWithBorder(ctx, modalX + modalW - btnW - 10, btnY, btnW, btnH, 5, hovCancel ? 0xFFDC2626 : 0xFF991B1B, hovCancel ? 0xFFF87171 : 0xFFEF4444, 1);
        ctx.method_25300(tr, tr("Annuler", "Cancel"), modalX + modalW - btnW - 10 + btnW / 2, btnY + 7, 0xFFFFFFFF);
        if (!buying) hits.add(new Hit(modalX + modalW - btnW - 10, btnY, btnW, btnH, () -> confirmation = null));
        
        ctx.method_51448().method_22909();
    }

    /**
     * Draws a button whose label is scaled down to fit bw - 8 but never enlarged; e.g. a 120 px
     * label in a 100 px button is drawn at 92 / 120. A hit is registered only when the button is
     * enabled. Its vertical range is cut to the visible area, starting at y + 28 for content
     * buttons, so a partly scrolled-out button is clickable only on its visible part.
     */
    private void button(class_332 ctx, int bx, int by, int bw, int bh, String label, Runnable action, boolean enabled, int mx, int my) {
        // A non-positive width returns before anything is drawn or registered.
        if (bw <= 0) return;
        boolean hover = enabled && mx >= bx && mx < bx + bw && my >= by && my < by + bh;
        int bg = enabled ? (hover ? 0xFF0284C7 : 0xFF0369A1) : 0xFF1E293B;
        int border = enabled ? (hover ? 0xFF38BDF8 : 0xFF0284C7) : 0x40475569;
        ModernRenderer.drawRoundedRectWithBorder(ctx, bx, by, bw, bh, 5, bg, border, 1);
        class_327 text = client.field_1772; float scale = Math.min(1F, (bw - 8F) / Math.max(1, text.method_1727(label)));
        ctx.method_51448().method_22903(); ctx.method_51448().method_46416(bx + bw / 2F, by + (bh - 8F) / 2F + 1, 0); ctx.method_51448().method_22905(scale, scale, 1);
        ctx.method_25300(text, label, 0, 0, enabled ? 0xFFFFFFFF : 0xFF94A3B8); ctx.method_51448().method_22909();
        int hitY = Math.max(by, contentLayer ? y + 28 : y), hitEnd = Math.min(by + bh, y + h);
        if (enabled && hitEnd > hitY) hits.add(new Hit(bx, hitY, bw, hitEnd - hitY, action));
    }

    /**
     * Cache key, so the same text at the same width reuses its wrapped lines.
     */
    private record WrapKey(String value, int width) {}
    /**
     * Access-ordered LinkedHashMap capped at 128 entries, so inserting a 129th entry evicts the
     * least recently used one. It is cleared on a community change and on close.
     */
    private final Map<WrapKey, List<class_5481>> wraps = new LinkedHashMap<>(128, .75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<WrapKey, List<class_5481>> eldest) { return size() > 128; }
    };
    private int wrap(class_332 ctx, String value, int lineX, int lineY, int width, int color, int maxLines) {
        int count = 0;
        for (class_5481 line : wraps.computeIfAbsent(new WrapKey(value, Math.max(1, width)), key -> List.copyOf(client.field_1772.method_1728(class_2561.method_43470(key.value), key.width)))) {
            if (count++ >= maxLines) break; ctx.method_51430(client.field_1772, line, lineX, lineY, color, false); lineY += 11;
        }
        return lineY;
    }
    /**
     * Prefers the name in the active language and falls back to the other one. If both are
     * missing, it returns an empty string.
     */
    private static String localized(JsonObject object) { String value = string(object, LanguageUtil.isEnglish() ? "name_en" : "name_fr"); return value.isBlank() ? string(object, LanguageUtil.isEnglish() ? "name_fr" : "name_en") : value; }
    private static String tr(String fr, String en) { return LanguageUtil.isEnglish() ? en : fr; }
    /**
     * Maps raw codes by substring in a fixed order, so the first matching test wins; e.g. a value
     * containing both sold_out and unavailable shows Sold out. Only eligible is matched exactly.
     * Anything unmatched, including an empty value, shows the generic service message.
     */
    private static String message(String raw) { String value = Objects.toString(raw, ""); return value.contains("already_purchased") ? tr("Déjà acheté", "Already purchased") : value.contains("sold_out") ? tr("Épuisé", "Sold out") : value.contains("insufficient_credits") ? tr("Crédits insuffisants", "Insufficient credits") : value.contains("active_community_required") ? tr("Sélectionnez cette communauté", "Select this community") : value.contains("membership_required") ? tr("Réservé aux membres", "Members only") : value.contains("full_membership_period_required") ? tr("Éligible après une période complète (21h → 21h)", "Eligible after full period (21:00 → 21:00)") : value.contains("first_full_period_pending") ? tr("Crédits à la 1re période complète", "Credits start on first full period") : value.contains("no_contribution") ? tr("Aucune contribution éligible", "No eligible contribution") : value.equals("eligible") ? tr("Éligible si membre jusqu'à 21h", "Eligible if member until 21:00") : value.contains("rotation_expired") ? tr("Rotation terminée : actualisez", "Rotation ended: refresh") : value.contains("unavailable") ? tr("Indisponible", "Unavailable") : value.contains("session_required") || value.contains("401") ? tr("Session expirée : reconnectez-vous", "Session expired: reconnect") : tr("Service indisponible. Réessayez", "Service unavailable. Retry"); }
    /**
     * These helpers return an empty object, array or string when the key is absent or of another
     * kind, so callers can chain lookups without null checks.
     */
    private static JsonObject object(JsonObject root, String key) { return root.has(key) && root.get(key).isJsonObject() ? root.getAsJsonObject(key) : new JsonObject(); }
    private static JsonArray array(JsonObject root, String key) { return root.has(key) && root.get(key).isJsonArray() ? root.getAsJsonArray(key) : new JsonArray(); }
    private static String string(JsonObject root, String key) { return root.has(key) && !root.get(key).isJsonNull() ? root.get(key).getAsString() : ""; }
    /**
     * Any missing, null or non-numeric value reads as 0. The two helpers below use the same
     * catch-all to return 0.0 and false.
     */
    private static long number(JsonObject root, String key) { try { return root.get(key).getAsLong(); } catch (Exception ignored) { return 0; } }
    private static double decimal(JsonObject root, String key) { try { return root.get(key).getAsDouble(); } catch (Exception ignored) { return 0; } }
    private static boolean bool(JsonObject root, String key) { try { return root.get(key).getAsBoolean(); } catch (Exception ignored) { return false; } }
}
