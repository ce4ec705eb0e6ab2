/*
 * Remembers Retry-After deadlines from 429 and 503 responses to API paths and reports how long a
 * matching request should still wait. observe records deadlines, and remainingMillis purges
 * expired ones before answering.
 */
package net.velneza.util;

import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

final class HttpRetryAfterGate {
    private final Map<String, Long> blocked = new LinkedHashMap<>();

    private String key(HttpRequest request) {
        String path = request.uri().getPath();
        if (!path.startsWith("/api/")) return null;
        String[] parts = path.split("/");
        // For /api/orders/7 the split gives "", api, orders, 7, so the family is orders; scheme,
        // authority and the player and session headers complete the key.
        String family = parts.length > 2 ? parts[2] : "";
        return request.uri().getScheme() + "://" + request.uri().getAuthority() + "/" + family + "|"
                + request.headers().firstValue("X-Player-UUID").orElse("") + "|"
                + request.headers().firstValue("X-Session-Key").orElse("");
    }

    synchronized long remainingMillis(HttpRequest request, long now) {
        blocked.entrySet().removeIf(row -> row.getValue() <= now);
        // The wait is the later of the family block and the method-and-path block, minus now,
        // never below zero.
        return Math.max(0L, Math.max(
                blocked.getOrDefault(key(request), now),
                blocked.getOrDefault(key(request) + "|" + request.method() + "|" + request.uri().getPath(), now)) - now);
    }

    synchronized void observe(HttpRequest request, int status, HttpHeaders headers, long now) {
        if (status != 429 && status != 503) return;
        String key = key(request);
        if (key == null) return;
        // A 429 blocks the whole family for this player and session, while a 503 blocks only this
        // method and path.
        if (status == 503) key = key + "|" + request.method() + "|" + request.uri().getPath();
        String raw = headers.firstValue("Retry-After").orElse("");
        long until;
        try {
            long seconds = Long.parseLong(raw.trim());
            if (seconds < 0 || seconds > 86_400) return;
            // Seconds from 0 to 86,400 become deadlines, and other numbers are ignored: with now
            // 1,000 and Retry-After 30, the block lasts until 31,000. Non-numeric text is tried as
            // an RFC 1123 date.
            until = Math.addExact(now, Math.multiplyExact(seconds, 1000));
        } catch (Exception ignored) {
            try { until = ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli(); }
            catch (Exception invalid) { return; }
        }
        if (until <= now) return;
        if (blocked.size() >= 256 && !blocked.containsKey(key)) {
            // At 256 entries, the oldest inserted key is dropped to make room.
            blocked.remove(blocked.keySet().iterator().next());
        }
        blocked.merge(key, until, Math::max);
    }
}
