/*
 * Computes the Rocket Start vertical velocity from raycasts under and ahead of the vehicle. plan
 * samples the surface at four distances along the travel direction, each as the median of three
 * vertical rays across the vehicle's width, derives an anticipated surface from the samples
 * connected to the current one, and turns the height error into a clamped velocity. The last
 * current and anticipated surfaces are kept so up to five ticks without ground can reuse them and
 * the next rays are centered on the last known surface; reset clears them.
 */
package net.velneza.pokekart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * Contrôle la composante Y du Rocket Start.
 *
 * Le contrôleur ne déplace jamais l'entité directement. Il fournit seulement une vitesse verticale.
 * Le look-ahead combine une médiane de trois échantillons perpendiculaires et une anticipation bornée
 * afin d'adapter le kart aux rampes, avec quelques ticks de grâce après une perte de raycast.
 */
public final class PokeKartRocketGroundFollower {
    /**
     * Target height of the box bottom above the surface; PROBE_UP and PROBE_DOWN bound each ray,
     * so surfaces more than 2.25 above or 5.5 below the expected one are missed.
     */
    public static final double CLEARANCE = 1.0D;
    public static final double PROBE_UP = 2.25D;
    public static final double PROBE_DOWN = 5.5D;
    /**
     * Largest rise or drop between consecutive samples still treated as the same surface.
     */
    public static final double MAX_STEP_UP = 1.25D;
    public static final double MAX_STEP_DOWN = 1.5D;
    /**
     * Clamp for the returned vertical velocity, with a slower descent than climb.
     */
    public static final double MAX_VERTICAL_UP = 0.55D;
    public static final double MAX_VERTICAL_DOWN = -0.45D;
    public static final int GROUND_LOSS_GRACE_TICKS = 5;

    /**
     * Distances ahead of the vehicle; the sample at 0 must hit for a fresh plan.
     */
    private static final double[] LOOK_AHEAD = {0.0D, 0.75D, 1.5D, 2.5D};

    private double lastCurrentSurfaceY = Double.NaN;
    private double lastTargetSurfaceY = Double.NaN;
    private int lostGroundTicks;

    public VerticalPlan plan(class_310 client, class_1297 vehicle, class_243 horizontalDirection) {
        if (client == null || client.field_1687 == null || client.field_1724 == null || vehicle == null) {
            return VerticalPlan.inactive();
        }

        class_243 forward = PokeKartRocketRoutePlanner.horizontalUnit(horizontalDirection);
        if (forward.method_1027() < 1.0E-6D) {
            final double yaw = Math.toRadians(vehicle.method_36454());
            forward = new class_243(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        }

        final class_238 box = vehicle.method_5829();
        // Rays are centered on the last current surface, or one clearance below the box bottom
        // before any hit.
        final double expectedSurface = Double.isFinite(lastCurrentSurfaceY)
                ? lastCurrentSurfaceY
                : box.field_1322 - CLEARANCE;
        // 35 percent of the larger horizontal box size, clamped to 0.25 to 0.65; a box 1.4 wide
        // gives 0.49.
        final double lateralOffset = class_3532.method_15350(
                Math.max(box.method_17939(), box.method_17941()) * 0.35D,
                0.25D,
                0.65D
        );
        // Perpendicular to forward on the horizontal plane, (x, z) rotated to (-z, x).
        final class_243 side = new class_243(-forward.field_1350, 0.0D, forward.field_1352).method_1021(lateralOffset);

        final List<SurfaceSample> samples = new ArrayList<>();
        for (double distance : LOOK_AHEAD) {
            final class_243 center = new class_243(vehicle.method_23317(), 0.0D, vehicle.method_23321())
                    .method_1019(forward.method_1021(distance));
            final double surface = medianSurface(client, center, side, expectedSurface);
            if (Double.isFinite(surface)) {
                samples.add(new SurfaceSample(distance, surface));
            }
        }

        // A miss under the vehicle counts as lost ground even if farther samples hit; within the
        // grace ticks the stored surfaces are reused against the current box bottom, after that
        // the plan is inactive.
        if (samples.isEmpty() || samples.getFirst().distance() > 0.01D) {
            lostGroundTicks++;
            if (Double.isFinite(lastTargetSurfaceY) && lostGroundTicks <= GROUND_LOSS_GRACE_TICKS) {
                return verticalPlan(box.field_1322, lastCurrentSurfaceY, lastTargetSurfaceY);
            }
            return VerticalPlan.inactive();
        }

        lostGroundTicks = 0;
        final double current = samples.getFirst().surfaceY();
        final double anticipated = selectAnticipatedSurface(samples);
        lastCurrentSurfaceY = current;
        lastTargetSurfaceY = anticipated;
        return verticalPlan(box.field_1322, current, anticipated);
    }

    /**
     * Proportional control at 45 percent of the error: target 64, box bottom 64.5 gives error 0.5
     * and velocity 0.225; box bottom 67 gives -0.9, clamped to -0.45.
     */
    private static VerticalPlan verticalPlan(double vehicleBaseY, double current, double targetSurface) {
        final double error = targetSurface + CLEARANCE - vehicleBaseY;
        final double vertical = class_3532.method_15350(error * 0.45D, MAX_VERTICAL_DOWN, MAX_VERTICAL_UP);
        return new VerticalPlan(true, vertical, current, targetSurface);
    }

    /**
     * Casts three vertical rays, at the center and on each side; with three hits the middle value
     * is returned, with two the higher, with one that one, and NaN with none.
     */
    private static double medianSurface(class_310 client,
                                        class_243 center,
                                        class_243 side,
                                        double expectedSurface) {
        final List<Double> hits = new ArrayList<>(3);
        for (class_243 offset : List.of(class_243.field_1353, side, side.method_1021(-1.0D))) {
            final class_243 point = center.method_1019(offset);
            final class_243 from = new class_243(point.field_1352, expectedSurface + PROBE_UP, point.field_1350);
            final class_243 to = new class_243(point.field_1352, expectedSurface - PROBE_DOWN, point.field_1350);
            final class_3965 hit = client.field_1687.method_17742(new class_3959(
                    from,
                    to,
                    class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348,
                    client.field_1724
            ));
            if (hit.method_17783() == class_239.class_240.field_1332 && Double.isFinite(hit.method_17784().field_1351)) {
                hits.add(hit.method_17784().field_1351);
            }
        }
        if (hits.isEmpty()) {
            return Double.NaN;
        }
        hits.sort(Comparator.naturalOrder());
        return hits.get(hits.size() / 2);
    }

    /**
     * Walks outward from the current sample, accepting each finite one within +1.25 or -1.5 of the
     * last accepted, and stops at the first larger step. It then moves 65 percent of the change
     * clamped to 0.75: current 64 with 64.5, 65, 65.5 connects to 65.5 and returns 64.4875.
     */
    public static double selectAnticipatedSurface(List<SurfaceSample> samples) {
        if (samples == null || samples.isEmpty() || !Double.isFinite(samples.getFirst().surfaceY())) {
            return Double.NaN;
        }
        final double current = samples.getFirst().surfaceY();
        double connected = current;
        for (int i = 1; i < samples.size(); i++) {
            final double candidate = samples.get(i).surfaceY();
            if (!Double.isFinite(candidate)) {
                continue;
            }
            final double delta = candidate - connected;
            if (delta > MAX_STEP_UP || delta < -MAX_STEP_DOWN) {
                break;
            }
            connected = candidate;
        }

        // Réaction partielle et bornée vers la surface anticipée.
        final double feedForward = class_3532.method_15350(connected - current, -0.75D, 0.75D) * 0.65D;
        return current + feedForward;
    }

    /**
     * NaN after reset and before the first ground hit.
     */
    public double currentSurfaceY() {
        return lastCurrentSurfaceY;
    }

    public void reset() {
        lastCurrentSurfaceY = Double.NaN;
        lastTargetSurfaceY = Double.NaN;
        lostGroundTicks = 0;
    }

    /**
     * Distance ahead of the vehicle and Y of the median hit there.
     */
    public record SurfaceSample(double distance, double surfaceY) {
    }

    public record VerticalPlan(boolean active,
                               double verticalVelocity,
                               double currentSurfaceY,
                               double targetSurfaceY) {
        /**
         * Zero velocity and NaN surfaces; the controller then falls back to the box bottom and
         * passes NaN velocity.
         */
        static VerticalPlan inactive() {
            return new VerticalPlan(false, 0.0D, Double.NaN, Double.NaN);
        }
    }
}
