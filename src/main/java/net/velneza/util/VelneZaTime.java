/*
 * Keeps a monotonic clock measured from class load, and an estimate of server time anchored to
 * System.nanoTime. observeServerTime takes a server timestamp with the nano times at which a probe
 * was sent and received. It re-anchors fully on a faster round trip, and blends 20 percent of the
 * error in for one within 50 ms of the best. serverNowMillis extrapolates from the anchor, and
 * uses wall-clock time until the first sample is accepted.
 */
package net.velneza.util;

import java.util.concurrent.TimeUnit;

public final class VelneZaTime {
	private static final long ORIGIN_NANOS = System.nanoTime();
	private static final long MIN_SERVER_EPOCH_MS = 1_577_836_800_000L;
	private static final long MAX_SERVER_EPOCH_MS = 4_102_444_800_000L;
	private static final long MAX_CLOCK_PROBE_RTT_NANOS = TimeUnit.SECONDS.toNanos(30L);
	private static volatile boolean serverSynchronized;
	private static volatile long anchorServerMs;
	private static volatile long anchorNano;
	private static volatile long bestRttNanos = Long.MAX_VALUE;

	private VelneZaTime() {
	}

	public static long monotonicMillis() {
		return Math.max(0L, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - ORIGIN_NANOS));
	}

	public static long serverNowMillis() {
		return serverSynchronized ? serverNowAt(System.nanoTime()) : System.currentTimeMillis();
	}

	public static boolean isServerSynchronized() {
		return serverSynchronized;
	}

	public static synchronized boolean observeServerTime(long serverTimeMs, long sentNano, long receivedNano) {
		if (serverTimeMs < MIN_SERVER_EPOCH_MS || serverTimeMs > MAX_SERVER_EPOCH_MS
				|| sentNano <= 0L || receivedNano < sentNano) {
			return false;
		}
		long rttNanos = receivedNano - sentNano;
		if (rttNanos > MAX_CLOCK_PROBE_RTT_NANOS)
			return false;
		long rttMillis = TimeUnit.NANOSECONDS.toMillis(rttNanos);
		// Half the round trip is assumed to have passed since the server stamped its time:
		// 1,000,000 with an 80 ms round trip becomes 1,000,040 at receipt.
		long atReceipt = safeAdd(serverTimeMs, rttMillis / 2L);
		if (!serverSynchronized || rttNanos < bestRttNanos) {
			anchorServerMs = atReceipt;
			anchorNano = receivedNano;
			bestRttNanos = rttNanos;
		} else if (rttNanos <= safeAdd(bestRttNanos, TimeUnit.MILLISECONDS.toNanos(50L))) {
			long predicted = serverNowAt(receivedNano);
			long error = atReceipt - predicted;
			// A 100 ms error moves the anchor by 20 ms. Samples more than 50 ms slower than the
			// best leave the anchor alone but still mark the clock synchronized.
			anchorServerMs = safeAdd(predicted, Math.round(error * 0.20d));
			anchorNano = receivedNano;
		}
		serverSynchronized = true;
		return true;
	}

	public static long localClockOffsetMs() {
		return serverNowMillis() - System.currentTimeMillis();
	}

	public static synchronized void resetServerTime() {
		serverSynchronized = false;
		anchorServerMs = 0L;
		anchorNano = 0L;
		bestRttNanos = Long.MAX_VALUE;
	}

	static long serverNowAt(long nanoNow) {
		long elapsedNanos = nanoNow - anchorNano;
		if (elapsedNanos < 0L)
			elapsedNanos = 0L;
		return safeAdd(anchorServerMs, TimeUnit.NANOSECONDS.toMillis(elapsedNanos));
	}

	private static long safeAdd(long left, long right) {
		try {
			return Math.addExact(left, right);
		} catch (ArithmeticException ignored) {
			return right >= 0L ? Long.MAX_VALUE : Long.MIN_VALUE;
		}
	}
}
