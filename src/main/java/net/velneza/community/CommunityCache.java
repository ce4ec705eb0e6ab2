/*
 * Keeps each player's community, keyed by UUID string, with expiry times held in a separate map so
 * that "no community" can be remembered for a shorter time than a found one. Reads never block: a
 * stale or unknown key is queued, and one delayed task on a daemon thread gathers the queue and
 * fetches those keys in a single batch call. IN_FLIGHT stops a key from being requested again
 * while its batch is pending, and each write path trims the expiry map back to 512 entries.
 */
package net.velneza.community;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.velneza.community.model.CommunityData;
import net.velneza.util.VelneZaDiagnostics;

public class CommunityCache {
	private static final Map<String, CommunityData> PLAYER_COMMUNITIES = new ConcurrentHashMap<>();
	/**
	 * EXPIRY decides freshness and the size bound. A key with an expiry but no data is a
	 * one-minute negative result.
	 */
	private static final Map<String, Long> EXPIRY = new ConcurrentHashMap<>();
	private static final long CACHE_DURATION = TimeUnit.MINUTES.toMillis(5);
	private static final long NEGATIVE_CACHE_DURATION = TimeUnit.MINUTES.toMillis(1);
	private static final int MAX_PLAYER_ENTRIES = 512;

	private static final Set<String> BATCH_QUEUE = ConcurrentHashMap.newKeySet();
	private static final Set<String> IN_FLIGHT = ConcurrentHashMap.newKeySet();
	/**
	 * Read and written only under the class lock. It stays true from scheduling until the flush
	 * task ends, so at most one flush is pending.
	 */
	private static boolean batchScheduled = false;
	private static ScheduledThreadPoolExecutor BATCH_EXECUTOR = null;

	private static synchronized ScheduledThreadPoolExecutor getExecutor() {
		if (BATCH_EXECUTOR == null || BATCH_EXECUTOR.isShutdown()) {
			// The executor is created lazily and again after shutdown. The 30 s core-thread
			// timeout lets the single daemon thread exit between batches.
			BATCH_EXECUTOR = new ScheduledThreadPoolExecutor(1, r -> {
				Thread t = new Thread(r, "velneza-community-batch");
				t.setDaemon(true);
				return t;
			});
			BATCH_EXECUTOR.setRemoveOnCancelPolicy(true);
			BATCH_EXECUTOR.setKeepAliveTime(30, TimeUnit.SECONDS);
			BATCH_EXECUTOR.allowCoreThreadTimeOut(true);
		}
		return BATCH_EXECUTOR;
	}

	public static synchronized void shutdown() {
		if (BATCH_EXECUTOR != null) {
			BATCH_EXECUTOR.shutdown();
			BATCH_EXECUTOR = null;
		}
	}

	public static CommunityData getPlayerCommunity(String uuid) {
		if (uuid == null)
			return null;

		Long expiry = EXPIRY.get(uuid);
		// A fresh key returns its data, which is null for a negative entry.
		if (expiry != null && System.currentTimeMillis() < expiry) {
			return PLAYER_COMMUNITIES.get(uuid);
		}

		// Set.add returns false for a key already queued, so only the first caller triggers
		// scheduling.
		if (!IN_FLIGHT.contains(uuid) && BATCH_QUEUE.add(uuid)) {
			scheduleBatchFlush();
		}

		// While a refresh is pending, the stale value or null is returned.
		return PLAYER_COMMUNITIES.get(uuid);
	}

	private static synchronized void scheduleBatchFlush() {
		if (batchScheduled)
			return;
		batchScheduled = true;
		// The 100 ms delay lets lookups made at about the same time share one batch. The finally
		// block resets the flag even if flushBatch throws.
		getExecutor().schedule(() -> {
			try {
				flushBatch();
			} finally {
				synchronized (CommunityCache.class) {
					batchScheduled = false;
				}
			}
		}, 100, TimeUnit.MILLISECONDS);
	}

	private static void flushBatch() {
		List<String> uuidsToFetch = new ArrayList<>();
		long now = System.currentTimeMillis();
		synchronized (CommunityCache.class) {
			for (String uuid : BATCH_QUEUE) {
				Long expiry = EXPIRY.get(uuid);
				// Keys made fresh since they were queued, for example through
				// updatePlayerCommunity, are skipped.
				if ((expiry == null || now >= expiry) && !IN_FLIGHT.contains(uuid)) {
					uuidsToFetch.add(uuid);
					IN_FLIGHT.add(uuid);
				}
			}
			BATCH_QUEUE.clear();
		}

		if (uuidsToFetch.isEmpty())
			return;

		CommunityManager.get().getApi().fetchCommunitiesBatch(uuidsToFetch)
				.thenAccept(resultMap -> {
					long completedTime = System.currentTimeMillis();
					// Every requested key gets an expiry from completion time. If the request
					// completes at time T, a found key expires at T+300000 and a missing one at
					// T+60000.
					for (String uuid : uuidsToFetch) {
						IN_FLIGHT.remove(uuid);
						CommunityData data = resultMap != null ? resultMap.get(uuid) : null;
						if (data != null) {
							PLAYER_COMMUNITIES.put(uuid, data);
							EXPIRY.put(uuid, completedTime + CACHE_DURATION);
						} else {
							EXPIRY.put(uuid, completedTime + NEGATIVE_CACHE_DURATION);
						}
					}
					trimToBound();
				})
				.exceptionally(ex -> {
					for (String uuid : uuidsToFetch) {
						IN_FLIGHT.remove(uuid);
						EXPIRY.remove(uuid);
					}
					VelneZaDiagnostics.warnRateLimited("community-batch-fetch", 30_000L,
							"[Community] Player community batch refresh failed: {}", String.valueOf(ex.getMessage()));
					return null;
				});
	}

	/**
	 * Only freshness is reset, so the cached data is still returned until the refetch completes.
	 */
	public static void invalidate(String uuid) {
		if (uuid == null)
			return;
		EXPIRY.remove(uuid);
		BATCH_QUEUE.remove(uuid);
		IN_FLIGHT.remove(uuid);
	}

	public static synchronized void invalidateCommunity(String communityId) {
		if (communityId == null || communityId.isBlank()) {
			return;
		}
		List<String> affected = PLAYER_COMMUNITIES.entrySet().stream()
				.filter(entry -> entry.getValue() != null && communityId.equals(entry.getValue().id))
				.map(Map.Entry::getKey)
				.toList();
		for (String uuid : affected) {
			EXPIRY.remove(uuid);
			BATCH_QUEUE.remove(uuid);
			IN_FLIGHT.remove(uuid);
		}
	}

	public static void updatePlayerCommunity(String uuid, CommunityData comm) {
		if (uuid == null)
			return;
		if (comm != null) {
			PLAYER_COMMUNITIES.put(uuid, comm);
			EXPIRY.put(uuid, System.currentTimeMillis() + CACHE_DURATION);
		} else {
			PLAYER_COMMUNITIES.remove(uuid);
			EXPIRY.put(uuid, System.currentTimeMillis() + NEGATIVE_CACHE_DURATION);
		}
		trimToBound();
	}

	/**
	 * Evicts the earliest-expiring entry one at a time. For example, 514 entries lose two entries.
	 */
	private static synchronized void trimToBound() {
		while (EXPIRY.size() > MAX_PLAYER_ENTRIES) {
			String oldest = EXPIRY.entrySet().stream()
					.min(Map.Entry.comparingByValue())
					.map(Map.Entry::getKey)
					.orElse(null);
			if (oldest == null) {
				return;
			}
			EXPIRY.remove(oldest);
			PLAYER_COMMUNITIES.remove(oldest);
			BATCH_QUEUE.remove(oldest);
			IN_FLIGHT.remove(oldest);
		}
	}

	public static void clear() {
		PLAYER_COMMUNITIES.clear();
		EXPIRY.clear();
		BATCH_QUEUE.clear();
		IN_FLIGHT.clear();
		// The next lookup builds a new executor through getExecutor.
		shutdown();
	}
}
