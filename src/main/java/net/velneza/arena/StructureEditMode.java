package net.velneza.arena;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import net.velneza.client.debug.EntityLookManager;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.session.SessionManager;
import net.velneza.loupgarou.LoupGarouState;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.parcours.ParcoursEditMode;
import net.velneza.pokekart.PokeKartState;
import net.velneza.pokevent.PokeventCobblemonBridge;
import net.velneza.util.AsyncAtomicSnapshotStore;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StructureEditMode {

    public enum Tool {
        SELECT, PLACE, MOVE, ROTATE, BIND_BLOCK, ZONE, WARP
    }

    public enum Kind {
        NPC, WORLD_OBJECT, BINDING, ZONE, WARP
    }

    public record EditorAction(long atMs, String label) {
    }

    public static final class Marker {
        public Kind kind;
        public String id;
        public JsonObject data;
        public boolean existing;
        public boolean valid = true;

        Marker(Kind kind, String id, JsonObject data, boolean existing) {
            this.kind = kind;
            this.id = id;
            this.data = data;
            this.existing = existing;
        }

        /**
         * The data is deep-copied, so undo and redo states never share JSON with live markers.
         */
        Marker copy() {
            return new Marker(kind, id, data.deepCopy(), existing);
        }

        /**
         * A missing coordinate reads as 0.
         */
        class_243 pos() {
            return new class_243(StructureEditMode.num(data, "x", 0.0), StructureEditMode.num(data, "y", 0.0), StructureEditMode.num(data, "z", 0.0));
        }
    }

    /**
     * One undo or redo step: operations, markers, definition and dialogue drafts captured
     * together.
     */
    private record DraftState(JsonArray operations, List<Marker> markers, JsonObject definition, boolean definitionDirty
            , Map<String, StructureDialogueDraft> dialogues) {}

    private static final class GuardRouteCapture {
        final NpcData npc;
        final Consumer<JsonObject> onComplete;
        String guardId = "";
        JsonObject config;

        GuardRouteCapture(NpcData npc, Consumer<JsonObject> onComplete) {
            // The NPC is copied, so later changes to the caller's object do not reach the capture.
            this.npc = StructureEditMode.copyNpc(npc);
            this.onComplete = onComplete;
        }
    }

    private static final Gson GSON = ArenaJson.GSON;
    private static final Logger LOGGER = LoggerFactory.getLogger("StructureEditor");
    private static final int HEARTBEAT_TICKS = 20;

    private static boolean active;
    private static boolean starting;
    private static boolean commitPending;
    private static boolean readOnly;
    private static ArenaDefinition arena;
    private static String leaseId = "";
    private static int baseRevision;
    private static StructurePlacementPolicy.Bounds freecamBounds;
    private static class_243 anchor;
    private static class_243 lastFreecamPos;
    private static String anchorDimension = "";
    private static String anchorInstanceType = "";
    private static Integer anchorInstanceNumber;
    private static float anchorYaw;
    private static float anchorPitch;
    private static boolean anchorGround;
    private static boolean oldAllowFlying;
    private static boolean oldFlying;
    private static int networkTicks;
    private static long nextLeaseHeartbeat;

    private static Tool tool = Tool.SELECT;
    private static Marker ghost;
    private static Marker selected;
    private static final List<Marker> baseMarkers = new ArrayList<>();
    private static final List<Marker> draftMarkers = new ArrayList<>();
    private static final Map<String, NpcData> snapshotNpcs = new LinkedHashMap<>();
    private static final Map<String, WorldObjectData> snapshotWorldObjects = new LinkedHashMap<>();
    private static final List<JsonObject> snapshotBindings = new ArrayList<>();
    private static final List<JsonObject> snapshotItems = new ArrayList<>();
    private static final List<JsonObject> snapshotItemLinks = new ArrayList<>();
    private static final List<JsonObject> snapshotCampaignStepRefs = new ArrayList<>();
    private static final List<JsonObject> snapshotDocumentPcs = new ArrayList<>();
    private static final List<JsonObject> snapshotGuards = new ArrayList<>();
    private static JsonArray operations = new JsonArray();
    private static final Deque<DraftState> undo = new ArrayDeque<>();
    private static final Deque<DraftState> redo = new ArrayDeque<>();
    private static final Set<Integer> pressed = new HashSet<>();

    private static String status = "";
    private static boolean definitionDirty;
    private static boolean adminOutsideOverride;
    private static class_243 transformOrigin;
    private static char axisLock;
    private static AsyncAtomicSnapshotStore recoveryStore;
    private static String ghostGraphStepId = "";
    private static boolean ghostCreatedGraphNode;
    private static boolean autoFacePlacement;
    private static StructurePlacementPolicy.Mode placementMode = StructurePlacementPolicy.Mode.FREE;
    private static class_2350 placementFace;
    private static String placementFaceGhostId = "";
    private static Runnable repeatPlacementAction;
    private static GuardRouteCapture guardRouteCapture;
    private static String pendingNewGuardNpcId = "";
    private static final Map<String, StructureDialogueDraft> dialogueDrafts = new LinkedHashMap<>();
    private static Runnable pendingAfterActivation;
    private static long startGeneration;
    private static int snapshotWarnings;
    private static final Deque<EditorAction> recentActions = new ArrayDeque<>();

    private StructureEditMode() {
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isStarting() {
        return starting;
    }

    public static boolean isReadOnly() {
        return readOnly;
    }

    public static ArenaDefinition arena() {
        return arena;
    }

    public static Tool tool() {
        return tool;
    }

    public static Marker ghost() {
        return ghost;
    }

    public static Marker selected() {
        return selected;
    }

    public static String pendingTargetId() {
        return ghost == null ? "" : ghost.id;
    }

    public static Kind pendingTargetKind() {
        return ghost == null ? null : ghost.kind;
    }

    /**
     * Callers get an unmodifiable copy and cannot change the draft list.
     */
    public static List<Marker> draftMarkers() {
        return List.copyOf(draftMarkers);
    }

    /**
     * Lookup is trimmed and case-insensitive, and a blank reference gives null. Draft markers win
     * over the snapshot, and the snapshot wins over the live cache. A draft marker whose JSON
     * fails to parse is skipped.
     */
    public static NpcData resolveNpcTarget(String reference) {
        String id = String.valueOf(reference == null ? "" : reference).trim().toLowerCase(Locale.ROOT);
        if (id.isBlank()) return null;
        for (Marker marker : draftMarkers) {
            if (marker.kind == Kind.NPC && (id.equals(marker.id.toLowerCase(Locale.ROOT))
                    || id.equals(str(marker.data, "id").toLowerCase(Locale.ROOT)))) {
                try {
                    return NpcData.fromJson(marker.data.deepCopy());
                } catch (Exception ignored) {
                }
            }
        }
        NpcData snapshot = snapshotNpcs.get(id);
        return snapshot != null ? copyNpc(snapshot) : NpcCache.get(id);
    }

    /**
     * Same order as for NPCs, also matching object_id. The marker id is written into a copy before
     * parsing, so the result carries the draft's id.
     */
    public static WorldObjectData resolveWorldObjectTarget(String reference) {
        String id = String.valueOf(reference == null ? "" : reference).trim().toLowerCase(Locale.ROOT);
        if (id.isBlank()) return null;
        for (Marker marker : draftMarkers) {
            if (marker.kind == Kind.WORLD_OBJECT && (id.equals(marker.id.toLowerCase(Locale.ROOT))
                    || id.equals(str(marker.data, "id").toLowerCase(Locale.ROOT))
                    || id.equals(str(marker.data, "object_id").toLowerCase(Locale.ROOT)))) {
                try {
                    JsonObject data = marker.data.deepCopy();
                    data.addProperty("id", marker.id);
                    return WorldObjectData.fromJson(data);
                } catch (Exception ignored) {
                }
            }
        }
        WorldObjectData snapshot = snapshotWorldObjects.get(id);
        return snapshot != null ? copyWorldObject(snapshot)
                : WorldObjectCache.getByNameOrId(id);
    }

    public static String status() {
        return status;
    }

    public static boolean adminOutsideOverride() {
        return adminOutsideOverride;
    }

    /**
     * The override is granted only to global admins; asking without that permission turns it off.
     * Read-only mode leaves it untouched.
     */
    public static void setAdminOutsideOverride(boolean enabled) {
        if (readOnly) return;
        adminOutsideOverride = enabled && ClientAdminPermissions.canGlobalAdmin();
        status = adminOutsideOverride ? "Dérogation admin hors-zone active" : "Limites de zone actives";
    }

    /**
     * A ghost being placed takes precedence over the selection.
     */
    public static Marker editableMarker() {
        return ghost != null ? ghost : selected;
    }

    public static List<EditorAction> recentActions() {
        return List.copyOf(recentActions);
    }

    public static String selectedPlacementLabel() {
        return ghost == null ? "" : markerLabel(ghost);
    }

    public static String selectedPlacementDetails() {
        if (ghost == null) return "";
        class_243 p = ghost.pos();
        // Locale.US keeps a dot as the decimal separator whatever the client language.
        return ghost.kind + " \u00b7 " + String.format(Locale.US, "%.2f / %.2f / %.2f",
                p.field_1352, p.field_1351, p.field_1350);
    }

    public static void noteAction(String label) {
        if (active && label != null && !label.isBlank()) recordAction(label);
    }

    /**
     * Repeat placement is only kept while editing in writable mode; otherwise it is cleared.
     */
    public static void setRepeatPlacementAction(Runnable action) {
        repeatPlacementAction = active && !readOnly ? action : null;
        if (repeatPlacementAction != null && ghost != null) {
            status = "Clic gauche : placer " + markerLabel(ghost) + " · clic droit/Échap : terminer";
        }
    }

    public static boolean isRepeatPlacementActive() {
        return repeatPlacementAction != null;
    }

    public static StructurePlacementPolicy.Mode placementMode() {
        return placementMode;
    }

    public static String placementModeLabel(boolean en) {
        return switch (placementMode) {
            case ON_BLOCK -> en ? "On block" : "Sur le bloc";
            case IN_BLOCK -> en ? "In block" : "Dans le bloc";
            default -> en ? "Free" : "Libre";
        };
    }

    private static void resetPlacementMode() {
        placementMode = StructurePlacementPolicy.Mode.FREE;
        placementFace = null;
        placementFaceGhostId = "";
    }

    public static void cyclePlacementMode() {
        if (!active || readOnly) return;
        StructurePlacementPolicy.Mode[] modes = StructurePlacementPolicy.Mode.values();
        // Wraps past the last mode back to the first. The stored face and its ghost id are dropped
        // because they belong to the previous mode.
        placementMode = modes[(placementMode.ordinal() + 1) % modes.length];
        placementFace = null;
        placementFaceGhostId = "";
        status = "Mode de pose : " + placementModeLabel(false);
        recordAction("Mode de pose · " + placementModeLabel(false));
    }

    /**
     * Arms only when the ghost being placed is this same NPC. Capture counts as active only once a
     * config is set, so arming alone does not activate it.
     */
    public static void armGuardPatrolPlacement(NpcData npc, Consumer<JsonObject> onComplete) {
        if (!active || readOnly || npc == null || npc.id == null || ghost == null || !npc.id.equals(ghost.id)) return;
        guardRouteCapture = new GuardRouteCapture(npc, onComplete);
        pendingNewGuardNpcId = npc.id;
        status = "Clic gauche : placer le garde (ce sera le point 1)";
    }

    public static boolean isGuardRouteCaptureActive() {
        return guardRouteCapture != null && guardRouteCapture.config != null;
    }

    /**
     * Applies exact coordinates to the ghost (or the selected marker, which is
     * moved first), snapping bound and grid blocks and revalidating the target.
     */
    public static void applyNumericTransform(double x, double y, double z, float yaw) {
        if (!active || readOnly) return;
        // A selected marker with no ghost is first turned into a ghost by starting a move. If that
        // yields no ghost, nothing changes.
        if (ghost == null && selected != null) beginMoveSelected();
        if (ghost == null) return;
        // Typed coordinates switch off automatic facing for this ghost.
        autoFacePlacement = false;
        boolean bound = isBoundCustomBlock(ghost.data);
        boolean grid = isGridCustomBlock(ghost.data);
        boolean wayPad = "structure_way_pad".equalsIgnoreCase(str(ghost.data, "type"));
        if (bound) {
            // Bound blocks snap to the block corner, so the stored coordinates name exactly one
            // block.
            x = Math.floor(x);
            y = Math.floor(y);
            z = Math.floor(z);
        } else if (grid) {
            // Grid blocks sit at the cell centre with no rotation. For example x = 12.7 becomes
            // 12.5 and x = -0.3 becomes -0.5.
            x = Math.floor(x) + 0.5;
            y = Math.floor(y);
            z = Math.floor(z) + 0.5;
            yaw = 0f;
            forceGridShape(ghost.data);
        }
        // Way pads snap to a direction index times 45°, so index 3 gives 135°.
        float resolvedYaw = grid ? 0f : wayPad
                ? StructureWayPadDescriptor.snapDirection(yaw) * 45f
                : StructurePlacementPolicy.snapYaw(yaw, false);
        ghost.data.addProperty("x", x);
        ghost.data.addProperty("y", y);
        ghost.data.addProperty("z", z);
        ghost.data.addProperty("yaw", resolvedYaw);
        if (wayPad) syncWayPadDirection(ghost.data, resolvedYaw);
        class_310 mc = class_310.method_1551();
        boolean targetValid = true;
        if (bound) {
            class_2338 pos = class_2338.method_49637(x, y, z);
            // The shift by 4 gives the chunk coordinate, for example x = 37 → 2 and x = -1 → -1.
            // The block id stays blank when that chunk is unloaded or the block is air. That blank
            // id then makes the target invalid.
            if (mc.field_1687 == null || !mc.field_1687.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)
                    || mc.field_1687.method_8320(pos).method_26215()) {
                ghost.data.addProperty("bound_block_id", "");
            } else {
                ghost.data.addProperty("bound_block_id", class_7923.field_41175.method_10221(
                        mc.field_1687.method_8320(pos).method_26204()).toString());
            }
            targetValid = !str(ghost.data, "bound_block_id").isBlank();
        } else if (grid) {
            class_2338 cell = class_2338.method_49637(x, y, z);
            // A grid cell counts only when its chunk is loaded, its block state passes the check
            // and gridCellAvailable accepts it for this ghost's id.
            targetValid = mc.field_1687 != null
                    && mc.field_1687.method_8393(cell.method_10263() >> 4, cell.method_10260() >> 4)
                    && mc.field_1687.method_8320(cell).method_45474()
                    && gridCellAvailable(cell, ghost.id);
        }
        // Even a valid target is rejected when the point falls outside what clientPointAllowed
        // permits.
        ghost.valid = targetValid && clientPointAllowed(ghost.pos());
        status = ghost.valid ? "Coordonnées appliquées au ghost"
                : "Coordonnées ou cellule cible invalides";
    }

    /**
     * Unsaved means queued operations or a changed definition.
     */
    public static boolean dirty() {
        return operations.size() > 0 || definitionDirty;
    }

    public static void start(ArenaDefinition target) {
        start(target, null);
    }

    /**
     * The guards run in order and the first failure stops. When the editor is already active on
     * the same arena, only the follow-up action runs. Another arena is ignored while one is
     * active.
     */
    public static void start(ArenaDefinition target, Runnable afterActivation) {
        class_310 mc = class_310.method_1551();
        if (target == null) {
            message("§c[Structure] Structure introuvable.");
            return;
        }
        if (mc.field_1724 == null || mc.field_1687 == null) {
            message("§c[Structure] Le monde doit être chargé.");
            return;
        }
        if (starting) {
            message("§e[Structure] Connexion de l'éditeur déjà en cours…");
            return;
        }
        if (active) {
            if (arena != null && arena.canonicalId().equals(target.canonicalId()) && afterActivation != null) {
                mc.execute(afterActivation);
            }
            return;
        }
        if (!SessionManager.isContextReady()) {
            message("§e[Structure] Contexte VelneZa en synchronisation. Réessayez dans quelques secondes.");
            return;
        }
        if (PokeKartState.match() != null || LoupGarouState.isMovementBlocked()
                || ArenaAttemptState.current.inProgress
                || PokeventCobblemonBridge.isParticipantInActiveBattle(
                mc.field_1724.method_5477().getString())) {
            message("§c[Structure] Terminez l'activité ou le combat en cours avant d'éditer.");
            return;
        }
        if (ParcoursEditMode.isActive()) {
            message("§cQuittez d'abord le mode édition Parcours.");
            return;
        }
        // Leave freecam before connecting the editor.
        if (EntityLookManager.isFreecamActive()) EntityLookManager.disableFreecam(false);
        pendingAfterActivation = afterActivation;
        starting = true;
        status = "Connexion de l'éditeur…";
        // Each start or takeover takes a new generation, so only the latest request may activate
        // the editor.
        long generation = ++startGeneration;
        message("§e[Structure] Connexion de l'éditeur monde…");
        // The callback is moved onto the client thread, and the generation check drops a reply
        // when another start or takeover has begun since. A timeout after 40 seconds arrives here
        // as a non-null exception.
        StructureEditorApi.start(target.canonicalId()).orTimeout(40, TimeUnit.SECONDS).whenComplete((response, ex) -> mc.execute(() -> {
            if (generation != startGeneration) return;
            starting = false;
            if (ex != null) {
                pendingAfterActivation = null;
                status = "";
                message("§c[Structure] Connexion expirée. Vérifiez le backend puis réessayez.");
                return;
            }
            if (!ok(response)) {
                // A locked structure that still comes with a snapshot is not an error. Global
                // admins get the takeover screen and everyone else opens read-only. In both
                // branches the pending action is kept, so it still runs once activation succeeds.
                if ("structure_edit_locked".equals(error(response)) && response.has("snapshot")) {
                    if (ClientAdminPermissions.canGlobalAdmin()) {
                        mc.method_1507(new StructureEditTakeoverScreen(target, response));
                    } else {
                        activateReadOnlyFromResponse(target, response);
                    }
                } else { pendingAfterActivation = null;
                    message("§c[Structure] " + lockedError(response));
                }
                status = "";
                return;
            }
            // A successful reply can still be unusable. In that case a lease it did grant is
            // handed back before reporting, so none stays held by the backend.
            if (!validWritableStart(response)) {
                pendingAfterActivation = null;
                status = "";
                releaseMalformedLease(target, response);
                message("§c[Structure] Réponse incomplète du backend : aucun mode édition n'a été activé.");
                return;
            }
            try {
                activateFromResponse(target, response);
            } catch (Exception exception) {
                // Do not leave an invisible backend lease after a client failure.
                releaseMalformedLease(target, response);
                failedInitialization(target, exception);
            }
        }));
    }

    /**
     * Same generation guard as start, with a 30-second timeout. Only a reply that is both ok and a
     * valid writable start may activate.
     */
    static void takeover(ArenaDefinition target) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        starting = true;
        long generation = ++startGeneration;
        StructureEditorApi.takeover(target.canonicalId()).orTimeout(30, TimeUnit.SECONDS)
                .whenComplete((response, ex) -> mc.execute(() -> {
                    if (generation != startGeneration) return;
                    starting = false;
                    if (ex != null) { message("§c[Structure] Reprise du bail expirée."); return; }
                    if (ok(response) && validWritableStart(response)) {
                        try {
                            activateFromResponse(target, response);
                        } catch (Exception exception) {
                            releaseMalformedLease(target, response);
                            failedInitialization(target, exception);
                        }
                    } else {
                        message("§c[Structure] " + lockedError(response));
                    }
                }));
    }

    /**
     * A writable start needs lease, snapshot and freecam_bounds as JSON objects, a non-blank
     * lease_id and a base_revision of 0 or more. A missing revision reads as -1 and is rejected.
     */
    private static boolean validWritableStart(JsonObject response) {
        if (response == null || !response.has("lease") || !response.get("lease").isJsonObject()
                || !response.has("snapshot") || !response.get("snapshot").isJsonObject()
                || !response.has("freecam_bounds") || !response.get("freecam_bounds").isJsonObject()) {
            return false;
        }
        JsonObject lease = response.getAsJsonObject("lease");
        return !str(lease, "lease_id").isBlank() && numInt(lease, "base_revision", -1) >= 0;
    }

    /**
     * Does nothing when the reply carries no lease object or its lease_id is blank.
     */
    private static void releaseMalformedLease(ArenaDefinition target, JsonObject response) {
        if (target == null || response == null || !response.has("lease")
                || !response.get("lease").isJsonObject()) return;
        String malformedLease = str(response.getAsJsonObject("lease"), "lease_id");
        if (!malformedLease.isBlank()) StructureEditorApi.release(target.canonicalId(), malformedLease);
    }

    /**
     * Lease id and base revision are stored before the snapshot is prepared. Recovery and
     * graph-node repair run only after activation. The pending action runs last, so it sees the
     * editor fully active.
     */
    private static void activateFromResponse(ArenaDefinition target, JsonObject response) {
        class_310 mc = class_310.method_1551();
        JsonObject lease = response.getAsJsonObject("lease");
        leaseId = str(lease, "lease_id");
        baseRevision = numInt(lease, "base_revision", target.revision);
        prepareSnapshot(target, response);
        activate(mc.field_1724, false);
        loadRecovery();
        repairDocumentPcGraphNodes();
        StructureEditorSelection.selectedArena = arena;
        mc.method_1507(null);
        message("§a[Structure] Mode édition activé. §7T/clic gauche sélectionner · E modifier · G déplacer · R tourner · clic droit outils");
        reportSnapshotWarnings();
        runPendingActivation();
    }

    /**
     * Read-only mode holds no lease: leaseId stays empty. The base revision comes from the
     * snapshot's own revision when present, else from the definition. A failure here has no lease
     * to release.
     */
    static void activateReadOnlyFromResponse(ArenaDefinition target, JsonObject response) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        try {
            leaseId = "";
            baseRevision = response.has("snapshot") && response.get("snapshot").isJsonObject()
                    ? numInt(response.getAsJsonObject("snapshot"), "revision", target.revision)
                    : target.revision;
            prepareSnapshot(target, response);
            activate(mc.field_1724, true);
            StructureEditorSelection.selectedArena = arena;
            mc.method_1507(null);
            message("§e[Structure] Lecture seule : un autre responsable possède le bail d'édition.");
            reportSnapshotWarnings();
            runPendingActivation();
        } catch (Exception exception) {
            failedInitialization(target, exception);
        }
    }

    /**
     * The field is cleared before the action is scheduled, so it runs at most once. It runs as a
     * later client task, not inside the current one.
     */
    private static void runPendingActivation() {
        Runnable action = pendingAfterActivation; pendingAfterActivation = null;
        if (action != null) class_310.method_1551().execute(action);
    }

}
