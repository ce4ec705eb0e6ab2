/*
 * Emits cosmetic particles every client tick for the local player and for nearby remote players,
 * based on the hat, particle, trainer and pet items each one has equipped. register hooks one
 * end-of-tick callback. It first handles the local player from DressingManager, then up to eight
 * other players from RemoteDressingCache. Both paths end in the same per-id switch tables, except
 * hats, whose switch is copied in applyRemoteHatEffects and must be kept in step. A single static
 * Random supplies all jitter and chance rolls, while player age or world time drives throttling
 * and animation.
 */
package net.velneza.dressing.cosmetics;

import java.util.Random;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.adminmagic.AdminMagicState;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.dressing.cosmetics.hat.VipCrowns;
import net.velneza.dressing.cosmetics.pet.PetPositioning;
import net.velneza.dressing.cosmetics.pet.PetRenderer;
import net.velneza.dressing.cosmetics.trails.VipTrails;
import net.velneza.dressing.data.DressingCategory;
import net.velneza.dressing.data.DressingItem;
import net.velneza.dressing.manager.DressingManager;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_638;
import net.minecraft.class_742;

/**
 * Gestionnaire pour les effets cosmétiques en temps réel (particules ambiantes).
 *
 * Applique les effets aux joueurs locaux ET distants :
 * - Local  : depuis DressingManager (cache local)
 * - Remote : depuis RemoteDressingCache (données reçues du serveur)
 */
public class CosmeticEffectsHandler {

    /**
     * Shared by every effect of every player; all its uses are in private methods reached from the
     * tick callback, so draws happen one after another within a tick.
     */
    private static final Random random = new Random();

    /** Nombre max de joueurs distants traités par tick. */
    private static final int MAX_REMOTE_PLAYERS_PER_TICK = 8;

    /**
     * Meant to be called once; each call registers another callback, so a second call would emit
     * every effect twice per tick.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The world and the local player are dereferenced throughout the callback, so nothing
            // runs until both exist.
            if (client.field_1687 == null || client.field_1724 == null) return;

            // Movement is judged by comparing method_18798().method_37268() with 0.005; trainer
            // effects and trails only fire when this is true.
            boolean isMovingLocal = client.field_1724.method_18798().method_37268() > 0.005;

            // ─── Joueur local (depuis DressingManager - zéro latence) ─────────
            // Skip toutes les particules si le joueur est invisible (admin magic)
            if (!net.velneza.adminmagic.AdminMagicState.isInvisible(client.field_1724.method_5667())) {
                applyHatEffects(client.field_1724, client.field_1687);
                applyParticleEffects(client.field_1724, client.field_1687);
                applyTrainerEffects(client.field_1724, client.field_1687, isMovingLocal);
                applyPetEffects(client.field_1724, client.field_1687);
                applyVipTrails(client.field_1724, client.field_1687, isMovingLocal);
            }

            // ─── Joueurs distants (depuis RemoteDressingCache) ────────────────
            int processed = 0;
            // Players are visited in the order of the world's method_18456() list, so that order
            // decides which players fit under the cap.
            for (class_742 other : client.field_1687.method_18456()) {
                if (other == client.field_1724) continue;
                if (net.velneza.adminmagic.AdminMagicState.isInvisible(other.method_5667())) continue;
                // The cap is checked after self and invisible players are skipped, and processed
                // grows only for players that also pass the distance and cache checks. Far or
                // uncached players therefore take none of the eight places. Example: with 20
                // others, 12 of them out of range, the first 8 in-range cached players in list
                // order get effects and the loop then breaks.
                if (processed >= MAX_REMOTE_PLAYERS_PER_TICK) break;

                // Skip les joueurs trop loin (> 32 blocs)
                if (client.field_1724.method_5858(other) > 1024) continue;

                RemoteDressingCache.RemoteEquipment eq = RemoteDressingCache.get(other.method_5667());
                // A player with no cache entry gets no effects and does not count toward the cap.
                if (eq == null) continue;

                // Same 0.005 threshold as the local player, measured on this remote player's own
                // motion.
                boolean isMovingRemote = other.method_18798().method_37268() > 0.005;
                applyRemoteHatEffects(other, client.field_1687, eq);
                applyRemoteParticleEffects(other, client.field_1687, eq);
                applyRemoteTrainerEffects(other, client.field_1687, eq, isMovingRemote);
                applyRemotePetEffects(other, client.field_1687, eq);
                applyRemoteVipTrails(other, client.field_1687, eq, isMovingRemote);

                processed++;
            }
        });
    }

    // ─── Effets LOCAUX (depuis DressingManager) ──────────────────────────────

    private static void applyHatEffects(class_742 player, net.minecraft.class_638 world) {
        // Hats only ever use slot 0; an empty slot gives null and ends the method.
        String hatId = getEquippedId(DressingCategory.HAT);
        if (hatId == null) return;

        double x = player.method_23317();
        // The anchor sits 0.2 above the top of the player, adding method_17682 to the feet
        // position.
        double y = player.method_23318() + player.method_17682() + 0.2;
        double z = player.method_23321();
        // Player age drives the modulo throttles below, e.g. age % 3 == 0 fires on one tick in
        // three.
        int age = player.field_6012;
        // World time, not player age, is the clock handed to the VipCrowns helpers.
        long tick = world.method_8510();

        switch (hatId) {
            case "crown_dark"    -> VipCrowns.darkCrown(world, player, tick);
            case "crown_light"   -> VipCrowns.lightCrown(world, player, tick);
            case "crown_rainbow" -> VipCrowns.rainbowCrown(world, player, tick);
            case "void_crown" -> {
                if (age % 3 == 0) {
                    // One tick in three, within ±0.5 blocks horizontally, drifting downward at
                    // 0.05.
                    world.method_8406(class_2398.field_23190,
                        x + (random.nextDouble() - 0.5), y, z + (random.nextDouble() - 0.5),
                        0, -0.05, 0
                    );
                }
            }
            case "ember_halo" -> {
                // Turns 0.15 rad per tick on a 0.4 radius, so a full circle takes about 2π / 0.15
                // ≈ 42 ticks; at age 10 the angle is 1.5 rad, putting the ember near (x + 0.03, z
                // + 0.40).
                double angleEmber = age * 0.15;
                world.method_8406(class_2398.field_11240,
                    x + Math.cos(angleEmber) * 0.4, y, z + Math.sin(angleEmber) * 0.4,
                    0, 0.01, 0
                );
            }
            case "frostpeak" -> {
                // Every other tick, 0.3 above the usual hat anchor, with horizontal drift of at
                // most ±0.025.
                if (age % 2 == 0) {
                    world.method_8406(class_2398.field_28013,
                        x, y + 0.3, z,
                        (random.nextDouble() - 0.5) * 0.05, -0.05, (random.nextDouble() - 0.5) * 0.05
                    );
                }
            }
            case "shadow_veil" -> {
                world.method_8406(class_2398.field_22247,
                    x + (random.nextDouble() - 0.5) * 0.6, y, z + (random.nextDouble() - 0.5) * 0.6,
                    0, -0.02, 0
                );
            }
            case "storm_wreath" -> {
                // A random roll instead of age: about one chance in ten per tick, while the second
                // particle below is emitted on every tick.
                if (random.nextInt(10) == 0) {
                    world.method_8406(class_2398.field_29644,
                        x + (random.nextDouble() - 0.5), y, z + (random.nextDouble() - 0.5),
                        0, 0, 0
                    );
                }
                world.method_8406(class_2398.field_11242,
                    x + (random.nextDouble() - 0.5), y, z + (random.nextDouble() - 0.5),
                    0, -0.1, 0
                );
            }
            case "nether_tiara" -> {
                // About one tick in five on average, at the exact anchor point.
                if (random.nextInt(5) == 0) {
                    world.method_8406(class_2398.field_11239, x, y, z, 0, 0, 0);
                }
            }
            case "celestial_cap" -> {
                // One tick in four, raised a further 0.2 and spread ±0.25 blocks.
                if (age % 4 == 0) {
                    world.method_8406(class_2398.field_28479,
                        x + (random.nextDouble() - 0.5) * 0.5, y + 0.2, z + (random.nextDouble() - 0.5) * 0.5,
                        0, 0.02, 0
                    );
                }
            }
            case "withered_helm" -> {
                if (age % 3 == 0) {
                    world.method_8406(class_2398.field_11251,
                        x + (random.nextDouble() - 0.5) * 0.5, y, z + (random.nextDouble() - 0.5) * 0.5,
                        0, 0.05, 0
                    );
                }
            }
            case "bloom_crown" -> {
                // One tick in five, the sparsest of the age-throttled hats.
                if (age % 5 == 0) {
                    world.method_8406(class_2398.field_28803,
                        x + (random.nextDouble() - 0.5), y, z + (random.nextDouble() - 0.5),
                        0, -0.01, 0
                    );
                }
            }
            case "eclipse_hood" -> {
                if (age % 2 == 0) {
                    world.method_8406(class_2398.field_11237,
                        x + (random.nextDouble() - 0.5) * 0.4, y - 0.1, z + (random.nextDouble() - 0.5) * 0.4,
                        0, -0.01, 0
                    );
                }
            }
        }
    }

    /**
     * Empty slots give null, which applyParticleEffect ignores, so unfilled slots cost only a
     * lookup.
     */
    private static void applyParticleEffects(class_742 player, net.minecraft.class_638 world) {
        // Appliquer tous les effets de particules équipés
        for (int i = 0; i < DressingCategory.PARTICULES.getSlotCount(); i++) {
            String particuleId = getEquippedId(DressingCategory.PARTICULES, i);
            applyParticleEffect(player, world, particuleId);
        }
    }

    private static void applyParticleEffect(class_742 player, net.minecraft.class_638 world, String particuleId) {
        // Null means an empty slot; any id not listed in the switch also falls through silently.
        if (particuleId == null) return;

        // One spawn point per call, random within ±0.75 blocks horizontally and 0 to 2 blocks
        // above the feet, shared by whichever case matches.
        double x = player.method_23317() + (random.nextDouble() - 0.5) * 1.5;
        double y = player.method_23318() + random.nextDouble() * 2.0;
        double z = player.method_23321() + (random.nextDouble() - 0.5) * 1.5;
        int age = player.field_6012;
        switch (particuleId) {
            case "ashen_drift" -> world.method_8406(class_2398.field_22247, x, y, z, 0, 0.02, 0);
            // Keeps the random x and z but replaces y with a fixed 2.5 above the feet, then falls
            // at 0.05.
            case "starfall"    -> world.method_8406(class_2398.field_11207,
                x, player.method_23318() + 2.5, z, 0, -0.05, 0);
            case "voidbloom" -> {
                world.method_8406(class_2398.field_11214, x, y, z,
                    (random.nextDouble() - 0.5) * 0.1, (random.nextDouble() - 0.5) * 0.1,
                    (random.nextDouble() - 0.5) * 0.1);
                // nextBoolean adds the second particle on about half the ticks.
                if (random.nextBoolean()) world.method_8406(class_2398.field_43379, x, y, z, 0, -0.02, 0);
            }
            case "crimson_mist" -> world.method_8406(class_2398.field_22248, x, y, z, 0, 0, 0);
            case "frostbite_aura" -> {
                if (age % 2 == 0) world.method_8406(class_2398.field_23956, x, y, z, 0, 0.01, 0);
            }
            case "ember_swirl" -> {
                // The radius shrinks with height, giving a narrowing cone: 1.0 at the feet, 0.7
                // one block up, 0.4 two blocks up. The random x and z are discarded for this case.
                double swirlRadius = 1.0 - (y - player.method_23318()) * 0.3;
                // The angle adds the absolute y to age, so the same random height that sets the
                // radius also shifts where around the player the particle lands.
                double angleSwirl = age * 0.2 + y * 2.0;
                world.method_8406(class_2398.field_17430,
                    player.method_23317() + Math.cos(angleSwirl) * swirlRadius, y,
                    player.method_23321() + Math.sin(angleSwirl) * swirlRadius, 0, 0.03, 0
                );
            }
            case "lunar_dust" -> world.method_8406(class_2398.field_28479, x, y, z, 0, 0, 0);
            case "thornwave" -> {
                if (age % 3 == 0) world.method_8406(class_2398.field_11211, x, y, z, 0, 0.05, 0);
            }
            case "galactic_pulse" -> {
                // About one tick in twenty, at a fixed point one block above the feet rather than
                // the random spot.
                if (random.nextInt(20) == 0) {
                    world.method_8406(class_2398.field_38908,
                        player.method_23317(), player.method_23318() + 1, player.method_23321(), 0, 0, 0);
                }
                world.method_8406(class_2398.field_38002, x, y, z, 0, 0.02, 0);
            }
            case "hollow_sparks" -> world.method_8406(class_2398.field_11215, x, y, z,
                (random.nextDouble() - 0.5) * 0.5, (random.nextDouble() - 0.5) * 0.5,
                (random.nextDouble() - 0.5) * 0.5);
        }
    }

    /**
     * Each trainer slot is handled on its own, all sharing the caller's single isMoving value.
     */
    private static void applyTrainerEffects(class_742 player, net.minecraft.class_638 world, boolean isMoving) {
        for (int i = 0; i < DressingCategory.TRAINER.getSlotCount(); i++) {
            applyTrainerEffect(player, world, getEquippedId(DressingCategory.TRAINER, i), isMoving);
        }
    }

    private static void applyTrainerEffect(class_742 player, net.minecraft.class_638 world, String trainerId, boolean isMoving) {
        // Standing still or an empty slot emits nothing for this slot.
        if (trainerId == null || !isMoving) return;

        // Trainer particles sit 0.1 above the feet with ±0.25 horizontal jitter.
        double x = player.method_23317() + (random.nextDouble() - 0.5) * 0.5;
        double y = player.method_23318() + 0.1;
        double z = player.method_23321() + (random.nextDouble() - 0.5) * 0.5;

        switch (trainerId) {
            case "phantom_step" -> world.method_8406(class_2398.field_22246,   x, y, z, 0, 0.02, 0);
            // Only when age is a multiple of 5, so at most one tick in five.
            case "ironclad_boots" -> { if (player.field_6012 % 5 == 0) world.method_8406(class_2398.field_11205, x, y, z, 0, 0, 0); }
            case "duskwalker" -> world.method_8406(class_2398.field_11237,    x, y, z, 0, 0.01, 0);
            case "blazepath"  -> world.method_8406(class_2398.field_11240,    x, y, z, 0, 0.05, 0);
            case "frostglide" -> world.method_8406(class_2398.field_11230,    x, y, z, 0, 0, 0);
            case "voidstrider"    -> world.method_8406(class_2398.field_11214,   x, y, z, 0, 0.1, 0);
            case "thornwalker"    -> world.method_8406(class_2398.field_17741,   x, y, z, 0, 0.05, 0);
            case "stormtreads"    -> world.method_8406(class_2398.field_11204,   x, y, z, 0, 0, 0);
            case "nether_sole"    -> world.method_8406(class_2398.field_11223,   x, y, z, 0, 0, 0);
            case "celestial_stride" -> world.method_8406(class_2398.field_11207, x, y, z, 0, 0, 0);
        }
    }

    /**
     * Reads the DressingItem directly rather than through getEquippedId, so only the item is
     * null-checked here; applyPetEffect then rejects a null or blank id.
     */
    private static void applyPetEffects(class_742 player, net.minecraft.class_638 world) {
        for (int i = 0; i < DressingCategory.PET.getSlotCount(); i++) {
            DressingItem activePet = net.velneza.dressing.manager.DressingManager.getInstance()
                .getEquippedItem(DressingCategory.PET, i);
            if (activePet != null) {
                applyPetEffect(player, world, activePet.getItemId(), i);
            }
        }
    }

    private static void applyPetEffect(class_742 player, net.minecraft.class_638 world, String petId, int slot) {
        // Blank ids are filtered here because the remote path checks only for null.
        if (petId == null || petId.isBlank()) return;

        // Position dynamique du compagnon selon son slot
        net.minecraft.class_243 offset = PetPositioning.offset(
            player.field_6283, slot, net.velneza.dressing.cosmetics.pet.PetRenderer.hoverPhase()
        );
        // The offset depends on player.field_6283, the slot index and PetRenderer.hoverPhase(), so
        // each slot gets its own position and the particles move with that phase.
        double petX = player.method_23317() + offset.field_1352;
        double petY = player.method_23318() + offset.field_1351; // au niveau du modèle flottant
        double petZ = player.method_23321() + offset.field_1350;

        switch (petId) {
            case "embercub" -> {
                world.method_8406(class_2398.field_11240, petX, petY, petZ, 0, 0, 0);
                if (random.nextBoolean()) world.method_8406(class_2398.field_11251, petX, petY + 0.2, petZ, 0, 0.02, 0);
            }
            case "voidling" -> {
                world.method_8406(class_2398.field_11216, petX, petY, petZ, 0, 0, 0);
                world.method_8406(class_2398.field_23190, petX, petY, petZ,
                    (random.nextDouble() - 0.5) * 0.1, (random.nextDouble() - 0.5) * 0.1, (random.nextDouble() - 0.5) * 0.1);
            }
            case "frostfang" -> {
                world.method_8406(class_2398.field_28013, petX, petY, petZ, 0, -0.01, 0);
                world.method_8406(class_2398.field_11230, petX, petY, petZ, 0, 0, 0);
            }
            case "phantom_pup" -> world.method_8406(class_2398.field_23114, petX, petY, petZ, 0, 0.02, 0);
            case "stormwing" -> {
                world.method_8406(class_2398.field_11204, petX, petY, petZ, 0, 0, 0);
                // About one tick in ten, 0.2 below the pet, falling at 0.05.
                if (random.nextInt(10) == 0) world.method_8406(class_2398.field_29644, petX, petY - 0.2, petZ, 0, -0.05, 0);
            }
            case "hollow_sprite" -> world.method_8406(class_2398.field_11215, petX, petY, petZ, 0, 0.1, 0);
            case "blazetail"     -> world.method_8406(class_2398.field_11239, petX, petY, petZ, 0, 0, 0);
            case "lunar_cub"     -> world.method_8406(class_2398.field_11207, petX, petY, petZ, 0, 0, 0);
            case "thornshade" -> {
                world.method_8406(class_2398.field_11233, petX, petY, petZ, 0, 0, 0);
                world.method_8406(class_2398.field_11211, petX, petY + 0.1, petZ, 0, 0, 0);
            }
            case "celestial_wisp" -> {
                world.method_8406(class_2398.field_28479, petX, petY, petZ, 0, 0, 0);
                world.method_8406(class_2398.field_11248, petX, petY, petZ, 0, 0, 0);
            }
        }
    }

    /**
     * Trail ids come from the TRAINER slots, the same ids passed to applyTrainerEffects; each id
     * is matched against both switch tables, and one found in neither does nothing.
     */
    private static void applyVipTrails(class_742 player, net.minecraft.class_638 world, boolean isMoving) {
        for (int i = 0; i < DressingCategory.TRAINER.getSlotCount(); i++) {
            applyVipTrail(player, world, getEquippedId(DressingCategory.TRAINER, i), isMoving);
        }
    }

    private static void applyVipTrail(class_742 player, net.minecraft.class_638 world, String trailId, boolean isMoving) {
        if (trailId == null || !isMoving) return;
        // VipTrails helpers receive world time as their animation clock.
        long tick = world.method_8510();
        switch (trailId) {
            case "dragon_dor"     -> VipTrails.dragonDOr(world, player, tick);
            case "void_walker"    -> VipTrails.voidWalker(world, player, tick);
            case "phoenix_reborn" -> VipTrails.phoenixReborn(world, player, tick);
            case "ghost_specter"  -> VipTrails.ghostSpecter(world, player, tick);
            case "crystal_storm"  -> VipTrails.crystalStorm(world, player, tick);
        }
    }

    /**
     * Shorthand for slot 0, used for the single-slot hat lookup.
     */
    private static String getEquippedId(DressingCategory category) {
        return getEquippedId(category, 0);
    }

    /**
     * Returns null when nothing is equipped, so every caller treats null as an empty slot.
     */
    private static String getEquippedId(DressingCategory category, int slot) {
        DressingItem item = net.velneza.dressing.manager.DressingManager.getInstance().getEquippedItem(category, slot);
        return item != null ? item.getItemId() : null;
    }

    // ─── Effets DISTANTS (depuis RemoteDressingCache) ─────────────────────────
    // Réplique des mêmes effets que le local, mais lit dans le cache distant.

    private static void applyRemoteHatEffects(class_742 player, net.minecraft.class_638 world, RemoteDressingCache.RemoteEquipment eq) {
        // Remote equipment is keyed by lowercase category strings rather than DressingCategory; as
        // locally, only slot 0 is read for hats.
        String hatId = eq.getItemId("hat", 0);
        if (hatId == null) return;

        // Same anchor and switch as applyHatEffects; a hat added or changed there has to be
        // repeated here or remote players will not show it.
        double x = player.method_23317();
        double y = player.method_23318() + player.method_17682() + 0.2;
        double z = player.method_23321();
        int age = player.field_6012;
        long tick = world.method_8510();

        switch (hatId) {
            case "crown_dark"    -> VipCrowns.darkCrown(world, player, tick);
            case "crown_light"   -> VipCrowns.lightCrown(world, player, tick);
            case "crown_rainbow" -> VipCrowns.rainbowCrown(world, player, tick);
            case "void_crown" -> {
                if (age % 3 == 0) world.method_8406(class_2398.field_23190, x + (random.nextDouble() - 0.5), y, z + (random.nextDouble() - 0.5), 0, -0.05, 0);
            }
            case "ember_halo" -> {
                double angleEmber = age * 0.15;
                world.method_8406(class_2398.field_11240, x + Math.cos(angleEmber) * 0.4, y, z + Math.sin(angleEmber) * 0.4, 0, 0.01, 0);
            }
            case "frostpeak" -> {
                if (age % 2 == 0) world.method_8406(class_2398.field_28013, x, y + 0.3, z, (random.nextDouble() - 0.5) * 0.05, -0.05, (random.nextDouble() - 0.5) * 0.05);
            }
            case "shadow_veil" -> {
                world.method_8406(class_2398.field_22247, x + (random.nextDouble() - 0.5) * 0.6, y, z + (random.nextDouble() - 0.5) * 0.6, 0, -0.02, 0);
            }
            case "storm_wreath" -> {
                if (random.nextInt(10) == 0) world.method_8406(class_2398.field_29644, x + (random.nextDouble() - 0.5), y, z + (random.nextDouble() - 0.5), 0, 0, 0);
                world.method_8406(class_2398.field_11242, x + (random.nextDouble() - 0.5), y, z + (random.nextDouble() - 0.5), 0, -0.1, 0);
            }
            case "nether_tiara" -> {
                if (random.nextInt(5) == 0) world.method_8406(class_2398.field_11239, x, y, z, 0, 0, 0);
            }
            case "celestial_cap" -> {
                if (age % 4 == 0) world.method_8406(class_2398.field_28479, x + (random.nextDouble() - 0.5) * 0.5, y + 0.2, z + (random.nextDouble() - 0.5) * 0.5, 0, 0.02, 0);
            }
            case "withered_helm" -> {
                if (age % 3 == 0) world.method_8406(class_2398.field_11251, x + (random.nextDouble() - 0.5) * 0.5, y, z + (random.nextDouble() - 0.5) * 0.5, 0, 0.05, 0);
            }
            case "bloom_crown" -> {
                if (age % 5 == 0) world.method_8406(class_2398.field_28803, x + (random.nextDouble() - 0.5), y, z + (random.nextDouble() - 0.5), 0, -0.01, 0);
            }
            case "eclipse_hood" -> {
                if (age % 2 == 0) world.method_8406(class_2398.field_11237, x + (random.nextDouble() - 0.5) * 0.4, y - 0.1, z + (random.nextDouble() - 0.5) * 0.4, 0, -0.01, 0);
            }
        }
    }

    /**
     * Slot counts come from the local DressingCategory, so the remote cache is read for the same
     * number of slots; per-id effects are shared with the local path through applyParticleEffect.
     */
    private static void applyRemoteParticleEffects(class_742 player, net.minecraft.class_638 world, RemoteDressingCache.RemoteEquipment eq) {
        // Appliquer tous les effets de particules équipés
        for (int i = 0; i < DressingCategory.PARTICULES.getSlotCount(); i++) {
            String particuleId = eq.getItemId("particules", i);
            applyParticleEffect(player, world, particuleId);
        }
    }

    private static void applyRemoteTrainerEffects(class_742 player, net.minecraft.class_638 world, RemoteDressingCache.RemoteEquipment eq, boolean isMoving) {
        for (int i = 0; i < DressingCategory.TRAINER.getSlotCount(); i++) {
            // Reuses applyTrainerEffect, so moving and empty-slot rules match the local player.
            applyTrainerEffect(player, world, eq.getItemId("trainer", i), isMoving);
        }
    }

    private static void applyRemotePetEffects(class_742 player, net.minecraft.class_638 world, RemoteDressingCache.RemoteEquipment eq) {
        for (int i = 0; i < DressingCategory.PET.getSlotCount(); i++) {
            String petId = eq.getItemId("pet", i);
            // Only null is checked here; blank ids are rejected inside applyPetEffect.
            if (petId != null) {
                applyPetEffect(player, world, petId, i);
            }
        }
    }

    private static void applyRemoteVipTrails(class_742 player, net.minecraft.class_638 world, RemoteDressingCache.RemoteEquipment eq, boolean isMoving) {
        for (int i = 0; i < DressingCategory.TRAINER.getSlotCount(); i++) {
            // As locally, trails are read from the "trainer" key and matched against the trail
            // table.
            applyVipTrail(player, world, eq.getItemId("trainer", i), isMoving);
        }
    }
}
