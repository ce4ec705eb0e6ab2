/*
 * Client-side targeting and right-click dispatch for world objects. getTargeted takes the world
 * objects cached within 128 blocks of the eye in the current dimension and drops the ones that
 * cannot be targeted. It casts the look ray against each remaining object's shape and keeps the
 * nearest hit, unless a vanilla block hit is nearer. onInteract takes that target and applies the
 * right-click gates in order: the global-structure gate, the cooldown, the session check, the
 * arena tool, bindings, ground items, notes and item requirements. handleInteraction then routes
 * by quest step, puzzle, object type and finally interactionType. Arena-related decisions read the
 * shared static state ArenaAttemptState.current and ArenaManager.activeArena. Asynchronous results
 * reach the screen again through mc.execute.
 */
package net.velneza.world;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.velneza.VelneZaMod;
import net.velneza.annonces.AnnonceBoardScreen;
import net.velneza.annonces.AnnoncesApi;
import net.velneza.arena.ArenaManager;
import net.velneza.arena.StructureGroundItemState;
import net.velneza.arena.StructureWayPadDescriptor;
import net.velneza.arena.gui.ArenaReceptionistScreen;
import net.velneza.auction.AuctionManager;
import net.velneza.backpack.PokemonBackpackScreen;
import net.velneza.client.gui.LeagueEventScreen;
import net.velneza.client.gui.LeagueTournamentScreen;
import net.velneza.client.gui.OnyxOsScreen;
import net.velneza.community.CommunityBoardOpener;
import net.velneza.community.CommunityBoardRoute;
import net.velneza.data.LeagueData;
import net.velneza.data.LeagueEvent;
import net.velneza.dressing.gui.DressingScreen;
import net.velneza.leaderboard.LeaderboardScreen;
import net.velneza.loupgarou.LoupGarouMenuScreen;
import net.velneza.network.GoogleSheetsSync;
import net.velneza.npc.DialogueScreen;
import net.velneza.npc.NpcData;
import net.velneza.pokekart.PokeKartMenuScreen;
import net.velneza.pokevent.PokeventVaultKeypadScreen;
import net.velneza.portalteams.PortalDungeonNpcScreen;
import net.velneza.shop.ShopScreen;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_437;

/**
 * Handles detection and interaction with World Objects.
 * Uses ray-sphere and ray-box intersections for targeting.
 */
public class WorldObjectInteractionHandler {

    /**
     * Get the World Object the player is currently looking at.
     * Returns null if no object is targeted.
     */
    public static WorldObjectData getTargeted(class_310 mc) {
        // Nothing can be targeted without both mc.field_1724 and mc.field_1687, so the method
        // returns null rather than dereferencing them below.
        if (mc.field_1724 == null || mc.field_1687 == null) return null;

        // playerEye is the origin of every ray test below, and lookDir is its direction; every
        // returned distance t is measured along this ray from playerEye.
        class_243 playerEye = mc.field_1724.method_33571();
        class_243 lookDir = mc.field_1724.method_5828(1.0f);

        WorldObjectData bestTarget = null;
        double bestDistance = Double.MAX_VALUE;

        // The dimension key string and the horizontal eye coordinates (field_1352 and field_1350)
        // pick the candidate list; field_1351 is not passed, so height plays no part in the 128
        // radius query.
        String currentDim = mc.field_1687.method_27983().method_29177().toString();
        List<WorldObjectData> nearby = WorldObjectCache.getActiveNear(currentDim, playerEye.field_1352, playerEye.field_1350, 128);

        for (WorldObjectData wo : nearby) {
            // Hidden ground items, bound custom blocks and invisible objects are never targeted
            if (StructureGroundItemState.hidden(wo)) continue;
            // A custom_block whose customBlockMode is BOUND_BLOCK is skipped by case-insensitive
            // comparison of both fields, so "Custom_Block" with "bound_block" is skipped too.
            if ("custom_block".equalsIgnoreCase(wo.type)
                    && "BOUND_BLOCK".equalsIgnoreCase(wo.customBlockMode)) continue;
            if (wo.isInvisible) continue;
            // The arena gating below only applies to objects with a real interaction: a null,
            // empty or "none" interactionType falls straight through to shape testing.
            if (wo.interactionType != null && !"none".equalsIgnoreCase(wo.interactionType)
                    && !wo.interactionType.isEmpty()) {
                // An object counts as an arena interaction either by its interactionType or by an
                // objectId prefixed "gym_", so a gym object with any other non-empty interaction
                // type is still gated.
                boolean isArenaQ = "arena_interact".equalsIgnoreCase(wo.interactionType)
                        || (wo.objectId != null && wo.objectId.startsWith("gym_"));

                boolean arenaStarted = net.velneza.arena.ArenaAttemptState.current.inProgress
                        && net.velneza.arena.ArenaManager.activeArena != null;

                // Looks up the object's own Structure definition; a null structureId or a cache
                // miss leaves arena null and therefore passive false.
                net.velneza.arena.ArenaDefinition arena = wo.structureId == null
                        ? null
                        : net.velneza.arena.ArenaCache.get(wo.structureId);
                // Any runtime mode other than TRIAL_ONLY makes the Structure passive, which lets
                // its arena objects be targeted while no attempt is running.
                boolean passive = arena != null
                        && !"TRIAL_ONLY".equals(arena.normalizedRuntimeMode());
                // Rules for gated arena objects without allowOutsideAttempt: no attempt and not
                // passive means skip; passive with no attempt falls through to targeting; during
                // an attempt, passive is ignored and the object must match an active quest step.
                if (isArenaQ && !wo.allowOutsideAttempt) {
                    if (!arenaStarted && !passive) continue;
                    // The match compares targetWoId case-insensitively with objectId and then with
                    // id, over the quest steps of the running arena only, so an arena object
                    // belonging to another Structure is skipped during an attempt unless it is an
                    // active step target there.
                    if (arenaStarted) {
                        boolean isCurrentPuzzle = false;
                        for (net.velneza.arena.ArenaQuestStep s : net.velneza.arena.ArenaManager.activeArena.questSteps) {
                            if (net.velneza.arena.ArenaManager.isStepActive(s, net.velneza.arena.ArenaManager.activeArena) &&
                                    ((wo.objectId != null && wo.objectId.equalsIgnoreCase(s.targetWoId)) || (wo.id != null && wo.id.equalsIgnoreCase(s.targetWoId)))) {
                                isCurrentPuzzle = true;
                                break;
                            }
                        }
                        if (!isCurrentPuzzle) continue;
                    }
                }
            }

            // The shape tests below run in this order and each ends with continue, so the first
            // matching kind wins; for example, an "image" object whose objectId starts with
            // "billboard_" is tested as a billboard.
            boolean isCustomBlock = "custom_block".equalsIgnoreCase(wo.type);
            boolean isStructureNote = "structure_note".equalsIgnoreCase(wo.type);
            boolean isStructureGroundItem = "structure_ground_item".equalsIgnoreCase(wo.type);
            boolean isStructureWayPad = "structure_way_pad".equalsIgnoreCase(wo.type);
            boolean isBillboard = "billboard".equalsIgnoreCase(wo.type)
                    || (wo.objectId != null && wo.objectId.startsWith("billboard_"));
            boolean isImage = "image".equalsIgnoreCase(wo.type) || "auction_panel".equalsIgnoreCase(wo.type)
                    || "coat_of_arms".equalsIgnoreCase(wo.type) || "tournament_board".equalsIgnoreCase(wo.type);

            // The sphere and billboard centres snap x and z to the middle of the block column:
            // wo.x = 12.8 gives cx = 12.5, and wo.x = -0.3 gives cx = -0.5 because floor rounds
            // downward.
            double cx = Math.floor(wo.x) + 0.5;
            double cz = Math.floor(wo.z) + 0.5;
            // ry puts the billboard box origin 0.45 below wo.y; only the billboard branch uses it.
            double ry = wo.y - 0.45;

            if (isCustomBlock) {
                // Oriented voxel raycast so a rotated block exposes its real face.
                double t = StructureCustomBlockGeometry.raycast(wo, playerEye, lookDir, 5.0);
                // Each shape branch accepts a hit only if t is non-negative, nearer than the best
                // hit so far and not hidden behind the crosshair block; the 5.0 reach limit is
                // passed into the geometry helper here instead of being rechecked.
                if (t >= 0 && t < bestDistance && !isOccluded(mc, playerEye, t)) {
                    bestDistance = t;
                    bestTarget = wo;
                }
                continue;
            }

            if (isStructureNote) {
                // Notes follow the same acceptance rule as custom blocks, with their own geometry
                // helper and the same 5.0 reach argument.
                double t = StructureNoteGeometry.raycast(wo, playerEye, lookDir, 5.0);
                if (t >= 0 && t < bestDistance && !isOccluded(mc, playerEye, t)) {
                    bestDistance = t;
                    bestTarget = wo;
                }
                continue;
            }

            if (isStructureGroundItem) {
                // Ground items that reach this point were not hidden by StructureGroundItemState,
                // so they stay targetable even though onInteract only answers them with a message.
                double t = StructureGroundItemGeometry.raycast(wo, playerEye, lookDir, 5.0);
                if (t >= 0 && t < bestDistance && !isOccluded(mc, playerEye, t)) {
                    bestDistance = t;
                    bestTarget = wo;
                }
                continue;
            }

            if (isStructureWayPad) {
                // The way pad is tested as an axis-aligned slab centred on the exact object
                // position, with no yaw rotation; both the eye and the unrotated lookDir are used
                // in world orientation.
                StructureWayPadDescriptor descriptor =
                        StructureWayPadDescriptor.from(wo.structureWayPad);
                class_243 localEye = new class_243(
                        playerEye.field_1352 - wo.x,
                        playerEye.field_1351 - wo.y,
                        playerEye.field_1350 - wo.z);
                // The pad is square in x and z: a descriptor size of 2 gives half = 1, so the box
                // spans -1..1 on x and z and -0.04..0.12 on y, relative to wo.x, wo.y and wo.z.
                float half = descriptor.size * 0.5f;
                // intersectAABBDistance returns -1 on a miss and 0 when the eye is inside the box,
                // so the t >= 0 test below accepts both a real hit and an eye inside the pad.
                double t = intersectAABBDistance(localEye, lookDir,
                        -half, -0.04f, -half, half, 0.12f, half);
                if (t >= 0 && t < 5.0 && t < bestDistance
                        && !isOccluded(mc, playerEye, t)) {
                    bestDistance = t;
                    bestTarget = wo;
                }
                continue;
            }

            if (isBillboard) {
                // For billboards, use a local coordinate AABB transform to handle rotation
                double a = Math.toRadians(wo.yaw);
                double cosA = Math.cos(a);
                double sinA = Math.sin(a);

                // Let's create a slightly thicker bounding box center-at-origin system
                class_243 localEye = new class_243(playerEye.field_1352 - cx, playerEye.field_1351 - ry, playerEye.field_1350 - cz);
                // The direction is rotated with the same angle as the eye offset, so the ray stays
                // consistent in the object's local frame and the box can stay axis-aligned.
                class_243 localDir = new class_243(lookDir.field_1352, lookDir.field_1351, lookDir.field_1350);

                // Rotate by -yaw
                double rx = localEye.field_1352 * cosA - localEye.field_1350 * sinA;
                // With yaw = 90, cosA is 0 and sinA is 1, so a local offset (x, z) = (1, 0)
                // becomes (0, 1); the same mapping is applied to the direction below.
                double rz = localEye.field_1352 * sinA + localEye.field_1350 * cosA;
                localEye = new class_243(rx, localEye.field_1351, rz);
                double rdx = localDir.field_1352 * cosA - localDir.field_1350 * sinA;
                double rdz = localDir.field_1352 * sinA + localDir.field_1350 * cosA;
                localDir = new class_243(rdx, localDir.field_1351, rdz);

                // Billboard is an AABB from (-1, 0, -0.2) to (1, 2.5, 0.2) scaled
                float s = (float) wo.scale;
                // Scale multiplies every box bound except the y floor: scale 2 gives x -2..2, y
                // 0..5 and z -0.4..0.4 around (cx, ry, cz).
                double t = intersectAABBDistance(localEye, localDir, -1.0f * s, 0.0f, -0.2f * s, 1.0f * s, 2.5f * s, 0.2f * s);
                if (t >= 0 && t < 5.0 && t < bestDistance && !isOccluded(mc, playerEye, t)) {
                    bestDistance = t;
                    bestTarget = wo;
                }
                continue;
            }

            if (isImage) {
                // For plane images, use a precise local coordinate AABB raycast
                double a = Math.toRadians(wo.yaw);
                double cosA = Math.cos(a);
                double sinA = Math.sin(a);

                // Unlike billboards, images and boards use the exact wo.x, wo.y and wo.z as the
                // local origin, with no block snapping and no vertical offset.
                class_243 localEye = new class_243(playerEye.field_1352 - wo.x, playerEye.field_1351 - wo.y, playerEye.field_1350 - wo.z);
                class_243 localDir = new class_243(lookDir.field_1352, lookDir.field_1351, lookDir.field_1350);

                // Rotate by -yaw
                double rx = localEye.field_1352 * cosA - localEye.field_1350 * sinA;
                double rz = localEye.field_1352 * sinA + localEye.field_1350 * cosA;
                localEye = new class_243(rx, localEye.field_1351, rz);
                double rdx = localDir.field_1352 * cosA - localDir.field_1350 * sinA;
                double rdz = localDir.field_1352 * sinA + localDir.field_1350 * cosA;
                localDir = new class_243(rdx, localDir.field_1351, rdz);

                // width and height are scaled before the box is built: width 2, height 1 and scale
                // 1.5 give w = 3 and h = 1.5, so the box spans x -1.5..1.5, y 0..1.5 and z
                // -0.15..0.15.
                float s = (float) wo.scale;
                float w = ((float) wo.width) * s;
                float h = ((float) wo.height) * s;
                // Cast a ray to an oriented plane that spans from y=0 to y=h
                double t = intersectAABBDistance(localEye, localDir, -w / 2.0f, 0.0f, -0.1f * s, w / 2.0f, h, 0.1f * s);
                if (t >= 0 && t < 5.0 && t < bestDistance && !isOccluded(mc, playerEye, t)) {
                    bestDistance = t;
                    bestTarget = wo;
                }
                continue;
            }

            // Standard spherical intersection for floor/wall/floating objects
            double yOff = (wo.placement == WorldObjectData.Placement.WALL
                    || wo.placement == WorldObjectData.Placement.FLOATING) ? 0.5 : 0.25;
            // The sphere centre is raised by yOff times the scale: a floor object at scale 2 has
            // its centre at wo.y + 0.5, and a wall or floating object at scale 2 has it at wo.y +
            // 1.0.
            double s = wo.scale;
            class_243 sphereCenter = new class_243(cx, wo.y + yOff * s, cz);

            // Quick distance check
            if (sphereCenter.method_1022(playerEye) > 6.0) continue;

            // The radius is 0.35 times the scale with a floor of 0.1: scale 1 gives 0.35, and
            // scale 0.2 gives 0.1 instead of 0.07.
            double radius = Math.max(0.1, 0.35 * s);
            // Only spheres whose centre is within 6.0 of the eye reach this test; the hit must
            // still lie under 5.0 along the ray and be nearer than the best target so far.
            double t = raySphereEntryDistance(sphereCenter, playerEye, lookDir, radius);
            if (t >= 0 && t < 5.0 && t < bestDistance) {
                if (!isOccluded(mc, playerEye, t)) {
                    bestDistance = t;
                    bestTarget = wo;
                }
            }
        }

        // The result is the object with the smallest accepted t over all branches, or null when no
        // candidate was hit.
        return bestTarget;
    }

    // --- Interaction cooldown ---
    private static long lastInteractTime = 0;

    /**
     * Check if the player right-click matches a World Object interaction.
     * Returns true if an object was clicked (to cancel the normal event).
     */
    public static boolean onInteract(class_310 mc, class_1268 hand) {
        // Returning false from the early checks lets the normal right-click proceed; every later
        // return true consumes the click, even when no action follows.
        if (mc.field_1724 == null) return false;
        // Only the class_1268.field_5808 hand is handled, so a second call for the other hand of
        // the same click returns false here.
        if (hand != class_1268.field_5808) return false;

        // Targeting is recomputed at click time rather than reused from rendering, so the clicked
        // object is always the one getTargeted picks now.
        WorldObjectData clicked = getTargeted(mc);
        if (clicked == null) return false;
        // A hidden component group releases the click back to vanilla instead of consuming it.
        if (net.velneza.arena.StructureComponentGroupState.hides(clicked)) return false;
        // Global interactions are refused unless an attempt is running for this object's own
        // Structure; String.valueOf turns a null structureId into "null", so the comparison never
        // dereferences it.
        if (isGlobalStructureInteraction(clicked)
                && (!net.velneza.arena.ArenaAttemptState.current.inProgress
                || net.velneza.arena.ArenaManager.activeArena == null
                || !String.valueOf(clicked.structureId).equals(
                        net.velneza.arena.ArenaManager.activeArena.canonicalId()))) {
            mc.field_1724.method_7353(class_2561.method_43470(
                    "§e[Structure] Cette interaction globale est disponible uniquement pendant l’épreuve."),
                    true);
            return true;
        }

        // Cooldown entre deux interactions
        long now = net.velneza.util.VelneZaTime.monotonicMillis();
        // Clicks less than 100 ms after the last accepted click are consumed with no action, and
        // so are clicks outside a session; lastInteractTime is only updated after both checks
        // pass.
        if (lastInteractTime > 0 && now - lastInteractTime < 100) return true; // soft-block rapid fire
        if (!net.velneza.client.session.SessionManager.checkAndWarn()) return true; // Bloquer si hors session
        
        if (clicked != null) {
            // The cooldown timestamp is stored before any branch runs, so even a click that later
            // fails an item requirement or opens nothing starts the next 100 ms window.
            lastInteractTime = now;
            VelneZaDiagnostics.info("[WorldObj] Clicked: {} ({})", clicked.name, clicked.id);

            // Outil d'arène : avec un lien Structure actif, cette action porte
            // exclusivement sur les composants de la Structure, jamais sur les
            // automatismes du WO.
            if (isArenaTool(mc.field_1724.method_5998(hand))) {
                // A null or whitespace-only structureId becomes "", which the isBlank check turns
                // into the "not affiliated" message.
                String arenaId = clicked.structureId == null
                        ? "" : clicked.structureId.trim();
                if (arenaId.isBlank()) {
                    mc.field_1724.method_7353(class_2561.method_43470(
                            "§c[VelneZa] Ce WO n'est affilié à aucune Structure."), false);
                    return true;
                }
                // Global admins search all arenas, other players only the arenas they own, so for
                // a non-admin a Structure they do not own ends in the "you do not manage" message.
                var fetch = net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin()
                        ? VelneZaMod.getArenaApiClient().fetchArenas()
                        : VelneZaMod.getArenaApiClient().fetchOwnedArenas();
                // The lookup finishes asynchronously; the method has already returned true, and
                // the editor or the message is posted to the client thread through mc.execute.
                fetch.thenAccept(list -> {
                    var arena = list.stream()
                            .filter(a -> arenaId.equals(a.canonicalId()))
                            .findFirst()
                            .orElse(null);
                    // openWorldObject is called with null as its first argument and false as its
                    // last, and receives the matched arena and the clicked object.
                    mc.execute(() -> {
                        if (arena != null) {
                            net.velneza.arena.gui.StructureComponentEditors
                                    .openWorldObject(null, arena, clicked, false);
                        } else {
                            mc.field_1724.method_7353(class_2561.method_43470(
                                    "§c[VelneZa] Vous ne gérez pas la Structure de ce WO."), false);
                        }
                    });
                }).exceptionally(ex -> {
                    // Any failure of the fetch future, including an exception thrown inside
                    // thenAccept, ends here with a generic ownership-check error shown on the
                    // client thread.
                    mc.execute(() -> mc.field_1724.method_7353(class_2561.method_43470(
                            "§c[VelneZa] Erreur lors de la vérification de propriété de l'objet."), false));
                    return null;
                });
                // While the arena tool is held, the object's own interaction never runs, not even
                // when the ownership check fails.
                return true;
            }

            // A binding handler that claims the object consumes the click before any type-specific
            // handling.
            if (net.velneza.arena.StructureBindingClient.handleWorldObject(clicked)) {
                return true;
            }
            if ("structure_ground_item".equalsIgnoreCase(clicked.type)) {
                // The ground item is never collected from this path: the click always ends with an
                // action-bar message, which is "not active yet" during its own attempt and "only
                // during its challenge" otherwise.
                boolean arenaObject = net.velneza.arena.ArenaAttemptState.current.inProgress
                        && net.velneza.arena.ArenaManager.activeArena != null
                        && String.valueOf(clicked.structureId).equals(
                        net.velneza.arena.ArenaManager.activeArena.canonicalId());
                mc.field_1724.method_7353(class_2561.method_43470(arenaObject
                        ? (net.velneza.util.LanguageUtil.isEnglish()
                        ? "§e[Structure] This item is not active yet."
                        : "§e[Structure] Cet objet n'est pas encore actif.")
                        : (net.velneza.util.LanguageUtil.isEnglish()
                        ? "§e[Structure] This item can only be collected during its challenge."
                        : "§e[Structure] Cet objet est récupérable uniquement pendant son épreuve.")),
                        true);
                return true;
            }
            if ("structure_note".equalsIgnoreCase(clicked.type)) {
                // Notes use the same own-attempt test as ground items; allowOutsideAttempt lets
                // them be read without a running attempt.
                boolean inAttempt = net.velneza.arena.ArenaAttemptState.current.inProgress
                        && net.velneza.arena.ArenaManager.activeArena != null
                        && String.valueOf(clicked.structureId).equals(
                        net.velneza.arena.ArenaManager.activeArena.canonicalId());
                if (!clicked.allowOutsideAttempt && !inAttempt) {
                    mc.field_1724.method_7353(class_2561.method_43470(
                            net.velneza.util.LanguageUtil.isEnglish()
                                    ? "§e[Structure] This note can only be read during its challenge."
                                    : "§e[Structure] Cette note est lisible uniquement pendant son épreuve."),
                            true);
                    return true;
                }
                // Reading a note always consumes the click, and discovery is left entirely to
                // StructureNoteDiscoveryClient.
                net.velneza.arena.StructureNoteDiscoveryClient.discover(clicked);
                return true;
            }

            // Vérification item requis
            boolean meetsItemReq = true;
            // Both identifiers must pass when present: a passing objectId still lets the else-if
            // check id, and a null objectId checks only id.
            if (clicked.objectId != null && !net.velneza.arena.ArenaManager.checkWorldObjectItemRequirement(clicked.objectId)) {
                meetsItemReq = false;
            } else if (clicked.id != null && !net.velneza.arena.ArenaManager.checkWorldObjectItemRequirement(clicked.id)) {
                meetsItemReq = false;
            }
            // A failed requirement consumes the click silently here; any feedback is left to
            // checkWorldObjectItemRequirement.
            if (!meetsItemReq) return true;

            // Every path that gets this far returns true, whether or not handleInteraction finds
            // anything to open.
            handleInteraction(clicked);
            return true;
        }

        return false;
    }

    /**
     * Vanilla blocks remain authoritative when they are closer than the
     * object. This keeps a portrait or image from appearing in front of a nearer wall.
     */
    private static boolean isOccluded(class_310 mc, class_243 eye,
                                      double objectDistance) {
        // Only a class_3965 result whose method_17783 is not field_1333 can occlude; any other
        // crosshair result lets the object win.
        if (mc.field_1765 instanceof class_3965 block
                && block.method_17783() != class_239.class_240.field_1333) {
            // The block must be more than 0.02 nearer to count: with a block hit at 3.0, an object
            // at 3.01 stays targetable, while one at 3.05 is occluded.
            return block.method_17784().method_1022(eye) + 0.02 < objectDistance;
        }
        return false;
    }

    /**
     * Whether the object carries an interaction that is only available during
     * a running attempt of its own Structure.
     */
    private static boolean isGlobalStructureInteraction(WorldObjectData object) {
        // The explicit globalInteraction flag wins first; otherwise every cached arena is scanned
        // for a quest step that makes this object global.
        if (object == null) return false;
        if (object.globalInteraction) return true;
        for (net.velneza.arena.ArenaDefinition arena :
                net.velneza.arena.ArenaCache.values()) {
            // Arenas that are not the object's own Structure, or that have no quest steps, are
            // skipped; a null structureId compares as "null" and matches no usual canonical id.
            if (!String.valueOf(object.structureId).equals(arena.canonicalId())
                    || arena.questSteps == null) continue;
            for (net.velneza.arena.ArenaQuestStep step : arena.questSteps) {
                // String.valueOf on both sides keeps null ids from throwing; the match is
                // case-insensitive on either id or objectId.
                if (step.globalDuringAttempt
                        && (String.valueOf(object.id).equalsIgnoreCase(String.valueOf(step.targetWoId))
                        || String.valueOf(object.objectId).equalsIgnoreCase(String.valueOf(step.targetWoId)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handle the interaction with a World Object based on its type.
     */
    private static void handleInteraction(WorldObjectData obj) {
        // The passive runtime gets the first chance at every interaction and stops all further
        // routing when it returns true.
        if (net.velneza.arena.StructurePassiveRuntimeClient.onWorldObjectInteract(obj)) {
            return;
        }
        // 1. Vérifier si c'est l'action spécifique requise par l'arène en cours
        if (net.velneza.arena.ArenaAttemptState.current.inProgress && net.velneza.arena.ArenaManager.activeArena != null) {
            // Only READER, INVOCATION_ALTAR, KEYPAD and PC_TERMINAL steps are handled here; other
            // active steps targeting this object fall through to puzzle and type routing.
            for (net.velneza.arena.ArenaQuestStep step : net.velneza.arena.ArenaManager.activeArena.questSteps) {
                // This match requires a non-null obj.id even when only objectId equals targetWoId,
                // so an object without an id never reaches the interactive step handler.
                if (net.velneza.arena.ArenaManager.isStepActive(step, net.velneza.arena.ArenaManager.activeArena) &&
                        obj.id != null && (obj.id.equalsIgnoreCase(step.targetWoId) || (obj.objectId != null && obj.objectId.equalsIgnoreCase(step.targetWoId)))) {

                    // Handle special interactive components (READER, ALTAR, KEYPAD, PC_TERMINAL)
                    if ("READER".equalsIgnoreCase(step.type) || "INVOCATION_ALTAR".equalsIgnoreCase(step.type) ||
                            "KEYPAD".equalsIgnoreCase(step.type) || "PC_TERMINAL".equalsIgnoreCase(step.type)) {
                        // The first matching active interactive step wins, and later steps are not
                        // looked at.
                        handleInteractiveStep(step, obj);
                        return;
                    }
                }
            }
        }

        // PUZZLE steps are matched through their source maps rather than targetWoId, so one object
        // can feed a puzzle without being a step target itself.
        if (net.velneza.arena.ArenaAttemptState.current.inProgress && net.velneza.arena.ArenaManager.activeArena != null) {
            for (net.velneza.arena.ArenaQuestStep step : net.velneza.arena.ArenaManager.activeArena.questSteps) {
                if ("PUZZLE".equalsIgnoreCase(step.type) && net.velneza.arena.ArenaManager.isStepActive(step, net.velneza.arena.ArenaManager.activeArena)) {
                    try {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        // The puzzle config is parsed again from completionCondition on every
                        // click; a null result or null sourceMaps skips the step.
                        net.velneza.arena.ArenaPuzzleConfig conf = gson.fromJson(step.completionCondition, net.velneza.arena.ArenaPuzzleConfig.class);
                        if (conf != null && conf.sourceMaps != null) {
                            net.velneza.arena.ArenaPuzzleConfig.PuzzleSourceMap matchedMap = null;
                            for (net.velneza.arena.ArenaPuzzleConfig.PuzzleSourceMap sm : conf.sourceMaps) {
                                // The first source map whose woId equals id or objectId, ignoring
                                // case, is used; its pieceIndex and displayMessage drive the
                                // puzzle handling.
                                if (sm.woId != null && (sm.woId.equalsIgnoreCase(obj.id) || sm.woId.equalsIgnoreCase(obj.objectId))) {
                                    matchedMap = sm;
                                    break;
                                }
                            }
                            if (matchedMap != null) {
                                handlePuzzleInteraction(step, conf, matchedMap, obj);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // A parse or handler failure is logged and the loop moves on to the next
                        // PUZZLE step instead of aborting the interaction.
                        VelneZaMod.LOGGER.error("Error handling puzzle WO interaction", e);
                    }
                }
            }
        }

        // From here on routing depends only on the object's own fields, checked in this order:
        // type, then billboard, then speaker, then interactionType.
        class_310 mc = class_310.method_1551();

        if ("arena_door".equalsIgnoreCase(obj.type)) {
            if (obj.id != null) {
                // A closed door forwards the click to ArenaManager; an open one only shows a
                // message, and a door without an id does nothing.
                if (!ArenaManager.isArenaDoorOpen(obj.id)) {
                    ArenaManager.onWorldObjectInteract(obj.id);
                } else if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43470("§a[Porte] La porte est déjà ouverte !"), true);
                }
            }
            return;
        }

        if ("structure_document_pc".equalsIgnoreCase(obj.type)) {
            // The documentary PC answers only during an attempt of its own Structure; otherwise an
            // action-bar message is shown and nothing is requested.
            if (!net.velneza.arena.ArenaAttemptState.current.inProgress
                    || net.velneza.arena.ArenaManager.activeArena == null
                    || !String.valueOf(obj.structureId).equals(
                    net.velneza.arena.ArenaManager.activeArena.canonicalId())) {
                if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(
                        "§e[Structure] Ce PC documentaire est disponible uniquement pendant son épreuve."), true);
                return;
            }
            // structureId and attemptId are read once here, so the follow-up screens receive the
            // same values as the request even if the attempt changes before the reply.
            String structureId = net.velneza.arena.ArenaManager.activeArena.canonicalId();
            String attemptId = net.velneza.arena.ArenaAttemptState.current.attemptId;
            // A null or blank objectId falls back to obj.id as the PC identifier.
            String objectId = obj.objectId == null || obj.objectId.isBlank() ? obj.id : obj.objectId;
            net.velneza.arena.StructureSecurityApi.pc(structureId, attemptId, objectId)
                    .thenAccept(data -> mc.execute(() -> {
                        // An error reply is mapped to localized text for two known codes; any
                        // other code is shown raw after the prefix.
                        if (data.has("error")) {
                            String rawError = data.get("error").getAsString();
                            String message = "structure_document_pc_not_in_attempt_revision"
                                    .equals(rawError)
                                    ? (net.velneza.util.LanguageUtil.isEnglish()
                                        ? "This PC belongs to a newer draft. Republish the Structure and start a new attempt."
                                        : "Ce PC appartient à un brouillon plus récent. Republiez la Structure puis démarrez une nouvelle tentative.")
                                    : "structure_document_pc_not_found".equals(rawError)
                                    ? (net.velneza.util.LanguageUtil.isEnglish()
                                        ? "This documentary PC is incomplete or was not saved with its files."
                                        : "Ce PC documentaire est incomplet ou n'a pas été sauvegardé avec ses fichiers.")
                                    : rawError;
                            if (mc.field_1724 != null) {
                                mc.field_1724.method_7353(class_2561.method_43470("§c[Structure] "
                                        + message), false);
                            }
                            return;
                        }
                        // A successful reply must carry a "pc" object with "unlocked" and, when it
                        // is locked, "lock_mode"; the unlocked case opens the document view
                        // directly.
                        JsonObject pc = data.getAsJsonObject("pc");
                        if (pc.get("unlocked").getAsBoolean()) {
                            mc.method_1507(OnyxOsScreen.forStructureDocuments(pc));
                        } else if ("CODE".equalsIgnoreCase(pc.get("lock_mode").getAsString())) {
                            mc.method_1507(new net.velneza.arena.gui.StructureDocumentPcCodeScreen(
                                    structureId, attemptId, objectId));
                        } else {
                            net.velneza.arena.gui.StructureDocumentPcHackScreen.open(
                                    structureId, attemptId, objectId);
                        }
                    }));
            return;
        }

        if ("arena_pc".equalsIgnoreCase(obj.type)) {
            // The code is "1234" unless interactionTarget is non-empty; gamemode is always "0" for
            // this object type.
            String code = "1234";
            String gamemode = "0";

            if (obj.interactionTarget != null && !obj.interactionTarget.isEmpty()) {
                code = obj.interactionTarget;
            }

            // Le code n'est visible que si la porte liée est ouverte
            boolean isSequenceCompleted = true;
            if (obj.id != null) {
                // The code shows only when the door sharing this object's id is open; an object
                // without an id is treated as completed.
                isSequenceCompleted = ArenaManager.isArenaDoorOpen(obj.id);
            }

            final String finalCode = code;
            final String finalGamemode = gamemode;
            final boolean isCodeVisible = isSequenceCompleted;

            // Ouvrir l'écran Onyx PC synchronisé
            if (isCodeVisible && net.velneza.arena.ArenaManager.activeArena != null
                    && net.velneza.arena.ArenaAttemptState.current.inProgress) {
                // With the code visible during a running attempt, the code comes from
                // resolveMonitor when its reply has "code", and the local code is used otherwise.
                String structureId = net.velneza.arena.ArenaManager.activeArena.canonicalId();
                String attemptId = net.velneza.arena.ArenaAttemptState.current.attemptId;
                // Here a null objectId falls back to id, but a blank one is sent as it is.
                String objectId = obj.objectId == null ? obj.id : obj.objectId;
                net.velneza.arena.StructureSecurityApi
                        .resolveMonitor(structureId, attemptId, objectId)
                        .thenAccept(resolved -> mc.execute(() -> mc.method_1507(
                                new net.velneza.pokevent.PokeventTerminalScreen(
                                        obj.name != null ? obj.name : "Moniteur PC Code",
                                        finalGamemode,
                                        resolved.has("code") ? resolved.get("code").getAsString() : finalCode,
                                        true, false, true, obj.id))));
            } else {
                // Without a visible code or a running attempt, the screen opens with the local
                // code and false as its fourth argument, where the resolved path passes true.
                mc.execute(() -> mc.method_1507(new net.velneza.pokevent.PokeventTerminalScreen(
                        obj.name != null ? obj.name : "Moniteur PC Code",
                        finalGamemode,
                        finalCode,
                        false, false, true, obj.id)));
            }
            return;
        }

        if ("arena_vault".equalsIgnoreCase(obj.type)) {
            // As with arena_pc, the vault code is "1234" unless interactionTarget is non-empty,
            // and the screen always gets "Rare" and true.
            String code = "1234";
            if (obj.interactionTarget != null && !obj.interactionTarget.isEmpty()) {
                code = obj.interactionTarget;
            }
            final String finalCode = code;

            mc.execute(() -> mc.method_1507(new PokeventVaultKeypadScreen(
                    obj.name != null ? obj.name : "Coffre d'Arène",
                    "Rare",
                    true,
                    obj.id,
                    finalCode
            )));
            return;
        }

        // Billboards whose interactionType is community_market are left out here and reach the
        // switch below, which opens the market.
        if (("billboard".equalsIgnoreCase(obj.type) || (obj.objectId != null && obj.objectId.startsWith("billboard_")))
                && !"community_market".equalsIgnoreCase(obj.interactionType)) {
            // A community_event billboard needs a non-blank target event id; an empty one falls
            // through to the community board and announcement checks.
            if ("community_event".equalsIgnoreCase(obj.interactionType) && obj.interactionTarget != null
                    && !obj.interactionTarget.isBlank()) {
                // Le panneau événement ne possède que l'identifiant stable de
                // l'événement : la fiche s'ouvre après synchronisation des
                // événements, si l'écran courant n'a pas changé entre-temps.
                class_437 currentScreen = mc.field_1755;
                // The current screen is captured before the sync, and the callback gives up if
                // field_1755 changed meanwhile, so a late reply never replaces a screen the player
                // opened since.
                GoogleSheetsSync.fetchEventsAsync(mc, () -> {
                    if (mc.field_1755 != currentScreen) return;
                    LeagueEvent event = LeagueData.getInstance().getEvents().stream()
                            .filter(candidate -> obj.interactionTarget.equals(candidate.getId()))
                            .findFirst()
                            .orElse(null);
                    // An id that matches no synced event still opens LeagueEventScreen, with null
                    // as the event.
                    mc.method_1507(new LeagueEventScreen(event));
                });
                return;
            }

            // Panneau communautaire : ouverture déléguée à CommunityBoardOpener.
            if (CommunityBoardRoute.isCommunityBoard(obj.name, obj.interactionType)) {
                // Community boards are recognised from name and interactionType, and these take
                // priority over announcement boards.
                CommunityBoardOpener.open(mc, obj);
                return;
            }

            // Panneau d'annonces : l'écran ne s'ouvre qu'à la réponse de l'API.
            String boardId = obj.objectId != null ? obj.objectId : obj.id;
            // The board id comes from objectId, or from id when objectId is null, and loses one
            // "billboard_" prefix: "billboard_plaza" becomes "plaza".
            if (boardId.startsWith("billboard_")) {
                boardId = boardId.substring("billboard_".length());
            }

            final String finalBoardId = boardId;
            // The callback may run off the client thread, so the screen opens through mc.execute,
            // and only when a board came back.
            AnnoncesApi.getBoard(finalBoardId, board -> {
                if (board != null) {
                    mc.execute(() -> AnnonceBoardScreen.open(mc, board));
                }
            });
            return;
        }

        // Onyx Speaker : enceinte monde, enceinte communautaire ou enceinte de joueur
        if ("onyx_speaker".equalsIgnoreCase(obj.objectId)
                || "onyx_speaker".equalsIgnoreCase(obj.name)) {
            // All the speaker handling runs only when field_1724 is present; without it, only the
            // music phone screen at the end opens.
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) {
                // Speakers are handled in three modes: speaker_world for admins only,
                // speaker_community with a non-blank community id, and a per-player speaker for
                // everything else.
                boolean permanentWorldSpeaker =
                        "speaker_world".equalsIgnoreCase(obj.interactionType);
                boolean delegatedSpeaker =
                        "speaker_community".equalsIgnoreCase(obj.interactionType)
                        && obj.equipmentCommunityId != null
                        && !obj.equipmentCommunityId.isBlank();
                // For world speakers a non-blank interactionTarget is the speaker id; every other
                // mode uses obj.id here.
                String worldSpeakerId =
                        permanentWorldSpeaker
                                && obj.interactionTarget != null
                                && !obj.interactionTarget.isBlank()
                                ? obj.interactionTarget : obj.id;
                if (permanentWorldSpeaker) {
                    // Non-admins get a message and no screen at all for permanent world speakers.
                    if (!net.velneza.client.permissions.ClientAdminPermissions.canGlobalAdmin()) {
                        client.field_1724.method_7353(class_2561.method_43470(
                                net.velneza.util.LanguageUtil.isEnglish()
                                        ? "§7This permanent world speaker is managed by VelneZa."
                                        : "§7Cette enceinte permanente est gérée par VelneZa."), true);
                        return;
                    }
                    // connectSpeaker is called with true only for admin control of a world
                    // speaker; the personal path below uses the one-argument form.
                    net.velneza.client.phone.apps.MusicApp
                            .connectSpeaker(worldSpeakerId, true);
                    client.field_1724.method_7353(class_2561.method_43470(
                            net.velneza.util.LanguageUtil.isEnglish()
                                    ? "§aWorld speaker admin controls opened."
                                    : "§aContrôle admin de l'enceinte monde ouvert."), true);
                    mc.execute(() -> mc.method_1507(new net.velneza.client.phone.gui.ModernLeaguePhoneScreen(
                            net.velneza.client.phone.gui.ModernLeaguePhoneScreen.AppType.MUSIC)));
                    return;
                }
                if (delegatedSpeaker) {
                    // The slot is raised to at least 1: a communitySpeakerSlot of 0 or -2 is sent
                    // as 1.
                    net.velneza.client.phone.apps.MusicApp
                            .connectCommunitySpeaker(
                                    obj.interactionTarget != null
                                            && !obj.interactionTarget.isBlank()
                                    ? obj.interactionTarget : obj.id,
                                    obj.equipmentCommunityId,
                                    Math.max(1, obj.communitySpeakerSlot));
                    mc.execute(() -> mc.method_1507(new net.velneza.client.phone.gui.ModernLeaguePhoneScreen(
                            net.velneza.client.phone.gui.ModernLeaguePhoneScreen.AppType.MUSIC)));
                    return;
                }
                // Both UUIDs drop hyphens and are lowercased, so a hyphenated uppercase owner id
                // still matches the local id; a null owner becomes "", which matches no one.
                String currentUUID = client.field_1724.method_5845().replace("-", "").toLowerCase(Locale.ROOT);
                String ownerUUID = obj.playerUuid == null
                        ? ""
                        : obj.playerUuid.replace("-", "").toLowerCase(Locale.ROOT);
                boolean isOwner = currentUUID.equals(ownerUUID);
                // Carrying needs method_5715 or the field_1832 key held; a non-owner doing this is
                // refused before any request is sent.
                if (!isOwner && (client.field_1724.method_5715() || client.field_1690.field_1832.method_1434())) {
                    client.field_1724.method_7353(class_2561.method_43470(
                        net.velneza.util.LanguageUtil.isEnglish()
                                ? "§cOnly the owner can carry this speaker."
                                : "§cSeul le propriétaire peut porter cette enceinte."), true);
                    return;
                }
                if (client.field_1724.method_5715() || client.field_1690.field_1832.method_1434()) {
                    client.field_1724.method_7353(class_2561.method_43470(
                        net.velneza.util.LanguageUtil.isEnglish()
                                ? "§e⌛ Moving speaker to your shoulder..."
                                : "§e⌛ Placement de l’enceinte sur votre épaule..."), true);
                    // On success the object is removed from the local cache and the renderer cache
                    // is refreshed; on failure the error code, or NETWORK_ERROR without one, is
                    // shown.
                    net.velneza.speaker.SpeakerApi.carry(worldSpeakerId, resp -> {
                        if (resp.has("success") && resp.get("success").getAsBoolean()) {
                            net.velneza.world.WorldObjectCache.remove(obj.id);
                            net.velneza.world.WorldObjectRenderer.forceLocalCacheRefresh();
                            client.field_1724.method_7353(class_2561.method_43470(
                                net.velneza.util.LanguageUtil.isEnglish()
                                        ? "§a✓ Onyx Speaker carried. Target the ground to place it, or the air to store it."
                                        : "§a✓ Onyx Speaker portée. Visez le sol pour la poser, ou le vide pour la ranger."), true);
                        } else {
                            String error = resp.has("error")
                                    ? resp.get("error").getAsString() : "NETWORK_ERROR";
                            client.field_1724.method_7353(class_2561.method_43470(
                                net.velneza.util.LanguageUtil.isEnglish()
                                        ? "§cThe speaker could not be carried: §f" + error
                                        : "§cL’enceinte n’a pas pu être portée : §f" + error), true);
                        }
                    });
                    return;
                }
                // Without the carry gesture, owners and non-owners alike connect; a non-owner only
                // gets a message that delegated access is being checked.
                net.velneza.client.phone.apps.MusicApp.connectSpeaker(worldSpeakerId);
                client.field_1724.method_7353(class_2561.method_43470(
                    net.velneza.util.LanguageUtil.isEnglish()
                            ? (isOwner ? "§a🔵 Speaker connected!" : "§eChecking delegated speaker access...")
                            : (isOwner ? "§a🔵 Enceinte connectée !" : "§eVérification de l’autorisation déléguée…")), true);
            }
            // This line is reached by both connect paths and by the case with no field_1724, and
            // opens the music app in each.
            mc.execute(() -> mc.method_1507(new net.velneza.client.phone.gui.ModernLeaguePhoneScreen(
                    net.velneza.client.phone.gui.ModernLeaguePhoneScreen.AppType.MUSIC)));
            return;
        }

        // A null interactionType is treated as "none" before the switch, because a switch on a
        // null String would throw.
        String interaction = obj.interactionType != null ? obj.interactionType : "none";

        switch (interaction) {
            case "auction":
                // Auction houses open only with a non-blank house id; otherwise the click does
                // nothing.
                if (obj.interactionTarget != null && !obj.interactionTarget.isBlank()) {
                    AuctionManager.openHouse(obj.interactionTarget);
                }
                break;

            case "community_event":
                if (obj.interactionTarget != null && !obj.interactionTarget.isBlank()) {
                    // A tournament_board opens the tournament screen at once with the target id;
                    // other objects use the same wait-for-sync event flow as billboards.
                    if ("tournament_board".equals(obj.type)) {
                        mc.method_1507(new LeagueTournamentScreen(false, obj.interactionTarget));
                        break;
                    }
                    class_437 currentScreen = mc.field_1755;
                    GoogleSheetsSync.fetchEventsAsync(mc, () -> {
                        if (mc.field_1755 != currentScreen) return;
                        LeagueEvent event = LeagueData.getInstance().getEvents().stream()
                                .filter(e -> obj.interactionTarget.equals(e.getId()))
                                .findFirst()
                                .orElse(null);
                        mc.method_1507(new LeagueEventScreen(event));
                    });
                }
                break;

            case "dialogue":
                if (obj.interactionTarget != null && !obj.interactionTarget.isEmpty()) {
                    // Create a fake NpcData to feed the existing DialogueScreen
                    NpcData fakeNpc = new NpcData("wo_" + obj.id);
                    fakeNpc.name = obj.displayName != null && !obj.displayName.isEmpty()
                            ? obj.displayName : obj.name;
                    fakeNpc.displayName = fakeNpc.name;
                    fakeNpc.interactionType = "dialogue";
                    fakeNpc.interactionTarget = obj.interactionTarget;

                    // A missing dialogue is only logged as a warning, and no screen opens for it.
                    VelneZaMod.getNpcRestClient()
                            .fetchDialogue(obj.interactionTarget)
                            .thenAccept(dialogueData -> {
                                if (dialogueData != null) {
                                    mc.execute(() -> mc.method_1507(new DialogueScreen(fakeNpc, dialogueData)));
                                } else {
                                    VelneZaMod.LOGGER.warn("[WorldObj] Dialogue not found: {}", obj.interactionTarget);
                                }
                            });
                }
                break;

            case "menu":
                if (obj.interactionTarget != null) {
                    // The target is lowercased and trimmed for matching only; the server-command
                    // fallback below sends the original interactionTarget.
                    String target = obj.interactionTarget.toLowerCase().trim();
                    if (target.equals("receptionist") || target.equals("arena_receptionist")) {
                        // For the menu route, instanceType names the arena, and the nearest arena
                        // is the fallback; with neither, nothing opens.
                        String arenaId = obj.instanceType;
                        if (arenaId == null || arenaId.isEmpty()) {
                            arenaId = net.velneza.arena.ArenaManager.findNearestArenaId(mc);
                        }
                        if (arenaId != null && !arenaId.isEmpty()) {
                            final String finalArenaId = arenaId;
                            mc.execute(() -> mc.method_1507(new ArenaReceptionistScreen(finalArenaId)));
                        }
                    } else if (target.equals("community_hub") || target.equals("community")) {
                        mc.method_1507(new net.velneza.community.gui.CommunityHubScreen());
                    } else if (target.equals("community_quests")) {
                        // A reply with no community falls back to the hub screen, while a failed
                        // request shows a sync error instead, so the two cases stay distinct.
                        VelneZaMod.getCommunityApiClient()
                                .fetchPlayerCommunity(mc.field_1724.method_5845())
                                .thenAccept(community -> {
                                    if (community != null) {
                                        mc.execute(() -> mc.method_1507(
                                                new net.velneza.community.gui.CommunityQuestScreen(community)));
                                    } else {
                                        mc.execute(() -> mc.method_1507(
                                                new net.velneza.community.gui.CommunityHubScreen()));
                                    }
                                })
                                .exceptionally(error -> {
                                    // La diagnostique distingue une API inaccessible
                                    // d'une absence légitime d'appartenance.
                                    mc.execute(() -> {
                                        if (mc.field_1724 != null) {
                                            mc.field_1724.method_7353(class_2561.method_43470(
                                                    net.velneza.util.LanguageUtil.isEnglish()
                                                            ? "§c[Community] Quests could not be synchronized."
                                                            : "§c[Communauté] Impossible de synchroniser les quêtes."),
                                                    false);
                                        }
                                    });
                                    return null;
                                });
                    } else if (target.contains("music")) {
                        // The contains("music") test comes before every phone test, so
                        // "phone_music" opens the music app rather than the generic phone.
                        mc.method_1507(new net.velneza.client.phone.gui.ModernLeaguePhoneScreen(
                                net.velneza.client.phone.gui.ModernLeaguePhoneScreen.AppType.MUSIC));
                    } else if (target.equals("phone_teams")) {
                        mc.method_1507(new net.velneza.client.phone.gui.ModernLeaguePhoneScreen(
                                net.velneza.client.phone.gui.ModernLeaguePhoneScreen.AppType.PORTAL_TEAMS));
                    } else if (target.equals("phone")) {
                        mc.method_1507(new net.velneza.client.phone.gui.ModernLeaguePhoneScreen());
                    } else if (target.equals("teams") || target.equals("portal_teams")) {
                        mc.method_1507(new PortalDungeonNpcScreen());
                    } else if (target.equals("pokekart") || target.equals("poke_kart")) {
                        mc.method_1507(new PokeKartMenuScreen(null));
                    } else if (target.equals("loup_garou")) {
                        mc.method_1507(new LoupGarouMenuScreen());
                    } else if (target.contains("phone")) {
                        // Only targets that matched none of the exact phone names reach this
                        // contains test: "my_phone" opens the generic phone, while "phone_teams"
                        // was handled above.
                        mc.method_1507(new net.velneza.client.phone.gui.ModernLeaguePhoneScreen());
                    } else if (target.contains("backpack") || target.contains("sac")) {
                        mc.method_1507(new PokemonBackpackScreen());
                    } else if (target.equals("dressing")) {
                        mc.method_1507(new DressingScreen());
                    } else if (target.equals("poketeach") || target.equals("onyx_os")) {
                        mc.method_1507(new OnyxOsScreen());
                    } else if (target.equals("cheezy") || target.equals("cheezy_loops") || target.equals("daw")) {
                        mc.method_1507(new OnyxOsScreen(OnyxOsScreen.AppType.CHEEZY));
                    } else if (target.equals("cheezer")) {
                        mc.method_1507(new OnyxOsScreen(OnyxOsScreen.AppType.CHEEZER));
                    } else if (target.startsWith("parcours_lb_")) {
                        // The "parcours_lb_" prefix is tested before "parcours_", so
                        // "parcours_lb_x" opens "x" rather than "lb_x".
                        net.velneza.parcours.ParcoursBarrierMenu.open(mc, target.substring("parcours_lb_".length()));
                    } else if (target.startsWith("parcours_")) {
                        net.velneza.parcours.ParcoursBarrierMenu.open(mc, target.substring("parcours_".length()));
                    } else if (target.startsWith("shop_")) {
                        mc.method_1507(new ShopScreen(target.substring("shop_".length())));
                    } else {
                        // Fallback to server command
                        if (mc.field_1724 != null) {
                            // Unknown menu targets become the command "menu open " followed by the
                            // original target text.
                            mc.field_1724.field_3944.method_45731("menu open " + obj.interactionTarget);
                        }
                    }
                }
                break;

            case "leaderboard":
                // The leaderboard type is chosen from a non-empty interactionTarget, then
                // leaderboardType, then the objectId suffix, then "general": objectId
                // "leaderboard_pvp" with neither field set gives "pvp".
                String lbType = obj.interactionTarget != null && !obj.interactionTarget.isEmpty()
                        ? obj.interactionTarget
                        : obj.leaderboardType != null ? obj.leaderboardType : null;
                // Extract type from object_id if it starts with "leaderboard_"
                if (lbType == null && obj.objectId != null && obj.objectId.startsWith("leaderboard_")) {
                    lbType = obj.objectId.substring("leaderboard_".length());
                }
                final String finalLbType = lbType != null ? lbType : "general";
                mc.execute(() -> mc.method_1507(new LeaderboardScreen(finalLbType)));
                break;

            case "command":
                if (mc.field_1724 != null && obj.interactionTarget != null) {
                    // Only one leading slash is removed: "/spawn" is sent as "spawn" and "//x" as
                    // "/x".
                    String cmd = obj.interactionTarget.startsWith("/")
                            ? obj.interactionTarget.substring(1)
                            : obj.interactionTarget;
                    mc.field_1724.field_3944.method_45731(cmd);
                }
                break;

            case "shop":
                if (obj.interactionTarget != null) {
                    mc.method_1507(new net.velneza.shop.ShopScreen(obj.interactionTarget));
                }
                break;

            case "community_public":
                if (obj.interactionTarget != null && !obj.interactionTarget.isBlank()) {
                    mc.method_1507(new net.velneza.community.gui.CommunityHubScreen(
                            mc.field_1755, obj.interactionTarget));
                }
                break;

            case "community_market":
                // Market boards arrive here both as plain objects and as billboards excluded
                // above; CommunityBoardOpener.openMarket decides what to show.
                CommunityBoardOpener.openMarket(mc, obj);
                break;

            case "arena_receptionist":
            case "receptionist":
                // The receptionist arena id is taken from interactionTarget, then instanceType,
                // then the nearest arena; when all are empty, nothing opens.
                String arId = obj.interactionTarget;
                if (arId == null || arId.isEmpty()) {
                    arId = obj.instanceType;
                }
                if (arId == null || arId.isEmpty()) {
                    arId = net.velneza.arena.ArenaManager.findNearestArenaId(mc);
                }
                if (arId != null && !arId.isEmpty()) {
                    final String fArId = arId;
                    mc.execute(() -> mc.method_1507(new ArenaReceptionistScreen(fArId)));
                }
                break;

            case "arena_step":
                // arena_step forwards the click to ArenaManager using the object id only.
                if (obj.id != null) {
                    net.velneza.arena.ArenaManager.onWorldObjectInteract(obj.id);
                }
                break;

            case "none":
            default:
                break;
        }
    }

    // --- Ray-AABB Intersection (Slab method) ---

    private static double intersectAABBDistance(class_243 rayOrigin, class_243 rayDir, float x0, float y0, float z0, float x1, float y1, float z1) {
        // The slab method intersects the ray's entry and exit parameter intervals on each axis;
        // the result is the largest entry, checked against the smallest exit.
        double tmin = slabMin(rayOrigin.field_1352, rayDir.field_1352, x0, x1);
        double tmax = slabMax(rayOrigin.field_1352, rayDir.field_1352, x0, x1);
        // A NaN from a slab helper means the ray runs parallel to that axis outside the slab, so
        // the box can never be reached.
        if (Double.isNaN(tmin) || Double.isNaN(tmax)) return -1;
        // With a negative direction the min plane is reached after the max plane; the swap keeps
        // tmin as entry and tmax as exit, so origin x = 3 with direction -1 against -1..1 gives
        // 2..4.
        if (tmin > tmax) { double temp = tmin; tmin = tmax; tmax = temp; }

        double tymin = slabMin(rayOrigin.field_1351, rayDir.field_1351, y0, y1);
        double tymax = slabMax(rayOrigin.field_1351, rayDir.field_1351, y0, y1);
        if (Double.isNaN(tymin) || Double.isNaN(tymax)) return -1;
        if (tymin > tymax) { double temp = tymin; tymin = tymax; tymax = temp; }

        // Disjoint intervals on two axes mean the ray passes beside the box.
        if ((tmin > tymax) || (tymin > tmax)) return -1;

        // Narrowing to the overlap keeps the running interval as the range where the ray is inside
        // both slabs; the z slab is then tested against it the same way.
        if (tymin > tmin) tmin = tymin;
        if (tymax < tmax) tmax = tymax;

        double tzmin = slabMin(rayOrigin.field_1350, rayDir.field_1350, z0, z1);
        double tzmax = slabMax(rayOrigin.field_1350, rayDir.field_1350, z0, z1);
        if (Double.isNaN(tzmin) || Double.isNaN(tzmax)) return -1;
        if (tzmin > tzmax) { double temp = tzmin; tzmin = tzmax; tzmax = temp; }

        if ((tmin > tzmax) || (tzmin > tmax)) return -1;

        if (tzmin > tmin) tmin = tzmin;
        if (tzmax < tmax) tmax = tzmax;

        // A box fully behind the origin returns -1, and an origin inside the box returns 0: origin
        // x = -3 with direction +1 against -1..1 gives entry 2 and exit 4, so 2.
        return tmax < 0 ? -1 : Math.max(0, tmin);
    }

    private static double slabMin(double origin, double direction, double min, double max) {
        // Directions below 1e-9 are treated as parallel: inside the slab the axis puts no limit,
        // shown by -infinity here and +infinity in slabMax, and outside it NaN marks a miss.
        if (Math.abs(direction) < 1e-9) {
            return (origin >= min && origin <= max) ? Double.NEGATIVE_INFINITY : Double.NaN;
        }
        // The raw parameter where the ray crosses the min plane; for a negative direction this is
        // the exit, and the caller's swap fixes the order.
        return (min - origin) / direction;
    }

    private static double slabMax(double origin, double direction, double min, double max) {
        if (Math.abs(direction) < 1e-9) {
            // This mirrors slabMin for the max plane, so a parallel ray inside the slab gets the
            // interval -infinity..+infinity on this axis.
            return (origin >= min && origin <= max) ? Double.POSITIVE_INFINITY : Double.NaN;
        }
        return (max - origin) / direction;
    }

    /**
     * Compute the ray-sphere entry distance.
     * Returns the distance to the nearest intersection point, or -1 if no hit.
     */
    private static double raySphereEntryDistance(class_243 center, class_243 origin, class_243 dir, double radius) {
        // oc points from the ray origin to the sphere centre, and tca is its projection on dir,
        // which is the distance to the closest approach when dir has unit length.
        class_243 oc = center.method_1020(origin);
        double tca = oc.method_1026(dir);
        // A centre behind the origin returns -1 even if the origin lies inside the sphere.
        if (tca < 0) return -1; // sphere is behind

        // d2 is the squared distance from the centre to the ray line; centre 3 ahead and 0.2 to
        // the side gives d2 = 0.04 against r2 = 0.1225 for radius 0.35.
        double d2 = oc.method_1027() - tca * tca;
        double r2 = radius * radius;
        if (d2 > r2) return -1; // ray misses sphere

        // Continuing that example, thc = sqrt(0.0825), about 0.287, so the entry is at about
        // 2.713; an origin inside the sphere makes t0 negative, which is clamped to 0.
        double thc = Math.sqrt(r2 - d2);
        double t0 = tca - thc;
        return Math.max(0, t0);
    }

    private static boolean isArenaTool(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        // The tool must be class_1802.field_8335 and have a matching display name, so the same
        // item under any other name is not treated as the tool.
        if (stack.method_7909() != class_1802.field_8335) return false;
        String name = stack.method_7964().getString();
        if (name == null) return false;
        // Each "§" and the character after it are removed, then the name is trimmed and
        // lowercased: "§6Outil d'Arène" becomes "outil d'arène".
        String clean = name.replaceAll("§.", "").trim().toLowerCase();
        // Both the straight and the curly apostrophe forms of the French name match, along with
        // the English and the Structure-tool wording.
        return clean.contains("outil d'arène") || clean.contains("outil d’arène")
                || clean.contains("arena tool") || clean.contains("outil de structure")
                || clean.contains("structure tool");
    }

    private static void handlePuzzleInteraction(net.velneza.arena.ArenaQuestStep step, net.velneza.arena.ArenaPuzzleConfig conf, net.velneza.arena.ArenaPuzzleConfig.PuzzleSourceMap map, WorldObjectData obj) {
        // Each puzzle type keeps its progress in ArenaAttemptState counters keyed by the step id,
        // so the progress belongs to the current attempt.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        if ("RETRIEVAL".equalsIgnoreCase(conf.puzzleType)) {
            // The per-object key, step id plus "_wo_" plus obj.id, set to 1 marks this object as
            // already collected for this step.
            String clickedKey = step.stepId.toString() + "_wo_" + obj.id;
            if (net.velneza.arena.ArenaAttemptState.getCounter(clickedKey) == 1) {
                mc.field_1724.method_7353(class_2561.method_43470("§c[Puzzle] Vous avez déjà récupéré l'élément de cet objet."), true);
                return;
            }

            net.velneza.arena.ArenaAttemptState.setCounter(clickedKey, 1);
            // The step-level counter holds the number of distinct objects collected: with
            // retrievalRequiredCount 3, the third new object reaches 3 and completes the step.
            int currentCount = net.velneza.arena.ArenaAttemptState.getCounter(step.stepId.toString()) + 1;
            net.velneza.arena.ArenaAttemptState.setCounter(step.stepId.toString(), currentCount);

            mc.field_1724.method_5783(class_3417.field_15197, 1.0f, 1.0f);
            // The default message shows progress such as "(2/3)"; a non-blank displayMessage from
            // the source map replaces it, progress included.
            String msg = map.displayMessage().isBlank() ? (net.velneza.util.LanguageUtil.isEnglish() ? "§a[Puzzle] Item found! (" : "§a[Puzzle] Élément trouvé ! (") + currentCount + "/" + conf.retrievalRequiredCount + ")" : map.displayMessage();
            mc.field_1724.method_7353(class_2561.method_43470(msg), false);

            if (currentCount >= conf.retrievalRequiredCount) {
                net.velneza.arena.ArenaManager.completeStep(step);
            }
        } else if ("GLYPH".equalsIgnoreCase(conf.puzzleType)) {
            // Glyph pieces are stored as a bitmask, with bit pieceIndex - 1 for each piece:
            // pieceIndex 3 sets value 4, so a mask of 1 becomes 5.
            int mask = net.velneza.arena.ArenaAttemptState.getCounter(step.stepId.toString() + "_glyphs");
            // A piece already in the mask gets no sound and no message, but the puzzle screen
            // below still opens.
            boolean already = (mask & (1 << (map.pieceIndex - 1))) != 0;

            if (!already) {
                mask |= (1 << (map.pieceIndex - 1));
                net.velneza.arena.ArenaAttemptState.setCounter(step.stepId.toString() + "_glyphs", mask);
                mc.field_1724.method_5783(class_3417.field_14627, 1.0f, 1.0f);
                String msg = map.displayMessage().isBlank()
                        ? (net.velneza.util.LanguageUtil.isEnglish() ? "§a[Puzzle] Glyph piece found!" : "§a[Puzzle] Morceau de glyphe trouvé !")
                        : map.displayMessage();
                mc.field_1724.method_7353(class_2561.method_43470(msg), false);
            }

            // En mode GLYPH, l'écran de puzzle s'ouvre à chaque interaction, morceau nouveau ou non.
            final net.velneza.arena.ArenaQuestStep finalStep = step;
            final net.velneza.arena.ArenaPuzzleConfig finalConf = conf;
            mc.execute(() -> mc.method_1507(new net.velneza.client.gui.LeagueDynamicPuzzleScreen(finalStep, finalConf)));
        } else if ("SIMON".equalsIgnoreCase(conf.puzzleType)) {
            String msg = map.displayMessage().isBlank()
                    ? (net.velneza.util.LanguageUtil.isEnglish() ? "§a[Puzzle] Starting memory puzzle..." : "§a[Puzzle] Lancement du puzzle de mémoire...")
                    : map.displayMessage();
            mc.field_1724.method_7353(class_2561.method_43470(msg), false);

            final net.velneza.arena.ArenaQuestStep finalStep = step;
            final net.velneza.arena.ArenaPuzzleConfig finalConf = conf;
            // SIMON and LIGHTS_OUT keep no counters here; each click shows the message and opens a
            // new screen with this step and config.
            mc.execute(() -> mc.method_1507(new net.velneza.client.gui.LeagueSimonPuzzleScreen(finalStep, finalConf)));
        } else if ("LIGHTS_OUT".equalsIgnoreCase(conf.puzzleType)) {
            String msg = map.displayMessage().isBlank()
                    ? (net.velneza.util.LanguageUtil.isEnglish() ? "§a[Puzzle] Starting grid puzzle..." : "§a[Puzzle] Lancement du puzzle de grille...")
                    : map.displayMessage();
            mc.field_1724.method_7353(class_2561.method_43470(msg), false);

            final net.velneza.arena.ArenaQuestStep finalStep = step;
            final net.velneza.arena.ArenaPuzzleConfig finalConf = conf;
            mc.execute(() -> mc.method_1507(new net.velneza.client.gui.LeagueLightsOutPuzzleScreen(finalStep, finalConf)));
        } else if ("PC_CODE".equalsIgnoreCase(conf.puzzleType)) {
            // A finished PC_CODE step ignores further clicks entirely, while any puzzleType not
            // listed here does nothing.
            if (net.velneza.arena.ArenaAttemptState.isStepDone(step.stepId.toString())) return;
            String msg = map.displayMessage().isBlank()
                    ? (net.velneza.util.LanguageUtil.isEnglish() ? "§a[Puzzle] PC terminal active..." : "§a[Puzzle] Terminal PC actif...")
                    : map.displayMessage();
            mc.field_1724.method_7353(class_2561.method_43470(msg), false);

            final net.velneza.arena.ArenaQuestStep finalStepPC = step;
            final net.velneza.arena.ArenaPuzzleConfig finalConfPC = conf;
            mc.execute(() -> mc.method_1507(new net.velneza.client.gui.LeaguePcCodePuzzleScreen(finalStepPC, finalConfPC)));
        }
    }

    private static void handleInteractiveStep(net.velneza.arena.ArenaQuestStep step, WorldObjectData obj) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // A missing or unparsable completionCondition yields a default config, so an interactive
        // step still works with default messages and no item requirement.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        net.velneza.arena.gui.ArenaInteractiveStepConfigScreen.ArenaInteractiveConfig conf = null;
        if (step.completionCondition != null && !step.completionCondition.isEmpty()) {
            try {
                conf = gson.fromJson(step.completionCondition, net.velneza.arena.gui.ArenaInteractiveStepConfigScreen.ArenaInteractiveConfig.class);
            } catch (Exception ignored) {}
        }
        if (conf == null) {
            conf = new net.velneza.arena.gui.ArenaInteractiveStepConfigScreen.ArenaInteractiveConfig();
        }

        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();

        // --- Item Verification ---
        if (conf.itemRequired != null && !conf.itemRequired.isEmpty()) {
            // The required item is looked up in the backpack; without it the step stops here with
            // a sound and a message, and nothing is completed.
            boolean hasItem = net.velneza.items.ItemBackendClient.hasItemInBackpack(conf.itemRequired);
            if (!hasItem) {
                mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                // Localized messages come from the French and English fields through
                // StructureLocalizedText; a null or empty result falls back to the built-in text.
                String noItemMsg = net.velneza.arena.StructureLocalizedText.resolve(conf.msgNoItemFr, conf.msgNoItemEn, isEn);
                if (noItemMsg == null || noItemMsg.isEmpty()) {
                    noItemMsg = isEn ? "§cRequired item missing." : "§cObjet requis manquant.";
                }
                mc.field_1724.method_7353(class_2561.method_43470(noItemMsg), false);
                return;
            }
        }

        // --- Mechanic-specific Behaviors ---
        if ("READER".equalsIgnoreCase(step.type) || "INVOCATION_ALTAR".equalsIgnoreCase(step.type)) {
            // READER and INVOCATION_ALTAR complete the step at once after the item check; they
            // differ only in the sound played.
            mc.field_1724.method_5783("INVOCATION_ALTAR".equalsIgnoreCase(step.type) ? class_3417.field_14703 : class_3417.field_14709, 1.0f, 1.0f);
            String hasItemMsg = net.velneza.arena.StructureLocalizedText.resolve(conf.msgHasItemFr, conf.msgHasItemEn, isEn);
            if (hasItemMsg == null || hasItemMsg.isEmpty()) {
                hasItemMsg = isEn ? "§aActivated!" : "§aActivé !";
            }
            mc.field_1724.method_7353(class_2561.method_43470(hasItemMsg), false);
            net.velneza.arena.ArenaManager.completeStep(step);
        } else if ("KEYPAD".equalsIgnoreCase(step.type)) {
            // direct_open skips code entry and completes the step just like a reader, using the
            // same has-item message fields.
            if ("direct_open".equalsIgnoreCase(conf.keypadCodeSource)) {
                mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.0f);
                String mMsg = net.velneza.arena.StructureLocalizedText.resolve(conf.msgHasItemFr,
                        conf.msgHasItemEn, isEn);
                if (mMsg == null || mMsg.isEmpty()) {
                    mMsg = isEn ? "§aKeypad bypassed!" : "§aPavé numérique contourné !";
                }
                mc.field_1724.method_7353(class_2561.method_43470(mMsg), false);
                net.velneza.arena.ArenaManager.completeStep(step);
            } else {
                String expectedCode = conf.keypadCode;
                // For npc_dynamic and pc_completion the code lives in the attempt counter stepId +
                // "_code", so other readers of that counter see the same code as this keypad.
                if ("npc_dynamic".equalsIgnoreCase(conf.keypadCodeSource) || "pc_completion".equalsIgnoreCase(conf.keypadCodeSource)) {
                    int codeVal = net.velneza.arena.ArenaAttemptState.getCounter(step.stepId.toString() + "_code");
                    // A counter value of 0 means no code yet; 1000 + nextInt(9000) gives 1000 to
                    // 9999, so a stored code is never 0 and is created only once per attempt.
                    if (codeVal == 0) {
                        codeVal = 1000 + new java.util.Random().nextInt(9000);
                        net.velneza.arena.ArenaAttemptState.setCounter(step.stepId.toString() + "_code", codeVal);
                    }
                    expectedCode = String.valueOf(codeVal);
                }

                // The keypad screen receives the expected code; the step is not completed here.
                final String finalCode = expectedCode;
                mc.execute(() -> mc.method_1507(new PokeventVaultKeypadScreen(
                        obj.name != null ? obj.name : (isEn ? "Keypad" : "Pavé Numérique"),
                        "Rare",
                        true,
                        obj.id,
                        finalCode
                )));
            }
        } else if ("PC_TERMINAL".equalsIgnoreCase(step.type)) {
            // PC_TERMINAL builds a fresh PC_CODE puzzle config from the interactive config instead
            // of parsing a puzzle JSON, with the timer off and a null doorWoId turned into "".
            net.velneza.arena.ArenaPuzzleConfig puzzleConf = new net.velneza.arena.ArenaPuzzleConfig();
            puzzleConf.puzzleType = "PC_CODE";
            puzzleConf.pcGameType = conf.pcGameType;
            puzzleConf.pcDifficulty = conf.pcDifficulty;
            puzzleConf.doorWoId = conf.doorWoId != null ? conf.doorWoId : "";
            puzzleConf.timerEnabled = false;
            mc.execute(() -> mc.method_1507(new net.velneza.client.gui.LeaguePcCodePuzzleScreen(step, puzzleConf)));
        }
    }
}
