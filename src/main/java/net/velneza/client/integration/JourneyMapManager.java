/*
 * Keeps JourneyMap switched off while the local player is in an active Loup-Garou game or a live
 * Pokevent match, and otherwise triggers periodic terrain reference captures. tick() decides
 * whether either game applies and publishes that result through terrainSuppressed for
 * JourneyMapTerrain. It toggles JourneyMap by reflection only on transitions. wasDisabledByUs
 * means JourneyMap is re-enabled only after this class itself disabled it.
 */
package net.velneza.client.integration;

import net.fabricmc.loader.api.FabricLoader;
import net.velneza.VelneZaMod;
import net.velneza.client.session.SessionManager;
import net.velneza.loupgarou.LoupGarouState;
import net.velneza.pokevent.PokeventState;
import net.minecraft.class_310;

public class JourneyMapManager {
    /**
     * True only between this class's disable call and the matching re-enable, so each transition
     * makes one reflective toggle rather than one per tick.
     */
    private static boolean wasDisabledByUs = false;

    private static String lastReferenceKey = "";
    /**
     * Epoch milliseconds of the last capture; reset to zero on a key change so the 30-second
     * spacing test passes at once.
     */
    private static long lastReferenceAt;
    private static long referenceStableSince;
    /**
     * Written every tick and read by JourneyMapTerrain.render; volatile makes the latest value
     * visible to reading threads.
     */
    private static volatile boolean terrainSuppressed;

    public static boolean isTerrainSuppressed() { return terrainSuppressed; }

    public static void tick() {
        if (!FabricLoader.getInstance().isModLoaded("journeymap")) return;

        class_310 mc = class_310.method_1551();
        boolean playerIsAlive = mc != null && mc.field_1724 != null
            && mc.field_1724.method_5805() && !mc.field_1724.method_7325();

        LoupGarouState.GameSnapshot snapshot = LoupGarouState.getSnapshot();
        // Any status other than "finished" counts as active, including a null status.
        boolean inActiveLoupGarou = snapshot != null
            && snapshot.currentGameId() != null
            && snapshot.isParticipant()
            && !"finished".equals(snapshot.status());

        boolean inActivePokevent = PokeventState.hasJoined
            && playerIsAlive
            && ("INGAME".equals(PokeventState.gameState)
                || "RUNNING".equals(PokeventState.gameState)
                || "SUDDEN_DEATH".equals(PokeventState.gameState));

        boolean shouldDisable = inActiveLoupGarou || inActivePokevent;
        terrainSuppressed = shouldDisable;

        if (shouldDisable) {
            if (!wasDisabledByUs) {
                setJourneyMapEnabled(false);
                wasDisabledByUs = true;
            }
        } else {
            if (wasDisabledByUs) {
                setJourneyMapEnabled(true);
                wasDisabledByUs = false;
            }
        }

        if (!shouldDisable && mc != null && mc.field_1687 != null && SessionManager.isValidated()) {
            String type = SessionManager.getCurrentInstanceType();
            Integer number = SessionManager.getCurrentInstanceNumber();
            String dimension = mc.field_1687.method_27983().method_29177().toString();
            // A null instance number and 0 give the same key; for example, type A, number null and
            // dimension D give "A:0:D".
            String referenceKey = type + ":" + (number == null ? 0 : number) + ":" + dimension;
            long now = System.currentTimeMillis();
            if (!referenceKey.equals(lastReferenceKey)) {
                lastReferenceKey = referenceKey;
                referenceStableSince = now;
                lastReferenceAt = 0L;
            } else if (now - referenceStableSince >= 3_000L && now - lastReferenceAt >= 30_000L) {
                lastReferenceAt = now;
                JourneyMapTerrain.captureCurrent(type, number == null ? 0 : number, dimension);
            }
        }
    }

    private static void setJourneyMapEnabled(boolean enabled) {
        try {
            Class<?> jmClass = Class.forName("journeymap.client.JourneymapClient");
            Object jmInstance = jmClass.getMethod("getInstance").invoke(null);
            if (jmInstance == null) return;

            // Each call has its own try, so a missing enable or startMapping method does not skip
            // the other; disabling stops mapping first, the reverse of this order.
            if (enabled) {
                try {
                    jmClass.getMethod("enable").invoke(jmInstance);
                } catch (Throwable ignored) {
                    // ignore
                }
                try {
                    jmClass.getMethod("startMapping").invoke(jmInstance);
                } catch (Throwable ignored) {
                    // ignore
                }
            } else {
                try {
                    jmClass.getMethod("stopMapping").invoke(jmInstance);
                } catch (Throwable ignored) {
                    // ignore
                }
                try {
                    jmClass.getMethod("disable").invoke(jmInstance);
                } catch (Throwable ignored) {
                    // ignore
                }
            }
        } catch (Throwable t) {
            VelneZaMod.LOGGER.error("[JourneyMapManager] Error toggling JourneyMap state: ", t);
        }
    }
}
