/*
 * Wraps each CardDex backend route under /api/carddex/<collection> as a static asynchronous call
 * with callbacks. request builds the URI and the authenticated JSON headers. post serialises a
 * Gson body. send turns every outcome into a JsonObject that always carries "success" and, on
 * failure, "error". The public methods then reduce that object to a Boolean or to a result record,
 * using ok, error and integer, which default to false, "" and 0.
 */
package net.velneza.client.carddex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.SharedHttpClient;
import net.velneza.util.VelneZaHttpRequests;

/**
 * Every CardDex call to the backend's /api/carddex routes, authenticated with the session.
 * Callbacks run on the HTTP thread; callers move to the client thread themselves.
 */
public final class CardDexNetworkClient {
    /**
     * Collection path segment used by both Academy routes, which take no collection argument.
     */
    private static final String ACADEMY = "cobblemon_academy";

    private CardDexNetworkClient() {}

    /** Outcome of an Academy booster receipt. */
    public record BoosterResult(boolean success, String error, int registered, int discoveries, int xpAwarded) {}

    /** Outcome of reporting the Academy cards seen in the inventory. */
    public record SeenResult(boolean success, String error, int newSeen, int seenXpAwarded,
                             int gradeXpAwarded, List<Integer> gradeMilestones) {}

    /** The player's Dex of a collection, as the JSON that CardDexData reads. */
    public static void fetchDex(String collection, Consumer<String> onJson, Consumer<String> onError) {
        // fetchDex skips send's JSON folding and hands over the raw body, so onJson sees only 2xx
        // responses.
        SharedHttpClient.sendStringAsync(request(collection, "").GET().build()).whenComplete((response, error) -> {
            // A transport failure passes its message, or "null" when it has none. A non-2xx answer
            // passes, for example, "HTTP 404".
            if (error != null) onError.accept(String.valueOf(error.getMessage()));
            else if (response.statusCode() / 100 != 2) onError.accept("HTTP " + response.statusCode());
            else onJson.accept(response.body());
        });
    }

    public static void registerCard(String collection, String templateId, double grade, String instanceUuid,
                                    Consumer<Boolean> onDone) {
        JsonObject body = new JsonObject();
        body.addProperty("templateId", templateId);
        body.addProperty("grade", grade);
        body.addProperty("instanceUuid", instanceUuid);
        // Only the success flag reaches the caller, and any error text in the response is dropped.
        post(collection, "/register", body, json -> onDone.accept(ok(json)));
    }

    public static void registerBoosterCards(String collection, List<BoosterWatcher.CardSnapshot> cards,
                                            Consumer<Boolean> onDone) {
        JsonArray array = new JsonArray();
        for (BoosterWatcher.CardSnapshot card : cards) {
            JsonObject entry = new JsonObject();
            entry.addProperty("templateId", card.templateId);
            entry.addProperty("grade", card.grade);
            entry.addProperty("instanceUuid", card.instanceUuid);
            array.add(entry);
        }
        JsonObject body = new JsonObject();
        body.add("cards", array);
        post(collection, "/booster", body, json -> onDone.accept(ok(json)));
    }

    public static void addTemplate(String collection, String id, String nameEn, String nameFr, String rarity,
                                   int sortOrder, Consumer<Boolean> onDone) {
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("nameEn", nameEn);
        body.addProperty("nameFr", nameFr);
        body.addProperty("rarity", rarity);
        body.addProperty("sortOrder", sortOrder);
        post(collection, "/templates", body, json -> onDone.accept(ok(json)));
    }

    public static void deleteTemplate(String collection, String id, Consumer<Boolean> onDone) {
        // The id is URL-encoded as one path segment, so spaces or slashes in it cannot alter the
        // route.
        send(request(collection, "/templates/" + encode(id)).DELETE().build(), json -> onDone.accept(ok(json)));
    }

    public static void registerAcademySeen(List<AcademyBoosterWatcher.AcademyCardSnapshot> cards,
                                           Consumer<SeenResult> onDone) {
        JsonObject body = new JsonObject();
        body.add("cards", academyCards(cards));
        post(ACADEMY, "/seen", body, json -> {
            List<Integer> milestones = new ArrayList<>();
            // A missing or non-array "gradeMilestones" gives an empty list. Each element is read
            // with getAsInt.
            if (json.has("gradeMilestones") && json.get("gradeMilestones").isJsonArray()) {
                for (JsonElement value : json.getAsJsonArray("gradeMilestones")) milestones.add(value.getAsInt());
            }
            // List.copyOf gives the record an unmodifiable list that later changes to the local
            // list cannot reach.
            onDone.accept(new SeenResult(ok(json), error(json), integer(json, "newSeen"),
                    integer(json, "seenXpAwarded"), integer(json, "gradeXpAwarded"), List.copyOf(milestones)));
        });
    }

    public static void registerAcademyBooster(String receiptId, long openedAtMs,
                                              List<AcademyBoosterWatcher.AcademyCardSnapshot> cards,
                                              Consumer<BoosterResult> onDone) {
        JsonObject body = new JsonObject();
        body.addProperty("receiptId", receiptId);
        body.addProperty("openedAtMs", openedAtMs);
        body.add("cards", academyCards(cards));
        // Counts missing from the response arrive as 0 through integer.
        post(ACADEMY, "/booster-receipt", body, json -> onDone.accept(new BoosterResult(ok(json), error(json),
                integer(json, "registered"), integer(json, "discoveries"), integer(json, "xpAwarded"))));
    }

    private static JsonArray academyCards(List<AcademyBoosterWatcher.AcademyCardSnapshot> cards) {
        JsonArray array = new JsonArray();
        for (AcademyBoosterWatcher.AcademyCardSnapshot card : cards) {
            JsonObject entry = new JsonObject();
            entry.addProperty("templateId", card.templateId());
            entry.addProperty("icon", card.icon());
            entry.addProperty("rarity", card.rarity());
            entry.addProperty("grade", card.grade());
            array.add(entry);
        }
        return array;
    }

    private static HttpRequest.Builder request(String collection, String path) {
        String base = VelneZaConfig.getResolvedBackendUrl();
        // One trailing slash is dropped from the configured base so the path that follows does not
        // start with a double slash.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        URI uri = URI.create(base + "/api/carddex/" + encode(collection) + path);
        return VelneZaHttpRequests.authenticatedBuilder(uri, SessionManager.getAuthenticatedPlayerUuid(),
                        SessionManager.getSessionKey())
                .header("Accept", "application/json")
                .header("Content-Type", "application/json");
    }

    private static void post(String collection, String path, JsonObject body, Consumer<JsonObject> onDone) {
        // The body is sent as its JSON string under the Content-Type header that request has
        // already set.
        send(request(collection, path).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), onDone);
    }

    /**
     * Answers the response body as an object with "success" (from the body, else the 2xx status)
     * and, on failure, "error".
     */
    private static void send(HttpRequest request, Consumer<JsonObject> onDone) {
        // onDone is called exactly once per request, both when the request fails and when a
        // response arrives.
        SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            JsonObject json = new JsonObject();
            if (error != null) {
                json.addProperty("success", false);
                json.addProperty("error", String.valueOf(error.getMessage()));
            } else {
                try {
                    JsonElement parsed = JsonParser.parseString(response.body());
                    // A body that is not a JSON object, or that fails to parse, is ignored, and an
                    // empty object is kept in its place.
                    if (parsed.isJsonObject()) json = parsed.getAsJsonObject();
                } catch (RuntimeException ignored) {
                }
                boolean status = response.statusCode() / 100 == 2;
                // A "success" in the body wins over the HTTP status. For example, a 200 reply with
                // "success": false still counts as a failure.
                if (!json.has("success")) json.addProperty("success", status);
                // An error message is added only for a non-2xx status whose body gave no "error"
                // of its own. A 2xx reply with success false gets none.
                if (!status && !json.has("error")) json.addProperty("error", "HTTP " + response.statusCode());
            }
            onDone.accept(json);
        });
    }

    private static boolean ok(JsonObject json) {
        // A missing "success" counts as false.
        return json.has("success") && json.get("success").getAsBoolean();
    }

    private static String error(JsonObject json) {
        // A missing or JSON-null "error" becomes an empty string, so the records never hold a null
        // message.
        return json.has("error") && !json.get("error").isJsonNull() ? json.get("error").getAsString() : "";
    }

    private static int integer(JsonObject json, String key) {
        // A missing or non-primitive value becomes 0.
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsInt() : 0;
    }

    private static String encode(String value) {
        // URLEncoder writes a space as "+", which is form encoding, so each "+" it produces
        // becomes "%20" for use in a path. For example, "my set" becomes "my%20set". A null value
        // encodes as an empty segment.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
