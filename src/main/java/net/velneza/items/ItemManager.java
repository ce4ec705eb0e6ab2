/*
 * Keeps the client's copy of the player's backend inventory, wallet, market figures and
 * transaction history, and puts item actions behind one anti-dupe lock. init registers four update
 * callbacks with ItemBackendClient and a per-tick timer. Each callback replaces its part of the
 * state when it fires. requestMove and the two cosmetic requests set the lock and send one backend
 * call. The lock clears when a full inventory arrives or when the tick timer runs out. The last
 * positive market price is written to a JSON file, and loadMarketCache reads it back on the next
 * init.
 */
package net.velneza.items;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.items.ItemBackendClient.BackendItem;
import net.velneza.util.VelneZaDiagnostics;

/**
 * Holds shared mutable state for the whole client through the singleton, so every caller sees the
 * same inventory, wallet and market figures.
 */
public class ItemManager {
    private static ItemManager INSTANCE;
    /**
     * Lazy singleton: the first call creates the instance, but nothing is wired until init is
     * called on it.
     */
    public static ItemManager get() {
        if (INSTANCE == null) INSTANCE = new ItemManager();
        return INSTANCE;
    }

    /**
     * Keyed by instanceId. Every item from the last inventory update lands here, while slots below
     * holds only items whose slotIndex is zero or more.
     */
    private final Map<String, BackendItem> itemsById = new ConcurrentHashMap<>();
    private final Map<Integer, BackendItem> slots = new ConcurrentHashMap<>();
    /**
     * Starts empty, so the wallet getters return their defaults (0.0, 0L, "---", false) until the
     * first wallet payload arrives.
     */
    private JsonObject cachedWallet = new JsonObject();
    
    /**
     * Set by requestMove and the cosmetic requests, cleared only by clearAntiDupe. While it is
     * true, every request method refuses to act.
     */
    private boolean isAwaitingBackend = false;
    /**
     * Uses the loader's config directory when it is available. If the loader is absent or throws
     * anything, it falls back to a file name relative to the working directory.
     */
    private static Path resolveMarketCacheFile() {
        try {
            if (net.fabricmc.loader.api.FabricLoader.getInstance() != null) {
                return net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("velneza-market-cache.json");
            }
        } catch (Throwable ignored) {}
        return Path.of("velneza-market-cache.json");
    }

    private static final Path MARKET_CACHE_FILE = resolveMarketCacheFile();
    /**
     * Counts client ticks since the lock was last set. It is reset to zero on every new request
     * and on every release.
     */
    private int lockedTicks = 0;
    private double currentPrice = 1.0;
    private double volume24h = 0.0;
    /**
     * Default until a market update brings total_supply. The other market figures start at 0.0 and
     * the price at 1.0 unless the cache file holds a positive price.
     */
    private double totalSupply = 10_000_000.0;
    private double circulating = 0.0;
    private double backingPokedollar = 0.0;
    private double rewardPool = 0.0;
    private double salesTreasury = 0.0;
    private double feeTreasuryPokedollar = 0.0;
    private String currentPeriod = "24h";
    /**
     * Each row is {timestamp, close, open, high, low, volume}, in the order applyMarketData builds
     * it.
     */
    private final List<double[]> priceHistory = new ArrayList<>();
    private final List<JsonObject> transactionHistory = new ArrayList<>();

    /**
     * Filled only by requestMove and emptied together with the lock in clearAntiDupe.
     */
    private final Set<String> pendingMoves = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Call once at startup. Each call registers another tick listener with the Fabric event, so
     * repeated calls would count each tick more than once.
     */
    public void init() {
        loadMarketCache();
        ItemBackendClient.get().onInventoryUpdate(this::applyServerInventory);
        ItemBackendClient.get().onWalletUpdate(this::applyServerWallet);
        ItemBackendClient.get().onMarketUpdate(this::applyMarketData);
        ItemBackendClient.get().onHistoryUpdate(this::applyHistory);

        // Release the anti-dupe lock if the backend has not answered within 60 ticks
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (isAwaitingBackend) {
                lockedTicks++;
                // The check is strictly greater than 60, so the lock is released on the 61st tick
                // after a request, about three seconds at the normal 20 ticks per second.
                if (lockedTicks > 60) {
                    VelneZaDiagnostics.info("[VelneZa] Anti-Dupe Lock timeout.");
                    clearAntiDupe();
                }
            }
        });
    }

    /**
     * Only current_price is read. A missing, zero or negative value keeps the default of 1.0, and
     * an unreadable file or malformed JSON is silently ignored.
     */
    private void loadMarketCache() {
        try {
            if (Files.exists(MARKET_CACHE_FILE)) {
                String json = Files.readString(MARKET_CACHE_FILE, StandardCharsets.UTF_8);
                JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                if (obj.has("current_price")) {
                    double p = obj.get("current_price").getAsDouble();
                    if (p > 0) currentPrice = p;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Overwrites the whole file with just the current price. Write failures are swallowed, so the
     * price still updates in memory.
     */
    private void saveMarketCache() {
        try {
            JsonObject obj = new JsonObject();
            obj.addProperty("current_price", currentPrice);
            Files.writeString(MARKET_CACHE_FILE, obj.toString(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    /**
     * Replaces both maps wholesale and releases the lock, because a fresh inventory is taken as
     * the backend's answer to any pending request.
     */
    private void applyServerInventory(List<BackendItem> items) {
        itemsById.clear();
        slots.clear();
        clearAntiDupe();
        for (BackendItem item : items) {
            itemsById.put(item.instanceId, item);
            if (item.slotIndex >= 0) slots.put(item.slotIndex, item);
        }
    }

    public void setItemsForTesting(List<BackendItem> items) {
        applyServerInventory(items);
    }

    /**
     * A payload without a "wallet" key leaves the previous wallet in place.
     */
    private void applyServerWallet(JsonObject payload) {
        if (payload.has("wallet")) cachedWallet = payload.getAsJsonObject("wallet");
    }

    /**
     * Each market field changes only when its key is present. The price is persisted only when it
     * is positive, so a zero price from the server is ignored entirely.
     */
    private void applyMarketData(JsonObject data) {
        if (data.has("market")) {
            JsonObject market = data.getAsJsonObject("market");
            if (market.has("current_price")) {
                double p = market.get("current_price").getAsDouble();
                if (p > 0) {
                    currentPrice = p;
                    saveMarketCache();
                }
            }
            volume24h = market.has("volume_24h") ? market.get("volume_24h").getAsDouble() : volume24h;
            totalSupply = market.has("total_supply") ? market.get("total_supply").getAsDouble() : totalSupply;
            circulating = market.has("circulating") ? market.get("circulating").getAsDouble() : circulating;
            backingPokedollar = market.has("bank_balance") ? market.get("bank_balance").getAsDouble() : backingPokedollar;
            rewardPool = market.has("reward_pool") ? market.get("reward_pool").getAsDouble() : rewardPool;
            salesTreasury = market.has("sales_treasury") ? market.get("sales_treasury").getAsDouble() : salesTreasury;
            feeTreasuryPokedollar = market.has("fee_treasury_p$") ? market.get("fee_treasury_p$").getAsDouble() : feeTreasuryPokedollar;
        }
        // History is rebuilt from scratch whenever the key is present. For example,
        // {timestamp:100, price:2.5} becomes [100, 2.5, 2.5, 2.5, 2.5, 0.0], with close filling
        // open, high and low, and volume defaulting to zero.
        if (data.has("history")) {
            priceHistory.clear();
            JsonArray hist = data.getAsJsonArray("history");
            for (JsonElement el : hist) {
                JsonObject h = el.getAsJsonObject();
                // "price" and "timestamp" are required in every entry. Only the candle fields and
                // volume have fallbacks.
                double close = h.get("price").getAsDouble();
                priceHistory.add(new double[]{
                        h.get("timestamp").getAsDouble(),
                        close,
                        h.has("open") ? h.get("open").getAsDouble() : close,
                        h.has("high") ? h.get("high").getAsDouble() : close,
                        h.has("low") ? h.get("low").getAsDouble() : close,
                        h.has("volume") ? h.get("volume").getAsDouble() : 0.0
                });
            }
        }
        if (data.has("period")) {
            currentPeriod = data.get("period").getAsString();
        }
    }

    private void applyHistory(List<JsonObject> history) {
        transactionHistory.clear();
        transactionHistory.addAll(history);
    }

    /**
     * Returns false when the lock is held, the item is unknown, or the item is flagged locked.
     * Otherwise it locks before sending, so a second move cannot go out until the inventory update
     * or the timeout releases the lock.
     */
    public boolean requestMove(String instanceId, int newSlot) {
        if (isAwaitingBackend) return false;
        BackendItem item = itemsById.get(instanceId);
        if (item == null || item.locked) return false;
        isAwaitingBackend = true;
        lockedTicks = 0;
        pendingMoves.add(instanceId);
        ItemBackendClient.get().moveItem(instanceId, newSlot);
        return true;
    }

    /**
     * Only checks the lock and never sets it, and it gives the caller no result either way.
     */
    public void initiateTrade(String targetUuid) {
        if (isAwaitingBackend) return;
        ItemBackendClient.get().initiateTrade(targetUuid);
    }

    /**
     * Refuses items that are already equipped, as well as locked or unknown ones.
     */
    public boolean requestEquipCosmetic(String instanceId) {
        if (isAwaitingBackend) return false;
        BackendItem item = itemsById.get(instanceId);
        if (item == null || item.locked || item.isEquippedCosmetic) return false;
        isAwaitingBackend = true;
        lockedTicks = 0;
        ItemBackendClient.get().equipCosmetic(instanceId);
        return true;
    }

    /**
     * Checks only that the item exists and is equipped; the item's own locked flag is not
     * consulted here.
     */
    public boolean requestUnequipCosmetic(String instanceId) {
        if (isAwaitingBackend) return false;
        BackendItem item = itemsById.get(instanceId);
        if (item == null || !item.isEquippedCosmetic) return false;
        isAwaitingBackend = true;
        lockedTicks = 0;
        ItemBackendClient.get().unequipCosmetic(instanceId);
        return true;
    }

    private void clearAntiDupe() {
        isAwaitingBackend = false;
        lockedTicks = 0;
        pendingMoves.clear();
    }

    public boolean isLocked() { return isAwaitingBackend; }
    public BackendItem getItemAtSlot(int index) { return slots.get(index); }
    /**
     * Returns a live view of the map's values, which changes when the next inventory update clears
     * and refills the map.
     */
    public Collection<BackendItem> getAllItems() { return itemsById.values(); }
    /**
     * Does a case-insensitive linear scan over the templateId of every current item.
     */
    public boolean hasItem(String templateId) {
        for (BackendItem item : itemsById.values()) if (templateId.equalsIgnoreCase(item.templateId)) return true;
        return false;
    }
    /**
     * Returns the live map itself, not a copy.
     */
    public Map<Integer, BackendItem> getSlots() { return slots; }

    public double getCryptoBalance() {
        return cachedWallet.has("lwc_balance") ? cachedWallet.get("lwc_balance").getAsDouble() : 0.0;
    }
    public double getRewardCryptoBalance() {
        return cachedWallet.has("lwrc_balance") ? cachedWallet.get("lwrc_balance").getAsDouble() : 0.0;
    }
    /**
     * Sums the two balances. For example, lwc_balance 3.0 and lwrc_balance 1.5 give 4.5.
     */
    public double getSpendableCryptoBalance() {
        return getRewardCryptoBalance() + getCryptoBalance();
    }
    public double getPokdollarBalance() {
        return cachedWallet.has("pokdollar_balance") ? cachedWallet.get("pokdollar_balance").getAsDouble() : 0.0;
    }

    /**
     * Returns 0L when the key is missing or holds JSON null.
     */
    public long getPokdollarObservedAt() {
        return cachedWallet.has("pokedollar_observed_at")
                && !cachedWallet.get("pokedollar_observed_at").isJsonNull()
                ? cachedWallet.get("pokedollar_observed_at").getAsLong()
                : 0L;
    }

    /**
     * Changes only the local cache. The next wallet payload from the backend replaces the whole
     * object, including this value.
     */
    public void updateCachedPokdollarBalance(double balance) {
        if (cachedWallet == null) cachedWallet = new JsonObject();
        cachedWallet.addProperty("pokdollar_balance", balance);
    }
    public double getPokdollarDeposit() {
        return cachedWallet.has("pokdollar_deposit") ? cachedWallet.get("pokdollar_deposit").getAsDouble() : 0.0;
    }
    public String getWalletAddress() {
        return cachedWallet.has("wallet_address") ? cachedWallet.get("wallet_address").getAsString() : "---";
    }
    /**
     * True only when is_banker is present, not JSON null, and equal to 1.
     */
    public boolean isBanker() {
        return cachedWallet.has("is_banker") && !cachedWallet.get("is_banker").isJsonNull() && cachedWallet.get("is_banker").getAsInt() == 1;
    }

    public double getCurrentPrice() { return currentPrice; }
    public double getVolume24h() { return volume24h; }
    public double getTotalSupply() { return totalSupply; }
    public double getCirculating() { return circulating; }
    public double getBackingPokedollar() { return backingPokedollar; }
    public double getRewardPool() { return rewardPool; }
    public double getSalesTreasury() { return salesTreasury; }
    public double getFeeTreasuryPokedollar() { return feeTreasuryPokedollar; }
    public String getCurrentPeriod() { return currentPeriod; }
    /**
     * Read-only view that still reflects later replacements of the underlying list.
     */
    public List<double[]> getPriceHistory() { return Collections.unmodifiableList(priceHistory); }
    public List<JsonObject> getTransactionHistory() { return Collections.unmodifiableList(transactionHistory); }

}
