/*
 * Keeps a client-side cache of auction house states, fed by AuctionApi responses and websocket
 * events, and tracks which house and session the local player has joined and which houses they may
 * manage. Incoming snapshots pass through applySnapshot, which stores a state only when newer than
 * the cached one and clears the joined ids when the snapshot shows that session gone or finished.
 * initialize registers a per-tick handler that polls the open auction screen, the joined session
 * and all houses on separate jittered intervals. Player actions (join, leave, bid, control) send
 * the cached session's stateVersion and report outcomes in chat, in English or French. All maps
 * are keyed by lowercased house id.
 */
package net.velneza.auction;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class AuctionManager {
    /**
     * Keyed by lowercased house id; entries change through applySnapshot's newer check, are pruned
     * by refreshAll and removed by AUCTION_HOUSE_REMOVED events.
     */
    private static final Map<String, AuctionState> HOUSES = new ConcurrentHashMap<>();
    /**
     * Deep copies of each managed house's raw JSON, filled and cleared together with MANAGED.
     */
    private static final Map<String, JsonObject> MANAGED_RAW = new ConcurrentHashMap<>();
    private static final Set<String> MANAGED = ConcurrentHashMap.newKeySet();
    /**
     * Set while a publicHouses request is in flight so overlapping refreshAll calls are dropped;
     * the response callback resets it in its finally block.
     */
    private static final AtomicBoolean REFRESHING = new AtomicBoolean();
    /**
     * An empty string means no joined house; house ids are compared case-insensitively, session
     * ids exactly.
     */
    private static volatile String joinedHouseId = "";
    private static volatile String joinedSessionId = "";
    private static volatile String selectedManagedHouseId = "";
    private static volatile int refreshTicks;
    private static volatile int screenPollTicks;
    private static volatile int joinedPollTicks;
    /**
     * nextInt's upper bound is exclusive, so the first idle refresh comes after 2,100 to 2,700
     * ticks.
     */
    private static volatile int nextIdlePollTicks = 2_100 + ThreadLocalRandom.current().nextInt(0, 601);
    private static volatile boolean initialSynced;
    private static volatile boolean initialized;

    private AuctionManager() { }

    /**
     * The synchronized check of initialized ensures the tick handler and the HUD are registered
     * only once, even if called repeatedly or from several threads.
     */
    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // While the player, world or session validation is missing, the handler returns early,
            // so all three counters stay frozen until play resumes.
            if (client.field_1724 == null || client.field_1687 == null || !SessionManager.isValidated()) return;
            if (client.field_1755 instanceof AuctionScreen screen) {
                // screenPollTicks is shared by both screen kinds and reset whenever neither is
                // open, so a freshly opened screen waits a full 300 ticks before its first poll.
                if (++screenPollTicks >= 300) {
                    screenPollTicks = 0;
                    refreshHouse(screen.houseId(), null);
                }
            } else if (client.field_1755 instanceof AuctionBrowserScreen) {
                if (++screenPollTicks >= 300) {
                    screenPollTicks = 0;
                    refreshAll();
                }
            } else {
                screenPollTicks = 0;
            }
            // After a poll the counter restarts at a random value from -200 to 200, so the next
            // joined poll comes 1,000 to 1,400 ticks later.
            if (!joinedHouseId.isBlank() && ++joinedPollTicks >= 1_200) {
                joinedPollTicks = ThreadLocalRandom.current().nextInt(-200, 201);
                refreshJoined();
            } else if (joinedHouseId.isBlank()) {
                joinedPollTicks = 0;
            }
            if (++refreshTicks >= nextIdlePollTicks) {
                refreshTicks = 0;
                // Later idle intervals use 2,400 ± 300, i.e. 2,100 to 2,700 ticks, the same range
                // as the first one.
                nextIdlePollTicks = 2_400 + ThreadLocalRandom.current().nextInt(-300, 301);
                refreshAll();
            }
        });
        AuctionHud.register();
    }

    /**
     * Only the first validation after startup or after clear triggers the full and joined refresh,
     * because clear resets initialSynced.
     */
    public static void onSessionValidated() {
        if (!initialSynced) {
            initialSynced = true;
            refreshAll();
            refreshJoined();
        }
    }

    public static List<AuctionState> all() {
        // Returns a sorted snapshot list, so callers can iterate without seeing concurrent changes
        // to HOUSES.
        return HOUSES.values().stream().sorted(Comparator.comparing(AuctionState::houseId)).toList();
    }

    public static AuctionState get(String houseId) {
        return houseId == null ? null : HOUSES.get(houseId.toLowerCase());
    }

    public static String joinedHouseId() { return joinedHouseId; }
    public static String joinedSessionId() { return joinedSessionId; }
    public static String selectedManagedHouseId() { return selectedManagedHouseId; }
    public static void selectManagedHouse(String houseId) { selectedManagedHouseId = houseId == null ? "" : houseId; }
    public static boolean canManage(String houseId) { return houseId != null && MANAGED.contains(houseId.toLowerCase()); }
    public static JsonObject managedRaw(String houseId) {
        return houseId == null ? null : MANAGED_RAW.get(houseId.toLowerCase());
    }
    /**
     * Both the house id and the exact session id must match, so an older session of the joined
     * house does not count as joined.
     */
    public static boolean isJoined(AuctionState state) {
        return state != null && state.session() != null && state.houseId().equalsIgnoreCase(joinedHouseId)
                && state.session().sessionId().equals(joinedSessionId);
    }

    public static void applySnapshot(JsonObject json) {
        AuctionState next = AuctionState.fromJson(json);
        if (next == null || next.houseId() == null || next.houseId().isBlank()) return;
        // compute runs atomically per key; when newer returns false the prior state is kept and
        // the incoming one discarded.
        HOUSES.compute(next.houseId().toLowerCase(), (id, prior) -> newer(prior, next) ? next : prior);
        // The joined ids are cleared when this snapshot for the joined house has no session, a
        // different session, or a session that is neither live nor in result; the check reads the
        // incoming snapshot whether or not compute stored it.
        if (next.houseId().equalsIgnoreCase(joinedHouseId)
                && (next.session() == null
                || !next.session().sessionId().equals(joinedSessionId)
                || !next.session().live() && !next.session().result())) {
            joinedHouseId = "";
            joinedSessionId = "";
        }
    }

    /**
     * Ordering rules: any state beats none; a new session id always wins; within one session, a
     * stateVersion equal to or above the cached one wins (5 replaces 5). A session-less snapshot
     * replaces a session-less state unconditionally, but replaces one that has a session only if
     * its revision is at least the cached revision.
     */
    private static boolean newer(AuctionState prior, AuctionState next) {
        if (prior == null) return true;
        if (next.session() == null) return prior.session() == null || next.revision() >= prior.revision();
        if (prior.session() == null) return true;
        if (!next.session().sessionId().equals(prior.session().sessionId())) return true;
        return next.session().stateVersion() >= prior.session().stateVersion();
    }

    public static void refreshAll() {
        // compareAndSet makes concurrent callers return immediately rather than queue a second
        // request.
        if (!REFRESHING.compareAndSet(false, true)) return;
        AuctionApi.publicHouses(response -> {
            try {
                if (!success(response) || !response.has("houses") || !response.get("houses").isJsonArray()) return;
                JsonArray rows = response.getAsJsonArray("houses");
                Set<String> received = new HashSet<>();
                for (JsonElement row : rows) {
                    if (!row.isJsonObject()) continue;
                    // received gets every non-blank row id even when applySnapshot then rejects
                    // that row as older, so such houses are not pruned.
                    String id = string(row.getAsJsonObject(), "house_id").toLowerCase();
                    if (!id.isBlank()) received.add(id);
                    applySnapshot(row.getAsJsonObject());
                }
                // Houses missing from a successful response are dropped; an empty houses array
                // clears the cache, while a failed response returns earlier and leaves it intact.
                HOUSES.keySet().retainAll(received);
            } finally { REFRESHING.set(false); }
        });
    }

    public static void refreshHouse(String houseId, Consumer<AuctionState> callback) {
        AuctionApi.house(houseId, response -> {
            JsonObject snapshot = object(response, "snapshot");
            if (success(response) && snapshot != null) applySnapshot(snapshot);
            // The callback always runs and receives whatever is cached afterwards, so on failure
            // it may get an older state or null.
            if (callback != null) callback.accept(get(houseId));
        });
    }

    public static void refreshJoined() {
        AuctionApi.joined(response -> {
            // The joined ids are set before the snapshot is applied, so applySnapshot can clear
            // them again at once if the snapshot shows the session ended.
            if (success(response) && bool(response, "joined")) {
                joinedHouseId = string(response, "house_id");
                joinedSessionId = string(response, "session_id");
                JsonObject snapshot = object(response, "snapshot");
                if (snapshot != null) applySnapshot(snapshot);
            } else {
                joinedHouseId = ""; joinedSessionId = "";
            }
        });
    }

    public static void refreshManaged() {
        AuctionApi.managedHouses(response -> {
            if (!success(response) || !response.has("houses") || !response.get("houses").isJsonArray()) return;
            // Both sets are cleared only after a successful, well-formed response and then rebuilt
            // from it.
            MANAGED.clear();
            MANAGED_RAW.clear();
            for (JsonElement element : response.getAsJsonArray("houses")) {
                if (!element.isJsonObject()) continue;
                JsonObject value = element.getAsJsonObject();
                String id = string(value, "house_id").toLowerCase();
                if (id.isBlank()) continue;
                MANAGED.add(id);
                // deepCopy keeps the stored JSON independent of the response object, which
                // applySnapshot also reads.
                MANAGED_RAW.put(id, value.deepCopy());
                applySnapshot(value);
            }
        });
    }

    public static void refreshManagedHouse(String houseId, Consumer<JsonObject> callback) {
        AuctionApi.managedHouse(houseId, response -> {
            JsonObject value = object(response, "house");
            if (success(response) && value != null) {
                String id = string(value, "house_id").toLowerCase();
                // Adds this house without clearing the others, unlike refreshManaged.
                MANAGED.add(id);
                MANAGED_RAW.put(id, value.deepCopy());
                applySnapshot(value);
            }
            // The callback receives the house object even when success is false, and null when the
            // response has no such object.
            if (callback != null) callback.accept(value);
        });
    }

    public static void openHouse(String houseId) {
        class_310 client = class_310.method_1551();
        AuctionState cached = get(houseId);
        // A cached house opens its screen at once; the refresh callback below opens it only if a
        // screen for this house is not already showing, or reports not found.
        if (cached != null) client.method_1507(new AuctionScreen(houseId));
        refreshHouse(houseId, state -> {
            if (state == null) {
                feedback(errorText("AUCTION_HOUSE_NOT_FOUND"), true);
                return;
            }
            if (!(client.field_1755 instanceof AuctionScreen screen) || !screen.houseId().equalsIgnoreCase(houseId)) {
                client.method_1507(new AuctionScreen(houseId));
            }
        });
    }

    public static void openBrowser() {
        // The refresh is asynchronous, so the browser opens with the current cache and sees new
        // rows once the response lands in HOUSES.
        refreshAll();
        class_310.method_1551().method_1507(new AuctionBrowserScreen());
    }

    public static void join(AuctionState state, Consumer<Boolean> callback) {
        // A missing state or session reports false without sending any request.
        if (state == null || state.session() == null) { if (callback != null) callback.accept(false); return; }
        AuctionApi.join(state.session().sessionId(), response -> {
            boolean ok = success(response);
            if (ok) {
                // The joined ids come from the state passed in, not from the response body.
                joinedHouseId = state.houseId();
                joinedSessionId = state.session().sessionId();
                JsonObject snapshot = object(response, "snapshot");
                if (snapshot != null) applySnapshot(snapshot);
                feedback(LanguageUtil.isEnglish()
                        ? "§aAuction joined. Use /velneza auction bid <Pokédollars>."
                        : "§aEnchère rejointe. Utilisez /velneza auction bid <Pokédollars>.", false);
            } else feedback(errorText(string(response, "error")), true);
            if (callback != null) callback.accept(ok);
        });
    }

    public static void leave(Consumer<Boolean> callback) {
        AuctionApi.leave(response -> {
            boolean ok = success(response);
            if (ok) {
                joinedHouseId = ""; joinedSessionId = "";
                feedback(LanguageUtil.isEnglish() ? "§7Auction left." : "§7Enchère quittée.", false);
            } else feedback(errorText(string(response, "error")), true);
            if (callback != null) callback.accept(ok);
        });
    }

    public static void bid(long amountPokedollar, Consumer<Boolean> callback) {
        // Bidding needs a cached joined house whose session is live; its stateVersion goes with
        // the bid, and a resulting AUCTION_REVISION_CONFLICT is turned into a retry message by
        // errorText.
        AuctionState state = get(joinedHouseId);
        if (state == null || state.session() == null || !state.session().live()) {
            feedback(errorText("AUCTION_JOIN_REQUIRED"), true);
            if (callback != null) callback.accept(false);
            return;
        }
        AuctionApi.bid(amountPokedollar, state.session().stateVersion(), response -> {
            boolean ok = success(response);
            JsonObject snapshot = object(response, "snapshot");
            // The snapshot is applied even when the bid failed, so the cache still reflects the
            // server's latest view.
            if (snapshot != null) applySnapshot(snapshot);
            AuctionState updated = get(joinedHouseId);
            AuctionState.AuctionLot lot = updated != null && updated.session() != null
                    ? updated.session().currentLot() : null;
            // Looks for the local player among the current lot's top bidders, matching the
            // dash-less uuid from localUuid case-insensitively.
            AuctionState.Bidder mine = lot == null ? null : lot.topBidders().stream()
                    .filter(value -> value.playerUuid().equalsIgnoreCase(localUuid())).findFirst().orElse(null);
            // If the player is not among the top bidders, the LWC figure is estimated from the
            // pricing rate and formatPrice marks it with "≈".
            double lwc = mine == null ? estimateLwc(updated, amountPokedollar) : mine.amountLwc();
            if (ok) feedback((LanguageUtil.isEnglish() ? "§aBid accepted: §f" : "§aMise acceptée : §f")
                    + formatPrice(amountPokedollar, lwc, mine == null), false);
            else feedback(errorText(string(response, "error"), response), true);
            if (callback != null) callback.accept(ok);
        });
    }

    /**
     * rank and confirm go to the server unchanged; confirm lets a skip go ahead after
     * AUCTION_SKIP_WITH_BIDS_CONFIRMATION_REQUIRED was returned.
     */
    public static void control(String houseId, String action, Integer rank, boolean confirm, Consumer<Boolean> callback) {
        AuctionState state = get(houseId);
        if (state == null || state.session() == null) {
            feedback(errorText("AUCTION_ACTIVE_SESSION_NOT_FOUND"), true);
            if (callback != null) callback.accept(false);
            return;
        }
        AuctionApi.control(houseId, action, state.session().stateVersion(), rank, confirm, response -> {
            boolean ok = success(response);
            JsonObject snapshot = object(response, "snapshot");
            if (snapshot != null) applySnapshot(snapshot);
            if (ok) feedback(LanguageUtil.isEnglish() ? "§aAuction action completed." : "§aAction d’enchère effectuée.", false);
            else feedback(errorText(string(response, "error"), response), true);
            if (callback != null) callback.accept(ok);
        });
    }

    /**
     * A removal event purges the house from all three maps and clears the joined ids if they point
     * at it, then returns; every other event applies its snapshot first.
     */
    public static void handleWebSocket(String event, JsonObject payload) {
        if ("AUCTION_HOUSE_REMOVED".equals(event)) {
            String houseId = string(payload, "house_id");
            if (!houseId.isBlank()) {
                String key = houseId.toLowerCase();
                HOUSES.remove(key); MANAGED.remove(key); MANAGED_RAW.remove(key);
                if (joinedHouseId.equalsIgnoreCase(houseId)) { joinedHouseId = ""; joinedSessionId = ""; }
            }
            return;
        }
        JsonObject snapshot = object(payload, "snapshot");
        if (snapshot != null) applySnapshot(snapshot);
        if ("AUCTION_ANNOUNCEMENT".equals(event)) showAnnouncement(payload);
        // The result title is shown only when the snapshot's own session is the joined one; the
        // snapshot is parsed again here rather than read from the cache.
        if ("AUCTION_RESULT".equals(event) && snapshot != null) {
            AuctionState state = AuctionState.fromJson(snapshot);
            if (isJoined(state)) showResultTitle(state);
        }
    }

    private static void showAnnouncement(JsonObject payload) {
        JsonObject snapshotJson = object(payload, "snapshot");
        AuctionState state = AuctionState.fromJson(snapshotJson);
        if (state == null || state.session() == null) return;
        boolean english = LanguageUtil.isEnglish();
        String phase = string(payload, "phase");
        // START announcements reach only players who joined that session, while the 10-minute and
        // 1-minute warnings go to everyone; any other phase shows the session title.
        if ("START".equals(phase) && !isJoined(state)) return;
        String prefix = state.isOfficial()
                ? (english ? "§6§lOFFICIAL AUCTION" : "§6§lENCHÈRE OFFICIELLE")
                : (english ? "§d§lCOMMUNITY AUCTION" : "§d§lENCHÈRE COMMUNAUTAIRE");
        String subtitle = switch (phase) {
            case "T_MINUS_10M" -> english ? "Starts in 10 minutes" : "Début prévu dans 10 minutes";
            case "T_MINUS_1M" -> english ? "Starts in 1 minute" : "Début prévu dans 1 minute";
            default -> state.session().title(english);
        };
        class_310 client = class_310.method_1551();
        client.field_1705.method_34001(10, 60, 15);
        client.field_1705.method_34004(class_2561.method_43470(prefix));
        client.field_1705.method_34002(class_2561.method_43470("§f" + subtitle));
    }

    private static void showResultTitle(AuctionState state) {
        AuctionState.AuctionLot lot = state.session().currentLot();
        if (lot == null) return;
        boolean english = LanguageUtil.isEnglish();
        String winner = lot.winnerName() == null || lot.winnerName().isBlank()
                ? (english ? "No bid" : "Aucune mise") : lot.winnerName();
        // Missing winning amounts become 0, and the amount suffix is left out unless the
        // Pokédollar amount is positive.
        double winningPokedollar = lot.winningBidPokedollar() == null ? 0d : lot.winningBidPokedollar().doubleValue();
        double winningLwc = lot.winningBidLwc() == null ? 0d : lot.winningBidLwc().doubleValue();
        String bid = winningPokedollar > 0d
                ? " — " + formatPrice(winningPokedollar, winningLwc, false) : "";
        class_310 client = class_310.method_1551();
        client.field_1705.method_34001(5, 50, 10);
        client.field_1705.method_34004(class_2561.method_43470((english ? "§6§lLOT CLOSED — " : "§6§lLOT TERMINÉ — ") + lot.title(english)));
        client.field_1705.method_34002(class_2561.method_43470("§f" + winner + bid));
    }

    public static AuctionState hudState() {
        return selectHudState(new ArrayList<>(HOUSES.values()), joinedHouseId, joinedSessionId,
                VelneZaTime.serverNowMillis());
    }

    /**
     * Package-private and given the time explicitly. The joined state wins while live or in
     * result; otherwise the enabled scheduled session with the smallest max(current, scheduledAt)
     * is chosen. Example: current 1,000 with sessions scheduled at 900 and 1,200 gives keys 1,000
     * and 1,200, so the overdue 900 session is picked.
     */
    static AuctionState selectHudState(List<AuctionState> values, String joinedHouse, String joinedSession, long current) {
        AuctionState joined = values.stream().filter(value -> value != null && value.session() != null
                        && value.houseId().equalsIgnoreCase(joinedHouse == null ? "" : joinedHouse)
                        && value.session().sessionId().equals(joinedSession == null ? "" : joinedSession))
                .findFirst().orElse(null);
        if (joined != null && (joined.session().live() || joined.session().result())) return joined;
        return values.stream().filter(value -> value.enabled() && value.session() != null
                        && value.session().scheduled() && value.session().scheduledAtMs() != null)
                .min(Comparator.comparingLong(value -> Math.max(current, value.session().scheduledAtMs())))
                .orElse(null);
    }

    public static void clear() {
        // Resets all cached data, ids and counters and draws a new first idle interval;
        // initialized and REFRESHING are left as they are, so the tick handler stays registered.
        HOUSES.clear(); MANAGED.clear(); MANAGED_RAW.clear(); joinedHouseId = ""; joinedSessionId = ""; selectedManagedHouseId = ""; refreshTicks = 0; screenPollTicks = 0; joinedPollTicks = 0; initialSynced = false;
        nextIdlePollTicks = 2_100 + ThreadLocalRandom.current().nextInt(0, 601);
    }

    public static boolean success(JsonObject response) {
        // A missing or non-boolean success field, or a parse exception, counts as failure.
        try { return response != null && response.has("success") && response.get("success").getAsBoolean(); }
        catch (Exception ignored) { return false; }
    }

    public static String errorText(String code) { return errorText(code, null); }

    /**
     * response may be null; decimal then falls back to 0 and the amount parts of the message are
     * omitted.
     */
    public static String errorText(String code, JsonObject response) {
        boolean en = LanguageUtil.isEnglish();
        String value = code == null ? "" : code;
        return switch (value) {
            case "AUCTION_JOIN_REQUIRED" -> en ? "§cJoin an active auction from its NPC or board first."
                    : "§cRejoignez d’abord une enchère active depuis son PNJ ou son panneau.";
            // Example, formatting codes aside: amount 5000, required 2.5, available 1 gives
            // "Insufficient LWC: 5 000 P$ (2.50 LWC) — available 1 LWC (LWRC cannot be used)".
            case "AUCTION_INSUFFICIENT_CURRENT_BALANCE" -> {
                double amountPokedollar = decimal(response, "details", "amount_pokedollar", 0d);
                double requiredLwc = decimal(response, "details", "required_lwc", 0d);
                double availableLwc = decimal(response, "details", "available_lwc", 0d);
                yield (en ? "§cInsufficient LWC: " : "§cLWC insuffisants : ")
                        + (amountPokedollar > 0d ? formatPrice(amountPokedollar, requiredLwc, false) + " — " : "")
                        + (en ? "available " : "disponible ") + formatLwc(availableLwc)
                        + " LWC §7(" + (en ? "LWRC cannot be used" : "LWRC non utilisables") + ")";
            }
            case "AUCTION_BID_TOO_LOW" -> {
                // Without a positive minimum in the details, the message says only that the bid is
                // too low; otherwise the LWC side is marked as estimated.
                double minimumPokedollar = decimal(response, "details", "minimum_pokedollar", 0d);
                double minimumLwc = decimal(response, "details", "minimum_lwc", 0d);
                yield (en ? "§cMinimum bid: §f" : "§cMise minimale : §f")
                        + (minimumPokedollar > 0d
                        ? formatPrice(minimumPokedollar, minimumLwc, true)
                        : (en ? "bid too low" : "mise trop faible"));
            }
            case "AUCTION_ORGANIZER_CANNOT_BID" -> en ? "§cOrganizers cannot bid in their own auction."
                    : "§cLes organisateurs ne peuvent pas enchérir dans leur propre vente.";
            case "AUCTION_REVISION_CONFLICT" -> en ? "§eAuction changed; refresh and retry."
                    : "§eL’enchère a changé; actualisez puis réessayez.";
            case "AUCTION_POKEDOLLAR_AMOUNT_INVALID" -> en
                    ? "§cEnter a positive whole Pokédollar amount."
                    : "§cSaisissez un montant entier positif en Pokédollars.";
            case "AUCTION_WINNER_PAYMENT_REQUIRED" -> en
                    ? "§cSelect and settle the winner before moving to the next lot."
                    : "§cSélectionnez et réglez le gagnant avant de passer au lot suivant.";
            case "AUCTION_ALREADY_SETTLED" -> en
                    ? "§cThis lot has already been paid to another selected winner."
                    : "§cCe lot a déjà été réglé pour un autre gagnant sélectionné.";
            case "AUCTION_COMMERCE_IV_REQUIRED" -> en ? "§cCommerce IV is required."
                    : "§cLe palier Commerce IV est requis.";
            case "AUCTION_SKIP_WITH_BIDS_CONFIRMATION_REQUIRED" -> en ? "§eBids exist; repeat with confirmation."
                    : "§eDes mises existent; répétez avec confirmation.";
            case "AUCTION_HOUSE_NOT_FOUND" -> en ? "§cAuction house not found." : "§cMaison d’enchères introuvable.";
            case "AUCTION_ACTIVE_SESSION_NOT_FOUND" -> en ? "§cNo active auction for this house."
                    : "§cAucune enchère active pour cette maison.";
            // Unknown codes are shown verbatim after the prefix; a null or blank code becomes a
            // generic failure message.
            default -> "§c" + (value.isBlank() ? (en ? "Auction request failed." : "Échec de la requête d’enchère.") : value);
        };
    }

    public static String formatLwc(double value) {
        // Whole values print without decimals (3.0 gives "3"); others print with two decimals (2.5
        // gives "2.50").
        return Math.rint(value) == value
                ? String.format(Locale.ROOT, "%.0f", value)
                : String.format(Locale.ROOT, "%.2f", value);
    }

    public static String formatPokedollar(double value) {
        // Rounds to the nearest whole value, then turns the ROOT locale's comma grouping into
        // spaces: 1234567.6 becomes "1 234 568".
        long rounded = Math.round(value);
        return String.format(Locale.ROOT, "%,d", rounded).replace(',', ' ');
    }

    public static String formatPrice(double pokedollar, double lwc, boolean estimated) {
        return formatPokedollar(pokedollar) + " P$ (" + (estimated ? "≈ " : "")
                + formatLwc(lwc) + " LWC)";
    }

    public static double estimateLwc(AuctionState state, double pokedollar) {
        double rate = state == null || state.pricing() == null ? 0d
                : state.pricing().pokedollarPerLwc();
        // Rounds up to six decimals: 1000 at a rate of 3 gives 333.333…, which becomes 333.333334;
        // a missing or non-positive rate yields 0.
        return rate > 0d ? Math.ceil(pokedollar / rate * 1_000_000d) / 1_000_000d : 0d;
    }

    private static String localUuid() {
        String uuid = SessionManager.getAuthenticatedPlayerUuid();
        // Dashes are stripped so the uuid can be compared with bidder ids in the form the
        // comparison in bid expects.
        return uuid == null ? "" : uuid.replace("-", "");
    }

    /**
     * Any missing object or key, null response or non-numeric value yields the fallback.
     */
    private static double decimal(JsonObject response, String objectKey, String key, double fallback) {
        try {
            return response.getAsJsonObject(objectKey).get(key).getAsDouble();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    public static void feedback(String message, boolean error) {
        class_310 client = class_310.method_1551();
        // The message goes to chat only while field_1724 is non-null; otherwise it is dropped.
        if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(message), false);
    }

    private static JsonObject object(JsonObject object, String key) {
        // Returns null for a missing, non-object or unreadable value so callers need only a null
        // check.
        try { return object != null && object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : null; }
        catch (Exception ignored) { return null; }
    }

    private static String string(JsonObject object, String key) {
        // Returns "" for a missing, JSON-null or unreadable value, so callers can call toLowerCase
        // and isBlank without a null check.
        try { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    private static boolean bool(JsonObject object, String key) {
        // Missing or non-boolean values count as false.
        try { return object != null && object.has(key) && object.get(key).getAsBoolean(); }
        catch (Exception ignored) { return false; }
    }
}
