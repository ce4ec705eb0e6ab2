package net.velneza.arena;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcRenderer;
import net.velneza.world.StructureCustomBlockGeometry;
import net.velneza.world.WorldObjectData;
import net.velneza.world.WorldObjectInteractionHandler;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;

public final class StructureEditMode {

    private static boolean active;
    private static boolean readOnly;

    private static ArenaDefinition arena;

    private static Tool tool = Tool.SELECT;
    private static Marker ghost;
    private static Marker selected;
    private static final List<Marker> draftMarkers = new ArrayList<>();
    private static String status = "";
    private static boolean definitionDirty;

    private static class_243 transformOrigin;
    private static char axisLock;
    private static String ghostGraphStepId = "";
    private static boolean ghostCreatedGraphNode;
    private static boolean autoFacePlacement;
    private static Runnable repeatPlacementAction;

    public enum Tool { SELECT, PLACE, MOVE, ROTATE, BIND_BLOCK, ZONE, WARP }
    public enum Kind { NPC, WORLD_OBJECT, BINDING, ZONE, WARP }

    public static final class Marker {
        public Kind kind;
        public String id;
        public JsonObject data;
        public boolean existing;
        public boolean valid = true;
        Marker(Kind kind, String id, JsonObject data, boolean existing) { this.kind = kind; this.id = id; this.data = data; this.existing = existing; }
        /**
         * The copy deep-copies the JSON so that edits to it never reach the original marker.
         */
        Marker copy() { return new Marker(kind, id, data.deepCopy(), existing); }
        /**
         * Missing coordinates read as 0.
         */
        class_243 pos() { return new class_243(num(data, "x", 0), num(data, "y", 0), num(data, "z", 0)); }
    }

    // Conditions hold either "zone:x1,y1,z1,x2,y2,z2" or "cylinder:cx,cz,radius,y1,y2" ("*" = arena height bound)
    private static boolean conditionContains(String condition, class_243 point) {
        // Any parse failure, including a null condition that becomes "null", yields false rather
        // than an exception.
        try {
            String value = String.valueOf(condition);
            // Only a "zone:" or "cylinder:" segment at the start or right after a "|" counts. If a
            // zone segment exists but is malformed, the result is false and no cylinder segment is
            // tried.
            Matcher box = Pattern.compile("(?:^|\\|)zone:([^|]+)", Pattern.CASE_INSENSITIVE).matcher(value);
            if (box.find()) {
                String[] raw = box.group(1).split(",");
                if (raw.length != 6) return false;
                double[] v = Arrays.stream(raw).mapToDouble(Double::parseDouble).toArray();
                // Corners may come in either order because min/max is taken per axis. For example,
                // "zone:10,0,10,0,5,0" contains (3,2,7).
                return point.field_1352 >= Math.min(v[0], v[3]) && point.field_1352 <= Math.max(v[0], v[3])
                        && point.field_1351 >= Math.min(v[1], v[4]) && point.field_1351 <= Math.max(v[1], v[4])
                        && point.field_1350 >= Math.min(v[2], v[5]) && point.field_1350 <= Math.max(v[2], v[5]);
            }
            Matcher cylinder = Pattern.compile("(?:^|\\|)cylinder:([^|]+)", Pattern.CASE_INSENSITIVE).matcher(value);
            if (!cylinder.find()) return false;
            String[] raw = cylinder.group(1).split(",");
            if (raw.length != 5) return false;
            double cx = Double.parseDouble(raw[0]), cz = Double.parseDouble(raw[1]), radius = Double.parseDouble(raw[2]);
            // A "*" height uses the arena zone's y bound, or -64 and 320 when there is no arena or
            // zone.
            double fallbackY1 = arena != null && arena.zone != null ? arena.zone.y1 : -64.0;
            double fallbackY2 = arena != null && arena.zone != null ? arena.zone.y2 : 320.0;
            double y1 = "*".equals(raw[3]) ? fallbackY1 : Double.parseDouble(raw[3]);
            double y2 = "*".equals(raw[4]) ? fallbackY2 : Double.parseDouble(raw[4]);
            // Containment compares squared horizontal distance to the squared radius, so no square
            // root is needed. For example, centre (0,0) with radius 3 contains (2,y,2), because 8
            // <= 9.
            return (point.field_1352 - cx) * (point.field_1352 - cx) + (point.field_1350 - cz) * (point.field_1350 - cz) <= radius * radius
                    && point.field_1351 >= Math.min(y1, y2) && point.field_1351 <= Math.max(y1, y2);
        } catch (Exception ignored) { return false; }
    }

    /**
     * This is stricter than conditionContains: every number must be finite, and a cylinder also
     * needs a radius above zero. "*" is accepted only in the two height slots.
     */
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
        // While a screen is open or there is no player, the click is left unhandled for the game.
        if (mc.field_1755 != null || mc.field_1724 == null) return false;
        if (ArenaSelection.selectionActive) {
            // Corner picking takes priority over the edit mode and runs even when the edit mode is
            // off. A miss is still consumed, so the click never reaches the world.
            class_239 hit = mc.field_1724.method_5745(120.0, 1.0F, false);
            if (hit instanceof class_3965 block)
                ArenaSelection.setCornerA(block.method_17777());
            return true;
        }
        if (!active) return false;
        // Read-only sessions can only select, never place or capture.
        if (readOnly) { selectLookedAt(); return true; }
        // While a patrol is being captured, clicks add points. The ghost is only confirmed outside
        // capture.
        if (isGuardRouteCaptureActive()) { addGuardRoutePoint(mc); return true; }
        if (ghost != null) confirmGhost();
        else selectLookedAt();
        return true;
    }

    public static boolean handleUse() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null || mc.field_1724 == null) return false;
        if (ArenaSelection.selectionActive) {
            class_239 hit = mc.field_1724.method_5745(120.0, 1.0F, false);
            if (hit instanceof class_3965 block)
                ArenaSelection.setCornerB(block.method_17777());
            return true;
        }
        if (!active) return false;
        // Read-only sessions still open the toolbar, but placement handling below is skipped.
        if (readOnly) { mc.method_1507(new StructureEditToolbarScreen()); return true; }
        if (isGuardRouteCaptureActive()) { finishGuardRouteCapture(); return true; }
        if (ghost != null) cancelGhost();
        else mc.method_1507(new StructureEditToolbarScreen());
        return true;
    }

    public static boolean handlePick() {
        if (!active || class_310.method_1551().field_1755 != null) return false;
        // Archiving is blocked during patrol capture so the selection cannot change under it.
        if (isGuardRouteCaptureActive()) { status = "Terminez d'abord la patrouille avec clic droit ou \u00c9chap"; return true; }
        if (!readOnly && selected != null) requestArchiveSelected();
        return true;
    }

    public static boolean handleEscape() {
        if (!active) return false;
        // Escape unwinds one layer at a time: capture first, then the ghost, and only then exit.
        if (isGuardRouteCaptureActive()) { finishGuardRouteCapture(); return true; }
        if (ghost != null) { cancelGhost(); return true; }
        requestExit();
        return true;
    }

    public static boolean handleScroll(double amount, boolean shift) {
        if (!active) return false;
        // While active, the scroll is always consumed, even when nothing changes, so the hotbar
        // does not scroll.
        if (readOnly || ghost == null || amount == 0) return true;
        // Bound and grid custom blocks keep their placed height and yaw, so scrolling leaves them
        // alone.
        if (isBoundCustomBlock(ghost.data) || isGridCustomBlock(ghost.data)) return true;
        // The undo snapshot is taken before the ghost data changes.
        saveUndo();
        if (shift) {
            // Shift raises or lowers by a quarter block per notch.
            ghost.data.addProperty("y", num(ghost.data, "y", 0) + (amount > 0 ? 0.25 : -0.25));
        } else {
            // A manual turn stops automatic facing, so the chosen yaw is kept.
            autoFacePlacement = false;
            boolean wayPad = "structure_way_pad".equalsIgnoreCase(str(ghost.data, "type"));
            // Way pads turn in 45-degree steps: snapDirection gives an index, and multiplying by
            // 45 converts it back to degrees. Other objects step 15 degrees before snapping.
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
        StructureWayPadDescriptor descriptor = StructureWayPadDescriptor.from(data.has("structure_way_pad") && data.get("structure_way_pad").isJsonObject()
                ? data.getAsJsonObject("structure_way_pad") : new JsonObject());
        descriptor.directionIndex = StructureWayPadDescriptor.snapDirection(yaw);
        data.add("structure_way_pad", descriptor.toJson());
        // The stored yaw is read back from the descriptor so that "yaw" and the pad direction
        // always agree.
        data.addProperty("yaw", descriptor.yaw());
    }

    public static void selectLookedAt() {
        class_310 mc = class_310.method_1551();
        if (!active || mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null) return;
        Marker draft = targetDraft(mc);
        WorldObjectData object = WorldObjectInteractionHandler.getTargeted(mc);
        NpcData npc = targetNpc(mc);
        // Each candidate is ranked by distance from the player's eye. A missing candidate counts
        // as infinitely far.
        double draftDistance = draft == null ? Double.MAX_VALUE : draft.pos().method_1022(mc.field_1724.method_33571());
        double woDistance = object == null ? Double.MAX_VALUE : object.getPos().method_1022(mc.field_1724.method_33571());
        double npcDistance = npc == null ? Double.MAX_VALUE : npc.getPos().method_1022(mc.field_1724.method_33571());
        // On equal distances a draft wins over a world object, and a world object wins over an
        // NPC.
        if (draft != null && draftDistance <= woDistance && draftDistance <= npcDistance) {
            selected = draft;
            status = "Composant s\u00e9lectionn\u00e9 \u00b7 E modifier \u00b7 G d\u00e9placer \u00b7 R tourner";
        } else if (object != null && woDistance <= npcDistance) {
            selected = marker(object); status = "WO s\u00e9lectionn\u00e9 \u00b7 E modifier \u00b7 G d\u00e9placer \u00b7 R tourner";
        } else if (npc != null) {
            selected = marker(npc); status = "PNJ s\u00e9lectionn\u00e9 \u00b7 E modifier \u00b7 G d\u00e9placer \u00b7 R tourner";
        } else {
            selected = null; status = "Aucun composant cibl\u00e9 \u00b7 visez-le puis T ou clic gauche";
        }
    }

    private static Marker targetDraft(class_310 mc) {
        if (mc.field_1724 == null) return null;
        class_243 eye = mc.field_1724.method_33571();
        class_243 direction = mc.field_1724.method_5828(1.0F);
        class_243 end = eye.method_1019(direction.method_1021(80.0));
        Marker best = null; double distance = Double.MAX_VALUE;
        for (Marker marker : draftMarkers) {
            class_238 box;
            if (marker.kind == Kind.WORLD_OBJECT && "custom_block".equalsIgnoreCase(str(marker.data, "type"))) {
                try {
                    // The raycast works on a copy with an id added, so the marker data itself is
                    // never changed.
                    JsonObject data = marker.data.deepCopy();
                    if (!data.has("id")) data.addProperty("id", marker.id);
                    double hit = StructureCustomBlockGeometry.raycast(
                            WorldObjectData.fromJson(data), eye, direction, 80.0);
                    // The custom block raycast returns the hit distance directly, and a negative
                    // value means a miss.
                    if (hit >= 0 && hit < distance) { distance = hit; best = marker; }
                    // The continue is reached only when the raycast succeeds. If it throws, the
                    // marker falls through to the generic box below.
                    continue;
                } catch (Exception ignored) {
                }
            }
            if (marker.kind == Kind.NPC && "POKEMON".equalsIgnoreCase(str(marker.data, "appearance_mode"))) {
                try {
                    JsonObject data = marker.data.deepCopy();
                    if (!data.has("id")) data.addProperty("id", marker.id);
                    box = NpcRenderer.pokemonInteractionBox(NpcData.fromJson(data));
                } catch (Exception ignored) {
                    // If the Pokémon box cannot be built, a standard 0.9-wide, 2-tall NPC box is
                    // used.
                    class_243 center = marker.pos();
                    box = new class_238(center.field_1352 - .45, center.field_1351, center.field_1350 - .45, center.field_1352 + .45, center.field_1351 + 2, center.field_1350 + .45);
                }
            } else {
                class_243 center = marker.pos();
                double height = marker.kind == Kind.NPC ? 2 : 1;
                double half = marker.kind == Kind.NPC ? .45 : .55;
                if (marker.kind == Kind.WORLD_OBJECT
                        && "structure_way_pad".equalsIgnoreCase(str(marker.data, "type"))) {
                    StructureWayPadDescriptor wayPad = StructureWayPadDescriptor.from(
                            marker.data.has("structure_way_pad") && marker.data.get("structure_way_pad").isJsonObject()
                                    ? marker.data.getAsJsonObject("structure_way_pad") : new JsonObject());
                    // The pad box spans its size plus a 0.08 margin on each side. For example,
                    // size 2 gives a half-width of 1.08 and a width of 2.16.
                    half = wayPad.size * 0.5 + 0.08;
                    height = 0.18;
                }
                // The box starts 0.03 below the marker so a pad lying flat on the ground can still
                // be hit.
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
            // Only active NPCs tied to this arena can be picked. With no arena, none are picked.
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
        // Markers that do not exist yet open their editor as new.
        if (selected.kind == Kind.NPC) mc.method_1507(new StructureNpcEditorScreen(null, NpcData.fromJson(selected.data.deepCopy()), !selected.existing));
        else if (selected.kind == Kind.WORLD_OBJECT) {
            JsonObject raw = selected.data.deepCopy();
            // World object ghosts store id 0 and keep their key in object_id, so the marker id is
            // put back before the editor opens.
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

    public static NpcData copyNpc(NpcData source) { return source == null ? null : NpcData.fromJson(npcJson(source)); }
    public static WorldObjectData copyWorldObject(WorldObjectData source) { return source == null ? null : WorldObjectData.fromJson(woJson(source)); }

    public static String beginPlacement(NpcData template) {
        if (!active || readOnly || template == null) return "";
        // Starting a fresh placement drops any pending repeat placement.
        repeatPlacementAction = null;
        // The undo snapshot is taken before the old ghost is replaced.
        saveUndo();
        // Temporary ids carry a kind prefix so drafts can be told apart from saved ids.
        String temp = "tmp:npc:" + UUID.randomUUID();
        // This expects the arena to be set while the mode is active.
        JsonObject data = npcJson(template); data.addProperty("id", temp); data.addProperty("temp_id", temp); data.addProperty("structure_id", arena.canonicalId());
        ghost = new Marker(Kind.NPC, temp, data, false); autoFacePlacement = true; transformOrigin = ghost.pos(); axisLock = 0; tool = Tool.PLACE;
        recordAction("S\u00e9lection PNJ \u00b7 " + markerLabel(ghost));
        // The screen is closed so the next left click reaches the world and places the ghost.
        status = "Clic gauche : placer " + markerLabel(ghost); class_310.method_1551().method_1507(null); return temp;
    }

    public static String beginPlacement(WorldObjectData template) {
        if (!active || readOnly || template == null) return "";
        repeatPlacementAction = null;
        saveUndo();
        String temp = "tmp:wo:" + UUID.randomUUID();
        if ("custom_block".equalsIgnoreCase(template.type)
                || "structure_ground_item".equalsIgnoreCase(template.type)) {
            // Custom blocks and ground items always get a temporary binding target. This changes
            // the template passed in, and a target that is already temporary is kept.
            if (template.interactionTarget == null || template.interactionTarget.isBlank()
                    || !template.interactionTarget.startsWith("tmp:binding:")) {
                template.interactionType = "structure_binding";
                template.interactionTarget = "tmp:binding:" + UUID.randomUUID();
            }
        }
        JsonObject data = woJson(template); data.addProperty("id", 0); data.addProperty("object_id", temp); data.addProperty("temp_id", temp); data.addProperty("structure_id", arena.canonicalId());
        // Way pads keep their own direction, so automatic facing is off for them.
        ghost = new Marker(Kind.WORLD_OBJECT, temp, data, false); autoFacePlacement = !"structure_way_pad".equalsIgnoreCase(template.type); transformOrigin = ghost.pos(); axisLock = 0; tool = Tool.PLACE;
        recordAction("S\u00e9lection WO \u00b7 " + markerLabel(ghost));
        status = "Clic gauche : placer " + markerLabel(ghost); class_310.method_1551().method_1507(null); return temp;
    }

    public static void beginMove(NpcData npc) { if (!active || readOnly || npc == null) return; selected = editableNpcMarker(npc); beginMoveSelected(); }
    public static void beginMove(WorldObjectData object) { if (!active || readOnly || object == null) return; selected = editableWorldObjectMarker(object); beginMoveSelected(); }

    public static void linkPendingToGraph(ArenaQuestStep step, boolean createdNode) {
        if (!active || readOnly || ghost == null || step == null) return;
        // Linking the ghost to a graph step marks the definition as changed and saves recovery
        // right away.
        ghostGraphStepId = step.getStepIdStr(); ghostCreatedGraphNode = createdNode; definitionDirty = true; persistRecovery();
    }

}
