/*
 * Wraps the shop HTTP API. Each method first checks SessionManager.isValidated(), then builds a
 * request against baseUrl with VelneZaHttpRequests and sends it asynchronously through the shared
 * HttpClient. fetchShop and fetchItems are GET calls: a 200 body is read by Gson into the nested
 * public-field classes, and the result is null on an unvalidated session, a non-200 status or any
 * failure. buyItem and sellItem POST the same JSON body, and their returned future completes with
 * a JsonObject in every case. That object carries an "error" property when the session is
 * unvalidated or the call fails.
 */
package net.velneza.shop;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.session.SessionManager;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShopApiClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("ShopApi");
    private static final Gson GSON = new Gson();
    /**
     * One HttpClient shared by every instance of this class; no per-instance connection state
     * exists.
     */
    private static final HttpClient CLIENT = SharedHttpClient.INSTANCE;

    /**
     * Kept without a trailing slash so the "%s/api/..." formats produce a single slash.
     */
    private final String baseUrl;

    public ShopApiClient(String baseUrl) {
        // A null or empty argument falls back to the built-in host instead of producing a relative
        // URL.
        if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://api.shopserver.example";
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * Gson fills these classes by field name, so each field must match its JSON key exactly; keys
     * absent from the body leave nulls, 0 or false.
     */
    public static class ShopData {
        public ShopInfo shop;
        public List<Category> categories;
        public double marketPrice;
    }

    public static class CategoryItems {
        public List<ShopItem> items;
        /**
         * Snake_case names mirror the response keys and must not be renamed without a Gson naming
         * annotation.
         */
        public boolean is_rotating;
        public String next_rotation;
    }

    public static class ShopInfo {
        public String id;
        public String name;
        public String description;
        public String currency;
        public boolean active;
    }

    public static class Category {
        public String id;
        public String shop_id;
        public String name;
        public String icon;
        public int sort_order;
        public boolean is_rotating;
    }

    public static class ShopItem {
        public String id;
        public String shop_id;
        public String category_id;
        public String template_id;
        public double buy_price;
        public double sell_price;
        /**
         * Boxed Integer so an absent or null value stays null rather than collapsing to 0; callers
         * can tell "no limit" apart from a real zero.
         */
        public Integer stock;
        public Integer max_per_player;
        public Integer reset_limit_hours;
        public int player_count;
        public int sort_order;
        public boolean active;
        
        // Flattened from template
        public String name;
        public String tpl_rarity;
        public String mc_item_id;
        public String texture_url;
        public String tpl_category;
        public String tpl_description;
        public String tpl_author;
    }

    public CompletableFuture<ShopData> fetchShop(String shopId) {
        // Without a validated session no request is sent and the future is already complete with
        // null.
        if (!SessionManager.isValidated()) return CompletableFuture.completedFuture(null);
        // shopId is inserted into the path as given, so URI.create throws right away, not in the
        // future, if it contains characters illegal in a URI.
        String url = String.format("%s/api/shops/%s", baseUrl, shopId);
        HttpRequest request = VelneZaHttpRequests.newBuilder()
            .uri(URI.create(url))
            .GET()
            .build();

        // Non-200 statuses are logged and mapped to null. Transport errors and Gson parse errors
        // both reach exceptionally, which also yields null.
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(res -> {
            if (res.statusCode() != 200) {
                LOGGER.error("Failed to fetch shop {}: {}", shopId, res.statusCode());
                return null;
            }
            return GSON.fromJson(res.body(), ShopData.class);
        }).exceptionally(e -> {
            LOGGER.error("Error fetching shop {}: {}", shopId, e.getMessage());
            return null;
        });
    }

    public CompletableFuture<CategoryItems> fetchItems(String shopId, String catId, UUID playerUuid) {
        if (!SessionManager.isValidated()) return CompletableFuture.completedFuture(null);
        String url = String.format("%s/api/shops/%s/categories/%s/items", baseUrl, shopId, catId);
        // The uuid query parameter is added only when a player is given; otherwise the URL has no
        // query string.
        if (playerUuid != null) url += "?uuid=" + playerUuid.toString();

        HttpRequest request = VelneZaHttpRequests.newBuilder()
            .uri(URI.create(url))
            .GET()
            .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(res -> {
            if (res.statusCode() != 200) {
                LOGGER.error("Failed to fetch items for cat {}: {}", catId, res.statusCode());
                return null;
            }
            return GSON.fromJson(res.body(), CategoryItems.class);
        }).exceptionally(e -> {
            LOGGER.error("Error fetching items for cat {}: {}", catId, e.getMessage());
            return null;
        });
    }

    public CompletableFuture<JsonObject> buyItem(UUID playerUuid, String shopId, String shopItemId, int qty) {
        if (!SessionManager.isValidated()) {
             JsonObject error = new JsonObject();
             error.addProperty("error", "Session not validated");
             return CompletableFuture.completedFuture(error);
        }
        
        String url = String.format("%s/api/shops/buy", baseUrl);
        JsonObject body = new JsonObject();
        // playerUuid is dereferenced directly, so it must be non-null or this throws before any
        // request is built.
        body.addProperty("uuid", playerUuid.toString());
        body.addProperty("shopId", shopId);
        body.addProperty("shopItemId", shopItemId);
        body.addProperty("qty", qty);

        HttpRequest request = VelneZaHttpRequests.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
            .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(res -> {
            // The body is parsed before the status is checked, so error responses must also be
            // JSON objects. A non-JSON body throws here, and exceptionally turns it into {"error":
            // message}.
            JsonObject result = JsonParser.parseString(res.body()).getAsJsonObject();
            if (res.statusCode() != 200) {
                // A non-200 result is only logged; the parsed body is still returned, and callers
                // must look at its contents to tell success from failure.
                LOGGER.warn("Buy failed: {}", result.has("error") ? result.get("error").getAsString() : "Unknown");
            }
            return result;
        }).exceptionally(e -> {
             LOGGER.error("Error performing buy: {}", e.getMessage());
             JsonObject error = new JsonObject();
             error.addProperty("error", e.getMessage());
             return error;
        });
    }

    /**
     * Same flow as buyItem, except for the /sell path and the log wording.
     */
    public CompletableFuture<JsonObject> sellItem(UUID playerUuid, String shopId, String shopItemId, int qty) {
        if (!SessionManager.isValidated()) {
             JsonObject error = new JsonObject();
             error.addProperty("error", "Session not validated");
             return CompletableFuture.completedFuture(error);
        }

        String url = String.format("%s/api/shops/sell", baseUrl);
        JsonObject body = new JsonObject();
        body.addProperty("uuid", playerUuid.toString());
        body.addProperty("shopId", shopId);
        body.addProperty("shopItemId", shopItemId);
        body.addProperty("qty", qty);

        HttpRequest request = VelneZaHttpRequests.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
            .build();

        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(res -> {
            JsonObject result = JsonParser.parseString(res.body()).getAsJsonObject();
            if (res.statusCode() != 200) {
                LOGGER.warn("Sell failed: {}", result.has("error") ? result.get("error").getAsString() : "Unknown");
            }
            return result;
        }).exceptionally(e -> {
             LOGGER.error("Error performing sell: {}", e.getMessage());
             JsonObject error = new JsonObject();
             error.addProperty("error", e.getMessage());
             return error;
        });
    }
}
