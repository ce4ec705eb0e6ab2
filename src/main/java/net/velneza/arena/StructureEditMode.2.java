package net.velneza.arena;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.velneza.VelneZaMod;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.velneza.client.session.SessionManager;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_243;
import net.minecraft.class_2828;
import net.minecraft.class_310;
import net.minecraft.class_746;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side editor for Structure documents.
 */
public final class StructureEditMode {
    private static final Gson GSON = ArenaJson.GSON;
    private static final Logger LOGGER = LoggerFactory.getLogger("StructureEditor");

    private static boolean active;
    private static boolean starting;
    private static boolean commitPending;
    private static boolean readOnly;
    private static ArenaDefinition arena;
    private static String leaseId = "";
    private static int baseRevision;
    private static StructurePlacementPolicy.Bounds freecamBounds;
    private static class_243 anchor, lastFreecamPos;
    private static String anchorDimension = "";
    private static String anchorInstanceType = "";
    private static Integer anchorInstanceNumber;
    private static float anchorYaw, anchorPitch;
    private static boolean anchorGround;
    private static boolean oldAllowFlying, oldFlying;
    private static int networkTicks;
    private static long nextLeaseHeartbeat;

    public enum Tool { SELECT, PLACE, MOVE, ROTATE, BIND_BLOCK, ZONE, WARP }
    private static Tool tool = Tool.SELECT;

    public enum Kind { NPC, WORLD_OBJECT, BINDING, ZONE, WARP }
    public static final class Marker {
        public Kind kind;
        public String id;
        public JsonObject data;
        public boolean existing;
        public boolean valid = true;
        Marker(Kind kind, String id, JsonObject data, boolean existing) {
            this.kind = kind; this.id = id; this.data = data; this.existing = existing;
        }
        Marker copy() { return new Marker(kind, id, data.deepCopy(), existing); }
        class_243 pos() {
            return new class_243(num(data, "x", 0.0), num(data, "y", 0.0), num(data, "z", 0.0));
        }
    }
    private static Marker ghost, selected;
    private static final List<Marker> baseMarkers = new ArrayList<>(), draftMarkers = new ArrayList<>();
    private static final Map<String, NpcData> snapshotNpcs = new LinkedHashMap<>();
    private static final Map<String, WorldObjectData> snapshotWorldObjects = new LinkedHashMap<>();
    private static final List<JsonObject> snapshotBindings = new ArrayList<>(), snapshotItems = new ArrayList<>(),
            snapshotItemLinks = new ArrayList<>(), snapshotCampaignStepRefs = new ArrayList<>(),
            snapshotDocumentPcs = new ArrayList<>(), snapshotGuards = new ArrayList<>();
    private static JsonArray operations = new JsonArray();
    private static final Deque<DraftState> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    private static String status = "";
    private static boolean definitionDirty, adminOutsideOverride;
    private static class_243 transformOrigin;
    private static char axisLock = 0;
    private static String ghostGraphStepId = "";
    private static boolean ghostCreatedGraphNode, autoFacePlacement;
    private static Runnable repeatPlacementAction;
    private static GuardRouteCapture guardRouteCapture;
    private static String pendingNewGuardNpcId = "";
    private static final Map<String, StructureDialogueDraft> dialogueDrafts = new LinkedHashMap<>();

    private static Runnable pendingAfterActivation;
    private static int snapshotWarnings;
    private static final Deque<EditorAction> recentActions = new ArrayDeque<>();

    private static void prepareSnapshot(ArenaDefinition target, JsonObject response) {
        var mc = class_310.method_1551();
        // Round-trips the target through a JSON tree so the editor works on its own copy, and
        // edits to arena never reach the caller's definition.
        arena = GSON.fromJson(GSON.toJsonTree(target), ArenaDefinition.class);
        baseMarkers.clear(); draftMarkers.clear(); snapshotNpcs.clear();
        snapshotWorldObjects.clear(); snapshotBindings.clear(); snapshotItems.clear();
        snapshotItemLinks.clear(); snapshotCampaignStepRefs.clear();
        snapshotDocumentPcs.clear(); snapshotGuards.clear();
        // Set before applyDefinition runs, so the working copy starts at the leased base revision
        // rather than whatever revision the target carried.
        arena.revision = baseRevision;
        dialogueDrafts.clear();
        snapshotWarnings = 0;

        if (response.has("snapshot") && response.get("snapshot").isJsonObject()) {
            JsonObject snapshot = response.getAsJsonObject("snapshot");
            if (snapshot.has("definition") && snapshot.get("definition").isJsonObject()) {
                applyDefinition(snapshot.getAsJsonObject("definition"));
            }
            // Markers must exist before enrichCustomBlockBindings, which only walks the lists
            // filled here. The world-object loader also reads arena.canonicalId(), so arena has to
            // be assigned first.
            loadSnapshotNpcs(snapshot);
            loadSnapshotWorldObjects(snapshot);
            loadSnapshotDialogues(snapshot);
            loadSnapshotBindings(snapshot);
            loadSnapshotDependencies(snapshot);
            loadSnapshotSecurity(snapshot);
            enrichCustomBlockBindings(snapshot);
        }
        // Without server bounds, the fallback is a cube of 256 blocks each way around the player.
        // For example, a player at (100, 64, -20) gets x -156..356, y -192..320 and z -276..236.
        // With no player either, freecamBounds stays null.
        freecamBounds = parseBounds(response.get("freecam_bounds"));
        if (freecamBounds == null && mc.field_1724 != null) {
            class_243 p = mc.field_1724.method_19538();
            freecamBounds = new StructurePlacementPolicy.Bounds(p.field_1352 - 256.0, p.field_1351 - 256.0, p.field_1350 - 256.0,
                    p.field_1352 + 256.0, p.field_1351 + 256.0, p.field_1350 + 256.0, 256.0);
        }
    }

    private static void loadSnapshotNpcs(JsonObject snapshot) {
        if (!snapshot.has("npcs") || !snapshot.get("npcs").isJsonArray()) return;
        int i = 0;
        for (JsonElement element : snapshot.getAsJsonArray("npcs")) {
            try {
                if (!element.isJsonObject()) throw new JsonSyntaxException("expected object");
                JsonObject raw = element.getAsJsonObject();
                // The raw flag is checked before parsing, so inactive entries are never built. The
                // parsed isActive is checked again afterwards.
                if (!activeField(raw, "is_active", true)) continue;
                NpcData npc = NpcData.fromJson(raw);
                if (!npc.isActive) continue;
                // Keys are lowercased with Locale.ROOT so lookups ignore case the same way under
                // any default locale.
                snapshotNpcs.put(String.valueOf(npc.id).toLowerCase(Locale.ROOT), npc);
                NpcCache.put(npc);
                if (npc.placed) {
                    Marker marker = marker(npc);
                    // The base keeps the original and the draft gets a deep copy, so draft edits
                    // never alter the base.
                    baseMarkers.add(marker); draftMarkers.add(marker.copy());
                }
            } catch (RuntimeException error) {
                // A bad entry is counted and logged, and the loop goes on. The finally block
                // advances i on continue and on exceptions too, so the warning names the entry's
                // real array position.
                snapshotEntryWarning("npcs", i, error);
            } finally { i++; }
        }
    }

    private static void loadSnapshotWorldObjects(JsonObject snapshot) {
        if (!snapshot.has("world_objects") || !snapshot.get("world_objects").isJsonArray()) return;
        List<WorldObjectData> objects = new ArrayList<>();
        // The structure's cached objects are dropped only when the section is present. A missing
        // section returns before this line and leaves the cache as it was.
        WorldObjectCache.removeStructure(arena.canonicalId());
        int i = 0;
        for (JsonElement element : snapshot.getAsJsonArray("world_objects")) {
            try {
                if (!element.isJsonObject()) throw new JsonSyntaxException("expected object");
                JsonObject raw = element.getAsJsonObject();
                if (!activeField(raw, "is_active", true)) continue;
                WorldObjectData object = WorldObjectData.fromJson(raw);
                if (!object.isActive) continue;
                snapshotWorldObjects.put(String.valueOf(object.id).toLowerCase(Locale.ROOT), object);
                if (object.objectId != null && !object.objectId.isBlank()) {
                    // An object is indexed under both id and objectId, so one object can appear
                    // twice and the map size is not an object count.
                    snapshotWorldObjects.put(object.objectId.toLowerCase(Locale.ROOT), object);
                }
                objects.add(object);
                if (object.placed) {
                    Marker marker = marker(object);
                    baseMarkers.add(marker); draftMarkers.add(marker.copy());
                }
            } catch (RuntimeException error) {
                snapshotEntryWarning("world_objects", i, error);
            } finally { i++; }
        }
        // Filled in one call after the loop, so the cache briefly holds none of this structure's
        // objects while entries are parsed.
        WorldObjectCache.putAll(objects);
    }

    private static void loadSnapshotDialogues(JsonObject snapshot) {
        if (!snapshot.has("dialogues") || !snapshot.get("dialogues").isJsonArray()) return;
        int i = 0;
        for (JsonElement element : snapshot.getAsJsonArray("dialogues")) {
            try {
                if (!element.isJsonObject()) throw new JsonSyntaxException("expected object");
                StructureDialogueDraft dialogue = StructureDialogueDraft.fromJson(element.getAsJsonObject(), true);
                if (dialogue.id == null || dialogue.id.isBlank()) throw new JsonSyntaxException("missing dialogue id");
                // Keyed by the exact id, not lowercased; a duplicate id replaces the earlier
                // dialogue.
                dialogueDrafts.put(dialogue.id, dialogue);
            } catch (RuntimeException error) {
                snapshotEntryWarning("dialogues", i, error);
            } finally { i++; }
        }
    }

    private static void loadSnapshotBindings(JsonObject snapshot) {
        if (!snapshot.has("bindings") || !snapshot.get("bindings").isJsonArray()) return;
        for (JsonElement e : snapshot.getAsJsonArray("bindings")) {
            // A missing flag counts as active. Non-object entries are skipped without adding to
            // snapshotWarnings, and the same holds for the dependency and security lists below.
            if (e.isJsonObject() && activeField(e.getAsJsonObject(), "active", true)) {
                snapshotBindings.add(e.getAsJsonObject().deepCopy());
            }
        }
    }

    private static void loadSnapshotDependencies(JsonObject snapshot) {
        if (snapshot.has("items") && snapshot.get("items").isJsonArray()) {
            for (JsonElement e : snapshot.getAsJsonArray("items")) if (e.isJsonObject()) snapshotItems.add(e.getAsJsonObject().deepCopy());
        }
        if (snapshot.has("item_links") && snapshot.get("item_links").isJsonArray()) {
            for (JsonElement e : snapshot.getAsJsonArray("item_links")) if (e.isJsonObject()) snapshotItemLinks.add(e.getAsJsonObject().deepCopy());
        }
        if (snapshot.has("campaign_step_refs") && snapshot.get("campaign_step_refs").isJsonArray()) {
            for (JsonElement e : snapshot.getAsJsonArray("campaign_step_refs")) if (e.isJsonObject()) snapshotCampaignStepRefs.add(e.getAsJsonObject().deepCopy());
        }
    }

    private static void loadSnapshotSecurity(JsonObject snapshot) {
        if (snapshot.has("document_pcs") && snapshot.get("document_pcs").isJsonArray()) {
            for (JsonElement element : snapshot.getAsJsonArray("document_pcs")) if (element.isJsonObject()) snapshotDocumentPcs.add(element.getAsJsonObject().deepCopy());
        }
        if (snapshot.has("guards") && snapshot.get("guards").isJsonArray()) {
            for (JsonElement element : snapshot.getAsJsonArray("guards")) if (element.isJsonObject()) snapshotGuards.add(element.getAsJsonObject().deepCopy());
        }
    }

    private static void enrichCustomBlockBindings(JsonObject snapshot) {
        if (!snapshot.has("bindings") || !snapshot.get("bindings").isJsonArray()) return;
        // Built from the raw snapshot bindings rather than snapshotBindings, so inactive bindings
        // can still enrich a marker. With a duplicate binding_id, the last one wins.
        Map<String, JsonObject> byId = new HashMap<>();
        for (JsonElement element : snapshot.getAsJsonArray("bindings")) {
            if (element.isJsonObject()) byId.put(str(element.getAsJsonObject(), "binding_id"), element.getAsJsonObject());
        }
        for (Marker marker : draftMarkers) {
            String type = str(marker.data, "type");
            if (marker.kind != Kind.WORLD_OBJECT || !("custom_block".equalsIgnoreCase(type)
                    || "structure_ground_item".equalsIgnoreCase(type))) continue;
            JsonObject binding = byId.get(str(marker.data, "interaction_target"));
            if (binding == null) continue;
            marker.data.addProperty("custom_binding_action_type", str(binding, "action_type"));
            marker.data.addProperty("custom_binding_step_id", str(binding, "step_id"));
            // A missing revision defaults to 1.
            marker.data.addProperty("custom_binding_revision", numInt(binding, "revision", 1));
            JsonObject action = binding.has("action") && binding.get("action").isJsonObject()
                    ? binding.getAsJsonObject("action") : new JsonObject();
            // The marker and the cached object each get their own copy of the action tree, so
            // changing one never changes the other.
            marker.data.add("custom_binding_action", action.deepCopy());
            WorldObjectData cached = WorldObjectCache.getByNameOrId(marker.id);
            if (cached != null) {
                cached.customBindingActionType = str(binding, "action_type");
                cached.customBindingStepId = str(binding, "step_id");
                cached.customBindingRevision = numInt(binding, "revision", 1);
                cached.customBindingAction = action.deepCopy();
            }
        }
        // Base markers take a copy of the enriched draft data so both sides carry the same
        // custom_binding fields. Matching is by exact id, first match.
        for (Marker marker : baseMarkers) {
            Marker enriched = draftMarkers.stream().filter(value -> value.id.equals(marker.id)).findFirst().orElse(null);
            if (enriched != null) marker.data = enriched.data.deepCopy();
        }
    }

    private static void snapshotEntryWarning(String section, int index, RuntimeException error) {
        snapshotWarnings++;
        LOGGER.warn("Ignoring malformed Structure editor snapshot entry {}[{}]: {}",
                section, index, error.getMessage());
    }

    /**
     * Null, a missing key or JSON null gives the fallback. Booleans are taken as they are, and
     * numbers are true when their int value is nonzero, so 2 is true and 0.5 is false. Strings are
     * true only for "1" or "true" in any case, so "yes" is false. Arrays and objects throw here
     * and also give the fallback.
     */
    private static boolean activeField(JsonObject value, String key, boolean fallback) {
        try {
            if (value == null || !value.has(key) || value.get(key).isJsonNull()) return fallback;
            JsonElement element = value.get(key);
            if (element.getAsJsonPrimitive().isBoolean()) return element.getAsBoolean();
            if (element.getAsJsonPrimitive().isNumber()) return element.getAsInt() != 0;
            String raw = element.getAsString().trim();
            return "1".equals(raw) || "true".equalsIgnoreCase(raw);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static void reportSnapshotWarnings() {
        if (snapshotWarnings > 0) {
            message("§e[Structure] " + snapshotWarnings
                    + " composant(s) historique(s) illisible(s) ont été ignorés sans être supprimés.");
        }
    }

    /**
     * Leaves the editor inactive, with no lease, arena or markers. The full stack trace goes to
     * the log, and only the short error text is shown to the player.
     */
    private static void failedInitialization(ArenaDefinition target, Exception exception) {
        String structure = target == null ? "" : target.canonicalId();
        LOGGER.error("Unable to initialize Structure world editor for {}: {}",
                structure, exception.getMessage(), exception);
        repeatPlacementAction = null;
        pendingAfterActivation = null;
        guardRouteCapture = null;
        pendingNewGuardNpcId = "";
        status = "";
        readOnly = false;
        commitPending = false;
        active = false;
        starting = false;
        leaseId = "";
        arena = null;
        selected = null;
        ghost = null;
        resetPlacementMode();
        baseMarkers.clear();
        draftMarkers.clear();
        snapshotNpcs.clear();
        snapshotWorldObjects.clear();
        snapshotBindings.clear();
        snapshotItems.clear();
        snapshotItemLinks.clear();
        snapshotCampaignStepRefs.clear();
        dialogueDrafts.clear();
        operations = new JsonArray();
        undo.clear();
        redo.clear();
        recentActions.clear();
        freecamBounds = null;
        snapshotWarnings = 0;
        message("§c[Structure] Impossible d'initialiser l'éditeur : " + initializationError(exception));
    }

    public static void openSelectorAndStart(String requested) {
        var mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String query = requested == null ? "" : requested.trim();
        // The fetch completes off the client thread, so the results are handled inside mc.execute
        // before any screen is opened.
        VelneZaMod.getArenaApiClient().fetchOwnedArenas().thenAccept(list -> mc.execute(() -> {
            List<ArenaDefinition> candidates = list.stream()
                    .filter(value -> "STRUCTURE".equalsIgnoreCase(value.structureKind)
                            || "ARENA".equalsIgnoreCase(value.structureKind)).toList();
            if (!query.isBlank()) {
                ArenaDefinition exact = candidates.stream().filter(value ->
                        value.canonicalId().equalsIgnoreCase(query) || String.valueOf(value.name).equalsIgnoreCase(query)).findFirst().orElse(null);
                // An exact match on canonical id or name, ignoring case, starts the editor at
                // once. Otherwise the picker lists every candidate, even when a query was given.
                if (exact != null) { start(exact); return; }
            }
            if (candidates.isEmpty()) { message("§c[Structure] Aucune structure administrable."); return; }
            List<LibrarySelectionScreen.SelectionItem> choices = candidates.stream()
                    .map(value -> new LibrarySelectionScreen.SelectionItem(
                    value.canonicalId(), value.name, "r" + value.revision + " · " + value.lifecycleStatus)).toList();
            mc.method_1507(new AdminSelectionScreen(null, "Modifier une Structure", choices,
                    id -> candidates.stream().filter(x -> x.canonicalId().equals(id)).findFirst().ifPresent(StructureEditMode::start)));
        }));
    }

    private static void activate(class_746 player, boolean viewOnly) {
        active = true; readOnly = viewOnly; commitPending = false;
        // Records the pose, dimension and instance at entry. Periodic anchor packets resend this
        // pose rather than the freecam position.
        anchor = player.method_19538(); lastFreecamPos = anchor; anchorYaw = player.method_36454(); anchorPitch = player.method_36455();
        anchorGround = player.method_24828();
        anchorDimension = player.method_37908().method_27983().method_29177().toString();
        anchorInstanceType = String.valueOf(SessionManager.getCurrentInstanceType());
        anchorInstanceNumber = SessionManager.getCurrentInstanceNumber();
        // The player's own flight abilities are kept here before being overwritten on the next
        // line.
        oldAllowFlying = player.method_31549().field_7478; oldFlying = player.method_31549().field_7479;
        player.field_5960 = true; player.method_31549().field_7478 = true; player.method_31549().field_7479 = true;
        // The first lease heartbeat is due 5 seconds after activation.
        networkTicks = 0; nextLeaseHeartbeat = System.currentTimeMillis() + 5_000L;
        tool = Tool.SELECT; selected = null; ghost = null; autoFacePlacement = false; resetPlacementMode(); guardRouteCapture = null;
        pendingNewGuardNpcId = "";
        operations = new JsonArray(); undo.clear(); redo.clear(); recentActions.clear(); status = viewOnly ? "Lecture seule" : "";
        definitionDirty = adminOutsideOverride = false; transformOrigin = null; axisLock = 0; ghostGraphStepId = ""; ghostCreatedGraphNode = false;
        recordAction(viewOnly ? "Session ouverte en lecture seule" : "Session d'édition ouverte");
        // Sent at once so the anchor pose goes out without waiting for the first 20-tick cycle.
        sendAnchor(player);
    }

    public static void tickNetwork(class_746 player) {
        if (!active || anchor == null) return;
        // Reapplied on every tick so flight stays enabled for the whole session.
        player.field_5960 = true; player.method_31549().field_7478 = true; player.method_31549().field_7479 = true;
        if (lastFreecamPos != null) {
            class_243 current = player.method_19538();
            // Any movement since the last post-tick means the server moved the player; abort the session.
            if (current.method_1025(lastFreecamPos) > 1.0e-4) {
                // The anchor moves to where the server put the player and velocity is zeroed
                // before aborting.
                anchor = current; anchorYaw = player.method_36454(); anchorPitch = player.method_36455();
                anchorGround = player.method_24828(); player.method_18799(class_243.field_1353);
                abortForError("téléportation serveur détectée"); return;
            }
        }
        // The anchor is resent every 20 calls while the session is active.
        if (++networkTicks >= 20) { networkTicks = 0; sendAnchor(player); }
    }

    public static void postTickNetwork(class_746 player) {
        // This is the baseline for the next tick's movement check, so it is taken only after the
        // tick's own movement.
        if (active) lastFreecamPos = player.method_19538();
    }

    public static void acceptControlledFreecamPosition(class_746 player) {
        // Lets editor-driven moves reset the baseline so they are not mistaken for a server
        // teleport.
        if (active && player != null) lastFreecamPos = player.method_19538();
    }

    private static void sendAnchor(class_746 player) {
        if (anchor == null) return;
        // Any throwable from sending is swallowed so the periodic resend never interrupts the
        // tick.
        try { player.field_3944.method_52787(new class_2828.class_2830(anchor.field_1352, anchor.field_1351, anchor.field_1350, anchorYaw, anchorPitch, anchorGround)); }
        catch (Throwable ignored) {}
    }

}
