/*
 * Creates HttpRequest builders that already carry a 20-second timeout, and optionally adds player
 * and session headers.
 */
package net.velneza.util;

import java.net.URI;
import java.net.http.HttpRequest;
import java.time.Duration;
import java.util.Locale;

public final class VelneZaHttpRequests {
	public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(20);

	private VelneZaHttpRequests() {
	}

	public static HttpRequest.Builder newBuilder() {
		return HttpRequest.newBuilder().timeout(DEFAULT_TIMEOUT);
	}

	public static HttpRequest.Builder newBuilder(URI uri) {
		return HttpRequest.newBuilder(uri).timeout(DEFAULT_TIMEOUT);
	}

	public static HttpRequest.Builder authenticatedBuilder(String playerUuid, String sessionKey) {
		HttpRequest.Builder builder = newBuilder();
		// The UUID header is sent without hyphens and in lowercase. A null or blank value leaves
		// the header out rather than sending it empty.
		if (playerUuid != null && !playerUuid.isBlank())
			builder.header("X-Player-UUID", playerUuid.replace("-", "").toLowerCase(Locale.ROOT));
		if (sessionKey != null && !sessionKey.isBlank())
			builder.header("X-Session-Key", sessionKey);
		return builder;
	}

	public static HttpRequest.Builder authenticatedBuilder(URI uri, String playerUuid, String sessionKey) {
		return authenticatedBuilder(playerUuid, sessionKey).uri(uri);
	}
}
