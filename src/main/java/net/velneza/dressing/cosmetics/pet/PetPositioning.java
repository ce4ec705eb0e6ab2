package net.velneza.dressing.cosmetics.pet;

import net.minecraft.class_243;

/**
 * Calculation of a pet's local position relative to its owning player.
 */
public final class PetPositioning {

    public static final double SIDE_DISTANCE = 1.1;
    public static final double SIDE_FORWARD = 0.2;
    public static final double SIDE_HEIGHT = 1.0;
    public static final double HEAD_HEIGHT = 2.15;
    public static final double HOVER_AMPLITUDE = 0.12;
    public static final double SLOT_PHASE = 2.1;

    private PetPositioning() {}

    /**
     * @param bodyYawDegrees body yaw of the owning player, in degrees.
     * @param slot 0 and 1 = the two sides, 2 or more = above the head (clamped to 0..2).
     * @param hoverTime phase input for the hover sine wave.
     */
    public static class_243 offset(float bodyYawDegrees, int slot, double hoverTime) {
        // Out-of-range slots are clamped: -1 becomes 0, and 5 becomes 2.
        int safeSlot = Math.max(0, Math.min(2, slot));

        double yaw = Math.toRadians(bodyYawDegrees);
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);

        // The 2.1 rad phase step per slot keeps pets from bobbing in step; height varies by ±0.12.
        double hover = Math.sin(hoverTime + safeSlot * SLOT_PHASE) * HOVER_AMPLITUDE;

        // The head slot ignores yaw and is always (0, 2.15±0.12, 0).
        if (safeSlot == 2) {
            return new class_243(0.0, HEAD_HEIGHT + hover, 0.0);
        }

        double lateral = safeSlot == 0 ? SIDE_DISTANCE : -SIDE_DISTANCE;
        // At yaw 0, slot 0 gives (-1.1, 1.0+hover, 0.2) and slot 1 gives (1.1, 1.0+hover, 0.2).
        double x = rightX * lateral + forwardX * SIDE_FORWARD;
        double z = rightZ * lateral + forwardZ * SIDE_FORWARD;
        return new class_243(x, SIDE_HEIGHT + hover, z);
    }
}
