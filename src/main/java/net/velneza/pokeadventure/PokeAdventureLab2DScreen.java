/*
 * Runs the client-side 2D laboratory of Poke-Adventure. A tile grid comes from the backend, with a
 * built-in 8x8 layout until it arrives, and is drawn around a camera centred on the avatar. The
 * avatar walks one tile per four ticks from held keys and acts on the tile it faces. Replies from
 * the status, map, quest, mining, repair and intro endpoints are applied on the client thread
 * through execute, and a status gate drops superseded /status replies. The tick update drives
 * walking, camera, local construction countdowns, mining retries and the wake fade. Render and
 * input both go through the same overlays in priority order (wake veil, guided tutorial, intro
 * scene, repair confirmation, HUD) before movement.
 */
package net.velneza.pokeadventure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.config.VelneZaConfig;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7833;

/**
 * Client-only lab screen built on the refresh screen base; its tick, render and key handlers call
 * into the base class through super at the points shown below.
 */
@Environment(EnvType.CLIENT)
public class PokeAdventureLab2DScreen extends PokeAdventureRefreshScreen {
    /**
     * Tile sheets chosen by the one-character prefix of a tile code: "0" picks TILESET1, "1" picks
     * TILESET2, and any other prefix falls back to ENV_SHEET in renderSingleTile.
     */
    private static final class_2960 TILESET1 = class_2960.method_60655("velneza", "textures/poke_adventure_tileset1.png");
    private static final class_2960 TILESET2 = class_2960.method_60655("velneza", "textures/poke_adventure_tileset2.png");

    /**
     * Screen restored by the offline Quit button, and by Escape when no player data or grid is
     * available.
     */
    private final class_437 parentScreen;

    /**
     * Logical tile of the avatar. tryStep sets it as soon as a walk starts, so collision and
     * interaction already use the destination while the sprite is still sliding toward it.
     */
    private int playerX = 4;
    private int playerY = 6;
    /**
     * Spawn applied by the last map load. A reload teleports the avatar only when the spawn moved
     * or isFirstLoad is set, which prepareBlackoutWake does.
     */
    private int lastSpawnX = -1;
    private int lastSpawnY = -1;
    private boolean isFirstLoad = true;
    /**
     * Sprite position in tiles at the latest tick, with prev* copies taken at the start of each
     * tick. The tilemap recomputes the drawn player position from stepTicks and the render delta
     * instead.
     */
    private float visualX = 4.0f;
    private float visualY = 6.0f;
    private float prevVisualX = 4.0f;
    private float prevVisualY = 6.0f;
    /**
     * Walk endpoints: start is the visual position when the step began, target the new tile.
     * Progress between them is stepTicks / TOTAL_STEP_TICKS.
     */
    private float startX = 4.0f;
    private float startY = 6.0f;
    private int targetX = 4;
    private int targetY = 6;
    private boolean isMoving = false;
    /**
     * stepTicks counts ticks in the current one-tile walk. totalMoveTicks keeps counting across
     * chained walks to drive the walk-cycle frame. pivotTicks delays walking after a turn in
     * place.
     */
    private int stepTicks = 0;
    private int totalMoveTicks = 0;
    private int pivotTicks = 0;
    /**
     * Ticks per one-tile walk. From x=3 to x=4 the sprite shows 3.25, 3.5 and 3.75, then lands
     * exactly on 4.0 on the fourth tick.
     */
    private static final int TOTAL_STEP_TICKS = 4;

    // Camera: with prev* values for render-time interpolation. During guidance
    // and pinned intro scenes it lerps towards a target (CAM_LERP per tick);
    // in free movement it stays locked on the player.
    private float cameraX = 4.0f;
    private float cameraY = 6.0f;
    private float prevCameraX = 4.0f;
    private float prevCameraY = 6.0f;
    private float cameraTargetX = 4.0f;
    private float cameraTargetY = 6.0f;
    /**
     * Share of the remaining camera distance covered each tick. From 4.0 toward 7.0 the camera
     * moves to 4.3, then 4.57, and keeps closing in without overshooting.
     */
    private static final float CAM_LERP = 0.10f;
    /**
     * Tick counter driving blinking, bobbing and sound throttling. It is never reset, so phases
     * such as (animTicks / 10) % 2 continue across overlays.
     */
    private long animTicks = 0;

    /**
     * Facing is FRONT, BACK, LEFT or RIGHT. It selects the trainer sheet row and the tile that
     * interactions check; an intro-forced direction overrides it for drawing only.
     */
    private String playerDir = "FRONT";

    // Currently held direction keys (chronological — most recent first).
    // Allows ZQSD held + space simultaneously, opposite-direction switches without
    // pressing release first, and continuous acceptance of held keys.
    private final ArrayDeque<Integer> heldDirKeys = new ArrayDeque<>();
    // One-key buffer enabling smooth U-turns from back-to-back held-key presses.
    private int bufferedDirKey = -1;

    /**
     * Latest /status player row. While it is null, render shows the offline card and keys take the
     * offline path.
     */
    private JsonObject playerData = null;
    /**
     * Owned Pokémon. While this is empty or null there is no starter: the suitcase stays drawn and
     * solid, and every station after the suitcase check refuses interaction.
     */
    private JsonArray pokemons = null;
    private JsonObject registryStep = null; // étape courante des « Objectifs »
    private boolean huntBriefingShown;      // le briefing chasse/carte a déjà été vu
    /**
     * Construction entries from /status, each keyed by structure_key. Their remaining_seconds are
     * decremented locally once per 20 ticks between server refreshes.
     */
    private JsonArray activeConstructions = null;
    /**
     * constructionTickCounter counts ticks toward the next local one-second countdown.
     * periodicRefreshCounter counts those passes toward a forced /status refresh on every tenth
     * pass.
     */
    private int constructionTickCounter = 0;
    private int periodicRefreshCounter = 0;
    /**
     * Last co-op lab update sequence seen. A higher value from the group client triggers a fresh
     * /status while in co-op.
     */
    private long observedCoopLabUpdateSequence;

    /**
     * Both flags must be false before walking, interaction and the map render are allowed. Retry
     * and F5 set them together, and each load reply clears its own flag.
     */
    private boolean isMapLoading = true;
    private boolean isStatusLoading = true;

    // Tiles déjà collectées — évite les appels réseau en double
    private final Set<String> collectedPokeballs = new HashSet<>();
    private final Set<String> collectedRocks = new HashSet<>();
    private String breakingRockKey = null;   // tile en cours de destruction
    private int breakingRockTicks = 0;       // ticks restants avant la prochaine frappe
    private String breakingRockType = "";   // type du rocher au démarrage de la frappe
    private String breakingRockRequestId = "";
    private boolean breakingRockRequestInFlight;
    private long breakingRockOperationStartedAtMs;
    private static final class_2960 TEX_POKEBALL = class_2960.method_60655("velneza", "textures/gui/icons/pokeballs_standard.png");
    /**
     * Map cell currently being drawn. drawTilemap sets it before renderTile because the render
     * calls receive only pixel positions; pokeball, rock and field-plot drawing use it to build
     * their x_y keys.
     */
    private int renderingTileX = 0;
    private int renderingTileY = 0;

    // Quête active (chargée depuis /api/poke-adventure/quests)
    private JsonObject activeQuest = null;
    private int claimableQuests = 0;
    private String pendingRepairKey = null;
    private long pendingRepairDeadline = 0L;
    /**
     * Key of the structure awaiting the confirm overlay, and while non-null the overlay captures
     * mouse and keys. For field plots it is "field", with the plot number and coordinates in
     * selectedField*.
     */
    private String showRepairConfirmKey = null;
    /**
     * Field-plot layout from /status or from a repair reply. PokeAdventureFieldTiles reads it for
     * each MINI_FIELD tile's state, plot number and construction key.
     */
    private JsonObject fieldPlotsState;
    /**
     * Map id reported by the last map load, sent with rock mining and field construction requests.
     */
    private String laboratoryMapId = "laboratory";
    private int selectedFieldX = -1;
    private int selectedFieldY = -1;
    private int selectedFieldPlot;

    /**
     * Guided wake tutorial. guideIndex is the step shown, and textLength is how many characters
     * the typewriter has revealed so far.
     */
    private boolean isGuiding = false;
    private int guideIndex = 0;
    private int textLength = 0;

    /**
     * Intro sequence. Its stage is synced from /status, and while busy it owns input, camera
     * target and the overlay.
     */
    private final PokeAdventureIntroSequence intro = new PokeAdventureIntroSequence(this);
    /**
     * Guards the intro bag request so repeated E presses send only one POST.
     */
    private boolean bagRequestInFlight = false;
    private class_1109 backgroundMusic;

    /**
     * Atlases sampled by renderSingleTile and the avatar drawing. Each draw call passes the full
     * texture size so source regions map correctly.
     */
    private static final class_2960 SPRITESHEET = class_2960.method_60655("velneza", "textures/poke_adventure_spritesheet.png");
    private static final class_2960 ENV_SHEET = class_2960.method_60655("velneza", "textures/poke_adventure_env.png");
    private static final class_2960 MEW_SPRITESHEET = class_2960.method_60655("velneza", "textures/mew_spritesheet.png");
    private static final class_2960 TRAINER_SPRITESHEET = class_2960.method_60655("velneza", "textures/trainer_spritesheet.png");
    private static final class_2960 WORKSTATIONS = class_2960.method_60655("velneza", "textures/poke_adventure_workstations.png");

    private boolean isInitialized = false;

    /**
     * Active grid indexed [row][column]. Each cell is a tile code, a base:overlay pair or a MULTI:
     * descriptor; the fallback layout stays until the backend map arrives.
     */
    private String[][] labRoom;
    /**
     * Map size used to keep steps inside the outer ring, one tile in from each edge.
     */
    private int mapWidth = 8;
    private int mapHeight = 8;
    /**
     * Receives the scene, logical tile and moving flag every tick, and draws its own markers into
     * the tilemap after the tiles.
     */
    private final PokeAdventurePresenceClient labPresence = new PokeAdventurePresenceClient();

    /**
     * Built-in 8x8 layout, walls around a floor area, used until the backend map loads. It has no
     * S cell, so the avatar starts at (4,6) from the field initializers.
     */
    private String[][] createFallbackLab() {
        String[][] grid = new String[8][8];
        // Ligne 0: Top walls
        grid[0] = new String[] { "WALL", "PC_TERMINAL", "WALL", "GENERATOR", "WALL", "NURSERY_MACHINE", "WALL", "SAFARI_TERMINAL" };
        // Ligne 1: Upper safari / NPCs
        grid[1] = new String[] { "WALL", "FLOOR", "FLOOR", "FLOOR", "FLOOR", "FLOOR", "FLOOR", "NPC_SAFARI_GUIDE" };
        // Ligne 2: Left field, center furnace, right study/atelier
        grid[2] = new String[] { "WALL", "MINI_FIELD", "FLOOR", "FURNACE", "FLOOR", "STUDY_CENTER", "ATELIER", "WALL" };
        // Ligne 3: Left Merchant NPC, center SUITCASE, right NPC Boutique upgrades
        grid[3] = new String[] { "WALL", "NPC_MERCHANT", "FLOOR", "FLOOR", "SUITCASE", "FLOOR", "NPC_SHOP_UPGRADES", "WALL" };
        // Ligne 4: Left mine station
        grid[4] = new String[] { "WALL", "MINE_STATION", "FLOOR", "FLOOR", "FLOOR", "FLOOR", "FLOOR", "WALL" };
        // Ligne 5: Free roam floor
        grid[5] = new String[] { "WALL", "FLOOR", "FLOOR", "FLOOR", "FLOOR", "FLOOR", "FLOOR", "WALL" };
        // Ligne 6: Free roam floor
        grid[6] = new String[] { "WALL", "FLOOR", "FLOOR", "FLOOR", "FLOOR", "FLOOR", "FLOOR", "WALL" };
        // Ligne 7: Bottom wall
        grid[7] = new String[] { "WALL", "WALL", "WALL", "WALL", "WALL", "WALL", "WALL", "WALL" };
        return grid;
    }

    // Textes des étapes du fil de réveil — bilingue fr/en via LanguageUtil
    private String guideText() { return PokeAdventureWakeGuide.text(guideIndex, LanguageUtil.isEnglish()); }

    // Jetons de séquence des réponses /status (une réponse périmée est ignorée)
    private final PokeAdventureStatusGate statusGate = new PokeAdventureStatusGate();
    /**
     * In-flight guards for the repair and tutorial-claim requests. Success and error callbacks
     * both clear them.
     */
    private boolean repairSending;
    private boolean guideClaimSending;
    /**
     * Wake veil state. It holds the remaining milliseconds of an 800 ms fade, counted from
     * wakeStartedAt once status and map are both ready.
     */
    private int wakeFadeTicks;
    private long wakeStartedAt = -1L;
    private boolean wakeStatusReady;
    private boolean wakeMapReady;
    /**
     * Prevents a second /groups bootstrap while one is still pending.
     */
    private boolean contextBootstrapBusy;

    /**
     * Arms the wake veil for a return after a blackout. The next map load re-spawns the avatar,
     * and render shows only black until fresh status and map replies have both arrived; the veil
     * then fades over 800 ms.
     */
    public void prepareBlackoutWake() {
        isFirstLoad = true;
        lastSpawnX = -1;
        lastSpawnY = -1;
        wakeFadeTicks = 800;
        wakeStartedAt = -1L;
        wakeStatusReady = false;
        wakeMapReady = false;
        isMapLoading = true;
        isStatusLoading = true;
    }

    /**
     * Starts on the fallback grid. It records the current co-op sequence so that updates made
     * before opening do not cause an extra refresh on the first tick.
     */
    public PokeAdventureLab2DScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Poke-Adventure — Laboratoire 2D ROM Edition"));
        this.parentScreen = parentScreen;
        this.labRoom = createFallbackLab();
        observedCoopLabUpdateSequence = PokeAdventureGroupClient.coopLabUpdateSequence();
    }

    /**
     * True only when this screen already has a client and text renderer and exactly the given
     * size. A caller can then draw it as-is beneath itself.
     */
    boolean canRenderAsOverlayParent(int expectedWidth, int expectedHeight) {
        return field_22787 != null
            && field_22793 != null
            && field_22789 == expectedWidth
            && field_22790 == expectedHeight;
    }

    /**
     * Runs on every (re)initialisation, including returns from child screens. Held direction keys
     * are cleared because their release events may have gone to another screen.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        // Reset per-focus direction tracking so we never inherit a stuck key from
        // a previous focus loss.
        heldDirKeys.clear();
        bufferedDirKey = -1;
        // First initialisation only: every position, target and camera field is aligned on the
        // current tile and both loads are marked pending.
        if (!isInitialized) {
            isMoving = false;
            targetX = playerX;
            targetY = playerY;
            startX = visualX = playerX;
            startY = visualY = playerY;
            // Reset prev* so the very first render frame starts at the spawn point
            // instead of interpolating from the default 4.0f.
            prevVisualX = visualX = playerX;
            prevVisualY = visualY = playerY;
            prevCameraX = cameraX = playerX;
            prevCameraY = cameraY = playerY;
            cameraTargetX = playerX;
            cameraTargetY = playerY;
            stepTicks = 0;
            pivotTicks = 0;
            isMapLoading = true;
            isStatusLoading = true;
            isInitialized = true;
        } else {
            // Reopening the screen: keep the avatar's current position but rebase
            // the interpolation stamps.
            prevVisualX = visualX;
            prevVisualY = visualY;
            prevCameraX = cameraX;
            prevCameraY = cameraY;
        }
        // Each init reloads map and status, so returning from a machine screen picks up changes
        // made there.
        bootstrapContext();
        PokeAdventureMusicSession.enter();
    }

    /**
     * Makes sure group state is known before loading. A joined player loads map and status at
     * once; otherwise /groups is fetched and accepted first.
     */
    private void bootstrapContext() {
        if (contextBootstrapBusy) return;
        if (PokeAdventureGroupClient.joined()) {
            loadLabMapFromBackend();
            fetchStatus();
            return;
        }
        contextBootstrapBusy = true;
        PokeAdventureHttp.json("/groups", null)
            .thenAccept(state -> {
                // The /groups reply is dropped if the client is gone. If another screen took over
                // meanwhile, the reply is not applied, but the busy flag is still cleared.
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    contextBootstrapBusy = false;
                    if (field_22787.field_1755 != this) return;
                    PokeAdventureGroupClient.acceptState(state);
                    loadLabMapFromBackend();
                    fetchStatus();
                });
            })
            .exceptionally(error -> {
                // On failure both loading flags are cleared so render stops showing the loading
                // text, and the error is shown in chat.
                if (field_22787 != null) field_22787.execute(() -> { contextBootstrapBusy = false; isMapLoading = false; isStatusLoading = false; notifyRepairError(error); });
                return null;
            });
    }

    @Override
    public void method_25432() {
        super.method_25432();
    }

    /**
     * Requests /status for the local player and applies it on the client thread. A negative gate
     * token skips the request, and on completion a superseded token discards the reply. Besides
     * refreshing player data, Pokémon, registry step, constructions, field plots and collected
     * tiles, the reply can redirect to blackout, safari or TV-intro screens. Otherwise it syncs
     * the intro and may start the guided tutorial. Quests are refetched on every call.
     */
    private void fetchStatus() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        int token = statusGate.begin();
        if (token < 0) return;
        PokeAdventureHttp.json("/status?uuid=" + mc.field_1724.method_5845(), null)
            .thenAccept(obj -> mc.execute(() -> {
                // Un retour périmé (jeton dépassé) n'a plus le droit d'écraser l'état courant.
                if (!statusGate.complete(token)) return;
                try {
                playerData = obj.getAsJsonObject("player");
                wakeStatusReady = playerData != null;
                pokemons = obj.getAsJsonArray("pokemons");
                registryStep = obj.has("registry_step") && obj.get("registry_step").isJsonObject()
                    ? obj.getAsJsonObject("registry_step") : null;
                activeConstructions = obj.has("constructions") ? obj.getAsJsonArray("constructions") : null;
                fieldPlotsState = obj.has("field_plots_state") && obj.get("field_plots_state").isJsonObject()
                    ? obj.getAsJsonObject("field_plots_state") : null;
                // Collected sets are rebuilt rather than merged, so the server list decides.
                // Entries are x_y keys, matching those built when drawing and walking.
                collectedPokeballs.clear();
                if (obj.has("collectedPokeballs")) {
                    for (JsonElement el : obj.getAsJsonArray("collectedPokeballs")) {
                        collectedPokeballs.add(el.getAsString());
                    }
                }
                collectedRocks.clear();
                if (obj.has("collectedRocks")) {
                    for (JsonElement el : obj.getAsJsonArray("collectedRocks")) {
                        collectedRocks.add(el.getAsString());
                    }
                }
                // Loading ends before the current-screen check, so data refreshes even while a
                // child screen is on top. Only the redirects below require this screen to be
                // current.
                isStatusLoading = false;
                if (mc.field_1755 != this) return;
                // Pending safari return: a safari screen is built and sized as the blackout
                // screen's source. The battle id is passed only when the reason is BLACKOUT and
                // recovery carries one; otherwise it is empty.
                if (obj.has("return_pending") && obj.get("return_pending").isJsonObject()) {
                    JsonObject pending = obj.getAsJsonObject("return_pending");
                    var source = new PokeAdventureSafariScreen(this, mc.field_1724.method_5845(),
                        pending.getAsJsonObject("session"));
                    source.method_25423(mc, field_22789, field_22790);
                    String battle = "BLACKOUT".equals(
                        pending.getAsJsonObject("operation").get("reason").getAsString())
                        && obj.has("recovery") && obj.getAsJsonObject("recovery").has("battle_id")
                        ? obj.getAsJsonObject("recovery").get("battle_id").getAsString() : "";
                    mc.method_1507(new PokeAdventureBlackoutScreen(source, this, battle,
                        pending.getAsJsonObject("operation")));
                    return;
                }
                // A pending wake after a blackout opens the blackout screen with the recovery
                // battle id. The return_pending case above is checked first and wins.
                if (obj.has("recovery") && obj.getAsJsonObject("recovery").has("wake_pending")
                    && obj.getAsJsonObject("recovery").get("wake_pending").getAsBoolean()) {
                    mc.method_1507(new PokeAdventureBlackoutScreen(this,
                        obj.getAsJsonObject("recovery").get("battle_id").getAsString()));
                    return;
                }
                // An expedition that is still ACTIVE or WAITING_GROUP reopens the safari screen
                // instead of the lab.
                if (obj.has("activeSafari") && obj.get("activeSafari").isJsonObject()) {
                    JsonObject active = obj.getAsJsonObject("activeSafari");
                    String travelState = active.has("travel_state") ? active.get("travel_state").getAsString() : "";
                    if ("ACTIVE".equals(travelState) || "WAITING_GROUP".equals(travelState)) {
                        mc.method_1507(new PokeAdventureSafariScreen(this, mc.field_1724.method_5845(), active));
                        return;
                    }
                }
                // A player without a real username (default "Trainer") first
                // watches the TV intro.
                String username = playerData.has("username") ? playerData.get("username").getAsString() : "Trainer";
                // An empty name, or Trainer in any letter case, counts as unnamed.
                if (username.isEmpty() || username.equalsIgnoreCase("Trainer")) {
                    mc.method_1507(new PokeAdventureTvIntroScreen(this));
                    return;
                }
                // The intro stage and diagnostic flag are resynced on every status so local scenes
                // follow the backend. The diagnostic is pending only when a starter is owned and
                // intro_diagnostic_at is blank.
                intro.syncStage(introStage());
                intro.setDiagnosticPending(needsStationLog() && hasStarter());
                // Guidance starts only at intro stage 3 with tutorial_completed 0, and only if it
                // is not already running, so repeated refreshes do not restart it at step 0.
                if (playerData.get("tutorial_completed").getAsInt() == 0 && !isGuiding && intro.stage() == 3) {
                    isGuiding = true;
                    guideIndex = 0;
                    textLength = 0;
                    snapCameraToGuideStep(0);
                }
                } catch (RuntimeException error) {
                    isStatusLoading = false;
                    notifyRepairError(error);
                }
            }))
            .exceptionally(error -> { mc.execute(() -> { if (!statusGate.complete(token)) return; isStatusLoading = false; notifyRepairError(error); }); return null; });
        // Aussi rafraîchir les quêtes
        fetchQuests();
    }

    /**
     * Public refresh for child screens and callbacks. It reruns the full status flow, including
     * any redirects.
     */
    public void refreshPlayerData() {
        fetchStatus(); // Recharge les données générales incluant playerData
    }

    /**
     * Stage used to sync the intro. The backend's intro_stage wins when present and non-null.
     * Without it: 6 when the tutorial is done, 3 with a starter and an unfinished tutorial, 6 with
     * no starter, and 6 when no player data is loaded.
     */
    private int introStage() {
        if (playerData == null) return 6;
        if (playerData.has("intro_stage") && !playerData.get("intro_stage").isJsonNull()) {
            return playerData.get("intro_stage").getAsInt();
        }
        // Fallback (backend sans le champ) : tutoriel rendu → dispensée ;
        // sinon selon les Pokémon possédés.
        boolean hasStarter = pokemons != null && pokemons.size() > 0;
        boolean tutorialDone = playerData.has("tutorial_completed") && playerData.get("tutorial_completed").getAsInt() == 1;
        return tutorialDone ? 6 : (hasStarter ? 3 : 6);
    }

    /**
     * Loads the active quest and claimable count for the HUD. Transport errors and unparsable
     * bodies are ignored, and a reply with success false keeps the previous values.
     */
    private void fetchQuests() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        String url = VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/quests?uuid=" + mc.field_1724.method_5845();
        PokeAdventureHttp.sendAsync(PokeAdventureHttp.newBuilder()
            .uri(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            if (obj.get("success").getAsBoolean()) {
                                activeQuest = obj.has("active_quest") && !obj.get("active_quest").isJsonNull() ? obj.getAsJsonObject("active_quest") : null;
                                claimableQuests = obj.has("claimable_count") ? obj.get("claimable_count").getAsInt() : 0;
                            }
                        } catch (Exception e) {}
                });
            }).exceptionally(ex -> null);
    }

    /** Étape des « Objectifs » du joueur : icône, nom et compteur éventuel. */
    private String registryStepLabel() {
        // Empty unless the step has a French name. The counter appears only for targets above 1:
        // name Catch, target 3, progress 1 gives "Catch  (1/3)", with the icon and a space in
        // front when present.
        if (registryStep == null) return "";
        String icon = PokeAdventureUi.getString(registryStep, "icon");
        String name = PokeAdventureUi.getString(registryStep, "name_fr");
        if (name.isBlank()) return "";
        int target = PokeAdventureUi.getInt(registryStep, "target", 1);
        int progress = PokeAdventureUi.getInt(registryStep, "progress", 0);
        String counter = target > 1 ? "  (" + progress + "/" + target + ")" : "";
        return (icon.isBlank() ? "" : icon + " ") + name + counter;
    }

    /** Bandeau « prochaine étape » : l'intro gagne sur les Objectifs. */
    private void drawIntroObjectiveBanner(class_332 context) {
        // An active intro supplies its own objective; otherwise the registry step label is used.
        // Nothing is drawn for a null or empty label.
        String label = intro.isActive() ? intro.objectiveLabel() : registryStepLabel();
        if (label == null || label.isEmpty()) return;
        int textW = field_22793.method_1727(label);
        // The box is 34 px wider than the text, capped to leave 12 px on each side. A 200 px label
        // on a 480 px screen gives a 234 px box at x=123.
        int boxW = Math.min(field_22789 - 24, textW + 34);
        int boxX = (field_22789 - boxW) / 2;
        ModernRenderer.drawRoundedRectWithBorder(context, boxX, 8, boxW, 22, 6, 0xE0141B2E, 0xFFFFCA28, 1);
        context.method_25300(field_22793, label, field_22789 / 2, 15, 0xFFFFE082);
    }

    /** Code court (lettre) correspondant à une tuile objectif. */
    private static String introObjectiveFallback(String tile) {
        // Maps an intro objective's tile name to the single-letter code a map may use instead, for
        // findTileCoords. Unknown names come back unchanged, so the search then matches only the
        // name.
        return switch (tile) {
            case "SUITCASE" -> "O";
            case "GENERATOR" -> "Y";
            case "NPC_MERCHANT" -> "H";
            case "NPC_SAFARI_GUIDE" -> "J";
            default -> tile;
        };
    }

    /**
     * Snap the camera target on the wake-quest landmark for a given guide
     * index (used at dialog open + on each advance during guidance). The
     * lerp in method_25393 handles the visual transition.
     */
    private void snapCameraToGuideStep(int step) {
        // Steps with no landmark tile keep the camera target on the player's tile. findTileCoords
        // also falls back to the player's tile when nothing matches.
        int tx = playerX, ty = playerY; // sensible default = player position
        if (!PokeAdventureWakeGuide.tile(step).isEmpty()) {
            int[] c = findTileCoords(PokeAdventureWakeGuide.tile(step),
                    PokeAdventureWakeGuide.fallback(step));
            if (c[0] >= 0 && c[1] >= 0) { tx = c[0]; ty = c[1]; }
        }
        cameraTargetX = tx;
        cameraTargetY = ty;
    }

    /**
     * Tick update. prev* values are captured first so render can interpolate between the last two
     * ticks. Then co-op refresh, rock mining, presence, wake fade, construction countdown, intro,
     * tutorial typing and camera, walking, and finally held-key stepping run in that order.
     */
    @Override
    public void method_25393() {
        prevVisualX = visualX;
        prevVisualY = visualY;
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        super.method_25393();
        animTicks++;
        long sharedUpdate = PokeAdventureGroupClient.coopLabUpdateSequence();
        // In co-op, a bumped shared sequence invalidates pending status and refetches it. Outside
        // co-op the observed value follows the current one, so entering co-op later does not
        // replay older bumps.
        if (PokeAdventureGroupClient.coop() && sharedUpdate > observedCoopLabUpdateSequence) {
            observedCoopLabUpdateSequence = sharedUpdate;
            statusGate.invalidate();
            fetchStatus();
        } else if (!PokeAdventureGroupClient.coop()) {
            observedCoopLabUpdateSequence = sharedUpdate;
        }

        // Frappe de rocher en cours : son périodique et relance de la requête
        if (breakingRockTicks > 0) {
            breakingRockTicks--;
            if (breakingRockTicks % 20 == 0 && field_22787 != null && field_22787.field_1724 != null) {
                field_22787.field_1724.method_5783(class_3417.field_14658, PokeAdventureAudio.effects(0.8f), 0.9f);
            }
            if (breakingRockTicks == 0 && breakingRockKey != null && !breakingRockRequestInFlight) {
                breakRock(breakingRockKey);
            }
        }

        // Presence gets an empty scene while the map is loading, and the logical tile rather than
        // the interpolated one.
        labPresence.scene(isMapLoading ? "" : "lab:laboratory");
        labPresence.position(playerX, playerY);
        labPresence.activity(isMoving);
        labPresence.tick();

        if (wakeFadeTicks > 0 && !isMapLoading && !isStatusLoading && wakeStatusReady && wakeMapReady) {
            // Start the wake fade only once the real map/status are ready
            // and rendered beneath the opaque overlay.
            long now = VelneZaTime.monotonicMillis();
            if (wakeStartedAt < 0L) wakeStartedAt = now;
            // 300 ms after both became ready, wakeFadeTicks is 500. It never drops below 0, and
            // render derives the veil alpha from it.
            wakeFadeTicks = (int) Math.max(0L, 800L - (now - wakeStartedAt));
        }

        // Every 20 ticks, each construction with time left loses one second locally. A /status
        // refresh follows when one reaches zero, when any entry has target_level 1 (every pass),
        // or on every tenth pass. Both counters reset once no construction remains.
        if (activeConstructions != null && activeConstructions.size() > 0) {
            constructionTickCounter++;
            if (constructionTickCounter >= 20) {
                constructionTickCounter = 0;
                boolean anyFinished = false;
                boolean manualRepair = false;

                for (int i = 0; i < activeConstructions.size(); i++) {
                    JsonObject c = activeConstructions.get(i).getAsJsonObject();
                    if (c.has("target_level") && c.get("target_level").getAsInt() == 1) {
                        manualRepair = true;
                    }
                    if (c.has("remaining_seconds")) {
                        int rem = c.get("remaining_seconds").getAsInt();
                        if (rem > 0) {
                            c.addProperty("remaining_seconds", rem - 1);
                            if (rem - 1 == 0) {
                                anyFinished = true;
                            }
                        }
                    }
                }

                periodicRefreshCounter++;
                if (anyFinished || manualRepair || periodicRefreshCounter >= 10) {
                    periodicRefreshCounter = 0;
                    fetchStatus();
                }
            }
        } else {
            constructionTickCounter = 0;
            periodicRefreshCounter = 0;
        }

        // The intro advances before the guide and camera logic, so its busy state this tick
        // decides who steers the camera.
        intro.tick();

        // Animation du texte du tutoriel guidé
        if (isGuiding) {
            String activeText = guideText();
            if (textLength < activeText.length()) {
                textLength++;
                // Bruitage typewriter (tous les 2 caractères)
                if (textLength % 2 == 0 && field_22787 != null && field_22787.field_1724 != null) {
                    field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.15f), 1.2f);
                }
            }
            // Guide: smoothly pan the camera to each quest landmark.
            snapCameraToGuideStep(guideIndex);
            cameraX += (cameraTargetX - cameraX) * CAM_LERP;
            cameraY += (cameraTargetY - cameraY) * CAM_LERP;
        } else if (intro.isBusy()) {
            // Pinned exposition: the camera follows the bag for the bag
            // cinematic, otherwise the player's own tile.
            if (intro.focusesBag()) {
                // If the map has no suitcase, findTileCoords returns the player's tile.
                int[] bag = findTileCoords("SUITCASE", "O");
                cameraTargetX = bag[0];
                cameraTargetY = bag[1];
            } else {
                cameraTargetX = visualX;
                cameraTargetY = visualY;
            }
            cameraX += (cameraTargetX - cameraX) * CAM_LERP;
            cameraY += (cameraTargetY - cameraY) * CAM_LERP;
        } else {
            // Free movement: lock camera directly on the player's visual
            // position (snap, not lerp).
            cameraX = visualX;
            cameraY = visualY;
            cameraTargetX = visualX;
            cameraTargetY = visualY;
        }

        // Walking moves the visual position linearly from start to target. On the fourth tick it
        // snaps exactly onto the target, clears isMoving and plays the landing footstep.
        if (isMoving) {
            stepTicks++;
            totalMoveTicks++;
            float progress = Math.min(1.0f, (float) stepTicks / TOTAL_STEP_TICKS);
            visualX = startX + (targetX - startX) * progress;
            visualY = startY + (targetY - startY) * progress;
            if (stepTicks >= TOTAL_STEP_TICKS) {
                visualX = targetX;
                visualY = targetY;
                isMoving = false;
                onTileLanded();
            }
        } else {
            // totalMoveTicks resets only on ticks that begin at rest. A walk chained later in the
            // landing tick keeps it running, so the walk cycle continues across tiles.
            totalMoveTicks = 0;
        }

        // Held-direction keyboard step poll:
        // - re-evaluated each tick chronologically
        // - one-key buffer flushes once when the current walk lands
        // - pivot delay keeps 1-tile turns readable
        if (!isMoving && !isGuiding && !intro.isBusy() && !isMapLoading && !isStatusLoading) {
           if (pivotTicks > 0) {
               pivotTicks--;
           } else {
               Integer held = heldDirKeys.peekFirst();
               if (held != null) {
                   tryStep(held);
               } else if (bufferedDirKey != -1) {
                   int k = bufferedDirKey;
                   bufferedDirKey = -1;
                   tryStep(k);
               }
           }
        }
    }

    /**
     * Joue un son de pas en fonction du type de sol de la tuile d'arrivée.
     */
    private void onTileLanded() {
        // Picks the parquet footstep for raw cells equal to F or containing parquet, and the
        // standard step otherwise. It runs once per completed walk, so a held key gives one
        // footstep per tile.
        if (field_22787 != null && field_22787.field_1724 != null) {
            String currentTile = getTileAt(playerX, playerY);
            if (currentTile != null && (currentTile.equals("F") || currentTile.contains("parquet"))) {
                // Son de pas sur le parquet du laboratoire
                field_22787.field_1724.method_5783(class_3417.field_15053, PokeAdventureAudio.effects(0.4f), 1.2f);
            } else {
                // Son de pas standard
                field_22787.field_1724.method_5783(class_3417.field_14573, PokeAdventureAudio.effects(0.4f), 1.2f);
            }
        }
    }

    /**
     * Frame render. While the wake veil is armed and data is not ready, only black and the retry
     * hint are drawn. With player data and a grid, the map is drawn, then at most one of guide,
     * intro or HUD overlays, the confirm overlay, chat and party HUD. Missing data shows the
     * offline card, and pending loads show a loading label.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (wakeFadeTicks > 0 && (!wakeStatusReady || !wakeMapReady || isMapLoading || isStatusLoading)) {
            context.method_25294(0, 0, field_22789, field_22790, 0xFF000000);
            context.method_25300(field_22793, LanguageUtil.isEnglish() ? "Preparing the laboratory… F5: retry" : "Préparation du laboratoire… F5 : réessayer", field_22789/2, field_22790-30, 0xFFB8BCCB);
            return;
        }
        super.method_25394(context, mouseX, mouseY, delta);
        
        // Blend state is reset so translucent overlays and rounded panels blend over the map.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        
        // Background pixel color
        context.method_25294(0, 0, field_22789, field_22790, 0xFF0E0E12);
        
        int centerX = field_22789 / 2;
        int centerY = field_22790 / 2;
        // Tiles are 48 px. gridWidth assumes 8 columns and only positions the instruction bar,
        // whatever the loaded map's width.
        int tileSize = 48;
        int gridWidth = 8 * tileSize;
        
        if (!isMapLoading && !isStatusLoading) {
            if (playerData != null && labRoom != null) {
                drawTilemap(context, centerX, centerY, tileSize, false, delta);

                // Flush the map before drawing the text overlays.
                context.method_51452();

                // --- Construction progress bars (intro reserves the screen) ---
                boolean isCurrentScreen = field_22787 != null && field_22787.field_1755 == this;
                // The construction banner appears only when this screen is on top and neither
                // guide nor intro owns the screen.
                if (isCurrentScreen && !isGuiding && !intro.isBusy()) drawConstructionBanner(context);

                // Guidance dims everything, then redraws only the highlighted tile(s) in highlight
                // mode so they stand out above the dim layer.
                if (isGuiding) {
                    context.method_25294(0, 0, field_22789, field_22790, 0xB0000000);
                    // Redraw the highlighted tiles above the overlay during tutorial guidance
                    drawTilemap(context, centerX, centerY, tileSize, true, delta);
                    context.method_51452();

                    int boxX = 20;
                    int boxW = field_22789 - 40;
                    int lineCount = field_22793.method_1728(class_2561.method_43470(guideText()), Math.max(40, boxW - 32)).size();
                    // Dialog height is 45 px plus 12 per wrapped line, kept between 90 px and the
                    // screen height minus 32. Five lines give 105 px.
                    int boxH = Math.max(90, Math.min(field_22790 - 32, 45 + lineCount * 12));
                    int boxY = field_22790 - boxH - 16;

                    ModernRenderer.drawRoundedRectWithBorder(context, boxX, boxY, boxW, boxH, 8, 0xEE0A0E0A, 0xFF3E503C, 2);

                    String activeText = guideText();
                    // textLength is clamped because guideText can change between ticks, on a step
                    // or language change, and substring would throw past the end.
                    textLength = Math.min(textLength, activeText.length());
                    String visibleText = activeText.substring(0, textLength);

                    boolean english = LanguageUtil.isEnglish();
                    context.method_51433(field_22793, PokeAdventureWakeGuide.speaker(guideIndex, english), boxX + 16, boxY + 10, 0xFFB8B1F1, false);

                    int textY = boxY + 27;
                    java.util.List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(visibleText), Math.max(40, boxW - 32));
                    for (class_5481 orderedLine : lines) {
                        context.method_51430(field_22793, orderedLine, boxX + 16, textY, 0xFFE2E5F0, false);
                        textY += 12;
                    }

                    // The continue prompt shows only once the full text is revealed; the arrow
                    // blinks on 10-tick phases.
                    if (textLength == activeText.length()) {

                        // Flèche clignotante "Appuyez pour continuer"
                        long blink = (animTicks / 10) % 2;
                        if (blink == 0) {
                            context.method_51433(field_22793, "▼", boxX + boxW - 25, boxY + boxH - 22, 0xFF81C784, false);
                        }
                        context.method_51433(field_22793, guideClaimSending ? (english ? "Confirmation…" : "Confirmation…") : (english ? "[Space / E] Next" : "[Espace / E] Suite"), boxX + 16, boxY + boxH - 17, 0xFFB8B1F1, false);
                    }
                } else if (intro.isBusy()) {
                    // The intro uses its own overlay, keyed from intro_stage.
                    int veil = intro.cinematicVeilAlpha();
                    if (veil > 0) context.method_25294(0, 0, field_22789, field_22790, veil << 24);
                    intro.renderRestorationHeader(context, field_22793, field_22789, field_22790,
                        PokeAdventureUi.getInt(playerData, "restoration_cycles") + 1);
                    intro.renderDialogue(context, field_22793, field_22789, field_22790, animTicks);
                    // The objective stays readable beneath the pinned briefings
                    drawIntroObjectiveBanner(context);
                } else if (isCurrentScreen) {
                    // HUD : prochaine étape d'intro (prioritaire) ou « Objectifs »
                    drawIntroObjectiveBanner(context);

                    // Instruction Bar
                    int hudX = centerX - gridWidth / 2;
                    int hudY = centerY + gridWidth / 2 + 10;
                    ModernRenderer.drawRoundedRect(context, hudX, hudY, gridWidth, 24, 6, 0xFF1C1B24);
                    context.method_51439(field_22793, class_2561.method_43470(getInteractionPrompt()), hudX + 12, hudY + 8, 0xFFFFCA28, false);
                    
                    // --- SIDE STATUS HUD (QUESTS) ---
                    drawIntroObjectiveBanner(context);
                    context.method_51433(field_22793, "§7[Échap] Menu 4G  [J] Quêtes", field_22789 - 160, 8, 0xFFBBBBBB, false);

                    // The quest card width fits the icon and name plus 60 px, at least 190.
                    // Progress appears both as text and as a bar.
                    if (activeQuest != null) {
                        String qIcon = activeQuest.get("icon").getAsString();
                        String qName = activeQuest.get("name_fr").getAsString();
                        int qProg = activeQuest.get("progress").getAsInt();
                        int qTarget = activeQuest.get("target").getAsInt();
                        
                        int tw = Math.max(field_22793.method_1727(qIcon + " " + qName) + 60, 190);
                        
                        ModernRenderer.drawRoundedRectWithBorder(context, 8, 8, tw, 42, 6, 0xD0141B2E, 0xFF1E88E5, 1);
                        context.method_51433(field_22793, "§9➤ OBJECTIF EN COURS", 16, 14, 0xFF64B5F6, false);
                        context.method_51433(field_22793, qIcon + " §f" + qName + " §7(" + qProg + "/" + qTarget + ")", 16, 26, 0xFFECECF4, false);
                        
                        PokeAdventureUi.drawProgressBar(context, field_22793, 16, 38, tw - 16, 6, qProg, qTarget, 0xFF1E88E5);
                    } else if (playerData != null) {
                        ModernRenderer.drawRoundedRectWithBorder(context, 8, 8, 190, 24, 6, 0xD0102010, 0xFF2E7D32, 1);
                        context.method_51433(field_22793, "§a✔ Toutes les quêtes terminées !", 16, 16, 0xFF81C784, false);
                    }

                    // Alerte de récompense si des quêtes sont prêtes à réclamer
                    if (claimableQuests > 0) {
                        // The reward alert sits under whichever card is shown: y=54 below the
                        // 42-px quest card, y=36 below the 24-px completion card.
                        int by = activeQuest != null ? 54 : 36;
                        ModernRenderer.drawRoundedRectWithBorder(context, 8, by, 190, 20, 6, 0xE0332B00, 0xFFFFCA28, 1);
                        context.method_51433(field_22793, "§e🎁 " + claimableQuests + " récompense(s) — [J]", 16, by + 6, 0xFFFFE082, false);
                    }
                }

                // --- CONFIRMATION OVERLAY DE RÉPARATION / CONSTRUCTION ---
                if (showRepairConfirmKey != null && playerData != null) {
                    context.method_25294(0, 0, field_22789, field_22790, 0xD0000000);
                    
                    int boxW = 240;
                    int boxH = 130;
                    int boxX = (field_22789 - boxW) / 2;
                    int boxY = (field_22790 - boxH) / 2;

                    ModernRenderer.drawRoundedRectWithBorder(context, boxX, boxY, boxW, boxH, 6, 0xEE0B121A, 0xFF4CAF50, 1);
                    
                    // Field plots use the catalog's per-plot duration and cost; any other key uses
                    // a fixed 5 s and the repair cost table.
                    boolean fieldPlot = "field".equals(showRepairConfirmKey) && selectedFieldPlot > 0;
                    String name = fieldPlot ? "Champ n°" + selectedFieldPlot : machineName(showRepairConfirmKey);
                    context.method_25300(field_22793, (fieldPlot ? "🌱 CONSTRUIRE : " : "🔧 RÉPARER : ") + name.toUpperCase(), field_22789/2, boxY + 12, 0xFFFFCA28);
                    int seconds = fieldPlot
                        ? PokeAdventureLaboratoryCatalog.fieldPlotDuration(selectedFieldPlot)
                        : 5;
                    // The subtitle reads manual repair while selectedFieldPlot is 0 or 1. The
                    // cancel and completion paths reset it to 0.
                    context.method_25300(field_22793,
                        (selectedFieldPlot <= 1 ? "Réparation manuelle" : "Chantier avec bâtisseur")
                            + " · " + formatTime(seconds), field_22789/2, boxY + 34, 0xFFFFFFFF);
                    
                    // Récupération des coûts
                    PokeAdventureUi.MachineCost cost = fieldPlot
                        ? PokeAdventureLaboratoryCatalog.fieldPlotCost(selectedFieldPlot)
                        : PokeAdventureUi.getRepairCost(showRepairConfirmKey);
                    int currentDollars = playerData.has("pokedollars") ? playerData.get("pokedollars").getAsInt() : 0;
                    int currentIron = playerData.has("iron_ingots") ? playerData.get("iron_ingots").getAsInt() : 0;

                    context.method_25300(field_22793, "Coût :", field_22789/2, boxY + 48, 0xFFB0BEC5);
                    int costLine = boxY + 58;
                    for (PokeAdventureUi.MachineCost.Line line : cost.lines()) {
                        // Iron counts both ingots and raw iron ore. A line turns green once owned
                        // meets the amount: 5 ingots plus 3 ore against 8 is green.
                        int owned = "iron".equals(line.column())
                            ? PokeAdventureUi.getInt(playerData, "iron_ingots")
                                + PokeAdventureUi.getInt(playerData, "ores_iron")
                            : PokeAdventureUi.getInt(playerData, line.column());
                        context.method_25300(field_22793,
                            "Requis : " + line.amount() + " " + PokeAdventureUi.resourceLabel(line.column())
                                + " (Actuel: " + owned + ")",
                            field_22789 / 2, costLine, owned >= line.amount() ? 0xFF81C784 : 0xFFEF5350);
                        costLine += 10;
                    }
                    // hasEnough only restyles the Yes button. The click and key handlers recheck
                    // affordability before sending.
                    boolean hasEnough = cost.affordable(playerData);

                    // Boutons
                    int btnY = boxY + boxH - 30;
                    
                    // Bouton OUI
                    boolean hoverYes = mouseX >= boxX + 10 && mouseX < boxX + 110 && mouseY >= btnY && mouseY < btnY + 20;
                    int yesBg = !hasEnough ? 0x20555555 : (hoverYes ? 0xFF2E7D32 : 0xFF1B5E20);
                    int yesBorder = !hasEnough ? 0xFF555555 : (hoverYes ? 0xFF81C784 : 0xFF4CAF50);
                    int yesTextCol = !hasEnough ? 0xFF888888 : 0xFFFFFFFF;

                    ModernRenderer.drawRoundedRectWithBorder(context, boxX + 10, btnY, 100, 20, 4, yesBg, yesBorder, 1);
                    context.method_25300(field_22793, fieldPlot ? "Oui, construire" : "Oui, réparer", boxX + 60, btnY + 6, yesTextCol);

                    // Bouton NON
                    boolean hoverNo = mouseX >= boxX + 130 && mouseX < boxX + 230 && mouseY >= btnY && mouseY < btnY + 20;
                    ModernRenderer.drawRoundedRectWithBorder(context, boxX + 130, btnY, 100, 20, 4, hoverNo ? 0xFFC62828 : 0xFF880E4F, hoverNo ? 0xFFFF8A80 : 0xFFD81B60, 1);
                    context.method_25300(field_22793, "Annuler", boxX + 180, btnY + 6, 0xFFFFFFFF);
                }

                // Base class drawing runs again at this point, above the map and its overlays.
                super.method_25394(context, mouseX, mouseY, delta);
                // If the chat screen is on top, it draws only its chat over this screen. Otherwise
                // the lab draws its own chat overlay when it is the current screen.
                if (field_22787 != null
                    && field_22787.field_1755 instanceof PokeAdventureChatScreen chatScreen) {
                    chatScreen.renderChatOnly(context, mouseX, mouseY, delta);
                } else if (isCurrentScreen) {
                    PokeAdventureChatHelper.renderChatOverlay(context, field_22787, mouseX, mouseY);
                }

                // Veil alpha follows the remaining fade: 400 ms left gives 127 (255 × 0.5,
                // truncated). The party HUD appears only after the fade ends.
                if (wakeFadeTicks > 0) {
                    context.method_25294(0, 0, field_22789, field_22790, (int)(255 * wakeFadeTicks / 800f) << 24);
                }
                if (wakeFadeTicks <= 0) {
                    PokeAdventurePartyHud.draw(context, field_22793, field_22789, field_22790);
                }
                context.method_51452();
                return;
            } else {
               // Données du joueur ou carte indisponibles : écran hors ligne
               drawOfflineScreen(context, mouseX, mouseY);
               super.method_25394(context, mouseX, mouseY, delta);
               return;
            }
        } else {
            context.method_25300(field_22793, "Chargement...", centerX, centerY, 0xFF81C784);
            super.method_25394(context, mouseX, mouseY, delta);
            return;
        }
    }

    /**
     * Click routing. The wake veil swallows every click. With map data, a busy intro may take the
     * click first, then the confirm overlay captures every click. Without data, the offline card's
     * Retry and Quit buttons are hit-tested and other clicks are swallowed.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (wakeFadeTicks > 0) return true;
        if (playerData != null && labRoom != null) {
            if (intro.isBusy() && intro.mouseClicked()) return true; // intro gates everything else
            if (showRepairConfirmKey != null && playerData != null) {
                // Same geometry as the drawn overlay. On a 480x270 screen the box sits at (120,70)
                // and both buttons at y=170, with Yes spanning x 130 to 229 and Cancel x 250 to
                // 349.
                int boxW = 240;
                int boxH = 130;
                int boxX = (field_22789 - boxW) / 2;
                int boxY = (field_22790 - boxH) / 2;
                int btnY = boxY + boxH - 30;

                // CLIC OUI
                if (mx >= boxX + 10 && mx < boxX + 110 && my >= btnY && my < btnY + 20) {
                    PokeAdventureUi.MachineCost cost = "field".equals(showRepairConfirmKey)
                            && selectedFieldPlot > 0
                        ? PokeAdventureLaboratoryCatalog.fieldPlotCost(selectedFieldPlot)
                        : PokeAdventureUi.getRepairCost(showRepairConfirmKey);
                    // Affordability is rechecked against current playerData. If it passes, the
                    // overlay closes at once and repairMachine sends the request; if not, a
                    // refusal sound plays and the overlay stays open.
                    if (cost.affordable(playerData)) {
                        repairMachine(showRepairConfirmKey);
                        showRepairConfirmKey = null;
                        if (field_22787 != null) {
                            field_22787.field_1724.method_5783(class_3417.field_14559, PokeAdventureAudio.effects(1.0f), 1.0f);
                        }
                    } else {
                        if (field_22787 != null) {
                            field_22787.field_1724.method_5783(class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                        }
                    }
                    return true;
                }

                // CLIC NON
                if (mx >= boxX + 130 && mx < boxX + 230 && my >= btnY && my < btnY + 20) {
                    // Cancel clears the key and the field selection, so a later machine confirm
                    // does not inherit a plot number.
                    showRepairConfirmKey = null;
                    selectedFieldY = -1;
                    selectedFieldX = -1;
                    selectedFieldPlot = 0;
                    if (field_22787 != null) {
                        field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(1.0f), 1.0f);
                    }
                    return true;
                }
                return true; // Consomme les clics hors des boutons
            }
            return super.method_25402(mx, my, button);
        }

        // Offline hit boxes mirror drawOfflineScreen: a 140-px card centred on screen, 90x20
        // buttons at cardY+98, Retry at cx-100 and Quit at cx+10.
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;
        int cardH = 140;
        int cardY = cy - cardH / 2;

        // Bouton Réessayer
        int btnW = 90;
        int btnH = 20;
        int btnY = cardY + 98;
        int btn1X = cx - btnW - 10;
        int btn2X = cx + 10;

        if (mx >= btn1X && mx < btn1X + btnW && my >= btnY && my < btnY + btnH) {
            if (field_22787 != null && field_22787.field_1724 != null) {
                field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(1.0f), 1.0f);
            }
            // Retry marks both loads pending and requests them again. The loading label stays
            // until both replies or failures clear the flags.
            isMapLoading = true;
            isStatusLoading = true;
            loadLabMapFromBackend();
            fetchStatus();
            return true;
        }

        // Bouton Quitter
        if (mx >= btn2X && mx < btn2X + btnW && my >= btnY && my < btnY + btnH) {
            if (field_22787 != null && field_22787.field_1724 != null) {
                field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
            }
            if (field_22787 != null) {
                field_22787.method_1507(parentScreen);
            }
            return true;
        }

        return true;
    }

    /**
     * Draws the grid in tile units under one camera translation. The first pass draws plain tiles
     * and per-tile construction markers; the second draws multi-tile structures over them. Then
     * come the intro objective marker, presence markers and the avatar. With highlightOnly, only
     * the current guide step's tile(s), and possibly the avatar, are drawn above the dim layer.
     */
    private void drawTilemap(class_332 context, int centerX, int centerY, int tileSize, boolean highlightOnly, float delta) {
        int limitH = labRoom != null ? labRoom.length : 0;
        
        // 1. Calculer les coordonnées de dessin fluides du joueur
        float renderPlayerX;
        float renderPlayerY;
        // The player position is recomputed from stepTicks plus the partial tick so motion stays
        // smooth between ticks. stepTicks 2 with delta 0.5 gives progress 0.625.
        if (isMoving) {
            float moveProgress = Math.min(1.0f, (stepTicks + delta) / TOTAL_STEP_TICKS);
            renderPlayerX = startX + (targetX - startX) * moveProgress;
            renderPlayerY = startY + (targetY - startY) * moveProgress;
        } else {
            renderPlayerX = playerX;
            renderPlayerY = playerY;
        }

        // 2. Calculer les coordonnées caméra lissées (interpolation pendant le dialogue de guidage)
        float renderCamX = isGuiding ? (prevCameraX + (cameraX - prevCameraX) * delta) : renderPlayerX;
        float renderCamY = isGuiding ? (prevCameraY + (cameraY - prevCameraY) * delta) : renderPlayerY;

        // Camera shift relative to smooth render-time coordinates
        context.method_51448().method_22903();
        // The translation puts the camera tile's centre on the screen centre. With centerX 240,
        // tileSize 48 and camera x 4 the offset is 24, so tile 4 spans 216 to 264 around 240.
        context.method_51448().method_46416(
                (float) centerX - (float) tileSize / 2 - renderCamX * tileSize,
                (float) centerY - (float) tileSize / 2 - renderCamY * tileSize,
                0);
        
        // Rendu des carreaux simples (1x1) en premier (Couche du sol et objets de base)
        for (int y = 0; y < limitH; y++) {
            int limitW = labRoom[y] != null ? labRoom[y].length : 0;
            for (int x = 0; x < limitW; x++) {
                String type = labRoom[y][x];
                
                // Multi-tile cells wait for the second pass, so structures cover floor drawn by
                // neighbouring cells.
                if (isMultiTile(type)) continue; // sauté pour l'instant
                
                if (highlightOnly) {
                    boolean highlight = false;
                    // Guide steps 0 and 1 highlight the player's own tile. Steps 2 to 6 each
                    // highlight one landmark, found by name or letter code. Any later step
                    // highlights no tile.
                    if (guideIndex == 0 || guideIndex == 1) {
                        highlight = (x == playerX && y == playerY);
                    } else if (guideIndex == 2) {
                        int[] c = findTileCoords("PC_TERMINAL", "X");
                        highlight = (x == c[0] && y == c[1]);
                    } else if (guideIndex == 3) {
                        int[] c = findTileCoords("GENERATOR", "Y");
                        highlight = (x == c[0] && y == c[1]);
                    } else if (guideIndex == 4) {
                        int[] c = findTileCoords("NURSERY_MACHINE", "R");
                        highlight = (x == c[0] && y == c[1]);
                    } else if (guideIndex == 5) {
                        int[] c = findTileCoords("NPC_SAFARI_GUIDE", "J");
                        highlight = (x == c[0] && y == c[1]);
                    } else if (guideIndex == 6) {
                        int[] c = findTileCoords("NPC_MERCHANT", "H");
                        highlight = (x == c[0] && y == c[1]);
                    }
                    if (!highlight) continue;
                }

                int tileX = x * tileSize;
                int tileY = y * tileSize;

                this.renderingTileX = x;
                this.renderingTileY = y;
                renderTile(context, type, tileX, tileY, tileSize);

                // Bandeau de progression de construction
                String interTile = extractInteractiveTile(type);
                // Maps a machine tile to its construction key. MINI_FIELD resolves to the plot's
                // own key from the field state, or null when the plot has none, which skips both
                // markers below.
                String machineKey = switch (interTile) {
                    case "PC_TERMINAL", "X" -> "pc";
                    case "GENERATOR", "Y" -> "generator";
                    case "ATELIER", "Z" -> "atelier";
                    case "MINI_FIELD", "M" -> {
                        String key = PokeAdventureFieldTiles.constructionKey(fieldPlotsState, x, y);
                        yield key.isBlank() ? null : key;
                    }
                    case "NURSERY_MACHINE", "R" -> "nursery";
                    case "FURNACE", "U" -> "furnace";
                    case "MINE_STATION", "N" -> "mine";
                    case "STUDY_CENTER", "E" -> "study";
                    case "BUILDERS_BARRACKS", "Q" -> "builders_barracks";
                    default -> null;
                };
                if (machineKey != null && !highlightOnly) {
                    // An entry with time left gets a darkened tile, a 28x3 bar 8 px above it and a
                    // countdown; duration defaults to 60 s. Duration 60 with 15 s remaining gives
                    // 0.75, a 21-px fill.
                    JsonObject constr = getConstructionData(machineKey);
                    if (constr != null) {
                        int rem = constr.get("remaining_seconds").getAsInt();
                        int dur = constr.has("duration_seconds") ? constr.get("duration_seconds").getAsInt() : 60;
                        if (rem > 0) {
                            context.method_25294(tileX, tileY, tileX + tileSize, tileY + tileSize, 0x50000000);
                            int barW = 28;
                            int barH = 3;
                            int barX = tileX + (tileSize - barW) / 2;
                            int barY = tileY - 8;
                            context.method_25294(barX - 1, barY - 1, barX + barW + 1, barY + barH + 1, 0xFF000000);
                            float pct = dur - rem;
                            pct = pct / dur;
                            if (pct < 0f) pct = 0f;
                            if (pct > 1f) pct = 1f;
                            int filledW = Math.round(pct * barW);
                            context.method_25294(barX, barY, barX + filledW, barY + barH, 0xFF81C784);
                            String remStr = formatTime(rem);
                            int textW = field_22793.method_1727(remStr);
                            context.method_51433(field_22793, remStr, tileX + tileSize / 2 - textW / 2, barY - 10, 0xFFFFCA28, true);
                        }
                    } else if (!PokeAdventureFieldTiles.marker(interTile) && machineLevel(machineKey) <= 0) {
                        // Effet visuel si la machine est "à construire" (niveau 0)
                        context.method_25294(tileX, tileY, tileX + tileSize, tileY + tileSize, 0x70000000);
                        // The warning sign shows on alternate 15-tick phases. Field tiles are
                        // excluded by the condition above because renderFieldPlotTile already
                        // draws their state.
                        long time = (animTicks / 15) % 2;
                        if (time == 0) {
                            context.method_25300(field_22793, "⚠", tileX + tileSize / 2, tileY + 4, 0xFFFF5252);
                        }
                    }
                }
            }
        }
        
        // Rendu des carreaux multi-tuiles ensuite (bâtiments, afin d'écraser le sol)
        for (int y = 0; y < limitH; y++) {
            int limitW = labRoom[y] != null ? labRoom[y].length : 0;
            for (int x = 0; x < limitW; x++) {
                String type = labRoom[y][x];
                
                if (!isMultiTile(type)) continue; // déjà rendu en strate 1 ou vide

                // Highlighting of multi-tile structures mirrors guide steps 2 to 6 of the first
                // pass; the player-tile steps do not apply to structures.
                if (highlightOnly) {
                    boolean highlight = false;
                    if (guideIndex == 2) {
                        int[] c = findTileCoords("PC_TERMINAL", "X");
                        highlight = (x == c[0] && y == c[1]);
                    } else if (guideIndex == 3) {
                        int[] c = findTileCoords("GENERATOR", "Y");
                        highlight = (x == c[0] && y == c[1]);
                    } else if (guideIndex == 4) {
                        int[] c = findTileCoords("NURSERY_MACHINE", "R");
                        highlight = (x == c[0] && y == c[1]);
                    } else if (guideIndex == 5) {
                        int[] c = findTileCoords("NPC_SAFARI_GUIDE", "J");
                        highlight = (x == c[0] && y == c[1]);
                    } else if (guideIndex == 6) {
                        int[] c = findTileCoords("NPC_MERCHANT", "H");
                        highlight = (x == c[0] && y == c[1]);
                    }
                    if (!highlight) continue;
                }

                int tileX = x * tileSize;
                int tileY = y * tileSize;

                this.renderingTileX = x;
                this.renderingTileY = y;
                renderTile(context, type, tileX, tileY, tileSize);
            }
        }

        // The objective marker bobs by up to 2 px on a sine of animTicks/6 and shows on alternate
        // 12-tick phases. If the objective tile is absent, findTileCoords places it on the
        // player's tile.
        if (!highlightOnly && intro.isActive()) {
            // Repère de l'objectif d'intro : ▼ clignotant au-dessus du tile
            // cible, avec une oscillation verticale discrète.
            String objectiveTile = intro.objectiveTile();
            if (objectiveTile != null && !objectiveTile.isEmpty()) {
                int[] target = findTileCoords(objectiveTile, introObjectiveFallback(objectiveTile));
                int markerX = target[0] * tileSize;
                int markerY = target[1] * tileSize;
                float bob = (float) Math.sin(animTicks / 6.0) * 2.0f;
                if ((animTicks / 12) % 2 == 0) {
                    // The centered text call takes an integer y — round the bob.
                    context.method_25300(field_22793, "▼",
                        markerX + tileSize / 2, Math.round(markerY - 10 + bob), 0xFFFFCA28);
                }
            }
        }

        // Presence markers are drawn in map space under the same translation, before the avatar,
        // so the local player is drawn on top.
        if (!highlightOnly) labPresence.draw(context, field_22793, tileSize);

        // --- TRACÉE DU JOUEUR ---
        boolean shouldDrawPlayer = !highlightOnly || guideIndex <= 1;
        if (shouldDrawPlayer) {
            // Centrement fluide : coordonnée logique * tailleTile
            float playerScreenX = renderPlayerX * tileSize;
            float playerScreenY = renderPlayerY * tileSize;
            
            int pV;
            String forcedDir = intro.forcedDirection();
            String facing = forcedDir.isEmpty() ? playerDir : forcedDir;
            // Each facing uses a 256-px row of the 1024x1024 trainer sheet. UP shares BACK's row,
            // and unknown values fall to FRONT.
            switch (facing) {
                default: case "FRONT":  pV = 0; break;
                case "BACK":
                case "UP": pV = 256; break;
                case "LEFT": pV = 512; break;
                case "RIGHT": pV = 768; break;
            }
            
            // The walk frame derives from the interpolated progress so it
            // advances every rendered frame, not only on the tick step.
            int walkFrame = 0;
            if (isMoving) {
                // The frame advances twice per tile walk, and the four-frame cycle spans two
                // tiles. totalMoveTicks 5 with delta 0.5 gives 1.375 × 2 = 2.75, so frame 2 at
                // source column 512.
                float continuousProgress = (totalMoveTicks + delta) / TOTAL_STEP_TICKS;
                walkFrame = ((int)(continuousProgress * 2)) % 4;
            }
            int pU = walkFrame * 256;

            var playerMatrices = context.method_51448();
            playerMatrices.method_22903();
            playerMatrices.method_46416(playerScreenX, playerScreenY, 0);
            // Sprite tilt driven by the intro: rotation around the tile centre.
            float tilt = intro.spriteRotationDegrees();
            // Rotation is applied about the tile centre: translate there, rotate, translate back.
            // Angles of 0.01 degrees or less skip it.
            if (Math.abs(tilt) > 0.01f) {
                playerMatrices.method_46416((float) tileSize / 2, (float) tileSize / 2, 0);
                playerMatrices.method_22907(class_7833.field_40718.rotationDegrees(tilt));
                playerMatrices.method_46416(-(float) tileSize / 2, -(float) tileSize / 2, 0);
            }
            // Chaque vue de la planche est un bloc 256x256.
            context.method_25293(TRAINER_SPRITESHEET, 0, 0, tileSize, tileSize, pU, pV, 256, 256, 1024, 1024);
            playerMatrices.method_22909();

            // Intro exclamation
            if (intro.showExclamation()) {
                intro.renderExclamation(context, field_22793,
                    Math.round(playerScreenX), Math.round(playerScreenY), tileSize);
            }
        }

        // Pops the camera translation pushed at the start of the method.
        context.method_51448().method_22909();
    }

    /**
     * Key routing in priority order: wake veil (only F5 acts), loading, confirm overlay, intro,
     * guided tutorial, J journal, rock-mining lock, directions, then menus, interaction and chat.
     * Without player data or a grid, only Escape and chat shortcuts act, and every key is
     * consumed.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (wakeFadeTicks > 0) {
            // F5 re-requests status and map only when no load is pending, so repeated presses do
            // not stack requests.
            if (keyCode == 294 && !isMapLoading && !isStatusLoading) { // F5
                isMapLoading = true; isStatusLoading = true;
                fetchStatus(); loadLabMapFromBackend();
            }
            return true;
        }
        if (playerData != null && labRoom != null) {
            // While loading, every key is swallowed, direction presses included, so heldDirKeys
            // only fills once the lab is ready.
            if (isMapLoading || isStatusLoading) return true;
            // --- CONFIRMATION OVERLAY KEY HANDLING ---
            if (showRepairConfirmKey != null && playerData != null) {
                // Escape cancels the overlay and clears the field selection, the same as the
                // Cancel button.
                if (keyCode == 256) { // ESCAPE
                    showRepairConfirmKey = null;
                    selectedFieldY = -1;
                    selectedFieldX = -1;
                    selectedFieldPlot = 0;
                    if (field_22787 != null) {
                        field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), 1.0f, 1.0f);
                    }
                    return true;
                }
                if (keyCode == 257 || keyCode == 32 || keyCode == 69) { // ENTRÉE, ESPACE ou E
                    // Confirm keys act like the Yes button, including the affordability recheck
                    // and refusal sound.
                    PokeAdventureUi.MachineCost cost = "field".equals(showRepairConfirmKey)
                            && selectedFieldPlot > 0
                        ? PokeAdventureLaboratoryCatalog.fieldPlotCost(selectedFieldPlot)
                        : PokeAdventureUi.getRepairCost(showRepairConfirmKey);
                    if (cost.affordable(playerData)) {
                        repairMachine(showRepairConfirmKey);
                        showRepairConfirmKey = null;
                        if (field_22787 != null) {
                            field_22787.field_1724.method_5783(class_3417.field_14559, 1.0f, 1.0f);
                        }
                    } else {
                        if (field_22787 != null) {
                            field_22787.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                        }
                    }
                    return true;
                }
                // While the overlay is up, only chat shortcuts pass through; every other key is
                // consumed.
                if (PokeAdventureChatHelper.handleChatKeyPress(this, field_22787, keyCode, scanCode)) return true;
                return true; // Ignore les autres touches pendant la confirmation
            }

            // --- INTRO CINEMATIC: keyboard controls ---
            if (intro.isBusy()) {
                if (PokeAdventureChatHelper.handleChatKeyPress(this, field_22787, keyCode, scanCode)) return true;
                if (intro.keyPressed(keyCode)) return true;
            }

            if (isGuiding) {
                // Advancing / skipping the guided tutorial text
                if (keyCode == 257 || keyCode == 32 || keyCode == 69) { // ENTRÉE, ESPACE ou E
                    nextGuideDialog();
                    return true; // consume
                }
                // Let chat keys still pass through so the player can type
                // messages during the overlay.
                if (PokeAdventureChatHelper.handleChatKeyPress(this, field_22787, keyCode, scanCode)) return true;
                // Unconsumed keys during guidance go to the base handler and never move the
                // avatar.
                return super.method_25404(keyCode, scanCode, modifiers);
            }

            // --- JOURNAL DE BORD (J) ---
            if (keyCode == 74 /*J*/ && !isMoving) {
                if (field_22787 != null) {
                    field_22787.method_1507(new PokeAdventureJournalScreen(this, "journal", null));
                }
                return true;
            }

            // While a rock is being broken, swallow direction keys so the
            // player doesn't queue up a direction.
            if (breakingRockKey != null && isDirectionKey(keyCode)) {
                // The lock lasts until the mining operation finishes or is cancelled, because
                // breakingRockKey is cleared only there.
                return true;
            }

            // --- KEYBOARD CONTROLS ---
            // Direction keys:
            // - held-key semantics: last key = current target
            // - mid-walk input is buffered until the next tile lands
            // - a new direction at rest first turns the avatar (short pivot)
            if (isDirectionKey(keyCode)) {
                // A repeated press moves the key to the front, so the latest press is the active
                // direction. A press during a walk is also buffered, so a quick tap released
                // before landing still steps once the walk ends.
                heldDirKeys.remove((Integer) keyCode);
                heldDirKeys.addFirst((Integer) keyCode);
                if (isMoving) {
                    bufferedDirKey = keyCode;
                } else {
                    tryStep(keyCode);
                }
                return true;
            }

            // Any other key during a move is swallowed (action keys)
            if (isMoving) return true;

            // Escape : Ouvrir le Side Menu 4G
            if (keyCode == 256) {
                if (field_22787 != null) field_22787.method_1507(new PokeAdventureSideMenu4GScreen(this));
                return true;
            }
            // Touche X : Ouvrir également le menu 4G
            if (keyCode == 88) {
                if (field_22787 != null) field_22787.method_1507(new PokeAdventureSideMenu4GScreen(this));
                return true;
            }
            // Touche J (Quêtes) : Ouvrir le panneau de mission
            if (keyCode == 74) {
                if (field_22787 != null) field_22787.method_1507(new PokeAdventureQuestScreen(this));
                return true;
            }
            // The rock policy helper defines which keys interact; the confirm overlay checks
            // Enter, Space and E directly.
            if (PokeAdventureRockPolicy.isInteractionKey(keyCode)) {
                // Touche d'interaction
                triggerInteraction();
                return true;
            }

            // Raccourcis du chat
            if (PokeAdventureChatHelper.handleChatKeyPress(this, field_22787, keyCode, scanCode)) return true;
            
            return super.method_25404(keyCode, scanCode, modifiers);
        }
        
        // With no player data or grid, Escape returns to the parent, chat shortcuts still work,
        // and every other key is consumed.
        if (keyCode == 256) { /* Echap */
            if (field_22787 != null) field_22787.method_1507(parentScreen);
            return true;
        }
        if (PokeAdventureChatHelper.handleChatKeyPress(this, field_22787, keyCode, scanCode)) return true;
        return true;
    }

    /**
     * Release a held direction key — letting other held keys become the new
     * target naturally (most recently pressed wins).
     */
    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        // Only the released key leaves the list, so the next-most-recent held key becomes active
        // on the following tick.
        if (isDirectionKey(keyCode)) {
            heldDirKeys.remove((Integer) keyCode);
            return true;
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    private boolean isDirectionKey(int keyCode) {
        // Accepts both Z/Q/S/D and W/A/S/D letter layouts plus the arrow keys; tryStep maps each
        // group to one direction.
        return keyCode == 87 || keyCode == 90 || keyCode == 265 // Z/W/↑
            || keyCode == 83 || keyCode == 264                  // S/↓
            || keyCode == 65 || keyCode == 81 || keyCode == 263 // A/Q/←
            || keyCode == 68 || keyCode == 262;                 // D/→
    }

    /**
     * Apply a single direction-key step. Returns true if the avatar turned or
     * started a move, false if the key is not a direction or the target is
     * blocked or unchanged.
     */
    private boolean tryStep(int keyCode) {
        // Up keys decrease y and set BACK; down keys increase y and set FRONT. Screen y grows
        // downward, matching the grid rows.
        int newX = playerX;
        int newY = playerY;
        String reqDir;

        if (keyCode == 87 || keyCode == 90 || keyCode == 265) { newY = playerY - 1; reqDir = "BACK"; }
        else if (keyCode == 83 || keyCode == 264) { newY = playerY + 1; reqDir = "FRONT"; }
        else if (keyCode == 65 || keyCode == 81 || keyCode == 263) { newX = playerX - 1; reqDir = "LEFT"; }
        else if (keyCode == 68 || keyCode == 262) { newX = playerX + 1; reqDir = "RIGHT"; }
        else return false;

        // Pivot: a new direction at rest only turns the avatar, with 2 ticks
        // of delay before walking.
        if (!isMoving && !reqDir.equals(playerDir)) {
            playerDir = reqDir;
            pivotTicks = 2;
            return true;
        }

        // Clamp to safe inner bounds
        newX = Math.max(1, Math.min(mapWidth - 2, newX));
        newY = Math.max(1, Math.min(mapHeight - 2, newY));
        
        String tileType = getTileAt(newX, newY);
        // Cells outside the grid read as empty and are treated as walls.
        if (tileType.isEmpty()) tileType = "WALL";
        boolean walkable = isTileWalkable(newX, newY, tileType);

        // A walk starts from the current visual position and sets the logical tile at once. The
        // camera target follows for the modes that lerp toward it.
        if (walkable && (newX != playerX || newY != playerY)) {
            startX = visualX;   // Début au lissage visuel actuel
            startY = visualY;
            playerX = newX;
            playerY = newY;
            targetX = newX;
            targetY = newY;
            stepTicks = 0;
            isMoving = true;
            cameraTargetX = newX;
            cameraTargetY = newY;
            return true;
        }
        // Wall hit — soft cue, throttled to avoid stacking when held
        // against a wall (one every 8 ticks).
        if (!walkable && heldDirKeys.peekFirst() != null
                && heldDirKeys.peekFirst() == keyCode
                && animTicks % 8 == 0
                && field_22787 != null && field_22787.field_1724 != null) {
            // The bump sound plays only for the front held key, not for buffered presses, and only
            // on ticks where animTicks is a multiple of 8. A step clamped back onto the current
            // tile returns false without any sound.
            field_22787.field_1724.method_5783(ModSounds.WALL_BUMP, PokeAdventureAudio.effects(0.30f), 1.0f);
        }
        return false;
    }

    /**
     * The first press reveals the whole line; the next advances, resetting the typewriter and
     * retargeting the camera. After the last step it claims the reward, and presses are ignored
     * while that claim is pending.
     */
    private void nextGuideDialog() {
        if (guideClaimSending) return;
        String activeText = guideText();

        if (textLength < activeText.length()) {
            textLength = activeText.length();
            return;
        }

        if (field_22787 != null && field_22787.field_1724 != null) {
            field_22787.field_1724.method_5783(class_3417.field_15015.comp_349(), PokeAdventureAudio.effects(0.5f), 1.0f);
        }
        if (guideIndex < PokeAdventureWakeGuide.size() - 1) {
            guideIndex++;
            textLength = 0;
            snapCameraToGuideStep(guideIndex);
        }
        else {
            claimTutorialRewards();
        }
    }

    /**
     * Claim the tutorial reward once the player has read the final step.
     * Merges the returned player row into our local playerData.
     */
    private void claimTutorialRewards() {
        // Invalidates the status gate before sending and again when the reply arrives, so a
        // /status reply started earlier is not applied over the claimed player row. On success,
        // guidance ends, the camera target returns to the player, the intro is resynced and status
        // is refetched. On failure, guidance stays open and the key can retry.
        if (field_22787 == null || field_22787.field_1724 == null) return;
        if (guideClaimSending) return;
        guideClaimSending = true;
        statusGate.invalidate();
        PokeAdventureHttp.json("/tutorial/claim", new JsonObject()).thenAccept(obj -> field_22787.execute(() -> {
                    guideClaimSending = false;
                    statusGate.invalidate();
                    if (obj.has("player")) playerData = obj.getAsJsonObject("player");
                    isGuiding = false;
                    cameraTargetX = playerX;
                    cameraTargetY = playerY;
                    intro.syncStage(introStage());
                    intro.setDiagnosticPending(needsStationLog() && hasStarter());
                    if (field_22787.field_1724 != null) {
                        field_22787.field_1724.method_5783(class_3417.field_15195, PokeAdventureAudio.effects(0.8f), 1.0f);
                    }
                    fetchStatus();
        })).exceptionally(error -> {
            if (field_22787 != null) field_22787.execute(() -> { guideClaimSending = false; notifyRepairError(error); });
            return null;
        });
    }

    /**
     * Interaction E with the bag: once the intro is past stage 0 it goes
     * straight to Starter Selection; otherwise the bag is opened on the
     * backend, its loot shown in the bag dialogue, then Starter Selection.
     */
    private void openIntroBag() {
        if (field_22787 == null || field_22787.field_1724 == null || bagRequestInFlight) return;
        if (intro.stage() > 0) {
            field_22787.method_1507(new PokeAdventureStarterSelectionScreen(this));
            return;
        }
        // Every failure and non-success reply goes straight to starter selection, as does empty
        // loot; only non-empty loot shows the bag dialogue first.
        bagRequestInFlight = true;

        JsonObject body = new JsonObject();
        body.addProperty("uuid", field_22787.field_1724.method_5845());
        PokeAdventureHttp.sendAsync(
                PokeAdventureHttp.newBuilder().uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/intro/bag"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build(),
                HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    bagRequestInFlight = false;
                    JsonObject obj = null;
                    try { obj = JsonParser.parseString(res.body()).getAsJsonObject(); } catch (Exception e) { obj = null; }
                    if (obj == null || !obj.has("success") || !obj.get("success").getAsBoolean()) {
                        field_22787.method_1507(new PokeAdventureStarterSelectionScreen(this));
                        return;
                    }
                    if (obj.has("player") && obj.get("player").isJsonObject()) {
                        playerData = obj.getAsJsonObject("player");
                    }
                    // The stage defaults to 1 when the reply omits intro_stage.
                    intro.syncStage(obj.has("intro_stage")
                        ? obj.get("intro_stage").getAsInt()
                        : 1);
                    JsonObject loot = obj.has("loot") && obj.get("loot").isJsonObject()
                        ? obj.getAsJsonObject("loot") : new JsonObject();

                    if (field_22787.field_1724 != null) {
                        field_22787.field_1724.method_5783(class_3417.field_15197,
                            PokeAdventureAudio.effects(1.0f), 1.1f);
                    }
                    if (loot.size() == 0) {
                        field_22787.method_1507(new PokeAdventureStarterSelectionScreen(this));
                        return;
                    }
                    // The dialogue's callback opens starter selection once the loot has been
                    // shown.
                    intro.startBagDialogue(loot, () -> {
                        if (field_22787 != null) field_22787.method_1507(new PokeAdventureStarterSelectionScreen(this));
                    });
                });
            })
            .exceptionally(ex -> {
                if (field_22787 != null) field_22787.execute(() -> {
                    bagRequestInFlight = false;
                    field_22787.method_1507(new PokeAdventureStarterSelectionScreen(this));
                });
                return null;
            });
    }

    /** Intro stage sync with the backend, best-effort. */
    void introRequestStage(int stage) {
        // Posts the requested stage. A stage in the reply is synced, parse errors are ignored, and
        // player data is refreshed after any HTTP reply. Transport failures are silent.
        if (field_22787 == null || field_22787.field_1724 == null) return;
        JsonObject body = new JsonObject();
        body.addProperty("uuid", field_22787.field_1724.method_5845());
        body.addProperty("stage", stage);
        PokeAdventureHttp.sendAsync(
                PokeAdventureHttp.newBuilder().uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/poke-adventure/intro/advance"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build(),
                HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    try {
                        JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                        if (obj.has("intro_stage")) intro.syncStage(obj.get("intro_stage").getAsInt());
                    } catch (Exception ignored) {}
                    refreshPlayerData();
                });
            })
            .exceptionally(ex -> null);
    }

    /**
     * Handles the interaction key against the tile in front of the avatar. Order matters:
     * pokeballs and rocks act before the starter check, and the suitcase also matches the tile
     * underfoot. Every later station requires a starter, and machines go through openMachine for
     * construction and repair gating.
     */
    private void triggerInteraction() {
        if (field_22787 == null || field_22787.field_1724 == null) return;
        if (intro.isBusy()) return; // VN scenes never hijack machines
        
        // At (3,5) facing LEFT the checked tile is (2,5). Cells outside the grid read as empty and
        // match nothing.
        int facingX = playerX;
        int facingY = playerY;
        switch (playerDir) {
            case "FRONT": facingY++; break;
            case "BACK": facingY--; break;
            case "LEFT": facingX--; break;
            case "RIGHT": facingX++; break;
        }
        
        String facingTileRaw = getTileAt(facingX, facingY);
        String facingTile = extractInteractiveTile(facingTileRaw);
        
        String currentTileRaw = getTileAt(playerX, playerY);
        String currentTile = extractInteractiveTile(currentTileRaw);

        // --- INTERACTION AVEC LES POKEBALLS D’HERBE ---
        if (facingTile.startsWith("PKB")) {
            // The x_y key matches the one built when rendering and walking. An already collected
            // ball ignores the key without sending a request.
            String key = facingX + "_" + facingY;
            if (collectedPokeballs.contains(key)) return; // Déjà collecté
            
            String uuid = field_22787.field_1724.method_5845();
            String backendUrl = VelneZaConfig.getResolvedBackendUrl();
            JsonObject body = new JsonObject();
            body.addProperty("uuid", uuid);
            body.addProperty("mapId", "laboratory");
            body.addProperty("x", facingX);
            body.addProperty("y", facingY);

            PokeAdventureHttp.sendAsync(
                    PokeAdventureHttp.newBuilder().uri(URI.create(backendUrl + "/api/poke-adventure/map/collect-pokeball"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                        .build(),
                    HttpResponse.BodyHandlers.ofString())
                .thenAccept(res -> {
                    if (field_22787 == null) return;
                    field_22787.execute(() -> {
                        try {
                            JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                            // Success marks the ball locally before the refresh, so it disappears
                            // and becomes walkable at once. An error reply is shown in chat, and
                            // malformed replies are ignored.
                            if (obj.has("success") && obj.get("success").getAsBoolean()) {
                                collectedPokeballs.add(key);
                                if (field_22787.field_1724 != null) {
                                    field_22787.field_1724.method_5783(class_3417.field_15197, PokeAdventureAudio.effects(1.0f), 1.0f);
                                    field_22787.field_1724.method_7353(class_2561.method_43470("§a" + obj.get("rewardMsg").getAsString()), false);
                                }
                                refreshPlayerData();
                            } else if (obj.has("error")) {
                                if (field_22787.field_1724 != null) {
                                    field_22787.field_1724.method_5783(class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
                                    field_22787.field_1724.method_7353(class_2561.method_43470("§c" + obj.get("error").getAsString()), false);
                                }
                            }
                        } catch (Exception ignored) {}
                    });
                })
                .exceptionally(ex -> null);
            return;
        }

        // --- INTERACTION AVEC LES ROCHERS ---
        if (PokeAdventureRockPolicy.isRock(facingTile)) {
            String key = facingX + "_" + facingY;
            // One rock at a time: a second press, or a rock already broken, is ignored. A fresh
            // request id and start time cover the whole operation, so retries and the pending
            // countdown refer to the same attempt.
            if (collectedRocks.contains(key) || breakingRockKey != null) return;
            breakingRockKey = key;
            breakingRockType = facingTile;
            breakingRockRequestId = UUID.randomUUID().toString();
            breakingRockOperationStartedAtMs = System.currentTimeMillis();
            // The countdown is set nonzero and the request goes out now. The tick handler re-sends
            // only when the countdown reaches zero with no request in flight.
            breakingRockTicks = 1;
            breakRock(key);
            if (field_22787.field_1724 != null) {
                field_22787.field_1724.method_5783(class_3417.field_14658, PokeAdventureAudio.effects(0.8f), 0.85f);
            }
            return;
        }

        // Ouverture de la valise
        if ("SUITCASE".equals(facingTile) || "O".equals(facingTile) || "SUITCASE".equals(currentTile) || "O".equals(currentTile)) {
            field_22787.field_1724.method_5783(class_3417.field_14982, PokeAdventureAudio.effects(1.0f), 1.0f);
            if (pokemons == null || pokemons.size() == 0) {
                // Bag sequence, then Starter Selection.
                openIntroBag();
            } else {
                field_22787.field_1724.method_7353(class_2561.method_43470("§cLa valise est vide. Vous avez déjà pris votre starter !"), false);
            }
            return;
        }

        // Every remaining station needs a starter.
        if (pokemons == null || pokemons.size() == 0) {
            field_22787.field_1724.method_5783(class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
            field_22787.field_1724.method_7353(class_2561.method_43470("§cVous devez d'abord récupérer votre Pokémon de départ dans la valise au milieu du labo !"), false);
            return;
        }

        field_22787.field_1724.method_5783(class_3417.field_14962, PokeAdventureAudio.effects(0.8f), 1.2f);

        if ("ATELIER".equals(facingTile) || "Z".equals(facingTile)) {
            openMachine("atelier", () -> new PokeAdventureApricornCraftScreen(this));
            return;
        }

        if ("MINI_FIELD".equals(facingTile) || "M".equals(facingTile)) {
            interactFieldPlot(facingX, facingY);
            return;
        }

        // The safari terminal and the guide both open zone selection. On a hunt registry step the
        // briefing plays first, once, marked as shown before it starts.
        if ("SAFARI_TERMINAL".equals(facingTile) || "I".equals(facingTile) || "NPC_SAFARI_GUIDE".equals(facingTile) || "J".equals(facingTile)) {
            // On a hunt-flavoured registry step, a one-time briefing plays
            // before the Zone Select hub.
            if (needsHuntBriefing()) {
                huntBriefingShown = true;
                intro.startHuntBriefing(() -> {
                    if (field_22787 != null) field_22787.method_1507(new PokeAdventureZoneSelectScreen(this));
                });
                return;
            }
            field_22787.method_1507(new PokeAdventureZoneSelectScreen(this));
            return;
        }

        if ("NPC_MERCHANT".equals(facingTile) || "H".equals(facingTile)) {
            // At intro stage 4 the merchant briefing plays, then stage 5 is requested and the
            // market opens; at any other stage the market opens directly.
            if (intro.stage() == 4) {
                // Merchant briefing, then the shop
                intro.startMerchantBriefing(() -> {
                    introRequestStage(5);
                    if (field_22787 != null) {
                        field_22787.method_1507(new PokeAdventureJournalScreen(this, "market", null));
                    }
                });
                return;
            }
            field_22787.method_1507(new PokeAdventureJournalScreen(this, "market", null));
            return;
        }

        if ("NPC_SHOP_UPGRADES".equals(facingTile) || "V".equals(facingTile)) {
            field_22787.method_1507(new PokeAdventureShopScreen(this, "NPC_SHOP_UPGRADES"));
            return;
        }

        if ("PC_TERMINAL".equals(facingTile) || "X".equals(facingTile)) {
            // While the station log is owed, the PC opens it instead of the PC screen.
            if (needsStationLog()) {
                // The archive terminal opens the station log while it is still owed.
                field_22787.method_1507(new PokeAdventureStationLogScreen(this, playerData, true));
                return;
            }
            field_22787.method_1507(new PokeAdventurePcScreen(this));
            return;
        }

        if ("GENERATOR".equals(facingTile) || "Y".equals(facingTile)) {
            openMachine("generator", () -> new PokeAdventureGeneratorScreen(this));
            return;
        }

        if ("NURSERY_MACHINE".equals(facingTile) || "R".equals(facingTile)) {
            openMachine("nursery", () -> new PokeAdventureNurseryScreen(this));
            return;
        }

        if ("FURNACE".equals(facingTile) || "U".equals(facingTile)) {
            openMachine("furnace", () -> new PokeAdventureFurnaceScreen(this));
            return;
        }

        if ("MINE_STATION".equals(facingTile) || "N".equals(facingTile)) {
            openMachine("mine", () -> new PokeAdventureMiningScreen(this));
            return;
        }

        if ("STUDY_CENTER".equals(facingTile) || "E".equals(facingTile)) {
            openMachine("study", () -> new PokeAdventureStudyScreen(this));
            return;
        }

        if ("BUILDERS_BARRACKS".equals(facingTile) || "Q".equals(facingTile)) {
            openMachine("builders_barracks", () -> new PokeAdventureBuildersBarracksScreen(this));
            return;
        }
    }

    /**
     * Demande la destruction du rocher (clé "x_y") via /mining/rock ; une
     * réponse "pending" reprogramme la frappe, un succès marque le rocher
     * comme collecté.
     */
    private void breakRock(String key) {
        // Keys are x_y, so a key without exactly one underscore is dropped. The in-flight flag
        // allows one mining request at a time, and both callbacks clear it before changing any
        // other state.
        String[] parts = key.split("_");
        if (parts.length != 2) return;
        if (breakingRockRequestInFlight) return;
        breakingRockRequestInFlight = true;
        JsonObject body = new JsonObject();
        body.addProperty("scope", "LAB");
        body.addProperty("map_id", laboratoryMapId);
        body.addProperty("x", Integer.parseInt(parts[0]));
        body.addProperty("y", Integer.parseInt(parts[1]));
        body.addProperty("rock_type", breakingRockType);
        body.addProperty("request_id", breakingRockRequestId);

        PokeAdventureHttp.json("/mining/rock", body)
            .thenAccept(obj -> {
                if (field_22787 == null) return;
                field_22787.execute(() -> {
                    breakingRockRequestInFlight = false;
                    if (PokeAdventureUi.getBool(obj, "pending", false)) {
                        // A pending reply schedules the next attempt for when the operation should
                        // finish. Duration 1000 ms with 230 ms elapsed leaves 770 ms: 15.4 ticks
                        // at 50 ms each, rounded up to 16. The duration and the remaining wait are
                        // both floored at 50 ms, so the wait is at least one tick.
                        long duration = Math.max(50L, PokeAdventureUi.getInt(obj, "duration_ms", 1000));
                        long elapsed = Math.max(0L, System.currentTimeMillis() - breakingRockOperationStartedAtMs);
                        breakingRockTicks = Math.max(1,
                            (int) Math.ceil(Math.max(50L, duration - elapsed) / 50.0));
                        return;
                    }
                    // Success records the rock as collected, so it renders as floor and turns
                    // passable. It reports the reward, or a plain broken message when amount is 0,
                    // clears the operation and refreshes status for the new stock. A reply neither
                    // pending nor successful cancels mining.
                    if (obj.has("success") && obj.get("success").getAsBoolean()) {
                        collectedRocks.add(key);
                        field_22787.field_1724.method_5783(class_3417.field_15026, PokeAdventureAudio.effects(1.0f), 1.0f);
                        field_22787.field_1724.method_7353(class_2561.method_43470("§a" +
                            (PokeAdventureUi.getInt(obj, "amount", 0) > 0
                                ? "+" + obj.get("amount").getAsInt() + " " + PokeAdventureUi.getString(obj, "reward")
                                : "Roche brisée")), false);
                        breakingRockKey = null;
                        breakingRockRequestId = "";
                        breakingRockType = "";
                        breakingRockOperationStartedAtMs = 0L;
                        breakingRockTicks = 0;
                        fetchStatus(); // rafraîchit le stock dans playerData
                    } else {
                        cancelRockMining("Erreur de minage");
                    }
                });
            }).exceptionally(error -> {
                if (field_22787 != null) field_22787.execute(() -> {
                    breakingRockRequestInFlight = false;
                    String message = miningErrorMessage(error);
                    // Client errors (HTTP 4xx) and the known terminal codes cancel the operation.
                    // Any other failure keeps the rock locked and retries after 20 ticks with the
                    // same request id.
                    if (isTerminalMiningError(error, message)) {
                        cancelRockMining(message);
                    } else {
                        breakingRockTicks = 20;
                        if (field_22787.field_1724 != null) field_22787.field_1724.method_7353(
                            class_2561.method_43470("§eRoche : résultat en cours de resynchronisation…"), false);
                    }
                });
                return null;
            });
    }

    /**
     * Unwraps one level of cause, since failures from the async chain usually arrive wrapped. The
     * text falls back to mining_failed when the cause has no message.
     */
    private static String miningErrorMessage(Throwable error) {
        Throwable cause = error.getCause() == null ? error : error.getCause();
        return cause.getMessage() == null ? "mining_failed" : cause.getMessage();
    }

    /**
     * Terminal means stop retrying: an HTTP failure with status 400 to 499, or, for any other
     * error, a message containing one of the listed backend codes.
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
            || message.contains("mining_scope_invalid");
    }

    /**
     * Resets every field of the operation, the in-flight flag included, which releases the
     * direction lock and allows a new hit; the reason is reported in chat.
     */
    private void cancelRockMining(String message) {
        breakingRockKey = null;
        breakingRockRequestId = "";
        breakingRockType = "";
        breakingRockOperationStartedAtMs = 0L;
        breakingRockTicks = 0;
        breakingRockRequestInFlight = false;
        if (field_22787 != null && field_22787.field_1724 != null) {
            field_22787.field_1724.method_7353(class_2561.method_43470("§cRoche : " + message), false);
        }
    }

    /**
     * Remaining seconds of the construction with this key, read from the locally decremented
     * values; 0 when no such entry exists.
     */
    private int getConstructionRemainingSeconds(String key) {
        if (activeConstructions == null) return 0;
        for (int i = 0; i < activeConstructions.size(); i++) {
            JsonObject c = activeConstructions.get(i).getAsJsonObject();
            if (key.equals(c.get("structure_key").getAsString())) {
                return c.get("remaining_seconds").getAsInt();
            }
        }
        return 0;
    }

    /**
     * Returns the live entry, not a copy, so callers see the locally decremented
     * remaining_seconds.
     */
    private JsonObject getConstructionData(String key) {
        if (activeConstructions == null) return null;
        for (int i = 0; i < activeConstructions.size(); i++) {
            JsonObject c = activeConstructions.get(i).getAsJsonObject();
            if (key.equals(c.get("structure_key").getAsString())) {
                return c;
            }
        }
        return null;
    }

    /**
     * Shows the two largest units only: 3725 gives 1h 2m, 125 gives 2m 5s, 45 gives 45s. Seconds
     * are dropped once hours appear.
     */
    private static String formatTime(int seconds) {
        if (seconds >= 3600) {
            return (seconds / 3600) + "h " + ((seconds % 3600) / 60) + "m";
        } else if (seconds >= 60) {
            return (seconds / 60) + "m " + (seconds % 60) + "s";
        }
        return seconds + "s";
    }

    /**
     * Machine level from its player column. Missing player data, unknown keys, missing or null
     * columns and unreadable values all count as level 1, which is usable. Only an explicit 0 or
     * less prompts a repair.
     */
    private int machineLevel(String key) {
        if (playerData == null) return 1;
        String col = switch (key) {
            case "generator" -> "generator_level";
            case "atelier" -> "atelier_level";
            case "field" -> "field_level";
            case "nursery" -> "nursery_level";
            case "pc" -> "pc_level";
            case "furnace" -> "furnace_level";
            case "mine" -> "mine_level";
            case "study" -> "study_level";
            case "builders_barracks" -> "builders_barracks_level";
            default -> null;
        };
        if (col == null || !playerData.has(col) || playerData.get(col).isJsonNull()) return 1;
        try { return playerData.get(col).getAsInt(); } catch (Exception e) { return 1; }
    }

    /**
     * Display name. field_plot_N becomes Field #N or Champ n°N, so field_plot_3 gives Champ n°3 in
     * French. Other keys map by language, and unknown keys are returned as they are.
     */
    private static String machineName(String key) {
        if (key != null && key.startsWith("field_plot_")) {
            return (LanguageUtil.isEnglish() ? "Field #" : "Champ n°")
                + key.substring("field_plot_".length());
        }
        if (LanguageUtil.isEnglish()) return switch (key) {
            case "generator" -> "Power generator";
            case "atelier" -> "Workshop";
            case "field" -> "Mini-fields";
            case "nursery" -> "Nursery";
            case "furnace" -> "Furnace";
            case "mine" -> "Mine";
            case "study" -> "Study center";
            case "builders_barracks" -> "Builders barracks";
            default -> key;
        };
        return switch (key) {
            case "generator" -> "la Centrale Énergétique";
            case "atelier" -> "l'Atelier d'Apricorns";
            case "field" -> "le Mini-Champs";
            case "nursery" -> "la Nursery";
            case "furnace" -> "le Fourneau";
            case "mine" -> "la Station Minière";
            case "study" -> "le Centre d'Étude";
            case "builders_barracks" -> "la Caserne de Bâtisseurs";
            default -> key;
        };
    }

    /**
     * The Wild-Zone briefing fires once, on the registry steps
     * first_catch, second_catch or first_safari.
     */
    private boolean needsHuntBriefing() {
        // False once shown on this screen instance. The flag lives only on this instance, so a new
        // lab screen can show the briefing again.
        if (huntBriefingShown || registryStep == null) return false;
        String step = PokeAdventureUi.getString(registryStep, "key");
        return "first_catch".equals(step) || "second_catch".equals(step)
            || "first_safari".equals(step);
    }

    private boolean hasStarter() {
        return pokemons != null && pokemons.size() > 0;
    }

    /**
     * The station log is owed while the player's intro_diagnostic_at is blank.
     */
    private boolean needsStationLog() {
        return playerData != null
            && PokeAdventureUi.getString(playerData, "intro_diagnostic_at").isBlank();
    }

    /**
     * Cost summary for the prompt, or an ellipsis while the cost is unknown.
     */
    private static String repairCostLabel(String key) {
        PokeAdventureUi.MachineCost cost = PokeAdventureUi.getRepairCost(key);
        return cost.known() ? cost.summary() : "…";
    }

    /** Ouvre une machine si réparée, sinon demande confirmation de réparation. */
    private void openMachine(String key, Supplier<class_437> screenSupplier) {
        // A construction in progress blocks opening and reports its remaining time. The supplier
        // builds the screen only when the machine is usable.
        int remSec = getConstructionRemainingSeconds(key);
        if (remSec > 0) {
            field_22787.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
            field_22787.field_1724.method_7353(class_2561.method_43470("§cCette structure est en cours d'amélioration ! Temps restant : " + formatTime(remSec)), false);
            return;
        }

        if (machineLevel(key) >= 1) {
            field_22787.method_1507(screenSupplier.get());
        } else {
            showRepairConfirmKey = key;
        }
    }

    /** Demande au backend de réparer/construire la machine donnée (consomme les ressources et lance le timer). */
    private void repairMachine(String key) {
        // Sends one repair or construction request carrying expected-state fields. These are the
        // current construction revision when known, the expected level for machines, and for a
        // field plot its map, coordinates and built-plot count. The status gate is invalidated so
        // a status fetched before the spend is not applied over it.
        if (field_22787 == null || field_22787.field_1724 == null) return;
        if (repairSending) return;
        repairSending = true;
        statusGate.invalidate();
        JsonObject body = new JsonObject();
        body.addProperty("machine", key);
        body.addProperty("request_id", UUID.randomUUID().toString());
        if (playerData != null && playerData.has("construction_revision")) {
            body.add("expected_construction_revision", playerData.get("construction_revision"));
        }
        if (!"field".equals(key)) body.addProperty("expected_machine_level", machineLevel(key));
        if ("field".equals(key) && selectedFieldPlot > 0) {
            body.addProperty("map_id", laboratoryMapId);
            body.addProperty("x", selectedFieldX);
            body.addProperty("y", selectedFieldY);
            body.addProperty("expected_field_plots", PokeAdventureFieldTiles.built(fieldPlotsState));
        }

        PokeAdventureHttp.json("/machine/repair", body)
            .thenAccept(obj -> field_22787.execute(() -> {
                repairSending = false; statusGate.invalidate();
                if (obj.has("player")) playerData = obj.getAsJsonObject("player");
                if (obj.has("field") && obj.get("field").isJsonObject()) {
                    fieldPlotsState = obj.getAsJsonObject("field");
                }
                // The returned construction replaces any local entry with the same key; removal
                // runs backwards so indices stay valid. The countdown counters restart, so the
                // banner and tile bar appear before the next status.
                if (obj.has("construction")) {
                    if (activeConstructions == null) activeConstructions = new JsonArray();
                    for (int i = activeConstructions.size() - 1; i >= 0; i--) {
                        if (key.equals(activeConstructions.get(i).getAsJsonObject()
                            .get("structure_key").getAsString())) activeConstructions.remove(i);
                    }
                    activeConstructions.add(obj.getAsJsonObject("construction").deepCopy());
                    constructionTickCounter = 0; periodicRefreshCounter = 0;
                }
                if (field_22787.field_1724 != null) {
                    field_22787.field_1724.method_5783(class_3417.field_14559, PokeAdventureAudio.effects(0.8f), 1.2f);
                }
                // Success and failure both clear the field selection and refetch status.
                selectedFieldY = -1;
                selectedFieldX = -1;
                selectedFieldPlot = 0;
                fetchStatus();
            }))
            .exceptionally(error -> {
                if (field_22787 != null) field_22787.execute(() -> {
                    repairSending = false; notifyRepairError(error);
                    selectedFieldY = -1;
                    selectedFieldX = -1;
                    selectedFieldPlot = 0;
                    fetchStatus();
                });
                return null;
            });
    }

    /**
     * Acts by plot state. BUILT opens the mini field, CONSTRUCTING reports the remaining time, and
     * AVAILABLE selects the plot and opens the construction confirm. Any other state refuses with
     * a sound.
     */
    private void interactFieldPlot(int x, int y) {
        String state = PokeAdventureFieldTiles.state(fieldPlotsState, x, y);
        int plot = PokeAdventureFieldTiles.plot(fieldPlotsState, x, y);
        if ("BUILT".equals(state)) {
            field_22787.method_1507(new PokeAdventureMiniFieldScreen(this));
            return;
        }
        if ("CONSTRUCTING".equals(state)) {
            int remaining = getConstructionRemainingSeconds(
                PokeAdventureFieldTiles.constructionKey(fieldPlotsState, x, y));
            field_22787.field_1724.method_7353(class_2561.method_43470("§eChamp n°" + plot
                + " en construction — " + formatTime(remaining)), false);
            return;
        }
        if (!"AVAILABLE".equals(state)) {
            field_22787.field_1724.method_5783(class_3417.field_15008, PokeAdventureAudio.effects(1.0f), 1.0f);
            field_22787.field_1724.method_7353(class_2561.method_43470("§cTerminez le chantier précédent avant de construire ici."), false);
            return;
        }
        selectedFieldX = x;
        selectedFieldY = y;
        selectedFieldPlot = plot;
        showRepairConfirmKey = "field";
    }

    /**
     * Shows the unwrapped cause's message in chat. Bootstrap, status, tutorial-claim and repair
     * failures all report through it.
     */
    private void notifyRepairError(Throwable error) {
        if (field_22787 != null && field_22787.field_1724 != null) {
            Throwable cause = error.getCause() == null ? error : error.getCause();
            field_22787.field_1724.method_7353(class_2561.method_43470("§c[PokéAdventure] " + cause.getMessage()), false);
        }
    }

    /**
     * Lists at most four constructions, 24 px per row, on a panel up to 360 px wide at y=44. A row
     * with no time left reads Confirming… until status drops it. Progress is duration minus
     * remaining, with duration floored at 1.
     */
    private void drawConstructionBanner(class_332 context) {
        if (activeConstructions == null || activeConstructions.isEmpty()) return;
        boolean english = LanguageUtil.isEnglish();
        int count = Math.min(4, activeConstructions.size());
        int w = Math.min(field_22789 - 24, 360);
        int x = (field_22789 - w) / 2;
        int y = 44;
        int h = 10 + count * 24;
        ModernRenderer.drawRoundedRectWithBorder(context, x, y, w, h, 6, 0xEE111A27, 0xFF79C9BB, 1);
        for (int i = 0; i < count; i++) {
            JsonObject construction = activeConstructions.get(i).getAsJsonObject();
            String key = construction.get("structure_key").getAsString();
            int remaining = PokeAdventureUi.getInt(construction, "remaining_seconds", 0);
            int duration = Math.max(1, PokeAdventureUi.getInt(construction, "duration_seconds", 1));
            String text = machineName(key) + " — " + (remaining > 0
                ? formatTime(remaining)
                : (english ? "Confirming…" : "Validation…"));
            int rowY = y + 6 + i * 24;
            context.method_51433(field_22793, text, x + 10, rowY, 0xFFE9EFEC, false);
            PokeAdventureUi.drawProgressBar(context, field_22793, x + 10, rowY + 12, w - 20, 5,
                duration - Math.max(0, remaining), duration, 0xFF79C9BB);
        }
    }

    /**
     * Builds the instruction-bar text for the faced tile. It follows triggerInteraction's order,
     * so the hint matches what the key would do; the default line lists the controls.
     */
    private String getInteractionPrompt() {
        int facingX = playerX;
        int facingY = playerY;
        String facingTileRaw = "";
        switch (playerDir) {
            case "FRONT": facingY++; break;
            case "BACK": facingY--; break;
            case "LEFT": facingX--; break;
            case "RIGHT": facingX++; break;
        }

        facingTileRaw = getTileAt(facingX, facingY);
        String facingTile = extractInteractiveTile(facingTileRaw);

        String currentTileRaw = getTileAt(playerX, playerY);
        String currentTile = extractInteractiveTile(currentTileRaw);

        // At stage 0 the suitcase is described as an unknown bag, and at later stages as the
        // starter case.
        if ("SUITCASE".equals(facingTile) || "O".equals(facingTile) || "SUITCASE".equals(currentTile) || "O".equals(currentTile)) {
            return intro.stage() == 0
                ? "🧳 [E] Ouvrir ce sac — c'est peut-être le vôtre"
                : "🧳 [E] Ouvrir la valise (Choix du Starter)";
        }

        if (pokemons == null || pokemons.size() == 0) {
            return "⚠️ Récupérez votre Starter dans la valise au centre du laboratoire !";
        }

        if (PokeAdventureRockPolicy.isRock(facingTile)) {
            return "⛏ [E / Espace / Entrée] Miner le rocher";
        }

        if ("MINI_FIELD".equals(facingTile) || "M".equals(facingTile)) {
            String state = PokeAdventureFieldTiles.state(fieldPlotsState, facingX, facingY);
            int plot = PokeAdventureFieldTiles.plot(fieldPlotsState, facingX, facingY);
            if ("BUILT".equals(state)) {
                return "🌾 [E] Champ n°" + plot + " — Ferme Niv. " + machineLevel("field");
            }
            if ("CONSTRUCTING".equals(state)) {
                String key = PokeAdventureFieldTiles.constructionKey(fieldPlotsState, facingX, facingY);
                return "🚧 Champ n°" + plot + " — " + formatTime(getConstructionRemainingSeconds(key));
            }
            if ("AVAILABLE".equals(state)) {
                PokeAdventureUi.MachineCost cost = PokeAdventureLaboratoryCatalog.fieldPlotCost(plot);
                return "🌱 [E] Construire le champ n°" + plot + " ("
                    + (cost.known() ? cost.summary() : "…") + ")";
            }
            return "🔒 Terminez le champ précédent";
        }

        String machineKey = null;
        if ("ATELIER".equals(facingTile) || "Z".equals(facingTile)) machineKey = "atelier";
        else if ("NURSERY_MACHINE".equals(facingTile) || "R".equals(facingTile)) machineKey = "nursery";
        else if ("FURNACE".equals(facingTile) || "U".equals(facingTile)) machineKey = "furnace";
        else if ("MINE_STATION".equals(facingTile) || "N".equals(facingTile)) machineKey = "mine";
        else if ("STUDY_CENTER".equals(facingTile) || "E".equals(facingTile)) machineKey = "study";
        else if ("BUILDERS_BARRACKS".equals(facingTile) || "Q".equals(facingTile)) machineKey = "builders_barracks";
        else if ("PC_TERMINAL".equals(facingTile) || "X".equals(facingTile)) machineKey = "pc";
        else if ("GENERATOR".equals(facingTile) || "Y".equals(facingTile)) machineKey = "generator";

        // A running construction replaces the machine prompt with its countdown.
        if (machineKey != null) {
            int remSec = getConstructionRemainingSeconds(machineKey);
            if (remSec > 0) {
                return "🚧 " + machineName(machineKey) + " en cours d'amélioration... (" + formatTime(remSec) + ")";
            }
        }

        if ("PC_TERMINAL".equals(facingTile) || "X".equals(facingTile)) {
            return needsStationLog()
                ? "🖥️ [E] Terminal d'archivage — relevé de la station"
                : "🖥️ [E] PC du Dresseur — Niv. " + machineLevel("pc") + " (Équipe & Réserve)";
        }
        if ("GENERATOR".equals(facingTile) || "Y".equals(facingTile)) {
            // A level of 0 or less turns the prompt into a repair or build offer with the cost
            // summary.
            return machineLevel("generator") >= 1 ? "⚡ [E] Centrale Énergétique — Niv. " + machineLevel("generator") : "⚠ Centrale HORS TENSION — [E] Réparer (" + repairCostLabel("generator") + ")";
        }
        if ("ATELIER".equals(facingTile) || "Z".equals(facingTile)) {
            return machineLevel("atelier") >= 1 ? "🔨 [E] Atelier d'Apricorns — Niv. " + machineLevel("atelier") : "⚠ Atelier EN PANNE — [E] Réparer (" + repairCostLabel("atelier") + ")";
        }
        if ("NURSERY_MACHINE".equals(facingTile) || "R".equals(facingTile)) {
            return machineLevel("nursery") >= 1 ? "🥚 [E] Nursery — Niv. " + machineLevel("nursery") : "⚠ Nursery EN PANNE — [E] Réparer (" + repairCostLabel("nursery") + ")";
        }
        if ("FURNACE".equals(facingTile) || "U".equals(facingTile)) {
            return machineLevel("furnace") >= 1 ? "🔥 [E] Fourneau — Niv. " + machineLevel("furnace") : "⚠ Fourneau EN PANNE — [E] Réparer (" + repairCostLabel("furnace") + ")";
        }
        if ("MINE_STATION".equals(facingTile) || "N".equals(facingTile)) {
            return machineLevel("mine") >= 1 ? "⛏ [E] Station minière — Niv. " + machineLevel("mine") : "⚠ Mine HORS SERVICE — [E] Ouvrir (" + repairCostLabel("mine") + ")";
        }
        if ("STUDY_CENTER".equals(facingTile) || "E".equals(facingTile)) {
            return machineLevel("study") >= 1 ? "📖 [E] Centre d'étude — Niv. " + machineLevel("study") : "⚠ Centre d'étude FERMÉ — [E] Ouvrir (" + repairCostLabel("study") + ")";
        }
        if ("BUILDERS_BARRACKS".equals(facingTile) || "Q".equals(facingTile)) {
            return machineLevel("builders_barracks") >= 1 ? "🏗 [E] Caserne de Bâtisseurs — Niv. " + machineLevel("builders_barracks") : "⚠ Caserne À CONSTRUIRE — [E] Construire (" + repairCostLabel("builders_barracks") + ")";
        }

        // PNJs et boutiques
        if ("NPC_MERCHANT".equals(facingTile) || "H".equals(facingTile)) {
            return "💰 [E] PNJ Vendeur";
        }
        if ("NPC_SHOP_UPGRADES".equals(facingTile) || "V".equals(facingTile)) {
            return "📜 [E] PNJ Boutique — Plans";
        }
        if ("NPC_SAFARI_GUIDE".equals(facingTile) || "J".equals(facingTile) || "SAFARI_TERMINAL".equals(facingTile) || "I".equals(facingTile)) {
            return LanguageUtil.isEnglish() ? "[E] Onyx Teleporter — Expedition" : "[E] Téléporteur Onyx — Expédition";
        }

        // Marcher
        return "🚶 ZQSD / Flèches — Se déplacer  |  [E] Interagir  |  [J] Quêtes  |  [Échap] Menu 4G";
    }

    /**
     * Charge dynamiquement la carte JSON du labo depuis le backend et l'applique.
     */
    private void loadLabMapFromBackend() {
        // Fetches the lab map, parses it into a fresh grid off the client thread, finds the spawn,
        // then installs grid, id and size on the client thread. A non-200 status or invalid JSON
        // throws inside the callback and is routed to exceptionally, where only the loading flag
        // is cleared, so the previous grid stays.
        String backendUrl = VelneZaConfig.getResolvedBackendUrl();
        PokeAdventureHttp.sendAsync(
                PokeAdventureHttp.newBuilder().uri(URI.create(backendUrl + "/api/poke-adventure/maps/laboratory")).GET().build(),
                HttpResponse.BodyHandlers.ofString())
            .thenAccept(res -> {
                if (res.statusCode() != 200) throw new IllegalStateException("laboratory_map_http_" + res.statusCode());
                try {
                    JsonObject obj = JsonParser.parseString(res.body()).getAsJsonObject();
                    if (obj.has("map")) {
                        JsonObject m = obj.getAsJsonObject("map");
                        int h = m.get("height").getAsInt();
                        int w = m.get("width").getAsInt();
                        String loadedMapId = m.has("id") ? m.get("id").getAsString() : "laboratory";
                        // Rows of tile_data are read for exactly width × height cells; a shorter
                        // row throws and the whole map is rejected.
                        String[][] newGrid = new String[h][w];
                        JsonArray arr = m.getAsJsonArray("tile_data");
                        for (int y = 0; y < h; y++) {
                            JsonArray r = arr.get(y).getAsJsonArray();
                            for (int x = 0; x < w; x++) {
                                newGrid[y][x] = r.get(x).getAsString();
                            }
                        }
                        
                        // Recherche de la position de spawn S dans la carte chargée dynamiquement
                        int spawnX = w / 2;
                        int spawnY = h / 2;
                        boolean found = false;
                        for (int y = 0; y < h; y++) {
                            for (int x = 0; x < w; x++) {
                                String cell = newGrid[y][x];
                                if (cell != null && ("S".equals(cell) || cell.endsWith(":S") || cell.startsWith("S:") || "S".equals(extractInteractiveTile(cell)))) {
                                    spawnX = x;
                                    spawnY = y;
                                    found = true;
                                    break;
                                }
                            }
                            if (found) break;
                        }
                        if (!found) {
                            for (int y = 0; y < h; y++) {
                                for (int x = 0; x < w; x++) {
                                    String cell = newGrid[y][x];
                                    if (cell != null && ("O".equals(cell) || "SUITCASE".equals(cell) || "O".equals(extractInteractiveTile(cell)))) {
                                        spawnX = x;
                                        spawnY = y + 2; // Spawn juste en dessous de la valise
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) break;
                            }
                        }

                        int finalSpawnX = spawnX;
                        int finalSpawnY = spawnY;
                        
                        if (field_22787 != null) {
                            field_22787.execute(() -> {
                                this.labRoom = newGrid;
                                this.laboratoryMapId = loadedMapId;
                                this.mapWidth = w;
                                this.mapHeight = h;

                                // The avatar moves only on the first load or when the spawn
                                // changed, so reloads after child screens keep its position. All
                                // position, visual and camera fields are aligned together to avoid
                                // interpolating from the old spot.
                                if (isFirstLoad || this.lastSpawnX != finalSpawnX || this.lastSpawnY != finalSpawnY) {
                                    this.lastSpawnX = finalSpawnX;
                                    this.lastSpawnY = finalSpawnY;
                                    isFirstLoad = false;
                                    this.playerX = finalSpawnX;
                                    this.playerY = finalSpawnY;
                                    this.targetX = finalSpawnX;
                                    this.targetY = finalSpawnY;
                                    this.prevVisualX = this.visualX = finalSpawnX;
                                    this.prevVisualY = this.visualY = finalSpawnY;
                                    this.prevCameraX = this.cameraX = finalSpawnX;
                                    this.prevCameraY = this.cameraY = finalSpawnY;
                                    this.cameraTargetX = finalSpawnX;
                                    this.cameraTargetY = finalSpawnY;
                                }
                                
                                // Fin du chargement de la carte
                                isMapLoading = false;
                                // wakeMapReady lets the wake fade start once status is also ready.
                                wakeMapReady = true;
                            });
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("laboratory_map_invalid", e);
                }
            })
            .exceptionally(ex -> {
                // The flag is cleared on the client thread when a client exists, and directly
                // otherwise.
                if (field_22787 != null) field_22787.execute(() -> isMapLoading = false);
                else isMapLoading = false;
                return null;
            });
    }

    /**
     * Returns the raw cell, or an empty string for any coordinate outside the grid or a missing
     * row.
     */
    private String getTileAt(int x, int y) {
        if (labRoom == null || y < 0 || y >= labRoom.length) return "";
        if (labRoom[y] == null || x < 0 || x >= labRoom[y].length) return "";
        return labRoom[y][x];
    }

    /**
     * Scans rows top to bottom for the first cell whose interactive part equals the name or its
     * letter code. With no match it falls back to the player's tile, so callers never get negative
     * coordinates.
     */
    private int[] findTileCoords(String targetTileType, String fallbackCode) {
        if (labRoom == null) return new int[]{playerX, playerY};
        for (int y = 0; y < labRoom.length; y++) {
            if (labRoom[y] == null) continue;
            for (int x = 0; x < labRoom[y].length; x++) {
                String val = extractInteractiveTile(labRoom[y][x]);
                if (targetTileType.equals(val) || fallbackCode.equals(val)) {
                    return new int[]{x, y};
                }
            }
        }
        return new int[]{playerX, playerY};
    }

    /**
     * True for MULTI: descriptors, whether bare or as the overlay half of a base:overlay cell.
     */
    private boolean isMultiTile(String t) {
        if (t == null) return false;
        if (t.startsWith("MULTI:")) return true;
        if (t.contains(":")) {
            return t.split(":", 2)[1].startsWith("MULTI:");
        }
        return false;
    }

    /**
     * Returns the overlay half of a base:overlay cell: F:GENERATOR gives GENERATOR, and a pair
     * whose overlay is a MULTI: descriptor gives that descriptor. Bare codes and bare descriptors
     * come back unchanged.
     */
    private String extractInteractiveTile(String raw) {
        if (raw == null) return "";
        if (raw.contains(":") && !raw.startsWith("MULTI:")) {
            return raw.split(":", 2)[1];
        }
        return raw;
    }

    /**
     * null cells draw the default floor. A base:overlay pair draws the base and then the overlay,
     * except an S overlay, which has no sprite of its own.
     */
    private void renderTile(class_332 context, String tile, int sx, int sy, int ts) {
        if (tile == null) {
            renderSingleTile(context, "1_0_0", sx, sy, ts);
            return;
        }
        if (tile.startsWith("MULTI:")) {
            renderSingleTile(context, tile, sx, sy, ts);
            return;
        }
        if (tile.contains(":")) {
            String[] parts = tile.split(":", 2);
            renderSingleTile(context, parts[0], sx, sy, ts); // Rendu du sol de base
            
            if (!"S".equals(parts[1])) {
                renderSingleTile(context, parts[1], sx, sy, ts); // Rendu de l'objet d'overlay
            }
        } else {
            renderSingleTile(context, tile, sx, sy, ts);
        }
    }

    /**
     * Draws one tile code. Pokeballs and rocks check the collected sets using the current map
     * cell. MULTI descriptors draw a block of 16-px source cells, and codes shaped
     * sheet_column_row pick a sheet and one 16-px cell. Named and letter codes map to fixed atlas
     * regions, and anything unrecognised draws the default floor.
     */
    private void renderSingleTile(class_332 context, String tile, int sx, int sy, int ts) {
        if (tile == null) return;

        // --- RENDU DES POKEBALLS COLLECTABLES ---
        if (tile.startsWith("PKB")) {
            String key = renderingTileX + "_" + renderingTileY;
            if (collectedPokeballs.contains(key)) {
                renderSingleTile(context, "1_0_0", sx, sy, ts);
            } else {
                // Icône PokéBall
                context.method_25293(TEX_POKEBALL, sx + 2, sy + 2, ts - 4, ts - 4, 0, 0, 16, 16, 16, 16);
            }
            return;
        }

        // --- RENDU DES ROCHERS MINERAIS (procédural) ---
        if (PokeAdventureRockPolicy.isRock(tile)) {
            String key = renderingTileX + "_" + renderingTileY;
            if (collectedRocks.contains(key)) {
                renderSingleTile(context, "1_0_0", sx, sy, ts);
                return;
            }
            // The tier is the last character read as a digit and indexes the five colours; a type
            // ending in 2 uses the third. The rock shifts left 2 px on ticks where the countdown
            // mod 4 is below 2.
            int tier = tile.charAt(tile.length() - 1) - '0'; // palier = dernier chiffre du type
            // Couleurs par palier
            int[] colors = { 0xFF766F68, 0xFF89909A, 0xFFD5A333, 0xFF46B9D8, 0xFFC4D2E0 };
            // Légère vibration pendant la frappe
            int shake = (key.equals(breakingRockKey) && (breakingRockTicks % 4 < 2)) ? -2 : 0;
            int color = colors[tier];
            // Corps du rocher : deux rectangles empilés
            context.method_25294(sx + 8 + shake, sy + ts / 2, sx + ts - 8 + shake, sy + ts - 5, color);
            context.method_25294(sx + 13 + shake, sy + ts / 3, sx + ts - 13 + shake, sy + ts / 2 + 2, color);
            return;
        }

        if (tile.startsWith("MULTI:")) {
            try {
                // Descriptor fields are MULTI:sheet:srcX:srcY:width:height in 16-px cells.
                // MULTI:1:3:5:2:2 draws a 2x2 block from TILESET2 starting at source pixel
                // (48,80). A parse error draws nothing.
                String[] p = tile.split(":");
                String pfx = p[1];
                int srcX = Integer.parseInt(p[2]);
                int srcY = Integer.parseInt(p[3]);
                int w = Integer.parseInt(p[4]);
                int h = Integer.parseInt(p[5]);

                class_2960 tex;
                switch (pfx) {
                    case "e": tex = ENV_SHEET; break;
                    case "0": tex = TILESET1; break;
                    case "1": tex = TILESET2; break;
                    default: tex = ENV_SHEET; break;
                }

                // Each sheet's full pixel size is passed so the source region maps correctly.
                int[] sizes;
                switch (pfx) {
                    case "e": sizes = new int[]{500, 500}; break;
                    case "0": sizes = new int[]{832, 400}; break;
                    case "1": sizes = new int[]{1461, 1024}; break;
                    default: sizes = new int[]{500, 500}; break;
                }
                int srcW = 16;
                int srcH = 16;

                for (int dy = 0; dy < h; dy++) {
                    for (int dx = 0; dx < w; dx++) {
                        context.method_25293(tex, sx + dx * ts, sy + dy * ts, ts, ts, (srcX + dx) * srcW, (srcY + dy) * srcH, 16, 16, sizes[0], sizes[1]);
                    }
                }
            } catch (Exception e) {}
            return;
        }

        // Codes whose second character is an underscore are sheet_column_row, so 0_3_2 samples
        // TILESET1 at (48,32). If parsing fails, the named cases below are tried.
        if (tile.length() > 2 && tile.charAt(1) == '_') {
            try {
                String[] p = tile.split("_");
                int stx = Integer.parseInt(p[1]);
                int sty = Integer.parseInt(p[2]);
                
                class_2960 tex;
                switch (p[0]) {
                    case "e": tex = ENV_SHEET; break;
                    case "0": tex = TILESET1; break;
                    case "1": tex = TILESET2; break;
                    default: tex = ENV_SHEET; break;
                }
                
                int[] sizes;
                switch (p[0]) {
                    case "e": sizes = new int[]{500, 500}; break;
                    case "0": sizes = new int[]{832, 400}; break;
                    case "1": sizes = new int[]{1461, 1024}; break;
                    default: sizes = new int[]{500, 500}; break;
                }
                int srcW = 16;
                int srcH = 16;
                
                context.method_25293(tex, sx, sy, ts, ts, stx * srcW, sty * srcH, 16, 16, sizes[0], sizes[1]);
                return;
            } catch (Exception e) {}
        }

        // Named codes and their letter aliases use fixed atlas regions. Floor, grass and spawn
        // codes draw the default floor.
        switch (tile) {
            case "WALL":
            case "A":
                context.method_25293(ENV_SHEET, sx, sy, ts, ts, 684, 62, 168, 168, 1024, 1024);
                break;
            case "FLOOR":
            case "F":
            case "G":
            case "GRASS":
            case "S":
                // Sol par défaut
                renderSingleTile(context, "1_0_0", sx, sy, ts);
                break;
            case "PC_TERMINAL":
            case "X":
                context.method_25293(SPRITESHEET, sx, sy, ts, ts, 336, 0, 168, 168, 1024, 1024);
                break;
            case "GENERATOR":
            case "Y":
                context.method_25293(SPRITESHEET, sx, sy, ts, ts, 504, 0, 168, 168, 1024, 1024);
                break;
            case "ATELIER":
            case "Z":
                context.method_25293(WORKSTATIONS, sx, sy, ts, ts, 0, 512, 256, 256, 512, 768);
                break;
            case "MINI_FIELD":
            case "M":
                renderFieldPlotTile(context, sx, sy, ts, renderingTileX, renderingTileY);
                break;
            case "FURNACE":
            case "U":
                context.method_25293(WORKSTATIONS, sx, sy, ts, ts, 0, 0, 256, 256, 512, 768);
                break;
            case "MINE_STATION":
            case "N":
                context.method_25293(WORKSTATIONS, sx, sy, ts, ts, 256, 0, 256, 256, 512, 768);
                break;
            case "STUDY_CENTER":
            case "E":
                context.method_25293(WORKSTATIONS, sx, sy, ts, ts, 0, 256, 256, 256, 512, 768);
                break;
            case "BUILDERS_BARRACKS":
            case "Q":
                context.method_25293(WORKSTATIONS, sx, sy, ts, ts, 256, 512, 256, 256, 512, 768);
                break;
            case "NURSERY_MACHINE":
            case "R":
                context.method_25293(SPRITESHEET, sx, sy, ts, ts, 672, 0, 168, 168, 1024, 1024);
                break;
            case "SAFARI_TERMINAL":
            case "I":
                context.method_25293(SPRITESHEET, sx, sy, ts, ts, 840, 0, 168, 168, 1024, 1024);
                break;
            case "NPC_MERCHANT":
            case "H":
                context.method_25293(SPRITESHEET, sx, sy, ts, ts, 256, 256, 256, 256, 1024, 1024);
                break;
            case "NPC_SHOP_UPGRADES":
            case "V":
                context.method_25293(SPRITESHEET, sx, sy, ts, ts, 512, 256, 256, 256, 1024, 1024);
                break;
            case "NPC_SAFARI_GUIDE":
            case "J":
                context.method_25293(SPRITESHEET, sx, sy, ts, ts, 768, 256, 256, 256, 1024, 1024);
                break;
            case "SUITCASE":
            case "O":
                // Sol seul si le starter a déjà été récupéré (liste des pokémons non vide)
                if (pokemons != null && pokemons.size() > 0) {
                    renderSingleTile(context, "1_0_0", sx, sy, ts);
                } else {
                    context.method_25293(SPRITESHEET, sx, sy, ts, ts, 0, 768, 256, 256, 1024, 1024);
                }
                break;
            default:
                renderSingleTile(context, "1_0_0", sx, sy, ts);
                break;
        }
    }

    /**
     * Built plots show the field workstation sprite. Other plots draw floor plus an inset panel
     * with faint cross lines, coloured and marked by state: + when AVAILABLE, a hammer when
     * CONSTRUCTING, a lock otherwise. The inset is max(2, size/12), 4 px for 48-px tiles.
     */
    private void renderFieldPlotTile(class_332 context, int sx, int sy, int size,
                                     int mapX, int mapY) {
        String state = PokeAdventureFieldTiles.state(fieldPlotsState, mapX, mapY);
        if ("BUILT".equals(state)) {
            context.method_25293(WORKSTATIONS, sx, sy, size, size, 256, 256, 256, 256, 512, 768);
            return;
        }
        renderSingleTile(context, "1_0_0", sx, sy, size);
        int inset = Math.max(2, size / 12);
        int fill = "AVAILABLE".equals(state) ? 0xFF795548
            : "CONSTRUCTING".equals(state) ? 0xFF6D4C41 : 0xFF38343B;
        context.method_25294(sx + inset, sy + inset, sx + size - inset, sy + size - inset, fill);
        context.method_25294(sx + inset, sy + size / 2 - 1, sx + size - inset, sy + size / 2 + 1, 0x55402A20);
        context.method_25294(sx + size / 2 - 1, sy + inset, sx + size / 2 + 1, sy + size - inset, 0x55402A20);
        String icon = "CONSTRUCTING".equals(state) ? "⚒" : "AVAILABLE".equals(state) ? "+" : "🔒";
        int colour = "AVAILABLE".equals(state) ? 0xFFAED581
            : "CONSTRUCTING".equals(state) ? 0xFFFFCA28 : 0xFF888888;
        context.method_25300(field_22793, icon, sx + size / 2, sy + size / 2 - 4, colour);
    }

    /**
     * Walkable only if the cell itself is passable, meaning both halves of a base:overlay pair,
     * and no multi-tile footprint anywhere on the grid covers the coordinate. The footprint scan
     * reads every cell, so its cost grows with map size.
     */
    private boolean isTileWalkable(int checkX, int checkY, String tile) {
        if (tile == null) return false;
        
        // Les multi-tiles en tant que blocs de sol pur ne sont pas marchables
        if (tile.startsWith("MULTI:")) return false;
        
        if (tile.contains(":")) {
            String[] parts = tile.split(":", 2);
            String fg = parts[1];
            if (fg.startsWith("MULTI:")) return false;
            
            // Soit le sol de base, soit l'objet d'overlay suffisent à bloquer le joueur
            if (!isSingleTileWalkable(checkX, checkY, parts[0]) || !isSingleTileWalkable(checkX, checkY, fg)) {
                return false;
            }
        } else {
            if (!isSingleTileWalkable(checkX, checkY, tile)) {
                return false;
            }
        }

        // Check if inside any multi-tile bounding box (fully solid)
        int limitH = labRoom != null ? labRoom.length : 0;
        for (int y = 0; y < limitH; y++) {
            int limitW = labRoom[y] != null ? labRoom[y].length : 0;
            for (int x = 0; x < limitW; x++) {
                String t = labRoom[y][x];
                if (t == null) continue;
                
                String multiStr = null;
                if (t.startsWith("MULTI:")) {
                    multiStr = t;
                } else if (t.contains(":") && t.split(":", 2)[1].startsWith("MULTI:")) {
                    multiStr = t.split(":", 2)[1];
                }

                if (multiStr != null) {
                    try {
                        String[] p = multiStr.split(":");
                        int w = Integer.parseInt(p[4]);
                        int h = Integer.parseInt(p[5]);
                        // A footprint extends right and down from its descriptor's cell: a 2x2
                        // structure at (3,1) covers x 3 to 4 and y 1 to 2.
                        if (checkX >= x && checkX < x + w && checkY >= y && checkY < y + h) {
                            return false; 
                        }
                    } catch (Exception e) {}
                }
            }
        }
        return true;
    }

    /**
     * Uncollected pokeballs block, and rocks defer to the rock policy with their collected flag.
     * The suitcase blocks until a starter is owned, the listed walls, machines and NPCs always
     * block, and every other code is walkable.
     */
    private boolean isSingleTileWalkable(int cx, int cy, String tile) {
        if (tile == null) return false;
        String t = extractInteractiveTile(tile);
        if (t.startsWith("MULTI:")) return false;
        
        // Pokéball collectée = sol marchable
        if (t.startsWith("PKB")) {
            return collectedPokeballs.contains(cx + "_" + cy);
        }

        if (PokeAdventureRockPolicy.isRock(t)) {
            return !PokeAdventureRockPolicy.isSolid(t, collectedRocks.contains(cx + "_" + cy));
        }

        if ("WALL".equals(t) || "A".equals(t) || "PC_TERMINAL".equals(t) || "X".equals(t) || 
            "GENERATOR".equals(t) || "Y".equals(t) || "ATELIER".equals(t) || "Z".equals(t) || 
            "NURSERY_MACHINE".equals(t) || "R".equals(t) || "SAFARI_TERMINAL".equals(t) || "I".equals(t) || 
            "NPC_MERCHANT".equals(t) || "H".equals(t) || "NPC_SHOP_UPGRADES".equals(t) || "V".equals(t) || 
            "NPC_SAFARI_GUIDE".equals(t) || "J".equals(t) || "SUITCASE".equals(t) || "O".equals(t) || 
            "FURNACE".equals(t) || "U".equals(t) || "MINE_STATION".equals(t) || "N".equals(t) || 
            "STUDY_CENTER".equals(t) || "E".equals(t) || "MINI_FIELD".equals(t) || "M".equals(t) ||
            "BUILDERS_BARRACKS".equals(t) || "Q".equals(t)) {
            if ("SUITCASE".equals(t) || "O".equals(t)) {
                // Marchable si le starter est récupéré, sinon bloquant
                return pokemons != null && pokemons.size() > 0;
            }
            return false;
        }
        return true;
    }

    /**
     * Offline card, 280x140 and centred, with a pulsing plug icon and Retry and Quit buttons. The
     * button positions must match the offline branch of the mouse handler.
     */
    private void drawOfflineScreen(class_332 context, int mouseX, int mouseY) {
        int cx = field_22789 / 2;
        int cy = field_22790 / 2;

        context.method_25294(0, 0, field_22789, field_22790, 0xFF0A0A10);

        int cardW = 280;
        int cardH = 140;
        int cardX = cx - cardW / 2;
        int cardY = cy - cardH / 2;

        ModernRenderer.drawRoundedRectWithBorder(context, cardX, cardY, cardW, cardH, 8, 0xEE120A0A, 0xFFE53935, 1);

        String icon = "🔌";
        long pulse = (animTicks / 10) % 2;
        int iconColor = pulse == 0 ? 0xFFFF5252 : 0xFFFFB74D;
        context.method_25300(field_22793, "§l" + icon, cx, cardY + 16, iconColor);

        context.method_25300(field_22793, "§c§lCONNEXION IMPOSSIBLE", cx, cardY + 36, 0xFFE53935);
        context.method_25300(field_22793, "§7Le serveur Poké-Adventure est hors-ligne", cx, cardY + 54, 0xFFB0BEC5);
        context.method_25300(field_22793, "§8Vérifiez votre connexion ou réessayez.", cx, cardY + 68, 0xFF78909C);

        int btnW = 90;
        int btnH = 20;
        int btnY = cardY + 98;
        int btn1X = cx - btnW - 10;
        boolean hov1 = mouseX >= btn1X && mouseX < btn1X + btnW && mouseY >= btnY && mouseY < btnY + btnH;
        ModernRenderer.drawRoundedRectWithBorder(context, btn1X, btnY, btnW, btnH, 4, hov1 ? 0xFF388E3C : 0xFF2E7D32, 0xFF1B5E20, 1);
        context.method_25300(field_22793, "🔄 Réessayer", btn1X + btnW / 2, btnY + 6, 0xFFFFFFFF);

        int btn2X = cx + 10;
        boolean hov2 = mouseX >= btn2X && mouseX < btn2X + btnW && mouseY >= btnY && mouseY < btnY + btnH;
        ModernRenderer.drawRoundedRectWithBorder(context, btn2X, btnY, btnW, btnH, 4, hov2 ? 0xFFD32F2F : 0xFFC62828, 0xFF7F0000, 1);
        context.method_25300(field_22793, "🚪 Quitter", btn2X + btnW / 2, btnY + 6, 0xFFFFFFFF);
    }

    /**
     * Left empty so the default screen background is not drawn; render paints its own full-screen
     * fill.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {}
}
