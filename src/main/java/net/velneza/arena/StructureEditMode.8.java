package net.velneza.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_243;

/** In-game structure editor with an undoable operation draft. */
public final class StructureEditMode {
    private static boolean active;
    private static boolean readOnly;
    private static ArenaDefinition arena;
    private static Tool tool = Tool.SELECT;
    private static Marker ghost;
    private static Marker selected;
    private static final List<Marker> draftMarkers = new ArrayList<>();
    private static final List<JsonObject> snapshotItems = new ArrayList<>();
    private static final List<JsonObject> snapshotItemLinks = new ArrayList<>();
    private static final List<JsonObject> snapshotDocumentPcs = new ArrayList<>();
    private static final List<JsonObject> snapshotGuards = new ArrayList<>();
    private static JsonArray operations = new JsonArray();
    private static final Deque<DraftState> undo = new ArrayDeque<>();
    private static final Deque<DraftState> redo = new ArrayDeque<>();
    private static String status = "";
    private static boolean definitionDirty;
    private static boolean adminOutsideOverride;
    private static boolean autoFacePlacement;
    /** Action repeated after a placement; null when there is none. */
    private static Runnable repeatPlacementAction;

    /** Stage a binding upsert in the undoable draft. */
    public static JsonObject stageBinding(JsonObject data, String bindingId, int expectedRevision) {
        JsonObject result = new JsonObject();
        if (!active || readOnly) { result.addProperty("error", "structure_editor_read_only"); return result; }
        // The snapshot is taken before anything is mutated, so undo returns to the draft as it was
        // before this call.
        saveUndo();
        String id = bindingId == null ? "" : bindingId.trim();
        JsonObject operation = new JsonObject();
        operation.addProperty("type", "UPSERT_BINDING");
        if (id.isBlank()) id = "tmp:binding:" + UUID.randomUUID();
        // The caller's data object is modified in place to carry the temporary id. Any earlier
        // operations for the same id are removed so that only one upsert per binding stays in the
        // draft.
        if (id.startsWith("tmp:")) { removeBindingOperations(id); operation.addProperty("temp_id", id); data.addProperty("binding_id", id); data.addProperty("temp_id", id); }
        else { operation.addProperty("id", id); operation.addProperty("expected_revision", originalExpectedRevision(id, expectedRevision)); removeBindingOperations(id); }
        if (adminOutsideOverride) operation.addProperty("allow_outside_zone", true);
        operation.add("data", data.deepCopy());
        operations.add(operation);
        persistRecovery();
        JsonObject binding = data.deepCopy();
        binding.addProperty("binding_id", id);
        // The returned view carries the caller's expectedRevision, which may differ from the
        // revision stored in the staged operation.
        binding.addProperty("revision", expectedRevision);
        binding.addProperty("active", true);
        result.addProperty("success", true); result.add("binding", binding); return result;
    }

    /** Stage the archive of an existing binding. Temporary drafts are removed directly. */
    public static JsonObject stageArchiveBinding(String bindingId, int expectedRevision) {
        JsonObject result = new JsonObject();
        if (!active || readOnly) { result.addProperty("error", "structure_editor_read_only"); return result; }
        String id = bindingId == null ? "" : bindingId.trim();
        if (id.isBlank()) { result.addProperty("error", "structure_binding_not_found"); return result; }
        saveUndo();
        // An unsaved temporary binding is simply removed from the draft. No archive operation is
        // sent for it.
        if (id.startsWith("tmp:")) removeBindingOperations(id);
        else {
            JsonObject operation = new JsonObject();
            operation.addProperty("type", "ARCHIVE_BINDING");
            operation.addProperty("id", id);
            operation.addProperty("expected_revision", originalExpectedRevision(id, expectedRevision));
            removeBindingOperations(id);
            operations.add(operation);
        }
        persistRecovery();
        result.addProperty("success", true); return result;
    }

    /** Apply staged binding operations and archived components to the given binding snapshot. */
    public static void applyPendingBindings(List<JsonObject> values) {
        if (!active || values == null) return;
        // Order matters here. Inactive entries and bindings aimed at archived components are
        // dropped first, then staged operations are replayed in order, so a later upsert or
        // archive overrides an earlier one.
        values.removeIf(entry -> entry.has("active") && !entry.get("active").getAsBoolean());
        for (Marker archived : archivedComponentMarkers()) values.removeIf(entry -> StructureBindingTargetPolicy.targets(archived, entry));
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) continue;
            JsonObject op = element.getAsJsonObject();
            // Temporary drafts are identified by temp_id and saved ones by id. temp_id takes
            // precedence when both are present.
            String type = str(op, "type"); String id = !str(op, "temp_id").isBlank() ? str(op, "temp_id") : str(op, "id");
            if ("ARCHIVE_BINDING".equals(type)) { values.removeIf(entry -> id.equals(str(entry, "binding_id"))); continue; }
            if ("UPSERT_BINDING".equals(type) && op.has("data") && op.get("data").isJsonObject()) {
                JsonObject value = op.getAsJsonObject("data").deepCopy();
                value.addProperty("binding_id", id);
                // A staged upsert without expected_revision reports revision 1.
                value.addProperty("revision", numInt(op, "expected_revision", 1));
                value.addProperty("active", true);
                values.removeIf(candidate -> id.equals(str(candidate, "binding_id")));
                values.add(value);
            }
        }
    }

    /** Operation-aware pending documentary PC collection. */
    public static List<JsonObject> documentPcs() { return pendingSecurity(snapshotDocumentPcs, "DOCUMENT_PC", "pc_id"); }
    /** Operation-aware pending guard collection. */
    public static List<JsonObject> guards() { return pendingSecurity(snapshotGuards, "GUARD", "guard_id"); }
    /** Find the pending documentary PC attached to a world object. */
    public static JsonObject documentPcForWorldObject(String reference) {
        String ref = String.valueOf(reference == null ? "" : reference);
        return documentPcs().stream().filter(pc -> ref.equals(str(pc, "world_object_id"))).findFirst().map(JsonObject::deepCopy).orElse(null);
    }
    /** Find the pending guard attached to an NPC. */
    public static JsonObject guardForNpc(String npcId) {
        String ref = String.valueOf(npcId == null ? "" : npcId);
        // NPC ids are compared ignoring case, while world object references in
        // documentPcForWorldObject are compared exactly.
        return guards().stream().filter(guard -> ref.equalsIgnoreCase(str(guard, "npc_id"))).findFirst().map(JsonObject::deepCopy).orElse(null);
    }

    /** Ensure that the arena quest graph contains a consultation node for the documentary PC. */
    public static ArenaQuestStep ensureDocumentPcGraphNode(WorldObjectData object, String reference) {
        if (!active || readOnly || arena == null || object == null) return null;
        String ref = String.valueOf(reference == null ? "" : reference).trim();
        if (ref.isBlank()) return null;
        Set<String> aliases = new HashSet<>();
        // All aliases are lowercased, so an existing step matches the reference, id or objectId of
        // the object regardless of case.
        aliases.add(ref.toLowerCase(Locale.ROOT));
        if (object.id != null) aliases.add(object.id.toLowerCase(Locale.ROOT));
        if (object.objectId != null) aliases.add(object.objectId.toLowerCase(Locale.ROOT));
        ArenaQuestStep existing = arena.questSteps.stream()
            .filter(questStep -> "WORLD_INTERACT".equalsIgnoreCase(questStep.type)
                && questStep.targetWoId != null
                && aliases.contains(questStep.targetWoId.toLowerCase(Locale.ROOT)))
            .findFirst().orElse(null);
        // When a node already exists it is returned without taking an undo snapshot or changing
        // the definition.
        if (existing != null) return existing;
        saveUndo();
        ArenaQuestStep step = new ArenaQuestStep();
        step.stepId = UUID.randomUUID();
        step.type = "WORLD_INTERACT";
        String fr = object.displayName == null || object.displayName.isBlank() ? "PC documentaire" : object.displayName;
        String en = object.displayNameEn == null || object.displayNameEn.isBlank() ? "Document PC" : object.displayNameEn;
        step.label = "Consulter " + fr;
        step.labelEn = "Read " + en;
        step.targetWoId = ref;
        step.completionCondition = "structure_document_pc";
        step.order = arena.questSteps.size() + 1;
        // New nodes are laid out six per row on a 24-unit grid. For example, with 7 existing steps
        // the new node goes at x = 164, y = 164.
        step.x = 140 + (arena.questSteps.size() % 6) * 24;
        step.y = 140 + (arena.questSteps.size() / 6) * 24;
        step.globalDuringAttempt = true;
        step.optional = true;
        arena.questSteps.add(step);
        arena.invalidateStepCache();
        definitionDirty = true;
        // The node is linked only when the object being placed is this documentary PC.
        if (ghost != null && ref.equals(ghost.id)) linkPendingToGraph(step, true);
        persistRecovery();
        noteAction("N\u0153ud PC documentaire cr\u00e9\u00e9 \u00b7 " + step.label);
        return step;
    }

    private static void repairDocumentPcGraphNodes() {
        if (!active || readOnly || arena == null) return;
        int created = 0;
        for (JsonObject pc : documentPcs()) {
            String ref = str(pc, "world_object_id");
            WorldObjectData object = resolveWorldObjectTarget(ref);
            if (object == null) continue;
            // ensureDocumentPcGraphNode also returns nodes that already exist, so creations are
            // counted by comparing the step count before and after.
            int before = arena.questSteps.size();
            ensureDocumentPcGraphNode(object, ref);
            if (arena.questSteps.size() > before) created++;
        }
        if (created > 0) {
            status = created + " n\u0153ud(s) PC documentaire ajout\u00e9(s) au brouillon";
            message("\u00a7e[Structure] " + status + ".");
        }
    }
    private static List<JsonObject> pendingSecurity(List<JsonObject> base, String suffix, String idKey) {
        // The snapshot entries are deep-copied so the staged operations below never modify the
        // snapshot lists.
        List<JsonObject> values = new ArrayList<>(); base.forEach(item -> values.add(item.deepCopy()));
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) continue;
            JsonObject op = element.getAsJsonObject(); String type = str(op, "type");
            String id = !str(op, "temp_id").isBlank() ? str(op, "temp_id") : str(op, "id");
            if (type.equals("ARCHIVE_" + suffix)) values.removeIf(entry -> id.equals(str(entry, idKey)));
            else if (type.equals("UPSERT_" + suffix) && op.has("data") && op.get("data").isJsonObject()) {
                JsonObject value = op.getAsJsonObject("data").deepCopy();
                value.addProperty(idKey, id); value.addProperty("revision", numInt(op, "expected_revision", 1));
                values.removeIf(candidate -> id.equals(str(candidate, idKey))); values.add(value);
            }
        }
        return values;
    }
    /** Stage a documentary PC update in the same undoable draft as all other structure changes. */
    public static String stageDocumentPc(JsonObject data, String id, int expectedRevision) {
        return stageSecurity("DOCUMENT_PC", "pc_id", data, id, expectedRevision);
    }
    /** Stage a guard update in the undoable draft. */
    public static String stageGuard(JsonObject data, String id, int expectedRevision) {
        return stageSecurity("GUARD", "guard_id", data, id, expectedRevision);
    }
    private static String stageSecurity(String suffix, String idKey, JsonObject data, String requested, int expectedRevision) {
        // Returns an empty string when staging is refused, and the staged id otherwise.
        if (!active || readOnly || data == null) return "";
        saveUndo();
        String id = String.valueOf(requested == null ? "" : requested).trim();
        // Example of a generated id for a guard: "tmp:guard:" followed by a random UUID.
        if (id.isBlank()) id = "tmp:" + suffix.toLowerCase(Locale.ROOT) + ":" + UUID.randomUUID();
        JsonObject op = new JsonObject(); op.addProperty("type", "UPSERT_" + suffix);
        if (id.startsWith("tmp:")) { op.addProperty("temp_id", id); data.addProperty("temp_id", id); }
        else { op.addProperty("id", id); op.addProperty("expected_revision", originalExpectedRevision(id, expectedRevision)); }
        removeOperationsFor(id); op.add("data", data.deepCopy()); operations.add(op); persistRecovery();
        status = ("DOCUMENT_PC".equals(suffix) ? "PC documentaire" : "Garde") + " ajout\u00e9 au brouillon";
        return id;
    }

    /** Close the current placement ghost without ending the structure edit mode. */
    public static void cancelPendingPlacement() { if (active && !readOnly) cancelGhost(); }

    private static void removeBindingOperations(String id) {
        // Iterates backwards so that removing an element does not shift the indices still to be
        // visited.
        for (int i = operations.size() - 1; i >= 0; i--) {
            JsonObject op = operations.get(i).getAsJsonObject(); String type = str(op, "type");
            if (!type.endsWith("BINDING")) continue;
            // A binding is matched by temp_id, id, or the binding_id inside its data, which
            // catches upserts whose data names the binding.
            if (id.equals(str(op, "temp_id")) || id.equals(str(op, "id")) || id.equals(op.has("data") && op.get("data").isJsonObject() ? str(op.getAsJsonObject("data"), "binding_id") : "")) operations.remove(i);
        }
    }

    private static final Map<String, StructureDialogueDraft> dialogueDrafts = new LinkedHashMap<>();
    public static List<StructureDialogueDraft> dialogues() { return dialogueDrafts.values().stream().map(StructureDialogueDraft::copy).toList(); }
    /** Return the operation-aware item component collection. */
    public static List<JsonObject> structureItems() {
        // Keyed by definition_id so that snapshot items, links and staged upserts for the same
        // definition collapse into one entry, kept in first-insertion order.
        Map<String, JsonObject> values = new LinkedHashMap<>();
        for (JsonObject item : snapshotItems) {
            if ((item.has("active") && !item.get("active").getAsBoolean())
                    || (item.has("archived") && item.get("archived").getAsBoolean())) continue;
            values.put(str(item, "definition_id"), item.deepCopy());
        }
        // putIfAbsent lets an accepted link only fill a gap. A snapshot item with the same
        // definition_id keeps priority over it.
        for (JsonObject link : snapshotItemLinks) {
            if (!"ACCEPTED".equalsIgnoreCase(str(link, "status")) || str(link, "definition_id").isBlank()) continue;
            JsonObject copy = link.deepCopy();
            copy.addProperty("imported", true);
            copy.addProperty("grant_quantity", numInt(link, "definition_quantity", 1));
            values.putIfAbsent(str(link, "definition_id"), copy);
        }
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) continue;
            JsonObject op = element.getAsJsonObject();
            JsonObject data = op.has("data") && op.get("data").isJsonObject() ? op.getAsJsonObject("data") : new JsonObject();
            if (!"UPSERT_STRUCTURE_ITEM".equals(str(op, "type"))) continue;
            String id = !str(op, "temp_id").isBlank() ? str(op, "temp_id") : str(op, "id");
            JsonObject copy = data.deepCopy();
            // Later operations are applied in list order and overwrite earlier entries with the
            // same id, so the latest staged upsert wins.
            copy.addProperty("definition_id", id);
            values.put(id, copy);
        }
        return new ArrayList<>(values.values());
    }
    public static StructureDialogueDraft dialogue(String id) { StructureDialogueDraft value = dialogueDrafts.get(id); return value == null ? null : value.copy(); }
    public static StructureDialogueDraft newDialogue() {
        StructureDialogueDraft value = new StructureDialogueDraft();
        value.id = "tmp:dialogue:" + UUID.randomUUID();
        value.name = "Dialogue Structure";
        value.data.runtimeVersion = 2;
        value.data.dialogueId = value.id;
        value.existing = false; value.active = true;
        return value;
    }
    public static boolean stageDialogue(StructureDialogueDraft dialogue) {
        if (!active || readOnly || dialogue == null) return false;
        saveUndo();
        StructureDialogueDraft value = dialogue.copy();
        String id = value.id != null && !value.id.isBlank() ? value.id : "tmp:dialogue:" + UUID.randomUUID();
        value.id = id;
        JsonObject operation = new JsonObject(); operation.addProperty("type", "UPSERT_DIALOGUE");
        if (id.startsWith("tmp:")) { operation.addProperty("temp_id", id); value.toJson().addProperty("temp_id", id); }
        else { operation.addProperty("id", id); operation.addProperty("expected_revision", originalExpectedRevision(id, value.revision)); }
        removeOperationsFor(id);
        JsonObject data = value.toJson(); if (id.startsWith("tmp:")) data.addProperty("temp_id", id); operation.add("data", data); operations.add(operation); dialogueDrafts.put(id, value); persistRecovery(); status = "Dialogue ajout\u00e9 au brouillon"; return true;
    }
    public static String archiveDialogue(String id) {
        // Returns an empty string on success and an error code otherwise. A null or blank id also
        // yields the read-only code.
        if (!active || readOnly || id == null || id.isBlank()) return "structure_editor_read_only";
        // A dialogue still referenced by an NPC, world object or staged binding cannot be
        // archived. The error lists the references after the colon.
        StructureDialogueDraft value = dialogueDrafts.get(id); if (value == null) return "structure_dialogue_not_found"; List<String> uses = dialogueUsages(id); if (!uses.isEmpty()) return "structure_dialogue_in_use:" + String.join(",", uses);
        saveUndo(); removeOperationsFor(id);
        // A temporary dialogue was never saved, so dropping its operations is enough. Only saved
        // dialogues need an ARCHIVE_DIALOGUE operation.
        if (!id.startsWith("tmp:")) { JsonObject operation = new JsonObject(); operation.addProperty("type", "ARCHIVE_DIALOGUE"); operation.addProperty("id", id); operation.addProperty("expected_revision", originalExpectedRevision(id, value.revision)); operations.add(operation); }
        dialogueDrafts.remove(id); persistRecovery(); return "";
    }
    public static List<String> dialogueUsages(String id) {
        List<String> result = new ArrayList<>();
        // When a pending NPC change exists, its interaction fields replace the cached NPC's for
        // this check.
        for (NpcData npc : NpcCache.all()) { JsonObject pending = pendingComponent("NPC", npc.id); if (pending == null ? "dialogue".equalsIgnoreCase(npc.interactionType) && id.equals(npc.interactionTarget) : "dialogue".equalsIgnoreCase(str(pending, "interaction_type")) && id.equals(str(pending, "interaction_target"))) result.add("PNJ \u00b7 " + npc.displayName); }
        for (WorldObjectData object : WorldObjectCache.all()) { JsonObject pending = pendingComponent("WORLD_OBJECT", object.id); if (pending == null ? "dialogue".equalsIgnoreCase(object.interactionType) && id.equals(object.interactionTarget) : "dialogue".equalsIgnoreCase(str(pending, "interaction_type")) && id.equals(str(pending, "interaction_target"))) result.add("WO \u00b7 " + object.displayName); }
        for (JsonElement element : operations) { if (!element.isJsonObject()) continue; JsonObject op = element.getAsJsonObject(); if (!op.has("data") || !op.get("data").isJsonObject()) continue; JsonObject data = op.getAsJsonObject("data"); if ((str(op, "id").startsWith("tmp:") || str(op, "temp_id").startsWith("tmp:")) && "dialogue".equalsIgnoreCase(str(data, "interaction_type")) && id.equals(str(data, "interaction_target"))) result.add(str(op, "type") + " \u00b7 " + str(op, "id")); if ("UPSERT_BINDING".equals(str(op, "type")) && data.has("action") && data.get("action").isJsonObject() && id.equals(str(data.getAsJsonObject("action"), "dialogue_id"))) result.add("Binding \u00b7 " + str(data, "name_fr")); }
        // One target can be reported by several of the loops above, so duplicates are removed.
        return result.stream().distinct().toList();
    }
    /**
     * Scans from the newest operation. An archive returns an empty object rather than null, so
     * callers can tell "archived in the draft" apart from "no pending change", and nothing in it
     * matches a dialogue. Only the "id" field is compared, so temp_id drafts are never found.
     */
    private static JsonObject pendingComponent(String suffix, String id) { for (int i = operations.size() - 1; i >= 0; i--) { JsonObject op = operations.get(i).getAsJsonObject(); if (!str(op, "type").endsWith(suffix) || !id.equals(str(op, "id"))) continue; if (str(op, "type").startsWith("ARCHIVE_")) return new JsonObject(); return op.has("data") && op.get("data").isJsonObject() ? op.getAsJsonObject("data") : null; } return null; }
    public static void markDefinitionDirty() { if (active && !readOnly && arena != null) { definitionDirty = true; persistRecovery(); } }
    public static void checkpoint() { if (active && !readOnly) saveUndo(); }
    /**
     * push adds at the front, so removeLast drops the oldest snapshots and keeps at most 100. Any
     * new change clears redo, because the redo history no longer follows from the current draft.
     */
    private static void saveUndo() { undo.push(state()); while (undo.size() > 100) undo.removeLast(); redo.clear(); }
    /**
     * Every part is deep-copied, so later edits to the live draft cannot alter a stored snapshot.
     */
    private static DraftState state() { Map<String, StructureDialogueDraft> copies = new LinkedHashMap<>(); dialogueDrafts.forEach((id, value) -> copies.put(id, value.copy())); return new DraftState(operations.deepCopy(), draftMarkers.stream().map(Marker::copy).toList(), definitionJson(), definitionDirty, copies); }
    private static void restore(DraftState state) {
        // The state is copied again, so the stored snapshot remains usable if it is restored a
        // second time.
        operations = state.operations.deepCopy();
        draftMarkers.clear(); state.markers.forEach(marker -> draftMarkers.add(marker.copy()));
        applyDefinition(state.definition);
        definitionDirty = state.definitionDirty;
        dialogueDrafts.clear(); state.dialogues.forEach((id, value) -> dialogueDrafts.put(id, value.copy()));
        // Transient placement state is cleared because the ghost or selection may refer to markers
        // that no longer exist in the restored draft.
        repeatPlacementAction = null; autoFacePlacement = false; ghost = null; selected = null; tool = Tool.SELECT;
        persistRecovery();
    }

    /** Active editor tool. */
    public enum Tool { SELECT, PLACE, MOVE, ROTATE, BIND_BLOCK, ZONE, WARP }

    public static final class Marker {
        public Kind kind; public String id; public JsonObject data; public boolean existing; public boolean valid = true;
        Marker(Kind kind, String id, JsonObject data, boolean existing) { this.kind = kind; this.id = id; this.data = data; this.existing = existing; }
        /**
         * Copies data deeply so that snapshots do not share mutable JSON with the live marker.
         */
        Marker copy() { return new Marker(kind, id, data.deepCopy(), existing); }
        /**
         * A missing coordinate is read as 0.
         */
        class_243 pos() { return new class_243(num(data,"x",0), num(data,"y",0), num(data,"z",0)); }
    }

    private record DraftState(JsonArray operations, List<Marker> markers, JsonObject definition, boolean definitionDirty, Map<String, StructureDialogueDraft> dialogues) {}
}
