/*
 * Caches backend mastery responses, per domain and for the hub, for up to a minute. It also turns
 * backend progress updates and local craft-batch progress into short bilingual action-bar notices.
 * onProgress and onLocalBatchProgress merge updates for the same domain and activity into one
 * Aggregate, which has a sliding 2-second deadline and a fixed 5-second ceiling. The tick listener
 * flushes due aggregates into ActionBarNotificationQueue and adds a daily-yield notice once per
 * reset time. Shared maps are guarded by the class monitor, because fetch callbacks may run on
 * another thread before they are handed to the client thread with execute.
 */
package net.velneza.client.mastery;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.network.BackendSync;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_310;

/**
 * Shared client state for cached mastery data, batched progress feedback,
 * and daily-yield notices.
 */
public final class MasteryClientState {
	/**
	 * A cached response is reused while it is no more than 60 seconds old, measured on
	 * VelneZaTime's monotonic clock.
	 */
	private static final long CACHE_MS = 60_000L;
	/**
	 * Each new update to an aggregate pushes its flush back to 2 seconds after that update.
	 */
	private static final long AGGREGATE_MS = 2_000L;
	/**
	 * Counted from the first update only, so even a steady stream of updates flushes at most 5
	 * seconds after it began.
	 */
	private static final long FORCE_AGGREGATE_MS = 5_000L;
	private static final Map<String, Cached> CACHE = new HashMap<>();
	private static CachedHub HUB_CACHE;
	private static final Map<String, Aggregate> AGGREGATES = new HashMap<>();
	/**
	 * Maps event_id:activity_key to the time it was last accepted, so repeats within 10 minutes
	 * are dropped.
	 */
	private static final Map<String, Long> RECENT_UPDATES = new HashMap<>();
	/**
	 * Holds the capKey values already notified, so the daily-yield notice appears once per
	 * activity and reset time.
	 */
	private static final Set<String> CAP_NOTIFIED = new HashSet<>();
	private static boolean registered;

	private record Cached(BackendSync.MasteryResponse response, long loadedAtMs) {}
	private record CachedHub(BackendSync.MasteryHubResponse response, long loadedAtMs) {}

	private static final class Aggregate {
		String domain, nameFr, nameEn;
		int globalXp, expertiseXp, pm, fromLevel, toLevel, yieldUsed, yieldCap,
			batchProgress, batchSize;
		boolean capReached;
		/**
		 * resetAt keeps the largest next_reset_at_ms seen. deadline and forceDeadline are
		 * monotonic millisecond times, and 0 means not yet set.
		 */
		long resetAt, deadline, forceDeadline;
	}

	private MasteryClientState() {}

	public static synchronized void register() {
		if (registered) return;
		registered = true;
		ClientTickEvents.END_CLIENT_TICK.register(MasteryClientState::tick);
	}

	/**
	 * When the cache is fresh, success is called directly on the caller's thread. Otherwise
	 * BackendSync is asked, and success or failure is delivered on the client thread through
	 * execute. With no client instance the callback does not run, though a successful response is
	 * still cached.
	 */
	public static void fetch(String uuid, String domain,
	                         Consumer<BackendSync.MasteryResponse> success,
	                         Consumer<String> failure) {
		register();
		// Normalizing lets ' Farmer' and 'farmer' share one cache entry.
		String key = normalizeDomain(domain);
		Cached cached;
		// Only the map read is locked; the callbacks run outside the monitor.
		synchronized (MasteryClientState.class) { cached = CACHE.get(key); }
		if (cached != null && VelneZaTime.monotonicMillis() - cached.loadedAtMs <= CACHE_MS) {
			success.accept(cached.response);
			return;
		}
		BackendSync.fetchMasteriesAsync(uuid, key, response -> {
			synchronized (MasteryClientState.class) {
				CACHE.put(key, new Cached(response, VelneZaTime.monotonicMillis()));
			}
			class_310 client = class_310.method_1551();
			if (client != null) client.execute(() -> success.accept(response));
		}, error -> {
			class_310 client = class_310.method_1551();
			if (client != null) client.execute(() -> failure.accept(error));
		});
	}

	/**
	 * Follows the same flow as fetch, but for the single hub response with no domain key.
	 */
	public static void fetchHub(String uuid, Consumer<BackendSync.MasteryHubResponse> success,
	                        Consumer<String> failure) {
		register();
		CachedHub cached;
		synchronized (MasteryClientState.class) { cached = HUB_CACHE; }
		if (cached != null && VelneZaTime.monotonicMillis() - cached.loadedAtMs <= CACHE_MS) {
			success.accept(cached.response);
			return;
		}
		BackendSync.fetchMasteryHubAsync(uuid, response -> {
			synchronized (MasteryClientState.class) {
				HUB_CACHE = new CachedHub(response, VelneZaTime.monotonicMillis());
			}
			class_310 client = class_310.method_1551();
			if (client != null) client.execute(() -> success.accept(response));
		}, error -> {
			class_310 client = class_310.method_1551();
			if (client != null) client.execute(() -> failure.accept(error));
		});
	}

	/**
	 * The hub cache is always dropped; a null or blank domain clears every domain entry.
	 */
	public static synchronized void invalidate(String domain) {
		HUB_CACHE = null;
		if (domain == null || domain.isBlank()) CACHE.clear();
		else CACHE.remove(normalizeDomain(domain));
	}

	/** Reads the `updates` array of a backend progress payload. */
	public static synchronized void onProgress(JsonObject payload) {
		// Each update needs a non-blank domain and activity_key. Other entries are skipped, and a
		// missing or non-array updates field gives an empty loop.
		register();
		JsonArray updates = payload != null && payload.has("updates") && payload.get("updates").isJsonArray()
			? payload.getAsJsonArray("updates") : new JsonArray();
		long now = VelneZaTime.monotonicMillis();
		for (JsonElement element : updates) {
			if (!element.isJsonObject()) continue;
			JsonObject update = element.getAsJsonObject();
			String domain = string(update, "domain");
			String activity = string(update, "activity_key");
			if (domain.isBlank() || activity.isBlank()) continue;
			String eventId = string(update, "event_id");
			// Updates without an event_id can't be deduplicated and are always merged.
			String updateKey = eventId.isBlank() ? "" : eventId + ":" + activity;
			if (!updateKey.isBlank()) {
				// putIfAbsent returns the earlier time. A repeat seen within 600,000 ms (10
				// minutes) is skipped, while an older repeat is accepted and its time refreshed by
				// the put.
				Long seenAt = RECENT_UPDATES.putIfAbsent(updateKey, now);
				if (seenAt != null && now - seenAt < 600_000L) continue;
				RECENT_UPDATES.put(updateKey, now);
			}
			// Drops the cached data for this domain and the hub, so the next fetch goes to the
			// backend.
			invalidate(domain);
			String aggregateKey = domain + ":" + activity;
			Aggregate a = AGGREGATES.computeIfAbsent(aggregateKey, ignored -> new Aggregate());
			a.domain = domain;
			a.nameFr = string(update, "name_fr");
			a.nameEn = string(update, "name_en");
			// XP and point awards add up across merged updates, while daily usage and cap keep
			// their largest value; for example, daily_used 3 then 2 stays 3.
			a.globalXp += integer(update, "global_xp_awarded");
			a.expertiseXp += integer(update, "expertise_xp_awarded");
			a.pm += integer(update, "mastery_points_awarded");
			a.yieldUsed = Math.max(a.yieldUsed, integer(update, "daily_used"));
			a.yieldCap = Math.max(a.yieldCap, integer(update, "daily_cap"));
			// level_before is raised to at least 1, and level_after to at least that. fromLevel is
			// taken from the first update, and toLevel is the highest seen.
			int before = Math.max(1, integer(update, "level_before"));
			int after = Math.max(before, integer(update, "level_after"));
			if (a.fromLevel == 0) a.fromLevel = before;
			a.toLevel = Math.max(a.toLevel, after);
			a.capReached |= bool(update, "cap_reached");
			a.resetAt = Math.max(a.resetAt, longValue(update, "next_reset_at_ms"));
			// Example: updates at 0 s, 1.5 s, 3 s and 4.5 s move deadline to 6.5 s, but
			// forceDeadline stays at 5 s, so the tick flushes at 5 s.
			a.deadline = now + AGGREGATE_MS;
			if (a.forceDeadline == 0L) a.forceDeadline = now + FORCE_AGGREGATE_MS;
		}
	}

	/** Shows craft intermediate notifications locally without touching XP totals. */
	public static synchronized void onLocalBatchProgress(String domain, String activity,
		String nameFr, String nameEn, int progress, int batchSize) {
		// Uses the same domain:activity key format as onProgress. With a matching domain string, a
		// batch count and an XP award that fall in one window show up in one notice.
		register();
		if (activity == null || activity.isBlank() || batchSize <= 0) return;
		long now = VelneZaTime.monotonicMillis();
		String safeDomain = normalizeDomain(domain);
		String aggregateKey = safeDomain + ":" + activity;
		Aggregate a = AGGREGATES.computeIfAbsent(aggregateKey, ignored -> new Aggregate());
		a.domain = safeDomain;
		a.nameFr = nameFr;
		a.nameEn = nameEn;
		// Progress is clamped to the range 0 to batchSize; for example, progress 5 with batchSize
		// 4 records 4/4.
		a.batchProgress = Math.max(0, Math.min(batchSize, progress));
		a.batchSize = batchSize;
		a.deadline = now + AGGREGATE_MS;
		if (a.forceDeadline == 0L) a.forceDeadline = now + FORCE_AGGREGATE_MS;
	}

	private static synchronized void tick(class_310 client) {
		// Nothing is flushed while there is no player, so pending aggregates wait until one
		// exists.
		if (client == null || client.field_1724 == null || AGGREGATES.isEmpty()) return;
		long now = VelneZaTime.monotonicMillis();
		Iterator<Map.Entry<String, Aggregate>> iterator = AGGREGATES.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Aggregate> row = iterator.next();
			Aggregate a = row.getValue();
			// An aggregate is flushed as soon as either of its deadlines has passed.
			if (now < a.deadline && now < a.forceDeadline) continue;
			iterator.remove();
			String label = LanguageUtil.isEnglish() ? a.nameEn : a.nameFr;
			// Falls back to the domain:activity key when the name for the current language is
			// missing.
			if (label == null || label.isBlank()) label = row.getKey();
			StringBuilder fr = new StringBuilder("§b✦ §f")
				.append(domainLabel(a.domain, false)).append(" §7· §f")
				.append(label).append(" §7: ");
			StringBuilder en = new StringBuilder("§b✦ §f")
				.append(domainLabel(a.domain, true)).append(" §7· §f")
				.append(label).append(" §7: ");
			boolean hasDetail = false;
			// Batch part: for example, 3/4 gets the one-remaining hint and 4/4 gets a check mark.
			if (a.batchSize > 0) {
				String batch = a.batchProgress + "/" + a.batchSize
					+ (a.batchProgress >= a.batchSize ? " §a✓" : "");
				fr.append("lot ").append(batch);
				en.append("batch ").append(batch);
				if (a.batchProgress == a.batchSize - 1) {
					fr.append(" §e(plus que 1)");
					en.append(" §e(1 remaining)");
				}
				hasDetail = true;
			}
			if (a.yieldCap > 0) {
				if (hasDetail) { fr.append(" §7· "); en.append(" §7· "); }
				fr.append("rendement ").append(a.yieldUsed).append('/').append(a.yieldCap);
				en.append("yield ").append(a.yieldUsed).append('/').append(a.yieldCap);
				hasDetail = true;
			}
			// The XP part appears if any award is positive, and it then lists all three values,
			// zeros included.
			if (a.pm > 0 || a.globalXp > 0 || a.expertiseXp > 0) {
				if (hasDetail) { fr.append(" §7· "); en.append(" §7· "); }
				fr.append("§a+").append(a.globalXp).append(" XP Global §7· ")
					.append("§a+").append(a.expertiseXp).append(" XP Expertise §7· ")
					.append("§d+").append(a.pm).append(" PM");
				en.append("§a+").append(a.globalXp).append(" Global XP §7· ")
					.append("§a+").append(a.expertiseXp).append(" Expertise XP §7· ")
					.append("§d+").append(a.pm).append(" MP");
				hasDetail = true;
			}
			// The key includes now/1500, so notices for one aggregate share a key only within the
			// same 1.5-second bucket.
			if (hasDetail) ActionBarNotificationQueue.enqueue(
				"mastery:" + row.getKey() + ":" + now / 1_500L,
				fr.toString(), en.toString());
			// Keying by reset time lets a new reset period bring a fresh cap notice for the same
			// activity.
			String capKey = row.getKey() + ":" + a.resetAt;
			if (a.capReached && CAP_NOTIFIED.add(capKey)) {
				ActionBarNotificationQueue.enqueue("mastery-cap:" + capKey,
					"§eRendement quotidien atteint §7· §f" + label
						+ " §8(les quêtes continuent)",
					"§eDaily yield reached §7· §f" + label
						+ " §8(quests still progress)");
			}
		}
		// Both sets are bounded. Cap keys are all dropped once there are more than 256, and dedup
		// entries older than 10 minutes are pruned once more than 512 are held.
		if (CAP_NOTIFIED.size() > 256) CAP_NOTIFIED.clear();
		if (RECENT_UPDATES.size() > 512) {
			RECENT_UPDATES.entrySet().removeIf(entry -> now - entry.getValue() > 600_000L);
		}
	}

	/**
	 * Null becomes an empty string. Other values are trimmed and lower-cased with Locale.ROOT, so
	 * the result doesn't depend on the system locale.
	 */
	private static String normalizeDomain(String value) {
		return String.valueOf(value == null ? "" : value).trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Known domains get a fixed label, and some use the same text in both languages; any other
	 * domain is shown as given.
	 */
	private static String domainLabel(String domain, boolean english) {
		return switch (normalizeDomain(domain)) {
			case "farmer" -> english ? "Farmer" : "Fermier";
			case "collector" -> english ? "Collector" : "Collectionneur";
			case "explorateur" -> english ? "Explorer" : "Explorateur";
			case "dresseur_pro" -> english ? "Pro Trainer" : "Dresseur Pro";
			case "safari_hunter" -> "Safari Hunter";
			case "challenger" -> "Challenger";
			default -> domain == null ? "" : domain;
		};
	}

	/**
	 * A missing key, a JSON null or a value that can't be read as a string gives an empty string
	 * instead of throwing.
	 */
	private static String string(JsonObject object, String key) {
		try {
			return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
		} catch (Exception ignored) {
			return "";
		}
	}

	/**
	 * This reader and the two below return 0 or false when the key is missing or the value can't
	 * be read as that type.
	 */
	private static int integer(JsonObject object, String key) {
		try {
			return object.has(key) ? object.get(key).getAsInt() : 0;
		} catch (Exception ignored) {
			return 0;
		}
	}

	private static long longValue(JsonObject object, String key) {
		try {
			return object.has(key) ? object.get(key).getAsLong() : 0L;
		} catch (Exception ignored) {
			return 0L;
		}
	}

	private static boolean bool(JsonObject object, String key) {
		try {
			return object.has(key) && object.get(key).getAsBoolean();
		} catch (Exception ignored) {
			return false;
		}
	}
}
