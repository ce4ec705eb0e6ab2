/*
 * Signs Pokévent requests with HMAC-SHA256 and posts signed admin requests. sendSignedAdminRequest
 * builds a signed object from the uuid followed by checkData's fields and passes it to
 * calculateHMAC. It then builds a separate payload of uuid, signature and body's fields and posts
 * it asynchronously to the configured backend. errorText turns a non-2xx reply into a message.
 * Only the uuid and checkData's fields enter the signature, so checkData and body can hold
 * different fields.
 */
package net.velneza.pokevent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.class_310;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.SharedHttpClient;
import net.velneza.util.VelneZaHttpRequests;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.function.Consumer;

/** Request signing of the Pokévent protocol: HMAC-SHA256 over the JSON of the signed fields. */
public final class PokeventCrypto {
    private PokeventCrypto() {}

    /**
     * Lower-case hex HMAC-SHA256 of data's compact JSON, fields in insertion order, so the
     * backend rebuilds the same object to check it.
     */
    public static String calculateHMAC(JsonObject data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // toString gives Gson's compact form, so the key order and formatting must match the
            // object the server rebuilds. The same fields added in another order give a different
            // signature.
            return HexFormat.of().formatHex(mac.doFinal(data.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any failure here surfaces as an unchecked exception, never as a null signature. A
            // null secret also ends here, through getBytes.
            throw new IllegalStateException("HMAC-SHA256 unavailable", e);
        }
    }

    /**
     * POSTs an admin request signed like PokeventAdminScreen's: the player's uuid followed by
     * checkData is signed, and the body sent is uuid, signature and body's fields. onSuccess gets
     * a 2xx response, onError the backend's "error" text, the status or the network failure;
     * both run on the HTTP thread.
     */
    public static void sendSignedAdminRequest(String endpoint, JsonObject checkData, JsonObject body,
                                              Consumer<HttpResponse<String>> onSuccess, Consumer<String> onError) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            onError.accept("no player");
            return;
        }
        // The uuid is stripped of hyphens and lower-cased, e.g. "AB-CD" becomes "abcd". The signed
        // object and the payload carry the same form.
        String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        JsonObject signed = new JsonObject();
        signed.addProperty("uuid", uuid);
        // uuid is added first, so it leads the signed JSON. A checkData key named uuid would
        // overwrite its value.
        for (String key : checkData.keySet()) signed.add(key, checkData.get(key));

        String secret = PhoneDataManager.getState().securitySecret;
        if (secret == null || secret.isEmpty() || "security-secret".equals(secret)) {
            secret = "<POKEVENT_HMAC_SECRET>";
        }

        JsonObject payload = new JsonObject();
        payload.addProperty("uuid", uuid);
        payload.addProperty("signature", calculateHMAC(signed, secret));
        // body may be null, and then only uuid and signature are sent. A body key named uuid or
        // signature overwrites those fields.
        if (body != null) {
            for (String key : body.keySet()) payload.add(key, body.get(key));
        }

        String baseUrl = VelneZaConfig.getResolvedBackendUrl();
        // Only one trailing slash is trimmed before endpoint is appended as is, e.g. base
        // ".../api/" and endpoint "/admin" give ".../api/admin".
        if (baseUrl.endsWith("/")) baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        HttpRequest request;
        try {
            request = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(baseUrl + endpoint))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
                    .build();
        } catch (Exception e) {
            // URI.create throws on a malformed address. This error reaches onError on the calling
            // thread, not on the HTTP thread.
            onError.accept(e.getMessage());
            return;
        }
        SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, failure) -> {
            if (failure != null) {
                onError.accept(failure.getMessage());
            } else if (response.statusCode() / 100 == 2) {
                onSuccess.accept(response);
            } else {
                onError.accept(errorText(response));
            }
        });
    }

    /**
     * Returns the body's "error" string when there is one. A body that isn't a JSON object, or
     * whose error is absent or null, falls back to e.g. "HTTP 403".
     */
    private static String errorText(HttpResponse<String> response) {
        try {
            JsonObject err = JsonParser.parseString(response.body()).getAsJsonObject();
            if (err.has("error") && !err.get("error").isJsonNull()) return err.get("error").getAsString();
        } catch (Exception ignored) {}
        return "HTTP " + response.statusCode();
    }
}
