/*
 * Sends admin requests to the backend's /api/pokekart endpoints to list maps, delete a map and
 * reset a leaderboard. Each operation runs on HttpExecutor.INSTANCE, builds its request through
 * request(path) and hands its outcome to the callback through class_310.method_1551().execute.
 * Failures are logged and never thrown to the caller. Instead the callback receives null or false.
 */
package net.velneza.pokekart;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

/** Admin-token REST helpers for PokeKart. */
public final class PokeKartAdminApi {
	private PokeKartAdminApi() {
	}

	private static String base() {
		String b = VelneZaConfig.getResolvedBackendUrl();
		return b.endsWith("/") ? b.substring(0, b.length() - 1) + "/api/pokekart" : b + "/api/pokekart";
	}

	private static HttpRequest.Builder request(String path) {
		HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
				.uri(URI.create(base() + path))
				.timeout(Duration.ofSeconds(10))
				.header("Content-Type", "application/json");
		String session = SessionManager.getSessionKey();
		// The session header is left out entirely when no key exists, rather than sent empty.
		if (session != null && !session.isBlank()) {
			builder.header("X-Session-Key", session);
		}
		String admin = VelneZaConfig.getParcoursAdminToken();
		if (admin != null && !admin.isBlank()) {
			// The same admin token is sent under both header names.
			builder.header("x-admin-key", admin)
					.header("x-lw-admin-secret", admin);
		}
		var mc = class_310.method_1551();
		// Without field_1724 the player header is skipped. Otherwise dashes are removed and the
		// text is lowercased, e.g. "AB-CD" becomes "abcd".
		if (mc.field_1724 != null) {
			builder.header("X-Player-UUID", mc.field_1724.method_5845().replace("-", "").toLowerCase());
		}
		return builder;
	}

	public static void listMaps(Consumer<JsonArray> callback) {
		CompletableFuture.runAsync(() -> {
			JsonArray maps = null;
			try {
				HttpResponse<String> response = SharedHttpClient.INSTANCE.send(request("/admin/maps").GET().build(), HttpResponse.BodyHandlers.ofString());
				// Any 2xx status counts as success. Any other status leaves maps null, so the
				// callback can tell a failure (null) from a map-less body (empty array).
				if (response.statusCode() / 100 == 2) {
					JsonObject body = JsonParser.parseString(response.body()).getAsJsonObject();
					maps = body.has("maps") ? body.getAsJsonArray("maps") : new JsonArray();
				}
			} catch (Exception e) {
				PokeKartMod.LOGGER.warn("[PokeKart] Admin map list failed: {}", e.getMessage());
			}
			// The value is copied into an effectively final local so the lambda can capture it.
			JsonArray result = maps;
			class_310.method_1551().execute(() -> callback.accept(result));
		}, HttpExecutor.INSTANCE);
	}

	public static void deleteMap(String name, Consumer<Boolean> callback) {
		CompletableFuture.runAsync(() -> {
			boolean ok = false;
			try {
				// URLEncoder uses form encoding, which turns spaces into "+". Replacing them keeps
				// the path segment literal, e.g. "My Map" becomes "My%20Map".
				String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
				HttpResponse<String> response = SharedHttpClient.INSTANCE.send(request("/admin/maps/" + encoded).DELETE().build(), HttpResponse.BodyHandlers.ofString());
				ok = response.statusCode() / 100 == 2;
			} catch (Exception e) {
				PokeKartMod.LOGGER.warn("[PokeKart] Admin map deletion failed: {}", e.getMessage());
			}
			boolean result = ok;
			class_310.method_1551().execute(() -> callback.accept(result));
		}, HttpExecutor.INSTANCE);
	}

	public static void resetLeaderboard(String scope, String player, boolean confirm, Consumer<JsonObject> callback) {
		// The body is built on the calling thread before the async hop. A null scope is sent as
		// "", and player is added only when non-blank, after trimming.
		JsonObject body = new JsonObject();
		body.addProperty("scope", scope == null ? "" : scope);
		if (player != null && !player.isBlank()) body.addProperty("player", player.trim());
		body.addProperty("confirm", confirm);
		CompletableFuture.runAsync(() -> {
			JsonObject result = null;
			try {
				HttpRequest request = request("/admin/leaderboard/reset")
						.POST(HttpRequest.BodyPublishers.ofString(body.toString()))
						.build();
				HttpResponse<String> response = SharedHttpClient.INSTANCE.send(request, HttpResponse.BodyHandlers.ofString());
				// Unlike the other calls, the body is parsed whatever the status, and http_status
				// is attached so the caller can inspect error replies. An empty body, or a
				// non-object body that throws, yields null.
				if (response.body() != null && !response.body().isBlank()) {
					result = JsonParser.parseString(response.body()).getAsJsonObject();
					result.addProperty("http_status", response.statusCode());
				}
			} catch (Exception e) {
				PokeKartMod.LOGGER.warn("[PokeKart] Leaderboard reset failed: {}", e.getMessage());
			}
			JsonObject finalResult = result;
			class_310.method_1551().execute(() -> callback.accept(finalResult));
		}, HttpExecutor.INSTANCE);
	}
}
