/*
 * Holds the latest PokeKart state as a Snapshot, which callers read through get() and match(),
 * plus the offset between the server clock and the local clock. update parses an answer into a
 * copy of the current snapshot. Parts the answer leaves out are carried over, an answer with a
 * lower version is rejected, and the result is published before PokeKartManager is told. Match
 * parsing reuses the parsed map while the map JSON stays identical, which is what the lastMapJson
 * field is kept for. clear resets all of this along with the transport. The private helpers turn
 * missing or mistyped JSON into defaults, so a bad field gives its default instead of an
 * exception.
 */
package net.velneza.pokekart;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.velneza.parcours.RingData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * The client's copy of the PokeKart state the backend sends (/sync, /menu, queue, match and item
 * answers, all snake_case). Each update builds a new Snapshot from the previous one, replacing the
 * parts the answer carries, and hands both to PokeKartManager.onStateChanged. Read on the client
 * thread, where PokeKartApiClient delivers its callbacks.
 */
public final class PokeKartState {
    /**
     * update and clear replace this reference rather than change the object it holds.
     */
    private static volatile Snapshot current = new Snapshot();
    /**
     * Server time minus local time, in milliseconds, taken from the last answer carrying a clock.
     */
    private static volatile long clockOffsetMs;
    /**
     * Local time of the last accepted update or clear.
     */
    private static volatile long lastUpdateAtMs;
    /**
     * Map JSON last parsed; readMatch compares against it to skip reparsing an identical map, and
     * clear resets it.
     */
    private static JsonObject lastMapJson;

    private PokeKartState() {}

    public static Snapshot get() { return current; }

    public static MatchData match() { return current.match; }

    /**
     * For example, a server time of 10,500 read at local time 10,000 gives an offset of 500, so
     * this returns the local time plus 500.
     */
    public static long serverNowMs() { return System.currentTimeMillis() + clockOffsetMs; }

    public static long lastUpdateAtMs() { return lastUpdateAtMs; }

    public static String localUuid() {
        class_310 mc = class_310.method_1551();
        // Dashes removed and lower-cased; empty without a player.
        return mc == null || mc.field_1724 == null ? "" : mc.field_1724.method_5845().replace("-", "").toLowerCase();
    }

    /** A queue joined, or a match that is neither finished nor cancelled. */
    public static boolean isLiveContext() { return current.queueJoined || isInMatch(); }

    public static boolean isInMatch() {
        MatchData m = current.match;
        // A null match does not count as a match, but any other status, including an empty one,
        // counts as live.
        return m != null && !"FINISHED".equals(m.status) && !"CANCELLED".equals(m.status);
    }

    /** Asks the backend for the full state now, without waiting for the long-poll sync. */
    public static void requestImmediateRefresh() {
        // The answer goes through update, so one older than the held version is still dropped.
        PokeKartApiClient.fetchMenu(PokeKartState::update);
    }

    /** Forgets everything and drops the answers of requests already in flight. */
    public static void clear() {
        // The transport is reset first, so answers in flight are dropped before the state they
        // would update is cleared.
        PokeKartApiClient.resetTransport();
        // The version goes back to 0, so the next answer of any version is accepted.
        current = new Snapshot();
        lastMapJson = null;
        lastUpdateAtMs = System.currentTimeMillis();
    }

    /** Reads the server clock from an answer that carries one. */
    public static void updateClock(JsonObject json) {
        if (json == null) return;
        // server_now_ms is preferred and server_time_ms is the fallback; zero or missing in both
        // leaves the offset unchanged.
        long now = lng(json, "server_now_ms", lng(json, "server_time_ms", 0L));
        if (now > 0L) clockOffsetMs = now - System.currentTimeMillis();
    }

    public static void update(JsonObject json) {
        if (json == null) return;
        updateClock(json);
        Snapshot previous = current;
        // A missing version keeps the held one, so such an answer is never rejected; an equal
        // version is accepted too.
        long version = lng(json, "version", previous.version);
        // An answer older than the state already held (a slow /menu behind a sync) is dropped.
        if (version < previous.version) return;
        // The copy shares match, cup and maps with previous until they are replaced below.
        Snapshot next = previous.copy();
        next.version = version;
        JsonObject queue = obj(json, "queue");
        if (queue != null) readQueue(next, queue);
        // A present value that is not an object, such as JSON null, removes the match, while an
        // absent key keeps the previous one; cup follows the same rule.
        if (json.has("match")) next.match = json.get("match").isJsonObject() ? readMatch(json.getAsJsonObject("match"), previous.match) : null;
        if (json.has("cup")) next.cup = json.get("cup").isJsonObject() ? readCup(json.getAsJsonObject("cup")) : null;
        // Each display name falls back to the map name.
        if (json.has("maps")) next.maps = list(json, "maps", o -> new MapSummary(str(o, "name", ""), str(o, "display_name", str(o, "name", ""))));
        // Not carried over: an answer without announcements leaves an empty list, so an
        // announcement appears only in the snapshot built from the answer that brought it.
        next.announcements = json.has("announcements")
                ? list(json, "announcements", o -> new GlobalAnnouncement(lng(o, "id", 0L), str(o, "type", ""), payload(o)))
                : List.of();
        // Published before the manager runs, so get() inside onStateChanged already returns next.
        current = next;
        lastUpdateAtMs = System.currentTimeMillis();
        PokeKartManager.onStateChanged(previous, next);
    }

    private static void readQueue(Snapshot s, JsonObject q) {
        // Every queue field is overwritten, so a key missing from the queue object resets to its
        // default, not to the previous value.
        s.queueJoined = bool(q, "joined", false);
        s.queueMode = str(q, "mode", "QUICK");
        s.queueCount = integer(q, "count", 0);
        s.queueDeadlineMs = lng(q, "deadline_ms", 0L);
        s.minPlayers = integer(q, "min_players", 2);
        s.maxPlayers = integer(q, "max_players", PokeKartEditSession.MAX_PLAYERS);
        s.quickQueueCount = integer(q, "quick_count", 0);
        s.competitiveQueueCount = integer(q, "competitive_count", 0);
        s.quickDeadlineMs = lng(q, "quick_deadline_ms", 0L);
        s.competitiveDeadlineMs = lng(q, "competitive_deadline_ms", 0L);
        // Depends on minPlayers and maxPlayers being read above; moving these lines earlier would
        // give the per-mode limits the previous snapshot's values.
        s.quickMinPlayers = integer(q, "quick_min_players", s.minPlayers);
        s.quickMaxPlayers = integer(q, "quick_max_players", s.maxPlayers);
        s.competitiveMinPlayers = integer(q, "competitive_min_players", s.minPlayers);
        s.competitiveMaxPlayers = integer(q, "competitive_max_players", s.maxPlayers);
        s.quickAvailable = bool(q, "quick_available", true);
        s.rankedAvailable = bool(q, "ranked_available", false);
        s.circuitBusy = bool(q, "circuit_busy", false);
        s.rankedNextOpenAtMs = lng(q, "ranked_next_open_at_ms", 0L);
    }

    private static Cup readCup(JsonObject o) {
        Cup cup = new Cup();
        cup.status = str(o, "status", "");
        // Round counters default to 1 here, unlike the 0 of a new Cup.
        cup.currentRound = integer(o, "current_round", 1);
        cup.roundCount = integer(o, "round_count", 1);
        return cup;
    }

    private static MatchData readMatch(JsonObject o, MatchData previous) {
        MatchData m = new MatchData();
        m.id = str(o, "id", "");
        m.status = str(o, "status", "");
        m.playerStatus = str(o, "player_status", "");
        m.sessionId = str(o, "session_id", "");
        m.sessionStatus = str(o, "session_status", "");
        m.mode = str(o, "mode", "QUICK");
        m.mapName = str(o, "map_name", "");
        // Falls back to the map_name read just above.
        m.mapDisplayName = str(o, "map_display_name", m.mapName);
        // Null, not empty, when absent.
        m.warpName = str(o, "warp_name", null);
        m.dnfReason = str(o, "dnf_reason", "");
        m.heldItem = str(o, "held_item", "");
        m.currentLap = integer(o, "current_lap", 1);
        m.nextRingIndex = integer(o, "next_ring_index", 0);
        m.ringCount = integer(o, "ring_count", 0);
        m.laps = integer(o, "laps", 3);
        m.placement = integer(o, "placement", 0);
        m.overallPlacement = integer(o, "overall_placement", 0);
        m.playerCount = integer(o, "player_count", 0);
        m.readyCount = integer(o, "ready_count", 0);
        // -1 when absent.
        m.slotIndex = integer(o, "slot_index", -1);
        m.roundIndex = integer(o, "round_index", 1);
        m.roundCount = integer(o, "round_count", 1);
        m.itemCharges = integer(o, "item_charges", 0);
        m.points = integer(o, "points", 0);
        m.cumulativePoints = integer(o, "cumulative_points", 0);
        m.rankDelta = integer(o, "rank_delta", 0);
        m.ratingDelta = integer(o, "rating_delta", 0);
        m.roundXpGranted = integer(o, "round_xp_granted", 0);
        m.raceStartsAtMs = lng(o, "race_starts_at_ms", 0L);
        m.finishTimeMs = lng(o, "finish_time_ms", 0L);
        m.finishDeadlineMs = lng(o, "finish_deadline_ms", 0L);
        m.placementDeadlineMs = lng(o, "placement_deadline_ms", 0L);
        m.rollEndsAtMs = lng(o, "roll_ends_at_ms", 0L);
        m.intermissionEndsAtMs = lng(o, "intermission_ends_at_ms", 0L);
        m.itemRevealAtMs = lng(o, "item_reveal_at_ms", 0L);
        m.inSlot = bool(o, "in_slot", false);
        m.finalResult = bool(o, "final_result", false);
        m.effects = readEffects(obj(o, "effects"));
        JsonObject slot = obj(o, "slot");
        // The slot ring's index comes from its own "index" key, and its colour defaults to yellow.
        m.slot = slot == null ? null : ring(slot, integer(slot, "index", 0), "yellow");
        // With a null reader, the array's primitive values are kept as strings.
        m.roulette = list(o, "roulette", null);
        m.standings = list(o, "standings", s -> new Standing(str(s, "uuid", ""), str(s, "name", ""),
                integer(s, "placement", 0), integer(s, "lap", 0), integer(s, "points", 0), integer(s, "item_charges", 0),
                str(s, "status", ""), str(s, "held_item", ""), lng(s, "finish_time_ms", 0L), lng(s, "item_reveal_at_ms", 0L),
                vec(s, ""), readEffects(obj(s, "effects"))));
        m.overallStandings = list(o, "overall_standings", s -> new OverallStanding(str(s, "uuid", ""), str(s, "name", ""),
                integer(s, "placement", 0), integer(s, "points", 0), integer(s, "rank_delta", 0)));
        m.itemBoxes = list(o, "item_boxes", b -> new ItemBox(integer(b, "index", 0), vec(b, ""), dbl(b, "radius", 1.5),
                str(b, "dimension", ""), bool(b, "available", true), lng(b, "respawn_at_ms", 0L)));
        m.hazards = list(o, "hazards", h -> new Hazard(str(h, "id", ""), str(h, "type", ""), vec(h, ""),
                str(h, "dimension", ""), str(h, "owner_uuid", ""), lng(h, "created_at_ms", 0L)));
        m.projectiles = list(o, "projectiles", p -> new Projectile(str(p, "id", ""), str(p, "type", ""),
                str(p, "owner_uuid", ""), str(p, "target_uuid", ""), vec(p, ""), vec(p, "d"),
                str(p, "dimension", ""), lng(p, "created_at_ms", 0L), lng(p, "hit_at_ms", 0L)));
        m.itemEvents = list(o, "item_events", e -> new ItemEvent(lng(e, "id", 0L), str(e, "type", ""),
                str(e, "target_uuid", ""), payload(e), lng(e, "created_at_ms", 0L)));
        JsonObject mapJson = obj(o, "map");
        // The three branches below decide whether the map is kept, reused or parsed.
        if (mapJson == null) {
            // An answer without the map keeps the one already held for the same match.
            m.map = previous != null && previous.id.equals(m.id) ? previous.map : null;
        } else if (previous != null && previous.map != null && mapJson.equals(lastMapJson)) {
            m.map = previous.map;
        } else {
            m.map = readMap(mapJson);
            // Remembered only after a parse, so the next identical answer takes the branch above.
            lastMapJson = mapJson;
        }
        return m;
    }

    private static Effects readEffects(JsonObject o) {
        Effects e = new Effects();
        // Null gives every time as 0 and a spin direction of 1.
        if (o == null) return e;
        e.starUntilMs = lng(o, "star_until_ms", 0L);
        e.boostUntilMs = lng(o, "boost_until_ms", 0L);
        e.padBoostUntilMs = lng(o, "pad_boost_until_ms", 0L);
        e.rocketUntilMs = lng(o, "rocket_until_ms", 0L);
        e.slowUntilMs = lng(o, "slow_until_ms", 0L);
        e.inkUntilMs = lng(o, "ink_until_ms", 0L);
        e.lightningUntilMs = lng(o, "lightning_until_ms", 0L);
        e.spinUntilMs = lng(o, "spin_until_ms", 0L);
        e.spinStartedAtMs = lng(o, "spin_started_at_ms", 0L);
        e.spinType = str(o, "spin_type", null);
        // Any negative value becomes -1 and zero or a positive value becomes 1: -3 gives -1, and 0
        // gives 1.
        e.spinDirection = integer(o, "spin_direction", 1) < 0 ? -1 : 1;
        return e;
    }

    private static MapData readMap(JsonObject o) {
        MapData map = new MapData();
        map.ringColor = str(o, "ring_color", "cyan");
        List<RingData> rings = new ArrayList<>();
        // A missing or non-array rings value gives no rings.
        JsonArray ringArray = o.has("rings") && o.get("rings").isJsonArray() ? o.getAsJsonArray("rings") : new JsonArray();
        for (JsonElement element : ringArray) {
            // Using rings.size() as the index numbers only the accepted rings: for [ring, 5, ring]
            // the two rings get 0 and 1. Each ring's colour defaults to the map's.
            if (element.isJsonObject()) rings.add(ring(element.getAsJsonObject(), rings.size(), map.ringColor));
        }
        map.rings = rings;
        map.boostPads = list(o, "boost_pads", p -> new BoostPad(integer(p, "index", 0), vec(p, ""),
                (float) dbl(p, "yawDeg", 0.0), (float) dbl(p, "width", 2.0), (float) dbl(p, "length", 2.0), str(p, "dimension", "")));
        map.recoveryZones = list(o, "recovery_zones", z -> new RecoveryZone(str(z, "id", ""), str(z, "dimension", ""),
                str(z, "warp_name", ""), new class_238(dbl(z, "min_x", 0), dbl(z, "min_y", 0), dbl(z, "min_z", 0),
                dbl(z, "max_x", 0), dbl(z, "max_y", 0), dbl(z, "max_z", 0))));
        map.rocketGuides = list(o, "rocket_guides", g -> new RocketGuide(integer(g, "order", 0),
                integer(g, "target_ring_index", -1), vec(g, ""), dbl(g, "radius", 1.5), str(g, "dimension", "")));
        Set<String> blocks = new LinkedHashSet<>();
        // The type argument is given explicitly so the null-reader list can be iterated as String.
        for (String id : PokeKartState.<String>list(o, "slow_surface_blocks", null)) {
            String normalized = PokeKartEditSession.normalizeBlockId(id);
            // Ids that the normalizer turns into null are dropped; the LinkedHashSet removes
            // duplicates and keeps first-seen order.
            if (normalized != null) blocks.add(normalized);
        }
        map.slowSurfaceBlocks = blocks;
        map.playlist = list(o, "playlist", null);
        return map;
    }

    private static RingData ring(JsonObject r, int index, String color) {
        // Radius defaults to 3; a colour on the ring itself overrides the map colour passed in.
        return new RingData(vec(r, ""), (float) dbl(r, "radius", 3.0), (float) dbl(r, "yawDeg", 0.0),
                (float) dbl(r, "pitchDeg", 0.0), index, str(r, "color", color));
    }

    // ── JSON helpers: a missing, null or mistyped value gives the fallback ─────────────

    /** Objects of the array through reader; with a null reader, the array's strings. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> list(JsonObject o, String key, Function<JsonObject, T> reader) {
        List<T> out = new ArrayList<>();
        // A null object or a missing or non-array value gives an empty mutable list.
        if (o == null || !o.has(key) || !o.get(key).isJsonArray()) return out;
        for (JsonElement element : o.getAsJsonArray(key)) {
            if (reader == null) {
                // In string mode only primitives are kept and nested objects or arrays are
                // skipped; the cast is unchecked, so a null reader fits only a List<String>.
                if (element.isJsonPrimitive()) out.add((T) element.getAsString());
            } else if (element.isJsonObject()) {
                out.add(reader.apply(element.getAsJsonObject()));
            }
        }
        return out;
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static JsonObject payload(JsonObject o) {
        JsonObject p = obj(o, "payload");
        // Never null, so consumers can read the payload without a check.
        return p == null ? new JsonObject() : p;
    }

    private static class_243 vec(JsonObject o, String prefix) {
        // The prefix picks the key family: "" reads x, y, z and "d" reads dx, dy, dz; each missing
        // one is 0.
        return new class_243(dbl(o, prefix + "x", 0.0), dbl(o, prefix + "y", 0.0), dbl(o, prefix + "z", 0.0));
    }

    private static String str(JsonObject o, String key, String fallback) {
        // A value of the wrong kind, such as an object, makes Gson throw and gives the fallback.
        try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback; } catch (Exception e) { return fallback; }
    }

    private static int integer(JsonObject o, String key, int fallback) {
        // For example, "abc" under an int key gives the fallback, while a numeric string such as
        // "7" parses to 7.
        try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : fallback; } catch (Exception e) { return fallback; }
    }

    private static long lng(JsonObject o, String key, long fallback) {
        try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : fallback; } catch (Exception e) { return fallback; }
    }

    private static double dbl(JsonObject o, String key, double fallback) {
        try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : fallback; } catch (Exception e) { return fallback; }
    }

    private static boolean bool(JsonObject o, String key, boolean fallback) {
        try { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsBoolean() : fallback; } catch (Exception e) { return fallback; }
    }

    // ── State types ───────────────────────────────────────────────────────────

    public static final class Snapshot {
        public long version;
        public boolean queueJoined;
        public String queueMode = "QUICK";
        public int queueCount;
        public long queueDeadlineMs;
        public int minPlayers = 2, maxPlayers = PokeKartEditSession.MAX_PLAYERS;
        public int quickQueueCount, competitiveQueueCount;
        /**
         * Package-private, unlike the other queue fields; read through getQueueDeadlineFor.
         */
        long quickDeadlineMs, competitiveDeadlineMs;
        public int quickMinPlayers = 2, quickMaxPlayers = PokeKartEditSession.MAX_PLAYERS;
        public int competitiveMinPlayers = 2, competitiveMaxPlayers = PokeKartEditSession.MAX_PLAYERS;
        public boolean quickAvailable = true, rankedAvailable, circuitBusy;
        public long rankedNextOpenAtMs;
        public MatchData match;
        public Cup cup;
        public List<MapSummary> maps = List.of();
        public List<GlobalAnnouncement> announcements = List.of();

        /**
         * While the player has joined this mode's queue, the live count of that queue is used; any
         * mode other than COMPETITIVE reads the quick count.
         */
        public int getQueueCountFor(String mode) {
            if (queueJoined && queueMode.equals(mode)) return queueCount;
            return "COMPETITIVE".equals(mode) ? competitiveQueueCount : quickQueueCount;
        }

        public long getQueueDeadlineFor(String mode) {
            if (queueJoined && queueMode.equals(mode)) return queueDeadlineMs;
            return "COMPETITIVE".equals(mode) ? competitiveDeadlineMs : quickDeadlineMs;
        }

        /**
         * Shallow: match, cup and maps are shared. announcements is not copied, so it starts empty
         * in every copy.
         */
        private Snapshot copy() {
            Snapshot s = new Snapshot();
            s.version = version; s.queueJoined = queueJoined; s.queueMode = queueMode; s.queueCount = queueCount;
            s.queueDeadlineMs = queueDeadlineMs; s.minPlayers = minPlayers; s.maxPlayers = maxPlayers;
            s.quickQueueCount = quickQueueCount; s.competitiveQueueCount = competitiveQueueCount;
            s.quickDeadlineMs = quickDeadlineMs; s.competitiveDeadlineMs = competitiveDeadlineMs;
            s.quickMinPlayers = quickMinPlayers; s.quickMaxPlayers = quickMaxPlayers;
            s.competitiveMinPlayers = competitiveMinPlayers; s.competitiveMaxPlayers = competitiveMaxPlayers;
            s.quickAvailable = quickAvailable; s.rankedAvailable = rankedAvailable; s.circuitBusy = circuitBusy;
            s.rankedNextOpenAtMs = rankedNextOpenAtMs; s.match = match; s.cup = cup; s.maps = maps;
            return s;
        }
    }

    public static final class Cup {
        public String status = "";
        public int currentRound, roundCount;
    }

    public static final class MapSummary {
        public final String name, displayName;
        MapSummary(String name, String displayName) { this.name = name; this.displayName = displayName; }
    }

    public static final class MatchData {
        public String id = "", status = "", playerStatus = "", sessionId = "", sessionStatus = "", mode = "QUICK";
        /**
         * warpName alone has no empty default and may be null.
         */
        public String mapName = "", mapDisplayName = "", warpName, dnfReason = "", heldItem = "";
        /**
         * These are 0 in a new MatchData; readMatch supplies its own defaults, such as 3 laps and
         * a slotIndex of -1.
         */
        public int currentLap, nextRingIndex, ringCount, laps, placement, overallPlacement, playerCount, readyCount;
        public int slotIndex, roundIndex, roundCount, itemCharges, points, cumulativePoints, rankDelta, ratingDelta, roundXpGranted;
        public long raceStartsAtMs, finishTimeMs, finishDeadlineMs, placementDeadlineMs, rollEndsAtMs, intermissionEndsAtMs, itemRevealAtMs;
        public boolean inSlot, finalResult;
        public Effects effects = new Effects();
        public MapData map;
        public RingData slot;
        public List<String> roulette = List.of();
        public List<Standing> standings = List.of();
        public List<OverallStanding> overallStandings = List.of();
        public List<ItemBox> itemBoxes = List.of();
        public List<Hazard> hazards = List.of();
        public List<Projectile> projectiles = List.of();
        public List<ItemEvent> itemEvents = List.of();
    }

    public static final class Effects {
        /**
         * Each time is 0 when the answer had no such field.
         */
        public long starUntilMs, boostUntilMs, padBoostUntilMs, rocketUntilMs, slowUntilMs, inkUntilMs;
        public long lightningUntilMs, spinUntilMs, spinStartedAtMs;
        public String spinType;
        public int spinDirection = 1;
    }

    public static final class MapData {
        public List<RingData> rings = List.of();
        public List<BoostPad> boostPads = List.of();
        public List<RecoveryZone> recoveryZones = List.of();
        public List<RocketGuide> rocketGuides = List.of();
        public Set<String> slowSurfaceBlocks = Set.of();
        public String ringColor = "cyan";
        public List<String> playlist = List.of();
    }

    /**
     * Built by readMatch, with position read from x, y, z and effects from the standing's own
     * object.
     */
    public record Standing(String uuid, String name, int placement, int lap, int points, int itemCharges,
                           String status, String heldItem, long finishTimeMs, long itemRevealAtMs,
                           class_243 position, Effects effects) {}

    public record OverallStanding(String uuid, String name, int placement, int points, int rankDelta) {}

    public record ItemBox(int index, class_243 position, double radius, String dimension, boolean available, long respawnAtMs) {}

    public record BoostPad(int index, class_243 position, float yawDeg, float width, float length, String dimension) {}

    public record Hazard(String id, String type, class_243 position, String dimension, String ownerUuid, long createdAtMs) {}

    public record Projectile(String id, String type, String ownerUuid, String targetUuid, class_243 position,
                             class_243 direction, String dimension, long createdAtMs, long hitAtMs) {}

    public record ItemEvent(long id, String type, String targetUuid, JsonObject payload, long createdAtMs) {}

    public record RecoveryZone(String id, String dimension, String warpName, class_238 box) {}

    public record RocketGuide(int order, int targetRingIndex, class_243 position, double radius, String dimension) {}

    public record GlobalAnnouncement(long id, String type, JsonObject payload) {}
}
