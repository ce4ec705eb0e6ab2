/*
 * Decides whether a fetched snapshot may replace the shown one. It is rejected if the id or locale
 * changed since the request, if it is older than the last applied sequence, or if its revision is
 * below the current one. It is also rejected if it lacks an id, status or revision. Equal sequence
 * or revision passes, e.g. sequence 6 against applied 6. Malformed field types count as rejection.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonObject;

final class PokeQuizSnapshotPolicy {
    private PokeQuizSnapshotPolicy() {
    }

    static boolean accepts(
            JsonObject snapshot,
            String requestedId,
            String currentId,
            String requestedLocale,
            String currentLocale,
            long sequence,
            long appliedSequence,
            long currentRevision
    ) {
        if (snapshot == null || sequence < appliedSequence
                || !requestedId.equals(currentId) || !requestedLocale.equals(currentLocale)) {
            return false;
        }
        try {
            if (!snapshot.has("id") || !requestedId.equals(snapshot.get("id").getAsString())
                    || !snapshot.has("status") || snapshot.get("status").getAsString().isBlank()
                    || !snapshot.has("revision")
                    || snapshot.get("revision").getAsLong() < currentRevision) {
                return false;
            }
            // A snapshot without a locale is accepted; one with a locale must match the request.
            return !snapshot.has("locale")
                    || requestedLocale.equals(snapshot.get("locale").getAsString());
        } catch (RuntimeException invalid) {
            return false;
        }
    }
}
