/*
 * Turns player interactions during an arena attempt with blocks, block entities, entities, NPCs
 * and world objects into binding activations sent to the backend. refresh loads the attempt's
 * bindings and an interaction token into shared static state. The handle methods scan those
 * bindings in order and activate the first one whose kind, dimension, position and target fields
 * match. send throttles each binding, attaches evidence and a rising sequence number, and reloads
 * the bindings when the server rejects the token. completeViaBinding redeems each registered step
 * challenge once, and its receipt marks attempt steps.
 */
package net.velneza.arena;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.velneza.npc.NpcData;
import net.velneza.util.VelneZaTime;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_1297;
import net.minecraft.class_1534;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_7923;

public final class StructureBindingClient {
    /**
     * Bindings in the order the server listed them; the handle methods stop at the first match, so
     * that order decides which binding fires. The copy-on-write list lets them iterate while the
     * fetch callback appends.
     */
    private static final List<JsonObject> ACTIVE = new CopyOnWriteArrayList<>();
    /**
     * Last activation time per binding id, in monotonic milliseconds; refresh keeps it and only
     * reset clears it.
     */
    private static final Map<String, Long> COOLDOWN = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> STEP_CHALLENGES = new ConcurrentHashMap<>();
    private static volatile String arenaId = "";
    private static volatile String runtimeToken = "";
    /**
     * Set to 0 by refresh and reset, so the first activation under a new token carries sequence 1.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private StructureBindingClient() {
    }

    /**
     * Clears bindings, token and sequence at once, so interactions before the response arrives
     * match nothing; cooldowns and step challenges stay. A null arena or a blank canonical id
     * leaves the state empty and sends no request.
     */
    public static void refresh(ArenaDefinition arena) {
        ACTIVE.clear();
        runtimeToken = "";
        SEQUENCE.set(0L);
        arenaId = arena == null ? "" : arena.canonicalId();
        if (arenaId.isBlank()) {
            return;
        }
        String requestedAttempt = ArenaAttemptState.current.attemptId;
        StructureItemApi.runtimeBindings(arenaId, requestedAttempt).thenAccept(json -> {
            // Discards the response if another refresh changed the arena or the attempt changed
            // meanwhile, so stale bindings and tokens never land. arena is non-null here because a
            // null arena returned early.
            if (!arenaId.equals(arena.canonicalId())
                || !Objects.equals(requestedAttempt, ArenaAttemptState.current.attemptId)) {
                return;
            }
            if (json.has("interaction_token")) {
                runtimeToken = json.get("interaction_token").getAsString();
            }
            if (json.has("bindings")) {
                for (JsonElement e : json.getAsJsonArray("bindings")) {
                    ACTIVE.add(e.getAsJsonObject());
                }
            }
            // The group restore runs on the client executor rather than the HTTP callback thread,
            // after every binding has been added.
            class_310.method_1551()
                    .execute(() -> StructureComponentGroupState.restore(
                            requestedAttempt,
                            ArenaAttemptState.current.variables,
                            ACTIVE
                    ));
        });
    }

    public static void reset() {
        ACTIVE.clear();
        COOLDOWN.clear();
        STEP_CHALLENGES.clear();
        arenaId = "";
        runtimeToken = "";
        SEQUENCE.set(0L);
    }

    /**
     * Null or blank ids and null payloads are ignored. Registering a step again replaces its
     * payload, and the deep copy keeps later edits by the caller out of the stored challenge.
     */
    public static void registerStepChallenge(String stepId, JsonObject payload) {
        if (stepId != null && !stepId.isBlank() && payload != null) {
            STEP_CHALLENGES.put(stepId, payload.deepCopy());
        }
    }

    /**
     * Returns true once a submission starts, not when it succeeds; the result arrives later on the
     * client executor. Removing the entry first makes each challenge single-use, and a payload
     * with a blank challenge_id is dropped and returns false.
     */
    public static boolean completeViaBinding(String stepId) {
        JsonObject payload = STEP_CHALLENGES.remove(stepId);
        if (payload == null) {
            return false;
        }
        String challenge = str(payload, "challenge_id");
        if (challenge.isBlank()) {
            return false;
        }
        StructureItemApi.submitBinding(
                str(payload, "binding_id"),
                str(payload, "attempt_id"),
                challenge,
                ""
        ).thenAccept(result -> class_310.method_1551().execute(() -> {
            if (result.has("error")) {
                if (class_310.method_1551().field_1724 != null) {
                    class_310.method_1551().field_1724.method_7353(
                            class_2561.method_43470("§c[Structure] " + result.get("error").getAsString()),
                            false
                    );
                }
                return;
            }
            JsonObject receipt = result.has("receipt") && result.get("receipt").isJsonObject()
                    ? result.getAsJsonObject("receipt")
                    : null;
            // Each steps_completed entry marks a step with its boolean, and triggers are rechecked
            // once, after all entries are written.
            if (receipt != null && receipt.has("steps_completed")) {
                JsonObject steps = receipt.getAsJsonObject("steps_completed");
                for (String key : steps.keySet()) {
                    ArenaAttemptState.markStep(key, steps.get(key).getAsBoolean());
                }
                ArenaManager.checkActiveTriggers();
            }
        }));
        return true;
    }

    public static boolean handleBlock(class_2338 pos) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || !ArenaAttemptState.current.inProgress) {
            return false;
        }
        String dim = mc.field_1687.method_27983().method_29177().toString();
        for (JsonObject b : ACTIVE) {
            String kind = str(b, "target_kind");
            if (!"BLOCK".equals(kind) && !"BLOCK_ENTITY".equals(kind)) {
                continue;
            }
            // Coordinates must match exactly. integer() floors stored values (10.7 gives 10, -0.5
            // gives -1) and gives Integer.MIN_VALUE for a missing or non-numeric field, so such a
            // binding misses real positions.
            if (!dim.equalsIgnoreCase(str(b, "dimension"))
                || integer(b, "x") != pos.method_10263() || integer(b, "y") != pos.method_10264()
                || integer(b, "z") != pos.method_10260()) {
                continue;
            }
            JsonObject target = obj(b, "target");
            String customKey = str(target, "custom_block_object_key");
            // A custom block object must be cached, active, visible and not hidden by its
            // component group; otherwise the next binding is tried.
            if (!customKey.isBlank()) {
                WorldObjectData object = WorldObjectCache.getByNameOrId(customKey);
                if (object == null || !object.isActive || object.isInvisible
                    || StructureComponentGroupState.hides(object)) {
                    continue;
                }
            }
            String expected = str(target, "block_id");
            String actual = class_7923.field_41175.method_10221(mc.field_1687.method_8320(pos).method_26204())
                    .toString();
            // A blank block_id accepts any block; otherwise the registry ids must match, ignoring
            // case.
            if (!expected.isBlank() && !expected.equalsIgnoreCase(actual)) {
                continue;
            }
            if ("BLOCK_ENTITY".equals(kind)) {
                class_2586 be = mc.field_1687.method_8321(pos);
                if (be == null) {
                    continue;
                }
            }
            send(b, kind, dim, pos, "");
            return true;
        }
        return false;
    }

    /**
     * Entity bindings match by proximity: each axis of the floored entity position may differ by
     * up to 2, so a binding at x 10 accepts entities at 8 through 12 but not 13.
     */
    public static boolean handleEntity(class_1297 entity) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || !ArenaAttemptState.current.inProgress) {
            return false;
        }
        String dim = mc.field_1687.method_27983().method_29177().toString();
        for (JsonObject b : ACTIVE) {
            if (!"ENTITY_VARIANT".equals(str(b, "target_kind")) || !dim.equalsIgnoreCase(str(b, "dimension"))) {
                continue;
            }
            class_2338 p = class_2338.method_49638(entity.method_19538());
            if (Math.abs(integer(b, "x") - p.method_10263()) > 2 || Math.abs(integer(b, "y") - p.method_10264()) > 2
                || Math.abs(integer(b, "z") - p.method_10260()) > 2) {
                continue;
            }
            String variant = "";
            // Only paintings supply a variant, their registry key. Other entities send an empty
            // variant and so pass only bindings whose expected variant is blank.
            if (entity instanceof class_1534 painting) {
                variant = painting.method_43404().method_40230()
                    .map(k -> k.method_29177().toString()).orElse("");
            }
            String expected = str(obj(b, "target"), "variant");
            if (!expected.isBlank() && !expected.equalsIgnoreCase(variant)) {
                continue;
            }
            send(b, "ENTITY_VARIANT", dim, p, variant);
            return true;
        }
        return false;
    }

    public static boolean handleNpc(NpcData npc) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || npc == null || npc.id == null || !ArenaAttemptState.current.inProgress) {
            return false;
        }
        String dim = mc.field_1687.method_27983().method_29177().toString();
        for (JsonObject b : ACTIVE) {
            if (!"NPC".equals(str(b, "target_kind")) || !dim.equalsIgnoreCase(str(b, "dimension"))) {
                continue;
            }
            String expected = str(obj(b, "target"), "npc_id");
            // There is no position check: NPCs match on id alone, ignoring case.
            if (!expected.equalsIgnoreCase(npc.id)) {
                continue;
            }
            send(b, "NPC", dim, npc.x, npc.y, npc.z, npc.id);
            return true;
        }
        return false;
    }

    public static boolean handleWorldObject(WorldObjectData worldObject) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || worldObject == null || !ArenaAttemptState.current.inProgress) {
            return false;
        }
        String dim = mc.field_1687.method_27983().method_29177().toString();
        for (JsonObject b : ACTIVE) {
            if (!"WORLD_OBJECT".equals(str(b, "target_kind"))
                || !dim.equalsIgnoreCase(str(b, "dimension"))) {
                continue;
            }
            JsonObject target = obj(b, "target");
            String expected = str(target, "world_object_id");
            String key = str(target, "world_object_key");
            String id = worldObject.id == null ? "" : worldObject.id;
            String objectKey = worldObject.objectId == null ? "" : worldObject.objectId;
            // Skipped only when both tests fail: world_object_id against id, and world_object_key
            // against objectId. Blank fields never match, so a binding with both fields blank is
            // never used.
            if ((expected.isBlank() || !expected.equalsIgnoreCase(id))
                && (key.isBlank() || !key.equalsIgnoreCase(objectKey))) {
                continue;
            }
            send(b, "WORLD_OBJECT", dim, worldObject.x, worldObject.y, worldObject.z,
                    !id.isBlank() ? id : objectKey);
            return true;
        }
        return false;
    }

    private static void send(JsonObject b, String kind, String dim, class_2338 pos, String variant) {
        send(b, kind, dim, pos.method_10263(), pos.method_10264(), pos.method_10260(), variant);
    }

    private static void send(
            JsonObject b,
            String kind,
            String dim,
            double x,
            double y,
            double z,
            String variant
    ) {
        // Throttle: after an activation at 1000 ms, one at 1500 ms is dropped and one at 1800 ms
        // passes. A stored 0 means no activation has been recorded.
        String id = str(b, "binding_id");
        long now = VelneZaTime.monotonicMillis();
        long prior = COOLDOWN.getOrDefault(id, 0L);
        if (prior > 0L && now - prior < 750L) {
            return;
        }
        if (runtimeToken.isBlank()) {
            return;
        }
        COOLDOWN.put(id, now);
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            return;
        }
        JsonObject evidence = new JsonObject();
        evidence.addProperty("target_kind", kind);
        evidence.addProperty("dimension", dim);
        evidence.addProperty("x", x);
        evidence.addProperty("y", y);
        evidence.addProperty("z", z);
        evidence.addProperty("variant", variant);
        evidence.addProperty("component_id", variant);
        // Block kinds also report the block currently at the position, read back from the
        // coordinates.
        if ("BLOCK".equals(kind) || "BLOCK_ENTITY".equals(kind)) {
            class_2338 pos = class_2338.method_49637(x, y, z);
            evidence.addProperty(
                    "block_id",
                    class_7923.field_41175.method_10221(mc.field_1687.method_8320(pos).method_26204()).toString()
            );
        }
        JsonObject playerPosition = new JsonObject();
        playerPosition.addProperty("x", mc.field_1724.method_23317());
        playerPosition.addProperty("y", mc.field_1724.method_23318());
        playerPosition.addProperty("z", mc.field_1724.method_23321());
        evidence.add("player_position", playerPosition);
        StructureItemApi.activateBinding(
                id,
                ArenaAttemptState.current.attemptId,
                runtimeToken,
                SEQUENCE.incrementAndGet(),
                evidence
        ).thenAccept(result -> {
            // Successful activations need no client action, so only errors are handled.
            if (!result.has("error")) {
                return;
            }
            String code = result.get("error").getAsString();
            // Chat output and any reload run on the client executor. An invalid-token error
            // reloads the bindings for the active arena, which fetches a fresh token and restarts
            // the sequence.
            mc.execute(() -> {
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470("§c[Structure] " + code), false);
                }
                if ("binding_runtime_token_invalid".equals(code)
                    && ArenaManager.activeArena != null) {
                    refresh(ArenaManager.activeArena);
                }
            });
        });
    }

    /**
     * Missing or non-object values become an empty object, so chained str lookups yield empty
     * strings.
     */
    private static JsonObject obj(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject();
    }

    private static String str(JsonObject o, String k) {
        // Returns an empty string for a null object, a missing key or a JSON null.
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static int integer(JsonObject o, String k) {
        try {
            return (int) Math.floor(o.get(k).getAsDouble());
        } catch (Exception e) {
            return Integer.MIN_VALUE;
        }
    }
}
