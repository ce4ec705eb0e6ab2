/*
 * Wraps the mod logger. The info, debug and infoRateLimited methods write only when the debugLogs
 * config flag is on, while warn, warnRateLimited, error and exception always log. The two
 * rate-limited methods share one map of last log times, so a key used with both is limited across
 * them.
 */
package net.velneza.util;

import java.util.concurrent.ConcurrentHashMap;

import net.velneza.VelneZaMod;
import net.velneza.config.VelneZaConfig;

/** Small facade for client diagnostics with rate limiting for noisy paths. */
public final class VelneZaDiagnostics {
	private static final ConcurrentHashMap<String, Long> LAST_VERBOSE_LOG = new ConcurrentHashMap<>();

	private VelneZaDiagnostics() {
	}

	/**
	 * Any throwable while reading the config counts as disabled, so a logging call never fails
	 * because of the config.
	 */
	public static boolean isDebugLoggingEnabled() {
		try {
			return VelneZaConfig.get().debugLogs;
		} catch (Throwable ignored) {
			return false;
		}
	}

	public static void info(String message) {
		if (isDebugLoggingEnabled())
			VelneZaMod.LOGGER.info(message);
	}

	public static void info(String format, Object... arguments) {
		if (isDebugLoggingEnabled())
			VelneZaMod.LOGGER.info(format, arguments);
	}

	/**
	 * Writes at info level, exactly as info does.
	 */
	public static void debug(String message) {
		if (isDebugLoggingEnabled())
			VelneZaMod.LOGGER.info(message);
	}

	public static void debug(String format, Object... arguments) {
		if (isDebugLoggingEnabled())
			VelneZaMod.LOGGER.info(format, arguments);
	}

	public static void infoRateLimited(String key, long intervalMs, String format, Object... arguments) {
		if (!isDebugLoggingEnabled() || key == null)
			return;
		long now = System.currentTimeMillis();
		Long previous = LAST_VERBOSE_LOG.get(key);
		// With an interval of 1000 and a last log at 5000, a call at 5600 is skipped and one at
		// 6000 logs and becomes the new mark. A negative interval counts as zero.
		if (previous != null && now - previous < Math.max(0, intervalMs))
			return;
		LAST_VERBOSE_LOG.put(key, now);
		VelneZaMod.LOGGER.info(format, arguments);
	}

	public static void warn(String message) {
		VelneZaMod.LOGGER.warn(message);
	}

	public static void warn(String format, Object... arguments) {
		VelneZaMod.LOGGER.warn(format, arguments);
	}

	public static void warnRateLimited(String key, long intervalMs, String format, Object... arguments) {
		if (key == null)
			return;
		long now = System.currentTimeMillis();
		Long previous = LAST_VERBOSE_LOG.get(key);
		if (previous != null && now - previous < Math.max(0, intervalMs))
			return;
		LAST_VERBOSE_LOG.put(key, now);
		VelneZaMod.LOGGER.warn(format, arguments);
	}

	public static void error(String message) {
		VelneZaMod.LOGGER.error(message);
	}

	public static void error(String format, Object... arguments) {
		VelneZaMod.LOGGER.error(format, arguments);
	}

	public static void exception(String context, Throwable error) {
		VelneZaMod.LOGGER.error(context, error);
	}

	static void resetForTests() {
		LAST_VERBOSE_LOG.clear();
	}
}
