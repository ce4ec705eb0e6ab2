/*
 * Drives a hold-to-charge dash on the client. start() begins a charge, then tick() must be called
 * repeatedly. tick() calls release() once the key it checks is no longer held. The charge grows
 * with elapsed time, and a raycast stops the landing point short of obstacles. The AdminMagicApi
 * reply decides whether the player is moved. All state is held in static fields, so only one
 * charge exists at a time, and each position packet sent afterwards arms a one-shot flag read by
 * consumePostFlushSuppression().
 */
package net.velneza.adminmagic;

import net.velneza.VelneZaMod;
import net.velneza.arena.StructureEditMode;
import net.velneza.parcours.ParcoursEditMode;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2828;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_746;

public final class AdminMagicDashController {
    /**
     * Charge state read and written by every method. destination holds the last computed landing
     * point and is null whenever no charge is active.
     */
    private static boolean charging;
    private static long startedAtMs;
    private static class_243 destination;
    /**
     * Limits the warning in sendFinalPosition to one per charge; start() clears it.
     */
    private static boolean networkErrorLogged;
    /**
     * Set after each position packet that sends without throwing and cleared by
     * consumePostFlushSuppression, so that method answers true exactly once per send.
     */
    private static boolean suppressNextVanillaMovementPacket;

    private AdminMagicDashController() {
    }

    public static void start() {
        // Calling start() again during a charge keeps the original start time rather than
        // restarting the charge.
        if (charging) {
            return;
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1724.method_5715() ||
                ParcoursEditMode.isActive() || StructureEditMode.isActive()) {
            return;
        }
        charging = true;
        networkErrorLogged = false;
        startedAtMs = System.currentTimeMillis();
        // Computed here as well, so tick() and release() have a landing point even before the
        // first tick.
        updateDestination();
        mc.field_1724.method_5783(class_3417.field_23116, 0.45f, 1.35f);
    }

    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (!charging || mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }
        if (!AdminMagicManager.canUseAdminMagic() ||
                AdminMagicState.getSelectedMode() != AdminMagicMode.DASH ||
                mc.field_1724.method_5715()) {
            cancel();
            return;
        }
        updateDestination();
        // field_6012 is even on every other tick, so the marker particle appears at half rate,
        // 0.08 above the landing point.
        if (mc.field_1724.field_6012 % 2 == 0 && destination != null) {
            mc.field_1687.method_8406(class_2398.field_38908,
                    destination.field_1352, destination.field_1351 + 0.08, destination.field_1350, 0, 0, 0);
        }
        // Letting go of the key is what fires the dash; release() has no outside caller.
        if (!mc.field_1690.field_1904.method_1434()) {
            release();
        }
    }

    private static void release() {
        class_310 mc = class_310.method_1551();
        if (!charging || mc.field_1724 == null || destination == null) {
            cancel();
            return;
        }
        class_243 origin = mc.field_1724.method_19538();
        // Copied into a local because the field is nulled below and the callback runs later.
        class_243 releasedDestination = destination;
        // Read before charging is cleared, because getChargeBlocks() returns 0 once charging is
        // false.
        int chargeBlocks = getChargeBlocks();
        charging = false;
        destination = null;
        AdminMagicApi.applyWorldAction(
                net.velneza.adminmagic.AdminMagicMode.DASH,
                vec(origin),
                vec(releasedDestination),
                null,
                chargeBlocks,
                result -> {
                    // Only a reply carrying httpStatus 200 moves the player. Any other status, a
                    // missing field or a null result leaves the player where they are.
                    if (result == null || !result.has("httpStatus") || result.get("httpStatus").getAsInt() != 200) {
                        return;
                    }
                    class_310 current = class_310.method_1551();
                    if (current.field_1724 != null && current.field_1687 != null) {
                        current.field_1724.method_5814(
                                releasedDestination.field_1352, releasedDestination.field_1351, releasedDestination.field_1350);
                        // Velocity is replaced with class_243.field_1353 after the move, and then
                        // the new position is sent.
                        current.field_1724.method_18799(class_243.field_1353);
                        sendFinalPosition(current.field_1724);
                    }
                });
    }

    public static void cancel() {
        class_310 mc = class_310.method_1551();
        boolean wasCharging = charging;
        charging = false;
        destination = null;
        // The packet goes out only when a charge was really in progress and no edit mode is
        // active; on an idle controller cancel() just clears state.
        if (wasCharging && mc.field_1724 != null &&
                !ParcoursEditMode.isActive() && !StructureEditMode.isActive()) {
            sendFinalPosition(mc.field_1724);
        }
    }

    public static boolean shouldSuppressMovementPackets() {
        return false;
    }

    public static boolean consumePostFlushSuppression() {
        if (!suppressNextVanillaMovementPacket) {
            return false;
        }
        suppressNextVanillaMovementPacket = false;
        return true;
    }

    private static void sendFinalPosition(class_746 player) {
        try {
            player.field_3944.method_52787(new class_2828.class_2830(
                    player.method_23317(), player.method_23318(), player.method_23321(),
                    player.method_36454(), player.method_36455(), player.method_24828()));
            suppressNextVanillaMovementPacket = true;
        } catch (Throwable error) {
            if (!networkErrorLogged) {
                networkErrorLogged = true;
                VelneZaMod.LOGGER.warn("[AdminMagic] Impossible de resynchroniser la position finale du DASH: {}",
                        error.toString());
            }
        }
    }

    private static void updateDestination() {
        class_310 mc = class_310.method_1551();
        // Example: a 3-block charge looking along +x from (0, 64, 0) gives desired (3, 64, 0). The
        // ray then runs from the eye position to (3, 64 + eye height, 0).
        int blocks = getChargeBlocks();
        class_243 origin = mc.field_1724.method_19538();
        class_243 look = mc.field_1724.method_5828(1f).method_1029();
        class_243 desired = origin.method_1019(look.method_1021(blocks));

        class_3959 ray = new class_3959(
                mc.field_1724.method_5836(1f),
                desired.method_1031(0, mc.field_1724.method_5751(), 0),
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                mc.field_1724);
        class_3965 hit = mc.field_1687.method_17742(ray);
        // Any hit type other than field_1333 counts as blocked. If that ray hits at x = 2.0, the
        // destination becomes (1.35, hitY − eye height, 0).
        if (hit.method_17783() != class_239.class_240.field_1333) {
            // Stop just short of the hit point, brought back down to feet level
            desired = hit.method_17784().method_1020(look.method_1021(0.65)).method_1023(
                    0, mc.field_1724.method_5751(), 0);
        }
        destination = desired;
    }

    public static boolean isCharging() {
        return charging;
    }

    public static int getChargeBlocks() {
        if (!charging) return 0;
        // One block per full 600 ms held, starting at 1 and capped at 10. After 1,500 ms it is 1 +
        // 2 = 3, and from 5,400 ms on it stays 10.
        return Math.max(1, Math.min(10, 1 + (int) ((System.currentTimeMillis() - startedAtMs) / 600L)));
    }

    private static AdminMagicApi.Vec3Payload vec(class_243 value) {
        return new AdminMagicApi.Vec3Payload(value.field_1352, value.field_1351, value.field_1350);
    }

}
