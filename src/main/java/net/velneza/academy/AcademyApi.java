/*
 * Sends JSON requests to the academy endpoints under the resolved backend URL, adding the player
 * UUID and session key headers and a lang query parameter. Every public method funnels into send.
 * The returned future completes with the parsed JSON object on a 2xx status and fails with an
 * AcademyException on any other status. When the session is not validated, the future fails at
 * once and no request is made.
 */
package net.velneza.academy;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;

/** Client for the authenticated Academy API, sent through the {@link SharedHttpClient}. */
public final class AcademyApi {
	private AcademyApi() {
	}

	public static CompletableFuture<JsonObject> get(String path) {
		return send("GET", path, null);
	}

	public static CompletableFuture<JsonObject> getLeaderboard(String type) {
		// A null or blank type falls back to "practice". The value is concatenated into the query
		// string as is.
		String t = type == null || type.isBlank() ? "practice" : type;
		return send("GET", "/leaderboard?type=" + t, null);
	}

	public static CompletableFuture<JsonObject> post(String path, JsonObject body) {
		return send("POST", path, body);
	}

	public static CompletableFuture<JsonObject> patch(String path, JsonObject body) {
		return send("PATCH", path, body);
	}

	private static CompletableFuture<JsonObject> send(String method, String path, JsonObject body) {
		if (!SessionManager.isValidated()) {
			// The 401 status here is set locally; no server produced it.
			return CompletableFuture.failedFuture(new AcademyException("academy_offline", 401));
		}
		String base = VelneZaConfig.getResolvedBackendUrl();
		// The separator depends on the path. For "/leaderboard?type=practice" it gives
		// "...?type=practice&lang=fr", and for "/catalog" it gives "/catalog?lang=en".
		String separator = path.contains("?") ? "&" : "?";
		String lang = LanguageUtil.isEnglish() ? "en" : "fr";
		HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
				.uri(URI.create(base + "/api/academy" + path + separator + "lang=" + lang))
				.timeout(Duration.ofSeconds(12))
				.header("Accept", "application/json")
				.header("Content-Type", "application/json")
				.header("X-Player-UUID", String.valueOf(SessionManager.getAuthenticatedPlayerUuid()))
				.header("X-Session-Key", String.valueOf(SessionManager.getSessionKey()));
		// A null body is sent as "{}" for POST and PATCH; GET ignores it.
		String json = body == null ? "{}" : body.toString();
		// Any method other than POST or PATCH is sent as a GET.
		switch (method) {
			case "POST" -> builder.POST(HttpRequest.BodyPublishers.ofString(json));
			case "PATCH" -> builder.method("PATCH", HttpRequest.BodyPublishers.ofString(json));
			default -> builder.GET();
		}
		return SharedHttpClient.INSTANCE.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
				.thenApply(response -> {
					JsonObject parsed;
					try {
						// A body that is empty, is not JSON or is not an object becomes an empty
						// object. So a 2xx response can complete with {}.
						parsed = JsonParser.parseString(response.body()).getAsJsonObject();
					} catch (Exception ignored) {
						parsed = new JsonObject();
					}
					if (response.statusCode() >= 200 && response.statusCode() < 300) {
						return parsed;
					}
					// A 409 response with {"error":"x"} fails with code "x" and status 409.
					// Throwing inside thenApply wraps the exception in a CompletionException,
					// which AcademyStore.message unwraps.
					String code = parsed.has("error") ? parsed.get("error").getAsString() : "academy_network_error";
					throw new AcademyException(code, response.statusCode());
				});
	}

	/**
	 * The exception message carries the error code and status carries the HTTP status code.
	 */
	public static final class AcademyException extends RuntimeException {
		public final int status;
		public AcademyException(String code, int status) {
			super(code);
			this.status = status;
		}
	}
}
