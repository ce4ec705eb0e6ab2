/*
 * Runs a tile-by-tile overworld for a travel session that a backend owns. The screen draws the
 * grid map, the player sprite and the HUD, and turns key presses into move, interact, mining and
 * teleport requests. Replies carry either a full session, applied by applyTravel, or a per-step
 * delta, applied by applyDelta; both overwrite the authoritative position, revision, step budget
 * and pending event, while visualX and visualY animate toward that position. Each tick advances
 * the four-tick step animation, drains queued leave and interaction requests, settles an
 * acknowledged move and starts the next step from held keys. A pending ENCOUNTER opens a battle
 * screen, and a closed session or a blackout hands off to the return screen, with network results
 * reaching screen state through field_22787.execute and serial counters dropping stale replies.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.arena.AuthoritativeBattleClient;
import net.minecraft.class_437;
import net.minecraft.class_7833;

/**
 * Écran Safari 2D : déplacement case par case synchronisé avec le serveur, caméra et HUD.
 */
@Environment(EnvType.CLIENT)
public class PokeAdventureSafariScreen extends PokeAdventureRefreshScreen {

    private final class_437 parentScreen;
    private final String playerUuid;

    /**
     * Last authoritative tile from the server; these only change in applyTravel and applyDelta,
     * never from input.
     */
    private int playerX = 0;
    private int playerY = 0;
    /**
     * Animated position in tile units; it can lag behind or run ahead of playerX/playerY while a
     * step plays or is waiting for the server.
     */
    private float visualX = 0f;
    private float visualY = 0f;
    /**
     * Values from the previous tick, copied at the start of method_25393 before anything moves.
     */
    private float prevVisualX = 0f;
    private float prevVisualY = 0f;
    /**
     * Destination and origin of the running step animation; render interpolates from startX/startY
     * to targetX/targetY.
     */
    private int targetX = 0;
    private int targetY = 0;
    /**
     * True only while the four-tick step animation runs; movePending separately tracks the server
     * round trip for that step.
     */
    private boolean isMoving = false;
    private float startX = 0f;
    private float startY = 0f;

    // Fluidité de l'interpolation du déplacement
    private int stepTicks = 0;
    /**
     * A step takes four ticks to animate, so a held key moves about one tile every four ticks when
     * the server answers in time.
     */
    private static final int TOTAL_STEP_TICKS = 4;
    private static final float MOVE_SPEED = 1.0f / TOTAL_STEP_TICKS;
    private float cameraX = 0f;
    private float cameraY = 0f;
    private float prevCameraX = 0f;
    private float prevCameraY = 0f;
    /**
     * Fraction of the remaining gap the camera closes each tick: a gap of 1 tile becomes 0.88
     * after one tick and about 0.77 after two.
     */
    private static final float CAM_LERP = 0.12f; // Lissage caméra
    /**
     * Placeholder budget until the first session arrives; applyTravel replaces it.
     */
    private int stepsLeft = 40;
    private int zoneId = 1;

    private String playerDir = "FRONT";

    private static final net.minecraft.class_2960 SPRITESHEET = net.minecraft.class_2960.method_60655("velneza", "textures/poke_adventure_spritesheet.png");
    private static final net.minecraft.class_2960 ENV_SHEET = net.minecraft.class_2960.method_60655("velneza", "textures/poke_adventure_env.png");
    
    private static final net.minecraft.class_2960 TOWN_SHEET = net.minecraft.class_2960.method_60655("velneza", "textures/poke_adventure_tileset1.png");
    private static final net.minecraft.class_2960 TILESET2_SHEET = net.minecraft.class_2960.method_60655("velneza", "textures/poke_adventure_tileset2.png");
    private static final net.minecraft.class_2960 WORKSTATIONS_SHEET = net.minecraft.class_2960.method_60655("velneza", "textures/poke_adventure_workstations.png");

    private static final net.minecraft.class_2960 TRAINER_SPRITESHEET = net.minecraft.class_2960.method_60655("velneza", "textures/trainer_spritesheet.png");

    /**
     * Per-zone theme: name, ground tint and wild pool.
     */
    public static class ZoneConfig {
        public final int id;
        public final String name;
        public final int primaryColor;
        public final String[] wildPool;

        public ZoneConfig(int id, String name, int color, String[] pool) {
            this.id = id; this.name = name; this.primaryColor = color; this.wildPool = pool;
        }
    }

    /**
     * Ten themes indexed by id minus one, which is why every zoneId is clamped to 1..10 before it
     * is used as an index.
     */
    public static final ZoneConfig[] ZONES = new ZoneConfig[] {
        new ZoneConfig(1, "Prairie Verte", 0xFF388E3C, new String[]{"Pikachu", "Rattata", "Pidgey", "Oddish"}),
        new ZoneConfig(2, "Petite Forêt", 0xFF1B5E20, new String[]{"Caterpie", "Weedle", "Pinsir", "Scyther"}),
        new ZoneConfig(3, "Grotte de Pierre", 0xFF4E342E, new String[]{"Geodude", "Onix", "Zubat", "Diglett"}),
        new ZoneConfig(4, "Rivière Claire", 0xFF1976D2, new String[]{"Psyduck", "Poliwag", "Magikarp", "Goldeen"}),
        new ZoneConfig(5, "Centrale Abandonnée", 0xFFFBC02D, new String[]{"Magnemite", "Voltorb", "Electabuzz"}),
        new ZoneConfig(6, "Colline Volcanique", 0xFFD84315, new String[]{"Vulpix", "Growlithe", "Ponyta", "Magmar"}),
        new ZoneConfig(7, "Marais Toxique", 0xFF4A148C, new String[]{"Ekans", "Grimer", "Koffing", "Tentacool"}),
        new ZoneConfig(8, "Ruines Anciennes", 0xFF424242, new String[]{"Abra", "Gastly", "Drowzee", "Exeggcute"}),
        new ZoneConfig(9, "Montagne Gelée", 0xFF0288D1, new String[]{"Jynx", "Seel", "Shellder", "Lapras"}),
        new ZoneConfig(10, "Canyon Obscur", 0xFF263238, new String[]{"Houndour", "Murkrow", "Sneasel", "Larvitar"})
    };
    /**
     * Always ZONES[zoneId - 1]; set in the constructor and again in each applyTravel.
     */
    private ZoneConfig currentZoneConfig;

    /**
     * Logical tile kinds from the server, indexed grid[y][x]; the one-cell default lets render run
     * before any session is loaded.
     */
    private String[][] grid = {{"GRASS"}};
    /**
     * Optional art tokens per tile, same shape as grid; null means render falls back to its
     * built-in ground drawing.
     */
    private String[][] visualGrid;
    private int gridWidth = 1;
    private int gridHeight = 1;
    /**
     * travelState drives most gates: tryStep only moves in ACTIVE, WAITING_GROUP makes the tick
     * poll the server, and CLOSED triggers the return.
     */
    private String travelId = "", travelState = "LOADING";
    private final PokeAdventurePresenceClient publicPresence = new PokeAdventurePresenceClient();
    private String presenceScene = "";
    /**
     * Starts at -1 so the first session for any id is accepted by applyTravel's revision check.
     */
    private long travelRevision = -1;
    /**
     * travelBusy: a travelRequest is in flight and no other may start; encounterBusy: a battle is
     * being created or a settled session is being parsed; refreshBusy: a background refresh is in
     * flight; movePending: a step was sent and not yet settled; moveAcknowledged: the server
     * accepted it; returnStarted: the return screen was already opened once.
     */
    private boolean travelBusy = false, encounterBusy = false, refreshBusy, movePending, moveAcknowledged, returnStarted;
    /**
     * Each counter rises per request; a reply whose captured serial no longer matches is ignored
     * on the game thread.
     */
    private long refreshRequestSerial, travelRequestStarted, travelRequestSerial;
    private long lastAuthoritativeAt;
    /**
     * Keys of the form travelId:token for encounters already fought, so a stale pending ENCOUNTER
     * with the same token does not reopen a battle.
     */
    private final java.util.Set<String> settledEncounterTokens = new java.util.HashSet<>();
    private String openingEncounterToken = "";
    private JsonObject returnOperation;
    private float returnPose;
    /**
     * Grid parsed off-thread together with the exact session object it came from; applyTravel
     * reuses it only when given that same object.
     */
    private JsonObject preparedGridSource;
    private String[][] preparedGrid;
    private int arrivalFadeTicks;
    /**
     * Non-empty after a battle ends in blackout; this blocks input and makes the tick start the
     * return.
     */
    private String blackoutBattleId = "";
    private JsonObject zoneLevels = new JsonObject();
    /**
     * pending is the server's outstanding event for the session (a "kind" member blocks stepping);
     * breakingRock is a copy of the interaction point being mined.
     */
    private JsonObject pending = new JsonObject(), breakingRock;
    /**
     * Ticks left before the next mining request is sent; it counts down only while breakingRock is
     * set.
     */
    private int rockBreakTicks;
    private String rockBreakRequestId = "";
    private boolean rockBreakRequestInFlight;
    private long rockBreakOperationStartedAtMs;
    /**
     * Work that needs travelBusy to be false; the tick sends it once the current request
     * completes.
     */
    private String queuedInteraction = null, queuedChoice = null;
    private boolean queuedLeave = false;
    private long lastGroupWaitPoll;
    /**
     * Fixed for the life of this screen, so each call of startBackendSession from this screen
     * sends the same request id.
     */
    private final String startRequestId = UUID.randomUUID().toString();
    
    private final java.util.Random random = new java.util.Random();
    private long animTicks = 0;
    private boolean pendingTileCheck = false;
    /**
     * Direction keys currently held, most recently pressed first; the tick steps with the head of
     * this deque.
     */
    private final ArrayDeque<Integer> heldDirKeys = new ArrayDeque<>();
    /**
     * One direction pressed during an animation, replayed once the step ends if no key is still
     * held.
     */
    private int bufferedDirKey = -1;

    private final List<JsonObject> teamPokemons = new ArrayList<>();
    private boolean sessionRequested = false;
    private boolean hasMagnet = false;
    private boolean hasTeleportChip = false;
    private String handledTeleportRequest = "";
    /**
     * Total step budget shown as the HUD denominator; applyTravel sets it to 0 for unlimited
     * sessions.
     */
    private int maxSteps = 40;
    private boolean stepsLimited = true;
    private String hudMessage = null;
    /**
     * Expiry measured in animTicks, not wall time.
     */
    private long hudMessageUntil = 0;

    public PokeAdventureSafariScreen(class_437 parentScreen, String playerUuid, int zoneId) {
        super(net.minecraft.class_2561.method_43470("Poke-Adventure — Safari 2D ROM Edition"));
        this.parentScreen  = parentScreen;
        this.playerUuid    = playerUuid;
        // Clamps the zone into the ZONES range, so 0 becomes 1 and 12 becomes 10.
        this.zoneId        = Math.max(1, Math.min(10, zoneId));
        this.currentZoneConfig = ZONES[this.zoneId - 1];
        this.visualX = 0f;
        this.prevVisualX = 0f;
        this.visualY = 0f;
        this.prevVisualY = 0f;
        this.cameraX = 0f; this.prevCameraX = 0f;
        this.cameraY = 0f; this.prevCameraY = 0f;
    }

    /**
     * Builds the screen straight from a session already fetched elsewhere; sessionRequested stops
     * init from starting a second session and the 20-tick fade hides the arrival.
     */
    public PokeAdventureSafariScreen(class_437 parentScreen, String playerUuid, JsonObject session) {
        this(parentScreen, playerUuid, session.get("zone_id").getAsInt());
        applyTravel(session);
        this.sessionRequested = true;
        this.arrivalFadeTicks = 20;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        this.heldDirKeys.clear();
        this.bufferedDirKey = -1;
        // Snaps animation and camera onto the authoritative tile, unless a step is still awaiting
        // its reply, in which case the running animation is kept.
        if (!this.movePending) {
            this.isMoving = false;
            this.targetX = this.playerX; this.targetY = this.playerY;
            this.visualX = this.prevVisualX = this.playerX; this.visualY = this.prevVisualY = this.playerY;
            this.cameraX = this.prevCameraX = this.playerX; this.cameraY = this.prevCameraY = this.playerY;
        }
        // The first init starts the session; later inits ask PokeAdventureStepPolicy whether the
        // local state is old enough to refetch, and never refetch while a blackout return is due.
        if (!sessionRequested) {
            sessionRequested = true;
            startBackendSession();
        } else if (blackoutBattleId.isEmpty() && PokeAdventureStepPolicy.needsReconciliation(
                lastAuthoritativeAt, net.velneza.util.VelneZaTime.monotonicMillis(), travelId, travelState, movePending)) {
            refreshTravel();
        }
    }

    /**
     * Protocol 2 in ROULETTE mode; the reply's session is applied, then the team panel is loaded
     * and an encounter already pending is checked.
     */
    private void startBackendSession() {
        JsonObject body = new JsonObject();
        body.addProperty("protocol", 2);
        body.addProperty("request_id", startRequestId);
        body.addProperty("mode", "ROULETTE");
        travelRequest("/safari/start", body, response -> {
            applyTravel(response.getAsJsonObject("session"));
            refreshActiveTeam();
            checkTileTrigger();
        });
    }

    private void refreshTravel() {
        // Skips while anything that could change the session is in flight, or before a session id
        // exists.
        if (refreshBusy || travelBusy || movePending || travelId.isBlank()) return;
        refreshBusy = true;
        // Pre-increment captures this request's serial; a later refresh bumps the counter and
        // makes this reply stale.
        long serial = ++refreshRequestSerial;
        HttpRequest builder = PokeAdventureHttp.newBuilder(URI.create(net.velneza.config.VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/travel"))
            .header("X-VelneZa-Background", "1")
            .timeout(Duration.ofSeconds(6))
            .GET()
            .build();
        // JSON parsing and grid building happen on the HTTP thread, so the game thread only swaps
        // in ready arrays.
        PokeAdventureHttp.sendAsync(builder, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            if (response.statusCode() != 200) throw new IllegalStateException(json.has("error") ? json.get("error").getAsString() : "HTTP " + response.statusCode());
            // Accepts either a live session or the session nested in return_pending; neither
            // present yields null, read as the trip being over.
            JsonObject full = json.has("session") && json.get("session").isJsonObject() ? json.getAsJsonObject("session")
                : json.has("return_pending") && json.get("return_pending").isJsonObject() ? json.getAsJsonObject("return_pending").getAsJsonObject("session") : null;
            return new PreparedRefresh(full, full == null ? null : prepareGrid(full));
        }).thenAccept(prepared -> {
            if (field_22787 != null) field_22787.execute(() -> {
                // Drops a reply overtaken by a newer refresh; busy is cleared only by the latest
                // one.
                if (serial != refreshRequestSerial) return;
                refreshBusy = false;
                // A move or travel request started meanwhile holds newer state, so this snapshot
                // is thrown away.
                if (movePending || travelBusy) return;
                preparedGridSource = prepared.full(); preparedGrid = prepared.map();
                // No session in the reply means the trip is closed, so the screen heads for the
                // return screen.
                if (prepared.full() == null) { travelState = "CLOSED"; beginReturn(); }
                else { applyTravel(prepared.full()); checkTileTrigger(); }
            });
        }).exceptionally(error -> {
            // Errors only release the busy flag; the screen keeps its current state and the next
            // trigger retries.
            if (field_22787 != null) field_22787.execute(() -> {
                if (serial == refreshRequestSerial) refreshBusy = false;
            });
            return null;
        });
    }
    /**
     * Pairs a session with its pre-parsed grid so applyTravel can match them by identity.
     */
    private record PreparedRefresh(JsonObject full, String[][] map) {}

    /**
     * Sends one travel call at a time: if travelBusy is set the call is dropped, and done runs on
     * the game thread with the whole reply once the status is 200 and the serial is current.
     */
    private void travelRequest(String path, JsonObject body, java.util.function.Consumer<JsonObject> done) {
        if (travelBusy) return;
        travelBusy = true;
        long serial = ++travelRequestSerial;
        travelRequestStarted = net.velneza.util.VelneZaTime.monotonicMillis();
        HttpRequest.Builder builder = PokeAdventureHttp.newBuilder(URI.create(net.velneza.config.VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure" + path));
        // A null body makes a GET; otherwise the JSON is posted.
        if (body == null) builder.GET();
        else builder.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        // Moves get the shortest timeout so a lost step is rolled back quickly; other paths use
        // the builder's default unless they are interact or leave.
        if (path.equals("/travel/move")) {
            builder.timeout(Duration.ofSeconds(4));
        } else if (path.equals("/travel/interact") || path.equals("/travel/leave")) {
            builder.timeout(Duration.ofSeconds(8));
        }
        HttpRequest httpRequest = builder.build();
        PokeAdventureHttp.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString())
            .exceptionallyCompose(error -> {
                Throwable cause = error;
                while (cause.getCause() != null) cause = cause.getCause();
                String sent = httpRequest.headers().firstValue("X-Session-Key").orElse("");
                long sentGeneration = httpRequest.headers().firstValueAsLong("X-PokeAdventure-Generation").orElse(-1L);
                if (!path.equals("/travel/move")
                        && !(cause instanceof java.net.http.HttpTimeoutException)
                        && cause instanceof java.io.IOException
                        && sent.equals(net.velneza.client.session.SessionManager.getSessionKey())
                        && sentGeneration == PokeAdventureHttp.generation()) {
                    return PokeAdventureHttp.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString());
                }
                return java.util.concurrent.CompletableFuture.failedFuture(error);
            })
            .thenAccept(response -> {
                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                // A non-200 status throws here, which routes into the exceptionally handler below
                // together with transport errors.
                if (response.statusCode() != 200) throw new IllegalStateException(json.has("error") ? json.get("error").getAsString() : "HTTP " + response.statusCode());
                JsonObject full = json.has("session") && json.get("session").isJsonObject() ? json.getAsJsonObject("session")
                    : json.has("return_pending") && json.get("return_pending").isJsonObject() ? json.getAsJsonObject("return_pending").getAsJsonObject("session") : null;
                String[][] map = full == null ? null : prepareGrid(full);
                // Logs slow round trips over 300 ms together with the server's Server-Timing
                // header when present.
                long networkMs = net.velneza.util.VelneZaTime.monotonicMillis() - travelRequestStarted;
                if (networkMs > 300L) {
                    net.velneza.VelneZaMod.LOGGER.info("[PokeAdventure Perf] {} round-trip {}ms; {}", path, networkMs,
                        response.headers().firstValue("Server-Timing").orElse("server timing unavailable"));
                }
                if (field_22787 != null) field_22787.execute(() -> {
                    if (serial != travelRequestSerial) return;
                    // busy is cleared and the prepared grid stored before done runs, so done may
                    // start a new request and applyTravel may reuse the grid.
                    travelBusy = false; preparedGridSource = full; preparedGrid = map;
                    long applyStarted = System.nanoTime();
                    try {
                        done.accept(json);
                    } catch (RuntimeException error) {
                        movePending = false; moveAcknowledged = false;
                        isMoving = false; heldDirKeys.clear(); bufferedDirKey = -1;
                        if (path.equals("/travel/move")) {
                            showHudMessage("\u00a7e" + (net.velneza.util.LanguageUtil.isEnglish() ? "Resynchronizing…" : "Resynchronisation…"));
                            refreshTravel();
                        } else {
                            showHudMessage("\u00a7c" + error.getMessage() + " (F5)");
                        }
                    }
                    // Warns when applying a reply takes more than 16 ms on the game thread.
                    long elapsed = (System.nanoTime() - applyStarted) / 1_000_000L;
                    if (elapsed > 16L) {
                        net.velneza.VelneZaMod.LOGGER.warn("[PokeAdventure Perf] travel apply {}ms", elapsed);
                    }
                });
            })
            .exceptionally(error -> {
                if (field_22787 != null) field_22787.execute(() -> {
                    if (serial != travelRequestSerial) return;
                    travelBusy = false;
                    // A failed step rolls back visually: the sprite animates from where it is
                    // drawn now to the last authoritative tile over a normal four-tick step.
                    if (movePending) {
                        // Animate back to the last authoritative position.
                        movePending = false; moveAcknowledged = false;
                        targetX = playerX; targetY = playerY;
                        startX = visualX; startY = visualY;
                        stepTicks = 0; isMoving = true; pendingTileCheck = false;
                    }
                    // Held keys are dropped so the player does not walk straight into another
                    // failing step.
                    heldDirKeys.clear(); bufferedDirKey = -1;
                    if (path.equals("/travel/move")) {
                        showHudMessage("\u00a7e" + (net.velneza.util.LanguageUtil.isEnglish() ? "Resynchronizing…" : "Resynchronisation…"));
                        refreshTravel();
                    } else {
                        showHudMessage("\u00a7c" + error.getMessage() + " \u00a77(F5)");
                    }
                });
                return null;
            });
    }

    /**
     * Parses grid_data.grid into rows of tile strings; sizes must be 1..512 on both axes and every
     * row as wide as the first, otherwise IllegalStateException.
     */
    private static String[][] prepareGrid(JsonObject session) {
        JsonObject data = session.getAsJsonObject("grid_data");
        JsonArray rows = data.getAsJsonArray("grid");
        int height = rows.size();
        int width = rows.get(0).getAsJsonArray().size();
        if (width < 1 || height < 1 || width > 512 || height > 512) {
            throw new IllegalStateException("invalid_map_size");
        }
        String[][] loaded = new String[height][width];
        for (int y = 0; y < height; y++) {
            JsonArray row = rows.get(y).getAsJsonArray();
            if (row.size() != width) throw new IllegalStateException("invalid_map_shape");
            for (int x = 0; x < width; x++) loaded[y][x] = row.get(x).getAsString();
        }
        return loaded;
    }

    /**
     * Optional art layer; any missing array, wrong row count or row width returns null rather than
     * throwing, so render falls back to plain drawing.
     */
    private static String[][] prepareVisualGrid(JsonObject data, int width, int height) {
        if (!data.has("visual_grid") || !data.get("visual_grid").isJsonArray()) return null;
        JsonArray rows = data.getAsJsonArray("visual_grid");
        if (rows.size() != height) return null;
        String[][] loaded = new String[height][width];
        for (int y = 0; y < height; y++) {
            if (!rows.get(y).isJsonArray() || rows.get(y).getAsJsonArray().size() != width) return null;
            for (int x = 0; x < width; x++) loaded[y][x] = rows.get(y).getAsJsonArray().get(x).getAsString();
        }
        return loaded;
    }

    /**
     * Replaces all session-derived state from a full session object.
     */
    private void applyTravel(JsonObject session) {
        long revision = session.get("revision").getAsLong();
        String id = session.get("id").getAsString();
        // Older revisions of the current session are ignored; equal revisions are re-applied, and
        // a different session id is always accepted.
        if (id.equals(travelId) && revision < travelRevision) return;
        JsonObject data = session.getAsJsonObject("grid_data");
        // Reuses the grid parsed off-thread only when this exact object produced it; otherwise it
        // is parsed here.
        grid = session == preparedGridSource && preparedGrid != null ? preparedGrid : prepareGrid(session);
        gridHeight = grid.length;
        gridWidth = grid[0].length;
        visualGrid = prepareVisualGrid(data, gridWidth, gridHeight);
        interactions = data.has("interactions") ? data.getAsJsonArray("interactions") : new JsonArray();
        campaignRun = session.has("campaign_run") && session.get("campaign_run").isJsonObject() ? session.getAsJsonObject("campaign_run") : null;
        travelId = id; travelRevision = revision;
        // Presence scene is destination plus layout fingerprint and keeps its old value when the
        // fingerprint is absent.
        if (session.has("layout_fingerprint")) {
            presenceScene = session.get("destination_id").getAsString() + ":" + session.get("layout_fingerprint").getAsString();
        }
        travelState = session.get("travel_state").getAsString();
        if (session.has("zone_levels")) {
            zoneLevels = session.getAsJsonObject("zone_levels");
        }
        pending = session.getAsJsonObject("pending");
        returnOperation = session.has("return_transition") && session.get("return_transition").isJsonObject()
            ? session.getAsJsonObject("return_transition") : null;
        stepsLimited = session.get("steps_limited").getAsBoolean();
        stepsLeft = session.get("steps_left").getAsInt();
        // Unlimited sessions store 0 here, and the HUD then shows "Unlimited steps" instead of a
        // ratio.
        maxSteps = stepsLimited ? session.get("step_budget").getAsInt() : 0;
        playerX = data.get("player_x").getAsInt();
        playerY = data.get("player_y").getAsInt();
        // Clamped again because the value indexes ZONES.
        zoneId = Math.max(1, Math.min(10, session.get("zone_id").getAsInt()));
        currentZoneConfig = ZONES[zoneId - 1];
        // Refreshed by every applied session or delta; init compares it against the clock to
        // decide whether to refetch.
        lastAuthoritativeAt = net.velneza.util.VelneZaTime.monotonicMillis();
        // The sprite is snapped only when nothing is animating or pending, so an incoming session
        // does not cut a step short.
        if (!movePending && !isMoving) { visualX = prevVisualX = playerX; visualY = prevVisualY = playerY; }
    }

    /**
     * Applies the compact move reply: tile patches plus the new position, revision, budget, state
     * and pending event.
     */
    private void applyDelta(JsonObject delta) {
        // PokeAdventureStepPolicy.accepts compares the local session id and revision with the
        // delta's session and base revision; a mismatch throws, which travelRequest turns into a
        // resync.
        if (!PokeAdventureStepPolicy.accepts(travelId, travelRevision, delta.get("session_id").getAsString(),
                delta.get("base_revision").getAsLong(), delta.get("revision").getAsLong())) {
            throw new IllegalStateException("travel_delta_revision_changed");
        }
        for (JsonElement element : delta.getAsJsonArray("cells")) {
            JsonObject cell = element.getAsJsonObject();
            // Cells patch grid in place by y then x; visualGrid, zone and interactions stay as the
            // last full session set them.
            grid[cell.get("y").getAsInt()][cell.get("x").getAsInt()] = cell.get("tile").getAsString();
        }
        playerX = delta.get("player_x").getAsInt(); playerY = delta.get("player_y").getAsInt();
        travelRevision = delta.get("revision").getAsLong(); stepsLeft = delta.get("steps_left").getAsInt();
        travelState = delta.get("travel_state").getAsString(); pending = delta.getAsJsonObject("pending");
        lastAuthoritativeAt = net.velneza.util.VelneZaTime.monotonicMillis();
        returnOperation = delta.has("return_transition") && delta.get("return_transition").isJsonObject()
            ? delta.getAsJsonObject("return_transition") : null;
    }

    private void beginReturn() {
        // A group still waiting keeps the player in place, as WAITING_GROUP is handled by polling
        // instead.
        if ("WAITING_GROUP".equals(travelState)) return;
        // Only opens once, only while this screen is on top, and never mid-step, mid-move or while
        // a battle is being created; callers retry each tick until these clear.
        if (returnStarted || field_22787 == null || field_22787.field_1755 != this || isMoving || movePending || encounterBusy) return;
        returnStarted = true;
        heldDirKeys.clear(); bufferedDirKey = -1;
        // Passes this screen along so the return screen can draw it through renderReturnScene.
        field_22787.method_1507(new PokeAdventureBlackoutScreen(this, parentScreen, blackoutBattleId, returnOperation));
    }

    /** Render one complete overworld frame for the return transition. */
    public void renderReturnScene(net.minecraft.class_332 ctx, float delta, float pose) {
        // Draws the full frame with the arrival fade off and the given rotation pose, then
        // restores both in finally even if rendering throws; -1 mouse coordinates keep the pointer
        // away from anything.
        int savedFade = arrivalFadeTicks;
        arrivalFadeTicks = 0; returnPose = pose;
        try {
            this.method_25394(ctx, -1, -1, 0f);
        } finally {
            returnPose = 0f; arrivalFadeTicks = savedFade;
        }
    }

    private void showHudMessage(String msg) {
        this.hudMessage = msg;
        // Shown for 80 ticks from now; a newer message replaces it and resets the timer.
        this.hudMessageUntil = animTicks + 80;
    }

    @Override
    public void method_25393() {
        // Captured before any change so the previous-tick values are the positions from before
        // this tick.
        prevVisualX = visualX; prevVisualY = visualY;
        prevCameraX = cameraX; prevCameraY = cameraY;
        super.method_25393();
        animTicks++;
        // Mining countdown: the sound plays on every tick count divisible by 20, and at zero the
        // next request goes out unless one is still in flight.
        if (breakingRock != null && rockBreakTicks > 0) {
            rockBreakTicks--;
            if (rockBreakTicks % 20 == 0 && field_22787 != null && field_22787.field_1724 != null) field_22787.field_1724.method_5783(net.minecraft.class_3417.field_14658, net.velneza.pokeadventure.PokeAdventureAudio.effects(0.8f), 0.9f);
            if (rockBreakTicks == 0 && !rockBreakRequestInFlight) breakRock();
        }
        checkTeleportApproval();
        publicPresence.scene(presenceScene);
        publicPresence.activity(isMoving || movePending || breakingRock != null);
        publicPresence.tick();
        // While waiting for the group, polls the server at most about once a second of wall time.
        if ("WAITING_GROUP".equals(travelState) && !travelBusy && System.currentTimeMillis() - lastGroupWaitPoll > 1000L) {
            lastGroupWaitPoll = System.currentTimeMillis(); refreshTravel();
        }
        if (arrivalFadeTicks > 0) arrivalFadeTicks--;
        // A blackout or closed session takes priority; once the return screen is open the rest of
        // the tick is skipped.
        if (!blackoutBattleId.isEmpty() || "CLOSED".equals(travelState)) {
            beginReturn();
            if (returnStarted) return;
        }
        // Leave confirmed from the exit dialog: in a group it casts a return vote, otherwise it
        // abandons the trip with confirm_abandon.
        if (!travelBusy && queuedLeave) {
            queuedLeave = false;
            if (PokeAdventureGroupClient.joined() && PokeAdventureGroupClient.trip() != null) {
                JsonObject vote = new JsonObject();
                vote.addProperty("trip_id", PokeAdventureGroupClient.trip().get("id").getAsString());
                travelRequest("/groups/travel/returnVote", vote, result -> showHudMessage(net.velneza.util.LanguageUtil.isEnglish()
                    ? "Waiting for everyone to return…" : "En attente du retour de tous les joueurs…"));
                return;
            }
            JsonObject body = travelBody(); body.addProperty("confirm_abandon", true);
            travelRequest("/travel/leave", body, result -> applyTravel(result.getAsJsonObject("session")));
        }
        // Choice from a conversation screen, sent now that no travel request is running.
        if (!travelBusy && queuedInteraction != null) {
            String interaction = queuedInteraction, choice = queuedChoice;
            queuedInteraction = null; queuedChoice = null;
            interact(interaction, choice);
        }
        // Advances the step animation; at four ticks the sprite lands on targetX/targetY and
        // stops.
        if (isMoving) {
            stepTicks++;
            if (stepTicks >= TOTAL_STEP_TICKS) {
                visualX = targetX; visualY = targetY;
                isMoving = false;
                if (pendingTileCheck) {
                    pendingTileCheck = false;
                    checkTileTrigger();
                    if (field_22787 != null && field_22787.field_1755 != this) return;
                    if (stepsLimited && stepsLeft <= 0 && !encounterBusy
                            && (pending == null || !pending.has("kind")) && field_22787 != null) {
                        beginReturn(); return;
                    }
                }
            }
        }
        // Settles a sent step once PokeAdventureStepPolicy.canResolve accepts the acknowledgement
        // and animation state, then checks for an encounter and a closed session.
        if (movePending && PokeAdventureStepPolicy.canResolve(moveAcknowledged, isMoving)) {
            movePending = false; moveAcknowledged = false;
            checkTileTrigger();
            if ("CLOSED".equals(travelState)) beginReturn();
            // If the encounter check opened a battle, this screen is no longer current and the
            // tick stops.
            if (field_22787 != null && field_22787.field_1755 != this) return;
        }
        // Continuous walking: when idle with budget left, the most recent held key steps again,
        // otherwise the buffered key is used once.
        if (!isMoving && (!stepsLimited || stepsLeft > 0)) {
            Integer held = heldDirKeys.peekFirst();
            if (held != null) tryStep(held);
            else if (bufferedDirKey != -1) { int k = bufferedDirKey; bufferedDirKey = -1; tryStep(k); }
        }
        // Exponential smoothing toward the sprite, using CAM_LERP as the fraction of the gap
        // closed per tick.
        cameraX += (visualX - cameraX) * CAM_LERP;
        cameraY += (visualY - cameraY) * CAM_LERP;
    }

    /**
     * A blank token draws as "G"; tokens of the form a:b draw a then b on the same tile, except
     * MULTI: tokens, which are drawn whole.
     */
    private void drawAssignedVisual(net.minecraft.class_332 ctx, String v, int px, int py, int tileSize) {
        String token = v == null || v.isBlank() ? "G" : v;
        if (!token.contains(":") || token.startsWith("MULTI:")) {
            drawAssignedSingle(ctx, token, px, py, tileSize);
            return;
        }
        String[] parts = token.split(":", 2);
        drawAssignedSingle(ctx, parts[0], px, py, tileSize);
        drawAssignedSingle(ctx, parts[1], px, py, tileSize);
    }

    private void drawAssignedSingle(net.minecraft.class_332 ctx, String v, int px, int py, int tileSize) {
        if (v == null || v.isBlank()) return;
        // Tokens like s_c_r pick sheet s and the 16-pixel cell at column c, row r: "e_3_2" draws
        // ENV_SHEET from u=48, v=32. Parse errors or an unknown sheet fall through to the named
        // cases below.
        if (v.length() > 2 && v.charAt(1) == '_') {
            try {
                String[] p = v.split("_");
                int tx = Integer.parseInt(p[1]) * 16; int ty = Integer.parseInt(p[2]) * 16;
                net.minecraft.class_2960 sheet = null; int sw = 1, sh = 1;
                switch (p[0]) {
                    case "0" -> { sheet = TOWN_SHEET; sw = 832; sh = 400; }
                    case "e" -> { sheet = ENV_SHEET; sw = 500; sh = 500; }
                    case "1" -> { sheet = TILESET2_SHEET; sw = 1461; sh = 1024; }
                }
                if (sheet != null) { ctx.method_25293(sheet, px, py, tileSize, tileSize, tx, ty, 16, 16, sw, sh); return; }
            } catch (RuntimeException ignored) {}
        }
        switch (v) {
            case "W" -> ctx.method_25294(px, py, px + tileSize, py + tileSize, 0xFF1A5FA0);
            case "T","L" -> ctx.method_25293(ENV_SHEET, px, py, tileSize, tileSize, 4f, 62f, 165, 165, 1024, 1024);
            case "A","WALL" -> ctx.method_25293(ENV_SHEET, px, py, tileSize, tileSize, 684f, 62f, 168, 168, 1024, 1024);
            case "B","K" -> ctx.method_25293(ENV_SHEET, px, py, tileSize, tileSize, 514f, 62f, 165, 165, 1024, 1024);
            case "C" -> ctx.method_25293(SPRITESHEET, px + 4, py + 4, tileSize - 8, tileSize - 8, 0f, 768f, 256, 256, 1024, 1024);
            case "X" -> ctx.method_25293(SPRITESHEET, px, py, tileSize, tileSize, 336f, 0f, 168, 168, 1024, 1024);
            case "Y" -> ctx.method_25293(SPRITESHEET, px, py, tileSize, tileSize, 504f, 0f, 168, 168, 1024, 1024);
            case "Z" -> ctx.method_25293(WORKSTATIONS_SHEET, px, py, tileSize, tileSize, 0f, 512f, 256, 256, 512, 768);
            case "M" -> ctx.method_25293(WORKSTATIONS_SHEET, px, py, tileSize, tileSize, 256f, 256f, 256, 256, 512, 768);
            case "U" -> ctx.method_25293(WORKSTATIONS_SHEET, px, py, tileSize, tileSize, 0f, 0f, 256, 256, 512, 768);
            case "N" -> ctx.method_25293(WORKSTATIONS_SHEET, px, py, tileSize, tileSize, 256f, 0f, 256, 256, 512, 768);
            case "E" -> ctx.method_25293(WORKSTATIONS_SHEET, px, py, tileSize, tileSize, 0f, 256f, 256, 256, 512, 768);
            case "Q" -> ctx.method_25293(WORKSTATIONS_SHEET, px, py, tileSize, tileSize, 256f, 512f, 256, 256, 512, 768);
            case "PKB_random","PKB_iron_5","PKB_pokedollars_200","PKB_crystals_3" -> ctx.method_25293(net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_standard.png"), px + 4, py + 4, tileSize - 8, tileSize - 8, 0, 0, 16, 16, 16, 16);
            // The tier is the last character as a digit, so ROCK_T3 draws with tier 3.
            case "ROCK_T0", "ROCK_T1", "ROCK_T2", "ROCK_T3", "ROCK_T4" -> drawRock(ctx, px, py, tileSize, v.charAt(v.length() - 1) - '0');
            // Any other token, including "G", draws the first cell of TILESET2_SHEET.
            default -> ctx.method_25293(TILESET2_SHEET, px, py, tileSize, tileSize, 0f, 0f, 16, 16, 1461, 1024);
        }
    }

    /**
     * Draws a rock as stacked rectangles coloured by tier, with the tier clamped to the five
     * colours.
     */
    private void drawRock(net.minecraft.class_332 ctx, int px, int py, int tile, int tier) {
        int[] colors = {0xFF766F68, 0xFF89909A, 0xFFD5A333, 0xFF46B9D8, 0xFFC4D2E0};
        // Only the rock being mined shakes, matched by pixel position; the offset flips between -2
        // and +2 every two ticks of the countdown.
        int shake = breakingRock != null
            && breakingRock.get("x").getAsInt() * tile == px
            && breakingRock.get("y").getAsInt() * tile == py
            ? (rockBreakTicks % 4 < 2 ? -2 : 2) : 0;
        int color = colors[Math.max(0, Math.min(colors.length - 1, tier))];
        ctx.method_25294(px + 5 + shake, py + tile / 2, px + tile - 5 + shake, py + tile - 4, color);
        ctx.method_25294(px + 9 + shake, py + tile / 3, px + tile - 9 + shake, py + tile / 2 + 3, color);
        ctx.method_25294(px + tile / 2 + shake, py + tile / 3, px + tile / 2 + 1 + shake, py + tile - 5, 0xAA263238);
    }

    @Override
    public void method_25394(net.minecraft.class_332 ctx, int mouseX, int mouseY, float partialTicks) {
        // Inherited drawing happens first, so the full-screen fill and the map below cover it.
        super.method_25394(ctx, mouseX, mouseY, partialTicks);

        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        com.mojang.blaze3d.systems.RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Fond plein écran
        ctx.method_25294(0, 0, field_22789, field_22790, 0xFF0A120A);

        int centerX = field_22789 / 2;
        int centerY = field_22790 / 2;
        int tileSize = 48; // Taille unitaire d'un bloc

        // Interpolation locale fluide du déplacement
        float currentX, currentY;
        // progress adds the partial tick for smooth motion: stepTicks 2 with partialTicks 0.5
        // gives 2.5 / 4 = 0.625 of the way.
        if (isMoving) {
            float progress = Math.min(1f, (stepTicks + partialTicks) / TOTAL_STEP_TICKS);
            currentX = startX + (targetX - startX) * progress;
            currentY = startY + (targetY - startY) * progress;
        } else {
            // While a step waits for the server after its animation, the sprite stays on the
            // target tile rather than jumping back.
            currentX = movePending ? targetX : playerX;
            currentY = movePending ? targetY : playerY;
        }

        // Caméra centrée sur le joueur
        float camX = currentX;
        float camY = currentY;

        // Translation du monde vers l'écran
        ctx.method_51448().method_22903();
        // Shifts the world so tile (camX, camY) is centred: on a 480-wide screen with camX 3, x
        // shifts by 240 - 24 - 144 = 72, placing that tile at 216..264.
        ctx.method_51448().method_46416(centerX - (tileSize / 2.0f) - camX * tileSize, centerY - (tileSize / 2.0f) - camY * tileSize, 0f);

        // Only tiles inside the screen are drawn, bounded by PokeAdventureLayout.visibleTiles.
        var bounds = net.velneza.pokeadventure.PokeAdventureLayout.visibleTiles(
            gridWidth, gridHeight, field_22789, field_22790, camX, camY, tileSize);
        for (int y = bounds.minY(); y < bounds.maxY(); y++) {
            for (int x = bounds.minX(); x < bounds.maxX(); x++) {
                int px = x * tileSize;
                int py = y * tileSize;
                String t = grid[y][x];
                
                // --- RENDU DU SOL ---
                // Check for custom visual grid assigned by backend
                boolean hasAssignedVisual = visualGrid != null;
                // Ground layer: server art when present, otherwise a tinted grass tile in budgeted
                // zones or a dark checkerboard in unlimited ones.
                if (hasAssignedVisual) {
                    String v = visualGrid[y][x];
                    drawAssignedVisual(ctx, v, px, py, tileSize);
                } else if (stepsLimited) {
                    ctx.method_25293(ENV_SHEET, px, py, tileSize, tileSize, 174f, 62f, 165, 165, 1024, 1024);
                    // Keeps the zone colour's RGB and applies a fixed low alpha as a light tint
                    // over the grass.
                    ctx.method_25294(px, py, px + tileSize, py + tileSize, 0x22000000 | (currentZoneConfig.primaryColor & 0xFFFFFF));
                } else {
                    int color = (x + y) % 2 == 0 ? 0xFF20293A : 0xFF253045;
                    ctx.method_25294(px, py, px + tileSize, py + tileSize, color);
                    ctx.method_25294(px, py, px + tileSize, py + 1, 0xFF364155);
                    ctx.method_25294(px, py, px + 1, py + tileSize, 0xFF364155);
                    if (x == 11) {
                        ctx.method_25294(px + 16, py, px + 32, py + tileSize, currentZoneConfig.primaryColor & 0xFFFFFF | 0x99000000);
                    }
                }

                // --- DESSIN DES CASES SPÉCIALES PAR-DESSUS ---
                switch (t) {
                    // Interactive tiles draw a coloured badge with an icon or short label, plus an
                    // [E] hint when the player is orthogonally adjacent (Manhattan distance 1).
                    case "EXIT", "TRAINER", "DIALOGUE", "TRIAL", "MARKET" -> {
                        int badgeBg = switch (t) { case "EXIT" -> 0xFF5958AD; case "TRAINER" -> 0xFF9C4358; case "TRIAL" -> 0xFF99752E; case "MARKET" -> 0xFF2E7D69; default -> 0xFF356084; };
                        String symbol = switch (t) { case "EXIT" -> "TP"; case "TRAINER" -> "VS"; case "TRIAL" -> "?"; case "MARKET" -> "P$"; default -> "…"; };
                        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, px + 5, py + 4, tileSize - 10, tileSize - 8, 5, badgeBg, 0xFFE2D7AF, 1);
                        if (t.equals("MARKET")) ctx.method_25293(TOWN_SHEET, px + 2, py + 2, 44, 40, 384f, 256f, 96, 80, 832, 400);
                        else if (t.equals("TRAINER") || t.equals("DIALOGUE")) ctx.method_25293(SPRITESHEET, px + 4, py + 2, 40, 42, t.equals("TRAINER") ? 256f : 0f, 256f, 256, 256, 1024, 1024);
                        else ctx.method_25300(field_22793, symbol, px + tileSize / 2, py + tileSize / 2 - 4, 0xFFFFFFFF);
                        boolean isAdj = Math.abs(x - playerX) + Math.abs(y - playerY) == 1;
                        if (isAdj) ctx.method_25300(field_22793, "[E]", px + tileSize / 2, py - 8, 0xFFFFDF8B);
                    }
                    case "SPECIAL" -> {
                        // Fallback art only; with a server art layer the tile already shows its
                        // own image.
                        if (!hasAssignedVisual) {
                            if (stepsLimited) ctx.method_25293(ENV_SHEET, px, py, tileSize, tileSize, 4f, 62f, 165, 165, 1024, 1024);
                            else {
                                ctx.method_25294(px, py, px + tileSize, py + tileSize, 0xFF111722);
                                ctx.method_25294(px, py + tileSize - 5, px + tileSize, py + tileSize, 0xFF3C4860);
                            }
                        }
                    }
                    case "BUSH" -> ctx.method_25293(ENV_SHEET, px, py, tileSize, tileSize, 514f, 62f, 165, 165, 1024, 1024);
                    case "SHAKING_BUSH" -> {
                        // Horizontal wobble of up to 3 pixels, phase-shifted by x + y so
                        // neighbouring bushes do not move in step.
                        int shift = (int)(Math.sin(animTicks * 0.75 + (x + y)) * 3.0);
                        ctx.method_25293(ENV_SHEET, px + shift, py, tileSize, tileSize, 514f, 62f, 165, 165, 1024, 1024);
                    }
                    case "CHEST" -> ctx.method_25293(SPRITESHEET, px + 4, py + 4, tileSize - 8, tileSize - 8, 0f, 768f, 256, 256, 1024, 1024);
                    case "POKEBALL" -> {
                        ctx.method_25293(net.minecraft.class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_standard.png"), px + 8, py + 8, tileSize - 16, tileSize - 16, 0, 0, 16, 16, 16, 16);
                        boolean isAdj = Math.abs(x - playerX) + Math.abs(y - playerY) == 1;
                        if (isAdj) ctx.method_25300(field_22793, "[E / Espace]", px + tileSize / 2, py - 8, 0xFFFFDF8B);
                    }
                    case "ROCK_T0", "ROCK_T1", "ROCK_T2", "ROCK_T3", "ROCK_T4" -> {
                        drawRock(ctx, px, py, tileSize, t.charAt(t.length() - 1) - '0');
                        if (Math.abs(x - playerX) + Math.abs(y - playerY) == 1) ctx.method_25300(field_22793, "[E]", px + tileSize / 2, py - 8, 0xFFFFDF8B);
                    }
                }
            }
        }
        publicPresence.draw(ctx, field_22793, tileSize);

        // --- DESSIN DU JOUEUR ---
        float playerPixelX = currentX * tileSize;
        float playerPixelY = currentY * tileSize;
        int frame = 0;
        // Sprite sheet rows: 0 front, 1 back, 2 left, 3 right, each 256 pixels tall.
        int dirIdx = switch (playerDir) { case "LEFT" -> 2; case "RIGHT" -> 3; case "BACK", "UP" -> 1; default -> 0; };
        int textureV = dirIdx * 256;

        // Walk frames advance every 6 ticks over 4 columns, only while animating; standing uses
        // frame 0.
        if (isMoving) frame = (int)(animTicks / 6) % 4;
        int textureUMoving = frame * 256;

        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(playerPixelX, playerPixelY, 0f);
        // A waiting group shows the sprite turned 90 degrees; otherwise the pose comes from the
        // return transition, normally 0.
        float pose = "WAITING_GROUP".equals(travelState) ? 90f : returnPose;
        if (pose != 0f) {
            // Rotates around the tile centre by moving there, rotating and moving back.
            ctx.method_51448().method_46416(tileSize / 2.0f, tileSize / 2.0f, 0f);
            ctx.method_51448().method_22907(class_7833.field_40718.rotationDegrees(pose));
            ctx.method_51448().method_46416(-tileSize / 2.0f, -tileSize / 2.0f, 0f);
        }
        ctx.method_25293(TRAINER_SPRITESHEET, 0, 0, tileSize, tileSize, textureUMoving, textureV, 256, 256, 1024, 1024);
        // Two pops: the first undoes the player push, the second the world translation pushed
        // before the tile loop.
        ctx.method_51448().method_22909();
        ctx.method_51448().method_22909();

        // --- HUD SAFARI ---
        int hudWidth = Math.min(320, field_22789 - 24);
        int hudX = centerX - hudWidth / 2;
        int hudY = field_22790 - 20;
        net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRect(ctx, hudX, hudY, hudWidth, 16, 4, 0xFF1C1B24);
        String steps = stepsLimited
            ? (net.velneza.util.LanguageUtil.isEnglish() ? "Steps: " : "Pas : ") + stepsLeft + " / " + maxSteps
            : (net.velneza.util.LanguageUtil.isEnglish() ? "Unlimited steps" : "Pas illimités");
        String helpText = steps + " | E/" + (net.velneza.util.LanguageUtil.isEnglish() ? "Space: interact · J: journal" : "Espace : interagir · J : journal") + (hasTeleportChip ? (net.velneza.util.LanguageUtil.isEnglish() ? " · T: lab" : " · T : labo") : "");
        int textWidth = field_22793.method_1727(helpText);
        ctx.method_51433(field_22793, helpText, centerX - textWidth / 2, hudY + 4, 0xFFFFCA28, false);
        int barY = field_22790 - 28;
        // Turns red once stepsLeft is at most a quarter of the budget: with 40 steps, 10 left is
        // red and 11 is green.
        if (stepsLimited) net.velneza.pokeadventure.PokeAdventureUi.drawProgressBar(
            ctx, field_22793, hudX, barY, hudWidth, 6, stepsLeft, maxSteps, stepsLeft > maxSteps / 4 ? 0xFF4CAF50 : 0xFFE53935);

        if (!teamPokemons.isEmpty()) {
            int ps = 8; int py = 8;
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, ps, py, 150, 14 + teamPokemons.size() * 11, 5, 0xC0141B2E, 0xFF2C2C42, 1);
            ctx.method_51433(field_22793, "§b👥 ÉQUIPE", ps + 6, py + 4, 0xFF80CEFA, false);
            for (int i = 0; i < teamPokemons.size(); i++) {
                JsonObject p = teamPokemons.get(i);
                ctx.method_51433(field_22793, "§f" + p.get("species").getAsString() + " §7Niv." + p.get("level").getAsInt(), ps + 6, py + 14 + i * 11, 0xFFECECF4, false);
            }
        }
        if (hudMessage != null && animTicks < hudMessageUntil) {
            int mw = field_22793.method_1727(hudMessage) + 20;
            net.velneza.client.phone.rendering.ModernRenderer.drawRoundedRectWithBorder(ctx, centerX - mw / 2, hudY + 30, mw, 18, 5, 0xE0102010, 0xFF2E7D32, 1);
            ctx.method_25300(field_22793, hudMessage, centerX, hudY + 35, 0xFFB9F6CA);
        }
        ctx.method_51433(field_22793, net.velneza.util.LanguageUtil.isEnglish() ? "[P] Party · [Esc] Menu" : "[P] Équipe · [Échap] Menu", field_22789 - 165, 8, 0xFFBBBBBB, false);
        if (stepsLimited && zoneLevels.has("mean")) {
            String levelHud = (net.velneza.util.LanguageUtil.isEnglish() ? "Zone mean level " : "Niveau moyen de zone ") + zoneLevels.get("mean") + " (" + zoneLevels.get("min") + "–" + zoneLevels.get("max") + ")";
            ctx.method_25300(field_22793, levelHud, field_22789 / 2, 26, 0xFFCFD9DF);
        }

        super.method_25394(ctx, mouseX, mouseY, partialTicks);

        // When the chat screen is on top, it draws only its chat here; otherwise the chat overlay
        // helper draws it.
        if (field_22787 != null && field_22787.field_1755 instanceof PokeAdventureChatScreen chat) {
            chat.renderChatOnly(ctx, mouseX, mouseY, partialTicks);
        } else {
            net.velneza.pokeadventure.PokeAdventureChatHelper.renderChatOverlay(ctx, field_22787, mouseX, mouseY);
        }
        // The sync notice depends on how long the move request has been in flight, as judged by
        // PokeAdventureStepPolicy.showSynchronization.
        if (net.velneza.pokeadventure.PokeAdventureStepPolicy.showSynchronization(travelRequestStarted,
                net.velneza.util.VelneZaTime.monotonicMillis(), travelBusy && movePending)) {
            ctx.method_25300(field_22793, net.velneza.util.LanguageUtil.isEnglish()
                ? "Synchronizing…" : "Synchronisation…", field_22789 / 2, 10, 0xFFDACBAA);
        }
        if (PokeAdventureGroupClient.waitingHost() || "WAITING_GROUP".equals(travelState)) {
            ctx.method_25300(field_22793, PokeAdventureGroupClient.waitingHost()
                ? PokeAdventureMenuChrome.tr("En attente de l’hôte…", "Waiting for the host…")
                : PokeAdventureMenuChrome.tr("Repos — en attente des autres joueurs", "Resting — waiting for the other players"),
                field_22789 / 2, 25, 0xFFEDD58B);
        }
        // Black fade whose alpha scales with the ticks left: 20 gives 255, 10 gives 127 (255 * 10
        // / 20.0 truncated).
        if (arrivalFadeTicks > 0) ctx.method_25294(0, 0, field_22789, field_22790, ((int) (255 * arrivalFadeTicks / 20.0f) << 24));
        ctx.method_51452();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // During arrival fade, a due blackout return or encounter setup, every key is consumed and
        // ignored.
        if (arrivalFadeTicks > 0 || !blackoutBattleId.isEmpty() || encounterBusy) return true;
        // GLFW key codes: P opens the party, J the journal and T the teleport chip dialog, each
        // only when standing still.
        if (keyCode == 80 && !isMoving && !encounterBusy) {
            if (field_22787 != null) field_22787.method_1507(new PokeAdventureTeamScreen(this));
            return true;
        }
        if (keyCode == 74 && !isMoving && !encounterBusy) {
            if (field_22787 != null) field_22787.method_1507(new PokeAdventureJournalScreen(this, "journal", null));
            return true;
        }
        if (keyCode == 84 && hasTeleportChip && !isMoving && !travelBusy && !encounterBusy
                && breakingRock == null) {
            confirmTeleportHome(); return true;
        }
        // Interaction key: acts on the first interaction point orthogonally adjacent to the
        // player; rocks start mining, any other kind sends an interact request.
        if (net.velneza.pokeadventure.PokeAdventureRockPolicy.isExpeditionInteractionKey(keyCode)
                && !travelBusy && !isMoving && !encounterBusy && breakingRock == null) {
            for (JsonElement element : interactions) {
                JsonObject point = element.getAsJsonObject();
                if (Math.abs(point.get("x").getAsInt() - playerX) + Math.abs(point.get("y").getAsInt() - playerY) == 1) {
                    if (point.has("kind") && "ROCK".equals(point.get("kind").getAsString())) {
                        // Mining uses a copy of the point and a fresh request id; the first
                        // request is sent at once, and rockBreakTicks = 1 keeps the tick countdown
                        // running for later re-sends.
                        breakingRock = point.deepCopy(); rockBreakRequestId = UUID.randomUUID().toString();
                        rockBreakOperationStartedAtMs = System.currentTimeMillis(); rockBreakTicks = 1; breakRock();
                        if (field_22787 != null && field_22787.field_1724 != null) field_22787.field_1724.method_5783(net.minecraft.class_3417.field_14658, net.velneza.pokeadventure.PokeAdventureAudio.effects(0.8f), 0.85f);
                    } else interact(point.get("id").getAsString(), null);
                    break;
                }
            }
            return true;
        }
        // F5 resynchronises: it starts a session if none is known, otherwise refetches it.
        if (keyCode == 294) { if (travelId.isEmpty()) startBackendSession(); else refreshTravel(); return true; }
        if (isDirectionKey(keyCode)) {
            // Moves the key to the front so the latest pressed direction wins; during an animation
            // it is also buffered for the next step.
            heldDirKeys.remove(keyCode);
            heldDirKeys.addFirst(keyCode);
            if (isMoving) bufferedDirKey = keyCode;
            else tryStep(keyCode);
            return true;
        }
        // Escape and X both open the side menu instead of closing the screen.
        if (keyCode == 256) {
            if (field_22787 != null) field_22787.method_1507(new net.velneza.pokeadventure.PokeAdventureSideMenu4GScreen(this));
            return true;
        }
        if (keyCode == 88) {
            if (field_22787 != null) field_22787.method_1507(new net.velneza.pokeadventure.PokeAdventureSideMenu4GScreen(this));
            return true;
        }
        // Other keys are swallowed while moving or mining so chat and inherited handlers do not
        // run mid-action.
        if (isMoving || breakingRock != null) return true;
        if (net.velneza.pokeadventure.PokeAdventureChatHelper.handleChatKeyPress(this, field_22787, keyCode, scanCode)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        // Releasing a direction removes it from the held list and cancels it if it was the
        // buffered key.
        if (isDirectionKey(keyCode)) {
            heldDirKeys.remove(keyCode);
            if (bufferedDirKey == keyCode) bufferedDirKey = -1;
            return true;
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    private boolean isDirectionKey(int keyCode) {
        // Both WASD and ZQSD layouts plus the arrow keys map to the four directions.
        return keyCode == 87 || keyCode == 90 || keyCode == 265
            || keyCode == 83 || keyCode == 264
            || keyCode == 65 || keyCode == 81 || keyCode == 263
            || keyCode == 68 || keyCode == 262;
    }

    /**
     * Starts one step and returns whether it began; the sprite animates at once while the server
     * is asked to confirm.
     */
    private boolean tryStep(int keyCode) {
        if (PokeAdventureGroupClient.hostMissing()) return false;
        // No step during fade, blackout or an unfinished action, when
        // PokeAdventureStepPolicy.canAdvance refuses, while a pending event exists, or unless the
        // session is ACTIVE.
        if (arrivalFadeTicks > 0 || !blackoutBattleId.isEmpty() || !PokeAdventureStepPolicy.canAdvance(
                isMoving, travelBusy || movePending || encounterBusy,
                pending != null && pending.has("kind")) || !"ACTIVE".equals(travelState)) return false;
        if (stepsLimited && stepsLeft <= 0) return false;
        int newX = playerX, newY = playerY;
        // W or Z or Up goes to y - 1 and faces back; S or Down goes to y + 1 and faces front; A or
        // Q or Left and D or Right change x.
        if (keyCode == 87 || keyCode == 90 || keyCode == 265) { newY--; playerDir = "BACK"; }
        else if (keyCode == 83 || keyCode == 264) { newY++; playerDir = "FRONT"; }
        else if (keyCode == 65 || keyCode == 81 || keyCode == 263) { newX--; playerDir = "LEFT"; }
        else if (keyCode == 68 || keyCode == 262) { newX++; playerDir = "RIGHT"; }
        else return false;
        // Clamped to the map, so a step past the edge becomes no move and returns false.
        newX = Math.max(0, Math.min(gridWidth - 1, newX));
        newY = Math.max(0, Math.min(gridHeight - 1, newY));
        if (newX == playerX && newY == playerY) return false;
        String t = grid[newY][newX];
        // Interactive tiles and solid rocks block walking; with a held key this runs every tick,
        // so the bump sound plays only on ticks divisible by 8.
        if (Set.of("SPECIAL", "TRAINER", "TRIAL", "MARKET", "EXIT", "DIALOGUE", "POKEBALL").contains(t)
            || net.velneza.pokeadventure.PokeAdventureRockPolicy.isSolid(t, false)) {
            if (animTicks % 8 == 0 && field_22787 != null && field_22787.field_1724 != null) {
                field_22787.field_1724.method_5783(net.velneza.sound.ModSounds.WALL_BUMP, net.velneza.pokeadventure.PokeAdventureAudio.effects(0.4f), 1.0f);
            }
            return false;
        }
        JsonObject body = new JsonObject();
        body.addProperty("request_id", UUID.randomUUID().toString());
        // expected_revision lets the server reject a step based on an out-of-date session.
        body.addProperty("session_id", travelId); body.addProperty("expected_revision", travelRevision);
        body.addProperty("dx", newX - playerX); body.addProperty("dy", newY - playerY);
        // Asks for a delta reply; the callback still handles a full session if the server sends
        // one.
        body.addProperty("response_mode", "delta_v1");
        float sourceX = visualX, sourceY = visualY;
        // Animation starts from where the sprite is drawn now, so chained steps continue smoothly.
        startX = sourceX; startY = sourceY; targetX = newX; targetY = newY;
        stepTicks = 0; isMoving = true; movePending = true; moveAcknowledged = false; pendingTileCheck = false;
        travelRequest("/travel/move", body, result -> {
            if (result.has("delta")) applyDelta(result.getAsJsonObject("delta"));
            else applyTravel(result.getAsJsonObject("session"));
            // Marks the server's acceptance; the tick then settles movePending once canResolve
            // allows it.
            moveAcknowledged = true;
            JsonObject effect = result.getAsJsonObject("effect");
            if (effect != null && effect.has("amount")) showHudMessage("\u00a7a+" + effect.get("amount").getAsInt() + " P$");
        });
        if (field_22787 != null && field_22787.field_1724 != null) {
            field_22787.field_1724.method_5783(net.minecraft.class_3417.field_14573, net.velneza.pokeadventure.PokeAdventureAudio.effects(0.5f), 1.0f);
        }
        return true;
    }

    /**
     * Starts a battle only for a pending ENCOUNTER with a non-blank token not yet fought in this
     * session, while this screen is on top and no encounter is being created.
     */
    private void checkTileTrigger() {
        if (field_22787 == null || field_22787.field_1755 != this) return;
        if (pending != null && pending.has("kind")
                && "ENCOUNTER".equals(pending.get("kind").getAsString()) && !encounterBusy) {
            String token = pending.has("token") ? pending.get("token").getAsString() : "";
            if (!token.isBlank() && !settledEncounterTokens.contains(travelId + ":" + token)) {
                triggerWildBattle();
            }
        }
    }

    /**
     * Common body for session calls: a fresh request id, the session id and the revision the
     * client last saw.
     */
    private JsonObject travelBody() {
        JsonObject body = new JsonObject();
        body.addProperty("request_id", UUID.randomUUID().toString());
        body.addProperty("session_id", travelId); body.addProperty("expected_revision", travelRevision);
        return body;
    }

    /**
     * Sends an interaction, optionally with a dialogue choice, then applies the returned session
     * and reacts to effect.kind.
     */
    private void interact(String id, String choice) {
        JsonObject body = travelBody(); body.addProperty("interaction_id", id);
        if (choice != null) body.addProperty("choice", choice);
        travelRequest("/travel/interact", body, result -> {
            applyTravel(result.getAsJsonObject("session"));
            JsonObject effect = result.getAsJsonObject("effect");
            switch (effect.get("kind").getAsString()) {
                case "MARKET" -> field_22787.method_1507(new PokeAdventureJournalScreen(this, "market", null));
                case "ENCOUNTER" -> checkTileTrigger();
                // Exit asks for confirmation; either answer reopens this screen, and yes queues
                // the leave for the next tick because travelBusy may still be set.
                case "EXIT" -> field_22787.method_1507(new net.minecraft.class_410(yes -> { field_22787.method_1507(this); if (yes) queuedLeave = true; },
                    net.minecraft.class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "Return to the laboratory?" : "Retourner au laboratoire ?"),
                    net.minecraft.class_2561.method_43470(effect.has("confirmation_required") && effect.get("confirmation_required").getAsBoolean() ? (net.velneza.util.LanguageUtil.isEnglish() ? "This ends your current League attempt." : "Votre tentative de Ligue sera abandonnée.") : "")));
                case "DIALOGUE", "TRIAL" -> {
                    // A completed dialogue or trial drops its choices so the conversation only
                    // shows its text.
                    if (effect.has("completed") && effect.get("completed").getAsBoolean()) effect.remove("choices");
                    field_22787.method_1507(new PokeAdventureConversationScreen(this, effect, selected -> {
                        // The chosen option is queued with this interaction id and sent as a new
                        // interaction from the tick.
                        queuedInteraction = id; queuedChoice = selected;
                    }));
                }
                case "POKEBALL_COLLECTED" -> showHudMessage("\u00a7a" + (net.velneza.util.LanguageUtil.isEnglish() ? "Map item collected" : "Objet de carte récupéré") + " : +" + effect.get("amount").getAsInt());
                case "POKEBALL_ALREADY_COLLECTED" -> showHudMessage("\u00a77" + (net.velneza.util.LanguageUtil.isEnglish() ? "Already collected" : "Déjà récupéré"));
                case "ROCK_BROKEN" -> {
                    if (field_22787 != null && field_22787.field_1724 != null) field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15026, net.velneza.pokeadventure.PokeAdventureAudio.effects(1f), 1f);
                    String reward = effect.has("reward") && !effect.get("reward").isJsonNull()
                        ? effect.get("reward").getAsString() : "";
                    showHudMessage(effect.get("amount").getAsInt() > 0
                        ? "\u00a7a+" + effect.get("amount").getAsInt() + " " + reward
                        : "\u00a77" + (net.velneza.util.LanguageUtil.isEnglish() ? "Rock broken" : "Roche brisée"));
                }
                case "ROCK_ALREADY_BROKEN" -> showHudMessage("\u00a77" + (net.velneza.util.LanguageUtil.isEnglish() ? "Rock already broken" : "Roche déjà brisée"));
                default -> {}
            }
        });
    }

    /**
     * Sends one mining request for breakingRock, reusing rockBreakRequestId on every re-send of
     * the same rock; skipped while a request is in flight or before a session exists.
     */
    private void breakRock() {
        if (breakingRock == null || rockBreakRequestInFlight || travelId.isEmpty()) return;
        rockBreakRequestInFlight = true;
        JsonObject body = new JsonObject();
        body.addProperty("scope", "TRAVEL");
        body.addProperty("session_id", travelId);
        body.addProperty("expected_revision", travelRevision);
        body.addProperty("interaction_id", net.velneza.pokeadventure.PokeAdventureUi.getString(breakingRock, "id"));
        body.addProperty("rock_type", net.velneza.pokeadventure.PokeAdventureUi.getString(breakingRock, "rock_type"));
        body.addProperty("request_id", rockBreakRequestId);
        PokeAdventureHttp.json("/mining/rock", body).thenAccept(response -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                rockBreakRequestInFlight = false;
                if (net.velneza.pokeadventure.PokeAdventureUi.getBool(response, "pending", false)) {
                    // A pending reply reschedules the next request for the remaining time in 50 ms
                    // ticks: duration 1000 ms with 300 ms elapsed gives ceil(700 / 50) = 14 ticks;
                    // at least 50 ms and 1 tick always remain.
                    long target = Math.max(50L, net.velneza.pokeadventure.PokeAdventureUi.getInt(response, "duration_ms", 1000));
                    long elapsed = Math.max(0L, System.currentTimeMillis() - rockBreakOperationStartedAtMs);
                    rockBreakTicks = Math.max(1, (int) Math.ceil(Math.max(50L, target - elapsed) / 50.0D));
                    return;
                }
                if (response.has("session")) applyTravel(response.getAsJsonObject("session"));
                // The effect may be nested under "effect" or be the reply itself.
                JsonObject effect = response.has("effect") ? response.getAsJsonObject("effect") : response;
                if (field_22787.field_1724 != null) field_22787.field_1724.method_5783(net.minecraft.class_3417.field_15026, net.velneza.pokeadventure.PokeAdventureAudio.effects(1f), 1f);
                String reward = effect.has("reward") && !effect.get("reward").isJsonNull()
                    ? effect.get("reward").getAsString() : "";
                showHudMessage(net.velneza.pokeadventure.PokeAdventureUi.getInt(effect, "amount", 0) > 0
                    ? "\u00a7a+" + effect.get("amount").getAsInt() + " " + reward
                    : "\u00a77" + (net.velneza.util.LanguageUtil.isEnglish() ? "Rock broken" : "Roche brisée"));
                // Mining state is cleared only after a final reply, which ends the countdown.
                breakingRock = null;
                rockBreakRequestId = "";
                rockBreakOperationStartedAtMs = 0L;
                rockBreakTicks = 0;
            });
        }).exceptionally(error -> {
            if (field_22787 != null) field_22787.execute(() -> {
                rockBreakRequestInFlight = false;
                String message = miningErrorMessage(error);
                // Client errors end mining and refetch the session; other failures retry the same
                // request after 20 ticks.
                if (isTerminalMiningError(error, message)) {
                    cancelRockMining(message);
                    refreshTravel();
                } else {
                    rockBreakTicks = 20;
                    showHudMessage("\u00a7e" + (net.velneza.util.LanguageUtil.isEnglish()
                        ? "Synchronizing mining…" : "Resynchronisation du minage…"));
                }
            });
            return null;
        });
    }

    /**
     * Unwraps one layer of completion wrapping; a null message becomes "mining_failed".
     */
    private static String miningErrorMessage(Throwable error) {
        Throwable cause = error.getCause() == null ? error : error.getCause();
        return cause.getMessage() == null ? "mining_failed" : cause.getMessage();
    }

    /**
     * Terminal means a 4xx HttpFailure, or a message naming a cancelled operation, reach, pickaxe
     * tier, changed target, changed revision or missing session.
     */
    private static boolean isTerminalMiningError(Throwable error, String message) {
        Throwable cause = error.getCause() == null ? error : error.getCause();
        if (cause instanceof PokeAdventureHttp.HttpFailure failure) {
            return failure.statusCode() >= 400 && failure.statusCode() < 500;
        }
        return message.contains("mining_operation_cancelled")
            || message.contains("mining_out_of_reach")
            || message.contains("rock_pickaxe_tier_required")
            || message.contains("mining_target_changed")
            || message.contains("travel_revision_changed")
            || message.contains("travel_session_not_found");
    }

    /**
     * Resets all mining state and shows the reason in red.
     */
    private void cancelRockMining(String message) {
        breakingRock = null;
        rockBreakRequestId = "";
        rockBreakOperationStartedAtMs = 0L;
        rockBreakTicks = 0;
        rockBreakRequestInFlight = false;
        showHudMessage("\u00a7c" + message);
    }

    /**
     * Confirmation dialog; either answer reopens this screen, and yes submits the teleport.
     */
    private void confirmTeleportHome() {
        if (field_22787 == null) return;
        field_22787.method_1507(new net.minecraft.class_410(yes -> {
            field_22787.method_1507(this);
            if (yes) submitTeleportHome();
        }, net.minecraft.class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "Use the teleport chip?" : "Utiliser la puce de téléportation ?"),
        net.minecraft.class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish()
            ? "The expedition ends without refunding its entry cost."
            : "L’expédition se termine sans remboursement du coût d’entrée.")));
    }

    /**
     * In a group this only requests a teleport, which the host may have to approve; solo it ends
     * the trip directly with the session revision.
     */
    private void submitTeleportHome() {
        JsonObject body = new JsonObject();
        body.addProperty("request_id", UUID.randomUUID().toString());
        if (PokeAdventureGroupClient.joined()) {
            JsonObject trip = PokeAdventureGroupClient.trip();
            body.addProperty("trip_id", PokeAdventureGroupClient.text(trip, "id"));
            PokeAdventureHttp.json("/groups/travel/teleport-home/request", body).thenAccept(result -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    if (net.velneza.pokeadventure.PokeAdventureUi.getBool(result, "pending_host_confirmation", false)) {
                        showHudMessage("\u00a7e" + (net.velneza.util.LanguageUtil.isEnglish()
                            ? "Waiting for the host…" : "En attente de l’hôte…"));
                    } else {
                        // No host confirmation pending means the group request took effect at
                        // once, so the return begins.
                        travelState = "CLOSED";
                        beginReturn();
                    }
                    PokeAdventureGroupClient.refreshSoon();
                });
            }).exceptionally(error -> {
                if (field_22787 != null) field_22787.execute(() -> showHudMessage("\u00a7c" + (error.getCause() == null ? error.getMessage() : error.getCause().getMessage())));
                return null;
            });
            return;
        }
        body.addProperty("session_id", travelId);
        body.addProperty("expected_revision", travelRevision);
        PokeAdventureHttp.json("/travel/teleport-home", body).thenAccept(result -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                if (result.has("session")) applyTravel(result.getAsJsonObject("session"));
                travelState = "CLOSED";
                beginReturn();
            });
        }).exceptionally(error -> {
            // On failure the result is unknown, so the session is refetched rather than assumed
            // closed.
            if (field_22787 != null) field_22787.execute(() -> {
                showHudMessage("\u00a7e" + (net.velneza.util.LanguageUtil.isEnglish()
                    ? "Checking return state…"
                    : "Vérification du retour…"));
                refreshTravel();
            });
            return null;
        });
    }

    /**
     * Host side of group teleports, run every tick: shows one approval dialog per new request id.
     */
    private void checkTeleportApproval() {
        if (field_22787 == null || field_22787.field_1755 != this || !PokeAdventureGroupClient.joined()) return;
        JsonObject trip = PokeAdventureGroupClient.trip();
        if (trip == null || !trip.has("teleport_request") || trip.get("teleport_request").isJsonNull()) return;
        JsonObject request = trip.getAsJsonObject("teleport_request");
        String requestId = net.velneza.pokeadventure.PokeAdventureUi.getString(request, "request_id");
        if (requestId.isEmpty() || requestId.equals(handledTeleportRequest)) return;
        // Only the host sees it; UUIDs are compared without dashes and ignoring case.
        if (!playerUuid.replace("-", "").equalsIgnoreCase(net.velneza.pokeadventure.PokeAdventureUi.getString(trip, "host_uuid").replace("-", ""))) return;
        // Recorded before the dialog opens so later ticks do not open it again for the same
        // request.
        handledTeleportRequest = requestId;
        field_22787.method_1507(new net.minecraft.class_410(yes -> {
            field_22787.method_1507(this);
            JsonObject body = new JsonObject();
            body.addProperty("request_id", requestId);
            body.addProperty("trip_id", PokeAdventureGroupClient.text(trip, "id"));
            body.addProperty("approve", yes);
            PokeAdventureHttp.json("/groups/travel/teleport-home/confirm", body).thenAccept(result -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    if (yes) {
                        travelState = "CLOSED";
                        beginReturn();
                    }
                    PokeAdventureGroupClient.refreshSoon();
                });
            }).exceptionally(error -> {
                if (field_22787 != null) field_22787.execute(() -> showHudMessage("\u00a7c" + error.getMessage()));
                return null;
            });
        }, net.minecraft.class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "Group return request" : "Demande de retour du groupe"),
           net.minecraft.class_2561.method_43470(net.velneza.util.LanguageUtil.isEnglish() ? "Return everyone to the laboratory?" : "Renvoyer tout le groupe au laboratoire ?")));
    }

    /**
     * Creates then starts a battle through AuthoritativeBattleClient, attaching the created
     * encounter to the start reply before opening the battle screen.
     */
    private void triggerWildBattle() {
        if (field_22787 == null || field_22787.field_1755 != this || encounterBusy) return;
        encounterBusy = true;
        // Remembers which pending token this battle answers so the finish callback can mark it
        // settled.
        openingEncounterToken = pending.has("token") ? travelId + ":" + pending.get("token").getAsString() : "";
        showHudMessage("§bAnalyse de la rencontre par VelneZa…");
        AuthoritativeBattleClient.get().createEncounter().thenCompose(created -> {
            JsonObject encounter = created.getAsJsonObject("encounter");
            String encounterId = encounter.get("encounter_id").getAsString();
            return AuthoritativeBattleClient.get().startEncounter(encounterId)
                .thenApply(started -> { started.add("encounter", encounter); return started; });
        }).thenAccept(started -> {
            if (field_22787 == null) return;
            field_22787.execute(() -> {
                JsonObject encounter = started.getAsJsonObject("encounter");
                encounterBusy = false;
                // If another screen took over during setup, the battle screen is not opened.
                if (field_22787.field_1755 != this) return;
                JsonObject pokemon = encounter.getAsJsonObject("pokemon");
                String species = pokemon.has("species") ? pokemon.get("species").getAsString() : "Pokémon";
                int level = pokemon.has("level") ? pokemon.get("level").getAsInt() : 1;
                String title = encounter.has("trainer_name") && !encounter.get("trainer_name").isJsonNull()
                    ? encounter.get("trainer_name").getAsString()
                    : "Pokémon sauvage — " + species + " Nv." + level;
                field_22787.method_1507(new net.velneza.arena.gui.AuthoritativeBattleScreen(this, null, title,
                    true, started));
            });
        }).exceptionally(error -> {
            if (field_22787 != null) field_22787.execute(() -> {
                encounterBusy = false;
                showHudMessage("§cRencontre indisponible (F5) : " + (error.getCause() != null ? error.getCause().getMessage() : error.getMessage()));
            });
            return null;
        });
    }

    /**
     * Reloads the team panel and warns on defeat.
     */
    public void onAuthoritativeBattleFinished(boolean won) {
        refreshActiveTeam();
        if (!won) showHudMessage(net.velneza.util.LanguageUtil.isEnglish() ? "§c💀 Your team was defeated. Deposit Pokémon in the PC to heal them." : "§c💀 Votre équipe a été vaincue. Déposez vos Pokémon dans le PC pour les soigner.");
    }

    /**
     * Marks the encounter settled and clears the pending event so checkTileTrigger cannot reopen
     * it; a blackout stores the battle id, which the tick turns into the return.
     */
    public void onAuthoritativeBattleFinished(boolean won, boolean blackout, String battleId) {
        if (!openingEncounterToken.isBlank()) settledEncounterTokens.add(openingEncounterToken);
        pending = new JsonObject(); pendingTileCheck = false;
        heldDirKeys.clear(); bufferedDirKey = -1;
        if (blackout) blackoutBattleId = battleId;
        onAuthoritativeBattleFinished(won);
    }

    /**
     * Parses the post-battle session on a background pool; encounterBusy stays true meanwhile so
     * input and new battles wait for the new map.
     */
    public void applySettledTravel(JsonObject settledSession) {
        if (settledSession == null) return;
        encounterBusy = true;
        java.util.concurrent.CompletableFuture.supplyAsync(() -> prepareGrid(settledSession))
                .thenAccept(map -> {
                    if (field_22787 != null) field_22787.execute(() -> {
                        // Stores the grid with its source object so applyTravel picks it up
                        // without reparsing.
                        preparedGridSource = settledSession; preparedGrid = map;
                        applyTravel(settledSession); encounterBusy = false;
                    });
                })
                .exceptionally(error -> {
                    if (field_22787 != null) field_22787.execute(() -> { encounterBusy = false; showHudMessage("§cSynchronisation requise (F5)"); });
                    return null;
                });
    }

    /**
     * Loads the player's status: keeps pokemons with a slot index of 0 or more, sorted by slot,
     * and reads the magnet and teleport chip flags, where a value of 1 or more means equipped.
     */
    private void refreshActiveTeam() {
        String backendUrl = net.velneza.config.VelneZaConfig.getResolvedBackendUrl();
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder()
            .uri(URI.create(backendUrl + "/api/poke-adventure/status?uuid=" + playerUuid)).GET().build(),
            HttpResponse.BodyHandlers.ofString())
            .thenApply(res -> JsonParser.parseString(res.body()).getAsJsonObject())
            .thenAccept(obj -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    try {
                        if (obj.get("success").getAsBoolean()) {
                            teamPokemons.clear();
                            for (JsonElement el : obj.getAsJsonArray("pokemons")) {
                                JsonObject p = el.getAsJsonObject();
                                if (p.get("slot_index").getAsInt() >= 0) teamPokemons.add(p);
                            }
                            teamPokemons.sort(Comparator.comparingInt(p -> p.get("slot_index").getAsInt()));
                            JsonObject pl = obj.getAsJsonObject("player");
                            hasMagnet = pl != null && pl.has("equip_magnet") && !pl.get("equip_magnet").isJsonNull() && pl.get("equip_magnet").getAsInt() >= 1;
                            hasTeleportChip = pl != null && pl.has("equip_teleport_chip") && !pl.get("equip_teleport_chip").isJsonNull() && pl.get("equip_teleport_chip").getAsInt() >= 1;
                        }
                    } catch (Exception ignored) {}
                });
            });
    }

    @Override
    public void method_25420(net.minecraft.class_332 ctx, int mouseX, int mouseY, float delta) {}

    @Override
    public void method_25432() { super.method_25432(); }

    /**
     * Interaction points of the current map with their coordinates, kind and id, replaced on each
     * applyTravel; the interaction key searches them for an adjacent point.
     */
    private JsonArray interactions = new JsonArray();
    /**
     * Campaign data from the last full session, or null when absent.
     */
    private JsonObject campaignRun;
}
