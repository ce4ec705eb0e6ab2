/*
 * Builds request paths for the journal endpoints and hands each one with the caller's callback to
 * RankApi.get. A null or blank target is replaced by the local player's UUID, stripped of dashes
 * and lowercased. Each path part taken from input is URL-encoded.
 */
package net.velneza.journal;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.ranks.RankApi;
import net.minecraft.class_310;

/** Thin facade for the player journal endpoints. */
public final class PlayerJournalApi {
    private PlayerJournalApi() {}

    private static String target(String rawTarget) {
        String value = rawTarget == null ? "" : rawTarget.trim();
        return value.isEmpty() ? selfUuid() : value;
    }

    /**
     * Prefers the SessionManager UUID and falls back to client.field_1724.method_5845(),
     * normalised the same way: "Ab-Cd" becomes "abcd". Returns an empty string when neither is
     * available.
     */
    private static String selfUuid() {
        String authenticated = SessionManager.getAuthenticatedPlayerUuid();
        if (authenticated != null && !authenticated.isBlank()) return authenticated.replace("-", "").toLowerCase();
        class_310 client = class_310.method_1551();
        return client.field_1724 == null ? "" : client.field_1724.method_5845().replace("-", "").toLowerCase();
    }

    private static String enc(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Limit is clamped to 1..100, so 0 sends 1 and 250 sends 100. Scope and cursor are added only
     * when non-blank, so an empty cursor asks for the first page.
     */
    public static void page(String rawTarget, String scope, int limit, String cursor, Consumer<JsonObject> callback) {
        StringBuilder path = new StringBuilder("/api/progression/")
                .append(enc(target(rawTarget)))
                .append("/journal?limit=")
                .append(Math.max(1, Math.min(100, limit)));
        if (scope != null && !scope.isBlank()) path.append("&scope=").append(enc(scope));
        if (cursor != null && !cursor.isBlank()) path.append("&cursor=").append(enc(cursor));
        RankApi.get(path.toString(), callback);
    }

    public static void recap(String rawTarget, boolean english, Consumer<JsonObject> callback) {
        // The lang parameter is en when english is true and fr otherwise.
        RankApi.get("/api/progression/" + enc(target(rawTarget)) + "/journal/recap?lang=" + (english ? "en" : "fr"), callback);
    }
}
