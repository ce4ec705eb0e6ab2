package net.velneza.parcours;

import net.minecraft.class_243;

/**
 * ============================================================
 *  PARCOURS - Données de base
 * ============================================================
 */

/** Un anneau de course */
public class RingData {
    /**
     * Extra radius used by the pass tests in RingPassTracker.
     */
    public static final double PASS_RADIAL_MARGIN = 0.40;
    /**
     * Half-thickness of the passing slab. A pass counts up to 2 units in front of or behind the
     * ring plane.
     */
    public static final double PASS_HALF_DEPTH = 2.0;

    public final class_243 center;
    public final float radius;
    public final float yawDeg;    // direction de passage (rotation Y)
    public final float pitchDeg;  // direction de passage (rotation X)
    public final int index;
    /**
     * Couleur de rendu optionnelle de cet anneau (peut être null).
     */
    public final String color;

    public RingData(class_243 center, float radius, float yawDeg, float pitchDeg, int index) {
        this(center, radius, yawDeg, pitchDeg, index, null);
    }

    public RingData(class_243 center, float radius, float yawDeg, float pitchDeg, int index, String color) {
        this.center = center;
        this.radius = radius;
        this.yawDeg = yawDeg;
        this.pitchDeg = pitchDeg;
        this.index = index;
        this.color = color;
    }

    private static final double START_HEIGHT_ABOVE = 5.0;
    private static final double START_HEIGHT_BELOW = 1.5;
    /**
     * A start ring is treated as a floor pad only when its normal is mostly vertical: |sin(pitch)|
     * >= 0.7, which is a pitch of about 44.4 degrees or more.
     */
    private static final double FLAT_NORMAL_Y = 0.7;

    /** Pour l'anneau de départ uniquement : vérifie si une position est "dans" l'anneau. */
    public boolean isInsideStart(class_243 pos) {
        return isInsideStart(pos, 0.0D);
    }

    public boolean isInsideStart(class_243 pos, double radialMargin) {
        // A negative margin is clamped to zero.
        double margin = Math.max(0.0, radialMargin);
        if (isInside(pos, margin)) return true;

        double pr = Math.toRadians(pitchDeg);
        double ny = Math.sin(pr);
        if (Math.abs(ny) < FLAT_NORMAL_Y) return false;

        double dy = pos.field_1351 - center.field_1351;
        // Column test: from 1.5 below to 5 above the center, within radius + margin horizontally.
        if (dy > START_HEIGHT_ABOVE || dy < -START_HEIGHT_BELOW) return false;

        double dxStart = pos.field_1352 - center.field_1352;
        double dzStart = pos.field_1350 - center.field_1350;
        return Math.sqrt(dxStart * dxStart + dzStart * dzStart) <= radius + margin;
    }

    /** Vérifie si une position est dans la zone de passage de l'anneau. */
    public boolean isInside(class_243 pos) {
        return isInside(pos, 0.0D);
    }

    public boolean isInside(class_243 pos, double radialMargin) {
        class_243 d = pos.method_1020(center);
        double dx = d.field_1352, dy = d.field_1351, dz = d.field_1350;

        double yr = Math.toRadians(yawDeg);
        double pr = Math.toRadians(pitchDeg);
        // Unit normal from yaw and pitch. Yaw 0, pitch 0 gives (0, 0, 1), and yaw 90 gives (1, 0,
        // 0).
        double nx = Math.sin(yr) * Math.cos(pr);
        double ny = Math.sin(pr);
        double nz = Math.cos(yr) * Math.cos(pr);

        double distAlongNormal = dx * nx + dy * ny + dz * nz;

        if (Math.abs(distAlongNormal) > PASS_HALF_DEPTH) return false;

        // The normal component is removed, leaving the distance from the ring's axis within its
        // plane.
        double px = dx - distAlongNormal * nx;
        double py = dy - distAlongNormal * ny;
        double pz = dz - distAlongNormal * nz;
        double planarDist = Math.sqrt(px * px + py * py + pz * pz);

        return planarDist <= radius + Math.max(0.0, radialMargin);
    }

    /**
     * Renvoie un point d'intersection entre le segment from->to et la zone de passage de
     * l'anneau. Contrairement à {@link #isInside(class_243)}, cela détecte les déplacements assez
     * rapides pour traverser l'anneau entre deux paquets de position.
     */
    public class_243 segmentIntersection(class_243 from, class_243 to, double radialMargin) {
        if (from == null || to == null) return null;

        double yr = Math.toRadians(yawDeg);
        double pr = Math.toRadians(pitchDeg);
        class_243 n = new class_243(
                Math.sin(yr) * Math.cos(pr),
                Math.sin(pr),
                Math.cos(yr) * Math.cos(pr));

        class_243 move = to.method_1020(from);
        double distFrom = from.method_1020(center).method_1026(n);
        double moveNormal = move.method_1026(n);
        // At most 6 candidate t values are added: both ends, three plane crossings and the closest
        // approach.
        double[] candidateT = new double[7];
        int candidateCount = 0;
        candidateT[candidateCount++] = 0.0D;
        candidateT[candidateCount++] = 1.0D;

        // Entrée / sortie dans la tranche normale (même convention que isInside : |d| <= 2).
        if (Math.abs(moveNormal) >= 1.0e-9D) {
            candidateT[candidateCount++] = (-distFrom) / moveNormal;
            candidateT[candidateCount++] = (PASS_HALF_DEPTH - distFrom) / moveNormal;
            candidateT[candidateCount++] = (-PASS_HALF_DEPTH - distFrom) / moveNormal;
        }

        // Point du segment le plus proche de l'axe de l'anneau, dans le plan.
        class_243 fromPlanar = from.method_1020(center)
                .method_1020(n.method_1021(distFrom));
        class_243 movePlanar = move.method_1020(n.method_1021(moveNormal));
        double A = movePlanar.method_1027();
        if (A >= 1.0e-9D) {
            // This t minimizes the planar distance |fromPlanar + t * movePlanar|.
            candidateT[candidateCount++] = -fromPlanar.method_1026(movePlanar) / A;
        }

        class_243 best = null;
        double bestT = Double.POSITIVE_INFINITY;
        for (int i = 0; i < candidateCount; i++) {
            double t = candidateT[i];
            // Only t in [0, 1] is kept, and only if it is earlier than the current best. The
            // earliest passing candidate wins, and points between candidates are not tested.
            if (t < 0.0D || t > 1.0D || t >= bestT) continue;
            class_243 p = from.method_35590(to, t);
            // Dernier juge : le critère de passage d'isInside, marge comprise.
            if (isInside(p, radialMargin)) {
                best = p;
                bestT = t;
            }
        }
        return best;
    }
}
