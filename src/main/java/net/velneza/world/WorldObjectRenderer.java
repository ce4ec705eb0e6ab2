/*
 * Draws the world objects placed around the camera on every frame. render takes the active objects
 * near the camera from WorldObjectCache, culls them by the configured distance and passes each one
 * to renderObject, which picks a drawing routine from the object's type, objectId and placement.
 * The refresh methods ask the REST client for a zone of objects around the player and hand the
 * result back to WorldObjectCache. clear and clearLayers empty the static caches of render layers,
 * tournament board URLs, item stacks and panel layouts. Auction and leaderboard panels rebuild
 * their text only when their inputs change, and the Pokevent map projects points of interest,
 * merchants, the player and the safezone onto one square texture.
 */
package net.velneza.world;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.velneza.VelneZaMod;
import net.velneza.annonces.BillboardModel;
import net.velneza.annonces.BillboardRenderer;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.StructureComponentGroupState;
import net.velneza.arena.StructureEditMode;
import net.velneza.arena.StructureGroundItemDescriptor;
import net.velneza.arena.StructureGroundItemState;
import net.velneza.arena.StructureNoteDescriptor;
import net.velneza.arena.StructureWayPadClient;
import net.velneza.arena.StructureWayPadDescriptor;
import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.auction.AuctionState;
import net.velneza.client.render.WorldRenderTransitionGuard;
import net.velneza.client.session.SessionManager;
import net.velneza.community.CommunityCrestTextures;
import net.velneza.config.VelneZaConfig;
import net.velneza.leaderboard.LeaderboardCache;
import net.velneza.network.BackendSync;
import net.velneza.npc.NpcSkinLoader;
import net.velneza.pokevent.PokeventState;
import net.velneza.pokevent.VaultModel;
import net.velneza.pokevent.VaultRenderer;
import net.velneza.speaker.SpeakerPlaybackManager;
import net.velneza.util.ClientPerfTelemetry;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_1935;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_607;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;

import org.joml.Matrix4f;

/**
 * Rendu des objets posés dans le monde.
 */
public class WorldObjectRenderer {

    /**
     * Holds the nearby list from the most recent frame. This class only reassigns it, to a fresh
     * list or to the empty list, so a reader of the volatile field sees either the old list or the
     * new one. render reports its size to telemetry, and renderInternal resets it through clear
     * when rendering is skipped.
     */
    private static volatile List<WorldObjectData> CACHED = Collections.emptyList();
    private static long lastCacheUpdate = -100;
    /**
     * Advanced by tickDelta * 0.04 on each rendered frame. The floating bob uses sin(animTick *
     * 2π), so one full bob cycle takes 1.0 of animTick, which is 25 frames at tickDelta 1.
     */
    private static float animTick = 0;

    /**
     * Built lazily by ensureModel on the first rendered frame, not at class load. The same
     * instance is shared by renderSkull and renderPc, and both reset its rotation with
     * method_2821(0, 0, 0) before drawing.
     */
    private static class_607 skullModel;
    /**
     * One animatable per model type is passed to every billboard, incubator and vault render call,
     * so all placed instances of a type share whatever animation state it holds.
     */
    private static final BillboardModel.BillboardAnimatable BILLBOARD_ANIM = new BillboardModel.BillboardAnimatable();
    private static final IncubateurMewtwoModel.IncubateurAnimatable INCUBATEUR_ANIM = new IncubateurMewtwoModel.IncubateurAnimatable();
    private static final VaultModel.VaultAnimatable VAULT_ANIM = new VaultModel.VaultAnimatable();

    private static final class_2960 UHC_MAP_TEXTURE = class_2960.method_60655("velneza", "textures/gui/pokevent/uhc_map.jpg");
    private static final class_2960 STONE_2H_TEXTURE = class_2960.method_60655("velneza", "textures/blocks/stone2h.png");
    private static final class_2960 POKEPC_TEXTURE = class_2960.method_60655("velneza", "textures/block/pc.png");
    private static final class_2960 WAY_PAD_TEXTURE = class_2960.method_60655("velneza", "textures/gui/structures/way_pad.png");
    private static final class_2960 ONYX_SPEAKER_TEXTURE = class_2960.method_60655("velneza", "textures/npc_skins/wo_obj_onyx_speaker.png");

    /**
     * These maps memoise one render layer per texture id, so each layer is built once rather than
     * on every frame. They grow with every distinct texture until clearLayers empties them.
     * Translucent layers serve skulls and flat quads, and solid layers serve the loading cube.
     */
    private static final Map<class_2960, class_1921> TRANSLUCENT_LAYERS = new HashMap<>();
    private static final Map<class_2960, class_1921> SOLID_LAYERS = new HashMap<>();

    /**
     * A cache entry for tournamentBoardUrl. The stored URL is reused only while both the resolved
     * event id and the raw subType still match.
     */
    private record TournamentBoardUrl(String eventId, String rawView, String url) {}
    /**
     * Keyed by object id, or by "@" plus the identity hash for objects without an id.
     * tournamentBoardUrl empties the map before it would grow past 128 entries.
     */
    private static final Map<String, TournamentBoardUrl> TOURNAMENT_BOARD_URLS = new HashMap<>();

    /**
     * A layout is reused only while the same AuctionState instance (compared by identity), the
     * language, the text width and the wall-clock second all match. Countdowns therefore update at
     * most once per second.
     */
    private record AuctionPanelLayout(
            AuctionState state,
            boolean english,
            int pixelWidth,
            long second,
            List<class_2561> lines,
            List<AuctionState.AuctionAsset> icons) {}
    private static final Map<String, AuctionPanelLayout> AUCTION_PANEL_LAYOUTS = new HashMap<>();
    /**
     * Maps an item id string to the stack built from the registry. renderAuctionWorldIcon empties
     * it before it would exceed 256 entries.
     */
    private static final Map<String, class_1799> AUCTION_ITEM_STACKS = new HashMap<>();

    /**
     * Pixel widths are measured once when the layout is built, so drawing a row each frame needs
     * no further text measurement.
     */
    private record LeaderboardRow(
            class_2561 rank,
            class_2561 value,
            int rankWidth,
            int valueWidth,
            String skinUrl) {}
    /**
     * source is compared by identity and retrySlot by value. retrySlot is 0 when entries exist and
     * a 5-second time bucket when the list is empty, so an empty panel is rebuilt, and a refresh
     * requested, about once per 5 seconds.
     */
    private record LeaderboardPanelLayout(
            List<BackendSync.LeaderboardEntry> source,
            String type,
            boolean english,
            int limit,
            long retrySlot,
            class_2561 title,
            class_2561 empty,
            List<LeaderboardRow> rows) {}
    private static final Map<String, LeaderboardPanelLayout> LEADERBOARD_PANEL_LAYOUTS = new HashMap<>();
    /**
     * Indexed by rank minus one, for ranks 1 to 3 only.
     */
    private static final String[] LEADERBOARD_MEDALS = {"§6🥇", "§7🥈", "§e🥉"};

    /**
     * One lines layer shared by selection boxes and panel borders. Each pair of consecutive
     * vertices forms one segment.
     */
    private static final class_1921 LINES_LAYER = class_1921.method_23594();
    /**
     * Texture for the placeholder cube drawn while an object's skin is still loading.
     */
    private static final class_2960 FALLBACK_TEXTURE = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");

    /**
     * The model is built from the client's model part for field_27578, so this must run once the
     * client's model set is available. It is a no-op after the first call.
     */
    private static void ensureModel() {
        if (skullModel == null) {
            skullModel = new class_607(class_310.method_1551().method_31974().method_32072(class_5602.field_27578));
        }
    }

    /**
     * Public entry point for each frame. The finally block records telemetry even if
     * renderInternal throws, and uses the CACHED size from this frame, or 0 after a skip, as the
     * count.
     */
    public static void render(class_4587 matrices, class_4184 camera, float tickDelta) {
        long measured = ClientPerfTelemetry.begin();
        try {
            renderInternal(matrices, camera, tickDelta);
        } finally {
            ClientPerfTelemetry.end("render.world_objects", measured, CACHED.size());
        }
    }

    private static void renderInternal(class_4587 matrices, class_4184 camera, float tickDelta) {
        class_310 mc = class_310.method_1551();
        // When a transition guard, the method_1542 check or the session state blocks rendering,
        // cached objects and layouts are dropped so stale data is never drawn later. The non-empty
        // test keeps this from clearing the maps again on every skipped frame.
        if (WorldRenderTransitionGuard.shouldSkip(mc) || mc.method_1542() || !SessionManager.canRenderCachedWorldData()) {
            if (!CACHED.isEmpty()) {
                clear();
            }
            return;
        }

        animTick += tickDelta * 0.04f;
        ensureModel();

        class_243 camPos = camera.method_19326();
        class_4597.class_4598 immediate = mc.method_22940().method_23000();
        WorldObjectData targeted = WorldObjectInteractionHandler.getTargeted(mc);

        // A configured distance below 8 is treated as invalid and replaced by 64. For example 0
        // becomes 64, while 8 stays 8.
        int woDist = VelneZaConfig.get().worldObjectCullingDistance;
        if (woDist < 8) woDist = 64;
        // Compared against a squared distance, which avoids a square root per object. For example
        // 64 becomes 4096.
        double maxDistSq = (double) woDist * woDist;

        String dimension = mc.field_1687.method_27983().method_29177().toString();
        // The cache query uses only x and z with a radius 16 blocks wider than the cull distance
        // (80 for 64). The exact 3D check in the loop then decides what is drawn.
        List<WorldObjectData> nearby = WorldObjectCache.getActiveNear(
                dimension, camPos.field_1352, camPos.field_1350, woDist + 16.0D);
        CACHED = nearby;

        // Objects hidden by their structure component group are skipped before the distance test.
        for (WorldObjectData obj : nearby) {
            if (StructureComponentGroupState.hides(obj)) {
                continue;
            }
            // Vertical distance counts too, so an object 70 blocks below the camera is culled at a
            // 64-block setting even if it is directly underneath.
            double dx = obj.x - camPos.field_1352;
            double dy = obj.y - camPos.field_1351;
            double dz = obj.z - camPos.field_1350;
            if ((dx * dx) + (dy * dy) + (dz * dz) <= maxDistSq) {
                renderObject(matrices, camPos, obj, tickDelta, immediate, targeted);
            }
        }

        // Onyx Speakers carried by nearby players.
        renderCarriedSpeakers(matrices, camPos, tickDelta, immediate);
        // Runs once, after every object and every carried speaker has queued its geometry into
        // immediate.
        immediate.method_22993();
    }

    /**
     * For each carried speaker state, finds the carrying player in the client world by UUID and
     * draws a small speaker head beside that player's upper body. States whose carrier is not in
     * the loaded player list are skipped.
     */
    private static void renderCarriedSpeakers(class_4587 matrices, class_243 camPos, float tickDelta, class_4597.class_4598 immediate) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        class_2960 texture = ONYX_SPEAKER_TEXTURE;
        for (JsonObject state : SpeakerPlaybackManager.carriedStates()) {
            // Prefers carrier_uuid, falls back to owner_uuid, and uses an empty string when
            // neither is present, which matches no player.
            String raw = jsonString(state, "carrier_uuid", jsonString(state, "owner_uuid", ""));
            // Dashes are stripped and the case is lowered so that dashed and undashed UUID forms
            // match. Each state scans every player, so the cost grows with states times players.
            String carrierUuid = raw.replace("-", "").toLowerCase(Locale.ROOT);
            class_742 carrier = null;
            for (class_742 p : mc.field_1687.method_18456()) {
                if (p.method_5845().replace("-", "").equalsIgnoreCase(carrierUuid)) { carrier = p; break; }
            }
            // The local player's own speaker is skipped when the perspective check on field_1690
            // passes.
            if (carrier == null || (carrier == mc.field_1724 && mc.field_1690.method_31044().method_31034())) continue;
            class_243 base = carrier.method_30950(tickDelta);
            float yaw = class_3532.method_16439(tickDelta, carrier.field_6220, carrier.field_6283);
            double yawRad = Math.toRadians(yaw);
            // The side vector is derived from the interpolated body yaw. At yaw 0 it is (-1, 0),
            // so the speaker sits 0.30 blocks toward -X of the carrier.
            double sideX = -Math.cos(yawRad), sideZ = -Math.sin(yawRad);
            double rx = base.field_1352 + sideX * 0.30D - camPos.field_1352;
            // The head sits lower when method_18276 holds for the carrier: 1.22 blocks above the
            // base instead of 1.47.
            double ry = base.field_1351 + (carrier.method_18276() ? 1.22D : 1.47D) - camPos.field_1351;
            double rz = base.field_1350 + sideZ * 0.30D - camPos.field_1350;
            matrices.method_22903();
            matrices.method_22904(rx, ry, rz);
            matrices.method_22907(class_7833.field_40715.rotationDegrees(yaw));
            // Same head orientation as placed speakers, at a smaller scale.
            matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0f));
            matrices.method_22905(0.48f, 0.48f, 0.48f);
            renderSkull(matrices, immediate, texture);
            matrices.method_22909();
        }
    }
    /**
     * Returns the fallback when the key is absent or holds JSON null. It also returns the fallback
     * when Gson's getAsString throws, for example on a nested object or array.
     */
    private static String jsonString(JsonObject object, String key, String fallback) {
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * Needs a validated session. It merges an 80-block zone around the player into the cache
     * asynchronously and returns before the fetch completes. Without a world or player it only
     * resets lastCacheUpdate.
     */
    public static void forceRefresh() {
        if (!SessionManager.isValidated()) return;
        lastCacheUpdate = 0;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null && mc.field_1724 != null) {
            VelneZaMod.getWorldObjectRestClient().fetchZone(
                mc.field_1687.method_27983().method_29177().toString(),
                mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(), 80.0
            ).thenAccept(WorldObjectCache::putAll);
        }
    }

    /**
     * Relit immédiatement les objets déjà présents dans le cache local de la zone.
     */
    public static void forceLocalCacheRefresh() {
        lastCacheUpdate = -100;
        WorldObjectCache.invalidateDimensionCache();
    }
 
    /**
     * Works like forceRefresh with a 150-block radius, but first drops every cached layer and
     * layout, so textures and panel text are rebuilt on the next frames.
     */
    public static void superRefresh() {
        if (!SessionManager.isValidated()) return;
        lastCacheUpdate = 0;
        clearLayers();
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 != null && mc.field_1724 != null) {
            VelneZaMod.getWorldObjectRestClient().fetchZone(
                mc.field_1687.method_27983().method_29177().toString(),
                mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(), 150.0
            ).thenAccept(WorldObjectCache::putAll);
        }
    }

    /**
     * The epoch and content revision are read before the request starts and are handed to
     * replaceAllIfCurrent with the response. WorldObjectCache can then check them against its
     * state when the response arrives. Unlike the other refreshes, this one replaces the cache
     * contents rather than merging.
     */
    public static void forceContextRefresh() {
        if (!SessionManager.isValidated()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        long epoch = WorldObjectCache.getEpoch();
        long contentRevision = WorldObjectCache.getContentRevision();
        VelneZaMod.getWorldObjectRestClient().forceFetchZone(
            mc.field_1687.method_27983().method_29177().toString(),
            mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321(), 150.0
        ).thenAccept(objects -> WorldObjectCache.replaceAllIfCurrent(objects, epoch, contentRevision));
    }

    /**
     * Empties every per-texture and per-object cache without touching the nearby list. Each entry
     * is rebuilt on demand by the method that owns its map.
     */
    public static void clearLayers() {
        TRANSLUCENT_LAYERS.clear();
        SOLID_LAYERS.clear();
        TOURNAMENT_BOARD_URLS.clear();
        AUCTION_PANEL_LAYOUTS.clear(); AUCTION_ITEM_STACKS.clear(); LEADERBOARD_PANEL_LAYOUTS.clear();
    }

    /**
     * Also resets the nearby list. renderInternal calls this when rendering is skipped.
     */
    public static void clear() {
        CACHED = Collections.emptyList();
        clearLayers();
    }

    /**
     * The order of the checks matters. Archived staged objects are dropped first, and the
     * structure types return before the generic visibility policy, so hidesGenericModel never
     * applies to them. Any type that no branch matches falls through to the head model at the end.
     */
    private static void renderObject(class_4587 matrices, class_243 camPos, WorldObjectData obj, float tickDelta, class_4597.class_4598 immediate, WorldObjectData targeted) {
        if (StructureEditMode.isStagedArchived(StructureEditMode.Kind.WORLD_OBJECT, obj.id)) return;
        if ("custom_block".equalsIgnoreCase(obj.type)) {
            // A custom block is drawn only when it is visible and not in BOUND_BLOCK mode. Either
            // way the method returns here.
            if (!obj.isInvisible && !"BOUND_BLOCK".equalsIgnoreCase(obj.customBlockMode)) {
                renderCustomBlock(matrices, camPos, obj, immediate, targeted);
            }
            return;
        }
        if ("structure_note".equalsIgnoreCase(obj.type)) {
            renderStructureNote(matrices, camPos, obj, immediate, targeted);
            return;
        }
        if ("structure_ground_item".equalsIgnoreCase(obj.type)) {
            if (!StructureGroundItemState.hidden(obj)) {
                renderStructureGroundItem(matrices, camPos, obj, immediate, targeted);
            }
            return;
        }
        if ("structure_way_pad".equalsIgnoreCase(obj.type)) {
            // Pads managed by StructureWayPadClient are not drawn here.
            if (!StructureWayPadClient.manages(obj)) {
                renderStructureWayPad(matrices, camPos, obj, immediate, targeted);
            }
            return;
        }
        boolean modelHidden = WorldObjectVisibilityPolicy.hidesGenericModel(obj);

        if (modelHidden) {
            return;
        }

        if ("map_pokevent".equalsIgnoreCase(obj.type)) {
            renderPokeventMapWorldObject(matrices, camPos, obj, tickDelta, immediate, targeted);
            return;
        }

        if ("auction_panel".equalsIgnoreCase(obj.type)) {
            renderAuctionPanel(matrices, camPos, obj, immediate, targeted);
            return;
        }
        // Objects whose objectId starts with "leaderboard_" are rendered as leaderboard panels too.
        if ("leaderboard_panel".equalsIgnoreCase(obj.type) || (obj.objectId != null && obj.objectId.startsWith("leaderboard_"))) {
            renderLeaderboardPanel(matrices, camPos, obj, tickDelta, immediate, targeted);
            return;
        }
        if ("billboard".equalsIgnoreCase(obj.type)) {
            renderBillboard(matrices, camPos, obj, tickDelta, immediate, targeted);
            return;
        }
        if ("coat_of_arms".equalsIgnoreCase(obj.type) || "image".equalsIgnoreCase(obj.type) || "tournament_board".equalsIgnoreCase(obj.type)) {
            // The computed URL is written back into the object's skinUrl on every frame. An empty
            // result, when no event resolves, makes renderImage return without drawing.
            if ("tournament_board".equalsIgnoreCase(obj.type)) obj.skinUrl = tournamentBoardUrl(obj);
            renderImage(matrices, camPos, obj, tickDelta, immediate, targeted);
            return;
        }
        // L'Incubateur de Mewtwo a son propre modèle animé.
        if ("incubateur_mewtwo".equalsIgnoreCase(obj.type) || "incubateur_mewtwo".equalsIgnoreCase(obj.objectId)) {
            renderIncubateurMewtwo(matrices, camPos, obj, tickDelta, immediate, targeted);
            return;
        }
        if ("arena_door".equalsIgnoreCase(obj.type)) {
            renderDoor(matrices, camPos, obj, tickDelta, immediate, targeted);
            return;
        }
        if ("arena_pc".equalsIgnoreCase(obj.type) || "structure_document_pc".equalsIgnoreCase(obj.type)) {
            renderPc(matrices, camPos, obj, tickDelta, immediate, targeted);
            return;
        }
        if ("arena_vault".equalsIgnoreCase(obj.type)) {
            renderVault(matrices, camPos, obj, tickDelta, immediate, targeted);
            return;
        }

        // Generic objects are drawn as a head model. Placement decides the height and tilt:
        // FLOATING bobs 0.5 above y, WALL is raised 0.5 and tilted 90° on X, and any other
        // placement sits at y.
        double bobOffset = 0.0;
        double renderY = obj.y;
        float rotX = 0.0f;
        switch (obj.placement) {
            case FLOATING:
                // The bob swings ±0.08 blocks. For example, at animTick 0.25 the sine is 1, so the
                // head is drawn at y + 0.58.
                bobOffset = Math.sin(animTick * Math.PI * 2.0) * 0.08;
                renderY = obj.y + 0.5 + bobOffset;
                break;
            case WALL:
                rotX = 90.0f;
                renderY = obj.y + 0.5;
                break;
            default:
                renderY = obj.y + 0.0;
                break;
        }

        double rx = obj.x - camPos.field_1352;
        double ry = renderY - camPos.field_1351;
        double rz = obj.z - camPos.field_1350;
        String skinUrl = obj.calculatedSkinUrl;
        boolean isOnyxSpeaker = isOnyxSpeaker(obj);
        // Onyx speakers always use the bundled texture. Other objects use the skin loader, which
        // returns null until the skin at calculatedSkinUrl is available.
        class_2960 skinId = isOnyxSpeaker ? ONYX_SPEAKER_TEXTURE : NpcSkinLoader.getOrDefault(skinUrl, null);
        boolean isLoading = !isOnyxSpeaker && skinId == null;
        // While a skin loads, a solid cube with the fallback texture is drawn instead of the head.
        if (isLoading) {
            skinId = FALLBACK_TEXTURE;
        }

        matrices.method_22903();
        matrices.method_22904(rx, ry, rz);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));
        if (rotX != 0.0f) {
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rotX));
        }
        float modelScale = (float) obj.scale;
        // Flip the head model 180° on X before scaling.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0f));
        matrices.method_22905(modelScale, modelScale, modelScale);

        if (!isLoading) {
            renderSkull(matrices, immediate, skinId);
        } else {
            drawSolidCube(matrices, immediate, skinId, 0.25f * modelScale);
        }

        matrices.method_22909();

        if (obj.cachedDisplayNameText != null) {
            // The label is placed from the camera-relative position again, 2.4 blocks above the
            // model's height, regardless of the object's scale.
            renderManualLabel(matrices, rx, ry + 2.4, rz, localizedLabel(obj, obj.cachedDisplayNameText, obj.cachedDisplayNameTextEn), immediate);
        }
    }

    /**
     * Builds the board image URL for the event resolved from the object's interaction fields and
     * the displayed event. Resolution runs on every call, but the string is rebuilt only when the
     * event or the raw view changes.
     */
    private static String tournamentBoardUrl(WorldObjectData object) {
        String event = net.velneza.tournament.TournamentBoardTarget.resolve(
                object.interactionType, object.interactionTarget,
                net.velneza.tournament.TournamentManager.displayBoardEventId());
        // Returns an empty string when no event resolves. The caller stores that as skinUrl, which
        // suppresses drawing.
        if (event == null || event.isEmpty()) return "";
        String rawView = object.subType == null ? "" : object.subType;
        String key = object.id == null ? "@" + System.identityHashCode(object) : object.id;
        TournamentBoardUrl previous = TOURNAMENT_BOARD_URLS.get(key);
        // The cache hit compares the untrimmed subType, so "Bracket" and "bracket" count as
        // different entries even though both produce the same URL.
        if (previous != null && event.equals(previous.eventId()) && rawView.equals(previous.rawView())) return previous.url();
        String base = VelneZaConfig.getResolvedBackendUrl();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String view = rawView.trim().toLowerCase(Locale.ROOT);
        // Only score, bracket and losers add a view parameter. For example, event "spring cup"
        // with subType " Bracket " yields
        // /api/events/spring+cup/tournament/board-image?view=bracket, while any other view yields
        // no query.
        String query = Set.of("score", "bracket", "losers").contains(view) ? "?view=" + view : "";
        String url = base + "/api/events/" + URLEncoder.encode(event, StandardCharsets.UTF_8) + "/tournament/board-image" + query;
        // Before a new key would push the map past 128 entries, the whole map is emptied rather
        // than evicting a single entry.
        if (TOURNAMENT_BOARD_URLS.size() >= 128 && !TOURNAMENT_BOARD_URLS.containsKey(key)) TOURNAMENT_BOARD_URLS.clear();
        TOURNAMENT_BOARD_URLS.put(key, new TournamentBoardUrl(event, rawView, url));
        return url;
    }

    private static void renderCustomBlock(
            class_4587 matrices,
            class_243 camPos,
            WorldObjectData obj,
            class_4597.class_4598 immediate,
            WorldObjectData targeted) {
        class_310 mc = class_310.method_1551();
        // An empty or unparsable blockModelId gives a null id and falls back to the default state
        // of field_10499. The same fallback is used when the registry block's state passes
        // method_26215.
        class_2960 id = class_2960.method_12829(obj.blockModelId == null ? "" : obj.blockModelId);
        class_2680 state = id == null
                ? class_2246.field_10499.method_9564()
                : class_7923.field_41175.method_10223(id).method_9564();
        if (state.method_26215()) state = class_2246.field_10499.method_9564();

        // The shape supplies the centre, the three extents and the yaw, so block size and rotation
        // come from StructureCustomBlockGeometry rather than from obj.scale.
        StructureCustomBlockGeometry.Shape shape = StructureCustomBlockGeometry.shape(obj);
        double rx = shape.center().field_1352 - camPos.field_1352;
        double ry = shape.center().field_1351 - camPos.field_1351;
        double rz = shape.center().field_1350 - camPos.field_1350;
        float width = (float) shape.width();
        float height = (float) shape.height();
        float depth = (float) shape.depth();

        matrices.method_22903();
        matrices.method_22904(rx, ry, rz);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(shape.yaw()));
        // The block is scaled to width, height and depth and then shifted by -0.5 on X and Z,
        // which centres the unit block horizontally on the shape centre with its base at the
        // centre's y. For example, a width of 2 spans -1 to 1.
        matrices.method_22905(width, height, depth);
        matrices.method_22904(-0.5D, 0.0D, -0.5D);
        mc.method_1541().method_3353(state, matrices, immediate, 15728880, class_4608.field_21444);
        matrices.method_22909();

        // The selection box reuses the translation and yaw but not the scale, so it gets the
        // explicit extents instead.
        if (targeted != null && targeted.id.equals(obj.id)) {
            matrices.method_22903();
            matrices.method_22904(rx, ry, rz);
            matrices.method_22907(class_7833.field_40715.rotationDegrees(shape.yaw()));
            renderSelectionBox3d(matrices, immediate, width, height, depth);
            matrices.method_22909();
        }
    }

    private static void renderStructureNote(class_4587 matrices, class_243 camPos, WorldObjectData obj, class_4597.class_4598 immediate, WorldObjectData targeted) {
        // La note est posée à plat ; la boîte de sélection suit la même orientation.
        StructureNoteDescriptor note = StructureNoteDescriptor.from(obj.structureNote);
        // A BOOK visual draws field_8360. Any other visual draws field_8407.
        class_1799 stack = new class_1799("BOOK".equals(note.visual) ? class_1802.field_8360 : class_1802.field_8407);
        matrices.method_22903();
        // The item is lifted 0.035 above y and laid flat by the 90° X rotation. The selection box
        // starts slightly lower, at 0.03.
        matrices.method_22904(obj.x - camPos.field_1352, obj.y - camPos.field_1351 + 0.03D + 0.005D, obj.z - camPos.field_1350);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(90.0f));
        matrices.method_22905(0.72f, 0.72f, 0.72f);
        class_310 mc = class_310.method_1551();
        // The seed comes from the id's hash, so a given note renders the same way every frame. An
        // object without an id uses seed 0.
        mc.method_1480().method_23178(stack, class_811.field_4319, 15728880, class_4608.field_21444, matrices, immediate, mc.field_1687, obj.id == null ? 0 : obj.id.hashCode());
        matrices.method_22909();
        // Comparing String.valueOf of both ids lets objects with null ids be compared without
        // throwing.
        if (targeted != null && String.valueOf(targeted.id).equals(String.valueOf(obj.id))) {
            matrices.method_22903();
            matrices.method_22904(obj.x - camPos.field_1352, obj.y - camPos.field_1351 + 0.03D, obj.z - camPos.field_1350);
            matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));
            renderSelectionBox3d(matrices, immediate, 0.84f, 0.12f, 0.68f);
            matrices.method_22909();
        }
    }
 
    private static void renderStructureGroundItem(class_4587 matrices, class_243 camPos, WorldObjectData obj, class_4597.class_4598 immediate, WorldObjectData targeted) {
        StructureGroundItemDescriptor descriptor = StructureGroundItemDescriptor.from(obj.structureGroundItem);
        class_2960 id = class_2960.method_12829(descriptor.visualItemId);
        // Falls back to field_8077 when visualItemId does not parse, and also when the registry
        // returns field_8162.
        class_1792 item = id == null ? class_1802.field_8077 : class_7923.field_41178.method_10223(id);
        if (item == class_1802.field_8162) item = class_1802.field_8077;
        class_1799 stack = new class_1799(item);
        // Scale is clamped to 0.25 to 2.0. For example, 5 becomes 2 and 0 becomes 0.25.
        float scale = (float) Math.max(0.25D, Math.min(2.0D, obj.scale));
        matrices.method_22903();
        matrices.method_22904(obj.x - camPos.field_1352, obj.y - camPos.field_1351 + 0.08D, obj.z - camPos.field_1350);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(90.0f));
        matrices.method_22905(scale, scale, scale);
        class_310 mc = class_310.method_1551();
        mc.method_1480().method_23178(stack, class_811.field_4318, 15728880, class_4608.field_21444, matrices, immediate, mc.field_1687, obj.id == null ? 0 : obj.id.hashCode());
        matrices.method_22909();
        if (targeted != null && String.valueOf(targeted.id).equals(String.valueOf(obj.id))) {
            matrices.method_22903();
            matrices.method_22904(obj.x - camPos.field_1352, obj.y - camPos.field_1351 + 0.08D, obj.z - camPos.field_1350);
            matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));
            // The box extents come from StructureGroundItemGeometry, not from the clamped scale
            // used for the item above.
            renderSelectionBox3d(matrices, immediate,
                    (float) StructureGroundItemGeometry.width(obj),
                    (float) StructureGroundItemGeometry.height(obj),
                    (float) StructureGroundItemGeometry.depth(obj));
            matrices.method_22909();
        }
    }

    /**
     * Draws the pad as one flat textured square of side descriptor.size, centred on the object and
     * lifted 0.015 above y to sit just over the ground. Its selection box is 0.08 tall and starts
     * at 0.025.
     */
    private static void renderStructureWayPad(class_4587 matrices, class_243 camPos, WorldObjectData obj, class_4597.class_4598 immediate, WorldObjectData targeted) {
        StructureWayPadDescriptor descriptor = StructureWayPadDescriptor.from(obj.structureWayPad);
        // The quad spans -half to +half on both axes. For example, a size of 2 spans -1 to 1.
        float half = descriptor.size * 0.5f;
        matrices.method_22903();
        matrices.method_22904(obj.x - camPos.field_1352, obj.y - camPos.field_1351 + 0.015D, obj.z - camPos.field_1350);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(descriptor.yaw()));
        class_4588 consumer = immediate.getBuffer(class_1921.method_23580(WAY_PAD_TEXTURE));
        drawTopQuad(matrices.method_23760(), consumer, 15728880, class_4608.field_21444, -half, half, 0.0f, -half, half);
        matrices.method_22909();
        if (targeted != null && String.valueOf(targeted.id).equals(String.valueOf(obj.id))) {
            matrices.method_22903();
            matrices.method_22904(obj.x - camPos.field_1352, obj.y - camPos.field_1351 + 0.025D, obj.z - camPos.field_1350);
            matrices.method_22907(class_7833.field_40715.rotationDegrees(descriptor.yaw()));
            renderSelectionBox3d(matrices, immediate, descriptor.size, 0.08f, descriptor.size);
            matrices.method_22909();
        }
    }

    /**
     * Matches by objectId, name or type, or by a skin URL containing the speaker's texture file
     * name. calculatedSkinUrl takes precedence over skinUrl for the file-name test.
     */
    private static boolean isOnyxSpeaker(WorldObjectData obj) {
        if (obj == null) return false;
        if ("onyx_speaker".equalsIgnoreCase(obj.objectId)
                || "onyx_speaker".equalsIgnoreCase(obj.name)
                || "speaker".equalsIgnoreCase(obj.type)
                || "onyx_speaker".equalsIgnoreCase(obj.type)) return true;
        String skin = obj.calculatedSkinUrl == null ? obj.skinUrl : obj.calculatedSkinUrl;
        return skin != null && skin.toLowerCase(Locale.ROOT).contains("wo_obj_onyx_speaker.png");
    }

    /**
     * The shared model's rotation is reset first, because renderPc draws the same model instance
     * with its own texture. The texture's layer is memoised in TRANSLUCENT_LAYERS.
     */
    private static void renderSkull(class_4587 matrices, class_4597 immediate, class_2960 skinId) {
        skullModel.method_2821(0, 0, 0);
        class_1921 layer = TRANSLUCENT_LAYERS.get(skinId);
        if (layer == null) {
            layer = class_1921.method_23580(skinId);
            TRANSLUCENT_LAYERS.put(skinId, layer);
        }
        class_4588 vc = immediate.getBuffer(layer);
        skullModel.method_2828(matrices, vc, 15728880, class_4608.field_21444, -1);
    }

    /**
     * Draws an axis-aligned cube of half-size s around the current origin, each face mapped to the
     * full texture and given an axis normal. The layer is memoised in SOLID_LAYERS, separately
     * from translucent layers of the same texture.
     */
    private static void drawSolidCube(class_4587 matrices, class_4597 immediate, class_2960 colorTexture, float s) {
        class_1921 layer = SOLID_LAYERS.get(colorTexture);
        if (layer == null) {
            layer = class_1921.method_23572(colorTexture);
            SOLID_LAYERS.put(colorTexture, layer);
        }
        class_4588 vc = immediate.getBuffer(layer);
        Matrix4f m = matrices.method_23760().method_23761();
        int light = 15728880;

        quad(m, vc, -s,-s,-s,  s,-s,-s,  s,s,-s, -s,s,-s, 0,0,1,1, light,  0,0,-1);
        quad(m, vc,  s,-s, s, -s,-s, s, -s,s, s,  s,s, s, 0,0,1,1, light,  0,0, 1);
        quad(m, vc, -s,-s, s, -s,-s,-s, -s,s,-s, -s,s, s, 0,0,1,1, light, -1,0, 0);
        quad(m, vc,  s,-s,-s,  s,-s, s,  s,s, s,  s,s,-s, 0,0,1,1, light,  1,0, 0);
        quad(m, vc, -s,s,-s,   s,s,-s,   s,s, s, -s,s, s, 0,0,1,1, light,  0,1, 0);
        quad(m, vc, -s,-s,s,   s,-s,s,   s,-s,-s, -s,-s,-s, 0,0,1,1, light, +0,-1,0);
    }

    /**
     * Emits one four-vertex face in opaque white. The first two vertices take v1 and the last two
     * take v0, and vertices 0 and 3 take u0, which lets callers pick a texture sub-range.
     * renderAuctionWorldIcon uses this to pick one sprite frame.
     */
    private static void quad(Matrix4f m, class_4588 vc,
                             float x0,float y0,float z0, float x1,float y1,float z1,
                             float x2,float y2,float z2, float x3,float y3,float z3,
                             float u0,float v0,float u1,float v1, int light, float nx,float ny,float nz) {
        int overlay = class_4608.field_21444;
        vc.method_22918(m, x0, y0, z0).method_1336(255, 255, 255, 255).method_22913(u0, v1).method_22922(overlay).method_60803(light).method_22914(nx, ny, nz);
        vc.method_22918(m, x1, y1, z1).method_1336(255, 255, 255, 255).method_22913(u1, v1).method_22922(overlay).method_60803(light).method_22914(nx, ny, nz);
        vc.method_22918(m, x2, y2, z2).method_1336(255, 255, 255, 255).method_22913(u1, v0).method_22922(overlay).method_60803(light).method_22914(nx, ny, nz);
        vc.method_22918(m, x3, y3, z3).method_1336(255, 255, 255, 255).method_22913(u0, v0).method_22922(overlay).method_60803(light).method_22914(nx, ny, nz);
    }

    /**
     * Draws a camera-facing text label centred on the given position. The rotation comes from
     * mc.method_1561(), and the negative X and Y scale flips the text axes so the string reads
     * upright at 0.025 blocks per text pixel. Nothing is drawn when the font or the text is null.
     */
    private static void renderManualLabel(class_4587 matrices, double x, double y, double z, class_2561 text, class_4597.class_4598 immediate) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1772 == null || text == null) return;
        matrices.method_22903();
        matrices.method_22904(x, y, z);
        matrices.method_22907(mc.method_1561().method_24197());
        matrices.method_22905(-0.025f, -0.025f, 0.025f);
        float opacity = 0.40f;
        // Background alpha is 0.40 * 255 truncated to 102, placed in the top byte with black RGB.
        int a = (int)(opacity * 255.0f);
        int bgColor = (a << 24);
        // Shifts the text left by half its measured width so it is centred on the anchor.
        float h = -mc.field_1772.method_27525(text) / 2;
        mc.field_1772.method_30882(text, h, 0, 0xFFFFFFFF, false, matrices.method_23760().method_23761(), immediate, class_327.class_6415.field_33994, bgColor, 15728880);
        matrices.method_22909();
    }

    /**
     * Uses the English label only for structure objects when the client language is English.
     */
    private static class_2561 localizedLabel(WorldObjectData object, class_2561 french, class_2561 english) {
        // Falls back to the French text whenever the English text is null, even for an English
        // client.
        return object != null && object.structureId != null && !object.structureId.isBlank()
                && LanguageUtil.isEnglish() && english != null ? english : french;
    }

    /**
     * Billboards are snapped to the centre of their block and lowered 0.45 blocks before the model
     * is scaled. The selection box and the model share the scaled space, while the label is placed
     * 2.4 × scale above the base in world units.
     */
    private static void renderBillboard(class_4587 matrices, class_243 camPos, WorldObjectData obj, float tickDelta, class_4597.class_4598 immediate, WorldObjectData targeted) {
        // Alignement sur la grille (centre du bloc à x.5, z.5).
        double rx = Math.floor(obj.x) + 0.5 - camPos.field_1352;
        double ryBase = obj.y - camPos.field_1351;
        double rz = Math.floor(obj.z) + 0.5 - camPos.field_1350;

        matrices.method_22903();
        matrices.method_22904(rx, ryBase - 0.45, rz);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));
        float scale = (float) obj.scale;
        matrices.method_22905(scale, scale, scale);

        if (targeted != null && targeted.id.equals(obj.id)) {
            renderSelectionBox(matrices, 0, 0, 0, true, immediate);
        }

        BillboardRenderer.get().render(matrices, BILLBOARD_ANIM, immediate, null, null, 15728880, tickDelta);

        matrices.method_22909();

        if (obj.cachedBillboardLabelText != null) {
            renderManualLabel(matrices, rx, ryBase + 2.4 * scale, rz, localizedLabel(obj, obj.cachedBillboardLabelText, obj.cachedBillboardLabelTextEn), immediate);
        }
    }

    /**
     * Coats of arms take their texture from the community crest cache. Images and tournament
     * boards need a non-empty skinUrl and a loaded skin. Until a texture exists, the method
     * returns before drawing anything, including the selection box and the label.
     */
    private static void renderImage(class_4587 matrices, class_243 camPos, WorldObjectData obj, float tickDelta, class_4597.class_4598 immediate, WorldObjectData targeted) {
        boolean crest = "coat_of_arms".equalsIgnoreCase(obj.type);
        if (!crest && (obj.skinUrl == null || obj.skinUrl.isEmpty())) {
            return;
        }

        class_2960 skinId = crest
                ? CommunityCrestTextures.get(obj.equipmentCommunityId, obj.communityBannerData)
                : NpcSkinLoader.getOrDefault(obj.skinUrl, null);

        if (skinId == null) {
            return;
        }

        double rx = obj.x - camPos.field_1352;
        double ry = obj.y - camPos.field_1351;
        double rz = obj.z - camPos.field_1350;

        matrices.method_22903();
        matrices.method_22904(rx, ry, rz);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));

        // The quad is width × scale by height × scale, anchored at its bottom centre, so the label
        // sits 0.4 above its top edge.
        float w = (float) obj.width * (float) obj.scale;
        float h = (float) obj.height * (float) obj.scale;
        float alpha = (float) obj.alpha;

        renderQuad(matrices, immediate, skinId, w, h, alpha, true);

        if (targeted != null && targeted.id.equals(obj.id)) {
            renderSelectionBox(matrices, 0, 0, 0, false, immediate, w, h);
        }

        matrices.method_22909();

        if (obj.cachedImageLabelText != null) {
            renderManualLabel(matrices, rx, ry + h + 0.4, rz, localizedLabel(obj, obj.cachedImageLabelText, obj.cachedImageLabelTextEn), immediate);
        }
    }

    /**
     * Draws a bottom-centred quad from -w/2 to w/2 across and from 0 to h upward, in white tinted
     * by alpha. Alpha becomes an int by truncation, so 0.5 gives 127. The layer is shared with
     * renderSkull through TRANSLUCENT_LAYERS.
     */
    private static void renderQuad(class_4587 matrices, class_4597 immediate, class_2960 skinId, float w, float h, float alpha, boolean doubleSided) {
        class_1921 layer = TRANSLUCENT_LAYERS.get(skinId);
        if (layer == null) {
            layer = class_1921.method_23580(skinId);
            TRANSLUCENT_LAYERS.put(skinId, layer);
        }
        class_4588 vc = immediate.getBuffer(layer);
        Matrix4f m = matrices.method_23760().method_23761();
        int light = 15728880;
        int a = (int)(alpha * 255);

        float hw = w / 2.0f;
        vc.method_22918(m, -hw, 0, 0).method_1336(255, 255, 255, a).method_22913(0, 1).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, 1);
        vc.method_22918(m,  hw, 0, 0).method_1336(255, 255, 255, a).method_22913(1, 1).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, 1);
        vc.method_22918(m,  hw, h, 0).method_1336(255, 255, 255, a).method_22913(1, 0).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, 1);
        vc.method_22918(m, -hw, h, 0).method_1336(255, 255, 255, a).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, 1);

        // The back face uses reversed winding and a negated normal, so the image stays visible
        // from behind. The text is mirrored there, because the U values are not swapped relative
        // to the viewer.
        if (doubleSided) {
            // Back face, slightly offset to avoid Z-fighting with the front face.
            float offset = -0.0001f;
            vc.method_22918(m,  hw, 0, offset).method_1336(255, 255, 255, a).method_22913(1, 1).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, -1);
            vc.method_22918(m, -hw, 0, offset).method_1336(255, 255, 255, a).method_22913(0, 1).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, -1);
            vc.method_22918(m, -hw, h, offset).method_1336(255, 255, 255, a).method_22913(0, 0).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, -1);
            vc.method_22918(m,  hw, h, offset).method_1336(255, 255, 255, a).method_22913(1, 0).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, -1);
        }
    }

    /**
     * The outline is centred horizontally on rx, runs from ry up to ry + customH and is 0.1 deep,
     * in whatever scaled space the caller has set up.
     */
    private static void renderSelectionBox(class_4587 matrices, double rx, double ry, double rz, boolean isBillboard, class_4597 immediate, float customW, float customH) {
        float wLeft = (isBillboard ? customW / 2.0f : customW / 2.0f);
        float wRight = (isBillboard ? customW / 2.0f : customW / 2.0f);
        float h = (isBillboard ? customH : customH);

        class_4588 vc = immediate.getBuffer(LINES_LAYER);
        Matrix4f m = matrices.method_23760().method_23761();

        float x0 = (float)rx - wLeft;
        float x1 = (float)rx + wRight;
        float y0 = (float)ry;
        float y1 = (float)ry + h;
        float z0 = (float)rz - 0.05f;
        float z1 = (float)rz + 0.05f;

        drawBoxLines(m, vc, x0, y0, z0, x1, y1, z1);
    }

    private static void renderSelectionBox(class_4587 matrices, double rx, double ry, double rz, boolean isBillboard, class_4597 immediate) {
        // Default sizes are 2.0 by 2.2 for billboards and 1.0 by 0.6 for anything else.
        renderSelectionBox(matrices, rx, ry, rz, isBillboard, immediate, isBillboard ? 2.0f : 1.0f, isBillboard ? 2.2f : 0.6f);
    }

    /**
     * Unlike renderSelectionBox, this box has explicit depth, is centred on X and Z, and rises
     * from y 0 to height.
     */
    private static void renderSelectionBox3d(class_4587 matrices, class_4597 immediate, float width, float height, float depth) {
        class_4588 vc = immediate.getBuffer(LINES_LAYER);
        Matrix4f matrix = matrices.method_23760().method_23761();
        drawBoxLines(matrix, vc, -width / 2.0f, 0.0f, -depth / 2.0f, width / 2.0f, height, depth / 2.0f);
    }

    /**
     * Writes the 12 edges of the box as 24 vertices in segment pairs: the four bottom edges, then
     * the four top edges, then the four vertical edges. All vertices are black and share the fixed
     * normal (1, 0, 0).
     */
    private static void drawBoxLines(Matrix4f m, class_4588 vc, float x0, float y0, float z0, float x1, float y1, float z1) {
        vc.method_22918(m, x0, y0, z0).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x1, y0, z0).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x1, y0, z0).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x1, y0, z1).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x1, y0, z1).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x0, y0, z1).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x0, y0, z1).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x0, y0, z0).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x0, y1, z0).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x1, y1, z0).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x1, y1, z0).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x1, y1, z1).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x1, y1, z1).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x0, y1, z1).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x0, y1, z1).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x0, y1, z0).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x0, y0, z0).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x0, y1, z0).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x1, y0, z0).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x1, y1, z0).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x1, y0, z1).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x1, y1, z1).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x0, y0, z1).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
        vc.method_22918(m, x0, y1, z1).method_1336(0, 0, 0, 255).method_22914(1, 0, 0);
    }

    /**
     * Same placement pattern as the billboard, without grid snapping or lowering. The selection
     * box is a fixed 1.2 by 2.2 in scaled space.
     */
    private static void renderIncubateurMewtwo(class_4587 matrices, class_243 camPos, WorldObjectData obj, float tickDelta, class_4597.class_4598 immediate, WorldObjectData targeted) {
        double rx = obj.x - camPos.field_1352;
        double ry = obj.y - camPos.field_1351;
        double rz = obj.z - camPos.field_1350;

        matrices.method_22903();
        matrices.method_22904(rx, ry, rz);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));
        float scale = (float) obj.scale;
        matrices.method_22905(scale, scale, scale);

        if (targeted != null && targeted.id.equals(obj.id)) {
            renderSelectionBox(matrices, 0, 0, 0, false, immediate, 1.2f, 2.2f);
        }

        IncubateurMewtwoRenderer.get().render(matrices, INCUBATEUR_ANIM, immediate, null, null, 15728880, tickDelta);

        matrices.method_22909();

        if (obj.cachedIncubatorLabelText != null) {
            renderManualLabel(matrices, rx, ry + 2.4, rz, localizedLabel(obj, obj.cachedIncubatorLabelText, obj.cachedIncubatorLabelTextEn), immediate);
        }
    }

    /**
     * Nothing is drawn, not even the label, while ArenaManager reports the door open. Otherwise
     * the 1×2×1 box from renderDoorBox is stretched to the door's own size.
     */
    private static void renderDoor(class_4587 matrices, class_243 camPos, WorldObjectData obj, float tickDelta, class_4597.class_4598 immediate, WorldObjectData targeted) {
        if (ArenaManager.isArenaDoorOpen(obj.id)) return;

        double rx = obj.x - camPos.field_1352;
        double ry = obj.y - camPos.field_1351;
        double rz = obj.z - camPos.field_1350;

        matrices.method_22903();
        matrices.method_22904(rx, ry, rz);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));
        float scale = (float) obj.scale;
        // Width and depth have a floor of 0.125 blocks. Height counts only above 1.001 and
        // otherwise defaults to 2.0. For example, height 1.0 gives 2.0 and height 3 gives 3, each
        // multiplied by scale.
        float doorW = (float) Math.max(0.125, obj.width) * scale;
        float doorH = (float) (obj.height > 1.001 ? obj.height : 2.0) * scale;
        float doorD = (float) Math.max(0.125, obj.depth) * scale;
        // Y is scaled by half the door height because renderDoorBox is 2 units tall. A door height
        // of 3 gives a factor of 1.5, which yields 3 blocks.
        matrices.method_22905(doorW, doorH / 2.0f, doorD);

        if (targeted != null && targeted.id.equals(obj.id)) {
            renderSelectionBox(matrices, 0, 1, 0, false, immediate, 1.0f, 2.0f);
        }

        renderDoorBox(matrices, immediate, 15728880);

        matrices.method_22909();

        if (obj.cachedDisplayNameText != null) {
            // The label sits 0.4 above the real door top, so it follows a custom height.
            renderManualLabel(matrices, rx, ry + doorH + 0.4, rz, localizedLabel(obj, obj.cachedDisplayNameText, obj.cachedDisplayNameTextEn), immediate);
        }
    }

    /**
     * Draws the shared head model with the PC texture, raised 0.25 and flipped on X. The flip is
     * applied after the selection box, so the box stays upright.
     */
    private static void renderPc(class_4587 matrices, class_243 camPos, WorldObjectData obj, float tickDelta, class_4597.class_4598 immediate, WorldObjectData targeted) {
        double rx = obj.x - camPos.field_1352;
        double ry = obj.y - camPos.field_1351;
        double rz = obj.z - camPos.field_1350;

        matrices.method_22903();
        matrices.method_22904(rx, ry + 0.25, rz);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));
        float scale = (float) obj.scale;
        matrices.method_22905(scale, scale, scale);

        if (targeted != null && targeted.id.equals(obj.id)) {
            renderSelectionBox(matrices, 0, 0, 0, false, immediate, 0.6f, 0.6f);
        }

        // Flip vertical (axe X) appliqué après la rotation d'orientation.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(180f));

        class_4588 vc = immediate.getBuffer(class_1921.method_23580(POKEPC_TEXTURE));
        skullModel.method_2821(0, 0, 0);
        skullModel.method_2828(matrices, vc, 15728880, class_4608.field_21444, -1);

        matrices.method_22909();

        if (obj.cachedDisplayNameText != null) {
            renderManualLabel(matrices, rx, ry + 1.2, rz, localizedLabel(obj, obj.cachedDisplayNameText, obj.cachedDisplayNameTextEn), immediate);
        }
    }

    /**
     * The vault model sits at the object position. Its selection box is a 1 by 1 outline starting
     * 0.5 up in scaled space, and its label sits 1.6 above the object.
     */
    private static void renderVault(class_4587 matrices, class_243 camPos, WorldObjectData obj, float tickDelta, class_4597.class_4598 immediate, WorldObjectData targeted) {
        double rx = obj.x - camPos.field_1352;
        double ry = obj.y - camPos.field_1351;
        double rz = obj.z - camPos.field_1350;

        matrices.method_22903();
        matrices.method_22904(rx, ry, rz);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));
        float scale = (float) obj.scale;
        matrices.method_22905(scale, scale, scale);

        if (targeted != null && targeted.id.equals(obj.id)) {
            renderSelectionBox(matrices, 0, 0.5, 0, false, immediate, 1.0f, 1.0f);
        }

        VaultRenderer.get().render(matrices, VAULT_ANIM, immediate, null, null, 15728880, tickDelta);

        matrices.method_22909();

        if (obj.cachedDisplayNameText != null) {
            renderManualLabel(matrices, rx, ry + 1.6, rz, localizedLabel(obj, obj.cachedDisplayNameText, obj.cachedDisplayNameTextEn), immediate);
        }
    }

    /**
     * Draws the four sides and the top of a box 1 wide, 2 tall and 1 deep, with its base at y 0.
     * There is no bottom face, since the door stands on the ground.
     */
    private static void renderDoorBox(class_4587 matrices, class_4597 consumers, int light) {
        class_4588 vc = consumers.getBuffer(class_1921.method_23580(STONE_2H_TEXTURE));
        class_4587.class_4665 entry = matrices.method_23760();
        int overlay = class_4608.field_21444;
        float w = 0.5f, h = 2.0f, d = 0.5f;

        drawTexturedQuad(entry, vc, light, overlay, -w, w, 0, h, d, d, 0, 0, 1);
        drawTexturedQuad(entry, vc, light, overlay, -w, w, 0, h, -d, -d, 0, 0, -1);
        drawTexturedQuad(entry, vc, light, overlay, -w, -w, 0, h, -d, d, -1, 0, 0);
        drawTexturedQuad(entry, vc, light, overlay, w, w, 0, h, -d, d, 1, 0, 0);
        drawTopQuad(entry, vc, light, overlay, -w, w, h, -d, d);
    }

    /**
     * Draws a vertical face from (x1, z1) to (x2, z2) between y1 and y2. V runs from the face
     * height down to 0, so for a 2-tall face the texture's V range is 2 units.
     */
    private static void drawTexturedQuad(class_4587.class_4665 entry, class_4588 vc, int light, int overlay, float x1, float x2, float y1, float y2, float z1, float z2, float nx, float ny, float nz) {
        float v2 = y2 - y1;
        vc.method_56824(entry, x1, y1, z1).method_1336(255, 255, 255, 255).method_22913(1, v2).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
        vc.method_56824(entry, x2, y1, z2).method_1336(255, 255, 255, 255).method_22913(0, v2).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
        vc.method_56824(entry, x2, y2, z2).method_1336(255, 255, 255, 255).method_22913(0, 0).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
        vc.method_56824(entry, x1, y2, z1).method_1336(255, 255, 255, 255).method_22913(1, 0).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
    }

    /** Auction panel: title, house type, current session and lot icons. */
    private static void renderAuctionPanel(class_4587 matrices, class_243 camPos, WorldObjectData obj,
                                           class_4597.class_4598 immediate, WorldObjectData targeted) {
        // Defaults to 4 by 2.4 blocks when width or height is not positive. Both are then
        // multiplied by scale, and the panel grows upward from the object's base.
        float panelW = (float) (obj.width > 0 ? obj.width : 4.0D) * (float) obj.scale;
        float panelH = (float) (obj.height > 0 ? obj.height : 2.4D) * (float) obj.scale;
        double rx = obj.x - camPos.field_1352;
        double ry = obj.y - camPos.field_1351;
        double rz = obj.z - camPos.field_1350;
        matrices.method_22903();
        matrices.method_22904(rx, ry, rz);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));
        class_4587.class_4665 e = matrices.method_23760();
        int light = 15728880;
        int overlay = class_4608.field_21444;
        float hw = panelW / 2.0F;
        // The stone texture is tinted almost to black through the vertex colour. The normal faces
        // -Z, toward the side where the text is drawn.
        class_4588 bg = immediate.getBuffer(class_1921.method_42600(STONE_2H_TEXTURE));
        int accent = 0xB45B21;
        AuctionState ps = net.velneza.auction.AuctionManager.get(obj.interactionTarget);
        // A house that is not official gets a different accent. A missing state keeps the default.
        if (ps != null && !ps.isOfficial()) accent = 0x9C5DE5;
        bg.method_56824(e, -hw, panelH, 0F).method_1336(8, 14, 25, 245).method_22913(0F, 0F).method_22922(overlay).method_60803(light).method_60831(e, 0F, 0F, -1F);
        bg.method_56824(e, hw, panelH, 0F).method_1336(8, 14, 25, 245).method_22913(1F, 0F).method_22922(overlay).method_60803(light).method_60831(e, 0F, 0F, -1F);
        bg.method_56824(e, hw, 0F, 0F).method_1336(8, 14, 25, 245).method_22913(1F, 1F).method_22922(overlay).method_60803(light).method_60831(e, 0F, 0F, -1F);
        bg.method_56824(e, -hw, 0F, 0F).method_1336(8, 14, 25, 245).method_22913(0F, 1F).method_22922(overlay).method_60803(light).method_60831(e, 0F, 0F, -1F);
        class_4588 border = immediate.getBuffer(LINES_LAYER);
        // The packed accent is split into 0–1 floats. For example, 0xB45B21 gives r = 180/255 ≈
        // 0.71.
        float r = ((accent >> 16) & 0xFF) / 255F, g = ((accent >> 8) & 0xFF) / 255F, b = (accent & 0xFF) / 255F;
        // Four border segments run 0.01 in front of the background so they are not hidden by it.
        auctionBorder(border, e, -hw, 0F, hw, 0F, r, g, b);
        auctionBorder(border, e, hw, 0F, hw, panelH, r, g, b);
        auctionBorder(border, e, hw, panelH, -hw, panelH, r, g, b);
        auctionBorder(border, e, -hw, panelH, -hw, 0F, r, g, b);
        if (targeted != null && targeted.id.equals(obj.id)) renderSelectionBox(matrices, 0, panelH / 2.0F, 0, false, immediate, panelW, panelH);
        // Layout caching is per object, keyed the same way as tournament board URLs.
        renderAuctionPanelContent(matrices, immediate, ps, panelW, panelH, light, obj.id == null ? "@" + System.identityHashCode(obj) : obj.id);
        matrices.method_22909();
    }

    /**
     * Adds one border segment as two vertices on the lines buffer.
     */
    private static void auctionBorder(class_4588 b, class_4587.class_4665 e, float x1, float y1, float x2, float y2, float r, float g, float bl) {
        b.method_56824(e, x1, y1, -0.01F).method_22915(r, g, bl, 1F).method_60831(e, 0F, 0F, -1F);
        b.method_56824(e, x2, y2, -0.01F).method_22915(r, g, bl, 1F).method_60831(e, 0F, 0F, -1F);
    }

    /**
     * Lays out the text lines from the top of the panel down, then a centred row of at most five
     * icons along the bottom. Text size scales with panel height: 0.01 per text pixel at the
     * default 2.4 height, and never below 0.0065.
     */
    private static void renderAuctionPanelContent(class_4587 matrices, class_4597.class_4598 immediate, AuctionState state,
                                                  float panelW, float panelH, int light, String cacheKey) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1772 == null) return;
        boolean en = LanguageUtil.isEnglish();
        float scale = Math.max(0.0065F, 0.01F * (panelH / 2.4F));
        // For a 4 by 2.4 panel, scale is 0.01, pixelWidth is 400 and the wrap width is 384. A
        // 1.2-tall panel would compute 0.005, which is clamped to 0.0065.
        float pixelWidth = panelW / scale;
        int textPixelWidth = Math.max(40, (int) pixelWidth - 16);
        AuctionPanelLayout layout = auctionPanelLayout(cacheKey, state, en, textPixelWidth, mc.field_1772);
        List<class_2561> lines = layout.lines();
        List<AuctionState.AuctionAsset> iconsToDisplay = layout.icons();
        matrices.method_22903();
        // The origin moves to the top edge, just in front of the background. The negative scale
        // then turns it into text space with y growing downward.
        matrices.method_46416(0F, panelH, -0.018F);
        matrices.method_22905(-scale, -scale, scale);
        float y = 8F;
        // Lines stop once y passes the panel height in text pixels minus 24, which keeps the
        // bottom strip free for icons. For a 2.4-tall panel the limit is 240 − 24 = 216.
        for (int i = 0; i < lines.size() && y <= panelH / scale - 24F; i++) {
            class_2561 line = lines.get(i);
            // The first two lines, the title and the house type, are centred. The rest are
            // left-aligned 8 pixels inside the panel edge.
            float x = i < 2 ? -mc.field_1772.method_27525(line) / 2F : -pixelWidth / 2F + 8F;
            mc.field_1772.method_30882(line, x, y, -1, false, matrices.method_23760().method_23761(), immediate, class_327.class_6415.field_33993, 0, light);
            // The title is followed by 13 pixels of spacing, and every other line by 10.
            y += i == 0 ? 13F : 10F;
        }
        matrices.method_22909();
        int draw = Math.min(5, iconsToDisplay.size());
        if (draw > 0) {
            // Icons are capped at 0.42 blocks and separated by 0.08. For a 4-wide panel with five
            // icons, (3.6 / 5) − 0.08 = 0.64 is capped to 0.42, and the row starts at −(2.1 +
            // 0.32) / 2 = −1.21.
            float iconSize = Math.min(0.42F, ((panelW - 0.4F) / Math.max(1, draw)) - 0.08F);
            float start = -(draw * iconSize + (draw - 1) * 0.08F) / 2F;
            for (int k = 0; k < draw; k++) renderAuctionWorldIcon(matrices, immediate, iconsToDisplay.get(k), start + k * (iconSize + 0.08F), 0.14F, iconSize, light);
        }
    }

    private static AuctionPanelLayout auctionPanelLayout(
            String cacheKey,
            AuctionState state,
            boolean english,
            int pixelWidth,
            class_327 renderer) {
        // The current second is part of the cache key, so countdowns rebuild at most once per
        // second.
        long second = System.currentTimeMillis() / 1000L;
        AuctionPanelLayout cached = AUCTION_PANEL_LAYOUTS.get(cacheKey);
        // The state is compared by reference. A new AuctionState object forces a rebuild even if
        // its contents are equal.
        if (cached != null
                && cached.state() == state
                && cached.english() == english
                && cached.pixelWidth() == pixelWidth
                && cached.second() == second) {
            return cached;
        }

        List<String> texts = new ArrayList<>(12);
        List<AuctionState.AuctionAsset> icons = new ArrayList<>(5);
        // Without a state, the generic house name is used as the title, and the house line shows
        // the official label.
        String title = state == null ? (english ? "AUCTION HOUSE" : "HÔTEL DES VENTES") : state.displayName(english);
        texts.add("§l" + title.toUpperCase(Locale.ROOT));
        texts.add(state != null && !state.isOfficial()
                ? (english ? "§dCOMMUNITY" : "§dCOMMUNAUTÉ")
                : (english ? "§6OFFICIAL" : "§6OFFICIELLE"));

        if (state != null && state.session() != null) {
            AuctionState.AuctionSession session = state.session();
            texts.add("§f" + session.title(english));
            // A scheduled session lists its start time in local time and UTC, a countdown when the
            // start time is known, and up to five lots with their start prices. The first asset of
            // each listed lot becomes its icon.
            if (session.scheduled()) {
                if (session.scheduledAtMs() != null) {
                    texts.add("§b" + net.velneza.auction.AuctionTimeUtil.localLabel(session.scheduledAtMs(), english));
                    texts.add("§7" + net.velneza.auction.AuctionTimeUtil.utcLabel(session.scheduledAtMs()));
                    texts.add("§e" + (english ? "Starts in " : "Début dans ")
                            + net.velneza.auction.AuctionTimeUtil.countdown(
                                    session.scheduledAtMs(), second * 1000L, english));
                }
                int limit = Math.min(5, session.lots().size());
                for (int i = 0; i < limit; i++) {
                    AuctionState.AuctionLot lot = session.lots().get(i);
                    texts.add("§f" + (i + 1) + ". " + lot.title(english) + " §8— §e"
                            + net.velneza.auction.AuctionManager.formatPrice(
                                    lot.startPricePokedollar(), lot.startPriceLwc(), true));
                    if (!lot.assets().isEmpty()) icons.add(lot.assets().getFirst());
                }
                if (limit == 0) texts.add(english ? "§7Lots coming soon" : "§7Lots annoncés prochainement");
            } else {
                // A running or finished session shows only the current lot. The countdown appears
                // only while live with a closing time, and the top bidders appear only in result
                // mode. A session without a current lot adds nothing after its title.
                AuctionState.AuctionLot lot = session.currentLot();
                if (lot != null) {
                    texts.add((session.result() ? (english ? "§6§lRESULT" : "§6§lRÉSULTAT")
                            : (english ? "§c§lLIVE" : "§c§lEN DIRECT")) + " §f— " + lot.title(english));
                    if (session.live() && lot.closesAtMs() != null) {
                        texts.add("§e" + net.velneza.auction.AuctionTimeUtil.countdown(
                                lot.closesAtMs(), second * 1000L, english));
                    }
                    if (lot.highestBid() != null) {
                        texts.add("§f" + lot.highestBid().playerName() + " §8— §e"
                                + net.velneza.auction.AuctionManager.formatPrice(
                                        lot.highestBid().amountPokedollar(), lot.highestBid().amountLwc(), false));
                    } else {
                        texts.add(english ? "§7No bid" : "§7Aucune mise");
                    }
                    if (session.result()) {
                        for (AuctionState.Bidder bidder : lot.topBidders()) {
                            texts.add("§f#" + bidder.rank() + " " + bidder.playerName() + " §8— §e"
                                    + net.velneza.auction.AuctionManager.formatPrice(
                                            bidder.amountPokedollar(), bidder.amountLwc(), false));
                        }
                    }
                    // Icons come from the current lot's assets in order, stopping at five.
                    for (int i = 0; i < lot.assets().size() && icons.size() < 5; i++) {
                        icons.add(lot.assets().get(i));
                    }
                }
            }
        } else {
            texts.add("");
            texts.add(english ? "§7No auction right now" : "§7Aucune enchère pour le moment");
        }

        // Each string is passed with pixelWidth through renderer.method_27523 before being wrapped
        // as text, so no line exceeds the panel's text width.
        List<class_2561> renderedLines = texts.stream()
                .<class_2561>map(text -> class_2561.method_43470(renderer.method_27523(text, pixelWidth)))
                .toList();
        // Immutable copies keep the cached layout from changing if the working lists are reused.
        AuctionPanelLayout layout = new AuctionPanelLayout(
                state, english, pixelWidth, second, List.copyOf(renderedLines), List.copyOf(icons));
        // The whole map is emptied before a new key would push it past 128 entries.
        if (AUCTION_PANEL_LAYOUTS.size() >= 128
                && !AUCTION_PANEL_LAYOUTS.containsKey(cacheKey)) {
            AUCTION_PANEL_LAYOUTS.clear();
        }
        AUCTION_PANEL_LAYOUTS.put(cacheKey, layout);
        return layout;
    }

    /**
     * Picks an icon source in order: a registry item named by the snapshot's mc_item_id, then a
     * Pokémon sprite for POKEMON assets, then the asset's image URL. Any exception, for example a
     * malformed snapshot or id, ends the method silently with no icon drawn.
     */
    private static void renderAuctionWorldIcon(class_4587 matrices, class_4597.class_4598 immediate,
                                               AuctionState.AuctionAsset asset, float x, float y, float size, int light) {
        try {
            String minecraftId = asset.snapshot().has("mc_item_id") ? asset.snapshot().get("mc_item_id").getAsString() : "";
            if (!minecraftId.isBlank()) {
                // The stack cache is emptied before a new id would push it past 256 entries.
                if (AUCTION_ITEM_STACKS.size() >= 256 && !AUCTION_ITEM_STACKS.containsKey(minecraftId)) {
                    AUCTION_ITEM_STACKS.clear();
                }
                class_1799 cached = AUCTION_ITEM_STACKS.computeIfAbsent(
                        minecraftId,
                        id -> new class_1799((class_1935) class_7923.field_41178.method_10223(
                                class_2960.method_60654(id))));
                // Draws the stack only when its method_7960 check is false. Otherwise the method
                // continues to the sprite and image fallbacks below.
                if (!cached.method_7960()) {
                    matrices.method_22903();
                    matrices.method_46416(x + size / 2F, y + size / 2F, -0.035F);
                    matrices.method_22905(size, size, size);
                    class_310 mc = class_310.method_1551();
                    mc.method_1480().method_23178(cached, class_811.field_4317, light,
                            class_4608.field_21444, matrices, immediate, mc.field_1687, 0);
                    matrices.method_22909();
                    return;
                }
            }

            class_2960 tex = null;
            float minUV = 0F, maxUV = 1F;
            if ("POKEMON".equalsIgnoreCase(asset.kind())) {
                String species = asset.snapshot().has("species") ? asset.snapshot().get("species").getAsString() : "";
                boolean shiny = asset.snapshot().has("shiny") && asset.snapshot().get("shiny").getAsBoolean();
                // Shiny Pokémon first try the "species shiny" sprite and fall back to the plain
                // species sprite.
                ArenaClientBattleScreen.SpriteInfo info = shiny
                        ? ArenaClientBattleScreen.getSpriteInfo(species + " shiny", "icon")
                        : null;
                if (info == null) info = ArenaClientBattleScreen.getSpriteInfo(species, "icon");
                if (info != null) {
                    tex = info.id;
                    // Sprite sheets hold square frames side by side, and the frame advances every
                    // 150 ms. For example, with a sheet 128 wide, frames 32 high and 4 frames,
                    // frame 2 covers u 0.5 to 0.75.
                    int frame = (int) ((System.currentTimeMillis() / 150L) % Math.max(1, info.totalFrames));
                    minUV = (float) (frame * info.height) / info.width;
                    maxUV = (float) ((frame + 1) * info.height) / info.width;
                }
            } else if (asset.imageUrl() != null && !asset.imageUrl().isBlank()) {
                String u = asset.imageUrl();
                // URLs starting with http or /uploads/ go through the skin loader, which gives
                // null until loaded. Anything else is parsed directly as a resource id.
                tex = (u.startsWith("http") || u.startsWith("/uploads/")) ? NpcSkinLoader.getOrDefault(u, null) : class_2960.method_60654(u);
            }
            if (tex == null) return;
            class_4588 vc = immediate.getBuffer(class_1921.method_23580(tex));
            Matrix4f matrix = matrices.method_23760().method_23761();
            // The quad sits at z -0.03, in front of the panel background.
            quad(matrix, vc, x, y, -0.03F, x + size, y, -0.03F, x + size, y + size, -0.03F, x, y + size, -0.03F, minUV, 0F, maxUV, 1F, light, 0F, 0F, -1F);
        } catch (Exception ignored) { }
    }

    private static final class_2960 LB_BG_TEXTURE =
            class_2960.method_60655("velneza", "textures/blocks/leaderboard_bg.png");
    private static boolean lbBgChecked = false;

    /**
     * Draws a dark, two-sided panel centred on the object, with a border coloured by leaderboard
     * type, a title and one row per entry with an optional player head. Text is built by
     * leaderboardPanelLayout and only drawn here.
     */
    private static void renderLeaderboardPanel(class_4587 matrices, class_243 camPos, WorldObjectData obj, float tickDelta, class_4597.class_4598 immediate, WorldObjectData targeted) {
        String lbType = obj.leaderboardType;
        // Sans type explicite, le type est tiré du suffixe de l'objectId.
        if ((lbType == null || lbType.isEmpty()) && obj.objectId != null && obj.objectId.startsWith("leaderboard_")) {
            // For example, objectId "leaderboard_pokedex" gives type "pokedex". An empty
            // leaderboardType without such an objectId stays empty rather than becoming "general",
            // and it gets the default border colour.
            lbType = obj.objectId.substring("leaderboard_".length());
        }
        if (lbType == null) lbType = "general";

        // Defaults to 3 by 1.8 blocks. Unlike the auction panel, this panel is centred vertically
        // on the object, spanning ±height/2.
        float panelW = (float) (obj.width > 0 ? obj.width : 3.0) * (float) obj.scale;
        float panelH = (float) (obj.height > 0 ? obj.height : 1.8) * (float) obj.scale;

        double rx = obj.x - camPos.field_1352;
        double ry = obj.y - camPos.field_1351;
        double rz = obj.z - camPos.field_1350;

        matrices.method_22903();
        matrices.method_22904(rx, ry, rz);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));

        class_4588 bgVc = immediate.getBuffer(class_1921.method_42600(STONE_2H_TEXTURE));
        class_4587.class_4665 e = matrices.method_23760();
        int light = 15728880; int overlay = class_4608.field_21444;
        float hw = panelW / 2f, hh = panelH / 2f;
        // Dark background
        bgVc.method_56824(e, -hw, hh,  0f).method_1336(10,14,26,240).method_22913(0f,0f).method_22922(overlay).method_60803(light).method_60831(e,0,0,-1);
        bgVc.method_56824(e,  hw, hh,  0f).method_1336(10,14,26,240).method_22913(1f,0f).method_22922(overlay).method_60803(light).method_60831(e,0,0,-1);
        bgVc.method_56824(e,  hw, -hh, 0f).method_1336(10,14,26,240).method_22913(1f,1f).method_22922(overlay).method_60803(light).method_60831(e,0,0,-1);
        bgVc.method_56824(e, -hw, -hh, 0f).method_1336(10,14,26,240).method_22913(0f,1f).method_22922(overlay).method_60803(light).method_60831(e,0,0,-1);
        // Double-face
        bgVc.method_56824(e,  hw, hh,  0f).method_1336(10,14,26,240).method_22913(1f,0f).method_22922(overlay).method_60803(light).method_60831(e,0,0,1);
        bgVc.method_56824(e, -hw, hh,  0f).method_1336(10,14,26,240).method_22913(0f,0f).method_22922(overlay).method_60803(light).method_60831(e,0,0,1);
        bgVc.method_56824(e, -hw, -hh, 0f).method_1336(10,14,26,240).method_22913(0f,1f).method_22922(overlay).method_60803(light).method_60831(e,0,0,1);
        bgVc.method_56824(e,  hw, -hh, 0f).method_1336(10,14,26,240).method_22913(1f,1f).method_22922(overlay).method_60803(light).method_60831(e,0,0,1);

        // Coloured border (4 sides)
        class_4588 lineVc = immediate.getBuffer(LINES_LAYER);
        // The border sits 0.01 outside the background edges and 0.01 off its plane.
        float boff = 0.01f;
        int borderRgb = borderColor(lbType);
        int br = (borderRgb >> 16) & 0xFF, bg2 = (borderRgb >> 8) & 0xFF, bb = borderRgb & 0xFF;
        lineVc.method_56824(e, -hw-boff, hh+boff, boff).method_1336(br,bg2,bb,220).method_60831(e,0,0,-1);
        lineVc.method_56824(e,  hw+boff, hh+boff, boff).method_1336(br,bg2,bb,220).method_60831(e,0,0,-1);
        lineVc.method_56824(e,  hw+boff, hh+boff, boff).method_1336(br,bg2,bb,220).method_60831(e,0,0,-1);
        lineVc.method_56824(e,  hw+boff, -hh-boff, boff).method_1336(br,bg2,bb,220).method_60831(e,0,0,-1);
        lineVc.method_56824(e,  hw+boff, -hh-boff, boff).method_1336(br,bg2,bb,220).method_60831(e,0,0,-1);
        lineVc.method_56824(e, -hw-boff, -hh-boff, boff).method_1336(br,bg2,bb,220).method_60831(e,0,0,-1);
        lineVc.method_56824(e, -hw-boff, -hh-boff, boff).method_1336(br,bg2,bb,220).method_60831(e,0,0,-1);
        lineVc.method_56824(e, -hw-boff,  hh+boff, boff).method_1336(br,bg2,bb,220).method_60831(e,0,0,-1);

        if (targeted != null && targeted.id.equals(obj.id)) {
            renderSelectionBox(matrices, 0, 0, 0, false, immediate, panelW, panelH);
        }

        class_327 tr = class_310.method_1551().field_1772;
        if (tr != null) {
            matrices.method_22903();
            matrices.method_46416(0f, 0f, -0.015f);
            // Text is 0.01 blocks per pixel at the default 1.8 height and scales linearly with
            // panel height.
            float fontScale = 0.010f * (panelH / 1.8f);
            matrices.method_22905(-fontScale, -fontScale, fontScale);

            boolean en = LanguageUtil.isEnglish();
            // A non-positive limit falls back to 10 rows.
            int limit = obj.leaderboardLimit > 0 ? obj.leaderboardLimit : 10;
            String panelKey = obj.id == null ? "@" + System.identityHashCode(obj) : obj.id;
            LeaderboardPanelLayout layout =
                    leaderboardPanelLayout(panelKey, lbType, en, limit, tr);
            // The title sits 10 pixels below the top edge. For example, a 1.8-tall panel at scale
            // 0.01 gives −90 + 10 = −80.
            float titleY = -hh / fontScale + 10f;
            float titleX = -tr.method_27525(layout.title()) / 2f;
            tr.method_30882(layout.title(), titleX, titleY, 0xFFFFFFFF, false,
                matrices.method_23760().method_23761(), immediate,
                class_327.class_6415.field_33993, 0, light);

            // With no rows, the loading message is centred at the panel's middle instead.
            if (layout.rows().isEmpty()) {
                float loadX = -tr.method_27525(layout.empty()) / 2f;
                tr.method_30882(layout.empty(), loadX, 0f, 0xFFFFFFFF, false,
                    matrices.method_23760().method_23761(), immediate,
                    class_327.class_6415.field_33993, 0, light);
            } else {
                // Rows start 18 pixels below the title and step 13 pixels each. Each row is
                // centred as a whole: rank, a 10-pixel head slot, then the name and value.
                float startRowY = titleY + 18.0f;
                for (int rowIdx = 0; rowIdx < layout.rows().size(); rowIdx++) {
                    LeaderboardRow row = layout.rows().get(rowIdx);
                    int headW = 10;
                    int totalRowW = row.rankWidth() + headW + row.valueWidth();
                    
                    float curY = startRowY + rowIdx * 13.0f;
                    float startX = -totalRowW / 2f;
                    
                    tr.method_30882(row.rank(), startX, curY, 0xFFFFFFFF, false,
                        matrices.method_23760().method_23761(), immediate,
                        class_327.class_6415.field_33993, 0, light);
                        
                    // The head is drawn only once the skin has loaded. The head slot is still
                    // reserved, so rows keep their alignment while skins load.
                    if (row.skinUrl() != null && !row.skinUrl().isEmpty()) {
                        // Récupération/téléchargement du skin du joueur
                        class_2960 headSkin = NpcSkinLoader.getOrDefault(row.skinUrl(), null);
                        if (headSkin != null) {
                            // Rendu de la tête classique (Minecraft UV)
                            render3DHead(matrices, immediate, headSkin, startX + row.rankWidth(), curY, 8f, light);
                        }
                    }
                    
                    tr.method_30882(row.value(), startX + row.rankWidth() + headW, curY, 0xFFFFFFFF, false,
                        matrices.method_23760().method_23761(), immediate,
                        class_327.class_6415.field_33993, 0, light);
                }
            }
            matrices.method_22909();
        }
        matrices.method_22909();
    }

    /**
     * Rebuilds the title, the loading text and the rows whenever the cached source list instance,
     * type, language, limit or retry slot changes.
     */
    private static LeaderboardPanelLayout leaderboardPanelLayout(
            String cacheKey,
            String type,
            boolean english,
            int limit,
            class_327 renderer) {
        List<BackendSync.LeaderboardEntry> source = LeaderboardCache.get(type);
        // With data, retrySlot is always 0, so the layout stays cached until LeaderboardCache
        // hands out a different list.
        long retrySlot = source.isEmpty() ? System.currentTimeMillis() / 5_000L : 0L;
        LeaderboardPanelLayout cached = LEADERBOARD_PANEL_LAYOUTS.get(cacheKey);
        if (cached != null && cached.source() == source
                && cached.type().equals(type) && cached.english() == english
                && cached.limit() == limit && cached.retrySlot() == retrySlot) {
            return cached;
        }

        String typeName = LeaderboardCache.getDisplayName(type, english);
        class_2561 title = class_2561.method_43470(
                LeaderboardCache.getEmoji(type) + " §l" + typeName.toUpperCase(Locale.ROOT)
                        + " §r§7— §eVelneza");
        class_2561 empty = class_2561.method_43470(
                "§e⏳ Chargement du classement (" + typeName + ")...");
        List<LeaderboardRow> rows = new ArrayList<>(Math.min(limit, source.size()));
        for (int i = 0; i < source.size() && rows.size() < limit; i++) {
            BackendSync.LeaderboardEntry entry = source.get(i);
            // Null entries and entries marked SELF are skipped and do not count toward the limit.
            if (entry == null || "SELF".equals(entry.player_uuid)) continue;
            // A missing or zero rank falls back to the row's position among kept rows. For
            // example, three unranked entries get 1, 2 and 3.
            int actualRank = entry.rank > 0 ? entry.rank : rows.size() + 1;
            // actualRank is at least 1 on both paths, so the medal index stays within 0 to 2 for
            // ranks 1 to 3. Other ranks get a plain "#n" label.
            String medal = actualRank <= 3
                    ? LEADERBOARD_MEDALS[Math.min(actualRank - 1, 2)]
                    : "§7#" + actualRank;
            String username = entry.username == null ? "???" : entry.username;
            String valueLabel = entry.value_label == null
                    ? String.valueOf(entry.score) : entry.value_label;
            class_2561 rank = class_2561.method_43470(medal + " ");
            class_2561 value = class_2561.method_43470(
                    " §f" + username + " §8│ §e" + valueLabel);
            rows.add(new LeaderboardRow(rank, value, renderer.method_27525(rank),
                    renderer.method_27525(value), entry.skin_url));
        }
        // An empty result requests a refresh on each rebuild. Because retrySlot changes every 5
        // seconds, this happens about once per 5 seconds for each empty panel.
        if (rows.isEmpty()) LeaderboardCache.forceRefresh(type);
        // Rows are copied into an immutable list before caching.
        LeaderboardPanelLayout layout = new LeaderboardPanelLayout(source, type,
                english, limit, retrySlot, title, empty, List.copyOf(rows));
        // The whole map is emptied before a new key would push it past 128 entries.
        if (LEADERBOARD_PANEL_LAYOUTS.size() >= 128
                && !LEADERBOARD_PANEL_LAYOUTS.containsKey(cacheKey)) {
            LEADERBOARD_PANEL_LAYOUTS.clear();
        }
        LEADERBOARD_PANEL_LAYOUTS.put(cacheKey, layout);
        return layout;
    }

    /**
     * Draws a flat player face from a 64×64 skin, then the hat layer over it. The hat overlay
     * extends 0.5 pixels beyond each edge, so an 8-pixel face gets a 9-pixel hat, and it sits
     * 0.005 closer to the viewer so it covers the face.
     */
    private static void render3DHead(class_4587 matrices, class_4597 immediate, class_2960 headSkin, float x, float y, float size, int light) {
        if (headSkin == null) return;
        class_4588 vc = immediate.getBuffer(class_1921.method_23578(headSkin));
        org.joml.Matrix4f mat = matrices.method_23760().method_23761();
        // Face of the head: (8,8)-(16,16) in the 64x64 skin texture.
        float u1 = 8 / 64f, v1 = 8 / 64f, u2 = 16 / 64f, v2 = 16 / 64f;

        vc.method_22918(mat, x,        y + size, 0).method_1336(255, 255, 255, 255).method_22913(u1, v2).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, -1);
        vc.method_22918(mat, x + size, y + size, 0).method_1336(255, 255, 255, 255).method_22913(u2, v2).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, -1);
        vc.method_22918(mat, x + size, y,        0).method_1336(255, 255, 255, 255).method_22913(u2, v1).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, -1);
        vc.method_22918(mat, x,        y,        0).method_1336(255, 255, 255, 255).method_22913(u1, v1).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, -1);

        // HAT OVERLAY
        float hu1 = 40 / 64f, hv1 = 8 / 64f, hu2 = 48 / 64f, hv2 = 16 / 64f;
        float overOff = 0.5f;
        float s = size;
        float oz = -0.005f;

        vc.method_22918(mat, x-overOff,     y+s+overOff, oz).method_1336(255, 255, 255, 255).method_22913(hu1, hv2).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, -1);
        vc.method_22918(mat, x+s+overOff, y+s+overOff, oz).method_1336(255, 255, 255, 255).method_22913(hu2, hv2).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, -1);
        vc.method_22918(mat, x+s+overOff, y-overOff,   oz).method_1336(255, 255, 255, 255).method_22913(hu2, hv1).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, -1);
        vc.method_22918(mat, x-overOff,     y-overOff,   oz).method_1336(255, 255, 255, 255).method_22913(hu1, hv1).method_22922(class_4608.field_21444).method_60803(light).method_22914(0, 0, -1);
    }

    /**
     * Maps each known leaderboard type to its border RGB. Any unknown or empty type gets the
     * default colour.
     */
    private static int borderColor(String type) {
        return switch (type) {
            case "pokekart_ranked" -> 0xF43F5E;
            case "carddex"         -> 0xC084FC;
            case "parcours"        -> 0xFB923C;
            case "pokedex"         -> 0xFF6B6B;
            case "onyx_league"     -> 0x60A5FA;
            case "onyx_master"     -> 0xFFD700;
            case "pokekart"        -> 0x22D3EE;
            case "richest"         -> 0x4DDB8A;
            case "progression"     -> 0xA78BFA;
            default                -> 0x94A3B8;
        };
    }

    /**
     * Draws a horizontal quad at height y with an upward normal. U runs from 1 at minX to 0 at
     * maxX, and V from 1 at minZ to 0 at maxZ.
     */
    private static void drawTopQuad(class_4587.class_4665 entry, class_4588 vc, int light, int overlay, float minX, float maxX, float y, float minZ, float maxZ) {
        vc.method_56824(entry, minX, y, minZ).method_1336(255, 255, 255, 255).method_22913(1, 1).method_22922(overlay).method_60803(light).method_60831(entry, 0, 1, 0);
        vc.method_56824(entry, maxX, y, minZ).method_1336(255, 255, 255, 255).method_22913(0, 1).method_22922(overlay).method_60803(light).method_60831(entry, 0, 1, 0);
        vc.method_56824(entry, maxX, y, maxZ).method_1336(255, 255, 255, 255).method_22913(0, 0).method_22922(overlay).method_60803(light).method_60831(entry, 0, 1, 0);
        vc.method_56824(entry, minX, y, maxZ).method_1336(255, 255, 255, 255).method_22913(1, 0).method_22922(overlay).method_60803(light).method_60831(entry, 0, 1, 0);
    }

    private static void renderPokeventMapWorldObject(class_4587 matrices, class_243 camPos, WorldObjectData obj, float tickDelta, class_4597.class_4598 immediate, WorldObjectData targeted) {
        // The map is a square of side width × scale, defaulting to 2 blocks, anchored at its
        // bottom centre like other image quads.
        float size = (float) (obj.width > 0 ? obj.width : 2.0) * (float) obj.scale;
        double rx = obj.x - camPos.field_1352;
        double ry = obj.y - camPos.field_1351;
        double rz = obj.z - camPos.field_1350;

        // 1. Render the background map quad
        matrices.method_22903();
        matrices.method_22904(rx, ry, rz);
        matrices.method_22907(class_7833.field_40715.rotationDegrees(obj.yaw));

        renderQuad(matrices, immediate, UHC_MAP_TEXTURE, size, size, (float) obj.alpha, true);

        if (targeted != null && targeted.id.equals(obj.id)) {
            renderSelectionBox(matrices, 0, 0, 0, false, immediate, size, size);
        }
        matrices.method_23760();

        // 2. Markers, mapped linearly onto a square of 2 * mapRadius blocks around the map center.
        double mapRadius = 3000.0;
        // The map centre is the safezone centre shifted by the configured offsets. The ring below
        // is still placed at the unshifted safezone centre.
        double mapCenterX = PokeventState.safezoneCenterX + VelneZaConfig.get().mapOffsetX;
        double mapCenterZ = PokeventState.safezoneCenterZ + VelneZaConfig.get().mapOffsetZ;

        // Map PoIs
        for (PokeventState.PoiData poi : PokeventState.pois) {
            double pctX = (poi.x - mapCenterX + mapRadius) / (2 * mapRadius);
            double pctZ = (poi.z - mapCenterZ + mapRadius) / (2 * mapRadius);
            
            // Points outside the 6000-block square are skipped rather than clamped to the edge.
            if (pctX < 0.0 || pctX > 1.0 || pctZ < 0.0 || pctZ > 1.0) continue;

            float u = (float) pctX;
            float v = (float) pctZ;

            float px = (u - 0.5f) * size;
            // Invert Y so that lower Z is drawn towards the top of the map
            float py = (1.0f - v) * size; 
            
            int markerColor = -50384;
            // A name containing "bunker" takes priority over the zone flag, and the zone flag
            // takes priority over the POI's own colour.
            boolean isBunker = poi.name != null && poi.name.toLowerCase(Locale.ROOT).contains("bunker");
            if (isBunker) {
                markerColor = 0xFF000000;
            } else if (poi.isZone) {
                markerColor = 0xFF64D2FF;
            } else {
                markerColor = parsePoiColor(poi.color, -24822);
            }
            // Each marker is drawn twice: a larger dark shape behind, then the coloured shape
            // slightly in front, which gives it an outline.
            drawCircleMapMarker(matrices, immediate, px, py, 0.013f, size * 0.011f, 0xFF101010);
            drawCircleMapMarker(matrices, immediate, px, py, 0.014f, size * 0.009f, markerColor);
            
        }

        // Draw Merchants
        for (PokeventState.MerchantData m : PokeventState.merchants) {
            if (!m.isActive) continue;
            String target = m.interactionTarget != null ? m.interactionTarget.toLowerCase(Locale.ROOT) : "";
            String type = m.interactionType != null ? m.interactionType.toLowerCase(Locale.ROOT) : "";
            // Only active merchants whose interaction target or type contains one of the listed
            // keywords are shown.
            boolean isMerchant = target.contains("shop") || target.contains("troubadour") || target.contains("distributeur") || target.contains("vending") || target.contains("vendor") ||
                                 type.contains("shop") || type.contains("troubadour") || type.contains("distributeur") || type.contains("vending") || type.contains("vendor");
            if (!isMerchant) continue;

            double pctX = (m.x - mapCenterX + mapRadius) / (2 * mapRadius);
            double pctZ = (m.z - mapCenterZ + mapRadius) / (2 * mapRadius);

            if (pctX < 0.0 || pctX > 1.0 || pctZ < 0.0 || pctZ > 1.0) continue;

            float u = (float) pctX;
            float v = (float) pctZ;

            float px = (u - 0.5f) * size;
            float py = (1.0f - v) * size; 

            int color = -50384; // Red default
            // troubadour is checked before the distributor and vending keywords, so a merchant
            // matching both gets the troubadour colour.
            if (target.contains("troubadour") || type.contains("troubadour")) {
                color = 0xFF64D2FF; // Light blue
            } else if (target.contains("distributeur") || type.contains("distributeur") || target.contains("vending") || type.contains("vending")) {
                color = 0xFF30D158; // Green
            }

            drawDiamondMapMarker(matrices, immediate, px, py, 0.013f, size * 0.012f, 0xFF101010);
            drawDiamondMapMarker(matrices, immediate, px, py, 0.014f, size * 0.010f, color);
        }
        
        // Player marker (cyan arrow)
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            double pxWorld = mc.field_1724.method_23317();
            double pzWorld = mc.field_1724.method_23321();
            
            double pctX = (pxWorld - mapCenterX + mapRadius) / (2 * mapRadius);
            double pctZ = (pzWorld - mapCenterZ + mapRadius) / (2 * mapRadius);
            
            if (pctX >= 0.0 && pctX <= 1.0 && pctZ >= 0.0 && pctZ <= 1.0) {
                float px = (float)(pctX - 0.5f) * size;
                float py = (float)(1.0f - pctZ) * size; 
                
                float playerYaw = mc.field_1724.method_36454();
                // The arrow turns with the player's yaw relative to the map's own yaw. When the
                // two are equal it is rotated by −180°.
                float relativeYaw = playerYaw - obj.yaw;
                
                matrices.method_22903();
                matrices.method_46416(px, py, 0.015f); // Slightly higher Z than standard markers
                matrices.method_22907(class_7833.field_40718.rotationDegrees(-relativeYaw - 180f));
                // Draw arrow with dark outline for visibility
                drawTriangleMapMarker(matrices, immediate, 0, 0, 0, size * 0.011f, 0xFF101010);
                drawTriangleMapMarker(matrices, immediate, 0, 0, 0.001f, size * 0.010f, 0xFF00FFFF); // Cyan arrow
                matrices.method_22909();
            }
        }

        // 3. Draw the safezone ring (border only), using the visual radius when it is set.
        double szX = PokeventState.safezoneCenterX;
        double szZ = PokeventState.safezoneCenterZ;
        // A non-negative visual radius overrides the real safezone radius for drawing only.
        double szR = PokeventState.visualSafezoneRadius >= 0
                ? PokeventState.visualSafezoneRadius : PokeventState.safezoneRadius;

        double szPctX = (szX - mapCenterX + mapRadius) / (2 * mapRadius);
        double szPctZ = (szZ - mapCenterZ + mapRadius) / (2 * mapRadius);

        // The ring is drawn while its centre lies within half a map width outside the map. Its
        // vertices are clamped to the map bounds by drawBorderRing.
        if (szPctX >= -0.5 && szPctX <= 1.5 && szPctZ >= -0.5 && szPctZ <= 1.5) {
            float szPx = (float) (szPctX - 0.5f) * size;
            float szPy = (float) (1.0f - szPctZ) * size;
            
            // Converts the radius to map units. For example, a 1500-block radius gives 1500 / 6000
            // = 0.25 of the map side.
            float szRadiusMap = (float) (szR / (2.0 * mapRadius)) * size;

            // Red ring
            drawBorderRing(matrices, immediate, szPx, szPy, 0.008f, szRadiusMap, size * 0.006f, 0xCCFF3B30,
                -size/2f, size/2f, 0f, size);
        }


        matrices.method_22909();
    }

    /**
     * Approximates a circle with three quads: a wide middle bar and two narrow bars above and
     * below it, so the combined outline is an octagon-like cross. radius is the half-extent.
     */
    private static void drawCircleMapMarker(class_4587 matrices, class_4597 immediate, float x, float y, float z, float radius, int color) {
        org.joml.Matrix4f mat = matrices.method_23760().method_23761();
        class_4588 vc = immediate.getBuffer(class_1921.method_51784());
        float a = (color >> 24 & 0xFF) / 255f;
        float r = (color >> 16 & 0xFF) / 255f;
        float g = (color >> 8 & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        float halfR = radius * 0.5f;
        // Approximate circle with octagon (via 3 rectangles)
        // Middle rect
        vc.method_22918(mat, x - radius, y - halfR, z).method_22915(r, g, b, a);
        vc.method_22918(mat, x + radius, y - halfR, z).method_22915(r, g, b, a);
        vc.method_22918(mat, x + radius, y + halfR, z).method_22915(r, g, b, a);
        vc.method_22918(mat, x - radius, y + halfR, z).method_22915(r, g, b, a);
        
        // Top rect
        vc.method_22918(mat, x - halfR, y - radius, z).method_22915(r, g, b, a);
        vc.method_22918(mat, x + halfR, y - radius, z).method_22915(r, g, b, a);
        vc.method_22918(mat, x + halfR, y - halfR, z).method_22915(r, g, b, a);
        vc.method_22918(mat, x - halfR, y - halfR, z).method_22915(r, g, b, a);
        
        // Bottom rect
        vc.method_22918(mat, x - halfR, y + halfR, z).method_22915(r, g, b, a);
        vc.method_22918(mat, x + halfR, y + halfR, z).method_22915(r, g, b, a);
        vc.method_22918(mat, x + halfR, y + radius, z).method_22915(r, g, b, a);
        vc.method_22918(mat, x - halfR, y + radius, z).method_22915(r, g, b, a);
    }

    /**
     * 0.866 is sin 60°, so the three corners lie on a circle of the given radius and form an
     * equilateral triangle pointing toward −y.
     */
    private static void drawTriangleMapMarker(class_4587 matrices, class_4597 immediate, float x, float y, float z, float radius, int color) {
        org.joml.Matrix4f mat = matrices.method_23760().method_23761();
        class_4588 vc = immediate.getBuffer(class_1921.method_51784());
        float a = (color >> 24 & 0xFF) / 255f;
        float r = (color >> 16 & 0xFF) / 255f;
        float g = (color >> 8 & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        vc.method_22918(mat, x, y - radius, z).method_22915(r, g, b, a); // Top
        vc.method_22918(mat, x + radius * 0.866f, y + radius * 0.5f, z).method_22915(r, g, b, a); // Bottom Right
        vc.method_22918(mat, x - radius * 0.866f, y + radius * 0.5f, z).method_22915(r, g, b, a); // Bottom Left
        vc.method_22918(mat, x - radius * 0.866f, y + radius * 0.5f, z).method_22915(r, g, b, a); // Loop back to Bottom Left for Quad
    }

    /**
     * Four vertices form a square rotated 45°, with each corner at radius from the centre.
     */
    private static void drawDiamondMapMarker(class_4587 matrices, class_4597 immediate, float x, float y, float z, float radius, int color) {
        org.joml.Matrix4f mat = matrices.method_23760().method_23761();
        class_4588 vc = immediate.getBuffer(class_1921.method_51784());
        float a = (color >> 24 & 0xFF) / 255f;
        float r = (color >> 16 & 0xFF) / 255f;
        float g = (color >> 8 & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        vc.method_22918(mat, x, y - radius, z).method_22915(r, g, b, a); // Top
        vc.method_22918(mat, x + radius, y, z).method_22915(r, g, b, a); // Right
        vc.method_22918(mat, x, y + radius, z).method_22915(r, g, b, a); // Bottom
        vc.method_22918(mat, x - radius, y, z).method_22915(r, g, b, a); // Left
    }

    /**
     * Render a border/ring (circle outline) on the local map plane.
     * Draws a thick ring using trapezoidal segments.
     */
    private static void drawBorderRing(class_4587 matrices, class_4597 immediate,
                                       float cx, float cy, float z, float radius, float thickness,
                                       int color, float minX, float maxX, float minY, float maxY) {
        org.joml.Matrix4f mat = matrices.method_23760().method_23761();
        class_4588 vc = immediate.getBuffer(class_1921.method_51784());
        float a = (color >> 24 & 0xFF) / 255f;
        float r = (color >> 16 & 0xFF) / 255f;
        float g = (color >> 8 & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        // The ring is built from 64 quads, each spanning one 5.625° step between the inner and
        // outer radii, so the thickness is centred on the radius.
        int segments = 64;
        float innerR = radius - thickness / 2f;
        float outerR = radius + thickness / 2f;

        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (2.0 * Math.PI * i / segments);
            float angle2 = (float) (2.0 * Math.PI * (i + 1) / segments);

            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);
            float cos2 = (float) Math.cos(angle2);
            float sin2 = (float) Math.sin(angle2);

            float vx1 = cx + innerR * cos1;
            float vy1 = cy + innerR * sin1;
            float vx2 = cx + outerR * cos1;
            float vy2 = cy + outerR * sin1;
            float vx3 = cx + outerR * cos2;
            float vy3 = cy + outerR * sin2;
            float vx4 = cx + innerR * cos2;
            float vy4 = cy + innerR * sin2;

            // Clamp to map bounds
            vx1 = Math.max(minX, Math.min(maxX, vx1));
            vy1 = Math.max(minY, Math.min(maxY, vy1));
            vx2 = Math.max(minX, Math.min(maxX, vx2));
            vy2 = Math.max(minY, Math.min(maxY, vy2));
            vx3 = Math.max(minX, Math.min(maxX, vx3));
            vy3 = Math.max(minY, Math.min(maxY, vy3));
            vx4 = Math.max(minX, Math.min(maxX, vx4));
            vy4 = Math.max(minY, Math.min(maxY, vy4));

            vc.method_22918(mat, vx1, vy1, z).method_22915(r, g, b, a);
            vc.method_22918(mat, vx2, vy2, z).method_22915(r, g, b, a);
            vc.method_22918(mat, vx3, vy3, z).method_22915(r, g, b, a);
            vc.method_22918(mat, vx4, vy4, z).method_22915(r, g, b, a);
        }
    }

    /**
     * Reads a POI colour as ARGB. "#RRGGBB" gets an opaque alpha, so "#FF8800" gives 0xFFFF8800.
     * "#AARRGGBB" is parsed as a long and narrowed to int, so alphas of 0x80 and above still work.
     * Other strings are matched against English and French colour names. An empty string, an
     * unknown name or a parse error returns the fallback.
     */
    private static int parsePoiColor(String colorStr, int fallback) {
        if (colorStr == null || colorStr.isEmpty()) return fallback;
        try {
            if (colorStr.startsWith("#")) {
                if (colorStr.length() == 7) {
                    return 0xFF000000 | Integer.parseInt(colorStr.substring(1), 16);
                } else if (colorStr.length() == 9) {
                    return (int) Long.parseLong(colorStr.substring(1), 16);
                }
            }
            String lower = colorStr.toLowerCase(Locale.ROOT);
            if (lower.equals("red") || lower.equals("rouge")) return -50384;
            if (lower.equals("green") || lower.equals("vert")) return -13577896;
            if (lower.equals("blue") || lower.equals("bleu")) return -16745729;
            if (lower.equals("yellow") || lower.equals("jaune")) return -13312;
            if (lower.equals("orange")) return -24822;
            if (lower.equals("purple") || lower.equals("violet")) return -4236558;
            if (lower.equals("pink") || lower.equals("rose")) return -51361;
            if (lower.equals("cyan") || lower.equals("bleu_clair") || lower.equals("bleu clair")) return -10169601;
        } catch (Exception ignored) {}
        return fallback;
    }

}
