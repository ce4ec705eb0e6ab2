/*
 * Keeps the current viewer's Onyx access snapshot and refreshes it from the backend over HTTP.
 * refresh fetches and parses the viewer's snapshot. The admin calls read or set the block_quest
 * switch. A policy-update payload or an admin response invalidates the stored snapshot. State
 * lives in static volatile fields, with the snapshot tagged by the actor it was fetched for, and
 * revision grows on each change so callers can notice updates. Missing or malformed data defaults
 * toward a locked snapshot.
 */
package net.velneza.client.onyx;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_310;

/** Viewer-specific Onyx access snapshot. */
public final class OnyxAccessPolicy {

	public enum Mode { LOCKED, INITIALIZING, GUIDED_TOUR, DESKTOP }

	public record Snapshot(
			boolean loaded,
			boolean blockQuest,
			int questProgress,
			boolean initialized,
			boolean initializedWithoutQuest,
			boolean tourCompleted,
			Mode mode,
			String accessGrant) {
		/**
		 * Defaults used when nothing valid is loaded: not loaded, quest blocking on, LOCKED and no
		 * access grant.
		 */
		public static Snapshot failClosed() {
			return new Snapshot(false, true, 0, false, false, false, Mode.LOCKED, "");
		}
	}

	private static volatile Snapshot snapshot = Snapshot.failClosed();
	private static volatile String snapshotActor = "";
	private static volatile long revision;

	private OnyxAccessPolicy() {}

	public static Snapshot current() {
		String actor = actor();
		// A snapshot fetched for another account is never exposed; a blank or changed actor yields
		// the locked default.
		return !actor.isBlank() && actor.equals(snapshotActor) ? snapshot : Snapshot.failClosed();
	}

	public static long revision() { return revision; }

	public static void clear() {
		snapshot = Snapshot.failClosed();
		snapshotActor = "";
		revision++;
	}

	public static void refresh(Consumer<Snapshot> success, Consumer<String> failure) {
		String actor = actor();
		String token = SessionManager.getSessionKey();
		if (actor.isBlank() || token == null || token.isBlank()) {
			fail(failure, "session_required");
			return;
		}
		HttpRequest request = requestBuilder("/api/progression/" + actor + "/onyx-access", actor, token).GET().build();
		send(request, json -> {
			Snapshot next = parse(json);
			// Drops the response without calling back if the logged-in player changed while the
			// request was in flight, so one account's snapshot is not stored under another.
			if (!actor.equals(actor())) return;
			snapshotActor = actor;
			snapshot = next;
			revision++;
			if (success != null) success.accept(next);
		}, error -> fail(failure, error));
	}

	public static void adminRead(Consumer<Boolean> success, Consumer<String> failure) {
		adminRequest("GET", null, success, failure);
	}

	public static void adminSet(boolean enabled, Consumer<Boolean> success, Consumer<String> failure) {
		JsonObject body = new JsonObject();
		body.addProperty("enabled", enabled);
		adminRequest("PUT", body, success, failure);
	}

	public static void onPolicyUpdated(JsonObject payload) {
		// A missing block_quest counts as enabled. A loaded snapshot keeps its progress fields but
		// is marked unloaded and LOCKED, with the grant cleared. revision rises even when nothing
		// was loaded.
		boolean enabled = !payload.has("block_quest") || payload.get("block_quest").getAsBoolean();
		Snapshot old = current();
		if (old.loaded()) {
			snapshot = new Snapshot(false, enabled, old.questProgress(), old.initialized(),
					old.initializedWithoutQuest(), old.tourCompleted(), Mode.LOCKED, "");
		}
		revision++;
	}

	private static void adminRequest(String method, JsonObject body, Consumer<Boolean> success,
			Consumer<String> failure) {
		String actor = actor();
		String token = SessionManager.getSessionKey();
		if (actor.isBlank() || token == null || token.isBlank()) {
			fail(failure, "session_required");
			return;
		}
		HttpRequest.Builder builder = requestBuilder("/api/admin/onyx-pc/block-quest", actor, token);
		if ("PUT".equals(method)) {
			builder.PUT(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body.toString()));
		} else {
			builder.GET();
		}
		send(builder.build(), json -> {
			boolean enabled = !json.has("block_quest") || json.get("block_quest").getAsBoolean();
			// Reads the raw field rather than current(), so the invalidation applies whichever
			// actor the snapshot belongs to.
			if (snapshot.loaded()) {
				Snapshot old = snapshot;
				snapshot = new Snapshot(false, enabled, old.questProgress(), old.initialized(),
						old.initializedWithoutQuest(), old.tourCompleted(), Mode.LOCKED, "");
			}
			revision++;
			if (success != null) success.accept(enabled);
		}, failure);
	}

	private static HttpRequest.Builder requestBuilder(String path, String actor, String token) {
		return VelneZaHttpRequests.newBuilder()
				.uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + path))
				.timeout(Duration.ofSeconds(12))
				.header("Accept", "application/json")
				.header("Content-Type", "application/json")
				.header("X-Player-UUID", actor)
				.header("X-Session-Key", token);
	}

	private static void send(HttpRequest request, Consumer<JsonObject> success, Consumer<String> failure) {
		SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString())
				.thenAcceptAsync(response -> {
					try {
						// An empty body parses as an empty object, so a 2xx reply with no body
						// still succeeds.
						JsonObject json = response.body() == null || response.body().isBlank()
								? new JsonObject()
								: JsonParser.parseString(response.body()).getAsJsonObject();
						if (response.statusCode() / 100 == 2) {
							runClient(() -> success.accept(json));
						} else {
							// A reply that is not 2xx reports the server's "error" string, or else
							// a code such as "http_503" for status 503.
							String error = json.has("error") ? json.get("error").getAsString()
									: "http_" + response.statusCode();
							fail(failure, error);
						}
					} catch (Exception error) {
						// JSON that cannot be parsed, a body that is not an object, or an error
						// field that is not a string all report invalid_response.
						fail(failure, "invalid_response");
					}
				}, HttpExecutor.INSTANCE)
				.exceptionally(error -> {
					// Transport failures of the request report network_error.
					fail(failure, "network_error");
					return null;
				});
	}

	private static Snapshot parse(JsonObject json) {
		// block_quest defaults to true, so a reply without it stays gated.
		boolean blockQuest = bool(json, "block_quest", true);
		Mode mode;
		try {
			// A mode string that is unknown or missing falls back to LOCKED.
			mode = Mode.valueOf(string(json, "mode").toUpperCase(Locale.ROOT));
		} catch (Exception ignored) {
			mode = Mode.LOCKED;
		}
		mode = normalizeMode(blockQuest, mode);
		String accessGrant = blockQuest && mode == Mode.INITIALIZING ? string(json, "access_grant") : "";
		return new Snapshot(true, blockQuest, integer(json, "quest_progress"),
				bool(json, "initialized", false), bool(json, "initialized_without_quest", false),
				bool(json, "tour_completed", false), mode, accessGrant);
	}

	static Mode normalizeMode(boolean blockQuest, Mode mode) {
		// With quest blocking off, the mode is DESKTOP whatever the server sent.
		return blockQuest ? mode : Mode.DESKTOP;
	}

	private static String actor() {
		String value = SessionManager.getAuthenticatedPlayerUuid();
		// Normalizes the UUID to lowercase without dashes; blank means there is no authenticated
		// player.
		return value == null ? "" : value.replace("-", "").trim().toLowerCase(Locale.ROOT);
	}

	private static boolean bool(JsonObject json, String key, boolean fallback) {
		try {
			return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsBoolean() : fallback;
		} catch (Exception ignored) { return fallback; }
	}

	private static int integer(JsonObject json, String key) {
		try { return json.has(key) ? json.get(key).getAsInt() : 0; }
		catch (Exception ignored) { return 0; }
	}

	private static String string(JsonObject json, String key) {
		try { return json.has(key) ? json.get(key).getAsString() : ""; }
		catch (Exception ignored) { return ""; }
	}

	private static void fail(Consumer<String> failure, String error) {
		if (failure != null) runClient(() -> failure.accept(error));
	}

	private static void runClient(Runnable runnable) {
		class_310 client = class_310.method_1551();
		// Without a client instance the runnable is dropped, including any success or failure
		// callback.
		if (client != null) client.execute(runnable);
	}
}
