package net.velneza.arena;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import net.velneza.npc.NpcData;
import net.velneza.util.AsyncAtomicSnapshotStore;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StructureEditMode {
    private static final Gson GSON = ArenaJson.GSON;
    private static final Logger LOGGER = LoggerFactory.getLogger("StructureEditor");
    private static boolean active;
    private static ArenaDefinition arena;
    private static int baseRevision;
    /**
     * baseMarkers holds the state as loaded. draftMarkers is always rebuilt from it plus the
     * operations, never edited on its own.
     */
    private static final List<Marker> baseMarkers = new ArrayList<>();
    private static final List<Marker> draftMarkers = new ArrayList<>();
    private static JsonArray operations = new JsonArray();
    private static boolean definitionDirty;
    private static AsyncAtomicSnapshotStore recoveryStore;
    private static final Map<String, StructureDialogueDraft> dialogueDrafts = new LinkedHashMap<>();
    private static final Deque<EditorAction> recentActions = new ArrayDeque<>();

    /**
     * Null nested objects are written as empty objects and a null placement as "floor", so a
     * reader of this JSON never meets JSON null for those keys.
     */
    private static JsonObject woJson(WorldObjectData d) {
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("object_id", d.objectId);
        o.addProperty("name", d.name);
        o.addProperty("display_name", d.displayName);
        o.addProperty("display_name_en", d.displayNameEn);
        o.addProperty("is_active", d.isActive);
        o.addProperty("is_invisible", d.isInvisible);
        o.addProperty("is_true_block", d.isTrueBlock);
        o.addProperty("allow_outside_attempt", d.allowOutsideAttempt);
        o.addProperty("type", d.type);
        o.addProperty("sub_type", d.subType);
        o.addProperty("player_name", d.playerName);
        o.addProperty("player_uuid", d.playerUuid);
        o.addProperty("skin_url", d.skinUrl);
        o.addProperty("placement", d.placement == null ? "floor" : d.placement.name().toLowerCase());
        o.addProperty("dimension", d.dimension);
        o.addProperty("x", d.x);
        o.addProperty("y", d.y);
        o.addProperty("z", d.z);
        o.addProperty("yaw", d.yaw);
        o.addProperty("interaction_type", d.interactionType);
        o.addProperty("interaction_target", d.interactionTarget);
        o.addProperty("global_interaction", d.globalInteraction);
        o.addProperty("scale", d.scale);
        o.addProperty("width", d.width);
        o.addProperty("height", d.height);
        o.addProperty("depth", d.depth);
        o.addProperty("alpha", d.alpha);
        o.addProperty("custom_block_mode", d.customBlockMode);
        o.addProperty("custom_block_snap_mode", d.customBlockSnapMode);
        o.addProperty("block_model_id", d.blockModelId);
        o.addProperty("bound_block_id", d.boundBlockId);
        o.addProperty("solid_hitbox", d.solidHitbox);
        o.addProperty("custom_binding_action_type", d.customBindingActionType);
        o.addProperty("custom_binding_step_id", d.customBindingStepId);
        o.addProperty("custom_binding_revision", d.customBindingRevision);
        o.add("custom_binding_action", d.customBindingAction == null ? new JsonObject() : d.customBindingAction.deepCopy());
        o.addProperty("cauldron_preset", d.cauldronPreset);
        o.add("cauldron_recipe", d.cauldronRecipe == null ? new JsonObject() : d.cauldronRecipe.deepCopy());
        o.add("structure_note", d.structureNote == null ? new JsonObject() : d.structureNote.deepCopy());
        o.add("structure_ground_item", d.structureGroundItem == null ? new JsonObject() : d.structureGroundItem.deepCopy());
        o.add("structure_way_pad", d.structureWayPad == null ? new JsonObject() : d.structureWayPad.deepCopy());
        o.addProperty("visibility_default", d.visibilityDefault);
        o.addProperty("visibility_cond_var", d.visibilityCondVar);
        o.addProperty("visibility_cond_op", d.visibilityCondOp);
        o.addProperty("visibility_cond_val", d.visibilityCondVal);
        o.addProperty("leaderboard_type", d.leaderboardType);
        o.addProperty("leaderboard_limit", d.leaderboardLimit);
        o.addProperty("structure_id", d.structureId);
        o.addProperty("component_revision", d.componentRevision);
        return o;
    }

    /**
     * Round-trips through JSON so the target shares no nested JsonObject with the source. Every
     * listed field is overwritten, but the target keeps its own id.
     */
    private static void copyWo(WorldObjectData from, WorldObjectData to) {
        WorldObjectData copy = WorldObjectData.fromJson(woJson(from));
        to.objectId = copy.objectId;
        to.name = copy.name;
        to.displayName = copy.displayName;
        to.displayNameEn = copy.displayNameEn;
        to.isActive = copy.isActive;
        to.isInvisible = copy.isInvisible;
        to.isTrueBlock = copy.isTrueBlock;
        to.allowOutsideAttempt = copy.allowOutsideAttempt;
        to.visibilityDefault = copy.visibilityDefault;
        to.visibilityCondVar = copy.visibilityCondVar;
        to.visibilityCondOp = copy.visibilityCondOp;
        to.visibilityCondVal = copy.visibilityCondVal;
        to.structureId = copy.structureId;
        to.componentRevision = copy.componentRevision;
        to.type = copy.type;
        to.subType = copy.subType;
        to.playerName = copy.playerName;
        to.playerUuid = copy.playerUuid;
        to.skinUrl = copy.skinUrl;
        to.placement = copy.placement;
        to.dimension = copy.dimension;
        to.x = copy.x;
        to.y = copy.y;
        to.z = copy.z;
        to.yaw = copy.yaw;
        to.interactionType = copy.interactionType;
        to.interactionTarget = copy.interactionTarget;
        to.scale = copy.scale;
        to.width = copy.width;
        to.height = copy.height;
        to.depth = copy.depth;
        to.alpha = copy.alpha;
        to.customBlockMode = copy.customBlockMode;
        to.customBlockSnapMode = copy.customBlockSnapMode;
        to.blockModelId = copy.blockModelId;
        to.boundBlockId = copy.boundBlockId;
        to.solidHitbox = copy.solidHitbox;
        to.customBindingActionType = copy.customBindingActionType;
        to.customBindingStepId = copy.customBindingStepId;
        to.customBindingRevision = copy.customBindingRevision;
        to.customBindingAction = copy.customBindingAction.deepCopy();
        to.cauldronPreset = copy.cauldronPreset;
        to.cauldronRecipe = copy.cauldronRecipe.deepCopy();
        to.structureNote = copy.structureNote.deepCopy();
        to.structureGroundItem = copy.structureGroundItem.deepCopy();
        to.structureWayPad = copy.structureWayPad.deepCopy();
        to.leaderboardType = copy.leaderboardType;
        to.leaderboardLimit = copy.leaderboardLimit;
    }

    private static JsonObject definitionJson() { return arena == null ? new JsonObject() : GSON.toJsonTree(arena).getAsJsonObject(); }

    private static void applyDefinition(JsonObject value) { StructureEditorSnapshotCodec.mergeEditableDefinition(arena, value); }

    /**
     * Falls back to the working directory when there is no client instance.
     */
    private static Path recoveryPath() {
        class_310 mc = class_310.method_1551();
        Path root = mc == null ? Path.of(".") : mc.field_1697.toPath();
        return root.resolve("config").resolve("velneza_structure_edit_recovery.json");
    }

    /**
     * Created once on first use. Write failures are logged as warnings and never thrown to the
     * editor.
     */
    private static AsyncAtomicSnapshotStore recoveryStore() {
        if (recoveryStore == null) recoveryStore = new AsyncAtomicSnapshotStore(recoveryPath(),
                error -> LOGGER.warn("Structure recovery save deferred: {}", error.getMessage()));
        return recoveryStore;
    }

    /**
     * No-op while inactive or without an arena. The snapshot is built on the calling thread, and
     * operations are deep-copied, so edits made before the queued write runs do not leak into it.
     */
    private static void persistRecovery() {
        if (!active || arena == null) return;
        JsonObject root = new JsonObject(); root.addProperty("version", 1); root.addProperty("structure_id", arena.canonicalId());
        root.addProperty("base_revision", baseRevision); root.addProperty("definition_dirty", definitionDirty);
        // The owner is the uuid without dashes, in lower case, or empty with no player.
        // loadRecovery compares against the same form.
        class_310 mc = class_310.method_1551(); root.addProperty("owner_uuid", mc.field_1724 == null ? "" : mc.field_1724.method_5845().replace("-", "").toLowerCase());
        root.add("operations", operations.deepCopy()); root.add("definition", definitionJson());
        recoveryStore().submit(() -> GSON.toJson(root));
    }

    /**
     * A snapshot is applied only when structure id, base revision and owner uuid all match the
     * current session, so a draft made against another revision or by another player is never
     * replayed. Any read or parse failure, including a null arena, leaves the state untouched.
     */
    private static void loadRecovery() {
        try {
            Path file = recoveryPath(); if (!Files.isRegularFile(file)) return;
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            class_310 mc = class_310.method_1551(); String owner = mc.field_1724 == null ? "" : mc.field_1724.method_5845().replace("-", "").toLowerCase();
            // A missing base_revision reads as -1, which rejects the file for any non-negative
            // revision.
            if (!arena.canonicalId().equals(str(root, "structure_id")) || baseRevision != numInt(root, "base_revision", -1) || !owner.equals(str(root, "owner_uuid"))) return;
            // Operations are replaced before the markers are rebuilt, because the rebuild replays
            // them over the base markers.
            if (root.has("operations") && root.get("operations").isJsonArray()) operations = root.getAsJsonArray("operations").deepCopy();
            if (root.has("definition") && root.get("definition").isJsonObject()) applyDefinition(root.getAsJsonObject("definition"));
            definitionDirty = root.has("definition_dirty") && root.get("definition_dirty").getAsBoolean(); rebuildDraftMarkers();
            if (dirty()) message("§e[Structure] Brouillon local récupéré (" + operations.size() + " opérations).");
        } catch (Exception ignored) {}
    }

    /**
     * The draft is the base markers plus every operation replayed in order. The base is copied so
     * replays never change it. Later operations win: an ARCHIVE_ entry removes a marker that an
     * earlier upsert added.
     */
    private static void rebuildDraftMarkers() {
        draftMarkers.clear();
        baseMarkers.forEach(marker -> draftMarkers.add(marker.copy()));
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) continue;
            JsonObject op = element.getAsJsonObject();
            String type = str(op, "type");
            // temp_id takes precedence over id. Ids starting with "tmp:" mark components not yet
            // saved, so their marker and dialogue are flagged as not existing.
            String id = !str(op, "temp_id").isBlank() ? str(op, "temp_id") : str(op, "id");
            if (id.isBlank()) continue;
            if (type.startsWith("ARCHIVE_")) { draftMarkers.removeIf(marker -> marker.id.equals(id)); if ("ARCHIVE_DIALOGUE".equals(type)) dialogueDrafts.remove(id); continue; }
            if (!op.has("data") || !op.get("data").isJsonObject()) continue;
            JsonObject data = op.getAsJsonObject("data").deepCopy();
            // The kind comes from the type's suffix. Types ending in neither NPC nor WORLD_OBJECT
            // are ignored unless they are UPSERT_DIALOGUE.
            Kind kind = type.endsWith("NPC") ? Kind.NPC : type.endsWith("WORLD_OBJECT") ? Kind.WORLD_OBJECT : null;
            if (kind != null) upsertDraftMarker(new Marker(kind, id, data, !id.startsWith("tmp:")));
            else if ("UPSERT_DIALOGUE".equals(type)) {
                data.addProperty("id", id); dialogueDrafts.put(id, StructureDialogueDraft.fromJson(data, !id.startsWith("tmp:")));
            }
        }
    }

    private static void clearRecovery() { recoveryStore().delete(); }

    /**
     * Returns null when the value is absent or not an object. Missing keys default to a box of ±32
     * horizontally, -64 to 320 vertically, and an anchor distance of 256.
     */
    private static StructurePlacementPolicy.Bounds parseBounds(JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject o = element.getAsJsonObject();
        return new StructurePlacementPolicy.Bounds(
                num(o, "x1", -32), num(o, "y1", -64), num(o, "z1", -32),
                num(o, "x2", 32), num(o, "y2", 320), num(o, "z2", 32),
                num(o, "max_anchor_distance", 256));
    }

    /**
     * A missing http_status counts as 200. Any "error" key fails the response even with a 2xx
     * status.
     */
    private static boolean ok(JsonObject value) {
        return value != null && numInt(value, "http_status", 200) >= 200 && numInt(value, "http_status", 200) < 300 && !value.has("error");
    }
    private static String error(JsonObject value) { return value == null || !value.has("error") ? "structure_editor_unavailable" : str(value, "error"); }

    /**
     * Only the first field error is reported, as in "zone invalide · field · code".
     */
    private static String commitError(JsonObject value) {
        String code = error(value);
        if (value != null && "structure_zone_definition_invalid".equals(code) && value.has("field_errors") && value.get("field_errors").isJsonArray() && !value.getAsJsonArray("field_errors").isEmpty()) {
            JsonObject issue = value.getAsJsonArray("field_errors").get(0).getAsJsonObject();
            return "zone invalide · " + str(issue, "field") + " · " + str(issue, "code");
        }
        if ("structure_temp_id_unresolved".equals(code) && value != null) {
            String step = str(value, "step_id"), field = str(value, "field"), temp = str(value, "temp_id");
            return "référence temporaire non résolue" + (step.isBlank() ? "" : " · étape " + step) + (field.isBlank() ? "" : " · " + field) + (temp.isBlank() ? "" : " · " + temp);
        }
        return code;
    }
    /**
     * Walks to the innermost cause, stopping on a self-referencing cause. It falls back to the
     * outer error's class name when that message is blank. Text is cut at 180 characters: a
     * 200-character message becomes 177 characters plus "…".
     */
    private static String initializationError(Throwable error) {
        Throwable cause = error;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        String detail = cause.getMessage();
        if (detail == null || detail.isBlank()) detail = error.getClass().getSimpleName();
        detail = detail.replace('\n', ' ').replace('\r', ' ').trim();
        return detail.length() > 180 ? detail.substring(0, 177) + "…" : detail;
    }
    private static String lockedError(JsonObject value) {
        String code = error(value);
        if ("structure_edit_locked".equals(code) && value != null && value.has("lease") && value.get("lease").isJsonObject()) {
            String name = str(value.getAsJsonObject("lease"), "editor_name");
            return "Structure déjà éditée" + (name.isBlank() ? "" : " par " + name);
        }
        // Unrecognised codes are passed through unchanged.
        return switch (code) {
            case "structure_instance_mismatch", "structure_editor_wrong_instance", "structure_editor_context_forged" -> "Rejoignez la dimension et l'instance liées à cette Structure.";
            case "structure_feature_permit_required" -> "Cette Structure ne possède pas le permis Feature requis.";
            case "structure_management_required" -> "Vous n'êtes pas owner/adjoint autorisé de cette Structure.";
            case "restore_structure_before_edit" -> "Restaurez cette Structure archivée avant de l'éditer.";
            case "Unauthorized: Invalid or expired session", "authenticated_session_required" -> "Session joueur expirée : la resynchronisation automatique a échoué.";
            case "structure_editor_request_timeout" -> "Le backend n'a pas répondu sous 18 secondes. Réessayez ; aucun bail fantôme ne sera utilisé.";
            case "structure_editor_network_error" -> "Backend Structure inaccessible. Vérifiez la connexion puis réessayez.";
            case "structure_editor_anchor_required", "structure_editor_anchor_invalid" -> "Le backend n'a pas reçu une position de départ valide pour la freecam.";
            case "structure_bootstrap_zone_required" -> "Définissez la première zone de la Structure avant de sauvegarder ses composants.";
            default -> code;
        };
    }

    /**
     * These accessors never throw. A missing key, JSON null or wrong type gives "" or the
     * fallback.
     */
    private static String str(JsonObject value, String key) { try { return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; } }
    private static double num(JsonObject value, String key, double fallback) { try { return value.has(key) ? value.get(key).getAsDouble() : fallback; } catch (Exception ignored) { return fallback; } }
    private static int numInt(JsonObject value, String key, int fallback) { try { return value.has(key) ? value.get(key).getAsInt() : fallback; } catch (Exception ignored) { return fallback; } }
    private static boolean isBoundCustomBlock(JsonObject value) {
        return value != null && "custom_block".equalsIgnoreCase(str(value, "type"))
                && "BOUND_BLOCK".equalsIgnoreCase(str(value, "custom_block_mode"));
    }
    private static boolean isGridCustomBlock(JsonObject value) {
        return value != null && "custom_block".equalsIgnoreCase(str(value, "type"))
                && "MODEL".equalsIgnoreCase(str(value, "custom_block_mode"))
                && "BLOCK".equalsIgnoreCase(str(value, "custom_block_snap_mode"));
    }

    /**
     * A null marker gets 1×1×1 and any non-world-object gets 0.9×2×0.9. For an arena_door, width
     * and depth are at least 0.125, a height up to 1.001 becomes 2, and scale is at least 0.1. For
     * example, w=1, h=1, d=0.1 at scale 1.5 gives 1.5×3.0×0.1875.
     */
    private static StructurePlacementPolicy.Footprint ghostFootprint(Marker marker) {
        if (marker == null) return StructurePlacementPolicy.Footprint.of(1.0, 1.0, 1.0);
        if (marker.kind != Kind.WORLD_OBJECT) return StructurePlacementPolicy.Footprint.of(0.9, 2.0, 0.9);
        double w = num(marker.data, "width", 1.0), h = num(marker.data, "height", 1.0), d = num(marker.data, "depth", 1.0);
        if ("arena_door".equalsIgnoreCase(str(marker.data, "type"))) {
            double scale = Math.max(0.1, num(marker.data, "scale", 1.0));
            return StructurePlacementPolicy.Footprint.of(Math.max(0.125, w) * scale, (h <= 1.001 ? 2.0 : h) * scale, Math.max(0.125, d) * scale);
        }
        return StructurePlacementPolicy.Footprint.of(w, h, d);
    }
    /**
     * Mutates the object in place.
     */
    private static void forceGridShape(JsonObject value) { value.addProperty("width", 1); value.addProperty("height", 1); value.addProperty("depth", 1); value.addProperty("yaw", 0); value.addProperty("placement", "floor"); }
    /**
     * Case-insensitive. A blank or unknown value gives FLOOR.
     */
    private static WorldObjectData.Placement placement(JsonObject value) { try { return WorldObjectData.Placement.valueOf(str(value, "placement").toUpperCase(Locale.ROOT)); } catch (Exception ignored) { return WorldObjectData.Placement.FLOOR; } }
    /**
     * Tries display name, then name, then object_id, then the marker id. Labels over 54 characters
     * become 51 characters plus "…".
     */
    private static String markerLabel(Marker marker) {
        if (marker == null || marker.data == null) return "Composant";
        String label = str(marker.data, "display_name"); if (label.isBlank()) label = str(marker.data, "name");
        if (label.isBlank()) label = str(marker.data, "object_id"); if (label.isBlank()) label = marker.id;
        return label.length() > 54 ? label.substring(0, 51) + "…" : label;
    }
    /**
     * Newest first, keeping at most 8.
     */
    private static void recordAction(String label) { recentActions.addFirst(new EditorAction(System.currentTimeMillis(), label)); while (recentActions.size() > 8) recentActions.removeLast(); }
    /**
     * Silently dropped when there is no client or player.
     */
    private static void message(String value) { class_310 mc = class_310.method_1551(); if (mc != null && mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(value), false); }

    public enum Tool { SELECT, PLACE, MOVE, ROTATE, BIND_BLOCK, ZONE, WARP }
    public enum Kind { NPC, WORLD_OBJECT, BINDING, ZONE, WARP }
    public record EditorAction(long atMs, String label) {}
    public static final class Marker {
        public Kind kind; public String id; public JsonObject data; public boolean existing; public boolean valid = true;
        Marker(Kind kind, String id, JsonObject data, boolean existing) { this.kind = kind; this.id = id; this.data = data; this.existing = existing; }
        /**
         * The data is deep-copied. valid is not carried over, so the copy starts as true.
         */
        Marker copy() { return new Marker(kind, id, data.deepCopy(), existing); }
        /**
         * Missing coordinates read as 0.
         */
        class_243 pos() { return new class_243(num(data, "x", 0), num(data, "y", 0), num(data, "z", 0)); }
    }
    private record DraftState(JsonArray operations, List<Marker> markers, JsonObject definition, boolean definitionDirty, Map<String, StructureDialogueDraft> dialogues) {}
    private static final class GuardRouteCapture { final NpcData npc; final Consumer<JsonObject> onComplete; String guardId = ""; JsonObject config;
        GuardRouteCapture(NpcData npc, Consumer<JsonObject> onComplete) { this.npc = copyNpc(npc); this.onComplete = onComplete; } }
}
