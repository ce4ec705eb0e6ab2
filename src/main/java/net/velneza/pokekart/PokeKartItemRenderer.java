/*
 * Draws the kart race's world objects each frame: mystery item boxes, boost pads, dropped hazards,
 * flying shells, the defensive items racers hold and active rocket effects. onRender is the single
 * entry point; it gathers boxes and pads for the current dimension from either the live edit
 * session or the match state, then, only while a match is RUNNING, adds hazards, projectiles and
 * per-player effects. Per-frame scratch collections and a standings index are kept in static
 * fields and reused between calls. Every object is drawn as camera-relative textured quads pushed
 * onto the matrix stack and popped afterwards.
 */
package net.velneza.pokekart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_742;
import net.minecraft.class_7833;

public final class PokeKartItemRenderer {
    /**
     * Each render method looks up a render layer from one of these textures on every call instead
     * of caching the layer.
     */
    private static final class_2960 ITEM_BOX_TEXTURE = class_2960.method_60655("velneza", "textures/pokekart/item_box.png");
    private static final class_2960 BANANA_TEXTURE = class_2960.method_60655("velneza", "textures/pokekart/banana.png");
    private static final class_2960 MUSHROOM_TEXTURE = class_2960.method_60655("velneza", "textures/pokekart/mushroom.png");
    private static final class_2960 SHELL_TEXTURE = class_2960.method_60655("velneza", "textures/pokekart/shell.png");
    private static final class_2960 ROCKET_TEXTURE = class_2960.method_60655("velneza", "textures/pokekart/rocket.png");
    private static final class_2960 BOOST_PAD_TEXTURE = class_2960.method_60655("velneza", "textures/pokekart/boost_pad.png");

    private PokeKartItemRenderer() {}

    /**
     * Runs once per world render; box and pad visuals can show without a running match, while
     * items tied to racers need match.status to be RUNNING.
     */
    public static void onRender(WorldRenderContext context) {
        class_310 client = class_310.method_1551();
        // With no player, world or buffer provider there is nothing to draw into, so the frame is
        // skipped.
        if (client.field_1724 == null || client.field_1687 == null || context.consumers() == null) return;
        // Identifier string of the current world, compared against each object's dimension through
        // sameDimension.
        String dimension = client.field_1687.method_27983().method_29177().toString();
        List<BoxVisual> boxes = boxes(dimension);
        List<PadVisual> pads = pads(dimension);
        PokeKartState.MatchData match = PokeKartState.match();
        if (match == null) {
            // Dropping the cached index when the match disappears stops a finished match's
            // standings from being held until the next match arrives.
            indexedMatch = null;
            indexedStandings = Map.of();
        }
        // Leaves early only when there are no boxes or pads and there is no running match or
        // active edit session; an edit session on a non-running match still falls through so its
        // boxes and pads are drawn.
        if (boxes.isEmpty() && pads.isEmpty() && (match == null || (!"RUNNING".equals(match.status) && !PokeKartEditSession.isActive()))) return;

        class_4587 matrices = context.matrixStack();
        class_243 camera = context.camera().method_19326();
        class_4597 consumers = context.consumers();
        // Match timing (respawns, reveals, rocket expiry) is checked against the server-aligned
        // clock, while the spin and bob below use the local clock because they are purely visual.
        long now = PokeKartState.serverNowMs();
        // One full turn every 4000 ms: at 1000 ms into the cycle the spin is 1000 / 4000 * 360 =
        // 90 degrees.
        float spin = (System.currentTimeMillis() % 4000L) / 4000.0F * 360.0F;
        for (BoxVisual box : boxes) {
            // Objects more than 128 blocks away are skipped by comparing squared distance with 128
            // * 128, which avoids a square root.
            if (camera.method_1025(box.position) > 128.0 * 128.0) continue;
            // Vertical bob of plus or minus 0.1 with a period of about 2 * pi * 280, roughly 1759
            // ms; the index * 173 ms shift keeps neighbouring boxes out of step.
            double bob = Math.sin((System.currentTimeMillis() + box.index * 173L) / 280.0) * 0.1;
            // The box floats 0.82 above its stored point, and each index adds 29 degrees of yaw so
            // boxes do not spin in unison.
            renderMysteryBox(matrices, consumers, box.position.method_1031(0.0, 0.82 + bob, 0.0), camera, spin + box.index * 29.0F, 0.98F);
        }
        for (PadVisual pad : pads) {
            if (camera.method_1025(pad.position) > 128.0 * 128.0) continue;
            renderBoostPad(matrices, consumers, pad, camera);
        }

        // Everything past here reads racers, hazards and projectiles, which only exist while a
        // match is RUNNING.
        if (match == null || !"RUNNING".equals(match.status)) return;
        // Cached map from standing uuid to standing, rebuilt only when the match object changes.
        Map<String, PokeKartState.Standing> standingsByUuid = standingsByUuid(match);
        // Shared map cleared and refilled every frame, keyed by the normalized id string of each
        // player in the client world.
        Map<String, class_742> playersByUuid = FRAME_PLAYERS;
        playersByUuid.clear();
        for (class_742 player : client.field_1687.method_18456()) {
            playersByUuid.put(normalize(player.method_5845()), player);
        }
        // Hazard shells and other hazards use separate sprites; any type that is not a shell or
        // "mushroom" falls back to the banana texture.
        for (PokeKartState.Hazard hazard : match.hazards) {
            if (!sameDimension(hazard.dimension(), dimension) || camera.method_1025(hazard.position()) > 128.0 * 128.0) continue;
            if ("green_shell".equals(hazard.type()) || "red_shell".equals(hazard.type())) {
                int color = "red_shell".equals(hazard.type()) ? PokeKartItemType.RED_SHELL.color : PokeKartItemType.GREEN_SHELL.color;
                // The hash of the hazard id adds a fixed angle per hazard, so resting shells turn
                // slowly (0.35 of the spin rate) but keep different orientations.
                renderShellSprite(client, matrices, consumers, hazard.position(), camera, 0.74F, color, spin * 0.35F + (hazard.id().hashCode() % 360));
            } else {
                class_2960 texture = "mushroom".equals(hazard.type()) ? MUSHROOM_TEXTURE : BANANA_TEXTURE;
                renderHazardSprite(client, matrices, consumers, hazard.position(), camera, 0.86F, texture);
            }
        }
        for (PokeKartState.Projectile projectile : match.projectiles) {
            if (!sameDimension(projectile.dimension(), dimension)) continue;
            // The drawn position comes from the item manager for this server time, and the
            // distance cull runs on that position rather than on the stored one.
            class_243 position = PokeKartItemManager.renderedProjectilePosition(projectile, match, now);
            if (camera.method_1025(position) > 128.0 * 128.0) continue;
            int color = switch (projectile.type()) {
                case "red_shell" -> PokeKartItemType.RED_SHELL.color;
                case "blue_shell" -> PokeKartItemType.BLUE_SHELL.color;
                default -> PokeKartItemType.GREEN_SHELL.color;
            };
            // Shells in flight spin at twice the box rate, one turn every 2000 ms; projectile
            // types other than red or blue take the green colour.
            renderShellSprite(client, matrices, consumers, position, camera, 0.82F, color, spin * 2.0F);
        }
        // Both per-player passes walk the same players map, so only players present in the client
        // world and holding a matching standing get drawn.
        renderHeldDefenses(client, matrices, consumers, standingsByUuid, playersByUuid, camera, now);
        renderActiveRockets(client, matrices, consumers, standingsByUuid, playersByUuid, camera, now);
    }

    /**
     * Standings index cached by match object identity; it stays valid only while a MatchData
     * instance's standings list is not changed in place.
     */
    private static PokeKartState.MatchData indexedMatch;
    private static Map<String, PokeKartState.Standing> indexedStandings = Map.of();
    /**
     * One shared instance each, cleared and refilled on each frame; a list or map handed out by
     * boxes, pads or onRender is overwritten by the next call.
     */
    private static final List<BoxVisual> FRAME_BOXES = new ArrayList<>();
    private static final List<PadVisual> FRAME_PADS = new ArrayList<>();
    private static final Map<String, class_742> FRAME_PLAYERS = new HashMap<>();

    /**
     * Compares with != on purpose so the index is rebuilt once per new match object, not every
     * frame; a later duplicate uuid replaces the earlier one.
     */
    private static Map<String, PokeKartState.Standing> standingsByUuid(PokeKartState.MatchData match) {
        if (indexedMatch != match) {
            Map<String, PokeKartState.Standing> rebuilt = new HashMap<>(match.standings.size());
            for (PokeKartState.Standing standing : match.standings) rebuilt.put(standing.uuid(), standing);
            // Map.copyOf returns an unmodifiable map, so the cached index cannot be changed by
            // callers.
            indexedStandings = Map.copyOf(rebuilt);
            indexedMatch = match;
        }
        return indexedStandings;
    }

    /**
     * Draws a rocket sprite over each racer whose rocket effect has not yet expired on the server
     * clock and whose standing is RACING.
     */
    private static void renderActiveRockets(class_310 client, class_4587 matrices, class_4597 consumers,
            Map<String, PokeKartState.Standing> standingsByUuid, Map<String, class_742> playersByUuid,
            class_243 camera, long now) {
        for (Map.Entry<String, class_742> entry : playersByUuid.entrySet()) {
            class_742 player = entry.getValue();
            PokeKartState.Standing standing = standingsByUuid.get(entry.getKey());
            if (standing == null || standing.effects().rocketUntilMs <= now || !"RACING".equals(standing.status())) continue;
            class_1297 anchor = player.method_5668();
            if (camera.method_1025(anchor.method_19538()) > 128.0 * 128.0) continue;
            // Height is the larger of the player's box centre and 0.2 above the anchor's box
            // centre, so the sprite stays level with a player riding something taller.
            class_243 position = new class_243(anchor.method_23317(), Math.max(player.method_5829().method_1005().field_1351, anchor.method_5829().method_1005().field_1351 + 0.2), anchor.method_23321());
            renderRocketSprite(client, matrices, consumers, position, camera, 1.35F);
        }
    }

    /**
     * Fills FRAME_BOXES either from the edit session or from the match; the edit path only applies
     * while the ITEM_BOXES layer is active.
     */
    private static List<BoxVisual> boxes(String dimension) {
        List<BoxVisual> result = FRAME_BOXES;
        result.clear();
        if (PokeKartEditSession.isActive() && PokeKartEditSession.getActiveLayer() == PokeKartEditSession.Layer.ITEM_BOXES) {
            int fallback = 0;
            // Raw edit snapshots are string-keyed maps, so every field goes through number with a
            // default and a missing dimension counts as matching any world.
            for (Map<String, Object> raw : PokeKartEditSession.itemBoxesSnapshot()) {
                String boxDimension = String.valueOf(raw.getOrDefault("dimension", ""));
                if (!sameDimension(boxDimension, dimension)) continue;
                // fallback++ runs for every box that passes the dimension check, even when an
                // index is present, so a missing index takes the position of that box in the
                // filtered order.
                result.add(new BoxVisual(number(raw.get("index"), fallback++), new class_243(number(raw.get("x"), 0.0), number(raw.get("y"), 0.0), number(raw.get("z"), 0.0))));
            }
            return result;
        }
        PokeKartState.MatchData match = PokeKartState.match();
        if (match == null) return result;
        long now = PokeKartState.serverNowMs();
        for (PokeKartState.ItemBox box : match.itemBoxes) {
            // A box taken by a racer reappears locally once its respawn time has passed, even
            // while available() is still false.
            if (!box.available() && now < box.respawnAtMs()) continue;
            if (!sameDimension(box.dimension(), dimension)) continue;
            result.add(new BoxVisual(box.index(), box.position()));
        }
        return result;
    }

    /**
     * Same two-source scheme as boxes, switched on the BOOST_PADS layer; edit data without width
     * or length gets a 2 by 2 pad facing yaw 0.
     */
    private static List<PadVisual> pads(String dimension) {
        List<PadVisual> result = FRAME_PADS;
        result.clear();
        if (PokeKartEditSession.isActive() && PokeKartEditSession.getActiveLayer() == PokeKartEditSession.Layer.BOOST_PADS) {
            int fallback = 0;
            for (Map<String, Object> raw : PokeKartEditSession.boostPadsSnapshot()) {
                String padDimension = String.valueOf(raw.getOrDefault("dimension", ""));
                if (!sameDimension(padDimension, dimension)) continue;
                result.add(new PadVisual((int) number(raw.get("index"), fallback++), new class_243(number(raw.get("x"), 0.0), number(raw.get("y"), 0.0), number(raw.get("z"), 0.0)),
                        (float) number(raw.get("yawDeg"), 0.0), (float) number(raw.get("width"), 2.0), (float) number(raw.get("length"), 2.0)));
            }
            return result;
        }
        PokeKartState.MatchData match = PokeKartState.match();
        // Pads belong to the match map, so a match without a map draws none.
        if (match == null || match.map == null) return result;
        for (PokeKartState.BoostPad pad : match.map.boostPads) {
            if (!sameDimension(pad.dimension(), dimension)) continue;
            result.add(new PadVisual(pad.index(), pad.position(), pad.yawDeg(), pad.width(), pad.length()));
        }
        return result;
    }

    /**
     * Shows a racer's revealed held item: bananas or single shells in a row behind the anchor, or
     * three green shells circling it; charges of zero or an unrevealed item draw nothing.
     */
    private static void renderHeldDefenses(class_310 client, class_4587 matrices, class_4597 consumers,
            Map<String, PokeKartState.Standing> standingsByUuid, Map<String, class_742> playersByUuid, class_243 camera, long now) {
        for (Map.Entry<String, class_742> entry : playersByUuid.entrySet()) {
            class_742 player = entry.getValue();
            PokeKartState.Standing standing = standingsByUuid.get(entry.getKey());
            if (standing == null || !"RACING".equals(standing.status()) || standing.itemRevealAtMs() > now || standing.itemCharges() <= 0) continue;
            String item = standing.heldItem();
            class_1297 anchor = player.method_5668();
            if (camera.method_1025(anchor.method_19538()) > 128.0 * 128.0) continue;
            // Yaw is converted from degrees so the trailing offset can use sin and cos directly.
            double yaw = Math.toRadians(anchor.method_36454());
            double anchorY = Math.max(player.method_23318() + 1.0, anchor.method_5829().method_1005().field_1351 + 0.1);
            class_243 center = new class_243(anchor.method_23317(), anchorY, anchor.method_23321());
            // For yaw 0 the offset is (0, 0, -1.55), placing items 1.55 blocks behind the facing
            // direction.
            class_243 behind = center.method_1031(Math.sin(yaw) * 1.55, 0.0, -Math.cos(yaw) * 1.55);
            if ("banana".equals(item) || "triple_banana".equals(item)) {
                // No more than three items are drawn however many charges remain.
                int count = Math.min(3, standing.itemCharges());
                for (int i = 0; i < count; i++) {
                    // Spreads items evenly along the side vector (cos yaw, 0, sin yaw): three give
                    // -0.55, 0 and 0.55, two give -0.275 and 0.275, one sits at 0.
                    double side = (i - (count - 1) / 2.0) * 0.55;
                    class_243 pos = behind.method_1031(Math.cos(yaw) * side, 0.0, Math.sin(yaw) * side);
                    renderHazardSprite(client, matrices, consumers, pos, camera, 0.70F, BANANA_TEXTURE);
                }
            } else if ("triple_green_shell".equals(item)) {
                // Shells orbit the player instead of trailing behind.
                int count = Math.min(3, standing.itemCharges());
                // A player 0.6 wide gives 0.3 + 0.72 = 1.02, so the 1.25 floor applies; only
                // anchors wider than 1.06 push the ring outward.
                double radius = Math.max(1.25, anchor.method_17681() * 0.5 + 0.72);
                // The phase advances one radian per 650 ms, a full orbit every 2 * pi * 650,
                // roughly 4084 ms.
                double phase = now / 650.0;
                for (int slot = 0; slot < count; slot++) {
                    // Slots sit 120 degrees apart, so fewer than three shells leave a visible gap
                    // in the ring.
                    double angle = phase + slot * Math.PI * 2.0 / 3.0;
                    double bob = Math.sin(phase * 1.7 + slot * 2.1) * 0.045;
                    class_243 pos = center.method_1031(Math.cos(angle) * radius, 0.10 + bob, Math.sin(angle) * radius);
                    renderShellSprite(client, matrices, consumers, pos, camera, 0.76F, PokeKartItemType.GREEN_SHELL.color, 0.0F);
                }
            } else if (isHeldShell(item)) {
                int count = Math.min(3, standing.itemCharges());
                // Triple green shells are handled above, so this branch draws green, red and blue
                // single shells tinted by the colour of their item type.
                int color = PokeKartItemType.fromId(item).color;
                for (int i = 0; i < count; i++) {
                    double side = (i - (count - 1) / 2.0) * 0.58;
                    class_243 pos = behind.method_1031(Math.cos(yaw) * side, 0.05, Math.sin(yaw) * side);
                    renderShellSprite(client, matrices, consumers, pos, camera, 0.72F, color, 0.0F);
                }
            }
        }
    }

    /**
     * Single and triple shell ids count as held shells.
     */
    private static boolean isHeldShell(String item) {
        return "green_shell".equals(item) || "triple_green_shell".equals(item) || "red_shell".equals(item) || "blue_shell".equals(item);
    }

    private static class_243 projectilePosition(PokeKartState.Projectile projectile, long now, Map<String, class_742> playersByUuid) {
        if ("green_shell".equals(projectile.type()) || ("red_shell".equals(projectile.type()) && projectile.targetUuid().isBlank())) {
            return PokeKartItemManager.renderedProjectilePosition(projectile);
        }
        class_742 targetPlayer = playersByUuid.get(projectile.targetUuid());
        class_243 target = targetPlayer == null ? null : targetPlayer.method_19538().method_1031(0.0, 0.65, 0.0);
        if (target == null || projectile.hitAtMs() <= projectile.createdAtMs()) return projectile.position();
        double progress = Math.max(0.0, Math.min(1.0,
                (double) (now - projectile.createdAtMs()) / (projectile.hitAtMs() - projectile.createdAtMs())));
        double eased = 1.0 - Math.pow(1.0 - progress, 2.0);
        class_243 position = projectile.position().method_35590(target, eased);
        if ("blue_shell".equals(projectile.type())) {
            position = position.method_1031(0.0, Math.sin(progress * Math.PI) * 2.4, 0.0);
        }
        return position;
    }

    /**
     * Draws a unit cube centred on the origin, then scales it; scale 0.98 gives a box 0.98 blocks
     * wide.
     */
    private static void renderMysteryBox(class_4587 matrices, class_4597 consumers, class_243 position, class_243 camera, float yaw, float scale) {
        matrices.method_22903();
        // Positions are relative to the camera, so the world point is offset by the camera
        // position before drawing.
        matrices.method_22904(position.field_1352 - camera.field_1352, position.field_1351 - camera.field_1351, position.field_1350 - camera.field_1350);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        matrices.method_22905(scale, scale, scale);
        class_4587.class_4665 entry = matrices.method_23760();
        var buffer = consumers.getBuffer(class_1921.method_23580(ITEM_BOX_TEXTURE));
        // Half the edge length of the unscaled cube.
        float h = 0.5F;
        // Each face lists its corners so that they wind counterclockwise seen from the side its
        // normal points to; keep that order when editing.
        cubeFace(entry, buffer, -h, -h, h, h, -h, h, h, h, h, -h, h, h, 0.0F, 0.0F, 1.0F);
        cubeFace(entry, buffer, h, -h, -h, -h, -h, -h, -h, h, -h, h, h, -h, 0.0F, 0.0F, -1.0F);
        cubeFace(entry, buffer, h, -h, h, h, -h, -h, h, h, -h, h, h, h, 1.0F, 0.0F, 0.0F);
        cubeFace(entry, buffer, -h, -h, -h, -h, -h, h, -h, h, h, -h, h, -h, -1.0F, 0.0F, 0.0F);
        cubeFace(entry, buffer, -h, h, h, h, h, h, h, h, -h, -h, h, -h, 0.0F, 1.0F, 0.0F);
        cubeFace(entry, buffer, -h, -h, -h, h, -h, -h, h, -h, h, -h, -h, h, 0.0F, -1.0F, 0.0F);
        // Pops what was pushed at the start, leaving the stack as the caller gave it.
        matrices.method_22909();
    }

    /**
     * Draws a single flat quad in the XZ plane, width along x and length along z, turned by the
     * pad's yaw.
     */
    private static void renderBoostPad(class_4587 matrices, class_4597 consumers, PadVisual pad, class_243 camera) {
        matrices.method_22903();
        // Lifted 0.015 so the quad sits just above a surface at the pad's height instead of lying
        // in the same plane.
        matrices.method_22904(pad.position.field_1352 - camera.field_1352, pad.position.field_1351 - camera.field_1351 + 0.015, pad.position.field_1350 - camera.field_1350);
        // The yaw is negated before rotation, so a positive yawDeg turns the pad the opposite way
        // to the rotation helper's positive direction.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(-pad.yawDeg));
        class_4587.class_4665 entry = matrices.method_23760();
        var buffer = consumers.getBuffer(class_1921.method_23580(BOOST_PAD_TEXTURE));
        float halfW = pad.width * 0.5F;
        float halfL = pad.length * 0.5F;
        // With the default 2 by 2 size the corners reach one block out on each axis; u runs 0 to 1
        // across the width and v runs 0 to 1 from +z to -z, with the normal pointing up.
        cubeVertex(entry, buffer, -halfW, 0.0F, halfL, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F);
        cubeVertex(entry, buffer, halfW, 0.0F, halfL, 1.0F, 0.0F, 0.0F, 1.0F, 0.0F);
        cubeVertex(entry, buffer, halfW, 0.0F, -halfL, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F);
        cubeVertex(entry, buffer, -halfW, 0.0F, -halfL, 0.0F, 1.0F, 0.0F, 1.0F, 0.0F);
        matrices.method_22909();
    }

    /**
     * Emits four corners of one quad, mapping the whole texture: the first two corners take v = 1
     * and the last two v = 0.
     */
    private static void cubeFace(class_4587.class_4665 entry, class_4588 buffer,
            float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4,
            float nx, float ny, float nz) {
        cubeVertex(entry, buffer, x1, y1, z1, 0.0F, 1.0F, nx, ny, nz);
        cubeVertex(entry, buffer, x2, y2, z2, 1.0F, 1.0F, nx, ny, nz);
        cubeVertex(entry, buffer, x3, y3, z3, 1.0F, 0.0F, nx, ny, nz);
        cubeVertex(entry, buffer, x4, y4, z4, 0.0F, 0.0F, nx, ny, nz);
    }

    /**
     * Writes one vertex through the current pose with white colour, full alpha, the given UV and
     * normal, and the same fixed overlay and light values used by every quad here.
     */
    private static void cubeVertex(class_4587.class_4665 entry, class_4588 buffer,
            float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // The chain sets position, colour, texture coordinate, overlay, light and normal in that
        // order for each vertex.
        buffer.method_22918(entry.method_23761(), x, y, z).method_1336(255, 255, 255, 255).method_22913(u, v)
                .method_22922(class_4608.field_21444).method_60803(15728880)
                .method_60831(entry, nx, ny, nz);
    }

    /**
     * Draws a 1.3 by 1.3 quad whose bottom edge lies at the position, so the sprite stands on the
     * point; scale shrinks it, 0.86 giving about 1.12 blocks.
     */
    private static void renderHazardSprite(class_310 client, class_4587 matrices, class_4597 consumers, class_243 position, class_243 camera, float scale, class_2960 texture) {
        matrices.method_22903();
        matrices.method_22904(position.field_1352 - camera.field_1352, position.field_1351 - camera.field_1351, position.field_1350 - camera.field_1350);
        // Every sprite takes the orientation returned by client.method_1561().method_24197(), so
        // all sprites share one facing for the frame.
        matrices.method_22907(client.method_1561().method_24197());
        matrices.method_22905(scale, scale, scale);
        class_4587.class_4665 entry = matrices.method_23760();
        var buffer = consumers.getBuffer(class_1921.method_23580(texture));
        // Corners run bottom-left, bottom-right, top-right, top-left, with v = 1 at the bottom so
        // the image is upright.
        buffer.method_22918(entry.method_23761(), -0.65F, 0.0F, 0.0F).method_1336(255, 255, 255, 255).method_22913(0.0F, 1.0F).method_22922(class_4608.field_21444).method_60803(15728880).method_60831(entry, 0.0F, 0.0F, -1.0F);
        buffer.method_22918(entry.method_23761(), 0.65F, 0.0F, 0.0F).method_1336(255, 255, 255, 255).method_22913(1.0F, 1.0F).method_22922(class_4608.field_21444).method_60803(15728880).method_60831(entry, 0.0F, 0.0F, -1.0F);
        buffer.method_22918(entry.method_23761(), 0.65F, 1.3F, 0.0F).method_1336(255, 255, 255, 255).method_22913(1.0F, 0.0F).method_22922(class_4608.field_21444).method_60803(15728880).method_60831(entry, 0.0F, 0.0F, -1.0F);
        buffer.method_22918(entry.method_23761(), -0.65F, 1.3F, 0.0F).method_1336(255, 255, 255, 255).method_22913(0.0F, 0.0F).method_22922(class_4608.field_21444).method_60803(15728880).method_60831(entry, 0.0F, 0.0F, -1.0F);
        matrices.method_22909();
    }

    /**
     * Same 1.3 quad as the hazard sprite, tinted by an RGB colour and given an extra roll.
     */
    private static void renderShellSprite(class_310 client, class_4587 matrices, class_4597 consumers, class_243 position, class_243 camera, float scale, int color, float rotation) {
        matrices.method_22903();
        matrices.method_22904(position.field_1352 - camera.field_1352, position.field_1351 - camera.field_1351, position.field_1350 - camera.field_1350);
        matrices.method_22907(client.method_1561().method_24197());
        // Applied after the shared orientation, so the roll turns the quad within its own plane.
        matrices.method_22907(class_7833.field_40718.rotationDegrees(rotation));
        matrices.method_22905(scale, scale, scale);
        class_4587.class_4665 entry = matrices.method_23760();
        // Unpacks 0xRRGGBB: 0x33CC33 gives r = 51, g = 204, b = 51; bits above 24 are ignored.
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        var buffer = consumers.getBuffer(class_1921.method_23580(SHELL_TEXTURE));
        buffer.method_22918(entry.method_23761(), -0.65F, 0.0F, 0.0F).method_1336(r, g, b, 255).method_22913(0.0F, 1.0F).method_22922(class_4608.field_21444).method_60803(15728880).method_60831(entry, 0.0F, 0.0F, -1.0F);
        buffer.method_22918(entry.method_23761(), 0.65F, 0.0F, 0.0F).method_1336(r, g, b, 255).method_22913(1.0F, 1.0F).method_22922(class_4608.field_21444).method_60803(15728880).method_60831(entry, 0.0F, 0.0F, -1.0F);
        buffer.method_22918(entry.method_23761(), 0.65F, 1.3F, 0.0F).method_1336(r, g, b, 255).method_22913(1.0F, 0.0F).method_22922(class_4608.field_21444).method_60803(15728880).method_60831(entry, 0.0F, 0.0F, -1.0F);
        buffer.method_22918(entry.method_23761(), -0.65F, 1.3F, 0.0F).method_1336(r, g, b, 255).method_22913(0.0F, 0.0F).method_22922(class_4608.field_21444).method_60803(15728880).method_60831(entry, 0.0F, 0.0F, -1.0F);
        matrices.method_22909();
    }

    /**
     * Draws a wider 1.8 by 0.9 quad centred on the position, with alpha 238 of 255 so the rocket
     * is slightly see-through.
     */
    private static void renderRocketSprite(class_310 client, class_4587 matrices, class_4597 consumers, class_243 position, class_243 camera, float scale) {
        matrices.method_22903();
        matrices.method_22904(position.field_1352 - camera.field_1352, position.field_1351 - camera.field_1351, position.field_1350 - camera.field_1350);
        matrices.method_22907(client.method_1561().method_24197());
        matrices.method_22905(scale, scale, scale);
        class_4587.class_4665 entry = matrices.method_23760();
        var buffer = consumers.getBuffer(class_1921.method_23580(ROCKET_TEXTURE));
        buffer.method_22918(entry.method_23761(), -0.90F, -0.45F, 0.0F).method_1336(255, 255, 255, 238).method_22913(0.0F, 1.0F).method_22922(class_4608.field_21444).method_60803(15728880).method_60831(entry, 0.0F, 0.0F, -1.0F);
        buffer.method_22918(entry.method_23761(), 0.90F, -0.45F, 0.0F).method_1336(255, 255, 255, 238).method_22913(1.0F, 1.0F).method_22922(class_4608.field_21444).method_60803(15728880).method_60831(entry, 0.0F, 0.0F, -1.0F);
        buffer.method_22918(entry.method_23761(), 0.90F, 0.45F, 0.0F).method_1336(255, 255, 255, 238).method_22913(1.0F, 0.0F).method_22922(class_4608.field_21444).method_60803(15728880).method_60831(entry, 0.0F, 0.0F, -1.0F);
        buffer.method_22918(entry.method_23761(), -0.90F, 0.45F, 0.0F).method_1336(255, 255, 255, 238).method_22913(0.0F, 0.0F).method_22922(class_4608.field_21444).method_60803(15728880).method_60831(entry, 0.0F, 0.0F, -1.0F);
        matrices.method_22909();
    }

    /**
     * Lenient dimension match used for every filter in this class.
     */
    private static boolean sameDimension(String a, String b) {
        // A null or blank side matches any world, so objects without a dimension show everywhere.
        if (a == null || a.isBlank() || b == null || b.isBlank()) return true;
        // Two namespaced ids must match in full, so "a:x" and "b:x" differ; the comparison ignores
        // case.
        if (a.contains(":") && b.contains(":")) return a.equalsIgnoreCase(b);
        // If only one side is namespaced, the parts after the colon are compared:
        // "minecraft:overworld" matches "overworld".
        return shortDimension(a).equalsIgnoreCase(shortDimension(b));
    }

    /**
     * Drops everything up to and including the first colon; a value without a colon comes back
     * unchanged.
     */
    private static String shortDimension(String value) {
        int colon = value.indexOf(':');
        return colon >= 0 ? value.substring(colon + 1) : value;
    }

    /**
     * Lower-cases an id and strips its dashes, turning null into the empty string.
     */
    private static String normalize(String uuid) {
        return uuid == null ? "" : uuid.replace("-", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Reads a loosely typed value: a Number directly, anything else as text, so "12.5" gives 12.5.
     */
    private static double number(Object value, double fallback) {
        if (value instanceof Number number) return number.doubleValue();
        // A null value becomes "null", which fails to parse and returns the fallback, as does any
        // other unparseable text.
        try { return Double.parseDouble(String.valueOf(value)); } catch (Exception ignored) { return fallback; }
    }
    private static final double MAX_RENDER_DISTANCE_SQ = 128.0 * 128.0;

    /**
     * Position and index of one box to draw; the index varies its bob phase and yaw.
     */
    private record BoxVisual(int index, class_243 position) {
        /**
         * Accepts the double that number returns and truncates it toward zero, so 3.9 becomes
         * index 3.
         */
        private BoxVisual(double index, class_243 position) { this((int) index, position); }
    }
    /**
     * A boost pad as drawn: centre, yaw in degrees, and full width and length in blocks.
     */
    private record PadVisual(int index, class_243 position, float yawDeg, float width, float length) {}
}
