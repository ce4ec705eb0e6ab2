package net.velneza.arena;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import net.velneza.arena.gui.StructureGuardEditorScreen;
import net.velneza.npc.NpcData;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;

public final class StructureEditMode {
    public enum Tool { SELECT, PLACE, MOVE, ROTATE, BIND_BLOCK, ZONE, WARP }
    public enum Kind { NPC, WORLD_OBJECT, BINDING, ZONE, WARP }

    public static final class Marker {
        Marker(Kind kind, String id, JsonObject data, boolean existing) {
            this.kind = kind; this.id = id; this.data = data; this.existing = existing;
        }
        Marker copy() { return new Marker(kind, id, data.deepCopy(), existing); }
        class_243 pos() { return new class_243(num(data, "x", 0), num(data, "y", 0), num(data, "z", 0)); }
        public Kind kind; public String id; public JsonObject data; public boolean existing; public boolean valid = true;
    }

    private static final class GuardRouteCapture {
        final NpcData npc;
        final Consumer<JsonObject> onComplete;
        String guardId = "";
        JsonObject config;
        GuardRouteCapture(NpcData npc, Consumer<JsonObject> onComplete) {
            this.npc = copyNpc(npc);
            this.onComplete = onComplete;
        }
    }

    private static boolean active;
    private static boolean readOnly;
    private static ArenaDefinition arena;
    private static Tool tool = Tool.SELECT;
    private static Marker ghost;
    private static Marker selected;
    private static final List<Marker> draftMarkers = new ArrayList<>();
    private static final List<JsonObject> snapshotBindings = new ArrayList<>();
    private static final List<JsonObject> snapshotItems = new ArrayList<>();
    private static final List<JsonObject> snapshotItemLinks = new ArrayList<>();
    private static final List<JsonObject> snapshotCampaignStepRefs = new ArrayList<>();
    private static JsonArray operations = new JsonArray();
    private static String status = "";
    private static boolean definitionDirty;
    private static class_243 transformOrigin;
    private static char axisLock;
    private static String ghostGraphStepId = "";
    private static boolean ghostCreatedGraphNode;
    private static boolean autoFacePlacement;
    private static Runnable repeatPlacementAction;
    private static GuardRouteCapture guardRouteCapture;
    private static String pendingNewGuardNpcId = "";

    /**
     * Counts bindings on the steps, active and unarchived items granted by them (a missing field
     * means active and not archived), and PENDING or ACCEPTED item links they consume (compared
     * ignoring case).
     */
    private static int graphDeletionDependencyCount(List<String> stepIds) {
        int count = 0;
        for (JsonObject binding : currentBindings()) {
            if (stepIds.contains(str(binding, "step_id"))) count++;
        }
        for (JsonObject item : snapshotItems) {
            if (stepIds.contains(str(item, "grant_step_id"))
                    && (!item.has("active") || item.get("active").getAsBoolean())
                    && (!item.has("archived") || !item.get("archived").getAsBoolean())) {
                count++;
            }
        }
        for (JsonObject link : snapshotItemLinks) {
            if (stepIds.contains(str(link, "consumer_step_id"))
                    && List.of("PENDING", "ACCEPTED").contains(str(link, "status").toUpperCase(Locale.ROOT))) {
                count++;
            }
        }
        return count;
    }

    public static boolean hasCampaignBlocker(ArenaQuestStep node) {
        // A null node has no blocker.
        return node != null && hasCampaignBlocker(List.of(node.getStepIdStr()));
    }

    private static boolean hasCampaignBlocker(List<String> ids) {
        return snapshotCampaignStepRefs.stream()
                .anyMatch(ref -> ids.contains(str(ref, "completion_step_id")));
    }

    /**
     * True when a binding on the steps is the interaction target of a custom_block world object
     * still in the draft. The type is compared ignoring case, the id exactly.
     */
    private static boolean hasSurvivingCustomBindingDependency(List<String> stepIds) {
        for (JsonObject binding : currentBindings()) {
            if (!stepIds.contains(str(binding, "step_id"))) continue;
            String id = str(binding, "binding_id");
            boolean custom = draftMarkers.stream().anyMatch(marker ->
                    marker.kind == Kind.WORLD_OBJECT
                    && "custom_block".equalsIgnoreCase(str(marker.data, "type"))
                    && id.equals(str(marker.data, "interaction_target")));
            if (custom) return true;
        }
        return false;
    }

    private static void queueRemovedStepBindings(List<String> stepIds) {
        for (JsonObject binding : currentBindings()) {
            if (stepIds.contains(str(binding, "step_id"))) queueBindingArchive(binding);
        }
    }

    /**
     * Builds the effective binding list by replaying staged operations over the snapshot in order.
     * A later UPSERT_BINDING replaces an earlier entry with the same id, and ARCHIVE_BINDING drops
     * it. An id that is replaced keeps its first position, because LinkedHashMap keeps insertion
     * order.
     */
    private static List<JsonObject> currentBindings() {
        Map<String, JsonObject> values = new LinkedHashMap<>();
        for (JsonObject binding : snapshotBindings) {
            // A snapshot binding with no "active" field counts as active. Only an explicit false
            // hides it.
            if (binding.has("active") && !binding.get("active").getAsBoolean()) continue;
            values.put(str(binding, "binding_id"), binding);
        }
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) continue;
            JsonObject op = element.getAsJsonObject();
            JsonObject data = op.has("data") && op.get("data").isJsonObject()
                    ? op.getAsJsonObject("data") : new JsonObject();
            // An operation's key is the data's binding_id, then its temp_id, then its id. This
            // matches snapshot entries, which are keyed by binding_id.
            String id = !str(data, "binding_id").isBlank() ? str(data, "binding_id")
                    : !str(op, "temp_id").isBlank() ? str(op, "temp_id") : str(op, "id");
            if ("UPSERT_BINDING".equals(str(op, "type"))) values.put(id, data);
            else if ("ARCHIVE_BINDING".equals(str(op, "type"))) values.remove(id);
        }
        return new ArrayList<>(values.values());
    }

    private static int queueBindingsForComponentArchive(Marker marker) {
        if (marker == null) return 0;
        int count = 0;
        for (JsonObject binding : currentBindings()) {
            if (StructureBindingTargetPolicy.targets(marker, binding)) {
                queueBindingArchive(binding);
                count++;
            }
        }
        return count;
    }

    /**
     * A blank id is ignored. Any earlier staged operations for the id are dropped first, so at
     * most one archive is queued for it.
     */
    private static void queueBindingArchive(JsonObject binding) {
        String id = str(binding, "binding_id");
        if (id.isBlank()) return;
        removeBindingOperations(id);
        // A "tmp:" binding exists only in the draft. Dropping its staged operations removes it, so
        // no ARCHIVE_BINDING is sent.
        if (id.startsWith("tmp:")) return;
        JsonObject operation = new JsonObject();
        operation.addProperty("type", "ARCHIVE_BINDING");
        operation.addProperty("id", id);
        operation.addProperty("expected_revision",
                originalExpectedRevision(id, numInt(binding, "revision", 1)));
        operations.add(operation);
    }

    /**
     * Counts the bindings without queueing any archive.
     */
    public static int linkedBindingCount(Marker marker) {
        int count = 0;
        for (JsonObject binding : currentBindings()) {
            if (StructureBindingTargetPolicy.targets(marker, binding)) count++;
        }
        return count;
    }

    private static int updateGraphForArchive(Marker marker, boolean removeLinkedNodes) {
        if (arena == null || marker == null) return 0;
        final int changed;
        if (marker.kind == Kind.NPC) {
            // The policies get a deep copy, so the marker's own JSON is never the object they act
            // on. Only NPC and world-object markers affect the graph.
            NpcData npc = NpcData.fromJson(marker.data.deepCopy());
            changed = removeLinkedNodes
                    ? StructureComponentGraphPolicy.removeNpcNodes(arena, npc)
                    : StructureComponentGraphPolicy.detachNpc(arena, npc);
        } else if (marker.kind == Kind.WORLD_OBJECT) {
            WorldObjectData object = WorldObjectData.fromJson(marker.data.deepCopy());
            changed = removeLinkedNodes
                    ? StructureComponentGraphPolicy.removeWorldObjectNodes(arena, object)
                    : StructureComponentGraphPolicy.detachWorldObject(arena, object);
        } else {
            changed = 0;
        }
        // The definition is marked dirty only when graph nodes actually changed.
        if (changed > 0) definitionDirty = true;
        return changed;
    }

    private static void detachTargetFromGraph(Marker marker) {
        updateGraphForArchive(marker, false);
    }

    public static boolean isStagedArchived(Kind kind, String id) {
        if (!active || kind == null || id == null || id.isBlank()) return false;
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) continue;
            JsonObject op = element.getAsJsonObject();
            // Every kind other than NPC is checked against ARCHIVE_WORLD_OBJECT, and ids are
            // compared ignoring case. Returns false whenever the mode is inactive.
            String expected = kind == Kind.NPC ? "ARCHIVE_NPC" : "ARCHIVE_WORLD_OBJECT";
            if (expected.equals(str(op, "type")) && id.equalsIgnoreCase(str(op, "id"))) {
                return true;
            }
        }
        return false;
    }

    private static void confirmGhost() {
        if (ghost == null || !ghost.valid) return;
        // The repeat action is taken and cleared up front, so it fires at most once.
        Runnable repeat = repeatPlacementAction;
        repeatPlacementAction = null;
        autoFacePlacement = false;
        String placedId = ghost.id;
        String placedLabel = markerLabel(ghost);
        class_243 placedAt = ghost.pos();
        // Must run before transformOrigin is cleared below, because syncGuardPlacement measures
        // the move from it.
        if (ghost.kind == Kind.NPC) syncGuardPlacement(ghost, placedAt);
        JsonObject operation = new JsonObject();
        if (!ghost.existing) {
            removeOperationsFor(ghost.id);
            operation.addProperty("type", ghost.kind == Kind.NPC ? "UPSERT_NPC" : "UPSERT_WORLD_OBJECT");
            operation.addProperty("id", ghost.id);
            operation.addProperty("temp_id", ghost.id);
            operation.add("data", ghost.data.deepCopy());
            operations.add(operation);
            if (ghost.kind == Kind.WORLD_OBJECT) addCustomBlockBindingOperation(ghost.data, ghost.id);
        } else {
            String upsertType = ghost.kind == Kind.NPC ? "UPSERT_NPC" : "UPSERT_WORLD_OBJECT";
            String moveType = ghost.kind == Kind.NPC ? "MOVE_NPC" : "MOVE_WORLD_OBJECT";
            // When the component already has a staged upsert, it stays an upsert so the full data
            // remains staged rather than a move.
            String type = hasPendingUpsert(ghost.id, upsertType) ? upsertType : moveType;
            operation = existingOperation(type, ghost.id, numInt(ghost.data, "component_revision", 1), ghost.data.deepCopy());
            replaceExistingMutations(ghost.id, operation);
            if (ghost.kind == Kind.WORLD_OBJECT) {
                // Existing objects bind by their object_id. New ones bind by the ghost id.
                addCustomBlockBindingOperation(ghost.data, str(ghost.data, "object_id"));
            }
        }
        // Stores copies, so later edits to the ghost don't reach the draft or the selection.
        // copy() also resets valid to true.
        upsertDraftMarker(ghost.copy());
        selected = ghost.copy();
        ghost = null;
        transformOrigin = null;
        axisLock = 0;
        ghostGraphStepId = "";
        ghostCreatedGraphNode = false;
        tool = Tool.SELECT;
        // Locale.US keeps a dot as the decimal separator, for example "12.5 64.0 -3.0".
        recordAction("Placé · " + placedLabel + " · " + String.format(Locale.US, "%.1f %.1f %.1f", placedAt.field_1352, placedAt.field_1351, placedAt.field_1350));
        persistRecovery();
        // Placing the NPC of an active route capture starts recording its patrol. The early return
        // skips the normal status and the repeat placement.
        if (guardRouteCapture != null && placedId.equals(guardRouteCapture.npc.id)) {
            beginGuardRouteCapture(placedAt, (float) num(selected.data, "yaw", guardRouteCapture.npc.yaw));
            return;
        }
        status = "Placement validé · " + placedLabel;
        // Queued on the client thread, so the next placement starts after this confirmation has
        // fully finished.
        if (repeat != null) class_310.method_1551().execute(repeat);
    }

    private static void beginGuardRouteCapture(class_243 first, float yaw) {
        GuardRouteCapture capture = guardRouteCapture;
        if (capture == null) return;
        // The captured NPC takes the pending new-guard id, so the staged guard is linked to the
        // NPC being created.
        capture.npc.id = pendingNewGuardNpcId;
        capture.npc.x = first.field_1352;
        capture.npc.y = first.field_1351;
        capture.npc.z = first.field_1350;
        capture.npc.yaw = yaw;
        capture.config = StructureGuardEditorScreen.defaultConfig(capture.npc);
        JsonObject point = capture.config.getAsJsonArray("points").get(0).getAsJsonObject();
        point.addProperty("x", first.field_1352);
        point.addProperty("y", first.field_1351);
        point.addProperty("z", first.field_1350);
        point.addProperty("yaw", StructureGuardPolicy.normalizeYaw(yaw));
        // An empty guard id stages a new guard. The returned id is kept for later point updates.
        capture.guardId = stageGuard(capture.config, "", 1);
        status = "Garde placé · point 1 créé · clic gauche : ajouter un point · clic droit/Échap : configurer";
        noteAction("Patrouille garde · point 1");
    }

    private static void addGuardRoutePoint(class_310 mc) {
        GuardRouteCapture capture = guardRouteCapture;
        if (capture == null || capture.config == null || mc.field_1724 == null || mc.field_1687 == null) return;
        JsonArray points = capture.config.getAsJsonArray("points");
        // Caps a route at 32 points.
        if (points.size() >= 32) {
            status = "Patrouille limitée à 32 points · clic droit pour configurer";
            return;
        }
        class_239 hit = mc.field_1724.method_5745(80.0, 1.0f, false);
        // When the 80-block ray hits no block, the point is taken 8 blocks along the look
        // direction from the camera.
        class_243 raw = hit instanceof class_3965 block ? block.method_17784()
                : mc.field_1773.method_19418().method_19326().method_1019(
                        mc.field_1724.method_5828(1.0f).method_1021(8.0));
        class_243 point = new class_243(
                StructurePlacementPolicy.snap(raw.field_1352, 0.25, false),
                StructurePlacementPolicy.snap(raw.field_1351, 0.25, false),
                StructurePlacementPolicy.snap(raw.field_1350, 0.25, false));
        if (!clientPointAllowed(point)) {
            status = "Point de patrouille hors zone autorisée";
            return;
        }
        // Relies on the route always holding point 1, which beginGuardRouteCapture creates.
        JsonObject previous = points.get(points.size() - 1).getAsJsonObject();
        class_243 before = new class_243(num(previous, "x", 0), num(previous, "y", 0), num(previous, "z", 0));
        // 0.0625 is 0.25 squared, which matches the minimum spacing of 0.25 block in the message.
        if (before.method_1025(point) < 0.0625) {
            status = "Éloignez le nouveau point d'au moins 0,25 bloc";
            return;
        }
        JsonObject value = new JsonObject();
        value.addProperty("x", point.field_1352);
        value.addProperty("y", point.field_1351);
        value.addProperty("z", point.field_1350);
        // The yaw and wait values are placeholders that orientPoints then handles across the whole
        // route.
        value.addProperty("yaw", 0);
        value.addProperty("wait_seconds", 0);
        points.add(value);
        StructureGuardPolicy.orientPoints(points);
        capture.guardId = stageGuard(capture.config, capture.guardId, 1);
        // Reloads the staged guard so the next point builds on what was just staged.
        capture.config = guardForNpc(capture.npc.id);
        status = "Point " + points.size() + " ajouté · clic gauche : continuer · clic droit/Échap : configurer";
        noteAction("Patrouille garde · point " + points.size());
    }

    private static void finishGuardRouteCapture() {
        GuardRouteCapture capture = guardRouteCapture;
        if (capture == null || capture.config == null) return;
        // Prefers the staged guard over the local copy, because staging may have changed it.
        JsonObject config = guardForNpc(capture.npc.id);
        if (config == null) config = capture.config.deepCopy();
        if (config.has("points") && config.get("points").isJsonArray()) {
            StructureGuardPolicy.orientPoints(config.getAsJsonArray("points"));
        }
        // The capture is cleared before the callback, which is deferred to the client thread, so a
        // callback that opens a new capture isn't wiped.
        guardRouteCapture = null;
        status = "Patrouille capturée · configuration du garde";
        JsonObject finalConfig = config;
        class_310.method_1551().execute(() -> capture.onComplete.accept(finalConfig));
    }

    public static void alignGuardNpcToFirstPoint(NpcData npc, JsonObject point) {
        if (!active || readOnly || npc == null || point == null
                || npc.id == null || npc.id.isBlank()) return;
        saveUndo();
        // Fields missing from the point keep the NPC's current values.
        npc.x = num(point, "x", npc.x);
        npc.y = num(point, "y", npc.y);
        npc.z = num(point, "z", npc.z);
        npc.yaw = (float) num(point, "yaw", npc.yaw);
        JsonObject data = npcJson(npc);
        final JsonObject op;
        // A "tmp:" NPC has never been saved, so its full data is staged as an upsert carrying its
        // temp id. A saved NPC is staged against its component revision.
        if (npc.id.startsWith("tmp:")) {
            data.addProperty("id", npc.id);
            data.addProperty("temp_id", npc.id);
            op = new JsonObject();
            op.addProperty("type", "UPSERT_NPC");
            op.addProperty("id", npc.id);
            op.addProperty("temp_id", npc.id);
            op.add("data", data);
        } else {
            op = existingOperation("UPSERT_NPC", npc.id, npc.componentRevision, data);
        }
        replaceExistingMutations(npc.id, op);
        Marker marker = new Marker(Kind.NPC, npc.id, data.deepCopy(), !npc.id.startsWith("tmp:"));
        upsertDraftMarker(marker);
        selected = marker.copy();
        persistRecovery();
    }

    public static void markGuardPlacementConfigured(String npcId) {
        if (npcId != null && npcId.equals(pendingNewGuardNpcId)) {
            pendingNewGuardNpcId = "";
        }
    }

    public static void discardNewGuardPlacement(String npcId) {
        // Only the guard still pending from placement can be discarded. Once
        // markGuardPlacementConfigured clears it, this does nothing.
        if (!active || readOnly || npcId == null || !npcId.equals(pendingNewGuardNpcId)) return;
        saveUndo();
        removeOperationsFor(npcId);
        removeSecurityOperationsForTarget(npcId);
        draftMarkers.removeIf(marker -> marker.kind == Kind.NPC && npcId.equals(marker.id));
        if (selected != null && npcId.equals(selected.id)) {
            selected = null;
        }
        guardRouteCapture = null;
        pendingNewGuardNpcId = "";
        persistRecovery();
        status = "Création du garde annulée";
    }

    private static void syncGuardPlacement(Marker marker, class_243 placedAt) {
        JsonObject operation = null;
        // Reuses the staged UPSERT_GUARD for this NPC (npc_id compared ignoring case), so repeated
        // moves keep shifting the same staged data. Otherwise one is staged from the current
        // guard. An NPC without a guard is left alone.
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) continue;
            JsonObject candidate = element.getAsJsonObject();
            if ("UPSERT_GUARD".equals(str(candidate, "type")) && candidate.has("data")
                    && candidate.get("data").isJsonObject()
                    && marker.id.equalsIgnoreCase(str(candidate.getAsJsonObject("data"), "npc_id"))) {
                operation = candidate;
                break;
            }
        }
        if (operation == null) {
            JsonObject current = guardForNpc(marker.id);
            if (current == null) return;
            String id = str(current, "guard_id");
            operation = new JsonObject();
            operation.addProperty("type", "UPSERT_GUARD");
            operation.addProperty("id", id);
            operation.addProperty("expected_revision",
                    originalExpectedRevision(id, numInt(current, "revision", 1)));
            operation.add("data", current.deepCopy());
            operations.add(operation);
        }
        JsonObject data = operation.getAsJsonObject("data");
        if (!data.has("points") || !data.get("points").isJsonArray()) return;
        // With no transform origin the delta is zero, so a fresh placement leaves the route where
        // it is. Example: origin (10, 64, 10) placed at (12, 64, 9) shifts every point by (2, 0,
        // -1).
        class_243 origin = transformOrigin == null ? placedAt : transformOrigin;
        class_243 delta = placedAt.method_1020(origin);
        JsonArray points = data.getAsJsonArray("points");
        for (JsonElement element : points) {
            if (!element.isJsonObject()) continue;
            JsonObject point = element.getAsJsonObject();
            // A point missing a coordinate is treated as sitting at the origin on that axis, so it
            // ends up at the placed position.
            point.addProperty("x", num(point, "x", origin.field_1352) + delta.field_1352);
            point.addProperty("y", num(point, "y", origin.field_1351) + delta.field_1351);
            point.addProperty("z", num(point, "z", origin.field_1350) + delta.field_1350);
        }
        if (!points.isEmpty()) {
            points.get(0).getAsJsonObject().addProperty("yaw", num(marker.data, "yaw", 0));
        }
    }

}
