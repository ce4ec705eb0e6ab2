/*
 * Runs an in-game editor for one backend Structure on the client, with all session state held in
 * static fields. start or takeover asks the backend for an edit lease and a snapshot;
 * prepareSnapshot and the loadSnapshot helpers fill baseMarkers, draftMarkers and the snapshot
 * lists, and activate turns the player into a flying free camera. Each tick, tickNetwork keeps
 * sending the recorded anchor to the server and postTickNetwork records where the camera ended up;
 * tickClient enforces bounds, heartbeats the lease, moves the ghost and polls keys. Every edit is
 * staged as a JSON entry in operations, with DraftState snapshots for undo and redo and a recovery
 * file written after most changes. saveAndExit sends the operations plus a final SET_DEFINITION in
 * one commit; finishExit, the abort methods or resetOnDisconnect end the session, and finishExit
 * restores flight flags and usually the recorded pose.
 */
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
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import java.util.HashMap;
import net.velneza.VelneZaMod;
import net.velneza.client.gui.AdminSelectionScreen;
import net.velneza.client.gui.LibrarySelectionScreen;
import net.minecraft.class_2828;
import net.minecraft.class_746;
import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.velneza.arena.gui.StructureCustomBlockEditorScreen;
import net.velneza.arena.gui.StructureDocumentPcEditorScreen;
import net.velneza.arena.gui.StructureGroundItemEditorScreen;
import net.velneza.arena.gui.StructureNoteEditorScreen;
import net.velneza.arena.gui.StructureNpcEditorScreen;
import net.velneza.arena.gui.StructureWayPadEditorScreen;
import net.velneza.arena.gui.StructureWorldObjectEditorScreen;
import net.velneza.npc.NpcRenderer;
import net.velneza.world.StructureCustomBlockGeometry;
import net.velneza.world.WorldObjectInteractionHandler;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_3965;
import net.velneza.arena.gui.StructureComponentDeleteScreen;
import net.velneza.arena.gui.StructureGuardEditorScreen;
import net.velneza.world.WorldObjectRenderer;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.class_2561;

/**
 * Client-side editor for Structure documents.
 * <p>
 * Client-side state for a single structure edit session, held in static fields. While active is
 * false, tickClient does nothing and handleKeyEvent never consumes a key.
 * <p>
 * Local drafting mode: stages revision-guarded operations.
 * <p>
 * In-game structure editor with an undoable operation draft.
 */
public final class StructureEditMode {

    /** Drafting tools used by the structure editor. 
     * <p>
     * Active editor tool.
     */
    public enum Tool {
        /**
         * Within this class, tool is set to SELECT, PLACE, MOVE or ROTATE; updateGhost freezes the
         * ghost's position while it is ROTATE and applies camera-facing yaw only while it is
         * PLACE.
         */
        SELECT, PLACE, MOVE, ROTATE, BIND_BLOCK, ZONE, WARP
    }

    /** Component families that can be drafted locally. */
    public enum Kind {
        /**
         * Kind picks the operation family a marker produces: NPC markers yield UPSERT_NPC,
         * MOVE_NPC or ARCHIVE_NPC, WORLD_OBJECT markers the matching _WORLD_OBJECT types, and
         * rebuildDraftMarkers maps an operation back to a Kind from the end of its type name.
         */
        NPC, WORLD_OBJECT, BINDING, ZONE, WARP
    }

    /**
     * One line of the recent-actions log; recordAction stores these newest first and keeps at most
     * eight, so atMs is the wall-clock time the action was logged.
     */
    public record EditorAction(long atMs, String label) {
    }

    /**
     * Editor-side view of one placeable element. Its position is read from the x, y and z
     * properties of data.
     * <p>
     * Local marker data mirrored from the server snapshot plus staged operations.
     */
    public static final class Marker {
        /**
         * Only NPC and WORLD_OBJECT markers are built by the code in this class, either from
         * snapshot data, a template or a replayed operation.
         */
        public Kind kind;
        /**
         * For new components this is a temporary key such as "tmp:npc:<uuid>" or "tmp:wo:<uuid>";
         * for existing ones it is the backend id, and operations, graph steps and bindings all
         * refer to the component by this string.
         */
        public String id;
        /**
         * Holds the full component JSON in backend field names (x, y, z, yaw, type,
         * component_revision and so on); confirmGhost and stageUpdate copy it into operation data,
         * so its keys must match what the commit endpoint reads.
         */
        public JsonObject data;
        /**
         * True when the backend already knows the component: archiving then stages an ARCHIVE
         * operation with an expected revision, moving stages MOVE or UPSERT with that revision,
         * while a false marker is simply dropped together with its operations.
         */
        public boolean existing;
        /**
         * Recomputed each tick by updateGhost and by applyNumericTransform; confirmGhost refuses
         * to place a ghost whose flag is false.
         */
        public boolean valid = true;

        /** Creates a local structure marker backed by snapshot or draft JSON. */
        Marker(Kind kind, String id, JsonObject data, boolean existing) {
            this.kind = kind;
            this.id = id;
            this.data = data;
            this.existing = existing;
        }

        /**
         * Deep-copies data so a snapshot cannot change when the live marker's JSON is edited
         * later.
         * <p>
         * The data is deep-copied, so undo and redo states never share JSON with live markers.
         * <p>
         * The copy deep-copies the JSON so that edits to it never reach the original marker.
         * <p>
         * Returns a detached copy used by previews and selection state.
         * <p>
         * Deep-copies the data so edits to the copy leave the original intact. valid is not copied
         * and resets to true.
         * <p>
         * Copies data deeply so that snapshots do not share mutable JSON with the live marker.
         * <p>
         * The data is deep-copied, so undo states and queued operations do not share JSON with the
         * live marker.
         * <p>
         * The data is deep-copied. valid is not carried over, so the copy starts as true.
         */
        Marker copy() {
            return new Marker(kind, id, data.deepCopy(), existing);
        }

        /**
         * A missing coordinate reads as 0.
         * <p>
         * Passes 0.0 as the fallback for any missing axis.
         * <p>
         * Missing coordinates read as 0.
         * <p>
         * Returns the marker's position from its JSON data.
         * <p>
         * Missing coordinates default to 0.
         * <p>
         * A missing coordinate is read as 0.
         * <p>
         * Missing coordinates read as 0.
         * <p>
         * Missing coordinates read as 0.
         */
        class_243 pos() {
            // A present but non-numeric coordinate also reads as 0, because num catches the
            // conversion failure and returns the fallback.
            return new class_243(StructureEditMode.num(data, "x", 0.0), StructureEditMode.num(data, "y", 0.0), StructureEditMode.num(data, "z", 0.0));
        }
    }

    /**
     * One undo or redo step: the staged operations, the draft markers, the arena definition as
     * JSON, the dirty flag and the dialogue drafts; ghost and selection are not saved, so restore
     * clears them.
     */
    private record DraftState(JsonArray operations, List<Marker> markers, JsonObject definition, boolean definitionDirty
            , Map<String, StructureDialogueDraft> dialogues) {}

    /**
     * Holds a guard patrol being drawn in two phases: config stays null while the guard NPC is
     * still a ghost, and once confirmGhost places it, beginGuardRouteCapture fills config with the
     * first point and later left clicks append points.
     */
    private static final class GuardRouteCapture {
        final NpcData npc;
        final Consumer<JsonObject> onComplete;
        String guardId = "";
        JsonObject config;

        GuardRouteCapture(NpcData npc, Consumer<JsonObject> onComplete) {
            // The NPC is copied so that later edits by the caller do not change the captured
            // guard; beginGuardRouteCapture then overwrites the copy's id and position with the
            // placed values.
            this.npc = StructureEditMode.copyNpc(npc);
            this.onComplete = onComplete;
        }
    }

    /**
     * Reuses the arena JSON configuration so that ArenaDefinition round-trips through toJsonTree
     * and fromJson with the same field naming as elsewhere in the arena package.
     */
    private static final Gson GSON = ArenaJson.GSON;
    private static final Logger LOGGER = LoggerFactory.getLogger("StructureEditor");
    private static final int HEARTBEAT_TICKS = 20;

    /**
     * True from activation until finishExit, failedInitialization or resetOnDisconnect; almost
     * every public entry point returns early while it is false.
     */
    private static boolean active;
    /**
     * Set while a start or takeover request is in flight, so a second start call is refused until
     * the response arrives or the request times out.
     */
    private static boolean starting;
    /**
     * Guards saveAndExit against a second commit while the first is still awaiting the backend
     * reply.
     */
    private static boolean commitPending;
    /**
     * Read-only sessions hold no lease: leaseId stays blank, heartbeats are skipped and every
     * staging method returns without changing the draft.
     */
    private static boolean readOnly;
    private static ArenaDefinition arena;
    /**
     * Blank in read-only mode; sent with every heartbeat, the commit and the release call, and
     * compared with prior_lease_id when the backend reports a takeover.
     */
    private static String leaseId = "";
    /**
     * The Structure revision the lease was opened against; the commit is sent with it and a
     * recovery file is only reloaded when its base_revision equals it.
     */
    private static int baseRevision;
    /**
     * Box and anchor distance that limit where the free camera may go; prepareSnapshot builds a
     * 256-block cube around the player when the response has no usable bounds.
     */
    private static StructurePlacementPolicy.Bounds freecamBounds;
    /** Placement anchor used to clamp the free camera. */
    private static class_243 anchor;
    /**
     * Player position recorded after the previous client tick; tickNetwork treats any later
     * difference before the next tick as a server teleport.
     */
    private static class_243 lastFreecamPos;
    /**
     * Dimension, instance type and instance number captured at activation; tickClient ends the
     * session as soon as any of them differs.
     */
    private static String anchorDimension = "";
    private static String anchorInstanceType = "";

    private static Integer anchorInstanceNumber;
    /**
     * Rotation and ground flag captured with the anchor, sent back to the server in every anchor
     * packet and restored on exit.
     */
    private static float anchorYaw;
    private static float anchorPitch;
    private static boolean anchorGround;
    /**
     * Flight abilities from before the session, put back by finishExit after activate forced both
     * on.
     */
    private static boolean oldAllowFlying;
    private static boolean oldFlying;
    /**
     * Counts ticks up to 20 between anchor packets in tickNetwork.
     */
    private static int networkTicks;
    /**
     * Wall-clock time in milliseconds of the next lease heartbeat; activate first sets it five
     * seconds ahead and tickClient pushes it five seconds further after each send.
     */
    private static long nextLeaseHeartbeat;

    private static Tool tool = Tool.SELECT;
    /**
     * The component being placed, moved or rotated; it follows the crosshair each tick and becomes
     * part of the draft only through confirmGhost.
     */
    private static Marker ghost;
    /**
     * Component that F, E, G, R, Delete and Ctrl+D act on; it may be a copy of a draft marker or a
     * marker freshly built from cache data.
     */
    private static Marker selected;
    /**
     * Markers as the snapshot delivered them, with custom-block binding fields merged in;
     * rebuildDraftMarkers starts from copies of these before replaying operations.
     */
    private static final List<Marker> baseMarkers = new ArrayList<>();
    /**
     * Current local view of every placed component after staged edits; targetDraft raycasts
     * against it and gridCellAvailable checks it for occupied cells.
     */
    private static final List<Marker> draftMarkers = new ArrayList<>();
    /**
     * Keyed by lower-cased NPC id so that resolveNpcTarget and archivedComponentMarkers can look
     * up snapshot NPCs case-insensitively.
     */
    private static final Map<String, NpcData> snapshotNpcs = new LinkedHashMap<>();
    /**
     * Each object is stored under both its lower-cased id and its lower-cased object_id when that
     * is set, so a lookup by either reference finds the same instance.
     */
    private static final Map<String, WorldObjectData> snapshotWorldObjects = new LinkedHashMap<>();
    private static final List<JsonObject> snapshotBindings = new ArrayList<>();
    private static final List<JsonObject> snapshotItems = new ArrayList<>();
    private static final List<JsonObject> snapshotItemLinks = new ArrayList<>();
    private static final List<JsonObject> snapshotCampaignStepRefs = new ArrayList<>();
    private static final List<JsonObject> snapshotDocumentPcs = new ArrayList<>();
    private static final List<JsonObject> snapshotGuards = new ArrayList<>();
    /**
     * Ordered list of staged backend operations; most staging helpers first remove earlier entries
     * for the same id, so each component or binding usually has one pending mutation, and the
     * order is the order the commit sends.
     */
    private static JsonArray operations = new JsonArray();
    /**
     * Bounded to 100 states by saveUndo; any new checkpoint clears redo, so redo only holds states
     * undone since the last edit.
     */
    private static final Deque<DraftState> undo = new ArrayDeque<>();
    private static final Deque<DraftState> redo = new ArrayDeque<>();
    /**
     * GLFW key codes currently held; both pollKeys and handleKeyEvent add to it, and a key fires
     * onKey only when it is newly added, so a held key triggers once.
     */
    private static final Set<Integer> pressed = new HashSet<>();

    private static String status = "";
    private static boolean definitionDirty;
    private static boolean adminOutsideOverride;
    /** Original marker position captured when a move or rotate gesture starts. */
    private static class_243 transformOrigin;
    /** Active axis lock for a local transform, or zero for none. */
    private static char axisLock;
    /**
     * Created lazily by recoveryStore on first use and reused for every later save and delete.
     */
    private static AsyncAtomicSnapshotStore recoveryStore;
    /**
     * Graph step linked to the current ghost by linkPendingToGraph; cancelGhost uses it, together
     * with ghostCreatedGraphNode, to remove the node or just clear its target.
     */
    private static String ghostGraphStepId = "";
    private static boolean ghostCreatedGraphNode;
    /**
     * When set, updateGhost rotates the ghost toward the camera or toward the aimed block face;
     * manual yaw changes and numeric transforms switch it off.
     */
    private static boolean autoFacePlacement;
    private static StructurePlacementPolicy.Mode placementMode = StructurePlacementPolicy.Mode.FREE;
    /**
     * Block face and ghost id recorded at the last ON_BLOCK or IN_BLOCK anchoring;
     * cyclePlacementMode and resetPlacementMode clear both.
     */
    private static class_2350 placementFace;
    private static String placementFaceGhostId = "";
    /** Action repeated after a placement; null when there is none. */
    private static Runnable repeatPlacementAction;
    /**
     * Non-null while a guard NPC is being placed or its patrol drawn; onKey ignores shortcuts and
     * the mouse handlers route clicks into patrol capture while its config is set.
     */
    private static GuardRouteCapture guardRouteCapture;
    /**
     * Temporary id of a guard NPC whose placement has not yet been configured;
     * discardNewGuardPlacement can only undo a guard whose id matches this value.
     */
    private static String pendingNewGuardNpcId = "";
    /**
     * Dialogues of this Structure keyed by id, including temporary ones staged locally; snapshot,
     * stageDialogue and replayed recovery operations all write here.
     */
    private static final Map<String, StructureDialogueDraft> dialogueDrafts = new LinkedHashMap<>();
    /**
     * Callback given to start, run once on the client thread after a successful activation,
     * writable or read-only, and dropped on any failure.
     */
    private static Runnable pendingAfterActivation;
    /**
     * Incremented by every start, takeover, finishExit and resetOnDisconnect; async callbacks
     * capture the value and return if it has changed, so a late response cannot activate a session
     * that was cancelled or replaced.
     */
    private static long startGeneration;
    /**
     * Number of snapshot entries skipped while loading; reportSnapshotWarnings tells the player
     * once after activation when it is above zero.
     */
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

    public static List<Marker> draftMarkers() {
        // The returned list cannot be modified, but the Marker objects in it are the live draft
        // instances, so callers must copy before editing them.
        return List.copyOf(draftMarkers);
    }

    public static NpcData resolveNpcTarget(String reference) {
        // Matching is trimmed and case-insensitive; null or blank input returns null before any
        // lookup.
        String id = String.valueOf(reference == null ? "" : reference).trim().toLowerCase(Locale.ROOT);
        if (id.isBlank()) return null;
        // Draft markers win over the snapshot so that pending edits are visible; a marker matches
        // on its own id or on the id inside its data, and a marker whose JSON does not parse is
        // skipped.
        for (Marker marker : draftMarkers) {
            if (marker.kind == Kind.NPC && (id.equals(marker.id.toLowerCase(Locale.ROOT))
                    || id.equals(str(marker.data, "id").toLowerCase(Locale.ROOT)))) {
                try {
                    return NpcData.fromJson(marker.data.deepCopy());
                } catch (Exception ignored) {
                }
            }
        }
        // Falls back to a copy of the snapshot NPC and finally to the shared NpcCache entry, which
        // may be null when the id is unknown.
        NpcData snapshot = snapshotNpcs.get(id);
        return snapshot != null ? copyNpc(snapshot) : NpcCache.get(id);
    }

    public static WorldObjectData resolveWorldObjectTarget(String reference) {
        // Same lookup order as resolveNpcTarget, except that world objects also match on
        // object_id.
        String id = String.valueOf(reference == null ? "" : reference).trim().toLowerCase(Locale.ROOT);
        if (id.isBlank()) return null;
        for (Marker marker : draftMarkers) {
            if (marker.kind == Kind.WORLD_OBJECT && (id.equals(marker.id.toLowerCase(Locale.ROOT))
                    || id.equals(str(marker.data, "id").toLowerCase(Locale.ROOT))
                    || id.equals(str(marker.data, "object_id").toLowerCase(Locale.ROOT)))) {
                try {
                    JsonObject data = marker.data.deepCopy();
                    // Temporary world objects carry id 0 in their data, so the marker's own id is
                    // written in to give the parsed object a usable identity.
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

    public static void setAdminOutsideOverride(boolean enabled) {
        // Read-only sessions cannot change the override, and enabling it only takes effect for
        // players with global admin rights, so a non-admin request always turns it off.
        if (readOnly) return;
        adminOutsideOverride = enabled && ClientAdminPermissions.canGlobalAdmin();
        status = adminOutsideOverride ? "Dérogation admin hors-zone active" : "Limites de zone actives";
    }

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
        // Gives the ghost's kind and its coordinates to two decimals, for example "NPC · 10.00 /
        // 64.00 / -3.50"; empty when nothing is being placed.
        if (ghost == null) return "";
        class_243 p = ghost.pos();
        return ghost.kind + " \u00b7 " + String.format(Locale.US, "%.2f / %.2f / %.2f",
                p.field_1352, p.field_1351, p.field_1350);
    }

    public static void noteAction(String label) {
        // Ignored outside an active session and for blank labels, so callers may log actions
        // unconditionally.
        if (active && label != null && !label.isBlank()) recordAction(label);
    }

    public static void setRepeatPlacementAction(Runnable action) {
        // Stored only in an active writable session; confirmGhost runs the action on the next
        // client task after a successful placement, while cancelGhost and any new placement or
        // move clear it.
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
        // Any mode other than ON_BLOCK and IN_BLOCK, which includes FREE, is labelled as free
        // placement.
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
        // Steps through the enum in declaration order and wraps: with three modes, ordinal 2 plus
        // one modulo 3 returns to ordinal 0.
        placementMode = modes[(placementMode.ordinal() + 1) % modes.length];
        // The remembered face belongs to the old mode, so it is cleared to avoid reusing it.
        placementFace = null;
        placementFaceGhostId = "";
        status = "Mode de pose : " + placementModeLabel(false);
        recordAction("Mode de pose · " + placementModeLabel(false));
    }

    public static void armGuardPatrolPlacement(NpcData npc, Consumer<JsonObject> onComplete) {
        // Only arms the capture when the NPC is the current ghost, because confirmGhost starts the
        // patrol when it places that exact id.
        if (!active || readOnly || npc == null || npc.id == null || ghost == null || !npc.id.equals(ghost.id)) return;
        guardRouteCapture = new GuardRouteCapture(npc, onComplete);
        pendingNewGuardNpcId = npc.id;
        // Marks the guard as unconfigured so discardNewGuardPlacement can later remove it if the
        // guard screen is cancelled.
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
        // Numeric entry edits whatever is being transformed; with no ghost, a selected marker is
        // first turned into a move ghost, and with neither the call does nothing.
        if (!active || readOnly) return;
        if (ghost == null && selected != null) beginMoveSelected();
        if (ghost == null) return;
        // Explicit coordinates must win over auto-facing, so later ticks stop rotating the ghost
        // toward the camera.
        autoFacePlacement = false;
        boolean bound = isBoundCustomBlock(ghost.data);
        boolean grid = isGridCustomBlock(ghost.data);
        boolean wayPad = "structure_way_pad".equalsIgnoreCase(str(ghost.data, "type"));
        // Bound blocks sit on an integer block corner: 3.7, 64.2, -1.4 becomes 3, 64, -2.
        if (bound) {
            x = Math.floor(x);
            y = Math.floor(y);
            z = Math.floor(z);
        } else if (grid) {
            x = Math.floor(x) + 0.5;
            y = Math.floor(y);
            z = Math.floor(z) + 0.5;
            yaw = 0f;
            forceGridShape(ghost.data);
        }
        // Grid blocks keep yaw 0, way pads snap to one of their 45-degree directions and
        // everything else goes through the shared yaw snapping.
        float resolvedYaw = grid ? 0f : wayPad
                ? StructureWayPadDescriptor.snapDirection(yaw) * 45f
                : StructurePlacementPolicy.snapYaw(yaw, false);
        ghost.data.addProperty("x", x);
        ghost.data.addProperty("y", y);
        ghost.data.addProperty("z", z);
        ghost.data.addProperty("yaw", resolvedYaw);
        // Way pads keep their direction inside their own descriptor as well, so both values must
        // be updated together.
        if (wayPad) syncWayPadDirection(ghost.data, resolvedYaw);
        class_310 mc = class_310.method_1551();
        boolean targetValid = true;
        // A bound block needs a real block to bind: the chunk must be loaded and the block-state
        // test must pass, otherwise bound_block_id is cleared and the ghost becomes invalid.
        if (bound) {
            class_2338 pos = class_2338.method_49637(x, y, z);
            // Shifting by 4 converts block coordinates to chunk coordinates, for example x = 37
            // gives chunk 2 and x = -1 gives chunk -1.
            if (mc.field_1687 == null || !mc.field_1687.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)
                    || mc.field_1687.method_8320(pos).method_26215()) {
                ghost.data.addProperty("bound_block_id", "");
            } else {
                // Stores the block's registry id so the binding records which block it was bound
                // to.
                ghost.data.addProperty("bound_block_id", class_7923.field_41175.method_10221(
                        mc.field_1687.method_8320(pos).method_26204()).toString());
            }
            targetValid = !str(ghost.data, "bound_block_id").isBlank();
        } else if (grid) {
            // A grid cell is only valid in a loaded chunk, when the block-state test on the cell
            // passes and when no other grid block from the draft already uses the cell.
            class_2338 cell = class_2338.method_49637(x, y, z);
            targetValid = mc.field_1687 != null
                    && mc.field_1687.method_8393(cell.method_10263() >> 4, cell.method_10260() >> 4)
                    && mc.field_1687.method_8320(cell).method_45474()
                    && gridCellAvailable(cell, ghost.id);
        }
        // Both the cell test and the zone test must pass; the result only controls whether
        // confirmGhost accepts the ghost.
        ghost.valid = targetValid && clientPointAllowed(ghost.pos());
        status = ghost.valid ? "Coordonnées appliquées au ghost"
                : "Coordonnées ou cellule cible invalides";
    }

    public static boolean dirty() {
        // Staged operations or a changed definition both count as unsaved work; requestExit asks
        // for confirmation only in that case.
        return operations.size() > 0 || definitionDirty;
    }

    public static void start(ArenaDefinition target) {
        start(target, null);
    }

    public static void start(ArenaDefinition target, Runnable afterActivation) {
        class_310 mc = class_310.method_1551();
        // Preconditions are checked in this order: a target, a loaded world and player, no request
        // already running, no active session, a ready session context, no blocking activity or
        // battle, and no other edit mode.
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
            // Calling start again for the Structure already open just runs the callback; any other
            // target is ignored while a session is active.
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
        // The captured generation lets the callback detect that this request was superseded or
        // cancelled in the meantime.
        long generation = ++startGeneration;
        message("§e[Structure] Connexion de l'éditeur monde…");
        // The request fails after 40 seconds, and the completion handler hops back to the client
        // thread before touching any editor state.
        StructureEditorApi.start(target.canonicalId()).orTimeout(40, TimeUnit.SECONDS).whenComplete((response, ex) -> mc.execute(() -> {
            if (generation != startGeneration) return;
            starting = false;
            if (ex != null) {
                pendingAfterActivation = null;
                status = "";
                message("§c[Structure] Connexion expirée. Vérifiez le backend puis réessayez.");
                return;
            }
            // A refused start whose error is structure_edit_locked and which still carries a
            // snapshot offers a takeover to global admins and opens read-only for everyone else;
            // pendingAfterActivation is kept for those two paths so it can run once they activate.
            if (!ok(response)) {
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
            // A successful answer without lease id, base revision, snapshot or bounds would leave
            // the editor unusable, so any lease it did grant is released before reporting the
            // error.
            if (!validWritableStart(response)) {
                pendingAfterActivation = null;
                status = "";
                releaseMalformedLease(target, response);
                message("§c[Structure] Réponse incomplète du backend : aucun mode édition n'a été activé.");
                return;
            }
            // If loading the snapshot throws, the lease is released and all state is reset so the
            // backend and client do not disagree about an open session.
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
     * Runs after the takeover screen is accepted; it follows the same generation check and
     * activation path as start but with a 30-second timeout and no read-only fallback.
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

    private static boolean validWritableStart(JsonObject response) {
        // A writable start needs lease, snapshot and freecam_bounds as JSON objects; anything
        // missing or of another type fails the check.
        if (response == null || !response.has("lease") || !response.get("lease").isJsonObject()
                || !response.has("snapshot") || !response.get("snapshot").isJsonObject()
                || !response.has("freecam_bounds") || !response.get("freecam_bounds").isJsonObject()) {
            return false;
        }
        JsonObject lease = response.getAsJsonObject("lease");
        // The -1 fallback makes a missing or non-numeric base_revision fail, while revision 0 is
        // accepted.
        return !str(lease, "lease_id").isBlank() && numInt(lease, "base_revision", -1) >= 0;
    }

    private static void releaseMalformedLease(ArenaDefinition target, JsonObject response) {
        // Only a lease object with a non-blank lease_id can be released; otherwise there is
        // nothing to give back and the call is skipped.
        if (target == null || response == null || !response.has("lease")
                || !response.get("lease").isJsonObject()) return;
        String malformedLease = str(response.getAsJsonObject("lease"), "lease_id");
        if (!malformedLease.isBlank()) StructureEditorApi.release(target.canonicalId(), malformedLease);
    }

    private static void activateFromResponse(ArenaDefinition target, JsonObject response) {
        class_310 mc = class_310.method_1551();
        JsonObject lease = response.getAsJsonObject("lease");
        // The lease fields must be set before prepareSnapshot, because it copies baseRevision into
        // the arena and persistRecovery and loadRecovery compare against it.
        leaseId = str(lease, "lease_id");
        baseRevision = numInt(lease, "base_revision", target.revision);
        prepareSnapshot(target, response);
        // activate must run before loadRecovery and repairDocumentPcGraphNodes, because both
        // return early unless the session is already active.
        activate(mc.field_1724, false);
        // Recovered operations replace the fresh draft before the document PC repair, so repairs
        // are computed against the recovered state.
        loadRecovery();
        repairDocumentPcGraphNodes();
        StructureEditorSelection.selectedArena = arena;
        // Closes whatever screen started the request so the player returns to the world view.
        mc.method_1507(null);
        message("§a[Structure] Mode édition activé. §7T/clic gauche sélectionner · E modifier · G déplacer · R tourner · clic droit outils");
        reportSnapshotWarnings();
        runPendingActivation();
    }

    static void activateReadOnlyFromResponse(ArenaDefinition target, JsonObject response) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        try {
            leaseId = "";
            // A read-only session has no lease, so its base revision comes from the snapshot
            // revision, falling back to the revision of the given definition.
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

    private static void runPendingActivation() {
        // The field is cleared before the callback is scheduled, so it runs at most once even if
        // activation code is reached again.
        Runnable action = pendingAfterActivation; pendingAfterActivation = null;
        if (action != null) class_310.method_1551().execute(action);
    }

    private static void prepareSnapshot(ArenaDefinition target, JsonObject response) {
        var mc = class_310.method_1551();
        // Round-trips the target through JSON to get a separate ArenaDefinition, so editing the
        // graph never changes the object the caller passed in.
        arena = GSON.fromJson(GSON.toJsonTree(target), ArenaDefinition.class);
        // All snapshot collections are cleared first because a previous session's entries would
        // otherwise leak into this one.
        baseMarkers.clear(); draftMarkers.clear(); snapshotNpcs.clear();
        snapshotWorldObjects.clear(); snapshotBindings.clear(); snapshotItems.clear();
        snapshotItemLinks.clear(); snapshotCampaignStepRefs.clear();
        snapshotDocumentPcs.clear(); snapshotGuards.clear();
        // The working copy's revision follows the lease's base revision rather than whatever
        // revision the caller's definition had.
        arena.revision = baseRevision;
        dialogueDrafts.clear();
        snapshotWarnings = 0;

        // Loading order matters: NPCs and world objects build the markers that
        // enrichCustomBlockBindings later adds binding fields to.
        if (response.has("snapshot") && response.get("snapshot").isJsonObject()) {
            JsonObject snapshot = response.getAsJsonObject("snapshot");
            if (snapshot.has("definition") && snapshot.get("definition").isJsonObject()) {
                applyDefinition(snapshot.getAsJsonObject("definition"));
            }
            loadSnapshotNpcs(snapshot);
            loadSnapshotWorldObjects(snapshot);
            loadSnapshotDialogues(snapshot);
            loadSnapshotBindings(snapshot);
            loadSnapshotDependencies(snapshot);
            loadSnapshotSecurity(snapshot);
            enrichCustomBlockBindings(snapshot);
        }
        // parseBounds returns null only when the field is missing or not an object; a 256-block
        // cube around the player is then used, with 256 as the anchor distance.
        freecamBounds = parseBounds(response.get("freecam_bounds"));
        if (freecamBounds == null && mc.field_1724 != null) {
            class_243 p = mc.field_1724.method_19538();
            freecamBounds = new StructurePlacementPolicy.Bounds(p.field_1352 - 256.0, p.field_1351 - 256.0, p.field_1350 - 256.0,
                    p.field_1352 + 256.0, p.field_1351 + 256.0, p.field_1350 + 256.0, 256.0);
        }
    }

    private static void loadSnapshotNpcs(JsonObject snapshot) {
        if (!snapshot.has("npcs") || !snapshot.get("npcs").isJsonArray()) return;
        // The index counts every element, including skipped ones, so a warning names the entry's
        // real position in the array.
        int i = 0;
        for (JsonElement element : snapshot.getAsJsonArray("npcs")) {
            try {
                if (!element.isJsonObject()) throw new JsonSyntaxException("expected object");
                JsonObject raw = element.getAsJsonObject();
                // Inactive entries are dropped both before and after parsing: the raw is_active
                // field is checked first, then the parsed isActive flag.
                if (!activeField(raw, "is_active", true)) continue;
                NpcData npc = NpcData.fromJson(raw);
                if (!npc.isActive) continue;
                snapshotNpcs.put(String.valueOf(npc.id).toLowerCase(Locale.ROOT), npc);
                // The parsed NPC is put into the shared NPC cache so renderers and lookups outside
                // the editor see the snapshot version.
                NpcCache.put(npc);
                // Only placed NPCs get markers; unplaced ones are still reachable through
                // snapshotNpcs for graph links and archives.
                if (npc.placed) {
                    Marker marker = marker(npc);
                    // Base and draft lists receive separate copies so editing the draft never
                    // changes the base state used by rebuildDraftMarkers.
                    baseMarkers.add(marker); draftMarkers.add(marker.copy());
                }
            } catch (RuntimeException error) {
                snapshotEntryWarning("npcs", i, error);
            } finally { i++; }
        }
    }

    private static void loadSnapshotWorldObjects(JsonObject snapshot) {
        if (!snapshot.has("world_objects") || !snapshot.get("world_objects").isJsonArray()) return;
        List<WorldObjectData> objects = new ArrayList<>();
        // Cached objects of this Structure are removed before the parsed ones are added at the
        // end, so objects missing from the snapshot disappear from the cache.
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
                // A second key lets references by object_id resolve to the same object as
                // references by id.
                if (object.objectId != null && !object.objectId.isBlank()) {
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
        WorldObjectCache.putAll(objects);
    }

    private static void loadSnapshotDialogues(JsonObject snapshot) {
        if (!snapshot.has("dialogues") || !snapshot.get("dialogues").isJsonArray()) return;
        int i = 0;
        for (JsonElement element : snapshot.getAsJsonArray("dialogues")) {
            try {
                if (!element.isJsonObject()) throw new JsonSyntaxException("expected object");
                StructureDialogueDraft dialogue = StructureDialogueDraft.fromJson(element.getAsJsonObject(), true);
                // A dialogue without an id could not be staged or referenced, so it is counted as
                // a malformed entry.
                if (dialogue.id == null || dialogue.id.isBlank()) throw new JsonSyntaxException("missing dialogue id");
                dialogueDrafts.put(dialogue.id, dialogue);
            } catch (RuntimeException error) {
                snapshotEntryWarning("dialogues", i, error);
            } finally { i++; }
        }
    }

    private static void loadSnapshotBindings(JsonObject snapshot) {
        if (!snapshot.has("bindings") || !snapshot.get("bindings").isJsonArray()) return;
        for (JsonElement e : snapshot.getAsJsonArray("bindings")) {
            // Only active bindings are kept, and they are deep-copied so later edits to the
            // response do not reach them; a binding with no active field counts as active.
            if (e.isJsonObject() && activeField(e.getAsJsonObject(), "active", true)) {
                snapshotBindings.add(e.getAsJsonObject().deepCopy());
            }
        }
    }

    private static void loadSnapshotDependencies(JsonObject snapshot) {
        if (snapshot.has("items") && snapshot.get("items").isJsonArray()) {
            // Item definitions, item links and campaign step references are kept whole; graph
            // deletion checks and structureItems read them later.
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

    /**
     * Copies each binding's action fields into the custom block or ground item that points at it
     * through interaction_target, so editor screens show the current action without another
     * request.
     */
    private static void enrichCustomBlockBindings(JsonObject snapshot) {
        if (!snapshot.has("bindings") || !snapshot.get("bindings").isJsonArray()) return;
        Map<String, JsonObject> byId = new HashMap<>();
        for (JsonElement element : snapshot.getAsJsonArray("bindings")) {
            // This map is built from every binding object in the snapshot, including ones
            // loadSnapshotBindings filtered out as inactive.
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
            marker.data.addProperty("custom_binding_revision", numInt(binding, "revision", 1));
            JsonObject action = binding.has("action") && binding.get("action").isJsonObject()
                    ? binding.getAsJsonObject("action") : new JsonObject();
            marker.data.add("custom_binding_action", action.deepCopy());
            // The cached world object gets the same fields so in-world interaction sees them even
            // before the editor writes anything.
            WorldObjectData cached = WorldObjectCache.getByNameOrId(marker.id);
            if (cached != null) {
                cached.customBindingActionType = str(binding, "action_type");
                cached.customBindingStepId = str(binding, "step_id");
                cached.customBindingRevision = numInt(binding, "revision", 1);
                cached.customBindingAction = action.deepCopy();
            }
        }
        // Base markers receive the enriched data as well; without this, rebuildDraftMarkers would
        // restore markers that lack the binding fields.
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
     * Accepts a boolean, a number (non-zero is true) or a string equal to "1" or "true" in any
     * case; any other string is false, and a missing, null or non-primitive value returns the
     * fallback.
     */
    private static boolean activeField(JsonObject value, String key, boolean fallback) {
        try {
            if (value == null || !value.has(key) || value.get(key).isJsonNull()) return fallback;
            JsonElement element = value.get(key);
            if (element.getAsJsonPrimitive().isBoolean()) return element.getAsBoolean();
            // A fractional number is truncated by getAsInt, so 0.5 reads as 0 and therefore as
            // false.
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

    private static void failedInitialization(ArenaDefinition target, Exception exception) {
        // A null target is logged with an empty name rather than failing while reporting the
        // failure.
        String structure = target == null ? "" : target.canonicalId();
        LOGGER.error("Unable to initialize Structure world editor for {}: {}",
                structure, exception.getMessage(), exception);
        // Every session field is reset so that a half-loaded snapshot cannot be edited or
        // committed.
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
        // A query matching a Structure's canonical id or name, ignoring case, starts that
        // Structure directly; otherwise the player picks from every STRUCTURE or ARENA entry
        // returned for the account.
        String query = requested == null ? "" : requested.trim();
        VelneZaMod.getArenaApiClient().fetchOwnedArenas().thenAccept(list -> mc.execute(() -> {
            List<ArenaDefinition> candidates = list.stream()
                    .filter(value -> "STRUCTURE".equalsIgnoreCase(value.structureKind)
                            || "ARENA".equalsIgnoreCase(value.structureKind)).toList();
            if (!query.isBlank()) {
                ArenaDefinition exact = candidates.stream().filter(value ->
                        value.canonicalId().equalsIgnoreCase(query) || String.valueOf(value.name).equalsIgnoreCase(query)).findFirst().orElse(null);
                if (exact != null) { start(exact); return; }
            }
            if (candidates.isEmpty()) { message("§c[Structure] Aucune structure administrable."); return; }
            // Each choice shows the revision and lifecycle status, for example "r12 · DRAFT".
            List<LibrarySelectionScreen.SelectionItem> choices = candidates.stream()
                    .map(value -> new LibrarySelectionScreen.SelectionItem(
                    value.canonicalId(), value.name, "r" + value.revision + " · " + value.lifecycleStatus)).toList();
            mc.method_1507(new AdminSelectionScreen(null, "Modifier une Structure", choices,
                    id -> candidates.stream().filter(x -> x.canonicalId().equals(id)).findFirst().ifPresent(StructureEditMode::start)));
        }));
    }

    private static void activate(class_746 player, boolean viewOnly) {
        // Records the player's current pose as the anchor before flying is enabled, so finishExit
        // can put the player back exactly.
        active = true; readOnly = viewOnly; commitPending = false;
        anchor = player.method_19538(); lastFreecamPos = anchor; anchorYaw = player.method_36454(); anchorPitch = player.method_36455();
        anchorGround = player.method_24828();
        anchorDimension = player.method_37908().method_27983().method_29177().toString();
        anchorInstanceType = String.valueOf(SessionManager.getCurrentInstanceType());
        anchorInstanceNumber = SessionManager.getCurrentInstanceNumber();
        oldAllowFlying = player.method_31549().field_7478; oldFlying = player.method_31549().field_7479;
        // The three flags are re-applied every tick in tickNetwork as well; other code could
        // otherwise reset them during the session.
        player.field_5960 = true; player.method_31549().field_7478 = true; player.method_31549().field_7479 = true;
        // The first lease heartbeat is due five seconds after activation.
        networkTicks = 0; nextLeaseHeartbeat = System.currentTimeMillis() + 5_000L;
        tool = Tool.SELECT; selected = null; ghost = null; autoFacePlacement = false; resetPlacementMode(); guardRouteCapture = null;
        pendingNewGuardNpcId = "";
        // A new session starts with an empty draft and history even when a previous one ended
        // dirty; loadRecovery is the only way old operations come back.
        operations = new JsonArray(); undo.clear(); redo.clear(); recentActions.clear(); status = viewOnly ? "Lecture seule" : "";
        definitionDirty = adminOutsideOverride = false; transformOrigin = null; axisLock = 0; ghostGraphStepId = ""; ghostCreatedGraphNode = false;
        recordAction(viewOnly ? "Session ouverte en lecture seule" : "Session d'édition ouverte");
        // Sends the anchor at once so the server keeps the player where the session started.
        sendAnchor(player);
    }

    public static void tickNetwork(class_746 player) {
        if (!active || anchor == null) return;
        // The flight flags are forced every network tick for the whole session.
        player.field_5960 = true; player.method_31549().field_7478 = true; player.method_31549().field_7479 = true;
        if (lastFreecamPos != null) {
            class_243 current = player.method_19538();
            // Any movement since the last post-tick means the server moved the player; abort the session.
            if (current.method_1025(lastFreecamPos) > 1.0e-4) {
                // The anchor is moved to the new position first, so finishExit restores and
                // reports the position the server chose instead of the old one.
                anchor = current; anchorYaw = player.method_36454(); anchorPitch = player.method_36455();
                anchorGround = player.method_24828(); player.method_18799(class_243.field_1353);
                abortForError("téléportation serveur détectée"); return;
            }
        }
        // Every 20th network tick the anchor is sent again.
        if (++networkTicks >= 20) { networkTicks = 0; sendAnchor(player); }
    }

    public static void postTickNetwork(class_746 player) {
        // Stores where the camera ended this tick, the baseline for the teleport check in the next
        // tickNetwork.
        if (active) lastFreecamPos = player.method_19538();
    }

    public static void acceptControlledFreecamPosition(class_746 player) {
        // Lets code that moves the camera itself update the baseline, so its move is not read as a
        // server teleport.
        if (active && player != null) lastFreecamPos = player.method_19538();
    }

    private static void sendAnchor(class_746 player) {
        if (anchor == null) return;
        // Sends a movement packet carrying the anchor position, rotation and ground flag while the
        // client camera is elsewhere; any send failure is ignored.
        try { player.field_3944.method_52787(new class_2828.class_2830(anchor.field_1352, anchor.field_1351, anchor.field_1350, anchorYaw, anchorPitch, anchorGround)); }
        catch (Throwable ignored) {}
    }

    public static void tickClient(net.minecraft.class_310 mc) {
        if (!active || mc.field_1724 == null || mc.field_1687 == null)
            return;
        // Death and dimension or instance changes end the session without restoring the anchor
        // pose, since the server has already moved the player.
        if (mc.field_1724.method_29504()) {
            abortPreservingServerState("joueur mort pendant l'édition");
            return;
        }
        String dimension = mc.field_1687.method_27983().method_29177().toString();
        String instanceType = String.valueOf(SessionManager.getCurrentInstanceType());
        Integer instanceNumber = SessionManager.getCurrentInstanceNumber();
        if (!anchorDimension.equals(dimension) || !anchorInstanceType.equals(instanceType) || !java.util.Objects.equals(anchorInstanceNumber, instanceNumber)) {
            abortPreservingServerState("dimension ou instance modifiée");
            return;
        }
        var camera = mc.field_1724.method_19538();
        // A camera outside the allowed region is moved back to the nearest allowed point and its
        // velocity zeroed.
        if (freecamBounds != null && !StructurePlacementPolicy.cameraAllowed(camera, anchor, freecamBounds)) {
            mc.field_1724.method_33574(StructurePlacementPolicy.clampCamera(camera, anchor, freecamBounds));
            mc.field_1724.method_18799(net.minecraft.class_243.field_1353);
            status = "Limite de la zone d'édition";
        }
        // Heartbeats are sent every five seconds while writable, and the first refusal from the
        // backend ends the session with its error code.
        if (!readOnly && System.currentTimeMillis() >= nextLeaseHeartbeat) {
            nextLeaseHeartbeat = System.currentTimeMillis() + 5000L;
            StructureEditorApi.heartbeat(arena.canonicalId(), leaseId).thenAccept(result -> { if (!ok(result)) mc.execute(() -> abortForError(error(result))); });
        }
        // The ghost is updated before keys are read, so a key pressed this tick acts on the
        // ghost's new position.
        updateGhost(mc);
        pollKeys(mc);
    }

    private static void pollKeys(net.minecraft.class_310 mc) {
        long window = mc.method_22683().method_4490();
        // Polling covers the shortcuts when no key event reaches the editor; it shares the pressed
        // set with handleKeyEvent so a press is acted on once.
        int[] keys = { org.lwjgl.glfw.GLFW.GLFW_KEY_T, org.lwjgl.glfw.GLFW.GLFW_KEY_G,
                org.lwjgl.glfw.GLFW.GLFW_KEY_R, org.lwjgl.glfw.GLFW.GLFW_KEY_F,
                org.lwjgl.glfw.GLFW.GLFW_KEY_E, org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE,
                org.lwjgl.glfw.GLFW.GLFW_KEY_Z, org.lwjgl.glfw.GLFW.GLFW_KEY_Y,
                org.lwjgl.glfw.GLFW.GLFW_KEY_D, org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER,
                org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_X,
                org.lwjgl.glfw.GLFW.GLFW_KEY_B };
        boolean screenOpen = mc.field_1755 != null;
        for (int key : keys) {
            boolean down = org.lwjgl.glfw.GLFW.glfwGetKey(window, key) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
            // While a screen is open, held keys are only recorded; a key still held when the
            // screen closes then does not fire.
            if (screenOpen) {
                if (down)
                    pressed.add(key);
                else
                    pressed.remove(key);
            } else if (down && pressed.add(key)) {
                onKey(key, controlDown(window));
            } else if (!down) {
                pressed.remove(key);
            }
        }
    }

    public static boolean handleKeyEvent(long window, int key, int action, int modifiers) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Keys are never taken while the session is inactive or any screen is open.
        if (!active || mc.field_1755 != null)
            return false;
        // Releases are never consumed; they only clear the key so the next press fires again.
        if (action == org.lwjgl.glfw.GLFW.GLFW_RELEASE) {
            pressed.remove(key);
            return false;
        }
        // StructureEditorShortcutPolicy decides which keys the editor takes, and may take more
        // keys while a ghost exists.
        boolean capture = StructureEditorShortcutPolicy.captures(
                key, modifiers, ghost != null);
        if (!capture)
            return false;
        // A consumed repeat or duplicate press returns true without calling onKey again.
        if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS && pressed.add(key))
            onKey(key, StructureEditorShortcutPolicy.controlDown(modifiers) || controlDown(window));
        return true;
    }

    private static boolean controlDown(long window) {
        return org.lwjgl.glfw.GLFW.glfwGetKey(window, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL) == org.lwjgl.glfw.GLFW.GLFW_PRESS
                || org.lwjgl.glfw.GLFW.glfwGetKey(window, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
    }

    private static void onKey(int key, boolean ctrl) {
        // While a patrol is being drawn every shortcut is blocked and only the status line is
        // refreshed.
        if (isGuardRouteCaptureActive()) {
            status = "Patrouille garde · clic gauche : ajouter · clic droit/Échap : configurer";
            return;
        }
        // T, F and E also work in read-only sessions; every later branch is reached only in
        // writable sessions.
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_T) selectLookedAt();
        else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_Q) return;
        else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_F) {
            if (selected != null) focusSelected();
            else selectionRequired();
        } else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_E) {
            if (selected != null) openSelectedEditor();
            else selectionRequired();
        }
        else if (readOnly) status = "Lecture seule · transformation indisponible";
        else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_B) cyclePlacementMode();
        else if (ghost != null && !ctrl && (key == org.lwjgl.glfw.GLFW.GLFW_KEY_X || key == org.lwjgl.glfw.GLFW.GLFW_KEY_Y || key == org.lwjgl.glfw.GLFW.GLFW_KEY_Z)) {
            axisLock = key == org.lwjgl.glfw.GLFW.GLFW_KEY_X ? 'X' : key == org.lwjgl.glfw.GLFW.GLFW_KEY_Y ? 'Y' : 'Z';
            status = "Axe " + axisLock + " verrouillé";
        }
        else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_G) if (selected != null) beginMoveSelected(); else selectionRequired();
        else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_R) if (selected != null) beginRotateSelected(); else selectionRequired();
        else if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE) if (selected != null) requestArchiveSelected(); else selectionRequired();
        else if (ctrl && key == org.lwjgl.glfw.GLFW.GLFW_KEY_Z) undo();
        else if (ctrl && key == org.lwjgl.glfw.GLFW.GLFW_KEY_Y) redo();
        else if (ctrl && key == org.lwjgl.glfw.GLFW.GLFW_KEY_D) if (selected != null) duplicateSelected(); else selectionRequired();
        else if ((key == org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER || key == org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER) && ghost != null) confirmGhost();
    }

    private static void selectionRequired() {
        status = "Aucune sélection · visez un composant puis T ou clic gauche";
    }

    /**
     * Each tick, moves the ghost to where the player aims according to its type and the placement
     * mode, then recomputes its validity and the status line.
     */
    private static void updateGhost(net.minecraft.class_310 mc) {
        if (ghost == null || mc.field_1724 == null || mc.field_1687 == null)
            return;
        boolean boundBlock = isBoundCustomBlock(ghost.data);
        boolean gridBlock = isGridCustomBlock(ghost.data);
        boolean freeCustomBlock = "custom_block".equalsIgnoreCase(str(ghost.data, "type"));
        // Raycasts up to 80 blocks from the camera without fluids; blocks and misses decide the
        // branches below.
        var hit = mc.field_1724.method_5745(80.0, 1.0f, false);
        boolean targetValid = true;
        boolean faceApplied = false;
        boolean faceYawApplied = false;
        // Pendant une rotation, le ghost garde sa position.
        if (tool != Tool.ROTATE) {
            // Grid blocks ignore Alt; for other ghosts the Alt state is passed to every snap call.
            boolean alt = !gridBlock && (org.lwjgl.glfw.GLFW.glfwGetKey(mc.method_22683().method_4490(), org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT) == org.lwjgl.glfw.GLFW.GLFW_PRESS
                    || org.lwjgl.glfw.GLFW.glfwGetKey(mc.method_22683().method_4490(), org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_ALT) == org.lwjgl.glfw.GLFW.GLFW_PRESS);
            double x;
            double y;
            double z;
            // A bound block snaps to the integer corner of the aimed block and stores that block's
            // registry id; aiming at nothing keeps the old position and clears the id, which makes
            // the ghost invalid.
            if (boundBlock) {
                if (hit instanceof net.minecraft.class_3965 block) {
                    net.minecraft.class_2338 target = block.method_17777();
                    x = target.method_10263();
                    y = target.method_10264();
                    z = target.method_10260();
                    ghost.data.addProperty("bound_block_id",
                            net.minecraft.class_7923.field_41175
                                    .method_10221(mc.field_1687.method_8320(target).method_26204())
                                    .toString());
                } else {
                    x = num(ghost.data, "x", 0.0);
                    y = num(ghost.data, "y", 0.0);
                    z = num(ghost.data, "z", 0.0);
                    ghost.data.addProperty("bound_block_id", "");
                }
            } else if (gridBlock) {
                // Grid blocks take the cell next to the aimed face, centred on its floor, and
                // become invalid when the cell fails the chunk, block-state or occupancy test or
                // when nothing is aimed at.
                forceGridShape(ghost.data);
                if (hit instanceof net.minecraft.class_3965 block) {
                    net.minecraft.class_2338 target = StructurePlacementPolicy.adjacentBlockCell(block.method_17777(), block.method_17780());
                    var center = StructurePlacementPolicy.blockCellBaseCenter(target);
                    x = center.field_1352;
                    y = center.field_1351;
                    z = center.field_1350;
                    targetValid = mc.field_1687.method_8393(target.method_10263() >> 4, target.method_10260() >> 4)
                            && mc.field_1687.method_8320(target).method_45474()
                            && gridCellAvailable(target, ghost.id);
                } else {
                    x = num(ghost.data, "x", 0.0);
                    y = num(ghost.data, "y", 0.0);
                    z = num(ghost.data, "z", 0.0);
                    targetValid = false;
                }
            } else if (placementMode != StructurePlacementPolicy.Mode.FREE
                    && hit instanceof net.minecraft.class_3965 block) {
                var footprint = ghostFootprint(ghost);
                boolean inBlock = placementMode == StructurePlacementPolicy.Mode.IN_BLOCK;
                var anchorResult = inBlock
                        ? StructurePlacementPolicy.anchorInCell(block.method_17777(), footprint)
                        : StructurePlacementPolicy.anchorOnFace(block.method_17777(),
                                block.method_17780(), footprint);
                x = anchorResult.position().field_1352;
                y = anchorResult.position().field_1351;
                z = anchorResult.position().field_1350;
                faceApplied = true;
                // In-block mode has no face, so null is stored to mark the face memory as
                // belonging to that mode.
                class_2350 currentFace = inBlock ? null : block.method_17780();
                boolean sameFace = ghost.id.equals(placementFaceGhostId) && placementFace == currentFace;
                // The face's yaw is only applied while auto-facing is on, and then camera-facing
                // is skipped later this tick.
                if (anchorResult.faceYaw() != null && autoFacePlacement) {
                    ghost.data.addProperty("yaw", anchorResult.faceYaw());
                    faceYawApplied = true;
                }
                placementFaceGhostId = ghost.id;
                placementFace = currentFace;
            } else if (freeCustomBlock && hit instanceof net.minecraft.class_3965 block) {
                var placement = placement(ghost.data);
                net.minecraft.class_2338 support = block.method_17777();
                double width = num(ghost.data, "width", 1.0);
                double height = num(ghost.data, "height", 1.0);
                double depth = num(ghost.data, "depth", 1.0);
                // FLOOR puts the block on top of the aimed block's centre: aiming at 4, 63, -2
                // gives 4.5, 64, -1.5.
                if (placement == WorldObjectData.Placement.FLOOR) {
                    x = support.method_10263() + 0.5;
                    y = support.method_10264() + 1.0;
                    z = support.method_10260() + 0.5;
                } else if (placement == WorldObjectData.Placement.WALL) {
                    class_2350 face = block.method_17780();
                    var normal = new net.minecraft.class_243(face.method_10148(), face.method_10164(), face.method_10165());
                    // WALL pushes the hit point out along the face normal by half the depth plus
                    // 0.01, never less than 0.01; depth 0.2 gives 0.11.
                    var surface = block.method_17784().method_1019(normal.method_1021(Math.max(0.01, depth / 2.0 + 0.01)));
                    x = surface.field_1352;
                    // The wall position is lowered by half the height so the block is centred
                    // vertically on the aimed point.
                    y = surface.field_1351 - height / 2.0;
                    z = surface.field_1350;
                    ghost.data.addProperty("yaw", StructurePlacementPolicy.yawForFace(face));
                } else {
                    var surface = block.method_17784();
                    x = surface.field_1352;
                    y = surface.field_1351;
                    z = surface.field_1350;
                }
            } else {
                // Any other ghost goes to the aimed point, or 8 blocks in front of the camera when
                // nothing is hit, on a 0.25-block grid.
                var target = hit instanceof net.minecraft.class_3965 block
                        ? block.method_17784()
                        : mc.field_1773.method_19418().method_19326().method_1019(mc.field_1724.method_5828(1.0f).method_1021(8.0));
                x = StructurePlacementPolicy.snap(target.field_1352, 0.25, alt);
                y = StructurePlacementPolicy.snap(target.field_1351, 0.25, alt);
                z = StructurePlacementPolicy.snap(target.field_1350, 0.25, alt);
            }

            // Repeats the 0.25 snap for ghosts that reached this point without it; snapping an
            // already snapped value gives the same value.
            if (!boundBlock && !freeCustomBlock && !faceApplied) {
                x = StructurePlacementPolicy.snap(x, 0.25, alt);
                y = StructurePlacementPolicy.snap(y, 0.25, alt);
                z = StructurePlacementPolicy.snap(z, 0.25, alt);
            }
            // With an axis lock, the other two coordinates are held at transformOrigin; locking X
            // from origin 10, 64, 10 keeps y 64 and z 10 while x follows the crosshair.
            if (transformOrigin != null && !boundBlock && !gridBlock) {
                if (axisLock == 'X') {
                    y = transformOrigin.field_1351;
                    z = transformOrigin.field_1350;
                } else if (axisLock == 'Y') {
                    x = transformOrigin.field_1352;
                    z = transformOrigin.field_1350;
                } else if (axisLock == 'Z') {
                    x = transformOrigin.field_1352;
                    y = transformOrigin.field_1351;
                }
            }
            ghost.data.addProperty("x", x);
            ghost.data.addProperty("y", y);
            ghost.data.addProperty("z", z);
            // The ghost takes the current dimension, which later goes into the staged operation
            // and any binding.
            ghost.data.addProperty("dimension", mc.field_1687.method_27983().method_29177().toString());

            // In PLACE mode the ghost faces the camera horizontally; when the camera is directly
            // above or below the point, the horizontal distance is near zero and the yaw is left
            // unchanged.
            if (tool == Tool.PLACE && autoFacePlacement && !freeCustomBlock && !faceYawApplied) {
                var point = new net.minecraft.class_243(x, y, z);
                var camera = mc.field_1773.method_19418().method_19326();
                var horizontalCamera = new net.minecraft.class_243(camera.field_1352, point.field_1351, camera.field_1350);
                if (point.method_1025(horizontalCamera) > 1.0e-8)
                    ghost.data.addProperty("yaw", StructurePlacementPolicy.yawFacing(point, camera));
            }
        }
        // The chunk test uses the ghost's final position, so ghosts that kept an old position are
        // also checked.
        var blockPosition = net.minecraft.class_2338.method_49638(ghost.pos());
        boolean chunkLoaded = mc.field_1687.method_8393(blockPosition.method_10263() >> 4, blockPosition.method_10260() >> 4);
        if (boundBlock)
            targetValid = !str(ghost.data, "bound_block_id").isBlank();
        // A ghost is valid only when its chunk is loaded, its target check passed and its point is
        // allowed by the zone rules.
        ghost.valid = chunkLoaded && targetValid && clientPointAllowed(ghost.pos());
        String action = axisLock == '\0'
                ? "Clic gauche : valider"
                : "Axe " + axisLock + " · clic gauche valider";
        if (guardRouteCapture != null && guardRouteCapture.config == null && ghost.id.equals(guardRouteCapture.npc.id))
            action = "Clic gauche : placer le garde et créer le point 1";
        else if (repeatPlacementAction != null)
            action += " · clic droit/Échap : terminer";
        // Non-free modes prefix the hint; bound and grid blocks ignore the mode, and other ghosts
        // ask the player to aim at a block when no face was used.
        if (placementMode != StructurePlacementPolicy.Mode.FREE)
            action = (boundBlock || gridBlock
                    ? "Mode " + placementModeLabel(false) + " ignoré (bloc verrouillé)"
                    : faceApplied
                            ? placementModeLabel(false)
                            : placementModeLabel(false) + " · visez un bloc") + " · " + action;
        // Chunk problems take precedence over target problems, which take precedence over the zone
        // message.
        status = !chunkLoaded
                ? "Chunk non chargé"
                : !targetValid
                        ? gridBlock ? "Cellule occupée ou cible invalide" : "Visez un bloc réel"
                        : (ghost.valid ? action : "Position hors zone autorisée");
    }

    private static boolean gridCellAvailable(net.minecraft.class_2338 target, String ownId) {
        for (Marker marker : draftMarkers) {
            // The ghost's own id is skipped so a grid block being moved does not block its own
            // cell.
            if (marker.id.equals(ownId) || marker.kind != Kind.WORLD_OBJECT || !isGridCustomBlock(marker.data))
                continue;
            if (net.minecraft.class_2338.method_49638(marker.pos()).equals(target))
                return false;
        }
        return true;
    }

    /**
     * Decides whether a point may receive a component: an admin override allows everything, the
     * arena or spectator box allows its interior, and EVENT_ZONE steps add further allowed areas.
     */
    private static boolean clientPointAllowed(net.minecraft.class_243 point) {
        if (arena == null || point == null)
            return false;
        if (adminOutsideOverride && ClientAdminPermissions.canGlobalAdmin())
            return true;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Without a world the arena's own dimension is used, so dimension-bound boxes still match.
        String dimension = mc.field_1687 == null
                ? arena.dimension
                : mc.field_1687.method_27983().method_29177().toString();
        if (strictBoxContains(arena.zone, dimension, point)
                || strictBoxContains(arena.spectatorZone, dimension, point))
            return true;
        // Once any zone exists, points outside every zone are refused; only a Structure with no
        // zone at all falls back to the free-camera limits.
        boolean configuredZone = arena.zone != null || arena.spectatorZone != null;
        for (ArenaQuestStep step : arena.questSteps) {
            if (!"EVENT_ZONE".equalsIgnoreCase(step.type))
                continue;
            ArenaQuestStep.ParsedZone zone = step.getParsedZone();
            if (zone != null) {
                configuredZone = true;
                if (zoneContains(zone, point))
                    return true;
            }
        }
        // Sans aucune zone configurée, seule la limite de caméra s'applique.
        return !configuredZone && StructurePlacementPolicy.cameraAllowed(point, anchor, freecamBounds);
    }

    private static boolean zoneContains(ArenaQuestStep.ParsedZone zone, net.minecraft.class_243 point) {
        // Box zones treat their corners as block coordinates, so each upper bound is extended by
        // 1.0: x1 = 0, x2 = 4 accepts x from 0 to 5.0.
        if (zone.isBox) {
            // With a height and a fixed y1, the vertical range is y1 to y1 + height; a wildcard y1
            // or y2 leaves y unlimited; otherwise y spans the two values plus one block.
            boolean verticalBounded = zone.heightVal != null && !zone.y1IsWildcard;
            boolean verticallyValid = verticalBounded
                    ? point.field_1351 >= zone.y1Val && point.field_1351 <= zone.y1Val + zone.heightVal
                    : zone.y1IsWildcard || zone.y2IsWildcard
                            || (point.field_1351 >= Math.min(zone.y1Val, zone.y2Val)
                                    && point.field_1351 <= Math.max(zone.y1Val, zone.y2Val) + 1.0);
            return point.field_1352 >= Math.min(zone.x1, zone.x2)
                    && point.field_1352 <= Math.max(zone.x1, zone.x2) + 1.0
                    && verticallyValid
                    && point.field_1350 >= Math.min(zone.z1, zone.z2)
                    && point.field_1350 <= Math.max(zone.z1, zone.z2) + 1.0;
        }
        // Cylinder zones use the same vertical rules with ymin and ymax.
        boolean verticalBounded = zone.heightVal != null && !zone.yminIsWildcard;
        boolean verticallyValid = verticalBounded
                ? point.field_1351 >= zone.yminVal && point.field_1351 <= zone.yminVal + zone.heightVal
                : zone.yminIsWildcard || zone.ymaxIsWildcard
                        || (point.field_1351 >= Math.min(zone.yminVal, zone.ymaxVal)
                                && point.field_1351 <= Math.max(zone.yminVal, zone.ymaxVal) + 1.0);
        double dx = point.field_1352 - zone.cx;
        double dz = point.field_1350 - zone.cz;
        // Compares squared horizontal distance with the squared radius: centre 0, 0 with radius 5
        // accepts x = 3, z = 4 because 9 + 16 = 25.
        return dx * dx + dz * dz <= zone.radius * zone.radius && verticallyValid;
    }

    private static boolean strictBoxContains(ArenaDefinition.BoundingBox box, String dimension,
            net.minecraft.class_243 point) {
        // Unlike zoneContains, the box bounds are exact, with no extra block on the upper side,
        // and a blank box dimension matches any dimension.
        if (box == null)
            return false;
        if (box.dimension != null && !box.dimension.isBlank()
                && !box.dimension.equalsIgnoreCase(dimension))
            return false;
        return point.field_1352 >= Math.min(box.x1, box.x2) && point.field_1352 <= Math.max(box.x1, box.x2)
                && point.field_1351 >= Math.min(box.y1, box.y2) && point.field_1351 <= Math.max(box.y1, box.y2)
                && point.field_1350 >= Math.min(box.z1, box.z2) && point.field_1350 <= Math.max(box.z1, box.z2);
    }

    // Conditions hold either "zone:x1,y1,z1,x2,y2,z2" or "cylinder:cx,cz,radius,y1,y2" ("*" = arena height bound)
    private static boolean conditionContains(String condition, class_243 point) {
        try {
            String value = String.valueOf(condition);
            Matcher box = Pattern.compile("(?:^|\\|)zone:([^|]+)", Pattern.CASE_INSENSITIVE).matcher(value);
            if (box.find()) {
                String[] raw = box.group(1).split(",");
                if (raw.length != 6) return false;
                double[] v = Arrays.stream(raw).mapToDouble(Double::parseDouble).toArray();
                return point.field_1352 >= Math.min(v[0], v[3]) && point.field_1352 <= Math.max(v[0], v[3])
                        && point.field_1351 >= Math.min(v[1], v[4]) && point.field_1351 <= Math.max(v[1], v[4])
                        && point.field_1350 >= Math.min(v[2], v[5]) && point.field_1350 <= Math.max(v[2], v[5]);
            }
            Matcher cylinder = Pattern.compile("(?:^|\\|)cylinder:([^|]+)", Pattern.CASE_INSENSITIVE).matcher(value);
            if (!cylinder.find()) return false;
            String[] raw = cylinder.group(1).split(",");
            if (raw.length != 5) return false;
            double cx = Double.parseDouble(raw[0]), cz = Double.parseDouble(raw[1]), radius = Double.parseDouble(raw[2]);
            double fallbackY1 = arena != null && arena.zone != null ? arena.zone.y1 : -64.0;
            double fallbackY2 = arena != null && arena.zone != null ? arena.zone.y2 : 320.0;
            double y1 = "*".equals(raw[3]) ? fallbackY1 : Double.parseDouble(raw[3]);
            double y2 = "*".equals(raw[4]) ? fallbackY2 : Double.parseDouble(raw[4]);
            return (point.field_1352 - cx) * (point.field_1352 - cx) + (point.field_1350 - cz) * (point.field_1350 - cz) <= radius * radius
                    && point.field_1351 >= Math.min(y1, y2) && point.field_1351 <= Math.max(y1, y2);
        } catch (Exception ignored) { return false; }
    }

    private static boolean conditionDefinesZone(String condition) {
        try {
            String value = String.valueOf(condition);
            Matcher box = Pattern
                    .compile("(?:^|\\|)zone:([^|]+)", Pattern.CASE_INSENSITIVE).matcher(value);
            if (box.find()) {
                String[] raw = box.group(1).split(",");
                if (raw.length != 6) return false;
                for (String coordinate : raw) {
                    if (!Double.isFinite(Double.parseDouble(coordinate))) return false;
                }
                return true;
            }
            Matcher cylinder = Pattern
                    .compile("(?:^|\\|)cylinder:([^|]+)", Pattern.CASE_INSENSITIVE).matcher(value);
            if (!cylinder.find()) return false;
            String[] raw = cylinder.group(1).split(",");
            if (raw.length != 5) return false;
            double cx = Double.parseDouble(raw[0]), cz = Double.parseDouble(raw[1]),
                    radius = Double.parseDouble(raw[2]);
            if (!Double.isFinite(cx) || !Double.isFinite(cz) || !Double.isFinite(radius) || radius <= 0.0)
                return false;
            for (int i = 3; i <= 4; i++) {
                if (!"*".equals(raw[i]) && !Double.isFinite(Double.parseDouble(raw[i]))) return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean handleAttack() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null || mc.field_1724 == null) return false;
        // Corner selection has priority and works even with the editor closed: a left click on a
        // block within 120 blocks sets corner A.
        if (ArenaSelection.selectionActive) {
            class_239 hit = mc.field_1724.method_5745(120.0, 1.0F, false);
            if (hit instanceof class_3965 block)
                ArenaSelection.setCornerA(block.method_17777());
            return true;
        }
        if (!active) return false;
        // In read-only mode a left click only selects; in writable mode it adds a patrol point,
        // confirms the ghost, or selects in that order.
        if (readOnly) { selectLookedAt(); return true; }
        if (isGuardRouteCaptureActive()) { addGuardRoutePoint(mc); return true; }
        if (ghost != null) confirmGhost();
        else selectLookedAt();
        return true;
    }

    public static boolean handleUse() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null || mc.field_1724 == null) return false;
        // As with attack, corner selection comes first; a right click on a block sets corner B.
        if (ArenaSelection.selectionActive) {
            class_239 hit = mc.field_1724.method_5745(120.0, 1.0F, false);
            if (hit instanceof class_3965 block)
                ArenaSelection.setCornerB(block.method_17777());
            return true;
        }
        if (!active) return false;
        // Right click opens the toolbar except in writable mode while a patrol is being drawn or a
        // ghost exists, where it finishes the patrol or cancels the ghost.
        if (readOnly) { mc.method_1507(new StructureEditToolbarScreen()); return true; }
        if (isGuardRouteCaptureActive()) { finishGuardRouteCapture(); return true; }
        if (ghost != null) cancelGhost();
        else mc.method_1507(new StructureEditToolbarScreen());
        return true;
    }

    public static boolean handlePick() {
        // The pick button archives the selected component after confirmation, but is blocked while
        // a patrol is being drawn.
        if (!active || class_310.method_1551().field_1755 != null) return false;
        if (isGuardRouteCaptureActive()) { status = "Terminez d'abord la patrouille avec clic droit ou \u00c9chap"; return true; }
        if (!readOnly && selected != null) requestArchiveSelected();
        return true;
    }

    public static boolean handleEscape() {
        // Escape steps back one level: patrol capture, then ghost, then the exit flow.
        if (!active) return false;
        if (isGuardRouteCaptureActive()) { finishGuardRouteCapture(); return true; }
        if (ghost != null) { cancelGhost(); return true; }
        requestExit();
        return true;
    }

    public static boolean handleScroll(double amount, boolean shift) {
        if (!active) return false;
        // Scrolling is always consumed while the editor is active, even when it does nothing, so
        // the hotbar does not change.
        if (readOnly || ghost == null || amount == 0) return true;
        // Bound and grid blocks keep their fixed height and yaw, so scrolling ignores them.
        if (isBoundCustomBlock(ghost.data) || isGridCustomBlock(ghost.data)) return true;
        // Every scroll step is its own undo state, so undo steps back one notch at a time.
        saveUndo();
        if (shift) {
            // Shift plus scroll raises or lowers the ghost by 0.25 blocks per notch.
            ghost.data.addProperty("y", num(ghost.data, "y", 0) + (amount > 0 ? 0.25 : -0.25));
        } else {
            autoFacePlacement = false;
            boolean wayPad = "structure_way_pad".equalsIgnoreCase(str(ghost.data, "type"));
            // Plain scroll turns way pads in 45-degree steps and other ghosts in 15-degree steps,
            // then snaps the result.
            float yaw = wayPad
                    ? StructureWayPadDescriptor.snapDirection((float) (num(ghost.data, "yaw", 0) + (amount > 0 ? 45 : -45))) * 45f
                    : StructurePlacementPolicy.snapYaw((float) (num(ghost.data, "yaw", 0) + (amount > 0 ? 15 : -15)), false);
            ghost.data.addProperty("yaw", yaw);
            if (wayPad) syncWayPadDirection(ghost.data, yaw);
        }
        return true;
    }

    private static void syncWayPadDirection(JsonObject data, float yaw) {
        if (data == null || !"structure_way_pad".equalsIgnoreCase(str(data, "type"))) return;
        // Rebuilds the way pad descriptor from its stored JSON, or defaults when absent, so only
        // the direction index changes.
        StructureWayPadDescriptor descriptor = StructureWayPadDescriptor.from(data.has("structure_way_pad") && data.get("structure_way_pad").isJsonObject()
                ? data.getAsJsonObject("structure_way_pad") : new JsonObject());
        descriptor.directionIndex = StructureWayPadDescriptor.snapDirection(yaw);
        data.add("structure_way_pad", descriptor.toJson());
        // The descriptor is the source of truth for the way pad's yaw, so its derived value
        // overwrites the one given.
        data.addProperty("yaw", descriptor.yaw());
    }

    public static void selectLookedAt() {
        class_310 mc = class_310.method_1551();
        if (!active || mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null) return;
        Marker draft = targetDraft(mc);
        WorldObjectData object = WorldObjectInteractionHandler.getTargeted(mc);
        NpcData npc = targetNpc(mc);
        // Distances are measured from the eye to each candidate; a candidate that is absent gets
        // the largest double so it never wins.
        double draftDistance = draft == null ? Double.MAX_VALUE : draft.pos().method_1022(mc.field_1724.method_33571());
        double woDistance = object == null ? Double.MAX_VALUE : object.getPos().method_1022(mc.field_1724.method_33571());
        double npcDistance = npc == null ? Double.MAX_VALUE : npc.getPos().method_1022(mc.field_1724.method_33571());
        // The nearest candidate wins; on equal distance a draft marker beats a world object, and a
        // world object beats an NPC.
        if (draft != null && draftDistance <= woDistance && draftDistance <= npcDistance) {
            selected = draft;
            status = "Composant s\u00e9lectionn\u00e9 \u00b7 E modifier \u00b7 G d\u00e9placer \u00b7 R tourner";
        } else if (object != null && woDistance <= npcDistance) {
            // World objects and NPCs found here become fresh markers from cache data, not copies
            // of draft markers.
            selected = marker(object); status = "WO s\u00e9lectionn\u00e9 \u00b7 E modifier \u00b7 G d\u00e9placer \u00b7 R tourner";
        } else if (npc != null) {
            selected = marker(npc); status = "PNJ s\u00e9lectionn\u00e9 \u00b7 E modifier \u00b7 G d\u00e9placer \u00b7 R tourner";
        } else {
            selected = null; status = "Aucun composant cibl\u00e9 \u00b7 visez-le puis T ou clic gauche";
        }
    }

    /**
     * Returns the nearest draft marker hit by an 80-block ray from the eye, using each marker's
     * own hit shape.
     */
    private static Marker targetDraft(class_310 mc) {
        if (mc.field_1724 == null) return null;
        class_243 eye = mc.field_1724.method_33571();
        class_243 direction = mc.field_1724.method_5828(1.0F);
        class_243 end = eye.method_1019(direction.method_1021(80.0));
        Marker best = null; double distance = Double.MAX_VALUE;
        for (Marker marker : draftMarkers) {
            class_238 box;
            // Custom blocks use their exact geometry; if building or raycasting their data throws,
            // they fall back to the generic box below.
            if (marker.kind == Kind.WORLD_OBJECT && "custom_block".equalsIgnoreCase(str(marker.data, "type"))) {
                try {
                    JsonObject data = marker.data.deepCopy();
                    if (!data.has("id")) data.addProperty("id", marker.id);
                    double hit = StructureCustomBlockGeometry.raycast(
                            WorldObjectData.fromJson(data), eye, direction, 80.0);
                    if (hit >= 0 && hit < distance) { distance = hit; best = marker; }
                    continue;
                } catch (Exception ignored) {
                }
            }
            // Pokémon-appearance NPCs use the renderer's interaction box, or a 0.9 by 2 box when
            // their data does not parse.
            if (marker.kind == Kind.NPC && "POKEMON".equalsIgnoreCase(str(marker.data, "appearance_mode"))) {
                try {
                    JsonObject data = marker.data.deepCopy();
                    if (!data.has("id")) data.addProperty("id", marker.id);
                    box = NpcRenderer.pokemonInteractionBox(NpcData.fromJson(data));
                } catch (Exception ignored) {
                    class_243 center = marker.pos();
                    box = new class_238(center.field_1352 - .45, center.field_1351, center.field_1350 - .45, center.field_1352 + .45, center.field_1351 + 2, center.field_1350 + .45);
                }
            } else {
                class_243 center = marker.pos();
                // Generic boxes are 0.9 wide and 2 tall for NPCs and 1.1 wide and 1 tall for world
                // objects, starting 0.03 below the marker.
                double height = marker.kind == Kind.NPC ? 2 : 1;
                double half = marker.kind == Kind.NPC ? .45 : .55;
                if (marker.kind == Kind.WORLD_OBJECT
                        && "structure_way_pad".equalsIgnoreCase(str(marker.data, "type"))) {
                    StructureWayPadDescriptor wayPad = StructureWayPadDescriptor.from(
                            marker.data.has("structure_way_pad") && marker.data.get("structure_way_pad").isJsonObject()
                                    ? marker.data.getAsJsonObject("structure_way_pad") : new JsonObject());
                    // Way pads are flat: a pad of size 2 gets a half width of 1.08 and a height of
                    // 0.18.
                    half = wayPad.size * 0.5 + 0.08;
                    height = 0.18;
                }
                box = new class_238(center.field_1352 - half, center.field_1351 - .03, center.field_1350 - half, center.field_1352 + half, center.field_1351 + height, center.field_1350 + half);
            }
            Optional<class_243> hit = box.method_992(eye, end);
            if (hit.isPresent() && hit.get().method_1022(eye) < distance) { distance = hit.get().method_1022(eye); best = marker; }
        }
        return best;
    }

    private static NpcData targetNpc(class_310 mc) {
        if (mc.field_1724 == null) return null;
        class_243 eye = mc.field_1724.method_33571();
        class_243 end = eye.method_1019(mc.field_1724.method_5828(1.0F).method_1021(80.0));
        NpcData best = null; double distance = Double.MAX_VALUE;
        for (NpcData npc : NpcCache.all()) {
            // Only active NPCs that the arena reports as associated with it can be targeted.
            if (!npc.isActive || arena == null || !arena.isNpcAssociated(npc)) continue;
            class_238 box = StructurePokemonNpcPolicy.isPokemon(npc)
                    ? NpcRenderer.pokemonInteractionBox(npc)
                    : new class_238(npc.x - .45, npc.y, npc.z - .45, npc.x + .45, npc.y + 2, npc.z + .45);
            Optional<class_243> hit = box.method_992(eye, end);
            if (hit.isPresent() && hit.get().method_1022(eye) < distance) { distance = hit.get().method_1022(eye); best = npc; }
        }
        return best;
    }

    private static Marker marker(NpcData npc) {
        JsonObject data = npcJson(npc);
        return new Marker(Kind.NPC, npc.id, data, true);
    }

    private static Marker marker(WorldObjectData object) {
        JsonObject data = woJson(object);
        return new Marker(Kind.WORLD_OBJECT, object.id, data, true);
    }

    public static void openSelectedEditor() {
        if (selected == null) return;
        class_310 mc = class_310.method_1551();
        // The editor screens receive isNew as the inverse of existing, so temporary markers open
        // in creation mode.
        if (selected.kind == Kind.NPC) mc.method_1507(new StructureNpcEditorScreen(null, NpcData.fromJson(selected.data.deepCopy()), !selected.existing));
        else if (selected.kind == Kind.WORLD_OBJECT) {
            JsonObject raw = selected.data.deepCopy();
            // Temporary world objects store id 0 in their data, which is replaced by the marker id
            // so the screen edits the right draft.
            if (!raw.has("id") || "0".equals(str(raw, "id"))) raw.addProperty("id", selected.id);
            WorldObjectData object = WorldObjectData.fromJson(raw);
            if ("custom_block".equalsIgnoreCase(object.type)) mc.method_1507(new StructureCustomBlockEditorScreen(null, object, !selected.existing, id -> {}));
            else if ("structure_document_pc".equalsIgnoreCase(object.type)) mc.method_1507(new StructureDocumentPcEditorScreen(null, object, !selected.existing, documentPcForWorldObject(object.objectId)));
            else if ("structure_note".equalsIgnoreCase(object.type)) mc.method_1507(new StructureNoteEditorScreen(null, object, !selected.existing, id -> {}, () -> {}));
            else if ("structure_ground_item".equalsIgnoreCase(object.type)) mc.method_1507(new StructureGroundItemEditorScreen(null, object, !selected.existing, id -> {}, () -> {}));
            else if ("structure_way_pad".equalsIgnoreCase(object.type)) mc.method_1507(new StructureWayPadEditorScreen(null, object, !selected.existing, id -> {}, () -> {}));
            else mc.method_1507(new StructureWorldObjectEditorScreen(null, object, !selected.existing));
        }
    }

    /**
     * Copies by writing the NPC to JSON and parsing it back, so only the fields npcJson writes
     * survive the copy.
     */
    public static NpcData copyNpc(NpcData source) { return source == null ? null : NpcData.fromJson(npcJson(source)); }
    public static WorldObjectData copyWorldObject(WorldObjectData source) { return source == null ? null : WorldObjectData.fromJson(woJson(source)); }

    public static String beginPlacement(NpcData template) {
        // Returns the temporary id of the new ghost, or an empty string when the session cannot
        // place anything.
        if (!active || readOnly || template == null) return "";
        repeatPlacementAction = null;
        // The undo state is taken before the ghost exists, so undoing returns to the draft before
        // placement began.
        saveUndo();
        String temp = "tmp:npc:" + UUID.randomUUID();
        // The temporary id is stored as id, as temp_id and as the marker id, which lets
        // operations, graph steps and bindings refer to the new NPC before the backend assigns a
        // real id.
        JsonObject data = npcJson(template); data.addProperty("id", temp); data.addProperty("temp_id", temp); data.addProperty("structure_id", arena.canonicalId());
        // transformOrigin starts at the template's position, so axis locks and guard point
        // shifting measure from there.
        ghost = new Marker(Kind.NPC, temp, data, false); autoFacePlacement = true; transformOrigin = ghost.pos(); axisLock = 0; tool = Tool.PLACE;
        recordAction("S\u00e9lection PNJ \u00b7 " + markerLabel(ghost));
        status = "Clic gauche : placer " + markerLabel(ghost); class_310.method_1551().method_1507(null); return temp;
    }

    public static String beginPlacement(WorldObjectData template) {
        if (!active || readOnly || template == null) return "";
        repeatPlacementAction = null;
        saveUndo();
        String temp = "tmp:wo:" + UUID.randomUUID();
        // Custom blocks and ground items need their own binding, so the template gets a fresh
        // temporary binding id unless it already has one; this changes the template the caller
        // passed in.
        if ("custom_block".equalsIgnoreCase(template.type)
                || "structure_ground_item".equalsIgnoreCase(template.type)) {
            if (template.interactionTarget == null || template.interactionTarget.isBlank()
                    || !template.interactionTarget.startsWith("tmp:binding:")) {
                template.interactionType = "structure_binding";
                template.interactionTarget = "tmp:binding:" + UUID.randomUUID();
            }
        }
        // New world objects use id 0 and keep their temporary key in object_id and temp_id.
        JsonObject data = woJson(template); data.addProperty("id", 0); data.addProperty("object_id", temp); data.addProperty("temp_id", temp); data.addProperty("structure_id", arena.canonicalId());
        // Way pads are not auto-faced, because their yaw follows their own direction index.
        ghost = new Marker(Kind.WORLD_OBJECT, temp, data, false); autoFacePlacement = !"structure_way_pad".equalsIgnoreCase(template.type); transformOrigin = ghost.pos(); axisLock = 0; tool = Tool.PLACE;
        recordAction("S\u00e9lection WO \u00b7 " + markerLabel(ghost));
        status = "Clic gauche : placer " + markerLabel(ghost); class_310.method_1551().method_1507(null); return temp;
    }

    /**
     * Moves start from the draft version of the component when there is one, so a pending move
     * continues from where it was left.
     */
    public static void beginMove(NpcData npc) { if (!active || readOnly || npc == null) return; selected = editableNpcMarker(npc); beginMoveSelected(); }
    public static void beginMove(WorldObjectData object) { if (!active || readOnly || object == null) return; selected = editableWorldObjectMarker(object); beginMoveSelected(); }

    public static void linkPendingToGraph(ArenaQuestStep step, boolean createdNode) {
        if (!active || readOnly || ghost == null || step == null) return;
        // Records which graph step belongs to the ghost so cancelGhost can undo the link; the
        // definition is marked changed at once.
        ghostGraphStepId = step.getStepIdStr(); ghostCreatedGraphNode = createdNode; definitionDirty = true; persistRecovery();
    }

    /** Appends a generated step after every leaf of the graph, or after START when there is no leaf. */
    public static void attachAutoStep(ArenaQuestStep step){
        // Appends the step after every leaf of the graph: with START→A and A→B, B is the only leaf
        // and gains the new id; START itself is never treated as a leaf.
        if(!active||readOnly||arena==null||step==null)return;
        String id=step.getStepIdStr();
        ArenaQuestStep start=null;
        List<ArenaQuestStep> leaves=new ArrayList<>();
        for(ArenaQuestStep current:arena.questSteps){
            if("START".equalsIgnoreCase(current.type)){start=current;continue;}
            if(current.nextNodeIds!=null&&!current.nextNodeIds.isEmpty())continue;
            leaves.add(current);
        }
        // With no leaf, the step hangs off START; with neither, it is added without incoming
        // links.
        if(!leaves.isEmpty()){
            for(ArenaQuestStep leaf:leaves){
                if(leaf.nextNodeIds==null)leaf.nextNodeIds=new ArrayList<>();
                // A link that already exists is not added twice.
                if(!leaf.nextNodeIds.contains(id))leaf.nextNodeIds.add(id);
            }
        }else if(start!=null){
            if(start.nextNodeIds==null)start.nextNodeIds=new ArrayList<>();
            if(!start.nextNodeIds.contains(id))start.nextNodeIds.add(id);
        }
        arena.questSteps.add(step);
        // The cached step lookup must be dropped whenever steps are added or removed.
        arena.invalidateStepCache();
        definitionDirty=true;
        persistRecovery();
    }

    /** Removes a generated step and every link pointing to it. */
    public static void removeAutoStep(String stepId){
        if(!active||readOnly||arena==null||stepId==null||stepId.isBlank())return;
        for(ArenaQuestStep step:arena.questSteps){
            // Links are removed from every step first, so no step keeps pointing at the removed
            // node.
            if(step.nextNodeIds!=null)step.nextNodeIds.remove(stepId);
        }
        arena.questSteps.removeIf(s->stepId.equals(s.getStepIdStr()));
        arena.invalidateStepCache();
        definitionDirty=true;
        persistRecovery();
    }

    /** Stages a PNJ modification, or starts placement for a new PNJ. */
    public static void stageUpdate(NpcData npc,boolean isNew){
        if(!active||readOnly||npc==null)return;
        String id=npc.id==null?"":npc.id;
        // A temporary id means the NPC is still only in the draft, so its UPSERT is rewritten in
        // full rather than carrying an expected revision.
        if(id.startsWith("tmp:")){
            saveUndo();
            JsonObject o=npcJson(npc);
            o.addProperty("id",id);o.addProperty("temp_id",id);
            // The last staged position and rotation are copied over the edited data, so changing
            // properties in a screen does not undo a pending move.
            preservePendingTransform(id,o);
            JsonObject op=new JsonObject();
            op.addProperty("type","UPSERT_NPC");op.addProperty("id",id);op.addProperty("temp_id",id);op.add("data",o);
            replaceExistingMutations(id,op);
            upsertDraftMarker(new Marker(Kind.NPC,id,o.deepCopy(),false));
            persistRecovery();
            status="Modification PNJ ajoutée au brouillon";return;
        }
        // An NPC without an id or flagged as new has not been placed yet, so editing it starts
        // placement instead.
        if(isNew||id.isBlank()){beginPlacement(npc);return;}
        saveUndo();
        JsonObject o=npcJson(npc);
        preservePendingTransform(id,o);
        // existingOperation reuses the expected revision of any earlier staged operation for this
        // id, so the backend still checks the revision the edit was based on.
        JsonObject op=existingOperation("UPSERT_NPC",id,npc.componentRevision,o);
        replaceExistingMutations(id,op);
        upsertDraftMarker(new Marker(Kind.NPC,id,o.deepCopy(),true));
        persistRecovery();
        status="Modification PNJ ajoutée au brouillon";
    }

    /** Adds or replaces one world-object draft and records custom block data. */
    public static void stageUpdate(WorldObjectData o,boolean isNew){
        if(!active||readOnly||o==null)return;
        String id=o.id==null?"":o.id;
        String objectId=o.objectId==null?"":o.objectId;
        // For world objects the temporary key lives in object_id, because id is 0 until the
        // backend assigns one.
        String temp=objectId.startsWith("tmp:")?objectId:"";
        if(!temp.isBlank()){
            saveUndo();
            JsonObject d=woJson(o);
            d.addProperty("id",0);d.addProperty("object_id",temp);d.addProperty("temp_id",temp);
            preservePendingTransform(temp,d);
            JsonObject op=new JsonObject();
            op.addProperty("type","UPSERT_WORLD_OBJECT");op.addProperty("id",temp);op.addProperty("temp_id",temp);op.add("data",d);
            replaceExistingMutations(temp,op);
            // The binding of a custom block or ground item is restaged with each edit, so its
            // name, position and action follow the object.
            addCustomBlockBindingOperation(d,temp);
            upsertDraftMarker(new Marker(Kind.WORLD_OBJECT,temp,d.deepCopy(),false));
            persistRecovery();
            status="Modification WO ajoutée au brouillon";return;
        }
        // Objects without a real id or flagged as new start placement instead of staging an
        // update.
        if(isNew||"0".equals(id)||id.isBlank()){beginPlacement(o);return;}
        saveUndo();
        JsonObject d=woJson(o);
        preservePendingTransform(id,d);
        JsonObject op=existingOperation("UPSERT_WORLD_OBJECT",id,o.componentRevision,d);
        replaceExistingMutations(id,op);
        // Existing objects are referred to in their binding by object_id.
        addCustomBlockBindingOperation(d,str(d,"object_id"));
        upsertDraftMarker(new Marker(Kind.WORLD_OBJECT,id,d.deepCopy(),true));
        persistRecovery();
        status="Modification WO ajoutée au brouillon";
    }

    /** Archives a PNJ while keeping its linked graph nodes. */
    public static void stageArchive(NpcData npc){stageArchive(npc,false);}

    /** Archives a PNJ, optionally removing its linked graph nodes. */
    public static void stageArchive(NpcData npc,boolean removeLinkedNodes){
        // Works from the draft version of the NPC when one exists, so the archive uses the
        // revision and data of the pending edit.
        if(readOnly||npc==null)return;
        selected=editableNpcMarker(npc);
        archiveSelected(removeLinkedNodes);
    }

    /** Archives a world object while keeping its linked graph nodes. */
    public static void stageArchive(WorldObjectData object){stageArchive(object,false);}

    /** Archives a world object, optionally removing its linked graph nodes. */
    public static void stageArchive(WorldObjectData object,boolean removeLinkedNodes){
        if(readOnly||object==null)return;
        selected=editableWorldObjectMarker(object);
        archiveSelected(removeLinkedNodes);
    }

    private static Marker editableNpcMarker(NpcData npc){
        // Returns a copy of the draft marker with the same id, ignoring case, or a new marker
        // built from the given NPC.
        return draftMarkers.stream().filter(m->m.kind==Kind.NPC&&npc.id!=null&&npc.id.equalsIgnoreCase(m.id))
                .findFirst().map(Marker::copy).orElseGet(()->marker(npc));
    }

    private static Marker editableWorldObjectMarker(WorldObjectData object){
        String id=object.id==null?"":object.id,ref=object.objectId==null?"":object.objectId;
        // Matches draft markers either on id or on the object reference, compared with the marker
        // id or its object_id, so temporary and committed objects are both found.
        return draftMarkers.stream().filter(m->m.kind==Kind.WORLD_OBJECT&&
                        ((!id.isBlank()&&id.equalsIgnoreCase(m.id))||
                                (!ref.isBlank()&&(ref.equalsIgnoreCase(m.id)||ref.equalsIgnoreCase(str(m.data,"object_id"))))))
                .findFirst().map(Marker::copy).orElseGet(()->marker(object));
    }

    private static void beginMoveSelected(){
        if(readOnly||selected==null)return;
        // The ghost is a copy of the selection with the same id and existing flag, so confirmGhost
        // stages a move of that component instead of a new one.
        repeatPlacementAction=null;autoFacePlacement=false;saveUndo();ghost=selected.copy();transformOrigin=ghost.pos();axisLock=0;tool=Tool.MOVE;class_310.method_1551().method_1507(null);
    }

    private static void beginRotateSelected(){
        if(readOnly||selected==null)return;
        // Grid blocks always keep yaw 0, so rotation is refused for them.
        if(isGridCustomBlock(selected.data)){status="Mode BLOC : rotation verrouillée à 0°";return;}
        repeatPlacementAction=null;autoFacePlacement=false;saveUndo();ghost=selected.copy();transformOrigin=ghost.pos();axisLock=0;tool=Tool.ROTATE;class_310.method_1551().method_1507(null);
    }

    private static void focusSelected(){
        class_310 mc=class_310.method_1551();
        if(mc.field_1724==null||selected==null)return;
        class_243 target=selected.pos();
        // Places the camera 4 blocks back along the current view direction from the target and 1.5
        // blocks up, then clamps it to the free-camera limits.
        class_243 eye=target.method_1019(mc.field_1724.method_5828(1f).method_1029().method_1021(-4));
        mc.field_1724.method_33574(StructurePlacementPolicy.clampCamera(eye.method_1031(0,1.5,0),anchor,freecamBounds));
    }

    /** Duplicates the selected component as a new separate local draft. */
    private static void duplicateSelected(){
        if(readOnly||selected==null)return;
        Marker source=selected.copy();
        if(source.kind==Kind.NPC){
            // The guard is read before placement starts, because beginPlacement changes the ghost
            // and the draft.
            JsonObject guard=guardForNpc(str(source.data,"id"));
            NpcData copy=NpcData.fromJson(source.data);
            // Clearing the id makes beginPlacement treat the copy as a new NPC with its own
            // temporary id.
            copy.id="";
            String duplicate=beginPlacement(copy);
            if(guard!=null&&!duplicate.isBlank()){
                JsonObject next=guard.deepCopy();
                String sourceGuard=str(next,"guard_id");
                // Server-assigned fields are removed so the copy is staged as a new guard for the
                // duplicated NPC, while duplicated_from_guard_id keeps the link to the source.
                next.remove("guard_id");next.remove("revision");next.remove("active");next.remove("archived_at_ms");
                next.addProperty("npc_id",duplicate);
                next.addProperty("duplicated_from_guard_id",sourceGuard);
                stageGuard(next,"",1);status="Garde dupliqué · choisissez sa nouvelle position";
            }
            return;
        }
        if(source.kind!=Kind.WORLD_OBJECT)return;
        JsonObject pc=documentPcForWorldObject(str(source.data,"object_id"));
        WorldObjectData original=WorldObjectData.fromJson(source.data);
        // Starting from id 0 and copying every other field gives a new object with the same
        // appearance and settings.
        WorldObjectData copy=new WorldObjectData("0");
        copyWo(original,copy);
        if("custom_block".equalsIgnoreCase(copy.type)){
            // A copied custom block must not share the source's binding, so it gets a new
            // temporary one starting at revision 1.
            copy.interactionTarget="tmp:binding:"+UUID.randomUUID();copy.customBindingRevision=1;
        }
        ArenaQuestStep duplicatedStep=null;
        if("structure_ground_item".equalsIgnoreCase(copy.type)){
            StructureGroundItemDescriptor descriptor=StructureGroundItemDescriptor.from(copy.structureGroundItem);
            // A ground item's item definition is cloned as a new structure item; when the
            // definition is not in the snapshot, nothing is duplicated.
            JsonObject definition=snapshotItems.stream()
                    .filter(i->descriptor.definitionId.equals(str(i,"definition_id")))
                    .findFirst().map(JsonObject::deepCopy).orElse(null);
            if(definition==null){status="Définition Backpack du collectible introuvable";return;}
            // Identity and lifecycle fields are stripped so the clone is staged as a new
            // definition.
            for(String k:new String[]{"definition_id","revision","created_by","updated_by","created_at_ms","updated_at_ms","slug","state","active","archived"}){definition.remove(k);}
            definition.addProperty("name_fr",str(definition,"name_fr")+" (copie)");
            definition.addProperty("name_en",str(definition,"name_en")+" (copy)");
            descriptor.definitionId=stageStructureItem(definition);
            copy.structureGroundItem=descriptor.toJson();
            copy.interactionTarget="tmp:binding:"+UUID.randomUUID();
            copy.customBindingRevision=1;
            // Collectibles that are not global during an attempt need their own pick-up step,
            // placed 35 units right and down from the source's step on the graph canvas, or at
            // 120, 120 when the source has none.
            if(!descriptor.globalDuringAttempt){
                ArenaQuestStep originalStep=arena.getQuestStep(copy.customBindingStepId);
                duplicatedStep=new ArenaQuestStep();
                duplicatedStep.stepId=UUID.randomUUID();duplicatedStep.type="WORLD_INTERACT";
                duplicatedStep.label="Ramasser "+copy.displayName;duplicatedStep.labelEn="Pick up "+copy.displayNameEn;
                duplicatedStep.order=arena.questSteps.size()+1;duplicatedStep.x=originalStep==null?120.0:originalStep.x+35.0;
                duplicatedStep.y=originalStep==null?120.0:originalStep.y+35.0;
                copy.customBindingStepId=duplicatedStep.getStepIdStr();
            }
        }
        String duplicate=beginPlacement(copy);
        if(duplicatedStep!=null&&!duplicate.isBlank()){
            // The new step targets the duplicate, is attached after the graph's leaves and is
            // linked to the ghost, so cancelling the placement removes it again.
            duplicatedStep.targetWoId=duplicate;attachAutoStep(duplicatedStep);linkPendingToGraph(duplicatedStep,true);
        }
        if(pc!=null&&!duplicate.isBlank()){
            // The cloned PC points at the duplicated object and gets fresh document IDs.
            JsonObject next=pc.deepCopy();
            String sourcePc=str(next,"pc_id");
            next.remove("pc_id");next.remove("revision");next.remove("active");next.remove("archived_at_ms");
            next.addProperty("world_object_id",duplicate);
            next.addProperty("duplicate_from_pc_id",sourcePc);
            if(next.has("documents")&&next.get("documents").isJsonArray()){
                for(JsonElement element:next.getAsJsonArray("documents")){
                    if(!element.isJsonObject())continue;
                    JsonObject document=element.getAsJsonObject();
                    document.addProperty("document_id",UUID.randomUUID().toString());
                    document.remove("pc_id");
                    document.remove("revision");document.remove("created_at_ms");
                    document.remove("updated_at_ms");document.remove("archived_at_ms");
                }
            }
            // An empty id with revision 1 makes stageSecurity create a temporary PC id.
            stageDocumentPc(next,"",1);
            status="PC documentaire dupliqué · choisissez sa nouvelle position";
        }
    }

    private static void requestArchiveSelected(){
        if(readOnly||selected==null)return;
        // The confirmation screen shows how many graph nodes and bindings point at the component
        // before anything is changed.
        Marker marker=selected.copy();int bindings=linkedBindingCount(marker);
        if(marker.kind==Kind.NPC){NpcData npc=NpcData.fromJson(marker.data.deepCopy());
            // The callback restores the copied marker as the selection because the selection may
            // have changed while the screen was open.
            class_310.method_1551().method_1507(new StructureComponentDeleteScreen(null,"PNJ",markerLabel(marker),
                    StructureComponentGraphPolicy.linkedToNpc(arena,npc).size(),bindings,removeNodes->{selected=marker;archiveSelected(removeNodes);class_310.method_1551().method_1507(null);}));}
        else if(marker.kind==Kind.WORLD_OBJECT){WorldObjectData object=WorldObjectData.fromJson(marker.data.deepCopy());
            class_310.method_1551().method_1507(new StructureComponentDeleteScreen(null,"WORLD OBJECT",markerLabel(marker),
                    StructureComponentGraphPolicy.linkedToWorldObject(arena,object).size(),bindings,removeNodes->{selected=marker;archiveSelected(removeNodes);class_310.method_1551().method_1507(null);}));}
    }

    /**
     * One undo state covers the whole archive, including graph changes and binding archives, and
     * the selection is cleared afterwards.
     */
    private static void archiveSelected(boolean removeLinkedNodes){if(readOnly||selected==null)return;saveUndo();archiveMarker(selected.copy(),removeLinkedNodes,true);selected=null;persistRecovery();}

    /** Drops a local marker or stages the archive of an existing one, together with its bindings. */
    private static void archiveMarker(Marker marker,boolean removeLinkedNodes,boolean announce){
        String deletedLabel=markerLabel(marker);
        // Graph nodes are handled before the component is removed from the draft, while the marker
        // still resolves.
        int nodes=updateGraphForArchive(marker,removeLinkedNodes);
        // Every binding that targets the component is archived or dropped in the same step.
        int links=queueBindingsForComponentArchive(marker);
        // A temporary component is dropped with all its operations, leaving nothing for the
        // backend to archive.
        if(!marker.existing){
            removeOperationsFor(marker.id);
            draftMarkers.removeIf(m->m.id.equals(marker.id));
            definitionDirty=true;
        }else{
            JsonObject op=new JsonObject();
            op.addProperty("type",marker.kind==Kind.NPC?"ARCHIVE_NPC":"ARCHIVE_WORLD_OBJECT");
            op.addProperty("id",marker.id);
            // The expected revision falls back to the marker's component_revision when no earlier
            // operation for this id carries one.
            op.addProperty("expected_revision",originalExpectedRevision(marker.id,numInt(marker.data,"component_revision",1)));
            replaceExistingMutations(marker.id,op);
            draftMarkers.removeIf(m->m.id.equals(marker.id));
        }
        recordAction("Archivé · "+deletedLabel+(nodes>0?" · "+nodes+" nœud(s)":"")+
                (links>0?" · "+links+" liaison(s)":""));
        status="Composant archivé dans le brouillon"+
                (nodes>0?" · "+nodes+" nœud(s) "+(removeLinkedNodes?"supprimés":"détachés"):"")+
                (links>0?" · "+links+" liaison(s) supprimée(s)":"");
        if(announce)message("\u00a7e[Structure] "+status+".");
    }

    /**
     * Stages one graph deletion policy. Node-only is strict, cascades also
     * archive the target, and every campaign blocker is checked before mutation.
     */
    public static String stageGraphDeletion(ArenaQuestStep node,String policy){
        // Returns an empty string on success or an error code, and all checks run before saveUndo,
        // so a refused deletion leaves the draft untouched.
        if(!active||readOnly||arena==null||node==null)return"structure_editor_read_only";
        String mode=String.valueOf(policy).toUpperCase(Locale.ROOT);
        if(!List.of("NODE_ONLY","NODE_AND_TARGET","ALL_USAGES_AND_TARGET").contains(mode))
            return"structure_deletion_policy_invalid";
        NpcData npc=resolveNpcTarget(node.targetNpcId);
        WorldObjectData object=resolveWorldObjectTarget(node.targetWoId);
        // The target counts as shared when more than one graph step links to it; NODE_AND_TARGET
        // then refuses, since archiving it would break the other steps.
        boolean shared=npc!=null?StructureComponentGraphPolicy.linkedToNpc(arena,npc).size()>1
                :object!=null&&StructureComponentGraphPolicy.linkedToWorldObject(arena,object).size()>1;
        if("NODE_AND_TARGET".equals(mode)&&shared)
            return"structure_component_shared";
        List<String> removed=new ArrayList<>();
        // ALL_USAGES_AND_TARGET removes every step linked to the target; when there is none, or in
        // the other modes, only the given node is removed.
        if("ALL_USAGES_AND_TARGET".equals(mode)){
            if(npc!=null)StructureComponentGraphPolicy.linkedToNpc(arena,npc).forEach(s->removed.add(s.getStepIdStr()));
            else if(object!=null)StructureComponentGraphPolicy.linkedToWorldObject(arena,object).forEach(s->removed.add(s.getStepIdStr()));
        }
        if(removed.isEmpty())removed.add(node.getStepIdStr());
        // Steps used as completion steps by a campaign cannot be removed in any mode.
        if(hasCampaignBlocker(removed))return"structure_deletion_campaign_blocked";
        // NODE_ONLY refuses when bindings, granted items or item links still depend on the steps,
        // so those dependents are not left pointing at a removed step.
        if("NODE_ONLY".equals(mode)&&graphDeletionDependencyCount(removed)>0)
            return"structure_deletion_dependencies_require_cascade";
        saveUndo();
        if("ALL_USAGES_AND_TARGET".equals(mode)&&(npc!=null||object!=null)){
            Marker marker=npc!=null?marker(npc):marker(object);
            // The marker's existing flag comes from its id, so a temporary target is dropped
            // rather than archived.
            marker.existing=!String.valueOf(marker.id).startsWith("tmp:");
            // With removeLinkedNodes true, archiveMarker removes every linked node itself, so
            // removeNodes is not called on this branch.
            archiveMarker(marker,true,false);
        }else{
            if("NODE_AND_TARGET".equals(mode)&&(npc!=null||object!=null)){
                Marker marker=npc!=null?marker(npc):marker(object);
                marker.existing=!String.valueOf(marker.id).startsWith("tmp:");
                archiveMarker(marker,false,false);
            }
            StructureComponentGraphPolicy.removeNodes(arena,
                    arena.questSteps.stream().filter(s->removed.contains(s.getStepIdStr())).toList());
        }
        // Bindings that point at removed steps are archived too, then the step cache is cleared
        // and the definition marked changed.
        queueRemovedStepBindings(removed);arena.invalidateStepCache();definitionDirty=true;persistRecovery();
        status="Suppression graphe ajoutée au brouillon · "+removed.size()+" nœud(s)";
        message("\u00a7e[Structure] "+status+".");
        return"";
    }

    /** Counts the authored steps that depend on the given node. */
    public static int graphDeletionDependencyCount(ArenaQuestStep node){
        return node==null?0:graphDeletionDependencyCount(List.of(node.getStepIdStr()));
    }

    /**
     * Counts current bindings on the steps, active and unarchived items granted by them, and
     * pending or accepted item links consumed by them; deletion needs a cascade when the total is
     * above zero.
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
        return node != null && hasCampaignBlocker(List.of(node.getStepIdStr()));
    }

    private static boolean hasCampaignBlocker(List<String> ids) {
        // Any campaign reference whose completion_step_id is among the ids blocks the deletion.
        return snapshotCampaignStepRefs.stream()
                .anyMatch(ref -> ids.contains(str(ref, "completion_step_id")));
    }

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
        // Each binding on a removed step is queued for archiving, which also drops its pending
        // operations.
        for (JsonObject binding : currentBindings()) {
            if (stepIds.contains(str(binding, "step_id"))) queueBindingArchive(binding);
        }
    }

    /**
     * Gives the bindings as they will be after the commit: active snapshot bindings, then every
     * staged UPSERT_BINDING or ARCHIVE_BINDING applied in order.
     */
    private static List<JsonObject> currentBindings() {
        Map<String, JsonObject> values = new LinkedHashMap<>();
        for (JsonObject binding : snapshotBindings) {
            if (binding.has("active") && !binding.get("active").getAsBoolean()) continue;
            values.put(str(binding, "binding_id"), binding);
        }
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) continue;
            JsonObject op = element.getAsJsonObject();
            JsonObject data = op.has("data") && op.get("data").isJsonObject()
                    ? op.getAsJsonObject("data") : new JsonObject();
            // The binding key is taken from data.binding_id, then temp_id, then id, so temporary
            // and committed bindings are matched the same way.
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

    private static void queueBindingArchive(JsonObject binding) {
        // Bindings without an id cannot be addressed by an operation, so they are skipped.
        String id = str(binding, "binding_id");
        if (id.isBlank()) return;
        removeBindingOperations(id);
        // A temporary binding never reached the backend, so removing its operations is enough and
        // no archive is staged.
        if (id.startsWith("tmp:")) return;
        JsonObject operation = new JsonObject();
        operation.addProperty("type", "ARCHIVE_BINDING");
        operation.addProperty("id", id);
        // Uses the revision from the first staged operation for this binding when there is one,
        // otherwise the binding's own revision or 1.
        operation.addProperty("expected_revision",
                originalExpectedRevision(id, numInt(binding, "revision", 1)));
        operations.add(operation);
    }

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
            NpcData npc = NpcData.fromJson(marker.data.deepCopy());
            // removeLinkedNodes deletes the linked steps; otherwise the steps stay in the graph
            // with their target cleared.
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
        // The definition is marked changed only when the graph policy reports that at least one
        // step was touched.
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
            // Matches the archive type for the kind and compares ids ignoring case.
            String expected = kind == Kind.NPC ? "ARCHIVE_NPC" : "ARCHIVE_WORLD_OBJECT";
            if (expected.equals(str(op, "type")) && id.equalsIgnoreCase(str(op, "id"))) {
                return true;
            }
        }
        return false;
    }

    private static void confirmGhost() {
        // An invalid ghost is ignored, which is how clicks outside the allowed zone or on a bad
        // cell are refused.
        if (ghost == null || !ghost.valid) return;
        // The repeat action is taken and cleared first, so it runs once and only after a
        // successful placement.
        Runnable repeat = repeatPlacementAction;
        repeatPlacementAction = null;
        autoFacePlacement = false;
        String placedId = ghost.id;
        String placedLabel = markerLabel(ghost);
        class_243 placedAt = ghost.pos();
        // A guard's patrol points are shifted before the ghost state is cleared, because the shift
        // needs transformOrigin.
        if (ghost.kind == Kind.NPC) syncGuardPlacement(ghost, placedAt);
        JsonObject operation = new JsonObject();
        if (!ghost.existing) {
            // A new component keeps a single UPSERT in the draft: earlier operations under its
            // temporary id are removed first.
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
            // An existing component that already has a pending UPSERT keeps the UPSERT type, so
            // its staged property edits are not replaced by a bare MOVE.
            String type = hasPendingUpsert(ghost.id, upsertType) ? upsertType : moveType;
            operation = existingOperation(type, ghost.id, numInt(ghost.data, "component_revision", 1), ghost.data.deepCopy());
            replaceExistingMutations(ghost.id, operation);
            if (ghost.kind == Kind.WORLD_OBJECT) {
                addCustomBlockBindingOperation(ghost.data, str(ghost.data, "object_id"));
            }
        }
        // The draft marker and the selection get separate copies, so later edits to one do not
        // affect the other.
        upsertDraftMarker(ghost.copy());
        selected = ghost.copy();
        ghost = null;
        transformOrigin = null;
        axisLock = 0;
        ghostGraphStepId = "";
        ghostCreatedGraphNode = false;
        tool = Tool.SELECT;
        recordAction("Placé · " + placedLabel + " · " + String.format(Locale.US, "%.1f %.1f %.1f", placedAt.field_1352, placedAt.field_1351, placedAt.field_1350));
        persistRecovery();
        // When this placement was a guard waiting for its patrol, capture starts at the placed
        // spot and the repeat action is not run.
        if (guardRouteCapture != null && placedId.equals(guardRouteCapture.npc.id)) {
            beginGuardRouteCapture(placedAt, (float) num(selected.data, "yaw", guardRouteCapture.npc.yaw));
            return;
        }
        status = "Placement validé · " + placedLabel;
        if (repeat != null) class_310.method_1551().execute(repeat);
    }

    private static void beginGuardRouteCapture(class_243 first, float yaw) {
        GuardRouteCapture capture = guardRouteCapture;
        if (capture == null) return;
        // The capture's NPC takes the placed guard's id and pose, so the default guard config
        // built next starts at that point.
        capture.npc.id = pendingNewGuardNpcId;
        capture.npc.x = first.field_1352;
        capture.npc.y = first.field_1351;
        capture.npc.z = first.field_1350;
        capture.npc.yaw = yaw;
        capture.config = StructureGuardEditorScreen.defaultConfig(capture.npc);
        // The default config has at least one point, which is overwritten with the exact placed
        // position and normalised yaw.
        JsonObject point = capture.config.getAsJsonArray("points").get(0).getAsJsonObject();
        point.addProperty("x", first.field_1352);
        point.addProperty("y", first.field_1351);
        point.addProperty("z", first.field_1350);
        point.addProperty("yaw", StructureGuardPolicy.normalizeYaw(yaw));
        // An empty id makes stageGuard create a temporary guard id, which later calls reuse.
        capture.guardId = stageGuard(capture.config, "", 1);
        status = "Garde placé · point 1 créé · clic gauche : ajouter un point · clic droit/Échap : configurer";
        noteAction("Patrouille garde · point 1");
    }

    private static void addGuardRoutePoint(class_310 mc) {
        GuardRouteCapture capture = guardRouteCapture;
        if (capture == null || capture.config == null || mc.field_1724 == null || mc.field_1687 == null) return;
        JsonArray points = capture.config.getAsJsonArray("points");
        // A patrol holds at most 32 points; further clicks only show the limit.
        if (points.size() >= 32) {
            status = "Patrouille limitée à 32 points · clic droit pour configurer";
            return;
        }
        class_239 hit = mc.field_1724.method_5745(80.0, 1.0f, false);
        class_243 raw = hit instanceof class_3965 block ? block.method_17784()
                : mc.field_1773.method_19418().method_19326().method_1019(
                        mc.field_1724.method_5828(1.0f).method_1021(8.0));
        // Points use the same 0.25-block snap as ordinary placement, with no Alt override.
        class_243 point = new class_243(
                StructurePlacementPolicy.snap(raw.field_1352, 0.25, false),
                StructurePlacementPolicy.snap(raw.field_1351, 0.25, false),
                StructurePlacementPolicy.snap(raw.field_1350, 0.25, false));
        if (!clientPointAllowed(point)) {
            status = "Point de patrouille hors zone autorisée";
            return;
        }
        JsonObject previous = points.get(points.size() - 1).getAsJsonObject();
        class_243 before = new class_243(num(previous, "x", 0), num(previous, "y", 0), num(previous, "z", 0));
        // A point within 0.25 blocks of the previous one is refused: the squared distance must
        // reach 0.0625.
        if (before.method_1025(point) < 0.0625) {
            status = "Éloignez le nouveau point d'au moins 0,25 bloc";
            return;
        }
        JsonObject value = new JsonObject();
        value.addProperty("x", point.field_1352);
        value.addProperty("y", point.field_1351);
        value.addProperty("z", point.field_1350);
        // The new point gets yaw 0 and no wait; orientPoints then turns the points along the
        // route.
        value.addProperty("yaw", 0);
        value.addProperty("wait_seconds", 0);
        points.add(value);
        StructureGuardPolicy.orientPoints(points);
        capture.guardId = stageGuard(capture.config, capture.guardId, 1);
        // The working config is reloaded from the staged guard, so it matches what was actually
        // staged.
        capture.config = guardForNpc(capture.npc.id);
        status = "Point " + points.size() + " ajouté · clic gauche : continuer · clic droit/Échap : configurer";
        noteAction("Patrouille garde · point " + points.size());
    }

    private static void finishGuardRouteCapture() {
        GuardRouteCapture capture = guardRouteCapture;
        if (capture == null || capture.config == null) return;
        // The staged guard is preferred over the local config, since it reflects everything staged
        // for it.
        JsonObject config = guardForNpc(capture.npc.id);
        if (config == null) config = capture.config.deepCopy();
        if (config.has("points") && config.get("points").isJsonArray()) {
            StructureGuardPolicy.orientPoints(config.getAsJsonArray("points"));
        }
        guardRouteCapture = null;
        status = "Patrouille capturée · configuration du garde";
        JsonObject finalConfig = config;
        // The callback runs as a later client task, after the capture has been cleared and the
        // status set.
        class_310.method_1551().execute(() -> capture.onComplete.accept(finalConfig));
    }

    public static void alignGuardNpcToFirstPoint(NpcData npc, JsonObject point) {
        // Only a known NPC with a point can be aligned, and the NPC object itself is changed in
        // place.
        if (!active || readOnly || npc == null || point == null
                || npc.id == null || npc.id.isBlank()) return;
        saveUndo();
        npc.x = num(point, "x", npc.x);
        npc.y = num(point, "y", npc.y);
        npc.z = num(point, "z", npc.z);
        npc.yaw = (float) num(point, "yaw", npc.yaw);
        JsonObject data = npcJson(npc);
        final JsonObject op;
        // A temporary NPC gets a fresh UPSERT with its temporary id; an existing one keeps the
        // expected revision of its first staged operation.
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
        // Once the guard screen saved, the NPC is no longer a pending new guard and can no longer
        // be discarded through discardNewGuardPlacement.
        if (npcId != null && npcId.equals(pendingNewGuardNpcId)) {
            pendingNewGuardNpcId = "";
        }
    }

    public static void discardNewGuardPlacement(String npcId) {
        // Only the NPC recorded as a pending new guard can be discarded, and everything staged for
        // it, including guard data, is removed in one undo step.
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
        // The first staged UPSERT_GUARD whose data names this NPC is moved along with it.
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
            // When no guard is staged but one exists for the NPC, it is staged now with its
            // original revision so the shifted points are saved.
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
        // Without a transformOrigin the shift is zero; otherwise every point moves by the same
        // offset: origin 10, 64, 10 placed at 12, 64, 9 gives an offset of 2, 0, -1 and moves 15,
        // 64, 10 to 17, 64, 9.
        class_243 origin = transformOrigin == null ? placedAt : transformOrigin;
        class_243 delta = placedAt.method_1020(origin);
        JsonArray points = data.getAsJsonArray("points");
        for (JsonElement element : points) {
            if (!element.isJsonObject()) continue;
            JsonObject point = element.getAsJsonObject();
            point.addProperty("x", num(point, "x", origin.field_1352) + delta.field_1352);
            point.addProperty("y", num(point, "y", origin.field_1351) + delta.field_1351);
            point.addProperty("z", num(point, "z", origin.field_1350) + delta.field_1350);
        }
        if (!points.isEmpty()) {
            // The first point takes the NPC's yaw so the guard starts its patrol facing the way it
            // was placed.
            points.get(0).getAsJsonObject().addProperty("yaw", num(marker.data, "yaw", 0));
        }
    }

    private static void addCustomBlockBindingOperation(JsonObject source,String targetRef){
        // Ground items get their own binding shape; other types are handled only when they are
        // custom blocks.
        if(source!=null&&"structure_ground_item".equalsIgnoreCase(str(source,"type"))){
            addGroundItemBindingOperation(source,targetRef);return;
        }
        if(source==null||!"custom_block".equalsIgnoreCase(str(source,"type")))return;
        String id=str(source,"interaction_target");
        // A custom block without a binding gets a temporary one, written back into the object so
        // later calls reuse it.
        if(id.isBlank()){id="tmp:binding:"+UUID.randomUUID();source.addProperty("interaction_type","structure_binding");source.addProperty("interaction_target",id);}
        JsonObject data=new JsonObject();
        data.addProperty("binding_id",id);
        data.addProperty("name_fr",str(source,"display_name").isBlank()?"Bloc interactif":str(source,"display_name"));
        data.addProperty("name_en",str(source,"display_name_en").isBlank()?"Interactive block":str(source,"display_name_en"));
        String mode=str(source,"custom_block_mode");
        // BOUND_BLOCK targets the bound block by registry id; any other mode targets the world
        // object through the given reference.
        boolean block="BOUND_BLOCK".equalsIgnoreCase(mode);
        data.addProperty("target_kind",block?"BLOCK":"WORLD_OBJECT");
        data.addProperty("dimension",str(source,"dimension"));
        data.addProperty("x",num(source,"x",0));data.addProperty("y",num(source,"y",0));data.addProperty("z",num(source,"z",0));
        JsonObject target=new JsonObject();
        if(block){target.addProperty("block_id",str(source,"bound_block_id"));target.addProperty("custom_block_object_key",targetRef);}
        else{target.addProperty("world_object_id",targetRef);target.addProperty("world_object_key",targetRef);}
        data.add("target",target);
        // With no action type set, the binding completes its step.
        String action=str(source,"custom_binding_action_type").isBlank()?"COMPLETE_STEP":str(source,"custom_binding_action_type");
        data.addProperty("action_type",action);
        data.addProperty("step_id",str(source,"custom_binding_step_id"));
        JsonObject actionData=source.has("custom_binding_action")&&source.get("custom_binding_action").isJsonObject()?source.getAsJsonObject("custom_binding_action").deepCopy():new JsonObject();
        // A dialogue action without a dialogue id gets a generated bilingual dialogue from the preset texts.
        if("OPEN_DIALOGUE".equalsIgnoreCase(action)&&str(actionData,"dialogue_id").isBlank()){
            String dialogueId=createAutomaticBlockDialogue(str(actionData,"auto_dialogue_fr"),str(actionData,"auto_dialogue_en"),str(source,"display_name"));
            actionData.addProperty("dialogue_id",dialogueId);
            actionData.remove("auto_dialogue_fr");
            actionData.remove("auto_dialogue_en");
            source.add("custom_binding_action",actionData.deepCopy());
        }
        data.add("action",actionData);
        JsonObject op=new JsonObject();
        op.addProperty("type","UPSERT_BINDING");
        // Temporary bindings are created under temp_id; existing ones are updated with the
        // revision of their first staged operation.
        if(id.startsWith("tmp:")){op.addProperty("temp_id",id);data.addProperty("temp_id",id);}
        else{op.addProperty("id",id);op.addProperty("expected_revision",originalExpectedRevision(id,numInt(source,"custom_binding_revision",1)));}
        if(adminOutsideOverride)op.addProperty("allow_outside_zone",true);
        // Earlier staged operations for the same binding are removed, so each binding has one
        // pending upsert.
        removeBindingOperations(id);
        op.add("data",data);operations.add(op);
        addCauldronRecipeOperations(source,targetRef);
    }

    private static void addCauldronRecipeOperations(JsonObject source,String targetRef){}

    private static void addGroundItemBindingOperation(JsonObject source,String targetRef){
        JsonObject descriptor=source.has("structure_ground_item")&&source.get("structure_ground_item").isJsonObject()?source.getAsJsonObject("structure_ground_item").deepCopy():new JsonObject();
        String definitionId=str(descriptor,"definition_id");
        String bindingId=str(source,"interaction_target");
        // A ground item without a definition_id stages no binding.
        if(definitionId.isBlank())return;if(bindingId.isBlank()){bindingId="tmp:binding:"+UUID.randomUUID();source.addProperty("interaction_type","structure_binding");source.addProperty("interaction_target",bindingId);}
        JsonObject data=new JsonObject();data.addProperty("binding_id",bindingId);data.addProperty("name_fr",str(source,"display_name").isBlank()?"Objet au sol":str(source,"display_name"));data.addProperty("name_en",str(source,"display_name_en").isBlank()?"Ground item":str(source,"display_name_en"));data.addProperty("target_kind","WORLD_OBJECT");data.addProperty("dimension",str(source,"dimension"));data.addProperty("x",num(source,"x",0));data.addProperty("y",num(source,"y",0));data.addProperty("z",num(source,"z",0));
        JsonObject target=new JsonObject();target.addProperty("world_object_id",targetRef);target.addProperty("world_object_key",targetRef);data.add("target",target);data.addProperty("action_type","COMPLETE_STEP");data.addProperty("step_id",str(source,"custom_binding_step_id"));
        // The action grants one copy of the item definition as a reward and carries the
        // collectible descriptor, pointing at the world object.
        JsonObject action=new JsonObject();JsonObject collectible=descriptor.deepCopy();collectible.addProperty("world_object_id",targetRef);action.add("collectible",collectible);JsonArray rewards=new JsonArray();JsonObject reward=new JsonObject();reward.addProperty("definition_id",definitionId);rewards.add(reward);action.add("reward_items",rewards);data.add("action",action);
        JsonObject op=new JsonObject();op.addProperty("type","UPSERT_BINDING");if(bindingId.startsWith("tmp:")){op.addProperty("temp_id",bindingId);data.addProperty("temp_id",bindingId);}else{op.addProperty("id",bindingId);op.addProperty("expected_revision",originalExpectedRevision(bindingId,numInt(source,"custom_binding_revision",1)));}removeBindingOperations(bindingId);op.add("data",data);operations.add(op);
    }

    /**
     * Adds a structure-scoped generated item to the pending draft.
     */
    public static String stageStructureItem(JsonObject descriptor){return stageStructureItem(descriptor,"",1);}

    /** Returns the given id when present, otherwise stages a new temporary structure item. */
    public static String stageStructureItem(JsonObject descriptor,String definitionId,int revision){
        if(!active||readOnly||descriptor==null)return "";
        String persistedId=definitionId==null?"":definitionId.trim();
        // A non-blank definition id is returned as is and nothing is staged.
        if(!persistedId.isBlank())return persistedId;
        // New items get a "tmp:item:<uuid>" id that is also stored as the definition_id, so
        // references to it can be resolved on commit.
        saveUndo();String id="tmp:item:"+UUID.randomUUID();JsonObject operation=new JsonObject();operation.addProperty("type","UPSERT_STRUCTURE_ITEM");operation.addProperty("temp_id",id);JsonObject data=descriptor.deepCopy();data.addProperty("temp_id",id);data.addProperty("definition_id",id);operation.add("data",data);removeOperationsFor(id);operations.add(operation);persistRecovery();return id;
    }

    /** Stages an upsert of a structure item, creating a temporary id when none is given. */
    public static String stageManagedStructureItem(JsonObject data,String definitionId,int revision){
        if(!active||readOnly||data==null)return "";saveUndo();String id=definitionId==null?"":definitionId.trim();JsonObject operation=new JsonObject();operation.addProperty("type","UPSERT_STRUCTURE_ITEM");
        // Existing definitions are upserted with the revision of their first staged operation;
        // earlier operations for the id are replaced.
        JsonObject nextData=data.deepCopy();if(id.isBlank()){id="tmp:item:"+UUID.randomUUID();operation.addProperty("temp_id",id);nextData.addProperty("temp_id",id);}else{operation.addProperty("id",id);operation.addProperty("expected_revision",originalExpectedRevision(id,revision));}nextData.addProperty("definition_id",id);operation.add("data",nextData);removeOperationsFor(id);operations.add(operation);persistRecovery();status="Objet Structure ajouté au brouillon";return id;
    }

    public static void stageArchiveStructureItem(String id,int revision){
        // A temporary item disappears with its operations; only existing items get an ARCHIVE
        // operation.
        if(!active||readOnly||id==null||id.isBlank())return;saveUndo();removeOperationsFor(id);if(!id.startsWith("tmp:")){JsonObject operation=new JsonObject();operation.addProperty("type","ARCHIVE_STRUCTURE_ITEM");operation.addProperty("id",id);operation.addProperty("expected_revision",originalExpectedRevision(id,revision));operations.add(operation);}persistRecovery();status="Archivage de l'objet ajouté au brouillon";
    }

    public static String stageItemLink(String source,String definition,String consumer,String step,String mode,int quantity){
        // Each call stages a new link with its own temporary id; earlier links are not replaced.
        if(!active||readOnly)return "";saveUndo();String id="tmp:item-link:"+UUID.randomUUID();JsonObject data=new JsonObject();data.addProperty("source_structure_id",source);data.addProperty("definition_id",definition);data.addProperty("consumer_structure_id",consumer);data.addProperty("consumer_step_id",step);data.addProperty("usage_mode",mode);data.addProperty("quantity",quantity);data.addProperty("temp_id",id);JsonObject operation=new JsonObject();operation.addProperty("type","UPSERT_ITEM_LINK");operation.addProperty("temp_id",id);operation.add("data",data);operations.add(operation);persistRecovery();status="Import d'objet ajouté au brouillon";return id;
    }

    public static void stageRespondItemLink(String id,String decision,int revision){if(!active||readOnly||id==null||id.isBlank())return;saveUndo();JsonObject data=new JsonObject();data.addProperty("decision",decision);JsonObject operation=new JsonObject();operation.addProperty("type","RESPOND_ITEM_LINK");operation.addProperty("id",id);operation.addProperty("expected_revision",originalExpectedRevision(id,revision));operation.add("data",data);operations.add(operation);persistRecovery();status="Réponse au partage ajoutée au brouillon";}
    public static void stageRevokeItemLink(String id,int revision){if(!active||readOnly||id==null||id.isBlank())return;saveUndo();JsonObject operation=new JsonObject();operation.addProperty("type","REVOKE_ITEM_LINK");operation.addProperty("id",id);operation.addProperty("expected_revision",originalExpectedRevision(id,revision));operations.add(operation);persistRecovery();status="Révocation du partage ajoutée au brouillon";}

    /**
     * Creates a bilingual single-node dialogue for a block and stages it in the draft.
     */
    private static String createAutomaticBlockDialogue(String fr,String en,String buttonLabel){
        // Builds a one-node dialogue starting at "start" with one French and one English line,
        // using default texts when either is blank.
        String id="tmp:dialogue:"+UUID.randomUUID();
        String nodeId="start";
        JsonObject node=new JsonObject();
        node.addProperty("id",nodeId);node.addProperty("node_type","dialogue");
        node.addProperty("character_name",buttonLabel==null||buttonLabel.isBlank()?"Structure":buttonLabel);
        node.addProperty("appearance_type","NONE");
        JsonArray frLines=new JsonArray();JsonArray enLines=new JsonArray();
        frLines.add(fr==null||fr.isBlank()?"Bienvenue dans cette structure !":fr);
        enLines.add(en==null||en.isBlank()?"Welcome to this structure!":en);
        node.add("dialogue_lines",frLines);node.add("dialogue_lines_en",enLines);
        node.add("choices",new JsonArray());node.add("condition_branches",new JsonArray());node.add("actions",new JsonArray());
        JsonObject data=new JsonObject();
        data.addProperty("id",id);data.addProperty("temp_id",id);data.addProperty("name",buttonLabel==null||buttonLabel.isBlank()?"Bloc":"Dialogue "+buttonLabel);
        data.addProperty("description","Dialogue bilingue généré par le preset Bloc Dialogue");data.addProperty("entry_node_id",nodeId);
        JsonArray nodes=new JsonArray();nodes.add(node);data.add("nodes",nodes);
        JsonObject operation=new JsonObject();operation.addProperty("type","UPSERT_DIALOGUE");operation.addProperty("temp_id",id);operation.add("data",data);
        // The dialogue is staged without its own undo state, so it is undone together with the
        // binding that created it.
        removeOperationsFor(id);operations.add(operation);
        dialogueDrafts.put(id,StructureDialogueDraft.fromJson(data,false));
        return id;
    }

    /**
     * Builds an update of an existing component, carrying the revision of the first staged
     * operation for it and the outside-zone flag while the admin override is on.
     */
    private static JsonObject existingOperation(String type,String id,int revision,JsonObject data){JsonObject operation=new JsonObject();operation.addProperty("type",type);operation.addProperty("id",id);operation.addProperty("expected_revision",originalExpectedRevision(id,revision));if(adminOutsideOverride)operation.addProperty("allow_outside_zone",true);operation.add("data",data);return operation;}
    private static boolean hasPendingUpsert(String id,String type){for(JsonElement element:operations){JsonObject operation=element.getAsJsonObject();if(id.equals(str(operation,"id"))&&type.equals(str(operation,"type")))return true;}return false;}
    /**
     * The first staged operation for an id keeps its expected revision: a component staged against
     * revision 3 is still checked against 3 after being restaged with 4.
     */
    private static int originalExpectedRevision(String id,int fallback){for(JsonElement element:operations){JsonObject operation=element.getAsJsonObject();if(id.equals(str(operation,"id"))&&operation.has("expected_revision"))return numInt(operation,"expected_revision",fallback);}return fallback;}
    /**
     * Copies position, rotation and placement from the most recent staged operation for the id
     * into data; when nothing is staged, data keeps its own values.
     */
    private static void preservePendingTransform(String id,JsonObject data){for(int index=operations.size()-1;index>=0;index--){JsonObject operation=operations.get(index).getAsJsonObject();if(id.equals(str(operation,"id"))&&operation.has("data")&&operation.get("data").isJsonObject()){JsonObject pending=operation.getAsJsonObject("data");for(String key:new String[]{"x","y","z","yaw","pitch","placement"})if(pending.has(key))data.add(key,pending.get(key).deepCopy());return;}}}
    private static void replaceExistingMutations(String id,JsonObject operation){removeOperationsFor(id);operations.add(operation);}
    /**
     * Replaces the draft marker with the same id, or adds it at the end.
     */
    private static void upsertDraftMarker(Marker marker){draftMarkers.removeIf(current->current.id.equals(marker.id));draftMarkers.add(marker);}

    /**
     * Removes every operation whose id or temp_id equals the given id, walking backwards so
     * removals do not skip entries.
     */
    private static void removeOperationsFor(String id){for(int i=operations.size()-1;i>=0;i--){JsonObject op=operations.get(i).getAsJsonObject();if(id.equals(str(op,"temp_id"))||id.equals(str(op,"id")))operations.remove(i);}}

    private static void cancelGhost(){
        repeatPlacementAction=null;
        autoFacePlacement=false;
        String label=ghost==null?"":markerLabel(ghost);
        // Staged operations whose data refer to the ghost's id through world_object_id or npc_id
        // are removed along with it.
        if(ghost!=null){removeSecurityOperationsForTarget(ghost.id);
            if(guardRouteCapture!=null&&ghost.id.equals(guardRouteCapture.npc.id)){guardRouteCapture=null;pendingNewGuardNpcId="";}
            // Graph changes tied to the ghost are undone: a node created for it is removed with
            // all links to it, while an existing node only loses the ghost as its target.
            if(!ghostGraphStepId.isBlank()&&arena!=null){
                ArenaQuestStep step=arena.questSteps.stream().filter(candidate->ghostGraphStepId.equals(candidate.getStepIdStr())).findFirst().orElse(null);
                if(step!=null){if(ghostCreatedGraphNode){arena.questSteps.remove(step);for(ArenaQuestStep other:arena.questSteps)if(other.nextNodeIds!=null)other.nextNodeIds.remove(ghostGraphStepId);}else{if(ghost.id.equals(step.targetNpcId))step.targetNpcId="";if(ghost.id.equals(step.targetWoId))step.targetWoId="";}definitionDirty=true;} }
        }
        // The draft markers are left unchanged, so a cancelled move leaves the component where it
        // was before.
        ghost=null;transformOrigin=null;axisLock=0;ghostGraphStepId="";ghostCreatedGraphNode=false;tool=Tool.SELECT;
        if(!label.isBlank())recordAction("Placement annulé · "+label);persistRecovery();status="Placement annulé";
    }

    private static void removeSecurityOperationsForTarget(String id){
        // A ground-item ghost also drops its temporary item definition, so cancelling its
        // placement leaves no orphaned item.
        for(int i=operations.size()-1;i>=0;i--){JsonObject operation=operations.get(i).getAsJsonObject();if(!operation.has("data")||!operation.get("data").isJsonObject())continue;JsonObject data=operation.getAsJsonObject("data");if(id.equals(str(data,"world_object_id"))||id.equals(str(data,"npc_id")))operations.remove(i);}if(ghost!=null&&id.equals(ghost.id)&&"structure_ground_item".equalsIgnoreCase(str(ghost.data,"type"))){JsonObject descriptor=ghost.data.has("structure_ground_item")&&ghost.data.get("structure_ground_item").isJsonObject()?ghost.data.getAsJsonObject("structure_ground_item"):null;if(descriptor!=null){String definition=str(descriptor,"definition_id");if(definition.startsWith("tmp:item:"))removeOperationsFor(definition);}}
    }

    public static void beginBlockBinding(){
        // Uses the block under the crosshair; without one the player is told to aim at a block.
        if(!active||readOnly)return;class_310 mc=class_310.method_1551();class_239 hit=mc.field_1765;if(!(hit instanceof class_3965 block)){status="Visez un bloc";return;}
        // Stages a block binding that completes a step, with the block's registry id and position;
        // the operation carries neither id nor temp_id.
        class_2338 p=block.method_17777();JsonObject data=new JsonObject();data.addProperty("name_fr","Interaction bloc");data.addProperty("name_en","Block interaction");data.addProperty("target_kind","BLOCK");data.addProperty("dimension",mc.field_1687.method_27983().method_29177().toString());data.addProperty("x",p.method_10263());data.addProperty("y",p.method_10264());data.addProperty("z",p.method_10260());JsonObject target=new JsonObject();target.addProperty("block_id",class_7923.field_41175.method_10221(mc.field_1687.method_8320(p).method_26204()).toString());data.add("target",target);data.addProperty("action_type","COMPLETE_STEP");data.add("action",new JsonObject());saveUndo();JsonObject op=new JsonObject();op.addProperty("type","UPSERT_BINDING");if(adminOutsideOverride)op.addProperty("allow_outside_zone",true);op.add("data",data);operations.add(op);persistRecovery();status="Binding bloc ajouté au brouillon";
    }

    /** Stage a binding upsert in the undoable draft. */
    public static JsonObject stageBinding(JsonObject data, String bindingId, int expectedRevision) {
        JsonObject result = new JsonObject();
        if (!active || readOnly) { result.addProperty("error", "structure_editor_read_only"); return result; }
        saveUndo();
        // A blank id becomes a temporary binding id.
        String id = bindingId == null ? "" : bindingId.trim();
        JsonObject operation = new JsonObject();
        operation.addProperty("type", "UPSERT_BINDING");
        if (id.isBlank()) id = "tmp:binding:" + UUID.randomUUID();
        // For temporary bindings the id is written into the caller's data as binding_id and
        // temp_id.
        if (id.startsWith("tmp:")) { removeBindingOperations(id); operation.addProperty("temp_id", id); data.addProperty("binding_id", id); data.addProperty("temp_id", id); }
        else { operation.addProperty("id", id); operation.addProperty("expected_revision", originalExpectedRevision(id, expectedRevision)); removeBindingOperations(id); }
        if (adminOutsideOverride) operation.addProperty("allow_outside_zone", true);
        operation.add("data", data.deepCopy());
        operations.add(operation);
        persistRecovery();
        // The returned binding shows the staged state with the given revision and active set, so
        // callers can display it before the commit.
        JsonObject binding = data.deepCopy();
        binding.addProperty("binding_id", id);
        binding.addProperty("revision", expectedRevision);
        binding.addProperty("active", true);
        result.addProperty("success", true); result.add("binding", binding); return result;
    }

    /** Stage the archive of an existing binding. Temporary drafts are removed directly. */
    public static JsonObject stageArchiveBinding(String bindingId, int expectedRevision) {
        JsonObject result = new JsonObject();
        if (!active || readOnly) { result.addProperty("error", "structure_editor_read_only"); return result; }
        String id = bindingId == null ? "" : bindingId.trim();
        // A blank id is reported as not found and nothing is staged.
        if (id.isBlank()) { result.addProperty("error", "structure_binding_not_found"); return result; }
        saveUndo();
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
        // Changes the given list in place: drops inactive entries, entries targeting staged
        // archived components, and archived bindings, then adds or replaces staged upserts.
        if (!active || values == null) return;
        values.removeIf(entry -> entry.has("active") && !entry.get("active").getAsBoolean());
        for (Marker archived : archivedComponentMarkers()) values.removeIf(entry -> StructureBindingTargetPolicy.targets(archived, entry));
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) continue;
            JsonObject op = element.getAsJsonObject();
            String type = str(op, "type"); String id = !str(op, "temp_id").isBlank() ? str(op, "temp_id") : str(op, "id");
            // An archive removes the binding from the view, and later operations for the same id
            // may add it back.
            if ("ARCHIVE_BINDING".equals(type)) { values.removeIf(entry -> id.equals(str(entry, "binding_id"))); continue; }
            if ("UPSERT_BINDING".equals(type) && op.has("data") && op.get("data").isJsonObject()) {
                JsonObject value = op.getAsJsonObject("data").deepCopy();
                value.addProperty("binding_id", id);
                // The revision shown is the staged expected revision, or 1 for new bindings.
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
        // Matches world_object_id exactly and returns a copy, so changes to the result do not
        // reach the draft.
        return documentPcs().stream().filter(pc -> ref.equals(str(pc, "world_object_id"))).findFirst().map(JsonObject::deepCopy).orElse(null);
    }
    /** Find the pending guard attached to an NPC. */
    public static JsonObject guardForNpc(String npcId) {
        String ref = String.valueOf(npcId == null ? "" : npcId);
        // Matches npc_id ignoring case and returns a copy.
        return guards().stream().filter(guard -> ref.equalsIgnoreCase(str(guard, "npc_id"))).findFirst().map(JsonObject::deepCopy).orElse(null);
    }

    /** Ensure that the arena quest graph contains a consultation node for the documentary PC. */
    public static ArenaQuestStep ensureDocumentPcGraphNode(WorldObjectData object, String reference) {
        if (!active || readOnly || arena == null || object == null) return null;
        String ref = String.valueOf(reference == null ? "" : reference).trim();
        if (ref.isBlank()) return null;
        // The node counts as existing when any WORLD_INTERACT step targets the given reference,
        // the object's id or its object_id, compared ignoring case.
        Set<String> aliases = new HashSet<>();
        aliases.add(ref.toLowerCase(Locale.ROOT));
        if (object.id != null) aliases.add(object.id.toLowerCase(Locale.ROOT));
        if (object.objectId != null) aliases.add(object.objectId.toLowerCase(Locale.ROOT));
        ArenaQuestStep existing = arena.questSteps.stream()
            .filter(questStep -> "WORLD_INTERACT".equalsIgnoreCase(questStep.type)
                && questStep.targetWoId != null
                && aliases.contains(questStep.targetWoId.toLowerCase(Locale.ROOT)))
            .findFirst().orElse(null);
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
        // New nodes are laid out six per row, 24 units apart: with 13 steps the node goes to 164,
        // 188.
        step.x = 140 + (arena.questSteps.size() % 6) * 24;
        step.y = 140 + (arena.questSteps.size() / 6) * 24;
        // The node is optional and global during an attempt, so reading the PC never blocks
        // progress.
        step.globalDuringAttempt = true;
        step.optional = true;
        arena.questSteps.add(step);
        arena.invalidateStepCache();
        definitionDirty = true;
        // If the PC is the current ghost, the node is linked to it, so cancelling the placement
        // removes the node too.
        if (ghost != null && ref.equals(ghost.id)) linkPendingToGraph(step, true);
        persistRecovery();
        noteAction("N\u0153ud PC documentaire cr\u00e9\u00e9 \u00b7 " + step.label);
        return step;
    }

    private static void repairDocumentPcGraphNodes() {
        if (!active || readOnly || arena == null) return;
        int created = 0;
        // Runs after recovery is loaded and adds a node for each document PC whose world object
        // can still be resolved but has no node yet.
        for (JsonObject pc : documentPcs()) {
            String ref = str(pc, "world_object_id");
            WorldObjectData object = resolveWorldObjectTarget(ref);
            if (object == null) continue;
            int before = arena.questSteps.size();
            ensureDocumentPcGraphNode(object, ref);
            // Counts a node as created when the step list grew during the call.
            if (arena.questSteps.size() > before) created++;
        }
        if (created > 0) {
            status = created + " n\u0153ud(s) PC documentaire ajout\u00e9(s) au brouillon";
            message("\u00a7e[Structure] " + status + ".");
        }
    }
    private static List<JsonObject> pendingSecurity(List<JsonObject> base, String suffix, String idKey) {
        // Starts from copies of the snapshot entries, then applies each staged upsert or archive
        // of the given kind in order.
        List<JsonObject> values = new ArrayList<>(); base.forEach(item -> values.add(item.deepCopy()));
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) continue;
            JsonObject op = element.getAsJsonObject(); String type = str(op, "type");
            String id = !str(op, "temp_id").isBlank() ? str(op, "temp_id") : str(op, "id");
            if (type.equals("ARCHIVE_" + suffix)) values.removeIf(entry -> id.equals(str(entry, idKey)));
            else if (type.equals("UPSERT_" + suffix) && op.has("data") && op.get("data").isJsonObject()) {
                JsonObject value = op.getAsJsonObject("data").deepCopy();
                // The revision shown is the staged expected revision, or 1 for new entries.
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
        if (!active || readOnly || data == null) return "";
        saveUndo();
        String id = String.valueOf(requested == null ? "" : requested).trim();
        // A blank id becomes "tmp:" plus the lower-cased kind and a UUID, for example
        // "tmp:guard:<uuid>".
        if (id.isBlank()) id = "tmp:" + suffix.toLowerCase(Locale.ROOT) + ":" + UUID.randomUUID();
        JsonObject op = new JsonObject(); op.addProperty("type", "UPSERT_" + suffix);
        // For temporary entries temp_id is also written into the caller's data object.
        if (id.startsWith("tmp:")) { op.addProperty("temp_id", id); data.addProperty("temp_id", id); }
        else { op.addProperty("id", id); op.addProperty("expected_revision", originalExpectedRevision(id, expectedRevision)); }
        // Earlier operations for the id are replaced, so each entry has one pending upsert.
        removeOperationsFor(id); op.add("data", data.deepCopy()); operations.add(op); persistRecovery();
        status = ("DOCUMENT_PC".equals(suffix) ? "PC documentaire" : "Garde") + " ajout\u00e9 au brouillon";
        return id;
    }

    /** Close the current placement ghost without ending the structure edit mode. */
    public static void cancelPendingPlacement() { if (active && !readOnly) cancelGhost(); }

    private static void removeBindingOperations(String id) {
        for (int i = operations.size() - 1; i >= 0; i--) {
            JsonObject op = operations.get(i).getAsJsonObject(); String type = str(op, "type");
            // Only operation types ending in BINDING are checked, and an operation matches on
            // temp_id, id or data.binding_id.
            if (!type.endsWith("BINDING")) continue;
            if (id.equals(str(op, "temp_id")) || id.equals(str(op, "id")) || id.equals(op.has("data") && op.get("data").isJsonObject() ? str(op.getAsJsonObject("data"), "binding_id") : "")) operations.remove(i);
        }
    }
    public static List<StructureDialogueDraft> dialogues() { return dialogueDrafts.values().stream().map(StructureDialogueDraft::copy).toList(); }
    /** Return the operation-aware item component collection. */
    public static List<JsonObject> structureItems() {
        // Starts from active, unarchived snapshot items, then adds accepted imported definitions
        // that are not already present, then applies staged item upserts by id.
        Map<String, JsonObject> values = new LinkedHashMap<>();
        for (JsonObject item : snapshotItems) {
            if ((item.has("active") && !item.get("active").getAsBoolean())
                    || (item.has("archived") && item.get("archived").getAsBoolean())) continue;
            values.put(str(item, "definition_id"), item.deepCopy());
        }
        for (JsonObject link : snapshotItemLinks) {
            if (!"ACCEPTED".equalsIgnoreCase(str(link, "status")) || str(link, "definition_id").isBlank()) continue;
            JsonObject copy = link.deepCopy();
            copy.addProperty("imported", true);
            // Imported items are flagged and take the link's definition_quantity as their grant
            // quantity, 1 when missing.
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
            copy.addProperty("definition_id", id);
            values.put(id, copy);
        }
        return new ArrayList<>(values.values());
    }
    public static StructureDialogueDraft dialogue(String id) { StructureDialogueDraft value = dialogueDrafts.get(id); return value == null ? null : value.copy(); }
    public static StructureDialogueDraft newDialogue() {
        StructureDialogueDraft value = new StructureDialogueDraft();
        // The new dialogue exists only locally until stageDialogue is called.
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
        // A dialogue without an id gets a temporary one.
        String id = value.id != null && !value.id.isBlank() ? value.id : "tmp:dialogue:" + UUID.randomUUID();
        value.id = id;
        JsonObject operation = new JsonObject(); operation.addProperty("type", "UPSERT_DIALOGUE");
        if (id.startsWith("tmp:")) { operation.addProperty("temp_id", id); value.toJson().addProperty("temp_id", id); }
        else { operation.addProperty("id", id); operation.addProperty("expected_revision", originalExpectedRevision(id, value.revision)); }
        removeOperationsFor(id);
        // The draft map keeps the dialogue under the same id as the operation, so later edits and
        // archives find it.
        JsonObject data = value.toJson(); if (id.startsWith("tmp:")) data.addProperty("temp_id", id); operation.add("data", data); operations.add(operation); dialogueDrafts.put(id, value); persistRecovery(); status = "Dialogue ajout\u00e9 au brouillon"; return true;
    }
    public static String archiveDialogue(String id) {
        if (!active || readOnly || id == null || id.isBlank()) return "structure_editor_read_only";
        // Returns an empty string on success or an error code; dialogues still used by components
        // or bindings cannot be archived, and the error lists where they are used.
        StructureDialogueDraft value = dialogueDrafts.get(id); if (value == null) return "structure_dialogue_not_found"; List<String> uses = dialogueUsages(id); if (!uses.isEmpty()) return "structure_dialogue_in_use:" + String.join(",", uses);
        saveUndo(); removeOperationsFor(id);
        // Temporary dialogues disappear with their operations; only existing ones get an ARCHIVE
        // operation.
        if (!id.startsWith("tmp:")) { JsonObject operation = new JsonObject(); operation.addProperty("type", "ARCHIVE_DIALOGUE"); operation.addProperty("id", id); operation.addProperty("expected_revision", originalExpectedRevision(id, value.revision)); operations.add(operation); }
        dialogueDrafts.remove(id); persistRecovery(); return "";
    }
    public static List<String> dialogueUsages(String id) {
        List<String> result = new ArrayList<>();
        // A component's staged data takes precedence over its cached data; a staged archive gives
        // empty data, so archived components are not listed.
        for (NpcData npc : NpcCache.all()) { JsonObject pending = pendingComponent("NPC", npc.id); if (pending == null ? "dialogue".equalsIgnoreCase(npc.interactionType) && id.equals(npc.interactionTarget) : "dialogue".equalsIgnoreCase(str(pending, "interaction_type")) && id.equals(str(pending, "interaction_target"))) result.add("PNJ \u00b7 " + npc.displayName); }
        for (WorldObjectData object : WorldObjectCache.all()) { JsonObject pending = pendingComponent("WORLD_OBJECT", object.id); if (pending == null ? "dialogue".equalsIgnoreCase(object.interactionType) && id.equals(object.interactionTarget) : "dialogue".equalsIgnoreCase(str(pending, "interaction_type")) && id.equals(str(pending, "interaction_target"))) result.add("WO \u00b7 " + object.displayName); }
        // Staged components that are not yet in the caches and bindings whose action opens the
        // dialogue are also listed.
        for (JsonElement element : operations) { if (!element.isJsonObject()) continue; JsonObject op = element.getAsJsonObject(); if (!op.has("data") || !op.get("data").isJsonObject()) continue; JsonObject data = op.getAsJsonObject("data"); if ((str(op, "id").startsWith("tmp:") || str(op, "temp_id").startsWith("tmp:")) && "dialogue".equalsIgnoreCase(str(data, "interaction_type")) && id.equals(str(data, "interaction_target"))) result.add(str(op, "type") + " \u00b7 " + str(op, "id")); if ("UPSERT_BINDING".equals(str(op, "type")) && data.has("action") && data.get("action").isJsonObject() && id.equals(str(data.getAsJsonObject("action"), "dialogue_id"))) result.add("Binding \u00b7 " + str(data, "name_fr")); }
        return result.stream().distinct().toList();
    }
    /**
     * Finds the latest operation whose type ends with the suffix and whose id matches, so moves as
     * well as upserts count, and returns its data, an empty object for an archive, or null when
     * nothing is staged.
     */
    private static JsonObject pendingComponent(String suffix, String id) { for (int i = operations.size() - 1; i >= 0; i--) { JsonObject op = operations.get(i).getAsJsonObject(); if (!str(op, "type").endsWith(suffix) || !id.equals(str(op, "id"))) continue; if (str(op, "type").startsWith("ARCHIVE_")) return new JsonObject(); return op.has("data") && op.get("data").isJsonObject() ? op.getAsJsonObject("data") : null; } return null; }
    public static void markDefinitionDirty() { if (active && !readOnly && arena != null) { definitionDirty = true; persistRecovery(); } }
    /**
     * Lets screens save an undo state before changing the definition directly.
     */
    public static void checkpoint() { if (active && !readOnly) saveUndo(); }
    /**
     * Keeps at most 100 undo states, drops the oldest beyond that, and clears redo because a new
     * edit starts a new branch.
     */
    private static void saveUndo() { undo.push(state()); while (undo.size() > 100) undo.removeLast(); redo.clear(); }
    /**
     * Operations, markers and dialogues are copied deeply and the definition is stored as JSON, so
     * later edits cannot change a saved state.
     */
    private static DraftState state() { Map<String, StructureDialogueDraft> copies = new LinkedHashMap<>(); dialogueDrafts.forEach((id, value) -> copies.put(id, value.copy())); return new DraftState(operations.deepCopy(), draftMarkers.stream().map(Marker::copy).toList(), definitionJson(), definitionDirty, copies); }
    private static void restore(DraftState state) {
        // The state's data is copied again on restore, so the same state can be restored twice
        // without sharing JSON with the live draft.
        operations = state.operations.deepCopy();
        draftMarkers.clear(); state.markers.forEach(marker -> draftMarkers.add(marker.copy()));
        applyDefinition(state.definition);
        definitionDirty = state.definitionDirty;
        dialogueDrafts.clear(); state.dialogues.forEach((id, value) -> dialogueDrafts.put(id, value.copy()));
        // Ghost and selection may refer to components that no longer exist in the restored draft,
        // so both are cleared.
        repeatPlacementAction = null; autoFacePlacement = false; ghost = null; selected = null; tool = Tool.SELECT;
        persistRecovery();
    }

    public static void undo() {
        if (readOnly) return;
        if (undo.isEmpty()) {
            status = "Rien à annuler";
            return;
        }
        // The current state goes to the redo stack before the undo state is restored, so redo can
        // return to it.
        redo.push(state());
        restore(undo.pop());
        recordAction("Annuler");
        status = "Annulé";
    }

    public static void redo() {
        if (readOnly) return;
        if (redo.isEmpty()) {
            status = "Rien à rétablir";
            return;
        }
        // Mirrors undo: the current state is saved for undo before the redo state is restored.
        undo.push(state());
        restore(redo.pop());
        recordAction("Rétablir");
        status = "Rétabli";
    }

    public static void saveAndExit() {
        if (!active || commitPending) return;
        // A read-only session has nothing to save, so saving simply leaves.
        if (readOnly) {
            discardAndExit();
            return;
        }
        // Saving is refused while a patrol is being drawn or a ghost is pending, because both may
        // still stage operations.
        if (isGuardRouteCaptureActive()) {
            status = "Terminez la patrouille avec clic droit ou Échap avant de sauvegarder";
            message("§e[Structure] " + status + ".");
            return;
        }
        if (ghost != null) {
            status = "Validez ou annulez le placement courant avant de sauvegarder";
            message("§e[Structure] " + status + ".");
            return;
        }
        // With nothing staged, saving just leaves and releases the lease.
        if (!dirty()) {
            discardAndExit();
            return;
        }
        // Before building the batch, bindings of archived components are archived and every live
        // custom block's binding is restaged, so the batch is consistent.
        repairArchivedComponentBindings();
        repairCustomBlockBindings();
        commitPending = true;
        // The batch is the staged operations followed by a SET_DEFINITION with the current arena
        // definition as the last entry.
        JsonArray batch = operations.deepCopy();
        JsonObject put = new JsonObject();
        put.addProperty("type", "SET_DEFINITION");
        put.add("data", definitionJson());
        batch.add(put);
        status = "Sauvegarde atomique…";
        // Each commit gets a new random UUID as its last argument.
        StructureEditorApi.commit(arena.canonicalId(), leaseId, baseRevision, batch, UUID.randomUUID().toString())
                .thenAccept(response -> {
                    class_310 mc = class_310.method_1551();
                    mc.execute(() -> {
                        commitPending = false;
                        if (!ok(response)) {
                            status = commitError(response);
                            message("§c[Structure] Commit refusé : " + status);
                            return;
                        }
                        // When the backend reports a different operation count from what was sent,
                        // including SET_DEFINITION, the session stays open with its draft.
                        if (response.has("operation_count")
                                && numInt(response, "operation_count", -1) != batch.size()) {
                            status = "confirmation de sauvegarde incomplète";
                            message("§c[Structure] Le backend n'a pas confirmé toutes les opérations ; le brouillon local est conservé.");
                            return;
                        }
                        // Temporary ids in the local definition are replaced using
                        // resolved_temp_ids, or temp_ids when only that is present.
                        JsonObject temporaryMap = response.has("resolved_temp_ids")
                                && response.get("resolved_temp_ids").isJsonObject()
                                ? response.getAsJsonObject("resolved_temp_ids")
                                : response.has("temp_ids") && response.get("temp_ids").isJsonObject()
                                ? response.getAsJsonObject("temp_ids") : new JsonObject();
                        applyDefinition(StructureEditorSnapshotCodec.resolveTemporaryIds(
                                definitionJson(), temporaryMap));
                        applyCommittedArchives(batch);
                        // The revision comes from the response, or the base revision plus one when
                        // it is missing.
                        arena.revision = numInt(response, "revision", baseRevision + 1);
                        arena.lifecycleStatus = "DRAFT";
                        ArenaCache.put(arena);
                        StructureEditorSelection.selectedArena = arena;
                        // The recovery file is deleted only after a confirmed commit.
                        clearRecovery();
                        finishExit(true);
                        message("§a[Structure] Entités, liaisons et graphe sauvegardés atomiquement · r"
                                + arena.revision);
                    });
                });
    }

    private static void applyCommittedArchives(JsonArray committedOperations) {
        // Components archived by the commit are removed from the caches right away.
        for (JsonElement element : committedOperations) {
            if (!element.isJsonObject()) continue;
            JsonObject operation = element.getAsJsonObject();
            String id = str(operation, "id");
            if (id.isBlank()) continue;
            if ("ARCHIVE_WORLD_OBJECT".equals(str(operation, "type"))) {
                WorldObjectCache.remove(id);
            } else if ("ARCHIVE_NPC".equals(str(operation, "type"))) {
                NpcCache.remove(id);
            }
        }
    }

    private static void repairArchivedComponentBindings() {
        for (Marker marker : archivedComponentMarkers()) queueBindingsForComponentArchive(marker);
    }

    /**
     * Builds a marker for each component with a staged archive, using the base marker when there
     * is one and the snapshot entry otherwise, for example for an unplaced NPC.
     */
    private static List<Marker> archivedComponentMarkers() {
        List<Marker> result = new ArrayList<>();
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) continue;
            JsonObject operation = element.getAsJsonObject();
            String type = str(operation, "type");
            String id = str(operation, "id");
            Kind kind = "ARCHIVE_NPC".equals(type) ? Kind.NPC
                    : "ARCHIVE_WORLD_OBJECT".equals(type) ? Kind.WORLD_OBJECT : null;
            if (kind == null || id.isBlank()) continue;
            Marker component = baseMarkers.stream()
                    .filter(value -> value.kind == kind && id.equalsIgnoreCase(value.id))
                    .findFirst().map(Marker::copy).orElse(null);
            if (component == null && kind == Kind.NPC) {
                NpcData npc = snapshotNpcs.get(id.toLowerCase(Locale.ROOT));
                if (npc != null) component = marker(npc);
            } else if (component == null && kind == Kind.WORLD_OBJECT) {
                WorldObjectData object = snapshotWorldObjects.get(id.toLowerCase(Locale.ROOT));
                if (object != null) component = marker(object);
            }
            if (component != null) result.add(component);
        }
        return result;
    }

    private static void repairCustomBlockBindings() {
        // Iterates over a copy because restaging bindings can change the draft objects being read;
        // archived custom blocks are skipped.
        for (Marker marker : new ArrayList<>(draftMarkers)) {
            if (marker.kind != Kind.WORLD_OBJECT || !"custom_block".equalsIgnoreCase(str(marker.data, "type"))
                    || isStagedArchived(marker.kind, marker.id)) continue;
            // Existing blocks are referred to by object_id, temporary ones by their marker id.
            addCustomBlockBindingOperation(marker.data, marker.existing ? str(marker.data, "object_id") : marker.id);
        }
        persistRecovery();
    }

    public static void discardAndExit() {
        if (!active) return;
        // Structure id and lease are read before finishExit clears them, and the release is sent
        // afterwards.
        String structureId = arena.canonicalId(), lease = leaseId;
        // Read-only sessions hold no lease, so nothing is released.
        boolean released = readOnly;
        clearRecovery();
        finishExit(false);
        if (!released) StructureEditorApi.release(structureId, lease);
        message(released ? "§e[Structure] Lecture seule terminée." : "§e[Structure] Brouillon abandonné.");
    }

    public static void requestExit() {
        class_310 mc = class_310.method_1551();
        // Only a draft with changes asks for confirmation; an unchanged one exits straight away.
        if (!dirty()) {
            discardAndExit();
            return;
        }
        mc.method_1507(new StructureEditExitScreen());
    }

    private static void finishExit(boolean outputsMaybeChanged) {
        finishExit(outputsMaybeChanged, true);
    }

    private static void finishExit(boolean outputsMaybeChanged,
                                   boolean restoreRecordedPose) {
        class_310 mc = class_310.method_1551();
        class_746 p = mc.field_1724;
        // Flight flags are restored and velocity zeroed; the recorded pose is put back and sent to
        // the server only when requested.
        if (p != null) {
            p.field_5960 = false;
            p.method_31549().field_7478 = oldAllowFlying;
            p.method_31549().field_7479 = oldFlying;
            p.method_18799(class_243.field_1353);
            if (restoreRecordedPose && anchor != null) {
                p.method_5808(anchor.field_1352, anchor.field_1351, anchor.field_1350, anchorYaw, anchorPitch);
                p.method_24830(anchorGround);
                sendAnchor(p);
            }
        }
        // Bumping the generation makes any pending start, takeover or commit callback ignore its
        // response.
        startGeneration++;
        active = false; starting = false; commitPending = false; readOnly = false; selected = null; ghost = null;
        baseMarkers.clear(); draftMarkers.clear(); snapshotNpcs.clear(); snapshotWorldObjects.clear();
        snapshotBindings.clear(); snapshotItems.clear(); snapshotItemLinks.clear();
        snapshotCampaignStepRefs.clear(); snapshotDocumentPcs.clear();
        snapshotGuards.clear(); dialogueDrafts.clear(); operations = new JsonArray();
        undo.clear(); redo.clear(); recentActions.clear(); leaseId = ""; lastFreecamPos = null; anchor = null; anchorInstanceType = ""; anchorDimension = ""; anchorInstanceNumber = null; freecamBounds = null; pressed.clear(); status = "";
        definitionDirty = false;
        adminOutsideOverride = false;
        transformOrigin = null;
        axisLock = 0;
        ghostGraphStepId = "";
        ghostCreatedGraphNode = false;
        repeatPlacementAction = null;
        pendingAfterActivation = null;
        guardRouteCapture = null;
        pendingNewGuardNpcId = "";
        snapshotWarnings = 0;
        // After a commit the renderer caches are refreshed so newly saved components appear.
        if (outputsMaybeChanged) {
            NpcRenderer.forceCacheRefresh();
            WorldObjectRenderer.forceLocalCacheRefresh();
        }
    }

    private static void abortForError(String text) {
        message("§c[Structure] Session interrompue : " + text);
        // A dirty draft is kept in the recovery file so the next session on the same revision can
        // restore it.
        if (dirty()) persistRecovery(); else clearRecovery();
        finishExit(false);
    }

    private static void abortPreservingServerState(String text) {
        message("§c[Structure] Session interrompue : " + text);
        if (dirty()) persistRecovery(); else clearRecovery();
        // Unlike abortForError, the player is left where the server put them instead of being
        // moved back to the anchor.
        finishExit(false, false);
    }

    public static void resetOnDisconnect(){
        // Runs on disconnect; it resets state without touching the player, which may no longer
        // exist, and keeps a dirty draft in the recovery file.
        if(!active&&!starting)return;
        if(active&&dirty())persistRecovery();else clearRecovery();
        startGeneration++;
        readOnly=false; commitPending=false; starting=false; active=false; leaseId=""; arena=null; selected=null; ghost=null;
        baseMarkers.clear(); draftMarkers.clear(); snapshotNpcs.clear(); snapshotWorldObjects.clear();
        snapshotBindings.clear(); snapshotItems.clear(); snapshotItemLinks.clear();
        snapshotCampaignStepRefs.clear(); snapshotDocumentPcs.clear();
        snapshotGuards.clear(); dialogueDrafts.clear(); operations=new JsonArray();
        undo.clear(); redo.clear(); recentActions.clear(); lastFreecamPos=null; anchor=null; anchorInstanceType=""; anchorDimension=""; anchorInstanceNumber=null; freecamBounds=null; pressed.clear();
        definitionDirty=false; adminOutsideOverride=false; transformOrigin=null; axisLock=0;
        ghostGraphStepId="";
        ghostCreatedGraphNode=false;
        repeatPlacementAction=null; pendingAfterActivation=null; guardRouteCapture=null;
        pendingNewGuardNpcId=""; snapshotWarnings=0;
    }

    public static void onBackendEditState(JsonObject payload) {
        // Only events for the open Structure are handled.
        if (!active || arena == null || payload == null
                || !arena.canonicalId().equals(str(payload, "structure_id"))) return;
        String state = str(payload, "state");
        // The session ends only when the event reports that the lease taken over was this
        // session's own.
        if ("TAKEN_OVER".equals(state) && leaseId.equals(str(payload, "prior_lease_id"))) {
            abortForError("bail repris par un autre éditeur");
        }
    }


    public static void onBackendComponentRevision(JsonObject payload) {
        // Only read-only sessions react: any revision change of the viewed Structure ends the
        // view, which must be reopened to load the new revision.
        if (!active || !readOnly || arena == null || payload == null) return;
        String changed = str(payload, "structure_id");
        // Uses arena_id when the event has no structure_id.
        if (changed.isBlank()) changed = str(payload, "arena_id");
        if (!arena.canonicalId().equals(changed)) return;
        message("§e[Structure] La Structure a changé : rouvrez la lecture seule pour charger la nouvelle révision.");
        finishExit(false);
    }

    /**
     * Writes NPC fields in backend field names; a missing pose is written as "standing" and the
     * custom pose only includes limbs that are set.
     */
    private static JsonObject npcJson(NpcData n){JsonObject o=new JsonObject();o.addProperty("id",n.id);o.addProperty("name",n.name);o.addProperty("display_name",n.displayName);o.addProperty("display_name_en",n.displayNameEn);o.addProperty("name_color",n.nameColor);o.addProperty("is_active",n.isActive);o.addProperty("dimension",n.dimension);o.addProperty("x",n.x);o.addProperty("y",n.y);o.addProperty("z",n.z);o.addProperty("yaw",n.yaw);o.addProperty("pitch",n.pitch);o.addProperty("skin_mode",n.skinMode);o.addProperty("skin_url",n.skinUrl);o.addProperty("player_uuid",n.playerUuid);o.addProperty("player_name",n.playerName);o.addProperty("appearance_mode",n.appearanceMode);o.addProperty("pokemon_species",n.pokemonSpecies);o.addProperty("pokemon_form",n.pokemonForm);o.add("pokemon_aspects",GSON.toJsonTree(n.pokemonAspects));o.addProperty("pokemon_random_shiny",n.pokemonRandomShiny);o.addProperty("pokemon_scale",n.pokemonScale);o.addProperty("random_trainer_name",n.randomTrainerName);o.addProperty("identity_group_id",n.identityGroupId);o.addProperty("pose",n.pose==null?"standing":n.pose.id);if(n.customPose!=null){JsonObject pose=new JsonObject();if(n.customPose.head!=null)pose.add("head",GSON.toJsonTree(n.customPose.head));if(n.customPose.body!=null)pose.add("body",GSON.toJsonTree(n.customPose.body));if(n.customPose.leftArm!=null)pose.add("leftarm",GSON.toJsonTree(n.customPose.leftArm));if(n.customPose.rightArm!=null)pose.add("rightarm",GSON.toJsonTree(n.customPose.rightArm));if(n.customPose.leftLeg!=null)pose.add("leftleg",GSON.toJsonTree(n.customPose.leftLeg));if(n.customPose.rightLeg!=null)pose.add("rightleg",GSON.toJsonTree(n.customPose.rightLeg));o.add("custom_pose",pose);}o.addProperty("interaction_type",n.interactionType);o.addProperty("interaction_target",n.interactionTarget);o.addProperty("global_interaction",n.globalInteraction);o.addProperty("animation_pose",n.animationPose);o.addProperty("on_load_anim",n.onLoadAnim);o.addProperty("timed_anim",n.timedAnim);o.addProperty("timed_interval",n.timedInterval);o.addProperty("proximity_anim",n.proximityAnim);o.addProperty("proximity_anim_time",n.proximityAnimTime);o.addProperty("visibility_default",n.visibilityDefault);o.addProperty("visibility_cond_var",n.visibilityCondVar);o.addProperty("visibility_cond_op",n.visibilityCondOp);o.addProperty("visibility_cond_val",n.visibilityCondVal);o.addProperty("leaderboard_type",n.leaderboardType);o.addProperty("leaderboard_rank",n.leaderboardRank);o.addProperty("structure_id",n.structureId);o.addProperty("component_revision",n.componentRevision);return o;}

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
        // Placement is written as the lower-cased enum name, floor when unset.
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
        // Nested JSON fields are deep-copied, or written as empty objects when unset, so the
        // result shares no mutable JSON with the object.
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

    private static void copyWo(WorldObjectData from, WorldObjectData to) {
        // Goes through woJson and fromJson first, so every copied field is already independent of
        // the source; the target's id is left unchanged.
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

    /**
     * Serialises the current arena definition to JSON; without an arena the result is an empty
     * object.
     */
    private static JsonObject definitionJson() { return arena == null ? new JsonObject() : GSON.toJsonTree(arena).getAsJsonObject(); }

    /**
     * The merge is delegated to the snapshot codec, so only the fields it treats as editable
     * change.
     */
    private static void applyDefinition(JsonObject value) { StructureEditorSnapshotCodec.mergeEditableDefinition(arena, value); }

    private static Path recoveryPath() {
        class_310 mc = class_310.method_1551();
        Path root = mc == null ? Path.of(".") : mc.field_1697.toPath();
        // The recovery file sits in config under the client's directory, or under the working
        // directory when no client is available.
        return root.resolve("config").resolve("velneza_structure_edit_recovery.json");
    }

    private static AsyncAtomicSnapshotStore recoveryStore() {
        // Save failures are only logged as a warning, so editing continues without a recovery
        // file.
        if (recoveryStore == null) recoveryStore = new AsyncAtomicSnapshotStore(recoveryPath(),
                error -> LOGGER.warn("Structure recovery save deferred: {}", error.getMessage()));
        return recoveryStore;
    }

    private static void persistRecovery() {
        // Writes nothing outside an active session.
        if (!active || arena == null) return;
        JsonObject root = new JsonObject(); root.addProperty("version", 1); root.addProperty("structure_id", arena.canonicalId());
        root.addProperty("base_revision", baseRevision); root.addProperty("definition_dirty", definitionDirty);
        // The owner is the player UUID without dashes in lower case; loadRecovery only accepts a
        // file with the same owner.
        class_310 mc = class_310.method_1551(); root.addProperty("owner_uuid", mc.field_1724 == null ? "" : mc.field_1724.method_5845().replace("-", "").toLowerCase());
        root.add("operations", operations.deepCopy()); root.add("definition", definitionJson());
        // The JSON tree is built on the calling thread from copies and only serialised inside the
        // submitted task, so later edits do not change what is written.
        recoveryStore().submit(() -> GSON.toJson(root));
    }

    private static void loadRecovery() {
        try {
            Path file = recoveryPath(); if (!Files.isRegularFile(file)) return;
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            class_310 mc = class_310.method_1551(); String owner = mc.field_1724 == null ? "" : mc.field_1724.method_5845().replace("-", "").toLowerCase();
            // A recovery file is used only when its structure id, base revision and owner all
            // match; any other file is left in place and ignored.
            if (!arena.canonicalId().equals(str(root, "structure_id")) || baseRevision != numInt(root, "base_revision", -1) || !owner.equals(str(root, "owner_uuid"))) return;
            if (root.has("operations") && root.get("operations").isJsonArray()) operations = root.getAsJsonArray("operations").deepCopy();
            if (root.has("definition") && root.get("definition").isJsonObject()) applyDefinition(root.getAsJsonObject("definition"));
            // Markers are rebuilt from the base markers and the recovered operations, since the
            // recovered operations replaced the fresh draft.
            definitionDirty = root.has("definition_dirty") && root.get("definition_dirty").getAsBoolean(); rebuildDraftMarkers();
            if (dirty()) message("§e[Structure] Brouillon local récupéré (" + operations.size() + " opérations).");
        } catch (Exception ignored) {}
    }

    private static void rebuildDraftMarkers() {
        draftMarkers.clear();
        // Starts from copies of the base markers and applies each operation in order: archives
        // remove markers or dialogues, and upserts or moves replace them.
        baseMarkers.forEach(marker -> draftMarkers.add(marker.copy()));
        for (JsonElement element : operations) {
            if (!element.isJsonObject()) continue;
            JsonObject op = element.getAsJsonObject();
            String type = str(op, "type");
            String id = !str(op, "temp_id").isBlank() ? str(op, "temp_id") : str(op, "id");
            if (id.isBlank()) continue;
            if (type.startsWith("ARCHIVE_")) { draftMarkers.removeIf(marker -> marker.id.equals(id)); if ("ARCHIVE_DIALOGUE".equals(type)) dialogueDrafts.remove(id); continue; }
            if (!op.has("data") || !op.get("data").isJsonObject()) continue;
            JsonObject data = op.getAsJsonObject("data").deepCopy();
            // The kind comes from the end of the type name; MOVE_ operations also carry data and
            // replace the marker.
            Kind kind = type.endsWith("NPC") ? Kind.NPC : type.endsWith("WORLD_OBJECT") ? Kind.WORLD_OBJECT : null;
            // Ids starting with "tmp:" produce markers that are not yet known to the backend.
            if (kind != null) upsertDraftMarker(new Marker(kind, id, data, !id.startsWith("tmp:")));
            else if ("UPSERT_DIALOGUE".equals(type)) {
                data.addProperty("id", id); dialogueDrafts.put(id, StructureDialogueDraft.fromJson(data, !id.startsWith("tmp:")));
            }
        }
    }

    private static void clearRecovery() { recoveryStore().delete(); }

    private static StructurePlacementPolicy.Bounds parseBounds(JsonElement element) {
        if (element == null || !element.isJsonObject()) return null;
        JsonObject o = element.getAsJsonObject();
        // Missing fields default to a 64 by 64 box from y -64 to 320 with an anchor distance of
        // 256.
        return new StructurePlacementPolicy.Bounds(
                num(o, "x1", -32), num(o, "y1", -64), num(o, "z1", -32),
                num(o, "x2", 32), num(o, "y2", 320), num(o, "z2", 32),
                num(o, "max_anchor_distance", 256));
    }

    private static boolean ok(JsonObject value) {
        // A response counts as successful when its http_status, 200 when missing, is in the 2xx
        // range and it has no error field.
        return value != null && numInt(value, "http_status", 200) >= 200 && numInt(value, "http_status", 200) < 300 && !value.has("error");
    }
    /**
     * A null response or one without an error field yields structure_editor_unavailable.
     */
    private static String error(JsonObject value) { return value == null || !value.has("error") ? "structure_editor_unavailable" : str(value, "error"); }

    private static String commitError(JsonObject value) {
        String code = error(value);
        // Zone validation errors show the first field and its code; unresolved temporary ids show
        // the step, field and id that are known.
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
    private static String initializationError(Throwable error) {
        // Walks to the deepest cause, stopping on a cause that refers to itself, and uses the
        // class name when there is no message.
        Throwable cause = error;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        String detail = cause.getMessage();
        if (detail == null || detail.isBlank()) detail = error.getClass().getSimpleName();
        detail = detail.replace('\n', ' ').replace('\r', ' ').trim();
        // Line breaks become spaces and messages over 180 characters are cut to 177 plus an
        // ellipsis.
        return detail.length() > 180 ? detail.substring(0, 177) + "…" : detail;
    }
    private static String lockedError(JsonObject value) {
        String code = error(value);
        // A locked Structure names the current editor when the lease provides a name.
        if ("structure_edit_locked".equals(code) && value != null && value.has("lease") && value.get("lease").isJsonObject()) {
            String name = str(value.getAsJsonObject("lease"), "editor_name");
            return "Structure déjà éditée" + (name.isBlank() ? "" : " par " + name);
        }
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
     * Returns an empty string for missing or null keys and for values that cannot be read as
     * strings, such as objects or arrays.
     */
    private static String str(JsonObject value, String key) { try { return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; } }
    /**
     * num and numInt return the fallback for missing keys and for values that cannot be converted.
     */
    private static double num(JsonObject value, String key, double fallback) { try { return value.has(key) ? value.get(key).getAsDouble() : fallback; } catch (Exception ignored) { return fallback; } }
    private static int numInt(JsonObject value, String key, int fallback) { try { return value.has(key) ? value.get(key).getAsInt() : fallback; } catch (Exception ignored) { return fallback; } }
    /**
     * Bound blocks are custom blocks in BOUND_BLOCK mode; grid blocks are custom blocks in MODEL
     * mode with BLOCK snapping.
     */
    private static boolean isBoundCustomBlock(JsonObject value) {
        return value != null && "custom_block".equalsIgnoreCase(str(value, "type"))
                && "BOUND_BLOCK".equalsIgnoreCase(str(value, "custom_block_mode"));
    }
    private static boolean isGridCustomBlock(JsonObject value) {
        return value != null && "custom_block".equalsIgnoreCase(str(value, "type"))
                && "MODEL".equalsIgnoreCase(str(value, "custom_block_mode"))
                && "BLOCK".equalsIgnoreCase(str(value, "custom_block_snap_mode"));
    }

    private static StructurePlacementPolicy.Footprint ghostFootprint(Marker marker) {
        // Without a marker the footprint is a unit cube; any marker other than a world object uses
        // 0.9 by 2 by 0.9.
        if (marker == null) return StructurePlacementPolicy.Footprint.of(1.0, 1.0, 1.0);
        if (marker.kind != Kind.WORLD_OBJECT) return StructurePlacementPolicy.Footprint.of(0.9, 2.0, 0.9);
        double w = num(marker.data, "width", 1.0), h = num(marker.data, "height", 1.0), d = num(marker.data, "depth", 1.0);
        // Doors use at least 0.125 for width and depth, treat a height up to 1.001 as 2, and
        // multiply all three by a scale of at least 0.1: width 1, height 1, depth 0.1 at scale 1.5
        // gives 1.5, 3, 0.1875.
        if ("arena_door".equalsIgnoreCase(str(marker.data, "type"))) {
            double scale = Math.max(0.1, num(marker.data, "scale", 1.0));
            return StructurePlacementPolicy.Footprint.of(Math.max(0.125, w) * scale, (h <= 1.001 ? 2.0 : h) * scale, Math.max(0.125, d) * scale);
        }
        return StructurePlacementPolicy.Footprint.of(w, h, d);
    }
    /**
     * Grid blocks are always a one-block cube with yaw 0 on the floor.
     */
    private static void forceGridShape(JsonObject value) { value.addProperty("width", 1); value.addProperty("height", 1); value.addProperty("depth", 1); value.addProperty("yaw", 0); value.addProperty("placement", "floor"); }
    /**
     * An unknown or missing placement reads as FLOOR.
     */
    private static WorldObjectData.Placement placement(JsonObject value) { try { return WorldObjectData.Placement.valueOf(str(value, "placement").toUpperCase(Locale.ROOT)); } catch (Exception ignored) { return WorldObjectData.Placement.FLOOR; } }
    private static String markerLabel(Marker marker) {
        if (marker == null || marker.data == null) return "Composant";
        // The label uses the first non-blank value among display_name, name, object_id and the
        // marker id.
        String label = str(marker.data, "display_name"); if (label.isBlank()) label = str(marker.data, "name");
        if (label.isBlank()) label = str(marker.data, "object_id"); if (label.isBlank()) label = marker.id;
        // Labels over 54 characters are cut to 51 plus an ellipsis.
        return label.length() > 54 ? label.substring(0, 51) + "…" : label;
    }
    /**
     * Newest actions go to the front and only the eight most recent are kept.
     */
    private static void recordAction(String label) { recentActions.addFirst(new EditorAction(System.currentTimeMillis(), label)); while (recentActions.size() > 8) recentActions.removeLast(); }
    /**
     * Messages are dropped when no player exists to receive them.
     */
    private static void message(String value) { class_310 mc = class_310.method_1551(); if (mc != null && mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(value), false); }

}
