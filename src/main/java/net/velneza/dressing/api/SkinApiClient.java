/*
 * Wraps the skin endpoints as asynchronous calls on SharedHttpClient. Every URL starts from the
 * configured backend base. Player-scoped calls put the normalized UUID both in the path and in an
 * X-Player-UUID header, plus the active session key when there is one. Answers go through send,
 * which logs and then turns non-2xx statuses and transport failures into a null body, so callers
 * get null or false instead of an exception. requestUploadCode alone reads the body of a refused
 * answer so it can report the backend's message.
 */
package net.velneza.dressing.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.util.SharedHttpClient;
import net.velneza.util.VelneZaHttpRequests;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP client of the skin API ({@code /api/skins}): a player's uploaded skin slots (list, equip,
 * unequip, delete, upload code) and the shared skin library the NPC editors pick from.
 */
public class SkinApiClient {
    private static final Logger LOGGER = LoggerFactory.getLogger("SkinApiClient");
    private static final SkinApiClient INSTANCE = new SkinApiClient();

    private SkinApiClient() {}

    public static SkinApiClient getInstance() {
        return INSTANCE;
    }

    /**
     * The base URL is resolved on every call, so a configuration change applies to the next
     * request; a single trailing slash is dropped so the path never holds a double slash before
     * api.
     */
    private String baseUrl() {
        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        return baseUrl + "/api/skins";
    }

    private String playerUrl(String playerUuid) {
        return baseUrl() + "/player/" + normalize(playerUuid);
    }

    /**
     * Every hyphen is stripped and the text is lowercased, so "AB-CD" and "abcd" address the same
     * player; a null UUID becomes empty, which leaves the URL ending in "/player/".
     */
    private static String normalize(String uuid) {
        return uuid == null ? "" : uuid.replace("-", "").toLowerCase();
    }

    private HttpRequest.Builder request(String url, String playerUuid) {
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .header("X-Player-UUID", normalize(playerUuid));
        // The session header is added only when the key is non-blank; otherwise the request still
        // goes out with just the UUID header.
        String session = BackendSync.getActiveSessionKey();
        if (session != null && !session.isBlank()) builder.header("X-Session-Key", session);
        return builder;
    }

    /** The player's slots: {@code {"maxSlots": n, "skins": {"0": {filepath, equipped, name}, ...}}}; null on failure. */
    public CompletableFuture<JsonObject> fetchSkins(String playerUuid) {
        // A 2xx body that fails to parse or isn't a JSON object also yields null, the same as an
        // HTTP or transport failure.
        return send(request(playerUrl(playerUuid), playerUuid).GET().build(), "fetchSkins").thenApply(body -> {
            try { return body == null ? null : JsonParser.parseString(body).getAsJsonObject(); }
            catch (Exception e) { return null; }
        });
    }

    /**
     * Resolves to true on any 2xx answer and to false otherwise; the response body is ignored.
     */
    public CompletableFuture<Boolean> equipSkin(String playerUuid, int slot) {
        JsonObject body = new JsonObject();
        body.addProperty("slot", slot);
        return ok(request(playerUrl(playerUuid) + "/equip", playerUuid)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), "equipSkin");
    }

    public CompletableFuture<Boolean> unequipSkins(String playerUuid) {
        // The POST carries an empty JSON object as its body.
        return ok(request(playerUrl(playerUuid) + "/unequip", playerUuid)
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build(), "unequipSkins");
    }

    public CompletableFuture<Boolean> deleteSkin(String playerUuid, int slot) {
        // The slot number goes straight into the last path segment.
        return ok(request(playerUrl(playerUuid) + "/" + slot, playerUuid).DELETE().build(), "deleteSkin");
    }

    /**
     * Asks for the code that goes with a PNG upload for one slot: the code, or "ERROR:" followed by
     * the backend's message when it refuses, or null when it can't be reached.
     */
    public CompletableFuture<String> requestUploadCode(String playerUuid, int slot) {
        JsonObject body = new JsonObject();
        body.addProperty("slot", slot);
        HttpRequest request = request(playerUrl(playerUuid) + "/upload-code", playerUuid)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        // This bypasses send so that the body of a non-2xx answer can still be read for its
        // message.
        return SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    JsonObject json;
                    // A body that isn't a JSON object is treated as an empty one, so the message
                    // falls back to the status, e.g. "ERROR:HTTP 500".
                    try { json = JsonParser.parseString(response.body()).getAsJsonObject(); }
                    catch (Exception e) { json = new JsonObject(); }
                    // Success needs both a 2xx status and a "code" field; a 2xx answer without
                    // "code" is reported as an error.
                    if (response.statusCode() / 100 == 2 && json.has("code")) return json.get("code").getAsString();
                    // The message is taken from "message" first, then "error", then the HTTP
                    // status.
                    String message = json.has("message") ? json.get("message").getAsString()
                            : json.has("error") ? json.get("error").getAsString() : "HTTP " + response.statusCode();
                    return "ERROR:" + message;
                })
                .exceptionally(ex -> {
                    // Only transport failures reach this point; they give null, which callers can
                    // tell apart from an "ERROR:" string.
                    LOGGER.error("[Skins] requestUploadCode error: {}", ex.getMessage());
                    return null;
                });
    }

    /** Every skin of the library as {@code {url, name, source}}; null on failure. */
    public CompletableFuture<JsonArray> fetchSkinLibrary() {
        // The request is built without the request helper, so neither the player header nor the
        // session header is sent.
        HttpRequest request = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(baseUrl() + "/library"))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .GET().build();
        return send(request, "fetchSkinLibrary").thenApply(body -> {
            try {
                if (body == null) return null;
                JsonElement json = JsonParser.parseString(body);
                // Both a bare array and an object that wraps the array under "skins" are accepted;
                // any other shape gives null.
                if (json.isJsonArray()) return json.getAsJsonArray();
                JsonObject object = json.getAsJsonObject();
                return object.has("skins") && object.get("skins").isJsonArray() ? object.getAsJsonArray("skins") : null;
            } catch (Exception e) {
                return null;
            }
        });
    }

    /** The body of a 2xx answer, or null. */
    private CompletableFuture<String> send(HttpRequest request, String what) {
        return SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // Integer division maps every status from 200 to 299 to 2, so the whole range
                    // counts as success.
                    if (response.statusCode() / 100 == 2) return response.body();
                    LOGGER.error("[Skins] {} HTTP {}", what, response.statusCode());
                    return (String) null;
                })
                .exceptionally(ex -> {
                    LOGGER.error("[Skins] {} error: {}", what, ex.getMessage());
                    return null;
                });
    }

    private CompletableFuture<Boolean> ok(HttpRequest request, String what) {
        // A request succeeds exactly when send yields a non-null body, that is, on any 2xx answer.
        return send(request, what).thenApply(body -> body != null);
    }
}
