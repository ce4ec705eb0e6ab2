/*
 * Draws a world-space overlay of race rings every frame: the upcoming rings of whichever race is
 * running, the rings being edited, and, on some edit layers, a reference course and recovery-zone
 * boxes, with dashed links between consecutive rings and a second pass of orbiting dots. onRender
 * is the entry point. It reads ring lists and edit-layer state from the race managers and edit
 * sessions, and sets blend and cull state. It then translates the matrix stack by minus the camera
 * position so world coordinates can be fed in directly, and hands each shape to a builder that
 * fills a tessellator buffer and draws it at once. Ring bands and dots share one plane basis
 * derived from yaw and pitch, plus cosine and sine tables filled once in the static initializer,
 * and colours come from getRGBForColor.
 */
package net.velneza.parcours;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.velneza.client.commands.VelneZaCommands;
import net.velneza.pokekart.PokeKartEditSession;
import net.velneza.pokekart.PokeKartManager;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_757;
import net.minecraft.class_9801;

import org.joml.Matrix4f;

public class ParcoursRenderer {

    /**
     * Segments around each ring band; the band loop runs 0..64 inclusive, so the last vertex pair
     * lands on the first and closes the loop.
     */
    private static final int RING_SEGMENTS = 64;
    /**
     * Dot count for ordinary rings in the particle pass; the next ring and start/finish rings use
     * the 86-entry tables instead.
     */
    private static final int PARTICLE_DOTS = 48;
    /**
     * Half-width of a normal ring band and of each dashed-line quad; a ring of radius 3 spans 2.92
     * to 3.08.
     */
    private static final float RING_THICKNESS = 0.08f;

    // ---- Caches trigonométriques ----
    private static final float[] COS_64 = new float[RING_SEGMENTS + 1];
    private static final float[] SIN_64 = new float[RING_SEGMENTS + 1];
    private static final float[] COS_48 = new float[PARTICLE_DOTS + 1];
    private static final float[] SIN_48 = new float[PARTICLE_DOTS + 1];
    private static final float[] COS_60 = new float[86 + 1];
    private static final float[] SIN_60 = new float[86 + 1];

    static {
        // Each table holds N+1 samples of a full turn, so index N repeats index 0; the band loop
        // uses that closing entry, while the dot loops stop at N-1.
        for (int i = 0; i <= RING_SEGMENTS; i++) {
            double a = 2.0 * Math.PI * i / RING_SEGMENTS;
            COS_64[i] = (float) Math.cos(a);
            SIN_64[i] = (float) Math.sin(a);
        }
        for (int i = 0; i <= PARTICLE_DOTS; i++) {
            double a = 2.0 * Math.PI * i / PARTICLE_DOTS;
            COS_48[i] = (float) Math.cos(a);
            SIN_48[i] = (float) Math.sin(a);
        }
        // COS_60 and SIN_60 hold 86 steps, used when a ring gets 86 dots.
        for (int i = 0; i <= 86; i++) {
            double a = 2.0 * Math.PI * i / 86;
            COS_60[i] = (float) Math.cos(a);
            SIN_60[i] = (float) Math.sin(a);
        }
    }

    // ============================================================
    // DISPATCHER PRINCIPAL
    // ============================================================
    public static void onRender(WorldRenderContext ctx) {
        // A non-empty PokeKart list means a kart race is running, and it then replaces the
        // parcours list entirely; colour and start/finish lookups below follow the same flag.
        List<RingData> pokeKartRings = PokeKartManager.getUpcomingRings();
        boolean pokeKartActive = !pokeKartRings.isEmpty();
        List<RingData> upcoming = pokeKartActive ? pokeKartRings : ParcoursManager.getUpcomingRings();
        List<RingData> editing = ParcoursCommands.getEditingRingsAsData();
        // getActiveLayer returns a single layer, so at most one of these five flags is true.
        boolean editingItemBoxes = PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer() == net.velneza.pokekart.PokeKartEditSession.Layer.ITEM_BOXES;
        boolean editingStartSlots = PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer() == net.velneza.pokekart.PokeKartEditSession.Layer.START_SLOTS;
        boolean editingRocketGuides = PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer() == net.velneza.pokekart.PokeKartEditSession.Layer.ROCKET_GUIDES;
        boolean editingBoostPads = PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer() == net.velneza.pokekart.PokeKartEditSession.Layer.BOOST_PADS;
        boolean editingRecoveryZones = PokeKartEditSession.isActive()
                && PokeKartEditSession.getActiveLayer() == net.velneza.pokekart.PokeKartEditSession.Layer.RECOVERY_ZONES;
        // The item box, boost pad, rocket guide and recovery zone layers also show the session's
        // course rings as a reference track; on other layers the list is empty.
        boolean specialPokeKartLayer = editingItemBoxes || editingBoostPads || editingRocketGuides || editingRecoveryZones;
        List<RingData> referenceCourse = specialPokeKartLayer
                ? PokeKartEditSession.courseRingsForRender() : Collections.emptyList();

        // With nothing to draw, all state changes are skipped; the recovery zone layer still goes
        // on with no rings because its boxes come from a separate snapshot.
        if (upcoming.isEmpty() && editing.isEmpty() && referenceCourse.isEmpty() && !editingRecoveryZones) return;

        class_4587 matrices = ctx.matrixStack();
        class_243 camPos = ctx.camera().method_19326();

        // Blending gives the alpha fades, and culling is off so ring bands and boxes show from
        // both sides; both are restored once the line passes are done.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);

        class_289 tess = class_289.method_1348();
        matrices.method_22903();
        // Shifting by minus the camera position makes the world coordinates below camera-relative;
        // the matching pop must run before the particle pass pushes its own.
        matrices.method_22904(-camPos.field_1352, -camPos.field_1351, -camPos.field_1350);

        // ---- Anneaux de course ----
        for (int i = 0; i < upcoming.size(); i++) {
            RingData ring = upcoming.get(i);
            boolean isStartFinish = isStartFinishRing(ring, false, pokeKartActive,
                    editingStartSlots, editingRocketGuides);
            // Rings past 96 blocks (squared distance over 9216) are skipped, except start/finish
            // rings, which show at any range.
            if (!isStartFinish && camPos.method_1025(ring.center) > 96 * 96) continue;
            boolean isNext = (i == 0);
            String colorName = ring.color != null ? ring.color
                    : (pokeKartActive ? PokeKartManager.activeRingColor() : ParcoursManager.getActiveRingColor());
            ColorRGB rgb = getRGBForColor(colorName);
            float r = rgb.r, g = rgb.g, b = rgb.b;
            // Fades with list position: the next ring 0.90, the one after 0.35, all later ones
            // 0.18.
            float a = isNext ? 0.90f : (i == 1 ? 0.35f : 0.18f);

            // Each ring gets its own buffer, built and drawn right away; addRingToBuffer adds
            // inner/outer vertex pairs for one band.
            class_287 rb = tess.method_60827(class_293.class_5596.field_27380, class_290.field_1576);
            addRingToBuffer(matrices, rb, ring, r, g, b, a, isStartFinish);
            class_9801 built = rb.method_60794();
            // A null build result is skipped; a built buffer is closed after drawing.
            if (built != null) { class_286.method_43433(built); built.close(); }
        }

        // ---- Anneaux du parcours de référence ----
        for (int i = 0; i < referenceCourse.size(); i++) {
            RingData ring = referenceCourse.get(i);
            // The first reference ring is kept at any distance and drawn yellow, brighter and with
            // start/finish styling; the rest are cyan and culled at 96 blocks.
            if (i != 0 && camPos.method_1025(ring.center) > 96 * 96) continue;
            class_287 rb = tess.method_60827(class_293.class_5596.field_27380, class_290.field_1576);
            ColorRGB rgb = i == 0 ? getRGBForColor("yellow") : getRGBForColor("cyan");
            addRingToBuffer(matrices, rb, ring, rgb.r, rgb.g, rgb.b, i == 0 ? 0.72f : 0.24f, i == 0);
            class_9801 built = rb.method_60794();
            if (built != null) { class_286.method_43433(built); built.close(); }
        }

        // Drawn before the edit rings and lines, while the camera translation is still on the
        // stack.
        if (editingRecoveryZones) renderRecoveryZones(matrices, tess, camPos);

        // ---- Anneaux édition ----
        List<RingData> ringsToDrawEdit = (editingItemBoxes || editingBoostPads)
                ? Collections.<RingData>emptyList() : editing;
        for (RingData ring : ringsToDrawEdit) {
            if (camPos.method_1025(ring.center) > 96 * 96) continue;
            class_287 rb = tess.method_60827(class_293.class_5596.field_27380, class_290.field_1576);
            // Colour fallback order: the ring's own colour, then the global editing colour, then
            // "green".
            String globalColor = VelneZaCommands.editingRingColor;
            String ringColor = ring.color != null ? ring.color : (globalColor != null ? globalColor : "green");
            ColorRGB rgb = getRGBForColor(ringColor);
            boolean isStartFinish = isStartFinishRing(ring, true, false,
                    editingStartSlots, editingRocketGuides);
            addRingToBuffer(matrices, rb, ring, rgb.r, rgb.g, rgb.b, 0.70f, isStartFinish);
            class_9801 built = rb.method_60794();
            if (built != null) { class_286.method_43433(built); built.close(); }
        }

        // ---- Lignes course ----
        if (!upcoming.isEmpty() && upcoming.size() >= 2) {
            for (int i = 0; i < upcoming.size() - 1; i++) {
                RingData r1 = upcoming.get(i), r2 = upcoming.get(i + 1);
                if (camPos.method_1025(r1.center) > 96 * 96 && camPos.method_1025(r2.center) > 96 * 96) continue;
                addThickDashedLine(matrices, tess, r1.center, r2.center,
                        0.03f, 1.0f, 0.4f, i == 0 ? 0.80f : 0.45f);
            }
        }

        // ---- Lignes édition ----
        if (!editingStartSlots && !editingItemBoxes && !editingBoostPads) {
            // Orange links between edit rings, hidden on the start slot, item box and boost pad
            // layers; with fewer than two rings the bound size()-1 is at most 0, so nothing is
            // drawn.
            for (int i = 0; i < editing.size() - 1; i++) {
                RingData r1 = editing.get(i), r2 = editing.get(i + 1);
                if (camPos.method_1025(r1.center) > 96 * 96 && camPos.method_1025(r2.center) > 96 * 96) continue;
                addThickDashedLine(matrices, tess, r1.center, r2.center, 1.0f, 0.80f, 0.0f, 0.50f);
            }
        }

        // ---- Lignes du parcours de référence ----
        for (int i = 0; i < referenceCourse.size() - 1; i++) {
            RingData r1 = referenceCourse.get(i), r2 = referenceCourse.get(i + 1);
            if (i != 0 && camPos.method_1025(r1.center) > 96 * 96 && camPos.method_1025(r2.center) > 96 * 96) continue;
            addThickDashedLine(matrices, tess, r1.center, r2.center,
                    i == 0 ? 1.0f : 0.05f, i == 0 ? 0.84f : 0.75f, 0.15f,
                    i == 0 ? 0.75f : 0.28f);
        }

        // Pops the camera translation pushed above and restores culling and blending before the
        // particle pass sets its own state.
        matrices.method_22909();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();

        // Dots are a second pass with depth testing off; editing rings get them unless the item
        // box or boost pad layer is active.
        if (!upcoming.isEmpty()) renderRingParticles(ctx, camPos, upcoming, false, pokeKartActive);
        if (!editing.isEmpty() && !editingItemBoxes && !editingBoostPads) renderRingParticles(ctx, camPos, editing, true, false);
    }

    /**
     * Only zones whose "dimension" entry equals the current world's dimension id are drawn, and
     * those whose centre lies past 256 blocks are skipped.
     */
    private static void renderRecoveryZones(class_4587 matrices, class_289 tess, class_243 camPos) {
        String currentDimension = class_310.method_1551().field_1687 == null
                ? "" : class_310.method_1551().field_1687.method_27983().method_29177().toString();
        for (Map<String, Object> zone : PokeKartEditSession.recoveryZonesSnapshot()) {
            if (!currentDimension.equals(String.valueOf(zone.getOrDefault("dimension", "")))) continue;
            double minX = num(zone, "min_x");
            double minY = num(zone, "min_y");
            double minZ = num(zone, "min_z");
            double maxX = num(zone, "max_x");
            double maxY = num(zone, "max_y");
            double maxZ = num(zone, "max_z");
            // The centre is the midpoint of the stored min/max corners and is used only for
            // distance culling.
            class_243 center = new class_243((minX + maxX) * 0.5, (minY + maxY) * 0.5, (minZ + maxZ) * 0.5);
            if (camPos.method_1025(center) > 256 * 256) continue;
            drawTranslucentBox(matrices, tess, minX, minY, minZ, maxX, maxY, maxZ, 1f, 0.28f, 0.05f, 0.22f);
        }
        // While a zone is being placed, a live preview box spans from the stored first corner to
        // the player's position, but only in that corner's dimension.
        class_243 first = PokeKartEditSession.pendingRecoveryCorner();
        class_310 client = class_310.method_1551();
        if (first != null && client.field_1724 != null
                && currentDimension.equals(PokeKartEditSession.pendingRecoveryDimension())) {
            class_243 second = client.field_1724.method_19538();
            // Corners snap to whole blocks and the max side gets +1 so both end blocks are
            // covered: a first x of 10.3 and a player x of 7.9 give 7 to 11.
            drawTranslucentBox(matrices, tess,
                    Math.floor(Math.min(first.field_1352, second.field_1352)),
                    Math.floor(Math.min(first.field_1351, second.field_1351)),
                    Math.floor(Math.min(first.field_1350, second.field_1350)),
                    Math.floor(Math.max(first.field_1352, second.field_1352)) + 1,
                    Math.floor(Math.max(first.field_1351, second.field_1351)) + 1,
                    Math.floor(Math.max(first.field_1350, second.field_1350)) + 1,
                    1f, 0.75f, 0.05f, 0.28f);
        }
    }

    /**
     * Reads a zone field as a double; a missing key or a non-Number value gives 0.0.
     */
    private static double num(Map<String, Object> row, String key) {
        Object value = row.get(key);
        return value instanceof Number number ? number.doubleValue() : 0.0;
    }

    /**
     * Builds the six faces of an axis-aligned box, four vertices each, into one buffer and draws
     * them at once; onRender has already turned culling off, so the faces show from inside and
     * outside.
     */
    private static void drawTranslucentBox(class_4587 matrices, class_289 tess,
                                           double x1, double y1, double z1,
                                           double x2, double y2, double z2,
                                           float r, float g, float b, float a) {
        Matrix4f mat = matrices.method_23760().method_23761();
        class_287 bb = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        // Face order is bottom, top, z2 side, z1 side, x1 side, x2 side; each face's corners go
        // round its edge, so its four vertices outline one quad.
        face(bb, mat, x1,y1,z1, x2,y1,z1, x2,y1,z2, x1,y1,z2, r,g,b,a);
        face(bb, mat, x1,y2,z2, x2,y2,z2, x2,y2,z1, x1,y2,z1, r,g,b,a);
        face(bb, mat, x1,y1,z2, x2,y1,z2, x2,y2,z2, x1,y2,z2, r,g,b,a);
        face(bb, mat, x2,y1,z1, x1,y1,z1, x1,y2,z1, x2,y2,z1, r,g,b,a);
        face(bb, mat, x1,y1,z1, x1,y1,z2, x1,y2,z2, x1,y2,z1, r,g,b,a);
        face(bb, mat, x2,y1,z2, x2,y1,z1, x2,y2,z1, x2,y2,z2, r,g,b,a);
        class_9801 built = bb.method_60794();
        if (built != null) { class_286.method_43433(built); built.close(); }
    }

    /**
     * Adds corners a, b, c and d in that order with one flat colour, narrowing the double
     * coordinates to float.
     */
    private static void face(class_287 bb, Matrix4f mat,
                             double ax, double ay, double az, double bx, double by, double bz,
                             double cx, double cy, double cz, double dx, double dy, double dz,
                             float r, float g, float b, float a) {
        bb.method_22918(mat, (float)ax, (float)ay, (float)az).method_22915(r,g,b,a);
        bb.method_22918(mat, (float)bx, (float)by, (float)bz).method_22915(r,g,b,a);
        bb.method_22918(mat, (float)cx, (float)cy, (float)cz).method_22915(r,g,b,a);
        bb.method_22918(mat, (float)dx, (float)dy, (float)dz).method_22915(r,g,b,a);
    }

    // ============================================================
    // LIGNE POINTILLÉE ÉPAISSE
    // ============================================================
    private static void addThickDashedLine(class_4587 matrices, class_289 tess,
                                           class_243 start, class_243 end,
                                           float r, float g, float b, float a) {
        // Builds a dashed line as two crossed thin quads per dash, so it has visible width from
        // any viewing side.
        class_243 dir = end.method_1020(start);
        double dist = dir.method_1033();
        // Endpoints closer than 0.1 draw nothing, which also keeps the normalisation below away
        // from a zero vector.
        if (dist < 0.1) return;
        class_243 norm = dir.method_1029();
        float width = RING_THICKNESS;
        class_243 up = new class_243(0, 1, 0);
        // A nearly vertical line is almost parallel to world up and would give a near-zero cross
        // product, so x becomes the helper axis.
        if (Math.abs(norm.field_1351) > 0.9) up = new class_243(1, 0, 0);
        // side is perpendicular to the line and side2 is perpendicular to both; each is scaled to
        // RING_THICKNESS, so each quad is 0.16 wide.
        class_243 side  = norm.method_1036(up).method_1029().method_1021(width);
        class_243 side2 = norm.method_1036(side).method_1029().method_1021(width);

        // A dash starts every 0.5 blocks and lasts 0.3: for a length of 1.2 the dashes cover
        // 0-0.3, 0.5-0.8 and 1.0-1.2, the last clipped by dEnd.
        double step = 0.5, dash = 0.3;
        Matrix4f mat = matrices.method_23760().method_23761();
        class_287 bb = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1576);

        for (double d = 0; d < dist; d += step) {
            double dEnd = Math.min(d + dash, dist);
            double p1x = start.field_1352 + norm.field_1352 * d;
            double p1y = start.field_1351 + norm.field_1351 * d;
            double p1z = start.field_1350 + norm.field_1350 * d;
            double p2x = start.field_1352 + norm.field_1352 * dEnd;
            double p2y = start.field_1351 + norm.field_1351 * dEnd;
            double p2z = start.field_1350 + norm.field_1350 * dEnd;

            // First quad of the dash, widened along side.
            bb.method_22918(mat, (float)(p1x - side.field_1352), (float)(p1y - side.field_1351), (float)(p1z - side.field_1350)).method_22915(r,g,b,a);
            bb.method_22918(mat, (float)(p1x + side.field_1352), (float)(p1y + side.field_1351), (float)(p1z + side.field_1350)).method_22915(r,g,b,a);
            bb.method_22918(mat, (float)(p2x + side.field_1352), (float)(p2y + side.field_1351), (float)(p2z + side.field_1350)).method_22915(r,g,b,a);
            bb.method_22918(mat, (float)(p2x - side.field_1352), (float)(p2y - side.field_1351), (float)(p2z - side.field_1350)).method_22915(r,g,b,a);

            // Second quad crossing the first, widened along side2.
            bb.method_22918(mat, (float)(p1x - side2.field_1352), (float)(p1y - side2.field_1351), (float)(p1z - side2.field_1350)).method_22915(r,g,b,a);
            bb.method_22918(mat, (float)(p1x + side2.field_1352), (float)(p1y + side2.field_1351), (float)(p1z + side2.field_1350)).method_22915(r,g,b,a);
            bb.method_22918(mat, (float)(p2x + side2.field_1352), (float)(p2y + side2.field_1351), (float)(p2z + side2.field_1350)).method_22915(r,g,b,a);
            bb.method_22918(mat, (float)(p2x - side2.field_1352), (float)(p2y - side2.field_1351), (float)(p2z - side2.field_1350)).method_22915(r,g,b,a);
        }
        // All dashes of one line share a single buffer and draw.
        class_9801 built = bb.method_60794();
        if (built != null) { class_286.method_43433(built); built.close(); }
    }

    // ============================================================
    // ANNEAUX 3D
    // ============================================================
    private static void addRingToBuffer(class_4587 matrices, class_287 buf,
                                        RingData ring,
                                        float r, float g, float b, float a,
                                        boolean startFinish) {
        // Fills buf with a flat band in the ring's plane: 65 inner/outer vertex pairs around the
        // centre, with the caller building and drawing it.
        class_243 center = ring.center;
        float radius = ring.radius;

        float yaw   = (float) Math.toRadians(ring.yawDeg);
        float pitch = (float) Math.toRadians(ring.pitchDeg);

        // Unit normal from yaw and pitch in degrees; yaw 0 and pitch 0 give (0, 0, 1).
        float nx =  (float)(-Math.sin(yaw) * Math.cos(pitch));
        float ny =  (float)(-Math.sin(pitch));
        float nz =  (float)( Math.cos(yaw) * Math.cos(pitch));

        // u is horizontal and perpendicular to the normal, (-1, 0, 0) in the example; a ring
        // facing straight up or down has no such direction, so u falls back to (1, 0, 0).
        float ux = -nz, uy = 0, uz = nx;
        float uLen = (float) Math.sqrt(ux * ux + uz * uz);
        if (uLen < 0.001f) { ux = 1; uz = 0; } else { ux /= uLen; uz /= uLen; }

        // v = n × u completes the in-plane basis; the example gives (0, -1, 0), so that ring
        // stands in the XY plane.
        float vx = ny * uz - nz * uy;
        float vy = nz * ux - nx * uz;
        float vz = nx * uy - ny * ux;

        Matrix4f mat = matrices.method_23760().method_23761();
        // Start/finish bands are wider: radius 3 spans 2.812 to 3.188 instead of 2.92 to 3.08.
        float thickness = startFinish ? 0.188f : RING_THICKNESS;
        float innerRadius = radius - thickness;
        float outerRadius = radius + thickness;

        // Each point is centre + cos·r·u + sin·r·v, taken once for the inner radius and once for
        // the outer.
        for (int seg = 0; seg <= RING_SEGMENTS; seg++) {
            float cos = COS_64[seg], sin = SIN_64[seg];

            float xi = (float) center.field_1352 + cos * innerRadius * ux + sin * innerRadius * vx;
            float yi = (float) center.field_1351 + cos * innerRadius * uy + sin * innerRadius * vy;
            float zi = (float) center.field_1350 + cos * innerRadius * uz + sin * innerRadius * vz;
            float xo = (float) center.field_1352 + cos * outerRadius * ux + sin * outerRadius * vx;
            float yo = (float) center.field_1351 + cos * outerRadius * uy + sin * outerRadius * vy;
            float zo = (float) center.field_1350 + cos * outerRadius * uz + sin * outerRadius * vz;

            // Start/finish rings ignore the passed colour and alternate every four segments, 0-3
            // gold and 4-7 white and so on; alpha still comes from the caller.
            boolean whiteCheck = startFinish && ((seg / 4) & 1) == 1;
            float cr = startFinish ? (whiteCheck ? 1f : 1f) : r;
            float cg = startFinish ? (whiteCheck ? 1f : 0.67f) : g;
            float cb = startFinish ? (whiteCheck ? 1f : 0.05f) : b;
            buf.method_22918(mat, xi, yi, zi).method_22915(cr, cg, cb, a);
            buf.method_22918(mat, xo, yo, zo).method_22915(cr, cg, cb, a);
        }
    }

    /**
     * Decides checkered styling. For editing rings it is never set on the start slot or rocket
     * guide layers, is index 0 only in a PokeKart edit session, and is otherwise index 0 or the
     * last index of the edit list; other rings are judged by the active race manager, and a null
     * ring never qualifies.
     */
    private static boolean isStartFinishRing(RingData ring, boolean editing,
                                             boolean pokeKartActive,
                                             boolean editingStartSlots,
                                             boolean editingRocketGuides) {
        if (ring == null) return false;
        if (editing) {
            if (editingStartSlots || editingRocketGuides) return false;
            if (PokeKartEditSession.isActive()) return ring.index == 0;
            // Compares the ring's stored index with the current edit list's size, not with its
            // position in the list being drawn.
            int last = ParcoursCommands.getEditingRingsAsData().size() - 1;
            return ring.index == 0 || ring.index == last;
        }
        return pokeKartActive ? PokeKartManager.isStartFinishRing(ring)
                : ParcoursManager.isStartFinishRing(ring);
    }

    // ============================================================
    // PARTICULES ORBITALES
    // ============================================================
    private static void renderRingParticles(WorldRenderContext ctx, class_243 camPos,
                                            List<RingData> rings, boolean isEditing,
                                            boolean pokeKartActive) {
        // Draws orbiting dots for one ring list in a single quad buffer, with its own push of the
        // camera translation and its own render state.
        class_4587 matrices = ctx.matrixStack();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth testing off, dots show through terrain; it is switched back on at the end
        // along with culling, and blending is then disabled.
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);

        class_289 tess = class_289.method_1348();
        class_287 buf = tess.method_60827(class_293.class_5596.field_27382, class_290.field_1576);
        matrices.method_22903();
        matrices.method_22904(-camPos.field_1352, -camPos.field_1351, -camPos.field_1350);

        // Wall-clock milliseconds drive the pulse and the dot-size animation.
        long time = System.currentTimeMillis();

        for (int i = 0; i < rings.size(); i++) {
            RingData ring = rings.get(i);
            // For race rings the first three are kept at any distance and later ones are culled
            // past 48 blocks; every edit ring is culled past 48.
            if (!isEditing && i >= 3 && camPos.method_1025(ring.center) > 48 * 48) continue;
            if (isEditing && camPos.method_1025(ring.center) > 48 * 48) continue;

            boolean isNext = (!isEditing && i == 0);
            // The edit layer flags are read again for each ring, because onRender passes only
            // isEditing.
            boolean editingStartSlots = isEditing && PokeKartEditSession.isActive()
                    && PokeKartEditSession.getActiveLayer()
                    == net.velneza.pokekart.PokeKartEditSession.Layer.START_SLOTS;
            boolean editingRocketGuides = isEditing && PokeKartEditSession.isActive()
                    && PokeKartEditSession.getActiveLayer()
                    == net.velneza.pokekart.PokeKartEditSession.Layer.ROCKET_GUIDES;
            boolean startFinish = isStartFinishRing(ring, isEditing, pokeKartActive,
                    editingStartSlots, editingRocketGuides);

            float r, g, b, a;
            if (isEditing) {
                String globalColor = VelneZaCommands.editingRingColor;
                String ringColor = ring.color != null ? ring.color : (globalColor != null ? globalColor : "green");
                ColorRGB rgb = getRGBForColor(ringColor);
                r = rgb.r; g = rgb.g; b = rgb.b; a = 0.72f;
            } else {
                String colorName = ring.color != null ? ring.color
                        : (pokeKartActive ? PokeKartManager.activeRingColor()
                        : ParcoursManager.getActiveRingColor());
                ColorRGB rgb = getRGBForColor(colorName);
                r = rgb.r; g = rgb.g; b = rgb.b;
                // Same fade order as the bands but stronger: 1.0, 0.55, then 0.25.
                a = isNext ? 1.0f : (i == 1 ? 0.55f : 0.25f);
            }

            // Start/finish dots turn gold and are at least 0.92 opaque, whatever their list
            // position.
            if (startFinish) {
                r = 1.0f; g = 0.68f; b = 0.05f; a = Math.max(a, 0.92f);
            }

            // Same plane basis as addRingToBuffer, worked out again here for the dot positions.
            float yaw   = (float) Math.toRadians(ring.yawDeg);
            float pitch = (float) Math.toRadians(ring.pitchDeg);
            float nx =  (float)(-Math.sin(yaw) * Math.cos(pitch));
            float ny =  (float)(-Math.sin(pitch));
            float nz =  (float)( Math.cos(yaw) * Math.cos(pitch));
            float ux = -nz, uy = 0, uz = nx;
            float uLen = (float) Math.sqrt(ux * ux + uz * uz);
            if (uLen < 0.001f) { ux = 1; uz = 0; } else { ux /= uLen; uz /= uLen; }
            float vx = ny * uz - nz * uy;
            float vy = nz * ux - nx * uz;
            float vz = nx * uy - ny * ux;

            Matrix4f mat = matrices.method_23760().method_23761();
            float baseDotSize = isEditing ? 0.04f : 0.07f;
            // Next and start/finish rings pulse, with a radius scale of sin(t/200)·0.2 + 1.1 that
            // moves between 0.9 and 1.3, and get 86 dots; others keep the plain radius and 48
            // dots.
            float pulse = (!isNext && !startFinish) ? 1.0f
                    : (float)(Math.sin(time / 200.0) * 0.2 + 1.1);
            int dots = (!isNext && !startFinish) ? PARTICLE_DOTS : 86;

            for (int d = 0; d < dots; d++) {
                // The table follows the dot count; the loop stops before the closing entry, so no
                // dot repeats the first.
                float cos = (dots == 86) ? COS_60[d] : COS_48[d];
                float sin = (dots == 86) ? SIN_60[d] : SIN_48[d];
                float radius = ring.radius * pulse;
                float cx = (float) ring.center.field_1352 + cos * radius * ux + sin * radius * vx;
                float cy = (float) ring.center.field_1351 + cos * radius * uy + sin * radius * vy;
                float cz = (float) ring.center.field_1350 + cos * radius * uz + sin * radius * vz;

                // On animated rings each dot scales by sin(t/120 + d)·0.5 + 1.0, between 0.5 and
                // 1.5, and the d offset makes neighbours differ; a base of 0.07 gives 0.035 to
                // 0.105.
                float dotSize = baseDotSize * ((!isNext && !startFinish) ? 1.0f
                        : (float)(Math.sin(time / 120.0 + d) * 0.5 + 1.0));
                // Start/finish dots alternate gold and white in groups of four, matching the band.
                float dotR = startFinish && ((d / 4) & 1) == 1 ? 1f : r;
                float dotG = startFinish && ((d / 4) & 1) == 1 ? 1f : g;
                float dotB = startFinish && ((d / 4) & 1) == 1 ? 1f : b;

                // Each dot is a square offset only in x and y, so it lies in the world XY plane
                // whatever the ring's orientation.
                buf.method_22918(mat, cx - dotSize, cy - dotSize, cz).method_22915(dotR, dotG, dotB, a);
                buf.method_22918(mat, cx + dotSize, cy - dotSize, cz).method_22915(dotR, dotG, dotB, a);
                buf.method_22918(mat, cx + dotSize, cy + dotSize, cz).method_22915(dotR, dotG, dotB, a);
                buf.method_22918(mat, cx - dotSize, cy + dotSize, cz).method_22915(dotR, dotG, dotB, a);

                // Every fourth dot of the next ring gets a faint halo 2.5 times its size, in the
                // ring colour at alpha 0.25.
                if (isNext && d % 4 == 0) {
                    float glowSize = dotSize * 2.5f;
                    buf.method_22918(mat, cx - glowSize, cy - glowSize, cz).method_22915(r, g, b, 0.25f);
                    buf.method_22918(mat, cx + glowSize, cy - glowSize, cz).method_22915(r, g, b, 0.25f);
                    buf.method_22918(mat, cx + glowSize, cy + glowSize, cz).method_22915(r, g, b, 0.25f);
                    buf.method_22918(mat, cx - glowSize, cy + glowSize, cz).method_22915(r, g, b, 0.25f);
                }
            }
        }

        // The pop happens before building; any exception from building or drawing is swallowed, so
        // the state resets below still run.
        matrices.method_22909();
        try {
            class_9801 built = buf.method_60794();
            if (built != null) { class_286.method_43433(built); built.close(); }
        } catch (Exception ignored) {}

        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    // ============================================================
    // RÉSOLUTION DE COULEUR
    // ============================================================
    public static class ColorRGB {
        /**
         * getRGBForColor yields components in 0..1; callers keep alpha separately.
         */
        public final float r, g, b;
        public ColorRGB(float r, float g, float b) { this.r = r; this.g = g; this.b = b; }
    }

    /**
     * Blank or null gives the green default; "#rrggbb" is parsed per channel, so "#FF8000" becomes
     * 1.0, about 0.502 and 0; otherwise names match English and French words after trimming and
     * lowercasing, and anything unmatched gives the same green. Each call returns a new object.
     */
    public static ColorRGB getRGBForColor(String colorName) {
        if (colorName == null || colorName.trim().isEmpty())
            return new ColorRGB(0.03f, 1.0f, 0.40f);
        String trimmed = colorName.trim().toLowerCase();
        // Only seven-character hex is tried; a parse failure is ignored, and the string then goes
        // on to the name switch and, unmatched, to green.
        if (trimmed.startsWith("#") && trimmed.length() == 7) {
            try {
                int r = Integer.parseInt(trimmed.substring(1, 3), 16);
                int g = Integer.parseInt(trimmed.substring(3, 5), 16);
                int b = Integer.parseInt(trimmed.substring(5, 7), 16);
                return new ColorRGB(r / 255f, g / 255f, b / 255f);
            } catch (Exception ignored) {}
        }
        return switch (trimmed) {
            case "blue" , "bleu"              -> new ColorRGB(0.20f, 0.50f, 1.00f);
            case "cyan"                       -> new ColorRGB(0.10f, 0.90f, 0.95f);
            case "yellow", "gold", "jaune"    -> new ColorRGB(1.00f, 0.85f, 0.00f);
            case "red"  , "rouge"             -> new ColorRGB(0.95f, 0.20f, 0.20f);
            case "orange"                     -> new ColorRGB(1.00f, 0.50f, 0.00f);
            case "green", "vert"              -> new ColorRGB(0.03f, 1.00f, 0.40f);
            case "purple", "violet"           -> new ColorRGB(0.70f, 0.10f, 0.90f);
            case "white", "blanc"             -> new ColorRGB(0.95f, 0.95f, 0.95f);
            case "brown", "marron"            -> new ColorRGB(0.58f, 0.35f, 0.15f);
            default                           -> new ColorRGB(0.03f, 1.00f, 0.40f);
        };
    }
}
