/*
 * Tracks whether a caught/total snapshot still has to be sent, combining a one-off sync per world
 * with a counter of incremental changes. Callers bump the generation through onWorldJoin or
 * onDisconnect and note changes with recordIncrementalChange. They then call begin to get a
 * Request and later pass it to complete with the outcome; only one request is in flight at a time.
 * Requests carry their generation, so complete ignores results that arrive after a join or
 * disconnect. Every method locks the instance.
 */
package net.velneza.client.phone;

final class PokedexSyncState {
    record Snapshot(int caught, int total) {
        /**
         * Clamps the values: a negative caught becomes 0, and a positive total is raised to at
         * least caught, so (12, 5) becomes (12, 12), while a total of 0 or less becomes 0.
         */
        Snapshot {
            caught = Math.max(0, caught);
            total = total > 0 ? Math.max(caught, total) : 0;
        }
    }

    record Request(long generation, Snapshot snapshot, boolean worldSync, long changeRevision) {}

    private long generation;
    /**
     * -1 never equals a generation, since generation starts at 0 and only grows, so no world sync
     * counts as done until a world request completes successfully.
     */
    private long worldSyncedGeneration = -1L;
    private long changeRevision;
    private long completedChangeRevision;
    private boolean worldSyncPending;
    private boolean inFlight;
    private Snapshot lastSuccessful;

    synchronized long onWorldJoin() {
        generation++;
        worldSyncPending = true;
        changeRevision = 0L;
        completedChangeRevision = 0L;
        inFlight = false;
        lastSuccessful = null;
        return generation;
    }

    synchronized long onDisconnect() {
        generation++;
        worldSyncPending = false;
        changeRevision = 0L;
        completedChangeRevision = 0L;
        inFlight = false;
        lastSuccessful = null;
        return generation;
    }

    synchronized void requestWorldSync() {
        if (worldSyncedGeneration != generation) {
            worldSyncPending = true;
        }
    }

    synchronized void recordIncrementalChange() {
        changeRevision++;
    }

    synchronized Request begin(Snapshot snapshot) {
        if (snapshot == null || inFlight) return null;
        boolean needsWorld = worldSyncPending && worldSyncedGeneration != generation;
        boolean needsChange = changeRevision > completedChangeRevision;
        if (!needsWorld && !needsChange) return null;
        // With no world sync due, a snapshot equal to the last successful one marks the recorded
        // changes as handled without sending anything.
        if (!needsWorld && snapshot.equals(lastSuccessful)) {
            completedChangeRevision = changeRevision;
            return null;
        }
        inFlight = true;
        return new Request(generation, snapshot, needsWorld, changeRevision);
    }

    synchronized boolean complete(Request request, boolean success) {
        // A stale result leaves inFlight untouched, because the join or disconnect that bumped the
        // generation already cleared it.
        if (request == null || request.generation != generation) return hasPendingInternal();
        inFlight = false;
        if (success) {
            lastSuccessful = request.snapshot;
            if (request.worldSync) {
                worldSyncedGeneration = generation;
                worldSyncPending = false;
            }
            // The request carries the revision read in begin, so changes recorded while it was in
            // flight stay pending.
            completedChangeRevision = Math.max(completedChangeRevision, request.changeRevision);
        }
        return hasPendingInternal();
    }

    synchronized boolean hasPending() { return hasPendingInternal(); }

    synchronized boolean isCurrent(long expectedGeneration) { return generation == expectedGeneration; }

    synchronized long generation() { return generation; }

    synchronized Snapshot lastSuccessful() { return lastSuccessful; }

    private boolean hasPendingInternal() {
        return (worldSyncPending && worldSyncedGeneration != generation)
                || changeRevision > completedChangeRevision;
    }
}
