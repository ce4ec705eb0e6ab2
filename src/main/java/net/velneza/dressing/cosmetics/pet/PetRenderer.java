/*
 * Draws the cosmetic pets of the local player and of nearby players each frame, after world
 * entities are drawn, and also offers a spinning preview of model-based pets for GUI screens.
 * renderAllPets gathers the equipped pet items per player and slot. renderPetForPlayer then moves
 * each pet toward a target point beside its owner with a damped spring and dispatches on the item
 * id to the dolphin, cubee or geo drawing path. Per-pet position and velocity live in static maps
 * keyed by player and slot, and entries for pets not drawn in a frame are pruned at that frame's
 * end. Static caches hold model renderers, resource existence checks and render layers until
 * clear() empties them.
 */
package net.velneza.dressing.cosmetics.pet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.velneza.adminmagic.AdminMagicState;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.dressing.cosmetics.hat.Mimodel;
import net.velneza.dressing.cosmetics.hat.MimodelRegistry;
import net.velneza.dressing.cosmetics.hat.MimodelRenderer;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.dressing.manager.DressingManager;
import net.velneza.util.ClientPerfTelemetry;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1433;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_742;
import net.minecraft.class_761;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_889;
import net.minecraft.class_9280;
import net.minecraft.class_9334;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rend les pets des joueurs (mini dauphin, cubées, modèles Geo).
 * Les ailes des cubées (left_wing_y / right_wing_y) battent en synchronisé.
 */
public class PetRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("PetRenderer");

    /**
     * Keyed by the full pet id, "_shiny" included, so each variant gets its own renderer and
     * animatable, created on first draw and shared by world and GUI drawing.
     */
    private static final Map<String, GeoPetRenderer> geoPetRenderers = new ConcurrentHashMap<>();
    private static final Map<String, GeoPetAnimatable> geoPetAnimatables = new ConcurrentHashMap<>();
    /**
     * Remembers whether a geo model resource exists, negative results included, so a missing model
     * is looked up once and then skipped until clear().
     */
    private static final Map<class_2960, Boolean> resourceCache = new ConcurrentHashMap<>();
    
    // Optimization: Cache RenderLayers to avoid re-creation every frame
    private static final Map<class_2960, class_1921> TRANSLUCENT_LAYERS = new ConcurrentHashMap<>();
    private static final Map<class_2960, class_1921> CUTOUT_LAYERS = new ConcurrentHashMap<>();
    private static final Map<class_2960, class_1921> EYES_LAYERS = new ConcurrentHashMap<>();

    public static final class_2960 DOLPHIN_TEXTURE =
            class_2960.method_60656("textures/entity/dolphin.png");
    /**
     * Null until the START callback in register() can build it; renderMiniDolphin draws nothing
     * while it is null.
     */
    public static class_889<class_1433> dolphinModel;

    /**
     * Identifies one pet by owner and slot, so a player with several pet slots gets independent
     * motion state per slot.
     */
    private record PetKey(UUID playerUuid, int slot) {}

    /**
     * Each value is a three-element x, y, z array that renderPetForPlayer updates in place, so
     * fetching it with computeIfAbsent is enough to mutate the stored state.
     */
    private static final Map<PetKey, double[]> petPositions = new ConcurrentHashMap<>();
    private static final Map<PetKey, double[]> petVelocities = new ConcurrentHashMap<>();
    /**
     * Rebuilt every frame: cleared at the start of renderAllPetsInternal, filled by
     * renderPetForPlayer, then used to prune the position and velocity maps.
     */
    private static final Set<PetKey> ACTIVE_PETS = new HashSet<>();

    // Optimization: Cache predicate and rotation map
    private static final Predicate<String> WING_FILTER = name ->
            name.toLowerCase().contains("wing") || name.toLowerCase().contains("aile");

    /**
     * One map reused by every cubee draw; renderCubee clears and refills it before each use, so
     * its contents only hold for the draw in progress.
     */
    private static final Map<String, Float> ROTATIONS_MAP = new HashMap<>();

    /**
     * Spring constants in blocks per step: stiffness pulls velocity toward the target, damping
     * scales velocity each step, and MAX_SPEED is the base speed cap before the far-distance
     * boost.
     */
    private static final double SPRING_STIFFNESS = 0.18;
    private static final double DAMPING = 0.80;
    private static final double MAX_SPEED = 1.2;

    /**
     * Beyond HARD_TP_DISTANCE blocks the pet snaps to its target; between SOFT_TP_DISTANCE and
     * that, the spring stiffens and the speed cap rises so it catches up faster.
     */
    private static final double HARD_TP_DISTANCE = 24.0;
    private static final double SOFT_TP_DISTANCE = 8.0;

    private static final double HOVER_SPEED = 0.025;
    /**
     * Hover phase shared by all pets and read through hoverPhase(); each frame it grows by
     * HOVER_SPEED times that frame's tick delta.
     */
    private static double hoverTime = 0;

    public static void register() {
        // Runs every frame until the dolphin model can be built, since its model source can be
        // null early on; once dolphinModel is set, the check short-circuits.
        WorldRenderEvents.START.register(context -> {
            if (dolphinModel == null && class_310.method_1551().method_31974() != null) {
                dolphinModel = new class_889<>(class_310.method_1551().method_31974().method_32072(class_5602.field_27549));
            }
        });
        WorldRenderEvents.AFTER_ENTITIES.register(PetRenderer::renderAllPets);
    }

    /**
     * One DressingItem per remote pet id, built once from the bare id string; drawing only reads
     * its id.
     */
    private static final Map<String, DressingItem> REMOTE_PET_CACHE = new ConcurrentHashMap<>();

    private static void renderAllPets(WorldRenderContext context) {
        // The finally block reports timing even if drawing throws, along with the number of pets
        // registered as active this frame.
        long measured = ClientPerfTelemetry.begin();
        try {
            renderAllPetsInternal(context);
        } finally {
            ClientPerfTelemetry.end("render.pets", measured, ACTIVE_PETS.size());
        }
    }

    private static void renderAllPetsInternal(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        if (client.field_1687 == null || client.field_1724 == null) return;

        float tickDelta = context.tickCounter().method_60637(true);
        hoverTime += HOVER_SPEED * tickDelta;
        // Once the phase passes 2000π it is reduced modulo 2π, which keeps it small; any
        // 2π-periodic use of it sees the same angle after the reduction.
        if (hoverTime > Math.PI * 2000.0) {
            hoverTime %= (Math.PI * 2.0);
        }
        ACTIVE_PETS.clear();

        // 1. Pets du joueur local (Synchronisation directe)
        class_742 player = client.field_1724;
        // An invisible local player gets no pets drawn, and since their keys are not marked
        // active, their motion state is pruned at the end of the frame.
        if (!AdminMagicState.isInvisible(player.method_5667())) {
        for (int slot = 0; slot < DressingCategory.PET.getSlotCount(); slot++) {
            DressingItem petItem = DressingManager.getInstance().getEquippedItem(DressingCategory.PET, slot);
            if (petItem != null) {
                renderPetForPlayer(context, player, petItem, slot);
            }
        }
        }

        // 2. Pets des autres joueurs (Synchronisation réseau)
        for (class_742 otherPlayer : client.field_1687.method_18456()) {
            // Skips the local player, already handled above from DressingManager, and invisible
            // players. The range test below compares against 2304, which is 48 squared.
            if (otherPlayer == client.field_1724 || AdminMagicState.isInvisible(otherPlayer.method_5667())) continue;

            // Optimisation: Skip si trop loin (Distance > 48 blocs)
            if (player.method_5858(otherPlayer) > 2304) continue;

            // Players with no synced equipment entry are skipped entirely.
            RemoteDressingCache.RemoteEquipment eq = RemoteDressingCache.get(otherPlayer.method_5667());
            if (eq == null) continue;

            for (int slot = 0; slot < DressingCategory.PET.getSlotCount(); slot++) {
                String remotePetId = eq.getItemId(DressingCategory.PET.id, slot);
                // Null and empty ids both mean an empty slot.
                if (remotePetId != null && !remotePetId.isEmpty()) {
                    // Création d'un DressingItem à la volée si pas en cache
                    DressingItem remotePet = REMOTE_PET_CACHE.computeIfAbsent(remotePetId, id -> 
                        new DressingItem(id, id, DressingCategory.PET, DressingItem.Rarity.COMMON, 
                        class_2960.method_60655("velneza", "textures/gui/dressing/" + id + ".png"), "", "remote", "pet", false, true, true, 0)
                    );
                    // Remote pets are keyed by their own owner's UUID and slot, so pets of
                    // different players never share motion state.
                    renderPetForPlayer(context, otherPlayer, remotePet, slot);
                }
            }
        }

        // Drops motion state for any pet not drawn this frame, for example after unequipping or
        // when the owner leaves range, so the pet reappears at its target rather than flying in
        // from an old spot.
        petPositions.keySet().removeIf(key -> !ACTIVE_PETS.contains(key));
        petVelocities.keySet().removeIf(key -> !ACTIVE_PETS.contains(key));
    }

    private static void renderPetForPlayer(WorldRenderContext context, class_742 player, DressingItem petItem, int slot) {
        class_4587 matrices = context.matrixStack();
        class_4597 consumers = context.consumers();
        // Returning here skips adding the key to ACTIVE_PETS, so when no consumers are available
        // all motion state is pruned at frame end.
        if (consumers == null) return;

        matrices.method_22903();
        float tickDelta = context.tickCounter().method_60637(true);

        // The owner position blends previous and current tick values by tickDelta, so the target
        // follows the owner smoothly between ticks.
        double playerX = class_3532.method_16436(tickDelta, player.field_6014, player.method_23317());
        double playerY = class_3532.method_16436(tickDelta, player.field_6036, player.method_23318());
        double playerZ = class_3532.method_16436(tickDelta, player.field_5969, player.method_23321());

        // The target is the owner position plus an offset that PetPositioning derives from the
        // owner's field_6283 angle, the slot and the shared hover phase.
        class_243 offset = PetPositioning.offset(player.field_6283, slot, hoverTime);
        double tX = playerX + offset.field_1352;
        double tY = playerY + offset.field_1351;
        double tZ = playerZ + offset.field_1350;

        PetKey key = new PetKey(player.method_5667(), slot);
        ACTIVE_PETS.add(key);

        // A new pet starts at its target with zero velocity, so it appears in place.
        double[] pos = petPositions.computeIfAbsent(key, k -> new double[]{tX, tY, tZ});
        double[] vel = petVelocities.computeIfAbsent(key, k -> new double[]{0, 0, 0});

        double dx = tX - pos[0], dy = tY - pos[1], dz = tZ - pos[2];
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Worked case: the owner moves 30 blocks at once; dist 30 > 24, so the position jumps to
        // the target and velocity is zeroed instead of springing across.
        if (dist > HARD_TP_DISTANCE) {
            pos[0] = tX; pos[1] = tY; pos[2] = tZ;
            vel[0] = 0; vel[1] = 0; vel[2] = 0;
        } else {
            // dt has a floor of 0.1 so very small tick deltas still move the pet; damping is
            // DAMPING raised to dt so its effect scales with the step size.
            double dt = Math.max(0.1, tickDelta);
            double stiffness = SPRING_STIFFNESS * dt;
            double damping = Math.pow(DAMPING, dt);

            if (dist > SOFT_TP_DISTANCE) {
                // t runs from 0 at 8 blocks to 1 at 24, multiplying stiffness by 1 up to 5; at 16
                // blocks t is 0.5 and stiffness triples.
                double t = (dist - SOFT_TP_DISTANCE) / (HARD_TP_DISTANCE - SOFT_TP_DISTANCE);
                stiffness *= (1.0 + t * 4.0);
            }

            // Example with dt 1, zero velocity and the target 2 blocks away on x: velX = (0 + 2 ×
            // 0.18) × 0.8 = 0.288, which is under the cap, so the pet moves 0.288 blocks this
            // frame.
            double velX = (vel[0] + dx * stiffness) * damping;
            double velY = (vel[1] + dy * stiffness) * damping;
            double velZ = (vel[2] + dz * stiffness) * damping;

            // The cap grows by 0.15 per block past 8; at 16 blocks and dt 1 it is 1.2 + 1.2 = 2.4.
            // Scaling keeps the direction and only shortens the vector.
            double dynamicMaxSpeed = (MAX_SPEED + Math.max(0, (dist - SOFT_TP_DISTANCE) * 0.15)) * dt;
            double speed = Math.sqrt(velX * velX + velY * velY + velZ * velZ);
            if (speed > dynamicMaxSpeed && speed > 0) {
                double scale = dynamicMaxSpeed / speed;
                velX *= scale; velY *= scale; velZ *= scale;
            }

            vel[0] = velX; vel[1] = velY; vel[2] = velZ;
            pos[0] += velX; pos[1] += velY; pos[2] += velZ;
        }

        double petX = pos[0], petY = pos[1], petZ = pos[2];
        class_243 cameraPos = context.camera().method_19326();
        // Offsets by the pet's world position minus the camera position, so everything drawn next
        // is placed relative to the camera.
        matrices.method_22904(petX - cameraPos.field_1352, petY - cameraPos.field_1351, petZ - cameraPos.field_1350);

        String id = petItem.getItemId();
        // The dolphin needs an exact id and the other families match by prefix; any other id draws
        // nothing, though its motion state is still kept.
        if (id.equals("mini_dolphin")) {
            renderMiniDolphin(matrices, consumers, player, tickDelta);
        } else if (id.startsWith("cubee_")) {
            renderCubee(matrices, consumers, player, petItem);
        } else if (id.startsWith("pokedoll_") || id.startsWith("cobblemon_")) {
            renderGeoPet(matrices, consumers, player, id, tickDelta, petX, petZ);
        }

        matrices.method_22909();
    }

    private static void renderGeoPet(class_4587 matrices, class_4597 consumers, class_742 player, String id, float tickDelta, double petX, double petZ) {
        // Example: "cobblemon_pikachu_shiny" becomes "cobblemon_pikachu" and then
        // "geo/cobblemon/pikachu.geo.json", while "pokedoll_x" maps to
        // "geo/pets/pokedoll_x.geo.json"; replace removes every "_shiny" occurrence, not only a
        // suffix.
        String modelIdRaw = id.replace("_shiny", "");
        String modelPath = modelIdRaw.startsWith("cobblemon_") ? 
            "geo/cobblemon/" + modelIdRaw.replace("cobblemon_", "") + ".geo.json" : 
            "geo/pets/" + modelIdRaw + ".geo.json";
        class_2960 modelId = class_2960.method_60655("velneza", modelPath);
        
        boolean exists = resourceCache.computeIfAbsent(modelId, mid -> class_310.method_1551().method_1478().method_14486(mid).isPresent());
        if (!exists) return;

        GeoPetRenderer renderer = geoPetRenderers.computeIfAbsent(id, GeoPetRenderer::new);
        GeoPetAnimatable animatable = geoPetAnimatables.computeIfAbsent(id, GeoPetAnimatable::new);

        matrices.method_22903();
        double lookDx = player.method_23317() - petX;
        double lookDz = player.method_23321() - petZ;
        // The angle comes from the pet to the owner's current position, not the interpolated one,
        // and is used to rotate the model.
        float petYaw = (float) Math.toDegrees(Math.atan2(-lookDx, lookDz));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(petYaw));

        float scale = 0.5f;
        String rawName = id.replace("cobblemon_", "").replace("pokedoll_", "").replace("_shiny", "");
        // Only cobblemon_ ids use the size tiers on rawName, checked tiny, small, then medium,
        // with 0.15 as the fallback; pokedoll_ ids keep 0.5.
        if (id.startsWith("cobblemon_")) {
            if (isTinyCobblemon(rawName)) scale = 0.45f;
            else if (isSmallCobblemon(rawName)) scale = 0.35f;
            else if (isMediumCobblemon(rawName)) scale = 0.22f;
            else scale = 0.15f;
        }
        matrices.method_22905(scale, scale, scale);

        // Light is sampled at the owner's block, not at the pet's.
        int light = class_761.method_23794(player.method_37908(), player.method_24515());
        renderer.render(matrices, animatable, consumers, null, null, light, tickDelta);
        matrices.method_22909();
    }

    public static void drawGeoPetInGUI(class_332 ctx, String id, int x, int y, int s) {
        String modelIdRaw = id.replace("_shiny", "");
        String modelPath = modelIdRaw.startsWith("cobblemon_") ? 
            "geo/cobblemon/" + modelIdRaw.replace("cobblemon_", "") + ".geo.json" : 
            "geo/pets/" + modelIdRaw + ".geo.json";
        class_2960 modelId = class_2960.method_60655("velneza", modelPath);
        
        boolean exists = resourceCache.computeIfAbsent(modelId, mid -> class_310.method_1551().method_1478().method_14486(mid).isPresent());
        if (!exists) return;

        GeoPetRenderer renderer = geoPetRenderers.computeIfAbsent(id, GeoPetRenderer::new);
        GeoPetAnimatable animatable = geoPetAnimatables.computeIfAbsent(id, GeoPetAnimatable::new);

        class_4587 matrices = ctx.method_51448();
        matrices.method_22903();
        // Centers the model in the s by s slot, 6 pixels lower, at depth 150.
        matrices.method_22904((double)x + s / 2.0, (double)y + s / 2.0 + 6.0, 150.0);
        // In the GUI, non-cobblemon ids use 18; cobblemon ids use their tier value and fall back
        // to 6.5.
        float scale = id.startsWith("cobblemon_") ? 6.5f : 18.0f;
        String rawName = id.replace("cobblemon_", "").replace("pokedoll_", "").replace("_shiny", "");
        
        if (id.startsWith("cobblemon_")) {
            if (isTinyCobblemon(rawName)) scale = 13.0f;
            else if (isSmallCobblemon(rawName)) scale = 10.5f;
            else if (isMediumCobblemon(rawName)) scale = 8.5f;
        }
        matrices.method_22905(scale, scale, scale);
        matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0f));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(15.0f));
        // Turns one degree per 20 ms of wall-clock time, so a full turn takes 7.2 seconds,
        // independent of tick delta, which is passed as 0.
        matrices.method_22907(class_7833.field_40716.rotationDegrees((float)(System.currentTimeMillis() / 20L % 360L)));

        renderer.render(matrices, animatable, ctx.method_51450(), null, null, 0xF000F0, 0.0f);
        matrices.method_22909();
    }

    /**
     * Matches are exact and case-sensitive against the name with prefixes and "_shiny" removed; a
     * name found in no list gets the scale for the largest models.
     */
    private static boolean isTinyCobblemon(String name) {
        return name.equals("jirachi") || name.equals("victini") || name.equals("mew") || name.equals("celebi") || name.equals("shaymin");
    }
    private static boolean isSmallCobblemon(String name) {
        return name.equals("pikachu") || name.equals("pichu") || name.equals("togepi") || name.equals("fletchling") || name.equals("eevee") || name.equals("evoli") || name.equals("ditto") || name.equals("metamorph") || name.equals("dedenne") || name.equals("mimikyu") || name.equals("mimiqui") || name.equals("morpeko") || name.equals("tinkatink") || name.equals("forgerette") || name.equals("wooloo") || name.equals("moumouton") || name.equals("teddiursa") || name.equals("zorua") || name.equals("yamper") || name.equals("voltoutou") || name.equals("shedinja") || name.equals("munja") || name.equals("psyduck") || name.equals("psykokwak") || name.equals("chikorita") || name.equals("germignon") || name.equals("cyndaquil") || name.equals("hericendre") || name.equals("totodile") || name.equals("kaiminus") || name.equals("torchic") || name.equals("poussifeu") || name.equals("mudkip") || name.equals("gobou") || name.equals("turtwig") || name.equals("tortipouss") || name.equals("chimchar") || name.equals("ouisticram") || name.equals("piplup") || name.equals("tiplouf") || name.equals("snivy") || name.equals("vipelierre") || name.equals("tepig") || name.equals("gruikui") || name.equals("oshawott") || name.equals("moustillon") || name.equals("chespin") || name.equals("marisson") || name.equals("fennekin") || name.equals("feunnec") || name.equals("froakie") || name.equals("grenousse") || name.equals("litten") || name.equals("flamiaou") || name.equals("popplio") || name.equals("otaquin") || name.equals("grookey") || name.equals("ouistempo") || name.equals("scorbunny") || name.equals("flambino") || name.equals("sobble") || name.equals("larmeleon") || name.equals("sprigatito") || name.equals("poussacha") || name.equals("fuecoco") || name.equals("chochodile") || name.equals("quaxly") || name.equals("coiffeton");
    }
    private static boolean isMediumCobblemon(String name) {
        return name.equals("vaporeon") || name.equals("aquali") || name.equals("jolteon") || name.equals("voltali") || name.equals("flareon") || name.equals("pyroli") || name.equals("espeon") || name.equals("mentali") || name.equals("umbreon") || name.equals("noctali") || name.equals("leafeon") || name.equals("phyllali") || name.equals("glaceon") || name.equals("givrali") || name.equals("sylveon") || name.equals("nymphali") || name.equals("fletchinder") || name.equals("braisillon") || name.equals("vulpix") || name.equals("goupix");
    }

    /**
     * Draws the shared dolphin model at 0.3 scale, turned from the owner's field_6283 angle,
     * tilted and flipped, with the fixed ARGB tint held in pink.
     */
    private static void renderMiniDolphin(class_4587 matrices, class_4597 consumers, class_742 player, float tickDelta) {
        if (dolphinModel == null) return;
        matrices.method_22903();
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-player.field_6283 + 180.0f));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(-10.0f));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0f));
        matrices.method_22905(0.3f, 0.3f, 0.3f);
        // The translucent layer for the dolphin texture is created once and reused.
        class_4588 vertexConsumer = consumers.getBuffer(TRANSLUCENT_LAYERS.computeIfAbsent(DOLPHIN_TEXTURE, class_1921::method_23580));
        int light = class_761.method_23794(player.method_37908(), player.method_24515());
        int pink = 0xFFFF80AB;
        dolphinModel.method_2828(matrices, vertexConsumer, light, class_4608.field_21444, pink);
        matrices.method_22909();
    }

    private static void renderCubee(class_4587 matrices, class_4597 consumers, class_742 player, DressingItem petItem) {
        String id = petItem.getItemId();
        // "cubee_fire" yields the model id "fire_cubee"; the same id names both the base and the
        // emissive texture.
        String modelId = id.replace("cubee_", "") + "_cubee";
        Mimodel model = MimodelRegistry.getModel(modelId, "pets");
        int baseCmd = getCubeeCMD(id);
        // The body keeps the last three digits of the base code on top of 7192000: cubee_fire
        // gives 7191003 and then 7192003, and an unknown id gives 0 and thus 7192000.
        int bodyCmd = 7192000 + (baseCmd % 1000);
        int light = class_761.method_23794(player.method_37908(), player.method_24515());
        
        // --- 1. CORPS DU CUBÉE (Item flottant) ---
        matrices.method_22903();
        // This rotation encloses both the body and the wings, so they turn together.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-player.field_6283 + 180.0f));
        
        matrices.method_22903();
        matrices.method_22904(0, 1.42, 0);
        matrices.method_22905(0.5f, 0.5f, 0.5f); // Taille réduite
        
        // The body is an item stack carrying bodyCmd as a component and drawn through the item
        // renderer, so which model shows depends on resources keyed by that value.
        class_1799 bodyStack = new class_1799(class_1802.field_8153);
        bodyStack.method_57379(class_9334.field_49637, new class_9280(bodyCmd));
        
        class_310.method_1551().method_1480().method_23178(bodyStack, class_811.field_4316, light, 
            class_4608.field_21444, matrices, consumers, player.method_37908(), 0);
        matrices.method_22909();

        // --- 2. AILES DU CUBÉE (Modèle animé) ---
        if (model != null) {
            matrices.method_22903();
            // The wings sit 0.28 higher than the body at the same half scale.
            matrices.method_22904(0, 1.7 , 0); 
            matrices.method_22905(0.5f, 0.5f, 0.5f); // Taille réduite pour correspondre au corps
            // The flap phase comes from the owner's field_6012 counter: the left wing swings
            // between 5 and 35 degrees and the right between -35 and -5, mirrored so both move in
            // step.
            float rot = player.field_6012 * 0.2f;
            
            Map<String, Float> rots = ROTATIONS_MAP;
            rots.clear();
            rots.put("left_wing_y", 20f + (float) Math.sin(rot) * 15f);
            rots.put("right_wing_y", -20f - (float) Math.sin(rot) * 15f);

            // The filter accepts part names containing "wing" or "aile" in any case, and is passed
            // with rots to MimodelRenderer.
            Predicate<String> wingFilter = WING_FILTER;

            // Partie Base (Ailes + Corps)
            class_2960 baseTex = class_2960.method_60655("velneza", "textures/item/pets/" + modelId + ".png");
            class_4588 baseConsumer = consumers.getBuffer(CUTOUT_LAYERS.computeIfAbsent(baseTex, class_1921::method_23578));
            MimodelRenderer.render(model, matrices, baseConsumer, light, class_4608.field_21444, rots, wingFilter);

            // Partie Émissive (Yeux)
            class_2960 emissiveTex = class_2960.method_60655("velneza", "textures/item/pets/" + modelId + "_e.png");
            // The emissive pass runs only when an "_e" texture exists, checked on each draw, and
            // reuses rots and the filter so its parts follow the same flap; its light value equals
            // the 0xF000F0 used in the GUI preview.
            if (class_310.method_1551().method_1478().method_14486(emissiveTex).isPresent()) {
                class_4588 emissiveConsumer = consumers.getBuffer(EYES_LAYERS.computeIfAbsent(emissiveTex, class_1921::method_23026));
                MimodelRenderer.render(model, matrices, emissiveConsumer, 15728880, class_4608.field_21444, rots, wingFilter);
            }

            matrices.method_22909();
        }
        matrices.method_22909();
    }

    /**
     * The eight known cubee ids map to 7191001 through 7191008, and any other id gives 0.
     */
    public static int getCubeeCMD(String id) {
        return switch (id) {
            case "cubee_good" -> 7191001; case "cubee_evil" -> 7191002; case "cubee_fire" -> 7191003;
            case "cubee_water" -> 7191004; case "cubee_grass" -> 7191005; case "cubee_stone" -> 7191006;
            case "cubee_tnt" -> 7191007; case "cubee_skeleton" -> 7191008; default -> 0;
        };
    }

    /**
     * Resets all per-pet state, every cache and the hover phase, while dolphinModel is kept; the
     * log reports counts taken before clearing.
     */
    public static void clear() {
        VelneZaDiagnostics.info("[PetRenderer] Clearing pet caches ({} positions, {} renderers)",
            petPositions.size(), geoPetRenderers.size());
        geoPetRenderers.clear();
        geoPetAnimatables.clear();
        REMOTE_PET_CACHE.clear();
        resourceCache.clear();
        GeoPetModel.clearResourceCache();
        petPositions.clear();
        petVelocities.clear();
        ACTIVE_PETS.clear();
        hoverTime = 0;
        
        // Clear optimization caches
        TRANSLUCENT_LAYERS.clear();
        CUTOUT_LAYERS.clear();
        EYES_LAYERS.clear();
        ROTATIONS_MAP.clear();
    }

    /**
     * Drops motion state for every slot of one player, so their pets reappear at their targets on
     * the next draw; a null UUID is ignored.
     */
    public static void removePlayer(UUID playerUuid) {
        if (playerUuid == null) return;
        petPositions.keySet().removeIf(key -> playerUuid.equals(key.playerUuid()));
        petVelocities.keySet().removeIf(key -> playerUuid.equals(key.playerUuid()));
    }

    /**
     * Returns the current hover phase, already wrapped by renderAllPetsInternal.
     */
    public static double hoverPhase() {
        return hoverTime;
    }
}
