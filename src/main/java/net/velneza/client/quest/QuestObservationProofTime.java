/*
 * Reads the issue and expiry times from a quest observation proof and uses them to bound a claimed
 * timestamp; correctedTimestamp builds on the result of window.
 */
package net.velneza.client.quest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

final class QuestObservationProofTime {
    private static final long CLOCK_SKEW_MS = 15_000L;
    private static final long REPLAY_GRACE_MS = 5L * 60L * 1000L;

    private QuestObservationProofTime() {}

    static java.util.Optional<Window> window(String proof) {
        try {
            // The proof must split on '.' into exactly two parts, the first being URL-safe Base64
            // JSON with numeric iat and exp; the -1 limit keeps empty trailing parts, so any extra
            // dot is counted.
            String[] pieces = String.valueOf(proof == null ? "" : proof).split("\\.", -1);
            if (pieces.length != 2 || pieces[0].isBlank()) return java.util.Optional.empty();
            String decoded = new String(
                    Base64.getUrlDecoder().decode(pieces[0]),
                    StandardCharsets.UTF_8
            );
            JsonObject payload = JsonParser.parseString(decoded).getAsJsonObject();
            long issued = payload.get("iat").getAsLong();
            long expires = payload.get("exp").getAsLong();
            // The window must start above zero, end after it starts and last at most 960000 ms;
            // malformed input throws inside the try and also yields empty.
            if (issued <= 0L || expires <= issued
                    || expires - issued
                    > 960000L) {
                return java.util.Optional.empty();
            }
            return java.util.Optional.of(new Window(issued, expires));
        } catch (RuntimeException ignored) {
            return java.util.Optional.empty();
        }
    }

    static java.util.Optional<Long> correctedTimestamp(
            String proof,
            long candidate,
            long serverNow
    ) {
        java.util.Optional<Window> parsed = window(proof);
        if (parsed.isEmpty()) return java.util.Optional.empty();
        Window value = parsed.get();
        // A proof more than five minutes past expiry on the server clock yields no timestamp.
        if (serverNow > value.expiresAtMs + REPLAY_GRACE_MS) {
            return java.util.Optional.empty();
        }
        // Example: issued 1000000, expires 1600000, serverNow 1200000 gives bounds 985000 to
        // 1215000; candidate 1300000 is outside them and becomes max(1000000, min(1200000,
        // 1600000)) = 1200000.
        long upper = Math.min(value.expiresAtMs, serverNow + CLOCK_SKEW_MS);
        long lower = value.issuedAtMs - CLOCK_SKEW_MS;
        if (candidate >= lower && candidate <= upper) {
            return java.util.Optional.of(candidate);
        }
        return java.util.Optional.of(Math.max(
                value.issuedAtMs,
                Math.min(serverNow, value.expiresAtMs)
        ));
    }

    record Window(long issuedAtMs, long expiresAtMs) {}
}
