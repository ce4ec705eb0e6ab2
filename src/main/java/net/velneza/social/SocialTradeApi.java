/*
 * Builds JSON request bodies for the trade and LWC payment endpoints and hands them to RankApi's
 * get, post, put and delete, passing each caller's callback through. Every post, put and delete
 * carries an idempotency_key. Most calls get a fresh random key each time, while invite, sendLwc
 * and requestLwc reuse one key per operation string from PENDING_IDEMPOTENCY until completeStable
 * releases it. Path segments taken from arguments go through enc.
 */
package net.velneza.social;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.ranks.RankApi;

/** Appels REST de l'échange (Trade V2) et des paiements LWC. */
public final class SocialTradeApi {
    /**
     * Maps an operation string to its idempotency key; an entry lives from the first attempt until
     * completeStable removes it, so a retry after no response or a 5xx sends the same key.
     */
    private static final ConcurrentHashMap<String, String> PENDING_IDEMPOTENCY = new ConcurrentHashMap<>();

    private SocialTradeApi() {}

    /**
     * New random key per call, so retrying any method that uses this sends a different key each
     * time.
     */
    private static JsonObject bodyWithIdempotency() {
        JsonObject body = new JsonObject();
        body.addProperty("idempotency_key", UUID.randomUUID().toString());
        return body;
    }

    /**
     * computeIfAbsent returns the key of an operation still pending, or atomically creates and
     * stores one, so concurrent identical calls share a key.
     */
    private static JsonObject bodyWithStableIdempotency(String operation) {
        JsonObject body = new JsonObject();
        body.addProperty(
            "idempotency_key",
            PENDING_IDEMPOTENCY.computeIfAbsent(operation, ignored -> UUID.randomUUID().toString())
        );
        return body;
    }

    // Libère la clé d'idempotence stable sauf si l'appel a échoué sans réponse ou par une erreur serveur réessayable.
    private static java.util.function.Consumer<JsonObject> completeStable(String operation, java.util.function.Consumer<JsonObject> callback) {
        // status stays 0 when http_status is missing or not readable as an int. The key is
        // released for 200 to 499 and 501, and kept for 0 and other 5xx codes: a 409 frees it,
        // while a 503 keeps it for the next identical call. The callback runs in both cases, after
        // the map update.
        return response -> {
            int status = 0;
            try { status = response.has("http_status") ? response.get("http_status").getAsInt() : 0; } catch (Exception ignored) {}
            if ((status >= 200 && status < 500) || status == 501) PENDING_IDEMPOTENCY.remove(operation);
            callback.accept(response);
        };
    }

    public static void invite(String targetUuid, java.util.function.Consumer<JsonObject> callback) {
        // clean normalizes the target, so dashed and undashed forms of one UUID map to the same
        // operation and key.
        String operation = "invite:" + clean(targetUuid);
        JsonObject body = bodyWithStableIdempotency(operation);
        body.addProperty("target_uuid", targetUuid);
        RankApi.post("/api/trade-v2/invite", body, completeStable(operation, callback));
    }
    public static void active(java.util.function.Consumer<JsonObject> callback) { RankApi.get("/api/trade-v2/active", callback); }
    public static void state(String id, java.util.function.Consumer<JsonObject> callback) { RankApi.get("/api/trade-v2/state/" + enc(id), callback); }
    public static void accept(String id, java.util.function.Consumer<JsonObject> callback) { RankApi.post("/api/trade-v2/" + enc(id) + "/accept", bodyWithIdempotency(), callback); }
    public static void decline(String id, java.util.function.Consumer<JsonObject> callback) { RankApi.post("/api/trade-v2/" + enc(id) + "/decline", bodyWithIdempotency(), callback); }
    public static void cancel(String id, String reason, java.util.function.Consumer<JsonObject> callback) {
        JsonObject body = bodyWithIdempotency();
        body.addProperty("reason", reason == null ? "client_cancel" : reason);
        RankApi.post("/api/trade-v2/" + enc(id) + "/cancel", body, callback);
    }
    /**
     * quantity is raised to at least 1, so 0 or -3 sends 1.
     */
    public static void putBackpackItem(String id, String instanceId, int quantity, int revision, java.util.function.Consumer<JsonObject> callback) {
        JsonObject body = bodyWithIdempotency();
        body.addProperty("instance_id", instanceId);
        body.addProperty("quantity", Math.max(1, quantity));
        body.addProperty("expected_revision", revision);
        RankApi.put("/api/trade-v2/" + enc(id) + "/offer/item", body, callback);
    }
    public static void putBackpackItems(String id, com.google.gson.JsonArray items, int revision, java.util.function.Consumer<JsonObject> callback) {
        JsonObject body = bodyWithIdempotency();
        // A null items array is sent as an empty array rather than left out.
        body.add("items", items == null ? new com.google.gson.JsonArray() : items);
        body.addProperty("expected_revision", revision);
        RankApi.post("/api/trade-v2/" + enc(id) + "/offer/items", body, callback);
    }
    public static void removeBackpackItem(String id, String instanceId, int revision, java.util.function.Consumer<JsonObject> callback) {
        JsonObject body = bodyWithIdempotency();
        body.addProperty("expected_revision", revision);
        RankApi.delete("/api/trade-v2/" + enc(id) + "/offer/item/" + enc(instanceId), body, callback);
    }
    /**
     * Negative amounts are clamped to 0 before being sent in both fields, so -5 sends 0.
     */
    public static void putLwc(String id, long amountMicro, int revision, java.util.function.Consumer<JsonObject> callback) {
        JsonObject body = bodyWithIdempotency();
        body.addProperty("amount_micro", Math.max(0L, amountMicro));
        // Le montant est envoyé à la fois sous `amount_micro` et sous `lwc_micro`.
        body.addProperty("lwc_micro", Math.max(0L, amountMicro));
        body.addProperty("expected_revision", revision);
        RankApi.put("/api/trade-v2/" + enc(id) + "/offer/lwc", body, callback);
    }
    /**
     * manual_transfer_required is always true, and a null snapshot is sent as an empty object.
     */
    public static void addManual(String id, String type, JsonObject snapshot, int revision, java.util.function.Consumer<JsonObject> callback) {
        JsonObject body = bodyWithIdempotency();
        body.addProperty("asset_type", type);
        body.add("snapshot", snapshot == null ? new JsonObject() : snapshot);
        body.addProperty("expected_revision", revision);
        body.addProperty("manual_transfer_required", true);
        RankApi.post("/api/trade-v2/" + enc(id) + "/offer/manual", body, callback);
    }
    public static void removeManual(String id, String declarationId, int revision, java.util.function.Consumer<JsonObject> callback) {
        JsonObject body = bodyWithIdempotency(); body.addProperty("expected_revision", revision);
        RankApi.delete("/api/trade-v2/" + enc(id) + "/offer/manual/" + enc(declarationId), body, callback);
    }
    /**
     * A null snapshotHash is sent as an empty string, as are null offer hashes in confirm and
     * commit.
     */
    public static void acknowledgeManual(String id, String declarationId, String snapshotHash, int revision, java.util.function.Consumer<JsonObject> callback) {
        JsonObject body = bodyWithIdempotency(); body.addProperty("expected_revision", revision); body.addProperty("acknowledged", true); body.addProperty("snapshot_hash", snapshotHash == null ? "" : snapshotHash);
        RankApi.post("/api/trade-v2/" + enc(id) + "/offer/manual/" + enc(declarationId) + "/acknowledge", body, callback);
    }
    public static void confirm(String id, int revision, String offerHash, java.util.function.Consumer<JsonObject> callback) {
        JsonObject body = bodyWithIdempotency(); body.addProperty("expected_revision", revision); body.addProperty("offer_hash", offerHash == null ? "" : offerHash);
        RankApi.post("/api/trade-v2/" + enc(id) + "/confirm", body, callback);
    }
    public static void restart(String id, java.util.function.Consumer<JsonObject> callback) { RankApi.post("/api/trade-v2/" + enc(id) + "/restart", bodyWithIdempotency(), callback); }
    public static void commit(String id, int revision, String offerHash, java.util.function.Consumer<JsonObject> callback) {
        JsonObject body = bodyWithIdempotency(); body.addProperty("expected_revision", revision); body.addProperty("offer_hash", offerHash == null ? "" : offerHash);
        RankApi.post("/api/trade-v2/" + enc(id) + "/commit", body, callback);
    }
    public static void sendLwc(String targetUuid, long amountMicro, java.util.function.Consumer<JsonObject> callback) {
        // The normalized target and the amount both enter the operation string, so a different
        // amount gets its own key: sending 5000 and then 7000 to one target while the first is
        // pending uses two keys, while repeating 5000 reuses one.
        String operation = "send:" + clean(targetUuid) + ":" + amountMicro;
        JsonObject body = bodyWithStableIdempotency(operation); body.addProperty("target_uuid", targetUuid); body.addProperty("amount_micro", amountMicro);
        RankApi.post("/api/payment-requests/send", body, completeStable(operation, callback));
    }
    public static void requestLwc(String targetUuid, long amountMicro, String note, java.util.function.Consumer<JsonObject> callback) {
        // The note enters the operation only as its String.hashCode in hex and is sent under both
        // memo and note; a null note is treated as empty.
        String operation = "request:" + clean(targetUuid) + ":" + amountMicro + ":" + Integer.toHexString((note == null ? "" : note).hashCode());
        JsonObject body = bodyWithStableIdempotency(operation); body.addProperty("target_uuid", targetUuid); body.addProperty("amount_micro", amountMicro); body.addProperty("memo", note == null ? "" : note); body.addProperty("note", note == null ? "" : note);
        RankApi.post("/api/payment-requests", body, completeStable(operation, callback));
    }
    /**
     * action becomes the last path segment as given, while id goes through enc.
     */
    public static void paymentAction(String id, String action, java.util.function.Consumer<JsonObject> callback) { RankApi.post("/api/payment-requests/" + enc(id) + "/" + action, bodyWithIdempotency(), callback); }
    /**
     * query is appended after '?' as given; a null or blank query sends the path with no '?'.
     */
    public static void adminLogs(String query, java.util.function.Consumer<JsonObject> callback) { String suffix = query == null || query.isBlank() ? "" : "?" + query; RankApi.get("/api/trade-v2/admin/logs" + suffix, callback); }
    /**
     * The player log request always asks for limit=20.
     */
    public static void adminPlayerLogs(String player, java.util.function.Consumer<JsonObject> callback) { RankApi.get("/api/trade-v2/admin/player/" + enc(player) + "/logs?limit=20", callback); }
    public static void adminTrade(String id, java.util.function.Consumer<JsonObject> callback) { RankApi.get("/api/trade-v2/admin/trades/" + enc(id), callback); }

    /**
     * Form-encodes a path segment in UTF-8, so "a b/c" gives "a+b%2Fc"; null becomes an empty
     * segment.
     */
    private static String enc(String value) { return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8); }

    /**
     * Strips dashes, trims and lowercases, so "AB-12 " gives "ab12"; null gives an empty string.
     */
    private static String clean(String value) { return value == null ? "" : value.replace("-", "").trim().toLowerCase(Locale.ROOT); }
}
