/*
 * Computes reconnect delays. A connection held for 30 seconds resets the base to 5 seconds;
 * otherwise the base is clamped to 5 to 60 seconds and jitter is added.
 */
package net.velneza.util;

public final class NetworkReconnectPolicy {
	public static final long STABLE_MILLIS = 30_000L;

	private NetworkReconnectPolicy() {
	}

	public static boolean stable(long connectedAt, long now) {
		return connectedAt > 0L && now - connectedAt >= STABLE_MILLIS;
	}

	public static int baseSeconds(int current, long connectedAt, long now) {
		return stable(connectedAt, now) ? 5 : Math.max(5, Math.min(60, current));
	}

	public static int delaySeconds(int base, double sample) {
		int bounded = Math.max(5, Math.min(60, base));
		// Base 20 with sample 0.5 gives 20 + floor(0.5 * 10) = 25 seconds; the jitter span is half
		// the base, but never less than 3.
		return bounded + (int) Math.floor(Math.max(0d, Math.min(0.999999d, sample)) * Math.max(3, bounded / 2));
	}
}
