/*
 * Draws the structure builder's world highlights and its HUD panels from shared static editor
 * state: the selected arena, the corner selection and the edit-mode markers. The world pass and
 * the HUD pass both return early unless a player and a selected arena exist and either a corner
 * selection or edit mode is active. In the world pass, every outline goes through the box and edge
 * helpers into one line buffer while the pose stack is shifted by the negated camera position. The
 * custom-block ghost is rendered only after that shift is undone, because it applies its own
 * camera-relative offset. The HUD pass is registered at most once, and it shows either the
 * edit-mode panel with its side panels or the simpler selection panel.
 */
package net.velneza.arena;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.client.phone.rendering.ModernRenderer;
import net.velneza.client.session.SessionManager;
import net.velneza.npc.NpcData;
import net.velneza.npc.NpcRenderer;
import net.velneza.util.LanguageUtil;
import net.velneza.world.StructureCustomBlockGeometry;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_7833;
import net.minecraft.class_7923;
import net.minecraft.class_9779;

import org.joml.Matrix4f;

/** Builder HUD and world highlight renderer. */
public final class StructureBuilderOverlay {
    /**
     * The line render type is fetched once and reused as the buffer key for every outline drawn in
     * a frame.
     */
    private static final class_1921 LINES = class_1921.method_23594();
    /**
     * Guards the HUD callback so that repeated calls to registerHud add only one listener.
     */
    private static boolean registered;

    private StructureBuilderOverlay() {}

    public static void registerHud() {
        if (registered) return;
        registered = true;
        HudRenderCallback.EVENT.register(StructureBuilderOverlay::renderHud);
    }

    /**
     * Outlines are queued in a fixed order: the arena zone and spectator zone, the corner
     * selection, and then, only in edit mode, the draft markers, ghost, guard paths and way-pad
     * paths. This method is called with the world pose stack and the camera, and it undoes its own
     * push before returning.
     */
    public static void renderWorld(class_4587 matrices, class_4184 camera, float tickDelta) {
        class_310 mc = class_310.method_1551();
        ArenaDefinition arena = StructureEditorSelection.selectedArena;
        if (mc.field_1724 == null || mc.field_1687 == null || arena == null || arena.arenaId == null) return;
        if (!builderVisible(mc)) return;
        class_4597.class_4598 consumers = mc.method_22940().method_23000();
        class_4588 lines = consumers.getBuffer(LINES);
        matrices.method_22903();
        // Shifts the origin to the camera so the world coordinates used below become
        // camera-relative. The push on the line before keeps this shift from leaking to the
        // caller.
        matrices.method_22904(-camera.method_19326().field_1352, -camera.method_19326().field_1351, -camera.method_19326().field_1350);
        Matrix4f matrix = matrices.method_23760().method_23761();
        // The dimension id is compared against each bounding box's dimension, so zones from other
        // dimensions are skipped.
        String dim = mc.field_1687.method_27983().method_29177().toString();
        drawDefinitionBox(matrix, lines, arena.zone, dim, 40, 220, 255, 220);
        drawDefinitionBox(matrix, lines, arena.spectatorZone, dim, 255, 190, 40, 220);
        // Corners are drawn only when the active selection belongs to this arena and dimension,
        // with both ids normalized so that formatting differences still match. With only the first
        // corner set, a single-block box is drawn at it.
        if (!ArenaSelection.structureId.isEmpty()
                && ArenaSelectionContext.normalizeStructureId(arena.canonicalId()).equals(ArenaSelection.structureId)
                && ArenaSelectionContext.normalizeDimension(dim).equals(ArenaSelection.dimension)) {
            class_2338 min = ArenaSelection.cornerA;
            class_2338 max = ArenaSelection.cornerB;
            if (min != null && max != null) {
                // One is added to each max coordinate so that the box covers the whole far block.
                // For example, corners x=2 and x=4 give edges at 2 and 5, which is three blocks.
                drawBox(matrix, lines,
                        min.method_10263(), min.method_10264(), min.method_10260(),
                        max.method_10263() + 1, max.method_10264() + 1, max.method_10260() + 1,
                        70, 255, 120, 255);
            } else if (min != null) {
                drawBox(matrix, lines,
                        min.method_10263(), min.method_10264(), min.method_10260(),
                        min.method_10263() + 1, min.method_10264() + 1, min.method_10260() + 1,
                        70, 255, 120, 255);
            }
        }
        if (StructureEditMode.isActive()) {
            for (StructureEditMode.Marker marker : StructureEditMode.draftMarkers()) {
                double[] b = markerBox(marker);
                // The outline colour of a draft marker depends on whether its data has
                // solid_hitbox set to true. A missing or non-boolean value counts as false.
                boolean solid = bool(marker.data, "solid_hitbox");
                drawBox(matrix, lines, b[0], b[1], b[2], b[3], b[4], b[5], solid ? 255 : 70, solid ? 150 : 210, solid ? 45 : 255, 180);
            }
            StructureEditMode.Marker ghost = StructureEditMode.ghost();
            if (ghost != null) {
                class_243 p = ghost.pos();
                double[] b = markerBox(ghost);
                // The ghost's colour changes with its valid flag. The three edges after its box
                // are 1.5 blocks long and run from the ghost position along +x, +y and +z.
                int g = ghost.valid ? 70 : 255, h = ghost.valid ? 255 : 70;
                drawBox(matrix, lines, b[0], b[1], b[2], b[3], b[4], b[5], g, h, 90, 255);
                edge(matrix, lines, (float)p.field_1352,(float)p.field_1351,(float)p.field_1350,(float)(p.field_1352+1.5),(float)p.field_1351,(float)p.field_1350,255,70,70,255);
                edge(matrix, lines, (float)p.field_1352,(float)p.field_1351,(float)p.field_1350,(float)p.field_1352,(float)(p.field_1351+1.5),(float)p.field_1350,70,255,70,255);
                edge(matrix, lines, (float)p.field_1352,(float)p.field_1351,(float)p.field_1350,(float)p.field_1352,(float)p.field_1351,(float)(p.field_1350+1.5),70,120,255,255);
            }
            for (JsonObject g : StructureEditMode.guards()) {
                // A guard without a points array is treated as having no points, so it draws
                // nothing.
                JsonArray points = g.has("points") && g.get("points").isJsonArray() ? g.getAsJsonArray("points") : new JsonArray();
                for (int i = 0; i < points.size(); i++) {
                    JsonObject p = points.get(i).getAsJsonObject();
                    double x = num(p, "x", 0), y = num(p, "y", 0), z = num(p, "z", 0);
                    // Each patrol point gets a 0.36-cube marker whose base sits on the point.
                    // Consecutive points are joined by a segment raised 0.2 so that it runs
                    // through the markers.
                    drawBox(matrix, lines, x - .18, y, z - .18, x + .18, y + .36, z + .18, 255, 195, 45, 230);
                    if (i + 1 < points.size()) {
                        JsonObject q = points.get(i + 1).getAsJsonObject();
                        edge(matrix, lines, (float) x, (float) (y + .2), (float) z,
                                (float) num(q, "x", 0), (float) (num(q, "y", 0) + .2), (float) num(q, "z", 0),
                                255, 195, 45, 220);
                    }
                }
                if (points.size() > 0) {
                    JsonObject p = points.get(0).getAsJsonObject();
                    double x = num(p, "x", 0), y = num(p, "y", 0) + .05, z = num(p, "z", 0);
                    // The first point's yaw sets the view cone. The forward vector is (-sin yaw,
                    // cos yaw) and the right vector is (cos yaw, sin yaw). With yaw 0, length 8
                    // and width 5, the tip corners are (x±2.5, z+8).
                    double yaw = Math.toRadians(num(p, "yaw", 0));
                    double len = num(g, "cone_length", 8), half = num(g, "cone_width", 5) / 2;
                    double fx = -Math.sin(yaw), fz = Math.cos(yaw), rx = fz, rz = -fx;
                    double ex = x + fx * len, ez = z + fz * len;
                    edge(matrix, lines, (float) x, (float) y, (float) z, (float) (ex + rx * half), (float) y, (float) (ez + rz * half), 45, 220, 255, 230);
                    edge(matrix, lines, (float) x, (float) y, (float) z, (float) (ex - rx * half), (float) y, (float) (ez - rz * half), 45, 220, 255, 230);
                    edge(matrix, lines, (float) (ex - rx * half), (float) y, (float) (ez - rz * half), (float) (ex + rx * half), (float) y, (float) (ez + rz * half), 45, 220, 255, 230);
                }
            }
            // Draft markers are walked a second time just for way pads. A copy of each pad's data
            // gets the marker id added before parsing, so the marker's own JSON stays unchanged.
            for (StructureEditMode.Marker marker : StructureEditMode.draftMarkers()) {
                if (marker.kind != StructureEditMode.Kind.WORLD_OBJECT
                        || !"structure_way_pad".equalsIgnoreCase(str(marker.data, "type"))) continue;
                try {
                    JsonObject data = marker.data.deepCopy();
                    data.addProperty("id", marker.id);
                    drawWayPadPath(matrix, lines, WorldObjectData.fromJson(data), arena, mc);
                } catch (Exception ignored) {
                }
            }
            WorldObjectData ghostPad = StructureWayPadPreviewState.get();
            if (ghostPad != null) drawWayPadPath(matrix, lines, ghostPad, arena, mc);
        }
        // The camera shift is popped before the model ghost is drawn because that method applies
        // its own camera-relative translation. Drawing it under the shift would subtract the
        // camera position twice.
        matrices.method_22909();
        StructureEditMode.Marker modelGhost = StructureEditMode.ghost();
        // Only a custom-block ghost outside BOUND_BLOCK mode gets a model preview. Other ghosts
        // are shown by the outline drawn earlier.
        if (modelGhost != null && modelGhost.kind == StructureEditMode.Kind.WORLD_OBJECT
                && "custom_block".equalsIgnoreCase(str(modelGhost.data, "type"))
                && !"BOUND_BLOCK".equalsIgnoreCase(str(modelGhost.data, "custom_block_mode"))) {
            renderCustomBlockGhost(matrices, camera, consumers, modelGhost);
        }
        // Called once, after every use of the shared consumer provider in this method, including
        // the ghost block.
        consumers.method_22993();
    }

    private static void renderCustomBlockGhost(class_4587 matrices, class_4184 camera, class_4597.class_4598 consumers,
                                               StructureEditMode.Marker marker) {
        // An unparsable block_model_id yields null and stops the preview, and a missing key
        // reaches the same parse as an empty string.
        class_2960 id = class_2960.method_12829(str(marker.data, "block_model_id"));
        if (id == null) return;
        class_2680 state = class_7923.field_41175.method_10223(id).method_9564();
        // Returns without drawing when the resolved default state passes the method_26215 check.
        if (state.method_26215()) return;
        try {
            JsonObject data = marker.data.deepCopy();
            if (!data.has("id")) data.addProperty("id", marker.id);
            WorldObjectData object = WorldObjectData.fromJson(data);
            StructureCustomBlockGeometry.Shape shape = StructureCustomBlockGeometry.shape(object);
            matrices.method_22903();
            // The transforms run in this order: move to the shape centre relative to the camera,
            // rotate by the shape's yaw, and scale the unit model to width, height and depth. The
            // last step offsets by -0.5 on x and z so that the model is centred horizontally on
            // the shape centre, with its base at the centre's y.
            matrices.method_22904(shape.center().field_1352 - camera.method_19326().field_1352, shape.center().field_1351 - camera.method_19326().field_1351, shape.center().field_1350 - camera.method_19326().field_1350);
            matrices.method_22907(class_7833.field_40715.rotationDegrees(shape.yaw()));
            matrices.method_22905((float) shape.width(), (float) shape.height(), (float) shape.depth());
            matrices.method_22904(-0.5, 0.0, -0.5);
            class_310.method_1551().method_1541().method_3353(state, matrices, consumers,
                    15728880, class_4608.field_21444);
            matrices.method_22909();
        } catch (Exception ignored) {
        }
    }

    /**
     * Plans the pad's travel from its own position, then draws a line from the pad to the planned
     * destination and a small box at the destination. Both are raised 0.08 so they sit just above
     * the surface, and their colour depends on whether the plan is usable.
     */
    private static void drawWayPadPath(Matrix4f matrix, class_4588 lines, WorldObjectData object,
                                       ArenaDefinition arena, class_310 mc) {
        StructureWayPadDescriptor descriptor = StructureWayPadDescriptor.from(object.structureWayPad);
        class_243 source = new class_243(object.x, object.y + 0.08, object.z);
        StructureWayPadPathPlanner.Plan plan = StructureWayPadWorldPath.plan(mc, new class_243(object.x, object.y, object.z),
                descriptor, object.dimension, arena);
        class_243 target = plan.destination().method_1031(0, 0.08, 0);
        int r = plan.usable() ? 45 : 255;
        int g = plan.usable() ? 235 : 70;
        int b = plan.usable() ? 125 : 70;
        edge(matrix, lines, (float) source.field_1352, (float) source.field_1351, (float) source.field_1350,
                (float) target.field_1352, (float) target.field_1351, (float) target.field_1350, r, g, b, 245);
        drawBox(matrix, lines, target.field_1352 - .16, target.field_1351 - .04, target.field_1350 - .16,
                target.field_1352 + .16, target.field_1351 + .28, target.field_1350 + .16, r, g, b, 230);
        // When the plan was shortened, a 0.55-long stub continues past the destination along the
        // pad's direction.
        if (plan.shortened()) {
            class_243 blocked = target.method_1031(descriptor.directionX() * .55, 0, descriptor.directionZ() * .55);
            edge(matrix, lines, (float) target.field_1352, (float) (target.field_1351 + .03), (float) target.field_1350,
                    (float) blocked.field_1352, (float) (blocked.field_1351 + .03), (float) blocked.field_1350, 255, 55, 55, 255);
        }
    }

    /**
     * Returns a box as minX, minY, minZ, maxX, maxY, maxZ, in the argument order drawBox takes. A
     * special case whose geometry lookup throws falls through to the next rule, and the last rule
     * is a unit cube whose base is centred on the marker.
     */
    private static double[] markerBox(StructureEditMode.Marker marker) {
        class_243 p = marker.pos();
        if (marker.kind == StructureEditMode.Kind.NPC) {
            // A POKEMON-mode NPC uses the interaction box computed by the NPC renderer. Any other
            // NPC, or a failed lookup, gets a box 0.8 wide and 2 tall.
            if ("POKEMON".equalsIgnoreCase(str(marker.data, "appearance_mode"))) {
                try {
                    JsonObject data = marker.data.deepCopy();
                    if (!data.has("id")) data.addProperty("id", marker.id);
                    class_238 b = NpcRenderer.pokemonInteractionBox(NpcData.fromJson(data));
                    return new double[]{b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324};
                } catch (Exception ignored) {
                }
            }
            return new double[]{p.field_1352 - .4, p.field_1351, p.field_1350 - .4, p.field_1352 + .4, p.field_1351 + 2.0, p.field_1350 + .4};
        }
        if ("custom_block".equalsIgnoreCase(str(marker.data, "type"))) {
            try {
                JsonObject data = marker.data.deepCopy();
                if (!data.has("id")) data.addProperty("id", marker.id);
                class_238 b = StructureCustomBlockGeometry.bounds(WorldObjectData.fromJson(data));
                return new double[]{b.field_1323, b.field_1322, b.field_1321, b.field_1320, b.field_1325, b.field_1324};
            } catch (Exception ignored) {
            }
        }
        if ("arena_door".equalsIgnoreCase(str(marker.data, "type"))) {
            // Scale is floored at 0.1, and width and depth at 0.125. A height of 1.001 or less is
            // treated as 2, so the default height of 1 gives a two-block door.
            double multiplier = Math.max(0.1, num(marker.data, "scale", 1.0));
            double rawHeight = num(marker.data, "height", 1.0);
            double w = Math.max(0.125, num(marker.data, "width", 1.0)) * multiplier;
            double h = (rawHeight <= 1.001 ? 2.0 : rawHeight) * multiplier;
            double d = Math.max(0.125, num(marker.data, "depth", 1.0)) * multiplier;
            double radians = Math.toRadians(num(marker.data, "yaw", 0));
            // These are the half-extents of the axis-aligned box around the rotated footprint. For
            // width 1, depth 0.5 and yaw 90, rx = (0·1 + 1·0.5)/2 = 0.25 and rz = (1·1 + 0·0.5)/2
            // = 0.5.
            double rx = (Math.abs(Math.cos(radians)) * w + Math.abs(Math.sin(radians)) * d) / 2.0;
            double rz = (Math.abs(Math.sin(radians)) * w + Math.abs(Math.cos(radians)) * d) / 2.0;
            return new double[]{p.field_1352 - rx, p.field_1351, p.field_1350 - rz, p.field_1352 + rx, p.field_1351 + h, p.field_1350 + rz};
        }
        if ("structure_way_pad".equalsIgnoreCase(str(marker.data, "type"))) {
            // The pad footprint is a square of the descriptor's size centred on the marker, 0.08
            // tall. A missing or non-object structure_way_pad entry is parsed from an empty
            // object.
            double half = StructureWayPadDescriptor.from(marker.data.has("structure_way_pad")
                    && marker.data.get("structure_way_pad").isJsonObject()
                    ? marker.data.getAsJsonObject("structure_way_pad") : new JsonObject()).size * .5d;
            return new double[]{p.field_1352 - half, p.field_1351, p.field_1350 - half, p.field_1352 + half, p.field_1351 + .08, p.field_1350 + half};
        }
        return new double[]{p.field_1352 - .5, p.field_1351, p.field_1350 - .5, p.field_1352 + .5, p.field_1351 + 1.0, p.field_1350 + .5};
    }
    /**
     * These three readers return an empty string, the given fallback or false when a key is
     * missing or its value has the wrong type, so malformed marker JSON never throws out of the
     * draw loops.
     */
    private static String str(JsonObject o, String key) { try { return o.has(key) ? o.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; } }
    private static double num(JsonObject o, String key, double fallback) { try { return o.has(key) ? o.get(key).getAsDouble() : fallback; } catch (Exception ignored) { return fallback; } }
    private static boolean bool(JsonObject o, String key) { try { return o.has(key) && o.get(key).getAsBoolean(); } catch (Exception ignored) { return false; } }

    /**
     * Visible while a corner selection is active or edit mode is on. The client argument plays no
     * part in the result.
     */
    private static boolean builderVisible(class_310 mc) {
        return ArenaSelection.selectionActive || StructureEditMode.isActive();
    }

    private static void drawDefinitionBox(Matrix4f matrix, class_4588 lines,
                                          ArenaDefinition.BoundingBox box, String dimension,
                                          int r, int g, int b, int a) {
        // Skips a box that is null, has no dimension, or belongs to a different dimension, with
        // case ignored. Its block coordinates are inclusive, so one is added to the max side.
        if (box == null || box.dimension == null || !box.dimension.equalsIgnoreCase(dimension)) return;
        drawBox(matrix, lines, box.x1, box.y1, box.z1, box.x2 + 1.0, box.y2 + 1.0, box.z2 + 1.0, r, g, b, a);
    }

    private static void drawBox(Matrix4f matrix, class_4588 lines,
                                double ax, double ay, double az,
                                double bx, double by, double bz,
                                int r, int g, int b, int a) {
        // The corners are sorted on each axis, so callers may pass them in either order. The
        // twelve edges follow as the bottom ring, the top ring and then the four verticals.
        float x1 = (float) Math.min(ax, bx);
        float x2 = (float) Math.max(ax, bx);
        float y1 = (float) Math.min(ay, by);
        float y2 = (float) Math.max(ay, by);
        float z1 = (float) Math.min(az, bz);
        float z2 = (float) Math.max(az, bz);

        edge(matrix, lines, x1, y1, z1, x2, y1, z1, r, g, b, a);
        edge(matrix, lines, x2, y1, z1, x2, y1, z2, r, g, b, a);
        edge(matrix, lines, x2, y1, z2, x1, y1, z2, r, g, b, a);
        edge(matrix, lines, x1, y1, z2, x1, y1, z1, r, g, b, a);

        edge(matrix, lines, x1, y2, z1, x2, y2, z1, r, g, b, a);
        edge(matrix, lines, x2, y2, z1, x2, y2, z2, r, g, b, a);
        edge(matrix, lines, x2, y2, z2, x1, y2, z2, r, g, b, a);
        edge(matrix, lines, x1, y2, z2, x1, y2, z1, r, g, b, a);

        edge(matrix, lines, x1, y1, z1, x1, y2, z1, r, g, b, a);
        edge(matrix, lines, x2, y1, z1, x2, y2, z1, r, g, b, a);
        edge(matrix, lines, x2, y1, z2, x2, y2, z2, r, g, b, a);
        edge(matrix, lines, x1, y1, z2, x1, y2, z2, r, g, b, a);
    }

    private static void edge(Matrix4f matrix, class_4588 lines,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             int r, int g, int b, int a) {
        // The normal of each vertex is the unit direction of the segment. A zero-length segment
        // would divide by zero, so it falls back to +x instead.
        float nx = x2 - x1, ny = y2 - y1, nz = z2 - z1;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 0.0F) {
            nx /= len;
            ny /= len;
            nz /= len;
        } else {
            nx = 1.0F;
            ny = 0.0F;
            nz = 0.0F;
        }
        // Each edge writes exactly two vertices, its start and end, sharing one colour and one
        // normal.
        lines.method_22918(matrix, x1, y1, z1).method_1336(r, g, b, a).method_22914(nx, ny, nz);
        lines.method_22918(matrix, x2, y2, z2).method_1336(r, g, b, a).method_22914(nx, ny, nz);
    }

    private static void renderHud(class_332 ctx, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        ArenaDefinition arena = StructureEditorSelection.selectedArena;
        // Returns with nothing drawn when there is no player, no arena, no builder activity, or
        // the client option field_1842 is set.
        if (mc.field_1724 == null || arena == null || !builderVisible(mc) || mc.field_1690.field_1842) return;
        boolean en = LanguageUtil.isEnglish();
        if (StructureEditMode.isActive()) {
            boolean readOnly = StructureEditMode.isReadOnly();
            String name = arena.name == null ? arena.canonicalId() : arena.name;
            String status = StructureEditMode.status();
            String tool = String.valueOf(StructureEditMode.tool());
            // The read-only panel is 12 pixels shorter because it omits the placement-mode line
            // shown at the bottom of the editable panel.
            int x = 8, y = 8, w = 270, h = readOnly ? 58 : 70;
            ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 4, -670494948, readOnly ? -1395960 : -14796193, 1);
            ctx.method_25294(x + 4, y + 1, x + w - 4, y + 2, readOnly ? -2132102392 : -2143765000);
            String mark = readOnly ? (en ? "§e● READ ONLY" : "§e● LECTURE SEULE") : (en ? "§b⚡ ÉDITEUR MONDE" : "§b⚡ ÉDITEUR MONDE");
            ctx.method_25303(mc.field_1772, mark, x + 6, y + 5, 0xFFFFFFFF);
            String revision = "§e" + tool + " §8· §7r" + arena.revision;
            int revisionW = mc.field_1772.method_1727(revision);
            ctx.method_25303(mc.field_1772, revision, x + w - revisionW - 6, y + 5, 0xFFFFFFFF);
            // The width limit is divided by the 0.88 draw scale because the text is shrunk
            // afterwards. For a 270-wide panel, (270 − 80)/0.88 gives about 215 unscaled pixels.
            // Status text gets its own limit of 70 and is added only when not blank.
            String root = "§f" + mc.field_1772.method_27523(name, (int) ((w - 80) / .88f)) + (status.isBlank() ? "" : " §8· §a" + mc.field_1772.method_27523(status, 70));
            // Each scaled line pushes the pose, translates to its slot, scales and draws at the
            // origin. It then pops, so the scale never carries into the next line or the next HUD
            // element.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x + 6, y + 18, 0);
            ctx.method_51448().method_22905(.88f, .88f, 1);
            ctx.method_25303(mc.field_1772, root, 0, 0, 0xFFFFFFFF);
            ctx.method_51448().method_22909();
            String first = readOnly ? (en ? "§7[T/LMB] Select  §7[E] Inspect  §7[F] Focus" : "§7[T/Clic G] Sélection  §7[E] Inspecter  §7[F] Centrer")
                    : (en ? "§b[T/LMB] §7Select  §b[E] §7Edit  §b[G] §7Move  §b[R] §7Rotate"
                    : "§b[T/Clic G] §7Sélect.  §b[E] §7Modif.  §b[G] §7Déplacer  §b[R] §7Tourner");
            String second = readOnly ? (en ? "§7[RMB] Browse tools" : "§7[Clic D] Parcourir les outils")
                    : (en ? "§b[Ctrl+Z/Y] §7Undo/redo  §b[Del] §7Delete  §b[RMB] §7Tools"
                    : "§b[Ctrl+Z/Y] §7Annuler/rétablir  §b[Suppr] §7Effacer  §b[Clic D] §7Outils");
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x + 6, y + 32, 0);
            ctx.method_51448().method_22905(.72f, .72f, 1);
            ctx.method_25303(mc.field_1772, first, 0, 0, 0xFFFFFFFF);
            ctx.method_51448().method_22909();
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x + 6, y + 44, 0);
            ctx.method_51448().method_22905(.66f, .66f, 1);
            ctx.method_25303(mc.field_1772, second, 0, 0, 0xFFFFFFFF);
            ctx.method_51448().method_22909();
            if (!readOnly) {
                String placementHint = (en ? "§b[B] §7Placement: §f" : "§b[B] §7Mode de pose : §f") + StructureEditMode.placementModeLabel(en);
                ctx.method_51448().method_22903();
                ctx.method_51448().method_46416(x + 6, y + 56, 0);
                ctx.method_51448().method_22905(.66f, .66f, 1);
                ctx.method_25303(mc.field_1772, placementHint, 0, 0, 0xFFFFFFFF);
                ctx.method_51448().method_22909();
            }
            // The action history and selection panels are drawn only in edit mode. The return
            // keeps the selection panel below from also being drawn.
            renderActionHistory(ctx, mc, en);
            renderSelectedPlacement(ctx, mc, en); return;
        }
        int x = 8, y = 8, w = 230, h = 44;
        // A missing lifecycle status is shown as PUBLISHED or DRAFT, based on the published flag.
        String status = arena.lifecycleStatus == null ? (arena.published ? "PUBLISHED" : "DRAFT") : arena.lifecycleStatus;
        String name = arena.name == null ? arena.canonicalId() : arena.name;
        String instance = SessionManager.getCurrentInstanceType() + " #" + SessionManager.getCurrentInstanceNumber();
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 4, -670494948, -14796193, 1);
        ctx.method_25294(x + 4, y + 1, x + w - 4, y + 2, -2143765000);
        ctx.method_25303(mc.field_1772, en ? "§b⚡ STRUCTURE BUILDER" : "§b⚡ CONSTRUCTEUR", x + 6, y + 5, 0xFFFFFFFF);
        String revision = "§e" + status + " §8· §7r" + arena.revision;
        int revisionW = mc.field_1772.method_1727(revision);
        ctx.method_25303(mc.field_1772, revision, x + w - revisionW - 6, y + 5, 0xFFFFFFFF);
        ctx.method_25303(mc.field_1772, "§f" + mc.field_1772.method_27523(name, w - 70) + " §8· §7" + instance, x + 6, y + 17, 0xFFFFFFFF);
        String hint = en ? "§b[Shift + RMB] §7Menu  §b[L / R] §7Corners" : "§b[Shift + Droit] §7Menu  §b[G / D] §7Coins";
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(x + 6, y + 30, 0);
        ctx.method_51448().method_22905(.8f, .8f, 1);
        ctx.method_25303(mc.field_1772, hint, 0, 0, 0xFFFFFFFF);
        ctx.method_51448().method_22909();
    }

    /**
     * Draws at the lower-right corner with an 8-pixel margin and only when a selection label
     * exists. The width is the label width plus 20, clamped to the range 170 to 240. A 100-pixel
     * label gives 170 and a 200-pixel label gives 220.
     */
    private static void renderSelectedPlacement(class_332 ctx, class_310 mc, boolean en) {
        String selected = StructureEditMode.selectedPlacementLabel();
        if (selected.isBlank()) return;
        int w = Math.min(240, Math.max(170, mc.field_1772.method_1727(selected) + 20));
        int h = 34;
        int x = mc.method_22683().method_4486() - w - 8;
        int y = mc.method_22683().method_4502() - h - 8;
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 4, -670494948, -15681151, 1);
        ctx.method_25294(x + 4, y + 1, x + w - 4, y + 2, -2146387583);
        ctx.method_25303(mc.field_1772, (en ? "§a● SÉLECTION : " : "§a● SÉLECTION : ") + "§f" + mc.field_1772.method_27523(selected, w - 85), x + 6, y + 5, 0xFFFFFFFF);
        String details = StructureEditMode.selectedPlacementDetails();
        if (!details.isBlank()) {
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x + 6, y + 18, 0);
            ctx.method_51448().method_22905(.82f, .82f, 1);
            // The details limit is divided by the 0.82 scale. For a 170-wide panel, (170 −
            // 12)/0.82 gives about 192 unscaled pixels.
            ctx.method_25303(mc.field_1772, "§7" + mc.field_1772.method_27523(details, (int) ((w - 12) / .82f)), 0, 0, 0xFFFFFFFF);
            ctx.method_51448().method_22909();
        }
    }


    private static void renderActionHistory(class_332 ctx, class_310 mc, boolean en) {
        List<StructureEditMode.EditorAction> actions = StructureEditMode.recentActions();
        if (actions.isEmpty()) return;
        // Shows at most four actions, taken from the start of the list. The height grows by 11 per
        // row, so three rows give 18 + 33 = 51.
        int rows = Math.min(4, actions.size());
        int w = 185;
        int h = 18 + rows * 11;
        int x = mc.method_22683().method_4486() - w - 8;
        // The panel is centred vertically on the right edge and pushed down 15. It never starts
        // above y=125, so on short screens it stays below the top-left panel.
        int y = Math.max(125, (mc.method_22683().method_4502() - h) / 2 + 15);
        ModernRenderer.drawRoundedRectWithBorder(ctx, x, y, w, h, 4, -670494948, -14796193, 1);
        ctx.method_25294(x + 4, y + 1, x + w - 4, y + 2, -2143765000);
        ctx.method_25303(mc.field_1772, en ? "§b⚡ ACTIONS" : "§b⚡ ACTIONS", x + 6, y + 4, 0xFFFFFFFF);
        long now = System.currentTimeMillis();
        for (int i = 0; i < rows; i++) {
            StructureEditMode.EditorAction a = actions.get(i);
            // Elapsed time is clamped at zero so that future timestamps do not show negative
            // values. Ages of 60 seconds or more show a dash instead of a number.
            long seconds = Math.max(0, (now - a.atMs()) / 1000L);
            String elapsed = seconds < 60 ? seconds + "s" : "—";
            String line = "§3" + elapsed + " §8· §f" + a.label();
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(x + 6, y + 16 + i * 11, 0);
            ctx.method_51448().method_22905(.82f, .82f, 1);
            ctx.method_25303(mc.field_1772, mc.field_1772.method_27523(line, (int) ((w - 12) / .82f)), 0, 0, 0xFFFFFFFF);
            ctx.method_51448().method_22909();
        }
    }
}
