/*
 * Lets the player claim an event head by using their main hand on it. The method returns early
 * when the hand is not field_5808, field_1724 or field_1687 is unset, no event is active, or the
 * session instance does not match the event's instance. Otherwise it casts a 4.5-block segment
 * from the eye along the look vector against a cube around each shown head. The cube is raised by
 * the same placement offset the renderer uses. The nearest hit that the client's current block
 * target does not cover gets a hand swing and a claim, and only then is true returned.
 */
package net.velneza.headevent;

import java.util.Optional;

import net.velneza.client.session.SessionManager;
import net.minecraft.class_1268;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;

public class HeadEventInteractionHandler {
    private static final double MAX_REACH = 4.5;
    // Demi-côté du hitbox cubique placé autour de chaque tête.
    private static final double HEAD_HITBOX_RADIUS = 0.5;

    public static boolean onInteract(class_310 mc, class_1268 hand) {
        if (hand != class_1268.field_5808 || mc.field_1724 == null || mc.field_1687 == null) return false;
        if (!HeadEventManager.get().hasActiveEvent()) return false;

        String currentInstance = SessionManager.getCurrentInstanceType();
        String evtInstance = HeadEventManager.get().getInstanceType();
        // A blank or null event instance matches any session, and a null session instance also
        // passes. Otherwise the match is a case-insensitive substring test, so event "dungeon"
        // matches session "Dungeon_3".
        if (evtInstance != null && !evtInstance.isBlank()) {
            if (currentInstance != null && !currentInstance.toLowerCase().contains(evtInstance.toLowerCase())) {
                return false;
            }
        }

        class_243 eyePos = mc.field_1724.method_33571();
        class_243 lookVec = mc.field_1724.method_5828(1.0f);
        // End point of the ray, eye + look × 4.5, which method_992 uses as the far end of the
        // segment.
        class_243 reachVec = eyePos.method_1019(lookVec.method_1021(MAX_REACH));

        HeadEventManager.ActiveHead closestHit = null;
        double minDistanceSq = Double.MAX_VALUE;
        long now = System.currentTimeMillis();

        for (HeadEventManager.ActiveHead head : HeadEventManager.get().getActiveHeads()) {
            if (HeadEventManager.get().isHeadHidden(head.spawnId())) continue;
            
            double headY = head.y();
            if ("FLOATING".equalsIgnoreCase(head.placement())) {
                // Same bob as the renderer so the hitbox follows the drawn skull: 0.5 ± 0.1
                // blocks, one cycle every 2π×400 ≈ 2513 ms, phase shifted by spawnId×100 ms.
                headY += 0.5 + Math.sin((now + head.spawnId() * 100) / 400.0) * 0.1;
            } else if ("FLOOR".equalsIgnoreCase(head.placement())) {
                headY += 0.25;
            }

            class_238 hitbox = new class_238(
                head.x() - HEAD_HITBOX_RADIUS,
                headY - HEAD_HITBOX_RADIUS,
                head.z() - HEAD_HITBOX_RADIUS,
                head.x() + HEAD_HITBOX_RADIUS,
                headY + HEAD_HITBOX_RADIUS,
                head.z() + HEAD_HITBOX_RADIUS
            );

            // The result holds the point where the eye-to-reach segment enters the cube, and is
            // empty when the segment misses it.
            Optional<class_243> hit = hitbox.method_992(eyePos, reachVec);
            if (hit.isPresent()) {
                double distSq = eyePos.method_1025(hit.get());
                double hitDist = Math.sqrt(distSq);
                
                // Vérification d'occlusion par rapport aux blocs
                if (!isOccluded(mc, eyePos, hitDist)) {
                    // Squared distances are compared, so the nearest of several overlapping heads
                    // wins without extra square roots.
                    if (distSq < minDistanceSq) {
                        minDistanceSq = distSq;
                        closestHit = head;
                    }
                }
            }
        }

        if (closestHit != null) {
            mc.field_1724.method_6104(hand);
            HeadEventManager.get().claimHead(closestHit.spawnId());
            return true;
        }

        return false;
    }

    private static boolean isOccluded(class_310 mc, class_243 eye, double objectDistance) {
        // Relies on mc.field_1765, the client's crosshair target, rather than casting its own
        // block ray. Only a block result whose type is not field_1333 can occlude. The 0.05 margin
        // keeps a head flush with that block claimable: block at 3.00 and head at 3.04 is not
        // occluded, head at 3.10 is.
        if (mc.field_1765 instanceof class_3965 blockHit) {
            if (blockHit.method_17783() != class_239.class_240.field_1333) {
                double blockDist = blockHit.method_17784().method_1022(eye);
                return blockDist + 0.05 < objectDistance;
            }
        }
        return false;
    }
}
