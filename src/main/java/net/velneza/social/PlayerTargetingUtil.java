/*
 * Finds the nearest other player that passes method_5805 and whose box, padded by 0.3, crosses the
 * look segment of length maxDistance. The segment is cut at the first block hit. Returns null when
 * no player qualifies or when the client, player or level is missing.
 */
package net.velneza.social;

import java.util.Optional;

import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class PlayerTargetingUtil {
    private PlayerTargetingUtil() {}

    public static class_1657 raycastPlayer(class_310 client, double maxDistance) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) return null;

        class_243 start = client.field_1724.method_5836(1.0F);
        class_243 end = start.method_1019(client.field_1724.method_5828(1.0F).method_1021(maxDistance));

        class_3965 blockHit = client.field_1687.method_17742(new class_3959(
                start, end,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                client.field_1724
        ));
        // When a block is hit, the segment ends at the hit point, so players behind the block fall
        // outside it.
        if (blockHit.method_17783() != class_239.class_240.field_1333) end = blockHit.method_17784();

        // Squared distances: only compared with each other.
        double closestDistance = start.method_1025(end);
        // A candidate must be closer than the segment's end, so nothing beyond a hit block can
        // win.
        class_1657 closest = null;

        for (class_1657 candidate : client.field_1687.method_18456()) {
            if (candidate == client.field_1724 || !candidate.method_5805()) continue;

            // The 0.3 padding on each side lets slightly off-centre aim still select the player.
            class_238 box = candidate.method_5829().method_1014(0.3D);
            Optional<class_243> hit = box.method_992(start, end);
            if (hit.isEmpty()) continue;

            double distance = start.method_1025(hit.get());
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = candidate;
            }
        }

        return closest;
    }
}
