/*
 * Holds one process-wide HttpClient, built on HttpExecutor.INSTANCE with a 10 second connect
 * timeout and wrapped in RegulatedHttpClient, and routes string GETs through an HttpReadCoalescer
 * placed in front of that client.
 */
package net.velneza.util;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The mod's one HTTP client. Every request goes through the lane admission and retry-after gate
 * of RegulatedHttpClient; string GETs sent through sendStringAsync are also coalesced.
 */
public final class SharedHttpClient {
    /**
     * Redirects are followed (not from https to http) so image hosts that answer with a redirect
     * still load.
     */
    public static final HttpClient INSTANCE = new RegulatedHttpClient(HttpClient.newBuilder()
            .executor(HttpExecutor.INSTANCE)
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build());
    private static final HttpReadCoalescer READS = new HttpReadCoalescer();

    private SharedHttpClient() {}

    /**
     * Identical GETs in flight share one request. Cancelling the returned future cancels the
     * request once no other caller waits for it.
     */
    public static CompletableFuture<HttpResponse<String>> sendStringAsync(HttpRequest request) {
        // The send is passed as a supplier, not as a future already started, so READS is given the
        // means to start the request itself.
        return READS.send(request, () -> INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString()));
    }

    /** Queue length, running requests per lane and counters, as kept by HttpAdmission.snapshot. */
    public static Map<String, Long> networkMetrics() { return ((RegulatedHttpClient) INSTANCE).metrics(); }
}
