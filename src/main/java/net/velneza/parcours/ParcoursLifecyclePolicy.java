/*
 * Provides pure yes/no rules for the parcours lifecycle: whether the world has changed during a
 * run, whether an async response is still current, and where a classic run stands in its rings.
 */
package net.velneza.parcours;

import java.util.Objects;

public final class ParcoursLifecyclePolicy {
    private ParcoursLifecyclePolicy() {}

    public static boolean worldChanged(boolean active, Object capturedWorld, Object currentWorld,
                                       String capturedDimension, String currentDimension) {
        if (!active || capturedWorld == null || currentWorld == null) return false;
        // Worlds are compared by identity. String.valueOf turns a null dimension into "null", so
        // two null dimensions count as equal.
        return capturedWorld != currentWorld
                || !Objects.equals(String.valueOf(capturedDimension), String.valueOf(currentDimension));
    }

    public static boolean requestIsCurrent(long requestGeneration, long currentGeneration,
                                           boolean stateAcceptsRequest,
                                           String requestedParcours, String currentParcours) {
        return requestGeneration == currentGeneration
                && stateAcceptsRequest
                && Objects.equals(String.valueOf(requestedParcours), String.valueOf(currentParcours));
    }

    public static boolean hasRemainingClassicRing(int nextRingIndex, int ringCount) {
        // With 5 rings, indices 1 to 4 remain; index 0 does not count as remaining.
        return nextRingIndex >= 1 && nextRingIndex < ringCount;
    }

    public static boolean classicCourseFinished(int nextRingIndex, int ringCount) {
        // A course with no rings is never finished.
        return ringCount > 0 && nextRingIndex >= ringCount;
    }
}
