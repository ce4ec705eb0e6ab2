/*
 * Runs the client-side Rocket Start autopilot once per tick. While the match's rocket effect lasts
 * and the player rides a vehicle in the current world, it holds the forward key, turns the camera
 * toward the next ring and steers the vehicle along cached rocket guide points. Static state
 * carries over between ticks: a route cache rebuilt when the map, target ring or dimension
 * changes, a guide cursor that only moves forward, and a smoothed horizontal direction. The ground
 * follower supplies vertical velocity, and both values go to the mount speed controller. A
 * progress regression or a route that keeps pointing backward suppresses guidance until the rocket
 * ends.
 */
package net.velneza.pokekart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.velneza.parcours.RingData;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/**
 * État léger de guidage pour le Rocket Start.
 *
 * Ce contrôleur force la touche avant, oriente la caméra vers l'anneau suivant et fournit
 * une direction horizontale lissée ainsi qu'une vitesse verticale issue du plan de sol local.
 */
public final class PokeKartRocketController {
    /**
     * Per-tick limits in degrees, applied through approachAngle; at 10 degrees a 90 degree turn
     * takes nine ticks.
     */
    private static final float MAX_CAMERA_YAW_STEP = 10.0F;
    private static final float MAX_CAMERA_PITCH_STEP = 4.0F;
    private static final float MAX_VEHICLE_YAW_STEP = 10.0F;
    /**
     * Weight of the new raw direction in the smoothing, so each tick keeps 72 percent of the
     * previous smoothed direction.
     */
    private static final double GUIDANCE_BLEND = 0.28D;
    /**
     * Consecutive ticks a condition must hold before the cursor advances, or before a backward
     * route suppresses the autopilot.
     */
    private static final int ADVANCE_HYSTERESIS_TICKS = 2;
    private static final int BACKWARD_HYSTERESIS_TICKS = 2;

    /**
     * True while movement keys are overridden; the saved fields hold the player's own key states
     * from the first forced tick so releaseKeys can restore them.
     */
    private static boolean keysCaptured;
    private static boolean savedForward;
    private static boolean savedBack;
    private static boolean savedLeft;
    private static boolean savedRight;
    /**
     * Match and dimension the route state belongs to; a change of either wipes all route state
     * through resetRouteState.
     */
    private static String activeMatchId = "";
    private static String activeDimension = "";
    private static int trackedRing = -1;
    private static int trackedLap = -1;
    /**
     * Index into routePointCache of the current guide, or -1 until an initial cursor is chosen; on
     * later laps of a global route it can exceed the list size, so the last-point check reads it
     * modulo the size.
     */
    private static int guideCursor = -1;
    /**
     * Ceiling for guideCursor: the last route index at first, raised by one route length per lap
     * gained on a global route.
     */
    private static int allowedCursorMax = -1;
    private static int advanceTicks;
    private static int backwardTicks;
    /**
     * Highest lap and ring ordinal seen so far; Long.MIN_VALUE means none yet.
     */
    private static long maxProgressOrdinal = Long.MIN_VALUE;
    /**
     * A zero vector means no smoothed direction yet, so the next tick adopts the raw direction
     * directly.
     */
    private static class_243 smoothedGuidance = class_243.field_1353;
    /**
     * Cache key: the map instance compared by identity, plus dimension and ring; the two lists are
     * rebuilt together.
     */
    private static PokeKartState.MapData routeCacheMap;
    private static String routeCacheDimension = "";
    private static int routeCacheRing = -1;
    private static List<PokeKartState.RocketGuide> routeCache = List.of();
    private static List<PokeKartRocketRoutePlanner.RoutePoint> routePointCache = List.of();
    /**
     * True when the cache holds only guides aimed at the current ring, false for global or
     * unfiltered guides.
     */
    private static boolean routeCacheTargetSpecific;
    /**
     * While the match id matches and time is before suppressedUntilMs, tick clears motion and
     * returns early.
     */
    private static String suppressedMatchId = "";
    private static long suppressedUntilMs;
    private static final PokeKartRocketGroundFollower GROUND_FOLLOWER =
            new PokeKartRocketGroundFollower();

    private PokeKartRocketController() {
    }

    /**
     * Any missing client, player, world, match, map or rings, an expired rocket, or a ring index
     * outside the ring list stops everything and restores the keys.
     */
    public static void tick(class_310 client, PokeKartState.MatchData match, long now) {
        final int effectiveRing = PokeKartManager.effectiveNextRingIndex(match);
        final int effectiveLap = PokeKartManager.effectiveLap(match);
        if (client == null
                || client.field_1724 == null
                || client.field_1687 == null
                || match == null
                || match.effects.rocketUntilMs <= now
                || match.map == null
                || match.map.rings.isEmpty()
                || effectiveRing < 0
                || effectiveRing >= match.map.rings.size()) {
            stop(client);
            return;
        }

        // The root vehicle equals the player when the player is not riding; a vehicle in another
        // world is rejected as well.
        final class_1297 vehicle = client.field_1724.method_5668();
        if (vehicle == client.field_1724 || vehicle.method_37908() != client.field_1687) {
            stop(client);
            return;
        }

        // Dimension id as text, used to detect a world change and to filter guides.
        final String dimension = client.field_1687.method_27983().method_29177().toString();
        if (!match.id.equals(activeMatchId) || !dimension.equals(activeDimension)) {
            resetRouteState(match.id, dimension);
        }
        // Only motion is cleared here; route state and the window itself stay, so the autopilot
        // stays off until the window ends.
        if (match.id.equals(suppressedMatchId) && now < suppressedUntilMs) {
            stopMotion(client);
            return;
        }

        // Ordinal built from ring count, lap and ring; any drop below the highest value seen
        // suppresses the autopilot instead of steering.
        final long ordinal = PokeKartRocketRoutePlanner.progressOrdinal(
                match.map.rings.size(),
                effectiveLap,
                effectiveRing
        );
        if (maxProgressOrdinal != Long.MIN_VALUE && ordinal < maxProgressOrdinal) {
            suppressAutopilot(client, match, "progress_regression");
            return;
        }
        // Read before trackedLap is overwritten so a lap increase can be detected after the cache
        // check.
        final int previousLap = trackedLap;
        maxProgressOrdinal = Math.max(maxProgressOrdinal, ordinal);
        trackedLap = effectiveLap;
        trackedRing = effectiveRing;
        // Keys are forced only after the progress check, so a regressed match never forces input.
        captureAndForceForward(client);

        final RingData ring = match.map.rings.get(effectiveRing);
        // Center of the vehicle's bounding box is the origin for every guidance distance.
        final class_243 origin = vehicle.method_5829().method_1005();
        final class_243 vehicleForward = forward(vehicle.method_36454());
        // The ground probe looks along last tick's smoothed direction when there is one, otherwise
        // along the vehicle's facing.
        final class_243 probeDirection = smoothedGuidance.method_1027() > 1.0E-6D
                ? smoothedGuidance
                : vehicleForward;
        final PokeKartRocketGroundFollower.VerticalPlan verticalPlan =
                GROUND_FOLLOWER.plan(client, vehicle, probeDirection);
        // Without an active plan, the bottom of the vehicle's box stands in as ground height.
        final double groundY = verticalPlan.active()
                ? verticalPlan.currentSurfaceY()
                : vehicle.method_5829().field_1322;

        ensureRouteCache(match.map, effectiveRing, dimension);
        // On a global route each lap gained lifts the ceiling by a full route length so the cursor
        // can pass the last point; 12 points and lap 1 to 2 lifts it from 11 to 23. previousLap
        // above zero keeps the first tracked lap from triggering this.
        if (!routeCacheTargetSpecific
                && previousLap > 0
                && effectiveLap > previousLap
                && !routePointCache.isEmpty()) {
            allowedCursorMax += routePointCache.size() * (effectiveLap - previousLap);
        }

        class_243 horizontalTarget = guidedHorizontalTarget(ring, origin, vehicleForward, groundY);
        class_243 rawHorizontal = PokeKartRocketRoutePlanner.horizontalUnit(
                horizontalTarget.method_1020(origin)
        );
        // A target straight above or below has no horizontal direction, so the vehicle's facing is
        // used.
        if (rawHorizontal.method_1027() < 1.0E-6D) {
            rawHorizontal = vehicleForward;
        }

        // A backward direction first tries skipping guides; if it stays backward the vehicle holds
        // its facing this tick, and two such ticks in a row suppress the autopilot.
        if (PokeKartRocketRoutePlanner.pointsBackward(rawHorizontal, vehicleForward)) {
            rawHorizontal = skipBackwardGuides(ring, origin, vehicleForward, groundY);
            if (PokeKartRocketRoutePlanner.pointsBackward(rawHorizontal, vehicleForward)) {
                backwardTicks++;
                if (backwardTicks >= BACKWARD_HYSTERESIS_TICKS) {
                    suppressAutopilot(client, match, "backward_route");
                    return;
                }
                rawHorizontal = vehicleForward;
            } else {
                backwardTicks = 0;
            }
        } else {
            backwardTicks = 0;
        }

        // Blend of 72 percent old and 28 percent new direction, renormalized on the horizontal
        // plane; opposite vectors can cancel to zero, hence the fallback to the vehicle's facing.
        smoothedGuidance = smoothedGuidance.method_1027() < 1.0E-6D
                ? rawHorizontal
                : PokeKartRocketRoutePlanner.horizontalUnit(smoothedGuidance.method_1021(1.0D - GUIDANCE_BLEND)
                .method_1019(rawHorizontal.method_1021(GUIDANCE_BLEND)));
        if (smoothedGuidance.method_1027() < 1.0E-6D) {
            smoothedGuidance = vehicleForward;
        }

        // The camera aims from the player's eye position at the ring center, independent of the
        // guide points.
        final class_243 cameraVector = ring.center.method_1020(client.field_1724.method_33571());
        final double cameraHorizontal = Math.sqrt(
                cameraVector.field_1352 * cameraVector.field_1352 + cameraVector.field_1350 * cameraVector.field_1350
        );
        // atan2(-dx, dz) follows the same yaw convention as forward(): yaw 0 faces +Z, yaw 90
        // faces -X.
        final float targetCameraYaw =
                (float) Math.toDegrees(Math.atan2(-cameraVector.field_1352, cameraVector.field_1350));
        // Negative when the ring is above; horizontal distance is floored at 0.001 for a ring
        // straight overhead, and the target is clamped to plus or minus 25 degrees below.
        final float targetCameraPitch =
                (float) -Math.toDegrees(Math.atan2(cameraVector.field_1351, Math.max(0.001D, cameraHorizontal)));
        final float cameraYaw = approachAngle(
                client.field_1724.method_36454(),
                targetCameraYaw,
                MAX_CAMERA_YAW_STEP
        );
        final float cameraPitch = approachAngle(
                client.field_1724.method_36455(),
                class_3532.method_15363(targetCameraPitch, -25.0F, 25.0F),
                MAX_CAMERA_PITCH_STEP
        );
        client.field_1724.method_36456(cameraYaw);
        client.field_1724.method_5847(cameraYaw);
        client.field_1724.method_36457(cameraPitch);

        // The vehicle turns toward the smoothed guidance rather than the camera direction, and its
        // pitch is eased back to level.
        final float vehicleTargetYaw = (float) Math.toDegrees(Math.atan2(
                -smoothedGuidance.field_1352,
                smoothedGuidance.field_1350
        ));
        vehicle.method_36456(approachAngle(vehicle.method_36454(), vehicleTargetYaw, MAX_VEHICLE_YAW_STEP));
        vehicle.method_36457(approachAngle(vehicle.method_36455(), 0.0F, MAX_CAMERA_PITCH_STEP));

        // Guidage horizontal lissé et vitesse verticale du plan de sol, jamais le pitch caméra.
        PokeKartMountSpeedController.setRocketMotion(
                smoothedGuidance,
                verticalPlan.active() ? verticalPlan.verticalVelocity() : Double.NaN
        );
    }

    /**
     * Returns the point to steer to. The initial cursor is chosen lazily, then advances only after
     * two consecutive shouldAdvance ticks while below the ceiling. The ring center is returned
     * when there is no route or cursor, inside the capture radius, or on the last allowed point.
     */
    private static class_243 guidedHorizontalTarget(RingData ring,
                                                    class_243 origin,
                                                    class_243 forward,
                                                    double groundY) {
        if (routePointCache.isEmpty()) {
            return ring.center;
        }
        if (guideCursor < 0) {
            final int selected = PokeKartRocketRoutePlanner.selectInitialCursor(
                    routePointCache,
                    origin,
                    forward,
                    groundY,
                    ring.center,
                    !routeCacheTargetSpecific
            );
            if (selected < 0) {
                return ring.center;
            }
            guideCursor = selected;
            // The first selection always allows at least one full pass over the route.
            allowedCursorMax = Math.max(allowedCursorMax, routePointCache.size() - 1);
        }

        if (PokeKartRocketRoutePlanner.shouldAdvance(routePointCache, guideCursor, origin)) {
            advanceTicks++;
            if (advanceTicks >= ADVANCE_HYSTERESIS_TICKS && guideCursor < allowedCursorMax) {
                guideCursor++;
                advanceTicks = 0;
            }
        } else {
            advanceTicks = 0;
        }

        // Capture radius is 2.5 ring radii with a floor of 8: radius 2 gives 8, radius 4 gives 10;
        // compared as squared distances.
        final double ringCapture = Math.max(8.0D, ring.radius * 2.5D);
        if (origin.method_1025(ring.center) <= ringCapture * ringCapture) {
            return ring.center;
        }
        // At the ceiling and on the route's last point there is nothing further ahead, so the ring
        // becomes the target.
        if (guideCursor >= allowedCursorMax
                && Math.floorMod(guideCursor, routePointCache.size()) == routePointCache.size() - 1) {
            return ring.center;
        }
        // Look-ahead is five times the last ride speed clamped to 1.5 to 4; a speed of 0.5 gives
        // 2.5. The last argument says whether points past the cursor may be used.
        final double speedLookAhead = class_3532.method_15350(
                PokeKartMountSpeedController.lastRideSpeed() * 5.0D,
                1.5D,
                4.0D
        );
        return PokeKartRocketRoutePlanner.lookAheadTarget(
                routePointCache,
                guideCursor,
                origin,
                speedLookAhead,
                guideCursor < allowedCursorMax
        );
    }

    /**
     * Advances the cursor up to three times within the ceiling, recomputing the target each time,
     * and returns the first direction that is not backward; otherwise the direction to the ring
     * center, which may itself be backward and is then handled by tick.
     */
    private static class_243 skipBackwardGuides(RingData ring, class_243 origin, class_243 forward, double groundY) {
        for (int attempts = 0; attempts < 3 && !routePointCache.isEmpty() && guideCursor < allowedCursorMax; attempts++) {
            guideCursor++;
            advanceTicks = 0;
            final class_243 target = guidedHorizontalTarget(ring, origin, forward, groundY);
            final class_243 candidate = PokeKartRocketRoutePlanner.horizontalUnit(target.method_1020(origin));
            if (!PokeKartRocketRoutePlanner.pointsBackward(candidate, forward)) {
                return candidate;
            }
        }
        return PokeKartRocketRoutePlanner.horizontalUnit(ring.center.method_1020(origin));
    }

    /**
     * Rebuilds only when map, ring or dimension change. Guides with a blank or null dimension
     * match every world and are kept in order value order. Guides aimed at this ring win, then
     * global guides with a negative target, then every matching guide; radii are floored at 0.75.
     */
    private static void ensureRouteCache(PokeKartState.MapData map,
                                         int effectiveRing,
                                         String dimension) {
        if (routeCacheMap == map
                && routeCacheRing == effectiveRing
                && routeCacheDimension.equals(dimension)) {
            return;
        }
        final boolean oldTargetSpecific = routeCacheTargetSpecific;
        final int oldSize = routeCache.size();
        final List<PokeKartState.RocketGuide> all = new ArrayList<>();
        for (PokeKartState.RocketGuide guide : map.rocketGuides) {
            if (sameDimension(guide.dimension(), dimension)) {
                all.add(guide);
            }
        }
        all.sort(Comparator.comparingInt(PokeKartState.RocketGuide::order));

        final List<PokeKartState.RocketGuide> targeted = new ArrayList<>();
        final List<PokeKartState.RocketGuide> global = new ArrayList<>();
        for (PokeKartState.RocketGuide guide : all) {
            if (guide.targetRingIndex() == effectiveRing) {
                targeted.add(guide);
            } else if (guide.targetRingIndex() < 0) {
                global.add(guide);
            }
        }
        routeCacheTargetSpecific = !targeted.isEmpty();
        routeCache = List.copyOf(
                routeCacheTargetSpecific
                        ? targeted
                        : !global.isEmpty() ? global : all
        );
        final List<PokeKartRocketRoutePlanner.RoutePoint> points = new ArrayList<>(routeCache.size());
        for (PokeKartState.RocketGuide guide : routeCache) {
            points.add(new PokeKartRocketRoutePlanner.RoutePoint(
                    guide.position(),
                    Math.max(0.75D, guide.radius())
            ));
        }
        routePointCache = List.copyOf(points);
        routeCacheMap = map;
        routeCacheRing = effectiveRing;
        routeCacheDimension = dimension;

        // Two non-targeted routes of equal non-zero size count as the same global route, so
        // passing a ring keeps the cursor and ceiling; any other change restarts the route at its
        // last index as ceiling.
        final boolean sameGlobalRoute = !oldTargetSpecific
                && !routeCacheTargetSpecific
                && oldSize == routeCache.size()
                && oldSize > 0;
        if (!sameGlobalRoute) {
            guideCursor = -1;
            allowedCursorMax = routeCache.isEmpty() ? -1 : routeCache.size() - 1;
            advanceTicks = 0;
        }
    }

    /**
     * The window lasts at least 500 ms and until the rocket effect ends, so the autopilot cannot
     * restart within the same rocket.
     */
    private static void suppressAutopilot(class_310 client,
                                          PokeKartState.MatchData match,
                                          String reason) {
        suppressedMatchId = match.id;
        suppressedUntilMs = Math.max(System.currentTimeMillis() + 500L, match.effects.rocketUntilMs);
        stopMotion(client);
        PokeKartState.requestImmediateRefresh();
        PokeKartMod.LOGGER.warn(
                "[PokeKart] Rocket autopilot suppressed safely for match {} ({}).",
                match.id,
                reason
        );
    }

    /**
     * Clears the motion output, smoothing and ground follower and releases keys, but keeps route
     * state and suppression.
     */
    private static void stopMotion(class_310 client) {
        PokeKartMountSpeedController.setRocketMotion(class_243.field_1353, Double.NaN);
        smoothedGuidance = class_243.field_1353;
        GROUND_FOLLOWER.reset();
        releaseKeys(client);
    }

    /**
     * Full reset, including suppression and the route cache.
     */
    public static void stop(class_310 client) {
        stopMotion(client);
        activeMatchId = "";
        activeDimension = "";
        trackedRing = -1;
        trackedLap = -1;
        guideCursor = -1;
        allowedCursorMax = -1;
        advanceTicks = 0;
        backwardTicks = 0;
        maxProgressOrdinal = Long.MIN_VALUE;
        suppressedMatchId = "";
        suppressedUntilMs = 0L;
        clearRouteCache();
    }

    /**
     * Used on a new match or dimension; unlike stop it leaves the keys and motion output alone.
     */
    private static void resetRouteState(String matchId, String dimension) {
        activeMatchId = matchId == null ? "" : matchId;
        activeDimension = dimension == null ? "" : dimension;
        trackedRing = -1;
        trackedLap = -1;
        guideCursor = -1;
        allowedCursorMax = -1;
        advanceTicks = 0;
        backwardTicks = 0;
        maxProgressOrdinal = Long.MIN_VALUE;
        smoothedGuidance = class_243.field_1353;
        suppressedMatchId = "";
        suppressedUntilMs = 0L;
        GROUND_FOLLOWER.reset();
        clearRouteCache();
    }

    private static void clearRouteCache() {
        routeCacheMap = null;
        routeCacheDimension = "";
        routeCacheRing = -1;
        routeCache = List.of();
        routePointCache = List.of();
        routeCacheTargetSpecific = false;
    }

    private static void captureAndForceForward(class_310 client) {
        // States are saved only once per capture, so later ticks do not overwrite them with the
        // forced values.
        if (!keysCaptured) {
            savedForward = client.field_1690.field_1894.method_1434();
            savedBack = client.field_1690.field_1881.method_1434();
            savedLeft = client.field_1690.field_1913.method_1434();
            savedRight = client.field_1690.field_1849.method_1434();
            keysCaptured = true;
        }
        client.field_1690.field_1894.method_23481(true);
        client.field_1690.field_1881.method_23481(false);
        client.field_1690.field_1913.method_23481(false);
        client.field_1690.field_1849.method_23481(false);
    }

    private static void releaseKeys(class_310 client) {
        // A null client or options object is accepted because stop can be reached with a null
        // client.
        if (!keysCaptured || client == null || client.field_1690 == null) {
            return;
        }
        client.field_1690.field_1894.method_23481(savedForward);
        client.field_1690.field_1881.method_23481(savedBack);
        client.field_1690.field_1913.method_23481(savedLeft);
        client.field_1690.field_1849.method_23481(savedRight);
        keysCaptured = false;
    }

    /**
     * Unit vector on the horizontal plane: yaw 0 gives (0, 0, 1), yaw 90 gives (-1, 0, 0).
     */
    private static class_243 forward(float yawDegrees) {
        final double yaw = Math.toRadians(yawDegrees);
        return new class_243(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    /**
     * A guide without a dimension belongs to every dimension; otherwise the ids are compared
     * ignoring case.
     */
    private static boolean sameDimension(String first, String second) {
        return first == null || first.isBlank() || first.equalsIgnoreCase(second);
    }

    /**
     * The difference is wrapped to the shortest signed angle before clamping: from 170 toward -170
     * the gap is +20, clamped to 10, giving 180.
     */
    private static float approachAngle(float current, float target, float maxStep) {
        return current + class_3532.method_15363(
                class_3532.method_15393(target - current),
                -maxStep,
                maxStep
        );
    }
}
