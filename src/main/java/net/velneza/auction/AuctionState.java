/*
 * Turns a Gson JsonObject describing an auction house into immutable records: the house itself,
 * its pricing, an optional session, the session's lots, and each lot's assets and bidders. Each
 * record's fromJson reads its own fields and passes nested objects and arrays down to the next
 * record's fromJson. The static readers at the bottom turn missing, null or mistyped fields into
 * empty strings, defaults or null instead of throwing. Text comes in French and English pairs, and
 * the display methods use the requested language, then the other one, then a fixed default.
 */
package net.velneza.auction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * From fromJson, pricing is never null because a missing "pricing" object becomes Pricing.UNKNOWN,
 * while session is null when there is no "session" object.
 */
public record AuctionState(
        String houseId, String kind, String ownerUuid, String communityId,
        String displayNameFr, String displayNameEn, boolean enabled, String npcId, String boardId,
        long revision, int activeAuctionCount, Pricing pricing, AuctionSession session) {

    /**
     * Uses the requested language's name, then the other language's, then houseId, and upper-cases
     * the first letter. For example, English with displayNameEn "" and displayNameFr "marché"
     * gives "Marché".
     */
    public String displayName(boolean english) {
        return capitalizeFirstLetter(fallback(english ? displayNameEn : displayNameFr, english ? displayNameFr : displayNameEn, houseId));
    }

    /**
     * The check ignores case, and a missing kind reads as "", which gives false.
     */
    public boolean isOfficial() {
        return "OFFICIAL".equalsIgnoreCase(kind);
    }

    /**
     * A present "pricing" object with missing fields still yields 0.0 and 0, which equals UNKNOWN.
     * active_auction_count is read as a long and then cast to int.
     */
    public static AuctionState fromJson(JsonObject json) {
        if (json == null) return null;
        JsonObject session = object(json, "session");
        JsonObject pricing = object(json, "pricing");
        return new AuctionState(
                string(json, "house_id"), string(json, "kind"), string(json, "owner_uuid"), string(json, "community_id"),
                string(json, "display_name_fr"), string(json, "display_name_en"), bool(json, "enabled", false),
                string(json, "npc_id"), string(json, "board_id"), number(json, "revision", 0), (int) number(json, "active_auction_count", 0),
                pricing == null ? Pricing.UNKNOWN : new Pricing(decimal(pricing, "market_price_pokedollar_per_lwc", 0.0), number(pricing, "observed_at_ms", 0)),
                session == null ? null : AuctionSession.fromJson(session));
    }

    /**
     * Both zero values mark a price that was never observed.
     */
    public record Pricing(double pokedollarPerLwc, long observedAtMs) {
        static final Pricing UNKNOWN = new Pricing(0.0d, 0L);
    }

    /**
     * From fromJson, recurrence and defaults are never null, but scheduledAtMs is null when the
     * field is absent or unreadable.
     */
    public record AuctionSession(
            String sessionId, String houseId, String titleFr, String titleEn, String descriptionFr, String descriptionEn,
            String status, Long scheduledAtMs, Recurrence recurrence, Defaults defaults, String currentLotId,
            long stateVersion, List<AuctionLot> lots) {

        public String title(boolean english) { return fallback(english ? titleEn : titleFr, english ? titleFr : titleEn, "Auction"); }
        public String description(boolean english) { return fallback(english ? descriptionEn : descriptionFr, english ? descriptionFr : descriptionEn, ""); }
        /**
         * The status checks ignore case, and an empty or unrecognized status makes live, result
         * and scheduled all false.
         */
        public boolean live() { return "LIVE".equalsIgnoreCase(status); }
        public boolean result() { return "RESULT".equalsIgnoreCase(status); }
        public boolean scheduled() { return "SCHEDULED".equalsIgnoreCase(status); }
        /**
         * Returns the lot named by currentLotId, else the first lot in received order, or null when there are no lots.
         */
        public AuctionLot currentLot() {
            if (lots == null || lots.isEmpty()) return null;
            // When currentLotId is blank or matches no lot, the search falls through to the first
            // lot. If lot ids repeat, the earliest match wins.
            if (currentLotId != null && !currentLotId.isBlank()) for (AuctionLot lot : lots) if (currentLotId.equals(lot.lotId())) return lot;
            return lots.getFirst();
        }

        static AuctionSession fromJson(JsonObject json) {
            List<AuctionLot> lots = new ArrayList<>();
            JsonArray lotArray = array(json, "lots");
            // Elements that are not objects are skipped, so list positions can drift from each
            // lot's own index field.
            if (lotArray != null) for (JsonElement e : lotArray) if (e.isJsonObject()) lots.add(AuctionLot.fromJson(e.getAsJsonObject()));
            JsonObject recurrence = object(json, "recurrence");
            JsonObject defaults = object(json, "defaults");
            // Each missing field in a present "defaults" object falls back on its own to the
            // STANDARD value, so an empty object yields values equal to STANDARD.
            return new AuctionSession(
                    string(json, "session_id"), string(json, "house_id"), string(json, "title_fr"), string(json, "title_en"),
                    string(json, "description_fr"), string(json, "description_en"), string(json, "status"),
                    nullableNumber(json, "scheduled_at_ms"),
                    recurrence == null ? Recurrence.NONE : new Recurrence(string(recurrence, "kind"), string(recurrence, "zone_id"), nullableInt(recurrence, "day"), string(recurrence, "local_time")),
                    defaults == null ? Defaults.STANDARD : new Defaults(
                            (int) number(defaults, "duration_seconds", 60),
                            decimal(defaults, "start_price_pokedollar", 100.0), decimal(defaults, "min_increment_pokedollar", 100.0),
                            decimal(defaults, "start_price_lwc", 1.0), decimal(defaults, "min_increment_lwc", 1.0),
                            (int) number(defaults, "anti_snipe_window_seconds", 10), (int) number(defaults, "anti_snipe_extension_seconds", 15)),
                    string(json, "current_lot_id"), number(json, "state_version", 0), Collections.unmodifiableList(lots));
        }
    }

    /**
     * A present recurrence object without a "kind" field gets "", not "NONE", and day is null when
     * absent.
     */
    public record Recurrence(String kind, String zoneId, Integer day, String localTime) {
        static final Recurrence NONE = new Recurrence("NONE", "", null, "");
    }

    public record Defaults(int durationSeconds, double startPricePokedollar, double minIncrementPokedollar, double startPriceLwc, double minIncrementLwc, int antiSnipeWindowSeconds, int antiSnipeExtensionSeconds) {
        static final Defaults STANDARD = new Defaults(60, 100.0, 100.0, 1.0, 1.0, 10, 15);
    }

    /**
     * The boxed fields (start and close times, rank, winner bids, settlement deadline) stay null
     * until the JSON carries them.
     */
    public record AuctionLot(
            String lotId, int index, String titleFr, String titleEn, String descriptionFr, String descriptionEn,
            String status, double startPricePokedollar, double minIncrementPokedollar, double startPriceLwc, double minIncrementLwc,
            int durationSeconds, Long startedAtMs, Long closesAtMs, Integer selectedRank, String winnerUuid, String winnerName,
            Double winningBidPokedollar, Double winningBidLwc, String settlementState, Long settlementDeadlineMs, long revision,
            List<AuctionAsset> assets, List<Bidder> topBidders, Bidder highestBid) {

        /**
         * The fallback title counts from one, so index 0 with both titles blank gives "Lot 1".
         */
        public String title(boolean english) { return fallback(english ? titleEn : titleFr, english ? titleFr : titleEn, "Lot " + (index + 1)); }
        public String description(boolean english) { return fallback(english ? descriptionEn : descriptionFr, english ? descriptionFr : descriptionEn, ""); }

        static AuctionLot fromJson(JsonObject json) {
            List<AuctionAsset> assets = new ArrayList<>();
            JsonArray assetArray = array(json, "assets");
            if (assetArray != null) for (JsonElement e : assetArray) if (e.isJsonObject()) assets.add(AuctionAsset.fromJson(e.getAsJsonObject()));
            List<Bidder> bidders = new ArrayList<>();
            JsonArray bidArray = array(json, "top_bidders");
            if (bidArray != null) for (JsonElement e : bidArray) if (e.isJsonObject()) bidders.add(Bidder.fromJson(e.getAsJsonObject()));
            // highest_bid is null when absent, which is separate from the topBidders list.
            JsonObject highest = object(json, "highest_bid");
            return new AuctionLot(
                    string(json, "lot_id"), (int) number(json, "index", 0), string(json, "title_fr"), string(json, "title_en"),
                    string(json, "description_fr"), string(json, "description_en"), string(json, "status"),
                    decimal(json, "start_price_pokedollar", 100.0), decimal(json, "min_increment_pokedollar", 100.0),
                    decimal(json, "start_price_lwc", 1.0), decimal(json, "min_increment_lwc", 1.0),
                    (int) number(json, "duration_seconds", 60), nullableNumber(json, "started_at_ms"), nullableNumber(json, "closes_at_ms"),
                    nullableInt(json, "selected_rank"), string(json, "winner_uuid"), string(json, "winner_name"),
                    nullableDecimal(json, "winning_bid_pokedollar"), nullableDecimal(json, "winning_bid_lwc"),
                    string(json, "settlement_state"), nullableNumber(json, "settlement_deadline_ms"), number(json, "revision", 0),
                    Collections.unmodifiableList(assets), Collections.unmodifiableList(bidders), highest == null ? null : Bidder.fromJson(highest));
        }
    }

    /**
     * From fromJson, snapshot is never null: an absent snapshot becomes an empty JsonObject.
     */
    public record AuctionAsset(String assetId, int index, String kind, String family, int quantity, String nameFr, String nameEn, String imageUrl, JsonObject snapshot) {
        /**
         * The name is resolved in order: TEXT snapshot text, then the item id for
         * PHYSICAL_MC_ITEM, then the species translation for POKEMON, then nameEn/nameFr, and
         * finally kind.
         */
        public String name(boolean english) {
            if ("TEXT".equalsIgnoreCase(kind) && snapshot != null) {
                String text = string(snapshot, english ? "text_en" : "text_fr");
                String other = string(snapshot, english ? "text_fr" : "text_en");
                // This applies only when at least one language's snapshot text is non-blank, and
                // the requested language's text is preferred.
                if (!text.isBlank() || !other.isBlank()) return fallback(text, other, kind);
            }
            if ("PHYSICAL_MC_ITEM".equalsIgnoreCase(kind) && snapshot != null && snapshot.has("mc_item_id")) {
                try {
                    // A non-string id or any exception from the lookup is swallowed, and control
                    // falls through to the name fields.
                    String itemId = snapshot.get("mc_item_id").getAsString();
                    var stack = new class_1799(class_7923.field_41178
                            .method_10223(class_2960.method_60654(itemId)));
                    // The name is used only when method_7960 reports false for the built
                    // class_1799.
                    if (!stack.method_7960()) return stack.method_7964().getString();
                } catch (Exception ignored) {}
            }
            if ("POKEMON".equalsIgnoreCase(kind) && snapshot != null && snapshot.has("species")) {
                try {
                    // The species is normalized before it goes into the key, so "Mr Mime" becomes
                    // "mr_mime".
                    String species = snapshot.get("species").getAsString()
                            .toLowerCase(Locale.ROOT).replace(' ', '_');
                    String key = "cobblemon.species." + species + ".name";
                    String translated = class_2561.method_43471(key).getString();
                    // An untranslated key comes back unchanged
                    if (!translated.equals(key)) return translated;
                } catch (Exception ignored) {}
            }
            // For example, a POKEMON asset whose key is untranslated and whose names are both
            // blank yields "POKEMON".
            return fallback(english ? nameEn : nameFr, english ? nameFr : nameEn, kind);
        }
        static AuctionAsset fromJson(JsonObject json) {
            // quantity defaults to 1 rather than 0.
            return new AuctionAsset(string(json, "asset_id"), (int) number(json, "index", 0), string(json, "kind"), string(json, "family"),
                    (int) number(json, "quantity", 1), string(json, "name_fr"), string(json, "name_en"), string(json, "image_url"),
                    object(json, "snapshot") == null ? new JsonObject() : object(json, "snapshot"));
        }
    }

    public record Bidder(int rank, String playerUuid, String playerName, double amountPokedollar, double amountLwc) {
        static Bidder fromJson(JsonObject json) {
            // A bidder with missing fields gets rank 0 and 0.0 for both amounts.
            return new Bidder((int) number(json, "rank", 0), string(json, "player_uuid"), string(json, "player_name"),
                    decimal(json, "amount_pokedollar", 0.0), decimal(json, "amount_lwc", 0.0));
        }
    }

    /**
     * A blank string counts as missing, and a null fallback becomes "", so the result is never
     * null.
     */
    static String fallback(String primary, String secondary, String fallback) {
        if (primary != null && !primary.isBlank()) return primary;
        if (secondary != null && !secondary.isBlank()) return secondary;
        return fallback == null ? "" : fallback;
    }

    /**
     * Skips leading non-letters by code point, so "#1 lot" becomes "#1 Lot" and surrogate pairs
     * are never split. A blank value is returned unchanged, and null becomes "".
     */
    static String capitalizeFirstLetter(String value) {
        if (value == null || value.isBlank()) return value == null ? "" : value;
        for (int index = 0; index < value.length();) {
            int codePoint = value.codePointAt(index);
            if (Character.isLetter(codePoint)) {
                // Character.toUpperCase(int) maps one code point to one, so a letter whose
                // uppercase needs several characters, such as ß, stays as it is.
                return value.substring(0, index) + new String(Character.toChars(Character.toUpperCase(codePoint))) + value.substring(index + Character.charCount(codePoint));
            }
            index += Character.charCount(codePoint);
        }
        return value;
    }
    /**
     * A number's text is accepted as a string, while an object or array throws inside the try and
     * yields "".
     */
    static String string(JsonObject json, String key) { try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; } }
    static boolean bool(JsonObject json, String key, boolean fallback) { try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsBoolean() : fallback; } catch (Exception ignored) { return fallback; } }
    /**
     * A quoted numeric string also parses, and any value that fails to convert returns the
     * fallback.
     */
    static long number(JsonObject json, String key, long fallback) { try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsLong() : fallback; } catch (Exception ignored) { return fallback; } }
    static double decimal(JsonObject json, String key, double fallback) { try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsDouble() : fallback; } catch (Exception ignored) { return fallback; } }
    /**
     * The nullable readers return null, not zero, so absent values stay distinguishable from real
     * zeros.
     */
    static Long nullableNumber(JsonObject json, String key) { try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsLong() : null; } catch (Exception ignored) { return null; } }
    static Integer nullableInt(JsonObject json, String key) { try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsInt() : null; } catch (Exception ignored) { return null; } }
    static Double nullableDecimal(JsonObject json, String key) { try { return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsDouble() : null; } catch (Exception ignored) { return null; } }
    /**
     * Returns null when the key is absent or holds another type, including JSON null.
     */
    static JsonObject object(JsonObject json, String key) { try { return json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : null; } catch (Exception ignored) { return null; } }
    static JsonArray array(JsonObject json, String key) { try { return json.has(key) && json.get(key).isJsonArray() ? json.getAsJsonArray(key) : null; } catch (Exception ignored) { return null; } }
}
