/*
 * Handles client-side mode selection and per-tick status effects for the admin tool. Sneak+scroll
 * cycles the selected mode among those allowed for the apprentice flag and shows its localized
 * name on the action bar. Each tick advances the dash controller and transient effects, then
 * applies the cuff, freeze and hard-freeze restrictions read from AdminMagicState to the local
 * player. Static fields keep the hard-freeze anchor and the cuff-release throttle between ticks.
 */
package net.velneza.adminmagic;

import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_746;

public class AdminMagicInputHandler {

    /**
     * Returns true only when the scroll was used to switch modes. Any positive delta moves
     * forward, and zero or negative moves back.
     */
    public static boolean handleSneakMouseScroll(double vertical) {
        if (!AdminMagicManager.canUseAdminMagic()) return false;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return false;

        AdminMagicMode current = AdminMagicState.getSelectedMode();
        AdminMagicMode next;
        if (vertical > 0) {
            next = AdminMagicMode.nextAllowed(current, AdminMagicState.isApprentice());
        } else {
            next = AdminMagicMode.prevAllowed(current, AdminMagicState.isApprentice());
        }
        
        AdminMagicState.setSelectedMode(next);
        // Plays a short feedback sound at volume 0.3 and pitch 1.4.
        mc.field_1724.method_5783(class_3417.field_15015.comp_349(), 0.3f, 1.4f);

        // The key comes from the enum constant name, e.g. HARD_FREEZE gives mode_hard_freeze, so
        // every constant needs a matching i18n entry or its raw key is shown.
        String actionName = AdminMagicI18n.get("mode_" + next.name().toLowerCase());
        mc.field_1705.method_1758(
                class_2561.method_43470(String.format(AdminMagicI18n.get("actionbar_format"), actionName)), false);

        return true;
    }

    public static void tick(class_746 player) {
        if (player == null || player.method_37908() == null) return;

        AdminMagicDashController.tick();
        AdminMagicTransientEffects.tick();

        // --- CUFF effects ---
        if (AdminMagicState.isCuffed(player.method_5667())) {
            // Owner ids are stored without dashes and in lower case, so each player's UUID string
            // is normalized the same way before comparing.
            String ownerUuid = AdminMagicState.getCuffOwner(player.method_5667());
            class_1657 owner = null;
            
            for (class_1657 p : player.method_37908().method_18456()) {
                String pUuid = p.method_5845().replace("-", "").toLowerCase();
                if (pUuid.equals(ownerUuid)) {
                    owner = p;
                    break;
                }
            }

            if (owner != null) {
                // The owner id is kept in AdminMagicState only while the owner is in this world's
                // player list; the else branch clears it.
                AdminMagicState.setCurrentOwnerUuid(ownerUuid);
                double dist = player.method_19538().method_1022(owner.method_19538());
                
                // Trop loin du maître : on demande la libération au lieu de le suivre
                if (dist > 12.0) {
                    requestCuffReset(player);
                } else {
                    // --- Logique de marche sur le chemin précis (Breadcrumbs) ---
                    List<class_243> trail = AdminMagicState.getOwnerTrail();
                    class_243 ownerPos = owner.method_19538();
                    
                    // On enregistre chaque mouvement du maître (seuil très fin de 0.03m)
                    if (trail.isEmpty() || trail.get(trail.size() - 1).method_1022(ownerPos) > 0.03) {
                        trail.add(ownerPos);
                        if (trail.size() > 80) trail.remove(0); // On garde au plus 80 points
                    }
                    
                    // On cherche le point sur le chemin qui est idéal (1.75m de distance)
                    // On parcourt le trail à l'envers (du plus récent au plus ancien)
                    class_243 targetPos = ownerPos; // Fallback si le trail est vide
                    double targetDist = 1.75; // Distance de tenue derrière le maître
                    double accumulatedDist = 0;
                    
                    // Walks the segments from the owner's live position back through older points
                    // until their lengths add up to 1.75 m. Example: two 1.0 m segments give 1.0
                    // after the first, then a ratio of (1.75 - 1.0) / 1.0 = 0.75 along the second.
                    for (int i = trail.size() - 1; i >= 0; i--) {
                        class_243 pCurrent = trail.get(i);
                        class_243 pNext = (i == trail.size() - 1) ? ownerPos : trail.get(i + 1);
                         
                        double d = pCurrent.method_1022(pNext);
                        if (accumulatedDist + d >= targetDist) {
                            // Le point idéal est entre pCurrent et pNext. On l'interpole.
                            double ratio = (targetDist - accumulatedDist) / d;
                            targetPos = pNext.method_35590(pCurrent, ratio);
                            break;
                        }
                        accumulatedDist += d;
                        if (i == 0) targetPos = pCurrent; // S'il n'y a pas assez de points, on vise le plus vieux dispo
                    }
                    
                    // Moves only 35% of the way to the target each tick, so a player 2 m away
                    // steps 0.7 m and eases in instead of snapping.
                    class_243 nextPos = player.method_19538().method_35590(targetPos, 0.35);
                    player.method_5814(nextPos.field_1352, nextPos.field_1351, nextPos.field_1350);
                    
                    double dx = owner.method_23317() - player.method_23317();
                    double dz = owner.method_23321() - player.method_23321();
                    // atan2 times 180/π gives degrees, and subtracting 90 turns that into
                    // Minecraft yaw, so the player faces the owner.
                    float yaw = (float)(class_3532.method_15349(dz, dx) * 57.2957763671875) - 90.0f;
                    player.method_36456(yaw);
                    player.method_5847(yaw);
                }
            } else {
                // Owner non trouvé : on vide le owner courant
                AdminMagicState.setCurrentOwnerUuid("");
            }
            // Horizontal velocity and input are zeroed on every cuffed tick, whether or not the
            // owner is found. The only horizontal motion comes from the position set above, and
            // vertical velocity is kept so gravity still applies.
            player.method_18800(0, player.method_18798().field_1351, 0);
            if (player.field_3913 != null) {
                player.field_3913.field_3905 = 0f;
                player.field_3913.field_3907 = 0f;
                player.field_3913.field_3904 = false;
                player.field_3913.field_3903 = false;
            }
        } else {
            // Leaving the cuffed state clears the throttle, so a later cuff can request release at
            // once.
            pendingCuffResetUuid = "";
            retryCuffResetAtMs = 0L;
        }

        // --- FREEZE effects ---
        if (AdminMagicState.isFrozen(player.method_5667())) {
            player.method_18800(0, player.method_18798().field_1351, 0);
            if (player.field_3913 != null) {
                player.field_3913.field_3905 = 0f;
                player.field_3913.field_3907 = 0f;
                player.field_3913.field_3904 = false;
                player.field_3913.field_3903 = false;
            }
        }

        // --- HARD FREEZE (totale) ---
        if (AdminMagicState.isHardFrozen(player.method_5667())) {
            // Position, yaw and pitch are captured only on the first hard-frozen tick. The else
            // branch nulls the anchor so the next freeze captures a new spot.
            if (hardFreezeAnchor == null) {
                hardFreezeAnchor = player.method_19538();
                hardFreezeYaw = player.method_36454();
                hardFreezePitch = player.method_36455();
                // Descend de toute monture au début du gel
                player.method_5848();
            }
            // Verrouille position/vitesse/yaw/pitch chaque tick
            player.method_5814(hardFreezeAnchor.field_1352, hardFreezeAnchor.field_1351, hardFreezeAnchor.field_1350);
            player.method_18799(class_243.field_1353);
            player.method_36456(hardFreezeYaw);
            player.method_5847(hardFreezeYaw);
            player.method_5636(hardFreezeYaw);
            player.method_36457(hardFreezePitch);
            if (player.field_3913 != null) {
                player.field_3913.field_3905 = 0f;
                player.field_3913.field_3907 = 0f;
                player.field_3913.field_3904 = false;
                player.field_3913.field_3903 = false;
            }
        } else {
            hardFreezeAnchor = null;
        }
    }

    private static void requestCuffReset(class_746 player) {
        String uuid = player.method_5845().replace("-", "").toLowerCase();
        long now = System.currentTimeMillis();

        // Skips only when the same player asked before the deadline; a different uuid or a passed
        // deadline sends a new request.
        if (uuid.equals(pendingCuffResetUuid) && now < retryCuffResetAtMs) return;

        pendingCuffResetUuid = uuid;
        retryCuffResetAtMs = now + 10_000L;
        // Au plus une demande toutes les 10 s pour le même joueur
        AdminMagicApi.releaseOwnCuff();
    }

    /**
     * Position the hard-frozen player is pinned to; null means no anchor has been captured.
     */
    private static class_243 hardFreezeAnchor = null;
    private static float hardFreezeYaw = 0.0f;
    private static float hardFreezePitch = 0.0f;

    /**
     * Normalized uuid and deadline of the last release request, cleared by tick once the player is
     * no longer cuffed.
     */
    private static String pendingCuffResetUuid = "";
    private static long retryCuffResetAtMs = 0L;
}
