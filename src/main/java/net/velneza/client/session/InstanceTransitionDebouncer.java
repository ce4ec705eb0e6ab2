/*
 * Reports whether one type and number pair has stayed unchanged for a required span: any change
 * restarts the timer, a blank type clears state, and both methods share one lock.
 */
package net.velneza.client.session;

import java.util.Objects;

final class InstanceTransitionDebouncer {
    private String type;
    private Integer number;
    private long sinceMs;

    synchronized boolean observe(String candidateType, Integer candidateNumber, long nowMs, long stableForMs) {
        if (candidateType == null || candidateType.isBlank()) {
            reset();
            return false;
        }
        if (!Objects.equals(candidateType, type) || !Objects.equals(candidateNumber, number)) {
            type = candidateType;
            number = candidateNumber;
            sinceMs = nowMs;
            return false;
        }
        // A clock that ran backwards gives false; a negative stableForMs counts as zero.
        return nowMs >= sinceMs && nowMs - sinceMs >= Math.max(0L, stableForMs);
    }

    synchronized void reset() {
        type = null;
        number = null;
        sinceMs = 0L;
    }
}
