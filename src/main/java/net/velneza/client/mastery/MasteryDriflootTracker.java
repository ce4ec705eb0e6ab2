/*
 * Reports the death of an unowned Cobblemon entity with a chest aspect that the local player
 * struck, once per Pokemon UUID. The attack hook records a LocalHit keyed by entity UUID in HITS.
 * The end-of-tick hook polls those entities for death on every second counted tick, and the unload
 * hook catches entities removed before a poll. report applies DriflootKillPolicy and the REPORTED
 * set before sending the event through EphemeralActivityTracker, and disconnecting or a missing
 * world clears everything.
 */
package net.velneza.client.mastery;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.velneza.client.debug.MasteryHookGuard;
import net.velneza.client.quest.EphemeralActivityTracker;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1829;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_7923;

/** Reports only kills of Aspect::CHEST Pokemon after attacks observed by the local client. */
public final class MasteryDriflootTracker {
    /**
     * HITS keeps at most 64 entries and REPORTED at most 256, each evicting its oldest insertion
     * first.
     */
    private static final int MAX_TRACKED_HITS = 64; private static final int MAX_REPORTED = 256;
    private static final Map<UUID, LocalHit> HITS = new LinkedHashMap<>();
    private static final Set<UUID> REPORTED = new LinkedHashSet<>();
    /**
     * ticks counts only the tick calls that had hits to check; the scan runs on every second one.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(); private static int ticks;
    private MasteryDriflootTracker() {}

    /**
     * The compareAndSet turns repeat calls into no-ops, so each hook is registered once.
     */
    public static void initialize() {
        if (!INITIALIZED.compareAndSet(false, true)) return;
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            // Tracking runs only when the world's method_8608() is true; the callback returns
            // class_1269.field_5811 whether or not the hit was recorded.
            if (world.method_8608()) MasteryHookGuard.run("drifloot_attack", () -> onLocalAttack(player, entity));
            return class_1269.field_5811;
        });
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> MasteryHookGuard.run("drifloot_tick", () -> tick(client)));
        ClientEntityEvents.ENTITY_UNLOAD.register((ClientEntityEvents.Unload) (entity, world) -> MasteryHookGuard.run("drifloot_unload", () -> onEntityUnload(entity)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    private static void onLocalAttack(class_1657 player, class_1297 entity) {
        class_310 client = class_310.method_1551();
        // Only attacks by the client's own player, matched by UUID, are recorded.
        if (client == null || client.field_1724 == null || player == null
                || !player.method_5667().equals(client.field_1724.method_5667())) return;
        Drifloot target = inspect(entity); if (target == null) return;
        class_1799 weapon = player.method_6047(); boolean sword = isSword(weapon);
        // Removing before putting moves a re-hit entity to the end of insertion order, so its
        // latest hit replaces the old one and is evicted last. The weapon id is kept only for
        // sword hits and stays blank otherwise, which report rejects.
        HITS.remove(entity.method_5667()); HITS.put(entity.method_5667(), new LocalHit(entity.method_5628(),
                target.pokemonUuid(), target.species(), VelneZaTime.monotonicMillis(),
                healthBeforeHit(entity, target.pokemon()), sword,
                sword ? class_7923.field_41178.method_10221(weapon.method_7909()).toString() : ""));
        while (HITS.size() > MAX_TRACKED_HITS) HITS.remove(HITS.keySet().iterator().next());
    }

    private static void tick(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) { reset(); return; }
        // Because of the short-circuit, the counter advances only while hits exist, and the scan
        // runs on even counts.
        if (HITS.isEmpty() || ++ticks % 2 != 0) return;
        long now = VelneZaTime.monotonicMillis();
        for (var iterator = HITS.entrySet().iterator(); iterator.hasNext();) {
            // Age is measured from the attack time; entries that are not dead and are older than
            // 2500 ms are dropped.
            var row = iterator.next(); LocalHit hit = row.getValue(); long age = now - hit.attackedAtMs();
            // The entity is found by its numeric id and then checked against the stored UUID, so a
            // different entity now holding that id is not taken as the kill.
            class_1297 entity = client.field_1687.method_8469(hit.entityId());
            if (entity != null && entity.method_5667().equals(row.getKey()) && isDead(entity)) {
                iterator.remove(); report(row.getKey(), hit, age);
            } else if (age > 2500L) iterator.remove();
        }
    }
    private static void onEntityUnload(class_1297 entity) {
        // An unloaded entity leaves HITS either way. It is reported only if it is dead or the
        // uppercase text of its removal reason contains KILLED; a null reason reads as NULL.
        if (entity == null) return; LocalHit hit = HITS.remove(entity.method_5667());
        if (hit == null) return;
        String reason = String.valueOf(entity.method_35049()).toUpperCase(Locale.ROOT);
        if (isDead(entity) || reason.contains("KILLED")) report(entity.method_5667(), hit, VelneZaTime.monotonicMillis() - hit.attackedAtMs());
    }
    private static void report(UUID entityUuid, LocalHit hit, long ageMs) {
        // Both the policy and a non-blank weapon id are required, so non-sword hits never report;
        // a refusal here does not mark the Pokemon as reported.
        if (!DriflootKillPolicy.attributable(hit.sword(), ageMs) || hit.weaponId().isBlank()) return;
        // REPORTED is keyed by Pokemon UUID rather than entity UUID, so a second entity for the
        // same Pokemon is not reported again.
        if (!REPORTED.add(hit.pokemonUuid())) return;
        while (REPORTED.size() > MAX_REPORTED) REPORTED.remove(REPORTED.iterator().next());
        JsonObject metadata = new JsonObject(); metadata.addProperty("kind", "drifloot_kill");
        // UUIDs in the metadata are sent as 32 hex characters without dashes.
        metadata.addProperty("drifloot_catalog_version", 1); metadata.addProperty("pokemon_uuid", hit.pokemonUuid().toString().replace("-", ""));
        metadata.addProperty("entity_uuid", entityUuid.toString().replace("-", "")); metadata.addProperty("species", hit.species());
        metadata.addProperty("chest_aspect", true); metadata.addProperty("wild", true); metadata.addProperty("weapon_item_id", hit.weaponId());
        metadata.addProperty("weapon_is_sword", true); metadata.addProperty("local_hit_confirmed", true); metadata.addProperty("last_hit_age_ms", Math.max(0L, ageMs));
        metadata.addProperty("health_before_hit", hit.healthBefore());
        // The event key uses the Pokemon UUID with its dashes kept.
        EphemeralActivityTracker.reportMasteryEvent("mastery_drifloot", "drifloot-kill:" + hit.pokemonUuid(), metadata);
    }

    /**
     * Accepts only entities whose registry id is cobblemon:pokemon and that are not a class_1321
     * with a method_6139 value. The reflected Pokemon must have no owner, a species
     * DriflootKillPolicy recognises and aspects that include the chest aspect; its UUID falls back
     * to the entity UUID.
     */
    private static Drifloot inspect(class_1297 entity) {
        if (entity == null || !"cobblemon:pokemon".equals(class_7923.field_41177.method_10221(entity.method_5864()).toString()) || (entity instanceof class_1321 tameable && tameable.method_6139() != null)) return null;
        Object pokemon = call(entity, "getPokemon");
        if (pokemon == null || hasPokemonOwner(pokemon)) return null;
        String species = speciesId(pokemon);
        if (species.isBlank() || !DriflootKillPolicy.hasChestAspect(aspects(entity, pokemon))) return null;
        UUID pokemonUuid = call(pokemon, "getUuid") instanceof UUID uuid ? uuid : entity.method_5667();
        return new Drifloot(species, pokemonUuid, pokemon);
    }
    private static String speciesId(Object pokemon) {
        // Tries getResourceIdentifier, then getName, and returns the first non-blank id from
        // DriflootKillPolicy; call returns null for a null species, so both candidates are then
        // null.
        Object species = call(pokemon, "getSpecies"); Object[] candidates = {call(species, "getResourceIdentifier"), call(species, "getName")};
        for (Object candidate : candidates) { String id = DriflootKillPolicy.driflootSpecies(candidate == null ? null : String.valueOf(candidate)); if (!id.isBlank()) return id; }
        return "";
    }
    /**
     * Unions the string form of every element from the entity's getAspects and the Pokemon's
     * getAspects and getForcedAspects; a result that is not Iterable adds nothing.
     */
    private static Set<String> aspects(class_1297 entity, Object pokemon) {
        Set<String> result = new HashSet<>();
        for (Object raw : new Object[]{call(entity, "getAspects"), call(pokemon, "getAspects"), call(pokemon, "getForcedAspects")})
            if (raw instanceof Iterable<?> values) for (Object value : values) result.add(String.valueOf(value));
        return result;
    }
    /**
     * An Optional owner counts only when present; any other value counts unless its trimmed text
     * is blank, null or none, ignoring case.
     */
    private static boolean hasPokemonOwner(Object pokemon) {
        Object owner = call(pokemon, "getOwnerUUID");
        if (owner instanceof Optional<?> optional) return optional.isPresent();
        if (owner == null) return false; String value = String.valueOf(owner).trim();
        return !value.isBlank() && !value.equalsIgnoreCase("null") && !value.equalsIgnoreCase("none");
    }
    /**
     * A stack counts as a sword if it has tag class_3489.field_42611 or its item is a class_1829;
     * an empty stack never does.
     */
    private static boolean isSword(class_1799 stack) {
        return stack != null && !stack.method_7960() && (stack.method_31573(class_3489.field_42611)
                || stack.method_7909() instanceof class_1829);
    }
    private static boolean isDead(class_1297 entity) {
        return entity instanceof class_1309 living && living.method_29504();
    }
    /**
     * Read in the attack callback: the entity's method_6032 rounded up, so 0.4 gives 1. If that is
     * not positive, the Pokemon's getCurrentHealth is used, floored at 1, and 1 is used when it is
     * missing.
     */
    private static int healthBeforeHit(class_1297 entity, Object pokemon) {
        int health = entity instanceof class_1309 living ? (int) Math.ceil(living.method_6032()) : 0;
        if (health > 0) return health;
        return Math.max(1, call(pokemon, "getCurrentHealth") instanceof Number number ? number.intValue() : 1);
    }
    /**
     * Invokes a public no-argument method by name; a null target, a missing method or any thrown
     * error yields null.
     */
    private static Object call(Object target, String method) {
        if (target == null) return null; try { return target.getClass().getMethod(method).invoke(target); } catch (Throwable ignored) { return null; } }
    /**
     * Clears tracked hits, reported UUIDs and the tick counter.
     */
    private static void reset() { HITS.clear(); REPORTED.clear(); ticks = 0; }
    private record LocalHit(int entityId, UUID pokemonUuid, String species, long attackedAtMs, int healthBefore, boolean sword, String weaponId) {}
    private record Drifloot(String species, UUID pokemonUuid, Object pokemon) {}
}
