/*
 * Draws a player or living entity as a different entity: a copy of another listed player, a
 * registered entity type, or a Cobblemon Pokémon that is built through reflection. Each source
 * UUID maps in CACHE to one morph entity. The entity is reused while the world and the morph key
 * stay the same, and is rebuilt when either changes. Every frame the source's position, angles and
 * ground state are copied onto it. The Cobblemon pose is then advanced at most once per source
 * tick before the entity is drawn under the caller's matrices. Cobblemon methods are looked up
 * once by probeCobblemon and shared by entity creation, appearance setup, animation and standalone
 * previews.
 */
package net.velneza.adminmagic;

import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.VelneZaMod;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2940;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_745;
import net.minecraft.class_7923;

public final class AdminMagicMorphRenderer {
    /**
     * Holds one morph entity with the world and key it was built for. lastAnimationTick starts at
     * Integer.MIN_VALUE and lastPose starts empty, so the first update always runs a full
     * animation step and treats its pose as changed. The three mobility flags are only meaningful
     * once mobilityProbed is true.
     */
    private static final class Cached {
        private final class_1937 world;
        private final String key;
        private final class_1297 entity;
        private int lastAnimationTick = Integer.MIN_VALUE;
        private String lastPose = "";
        private boolean mobilityProbed;
        private boolean canWalk;
        private boolean canFly;
        private boolean canSwim;

        private Cached(class_1937 world, String key, class_1297 entity) {
            this.world = world;
            this.key = key;
            this.entity = entity;
        }
    }

    /**
     * Keyed by the source's method_5667 UUID. An entry is replaced when its world or key no longer
     * matches, and removed when the morph is null or drawing throws.
     */
    private static final Map<UUID, Cached> CACHE = new ConcurrentHashMap<>();

    /**
     * Filled by probeCobblemon. A non-null pokemonPropertiesClass after the probe means the
     * required lookups succeeded; the other handles may stay null, and each use checks for that.
     */
    private static volatile Class<?> pokemonPropertiesClass;
    private static volatile Method pokemonSetSpecies;
    private static volatile Method pokemonSetForm;
    private static volatile Method pokemonSetShiny;
    private static volatile Method pokemonSetAspects;
    private static volatile Method pokemonCreateEntity;
    private static volatile Method pokemonSetWalking;
    private static volatile Method pokemonSetFlying;
    private static volatile Method pokemonCanWalk;
    private static volatile Method pokemonCanFly;
    private static volatile Method pokemonCanSwim;
    private static volatile Method pokemonGetPoseTrackedData;
    private static volatile Method pokemonGetAspectsTrackedData;
    private static volatile Method pokemonGetDelegate;
    private static volatile Method pokemonDelegateTick;
    private static volatile Method pokemonDelegateSetPose;
    private static volatile Method pokemonDelegateSetShined;
    private static volatile Method pokemonDelegateGetCurrentModel;
    private static volatile Class<?> pokemonPoseTypeClass;
    private static volatile Method pokemonEntityGetPokemon;
    private static volatile Method pokemonSetForcedAspects;
    private static volatile Method pokemonObjectSetShiny;
    private static volatile Method pokemonUpdateAspects;
    /**
     * Set before the probe runs, so a failed probe is not retried and later calls just read
     * pokemonPropertiesClass.
     */
    private static volatile boolean cobblemonProbeDone;

    private AdminMagicMorphRenderer() {
    }

    /**
     * Wraps a Cached entry that is not put in CACHE, so clear() leaves it alone. close() only sets
     * a flag, after which entity() returns null, belongsTo() returns false and tick() does
     * nothing.
     */
    public static final class CobblemonPreview implements AutoCloseable {
        private final Cached cached;
        private boolean closed;

        private CobblemonPreview(Cached cached) {
            this.cached = cached;
        }

        /**
         * Returns null once closed, or when the created entity is not a class_1309.
         */
        public class_1309 entity() {
            return !this.closed && this.cached.entity instanceof class_1309 living ? living : null;
        }

        public boolean belongsTo(class_1937 world) {
            return !this.closed && this.cached.world == world;
        }

        /**
         * Each call advances field_6012 by one, calls method_24830(true), and updates the
         * animation as not moving, on the ground and out of water. With those inputs selectPose
         * gives STAND for a walker, HOVER for a flyer that cannot walk, and FLOAT for a swimmer
         * that can neither walk nor fly.
         */
        public void tick() {
            class_1309 living = this.entity();
            if (living == null) {
                return;
            }

            living.field_6012++;
            living.method_24830(true);
            AdminMagicMorphRenderer.updateCobblemonAnimation(
                this.cached,
                false,
                true,
                false
            );
        }

        @Override
        public void close() {
            this.closed = true;
        }
    }

    /**
     * Returns null for a null world, a null or blank species, a failed creation, or a result that
     * is not a class_1309. The entity is placed at 0,0,0 with every angle set to zero. Its key
     * follows the same format renderReplacement uses, even though the preview never enters CACHE.
     */
    public static CobblemonPreview createCobblemonPreview(
        class_1937 world,
        String species,
        String form,
        boolean shiny,
        Set<String> aspects
    ) {
        if (world == null || species == null || species.isBlank()) {
            return null;
        }

        AdminMagicState.MorphState morph = new AdminMagicState.MorphState(
            "COBBLEMON",
            species,
            form,
            shiny,
            aspects
        );

        class_1297 created = createEntity(world, morph);
        if (!(created instanceof class_1309 living)) {
            return null;
        }

        living.method_5814(0.0D, 0.0D, 0.0D);
        living.method_36456(0.0F);
        living.method_5636(0.0F);
        living.method_5847(0.0F);
        living.method_24830(true);

        String key =
            morph.kind() + ":" +
                morph.id() + ":" +
                morph.form() + ":" +
                morph.shiny() + ":" +
                morph.aspects().stream()
                    .sorted()
                    .toList();

        CobblemonPreview preview =
            new CobblemonPreview(
                new Cached(
                    world,
                    key,
                    living
                )
            );
        // Ticking once here means the pose is already selected and the Cobblemon delegate has
        // already ticked before the caller draws the preview the first time.
        preview.tick();
        return preview;
    }

    /**
     * Looks up the morph and scale stored for the player's UUID. Returns renderReplacement's
     * result, which is true only when the morph entity was actually drawn.
     */
    public static boolean render(
        class_742 player,
        float yaw,
        float tickDelta,
        class_4587 matrices,
        class_4597 vertices,
        int light
    ) {
        AdminMagicState.MorphState morph = AdminMagicState.getMorph(player.method_5667());
        return renderReplacement(player, morph, AdminMagicState.getScale(player.method_5667()), yaw, tickDelta, matrices, vertices, light);
    }

    /**
     * A non-blank disguise source wins over any stored entity morph: it becomes a PLAYER morph
     * with that value as id, an empty form, not shiny and no aspects. getEntityDisguiseSource must
     * not return null, since isBlank is called on its result directly.
     */
    public static boolean renderCobblemon(
        class_1309 pokemon,
        float yaw,
        float tickDelta,
        class_4587 matrices,
        class_4597 vertices,
        int light
    ) {
        String disguiseSource = AdminMagicState.getEntityDisguiseSource(pokemon.method_5667());
        if (!disguiseSource.isBlank()) {
            AdminMagicState.MorphState human = new AdminMagicState.MorphState(
                "PLAYER",
                disguiseSource,
                "",
                false,
                Set.of()
            );
            return renderReplacement(pokemon, human, AdminMagicState.getEntityScale(pokemon.method_5667()), yaw, tickDelta, matrices, vertices, light);
        }

        AdminMagicState.MorphState morph = AdminMagicState.getEntityMorph(pokemon.method_5667());
        return renderReplacement(pokemon, morph, AdminMagicState.getEntityScale(pokemon.method_5667()), yaw, tickDelta, matrices, vertices, light);
    }

    /**
     * Gets or rebuilds the cached morph entity, copies the source's state onto it, advances its
     * animation, then draws it. Returns false without drawing when there is no morph, no client
     * world, creation fails, or drawing throws.
     */
    private static boolean renderReplacement(
        class_1309 source,
        AdminMagicState.MorphState morph,
        float scale,
        float yaw,
        float tickDelta,
        class_4587 matrices,
        class_4597 vertices,
        int light
    ) {
        // Dropping the entry here means a later morph for this source always builds a fresh
        // entity.
        if (morph == null) {
            CACHE.remove(source.method_5667());
            return false;
        }

        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) {
            return false;
        }

        // Sorting the aspects makes the key independent of the set's iteration order. For example,
        // kind() COBBLEMON, id() eevee, form() empty, shiny() true and aspects {b, a} give
        // "COBBLEMON:eevee::true:[a, b]".
        String key = morph.kind() + ":" + morph.id() + ":" + morph.form() + ":" + morph.shiny() + ":" + morph.aspects().stream().sorted().toList();
        Cached cached = CACHE.get(source.method_5667());
        // The world is compared by identity, so a new field_1687 instance forces a rebuild. Any
        // change to the key, such as toggling shiny, also forces one.
        if (cached == null || cached.world != mc.field_1687 || !cached.key.equals(key)) {
            class_1297 created = createEntity(mc.field_1687, morph);
            // When creation fails, any earlier entry stays in CACHE unchanged, and the next frame
            // tries to create the entity again.
            if (created == null) {
                return false;
            }
            cached = new Cached(mc.field_1687, key, created);
            CACHE.put(source.method_5667(), cached);
        }

        class_1297 entity = cached.entity;
        // Copies both sets of coordinate fields, the angles, the method_18798 vector, the ground
        // flag and field_6012, so the morph entity follows the source on every frame.
        entity.field_6014 = source.field_6014;
        entity.field_6036 = source.field_6036;
        entity.field_5969 = source.field_5969;
        entity.method_5814(source.method_23317(), source.method_23318(), source.method_23321());
        entity.field_5982 = source.field_5982;
        entity.field_6004 = source.field_6004;
        entity.method_36456(source.method_36454());
        entity.method_36457(source.method_36455());
        entity.method_18799(source.method_18798());
        entity.method_24830(source.method_24828());
        entity.field_6012 = source.field_6012;

        if (entity instanceof class_1309 living) {
            boolean localSource = mc.field_1724 == source;
            if (localSource) {
                // Joueur local : le modèle morphé reprend directement le yaw passé au rendu.
                living.field_6259 = yaw;
                living.field_6220 = yaw;
                living.method_5847(yaw);
                living.method_5636(yaw);
            } else {
                living.field_6259 = source.field_6259;
                living.field_6220 = source.field_6220;
                living.method_5847(source.method_5791());
                living.method_5636(source.method_43078());
            }
            // Sampled at tickDelta, so it changes smoothly between ticks.
            float limbSpeed = source.field_42108.method_48570(tickDelta);
            if (cached.lastAnimationTick != source.field_6012) {
                // Une seule mise à jour complète de l'animation par tick de la source ;
                // entre deux ticks, seule la vitesse des membres est recopiée.
                living.field_42108.method_48568(limbSpeed, 1.0F);
                // Any one of the three thresholds counts as moving: limbSpeed above 0.015,
                // method_37268 above 0.0004, or, off the ground, the absolute value of field_1351
                // above 0.01.
                boolean moving = limbSpeed > 0.015F
                    || source.method_18798().method_37268() > 0.0004D
                    || (!source.method_24828() && Math.abs(source.method_18798().field_1351) > 0.01D);
                // The source's method_24828 and method_5799 results are passed as the onGround and
                // touchingWater arguments.
                updateCobblemonAnimation(cached, moving, source.method_24828(), source.method_5799());
                // Recording the tick here sends the remaining frames of the same tick into the
                // else branch.
                cached.lastAnimationTick = source.field_6012;
            } else {
                living.field_42108.method_48567(limbSpeed);
            }
        }

        // The push is paired with the pop in finally, so the matrix stack stays balanced whether
        // drawing returns or throws.
        matrices.method_22903();
        // Scales within 0.001 of 1 are skipped: 1.0005 leaves the matrix alone, while 0.5 halves
        // all three axes.
        if (Math.abs(scale - 1.0F) > 0.001F) {
            matrices.method_22905(scale, scale, scale);
        }
        try {
            // The local player uses the yaw passed in. Any other source with a living morph
            // interpolates from field_6220 to field_6283 by tickDelta. A non-living morph falls
            // back to yaw.
            float renderYaw = mc.field_1724 == source
                ? yaw
                : entity instanceof class_1309 animated
                    ? class_3532.method_17821(tickDelta, animated.field_6220, animated.field_6283)
                    : yaw;
            // Drawn at offset 0,0,0, so the caller's matrices must already place it at the source.
            mc.method_1561().method_3954(entity, 0.0D, 0.0D, 0.0D, renderYaw, tickDelta, matrices, vertices, light);
            return true;
        } catch (Throwable error) {
            CACHE.remove(source.method_5667());
            VelneZaMod.LOGGER.warn("[AdminMagic] Morph render {} impossible: {}", key, error.toString());
            return false;
        } finally {
            matrices.method_22909();
        }
    }

    /**
     * Handles kinds PLAYER, VANILLA and COBBLEMON, compared without regard to case; any other kind
     * gives null. Any Throwable thrown during creation is logged with the kind and id, and null is
     * returned.
     */
    private static class_1297 createEntity(class_1937 world, AdminMagicState.MorphState morph) {
        try {
            if ("PLAYER".equalsIgnoreCase(morph.kind())) {
                class_310 client = class_310.method_1551();
                // A PLAYER morph needs a class_638 world and a non-null method_1562 result,
                // because the source's entry is looked up there.
                if (!(world instanceof class_638 clientWorld) || client.method_1562() == null) {
                    return null;
                }

                UUID sourceUuid = parseCleanUuid(morph.id());
                if (sourceUuid == null) {
                    return null;
                }

                class_640 sourceEntry = client.method_1562().method_2871(sourceUuid);
                if (sourceEntry == null) {
                    return null;
                }

                // The UUID is name-based on a fixed prefix plus the id, so the same source id
                // always yields the same synthetic UUID. The profile takes the source entry's name
                // but not its UUID.
                UUID syntheticUuid = UUID.nameUUIDFromBytes(
                    ("velneza:chameleon_entity:" + morph.id()).getBytes(StandardCharsets.UTF_8)
                );
                if (!AdminMagicSkinResolver.registerSynthetic(syntheticUuid, morph.id())) {
                    return null;
                }

                GameProfile profile = new GameProfile(syntheticUuid, sourceEntry.method_2966().getName());
                class_745 entity = new class_745(clientWorld, profile);
                // Player and Cobblemon morphs get method_5803(true) and method_5880(false);
                // vanilla morphs get only the latter.
                entity.method_5803(true);
                entity.method_5880(false);
                return entity;
            }

            if ("VANILLA".equalsIgnoreCase(morph.kind())) {
                // The id must parse through method_12829 and be present in field_41177 before
                // method_10223 is called. method_5883 may return null, which is passed through.
                class_2960 id = class_2960.method_12829(morph.id());
                if (id == null || !class_7923.field_41177.method_10250(id)) {
                    return null;
                }

                class_1299<?> type = class_7923.field_41177.method_10223(id);
                class_1297 entity = type.method_5883(world);
                if (entity != null) {
                    entity.method_5880(false);
                }
                return entity;
            }

            if (!"COBBLEMON".equalsIgnoreCase(morph.kind())) {
                return null;
            }

            if (!probeCobblemon()) {
                return null;
            }

            // Only the part after the first colon is used as the species: "cobblemon:eevee"
            // becomes "eevee", while "eevee" stays as it is. The form is set only when it is
            // non-blank and its setter exists.
            Object properties = pokemonPropertiesClass.getConstructor().newInstance();
            String species = morph.id().contains(":") ? morph.id().substring(morph.id().indexOf(':') + 1) : morph.id();
            pokemonSetSpecies.invoke(properties, species);
            if (pokemonSetForm != null && !morph.form().isBlank()) {
                pokemonSetForm.invoke(properties, morph.form());
            }
            // Computed once and used twice: on the properties before creation and again on the
            // created entity.
            Set<String> visualAspects = visualAspectsFor(morph);
            if (pokemonSetShiny != null) {
                pokemonSetShiny.invoke(properties, morph.shiny());
            }
            if (pokemonSetAspects != null) {
                pokemonSetAspects.invoke(properties, visualAspects);
            }
            Object result = pokemonCreateEntity.invoke(properties, world);
            if (!(result instanceof class_1297 entity)) {
                return null;
            }
            // Appearance is applied again on the entity itself, through its Pokémon object,
            // tracked data and delegate.
            applyCreatedPokemonAppearance(entity, visualAspects, morph.shiny());
            entity.method_5803(true);
            entity.method_5880(false);
            return entity;
        } catch (Throwable error) {
            VelneZaMod.LOGGER.warn(
                "[AdminMagic] Morph creation {}:{} impossible: {}",
                morph.kind(),
                morph.id(),
                error.toString()
            );
            return null;
        }
    }

    /**
     * Removes hyphens, trims and lowercases, then requires exactly 32 characters and reinserts
     * dashes in 8-4-4-4-12 groups. For example, "0123456789ABCDEF0123456789abcdef" becomes
     * 01234567-89ab-cdef-0123-456789abcdef. Null gives an empty string and so null, and characters
     * UUID.fromString rejects also give null.
     */
    private static UUID parseCleanUuid(String value) {
        String clean = value == null ? "" : value.replace("-", "").trim().toLowerCase();
        if (clean.length() != 32) {
            return null;
        }
        try {
            return UUID.fromString(clean.substring(0,8) + "-" + clean.substring(8,12) + "-" + clean.substring(12,16) + "-" + clean.substring(16,20) + "-" + clean.substring(20));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Synchronized, so only one thread runs the lookups. Missing classes, or a missing setSpecies
     * or createEntity, throw and leave pokemonPropertiesClass null, so the probe reports false
     * from then on. When getDelegate exists, the client delegate class is required too.
     */
    private static synchronized boolean probeCobblemon() {
        if (cobblemonProbeDone) {
            return pokemonPropertiesClass != null;
        }
        cobblemonProbeDone = true;
        try {
            pokemonPropertiesClass = Class.forName("com.cobblemon.mod.common.api.pokemon.PokemonProperties");
            pokemonSetSpecies = pokemonPropertiesClass.getMethod("setSpecies", String.class);
            pokemonCreateEntity = pokemonPropertiesClass.getMethod("createEntity", class_1937.class);
            pokemonSetForm = optionalMethod(pokemonPropertiesClass, "setForm", String.class);
            // getMethod matches parameter types exactly: the properties setter is looked up with
            // Boolean, while the Pokémon object's setter below uses primitive boolean.
            pokemonSetShiny = optionalMethod(pokemonPropertiesClass, "setShiny", Boolean.class);
            pokemonSetAspects = optionalMethod(pokemonPropertiesClass, "setAspects", Set.class);
            Class<?> pokemonEntity = Class.forName("com.cobblemon.mod.common.entity.pokemon.PokemonEntity");
            pokemonSetWalking = optionalMethod(pokemonEntity, "setPokemonWalking", boolean.class);
            pokemonSetFlying = optionalMethod(pokemonEntity, "setPokemonFlying", boolean.class);
            pokemonCanWalk = optionalMethod(pokemonEntity, "canWalk");
            pokemonCanFly = optionalMethod(pokemonEntity, "canFly");
            pokemonCanSwim = optionalMethod(pokemonEntity, "canSwimInWater");
            // These two handles are later invoked with a null receiver, so they work only as
            // static methods.
            pokemonGetPoseTrackedData = optionalMethod(pokemonEntity, "getPOSE_TYPE");
            pokemonGetAspectsTrackedData = optionalMethod(pokemonEntity, "getASPECTS");
            pokemonPoseTypeClass = Class.forName("com.cobblemon.mod.common.entity.PoseType");
            pokemonEntityGetPokemon = optionalMethod(pokemonEntity, "getPokemon");
            if (pokemonEntityGetPokemon != null) {
                // The Pokémon-object methods are looked up on the declared return type of
                // getPokemon.
                Class<?> pokemonClass = pokemonEntityGetPokemon.getReturnType();
                pokemonSetForcedAspects = optionalMethod(pokemonClass, "setForcedAspects", Set.class);
                pokemonObjectSetShiny = optionalMethod(pokemonClass, "setShiny", boolean.class);
                pokemonUpdateAspects = optionalMethod(pokemonClass, "updateAspects");
            }
            pokemonGetDelegate = optionalMethod(pokemonEntity, "getDelegate");
            if (pokemonGetDelegate != null) {
                Class<?> clientDelegate = Class.forName("com.cobblemon.mod.common.client.entity.PokemonClientDelegate");
                pokemonDelegateTick = optionalMethod(clientDelegate, "tick", pokemonEntity);
                pokemonDelegateSetPose = optionalMethod(clientDelegate, "setPoseToFirstSuitable", pokemonPoseTypeClass);
                pokemonDelegateSetShined = optionalMethod(clientDelegate, "setShined", boolean.class);
                pokemonDelegateGetCurrentModel = optionalMethod(clientDelegate, "getCurrentModel");
            }
        } catch (Throwable ignored) {
            pokemonPropertiesClass = null;
        }
        return pokemonPropertiesClass != null;
    }

    /**
     * Returns null instead of throwing when owner has no public method with exactly these
     * parameter types; inherited public methods are found too.
     */
    private static Method optionalMethod(Class<?> owner, String name, Class<?>... parameters) {
        try {
            return owner.getMethod(name, parameters);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    // Conserve les aspects enregistrés ; le marqueur « shiny » (quelle que soit sa casse) est
    // retiré puis remis en minuscules uniquement si le morph est shiny.
    private static Set<String> visualAspectsFor(AdminMagicState.MorphState morph) {
        // Example: aspects {SHINY, alolan} give {alolan} when not shiny and {alolan, shiny} when
        // shiny. Set.copyOf makes the result unmodifiable.
        Set<String> aspects = new HashSet<>(morph.aspects());
        aspects.removeIf(aspect -> "shiny".equalsIgnoreCase(aspect));
        if (morph.shiny()) {
            aspects.add("shiny");
        }
        return Set.copyOf(aspects);
    }

    /**
     * Runs in order: forced aspects, shiny on the Pokémon object, updateAspects, aspects tracked
     * data, then setShined on the delegate, skipping each step whose handle is null. An error
     * stops the remaining steps and is only logged at debug level; the entity is still returned to
     * createEntity.
     */
    private static void applyCreatedPokemonAppearance(class_1297 entity, Set<String> visualAspects, boolean shiny) {
        if (pokemonEntityGetPokemon == null) {
            return;
        }
        try {
            Object pokemon = pokemonEntityGetPokemon.invoke(entity);
            if (pokemon == null) {
                return;
            }
            if (pokemonSetForcedAspects != null) {
                pokemonSetForcedAspects.invoke(pokemon, visualAspects);
            }
            if (pokemonObjectSetShiny != null) {
                pokemonObjectSetShiny.invoke(pokemon, shiny);
            }
            if (pokemonUpdateAspects != null) {
                pokemonUpdateAspects.invoke(pokemon);
            }
            if (pokemonGetAspectsTrackedData != null) {
                Object tracked = pokemonGetAspectsTrackedData.invoke(null);
                if (tracked instanceof class_2940<?> data) {
                    setTrackedData(entity, data, visualAspects);
                }
            }
            if (pokemonGetDelegate != null && pokemonDelegateSetShined != null) {
                Object delegate = pokemonGetDelegate.invoke(entity);
                if (delegate != null) {
                    pokemonDelegateSetShined.invoke(delegate, shiny);
                }
            }
        } catch (Throwable error) {
            VelneZaDiagnostics.debug("[AdminMagic] Application visuelle du morph Cobblemon incomplète: {}", error.toString());
        }
    }

    /**
     * The cast is unchecked, so the caller must pass a value of the type the tracked data holds.
     */
    @SuppressWarnings("unchecked")
    private static void setTrackedData(class_1297 entity, class_2940<?> data, Object value) {
        entity.method_5841().method_12778((class_2940<Object>) data, value);
    }

    /**
     * Returns early when the probe failed or AdminMagicManager does not treat the entity as a
     * Cobblemon Pokémon. Mobility is read once per Cached, defaulting to walk true, fly false and
     * swim false when a method is missing. The walking and flying flags and the tracked pose are
     * written only when the pose changes, while the delegate ticks on every call.
     */
    private static void updateCobblemonAnimation(Cached cached, boolean moving, boolean onGround, boolean touchingWater) {
        class_1297 entity = cached.entity;
        if (!probeCobblemon()) {
            return;
        }
        if (!AdminMagicManager.isCobblemonPokemon(entity)) {
            return;
        }
        try {
            if (!cached.mobilityProbed) {
                cached.canWalk = invokeBoolean(pokemonCanWalk, entity, true);
                cached.canFly = invokeBoolean(pokemonCanFly, entity, false);
                cached.canSwim = invokeBoolean(pokemonCanSwim, entity, false);
                cached.mobilityProbed = true;
            }
            String pose = selectPose(
                moving,
                onGround,
                touchingWater,
                cached.canWalk,
                cached.canFly,
                cached.canSwim
            );
            boolean flyingPose = "FLY".equals(pose) || "HOVER".equals(pose) || "GLIDE".equals(pose);
            boolean walkingPose = "WALK".equals(pose);
            boolean poseChanged = !pose.equals(cached.lastPose);
            // An unchanged pose leaves poseValue null, so the delegate keeps its current pose and
            // only ticks.
            Object poseValue = poseChanged ? enumValue(pokemonPoseTypeClass, pose) : null;

            if (poseChanged) {
                if (pokemonSetWalking != null) {
                    pokemonSetWalking.invoke(entity, walkingPose);
                }
                if (pokemonSetFlying != null) {
                    pokemonSetFlying.invoke(entity, flyingPose);
                }
                if (poseValue != null && pokemonGetPoseTrackedData != null) {
                    setTrackedPose(entity, pokemonGetPoseTrackedData.invoke(null), poseValue);
                }
            }
            if (pokemonGetDelegate != null) {
                Object delegate = pokemonGetDelegate.invoke(entity);
                if (delegate != null) {
                    if (poseValue != null && pokemonDelegateSetPose != null) {
                        pokemonDelegateSetPose.invoke(delegate, poseValue);
                        // La pose n'est mémorisée que si Cobblemon a bien sélectionné un
                        // modèle ; sinon elle sera réappliquée au prochain appel.
                        if (pokemonDelegateGetCurrentModel == null
                            || pokemonDelegateGetCurrentModel.invoke(delegate) != null) {
                            cached.lastPose = pose;
                        }
                    }
                    if (pokemonDelegateTick != null) {
                        pokemonDelegateTick.invoke(delegate, entity);
                    }
                }
            }
        } catch (Throwable ignored) {
            // L'animation est purement visuelle : les erreurs de l'API Cobblemon sont ignorées.
        }
    }

    /**
     * Returns fallback when the method is null, returns something other than a Boolean, or fails
     * reflectively, including when the invoked method itself throws.
     */
    private static boolean invokeBoolean(Method method, Object target, boolean fallback) {
        if (method == null) {
            return fallback;
        }
        try {
            Object value = method.invoke(target);
            return value instanceof Boolean bool ? bool : fallback;
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    /**
     * Examples: in water with canSwim and not moving gives FLOAT. In water without canSwim, on the
     * ground, walking and moving gives WALK. Airborne gives FLY or HOVER even without canFly. On
     * the ground with none of the three abilities falls through to WALK or STAND.
     */
    private static String selectPose(
        boolean moving,
        boolean onGround,
        boolean touchingWater,
        boolean canWalk,
        boolean canFly,
        boolean canSwim
    ) {
        // L'eau prime si l'espèce sait nager ; hors du sol, une pose de vol est gardée même à l'arrêt.
        if (touchingWater && canSwim) {
            return moving ? "SWIM" : "FLOAT";
        }
        if (!onGround) {
            return moving ? "FLY" : "HOVER";
        }
        if (!canWalk && canFly) {
            return moving ? "FLY" : "HOVER";
        }
        if (!canWalk && canSwim) {
            return moving ? "SWIM" : "FLOAT";
        }
        return moving ? "WALK" : "STAND";
    }

    /**
     * Returns null when the class is null, is not an enum, or has no constant with this exact
     * name.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object enumValue(Class<?> enumClass, String name) {
        if (enumClass == null || !Enum.class.isAssignableFrom(enumClass)) {
            return null;
        }
        try {
            return Enum.valueOf((Class<? extends Enum>) enumClass.asSubclass(Enum.class), name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * A tracked object that is not a class_2940 is ignored without error.
     */
    @SuppressWarnings("unchecked")
    private static void setTrackedPose(class_1297 entity, Object trackedData, Object pose) {
        if (trackedData instanceof class_2940<?> data) {
            entity.method_5841().method_12778((class_2940<Object>) data, pose);
        }
    }

    /**
     * Empties CACHE, so every source rebuilds its morph entity on its next render. Previews are
     * not in CACHE and keep working.
     */
    public static void clear() {
        CACHE.clear();
    }
}
