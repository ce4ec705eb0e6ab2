/*
 * Caches the academy catalog, progress, current attempt, results, leaderboard and up to three
 * courses, all fetched through AcademyApi. Each action starts a request. Its completion is passed
 * to onClient, which updates fields under the instance lock and then notifies the registered
 * listeners, and those listeners read the state back through the getters. Progress carries a
 * revision number: acceptProgress only replaces it with an equal or newer revision. An
 * ACADEMY_PROGRESS social event with a newer revision forces a catalog reload. When the
 * authenticated player changes, the next loadManifest wipes all cached state.
 */
package net.velneza.academy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;

/** Client-side Academy state holder. */
public final class AcademyStore {
	private static final AcademyStore INSTANCE = new AcademyStore();
	public static AcademyStore get() {
		return INSTANCE;
	}
	/**
	 * A copy-on-write list, so a listener can add or remove itself while notifyListeners is
	 * iterating.
	 */
	private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
	/** Access-ordered cache keeping the three most recently used courses. */
	private final LinkedHashMap<String, JsonObject> courses = new LinkedHashMap<>(4, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, JsonObject> eldest) {
			// A put that makes the size 4 evicts the least recently accessed entry. Because of
			// access order, a read through course() counts as a use. Example: load A, B and C,
			// read A, then load D, and B is evicted.
			return size() > 3;
		}
	};
	private JsonObject manifest;
	private JsonObject progress;
	private JsonObject attempt;
	private JsonObject lastResult;
	private JsonObject practiceReview;
	private JsonObject stageTransition;
	private JsonObject leaderboard;
	private String leaderboardType = "practice";
	private boolean leaderboardLoading;
	private CompletableFuture<JsonObject> leaderboardRequest;
	private String locale = "";
	private String error = "";
	private boolean loading;
	/**
	 * The revision of the progress currently held; 0 when none has been received or the field is
	 * missing.
	 */
	private long revision;
	/**
	 * Non-null only while a catalog request is in flight. loadManifest uses it to drop a second
	 * request.
	 */
	private CompletableFuture<JsonObject> manifestRequest;
	/**
	 * The String.valueOf of the player UUID seen by the last loadManifest. An absent player yields
	 * "null".
	 */
	private String sessionIdentity = "";
	/**
	 * Kept in a field so that a single Consumer instance is registered with ItemBackendClient.
	 */
	private final Consumer<ItemBackendClient.SocialEvent> websocketListener = this::onEvent;

	private AcademyStore() {
		ItemBackendClient.get().onSocialEvent(websocketListener);
	}

	public void listen(Runnable listener) {
		// Null and duplicate listeners are ignored, so each listener runs once per notification.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unlisten(Runnable listener) {
		listeners.remove(listener);
	}

	public JsonObject manifest() {
		return manifest;
	}

	public JsonObject progress() {
		return progress;
	}

	public JsonObject attempt() {
		return attempt;
	}

	public JsonObject lastResult() {
		return lastResult;
	}

	public JsonObject practiceReview() {
		return practiceReview;
	}

	public JsonObject stageTransition() {
		return stageTransition;
	}

	public JsonObject leaderboard() {
		return leaderboard;
	}

	public String leaderboardType() {
		return leaderboardType;
	}

	public boolean leaderboardLoading() {
		return leaderboardLoading;
	}

	public String error() {
		return error;
	}

	public boolean loading() {
		return loading;
	}

	/**
	 * Returns null when the course has not been loaded or was evicted. The lookup also refreshes
	 * the course's place in the access order.
	 */
	public synchronized JsonObject course(String id) {
		return courses.get(id);
	}

	public synchronized void loadManifest(boolean force) {
		String actor = String.valueOf(SessionManager.getAuthenticatedPlayerUuid());
		// A different player, or the first call, resets every cached field. The reset also sets
		// revision to 0, so that player's first progress is accepted.
		if (!actor.equals(sessionIdentity)) {
			sessionIdentity = actor;
			manifest = null;
			progress = null;
			attempt = null;
			lastResult = null;
			practiceReview = null;
			stageTransition = null;
			leaderboard = null;
			courses.clear();
			revision = 0;
			locale = "";
		}
		String wanted = LanguageUtil.isEnglish() ? "en" : "fr";
		// With a cached manifest in the current language, the method returns early unless force is
		// set.
		if (!force && manifest != null && wanted.equals(locale)) {
			return;
		}
		// While a catalog request is pending, any further call returns here, forced calls
		// included.
		if (manifestRequest != null && !manifestRequest.isDone()) {
			return;
		}
		loading = true;
		error = "";
		// Listeners are told loading is true before the request starts.
		notifyListeners();
		manifestRequest = AcademyApi.get("/catalog");
		manifestRequest.whenComplete((value, throwable) -> onClient(() -> {
			synchronized (this) {
				loading = false;
				manifestRequest = null;
				if (throwable != null) {
					error = message(throwable);
				} else {
					manifest = value;
					// Catalog progress is taken directly, bypassing acceptProgress, so revision is
					// reset to its value even when that value is lower. The cached courses and
					// attempt state are dropped as well.
					progress = object(value, "progress");
					revision = longValue(progress, "revision");
					locale = wanted;
					courses.clear();
					attempt = null;
					lastResult = null;
					practiceReview = null;
					stageTransition = null;
					error = "";
				}
			}
			// Listeners are called outside the lock.
			notifyListeners();
		}));
	}

	public synchronized void loadLeaderboard(String type, boolean force) {
		String wantedType = type == null || type.isBlank() ? "practice" : type;
		if (!force && leaderboard != null && wantedType.equals(leaderboardType)) {
			return;
		}
		if (leaderboardRequest != null && !leaderboardRequest.isDone()) {
			return;
		}
		// The new type is recorded before the response. If the request fails, the previous
		// leaderboard is kept while leaderboardType already names the new type.
		leaderboardType = wantedType;
		leaderboardLoading = true;
		notifyListeners();
		leaderboardRequest = AcademyApi.getLeaderboard(wantedType);
		leaderboardRequest.whenComplete((value, throwable) -> onClient(() -> {
			synchronized (this) {
				leaderboardLoading = false;
				leaderboardRequest = null;
				if (throwable == null && value != null) {
					leaderboard = value;
				}
			}
			notifyListeners();
		}));
	}

	public void loadCourse(String id) {
		synchronized (this) {
			// A cached course needs no request, but listeners are still notified.
			if (courses.containsKey(id)) {
				notifyListeners();
				return;
			}
			loading = true;
			error = "";
		}
		notifyListeners();
		AcademyApi.get("/courses/" + id).whenComplete((value, throwable) -> onClient(() -> {
			synchronized (this) {
				loading = false;
				if (throwable != null) {
					error = message(throwable);
				} else {
					courses.put(id, value);
					error = "";
				}
			}
			notifyListeners();
		}));
	}

	/** Marks a course section as read and applies the returned progress. */
	public void markRead(String courseId, String sectionId) {
		JsonObject body = new JsonObject();
		body.addProperty("section_id", sectionId);
		// The progress in the response goes through applyProgress and a failure goes through
		// setError. The loading flag is not raised for this request.
		AcademyApi.post("/courses/" + courseId + "/read", body)
				.thenAccept(value -> applyProgress(object(value, "progress")))
				.exceptionally(error -> { setError(error); return null; });
	}

	public void start(String kind, String courseId) {
		// Uses a default of 20 questions.
		start(kind, courseId, 20);
	}

	public void start(String kind, String courseId, int questionCount) {
		JsonObject body = new JsonObject();
		body.addProperty("kind", kind);
		if (courseId != null && !courseId.isBlank()) {
			body.addProperty("course_id", courseId);
		}
		// A question count of zero or less leaves the field out of the request.
		if (questionCount > 0) {
			body.addProperty("question_count", questionCount);
		}
		// A fresh random nonce is generated on each call.
		body.addProperty("client_nonce", UUID.randomUUID().toString());
		mutate(AcademyApi.post("/attempts", body), false);
	}

	public void startRandomPractice(int questionCount) {
		// "random" is sent as the course id.
		start("PRACTICE", "random", questionCount);
	}

	public void answer(String questionId, JsonArray selected) {
		// Works on a snapshot of the current attempt and does nothing when there is none.
		JsonObject current = attempt;
		if (current == null) return;
		JsonObject body = new JsonObject();
		body.addProperty("question_id", questionId);
		body.add("selected_option_ids", selected);
		// The revision is read from the attempt snapshot and is 0 when the field is missing.
		body.addProperty("expected_revision", longValue(current, "revision"));
		mutate(AcademyApi.patch("/attempts/" + string(current, "id") + "/answers", body), false);
	}

	public void submit() {
		JsonObject current = attempt;
		if (current == null) return;
		JsonObject body = new JsonObject();
		body.addProperty("expected_revision", longValue(current, "revision"));
		// Passing true lets mutate keep the response as lastResult when the returned attempt is
		// SUBMITTED.
		mutate(AcademyApi.post("/attempts/" + string(current, "id") + "/submit", body), true);
	}

	public void abandon() {
		JsonObject current = attempt;
		if (current == null) return;
		synchronized (this) {
			loading = true;
			error = "";
		}
		notifyListeners();
		AcademyApi.post("/attempts/" + string(current, "id") + "/abandon", new JsonObject())
				.whenComplete((value, throwable) -> onClient(() -> {
					synchronized (this) {
						loading = false;
						if (throwable != null) {
							error = message(throwable);
						} else {
							attempt = null;
							lastResult = null;
							practiceReview = null;
							stageTransition = null;
							error = "";
						}
					}
					notifyListeners();
					if (throwable == null) {
						// A successful abandon forces a catalog reload after listeners have seen
						// the cleared attempt.
						loadManifest(true);
					}
				}));
	}

	/** Reloads an existing attempt from the backend. */
	public void resume(String attemptId) {
		mutate(AcademyApi.get("/attempts/" + attemptId), false);
	}

	public void clearAttempt() {
		// Clears only the attempt-related state; manifest, progress and cached courses stay.
		attempt = null;
		lastResult = null;
		practiceReview = null;
		stageTransition = null;
		notifyListeners();
	}

	public void continueFinalStage() {
		stageTransition = null;
		notifyListeners();
	}

	/**
	 * Shared by start, answer, submit and resume. Each field in the response replaces stored state
	 * only when it is present.
	 */
	private void mutate(CompletableFuture<JsonObject> future, boolean result) {
		synchronized (this) {
			loading = true;
			error = "";
		}
		notifyListeners();
		future.whenComplete((value, throwable) -> onClient(() -> {
			synchronized (this) {
				loading = false;
				if (throwable != null) {
					error = message(throwable);
				} else {
					JsonObject next = object(value, "attempt");
					if (next != null) attempt = next;
					JsonObject review = object(value, "review");
					if (review != null) practiceReview = review;
					JsonObject nextProgress = object(value, "progress");
					if (nextProgress != null) acceptProgress(nextProgress);
					// An attempt at stage_number 3 gives completed 2 and next 3. Stage 1 gives
					// completed max(1, 0) = 1 and next 1. A response without an attempt gives
					// completed 1 and next 0.
					if (value.has("stage_complete") && value.get("stage_complete").getAsBoolean()) {
						stageTransition = new JsonObject();
						stageTransition.addProperty("completed_stage", Math.max(1, intValue(next, "stage_number") - 1));
						stageTransition.addProperty("next_stage", intValue(next, "stage_number"));
					}
					if (result && next != null && "SUBMITTED".equals(string(next, "status"))) {
						lastResult = value;
					}
					error = "";
				}
			}
			notifyListeners();
		}));
	}

	private void applyProgress(JsonObject value) {
		// Moves the progress update onto onClient, applies it under the lock and then notifies
		// listeners.
		onClient(() -> { synchronized (this) { acceptProgress(value); } notifyListeners(); });
	}

	private void acceptProgress(JsonObject value) {
		if (value == null) return;
		long next = longValue(value, "revision");
		// With a held revision of 5, revision 5 is accepted and 4 is rejected. When no progress is
		// held, any revision is accepted. The manifest copy is updated too, so manifest().progress
		// matches progress().
		if (progress == null || next >= revision) {
			progress = value;
			revision = next;
			if (manifest != null) {
				manifest.add("progress", value);
			}
		}
	}

	private void onEvent(ItemBackendClient.SocialEvent event) {
		if (!"ACADEMY_PROGRESS".equals(event.type)) return;
		long incoming = longValue(event.payload, "revision");
		// Only events whose payload revision is newer than the held revision trigger the forced
		// reload.
		if (incoming <= revision) return;
		loadManifest(true);
	}

	private void setError(Throwable throwable) {
		onClient(() -> {
			loading = false;
			error = message(throwable);
			notifyListeners();
		});
	}

	private void notifyListeners() {
		for (Runnable listener : listeners) {
			try {
				// An exception in one listener is swallowed, so the remaining listeners still run.
				listener.run();
			} catch (Exception ignored) {
			}
		}
	}

	private static void onClient(Runnable action) {
		class_310 client = class_310.method_1551();
		// The action is handed to execute on the instance returned by class_310.method_1551().
		// When that call returns null, the action is dropped.
		if (client != null) client.execute(action);
	}

	private static String message(Throwable error) {
		Throwable cause = error;
		while (cause.getCause() != null) cause = cause.getCause();
		return String.valueOf(cause.getMessage() == null ? "academy_network_error" : cause.getMessage());
	}

	public static JsonObject object(JsonObject parent, String key) {
		// Returns null when the parent is null, the key is missing or the value is not an object.
		return parent != null && parent.has(key) && parent.get(key).isJsonObject() ? parent.getAsJsonObject(key) : null;
	}

	public static String string(JsonObject object, String key) {
		// Returns "" when the object is null, the key is missing or the value cannot be read as a
		// string.
		try { return object != null && object.has(key) ? object.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; }
	}

	public static long longValue(JsonObject object, String key) {
		try { return object != null && object.has(key) ? object.get(key).getAsLong() : 0L; } catch (Exception ignored) { return 0L; }
	}

	public static int intValue(JsonObject object, String key) {
		// The cast keeps only the low 32 bits of values outside the int range.
		return (int) longValue(object, key);
	}
}
