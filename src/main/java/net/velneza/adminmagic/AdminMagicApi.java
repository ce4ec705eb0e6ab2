/*
 * Sends admin-magic commands to the configured backend and rebuilds local effect state from full
 * snapshots. Each public call puts its JSON fields into a HashMap and passes it to buildRequest,
 * which adds the player UUID and session-key headers and a five-second timeout. The request then
 * goes to sendAsync, which is fire-and-forget and only reports errors, or to sendJson, which hands
 * the parsed reply to a callback. Both senders, and fetchStateSnapshot, send nothing unless
 * SessionManager reports a validated session. Snapshot replies go through
 * applyAuthoritativeSnapshot, which writes each entry into AdminMagicState between a begin call
 * and a finish call.
 */
package net.velneza.adminmagic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class AdminMagicApi {
    /**
     * Only serializes request bodies, so its default settings decide how maps, sets and
     * Vec3Payload values appear on the wire.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private static String getBaseUrl() {
        return VelneZaConfig.getResolvedBackendUrl();
    }

    /**
     * Strips dashes and lowercases the UUID from field_1724, giving the 32-character form used
     * everywhere else. Returns "" when field_1724 is null; applyActionOnSelf and
     * fetchStateSnapshot stop on that, while other requests are still sent with an empty
     * x-player-uuid header.
     */
    private static String getPlayerUuid() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            return mc.field_1724.method_5845().replace("-", "").toLowerCase();
        }
        return "";
    }

    /**
     * Only a case-insensitive "POST" gets a body; any other method string builds a GET and ignores
     * body. The builder is returned unbuilt, so every caller must call build().
     */
    private static HttpRequest.Builder buildRequest(String path, String method, Object body) {
        String uuid = getPlayerUuid();
        String sessionKey = SessionManager.getSessionKey();
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
            .uri(URI.create(getBaseUrl() + path))
            .timeout(Duration.ofSeconds(5))
            .header("Content-Type", "application/json")
            .header("x-player-uuid", uuid)
            .header("x-session-key", sessionKey != null ? sessionKey : "");

        if ("POST".equalsIgnoreCase(method)) {
            builder.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
        } else {
            builder.GET();
        }
        return builder;
    }

    private static void sendAsync(HttpRequest req) {
        sendAsync(req, null);
    }

    /**
     * Returns at once. When the session is not validated nothing is sent and onError is never
     * called. A non-200 reply starts with the message "[AdminMagic] Erreur <status>" and replaces
     * it with the reply's "error" field when the body parses as a JSON object.
     */
    private static void sendAsync(HttpRequest req, Consumer<String> onError) {
        if (!SessionManager.isValidated()) return;
        SharedHttpClient.INSTANCE
            .sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .thenAccept(response -> {
                if (response.statusCode() != 200) {
                    String errMsg = "[AdminMagic] Erreur " + response.statusCode();
                    // A body that is not JSON, or not an object, is ignored here and the
                    // status-code message is kept.
                    try {
                        JsonObject obj = JsonParser.parseString(response.body()).getAsJsonObject();
                        if (obj.has("error")) {
                            errMsg = obj.get("error").getAsString();
                        }
                    } catch (Exception ignored) {}
                    
                    // The lambdas below can only capture an effectively final variable, so errMsg
                    // is copied first.
                    final String finalErr = errMsg;
                    VelneZaDiagnostics.error("[AdminMagic-API] Request failed, HTTP " + response.statusCode() + ": " + finalErr);
                    if (onError != null) {
                        // The handler runs through the execute call on the class_310 instance, not
                        // on the thread that completes the HTTP future.
                        class_310.method_1551().execute(() -> onError.accept(finalErr));
                    } else {
                        class_310.method_1551().execute(() -> {
                            class_310 mc = class_310.method_1551();
                            // If field_1705 is null the error is only logged.
                            if (mc.field_1705 != null) {
                                mc.field_1705.method_1758(class_2561.method_43470("§c[Admin Magic] " + finalErr), false);
                            }
                        });
                    }
                }
            })
            .exceptionally(ex -> {
                // This catches network failures and also any exception thrown inside the
                // thenAccept stage. Neither one reaches onError or the on-screen message.
                VelneZaDiagnostics.error("[AdminMagic-API] Network request error: " + ex.getMessage());
                return null;
            });
    }

    /**
     * Fire-and-forget: the caller learns nothing back, and failures show up only as the error text
     * from sendAsync.
     */
    public static void toggleAdminMagic(boolean enabled) {
        Map<String, Object> body = new HashMap<>();
        body.put("enabled", enabled);
        sendAsync(buildRequest("/api/admin-magic/enabled", "POST", body).build());
    }

    /**
     * Unlike toggleAdminMagic, the reply is delivered through sendJson, so callback receives the
     * parsed body together with httpStatus.
     */
    public static void toggleApprenticeMagic(boolean enabled, Consumer<JsonObject> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("enabled", enabled);
        sendJson(buildRequest("/api/admin-magic/apprentice/enabled", "POST", body).build(), callback);
    }

    public static void fetchApprenticeStatus(Consumer<JsonObject> callback) {
        sendJson(buildRequest("/api/admin-magic/apprentice/status", "GET", null).build(), callback);
    }

    /**
     * The action string is sent unchanged; this method does not check which values the backend
     * accepts.
     */
    public static void changeApprenticeGrant(String action, String username, Consumer<JsonObject> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("action", action);
        body.put("targetUsername", username);
        sendJson(buildRequest("/api/admin-magic/apprentice/grants", "POST", body).build(), callback);
    }

    public static void listApprenticeGrants(Consumer<JsonObject> callback) {
        sendJson(buildRequest("/api/admin-magic/apprentice/grants", "GET", null).build(), callback);
    }

    /**
     * A null or blank name turns the request into a global reset. For example "  " sends {"all":
     * true} and no targetUsername.
     */
    public static void resetApprentice(String targetUsername, Consumer<JsonObject> callback) {
        Map<String, Object> body = new HashMap<>();
        if (targetUsername == null || targetUsername.isBlank()) body.put("all", true);
        else body.put("targetUsername", targetUsername);
        sendJson(buildRequest("/api/admin-magic/apprentice/reset", "POST", body).build(), callback);
    }

    /**
     * Each overload fills in defaults for the next: null disguise and 0 duration here, then null
     * morph kind and id, then an empty form, no shiny flag and no aspects. The full overload
     * leaves every one of those defaults out of the body, so this call sends only targetUuid and
     * mode.
     */
    public static void applyAction(String targetUuid, AdminMagicMode mode) {
        applyAction(targetUuid, mode, null, 0);
    }

    public static void applyAction(String targetUuid, AdminMagicMode mode, String disguiseSourceUuid, int durationMs) {
        applyAction(targetUuid, mode, disguiseSourceUuid, null, null, durationMs);
    }

    public static void applyAction(String targetUuid, AdminMagicMode mode, String disguiseSourceUuid,
                                   String morphKind, String morphId, int durationMs) {
        applyAction(targetUuid, mode, disguiseSourceUuid, morphKind, morphId, "", false, java.util.Set.of(), durationMs);
    }

    /**
     * A null mode throws a NullPointerException at mode.getName() before anything is sent.
     */
    public static void applyAction(String targetUuid, AdminMagicMode mode, String disguiseSourceUuid,
                                   String morphKind, String morphId, String morphForm,
                                   boolean morphShiny, java.util.Set<String> morphAspects, int durationMs) {
        Map<String, Object> body = new HashMap<>();
        body.put("targetUuid", targetUuid);
        body.put("mode", mode.getName());
        if (disguiseSourceUuid != null) {
            body.put("disguiseSourceUuid", disguiseSourceUuid);
        }
        if (morphKind != null) {
            body.put("morphKind", morphKind);
        }
        if (morphId != null) {
            body.put("morphId", morphId);
        }
        // A blank form is dropped, whereas kind and id are dropped only when null, so an empty
        // morphKind is still sent as "".
        if (morphForm != null && !morphForm.isBlank()) {
            body.put("morphForm", morphForm);
        }
        if (morphShiny) {
            body.put("morphShiny", true);
        }
        if (morphAspects != null && !morphAspects.isEmpty()) {
            body.put("morphAspects", morphAspects);
        }
        // Zero or a negative value leaves out durationMs, so the backend receives no duration.
        if (durationMs > 0) {
            body.put("durationMs", durationMs);
        }
        sendAsync(buildRequest("/api/admin-magic/action", "POST", body).build(), null);
    }

    /**
     * Coordinate triple that Gson writes into request bodies as an object with x, y and z.
     */
    public record Vec3Payload(double x, double y, double z) {}

    public static void applyWorldAction(AdminMagicMode mode, Vec3Payload origin,
                                        Vec3Payload destination, Vec3Payload impact, int chargeBlocks) {
        applyWorldAction(mode, origin, destination, impact, chargeBlocks, null);
    }

    /**
     * chargeBlocks is always sent, even when it is 0, and origin is put into the map without a
     * null check. Because this goes through sendJson, a non-200 reply still shows error text even
     * when callback is null, as it is in the five-argument overload.
     */
    public static void applyWorldAction(AdminMagicMode mode, Vec3Payload origin,
                                        Vec3Payload destination, Vec3Payload impact, int chargeBlocks,
                                        Consumer<JsonObject> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("mode", mode.getName());
        body.put("origin", origin);
        if (destination != null) body.put("destination", destination);
        if (impact != null) body.put("impact", impact);
        body.put("chargeBlocks", chargeBlocks);
        sendJson(buildRequest("/api/admin-magic/action", "POST", body).build(), callback);
    }

    public static void applyEntityScaleAction(String entityUuid, AdminMagicMode mode,
                                              Vec3Payload origin, Vec3Payload entityPosition) {
        applyEntityAction(entityUuid, mode, origin, entityPosition, null, "", "", "", false, java.util.Set.of());
    }

    /** Envoie une action sur une entité Cobblemon, avec ses paramètres Chameleon éventuels. */
    public static void applyEntityAction(String entityUuid, AdminMagicMode mode,
                                         Vec3Payload origin, Vec3Payload entityPosition,
                                         String disguiseSourceUuid, String morphKind, String morphId,
                                         String morphForm, boolean morphShiny, java.util.Set<String> morphAspects) {
        // targetKind is fixed, and origin and entityPosition are always included. Note that
        // applyEntityScaleAction passes "" for kind and id, which are non-null and so are sent as
        // empty strings, while its "" form is dropped. No duration is sent and no callback is
        // offered.
        Map<String, Object> body = new HashMap<>();
        body.put("targetUuid", entityUuid);
        body.put("targetKind", "COBBLEMON_ENTITY");
        body.put("mode", mode.getName());
        body.put("origin", origin);
        body.put("entityPosition", entityPosition);
        if (disguiseSourceUuid != null) body.put("disguiseSourceUuid", disguiseSourceUuid);
        if (morphKind != null) body.put("morphKind", morphKind);
        if (morphId != null) body.put("morphId", morphId);
        if (morphForm != null && !morphForm.isBlank()) body.put("morphForm", morphForm);
        if (morphShiny) body.put("morphShiny", true);
        if (morphAspects != null && !morphAspects.isEmpty()) body.put("morphAspects", morphAspects);
        sendAsync(buildRequest("/api/admin-magic/action", "POST", body).build(), null);
    }

    public static void applyActionOnSelf(AdminMagicMode mode) {
        String selfUuid = getPlayerUuid();
        // With no local player there is no UUID to target, so no request is made.
        if (selfUuid.isEmpty()) return;

        Map<String, Object> body = new HashMap<>();
        body.put("targetUuid", selfUuid);
        body.put("mode", mode.getName());
        sendAsync(buildRequest("/api/admin-magic/action", "POST", body).build(), null);
    }

    /**
     * Sends targetUsername unchecked, even null; resetAll below sends the all flag instead.
     */
    public static void resetPlayer(String targetUsername) {
        Map<String, Object> body = new HashMap<>();
        body.put("targetUsername", targetUsername);
        sendAsync(buildRequest("/api/admin-magic/reset", "POST", body).build());
    }

    public static void resetAll() {
        Map<String, Object> body = new HashMap<>();
        body.put("all", true);
        sendAsync(buildRequest("/api/admin-magic/reset", "POST", body).build());
    }

    public static void releaseOwnCuff() {
        // Map.of() serializes to "{}", so the POST carries an empty object rather than "null".
        sendAsync(buildRequest("/api/admin-magic/cuff/release-self", "POST", Map.of()).build());
    }

    /**
     * This bypasses sendAsync, so it checks the session itself, and it also needs a local player
     * UUID. A non-200 reply is dropped without any log or message.
     */
    public static void fetchStateSnapshot() {
        if (!SessionManager.isValidated() || getPlayerUuid().isEmpty()) return;

        HttpRequest req = buildRequest("/api/admin-magic/state-full", "GET", null).build();
        SharedHttpClient.INSTANCE
            .sendAsync(req, HttpResponse.BodyHandlers.ofString())
            .thenAccept(response -> {
                if (response.statusCode() == 200) {
                    // Parsing and the state update both happen inside execute, so AdminMagicState
                    // is only modified from there.
                    class_310.method_1551().execute(() -> {
                        try {
                            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
                            applyAuthoritativeSnapshot(root);
                        } catch (Exception e) {
                            VelneZaDiagnostics.error("[AdminMagic] Error parsing snapshot: " + e.getMessage());
                        }
                    });
                }
            })
            .exceptionally(ex -> {
                VelneZaDiagnostics.error("[AdminMagic] Snapshop fetch error: " + ex.getMessage());
                return null;
            });
    }

    /** Applique un instantané complet, ignoré si sa révision est refusée ou si une entrée est invalide. */
    public static void applyAuthoritativeSnapshot(JsonObject root) {
        if (root == null) return;
        // A missing revision is read as 0; beginAuthoritativeSnapshot decides whether that
        // revision is accepted.
        long snapshotRevision = longNumber(root, "snapshotRevision");
        if (!AdminMagicState.beginAuthoritativeSnapshot(snapshotRevision)) return;

        // A missing or non-array list counts as empty, so a snapshot with no entries still reaches
        // finishAuthoritativeSnapshot with empty target sets.
        JsonArray players = root.has("snapshot") && root.get("snapshot").isJsonArray()
            ? root.getAsJsonArray("snapshot") : new JsonArray();
        JsonArray entities = root.has("entityScales") && root.get("entityScales").isJsonArray()
            ? root.getAsJsonArray("entityScales") : new JsonArray();
        Set<String> playerTargets = new HashSet<>();
        Set<String> entityTargets = new HashSet<>();

        try {
            for (JsonElement element : players) {
                // Any bad entry throws and aborts the loop. Entries processed before it have
                // already been written by updateState, but finishAuthoritativeSnapshot is skipped.
                if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid player snapshot entry");
                JsonObject object = element.getAsJsonObject();
                String targetUuid = string(object, "targetUuid");
                // "AB12-…" becomes "ab12…". A missing targetUuid gives "" from string(), whose
                // length 0 fails the 32-character check.
                String clean = targetUuid.replace("-", "").toLowerCase();
                if (clean.length() != 32) throw new IllegalArgumentException("Invalid player snapshot UUID");
                applySnapshotObject(object, clean);
                playerTargets.add(clean);
            }
            for (JsonElement element : entities) {
                if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid entity snapshot entry");
                JsonObject object = element.getAsJsonObject();
                String clean = string(object, "entityUuid").replace("-", "").toLowerCase();
                if (clean.length() != 32) throw new IllegalArgumentException("Invalid entity snapshot UUID");
                // Receives the raw object, so updateEntityState gets entityUuid exactly as sent,
                // while entityTargets holds the cleaned form.
                applyEntityScaleSnapshotObject(object);
                entityTargets.add(clean);
            }
            // Reached only when every entry in both lists was valid, and it receives the cleaned
            // UUIDs of all of them.
            AdminMagicState.finishAuthoritativeSnapshot(playerTargets, entityTargets);
            VelneZaDiagnostics.info("[AdminMagic] Reconciled snapshot of " + players.size() + " player and " + entities.size() + " entity effects.");
        } catch (RuntimeException error) {
            VelneZaDiagnostics.error("[AdminMagic] Incomplete snapshot ignored safely: " + error.getMessage());
        }
    }

    /**
     * Missing or null fields become "" for strings, false for flags, 1.0 for scale and 0 for
     * revision and updatedAtMs, so an entry holding only targetUuid describes an unaffected
     * player.
     */
    public static void applySnapshotObject(JsonObject obj, String targetUuid) {
        AdminMagicState.updateState(
            targetUuid,
            string(obj, "movementMode"),
            string(obj, "movementOwnerUuid"),
            number(obj, "scale", 1.0f),
            string(obj, "scaleOwnerUuid"),
            bool(obj, "invisible"),
            string(obj, "invisibleOwnerUuid"),
            string(obj, "disguiseSourceUuid"),
            string(obj, "disguiseOwnerUuid"),
            bool(obj, "nametagHidden"),
            string(obj, "morphKind"),
            string(obj, "morphId"),
            string(obj, "morphForm"),
            bool(obj, "morphShiny"),
            stringSet(obj, "morphAspects"),
            string(obj, "morphOwnerUuid"),
            bool(obj, "communicationMuted"),
            string(obj, "communicationOwnerUuid"),
            integer(obj, "revision"),
            longNumber(obj, "updatedAtMs")
        );
    }

    /**
     * Uses the same defaults as applySnapshotObject and keeps only scale, morph and disguise data
     * for entities.
     */
    public static void applyEntityScaleSnapshotObject(JsonObject obj) {
        AdminMagicState.updateEntityState(
            string(obj, "entityUuid"),
            number(obj, "scale", 1.0f),
            string(obj, "morphKind"),
            string(obj, "morphId"),
            string(obj, "morphForm"),
            bool(obj, "morphShiny"),
            stringSet(obj, "morphAspects"),
            string(obj, "disguiseSourceUuid"),
            integer(obj, "revision"),
            longNumber(obj, "updatedAtMs")
        );
    }

    /**
     * An absent key or JSON null gives "". An object or array value makes getAsString throw, which
     * applyAuthoritativeSnapshot catches.
     */
    private static String string(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
    }

    private static boolean bool(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() && obj.get(key).getAsBoolean();
    }

    /**
     * Keeps only string elements, trimmed and lowercased, and drops blank ones; the set removes
     * duplicates. For example [" Shiny ", "shiny", 3, ""] gives {"shiny"}. A missing key or a
     * non-array value gives an empty set.
     */
    private static java.util.Set<String> stringSet(JsonObject obj, String key) {
        java.util.Set<String> values = new java.util.HashSet<>();
        if (!obj.has(key) || !obj.get(key).isJsonArray()) return values;
        for (JsonElement element : obj.getAsJsonArray(key)) {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                String value = element.getAsString().trim().toLowerCase();
                if (!value.isBlank()) values.add(value);
            }
        }
        return values;
    }

    /**
     * The fallback is used only when the key is missing or JSON null; a non-numeric string still
     * throws from getAsFloat.
     */
    private static float number(JsonObject obj, String key, float fallback) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsFloat() : fallback;
    }

    private static int integer(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsInt() : 0;
    }

    private static long longNumber(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsLong() : 0L;
    }

    /**
     * Sends nothing, and never calls callback, unless the session is validated. Every reply,
     * whatever its status, reaches callback before the error text is shown. A transport failure
     * gives callback httpStatus 0 with the exception message and puts no text on screen.
     */
    private static void sendJson(HttpRequest request, Consumer<JsonObject> callback) {
        if (!SessionManager.isValidated()) return;
        SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .thenAccept(response -> class_310.method_1551().execute(() -> {
                JsonObject result;
                // A body that is not a JSON object, for example an array or empty text, becomes an
                // empty object, so httpStatus is always present.
                try { result = JsonParser.parseString(response.body()).getAsJsonObject(); }
                catch (Exception ignored) { result = new JsonObject(); }
                result.addProperty("httpStatus", response.statusCode());
                if (callback != null) callback.accept(result);
                // When the reply has no "error" field, string() gives "" and the text reads only
                // "§c[Admin Magic] ".
                if (response.statusCode() != 200 && class_310.method_1551().field_1705 != null) {
                    class_310.method_1551().field_1705
                        .method_1758(class_2561.method_43470("§c[Admin Magic] " + string(result, "error")), false);
                }
            }))
            .exceptionally(error -> {
                class_310.method_1551().execute(() -> {
                    JsonObject result = new JsonObject();
                    result.addProperty("httpStatus", 0);
                    result.addProperty("error", error.getMessage());
                    if (callback != null) callback.accept(result);
                });
                return null;
            });
    }
}
