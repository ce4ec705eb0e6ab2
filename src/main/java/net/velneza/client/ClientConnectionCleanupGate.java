/*
 * Tracks connection lifecycles so each disconnect gets one cleanup. onJoin starts a new lifecycle,
 * beginDisconnect returns its number once (null after that), and isCurrent confirms there has been
 * no rejoin since.
 */
package net.velneza.client;

final class ClientConnectionCleanupGate {
    private long lifecycle;
    private boolean cleanupScheduled;

    synchronized void onJoin() {
        this.lifecycle++;
        this.cleanupScheduled = false;
    }

    synchronized Long beginDisconnect() {
        if (this.cleanupScheduled) return null;
        this.cleanupScheduled = true;
        return this.lifecycle;
    }

    synchronized boolean isCurrent(long disconnectedLifecycle) {
        return this.cleanupScheduled && this.lifecycle == disconnectedLifecycle;
    }
}
