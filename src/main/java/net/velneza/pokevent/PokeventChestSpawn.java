/*
 * Runs the client side of a pokevent game from two hooks: a tick handler and a world render pass
 * after entities. Each tick, onTick pushes the player out of closed door boxes and updates Pokédex
 * targeting. For admins it refreshes item spawn points. It then picks at most one nearby
 * interactable by a fixed priority, publishes it through the public static prompt fields, and acts
 * on fresh key presses. Each frame, renderItemInternal draws the chests, vaults, PCs, cards,
 * readers, door PCs, hotels, doors and admin spawn markers kept in PokeventState. Chest, card,
 * reader and hotel actions go out as signed JSON over PokeventWebSocketClient and share the
 * harvestInFlight guard, which a delayed task clears.
 */
package net.velneza.pokevent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.render.VelneZaParticleBudget;
import net.velneza.config.VelneZaConfig;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.util.ClientPerfTelemetry;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1810;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3417;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_607;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_811;
import net.minecraft.class_918;
import net.minecraft.class_9279;
import net.minecraft.class_9280;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * All state is static, so every caller shares one set of prompt fields, caches and key-edge flags.
 */
public class PokeventChestSpawn {
    /**
     * Counts ticks between particle bursts; onTick emits a burst and resets it when it reaches 5.
     */
    private static int particleTick = 0;
    /**
     * Shared guard for acceptHarvest, acceptCollectCard, acceptUseReader and tryUseHotel: while
     * set, new requests of any of these kinds are dropped. The client thread sets it, and a task
     * scheduled through HttpExecutor.runDelayed clears it, which is why it is volatile.
     */
    private static volatile boolean harvestInFlight = false;

    /**
     * Epoch milliseconds of the last admin spawn fetch; onTick refetches once more than 5000 ms
     * have passed.
     */
    private static long lastSpawnsFetchTime = 0;
    /**
     * Previous-tick key states, used to turn held keys into single "just pressed" edges.
     */
    private static boolean wasFPressedLastTick = false;
    private static boolean wasUseKeyPressedLastTick = false;
    /**
     * Epoch milliseconds of the last access-denied feedback, so the reader denial sound and
     * message fire at most once per second.
     */
    private static long lastReaderDenyTime = 0;


    /**
     * Squared radii, so distance checks skip a square root: 128 blocks for world objects, 96 for
     * admin spawn markers, 48 for chest particles.
     */
    private static final double RENDER_DISTANCE_SQ = 128.0 * 128.0;
    private static final double ADMIN_RENDER_DISTANCE_SQ = 96.0 * 96.0;
    private static final double PARTICLE_DISTANCE_SQ = 48.0 * 48.0;
    /**
     * Caps how many chests can emit particles in one burst.
     */
    private static final int MAX_PARTICLE_CHESTS_PER_BURST = 24;

    /**
     * Hash of the door list as last seen by openDoorAccessIds; the sentinel differs from the value
     * an empty list hashes to (1), so the first call rebuilds.
     */
    private static long openDoorFingerprint = Long.MIN_VALUE;
    /**
     * Lower-cased access ids of open doors, rebuilt only when openDoorFingerprint changes.
     */
    private static Set<String> cachedOpenDoorAccessIds = Set.of();
    /**
     * Whether the admin holds the chest tool, refreshed every 100 ticks by onTick and read by the
     * render pass to decide whether to draw spawn markers.
     */
    private static boolean cachedHoldingChestTool = false;
    private static int toolCheckTick = 0;

    /**
     * Reuses the shared client so the spawn fetch opens no HttpClient of its own.
     */
    private static final HttpClient SHARED_HTTP_CLIENT = SharedHttpClient.INSTANCE;

    /**
     * Output of onTick for the nearest chest within 3 blocks: its id and rarity, or null when no
     * chest applies.
     */
    public static String activeChestPromptId = null;
    public static String activeChestPromptRarity = null;

    /**
     * Set when an unopened vault is within 2 blocks and no higher-priority object is in range.
     */
    public static String activeVaultPromptPoi = null;
    public static String activeVaultPromptRarity = null;

    /**
     * PC prompt state; activePcPromptResolved mirrors the PC's isResolved flag.
     */
    public static String activePcPromptPoi = null;
    public static String activePcPromptGameType = null;
    public static boolean activePcPromptResolved = false;

    /**
     * The card prompt id is the card's int id turned into a string.
     */
    public static String activeCardPromptId = null;
    public static String activeCardPromptAccessId = null;

    /**
     * Reader prompt state. activeReaderHasCard means the matching card is in either hand;
     * activeReaderHasCardInInventory means it is anywhere in the inventory;
     * activeReaderIsHoldingWrongCard means a hand holds any access-card-named paper.
     */
    public static String activeReaderPromptPoi = null;
    public static String activeReaderPromptAccessId = null;
    public static boolean activeReaderHasCard = false;
    public static boolean activeReaderHasCardInInventory = false;
    public static boolean activeReaderIsHoldingWrongCard = false;

    /**
     * Door PC prompt state. Resolved is true when an open door shares the PC's access id, and the
     * lockout is the PC's lockoutUntil in epoch milliseconds.
     */
    public static String activeDoorPcPromptPoi = null;
    public static String activeDoorPcPromptAccessId = null;
    public static String activeDoorPcPromptGameType = null;
    public static boolean activeDoorPcPromptResolved = false;
    public static long activeDoorPcPromptLockout = 0;

    /**
     * Hotel prompt state, set when a hotel is within 2 blocks.
     */
    public static String activeHotelPromptId = null;
    public static String activeHotelPromptPoi = null;

    /**
     * Troubadour prompt state; the name falls back to npc.name when displayName is null.
     */
    public static String activeTroubadourPromptId = null;
    public static String activeTroubadourPromptName = null;
    public static String activeTroubadourPromptTarget = null;

    /**
     * Pokédex scan state. Progress runs from 0 to 1 while the same target stays under the
     * crosshair cone, and all three fields reset whenever scanning stops.
     */
    public static float pokedexProgress = 0.0f;
    public static String pokedexTargetName = null;
    public static String pokedexTargetUuid = null;

    /**
     * A single animatable instance is passed for every vault, and another for every hotel altar.
     */
    private static final VaultModel.VaultAnimatable VAULT_ANIM = new VaultModel.VaultAnimatable();
    private static final AncientInvocationAltarModel.AltarAnimatable ALTAR_ANIM = new AncientInvocationAltarModel.AltarAnimatable();

    /**
     * Textures drawn onto the skull-shaped model by renderSkullBlock.
     */
    private static final class_2960 PC_TEX = class_2960.method_60655("velneza", "textures/block/pc.png");
    private static final class_2960 READER_TEX = class_2960.method_60655("velneza", "textures/block/reader.png");
    private static final class_2960 WHITE_TEX = class_2960.method_60655("minecraft", "textures/block/white_concrete.png");

    // Skull model
    private static class_607 skullModel = null;

    /**
     * Shared item stacks rendered every frame, so no stack is allocated per object.
     */
    private static final class_1799 CHEST_STACK = new class_1799(class_1802.field_8106);
    private static final class_1799 CARD_STACK;

    static {
        // CARD_STACK gets its colour component in the static block, so it is set before any frame
        // renders a card.
        CARD_STACK = new class_1799(class_1802.field_8407);
        CARD_STACK.method_57379(class_9334.field_49637,
                new class_9280(0x6DC1A9)); // Turquoise
    }

    /**
     * Texture wrapped around the closed-door box by renderDoorBox.
     */
    private static final class_2960 STONE_2H_TEXTURE = class_2960.method_60655("velneza", "textures/blocks/stone2h.png");
    /**
     * Counts scan ticks on the current target; the ticking sound plays when it is a multiple of 4.
     */
    private static int soundDelay = 0;

    /**
     * Call once at client init; calling again would register both handlers twice.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(PokeventChestSpawn::onTick);
        WorldRenderEvents.AFTER_ENTITIES.register(PokeventChestSpawn::renderItem);
    }

    /**
     * Wraps the render pass in telemetry. The finally block records the time even if rendering
     * throws, tagged with the total number of tracked objects across the eight lists.
     */
    private static void renderItem(WorldRenderContext context) {
        long t0 = ClientPerfTelemetry.begin();
        try {
            renderItemInternal(context);
        } finally {
            // Casting the first size to long makes the whole sum long.
            long objects = (long) PokeventState.activeChests.size()
                    + PokeventState.activeVaults.size()
                    + PokeventState.activePcs.size()
                    + PokeventState.activeCards.size()
                    + PokeventState.activeReaders.size()
                    + PokeventState.activeDoorPcs.size()
                    + PokeventState.activeHotels.size()
                    + PokeventState.activeDoors.size();
            ClientPerfTelemetry.end("render.pokevent_objects", t0, objects);
        }
    }

    /**
     * Draws every object kind in turn, each at a position relative to the camera. Objects beyond
     * their squared radius are skipped before any matrix work.
     */
    private static void renderItemInternal(WorldRenderContext context) {
        // This flag gates only floating chests; cards re-check the state themselves, and the other
        // kinds draw in any game state.
        boolean isIngame = "INGAME".equalsIgnoreCase(PokeventState.gameState);

        class_310 client = class_310.method_1551();
        // Nothing is drawn until a player exists.
        if (client.field_1724 == null) return;

        class_4587 matrices = context.matrixStack();
        class_4184 camera = context.camera();
        // The camera position is subtracted from each object's world coordinates, so translations
        // are camera-relative.
        double camX = camera.method_19326().field_1352;
        double camY = camera.method_19326().field_1351;
        double camZ = camera.method_19326().field_1350;
        // One timestamp per frame keeps every bob and spin phase consistent within the frame.
        long now = System.currentTimeMillis();

        // Computed once per frame and shared by the reader and door PC tints.
        Set<String> openDoorAccessIds = openDoorAccessIds();

        if (isIngame && !PokeventState.activeChests.isEmpty()) {
            for (PokeventState.ChestData chest : PokeventState.activeChests) {
                if (!withinDistanceSquared(camX, camY, camZ, chest.x, chest.y, chest.z, RENDER_DISTANCE_SQ)) {
                    continue;
                }
                // Each object's transforms sit between method_22903 and method_22909, so they
                // don't carry over to the next object.
                matrices.method_22903();

                // Hovering floating effect
                double floatOffset = 0.8 + Math.sin((now + (chest.id.hashCode() % 10000)) / 500.0) * 0.1;
                matrices.method_22904(chest.x - camX, chest.y - camY + floatOffset, chest.z - camZ);

                // Rotate slightly
                float rotation = ((now + (chest.id.hashCode() % 10000)) % 4000) / 4000.0f * 360.0f;
                matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation));

                // Scale the chest item up to 2.9f
                matrices.method_22905(2.9f, 2.9f, 2.9f);

                class_918 itemRenderer = client.method_1480();
                class_1799 chestStack = CHEST_STACK;

                class_4597 vertexConsumers = context.consumers();
                // context.consumers() may be null, in which case the chest is skipped but the
                // matrix is still restored.
                if (vertexConsumers != null) {
                    itemRenderer.method_23178(
                            chestStack,
                            class_811.field_4318,
                            15728880, // Full brightness
                            class_4608.field_21444,
                            matrices,
                            vertexConsumers,
                            client.field_1687,
                            0
                    );
                }

                matrices.method_22909();
            }
        }

        // Admin spawn markers draw in three passes over the same list: the ghost chest items, then
        // wireframe boxes, then name labels.
        if (PokeventState.isAdmin && cachedHoldingChestTool && !PokeventState.itemSpawnPoints.isEmpty()) {
            List<PokeventState.ItemSpawnData> spawns = PokeventState.itemSpawnPoints;

            class_4597 vertexConsumers = context.consumers();
            class_918 itemRenderer = client.method_1480();


            for (PokeventState.ItemSpawnData spawn : spawns) {
                if (!withinDistanceSquared(camX, camY, camZ, spawn.x, spawn.y, spawn.z, ADMIN_RENDER_DISTANCE_SQ)) {
                    continue;
                }
                // The same bob formula, recomputed the same way in all three passes, so box and
                // label stay aligned with the chest (0.42 to 0.58 high, period about 5027 ms).
                double floatOffset = 0.5 + Math.sin((now + (spawn.id.hashCode() % 10000)) / 800.0) * 0.08;
                matrices.method_22903();
                matrices.method_22904(spawn.x - camX, spawn.y - camY + floatOffset, spawn.z - camZ);
                matrices.method_22905(1.8f, 1.8f, 1.8f);
                if (vertexConsumers != null) {
                    class_1799 ghostChestStack = CHEST_STACK;
                    itemRenderer.method_23178(
                            ghostChestStack,
                            class_811.field_4318,
                            15728880,
                            class_4608.field_21444,
                            matrices,
                            vertexConsumers,
                            client.field_1687,
                            0
                    );
                }
                matrices.method_22909();
            }

            // The wireframe pass is bracketed by the depth-test toggles, with the same distance
            // filter as the item pass.
            RenderSystem.disableDepthTest();
            for (PokeventState.ItemSpawnData spawn : spawns) {
                if (!withinDistanceSquared(camX, camY, camZ, spawn.x, spawn.y, spawn.z, ADMIN_RENDER_DISTANCE_SQ)) {
                    continue;
                }
                double floatOffset = 0.5 + Math.sin((now + (spawn.id.hashCode() % 10000)) / 800.0) * 0.08;
                // Passes camera-relative coordinates; renderXrayBox applies its own translation
                // and pops it.
                renderXrayBox(matrices, vertexConsumers, spawn.x - camX, spawn.y - camY + floatOffset, spawn.z - camZ);
            }
            RenderSystem.enableDepthTest();

            // Labels need the text renderer in field_1772. Any exception in this block is
            // swallowed, so a failing label doesn't stop the rest of the frame.
            if (client.field_1772 != null) {
                try {
                    // Labels draw into this buffer, which is flushed once after the loop.
                    class_4597.class_4598 immediate = client.method_22940().method_23000();
                    float yaw = client.field_1773.method_19418().method_19330();
                    float pitch = client.field_1773.method_19418().method_19329();
                    float scale = 0.025f;
                    // Every label shares one yaw, pitch and scale, so all face the camera the same
                    // way.
                    for (PokeventState.ItemSpawnData spawn : spawns) {
                        if (!withinDistanceSquared(camX, camY, camZ, spawn.x, spawn.y, spawn.z, ADMIN_RENDER_DISTANCE_SQ)) {
                            continue;
                        }
                        double floatOffset = 0.5 + Math.sin((now + (spawn.id.hashCode() % 10000)) / 800.0) * 0.08;
                        // The label component is built on first use and cached on the spawn. A
                        // spawn with an empty poiName gets a grey "[Spawn]" text; otherwise the
                        // POI name is shown.
                        class_2561 label = spawn.cachedLabel;
                        if (label == null) {
                            String labelText = spawn.poiName.isEmpty() ? "§8[Spawn]" : "§b" + spawn.poiName;
                            label = class_2561.method_43470(labelText);
                            spawn.cachedLabel = label;
                        }
                        matrices.method_22903();
                        // Raised 0.9 above the bobbing chest so the text sits above it.
                        matrices.method_22904(spawn.x - camX, spawn.y - camY + floatOffset + 0.9, spawn.z - camZ);
                        // Rotating by −yaw + 180 and then by pitch turns the text toward the
                        // camera. The negative x and y scale flips glyphs upright, and 0.025
                        // shrinks font units to world size.
                        matrices.method_22907(class_7833.field_40716.rotationDegrees(-yaw + 180.0f));
                        matrices.method_22907(class_7833.field_40714.rotationDegrees(pitch));
                        matrices.method_22905(-scale, -scale, scale);
                        int textWidth = client.field_1772.method_27525(label);
                        // x = −width / 2 centres the text on the marker; the last two arguments
                        // give a 0x44-alpha black background and full brightness.
                        client.field_1772.method_30882(label, -textWidth / 2f, 0.0f, 16777215, false, matrices.method_23760().method_23761(), immediate, class_327.class_6415.field_33994, 0x44000000, 15728880);
                        matrices.method_22909();
                    }
                    immediate.method_22993();
                } catch (Throwable ignored) {}
            }
        }

        if (!PokeventState.activeVaults.isEmpty()) {
            for (PokeventState.VaultData vault : PokeventState.activeVaults) {
                // Opened vaults are no longer drawn.
                if (vault.isOpened || !withinDistanceSquared(camX, camY, camZ, vault.x, vault.y, vault.z, RENDER_DISTANCE_SQ)) {
                    continue;
                }
                matrices.method_22903();
                matrices.method_22904(vault.x - camX, vault.y - camY, vault.z - camZ);
                matrices.method_22907(class_7833.field_40715.rotationDegrees(vault.yaw));
                matrices.method_22905(1.0f, 1.0f, 1.0f);
                // The model is drawn at full brightness, using the frame's partial tick for the
                // animation.
                VaultRenderer.get().render(matrices, VAULT_ANIM, context.consumers(), null, null, 15728880, context.tickCounter().method_60637(true));
                matrices.method_22909();
            }
        }

        if (!PokeventState.activePcs.isEmpty()) {
            for (PokeventState.PcData pc : PokeventState.activePcs) {
                if (!withinDistanceSquared(camX, camY, camZ, pc.x, pc.y, pc.z, RENDER_DISTANCE_SQ)) {
                    continue;
                }
                matrices.method_22903();
                // The model is placed 0.01 above y and turned by the PC's yaw.
                matrices.method_22904(pc.x - camX, pc.y - camY + 0.01f, pc.z - camZ);
                matrices.method_22907(class_7833.field_40715.rotationDegrees(pc.yaw));

                // A colour of −1 sets every ARGB channel to 0xFF, so the model is untinted.
                renderSkullBlock(matrices, context.consumers(), PC_TEX, 1.0f, -1);
                matrices.method_22909();
            }
        }

        if ("INGAME".equalsIgnoreCase(PokeventState.gameState) && !PokeventState.activeCards.isEmpty()) {
            for (PokeventState.CardData card : PokeventState.activeCards) {
                // Collected cards are hidden, and cards only draw while the game state is INGAME.
                if (card.isCollected || !withinDistanceSquared(camX, camY, camZ, card.x, card.y, card.z, RENDER_DISTANCE_SQ)) {
                    continue;
                }
                matrices.method_22903();
                // The phase comes from the int id × 100 ms; card 3, for example, is offset by 300
                // ms. The card bobs 1.2 to 1.4 up and spins once per 4000 ms.
                double floatOffset = 1.3 + Math.sin((now + (card.id * 100)) / 500.0) * 0.1;
                matrices.method_22904(card.x - camX, card.y - camY + floatOffset, card.z - camZ);
                float rotation = ((now + (card.id * 100)) % 4000) / 4000.0f * 360.0f;
                matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation));
                matrices.method_22905(0.6f, 0.6f, 0.6f);

                class_918 itemRenderer = client.method_1480();
                class_1799 cardStack = CARD_STACK;

                class_4597 vertexConsumers = context.consumers();
                if (vertexConsumers != null) {
                    itemRenderer.method_23178(
                            cardStack,
                            class_811.field_4318,
                            15728880,
                            class_4608.field_21444,
                            matrices,
                            vertexConsumers,
                            client.field_1687,
                            0
                    );
                }

                matrices.method_22909();
            }
        }

        if (!PokeventState.activeReaders.isEmpty()) {
            for (PokeventState.ReaderData reader : PokeventState.activeReaders) {
                if (!withinDistanceSquared(camX, camY, camZ, reader.x, reader.y, reader.z, RENDER_DISTANCE_SQ)) {
                    continue;
                }
                // A reader counts as open when any open door has the same lower-cased access id.
                boolean isOpen = openDoorAccessIds.contains(normalizeAccessId(reader.accessId));
                matrices.method_22903();
                matrices.method_22904(reader.x - camX, reader.y - camY + 0.01f, reader.z - camZ);
                matrices.method_22907(class_7833.field_40715.rotationDegrees(reader.yaw));

                // Green tint if open, red tint if closed
                if (isOpen) {
                    // The tints are ARGB: reds halved for open (green cast) and greens and blues
                    // halved for closed (red cast). The model is drawn at scale 0.6.
                    renderSkullBlock(matrices, context.consumers(), READER_TEX, 0.6f, 0xFF80FF80);
                } else {
                    renderSkullBlock(matrices, context.consumers(), READER_TEX, 0.6f, 0xFFFF8080);
                }

                matrices.method_22909();
            }
        }

        if (!PokeventState.activeDoorPcs.isEmpty()) {
            for (PokeventState.DoorPcData pc : PokeventState.activeDoorPcs) {
                if (!withinDistanceSquared(camX, camY, camZ, pc.x, pc.y, pc.z, RENDER_DISTANCE_SQ)) {
                    continue;
                }
                // Door PCs use the same open-door lookup as readers, at full size with the PC
                // texture.
                boolean isOpen = openDoorAccessIds.contains(normalizeAccessId(pc.accessId));
                matrices.method_22903();
                matrices.method_22904(pc.x - camX, pc.y - camY + 0.01f, pc.z - camZ);
                matrices.method_22907(class_7833.field_40715.rotationDegrees(pc.yaw));

                // Green tint if open, red tint if closed
                if (isOpen) {
                    renderSkullBlock(matrices, context.consumers(), PC_TEX, 1.0f, 0xFF80FF80);
                } else {
                    renderSkullBlock(matrices, context.consumers(), PC_TEX, 1.0f, 0xFFFF8080);
                }
                matrices.method_22909();
            }
        }

        if (!PokeventState.activeHotels.isEmpty()) {
            for (PokeventState.HotelData hotel : PokeventState.activeHotels) {
                if (!withinDistanceSquared(camX, camY, camZ, hotel.x, hotel.y, hotel.z, RENDER_DISTANCE_SQ)) {
                    continue;
                }
                matrices.method_22903();
                matrices.method_22904(hotel.x - camX, hotel.y - camY, hotel.z - camZ);
                matrices.method_22905(1.0f, 1.0f, 1.0f);
                // The altar model is used for each hotel, unrotated, with the shared ALTAR_ANIM.
                AncientInvocationAltarRenderer.get().render(matrices, ALTAR_ANIM, context.consumers(), null, null, 15728880, context.tickCounter().method_60637(true));
                matrices.method_22909();
            }
        }

        if (!PokeventState.activeDoors.isEmpty()) {
            for (PokeventState.DoorData door : PokeventState.activeDoors) {
                // Open doors are not drawn, and onTick stops blocking them.
                if (door.isOpen || !withinDistanceSquared(camX, camY, camZ, door.x, door.y, door.z, RENDER_DISTANCE_SQ)) {
                    continue;
                }

                matrices.method_22903();
                // The door is snapped to its block: x and z centred (+0.5) and y floored, matching
                // the box onTick blocks.
                double dx = Math.floor(door.x) + 0.5;
                double dy = Math.floor(door.y);
                double dz = Math.floor(door.z) + 0.5;

                matrices.method_22904(dx - camX, dy - camY, dz - camZ);
                renderDoorBox(matrices, context.consumers(), 15728880);
                matrices.method_22909();
            }
        }
    }

    /**
     * The boundary is inclusive: a point exactly at the radius counts as within it.
     */
    private static boolean withinDistanceSquared(double ax, double ay, double az, double bx, double by, double bz, double maxDistanceSquared) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return dx * dx + dy * dy + dz * dz <= maxDistanceSquared;
    }

    /**
     * Null becomes "", so null ids compare equal to each other and set lookups don't fail.
     * Root-locale lower-casing keeps matches independent of the user's language.
     */
    private static String normalizeAccessId(String accessId) {
        return accessId == null ? "" : accessId.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the lower-cased access ids of open doors. It first folds every door's id and open
     * flag into a base-31 rolling hash and rebuilds the set only when the hash changes. For one
     * open door with id "a": 31 × (31 × 1 + 97) + 1 = 3969.
     */
    private static Set<String> openDoorAccessIds() {
        long fingerprint = 1L;
        for (PokeventState.DoorData door : PokeventState.activeDoors) {
            fingerprint = 31L * fingerprint + normalizeAccessId(door.accessId).hashCode();
            fingerprint = 31L * fingerprint + (door.isOpen ? 1 : 0);
        }
        if (fingerprint != openDoorFingerprint) {
            HashSet<String> rebuilt = new HashSet<>();
            for (PokeventState.DoorData door : PokeventState.activeDoors) {
                if (door.isOpen) {
                    rebuilt.add(normalizeAccessId(door.accessId));
                }
            }
            // Set.copyOf yields an unmodifiable set, so callers cannot alter the cache.
            cachedOpenDoorAccessIds = Set.copyOf(rebuilt);
            openDoorFingerprint = fingerprint;
        }
        return cachedOpenDoorAccessIds;
    }

    /**
     * Builds a one-block-wide, two-block-tall box around the translated origin, spanning x and z
     * from −0.5 to 0.5 and y from 0 to 2. It draws four sides and a top; there is no bottom face.
     */
    private static void renderDoorBox(class_4587 matrices, class_4597 consumers, int light) {
        class_4588 vc = consumers.getBuffer(class_1921.method_23580(STONE_2H_TEXTURE));
        class_4587.class_4665 entry = matrices.method_23760();
        int overlay = class_4608.field_21444;

        float w = 0.5f;
        float h = 2.0f;
        float d = 0.5f;

        // 4 Faces latérales (texture couvre 2 blocs de haut)
        drawTexturedQuad(entry, vc, light, overlay, -w, w, 0f, h, d, d, 0f, 0f, 1f);
        drawTexturedQuad(entry, vc, light, overlay, -w, w, 0f, h, -d, -d, 0f, 0f, -1f);
        drawTexturedQuad(entry, vc, light, overlay, -w, -w, 0f, h, -d, d, -1f, 0f, 0f);
        drawTexturedQuad(entry, vc, light, overlay, w, w, 0f, h, -d, d, 1f, 0f, 0f);

        // Face du dessus
        drawTopQuad(entry, vc, light, overlay, -w, w, h, -d, d);
    }

    /**
     * Emits one quad from (x1, y1, z1) to (x2, y2, z2) with a fixed normal. u runs from 1 to 0
     * across the width, and v runs from y2 − y1 down to 0 from bottom to top, so on a 2-high face
     * v spans 0 to 2.
     */
    private static void drawTexturedQuad(class_4587.class_4665 entry, class_4588 vc, int light, int overlay,
                                         float x1, float x2, float y1, float y2, float z1, float z2, float nx, float ny, float nz) {
        float v2 = y2 - y1;
        vc.method_56824(entry, x1, y1, z1).method_1336(255, 255, 255, 255).method_22913(1f, v2).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
        vc.method_56824(entry, x2, y1, z2).method_1336(255, 255, 255, 255).method_22913(0f, v2).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
        vc.method_56824(entry, x2, y2, z2).method_1336(255, 255, 255, 255).method_22913(0f, 0f).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
        vc.method_56824(entry, x1, y2, z1).method_1336(255, 255, 255, 255).method_22913(1f, 0f).method_22922(overlay).method_60803(light).method_60831(entry, nx, ny, nz);
    }

    /**
     * Emits a horizontal quad at height y, normal pointing up, using the full 0 to 1 texture
     * range.
     */
    private static void drawTopQuad(class_4587.class_4665 entry, class_4588 vc, int light, int overlay,
                                    float x1, float x2, float y, float z1, float z2) {
        vc.method_56824(entry, x1, y, z1).method_1336(255, 255, 255, 255).method_22913(1f, 1f).method_22922(overlay).method_60803(light).method_60831(entry, 0f, 1f, 0f);
        vc.method_56824(entry, x2, y, z1).method_1336(255, 255, 255, 255).method_22913(0f, 1f).method_22922(overlay).method_60803(light).method_60831(entry, 0f, 1f, 0f);
        vc.method_56824(entry, x2, y, z2).method_1336(255, 255, 255, 255).method_22913(0f, 0f).method_22922(overlay).method_60803(light).method_60831(entry, 0f, 1f, 0f);
        vc.method_56824(entry, x1, y, z2).method_1336(255, 255, 255, 255).method_22913(1f, 0f).method_22922(overlay).method_60803(light).method_60831(entry, 0f, 1f, 0f);
    }

    /**
     * Builds the model from the loaded model part the first time it is needed.
     */
    private static void ensureModel() {
        if (skullModel == null) {
            skullModel = new class_607(class_310.method_1551().method_31974().method_32072(class_5602.field_27578));
        }
    }

    /**
     * Draws the shared skull model with the given texture, uniform scale and ARGB colour. The 180°
     * turn and the scale are wrapped in their own push/pop, so the caller's transform is unchanged
     * afterwards.
     */
    private static void renderSkullBlock(class_4587 matrices, class_4597 consumers, class_2960 texture, float scale, int color) {
        ensureModel();
        matrices.method_22903();
        matrices.method_22907(class_7833.field_40714.rotationDegrees(180.0f));
        matrices.method_22905(scale, scale, scale);
        class_4588 vc = consumers.getBuffer(class_1921.method_23580(texture));
        // method_2821 is called with zero angles before each draw, so every use renders the same
        // pose.
        skullModel.method_2821(0.0f, 0.0f, 0.0f);
        skullModel.method_2828(matrices, vc, 15728880, class_4608.field_21444, color);
        matrices.method_22909();
    }

    /**
     * The stack must be the card item, and its display name must equal one of three prefixes
     * followed by the access id, ignoring case. The prefixes differ only in wording and apostrophe
     * style. For accessId "B2", "carte d’accès - b2" matches.
     */
    private static boolean isCardItem(class_1799 stack, String accessId) {
        if (stack.method_7960()) return false;
        if (stack.method_7909() != class_1802.field_8407) return false;
        String name = stack.method_7964().getString();
        return name.equalsIgnoreCase("Carte Accès - " + accessId) ||
                name.equalsIgnoreCase("Carte d'accès - " + accessId) ||
                name.equalsIgnoreCase("Carte d’accès - " + accessId);
    }

    /**
     * Checks only the two hands; any access-card-named paper counts, whatever its id.
     */
    private static boolean isHoldingWrongCard(class_1657 player) {
        if (player == null) return false;
        class_1799 mainHand = player.method_6047();
        class_1799 offHand = player.method_6079();
        return isAnyWrongCard(mainHand) || isAnyWrongCard(offHand);
    }

    /**
     * Unlike isCardItem, this matches any name containing an access-card prefix, regardless of
     * access id, using default-locale lower-casing.
     */
    private static boolean isAnyWrongCard(class_1799 stack) {
        if (stack.method_7960()) return false;
        if (stack.method_7909() != class_1802.field_8407) return false;
        String name = stack.method_7964().getString();
        return name.toLowerCase().contains("carte acc") ||
               name.toLowerCase().contains("carte d’acc") ||
               name.toLowerCase().contains("carte d'acc");
    }

    /**
     * Scans every inventory slot and stops at the first matching card.
     */
    private static boolean hasAccessCard(class_1657 player, String accessId) {
        if (player == null) return false;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (isCardItem(stack, accessId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the main and off hand count, which is what the reader requires to open.
     */
    private static boolean hasAccessCardInHand(class_1657 player, String accessId) {
        if (player == null) return false;
        return isCardItem(player.method_6047(), accessId) || isCardItem(player.method_6079(), accessId);
    }

    /**
     * Sends a collect request for a card. The HMAC is computed over a payload holding the
     * dashless, lower-cased player UUID and the card id. The packet sent carries the card id and
     * that signature.
     */
    private static void acceptCollectCard(PokeventState.CardData card) {
        if (harvestInFlight) return;
        harvestInFlight = true;

        class_310 client = class_310.method_1551();
        // The flag is cleared before returning, so a missing player doesn't block later requests.
        if (client.field_1724 == null) {
            harvestInFlight = false;
            return;
        }

        // For example, "123e4567-e89b-12d3-a456-426614174000" becomes
        // "123e4567e89b12d3a456426614174000".
        String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid);
        payload.addProperty("cardId", card.id);

        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "POKEVENT_HMAC_SECRET_PLACEHOLDER";
        }
        String signature = PokeventCrypto.calculateHMAC(payload, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_COLLECT_CARD");
        packet.addProperty("cardId", card.id);
        packet.addProperty("signature", signature);

        PokeventWebSocketClient.sendText(new Gson().toJson(packet));

        // The guard lifts after 1000 ms whether or not the server answers, so at most one guarded
        // request goes out per second.
        HttpExecutor.runDelayed(1000L, () -> harvestInFlight = false);
    }

    /**
     * Same flow as acceptCollectCard. The signed payload is uuid, poi_name and access_id; the
     * packet sends the POI name, access id and signature.
     */
    private static void acceptUseReader(PokeventState.ReaderData reader) {
        if (harvestInFlight) return;
        harvestInFlight = true;

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            harvestInFlight = false;
            return;
        }

        String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid);
        payload.addProperty("poi_name", reader.poiName);
        payload.addProperty("access_id", reader.accessId);

        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "POKEVENT_HMAC_SECRET_PLACEHOLDER";
        }
        String signature = PokeventCrypto.calculateHMAC(payload, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_USE_READER");
        packet.addProperty("poi_name", reader.poiName);
        packet.addProperty("access_id", reader.accessId);
        packet.addProperty("signature", signature);

        PokeventWebSocketClient.sendText(new Gson().toJson(packet));

        HttpExecutor.runDelayed(1000L, () -> harvestInFlight = false);
    }


    /**
     * Order per tick: door collision, Pokédex targeting, admin tool checks, key edge detection,
     * prompt reset, then one interaction chosen by priority. Each priority step that finds a
     * target in range returns, so later kinds are not checked that tick.
     */
    public static void onTick(class_310 client) {
        if (PokeventState.isPokeventDisabled) {
            return;
        }

        // Each closed door blocks a box 0.3 wider than its block on x and z, covering from 1.8
        // below the block base to 2 above it. A player whose position is inside is moved to the
        // nearest vertical side. Example: a door at x = 10 spans 9.7 to 11.3, and a player at x =
        // 9.9 has distLeft 0.2, so x is set to 9.7.
        if (client.field_1724 != null) {
            for (PokeventState.DoorData door : PokeventState.activeDoors) {
                if (!door.isOpen) {
                    double dx = Math.floor(door.x);
                    double dy = Math.floor(door.y);
                    double dz = Math.floor(door.z);

                    double minX = dx - 0.3;
                    double maxX = dx + 1.3;
                    double minY = dy - 1.8;
                    double maxY = dy + 2.0;
                    double minZ = dz - 0.3;
                    double maxZ = dz + 1.3;

                    double px = client.field_1724.method_23317();
                    double py = client.field_1724.method_23318();
                    double pz = client.field_1724.method_23321();

                    if (px > minX && px < maxX && py > minY && py < maxY && pz > minZ && pz < maxZ) {
                        double distLeft = px - minX;
                        double distRight = maxX - px;
                        double distFront = pz - minZ;
                        double distBack = maxZ - pz;

                        // On ties the checks favour left, then right, then front, then back.
                        double minDist = Math.min(Math.min(distLeft, distRight), Math.min(distFront, distBack));

                        if (minDist == distLeft) {
                            client.field_1724.method_5814(minX, py, pz);
                        } else if (minDist == distRight) {
                            client.field_1724.method_5814(maxX, py, pz);
                        } else if (minDist == distFront) {
                            client.field_1724.method_5814(px, py, minZ);
                        } else {
                            client.field_1724.method_5814(px, py, maxZ);
                        }

                        // Horizontal velocity is zeroed and vertical velocity kept, so the player
                        // doesn't slide back in while jumps and falls continue.
                        client.field_1724.method_18800(0, client.field_1724.method_18798().field_1351, 0);
                    }
                }
            }
        }

        // Runs before the game-state checks below, so scanning works whenever
        // tickPokedexTargeting's own conditions hold.
        tickPokedexTargeting(client);

        boolean isIngame = "INGAME".equalsIgnoreCase(PokeventState.gameState);
        boolean isAdmin = PokeventState.isAdmin;

        // Admin Spawns refresh when holding Tool (cached at tool-check cadence).
        if (isAdmin && client.field_1724 != null) {
            // The tool check runs every 100th tick, so a change of held item can take up to 100
            // ticks to show in cachedHoldingChestTool.
            if (++toolCheckTick >= 100) {
                toolCheckTick = 0;
                cachedHoldingChestTool = isChestPokeventTool(client.field_1724.method_6047())
                        || isChestPokeventTool(client.field_1724.method_6079());
            }
            if (cachedHoldingChestTool) {
                long now = System.currentTimeMillis();
                // While the tool is held, spawn points are refetched in the background at most
                // once per 5000 ms.
                if (now - lastSpawnsFetchTime > 5000) {
                    lastSpawnsFetchTime = now;
                    triggerSilentSpawnsFetch();
                }
            }
        } else {
            // Non-admins, or ticks without a player, clear the tool flag and counter, so the
            // render pass stops drawing spawn markers.
            cachedHoldingChestTool = false;
            toolCheckTick = 0;
        }

        boolean isFPressed = false;
        boolean isUseKeyPressed = false;
        // Keys read as released while field_1755 is non-null. F is read straight from GLFW, not
        // through a key binding.
        if (client.field_1724 != null && client.field_1755 == null) {
            long handle = client.method_22683().method_4490();
            isFPressed = GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_F) == GLFW.GLFW_PRESS;
            isUseKeyPressed = client.field_1690.field_1904.method_1434();
        }
        // Edges are true only on the first tick of a press. The previous state updates every tick,
        // so a key held since a screen closed does not fire again.
        boolean fKeyJustPressed = isFPressed && !wasFPressedLastTick;
        wasFPressedLastTick = isFPressed;
        boolean useKeyJustPressed = isUseKeyPressed && !wasUseKeyPressedLastTick;
        wasUseKeyPressedLastTick = isUseKeyPressed;

        // With no player, or when neither in game nor admin, every prompt field including the
        // chest prompt is cleared and nothing else runs.
        if (client.field_1724 == null || (!isIngame && !isAdmin)) {
            activeChestPromptId = null;
            activeChestPromptRarity = null;
            activeVaultPromptPoi = null;
            activeVaultPromptRarity = null;
            activePcPromptPoi = null;
            activePcPromptGameType = null;
            activeCardPromptId = null;
            activeCardPromptAccessId = null;
            activeReaderPromptPoi = null;
            activeReaderPromptAccessId = null;
            activeReaderHasCard = false;
            activeReaderHasCardInInventory = false;
            activeReaderIsHoldingWrongCard = false;
            activeDoorPcPromptPoi = null;
            activeDoorPcPromptAccessId = null;
            activeDoorPcPromptGameType = null;
            activeDoorPcPromptResolved = false;
            activeDoorPcPromptLockout = 0;
            activeHotelPromptId = null;
            activeHotelPromptPoi = null;
            activeTroubadourPromptId = null;
            activeTroubadourPromptName = null;
            activeTroubadourPromptTarget = null;
            return;
        }

        // The chest prompt fields are not cleared here; step 8 sets or clears them at the end of
        // the tick.
        activeVaultPromptPoi = null;
        activeVaultPromptRarity = null;
        activePcPromptPoi = null;
        activePcPromptGameType = null;
        activeCardPromptId = null;
        activeCardPromptAccessId = null;
        activeReaderPromptPoi = null;
        activeReaderPromptAccessId = null;
        activeReaderHasCard = false;
        activeReaderHasCardInInventory = false;
        activeReaderIsHoldingWrongCard = false;
        activeDoorPcPromptPoi = null;
        activeDoorPcPromptAccessId = null;
        activeDoorPcPromptGameType = null;
        activeDoorPcPromptResolved = false;
        activeDoorPcPromptLockout = 0;
        activeHotelPromptId = null;
        activeHotelPromptPoi = null;
        activeTroubadourPromptId = null;
        activeTroubadourPromptName = null;
        activeTroubadourPromptTarget = null;

        // Players who have not joined get cleared prompts only; admins pass regardless.
        if (!PokeventState.hasJoined && !isAdmin) {
            return;
        }

        // For an admin holding the tool in the main hand, a fresh use-key press is handled here
        // and ends the tick. Sneaking runs the set-item-spawn command; otherwise the tool screen
        // opens.
        if (isAdmin && useKeyJustPressed && client.field_1755 == null && client.field_1724 != null) {
            if (isChestPokeventTool(client.field_1724.method_6047())) {
                if (client.field_1724.method_5715()) {
                    // Shift + Right Click: create an item spawn at the player's position.
                    client.field_1724.field_3944.method_45731("pokevent admin set-item-spawn");
                    client.field_1724.method_7353(class_2561.method_43470("§a[ChestTool] §7Création d'un spawn d'item à votre position..."), true);
                } else {
                    // Simple Right Click: open menu
                    client.execute(() -> client.method_1507(new PokeventChestToolScreen()));
                }
                return;
            }
        }

        // 1. Check Troubadours (prompt within 3 blocks)
        NpcData closestTroubadour = null;
        double minTroubadourDist = Double.MAX_VALUE;
        if (client.field_1687 != null) {
            String currentDim = client.field_1687.method_27983().method_29177().toString();
            // Troubadour candidates come from NpcCache within 16 of the player's x/z in the
            // current dimension; the prompt still requires 3 blocks in 3D.
            for (NpcData npc : NpcCache.getActiveNear(currentDim, client.field_1724.method_23317(), client.field_1724.method_23321(), 16.0)) {
                // An NPC qualifies either by interaction type "troubadour" or by interaction
                // target "shop_troubadour".
                boolean isMerchant = "troubadour".equalsIgnoreCase(npc.interactionType) || "shop_troubadour".equalsIgnoreCase(npc.interactionTarget);
                if (isMerchant) {
                    double distSq = squaredDistance(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), npc.x, npc.y, npc.z);
                    if (distSq < minTroubadourDist) {
                        minTroubadourDist = distSq;
                        closestTroubadour = npc;
                    }
                }
            }
        }
        // 3 blocks squared is 9.0. An F press opens the shop screen for the NPC's interaction
        // target.
        if (closestTroubadour != null && minTroubadourDist <= (3.0 * 3.0)) {
            activeTroubadourPromptId = closestTroubadour.id;
            activeTroubadourPromptName = (closestTroubadour.displayName != null) ? closestTroubadour.displayName : closestTroubadour.name;
            activeTroubadourPromptTarget = closestTroubadour.interactionTarget;

            if (client.field_1755 == null && fKeyJustPressed) {
                NpcData finalNpc = closestTroubadour;
                client.execute(() -> client.method_1507(new PokeventShopScreen(finalNpc.interactionTarget)));
            }
            return;
        }

        // 2. Check Hotels (range 2 * 2.0 = 4.0)
        PokeventState.HotelData closestHotel = null;
        double minHotelDist = Double.MAX_VALUE;
        for (PokeventState.HotelData hotel : PokeventState.activeHotels) {
            double distSq = squaredDistance(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), hotel.x, hotel.y, hotel.z);
            if (distSq < minHotelDist) {
                minHotelDist = distSq;
                closestHotel = hotel;
            }
        }
        // Hotel reach is 2 blocks (distance squared 4.0), and F starts tryUseHotel.
        if (closestHotel != null && minHotelDist <= (2.0 * 2.0)) {
            activeHotelPromptId = closestHotel.id;
            activeHotelPromptPoi = closestHotel.poiName;

            if (client.field_1755 == null && fKeyJustPressed) {
                PokeventState.HotelData finalHotel = closestHotel;
                tryUseHotel(finalHotel);
            }
            return;
        }

        // 3. Check Cards (range 2)
        PokeventState.CardData closestCard = null;
        double minCardDist = Double.MAX_VALUE;
        for (PokeventState.CardData card : PokeventState.activeCards) {
            // Collected cards can't be the nearest; an F press on the nearest card within 2 blocks
            // sends the collect request.
            if (card.isCollected) continue;
            double distSq = squaredDistance(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), card.x, card.y, card.z);
            if (distSq < minCardDist) {
                minCardDist = distSq;
                closestCard = card;
            }
        }
        if (closestCard != null && minCardDist <= (2.0 * 2.0)) {
            activeCardPromptId = String.valueOf(closestCard.id);
            activeCardPromptAccessId = closestCard.accessId;

            if (client.field_1755 == null && fKeyJustPressed) {
                acceptCollectCard(closestCard);
            }
            return;
        }

        // 4. Check Readers (range 2)
        PokeventState.ReaderData closestReader = null;
        double minReaderDist = Double.MAX_VALUE;
        for (PokeventState.ReaderData reader : PokeventState.activeReaders) {
            double distSq = squaredDistance(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), reader.x, reader.y, reader.z);
            if (distSq < minReaderDist) {
                minReaderDist = distSq;
                closestReader = reader;
            }
        }
        if (closestReader != null && minReaderDist <= (2.0 * 2.0)) {
            activeReaderPromptPoi = closestReader.poiName;
            activeReaderPromptAccessId = closestReader.accessId;
            // Opening needs the card in hand. The inventory and wrong-card flags feed only the
            // prompt fields and the denial message.
            boolean hasCard = hasAccessCardInHand(client.field_1724, closestReader.accessId);
            activeReaderHasCard = hasCard;
            activeReaderHasCardInInventory = hasAccessCard(client.field_1724, closestReader.accessId);
            activeReaderIsHoldingWrongCard = isHoldingWrongCard(client.field_1724);

            // Readers respond to the use key, not F.
            if (client.field_1755 == null && useKeyJustPressed) {
                // method_23481(false) is called on the use key before the press is handled.
                client.field_1690.field_1904.method_23481(false);
                if (hasCard) {
                    acceptUseReader(closestReader);
                } else {
                    long now = System.currentTimeMillis();
                    // Denial feedback (sound plus a message chosen by wrong card versus no card)
                    // is limited to once per 1000 ms.
                    if (now - lastReaderDenyTime > 1000) {
                        lastReaderDenyTime = now;
                        client.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                        boolean isEn = PokeventTranslation.isEnglish();
                        if (isHoldingWrongCard(client.field_1724)) {
                            client.field_1724.method_7353(class_2561.method_43470(isEn
                                    ? "§c⚠ [Access Denied] You are presenting the wrong access card!"
                                    : "§c⚠ [Accès Refusé] Vous présentez la mauvaise carte d'accès !"), false);
                        } else {
                            client.field_1724.method_7353(class_2561.method_43470(isEn
                                    ? "§c⚠ [Access Denied] You do not have the required access card in hand!"
                                    : "§c⚠ [Accès Refusé] Vous n'avez pas la carte d'accès requise en main !"), false);
                        }
                    }
                }
            }
            return;
        }

        // 5. Check Door PCs (range 2)
        PokeventState.DoorPcData closestDoorPc = null;
        double minDoorPcDist = Double.MAX_VALUE;
        for (PokeventState.DoorPcData pc : PokeventState.activeDoorPcs) {
            double distSq = squaredDistance(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), pc.x, pc.y, pc.z);
            if (distSq < minDoorPcDist) {
                minDoorPcDist = distSq;
                closestDoorPc = pc;
            }
        }
        if (closestDoorPc != null && minDoorPcDist <= (2.0 * 2.0)) {
            activeDoorPcPromptPoi = closestDoorPc.poiName;
            activeDoorPcPromptAccessId = closestDoorPc.accessId;
            activeDoorPcPromptGameType = closestDoorPc.gameType;
            activeDoorPcPromptLockout = closestDoorPc.lockoutUntil;

            boolean resolved = false;
            // The door PC counts as resolved when any open door shares its access id after
            // normalisation.
            for (PokeventState.DoorData door : PokeventState.activeDoors) {
                if (normalizeAccessId(door.accessId).equalsIgnoreCase(normalizeAccessId(closestDoorPc.accessId)) && door.isOpen) {
                    resolved = true;
                    break;
                }
            }
            activeDoorPcPromptResolved = resolved;

            if (client.field_1755 == null && useKeyJustPressed) {
                PokeventState.DoorPcData finalPc = closestDoorPc;
                client.field_1690.field_1904.method_23481(false);
                // While locked out, only a countdown message and sound are given. The seconds are
                // floored: 2500 ms left shows as 2s.
                if (finalPc.lockoutUntil > System.currentTimeMillis()) {
                    long remainingSecs = (finalPc.lockoutUntil - System.currentTimeMillis()) / 1000;
                    if (client.field_1724 != null) {
                        boolean isEn = PokeventTranslation.isEnglish();
                        client.field_1724.method_7353(class_2561.method_43470(isEn
                                ? "§c⚠ [Intrusion Detected] Door PC locked for another " + remainingSecs + "s!"
                                : "§c⚠ [Intrusion Détectée] PC de porte verrouillé pour encore " + remainingSecs + "s !"), false);
                        client.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                    }
                } else {
                    boolean finalResolved = resolved;
                    // Door PCs open the terminal with an empty code and a trailing true; regular
                    // PCs at step 7 pass their own code.
                    client.execute(() -> client.method_1507(new PokeventTerminalScreen(finalPc.poiName, finalPc.gameType, "", finalResolved, true)));
                }
            }
            return;
        }

        // 6. Check Vaults (range 2)
        PokeventState.VaultData closestVault = null;
        double minVaultDist = Double.MAX_VALUE;
        for (PokeventState.VaultData vault : PokeventState.activeVaults) {
            // Opened vaults are skipped, and F on the nearest unopened vault within 2 blocks opens
            // the keypad screen with its POI and rarity.
            if (vault.isOpened) continue;
            double distSq = squaredDistance(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), vault.x, vault.y, vault.z);
            if (distSq < minVaultDist) {
                minVaultDist = distSq;
                closestVault = vault;
            }
        }
        if (closestVault != null && minVaultDist <= (2.0 * 2.0)) {
            activeVaultPromptPoi = closestVault.poiName;
            activeVaultPromptRarity = closestVault.rarity;

            if (client.field_1755 == null && fKeyJustPressed) {
                PokeventState.VaultData finalVault = closestVault;
                client.execute(() -> client.method_1507(new PokeventVaultKeypadScreen(finalVault.poiName, finalVault.rarity)));
            }
            return;
        }

        // 7. Check PCs (range 2)
        PokeventState.PcData closestPc = null;
        double minPcDist = Double.MAX_VALUE;
        for (PokeventState.PcData pc : PokeventState.activePcs) {
            double distSq = squaredDistance(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), pc.x, pc.y, pc.z);
            if (distSq < minPcDist) {
                minPcDist = distSq;
                closestPc = pc;
            }
        }
        if (closestPc != null && minPcDist <= (2.0 * 2.0)) {
            activePcPromptPoi = closestPc.poiName;
            activePcPromptGameType = closestPc.gameType;
            // PCs follow the same lockout flow as door PCs, but their resolved state comes from
            // the PC itself.
            activePcPromptResolved = closestPc.isResolved;

            if (client.field_1755 == null && useKeyJustPressed) {
                PokeventState.PcData finalPc = closestPc;
                client.field_1690.field_1904.method_23481(false);
                if (finalPc.lockoutUntil > System.currentTimeMillis()) {
                    long remainingSecs = (finalPc.lockoutUntil - System.currentTimeMillis()) / 1000;
                    if (client.field_1724 != null) {
                        boolean isEn = PokeventTranslation.isEnglish();
                        client.field_1724.method_7353(class_2561.method_43470(isEn
                                ? "§c⚠ [Intrusion Detected] PC locked for another " + remainingSecs + "s!"
                                : "§c⚠ [Intrusion Détectée] PC verrouillé pour encore " + remainingSecs + "s !"), false);
                        client.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                    }
                } else {
                    client.execute(() -> client.method_1507(new PokeventTerminalScreen(finalPc.poiName, finalPc.gameType, finalPc.code, finalPc.isResolved)));
                }
            }
            return;
        }

        // 8. Check Chests (range 3)
        if (isIngame) {
            particleTick++;
            if (particleTick >= 5) {
                particleTick = 0;
                if (client.field_1687 != null) {
                    int particleChests = 0;
                    long particleNow = System.currentTimeMillis();
                    for (PokeventState.ChestData chest : PokeventState.activeChests) {
                        if (!withinDistanceSquared(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), chest.x, chest.y, chest.z, PARTICLE_DISTANCE_SQ)) {
                            continue;
                        }
                        // Post-increment: the 25th chest in range trips the check, so at most 24
                        // chests emit per burst.
                        if (particleChests++ >= MAX_PARTICLE_CHESTS_PER_BURST) {
                            break;
                        }
                        class_2394 pt = class_2398.field_11215;
                        class_2394 ptExtra = null;

                        // Rarity picks the dust colour and size and an optional second particle;
                        // unknown rarities get plain grey dust of size 0.95 and no extra particle.
                        if ("Rare".equalsIgnoreCase(chest.rarity)) {
                            pt = new class_2390(new Vector3f(0.2f, 0.55f, 1.0f), 1.25f);
                            ptExtra = class_2398.field_11215;
                        } else if ("Epic".equalsIgnoreCase(chest.rarity)) {
                            pt = new class_2390(new Vector3f(0.72f, 0.35f, 1.0f), 1.35f);
                            ptExtra = class_2398.field_11216;
                        } else if ("Legendaire".equalsIgnoreCase(chest.rarity)) {
                            pt = new class_2390(new Vector3f(1.0f, 0.82f, 0.12f), 1.45f);
                            ptExtra = class_2398.field_11240;
                        } else {
                            pt = new class_2390(new Vector3f(0.72f, 0.72f, 0.72f), 0.95f);
                        }

                        double floatOffset = 0.8 + Math.sin((particleNow + (chest.id.hashCode() % 10000)) / 500.0) * 0.1;
                        // Asks the shared particle budget for five iterations' worth and runs as
                        // many whole iterations as it grants. With an extra particle, claim(10)
                        // returning 7 gives 7 / 2 = 3 iterations.
                        int particlesPerIteration = ptExtra == null ? 1 : 2;
                        int iterations = VelneZaParticleBudget.claim(5 * particlesPerIteration) / particlesPerIteration;
                        for (int i = 0; i < iterations; i++) {
                            ThreadLocalRandom random = ThreadLocalRandom.current();
                            // Particles spawn within ±0.3 of the chest on x and z, and 0 to 0.4
                            // above its current bob height.
                            double ox = (random.nextDouble() - 0.5) * 0.6;
                            double oy = floatOffset + random.nextDouble() * 0.4;
                            double oz = (random.nextDouble() - 0.5) * 0.6;
                            client.field_1687.method_8406(pt, chest.x + ox, chest.y + oy, chest.z + oz, 0, 0.03, 0);
                            if (ptExtra != null) {
                                client.field_1687.method_8406(ptExtra, chest.x + ox, chest.y + oy, chest.z + oz, 0, 0.01, 0);
                            }
                        }
                        // A partial grant means the budget is used up, so later chests are skipped
                        // this burst.
                        if (iterations < 5) {
                            break;
                        }
                    }
                }
            }

            PokeventState.ChestData closestChest = null;
            double minDistance = Double.MAX_VALUE;

            for (PokeventState.ChestData chest : PokeventState.activeChests) {
                double distSq = squaredDistance(client.field_1724.method_23317(), client.field_1724.method_23318(), client.field_1724.method_23321(), chest.x, chest.y, chest.z);
                if (distSq < minDistance) {
                    minDistance = distSq;
                    closestChest = chest;
                }
            }

            // Interaction reach of 3 blocks (distSq <= 9.0)
            if (closestChest != null && minDistance <= (3.0 * 3.0)) {
                activeChestPromptId = closestChest.id;
                activeChestPromptRarity = closestChest.rarity;
                if (!harvestInFlight && client.field_1755 == null) {
                    if (fKeyJustPressed) {
                        acceptHarvest(closestChest);
                    }
                }
            } else {
                activeChestPromptId = null;
                activeChestPromptRarity = null;
            }
        } else {
            activeChestPromptId = null;
            activeChestPromptRarity = null;
        }
    }

    private static double squaredDistance(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }



    private static void drawSkullCube(class_4587 matrices, class_4597 consumers, float s) {
        class_4588 vc = consumers.getBuffer(class_1921.method_23578(PC_TEX));
        Matrix4f m = matrices.method_23760().method_23761();
        int light = 15728880;

        // Z- Front
        quad(m, vc, -s, -s, -s,  s, -s, -s,  s,  s, -s, -s,  s, -s, 0.125f, 0.125f, 0.25f, 0.25f, light, 0, 0, -1);
        // Z+ Back
        quad(m, vc, -s, -s,  s,  s, -s,  s,  s,  s,  s, -s,  s,  s, 0.375f, 0.125f, 0.5f, 0.25f, light, 0, 0, 1);
        // X- Left
        quad(m, vc, -s, -s,  s, -s, -s, -s, -s,  s, -s, -s,  s,  s, 0.25f, 0.125f, 0.375f, 0.25f, light, -1, 0, 0);
        // X+ Right
        quad(m, vc, s, -s, -s, s, -s, s, s, s, s, s, s, -s, 0.0f, 0.125f, 0.125f, 0.25f, light, 1, 0, 0);
        // Y+ Top
        quad(m, vc, -s,  s, -s, -s,  s,  s,  s,  s,  s,  s,  s, -s, 0.125f, 0.0f, 0.25f, 0.125f, light, 0, 1, 0);
        // Y- Bottom
        quad(m, vc, -s, -s,  s, -s, -s, -s,  s, -s, -s,  s, -s,  s, 0.25f, 0.0f, 0.375f, 0.125f, light, 0, -1, 0);
    }

    private static void quad(Matrix4f m, class_4588 vc, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float u0, float v0, float u1, float v1, int light, float nx, float ny, float nz) {
        int overlay = class_4608.field_21444;
        vc.method_22918(m, x0, y0, z0).method_1336(255, 255, 255, 255).method_22913(u0, v1).method_22922(overlay).method_60803(light).method_22914(nx, ny, nz);
        vc.method_22918(m, x1, y1, z1).method_1336(255, 255, 255, 255).method_22913(u1, v1).method_22922(overlay).method_60803(light).method_22914(nx, ny, nz);
        vc.method_22918(m, x2, y2, z2).method_1336(255, 255, 255, 255).method_22913(u1, v0).method_22922(overlay).method_60803(light).method_22914(nx, ny, nz);
        vc.method_22918(m, x3, y3, z3).method_1336(255, 255, 255, 255).method_22913(u0, v0).method_22922(overlay).method_60803(light).method_22914(nx, ny, nz);
    }

    private static void drawColoredCube(class_4587 matrices, class_4597 consumers, float s, int r, int g, int b) {
        class_4588 vc = consumers.getBuffer(class_1921.method_23578(PC_TEX));
        Matrix4f m = matrices.method_23760().method_23761();
        int light = 15728880;

        quadColor(m, vc, -s, -s, -s,  s, -s, -s,  s,  s, -s, -s,  s, -s, r, g, b, light);
        quadColor(m, vc, -s, -s,  s,  s, -s,  s,  s,  s,  s, -s,  s,  s, r, g, b, light);
        quadColor(m, vc, -s, -s,  s, -s, -s, -s, -s,  s, -s, -s,  s,  s, r, g, b, light);
        quadColor(m, vc, s, -s, -s, s, -s, s, s, s, s, s, s, -s, r, g, b, light);
        quadColor(m, vc, -s,  s, -s, -s,  s,  s,  s,  s,  s,  s,  s, -s, r, g, b, light);
        quadColor(m, vc, -s, -s,  s, -s, -s, -s,  s, -s, -s,  s, -s,  s, r, g, b, light);
    }

    private static void quadColor(Matrix4f m, class_4588 vc, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, int r, int g, int b, int light) {
        int overlay = class_4608.field_21444;
        vc.method_22918(m, x0, y0, z0).method_1336(r, g, b, 255).method_22913(0, 0).method_22922(overlay).method_60803(light).method_22914(0, 1, 0);
        vc.method_22918(m, x1, y1, z1).method_1336(r, g, b, 255).method_22913(1, 0).method_22922(overlay).method_60803(light).method_22914(0, 1, 0);
        vc.method_22918(m, x2, y2, z2).method_1336(r, g, b, 255).method_22913(1, 1).method_22922(overlay).method_60803(light).method_22914(0, 1, 0);
        vc.method_22918(m, x3, y3, z3).method_1336(r, g, b, 255).method_22913(0, 1).method_22922(overlay).method_60803(light).method_22914(0, 1, 0);
    }

    /**
     * Records lastChestHarvestTime, then sends a signed harvest request. The signed payload is
     * uuid and chestId, and the packet carries the chest id and signature.
     */
    private static void acceptHarvest(PokeventState.ChestData chest) {
        if (harvestInFlight) return;
        harvestInFlight = true;
        PokeventState.lastChestHarvestTime = System.currentTimeMillis();

        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            harvestInFlight = false;
            return;
        }

        String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid);
        payload.addProperty("chestId", chest.id);

        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "POKEVENT_HMAC_SECRET_PLACEHOLDER";
        }
        String signature = PokeventCrypto.calculateHMAC(payload, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_HARVEST_CHEST");
        packet.addProperty("chestId", chest.id);
        packet.addProperty("signature", signature);

        PokeventWebSocketClient.sendText(new Gson().toJson(packet));

        // The guard clears after 1000 ms, the same window as the card and reader requests.
        HttpExecutor.runDelayed(1000L, () -> harvestInFlight = false);
    }


    /**
     * Search order is main hand, off hand, then inventory slots in order, returning the first
     * summoning card found. When none is found it returns class_1799.field_8037, which tryUseHotel
     * detects with method_7960.
     */
    private static class_1799 findSummoningCard(class_1657 player) {
        if (player == null) return class_1799.field_8037;

        class_1799 mainHand = player.method_6047();
        if (isSummoningCard(mainHand)) return mainHand;

        class_1799 offHand = player.method_6079();
        if (isSummoningCard(offHand)) return offHand;

        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (isSummoningCard(stack)) return stack;
        }
        return class_1799.field_8037;
    }

    /**
     * A paper stack qualifies if its normalised name contains either summoning phrase, or if its
     * custom data holds summon_rarity or summon_species. Normalising lower-cases, folds é and è to
     * e, and drops apostrophes and spaces, so "Carte d'Invocation Rare" becomes
     * "cartedinvocationrare".
     */
    private static boolean isSummoningCard(class_1799 stack) {
        if (stack.method_7960()) return false;
        if (stack.method_7909() != class_1802.field_8407) return false;

        String name = stack.method_7964().getString();
        String normalized = name.toLowerCase()
                .replace("é", "e")
                .replace("è", "e")
                .replace("’", "")
                .replace("'", "")
                .replace(" ", "");

        if (normalized.contains("cartedinvocation") || normalized.contains("artefactdinvocation")) {
            return true;
        }

        try {
            class_9279 customData = stack.method_57824(class_9334.field_49628);
            if (customData == null) return false;
            class_2487 nbt = customData.method_57461();
            if (nbt.method_10545("summon_rarity") || nbt.method_10545("summon_species")) {
                return true;
            }
        } catch (Throwable ignored) {}

        return false;
    }

    /**
     * Reads rarity, species, stats and id from the card, then sends a summon request. Sources are
     * tried in order: custom data, then lore lines, then the display name. A missing card gives a
     * denial sound and message and sends nothing.
     */
    private static void tryUseHotel(PokeventState.HotelData hotel) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;

        // 1. Find Summoning Card
        class_1799 cardStack = findSummoningCard(client.field_1724);
        if (cardStack.method_7960()) {
            client.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
            boolean isEn = PokeventTranslation.isEnglish();
            client.field_1724.method_7353(class_2561.method_43470(isEn
                ? "§c⚠ [Summon Denied] You do not have a Summoning Card with you!"
                : "§c⚠ [Invocation Refusée] Vous n'avez pas de Carte d'Invocation sur vous !"), false);
            return;
        }

        String cardName = cardStack.method_7964().getString();
        String cardRarity = null;
        String cardSpecies = null;
        String summonId = null;
        // Defaults are used when species data lacks a stat: 31 for each IV and level 50.
        int hpIv = 31;
        int attackIv = 31;
        int defenseIv = 31;
        int spAttackIv = 31;
        int spDefenseIv = 31;
        int speedIv = 31;
        int level = 50;
        boolean hasNbt = false;

        // Try to read summon_rarity, summon_species, and summon_id directly from CUSTOM_DATA NBT
        try {
            class_9279 customData = cardStack.method_57824(class_9334.field_49628);
            if (customData != null) {
                class_2487 nbt = customData.method_57461();
                // Species data takes precedence: if summon_species exists, summon_rarity is not
                // read. Either branch marks hasNbt.
                if (nbt.method_10545("summon_species")) {
                    cardSpecies = nbt.method_10558("summon_species");
                    hpIv = nbt.method_10545("summon_hp") ? nbt.method_10550("summon_hp") : 31;
                    attackIv = nbt.method_10545("summon_atk") ? nbt.method_10550("summon_atk") : 31;
                    defenseIv = nbt.method_10545("summon_def") ? nbt.method_10550("summon_def") : 31;
                    spAttackIv = nbt.method_10545("summon_spa") ? nbt.method_10550("summon_spa") : 31;
                    spDefenseIv = nbt.method_10545("summon_spd") ? nbt.method_10550("summon_spd") : 31;
                    speedIv = nbt.method_10545("summon_spe") ? nbt.method_10550("summon_spe") : 31;
                    level = nbt.method_10545("summon_level") ? nbt.method_10550("summon_level") : 50;
                    hasNbt = true;
                } else if (nbt.method_10545("summon_rarity")) {
                    cardRarity = nbt.method_10558("summon_rarity");
                    hasNbt = true;
                }

                // summon_id is read independently of the species or rarity branch.
                if (nbt.method_10545("summon_id")) {
                    summonId = nbt.method_10558("summon_id");
                }
            }
        } catch (Throwable ignored) {}

        // Lore is scanned only when the custom data gave neither species nor rarity. Lines
        // starting "id:" or "rarity:" (any case) give the value after the prefix, trimmed; later
        // lines overwrite earlier ones.
        if (!hasNbt) {
            // Fallback 1: read from lore tooltips
            try {
                class_9290 lore = cardStack.method_57824(class_9334.field_49632);
                if (lore != null) {
                    for (class_2561 lineText : lore.comp_2400()) {
                        String line = lineText.getString().trim();
                        if (line.toLowerCase().startsWith("id:")) {
                            summonId = line.substring(3).trim();
                        } else if (line.toLowerCase().startsWith("rarity:")) {
                            cardRarity = line.substring(7).trim();
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // Fallback 2: If still no rarity, parse based on display name
        if (cardRarity == null && cardSpecies == null) {
            String lowerName = cardName.toLowerCase();
            if (lowerName.contains("rare")) {
                cardRarity = "Rare";
            } else if (lowerName.contains("épique") || lowerName.contains("epique") || lowerName.contains("epic")) {
                cardRarity = "Epic";
            } else if (lowerName.contains("légendaire") || lowerName.contains("legendaire")) {
                cardRarity = "Legendaire";
            } else if (lowerName.contains("-")) {
                int dashIdx = cardName.indexOf("-");
                if (dashIdx != -1 && dashIdx < cardName.length() - 1) {
                    cardSpecies = cardName.substring(dashIdx + 1).trim();
                }
            }
        }

        // Rarity text is mapped to canonical values, with epic checked before legendary, then
        // rare, then unique. Any other text is sent unchanged.
        if (cardRarity != null) {
            String lowerRarity = cardRarity.toLowerCase().trim();
            if (lowerRarity.contains("epic") || lowerRarity.contains("epique") || lowerRarity.contains("épique")) {
                cardRarity = "Epic";
            } else if (lowerRarity.contains("legendary") || lowerRarity.contains("legendaire") || lowerRarity.contains("légendaire")) {
                cardRarity = "Legendaire";
            } else if (lowerRarity.contains("rare")) {
                cardRarity = "Rare";
            } else if (lowerRarity.contains("unique")) {
                cardRarity = "Unique";
            }
        }

        // 2. Send summon request via WebSocket
        if (harvestInFlight) return;
        harvestInFlight = true;

        String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid);
        payload.addProperty("hotelId", hotel.id);
        payload.addProperty("cardName", cardName);
        if (summonId != null) {
            payload.addProperty("summonId", summonId);
        }
        if (cardRarity != null) {
            payload.addProperty("cardRarity", cardRarity);
        }
        // Species cards send the IVs and level; rarity-only cards send none of them.
        if (cardSpecies != null) {
            payload.addProperty("cardSpecies", cardSpecies);
            payload.addProperty("hp_iv", hpIv);
            payload.addProperty("attack_iv", attackIv);
            payload.addProperty("defense_iv", defenseIv);
            payload.addProperty("sp_attack_iv", spAttackIv);
            payload.addProperty("sp_defense_iv", spDefenseIv);
            payload.addProperty("speed_iv", speedIv);
            payload.addProperty("level", level);
        }

        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "POKEVENT_HMAC_SECRET_PLACEHOLDER";
        }
        String signature = PokeventCrypto.calculateHMAC(payload, secret);

        JsonObject packet = new JsonObject();
        packet.addProperty("type", "POKEVENT_START_SUMMON");
        packet.addProperty("hotelId", hotel.id);
        packet.addProperty("cardName", cardName);
        if (summonId != null) {
            packet.addProperty("summonId", summonId);
        }
        if (cardRarity != null) {
            packet.addProperty("cardRarity", cardRarity);
        }
        if (cardSpecies != null) {
            packet.addProperty("cardSpecies", cardSpecies);
            packet.addProperty("hp_iv", hpIv);
            packet.addProperty("attack_iv", attackIv);
            packet.addProperty("defense_iv", defenseIv);
            packet.addProperty("sp_attack_iv", spAttackIv);
            packet.addProperty("sp_defense_iv", spDefenseIv);
            packet.addProperty("speed_iv", speedIv);
            packet.addProperty("level", level);
        }
        // hasNbt tells the receiver whether the values came from custom data or from the lore or
        // name fallbacks.
        packet.addProperty("hasNbt", hasNbt);
        packet.addProperty("signature", signature);

        PokeventWebSocketClient.sendText(new Gson().toJson(packet));

        // The summon guard lasts 2000 ms, twice the other requests' window.
        HttpExecutor.runDelayed(2000L, () -> harvestInFlight = false);
    }


    /**
     * The stack must be the registry's "cobblemon:pokedex_red" item; a lookup result equal to
     * class_1802.field_8162 returns false before comparing. It then needs a pokevent_pokedex
     * custom-data key or a name containing "pokédex pokévent" or "pokedex pokevent".
     */
    public static boolean isPokeventPokedex(class_1799 stack) {
        if (stack.method_7960()) return false;
        class_1792 pokedexItem = class_7923.field_41178.method_10223(class_2960.method_60655("cobblemon", "pokedex_red"));
        if (pokedexItem == class_1802.field_8162) return false;
        if (stack.method_7909() != pokedexItem) return false;

        try {
            class_9279 customData = stack.method_57824(class_9334.field_49628);
            if (customData != null) {
                class_2487 nbt = customData.method_57461();
                if (nbt.method_10545("pokevent_pokedex")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}

        String name = stack.method_7964().getString();
        return name.toLowerCase().contains("pokédex pokévent") || name.toLowerCase().contains("pokedex pokevent");
    }

    /**
     * Each tick the Pokédex is held in the main hand with the use key down, this finds the player
     * most centred in view and fills progress toward a duel request. Any failed condition clears
     * the target and progress.
     */
    public static void tickPokedexTargeting(class_310 client) {
        if (PokeventState.isPokeventDisabled) {
            pokedexProgress = 0.0f;
            pokedexTargetName = null;
            pokedexTargetUuid = null;
            return;
        }
        if (client.field_1724 == null || client.field_1687 == null) {
            pokedexProgress = 0.0f;
            pokedexTargetName = null;
            pokedexTargetUuid = null;
            return;
        }

        class_1799 held = client.field_1724.method_6047();
        boolean isHoldingPokedex = isPokeventPokedex(held);
        boolean isRightClick = client.field_1690.field_1904.method_1434();
        // Scanning is allowed in the INGAME, RUNNING and SUDDEN_DEATH states.
        boolean isGameActive = "INGAME".equalsIgnoreCase(PokeventState.gameState) || "RUNNING".equalsIgnoreCase(PokeventState.gameState) || "SUDDEN_DEATH".equalsIgnoreCase(PokeventState.gameState);

        if (!isHoldingPokedex || !isRightClick || client.field_1755 != null || !isGameActive || !PokeventState.hasJoined) {
            pokedexProgress = 0.0f;
            pokedexTargetName = null;
            pokedexTargetUuid = null;
            return;
        }

        // During a battle, scanning is blocked and the warning shows when field_6012 is a multiple
        // of 20, not on every tick.
        if (PokeventCobblemonBridge.isParticipantInActiveBattle(client.field_1724.method_5477().getString())) {
            pokedexProgress = 0.0f;
            pokedexTargetName = null;
            pokedexTargetUuid = null;

            if (client.field_1724.field_6012 % 20 == 0) {
                boolean isEn = PokeventTranslation.isEnglish();
                client.field_1724.method_7353(class_2561.method_43470(isEn
                    ? "§c⚠ You are in battle! Cannot scan another player."
                    : "§c⚠ Vous êtes en combat ! Impossible de scanner un joueur."), true);
            }
            return;
        }

        // gameStartTime is compared in seconds. A value of 0 or less skips the grace check, so
        // scanning is allowed before a start time is known.
        long elapsedSeconds = (System.currentTimeMillis() / 1000) - PokeventState.gameStartTime;
        if (PokeventState.gameStartTime > 0 && elapsedSeconds < PokeventState.pvpStartDelay) {
            pokedexProgress = 0.0f;
            pokedexTargetName = null;
            pokedexTargetUuid = null;

            if (client.field_1724 != null && client.field_1724.field_6012 % 20 == 0) {
                boolean isEn = PokeventTranslation.isEnglish();
                client.field_1724.method_7353(class_2561.method_43470(isEn
                    ? "§c⚠ Pokédex duels are disabled during the PvP grace period!"
                    : "§c⚠ Les combats au Pokédex sont désactivés pendant la période de grâce PvP !"), true);
            }
            return;
        }

        class_243 playerPos = client.field_1724.method_19538();
        class_243 playerLook = client.field_1724.method_5828(1.0f);

        class_1657 targetPlayer = null;
        double maxDot = -1.0;

        // Candidates are other players within 7 blocks who are not in deadPlayers, compared by
        // lower-cased name. A dot product above 0.866 (cos 30°) between the look vector and the
        // normalised direction means the player lies within 30° of the crosshair. The highest dot
        // wins.
        for (class_1657 p : client.field_1687.method_18456()) {
            if (p == client.field_1724) continue;
            double dist = playerPos.method_1022(p.method_19538());
            if (dist > 7.0) continue;

            String nameLower = p.method_5477().getString().toLowerCase();
            if (PokeventState.deadPlayers.contains(nameLower)) continue;

            class_243 offset = p.method_19538().method_1020(playerPos).method_1029();
            double dot = playerLook.method_1026(offset);

            if (dot > 0.866 && dot > maxDot) {
                maxDot = dot;
                targetPlayer = p;
            }
        }

        if (targetPlayer != null) {
            String targetName = targetPlayer.method_5477().getString();
            String targetUuid = targetPlayer.method_5845().replace("-", "").toLowerCase();

            // Progress grows only while the same name stays targeted. The ticking sound plays
            // every 4th tick, with pitch rising from 0.5 to 1.5 as progress fills.
            if (targetName.equals(pokedexTargetName)) {
                pokedexProgress += 0.033333335f; // full after 30 ticks

                // Play simulated sound ticking
                soundDelay++;
                if (soundDelay % 4 == 0) {
                    float pitch = 0.5f + (pokedexProgress * 1.0f);
                    client.field_1724.method_5783(class_3417.field_14622.comp_349(), 0.7f, pitch);
                }

                // On completion the duel request is sent, the use key is reset, method_6075 is
                // called on the player, and the scan starts over.
                if (pokedexProgress >= 1.0f) {
                    client.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.5f);
                    sendPokedexDuelWS(targetUuid);

                    client.field_1690.field_1904.method_23481(false);
                    client.field_1724.method_6075();
                    pokedexProgress = 0.0f;
                    pokedexTargetName = null;
                    pokedexTargetUuid = null;
                }
            } else {
                // A new target restarts progress and the sound counter and plays a low start
                // sound.
                pokedexTargetName = targetName;
                pokedexTargetUuid = targetUuid;
                pokedexProgress = 0.0f;
                soundDelay = 0;
                client.field_1724.method_5783(class_3417.field_14622.comp_349(), 0.5f, 0.5f);
            }
        } else {
            pokedexProgress = 0.0f;
            pokedexTargetName = null;
            pokedexTargetUuid = null;
        }
    }

    /**
     * The signature covers only the target UUID. Any exception is logged, not rethrown, so a
     * failed send doesn't break the tick.
     */
    private static void sendPokedexDuelWS(String targetUuid) {
        try {
            String secret = PhoneDataManager.getState().securitySecret;
            if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
                secret = "POKEVENT_HMAC_SECRET_PLACEHOLDER";
            }
            JsonObject checkData = new JsonObject();
            checkData.addProperty("targetUuid", targetUuid);
            String signature = PokeventCrypto.calculateHMAC(checkData, secret);

            JsonObject packet = new JsonObject();
            packet.addProperty("type", "POKEVENT_POKEDEX_DUEL");
            packet.addProperty("targetUuid", targetUuid);
            packet.addProperty("signature", signature);

            PokeventWebSocketClient.sendText(new Gson().toJson(packet));
        } catch (Exception e) {
            VelneZaDiagnostics.error("[Pokedex-WS] Send duel error: " + e.getMessage());
        }
    }


    /**
     * The stack must be the compass item. It qualifies with a pokevent_compass custom-data key, or
     * with a name containing a compass word plus "pokevent", "pokévent" or "trial".
     */
    public static boolean isPokeventCompass(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (stack.method_7909() != class_1802.field_8251) return false;
        try {
            class_9279 customData = stack.method_57824(class_9334.field_49628);
            if (customData != null) {
                class_2487 nbt = customData.method_57461();
                if (nbt.method_10545("pokevent_compass")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}

        try {
            if (stack.method_7964() == null || stack.method_7964().getString() == null) return false;
            String name = stack.method_7964().getString().toLowerCase(Locale.ROOT);
            return (name.contains("boussole") || name.contains("compass")) && (name.contains("pokevent") || name.contains("pokévent") || name.contains("trial"));
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Strips any namespace and lower-cases, so "minecraft:the_nether" and "the_nether" compare
     * equal; null maps to "overworld".
     */
    private static String normalizeDimension(String dim) {
        if (dim == null) return "overworld";
        int colon = dim.indexOf(':');
        if (colon != -1) {
            dim = dim.substring(colon + 1);
        }
        return dim.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the block position of the nearest trial in the player's dimension whose horizontal
     * distance from the safezone centre is within safezoneRadius. Trials without a dimension count
     * as overworld. If none qualifies, it returns the safezone centre, using the player's y when
     * safezoneCenterY is 0 or below.
     */
    public static class_2338 getNearestTrial(class_2338 playerPos, class_638 world) {
        if (playerPos == null || world == null) return null;

        String currentDimension = world.method_27983().method_29177().toString();
        String normCurrent = normalizeDimension(currentDimension);

        double nearestDistSq = Double.MAX_VALUE;
        class_2338 nearestPos = null;

        for (PokeventState.TrialData trial : PokeventState.trials) {
            String trialDim = trial.dimension != null ? trial.dimension : "minecraft:overworld";
            String normTrial = normalizeDimension(trialDim);

            if (normTrial.equals(normCurrent)) {
                // Must be inside the safezone
                double dxCenter = trial.x - PokeventState.safezoneCenterX;
                double dzCenter = trial.z - PokeventState.safezoneCenterZ;
                double distFromCenter = Math.sqrt(dxCenter * dxCenter + dzCenter * dzCenter);
                if (distFromCenter <= PokeventState.safezoneRadius) {
                    double dx = trial.x - playerPos.method_10263();
                    double dy = trial.y - playerPos.method_10264();
                    double dz = trial.z - playerPos.method_10260();
                    double distSq = dx * dx + dy * dy + dz * dz;
                    if (distSq < nearestDistSq) {
                        nearestDistSq = distSq;
                        // Trial coordinates are rounded to the nearest block, so 10.5 becomes 11.
                        nearestPos = new class_2338((int) Math.round(trial.x), (int) Math.round(trial.y), (int) Math.round(trial.z));
                    }
                }
            }
        }

        if (nearestPos == null) {
            nearestPos = new class_2338(
                    (int) Math.round(PokeventState.safezoneCenterX),
                    (int) Math.round(PokeventState.safezoneCenterY > 0 ? PokeventState.safezoneCenterY : playerPos.method_10264()),
                    (int) Math.round(PokeventState.safezoneCenterZ));
        }
        return nearestPos;
    }

    /**
     * The item must be class_1802.field_8335. It then needs a chest_tool custom-data key or a
     * case-sensitive name containing both "Chest" and "Tool".
     */
    private static boolean isChestPokeventTool(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (!(stack.method_7909() instanceof class_1810)) return false;

        if (stack.method_7909() != class_1802.field_8335) return false;

        try {
            class_9279 customData = stack.method_57824(class_9334.field_49628);
            if (customData != null) {
                class_2487 nbt = customData.method_57461();
                if (nbt.method_10545("chest_tool")) {
                    return true;
                }
            }
        } catch (Throwable ignored) {}

        try {
            String name = stack.method_7964().getString();
            if (name.contains("Chest") && name.contains("Tool")) {
                return true;
            }
        } catch (Throwable ignored) {}

        return false;
    }

    private static void renderFloatingText(class_4587 matrices, WorldRenderContext context, class_310 client, String text, double worldX, double worldY, double worldZ, double camX, double camY, double camZ) {
        if (client.field_1772 == null) return;
        try {
            class_2561 label = class_2561.method_43470(text);

            matrices.method_22903();
            matrices.method_22904(worldX - camX, worldY - camY, worldZ - camZ);

            float yaw = client.field_1773.method_19418().method_19330();

            matrices.method_22907(class_7833.field_40716.rotationDegrees(-yaw + 180.0f));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(client.field_1773.method_19418().method_19329()));

            float scale = 0.025f;
            matrices.method_22905(-scale, -scale, scale);

            class_4597.class_4598 immediate = client.method_22940().method_23000();
            int textWidth = client.field_1772.method_27525(label);

            client.field_1772.method_30882(
                    label,
                    -textWidth / 2f,
                    0.0f,
                    0xFFFFFF,
                    false,
                    matrices.method_23760().method_23761(),
                    immediate,
                    class_327.class_6415.field_33994,
                    0x44000000,
                    15728880
            );

            immediate.method_22993();
            matrices.method_22909();
        } catch (Throwable ignored) {}
    }

    /**
     * Fetches admin item spawn points in the background on HttpExecutor, authenticated with the
     * admin token header. The configured backend URL is used with any trailing slash removed, and
     * a default is used when it is unset. Non-200 responses are ignored, and exceptions are
     * logged.
     */
    private static void triggerSilentSpawnsFetch() {
        String baseUrl = VelneZaConfig.get().backendUrl;
        if (baseUrl == null || baseUrl.isEmpty()) baseUrl = "https://api.backend.example";
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        final String finalUrl = baseUrl + "/api/pokevent/admin/poi/item-spawns";

        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(finalUrl))
                        .header("x-lw-admin-secret", VelneZaConfig.getPokeventAdminToken())
                        .GET()
                        .build();
                HttpResponse<String> response = SHARED_HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

                if (response.statusCode() == 200) {
                    JsonArray arr = JsonParser.parseString(response.body()).getAsJsonArray();
                    List<PokeventState.ItemSpawnData> stateList = new ArrayList<>();
                    for (int i = 0; i < arr.size(); i++) {
                        JsonObject obj = arr.get(i).getAsJsonObject();
                        String id = obj.get("id").getAsString();
                        // A missing or null poi_name becomes "", which the label code shows as
                        // "[Spawn]".
                        String poiName = obj.has("poi_name") && !obj.get("poi_name").isJsonNull() ? obj.get("poi_name").getAsString() : "";
                        double x = obj.get("x").getAsDouble();
                        double y = obj.get("y").getAsDouble();
                        double z = obj.get("z").getAsDouble();
                        stateList.add(new PokeventState.ItemSpawnData(id, poiName, x, y, z));
                    }
                    // The list is replaced through client.execute, so the clear and addAll run on
                    // the client thread rather than the fetch thread. Any malformed element throws
                    // before this point, so the old list is kept whole.
                    class_310 client = class_310.method_1551();
                    if (client != null) {
                        client.execute(() -> {
                            PokeventState.itemSpawnPoints.clear();
                            PokeventState.itemSpawnPoints.addAll(stateList);
                        });
                    }
                }
            } catch (Exception e) {
                VelneZaDiagnostics.error("[ChestTool-Silent] Failed to fetch spawns: " + e.getMessage());
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Draws the 12 edges of a cube with a half-size of 0.55 around the given camera-relative
     * point, in a line buffer with a fixed cyan-blue colour at alpha 200. Null consumers draw
     * nothing, and errors are swallowed.
     */
    private static void renderXrayBox(class_4587 matrices, class_4597 consumers, double relX, double relY, double relZ) {
        if (consumers == null) return;
        try {
            matrices.method_22903();
            matrices.method_22904(relX, relY, relZ);

            class_4587.class_4665 entry = matrices.method_23760();
            class_4588 vc = consumers.getBuffer(class_1921.method_23594());

            float s = 0.55f;
            int r = 0;
            int g = 210;
            int b = 255;
            int a = 200;
            float nx = 0.0f;
            float ny = 1.0f;
            float nz = 0.0f;

            // Bottom face (Y = -s)
            drawLine(entry, vc, r, g, b, a, -s, -s, -s,  s, -s, -s, nx, ny, nz);
            drawLine(entry, vc, r, g, b, a,  s, -s, -s,  s, -s,  s, nx, ny, nz);
            drawLine(entry, vc, r, g, b, a,  s, -s,  s, -s, -s,  s, nx, ny, nz);
            drawLine(entry, vc, r, g, b, a, -s, -s,  s, -s, -s, -s, nx, ny, nz);

            // Top face (Y = s)
            drawLine(entry, vc, r, g, b, a, -s, s, -s,  s, s, -s, nx, ny, nz);
            drawLine(entry, vc, r, g, b, a,  s, s, -s,  s, s,  s, nx, ny, nz);
            drawLine(entry, vc, r, g, b, a,  s, s,  s, -s, s,  s, nx, ny, nz);
            drawLine(entry, vc, r, g, b, a, -s, s,  s, -s, s, -s, nx, ny, nz);

            // Vertical connecting lines
            drawLine(entry, vc, r, g, b, a, -s, -s, -s, -s, s, -s, nx, ny, nz);
            drawLine(entry, vc, r, g, b, a,  s, -s, -s,  s, s, -s, nx, ny, nz);
            drawLine(entry, vc, r, g, b, a,  s, -s,  s,  s, s,  s, nx, ny, nz);
            drawLine(entry, vc, r, g, b, a, -s, -s,  s, -s, s,  s, nx, ny, nz);

            matrices.method_22909();
        } catch (Throwable ignored) {}
    }

    /**
     * Each edge is two vertices with the same colour and a placeholder up normal.
     */
    private static void drawLine(class_4587.class_4665 entry, class_4588 vc, int r, int g, int b, int a, float x1, float y1, float z1, float x2, float y2, float z2, float nx, float ny, float nz) {
        vc.method_56824(entry, x1, y1, z1).method_1336(r, g, b, a).method_60831(entry, nx, ny, nz);
        vc.method_56824(entry, x2, y2, z2).method_1336(r, g, b, a).method_60831(entry, nx, ny, nz);
    }
}
