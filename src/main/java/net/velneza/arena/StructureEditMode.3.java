package net.velneza.arena;

import com.google.gson.JsonObject;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.session.SessionManager;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2350;

/**
 * Client-side state for a single structure edit session, held in static fields. While active is
 * false, tickClient does nothing and handleKeyEvent never consumes a key.
 */
public final class StructureEditMode {
    public enum Tool {
        SELECT,
        PLACE,
        MOVE,
        ROTATE,
        BIND_BLOCK,
        ZONE,
        WARP
    }

    public enum Kind {
        NPC,
        WORLD_OBJECT,
        BINDING,
        ZONE,
        WARP
    }

    private static boolean active;
    private static boolean readOnly;
    private static ArenaDefinition arena;
    private static String leaseId = "";
    private static StructurePlacementPolicy.Bounds freecamBounds;
    private static net.minecraft.class_243 anchor;
    private static String anchorDimension = "";
    private static String anchorInstanceType = "";
    private static Integer anchorInstanceNumber;
    private static long nextLeaseHeartbeat;
    private static Tool tool = Tool.SELECT;
    private static Marker ghost;
    private static Marker selected;
    private static final List<Marker> draftMarkers = new ArrayList<>();
    private static final Deque<DraftState> undo = new ArrayDeque<>();
    private static final Deque<DraftState> redo = new ArrayDeque<>();
    private static final Set<Integer> pressed = new HashSet<>();
    private static String status = "";
    private static boolean adminOutsideOverride;
    private static net.minecraft.class_243 transformOrigin;
    private static char axisLock;
    private static boolean autoFacePlacement;
    private static StructurePlacementPolicy.Mode placementMode = StructurePlacementPolicy.Mode.FREE;
    private static class_2350 placementFace;
    private static String placementFaceGhostId = "";
    private static Runnable repeatPlacementAction;
    private static GuardRouteCapture guardRouteCapture;

    /**
     * Editor-side view of one placeable element. Its position is read from the x, y and z
     * properties of data.
     */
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
         * Deep-copies data so a snapshot cannot change when the live marker's JSON is edited
         * later.
         */
        Marker copy() {
            return new Marker(kind, id, data.deepCopy(), existing);
        }

        /**
         * Passes 0.0 as the fallback for any missing axis.
         */
        net.minecraft.class_243 pos() {
            return new net.minecraft.class_243(num(data, "x", 0.0), num(data, "y", 0.0), num(data, "z", 0.0));
        }
    }

    /**
     * The checks run in order: death, then world or instance change, then camera bounds, then
     * lease, then ghost and keys. A failing check stops the tick before the ghost is touched.
     */
    public static void tickClient(net.minecraft.class_310 mc) {
        if (!active || mc.field_1724 == null || mc.field_1687 == null)
            return;
        if (mc.field_1724.method_29504()) {
            abortPreservingServerState("joueur mort pendant l'édition");
            return;
        }
        String dimension = mc.field_1687.method_27983().method_29177().toString();
        String instanceType = String.valueOf(SessionManager.getCurrentInstanceType());
        Integer instanceNumber = SessionManager.getCurrentInstanceNumber();
        // The anchor's dimension and instance are compared with the current ones. Any change ends
        // the session, including a change from one instance number to null.
        if (!anchorDimension.equals(dimension) || !anchorInstanceType.equals(instanceType) || !java.util.Objects.equals(anchorInstanceNumber, instanceNumber)) {
            abortPreservingServerState("dimension ou instance modifiée");
            return;
        }
        var camera = mc.field_1724.method_19538();
        // Moves the player back inside the bounds and zeroes the velocity, so movement cannot
        // carry the player out again on the next tick.
        if (freecamBounds != null && !StructurePlacementPolicy.cameraAllowed(camera, anchor, freecamBounds)) {
            mc.field_1724.method_33574(StructurePlacementPolicy.clampCamera(camera, anchor, freecamBounds));
            mc.field_1724.method_18799(net.minecraft.class_243.field_1353);
            status = "Limite de la zone d'édition";
        }
        // Read-only sessions skip the heartbeat entirely.
        if (!readOnly && System.currentTimeMillis() >= nextLeaseHeartbeat) {
            // The next deadline is set before the request is sent, so a slow reply does not cause
            // a new heartbeat on every tick until it arrives. Requests go out at most once every
            // 5000 ms.
            nextLeaseHeartbeat = System.currentTimeMillis() + 5000L;
            // The abort goes through mc.execute because the future's callback may run off the
            // client thread.
            StructureEditorApi.heartbeat(arena.canonicalId(), leaseId).thenAccept(result -> { if (!ok(result)) mc.execute(() -> abortForError(error(result))); });
        }
        updateGhost(mc);
        pollKeys(mc);
    }

    /**
     * Polling fallback for the listed keys. It shares pressed with handleKeyEvent, so a press
     * already handled as an event does not fire again here.
     */
    private static void pollKeys(net.minecraft.class_310 mc) {
        long window = mc.method_22683().method_4490();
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
            // While a screen is open, key state is tracked but no action fires. A key still held
            // when the screen closes needs a release and a new press.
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

    /**
     * Returns true only for keys the shortcut policy captures, which keeps them from the game.
     * GLFW_REPEAT events are consumed but do not fire again.
     */
    public static boolean handleKeyEvent(long window, int key, int action, int modifiers) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (!active || mc.field_1755 != null)
            return false;
        if (action == org.lwjgl.glfw.GLFW.GLFW_RELEASE) {
            pressed.remove(key);
            return false;
        }
        boolean capture = StructureEditorShortcutPolicy.captures(
                key, modifiers, ghost != null);
        if (!capture)
            return false;
        // Ctrl counts as held if the event modifiers report it or if either Ctrl key is down.
        if (action == org.lwjgl.glfw.GLFW.GLFW_PRESS && pressed.add(key))
            onKey(key, StructureEditorShortcutPolicy.controlDown(modifiers) || controlDown(window));
        return true;
    }

    private static boolean controlDown(long window) {
        return org.lwjgl.glfw.GLFW.glfwGetKey(window, org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_CONTROL) == org.lwjgl.glfw.GLFW.GLFW_PRESS
                || org.lwjgl.glfw.GLFW.glfwGetKey(window, org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_CONTROL) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
    }

    /**
     * The order is deliberate. Select, focus and open-editor come before the readOnly check, so
     * they still work in read-only mode; every later branch changes the draft.
     */
    private static void onKey(int key, boolean ctrl) {
        if (isGuardRouteCaptureActive()) {
            status = "Patrouille garde · clic gauche : ajouter · clic droit/Échap : configurer";
            return;
        }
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
            // Reached only with a ghost and without Ctrl, so Ctrl+Z and Ctrl+Y still reach undo
            // and redo below.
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
     * Recomputes the ghost position, yaw and validity every tick, then writes the status line.
     */
    private static void updateGhost(net.minecraft.class_310 mc) {
        if (ghost == null || mc.field_1724 == null || mc.field_1687 == null)
            return;
        boolean boundBlock = isBoundCustomBlock(ghost.data);
        boolean gridBlock = isGridCustomBlock(ghost.data);
        boolean freeCustomBlock = "custom_block".equalsIgnoreCase(str(ghost.data, "type"));
        var hit = mc.field_1724.method_5745(80.0, 1.0f, false);
        boolean targetValid = true;
        boolean faceApplied = false;
        boolean faceYawApplied = false;
        // Pendant une rotation, le ghost garde sa position.
        if (tool != Tool.ROTATE) {
            // Alt is always treated as released for grid blocks, so their cell-centred position is
            // never affected by it.
            boolean alt = !gridBlock && (org.lwjgl.glfw.GLFW.glfwGetKey(mc.method_22683().method_4490(), org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_ALT) == org.lwjgl.glfw.GLFW.GLFW_PRESS
                    || org.lwjgl.glfw.GLFW.glfwGetKey(mc.method_22683().method_4490(), org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_ALT) == org.lwjgl.glfw.GLFW.GLFW_PRESS);
            double x;
            double y;
            double z;
            // A bound block takes the integer corner of the targeted block and records that
            // block's registry id.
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
                    // Clearing the id when no block is hit makes the target invalid (see below).
                    ghost.data.addProperty("bound_block_id", "");
                }
            } else if (gridBlock) {
                forceGridShape(ghost.data);
                if (hit instanceof net.minecraft.class_3965 block) {
                    net.minecraft.class_2338 target = StructurePlacementPolicy.adjacentBlockCell(block.method_17777(), block.method_17780());
                    var center = StructurePlacementPolicy.blockCellBaseCenter(target);
                    x = center.field_1352;
                    y = center.field_1351;
                    z = center.field_1350;
                    // x >> 4 floors, so negative coordinates still give the correct chunk: -1 >> 4
                    // == -1, and -17 >> 4 == -2.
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
                // IN_BLOCK records no face, so the face stored for the next tick is null.
                class_2350 currentFace = inBlock ? null : block.method_17780();
                boolean sameFace = ghost.id.equals(placementFaceGhostId) && placementFace == currentFace;
                // The face yaw replaces the current yaw only when auto-face is on. It also stops
                // the camera-facing yaw below from overriding it.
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
                // FLOOR places at the centre of the top of the support block, e.g. support (10,
                // 64, -3) gives (10.5, 65.0, -2.5).
                if (placement == WorldObjectData.Placement.FLOOR) {
                    x = support.method_10263() + 0.5;
                    y = support.method_10264() + 1.0;
                    z = support.method_10260() + 0.5;
                } else if (placement == WorldObjectData.Placement.WALL) {
                    class_2350 face = block.method_17780();
                    var normal = new net.minecraft.class_243(face.method_10148(), face.method_10164(), face.method_10165());
                    // Pushes out along the face normal by half the depth plus 0.01, with 0.01 as
                    // the minimum. For example, depth 1.0 gives 0.51.
                    var surface = block.method_17784().method_1019(normal.method_1021(Math.max(0.01, depth / 2.0 + 0.01)));
                    x = surface.field_1352;
                    // Lowers the position by half the height, so the object is centred vertically
                    // on the hit point.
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
                // With no block hit, the target is 8 units along the look direction from the
                // camera.
                var target = hit instanceof net.minecraft.class_3965 block
                        ? block.method_17784()
                        : mc.field_1773.method_19418().method_19326().method_1019(mc.field_1724.method_5828(1.0f).method_1021(8.0));
                x = StructurePlacementPolicy.snap(target.field_1352, 0.25, alt);
                y = StructurePlacementPolicy.snap(target.field_1351, 0.25, alt);
                z = StructurePlacementPolicy.snap(target.field_1350, 0.25, alt);
            }

            // Grid blocks and the free path are snapped to 0.25 here. Bound, face-anchored and
            // free custom blocks keep their exact positions.
            if (!boundBlock && !freeCustomBlock && !faceApplied) {
                x = StructurePlacementPolicy.snap(x, 0.25, alt);
                y = StructurePlacementPolicy.snap(y, 0.25, alt);
                z = StructurePlacementPolicy.snap(z, 0.25, alt);
            }
            // With an axis lock during a transform, only the locked axis follows the cursor; the
            // other two keep the transform origin's values.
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
            ghost.data.addProperty("dimension", mc.field_1687.method_27983().method_29177().toString());

            if (tool == Tool.PLACE && autoFacePlacement && !freeCustomBlock && !faceYawApplied) {
                var point = new net.minecraft.class_243(x, y, z);
                var camera = mc.field_1773.method_19418().method_19326();
                var horizontalCamera = new net.minecraft.class_243(camera.field_1352, point.field_1351, camera.field_1350);
                // If the camera is straight above or below the point, there is no horizontal
                // offset to derive a yaw from, so the previous yaw is kept.
                if (point.method_1025(horizontalCamera) > 1.0e-8)
                    ghost.data.addProperty("yaw", StructurePlacementPolicy.yawFacing(point, camera));
            }
        }
        // This also runs during ROTATE, where the ghost keeps its last position.
        var blockPosition = net.minecraft.class_2338.method_49638(ghost.pos());
        boolean chunkLoaded = mc.field_1687.method_8393(blockPosition.method_10263() >> 4, blockPosition.method_10260() >> 4);
        // A bound block is valid only after a real block has been targeted and its id recorded.
        if (boundBlock)
            targetValid = !str(ghost.data, "bound_block_id").isBlank();
        ghost.valid = chunkLoaded && targetValid && clientPointAllowed(ghost.pos());
        String action = axisLock == '\0'
                ? "Clic gauche : valider"
                : "Axe " + axisLock + " · clic gauche valider";
        if (guardRouteCapture != null && guardRouteCapture.config == null && ghost.id.equals(guardRouteCapture.npc.id))
            action = "Clic gauche : placer le garde et créer le point 1";
        else if (repeatPlacementAction != null)
            action += " · clic droit/Échap : terminer";
        if (placementMode != StructurePlacementPolicy.Mode.FREE)
            action = (boundBlock || gridBlock
                    ? "Mode " + placementModeLabel(false) + " ignoré (bloc verrouillé)"
                    : faceApplied
                            ? placementModeLabel(false)
                            : placementModeLabel(false) + " · visez un bloc") + " · " + action;
        // Priority: an unloaded chunk, then an invalid target, then the allowed-zone check.
        status = !chunkLoaded
                ? "Chunk non chargé"
                : !targetValid
                        ? gridBlock ? "Cellule occupée ou cible invalide" : "Visez un bloc réel"
                        : (ghost.valid ? action : "Position hors zone autorisée");
    }

    /**
     * The ghost's own id is skipped, so moving a block does not count as colliding with itself.
     * Only grid custom-block world objects take up cells.
     */
    private static boolean gridCellAvailable(net.minecraft.class_2338 target, String ownId) {
        for (Marker marker : draftMarkers) {
            if (marker.id.equals(ownId) || marker.kind != Kind.WORLD_OBJECT || !isGridCustomBlock(marker.data))
                continue;
            if (net.minecraft.class_2338.method_49638(marker.pos()).equals(target))
                return false;
        }
        return true;
    }

    /**
     * Always false without an arena or a point. The outside override takes effect only when the
     * flag is set and global admin permission is present.
     */
    private static boolean clientPointAllowed(net.minecraft.class_243 point) {
        if (arena == null || point == null)
            return false;
        if (adminOutsideOverride && ClientAdminPermissions.canGlobalAdmin())
            return true;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Without a loaded world, the arena's own dimension is used for the comparison.
        String dimension = mc.field_1687 == null
                ? arena.dimension
                : mc.field_1687.method_27983().method_29177().toString();
        if (strictBoxContains(arena.zone, dimension, point)
                || strictBoxContains(arena.spectatorZone, dimension, point))
            return true;
        // EVENT_ZONE quest steps with a parsed zone also count as configured zones. While any zone
        // exists, a point outside all of them is rejected even if it lies inside the camera
        // bounds.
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

    /**
     * Zone coordinates are treated as block coordinates: the upper bound gets +1.0 so the last
     * block is fully covered. For example, x1 = 10 and x2 = 12 accept 10.0 through 13.0.
     */
    private static boolean zoneContains(ArenaQuestStep.ParsedZone zone, net.minecraft.class_243 point) {
        if (zone.isBox) {
            // With a height and a fixed y1, the range is y1 to y1 + height with no +1.0. A
            // wildcard on either y end leaves the zone vertically unbounded.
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
        boolean verticalBounded = zone.heightVal != null && !zone.yminIsWildcard;
        boolean verticallyValid = verticalBounded
                ? point.field_1351 >= zone.yminVal && point.field_1351 <= zone.yminVal + zone.heightVal
                : zone.yminIsWildcard || zone.ymaxIsWildcard
                        || (point.field_1351 >= Math.min(zone.yminVal, zone.ymaxVal)
                                && point.field_1351 <= Math.max(zone.yminVal, zone.ymaxVal) + 1.0);
        // Cylinder test in the horizontal plane, with the edge included: radius 5 with dx 3 and dz
        // 4 gives 25 <= 25, so the point is accepted.
        double dx = point.field_1352 - zone.cx;
        double dz = point.field_1350 - zone.cz;
        return dx * dx + dz * dz <= zone.radius * zone.radius && verticallyValid;
    }

    /**
     * Unlike zoneContains, bounds here are taken as-is with no +1.0.
     */
    private static boolean strictBoxContains(ArenaDefinition.BoundingBox box, String dimension,
            net.minecraft.class_243 point) {
        if (box == null)
            return false;
        // A blank or null box dimension matches any dimension, and the comparison ignores case.
        if (box.dimension != null && !box.dimension.isBlank()
                && !box.dimension.equalsIgnoreCase(dimension))
            return false;
        return point.field_1352 >= Math.min(box.x1, box.x2) && point.field_1352 <= Math.max(box.x1, box.x2)
                && point.field_1351 >= Math.min(box.y1, box.y2) && point.field_1351 <= Math.max(box.y1, box.y2)
                && point.field_1350 >= Math.min(box.z1, box.z2) && point.field_1350 <= Math.max(box.z1, box.z2);
    }

}
